/*
 * Maestro stand-in: a plain in-memory stand-in for the Maestro orchestration server, for running and testing the
 * studio and the API client (dev.pelderex.api.client) here. It is not the real server: only the routes the project
 * calls, kept in memory, answered from what was posted. Its one user comes from
 * stubs/maestro.properties or from arguments. With --https it also serves the tessdata page and files that
 * ModalDownloadOcr reads from github.com (the JVM's hosts file points that name here).
 *
 *   java -cp target/classes:$(cat target/cp.txt) maestro.MaestroStandIn [--port 8080] [--conf stubs/maestro.properties]
 *        [--https 443 --keystore FILE --storepass PASS] [--tessdata DIR] [--login|--email|--password|... VALUE]
 */
package maestro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers each route from maps held in this object: records in db, sessions in tokens and cookies,
 * all behind one lock in handle, so every record and session is gone when the process stops. One
 * account and one workspace from the settings stand for every user. Tessdata paths skip the lock
 * and read files from a local folder. They are answered directly instead of by the real
 * github.com.
 */
public class MaestroStandIn {

    private static final String SEP = "\n"; // never inside a path segment, so it separates the parts of a key
    private static final String TESSDATA = "/tesseract-ocr/tessdata";

    private final Properties settings;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Every stored record, keyed kind + SEP + organization + SEP + ids, in insertion order. */
    private final Map<String, Object> db = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();  // token -> organization
    private final Set<String> cookies = new LinkedHashSet<>();
    private int lastId;

    public MaestroStandIn(Properties settings) {
        this.settings = settings;
    }

    /** Starts the stand-in on HTTP (port 0: any free port, see {@link #port()}). */
    public static MaestroStandIn start(int port, Properties settings) throws IOException {
        MaestroStandIn m = new MaestroStandIn(settings);
        m.listen(HttpServer.create(new InetSocketAddress(port), 0));
        return m;
    }

