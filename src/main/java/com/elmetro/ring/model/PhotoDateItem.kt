/*
 * Groups PhotoItem entries under a date string so they can pass through a Parcel.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

class PhotoDateItem : Parcelable {
    var date: String? = null
    var photoList: ArrayList<PhotoItem> = ArrayList()
    constructor()

    /**
     * Only date is parcelled, so photoList comes back empty. A null date is written and read back
     * as null.
     */
    constructor(parcel: Parcel) : this() {
        date = parcel.readString()
    }

    /**
     * Sets the date and starts with an empty photoList.
     */
    constructor(date: String) : this() {
        this.date = date
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PhotoDateItem> {
        override fun createFromParcel(parcel: Parcel): PhotoDateItem {
            return PhotoDateItem(parcel)
        }

        override fun newArray(size: Int): Array<PhotoDateItem?> {
            return arrayOfNulls(size)
        }
    }
}
