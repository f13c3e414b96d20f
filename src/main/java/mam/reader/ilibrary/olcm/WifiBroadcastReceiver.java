/*
 * On each broadcast it receives, asks the ConnectivityManager for the active network and reports
 * connected or not to one static listener. Because the listener is static, whichever component set
 * it last gets the callback, and nothing is sent while it is null.
 */
package mam.reader.ilibrary.olcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the registered listener whether the device is connected whenever connectivity changes.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    public static WifiReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (connectivityReceiverListener != null) {
            // No active network counts as disconnected, as does a network that is not yet
            // connected.
            connectivityReceiverListener.onNetworkConnectionChanged(network != null && network.isConnected());
        }
    }

    public interface WifiReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
