/*
 * Builds outgoing custom messages that carry a small JSON payload instead of displayable content.
 * The constructor maps each Type to a numeric userAction code and a matching actionParam name,
 * serializes them, and stores the bytes in a single custom element. showMessage renders nothing
 * and getSummary returns null.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.util.Log;

import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class PassthroughMessage extends Message {
    private String TAG = getClass().getSimpleName();
    /**
     * Codes written into userAction: 15, 16 and 17 for the album, impression and guess
     * notifications.
     */
    private final int TYPE_ALBUM_NOTIFY = 0x0f;
    private final int TYPE_IMPRESS_NOTIFY = 0x10;
    private final int TYPE_GUESS_NOTIFY = 0x11;


    private String data;
    private String desc;
    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * For ALBUM_NOTIFY the payload is a JSON object with userAction 15 and actionParam
     * EIMAMSG_ALBUM_NOTIFY.
     */
    public PassthroughMessage(Type type) {
        this.type = type;
        message = new TIMMessage();
        String data = "";
        JSONObject object = new JSONObject();
        try {
            switch (type) {
                case ALBUM_NOTIFY:
                    object.put("userAction", TYPE_ALBUM_NOTIFY);
                    object.put("actionParam", "EIMAMSG_ALBUM_NOTIFY");
                    break;
                case IMPRESS_NOTIFY:
                    object.put("userAction", TYPE_IMPRESS_NOTIFY);
                    object.put("actionParam", "EIMAMSG_IMPRESS_NOTIFY");
                    break;
                case GUESS_NOTIFY:
                    object.put("userAction", TYPE_GUESS_NOTIFY);
                    object.put("actionParam", "EIMAMSG_GUESS_NOTIFY");
                    break;
            }
            // If put throws, the error is logged and data keeps its initial empty value, yet the
            // custom element below is still added.
            data = object.toString();
        } catch (JSONException e) {
            Log.e(TAG, "generate json error");
        }
        TIMCustomElem elem = new TIMCustomElem();
        // getBytes encodes with the platform default charset.
        elem.setData(data.getBytes());
        message.addElement(elem);
    }


    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {

    }

    @Override
    public String getSummary() {
        // No summary is produced; callers receive null.
        return null;
    }

    @Override
    public void save() {

    }

    public enum Type {
        //相册推送
        ALBUM_NOTIFY,
        //印象推送
        IMPRESS_NOTIFY,
        GUESS_NOTIFY
    }


}
