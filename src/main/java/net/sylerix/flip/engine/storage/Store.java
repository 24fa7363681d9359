package net.sylerix.flip.engine.storage;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.sylerix.mdml.MdmlException;

/**
 * A store is a logical grouping of file-based metrics and utilities.
 * It is a collection of like data that is spread over one or more partitions.
 */

public class Store
{
    private String name;
    private String description;    
    /**
     * Expiry periods in days; fractions are allowed.
     */
    private float expires;
    private float failedExpires;
    private Vector partitions;
    
    public Store(String name, String description, float expires, float failedExpires)
    {
        this.partitions = new Vector();
        this.name = name;
        this.description = description;
        this.expires = expires;
        this.failedExpires = failedExpires;
    }
    
    /** Get this Store as an MDML structure */
    public net.sylerix.mdml.Store getStore() throws MdmlException
    {
            net.sylerix.mdml.Store mStore = new net.sylerix.mdml.Store();
            mStore.setName(getName());
            mStore.setDescription(getDescription());
            mStore.addParameter("expires", "Expiration", Float.toString(getExpiration()));
            return mStore;
    }
    
    /** Get short name of Store */
    public String getName()
    { return name; }
    
    /** Get descriptive name of Store */
    public String getDescription()
    { return description; }

    /**
     * Get Store expiration in days */
    public float getExpiration()
    { return expires; }

    /**
     * Get failed Store expiration in days */
    public float getFailedExpiration()
    { return failedExpires; }
    
    /**
     * Calculate expiration date for this Store from the given base date */
    public Date getExpirationDate(Date base)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(base);
        // Days are converted to seconds: 1.5 days adds 129600 seconds. The int cast limits this to
        // about 24855 days.
        cal.add(Calendar.SECOND, (int ) (expires * 24 * 60 * 60));
        return cal.getTime();
    }
        
    /** Gets the partition for a given path */
    public Partition getPartition(File path)
    {
        // Returns the first matching partition in insertion order, or null when none contains the
        // path.
        Partition partitions[] = getPartitions();
        for (int p = 0; p < partitions.length; p++)
        {
            if (partitions[p].contains(path))
                return partitions[p];
        }
        return null;
    }

    /** Gets all assigned partitions */
    public Partition[] getPartitions()
    {
        // Copies into a new array so callers can iterate without seeing later additions.
        Partition partitions[] = new Partition[this.partitions.size()];
        this.partitions.copyInto(partitions);
        return partitions;
    }
    
    /** Add a Partition to this Store */
    public void addPartition(Partition partition)
    { partitions.addElement(partition); }
    
    /** Checks to see if the given path is in this Store */
    public boolean contains(File subdir)
    {
        Partition p[] = getPartitions();
        for (int i = 0; i < p.length; i++)
        {
            if (p[i].contains(subdir))
                return true;
        }
        return false;
    }
}
