/*
 * Stand-in for the Tencent IM SDK's TIMConversation (com.tencent.imsdk), which this build cannot
 * use (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * One user's conversation with a peer, holding the messages both ways. The history, read state
 * and deletion that TIMConversationExt offers are kept here.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {

    final String owner;
    final String peer;
    final List<TIMMessage> messages = new ArrayList<>();

    TIMConversation(String owner, String peer) {
        this.owner = owner;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    /** Messages received here and not yet marked read. */
    public long getUnreadMessageNum() {
        synchronized (TIMManager.getInstance()) {
            long unread = 0;
            for (TIMMessage m : messages) {
                if (!m.read) {
                    unread++;
                }
            }
            return unread;
        }
    }

    /** Up to count messages older than last (all when last is null), newest first. */
    public void getMessage(int count, TIMMessage last, final TIMValueCallBack<List<TIMMessage>> callback) {
        final List<TIMMessage> page = new ArrayList<>();
        synchronized (TIMManager.getInstance()) {
            int end = last == null ? messages.size() : messages.indexOf(last);
            for (int i = end - 1; i >= 0 && page.size() < count; i--) {
                page.add(messages.get(i));
            }
        }
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(page);
            }
        });
    }

    /** Marks the messages up to last (all when last is null) read. */
    public void setReadMessage(TIMMessage last, final TIMCallBack callback) {
        synchronized (TIMManager.getInstance()) {
            int end = last == null ? messages.size() : messages.indexOf(last) + 1;
            for (int i = 0; i < end; i++) {
                messages.get(i).read = true;
            }
        }
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /** Deletes this side's copy of the conversation's messages; the peer keeps theirs. */
    public void deleteLocalMessage(final TIMCallBack callback) {
        synchronized (TIMManager.getInstance()) {
            messages.clear();
        }
        TIMManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        TIMManager.getInstance().send(this, msg, callback);
    }
}
