/*
 * Wraps an mdml Container, passing name and alias lookups through to it, while toString always
 * gives the fixed label "Metafiles".
 */
package net.sylerix.ui;

import net.sylerix.mdml.Alias;
import net.sylerix.mdml.Container;

public class Aliases
{
public Container container;

public Aliases(Container container)
{
this.container = container;
}

public Alias[] getAliases()
{
return container.getAliases();
}

public String getName() { return container.getName(); }

public String toString() { return "Metafiles"; }

}
