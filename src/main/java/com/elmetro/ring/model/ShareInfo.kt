/*
 * Carries the data for one share action between Android components as a Parcelable. writeToParcel
 * writes the seven fields in a fixed order, and the Parcel constructor reads them back in that
 * same order, so any field added or moved must change on both sides.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

class ShareInfo() : Parcelable {
    var title: String = ""       //标题
    var content: String = ""    //内容详情
    var image: String = ""      //截图
    var imageRes: Int? = 0//缩略图
    var thumb: String = ""//缩略图
    var url: String = ""        //分享链接
    var sina: String = ""       //新浪专用

    protected constructor(`in`: Parcel) : this() {
        title = `in`.readString()
        content = `in`.readString()
        image = `in`.readString()
        // imageRes is nullable, so it goes through writeValue/readValue, which store a type tag
        // and let a null come back as null instead of an int.
        imageRes = `in`.readValue(Int::class.java.classLoader) as Int?
        thumb = `in`.readString()
        url = `in`.readString()
        sina = `in`.readString()
    }

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(content)
        dest.writeString(image)
        dest.writeValue(imageRes)
        dest.writeString(thumb)
        dest.writeString(url)
        dest.writeString(sina)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShareInfo> = object : Parcelable.Creator<ShareInfo> {
            override fun createFromParcel(source: Parcel): ShareInfo = ShareInfo(source)
            override fun newArray(size: Int): Array<ShareInfo?> = arrayOfNulls(size)
        }
    }
}
