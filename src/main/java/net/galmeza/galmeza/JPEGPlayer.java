/*
 * Shows a live stream of JPEG frames from an HTTP URL on a SurfaceView, and can show a single
 * still photo while the stream is stopped. start() launches two threads. JPEGStreamer reads the
 * multipart response, parses each part's header for Content-Length, decodes the JPEG and hands the
 * Bitmap to RenderThread. RenderThread draws the latest pending frame into the surface. The shared
 * flags running (set by start/stop) and ready (set by the surface callbacks) gate drawing, and
 * size from surfaceChanged drives the scaling in viewport(). Failures arrive as messages on
 * errorhandler or timeouthandler, so url and both handlers must be set before start().
 */
package net.galmeza.galmeza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

public class JPEGPlayer extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = "JPEGPlayer";
    /**
     * Read only when start() builds a new streamer, so a change takes effect at the next start()
     * after stop().
     */
    public String url;
    /**
     * Receives the HTTP status code as message what when the response is not 200, and -1 for
     * connection failures, malformed or oversized headers, and failed frame allocation.
     */
    public Handler errorhandler;
    /**
     * Receives -1 when reading fails while the streamer still counts as connected, such as an
     * unexpected end of stream.
     */
    public Handler timeouthandler;

    /**
     * Surface size in pixels from surfaceChanged; while it is still 0x0 the factor in viewport()
     * is 0 and the rectangle is empty.
     */
    private Point size;
    /**
     * True between surfaceCreated and surfaceDestroyed; RenderThread skips drawing while it is
     * false.
     */
    private boolean ready;
    private SurfaceHolder holder;
    /**
     * Changed only under the view's lock in start/stop; RenderThread's loop runs while it is true.
     */
    private boolean running;
    private JPEGStreamer streamer;
    private RenderThread renderer;

    public JPEGPlayer(Context context)
    {
        super(context);
        init(context);
    }

    public JPEGPlayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        setKeepScreenOn(true);
        holder = getHolder();
        // Registers this view for the callbacks that maintain ready and size.
        holder.addCallback(this);
        size = new Point();
        running = false;
    }

    public void start()
    {
        // Holding the view's lock makes start, stop and displayTakenPhoto exclusive of each other,
        // and a second start() while running does nothing.
        synchronized (this) {
            if (!running) {
                running = true;
                // The renderer is created first because the streamer sends each decoded frame
                // straight to renderer.drawBitmap.
                renderer = new RenderThread();
                renderer.start();
                streamer = new JPEGStreamer(url);
                streamer.start();
            }
        }
    }

    public void stop()
    {
        synchronized (this) {
            if (running) {
                // Closing the connection makes the streamer's blocked read fail; because
                // disconnect() clears connected first, that failure is not reported to
                // timeouthandler.
                streamer.disconnect();
                running = false;
            }
        }
    }

    public void displayTakenPhoto(Bitmap bitmap)
    {
        synchronized(this) {
            // Draws only while streaming is stopped, so it does not compete with RenderThread for
            // the canvas; a null bitmap is ignored.
            if (running || bitmap == null)
                return;
            Canvas canvas = null;
            try {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setFilterBitmap(true);
                // lockCanvas returns null when no surface is available; the resulting
                // NullPointerException is caught and nothing is drawn.
                canvas = holder.lockCanvas();
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(
                        bitmap, null,
                        viewport(bitmap.getWidth(), bitmap.getHeight(), false),
                        p
                );
            } catch (NullPointerException e) {
            } finally {
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        size.set(width, height);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        ready = true;
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        ready = false;
    }

    private void drawBitmap(Bitmap bitmap)
    {
        // Runs on the streamer thread and only hands the frame over; the drawing happens on
        // RenderThread.
        renderer.drawBitmap(bitmap);
    }

    /* Scales the bitmap to the surface, centered horizontally and aligned to the bottom. */
    private Rect viewport(double width, double height, boolean stream)
    {
        // Portrait images are scaled to fill the width, others to fill the height, so the other
        // side may spill past the surface. On a 1080x1920 surface a 480x640 image gives factor
        // 2.25 and a 1080x1440 rect at x 0, y 480; a 640x480 image gives factor 4 and a 2560x1920
        // rect at x -740, y 0, cropped on both sides.
        double factor = (height > width) ? (size.x / width) : (size.y / height);
        double x, w = width * factor;
        double y, h = height * factor;
        x = (size.x - w) / 2;
        y = (size.y - h);
        return new Rect((int)x, (int)y, (int)(x + w), (int)(y + h));
    }

    /**
     * Holds at most one pending bitmap, so a frame that arrives before the previous one is drawn
     * replaces it.
     */
    class RenderThread extends Thread
    {
        private Bitmap bitmap;

        public RenderThread()
        {
        }

        public void drawBitmap(Bitmap b)
        {
            // Locks the thread object, so the handoff waits while run() is drawing the current
            // frame.
            synchronized (this) {
                bitmap = b;
            }
        }

        public void run()
        {
            // Loops until stop() clears running; when there is nothing to draw it goes straight to
            // the next pass.
            while (running) {
                synchronized (this) {
                    if (!ready || !running || bitmap == null)
                        continue;
                    Canvas canvas = null;
                    try {
                        Paint p = new Paint();
                        canvas = holder.lockCanvas();
                        canvas.drawColor(Color.WHITE);
                        canvas.drawBitmap(
                                bitmap, null,
                                viewport(bitmap.getWidth(), bitmap.getHeight(), true),
                                p
                        );
                        // Each decoded frame is drawn once, so its pixel memory is released here
                        // and the slot cleared for the next frame.
                        bitmap.recycle();
                        bitmap = null;
                    } catch (NullPointerException e) {
                    } finally {
                        if (canvas != null)
                            holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /* JPEGStreamer
       Parses a streamed HTTP response containing individual JPEGs.
       Assumes server sends Content-Length with the JPEG data. */

    class JPEGStreamer extends Thread
    {
        public static final int JPEG_STREAMER_FRAME = 2001;
        public static final int JPEG_STREAMER_ERROR = 2002;
        private static final String TAG = "JPEGStreamer";

        private String url;
        private DataInputStream stream;
        private HttpURLConnection connection;

        /**
         * Cleared by disconnect() from either thread; run() keeps reading only while it is true.
         */
        private boolean connected;
        private BitmapFactory.Options options;

        /* Header parsing state */
        private byte[] header;
        /**
         * True while reading a part header byte by byte, false while reading the image body that
         * follows it.
         */
        private boolean headerstate;
        /**
         * Count of bytes stored in header for the current part; going past 4096 throws
         * ArrayIndexOutOfBoundsException, which read() reports as an error.
         */
        private int headerread;
        /**
         * How many bytes of the CR LF CR LF terminator have matched in a row.
         */
        private int seqindex;

        /* Image reading state */
        private byte[] image;
        /**
         * Bytes received so far and the expected total taken from Content-Length.
         */
        private int imgread, imglength;

        public JPEGStreamer(String u)
        {
            url = u;
            // stop() clears this, even while run() is still connecting
            connected = true;
            options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // 32 KiB scratch buffer the decoder reuses for every frame.
            options.inTempStorage = new byte[32 * 1024];
        }

        public void run()
        {
            // If stop() ran while connect() was blocking, connected is already false, so a
            // connection that did open is closed here and nothing is read.
            connected = connect() && connected;
            if (!connected) {
                if (connection != null)
                    connection.disconnect();
                return;
            }
            // Each part starts with its own header before the JPEG bytes, so parsing begins in
            // header state.
            headerstate = true;
            seqindex = 0;
            header = new byte[4096];
            headerread = 0;
            // Each read() call takes one header byte or one complete image, so connected is
            // checked between those steps.
            while (connected) {
                read();
            }
        }

        public void disconnect()
        {
            connected = false;
            try {
                // Before connect() has opened the stream, stream is null and the
                // NullPointerException skips connection.disconnect(); run() then closes the
                // connection itself when it sees connected is false.
                stream.close();
                connection.disconnect();
            } catch (NullPointerException e) {
            } catch (IOException e) {
            }
        }

        private boolean connect()
        {
            Log.d(TAG, "Trying to connect");
            try {
                URL requrl = new URL(url);
                connection = (HttpURLConnection)requrl.openConnection();
                connection.setRequestMethod("GET");
                // getResponseCode sends the request and blocks until the status line arrives.
                int code = connection.getResponseCode();
                if (code != 200) {
                    // The status code itself becomes message what (for example 404), which keeps
                    // it apart from the -1 used for other failures.
                    errorhandler.sendMessage(
                            errorhandler.obtainMessage(code)
                    );
                    return false;
                }
                // A 500 KiB buffer so the single-byte header reads are served from memory rather
                // than the socket.
                stream = new DataInputStream(
                        new BufferedInputStream(connection.getInputStream(), 500 * 1024)
                );
                return true;
            } catch (SocketException e) {
                errorhandler.sendMessage(errorhandler.obtainMessage(-1));
            } catch (UnknownHostException e) {
                errorhandler.sendMessage(errorhandler.obtainMessage(-1));
            } catch (IOException e) {
                errorhandler.sendMessage(errorhandler.obtainMessage(-1));
            }
            return false;
        }

        private void read()
        {
            try {
                if (headerstate) {
                    /* Read the part header that precedes each JPEG */
                    byte[] end = {'\r', '\n', '\r', '\n'};
                    // At end of stream this throws EOFException, which goes to the IOException
                    // handler below.
                    byte b = (byte)stream.readUnsignedByte();
                    if (b <= 0)
                        return; // bytes that are zero or negative as a signed byte are skipped
                    // After '\r', '\n', '\r' seqindex is 3; a following '\n' makes it 4 and ends
                    // the header, while any other byte resets it to 0.
                    if (b == end[seqindex])
                        ++seqindex;
                    else seqindex = 0;
                    // The terminator bytes are stored too, since the whole header is parsed in one
                    // pass.
                    header[headerread] = b;
                    ++headerread;
                    if (seqindex == end.length) {
                        /* Read till \r\n\r\n which is the end of a HTTP header, so we can continue reading the jpeg */
                        Properties props = new Properties();
                        try {
                            // Properties accepts ':' as a key separator, so a line such as
                            // "Content-Length: 5120" yields key Content-Length with value 5120;
                            // other header lines become unused keys.
                            props.load(new ByteArrayInputStream(header, 0, headerread));
                        } catch (IllegalArgumentException e) {
                            disconnect();
                            errorhandler.sendMessage(errorhandler.obtainMessage(-1));
                            return;
                        }
                        int length;
                        try {
                            // Without the header, getProperty returns null and parseInt throws
                            // NumberFormatException, so length becomes -1 and the stream is closed
                            // with an error.
                            length = Integer.parseInt(props.getProperty("Content-Length"));
                        } catch (NumberFormatException e) {
                            length = -1;
                        }
                        if (length < 0) {
                            disconnect();
                            errorhandler.sendMessage(errorhandler.obtainMessage(-1));
                            return;
                        }
                        try {
                            // A fresh array per frame, sized exactly from the header; an
                            // allocation that fails is reported like the other errors.
                            image = new byte[length];
                        } catch (OutOfMemoryError e) {
                            image = null;
                            disconnect();
                            errorhandler.sendMessage(errorhandler.obtainMessage(-1));
                            return;
                        }
                        headerstate = false;
                        imglength = length;
                        imgread = 0;
                    }
                } else {
                    /* Read Content-Length bytes of image data, then go back to parsing the next header. */
                    do {
                        // read may return fewer bytes than asked, so the loop repeats until the
                        // body is complete. With Content-Length 0 the first read returns 0 and an
                        // empty frame is passed on.
                        int count = stream.read(image, imgread, imglength - imgread);
                        // -1 means the server ended the stream mid-frame; the EOFException goes to
                        // the IOException handler.
                        if (count < 0)
                            throw new EOFException();
                        imgread += count;
                        if (imgread == imglength) {
                            handleImageReceived();
                            // Resetting the header state makes the next read() start parsing the
                            // following part's header.
                            headerstate = true;
                            seqindex = 0;
                            headerread = 0;
                        }
                    } while (imgread < imglength);
                }
            } catch (IOException e) {
                // When disconnect() caused the failure, connected is already false and nothing is
                // reported; otherwise timeouthandler is told that the stream dropped.
                if (connected) {
                    disconnect();
                    timeouthandler.sendMessage(timeouthandler.obtainMessage(-1));
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Reached when a header overflows the 4096-byte buffer.
                disconnect();
                errorhandler.sendMessage(errorhandler.obtainMessage(-1));
            }
        }

        private void handleImageReceived()
        {
            // decodeByteArray returns null for data it cannot decode; that null is passed on and
            // clears any frame still pending in RenderThread.
            drawBitmap(BitmapFactory.decodeByteArray(image, 0, image.length, options));
        }
    }
}
