package com.valmedex.actionvideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valmedex.actionvideo.page.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: it does the host's part under Robolectric. It launches
 * SplashActivity as the home screen's launcher would (with -DfromNotification=true as a tapped
 * notification would), lets its tasks finish, follows each activity that a page starts, writes a
 * screenshot of each screen to target/screens/ and prints which page is open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (Boolean.getBoolean("fromNotification")) {
            intent.putExtra("INTENT_FROM_NOTIFICATION", true);
        }
        Activity page = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int step = 1; page != null; step++) {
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

    static void screenshot(Activity page, File file) throws IOException {
        View root = page.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
