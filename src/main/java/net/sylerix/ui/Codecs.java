/*
 * Wraps a Container so its codecs and name can be read through one object, while toString always
 * gives the fixed label "Codecs".
 */
package net.sylerix.ui;

import net.sylerix.mdml.Codec;
import net.sylerix.mdml.Container;

public class Codecs
{
  public Container container;
  
  public Codecs(Container container)
  {
    this.container = container;
  }

  public Codec[] getCodecs()
  {
    return container.getCodecs();
  }
  
  public String getName()
  {
    return container.getName();
  }
  
  public String toString()
  {
    return "Codecs";
  }
}
