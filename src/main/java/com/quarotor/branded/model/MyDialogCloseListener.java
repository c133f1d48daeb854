/*
 * Callback interface that is told when a dialog has closed.
 */
package com.quarotor.branded.model;

import android.content.DialogInterface;

public interface MyDialogCloseListener {
    void handleDialogClose(DialogInterface dialog);
}
