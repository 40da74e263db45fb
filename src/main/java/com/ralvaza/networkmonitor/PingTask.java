/*
 * Runs on a background thread: it pings the address with four packets through the dialog's
 * runPing, then posts a PingResultUpdate to the UI thread. If the dialog is no longer attached to
 * an activity, the result is dropped and the button stays disabled.
 */
package com.ralvaza.networkmonitor;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

/**
 * The work done by NetworkTestDialog for each ping it sends.
 */
public class PingTask implements Runnable {
  public final NetworkTestDialog dialog;
  public final String address;
  public final Button button;
  public final TextView resultView;

  public PingTask(NetworkTestDialog dialog, String address, Button button, TextView resultView) {
    this.dialog = dialog;
    this.address = address;
    this.button = button;
    this.resultView = resultView;
  }

  @Override
  public void run() {
    String result = dialog.runPing(address, 4);
    Activity activity = dialog.getActivity();
    if (activity == null) {
      return;
    }
    activity.runOnUiThread(new PingResultUpdate(this, result));
  }
}
