/*
 * Drives CustomView against a local MockWebServer. Each test shows the view in a fresh Activity
 * and records every listener report as a string. poll() queues one JSON settings reply, advances
 * the main looper by one 60-second poll period so the view sends its request, and waits until a
 * report or log line shows the reply was handled. The tests cover the layout, which replies
 * produce onObjectReady, the interval and list the view keeps, the pause while the view is
 * detached, and how getNext steps through the list in loop and random mode.
 */
package com.selnodex.adframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomViewTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Each entry is "ready" or "next", then the media kind, the URL and the scale, separated by
     * spaces; the random-mode test splits on spaces and compares index 2, the URL.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private String base;
    private CustomView view;

    @Before
    public void showView() throws Exception {
        // Port 0 lets the system choose a free port, so base and the view are built from the port
        // the server actually got.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CustomView(activity, null, 0, "http://127.0.0.1", String.valueOf(server.getPort()), "lobby");
        activity.setContentView(view);
        view.setCustomObjectListener(new CustomView.MyCustomObjectListener() {
            @Override
            public void onObjectReady(String first, String path, int scale) {
                reports.add("ready " + first + " " + path + " " + scale);
            }

            @Override
            public void onPlayNext(String next, String path, int scale) {
                reports.add("next " + next + " " + path + " " + scale);
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * For example, settings("0", 2, "a.png") gives one object with play_mode 0, image_interval 2
     * and module_play_list "a.png"; playMode is inserted raw, so passing "\"1\"" turns it into a
     * JSON string.
     */
    private static String settings(String playMode, int interval, String list) {
        return "[{\"play_mode\": " + playMode + ", \"image_scale_type\": 1, \"video_scale_type\": 2, \"image_interval\": "
                + interval + ", \"module_play_list\": \"" + list + "\"}]";
    }

    /** Lets one poll period pass with this reply, then waits (bounded) until the view has handled it. */
    private RecordedRequest poll(String reply, BooleanSupplier handled) throws Exception {
        server.enqueue(new MockResponse().setBody(reply));
        // Runs every main-looper task due within the next 60 seconds, which lets the view's poll
        // fire once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // takeRequest returns null if no request arrives within 5 seconds.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // Waits at most 200 × 25 ms = 5 seconds for handled, then returns anyway and leaves the
        // failure to the caller's assertions.
        for (int i = 0; i < 200 && !handled.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        return request;
    }

    private static boolean logged(String text) {
        // Matches a substring of any message logged under CustomView's class name as the tag.
        return ShadowLog.getLogsForTag(CustomView.class.getName()).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void showsBlackFrameWithImageAndVideoViews() {
        RelativeLayout frame = view.findViewById(R.id.mainRelativeLayout);
        assertEquals(Color.BLACK, ((ColorDrawable) frame.getBackground()).getColor());
        assertTrue(view.findViewById(R.id.imageViewFrame1) instanceof ImageView);
        VideoView video = view.findViewById(R.id.videoViewFrame);
        // Touches are swallowed, so the media controls never show.
        assertTrue(video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    @Test
    public void changedSettingsReportFirstItem() throws Exception {
        // The list "intro.mp4,logo.png" starts with a video, so the first report uses the videos
        // path and video_scale_type 2.
        RecordedRequest request = poll(settings("0", 2, "intro.mp4,logo.png"), () -> reports.size() == 1);
        assertEquals("/getModuleSetting", request.getPath());
        assertEquals("{\"module_uid\":\"lobby\"}", request.getBody().readUtf8());
        assertEquals(List.of("ready video " + base + "/uploads/videos/intro.mp4 2"), reports);
        // image_interval 2 appears only in getCurrentImageInterval, while getImageInterval keeps
        // 15000.
        assertEquals(15000, view.getImageInterval());
        assertEquals(2, view.getCurrentImageInterval());

        // The same items in a new order count as changed, and logo.png, an image, is reported with
        // image_scale_type 1.
        poll(settings("0", 2, "logo.png,intro.mp4"), () -> reports.size() == 2);
        assertEquals("ready image " + base + "/uploads/images/logo.png 1", reports.get(1));
    }

    @Test
    public void sameSettingsReportNothingUnlessConnectRecovery() throws Exception {
        String same = settings("0", 1, "intro.mp4,logo.png");
        poll(same, () -> reports.size() == 1);
        // An unchanged reply is handled only by the "remain the same" log line and adds no report.
        poll(same, () -> logged("remain the same"));
        assertEquals(1, reports.size());

        // With connect recovery set, the same reply is reported again, identical to the first
        // report.
        view.setConnectRecovery(true);
        poll(same, () -> reports.size() == 2);
        assertEquals(reports.get(0), reports.get(1));
    }

    @Test
    public void replyWithQuotedNumbersChangesNothing() throws Exception {
        poll(settings("0", 2, "intro.mp4,logo.png"), () -> reports.size() == 1);
        // A quoted play_mode makes the view log a ClassCastException and keep the previous
        // interval and list.
        poll(settings("\"1\"", 3, "other.png"), () -> logged("ClassCastException"));
        assertEquals(1, reports.size());
        assertEquals(2, view.getCurrentImageInterval());
        assertEquals(Arrays.asList("intro.mp4", "logo.png"), view.getMixList());
    }

    @Test
    public void removedViewStopsPollingUntilAddedAgain() throws Exception {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        // 180 seconds is three poll periods, and no request arrives while the view is detached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        // Re-attaching the view brings its polling back.
        parent.addView(view);
        assertNotNull(poll(settings("0", 1, "a.png"), () -> reports.size() == 1));
    }

    @Test
    public void getNextWrapsAroundInLoopMode() throws Exception {
        // Starting from a.png, the three getNext calls give b.mp4 as a video with scale 2, then
        // c.png, and then wrap around to a.png.
        poll(settings("0", 1, "a.png,b.mp4,c.png"), () -> reports.size() == 1);
        view.getNext();
        view.getNext();
        view.getNext();
        assertEquals(List.of("next video " + base + "/uploads/videos/b.mp4 2", "next image " + base + "/uploads/images/c.png 1",
                "next image " + base + "/uploads/images/a.png 1"), reports.subList(1, 4));
    }

    @Test
    public void getNextNeverRepeatsInRandomMode() throws Exception {
        // Random mode with three items, checked over 30 steps, never reports the same URL twice in
        // a row.
        poll(settings("1", 1, "a.png,b.png,c.png"), () -> reports.size() == 1);
        for (int i = 0; i < 30; i++) {
            view.getNext();
        }
        for (int i = 1; i < reports.size(); i++) {
            assertNotEquals(reports.get(i - 1).split(" ")[2], reports.get(i).split(" ")[2]);
        }
    }
}
