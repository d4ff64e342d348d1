/*
 * Prompts the user to rate the app. Each time the dialog is built, a stored show count goes up by
 * one; from the second display on, a "don't ask" checkbox is shown and its state is saved to
 * preferences. The review button records that the user rated, then opens the store page through a
 * market URI, falling back to the web URL when nothing handles that URI. The negative button only
 * dismisses. Button colors and text styles are applied once the dialog is shown.
 */
package com.velvedex.android.jsonconverter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * Displays a dialog prompting the user to rate the app.
 */
public class ReviewDialogFragment extends DialogFragment {
    private AlertDialog dialog;
    private CheckBox dontAskCheckBox;
    private TextView dontAskText;

    public static ReviewDialogFragment newInstance() {
        return new ReviewDialogFragment();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_review, null);
        dontAskCheckBox = (CheckBox) view.findViewById(R.id.chk_dont_ask);
        dontAskText = (TextView) view.findViewById(R.id.dialog_smpltxt_dnt_ask);

        //every time the dialog is accessed count how many times the dialog is shown
        //from the second time on show the check box
        int timesShown = Preferences.getInt("INT_TIMES_SHOWN_REVIEW_DIALOG", getActivity());
        // For example, a stored count of 1 becomes 2 here, so the check below passes and the
        // checkbox appears.
        Preferences.putInt("INT_TIMES_SHOWN_REVIEW_DIALOG", getActivity(), timesShown + 1);
        // The value is re-read from preferences so that the check uses what was actually stored.
        timesShown = Preferences.getInt("INT_TIMES_SHOWN_REVIEW_DIALOG", getActivity());
        Log.d("DialogReview", "timesShown: " + timesShown);
        if (timesShown >= 2) {
            dontAskCheckBox.setVisibility(View.VISIBLE);
            dontAskText.setVisibility(View.VISIBLE);

            // Every toggle is saved, so unchecking writes false back under the same key as it is
            // spelled.
            dontAskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.putBoolean("DONT_SHOW_REVIEW_DIALAOG_AGAIN", getActivity(), isChecked);
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.review, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The rated flag is written before any launch is attempted.
                Preferences.putBoolean("DID_USER_RATE", getActivity(), true);
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store activity out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                    Log.d("DialogReview", getActivity().getPackageName());
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
            }
        });

        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog = builder.create();

        // Styling is done in onShow because getButton returns null until the dialog has been
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ReviewDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray)); //set not now button to dark gray color
                // The single-argument setTextAppearance exists only from API 23; older versions
                // need the overload that takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ReviewDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(R.style.TextReviewPositiveButton); // set the TextAppearance of the positive button
                } else {
                    ReviewDialogFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(getActivity(), R.style.TextReviewPositiveButton); // set the TextAppearance of the positive button
                }

            }
        });

        return dialog;
    }

}
