/*
 * Logger offers static-callable entry points around a shared, mutable tag. log and logDebug (and
 * its alias d) pass that tag on to tagged variants, which return at once on null input, and
 * @JvmStatic lets Java call them without INSTANCE.
 */
package com.elmetro.ring.util

object Logger {
    var tag = "DRZ ****** "

    @JvmStatic
    fun log(s: String?) {
        logTagged(tag, s)
    }

    @JvmStatic
    fun logTagged(tag: String, s: String?) {
        if (s == null) {
            return
        }
        if (s.isEmpty()) {
        }
    }

    @JvmStatic
    fun logMessage(msg: String) {
        logVarargs(tag, msg)
    }

    @JvmStatic
    fun logVarargs(tag: String, vararg msg: Any) {
    }

    @JvmStatic
    fun logMap(map: Any) {
    }

    @JvmStatic
    fun logDebug(s: String?) {
        logIfPresent(tag, s)
    }

    @JvmStatic
    fun d(s: String?) = logDebug(s)

    @JvmStatic
    fun logIfPresent(tag: String, s: String?) {
        if (s == null) {
            return
        }
        if (s.isEmpty()) {
        }
    }

    @JvmStatic
    fun logNonEmpty(msg: String) {
        if (msg.isEmpty()) {
        }
    }

    @JvmStatic
    fun logLazy(msg: () -> String) {
        
    }
}
