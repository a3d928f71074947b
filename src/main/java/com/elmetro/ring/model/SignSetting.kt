/*
 * Gson model of a user's check-in settings. Every field is a String with an explicit
 * @SerializedName, so Kotlin names such as gender and settingId can differ from their JSON keys.
 */
package com.elmetro.ring.model

import com.google.gson.annotations.SerializedName

class SignSetting {
    @SerializedName("id")
    var settingId: String = ""
    @SerializedName("birthday")
    var birthday: String = ""
    @SerializedName("sex")
    var gender: String = ""
    @SerializedName("emotion_state")
    var emotionState: String = ""
    @SerializedName("long_term_love")
    var longTermLove: String = ""
    @SerializedName("love_nickname")
    var loveNickname: String = ""
    @SerializedName("next_meet_time")
    var nextMeetTime: String = ""
}
