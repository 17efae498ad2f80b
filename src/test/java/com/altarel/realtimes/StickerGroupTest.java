package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StickerGroupTest {

    /** A group of stickers from files shows its first sticker's picture as its icon. */
    @Test
    public void aGroupOfFileStickersTakesItsFirstStickersPicture() {
        StickerGroup group = new StickerGroup(7, Arrays.asList(
                new Sticker(1, "sun", "sky", "/stickers/sun.png"), new Sticker(2, "moon", "sky", "/stickers/moon.png")));
        assertEquals("/stickers/sun.png", group.getIconPath());
    }
}
