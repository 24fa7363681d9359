package net.sylerix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that is one-to-one in both directions: each key has one value and each value one key, so
 * it is looked up either way. Putting a pair drops any pair with the same key or the same value.
 */
public class OneToOneMap<K, V> {
     private Map<K, V> values = new HashMap<K, V>();
     private Map<V, K> keys = new HashMap<V, K>();

     public void put( K key, V value ) {
          // Clears the key's old value from the reverse map. Example: after put(a,1) and put(b,2),
          // put(a,2) drops a-1 and b-2 and leaves only a-2.
          keys.remove( values.remove( key ) );
          // Clears the value's old key, so the value never has two keys.
          values.remove( keys.remove( value ) );
          values.put( key, value );
          keys.put( value, key );
     }

     public boolean containsKey( Object key ) {
          return values.containsKey( key );
     }

     public V valueForKey( K key ) {
          return values.get( key );
     }

     public boolean containsValue( Object value ) {
          return keys.containsKey( value );
     }

     public K keyForValue( V value ) {
          return keys.get( value );
     }
}
