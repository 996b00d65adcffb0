package com.ralsator.souratalkahfabdallahbasfar;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(final f_2 builder) {
        // ARGB_8888 uses four bytes per pixel and keeps alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
