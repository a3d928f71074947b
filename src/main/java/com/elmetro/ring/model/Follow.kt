/*
 * Describes a followed or following user as string fields used by both Gson and Parcelable
 * transfer. Gender starts as the string form of UserUtil.getUnknownGender(), so an object whose
 * JSON omits gender keeps that value. Level is read from either the level key or the
 * talent_level_name key.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.elmetro.ring.util.UserUtil
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

class Follow() : Parcelable {
    var userId: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var gender: String = UserUtil.getUnknownGender().toString()
    var fansCount: String = ""
    var isFollow: String = ""
    var loveStatus: String = ""
    var loveStatusColor: String = ""
    @SerializedName(value = "level", alternate = ["talent_level_name"])
    var level: String = ""

    /**
     * This constructor is protected, so outside code builds instances from a Parcel through
     * CREATOR. Fields are read in the same order writeToParcel writes them.
     */
    protected constructor(parcel: Parcel) : this() {
        userId = parcel.readString()
        nickname = parcel.readString()
        avatar = parcel.readString()
        gender = parcel.readString()
        fansCount = parcel.readString()
        isFollow = parcel.readString()
        loveStatus = parcel.readString()
        loveStatusColor = parcel.readString()
        level = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(nickname)
        dest.writeString(avatar)
        dest.writeString(gender)
        dest.writeString(fansCount)
        dest.writeString(isFollow)
        dest.writeString(loveStatus)
        dest.writeString(loveStatusColor)
        dest.writeString(level)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which Android needs in order to find
         * it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Follow> = object : Parcelable.Creator<Follow> {
            override fun createFromParcel(source: Parcel): Follow {
                return Follow(source)
            }

            override fun newArray(size: Int): Array<Follow?> {
                return arrayOfNulls(size)
            }

        }
    }
}
