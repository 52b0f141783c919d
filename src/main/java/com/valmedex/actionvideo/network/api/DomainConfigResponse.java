/*
 * Parses the init reply. On OK it reads four required domain strings and an optional app version,
 * then passes the production and testbed domains to NetworkManager.setUriDomain during
 * construction. On any other status every field stays null and setUriDomain is not called.
 */
package com.valmedex.actionvideo.network.api;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.valmedex.actionvideo.network.NetworkManager;

public class DomainConfigResponse extends ApiResponse {
    private static final String TAG = DomainConfigResponse.class.getSimpleName();
    final String testbedDomain;
    final String productionDomain;
    final String adDomain;
    final String adTestbedDomain;
    final String appVersion;

    public DomainConfigResponse(HttpEntity entity) throws JSONException {
        super(entity);
        if (status != NetworkManager.ResultCode.OK) {
            this.testbedDomain = null;
            this.productionDomain = null;
            this.adDomain = null;
            this.adTestbedDomain = null;
            this.appVersion = null;
        } else {
            JSONObject json = this.json;
            // Keys are matched exactly, in mixed case. Any missing one makes getString throw
            // JSONException, and construction fails before setUriDomain runs.
            this.testbedDomain = json.getString("testbeddomain");
            this.productionDomain = json.getString("productiondomain");
            this.adDomain = json.getString("adDomain");
            this.adTestbedDomain = json.getString("adTestbedDomain");

            // opt returns null when the key is absent. Any present value is kept as text, e.g. the
            // number 3 becomes "3".
            Object oAppVersion = json.opt("appVersion");
            if (oAppVersion == null) {
                this.appVersion = null;
            } else {
                this.appVersion = oAppVersion.toString();
            }

            NetworkManager.setUriDomain(this.productionDomain, this.testbedDomain);
        }
    }

    @Override
    public final NetworkManager.ResultCode getStatus() {
        return this.status;
    }
}
