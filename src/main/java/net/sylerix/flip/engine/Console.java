/*
 * Runs a line-based command console over the reader and writer a Context supplies, and keeps a
 * static name-to-object registry that the commands act on. process prompts, reads a line, splits
 * it with parseLine, and hands it to the first entry in the methods array whose matches accepts
 * the first token. A command ends the session by returning true from execute. Every Console
 * instance shares the registry: other code fills it with put and remove, and list, print, trace
 * and kill look objects up by name. Other commands import and export user accounts, submit
 * messages to the database, request garbage collection and request an ISCI dump through system
 * preferences.
 */
package net.sylerix.flip.engine;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.plugin.notify.MdmlFile;
import net.sylerix.mdml.Account;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Envelope;
import net.sylerix.mdml.Factory;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Monitor;
import net.sylerix.mdml.Notify;
import net.sylerix.mdml.Parcel;
import net.sylerix.mdml.To;
import net.sylerix.mdml.User;
import net.sylerix.util.IKillable;
import net.sylerix.util.Printable;
import net.sylerix.util.Traceable;
import net.sylerix.util.WildcardDictionary;

/**

* Understands how to process commands from the Flip server command console.

*/

public class Console {
  // Class Variables ********************************************************************************

  private static Logger CONSOLE = Logger.getLogger("net.sylerix.flip.engine.Console");

  /**
   * Static, so every console and every caller of put, remove and get sees the same entries.
   */
  private static WildcardDictionary registry = new WildcardDictionary();

  // Public Methods *********************************************************************************
  // Registry
  // -----------------------------------------------------------------------------------

  /**

   * Gets the registry table.

   */
  public static Dictionary getRegistry() {
    // Returns the registry object itself, so any change a caller makes through the returned
    // Dictionary is seen by every console.
    return registry;
  }

  /**

   * Adds the object to the registry.

   */
  public static void put(String name, Object object) {
    registry.put(name, object);
  }

  /**

   * Removes the object from the registry.

   */
  public static void remove(String name) {
    registry.remove(name);
  }

  /**

   * Gets objects from the registry.

   */
  public static Object[]
  get(String name) {
    // The second argument to getAll is passed as false. print, trace and kill loop over the
    // returned array and act only on elements of the interface each one needs, so an empty array
    // makes those commands do nothing and print no message.
    return registry.getAll(name, false);
  }

  // Object Methods *********************************************************************************
  // Console Interface
  // -----------------------------------------------------------------------------------

  /**
   * Process console commands read from the context's reader until the
   * client disconnects, times out or a command ends the session.
   **/
  public void process() {
    // The reader and writer are taken from the context once. Each command also receives the
    // context and uses the same streams.
    BufferedReader input = context.getReader();
    PrintWriter output = context.getWriter();

    output.println("Console ready, enter 'help' to list the available commands");

    while (true) {
      try {
        output.print("->");
        // The flush is needed because print does not end the line, so without it the prompt would
        // stay buffered while readLine blocks.
        output.flush();

        String buffer = input.readLine();

        // readLine gives null at end of stream. Turning that into an EOFException sends a client
        // disconnect through the same catch that ends the session.
        if (buffer == null) {
          throw new EOFException("Connection closed by client");
        }

        // An empty line only echoes a newline and prompts again.
        if (buffer.length() == 0) {
          output.println();
        } else {
          String arguments[] = parseLine(buffer);
          Method method = null;

          // Dispatch takes the first entry whose matches accepts the token, and every shown
          // command compares ignoring case. method stays null when nothing matches, which triggers
          // the message below.
          for (int i = 0; i < methods.length; i++) {
            if (methods[i].matches(arguments[0])) {
              method = methods[i];

              // execute returns true only for logout and for a confirmed stop or quit. process
              // then returns without prompting again.
              if (method.execute(arguments, context)) {
                return; // break out of the loop
              }
              break;
            }

          }
          if (method == null) {
            output.println("'" + arguments[0] + "' is not a recognized command");
          }
        }
      } catch (Throwable throwable) {
        // Any Throwable ends the session, including an IOException or runtime exception from a
        // command and the NoSuchElementException that parseLine throws for an unclosed quote. Only
        // a socket read timeout is logged; everything else returns silently.
        if (throwable instanceof SocketTimeoutException) {
          CONSOLE.info("Console exiting due to timeout");
        }
        return;
      }
    }
  }

