/*
 * Holds one question-and-answer entry as strings that Gson fills from JSON. @SerializedName maps
 * snake_case keys onto the properties, and the unannotated ones are matched by their own names.
 * The class is Parcelable, but an unparcelled copy keeps every field at its empty default.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MgrQuestion : Parcelable {
    var title: String = ""

    var content: String = ""
    /**
     * 回答
     */
    @SerializedName("answer_content")
    var answer: String = ""

    /**
     * Gson fills this from the quest_time key, or from time when the JSON uses that key instead.
     */
    @SerializedName(value = "quest_time", alternate = arrayOf("time"))
    var questTime: String = ""

    @SerializedName("answer_time")
    var answerTime: String = ""

    @SerializedName("praise_num")
    var praiseNum: String = ""

    var status: String = ""

    var avatar: String = ""

    var nickname: String = ""

    @SerializedName("is_praise")
    var isPraise: String = ""

    @SerializedName("is_best")
    var isBest: String = ""

    @SerializedName("quest_id")
    var questionId: String = ""

    @SerializedName("answer_id")
    var answerId: String = ""

    @SerializedName("quest_user_id")
    var questUserId: String = ""

    @SerializedName("is_user")
    var isUser: String = ""

    @SerializedName("rew_num")
    var rewardValue: String = ""

    constructor()


    constructor(parcel: Parcel) : this() {
    }

    // No fields are parcelled; the parcel constructor reads nothing back either.
    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * expects.
     */
    companion object CREATOR : Parcelable.Creator<MgrQuestion> {
        override fun createFromParcel(parcel: Parcel): MgrQuestion {
            return MgrQuestion(parcel)
        }

        override fun newArray(size: Int): Array<MgrQuestion?> {
            return arrayOfNulls(size)
        }
    }
}
