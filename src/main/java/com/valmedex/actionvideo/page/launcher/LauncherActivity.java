/*
 * Runs the launcher screen: a looping banner pager whose page changes swap the full-screen
 * background, plus buttons that open capture, media picking, the video list, the tutorial and
 * settings. The pager relies on LauncherPagerAdapter's wrap pages and on LoopPageChangeListener.
 * That listener's delegate here writes the scrollState field, which both the auto-scroll task and
 * the banner update read. The capture, edit and video-list buttons first request storage
 * permission. A capture result is resolved to a file, scanned into the media store and then opened
 * in the editor, while a NetworkManager listener shows or hides the new-notice badge.
 */
package com.valmedex.actionvideo.page.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.torletro.util.FileUtils;
import com.torletro.permission.PermissionCallback;
import com.torletro.permission.PermissionHelper;
import com.torletro.permission.PermissionType;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaInfoReader;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.page.editor.EditorActivity;
import com.valmedex.actionvideo.page.mediapicker.MediaPickerActivity;
import com.valmedex.actionvideo.page.notice.NoticeActivity;
import com.valmedex.actionvideo.page.notice.NoticeFlags;
import com.valmedex.actionvideo.page.setting.SettingActivity;
import com.valmedex.actionvideo.page.tutorial.TutorialActivity;
import com.valmedex.actionvideo.page.videolister.VideoListerActivity;
import com.valmedex.actionvideo.util.BadgeStore;
import com.valmedex.actionvideo.util.ClickThrottle;
import com.valmedex.actionvideo.widget.BannerLayout;
import com.valmedex.actionvideo.widget.CircleIndicator;
import com.valmedex.actionvideo.widget.SmoothViewPager;
import com.valmedex.actionvideo.widget.WaitingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import slow.actionvideo.slowmotion.R;

public class LauncherActivity extends BaseActivity implements NetworkManager.Listener {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Key for the raw pager item, wrap pages included, saved across recreation.
     */
    private static final String BUNDLE_KEY_TO_PCs = "com.valmedex.actionvideo.tp";
    private static final String BUNDLE_KEY_CAMERA_CAPTURE = "com.valmedex.actionvideo.cc";
    /**
     * Only REQUEST_CODE_CAMERA is used to start an activity here; onActivityResult handles both
     * codes the same way.
     */
    private static final int REQUEST_CODE_CAMERA = 30001;
    private static final int REQUEST_CODE_VIDEO = 30002;
    /**
     * While this message is pending, a second back press exits.
     */
    private static final int MSG_BACK = 79001;

    private BannerLayout bannerView;
    LauncherPagerAdapter adapter;
    SmoothViewPager topPager;
    Runnable autoScrollTask;
    /**
     * Output file for a capture, set only below Android N; it is kept in the saved state so a
     * result can still be resolved after recreation.
     */
    Uri cameraUri;
    /**
     * Mirror of the pager's scroll state, updated by the delegate below and read by autoScrollTask
     * and onPageSelected.
     */
    int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Pager item restored from saved state and applied in onResume; -1 means nothing to apply.
     */
    private int pendingPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        bannerView = (BannerLayout) findViewById(R.id.launcherBgView);

        topPager = (SmoothViewPager) findViewById(R.id.launcherTopViewPager);
        adapter = new LauncherPagerAdapter(this);
        topPager.setAdapter(adapter);
        CircleIndicator pagerIndicator = (CircleIndicator) findViewById(R.id.indicator);
        // The indicator is wired by hand: its listener is removed before being added so it is
        // registered once, and it is given the current item so it draws the starting page.
        pagerIndicator.viewPager = topPager;
        pagerIndicator.looping = true;
        if (pagerIndicator.viewPager != null && pagerIndicator.viewPager.getAdapter() != null) {
            pagerIndicator.lastPosition = -1;
            pagerIndicator.createIndicators();
            pagerIndicator.viewPager.removeOnPageChangeListener(pagerIndicator.pageChangeListener);
            pagerIndicator.viewPager.addOnPageChangeListener(pagerIndicator.pageChangeListener);
            pagerIndicator.pageChangeListener.onPageSelected(pagerIndicator.viewPager.getCurrentItem());
        }

