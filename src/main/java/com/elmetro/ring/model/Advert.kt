/*
 * Parcelable ad model whose pic field is filled by Gson from the JSON key img. writeToParcel and
 * the CREATOR must read and write fields in the same order, with resId last.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

class Advert(): Parcelable {

    var resId: Int = 0
    var id: String = ""
    var title: String = ""
    @SerializedName("img")
    var pic: String = ""
    var description: String = ""
    var url: String = ""

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(pic)
        dest.writeString(description)
        dest.writeString(url)
        // resId is written last as an int, and createFromParcel reads it last too, so any added
        // field must be appended at the same position in both places.
        dest.writeInt(resId)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Advert> = object : Parcelable.Creator<Advert> {
            override fun createFromParcel(source: Parcel): Advert {
                return Advert().apply {
                    id = source.readString()
                    title = source.readString()
                    pic = source.readString()
                    description = source.readString()
                    url = source.readString()
                    resId = source.readInt()
                }
            }

            override fun newArray(size: Int): Array<Advert?> {
                return arrayOfNulls(size)
            }
        }
    }
}
