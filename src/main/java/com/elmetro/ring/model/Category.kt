/*
 * Parcelable category model filled by Gson or built through the secondary constructors, and copied
 * between components through the Parcel constructor and writeToParcel. The JSON title may arrive
 * under either name or title. The read order in the protected constructor must mirror
 * writeToParcel exactly, ending with the image list.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlin.jvm.JvmField

class Category(): Parcelable {

    var id: String = ""
    /**
     * Gson accepts either key. If an object contains both, the one appearing later in the JSON is
     * kept.
     */
    @SerializedName(value = "name", alternate = ["title"])
    var title: String = ""

    var intro: String = ""
    var time: String = ""
    var logo: String = ""
    var cover: String = ""
    var type: String = ""
    var url: String = ""

    var timestamp: String = ""
    var images: List<String> = ArrayList()

    protected constructor(`in`: Parcel): this() {
        id = `in`.readString()
        title = `in`.readString()
        intro = `in`.readString()
        time = `in`.readString()
        logo = `in`.readString()
        cover = `in`.readString()
        type = `in`.readString()
        url = `in`.readString()
        timestamp = `in`.readString()
        // Read last to match writeStringList in writeToParcel, so a list written empty comes back
        // as an empty list.
        images = `in`.createStringArrayList()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(intro)
        dest.writeString(time)
        dest.writeString(logo)
        dest.writeString(cover)
        dest.writeString(type)
        dest.writeString(url)
        dest.writeString(timestamp)
        dest.writeStringList(images)
    }

    constructor(id: String, title: String): this() {
        this.id = id
        this.title = title
    }

    /**
     * Fields not passed here, such as time, cover, url, timestamp and images, keep their empty
     * defaults.
     */
    constructor(id: String, title: String, intro: String, logo: String, type: String): this() {
        this.id = id
        this.title = title
        this.intro = intro
        this.logo = logo
        this.type = type
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {
            override fun createFromParcel(source: Parcel): Category {
                return Category(source)
            }
            override fun newArray(size: Int): Array<Category?> {
                return arrayOfNulls(size)
            }
        }
    }
}
