package net.sylerix.flip.engine;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jcifs.Config;

import net.sylerix.flip.engine.storage.Partition;
import net.sylerix.flip.engine.storage.Store;
import net.sylerix.flip.engine.storage.Volume;
import net.sylerix.mdml.Content;
import net.sylerix.mdml.Element;
import net.sylerix.mdml.FileParser;
import net.sylerix.mdml.Host;
import net.sylerix.mdml.MdmlException;
import net.sylerix.mdml.Message;
import net.sylerix.mdml.Parameter;
import net.sylerix.mdml.StoreDir;
import net.sylerix.util.Dictionary;
import net.sylerix.util.Printable;
import net.sylerix.util.Settings;
import net.sylerix.util.Traceable;

/**
 * Background daemon thread that owns the static store and volume registries and periodically
 * reconciles files on disk with the Files table for this host.
 */
public class StorageManager extends Thread implements Printable, Traceable {

  private static Logger STORAGE = Logger.getLogger("net.sylerix.flip.engine.StorageManager");
  
  private static StorageManager instance = null;
  
  public static String DEFAULT_NAME = "media";
  
  public static Store DEFAULT_STORE = new Store(DEFAULT_NAME, "Default Store", 14, 14);
  
  private static Dictionary stores = new Dictionary();
  private static Dictionary volumes = new Dictionary();
  
  private final static String prefPath     = "/net/sylerix/flip/engine/storage";
  private static Preferences preferences   = Preferences.systemRoot().node(prefPath);
  
	private static final int STOREPATH_LENGTH_THRESHOLD = 200;

  /**
   * Lazy creation without synchronization; concurrent first calls can create separate instances.
   */
  public static StorageManager getStorageManager() {
    
    if (instance != null) {
      return instance;
    }
    
    instance = new StorageManager();
    
    return instance;
  }
  
  protected StorageManager() {
    
    super("storage");
    
    Preferences storePref  = Preferences.systemRoot().node("/net/sylerix/flip/engine/storage/stores");
    
    // The default store name is read from preferences before init runs and is used for the default
    // partition and store nodes.
    DEFAULT_NAME = storePref.get("default", "media");
    
    setDaemon(true);
    
    Console.put(getName(), this);
  }
  
