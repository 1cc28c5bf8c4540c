package com.ValraDex.jebreelquraan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(final GlideBuilder builder) {
        // Decodes bitmaps in ARGB_8888 rather than the lower-memory default format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
