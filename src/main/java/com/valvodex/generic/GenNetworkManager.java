/*
 * Reads reachability from the system's active network and, once monitoring, turns default-network
 * callbacks into notification-center posts moved onto the main looper. The notification carries no
 * user info, so observers call isReachable for the new state.
 */
package com.valvodex.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/** Network reachability; once monitoring, posts "systemReachabilityChanged" (main thread) on each change. */
public class GenNetworkManager {
    private static GenNetworkManager shared;

    private final Context context = GenericApplication.getAppContext();
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean monitoring;

    /** One manager per running application. */
    public static GenNetworkManager getSharedManager() {
        // The instance is replaced when the application context differs from the one it was built
        // with, so a new instance starts with monitoring off.
        if (shared == null || shared.context != GenericApplication.getAppContext()) {
            shared = new GenNetworkManager();
        }
        return shared;
    }

    @SuppressWarnings("deprecation")
    public boolean isReachable() {
        // With no active network this is null, which is reported as unreachable.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void startMonitoring() {
        // This guard keeps a second call from registering another callback, which would post each
        // change twice.
        if (monitoring) {
            return;
        }
        monitoring = true;
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                postReachabilityChanged();
            }

            @Override
            public void onLost(Network network) {
                postReachabilityChanged();
            }
        });
    }

    private void postReachabilityChanged() {
        handler.post(() -> GenNotificationCenter.getSharedCenter().postNotification("systemReachabilityChanged", this, null));
    }
}
