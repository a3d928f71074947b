/*
 * ImageSpan that makes the text line fit its drawable's height and draws the drawable vertically
 * centred in that line.
 */
package com.elmetro.ring.activity.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmojiSpan extends ImageSpan {
	// 构造函数
	public EmojiSpan(Drawable b) {
		super(b);
	}

	// 构造函数
	public EmojiSpan(Context context, int resourceId) {
		super(context, resourceId);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		Drawable d = getDrawable();
		Rect rect = d.getBounds();
		// Text height 40 and icon height 60 give iconTop 20 and iconBottom 40, so ascent is -40
		// and descent is 20. The line is then 60 tall, matching the icon.
		if (fm != null) {
			Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
			int textHeight = pfm.bottom - pfm.top;
			int iconHeight = rect.bottom - rect.top;
			int iconTop = iconHeight / 2 - textHeight / 4;
			int iconBottom = iconHeight / 2 + textHeight / 4;
			fm.ascent = -iconBottom;
			fm.top = -iconBottom;
			fm.bottom = iconTop;
			fm.descent = iconTop;
		}
		// The width is the right edge of the bounds, which equals the width when bounds start at
		// 0.
		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		Drawable b = getDrawable();
		canvas.save();
		// 计算y坐标从而让显示居中
		int transY = top + (bottom - top - b.getBounds().bottom) / 2;
		canvas.translate(x, transY);
		b.draw(canvas);
		canvas.restore();
	}
}
