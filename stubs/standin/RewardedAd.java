package standin;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the rewarded video ad provider (the code names no ad SDK; there is no ad network
 * here). Only the calls the app makes. It has no ad: a load fails with "no fill" unless a test has
 * called setFill(true). A loaded ad, shown, plays through at once: opened, started, rewarded,
 * closed. Callbacks come on the main looper, as an ad SDK's do.
 */
public class RewardedAd {
    public interface Listener {
        void onRewardedVideoAdLoaded();
        void onRewardedVideoAdOpened();
        void onRewardedVideoStarted();
        void onRewarded();
        void onRewardedVideoAdClosed();
        void onRewardedVideoAdFailedToLoad(int error);
    }

    public static final int ERROR_NO_FILL = 3;

    private static final RewardedAd instance = new RewardedAd();
    private static boolean fill = false;

    private Listener listener;
    private boolean loaded = false;

    public static RewardedAd getInstance() {
        return instance;
    }

    /** Test hook: whether the next loads find an ad. Nothing in the app calls it. */
    public static void setFill(boolean hasAd) {
        fill = hasAd;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = fill;
                if (loaded) listener.onRewardedVideoAdLoaded();
                else listener.onRewardedVideoAdFailedToLoad(ERROR_NO_FILL);
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded();
                listener.onRewardedVideoAdClosed();
            }
        });
    }
}
