/*
 * Runs API tasks one at a time through a deque and a single-thread executor, and runs a config
 * task first whenever no init result is held yet. Each of the two instances builds its own queue,
 * executor, HTTP client and badge store, and queues its init task as soon as it is constructed.
 * addTask starts the queue when idle, and each task that ends with a result or an error leads to
 * runNext, which pulls the next entry until the queue is empty and the state drops back to IDLE.
 * Static helpers build service URLs from one shared domain, choose the test or production domain
 * by a marker file, and keep a device id and push token in shared preferences. requestNotices
 * feeds notice status results into the badge store and its persisted flags.
 */
package com.valmedex.actionvideo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.util.Log;

import com.torletro.util.Log2;
import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.network.api.ApiError;
import com.valmedex.actionvideo.network.api.AsyncApiTask;
import com.valmedex.actionvideo.network.api.ConfigTask;
import com.valmedex.actionvideo.network.api.DomainConfigResponse;
import com.valmedex.actionvideo.network.api.NoticeStatusResponse;
import com.valmedex.actionvideo.network.api.StatusTask;
import com.valmedex.actionvideo.util.BadgeStore;
import com.valmedex.actionvideo.util.PreferenceStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import slow.actionvideo.slowmotion.R;

public class NetworkManager {
    private static final String tag = NetworkManager.class.getSimpleName();

    /**
     * Shared by both instances; holds the device id and push token under fixed keys.
     */
    public static final TokenPrefs tokenPrefs = new TokenPrefs();
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Folder under external storage that both the test-server marker file and the registration
     * file are built from.
     */
    private static final String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplecorp/acd";
    /**
     * Only whether this file exists matters; isTestServer checks for it and never reads it.
     */
    private static final String testServerConfigPath = cacheDir + "/testserver.config";
    private static final String regIdFilePath = cacheDir + "/regid.txt";
    // Until init answers, the address comes from the system property actionvideo.init_domain or
    // else the string resource network_init_domain (blank: no server); a run can point either at
    // a stand-in server on localhost.
    private static String uriDomain = System.getProperty("actionvideo.init_domain",
            App.getAppResources().getString(R.string.network_init_domain));

    /**
     * The two managers share the static domain and preferences, but each owns its queue, executor,
     * init result and badge store, and building either one starts its init request during class
     * initialization.
     */
    private static final NetworkManager instance = new NetworkManager(App.getAppContext());
    private static final NetworkManager altInstance = new NetworkManager(App.getAppContext());

    public static NetworkManager getInstance() {
        return instance;
    }

    public static NetworkManager getAltInstance() {
        return altInstance;
    }

    /**
     * public --------------------------------------------------------------------------------------
     */

    public interface Listener {
        void onChanged();
    }

    /**
     * Created once per instance with a fixed user agent string.
     */
    public final AndroidHttpClient httpClient;


    /**
     * private -------------------------------------------------------------------------------------
     */

    private DomainConfigResponse initResult;
    /**
     * Set to null after a successful init; kept while init keeps failing so runNext and the retry
     * path can run it again.
     */
    private ConfigTask initTask;
    /**
     * Non-null while a notice request is queued or running, which stops requestNotices from
     * queuing a second one.
     */
    private StatusTask noticeTask = null;
    /**
     * One worker thread, so tasks never overlap even though each is wrapped in its own AsyncTask.
     */
    private final ExecutorService executor;
    /**
     * A deque so retries and tasks held back for init can be put back at the front with addFirst.
     */
    private final Deque<AsyncApiTask> taskQueue;
    private final Random random;

    /**
     * Holds State.IDLE or State.BUSY; BUSY means a chain of runNext calls is in progress, so
     * addTask only has to enqueue.
     */
    private int state;

    private final ArrayList<Listener> listeners;


    public final BadgeStore badgeStore;

