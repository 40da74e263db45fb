/*
 * Keeps a process-wide view of five device toggles (tactical, airplane, mobile data, wifi and host
 * mode) by sending exec broadcasts and listening for status broadcasts. Each setter sends a
 * command broadcast with an "on" or "off" argument and then a status query that names the action
 * the reply should come back on. A background thread repeats the five status queries every 5000
 * ms. The receiver writes each reply into the matching volatile state field and notifies the
 * registered listeners only when that value actually changes. getInstance lazily creates the
 * shared instance, and dispose unregisters the receiver, stops the thread and clears the shared
 * instance so the next getInstance builds a new one.
 */
package app.fenrerix;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.preference.PreferenceManager;
import android.util.Log;

import app.build.FileUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FenreRixControl {
    public static final String TAG = "FenreRixControl";

    /**
     * TE_UNKNOWN is the value before any reply arrives, because the receiver only ever writes
     * TE_ENABLED or TE_DISABLED; passing it to a setter sends the command with no "args" extra.
     */
    public enum ToggleState
    {
        TE_DISABLED,
        TE_ENABLED,
        TE_UNKNOWN,
        ;
    }

    public interface StatusListener
    {
        void onStatusChanged();
    }

    @SuppressLint("StaticFieldLeak")
    public static FenreRixControl instance = null;
    /**
     * Synchronized on the class, which is the same lock dispose takes, so creating and clearing
     * the instance cannot interleave; once an instance exists, the context passed on later calls
     * is ignored.
     */
    public static synchronized FenreRixControl getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FenreRixControl(context);
        }
        return instance;
    }

    /**
     * These five actions serve as the receiver's filter, as the "return" extra of status queries,
     * and as the receiver's case labels; the case labels work because final fields initialised
     * with literals are constants.
     */
    public final String tdmStatusAction = "com.ralvaza.tdm.status";
    public final String apmStatusAction = "com.ralvaza.apm.status";
    public final String mdmStatusAction = "com.ralvaza.mdm.status";
    public final String wfmStatusAction = "com.ralvaza.wfm.status";
    public final String hostmodeStatusAction = "com.ralvaza.hostmode.status";


    public final Context context;
    /**
     * A concurrent queue lets the receiver iterate over listeners while other threads add or
     * remove them, without throwing ConcurrentModificationException.
     */
    public final ConcurrentLinkedQueue<StatusListener> listeners = new ConcurrentLinkedQueue<>();
    public final StatusThread statusThread;

    /**
     * The state fields are volatile because the receiver writes them while the getters may read
     * them on other threads.
     */
    public volatile ToggleState tacticalState = ToggleState.TE_UNKNOWN;
    public volatile ToggleState airplaneState = ToggleState.TE_UNKNOWN;
    public volatile ToggleState mobileDataState = ToggleState.TE_UNKNOWN;
    public volatile ToggleState wifiState = ToggleState.TE_UNKNOWN;
    public volatile ToggleState hostModeState = ToggleState.TE_UNKNOWN;

    public FenreRixControl(Context context)
    {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(tdmStatusAction);
        filter.addAction(apmStatusAction);
        filter.addAction(mdmStatusAction);
        filter.addAction(wfmStatusAction);
        filter.addAction(hostmodeStatusAction);
        // The receiver is registered before the polling thread starts, so replies to the first
        // round of queries can be caught.
        FileUtils.registerReceiver(context, statusReceiver, filter);

        statusThread = new StatusThread(5000);
        statusThread.start();
    }

    public void setTacticalMode(ToggleState state)
    {
        sendModeBroadcast("tacticalmode", state, tdmStatusAction);
    }
 

    public void setWifiModeEnabled(boolean enabled)
    {
        final ToggleState state = enabled ? ToggleState.TE_ENABLED : ToggleState.TE_DISABLED;
        setWifiMode(state);
    }

    public void setWifiMode(ToggleState state)
    {
        // A missing preference counts as true, so control is on by default; when it is false, the
        // method returns without sending anything.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.cell_wifi_control", true)){
            // the setting is disabled
            return;
        }

        sendModeBroadcast("wifimode", state, wfmStatusAction);
    }

    public void setAirplaneMode(ToggleState state)
    {
        sendModeBroadcast("airplanemode", state, apmStatusAction);
    }

    /**
     * Enabling turns tactical and airplane mode off before enabling mobile data, but disabling
     * only turns mobile data off; only the mobile data step is gated by the preference.
     */
    public void setCellularMode(boolean enabled) {
        if (enabled) {
            setTacticalMode(ToggleState.TE_DISABLED);
            setAirplaneMode(ToggleState.TE_DISABLED);
            setMobileDataMode(ToggleState.TE_ENABLED);
        }else {
            setMobileDataMode(ToggleState.TE_DISABLED);
        }
    }

    public void setHostModeEnabled(boolean enabled)
    {
        final ToggleState state = enabled ? ToggleState.TE_ENABLED : ToggleState.TE_DISABLED;
        setHostMode(state);
    }


    public void setHostMode(ToggleState state)
    {
        sendModeBroadcast("hostmode", state, hostmodeStatusAction);
    }


    public void setMobileDataMode(ToggleState state)
    {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean("com.ralvaza.networkmonitor.settings.detector.cell_wifi_control", true)){
            // the setting is disabled
            return;
        }

        sendModeBroadcast("mobiledatamode", state, mdmStatusAction);
    }
    

    public final void sendModeBroadcast(String command, ToggleState state, String statusAction)
    {
	    Intent intent = new Intent("com.atakmap.exec");
        intent.putExtra("command", command);
        // Any state other than enabled or disabled adds no "args" extra, so only the bare command
        // is sent.
        if (ToggleState.TE_ENABLED == state)
        {
        	intent.putExtra("args", "on");
        }
        else if (ToggleState.TE_DISABLED == state)
        {
        	intent.putExtra("args", "off");
        }
    	context.sendBroadcast(intent);

        // ask for the status again after sending the command
        sendExecBroadcast(command, statusAction);
    }

    /** Requests the status of the given command through the exec broadcast;
     *  the answer is expected on the given status action.
     */
    public final void sendExecBroadcast(String command, String statusAction)
    {
        Intent intent = new Intent("com.atakmap.exec");
        intent.putExtra("command", command);
        intent.putExtra("args", "status");
        // The "return" extra names the action the reply should carry, which is how each reply
        // reaches the matching case in statusReceiver.
        intent.putExtra("return", statusAction);
        context.sendBroadcast(intent);
    }


    public class StatusThread extends Thread
    {
        public boolean stopRequested = false;
        public final long intervalMs;
        public StatusThread(long intervalMs) {
            super("status-thread");
            this.intervalMs = intervalMs;
        }

        public void requestStop(){
            // The interrupt wakes the sleep, so the loop sees the flag at once instead of after up
            // to intervalMs.
            stopRequested = true;
            this.interrupt();
        }

        @Override
        public void run() {
            while (!stopRequested) {
                sendExecBroadcast("tacticalmode", tdmStatusAction);
                sendExecBroadcast("airplanemode", apmStatusAction);
                sendExecBroadcast("mobiledatamode", mdmStatusAction);
                sendExecBroadcast("wifimode", wfmStatusAction);
                sendExecBroadcast("hostmode", hostmodeStatusAction);

                Log.d(TAG, "request wifi, hostmode and cellular status");

                try {
                    // An interrupt is swallowed here, and the loop condition decides whether
                    // polling continues.
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }


    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null){
                return;
            }

            BaseBundle extras = intent.getExtras();
            if (extras == null){
                return;
            }
            // getInt yields 0 when there is no "status" key, and every value other than 1 maps to
            // TE_DISABLED, so a missing status reads as disabled.
            int status = extras.getInt("status");
            Log.d(TAG, "received intent: " + intent + " status: " + status);


            // An action outside the five cases leaves this false, so no listener is called.
            boolean statusChanged = false;
            switch (action) {
                case tdmStatusAction: {
                    final ToggleState previous = tacticalState;
                    tacticalState = (status == 1) ? ToggleState.TE_ENABLED : ToggleState.TE_DISABLED;
                    // The first reply always counts as a change because the previous value is
                    // TE_UNKNOWN; for example, status 1 moves UNKNOWN to ENABLED and notifies,
                    // while a second 1 leaves the value as it is and stays silent.
                    statusChanged = (tacticalState != previous);
                    break;
                }

                case apmStatusAction: {
                    final ToggleState previous = airplaneState;
                    airplaneState = (status == 1) ? ToggleState.TE_ENABLED : ToggleState.TE_DISABLED;
                    statusChanged = (airplaneState != previous);
                    break;
                }

                case mdmStatusAction: {
                    final ToggleState previous = mobileDataState;
                    mobileDataState = (status == 1) ? ToggleState.TE_ENABLED : ToggleState.TE_DISABLED;
                    statusChanged = (mobileDataState != previous);
                    break;
                }

                case wfmStatusAction: {
                    final ToggleState previous = wifiState;
                    wifiState = (status == 1) ? ToggleState.TE_ENABLED : ToggleState.TE_DISABLED;
                    statusChanged = (wifiState != previous);
                    break;
                }

                case hostmodeStatusAction: {
                    final ToggleState previous = hostModeState;
                    hostModeState = (status == 1) ? ToggleState.TE_ENABLED : ToggleState.TE_DISABLED;
                    statusChanged = (hostModeState != previous);
                    break;
                }
            }


            if (statusChanged)
            {
                for (StatusListener listener : listeners)
                {
                    // A listener that throws is logged and skipped, so the remaining listeners are
                    // still called.
                    try
                    {
                        listener.onStatusChanged();
                    } catch (Exception e)
                    {
                        Log.e(TAG, "error calling the callback for: " + listener.getClass(), e);
                    }
                }
            }
        }
    };

    public void addListener(StatusListener listener)
    {
        // A listener already present (compared with equals) is not added a second time, so it is
        // notified only once per change.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(StatusListener listener)
    {
        listeners.remove(listener);
    }

    public void dispose(){
        synchronized (FenreRixControl.class){
            context.unregisterReceiver(statusReceiver);
            // Stopping the thread and clearing the instance under the class lock lets a later
            // getInstance build a fresh receiver and polling thread.
            statusThread.requestStop();
            instance = null;
        }

    }

    /**
     * The getters return the last reported state, or TE_UNKNOWN until a reply for that toggle
     * arrives.
     */
    public ToggleState getTacticalState() {
        return tacticalState;
    }

    public ToggleState getAirplaneState() {
        return airplaneState;
    }

    public ToggleState getMobileDataState() {
        return mobileDataState;
    }

    public ToggleState getWifiState() {
        return wifiState;
    }

    public ToggleState getHostModeState() {
        return hostModeState;
    }
}
