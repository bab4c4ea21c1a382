/*
 * Looks up the system connectivity service, takes its active network and reports true only when
 * that network is connected.
 */
package nic.hp.manavsampada.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * Tells whether the device has an active network connection.
 */
public class ConnectionDetector {
    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both end up as null, so the method returns false
        // instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Gives exactly the same answer as isConnected.
     */
    public boolean isConnectingToInternet() {
        return isConnected();
    }
}
