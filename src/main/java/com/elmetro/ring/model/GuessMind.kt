/*
 * Holds one guessing question with its author, time, correct answer, the user's chosen answer and
 * its option list, and lets Android pass it between components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same sequence, ten strings followed by the
 * typed option list, because a Parcel stores values by position and keeps no field names.
 */
package com.elmetro.ring.model

import android.os.Parcel
import android.os.Parcelable

class GuessMind : Parcelable {
    var id: String = ""
    var title: String = ""
    var userId: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var time: String = ""
    var correctOptionId: String = ""
    var correctOption: String = ""
    var answerId: String = ""
    var answerOption: String = ""
    var options: MutableList<GuessOption> = mutableListOf()

    override fun toString(): String {
        // Joins title and id with a semicolon, so a question titled "Q" with id "7" prints "Q;7".
        return "$title;$id"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.id)
        dest.writeString(this.title)
        dest.writeString(this.userId)
        dest.writeString(this.nickname)
        dest.writeString(this.avatar)
        dest.writeString(this.time)
        dest.writeString(this.correctOptionId)
        dest.writeString(this.correctOption)
        dest.writeString(this.answerId)
        dest.writeString(this.answerOption)
        // Each option is flattened by GuessOption's own writeToParcel, so that class's field order
        // also shapes this parcel.
        dest.writeTypedList(this.options)
    }

    constructor()

    protected constructor(`in`: Parcel) {
        this.id = `in`.readString()
        this.title = `in`.readString()
        this.userId = `in`.readString()
        this.nickname = `in`.readString()
        this.avatar = `in`.readString()
        this.time = `in`.readString()
        this.correctOptionId = `in`.readString()
        this.correctOption = `in`.readString()
        this.answerId = `in`.readString()
        this.answerOption = `in`.readString()
        // Rebuilds the option list through GuessOption.CREATOR, pairing with the writeTypedList
        // call in writeToParcel.
        this.options = `in`.createTypedArrayList<GuessOption>(GuessOption.CREATOR)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<GuessMind> = object : Parcelable.Creator<GuessMind> {
            override fun createFromParcel(source: Parcel): GuessMind {
                return GuessMind(source)
            }

            override fun newArray(size: Int): Array<GuessMind?> {
                return arrayOfNulls(size)
            }
        }
    }
}
