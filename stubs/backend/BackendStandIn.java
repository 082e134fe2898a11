/*
 * Loads the machine list, template and article list once in the constructor, re-reads the print
 * config and adverts on each request, and serves all routes through one synchronized handler, so
 * requests run one at a time over the shared sessions, article list and reported versions. Media,
 * login and the two vendor routes are answered before the token check; any other path under /app/
 * needs an App-Device-Token header issued by an earlier login. Every envelope reply goes out with
 * HTTP status 200 and carries its real code (400, 401 or 404) inside, and any RuntimeException
 * while handling becomes a 400 envelope; only media files use the HTTP status itself. The text
 * {self} in the template and adverts becomes the base URL from the request's Host header. A vendor
 * upload replaces any article with the same barcode and raises the last part of the version, so
 * 1.4 becomes 1.5.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the machine's cloud backend and the third-party barcode vendor, which cannot be
 * reached from here: the JDK's HTTP server on the loopback, answering every endpoint the app
 * calls from the data files in its data folder (registered machines, template, print config,
 * adverts and their media, the article list) and from the request. A login issues a token that
 * the other backend calls must carry; the vendor calls must carry an HS256 JWT of the machine's
 * serial number signed with its device id. A taught article joins the list and bumps its version.
 * Replies use the envelope {@code {"code":200,"msg":"ok","data":…}}.
 */
public final class BackendStandIn implements Closeable {

    /** {@code java backend.BackendStandIn [port] [data folder] [--third-party]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        BackendStandIn server = new BackendStandIn(port, Paths.get(args.length > 1 ? args[1] : "stubs/backend/data"));
        for (String a : args) if (a.equals("--third-party")) server.setThirdPartyEnabled(true);
        System.out.println("backend on http://127.0.0.1:" + server.port() + "/");
    }

    private static final Gson GSON = new Gson();

    private final Path data;
    private final HttpServer server;
    private final JsonArray machines;
    private final JsonObject template;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private JsonObject articles;
    /** The list version each machine said it holds. */
    private final Map<String, String> reported = new HashMap<>();

