/*
 * Sends video convert and reverse requests to a bound VideoConverterService through the
 * IVideoConverter interface and relays the service's callbacks to a ConversionListener on the
 * activity's UI thread. convert and reverse build a ConvertParams and hand it to send, which runs
 * the call at once when bound; otherwise it stores the call in pending and binds, and
 * onServiceConnected runs it when the connection arrives. The fields service, bound, pending and
 * bindRequested are shared by these paths and reset by unbind. Callbacks go through
 * UiRelayListener, which looks up the activity only when a result arrives.
 */
package com.torletro.service.videoconvert;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torletro.service.IVideoConverter;
import com.torletro.service.IVideoConverterListener;
import com.torletro.service.VideoConverterService;
import com.torletro.service.util.ConvertParams;
import com.torletro.util.ConversionListener;
import com.torletro.util.DebugUtil;

import java.lang.ref.WeakReference;

public class ConversionServiceClient {
    /**
     * Full class name, also used by UiRelayListener for its log messages.
     */
    static final String TAG = ConversionServiceClient.class.getName();

    public IVideoConverter service;
    public boolean bound = false;

    /**
     * The same connection object is passed to bindService and unbindService, so unbind releases
     * exactly this binding.
     */
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Wraps the binder in an IVideoConverter proxy, or returns the local object when the
            // service runs in the same process.
            service = IVideoConverter.Stub.asInterface(binder);
            bound = true;
            // A request made before the connection came is sent now.
            if (pending != null) {
                Runnable request = pending;
                // Cleared before running, so the stored request is sent once and is not repeated
                // if the service connects again later.
                pending = null;
                request.run();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so bind() will not bind again; with BIND_AUTO_CREATE
            // the system reconnects this binding if the service restarts.
            service = null;
            bound = false;
        }
    };

    /**
     * Held weakly so the client does not keep the activity alive; once it is collected, bind does
     * nothing and results are dropped.
     */
    public final WeakReference<Activity> activityRef;
    /**
     * folder and subfolder are copied into every request as outputDir and outputTag.
     */
    public final String folder;
    public final String subfolder;

    public ConversionServiceClient(Activity activity, String folder, String subfolder) {
        this.activityRef = new WeakReference<>(activity);
        this.folder = folder;
        this.subfolder = subfolder;
    }

    /** A convert or reverse asked for before the service was bound. */
    Runnable pending;
    /** From bind() to unbind(); the connection may not have come yet. */
    private boolean bindRequested;

    public final void bind() {
        Activity activity = activityRef.get();
        // bindRequested takes the result of bindService, so a failed bind leaves it false and the
        // next bind() tries again, while a successful one blocks a second binding.
        if (activity != null && !bindRequested) {
            bindRequested = activity.bindService(new Intent(activity, VideoConverterService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public final void unbind() {
        Activity activity = activityRef.get();
        // Drops a request still waiting for the connection, so nothing is sent after unbinding.
        pending = null;
        if (activity != null && bindRequested) {
            activity.unbindService(connection);
        }
        // Reset even when the activity is gone, so a later bind() starts a new binding.
        bindRequested = false;
        service = null;
        bound = false;
    }

    /** Scales the video at path so its short side becomes shortSide. */
    public final void convert(String path, int shortSide, ConversionListener listener) {
        // A start and end time of 0 mark a plain scale with no time range.
        send(false, newParams(path, shortSide, 0L, 0L), listener);
    }

    /** Writes the part of the video at path from startUs to endUs played backwards. */
    public final void reverse(String path, int shortSide, long startUs, long endUs, ConversionListener listener) {
        send(true, newParams(path, shortSide, startUs, endUs), listener);
    }

    private ConvertParams newParams(String path, int shortSide, long startUs, long endUs) {
        ConvertParams params = new ConvertParams();
        params.sourcePath = path;
        params.shortSide = shortSide;
        params.outputDir = folder;
        params.outputTag = subfolder;
        params.startTime = startUs;
        params.endTime = endUs;
        return params;
    }

    /**
     * Only one waiting request is kept: a second call before the connection arrives replaces the
     * first, and the first listener gets no callback.
     */
    private void send(final boolean reverse, final ConvertParams params, final ConversionListener listener) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                try {
                    if (reverse) {
                        // Each call gets its own UiRelayListener wrapping the caller's listener.
                        service.reverse(params, new UiRelayListener(ConversionServiceClient.this, listener));
                    } else {
                        service.convert(params, new UiRelayListener(ConversionServiceClient.this, listener));
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Cannot start video conversion.", e);
                    // A failed remote call reaches the listener on the UI thread as error 41217,
                    // the same code used for an empty result.
                    new UiRelayListener(ConversionServiceClient.this, listener).onError(41217);
                }
            }
        };
        // When bound, the call runs right away on the caller's thread.
        if (bound) {
            request.run();
        } else {
            pending = request;
            // If a bind is already in progress, bind() does nothing and the request waits for
            // onServiceConnected.
            bind();
        }
    }

    public final void stopConversion() {
        // cancel is sent only while bound, otherwise nothing happens. A RemoteException is logged
        // and not rethrown. A request still waiting for the connection is dropped.
        pending = null;
        if (bound) {
            try {
                service.cancel();
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot stop video conversion.", e);
            }
        }
    }

    /**
     * Binder callback object passed to the service; its methods run on binder threads, so each one
     * posts its work to the UI thread before touching the listener.
     */
    public static final class UiRelayListener extends IVideoConverterListener.Stub {
        final ConversionServiceClient client;
        final ConversionListener listener;

        public UiRelayListener(ConversionServiceClient client, ConversionListener listener) {
            this.client = client;
            this.listener = listener;
        }

        @Override
        public final void onComplete(final String result) {
            this.postToUi(new Runnable() {
                @Override
                public final void run() {
                    // An empty result is reported as an error
                    if (!DebugUtil.isEmpty(result)) {
                        UiRelayListener.this.listener.onConverted(result);
                    } else {
                        UiRelayListener.this.listener.onError(41217);
                    }

                }
            });
        }

        @Override
        public final void onProgress(final int progress) {
            this.postToUi(new Runnable() {
                @Override
                public final void run() {
                    UiRelayListener.this.listener.onProgress(progress);
                }
            });
        }

        @Override
        public final void onError(final int errorCode) {
            this.postToUi(new Runnable() {
                @Override
                public final void run() {
                    UiRelayListener.this.listener.onError(errorCode);
                }
            });
        }

        /**
         * If the activity has been collected, the callback is only logged and the listener never
         * hears of it.
         */
        private void postToUi(Runnable runnable) {
            Activity activity = this.client.activityRef.get();
            if (activity == null) {
                Log.w(ConversionServiceClient.TAG, "Activity reference is unavailable");
            } else {
                activity.runOnUiThread(runnable);
            }

        }
    }
}
