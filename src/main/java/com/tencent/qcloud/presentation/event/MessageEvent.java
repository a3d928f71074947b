package com.tencent.qcloud.presentation.event;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.qcloud.timchat.model.CustomMessage;

import java.util.List;
import java.util.Observable;

/**
 * 消息通知事件，上层界面可以订阅此事件；自定义消息以 CustomMessage 通知，其余以 TIMMessage 通知
 */
public class MessageEvent extends Observable implements TIMMessageListener {

    private volatile static MessageEvent instance;

    private MessageEvent() {
    }

    public TIMUserConfig init(TIMUserConfig config) {
        TIMManager.getInstance().removeMessageListener(this);
        TIMManager.getInstance().addMessageListener(this);
        return config;
    }

    public static MessageEvent getInstance() {
        if (instance == null) {
            synchronized (MessageEvent.class) {
                if (instance == null) {
                    instance = new MessageEvent();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage item : list) {
            onNewMessage(item);
        }
        return false;
    }

    /**
     * 主动通知新消息（如自己发出的消息）
     */
    public void onNewMessage(TIMMessage message) {
        setChanged();
        if (message.getElementCount() > 0 && message.getElement(0) instanceof TIMCustomElem) {
            notifyObservers(new CustomMessage(message));
        } else {
            notifyObservers(message);
        }
    }

    /**
     * 清理消息监听；订阅者（如主界面）留下，再次登录后照常收到消息
     */
    public void clear() {
        TIMManager.getInstance().removeMessageListener(this);
    }
}
