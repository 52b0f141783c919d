/*
 * Works out which output resolutions the device can encode by transcoding bundled test clips with
 * Transcoder2, and keeps the results as boolean flags in shared preferences that the static query
 * methods read. A single lazily built instance first seeds those flags from DeviceProfile.
 * startDetection then walks 720p, 1080p, 2160p and 1080p 60fps in turn, each step handing on
 * through a DetectionCallback posted to the UI thread. A step passes straight on when its flag is
 * already true or its skip counter says so; otherwise it runs a test transcode, which a timer
 * interrupts after 15 seconds, and records success or advances the counter.
 */
package com.valmedex.actionvideo.util;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.torletro.transcode.Transcoder2;
import com.torletro.util.DeviceProfile;
import com.torletro.util.FileUtils;
import com.torletro.util.IoUtils;
import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import slow.actionvideo.slowmotion.R;

public class EncodeCapabilityDetector {

    static final String tag = EncodeCapabilityDetector.class.getSimpleName();

    /**
     * Runs the 2160p step: a stored true flag or a non-zero skip count passes straight to
     * callback; otherwise the UHD clip is transcoded to 3840x2160 and callback runs from
     * onFinished.
     */
    private void detect2160p(final DetectionCallback callback) {
        if (prefs.getBoolean("support2160encode", false)) {
            callback.runOnUiThread();
        } else if (prefs.cycleSkipCount2160p() > 0) {
            Log.v(tag, "Skip 2160P detection.");
            callback.runOnUiThread();
        } else {
            final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.testuhd);
            Transcoder2 task = createDetectionTask(descriptor, 3840, 2160, "Detecting 2160P...");
            task.listener = new Transcoder2.Listener() {
                @Override
                public void onFinished(Transcoder2 task) {
                    // Results are stored only when finished is set. A task that did not finish, such as
                    // one cut off by the timeout, leaves the preferences unchanged.
                    if (task.finished) {
                        Transcoder2.Status status = task.status;
                        Log.i(tag, "Detecting 2160P finished: " + status + ", " + task.elapsedMillis + "ms");
                        if (Transcoder2.Status.STATUS_SUCCESS == status) {
                            prefs.setSupport2160Encode(true);
                        } else {
                            // A failure moves the counter from 0 to 1, so the next two passes read
                            // 2 and 3 and skip, and the third wraps to 0 and probes again.
                            prefs.cycleSkipCount2160p();
                        }
                    }
                    IoUtils.closeQuietly(descriptor);
                    callback.runOnUiThread();
                }

                @Override
                public void onProgress(int progress) {
                }
            };
            startWithTimeout(task);
        }
    }

    /**
     * Same flow as detect2160p, using the FHD clip at 1920x1080; its skip counter is the same key
     * that detect1080p60Fps advances.
     */
    private void detect1080p(final DetectionCallback callback) {
        if (prefs.getBoolean("support1080encode", false)) {
            callback.runOnUiThread();
        } else if (prefs.shouldSkip1080Detect()) {
            Log.v(tag, "Skip 1080P detection.");
            callback.runOnUiThread();
        } else {
            final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.testfhd);
            Transcoder2 task = createDetectionTask(descriptor, 1920, 1080, "Detecting 1080P...");
            task.listener = new Transcoder2.Listener() {
                @Override
                public void onFinished(Transcoder2 task) {
                    if (task.finished) {
                        Transcoder2.Status status = task.status;
                        Log.i(tag, "Detecting 1080P finished: " + status + ", " + task.elapsedMillis + "ms");
                        if (Transcoder2.Status.STATUS_SUCCESS == status) {
                            prefs.setSupport1080Encode(true);
                        } else {
                            prefs.cycleSkipCount1080p();
                        }
                    }
                    IoUtils.closeQuietly(descriptor);
                    callback.runOnUiThread();
                }

                @Override
                public void onProgress(int progress) {
                }
            };
            startWithTimeout(task);
        }
    }

    public static boolean is2160Supported() {
        return InstanceHolder.INSTANCE.prefs.getBoolean("support2160encode", false);
    }

    /**
     * Also true when only the 2160p flag is set, so a device that passed the 2160p probe counts as
     * able to encode 1080p.
     */
    public static boolean is1080Supported() {
        return InstanceHolder.INSTANCE.prefs.getBoolean("support1080encode", false) || InstanceHolder.INSTANCE.prefs.getBoolean("support2160encode", false);
    }

    public static boolean is1080p60Supported() {
        return InstanceHolder.INSTANCE.prefs.getBoolean("support1080_60fps_encode", false);
    }

    public static boolean is720Supported() {
        return InstanceHolder.INSTANCE.prefs.getBoolean("support720encode", false);
    }

    /**
     * The highest stored flag picks the pixel limit: 8294400 (3840x2160) for 2160p, 2088960
     * (1920x1088) for 1080p, and 921600 (1280x720) for 720p. For example, 1920x1080 gives 2073600
     * pixels, which is allowed with the 1080p flag but rejected with only the 720p flag.
     */
    public static boolean isResolutionSupported(int width, int height) {
        boolean supported = true;
        long pixels = width * height;
        if (InstanceHolder.INSTANCE.prefs.getBoolean("support2160encode", false)) {
            if (pixels > 8294400L) {
                supported = false;
            }
        } else if (InstanceHolder.INSTANCE.prefs.getBoolean("support1080encode", false)) {
            if (pixels > 2088960L) {
                supported = false;
            }
        } else if (InstanceHolder.INSTANCE.prefs.getBoolean("support720encode", false)) {
            if (pixels > 921600L) {
                supported = false;
            }
        } else if (pixels > 921600L) {
            supported = false;
        }
        return supported;
    }

    /**
     * Returns true for any size above 2088960 pixels, even when 2160p is supported. At or below
     * that, a size exceeds only when is1080Supported is false, 720p is flagged and the size is
     * above 921600; for example, 1920x1080 exceeds with only the 720p flag but not with no flags
     * at all.
     */
    public static boolean exceedsSupportedResolution(int width, int height) {
        boolean exceeds = true;
        long pixels = width * height;
        if (pixels <= 2088960L) {
            if (is1080Supported()) {
                exceeds = false;
            } else if (!is720Supported() || pixels <= 921600L) {
                exceeds = false;
            }
        }
        return exceeds;
    }

    /**
     * Seeds the flags from DeviceProfile.current(). Exceptions are logged and swallowed, so the
     * instance is still built with whatever preferences were written before the failure.
     */
    private EncodeCapabilityDetector() {
        prefs = new CapabilityPrefs();
        try {
            DeviceProfile.Entry values = DeviceProfile.current();
            // With no values, only keys that exist and hold false are removed. Stored true
            // flags stay untouched.
            if (values == null) {
                // Removing a false flag leaves its key missing, which makes startDetection run the
                // full probe chain again.
                if (prefs.hasKey("support2160encode") && !prefs.getBoolean("support2160encode", false)) {
                    prefs.remove("support2160encode");
                }
                if (prefs.hasKey("support1080encode") && !prefs.getBoolean("support1080encode", false)) {
                    prefs.remove("support1080encode");
                }
                if (prefs.hasKey("support720encode") && !prefs.getBoolean("support720encode", false)) {
                    prefs.remove("support720encode");
                }
            } else {
                // A null field leaves its stored flag as it was; a non-null one overwrites the
                // flag, and the setter also clears a skip counter.
                if (values.encode720 != null) {
                    prefs.setSupport720Encode(Boolean.TRUE.equals(values.encode720));
                }
                if (values.encode1080 != null) {
                    prefs.setSupport1080Encode(Boolean.TRUE.equals(values.encode1080));
                }
                if (values.encode2160 != null) {
                    prefs.setSupport2160Encode(Boolean.TRUE.equals(values.encode2160));
                }
                if (values.encode1080p60 != null) {
                    prefs.set1080p60FpsSupported(Boolean.TRUE.equals(values.encode1080p60));
                }
                // pipVideo is written for every non-null profile, unlike the nullable encode
                // fields.
                prefs.putBoolean("edit.pip.video", values.pipVideo);
            }
        } catch (Exception e) {
            Log.e(tag, "Cannot setup device capability", e);
        }
    }
    /**
     * Assigned in the constructor before the try block, so it is set even when profile setup
     * throws.
     */
    final CapabilityPrefs prefs;

    /**
     * Skips entirely once any 60fps result is stored, true or false.
     */
    final void detect1080p60Fps() {
        if (prefs.hasKey("support1080_60fps_encode")) {
            return;
        }

        // getTestFile returns a File with an empty path when there is no cache directory; that is
        // how missing storage is detected here.
        final File file = getTestFile();
        if ("".equals(file.getPath())) {
            Log.w(tag, "External storage is unavailable.");
            return;
        }

        // Every exit after this point runs this callback, so the shared test output file is
        // deleted on the UI thread.
        final DetectionCallback callback = new DetectionCallback() {
            @Override
            void execute() {
                file.delete();
            }
        };

        if (prefs.hasKey("support1080_60fps_encode")) {
            callback.runOnUiThread();
            return;
        }

        // Only the 1080p flag is read here, not the 2160p flag that is1080Supported also accepts;
        // without it, 60fps is stored as unsupported, which makes later calls return at the first
        // check.
        if (!prefs.getBoolean("support1080encode", false)) {
            Log.v(tag, "Skip 1080P 60fps detection. It does not support 1080p");
            prefs.set1080p60FpsSupported(false);
            callback.runOnUiThread();
            return;
        }

        // Reads and advances the same counter key that detect1080p uses.
        if (prefs.shouldSkip1080Detect()) {
            Log.v(tag, "Skip 1080P 60fps detection.");
            callback.runOnUiThread();
            return;
        }

        final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.fhd60);
        // The fhd60 clip is transcoded to 1920x1080 at 60fps, while the other probes use 30.
        final Transcoder2 task = createDetectionTaskWithFps(descriptor, 1920, 1080, 60, "Detecting 1080P 60fps...");
        task.listener = new Transcoder2.Listener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFinished(Transcoder2 task) {
                if (task.finished) {
                    Transcoder2.Status status = task.status;
                    Log.i(tag, "Detecting 1080P 60fps finished: " + status + ", " + task.elapsedMillis + "ms");
                    if (Transcoder2.Status.STATUS_SUCCESS == status) {
                        prefs.set1080p60FpsSupported(true);
                    } else if (!prefs.getBoolean("detected1080_60fps_encode", false)) {
                        // The first failure is only remembered; a second one marks 60fps as unsupported.
                        prefs.putBoolean("detected1080_60fps_encode", true);
                    } else {
                        prefs.set1080p60FpsSupported(false);
                    }
                }

                IoUtils.closeQuietly(descriptor);
                callback.runOnUiThread();
            }
        };
        startWithTimeout(task);
    }

    /**
     * The resolution probes get 30 fps through this method; only the 60fps probe calls
     * createDetectionTaskWithFps directly.
     */
    static Transcoder2 createDetectionTask(AssetFileDescriptor descriptor, int targetWidth, int targetHeight, String name) {
        return createDetectionTaskWithFps(descriptor, targetWidth, targetHeight, 30, name);
    }

    private static Transcoder2 createDetectionTaskWithFps(AssetFileDescriptor descriptor, int targetWidth, int targetHeight, int fps, String name) {
        Transcoder2 task = new Transcoder2();
        task.setDebugMode(App.isDebugMode());
        // Every probe writes to the same test file; the callback chain starts each probe only
        // after the previous one's onFinished or skip, and the chain's last step deletes the file.
        task.outputPath = getTestFile().getAbsolutePath();
        task.inputFileDescriptor = descriptor;
        task.setTargetSize(targetWidth, targetHeight);
        task.targetFrameRate = fps;
        task.setName(name);
        return task;
    }

    /**
     * Starts the task's thread, then schedules a one-shot check 15000 ms later that interrupts the
     * task if it is still running; cancelling the Timer inside run lets its background thread end.
     */
    static void startWithTimeout(final Transcoder2 task) {
        task.start();
        final Timer timer = new Timer(task.getName() + " Timer");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // The finished and isAlive checks make the late firing do nothing when the probe
                // ended within 15 seconds.
                if (!task.finished && task.isAlive() && !task.isInterrupted()) {
                    Log.w(tag, "Interrupt " + task.getName() + " bcz timed out");
                    task.interrupt();
                }
            }
        }, 15000L);
    }

    /**
     * Returns the probe output file in the cache directory, or a File with an empty path when
     * FileUtils gives no directory.
     */
    private static File getTestFile() {
        File storageDir = FileUtils.getCacheDirectory(App.getAppContext());
        return storageDir == null ? new File("") : new File(storageDir, ".Test_Transcode.tmp");
    }

    /**
     * Runs the encoder checks in turn: 720p, 1080p, 2160p, then 1080p 60fps.
     */
    public static void startDetection() {
        boolean detected = true;
        final EncodeCapabilityDetector detector = InstanceHolder.INSTANCE;
        CapabilityPrefs preferences = detector.prefs;
        // The full chain runs only when any of the three resolution keys is missing, for example
        // after the constructor removes a false 2160p flag.
        if (!(preferences.hasKey("support2160encode") && preferences.hasKey("support1080encode") && preferences.hasKey("support720encode"))) {
            detected = false;
        }
        // With all three keys present only the 60fps probe is left, and it returns at once when
        // its own key exists.
        if (detected) {
            detector.detect1080p60Fps();
            return;
        }

        Log.v(tag, "Start detection...");

        final File file = getTestFile();
        if ("".equals(file.getPath())) {
            Log.w(tag, "External storage is unavailable.");
            return;
        }

        // Each nested callback is handed to the next step, so a later probe starts only after the
        // earlier one finishes or skips; the test file is deleted before the 60fps probe, which
        // writes it again.
        final DetectionCallback callback = detector.new DetectionCallback() {
            @Override
            void execute() {
                detector.detect1080p(detector.new DetectionCallback() {
                    @Override
                    void execute() {
                        detector.detect2160p(detector.new DetectionCallback() {
                            @Override
                            void execute() {
                                file.delete();
                                detector.detect1080p60Fps();
                            }
                        });
                    }
                });
            }
        };

        if (detector.prefs.getBoolean("support720encode", false)) {
            callback.runOnUiThread();
        } else if (detector.prefs.cycleSkipCount720p() > 0) {
            Log.v(tag, "Skip 720P detection.");
            callback.runOnUiThread();
        } else {
            // The 720p probe reuses the testfhd clip and scales it to 1280x720.
            final AssetFileDescriptor descriptor = App.getAppResources().openRawResourceFd(R.raw.testfhd);
            Transcoder2 task = createDetectionTask(descriptor, 1280, 720, "Detecting 720P...");
            task.listener = new Transcoder2.Listener() {
                @Override
                public void onFinished(Transcoder2 task) {
                    if (task.finished) {
                        Transcoder2.Status status = task.status;
                        Log.i(tag, "Detecting 720P finished: " + status + ", " + task.elapsedMillis + "ms");
                        if (Transcoder2.Status.STATUS_SUCCESS == status) {
                            detector.prefs.setSupport720Encode(true);
                        } else {
                            detector.prefs.cycleSkipCount720p();
                        }
                    }
                    IoUtils.closeQuietly(descriptor);
                    callback.runOnUiThread();
                }

                @Override
                public void onProgress(int progress) {
                }
            };
            startWithTimeout(task);
        }
    }

    /**
     * An inner, not static, class, so instances need an enclosing detector and are created with
     * detector.new; the private constructor keeps subclasses inside this class.
     */
    abstract class DetectionCallback {
        private DetectionCallback() {
        }

        /**
         * Posts execute to the UI thread through App, so the next step starts there whichever
         * thread called runOnUiThread.
         */
        final void runOnUiThread() {
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        }

        abstract void execute();
    }

    /**
     * Uses the package name plus "_preferences", the file name Android uses for default shared
     * preferences.
     */
    static final class CapabilityPrefs extends SharedPrefs {
        protected CapabilityPrefs() {
            super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
        }

        /**
         * Storing a result, true or false, also drops the 2160p skip counter.
         */
        final void setSupport2160Encode(boolean supported) {
            putBoolean("support2160encode", supported);
            remove("times_skip_2160p_detect");
        }

        final void setSupport1080Encode(boolean supported) {
            putBoolean("support1080encode", supported);
            remove("times_skip_1080p_detect");
        }

        /**
         * Storing the 60fps result also removes the 1080p skip counter key, the same key that
         * setSupport1080Encode uses.
         */
        final void set1080p60FpsSupported(boolean supported) {
            putBoolean("support1080_60fps_encode", supported);
            remove("times_skip_1080p_detect");
        }

        // The skip counters step 1, 2, 3 and wrap to 0; detection runs only when the result is 0.
        final int cycleSkipCount2160p() {
            String key = "times_skip_2160p_detect";
            // When getInt yields 3, the fallback given here, count becomes 4 and wraps to 0, so the
            // very first check runs detection.
            int count = getInt(key, 3) + 1;
            if (count > 3) {
                count = 0;
            }
            putInt(key, count);
            return count;
        }

        /**
         * Shared by detect1080p and detect1080p60Fps, and cleared by both setSupport1080Encode and
         * set1080p60FpsSupported.
         */
        final int cycleSkipCount1080p() {
            String key = "times_skip_1080p_detect";
            int count = getInt(key, 3) + 1;
            if (count > 3) {
                count = 0;
            }
            putInt(key, count);
            return count;
        }

        /**
         * Not a pure query: each call advances the 1080p counter before comparing.
         */
        final boolean shouldSkip1080Detect() {
            return cycleSkipCount1080p() > 0;
        }

        final void setSupport720Encode(boolean supported) {
            putBoolean("support720encode", supported);
            remove("times_skip_720p_detect");
        }

        /**
         * Stored under its own key, so 720p skips are independent of the other sizes.
         */
        final int cycleSkipCount720p() {
            String key = "times_skip_720p_detect";
            int count = getInt(key, 3) + 1;
            if (count > 3) {
                count = 0;
            }
            putInt(key, count);
            return count;
        }
    }

    /**
     * Holder class that defers construction: the JVM runs the constructor once, on first access to
     * INSTANCE, which happens in the first static query or in startDetection.
     */
    private static final class InstanceHolder {
        private static final EncodeCapabilityDetector INSTANCE = new EncodeCapabilityDetector();
    }
}
