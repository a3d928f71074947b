/*
 * Plain holder for one check-in date and time, both as strings.
 */
package com.elmetro.ring.model

class SignDay {
    var date: String = ""
    var time: String = ""
}
