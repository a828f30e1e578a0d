/*
 * A Glide module that makes images decode preferring ARGB_8888 rather than Glide's default format,
 * and registers no extra components.
 */
package com.mivorio.dev666623.app682680;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
