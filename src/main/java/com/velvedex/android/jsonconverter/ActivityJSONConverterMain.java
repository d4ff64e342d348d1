/*
 * Hosts the converter's main fragment and stands between the user and leaving while a conversion
 * runs. A back press reads the application-wide converting flag; when it is set, a confirmation
 * dialog must be accepted before the fragment's operation is cancelled and the activity closes.
 * Permission results are sent back to the fragment: code 0 opens the file picker, code 1 starts
 * conversion, and any denial or other code restores the FAB menu and shows a toast. The fragment
 * reference is set in createFragment and, if still null, is looked up by a class-name tag in
 * onResume.
 */
package com.velvedex.android.jsonconverter;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class ActivityJSONConverterMain extends SingleFragmentActivity{
    private ApplicationJSONConverter app;
    private FragmentJSONConverterMain fragment;


    @Override
    protected Fragment createFragment() {
        // The application object is assigned only here, so if createFragment has not run, app
        // stays null and onBackPressed skips the confirmation.
        app = (ApplicationJSONConverter) getApplication();
        fragment = FragmentJSONConverterMain.newInstance();
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // With no conversion running, or no cached application, back behaves normally with no
        // dialog.
        if (app != null && app.isConverting()) {
            AlertDialog confirmExitDialog = new AlertDialog
                    .Builder(ActivityJSONConverterMain.this).create();
            confirmExitDialog.setTitle(R.string.confirm_exit);
            confirmExitDialog.setMessage(getResources().getString(R.string.exit_converting_message));
            confirmExitDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The fragment's operation is cancelled before the activity is allowed
                            // to close.
                            fragment.cancelOperation(false);
                            // The qualified super call is needed because this code runs inside an
                            // anonymous listener, where plain super would refer to the listener.
                            ActivityJSONConverterMain.super.onBackPressed();
                        }
                    });
            // The empty listener still closes the dialog, because AlertDialog buttons dismiss on
            // click, so cancelling only leaves the activity open.
            confirmExitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            confirmExitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each request code maps to one follow-up action. For example, code 1 with
        // {PERMISSION_GRANTED} starts conversion, while code 0 with an empty array falls to the
        // else branch.
        if (requestCode == 0 && allGranted(grantResults)) {
            fragment.openFilePicker();
        } else if (requestCode == 1 && allGranted(grantResults)) {
            fragment.startFileConversion();
        } else {
            fragment.showFabMenu();
            Toast.makeText(this, R.string.file_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the array holds no PERMISSION_DENIED entry. An empty array means the
     * request was cancelled, which grants nothing.
     */
    public boolean allGranted(int[] grantResults) {
        for (int results : grantResults) {
            if (PackageManager.PERMISSION_DENIED == results) {
                return false;
            }
        }
        // For example, {0, 0} reaches here and returns true, while {0, -1} returns false inside
        // the loop on the denied entry.
        return grantResults.length > 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(fragment == null){
            // When the activity is recreated its fields start out null, so the fragment is looked
            // up by a tag made from its class name.
            fragment = (FragmentJSONConverterMain) getSupportFragmentManager().findFragmentByTag(FragmentJSONConverterMain.class.toString());
        }
    }



}
