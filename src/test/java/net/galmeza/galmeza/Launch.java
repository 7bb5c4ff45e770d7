package net.galmeza.galmeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the app under Robolectric as the phone would: a back camera, then the activity that the
 * manifest's launcher intent names. Run it with `mvn test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Activity activity = start(true).get();
        System.out.println("instruction: " + ((TextView) activity.findViewById(R.id.instruction)).getText());
        System.out.println("version: " + ((TextView) activity.findViewById(R.id.version)).getText());
    }

    /** Gives the phone a back camera, when asked, and starts the launcher activity. */
    static ActivityController<? extends Activity> start(boolean camera) throws ClassNotFoundException {
        if (camera) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(main, launcher).setup();
    }
}
