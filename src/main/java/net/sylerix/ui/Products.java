/*
 * Wraps a Factory so its product list can be handled as its own object; getProducts asks the
 * factory again on every call, and toString gives the fixed label "Products".
 */
package net.sylerix.ui;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.Product;

public class Products {
//====================================================================
//  Variables
//====================================================================
  public Factory factory;
//====================================================================
//  Methods
//====================================================================
  public Products(Factory factory) {
    this.factory = factory;
  }
  public Product[] getProducts() {
    return factory.getProducts();
  } 
  public String toString() {
    return "Products";
  }
}
