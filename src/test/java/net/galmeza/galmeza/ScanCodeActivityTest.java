/*
 * Drives the scan screen under Robolectric from the launcher intent, with or without a back
 * camera, and hands preview frames holding QR codes to the camera's registered preview callback.
 * Each test then checks what the screen does with the code: the instruction text, vibration,
 * camera info fetched from the booth server and cached in shared preferences, the logo download,
 * the take-photo screen started for a result, or an alert. Every test gets its own booth server
 * from setUp. The paths that server handled are read from booth.requests in order.
 */
package net.galmeza.galmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import example.photobooth.PhotoBooth;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeActivityTest {
    private PhotoBooth booth;
    private ActivityController<? extends android.app.Activity> controller;
    private ScanCodeActivity activity;

    @Before
    public void setUp() throws Exception {
        booth = Helpers.booth();
    }

    @After
    public void tearDown() {
        booth.stop();
    }

    private void start(boolean camera) throws Exception {
        // With camera true, Launch.start registers back-camera info with ShadowCamera before
        // setup, so the screen can open a camera and add its preview.
        controller = Launch.start(camera);
        activity = (ScanCodeActivity) controller.get();
    }

    private Camera camera() {
        // Reads the screen's private camera field by reflection, so renaming that field breaks
        // every test that scans.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private void scan(String identifier) throws Exception {
        shadowOf(camera()).invokePreviewCallback(Helpers.frame("http://photobooth.example/camera/" + identifier + "/127.0.0.1"));
    }

    private String instruction() {
        return ((TextView) activity.findViewById(R.id.instruction)).getText().toString();
    }

    private SharedPreferences preferences() {
        // The preferences name must match the screen's own; cached info sits under the identifier,
        // with its time under the identifier plus -cache-date.
        return activity.getSharedPreferences("GalmeZaPreferences", Context.MODE_PRIVATE);
    }

    private ShadowActivity.IntentForResult waitForTakePhoto() throws Exception {
        // Peek leaves the started intent in place, so the get that follows returns it; waitFor
        // idles the main looper and fails after 20 s of wall clock.
        Helpers.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startsFromTheLauncherWithTheCameraPreview() throws Exception {
        start(true);
        FrameLayout frame = activity.findViewById(R.id.qrcamera);
        assertEquals(1, frame.getChildCount());
        QRCamera preview = (QRCamera) frame.getChildAt(0);
        assertEquals(activity.getString(R.string.instruction_scan_social_camera_qr_code), instruction());
        TextView version = activity.findViewById(R.id.version);
        assertEquals("1.3", version.getText().toString());
        assertEquals(View.INVISIBLE, version.getVisibility());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));

        // the preview's surface becomes the camera's display, and its change restarts the preview
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The shadow's surface holder does not report creation by itself, so each registered
        // callback is told, which makes QRCamera set the holder as the preview display.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Stopping first means isPreviewing below can only be true because surfaceChanged
        // restarted the preview.
        camera().stopPreview();
        holder.emitSurfaceChanged(0, 640, 480);
        assertSame(holder, shadowOf(camera()).getPreviewDisplay());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void withoutCameraShowsJustTheInstruction() throws Exception {
        start(false);
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.qrcamera)).getChildCount());
        assertEquals(activity.getString(R.string.instruction_scan_social_camera_qr_code), instruction());
    }

    @Test
    public void startingAgainDropsTheWifiOfTheEarlierCamera() throws Exception {
        GalmeZa app = (GalmeZa) RuntimeEnvironment.getApplication();
        app.camera = new CameraInfo();
        app.camera.ssid = "GalmeZa-Booth-1";
        // The phone is not on this SSID, so connectToWifi adds an open network and returns a
        // WifiConnect whose timeout is posted on this main-looper handler.
        assertNotNull(WifiConnect.connectToWifi(app, new Handler(), app.camera.ssid));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, wifi.getConfiguredNetworks().size());

        start(true);
        // Starting the scan screen must forget the network added above, leaving the list empty.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void goodCodeFetchesAndKeepsTheCameraInfo() throws Exception {
        start(true);
        scan("booth-1");
        // A code from photobooth.example vibrates for 300 ms and switches the instruction before
        // any download finishes.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(activity.getString(R.string.instruction_processing), instruction());

        // The info download runs off the main thread; its result lands in preferences under the
        // identifier.
        Helpers.waitFor(() -> preferences().contains("booth-1"));
        assertEquals("/camera/booth-1/127.0.0.1", booth.requests.get(0));
        assertEquals("GalmeZa-Booth-1", new org.json.JSONObject(preferences().getString("booth-1", null)).getString("ssid"));
        assertTrue(preferences().getLong("booth-1-cache-date", 0) > 0);
        GalmeZa app = (GalmeZa) activity.getApplication();
        assertEquals("booth-1", app.camera.identifier);
        assertEquals("127.0.0.1", app.camera.ip_address);
        assertEquals("GalmeZa-Booth-1", app.camera.ssid);
    }

    @Test
    public void otherCodesAndEmptyFramesKeepScanning() throws Exception {
        start(true);
        shadowOf(camera()).invokePreviewCallback(Helpers.frame(null));
        assertTrue(shadowOf(camera()).isPreviewing());

        // A QR code from another host is ignored: the preview runs on, no camera is set and the
        // booth gets no request.
        shadowOf(camera()).invokePreviewCallback(Helpers.frame("http://elsewhere.example/camera/booth-1/127.0.0.1"));
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(activity.getString(R.string.instruction_scan_social_camera_qr_code), instruction());
        assertNull(((GalmeZa) activity.getApplication()).camera);
        assertTrue(booth.requests.isEmpty());
    }

    @Test
    public void unknownCameraShowsTheCameraInfoAlert() throws Exception {
        start(true);
        // The booth has no info for booth-9, so the download fails and the alert appears while the
        // instruction returns to scanning.
        scan("booth-9");
        Helpers.waitFor(() -> Helpers.alert() != null);
        AlertDialog alert = Helpers.alert();
        assertEquals(activity.getString(R.string.error_alert_body_failed_download_camera_info), shadowOf(alert).getMessage());
        assertEquals(activity.getString(R.string.instruction_scan_social_camera_qr_code), instruction());

        // once the alert is gone, the camera scans again
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dismissal's main-looper work before the next frame, so the screen is back to
        // scanning when booth-1 arrives.
        shadowOf(Looper.getMainLooper()).idle();
        scan("booth-1");
        waitForTakePhoto();
    }

    @Test
    public void cancellingTheDownloadGoesBackToScanning() throws Exception {
        start(true);
        scan("booth-1");
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void logoIsStoredAndTheTakePhotoScreenOpens() throws Exception {
        start(true);
        scan("booth-1");
        ShadowActivity.IntentForResult started = waitForTakePhoto();
        assertEquals(TakePhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is started for a result with request code 11001; the second booth request is
        // the logo named in booth-1's info.
        assertEquals(11001, started.requestCode);
        assertEquals("/logo/logo.png", booth.requests.get(1));
        assertNotNull(LogoStore.getStoredLogoBitmap(Helpers.LOGO, activity));
        // An event containing camera-connect must also have been logged.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.contains("camera-connect")));
        assertEquals(activity.getString(R.string.instruction_scan_social_camera_qr_code), instruction());
    }

    @Test
    public void cachedInfoAndStoredLogoAreUsedForADay() throws Exception {
        start(true);
        scan("booth-1");
        waitForTakePhoto();
        booth.requests.clear();

        // Takes the screen through stop and return, as after coming back from the take-photo
        // screen.
        controller.pause().stop().restart().start().resume();
        // idleFor moves Robolectric's clock, which the app reads as System.currentTimeMillis; 23 h
        // 59 min after caching, the info and logo are both reused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24).minusMinutes(1));
        scan("booth-1");
        // No wait is needed: with both cached, the take-photo screen starts within the preview
        // callback, and the booth sees no request.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(booth.requests.isEmpty());

        controller.pause().stop().restart().start().resume();
        // One more minute makes a full 24 h, so the info is fetched again, but the stored logo is
        // still used, leaving just the info path in requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        scan("booth-1");
        waitForTakePhoto();
        assertEquals(List.of("/camera/booth-1/127.0.0.1"), booth.requests);
    }

    @Test
    public void infoWithoutLogoGoesBackToScanningWithoutAlert() throws Exception {
        start(true);
        scan("booth-2");
        // booth-2's info gets cached, yet no logo is requested, no alert shows and no take-photo
        // screen starts.
        Helpers.waitFor(() -> preferences().contains("booth-2"));
        assertEquals(activity.getString(R.string.instruction_scan_social_camera_qr_code), instruction());
        assertNull(Helpers.alert());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(booth.requests.stream().anyMatch(request -> request.startsWith("/logo")));
    }

    @Test
    public void failedLogoDownloadShowsTheAssetsAlert() throws Exception {
        start(true);
        // Seeds fresh cached info for booth-7 whose logo the booth does not have, so the scan
        // skips the info request and only the logo download fails.
        preferences().edit()
                .putString("booth-7", "{\"customer\": {\"logo\": \"http://photobooth.example/logo/missing.png\"}}")
                .putLong("booth-7-cache-date", System.currentTimeMillis())
                .commit();
        scan("booth-7");
        Helpers.waitFor(() -> Helpers.alert() != null);
        assertEquals(activity.getString(R.string.error_alert_body_failed_download_assets),
                shadowOf(Helpers.alert()).getMessage());
        assertEquals(List.of("/logo/missing.png"), booth.requests);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Helpers.alert().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(camera()).isPreviewing());
    }
}
