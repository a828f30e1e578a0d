/*
 * A RecyclerView that, when removed from its window, swaps in a null adapter and removes and
 * recycles its existing item views, so the view no longer holds the old adapter.
 */
package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs,
											int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		swapAdapter(null, true);
	}
}
