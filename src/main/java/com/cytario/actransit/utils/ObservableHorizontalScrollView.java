/*
 * Wraps HorizontalScrollView so that one listener, replaceable at any time, hears each offset
 * change; the end-of-scroll signal is a debounce built on the view's own message queue with
 * removeCallbacks and postDelayed.
 */
package com.cytario.actransit.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scrolling: every change of offset, and the end of a scroll
 * once the offset has stayed put for END_DELAY_MS.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {
    private static final long END_DELAY_MS = 100;
    private OnScrollListener onScrollListener;
    /**
     * Kept in a field so the same instance can be cancelled and posted again; it reads the
     * listener only when it runs.
     */
    private final Runnable endScroll = () -> {
        if (onScrollListener != null) onScrollListener.onEndScroll(this);
    };

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) onScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        // Cancelling before re-posting restarts the delay: offset changes at 0, 16 and 32 ms leave
        // a single onEndScroll at 132 ms.
        removeCallbacks(endScroll);
        postDelayed(endScroll, END_DELAY_MS);
    }

    public interface OnScrollListener {
        void onEndScroll(ObservableHorizontalScrollView view);

        void onScrollChanged(ObservableHorizontalScrollView view, int l, int t, int oldl, int oldt);
    }
}
