/*
 * Carries one post with its author, topic, counters, flags and image list, filled by Gson from
 * JSON and passed between Android components as a Parcel. The no-argument primary constructor lets
 * Gson start from the declared defaults, so keys missing from the JSON keep empty strings or "0".
 * Counts and flags are kept as strings, not numbers. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them, and both go through CREATOR, so a field added or
 * moved on one side must match on the other or every later field shifts.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

class PostInfo() : Parcelable {
    var id = ""
    var title = ""
    @SerializedName("user_id") var userId = ""
    var avatar = ""
    var nickname = ""
    var gender = ""
    @SerializedName("talent_level_name") var level = ""
    var time = ""
    var content = ""
    var url = ""
    var topicId = ""
    /**
     * Gson accepts either topic_title or topicName as the key; if both appear, the one read last
     * wins.
     */
    @SerializedName(value = "topic_title",alternate = arrayOf("topicName")) var topicName = ""
    @SerializedName("topic_img") var topicPic = ""
    var favourite = ""
    var intro = ""
    /**
     * Like topicName, this and the next two fields take a primary and an alternate key, so cover
     * may come from image_url, shareContent from shareContent and commentNum from ans_num.
     */
    @SerializedName(value= "cover",alternate= arrayOf("image_url")) var cover = ""
    @SerializedName(value= "share_content",alternate= arrayOf("shareContent")) var shareContent = ""
    @SerializedName(value= "comments_num",alternate= arrayOf("ans_num")) var commentNum = "0"
    @SerializedName("join_num") var joinNum = "0"
    @SerializedName("collect_num")    var favouriteNum = "0"
    @SerializedName("visit_num") var scanNum = "0"
    @SerializedName("praise_num")     var praiseNum = "0"
    @SerializedName("share_num") var shareNum = "0"
    @SerializedName("rew_num") var rewardValue = "0"
    var loveStatus = ""
    var loveStatusColor = ""
    var chosen = ""
    @SerializedName("is_follow") var isFollow = ""
    @SerializedName("is_praise") var isPraise = ""
    var type = ""
    /**
     * Starts as an empty mutable list, which stays when the JSON has no images key.
     */
    var images = arrayListOf<String>()
    @SerializedName("is_recommend") var isRecommend = "0"
    @SerializedName("is_collect") var isCollect = "0"
    @SerializedName("index_recommend")    var indexRecommend = "0"
    @SerializedName("is_user")  var isUser = ""

    /**
     * Builds a post from local values; id, topic, flags and other fields not passed keep their
     * defaults, and images holds the given list itself rather than a copy.
     */
    constructor(title: String, userId: String, avatar: String , nickname: String, level: String, content: String, commentNum: String, scanNum: String, praiseNum: String, shareNum: String, images: ArrayList<String> ) : this() {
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

    /**
     * Reached through CREATOR.createFromParcel; each read must take the position of the matching
     * write in writeToParcel.
     */
    protected constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        userId = parcel.readString()
        avatar = parcel.readString()
        nickname = parcel.readString()
        gender = parcel.readString()
        level = parcel.readString()
        time = parcel.readString()
        content = parcel.readString()
        url = parcel.readString()
        topicId = parcel.readString()
        topicName = parcel.readString()
        topicPic = parcel.readString()
        favourite = parcel.readString()
        intro = parcel.readString()
        cover = parcel.readString()
        shareContent = parcel.readString()
        commentNum = parcel.readString()
        joinNum = parcel.readString()
        favouriteNum = parcel.readString()
        scanNum = parcel.readString()
        praiseNum = parcel.readString()
        shareNum = parcel.readString()
        rewardValue = parcel.readString()
        loveStatus = parcel.readString()
        loveStatusColor = parcel.readString()
        chosen = parcel.readString()
        isFollow = parcel.readString()
        isPraise = parcel.readString()
        type = parcel.readString()
        isRecommend = parcel.readString()
        isCollect = parcel.readString()
        // Pairs with writeStringList below and produces a new ArrayList for images.
        images = parcel.createStringArrayList()
        indexRecommend = parcel.readString()
        isUser = parcel.readString()
    }

    /**
     * Zero because no file descriptors are written into the Parcel.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(userId)
        dest.writeString(avatar)
        dest.writeString(nickname)
        dest.writeString(gender)
        dest.writeString(level)
        dest.writeString(time)
        dest.writeString(content)
        dest.writeString(url)
        dest.writeString(topicId)
        dest.writeString(topicName)
        dest.writeString(topicPic)
        dest.writeString(favourite)
        dest.writeString(intro)
        dest.writeString(cover)
        dest.writeString(shareContent)
        dest.writeString(commentNum)
        dest.writeString(joinNum)
        dest.writeString(favouriteNum)
        dest.writeString(scanNum)
        dest.writeString(praiseNum)
        dest.writeString(shareNum)
        dest.writeString(rewardValue)
        dest.writeString(loveStatus)
        dest.writeString(loveStatusColor)
        dest.writeString(chosen)
        dest.writeString(isFollow)
        dest.writeString(isPraise)
        dest.writeString(type)
        dest.writeString(isRecommend)
        dest.writeString(isCollect)
        // The image list sits between isCollect and indexRecommend here and in the reader; moving
        // it on one side alone would misalign every field after it.
        dest.writeStringList(images)
        dest.writeString(indexRecommend)
        dest.writeString(isUser)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PostInfo> = object : Parcelable.Creator<PostInfo> {
            override fun createFromParcel(source: Parcel): PostInfo {
                return PostInfo(source)
            }

            // Gives a null-filled array for the framework to fill when unparceling arrays of
            // posts.
            override fun newArray(size: Int): Array<PostInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
