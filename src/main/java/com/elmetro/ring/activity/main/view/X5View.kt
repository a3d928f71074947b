/*
 * Mosby MVP view contract a presenter calls to show loading and progress, messages, title text and
 * visibility, sharing setup and a right button.
 */
package com.elmetro.ring.activity.main.view

import com.hannesdorfmann.mosby.mvp.MvpView

interface X5View : MvpView {

    fun showLoading()

    fun onProgressChanged(newProgress: Int)

    fun showMessage(msg: String)

    fun hideLoading()

    fun setTitleVisibility(visibility: Int)

    fun changeTitle(stringExtra: String)

    fun initShareLitener()

    fun showRightBtn(flag: Int)

}
