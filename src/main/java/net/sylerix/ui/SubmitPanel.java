package net.sylerix.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import net.sylerix.mdml.Account;
import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Connection;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.Letter;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Parcel;
import net.sylerix.mdml.Pipe;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Store;
import net.sylerix.mdml.Stream;
import net.sylerix.mdml.User;
import net.sylerix.mdml.Uuid;

/*
 * The Flip Client Submission Panel is where the user defines all the messages to be submitted to the Flip Server.
 */
public class SubmitPanel extends JPanel implements ActionListener
{
    // action commands
    final String ENABLE         = "Enable";
    final String METADATA     = "Metadata";
    final String FLIP_IT        = "Flip It!";
    final String BROWSE         = "Browse...";
    final String FILE           = "File";
    final String STREAM         = "Stream";
    final String DEFER          = "Defer";
    final int PREF_WIDTH = 380;

   /****************************************/
    /************* private data *************/

    private Container parent;
    private Context context;
    private User user;
    private Capability capability;
    private Message messageTemplate;
    private String prefsPath;

    protected Vector selectedFactoryNames = new Vector();   // names of factories that user had selected last time this page was rendered
    protected boolean fileSource = true;                    // whether user had selected File or Stream last time this page was rendered
    protected String selectedSource = null;                 // name of protocol or stream that user had selected last time this page was rendered
    protected static Vector mediaFileExtensions = null;
    protected static Host selectedHost = null;
    protected static Store selectedStore = null;

    // widgets that must be enabled or disabled at some point
    private JCheckBox metaDataEnable = null;
    private JCheckBox separateJobs = null;

    private PipelineDialog pipelineDialog = null;
    private boolean pipelineMode = false;

    boolean hideUnlicensed = Utils.hideUnlicensed();
    boolean simple = false;
    HelpViewer helpViewer;

    private PriorityEditor      priorityEditor;
    private FactoryEditor       factoryEditor;
    private TextFieldEditor     subjectEditor;
    private DescriptionEditor   descriptionEditor;
    private ScheduleEditor      scheduleEditor;
    private SourceEditor        sourceEditor;
    private TextFieldEditor     contentNameEditor;
    private StoreEditor         storeEditor;
    private LabelEditor         labelEditor;

    protected AbstractAction deleteProtocol;
    protected AbstractAction deleteStream;
    protected AbstractAction saveProtocol;
    protected AbstractAction saveStream;
    protected AbstractAction showHelpViewer;

    private JButton submitButton;

    /****************************************/
    /************ public methods ************/

    /**
     * The constructor creates the panel and all its widgets.
     *
     * @param parent is the main window, used for modal dialogs
     * @param context gives access to application model data and services
     */
    public SubmitPanel(Container parent, Context context)
    {
        this.parent = parent;
        this.context = context;

        // get relevant model data
        try {
            capability = context.getCapability();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.toString(), ioe);
        }

