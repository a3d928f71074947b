/*
 * Holds a user's creation counts and unread flags as strings with "0" defaults, filled by Gson
 * from the snake_case keys and passed between components as a Parcelable. The parcel carries the
 * seven counts first and the two unread flags last. That order differs from the declaration order,
 * but reading and writing use the same one.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CreationMessage() : Parcelable {
    @SerializedName("is_message")
    var unreadMessage = "0"
    @SerializedName("is_special_column")
    var unreadColumnMessage = "0"

    @SerializedName("quest_num")
    var questionNum = "0"
    @SerializedName("answer_num")
    var answerNum = "0"
    @SerializedName("post_num")
    var postNum = "0"
    @SerializedName("active_num")
    var activeNum = "0"
    @SerializedName("follow_num")
    var followNum = "0"
    @SerializedName("topic_content_num")
    var topicContentNum = "0"
    @SerializedName("special_column_num")
    var specialColumnNum = "0"



    /**
     * The Parcel stores values by position rather than by name, so any change to this order must
     * be mirrored in writeToParcel.
     */
    constructor(parcel: Parcel) : this() {
        questionNum = parcel.readString()
        answerNum = parcel.readString()
        postNum = parcel.readString()
        activeNum = parcel.readString()
        followNum = parcel.readString()
        topicContentNum = parcel.readString()
        specialColumnNum = parcel.readString()
        unreadMessage = parcel.readString()
        unreadColumnMessage = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(questionNum)
        parcel.writeString(answerNum)
        parcel.writeString(postNum)
        parcel.writeString(activeNum)
        parcel.writeString(followNum)
        parcel.writeString(topicContentNum)
        parcel.writeString(specialColumnNum)
        parcel.writeString(unreadMessage)
        parcel.writeString(unreadColumnMessage)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion named CREATOR becomes the static field Android uses to rebuild instances.
     * newArray returns a null-filled array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<CreationMessage> {
        override fun createFromParcel(parcel: Parcel): CreationMessage {
            return CreationMessage(parcel)
        }

        override fun newArray(size: Int): Array<CreationMessage?> {
            return arrayOfNulls(size)
        }
    }
}
