/*
 * Turns the saved movie timeline into an MP4 file and then offers to play, share or rate. Output
 * profile, folder, frame rate and bitrate are chosen on screen. An export click first reuses any
 * file already made with the same four settings; otherwise it checks the estimated disk space, may
 * gate 1080p behind a purchase or a rewarded ad, adds or removes a watermark overlay, and posts a
 * request to the Producer. Producer callbacks drive the progress dialog and media scan, cache the
 * result under the settings key, and replace the producer with a fresh instance. The progress
 * dialog is created in the click handler, which must run before startProduce or any callback uses
 * it.
 */
package com.valmedex.actionvideo.page.produce;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.torletro.cesar.imaging.VideoSizeHelper;
import com.torletro.cesar.player.Producer;
import com.torletro.cesar.renderengine.ErrorHandler;
import com.torletro.util.FeatureConfig;
import com.torletro.util.DebugUtil;
import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.produce.RateAppHelper.RateUsNegativeAction;
import com.valmedex.actionvideo.page.produce.RateAppHelper.RateUsPositiveAction;
import com.valmedex.actionvideo.page.AdPage;
import com.valmedex.actionvideo.page.StorageLocation;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;
import com.valmedex.actionvideo.timeline.Clip;
import com.valmedex.actionvideo.timeline.MediaClip;
import com.valmedex.actionvideo.timeline.Timeline;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.util.AnalyticsEvent;
import com.valmedex.actionvideo.util.AnalyticsParam;
import com.valmedex.actionvideo.util.BillingManager;
import com.valmedex.actionvideo.util.ClickThrottle;
import com.valmedex.actionvideo.util.DialogAnalytics;
import com.valmedex.actionvideo.util.DurationBucket;
import com.valmedex.actionvideo.util.EncodeCapabilityDetector;
import com.valmedex.actionvideo.util.PreferenceKey;
import com.valmedex.actionvideo.util.WakeLockUtil;
import com.valmedex.actionvideo.widget.AlertDialogs;
import com.valmedex.actionvideo.widget.CustomProgressDialog;
import com.valmedex.actionvideo.widget.IapDialog;
import com.valmedex.actionvideo.widget.WaitingDialog;
import com.valmedex.actionvideo.widget.WatermarkType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

public class ProduceActivity extends AdPage implements ProduceSettingsFragment.ProduceSettingsListener
{
    /**
     * Read in onCreate and echoed back by returnResult; when true, the 1080p purchase prompt, the
     * watermark and ads are all skipped.
     */
    private static final String EXTRA_LAUNCHED_FOR_RESULT = "com.valmedex.actionvideo.rd";

    /**
     * Count of successful productions, incremented in onComplete and read by the rate-us check.
     */
    private static final String KEY_PRODUCED_SUCCESS_COUNT = "KEY_PRODUCED_SUCCESS_COUNT";
    /**
     * Time of the last failed production, written in onFailure.
     */
    private static final String KEY_LAST_PRODUCE_FAIL_DATE = "KEY_LAST_PRODUCE_FAIL_DATE";
    private static final String KEY_LAST_RATE_APP_DATE = "KEY_LAST_RATE_APP_DATE";
    /**
     * The rate-us prompt needs at least this many successful productions.
     */
    private static final long MIN_SUCCESS_COUNT = 3;
    /**
     * Fourteen days in milliseconds: 24*60*60*1000 is 86,400,000 and still fits in an int, and the
     * 14L factor makes the final product a long, 1,209,600,000.
     */
    private static final long INTERVAL_PRODUCE_FAIL = 24 * 60 * 60 * 1000 * 14L;
    /**
     * Ninety days, 7,776,000,000 ms; this exceeds the int range, so the long factor is what keeps
     * the product correct.
     */
    private static final long INTERVAL_RATE_APP = 24 * 60 * 60 * 1000 * 90L;

    // Track that holds the watermark clip
    private static final int TRACK_WATERMARK = 4;

    /**
     * Loaded from the files directory in onCreate; startProduce changes its watermark track before
     * each request.
     */
    private Timeline movieProject;
    /**
     * Created on the first watermarked production to span the whole timeline, then kept and reused
     * so the same object can be found in or removed from the overlay track.
     */
    private TimelineClip timeRange;
    
