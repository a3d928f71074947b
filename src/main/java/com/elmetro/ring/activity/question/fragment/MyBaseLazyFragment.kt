/*
 * Inflates the layout from getLayoutId, then hands the new view to afterViewCreated and then
 * initView before returning it.
 */
package com.elmetro.ring.activity.question.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class MyBaseLazyFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(getLayoutId(), null)
        // afterViewCreated runs before initView, so work it triggers sees the view before initView
        // has touched it.
        afterViewCreated(v, savedInstanceState)
        initView(v)
        return v
    }

    abstract fun getLayoutId(): Int
    abstract fun initView(view: View)
    abstract fun afterViewCreated(view: View, savedInstanceState: Bundle?)
}
