/*
 * Shows a text bubble holding all text elements of a message joined in order, with every emoji
 * code in the text drawn as an image span. It also builds outgoing text messages and gives the
 * list summary, which becomes the revoke notice once revoked.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.TextView;

import com.elmetro.ring.R;
import com.elmetro.ring.activity.chat.EmojiSpan;
import com.elmetro.ring.activity.chat.MyEmojiDefXhsEmoticons;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.util.Map;

/**
 * 文本消息（表情以 [code] 文本发送，显示时换成 MyEmojiDefXhsEmoticons 的表情图）
 */
public class TextMessage extends Message {

    public TextMessage(TIMMessage message) {
        this.message = message;
    }

    /**
     * Builds an outgoing message with exactly one text element holding the raw input, emoji codes
     * included.
     */
    public TextMessage(String s) {
        message = new TIMMessage();
        TIMTextElem elem = new TIMTextElem();
        elem.setText(s);
        message.addElement(elem);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        // Order matters: clear first so a revoked row shows no stale content, and show the status
        // only after the content is in place.
        clearView(viewHolder);
        if (checkRevoke(viewHolder)) return;
        TextView tv = new TextView(context);
        tv.setTextSize(16);
        Resources res = context.getResources();
        // White text on own bubbles, black on the other side's.
        tv.setTextColor(res.getColor(isSelf() ? R.color.white : R.color.black));
        tv.setText(withEmoji(context, getText()));
        getBubbleView(viewHolder).addView(tv);
        showStatus(viewHolder);
    }

    /**
     * For each emoji map entry, the drawable is resolved by its name at runtime, and every
     * occurrence of the entry's key in the text gets an EmojiSpan covering the key's length.
     */
    private static Spannable withEmoji(Context context, String text) {
        Spannable spannable = new SpannableString(text);
        for (Map.Entry<String, String> emoji : MyEmojiDefXhsEmoticons.emojiMap.entrySet()) {
            int res = context.getResources().getIdentifier(emoji.getValue(), "drawable", context.getPackageName());
            // The search resumes one character after each match, so "[a][a]" with key "[a]" gets
            // spans at 0 and 3.
            for (int i = text.indexOf(emoji.getKey()); i >= 0; i = text.indexOf(emoji.getKey(), i + 1)) {
                spannable.setSpan(new EmojiSpan(context, res), i, i + emoji.getKey().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * Only Text elements are joined, in element order. Other element types are skipped, and a
     * message with none yields an empty string.
     */
    private String getText() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); ++i) {
            TIMElem elem = message.getElement(i);
            if (elem.getType() == TIMElemType.Text) {
                result.append(((TIMTextElem) elem).getText());
            }
        }
        return result.toString();
    }

    @Override
    public String getSummary() {
        // A revoke notice replaces the text in summaries.
        String summary = getRevokeSummary();
        if (null != summary) return summary;
        return getText();
    }

    @Override
    public void save() {

    }
}
