/*
 * Describes one third-party account entry, with its title, logo, type and bind state, and carries
 * it across Android components as a Parcel. writeToParcel and CREATOR.createFromParcel handle the
 * six fields in the same order and must stay in step with each other.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 第三方信息
 */
class ThirdPLBindInfo : Parcelable {
    var infoId: String = "" //id
    var infoTitle: String = "" //标题
    var bindState: String = "" //绑定状态
    var logo: String = "" //地址
    var type: String = "" //类型
    var conent: String = "" //内容

    constructor() {}
    /**
     * The value passed as intro is stored in bindState; conent is not taken here and stays empty.
     */
    constructor(
        infoId: String, infoTitle: String, intro: String, logo: String, type: String
    ) {
        this.infoId = infoId
        this.infoTitle = infoTitle
        this.bindState = intro
        this.logo = logo
        this.type = type
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This field order is the contract with createFromParcel below; reordering one side without
     * the other moves values into the wrong fields.
     */
    override fun writeToParcel(src: Parcel, flags: Int) {
        src.writeString(infoId)
        src.writeString(infoTitle)
        src.writeString(bindState)
        src.writeString(logo)
        src.writeString(type)
        src.writeString(conent)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ThirdPLBindInfo> =
            object : Parcelable.Creator<ThirdPLBindInfo> {
                override fun createFromParcel(src: Parcel): ThirdPLBindInfo {
                    // Starts from the no-arg constructor, then fills each field in the order it
                    // was written.
                    val thirdPartyLoginInfo = ThirdPLBindInfo()
                    thirdPartyLoginInfo.infoId = src.readString()
                    thirdPartyLoginInfo.infoTitle = src.readString()
                    thirdPartyLoginInfo.bindState = src.readString()
                    thirdPartyLoginInfo.logo = src.readString()
                    thirdPartyLoginInfo.type = src.readString()
                    thirdPartyLoginInfo.conent = src.readString()
                    return thirdPartyLoginInfo
                }

                override fun newArray(size: Int): Array<ThirdPLBindInfo?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
