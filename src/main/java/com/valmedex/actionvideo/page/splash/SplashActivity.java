/*
 * Shows the splash layout while four SplashTask instances run on a thread pool, then opens
 * NoticeActivity if started from a notification, or LauncherActivity otherwise. Each task reports
 * through onTaskDone, which removes it from pendingTasks, and the launch happens once the set is
 * empty. The static launched flag makes later creations in the same process skip the tasks, and a
 * launch attempted while in the background waits for onStart.
 */
package com.valmedex.actionvideo.page.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.util.DebugUtil;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;
import com.valmedex.actionvideo.page.notice.NoticeActivity;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import slow.actionvideo.slowmotion.R;

/**
 * Runs the start-up tasks in the background, then opens the next page.
 */
public class SplashActivity extends BaseActivity implements SplashTask.TaskListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Static, so it keeps its value across activity instances for the life of the process.
     */
    private static boolean launched = false;

    private long startTime;
    /** Set when the next page could not be opened yet; it is opened again in {@link #onStart()}. */
    private boolean pendingLaunch = false;
    private boolean fromNotification = false;
    private final HashSet<SplashTask> pendingTasks = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When an existing task is brought to the front, this copy finishes at once instead of
        // running start-up again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        fromNotification = getIntent().getBooleanExtra("INTENT_FROM_NOTIFICATION", false);
        if (launched) {
            launchNext(true);
            return;
        }
        startTime = System.currentTimeMillis();

        setContentView(R.layout.activity_splash);
        TextView title = (TextView) findViewById(R.id.splash_Title);
        TextView subtitle = (TextView) findViewById(R.id.splash_Subtitle);
        // The subtitle is hidden when it repeats the title's text.
        if (DebugUtil.isSameText(title.getText(), subtitle.getText())) {
            subtitle.setVisibility(View.GONE);
        }

        final int taskCount = 3;
        final ExecutorService taskExecutor = Executors.newFixedThreadPool(taskCount);
        final SplashTask[] splashTasks = {
            new SplashDelayTask(getApplicationContext()),
            new SleepTask(),
            new ConvertTask(),
            new NativeLibLoadTask(),
        };
        // Each task gets this activity as listener and joins pendingTasks before any runs;
        // onTaskDone runs on the main thread, so it cannot change the set while this loop iterates
        // it.
        for (SplashTask task : splashTasks) {
            task.listener = this;
            pendingTasks.add(task);
        }
        for (SplashTask task : pendingTasks) {
            task.executeOnExecutor(taskExecutor);
        }
        taskExecutor.shutdown();
        launched = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (pendingLaunch) {
            launchNext(false);
        }
    }

    @Override
    public final void onTaskDone(SplashTask task) {
        pendingTasks.remove(task);
        if (pendingTasks.isEmpty()) {
            launchNext(false);
        }
    }

    private void launchNext(boolean force) {
        if (fromNotification) {
            launchActivity(NoticeActivity.class, force);
        } else {
            launchActivity(LauncherActivity.class, force);
        }
    }

    private void launchActivity(Class<? extends BaseActivity> cls, boolean force) {
        if (isFinishing()) {
            return;
        }

        // Without force, a backgrounded activity only flags the launch for onStart; force, used on
        // re-creation, opens the page regardless.
        if (!force && !isForeground()) {
            pendingLaunch = true;
        } else {
            Intent intent = new Intent(getApplicationContext(), cls);
            startActivity(intent);
            finish();
        }
    }

}
