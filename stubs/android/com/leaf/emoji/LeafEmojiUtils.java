// Stand-in for the emoji module (com.leaf.emoji.LeafEmojiUtils): turns the [codes] of the default emoji set in a
// text into image spans.
package com.leaf.emoji;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

public class LeafEmojiUtils {
    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        String s = text.toString();
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        for (LeafEmojiModel emoji : LeafDefaultEmojiconDatas.getData()) {
            String code = emoji.getEmojiText();
            for (int i = s.indexOf(code); i >= 0; i = s.indexOf(code, i + code.length())) {
                spannable.setSpan(new ImageSpan(emoji.createIcon(size)), i, i + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
