/*
 * Bounded blocking queue over a Vector whose capacity is the bound: put waits while the Vector is
 * full and get waits while it is empty, each waking the other through notifyAll on the queue's
 * monitor. get removes the element with the lowest priority number rather than the oldest, using
 * Message priorities and treating other objects as 0. resize only grows the bound, and adjust and
 * print report the capacity to a writer.
 */
package net.sylerix.util;

import java.io.PrintWriter;
import java.util.Vector;

import net.sylerix.mdml.Message;

public class Queue implements Printable, Adjustable {
     private String name = null;
     private Vector queue;
     private int maximum = 0;

     /**
      * The initial capacity is the bound; with 0, put waits until resize grows it.
      */
     public Queue( int numberOfElements ) {
          queue = new Vector( numberOfElements );
     }

     /**
      * A timeout of 0 waits until an element arrives; a positive timeout returns null if the queue
      * is still empty after one wait. Interrupts are ignored.
      */
     public synchronized Object get( int timeout ) {
          while ( queue.size() == 0 ) {
               try {
                    this.wait( timeout );
               } catch ( InterruptedException e ) {}

               if ( ( timeout > 0 ) && ( queue.size() == 0 ) ) {
                    return null;
               }
          }

          // Picks the smallest priority value, keeping the earliest on ties: priorities [3, 1, 1]
          // select the element at index 1.
          Object target = queue.get( 0 );
          Object candidate = null;
          int base_priority = getPriority( target );
          int candidate_priority = 0;

          // The scan stops at the first null slot.
          for ( int i = 0; i < queue.size() - 1; i++ ) {
               candidate = queue.get( i + 1 );
               if ( candidate == null ) {
                    break;
               }
               candidate_priority = getPriority( candidate );
               if ( candidate_priority < base_priority ) {
                    target = candidate; // Got higher priority element
                    base_priority = candidate_priority;
               }
          }

          // Removes by equals, so the first element equal to the chosen one is taken out.
          queue.remove( target );
          // Wakes producers blocked in put now that a slot is free.
          notifyAll();
          return target;
     }

     public synchronized Object get( ) {
          return get( 0 );
     }

     protected int getPriority( Object target ) {
          if ( target instanceof Message ) {
               return ( (Message) target ).getPriority();
          } else {
               return 0;
          }
     }

     public synchronized void put( Object object ) {
          // The Vector never grows past its capacity because put waits here, so capacity acts as
          // the size limit.
          while ( queue.size() >= queue.capacity() ) {
               try {
                    this.wait();
               } catch ( InterruptedException e ) {}
          }
          queue.addElement( object );
          notifyAll();
     }

     public synchronized void resize( int capacity ) {
          // A capacity not above the current element count is ignored, so the queue never shrinks.
          if ( capacity <= queue.size() ) {
               return;
          }

          // The elements move to a Vector of exactly the new capacity, so put can fill the added
          // room and no more.
          Vector grown = new Vector( capacity );
          grown.addAll( queue );
          queue = grown;
          notifyAll();
     }

     public void print( PrintWriter writer ) {
          writer.println( "capacity(" + queue.capacity() );
     }

     /**
      * Reads the capacity before and after resize, so a refused shrink reports the same number
      * twice.
      */
     public void adjust( int capacity, PrintWriter writer ) {
          int old_capacity = queue.capacity();
          resize( capacity );

          writer.println( "resized from " + old_capacity + " to " + queue.capacity() );
     }
}
