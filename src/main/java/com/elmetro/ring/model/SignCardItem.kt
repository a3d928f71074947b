/*
 * Gson model for one check-in record with several renamed JSON keys. buttonList starts empty, so
 * it is not null when the JSON leaves out btn_list.
 */
package com.elmetro.ring.model

import com.google.gson.annotations.SerializedName

class SignCardItem {
    var time: String? = null
    var id: String? = null
    @SerializedName("daka_type")
    var type: String? = null
    @SerializedName("ta_nickname")
    var taNickName: String? = null
    @SerializedName("ta_userid")
    var taUserID: String? = null
    var content: String? = null
    var tips: String? = null
    var url: String? = null
    @SerializedName("btn_list")
    var buttonList: ArrayList<Topic> = ArrayList()
}
