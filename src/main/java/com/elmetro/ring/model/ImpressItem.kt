/*
 * Holds one impression entry with cover, avatar, coordinates, place text, time and title. Gson
 * fills it from JSON through the SerializedName keys, and it travels between Android components as
 * a Parcelable.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class ImpressItem : Parcelable {
    var id: String = ""
    @SerializedName("cover")
    var picUrl: String = ""
    @SerializedName("avatar")
    var headUrl: String = ""
    @SerializedName("latitude")
    var lat: String = "0"
    @SerializedName("longitude")
    var lng: String = "0"
    @SerializedName("coordinate")
    var address: String = ""
    var time: String = ""
    var title: String = ""

    override fun toString(): String {
        // Lists all eight fields separated by semicolons, beginning with id.
        return "$id;${picUrl};${headUrl};${lat};${lng};${address};${time};${title}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // picUrl is written before id, and the Parcel constructor reads in that same order;
        // swapping either side alone would put the cover URL into id.
        dest.writeString(this.picUrl)
        dest.writeString(this.id)
        dest.writeString(this.headUrl)
        dest.writeString(this.lat)
        dest.writeString(this.lng)
        dest.writeString(this.address)
        dest.writeString(this.time)
        dest.writeString(this.title)
    }

    constructor()

    protected constructor(`in`: Parcel) {
        this.picUrl = `in`.readString()
        this.id = `in`.readString()
        this.headUrl = `in`.readString()
        this.lat = `in`.readString()
        this.lng = `in`.readString()
        this.address = `in`.readString()
        this.time = `in`.readString()
        this.title = `in`.readString()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ImpressItem> = object : Parcelable.Creator<ImpressItem> {
            override fun createFromParcel(source: Parcel): ImpressItem {
                return ImpressItem(source)
            }

            override fun newArray(size: Int): Array<ImpressItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
