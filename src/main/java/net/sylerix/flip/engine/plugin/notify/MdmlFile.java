package net.sylerix.flip.engine.plugin.notify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;

import net.sylerix.flip.engine.License;
import net.sylerix.flip.engine.plugin.Notify;
import net.sylerix.flip.engine.plugin.PluginContext;
import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.Marker;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Session;
import net.sylerix.mdml.Setup;
import net.sylerix.mdml.Track;
import net.sylerix.mdml.Uuid;

/**
 * Engine notify plug-in that writes each message as an XML file under a configured directory and
 * can dump JPEG keyframe markers beside it.
 */
public class MdmlFile implements Notify
{
    /**
     * Feature key checked out in getNotifys; when checkout succeeds it is also published in the
     * pedigree.
     */
    public static final String LICENSE = "STREAMING|NOTIFY_MDML_FILE";
    private boolean licensed = false;
    
    // The in-memory representation of the plug-in
    private net.sylerix.mdml.Notify notify = null;

    // The handle back to the context
    private PluginContext context = null;
    
    // The plug-in guaranteed UUID
    public static final Uuid uuid = new Uuid(
        -1538605629,
        (short)  7590,
        (short)  16721,
        (short)  -16897,
        268739111367857L
        );

    // The plug-in guaranteed name
    public static final String name = "MdmlFile Sample";
    
    // Write a log entry
    private void log(String text) { context.log(text); }
    
    // Write a log entry with stack trace
    private void log(String text, Throwable t) { context.log(text, t); }

    // Write debug statement
    private void debug(String text) { context.debug(text); }

    /**
     * Describe the plug-in to Flip' Engine.
     * Should include all of the plug-in's meta-data, and describe
     * any configuration parameters it needs.
     * 
     * @return an M-DML Notify structure with the description inside of it.
     * @see net.sylerix.mdml.Notify
     */
    public net.sylerix.mdml.Notify[] getNotifys() 
    {        
        // Called before init would leave context null and throw here.
        log("net.sylerix.flip.engine.plugin.notify.MdmlFile.getNotifys()");

        // Cache the structure inside of here
        if (notify != null)
            return new net.sylerix.mdml.Notify[] {notify};
                
        // Built once and cached in the field, so later calls return the same structure without
        // rebuilding or re-checking the license.
        try
        {
            // Setup the M-DML for this plug-in
            notify = new net.sylerix.mdml.Notify(); 
            notify.setUuid(uuid.toString());
            notify.setName(name);
            notify.setDescription("Dumps the message to a file.");
            notify.setCopyright("Copyright (c) 2001-4, Example Media Inc.");
            
            // Get user manual
            getManual(notify);
    
            // Provide configurable parameters, typically in an HTML 
            // configuration dialog
            Setup setup = notify.getSetup();
            // Empty default path makes notifyMessage proceed with an empty directory string, which
            // resolves against the process working directory.
            setup.addParameter("path", "file", "Destination Path", "").setAttribute("file-select", "path");
            setup.addParameter("keyframes", "boolean", "Extract keyframes to JPEG files", "true");
            setup.addParameter("fileNameIsUUID", "boolean", "Filename is Job UUID", "true");
            setup.addParameter("saveSerialized", "boolean", "Save Serialized data", "true");
            
            // Describe the plug-in pedigree
            Private pedigree = notify.newPrivate("net.sylerix");
            // Versions whose first nine characters sort below "3.1.16333" are reported as
            // "3.1.16333.2"; an exact match gets ".2" appended; later or shorter strings pass
            // through unchanged. The comparison is lexical, not numeric.
            String ver = context.getVersion();
            if (ver.length() >= 9) 
            {
                String s1 = ver.substring(0, 9);
                if (s1.compareTo("3.1.16333") < 0)
                    ver = "3.1.16333" + ".2";
                else if (s1.compareTo("3.1.16333") == 0)
                    ver = ver + ".2";
            }
            
            pedigree.addParameter("version", "Version", ver);
            
            // Assignment, not comparison: the checkout result is stored in licensed and also
            // decides whether the license parameter is added.
            if (licensed = new net.sylerix.flip.engine.License().checkout(LICENSE))
                pedigree.addParameter("license", "License", LICENSE);
            
            return new net.sylerix.mdml.Notify[] {notify};

        } catch (MdmlException m) {
            // On failure the partly built notify stays cached, so the next call returns it instead
            // of null.
            return null;
        }
    }

