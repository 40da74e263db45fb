/*
 * Provides a dialog for testing a NetworkDevice, where the user enters an address and then either
 * pings it or records traffic from it. For a ping, the address format is checked first. startPing
 * then marks the UI busy and hands a PingTask to a new thread, which calls runPing to run the
 * system ping binary and posts the trimmed summary back through PingResultUpdate. For a recording,
 * the code builds timestamped output files, parses the port, resolves the device's interface and
 * starts a RecordingTask on its own thread. Both actions reach the views through getView, so they
 * do nothing once the view is gone.
 */
package com.ralvaza.networkmonitor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.build.FileUtils;

import androidx.annotation.NonNull;

import net.dalvovio.NetInterface;
import net.dalvovio.NetInterfaceUtils;
import net.dalvovio.NetworkDevice;
import iface.RecordingTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The dialog that lets a user verify that our network settings work in a given
 * multicast environment.
 */
@SuppressLint("ValidFragment")
public class NetworkTestDialog extends DialogFragment {
  public static final String TAG = "TestNetworkDialog";

  /**
   * This is the device under test: its name is displayed, its gateway prefills the address, and
   * its MAC address picks the interface for rooted pings.
   */
  public final NetworkDevice target;

  public NetworkTestDialog(NetworkDevice target) {
    this.target = target;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.test_layout, container, false);

    // Stays hidden until the first ping, so the dialog opens without an empty result area.
    root.findViewById(R.id.ping_results).setVisibility(View.GONE);

    TextView name = root.findViewById(R.id.name);
    name.setText(target.name);

