// Stand-in for the COM proxy of the Windows network connections (WNetAddConnection2 and kin).
// This host has no Windows network: connecting fails with ERROR_NO_NETWORK, nothing is shared or
// found.
package net.sylerix.flip.engine.win32;

public class Network {
    public int addConnection(String localName, String remoteName, String userName, String password) {
        return 1222;    // ERROR_NO_NETWORK
    }

    public void cancelConnection(String name) {
    }

    public String getSharePath(String server, String localName) {
        return "";
    }

    public String[] getServers() {
        return new String[0];
    }

    public String[] getDomainServers(String domain) {
        return new String[0];
    }

    public String[] getShares(String server) {
        return new String[0];
    }
}
