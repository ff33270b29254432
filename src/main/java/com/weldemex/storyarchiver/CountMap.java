package com.weldemex.storyarchiver;

import java.util.HashMap;

/**
 * A HashMap that has extra capabilities for counting the number of times
 * a certain key is referenced or an action is taken.  After creation, 
 * set a key/value pair, i.e. countMap.put ("test", 0).  Then, when a 
 * reference is needed, just increment using countMap.increment ("test").
 * Then, the map will increase the value of "test" by 1.
 * 
 */
public class CountMap <K, V extends Integer> extends HashMap <K, V> {
    /**
     * The cast is unchecked. It holds because Integer is final, so V can only be Integer.
     */
    final Integer oneInt = 1; // An Integer that is equal to one
    final V one = (V) oneInt;

    /**
     * Increments a key's value by 1. If this is the first time the key has
     * been used, a value will be placed into the hashtable with value 1.
     * Otherwise, it increments the value by 1 from the last time the hashtable
     * was used.
     * 
     * @param key The key to be incremented
     */
    public void increment (K key) {
        // A missing key, or a key mapped to null, starts at 1 instead of being incremented.
        if (this.get(key) == null) {
            this.put (key, this.one);
        } else {
            V value = this.get (key);
            Integer newVal = value.intValue() + 1;
            this.put(key, (V) newVal);
        }
    }
    
    
}
