/*
 * Applies a finished ping's result on the UI thread: it re-enables the ping button, then shows a
 * non-empty summary in green, or for an empty result a red failure message naming the address.
 */
package com.ralvaza.networkmonitor;

import android.graphics.Color;

/**
 * The work done by NetworkTestDialog for each ping result.
 */
public class PingResultUpdate implements Runnable {
  public final PingTask task;
  public final String result;

  public PingResultUpdate(PingTask task, String result) {
    this.task = task;
    this.result = result;
  }

  @Override
  public void run() {
    task.button.setEnabled(true);
    if (!result.isEmpty()) {
      task.resultView.setTextColor(Color.GREEN);
      task.resultView.setText(result);
    } else {
      task.resultView.setTextColor(Color.RED);
      task.resultView.setText(
          task.dialog.getString(R.string.failed_to_ping_s, task.address));
    }
  }
}
