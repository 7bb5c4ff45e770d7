/*
 * Stand-in for the photo-booth web service and for the camera itself, which can't be had here.
 * One HTTP server on 127.0.0.1:80 (stubs/hosts points photobooth.example at it):
 *   GET /camera/<identifier>/<anything>  the camera info kept in stubs/photobooth/<identifier>.json
 *   GET /logo/<name>.png                 the PNG kept in stubs/photobooth/<name>.png
 *   GET /local/galmeza/galmeza.cgi?resource=snapshot  a fresh JPEG
 *   GET /local/galmeza/galmeza.cgi?resource=stream    multipart/x-mixed-replace JPEG frames, a few
 *       a second, ending by itself after streamFrames frames; 503 while another stream is open,
 *       as a camera that serves one viewer.
 * Anything else answers 404. Each request's path and query is kept in the order it came.
 */
package example.photobooth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PhotoBooth {
    public static final int WIDTH = 640, HEIGHT = 480;
    /** The colour of every picture the camera takes. */
    public static final Color FIELD = new Color(0x3F, 0x7F, 0xBF);

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public volatile int streamFrames = 40;

    private final File data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicBoolean streaming = new AtomicBoolean();
    private final AtomicInteger counter = new AtomicInteger();

    public PhotoBooth(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(query == null ? path : path + "?" + query);
        try {
            String[] parts = path.split("/");
            if (parts.length >= 4 && parts[1].equals("camera")) {
                file(exchange, parts[2] + ".json", "application/json");
            } else if (parts.length == 3 && parts[1].equals("logo") && parts[2].endsWith(".png")) {
                file(exchange, parts[2], "image/png");
            } else if (path.equals("/local/galmeza/galmeza.cgi") && "resource=snapshot".equals(resource(query))) {
                send(exchange, 200, "image/jpeg", picture());
            } else if (path.equals("/local/galmeza/galmeza.cgi") && "resource=stream".equals(resource(query))) {
                stream(exchange);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static String resource(String query) {
        return query == null ? null : query.split("&")[0];
    }

    private void file(HttpExchange exchange, String name, String type) throws IOException {
        File file = new File(data, name);
        if (file.isFile()) {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!streaming.compareAndSet(false, true)) {
            send(exchange, 503, "text/plain", "Stream in use".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; i < streamFrames; i++) {
                byte[] jpeg = picture();
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(125);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the viewer went away
        } finally {
            streaming.set(false);
        }
    }

    /** A fresh picture: the colour field with the picture's number in its top left corner. */
    private byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(FIELD);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(Color.WHITE);
        graphics.drawString(String.valueOf(counter.incrementAndGet()), 20, 30);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