        // Advances one pager page every 18 s while the pager is idle. With two items adapter.getCount()
        // is 4, so from page 2 it moves to wrap page 3, which LoopPageChangeListener then swaps
        // for page 1.
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    int page = (topPager.getCurrentItem() + 1) % adapter.getCount();
                    topPager.setCurrentItem(page);
                }
            }
        };

        // Must be built after setAdapter, because its constructor moves the pager to page 1. Until
        // delegate is set, its null checks skip forwarding.
        final LoopPageChangeListener pagerChangeListener = new LoopPageChangeListener(topPager);
        topPager.addOnPageChangeListener(pagerChangeListener);
        pagerChangeListener.delegate = new ViewPager.OnPageChangeListener() {

            private int lastPosition = 0;

            @Override
            public void onPageSelected(int position) {
                // lastPosition is updated on every selection, including silent wrap jumps, so the
                // next settle compares against the page actually shown.
                boolean forward = position > lastPosition;
                lastPosition = position;

                // Only settling moves, after a fling or a smooth scroll, change the banner.
                // LoopPageChangeListener's silent jumps happen while the state is idle, so they do
                // not redraw it a second time.
                if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                    // Maps wrap positions to real items: with 2 items adapter.getCount() is 4, so -1
                    // becomes 1 (the last item) and 2 becomes 0.
                    int newPage;
                    if (position < 0) {
                        newPage = adapter.getCount() - 3;
                    } else if (position >= adapter.getCount() - 2) {
                        newPage = 0;
                    } else {
                        newPage = position;
                    }
                    // The transition code passed to showImage is chosen by the direction of the
                    // move.
                    updateBanner(newPage, forward ? 2 : 3);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int s) {
                // Written before the switch so autoScrollTask sees the latest state.
                scrollState = s;
                switch (scrollState) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Removing before posting keeps only one pending task, so the 18 s delay
                        // always counts from the last time the pager came to rest.
                        handler.removeCallbacks(autoScrollTask);
                        handler.postDelayed(autoScrollTask, 18000);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A drag cancels auto-scroll. Settling leaves any pending task in place,
                        // since the task itself does nothing unless the pager is idle.
                        handler.removeCallbacks(autoScrollTask);
                        break;
                }
            }
        };

        findViewById(R.id.launcherCameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickThrottle drops rapid repeat taps, so one tap starts at most one permission
                // request.
                if (!ClickThrottle.isThrottled()) {
                    PermissionHelper.requestPermissions(LauncherActivity.this, new PermissionType[]{PermissionType.STORAGE}, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            // Below N the app names the output file itself. From N on no
                            // EXTRA_OUTPUT is set, and onActivityResult falls back to the URI in
                            // the result intent.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                File baseFolder = FileUtils.getPublicDcimDirectory();
                                File file = new File(baseFolder, "100AcD_Capture");
                                FileUtils.ensureDirectory(file);

                                // Locale.US keeps the timestamp in ASCII digits whatever the
                                // device locale is.
                                String filename = "AcD_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(System.currentTimeMillis()) + ".mp4";
                                cameraUri = Uri.fromFile(new File(file, filename));
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                            }
                            // In MediaStore, quality value 1 means high quality.
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                            try {
                                // The result comes back to onActivityResult under
                                // REQUEST_CODE_CAMERA.
                                startActivityForResult(intent, REQUEST_CODE_CAMERA);
                            } catch (final ActivityNotFoundException ex) {
                                App.showToast("R&D: No Camera activity found.");
                            }
                        }

                        @Override
                        public void onResult(boolean granted) {
                            LauncherActivity.this.handlePermissionResult(granted);
                        }
                    });
                }
            }
        });

        findViewById(R.id.launcherEditButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickThrottle.isThrottled()) {
                    PermissionHelper.requestPermissions(LauncherActivity.this, new PermissionType[]{PermissionType.STORAGE}, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(getApplicationContext(), MediaPickerActivity.class);
                            intent.putExtra(MediaPickerActivity.EXTRA_TAB_TYPES, MediaPickerActivity.TAB_TYPE_VIDEO);
                            startActivity(intent);
                        }

                        @Override
                        public void onResult(boolean granted) {
                            LauncherActivity.this.handlePermissionResult(granted);
                        }
                    });
                }
            }
        });

        findViewById(R.id.launcherHelpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
            }
        });

        findViewById(R.id.launcherVideosButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickThrottle.isThrottled()) {
                    PermissionHelper.requestPermissions(LauncherActivity.this, new PermissionType[]{PermissionType.STORAGE}, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            startActivity(new Intent(getApplicationContext(), VideoListerActivity.class));
                        }

                        @Override
                        public void onResult(boolean granted) {
                            LauncherActivity.this.handlePermissionResult(granted);
                        }
                    });
                }
            }
        });

        findViewById(R.id.launcherSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // redirect notice page if there is a new notice.
                if (NoticeFlags.isFlagSet(BadgeStore.FlagKey.NoticeItem)) {
                    intent = new Intent(getApplicationContext(), NoticeActivity.class);
                    intent.putExtra("BACK_TO_SETTING", true);
                } else {
                    intent = new Intent(getApplicationContext(), SettingActivity.class);
                }
                startActivity(intent);
            }
        });

        // to notify badge information
        NetworkManager.getInstance().addListener(this);
        // Sets the badge from the current flag before any network callback arrives. The listener
        // is registered first so that change notifications after requestNotices reach this
        // activity.
        onChanged();
        NetworkManager.getInstance().requestNotices();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved value is a pager item, so subtracting 1 gives the item index: saved page 2
        // gives item 1. A saved wrap page gives -1 or 2, which updateBanner logs and skips.
        if (pendingPage != -1) {
            updateBanner(pendingPage - 1, 0);
            pendingPage = -1;
        }
        // Auto-scroll restarts on every resume; onPause cancels it.
        handler.postDelayed(autoScrollTask, 18000);
    }

    @Override
    public void onBackPressed() {
        // Open fragments are popped before the double-tap exit logic applies.
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (handler.hasMessages(MSG_BACK)) {
            handler.removeMessages(MSG_BACK);
            super.onBackPressed();
        } else {
            // The first press only arms a 2 s window, and a second press inside that window exits.
            handler.sendEmptyMessageDelayed(MSG_BACK, 2000);
            App.showToast(R.string.tap_back_again_to_exit);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Kept so that a capture finishing after the activity was recreated can still find its
        // output file.
        if (cameraUri != null) {
            outState.putParcelable(BUNDLE_KEY_CAMERA_CAPTURE, cameraUri);
        }
        outState.putInt(BUNDLE_KEY_TO_PCs, topPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(BUNDLE_KEY_CAMERA_CAPTURE)) {
            cameraUri = savedInstanceState.getParcelable(BUNDLE_KEY_CAMERA_CAPTURE);
        }
        if (savedInstanceState.containsKey(BUNDLE_KEY_TO_PCs)) {
            pendingPage = savedInstanceState.getInt(BUNDLE_KEY_TO_PCs);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Takes an item index, 0 to items.size()-1, not a pager position. Out-of-range indexes are
     * logged and ignored, and nothing is drawn once the activity is finishing or destroyed,
     * because page callbacks and restored pages can arrive late.
     */
    final void updateBanner(int position, int transition) {
        LauncherPagerAdapter.BannerItem item;
        if (position >= 0 && position < adapter.items.size()) {
            item = adapter.items.get(position);
        } else {
            Log.e(LauncherPagerAdapter.TAG, "Item is unavailable at " + position);
            item = null;
        }
        if (!isDestroyed() && !isFinishing() && item != null) {
            bannerView.showImage(ContextCompat.getDrawable(this, item.backgroundRes), transition);
        }
    }

    @Override
    public void onChanged() {
        // NetworkManager.Listener callback, also called once from onCreate. It shows the badge
        // through runOnUiThread and hides it directly.
        final View view = findViewById(R.id.launcherNoticeNewIcon);
        if (NoticeFlags.isFlagSet(BadgeStore.FlagKey.NoticeItem)) {
            BadgeStore.FlagKey flagKey = BadgeStore.FlagKey.NoticeItem;
            if (this != null && NoticeFlags.isFlagSet(flagKey)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than cancel is processed, for either request code.
        if (resultCode != RESULT_CANCELED) {
            Uri resultUri;
            String filePath = null;
            switch (requestCode) {
                case REQUEST_CODE_VIDEO:
                case REQUEST_CODE_CAMERA: {
                    // The file written to cameraUri takes priority. If it is absent or missing on
                    // disk, the URI returned in the result intent is tried. If neither points to
                    // an existing file, nothing happens.
                    if (cameraUri != null) {
                        filePath = FileUtils.getFilePathFromUri(getApplicationContext(), cameraUri);
                    }
                    if (isMissingFile(filePath)) {
                        if (data != null && data.getData() != null) {
                            resultUri = data.getData();
                            filePath = FileUtils.getFilePathFromUri(getApplicationContext(), resultUri);
                            if (isMissingFile(filePath)) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        resultUri = cameraUri;
                    }

                    final Uri pickedUri = resultUri;
                    // The waiting dialog stays up until the media scan completes.
                    final WaitingDialog dialog = new WaitingDialog.Builder(this).createAndShow();
                    MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // The media item is read from the chosen URI, not from the scanned
                            // one. The editor opens only if reading succeeds, and the dialog is
                            // dismissed either way.
                            MediaItem item = MediaInfoReader.readMediaItem(getApplicationContext(), pickedUri);
                            if (item != null) {
                                Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
                                intent.putExtra("editor.picked_media_item", item);
                                startActivity(intent);
                            }
                            dialog.dismiss();
                        }
                    };

                    // Scanning adds the file to the media store before the editor is opened.
                    MediaScannerConnection.scanFile(this, new String[]{filePath}, new String[]{"video/mp4"}, listener);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops NetworkManager from calling onChanged on a destroyed activity.
        NetworkManager.getInstance().removeListener(this);

        super.onDestroy();
    }

    /**
     * True for a null path or for a path with no file on disk.
     */
    private static boolean isMissingFile(String filePath) {
        return !(filePath != null && new File(filePath).exists());
    }
}
