/*
 * Localizes one message on its own thread. It records a localize action in the message status and
 * starts a LocalizeSession thread for every file that needs transport. After local.fill it runs
 * post-transport hooks, tidies the action and forwards the message. The work is three passes over
 * the same contents, instances and files: reserve session slots and call preTransport, start
 * sessions, then call postTransport. The permit that LocalizeManager took on the shared semaphore
 * is given back in finally, whatever happens.
 */
package net.sylerix.flip.engine;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.plugin.PluginException;
import net.sylerix.flip.engine.plugin.ThreadSafeTransport;
import net.sylerix.mdml.Action;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.ContentInstance;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.Session;
import net.sylerix.mdml.Status;
import net.sylerix.util.Queueable;
import net.sylerix.util.Semaphore;

/**
 * A task used to localize the media within the given message.
 *
 */
public class LocalizeMessage extends Thread
{
    private static Logger LOCALIZE = Logger.getLogger("net.sylerix.flip.engine.Localize");
    private Queueable output;
    /**
     * Shared limit from LocalizeManager; one permit is given back when this thread ends.
     */
    private Semaphore total;
    /**
     * Per-message limit on concurrent sessions, sized like the shared one.
     */
    private Semaphore local;
    private int counter = 0;
    private Message message;

    /**
     * The constructor used to create a localize task.
     *
     * @param name the task name.
     * @param queue the queue to which completed jobs will be put.
     * @param semaphore limits the maximum number of concurrent tasks.
     * @param message the message to be localized.
     */
    public LocalizeMessage(String name, Queueable queue, Semaphore semaphore, Message message)
    {
        super(name);
        output = queue;
        total = semaphore;
        local = new Semaphore(semaphore.size());
        this.message = message;

        // The task is listed in the console registry while it runs and removed in the finally
        // block.
        Dictionary registry = Console.getRegistry();

        synchronized (registry)
        {
            registry.put(name, this);
        }
    }

