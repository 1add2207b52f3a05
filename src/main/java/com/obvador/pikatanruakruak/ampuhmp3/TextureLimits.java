package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * The largest bitmap a hardware accelerated canvas takes, as MaxTextureSizeLinearLayout read it;
 * 0 until read.
 */
public class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
