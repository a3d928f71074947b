/*
 * Carries one information item, with its id, title, intro, logo, cover, type, link, two time
 * fields and image list, and moves it across Android components as a Parcelable. The nine strings
 * go out first and the image list last, and the Parcel constructor reads them back in that exact
 * order. The two extra constructors fill only some fields and leave the rest as empty strings and
 * an empty image list.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

class Info : Parcelable {
    var infoId: String = ""
    var infoTitle: String = ""
    var intro: String = ""
    var time: String = ""
    var logo: String = ""
    var cover: String = ""
    var type: String = ""
    var url: String = ""
    var timestamp: String = ""
    var images: MutableList<String> = mutableListOf()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.infoId)
        dest.writeString(this.infoTitle)
        dest.writeString(this.intro)
        dest.writeString(this.time)
        dest.writeString(this.logo)
        dest.writeString(this.cover)
        dest.writeString(this.type)
        dest.writeString(this.url)
        dest.writeString(this.timestamp)
        // Image URLs are written as a string list, matched by createStringArrayList when reading.
        dest.writeStringList(this.images)
    }

    constructor()

    protected constructor(`in`: Parcel) {
        this.infoId = `in`.readString()
        this.infoTitle = `in`.readString()
        this.intro = `in`.readString()
        this.time = `in`.readString()
        this.logo = `in`.readString()
        this.cover = `in`.readString()
        this.type = `in`.readString()
        this.url = `in`.readString()
        this.timestamp = `in`.readString()
        this.images = `in`.createStringArrayList()
    }

    /**
     * time, cover, url and timestamp stay empty with this constructor.
     */
    constructor(infoId: String, infoTitle: String, intro: String,
                logo: String, type: String) {
        this.infoId = infoId
        this.infoTitle = infoTitle
        this.intro = intro
        this.logo = logo
        this.type = type
    }

    /**
     * Only id and title are set; every other field keeps its default.
     */
    constructor(infoId: String, infoTitle: String) {
        this.infoId = infoId
        this.infoTitle = infoTitle
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Info> = object : Parcelable.Creator<Info> {
            override fun createFromParcel(source: Parcel): Info {
                return Info(source)
            }

            override fun newArray(size: Int): Array<Info?> {
                return arrayOfNulls(size)
            }
        }
    }
}
