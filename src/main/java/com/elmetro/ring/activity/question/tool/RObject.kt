/*
 * Plain holder for a tagged object: prefix, text and extra data.
 */
package com.elmetro.ring.activity.question.tool

class RObject {
    var prefix: String = "#"
    var text: String = ""
    var extra: String = ""
}
