/*
 * Stand-in for the Tencent IM SDK's TIMMessage (com.tencent.imsdk), which this build cannot use
 * (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * A message: its elements, and once sent, its sender, time and conversation.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {

    private final List<TIMElem> elements = new ArrayList<>();
    String sender = "";
    long timestamp = System.currentTimeMillis() / 1000;
    TIMConversation conversation;
    TIMMessageStatus status = TIMMessageStatus.Sending;
    boolean read = true;
    boolean delivered = true;

    public int addElement(TIMElem elem) {
        if (elem == null) {
            return 1;
        }
        elements.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return i >= 0 && i < elements.size() ? elements.get(i) : null;
    }

    public int getElementCount() {
        return elements.size();
    }

    public boolean isSelf() {
        return conversation == null || sender.equals(conversation.owner);
    }

    public String getSender() {
        return sender;
    }

    /** Seconds since the epoch when the message was sent. */
    public long timestamp() {
        return timestamp;
    }

    public TIMMessageStatus status() {
        return status;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    /** The receiver's copy of a sent message, in the receiver's conversation. */
    TIMMessage copyTo(TIMConversation receiverSide) {
        TIMMessage copy = new TIMMessage();
        copy.elements.addAll(elements);
        copy.sender = sender;
        copy.timestamp = timestamp;
        copy.status = status;
        copy.conversation = receiverSide;
        copy.read = false;
        copy.delivered = false;
        return copy;
    }
}
