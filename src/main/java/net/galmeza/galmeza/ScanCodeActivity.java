package net.galmeza.galmeza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanCodeActivity extends Activity {
    private static final String TAG = "ScanCodeActivity";
    private static final int TAKE_PHOTO_INTENT_CODE = 11001;
    private static final String PREFERENCES = "GalmeZaPreferences";

    
    private Boolean previewing;
    private Camera camera;
    private QRCamera qrcamera;
    private AsyncHttpClient client;
    private ImageScanner scanner;
    private TextView instruction;
    private TextView version;
    private ProgressDialog progress;
    
    private boolean found;
    
    static {
        // The native iconv library is loaded once, when the class is first loaded, so it is in
        // place before any ImageScanner is built.
        System.loadLibrary("iconv");
    }
    
    /**
     * Opens the back camera (index 0). Returns null when the device has no camera or opening
     * fails, so every caller must check for null.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
        	int numc = Camera.getNumberOfCameras();
        	if (numc > 0) {
            	c = Camera.open(0); // attempt to get a Camera instance with back camera (0)
        	}
        } catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }
    
    
    @Override
	protected void onStart()
	{
		super.onStart();
		// The Flurry session opened here is closed in onStop. That keeps one analytics session per
		// visible period of this screen.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// disconnect from this camera
		GalmeZa app = (GalmeZa)this.getApplication();
		// Leaving the Wi-Fi of any camera from an earlier scan means each new scan starts off that
		// network.
		if (app != null) {
			CameraInfo cameraInfo = app.camera;
			if (cameraInfo != null) {
				WifiConnect.disconnectFromWifi(this, cameraInfo.ssid);
			}			
		}
		
		// The Handler must exist before QRCamera or scan() starts autofocus, because onAutoFocus
		// posts the next focus attempt to it.
		this.autofocus = new Handler();
        this.camera = getCameraInstance();

        /* Instance barcode scanner */
        if (this.camera != null) {
            this.scanner = new ImageScanner();
            // With density 3 on both axes, the scanner reads every third pixel row and column of
            // each frame. Symbol type 0 applies the setting to all code types.
            this.scanner.setConfig(0, Config.X_DENSITY, 3);
            this.scanner.setConfig(0, Config.Y_DENSITY, 3);
                    
            this.qrcamera = new QRCamera(this, camera, previewCallback, autofocusCallback);
            FrameLayout flayout = this.findViewById(R.id.qrcamera);
            // onStart runs again each time the screen returns, so old previews are removed first
            // to keep a single QRCamera in the frame.
            flayout.removeAllViews();
            flayout.addView(qrcamera);
        }
        
        // scan() does nothing when no camera was opened. The screen then just shows the scan
        // instruction.
        this.scan();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.setContinueSessionMillis(10 * 1000);
		FlurryAgent.onEndSession(this);
		
		if (this.camera != null) {
            // The preview callback is cleared before stopping and releasing, so that no frame is
            // delivered for a released Camera. onStart opens a new one.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            
            this.camera = null;
            this.qrcamera = null;
        }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// get the package version for the user agent and the version label
    	String version = "1.0";
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // If the package lookup fails, "1.0" is kept as the version.
            version = info.versionName;
            
        } catch (PackageManager.NameNotFoundException e) {
            /* Failed to query the version -- keep the default version. */
        }

    	// Window features must be requested before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scan_code);

        this.found = false;
        
        this.client = new AsyncHttpClient();
        // Sent on every request. For example, version "2.3" gives "Social Camera/2.3".
        this.client.addHeader("User-Agent", "Social Camera/" + version);
        	
        this.instruction = this.findViewById(R.id.instruction);
        this.version = this.findViewById(R.id.version);
		this.version.setText(version);
		this.version.setVisibility(android.view.View.INVISIBLE);
        this.updateUI();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scan_code, menu);
        return true;
    }
    
    /**
     * Restarts a scan: shows the scan prompt, turns the frame callback back on and starts the
     * autofocus chain.
     */
    public void scan() {
        if (this.camera != null) {
        	this.found = false;
        	this.updateUI();
            previewing = true;            
            this.camera.setPreviewCallback(previewCallback);
            this.camera.startPreview();
            
			try {
				this.camera.autoFocus(autofocusCallback);
			} catch (RuntimeException e) {
				// throws this sometimes, so just gracefully handle the case
			}
        }
    }
    
    /**
     * Only shows the scan prompt again. It does not restart the camera preview.
     */
    public void reset() {
    	this.found = false;
    	this.updateUI();
    }
    
    private void updateUI() {
    	if (this.found) {
    		instruction.setText(this.getString(R.string.instruction_processing));
    	} else {
			instruction.setText(this.getString(R.string.instruction_scan_social_camera_qr_code));
		}
    }
    
    private Runnable autofocusTask = new Runnable() {
        @Override
        public void run() {
            // Once a code is found, previewing is false, so the one-second refocus chain ends
            // here.
            if (previewing) {
            	try {
            		camera.autoFocus(autofocusCallback);
            	} catch (RuntimeException e) {
            		// throws this sometimes, so just gracefully handle the case
            	}
            }
        }
    };

    private Handler autofocus;

    /**
     * Called for every preview frame. Only the first width×height bytes of the frame are read as
     * 8-bit grey. In the default NV21 preview format, those bytes are the brightness plane.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);
            // A non-zero result means at least one code was decoded. The preview stops before the
            // codes are handled, so later frames cannot trigger a second connection.
            if (result != 0) {
                previewing = false;
                camera.setPreviewCallback(null);
                camera.stopPreview();
            
                // Only the first code that matches the Social Camera URL is used. If none match,
                // scanning restarts.
                SymbolSet syms = scanner.getResults();
                for (Symbol sym: syms) {
                	if (handleURI(sym.getData())) {
                	    /* Vibrate when barcode detected */
                	    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                	    if (v != null) {
                        	v.vibrate(300);
                        }
                	    
                	    found = true;
                	    updateUI();
                	    
                	    // good scan -- continue
                	    handleCaptureComplete();

                	    // finished
                        return;
                	}
                }

                // continue scanning for other codes
                scan();
            }
        }
    };

    // a download's failure alert goes back to scanning once it is gone, by OK or by back
    DialogInterface.OnDismissListener scanOnDismiss = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            scan();
        }
    };

    // schedule the next autofocus attempt after each focus
    Camera.AutoFocusCallback autofocusCallback = new Camera.AutoFocusCallback() {
        // Another focus is scheduled 1000 ms after each attempt, whether or not it succeeded.
        public void onAutoFocus(boolean success, Camera camera) {
            autofocus.postDelayed(autofocusTask, 1000);
        }
    };
    
    private boolean handleURI(String uri) {
    	// expected form: <host>/camera/:CAMERA_IDENTIFIER/:PRIVATE_IP_ADDRESS
    	Pattern pattern = Pattern.compile("http://photobooth.example/camera/([^/]+)/(.*)");

    	Matcher matcher = pattern.matcher(uri);
    	boolean validURI = matcher.matches();
    	if (validURI) {
    		// valid social camera URI was scanned so handle the URI as appropriate
    		GalmeZa app = (GalmeZa)this.getApplication();
    		app.camera = new CameraInfo();
    		app.camera.url = matcher.group(0);
    		app.camera.identifier = matcher.group(1);
    		app.camera.ip_address = matcher.group(2);
    		// This default SSID is kept unless the camera info supplies a non-empty "ssid".
    		app.camera.ssid = "GALMEZA";
    	}
    	return validURI;
    }

    private void handleCaptureComplete() {
    	this.obtainCameraInfo();
    }

    /**
     * Takes the camera info JSON from the cache or the network. If the JSON cannot be parsed, the
     * earlier info object stays in place. The flow then moves on to the logo.
     */
    private void handleObtainCameraInfoComplete(String info) {
    	// handle the camera's obtain information call
    	GalmeZa app = (GalmeZa)this.getApplication();
    	try {
			app.camera.info = new JSONObject(info);
		} catch (JSONException e) {
			// the info is left unchanged if the JSON cannot be read
		}
    	
    	// store the SSID that is in the JSON payload
    	try {
			String ssid = app.camera.info.getString("ssid");
			if (ssid != null && !ssid.equals("")) {
				app.camera.ssid = ssid;
			}
		} catch (JSONException e) {
			// SSID cannot be read from info
		}
    	
    	if (progress != null) {
    		progress.dismiss();
    	}
    	
    	this.obtainCustomerLogo();
    }

    /**
     * Stores the logo under its URL, so a later scan of the same camera finds it without
     * downloading.
     */
    private void handleObtainCustomerLogoComplete(byte[] data) {
        GalmeZa app = (GalmeZa)this.getApplication();

        // store the logo
        String url = null;
        try {
			url = app.camera.info.getJSONObject("customer").getString("logo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        LogoStore.storeLogo(url, data, this);
        
        // hide the progress dialog
    	if (progress != null) {
    		progress.dismiss();
    	}
    	
    	// finally the download has completed we can now continue to the next
    	// screen when it's actually ready
    	this.proceedToTakePhoto();
    }

    private void proceedToTakePhoto() {
    	// continue
	    Intent takephoto = new Intent(this, TakePhotoActivity.class);
	    GalmeZa app = (GalmeZa)this.getApplication();

	    // log the connection
    	HashMap<String, String> parameters = new HashMap<String, String>();
    	// The camera identifier is sent with the connect event.
    	parameters.put("identifier", app.camera.identifier);
    	FlurryAgent.logEvent("camera-connect", parameters);

	    // finally show
	    takephoto.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    this.startActivityForResult(takephoto, TAKE_PHOTO_INTENT_CODE);
	    // The scan prompt comes back when TakePhotoActivity returns.
	    this.found = false;
	    this.updateUI();
    }
    
    /**
     * Info is cached per camera identifier, with its fetch time kept under
     * "<identifier>-cache-date". A time of 0 means it was never cached. The limit is 24×60×60×1000
     * = 86,400,000 ms. For example, info cached at 10:00 is reused until 09:59 the next day and
     * fetched again from 10:00.
     */
    private void obtainCameraInfo() {
    	GalmeZa app = (GalmeZa)this.getApplication();
    	SharedPreferences preferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

    	String identifier = app.camera.identifier;
    	String timekey = identifier + "-cache-date";
    	
    	long time = preferences.getLong(timekey, 0);
    	long now = System.currentTimeMillis();

    	if (time != 0 && now - time < (24 * 60 * 60 * 1000)) {
    		// use the cached info
    		String info = preferences.getString(identifier, null);
    		// A fresh timestamp with no stored string still triggers a network fetch.
    		if (info != null) {
    			handleObtainCameraInfoComplete(info);
    			return;
    		}
    	}

    	// its time to get some new camera info
    	final ProgressDialog infoprogress = progress = ProgressDialog.show(this, this.getString(R.string.progress_title_obtain), this.getString(R.string.progress_message_obtain), true, true, new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog aborts the requests tied to this activity and goes back to
				// scanning.
				client.cancelRequests(ScanCodeActivity.this, true);
				scan();
			}
		});
		client.get(app.camera.url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				// cache the info for 24 hours
		    	GalmeZa app = (GalmeZa)getApplication();
	    		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = preferences.edit();

		    	String identifier = app.camera.identifier;
		    	String timekey = identifier + "-cache-date";
		    	
		    	long now = System.currentTimeMillis();

	    		// The JSON and its timestamp are saved together. commit() writes synchronously
	    		// before the info is handled.
	    		editor.putString(identifier, json.toString());
	    		editor.putLong(timekey, now);
	    		editor.commit();
				
				handleObtainCameraInfoComplete(json.toString());
			}

			// Both failure forms show the same alert and return to the scan prompt. The camera
			// scans again once the alert is gone.
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
	    		AlertDialog alert = new AlertDialog.Builder(ScanCodeActivity.this).create();
	    		alert.setTitle(ScanCodeActivity.this.getString(R.string.error_alert_title));
	    		alert.setMessage(ScanCodeActivity.this.getString(R.string.error_alert_body_failed_download_camera_info));
	    		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
	    		});
	    		alert.setOnDismissListener(scanOnDismiss);
	    		alert.show();
	    		reset();
			}

            @Override
            public void onFailure(Throwable error, String content) {
                AlertDialog alert = new AlertDialog.Builder(ScanCodeActivity.this).create();
                alert.setTitle(ScanCodeActivity.this.getString(R.string.error_alert_title));
                alert.setMessage(ScanCodeActivity.this.getString(R.string.error_alert_body_failed_download_camera_info));
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
                alert.setOnDismissListener(scanOnDismiss);
                alert.show();
                reset();
            }

			// Runs after success or failure, so the dialog is always closed. It is this request's
			// dialog: success may already show the logo download's.
			@Override
			public void onFinish() {
				infoprogress.dismiss();
			}
		});
    }

    /**
     * The logo URL comes from info.customer.logo. If it is missing, the flow returns to the scan
     * prompt without an alert. A stored logo skips the download.
     */
    private void obtainCustomerLogo() {
        GalmeZa app = (GalmeZa)this.getApplication();

        // Only responses of type image/png are accepted. Any other type ends in onFailure.
        String[] types = new String[] { "image/png" };

        String url;
        try {
			url = app.camera.info.getJSONObject("customer").getString("logo");
		} catch (JSONException e) {
			// the logo URL cannot be read so reset the scanner
			this.found = false;
			this.updateUI();
			return;
		}

        Bitmap logo = LogoStore.getStoredLogoBitmap(url, this);
        if (logo != null) {
        	// we can proceed
        	this.proceedToTakePhoto();
        } else {
        	// download the logo
	        progress = ProgressDialog.show(this, this.getString(R.string.progress_title_download), this.getString(R.string.progress_message_download), true, true, new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					client.cancelRequests(ScanCodeActivity.this, true);
					scan();
				}
			});
			client.get(url, new BinaryHttpResponseHandler(types) {
					@Override
					public void onSuccess(byte[] data) {
							handleObtainCustomerLogoComplete(data);
					}
					
					@Override
					public void onFailure(Throwable e) {
						// failed to download the customer logo so show a problem
			    		AlertDialog alert = new AlertDialog.Builder(ScanCodeActivity.this).create();
			    		alert.setTitle(ScanCodeActivity.this.getString(R.string.error_alert_title));
			    		alert.setMessage(ScanCodeActivity.this.getString(R.string.error_alert_body_failed_download_assets));
			    		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { }
			    		});
			    		alert.setOnDismissListener(scanOnDismiss);
			    		alert.show();
			    		reset();					
					}
					
					@Override
					public void onFinish() {
			        	if (progress != null) {
			        		progress.dismiss();
			        	}
					}
				});
			}
    }
}
