/*
 * Holds one question post: its author, its topic, its counters and flags, and its image URLs, as
 * read from JSON by Gson and passed between Android components as a Parcelable. Every scalar is a
 * String, counters included, so callers parse numbers themselves. Gson fills the mutable
 * properties by reflection, and @SerializedName maps snake_case JSON keys onto the Kotlin names.
 * Parceling goes through writeToParcel and the protected Parcel constructor, which must handle the
 * fields in the same order. CREATOR is the entry point Android uses to rebuild instances.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlin.jvm.JvmField

/**
 * Each property has a pass-through getter and setter, so reading or assigning one behaves like a
 * plain field.
 */
class Question : Parcelable {
    var id: String = ""
        get() = field
        set(value) {
            field = value
        }

    var title: String = ""
        get() = field
        set(value) {
            field = value
        }

    /**
     * Gson reads and writes this property under the JSON key "user_id". Properties without the
     * annotation use their own names as keys.
     */
    @SerializedName("user_id")
    var userId: String = ""
        get() = field
        set(value) {
            field = value
        }

    var avatar: String = ""
        get() = field
        set(value) {
            field = value
        }

    var nickname: String = ""
        get() = field
        set(value) {
            field = value
        }

    var level: String = ""
        get() = field
        set(value) {
            field = value
        }

    var time: String = ""
        get() = field
        set(value) {
            field = value
        }

    var content: String = ""
        get() = field
        set(value) {
            field = value
        }

    var url: String = ""
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("topic_id")
    var topicId: String = ""
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("topic_title")
    var topicName: String = ""
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("topic_img")
    var topicPic: String = ""
        get() = field
        set(value) {
            field = value
        }

    /**
     * The JSON key "image_url" fills cover, not a property named after the key.
     */
    @SerializedName("image_url")
    var cover: String = ""
        get() = field
        set(value) {
            field = value
        }
    var shareContent:String=""
        get() = field
        set(value) {
            field = value
        }

    /**
     * The counters default to "0". Gson builds the object through the no-arg constructor, so a
     * response that lacks the key keeps "0" rather than an empty string.
     */
    @SerializedName("ans_num")
    var commentNum: String = "0"
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("collect_num")
    var favouriteNum: String = "0"
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("visit_num")
    var scanNum: String = "0"
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("praise_num")
    var praiseNum: String = "0"
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("share_num")
    var shareNum: String = "0"
        get() = field
        set(value) {
            field = value
        }

    /**
     * The collect and praise flags default to "" and not "0". A caller must treat both values as
     * "not set".
     */
    @SerializedName("is_collect")
    var isCollect: String = ""
        get() = field
        set(value) {
            field = value
        }

    @SerializedName("is_praise")
    var isPraise: String = ""
        get() = field
        set(value) {
            field = value
        }

    var type:String=""
        get() = field
        set(value) {
            field = value
        }
    @SerializedName("rew_num")
    var rewardValue:String=""
        get() = field
        set(value) {
            field = value
        }

    /**
     * images starts as an empty list, so reading it before assignment returns a list with zero
     * elements.
     */
    var images: ArrayList<String> = ArrayList()
        get() = field
        set(value) {
            field = value
        }

    /**
     * These three flags default to "0", like the counters.
     */
    @SerializedName("is_recommend")
    var isRecommend:String="0"
        get() = field
        set(value) {
            field = value
        }
    @SerializedName("index_recommend")
    var indexRecommend:String="0"
        get() = field
        set(value) {
            field = value
        }
    @SerializedName("is_mgr")
    var isMgr:String="0"
        get() = field
        set(value) {
            field = value
        }

    constructor()

    /**
     * Reads the values back in exactly the order writeToParcel writes them. A property added,
     * removed or moved in one method must change at the same spot in the other, or every later
     * value shifts into the wrong property.
     */
    protected constructor(parcel: Parcel) {
        this.id = parcel.readString()
        this.title = parcel.readString()
        this.userId = parcel.readString()
        this.avatar = parcel.readString()
        this.nickname = parcel.readString()
        this.level = parcel.readString()
        this.time = parcel.readString()
        this.content = parcel.readString()
        this.url = parcel.readString()
        this.topicId = parcel.readString()
        this.topicName = parcel.readString()
        this.topicPic = parcel.readString()
        this.cover = parcel.readString()
        this.shareContent=parcel.readString()
        this.commentNum = parcel.readString()
        this.favouriteNum = parcel.readString()
        this.scanNum = parcel.readString()
        this.praiseNum = parcel.readString()
        this.shareNum = parcel.readString()
        this.isCollect = parcel.readString()
        this.isPraise = parcel.readString()
        this.type = parcel.readString()
        this.rewardValue=parcel.readString()
        // Pairs with writeStringList in writeToParcel. The list sits between rewardValue and
        // isRecommend in both methods.
        this.images = parcel.createStringArrayList()
        this.isRecommend=parcel.readString()
        this.indexRecommend=parcel.readString()
        this.isMgr=parcel.readString()
    }

    /**
     * Returns 0 because no property holds a file descriptor or other special object.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The flags argument is ignored. Every property is written the same way whatever the flags
     * say.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.title)
        dest.writeString(this.userId)
        dest.writeString(this.avatar)
        dest.writeString(this.nickname)
        dest.writeString(this.level)
        dest.writeString(this.time)
        dest.writeString(this.content)
        dest.writeString(this.url)
        dest.writeString(this.topicId)
        dest.writeString(this.topicName)
        dest.writeString(this.topicPic)
        dest.writeString(this.cover)
        dest.writeString(this.shareContent)
        dest.writeString(this.commentNum)
        dest.writeString(this.favouriteNum)
        dest.writeString(this.scanNum)
        dest.writeString(this.praiseNum)
        dest.writeString(this.shareNum)
        dest.writeString(this.isCollect)
        dest.writeString(this.isPraise)
        dest.writeString(this.type)
        dest.writeString(this.rewardValue)
        dest.writeStringList(this.images)
        dest.writeString(this.isRecommend)
        dest.writeString(this.indexRecommend)
        dest.writeString(this.isMgr)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Question> = object : Parcelable.Creator<Question> {
            override fun createFromParcel(source: Parcel): Question {
                return Question(source)
            }

            // Returns an array of the requested size filled with nulls, for the framework to fill.
            override fun newArray(size: Int): Array<Question?> {
                return arrayOfNulls(size)
            }

        }
    }

    /**
     * Sets only the listed properties. id, time, url, the topic fields, cover, shareContent,
     * favouriteNum, the flags, type and rewardValue keep their defaults. For example, favouriteNum
     * stays "0" and isCollect stays "".
     */
    constructor(title: String,
    userId: String,
    avatar: String,
    nickname: String,
    level: String,
    content: String,
    commentNum: String,
    scanNum: String,
    praiseNum: String,
    shareNum: String,
    images: ArrayList<String>) {
        this.title = title
        this.userId = userId
        this.avatar = avatar
        this.nickname = nickname
        this.level = level
        this.content = content
        this.commentNum = commentNum
        this.scanNum = scanNum
        this.praiseNum = praiseNum
        this.shareNum = shareNum
        this.images = images
    }
}
