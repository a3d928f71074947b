/*
 * Holds one post's data as strings parsed from JSON, where each `SerializedName` annotation maps a
 * server key (or any listed alternate) onto a property. The class implements Parcelable so a
 * parsed post can be passed between Android components. The secondary constructor reads back
 * exactly what `writeToParcel` writes, in the same order with `topicList` last, and `CREATOR` ties
 * that constructor into the Parcelable machinery.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The no-argument primary constructor lets Gson build an instance with these defaults, so any key
 * absent from the JSON leaves its property at "" (or "0" for the flags below).
 */
class PostInfoBean() :Parcelable {


    var id = ""
    var title = ""
    var visit = ""
    var nickname = ""
    var avatar = ""
    var content = ""
    /**
     * Either "created_time_str" or "time" fills this property; if a response carries both, Gson
     * keeps the one read last, and serializing writes only "created_time_str".
     */
    @SerializedName(value = "created_time_str",alternate = ["time"])
    var time = ""
    @SerializedName("praise_num")
    var praiseNum = ""
    @SerializedName(value = "talent_level",alternate = ["talent_level_name"])
    var talent = ""
    @SerializedName("collect_num")
    var collectNum = ""
    @SerializedName("platform_str")
    var source = ""
    /**
     * This and the other "is_" properties hold flags as strings, so callers compare against text
     * such as "0" rather than a Boolean.
     */
    @SerializedName("is_praise")
    var isPraise = "0"
    @SerializedName("is_collect")
    var isCollect = "0"
    @SerializedName(value = "flag",alternate = ["type"])
    var type = ""
    @SerializedName("user_id")
    var userId = ""
    @SerializedName(value = "share_url",alternate = ["url"])
    var shareUrl = ""
    @SerializedName(value = "share_cover")
    var shareCover = ""//分享封面url
    @SerializedName("share_content")
    var shareContent = ""

    @SerializedName(value = "comments_num",alternate = ["comment_num"])
    var commentsNum = ""
    /**
     * The list is mutable and starts empty, so callers can add to it directly when the JSON has no
     * "topic" key.
     */
    @SerializedName("topic")
    var topicList = ArrayList<Topic>()
    @SerializedName("rew_num")
    var rewNum = ""//问答贴悬赏酬劳
    @SerializedName("is_fans")
    var isFans = ""//是否已经关注楼主
    @SerializedName("is_best")
    var isBest = ""//服务端返回1代表悬赏完毕所有回复都是best答案
    @SerializedName("has_best")
    var hasBest = ""//存在只有一个reward时候的最佳答案
    @SerializedName("quest_id")
    var questionId = ""//问答贴的QuestID
    @SerializedName("is_user")
    var isUser = ""//该回复是否是楼主
    @SerializedName("is_answer")
    var isAnswer = ""//是否回复过
    @SerializedName("answer_id")
    var answerId = ""//问答贴回复过的answerID
    @SerializedName("topic_id")
    var topicId = ""
    @SerializedName("topic_title")
    var topicTitle = ""

    @SerializedName("is_img")
    var isImg = ""//实到贴是否是上传的图片帖

    @SerializedName("quest_user_id")
    var questionLZId = ""//问答贴楼主uid


    @SerializedName("is_mgr")
    var isMgr = "0"
    @SerializedName("mgr_user_id")
    var mgrUserId = ""
    @SerializedName("mgr_name")
    var mgrName = ""

    /**
     * Reads the 34 strings in the same order `writeToParcel` writes them; each `!!` throws if a
     * null string was written, so every property must be non-null when the object is parcelled.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()!!
        title = parcel.readString()!!
        visit = parcel.readString()!!
        nickname = parcel.readString()!!
        avatar = parcel.readString()!!
        content = parcel.readString()!!
        time = parcel.readString()!!
        praiseNum = parcel.readString()!!
        talent = parcel.readString()!!
        collectNum = parcel.readString()!!
        source = parcel.readString()!!
        isPraise = parcel.readString()!!
        isCollect = parcel.readString()!!
        type = parcel.readString()!!
        userId = parcel.readString()!!
        shareUrl = parcel.readString()!!
        shareCover = parcel.readString()!!
        shareContent = parcel.readString()!!
        commentsNum = parcel.readString()!!
        rewNum = parcel.readString()!!
        isFans = parcel.readString()!!
        isBest = parcel.readString()!!
        hasBest = parcel.readString()!!
        questionId = parcel.readString()!!
        isUser = parcel.readString()!!
        isAnswer = parcel.readString()!!
        answerId = parcel.readString()!!
        topicId = parcel.readString()!!
        topicTitle = parcel.readString()!!
        isImg = parcel.readString()!!
        questionLZId = parcel.readString()!!
        isMgr = parcel.readString()!!
        mgrUserId = parcel.readString()!!
        mgrName = parcel.readString()!!
        // Read after all strings because `writeToParcel` appends the list last; `Topic.CREATOR`
        // must rebuild each element from what its own `writeToParcel` wrote.
        topicList = parcel.createTypedArrayList(Topic.CREATOR)!!
    }

    /**
     * Any property added to the class must be written here and read in the constructor at the same
     * position, or every later value shifts into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(visit)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeString(content)
        parcel.writeString(time)
        parcel.writeString(praiseNum)
        parcel.writeString(talent)
        parcel.writeString(collectNum)
        parcel.writeString(source)
        parcel.writeString(isPraise)
        parcel.writeString(isCollect)
        parcel.writeString(type)
        parcel.writeString(userId)
        parcel.writeString(shareUrl)
        parcel.writeString(shareCover)
        parcel.writeString(shareContent)
        parcel.writeString(commentsNum)
        parcel.writeString(rewNum)
        parcel.writeString(isFans)
        parcel.writeString(isBest)
        parcel.writeString(hasBest)
        parcel.writeString(questionId)
        parcel.writeString(isUser)
        parcel.writeString(isAnswer)
        parcel.writeString(answerId)
        parcel.writeString(topicId)
        parcel.writeString(topicTitle)
        parcel.writeString(isImg)
        parcel.writeString(questionLZId)
        parcel.writeString(isMgr)
        parcel.writeString(mgrUserId)
        parcel.writeString(mgrName)
        parcel.writeTypedList(topicList)
    }

    /**
     * Returns 0 because no property holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion `CREATOR` makes Kotlin emit the static CREATOR field that Android looks
     * up when unparcelling this class.
     */
    companion object CREATOR : Parcelable.Creator<PostInfoBean> {
        override fun createFromParcel(parcel: Parcel): PostInfoBean {
            return PostInfoBean(parcel)
        }

        /**
         * The array starts with every slot null; the framework fills it afterwards.
         */
        override fun newArray(size: Int): Array<PostInfoBean?> {
            return arrayOfNulls(size)
        }
    }


}
