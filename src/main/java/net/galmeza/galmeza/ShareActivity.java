/*
 * Shows the photo held by the application and shares it to Facebook, to the device gallery, or to
 * both. The switches pick the targets, and the share button is enabled only while at least one is
 * on. Turning the Facebook switch on first makes sure a session is open. share() starts each
 * chosen job without waiting for it, and each job sets a pending flag. When a job finishes it
 * clears its flag and calls sharingComplete(), which acts only after every job has finished. It
 * then either shows the first error or closes the activity.
 */
package net.galmeza.galmeza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

@SuppressLint("NewApi")
public class ShareActivity extends Activity {
	private final static String TAG = "ShareActivity";
	
	/**
	 * Read once from the application in onCreate. The same bitmap is shown on screen, uploaded as
	 * a JPEG and inserted into the gallery.
	 */
	private Bitmap photo;
	private ImageView container;
	private Switch facebook;
	private Switch local;
	private Button share;
	private EditText message;
	private ProgressDialog progress;
	/**
	 * A pending flag for each target. share() sets it just before that job starts and the job's
	 * callback clears it, so sharingComplete() waits for every started job.
	 */
	private boolean facebookSharing;
	private boolean localSharing;
	/**
	 * Holds a FacebookRequestError from the upload or a String message from the gallery save. It
	 * is replaced on each share() and only its first entry is shown.
	 */
	private ArrayList<Object> errors;
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);
        
        // The photo must already be stored in the application before this screen opens, since it
        // is not loaded here.
        GalmeZa app = (GalmeZa)this.getApplication();
        this.photo = app.photo;

        this.container = this.findViewById(R.id.container);
        this.facebook = this.findViewById(R.id.switch_share_facebook);
        this.local = this.findViewById(R.id.switch_share_locally);
        this.share = this.findViewById(R.id.button_share);
        this.message = this.findViewById(R.id.share_message);
        
        // Show the thumbnail on ImageView
        this.container.setImageBitmap(this.photo);
        this.container.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        // setup the UI
        this.updateUI();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data); 
		
		// pass through to the active session
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

    /**
     * Receives the switch that changed. Only the Facebook switch needs extra work; the local
     * switch just refreshes the button state.
     */
    public void switched(View swtch) {
    	// if the facebook option has been enabled, we need to make sure we're logged in
    	if (swtch == this.facebook) {
    		// we must be logged in to facebook in order to share
    		if (this.facebook.isChecked()) {    			
    			// check if the session is active - if it is not, allow login
				if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
					// The switch is turned off right after this call. The callback turns it back
					// on only once the session opens, so sharing to Facebook stays unavailable
					// until login succeeds.
					Session.openActiveSession(this, true, new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							if (session.isOpened()) {

								// Posting a photo needs publish_actions, which is asked for
								// separately after login. The switch is checked without waiting
								// for that grant.
								if (!session.getPermissions().contains("publish_actions")) {
									List<String> permissions = new ArrayList<String>();
								    permissions.add("publish_actions");
								    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(ShareActivity.this, permissions));
								}
								
								// log into facebook was successful
								ShareActivity.this.facebook.setChecked(true);
								ShareActivity.this.updateUI();
							} else {				    		
			                	// If the session did not open and no exception was given,
			                	// getMessage throws a NullPointerException and no alert is shown.
			                	try {
			                		Log.d(TAG, exception.getMessage());
				                    AlertDialog alert = new AlertDialog.Builder(ShareActivity.this).create();
				                    alert.setTitle(ShareActivity.this.getString(R.string.error_alert_title));
				                    alert.setMessage(exception.getMessage());
				                    alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int which) { }
				                    });
				                    alert.show();			                	
			                	} catch (NullPointerException e) {			                		
			                	}
							}
						}
					});

					// switch the option off
					ShareActivity.this.facebook.setChecked(false);
				}
			}
    	}
    	
    	// either way -- update the UI regardless and allow the user to do another
    	// action
    	this.updateUI();
    }
    
    /**
     * Does nothing when neither switch is on. The flags and the error list are reset before any
     * job starts, so results from an earlier share cannot count toward this one.
     */
    public void share(View view) {
    	if (this.facebook.isChecked() || this.local.isChecked()) {
    		// This four-argument show makes a dialog the user cannot cancel, so it stays up until
    		// sharingComplete() dismisses it.
    		this.progress = ProgressDialog.show(this, this.getString(R.string.progress_title_sharing), this.getString(R.string.progress_message_sharing), true);
    		this.facebookSharing = false;
    		this.localSharing = false;
    		this.errors = new ArrayList<Object>();
    		
    		// step 1: share to facebook
    		if (this.facebook.isChecked()) {
    	        GalmeZa app = (GalmeZa)this.getApplication();

    			// create a web request
    	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
    			Request request = new Request();    			
    			
    			Bundle parameters = new Bundle();
    			String place = null;

    			// log the share
            	HashMap<String, String> eventParameters = new HashMap<String, String>();
            	eventParameters.put("identifier", app.camera.identifier);
            	FlurryAgent.logEvent("camera-share-photo-facebook", eventParameters);
    			
    			// get the facebook places
    			try {
    				// If the site or its place id is missing, place stays null and no place
    				// parameter is sent.
    				place = app.camera.info.getJSONObject("site").getString("facebook_place_id");
    			} catch (JSONException e) { }

    			// create the photo parameters byte array
    			this.photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
    			byte[] source = stream.toByteArray();
    			parameters.putByteArray("source", source);
    			
    			// create the message parameter
    			String message = this.message.getText().toString();
    			// This check passes for an empty field too, so an empty message is still sent.
    			if (message != null) {
    				parameters.putString("message", message);
    			}
    			
    			// create the place parameter
    			if (place != null) {
    				parameters.putString("place", place);
    			}
    			
    			// execute the request asynchronously
    			this.facebookSharing = true;
    			request.setSession(Session.getActiveSession());
    			request.setGraphPath("/me/photos");
    			request.setHttpMethod(HttpMethod.POST);
    			request.setParameters(parameters);
    			request.setCallback(new Request.Callback() {
    				public void onCompleted(Response response) {
    					// A failed upload records its error but still clears its flag below, so
    					// the progress dialog closes in either case.
    					FacebookRequestError error = response.getError();
    					if (error != null) {
    						ShareActivity.this.errors.add(error);
    					}
    					
    					// finished the facebook share
    					ShareActivity.this.facebookSharing = false;
    					ShareActivity.this.sharingComplete();
    				}
    			});
    			
    			// execute the request
    			request.executeAsync();
    		}
    		
    		// step 2: share locally
    		if (this.local.isChecked()) {
    	        GalmeZa app = (GalmeZa)this.getApplication();

    	        // log the share
            	HashMap<String, String> parameters = new HashMap<String, String>();
            	parameters.put("identifier", app.camera.identifier);
            	FlurryAgent.logEvent("camera-share-photo-local", parameters);
            	
    			// launch the image saver thread
    			this.localSharing = true;
    			// The handler belongs to the thread running share(), so the saver's result is
    			// handled on that thread, not on the saver thread.
    			ImageSaver saver = new ImageSaver(this.photo, new Handler(new Handler.Callback(){
    				@Override
    				public boolean handleMessage(Message msg) {
    				    // A null result means the gallery insert failed, and the generic
    				    // share-failure text is recorded for it.
    				    if (msg.obj == null) {
    				    	ShareActivity.this.errors.add(ShareActivity.this.getString(R.string.error_alert_body_failed_share));
    				    }
    			    	ShareActivity.this.localSharing = false;
    				    ShareActivity.this.sharingComplete();
    					return true;
    				}
    			}));
    			// The gallery write runs on its own thread so the screen stays responsive while
    			// the bitmap is stored.
    			saver.start();
    		}
    		
    		// hide the keyboard if necessary
    		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		// Hides any keyboard opened by the message field once the jobs have started.
    		manager.hideSoftInputFromWindow(this.message.getWindowToken(), 0);
    	}
    }
    
    private void updateUI() {
    	// determine whether or not the share button is available
    	this.share.setEnabled(this.facebook.isChecked() || this.local.isChecked());
    }

	/**
	 * Inserts the bitmap into the media store off the main thread and posts exactly one message
	 * when done.
	 */
	class ImageSaver extends Thread {
		
		Bitmap image;
		Handler handler;
		
		public ImageSaver(Bitmap image, Handler handler) {
			this.image = image;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// Gives the new image's content URI as a string, or null if the insert failed; this
			// value becomes the message object.
			String saved = MediaStore.Images.Media.insertImage(getContentResolver(), image, "Social Camera", "Social Camera Photo");
			// The media-mounted broadcast asks the system to rescan storage so that the gallery
			// shows the new photo. Since Android 4.4 only the system may send it; the gallery has
			// the photo from insertImage anyway.
			try {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (SecurityException e) {
			}
			// The message signals that the save finished; it holds null when the gallery refused
			// the photo.
			this.handler.sendMessage(this.handler.obtainMessage(-1, saved));
		}
	}
    
    private void sharingComplete() {
    	// Example: if both targets are on, whichever job finishes first sees the other flag still
    	// true and returns. Only the second call goes on.
    	if (!this.facebookSharing && !this.localSharing) {
    		if (this.progress != null) {
    			this.progress.dismiss();
    		}
    		
    		if (this.errors.size() > 0) {
	    		// there were errors during the request
	    		Object error = this.errors.get(0);
	    		String message = this.getString(R.string.error_alert_body_failed_share);
	    		
                if (error instanceof FacebookRequestError) {
                	FacebookRequestError fberror = (FacebookRequestError)error;
                	message = fberror.getErrorMessage();
                }
	    		
	    		AlertDialog alert = new AlertDialog.Builder(this).create();
	    		alert.setTitle(this.getString(R.string.error_alert_title));
	    		alert.setMessage(message);
	    		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { }
	    		});
	    		alert.show();	    			
    		} else {   		
    			// After an error the activity stays open so the user can share again; it closes
    			// only when every chosen job succeeded.
    			finish();	
    		}
    	}
    }
}