  /**
   * <p>Initializes the storage manager from the stored preferences: mapped drives, stores, 
   * volumes, partitions and jcifs settings.</p>
   */
  public void init() {
    
    // Create mapped drives
    
    try {
    	
      Network network = new Network();
      
      Preferences drive  = Preferences.systemRoot().node("/net/sylerix/flip/engine/storage/drives");
      String[] names   = drive.childrenNames();
      
      for (int i = 0; i < names.length; i++) {
        
        Preferences node = drive.node(names[i]);
        
        String name      = names[i];
        String path      = node.get("path", "");
        String username  = node.get("username", null);
        String password  = node.get("password", "");
        
        try {
          
          //open an authenticated connection to the Server\SharedFolder 
          network.addConnection(null, path, username, password);
          
					STORAGE.info("Created network drive to path: " + path);
					
        } catch (IOException e) {
					
					STORAGE.log(Level.SEVERE, "Error mapping drive to path: " + path, e);
				}
      }
      
    } catch (BackingStoreException e) {
			
			STORAGE.log(Level.SEVERE, "Error creating mapped drives", e);
		}
    
    Preferences pref = Preferences.systemRoot().node("/net/sylerix/flip/engine");
    
    String path = pref.node("http").get("path", "");
    
    // Add default store
    
    Preferences volume = pref.node("storage/volumes/default");
    
    // The default volume path comes from the http path and is stored in lower case.
    volume.put("path", path.toLowerCase());
    volume.putLong("size", volume.getLong("size", 0));
    
    // Ensure the default store partition node exists on the default volume
    
    volume.node(DEFAULT_NAME);
    
    Preferences store = pref.node("storage/stores/" + DEFAULT_NAME);
    
    String description = store.get("description", null);
    
    if (description == null) {
      store.put("description", "Default Store");
    }
    
    // A negative sentinel detects a missing expiration, which is then set to 14 days.
    if (store.getFloat("expires", -1) < 0) {
      store.putInt("expires", 14);
    }
    
    // Create custom logical stores
    
    try {
      
      Preferences node = Preferences.systemRoot().node("/net/sylerix/flip/engine/storage/stores");
      String[] names   = node.childrenNames();
      
      for (int i = 0; i < names.length; i++) {
        
        store       = node.node(names[i]);
        description = store.get("description", null);
        float value = store.getFloat("expires", 14);
        float failedValue = store.getFloat("failed-expires", value);
        
        Store s = new Store(names[i], description, value, failedValue);
        
        stores.put(names[i], s);
        
        STORAGE.info("Created file store '" + names[i] + "' expiration: " + Float.toString(value) + " days");
      }
      
      // Update default store to reflect configuration
      
      DEFAULT_STORE = (Store)stores.get(DEFAULT_NAME);
      
    } catch (BackingStoreException e) {
			
			STORAGE.log(Level.SEVERE, "Error creating file store", e);
		}
    
    // Create storage volumes
    
    try {
      
      Preferences node = Preferences.systemRoot().node("/net/sylerix/flip/engine/storage/volumes");
      String[] names   = node.childrenNames();
      
      for (int i = 0; i < names.length; i++) {
        
        volume       = node.node(names[i]);
        path         = volume.get("path", "");
        String username = volume.get("username", null);
        String password = volume.get("password", "");
        
        // normalize path to avoid issues with user specified paths
        
        path = new File(path).getAbsolutePath();
        
        // Without a configured size a volume is treated as unbounded.
        long size    = volume.getLong("size", Long.MAX_VALUE);
        
        Volume v = new Volume(names[i], path, size, username, password);
        
        volumes.put(names[i], v);
        
        STORAGE.info("Created storage volume '" + names[i] + "' at path: " + path);
      }
      
    } catch (BackingStoreException e) {
			
			STORAGE.log(Level.SEVERE, "Error creating storage volume", e);
		}
    
    // Authenticate network connections to all external volumes
    
    Volume[] vols = getVolumes();
    
    for (int j = 0; j < vols.length; j++) {
      
      String name = vols[j].getName();
      
      path = vols[j].getPath();
      
      // attempt to authenticate connection to volume
      
      FileParser parser = new FileParser(path);
      
      String host = parser.getHost();
      
      if (host != null) {
        
        String username = vols[j].getUsername();
        
        if (username != null) {
          
          String password = vols[j].getPassword();
          
          try {
            
            Network network = new Network();
            
            network.addConnection("", path, username, password);
            
            STORAGE.info("Connected to volume: " + name);
            
          } catch (IOException e) {
            
            // Note failure by removing volume
            
            volumes.remove(name);
            
            STORAGE.log(Level.SEVERE, "Error connecting to volume: " + name, e);
          }
        }
      }
    }
    
    // Create store partitions
    
    try {
      
      Preferences node = Preferences.systemRoot().node("/net/sylerix/flip/engine/storage/volumes");
      Volume[] vs = getVolumes();
      
      for (int i = 0; i < vs.length; i++) {
        
        Volume volume2 = vs[i];
        
        String  name   = volume2.getName();
        
        path = volume2.getPath();
        
        if (!path.endsWith(File.separator)) {
          path += File.separator;
        }
        
        Preferences pref2 = node.node(name);
        
        String[] names = pref2.childrenNames();
        
        for (int j = 0; j < names.length; j++) {
        
          Store fileStore = (Store)stores.get(names[j]);

          if (fileStore == null) {

            STORAGE.warning("Unknown store partition '" + names[j] + "' on volume '" + name + "'");
            
            continue;
          }
          
          Preferences pref3 = pref2.node(names[j]);
          
          // Load defaults to the full share and is capped at 1.0.
          float usage = pref3.getFloat("load", 1);
          
          if (usage > 1.0f) {
            usage = 1.0f;
          }
          
          File dir = new File(path + names[j]);
          
          // A partition is registered only if its directory exists or can be created.
          if (dir.exists() || dir.mkdirs()) {
          
            Partition p = new Partition(volume2, fileStore, usage);
            
            volume2.addPartition(p);
            fileStore.addPartition(p);
            
            STORAGE.info("Created store partition '" + names[j] + "' on volume '" + name + "'");
            
          } else {
            
            STORAGE.warning("Could not create store partition: " + path + names[j]);
          }
        }
      }
      
    } catch (BackingStoreException e) {
			
			STORAGE.log(Level.SEVERE, "Error creating store partition", e);
		}
    
    // Update jcifs configuration
    
    Preferences cifs = Preferences.systemRoot().node("/net/sylerix/flip/engine/cifs");
    
    String resolveOrder = cifs.get("resolveOrder", null);
    
    if (resolveOrder != null) {
      Config.setProperty("jcifs.resolveOrder", resolveOrder);
    }
    
    // Update jcifs configuration / netbios
    
    Preferences netbios = cifs.node("netbios");
    
    String wins = netbios.get("wins", null);
    
    if (wins != null) {
      Config.setProperty("jcifs.netbios.wins", wins);
    }
    
    String laddr = netbios.get("laddr", null);
    
    if (laddr != null) {
      Config.setProperty("jcifs.netbios.laddr", laddr);
    }
    
    String lmhosts = netbios.get("lmhosts", null);
    
    if (lmhosts != null) {
      Config.setProperty("jcifs.netbios.lmhosts", lmhosts);
    }
    
    String baddr = netbios.get("baddr", null);
    
    if (baddr != null) {
      Config.setProperty("jcifs.netbios.baddr", baddr);
    }
    
    // Update jcifs configuration / client
    
    Preferences client = cifs.node("client");
    
    String domain = client.get("domain", null);
    
    if (domain != null) {
      Config.setProperty("jcifs.smb.client.domain", domain);
    }
    
    laddr = client.get("laddr", null);
    
    if (laddr != null) {
      Config.setProperty("jcifs.smb.client.laddr", laddr);
    }
    
    // Update host supported stores
    
    try {
      
      Host host = Service.getHost();
      
      Store[] s = getStores();
      
      for (int i = 0; i < s.length; i++) {
        
        host.addStore(s[i].getStore());
      }
      
    } catch (MdmlException e) { 
      
      STORAGE.log(Level.SEVERE, "Error updating host information", e);
    }
  }
  
