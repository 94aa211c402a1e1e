package com.mivorio.dev731714.app796862;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Prefers full ARGB_8888 bitmaps, four bytes per pixel, when decoding.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public void a(GlideBuilder builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