    /**
     * Constructor, Initializer
     */
    private NetworkManager(Context context) {
        executor = Executors.newFixedThreadPool(1);
        httpClient = AndroidHttpClient.newInstance("Android UserAgent");
        taskQueue = new LinkedBlockingDeque<>();
        // Used only for the init retry pause.
        random = new Random(System.currentTimeMillis());

        state = NetworkManager.State.IDLE;

        listeners = new ArrayList<>();
        badgeStore = new BadgeStore(this);

        initTask = new ConfigTask(context, this, new ConfigTask.ConfigCallback() {
            // Shared by every failure of this one init task: three re-queues, so if it fails every
            // time it runs four times in all (3, 2, 1, then 0 stops it).
            private int retries = 3;

            @Override
            public void onResult(DomainConfigResponse result) {
                Log.d(tag, "InitTask complete");

                // Setting initResult is what lets later tasks run directly, since runNext checks
                // it before anything else.
                initResult = result;
                initTask = null;
            }

            @Override
            public void onError(ApiError error) {
                Log.e(tag, "InitTask error: " + error);

                // Clearing the result keeps runNext running init ahead of other tasks.
                initResult = null;
                if (retries <= 0) {
                    Log.e(tag, "mInitTask retryCount <= 0");
                } else {
                    Log.e(tag, "InitTask init again: " + retries);
                    --retries;

                    // Put initTask back at the front of the queue so it runs next.
                    taskQueue.addFirst(initTask);

                    // random sleep of 1~2 seconds
                    try {
                        // nextInt(1000) yields 0 to 999, so the pause falls between 1000 and 1999
                        // ms, for example 1000 + 437 = 1437 ms.
                        long sleepTime = random.nextInt(1000) + 1000;
                        Log.e(tag, "InitTask sleep: " + sleepTime);
                        Thread.sleep(sleepTime);
                    } catch (final InterruptedException e) {
                        Log.e(tag, "InitTask InterruptedException: ", e);
                    }
                }
            }

            @Override
            public void onCancel(Void result) {
                Log.e(tag, "InitTask cancel");
            }
        });

        // Queued first, so init runs before any task added later.
        addTask(initTask);
    }

    /**
     * Always enqueues at the back; only a call that finds the manager IDLE flips it to BUSY and
     * starts runNext, so a single chain drains the queue at a time.
     */
    public synchronized final void addTask(final AsyncApiTask task) {
        Log.i(tag, "[add] task: " + task);
        this.taskQueue.add(task);
        if (NetworkManager.this.state == NetworkManager.State.BUSY) {
            Log.i(tag, "[add] State.BUSY");
            return;
        }

        NetworkManager.this.state = State.BUSY;
        Log.i(tag, "[add] runNext");
        runNext();
    }

    /**
     * Keeps the chain going: a task ending with a result or an error triggers the next runNext,
     * while a cancel is only logged and does not.
     */
    private final NetworkTask.TaskCallback runNextCallback = new NetworkTask.TaskCallback() {
        @Override
        public void onResult(Void result) {
            Log.i(tag, "runNext");
            runNext();
        }

        @Override
        public void onError(Exception error) {
            Log.e(tag, "runNext");
            runNext();
        }

        @Override
        public void onCancel(Void result) {
			Log.d(tag, "cancel");
		}
    };

    /**
     * Takes one task off the front and starts it; the chain continues from the task's callback
     * rather than from a loop here, and an empty queue resets the state to IDLE so the next
     * addTask restarts it.
     */
    private synchronized void runNext() {
        int taskCount = taskQueue.size();

        Log.i(tag, "[runNext]  size: " + taskCount);
        if (taskCount <= 0) {
            state = State.IDLE;
            return;
        }

        final AsyncApiTask first = taskQueue.remove();
        Log.i(tag, "[runNext]  first: " + first);

        // If the NetworkManager is initialized and ready to run.
        if (initResult != null) {
            new NetworkTask(first, runNextCallback).executeOnExecutor(executor);
            return;
        }

        // The init task itself runs directly.
        if (first instanceof ConfigTask) {
            new NetworkTask(first, runNextCallback).executeOnExecutor(executor);
            return;
        }

        // Otherwise, Ensure the NetworkManager is initialized. then re-run the coming task.
        Log.i(tag, "[runNext] not initialized, run asyncInitTask");
        // While initResult is null the init task runs here first, and the removed task waits on
        // this callback instead of in the queue.
        new NetworkTask(initTask, new NetworkTask.TaskCallback() {
            @Override
            public void onResult(Void result) {
                // On success the held task goes back to the front, so it runs next, ahead of tasks
                // queued in the meantime.
                if (initResult != null) {
                    taskQueue.addFirst(first);
                    runNextCallback.onResult(result);
                } else {
                    // Init ran without producing a result: the held task is failed with an
                    // ApiError and dropped, and the queue moves on.
                    Exception exception = new Exception("NetworkManager can't initialize.");
                    first.onError(new ApiError(null, exception));
                    runNextCallback.onError(exception);
                }
            }

            @Override
            public void onError(Exception error) {
                // If the init run throws, the held task gets that exception wrapped in an ApiError
                // before the chain continues.
                first.onError(new ApiError(null, error));
                runNextCallback.onError(error);
            }

            @Override
            public void onCancel(Void result) {
                Log.e(tag, "[runNext]  Not expected code path, asyncInitTask can't be cancelled");
                runNextCallback.onCancel(result);
            }
        }).executeOnExecutor(executor);
    }