    /**
     * After each completion or failure it is stopped and replaced by a new instance; onDestroy
     * stops it for good.
     */
    Producer producer;
    private Producer.ProducerCallback producerCallback;
    private static final String TAG = ProduceActivity.class.getSimpleName();
    /**
     * onPrepared and onProgress use it without a null check, so it must exist before any request
     * is sent.
     */
    CustomProgressDialog progressDialog;
    PowerManager.WakeLock wakeLock;
    /**
     * Set by startProduce just before the request goes out; onComplete scans this path.
     */
    private File outputFile;
    
    /**
     * Finished outputs keyed by getProfileKey, so exporting again with unchanged settings reuses
     * the file; an empty map also makes the home button ask before discarding.
     */
    HashMap<String, ProduceResult> producedResults;
    
    private static final class ExportTarget {
        public static final int gallery = 1;
        public static final int share = 2;
        @SuppressWarnings("UnusedDeclaration")
        private static final int[] VALUES = {gallery, share};
        protected ExportTarget() {}
    }
    
    /**
     * Starts at 0, matching neither constant; handleProducedUri treats any value other than
     * gallery as a share.
     */
    private int exportTarget;
    private boolean launchedForResult;
    /**
     * Set from the checked radio button and the timeline's aspect ratio, defaulting to 720p.
     */
    ProduceOption produceProfile;


    /**
     * These three come from saved preferences at construction and are replaced by
     * onSettingsChanged; together with the profile they form the cache key.
     */
    StorageLocation outputFolder;
    FrameRate frameRate;
    BitrateLevel bitrateLevel;

    private ProducePreferences preferences = new ProducePreferences();
    
    /* package */ final class ProduceResult {
        final String path;
        final Uri uri;

        ProduceResult(String path, Uri uri) {
            this.path = path;
            this.uri = uri;
        }
    }

    /**
     * Loads the saved output settings and builds the single callback object passed with every
     * produce request.
     */
    public ProduceActivity() {
        producedResults = new HashMap<String, ProduceResult>();
        
        outputFolder               = StorageLocation.getSelected();
        frameRate             = FrameRate.loadFrameRate();
        bitrateLevel              = BitrateLevel.loadLevel();
        producerCallback = new Producer.ProducerCallback() {
            @Override
            public final void onPrepared() {
                // Holds the wake lock while encoding runs and shows the dialog starting from zero.
                App.log(TAG, "Produce prepared");
                WakeLockUtil.acquire(wakeLock);
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            @Override
            public final void onProgress(int percent) {
                WakeLockUtil.acquire(wakeLock);
                progressDialog.setProgress(percent);
            }

            @Override
            public final void onComplete() {
                ProducePreferences prefs = preferences;
                // Missing value counts as 0, so the first success stores 1.
                prefs.putInt(KEY_PRODUCED_SUCCESS_COUNT, prefs.getInt(KEY_PRODUCED_SUCCESS_COUNT, 0) + 1);
                
                // Released only after the count is saved; production is over from this point.
                WakeLockUtil.release(wakeLock);
                App.log(TAG, "Produce complete");
                // Covers the gap between encoding finishing and the media scan returning; it is
                // dismissed in onScanCompleted.
                final WaitingDialog waitingDialog = new WaitingDialog.Builder(ProduceActivity.this).createAndShow();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A fresh producer is created so the next export does not reuse the finished
                // instance.
                if(null != producer){
                    producer.cancelProduction();
                    producer.stop();
                    producer = null;
                    createProducer();
                }
                // Registers the new file with the media store; the scanner's path and Uri become
                // the cached result.
                MediaScannerConnection.scanFile(ProduceActivity.this,
                        new String[]{outputFile.getAbsolutePath()},
                        new String[]{"video/mp4"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public final void onScanCompleted(final String path, final Uri uri) {
                                waitingDialog.dismiss();
                                
                                final ProduceResult result = new ProduceResult(path, uri);
                                // The key is computed when the scan completes, from the settings
                                // current at that moment.
                                producedResults.put(getProfileKey(), result);
                                handleProducedUri(uri);
                            }
                        });
            }

            @Override
            public final void onFailure(final ErrorHandler.ErrorInfo errorInfo) {
                // This timestamp blocks the rate-us prompt for the next 14 days.
                preferences.putLong(KEY_LAST_PRODUCE_FAIL_DATE, System.currentTimeMillis());
                
                WakeLockUtil.release(wakeLock);
                // The same release, producer reset and dismiss are repeated on the UI thread.
                ProduceActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        WakeLockUtil.release(wakeLock);
                        if(null != producer){
                            producer.cancelProduction();
                            producer.stop();
                            producer = null;
                            createProducer();
                        }
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // No error dialog is built once the activity is closing.
                if (isFinishing()) {
                    return;
                }

                String warningText = "";
                String suggest = "";
                // Picks the message by error type; only the default branch adds the suggestion
                // text. For an OpenGL error the message reads the generic title, the decoder
                // error, then the error's own message, then the suggestion, each after a newline.
                switch (errorInfo.type) {
                    case MEDIA_ERROR_NO_ENCODER:
                        warningText = getString(R.string.cannot_produce_movie_encoder_error);
                        break;
                    case MEDIA_NOT_FOUND:
                        warningText = getString(R.string.cannot_produce_movie_file_not_found, errorInfo.detail);
                        break;
                    case STORAGE_FULL:
                        warningText = getString(R.string.cannot_produce_movie_not_enough_space);
                        break;
                    default:
                        warningText = getString(R.string.cannot_produce_movie_decoder_error);
                        suggest =  getString(R.string.cannot_produce_suggestion);
                        if (errorInfo.type == ErrorHandler.ErrorType.MEDIA_ERROR_UNSUPPORTED) {
                            if (!DebugUtil.isEmpty(errorInfo.detail)) {
                                warningText += "\n" + errorInfo.detail;
                            }
                        } else if (errorInfo.type == ErrorHandler.ErrorType.MEDIA_ERROR_OPEN_GL) {
                            suggest = errorInfo.message + "\n" + suggest;
                        }
                }
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(ProduceActivity.this);
                // The title string and the specific warning share a line, and the suggestion goes
                // on the next line, empty for the first three cases.
                builder.setMessage(App.getResString(R.string.cannot_produce_movie) + " " + warningText + "\n" + suggest);
                builder.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null);
                builder.create().show();
            }
        };
    }

