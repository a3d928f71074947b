package com.elmetro.ring.view.listener;

/**
 * 滚动到底部，加载更多
 */
public interface OnScrollMoreListener {
    void onLoadMore();
}