    /**
     * Domain
     **/

    public static String getInitUrl() {
        // Every service URL is uriDomain plus a fixed path; before setUriDomain runs, uriDomain is
        // the configured init address.
        return uriDomain + "/service/V2/init";
    }

    public static String getStatusUrl() {
        return uriDomain + "/service/V2/getStatus";
    }

    public static String getNoticesUrl() {
        return uriDomain + "/service/V2/getNotices";
    }

    public static String getFontsUrl() {
        return uriDomain + "/service/V2/getFonts";
    }


    /**
     * Plain int constants rather than an enum; the state field holds one of them.
     */
    public static final class State {
        public static final int IDLE = 1;
        public static final int BUSY = 2;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Checks the file system on every call, so creating or deleting the marker file changes the
     * outcome of the next setUriDomain or createRegFile.
     */
    public static boolean isTestServer() {
        boolean ret = new File(testServerConfigPath).exists();

        if (ret)
            Log.e(tag, "test server");
        else
            Log.i(tag, "production server");

        return ret;
    }

    /**
     * Test server only: rewrites the registration file as the serial, an empty line, then the
     * device id, so serial S and id D give the lines S, blank, D.
     */
    public static void createRegFile(String serial) {
        if (!isTestServer())
            return;

        // delete existing file for regId/deviceId
        File regIdFile = new File(regIdFilePath);
        // Deleted first so the file is rebuilt from scratch; the result of delete is ignored, so a
        // missing file is fine.
        regIdFile.delete();

        // get parentFile and try to create folder
        File parentFile = regIdFile.getParentFile();
        // If the folder neither exists nor can be made, returns without writing or logging.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            return;
        }

        // use BufferedWriter to write serial and device id
        BufferedWriter bw = null;
        try {
            regIdFile.createNewFile();

            bw = new BufferedWriter(new FileWriter(regIdFile));
            bw.write(serial);

            // Creates and stores a new device id if none is saved yet.
            final String deviceId = getDeviceId();
            bw.write(lineSeparator);
            bw.write(lineSeparator);
            bw.write(deviceId);

        } catch (IOException x) {
            Log.e(tag, "[createRegFile]  exception: ", x);

        } finally {
            // bw is still null when createNewFile or opening the writer threw, and then there is
            // nothing to flush or close.
            if (bw != null) {
                try {
                    // Flush and close sit in separate try blocks so a failed flush still lets
                    // close run.
                    bw.flush();
                } catch (IOException e) {
                    Log.e(tag, "[createRegFile] bw.flush() exception: ", e);
                }

                try {
                    bw.close();
                } catch (IOException e) {
                    Log.e(tag, "[createRegFile] bw.close() exception: ", e);
                }
            }
        }
    }

    /**
     * Replaces the static domain for both instances; every URL getter reads it on each call, so
     * URLs built afterwards point at the chosen server.
     */
    public static void setUriDomain(String production, String testbed) {
        uriDomain = isTestServer() ? testbed : production;
        Log.i(tag, "sUriDomain: " + uriDomain);
    }

    /**
     * Utility for post params
     */

    public static void addCommonParams(List<NameValuePair> list) {
        list.add(new BasicNameValuePair("platform", "Android"));
        list.add(new BasicNameValuePair("product", "ActionDirector Mobile for Android"));
        list.add(new BasicNameValuePair("version", "1.0"));
        list.add(new BasicNameValuePair("versiontype", "Deluxe"));
    }

