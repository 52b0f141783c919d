/*
 * Shows notices in an expandable list filled by NoticeAdapter. onResume clears the new-notice
 * flag, both in memory and in preferences, and sets the notice counter to zero. onDestroy records
 * the current counter as viewed, again in memory and in preferences. Back goes to the launcher
 * when this is the task root, to settings when the BACK_TO_SETTING extra is true, and otherwise to
 * the previous screen. A load failure shows a dialog whose retry rebuilds the adapter and whose
 * cancel takes the back route.
 */
package com.valmedex.actionvideo.page.notice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.network.api.StatusTask;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;
import com.valmedex.actionvideo.page.setting.SettingActivity;
import com.valmedex.actionvideo.util.BadgeStore;
import com.valmedex.actionvideo.util.PreferenceStore;
import com.valmedex.actionvideo.widget.AlertDialogs;

import slow.actionvideo.slowmotion.R;

public class NoticeActivity extends BaseActivity{

    /**
     * Taken from the "BACK_TO_SETTING" intent extra, and false when that extra is missing.
     */
    private boolean backToSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setupToolbar(TITLE_BAR_BACK, R.string.activity_setting_title_notice);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("BACK_TO_SETTING")) {
            backToSetting = intent.getBooleanExtra("BACK_TO_SETTING", false);
        }

        loadNotices();
    }

    @Override
    public void onBackPressed() {
        // This check comes first, so a task root opened with BACK_TO_SETTING still goes to the
        // launcher.
        if(isTaskRoot()) {
            Intent i = new Intent(getApplicationContext(), LauncherActivity.class);
            // If the launcher is already in the task, the activities above it are removed instead
            // of a second copy being stacked on top.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else if (backToSetting) {
            // Settings is started fresh and this screen finished, rather than popping back to
            // whatever lies below.
            startActivity(new Intent(getApplicationContext(), SettingActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // clear the new notice flag and the notice counter
        NetworkManager netMan = NetworkManager.getInstance();
        BadgeStore badgeStore = netMan.badgeStore;
        BadgeStore.FlagKey flagKey = BadgeStore.FlagKey.NoticeItem;
        // Runs on every return to this screen, so the badge is cleared each time the notices are
        // shown.
        badgeStore.flags.put(flagKey, false);
        PreferenceStore.put(BadgeStore.flagPrefKey(flagKey), Boolean.valueOf(false), App.getAppContext());
        badgeStore.updateCounter(BadgeStore.CounterType.Notice, 0L);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // remember the notice counter value the user has seen, also in the preferences
        BadgeStore.NoticeViewType noticeViewType = BadgeStore.NoticeViewType.NoticeView;
        NetworkManager netMan = NetworkManager.getInstance();
        // Nothing is recorded when no NetworkManager instance exists.
        if (netMan != null) {
            BadgeStore badgeStore = netMan.badgeStore;
            BadgeStore.CounterType counterType = BadgeStore.counterTypeOf(noticeViewType);
            long count = badgeStore.counters.get(counterType).longValue();
            // The viewed count is kept in memory and also written under the view's preference key.
            badgeStore.viewedCounters.put(noticeViewType, count);
            PreferenceStore.put(BadgeStore.viewPrefKey(noticeViewType), Long.valueOf(count), App.getAppContext());
        }
    }

    /**
     * Each call builds a new adapter and sets it on the list, so a retry replaces the failed
     * adapter rather than reusing it.
     */
    private void loadNotices() {
        NoticeAdapter adapter =
                new NoticeAdapter(this, new NoticeAdapter.NoticeSelectListener() {
                    @Override
                    public void onLoadFailed(String message) {
                        AlertDialogs.AlertBuilder builder =
                                new AlertDialogs.AlertBuilder(NoticeActivity.this, message);
                        builder.positiveText = getString(R.string.more_retry);
                        builder.positiveAction = new Runnable() {
                            @Override
                            public void run() {
                                loadNotices();
                            }
                        };
                        // Touching outside can't dismiss the dialog, so the user must choose
                        // between retry and cancel, and cancel leaves through onBackPressed with
                        // its routing rules.
                        builder.cancelOnTouchOutside = false;
                        builder.cancelAction = new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        };
                        builder.show();
                    }
                });
        // With a cached status, the stored last-modified time is reset to 0, so the status answer
        // counts as new and the first page is fetched anew.
        if(StatusTask.hasCachedStatus()){
            adapter.prefs.saveLastModified(Long.valueOf(0L));
        }

        final ExpandableListView view = (ExpandableListView) findViewById(R.id.noticeExpandableListView);
        view.setAdapter(adapter);
    }
}
