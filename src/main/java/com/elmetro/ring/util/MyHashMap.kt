/*
 * Wraps a String HashMap whose put returns this for chained calls.
 */
package com.elmetro.ring.util

class MyHashMap {
    var map = HashMap<String, String>()

    fun put(key: String, value: String): MyHashMap {
        map.put(key, value)
        return this
    }
}
