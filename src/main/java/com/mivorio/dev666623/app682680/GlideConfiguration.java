package com.mivorio.dev666623.app682680;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets the ARGB_8888 decode format preference on the builder.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
