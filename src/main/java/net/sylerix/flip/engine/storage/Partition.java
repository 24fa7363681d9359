package net.sylerix.flip.engine.storage;

import java.io.File;

/**
 * Segment of a volume with associated metrics and utilities.
 */

public class Partition
{
    /**
     * Belongs to one volume and one store; the constructor does not register it with either, so
     * callers must call their addPartition too.
     */
    private Volume volume;    
    private Store store;
    /**
     * Fraction of the volume's size given to this partition.
     */
    protected float load;
    private long used;
    
    public Partition(Volume volume, Store store, float load)
    {
        // Usage starts at zero and changes only through setUsed.
        this.used = 0;
        this.volume = volume;
        this.store = store;
        this.load = load;
    }
    
    /** Get the volume owning this partition */
    public Volume getVolume()
    { return volume; }
    
    /** Get the store owning this partition */
    public Store getStore()
    { return store; }

    /** Get the storage capacity of this Partition in bytes */
    public long getSize()
    { return (long )(load * volume.getSize()); }
    
    /** Get the storage occupied of this Partition in bytes */
    public long getUsed()
    { return used; }
    
    /** Get the available storage remaining in this Partition */
    public long getAvailable()
    { return getSize() - used; }
    
    /** Set the storage in use on this Partition in bytes */
    public void setUsed(long used)
    { this.used = used; }
    
    /**
     * Example: volume path "/vol" and store "media" give "/vol/media"; a trailing separator on the
     * volume path is not doubled.
     */
    public File getPath()
    { 
        String path = volume.getPath();
        if (!path.endsWith(File.separator))
            path += File.separator;
        path += store.getName();
        return new File(path);
    }
    
    /** Get an alias for the path */
    public String getAlias()
    { 
        // Alias always uses "/" regardless of platform separator.
        String path = "/" + volume.getName();
        path += "/" + store.getName();
        return path;
    }
       
    /** Determine if path is within this Partition */
    public boolean contains(File path)
    {
        // Compares File objects without canonicalising, so equivalent paths spelled differently do
        // not match. Only strict descendants count; the partition directory itself returns false.
        File me = getPath();        
        File parent = path.getParentFile();
        while (parent != null)
        {
            if (parent.equals(me))
                return true;
                
            parent = parent.getParentFile();
        }
        return false;
    }
}
