/*
 * Counting semaphore on its own monitor: current is the number of free permits, capacity the
 * intended total, and minimum the lowest value current has reached. take waits for a free permit
 * and give returns permits with notifyAll; tryToTake never waits. fill and empty wait until all
 * permits are back or all are out, and resize changes the total by shifting current by the same
 * amount, so permits already taken stay counted.
 */
package net.sylerix.util;

import java.io.PrintWriter;

public class Semaphore implements Adjustable, Printable {
     private String name;
     private int capacity = 0;
     private int current = 0;
     private int minimum = 0;

     /**
      * Starts with every permit free and the low mark at the full count.
      */
     public Semaphore( int initial ) {
          capacity = initial;
          current = capacity;
          minimum = capacity;
     }

     public int size( ) {
          return capacity;
     }

     public synchronized int current( ) {
          return current;
     }

     public synchronized int minimum( ) {
          return minimum;
     }


     /**
      * Waits until every permit is back, rechecking after each notifyAll from give or resize.
      */
     public synchronized void fill( ) {
          while ( current < capacity ) {
               try {
                    this.wait();
               } catch ( InterruptedException e ) {}
          }
     }

     public synchronized void empty( ) {
          while ( current > 0 ) {
               try {
                    this.wait();
               } catch ( InterruptedException e ) {}
          }
     }

     public synchronized void take( ) {
          // Blocks while no permit is free; interrupts are ignored and the wait continues.
          while ( current <= 0 ) {
               try {
                    this.wait();
               } catch ( InterruptedException e ) {}
          }
          --current;
          if ( current < minimum ) {
               minimum = current;
          }
     }

     public synchronized void give( ) {
          ++current;
          notifyAll();
     }

     /**
      * Adds k permits at once with no upper bound, so current may exceed capacity.
      */
     public synchronized void give( int k ) {
          current += k;
          notifyAll();
     }

     public synchronized boolean tryToTake( ) {
          if ( current > 0 ) {
               --current;
               if ( current < minimum ) {
                    minimum = current;
               }
               return true;
          } else {
               return false;
          }
     }

     /**
      * All or nothing: with current 2, tryToTake(3) takes none and returns false.
      */
     public synchronized boolean tryToTake( int k ) {
          if ( current >= k ) {
               current -= k;
               if ( current < minimum ) {
                    minimum = current;
               }
               return true;
          } else {
               return false;
          }
     }

     /**
      * Shifting current by the change keeps taken permits counted: capacity 4 with current 1,
      * resized to 2, gives current -1, so take waits until two permits are given back. The low
      * mark follows current down.
      */
     public synchronized void resize( int initial ) {
          current += initial - capacity;
          capacity = initial;
          if ( current < minimum ) {
               minimum = current;
          }
          notifyAll();
     }

     public void print( PrintWriter writer ) {
          writer.println(
                 "capacity(" +
                 capacity +
                 "):current(" +
                 current +
                 "):minimum(" +
                 minimum + ")" );
     }

     public void adjust( int capacity, PrintWriter writer ) {
          int old_capacity = this.capacity;
          resize( capacity );
          writer.println( "resized from " + old_capacity + " to " + this.capacity );
     }
}
