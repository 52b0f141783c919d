/*
 * Tests the launcher's banner, edit button and camera button. A TestMediaStore is installed before
 * each test. ScanningShadow replaces MediaScannerConnection.scanFile so scans resolve against that
 * store synchronously. The camera tests play the camera app's part by hand: they read the capture
 * intent the launcher started, create the media or file it would, and return a result. They then
 * check the media item in the editor page the launcher opens next.
 */
package com.valmedex.actionvideo.page.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valmedex.actionvideo.StartExample;
import com.valmedex.actionvideo.TestMediaStore;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.mediapicker.MediaPickerActivity;
import com.valmedex.actionvideo.util.ClickThrottle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import slow.actionvideo.slowmotion.R;

/** The home page's edit and camera buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherActivityTest.ScanningShadow.class)
public class LauncherActivityTest {
    /**
     * Static because the shadow's static scanFile reads it. setUp replaces it before each test.
     */
    static TestMediaStore store;
    private LauncherActivity launcher;

    /** The device's media scanner: it registers the scanned file, then calls back. */
    @Implements(MediaScannerConnection.class)
    public static class ScanningShadow {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Reuses the store row for the first path if one exists, or adds one from the file.
            // The callback therefore always gets a uri and runs before scanFile returns.
            Uri uri = store.find("video", paths[0]);
            callback.onScanCompleted(paths[0], uri != null ? uri : store.addRow("video", new File(paths[0]), new ContentValues()));
        }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        store = TestMediaStore.install();
        // Resets the throttle's static click time, so clicks from an earlier test do not carry
        // into this one.
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastClick", -500L);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void theHomePageOpensOnTheFirstBannersPicture() {
        ViewGroup banner = launcher.findViewById(R.id.launcherBgView);
        Drawable shown = ((ImageView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getDrawable();
        Bitmap first = BitmapFactory.decodeResource(launcher.getResources(), R.drawable.launcher_bg_04);
        // sameAs compares pixels, so the first visible banner must show launcher_bg_04 itself.
        assertTrue(((BitmapDrawable) shown).getBitmap().sameAs(first));
    }

    @Test
    public void aBannerLinkNothingCanOpenLeavesTheHomePageOpen() {
        // With activity checking on, starting an intent that nothing resolves throws. The test
        // passes only if the launcher handles that and stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Both banners link to a blank address; the pager lays out the current page first.
        launcher.topPager.getChildAt(0).findViewById(R.id.launcher_banner_item_action).performClick();
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void editOpensThePickerOnItsVideoTab() {
        launcher.findViewById(R.id.launcherEditButton).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(MediaPickerActivity.TAB_TYPE_VIDEO, next.getIntExtra(MediaPickerActivity.EXTRA_TAB_TYPES, 0));
    }

    @Test
    public void aCapturedClipIsScannedAndOpenedInTheEditor() throws Exception {
        launcher.findViewById(R.id.launcherCameraButton).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The camera app saves the clip into the media store and answers with its uri.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The 3000 given to the store comes back as 3000000 in the item's duration, a factor of
        // 1000.
        Uri clip = store.addClip(camera, "VID_1.mp4", TestMediaStore.VIDEO, 1280, 720, 3000, 1L);
        // The result carries only the clip's media store uri. The launcher must resolve it,
        // through the store, to the file path the editor receives.
        shadowOf(launcher).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(clip));

        MediaItem item = StartExample.nextPage(launcher, 5000).getIntent().getParcelableExtra("editor.picked_media_item");
        assertEquals(new File(camera, "VID_1.mp4").getPath(), item.path);
        assertEquals(3000000L, item.duration);
    }

    @Test
    public void beforeAndroidNTheClipGoesToAFileNamedByTheTimeThatTheEditorOpens() throws Exception {
        // Pretends to run on M. The target SDK is raised to R so Robolectric passes the file uri
        // through unchanged. Both values are restored in finally before any assertion can fail.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        // An M device's framework hands the file uri on as it is; the host's, for an app that
        // targets below R, would turn it into a media store uri.
        int target = launcher.getApplicationInfo().targetSdkVersion;
        launcher.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
        try {
            launcher.findViewById(R.id.launcherCameraButton).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
            launcher.getApplicationInfo().targetSdkVersion = target;
        }
        ShadowActivity.IntentForResult capture = shadowOf(launcher).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a file in DCIM/100AcD_Capture named AcD_ plus a time written as a
        // four-digit field and five two-digit fields.
        assertTrue(output.getPath(), output.getPath().matches(".*/DCIM/100AcD_Capture/AcD_\\d{4}(-\\d\\d){5}\\.mp4"));
        assertTrue(new File(output.getPath()).createNewFile()); // the camera app records into it

        // On this path the result has no data uri. The editor must get the output file the
        // launcher chose, after the shadow scan has registered it.
        shadowOf(launcher).receiveResult(capture.intent, Activity.RESULT_OK, null);
        MediaItem item = StartExample.nextPage(launcher, 5000).getIntent().getParcelableExtra("editor.picked_media_item");
        assertEquals(output.getPath(), item.path);
    }
}