    /**
     * The plug-in is starting and passes its context.
     * From here, you can do any startup tasks that this plug-in requires.
     * 
     * @param context the context of the workstation that is running it.
     * @throws PluginException so we can tell Flip's Engine to not run this plugin.
     */
    public void init(PluginContext context) throws PluginException
    {
        // Checked first because every log helper dereferences context.
        if (context == null)
            throw new PluginException("Null context");
        
        this.context = context;
        log("net.sylerix.flip.engine.plugin.notify.MdmlFile.init()");            
    }
    
    /**
     * The engine is shutting down, so do any tear down or cleanup work here.
     */
    public void destroy()
    {
        log("net.sylerix.flip.engine.plugin.notify.MdmlFile.destroy()");
    }

    /**
     * Writes the message as XML to the configured destination path and,
     * if requested, extracts JPEG keyframes from the track markers.
     * @param message the current message state.
     * @param notify  plug-in to run, along with its configuration parameters.
     * @throws PluginException an exception should the notify fail.
     */
    public void notifyMessage(Message message, net.sylerix.mdml.Notify notify) throws PluginException
    {
        log("net.sylerix.flip.engine.plugin.notify.MdmlFile.notifyMessage()");
        try
        {
            String dstdir;
            
            // Get the configuration parameters for this plug-in
            Setup setup = notify.getSetup();
            
            // Missing path or keyframes or fileNameIsUUID fails the whole notify; saveSerialized
            // alone is optional and defaults to true.
            Parameter par = setup.getParameter("path");
            if (par == null)
                throw new PluginException("'Destination Path' not specified");
            dstdir = par.getValue();
            if (dstdir == null) 
                throw new PluginException("'Destination Path' not specified");
            
            par = setup.getParameter("keyframes");
            if (par == null)
                throw new PluginException("'Keyframes' not specified");
            boolean keyframes = par.getValueAsBoolean(true);
        
            par = setup.getParameter("fileNameIsUUID");
            if (par == null)
                throw new PluginException("'Filename' not specified");
            boolean fileNameIsUUID = par.getValueAsBoolean(true);
        
            boolean saveSerialized = true;
            
            par = setup.getParameter("saveSerialized");
            if (par != null)
                saveSerialized = par.getValueAsBoolean(true);
            
            // Get the message envelope
            message.getEnvelope();
            
            // Find the notify action that is in progress
            Action mAction = message.getStatus().getAction("notify");

            // Now that we have found the notify action, we can add our session (memorandum)
            Session        session = mAction.addSession("MdmlFile Sample", context.getDate());
            
            // Default base name for output files; with fileNameIsUUID off it becomes the first
            // content's name, or stays the UUID when there is no content.
            String uuid = message.getUuid();

            // Filename to use when creating files.
            if (!fileNameIsUUID)
            {
                Content ca[] = message.getParcel().getContents();
                if (ca.length > 0)
                    uuid = ca[0].getName();
            }
            
            // Session is marked completed and the action detailed before any file is written, so
            // write errors below do not undo that status.
            session.setCompleted(context.getDate());
            mAction.setDetail("Notified");

            
            // Write out the message as XML
            if (!saveSerialized)
            {
                // Both branches route through getOutputFile so a base name containing separators
                // or ".." cannot escape dstdir.
                message.save(getOutputFile(dstdir, uuid + ".xml").getPath());
            }
            else
            {
                String serialized = message.serialize();
                try
                {
                    FileOutputStream ofile = new FileOutputStream(getOutputFile(dstdir, uuid + ".xml"));
                    // Uses the platform default charset, which may differ from the encoding
                    // declared in the serialized XML.
                    ofile.write(serialized.getBytes());
                    ofile.close();
                }
                catch (IOException ioe)
                {
                    // XML write failures are only logged; processing continues to keyframes.
                    log("Error writing Message XML file: " + 
                        dstdir + 
                        File.separator + 
                        uuid + ".xml",
                        ioe);
                }
            }
                
            // Extract (or seek for) keyframes and put them to disk, timestamped
            if (keyframes)
            {
                Content ca[] = message.getParcel().getContents();

                // Loop through each of the content blocks
                for (int c = 0; c < ca.length; c++)
                {
                    // Serialize the labels
                    Label aLabels[] = ca[c].getLabels();
                    for (int l = 0; l < aLabels.length; l++)
                    {
                        // Results are discarded; only any exceptions thrown matter here.
                        aLabels[l].serialize();
                    }

                    // Serialize the tracks
                    Track aTracks[] = ca[c].getTracks();                    
                    int iTrack;
                    for (iTrack = 0; iTrack < aTracks.length; iTrack++)
                    {
                        aTracks[iTrack].serialize();

                        // Loop through the markers for each track
                        Marker am[] = aTracks[iTrack].getMarkers();
                        for (int iMarker = 0; iMarker < am.length; iMarker++)
                        {
                            String type =  am[iMarker].getNodeName();
                            String contentType = am[iMarker].getContentType();
                            long time = am[iMarker].getTime();
                            
                            // If its a keyframe
                            if (contentType != null && contentType.equalsIgnoreCase("image/jpeg"))
                            {
                                // Write the file
                                String value = am[iMarker].getValue();
                                byte dbuf[] = java.util.Base64.getMimeDecoder().decode(value);
                                int iLength = dbuf.length;
                                // Example: content "clip", node "marker", time 1200 gives
                                // "clip.marker.1200.jpeg". Markers on different tracks with the
                                // same node name and time write the same file, the last one
                                // winning.
                                String imageFileName = ca[c].getName() + "." + type + "." + Long.toString(time) + ".jpeg";
                                try
                                {
                                    FileOutputStream of = new FileOutputStream(getOutputFile(dstdir, imageFileName));
                                    of.write(dbuf);
                                    of.close();
                                }
                                catch (IOException i)
                                {
                                    // Failure on one keyframe is logged and the loop moves on to
                                    // the rest.
                                    log("Error writing keyframe file: " +  imageFileName, i);
                                }
                            }
                         } 
                    }
                }
            }
            
            // Loop through each of the content blocks
            // to extract metadata that this plug-in was told to look for
            Content ca[] = message.getParcel().getContents();
            // Looks up this plug-in's own label per content; the author value read here is not
            // used further.
            for (int c = 0; c < ca.length; c++)
            {
                // Find the metadata sent along with the piece 
                Label label = getLabel(ca[c]);
                
                // If it isn't there, then bail (or use default values)
                if (label == null)
                    continue;

                // It is there, so parse out the needful
                String author = null;
                Parameter parameter = label.getParameter("author");
                if (parameter != null)
                    author = parameter.getValue();
            }            
            debug("MdmlFile complete");
         }
        catch (Exception x)
        {
            // Any failure, including the PluginExceptions thrown above, is wrapped so the engine
            // sees a single exception type.
            throw new PluginException(x);     
        }
    }

