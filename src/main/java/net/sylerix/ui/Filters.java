/*
 * Wraps a container, hands its filters straight through, and names itself by the fixed label
 * "Filters".
 */
package net.sylerix.ui;

import net.sylerix.mdml.Container;
import net.sylerix.mdml.Filter;

public class Filters 
	{
	public Container container = null;
	
	public Filters(Container cont)
		{
		container = cont;
		}
	
	public Filter[] getFilters()
		{
		return container.getFilters();
		}
		
	public String toString()
		{
		return "Filters";
		}
	}
