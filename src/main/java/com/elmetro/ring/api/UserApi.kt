/*
 * An empty singleton object that declares no members or API calls.
 */
package com.elmetro.ring.api

object UserApi {
}
