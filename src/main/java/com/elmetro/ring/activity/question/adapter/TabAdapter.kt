/*
 * Supplies a ViewPager with fragments and tab titles taken from two parallel lists.
 * getItemPosition returns POSITION_NONE for every page, so each notifyDataSetChanged makes the
 * pager drop and rebuild its pages instead of keeping the existing fragments.
 */
package com.elmetro.ring.activity.question.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

public class TabAdapter(fm: FragmentManager, fragments: ArrayList<Fragment>, names: ArrayList<String>)
    : FragmentStatePagerAdapter(fm) {
    /**
     * The list is held by reference, so addFragments also changes the caller's list.
     */
    private var fragments = fragments
    private var names = names

    var enabled: Boolean = true
    var currentPosition: Int = -1
    var pendingReload: Boolean = false

    fun setFragments(listData: ArrayList<Fragment>) {
        // Unlike addFragments this does not call notifyDataSetChanged, so the pager sees the new
        // list only after someone notifies it.
        fragments = listData
    }

    fun addFragments(listData: ArrayList<Fragment>) {
        fragments.addAll(listData)
        notifyDataSetChanged()
    }

    fun getFragments(): List<Fragment> {
        return fragments
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // A 9-character name shows its first 6 characters plus an ellipsis, and names needs an
        // entry for every fragment position.
        return if (names[position].length > 6) {
            names[position].substring(0, 6) + "..."
        } else {
            names[position]
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}