    /**
     * This provides the plug-in with an HTML user manual 
     * @param notify the M-DML structure that is being edited.
     */
    public void getManual(net.sylerix.mdml.Notify notify)
    {
        notify.addManual("text/html").setPath("net/sylerix/flip/engine/plugin/notify/MdmlFile.html");
    } 
    
    /**
     * Describes the metadata label this plug-in looks for.
     * 
     * @param notify The plug-in's M-DML structure.
     */
    public void addLabel(net.sylerix.mdml.Notify notify)
    {
        // The label shares the plug-in UUID, which is how getLabel recognises it later.
        Label mLabel = notify.addLabel();
        mLabel.setUuid(uuid.toString());
        mLabel.setName("My Metadata");
        mLabel.addParameter("author", "text", "Author", "Tom Clancy");
        mLabel.addParameter("released", "date", "Release Date", "");

        Parameter slider = mLabel.addParameter("slider", "variable", "A Slider", "50");
        slider.setAttribute("min", "1");
        slider.setAttribute("min-label", "Low");
        slider.setAttribute("max", "100");
        slider.setAttribute("max-label", "High");
    }
    
    
    // Resolve a file name inside the destination directory
    private File getOutputFile(String dir, String fileName) throws IOException
    {
        // Canonical paths resolve "..", and on most platforms symbolic links, before the prefix
        // check. The trailing separator stops a sibling such as "/out2" matching base "/out".
        File base = new File(dir).getAbsoluteFile();
        File target = new File(base, fileName);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        if (!target.getCanonicalPath().startsWith(basePath))
            throw new IOException("File name outside destination path: " + fileName);
        return target;
    }

    // Helper method to find and return the M-DML label element described in addLabel
    
    private Label getLabel(Content c)
    {
        Label aLabels[] = c.getLabels();
        for (int l = 0; l < aLabels.length; l++)
        {
            // See if this label is one that this plug-in knows about
            try
            {
                // Labels whose UUID cannot be parsed are skipped rather than failing the search.
                Uuid myUuid = new Uuid(aLabels[l].getUuid());                    
                if (!myUuid.equals(uuid))
                    continue;
                
                // It is, pass back the pointer to it
                return aLabels[l];
            }
            catch (ParseException p) { 
            }
        }
        // Null when no label carries this plug-in's UUID, including when there are no labels.
        return null;
    }
    
}
