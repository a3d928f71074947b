package com.elmetro.ring.view.listener;

/**
 * 滚动中，scrollY 为当前纵向滚动距离
 */
public interface OnScrollSlidingListener {
    void onScrolling(int scrollY);
}