    public void run()
    {
        try
        {
            Status status = message.getStatus();
            
            Action action = status.addAction("localize", DatabaseManager.getDate());
            
            action.setDetail("Localizing media");
            
            Action[] actions = status.getActions();
            
            // Path of the new action, using the action count after the add as its 1-based index;
            // session entries are addressed below it.
            String path = "/message[1]/status[1]/action[" + actions.length + "]";
            
            // The message is stored with the new action before any transfer starts.
            DatabaseManager.putStoreMessage(message);
    
            // Retry count from preferences, default 3, which sizes the block of session slots
            // reserved per file.
            int count = Preferences.systemRoot().node("/net/sylerix/flip/engine/localize").getInt("retry", 3);
    
            Content[] contents = message.getParcel().getContents();
            
            for (int i = 0; i < contents.length; i++)
            {
                ContentInstance[] instances = contents[i].getContentInstances();
    
                for (int j = 0; j < instances.length; j++)
                {
                    // The same j + 1 index is used in every pass, so the keys match across passes;
                    // keys are later appended to the content path to address each file.
                    Map children = instances[j].getInstanceFilesMap((j + 1));
    
                    Iterator keys = children.keySet().iterator();
    
                    while (keys.hasNext())
                    {
                        File file = (File) children.get(keys.next());
    
                        if (!file.needsTransport()) continue;
    
                        Protocol protocol = file.getProtocol();
    
                        // One slot for each file needing transport, even when no transport plugin
                        // is found for it.
                        action.addSession();
    
                        ThreadSafeTransport transport = TransportManager.getTransportManager().getThreadSafeTransport(protocol);
    
                        if (transport != null)
                        {
                            try
                            {
                                transport.preTransport(file);
                            }
                            catch (PluginException exception)
                            {
                                LOCALIZE.log(Level.SEVERE, "Error in preTransport: ", exception);
                            }
    
                            // Together with the slot above, this reserves count*(files+2) slots.
                            // Example: retry 3 and a file with 2 child files gives 3*(1+2+1)-1 =
                            // 11 more, so 12 in all.
                            int number = count * (1 + file.getFiles().length + 1) - 1;
    
                            for (int k = 0; k < number; k++)
                            {
                                action.addSession();
                            }
                        }
                    }
                }
            }
    
            // Built once and shared by every session of this message.
            Hashtable objects = message.buildMap();
    
            int index = 1;
    
            for (int i = 0; i < contents.length; i++)
            {
                ContentInstance[] instances = contents[i].getContentInstances();
    
                for (int j = 0; j < instances.length; j++)
                {
                    Map children = instances[j].getInstanceFilesMap((j + 1));
    
                    Iterator keys = children.keySet().iterator();
    
                    while (keys.hasNext())
                    {
                        String key = (String) keys.next();
    
                        File file = (File) children.get(key);
    
                        if (!file.needsTransport()) continue;
    
                        counter++;
    
                        // Taken before each session starts; sessions receive local so they can
                        // give it back.
                        local.take();
    
                        String sub = getName() + "." + Integer.toString(counter);
    
                        // For i = 1 the element path is /message[1]/parcel[1]/content[2]/ followed
                        // by the key. entry is the first slot of this file's block, e.g.
                        // session[1] for the first file and session[13] after a 12-slot file.
                        String element = "/message[1]/parcel[1]/content[" + (i + 1) + "]/" + key;
    
                        String entry = path + "/session[" + index + "]";
    
                        // Advances by count*(files+2), the whole block reserved above, so each
                        // session entry points at its own block of slots.
                        index += count * (1 + file.getFiles().length + 1);
    
                        Protocol protocol = file.getProtocol();
    
                        // The lookup may return null; the session is started with whatever it
                        // returns.
                        ThreadSafeTransport transport = TransportManager.getTransportManager().getThreadSafeTransport(protocol);
    
                        LocalizeSession session = new LocalizeSession(sub, local, element, entry, objects, transport);
    
                        session.start();
                    }
                }
            }
    
            // Called once every session has been started and before the post-transport pass. That
            // pass runs for every file with a protocol, not only those that were transferred.
            local.fill();
    
            for (int i = 0; i < contents.length; i++)
            {
                ContentInstance[] instances = contents[i].getContentInstances();
    
                for (int j = 0; j < instances.length; j++)
                {
                    Map children = instances[j].getInstanceFilesMap((j + 1));
    
                    Iterator keys = children.keySet().iterator();
    
                    while (keys.hasNext())
                    {
                        File file = (File) children.get(keys.next());
    
                        Protocol protocol = file.getProtocol();
    
                        if (protocol == null) continue;
    
                        ThreadSafeTransport transport = TransportManager.getTransportManager().getThreadSafeTransport(protocol);
    
                        if (transport != null)
                        {
                            try
                            {
                                transport.postTransport(file);
                            }
                            catch (PluginException exception)
                            {
                                LOCALIZE.log(Level.SEVERE, "Error in postTransport: ", exception);
                            }
                        }
                    }
                }
            }
    
            // Reserved slots that never got a name are removed, so the action keeps only the
            // sessions that were used.
            Session[] sessions = action.getSessions();
            
            for (int i = 0; i < sessions.length; i++)
            {
                String name = sessions[i].getName();
                
                if ((name == null) || (name.length() == 0))
                {
                    action.removeSession(sessions[i]);
                }
            }
            
            // The detail becomes "Localized" only if nothing changed it while localizing; any
            // other detail set meanwhile is kept.
            if (action.getDetail().equals("Localizing media"))
            {
                action.setDetail("Localized");
            }
    
            // Reached only when no exception escaped the passes above.
            output.queue(message);
        }
        finally
        {
            // Runs even when localizing throws, so the shared limit gets its permit back and the
            // console entry is removed.
            total.give();
    
            Dictionary registry = Console.getRegistry();
    
            synchronized (registry)
            {
                registry.remove(getName());
            }
        }
    }
}
