package net.sylerix.util;

import java.io.PrintWriter;
import java.util.logging.Level;

/**
 * Interface to standardize trace functions
 */
public interface Traceable {

    /**
     * Writes trace output at the given level to the writer.
     */
    public void trace(Level traceLevel, PrintWriter writer);

}
