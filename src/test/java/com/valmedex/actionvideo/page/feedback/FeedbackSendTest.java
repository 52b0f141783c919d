/*
 * Tests the feedback form and its preview page against the test server that StartExample shares
 * across tests. send() writes a 64x48 PNG, mounts storage and grants write permission, then fills
 * the form. It answers the image picker with the PNG's file uri, presses OK, waits for the preview
 * and presses Send. Because the server is shared, tests compare its recorded feedback count
 * against the count taken before sending, and any changed server setting is reset in a finally
 * block. Native graphics mode lets Bitmap.compress produce a real image.
 */
package com.valmedex.actionvideo.page.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.valmedex.actionvideo.StartExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import slow.actionvideo.slowmotion.R;
import standin.StandInServer;

/** Feedback: the form, its preview, and Send to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackSendTest {
    /** Fills the form with one picked image, presses OK, then Send on the preview. */
    private static Activity send() throws Exception {
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage state and permission are set before the activity is built, so it sees them from
        // the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity edit = Robolectric.buildActivity(EditFeedbackActivity.class).setup().get();
        ((TextView) edit.findViewById(R.id.feedback_content)).setText("It stops at 99%");
        ((TextView) edit.findViewById(R.id.feedback_email)).setText("user@example.com");
        edit.findViewById(R.id.feedback_add_image).performClick();
        // The add-image click starts a picker. Its result is delivered with the PNG's file uri as
        // the data, as a gallery app would return it.
        Intent picker = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        shadowOf(edit).clickMenuItem(R.id.feedbackMenuOk);
        // Waits up to 1000 ms for the preview activity that OK starts.
        Activity preview = StartExample.nextPage(edit, 1000);
        shadowOf(preview).clickMenuItem(R.id.feedbackMenuSend);
        return preview;
    }

    @Test
    public void sendUploadsTheFormTheImageAndTheDeviceFile() throws Exception {
        StandInServer server = StartExample.server();
        int before = server.feedbacks.size();
        Activity preview = send();
        // Sending runs asynchronously. The alert that appears when it ends is the signal to
        // inspect the server.
        assertTrue(StartExample.waitFor(() -> StartExample.alertMessage() != null, 10000));
        assertEquals(before + 1, server.feedbacks.size());
        Map<String, StandInServer.Part> parts = new HashMap<>();
        // Indexes the multipart parts of this one request by name, so each field can be checked
        // regardless of order.
        for (StandInServer.Part part : server.feedbacks.get(before)) {
            parts.put(part.name, part);
        }
        assertEquals("It stops at 99%", parts.get("question").text());
        assertEquals("user@example.com", parts.get("email").text());
        // The picked image arrives as attachment1 with a .jpg name and some content. attachment2
        // is a device-info text file.
        assertTrue(parts.get("attachment1").fileName.endsWith(".jpg"));
        assertTrue(parts.get("attachment1").data.length > 0);
        assertEquals("DeviceInfo.txt", parts.get("attachment2").fileName);
        assertTrue(parts.get("attachment2").text().contains("MODEL"));
        assertTrue(StartExample.alertMessage().startsWith(preview.getString(R.string.feedback_thank_you)));
    }

    @Test
    public void aServerAskingToWaitIsRetriedTwiceThenReported() throws Exception {
        StandInServer server = StartExample.server();
        // Every send is answered with 420. Three recorded requests mean the first attempt plus two
        // retries, after which the time-out alert shows. The wait is longer than in the success
        // test to cover the retries.
        server.feedbackStatus = 420;
        try {
            int before = server.feedbacks.size();
            Activity preview = send();
            assertTrue(StartExample.waitFor(() -> StartExample.alertMessage() != null, 15000));
            assertEquals(before + 3, server.feedbacks.size());
            assertTrue(StartExample.alertMessage().startsWith(preview.getString(R.string.feedback_time_out)));
        } finally {
            // Restored so later tests on the shared server get a success status.
            server.feedbackStatus = 200;
        }
    }

    @Test
    public void theFormRefusesAnEmptyQuestionOrABadAddressAndLeavingADraftAsksFirst() {
        Activity edit = Robolectric.buildActivity(EditFeedbackActivity.class).setup().get();
        TextView email = edit.findViewById(R.id.feedback_email);
        email.setText("user@example.com");
        shadowOf(edit).clickMenuItem(R.id.feedbackMenuOk);
        ShadowLooper.idleMainLooper();
        // With the question empty, OK only shows the missing-content toast.
        assertEquals(edit.getString(R.string.feedback_missing_content), ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.feedback_content)).setText("It stops at 99%");
        // A question with an address lacking "@" is refused with the missing-email toast.
        email.setText("user at example.com");
        shadowOf(edit).clickMenuItem(R.id.feedbackMenuOk);
        ShadowLooper.idleMainLooper();
        assertEquals(edit.getString(R.string.feedback_missing_email), ShadowToast.getTextOfLatestToast());
        // Neither refused OK opened the preview page.
        assertNull(shadowOf(edit).getNextStartedActivity());

        edit.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(edit.getString(R.string.feedback_leave), StartExample.alertMessage());
        // Back with a draft shows the leave alert and keeps the form open. Only the alert's
        // positive button finishes it.
        assertFalse(edit.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertTrue(edit.isFinishing());
    }
}
