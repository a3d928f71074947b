/*
 * Holds one user's profile and account data as filled by Gson from JSON. @SerializedName maps the
 * server keys, and the alternate names let either of two keys fill the same property. The class is
 * Parcelable so Android can pass it between components. writeToParcel flattens every property into
 * the Parcel in a fixed order, and CREATOR rebuilds a User through the Parcel constructor, which
 * reads them back in that same order. Unset values keep their defaults: empty strings, "0" for the
 * counters and points, "-1" for followed, and 0 for gender and status.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * 用户信息
 */
class User() : Parcelable {
    /**
     * 用户ID
     */
    @SerializedName(value = "userId", alternate = ["id"])
    var userId: String = ""
    /**
     * 用户昵称
     */
    var nickname: String = ""
    /**
     * 用户实名
     */
    var realname: String = ""
    /**
     * 用户头像
     */
    var avatar: String = ""
    /**
     * 性别：1-男，2-女
     */
    var gender: Int = 0
    /**
     * 生日
     */
    var birth: String = ""
    /**
     * 手机号
     */
    var mobile: String = ""
    /**
     * Email
     */
    var email: String = ""
    /**
     * Token
     */
    var token: String = ""
    /**
     * 状态:1-正常,2-审核,3-锁定
     */
    var status: Int = 0
    /**
     * JPUSH 标识
     */
    var jpushAlias: String = ""
    /**
     * JPUSH 标签
     */
    var jpushTags: String = ""
    /**
     * 微信联合ID
     */
    var unionId: String = ""
    /**
     * 微信标识
     */
    var openId: String = ""
    /**
     * 关注数
     */
    var followCount: String = "0"
    /**
     * 粉丝数
     */
    var fansCount: String = "0"
    /**
     * 文章数
     */
    @SerializedName("content_count")
    var postCount: String = ""
    /**
     * 是否已关注：1->已关注,0->未关注
     */
    @SerializedName(value = "followed", alternate = ["is_follow"])
    var followed: String = "-1"
    /**
     * 爱星分数--会员积分数
     */
    @SerializedName(value = "points")
    var memberPoint: String = "0"
    /**
     * 爱星老虫--会员老虫数
     */
    @SerializedName(value = "veteran_num")
    var memberHeart: String = "0"
    /**
     * 爱情币
     */
    @SerializedName(value = "love_coin")
    var loveCoin: String = "0"
    /**
     * 会员等级
     */
    @SerializedName("level")
    var memberLevel: String = ""
    /**
     * 会员才艺等级
     */
    @SerializedName(value = "talent", alternate = ["talent_level_name"])
    var talentLevel: String = ""
    /**
     * 好评数
     */
    @SerializedName("praise_num")
    var praiseNum: String = ""
    /**
     * 收藏数
     */
    @SerializedName(value = "collect_num")
    var favouriteNum: String = ""
    /**
     * 爱情状态
     */
    var loveStatus: String = ""
    /**
     * 恋爱状态背景色
     */
    var loveStatusColor: String = ""
    /**
     * 恋爱状态颜色值
     */
    var loveStatusValue: String = ""
    /**
     * 个性签名
     */
    @SerializedName("sign")
    var loveSign: String = ""
    /**
     * 是否超级逗比：1 是;0 不是
     */
    var isSuperDrz: String = ""
    /**
     * 是否有二级菜单：1 有二级菜单 0 没有
     */
    @SerializedName("application_status")
    var hasTalentColumn: String = ""
    /**
     * 是否被禁言：1，0
     */
    @SerializedName(value = "is_said")
    var isProhibition: String = ""
    /**
     * 分享网页地址--share_url
     */
    @SerializedName(value = "share_url")
    var shareUrl: String = ""
    /**
     * 分享封面--share_cover
     */
    @SerializedName(value = "share_cover")
    var shareCover: String = ""
    /**
     * 分享内容--share_content
     */
    @SerializedName(value = "share_content")
    var shareContent: String = ""

    /**
     * Restores a User written by writeToParcel. A Parcel carries no field names, so each read must
     * match the write at the same position. Adding, removing or reordering a property in only one
     * of the two methods shifts every later value into the wrong property.
     */
    protected constructor(parcel: Parcel) : this() {
        userId = parcel.readString()
        nickname = parcel.readString()
        realname = parcel.readString()
        avatar = parcel.readString()
        // gender and status are the only Int properties, so they are read with readInt at their
        // slots; reading them as strings would misalign the rest.
        gender = parcel.readInt()
        birth = parcel.readString()
        mobile = parcel.readString()
        email = parcel.readString()
        token = parcel.readString()
        status = parcel.readInt()
        jpushAlias = parcel.readString()
        jpushTags = parcel.readString()
        unionId = parcel.readString()
        openId = parcel.readString()
        followCount = parcel.readString()
        fansCount = parcel.readString()
        postCount = parcel.readString()
        followed = parcel.readString()
        memberPoint = parcel.readString()
        memberHeart = parcel.readString()
        loveCoin = parcel.readString()
        memberLevel = parcel.readString()
        talentLevel = parcel.readString()
        praiseNum = parcel.readString()
        favouriteNum = parcel.readString()
        loveStatus = parcel.readString()
        loveStatusColor = parcel.readString()
        loveStatusValue = parcel.readString()
        loveSign = parcel.readString()
        isSuperDrz = parcel.readString()
        hasTalentColumn = parcel.readString()
        isProhibition = parcel.readString()
        shareUrl = parcel.readString()
        shareCover = parcel.readString()
        shareContent = parcel.readString()
    }

    /**
     * Builds a lightweight User with only id, nickname and avatar set; every other property keeps
     * its default, for example followCount "0" and followed "-1".
     */
    constructor(userId: String, nickname: String, avatar: String) : this() {
        this.userId = userId
        this.nickname = nickname
        this.avatar = avatar
    }

    /**
     * Writes the properties in the exact order the Parcel constructor reads them; flags are not
     * used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(nickname)
        parcel.writeString(realname)
        parcel.writeString(avatar)
        // Written as an Int to match the readInt at the same position in the Parcel constructor.
        parcel.writeInt(gender)
        parcel.writeString(birth)
        parcel.writeString(mobile)
        parcel.writeString(email)
        parcel.writeString(token)
        parcel.writeInt(status)
        parcel.writeString(jpushAlias)
        parcel.writeString(jpushTags)
        parcel.writeString(unionId)
        parcel.writeString(openId)
        parcel.writeString(followCount)
        parcel.writeString(fansCount)
        parcel.writeString(postCount)
        parcel.writeString(followed)
        parcel.writeString(memberPoint)
        parcel.writeString(memberHeart)
        parcel.writeString(loveCoin)
        parcel.writeString(memberLevel)
        parcel.writeString(talentLevel)
        parcel.writeString(praiseNum)
        parcel.writeString(favouriteNum)
        parcel.writeString(loveStatus)
        parcel.writeString(loveStatusColor)
        parcel.writeString(loveStatusValue)
        parcel.writeString(loveSign)
        parcel.writeString(isSuperDrz)
        parcel.writeString(hasTalentColumn)
        parcel.writeString(isProhibition)
        parcel.writeString(shareUrl)
        parcel.writeString(shareCover)
        parcel.writeString(shareContent)
    }

    /**
     * Returns 0, so no special objects such as file descriptors are declared in the parcelled
     * contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            // Delegates to the protected Parcel constructor, which consumes the values in write
            // order.
            override fun createFromParcel(source: Parcel): User {
                return User(source)
            }

            // Returns an array of the requested size with every slot null, for the framework to
            // fill.
            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
