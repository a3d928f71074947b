/*
 * Plain holder pairing an id with a content string, both starting empty.
 */
package com.elmetro.ring.model

class ImpressClassicBean{
    var id: String = ""
    var content: String = ""
}
