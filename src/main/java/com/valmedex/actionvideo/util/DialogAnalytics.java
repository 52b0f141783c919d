/*
 * Builds analytics events for the in-app purchase and rewarded ad dialogs and hands them to
 * sendEvent. Each track method maps an integer code to a string value, puts it in a single-entry
 * map keyed by an AnalyticsParam, and passes that map with an AnalyticsEvent. sendEvent returns
 * early in debug mode and otherwise converts the keys to their string names.
 */
package com.valmedex.actionvideo.util;

import com.valmedex.actionvideo.App;

import java.util.HashMap;
import java.util.Map;

public final class DialogAnalytics {

    public interface ParamKey {
        String getKeyName();
    }

    public interface EventName {
        String getEventName();
    }

    /**
     * True only outside debug mode; sendEvent checks it first, so debug runs skip all event work.
     */
    public static boolean isAnalyticsEnabled() {
        return !App.isDebugMode();
    }

    public static void trackIapDialogTrigger(int code) {
        // Any code other than 0 or 1 falls back to "settings"; for example, code 1 sends
        // from=produce and code 7 sends from=settings.
        String from = "settings";
        switch (code) {
            case 0:
                from = "watermark";
                break;
            case 1:
                from = "produce";
                break;
        }
        Map<ParamKey, String> params = new HashMap<>();
        params.put(AnalyticsParam.FROM, from);
        sendEvent(AnalyticsEvent.IAP_DIALOG_TRIGGER_FROM, params);
    }

    public static void trackIapDialogAction(int code) {
        // Codes other than 3 and 4 count as a dismissal; code 4 gives
        // action=click_restore_purchase.
        String action = "dismiss_dialog";
        switch (code) {
            case 3:
                action = "click_purchase";
                break;
            case 4:
                action = "click_restore_purchase";
                break;
        }
        Map<ParamKey, String> params = new HashMap<>();
        params.put(AnalyticsParam.ACTION, action);
        sendEvent(AnalyticsEvent.IAP_DIALOG_ACTION, params);
    }

    public static void trackRewardedAdAction(int code) {
        // Code 6 maps to click_watch_ad, 3 to click_purchase, and any other code to
        // dismiss_dialog.
        String action = "dismiss_dialog";
        switch (code) {
            case 3:
                action = "click_purchase";
                break;
            case 6:
                action = "click_watch_ad";
                break;
        }
        Map<ParamKey, String> params = new HashMap<>();
        params.put(AnalyticsParam.ACTION, action);
        sendEvent(AnalyticsEvent.REWARDED_AD_DIALOG_ACTION, params);
    }

    // Parameters are collected but no event is dispatched.
    public static void sendEvent(EventName eventName, Map<ParamKey, String> map) {
        if (!isAnalyticsEnabled()) {
            return;
        }

        // Keys are flattened to their string names, so two ParamKey objects with the same name
        // would leave only one entry.
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<ParamKey, String> entry : map.entrySet()) {
            params.put(entry.getKey().getKeyName(), entry.getValue());
        }
        eventName.getEventName();
    }

}
