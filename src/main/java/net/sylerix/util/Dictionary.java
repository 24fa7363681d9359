/*
 * Ordered dictionary kept as two parallel Vectors: the key at index i belongs to the value at
 * index i, so every add, removal and clear must change both Vectors together. Lookups scan with
 * equals, and entries stay in the order they were last put, which the index-based accessors
 * expose.
 */
package net.sylerix.util;

import java.util.Enumeration;
import java.util.Vector;

public class Dictionary extends java.util.Dictionary {
     protected Vector keys = new Vector( );
     protected Vector values = new Vector( );

     /**
      * Replacing an existing key removes its pair and appends the new one, so an update moves the
      * entry to the end: keys [a, b] after put(a, x) become [b, a]. Returns the previous value, or
      * null when the key was new.
      */
     public Object put( Object key, Object value ) {
          int idx = keys.indexOf( key );
          Object oldValue = null;
          if ( idx > -1 ) {
               oldValue = values.elementAt( idx );
               keys.removeElementAt( idx );
               values.removeElementAt( idx );
          }
          keys.addElement( key );
          values.addElement( value );
          return oldValue;
     }

     /**
      * A null key finds nothing here, even though put will store one.
      */
     public Object get( Object key ) {
          if ( key == null ) {
               return null;
          }
          int size = keys.size();
          for ( int i = 0; i < size; i++ ) {
               if ( key.equals( keys.elementAt( i ) ) ) {
                    return values.elementAt( i );
               }
          }
          return null;
     }

     public Object remove( Object key ) {
          int idx = keys.indexOf( key );
          if ( idx == -1 ) {
               return null;
          }
          Object obj = values.elementAt( idx );
          keys.removeElementAt( idx );
          values.removeElementAt( idx );
          return obj;
     }

     /**
      * Removes the pair at a position in put order; an index outside 0..size()-1 makes the Vector
      * throw.
      */
     public void remove( int idx ) {
          keys.removeElementAt( idx );
          values.removeElementAt( idx );
     }

     public Enumeration elements( ) {
          return values.elements();
     }

     public Enumeration keys( ) {
          return keys.elements();
     }

     public int size( ) {
          return keys.size();
     }

     public boolean isEmpty( ) {
          if ( size() == 0 ) {
               return true;
          } else {
               return false;
          }
     }

     public void clear( ) {
          values.clear();
          keys.clear();
     }

    /**
     * Returns the key for the target object inside the "values" Vector.
     * <p>NOTE: This class uses two Vectors to hold the key/value pairs
     * and hence this operation is O(n) with "n" being size of the
     * "values" Vector.
     *
     * @param  value  the value of the object to reference
     */
     public Object getKey(Object value)
     {
          // With repeated values, the key of the first matching value in put order is returned.
          int idx = values.indexOf(value);
          if (idx == -1) return null;
          return keys.elementAt(idx);
     }

     public Object getKey(int idx) {
          return keys.elementAt(idx);
     }

     public Object getValue(int idx) {
          return values.elementAt(idx);
     }

     /**
      * Null keys and values are reported as absent even when stored.
      */
     public boolean containsKey(Object key) {
          if (key == null)  return false;
          return keys.contains(key);
     }

     public boolean containsValue(Object value)
     {
          if (value == null)  return false;
          return values.contains(value);
     }


}
