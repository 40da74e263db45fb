// Stand-in for the privileged helper app com.ralvaza.samservices (on a device, a command runner the
// network monitor binds to). This stand-in runs nothing: execute() only records and logs each command;
// readOutput() reads the interface's MAC address from /sys/class/net.
package com.ralvaza.samservices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.service.CommandService;

public class SamService extends Service {
    private static final String TAG = "SamService";

    public static final String VERSION = "samservices-stand-in-1.0";

    /** Every {@code command + " " + params} handed to execute(), in order. */
    public static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    private final CommandService.Stub binder = new CommandService.Stub() {
        @Override
        public String getVersion() {
            return VERSION;
        }

        @Override
        public void execute(String command, String params) {
            String line = command + " " + params;
            commands.add(line);
            Log.i(TAG, "recorded (not run): " + line);
        }

        @Override
        public String readOutput(String ifname) {
            if (ifname == null || ifname.isEmpty() || ifname.contains("/")) {
                return null;
            }
            try {
                return new String(Files.readAllBytes(Paths.get("/sys/class/net", ifname, "address")),
                        StandardCharsets.UTF_8).trim();
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
