/*
 * Caches logo image bytes in app-private files keyed by URL and reads them back as Bitmaps.
 * storeLogo writes the raw bytes and getStoredLogoBitmap decodes them; both derive the same file
 * name through filenameForUrl.
 */
package net.galmeza.galmeza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogoStore {
    private static String filenameForUrl(String url) {
        // Removes every run of non-word characters, so "a-b/c.d" becomes "abcd" and URLs that
        // differ only in punctuation share one file.
        return url.replaceAll("\\W+", "");
    }

    public static void storeLogo(String url, byte[] logo, Context context) {
        // A null URL stores nothing.
        if (url != null) {
            String filename = filenameForUrl(url);
            // MODE_PRIVATE overwrites any earlier logo with the same name; write errors are only
            // printed.
            try (FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                outputStream.write(logo);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap getStoredLogoBitmap(String url, Context context) {
        String filename = filenameForUrl(url);
        // A missing file throws FileNotFoundException, an IOException, so null is returned;
        // decodeStream also returns null for data it cannot decode.
        try (FileInputStream inputStream = context.openFileInput(filename)) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
        }
        return null;
    }
}
