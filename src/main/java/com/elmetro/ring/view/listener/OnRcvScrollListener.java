package com.elmetro.ring.view.listener;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView 滚动到底部/顶部的回调；滚动停止时回调 onLoadFinished
 */
public class OnRcvScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && !recyclerView.canScrollVertically(1)) {
            onBottomReached();
        } else if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
            onTopReached();
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) onLoadFinished();
    }

    public void onBottomReached() {
    }

    public void onTopReached() {
    }

    public void onLoadFinished() {
    }
}