        try {
            user = context.getUser();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.toString(), ioe);
        }

        simple = user.getAccount().getSimpleJobSubmit();

        helpViewer = new HelpViewer(this, "Submit Job Help", "net/sylerix/ui/SubmitPanel.html", user.getUserName(), "submit_help");
        String iconPath = "toolbarButtonGraphics/general/";
        showHelpViewer = new ShowHelpViewer("Submit Job Help", Resource.loadIcon(iconPath + "Help16.gif"));
        deleteProtocol = new DeleteProtocolAction("Delete Custom Source", Resource.loadIcon(iconPath + "Delete16.gif"));
        deleteStream = new DeleteStreamAction("Delete Custom Stream", Resource.loadIcon(iconPath + "Delete16.gif"));
        saveProtocol = new SaveProtocolAction("Save as Custom Source", Resource.loadIcon(iconPath + "Save16.gif"));
        saveStream = new SaveStreamAction("Save as Custom Source", Resource.loadIcon(iconPath + "Save16.gif"));

        // create a message template that the specific parameters will be added to
        createMessageTemplate();

        // initialize the set of media filetype extensions.  Used by browse filters
        initMediaFileExtensions();

        /*
         * get the previously selected source settings
         */
        prefsPath = "/net/sylerix/ui/users/" + user.getUserName() + "/submit";
        // These preferences must be read before the editors are built, because SourceEditor reads
        // fileSource and sourceEditor.init uses selectedSource.
        fileSource = getFileSourceFlag();
        selectedSource = getSelectedSource();

        /*
         * Create panel that will contain all widgets
         */
        
        setBorder(BorderFactory.createEmptyBorder(2, 2, 7, 7));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        /*
         * Create a panel for all the data entry items that will be located above
         * the submit button.
         */
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS));
        fieldsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        /*
         * Create all the parameter editors.
         */
        priorityEditor = new PriorityEditor("Priority", messageTemplate.getPriority());
        factoryEditor = new FactoryEditor("Factories");
        subjectEditor = new TextFieldEditor("Subject", "");
        descriptionEditor = new DescriptionEditor("Description", "");
        scheduleEditor = new ScheduleEditor("Schedule");
        sourceEditor = new SourceEditor();
        contentNameEditor = new TextFieldEditor("Content Name", "");
        storeEditor = new StoreEditor("Flip Engine");
        labelEditor = new LabelEditor("Labels");

        // populate the metadata panel that will be added to the fieldsPanel
        metaDataEnable = new JCheckBox(METADATA);
        
        separateJobs = new JCheckBox("Submit multiple files as separate jobs", getSeparateJobsFlag());
        separateJobs.addActionListener(this);

        metaDataEnable.addActionListener(this);

        /*
         * add the parameter editors to the fieldsPanel container
         */
        if(!simple) {
            fieldsPanel.add(priorityEditor);
        }
        fieldsPanel.add(factoryEditor);
        if(!simple) {
            fieldsPanel.add(subjectEditor);
        }
        if(!simple) {
            fieldsPanel.add(descriptionEditor);
        }
        if(!simple) {
            fieldsPanel.add(scheduleEditor);
        }
        fieldsPanel.add(sourceEditor);
        if(!simple) {
            fieldsPanel.add(contentNameEditor);
        }
        if(!simple) {
            fieldsPanel.add(storeEditor);
        }

        // add metaData checkbox
            JPanel metaDataPanel = new JPanel();
            metaDataPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            metaDataPanel.add(metaDataEnable);

            if(!simple) {
                fieldsPanel.add(metaDataPanel);
            }

        // The label panel is added only when at least one label tab exists, and it starts hidden
        // until the metadata box is ticked.
        if (labelEditor.getLabelSetCount() != 0)
        {
            fieldsPanel.add(labelEditor);
            labelEditor.setVisible(false);
        }

        // put everything inside scroller
        add(new TScrollPane(fieldsPanel));

        // add a vertical space between scroll window and button as separator

        add(Box.createRigidArea(new Dimension(0, 10)));

        submitButton = new JButton(FLIP_IT);
        submitButton.setAlignmentX(0.5f);

        submitButton.addActionListener(this);
        add(submitButton);
        
        JPanel separatePanel = new JPanel();
        separatePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        separatePanel.add(separateJobs);
        if(!simple) {
            add(separatePanel);
        }

        /*
         * the factory selections get reset every time this page is rendered.
         * select the ones that user had selected originally
         */
        getSelectedFactoryNames();

        // Restores factory rows by name. Names missing from the table are skipped, and with no
        // saved names only the first row is selected.
        if (selectedFactoryNames.isEmpty())
        {
            // select first row only
            if (factoryEditor.table.getRowCount() > 0)
                factoryEditor.table.setRowSelectionInterval(0, 0);
        }
        else
        {
            // select previously specified rows
            for (int r = 0; r < factoryEditor.table.getRowCount(); r++)
            {
                String name = ((FactoryTableModel) factoryEditor.table.getModel()).getFactory(r).getName();
                if (selectedFactoryNames.contains(name))
                {
                    factoryEditor.table.addRowSelectionInterval(r, r);
                    factoryEditor.table.ensureRowIsVisible(r);
                }
            }
        }

        /*
         * if no factories exist in this account show a message
         */
        if (factoryEditor.table.getRowCount() == 0)
        {
            JOptionPane.showMessageDialog(this, "This account contains no factories. You need to create\n" + " at least one factory before any jobs can be submitted.", "Warning",
                                          JOptionPane.WARNING_MESSAGE);
        }
        // enable or disable metadata checkbox and reset selection
        updateMetaDataButtonEnable();

        // populate SourceEditor protocol list
        sourceEditor.init(selectedSource);
    }

    public void closeHelpViewer()
    {
        helpViewer.close();
    }

    /**
     * This method must be called when closing the enclosing pane
     */
    public void onClose()
    {
        if (pipelineDialog != null)
            pipelineDialog.dispose();
    }

    /**
     * Gets the current widths of the factory table columns.
     *
     * @return serialized factory table column widths
     */
    public String[] getColumnWidths()
    {
        return(Utils.getColumnWidths(new JTable[] { factoryEditor.table }));
    }

    /**
     * Sets the current widths of the factory table columns.
     *
     * @param widths serialized factory table column widths
     */
    public void setColumnWidths(String[] widths)
    {
        Utils.setColumnWidths(new JTable[] { factoryEditor.table }, widths);
    }

    public Container getParentContainer()
    {
        return(parent);
    }

    public Factory[] getSelectedFactories()
    {
        return(factoryEditor.getSelectedFactories());
    }

    public String getUsername()
    {
        return(user.getUserName());
    }

    /**
     * Called when the pipeline dialog opens or closes. While it is open the source type and list
     * are locked and the custom stream cannot be saved or deleted.
     */
    public void pipelineDialog(PipelineDialog owner, boolean bol)
    {
        pipelineDialog = bol ? owner : null;
        sourceEditor.fileButton.setEnabled(!bol);
        sourceEditor.list.setEnabled(!bol);
        saveStream.setEnabled(pipelineMode = false);

        if(bol)
        {
            deleteStream.setEnabled(!bol);
        }
        else
        {
            // Assumes a stream is selected when the dialog closes. With a protocol selected,
            // getSelectedStream returns null.
            String streamName = sourceEditor.getSelectedStream().getUser();
            deleteStream.setEnabled((streamName != null) && streamName.length() > 0);
        }
    }

    public void PipelineMode(boolean mode)
    {
        pipelineMode = mode;
        sourceEditor.field.setVisible(!mode);
        sourceEditor.browse.setVisible(!mode);
        contentNameEditor.setVisible(!mode);
        submitButton.setEnabled(!mode);
        saveStream.setEnabled(!mode);
        separateJobs.setEnabled(!mode);
    }

    /**
     * A stitch protocol takes its source from the clip parameters rather than the path field.
     * Submitting is allowed only when at least one clip parameter exists.
     */
    public void PackagingMode(boolean stitch, Protocol protocol)
    {
        sourceEditor.field.setVisible(!stitch);
        sourceEditor.browse.setVisible(!stitch);
        separateJobs.setEnabled(!stitch);
        boolean validStitch = false;
        Parameter[] params = new Parameter[0];
        if(protocol != null)
        {
            Connection conn = protocol.getConnection();
            if(conn != null)
            {
                params = conn.getParameters("clip");
            }
            validStitch = params.length > 0;
        }
        submitButton.setEnabled(!stitch || validStitch);
        if(stitch)
        {
            String name = "";
            if(validStitch)
            {
                // The generated name is cut to 55 characters, so "stitched_" plus a clip name of
                // 50 characters keeps only its first 46.
                name = "stitched_" + params[0].getName();
            }
            if(name.length() > 55)
            {
                name = name.substring(0, 55);
            }
            sourceEditor.field.setText(name);
        }
    }

    /**
     * Metadata labels apply only when there is one file, or at least one path for a stream. In
     * pipeline mode the box is always enabled. When disabled it is also cleared, and the synthetic
     * event below keeps the label panel visibility in step with it.
     */
    public void updateMetaDataButtonEnable()
    {
        boolean enable = false;
        if (pipelineMode)
        {
            metaDataEnable.setEnabled(true);
            return;
        }
        if (metaDataEnable != null)
        {
            Vector v = new Vector();

            if (sourceEditor.getPath().length() > 0)
                sourceEditor.getPaths(v);

            // for files enable only if at most a single file is selected as source
            if (sourceEditor.isFileSelected())
                enable = v.size() < 2;
            else
                enable = v.size() > 0 ? true : false;

            // enable or disable widget and set or reset button
            if (!enable)
                metaDataEnable.setSelected(false);

            metaDataEnable.setEnabled(enable);
            actionPerformed(new ActionEvent(metaDataEnable, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

    /****************************************/
    /************ private methods ***********/

    private void createMessageTemplate()
    {
        // Builds the template the message for every job is copied from: one content carrying each
        // capability label once, matched by UUID. A label whose UUID does not parse is still
        // added. Any MdmlException leaves the template partly built.
        try
        {
            messageTemplate = new Message();
            Content content = messageTemplate.getParcel().addContent();

            Element[] elements = capability.getDecendantElements(Label.class, "label");
            for (int i = 0; i < elements.length; i++)
            {
                Label mLabel = (Label) elements[i];
                boolean found = false;

                try
                {
                    Uuid uuid = new Uuid(mLabel.getUuid());
                    Label[] cLabels = content.getLabels();

                    for (int s = 0; s < cLabels.length; s++)
                    {
                        if (uuid.equals(cLabels[s].getUuid()))
                        {
                            found = true;
                            break;
                        }
                    }
                }
                catch (ParseException pe)
                {
                }
                if (!found)
                    content.addLabel(mLabel);
            }

            Label[] labels = content.getLabels();
            for (int x = 0; x < labels.length; x++)
            {
                // Duplicate parameters inside each label are removed once here, so every
                // replicated message inherits clean labels.
                ParameterEditor.removeDuplicates(labels[x]);
            }
        }
        catch (MdmlException mdmle)
        {
        }
    }

    //  Populate the list of media file extensions we use to
    //  filter the browse dialog file list, based on
    //  the file types we are able to decode; the list is static and built only once
    void initMediaFileExtensions()
    {
        // The extension list is static, so it is built from the capability of the first panel
        // created and shared by every later panel.
        if (mediaFileExtensions == null)
        {
            mediaFileExtensions = new Vector();
            // get a list of containers
            net.sylerix.mdml.Container[] cont = capability.getDecode().getContainers();

            for (int i = 0; i < cont.length; i++)
            {
                // tokenize extentions for each container - there may be more than one
                StringTokenizer st = new StringTokenizer(cont[i].getExtensions());

                while (st.hasMoreTokens())
                {
                    // add to list, if not already there  - this filters out duplicates
                    String s = st.nextToken();
                    boolean already = false;
                    for (int j = 0; j < mediaFileExtensions.size(); j++)
                    {
                        // Extensions are compared ignoring case, so "MOV" and "mov" are stored
                        // once, in the first form seen.
                        if (s.equalsIgnoreCase((String) mediaFileExtensions.elementAt(j)))
                        {
                            already = true;
                            break;
                        }
                    }
                    if (!already)
                    {
                        mediaFileExtensions.addElement(s);

                    }
                }
            }
        }
    }

    void UpdateLabelEnables()
    {
        labelEditor.enableLabelsByFactory(factoryEditor.getSelectedFactories());
    }

    /*********************************************/
    /************ action event handlers **********/

    /**
     * overloaded method to handle user interaction with widgets on this panel
     */
    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();

        if (e.getSource() == metaDataEnable)
        {
            boolean bol = metaDataEnable.isSelected();
            if (labelEditor.getLabelSetCount() != 0)
                labelEditor.setVisible(bol);
            Container container = getTopLevelAncestor();
            if (container != null)
                container.validate();
            return;
        }
        else if (e.getSource() == separateJobs)
        {
            boolean bol = separateJobs.isSelected();
            putSeparateJobsFlag(bol);
            return;
        }

        if (cmd.equals(FLIP_IT))
        {
            submitMessage();
        }
    }

    /*********************************************/
    /************ private helper methods **********/

    /**
     * This helper method creates a submit message and submits it to the Flip Server
     */
    private void submitMessage()
    {
        /*
         * Check the factory table start
         */
        Factory[] factories = factoryEditor.getSelectedFactories();

        // The factory selection is saved before validation, so even a rejected submit remembers
        // what was picked.
        selectedFactoryNames.clear();  // empty list of previously selected factories
        for (int i = 0; i < factories.length; i++)
        {
            String name = factories[i].getName();
            selectedFactoryNames.addElement(name);
        }
        putSelectedFactoryNames(); // save latest selection of factories in case user re-enters this panel

        if (factories.length == 0)
        {
            JOptionPane.showMessageDialog(this, "You must select at least one Factory.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        /*
         * Check the factory products
         */
        String s = "";
        for (int i = 0; i < factories.length; i++)
        {
            if (factories[i].getProducts().length == 0)
            {
                s += factories[i].getName() + "\n";
            }
        }
        if (s.length() > 0)
        {
            int result = JOptionPane.showConfirmDialog(this, s + "\nThe above listed factories have no products!\nPress OK to continue anyway, or Cancel.", "Warning",
                                                       JOptionPane.OK_CANCEL_OPTION);
            // OK_CANCEL_OPTION returns OK_OPTION, which has the same value as YES_OPTION, so only
            // OK continues.
            if (result != JOptionPane.YES_OPTION)
                return;
        }
        /*
         * Check the subject field
         */

        boolean requireSubject = false;
        try {
            requireSubject = context.getPref("/net/sylerix/ui", "requiresubject", "").equals("true");            
        }
        catch (IOException ioe) 
        {
            
        }
        if ( requireSubject && (subjectEditor.getText().length() == 0) )
        {
            JOptionPane.showMessageDialog(this, "You must enter a subject for this job.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        /*
         * Check the source field
         */
        if (sourceEditor.getPath().length() == 0)
        {
            int result = JOptionPane.showConfirmDialog(this, "You have not specified a file to be flipped!\nPress OK to continue anyway, or Cancel.", "Warning",
                                                       JOptionPane.OK_CANCEL_OPTION);
            if (result != JOptionPane.YES_OPTION)
                return;
        }

        /*
         * Check the scheduling
         */
        Date time = null;
        if (scheduleEditor.isDeferred())
        {
            time = scheduleEditor.getTime();
            Date now = new Date();
            // Rejects a time already in the past.
            if (time.compareTo(now) < 0)
            {
                JOptionPane.showMessageDialog(this, time.toString() + "\nThe requested Schedule time has already passed.", "Invalid Time", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (time == null)
                return;
        }

        /*
         * Collect the source paths
         */
        Vector paths = new Vector();
        if (sourceEditor.getPath().length() > 0)
            sourceEditor.getPaths(paths);
        int submitCount = 0;

        // This must run before the separate-jobs split so that every path is already absolute when
        // each message is built.
        CheckDefaultPathSpecialCase(paths);
  
        // With separate jobs, each path becomes its own single-file message, so the submit count
        // can be lower than the number of paths if some submissions fail.
        if (separateJobs.isSelected())
        {
            for (int i = 0; i < paths.size(); i ++)
            {
                Vector path = new Vector(1);
                path.addElement(paths.elementAt(i));
                if (submitMessage(factories, time, null, path, null, "", false) == true)
                {
                    submitCount ++;
                }
            }
        }
        else
        {
            if (submitMessage(factories, time, null, paths, null, "", false) == true)
                submitCount ++;
        }

        if (submitCount > 0)
        {
            // assemble info string and display to user
            int pathCount = paths.size();
            // For example, 3 paths sent as separate jobs with 3 successes read "3 files submitted
            // as 3 jobs". A single job reads "3 files submitted as 1 job".
            String message = "" + pathCount + " file"  + (pathCount > 1 ? "s " : " ");
            if (scheduleEditor.isDeferred())
                message += "scheduled as " + submitCount + " job" + (submitCount > 1 ? "s" : "") + ":  " + new SimpleDateFormat().format(time);
            else
                message += "submitted as " + submitCount + " job" + (submitCount > 1 ? "s" : "");
            JOptionPane.showMessageDialog(this, message, "Status", JOptionPane.INFORMATION_MESSAGE);

            // save entries for this new entry as drop-down list items in case user returns to submit page
            String str = subjectEditor.getText();
            if (str.length() > 0)
                subjectEditor.addHistoryItem(str);

            str = contentNameEditor.getText();
            if (str.length() > 0)
                contentNameEditor.addHistoryItem(str);

            // blank out the fields so the same job is not resubmitted by mistake
            subjectEditor.setText("");
            descriptionEditor.setText("");
            contentNameEditor.setText("");
        }
        else
        {
            JOptionPane.showMessageDialog(this, "The job could not be submitted to the server.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Adds the default directory in front of every path that has no separator, so a bare name
     * typed or browsed relative to the protocol's default path becomes absolute. For example,
     * default "/media" and path "a.mov" give "/media/a.mov". The vector is changed in place,
     * keeping its order.
     */
    private void CheckDefaultPathSpecialCase(Vector userDefinedPaths)
    {
        // if the user is submitting from a custom pipeline they must specify the
        // full path to the media clips, but if we are submitting from normal protocol
        // we should make sure they gave the full path, and if not prepend the default path

        if (pipelineMode)
            return;

        String defaultPath = sourceEditor.getDefaultPath();
        if (defaultPath == null)
            return;

        // Runs only when a default path exists, which implies a protocol is selected and its
        // separator string is non-empty.
        char separator = sourceEditor.getSelectedProtocol().getSeperator().charAt(0);
        if (defaultPath.charAt(defaultPath.length() - 1) != separator)
            defaultPath += separator;

        for (int i = 0; i < userDefinedPaths.size(); i ++)
        {
            String userDefinedPath = (String) userDefinedPaths.elementAt(i);

            // if the user defined path does not contain a separator assume they want to use the default path
            if (userDefinedPath.indexOf(separator) == -1)
            {
                userDefinedPath = defaultPath + userDefinedPath;
                // Removing then inserting at the same index replaces the element, so the loop
                // index stays valid.
                userDefinedPaths.removeElementAt(i);
                userDefinedPaths.insertElementAt(userDefinedPath, i);
            }
        }
    }

    /**
     * Used by PipelineDialog to submit a job
     *
     * @param labels label(s) to be added to the parcel's content, may be null
     * @param path path/filename to the media file the pipeline is to process
     * @param name the name of the media file to be used as the name of the parcel's content
     * @param description to be prefixed to any user entered description
     * @param priority true to submit the message with priority 1 instead of the selected priority
     *
     * @return true if a job submitted successfully, false otherwise
     */

    public boolean pipelineSubmitMessage(Label[] labels, String path, String name, String description, boolean priority)
    {
        /*
         * get factories list
         */
        Factory[] factories = factoryEditor.getSelectedFactories();

        selectedFactoryNames.clear();  // empty list of previously selected factories
        for (int i = 0; i < factories.length; i++)
        {
            selectedFactoryNames.addElement(factories[i].getName());
        }

        // provide value for Subject field if none given by user
        if (subjectEditor.getText().length() == 0)
            subjectEditor.setText("Pipeline");

        // get scheduled time
        Date time = null;
        if (scheduleEditor.isDeferred())
            time = scheduleEditor.getTime();

        // call the common method for submitting a message and return the result
        Vector pathVector = new Vector(1);
        pathVector.addElement(path);
        return (submitMessage(factories, time, labels, pathVector, name, description, priority));
    }

    /**
     * This common method for submitting a message is called by submitMessage() (above)
     * and pipelineSubmitMessage() (just above this method)
     *
     * @param factories the factories to be used to process this message
     * @param time the scheduled time of submission or null
     * @param labels label(s) to be added to the parcel's content, may be null
     * @param paths paths/filenames to the media files to be processed
     * @param contentName the name of the parcel's content, or null to use the content name field
     * @param descPrefix to be prefixed to any user entered description
     * @param priority true to submit the message with priority 1 instead of the selected priority
     *
     * @return true if message is successfully submitted, false otherwise
     */
    private boolean submitMessage(Factory[] factories, Date time, Label[] labels, Vector paths, String contentName, String descPrefix, boolean priority)
    {
        // create a message using a copy of the messageTemplate created at startup
        Message message = messageTemplate.replicate();

        // set priority
        message.setPriority(priority == true ? 1 : priorityEditor.getPriority());
 
        // set host if user has selected one
        if(selectedHost instanceof Host) {
            message.setHost(selectedHost);
        }

        // create and populate the message's envelope
        Envelope envelope = message.getEnvelope();
        envelope.getFrom().addAccount(user.getAccount());

        /*
         * Write our subject to the envelope
         */
        String strSubject = subjectEditor.getText();
        if (strSubject.length() == 0)
            strSubject = "(no subject)";
        envelope.setSubject(strSubject);

        /*
         * Write the selected factories to the envelope
         */
        for (int i = 0; i < factories.length; i++)
        {
            Account acct = envelope.getTo().addAccount();
            acct.setUserName(user.getUserName());
            acct.setPersonal(user.getPersonal());
            acct.setAddress(user.getAddress());
            acct.setFactory(factories[i]);
        }

        /*
         * Write the description to the letter
         */
        Letter letter = message.getLetter();
        String text = descPrefix + descriptionEditor.getText();
        letter.setText(text);
        letter.setTextPlain(text);

        // set scheduled time if user has indicated so
        if (time != null)
        {
            SimpleDateFormat df = new SimpleDateFormat(Message.getDateFormat());
            message.setScheduled(time);
        }

        /*
         * Write the content to the parcel
         */
        Parcel parcel;
        Content content;
        int pathCount = paths.size();
        // With no path the parcel is removed completely and the message goes out without content.
        // The user has already been asked to confirm an empty source.
        if (pathCount == 0)
        {
            // content is not defined (since no filename is specified)
            content = null;
            message.removeParcel();
        } 
        else
        {
            parcel = message.getParcel();
            content = parcel.getContents()[0];
        }
        
        /**********************************************************************/
        // multi-file job
        if (pathCount > 1)
        {
            // we will have different contents and cannot use the default content template
            parcel = message.getParcel();
            parcel.removeChild(content);

            Protocol protocol = sourceEditor.getSelectedProtocol();

            /*
             * create a Content for each individual file
             */
            for (int i = 0; i < pathCount; i++)
            {
                Content cont = parcel.addContent();
                if(selectedStore != null) {
                    cont.setStore(selectedStore);
                }
                cont.setType("movie");
                String path = (String) paths.elementAt(i);

                ProtocolFile protocolFile = new ProtocolFile(path, false, protocol);
                if (sourceEditor.isFileSelected())
                {
                    File file = cont.addFile(protocolFile.getPath(), "original");
                    file.setName(protocolFile.getName());
                    file.setProtocol(protocol);
                }
                else if (sourceEditor.isStreamSelected())
                {
                    Pipe pipe = cont.addPipe(protocolFile.getAbsolutePath());
                    pipe.setName(protocolFile.getName());
                    pipe.setStream(sourceEditor.getSelectedStream());
                }
                cont.setName(protocolFile.getBase());
            }

        } 
        // single file job
        else if (content != null)
        {
            if(selectedStore != null) {
                content.setStore(selectedStore);
            }
            content.setType("movie");

            if (contentName == null)
                contentName = contentNameEditor.getText();

            // Labels are kept only when the metadata box is both enabled and ticked. Otherwise
            // every template label is removed below.
            boolean useLabels = metaDataEnable.isEnabled() && metaDataEnable.isSelected();
            Protocol protocol = sourceEditor.getSelectedProtocol();
            String path = (String) paths.elementAt(0);
            ProtocolFile protocolFile = new ProtocolFile(path, false, protocol);

        String pipelineName = Preferences.systemRoot().node("net/sylerix/flip/engine/localize").get("pipeline", "");

            // A Pipeline protocol is sent as a file rather than a pipe when the system preference
            // "pipeline" equals "tifo" (case ignored), even if Stream is selected.
            if (sourceEditor.isFileSelected() || (protocol.isType("Pipeline") && pipelineName.equalsIgnoreCase("tifo")))
        {
                File file = content.addFile(protocolFile.getPath(), "original");
                file.setName(protocolFile.getName());
                file.setProtocol(protocol);
            } 
            else if (sourceEditor.isStreamSelected())
            {
                Pipe theStage = content.addPipe(protocolFile.getAbsolutePath());
                theStage.setName(protocolFile.getName());
                theStage.setStream(sourceEditor.getSelectedStream());
            }

            if (contentName == null || contentName.length() == 0)
                contentName = protocolFile.getBase();
            content.setName(contentName);

            // Removes each template label whose UUID is not among the labels ticked in the label
            // tabs. A label whose UUID does not parse is always removed.
            Label[] aLabels = content.getLabels();
            Label[] sLabels = labelEditor.getEnabledLabels();
            for (int i = 0; i < aLabels.length; i++)
            {
                boolean remove = true;

                try
                {
                    Uuid aUuid = new Uuid(aLabels[i].getUuid());
                    if (useLabels)
                    {
                        for (int j = 0; j < sLabels.length; j++)
                        {
                            if (aUuid.equals(sLabels[j].getUuid()))
                            {
                                remove = false; // label is supported - keep in list
                                break;
                            }
                        }
                    }
                }
                catch (ParseException pe)
                {
                }
                if (remove)
                {
                    content.removeLabel(aLabels[i]);
                }
            }

            // tag labels on ending 
            if(labels != null)
            {
                content.addLabels(labels);
            }
        } // end of single file job

        // Returns false on an I/O failure without telling the user. The caller counts only the
        // jobs that succeeded.
        try
        {
            // This is where the job is submitted
            context.submitMessage(message);
            return(true);
        }
        catch (IOException ioe)
        { 
            return(false);
        }
    }

    /****************************************/
    /********* ParameterEditor classes ******/

    /**
     * The PriorityEditor is a panel that will contain the priority selector
     */
    public class PriorityEditor extends JPanel
    {
        JComboBox combobox;

        public PriorityEditor(String text, int priority)
        {
            // embed a titled border and an empty border to pad edit fields (leave some space between controls and border)
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(text), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            /*
             * create ComboBox and center horizontally.
             */
            combobox = new JComboBox(Message.PriorityNames);
            combobox.setEditable(false);

            combobox.setAlignmentX(0.5f);
            // Priorities run from 1 up to the number of PriorityNames. A value outside that range
            // makes setSelectedIndex throw.
            combobox.setSelectedIndex(priority - 1);

            add(combobox);
        }

        /**
         * make vertical size equal to preferred size so we don't create a bunch of
         * unnecessary whitespace.
         */
        public Dimension getMaximumSize()
        {
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }

        public void setPriority(int priority)
        {
            combobox.setSelectedIndex(priority - 1);
        }

        int getPriority()
        {
            return combobox.getSelectedIndex() + 1;
        }
    }

    /**
     * The TextFieldEditor is a panel that will contain a single-line text editor
     */
    public class TextFieldEditor extends JPanel
    {
        JComboBox field;

        public TextFieldEditor(String text, String value)
        {
            // embed a titled border and an empty border to pad edit fields (leave some space between controls and border)
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(text), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            /*
             * create an editable ComboBox and center horizontally.
             *
             * NOTE: The layout manager will try to make the component be as
             * wide as the panel, but the height should not be greater than
             * that needed for a single line.
             */
            field = new JComboBox();
            field.setEditable(true);
            field.setAlignmentX(0.5f);
            field.setFont((new JTextField()).getFont());
            field.getEditor().setItem(value);

            add(field);
        }

        void addHistoryItem(String val)
        {
            field.addItem(val);
            // Clearing the selection after adding keeps the new history entry from replacing the
            // editor text.
            field.setSelectedItem(null);
        }

        public void setText(String text)
        {
            field.getEditor().setItem(text);
        }

        String getText()
        {
            return field.getEditor().getItem().toString();
        }

        /**
         * make vertical size equal to preferred size so we don't create a bunch of
         * unnecessary whitespace.
         */
        public Dimension getMaximumSize()
        {
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
    }

    /**
     * The DescriptionEditor is a panel that will contain a multi-line text editor
     */
    public class DescriptionEditor extends JPanel
    {
        JTextArea field;

        public DescriptionEditor(String text, String value)
        {
            // embed a titled border and an empty border to pad edit fields (leave some space between controls and border)
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(text), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            /*
             * create a word-wrapping TextArea inside a scroller.
             */
            field = new JTextArea(value);
            field.setLineWrap(true);
            field.setWrapStyleWord(true);

            JScrollPane scroller = new JScrollPane(field);
            scroller.setPreferredSize(new Dimension(PREF_WIDTH, 50)); // controls default vertical height of scrollable field
            scroller.setMaximumSize(new Dimension(scroller.getMaximumSize().width, 100));
            scroller.setAutoscrolls(true);
            scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            add(scroller);
        }

        public void setText(String text)
        {
            field.setText(text);
        }

        String getText()
        {
            return field.getText();
        }
    }

    /**
     * The ScheduleEditor is a panel that allows the job to be deferred to a given time
     */
    public class ScheduleEditor extends JPanel implements ItemListener
    {
        JCheckBox deferCheckBox;
        TimeDateEditor timeDate;

        public ScheduleEditor(String text)
        {
            // embed a titled border and an empty border to pad edit fields (leave some space between controls and border)
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(text), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            // the row contains the check box and the time/date editor
            JPanel row = new JPanel();
            row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

            deferCheckBox = new JCheckBox(DEFER);
            deferCheckBox.addItemListener(this);
            row.add(deferCheckBox);

            int hgap = 10;
            int vgap = 0;
            row.add(Box.createRigidArea(new Dimension(hgap, vgap)));

            Date now = new Date();
            timeDate = new TimeDateEditor(now);
            timeDate.setEnabled(false);
            row.add(timeDate);

            add(row);
        }       

        public boolean isDeferred()
        {
            return deferCheckBox.isSelected();
        }

        public Date getTime()
        {
            return timeDate.getTime();
        }

        public void itemStateChanged(ItemEvent e)
        {
            if (e.getSource() == deferCheckBox)
            {
                boolean mode = e.getStateChange() == ItemEvent.SELECTED;

                // the time/date editor is only usable while deferred
                timeDate.setEnabled(mode);
            }
        }

        /**
         * make vertical size equal to preferred size so we don't create a bunch of
         * unnecessary whitespace.
         */
        public Dimension getMaximumSize()
        {
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
    }

    /**
     * The FactoryEditor is a panel that will contain the factory selector
     */
    public class FactoryEditor extends JPanel
    {
        TTable table;

        public FactoryEditor(String text)
        {
            // embed a titled border and an empty border to pad edit fields (leave some space between controls and border)
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(text), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            /*
             * create the JTable using the FactoryTableModel and add to panel.
             * Size and placement must be specified in scrollpane, so don't
             * add directly to panel
             */
            FactoryTableModel factoryModel = new FactoryTableModel(user.getFactories());
            table = new TTable(factoryModel);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Ignores intermediate drag events, so label enabling and the pipeline dialog
                    // update once per selection change.
                    if (e.getValueIsAdjusting())
                        return;
                    UpdateLabelEnables();
                    if (pipelineDialog != null)
                        pipelineDialog.updateFactories();
                }
            });

            /*
             * Set the size and position of the columns
             */
            int name0Width = 150;
            int desc1Width = PREF_WIDTH - name0Width;

            table.getColumnModel().getColumn(0).setPreferredWidth(name0Width);
            table.getColumnModel().getColumn(1).setPreferredWidth(desc1Width);

            int maxRows = 4;
            int rowsExist = table.getRowCount();
            // The table shows at most 4 rows before scrolling. For example, 10 factories with a
            // row height of 16 give a preferred height of 4*16+20 = 84.
            int rowsVisible = rowsExist < maxRows ? rowsExist : maxRows;
            int border = 20;
            int rowHeight = table.getRowHeight();
            int prefScrollHeight = rowsVisible * rowHeight + border;
            int minScrollHeight = rowHeight + border;
            int maxScrollHeight = table.getPreferredSize().height + border;

            /*
             * add table to a scrollpane and size it appropriately.
             */
            JScrollPane scrollpane = new JScrollPane(table);
            scrollpane.setPreferredSize(new Dimension(PREF_WIDTH, prefScrollHeight));
            scrollpane.setMinimumSize(new Dimension(scrollpane.getMinimumSize().width, minScrollHeight));
            scrollpane.setMaximumSize(new Dimension(scrollpane.getMaximumSize().width, maxScrollHeight));
            add(scrollpane);
        }

        public Factory[] getSelectedFactories()
        {
            FactoryTableModel model = (FactoryTableModel) table.getModel();
            int[] rows = table.getSelectedRows();
            Factory[] factories = new Factory[rows.length];
            for (int i = 0; i < rows.length; i++)
            {
                factories[i] = model.getFactory(rows[i]);
            }
            return factories;
        }
    }

    /**
     * This panel allows the user to select an existing, custom or new source protocol and edit its parameter values if necessary and possible.
     */

    public class SourceEditor extends JPanel implements ParameterEditor.Context, ItemListener, ActionListener
    {
        final int editorPanelMaxHeight = 1000; // maximum height of protocol connection panel, after that a vertical scroller is used if needed

        JRadioButton fileButton;
        JRadioButton streamButton;
        ButtonGroup group;

        JComboBox list;
        JTextField field;

        JButton browse;
        JScrollPane editor = null;

        SubmitPanel submitPanel;

        public SourceEditor()
        {
            submitPanel = SubmitPanel.this;

            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Source"), BorderFactory.createEmptyBorder(0, 3, 6, 3)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            // first row is the File and Stream radio buttons

            JPanel row = new JPanel()
            {
                public Dimension getMaximumSize()
                {
                    return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
                }
            };
            row.setLayout(new FlowLayout(FlowLayout.LEFT));
            group = new ButtonGroup();

            // create the File / Stream radio button choices
            fileButton = new JRadioButton(FILE, fileSource); // itemStateChanged sets fileSource, so no need to do so here
            group.add(fileButton);
            fileButton.addItemListener(this);
            row.add(fileButton);

            streamButton = new JRadioButton(STREAM, !fileSource);
            group.add(streamButton);
            streamButton.addItemListener(this);
            row.add(streamButton);

            add(row);

            // second row is a dropdown list of all available protocols or streams
            list = new JComboBox();
            list.setPreferredSize(new Dimension(PREF_WIDTH, list.getPreferredSize().height));

            list.setMaximumSize(new Dimension(list.getMaximumSize().width, list.getPreferredSize().height));
            list.addItemListener(this);
            list.setRenderer(new ComboRenderer());
            list.addActionListener(new ComboListener(list));
            list.setAlignmentX(0.5f);

            add(list);

            add(Box.createRigidArea(new Dimension(0, 5)));

            // next is the edit field for the selected media file or other files

            JPanel row3 = new JPanel();
            row3.setLayout(new BoxLayout(row3, BoxLayout.X_AXIS));

            field = new JTextField()
            {
                public Dimension getPreferredSize()
                {
                    return new Dimension(100, super.getPreferredSize().height);
                }
            };
            field.addActionListener(this);
            row3.add(field);

            // and a browse button
            browse = new JButton(BROWSE);
            browse.addActionListener(this);
            row3.add(browse);

            add(row3);

            // add space
            add(Box.createRigidArea(new Dimension(0, 5)));

            field.setMaximumSize(new Dimension(field.getMaximumSize().width, browse.getPreferredSize().height));
        }

        public SubmitPanel getSubmitPanel()
        {
            return submitPanel;
        }

        public boolean isFileSelected()
        {
            return fileButton.isSelected();
        }

        public boolean isStreamSelected()
        {
            return streamButton.isSelected();
        }

        /**
         * (re)initialize the protocol dropdown list and select the default or requested item
         *
         * @param selectedItemDescription description of item to be selected, otherwise first item is selected
         */

        public void init(String selectedItemDescription)
        {
            // remove everything from source protocol list so old selection is not wrongly reused
            list.removeAllItems();

            // The list is filled only for the current radio choice, so File shows protocols and
            // Stream shows streams.
            if (fileButton.isSelected())
            {
                initFileProtocolList(selectedItemDescription);
            }
            else
            {
                initStreamProtocolList(selectedItemDescription);
            }
            updateMetaDataButtonEnable();
        }

        public void initFileProtocolList(String selectedItemDescription)
        {
            // fill the list with customized protocols and known protocols
            Protocol[] protocols = user.getDestination().getProtocols();

            /** custom protocols before regular protocols **/
            Arrays.sort(protocols, new SourceComparator());
            for (int i = 0; i < protocols.length; i++)
                list.addItem(new SourceProtocol(protocols[i], true));

            /** local file is a "protocol" **/
            String localFile = "[Local File]";
            list.addItem(localFile);

            /** regular protocols **/
            protocols = capability.getDestination().getProtocols();
            Arrays.sort(protocols, new SourceComparator());
            for (int i = 0; i < protocols.length; i ++)
            {
                // Pipeline and AutoDesk Stone protocols are never offered as file sources.
                if(protocols[i].getType().equalsIgnoreCase("Pipeline") ||
                    protocols[i].getType().equalsIgnoreCase("AutoDesk Stone"))
                {
                    continue;
                }
                SourceProtocol item = new SourceProtocol(protocols[i], false);

                // A protocol counts as licensed only when its private "net.sylerix" section has
                // a "license" parameter. Unlicensed entries are hidden, or shown grey and left
                // unselectable.
                Parameter licensed = protocols[i].getPrivate("net.sylerix").getParameter("license");
                if(licensed == null)
                {
                    item.setLicensed(false);
                    if(hideUnlicensed)
                    {
                        continue;
                    }
                }
                list.addItem(item);
            }

            // select item with description selectedItemDescription or first item in list if no match
            if (selectedItemDescription != null)
            {
                for (int i = 0; i < list.getItemCount(); i ++)
                {
                    Object obj = list.getItemAt(i);
                    if (obj instanceof SourceProtocol)
                    {
                        SourceProtocol protocol = (SourceProtocol) obj;
                        if(protocol.toString().equals(selectedItemDescription))
                        {
                            list.setSelectedIndex(i);
                            break;
                        }
                    }
                    else
                    {
                        if (selectedItemDescription.equals(localFile))
                        {
                            list.setSelectedIndex(i);
                            break;
                        }
                    }
                }
            }
            // if nothing has been selected select first item
            if (list.getSelectedIndex() == -1)
                list.setSelectedIndex(0);            
        }

        public void initStreamProtocolList(String selectedItemDescription)
        {
            // fill the list with customized streams and known streams

            /** custom streams before known streams **/
            Stream[] streams = user.getDecode().getStreams();
            Arrays.sort(streams, new SourceComparator());
            for (int i = 0; i < streams.length; i++)
            {
                list.addItem(new SourceStream(streams[i], true));
            }

            /** regular streams **/
            streams = capability.getDecode().getStreams();
            Arrays.sort(streams, new SourceComparator());
            for (int i = 0; i < streams.length; i++)
            {
                SourceStream item = new SourceStream(streams[i], false);
                Parameter licensed = streams[i].getPrivate("net.sylerix").getParameter("license");
                if(licensed == null)
                {
                    item.setLicensed(false);
                    if(hideUnlicensed)
                    {
                        continue;
                    }
                }
                list.addItem(item);
            }

            if (selectedItemDescription != null)
            {
                for (int i = 0; i < list.getItemCount(); i ++)
                {
                    // This cast relies on every item in the stream list being a SourceStream.
                    SourceStream stream = (SourceStream) list.getItemAt(i);
                    if (stream.toString().equals(selectedItemDescription))
                    {
                        list.setSelectedIndex(i);
                        break;
                    }
                }
            }
            else  // nothing previously specified as selection, select first licensed stream
            {
                for (int i = 0; i < list.getItemCount(); i ++)
                {
                    SourceStream stream = (SourceStream) list.getItemAt(i);
                    if(stream.isLicensed())
                    {
                        list.setSelectedIndex(i);  
                        break;
                    }
                }
            }            
            if (list.getSelectedIndex() == -1)
                list.setSelectedIndex(0);
        }

        private void setStreamPath(SourceStream ss)
        {
            Protocol protocol = ss.getStream().getProtocol();
            if (protocol == null)
                return;

            Label[] labels = protocol.getLabels();
            if (labels.length <= 0)
                return;

            // extract the path
            String path = "";
            Parameter param = labels[0].getParameter("path");
            if (param != null)
                path = param.getValue();

            if(path.length() > 0)
                field.setText(path);
        }

        public Protocol getSelectedProtocol()
        {
            Object sp = list.getSelectedItem();
            if (sp instanceof SourceProtocol)
            {
                return ((SourceProtocol) sp).getProtocol();
            }
            if (sp instanceof SourceStream)
            {
                return ((SourceStream) sp).getStream().getProtocol();
            }
            return null;
        }

        public Stream getSelectedStream()
        {
            Object sp = list.getSelectedItem();
            if (sp instanceof SourceStream)
            {
                return ((SourceStream) sp).getStream();
            }
            return null;
        }

        /**
         * Fills the list passed in (v) with paths
         * Paths are in the field contained in quotes ("")
         * @param v the list to be filled
         */

        public void getPaths(Vector v)
        {
            // Splits the field into paths taken from between pairs of double quotes, as the browse
            // dialog writes them for a multi-selection. For example '"a.mov" "b.mov" ' gives two
            // entries, a.mov and b.mov. A field with no quote at all becomes a single path. The
            // text between quoted pairs is ignored.
            String paths = getPath();
            if (paths.indexOf('"') != -1)
            {
                int index = 0;
                while (true)
                {
                    index = paths.indexOf('"', index);
                    if (index == -1)
                        break;
                    // The field must hold an even number of quotes. With an unmatched quote, end
                    // is -1 and substring throws.
                    int end = paths.indexOf('"', index + 1);
                    v.addElement(paths.substring(index + 1, end));
                    index = end + 1;
                }
            }
            else
            {
                v.addElement(paths);
            }
        }

        public String getPath()
        {
            return field.getText();
        }
        
        private String getDefaultPath()
        {
            String dir = null;
            Protocol protocol = getSelectedProtocol();

            if (protocol != null)
            {
                Connection connection;
                Parameter parameter;
                if ((connection = protocol.getConnection()) != null)
                {
                    if ((parameter = protocol.getConnection().getParameter("path")) != null)
                    {
                        if ((dir = parameter.getValue()) != null && dir.length() > 0)
                            return dir;
                    }
                }
            }
            return null;
        }        
        
        public String getPipelineHost(String uuid)
        {
            try
            {
                return context.getPipelineHostname(uuid);
            }
            catch (Exception e)
            {
                System.out.println("SubmitPanel: getPipelineHostname: " + e.getMessage());
            }
            return "";
        }

        public String getPipelineStatus(String uuid)
        {
            try
            {
                return context.getPipelineStatus(uuid);
            }
            catch (Exception e)
            {
                System.out.println("SubmitPanel: getPipelineStatus: " + e.getMessage());
            }
            return "";
        }

        public InetAddress getPipelineInetAddress(Component component, String uuid)
        {
            try
            {
                return context.getInetAddress(component, uuid);
            }
            catch (Exception e)
            {
                System.out.println("SubmitPanel: getPipelineInetAddress: " + e.getMessage());
            }
            return null;
        }

        /**
         * Manage radio button and protocol list selected item changes
         */

        public void itemStateChanged(ItemEvent e)
        {

            if (e.getStateChange() != ItemEvent.SELECTED)
                return;

            // The path is cleared on every source change, so a path from one protocol is never
            // sent with another.
            field.setText("");

            // A radio change only records the choice and rebuilds the list. The list's own
            // selection event then builds the editor.
            if (e.getSource() instanceof JRadioButton)
            {
                // user selected a different radio button
                fileSource = isFileSelected();
                putFileSourceFlag(fileSource); // save for later in case user re-enters this panel
                init(null);
                return;
            }

            // destroy existing editor control if we have one
            if (editor != null)
            {
                // Removes the old parameter editor before the next one is built, so only one
                // editor is shown at a time.
                remove(editor);
                editor = null;
            }
            Object obj = e.getItem();
            selectedSource = obj.toString();
            putSelectedSource(selectedSource); // save for later in case user re-enters this panel
            PipelineMode(false);
            if (obj instanceof SourceProtocol)
            {
                Protocol protocol = ((SourceProtocol) obj).getProtocol();
                PackagingMode(protocol.getName().equals("Stitch Multiple Files"), protocol);
                createProtocolEditor(((SourceProtocol) obj).getProtocol());
            }
            else if (obj instanceof SourceStream)
            {
                Stream stream = ((SourceStream)obj).getStream();
                // Selecting the stream named "Pipeline" switches to pipeline mode: no path field,
                // no direct submit, and the dialog drives the submission.
                PipelineMode(stream.getName().equals("Pipeline"));
                createStreamEditor(stream);
                setStreamPath((SourceStream) obj);
            }
            else
            {
                browseButtonEnable(null);
            }

            // redraw
            Container container = getTopLevelAncestor();
            if (container != null)
                container.validate();
            updateMetaDataButtonEnable();
        }

        private void createProtocolEditor(Protocol protocol)
        {
            // add container for all the protocol parameter editors
            final JPanel protocolEditorContainer = new JPanel();
            protocolEditorContainer.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            protocolEditorContainer.setLayout(new BoxLayout(protocolEditorContainer, BoxLayout.Y_AXIS));

            // add a toolbar for delete and save

            JPanel pnl = new JPanel();
            pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));

            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);

            toolbar.add(new TToolBarButton(deleteProtocol));
            String user = protocol.getUser();
            deleteProtocol.setEnabled(user != null && user.length() > 0);
            toolbar.addSeparator();
            toolbar.add(new TToolBarButton(saveProtocol));

            pnl.add(toolbar);
            pnl.add(Box.createHorizontalGlue());

            protocolEditorContainer.add(pnl);

            // add the parameter editor for the selected source protocol
            Connection connection = protocol.getConnection();
            Connection capabilityConnection = null;

            Protocol[] protocols = capability.getDestination().getProtocols();
            for (int i = 0; i < protocols.length; i++)
            {
                if (protocol.equals(protocols[i]))
                {
                    capabilityConnection = protocols[i].getConnection();
                    break;
                }
            }

            // remove duplicate parameters before building the editor
            ParameterEditor.removeDuplicates(connection);

            ParameterEditor.newEditor(protocolEditorContainer, this, connection, capabilityConnection);

            editor = new TScrollPane(protocolEditorContainer)
            {
                public Dimension getPreferredSize()
                {
                    int height = super.getPreferredSize().height;
                    if (height > editorPanelMaxHeight)
                        height = editorPanelMaxHeight;
                    return new Dimension(super.getPreferredSize().width, height);
                }
            };
            add(editor);
            browseButtonEnable(protocol);
        }

        private void createStreamEditor(Stream stream)
        {
            // add container for all the stream/pipeline parameter editors
            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // add a toolbar for delete and save

            JPanel pnl = new JPanel();
            pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));

            JToolBar toolbar = new JToolBar();
            toolbar.setFloatable(false);

            toolbar.add(new TToolBarButton(deleteStream));
            String user = stream.getUser();
            deleteStream.setEnabled(user != null && user.length() > 0);
            toolbar.addSeparator();
            toolbar.add(new TToolBarButton(saveStream));

            pnl.add(toolbar);
            pnl.add(Box.createHorizontalGlue());

            panel.add(pnl);

            // add the parameter editor for the selected stream's protocol
            Protocol protocol = stream.getProtocol();
            if (protocol != null)
            {
                Connection connection = protocol.getConnection();
    
                Connection capabilityConnection = null;
                Stream[] streams = capability.getDecode().getStreams();
                for (int i = 0; i < streams.length; i ++)
                {
                    if (protocol.equals(streams[i].getProtocol()))
                    {
                        capabilityConnection = streams[i].getProtocol().getConnection();
                        break;
                    }
                }
                // remove duplicate parameters before building the editor
                ParameterEditor.removeDuplicates(connection);
    
                ParameterEditor.newEditor(panel, this, connection, capabilityConnection);
    
                // When the pipeline dialog is open, it takes over the first DialogParameterEditor
                // in the new stream editor.
                if (pipelineDialog != null)
                {
                    DialogParameterEditor dpe = findDPE(panel);
                    if (dpe != null)
                    {
                        pipelineDialog.setParameterEditor(dpe);
                        dpe.disableButton();
                    }
                }
            }
    
            // put the editor panel in a scroller

            editor = new TScrollPane(panel)
            {
                public Dimension getPreferredSize()
                {
                    int height = super.getPreferredSize().height;
                    if (height > editorPanelMaxHeight)
                        height = editorPanelMaxHeight;
                    return new Dimension(super.getPreferredSize().width, height);
                }
            };

            add(editor);

            browseButtonEnable(protocol);
        }

        private DialogParameterEditor findDPE(Container container)
        {
            Component[] components = container.getComponents();
            for (int i = 0; i < components.length; i ++)
            {
                // The search is depth-first, so a nested editor is found before a sibling that
                // comes later.
                if (components[i] instanceof Container)
                {
                    DialogParameterEditor dpe = findDPE((Container) components[i]);
                    if (dpe != null)
                        return dpe;
                }
                if (components[i] instanceof DialogParameterEditor)
                    return (DialogParameterEditor) components[i];
            }
            return null;
        }

        public void browseButtonEnable(Protocol protocol)
        {
            boolean flag = ProtocolFileSystemView.isProtocolBrowsable(protocol);
            browse.setEnabled(flag); // disable this field if the chosen Connection isn't file based

            // disable the protocol file browse buttons if the chosen Connection isn't file based
            if (editor != null)
            {
                Component[] components = ((JPanel) editor.getViewport().getView()).getComponents();
                for (int i = 0; i < components.length; i ++)
                {
                    if (components[i] instanceof FileParameterEditor)
                    {
                        ((FileParameterEditor) components[i]).setBrowseEnabled(flag);
                    }
                }
            }
        }

        //
        // Helper methods for graphically updating the parameter
        // UI based on the realities of the current state.  For
        // Example, the browse button for a file parameter editor
        // should only be enabled if the protocol is browsable.
        //
        public void attributeChanged(Object object)
        {
            browseButtonEnable(getSelectedProtocol());
        }

        /**
         * A change to sibling parameters rebuilds the protocol editor and the stitch state for
         * file sources only.
         */
        public void siblingsChanged()
        {
            if (isFileSelected())
            {
                // remove existing editor
                if (editor != null)
                {
                    remove(editor);
                    editor = null;
                }
                Protocol protocol = getSelectedProtocol();
                PackagingMode(protocol.getName().equals("Stitch Multiple Files"), protocol);
                createProtocolEditor(protocol);
                revalidate();
            }
        }

        public FileSystemView getFileSystemView(Protocol protocol)
        {
            return context.getFileSystemView(getSelectedProtocol());
        }

        /***** class and methods for managing the browse filechooser *******/

        public void actionPerformed(ActionEvent e)
        {
            String cmd = e.getActionCommand();

            // Enter pressed in the path field skips the browser and only refreshes the metadata
            // state.
            if (e.getSource() != field && cmd.equals(BROWSE))
            {
                // change the cursor to a wait cursor
                getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                Protocol protocol = getSelectedProtocol();

                // create a FileChooser
                JFileChooser chooser = new ProtocolFileChooser(context.getFileSystemView(protocol));

                // initializes to the root of the default accesspoint for the protocol if we have one
                String defDir = getDefaultPath();

                if (defDir != null)
                {
                    chooser.setCurrentDirectory(chooser.getFileSystemView().createFileObject(defDir));
                }
                // for a local file start in the last used directory
                else if (protocol == null)
                {
                    String dir = field.getText();
                    if (dir.length() == 0)
                    {
                        // check if we already have a local path selected for the current user
                        try
                        {
                            dir = context.getPref(prefsPath, "local_path", "");
                        }
                        catch (IOException ioe)
                        {
                            System.out.println("Error retrieving path: " + ioe.toString());
                        }
                    }
                    if (dir.length() > 0)
                    {
                        java.io.File dirFile = new java.io.File(dir);
                        if (dirFile.exists())
                        {
                            chooser.setCurrentDirectory(dirFile);
                        }
                    }
                }

                // configure the filechooser and bring it up
                if (isFileSelected())
                    chooser.setDialogTitle("Select Source File");
                else
                    chooser.setDialogTitle("Select Source Stream");
                chooser.setMultiSelectionEnabled(true);
                chooser.setApproveButtonText("Select");
                chooser.setApproveButtonMnemonic('S');
                chooser.setApproveButtonToolTipText("Select");

                MediaFileFilter filter = new MediaFileFilter();
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);

                getTopLevelAncestor().setCursor(Cursor.getDefaultCursor());
                int result = chooser.showDialog(SubmitPanel.this, null);

                // save latest path for local files
                if (protocol == null)
                {
                    try
                    {
                        context.putPref(prefsPath, "local_path", chooser.getCurrentDirectory().getPath());
                    }
                    catch (IOException ioe)
                    {
                        System.out.println("Error storing path: " + ioe.toString());
                    }
                }

                // return if user hit 'cancel'
                if (result != JFileChooser.APPROVE_OPTION)
                    return;

                // get path to selected file or directory
                java.io.File[] files = chooser.getSelectedFiles();
                // A selection of more than one file is written back as a space-separated list of
                // quoted names, which getPaths later splits. The content name is disabled here
                // because each file's content takes its own base name in a multi-file job.
                if (chooser.isMultiSelectionEnabled() && files.length > 1)
                {
                    String path = "";
                    for (int i = 0; i < files.length; i++)
                    {
                        if (files[i] instanceof ProtocolFile)
                        {
                            ProtocolFile protocolFile = (ProtocolFile) files[i];
                            String desc = protocolFile.getUserData();
                            // This compares references, so only a null descriptor or the literal
                            // "" instance counts as absent. An empty string built any other way
                            // takes the descriptor branch.
                            if (desc != null && desc != "")
                            {
                                // user specified a custom descriptor for uri
                                path += '"' + desc + '"' + ' ';
                            }
                            else
                            {
                                // normal path navigation
                                path += '"' + removeDefPath(defDir, protocolFile.getAbsolutePath()) + '"' + ' ';
                            }
                        }
                        else
                        {
                            path += '"' +  removeDefPath(defDir, files[i].getAbsolutePath()) + '"' + ' ';
                        }
                    }
                    field.setText(path);
                    Utils.setWidgetEnabled(contentNameEditor, false);
                }
                else
                {
                    java.io.File file;
                    if (chooser.isMultiSelectionEnabled())
                        file = files[0];
                    else
                        file = chooser.getSelectedFile();
                    if (file instanceof ProtocolFile)
                    {
                        // a specific protocol Connection is in effect
                        ProtocolFile protocolFile = (ProtocolFile) file;
                        String desc = protocolFile.getUserData();
                        if (desc != null && desc != "")
                        {
                            // user specified a custom descriptor for uri
                            field.setText(desc);
                        }
                        else
                        {
                            // normal path navigation
                            field.setText(removeDefPath(defDir, file.getAbsolutePath()));
                        }
                    }
                    else
                    {
                        // no specific protocol in effect
                        field.setText(removeDefPath(defDir, file.getAbsolutePath()));
                    }
                    Utils.setWidgetEnabled(contentNameEditor, true);
                }
            }
            updateMetaDataButtonEnable();
        }    

        /**
         * Reduces an absolute path to a bare file name only when the file lies directly in the
         * default directory. For example, with defDir "/media" and separator '/', "/media/a.mov"
         * gives "a.mov", but "/media/sub/a.mov" keeps its full path. CheckDefaultPathSpecialCase
         * later adds the default directory back to bare names.
         */
        private String removeDefPath(String defDir, String absPath)
        {
            if(defDir == null)
            {
                return absPath;
            }
            Protocol protocol = getSelectedProtocol();
            // When defDir is non-null, a protocol with a non-empty separator must be selected.
            char sep = protocol.getSeperator().charAt(0);
            if (defDir.charAt(defDir.length() - 1) != sep)
            {
                defDir += sep;
            }
            if(absPath.startsWith(defDir))
            {
                String path = absPath.substring(defDir.length());
                if(path.indexOf(sep) == -1)
                {
                    return path;
                }
            }
            return absPath;
        }        

        /* class MediaFileFilter - helper class for use by the filechooser.   The filechooser will filter out files
         * it thinks have extensions not supported by the flip server.
         */

        public class MediaFileFilter extends FileFilter
        {

            public String getDescription()
            {
                return "Supported Media Formats";
            }

            public boolean accept(java.io.File f)
            {
                if (f == null)
                    return false;

                if (f.isDirectory())
                    return true;

                FileParser parser = new FileParser(f.getPath());
                String fileExt = parser.getExtension();

                // if we didn't find an extension let it pass through
                if (fileExt == null)
                    return true;

                // Accepts directories and files with no extension. Otherwise the extension must
                // match a decodable container extension, case ignored.
                if (fileExt != null)
                {
                    for (int i = 0; i < mediaFileExtensions.size(); i++)
                    {
                        if (fileExt.equalsIgnoreCase((String) mediaFileExtensions.elementAt(i)))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
    }

    public class StoreEditor extends JPanel implements ItemListener
    {
        private JComboBox hostComboBox = null;
        private JComboBox storeComboBox = null;

        public StoreEditor(String text)
        {
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(text), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            Element[] hosts = null;
            try {
                hosts = context.getHosts();
            } catch (IOException ioExc) {
                hosts = new Element[0];
            }

            // If getHosts fails, the combo box is built from an empty host list.
            hostComboBox = new JComboBox(hosts);
            hostComboBox.insertItemAt("Any Available", 0);
            add(hostComboBox);

            if(selectedHost != null)
            {
                hostComboBox.setSelectedItem(selectedHost);
            }
            else
            {
                hostComboBox.setSelectedIndex(0);
            }

            JPanel storePanel = new JPanel();
            storePanel.setLayout(new BoxLayout(storePanel, BoxLayout.Y_AXIS));
            storePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Store"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));            
            storeComboBox = new JComboBox();
            storePanel.add(storeComboBox);

            add(Box.createRigidArea(new Dimension(0, 10)));
            add(storePanel);            
            
            initStoreComboBox();
            if(selectedStore != null)
            {
                storeComboBox.setSelectedItem(selectedStore);
            }
            hostComboBox.addItemListener(this);
            storeComboBox.addItemListener(this);
        }
        
        public void itemStateChanged(ItemEvent e)
        {
            Object obj = e.getItem();
            if (e.getStateChange() != ItemEvent.SELECTED)
            {
                return;
            }
            if (e.getSource() == hostComboBox)
            {
                if(obj instanceof Host)
                {
                    selectedHost = (Host)obj;
                    initStoreComboBox();
                    // Choosing a host selects its first store, if it has any.
                    if (storeComboBox.getItemCount() > 0)
                        storeComboBox.setSelectedIndex(0);
                }
                else
                {
                    selectedHost = null;
                    initStoreComboBox();
                }
            }
            else if (e.getSource() == storeComboBox)
            {
                if(obj instanceof Store)
                {
                    selectedStore = (Store)obj;
                }
            }
        }

        private void initStoreComboBox()
        {
            storeComboBox.removeAllItems();
            if(hostComboBox.getSelectedItem() instanceof Host)
            {
                storeComboBox.setEnabled(true);
                Store[] stores = ((Host)hostComboBox.getSelectedItem()).getStores();
                for(int i = 0; i < stores.length; i++)
                {
                    storeComboBox.addItem(stores[i]);
                }
            }
            else
            {
                // "Any Available" clears the store and shows a disabled placeholder, so no store
                // is set on contents.
                selectedStore = null;
                storeComboBox.insertItemAt("Default Store", 0);
                storeComboBox.setSelectedIndex(0);
                storeComboBox.setEnabled(false);
            }
        }

        public Dimension getMaximumSize()
        {
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
    }
    
    /*
     * The LabelEditor is a panel that will contain the label selector
     */
    public class LabelEditor extends JPanel
    {
        int labelSetCount = 0;
        LabelSelector labelSelector;

        public LabelEditor(String text)
        {
            // embed a titled border and an empty border to pad edit fields (leave some space between controls and border)
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(text), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            /*
             * create the label selector.
             */
            labelSelector = new LabelSelector();
            add(labelSelector);
        }

        public int getLabelSetCount()
        {
            return labelSetCount;
        }

        public Label[] getEnabledLabels()
        {
            return (labelSelector.getEnabledLabels());
        }

        public void enableLabelsByFactory(Factory[] factories)
        {
            labelSelector.enableLabelsByFactory(factories);
        }

        /**
         * make vertical size equal to preferred size so we don't create a bunch of
         * unnecessary whitespace.
         */
        public Dimension getMaximumSize()
        {
            return new Dimension(super.getMaximumSize().width, super.getPreferredSize().height);
        }
        
        public class LabelSelector extends JTabbedPane implements ItemListener
        {
            int firstNotifyLabelTab = 0;

            public LabelSelector()
            {
                /*
                 * get decendant capability labels
                 */
                Element[] elements = capability.getDecendantElements(Label.class, "label");

                for (int i = 0; i < elements.length; i++)
                {
                    Label label = (Label) elements[i];
                    // Labels that have a type attribute never get a tab.
                    if (label.getAttribute("type") != null && label.getAttribute("type").length() > 0)
                        continue;

                    /*
                     * add TabPanel for label if not hidden and not already added
                     */
                    if (!label.getHidden())
                    {
                        boolean exists = false;

                        try
                        {
                            Uuid labelUuid = new Uuid(label.getUuid());

                            for (int k = 0; k < getTabCount(); k++)
                            {
                                TabPanel tabPanel = (TabPanel) getComponentAt(k);
                                Label tabLabel = tabPanel.getLabel();

                                if (labelUuid.equals(tabLabel.getUuid()))
                                {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                        catch (ParseException pe)
                        {
                        }
                        if (!exists)
                        {
                            /************************/

                            /*
                             * first set to capability label and
                             * then try to find the message label
                             */
                            String title = label.getName();
                            Label cLabel = label, mLabel = null;

                            Label[] mLabels = messageTemplate.getParcel().getContents()[0].getLabels();
                            try
                            {
                                Uuid uuid = new Uuid(cLabel.getUuid());

                                for (int r = 0; r < mLabels.length; r++)
                                {
                                    if (uuid.equals(mLabels[r].getUuid()))
                                    {
                                        mLabel = mLabels[r];
                                        break;
                                    }
                                }
                            }
                            catch (ParseException pe)
                            {
                            }

                            if (mLabel != null)
                            {
                                labelSetCount++;
                                addTab(title, new TabPanel(title, mLabel, cLabel));
                                // A new tab starts disabled until a selected factory carries a
                                // label with the same UUID.
                                setEnabledAt(labelSetCount - 1, false);
                            }
                            else
                            {
                                System.out.println("label not found in messageTemplate: " + title);
                            }

                            /************************/
                        }
                    }
                }
            }

            public void enableLabelsByFactory(Factory[] factories)
            {
                int tabCount = getTabCount();
                for (int a = firstNotifyLabelTab; a < tabCount; a++)
                {
                    Label label;
                    TabPanel tabPanel = (TabPanel) getComponentAt(a);
                    label = tabPanel.getLabel();

                    boolean enable = false;
                    try
                    {
                        Uuid uuid = new Uuid(label.getUuid());
                        for (int f = 0; f < factories.length; f++)
                        {
                            Element[] elements = factories[f].getDecendantElements(Label.class, "label");
                            for (int k = 0; k < elements.length; k++)
                            {
                                if (uuid.equals(((Label) elements[k]).getUuid()))
                                {
                                    enable = true;
                                    break;
                                }
                            }
                        }
                    }
                    catch (ParseException pe)
                    {
                    }

                    setEnabledAt(a, enable);
                }
            }

            /**
             * Disabling a tab also clears its checkbox, so getEnabledLabels, which reads the
             * checkboxes, never returns a label from a disabled tab.
             */
            public void setEnabledAt(int index, boolean enable)
            {
                TabPanel tabPanel = (TabPanel) getComponentAt(index);
                super.setEnabledAt(index, enable);
                tabPanel.setCheckBoxEnabled(enable);

                if (!enable)
                {
                    tabPanel.setCheckBoxSelected(false);
                    tabPanel.setScrollPaneEnabled(false);
                }
            }

            public Label[] getEnabledLabels()
            {
                int tabCount = getTabCount();
                int count = 0;
                for (int a = 0; a < tabCount; a++)
                {
                    TabPanel tabPanel = (TabPanel) getComponentAt(a);
                    if (tabPanel.isEnabled())
                        count++;
                }

                Label[] enabledLabels = new Label[count];
                int k = 0;
                for (int a = 0; a < tabCount; a++)
                {
                    TabPanel tabPanel = (TabPanel) getComponentAt(a);
                    if (tabPanel.isEnabled())
                        enabledLabels[k++] = tabPanel.getLabel();
                }
                return enabledLabels;
            }
            
            public class TabPanel extends JPanel implements ActionListener
            {
                Label label;
                JCheckBox checkBox;
                JScrollPane scrollPane;
    
                public TabPanel(String title, Label mLabel, Label cLabel)
                {
                    label = mLabel;
                    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
                    /*
                     * create check box.
                     */
                    checkBox = new JCheckBox(ENABLE);
                    checkBox.addActionListener(this);
                    add(Box.createVerticalStrut(5));
                    add(checkBox);
                    add(Box.createVerticalStrut(5));
    
                    // add container for all the parameter editors
                    JPanel panel = new JPanel();
                    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    
                    ParameterEditor.newEditor(panel, null, mLabel, cLabel);
    
                    scrollPane = new TScrollPane(panel);
                    scrollPane.setPreferredSize(new Dimension(PREF_WIDTH, 330));
                    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    setScrollPaneEnabled(false);
                    add(scrollPane);
                }
    
                public void setCheckBoxSelected(boolean bol)
                {
                    checkBox.setSelected(bol);
                }
    
                public void setCheckBoxEnabled(boolean bol)
                {
                    checkBox.setEnabled(bol);
                }
    
                public void setScrollPaneEnabled(boolean bol)
                {
                    Utils.setWidgetEnabled(scrollPane, bol);
                }
    
                public void actionPerformed(ActionEvent ae)
                {
                    String tag = ae.getActionCommand();
    
                    if (tag.equals(ENABLE))
                    {
                        setScrollPaneEnabled(checkBox.isSelected());
                    }
                }
    
                public boolean isEnabled()
                {
                    return checkBox.isSelected();
                }
    
                public Label getLabel()
                {
                    return label;
                }
            }
        
            public void itemStateChanged(ItemEvent e){}

        }
    }

    /**
     * this class wraps a protocol so that we can override the toString() method
     */
    public class SourceProtocol
    {
        private Protocol protocol;
        private boolean licensed = true;
        private boolean custom = false;
        
        public SourceProtocol(Protocol protocol, boolean custom)
        {
            // Wraps a clone, so editing parameters never changes the user or capability element it
            // came from.
            this.protocol = (Protocol) protocol.cloneElement();
            this.custom = custom;
        }

        public void setLicensed(boolean bol)
        {
            licensed = bol;
        }
        
        public boolean isLicensed()
        {
            return(licensed);
        }

        public boolean isCustom()
        {
            return(custom);
        }

        public boolean equals(Object object)
        {            
            if (object == this)
                return true;
            if (object instanceof SourceProtocol)
            {
                SourceProtocol sourceProtocol = (SourceProtocol) object;
                if (!protocol.equals(sourceProtocol.getProtocol()))
                    return false;
                // Equality also needs the same display name, so a custom copy and its built-in
                // original differ.
                if (!toString().equals(sourceProtocol.toString()))
                    return false;
                return true;
            }

            return false;
        }

        public String toString()
        {
            String user = protocol.getUser();
            if(user != null && user.length() > 0)
            {
                return user;
            }
            return protocol.toString();
        }

        public Protocol getProtocol()
        {
            return this.protocol;
        }
    }

    /**
     * this class wraps a stream so that we can override the toString() method
     */
    public class SourceStream
    {
        private Stream stream;
        private boolean licensed = true;
        private boolean custom = false;
        
        public SourceStream(Stream stream, boolean custom)
        {
            this.stream = (Stream) stream.cloneElement();
            this.custom = custom;
        }

        public void setLicensed(boolean bol)
        {
            licensed = bol;
        }
        
        public boolean isLicensed()
        {
            return(licensed);
        }

        public boolean isCustom()
        {
            return(custom);
        }

        public boolean equals(Object object)
        {
            
            if (object == this)
                return true;
            if (object instanceof SourceStream)
            {
                SourceStream sourceStream = (SourceStream) object;
                if (!stream.equals(sourceStream.getStream()))
                    return false;
                if (!toString().equals(sourceStream.toString()))
                    return false;
                return true;
            }

            return false;
        }

        public String toString()
        {
            String user = stream.getUser();
            if(user != null && user.length() > 0)
            {
                return user;
            }
            return stream.toString();
        }

        public Stream getStream()
        {
            return this.stream;
        }
    }

    class ComboRenderer extends JLabel implements ListCellRenderer
    {
        public ComboRenderer()
        {
            setOpaque(true);
            setBorder(new EmptyBorder(1, 1, 1, 1));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // licensing is tracked by SourceStream or SourceProtocol objects; anything else counts as licensed
            if(!SubmitPanel.this.isLicensed(value))
            {
                // unlicensed items are grey
                setBackground(list.getBackground());
                setForeground(UIManager.getColor("Label.disabledForeground"));
            }
            else if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                // custom templates are blue
                setForeground(isCustom(value) ? Color.BLUE : list.getSelectionForeground());
            }
            else
            {
                setBackground(list.getBackground());
                // custom templates are blue
                setForeground(isCustom(value) ? Color.BLUE : list.getForeground());
            }

            setFont(list.getFont());
            setText((value == null) ? "" : value.toString());
            return this;
        }
    }

    class ComboListener implements ActionListener
    {
        JComboBox combo;
        Object currentItem;

        ComboListener(JComboBox combo)
        {
            this.combo = combo;
            currentItem = combo.getSelectedItem();
        }

        /**
         * Choosing an unlicensed entry reverts the combo to the last licensed one.
         */
        public void actionPerformed(ActionEvent e)
        {
            Object obj = combo.getSelectedItem();
            if (!SubmitPanel.this.isLicensed(obj))
                combo.setSelectedItem(currentItem);
            else
                currentItem = obj;
        }
    }

    // if item is unlicensed return false, otherwise return true
    public boolean isLicensed(Object item)
    {
        boolean result = true;
        if (item instanceof SourceProtocol)
        {
            result = ((SourceProtocol)item).isLicensed();
        }
        else if (item instanceof SourceStream)
        {
            result = ((SourceStream)item).isLicensed();
        }
        return(result);
    }

    // if item is a custom template, return true, otherwise return false
    public boolean isCustom(Object item)
    {
        boolean result = false;
        if (item instanceof SourceProtocol)
        {
            result = ((SourceProtocol)item).isCustom();
        }
        else if (item instanceof SourceStream)
        {
            result = ((SourceStream)item).isCustom();
        }
        return(result);
    }

    private void getSelectedFactoryNames()
    {
        String strNames = "";

        try
        {
            strNames = context.getPref(prefsPath, "factories", strNames);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: getSelectedFactoryNames: " + e.getMessage());
        }

        selectedFactoryNames.clear();
        if (strNames.length() > 0)
        {
            // Factory names are stored joined by ";", so a name containing ";" is restored as two
            // names.
            String[] names = strNames.split(";");
            for (int i = 0; i < names.length; i++)
                selectedFactoryNames.addElement(names[i]);
        }
    }

    private void putSelectedFactoryNames()
    {
        Iterator iter = selectedFactoryNames.iterator();
        String str = "";

        while (iter.hasNext())
        {
            str += (String) iter.next();
            if (iter.hasNext())
                str += ";";
        }
        try
        {
            context.putPref(prefsPath, "factories", str);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: putSelectedFactoryNames: " + e.getMessage());
        }
    }

    private boolean getFileSourceFlag()
    {
        String test = "true";
        String strFlag = test;
        try
        {
            strFlag = context.getPref(prefsPath, "file_source", strFlag);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: getFileSourceFlag: " + e.getMessage());
        }
        // Defaults to File when no preference is stored or it cannot be read.
        return strFlag.equalsIgnoreCase(test) ? true : false;
    }

    private void putFileSourceFlag(boolean flag)
    {
        String str = String.valueOf(flag);
        try
        {
            context.putPref(prefsPath, "file_source", str);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: putFileSourceFlag: " + e.getMessage());
        }
    }

    private boolean getSeparateJobsFlag()
    {
        String strFlag = "false";
        try
        {
            strFlag = context.getPref(prefsPath, "separate_jobs", strFlag);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: getSeparateJobsFlag: " + e.getMessage());
        }
        return strFlag.equalsIgnoreCase("true") ? true : false;
    }

    private void putSeparateJobsFlag(boolean flag)
    {
        String str = String.valueOf(flag);
        try
        {
            context.putPref(prefsPath, "separate_jobs", str);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: putSeparateJobsFlag: " + e.getMessage());
        }
    }

    private String getSelectedSource()
    {
        String str = "";
        try
        {
            str = context.getPref(prefsPath, "selected_source", str);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: getSelectedSource: " + e.getMessage());
        }
        if (str.length() == 0)
            str = null;
        return str;
    }

    private void putSelectedSource(String str)
    {
        try
        {
            context.putPref(prefsPath, "selected_source", str);
        }
        catch (Exception e)
        {
            System.out.println("SubmitPanel: putSelectedSource: " + e.getMessage());
        }
    }

    /****************************************************/
    /*********** begin help context methods *************/

    public Action getShowHelpAction()
    {
        return(showHelpViewer);
    }

    public class ShowHelpViewer extends AbstractAction
    {
        public ShowHelpViewer(String caption, Icon icon)
        {
            super(caption, icon);
        }

        public void actionPerformed(ActionEvent event)
        {
            helpViewer.displayViewer();
        }    
    }

    /****************************************************/
    /********** begin custom protocol methods ***********/

    public class DeleteProtocolAction extends AbstractAction
    {
        public DeleteProtocolAction(String caption, Icon icon)
        {
            super(caption, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            Protocol protocol = sourceEditor.getSelectedProtocol();
            if(protocol == null || protocol.getUser() == null)
            {
                return;
            }
            int result = JOptionPane.showConfirmDialog(SubmitPanel.this, "Are you sure you want to delete\nCustom Source \"" + protocol.getUser() + "\"?", "Delete Custom Source",
                    JOptionPane.YES_NO_OPTION);
            if(result == JOptionPane.YES_OPTION)
            {
                System.out.println("delete custom protocol");

                // delete protocol with matching name from user destination
                String path = protocol.getUser();
                Protocol[] protocols = user.getDestination().getProtocols();
                for(int i = 0; i < protocols.length; i++)
                {
                    // Custom entries are matched by user name, and only the first match is
                    // removed. An entry with a null user name throws here.
                    if(protocols[i].getUser().equals(path))
                    {
                        user.getDestination().removeProtocol(protocols[i]);
                        break;
                    }
                }
                try
                {
                    context.putUser(user);
                }
                catch(IOException exc)
                {
                    System.out.println("ERROR: problem saving user");
                }

                sourceEditor.init(null);
            }
        }
    }

    public class DeleteStreamAction extends AbstractAction
    {
        public DeleteStreamAction(String caption, Icon icon)
        {
            super(caption, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            Stream stream = sourceEditor.getSelectedStream();
            if(stream == null || stream.getUser() == null)
            {
                return;
            }
            int result = JOptionPane.showConfirmDialog(SubmitPanel.this, "Are you sure you want to delete\nCustom Stream \"" + stream.getUser() + "\"?", "Delete Custom Stream",
                    JOptionPane.YES_NO_OPTION);
            if(result == JOptionPane.YES_OPTION)
            {
                System.out.println("delete custom stream");

                // delete stream with matching name from user decode
                String path = stream.getUser();
                Stream[] streams = user.getDecode().getStreams();
                for(int i = 0; i < streams.length; i++)
                {
                    if(streams[i].getUser().equals(path))
                    {
                        user.getDecode().removeStream(streams[i]);
                        break;
                    }
                }
                try
                {
                    context.putUser(user);
                }
                catch(IOException exc)
                {
                    System.out.println("ERROR: problem saving user");
                }

                sourceEditor.init(null);
            }
        }
    }

    public class SaveProtocolAction extends AbstractAction
    {
        public SaveProtocolAction(String caption, Icon icon)
        {
            super(caption, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            Protocol protocol = sourceEditor.getSelectedProtocol();
            if(protocol == null)
            {
                return;
            }
            String name = TextInputDialog.showInputDialog(SubmitPanel.this, "Enter a name for the custom source protocol:", "Save Custom Source", JOptionPane.QUESTION_MESSAGE, new LimitedField(protocol.getUser(), 128));
            if(name != null && name.length() > 0)
            {
                System.out.println("save custom protocol");

                // delete protocol with matching name from user destination, if any
                Protocol[] protocols = user.getDestination().getProtocols();
                for(int i = 0; i < protocols.length; i++)
                {
                    if(protocols[i].getUser().equals(name))
                    {
                        user.getDestination().removeProtocol(protocols[i]);
                        break;
                    }
                }
                // add new protocol to user destination
                user.getDestination().addProtocol(protocol).setUser(name);
                try
                {
                    context.putUser(user);
                }
                catch(IOException exc)
                {
                    System.out.println("ERROR: problem saving user");
                }
                // reload protocol list and select new or replacement protocol
                sourceEditor.init(name);
            }
        }
    }

    public class SaveStreamAction extends AbstractAction
    {
        public SaveStreamAction(String caption, Icon icon)
        {
            super(caption, icon);
        }

        public void actionPerformed(ActionEvent e)
        {
            saveStream(SubmitPanel.this);
        }
    }

    public void saveStream(Component comp)
    {
        Stream stream = sourceEditor.getSelectedStream();
        if(stream == null)
        {
            return;
        }
        String name = TextInputDialog.showInputDialog(comp, "Enter a name for the custom stream:", "Save Custom Stream", JOptionPane.QUESTION_MESSAGE, new LimitedField(stream.getUser(), 128));
        if(name != null && name.length() > 0)
        {
            System.out.println("save custom stream");

            // delete stream with matching name from user decode, if any
            Stream[] streams = user.getDecode().getStreams();
            for(int i = 0; i < streams.length; i++)
            {
                if(streams[i].getUser().equals(name))
                {
                    user.getDecode().removeStream(streams[i]);
                    break;
                }
            }
            // add new stream to user decode
            user.getDecode().addStream(stream).setUser(name);
            try
            {
                context.putUser(user);
            }
            catch(IOException exc)
            {
                System.out.println("ERROR: problem saving user");
            }
            // reload stream list and select new or replacement stream
            sourceEditor.init(name);
        }
    }

    protected class SourceComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            String s1;
            if(o1 instanceof Protocol) {
                s1 = toString((Protocol)o1);
            } else if(o1 instanceof Stream) {
                s1 = toString((Stream)o1);
            } else {
                s1 = o1.toString();
            }
            String s2;
            if(o2 instanceof Protocol) {
                s2 = toString((Protocol)o2);
            } else if(o2 instanceof Stream) {
                s2 = toString((Stream)o2);
            } else {
                s2 = o2.toString();
            }
            return(s1.compareToIgnoreCase(s2));
        }
    
        public String toString(Protocol pr)
        {
            return(new SourceProtocol(pr, false).toString());
        }
    
        public String toString(Stream st)
        {
            return(new SourceStream(st, false).toString());
        }
    }

    /**
      * This callback interface is used by the submit panel to call back to the main
      * flip client and login interface objects in order to get access to the
      * Capability and other objects.
      */
    public interface Context
    {
        /** retrieves the current server capability description */
        Capability getCapability() throws IOException;

        /** retrieves the user information for the logged in user */
        User getUser() throws IOException;

        /** updates the user information for the logged in user */
        void putUser(User user) throws IOException;

        /** submits the given message to the server */
        void submitMessage(Message message) throws IOException;

        /** returns a file system view to the files specified in the protocol */
        FileSystemView getFileSystemView(Protocol protocol);

        public Element[] getHosts() throws IOException;

        /** stores a preference string using the given path and key */
        void putPref(String path, String key, String val) throws IOException;

        /** retrieves a preference string using the given path and key */
        String getPref(String path, String key, String defVal) throws IOException;

        /** retrieves the hostname of the system running the given pipeline */
        public String getPipelineHostname(String uuid) throws IOException;

        /** retrieves the status of the given pipeline */
        public String getPipelineStatus(String uuid) throws IOException;

        /** retrieves the inet address of the system running the given pipeline */
        public InetAddress getInetAddress(Component component, String uuid) throws IOException;
    }
}