  // Private Methods ********************************************************************************

  /**

   * Parses a string line into an array of string arguments.

   */
  private String[]
   parseLine(String line)
     throws NoSuchElementException {
    Vector vector = new Vector();
    StringTokenizer tokenizer = new StringTokenizer(line);

    // Splits on whitespace with StringTokenizer. A token that starts with a double quote is
    // extended with the following tokens until one ends with a quote, and then the quotes are
    // stripped. For example, print "job queue" gives [print, job queue]. Runs of whitespace inside
    // quotes collapse to one space because the tokens are rejoined with a single blank.
    while (tokenizer.hasMoreTokens()) {
      String buffer = tokenizer.nextToken();

      if (buffer.startsWith("\"")) {
        String token = buffer;

        // If no later token ends with a quote, nextToken throws NoSuchElementException out of
        // parseLine.
        while (!token.endsWith("\"")) {
          token += " " + tokenizer.nextToken();
        }
        // A token that both starts and ends with a quote, such as "x", needs no joining and is
        // only stripped, giving x. A token of just "" gives an empty argument.
        buffer = token.substring(1, token.length() - 1);
      }

      vector.addElement(buffer);
    }

    // copyInto fills a String array sized to the token count, so the result has one element per
    // argument, with the command name at index 0.
    String[] arguments = new String[vector.size()];
    vector.copyInto(arguments);

    return arguments;
  }

  // Supported Methods ******************************************************************************

  private Method methods[] =
    {
      new export(),
      new garbage(),
      new help(),
      new inport(),
      new isci(),
      new kill(),
      new list(),
      new logout(),
      new print(),
      new quit(),
      new submit(),
      new stop(),
      new trace(),
      new users()
    };

  // Public Methods *********************************************************************************

  /**

   * Creates the console.

   */
  public Console(Context context) {
    // The methods array is initialised before this body runs. Its inner-class commands get the
    // context through the execute parameter rather than through this field.
    this.context = context;
  }

  // Instance Variables *****************************************************************************

  private Context context;

