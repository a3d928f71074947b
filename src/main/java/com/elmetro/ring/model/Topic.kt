/*
 * Models one topic as received from JSON through Gson and passes it between Android components as
 * a Parcel. Most fields are strings, counts included, so nothing is parsed here; the only list,
 * images, holds picture entries as strings. The parcel constructor and writeToParcel process the
 * twenty-two fields in one fixed order, and the companion CREATOR routes parcel reading to that
 * constructor.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * 话题
 */
class Topic() : Parcelable {

    /**
     * 话题Id
     */
    @SerializedName("id") var topicId: String = ""

    /**
     * 标题
     */
    @SerializedName("title") var topicTitle: String = ""

    /**
     * 话题图片
     */
    @SerializedName("cover") var topicPic: String = ""

    /**
     * 发布时间
     */
    var topicTime: String = ""

    /**
     * 颜色
     */
    var topicColor: String = ""

    /**
     * 话题描述
     */
    @SerializedName("content") var description: String = ""

    /**
     * url
     */
    var url: String = ""

    /**
     * 分享链接
     */
    @SerializedName("share_url") var shareUrl: String = ""
    /**
     * 分享封面
     */
    @SerializedName("share_cover") var shareCover: String = ""

    /**
     * 分享内容
     */
    @SerializedName("share_content") var shareContent: String = ""

    /**
     * 浏览量
     */
    @SerializedName("visit") var scanNum: String = ""

    /**
     * 参与人数量
     */
    @SerializedName("join_num") var participatorNum: String = ""

    /**
     * 话题下文章数量
     */
    var postNum: String = ""

    /**
     * 评论量
     */
    var commentNum: String = ""

    /**
     * 分享数量
     */
    @SerializedName("share_num") var shareNum: String = ""

    /**
     * 是否已关注 1 已关注 0 未关注
     */
    @SerializedName("is_follow") var isFollow: String = ""

    /**
     * 用户Id
     */
    @SerializedName("user_id") var userId: String = ""

    /**
     * 昵称
     */
    var nickname: String = ""

    /**
     * 用户头像
     */
    var avatar: String = ""

    /**
     * 话题图片列表
     */
    @SerializedName(value = "pic_list", alternate = ["images"]) var images: List<String> =
        ArrayList()

    /**
     * 文章数量
     */
    var num: String = ""

    /**
     * 是否为默认话题
     */
    @SerializedName("is_default") var isDefault: String = ""


    /**
     * Delegates to this() so every field has its default first, then reads back in the order
     * writeToParcel writes; the two sequences must match exactly or values land in the wrong
     * fields.
     */
    constructor(parcel: Parcel) : this() {
        topicId = parcel.readString()
        topicTitle = parcel.readString()
        topicPic = parcel.readString()
        topicTime = parcel.readString()
        topicColor = parcel.readString()
        description = parcel.readString()
        url = parcel.readString()
        shareUrl = parcel.readString()
        shareCover = parcel.readString()
        shareContent = parcel.readString()
        scanNum = parcel.readString()
        participatorNum = parcel.readString()
        postNum = parcel.readString()
        commentNum = parcel.readString()
        shareNum = parcel.readString()
        isFollow = parcel.readString()
        userId = parcel.readString()
        nickname = parcel.readString()
        avatar = parcel.readString()
        // The list is read as a whole string list at the same slot where it is written, between
        // avatar and num; Gson fills it from either the "pic_list" key or the "images" key.
        images = parcel.createStringArrayList()
        num = parcel.readString()
        isDefault = parcel.readString()
    }

    /**
     * Writes every field, with images as a string list in its fixed slot; a new field has to be
     * added at the same position here and in the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(topicId)
        parcel.writeString(topicTitle)
        parcel.writeString(topicPic)
        parcel.writeString(topicTime)
        parcel.writeString(topicColor)
        parcel.writeString(description)
        parcel.writeString(url)
        parcel.writeString(shareUrl)
        parcel.writeString(shareCover)
        parcel.writeString(shareContent)
        parcel.writeString(scanNum)
        parcel.writeString(participatorNum)
        parcel.writeString(postNum)
        parcel.writeString(commentNum)
        parcel.writeString(shareNum)
        parcel.writeString(isFollow)
        parcel.writeString(userId)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeStringList(images)
        parcel.writeString(num)
        parcel.writeString(isDefault)
    }

    /**
     * Returning 0 marks that no file descriptors or other special objects are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Topic> {
        override fun createFromParcel(parcel: Parcel): Topic {
            return Topic(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, for the caller to fill.
         */
        override fun newArray(size: Int): Array<Topic?> {
            return arrayOfNulls(size)
        }
    }

}
