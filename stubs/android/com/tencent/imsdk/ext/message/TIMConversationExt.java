/*
 * Stand-in for the Tencent IM SDK's TIMConversationExt (com.tencent.imsdk.ext.message), which this
 * build cannot use (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * Read state, history and deletion of a conversation.
 */
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMConversationExt {

    private final TIMConversation conversation;

    public TIMConversationExt(TIMConversation conversation) {
        this.conversation = conversation;
    }

    public long getUnreadMessageNum() {
        return conversation.getUnreadMessageNum();
    }

    public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> callback) {
        conversation.getMessage(count, lastMsg, callback);
    }

    public void setReadMessage(TIMMessage lastRead, TIMCallBack callback) {
        conversation.setReadMessage(lastRead, callback);
    }

    public void deleteLocalMessage(TIMCallBack callback) {
        conversation.deleteLocalMessage(callback);
    }
}
