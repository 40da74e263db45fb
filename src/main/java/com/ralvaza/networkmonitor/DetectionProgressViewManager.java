/*
 * Tracks the progress of a detection run and shows it on an attached progress bar and text label.
 * Callers use the send methods to broadcast clear, set-interfaces and add-progress intents through
 * the attached context, and the same singleton, registered as a receiver, handles them by updating
 * the shared total and progress counters and the views. attachViews must run first, because until
 * then the send methods do nothing and onReceive drops every broadcast.
 */
package com.ralvaza.networkmonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A singleton class for managing the views for the detection progress.
 */
public class DetectionProgressViewManager extends BroadcastReceiver {
    public static final String TAG = "DetectionProgressViewManager";
    @SuppressLint("StaticFieldLeak")
    public static DetectionProgressViewManager instance = null;
    public static final String ACTION_ADD_PROGRESS = "com.ralvaza.networkmonitor.DetectionProgressViewManager.ADD_PROGRESS";
    public static final String ACTION_CLEAR_PROGRESS = "com.ralvaza.networkmonitor.DetectionProgressViewManager.CLEAR_PROGRESS";
    public static final String ACTION_SET_INTERFACES = "com.ralvaza.networkmonitor.DetectionProgressViewManager.SET_INTERFACES";
    private Context context = null;
    private ProgressBar progressBar = null;
    private TextView textView = null;
    /**
     * Largest interface count received since the last clear, used as the denominator of the
     * percentage.
     */
    private int total;
    /**
     * Number of add-progress broadcasts handled since the last clear.
     */
    private int progress = 0;



    private DetectionProgressViewManager() {
    }


    public static DetectionProgressViewManager getInstance() {
        if (instance == null) {
            instance = new DetectionProgressViewManager();
        }
        return instance;
    }

    /**
     * The receiver resets both counters and hides the views.
     */
    public void sendClearProgress() {
        if (context != null) {
            Intent intent = new Intent(ACTION_CLEAR_PROGRESS);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Stores the context used for sending and the views that onReceive updates.
     */
    public void attachViews(Context context, ProgressBar progressBar, TextView textView) {
        this.context = context;
        this.progressBar = progressBar;
        this.textView = textView;
    }

    /**
     * The count travels as the "numberOfUnmanaged" extra, and the receiver only ever raises the
     * total, so sending 5 and then 3 leaves it at 5.
     */
    public void sendSetInterfaces(int numberOfUnmanaged) {
        if (context != null) {
            Intent intent = new Intent(ACTION_SET_INTERFACES);
            intent.putExtra("numberOfUnmanaged", numberOfUnmanaged);
            context.sendBroadcast(intent);
        }
    }

    public void sendAddProgress() {
        if (context != null) {
            Intent intent = new Intent(ACTION_ADD_PROGRESS);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(Context _context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // View updates are posted through Activity.runOnUiThread, so a broadcast delivered to any
        // other kind of context is ignored.
        if (!(_context instanceof Activity)) {
            return;
        }
        if (progressBar == null || textView == null) {
            return;
        }
        final Activity activity = (Activity) _context;
        switch (action) {
            case ACTION_CLEAR_PROGRESS:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setProgress(0);
                        // Zeroing both counters lets the next run start its percentage from
                        // nothing.
                        total = 0;
                        progress = 0;
                        progressBar.setVisibility(View.GONE);
                        textView.setVisibility(View.GONE);
                    }
                });
                break;
            case ACTION_SET_INTERFACES:
                try {
                    BaseBundle bundle = intent.getExtras();
                    if (bundle != null) {
                        int i = bundle.getInt("numberOfUnmanaged");
                        // A smaller count than the current total is ignored.
                        if (i >= total) {
                            this.total = i;
                        }
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "error", ex);
                }
                break;
            case ACTION_ADD_PROGRESS:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (total > 0 || progress <= total) {
                            progress++;
                            // With a total of 4, the third broadcast gives 3 / 4 * 100 = 75, and
                            // the bar is set to 75.
                            double percentage = (double) progress / (double) total * 100;
                            progressBar.setProgress((int) Math.round(percentage));
                            progressBar.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
        }
    }

}
