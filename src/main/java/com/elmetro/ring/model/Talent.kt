/*
 * Holds one talent user's profile as strings mapped from JSON by Gson, and passes it between
 * Android components as a Parcel. Fields without @SerializedName bind to the JSON key of the same
 * name; annotated fields take the snake_case key shown. The parcel constructor and writeToParcel
 * handle the fourteen fields in the same order, and CREATOR hands parcel reading to that
 * constructor, so a new field must go in the same position in both.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Talent (): Parcelable {
    var id: String = "" //达人id
    @SerializedName("user_id")
    var userId: String = "" //用户id
    var avatar: String = "" //头像
    var nickname:String= "" //用户昵称
    var gender:String= "" //用户性别
    @SerializedName("talent_level_name")
    var level:String= "" //达人等级
    @SerializedName("fans_num")
    var followNum:String= "0" //粉丝数量
    @SerializedName("postnum")
    var postNum:String= "0" //帖子数量
    @SerializedName("is_follow")
    var isFollow:String= "0" //是否已关注 1 已关注 0 未关注
    @SerializedName("good_field")
    var areasOfExpertise:String= ""//擅长领域
    @SerializedName("people_num")
    var questUserNum:String= "0" //君友数量
    var des:String= ""//简介
    var levelImg:String= ""
    var mgrLevel :String =""
    /**
     * Starts from this() so every field gets its default first, then reads in exactly the order
     * writeToParcel writes; a mismatch would put values into the wrong fields without any error.
     */
    protected constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        userId = parcel.readString()
        avatar = parcel.readString()
        nickname = parcel.readString()
        gender = parcel.readString()
        level = parcel.readString()
        followNum = parcel.readString()
        postNum = parcel.readString()
        isFollow = parcel.readString()
        areasOfExpertise = parcel.readString()
        questUserNum = parcel.readString()
        des = parcel.readString()
        levelImg = parcel.readString()
        mgrLevel = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(userId)
        parcel.writeString(avatar)
        parcel.writeString(nickname)
        parcel.writeString(gender)
        parcel.writeString(level)
        parcel.writeString(followNum)
        parcel.writeString(postNum)
        parcel.writeString(isFollow)
        parcel.writeString(areasOfExpertise)
        parcel.writeString(questUserNum)
        parcel.writeString(des)
        parcel.writeString(levelImg)
        parcel.writeString(mgrLevel)
    }

    /**
     * Returning 0 flags that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Talent> = object : Parcelable.Creator<Talent> {
            override fun createFromParcel(parcel: Parcel): Talent {
                return Talent(parcel)
            }

            override fun newArray(size: Int): Array<Talent?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Builds a partial profile: only these six fields are set, so id, gender, isFollow and the
     * rest keep their defaults, for example isFollow stays "0".
     */
    constructor(
        userId: String,
        avatar: String,
        nickname: String,
        level: String,
        followNum: String,
        postNum: String) : this() {

        this.userId = userId
        this.avatar = avatar
        this.nickname = nickname
        this.level = level
        this.followNum = followNum
        this.postNum = postNum
    }
}
