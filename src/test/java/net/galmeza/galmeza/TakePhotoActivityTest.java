package net.galmeza.galmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import example.photobooth.PhotoBooth;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoActivityTest {
    /**
     * Both paths are matched exactly when counting, so a stream and a snapshot are counted apart.
     */
    private static final String STREAM = "/local/galmeza/galmeza.cgi?resource=stream&apikey=YOUR_CAMERA_API_KEY";
    private static final String SNAPSHOT = "/local/galmeza/galmeza.cgi?resource=snapshot&apikey=YOUR_CAMERA_API_KEY";

    private PhotoBooth booth;
    private GalmeZa app;
    private ActivityController<TakePhotoActivity> controller;
    private TakePhotoActivity activity;
    private HttpServer camera;

    @Before
    public void setUp() throws Exception {
        booth = Helpers.booth();
        app = Helpers.scanned(Helpers.info());
    }

    @After
    public void tearDown() {
        // Tests that stop the screen themselves set controller to null so it is not stopped twice.
        if (controller != null) {
            controller.pause().stop();
        }
        if (camera != null) {
            // A zero delay closes the server at once, without waiting for open exchanges.
            camera.stop(0);
        }
        booth.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(TakePhotoActivity.class).setup();
        activity = controller.get();
    }

    private boolean enabled(int button) {
        return activity.findViewById(button).isEnabled();
    }

    private long count(String request) {
        return booth.requests.stream().filter(request::equals).count();
    }

    /** The last frame the player decoded and has not drawn: its surface never exists here. */
    private Bitmap frame() {
        Object renderer = ReflectionHelpers.getField(activity.findViewById(R.id.player), "renderer");
        // Null until the player has made its renderer, and the bitmap stays null until a frame is
        // decoded.
        return renderer == null ? null : ReflectionHelpers.getField(renderer, "bitmap");
    }

    private void streaming() throws Exception {
        // Streaming means a decoded frame, both shot buttons on, share off and the take-photo
        // instruction.
        Helpers.waitFor(() -> frame() != null);
        assertTrue(enabled(R.id.take_photo));
        assertTrue(enabled(R.id.timed_photo));
        assertFalse(enabled(R.id.share));
        assertEquals(activity.getString(R.string.instruction_take_photo),
                ((TextView) activity.findViewById(R.id.instruction)).getText().toString());
    }

    private Bitmap takePhoto() throws Exception {
        activity.findViewById(R.id.take_photo).performClick();
        // Share turns on once the photo is done, and the private photo field then holds it.
        Helpers.waitFor(() -> enabled(R.id.share));
        return ReflectionHelpers.getField(activity, "photo");
    }

    /** Back on the photo, a moment later, as a person would: the camera serves one stream at a time. */
    private void back() throws Exception {
        Helpers.runFor(1000);
        activity.onBackPressed();
    }

    private void alert(String message, int neutral) {
        AlertDialog alert = Helpers.alert();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // Checks the message and the neutral button's label, which tells the kind of recovery
        // offered.
        assertEquals(activity.getString(neutral), alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    /** Starts streaming while another viewer holds the camera's one stream; returns that viewer's. */
    private InputStream busyCamera() throws Exception {
        // A 1000-frame stream keeps the other viewer on the camera throughout the test; its
        // request is the 1 in every later count of 1 plus the screen's requests.
        booth.streamFrames = 1000;
        InputStream other = new URL("http://127.0.0.1" + STREAM).openConnection().getInputStream();
        // Joining before start means the screen streams at once and meets the busy camera.
        Helpers.joinWifi(Helpers.SSID);
        start();
        Helpers.waitFor(() -> Helpers.alert() != null);
        return other;
    }

    /** Streams, on the camera's Wi-Fi, from a camera on port 8081 that answers as the handler does. */
    private void streamFrom(HttpHandler handler) throws Exception {
        camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
        camera.createContext("/", handler);
        camera.start();
        // The port goes into ip_address, so the screen's URLs reach this server rather than the
        // booth.
        app.camera.ip_address = "127.0.0.1:8081";
        Helpers.joinWifi(Helpers.SSID);
        start();
    }

    /** The camera's picture, then the customer logo drawn onto it at the given place and size. */
    private static void assertLogo(Bitmap photo, String logo) {
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        String[] drawn = shadowOf(photo).getDescription().split("\n");
        assertTrue(drawn[1], drawn[1].startsWith("Bitmap for "));
        assertEquals(logo, drawn[2]);
    }

    @Test
    public void joinsTheCameraWifiThenStreams() throws Exception {
        start();
        // Not on the camera's Wi-Fi yet, so a progress dialog waits and nothing is requested.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(booth.requests.isEmpty());

        Helpers.joinWifi(Helpers.SSID);
        streaming();
        assertFalse(progress.isShowing());
        assertEquals(STREAM, booth.requests.get(0));
    }

    @Test
    public void onTheCameraWifiAlreadyStreamsWithoutWaiting() throws Exception {
        Helpers.joinWifi(Helpers.SSID);
        start();
        // Already on the SSID, connectToWifi returns null, so no waiting dialog is ever shown.
        assertNull(ShadowDialog.getLatestDialog());
        streaming();
    }

    @Test
    public void wifiThatNeverJoinsOffersRetry() throws Exception {
        start();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Advances the main looper 30 s, which runs WifiConnect's timeout: the waiting dialog
        // closes and an alert naming the SSID offers retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        alert(String.format(activity.getString(R.string.error_alert_body_failed_wifi_connect), Helpers.SSID),
                R.string.error_alert_button_retry);
        assertFalse(waiting.isShowing());

        Helpers.alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry starts a new join, shown by a fresh waiting dialog.
        assertNotSame(waiting, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wifiThatCannotBeAddedFailsAtOnce() throws Exception {
        // addNetwork now fails, so WifiConnect reports failure during start, without any timeout;
        // idling delivers that message.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure();
        start();
        shadowOf(Looper.getMainLooper()).idle();
        alert(String.format(activity.getString(R.string.error_alert_body_failed_wifi_connect), Helpers.SSID),
                R.string.error_alert_button_retry);
    }

    @Test
    public void busyCameraOffersToConnectNowOrRetriesLater() throws Exception {
        InputStream other = busyCamera();
        AlertDialog busy = Helpers.alert();
        alert(activity.getString(R.string.error_alert_body_failed_camera_connect_stream_unavailable), R.string.error_alert_button_connect_now);
        assertFalse(enabled(R.id.take_photo));

        // Connect now tries again at once, and finds the camera still busy
        busy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Helpers.waitFor(() -> Helpers.alert() != busy);
        alert(activity.getString(R.string.error_alert_body_failed_camera_connect_stream_unavailable), R.string.error_alert_button_connect_now);
        // Three stream requests so far: the other viewer's, the screen's first, and the one made
        // by Connect now.
        assertEquals(1 + 2, count(STREAM));

        // OK tries again 15 s later, when the other viewer has gone
        booth.streamFrames = 40;
        long ok = Helpers.now();
        Helpers.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Frees the camera before the retry, so the retry gets the stream.
        other.close();
        // The fourth request, 1 + 3, must come at least 15 s of wall clock after OK.
        Helpers.waitFor(() -> count(STREAM) == 1 + 3);
        assertTrue(Helpers.now() - ok >= 15000);
        streaming();
    }

    @Test
    public void leavingTheBusyCameraDropsTheLaterRetry() throws Exception {
        InputStream other = busyCamera();
        Helpers.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets OK's handling run, which schedules the retry 15 s later, before the screen
        // is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        other.close();
        controller.pause().stop();
        controller = null;
        Dialog last = ShadowDialog.getLatestDialog();
        // 16 s passes the 15 s retry: still only two stream requests and no new dialog, so
        // stopping the screen dropped the retry.
        Helpers.runFor(16000);
        assertEquals(1 + 1, count(STREAM));
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void streamStoppedWhileConnectingDrawsNothing() throws Exception {
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        byte[] logo = Files.readAllBytes(Paths.get("stubs/photobooth/logo.png"));
        try {
            streamFrom(exchange -> {
                // Counting down asked shows the screen's request reached this server; the handler
                // then holds its answer until the screen is stopped.
                asked.countDown();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    // stopped
                }
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                // The answer is one part with a Content-Length and the logo's bytes, enough for a
                // frame if the screen still read it.
                out.write(("--frame\r\nContent-Length: " + logo.length + "\r\n\r\n").getBytes());
                out.write(logo);
                exchange.close();
            });
            assertTrue(asked.await(20, TimeUnit.SECONDS));
            controller.pause().stop();
            controller = null;
            answer.countDown();
            Helpers.runFor(1500);
            assertNull(frame());
        } finally {
            // Releases the handler even when an assertion fails, so the server thread is not left
            // waiting.
            answer.countDown();
        }
    }

    @Test
    public void streamThatStopsOffersReconnect() throws Exception {
        // The stream ends after 3 frames, which the screen reports as a timeout offering
        // Reconnect.
        booth.streamFrames = 3;
        Helpers.joinWifi(Helpers.SSID);
        start();
        Helpers.waitFor(() -> Helpers.alert() != null);
        alert(activity.getString(R.string.error_alert_body_timeout), R.string.error_alert_button_reconnect);
        assertEquals(activity.getString(R.string.error_alert_title_timeout), shadowOf(Helpers.alert()).getTitle().toString());

        booth.streamFrames = 40;
        Helpers.alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs main-looper tasks due within the next second, then waits for the reconnect's stream
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Helpers.waitFor(() -> count(STREAM) == 2);
    }

    @Test
    public void partWithoutContentLengthEndsInTheErrorAlert() throws Exception {
        streamFrom(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The part has headers but no Content-Length, and the connection stays open 3 s with
            // nothing more.
            out.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
            out.flush();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // stopped
            }
            exchange.close();
        });
        Helpers.waitFor(() -> Helpers.alert() != null);
        assertEquals(activity.getString(R.string.error_alert_body_failed_camera_connect),
                shadowOf(Helpers.alert()).getMessage().toString());
        Helpers.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoGetsTheLogoAndTheTaglineBar() throws Exception {
        Helpers.joinWifi(Helpers.SSID);
        start();
        streaming();
        Bitmap photo = takePhoto();
        // Taking a photo vibrates 300 ms, plays the shutter sound and fetches one snapshot; both
        // shot buttons turn off and the instruction asks to share.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(activity, "pool")).wasResourcePlayed(R.raw.camera_shutter));
        assertEquals(1, count(SNAPSHOT));
        assertFalse(enabled(R.id.take_photo));
        assertFalse(enabled(R.id.timed_photo));
        assertEquals(activity.getString(R.string.instruction_share),
                ((TextView) activity.findViewById(R.id.instruction)).getText().toString());

        // The 100x50 logo is drawn at 250x125, the same 2:1 shape, with its right edge at 380 +
        // 250 = 630, 10 px inside the 640 width; its bottom at 305 + 125 = 430 leaves the lowest
        // 50 px below it.
        assertLogo(photo, "Bitmap at (380,305) with height=125 and width=250 taken from Rect(0, 0 - 100, 50)");
    }

    @Test
    public void photoWithoutTaglineKeepsItsBottomEdge() throws Exception {
        // A tagline of only spaces counts as none: the logo moves down 40 px to 345, so its bottom
        // at 470 sits 10 px above the 480 edge, as on the right.
        app.camera.info.put("site", new org.json.JSONObject().put("tagline", "  "));
        Helpers.joinWifi(Helpers.SSID);
        start();
        streaming();
        Bitmap photo = takePhoto();
        assertLogo(photo, "Bitmap at (380,345) with height=125 and width=250 taken from Rect(0, 0 - 100, 50)");
    }

    @Test
    public void photoWithoutStoredLogoKeepsThePictureAlone() throws Exception {
        // Points the logo at a URL nothing was stored for, so the picture is drawn without a logo.
        app.camera.info.getJSONObject("customer").put("logo", "http://photobooth.example/logo/none.png");
        Helpers.joinWifi(Helpers.SSID);
        start();
        streaming();
        String drawn = shadowOf(takePhoto()).getDescription();
        assertTrue(drawn, drawn.contains("Bitmap for ") && !drawn.contains("Bitmap at"));
    }

    @Test
    public void timerTakesThePhotoOnceAfterTheCountdown() throws Exception {
        Helpers.joinWifi(Helpers.SSID);
        start();
        streaming();
        android.media.SoundPool pool = ReflectionHelpers.getField(activity, "pool");
        long pressed = Helpers.now();
        activity.findViewById(R.id.timed_photo).performClick();
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.timer_beep).size());
        // One beep from the first press; after 2 s a second press must neither take a photo nor
        // start another countdown.
        Helpers.runFor(2000);
        activity.findViewById(R.id.timed_photo).performClick();
        assertEquals(0, count(SNAPSHOT));

        Helpers.waitFor(() -> enabled(R.id.share));
        long taken = Helpers.now() - pressed;
        // The photo comes 4.5 to 6 s after the first press, after three beeps in all, with one
        // snapshot.
        assertTrue(taken + " ms", taken >= 4500 && taken < 6000);
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.timer_beep).size());
        assertEquals(1, count(SNAPSHOT));
    }

    @Test
    public void manualShotCancelsTheCountdown() throws Exception {
        Helpers.joinWifi(Helpers.SSID);
        start();
        streaming();
        long pressed = Helpers.now();
        activity.findViewById(R.id.timed_photo).performClick();
        takePhoto();
        back();
        streaming();
        // Waiting past 5.5 s from the timed press gives the countdown time to have fired, yet only
        // the manual snapshot was taken.
        Helpers.waitFor(() -> Helpers.now() - pressed > 5500);
        assertEquals(1, count(SNAPSHOT));
        assertTrue(enabled(R.id.take_photo));
    }

    @Test
    public void backDiscardsThePhotoThenLeavesTheCameraWifi() throws Exception {
        // Starts before joining, so the screen goes through the waiting path first.
        start();
        Helpers.joinWifi(Helpers.SSID);
        streaming();
        takePhoto();

        back();
        streaming();
        // Back on a photo discards it and reopens the stream, a second stream request, without
        // leaving.
        assertEquals(2, count(STREAM));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back while streaming leaves the screen and forgets the camera network it added.
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().isEmpty());
    }
}
