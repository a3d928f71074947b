/*
 * Shows a short video as a text bubble with its summary and plays it on tap. The tap hands a
 * content URI for the local file to any app that can view mp4. It also builds outgoing video
 * messages from a file path.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMVideoElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.io.File;

/**
 * 小视频消息（MyMovieRecorderView 拍摄的 mp4），点击播放
 */
public class VideoMessage extends Message {

    public VideoMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * Builds an outgoing message with one video element pointing at the recorded file.
     */
    public VideoMessage(String path) {
        message = new TIMMessage();
        TIMVideoElem elem = new TIMVideoElem();
        elem.setVideoPath(path);
        message.addElement(elem);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        clearView(viewHolder);
        if (checkRevoke(viewHolder)) return;
        TextView tv = new TextView(context);
        tv.setTextSize(16);
        tv.setTextColor(context.getResources().getColor(isSelf() ? R.color.white : R.color.black));
        // The bubble shows only the summary text, not a preview frame.
        tv.setText(getSummary());
        getBubbleView(viewHolder).addView(tv);
        // The listener is set after clearView, so each bind replaces the previous message's
        // action.
        getBubbleView(viewHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path comes from the first element, which both the factory's type choice and
                // the path constructor make a video element.
                File video = new File(((TIMVideoElem) message.getElement(0)).getVideoPath());
                // FileProvider needs an authority that matches a provider declared in the
                // manifest. The read grant lets the player open the content URI.
                context.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(context, "com.elmetro.ring.fileProvider", video), "video/mp4")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        });
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        String summary = getRevokeSummary();
        if (null != summary) return summary;
        // A revoke notice takes priority over the fixed video label.
        return "[小视频]";
    }

    @Override
    public void save() {

    }
}