    /**
     * Builds the rate-us alert; the positive button runs RateUsPositiveAction with this activity
     * and the negative button runs RateUsNegativeAction.
     */
    private AlertDialogs.AlertBuilder createRateUsAlertDialogBuilder() {
        final Activity activity = this;
        final Resources resources = getResources();
        AlertDialogs.AlertBuilder builder =
                new AlertDialogs.AlertBuilder(activity, resources.getString(R.string.rate_us_detail));
        builder.title = resources.getString(R.string.rate_us_title);
        builder.positiveText    = resources.getString(R.string.rate_us_title);
        
        builder.positiveAction  = new RateUsPositiveAction(activity);
        builder.negativeText  = resources.getString(R.string.done_rating);
        builder.negativeAction = new RateUsNegativeAction();
        return builder;
    }

    // Key identifying a produced video by its output settings
    private String getProfileKey() {
        // The four values are joined with underscores, so changing any one of them gives a new key
        // and forces a new production.
        return produceProfile.toString() + "_" + outputFolder.toString() + "_" + frameRate.toString() + "_" + bitrateLevel.toString();
    }

    /**
     * A null Uri from the scan does nothing; a gallery export shows the completion dialog on the
     * UI thread, and anything else goes straight to sharing.
     */
    private void handleProducedUri(final Uri uri) {
        if (uri != null) {
            if (exportTarget == ExportTarget.gallery) {
                ProduceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        showProduceCompleteDialog(uri);
                    }
                });
            } else {
                shareVideo(uri);
            }
        }
    }

    /**
     * Shows the play, OK and share dialog; each button is wired only if the inflated layout
     * contains it.
     */
    private void showProduceCompleteDialog(final Uri uri1) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ProduceActivity.this, R.style.CustomizeAlertDialogStyle);
        View view = ProduceActivity.this.getLayoutInflater().inflate(R.layout.view_produce_complete_dialog, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = (Button) view.findViewById(R.id.produce_complete_play_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Looks the file up by the current settings key and opens it through a
                    // FileProvider Uri built from the scanned path, not through uri1.
                    ProduceResult result = producedResults.get(getProfileKey());
                    intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.valmedex.actionvideo.fileprovider", new File(result.path)), "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                        dialog.dismiss();
                    } catch ( ActivityNotFoundException ignore ) {
                        ;
                    }
                }
            });
        }

        button = (Button) view.findViewById(R.id.produce_complete_ok_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    
                    // The prompt appears only when the feature is on, the last failure was at
                    // least 14 days ago, there have been 3 or more successes, and the last rate
                    // date is at least 90 days old. With a count of 2 the rate date is reset to 0
                    // instead. With a count of 3 and a stored date of 0, the current time minus 0
                    // passes the 90-day test.
                    boolean showRateUs = false;
                    if (FeatureConfig.isEnabled(PreferenceKey.PRODUCE_SHOW_RATE_US)) {
                        ProducePreferences prefs = new ProducePreferences();
                        long lastFailDateMs = prefs.getLong(KEY_LAST_PRODUCE_FAIL_DATE);
                        long currentTimeMs = System.currentTimeMillis();
                        if (currentTimeMs - lastFailDateMs >= INTERVAL_PRODUCE_FAIL) {
                            long successCount = prefs.getInt(KEY_PRODUCED_SUCCESS_COUNT, 0);
                            long lastRateDateMs = prefs.getLong(KEY_LAST_RATE_APP_DATE);
                            if (successCount >= MIN_SUCCESS_COUNT) {
                                if (currentTimeMs - lastRateDateMs >= INTERVAL_RATE_APP) {
                                    showRateUs = true;
                                }
                            } else {
                                prefs.putLong(KEY_LAST_RATE_APP_DATE, 0L);
                            }
                        }
                    }
                    if (showRateUs) {
                        AlertDialogs.AlertBuilder builder = createRateUsAlertDialogBuilder();
                        builder.show();
                    }
                    // The completion dialog closes whether or not the rate-us alert was shown.
                    dialog.dismiss();
                }
            });
        }

        button = (Button) view.findViewById(R.id.produce_complete_share_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Shares the Uri passed into this dialog, not the cached entry.
                    shareVideo(uri1);
                    dialog.dismiss();
                }
            });
        }
    }
    
    
    /**
     * Handles export clicks. It ignores throttled taps, reuses a cached result, rejects an empty
     * timeline, prepares the progress dialog, checks free space, and only then starts producing.
     */
    private final View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            if (view.getId() == R.id.btn_export_to_gallery) {
                exportTarget = ExportTarget.gallery;
            }
            // A cache hit skips encoding entirely: a gallery export reopens the completion dialog,
            // and a share export hands the stored Uri on.
            if (producedResults.containsKey(getProfileKey())) {
                
                ProduceResult result = producedResults.get(getProfileKey());
                if (exportTarget == ExportTarget.gallery) {
                    showProduceCompleteDialog(result.uri);
                } else {
                    
                    Log.i(TAG, "The profile for video has already exported before.");
                    handleProducedUri(result.uri);
                }
                return;
            }

            if (movieProject != null) {
                // A timeline whose duration is zero or negative shows a toast and produces
                // nothing.
                if (movieProject.getDuration() <= 0) {
                    App.showToast(R.string.cannot_produce_movie_length_0);
                    return;
                }

                // Built once and kept for later exports; it cannot be dismissed by back or by
                // tapping outside.
                if (progressDialog == null) {
                    progressDialog = new CustomProgressDialog(ProduceActivity.this);
                    progressDialog.setTitle(App.getResString(R.string.dialog_produce_title));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setProgress(0);
                    progressDialog.setMax(100);
                    // Null hides the "current/max" count, leaving only the percentage.
                    progressDialog.setProgressNumberFormat(null); 
                    progressDialog.setCancelable(false);

                    // The cancel button stops the running production and releases the wake lock,
                    // but keeps the current producer instance.
                    progressDialog.cancelListener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            ProduceActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    WakeLockUtil.release(wakeLock);
                                    if(null != producer){
                                        producer.cancelProduction();
                                    }
                                    if (progressDialog != null)
                                    {
                                        
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                        }
                    };
                }

                // Scales the duration by the selected bitrate relative to the medium level at 30
                // fps. If the chosen bitrate is twice that reference, the estimate is twice the
                // duration.
                double predictedFileSize = movieProject.getDuration() * 1.0 /
                                           (produceProfile.getBitrate(BitrateLevel.MEDIUM, 30)) *
                                           (produceProfile.getBitrate(bitrateLevel, frameRate.getFrameRate()));
                int productHeight = produceProfile.getHeight();
                long scaledFileSize;
                // Height-based factor: 0.7 at 720, 1.5 at 1080, and 0.2 for any other height. For
                // example, an estimate of 1000 at 720 becomes 700.
                if (productHeight == 720) {
                    scaledFileSize = (long) (predictedFileSize * 0.7);
                } else if (productHeight == 1080) {
                    scaledFileSize = (long) (predictedFileSize * 1.5);
                } else {
                    scaledFileSize = (long) (predictedFileSize * 0.2);
                }
                // 100 * 1024 * 1024 = 104,857,600 bytes, within the int range.
                final long EXTRA_DISK_MARGIN = 100 * 1024 * 1024;
                // 20% safety margin plus a fixed reserve of free space
                long requiredSpace = (long) (scaledFileSize * 1.2) + EXTRA_DISK_MARGIN;
                // When the need equals or exceeds the free space in the output folder, a warning
                // is shown and nothing is produced.
                if (requiredSpace >= VideoSizeHelper.getAvailableSpace(outputFolder.getDirectory().getPath())) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(ProduceActivity.this);
                    builder.setTitle(App.getResString(R.string.storage_remind_title));
                    builder.setMessage(App.getResString(R.string.storage_remind_desc) +
                              "\n" + App.formatResString(R.string.estimated_file_size,
                                           (int) (requiredSpace * 10L / 1024L / 1024L) / 10.0 + " MB"));
                    // OK only closes the warning; the user must free space or change settings and
                    // tap export again.
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int i )
                        {

                        }
                    });
                    builder.create().show();
                } else {
                    startProduce(false);
                }
            }
        }
    };

    // Opens the system chooser to share the produced video
    private void shareVideo(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            startActivity(Intent.createChooser(intent, App.getResString(R.string.share_intent_title)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Exception in shareVideo : " + e.toString());
        }
    }

    /**
     * Any failure from the Producer constructor becomes an IllegalStateException carrying only the
     * original message.
     */
    final void createProducer() {
        try {
            producer = new Producer();
            return;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * hasShownAd is true when called after a purchase or a rewarded ad, which skips the purchase
     * prompt.
     */
    private void startProduce(boolean hasShownAd) {
        boolean mayShowIap = false;
        // The prompt is considered only for the 1080p button, and never when the activity was
        // launched for a result.
        if (!hasShownAd && !launchedForResult && (produceProfile.getValue() == R.id.produce_profile_1080p)) {
            mayShowIap = true;
        }
        if (mayShowIap && !BillingManager.isUpgraded()) {
            DialogAnalytics.trackIapDialogTrigger(1);
            // A confirmed upgrade restarts with the prompt skipped; dismissing the dialog offers
            // an ad instead, whose reward calls startProduce(true) through onAdRewarded. Purchase
            // step 2 is handled as a purchase.
            showPurchaseDialog(0, new IapDialog.IapPurchaseListener()
            {
                @Override
                public final void onPurchased() {
                    if (BillingManager.isUpgraded()) {
                        startProduce(true);
                    }
                }

                @Override
                public final void onDismissed() {
                    showAdDialog();
                }

                @Override
                public final void onPurchaseStep(int step) {
                    if (step == 2) {
                        onPurchased();
                    }
                }
            });
            return;
        }

        
        
        // Named by local time to the second, for example 2020-01-02-03-04-05.mp4, so two
        // productions in the same second get the same name.
        String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(System.currentTimeMillis()) + ".mp4";

        outputFile = new File(outputFolder.getDirectory(), fileName);
        // Needs the dialog created by the export click handler.
        progressDialog.setMessage(outputFile.getAbsolutePath());

        boolean showAppWaterMark = false;
        // Non-upgraded users get a watermark unless the activity was launched for a result.
        if (!BillingManager.isUpgraded() && !launchedForResult) {
            showAppWaterMark = true;
        }

        if (showAppWaterMark) {
            if (movieProject != null) {
                long duration = movieProject.getDuration();
                if (timeRange == null) {
                    timeRange = new TimelineClip();
                    timeRange.beginUs = 0;             
                    timeRange.endUs = duration;          
                }
                WatermarkType watermark;
                // The 480p button gets the SD watermark; every other profile gets HD.
                if (produceProfile.getValue() == R.id.produce_profile_480p)
                    watermark = WatermarkType.SD;
                else
                    watermark = WatermarkType.HD;
                Clip clip = new MediaClip("drawable://" + watermark.drawableName, 
                                          watermark.drawableSize.width,
                                          watermark.drawableSize.height,
                                          watermark.leftOffsetRatio(movieProject.isNotWideAspectRatio()),
                                          watermark.topOffsetRatio(movieProject.isNotWideAspectRatio()),
                                          watermark.widthRatio(movieProject.isNotWideAspectRatio()),
                                          watermark.heightRatio(movieProject.isNotWideAspectRatio())
                        );
                // The watermark clip spans the whole timeline, matching timeRange.
                clip.inTimeUs = 0;               
                clip.outTimeUs = duration;       
                clip.originalDurationUs =-1; 

                timeRange.clip = clip;
                // Inserted only if it is not already in the overlay track, so repeated productions
                // do not stack watermarks; track 4 is created on demand.
                if (!movieProject.isInOverlayTrack(timeRange)) {
                    Timeline project = movieProject;
                    if (project.project.getTrack(TRACK_WATERMARK) == null) {
                        project.project.addTrack(TRACK_WATERMARK);
                    }
                    movieProject.insertClip(TRACK_WATERMARK, -1, timeRange);
                }
            }
        } else {
            // Without a watermark, the kept range is taken out of track 4 if present, and the
            // overlay track is removed.
            if (movieProject != null) {
                if (movieProject.isInOverlayTrack(timeRange)) {
                    movieProject.removeClip(TRACK_WATERMARK, timeRange);
                }
                movieProject.removeOverlayTrack();
            }
        }

        // Set when the 1080p capability check fails; the same check hides the 1080p button in
        // onCreate.
        boolean forceAudioOutput = !EncodeCapabilityDetector.is1080Supported();
        int bitrate = produceProfile.getBitrate(bitrateLevel, frameRate.getFrameRate());
        VideoSize outputSize = new VideoSize(produceProfile.getFrameWidth(), produceProfile.getFrameHeight());
        Producer.ProduceRequest request = new Producer.ProduceRequest(movieProject, produceProfile, frameRate.getFrameRate(),
                                                                      bitrate, outputSize, forceAudioOutput, outputFile, producerCallback);
        // The request is posted as message 0 to the producer's handler; progress and results come
        // back through producerCallback.
        producer.handler.sendMessage(producer.handler.obtainMessage(0, request));

        Map<DialogAnalytics.ParamKey, String> params = new HashMap<DialogAnalytics.ParamKey, String>();
        params.put(AnalyticsParam.RESOLUTION, produceProfile.toString());
        params.put(AnalyticsParam.SAVE_LOCATION, outputFolder.toString());
        params.put(AnalyticsParam.BITRATE, bitrateLevel.levelName);
        params.put(AnalyticsParam.FRAME_RATE, frameRate.toString());
        // Duration divided by 1000 before bucketing; the analytics event is sent after the request
        // is posted.
        params.put(AnalyticsParam.DURATION, DurationBucket.getDurationBucket(movieProject.getDuration() / 1000L));

        DialogAnalytics.sendEvent(AnalyticsEvent.PRODUCE_PROFILE, params);
    }

    
    @Override
    public final void onSettingsChanged(StorageLocation folder, FrameRate frameRatePreference, BitrateLevel bitratePreference) {
        outputFolder = folder;
        frameRate = frameRatePreference;
        bitrateLevel = bitratePreference;
    }
    
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Order matters: the wake lock and producer must exist before any export, and the timeline
        // must load before the profile listener reads its aspect ratio.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produce);
        setupToolbar(TITLE_BAR_BACK, R.string.activity_produce_title);
        launchedForResult = getIntent().getBooleanExtra(EXTRA_LAUNCHED_FOR_RESULT, false);

        wakeLock = WakeLockUtil.newWakeLock("Produce");
        createProducer();
        final String projectName = "AcDMovieProjectFile";
        File movieEditFile = new File(getFilesDir().getAbsolutePath(), projectName);
        // A missing project file is only logged; load is still called on it.
        if(!movieEditFile.exists()) {
            App.log("R&D Temp MovieEdit JSON file does not exist!!!");
        }
        movieProject = new Timeline();
        movieProject.load(movieEditFile);

        
        
        Button button = (Button) findViewById(R.id.btn_export_to_gallery);
        button.setOnClickListener(exportClickListener);

        RadioGroup radioOutputConfig = (RadioGroup) findViewById(R.id.outputConfigRadioGroup);
        if(radioOutputConfig != null) {
            // The 1080p button is hidden when the encoder check fails.
            if (!EncodeCapabilityDetector.is1080Supported()) {
                AppCompatRadioButton button1080p = (AppCompatRadioButton) radioOutputConfig.findViewById(R.id.produce_profile_1080p);
                if (button1080p != null)
                    button1080p.setVisibility(View.GONE); 
            }
            radioOutputConfig.setOnCheckedChangeListener(profileChangeListener);
            // The initial profile is 720p, chosen between portrait and landscape variants by
            // isWideAspectRatio; it is set only when the radio group exists.
            produceProfile = movieProject.isWideAspectRatio() ? PortraitProfile._720P : LandscapeProfile._720P;
        }

        button = (Button) findViewById(R.id.btn_produce_settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The settings dialog opens only while isPageActive reports true.
                if (isPageActive()) {
                    ProduceSettingsFragment fragment = new ProduceSettingsFragment();
                    fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
                    fragment.show(ProduceActivity.this.getFragmentManager(), "ProduceSettingsDialogFragment");
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Re-establishes the RESULT_OK intent after the activity is recreated.
        super.onRestoreInstanceState(savedInstanceState);
        returnResult();
    }

    /**
     * Maps the checked button to a profile of the timeline's orientation; any id other than 1080p
     * or 480p falls back to 720p.
     */
    private RadioGroup.OnCheckedChangeListener profileChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged( RadioGroup radioGroup, int checkedId) {
            switch (checkedId) {
                case R.id.produce_profile_1080p:
                    produceProfile = movieProject.isWideAspectRatio() ? PortraitProfile._1080P : LandscapeProfile._1080P;
                    break;
                case R.id.produce_profile_480p:
                    produceProfile = movieProject.isWideAspectRatio() ? PortraitProfile._480P : LandscapeProfile._480P;
                    break;
                default:
                    produceProfile = movieProject.isWideAspectRatio() ? PortraitProfile._720P : LandscapeProfile._720P;
                    break;
            }
        }
    };

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.produce_toolbar, menu);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.produceMenuHome) {
            if (!ClickThrottle.isThrottled()) {
                if (producedResults.isEmpty()) {
                    AlertDialogs.AlertBuilder alert = new AlertDialogs.AlertBuilder(this, getString(R.string.produce_home_message_confirm_discard));
                    alert.positiveText = getString(R.string.cancel);
                    alert.negativeText = getString(R.string.discard);
                    alert.negativeAction = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                            startActivity(intent);
                        }
                    };
                    alert.cancelable = true;
                    alert.show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                    startActivity(intent);
                }
            }
        } else {
            handled = false;
        }
        return handled;
    }

    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops the producer and drops the reference; no further callbacks are expected after
        // this.
        if( producer != null )
        {
            producer.stop();
            producer = null;
        }
    }

    @Override
    protected final boolean canShowAd() {
        // Ads appear only when not launched for a result and the 1080p capability check passes.
        return !launchedForResult && EncodeCapabilityDetector.is1080Supported();
    }

    @Override
    protected final String getAdUnitId() {
        return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    }

    @Override
    protected final void onAdRewarded() {
        returnResult();
        startProduce(true);
    }

    /**
     * Sets RESULT_OK with the launched-for-result flag copied back under the same extra key.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LAUNCHED_FOR_RESULT, launchedForResult);
        setResult(RESULT_OK, intent);
    }
}
