package net.galmeza.galmeza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import example.photobooth.PhotoBooth;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The stand-in booth, camera frames holding a QR code, and waiting on background work. */
final class Helpers {
    static final int WIDTH = 640, HEIGHT = 480;

    static final String LOGO = "http://photobooth.example/logo/logo.png";
    static final String SSID = "GalmeZa-Booth-1";

    static PhotoBooth booth() throws IOException {
        PhotoBooth booth = new PhotoBooth(new File("stubs/photobooth"));
        booth.start();
        return booth;
    }

    /** The camera and its stored logo, as a scan of booth-1 with this info leaves them. */
    static GalmeZa scanned(String info) throws Exception {
        GalmeZa app = (GalmeZa) RuntimeEnvironment.getApplication();
        app.camera = new CameraInfo();
        app.camera.url = "http://photobooth.example/camera/booth-1/127.0.0.1";
        app.camera.identifier = "booth-1";
        app.camera.ip_address = "127.0.0.1";
        app.camera.ssid = SSID;
        app.camera.info = new JSONObject(info);
        LogoStore.storeLogo(LOGO, Files.readAllBytes(Paths.get("stubs/photobooth/logo.png")), app);
        return app;
    }

    static String info() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/photobooth/booth-1.json")));
    }

    /** Puts the phone on the network, as its Wi-Fi would, and tells the app. */
    static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** An NV21 preview frame: white, with the QR code of the text in it (none for null). */
    static byte[] frame(String text) throws WriterException {
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        frame[(y + 90) * WIDTH + x + 170] = 0;
                    }
                }
            }
        }
        return frame;
    }

    /** The latest alert shown, progress dialogs aside; null when there is none. */
    static AlertDialog alert() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest instanceof ProgressDialog ? null : latest;
    }

    /** The wall clock: System.currentTimeMillis() is Robolectric's in the app's packages. */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    /** Runs the main looper for this long on the wall clock, while background threads work. */
    static void runFor(long millis) throws InterruptedException {
        long start = now();
        waitFor(() -> now() - start >= millis);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = now() + 20000;
        while (now() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
