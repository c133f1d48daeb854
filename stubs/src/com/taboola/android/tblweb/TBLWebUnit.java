// Stand-in for the Taboola Android SDK's com.taboola.android.tblweb.TBLWebUnit: a plain ad stand-in that fills nothing.
package com.taboola.android.tblweb;

public class TBLWebUnit {
}
