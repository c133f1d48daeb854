/*
 * A WebView that forwards every scroll position change to one optional listener, after WebView's
 * own handling. The three constructors match the View constructors, so it can be built in code or
 * inflated from layout XML.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a listener when it scrolls.
 */
public class ObservableWebView extends WebView {
    public interface OnScrollChangeListener {
        void onScrollChange(WebView v, int l, int t, int oldl, int oldt);
    }

    /**
     * Null means no listener; setting a new one replaces the previous one.
     */
    private OnScrollChangeListener onScrollChangeListener;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Calls super first so WebView's own scroll handling runs before the listener is notified.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null) {
            onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }
}
