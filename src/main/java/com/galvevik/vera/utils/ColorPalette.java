package com.galvevik.vera.utils;

import androidx.annotation.ColorInt;

/**
 * Colours that tell chat members apart: one member always gets the same colour of the palette.
 */
public enum ColorPalette {
    COLORS(new int[]{
            0xFFD32F2F, 0xFF1E63C8, 0xFF2E9E4F, 0xFFF57C00,
            0xFF7B1FA2, 0xFF00838F, 0xFFC2185B, 0xFF5D4037
    });

    private final int[] colors;

    ColorPalette(int[] colors) {
        this.colors = colors;
    }

    /**
     * @return the palette colour of the key (a member id); null or empty gives the first one.
     */
    @ColorInt
    public int getColor(String key) {
        if (key == null || key.isEmpty()) {
            return colors[0];
        }
        return colors[Math.floorMod(key.hashCode(), colors.length)];
    }
}
