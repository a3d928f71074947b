/*
 * Mutable event whose constructor sets only name, key and data; title, content, payload and result
 * stay null until assigned.
 */
package com.elmetro.ring.activity.main.event

class DrEvent(name: String? = null, key: String? = null, data: Any? = null) {
    var name:String? = null
    var key: String? = null
    var title:String? = null
    var content: String? = null
    var data: Any? = null
    var payload:Any? = null
    var result: Any? = null
    init {
        this.name = name
        this.key = key
        this.data = data
    }
}
