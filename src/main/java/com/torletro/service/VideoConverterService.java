/*
 * Runs video conversions and reversals in a bound service, taking requests through the
 * IVideoConverter binder and reporting through each request's listener. Each request first cancels
 * the current task, checks that the source exists, probes its video size and derives a target size
 * from the requested short side. It then runs a ConvertTask (Transcoder2) or a ReverseTask
 * (Transcoder) on a single-thread executor. Both tasks write to a .tmp file beside the output,
 * rename it on success, and block their background thread until the transcoder's callback wakes
 * them. An output that already exists and is non-empty is reported as done without transcoding.
 */
package com.torletro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.torletro.media.CLMediaFormat;
import com.torletro.media.ClipExtractor;
import com.torletro.media.MediaSource;
import com.torletro.service.util.ConvertParams;
import com.torletro.service.util.MediaFileUtils;
import com.torletro.transcode.Transcoder;
import com.torletro.transcode.Transcoder2;
import com.torletro.util.VideoSize;

import java.io.File;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoConverterService extends Service {
    private static final String logTag = VideoConverterService.class.getSimpleName();
    /**
     * The most recently started task; each new request replaces it and cancel clears it.
     */
    private AsyncTask<Void, Void, Void> convertTask = null;
    /**
     * Created in onCreate with one thread, so queued tasks run one after another.
     */
    private ExecutorService executor = null;

    private IVideoConverter.Stub binder = new IVideoConverter.Stub() {
        @Override
        public void convert(ConvertParams params, IVideoConverterListener listener) throws RemoteException {
            // Reports an error through the listener and returns null when the source is missing or
            // its size can't be read; nothing is started then.
            VideoSize targetSize = resolveTargetSize(params.sourcePath, params.shortSide, listener);
            if (targetSize != null) {
                convertTask = new ConvertTask(VideoConverterService.this, params, targetSize, listener);
                convertTask.executeOnExecutor(executor);
            }
        }

        @Override
        public void reverse(ConvertParams params, IVideoConverterListener listener) throws RemoteException {
            VideoSize targetSize = resolveTargetSize(params.sourcePath, params.shortSide, listener);
            if (targetSize != null) {
                convertTask = new ReverseTask(VideoConverterService.this, params, targetSize, listener);
                convertTask.executeOnExecutor(executor);
            }
        }

        @Override
        public void cancel() {
            // cancel(true) interrupts the thread waiting in doInBackground, and once that returns,
            // the task's onCancelled interrupts its transcoder.
            if (convertTask != null) {
                convertTask.cancel(true);
                convertTask = null;
            }
        }

        private VideoSize resolveTargetSize(String path, int shortSide, IVideoConverterListener listener) throws RemoteException {
            // Stops the running task before the new request is checked, so even a request that
            // fails validation ends the previous one.
            cancel();
            if (!new File(path).exists()) {
                listener.onError(40968);
                return null;
            }
            VideoSize orgSize = probeVideoSize(path);
            if (orgSize == null) {
                listener.onError(40961);
                return null;
            } else if (orgSize.equals(VideoSize.unknown())) {
                listener.onError(40962);
                return null;
            } else {
                VideoSize targetSize = null;
                // Scale the short side to the requested size; the long side is rounded down to a multiple of 16
                if (orgSize.width > orgSize.height) {
                    // Worked example: a 1920x1080 source with shortSide 480 gives 1920*480/1080 =
                    // 853, which the mask lowers to 848, so the target is 848x480; a square source
                    // takes the else branch.
                    int targetWidth = orgSize.width * shortSide / orgSize.height;
                    targetWidth &= 0xfffffff0;
                    targetSize = new VideoSize(targetWidth, shortSide);
                } else {
                    // Portrait example: 720x1280 with shortSide 480 gives 1280*480/720 = 853,
                    // masked to 848, so the target is 480x848.
                    int targetHeight = orgSize.height * shortSide / orgSize.width;
                    targetHeight &= 0xfffffff0;
                    targetSize = new VideoSize(shortSide, targetHeight);
                }
                return targetSize;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread: a task submitted while another runs waits in the queue.
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the running task's thread and drops any queued tasks.
        executor.shutdownNow();
    }

    /**
     * Returns the size of the first video track, or VideoSize.unknown() when that track lacks a
     * positive width or height. It returns null when there is no video track or when opening or
     * reading throws, and it releases the extractor on every path.
     */
    private static VideoSize probeVideoSize(String path) {
        ClipExtractor extractor = null;
        try {
            MediaSource source = new MediaSource.Builder(path).build();
            extractor = ClipExtractor.open(source, true);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (CLMediaFormat.isVideo(format)) {
                    int width = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
                    int height = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
                    if (width <= 0 || height <= 0) {
                        return VideoSize.unknown();
                    } else {
                        return new VideoSize(width, height);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "Cannot extract converted video clip metadata", e);
        } finally {
            if (extractor != null) {
                extractor.release();
            }
        }
        return null;
    }

    /**
     * Transcodes the source to the target size with Transcoder2. The background thread starts the
     * transcoder and waits on this task's monitor until the transcoder's onFinished callback calls
     * notifyAll or until cancel(true) interrupts the wait.
     */
    private static final class ConvertTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final ConvertParams params;
        private final VideoSize size;
        private final IVideoConverterListener listener;
        private final File outputFile;
        private final Transcoder2 converter;

        /**
         * Last progress sent to the listener; reportProgress only forwards values above it.
         */
        private int progress = 0;

        ConvertTask(Context context, ConvertParams params, VideoSize size, IVideoConverterListener listener) {
            this.context = context;
            this.params = params;
            this.size = size;
            this.listener = listener;
            // May be null; outputPath is then left unset, and doInBackground reports 40963 before
            // the file is used.
            this.outputFile = MediaFileUtils.getConvertedFile(
                    this.params.outputDir, params.outputTag, new File(this.params.sourcePath)
            );
            this.converter = new Transcoder2();
            this.converter.setDebugMode(false);
            if (outputFile != null) {
                // The transcoder writes to a .tmp sibling that is renamed to the output only on
                // success, so only a finished transcode is moved to the output path.
                this.converter.outputPath = new File(outputFile.getAbsolutePath() + ".tmp").getAbsolutePath();
            }
            this.converter.inputPath = params.sourcePath;
            this.converter.setTargetSize(size.width, size.height);
            this.converter.setName("Converting: " + new File(params.sourcePath).getName());
            this.converter.allowFallbackDecoder = true;
        }

        @Override
        protected Void doInBackground(Void... voidz) {
            // A task cancelled while still queued on the executor stops here without calling the
            // listener.
            if (isCancelled()) {
                return null;
            }
            if (this.outputFile == null) {
                return reportError(40963);
            }
            // Already converted
            if (this.outputFile.exists() && this.outputFile.length() > 0) {
                // Replays progress over about 600 ms; the call with 0 is dropped because progress
                // starts at 0, so the listener sees 10 to 90 before onConvertComplete sends 100
                // and the path.
                for (int i = 0; i < 100; i += 10) {
                    reportProgress(i);
                    SystemClock.sleep(60);
                }
                onConvertComplete();
                return null;
            }
            converter.listener = new Transcoder2.Listener() {
                @Override
                public void onFinished(Transcoder2 transcoder) {
                    // Only a finished transcoder leads to reporting, cleaning up the temp file and
                    // waking the waiting thread.
                    if (transcoder.finished) {
                        switch (transcoder.status) {
                            case STATUS_SUCCESS:
                                new File(outputFile.getAbsolutePath() + ".tmp").renameTo(outputFile);
                                onConvertComplete();
                                break;
                            default:
                                // Cancellation is checked before the status, so any non-success
                                // result after cancel reports 41218.
                                if (isCancelled()) {
                                    reportError(41218);
                                } else if (transcoder.status == Transcoder2.Status.STATUS_ERROR_INSUFFICIENT_LICENSE) {
                                    reportError(40967);
                                } else if (transcoder.status == Transcoder2.Status.STATUS_ERROR_STORAGE_FULL) {
                                    reportError(40964);
                                } else {
                                    reportError(40961);
                                }
                                break;
                        }
                        // After a successful rename the .tmp no longer exists, so this delete only
                        // matters on failure.
                        new File(outputFile.getAbsolutePath() + ".tmp").delete(); // clean up temp file
                        // notifyAll must hold the same monitor that the background thread waits on
                        // below.
                        synchronized (ConvertTask.this) {
                            ConvertTask.this.notifyAll();
                        }
                    }
                }

                @Override
                public void onProgress(int percent) {
                    reportProgress(percent);
                }
            };
            // Because start runs inside the synchronized block, the callback can't notify until
            // wait has released the monitor, so a quick finish is not missed.
            synchronized (this) {
                converter.start();
                try {
                    // Returns when notified or when cancel(true) interrupts this thread; the
                    // interruption is swallowed and the task just ends.
                    wait();
                } catch (InterruptedException ignored) {}
            }
            return null;
        }

        /**
         * Hands the file to the media scanner, records the result through MediaFileUtils, then
         * sends progress 100 and the path; a failed callback is only logged.
         */
        private void onConvertComplete() {
            String path = outputFile.getAbsolutePath();
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(), new String[]{ path }, null, null);
            MediaFileUtils.saveConvertedRecord( params.outputDir, params.outputTag, new File(params.sourcePath), outputFile);
            try {
                listener.onProgress(100);
                listener.onComplete(path);
            } catch (RemoteException e) {
                Log.e(logTag, "Failed to callback complete with path: " + path, e);
            }
        }

        private void reportProgress(int progress) {
            try {
                // Keeps reported progress strictly increasing by dropping repeats and lower
                // values; a listener failure is logged, not thrown.
                if (this.progress < progress) {
                    this.progress = progress;
                    this.listener.onProgress(this.progress);
                }
            } catch (RemoteException e) {
                Log.e(logTag, "Failed to callback progress with progress: " + progress, e);
            }
        }

        /**
         * Returns null so that doInBackground can return the result of this call directly.
         */
        private Void reportError(int code) {
            try {
                listener.onError(code);
            } catch (RemoteException e) {
                Log.e(logTag, "Failed to callback error with code: " + code, e);
            }
            return null;
        }

        @Override
        protected final void onCancelled() {
            if (!converter.isInterrupted()) {
                converter.interrupt();
            }
        }
    }

    /**
     * Runs a Transcoder over the clip between params.startTime and params.endTime. If the first
     * attempt fails with the decoder-output-buffer status, it retries once with hwAccelerated set.
     * Because the transcoder may report nothing for a while, a timer adds fake progress until real
     * progress overtakes it.
     */
    static final class ReverseTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final ConvertParams params;
        private final VideoSize size;
        private final IVideoConverterListener listener;
        private final File outputFile;
        private Transcoder converter;

        /**
         * Package-private so that ProgressTimerTask can read it; it is written both by timer ticks
         * and by transcoder callbacks.
         */
        int progress = 0;

        /**
         * Created in runReverse, then cancelled and set to null once real progress passes the last
         * reported value or the run ends.
         */
        private Timer progressTimer;

        ReverseTask(Context context, ConvertParams params, VideoSize size, IVideoConverterListener listener) {
            this.context = context;
            this.params = params;
            this.size = size;
            this.listener = listener;
            // Chooses the output file from the source and the time range; a null result is
            // reported as 40963 in runReverse.
            this.outputFile = MediaFileUtils.getConvertedFileWithStats(
                    params.outputDir, params.outputTag, new File(params.sourcePath), params.startTime, params.endTime
            );
        }

        @Override
        protected Void doInBackground(Void... voidz) {
            return runReverse();
        }

        private Void runReverse() {
            if (isCancelled()) {
                return null;
            }
            if (this.outputFile == null) {
                return reportError(40963);
            }
            // Already converted
            if (this.outputFile.exists() && this.outputFile.length() > 0) {
                for (int i = 0; i < 100; i += 10) {
                    reportProgress(i);
                    SystemClock.sleep(60);
                }
                onReverseComplete();
                return null;
            }
            progressTimer = new Timer("Reverse preparing...");
            // The first tick comes after 6 s and then every 8 s; with no real progress the
            // listener sees 1 at 6 s, 2 at 14 s and 3 at 22 s, and ticks never go past 99.
            progressTimer.schedule(new ProgressTimerTask(this), 6000, 8000);
            // Blocks until the transcoder callback wakes the thread, including for the possible
            // retry.
            startReverseConversion(false);
            // Cancels a timer that is still running whenever reported progress is below 100, so
            // ticks stop once the run is over.
            stopProgressTimer(100);
            return null;
        }

        private void startReverseConversion(boolean enableHwAccel) {
            // Each pass builds a fresh Transcoder, and the loop runs at most twice, because any
            // pass with enableHwAccel true breaks out.
            while (true) {
                converter = new Transcoder();
                converter.outputPath = new File(outputFile.getAbsolutePath() + ".tmp").getAbsolutePath();
                converter.inputPath = params.sourcePath;
                converter.targetWidth = size.width;
                converter.targetHeight = size.height;
                converter.videoStartUs = converter.audioStartUs = params.startTime;
                converter.videoEndUs = converter.audioEndUs = params.endTime;
                converter.setName("Reversing: " + new File(params.sourcePath).getName());
                converter.allowSoftwareFallback = true;
                converter.hwAccelerated = enableHwAccel;
                // Final copy that lets the callback tell whether this pass is the retry.
                final boolean hwAccelFinal = enableHwAccel;
                converter.listener = new Transcoder.TranscodeListener() {
                    @Override
                    public void onComplete(Transcoder transcoder) {
                        if (transcoder.finished) {
                            switch (transcoder.status) {
                                case STATUS_SUCCESS:
                                    new File(outputFile.getAbsolutePath() + ".tmp").renameTo(outputFile);
                                    onReverseComplete();
                                    break;
                                default:
                                    if (isCancelled()) {
                                        reportError(41218);
                                    } else if (transcoder.status == Transcoder.TranscodeStatus.STATUS_ERROR_INSUFFICIENT_LICENSE) {
                                        reportError(40967);
                                    } else if (transcoder.status == Transcoder.TranscodeStatus.STATUS_ERROR_STORAGE_FULL) {
                                        reportError(40964);
                                    } else if (transcoder.status == Transcoder.TranscodeStatus.STATUS_ERROR_UNSUPPORTED_OPERATION_VIDEO_DECODER_OUTPUT_BUFFER) {
                                        // Only reported on the retry; the first attempt is retried instead
                                        if (hwAccelFinal) {
                                            reportError(41729);
                                        }
                                    } else {
                                        reportError(40961);
                                    }
                                    break;
                            }
                            new File(outputFile.getAbsolutePath() + ".tmp").delete(); // clean up any temp file
                            synchronized (ReverseTask.this) {
                                ReverseTask.this.notifyAll();
                            }
                        }
                    }

                    @Override
                    public void onProgress(int percent) {
                        // The first real progress above the last reported value stops the
                        // fake-progress timer.
                        stopProgressTimer(percent);
                        reportProgress(percent);
                    }
                };
                // Same start-then-wait handshake as ConvertTask: the callback's notifyAll can't
                // run until wait releases this monitor.
                synchronized (this) {
                    converter.start();
                    try {
                        wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                // Any status other than the decoder-output-buffer failure, or any outcome of the
                // retry, ends the loop.
                if (enableHwAccel || converter.status != Transcoder.TranscodeStatus.STATUS_ERROR_UNSUPPORTED_OPERATION_VIDEO_DECODER_OUTPUT_BUFFER) {
                    break;
                } else {
                    // Retry once with hwAccelerated set when the decoder output buffer is unsupported
                    enableHwAccel = true;
                    // Show fake progress
                    reportProgress(Math.min(progress + 1, 99));
                }
            }
        }

        /**
         * Only cancels when percent is above the last reported value; the timer is then dropped,
         * so later calls do nothing.
         */
        private void stopProgressTimer(int percent) {
            if (progress < percent && progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
                progressTimer = null;
            }
        }

        /**
         * Same completion steps as ConvertTask, but the record also stores the start and end
         * times.
         */
        private void onReverseComplete() {
            String path = outputFile.getAbsolutePath();
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(), new String[]{ path }, null, null);
            MediaFileUtils.saveConvertedRecordWithStats(
                    params.outputDir, params.outputTag, new File(params.sourcePath), outputFile, params.startTime, params.endTime);
            try {
                listener.onProgress(100);
                listener.onComplete(path);
            } catch (RemoteException e) {
                Log.e(logTag, "Failed to callback complete with path: " + path, e);
            }
        }

        /**
         * Package-private for ProgressTimerTask; it keeps the same increasing-only rule as
         * ConvertTask, so timer ticks and real progress never move the value backwards.
         */
        void reportProgress(int progress) {
            try {
                if (this.progress < progress) {
                    this.progress = progress;
                    listener.onProgress(this.progress);
                }
            } catch (RemoteException e) {
                Log.e(logTag, "Failed to callback progress with progress: " + progress, e);
            }
        }

        /**
         * Returns null so that runReverse can return the result of this call directly.
         */
        private Void reportError(int code) {
            try {
                listener.onError(code);
            } catch (RemoteException e) {
                Log.e(logTag, "Failed to callback error with code: " + code, e);
            }
            return null;
        }

        @Override
        protected final void onCancelled() {
            // converter stays null until the first pass builds it, so a task cancelled before
            // running skips the interrupt.
            if (converter != null && !converter.isInterrupted()) {
                converter.interrupt();
            }
        }
    }
}
