/*
 * Tests the share screen under Robolectric. setUp puts booth-1's camera and a blank 640x480 photo
 * in the application, and clears the Facebook library's active session so no login carries over
 * between tests. Graph requests are checked through the trimmed log lines under the
 * FacebookRequest tag. Gallery saves are checked through output streams registered with the shadow
 * content resolver for the first inserted image. One test instead runs from the take-photo screen,
 * over the booth server, to the share screen and back.
 */
package net.galmeza.galmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.facebook.Session;

import example.photobooth.PhotoBooth;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private GalmeZa app;
    private ShareActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Helpers.scanned(Helpers.info());
        app.photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // Clears the library's static active field by reflection, so the name must match that
        // library's field.
        ReflectionHelpers.setStaticField(Session.class, "active", null);
    }

    private void start() {
        activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
    }

    private Switch facebook() {
        return activity.findViewById(R.id.switch_share_facebook);
    }

    private Switch local() {
        return activity.findViewById(R.id.switch_share_locally);
    }

    private void share() {
        activity.findViewById(R.id.button_share).performClick();
    }

    private List<String> graphLog() {
        // The first line is the request, such as POST /me/photos; the lines after it name each
        // parameter.
        return ShadowLog.getLogsForTag("FacebookRequest").stream().map(log -> log.msg.trim()).collect(Collectors.toList());
    }

    @Test
    public void shareLeavesTheCameraWifiForTheShareScreenAndComesBackToTheStream() throws Exception {
        PhotoBooth booth = Helpers.booth();
        try {
            ActivityController<TakePhotoActivity> take = Robolectric.buildActivity(TakePhotoActivity.class).setup();
            // The phone joins the camera's Wi-Fi as soon as the take screen waits for it, and the
            // stream that follows enables take_photo.
            Helpers.joinWifi(Helpers.SSID);
            Helpers.waitFor(() -> take.get().findViewById(R.id.take_photo).isEnabled());
            take.get().findViewById(R.id.take_photo).performClick();
            Helpers.waitFor(() -> take.get().findViewById(R.id.share).isEnabled());
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // The one configured network is the one this app added to join the camera.
            assertEquals(1, wifi.getConfiguredNetworks().size());

            take.get().findViewById(R.id.share).performClick();
            // Tapping share forgets that network at once, before the share screen has even been
            // built.
            assertTrue(wifi.getConfiguredNetworks().isEmpty());
            ShadowActivity.IntentForResult started = shadowOf(take.get()).getNextStartedActivityForResult();
            assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
            // Covers the take screen as the share screen's start would.
            take.pause().stop();

            activity = Robolectric.buildActivity(ShareActivity.class, started.intent).setup().get();
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.container)).getDrawable()).getBitmap();
            // The share screen shows the very bitmap the take screen holds, not a copy.
            assertSame(ReflectionHelpers.getField(take.get(), "photo"), shown);
            assertFalse(activity.findViewById(R.id.button_share).isEnabled());
            local().performClick();
            assertTrue(activity.findViewById(R.id.button_share).isEnabled());
            local().performClick();
            // Share stays disabled unless a target is switched on, checked by turning the local
            // switch on and off.
            assertFalse(activity.findViewById(R.id.button_share).isEnabled());

            // back a moment later, as a person would: the camera serves one stream at a time
            Helpers.runFor(1000);
            activity.finish();
            take.restart().start();
            // Returning cancelled from the share request makes the take screen reopen the stream,
            // so the booth sees its second stream request.
            shadowOf(take.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            take.resume();
            Helpers.waitFor(() -> booth.requests.stream().filter(r -> r.contains("resource=stream")).count() == 2);
            assertTrue(take.get().findViewById(R.id.take_photo).isEnabled());
            take.pause().stop();
        } finally {
            // This class has no tearDown, so the booth started here is stopped here.
            booth.stop();
        }
    }

    @Test
    public void facebookLogsInThenPostsThePhotoWithMessageAndPlace() throws Exception {
        start();
        facebook().performClick();
        // The switch stays off until the login's result runs on the main looper; then it is on,
        // with publish_actions granted and share enabled.
        assertFalse(facebook().isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(facebook().isChecked());
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertTrue(activity.findViewById(R.id.button_share).isEnabled());

        ((EditText) activity.findViewById(R.id.share_message)).setText("Hello");
        share();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> log = graphLog();
        assertEquals("POST /me/photos", log.get(0));
        // The photo goes as a source parameter with a positive value, and the message and place
        // parameters follow.
        assertTrue(log.get(1), log.get(1).matches("source: [1-9]\\d*"));
        assertTrue(log.containsAll(List.of("message: 5", "place: 15")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookErrorIsShownAndTheScreenStays() throws Exception {
        start();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
        // Opening a session without asking for publish rights turns the switch on at once, but the
        // post then fails before any graph request, with the library's message in an alert and the
        // screen left open.
        Session.openActiveSession(activity, true, (session, state, exception) -> { });
        shadowOf(Looper.getMainLooper()).idle();
        facebook().performClick();
        assertTrue(facebook().isChecked());

        share();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(graphLog().isEmpty());
        assertEquals("The publish_actions permission is required to post.", shadowOf(Helpers.alert()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void galleryGetsThePhotoAndARescan() throws Exception {
        start();
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written for the first image inserted land in saved.
        media.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        local().performClick();
        share();
        Helpers.waitFor(() -> activity.isFinishing());

        List<ShadowContentResolver.InsertStatement> inserts = media.getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        // Android 10 and later keep the title as the display name and drop the description
        assertEquals("Social Camera", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertTrue(saved.size() > 0);
        // The entry is written while pending and then updated with IS_PENDING 0 so it shows in the
        // gallery; a media-mounted broadcast also goes out.
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())));
    }

    @Test
    public void bothTargetsCloseTheScreenOnlyWhenBothAreDone() throws Exception {
        start();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
        // The callback asks for publish_actions as soon as the session opens, so both targets can
        // be switched on.
        Session.openActiveSession(activity, true, (session, state, exception) -> session.requestNewPublishPermissions(
                new Session.NewPermissionsRequest(activity, List.of("publish_actions"))));
        shadowOf(Looper.getMainLooper()).idle();
        facebook().performClick();
        local().performClick();
        share();
        // Facebook completes first: its answer was queued before the gallery save could be
        while (ReflectionHelpers.<Boolean>getField(activity, "facebookSharing")) {
            // Runs main-looper tasks one at a time until the Facebook post is marked done, then
            // checks the screen still waits for the gallery save.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(activity.isFinishing());
        Helpers.waitFor(() -> activity.isFinishing());
        assertEquals("POST /me/photos", graphLog().get(0));
        // Both targets ran: one graph post and one gallery insert.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
