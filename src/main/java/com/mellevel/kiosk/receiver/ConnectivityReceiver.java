/*
 * Reports network connectivity changes to one listener held in a static field, which every
 * instance of this receiver shares and which other code must assign. On each broadcast it reads
 * the active network and passes a connected flag and network type to that listener; with no
 * listener set, nothing happens.
 */
package com.mellevel.kiosk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so whatever listener is assigned here receives the events of every registered
     * receiver instance.
     */
    public static ConnectivityChangedListener connectivityChangedListener;

    public interface ConnectivityChangedListener{
        void onNetworkConnectionChanged(boolean isConnected, int type);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(ConnectivityReceiver.connectivityChangedListener != null) {
            // Counts a network that is still connecting as connected. With no active network this
            // is false and the type stays -1.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            int type =-1;
            if (activeNetwork!=null){
                type = activeNetwork.getType();
            }
            ConnectivityReceiver.connectivityChangedListener.onNetworkConnectionChanged(isConnected,type);
        }
    }
}
