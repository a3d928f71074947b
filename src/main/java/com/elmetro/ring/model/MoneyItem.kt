/*
 * Pairs a money amount string with a list of Topic entries.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

class MoneyItem : Parcelable {
    var moneyNum = "0"
    var rewardList: ArrayList<Topic> = ArrayList()

    constructor()

    /**
     * Only moneyNum crosses the Parcel, so an unparcelled copy starts with an empty rewardList.
     * This read must match what writeToParcel writes.
     */
    constructor(parcel: Parcel) : this() {
        moneyNum = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(moneyNum)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MoneyItem> {
        override fun createFromParcel(parcel: Parcel): MoneyItem {
            return MoneyItem(parcel)
        }

        override fun newArray(size: Int): Array<MoneyItem?> {
            return arrayOfNulls(size)
        }
    }
}
