package net.sylerix.episode.enginectrl;

/**
 * Node parameters. Static node info.
 */

public class PWNode {

    /**
     * Creates a node description from its individual parameters.
     */
    public PWNode(
            String name, int nodeID, int startTime,
            int ownerID, String nodeisa,
            int numcpu, long cpufreq, long busfreq,
            long physmem) {
        // Only the references are stored; no field is validated, so a null name or nodeisa is kept
        // and later returned unchanged by the getters.
        this.nodeID = nodeID;
        this.startTime = startTime;
        this.ownerID = ownerID;
        this.numcpu = numcpu;
        this.cpufreq = cpufreq;
        this.busfreq = busfreq;
        this.physmem = physmem;

        this.name = name;
        this.nodeisa = nodeisa;

    }

    /**
     * Copy ctor.
     * @param rhs Reference object to copy from.
     */
    public PWNode(PWNode rhs) {
        // Copies through the accessors rather than the fields, so a subclass that overrides them
        // decides what is copied.
        nodeID = rhs.nodeID();
        startTime = rhs.startTime();
        ownerID = rhs.ownerID();
        numcpu = rhs.numcpu();
        cpufreq = rhs.cpufreq();
        busfreq = rhs.busfreq();
        physmem = rhs.physmem();
        // The strings are shared with rhs, which is harmless because String is immutable.
        name   = rhs.name();
        nodeisa = rhs.nodeisa();
}

    /**
     * @return node's identifier
     */
    public int nodeID()
    {
        // Plain accessors with no setters; the fields are package-private, so only code in this
        // package can change a node after construction.
        return nodeID;
    }


    /**
     * @return node's start time
     */
    public int startTime()
    {
        return startTime;
    }


    /**
     * @return node's owner identifier
     */
    public int ownerID()
    {
        return ownerID;
    }


    /**
     * @return number of CPUs installed in node
     */
    public int numcpu()
    {
        return numcpu;
    }


    /**
     * @return Node's CPU frequency
     */
    public long cpufreq()
    {
        return cpufreq;
    }


    /**
     * @return Node's BUS  frequency
     */
    public long busfreq()
    {
        return busfreq;
    }


    /**
     * @return size of installed RAM
     */
    public long physmem()
    {
        return physmem;
    }


    /**
     * @return Node's instruction set
     */
    public String nodeisa()
    {
        return nodeisa;
    }

    /**
     * @return Node's name
     */
    public String name()
    {
        return name;
    }



    //--------------- STATE VARIABLES --------------------------

        // node's identifier

    int                         nodeID;

        // node's start time

    int                         startTime;

        // Node's owner's identifier

    int                         ownerID;

        // Number of CPUs installed in node

    int                         numcpu;

        // Node's CPU frequency

    long                        cpufreq;

        // Node's BUS frequency

    long                        busfreq;

        // size of installed RAM

    long                        physmem;
    // node's name
    String                      name;
    // Node's instruction set
    String                      nodeisa;

}
