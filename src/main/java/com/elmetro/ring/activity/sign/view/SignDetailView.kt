/*
 * Declares the MvpView callbacks a presenter calls to show a sign card, a friend list with a
 * position, and typed sign days.
 */
package com.elmetro.ring.activity.sign.view

import com.elmetro.ring.model.SignCardBean
import com.elmetro.ring.model.SignDay
import com.elmetro.ring.model.SignFriend
import com.hannesdorfmann.mosby.mvp.MvpView

interface SignDetailView : MvpView {

    fun showCard(data: SignCardBean)

    fun showFriendList(position: Int, friends: List<SignFriend>)

    fun showSignDays(days: List<SignDay>, type: String)

}
