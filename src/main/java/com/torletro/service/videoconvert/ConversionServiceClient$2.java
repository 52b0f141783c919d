package com.torletro.service.videoconvert;

import android.app.Activity;
import android.util.Log;

import com.torletro.service.IVideoConverterListener;
import com.torletro.util.ConversionListener;
import com.torletro.util.DebugUtil;

/**
 * Relays converter callbacks, which arrive on a binder thread, to the listener on the activity's
 * UI thread so it can touch views.
 */
public final class ConversionServiceClient$2 extends IVideoConverterListener.Stub {
    final ConversionServiceClient val$client;
    final ConversionListener val$listener;

    public ConversionServiceClient$2(ConversionServiceClient client, ConversionListener listener) {
        this.val$client = client;
        this.val$listener = listener;
    }

    @Override
    public final void onComplete(final String result) {
        this.postToUi(new Runnable() {
            @Override
            public final void run() {
                // An empty result is reported as an error
                if (!DebugUtil.isEmpty(result)) {
                    ConversionServiceClient$2.this.val$listener.onConverted(result);
                } else {
                    ConversionServiceClient$2.this.val$listener.onError(41217);
                }

            }
        });
    }

    @Override
    public final void onProgress(final int progress) {
        this.postToUi(new Runnable() {
            @Override
            public final void run() {
                ConversionServiceClient$2.this.val$listener.onProgress(progress);
            }
        });
    }

    @Override
    public final void onError(final int errorCode) {
        this.postToUi(new Runnable() {
            @Override
            public final void run() {
                ConversionServiceClient$2.this.val$listener.onError(errorCode);
            }
        });
    }

    /**
     * If the activity has been collected, the callback is dropped after a warning and the listener
     * never receives it. This applies to completion and errors as well as progress.
     */
    private void postToUi(Runnable runnable) {
        Activity activity = (Activity) this.val$client.activityRef.get();
        if (activity == null) {
            Log.w(ConversionServiceClient.TAG, "Activity reference is unavailable");
        } else {
            activity.runOnUiThread(runnable);
        }

    }
}
