package com.valmedex.actionvideo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.network.api.StatusTask;
import com.valmedex.actionvideo.page.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import slow.actionvideo.slowmotion.R;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: it does the host's part under Robolectric. It launches
 * SplashActivity as the home screen's launcher would (with -DfromNotification=true as a tapped
 * notification would), lets its tasks finish, follows each activity that a page starts, writes a
 * screenshot of each screen to target/screens/ and prints which page is open. The app talks to the
 * stand-in server (stubs/standin), started here with a few notices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private static StandInServer server;

    /**
     * The stand-in server of this run, started once, with the app pointed at it: NetworkManager
     * reads the address when it loads, or, when a page loaded it earlier, is set to it as init does.
     */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = new StandInServer(0, null);
            System.setProperty("actionvideo.init_domain", server.url());
            System.setProperty("actionvideo.feedback.url", server.url() + "/feedback");
            NetworkManager.setUriDomain(server.url(), server.url());
        }
        return server;
    }

    /**
     * Runs the main looper until the network queue is done with the tasks that pages of earlier
     * tests in this JVM left in it. Robolectric drops the main looper's messages when a test
     * ends, so a task that finished just then never hands on to the next one and the queue
     * stands still (only under the test host): then it is handed on here.
     */
    public static void drainNetwork() throws Exception {
        drainNetwork(NetworkManager.getInstance());
    }

    public static void drainNetwork(NetworkManager net) throws Exception {
        Field state = NetworkManager.class.getDeclaredField("state");
        Field executor = NetworkManager.class.getDeclaredField("executor");
        Method runNext = NetworkManager.class.getDeclaredMethod("runNext");
        state.setAccessible(true);
        executor.setAccessible(true);
        runNext.setAccessible(true);
        ThreadPoolExecutor worker = (ThreadPoolExecutor) executor.get(net);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            long done = worker.getCompletedTaskCount();
            boolean idle = worker.getActiveCount() == 0 && worker.getQueue().isEmpty();
            waitFor(() -> false, 0);
            if (state.getInt(net) == NetworkManager.State.IDLE) {
                return;
            } else if (idle && worker.getActiveCount() == 0 && worker.getQueue().isEmpty() && worker.getCompletedTaskCount() == done) {
                runNext.invoke(net);
            }
        }
    }

    /** Forgets the notice status that StatusTask keeps for the process, as a restart of the app does. */
    public static void forgetStatus() throws Exception {
        Field cached = StatusTask.class.getDeclaredField("cachedStatus");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Test
    public void start() throws Exception {
        for (int i = 1; i <= 3; i++) {
            server().addNotice("Notice " + i, "What notice " + i + " tells.", "Rate us",
                    "market://details?id=slow.actionvideo.slowmotion");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (Boolean.getBoolean("fromNotification")) {
            intent.putExtra("INTENT_FROM_NOTIFICATION", true);
        }
        Activity page = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int step = 1; page != null; step++) {
            final Activity open = page;
            waitFor(() -> shadowOf(open).peekNextStartedActivity() != null, 1500);
            File shot = new File(dir, step + "-" + page.getClass().getSimpleName() + ".png");
            screenshot(page, shot);
            System.out.println("page open: " + page.getClass().getName() + ", screenshot " + shot);
            page = nextPage(page, 5000);
        }
    }

    /** Runs the main looper until the page starts another activity, then creates that one. */
    public static Activity nextPage(Activity page, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(page).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, next).setup().get();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs the main looper until the condition holds (then a little longer) or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The message of the latest dialog that widget.AlertDialogs showed, or null. */
    public static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return message == null ? null : message.getText().toString();
    }

    static void screenshot(Activity page, File file) throws IOException {
        View root = page.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
