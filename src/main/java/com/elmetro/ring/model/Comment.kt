/*
 * Holds one comment or reply as Gson-mapped string fields and passes it between Android components
 * as a Parcelable. Gson fills the fields from JSON using the serialized names, while the Parcel
 * constructor and writeToParcel move the string fields in one fixed order that both sides must
 * keep. The nested comments, replies and mentioned-user lists are never read or written by the
 * parcel methods, so a parceled copy gets them as the empty lists the no-arg constructor creates.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class Comment() : Parcelable {
    var id = ""
    var title = ""
    var content = ""
    /**
     * Gson accepts any of the three keys when reading this field and writes it back under user_id.
     */
    @SerializedName(value = "user_id", alternate = ["userId", "reply_user_id"])
    var userId = ""
    var nickname = ""
    var avatar = ""
    var time = ""
    /**
     * Counts are kept as text with "0" as the default, so callers must parse them before doing
     * arithmetic.
     */
    var commentCount = "0"
    var favouriteCount = "0"
    var postId = ""
    var postPic = ""
    var hasPraised = ""
    var is_post = ""
    var comments: ArrayList<Comment> = ArrayList()
    var photoId = ""
    var albumId = ""
    var commentsExpandStatus = "0"
    @SerializedName("tonickname")
    var toNickname = ""

    @SerializedName("is_praise")
    var isPraise = "0"
    @SerializedName("praise_num")
    var praiseNum = ""
    @SerializedName("reply_num")
    var replyNum = "0"
    @SerializedName("s_list")
    var replyComments: ArrayList<Comment> = ArrayList()

    @SerializedName("is_best")
    var isBest = ""
    @SerializedName("close_status")
    var closeStatus = ""
    @SerializedName("is_user")
    var isUser = ""
    @SerializedName("at_who")
    var atWhoList: ArrayList<Talent> = ArrayList()
    @SerializedName("is_mgr")
    var isMgr = ""


    /**
     * Reads strings back in exactly the order writeToParcel wrote them. A new field has to be
     * added at the same place in both methods, or every later field receives the wrong value.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        title = parcel.readString()
        content = parcel.readString()
        userId = parcel.readString()
        nickname = parcel.readString()
        avatar = parcel.readString()
        time = parcel.readString()
        commentCount = parcel.readString()
        favouriteCount = parcel.readString()
        postId = parcel.readString()
        postPic = parcel.readString()
        hasPraised = parcel.readString()
        is_post = parcel.readString()
        photoId = parcel.readString()
        albumId = parcel.readString()
        commentsExpandStatus = parcel.readString()
        toNickname = parcel.readString()

        isPraise = parcel.readString()
        praiseNum = parcel.readString()
        replyNum = parcel.readString()
        isBest = parcel.readString()
        closeStatus = parcel.readString()
        isUser = parcel.readString()
        isMgr = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(content)
        parcel.writeString(userId)
        parcel.writeString(nickname)
        parcel.writeString(avatar)
        parcel.writeString(time)
        parcel.writeString(commentCount)
        parcel.writeString(favouriteCount)
        parcel.writeString(postId)
        parcel.writeString(postPic)
        parcel.writeString(hasPraised)
        parcel.writeString(is_post)
        parcel.writeString(photoId)
        parcel.writeString(albumId)
        parcel.writeString(commentsExpandStatus)
        parcel.writeString(toNickname)

        parcel.writeString(isPraise)
        parcel.writeString(praiseNum)
        parcel.writeString(replyNum)
        parcel.writeString(isBest)
        parcel.writeString(closeStatus)
        parcel.writeString(isUser)
        parcel.writeString(isMgr)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field that Android
     * looks up to rebuild Comment objects from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Comment> {
        override fun createFromParcel(parcel: Parcel): Comment {
            return Comment(parcel)
        }

        override fun newArray(size: Int): Array<Comment?> {
            return arrayOfNulls(size)
        }
    }
}
