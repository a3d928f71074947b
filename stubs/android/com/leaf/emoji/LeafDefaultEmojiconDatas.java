// Stand-in for the emoji module (com.leaf.emoji.LeafDefaultEmojiconDatas): the default emoji set.
package com.leaf.emoji;

public class LeafDefaultEmojiconDatas {
    private static final LeafEmojiModel[] DATA = {
            new LeafEmojiModel("[微笑]", 0xFFF5C242, LeafEmojiModel.Type.NORMAL),
            new LeafEmojiModel("[大笑]", 0xFFF59B42, LeafEmojiModel.Type.NORMAL),
            new LeafEmojiModel("[爱心]", 0xFFE94E77, LeafEmojiModel.Type.NORMAL),
            new LeafEmojiModel("[玫瑰]", 0xFFC0392B, LeafEmojiModel.Type.NORMAL),
            new LeafEmojiModel("[亲亲]", 0xFFFF77A9, LeafEmojiModel.Type.NORMAL),
            new LeafEmojiModel("[流泪]", 0xFF4A90E2, LeafEmojiModel.Type.NORMAL),
            new LeafEmojiModel("[生气]", 0xFF7B1FA2, LeafEmojiModel.Type.NORMAL),
            new LeafEmojiModel("[点赞]", 0xFF2ECC71, LeafEmojiModel.Type.NORMAL),
    };

    public static LeafEmojiModel[] getData() {
        return DATA.clone();
    }
}
