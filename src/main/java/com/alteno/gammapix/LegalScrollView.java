package com.alteno.gammapix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * ScrollView that tells its listeners when its end has been reached, so that text such as the EULA
 * can require reading to the bottom.
 */
public class LegalScrollView extends ScrollView {

    public interface BottomEventListener {
        void onBottomEvent(BottomEvent e);
    }

    /**
     * The bottom has been reached; the source is the scroll view.
     */
    public static class BottomEvent extends EventObject {
        public BottomEvent(Object source) {
            super(source);
        }
    }

    private final List<BottomEventListener> mListeners = new ArrayList<>();

    public LegalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * If the content already fits or is scrolled to its end, no scroll will come, so the new
     * listener is told at once.
     */
    public void AddListener(BottomEventListener listener) {
        mListeners.add(listener);
        if (isAtBottom()) {
            listener.onBottomEvent(new BottomEvent(this));
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (isAtBottom()) {
            BottomEvent event = new BottomEvent(this);
            for (BottomEventListener listener : mListeners) {
                listener.onBottomEvent(event);
            }
        }
    }

    private boolean isAtBottom() {
        // False as well when there is nothing to scroll.
        return !canScrollVertically(1);
    }
}
