package net.sylerix.episode.enginectrl;

/**
 * This interface encloses constants that may be passed
 * in close() method to its callback hook to let user know what was the problem in communication channel.
 */
public interface PWProxyConnect
{
    /**
     * Code passed to callback to let user know that proxy
     * called disconnect() method.
     */
    int ManualDisconnect        =-100;

    /**
     * Code passed to callback to let user know that connection
     * was lost due to remote socket closure. Probably, engine application
     * has been stopped.
     */
    int RemoteSocketClosed      =-99;

    /**
     * Connection attempt was  denied by engine because of incorrect
     * user name and/or password.
     */
    int AccessDenied            =-98;

    /**
     * PWProxy and pwEngine use different protocol versions.
     */
    int UnsupportedProtocolVersion = -97;

    /**
     * pwproxy failed to resolve server address or did not
     * even try to resolve it.
     */
    int NoResolvedAddress       =-96;

    /**
     * pwProxy has not received message in configured timeout, and closes connection
     */
    int ConnectionTimeout        = -95;

    /**
     * Constant to be passed back with close() handler meaning that application
     * successfully completed disconnection as the response to Disconnect request,
     */
     int Release               = -94;

}
