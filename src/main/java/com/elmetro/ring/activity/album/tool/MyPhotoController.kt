/*
 * Lazily created process-wide holder of a String map cache, reached through getInstance and
 * emptied only by clearCache.
 */
package com.elmetro.ring.activity.album.tool

class MyPhotoController {
    var cache: MutableMap<String?, String> = HashMap()
    fun clearCache() {
        cache.clear()
    }

    companion object {
        private var instance: MyPhotoController? = null
        fun getInstance(): MyPhotoController {
            if (null == instance) {
                instance = MyPhotoController()
            }
            return instance!!
        }
    }
}
