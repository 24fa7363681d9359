/*
 * Answers remote calls named by the "method" parameter, over GET or POST alike. process picks a
 * handler, which reads query parameters or an XML body (parsed into mdml elements), calls the
 * engine's database, monitor, transport, licence, Bonjour, Episode engine and preference services,
 * and writes exactly one reply through reply. A refused call is thrown as Failure, and a bad
 * document as MdmlException; process turns both into a 500 error. login, logout and removeAccount
 * share the context-wide Vector of logged in names, locking the Vector itself; the session values
 * feed the handlers that default to the current user.
 */
package net.sylerix.flip.engine.http.servlets;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sylerix.episode.enginectrl.EngineCtrl;
import net.sylerix.flip.engine.BonjourManager;
import net.sylerix.flip.engine.Constants;
import net.sylerix.flip.engine.DatabaseManager;
import net.sylerix.flip.engine.EpisodeEngineManager;
import net.sylerix.flip.engine.License;
import net.sylerix.flip.engine.MonitorManager;
import net.sylerix.flip.engine.PluginManager;
import net.sylerix.flip.engine.Service;
import net.sylerix.flip.engine.TransportManager;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Array;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Document;
import net.sylerix.mdml.Eepatternnode;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.File;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.Label;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.Private;
import net.sylerix.mdml.Protocol;
import net.sylerix.mdml.User;
import net.sylerix.util.StringEncrypt;
import net.sylerix.util.Util;

/**
 * Servlet that answers the client's /Procedure?method=NAME calls with the engine's own calls.
 * A reply always carries Content-Length; a failure has no body and its message as the reason
 * phrase of the status line. Sessions are the ones of the Session-ID header and hold values
 * through putValue/getValue: "username" (the logged in user, or the account of the first job list)
 * and "store" (the account whose job list was sent last, while that list is current).
 */
public class Procedure extends HttpServlet
{
    /** Attribute of the servlet context holding the Vector of logged in user names */
    public static final String LOGGED_IN_USERS = "net.sylerix.flip.engine.servlets.loggedInUsers";

    // System settings served by getSettings: name, preference node, key, type, default.
    private static final String[][] SETTINGS = {
        { "Database Server", "/net/sylerix/flip/engine/database", "server", "text", "localhost" },
        { "Flip Engine HTTP Host", "/net/sylerix/flip/engine", "host", "text", "localhost" },
        { "HTTP Port", "/net/sylerix/flip/engine/http", "port", "numeric", "80" },
        { "System Administrator Email", "/net/sylerix/flip/engine/users/administrator", "email", "email", "" },
        { "System Administrator Name", "/net/sylerix/flip/engine/users/administrator", "personal", "text", "" },
        { "Outgoing SMTP Host", "/net/sylerix/flip/engine/smtp", "host_outgoing", "text", "" },
        { "Outgoing SMTP Port", "/net/sylerix/flip/engine/smtp", "port_outgoing", "numeric", "25" },
        { "Outgoing SMTP Host Requires Authentication", "/net/sylerix/flip/engine/smtp", "authenticate", "boolean", "false" },
        { "Flip Server Multiple", "/net/sylerix/flip/engine/transcode", "multiple", "boolean", "false" },
        { "Flip Server Limit", "/net/sylerix/flip/servers/localhost", "limit", "numeric", "4" } };

    /**
     * A refused call: its message goes back as the reason phrase.
     */
    private static class Failure extends Exception
    {
        Failure(String message)
        {
            super(message);
        }
    }

    public String getServletInfo()
    {
        return "Procedure Responder";
    }

