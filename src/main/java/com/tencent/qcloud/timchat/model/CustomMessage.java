/*
 * Wraps a custom IM message: the constructor decodes the data of its first element as UTF-8 JSON
 * and maps the "userAction" number to a Type. The Type starts as INVALID and stays so for null
 * data, bad JSON or an unknown number. Notification types show as one system line whose text
 * getSummary builds from the sender and the Type. TYPING and INVALID get a null summary, and save
 * stores nothing.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * 自定义消息：userAction 14 正在输入，15/16/17 相册、印象、猜心更新通知（见 PassthroughMessage）
 */
public class CustomMessage extends Message {

    private String TAG = getClass().getSimpleName();

    /**
     * parse compares these codes with the payload's userAction: 14, then 0x0f = 15, 0x10 = 16 and
     * 0x11 = 17.
     */
    private final int TYPE_TYPING = 14;
    private final int TYPE_ALBUM_NOTIFY = 0x0f;
    private final int TYPE_IMPRESS_NOTIFY = 0x10;
    private final int TYPE_GUESS_NOTIFY = 0x11;

    private Type type = Type.INVALID;

    public CustomMessage(TIMMessage message) {
        this.message = message;
        // Element 0 must be a TIMCustomElem; a message whose first element is any other type
        // throws ClassCastException here.
        TIMCustomElem elem = (TIMCustomElem) message.getElement(0);
        parse(elem.getData());
    }

    public Type getType() {
        return type;
    }

    private void parse(byte[] data) {
        if (data == null) return;
        try {
            JSONObject jsonObj = new JSONObject(new String(data, Charset.forName("UTF-8")));
            // getInt throws JSONException when the key is missing or not a number, and the catch
            // below logs it. For example {"userAction":16} gives IMPRESS_NOTIFY, while
            // {"userAction":3} matches no case and leaves INVALID.
            switch (jsonObj.getInt("userAction")) {
                case TYPE_TYPING:
                    type = Type.TYPING;
                    break;
                case TYPE_ALBUM_NOTIFY:
                    type = Type.ALBUM_NOTIFY;
                    break;
                case TYPE_IMPRESS_NOTIFY:
                    type = Type.IMPRESS_NOTIFY;
                    break;
                case TYPE_GUESS_NOTIFY:
                    type = Type.GUESS_NOTIFY;
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "parse json error");
        }
    }

    /**
     * 通知类消息显示为一行系统提示
     */
    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        // Both bubbles are hidden so only the system line shows; for TYPING or INVALID, getSummary
        // is null and the line is set empty.
        viewHolder.leftPanel.setVisibility(View.GONE);
        viewHolder.rightPanel.setVisibility(View.GONE);
        viewHolder.systemMessage.setVisibility(View.VISIBLE);
        viewHolder.systemMessage.setText(getSummary());
    }

    @Override
    public String getSummary() {
        // isSelf decides whether the line names the user ("我") or the partner ("TA").
        String who = isSelf() ? "我" : "TA";
        switch (type) {
            case ALBUM_NOTIFY:
                return who + "上传了新的照片";
            case IMPRESS_NOTIFY:
                return who + "留下了新的恋爱印记";
            case GUESS_NOTIFY:
                return who + "发布了新的猜心";
        }
        // Reached for TYPING and INVALID, which have no display text.
        return null;
    }

    @Override
    public void save() {

    }

    public enum Type {
        TYPING,
        INVALID,
        //相册推送
        ALBUM_NOTIFY,
        //印象推送
        IMPRESS_NOTIFY,
        GUESS_NOTIFY
    }
}