    Button pingButton = root.findViewById(R.id.ping_button);
    pingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String targetAddress = ((TextView) root.findViewById(R.id.address)).getText().toString();
        // Only text matching the platform IP address pattern reaches startPing; anything else,
        // including an empty field, shows a toast instead.
        if (Patterns.IP_ADDRESS.matcher(targetAddress).matches()) {
          startPing(targetAddress);
        } else {
          showToast("Invalid target address");
        }
      }
    });

    Button recordingButton = root.findViewById(R.id.record_button);
    recordingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startRecording();
      }
    });

    EditText address = root.findViewById(R.id.address);
    address.addTextChangedListener(new TextWatcher() {
      // Holds the last text that matched FileUtils.namePattern, starting empty; a non-matching
      // edit is rolled back to this value.
      public String lastValid = "";

      @Override
      public void afterTextChanged(Editable s) {
        if (FileUtils.namePattern.matcher(s).matches()) {
          lastValid = s.toString();
        } else {
          // Rejects the edit by replacing the whole text with the last matching value.
          s.replace(0, s.length(), lastValid);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    // The watcher is already attached, so this prefill also goes through the namePattern check; a
    // gateway that fails it is rolled back to lastValid, which is still empty at this point.
    String defaultAddress = target.gateway;
    if (defaultAddress != null && !defaultAddress.isEmpty()) {
      address.setText(defaultAddress);
    }

    return root;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Removes the title bar, and has to be requested before the dialog's content is set.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  /**
   * Runs a ping set and shows the results in the UI.
   */
  public final void startPing(String targetAddress) {
    final View view = getView();
    // getView is null before onCreateView and after the view is destroyed, so a call at those
    // times is ignored.
    if (view == null) {
      return;
    }

    final TextView resultView = view.findViewById(R.id.ping_results);
    resultView.setVisibility(View.VISIBLE);
    resultView.setTextColor(Color.GRAY);
    resultView.setText(R.string.pinging);

    final Button button = view.findViewById(R.id.ping_button);
    // Stays disabled until PingResultUpdate re-enables it, which keeps this button from starting
    // overlapping pings.
    button.setEnabled(false);

    // runPing blocks until the ping process ends, so it runs on a new thread instead of the UI
    // thread.
    new Thread(new PingTask(this, targetAddress, button, resultView)).start();
  }

  /**
   * Records the traffic of the entered address and port for this NetworkDevice to files.
   */
  public final void startRecording() {
    final View view = getView();
    if (view == null) {
      return;
    }

    final EditText portView = view.findViewById(R.id.port);
    final EditText addressView = view.findViewById(R.id.address);

    // The MMM field with Locale.US writes the month as a three-letter English abbreviation; the
    // .raw and .idx files share this timestamped prefix.
    final SimpleDateFormat sdf =
        new SimpleDateFormat("yyyyMMMdd_HHmmss", Locale.US);
    File recordingDirectory =
        new File(Environment.getExternalStorageDirectory().getPath()
            + File.separatorChar + "networkrecordings");

    // mkdir returns false when the directory already exists as well as when creation fails, so in
    // both cases the method logs and carries on.
    boolean success = recordingDirectory.mkdir();
    if (!success) {
      Log.e(TAG, "error creating a directory");
    }

    String filePrefix = "rec_" + sdf.format(System.currentTimeMillis());
    File recordingFileName = new File(recordingDirectory, filePrefix + ".raw");
    File indexFileName = new File(recordingDirectory, filePrefix + ".idx");
    int port;
    try {
      // Any parse failure, such as empty or non-numeric text or a value beyond int range, shows a
      // toast and returns before any thread starts.
      port = Integer.parseInt(portView.getText().toString());
    } catch (Exception e) {
      showToast("Failed to use port" + portView.getText());
      return;
    }
    String address = addressView.getText().toString();
    // An empty address falls back to a fixed multicast group address.
    if (address.isEmpty()) {
      address = "239.255.0.1";
    }

    NetInterface iface = NetInterfaceUtils.getInterfaceFor(target);
    // Recording needs a platform NetworkInterface; without one the user only gets a toast.
    if (iface != null && iface.getNetworkInterface() != null) {
      RecordingTask task = new RecordingTask(
          address,
          port,
          iface.getNetworkInterface(),
          recordingFileName,
          indexFileName,
          view);
      (new Thread(task)).start();
    } else {
      showToast("Unable to attach to NetworkInterface");
    }
  }

  private void showToast(String text) {
     // Every message is also logged as an error under the tag "END".
     Log.e("END",text);
     Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
     toast.show();
   }

  /**
   * Returns the NetInterface that matches a NetworkDevice.
   *
   * May return null if no match is found.
   */
  public static NetInterface findInterface(NetworkDevice device) {
    try {
      for (NetInterface iface : NetInterface.getAll()) {
        // Interfaces that report no MAC address cannot match the device and are skipped.
        if (NetInterfaceUtils.getMacAddress(iface) == null) {
          continue;
        }
        String macAddress = NetInterfaceUtils.getMacAddress(iface);
        // MAC addresses are compared ignoring case, so "AA:BB…" matches "aa:bb…"; the first
        // matching interface is returned.
        if (macAddress != null && macAddress.equalsIgnoreCase(device.macAddress)) {
          return iface;
        }
      }
    } catch (SocketException error) {
      // An enumeration error is logged and treated as no match, so null is returned.
      Log.d(TAG, "error", error);
    }
    return null;
  }

  /**
   * Runs ping with the given packet count and returns its summary, or an empty string when no
   * reply came back or the process could not be run; it blocks until ping exits, so callers must
   * keep it off the UI thread.
   */
  public final String runPing(String targetAddress, int packets) {
    NetInterface iface = findInterface(target);
    Reader stream = null;
    try {
      Process pingProcess;
      // The rooted path runs ping through su so that it can be bound to the matched interface by
      // its display name.
      if (iface != null && FileUtils.hasWorkingSu()) {
        // We're rooted, so filter ping using the "-I" field.
        String displayName = iface.getDisplayName();
        pingProcess = Runtime.getRuntime().exec(new String[]{"su", "-c",
            "/system/bin/ping -c " + packets + " -I " + displayName + " " + targetAddress});
      } else {
        // Not rooted or no matching interface, so we can't set the interface. Just ping the address.
        pingProcess = Runtime.getRuntime().exec(
            "/system/bin/ping -c " + packets + " " + targetAddress);
      }
      stream = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
      char[] buffer = new char[4096];
      StringBuilder output = new StringBuilder();
      int len;
      // read returns -1 at end of stream, which ends the loop once ping closes its output.
      while ((len = stream.read(buffer)) > 0) {
        output.append(buffer, 0, len);
      }
      String result = output.toString();
      // A summary such as "4 packets transmitted, 0 received" maps to the empty string, which
      // PingResultUpdate shows as a failure.
      if (result.contains("0 received")) {
        result = "";
      } else if (result.contains("---")) {
        // Otherwise everything from the first "---" onward, the statistics block, is kept and
        // trimmed; output without "---" is returned whole.
        result = result.substring(result.indexOf("---")).trim();
      }

      return result;

    } catch (IOException e) {
      Log.d(TAG, "error", e);
    } finally {
      // The reader is closed on every path, including after the result has been returned.
      FileUtils.closeQuietly(stream);
    }
    return "";
  }
}
