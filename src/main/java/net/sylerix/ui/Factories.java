package net.sylerix.ui;

import net.sylerix.mdml.Factory;
import net.sylerix.mdml.User;

/**
 * Tree node wrapping a user; the factory list always comes straight from the user.
 */
public class Factories {
//====================================================================
//  Variables
//====================================================================
  public User user;
//====================================================================
//  Methods
//====================================================================
  public Factories(User user) {
    this.user = user;
  }
  public Factory[] getFactories() {
    // Asked of the user each time, so added factories show without rebuilding this node.
    return user.getFactories();
  }
  public String toString() {
    // Fixed tree label for the node.
    return "Factories";
  }
}
