// Stand-in for the emoji module (com.leaf.emoji.LeafEmojiGroupModel): a tab of the emoji menu, its icon and emojis.
package com.leaf.emoji;

import java.util.List;

public class LeafEmojiGroupModel {
    private final int icon;
    private final List<LeafEmojiModel> emojis;

    public LeafEmojiGroupModel(int icon, List<LeafEmojiModel> emojis) {
        this.icon = icon;
        this.emojis = emojis;
    }

    public int getIcon() { return icon; }

    public List<LeafEmojiModel> getEmojis() { return emojis; }
}
