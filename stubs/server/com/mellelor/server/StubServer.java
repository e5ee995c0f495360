// Stands in for the app's backend server (a third-party server that can't be had here): a small in-memory
// HTTPS server on the JDK's com.sun.net.httpserver and org.json (a self-signed certificate for 127.0.0.1 made by the
// JDK's keytool at start; clients trust it through `tls`), answering what UtilsHttpHelper's callers send and read
// (routes in Routes.java). Billing answers "not paid": every company is on a trial counted from its creation.
package com.mellelor.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
    static final long TRIAL_DAYS = 14, DAY = 86400;
    static final int NONE = 0, AUTH = 1, PAID = 2; // route access: open, token, token + trial not ended

    final HttpServer http;
    /** Holds this server's key and trusts its certificate: a client's SSL socket factory comes from it. */
    public final SSLContext tls;
    final Map<String, JSONObject> users = new HashMap<>();   // login (lower case) -> {_id, login, password, token, client, fcm_token}
    final Map<String, Co> cos = new HashMap<>();             // company id -> data
    final Map<String, byte[]> files = new HashMap<>();       // stored uploads by name
    final Set<String> promoCodes;                            // the valid promo codes, given at start
    final List<Route> routes = new ArrayList<>();
    long clockShift, idSeq;

    interface H { Object run(Rq r) throws Exception; }

    record Route(String method, Pattern path, int access, H h) { }

    record Bin(String type, byte[] bytes) { }

    static final class Err extends RuntimeException {
        final int code;
        Err(int code) { super("error " + code, null, false, false); this.code = code; }
    }

    /** One company: its collections of JSON entities keyed by _id, settings, counters and activity log. */
    static final class Co {
        final String id;
        final long created;
        final JSONObject settings = new JSONObject();
        final Map<String, LinkedHashMap<String, JSONObject>> colls = new HashMap<>();
        final Map<String, Integer> seq = new HashMap<>();
        final List<JSONObject> log = new ArrayList<>();
        Co(String id, long created) { this.id = id; this.created = created; }
        LinkedHashMap<String, JSONObject> c(String name) { return colls.computeIfAbsent(name, k -> new LinkedHashMap<>()); }
        List<JSONObject> live(String name) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : c(name).values()) if (!o.optBoolean("deleted")) l.add(o);
            return l;
        }
        int next(String key) { int n = seq.getOrDefault(key, 0) + 1; seq.put(key, n); return n; }
    }

    /** A parsed request: query and form fields, JSON body (object or array), raw bytes, path captures. */
    static final class Rq {
        String method, path, ctype;
        final Map<String, String> q = new HashMap<>();
        JSONObject b = new JSONObject();
        JSONArray arr;
        byte[] raw;
        final List<String> g = new ArrayList<>();
        Headers h;
        JSONObject user;
        Co co;
        String p(String k, String d) {
            String v = q.get(k);
            if (v != null) return v;
            Object o = b.opt(k);
            return o == null || o == JSONObject.NULL ? d : o.toString();
        }
        long l(String k, long d) {
            try { return (long) Double.parseDouble(p(k, "" + d)); } catch (NumberFormatException e) { return d; }
        }
        int skip() { return (int) l("skip", l("offset", 0)); }
        int limit() { return (int) l("limit", 0); }
        /** The filter of a search: body.filter, query `filter` (JSON text) or the body itself. */
        JSONObject filter() throws Exception {
            JSONObject f = b.optJSONObject("filter");
            if (f == null && q.containsKey("filter")) f = new JSONObject(q.get("filter"));
            return f != null ? f : b;
        }
        JSONArray array(String k) throws Exception {
            if (arr != null) return arr;
            JSONArray a = b.optJSONArray(k);
            if (a == null && p(k, null) != null) a = new JSONArray(p(k, null));
            return a != null ? a : new JSONArray();
        }
    }

    StubServer(int port, String... promoCodes) throws IOException {
        this.promoCodes = Set.copyOf(Arrays.asList(promoCodes));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try { tls = selfSigned(); } catch (Exception e) { throw new IOException(e); }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = https;
        http.createContext("/", this::handle);
        try { Routes.install(this); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A key pair and certificate for 127.0.0.1 and localhost, made by keytool in a temporary key store. */
    static SSLContext selfSigned() throws Exception {
        File store = File.createTempFile("stub-server", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] pass = "stub-server".toCharArray();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return c;
    }

    /** Starts on the port (0: any free one), accepting the given promo codes. */
    public static StubServer start(int port, String... promoCodes) throws IOException {
        StubServer s = new StubServer(port, promoCodes);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("Stub server listening on https://127.0.0.1:" + s.port() + "/");
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Moves this server's clock (seconds), e.g. past the end of the trial. */
    public synchronized void shiftClock(long seconds) { clockShift += seconds; }

    /** The push token of the device a login signed up on (where its pushes would go), or null. */
    public synchronized String pushToken(String login) {
        JSONObject u = users.get(login.toLowerCase(Locale.ROOT));
        return u == null ? null : u.optString("fcm_token", null);
    }

    long now() { return System.currentTimeMillis() / 1000 + clockShift; }

    String newId() { return String.format("%08x%016x", now(), ++idSeq); }

    void on(String method, String path, int access, H h) {
        routes.add(new Route(method, Pattern.compile(path.replace("*", "([^/]+)")), access, h));
    }

    // ---------------------------------------------------------------- plumbing

    void handle(HttpExchange ex) throws IOException {
        Object out;
        int code = 200;
        try {
            out = dispatch(ex);
            if (out == null) { code = 404; out = "{\"status\":false,\"error\":404}"; }
        } catch (Err e) {
            out = "{\"status\":false,\"error\":" + e.code + "}";
        } catch (Exception e) {
            code = 500;
            out = "{\"status\":false,\"error\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (out instanceof Bin bin) { body = bin.bytes(); type = bin.type(); }
        else body = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    synchronized Object dispatch(HttpExchange ex) throws Exception {
        Rq r = new Rq();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        r.h = ex.getRequestHeaders();
        r.ctype = String.valueOf(r.h.getFirst("Content-Type"));
        form(ex.getRequestURI().getRawQuery(), r);
        r.raw = ex.getRequestBody().readAllBytes();
        body(r);
        for (Route rt : routes) {
            Matcher m = rt.path().matcher(r.path);
            if (!rt.method().equals(r.method) || !m.matches()) continue;
            for (int i = 1; i <= m.groupCount(); i++) r.g.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
            if (rt.access() != NONE) auth(r, rt.access() == PAID);
            return rt.h().run(r);
        }
        return null;
    }

    static void form(String s, Rq r) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            r.q.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    static void body(Rq r) throws Exception {
        if (r.raw.length == 0) return;
        if (r.ctype.contains("multipart/")) { r.raw = filePart(r.raw, r.ctype); return; }
        String s = new String(r.raw, StandardCharsets.UTF_8).trim();
        if (r.ctype.contains("x-www-form-urlencoded") && !s.startsWith("{") && !s.startsWith("[")) {
            form(s, r);
            String data = r.q.get("data");
            if (data != null && data.trim().startsWith("{")) r.b = new JSONObject(data);
            else if (data != null && data.trim().startsWith("[")) r.arr = new JSONArray(data);
        } else if (s.startsWith("{")) r.b = new JSONObject(s);
        else if (s.startsWith("[")) r.arr = new JSONArray(s);
    }

    /** The bytes of the first part of a multipart body. */
    static byte[] filePart(byte[] raw, String ctype) {
        byte[] boundary = ("--" + ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        int start = s.indexOf("\r\n\r\n", s.indexOf(new String(boundary, StandardCharsets.ISO_8859_1)));
        if (start < 0) return raw;
        int end = s.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start + 4);
        return Arrays.copyOfRange(raw, start + 4, end < 0 ? raw.length : end);
    }

    /** Finds the user by token (header Authorization: Bearer, header token/X-Token, or parameter token). */
    void auth(Rq r, boolean paid) throws Exception {
        String t = r.h.getFirst("Authorization");
        if (t != null) t = t.replaceFirst("(?i)^(Bearer|Token)\\s+", "");
        if (t == null) t = r.h.getFirst("token");
        if (t == null) t = r.h.getFirst("X-Token");
        if (t == null) t = r.p("token", null);
        for (JSONObject u : users.values())
            if (t != null && u.optString("token").equals(t)) { r.user = u; r.co = cos.get(u.getString("client")); }
        if (r.user == null) throw new Err(401);
        if (fired(r.co, r.user)) throw new Err(506);
        if (paid && trialLeft(r.co) <= 0) throw new Err(5002);
    }

    boolean fired(Co co, JSONObject u) throws Exception {
        JSONObject s = co.c("staff").get(u.getString("_id"));
        return s == null || s.optBoolean("deleted") || (!s.isNull("stopped") && s.optLong("stopped", 0) > 0 && s.optLong("stopped") <= now());
    }

    long trialLeft(Co co) { return co.created + TRIAL_DAYS * DAY - now(); }

    // ---------------------------------------------------------------- envelopes and entity store

    static JSONObject err(int code) throws Exception { return new JSONObject().put("status", false).put("error", code); }

    static JSONObject ok(Object data) throws Exception { return new JSONObject().put("status", true).put("data", data == null ? JSONObject.NULL : data); }

    static JSONObject page(List<JSONObject> all, int skip, int limit) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = Math.max(0, skip); i < all.size() && (limit <= 0 || a.length() < limit); i++) a.put(all.get(i));
        return ok(a).put("total", all.size()).put("objects", a.length());
    }

    static JSONObject idOf(JSONObject o) throws Exception {
        JSONObject r = new JSONObject().put("_id", o.getString("_id"));
        if (o.has("number")) r.put("number", o.get("number"));
        return r;
    }

    /** Creates or merges (by _id) one entity of a collection; sets created/updated; logs the change. */
    JSONObject put(Rq r, String coll, JSONObject in) throws Exception {
        String id = in.optString("_id", "");
        JSONObject cur = id.isEmpty() ? null : r.co.c(coll).get(id);
        boolean created = cur == null;
        if (created) {
            cur = new JSONObject().put("_id", id.isEmpty() ? newId() : id).put("created", now()).put("deleted", false);
            r.co.c(coll).put(cur.getString("_id"), cur);
        }
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("_id") && !k.equals("stock")) cur.put(k, in.get(k));
        }
        cur.put("updated", now());
        if (created && (coll.equals("registers") || coll.equals("shifts")) && !cur.has("number")) cur.put("number", r.co.next(coll));
        if (coll.equals("catalog")) {
            if (!cur.has("created_ms")) cur.put("created_ms", cur.getLong("created"));
            if (cur.optString("code", "").isEmpty() && !"group".equals(cur.optString("type"))) cur.put("code", nextCode(r.co));
        }
        log(r, coll, created ? "POST" : "PUT", cur);
        return cur;
    }

    JSONObject get(Rq r, String coll, String id) throws Exception {
        JSONObject o = r.co.c(coll).get(id);
        if (o == null) throw new Err(404);
        return o;
    }

    JSONObject remove(Rq r, String coll, String id) throws Exception {
        JSONObject o = get(r, coll, id).put("deleted", true).put("updated", now());
        log(r, coll, "DELETE", o);
        return o;
    }

    static String nextCode(Co co) throws Exception {
        long max = 0;
        for (JSONObject p : co.c("catalog").values())
            try { max = Math.max(max, Long.parseLong(p.optString("code", "0").trim())); } catch (NumberFormatException ignored) { }
        return String.format("%07d", max + 1);
    }

    void log(Rq r, String coll, String method, JSONObject o) throws Exception {
        String res = coll.equals("docs") ? o.optString("type") : coll.equals("orders") ? "accounts" : coll;
        JSONObject data = new JSONObject().put("_id", o.optString("_id"))
                .put("name", o.optString("name", o.has("data") ? o.getJSONObject("data").optString("name") : ""));
        for (String k : new String[]{"number", "sub_type", "sum", "type"}) if (o.has(k)) data.put(k, o.get(k));
        r.co.log.add(0, new JSONObject().put("resource", res).put("method", method).put("data", data)
                .put("_user", r.user.getString("_id")).put("date", now()));
        if (r.co.log.size() > 200) r.co.log.remove(200);
    }

    // ---------------------------------------------------------------- users, companies, profile

    JSONObject signUp(Rq r) throws Exception {
        String login = r.p("email", r.p("login", "")).trim().toLowerCase(Locale.ROOT);
        if (login.isEmpty() || r.p("password", "").isEmpty()) throw new Err(403);
        if (users.containsKey(login)) throw new Err(600);
        Co co = new Co(newId(), now());
        cos.put(co.id, co);
        String iso = r.p("currency", "USD");
        String country = r.p("country", "country_US");
        JSONObject company = new JSONObject().put("_id", co.id).put("name", r.p("company_name", r.p("name", "")))
                .put("country", country).put("currency_iso", iso).put("currency", Static.symbol(iso))
                .put("vat_rates", new JSONArray()).put("tax_type", "include").put("discounts", new JSONArray())
                .put("savings_discounts", new JSONArray()).put("plu_pref", "2").put("timezone", r.l("timezone", 0))
                .put("daily_email_report", false).put("email", login);
        co.settings.put("company", company)
                .put("bonus_program", new JSONObject().put("enabled", false).put("payment_max_rate", 0).put("redemption_rate", 100)
                        .put("static", new JSONObject().put("cashback_rate", 0)))
                .put("print_templates", Static.printTemplates());
        JSONObject u = user(co, login, r.p("password", ""), "owner", r.b).put("fcm_token", r.p("fcm_token", ""));
        r.co = co;
        r.user = u;
        put(r, "stores", new JSONObject().put("name", "Main store").put("type", "stores").put("default", true).put("address", "").put("taxes", new JSONArray()));
        put(r, "stores", new JSONObject().put("name", "Cashbox").put("type", "cashbox").put("active", true).put("default", true));
        for (Object[] s : new Object[][]{{100, "debit", "Sales"}, {101, "debit", "Other income"}, {200, "credit", "Purchases"},
                {201, "credit", "Other expenses"}, {300, "debit", "Balance correction"}})
            put(r, "sources", new JSONObject().put("id", s[0]).put("type", s[1]).put("title", s[2]));
        r.co.log.clear();
        return ok(new JSONObject().put("_user", u.getString("_id")).put("_client", co.id));
    }

    /** A login of a company and its staff entry (name, email, phone kept in the staff entry's data). */
    JSONObject user(Co co, String login, String password, String type, JSONObject in) throws Exception {
        String id = newId();
        JSONObject u = new JSONObject().put("_id", id).put("login", login).put("password", password)
                .put("token", UUID.randomUUID().toString().replace("-", "")).put("client", co.id).put("created", now());
        users.put(login, u);
        co.c("staff").put(id, new JSONObject().put("_id", id).put("type", type).put("invited", now()).put("stopped", JSONObject.NULL)
                .put("stores", in.optJSONArray("stores") != null ? in.getJSONArray("stores") : new JSONArray()).put("deleted", false)
                .put("permissions", new JSONObject()).put("created", now()).put("updated", now())
                .put("data", new JSONObject().put("name", in.optString("name", "")).put("email", login)
                        .put("phone", in.optString("phone", "")).put("created", now()).put("pic", in.optString("pic", ""))));
        return u;
    }

    JSONObject checkLogin(Rq r) throws Exception {
        JSONObject u = users.get(r.p("login", r.p("email", "")).trim().toLowerCase(Locale.ROOT));
        if (u == null || !u.getString("password").equals(r.p("password", null))) throw new Err(501);
        if (fired(cos.get(u.getString("client")), u)) throw new Err(506);
        return u;
    }

    JSONObject profile(JSONObject u) throws Exception {
        Co co = cos.get(u.getString("client"));
        JSONObject staff = new JSONObject();
        for (JSONObject s : co.live("staff")) staff.put(s.getString("_id"), s);
        JSONObject me = co.c("staff").get(u.getString("_id")), d = me.getJSONObject("data");
        long left = trialLeft(co);
        JSONObject data = new JSONObject().put("staff", staff)
                .put("bill_info", new JSONObject().put("status", true).put("type", "trial_end").put("days", Math.max(0, (left + DAY - 1) / DAY)))
                .put("tarif", new JSONObject().put("tarif_type", "trial").put("price", 0).put("pay_period", 1).put("period_type", "month"))
                .put("email", co.settings.getJSONObject("company").optString("email")).put("registration", co.created)
                .put("api_time", now()).put("restrictions", new JSONObject().put("permissions", new JSONObject()))
                .put("settings", co.settings);
        JSONObject pos = new JSONObject().put("type", me.getString("type")).put("permissions", me.optJSONObject("permissions") != null
                ? me.getJSONObject("permissions") : new JSONObject()).put("data", data);
        JSONObject user = new JSONObject().put("_id", u.getString("_id")).put("name", d.optString("name")).put("email", d.optString("email"))
                .put("phone", d.optString("phone")).put("pic", d.optString("pic")).put("token", u.getString("token"))
                .put("created", u.getLong("created")).put("carrotquest_hash", "").put("positions", new JSONObject().put(co.id, pos));
        return ok(new JSONArray().put(user));
    }

    /** Profile change: name/email/phone/pic go to the staff entry, password to the login. */
    JSONObject updateProfile(Rq r) throws Exception {
        JSONObject d = r.co.c("staff").get(r.user.getString("_id")).getJSONObject("data");
        for (Iterator<String> it = r.b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equals("password")) r.user.put("password", r.b.getString(k));
            else if (k.equals("email")) {
                String login = r.b.getString(k).trim().toLowerCase(Locale.ROOT);
                if (users.containsKey(login) && users.get(login) != r.user) throw new Err(600);
                users.remove(r.user.getString("login"));
                users.put(login, r.user.put("login", login));
                d.put(k, login);
            } else if (!k.equals("token")) d.put(k, r.b.get(k));
        }
        return ok(new JSONObject().put("_id", r.user.getString("_id")));
    }

    JSONObject deleteProfile(Rq r) throws Exception {
        if (!r.user.getString("password").equals(r.p("password", null))) throw new Err(501);
        users.remove(r.user.getString("login"));
        remove(r, "staff", r.user.getString("_id"));
        return ok(new JSONObject().put("_id", r.user.getString("_id")));
    }

    /** Staff create: a new login (password given or random) in the caller's company. */
    JSONObject createStaff(Rq r) throws Exception {
        String login = r.p("email", "").trim().toLowerCase(Locale.ROOT);
        if (login.isEmpty()) throw new Err(403);
        if (users.containsKey(login)) throw new Err(600);
        JSONObject u = user(r.co, login, r.p("password", UUID.randomUUID().toString()), r.p("type", "cashier"), r.b);
        JSONObject s = r.co.c("staff").get(u.getString("_id"));
        log(r, "staff", "POST", s);
        return ok(idOf(s));
    }

    /** Staff partial update: type, stores, stopped at top level; name/email/phone/pic in data. */
    JSONObject updateStaff(Rq r) throws Exception {
        JSONObject s = get(r, "staff", r.g.get(0)), d = s.getJSONObject("data");
        for (Iterator<String> it = r.b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (List.of("name", "phone", "pic").contains(k)) d.put(k, r.b.get(k));
            else if (k.equals("email")) {
                JSONObject u = null;
                for (JSONObject x : users.values()) if (x.getString("_id").equals(s.getString("_id"))) u = x;
                String login = r.b.getString(k).trim().toLowerCase(Locale.ROOT);
                if (u != null && !login.equals(u.getString("login"))) {
                    if (users.containsKey(login)) throw new Err(600);
                    users.remove(u.getString("login"));
                    users.put(login, u.put("login", login));
                }
                d.put(k, login);
            } else if (!k.equals("_id") && !k.equals("data")) s.put(k, r.b.get(k));
        }
        if (r.b.optJSONObject("data") != null)
            for (Iterator<String> it = r.b.getJSONObject("data").keys(); it.hasNext(); ) { String k = it.next(); d.put(k, r.b.getJSONObject("data").get(k)); }
        s.put("updated", now());
        log(r, "staff", "PUT", s);
        return ok(idOf(s));
    }
}
