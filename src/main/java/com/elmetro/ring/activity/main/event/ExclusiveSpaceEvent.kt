/*
 * Immutable holder of a nullable name and description plus a non-null status.
 */
package com.elmetro.ring.activity.main.event

class ExclusiveSpaceEvent (val name: String?, val description: String?, val status: Int)
