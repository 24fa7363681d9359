/*
 * Declares what a messages viewer needs from the window hosting it. That covers listing cached and
 * stored messages and fetching, submitting, updating and removing single messages. It also covers
 * reading accounts, users, capability, host name and preferences. Every method except playMovie
 * and showStatus may throw IOException.
 */
package net.sylerix.ui;

import java.io.IOException;
import java.net.URL;

import net.sylerix.mdml.Capability;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.User;

public interface MessagesViewerContext
{
	public final static String TRAFFIC = "traffic";											// message types
	public final static String OPERATIONS = "operations";

	public Element[] getCacheMessages() throws IOException;
	public Element[] getCacheMessages(String queue) throws IOException;
	/**
	 * MessagesApplet serves the one-argument listing forms by passing null as the queue or start
	 * time.
	 */
	public Element[] getStoreMessages(boolean includeFiles) throws IOException;
	public Element[] getStoreMessages(String startTime, boolean includeFiles) throws IOException;
	public Element[] getStoreMessages(String startTime, String searchText, boolean searchForward, boolean includeFiles) throws IOException;
	public Element[] getStoreMessagesSearchList(String timeString, String searchString, boolean searchBackwards) throws IOException;
	public Message getMessage(String uuid) throws IOException;
	/**
	 * A separate fetch from getMessage; MessageProgressDialog refreshes through getMessage.
	 */
	public Message getMessageStripped(String uuid) throws IOException;
	public void submitMessage(Message message) throws IOException;
	public void updateMessage(Message message) throws IOException;
	public void removeMessage(String uuid) throws IOException;
	/**
	 * MessagesApplet issues one removeMessage call per uuid, stopping at the first failure.
	 */
	public void removeMessages(String[] uuids) throws IOException;
	public Element[] getAccounts() throws IOException;
	public User getUser() throws IOException;
	public User getUser(String userName) throws IOException;
	public Capability getCapability() throws IOException;
	public String getHost() throws IOException;
		public void putPref(String node, String key, String value) throws IOException;
		public String getPref(String node, String key, String defaultValue) throws IOException;
		/**
		 * MessagesApplet opens the URL and ignores the string argument.
		 */
		public void playMovie(URL url, String title);
	public void showStatus(String s);
}