  /**
   * <p>Returns all storage volumes configured for this storage manager</p>
   * 
   * @return Volume[]
   */
  public static Volume[] getVolumes() {

    Volume[] vs = new Volume[volumes.size()];
    
    Enumeration en = volumes.elements();
    
    int i = 0;
    
    while (en.hasMoreElements()) {
      
      vs[i] = (Volume)en.nextElement();
      
      i++;
    }
    
    return vs;
  }
  
  /**
   * <p>Returns all storage stores configured for this storage manager</p>
   * 
   * @return Store[]
   */
  public static Store[] getStores() {

    Store[] s = new Store[stores.size()];
    
    Enumeration en = stores.elements();
    
    int i = 0;
    
    while (en.hasMoreElements()) {
      
      s[i] = (Store)en.nextElement();
      
      i++;
    }
    
    return s;
  }
  
  /**
   * <p>Return store for the specified store name. If the name does not exist, the 
   * default store object will be returned.</p>
   * 
   * @param name
   * @return Store
   */
  public static Store getStore(String name) {
    
    Store store = (Store)stores.get(name);
    
    if (store != null) {
      return store;
    }
    
    return DEFAULT_STORE;
  }
  
  /**
   * <p>Return the store containing the given file. Returns null if the given file
   * is not in a recognized store.</p>
   * 
   * @param file
   * @return Store
   */
  public static Store getStore(File file) {
    
    Store[] s = getStores();
    
    for (int i = 0; i < s.length; i++) {
      
      if (s[i].contains(file)) {
        return s[i];
      }
    }
    
    return null;
  }
  
  /**
   * <p>Returns the root path of the partition with the most available space for the 
   * given store.</p>
   * 
   * @param store
   * @return File
   * @throws IOException
   */
  public static File getRootStorePath(net.sylerix.mdml.Store store) throws IOException {
    
    updatePartitions();
    
    // An unknown or null store name falls back to the default store.
    Store s = getStore(store != null ? store.getName() : null);
    
    // Get available store partitions  
    
    Partition[] p = s.getPartitions();
    
    // Select the partition with the most available space
    
    Partition partition = null; 
    long available = Long.MIN_VALUE;
    
    for (int i = 0; i < p.length; i++) {
      
      // Using >= means a later partition with equal space wins ties, and a partition is chosen
      // even when every partition reports negative availability. A null result only occurs when
      // the store has no partitions.
      if (p[i].getAvailable() >= available) {
        
        partition = p[i];
        
        available = partition.getAvailable();
      }
    }
    
    if (partition == null) {
      throw new IOException("No partitions available");
    }
    
    return partition.getPath();
  }
  
  /**
   * <p>Returns a new store directory for the given store, named after the file of the 
   * store's parent content.</p>
   * 
   * @param store
   * @return File
   * @throws IOException
   */
  public static File getStorePath(net.sylerix.mdml.Store store) throws IOException {
    
    net.sylerix.mdml.File file = null;
    
    if (store != null) {
      
      Content content = (Content)store.getParentElement(Content.class);
      
      if (content != null) {
        file = (net.sylerix.mdml.File)content.getFirstChild(net.sylerix.mdml.File.class, "file");
      }
    }
    
    String filename = "";
    
    if (file != null) {
      filename = file.getName();
    }
    
    // Default store content path name based on filename
    
    return getStorePath(store, filename, "localize");
  }
  
