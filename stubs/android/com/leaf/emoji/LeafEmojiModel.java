// Stand-in for the emoji module (com.leaf.emoji.LeafEmojiModel): one emoji, its [code] text and its picture
// (here a placeholder: a solid circle in the emoji's own colour).
package com.leaf.emoji;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class LeafEmojiModel {
    public enum Type { NORMAL, BIG_EXPRESSION }

    private final String emojiText;
    private final int color;
    private final Type type;

    public LeafEmojiModel(String emojiText, int color, Type type) {
        this.emojiText = emojiText;
        this.color = color;
        this.type = type;
    }

    public String getEmojiText() { return emojiText; }

    public Type getType() { return type; }

    /** The emoji's picture, sizePx square. */
    public Drawable createIcon(int sizePx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setSize(sizePx, sizePx);
        d.setBounds(0, 0, sizePx, sizePx);
        return d;
    }
}
