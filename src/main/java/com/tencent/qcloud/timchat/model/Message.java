/*
 * Wraps one IM SDK message so that a chat list row can draw it. Subclasses fill the bubble in
 * showMessage and give a summary. This base class picks the left or right panel by sender, shows
 * the sending and failed indicators, replaces a revoked message with a one-line notice, and
 * decides whether a time header appears. setHasTime must run before the row is drawn. Subclasses
 * call clearView, then checkRevoke, then fill getBubbleView, then showStatus.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageStatus;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 消息数据基类
 */
public abstract class Message {

    /**
     * Set by each subclass constructor; every base method dereferences it, so a subclass must
     * assign it before any of them runs.
     */
    protected TIMMessage message;

    //是否在消息上方显示时间（与上一条相隔 5 分钟以上）
    private boolean hasTime;

    public TIMMessage getMessage() {
        return message;
    }

    /**
     * 显示消息
     *
     * @param viewHolder 界面样式
     * @param context    显示消息的上下文
     */
    public abstract void showMessage(ChatAdapter.ViewHolder viewHolder, Context context);

    /**
     * 获取显示气泡
     */
    public RelativeLayout getBubbleView(ChatAdapter.ViewHolder viewHolder) {
        // The header text is set even when hidden, so a recycled row never keeps another message's
        // time.
        viewHolder.systemMessage.setVisibility(hasTime ? View.VISIBLE : View.GONE);
        // timestamp() is in seconds and Date takes milliseconds, so 1,000,000 becomes
        // 1,000,000,000 ms, formatted as month-day hour:minute.
        viewHolder.systemMessage.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(message.timestamp() * 1000)));
        // Own messages go on the right. The other panel is hidden so that a reused row never shows
        // both; the returned layout is the one content goes into.
        if (message.isSelf()) {
            viewHolder.leftPanel.setVisibility(View.GONE);
            viewHolder.rightPanel.setVisibility(View.VISIBLE);
            return viewHolder.rightMessage;
        } else {
            viewHolder.leftPanel.setVisibility(View.VISIBLE);
            viewHolder.rightPanel.setVisibility(View.GONE);
            return viewHolder.leftMessage;
        }
    }

    /**
     * 显示消息状态
     */
    public void showStatus(ChatAdapter.ViewHolder viewHolder) {
        // Statuses other than these three leave both indicators as the row last had them.
        switch (message.status()) {
            case Sending:
                viewHolder.error.setVisibility(View.GONE);
                viewHolder.sending.setVisibility(View.VISIBLE);
                break;
            case SendSucc:
                viewHolder.error.setVisibility(View.GONE);
                viewHolder.sending.setVisibility(View.GONE);
                break;
            case SendFail:
                viewHolder.error.setVisibility(View.VISIBLE);
                viewHolder.sending.setVisibility(View.GONE);
                viewHolder.leftPanel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 判断是否是自己发的
     */
    public boolean isSelf() {
        return message.isSelf();
    }

    /**
     * 获取消息摘要
     */
    public abstract String getSummary();

    /**
     * 保存消息中的文件内容
     */
    public abstract void save();

    /**
     * 清除气泡原有数据
     */
    public void clearView(ChatAdapter.ViewHolder viewHolder) {
        // Each call re-runs getBubbleView, which also resets panel visibility and the time header.
        // Removing the old views and click listener stops a reused row from keeping the previous
        // message's content or action.
        getBubbleView(viewHolder).removeAllViews();
        getBubbleView(viewHolder).setOnClickListener(null);
    }

    /**
     * 显示撤回的消息
     */
    public boolean checkRevoke(ChatAdapter.ViewHolder viewHolder) {
        // A revoked message hides both panels and reuses the time line for the notice, overwriting
        // the time text. Returning true tells showMessage to stop before adding content.
        if (message.status() == TIMMessageStatus.HasRevoked) {
            viewHolder.leftPanel.setVisibility(View.GONE);
            viewHolder.rightPanel.setVisibility(View.GONE);
            viewHolder.systemMessage.setVisibility(View.VISIBLE);
            viewHolder.systemMessage.setText(getRevokeSummary());
            return true;
        }
        return false;
    }

    /**
     * 撤回消息的摘要，未撤回为 null
     */
    public String getRevokeSummary() {
        // Returns null for messages that are not revoked; getSummary implementations test for null
        // to fall back to their own text.
        if (message.status() == TIMMessageStatus.HasRevoked) {
            return isSelf() ? "你撤回了一条消息" : "对方撤回了一条消息";
        }
        return null;
    }

    public void setHasTime(TIMMessage previous) {
        // The header shows when there is no previous message or the gap is over 300 seconds. With
        // a previous message at 1000, a message at 1301 gets a header and one at 1300 does not.
        hasTime = previous == null || message.timestamp() - previous.timestamp() > 300;
    }
}
