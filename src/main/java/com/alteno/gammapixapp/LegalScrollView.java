/*
 * Wraps its content in a ScrollView and calls every registered listener whenever its first child's
 * bottom edge is within view. The check runs on each scroll change and when a listener is added,
 * so a listener can be called many times.
 */
package com.alteno.gammapixapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * ScrollView that tells its listeners when the reader has scrolled to the bottom.
 */
public class LegalScrollView extends ScrollView {

    /**
     * Listeners are only added, never removed; each one gets every bottom event.
     */
    private final ArrayList<BottomEventListener> mListeners = new ArrayList<>();

    public LegalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void AddListener(BottomEventListener listener) {
        mListeners.add(listener);
        // Content that fits without scrolling already shows its bottom.
        notifyIfAtBottom();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll change at the bottom fires again, including small moves that stay at the
        // bottom.
        notifyIfAtBottom();
    }

    private void notifyIfAtBottom() {
        View child = getChildAt(0);
        // For example, a child bottom of 1200 with a view height of 800 and scrollY 400 gives 1200
        // ≤ 1200, so the event fires.
        if (child != null && child.getBottom() <= getHeight() + getScrollY()) {
            BottomEvent event = new BottomEvent(this);
            for (BottomEventListener listener : mListeners) {
                listener.onBottomEvent(event);
            }
        }
    }

    public interface BottomEventListener {
        void onBottomEvent(BottomEvent event);
    }

    public static class BottomEvent extends EventObject {
        public BottomEvent(Object source) {
            super(source);
        }
    }
}
