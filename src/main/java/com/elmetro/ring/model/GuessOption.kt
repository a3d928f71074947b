/*
 * Holds one answer option of a guessing question and flattens it to and from a Parcel as four
 * strings in a fixed order. GuessMind embeds a list of these in its own parcel, so changing this
 * order changes that format too.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

class GuessOption : Parcelable {
    var id = ""
    var title = ""
    var isOptionChecked = ""
    var letter = ""

    override fun toString(): String {
        // Prints id before title, for example "3;Yes".
        return "$id;$title"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.title)
        dest.writeString(this.isOptionChecked)
        dest.writeString(this.letter)
    }

    constructor()

    protected constructor(`in`: Parcel) {
        this.id = `in`.readString()
        this.title = `in`.readString()
        this.isOptionChecked = `in`.readString()
        this.letter = `in`.readString()
    }

    /**
     * Sets only id, title and the checked text, so letter stays an empty string unless assigned
     * afterwards.
     */
    constructor(id: String, title: String, optionChecked: String) {
        this.id = id
        this.title = title
        this.isOptionChecked = optionChecked
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GuessOption> = object : Parcelable.Creator<GuessOption> {
            override fun createFromParcel(source: Parcel): GuessOption {
                return GuessOption(source)
            }

            override fun newArray(size: Int): Array<GuessOption?> {
                return arrayOfNulls(size)
            }
        }
    }
}
