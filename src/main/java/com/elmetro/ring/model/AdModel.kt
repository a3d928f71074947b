/*
 * Plain holder of ad fields, each defaulting to an empty string.
 */
package com.elmetro.ring.model

class AdModel {
    var id: String = ""
    var purl: String = ""
    var url: String = ""
    var img: String = ""
    var title: String = ""
}
