package com.elmetro.ring.annotation

/**
 * Marks classes and members a code shrinker must keep under their own names, such as the methods
 * that page scripts call on a JavaScript interface.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
annotation class NotProguard