  /**
   * <p>Creates a new timestamped directory on the selected partition of the given store 
   * and registers it as a store directory.</p>
   * 
   * @param store
   * @return File
   * @throws IOException
   */
  public static File getStorePath(net.sylerix.mdml.Store store, String filename, String name) throws IOException {
    
    String root = getRootStorePath(store).getPath(); 
    
    // Use a short name without the filename prefix when the path would get too long
    
    String dateFormat = "yyyy-MM-dd_HH.mm.ss.SSS";
    String dateFormatShort = "yyMMddHHmmssSSS";
    
    String prefix = "";
    
    SimpleDateFormat dateFormatter = null;
    
    // Estimates the length using the long date pattern text as a proxy for the formatted date; the
    // extra 3 allows for separators. Above the threshold the filename prefix is dropped and the
    // compact date format is used.
    String tmpPath = root + filename + dateFormat + filename;
    int tmpPathLength = tmpPath.length() + 3;
    		
    if (tmpPathLength > STOREPATH_LENGTH_THRESHOLD) {
			dateFormatter = new SimpleDateFormat(dateFormatShort);
		} else {
		  dateFormatter = new SimpleDateFormat(dateFormat);
		  prefix = filename + "_";
		}
    
    Calendar calendar = Calendar.getInstance();
    
    String date = dateFormatter.format(calendar.getTime());
    
    String sep = File.separator;
    
    // Advance the timestamp by one millisecond until the name is free
    
    File directory = new File(root + sep + prefix + date + sep);
    
    // Each collision advances the timestamp by one millisecond, so concurrent requests within the
    // same millisecond still receive distinct directories.
    while (directory.exists()) {
      
      calendar.add(Calendar.MILLISECOND, 1);
      
      date      = dateFormatter.format(calendar.getTime());
      directory = new File(root + sep + prefix + date + sep);
    }
    
    // Create directory, result ignored
    
    directory.mkdirs();
    
    try {
      
      net.sylerix.mdml.File f;
      
      if (store != null) {
        // Without a store, the directory is still registered through a detached file element.
        // Errors while attaching it are swallowed, and the directory is returned either way.
        f = store.addStoreDir(name);
      } else {
        f = new net.sylerix.mdml.File();
      }
      
      f.setPath(directory.getPath());
      registerFile(f);
      
    } catch (MdmlException mx) { 
      
      // Ignore
    }
    
    return directory;
  }
  
  /**
   * <p>Clean up all store files associated with the given message.</p>
   * 
   * @param message
   * @param name
   */
  public static void cleanStoreFiles(Message message, String name) {
    
    // Get contents
    
    net.sylerix.mdml.Content[] contents = message.getParcel().getContents();
    
    for (int i = 0; i < contents.length; i++) {
      
      // Clean up movie content only
      
      if (!contents[i].isType("movie")) {
        continue;
      }
      
      net.sylerix.mdml.Store store = contents[i].getStore();
      
      // Remove stored representations
      
      if (store != null) {
        
        StoreDir[] dirs = store.getStoreDirs(name);
        
        // Remove store directories
        
        for (int j = 0; j < dirs.length; j++) {
          
          DatabaseManager.releaseFile(dirs[j]);
        }
      }
    }
  }

	/**
	 * <p>Clean up all store files associated with the given message.</p>
	 * 
	 * @param message
	 * @param name
	 */
	public static void cleanStoreFilesTs(Message message, String name) {
		
		// Get map based on timestamp ids
		
		Hashtable map = DatabaseManager.getCacheMessageMap(message);
		if (map == null) {
			STORAGE.log(Level.FINE, "DatabaseManager.cleanStoreFilesTs(): map is null");
		}
		
		if (map != null) {
		
			// Get contents
			
			String path = "/message[1]/parcel[1]/content";
			
			Element[] contents = Message.getMapArray(path, map);
			
			for (int i = 0; i < contents.length; i++) {
				
				// Clean up movie content only
				Content content = (Content) contents[i];
				
				if (!content.isType("movie")) {
					continue;
				}
				
				String storeTs = content.getStoreTs(path + "[" + (i + 1) + "]", map);
				
				net.sylerix.mdml.Store store = (net.sylerix.mdml.Store)map.get(storeTs);
				
				// Remove stored representations
				
				if (store != null) {
					
					StoreDir[] dirs = store.getStoreDirsTs(storeTs, map, name);
					
					// Remove store directories
					
					for (int j = 0; j < dirs.length; j++) {
						
						DatabaseManager.releaseFile(dirs[j]);
					}
				}
			}
		}
	}
  
  /**
   * <p>Return the partition containing the given file. Returns null if the given file
   * is not in a recognized partition.</p>
   * 
   * @param file
   * @return Partition
   */
  public static Partition getPartition(File file) {
    
    Store[] s = getStores();
    
    for (int i = 0; i < s.length; i++) {
      
      Partition p = s[i].getPartition(file);
      
      if (p != null) {
        return p;
      }
    }
    
    return null;
  }
  
  /**
   * <p>Register the files with the storage manager.</p>
   * 
   * @param files
   */
  public static void registerFiles(net.sylerix.mdml.File[] files) {
    
    for (int i = 0; i < files.length; i++) {
      
      registerFile(files[i]);
    }
  }
  
  /**
   * <p>Register the file with the database, setting its expiration date when it lies 
   * in a known partition.</p>
   * 
   * @param file
   */
  public static void registerFile(net.sylerix.mdml.File file) {
    
    Partition partition = getPartition(file.getFile());
    
    // Set expiration date on file
    
    Date date = DatabaseManager.getDate();
    
    // Files outside every known partition are registered without an expiration date.
    if (partition != null) {
      file.setExpirationDate(partition.getStore().getExpirationDate(date));
    }
    
    DatabaseManager.registerFile(file, date);
  }
  
