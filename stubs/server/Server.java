// Stand-in HTTPS server for the attribution vendor's web services, the store page and the
// public-IP lookup, used by the app's tests and by the start command (standin.sh).
// Packages, apps and accounts come from the data file; clicks, sessions and test devices live
// in memory. Requests are routed by Host header and path.
// Usage: java --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED Server.java PORT DATA KEYSTORE PASS
// The flag lets it read the raw request line (the app sends raw spaces in queries, which cut
// the parsed URI short).

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    record Click(String advertisingId, String afSub1) {}
    record Session(String email, String jwt, String ticket) {}
    record Device(String id2, String id3, String name, String os) {
        Raw json() { return new Raw(obj("id1", "", "id2", id2, "id3", id3, "name", name, "os", os)); }
    }
    record Raw(String json) {}

    static final Set<String> store = new HashSet<>();
    static final Map<String, String> devKeys = new HashMap<>();      // app id -> dev key
    static final Map<String, String> accounts = new HashMap<>();     // email -> account id
    static final Map<String, Click> clicks = new HashMap<>();        // app id -> latest click
    static final List<Session> sessions = new ArrayList<>();
    static final Map<String, List<Device>> devices = new HashMap<>(); // account id -> devices
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "store" -> store.add(f[1]);
                case "app" -> devKeys.put(f[1], f[2]);
                case "account" -> accounts.put(f[1].toLowerCase(), f[2]);
                default -> { if (!f[0].isEmpty() && !f[0].startsWith("#")) throw new IllegalArgumentException(line); }
            }
        }
        System.setProperty("javax.net.ssl.keyStore", args[2]);
        System.setProperty("javax.net.ssl.keyStorePassword", args[3]);
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Server::handle);
        server.start();
        System.out.println("stand-in server listening on port " + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        String target = rawTarget(ex), host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        int q = target.indexOf('?');
        Map<String, String> query = new HashMap<>();
        for (String p : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
            int eq = p.indexOf('=');
            if (!p.isEmpty()) query.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
        }
        String path = decode(q < 0 ? target : target.substring(0, q));
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        int status;
        try {
            synchronized (Server.class) { status = route(ex, host, path, query, body); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = send(ex, 500, obj("error", e.toString()));
        }
        System.out.println(ex.getRequestMethod() + " https://" + host + target + " -> " + status);
        ex.close();
    }

    static int route(HttpExchange ex, String host, String path, Map<String, String> query, String body) throws IOException {
        String r = ex.getRequestMethod() + " " + host + path, v3 = "GET api.appsflyer.com/install_data/v3/",
                meta = "GET api.vendor.example/cdp/metadata-by-user/", vendor = " api.vendor.example/";
        Session s = session(ex);
        // A listed id gets a page holding only its package name in a heading, far less than the
        // real store's details page.
        if (r.equals("GET play.google.com/store/apps/details")) {
            String pkg = query.getOrDefault("id", "");
            return store.contains(pkg) ? send(ex, 200, "<html><h1>" + pkg + "</h1></html>")
                    : send(ex, 404, obj("error", "not in store"));
        }
        if (r.matches("GET app\\.appsflyer\\.com/[^/]+")) {
            String appId = path.substring(1);
            if (!devKeys.containsKey(appId)) return send(ex, 400, obj("error", "no dashboard for " + appId));
            clicks.put(appId, new Click(query.get("advertising_id"), query.get("af_sub1")));
            // The store page is that of the app id without its "-CHANNEL" suffix.
            ex.getResponseHeaders().set("Location", "https://play.google.com/store/apps/details?id=" + appId.split("-")[0]);
            return send(ex, 302, "");
        }
        if (r.equals("POST testdevices.attribution.example/test_app_is_test_device")) {
            String id = field(body, "device_id");
            for (var e : devices.entrySet())
                for (Device d : e.getValue())
                    if (!id.isEmpty() && (id.equals(d.id3) || id.equals(d.id2)))
                        return send(ex, 200, obj("status", "found", "account_id", e.getKey(), "device", d.json()));
            return send(ex, 200, obj("status", "error", "message", "device does not exist in DB"));
        }
        if (r.startsWith(v3)) {
            String appId = r.substring(v3.length()), key = devKeys.get(appId);
            if (key == null || !key.equals(query.get("devkey"))) return send(ex, 403, obj("error", "invalid app id or dev key"));
            Click last = clicks.get(appId);
            if (last == null) return send(ex, 200, obj("af_status", "Organic"));
            return send(ex, 200, obj("af_status", "Non-organic", "af_sub1", last.afSub1, "advertising_id", last.advertisingId));
        }
        if (r.equals("GET api.ipify.org/")) {
            // Answers with the address the connection comes from, which on this loopback-bound
            // server is a local one, where the real service reports the caller's public address;
            // as there, format=json wraps the address in an ip field.
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            return send(ex, 200, "json".equals(query.get("format")) ? obj("ip", ip) : ip);
        }
        if (r.equals("POST" + vendor + "login")) {
            String email = field(body, "email").toLowerCase();
            if (!accounts.containsKey(email)) return send(ex, 401, obj("error", "unknown account"));
            s = new Session(email, token(), token());
            sessions.add(s);
            ex.getResponseHeaders().put("Set-Cookie", List.of("af_jwt=" + s.jwt + "; Path=/",
                    "auth_tkt=\"" + s.ticket + "\"; Path=/", "AWSELB=" + token() + "; Path=/"));
            return send(ex, 200, obj("email", email, "account_id", accounts.get(email)));
        }
        if (r.startsWith(meta)) {
            String email = r.substring(meta.length()).toLowerCase();
            if (s == null || !s.email.equals(email)) return send(ex, 200, obj("error", "no session"));
            return send(ex, 200, obj("user", new Raw(obj("email", email, "accountId", accounts.get(email)))));
        }
        if (r.equals("POST" + vendor + "testdevices/add_single_device")) {
            if (s == null) return send(ex, 401, obj("error", "no session"));
            String account = accounts.get(s.email);
            if (!account.equals(field(body, "account_id"))) return send(ex, 403, obj("error", "not the session's account"));
            Device d = new Device(field(body, "id2"), field(body, "id3"), field(body, "name"), field(body, "os"));
            List<Device> list = devices.computeIfAbsent(account, k -> new ArrayList<>());
            for (Device o : list)
                if (!d.id3.isEmpty() && d.id3.equals(o.id3) || !d.id2.isEmpty() && d.id2.equals(o.id2))
                    return send(ex, 409, obj("error", "device already exists"));
            list.add(d);
            return send(ex, 200, obj("status", "added", "account_id", account, "device", d.json()));
        }
        return send(ex, 404, obj("error", "not found"));
    }

    static int send(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        return status;
    }

    /** The session whose af_jwt and auth_tkt cookies the request carries, or null. */
    static Session session(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) c.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
            }
        for (Session s : sessions)
            if (s.jwt.equals(c.get("af_jwt")) && s.ticket.equals(c.get("auth_tkt"))) return s;
        return null;
    }

    /** The request target from the raw request line; the parsed URI stops at a raw space. */
    static String rawTarget(HttpExchange ex) {
        try {
            String line = (String) peek(ex, "impl", "req", "startLine");
            return line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("no raw request line (" + e + "); values with spaces get cut");
            return ex.getRequestURI().toString();
        }
    }

    /** Follows a chain of fields inside the JDK server (needs the --add-opens flag). */
    static Object peek(Object o, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            var f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }

    /** Decodes %XX escapes; anything else, '+' included, is kept as sent. */
    static String decode(String s) {
        try {
            return s.contains("%") ? URLDecoder.decode(s.replace("+", "%2B"), UTF_8) : s;
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The first string field "name": "..." anywhere in a JSON text, unescaped; "" when absent. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        return Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1)).replaceAll(r -> {
            String e = r.group(1);
            int k = "nrtbf".indexOf(e);
            return Matcher.quoteReplacement(e.length() > 1 ? "" + (char) Integer.parseInt(e.substring(1), 16)
                    : k < 0 ? e : "\n\r\t\b\f".substring(k, k + 1));
        });
    }

    /** A one-line JSON object from name/value pairs; a Raw value is nested as is, null becomes "". */
    static String obj(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2)
            j.add(str(kv[i]) + ":" + (kv[i + 1] instanceof Raw r ? r.json : str(kv[i + 1])));
        return j.toString();
    }

    static String str(Object o) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : (o == null ? "" : o.toString()).toCharArray())
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        return sb.append('"').toString();
    }

    static String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
