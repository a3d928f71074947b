/*
 * Describes a photo album by title, photo count, cover path, id, description and URL, all kept as
 * strings, and lets it pass through a Parcel. The Parcel constructor, called by CREATOR, reads the
 * six strings in the order writeToParcel writes them.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

class PhotoAlbum : Parcelable {

    var title = ""
    var photoNum = ""
    var frontPath = ""
    var id = ""
    var des = ""
    var albumUrl = ""

    constructor()

    protected constructor(`in`: Parcel) {
        title = `in`.readString()
        photoNum = `in`.readString()
        frontPath = `in`.readString()
        id = `in`.readString()
        des = `in`.readString()
        albumUrl = `in`.readString()
    }

    /**
     * Takes id first even though title is the first property, and leaves albumUrl at its empty
     * default.
     */
    constructor(id: String, title: String, photoNum: String, frontPath: String, des: String) {
        this.title = title
        this.photoNum = photoNum
        this.frontPath = frontPath
        this.id = id
        this.des = des
    }

    /**
     * Joins the fields with semicolons in a different order from the parcel: title, id, frontPath,
     * photoNum, albumUrl, des.
     */
    override fun toString(): String {
        return (title + ";" + id + ";" + frontPath
                + ";" + photoNum + ";" + albumUrl + ";" + des)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(photoNum)
        dest.writeString(frontPath)
        dest.writeString(id)
        dest.writeString(des)
        dest.writeString(albumUrl)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PhotoAlbum> = object : Parcelable.Creator<PhotoAlbum> {
            override fun createFromParcel(`in`: Parcel): PhotoAlbum {
                return PhotoAlbum(`in`)
            }

            override fun newArray(size: Int): Array<PhotoAlbum?> {
                return arrayOfNulls(size)
            }
        }
    }
}
