package com.mivorio.dev128364.app129234;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

// Forces Glide to prefer 8888.
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // This prefers the ARGB_8888 decode format for all images Glide loads.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