  /**
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    
    STORAGE.info("Storage manager task started");
    
    while (true) {
      
      try {
        
        Parameter p = null;
        
        try {
          p = new Parameter("Expiration Cycle Time", "/net/sylerix/flip/engine/storage", "period", "numeric", "How frequently expired files will be removed from the database.");
        } catch (MdmlException e) {
          STORAGE.log(Level.SEVERE, "Error getting Expiration Cycle Time: ", e);
        }
        // If the Parameter cannot be built, p is null here. The NullPointerException is caught by
        // the outer handler, which ends the task.
        p.setAttribute("min", "1");
        p.setAttribute("max", "1440");
        p.setAttribute("unit", "Minutes");
        
        int period = Settings.getInt(p, 10);
        
        // Order matters: sizes are filled in before partition usage is summed, and deletions run
        // before the sums so space just freed is reflected.
        STORAGE.fine("Updating storage system, next pass in " + Integer.toString(period) + " minutes");
        
        // Update file sizes
        
        updateFiles();
        
        // Delete files that no longer have any references
        
        removeFiles();
        
        // Delete files that have expired
        
        expireFiles();
        
        // Update partition sizes
        
        updatePartitions();
        
        // Delete files that never got registered in any way
        
        removeUnknownFiles();
        
        // Sleep for minutes before next pass
        
        try {
          // The period is in minutes and is bounded to 1 to 1440 by the parameter attributes; 10
          // minutes gives a sleep of 600000 ms.
          sleep(period * 60 * 1000);
        } catch (InterruptedException e) {
          // Ignore
        }
        
      } catch (Throwable t) {
        
        STORAGE.log(Level.SEVERE, "Storage manager task terminated", t);
        
          break;
      }
    }
  }
  
  /**
   * <p>Update any files without recorded size.</p>
   */
  public void updateFiles() {
    
    String host = Service.getHost().getName();
    
    Connection connection = null;
    
    PreparedStatement statement = null;
    ResultSet  result   = null;
    
    try {
      
      // Get a connection to the database
      
      connection = DatabaseManager.getConnection();
      
      // Get files without size; the result set is updatable
      
      statement = connection.prepareStatement("SELECT path, size FROM Files WHERE host = ? AND size IS NULL", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      
      statement.setFetchSize(100);
      
      statement.setString(1, host);
      
      result = statement.executeQuery();
      
      while (result.next()) {
        
        String path = result.getString("path");
        
        // Update file size
        
        File f = new File(path);
        
        // Files missing from disk keep a null size and are returned again on every pass.
        if (!f.exists()) {
          continue;
        }
        
        long size = f.length();
        
        result.updateLong("size", size);
        result.updateRow();
        
        STORAGE.fine("Updated file: " + path + ", size: " + Long.toString(size));
      }
      
      result.close();
      
    } catch (SQLException sqlException) {
      
      STORAGE.log(Level.SEVERE, "Error updating file sizes", sqlException);
      
    } finally {
      
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException sqlException) {
        STORAGE.log(Level.FINE, "Error closing statement.", sqlException);
      }
      
      // Always free up any resources used for the connection
      
      DatabaseManager.freeConnection(connection);
    }
  }
  
  /**
   * <p>Update used space for all partitions.</p>
   */
  public static synchronized void updatePartitions() {
    
    String host = Service.getHost().getName();
    
    Connection connection = null;
    
    PreparedStatement statement = null;
    ResultSet result    = null;
    
    try {
      
      // Get a connection to the database
      
      connection = DatabaseManager.getConnection();
      
      // Sum recorded file sizes for each partition
      
      Volume[] vols = getVolumes();
      
      for (int i = 0; i < vols.length; i++) {
        
        // Get partitions for each volume
        
        Partition[] parts = vols[i].getPartitions();
        
        for (int j = 0; j < parts.length; j++) {
          
          File path = parts[j].getPath();
          
          statement = connection.prepareStatement("SELECT SUM(size) FROM Files WHERE host LIKE ? AND path LIKE ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
          
          statement.setString(1, host);
          // Matches every file recorded under the partition root.
          statement.setString(2, path.getPath() + File.separator + "%");
          
          result = statement.executeQuery();
          
          if (result.next()) {
            
            long size = result.getLong(1);
            
            parts[j].setUsed(size);
            
            STORAGE.fine("Updated partition: " + path.getPath() + ", used: " + Long.toString(size));
          }
          
          result.close();
          
          statement.close();
          
          statement = null;
        }
      }
      
    } catch (SQLException sqlException) {
      
      STORAGE.log(Level.SEVERE, "Error updating partition sizes", sqlException);
      
    } finally {
      
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException sqlException) {
        STORAGE.log(Level.FINE, "Error closing statement.", sqlException);
      }
      
      // Always free up any resources used for the connection
      
      DatabaseManager.freeConnection(connection);
    }
  }
  
