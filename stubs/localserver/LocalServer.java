/*
 * Stands in for the app's remote servers, which cannot be reached here: the account server, the cloud
 * note/category/colour server, the share host, the COS object storage, the update/firmware/language-pack
 * and ad catalogues, and feedback/help. One plain-HTTP server on 127.0.0.1 plays every role and keeps real
 * state (in memory, saved to the data folder when one is given). Verification codes go to <data>/outbox.txt
 * and GET /admin/outbox. Catalogues hold only what is put into them through POST /admin/<kind> or admin().
 * Start: java -cp <classes>:gson.jar:protobuf-lite.jar localserver.LocalServer PORT DATA_DIR, or in-process
 * LocalServer.start(port[, dir]) / stop(); the app reaches it through AppConfig's server-URL setting (u_t_o_p=true,
 * u_t_o_p_u=http://127.0.0.1:PORT/). Admin (local only): GET /admin/outbox, POST /admin/file?name= (body = bytes; replies
 * {id,url,md5,size}), POST /admin/app|firmware|lang|ad|card (body = one JSON entry), GET /admin/records/feedback|activation|device,
 * POST /admin/quota?userId=&bytes=; in-process: admin(kind, json), putFile(name, bytes), outbox().
 * Passwords arrive RSA-encrypted; with <data>/rsa_private.pem (PKCS#8) they are decrypted, otherwise the ciphertext is what
 * is kept and compared, so a password login never matches. The handwriting engine's licence request is not answered.
 */
package localserver;

