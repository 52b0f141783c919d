/*
 * Checks the 1080p export path for a user who has not bought the upgrade. The device is marked
 * able to encode 1080p, the store's billing service is registered, a one-clip project file is
 * written, and the produce page is opened with 1080p selected. Each test then taps export and
 * works through the purchase dialog, the restore link or the rewarded-ad offer. The producer's
 * looper is paused, so nothing is encoded: an export counts as started only when a message is
 * queued on that handler. The tests also check whether the project's watermark track is set.
 */
package com.valmedex.actionvideo.page.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.StorageLocation;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.util.ClickThrottle;
import com.valmedex.actionvideo.widget.RewardedAdDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

import slow.actionvideo.slowmotion.R;
import standin.RewardedAd;

/**
 * 1080p for a user without the upgrade: the purchase dialog over the billing stand-in (which sells
 * nothing), then the rewarded ad over the ad stand-in (which has no ad unless a test fills it).
 * The export itself is ProduceActivityTest's: here the producer's thread is held, and the request
 * that startProduce posts to it is read.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The page under test, built in setUp with its producer looper paused and the 1080p profile
     * already tapped.
     */
    private ProduceActivity page;
    /**
     * The preferences that the encode-capability detector's singleton holds, reached by reflection
     * so that setUp can set the 1080p flag and tearDown can remove it.
     */
    private SharedPrefs capability;

    /**
     * Order matters: the capability flag, billing service, storage and project file must all exist
     * before the activity is built at 99, because the page reads them while it starts.
     */
    @Before
    public void setUp() throws Exception {
        // A device that encodes 1080p (what the capability detection stores), so the page offers it.
        capability = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(
                Class.forName("com.valmedex.actionvideo.util.EncodeCapabilityDetector$InstanceHolder"), "INSTANCE"), "prefs");
        // With this flag true, the 1080p profile button is shown; the assertion at 102 checks
        // this.
        capability.putBoolean("support1080encode", true);
        // The store's billing service, so that the billing helper's setup binds.
        ResolveInfo store = new ResolveInfo();
        // A resolve entry for the Play Store package's billing service, so the bind intent below
        // resolves to it.
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = "InAppBillingService";
        // Without a match for this bind intent, the billing helper's setup would find no service
        // to connect to.
        shadowOf(App.getInstance().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), store);
        // Makes the parent of the public Movies folder the external storage root, so the output
        // location and the public folders share one root.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
        // Gives the output directory's file system 1 << 20 = 1,048,576 blocks for its total, free
        // and available counts, so a space reading on it isn't zero.
        ShadowStatFs.registerStats(StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory(), 1 << 20, 1 << 20, 1 << 20);

        // As the editor saves it: a seeded clip on track 0, written with toJson.
        File file = new File(App.getInstance().getCacheDir(), "clip.mp4");
        // An empty file, so the clip's path exists on disk; its media content comes only from the
        // extractor track registered at 84.
        new FileWriter(file).close();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // A 2,000,000 µs (2 s) duration, the same length the clip below gives as its source length
        // and its end on the timeline.
        video.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[1000]);
        MediaClip2 media = new MediaClip2(file.getPath());
        media.mimeType = "video/mp4";
        media.width = 1280;
        media.height = 720;
        // Both out time and original duration are 2 s, so the clip plays its whole source and
        // matches endUs at 92.
        media.outTimeUs = media.originalDurationUs = 2000000;
        TimelineClip clip = new TimelineClip();
        clip.clip = media;
        clip.endUs = 2000000;
        Timeline timeline = new Timeline();
        timeline.insertClip(0, -1, clip);
        // The project is saved under the page's files directory with this exact name before the
        // page is built.
        try (FileWriter out = new FileWriter(new File(App.getInstance().getFilesDir(), "AcDMovieProjectFile"))) {
            out.write(timeline.toJson());
        }

        page = Robolectric.buildActivity(ProduceActivity.class).setup().get();
        // Pausing the producer's looper keeps whatever startProduce posts waiting in the queue, so
        // tests can check hasMessages(0) without running an export.
        shadowOf(page.producer.handler.getLooper()).pause();
        View fullHd = page.findViewById(R.id.produce_profile_1080p);
        // This only passes if the page read the capability flag written at 67.
        assertTrue(fullHd.isShown());
        // Selects 1080p, so every export tap in the tests asks for that profile.
        fullHd.performClick();
    }

    /**
     * Undoes the state that outlives a single test: the stored capability flag, the owned upgrade
     * SKU and the ad fill setting, so later tests start from their defaults.
     */
    @After
    public void tearDown() {
        capability.remove("support1080encode");
        IabHelper.setOwnedSku("upgrade2fullversion", false);
        RewardedAd.setFill(false);
    }

    /** Taps export (past the double-tap guard) and returns the dialog fragment shown under tag. */
    private DialogFragment export(String tag) {
        // Sets the throttle's last click to -1000, so the tap below never falls within the
        // double-tap window; the refusal test taps export twice and relies on this.
        ReflectionHelpers.setStaticField(ClickThrottle.class, "lastClick", -1000L);
        page.findViewById(R.id.btn_export_to_gallery).performClick();
        // Runs the main-looper work the tap posted, so the dialog fragment is committed before it
        // is looked up.
        idle();
        // Returns null if no fragment with that tag was added.
        return (DialogFragment) page.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The dialog's view must already be created; export has idled the looper for that.
     */
    private void click(DialogFragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The watermark track of the project, or null; asserts startProduce posted a 1080p request. */
    private Object producedWatermark() {
        // A what-0 message waiting on the paused producer handler is the request posted by
        // startProduce.
        assertTrue(page.producer.handler.hasMessages(0));
        assertEquals(1080, page.produceProfile.getHeight());
        // movieProject is a private field of the page, read by reflection.
        Timeline project = ReflectionHelpers.getField(page, "movieProject");
        // Per this helper's doc, track 4 holds the watermark; null means the export carries none.
        return project.project.getTrack(4);
    }

    /**
     * Nothing is owned, so buying leaves the purchase dialog open, and restoring dismisses it
     * without upgrading the user or starting an export.
     */
    @Test
    public void withoutTheUpgradeThePurchaseEndsUnpaidAndRestoreFindsNothing() {
        DialogFragment iap = export("InAppPurchaseDialog");
        assertTrue(iap.getDialog().isShowing());
        click(iap, R.id.purchaseBtn);
        assertEquals(0, BillingManager.getInstance().subscriptionState); // the store was reached
        assertTrue(iap.getDialog().isShowing());
        click(iap, R.id.restoreTextView);
        // A null getDialog shows that the restore dismissed the fragment.
        assertNull(iap.getDialog());
        assertFalse(BillingManager.isUpgraded());
        // No request is queued, so the 1080p export did not start.
        assertFalse(page.producer.handler.hasMessages(0));
    }

    @Test
    public void anOwnedUpgradeRestoredMakesTheUserUpgradedAnd1080pExportsWithoutTheWatermark() {
        // Marks the upgrade SKU as owned, so the restore query finds it; tearDown clears the mark.
        IabHelper.setOwnedSku("upgrade2fullversion", true);
        click(export("InAppPurchaseDialog"), R.id.restoreTextView);
        assertTrue(BillingManager.isUpgraded());
        // An upgraded user's 1080p export has no watermark track.
        assertNull(producedWatermark());
    }

    @Test
    public void refusingThePurchaseOffersTheAdWhoseRewardStartsThe1080pExportWithTheWatermark() {
        // No ad to be had: the watch button ends in the error alert, and nothing is produced.
        click(export("InAppPurchaseDialog"), R.id.refuseTextView);
        // Refusing the purchase replaces it with the rewarded-ad offer, found by
        // RewardedAdDialog.TAG.
        click((DialogFragment) page.getFragmentManager().findFragmentByTag(RewardedAdDialog.TAG), R.id.watchBtn);
        TextView alert = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(page.getString(R.string.more_error), alert.getText().toString());
        // With no ad filled, the error alert is the only result and no export is queued.
        assertFalse(page.producer.handler.hasMessages(0));

        // From here a load succeeds; the second export tap works because export resets the click
        // throttle.
        RewardedAd.setFill(true);
        click(export("InAppPurchaseDialog"), R.id.refuseTextView);
        click((DialogFragment) page.getFragmentManager().findFragmentByTag(RewardedAdDialog.TAG), R.id.watchBtn);
        // The reward callback set this flag, and the 1080p export was then posted with a
        // watermark.
        assertTrue(page.rewardGranted);
        assertNotNull(producedWatermark());
    }

    @Test
    public void anAdLoadedBeforeTheRefusalIsStillOfferedAndItsRewardStartsThe1080pExport() {
        // Loaded earlier under a listener that does nothing: watching must hand the ad to this page.
        RewardedAd.setFill(true);
        // Every callback is empty, so the load below reports to no page; the test checks that the
        // offer still hands the loaded ad to the produce page.
        RewardedAd.getInstance().setListener(new RewardedAd.Listener() {
            @Override public void onRewardedVideoAdLoaded() {}
            @Override public void onRewardedVideoAdOpened() {}
            @Override public void onRewardedVideoStarted() {}
            @Override public void onRewarded() {}
            @Override public void onRewardedVideoAdClosed() {}
            @Override public void onRewardedVideoAdFailedToLoad(int error) {}
        });
        // Idling lets this load finish before the refusal, so the ad is already loaded when the
        // offer appears.
        RewardedAd.getInstance().loadAd("preloaded");
        idle();
        click(export("InAppPurchaseDialog"), R.id.refuseTextView);
        // The offer must be shown even though the ad loaded before it was asked for.
        DialogFragment offer = (DialogFragment) page.getFragmentManager().findFragmentByTag(RewardedAdDialog.TAG);
        assertNotNull(offer);
        click(offer, R.id.watchBtn);
        assertTrue(page.rewardGranted);
        assertNotNull(producedWatermark());
    }
}
