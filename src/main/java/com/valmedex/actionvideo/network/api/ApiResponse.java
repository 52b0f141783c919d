/*
 * Base class for parsed JSON API replies. It reads the whole HTTP body as text, logs it, parses it
 * as a JSON object and maps its "status" field onto NetworkManager.ResultCode. Subclasses call the
 * entity constructor first, then read their own fields from json only when status is OK.
 */
package com.valmedex.actionvideo.network.api;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.torletro.util.Log2;
import com.valmedex.actionvideo.network.NetworkManager;

public class ApiResponse {
	private static final String TAG = ApiResponse.class.getSimpleName();
    protected String body = null;
    protected final JSONObject json;
    protected NetworkManager.ResultCode status;

    /**
     * For replies built locally rather than parsed: status is OK and there is no json.
     */
    protected ApiResponse() {
        this.json = null;
        this.status = NetworkManager.ResultCode.OK;
    }

    protected ApiResponse(HttpEntity entity) {
        try {
	        this.body = EntityUtils.toString(entity);
	        Log2.log(TAG, this.body);
	        this.json = new JSONObject(this.body);
	
	        String statusString = this.json.getString("status");
	        if (statusString == null) {
	            this.status = NetworkManager.ResultCode.ERROR;
	            Log2.error(TAG, "statusString == null");
	        } else {
	            // The match ignores case, so "ok" becomes OK. An unknown name makes valueOf throw,
	            // which ends construction below.
	            this.status = NetworkManager.ResultCode.valueOf(statusString.toUpperCase(Locale.US));
	            if (this.status != NetworkManager.ResultCode.OK) {
	            	Log2.error(TAG, "mStatus: " + status);
	            }
	        }
        } catch (Throwable e) {
            // sneakyThrow itself throws. The throw keyword tells the compiler the constructor ends
            // here, so the final json need not be assigned.
            throw sneakyThrow(e);
		}
    }

    public NetworkManager.ResultCode getStatus() {
        return this.status;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
