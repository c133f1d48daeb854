// Stand-in for the Taboola Android SDK's com.taboola.android.listeners.TBLWebListener: never called here.
package com.taboola.android.listeners;

public abstract class TBLWebListener {
}
