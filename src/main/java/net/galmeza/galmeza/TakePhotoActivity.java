/*
 * Runs a camera-booth screen. It joins the camera's Wi-Fi network, streams the camera's JPEG feed
 * into a player view, and takes a snapshot over HTTP on a tap, a button press or a three-beep
 * countdown. It then stamps a logo and tagline onto the photo and hands it to a sharing screen. A
 * three-state machine (WAIT, STREAM, VIEW) held in `state` is changed through switchToState, which
 * starts or stops the stream and refreshes which buttons are enabled. Timer ticks, Wi-Fi results
 * and player errors come back through Handler callbacks.
 */
package net.galmeza.galmeza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class TakePhotoActivity extends Activity {

  private static final String TAG = "TakePhotoActivity";
  /**
   * Raw resource ids for the two sounds, also used as keys into `sounds` to find the SoundPool ids
   * loaded in onCreate.
   */
  public static final int CAMERA_SHUTTER = R.raw.camera_shutter;
  public static final int TIMER_BEEP = R.raw.timer_beep;
  /**
   * Passed to startActivityForResult, but onActivityResult does not check it.
   */
  private static final int SHARE_INTENT_CODE = 21001;
  
  /**
   * switchToState ignores a switch to the current state, so starting in WAIT lets the first STREAM
   * switch in onStart actually connect.
   */
  private TakePhotoActivityState state = TakePhotoActivityState.WAIT;
  private JPEGPlayer player;
  private ImageButton takePhoto, timedPhoto, share;
  /**
   * retrytimer fires the single delayed stream retry after a 503, and timer drives the countdown.
   * Both run their tasks on a background thread, so those tasks reach the UI only by sending
   * messages to the handlers below.
   */
  private Timer retrytimer, timer;
  /**
   * Ticks counted by the countdown task since it was scheduled.
   */
  private int tcount;
  private SoundPool pool;
  private HashMap<Integer, Integer> sounds;
  private TextView instruction;
  private Bitmap photo, logo;
  private WifiConnect wifi;
  private ProgressDialog progress;
  private AsyncHttpClient client;
  /**
   * True while a snapshot request is in flight, so at most one request runs at a time. It is reset
   * in the response handler's onFinish.
   */
  private boolean taking;
  /**
   * Receives the countdown's final tick and runs takePicture on the thread that created the
   * activity.
   */
  private Handler handler = new Handler(new Handler.Callback() {
    @Override public boolean handleMessage(Message msg) {
      takePicture();
      return true;
    }
  });
  /**
   * Receives the retry timer's message after a 503 and restarts streaming.
   */
  private Handler retryhandler = new Handler(new Handler.Callback() {
    @Override public boolean handleMessage(Message msg) {
      switchToState(TakePhotoActivityState.STREAM);
      return true;
    }
  });
  /**
   * Message CONNECTED means the Wi-Fi connection succeeded and FAILED means it failed. Either way
   * the progress dialog from connectToWifi is dismissed below.
   */
  private Handler wifihandler = new Handler(new Handler.Callback() {
    @Override public boolean handleMessage(Message msg) {
      GalmeZa app = (GalmeZa)getApplication();
      
      switch (msg.what) {
        case WifiConnect.CONNECTED:
          Log.d(TAG, "Wifi Connected! (network='" + msg.obj + "')");
          handleWifiConnected();
          break;
        case WifiConnect.FAILED:
          Log.d(TAG, "Wifi Failed to Connect!");
          // Dropping to WAIT stops the player and disables the capture buttons. Re-entering STREAM
          // from the retry button runs connect, and so connectToWifi, again.
          switchToState(TakePhotoActivityState.WAIT);
          AlertDialog alert = new AlertDialog.Builder(TakePhotoActivity.this).create();
          alert.setTitle(getString(R.string.error_alert_title));
          alert.setMessage(String.format(getString(R.string.error_alert_body_failed_wifi_connect), app.camera.ssid));
          alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.error_alert_button_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (retrytimer != null) {
                retrytimer.cancel();
                retrytimer = null;
              }
              switchToState(TakePhotoActivityState.STREAM);
            }
          });
          alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              disconnect();
              disconnectFromWifi();
              TakePhotoActivity.this.finish();
            }
          });
          alert.show();
          break;
      }
      progress.dismiss();
      return true;
    }
  });

  @Override protected void onStart() {
    super.onStart();
    
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    // onStop leaves the activity in WAIT, so each return to the foreground reconnects and restarts
    // the stream.
    switchToState(TakePhotoActivityState.STREAM);
  }
  
  @Override protected void onStop() {
    super.onStop();
    
    FlurryAgent.onEndSession(this);
    // A pending stream retry is dropped: onStart streams again anyway.
    if (retrytimer != null) {
      retrytimer.cancel();
      retrytimer = null;
    }
    // WAIT also cancels a running countdown. disconnect is called again after it because
    // switchToState does nothing when the state is already WAIT.
    switchToState(TakePhotoActivityState.WAIT);
    disconnect();
    disconnectFromWifi();
  }
  
  @SuppressLint("UseSparseArrays")
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    GalmeZa app = (GalmeZa)getApplication();
    // Fallbacks for the User-Agent. If the package lookup throws, the header stays "Social
    // Camera/1.0".
    String name = "Social Camera";
    String version = "1.0";
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_take_photo);
    
    try {
      PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_CONFIGURATIONS);
      name = getString(R.string.app_name);
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    
    client = new AsyncHttpClient();
    // Every request made with this client carries the header. In this class only the snapshot
    // request uses it.
    client.addHeader("User-Agent", name + "/" + version);
    player = findViewById(R.id.player);
    // Tapping the preview works like the photo button. takePicture ignores the tap unless the
    // state is STREAM.
    player.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        takePicture();
      }
    });
    // msg.what carries a status code. A 503 offers a reconnect now or a retry later, and any other
    // code only offers OK, which leaves the activity.
    player.errorhandler = new Handler(new Handler.Callback() {
      @Override public boolean handleMessage(Message msg) {
        switchToState(TakePhotoActivityState.WAIT);
        AlertDialog alert = new AlertDialog.Builder(TakePhotoActivity.this).create();
        alert.setTitle(getString(R.string.error_alert_title));
        
        switch (msg.what) {
          case 503:
            alert.setMessage(getString(R.string.error_alert_body_failed_camera_connect_stream_unavailable));
            alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.error_alert_button_connect_now), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (retrytimer != null) {
                  retrytimer.cancel();
                  retrytimer = null;
                }
                switchToState(TakePhotoActivityState.STREAM);
              }
            });
            // OK replaces any pending retry with one retry 15 seconds later, delivered through
            // retryhandler.
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (retrytimer != null) {
                  retrytimer.cancel();
                  retrytimer = null;
                }
                // Stream unavailable: try streaming again after a delay
                retrytimer = new Timer();
                retrytimer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                    retryhandler.sendMessage(retryhandler.obtainMessage(-1));
                  }
                }, 15000);
              }
            });
            break;
          default:
            alert.setMessage(getString(R.string.error_alert_body_failed_camera_connect));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                disconnect();
                disconnectFromWifi();
                TakePhotoActivity.this.finish();
              }
            });
        }
        alert.show();
        return true;
      }
    });
    // The timeout alert leaves the state unchanged until a button is pressed.
    player.timeouthandler = new Handler(new Handler.Callback() {
      @Override public boolean handleMessage(Message msg) {
        AlertDialog alert = new AlertDialog.Builder(TakePhotoActivity.this).create();
        alert.setTitle(getString(R.string.error_alert_title_timeout));
        alert.setMessage(getString(R.string.error_alert_body_timeout));
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.error_alert_button_reconnect), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Going through WAIT first is required: switchToState ignores STREAM to STREAM, so
            // without it connect would not run again. The STREAM switch is posted one second
            // later.
            switchToState(TakePhotoActivityState.WAIT);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override public void run() {
                switchToState(TakePhotoActivityState.STREAM);
              }
            }, 1000);
          }
        });
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            disconnect();
            disconnectFromWifi();
            TakePhotoActivity.this.finish();
          }
        });
        alert.show();
        return true;
      }
    });
    
    // At most two sounds play at once. `sounds` maps each raw resource id to the id SoundPool
    // returns from load.
    pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
    sounds = new HashMap<Integer, Integer>(2);
    sounds.put(CAMERA_SHUTTER, pool.load(this, CAMERA_SHUTTER, 1));
    sounds.put(TIMER_BEEP, pool.load(this, TIMER_BEEP, 2));
    
    takePhoto = findViewById(R.id.take_photo);
    timedPhoto = findViewById(R.id.timed_photo);
    share = findViewById(R.id.share);
    instruction = findViewById(R.id.instruction);
    
    try {
      // The logo is read from the camera info's customer entry. If the JSON lacks it, logo stays
      // null and photos are composed without a logo.
      logo = LogoStore.getStoredLogoBitmap(app.camera.info.getJSONObject("customer").getString("logo"), this);
    } catch (JSONException e) {
    }
  }

  /**
   * Any result, including a cancelled share, returns to streaming, which reconnects to the camera
   * network that share() left.
   */
  @Override public void onActivityResult(int request, int result, Intent intent) {
    super.onActivityResult(request, result, intent);
    
    switchToState(TakePhotoActivityState.STREAM);
  }
  
  @Override public void onResume() {
    super.onResume();
  }
  
  @Override public void onDestroy() {
    super.onDestroy();
    
    disconnect();
    disconnectFromWifi();
  }
  
  @Override public void onBackPressed() {
    // In VIEW, back discards the shown photo and goes back to the live stream. In any other state
    // it tears down the stream and network and closes the screen.
    switch (state) {
      case VIEW:
        switchToState(TakePhotoActivityState.STREAM);
        break;
      default:
        disconnect();
        disconnectFromWifi();
        TakePhotoActivity.this.finish();
        break;
    }
  }
  
  public void takePhoto(View v) {
    takePicture();
  }
  
  public void timedPhoto(View v) {
    // A running countdown is not restarted. The timer is cleared by takePicture and on WAIT.
    if (timer == null) {
      tcount = 0;
      // The first beep plays at once. Ticks at 1.5 s and 3.0 s beep again (tcount 1 and 2), and
      // the tick at 4.5 s (tcount 3) asks for the photo.
      pool.play(sounds.get(TIMER_BEEP), 1, 1, 1, 0, 1);
      
      // Beep on each tick, take the picture on the third
      timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          tcount++;
          if (tcount < 3) {
            pool.play(sounds.get(TIMER_BEEP), 1, 1, 1, 0, 1);
          } else {
            // takePicture shows dialogs and changes state, so it is run through the handler rather
            // than on the timer thread. takePicture also cancels the timer, which stops further
            // ticks.
            handler.sendMessage(handler.obtainMessage(-1));
          }
        }
      }, 1500, 1500);
    }
  }
  
  public void share(View v) {
    // Leaves the camera network before the share screen starts. The photo goes through the
    // application object's field, not through the intent.
    disconnectFromWifi();
    
    Intent share = new Intent(this, ShareActivity.class);
    GalmeZa app = (GalmeZa)getApplication();
    
    app.photo = photo;
    share.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivityForResult(share, SHARE_INTENT_CODE);
  }
  
  /**
   * Does nothing when next equals the current state, so the stream side effects and updateUI run
   * only on a real change.
   */
  private void switchToState(TakePhotoActivityState next) {
    if (state != next) {
      state = next;
    
      switch (state) {
        case WAIT:
          disconnect();
          // A countdown can only take its photo while streaming.
          if (timer != null) {
            timer.cancel();
            timer = null;
          }
          break;
        case STREAM:
          connect();
          break;
        case VIEW:
          disconnect();
          // Stops the stream, then shows the composed photo in the player 500 ms later on this
          // thread.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override public void run() {
              player.displayTakenPhoto(photo);
            }
          }, 500);
          break;
      }
      updateUI();
    }
  }
  
  /**
   * Only STREAM enables the two capture buttons, and only VIEW enables share. WAIT disables all
   * three.
   */
  private void updateUI() {
    switch (state) {
      case WAIT:
        instruction.setText(getString(R.string.instruction_waiting));
        takePhoto.setEnabled(false);
        timedPhoto.setEnabled(false);
        share.setEnabled(false);
        break;
      case STREAM:
        instruction.setText(getString(R.string.instruction_take_photo));
        takePhoto.setEnabled(true);
        timedPhoto.setEnabled(true);
        share.setEnabled(false);
        break;
      case VIEW:
        instruction.setText(getString(R.string.instruction_share));
        takePhoto.setEnabled(false);
        timedPhoto.setEnabled(false);
        share.setEnabled(true);
        break;
    }
  }
  
  private void connect() {
    // If the network is already joined, the stream starts now. Otherwise it starts when
    // wifihandler gets CONNECTED.
    if (connectToWifi()) {
      handleWifiConnected();
    }
  }
  
  private void disconnect() {
    player.stop();
  }
  
  // Returns true when already connected; otherwise waits for wifihandler
  private boolean connectToWifi() {
    GalmeZa app = (GalmeZa)getApplication();
    boolean ret = true;
    
    // A null result is treated as already connected. A non-null one means a connection is under
    // way, and the dialog below waits for wifihandler to dismiss it.
    wifi = WifiConnect.connectToWifi(this, wifihandler, app.camera.ssid);
    if (wifi != null) {
      // The same `progress` field is reused for the snapshot dialog in takePicture.
      progress = ProgressDialog.show(this, getString(R.string.progress_title_wifi), String.format(getString(R.string.progress_message_wifi), app.camera.ssid), true);
      ret = false;
    }
    return ret;
  }
  
  private void disconnectFromWifi() {
    GalmeZa app = (GalmeZa)getApplication();
    WifiConnect.disconnectFromWifi(this, app.camera.ssid);
  }

  private void handleWifiConnected() {
    GalmeZa app = (GalmeZa)getApplication();
    // Points the player at the camera's stream resource on its IP address, then starts reading
    // frames.
    player.url = "http://" + app.camera.ip_address + "/local/galmeza/galmeza.cgi?resource=stream&apikey=YOUR_CAMERA_API_KEY";
    player.start();
  }
  
  private void takePicture() {
    // Repeated taps while a request is pending are ignored. So are requests made outside STREAM,
    // such as a tap on the photo shown in VIEW.
    if (!taking) {
      if (state == TakePhotoActivityState.STREAM) {
        taking = true;
        String[] types = new String[] { "image/jpeg" };
      
        // A manual photo taken mid-countdown stops the countdown, so the countdown does not take a
        // second photo.
        if (timer != null) {
          timer.cancel();
          timer = null;
        }
      
        GalmeZa app = (GalmeZa)getApplication();
        String url = "http://" + app.camera.ip_address + "/local/galmeza/galmeza.cgi?resource=snapshot&apikey=YOUR_CAMERA_API_KEY";
      
        HashMap<String, String> parameters = new HashMap<String, String>();
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        parameters.put("identifier", app.camera.identifier);
        FlurryAgent.logEvent("camera-take-photo", parameters);
        if (v != null) {
          v.vibrate(300);
        }
        pool.play(sounds.get(CAMERA_SHUTTER), 1, 1, 1, 0, 1);
        progress = ProgressDialog.show(this, getString(R.string.progress_title_photo), getString(R.string.progress_message_photo), true);
        // Only image/jpeg responses are accepted. onFinish runs after success or failure, so the
        // dialog always closes and `taking` is reset. On failure the state stays STREAM and no
        // photo is shown.
        client.get(url, new BinaryHttpResponseHandler(types) {
          @Override
          public void onSuccess(byte[] response) {
            handlePictureTaken(response);
          }
          @Override
          public void onFinish() {
            progress.dismiss();
            taking = false;
          }
        });
      }
    }
  }
  
  // Draws the customer logo and the optional site tagline onto the photo
  private void handlePictureTaken(byte[] data) {
    // If the bytes do not decode, decodeByteArray returns null and nothing happens, so the screen
    // stays in STREAM.
    Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
    
    if (photo != null) {
      int pwidth = photo.getWidth(), pheight = photo.getHeight();
      GalmeZa app = (GalmeZa)getApplication();
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Bitmap composite = Bitmap.createBitmap(pwidth, pheight, photo.getConfig());
      Canvas canvas = new Canvas(composite);
      // Without a stored logo, nothing is drawn in its place.
      Point size = (logo != null) ? new Point(logo.getWidth(), logo.getHeight()) : new Point(250, 0);
      Rect src = new Rect(0, 0, size.x, size.y);
      String tagline = null;
      boolean hastagline = false;
      
      try {
        // The tagline comes from the camera info's site entry. If it is missing, or only
        // whitespace after trimming, no bar or text is drawn.
        tagline = app.camera.info.getJSONObject("site").getString("tagline");
      } catch (JSONException e) {
      }
      
      if (tagline != null) {
        tagline = tagline.trim();
        hastagline = !tagline.equals("");
      }
      
      // Scale the logo to 250px wide, bottom right, above the tagline bar
      double factor = 250.0/size.x;
      size.x *= factor;
      size.y *= factor;
      Point p = new Point(pwidth - size.x - 10, pheight - size.y - 10 - (hastagline ? 40 : 0));
      Rect dest = new Rect(p.x, p.y, p.x + size.x, p.y + size.y);

      paint.setFilterBitmap(true);
      canvas.drawBitmap(photo, new Matrix(), paint);
      if (logo != null)
        canvas.drawBitmap(logo, src, dest, paint);
      
      if (hastagline) {
        // A 40-pixel band across the full width at the bottom, black at alpha 128, which is
        // half-transparent over the photo.
        Rect brect = new Rect(0, pheight - 40, pwidth, pheight);
        paint.setColor(0xff000000);
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(brect, paint);
        
        Rect tbounds = new Rect();
        tpaint.setColor(0xffffffff);
        tpaint.setAlpha(255);
        tpaint.setStyle(Paint.Style.FILL);
        tpaint.setTextSize(20);
        tpaint.getTextBounds(tagline, 0, tagline.length(), tbounds);
        // The text is right-aligned 40 px from the right edge. The baseline is shifted so the
        // text's middle sits at pheight-20, the centre of the bar. For example, with ascent -15
        // and descent 5, y = pheight - 20 + 5.
        int x = pwidth - tbounds.width() - 40;
        int y = (int)(pheight - 20 - ((tpaint.descent() + tpaint.ascent()) / 2f));
        canvas.drawText(tagline, x, y, tpaint);
      }
      
      // The composite replaces the field, which VIEW displays and share() hands to the share
      // screen.
      this.photo = composite;
      switchToState(TakePhotoActivityState.VIEW);
    }
  }
  
  private enum TakePhotoActivityState {
    WAIT, STREAM, VIEW
  }
}
