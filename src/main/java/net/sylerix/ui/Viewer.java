package net.sylerix.ui;

/**
 * Receiver of refresh requests. The two structure calls differ in scope: the whole hierarchy
 * versus the current branch.
 */
public interface Viewer
{
    /**
     * Instructs the viewer to refresh the whole structure for a changed hierarchy.
     */
    public void parentStructureChanged();
    /**
     * Instructs the viewer to refresh current branch for a changed hierarchy.
     */
    public void childStructureChanged();
    /**
     * Instructs the viewer to refresh current value for a changed object.
     */    
    public void attributeChanged(Object object);
}
