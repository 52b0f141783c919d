package com.valmedex.actionvideo;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.torletro.cesar.loader.EffectRegistry;
import com.torletro.util.Log2;
import com.valmedex.actionvideo.util.EncodeCapabilityDetector;

/** The application: holds the app context and the static helpers that the pages call. */
public class App extends Application {
    private static final String TAG = "App";
    private static App instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before anything else runs: NetworkManager builds its managers from it at class load.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log2.init();
        Log2.setEnabled(isDebugMode());
        EffectRegistry.init(this);
        EncodeCapabilityDetector.startDetection();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public static LayoutInflater getInflater() {
        return LayoutInflater.from(getAppContext());
    }

    public static String getResString(int resId) {
        return getAppResources().getString(resId);
    }

    public static String formatResString(int resId, Object... args) {
        return getAppResources().getString(resId, args);
    }

    public static int getScreenWidth() {
        return getAppResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getAppResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isDebugMode() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Runs the task on the main thread, after what is already queued there. */
    public static void runOnUiThread(Runnable task) {
        mainHandler.post(task);
    }

    public static void showToast(int resId) {
        showToast(getResString(resId));
    }

    public static void showToast(final String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    /** A message the user must have time to read: a long toast. */
    public static void showMessage(String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    public static void showMessageRes(int resId) {
        showMessage(getResString(resId));
    }

    /** Developers' notes ("R&D: ..."): shown in debuggable builds only. */
    public static void showDebugMessage(String text) {
        if (isDebugMode()) {
            showMessage(text);
        }
    }

    /** Logs the parts, joined by spaces. */
    public static void log(Object... parts) {
        Log.d(TAG, TextUtils.join(" ", parts));
    }

    private static void toast(final String text, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), text, length).show();
            }
        });
    }
}