    /** Adds an HTTPS listener with the same routes, using a PKCS12 keystore. */
    public MaestroStandIn https(int port, Path keystore, String storepass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        listen(server);
        return this;
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    /** Port of the first listener. */
    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    public void stop() {
        servers.forEach(s -> s.stop(0));
        executor.shutdownNow();
    }

    public static Properties settings(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        }
        return p;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            a.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        Path conf = Path.of(a.getOrDefault("conf", "stubs/maestro.properties"));
        Properties settings = Files.exists(conf) ? settings(conf) : new Properties();
        a.forEach(settings::setProperty);
        MaestroStandIn m = start(Integer.parseInt(a.getOrDefault("port", "8080")), settings);
        System.out.println("Maestro stand-in: http://localhost:" + m.port() + " user " + settings.getProperty("login")
            + " / " + settings.getProperty("email") + ", workspace " + settings.getProperty("workspace"));
        if (a.containsKey("https")) {
            m.https(Integer.parseInt(a.get("https")), Path.of(a.get("keystore")), a.get("storepass"));
            System.out.println("HTTPS on port " + a.get("https") + ", tessdata from " + tessdataFolder(settings));
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One request: method, decoded path segments, query, headers, body. */
    private static final class Req {
        final String method;
        final String path;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query;
        final HttpExchange ex;
        final byte[] body;
        final List<String> args = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            for (String s : path.split("/"))
                if (!s.isEmpty())
                    segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            query = form(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
        }

        /** Matches "METHOD a/b/*": '*' takes any one segment into args. */
        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != segs.size())
                return false;
            args.clear();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*"))
                    args.add(segs.get(i));
                else if (!p[i].equals(segs.get(i)))
                    return false;
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            String type = String.valueOf(header("Content-Type"));
            int cs = type.indexOf("charset=");
            String text = new String(body, cs < 0 ? StandardCharsets.UTF_8
                : java.nio.charset.Charset.forName(type.substring(cs + 8).split(";")[0].trim()));
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The form fields or multipart parts of the body, by name (text of each part). */
        Map<String, String> fields() {
            String type = String.valueOf(header("Content-Type"));
            if (!type.startsWith("multipart/"))
                return form(new String(body, StandardCharsets.UTF_8));
            Map<String, String> out = new HashMap<>();
            for (Map.Entry<String, byte[]> e : parts().entrySet())
                out.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
            return out;
        }

        /** Multipart parts by name; the name of a file part also maps name + ".filename" to its file name. */
        Map<String, byte[]> parts() {
            Map<String, byte[]> out = new HashMap<>();
            String type = String.valueOf(header("Content-Type"));
            int b = type.indexOf("boundary=");
            if (b < 0)
                return out;
            String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, reversible
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0)
                    continue;
                String head = part.substring(0, end);
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n"))
                    content = content.substring(0, content.length() - 2);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (!name.find())
                    continue;
                out.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                if (file.find())
                    out.put(name.group(1) + ".filename", file.group(1).getBytes(StandardCharsets.UTF_8));
            }
            return out;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private record Resp(int status, String type, byte[] body) {
    }

    private static Resp json(JsonElement body) {
        return new Resp(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Resp status(int status) {
        return new Resp(status, null, null);
    }

    private static Resp bytes(String type, byte[] body) {
        return new Resp(200, type, body);
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req req = new Req(ex);
            if (req.path.startsWith(TESSDATA))
                r = tessdata(req);
            else
                synchronized (this) {
                    r = route(req);
                }
            if (r == null) // like Spring's error body, which SnapshotController expects for a missing route
                r = new Resp(404, "application/json", ("{\"timestamp\":\"" + Instant.now() + "\",\"status\":404,"
                    + "\"error\":\"Not Found\",\"path\":\"" + req.path + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            r = new Resp(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (r.type != null)
            ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body == null || r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (r.body != null)
                out.write(r.body);
        }
    }

    // ---------------------------------------------------------------- store helpers

    private static String key(String... parts) {
        return String.join(SEP, parts);
    }

    /** Stored values whose key starts with the given parts, in insertion order. */
    @SuppressWarnings("unchecked")
    private <T> List<T> list(String... parts) {
        String prefix = key(parts) + SEP;
        List<T> out = new ArrayList<>();
        db.forEach((k, v) -> {
            if (k.startsWith(prefix))
                out.add((T) v);
        });
        return out;
    }

    private JsonObject get(String... parts) {
        return (JsonObject) db.get(key(parts));
    }

    /** Copies the non-null members of from into to. */
    private static JsonObject merge(JsonObject to, JsonObject from) {
        from.entrySet().forEach(e -> {
            if (!e.getValue().isJsonNull())
                to.add(e.getKey(), e.getValue());
        });
        return to;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Resp found(JsonObject o) {
        return o == null ? status(404) : json(o);
    }

    // ---------------------------------------------------------------- logins

    private boolean isUser(String loginOrEmail, String password) {
        return loginOrEmail != null && password != null && password.equals(settings.getProperty("password"))
            && (loginOrEmail.equals(settings.getProperty("login")) || loginOrEmail.equals(settings.getProperty("email")));
    }

    /** A new session: token and cookie, as the LoginToken JSON. */
    private JsonObject newLogin() {
        String workspace = settings.getProperty("workspace");
        String token = UUID.randomUUID().toString();
        String cookie = UUID.randomUUID().toString();
        tokens.put(token, workspace);
        cookies.add(cookie);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("new_cookie", cookie);
        o.addProperty("organizationLabel", workspace);
        o.addProperty("userName", settings.getProperty("userName", settings.getProperty("login")));
        o.addProperty("community", Boolean.parseBoolean(settings.getProperty("community", "false")));
        JsonArray orgs = new JsonArray();
        orgs.add(workspace);
        o.add("organizations", orgs);
        return o;
    }

    private Resp login(Req req) {
        if (req.is("POST", "app/api/login/user")) {
            Map<String, String> f = req.fields();
            f.putAll(req.query);
            if (isUser(f.get("login"), f.get("pass")) && settings.getProperty("workspace").equals(f.get("workspace")))
                return json(newLogin());
            JsonObject o = new JsonObject();
            o.addProperty("error", "Invalid login, password or workspace");
            return new Resp(401, "application/json", o.toString().getBytes(StandardCharsets.UTF_8)); // no access_token
        }
        if (req.is("POST", "api/v2/login") || req.is("POST", "api/v2/login/*")) {
            String kind = req.args.isEmpty() ? "" : req.arg(0);
            JsonObject b = req.json();
            switch (kind) {
                case "":
                    return isUser(str(b, "login"), str(b, "password")) ? json(newLogin()) : status(401);
                case "studio":
                case "cli":
                    return isUser(str(b, "email"), str(b, "password")) ? json(newLogin()) : status(401);
                case "cookie":
                case "cookieCli":
                    return cookies.contains(str(b, "cookie")) ? json(newLogin()) : status(401);
                default:
                    return null;
            }
        }
        if (req.is("POST", "api/v2/workspace/login")) {
            JsonObject b = req.json();
            if (!settings.getProperty("login").equals(str(b, "login"))
                || !settings.getProperty("workspaceKey").equals(str(b, "key")))
                return status(401);
            String token = UUID.randomUUID().toString();
            tokens.put(token, settings.getProperty("workspace"));
            JsonObject o = new JsonObject();
            o.addProperty("accessToken", token);
            o.addProperty("organizationLabel", settings.getProperty("workspace"));
            return json(o);
        }
        return null;
    }

    // ---------------------------------------------------------------- routes

    private Resp route(Req req) {
        Resp r = login(req);
        if (r != null)
            return r;
        if (req.is("GET", "api/v2/maestro/version")) {
            JsonObject o = new JsonObject();
            o.addProperty("version", settings.getProperty("version", "stand-in"));
            return json(o);
        }
        if (req.is("GET", "api/v2/agent/*")) // organization header only
            return found(agent(req.header("organization"), req.arg(0)));

        String org = tokens.get(String.valueOf(req.header("token")));
        if (org == null || !org.equals(req.header("organization")))
            return status(401);

        if (req.is("DELETE", "api/v2/login")) {
            tokens.remove(req.header("token"));
            return status(200);
        }

        // bots
        if (req.is("POST", "api/v2/bot")) {
            JsonObject d = req.json();
            if (str(d, "botId") == null || str(d, "version") == null)
                return status(400);
            if (get("deploy", org, str(d, "botId"), str(d, "version")) != null)
                return status(409);
            d.addProperty("organization", org);
            db.put(key("deploy", org, str(d, "botId"), str(d, "version")), d);
            return json(d);
        }
        if (req.is("POST", "api/v2/bot/update")) {
            JsonObject d = req.json();
            JsonObject stored = get("deploy", org, str(d, "botId"), str(d, "version"));
            return stored == null ? status(404) : json(merge(stored, d));
        }
        if (req.is("POST", "api/v2/bot/release")) {
            JsonObject d = req.json();
            JsonObject stored = get("deploy", org, str(d, "botId"), str(d, "version"));
            if (stored == null)
                return status(404);
            JsonObject a = get("agent", org, str(d, "botId"));
            if (a == null) {
                a = new JsonObject();
                a.addProperty("id", String.format("%024x", ++lastId)); // an ObjectId's 24 hex digits
                a.addProperty("botId", str(d, "botId"));
                a.addProperty("organization", org);
                db.put(key("agent", org, str(d, "botId")), a);
            }
            a.addProperty("releaseVersion", str(d, "version"));
            return json(stored);
        }
        if (req.is("GET", "api/v2/bot") || req.is("GET", "api/v2/bot/all")) {
            String botId = req.query.get("botId");
            JsonArray out = new JsonArray();
            for (JsonObject d : this.<JsonObject>list("deploy", org))
                if (botId == null || botId.equals(str(d, "botId")))
                    out.add(d);
            return json(out);
        }
        if (req.is("GET", "api/v2/bot/run")) {
            JsonObject activity = get("activity", org, String.valueOf(req.query.get("activityLabel")));
            JsonObject a = activity == null ? null : agent(org, str(activity, "agentId"));
            return found(a == null ? null : get("deploy", org, str(a, "botId"), str(a, "releaseVersion")));
        }
        if (req.is("GET", "api/v2/bot/*/version/*"))
            return found(get("deploy", org, req.arg(0), req.arg(1)));
        if (req.is("POST", "api/v2/bot/upload/*/version/*")) {
            JsonObject d = get("deploy", org, req.arg(0), req.arg(1));
            Map<String, byte[]> parts = req.parts();
            if (d == null || !parts.containsKey("file"))
                return status(d == null ? 404 : 400);
            String name = new String(parts.getOrDefault("file.filename", new byte[0]), StandardCharsets.UTF_8);
            d.addProperty("file", name);
            db.put(key("file", org, req.arg(0), req.arg(1), name), parts.get("file"));
            return status(200);
        }
        if (req.is("GET", "api/v2/bot/*/version/*/download")) {
            byte[] file = (byte[]) db.get(key("file", org, req.arg(0), req.arg(1), req.query.get("fileName")));
            return file == null ? status(404) : bytes("application/octet-stream", file);
        }

        // activities
        if (req.is("GET", "api/v2/activity/*"))
            return found(get("activity", org, req.arg(0)));
        if (req.is("POST", "api/v2/activity/*")) {
            JsonObject a = get("activity", org, req.arg(0));
            if (a == null) {
                a = new JsonObject();
                a.addProperty("id", ++lastId);
                db.put(key("activity", org, req.arg(0)), a);
            }
            merge(a, req.json());
            a.addProperty("label", req.arg(0));
            a.addProperty("organizationLabel", org);
            return json(a);
        }

        // studio events and logs
        if (req.is("POST", "api/v2/log/studio")) {
            JsonObject e = req.json();
            db.put(key("event", org, String.valueOf(++lastId)), e);
            return json(e);
        }
        if (req.is("POST", "api/v2/log")) {
            JsonObject s = req.json();
            String id = str(s, "id") != null ? str(s, "id") : str(s, "activityLabel");
            if (id == null)
                return status(400);
            s.addProperty("id", id);
            s.addProperty("organizationLabel", org);
            db.put(key("log", org, id), s);
            return json(s);
        }
        if (req.is("GET", "api/v2/log/*"))
            return found(get("log", org, req.arg(0)));
        if (req.is("DELETE", "api/v2/log/*")) {
            if (db.remove(key("log", org, req.arg(0))) == null)
                return status(404);
            db.keySet().removeIf(k -> k.startsWith(key("entry", org, req.arg(0), "")));
            return status(200);
        }
        if (req.is("POST", "api/v2/log/*/entry")) {
            if (get("log", org, req.arg(0)) == null)
                return status(404);
            JsonObject e = new JsonObject();
            e.addProperty("id", String.valueOf(++lastId));
            e.add("columns", req.json());
            e.addProperty("date", System.currentTimeMillis());
            db.put(key("entry", org, req.arg(0), e.get("id").getAsString()), e);
            return status(200);
        }
        if (req.is("GET", "api/v2/log/*/entry-list") || req.is("GET", "api/v2/log/*/csv"))
            return get("log", org, req.arg(0)) == null ? status(404) : entries(req, org);

        // machines
        if (req.is("GET", "api/v2/machine/log/*")) {
            String text = (String) db.get(key("machinelog", org, req.arg(0)));
            return text == null ? status(404) : bytes("text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
        if (req.is("POST", "api/v2/machine/log/*")) {
            byte[] file = req.parts().get("file");
            if (file == null)
                return status(400);
            db.put(key("machinelog", org, req.arg(0)), new String(file, StandardCharsets.UTF_8));
            return status(200);
        }
        if (req.is("POST", "api/v2/machine/screenshot/*")) {
            db.put(key("screenshot", org, req.arg(0)), req.body);
            return status(200);
        }
        if (req.is("POST", "api/v2/machine")) {
            JsonObject m = req.json();
            if (str(m, "idMachine") == null)
                return status(400);
            m.addProperty("organization", org);
            db.put(key("machine", org, str(m, "idMachine")), m);
            return json(m);
        }
        if (req.is("POST", "api/v2/machine/*")) {
            JsonObject m = get("machine", org, req.arg(0));
            return m == null ? status(404) : json(merge(m, req.json()));
        }
        if (req.is("GET", "api/v2/machine/*"))
            return found(get("machine", org, req.arg(0)));
        if (req.is("DELETE", "api/v2/machine/*"))
            return db.remove(key("machine", org, req.arg(0))) == null ? status(404) : status(200);

        // tasks
        if (req.is("POST", "api/v2/task")) {
            JsonObject t = req.json();
            t.addProperty("id", ++lastId);
            if (str(t, "state") == null)
                t.addProperty("state", "WAITING");
            t.addProperty("dateCreation", System.currentTimeMillis());
            t.addProperty("dateLastModified", System.currentTimeMillis());
            db.put(key("task", org, String.valueOf(lastId)), t);
            return json(t);
        }
        if (req.is("GET", "api/v2/task/queue")) {
            for (JsonObject t : this.<JsonObject>list("task", org))
                if ("WAITING".equals(str(t, "state"))) {
                    t.addProperty("state", "RUNNING");
                    t.addProperty("dateLastModified", System.currentTimeMillis());
                    return json(t);
                }
            return status(204);
        }
        if (req.is("POST", "api/v2/task/*")) {
            JsonObject t = get("task", org, req.arg(0));
            if (t == null)
                return status(404);
            merge(t, req.json()).addProperty("dateLastModified", System.currentTimeMillis());
            t.add("id", new JsonPrimitive(Integer.parseInt(req.arg(0))));
            return json(t);
        }
        if (req.is("GET", "api/v2/task/*"))
            return found(get("task", org, req.arg(0)));
        return null;
    }

    /** The agent of a workspace by its bot id or its id. */
    private JsonObject agent(String org, String label) {
        for (JsonObject a : this.<JsonObject>list("agent", String.valueOf(org)))
            if (String.valueOf(label).equals(str(a, "botId")) || String.valueOf(label).equals(str(a, "id")))
                return a;
        return null;
    }

    /** A log's entries of the last ?days= days (default 30): as Data JSON, or as CSV for .../csv. */
    private Resp entries(Req req, String org) {
        long since = System.currentTimeMillis() - Long.parseLong(req.query.getOrDefault("days", "30")) * 86_400_000L;
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject e : this.<JsonObject>list("entry", org, req.arg(0)))
            if (e.get("date").getAsLong() >= since)
                entries.add(e);
        if (req.segs.get(req.segs.size() - 1).equals("entry-list")) {
            JsonArray out = new JsonArray();
            for (JsonObject e : entries) {
                JsonObject d = new JsonObject();
                d.add("id", e.get("id"));
                d.add("columns", e.get("columns"));
                out.add(d);
            }
            return json(out);
        }
        Set<String> names = new LinkedHashSet<>();
        entries.forEach(e -> names.addAll(e.getAsJsonObject("columns").keySet()));
        StringBuilder csv = new StringBuilder("date");
        names.forEach(n -> csv.append(',').append(csvCell(n)));
        for (JsonObject e : entries) {
            csv.append('\n').append(Instant.ofEpochMilli(e.get("date").getAsLong()));
            JsonObject c = e.getAsJsonObject("columns");
            names.forEach(n -> csv.append(',').append(c.has(n) && !c.get(n).isJsonNull()
                ? csvCell(c.get(n).isJsonPrimitive() ? c.get(n).getAsString() : c.get(n).toString()) : ""));
        }
        return bytes("text/csv; charset=UTF-8", csv.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String csvCell(String s) {
        return s.matches("(?s).*[,\"\n\r].*") ? '"' + s.replace("\"", "\"\"") + '"' : s;
    }

    // ---------------------------------------------------------------- tessdata (github.com for ModalDownloadOcr)

    private static Path tessdataFolder(Properties settings) {
        return Path.of(settings.getProperty("tessdata", "/usr/share/tesseract-ocr/5/tessdata"));
    }

    private Resp tessdata(Req req) throws IOException {
        Path folder = tessdataFolder(settings);
        // The listing is a bare list of links, not a GitHub repository page. Its blob/main links
        // are not served here: they fall through to the Spring-style 404 JSON in handle.
        if (req.is("GET", "tesseract-ocr/tessdata")) {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>tessdata</title></head><body><ul>\n");
            try (var files = Files.list(folder)) {
                files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".traineddata")).sorted()
                    .forEach(n -> html.append("<li><a href=\"").append(TESSDATA).append("/blob/main/").append(n)
                        .append("\">").append(n).append("</a></li>\n"));
            } catch (java.nio.file.NoSuchFileException e) {
                // no folder: an empty list
            }
            return bytes("text/html; charset=UTF-8", html.append("</ul></body></html>\n").toString()
                .getBytes(StandardCharsets.UTF_8));
        }
        // The file's bytes come back with status 200 at this address. github.com instead redirects
        // raw file requests to raw.githubusercontent.com. Only a regular .traineddata file
        // directly inside the tessdata folder is served.
        if (req.is("GET", "tesseract-ocr/tessdata/raw/main/*")) {
            Path file = folder.resolve(req.arg(0));
            if (!req.arg(0).endsWith(".traineddata") || req.arg(0).contains("/") || !Files.isRegularFile(file))
                return status(404);
            return bytes("application/octet-stream", Files.readAllBytes(file));
        }
        return null;
    }
}
