/*
 * Turns an SDK message into the matching display class, chosen only by the type of its first
 * element, so later elements never affect the choice.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMMessage;

/**
 * 按首个元素的类型把 SDK 消息包成界面消息
 */
public class MessageFactory {

    private MessageFactory() {
    }

    /**
     * Returns null for a message with no elements or an unlisted first type, so every caller must
     * skip null.
     */
    public static Message getMessage(TIMMessage message) {
        if (message.getElementCount() == 0) return null;
        switch (message.getElement(0).getType()) {
            case Text:
                return new TextMessage(message);
            case Image:
                return new ImageMessage(message);
            case Location:
                return new LocationMessage(message);
            case GroupTips:
                return new GroupTipMessage(message);
            case Custom:
                return new CustomMessage(message);
            case Video:
                return new VideoMessage(message);
            default:
                return null;
        }
    }
}