  private class help
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("help");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      // With only the command name, every brief line is printed. Otherwise each command whose
      // matches accepts arguments[1] prints its usage, and an unknown name prints nothing after
      // the prompt.
      if (arguments.length == 1) {
        output.println("The following commands are available, enter 'help command' for additional");
        output.println("details on a specific command:");

        // Commands are listed in the order of the methods array, so that array's order is the
        // order the user sees.
        for (int i = 0; i < methods.length; i++) {
          methods[i].brief(context);
        }
      } else {
        for (int i = 0; i < methods.length; i++) {
          if (methods[i].matches(arguments[1])) {
            methods[i].usage(context);
          }
        }
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("help\t\tlists the available commands");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("help [command]");
      output.println();
      output
        .println("Displays a brief description of each command available at this console. If the");
      output
        .println("[command] name is specified a detailed description (like this one) is displayed.");
    }
  }

  private class list
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("list");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println("The following objects are registered:");

      // Only the keys are enumerated and printed with toString. The registered objects are not
      // touched, so objects that implement none of Printable, Traceable or IKillable are listed
      // too.
      Enumeration names = registry.keys();

      while (names.hasMoreElements()) {
        output.println(names.nextElement().toString());
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("list\t\tlists the registered objects");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("list");
      output.println();
      output.println("Lists the names of all registered objects. Object names are used as arguments");
      output.println("to other commands such as 'print' or 'trace'.");
    }
  }

  private class print
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("print");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      // Exactly one argument is needed after print. Any other count prints usage and keeps the
      // session open.
      if (arguments.length != 2) {
        usage(context);
        return false;
      }

      PrintWriter output = context.getWriter();
      Object objects[] = get(arguments[1]);

      // Objects that match the name but are not Printable are skipped without a message.
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] instanceof Printable) {
          ((Printable) objects[i]).print(output);
        }
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("print\t\tdisplays the status of the object");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("print {object}");
      output.println();
      output.println("Displays the current status of the {object}.");
    }
  }

  private class trace
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("trace");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      if (arguments.length != 3) {
        usage(context);
        return false;
      }

      PrintWriter output = context.getWriter();
      Level level = null;

      // The level word is compared, ignoring case, against each Level name in turn. The names
      // differ, so at most one check assigns a value. Any other word, such as NULL, leaves level
      // null, and null is what reaches trace.
      if (arguments[2].equalsIgnoreCase(Level.SEVERE.toString())) {
        level = Level.SEVERE;
      }

      if (arguments[2].equalsIgnoreCase(Level.WARNING.toString())) {
        level = Level.WARNING;
      }

      if (arguments[2].equalsIgnoreCase(Level.INFO.toString())) {
        level = Level.INFO;
      }

      if (arguments[2].equalsIgnoreCase(Level.FINE.toString())) {
        level = Level.FINE;
      }

      if (arguments[2].equalsIgnoreCase(Level.OFF.toString())) {
        level = Level.OFF;
      }

      // Each matching Traceable receives the same level and the console writer.
      Object objects[] = get(arguments[1]);

      for (int i = 0; i < objects.length; i++) {
        if (objects[i] instanceof Traceable) {
          ((Traceable) objects[i]).trace(level, output);
        }
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("trace\t\tchanges the logging level of an object");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("trace {object} {level}");
      output.println();
      output.println("Changes the trace level of the specified {object} to {level}.");
      output.println("The following levels are valid:");
      output.println("SEVERE");
      output.println("WARNING");
      output.println("INFO");
      output.println("FINE");
      output.println("OFF");
      output.println("NULL (inherit the parent trace level)");
    }
  }

  private class export
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("export");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      // Needs a username and a file name. The file name is passed to User.save unchanged and can
      // be quoted to hold spaces.
      if (arguments.length != 3) {
        usage(context);
        return false;
      }

      // A null user stops the command before anything is written.
      User user = DatabaseManager.getUser(arguments[1]);

      if (user == null) {
        output.println("Can't find account: " + arguments[1]);
        return false;
      }

      // Stamp the exported user file with the current engine version.

      user.setVersion(getVersion());

      try {
        // A MdmlException from save is printed and the session continues. By then the version has
        // already been set on the loaded user object.
        user.save(arguments[2]);
      } catch (MdmlException exception) {
        output.println(exception);
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("export\t\texport a user account to an XML file");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("export {username} {filename}");
      output.println();
      output
        .println("Exports the XML description of the {username} account to a file. The file can");
      output.println("then be modified or imported to another flip engine. The {filename} argument");
      output.println("should specify the fully qualified path to the export file.");
    }
  }

  private class inport
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("import");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      // Only the file name is required. Every argument from index 2 on is parsed as an option.
      if (arguments.length < 2) {
        usage(context);
        return false;
      }

      try {
        // The XML file is parsed here. A MdmlException from any call in this try goes to the catch
        // at the bottom, while other exceptions leave execute and end the session in process.
        User user =
          new User(
            new File(arguments[1]));

        Account account = user.getAccount();

        if (account == null) {
          output.println("User file is missing 'account' element");
          return false;
        }

        String username = account.getUserName();

        if (username == null) {
          output.println("User file is missing 'username' attribute");
          return false;
        }
        
        // Arg Loop
        
        boolean zeroMonitors = false;
        boolean deleteNotifys = false;
        boolean addMdmlNotify = false;
        // The destination used for -mdml when no path follows it.
        String mdmlNotifyPath = "C:\\Program Files\\Sylerix\\FlipFactory\\Debug"; 
        
        // All options are checked before any factory is changed or anything is stored, so an
        // invalid option prints usage and leaves the database untouched. For example, import u.xml
        // -mdml D:\out -notify sets addMdmlNotify with path D:\out and sets deleteNotifys. import
        // u.xml -mdml -notify keeps the default path because -notify starts with a dash.
        for (int i = 2; i < arguments.length; i++)
        {
      	  if (arguments[i].equalsIgnoreCase("-monitor")) {
      		zeroMonitors = true;
      	  }
      	  else if (arguments[i].equalsIgnoreCase("-notify")) {
      	    deleteNotifys = true; 		  
      	  }
      	  else if (arguments[i].equalsIgnoreCase("-mdml")) {
       	    addMdmlNotify = true;     
       	    // The next argument is taken as the path only when it exists and does not start with a
       	    // dash. ++i skips it so the loop does not read it as an option.
       	    if ((i + 1 < arguments.length)          
       	    &&  (arguments[i + 1].startsWith("-") == false))
       	      mdmlNotifyPath = arguments[++i];
      	  }
      	  else {
       	    output.println();
      		output.println("*** Invalid Option: " + arguments[i]);
      		usage(context);
      		return false;      		
      	  }
        }


        // Set local host
        
        Factory factories[] = user.getFactories();

        // Each factory is handled in turn: monitors first, then notify removal, then the MDML
        // notify. So with both -notify and -mdml, the added notify survives the removal.
        for (int i = 0; i < factories.length; i++) {
          Monitor monitors[] = factories[i].getMonitors();

          for (int j = 0; j < monitors.length; j++) {
            Monitor monitor = monitors[j];
            
            if (zeroMonitors) {
              monitor.setEnableFlag(false);
            }
            // Every monitor is pointed at this host whatever the options are. -monitor also clears
            // its enable flag.
            monitor.setHost(Service.getHost());
          }
          
          if (deleteNotifys) {
        	  // The array is fetched once, before removal starts, and each element is then removed
        	  // one by one.
        	  Notify notifys[] = factories[i].getNotifys();
        	  for (int j = 0; j < notifys.length; j++) {
        		factories[i].removeNotify(notifys[j]);
        	  }
          }
          
          if (addMdmlNotify) {

        	// Copy the MDML notify from the service capability signal.
        		
        	Notify[] signalNotifys = Service.getCapability().getSignal().getNotifys();

        	// Each notify in the service capability's signal whose uuid equals MdmlFile.uuid,
        	// ignoring case, is cloned with cloneElement. The clone's path parameter is set to
        	// mdmlNotifyPath before the clone is added to the factory.
        	String uuidString = MdmlFile.uuid.toString();
        	for (int j = 0; j < signalNotifys.length; j++) {
        		if (signalNotifys[j].getUuid().equalsIgnoreCase(uuidString)) {
        			Notify mdmlNotify = (Notify) signalNotifys[j].cloneElement();
        			mdmlNotify.getSetup().getParameter("path").setValue(mdmlNotifyPath);
        			
        			factories[i].addNotify(mdmlNotify);
        		}
        	}
      	  }        	  
          
        }        

        // Upgrade user, put into database and
        // add the account's local monitors.

        User upgradedUser = DatabaseManager.upgradeUser(user);
        // Whether the account exists is checked by the username read from the file. A new account
        // goes through newUser and an existing one through putUser, both with the upgraded user
        // rather than the parsed one.
        User existingUser = DatabaseManager.getUser(username);

        if (existingUser == null) {
          DatabaseManager.newUser(upgradedUser);
        } else {
          DatabaseManager.putUser(upgradedUser);
        }

        MonitorManager monitorManager = MonitorManager.getMonitorManager();

        // Local monitors are added only after the account has been stored.
        monitorManager.addLocalAccountMonitors(upgradedUser);
      } catch (MdmlException exception) {
        output.print("Error importing user: " + exception.toString());
      }
      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("import\t\timport a user account from an XML file");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("import {filename} [-monitor] [-notify] [-mdml [path]]");
      output.println();
      output.println("Imports a user account from the XML file spcified by the {filename} argument.");
      output
        .println("If the account exists it is overwritten, otherwise a new account is created.");
      output.println("Any Monitors that reside in the imported account will be started on the host");
      output.println("that is running this command-line interface.");
      output.println();
      output.println("options:");      
      output.println();
      output.println("-monitor  disables all Monitors");
      output.println();
      output.println("-notify   removes all Notifications");
      output.println();
      output.println("-mdml     adds MDML Notification to each factory.  If specified, 'path'");
      output.println("          sets the Destination Path. If not specified, it will be set to");
      output.println("          C:\\Program Files\\Sylerix\\FlipFactory\\Debug");
    }
  }

  private class garbage
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("garbage");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println("running garbage collection...");

      Runtime runtime = Runtime.getRuntime();

      // gc is only a request to the JVM. The free figure read afterwards reflects whatever
      // collection actually took place.
      runtime.gc();

      long free = runtime.freeMemory();
      long total = runtime.totalMemory();
      // Free memory as a whole percentage of the current total, with the remainder truncated. For
      // example, free 50,000,000 and total 200,000,000 give 5,000,000,000 / 200,000,000 = 25. The
      // long arithmetic keeps free * 100 from overflowing.
      int percent = (int) ((free * 100L) / total);

      output.println(Long.toString(free) + " bytes free of " + Long.toString(total) + " total"
        + " (" + Integer.toString(percent) + "%)");

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("garbage\t\texecutes the Java garbage collector");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("garbage");
      output.println();
      output.println("Execcutes the Java garbage collector.");
    }
  }

  private class logout
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("logout");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      context.getWriter().println("exiting console...");

      // Returning true makes process return, ending the session without acting on the service.
      return true;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("logout\t\tlogout of the console");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("logout");
      output.println();
      output.println("Exits this command console and closes the telnet connection.");
    }
  }

  private class stop
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("stop");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();
      output.print("Stop the service, are you sure (Y/N)?");
      output.flush();

      // Reads a single character only. The rest of the typed line, including its newline, stays in
      // the reader, so after any answer other than yes, the next readLine in process picks it up.
      char response = (char) context.getReader().read();

      if (response == 'y' || response == 'Y') {
        // exit is called before returning true, so the service shutdown starts while this console
        // is still inside process.
        context.exit();
        return true;
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("stop\t\tinitiates a controlled shutdown");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("stop");
      output.println();
      output.println("Stops the flip engine service");
    }
  }

  private class quit
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("quit");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.print("Kill the service, are you sure (Y/N)?");
      output.flush();

      // Uses the same single-character confirmation as stop, but a yes calls context.quit instead
      // of exit.
      char response = (char) context.getReader().read();

      if (response == 'y' || response == 'Y') {
        context.quit();
        return true;
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("quit\t\tterminates the service immediately");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("quit");
      output.println();
      output.println("Immediately terminates the flip engine service killing any in-process jobs.");
    }
  }

  private class kill
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("kill");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      // Needs exactly one object name. Each match that implements IKillable is killed, and the
      // others are skipped without a message.
      if (arguments.length != 2) {
        usage(context);
        return false;
      }

      Object objects[] = get(arguments[1]);

      for (int i = 0; i < objects.length; i++) {
        if (objects[i] instanceof IKillable) {
          ((IKillable) objects[i]).kill();
        }
      }
      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("kill\t\tkills the specified object");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("kill {object}");
      output.println();
      output.println("Kills the specified {object} - regardless of the state.");
      output.println("");
    }
  }

  private class users
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("users");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println("Users currently logged in:");

      // The logged-in list is read from the plugin attributes under this key and cast to Vector. A
      // null entry means only the header is printed.
      Vector loggedIn = (Vector) PluginManager.getAttributes()
        .get("net.sylerix.flip.engine.servlets.loggedInUsers");

      if (loggedIn != null) {
        for (int i = 0; i < loggedIn.size(); i++) {
          output.println("  " + loggedIn.elementAt(i));
        }
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("users\t\tlists the currently logged in users");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("users");
      output.println();
      output.println("Lists the currently logged in users.");
      output.println();
    }
  }

  private class submit
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("submit");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {

      PrintWriter output = context.getWriter();


      // Needs the file name. A third argument is the host name, and any further arguments are not
      // used.
      if (arguments.length < 2) {
        usage(context);
        return false;
      }
  
      Message message = null;

      try {
        // message stays null only when parsing throws. The error is printed without a newline, and
        // then the null check below reports it and stops.
        message = new Message(new File(arguments[1]));
      } catch (MdmlException exception) {
        output.print("Error creating MDML Message: " + exception.toString());
      }
      
      if (message == null) {
    	output.println("Unable to parse MDML Message file.");
        return false;
      }


      // The checks run in order: envelope, subject, to, accounts, then parcel, contents and files.
      // The first missing piece stops the command, so nothing reaches the database unless every
      // piece is present.
      Envelope env = message.getEnvelope();

      if (env == null) {
    	output.println("Messge is missing 'envelope' element");
        return false;        
      }

      if (env.getSubject() == null) {
    	output.println("Message 'envelope' element is missing 'subject' attribute");
        return false;        
      }
      
      To to = env.getTo();
      
      if (to == null) {
      	output.println("Messge 'envelope' element is missing 'to' element");
          return false;        
        }

      
      Account accounts[] = to.getAccounts();
      
      if (accounts == null || accounts.length == 0) {
      	output.println("Messge 'to' element is missing 'account' element(s)");
          return false;
      }
       
      // Each account needs a username and a factory. One bad account rejects the whole message.
      for (int i=0; i<accounts.length; ++i) {
    	  Account act = accounts[i];
  	if (act.getUserName() == null) {
      	    output.println("Message 'to' account is missing 'username' attribute");
            return false;        

    	}
  	if (act.getFactory() == null) {
      	        output.println("Message 'to' account is missing 'factory' element");
                return false;
      	}
      }
      
      Parcel parcel = message.getParcel();
      
      if (parcel == null) {
    	    output.println("Messge is missing 'parcel' element");
            return false;        
        }

      Content[] contents = parcel.getContents();
      
      if (contents == null || contents.length == 0) {
      	output.println("Messge 'parcel' element is missing 'content' element(s)");
          return false;
      }
      // Each content needs at least one file, and each file needs a name.
      for (int i=0; i<contents.length; ++i) {
    	    Content cont = contents[i];
    	    net.sylerix.mdml.File[] filesArray = cont.getFiles();
            if (filesArray == null || filesArray.length == 0) {
            	      output.println("Messge 'content' element is missing 'file' element(s)");
                      return false;        
               }
           for (int j=0; j<filesArray.length; ++j) {
               if (filesArray[j].getName() == null) {
         	    output.println("Message 'file' element is missing 'name' attribute");
                 return false;        
         	 }
           }
      	  
      }
      
      String hostname = null;
      
      // hostname is set only when there are exactly three arguments. submit job.xml gives null,
      // submit job.xml edit1 gives edit1, and submit job.xml edit1 x also gives null.
      if (arguments.length == 3) {
    	  hostname = arguments[2];
      }
      
      // The boolean from putSubmitMessage only chooses which line is printed. The session
      // continues either way.
      boolean ret = DatabaseManager.putSubmitMessage(message, hostname);
      if (ret == true) {
    	  output.println("Accepted MDML Message into database.");
      } else {
    	  output.println("MDML Message not accepted.");
      }

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("submit\t\tsubmit an MDML Message to the Database from an XML file");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("submit {filename} [hostname]");
      output.println();
      output.println("Submits an MDML Message in XML format spcified by the {filename} argument ");
      output.println("to the database.  The Message is added to the Messages Table in the database ");
      output.println("and an entry is inserted into the Submit Table in the Database so the job ");
      output.println("will be picked up by a FlipFactory Database Monitor.  An optional [hostname] ");
      output.println("argument can be specified to direct the job to a specific host.");
    }
  }

  private class isci
    implements Method {
    public boolean matches(String name) {
      return name.equalsIgnoreCase("isci");
    }

    public boolean execute(String[] arguments, Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      // Needs the node keyword and a username.
      if (arguments.length < 3) {
        usage(context);
        return false;
      }

      String nodename;

      // The keyword maps to a fixed node name: dub stays dub and cbs becomes cbsAuto. Anything
      // else stops the command before preferences are touched.
      if (arguments[1].equalsIgnoreCase("dub")) {
    	nodename = "dub";
      } else if (arguments[1].equalsIgnoreCase("cbs")) {
    	nodename = "cbsAuto";    	
      } else {
        output.print("First parameter must be 'dub' or 'cbs'.");
        return false;    	  
      }

      // The monitor watches its preferences node for a "dump" request.
      Preferences pref = Preferences.systemRoot();
      pref = pref.node("net/sylerix/flip/engine/plugin/monitor/" + nodename);
      String userInput = arguments[2];
      // arguments[2] comes from parseLine and is never null, but a quoted empty string "" has
      // length 0 and is rejected here.
      if (userInput == null || userInput.length() == 0)
      {
        output.print("Second parameter must be the account username.");
        return false;
      }
      // Writing the username under the key dump in this system preferences node is the whole
      // request. This method prints no codes itself and returns at once.
      pref.put("dump", userInput);
      output.println("List of ISCIs will be displayed momentarily...");

      return false;
    }

    public void brief(Context context)
      throws IOException {
      context.getWriter().println("isci\t\tdisplay all ISCI codes that a Monitor has a record of");
    }

    public void usage(Context context)
      throws IOException {
      PrintWriter output = context.getWriter();

      output.println();
      output.println("isci {dub|cbs} {username}");
      output.println();
      output.println("Displays all of the ISCI codes that a DubList Monitor or CBS Serial Port");
      output.println("Monitor has a record of for a given account.");
    }
  }

  /**
   * Gets the current package version.
   */
  protected String getVersion() {
    // getPackage can return null. getSpecificationVersion reads the package's specification
    // version, which can also be null.
    Package pkg = this.getClass().getPackage();
    String version = null;

    if (pkg != null) {
      version = pkg.getSpecificationVersion();
    }

    // Both null cases fall back to the fixed string, so export always stamps a non-null version.
    if (version == null) {
      version = "6.1";
    }
    return version;
  }

  // Nested Interfaces ******************************************************************************

  interface Method {
    /**
     * Tells whether this command handles the given first token. process and help both use it for
     * lookup.
     */
    boolean matches(String name);

    /**
     * Returns true to end the console session and false to prompt again.
     */
    boolean execute(String arguments[], Context context)
      throws IOException;

    /**
     * Prints the one-line summary used in help's full listing.
     */
    void brief(Context context)
      throws IOException;

    /**
     * Prints the detailed description. Commands also print it when they get the wrong arguments.
     */
    void usage(Context context)
      throws IOException;
  }

  /**
   * Supplies the session streams and two service actions: stop calls exit and quit calls quit,
   * each only after a yes confirmation.
   */
  public static interface Context {
    BufferedReader getReader();

    PrintWriter getWriter();

    void exit();

    void quit();
  }
}
