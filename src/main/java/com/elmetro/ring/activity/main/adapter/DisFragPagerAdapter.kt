/*
 * Serves a fixed list of ScrollAbleFragment pages with tab titles. FragmentPagerAdapter keeps
 * visited fragments in the manager and only detaches their views. titles needs an entry for every
 * fragment index.
 */
package com.elmetro.ring.activity.main.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.elmetro.ring.activity.main.fragment.ScrollAbleFragment

class DisFragPagerAdapter(fm: FragmentManager, private val fragments: List<ScrollAbleFragment>, private val titles: List<String>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