    /**
     * GET and POST are handled the same way. Handlers that read the body still need a request that
     * carries one.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        process(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        process(request, response);
    }

    /**
     * Runs one call. Failure and MdmlException become 500 errors here; IOException and unchecked
     * exceptions are not caught and leave the servlet.
     */
    private void process(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String method = request.getParameter("method");

        try
        {
            // The names are compared exactly and case-sensitively in a single chain, and the first
            // match runs. The short branches reply directly with text or an element;
            // getPipelineHostname and getPipelineStatus pick fields 0 and 2 of the pipeline entry.
            if (method == null) throw new Failure("No method given");

            // Jobs
            else if (method.equals("getCacheMessages")) getCacheMessages(request, response);
            else if (method.equals("getStoreMessages")) getStoreMessages(request, response);
            else if (method.equals("getStoreMessagesSearchList")) getStoreMessagesSearchList(request, response);
            else if (method.equals("getMessage")) getMessage(request, response);
            else if (method.equals("getMessageStripped")) getMessageStripped(request, response);
            else if (method.equals("submitMessage")) submitMessage(request, response);
            else if (method.equals("updateMessage")) updateMessage(request, response);
            else if (method.equals("removeMessage")) removeMessage(request, response);
            else if (method.equals("getDubListMessages")) getDubListMessages(request, response);
            else if (method.equals("getDubListMessageCount")) getDubListMessageCount(request, response);
            else if (method.equals("getDubListFileCount")) getDubListFileCount(request, response);
            else if (method.equals("getPreview")) getPreview(request, response);
            // Accounts and sessions
            else if (method.equals("login")) login(request, response);
            else if (method.equals("logout")) logout(request, response);
            else if (method.equals("verify")) verify(request, response);
            else if (method.equals("validateAdmin")) validateAdmin(request, response);
            else if (method.equals("getUser")) getUser(request, response);
            else if (method.equals("putUser")) putUser(request, response);
            else if (method.equals("getAccounts")) getAccounts(request, response);
            else if (method.equals("newAccount")) newAccount(request, response);
            else if (method.equals("putAccount")) putAccount(request, response);
            else if (method.equals("removeAccount")) removeAccount(request, response);
            else if (method.equals("createUserJobStatusFiles")) createUserJobStatusFiles(request, response);
            else if (method.equals("getFileRecoveryTime")) getFileRecoveryTime(request, response);
            // System, settings and preferences
            else if (method.equals("getCapability")) reply(response, Service.getCapability());
            else if (method.equals("getHost")) reply(response, Service.getHost());
            else if (method.equals("getHosts")) getHosts(request, response);
            else if (method.equals("getAccountMonitors")) getAccountMonitors(request, response);
            else if (method.equals("getSettings")) getSettings(request, response);
            else if (method.equals("putSettings")) putSettings(request, response);
            else if (method.equals("getDatabaseSettings")) getDatabaseSettings(request, response);
            else if (method.equals("putDatabaseSettings")) putDatabaseSettings(request, response);
            else if (method.equals("getPref")) getPref(request, response);
            else if (method.equals("putPref")) putPref(request, response);
            else if (method.equals("getDatabaseSize")) reply(response, DatabaseManager.getDatabaseSize());
            else if (method.equals("getLicenseExpirationInfo")) getLicenseExpirationInfo(request, response);
            else if (method.equals("getLicenseExpirationMsg")) reply(response, Util.getLicenseWarningMsg());
            else if (method.equals("isFeatureLicensed")) isFeatureLicensed(request, response);
            else if (method.equals("getManual")) getManual(request, response);
            else if (method.equals("sendSupportEmail")) sendSupportEmail(request, response);
            // Pipeline, Episode and network
            else if (method.equals("getPipelineHostname")) reply(response, getPipeline(request)[0]);
            else if (method.equals("getPipelineStatus")) reply(response, getPipeline(request)[2]);
            else if (method.equals("getInetAddress")) getInetAddress(request, response);
            else if (method.equals("connectEpisodeEngine")) connectEpisodeEngine(request, response);
            else if (method.equals("disconnectEpisodeEngine")) disconnectEpisodeEngine(request, response);
            else if (method.equals("getEEPatternNodes")) getEEPatternNodes(request, response);
            // Remote browsing
            else if (method.equals("getRoots")) getRoots(request, response);
            else if (method.equals("getHome")) getHome(request, response);
            else if (method.equals("getChildren")) getChildren(request, response);
            else if (method.equals("fileExists")) fileExists(request, response);

            else throw new Failure("Unknown method: " + method);
        }
        catch (Failure e)
        {
            // Not logged; the message alone reaches the client as the reason phrase.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
        catch (MdmlException e)
        {
            // A document that fails to parse or build is logged with its stack trace, and the
            // reply's reason is prefixed with "Invalid document: ".
            log("Procedure " + method + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid document: " + e.getMessage());
        }
    }

    // Replies

    private static void reply(HttpServletResponse response, byte[] data, String type) throws IOException
    {
        response.setContentType(type);
        // With the length set before writing, Content-Length is present even when data is larger
        // than the response buffer and streams out before the servlet returns.
        response.setContentLength(data.length);
        OutputStream out = response.getOutputStream();
        out.write(data);
    }

    private static void reply(HttpServletResponse response, String text) throws IOException
    {
        // A null text becomes an empty body with Content-Length 0, which is how most successful
        // calls answer.
        reply(response, (text == null ? "" : text).getBytes("UTF-8"), "text/plain; charset=UTF-8");
    }

    private static void reply(HttpServletResponse response, Element element) throws IOException
    {
        // The element is serialized to XML and sent as UTF-8.
        reply(response, element.serialize().getBytes("UTF-8"), "text/xml; charset=UTF-8");
    }

    private static void reply(HttpServletResponse response, Element[] elements) throws IOException, MdmlException
    {
        // Wraps the elements in one Array element, so a list always arrives as a single XML
        // document.
        Array array = new Array();
        array.addElements(elements);
        reply(response, array);
    }

    // Requests

    private static String required(HttpServletRequest request, String name) throws Failure
    {
        // Only a missing parameter is refused; an empty value is passed on.
        String value = request.getParameter(name);
        if (value == null) throw new Failure("Missing parameter: " + name);
        return value;
    }

    /** The body as UTF-8 text */
    private static String body(HttpServletRequest request) throws IOException
    {
        InputStream in = request.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1; an empty body gives "".
        for (int count = in.read(buffer); count > 0; count = in.read(buffer))
        {
            data.write(buffer, 0, count);
        }
        return new String(data.toByteArray(), "UTF-8");
    }

    private static Account account(HttpServletRequest request) throws IOException, MdmlException
    {
        // Parses the body as a document rooted at "account" and builds the Account from its
        // element; bad XML surfaces as MdmlException.
        return new Account(new Document("account", body(request)).getElement());
    }

    private static boolean isTrue(HttpServletRequest request, String name)
    {
        // Only "true", in any case, counts; a missing parameter is false.
        return "true".equalsIgnoreCase(request.getParameter(name));
    }

    // Jobs

    /**
     * The jobs in work for a user; without a user, those of the session's user, else all.
     */
    private void getCacheMessages(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        String username = request.getParameter("username");
        // getSession creates a session when there is none, so this lookup never fails.
        if (username == null) username = (String)request.getSession().getValue("username");
        // "*" is passed when neither a parameter nor a session user is known.
        if (username == null) username = "*";

        reply(response, DatabaseManager.getCacheMessages(username));
    }

    /**
     * The completed jobs of an account, as uuids. The session keeps "store" while the list is
     * current; an empty reply then means nothing changed, unless refresh is asked for.
     */
    private void getStoreMessages(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        HttpSession session = request.getSession();
        String username = request.getParameter("username");
        if (username == null) username = (String)session.getValue("username");

        // The account named, or "" when none is known; this is the key compared with the session's
        // "store".
        String store = (username == null) ? "" : username;
        // For example, after a list for bob the session holds store=bob. Asking for bob again
        // without refresh gives an empty body; with refresh=true the list is read again. Asking
        // for amy sends amy's list and sets store=amy.
        if (!isTrue(request, "refresh") && store.equals(session.getValue("store")))
        {
            reply(response, "");
            return;
        }

        Array messages = DatabaseManager.getStoreMessagesArray(null, "complete", username, null,
                                                               request.getParameter("column"), isTrue(request, "descending"));
        // A null result means the read failed; the session is left unchanged, so the next call
        // reads again.
        if (messages == null) throw new Failure("Error reading the completed jobs");

        // The first account listed becomes the session user only while nobody is logged in; a
        // later list never replaces it.
        if (username != null && session.getValue("username") == null) session.putValue("username", username);
        session.putValue("store", store);
        reply(response, messages);
    }

    private void getStoreMessagesSearchList(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        // The username may be null and is passed through as is.
        Array messages = DatabaseManager.getStoreMessagesSearchArray(null, "complete", request.getParameter("username"),
                                                                     request.getParameter("searchtext"), isTrue(request, "matchwholesubject"));
        if (messages == null) throw new Failure("Error searching the completed jobs");

        reply(response, messages);
    }

    private void getMessage(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String uuid = required(request, "uuid");
        Message message = DatabaseManager.getMessage(uuid);
        // A null result is reported as a missing job rather than as an empty reply.
        if (message == null) throw new Failure("Job not found: " + uuid);

        reply(response, message);
    }

    private void getMessageStripped(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String uuid = required(request, "uuid");
        // The stripped job comes back as ready XML text and is sent unchanged.
        String message = DatabaseManager.getMessageStripped(uuid);
        if (message == null) throw new Failure("Job not found: " + uuid);

        reply(response, message.getBytes("UTF-8"), "text/xml; charset=UTF-8");
    }

    private void submitMessage(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        // The body must be a job document; parse errors become "Invalid document" errors before
        // anything is submitted.
        MonitorManager.getMonitorManager().submitMessage(new Message(body(request)));
        reply(response, "");
    }

    private void updateMessage(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        // Writes the job to the completed store, whether or not it was there already.
        DatabaseManager.putStoreMessage(new Message(body(request)));
        reply(response, "");
    }

    private void removeMessage(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String uuid = required(request, "uuid");
        // A null result from the removal means no job had that uuid.
        if (DatabaseManager.removeMessage(uuid) == null) throw new Failure("Job not found: " + uuid);

        reply(response, "");
    }

    /**
     * Dub List entries: the jobs in work for the user that carry a Dub List file name
     * (parameter dubFilename of their net.sylerix private block).
     */
    private static Message[] getDubList(String username)
    {
        // Scans every job in work on each call.
        Message[] messages = DatabaseManager.getCacheMessages();
        ArrayList<Message> entries = new ArrayList<Message>();
        for (int i = 0; i < messages.length; i++)
        {
            if (getDubFilename(messages[i]) == null) continue;

            Account[] accounts = messages[i].getEnvelope().getTo().getAccounts();
            // Keeps a job when any recipient account matches the user, case-insensitively. The
            // break adds the job only once, even if several accounts match. A null username keeps
            // every job that has a Dub List file name.
            for (int j = 0; j < accounts.length; j++)
            {
                if (username == null || username.equalsIgnoreCase(accounts[j].getUserName()))
                {
                    entries.add(messages[i]);
                    break;
                }
            }
        }
        return entries.toArray(new Message[entries.size()]);
    }

    private static String getDubFilename(Message message)
    {
        // A missing private block or a missing parameter both give null, which marks the job as
        // not on the Dub List.
        Private block = message.getPrivate("net.sylerix");
        Parameter name = (block == null) ? null : block.getParameter("dubFilename");
        return (name == null) ? null : name.getValue();
    }

    /**
     * The entries of the user whose ISCI holds the filter text.
     */
    private void getDubListMessages(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        String filter = request.getParameter("iscifilter");
        Message[] entries = getDubList(request.getParameter("username"));
        Array array = new Array();
        for (int i = 0; i < entries.length; i++)
        {
            String isci = "";
            Content[] contents = entries[i].getParcel().getContents();
            // Only the first content's labels are searched; a job without contents has ISCI "".
            Label[] labels = (contents.length == 0) ? new Label[0] : contents[0].getLabels();
            for (int j = 0; j < labels.length; j++)
            {
                Parameter parameter = labels[j].getParameter("isci");
                // The last SPOT label with an isci value wins.
                if (Constants.Label.SPOT.equalsIgnoreCase(labels[j].getUuid()) && parameter != null && parameter.getValue() != null)
                {
                    isci = parameter.getValue();
                }
            }
            // Case-insensitive substring match. A filter "abc" keeps ISCI "XABC12"; an empty
            // filter keeps all entries, and a non-empty one drops entries with no ISCI.
            if (filter == null || isci.toLowerCase().indexOf(filter.toLowerCase()) >= 0)
            {
                array.addElement(entries[i]);
            }
        }
        reply(response, array);
    }

    private void getDubListMessageCount(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Counts entries without filtering by ISCI.
        reply(response, Integer.toString(getDubList(request.getParameter("username")).length));
    }

    /** The number of distinct Dub List files among the user's entries */
    private void getDubListFileCount(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Message[] entries = getDubList(request.getParameter("username"));
        Vector files = new Vector();
        for (int i = 0; i < entries.length; i++)
        {
            String file = getDubFilename(entries[i]);
            // Vector.contains compares with equals, so names differ by case. Entries with "list1",
            // "list1" and "List1" count as 2 files.
            if (!files.contains(file)) files.addElement(file);
        }
        reply(response, Integer.toString(files.size()));
    }

    /**
     * There is no renderer for previews here: the reply is the file itself when it is a still
     * picture, else a blank frame, as PNG.
     */
    private void getPreview(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String file = request.getParameter("file");
        BufferedImage image = null;
        try
        {
            // Only an existing regular file is read. ImageIO.read gives null for a format it has
            // no reader for, which leads to the blank frame too.
            if (file != null && new java.io.File(file).isFile()) image = ImageIO.read(new java.io.File(file));
        }
        catch (IOException e)
        {
            log("No preview of " + file, e);
        }
        // A new TYPE_INT_RGB image starts with all pixels zero, so the blank frame is black, 320
        // by 240.
        if (image == null) image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(image, "png", data);
        reply(response, data.toByteArray(), "image/png");
    }

    // Accounts and sessions

    private Vector getLoggedInUsers()
    {
        ServletContext context = getServletContext();
        // The class lock keeps two first calls from each storing their own Vector in the context.
        // Callers then lock the returned Vector itself while changing it.
        synchronized (Procedure.class)
        {
            Vector users = (Vector)context.getAttribute(LOGGED_IN_USERS);
            if (users == null)
            {
                users = new Vector();
                context.setAttribute(LOGGED_IN_USERS, users);
            }
            return users;
        }
    }

    /**
     * The user whose account password is the obfuscated password given; an account without a
     * password (e.g. imported at the console) takes the empty one.
     */
    private static User check(String username, String password) throws Failure
    {
        User user = DatabaseManager.getUser(username);
        if (user == null) throw new Failure("Unknown user: " + username);

        // An account with no stored password matches only an empty one. A missing password
        // parameter is always refused. The comparison is case-sensitive.
        String stored = user.getAccount().getPassword();
        if (password == null || !password.equals(stored == null ? "" : stored)) throw new Failure("Invalid password for user: " + username);

        return user;
    }

    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        // Throws before any session change when the user or password is refused.
        User user = check(required(request, "username"), request.getParameter("password"));
        HttpSession session = request.getSession();
        Vector users = getLoggedInUsers();

        // Replaces the name this session logged in with before. A name logged in from two sessions
        // is listed twice, and removeElement drops one entry at a time, so one logout leaves the
        // user listed.
        synchronized (users)
        {
            String previous = (String)session.getValue("username");
            if (previous != null) users.removeElement(previous);
            users.addElement(user.getUserName());
        }
        // Set after the list is updated, so the next login in this session finds the name to
        // replace.
        session.putValue("username", user.getUserName());
        reply(response, "");
    }

    private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        HttpSession session = request.getSession();
        String username = (String)session.getValue("username");
        // The parameter is used only when the session has no user.
        if (username == null) username = request.getParameter("username");

        getLoggedInUsers().removeElement(username);
        session.removeValue("username");
        reply(response, "");
    }

