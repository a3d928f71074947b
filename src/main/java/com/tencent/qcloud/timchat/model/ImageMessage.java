/*
 * Shows an image chat message. A received TIMMessage is wrapped as it is, while the path
 * constructor builds a new message with one image element for sending. showMessage loads the first
 * element's path into a 120 dp square thumbnail in the sender's bubble, and a tap opens the same
 * path full size. When checkRevoke reports the message as handled, nothing else is drawn. The
 * summary is the revoke text when there is one, else "[图片]".
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.elmetro.ring.activity.chat.LeafShowBigImageActivity;
import com.elmetro.ring.util.AppUtil;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * 图片消息，点击看大图
 */
public class ImageMessage extends Message {

    public ImageMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * Only the local path is set on the new element; getPath later reads it back from element 0.
     */
    public ImageMessage(String path) {
        message = new TIMMessage();
        TIMImageElem elem = new TIMImageElem();
        elem.setPath(path);
        message.addElement(elem);
    }

    private String getPath() {
        // Casts element 0 on every call, so a message whose first element is not a TIMImageElem
        // throws ClassCastException.
        return ((TIMImageElem) message.getElement(0)).getPath();
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        // The bubble is cleared before anything is added, since an adapter's view holder may come
        // from another row.
        clearView(viewHolder);
        if (checkRevoke(viewHolder)) return;
        ImageView imageView = new ImageView(context);
        int size = AppUtil.INSTANCE.dpToPx(120f);
        // A fixed square of 120 dp each way, with CENTER_CROP, means any image shape fills the
        // same box. For example, a wide photo is cropped at its sides.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(getPath()).into(imageView);
        getBubbleView(viewHolder).addView(imageView);
        getBubbleView(viewHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read again at tap time and passed as the "imageUrl" extra, even when
                // it is a local file path.
                context.startActivity(new Intent(context, LeafShowBigImageActivity.class).putExtra("imageUrl", getPath()));
            }
        });
        showStatus(viewHolder);
    }

    @Override
    public String getSummary() {
        String summary = getRevokeSummary();
        if (null != summary) return summary;
        return "[图片]";
    }

    @Override
    public void save() {

    }
}
