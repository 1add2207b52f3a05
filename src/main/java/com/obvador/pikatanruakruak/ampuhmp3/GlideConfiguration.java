package com.obvador.pikatanruakruak.ampuhmp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration that makes decoding prefer the 32-bit ARGB_8888 format.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Decoding a pixel as ARGB_8888 takes four bytes; this sets it as the preferred format,
        // not a guaranteed one.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