    private void verify(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        // Refusal comes back as a 500 error, never as "false".
        check(required(request, "username"), request.getParameter("password"));
        reply(response, "true");
    }

    /**
     * The administrator is the user "administrator" (preference node users/administrator); the
     * password comes as typed.
     */
    private void validateAdmin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String username = request.getParameter("username");
        boolean valid = false;
        try
        {
            valid = "administrator".equalsIgnoreCase(username)
                && check(username, StringEncrypt.obfuscate(request.getParameter("password"))) != null;
        }
        catch (Failure e)
        {
        }
        reply(response, valid ? "true" : "false");
    }

    /**
     * The user named, or the session's user.
     */
    private void getUser(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String username = request.getParameter("username");
        // Falls back to the session user, and fails with "Not logged in" when there is none.
        if (username == null) username = (String)request.getSession().getValue("username");
        if (username == null) throw new Failure("Not logged in");

        User user = DatabaseManager.getUser(username);
        if (user == null) throw new Failure("Unknown user: " + username);

        reply(response, user);
    }

    private void putUser(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        User user = new User(body(request));
        // The monitors are registered again only after the user is saved; a failed save stops
        // before them.
        if (!DatabaseManager.putUser(user)) throw new Failure("Error saving user: " + user.getUserName());

        MonitorManager.getMonitorManager().addAccountMonitors(user);
        reply(response, "");
    }

    private void getAccounts(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        Account[] accounts = DatabaseManager.getUserAccounts();
        if (accounts == null) throw new Failure("Error reading the accounts");

        reply(response, accounts);
    }

    private void newAccount(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        Account account = account(request);
        // Refuses a name already in use.
        if (DatabaseManager.getUser(account.getUserName()) != null) throw new Failure("Account already exists: " + account.getUserName());

        // The new user holds only the account from the body.
        User user = new User();
        user.setAccount(account);
        DatabaseManager.newUser(user);
        reply(response, "");
    }

    private void putAccount(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        Account account = account(request);
        User user = DatabaseManager.getUser(account.getUserName());
        if (user == null) throw new Failure("Unknown user: " + account.getUserName());

        // Replaces only the account part of the stored user; the rest of the user is kept.
        user.setAccount(account);
        if (!DatabaseManager.putUser(user)) throw new Failure("Error saving user: " + account.getUserName());

        reply(response, "");
    }

    /**
     * Refused while the user is logged in. The user's monitors are handed the user with no
     * monitors left, which takes the accounts off them.
     */
    private void removeAccount(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        // Only the user name is taken from the account in the body.
        String username = account(request).getUserName();
        Vector users = getLoggedInUsers();
        synchronized (users)
        {
            // Compared case-insensitively against every logged in name, under the list's lock.
            for (int i = 0; i < users.size(); i++)
            {
                if (((String)users.elementAt(i)).equalsIgnoreCase(username)) throw new Failure("User may be currently logged in: " + username);
            }
        }

        // Read before removal, so the factories are still known for taking the monitors down.
        User user = DatabaseManager.getUser(username);
        DatabaseManager.removeUser(username);
        if (user != null)
        {
            Factory[] factories = user.getFactories();
            for (int i = 0; i < factories.length; i++)
            {
                Monitor[] monitors = factories[i].getMonitors();
                for (int j = 0; j < monitors.length; j++)
                {
                    factories[i].removeMonitor(monitors[j]);
                }
            }
            // Called with the emptied copy so the monitor manager drops the monitors it registered
            // for this user. A user not found is only removed, with no monitor update.
            MonitorManager.getMonitorManager().addAccountMonitors(user);
        }
        reply(response, "");
    }

    private void createUserJobStatusFiles(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        // On failure, the reason phrase is the last error Util recorded.
        if (!Util.createUserJobStatusFiles(account(request))) throw new Failure(Util.getCreateUserJobStatusFiles_LastError());

        reply(response, "");
    }

    private void getFileRecoveryTime(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The three parameters are passed as given, null when absent; the time comes back as
        // decimal text.
        long time = DatabaseManager.getFileRecoveryTime(request.getParameter("userName"), request.getParameter("factoryName"),
                                                        request.getParameter("monitorName"));
        reply(response, Long.toString(time));
    }

    // System, settings and preferences

    private void getHosts(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        // A null argument asks for the hosts without filtering.
        Host[] hosts = DatabaseManager.getHosts(null);
        reply(response, hosts);
    }

    private void getAccountMonitors(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        Array monitors = MonitorManager.getMonitorManager().getAccountMonitors();
        if (monitors == null) throw new Failure("Error reading the account monitors");

        reply(response, monitors);
    }

    /**
     * This server's settings, from its preferences. Each carries its value as oldValue too, so
     * putSettings writes only what was changed. The SMTP password stays encrypted.
     */
    private void getSettings(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        Array array = new Array();
        // Runs one setting per row of SETTINGS, in table order.
        for (int i = 0; i < SETTINGS.length; i++)
        {
            Parameter setting = setting(SETTINGS[i][0], SETTINGS[i][1], SETTINGS[i][2], SETTINGS[i][3], SETTINGS[i][4]);
            // The SMTP authentication row carries its username and password as nested settings
            // stored in the same node.
            if (SETTINGS[i][2].equals("authenticate"))
            {
                setting.addParameter(setting("Username", SETTINGS[i][1], "username", "username", ""));
                setting.addParameter(setting("Password", SETTINGS[i][1], "password", "password", ""));
            }
            array.addElement(setting);
        }
        reply(response, array);
    }

    private static Parameter setting(String name, String path, String key, String type, String def) throws MdmlException
    {
        Parameter setting = new Parameter(name, path, key, type, name);
        // Read from the system preference tree; a missing key gives the row's default.
        String value = Preferences.systemRoot().node(path).get(key, def);
        setting.setDefault(def);
        setting.setValue(value);
        // The value read is echoed as oldValue, so putSetting can tell which settings the client
        // changed.
        setting.setAttribute("oldValue", value);
        return setting;
    }

    private void putSettings(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        // Only the Parameter elements of the posted array are taken.
        Element[] settings = new Array(body(request)).getElements(Parameter.class);
        for (int i = 0; i < settings.length; i++)
        {
            putSetting((Parameter)settings[i]);
        }
        reply(response, "");
    }

    /**
     * Writes the setting, and those nested in it, to its preference when its value differs from
     * its oldValue.
     */
    private static void putSetting(Parameter setting)
    {
        String value = setting.getValue() == null ? "" : setting.getValue();
        // The comparison runs before numeric conversion. A value "2.0" against oldValue "4" writes
        // "2", and "4.0" against "4" counts as changed and writes "4". A setting without a path is
        // never written, but its nested settings still are.
        if (setting.getPath() != null && !value.equals(setting.getAttribute("oldValue")))
        {
            // Only changed passwords are encrypted, so one sent back with its stored form as both
            // value and oldValue is not encrypted a second time.
            if (setting.isType("password")) value = StringEncrypt.encrypt(value);
            // the client's numeric editor sends a double ("2.0"); the engine reads an int
            if (setting.isType("numeric") && value.length() > 0) value = Integer.toString((int)Double.parseDouble(value));
            Preferences.systemRoot().node(setting.getPath()).put(setting.getKey(), value);
        }

        // Nested settings are visited whether or not their parent was written.
        Parameter[] nested = setting.getParameters();
        for (int i = 0; i < nested.length; i++)
        {
            putSetting(nested[i]);
        }
    }

    private void getDatabaseSettings(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        Array settings = DatabaseManager.getSettingsArray();
        // A null result means the database settings could not be read.
        if (settings == null) throw new Failure("Error reading the database settings");

        reply(response, settings);
    }

    private void putDatabaseSettings(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        // The body is parsed as an Array and handed over whole; a false result is reported as a
        // failure.
        if (!DatabaseManager.putSettingsArray(new Array(body(request)))) throw new Failure("Error saving the database settings");

        reply(response, "");
    }

    private void getPref(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String path = required(request, "path");
        String key = required(request, "key");
        try
        {
            // Without a default parameter, a missing key gives null, which reply sends as an empty
            // body.
            reply(response, Preferences.systemRoot().node(path).get(key, request.getParameter("default")));
        }
        catch (IllegalArgumentException e)
        {
            // Preferences throws IllegalArgumentException for a malformed node path or an overlong
            // key; the caller gets a refusal instead.
            throw new Failure("Invalid preference: " + path + " " + key);
        }
    }

    /** The value is the body */
    private void putPref(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String path = required(request, "path");
        String key = required(request, "key");
        try
        {
            // The whole body, decoded as UTF-8, is stored as the value.
            Preferences.systemRoot().node(path).put(key, body(request));
        }
        catch (IllegalArgumentException e)
        {
            throw new Failure("Invalid preference: " + path + " " + key);
        }
        reply(response, "");
    }

    /**
     * The expiry the licence manager gives for the feature named by license, "" when none.
     */
    private void getLicenseExpirationInfo(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        reply(response, new License().expiry(request.getParameter("license")));
    }

    private void isFeatureLicensed(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        // Checks out the feature and replies "1" when that succeeds, else "0".
        reply(response, new License().checkout(required(request, "license")) ? "1" : "0");
    }

    /**
     * A plug-in manual, by its path below the plug-in folder.
     */
    private void getManual(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String path = required(request, "path");
        PluginManager plugins = TransportManager.getTransportManager();

        // Both paths are canonical, and the root ends with a separator. So a sibling folder whose
        // name only begins with the plug-in folder's name does not count as inside it.
        String root = new java.io.File(plugins.getRealPath("")).getCanonicalPath() + java.io.File.separator;
        java.io.File file = new java.io.File(plugins.getRealPath(path)).getCanonicalFile();
        // The resource is opened only for a regular file below the plug-in folder; anything else,
        // or a null stream, is "Manual not found".
        InputStream in = (file.getPath().startsWith(root) && file.isFile()) ? plugins.getResourceAsStream(path) : null;
        if (in == null) throw new Failure("Manual not found: " + path);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count > 0; count = in.read(buffer))
            {
                data.write(buffer, 0, count);
            }
        }
        finally
        {
            // Closed even when reading fails.
            in.close();
        }
        reply(response, data.toByteArray(), "text/html");
    }

    /**
     * System information (this host and the capability) mailed to the address (options "send"),
     * written to the SupportInfo folder of the engine folder ("copy"), or both.
     */
    private void sendSupportEmail(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String options = request.getParameter("options");
        String address = request.getParameter("address");
        Host host = Service.getHost();
        String info = "Host:\n" + host.serialize() + "\n\nCapability:\n" + Service.getCapability().serialize() + "\n";

        // Every option except "copy" mails, including "both" and a missing option, and mailing
        // needs an address.
        if (!"copy".equals(options))
        {
            if (address == null || address.length() == 0) throw new Failure("No e-mail address given");
            Util.emailAlarm(address, "System information of " + host.getName(), info);
        }
        if ("copy".equals(options) || "both".equals(options))
        {
            // The stored path and "SupportInfo" are joined without a separator. "/opt/engine/"
            // gives "/opt/engine/SupportInfo"; an unset path gives a SupportInfo folder relative
            // to the working directory.
            java.io.File folder = new java.io.File(Preferences.systemRoot().node("/net/sylerix/flip/engine").get("path", "") + "SupportInfo");
            // The mkdirs result is not checked; a missing folder shows up when the file is opened.
            folder.mkdirs();
            OutputStream out = null;
            try
            {
                // One file per host name, overwritten on each copy.
                out = new FileOutputStream(new java.io.File(folder, host.getName() + ".txt"));
                out.write(info.getBytes("UTF-8"));
            }
            catch (IOException e)
            {
                // A failure to open or write the file becomes a refusal naming the folder.
                throw new Failure("Error writing to " + folder + ": " + e.getMessage());
            }
            finally
            {
                if (out != null) out.close();
            }
        }
        reply(response, "");
    }

    // Pipeline, Episode and network

    /**
     * The capture device found by that name: host, port and status.
     */
    private static String[] getPipeline(HttpServletRequest request) throws Failure
    {
        String name = required(request, "name");
        BonjourManager bonjour = BonjourManager.getBonjourManager();
        // Returns null when there is no Bonjour manager or no service map, which both end as
        // "Pipeline not found".
        Map services = (bonjour == null) ? null : bonjour.getRtspServices();
        String[] pipeline = (services == null) ? null : (String[])services.get(name);
        if (pipeline == null) throw new Failure("Pipeline not found: " + name);

        return pipeline;
    }

    /**
     * The raw address bytes, or the error text.
     */
    private void getInetAddress(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        String hostname = required(request, "hostname");
        try
        {
            // The bytes are 4 long for IPv4 and 16 for IPv6.
            reply(response, InetAddress.getByName(hostname).getAddress(), "application/octet-stream");
        }
        catch (UnknownHostException e)
        {
            // An unknown host is a normal text reply, not an error; the content type tells the
            // client which answer it got.
            reply(response, "Unknown host: " + hostname);
        }
    }

    /**
     * "" when connected, else the error text.
     */
    private void connectEpisodeEngine(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        if (!EpisodeEngineManager.CheckFlipAcceleratorLicense())
        {
            // A missing licence is reported as text with the manager's error prefix, in the same
            // form as a connection error.
            reply(response, EpisodeEngineManager.ErrorPrefix + "Flip Accelerator is not licensed");
            return;
        }

        int port;
        try
        {
            // A missing port is refused by required before parsing; a port that is not a number
            // becomes "Invalid port".
            port = Integer.parseInt(required(request, "port"));
        }
        catch (NumberFormatException e)
        {
            throw new Failure("Invalid port: " + request.getParameter("port"));
        }
        // The reply is whatever text connectEngineCtrl returns.
        reply(response, EpisodeEngineManager.connectEngineCtrl(required(request, "host"), port,
                                                               request.getParameter("username"), request.getParameter("password"), null));
    }

    private void disconnectEpisodeEngine(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure
    {
        EpisodeEngineManager.disconnectEngineCtrl(required(request, "host"));
        reply(response, "");
    }

    /**
     * The patterns and groups of a connected engine, at the top ("" path) or in a group.
     */
    private void getEEPatternNodes(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        String host = required(request, "host");
        String path = request.getParameter("path");
        EngineCtrl engine = EpisodeEngineManager.getEngineCtrl(host);
        if (engine == null) throw new Failure("Not connected to " + host);

        // A null or empty path lists the top level; a null node list gives an empty array.
        ArrayList<EngineCtrl.PatternNode> nodes = (path == null || path.length() == 0) ? engine.getPatterns() : engine.getPatternsInGroupAtPath(path);
        Array array = new Array();
        for (int i = 0; nodes != null && i < nodes.size(); i++)
        {
            EngineCtrl.PatternNode node = nodes.get(i);
            // Each node becomes an eepatternnode child holding its name, description, path and
            // whether it is a group.
            Eepatternnode element = (Eepatternnode)array.createChild(Eepatternnode.class, "eepatternnode");
            element.setName(node.name());
            element.setDescription(node.description());
            element.setAttribute("path", node.path());
            element.setAttribute("group", Boolean.toString(node.isGroup()));
        }
        reply(response, array);
    }

    // Remote browsing

    private void getRoots(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        Protocol protocol = new Protocol(new Document("protocol", body(request)).getElement());
        File[] roots;
        try
        {
            // Transports are asked first; their IOException message becomes the reason phrase.
            roots = TransportManager.getTransportManager().getRoots(protocol);
        }
        catch (IOException e)
        {
            throw new Failure(e.getMessage());
        }
        // Only when no transport answers and the protocol is "file" are the engine's own file
        // system roots listed.
        if (roots == null && isLocal(protocol)) roots = localFiles(java.io.File.listRoots(), protocol);
        if (roots == null) throw new Failure("No browsing for protocol: " + protocol.getType());

        reply(response, roots);
    }

    private void getHome(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        Protocol protocol = new Protocol(new Document("protocol", body(request)).getElement());
        File home;
        try
        {
            home = TransportManager.getTransportManager().getHome(protocol);
        }
        catch (IOException e)
        {
            throw new Failure(e.getMessage());
        }
        // The home folder here is the user.home of the engine's own process.
        if (home == null && isLocal(protocol)) home = localFile(new java.io.File(System.getProperty("user.home")), protocol);
        if (home == null) throw new Failure("No browsing for protocol: " + protocol.getType());

        reply(response, home);
    }

    private void getChildren(HttpServletRequest request, HttpServletResponse response) throws IOException, Failure, MdmlException
    {
        File parent = new File(body(request));
        File[] children;
        try
        {
            children = TransportManager.getTransportManager().getChildren(parent);
        }
        catch (IOException e)
        {
            throw new Failure(e.getMessage());
        }
        if (children == null && isLocal(parent.getProtocol()))
        {
            java.io.File[] found = new java.io.File(parent.getPath()).listFiles();
            // listFiles gives null for a path that is not a readable folder.
            if (found == null) throw new Failure("Not a folder: " + parent.getPath());
            children = localFiles(found, parent.getProtocol());
        }
        // The message reads null for the type when the parent has no protocol.
        if (children == null) throw new Failure("No browsing for protocol: " + (parent.getProtocol() == null ? null : parent.getProtocol().getType()));

        reply(response, children);
    }

    private void fileExists(HttpServletRequest request, HttpServletResponse response) throws IOException, MdmlException
    {
        File file = new File(body(request));
        // The engine's disk is checked only when the transports report false and the protocol is
        // "file".
        boolean exists = TransportManager.getTransportManager().exists(file)
            || isLocal(file.getProtocol()) && new java.io.File(file.getPath()).exists();
        reply(response, exists ? "true" : "false");
    }

    /**
     * The "file" protocol, which no transport takes, is the engine's own disk.
     */
    private static boolean isLocal(Protocol protocol)
    {
        // A null protocol is never local.
        return protocol != null && protocol.isType("file");
    }

    /**
     * One of the engine's own files, with the protocol, its type (file or directory), size and
     * time of change.
     */
    private static File localFile(java.io.File found, Protocol protocol) throws MdmlException
    {
        File file = new File();
        file.setFile(found);
        file.setType(found.isDirectory() ? "directory" : "file");
        // The time of change is stored as milliseconds in decimal text, and File.lastModified
        // gives 0 when it cannot be read.
        file.setSize(found.length());
        file.setAttribute("modified", Long.toString(found.lastModified()));
        file.setProtocol(protocol);
        return file;
    }

    private static File[] localFiles(java.io.File[] found, Protocol protocol) throws MdmlException
    {
        // Keeps the order of the files found.
        File[] files = new File[found.length];
        for (int i = 0; i < found.length; i++)
        {
            files[i] = localFile(found[i], protocol);
        }
        return files;
    }
}
