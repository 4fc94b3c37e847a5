/*
 * Stand-in for the essence RMI library, which no registry serves: a keyed pool of values, with
 * just the members this project calls.
 */
package org.freshvanilla.utils;

public interface Factory<K, V> {

    /** A value for key, reused from the pool or newly made. */
    V acquire(K key) throws Exception;

    /** Gives a value back to the pool once its user is done with it. */
    void recycle(V value);
}
