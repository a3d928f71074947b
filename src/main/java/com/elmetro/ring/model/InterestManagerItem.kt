/*
 * Groups followed and recommended topics into two lists and declares itself Parcelable so it can
 * be handed between Android components.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

class InterestManagerItem : Parcelable {
    var followed: ArrayList<Topic> = ArrayList()
    var recommend: ArrayList<Topic> = ArrayList()

    override fun describeContents(): Int {
        return 0
    }

    // The topic lists are not written to the parcel.
    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    constructor()

    /**
     * Reads nothing from the parcel, matching the empty writeToParcel, so an instance rebuilt here
     * has both topic lists empty.
     */
    constructor(source: Parcel) {}

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<InterestManagerItem> = object : Parcelable.Creator<InterestManagerItem> {
            override fun createFromParcel(source: Parcel): InterestManagerItem {
                return InterestManagerItem(source)
            }

            override fun newArray(size: Int): Array<InterestManagerItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
