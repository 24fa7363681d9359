/*
 * Plugin contract that returns a default monitor, and also holds account-and-monitor pairs, which
 * it can list or look up per account.
 */
package net.sylerix.flip.engine.plugin;

import net.sylerix.mdml.Account;

public interface Monitor extends Plugin {
    
    public net.sylerix.mdml.Monitor getMonitor();
    
    public void addAccount(Account account, net.sylerix.mdml.Monitor monitor) throws PluginException;
    
    public Account[] getAccounts() throws PluginException;
    public net.sylerix.mdml.Monitor getMonitor(Account account) throws PluginException;
    
}