  public void expireFiles() {

    String host = Service.getHost().getName();
    
    Connection connection = null;
    
    PreparedStatement statement1 = null;
    PreparedStatement statement2 = null;
    ResultSet result1 = null;
    ResultSet result2 = null;
    
    try {
      
      // Get a connection to the database
      
      connection = DatabaseManager.getConnection();
      
      SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      
      // Get storage files
      
      Store[] stores = getStores();
      
      for (int j = 0; j < stores.length; j++) {

        String path = File.separator + stores[j].getName() + File.separator;
        
        // Get expired storage path files as an updatable result set
        
        Calendar calendar = Calendar.getInstance();
        
        // Files created before this get expired
        // 24 * 60 * 60 seconds in a day * given number of days (of a store object) to retain

        int index = (int) (stores[j].getExpiration() * 24.0f * 60.0f * 60.0f);
        
        calendar.add(Calendar.SECOND, -index);
        
        String date = formatter.format(calendar.getTime());
        // Selects records of this store older than the store's retention window; the result set is
        // scrollable and updatable so rows can be deleted in place while iterating.
        statement1 = connection.prepareStatement("SELECT uuid, path FROM Files WHERE host = ? AND path LIKE ? AND created < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        
        statement1.setString(1, host);
        statement1.setString(2, "%" + path + "%");
        statement1.setString(3, date);
        
        result1 = statement1.executeQuery();
        
        while (result1.next()) {
          
          String fileName = result1.getString("path");
          
          // Count newer records for the same path
          
          statement2 = connection.prepareStatement("SELECT COUNT(*) as 'Not Expired Yet' FROM Files WHERE host = ? AND path = ? AND created > ?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
          
          statement2.setString(1, host);
          statement2.setString(2, fileName);
          statement2.setString(3, date);
          
          result2 = statement2.executeQuery();
          
          int count = 0;
          
          while (result2.next()) {
            count = result2.getInt("Not Expired Yet");
          }
          
          result2.close();
          statement2.close();
          statement2 = null;
          
          STORAGE.fine("Checking file: " + fileName + ", Not Expired = " + count);
          // Only when no newer record exists is the file itself a candidate for deletion; an
          // in-use file keeps both its record and its data.
          if (count == 0) {
            
            // Check to see if the file is being used by an active message
            
            if (fileInUse(result1.getString("uuid"))) {
              
              // Don't want to expire this file
              
              continue;
            }
            
            File f = new File(fileName);
            
            boolean deleted = true;
            
            if (f.exists()) {
              
              // Remove file tree
              
              deleted = deleteFileTree(f);
            }
            
            // The record is kept whenever the tree could not be fully removed, so the next pass
            // retries it.
            if (!deleted || f.exists()) {
              continue;
            }
            
            STORAGE.fine("Expired file: " + f.toString());
          }
          
          // Remove the record; with newer records the file itself is kept
          
          result1.deleteRow();
        }
        
        result1.close();

        
        // 24 * 60 * 60 seconds in a day * given number of days (of a store object) to retain
        
        calendar = Calendar.getInstance();
        index = (int) (stores[j].getFailedExpiration() * 24.0f * 60.0f * 60.0f);
        
        calendar.add(Calendar.SECOND, -index);
        
        date = formatter.format(calendar.getTime());
        
        statement1.close();
        // The second pass uses the failed-job expiration and matches only records of this host.
        statement1 = connection.prepareStatement("SELECT * FROM Files WHERE host = ? AND path LIKE ? AND created < ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        
        statement1.setString(1, host);
        statement1.setString(2, "%" + path + "%");
        statement1.setString(3, date);
        
        result1 = statement1.executeQuery();
        
        while (result1.next()) {
          String uuid = result1.getString("uuid");
          
          // Check to see if the file is being used by an active message
          
          if (fileInUse(uuid)) {
            
            // Don't want to expire this file
            
            continue;
          }
          
          File f = new File(result1.getString("path"));
          
          // Plain files are skipped here; only directories, or paths that no longer exist, are
          // removed in the failed-job pass.
          if (f.isFile()) {
            
            // Only delete failed job directories
            
            continue;
          }
          
          boolean deleted = true;
          
          if (f.exists()) {
            
            // Remove file tree
            
            deleted = deleteFileTree(f);
          }
          
          // A path that does not exist leaves deleted true, so its stale record is removed.
          if (deleted) {
            
            // Remove tag for file
            
            result1.deleteRow();
            
            STORAGE.fine("Expired failed job file: " + f.toString());
          }
        }
        
        result1.close();
        
        statement1.close();
        statement1 = null;
      }
      
    } catch (SQLException sqlException) {
      
      STORAGE.log(Level.SEVERE, "Error expiring files", sqlException);
      
    } finally {
      
      try {
        if (statement1 != null) {
          statement1.close();
        }
        if (statement2 != null) {
          statement2.close();
        }
      } catch (SQLException sqlException) {
        STORAGE.log(Level.FINE, "Error closing statement.", sqlException);
      }
      
      // Always free up any resources used for the connection
      
      DatabaseManager.freeConnection(connection);
    }
  }
  
  /**
   * <p>Removes files that are no longer referenced.</p>
   */
  public void removeFiles() {
    
    Connection connection = null;
    
    PreparedStatement statement = null;
    ResultSet result    = null;
    
    try {
      
      // Get a connection to the database
      
      connection = DatabaseManager.getConnection();
      
      // Get Host
      
      Host h = Service.getHost();
      
      // Get dereferenced files as an updatable result set
      
      statement = connection.prepareStatement("SELECT path FROM Files WHERE [references]=0 AND host = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      
      statement.setString(1, h.getName());
      
      result = statement.executeQuery();
      
      while (result.next()) {
        
        String fileName = result.getString("path");
        
        File f = new File(fileName);
        
        boolean deleted = true;
        
        if (f.exists()) {
          
          // Remove file tree
          
          deleted = deleteFileTree(f);
        }
        
        // The record is removed only after the data is confirmed gone; otherwise it stays for the
        // next pass.
        if (deleted && !f.exists()) {
          
          // Remove tag for file
          
          result.deleteRow();
          
          STORAGE.fine("Removed dereferenced file: " + f.toString());
          
        } else {
          STORAGE.fine("Unable to remove file: " + f.toString());
        }
      }
      
      result.close();
      
      statement.close();
      statement = null;
      
    } catch (SQLException sqlException) {
      
      STORAGE.log(Level.SEVERE, "Error removing dereferenced files", sqlException);
      
    } finally {
      
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException sqlException) {
        STORAGE.log(Level.FINE, "Error closing statement.", sqlException);
      }
      
      // Always free up any resources used for the connection
      
      DatabaseManager.freeConnection(connection);
    }
  }
  
  /**
   * <p>Removes unknown files that are still sitting around the storage areas.</p>
   */
  public void removeUnknownFiles() {
    
    // See if this feature is turned on first...
    
    Preferences storagePrefs = Preferences.systemRoot().node("/net/sylerix/flip/engine/storage");
    
    // Unknown-file removal is off unless explicitly enabled in preferences.
    boolean cleanup = storagePrefs.getBoolean("remove_unknowns", false);
    
    if (!cleanup) {
      
      return;
    }
    
    STORAGE.fine("Check for unknown files");
    
    String host = Service.getHost().getName();
    
    Connection connection = null;
    
    PreparedStatement statement = null;
    ResultSet result = null;
    
    try {
      
      // Get a connection to the database
      
      connection = DatabaseManager.getConnection();
      
      // Get storage files
      
      Store[] stores = getStores();
      
      for (int j = 0; j < stores.length; j++) {
        
        String path = File.separator + stores[j].getName() + File.separator;
        
        STORAGE.fine("Check store: " + stores[j].getName());
        
        // Get the recorded files of this store
        
        statement = connection.prepareStatement("SELECT * FROM Files WHERE host LIKE ? AND path LIKE ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        
        statement.setString(1, host + "%");
        statement.setString(2, "%" + path + "%");
        
        result = statement.executeQuery();
        
        Vector vTable = new Vector();
        
        while (result.next()) {
          
          File f = new File(result.getString("path"));
          
          vTable.add(f);
          
          STORAGE.fine(" dBase file: " + f.getPath());
        }
        
        result.close();
        
        statement.close();
        statement = null;
        
        STORAGE.fine(" found " + vTable.size() + " files from dBase");
        
        Vector vDir = new Vector();
        
        Partition[] partitions = stores[j].getPartitions();
        
        for (int i = 0; i < partitions.length; i++) {
          
          File f = partitions[i].getPath();
          
          getFullListing(f, vDir);
        }
        
        STORAGE.fine(" found " + vDir.size() + " files from " + partitions.length + " partitions");
        
        // Check for files that are expired and not in database
        
        Calendar gmt = Calendar.getInstance();
        long curTime = gmt.getTimeInMillis();
        
        long store_expiration = (long) (stores[j].getExpiration() * 24.0f * 3600.0f * 1000.0f);
        
        for (int i = 0; i < vDir.size(); i++) {
          
          // Vector.contains relies on File.equals, so a database path and a listed path must match
          // exactly, including case and separators, to count as known.
          if (vTable.contains(vDir.elementAt(i)) == false) {
            
            boolean doit = true;
            File f = (File) vDir.elementAt(i);
            
            long mod_time = f.lastModified();
            
            // Untracked files are deleted only once they are older than the store's expiration,
            // measured from last modification. This gives files still being written a grace period
            // before they count as unknown.
            if (curTime <= mod_time + store_expiration) {
              doit = false; // give some grace time
            }
            
            if (doit) {
              if (f.delete()) {
                STORAGE.info("Deleted file: " + f.toString());
              } else {
                STORAGE.info("Could not delete file: " + f.toString());
              }
            }
          }
        }
      }
      
    } catch (SQLException sqlException) {
      
      STORAGE.log(Level.SEVERE, "Error removing unknown files", sqlException);
      
    } finally {
      
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException sqlException) {
        STORAGE.log(Level.FINE, "Error closing statement.", sqlException);
      }
      
      // Always free up any resources used for the connection
      
      DatabaseManager.freeConnection(connection);
    }
  }
  
  public static boolean deleteFileTree(File file) {
    
    if (file.exists()) {
      
      // Remove file directory structure
      
      if (file.isDirectory()) {
        
        File[] files = file.listFiles();
        
        // listFiles returns null on an I/O error or when access is denied; the tree is then not removed.
        if (files == null) {
          return false;
        }
        
        for (int i = 0; i < files.length; i++) {
          
          // Stop at the first file that cannot be removed
          
          if (!deleteFileTree(files[i])) {
            return false;
          }
        }
      }
      
      // A directory is deleted only after all of its children have been removed. Returns false for
      // a path that does not exist.
      return file.delete();
    }
    
    return false;
  }

  /**
   * <p>Returns true if the given file is reference by an active message.</p>
   * 
   * @param uuid
   * @return boolean
   */
  public static boolean fileInUse(String uuid) {
    
    Message[] messages = DatabaseManager.getCacheMessages();
    
    // UUID entry must be present
    
    if (uuid == null) {
      return false;
    }
    
    // Remove braces if present
    
    if (uuid.indexOf("{") == 0) {
      
      uuid = uuid.substring(1, uuid.length() - 1);

    }
    
    // Convert to lower case for a case-insensitive match
    
    uuid = uuid.toLowerCase();
    
    // Check message for references to the UUID
    
    for (int i = 0; i < messages.length; i++) {
      
      // This is a substring search over each serialized cached message, so its cost grows with
      // both the number and the size of messages.
      String md = messages[i].serialize().toLowerCase();
      
      if (md.indexOf(uuid) != -1) {
        return true;
      }
    }
    
    return false;
  }

  public void getFullListing(File rootDir, Vector vFullList) {
    
    try {
      
      if (rootDir.isDirectory()) {
        
        File[] files = rootDir.listFiles();
        
        // listFiles returns null for a folder that cannot be read, which is skipped.
        if (files == null) return;
        
        for (int i = 0; i < files.length; i++) {
          
          if (files[i].isDirectory()) {
            
            getFullListing(files[i], vFullList);
            
          } else {
            
            vFullList.add(files[i]);
          }
        }
      }
      
    } catch (Exception exc) {
      STORAGE.log(Level.SEVERE, "Error getting full listing", exc);
    }
  }
  
  /**
   * <p>Used by administration console to print trace to console.</p>
   * 
   * @param out
   */
  public void print(PrintWriter out) {
    
    Logger logger = STORAGE;
    Level level = null;
    
    // Walks up the logger parents until an explicit level is found, giving the effective level; it
    // remains null only if no ancestor has one.
    while (level == null) {
      level = logger.getLevel();
      if (level == null) {
        logger = logger.getParent();
      }
      if (logger == null) {
        break;
      }
    }
    
    // Print trace state to console
    
    out.println("Storage trace level is: " + (level == null ? "unknown" : level.toString()));
    
    // Print storage resources to console
    
    out.println("Storage Volumes:");
    
    Volume[] volumes = getVolumes();
    
    for (int j = 0; j < volumes.length; j++) {
      
      String vol  = volumes[j].getName();
      String path = volumes[j].getPath();
      
      long size = volumes[j].getSize();
      long used = volumes[j].getUsed();
      
      out.println("'" + vol + "' at '" + path + "', size: " + Long.toString(size) + ", used: " + Long.toString(used));
    }
    
    // Print logical stores to console
    
    out.println("File Stores:");
    
    Store[] stores = getStores();
    
    for (int j = 0; j < stores.length; j++) {
      
      String store = stores[j].getName();
      
      float expires = stores[j].getExpiration();
      
      out.println("'" + store + "' expires in " + Float.toString(expires) + " days");
    }
  }
  
  /**
   * <p>Used by administration console to update the trace log.</p>
   * 
   * @param level
   * @param out
   */
  public void trace(Level level, PrintWriter out) {
    
    // Update logger to requested level
    
    Logger logger = STORAGE;
    logger.setLevel(level);
    
    // Determine which logger is set for effective level
    
    while (level == null) {
      level = logger.getLevel();
      if (level == null) {
        logger = logger.getParent();
      }
      if (logger == null) {
        break;
      }
    }
    
    // Print trace change to console
    
    out.println("storage trace level changed to: " + (level == null ? "unknown" : level.toString()));
    
  }
}
