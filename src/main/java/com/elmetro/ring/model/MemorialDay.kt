/*
 * Carries one record of string fields that can pass through an Android Parcel and be sorted by the
 * number in remainder. The Parcel constructor, used by CREATOR, rebuilds an instance from exactly
 * what writeToParcel wrote.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import kotlin.jvm.JvmField

class MemorialDay : Parcelable, Comparable<MemorialDay> {

    var bgUrl = ""
    var id = ""
    var title = ""
    var time = ""
    var remark = ""
    var reminder = "0"
    var toppin = "0"
    var anniversary = "0"
    var remainder = "999"
    var grandTotalDay = "0"
    var markPresetId = ""
    var shareUrl = ""
    var type = "0"

    constructor()
    /**
     * Reads all thirteen strings in the same order writeToParcel writes them. Changing the order
     * on one side only shifts every later value into the wrong property.
     */
    constructor(`in`: Parcel) {
        id = `in`.readString()
        title = `in`.readString()
        time = `in`.readString()
        remark = `in`.readString()
        reminder = `in`.readString()
        toppin = `in`.readString()
        anniversary = `in`.readString()
        remainder = `in`.readString()
        grandTotalDay = `in`.readString()
        bgUrl = `in`.readString()
        type = `in`.readString()
        shareUrl = `in`.readString()
        markPresetId = `in`.readString()
    }

    /**
     * Joins nine fields with semicolons; grandTotalDay, type, shareUrl and markPresetId are not
     * included.
     */
    override fun toString(): String {
        return "$id;$title;$time;$remark;$reminder;" +
                "$toppin;$anniversary;$remainder;$bgUrl"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(time)
        dest.writeString(remark)
        dest.writeString(reminder)
        dest.writeString(toppin)
        dest.writeString(anniversary)
        dest.writeString(remainder)
        dest.writeString(grandTotalDay)
        dest.writeString(bgUrl)
        dest.writeString(type)
        dest.writeString(shareUrl)
        dest.writeString(markPresetId)
    }

    /**
     * Compares remainder as integers, so "3" sorts before "12" (3 < 12), unlike a string
     * comparison. An empty remainder on either object is overwritten with "0" in place before
     * parsing. A non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    override fun compareTo(another: MemorialDay): Int {
        if (TextUtils.isEmpty(remainder)) {
            remainder = "0"
        }
        if (TextUtils.isEmpty(another.remainder)) {
            another.remainder = "0"
        }
        val day1 = Integer.valueOf(remainder)
        val day2 = Integer.valueOf(another.remainder)
        return day1.compareTo(day2)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MemorialDay> = object : Parcelable.Creator<MemorialDay> {
            override fun createFromParcel(source: Parcel): MemorialDay {
                return MemorialDay(source)
            }

            override fun newArray(size: Int): Array<MemorialDay?> {
                return arrayOfNulls(size)
            }
        }
    }
}
