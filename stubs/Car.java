// Stand-in for the camera car, a device that is not rebuilt here: a plain program that answers the
// HTTP routes ApLink calls on port 80 and streams MJPEG on port 81 of one loopback address, keeping the
// car's state (light, last drive, saved Wi-Fi, site) and building /status and every JPEG from it.
// Each request it takes is printed as its path and decoded query.
// Run: java stubs/Car.java [address]   (address defaults to 127.0.0.1; ports 80 and 81 need root)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class Car {
    static final String FIRMWARE = "v2026.12.03-02", DEVICE_ID = "QC-7F3A21", PAIR_CODE = "482913";
    static String address;
    static boolean led;
    static int x, y, frame;
    static String ssid = "", password = "", site = "cn";

    public static void main(String[] args) throws IOException {
        address = args.length > 0 ? args[0] : "127.0.0.1";
        HttpServer api = HttpServer.create(new InetSocketAddress(address, 80), 0);
        api.createContext("/", Car::route);
        api.start();
        HttpServer video = HttpServer.create(new InetSocketAddress(address, 81), 0);
        video.createContext("/", Car::stream);
        video.setExecutor(Executors.newCachedThreadPool());
        video.start();
        System.out.println("car stand-in on " + address + ", routes on port 80, MJPEG on port 81");
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        System.out.println(path + " " + q);
        byte[] body;
        String type = "text/plain; charset=utf-8";
        try {
            synchronized (Car.class) {
                switch (path) {
                    case "/drive" -> { x = Integer.parseInt(q.get("x")); y = Integer.parseInt(q.get("y")); body = text("ok"); }
                    case "/stop" -> { x = 0; y = 0; body = text("ok"); }
                    case "/led" -> { led = "1".equals(q.get("on")); body = text("ok"); }
                    case "/status" -> { body = text(status()); type = "application/json"; }
                    case "/snap" -> { body = jpeg(); type = "image/jpeg"; }
                    case "/savewifi" -> {
                        ssid = q.getOrDefault("ssid", ""); password = q.getOrDefault("pwd", "");
                        body = text("saved, joining " + ssid);
                    }
                    case "/savesite" -> { site = q.get("site").equals("int") ? "int" : "cn"; body = text("site " + site); }
                    default -> { send(ex, 404, type, text("no such route")); return; }
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, type, text("bad request: " + e));
            return;
        }
        send(ex, 200, type, body);
    }

    /** The JSON that the app reads from /status; the car is on a network once a Wi-Fi has been saved. */
    static String status() {
        boolean online = !ssid.isEmpty();
        return String.format("{\"led\":%d,\"fw\":\"%s\",\"rssi\":%d,\"mqtt\":%b,\"sta\":%b,\"ip\":\"%s\","
                + "\"dev\":\"%s\",\"pair\":\"%s\",\"bound\":false,\"site\":\"%s\",\"x\":%d,\"y\":%d}",
                led ? 1 : 0, FIRMWARE, -52, online, online, online ? address : "",
                DEVICE_ID, PAIR_CODE, site, x, y);
    }

    /** A frame of the camera: lit or dark as the light is, with a bar that moves with each frame and drive. */
    static synchronized byte[] jpeg() {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(led ? new Color(0xF5E6A0) : new Color(0x202830));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(0x22C55E));
        g.fillRect((frame++ * 8 + x) & 0xFF, 110 - y / 4, 40, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** MJPEG: multipart/x-mixed-replace, each part a JPEG with its Content-Length, ten a second. */
    static void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        ex.sendResponseHeaders(200, 0);
        System.out.println("MJPEG stream opened");
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                byte[] jpg = jpeg();
                out.write(text("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n"));
                out.write(jpg);
                out.write(text("\r\n"));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("MJPEG stream closed");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