    /**
     * True only when an active network exists and reports itself connected; no network info, or a
     * service that is not a ConnectivityManager, gives false.
     */
    public static boolean isNetworkAvailable() {
        Context context = App.getAppContext();
        final Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (service instanceof ConnectivityManager) {
            NetworkInfo networkInfo = ((ConnectivityManager) service).getActiveNetworkInfo();

            return (networkInfo != null) && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Starts from the no-network message and switches to the server-not-available message only
     * when the network is up and e is an UnknownHostException; any other case, null e included,
     * keeps the no-network text.
     */
    public static String getErrorMessage(Exception e) {
        String err = App.getAppContext().getResources().getString(R.string.network_not_available);

        if (!isNetworkAvailable()) {
            err = App.getAppContext().getResources().getString(R.string.network_not_available);
        } else {
            if (e != null && e instanceof UnknownHostException) {
                err = App.getAppContext().getResources().getString(R.string.network_server_not_available);
            }
        }

        return err;
    }

    // Returns the stored device id, generating and storing a new one on first use.
    public static String getDeviceId() {
        String deviceId;
        // An absent key reads back as empty, which counts as no id; the new UUID is saved before
        // returning, so later calls get the same value.
        if (!tokenPrefs.getString("KEY_DEVICE_ID", "").isEmpty()) {
            deviceId = tokenPrefs.getString("KEY_DEVICE_ID", "");
        } else {
            deviceId = UUID.randomUUID().toString();
            tokenPrefs.putString("KEY_DEVICE_ID", deviceId);
        }
        return deviceId;
    }

    /**
     * Backed by the package name plus _preferences, the file name Android uses for default shared
     * preferences.
     */
    private static final class TokenPrefs extends SharedPrefs {

        protected TokenPrefs() {
            super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
        }

        /**
         * Returns an empty string when no token has been set.
         */
        public final String  getFcmToken() { return( getString( "KEY_FCM_TOKEN", "" ) ); }
    }
    /**
     * Writes the same key that getFcmToken reads.
     */
    public static void setFcmToken( final String fcmToken) {
        tokenPrefs.putString("KEY_FCM_TOKEN", fcmToken);

    }

    public enum ResultCode {
        OK,
        ERROR
    }

    /**
     * badge store
     **/
    public synchronized void requestNotices() {
        if (null != noticeTask) return;
        noticeTask = new StatusTask(App.getAppContext(), this, new StatusTask.StatusCallback() {

            @Override
            public void onCancel(Void cancel) {
                noticeTask = null;
            }

            @Override
            public void onError(ApiError error) {
                noticeTask = null;
            }

            @Override
            public void onResult(NoticeStatusResponse result) {
                BadgeStore store = badgeStore;
                // A missing status becomes -1, which counts as a change only if the stored value
                // is below -1.
                long newValue = (result.noticeStatus != null) ? result.noticeStatus.first : -1L;

                // Store the newer notice value; older or equal values are ignored.
                BadgeStore.CounterType key = BadgeStore.CounterType.Notice;
                long oldValue = store.latestValues.get(key).longValue();
                boolean changed;
                if (oldValue == newValue) {
                    changed = false;
                } else if (oldValue > newValue) {
                    // A lower value than the stored one is logged and dropped, so the stored
                    // notice value never decreases here.
                    Log2.error(BadgeStore.TAG, "oldValue > newValue");
                    changed = false;
                } else {
                    // Kept both in memory and in preferences under the counter's event key.
                    store.latestValues.put(key, newValue);
                    PreferenceStore.put(BadgeStore.eventPrefKey(key), Long.valueOf(newValue), App.getAppContext());
                    changed = true;
                }

                if (changed) {
                    // Show the notice badge when the new value is past the last viewed one.
                    if (!store.flags.get(BadgeStore.FlagKey.NoticeItem).booleanValue()) {
                        // Example: viewed 5 and latest 7 sets the flag, viewed 7 and latest 7
                        // leaves it unset, and a flag already set is left alone.
                        long viewedValue = store.viewedCounters.get(BadgeStore.NoticeViewType.NoticeView).longValue();
                        if (store.latestValues.get(BadgeStore.CounterType.Notice).longValue() > viewedValue) {
                            store.flags.put(BadgeStore.FlagKey.NoticeItem, true);
                            PreferenceStore.put(BadgeStore.flagPrefKey(BadgeStore.FlagKey.NoticeItem), Boolean.valueOf(true), App.getAppContext());
                        }
                    }
                    BadgeStore.CounterType countKey = BadgeStore.CounterType.Notice;
                    // The counter rises by one per change, not by the difference: a jump from 5 to
                    // 8 adds 1.
                    store.updateCounter(countKey, store.counters.get(countKey).longValue() + 1L);
                }
                // Cleared last, after the badge store has been updated.
                noticeTask = null;
            }

        });
        addTask(noticeTask);
    }

    /**
     * Listener
     * Hardcode sync for listeners queue
     **/
    public synchronized void addListener(NetworkManager.Listener listener) {
        // Duplicates are ignored, so each listener is called once per notify.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(NetworkManager.Listener listener) {
        if (listeners.contains(listener)) listeners.remove(listener);
    }

    /**
     * Calls listeners in the order they were added while holding the lock; a listener that adds a
     * new listener or removes one from inside onChanged makes this loop throw
     * ConcurrentModificationException.
     */
    public synchronized void notifyListeners() {
        for (NetworkManager.Listener listener : listeners) listener.onChanged();
    }


}
