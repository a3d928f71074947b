/*
 * Holds one photo entry that Gson fills from JSON and that Android passes between components as a
 * Parcel. writeToParcel writes its seven strings in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so the two lists must change
 * together.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

class PhotoItem() : Parcelable {
    /**
     * Parceled fourth, after des, though declared first.
     */
    @SerializedName("created_time") var date = ""
    var id = ""
    var url = ""
    var des = ""
    var shareUrl = ""
    @SerializedName("group_des") var groupDes = ""
    @SerializedName("s_url") var sUrl = ""

    protected constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        url = parcel.readString()
        des = parcel.readString()
        date = parcel.readString()
        shareUrl = parcel.readString()
        groupDes = parcel.readString()
        sUrl = parcel.readString()
    }

    /**
     * Each of five fields gets a trailing semicolon, so id 7, date d, des x, url u and shareUrl s
     * give 7;d;x;u;s; while groupDes and sUrl are omitted.
     */
    override fun toString(): String {
        return "$id;$date;$des;$url;$shareUrl;"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(url)
        dest.writeString(des)
        dest.writeString(date)
        dest.writeString(shareUrl)
        dest.writeString(groupDes)
        dest.writeString(sUrl)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PhotoItem> = object : Parcelable.Creator<PhotoItem> {
            override fun createFromParcel(source: Parcel): PhotoItem {
                return PhotoItem(source)
            }

            override fun newArray(size: Int): Array<PhotoItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
