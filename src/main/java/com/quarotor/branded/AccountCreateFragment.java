/*
 * Builds an account form from four text fields whose two buttons either sign up a new Parse user
 * or log an existing one in, and both paths end in signedIn. On success the user's contact fields
 * are copied to this device's installation and the back stack is popped, returning to the previous
 * screen. On failure the Parse error message is shown in a dialog. The trimmed email serves as
 * both username and email, so logging in passes the email field as the username.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.quarotor.branded.activity.MainActivity;

/**
 * The account screen: create an account, with name, email, phone and password, or log in; then back to the screen before.
 */
public class AccountCreateFragment extends BrandedFragment {
    /**
     * Bound in onCreateView; createAccount and logIn read them only from button clicks, after the
     * view exists.
     */
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_create, container, false);

        nameEditText = view.findViewById(R.id.nameEditText);
        emailEditText = view.findViewById(R.id.emailEditText);
        phoneEditText = view.findViewById(R.id.phoneEditText);
        passwordEditText = view.findViewById(R.id.passwordEditText);

        view.findViewById(R.id.createAccountButton).setOnClickListener(v -> createAccount());
        view.findViewById(R.id.logInButton).setOnClickListener(v -> logIn());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).changeTitle("Account");
    }

    private void createAccount() {
        String email = emailEditText.getText().toString().trim();

        ParseUser user = new ParseUser();
        // The trimmed email is the username, so logIn must pass the same trimmed text to match;
        // the password is taken untrimmed, so surrounding spaces are part of it.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(passwordEditText.getText().toString());
        // Stored as custom fields under the same keys that saveUserDataToInstallation later copies
        // to the installation.
        user.put("name", nameEditText.getText().toString().trim());
        user.put("emailAddress", email);
        user.put("phone", phoneEditText.getText().toString().trim());
        user.signUpInBackground(e -> signedIn(e));
    }

    private void logIn() {
        ParseUser.logInInBackground(emailEditText.getText().toString().trim(), passwordEditText.getText().toString(),
                (user, e) -> signedIn(e));
    }

    private void signedIn(ParseException e) {
        // The callback arrives after the network call; if the fragment was detached meanwhile, its
        // activity and fragment manager can't be used, so the result is dropped.
        if (!isAdded()) {
            return;
        }
        if (e == null) {
            // Runs before popping, so the installation is linked to the user who has just signed
            // in.
            BrandedApplication.getContext().saveUserDataToInstallation();
            getParentFragmentManager().popBackStack();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
