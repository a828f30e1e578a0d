package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that marquee text keeps
 * scrolling even when the view or its window loses focus.
 */
public class ScrollingTextView extends TextView{

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ScrollingTextView(Context context){
        super(context);
    }

    @Override
    public boolean isFocused(){
        // Always reporting focus keeps the marquee running even while another view holds the real
        // focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
        // Focus loss is not passed on, because TextView stops the marquee when it loses focus.
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused){
        // Window focus loss is also swallowed, so the marquee keeps scrolling behind dialogs.
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
