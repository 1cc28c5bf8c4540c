/*
 * Glide module that sets Glide's preferred decode format to ARGB_8888 and registers no extra
 * components.
 */
package com.ValraDex.jebreelquraan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // A preference, not a guarantee: ARGB_8888 stores four bytes per pixel, keeping full
        // colour and alpha.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(final Context context, final Glide glide) {
    }
}
