// Stand-in for the Taboola Android SDK's com.taboola.android.tblweb.TBLWebPage: a plain ad stand-in that fills nothing.
package com.taboola.android.tblweb;

import android.webkit.WebView;

import com.taboola.android.listeners.TBLWebListener;

public class TBLWebPage {
    public TBLWebUnit build(WebView webView, TBLWebListener listener) {
        return new TBLWebUnit();
    }
}
