/*
 * Runs the app's in-app billing work through one shared instance. Setup, inventory queries and
 * purchases are wrapped as tasks in a first-in, first-out queue, and only the task at its head
 * runs. A task starts at once when it enters an empty queue. Otherwise it waits until the task
 * ahead calls finish() from its completion callback, which removes that task and starts the next.
 * The constructor queues setup first and an inventory query second, so every later request waits
 * for setup to report. The setup outcome is kept in subscriptionState and disposed, and a
 * confirmed upgrade purchase is stored as a boolean in the default shared preferences.
 */
package com.valmedex.actionvideo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.torletro.util.DebugUtil;
import com.valmedex.actionvideo.App;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BillingManager {
	private final static String TAG = BillingManager.class.getSimpleName();
	
	private static BillingManager instance = null;
	/**
	 * Monitor used only for lazy creation in getInstance(); the task queue is guarded by its own
	 * monitor, pendingTasks.
	 */
	private static Object lock = new Object();	
	
	public Context context;
	// XOR key used to decode the licence key (placeholder)
	private static final byte[] xorKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Built once in the constructor; every task reads this field rather than calling
     * createHelper() again.
     */
    public IabHelper helper;
    /**
     * Set only by a failed setup; once it is true, enqueue() drops new tasks and a queued
     * inventory query fails at once.
     */
    public volatile boolean disposed = false;
    // state of the billing service
    public volatile int subscriptionState = 3;
    /**
     * Latest inventory from a successful query; written by the constructor's query listener,
     * RestoreListener and SkuDetailCallback.
     */
    Inventory inventory = null;
    
    /**
     * onFailure receives either 3 or 4 from purchase() itself, or the response code of a failed
     * purchase result.
     */
    public interface PurchaseListener {
    	void onSuccess();
    	void onFailure(int errorCode);
    }
    
    public interface SkuDetailListener {
    	void onSuccess(String priceText);
    	void onFailure();
    }
    
    /**
     * Each subclass's run() starts some work, and its completion callback must call finish();
     * until it does, the tasks queued behind it never start.
     */
    public abstract class BillingTask {
        abstract void run();

        /**
         * Normally this task is the head. Example: with the queue [setup, query], setup's finish()
         * polls itself and runs query while still holding the lock. If a different task is at the
         * head, nothing is removed, and that head is logged and run again.
         */
        final void finish() {
            synchronized (pendingTasks) {
            	BillingTask peeked = pendingTasks.peek();
                if (peeked == this) {
                    pendingTasks.poll();
                    peeked = pendingTasks.peek();
                    if (peeked != null) {
                        // Runs on the calling thread with the lock held; Java monitors are
                        // reentrant, so a task that completes synchronously can call finish()
                        // again from inside run().
                        peeked.run();
                    }
                } else if (peeked != null) {
                    Log.w(TAG, "Inconsistent cache query: " + peeked);
                    peeked.run();
                }
            }
        }

        void logResult(IabResult result) {
            if (result.isFailure()) {
                Log.w(TAG, " > with problem: " + result);
            }
            else {
            	Log.v(TAG, " > successfully");
            }
        }
	}
    
    /**
     * Queued first by the constructor, so every other task waits until setup reports through
     * onIabSetupFinished.
     */
    public final class SetupTask extends BillingTask implements IabHelper.OnIabSetupFinishedListener {
        @Override
        final void run() {
            // Throws IllegalStateException if helper.setupDone is already true. Nothing here catches it,
            // so it escapes enqueue().
            helper.checkNotDisposed();
	        if(helper.setupDone) throw new IllegalStateException("IAB helper is already set up.");
	        
	        // Connection to IAB service
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        // Restricting the intent to that package makes queryIntentServices match only its
	        // billing service.
	        serviceIntent.setPackage("com.android.vending");
	        final PackageManager pm = helper.context.getPackageManager();
	    	List<ResolveInfo> intentServices = pm.queryIntentServices(serviceIntent, 0);
	        // When no service matches, setup fails at once with response 3, which sets
	        // subscriptionState to 4 and disposes the manager.
	        if (intentServices != null && !intentServices.isEmpty()) {
                // service available to handle that Intent
	            try {
                   IabHelper.BillingConnection mServiceConn = new IabHelper.BillingConnection(helper, this);
                   // bindService returns before the connection is made, so this task stays at the
                   // head of the queue until onIabSetupFinished is called later.
                   helper.context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		           // Stored after the bind call so the failure branch of onIabSetupFinished can
		           // unbind it.
		           helper.serviceConnection = mServiceConn;
	            } catch (IllegalArgumentException e) {		            	
					// An IllegalArgumentException from bindService gets the same response 3 result
					// as having no matching service.
					if(this != null) onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		        }
            }
            else {
            	if(this != null) onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            }
        }
	    
        @Override
        public final void onIabSetupFinished(IabResult result) {
	        logResult(result);
	        // On failure the helper's fields are cleared by hand and the manager is marked
	        // disposed, so enqueue() drops all later tasks. finish() still runs, so a query that
	        // is already queued is started and fails at once.
	        if(result.isFailure()) {
	        	if(3 == result.response){
	        		subscriptionState = 4;
	        	}else{
	        		subscriptionState = 1;
	        	}
	        	// dispose the helper
	        	helper.setupDone = false;
	            // Unbinds only when a connection has been stored.
	            if (helper.serviceConnection != null) helper.context.unbindService(helper.serviceConnection);
	            helper.disposed = true;
	        	helper.serviceConnection = null;
	            helper.service = null;
	            helper.purchaseListener = null;
	        	disposed = true;
	        }else{
	        	subscriptionState = 0;
	        }	        
	        finish();        
	    }
    }
    
    /**
     * Holds the activity weakly so a waiting purchase does not keep it alive; requestCode is
     * always 10001 and the payload comes from the caller.
     */
    private final class PurchaseTask extends BillingTask implements IabHelper.OnIabPurchaseFinishedListener {
        private final WeakReference<Activity> activityRef;
        private final String            sku;
        private final int               requestCode;
        private final IabHelper.OnIabPurchaseFinishedListener listener;
        private final String            payload;

        PurchaseTask(Activity activity, String sku, IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.sku  = sku;
            this.requestCode = 10001;
            this.listener    = listener;
            this.payload     = extraData;
        }

        @Override
        final void run() {
            if (!disposed) {
            	try {
	           	  IabHelper helper = BillingManager.this.helper;
		          Activity activity = activityRef.get();
		          String sku = this.sku;
		          int requestCode = this.requestCode;
		          String extraData = this.payload;
		          
		          // An IllegalStateException from these helper calls is caught below and reported
		          // as a -1008 result, which also finishes the task.
		          helper.checkNotDisposed();
		          helper.checkSetupDone("launchPurchaseFlow");
		          String itemType = "inapp";
		          // After this call, each failure branch inside the inner try calls flagEndAsync
		          // before reporting its result.
		          helper.flagStartAsync("launchPurchaseFlow");
		          if(helper.service == null){
		        	  helper.flagEndAsync();
		        	  if(this != null) onIabPurchaseFinished(new IabResult(3, "Billing service unavailable on device."), null);
		        	  return;
		          }
		          else {
		          	if (itemType.equals("subs") && !(helper. subscriptionsSupported)) {
		          		helper.flagEndAsync();
		          		if(this != null) onIabPurchaseFinished(new IabResult(-1009, "Subscriptions are not available."), null);
		          		return;
		          	}
		          }
		          PendingIntent pendingIntent;
		          try {
		          	Object[] arrayOfObject = new Object[2];
		          	arrayOfObject[0] = sku;
		          	arrayOfObject[1] = itemType;		          		
		          	// Requests API version 3. The buy intent is read from the bundle under
		          	// BUY_INTENT, and the status is read by IabHelper.getResponseCode.
		          	Bundle localBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku, itemType, extraData);
		          	if (localBundle != null) {
		          		pendingIntent = (PendingIntent)localBundle.getParcelable("BUY_INTENT");
		          			
		          	} else {
		          		pendingIntent = null;
		          	}
		          	int i = IabHelper.getResponseCode(localBundle);
		          	// A zero response without a pending intent is also a failure. For example,
		          	// response 0 with no BUY_INTENT reports a failure result that carries 0.
		          	if ((i != 0) || (pendingIntent == null)) {		          		
		          		Object[] arrayOfObject3 = new Object[1];
		          		arrayOfObject3[0] = IabHelper.getResponseDesc(i);
		          		helper.flagEndAsync();
		          		if(this != null) onIabPurchaseFinished(new IabResult(i, "Unable to buy item"), null);
		          	} else {
		          		Object[] arrayOfObject2 = new Object[2];
		          		arrayOfObject2[0] = sku;
		          		arrayOfObject2[1] = requestCode;
		          		// The helper keeps the request code, this task as purchase listener and
		          		// the item type. The async flag stays set and finish() is not called here,
		          		// so the queue stays blocked until onIabPurchaseFinished is invoked on
		          		// this task.
		          		helper.requestCode = requestCode;
		          		helper.purchaseListener = this;
		          		helper.purchasingItemType = itemType;
		          		// The purchase result comes back to this activity under request code
		          		// 10001.
		          		activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		          	}
		          } catch (IntentSender.SendIntentException localSendIntentException) {
		          	Object[] arrayOfObject1 = new Object[1];
		          	arrayOfObject1[0] = sku;
		          	localSendIntentException.printStackTrace();
		          	helper.flagEndAsync();
		          	if(this != null) onIabPurchaseFinished(new IabResult(-1004, "Failed to send intent."), null);
		          }
		          catch (RemoteException localRemoteException) {
		          	Object[] arrayOfObject = new Object[1];
		          	arrayOfObject[0] = sku;
		          	localRemoteException.printStackTrace();
		          	helper.flagEndAsync();
		          	if(this != null) onIabPurchaseFinished(new IabResult(-1001, "Remote exception while starting purchase flow"), null);
		          }	  	          	
            	}catch (IllegalStateException e) {
            		DebugLog.logException(e);
            		// Reporting here also calls finish(), so the queue does not stall on a state
            		// error.
            		onIabPurchaseFinished(new IabResult(-1008, e.getMessage()), null);
				}		        
            }
        }

        @Override
        public final void onIabPurchaseFinished(IabResult result, Purchase g) {
        	logResult(result);
            listener.onIabPurchaseFinished(result, g);
            finish();
        }
    }

	private final class QueryInventoryTask extends BillingTask implements IabHelper.QueryInventoryFinishedListener {
        private final ArrayList<String>  skus;
        private final IabHelper.QueryInventoryFinishedListener listener;

        QueryInventoryTask(ArrayList<String> skus, IabHelper.QueryInventoryFinishedListener listener) {
	        this.skus  = skus;
            this.listener = listener;
        }

        @Override
        final void run() {
            // A disposed manager still answers the listener with a -1008 result and finishes this
            // task, so the queue keeps draining.
            if (disposed) {
		        onQueryInventoryFinished(new IabResult(-1008, "disposed == true"), null);
            } else {
            	try {
                    // An empty list is treated like null: the query runs with false and no SKUs.
                    if(skus != null && !skus.isEmpty())
				        helper.queryInventoryAsync(true, skus, this);
	                else
				        helper.queryInventoryAsync(false,null,this);
            	}catch (IllegalStateException e) {
    	    		DebugLog.logException(e);
                    onQueryInventoryFinished(new IabResult(-1008, e.getMessage()), null);
            	}
            }        	
        }
        
        @Override
        public final void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logResult(result);
            listener.onQueryInventoryFinished(result, inventory);
            finish();
		}
    }
	
	/**
	 * The head is the task now running; every add, peek and poll happens while holding this
	 * queue's monitor.
	 */
	private final Queue<BillingTask> pendingTasks = new LinkedList<BillingTask>();

	/**
	 * Both tasks are queued under the queue lock, so setup is at the head before the query is
	 * added. If no billing service exists, setup fails inside the first enqueue(), disposed
	 * becomes true, and the query is dropped without its listener being called.
	 */
	private BillingManager(Context context) {
		this.context = context;
		helper = BillingManager.createHelper(context);
		
		synchronized (pendingTasks) {	        
	        enqueue(new SetupTask());
	        queryInventory(null, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result,	Inventory inventory) {
                    if (result.isSuccess()) {
                        BillingManager.this.inventory = inventory;
                        // The flag is only ever set to true here; a missing purchase leaves an
                        // earlier true value unchanged.
                        if (inventory.getPurchase("upgrade2fullversion") != null) {
                            BillingManager.setUpgraded(inventory.getPurchase("upgrade2fullversion") != null);
                        }
                    }
				}
			});			
		}
	}
	
    /**
     * Created on first use with the application context; the second null check inside the lock
     * makes a thread that waited reuse the instance built by the first.
     */
    public static BillingManager getInstance() {
        Context context = App.getAppContext();
        if (instance == null) {
            synchronized (BillingManager.lock) {
                if (instance == null) {
                    instance = new BillingManager(context);
                }
            }
        }
        return instance;
    }
    
    public static IabHelper createHelper(Context context) {
        // The public key comes from passing the encoded string and xorKey to DebugUtil.decode;
        // each call builds a new helper.
        String base64EncodedPublicKey = DebugUtil.decode("XV1wHF0eLiAnAzMeYkskJlseXFRRRXwYVTUgLSQ1YC5HaQQjIQ4nVVFFfB9+RwoPMFcZDU5iCFIJMS9uKWQMdVwmNiACNDM6eUokFDg6K2VfcEAuTgdWDA02EQhGczoYGC88J35SQCpuJ0QqIwMMPF93KycuMAREUWNubkEmB1wiUhk1PnY6OBtYIEAnZncneDIeFgoKDwdfajVZIwsUc2RBbSglJSwXLDxgC1NSGFYMXjwuQExbPEAMAgYVAhseUlJ4FhUsJVdTPwAEciA7KzIuEBslcjwGJgMjL2ogfQlYLScJUVMvJ2BTNzQLLBZeRiYBFlIiDhsWARs/WRQqSlUHX3lnZGAcWkA7DzclLhZIWns4LDwNIVxCTi94IyM5AwdpA15udQNVJzpYXnlwKiFbIC0hIAtEIRIdAy4dWGYpI3wKXDcrVgMPHB5BSGYGDj5dd0otTnVZMCcCCT0cRF4YA1glJBR+an0SG2Q3ByQWAx4fRmseJCc+IFhoVkhsfQMmKiQ1GS0=", BillingManager.xorKey);
        IabHelper helper = new IabHelper(context, base64EncodedPublicKey);
        return helper;
    }
    
    public static boolean isUpgraded() {
        // Defaults to false until setUpgraded has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getBoolean("IAP.UPGRADE.KEY.PREF", false);
    }
    
    public static void setUpgraded(boolean upgraded) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().putBoolean("IAP.UPGRADE.KEY.PREF", upgraded).apply();
    }

    /**
     * A successful result for any SKU sets the upgrade flag before onSuccess, not only for
     * upgrade2fullversion. While subscriptionState is 4, the call fails at once with 4 and nothing
     * is queued.
     */
    public final void purchase(final Activity activity, final PurchaseListener listener, String SKU) {
    	// Purchase can be enabled after billing is available
        if (helper == null && 3 == subscriptionState) {
        	listener.onFailure(3);
        	return;
        }
        // Purchase can be enabled after billing is available
        if(4 == subscriptionState){
	    	listener.onFailure(4);
	    	return;
        }
        final String sku =SKU;
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishListener                 = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isSuccess()) { setUpgraded(true); listener.onSuccess(); } else listener.onFailure(result.response);
            }
        };
        // Queued behind any pending setup or query; if the manager is disposed, enqueue() drops it
        // and neither listener method is called.
        enqueue(new PurchaseTask(activity, sku, mPurchaseFinishListener, ""));
    }
    

    /**
     * Example: on an empty queue the task is added, the size is 1, and it runs on this thread with
     * the lock held. With one task already queued the size becomes 2, and the new task waits for
     * finish().
     */
    public final void enqueue(BillingTask task) {
        synchronized (pendingTasks) {
            if (disposed) return;

            pendingTasks.add(task);
            boolean readyToRun = pendingTasks.size() > 1;
            if(!readyToRun){
            	task.run();
            }
        }
    }    
    
    public final void queryInventory(ArrayList<String> skus, IabHelper.QueryInventoryFinishedListener listener) {
        enqueue(new QueryInventoryTask(skus, listener));
    }
}
