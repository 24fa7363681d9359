package net.sylerix.flip.engine.storage;

import java.util.Vector;

/** Volume of Storage consisting of multiple Partitions. */

public class Volume
{
    private String name;
    private String path;
    private String username;
    private String password;
    /**
     * Total bytes; partition sizes are fractions of this value.
     */
    private long size;
    private Vector partitions;
    
    public Volume(String name, String path, long size, String username, String password)
    {
        this.name = name;
        this.path = path;
        this.size = size;
        this.username = username;
        this.password = password;
        this.partitions = new Vector();
    }
    
    /** Adds the partition to the volume */
    public void addPartition(Partition partition)
    { partitions.addElement(partition); }
    

    /** Returns the name of the volume */
    public String getName()
    { return name; }
    
    /** Returns the path of the volume */
    public String getPath()
    { return path; }

    /** Returns the size of the volume */
    public long getSize()
    { return size; }

    /** Returns the total used capacity from all the partitions in this volume */
    public long getUsed()
    {
        // Sum of what partitions report via setUsed, not a measurement of the disk.
        long total = 0;
        Partition[] p = getPartitions();
        for (int i = 0; i < p.length; i++)
            total += p[i].getUsed();
        return total;
    }

    /** Returns the remaining capacity of the volume  */
    public long getAvailable()
    { return size - getUsed(); }
    
    /** Returns the network username */
    public String getUsername()
    { return username; }

    /** Returns the network password */
    public String getPassword()
    { return password; }

    /** Return the array of partitions for this volume */
    public Partition[] getPartitions()
    {
        // Returns a copy; changing the array does not alter the volume.
        Partition[] p = new Partition[partitions.size()];
        partitions.copyInto(p);
        return p;
    }
}
