/*
 * Holds the scanned camera's details and the current photo so activities can share them.
 */
package net.galmeza.galmeza;

import android.app.Application;
import android.graphics.Bitmap;

public class GalmeZa extends Application {
	public CameraInfo camera;
	public Bitmap photo;
}
