package net.sylerix.flip.engine.rmi;

import java.rmi.RemoteException;

/**
 * Remote interface for Flip engine
 */

public interface Remote extends java.rmi.Remote
{
    /** Get the name of the service */
    public String getName() throws RemoteException;
    
    /** Get a metric for the service */
    public int getMetric() throws RemoteException;
    
    /** Submit a message to the output of the service or one of its members */
    public void submitMessage(String xmlMessage) throws RemoteException;
    
    /** Accept message into the service */
    public void acceptMessage(String xmlMessage) throws RemoteException;
    
    /** Get user data */
    public String getUser(String userName) throws RemoteException;

    /** Get a message */
    public String getMessage(String uuid) throws RemoteException;
    
    /** Get a message status */
    public String getMessageStatus(String uuid) throws RemoteException;

    /** determine if service is alive */    
    public boolean isAlive() throws RemoteException;
    
    /** Tells the service's listeners that the job uuid of user changed */
    public void signalListeners(String uuid, String user) throws RemoteException;
    
    /** updates the active account monitors */
    public void updateAccountMonitors(String userXml) throws RemoteException;
    
    /** sends a message request to a service and returns the response */
    public String sendMessageRequest(String uuid, int type) throws RemoteException;
    
    /** create share */
    public boolean createShare(String sharePath, String shareName) throws RemoteException;
    
    /** delete share */
    public boolean deleteShare(String shareName) throws RemoteException;
    
}
