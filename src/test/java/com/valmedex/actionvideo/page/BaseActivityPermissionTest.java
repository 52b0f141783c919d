/*
 * Checks PermissionHelper's storage request on a bare BaseActivity subclass built by Robolectric.
 * A Recorder callback counts onGranted calls and keeps the last onResult value. Each test builds
 * the page and asks for STORAGE through requestStorage. It then either plays the system's answer
 * back with the request code and permissions the shadow activity recorded, or grants the
 * permission to the application beforehand. The refused case also passes the result to the page's
 * handlePermissionResult and follows the dialog's positive button to the app-details settings
 * screen.
 */
package com.valmedex.actionvideo.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.torletro.permission.PermissionCallback;
import com.torletro.permission.PermissionHelper;
import com.torletro.permission.PermissionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A page asks for storage through PermissionHelper, as the home page and feedback page do. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityPermissionTest {
    /**
     * Public and static so Robolectric can instantiate it; it adds nothing to BaseActivity.
     */
    public static class Page extends BaseActivity {
    }

    /**
     * result stays null until onResult runs, which tells a missing callback apart from a false
     * one.
     */
    static class Recorder extends PermissionCallback {
        int granted;
        Boolean result;

        @Override
        public void onGranted() {
            granted++;
        }

        @Override
        public void onResult(boolean isAllGranted) {
            result = isAllGranted;
        }
    }

    /**
     * One-element result arrays that match the single permission asked for, passed as the
     * grantResults of onRequestPermissionsResult.
     */
    private final int[] refused = {PackageManager.PERMISSION_DENIED};
    private final int[] allowed = {PackageManager.PERMISSION_GRANTED};

    /**
     * setup() takes the new page through create, start and resume before the request, so the
     * helper works on a live activity.
     */
    private Page requestStorage(Recorder recorder) {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        PermissionHelper.requestPermissions(page, new PermissionType[]{PermissionType.STORAGE}, recorder);
        return page;
    }

    @Test
    public void grantedAtTheSystemPromptRunsTheJob() {
        Recorder recorder = new Recorder();
        Page page = requestStorage(recorder);
        // The STORAGE type asks first for WRITE_EXTERNAL_STORAGE. Nothing is granted yet, because
        // the prompt has not answered.
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        assertEquals(0, recorder.granted);

        // Replays the prompt's answer with the same request code and permissions the shadow
        // recorded, so the helper matches it to this request.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, asked, allowed);
        assertEquals(1, recorder.granted);
        assertTrue(recorder.result);
    }

    @Test
    public void alreadyGrantedRunsAtOnceWithoutAsking() {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission already granted at the application, the helper calls onGranted at
        // once and no request is recorded, so the last requested permission stays null.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Recorder recorder = new Recorder();
        Page page = requestStorage(recorder);
        assertEquals(1, recorder.granted);
        assertEquals(null, shadowOf(page).getLastRequestedPermission());
    }

    @Test
    public void refusedOffersTheAppSettings() {
        Recorder recorder = new Recorder();
        Page page = requestStorage(recorder);
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, asked, refused);
        assertEquals(0, recorder.granted);
        assertFalse(recorder.result);

        // Draining the started-activity queue here means the read after the dialog click returns
        // only the intent the dialog starts.
        shadowOf(page).getNextStartedActivity(); // the system's permission prompt
        page.handlePermissionResult(recorder.result);
        // Runs what is posted to the main looper, so the dialog is shown before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent carries a package: uri with this app's own package, so the details
        // screen opens for it.
        assertEquals("package:" + page.getPackageName(), settings.getDataString());
    }
}
