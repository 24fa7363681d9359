/*
 * Wraps a Product so its protocols can be listed as destinations, with toString fixed to the label
 * "Destinations".
 */
package net.sylerix.ui;

import net.sylerix.mdml.Product;
import net.sylerix.mdml.Protocol;

public class Destinations
{
  public Product product;
  
  public Destinations(Product product)
  {
    this.product = product;
  }

  public Protocol[] getDestinations()
  {
    return product.getProtocols();
  }
  
  public String toString()
  {
    return "Destinations";
  }
}
