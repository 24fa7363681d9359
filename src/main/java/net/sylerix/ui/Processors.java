/*
 * Wraps a Factory so its processors can be listed under the fixed label that toString returns.
 */
package net.sylerix.ui;

import net.sylerix.mdml.Factory;

public class Processors
{
    public Factory factory;
    
    public Processors(Factory factory)
    {
        this.factory = factory;
    }
    
    public net.sylerix.mdml.Process[] getProcessors()
    {
        return factory.getProcessors();
    }
    
    public String toString()
    {
        return "Process/Analyze";
    }
}
