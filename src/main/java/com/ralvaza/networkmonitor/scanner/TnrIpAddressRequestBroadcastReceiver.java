package com.ralvaza.networkmonitor.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvaza.networkmonitor.MonitorService;

/**
 * This receiver handles two cases:
 *  1) Another app sends a request broadcast via an intent to obtain the current TNR IP address.
 *  2) Whenever the TNR IP address changes, this app broadcasts the new address for any other
 *      interested apps.
 */
public class TnrIpAddressRequestBroadcastReceiver extends BroadcastReceiver {

    // Action of the request broadcast asking for the current TNR server address:
    public static final String ACTION_REQUEST_TNR_IP_ADDRESS =
            "com.ralvaza.networkmonitor.REQUEST_TNR_IP_ADDRESS";


    // Used to broadcast a message whenever the TNR IP address has changed.
    public static final String ACTION_TNR_IP_ADDRESS_UPDATED =
            "com.ralvaza.networkmonitor.TNR_IP_ADDRESS_UPDATED";

    public static String tnrIpAddress;

    /**
     * Broadcasts the TNR IP address of the TNR server.
     */
    public static void broadcastTnrIpAddress() {
        Intent properties = new Intent();
        properties.setAction(ACTION_TNR_IP_ADDRESS_UPDATED);
        // Uses the same "tnrIpAddress" key as the request reply, so listeners can read both the
        // same way.
        properties.putExtra("tnrIpAddress", tnrIpAddress);
        // Sent without a receiver permission, so any app registered for the action receives it.
        MonitorService.getAppContext().sendBroadcast(properties);
    }

    /**
     * Sets the TNR IP address of the TNR server and broadcasts it if it changed.
     */
    public static void setTnrIpAddress(String ipAddress) {
        // The null check keeps equals from running on null. While no address is stored, every call
        // sets and broadcasts.
        if (tnrIpAddress == null || !tnrIpAddress.equals(ipAddress) )
        {
            tnrIpAddress = ipAddress;
            broadcastTnrIpAddress();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TnrIpAddressRequestBroadcastReceiver.class.getSimpleName(), "Received TNR intent");

        // Intents without an action are ignored without logging.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_REQUEST_TNR_IP_ADDRESS:
                    // Set the result extras such that the requestor can receive the current TNR IP address
                    Bundle result = getResultExtras(true);
                    // Result extras reach the requester only when it sent an ordered broadcast.
                    // The address is null until setTnrIpAddress is first called.
                    result.putString("tnrIpAddress", tnrIpAddress);
                    break;

                default:
                    Log.e(TnrIpAddressRequestBroadcastReceiver.class.getSimpleName(),
                            "Unhandled action " + intent.getAction() + " received.");
                    break;
            }
        }
    }
}
