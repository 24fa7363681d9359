package net.sylerix.flip.server;

import java.util.Vector;
import java.util.logging.Logger;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Container;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Encode;
import net.sylerix.mdml.File;
import net.sylerix.mdml.MdmlException;

/**
 * A transcoding host: a pool of transcoders on it, of which at most limit sessions run at once.
 * A transcoder doing several output files at once holds one session per file. request returns
 * null rather than wait when the sessions are taken; the caller waits until a release.
 */
public class Server
{
    private static Logger TRANSCODE = Logger.getLogger("net.sylerix.flip.engine.Transcode");

    private static final int E_FAIL = 0x80004005;

    /** Host name of the server */
    public String name;

    /** What the server's transcoders can read and write */
    public Capability capability;

    private int limit;
    private int free;
    /**
     * Transcoders not handed out; a transcoder leaves here while it holds sessions.
     */
    private Vector idle = new Vector();

    /**
     * Creates the pool: one transcoder per session, at least one, which also gives the
     * capability.
     *
     * @param username user for the transcoders of a remote host, or null
     * @param password its password, or null
     */
    public Server(String name, int limit, String username, String password) throws TranscoderException
    {
        this.name = name;
        this.limit = limit;
        free = limit;

        // Added outside the loop, so a limit of 0 or less still gives one transcoder to read the
        // capability from. Free is then 0 or less, so request(1) always returns null. With limit 3
        // there are three transcoders.
        idle.addElement(new Transcoder(this, name, username, password));
        for (int i = 1; i < limit; i++)
        {
            idle.addElement(new Transcoder(this, name, username, password));
        }

        try
        {
            // The first transcoder's capability stands for the whole server.
            capability = new Capability(((Transcoder)idle.firstElement()).GetCapability());
        }
        catch (MdmlException e)
        {
            throw new TranscoderException("Invalid capability from flip server " + name + ": " + e.getMessage(), E_FAIL);
        }
    }

    /**
     * True when the server writes the container: its encode capability holds a container of the
     * same uuid (or, without uuids, name).
     */
    public boolean canEncode(Container container)
    {
        if (container == null) return false;

        Encode encode = capability.getEncode();
        Container[] containers = encode.getContainers();
        for (int i = 0; i < containers.length; i++)
        {
            if (containers[i].equals(container)) return true;
        }
        return false;
    }

    /**
     * True when one transcoder of the server can make all files at once: it writes each
     * file's container and the limit allows a session per file.
     */
    public boolean canEncode(File[] files)
    {
        // More files than sessions can never run at once: with limit 2, three files give false. No
        // files gives true.
        if (files.length > limit) return false;

        for (int i = 0; i < files.length; i++)
        {
            if (!canEncode(files[i].getContainer())) return false;
        }
        return true;
    }

    public Transcoder request()
    {
        return request(1);
    }

    /**
     * A transcoder holding count sessions, or null when fewer than count are free.
     */
    public synchronized Transcoder request(int count)
    {
        // One transcoder may hold several sessions. With limit 4, request(3) leaves free at 1 with
        // three idle transcoders, so request(2) then returns null.
        if (count > free || idle.isEmpty()) return null;

        free -= count;
        Transcoder transcoder = (Transcoder)idle.remove(idle.size() - 1);
        transcoder.count = count;

        TRANSCODE.fine("Flip server " + name + ": " + count + " session(s) taken, " + free + " of " + limit + " free");
        return transcoder;
    }

    /**
     * Gives back the transcoder and its sessions; a transcoder already back is ignored.
     */
    public synchronized void release(Transcoder transcoder)
    {
        // Without this check, a second release would add the count again, and free could exceed
        // limit.
        if (idle.contains(transcoder)) return;

        free += transcoder.count;
        transcoder.count = 0;
        idle.addElement(transcoder);

        TRANSCODE.fine("Flip server " + name + ": released, " + free + " of " + limit + " free");
    }

    /**
     * Rewrites the content's paths to those the server's transcoders see. The transcoders run
     * in this process, on the engine's own paths, so they stay as they are.
     */
    public void toAlias(Content content)
    {
    }
}