import com.calnefen.rydrawing.cloud.proto.CategoryProto;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public final class LocalServer {

    // ---- state (Gson-serialisable) ----
    static final class User {
        long userId; String username, phone = "", email = "", nickname = "", sex = "", portraitMin = "", portraitMax = "";
        String pwHash, helpKey; long quota = 500L * 1024 * 1024; boolean activated;
        List<JsonObject> bindings = new ArrayList<>();
    }
    static final class Session { long userId; String dev; long loginTime; long kickTime; String kickDev; }
    static final class Code { String code; long exp, last; int attempts; }
    static final class Sign { String account; long exp; }
    static final class NoteRec { String id, owner, uuid, meta; TreeMap<Integer, String> draws = new TreeMap<>(); boolean del; long sync; int cur; }
    static final class CateRec { String id, owner, uuid, meta; boolean del; long sync; }
    static final class Grant { String owner, key, token; long exp; }
    static final class Obj { String md5; long size, mtime; }
    static final class Share { String id, sign, owner; List<String> notes = new ArrayList<>(); List<Integer> oprNos = new ArrayList<>(); int saveFlag; }
    static final class State {
        long clock, nextUser = 10001, nextId = 1;
        String appId = "1250000000", bucket = "notes";
        Map<String, User> users = new LinkedHashMap<>();
        Map<String, Session> sessions = new HashMap<>();
        Map<String, Code> codes = new HashMap<>();
        Map<String, Sign> signs = new HashMap<>();
        Map<String, JsonObject> colors = new HashMap<>();
        Map<String, NoteRec> notes = new LinkedHashMap<>();
        Map<String, CateRec> cates = new LinkedHashMap<>();
        Map<String, Grant> grants = new HashMap<>();
        Map<String, Obj> objects = new HashMap<>();
        Map<String, Share> shares = new HashMap<>();
        Map<String, String> copies = new HashMap<>();
        Map<String, List<JsonObject>> records = new HashMap<>();
        Map<String, List<JsonObject>> catalogue = new HashMap<>();
        Map<String, Obj> files = new HashMap<>();
        List<String> outbox = new ArrayList<>();
    }

    private static LocalServer running;
    private static final Gson GSON = new GsonBuilder().create();
    private static final SecureRandom RND = new SecureRandom();

    private final File dir;
    private final HttpServer http;
    private final ScheduledExecutorService saver = Executors.newSingleThreadScheduledExecutor(rn -> { Thread t = new Thread(rn, "LocalServer-save"); t.setDaemon(true); return t; });
    private final Map<String, byte[]> blobs = new HashMap<>();
    private State st = new State();
    private boolean dirty;
    private java.security.PrivateKey rsaKey;

    private LocalServer(int port, File dir) throws IOException {
        this.dir = dir;
        if (dir != null) load();
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(rn -> { Thread t = new Thread(rn, "LocalServer"); t.setDaemon(true); return t; }));
        http.start();
        if (dir != null) saver.scheduleWithFixedDelay(this::save, 1, 1, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File dir = new File(args.length > 1 ? args[1] : "localserver-data");
        start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(LocalServer::stop));
        System.out.println("LocalServer listening on " + url() + " data " + dir.getAbsolutePath());
    }

    /** In-memory server (no data folder). */
    public static String start(int port) throws IOException { return start(port, null); }

    public static synchronized String start(int port, File dir) throws IOException {
        if (running == null) running = new LocalServer(port, dir);
        return url();
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.http.stop(0);
        running.saver.shutdownNow();
        running.save();
        running = null;
    }

    public static String url() { return running == null ? null : "http://127.0.0.1:" + running.http.getAddress().getPort() + "/"; }

    /** Adds an entry to a catalogue: kind is app, firmware, lang, ad or card; json is one entry object. */
    public static void admin(String kind, String json) {
        synchronized (running) { running.putCatalogue(kind, parse(json)); }
    }

    /** Stores a downloadable file and returns its absolute URL (for apkUrl, downloadUrl, url fields). */
    public static String putFile(String name, byte[] data) {
        synchronized (running) { return url() + "files/" + running.storeFile(name, data).get("id").getAsString(); }
    }

    /** Every line written to the outbox so far ("address code"). */
    public static List<String> outbox() { synchronized (running) { return new ArrayList<>(running.st.outbox); } }

    // ---- persistence ----
    private void load() throws IOException {
        File f = new File(dir, "state.json");
        if (f.exists()) st = GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), State.class);
        File[] bl = new File(dir, "blobs").listFiles();
        if (bl != null) for (File b : bl) blobs.put(b.getName(), Files.readAllBytes(b.toPath()));
        File key = new File(dir, "rsa_private.pem"); // optional PKCS#8 key matching the app's RSA public key
        if (key.exists()) {
            try {
                String pem = new String(Files.readAllBytes(key.toPath()), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
                rsaKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            } catch (Exception e) { System.err.println("rsa_private.pem unreadable: " + e); }
        }
    }

    private synchronized void save() {
        if (dir == null || !dirty) return;
        try {
            dir.mkdirs();
            File tmp = new File(dir, "state.json.tmp");
            Files.write(tmp.toPath(), GSON.toJson(st).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, "state.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } catch (IOException e) { System.err.println("LocalServer save failed: " + e); }
    }

    private String putBlob(byte[] data) {
        String md5 = md5(data);
        if (blobs.put(md5, data) == null && dir != null) {
            try { File b = new File(dir, "blobs"); b.mkdirs(); Files.write(new File(b, md5).toPath(), data); }
            catch (IOException e) { System.err.println("LocalServer blob write failed: " + e); }
        }
        return md5;
    }

    // ---- request plumbing ----
    final class Req {
        final HttpExchange x; final String method, path; final Map<String, String> q = new HashMap<>(); final byte[] body;
        Req(HttpExchange x) throws IOException {
            this.x = x; method = x.getRequestMethod().toUpperCase(); path = x.getRequestURI().getRawPath();
            parseForm(x.getRequestURI().getRawQuery(), q);
            body = readAll(x.getRequestBody());
            String ct = h("Content-Type");
            if (ct != null && ct.contains("x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), q);
        }
        String h(String n) { return x.getRequestHeaders().getFirst(n); }
        String p(String n) { String v = q.get(n); return v == null ? "" : v; }
        String base() { String host = h("Host"); return "http://" + (host == null ? "127.0.0.1:" + http.getAddress().getPort() : host) + "/"; }
        JsonObject json() {
            try { JsonElement e = parse(new String(body, StandardCharsets.UTF_8)); return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
            catch (Exception e) { return new JsonObject(); }
        }
        void header(String n, String v) { x.getResponseHeaders().set(n, v); }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            Req r = new Req(x);
            synchronized (this) { route(r); dirty = true; }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(x, 500, "application/json", env(500, "server error: " + e, null).toString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    private void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(x.getRequestMethod()) || code == 204) { x.sendResponseHeaders(code, -1); return; }
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = x.getResponseBody()) { os.write(body); }
    }

    private static JsonObject env(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code == 0 ? 0 : 1);
        o.addProperty("errorCode", code);
        o.addProperty("errorMessage", msg == null ? "" : msg);
        o.addProperty("timestamp", System.currentTimeMillis());
        if (data != null) o.add("data", data);
        return o;
    }

    private void reply(Req r, int http, int code, JsonElement data) throws IOException {
        send(r.x, http, "application/json; charset=utf-8", env(code, null, data).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void ok(Req r, JsonElement data) throws IOException { reply(r, 200, 0, data); }

    private void err(Req r, int code) throws IOException { reply(r, 200, code, null); }

    private void proto(Req r, MessageLite m) throws IOException { send(r.x, 200, "application/x-protobuf", m.toByteArray()); }

    private void route(Req r) throws Exception {
        String p = r.path;
        if (isCos(r)) cos(r);
        else if (p.startsWith("/admin/")) admin(r);
        else if (p.startsWith("/auth/")) auth(r);
        else if (p.startsWith("/user/")) user(r);
        else if (p.startsWith("/storage/")) storage(r);
        else if (p.startsWith("/market/") || p.startsWith("/app/")) market(r);
        else if (p.startsWith("/files/")) file(r);
        else if (p.startsWith("/share/")) sharePage(r);
        else if (p.startsWith("/support/help")) helpPage(r);
        else if (p.equals("/support/activate")) activate(r);
        else reply(r, 404, 404, null);
    }

    // ---- accounts ----
    private static boolean isEmail(String s) { return s != null && s.contains("@"); }

    private static String norm(String s) { if (s == null) return ""; s = s.trim(); return isEmail(s) ? s.toLowerCase() : s; }

    private User byName(String name) {
        for (User u : st.users.values()) if (u.username.equals(name) || name.equals(u.phone) || name.equals(u.email)) return u;
        return null;
    }

    private JsonObject info(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        // an unbound phone or e-mail is left out: the app shows a present value (even "") as bound
        if (!u.phone.isEmpty()) o.addProperty("phone", u.phone);
        if (!u.email.isEmpty()) o.addProperty("email", u.email);
        o.addProperty("nickname", u.nickname); o.addProperty("sex", u.sex);
        o.addProperty("portraitMin", u.portraitMin); o.addProperty("portraitMax", u.portraitMax);
        o.addProperty("activated", u.activated ? "1" : "0"); o.addProperty("totalStorage", u.quota);
        try { o.addProperty("usedStorage", used(String.valueOf(u.userId))); } catch (Exception e) { throw new IllegalStateException(e); }
        return o;
    }

    private User newUser(String name) {
        User u = new User();
        u.userId = st.nextUser++; u.username = name; u.helpKey = hex(8);
        if (isEmail(name)) u.email = name; else u.phone = name;
        st.users.put(String.valueOf(u.userId), u);
        return u;
    }

    /** Login-type reply: a new session token in the "token" header and the user info. */
    private void loginReply(Req r, User u) throws IOException {
        String dev = r.h("devIdentity");
        long now = System.currentTimeMillis();
        st.sessions.values().removeIf(s -> s.userId == u.userId && dev != null && dev.equals(s.dev));
        for (Session s : st.sessions.values()) if (s.userId == u.userId && s.kickTime == 0) { s.kickTime = now / 1000; s.kickDev = dev; }
        Session s = new Session(); s.userId = u.userId; s.dev = dev; s.loginTime = now;
        String token = hex(24);
        st.sessions.put(token, s);
        r.header("token", token);
        ok(r, info(u));
    }

    /** The caller's user, or a non-zero code: 1401 unknown token, 1402 expired, 1409 logged in elsewhere. */
    private Object caller(Req r) {
        String token = r.h("token"), uid = r.h("userId");
        Session s = token == null ? null : st.sessions.get(token);
        if (s == null || uid == null || !uid.equals(String.valueOf(s.userId))) return 1401;
        if (s.kickTime != 0) return 1409;
        if (System.currentTimeMillis() - s.loginTime > 30L * 24 * 3600 * 1000) return 1402;
        User u = st.users.get(uid);
        return u == null ? (Object) 1401 : u;
    }

    /** Answers an auth failure (account paths: HTTP 200; cloud paths: HTTP 401) and returns null, or returns the user. */
    private User authed(Req r, boolean cloud) throws IOException {
        Object c = caller(r);
        if (c instanceof User) return (User) c;
        JsonElement data = null;
        if ((Integer) c == 1409) {
            Session s = st.sessions.get(r.h("token"));
            JsonObject k = new JsonObject(); k.addProperty("lastLoginTime", s.kickTime); k.addProperty("devIdentity", s.kickDev);
            data = k;
        }
        reply(r, cloud ? 401 : 200, (Integer) c, data);
        return null;
    }

    private int sendCode(String address) {
        Code c = st.codes.get(address);
        long now = System.currentTimeMillis();
        if (c != null && now - c.last < 60_000) return 1304;
        c = new Code(); c.code = String.format("%06d", RND.nextInt(1_000_000)); c.exp = now + 600_000; c.last = now;
        st.codes.put(address, c);
        String line = address + " " + c.code;
        st.outbox.add(line);
        outboxFile(line);
        return 0;
    }

    private void outboxFile(String line) {
        System.out.println("outbox: " + line);
        if (dir == null) return;
        try { dir.mkdirs(); Files.write(new File(dir, "outbox.txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException e) { System.err.println("outbox write failed: " + e); }
    }

    /** 0 when the code matches (it is then used up), else 1305 or 1307. */
    private int checkCode(String address, String code) {
        Code c = st.codes.get(address);
        if (c == null || c.exp < System.currentTimeMillis()) return 1305;
        if (c.attempts >= 5) return 1307;
        if (!c.code.equals(code)) { c.attempts++; return 1305; }
        st.codes.remove(address);
        return 0;
    }

    private JsonObject issueSign(String address) {
        Sign s = new Sign(); s.account = address; s.exp = System.currentTimeMillis() + 600_000;
        String sign = hex(16);
        st.signs.put(sign, s);
        JsonObject o = new JsonObject(); o.addProperty("sign", sign);
        return o;
    }

    /** A sign issued for this address, or a still valid code for it; either is used up. */
    private boolean proof(String address, String signOrCode) {
        if (signOrCode == null || signOrCode.isEmpty()) return false;
        Sign s = st.signs.get(signOrCode);
        if (s != null && s.account.equals(address) && s.exp >= System.currentTimeMillis()) { st.signs.remove(signOrCode); return true; }
        return checkCode(address, signOrCode) == 0;
    }

    /** What the server keeps of a password: its hash, after RSA decryption when the private key is configured. */
    private String pwHash(String enc) {
        String plain = enc;
        if (rsaKey != null) {
            try {
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding"); c.init(Cipher.DECRYPT_MODE, rsaKey);
                plain = new String(c.doFinal(Base64.getDecoder().decode(enc)), StandardCharsets.UTF_8);
            } catch (Exception e) { return null; }
        }
        return sha256("pw:" + plain);
    }

    private static String str(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }

    /** A catalogue entry without the key serves everyone; with it, only the asked value (any case). */
    private static boolean servesTo(JsonObject o, String k, String asked) { return str(o, k).isEmpty() || str(o, k).equalsIgnoreCase(asked); }

    private void auth(Req r) throws Exception {
        String p = r.path;
        JsonObject b = r.json();
        switch (p) {
            case "/auth/phone/code/obtain": {
                String phone = r.p("phone");
                if (!phone.matches("\\+\\d{6,15}")) { err(r, 1302); return; }
                err(r, sendCode(phone));
                return;
            }
            case "/auth/email/code/obtain": {
                String email = norm(r.p("email"));
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { err(r, 1302); return; }
                err(r, sendCode(email));
                return;
            }
            case "/auth/phone/code/check":
            case "/auth/email/code/check": {
                String a = norm(p.contains("email") ? r.p("email") : r.p("phone"));
                Code checked = st.codes.get(a);
                int c = checkCode(a, r.p("code"));
                // the code stays valid after a check: e-mail registration sends the checked code again
                if (c == 0) st.codes.put(a, checked);
                if (c != 0) err(r, c); else ok(r, issueSign(a));
                return;
            }
            case "/auth/password/reset/verify": {
                String a = norm(str(b, "username"));
                int c = checkCode(a, str(b, "code"));
                if (c != 0) err(r, c); else ok(r, issueSign(a));
                return;
            }
            case "/auth/register/check": {
                User u = byName(norm(r.p("username")));
                if (u == null) err(r, 1300); else reply(r, 200, 1301, info(u));
                return;
            }
            case "/auth/account/register": {
                String name = norm(str(b, "username"));
                if (byName(name) != null) { err(r, 1301); return; }
                String pw = str(b, "password");
                if (pw.isEmpty() || pwHash(pw) == null) { err(r, 1311); return; }
                if (!proof(name, str(b, "sign").isEmpty() ? str(b, "code") : str(b, "sign"))) { err(r, 1305); return; }
                User u = newUser(name);
                u.pwHash = pwHash(pw);
                loginReply(r, u);
                return;
            }
            case "/auth/account/login": {
                User u = byName(norm(str(b, "username")));
                if (u == null) { err(r, 1300); return; }
                String pw = str(b, "password");
                String h = pw.isEmpty() ? null : pwHash(pw);
                if (h == null || !h.equals(u.pwHash)) { err(r, 1303); return; }
                loginReply(r, u);
                return;
            }
            case "/auth/code/login":
            case "/auth/phone/code/login": {
                // verification-code login; an unknown account is registered by it
                String name = norm(p.equals("/auth/code/login") ? str(b, "username") : str(b, "phone"));
                int c = checkCode(name, str(b, "code"));
                if (c != 0) { err(r, c); return; }
                User u = byName(name);
                loginReply(r, u != null ? u : newUser(name));
                return;
            }
            case "/auth/password/reset": {
                String name = norm(str(b, "username"));
                User u = byName(name);
                if (u == null) { err(r, 1300); return; }
                String pw = str(b, "password");
                if (pw.isEmpty() || pwHash(pw) == null) { err(r, 1311); return; }
                if (!proof(name, str(b, "sign"))) { err(r, 1305); return; }
                u.pwHash = pwHash(pw);
                loginReply(r, u);
                return;
            }
            case "/auth/third/checkBinding": {
                User u = byBinding(str(b, "source"), str(b, "uid"));
                if (u == null) err(r, 1700); else loginReply(r, u);
                return;
            }
            case "/auth/feedback": {
                Object c = caller(r);
                b.addProperty("userId", c instanceof User ? ((User) c).userId : 0);
                record("feedback", b);
                ok(r, null);
                return;
            }
            case "/auth/user/stat/activation":
                ok(r, new JsonPrimitive(record("activation", b)));
                return;
            default:
                reply(r, 404, 404, null);
        }
    }

    private String record(String kind, JsonObject o) {
        List<JsonObject> l = st.records.computeIfAbsent(kind, k -> new ArrayList<>());
        String id = String.valueOf(st.nextId++);
        o.addProperty("id", id);
        o.addProperty("time", System.currentTimeMillis());
        l.add(o);
        return id;
    }

    private User byBinding(String source, String uid) {
        for (User u : st.users.values())
            for (JsonObject bi : u.bindings) if (str(bi, "source").equals(source) && str(bi, "uid").equals(uid)) return u;
        return null;
    }

    private void user(Req r) throws Exception {
        String p = r.path;
        if (p.equals("/user/help")) {
            Object c = caller(r);
            String q = c instanceof User ? "?u=" + ((User) c).userId + "&k=" + ((User) c).helpKey : "";
            ok(r, new JsonPrimitive(r.base() + "support/help" + q));
            return;
        }
        User u = authed(r, false);
        if (u == null) return;
        JsonObject b = r.json();
        switch (p) {
            case "/user/info": ok(r, info(u)); return;
            case "/user/info/update":
                if (b.has("nickName")) u.nickname = str(b, "nickName");
                if (b.has("sex")) u.sex = str(b, "sex");
                ok(r, info(u));
                return;
            case "/user/token/refresh": {
                // the old token stays valid too, so requests already in flight with it do not log the user out
                Session old = st.sessions.get(r.h("token")), s = new Session();
                s.userId = old.userId; s.dev = old.dev; s.loginTime = System.currentTimeMillis();
                String token = hex(24);
                st.sessions.put(token, s);
                JsonObject o = info(u); o.addProperty("token", token);
                ok(r, o);
                return;
            }
            case "/user/logout": st.sessions.remove(r.h("token")); ok(r, null); return;
            case "/user/account/rebind": {
                String name = norm(str(b, "username"));
                User other = byName(name);
                if (other != null && other != u) { err(r, 1301); return; }
                int c = checkCode(name, str(b, "code"));
                if (c != 0) { err(r, c); return; }
                if (isEmail(name)) u.email = name; else u.phone = name;
                u.username = name;
                ok(r, info(u));
                return;
            }
            case "/user/email/activation/send":
                if (u.email.isEmpty()) { err(r, 1312); return; }
                outboxLine(u.email + " activation " + r.base() + "support/activate?u=" + u.userId + "&k=" + u.helpKey);
                ok(r, null);
                return;
            case "/user/deviceInfo/upload":
                b.addProperty("userId", u.userId);
                record("device", b);
                ok(r, null);
                return;
            case "/user/personality/color": colors(r, u); return;
            case "/user/third/binding": {
                String source = str(b, "source"), uid = str(b, "uid");
                User other = byBinding(source, uid);
                if (other != null && other != u) { err(r, 1701); return; }
                for (JsonObject bi : u.bindings) if (str(bi, "source").equals(source) && !str(bi, "uid").equals(uid)) { err(r, 1702); return; }
                if (other == null) {
                    JsonObject bi = new JsonObject();
                    for (String k : new String[]{"source", "uid", "nickname", "headImgUrl", "sex"}) bi.addProperty(k, str(b, k));
                    u.bindings.add(bi);
                }
                if (u.nickname.isEmpty()) u.nickname = str(b, "nickname");
                if (u.portraitMin.isEmpty()) { u.portraitMin = str(b, "headImgUrl"); u.portraitMax = u.portraitMin; }
                if (u.sex.isEmpty()) u.sex = str(b, "sex");
                ok(r, info(u));
                return;
            }
            case "/user/third/unbinding":
                u.bindings.removeIf(bi -> str(bi, "source").equals(str(b, "source")) && str(bi, "uid").equals(str(b, "uid")));
                ok(r, null);
                return;
            case "/user/third/bindingList": {
                JsonArray a = new JsonArray();
                for (JsonObject bi : u.bindings) {
                    JsonObject o = new JsonObject();
                    o.addProperty("source", Integer.parseInt(str(bi, "source").isEmpty() ? "0" : str(bi, "source")));
                    o.addProperty("uid", str(bi, "uid")); o.addProperty("nickname", str(bi, "nickname"));
                    a.add(o);
                }
                JsonObject o = new JsonObject(); o.add("userInfos", a);
                ok(r, o);
                return;
            }
            default: reply(r, 404, 404, null);
        }
    }

    private void outboxLine(String line) { st.outbox.add(line); outboxFile(line); }

    /** Pen colours: 1480 none stored, 1481 nothing newer, 1482 the client's copy is older (server copy returned). */
    private void colors(Req r, User u) throws IOException {
        String key = String.valueOf(u.userId);
        JsonObject have = st.colors.get(key);
        long t = Long.parseLong(r.p("updateTime").isEmpty() ? "0" : r.p("updateTime"));
        if (r.method.equals("POST")) {
            if (have != null && have.get("updateTime").getAsLong() > t) { reply(r, 200, 1482, have); return; }
            JsonObject o = new JsonObject(); o.addProperty("colors", r.p("colors")); o.addProperty("updateTime", t);
            st.colors.put(key, o);
            ok(r, o);
        } else if (have == null) err(r, 1480);
        else if (have.get("updateTime").getAsLong() <= t) err(r, 1481);
        else ok(r, have);
    }

    // ---- cloud notes and categories ----
    private long tick() { st.clock = Math.max(System.currentTimeMillis(), st.clock + 1); return st.clock; }

    private String newId() { return String.valueOf(st.nextId++); }

    private static String b64(MessageLite m) { return Base64.getEncoder().encodeToString(m.toByteArray()); }

    private static byte[] unb64(String s) { return Base64.getDecoder().decode(s); }

    private CateRec cateByUuid(String owner, String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        for (CateRec c : st.cates.values()) if (c.owner.equals(owner) && c.uuid.equals(uuid)) return c;
        return null;
    }

    private NoteRec noteByUuid(String owner, String uuid) {
        for (NoteRec n : st.notes.values()) if (n.owner.equals(owner) && n.uuid.equals(uuid)) return n;
        return null;
    }

    private CategoryProto.Category cateOut(CateRec c) throws Exception {
        return CategoryProto.Category.newBuilder(CategoryProto.Category.parseFrom(unb64(c.meta)))
                .setCateId(c.id).setUuid(c.uuid).setSyncDate(c.sync).setDelFlag(c.del).build();
    }

    private NoteProto.Note noteOut(NoteRec n, int after, boolean draws) throws Exception {
        NoteProto.Note m = NoteProto.Note.parseFrom(unb64(n.meta));
        String pid = m.getParentUuid();
        CateRec parent = cateByUuid(n.owner, pid);
        if (parent != null && parent.del) { pid = ""; parent = null; }
        NoteProto.Note.Builder b = NoteProto.Note.newBuilder(m).setNoteId(n.id).setUuid(n.uuid).setCurOprNo(n.cur)
                .setServerOprNo(n.cur).setSyncDate(n.sync).setDelFlag(n.del).setParentUuid(pid)
                .setSc(NoteProto.SimpleCategory.newBuilder().setCateId(parent == null ? "" : parent.id).setNewPid(pid)).clearDraws();
        if (draws) for (String d : n.draws.tailMap(after, false).values()) b.addDraws(NoteProto.Draw.parseFrom(unb64(d)));
        return b.build();
    }

    private long used(String owner) throws Exception {
        long sum = 0;
        for (NoteRec n : st.notes.values()) if (n.owner.equals(owner) && !n.del) sum += NoteProto.Note.parseFrom(unb64(n.meta)).getSize();
        String pre = owner + "\n";
        for (Map.Entry<String, Obj> e : st.objects.entrySet()) if (e.getKey().startsWith(pre)) sum += e.getValue().size;
        return sum;
    }

    private SimpleRespProto.Cluster cluster(String id, String uuid, String pid, int type, long sync, boolean del) {
        return SimpleRespProto.Cluster.newBuilder().setId(id).setUuid(uuid).setParentUuid(pid == null ? "" : pid)
                .setType(type).setSyncDate(sync).setDelFlag(del).build();
    }

    private SimpleRespProto.Cluster cluster(NoteRec n) throws Exception {
        return cluster(n.id, n.uuid, noteOut(n, 0, false).getParentUuid(), 0, n.sync, n.del);
    }

    private void storage(Req r) throws Exception {
        String p = r.path;
        User u = authed(r, true);
        if (u == null) return;
        String uid = String.valueOf(u.userId);
        if (p.equals("/storage/note/draw") && r.method.equals("GET")) {
            NoteRec n = st.notes.get(r.p("noteId"));
            NoteProto.NoteResp.Builder b = NoteProto.NoteResp.newBuilder().setTimestamp(tick());
            if (n == null || !n.owner.equals(uid) || n.del) b.setErrorCode(1600);
            else {
                int after = Integer.parseInt(r.p("serverOprNo").isEmpty() ? "0" : r.p("serverOprNo"));
                b.setNote(noteOut(n, after, true)).setTimestamp(n.sync);
            }
            proto(r, b.build());
        } else if (p.equals("/storage/note/draw") || p.equals("/storage/note/draw/create")) {
            NoteProto.NoteResp resp = pushNote(uid, u, NoteProto.Note.parseFrom(r.body));
            if (p.endsWith("/create")) proto(r, SimpleRespProto.SimpleResp.newBuilder().setErrorCode(resp.getErrorCode()).setTimestamp(resp.getTimestamp()).build());
            else proto(r, resp);
        } else if (p.equals("/storage/category") || p.equals("/storage/category/create")) {
            proto(r, pushCategory(uid, CategoryProto.Category.parseFrom(r.body)));
        } else if (p.startsWith("/storage/category/")) {
            CateRec c = st.cates.get(p.substring("/storage/category/".length()));
            CategoryProto.CategoryResp.Builder b = CategoryProto.CategoryResp.newBuilder().setTimestamp(tick());
            if (c == null || !c.owner.equals(uid) || c.del) b.setErrorCode(1631); // a deleted one is gone for the puller
            else b.setCategory(cateOut(c)).setTimestamp(c.sync);
            proto(r, b.build());
        } else if (p.equals("/storage/cate/default")) {
            CateRec best = null;
            for (CateRec c : st.cates.values())
                if (c.owner.equals(uid) && !c.del && CategoryProto.Category.parseFrom(unb64(c.meta)).getCategoryType() == 1
                        && (best == null || c.sync > best.sync)) best = c;
            CategoryProto.CategoryResp.Builder b = CategoryProto.CategoryResp.newBuilder();
            if (best == null) b.setCategory(CategoryProto.Category.newBuilder().build()).setTimestamp(tick());
            else b.setCategory(cateOut(best)).setTimestamp(best.sync);
            proto(r, b.build());
        } else if (p.equals("/storage/cate/note/ids")) {
            long since = Long.parseLong(r.p("globalSyncDate").isEmpty() ? "0" : r.p("globalSyncDate"));
            SimpleRespProto.ClusterResp.Builder b = SimpleRespProto.ClusterResp.newBuilder();
            for (CateRec c : st.cates.values())
                if (c.owner.equals(uid) && c.sync > since) b.addCluster(cluster(c.id, c.uuid, cateOut(c).getParentUuid(), 1, c.sync, c.del));
            for (NoteRec n : st.notes.values()) if (n.owner.equals(uid) && n.sync > since) b.addCluster(cluster(n));
            proto(r, b.setTimestamp(tick()).build());
        } else if (p.equals("/storage/space")) {
            JsonObject o = new JsonObject(); o.addProperty("totalSpace", u.quota); o.addProperty("usedSpace", used(uid));
            ok(r, o);
        } else if (p.equals("/storage/ros/sts")) {
            long now = System.currentTimeMillis() / 1000;
            st.grants.values().removeIf(g -> g.exp < now);
            Grant g = new Grant(); g.owner = uid; g.key = hex(20); g.token = hex(32); g.exp = now + 1800;
            String id = "AKID" + hex(16);
            st.grants.put(id, g);
            JsonObject o = new JsonObject();
            o.addProperty("tmpSecretId", id); o.addProperty("tmpSecretKey", g.key); o.addProperty("sessionToken", g.token);
            o.addProperty("expiredTime", g.exp); o.addProperty("appId", st.appId); o.addProperty("bucket", st.bucket);
            // the region is this server's URL, which the COS client resolves as its endpoint (path-style)
            o.addProperty("region", r.base()); o.addProperty("endpoint", r.base());
            ok(r, o);
        } else if (p.equals("/storage/share/apply/multi")) {
            Share s = new Share(); s.id = hex(6); s.sign = hex(12); s.owner = uid;
            s.saveFlag = r.p("saveFlag").equals("1") ? 1 : 0;
            for (String item : r.p("ids").split(",")) {
                if (item.trim().isEmpty()) continue;
                int dash = item.lastIndexOf('-');
                String id = dash < 0 ? item.trim() : item.substring(0, dash).trim();
                NoteRec n = st.notes.get(id);
                if (n == null || !n.owner.equals(uid) || n.del) { err(r, 1600); return; }
                s.notes.add(id);
                s.oprNos.add(dash < 0 ? n.cur : Integer.parseInt(item.substring(dash + 1).trim()));
            }
            if (s.notes.isEmpty()) { err(r, 1600); return; }
            st.shares.put(s.id, s);
            JsonObject o = new JsonObject(); o.addProperty("url", r.base() + "share/" + s.id + "?s=" + s.sign);
            ok(r, o);
        } else if (p.startsWith("/storage/share/note/thumbnail/")) {
            String noteId = p.substring("/storage/share/note/thumbnail/".length());
            Share s = shareFor(r.p("sign"), noteId);
            if (s == null) { err(r, 1600); return; }
            JsonObject o = new JsonObject(); o.addProperty("thumbUrl", r.base() + "share/" + s.id + "/thumb/" + noteId + "?s=" + s.sign);
            ok(r, o);
        } else if (p.equals("/storage/note/copy")) {
            proto(r, copyNote(uid, r.p("sign"), r.p("noteId"), Integer.parseInt(r.p("sharedOprNo").isEmpty() ? "0" : r.p("sharedOprNo"))));
        } else reply(r, 404, 404, null);
    }

    /** Note upsert: empty noteId creates (or finds the uuid), delFlag deletes, a stale serverOprNo is a 1610 conflict. */
    private NoteProto.NoteResp pushNote(String uid, User u, NoteProto.Note in) throws Exception {
        NoteProto.NoteResp.Builder resp = NoteProto.NoteResp.newBuilder();
        NoteRec n = in.getNoteId().isEmpty() ? noteByUuid(uid, in.getUuid()) : st.notes.get(in.getNoteId());
        if (!in.getNoteId().isEmpty() && (n == null || !n.owner.equals(uid))) return resp.setErrorCode(1612).setTimestamp(tick()).build();
        if (n != null && n.del) return resp.setErrorCode(1614).setNote(noteOut(n, 0, false)).setTimestamp(n.sync).build();
        // a create (no noteId) that finds its uuid is a resend of the whole note, not a conflict
        if (n != null && !in.getNoteId().isEmpty() && in.getServerOprNo() < n.cur && !in.getDelFlag())
            return resp.setErrorCode(1610).setNote(noteOut(n, in.getServerOprNo(), true)).setTimestamp(n.sync).build();
        long oldSize = n == null ? 0 : NoteProto.Note.parseFrom(unb64(n.meta)).getSize();
        if (!in.getDelFlag() && used(uid) - oldSize + in.getSize() > u.quota) return resp.setErrorCode(1700).setTimestamp(tick()).build();
        if (n == null) {
            n = new NoteRec(); n.id = newId(); n.owner = uid; n.uuid = in.getUuid();
            st.notes.put(n.id, n);
        }
        String pid = in.getParentUuid();
        String cateId = in.getSc().getCateId();
        if (!cateId.isEmpty()) {
            CateRec c = st.cates.get(cateId);
            if (c != null && c.owner.equals(uid)) pid = c.del ? "" : c.uuid;
        }
        if (in.getDelFlag()) n.del = true;
        else {
            for (NoteProto.Draw d : in.getDrawsList()) if (d.getNumber() > in.getServerOprNo()) n.draws.put(d.getNumber(), b64(d));
            n.cur = in.getCurOprNo();
            n.draws.tailMap(n.cur, false).clear();
            n.meta = b64(NoteProto.Note.newBuilder(in).clearDraws().setParentUuid(pid == null ? "" : pid).build());
        }
        if (n.meta == null) n.meta = b64(NoteProto.Note.newBuilder(in).clearDraws().build());
        n.sync = tick();
        return resp.setErrorCode(0).setNote(noteOut(n, 0, false)).setTimestamp(n.sync).build();
    }

    /** Category upsert; 1630 when it or its parent is deleted on the server, 1631 for an unknown id. */
    private CategoryProto.CategoryResp pushCategory(String uid, CategoryProto.Category in) throws Exception {
        CategoryProto.CategoryResp.Builder resp = CategoryProto.CategoryResp.newBuilder();
        CateRec c = in.getCateId().isEmpty() ? cateByUuid(uid, in.getUuid()) : st.cates.get(in.getCateId());
        if (!in.getCateId().isEmpty() && (c == null || !c.owner.equals(uid))) return resp.setErrorCode(1631).setTimestamp(tick()).build();
        CateRec parent = cateByUuid(uid, in.getParentUuid());
        if ((c != null && c.del) || (parent != null && parent.del && !in.getDelFlag()))
            return resp.setErrorCode(1630).setCategory(c != null ? cateOut(c) : in).setTimestamp(c != null ? c.sync : tick()).build();
        if (c == null) {
            c = new CateRec(); c.id = newId(); c.owner = uid; c.uuid = in.getUuid();
            st.cates.put(c.id, c);
        }
        c.meta = b64(in);
        c.del = in.getDelFlag();
        c.sync = tick();
        return resp.setErrorCode(0).setCategory(cateOut(c)).setTimestamp(c.sync).build();
    }

    private Share shareFor(String sign, String noteId) {
        for (Share s : st.shares.values()) if (s.sign.equals(sign) && s.notes.contains(noteId)) return s;
        return null;
    }

    /** Copies a shared note (draws up to the shared oprNo) and the objects it names into the caller's account. */
    private SimpleRespProto.SimpleClusterResp copyNote(String uid, String sign, String noteId, int oprNo) throws Exception {
        SimpleRespProto.SimpleClusterResp.Builder resp = SimpleRespProto.SimpleClusterResp.newBuilder().setTimestamp(System.currentTimeMillis());
        Share s = shareFor(sign, noteId);
        NoteRec src = st.notes.get(noteId);
        if (s == null || s.saveFlag != 1 || src == null || src.del) return resp.setErrorCode(1600).build();
        NoteRec prev = st.notes.get(st.copies.get(uid + "|" + noteId));
        if (prev != null && !prev.del) return resp.setErrorCode(1601).setCluster(cluster(prev)).build();
        int upTo = oprNo > 0 ? Math.min(oprNo, src.cur) : src.cur;
        NoteRec n = new NoteRec(); n.id = newId(); n.owner = uid; n.uuid = java.util.UUID.randomUUID().toString(); n.cur = upTo;
        n.draws.putAll(src.draws.headMap(upTo, true));
        NoteProto.Note m = NoteProto.Note.parseFrom(unb64(src.meta));
        String from = src.owner + "/", to = uid + "/";
        NoteProto.Note.Builder b = NoteProto.Note.newBuilder(m).setParentUuid("").setUuid(n.uuid);
        if (m.getBgImgKey().startsWith(from)) b.setBgImgKey(to + m.getBgImgKey().substring(from.length()));
        if (m.getThumbnailKey().startsWith(from)) b.setThumbnailKey(to + m.getThumbnailKey().substring(from.length()));
        n.meta = b64(b.build());
        List<String> keys = new ArrayList<>();
        keys.add(m.getBgImgKey()); keys.add(m.getThumbnailKey());
        for (String d : n.draws.values()) keys.add(NoteProto.Draw.parseFrom(unb64(d)).getImageKey());
        collectStrings(m.getMountedImages(), keys);
        for (String k : keys) {
            Obj o = st.objects.get(src.owner + "\n" + k);
            if (o != null) st.objects.put(uid + "\n" + (k.startsWith(from) ? to + k.substring(from.length()) : k), o);
        }
        n.sync = tick();
        st.notes.put(n.id, n);
        st.copies.put(uid + "|" + noteId, n.id);
        return resp.setErrorCode(0).setCluster(cluster(n)).setTimestamp(n.sync).build();
    }

    private static void collectStrings(String json, List<String> out) {
        try { collect(parse(json), out); } catch (Exception ignored) { }
    }

    private static void collect(JsonElement e, List<String> out) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) out.add(e.getAsString());
        else if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) collect(c, out);
        else if (e.isJsonObject()) for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) collect(c.getValue(), out);
    }

    // ---- COS object storage ----
    private boolean isCos(Req r) {
        String host = r.h("Host");
        if (host != null && host.contains(".cos.")) return true;
        String first = r.path.length() > 1 ? r.path.substring(1).split("/", 2)[0] : "";
        return first.equals(st.bucket) || first.equals(st.bucket + "-" + st.appId);
    }

    private void cosError(Req r, int http, String code, String msg) throws IOException {
        send(r.x, http, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + msg + "</Message><Resource>" + r.path + "</Resource></Error>").getBytes(StandardCharsets.UTF_8));
    }

    /** Percent-decoding only: a '+' stays a '+' (the app sends "+86..." numbers unencoded in queries). */
    private static String decode(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int start = 0;
        for (int i = 0; i + 2 < s.length(); i++) {
            if (s.charAt(i) != '%') continue;
            try {
                int v = Integer.parseInt(s.substring(i + 1, i + 3), 16);
                byte[] run = s.substring(start, i).getBytes(StandardCharsets.UTF_8);
                o.write(run, 0, run.length);
                o.write(v);
                start = i + 3;
                i += 2;
            } catch (NumberFormatException ignored) { }
        }
        byte[] run = s.substring(start).getBytes(StandardCharsets.UTF_8);
        o.write(run, 0, run.length);
        return new String(o.toByteArray(), StandardCharsets.UTF_8);
    }

    private void cos(Req r) throws IOException {
        String host = r.h("Host");
        String key = host != null && host.contains(".cos.") ? r.path.substring(1) : r.path.substring(1).split("/", 2).length > 1 ? r.path.substring(1).split("/", 2)[1] : "";
        key = decode(key);
        String auth = r.h("Authorization"), ak = r.q.get("q-ak"), token = r.h("x-cos-security-token");
        if (auth != null) for (String part : auth.split("&")) if (part.startsWith("q-ak=")) ak = part.substring(5);
        if (token == null) token = r.q.get("x-cos-security-token");
        Grant g = ak == null ? null : st.grants.get(ak);
        if (g == null && token != null) for (Grant x : st.grants.values()) if (x.token.equals(token)) g = x;
        // Only the access key (from the Authorization header or the q-ak query) and the security
        // token are checked here; COS itself also verifies the request signature made with the
        // secret key, so a request with a wrong signature passes this stub but not COS.
        if (g == null || g.exp < System.currentTimeMillis() / 1000 || (token != null && !token.equals(g.token))) {
            cosError(r, 403, "AccessDenied", "missing or expired temporary credentials"); return;
        }
        if (key.isEmpty()) { cosError(r, 400, "InvalidURI", "no object key"); return; }
        String id = g.owner + "\n" + key;
        Obj o = st.objects.get(id);
        switch (r.method) {
            case "PUT": {
                String src = r.h("x-cos-copy-source");
                if (src != null) {
                    int at = src.indexOf(".myqcloud.com/");
                    String sk = decode(at >= 0 ? src.substring(at + 14) : src.substring(src.indexOf('/') + 1));
                    Obj so = st.objects.get(g.owner + "\n" + sk);
                    if (so == null) { cosError(r, 404, "NoSuchKey", "copy source does not exist"); return; }
                    st.objects.put(id, so);
                    send(r.x, 200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CopyObjectResult><ETag>\"" + so.md5
                            + "\"</ETag><LastModified>" + httpDate(so.mtime) + "</LastModified></CopyObjectResult>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Obj n = new Obj(); n.md5 = putBlob(r.body); n.size = r.body.length; n.mtime = System.currentTimeMillis();
                st.objects.put(id, n);
                r.header("ETag", "\"" + n.md5 + "\"");
                send(r.x, 200, null, new byte[0]);
                return;
            }
            // A Range header is ignored here and the whole object is always sent with 200; COS
            // answers a ranged GET with 206 and only the asked bytes.
            case "GET":
            case "HEAD":
                if (o == null) { cosError(r, 404, "NoSuchKey", "The specified key does not exist."); return; }
                r.header("ETag", "\"" + o.md5 + "\"");
                r.header("Last-Modified", httpDate(o.mtime));
                if (r.method.equals("HEAD")) r.header("Content-Length", String.valueOf(o.size));
                send(r.x, 200, "application/octet-stream", blobs.get(o.md5));
                return;
            case "DELETE":
                st.objects.remove(id);
                send(r.x, 204, null, new byte[0]);
                return;
            default:
                cosError(r, 405, "MethodNotAllowed", r.method);
        }
    }

    private static String httpDate(long ms) {
        return java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), java.time.ZoneOffset.UTC));
    }

    // ---- shares, help page, files, catalogues ----
    private void sharePage(Req r) throws Exception {
        String[] seg = r.path.substring("/share/".length()).split("/");
        Share s = st.shares.get(seg[0]);
        if (s == null || !s.sign.equals(r.p("s"))) { send(r.x, 404, "text/plain", "share not found".getBytes(StandardCharsets.UTF_8)); return; }
        if (seg.length == 3 && seg[1].equals("thumb")) {
            NoteRec n = st.notes.get(seg[2]);
            Obj o = n == null || !s.notes.contains(seg[2]) ? null
                    : st.objects.get(n.owner + "\n" + NoteProto.Note.parseFrom(unb64(n.meta)).getThumbnailKey());
            if (o == null) send(r.x, 404, "text/plain", "no thumbnail".getBytes(StandardCharsets.UTF_8));
            else send(r.x, 200, "image/png", blobs.get(o.md5));
            return;
        }
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Shared notes</title></head><body>");
        for (String id : s.notes) {
            NoteRec n = st.notes.get(id);
            if (n == null || n.del) continue;
            NoteProto.Note m = NoteProto.Note.parseFrom(unb64(n.meta));
            h.append("<figure><img src=\"/share/").append(s.id).append("/thumb/").append(id).append("?s=").append(s.sign)
                    .append("\"><figcaption>").append(esc(m.getName())).append("</figcaption></figure>");
        }
        send(r.x, 200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void helpPage(Req r) throws IOException {
        User u = st.users.get(r.p("u"));
        if (u != null && !u.helpKey.equals(r.p("k"))) u = null;
        if (r.method.equals("POST") && u != null && !r.p("content").trim().isEmpty()) {
            JsonObject o = new JsonObject(); o.addProperty("content", r.p("content")); o.addProperty("userId", u.userId);
            record("feedback", o);
        }
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Help</title></head><body><h1>Help and feedback</h1>");
        if (u != null) {
            h.append("<ul>");
            for (JsonObject f : st.records.getOrDefault("feedback", new ArrayList<>()))
                if (f.has("userId") && f.get("userId").getAsLong() == u.userId) h.append("<li>").append(esc(str(f, "content"))).append("</li>");
            h.append("</ul><form method=\"post\" action=\"/support/help?u=").append(u.userId).append("&k=").append(u.helpKey)
                    .append("\"><textarea name=\"content\"></textarea><button type=\"submit\">Send</button></form>");
        } else h.append("<p>Sign in to the app to see your messages.</p>");
        send(r.x, 200, "text/html; charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonElement parse(String json) { return new JsonParser().parse(json); }

    /** The e-mail activation link sent by /user/email/activation/send. */
    private void activate(Req r) throws IOException {
        User u = st.users.get(r.p("u"));
        boolean ok = u != null && u.helpKey.equals(r.p("k"));
        if (ok) u.activated = true;
        send(r.x, ok ? 200 : 404, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body><p>" + (ok ? "E-mail address " + esc(u.email)
                + " activated." : "Unknown activation link.") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private void file(Req r) throws IOException {
        Obj o = st.files.get(r.path.substring("/files/".length()));
        if (o == null) { send(r.x, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8)); return; }
        r.header("ETag", "\"" + o.md5 + "\"");
        if (r.method.equals("HEAD")) r.header("Content-Length", String.valueOf(o.size));
        send(r.x, 200, "application/octet-stream", blobs.get(o.md5));
    }

    private JsonObject storeFile(String name, byte[] data) {
        Obj o = new Obj(); o.md5 = putBlob(data); o.size = data.length; o.mtime = System.currentTimeMillis();
        String id = newId() + "/" + (name == null || name.isEmpty() ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        st.files.put(id, o);
        JsonObject j = new JsonObject(); j.addProperty("id", id); j.addProperty("md5", o.md5); j.addProperty("size", o.size);
        return j;
    }

    private void putCatalogue(String kind, JsonElement e) {
        if (!e.isJsonObject()) throw new IllegalArgumentException("catalogue entry must be a JSON object");
        st.catalogue.computeIfAbsent(kind, k -> new ArrayList<>()).add(e.getAsJsonObject());
        dirty = true;
    }

    private void admin(Req r) throws IOException {
        String kind = r.path.substring("/admin/".length());
        if (kind.equals("outbox")) { send(r.x, 200, "text/plain; charset=utf-8", String.join("\n", st.outbox).getBytes(StandardCharsets.UTF_8)); return; }
        if (kind.equals("file") && r.method.equals("POST")) {
            JsonObject j = storeFile(r.p("name"), r.body);
            j.addProperty("url", r.base() + "files/" + j.get("id").getAsString());
            ok(r, j);
            return;
        }
        if (kind.startsWith("records/")) {
            JsonArray a = new JsonArray();
            for (JsonObject o : st.records.getOrDefault(kind.substring(8), new ArrayList<>())) a.add(o);
            ok(r, a);
            return;
        }
        if (kind.equals("quota") && r.method.equals("POST")) {
            User u = st.users.get(r.p("userId"));
            if (u == null) { err(r, 1300); return; }
            u.quota = Long.parseLong(r.p("bytes"));
            ok(r, null);
            return;
        }
        if ((kind.equals("app") || kind.equals("firmware") || kind.equals("lang") || kind.equals("ad") || kind.equals("card")) && r.method.equals("POST")) {
            putCatalogue(kind, r.json());
            ok(r, null);
            return;
        }
        reply(r, 404, 404, null);
    }

    private List<JsonObject> cat(String kind) { return st.catalogue.getOrDefault(kind, new ArrayList<>()); }

    private static long num(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsLong() : 0; } catch (Exception e) { return 0; }
    }

    private void market(Req r) throws IOException {
        String p = r.path;
        JsonObject out = new JsonObject();
        if (p.equals("/market/client/version/check")) {
            long have = Long.parseLong(r.p("versionCode").isEmpty() ? "0" : r.p("versionCode"));
            JsonObject best = null;
            for (JsonObject a : cat("app"))
                if ((str(a, "packageName").isEmpty() || str(a, "packageName").equals(r.p("packageName")))
                        && num(a, "versionCode") > have && (best == null || num(a, "versionCode") > num(best, "versionCode"))) best = a;
            out.addProperty("status", 0); out.addProperty("msg", ""); out.addProperty("hasNew", best != null);
            if (best != null) out.add("app", best);
        } else if (p.equals("/app/checkVersion")) {
            long have = Long.parseLong(r.h("versionCode") == null ? "0" : r.h("versionCode"));
            String type = r.h("deviceType") == null ? "" : r.h("deviceType");
            JsonObject best = null;
            for (JsonObject f : cat("firmware"))
                if ((str(f, "deviceType").isEmpty() || str(f, "deviceType").equals(type)) && num(f, "versionCode") > have
                        && (best == null || num(f, "versionCode") > num(best, "versionCode"))) best = f;
            out.addProperty("returnCode", 0); out.addProperty("errorMessage", "");
            out.add("data", best == null ? JsonNull.INSTANCE : best);
        } else if (p.equals("/market/resource/queryResources") || p.equals("/market/resource/queryResourceInfo")) {
            Map<String, JsonObject> latest = new LinkedHashMap<>();
            for (JsonObject l : cat("lang")) {
                JsonObject prev = latest.get(str(l, "lang"));
                if (prev == null || str(l, "version").compareTo(str(prev, "version")) >= 0) latest.put(str(l, "lang"), l);
            }
            out = env(0, null, null);
            if (p.endsWith("queryResources")) {
                JsonArray a = new JsonArray();
                for (JsonObject l : latest.values()) a.add(l);
                out.add("data", a);
            } else {
                JsonObject found = null;
                for (JsonObject l : cat("lang"))
                    if (str(l, "lang").equals(r.p("lang")) && str(l, "version").equals(r.p("version"))) found = l;
                if (found == null) found = latest.get(r.p("lang"));
                out.add("data", found == null ? JsonNull.INSTANCE : found);
            }
        } else if (p.equals("/market/ad/query")) {
            long now = System.currentTimeMillis() / 1000;
            JsonObject best = null;
            for (JsonObject a : cat("ad"))
                if (String.valueOf(num(a, "advertiseFlag")).equals(r.p("advertiseFlag").isEmpty() ? "0" : r.p("advertiseFlag"))
                        && servesTo(a, "country", r.p("region"))
                        && (num(a, "startTime") == 0 || num(a, "startTime") <= now) && (num(a, "endTime") == 0 || now <= num(a, "endTime"))
                        && (best == null || num(a, "version") > num(best, "version"))) best = a;
            out = env(0, null, best == null ? JsonNull.INSTANCE : best);
        } else if (p.equals("/market/operation/card/query")) {
            JsonArray cards = new JsonArray();
            for (JsonObject c : cat("card"))
                if (servesTo(c, "region", r.p("region")) && servesTo(c, "language", r.p("language"))) cards.add(c);
            out = env(0, null, cards);
        } else { reply(r, 404, 404, null); return; }
        send(r.x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- small helpers ----
    private static void parseForm(String s, Map<String, String> out) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = decode(i < 0 ? kv : kv.substring(0, i));
            if (!k.isEmpty()) out.put(k, i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String digest(String alg, byte[] data) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance(alg).digest(data)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String md5(byte[] data) { return digest("MD5", data); }

    private static String sha256(String s) { return digest("SHA-256", s.getBytes(StandardCharsets.UTF_8)); }
}
