// Stand-in for the Taboola Android SDK's com.taboola.android.Taboola: a plain ad stand-in that fills nothing.
package com.taboola.android;

import com.taboola.android.tblweb.TBLWebPage;

public final class Taboola {
    private Taboola() {
    }

    public static TBLWebPage getWebPage() {
        return new TBLWebPage();
    }
}
