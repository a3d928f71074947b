/*
 * Supplies a pager with fragments read by index straight from the list given to the constructor or
 * to setFragments. The pager calls getCount and getItem. addFragments appends to that same list
 * and notifies the pager. The two boolean flags and the selected index are plain state for callers
 * and play no part in paging here.
 */
package com.elmetro.ring.activity.guessmind.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContentFragmentAdapter extends FragmentStatePagerAdapter {

    public boolean pagingEnabled = true;
    public boolean lazyLoad = false;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * -1 stands for no page recorded; only setSelectedIndex changes it.
     */
    private int selectedIndex = -1;

    public ContentFragmentAdapter(FragmentManager fm, ArrayList<Fragment> fgList) {
        super(fm);
        this.fragments = fgList;
    }

    public void  setFragments(ArrayList<Fragment> fgList){
        this.fragments = fgList;
    }

    public void addFragments(ArrayList<Fragment> fgList){
        // addAll grows the list object held here, so a list the caller handed in earlier grows
        // with it.
        this.fragments.addAll(fgList);
        notifyDataSetChanged();
    }

    public List<Fragment> getFragments(){
        return this.fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int index) {
        return "";
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes the pager drop and rebuild all of its pages
        // on each notifyDataSetChanged. A changed list is then shown fresh instead of keeping old
        // fragments by position.
        return POSITION_NONE;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public boolean hasMore() {
        return pagingEnabled;
    }

    public void setHasMore(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public boolean isLoading() {
        return lazyLoad;
    }

    public void setLoading(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }
}
