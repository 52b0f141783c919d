// Stand-in for the YouTube Android Player API (not on Maven Central): the reasons a player
// could not start that this app handles, with the dialog that leads the user to the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public enum YouTubeInitializationResult {
    /**
     * Only three values here, unlike the real enum, which also has others such as SUCCESS and
     * NETWORK_ERROR, and an isUserRecoverableError method this stub lacks.
     */
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED;

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        final Intent intent;
        String title;
        String button;
        if (this == SERVICE_DISABLED) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + YOUTUBE_PACKAGE));
            title = "Enable YouTube";
            button = "Enable";
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YOUTUBE_PACKAGE));
            title = this == SERVICE_MISSING ? "Get YouTube" : "Update YouTube";
            button = this == SERVICE_MISSING ? "Get" : "Update";
        }
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(title + " to play this video.")
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivityForResult(intent, requestCode);
                        } catch (android.content.ActivityNotFoundException e) {
                            dialog.dismiss();
                        }
                    }
                }).create();
    }
}
