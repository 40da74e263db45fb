/*
 * Captures UDP traffic for one address and port on a background thread until its dialog view is
 * detached. Each datagram's payload goes back to back into the raw file, and a
 * "time,offset,length" line goes into the index file, so the payloads can be split apart later.
 * Status text reaches the view's result field through the UI thread.
 */
package iface;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralvaza.networkmonitor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

/**
 * Records the datagrams sent to address:port on one interface: the payloads go one after another
 * into the raw file, and the index file gets a line "time,offset,length" for each. Progress shows
 * in the dialog's view; recording stops when that view leaves its window.
 */
public class RecordingTask implements Runnable {
    public static final String TAG = "RecordingTask";

    public final String address;
    public final int port;
    public final NetworkInterface networkInterface;
    public final File rawFile;
    public final File indexFile;
    public final View view;

    public RecordingTask(String address, int port, NetworkInterface networkInterface, File rawFile, File indexFile, View view) {
        this.address = address;
        this.port = port;
        this.networkInterface = networkInterface;
        this.rawFile = rawFile;
        this.indexFile = indexFile;
        this.view = view;
    }

    @Override
    public void run() {
        InetAddress group;
        DatagramSocket socket = null;
        // Only the two files are try-with-resources; the socket is not, so the finally block
        // closes it.
        try (FileOutputStream raw = new FileOutputStream(rawFile); FileWriter index = new FileWriter(indexFile)) {
            group = InetAddress.getByName(address);
            if (group.isMulticastAddress()) {
                MulticastSocket ms = new MulticastSocket(port);
                // A multicast address is joined on the given interface. Any other address is bound
                // locally, which needs it to belong to this device.
                ms.joinGroup(new InetSocketAddress(group, port), networkInterface);
                socket = ms;
            } else {
                socket = new DatagramSocket(new InetSocketAddress(group, port));
            }
            // The half-second timeout wakes receive, so the loop rechecks whether the view is
            // still attached even when nothing arrives.
            socket.setSoTimeout(500);
            byte[] buffer = new byte[65536];
            long offset = 0;
            int count = 0;
            report("recording " + address + ":" + port);
            while (view.isAttachedToWindow()) {
                // A fresh packet is made each time, because receive shrinks a packet's length to
                // the last datagram, and a reused packet would truncate larger later ones.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                raw.write(packet.getData(), packet.getOffset(), packet.getLength());
                raw.flush();
                // The offset is the raw file's size before this payload: datagrams of 100 and 60
                // bytes give lines ending ",0,100" and ",100,60".
                index.write(System.currentTimeMillis() + "," + offset + "," + packet.getLength() + "\n");
                index.flush();
                offset += packet.getLength();
                count++;
                report("recorded " + count + " datagrams, " + offset + " bytes");
            }
        } catch (IOException e) {
            Log.e(TAG, "recording failed", e);
            report("recording failed: " + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public final void report(final String text) {
        final TextView results = view.findViewById(R.id.ping_results);
        // run executes off the UI thread, so the text is changed inside view.post.
        view.post(new Runnable() {
            @Override
            public void run() {
                results.setVisibility(View.VISIBLE);
                results.setText(text);
            }
        });
    }
}