    public BackendStandIn(int port, Path data) throws IOException {
        this.data = data;
        machines = read("machines.json").getAsJsonArray();
        template = read("template.json").getAsJsonObject();
        articles = read("barcodes.json").getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void setThirdPartyEnabled(boolean on) {
        template.getAsJsonObject("thirdPartyApiServer").addProperty("thirdServerStatus", on ? "y" : "n");
    }

    /** The version of the article list the machine with this serial number reported. */
    public synchronized String reportedVersion(String deviceCode) {
        return reported.get(deviceCode);
    }

    public synchronized JsonObject articles() {
        return articles.deepCopy();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String self = "http://" + x.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/media/")) {
                Path file = data.resolve("media").resolve(Paths.get(path).getFileName().toString());
                if (Files.isRegularFile(file)) send(x, 200, Files.readAllBytes(file), "image/png");
                else send(x, 404, "no such file".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            switch (path) {
                case "/app/device/login":
                    login(x, form(body(x)));
                    return;
                case "/recycling/app/upgrade/barcode":
                    vendorList(x, JsonParser.parseString(body(x)).getAsJsonObject());
                    return;
                case "/recycling/app/upload/barcode":
                    vendorUpload(x, JsonParser.parseString(body(x)).getAsJsonObject());
                    return;
                default:
            }
            JsonObject machine = sessions.get(String.valueOf(x.getRequestHeaders().getFirst("App-Device-Token")));
            if (path.startsWith("/app/") && machine == null) {
                reply(x, 401, "invalid token", null);
                return;
            }
            switch (path) {
                case "/app/device/config":
                    reply(x, 200, "ok", JsonParser.parseString(template.toString().replace("{self}", self)));
                    break;
                case "/app/device/voucher/config":
                    reply(x, 200, "ok", read("print_config.json"));
                    break;
                case "/app/device/advert":
                    reply(x, 200, "ok", JsonParser.parseString(read("adverts.json").toString().replace("{self}", self)));
                    break;
                case "/app/device/barcode":
                    reply(x, 200, "ok", newerList(query(x).get("version")));
                    break;
                case "/app/device/barcode/version":
                    reported.put(machine.get("deviceCode").getAsString(), form(body(x)).get("version"));
                    reply(x, 200, "ok", GSON.toJsonTree("recorded"));
                    break;
                default:
                    reply(x, 404, "no endpoint " + path, null);
            }
        } catch (RuntimeException e) {
            reply(x, 400, "bad request: " + e.getMessage(), null);
        }
    }

    private void login(HttpExchange x, Map<String, String> form) throws IOException {
        String mac = form.get("mac");
        if (mac == null || mac.trim().isEmpty()) {
            reply(x, 400, "no machine id", null);
            return;
        }
        JsonObject machine = machine("mac", mac);
        if (machine == null) {
            reply(x, 401, "machine " + mac + " is not registered", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, machine);
        JsonObject info = new JsonObject();
        info.addProperty("accessToken", token);
        info.add("deviceCode", machine.get("deviceCode"));
        info.add("deviceId", machine.get("deviceId"));
        info.add("agentId", machine.get("agentId"));
        reply(x, 200, "ok", info);
    }

    /** The list when the machine's version differs from it, else the version with an empty list. */
    private JsonObject newerList(String version) {
        if (!articles.get("version").getAsString().equals(version)) return articles;
        JsonObject same = new JsonObject();
        same.add("version", articles.get("version"));
        same.add("list", new JsonArray());
        return same;
    }

    private void vendorList(HttpExchange x, JsonObject request) throws IOException {
        if (signedBy(x, request)) reply(x, 200, "ok", newerList(request.get("version").getAsString()));
    }

    private void vendorUpload(HttpExchange x, JsonObject article) throws IOException {
        if (!signedBy(x, article)) return;
        String barcode = article.get("barcode").getAsString();
        JsonArray list = new JsonArray();
        for (JsonElement e : articles.getAsJsonArray("list")) {
            if (!e.getAsJsonObject().get("barcode").getAsString().equals(barcode)) list.add(e);
        }
        article.remove("serialNumber");
        article.remove("version");
        list.add(article);
        String[] v = articles.get("version").getAsString().split("\\.");
        v[v.length - 1] = String.valueOf(Integer.parseInt(v[v.length - 1]) + 1);
        articles = new JsonObject();
        articles.addProperty("version", String.join(".", v));
        articles.add("list", list);
        JsonObject done = new JsonObject();
        done.add("version", articles.get("version"));
        reply(x, 200, "ok", done);
    }

    /** The JWT names the request's serial number and is signed with that machine's device id. */
    private boolean signedBy(HttpExchange x, JsonObject request) throws IOException {
        String jwt = x.getRequestHeaders().getFirst("Authorization");
        String serial = request.has("serialNumber") ? request.get("serialNumber").getAsString() : null;
        JsonObject machine = serial == null ? null : machine("deviceCode", serial);
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (machine == null || parts.length != 3) {
            reply(x, 401, "unsigned request or unknown serial number", null);
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(machine.get("deviceId").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))
                    && serial.equals(claims.get("serialNumber").getAsString())) {
                return true;
            }
        } catch (Exception e) {
            // An unreadable token is refused below.
        }
        reply(x, 401, "bad signature", null);
        return false;
    }

    private JsonObject machine(String key, String value) {
        for (JsonElement m : machines) {
            if (m.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value.trim())) return m.getAsJsonObject();
        }
        return null;
    }

    private static String body(HttpExchange x) throws IOException {
        try (InputStream in = x.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, String> query(HttpExchange x) {
        String q = x.getRequestURI().getRawQuery();
        return form(q == null ? "" : q);
    }

    private static void reply(HttpExchange x, int code, String msg, JsonElement data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("data", data);
        send(x, 200, GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    private static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
