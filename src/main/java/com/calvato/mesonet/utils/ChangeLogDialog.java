/*
 * Each call to show builds and displays a new alert dialog over the held activity, with the
 * change-log title, message and info icon and a close button whose null listener only dismisses
 * it.
 */
package com.calvato.mesonet.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.calvato.mesonet.R;

/**
 * Shows what changed in this version of the app.
 */
public class ChangeLogDialog {

    private final Activity mActivity;

    public ChangeLogDialog(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog)
                .setIcon(R.drawable.ic_info)
                .setNegativeButton(R.string.close_button, null)
                .show();
    }
}
