package com.elmetro.ring.view.listener;

import android.support.v4.view.ViewPager;

/**
 * 只关心选中页变化的 ViewPager 监听
 */
public abstract class OnViewPageChangeListener implements ViewPager.OnPageChangeListener {

    public abstract void onPageChanged(int position);

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        onPageChanged(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
