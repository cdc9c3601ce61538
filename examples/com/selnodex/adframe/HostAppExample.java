// Does the host app's part and no more: puts a CustomView on a screen and prints what it reports.
package com.selnodex.adframe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Host, port and module come from the server, port and module system properties, and the
        // port is passed as its own string rather than inside the server URL.
        CustomView view = new CustomView(activity, null, 0, System.getProperty("server", "http://127.0.0.1"),
                System.getProperty("port", "9523"), System.getProperty("module", "lobby"));
        activity.setContentView(view);
        CountDownLatch ready = new CountDownLatch(1);
        // onObjectReady fires once a settings reply has given the view its first item, and
        // onPlayNext fires for each later item that getNext steps to.
        view.setCustomObjectListener(new CustomView.MyCustomObjectListener() {
            @Override
            public void onObjectReady(String first, String path, int scale) {
                System.out.println("ready: " + first + " " + path + " scale " + scale);
                ready.countDown();
            }

            @Override
            public void onPlayNext(String next, String path, int scale) {
                System.out.println("next: " + next + " " + path + " scale " + scale);
            }
        });
        // The view asks the server once each poll period (60 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Waits up to 10 real seconds after the simulated poll; if no first item has been reported
        // by then, getNext is never called.
        if (!ready.await(10, TimeUnit.SECONDS)) {
            System.out.println("no item");
            return;
        }
        // Integer.getInteger reads the next system property and falls back to 3 when it is absent.
        for (int i = Integer.getInteger("next", 3); i > 0; i--) {
            view.getNext();
        }
    }
}
