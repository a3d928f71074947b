/*
 * Models a story that Gson can fill from JSON and that can be passed between Android components as
 * a Parcelable. The Parcel constructor reads the eight strings in exactly the order writeToParcel
 * writes them, so both lists must change together.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Story() : Parcelable {

    var id: String = ""

    var title: String = ""  //故事标题

    @SerializedName("sub_title")
    var subTitle: String = ""  //故事子标题

    var cover: String = ""     //封面

    var url: String = ""

    @SerializedName("user_id")
    var userId: String = ""

    /**
     * Filled from the source_description JSON key, not from a key named nickname.
     */
    @SerializedName("source_description")
    var nickname: String = ""

    var avatar: String = ""

    /**
     * Reads the fields back in the order writeToParcel wrote them.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        subTitle = parcel.readString()
        cover = parcel.readString()
        url = parcel.readString()
        userId = parcel.readString()
        nickname = parcel.readString()
        avatar = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeString(cover)
        parcel.writeString(url)
        parcel.writeString(userId)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Story> {
        override fun createFromParcel(parcel: Parcel): Story {
            return Story(parcel)
        }

        override fun newArray(size: Int): Array<Story?> {
            return arrayOfNulls(size)
        }
    }
}
