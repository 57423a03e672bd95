// Stand-in for the cloud service that commands the cars, which is not rebuilt here: a plain program that
// answers the four POST routes CloudLink calls on a loopback port. Accounts, passwords and devices come
// from stubs/cloud-accounts.txt; login issues tokens that the other routes check (HTTP 401 with code 401
// otherwise); commands change a device's state, and telemetry reports that state.
// Each request it takes is printed. Run: java stubs/Cloud.java [port]   (0 or none: any free port)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cloud {
    /** A car as the service knows it; one that reports "now" is online and reports at every query. */
    static class Device {
        int id, led, left, right;
        String account, deviceId, firmware, name;
        boolean online;
        Long reportedAt;   // null: it never reported
    }

    static final Map<String, String> passwords = new HashMap<>();
    static final List<Device> devices = new ArrayList<>();
    static final Map<String, String> tokens = new HashMap<>();   // token -> account

    public static void main(String[] args) throws IOException {
        load(Path.of("stubs", "cloud-accounts.txt"));   // run from the project's top folder
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", Cloud::route);
        server.start();
        System.out.println("cloud stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Lines: "account NAME PASSWORD", or "device ACCOUNT ID DEVICE_ID FIRMWARE now|SECONDS_AGO|never [NAME]". */
    static void load(Path file) throws IOException {
        long start = System.currentTimeMillis();
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s+", 7);
            if (f[0].equals("account")) {
                passwords.put(f[1], f[2]);
            } else if (f[0].equals("device")) {
                Device d = new Device();
                d.account = f[1];
                d.id = Integer.parseInt(f[2]);
                d.deviceId = f[3];
                d.firmware = f[4];
                d.online = f[5].equals("now");
                d.reportedAt = d.online ? Long.valueOf(start)
                        : f[5].equals("never") ? null : Long.valueOf(start - Long.parseLong(f[5]) * 1000);
                d.name = f.length > 6 ? f[6] : "";
                devices.add(d);
            }
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        synchronized (Cloud.class) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String account = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            System.out.println(path + " " + body + (account == null ? "" : " as " + account));
            if (!ex.getRequestMethod().equals("POST")) {
                reply = refusal(405, "只收 POST");
            } else if (path.equals("/api/auth/login")) {
                reply = login(field(body, "account"), field(body, "password"));
            } else if (account == null) {
                send(ex, 401, refusal(401, "登录已失效，请重新登录"));
                return;
            } else if (path.equals("/api/device/list")) {
                reply = list(account);
            } else if (path.equals("/api/device/command")) {
                reply = command(find(account, field(body, "id")), field(body, "command"));
            } else if (path.equals("/api/device/telemetry")) {
                reply = telemetry(find(account, field(body, "id")));
            } else {
                reply = refusal(404, "没有这个接口");
            }
        }
        send(ex, 200, reply);
    }

    static String login(String account, String password) {
        if (account == null || password == null || !password.equals(passwords.get(account))) {
            return refusal(1001, "账号或密码错误");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return "{\"code\":0,\"data\":{\"access_token\":" + quote(token) + ",\"account\":" + quote(account) + "}}";
    }

    static String list(String account) {
        StringBuilder list = new StringBuilder();
        for (Device d : devices) {
            if (!d.account.equals(account)) continue;
            if (list.length() > 0) list.append(',');
            list.append("{\"id\":").append(d.id).append(",\"device_id\":").append(quote(d.deviceId))
                    .append(",\"name\":").append(quote(d.name))
                    .append(",\"status\":").append(quote(d.online ? "online" : "offline"))
                    .append(",\"firmware_version\":").append(quote(d.firmware)).append('}');
        }
        return "{\"code\":0,\"data\":{\"list\":[" + list + "]}}";
    }

    /** MOV|x|y sets the wheels as a differential drive, ZERO stops them, LED|0 or LED|1 sets the light. */
    static String command(Device d, String command) {
        if (d == null) return refusal(1002, "设备不存在");
        if (!d.online) return refusal(1003, "设备离线");
        String[] c = command == null ? new String[] {""} : command.split("\\|");
        try {
            switch (c[0]) {
                case "MOV" -> {
                    int x = Integer.parseInt(c[1]), y = Integer.parseInt(c[2]);
                    d.left = Math.max(-100, Math.min(100, y + x));
                    d.right = Math.max(-100, Math.min(100, y - x));
                }
                case "ZERO" -> { d.left = 0; d.right = 0; }
                case "LED" -> d.led = c[1].equals("1") ? 1 : 0;
                default -> { return refusal(1004, "未知指令"); }
            }
        } catch (RuntimeException e) {
            return refusal(1004, "未知指令");
        }
        System.out.println("device " + d.id + " led=" + d.led + " left=" + d.left + " right=" + d.right);
        return "{\"code\":0}";
    }

    /** The latest report, its data a JSON text as the car sent it; none for a car that never reported. */
    static String telemetry(Device d) {
        if (d == null) return refusal(1002, "设备不存在");
        if (d.reportedAt == null) return "{\"code\":0,\"data\":[]}";
        if (d.online) d.reportedAt = System.currentTimeMillis();
        String data = "{\"led\":" + d.led + ",\"left\":" + d.left + ",\"right\":" + d.right
                + ",\"rssi\":" + (d.online ? -58 : -80) + ",\"firmware_version\":" + quote(d.firmware) + "}";
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(d.reportedAt));
        return "{\"code\":0,\"data\":[{\"reported_at\":" + quote(at) + ",\"data\":" + quote(data) + "}]}";
    }

    static Device find(String account, String id) {
        for (Device d : devices) {
            if (d.account.equals(account) && String.valueOf(d.id).equals(id)) return d;
        }
        return null;
    }

    static String refusal(int code, String message) {
        return "{\"code\":" + code + ",\"message\":" + quote(message) + "}";
    }

    /** A string or number member of a flat JSON object, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        if (m.group(2) != null) return m.group(2);
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') {
                out.append(ch);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'u' -> { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
