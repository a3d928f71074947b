/*
 * Holds one user's check-in summary parsed by Gson. Three fields take renamed JSON keys through
 * @SerializedName, and the rest match by name.
 */
package com.elmetro.ring.model

import com.google.gson.annotations.SerializedName

class SignCardBean {
    var userId: String = ""
    var nickname: String = ""
    var avatar: String = ""
    @SerializedName("total_daka_day")
    var grandtotal: String = ""
    var tips: String = ""
    @SerializedName("serial_daka_day")
    var continueDay: String = ""
    @SerializedName("praise_num")
    var praiseNum: String = ""
}
