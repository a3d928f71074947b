package com.elmetro.ring.activity.chat;

import android.content.Context;
import android.text.Spannable;

/**
 * 表情显示监听器接口
 */
public interface EmojiDisplayListener {
	/**
	 * 显示表情时回调
	 */
	public void onDisplayEmoji(Context context, Spannable spannable,String emojiText, int start,
			int end, int size);
}
