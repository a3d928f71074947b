/*
 * Callbacks for replying to or deleting a comment, each identified by an int position.
 */
package com.elmetro.ring.activity.community.listener;

/**
 * Comment 界面的监听事件
 */

public interface OnCommentListener {
    void onReplyClick(int position);

    void onCommentDelete(int position);
}
