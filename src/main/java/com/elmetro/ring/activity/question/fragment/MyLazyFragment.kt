/*
 * Runs onLazyLoad once per created view, and only after the fragment is both visible to the user
 * and has a view. afterViewCreated and setUserVisibleHint each call tryLazyLoad, and whichever
 * arrives second triggers the load. onDestroyView clears the flags so a recreated view loads
 * again.
 */
package com.elmetro.ring.activity.question.fragment

import android.os.Bundle
import android.view.View

abstract class MyLazyFragment: MyBaseLazyFragment() {

    private var rootView: View? = null
    private var loaded = false
    private var viewCreated = false
    private var userVisible = false


    override fun afterViewCreated(view: View, savedInstanceState: Bundle?) {
        viewCreated = true
        this.rootView = view
        tryLazyLoad(rootView!!, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        this.userVisible = isVisibleToUser
        super.setUserVisibleHint(userVisible)
        // Before the first view exists only the flag is stored; rootView stays set after destroy,
        // but viewCreated then blocks the load.
        if (rootView != null) {
            tryLazyLoad(rootView!!, null)
        }
    }

    private fun tryLazyLoad(view: View, savedInstanceState: Bundle?) {
        if (userVisible && !loaded && viewCreated) {
            onLazyLoad(view, savedInstanceState)
            // loaded is set only after onLazyLoad returns, so if it throws, a later call retries.
            loaded = true
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        viewCreated = false
        loaded = false
    }
    abstract fun onLazyLoad(view: View, savedInstanceState: Bundle?)

    /** View lookup with a per-view cache, kept by the list fragments built on this class. */
    abstract fun findCachedView(id: Int): View?
    abstract fun clearViewCache()
}
