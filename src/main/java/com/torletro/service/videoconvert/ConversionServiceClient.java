package com.torletro.service.videoconvert;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torletro.service.IVideoConverter;

import java.lang.ref.WeakReference;

/**
 * Holds the binding to the video converter service; the connection callbacks keep service and
 * bound in step, so service is non-null exactly while bound is true.
 */
public class ConversionServiceClient {
    static final String TAG = ConversionServiceClient.class.getName();

    public IVideoConverter service;
    public boolean bound = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service1) {
            service = IVideoConverter.Stub.asInterface(service1);
            bound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }
    };

    /**
     * Held weakly so a conversion still running does not keep a finished activity in memory.
     */
    public final WeakReference<Activity> activityRef;
    public final String folder;
    public final String subfolder;

    public ConversionServiceClient(Activity activity, String folder, String subfolder) {
        this.activityRef = new WeakReference<>(activity);
        this.folder = folder;
        this.subfolder = subfolder;
    }

    public final void stopConversion() {
        // cancel is sent only while bound, otherwise nothing happens. A RemoteException is logged
        // and not rethrown.
        if (bound) {
            try {
                service.cancel();
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot stop video conversion.", e);
            }
        }
    }
}
