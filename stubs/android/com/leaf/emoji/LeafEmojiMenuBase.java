// Stand-in for the emoji module (com.leaf.emoji.LeafEmojiMenuBase): the menu's listener.
package com.leaf.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LeafEmojiMenuBase extends LinearLayout {
    public interface LeafEmojiMenuListener {
        void onExpressionClicked(LeafEmojiModel emojicon);

        void onDeleteImageClicked();
    }

    protected LeafEmojiMenuListener listener;

    public LeafEmojiMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(LeafEmojiMenuListener listener) {
        this.listener = listener;
    }
}
