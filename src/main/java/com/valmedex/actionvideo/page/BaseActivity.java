/*
 * Shared base for the app's pages. Subclasses set up the action bar through setupToolbar and
 * setToolbarTitle, and read isForeground and isPageActive to know whether they may show UI.
 * Permissions are asked for through request, and the answer arrives in onRequestPermissionsResult.
 * Only one pending permission callback is held at a time, and handlePermissionResult is the
 * follow-up when a request was refused.
 */
package com.valmedex.actionvideo.page;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.torletro.permission.PermissionCallback;
import com.torletro.permission.PermissionHelper;
import com.torletro.permission.PermissionType;

import slow.actionvideo.slowmotion.R;

/**
 * The base of every page: its title bar, its runtime permission requests, whether it is in the
 * foreground, and a handler on the main thread.
 */
public abstract class BaseActivity extends AppCompatActivity implements PermissionHelper.PermissionRequester {
    /** Title bar mode with the back arrow. */
    public static final int TITLE_BAR_BACK = 0;
    /**
     * Every permission request uses this one code, so a new request replaces the callback of one
     * still pending.
     */
    private static final int REQUEST_PERMISSIONS = 0x5043;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    private PermissionCallback permissionCallback;
    private boolean foreground;
    private boolean active;

    /** Shows the action bar with the title; mode TITLE_BAR_BACK adds the back arrow. */
    protected void setupToolbar(int mode, int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
            actionBar.setDisplayHomeAsUpEnabled(mode == TITLE_BAR_BACK);
        }
    }

    protected void setToolbarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The back arrow goes through onBackPressed, so a page that overrides back handles the
        // arrow the same way.
        onBackPressed();
        return true;
    }

    protected Fragment findFragmentById(int id) {
        return getFragmentManager().findFragmentById(id);
    }

    /** Started and not yet stopped. */
    public boolean isForeground() {
        return foreground;
    }

    /** Resumed and not finishing: the page may open dialogs. */
    public boolean isPageActive() {
        return active && !isFinishing();
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so anything the pause triggers already sees the page as
        // inactive.
        active = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        foreground = false;
        super.onStop();
    }

    @Override
    public void request(PermissionType[] types, PermissionCallback callback) {
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getPermissionName();
        }
        permissionCallback = callback;
        requestPermissions(names, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS || permissionCallback == null) {
            return;
        }
        PermissionCallback callback = permissionCallback;
        // Cleared before calling back so the callback can start a new request without having it
        // wiped afterwards.
        permissionCallback = null;
        // An empty result, as when the request is interrupted, counts as refused. With [GRANTED,
        // DENIED] granted ends false and only onResult(false) runs; when all are granted,
        // onGranted runs and then onResult(true).
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
        }
        callback.onResult(granted);
    }

    /** When a permission was refused, says so and offers the app's system settings to allow it. */
    protected void handlePermissionResult(boolean granted) {
        // Nothing is shown for a grant, nor on a finishing page, where a dialog could not stay.
        if (granted || isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_warning_storage_permission_in_setting)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's own details screen in system settings, where the user
                        // can allow the permission.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .show();
    }
}
