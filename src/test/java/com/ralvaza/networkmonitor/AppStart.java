/*
 * Launches the whole app under Robolectric and prints what the main screen shows: the visible
 * warnings and one line per configured device. It then renders the window into a 480x800 PNG under
 * target/. It asserts nothing; its output is only printed.
 */
package com.ralvaza.networkmonitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would and prints what the main screen shows; writes
 * target/main-screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The host is prepared in order, with storage, permissions, bound services and a started
        // service, before the activity is launched.
        Host.reset();
        Host.mountStorage(new File("target/sdcard"));
        Host.grantPermissions();
        Host.bindSamServices();
        Host.startService();
        NetworkMonitor screen = Host.launch(new Intent(Host.app(), NetworkMonitor.class)).get();
        // The sleep waits 1.5 s of real time and then runs the queued main-thread work, so the
        // screen reflects whatever finished within that window.
        Thread.sleep(1500);
        Host.idle();

        for (int id : new int[]{R.id.warning, R.id.warningTakServices, R.id.warning_badsu}) {
            TextView warning = screen.findViewById(id);
            // Only the warnings that are currently visible are printed.
            if (warning.getVisibility() == View.VISIBLE) {
                System.out.println("warning: " + warning.getText());
            }
        }
        ListView list = screen.findViewById(R.id.configured_device_list);
        System.out.println("devices: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.name) + " | " + text(row, R.id.interface_name) + " | "
                    + text(row, R.id.ip_address) + " | " + text(row, R.id.hardware_address));
        }

        View root = screen.getWindow().getDecorView();
        // The decor view must be measured and laid out at a fixed size before drawing; otherwise
        // it would draw with zero width and height.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    public static String text(View row, int id) {
        // String.valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
