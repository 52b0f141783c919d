/*
 * Passes each refreshed Firebase instance token to NetworkManager through its static setter, after
 * first fetching the manager's instance.
 */
package com.valmedex.actionvideo.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valmedex.actionvideo.network.NetworkManager;

public class FcmInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public final void onTokenRefresh() {
        super.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        NetworkManager.getInstance();
        NetworkManager.setFcmToken(token);
    }
}
