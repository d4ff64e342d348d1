/*
 * Shows a parse error in a dialog. newInstance puts two strings into the arguments bundle, and
 * onCreateDialog reads them into two text views inside an AlertDialog with a title and an OK
 * button. Because the text comes from the arguments on every call, it is shown again if the dialog
 * is rebuilt.
 */
package com.velvedex.android.jsonconverter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ParseErrorDialogFragment extends DialogFragment {

    private static final String EXTRA_ERROR_DESCRIPTION = "EXTRA_ERROR_DESCRIPTION";
    private static final String EXTRA_ERROR_INFO = "EXTRA_ERROR_INFO";
    private TextView errorInfoView;
    private TextView errorNearView;
    private AlertDialog dialog;

    public static ParseErrorDialogFragment newInstance(String errorInfo, String description) {
        ParseErrorDialogFragment fragment = new ParseErrorDialogFragment();
        Bundle args = new Bundle();
        // Values are kept in arguments rather than fields because the framework restores arguments
        // when it recreates the fragment.
        args.putString(EXTRA_ERROR_INFO, errorInfo);
        args.putString(EXTRA_ERROR_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("RestrictedApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because AlertDialog supplies the parent through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_parse_exception, null);
        errorInfoView = (TextView) view.findViewById(R.id.text_parse_error_info);
        errorNearView = (TextView) view.findViewById(R.id.text_parse_error_near);

        // Both values come only from the bundle written by newInstance; a null string leaves the
        // view empty.
        errorInfoView.setText(getArguments().getString(EXTRA_ERROR_INFO));
        errorNearView.setText(getArguments().getString(EXTRA_ERROR_DESCRIPTION));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_json_file);
        builder.setView(view);
        // The empty listener only lets OK close the dialog, which AlertDialog does by default.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true); // close the dialog when touched outside its window
        return dialog;
    }
}
