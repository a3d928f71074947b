/*
 * Mosby MVP view contract that a presenter calls to show messages, a MemorialDay, loading, refresh
 * and empty states, and list and item-check changes.
 */
package com.elmetro.ring.activity.main.view

import android.view.View
import android.view.ViewGroup

import com.elmetro.ring.model.MemorialDay
import com.hannesdorfmann.mosby.mvp.MvpView

interface MainFragView : MvpView {
    fun showMessage(message: String)
    fun showMemorialDay(memorialDay: MemorialDay?)
    fun attachView(itemView: View, params: ViewGroup.LayoutParams)
    fun showLoading()
    fun hideLoading()
    fun refreshList()
    fun dismissDialog()
    fun showEmptyView()
    fun setRefreshing(refreshing: Boolean)
    /**
     * notify defaults to false, so callers can pass just the message.
     */
    fun updateIdotStatus(idotMsg: String, notify: Boolean = false)
    fun setItemChecked(pos: Int, checked: Boolean)
}
