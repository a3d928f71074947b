/*
 * Gson model for one friend in the check-in list. Counts and flags such as signTogether and
 * isRemind are kept as strings, not parsed into numbers or booleans.
 */
package com.elmetro.ring.model

import com.google.gson.annotations.SerializedName

class SignFriend {
    var avatar: String = ""
    var nickname: String = ""
    var time: String = ""
    var id: String = ""
    @SerializedName("user_id")
    var userId: String = ""
    @SerializedName("common_days")
    var signTogether: String = ""//一起打卡天数
    @SerializedName("is_remind")
    var isRemind: String = ""
    @SerializedName("is_praise")
    var isPraise: String = ""
    var sort: String = ""
}
