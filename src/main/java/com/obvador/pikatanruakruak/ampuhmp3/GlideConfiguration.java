/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 when decoding images and leaves Glide's
 * components as they are.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration that makes decoding prefer the 32-bit ARGB_8888 format.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * With registerComponents empty, Glide keeps its default loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
