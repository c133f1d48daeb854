/*
 * Builds a one-tap picker whose list holds "General Message" and, when the first stored OnAir row
 * allows app chat, that show's name. Tapping a row saves its text to the app's shared preferences
 * under chatShowName. Any dismissal, with or without a choice, then notifies the listener set
 * through DismissListener, which can read the saved name.
 */
package com.quarotor.branded;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quarotor.branded.model.MyDialogCloseListener;
import com.quarotor.branded.model.OnAir;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the show a message or submission is for: "General Message", or the show on air when it takes app chat.
 * The choice is stored under "chatShowName".
 */
public class ChatShowsFragment extends DialogFragment {
    private MyDialogCloseListener closeListener;

    /**
     * Must be set before the dialog closes to get the callback; with no listener, dismissal
     * notifies nobody.
     */
    public void DismissListener(MyDialogCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> shows = new ArrayList<>();
        shows.add("General Message");
        Realm realm = Realm.getDefaultInstance();
        // Only the first OnAir row is considered, so at most two rows are offered.
        OnAir onAir = realm.where(OnAir.class).findFirst();
        if (onAir != null && onAir.isEnableAppChat()) {
            shows.add(onAir.getName());
        }
        // The show name was already copied into the list as a String, which matters because
        // managed objects can't be read after close.
        realm.close();

        return new AlertDialog.Builder(getActivity())
                .setTitle("Choose a Show")
                .setItems(shows.toArray(new CharSequence[0]), (dialog, which) ->
                        getActivity().getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE).edit()
                                .putString("chatShowName", shows.get(which)).apply())
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // An item tap stores the choice before the dialog closes, so the listener sees the new
        // value; a cancel leaves the earlier value in place.
        if (closeListener != null) {
            closeListener.handleDialogClose(dialog);
        }
    }
}
