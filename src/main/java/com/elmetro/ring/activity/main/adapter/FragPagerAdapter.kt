/*
 * Serves a fixed list of pages and titles, but FragmentStatePagerAdapter may destroy off-screen
 * fragments and keep only their saved state. titles needs an entry for every fragment, or
 * getPageTitle throws.
 */
package com.elmetro.ring.activity.main.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.elmetro.ring.activity.main.fragment.ScrollAbleFragment

class FragPagerAdapter(fm: FragmentManager, private val fragments: List<ScrollAbleFragment>, private val titles: List<String>) : FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
