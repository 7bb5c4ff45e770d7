package net.galmeza.galmeza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogoStore {
    private static String filenameForIdentifier(String name) {
        return name.replaceAll("\\W+", "");
    }

    public static void storeLogo(String camera_id, byte[] logo, Context context) {
        if (camera_id != null) {
            String filename = filenameForIdentifier(camera_id);
            try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                outputStream.write(logo);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap getStoredLogoBitmap(String camera_id, Context context) {
        String filename = filenameForIdentifier(camera_id);
        try (FileInputStream inputStream = context.openFileInput(filename)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return null;
    }
}
