/*
 * Sends the app's server calls through one lazily created Volley queue that has no cache and makes
 * no retries. Public methods only choose an HTTP method, a path and a body. They funnel through
 * get, post, put and delete into json(), or into string() and file(), and all of these end in
 * send(), which wraps the call in Req. Req adds the bearer token only when the request's authority
 * matches the configured base, and delivers the body either as UTF-8 text or as a file it has
 * written. The base address and the derived picHost and docServerHost are shared static state set
 * by setHost(), which url() also calls on first use if nothing has set it yet.
 */
package com.mellelor.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mellelor.App;
import com.mellelor.cstobj.CstObjSelect$Type;
import com.mellelor.types.TypeDoc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Запросы к API сервера (Volley, одна очередь на App.getAppContext(), колбэки в главном потоке).
 * Адрес: настройка "api_server_setting" (например "http://127.0.0.1:8080"; без схемы — https), см. setHost().
 * Авторизация: заголовок "Authorization: Bearer <token>" (token из профиля, App.getPreferences() "token"),
 * если токен сохранён. Тела — JSON (application/json; charset=utf-8), даты — секунды.
 * Ответ: {status, data, [total, objects]} / {status:false, error:code}; ответ не-2xx с JSON-телом тоже
 * передаётся в onSuccess (его status/error разбирает вызывающий), иначе onError(volleyError.toString()).
 * Полная таблица запросов: stubs/API.md.
 */
public abstract class UtilsHttpHelper {

    /**
     * Fallback used by setHost() when the setting is null or empty.
     */
    public static final String DEFAULT_HOST = "https://main-api.example";
    private static final String TAG = "UtilsHttpHelper";
    /**
     * Content type for every json() and string() request; uploadImage sends multipart, printLabels
     * sends form-encoded, and downloads send none.
     */
    private static final String JSON = "application/json; charset=utf-8";
    /**
     * Posts callbacks that are decided before any request is queued (a cached image, an unreadable
     * upload file), so they still arrive on the main thread and only after the calling method has
     * returned.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Built once by queue(). cancelRequests() reads it directly, so cancelling before the first
     * request does nothing.
     */
    private static RequestQueue queue;
    /**
     * Scheme, host and optional port with no trailing slash. It is null until setHost() runs.
     * Every url(path) is base + path, which is why each path here starts with "/".
     */
    private static String base;

    /** Хост (host[:port], без схемы) сервера картинок и печатных форм. */
    public static String picHost = "main-api.example";
    /**
     * Both hosts are overwritten by setHost() with the base minus its scheme; these initial values
     * hold only until then.
     */
    public static String docServerHost = "main-api.example";

    // Реализации переопределяют разные имена; хелпер вызывает только onSuccess/onError, остальные — цепочка по умолчанию.
    public interface ResponseJSON {
        /**
         * Trace: an implementation that overrides only onResponseJSON still gets successes through
         * onSuccess, then onResponse, then onResponseJSON. One that overrides no error method has
         * its errors end silently in the empty onFailure.
         */
        default void onSuccess(JSONObject response) { onResponse(response); }
        default void onResponse(JSONObject response) { onResponseJSON(response); }
        default void onResponseJSON(JSONObject response) { }
        default void onError(String error) { onErrorResponse(error); }
        default void onErrorResponse(String error) { onFailure(error); }
        default void onFailure(String error) { }
    }

    /**
     * Chains like ResponseJSON: a success goes onSuccess, onImage, onResponse, and an error goes
     * onError, onFailure. Overriding only onResponse is enough to receive the file.
     */
    public interface ResponseImage {
        default void onSuccess(File file) { onImage(file); }
        default void onImage(File file) { onResponse(file); }
        default void onResponse(File file) { }
        default void onError(String error) { onFailure(error); }
        default void onFailure(String error) { }
    }

    /**
     * Both methods are abstract, so every implementation must handle both outcomes. Used by
     * printLabels and downloadFile.
     */
    public interface ResponseFile {
        void onSuccess(File file);
        void onError(String error);
    }

    /**
     * Receives the raw response text, unparsed; errors arrive as VolleyError.toString() even when
     * the server sent a JSON body.
     */
    public interface ResponseString {
        void onSuccess(String response);
        void onError(String error);
    }

    /**
     * Completion hook that Req calls on delivery. The result is a String when Req has no output
     * file and a File otherwise, and each caller casts it accordingly.
     */
    private interface Done { void on(Object result); }

    //region --- Настройки, очередь ---

    /** Вызывается из App.applyServerSetting() со значением "api_server_setting"; пусто — DEFAULT_HOST. */
    public static synchronized void setHost(String setting) {
        String s = TextUtils.isEmpty(setting) ? DEFAULT_HOST : setting.trim();
        if (!s.contains("://")) s = "https://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        base = s;
        picHost = docServerHost = s.substring(s.indexOf("://") + 3);
    }

    private static synchronized String url(String path) {
        // Lazily reads the saved setting if setHost() has not run yet. It shares the class lock
        // with setHost(), and that matters because isApiHost() calls url("") from Volley's network
        // thread while the main thread may be changing the host.
        if (base == null) setHost(App.getPreferences().getString("api_server_setting", ""));
        return base + path;
    }

    private static synchronized RequestQueue queue() {
        // The queue is created on the first request and reused afterwards.
        if (queue == null) {
            // Volley.newRequestQueue would also link the legacy Apache client, which newer platforms lack
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            // start() launches Volley's dispatcher threads; requests added to a queue that was
            // never started would never run.
            queue.start();
        }
        return queue;
    }

    public static void cancelRequests(String tag) {
        // Cancels every queued or running request with this tag, and Volley then delivers neither
        // success nor error for them. Because send() tags untagged calls with TAG,
        // cancelRequests(TAG) also drops the default-tagged calls such as getImage and
        // createProductDefault.
        if (queue != null && tag != null) queue.cancelAll(tag);
    }

    public static void cancel(String tag) {
        cancelRequests(tag);
    }

    public static String getBillingUrl() {
        // Returns the full address of the page rather than making a request; like every url()
        // call, it triggers setHost() on first use.
        return url("/billing");
    }

    public static String getGiftUrl() {
        return url("/gift");
    }

    public static File getImageCacheDir() {
        // mkdirs() is called on every lookup; when the directory already exists it just returns
        // false, and the result is not checked.
        File dir = new File(App.getAppContext().getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }
    //endregion

    //region --- Общие запросы ---

    private static final class Req extends Request<Object> {
        private final byte[] body;
        private final String type;
        private final File out;
        private final Done done;

        /**
         * One request type serves both kinds of response. With out null, the body is delivered as
         * a String; otherwise it is written to out and out is delivered. Failures go to err, which
         * Volley also calls on the main thread.
         */
        Req(int method, String url, byte[] body, String type, File out, Done done, Response.ErrorListener err) {
            super(method, url, err);
            this.body = body;
            this.type = type;
            this.out = out;
            this.done = done;
            // Matches the NoCache queue, so no cache entry is kept for the request.
            setShouldCache(false);
            // 30-second timeout, zero retries, backoff multiplier 1. A POST such as createProduct
            // is sent at most once, and a silent server yields a TimeoutError after 30 seconds.
            setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        }

        @Override
        public Map<String, String> getHeaders() {
            // Volley calls this when the request actually runs, so the token is the one saved at
            // that moment, not the one saved when the request was queued.
            Map<String, String> headers = new HashMap<>();
            String token = App.getPreferences().getString("token", "");
            if (!TextUtils.isEmpty(token) && isApiHost(getUrl())) headers.put("Authorization", "Bearer " + token);
            return headers;
        }

        private static boolean isApiHost(String u) {
            String a = Uri.parse(u).getAuthority();
            // The comparison ignores case; a URL without an authority gives null and therefore
            // false.
            return a != null && a.equalsIgnoreCase(Uri.parse(url("")).getAuthority());
        }

        @Override
        public String getBodyContentType() {
            // Null for downloads; HurlStack sets Content-Type only when getBody() returns a body.
            return type;
        }

        @Override
        public byte[] getBody() {
            // Null for GET and DELETE calls and for post(..., null), in which case no body is
            // written.
            return body;
        }

        @Override
        protected Response<Object> parseNetworkResponse(NetworkResponse response) {
            // Decodes as UTF-8 whatever charset the response declares. The cache entry is null
            // because caching is off.
            if (out == null) return Response.success(new String(response.data, StandardCharsets.UTF_8), null);
            // Writes to "<out>.part" and renames afterwards, so out exists only once it is
            // complete. getImage depends on this, since it treats any non-empty out as a cache
            // hit.
            File tmp = new File(out.getPath() + ".part");
            try (OutputStream os = new FileOutputStream(tmp)) {
                os.write(response.data);
            } catch (IOException e) {
                // Removes the partial file so a later attempt starts from nothing.
                tmp.delete();
                return Response.error(new VolleyError(e));
            }
            // If renameTo returns false, the call becomes a VolleyError naming the target path.
            return tmp.renameTo(out) ? Response.success(out, null) : Response.error(new VolleyError("rename " + out));
        }

        @Override
        protected void deliverResponse(Object result) {
            // Runs on the main thread through the queue's delivery, so done and every callback it
            // calls run there too.
            done.on(result);
        }
    }

    /**
     * Queues the request and returns at once. A null tag becomes TAG, so every request can be
     * cancelled by some tag.
     */
    private static void send(int method, String tag, String url, byte[] body, String type, File out, Done done,
                             Response.ErrorListener err) {
        Req req = new Req(method, url, body, type, out, done, err);
        req.setTag(tag != null ? tag : TAG);
        queue().add(req);
    }

    private static byte[] bytes(Object body) {
        // String.valueOf turns a JSONObject into its compact JSON text and passes a String through
        // unchanged, so the bulk methods' strings must already be JSON. A null body means no body
        // is sent.
        return body == null ? null : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject parse(String text) {
        try {
            // Anything that is not a JSON object, such as an array or an HTML page, makes the
            // JSONObject constructor throw. That exception, and a NullPointerException, end in
            // null, which the callers route to onError.
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private static void json(int method, String tag, String path, Object body, ResponseJSON cb) {
        // A body that parses as an object goes to onSuccess; anything else goes to onError, with
        // the raw text appended after a ParseError prefix.
        send(method, tag, url(path), bytes(body), JSON, null, text -> {
            JSONObject response = parse((String) text);
            if (response != null) cb.onSuccess(response);
            else cb.onError("com.android.volley.ParseError: " + text);
        }, error -> {
            // Timeouts and connection failures carry no networkResponse and go to onError. An HTTP
            // error whose body is an HTML page parses to null and goes there too.
            JSONObject response = error.networkResponse == null || error.networkResponse.data == null ? null
                    : parse(new String(error.networkResponse.data, StandardCharsets.UTF_8));
            if (response != null) cb.onSuccess(response);
            else cb.onError(error.toString());
        });
    }

    private static void get(String tag, String path, ResponseJSON cb) {
        json(Request.Method.GET, tag, path, null, cb);
    }

    private static void post(String tag, String path, Object body, ResponseJSON cb) {
        json(Request.Method.POST, tag, path, body, cb);
    }

    private static void put(String tag, String path, Object body, ResponseJSON cb) {
        json(Request.Method.PUT, tag, path, body, cb);
    }

    private static void delete(String tag, String path, ResponseJSON cb) {
        json(Request.Method.DELETE, tag, path, null, cb);
    }

    private static void string(String tag, String path, Object body, ResponseString cb) {
        // The method is chosen by the body: null gives GET, anything else gives POST. Unlike
        // json(), an error response is never parsed, so its JSON body does not reach onSuccess.
        send(body == null ? Request.Method.GET : Request.Method.POST, tag, url(path), bytes(body), JSON, null,
                text -> cb.onSuccess((String) text), error -> cb.onError(error.toString()));
    }

    private static void file(int method, String tag, String url, byte[] body, String type, File out, Done ok,
                             Done fail) {
        // Error details are flattened to VolleyError.toString() before fail sees them.
        send(method, tag, url, body, type, out, ok, error -> fail.on(error.toString()));
    }

    private static String id(String id) {
        // Uri.encode escapes "/" and spaces, so "a/b c" becomes "/a%2Fb%20c" and stays one path
        // segment. A null id gives just "/", so getProduct(null) asks for "/catalog/".
        return "/" + Uri.encode(id == null ? "" : id);
    }

    private static String page(String path, long skip, long limit) {
        // Examples: page("/clients", 40, 20) gives "/clients?skip=40&limit=20", and
        // page("/catalog?since=5", 0, 20) gives "/catalog?since=5&skip=0&limit=20".
        return path + (path.contains("?") ? "&" : "?") + "skip=" + skip + "&limit=" + limit;
    }

    /**
     * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException at
     * keyValues[i + 1]. Null, "" and Boolean.FALSE values are left out, while numbers such as 0
     * are kept. A JSONException ends the loop with the pairs put so far.
     */
    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                Object v = keyValues[i + 1];
                if (v != null && !"".equals(v) && !Boolean.FALSE.equals(v)) o.put((String) keyValues[i], v);
            }
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static String docPath(TypeDoc type, String id) {
        // A null or empty id gives "/docs/<key>" with no trailing slash; otherwise the id is
        // appended as one encoded segment.
        return "/docs/" + type.getKey() + (TextUtils.isEmpty(id) ? "" : id(id));
    }
    //endregion

    //region --- Профиль, компания, справочники ---

    public static void login(String tag, String login, String password, ResponseJSON cb) {
        // Through obj(), an empty login or password is left out of the body rather than sent as
        // "".
        post(tag, "/login", obj("login", login, "password", password), cb);
    }

    public static void getProfileWithKeys(String tag, String login, String password, ResponseJSON cb) {
        // Sends exactly the same request as login().
        login(tag, login, password, cb);
    }

    public static void signUp(String tag, JSONObject body, ResponseJSON cb) {
        post(tag, "/signup", body, cb);
    }

    public static void restorePassword(String tag, int kind, JSONObject body, ResponseJSON cb) {
        // kind goes into the query as a plain number.
        post(tag, "/restore?kind=" + kind, body, cb);
    }

    public static void checkPromoCode(String tag, JSONObject body, ResponseJSON cb) {
        post(tag, "/promo", body, cb);
    }

    public static void checkQrAuth(String tag, String qr, ResponseJSON cb) {
        // obj() leaves qr out entirely when it is null or empty.
        post(tag, "/qr_auth", obj("qr", qr), cb);
    }

    public static void getProfile(String tag, ResponseJSON cb) {
        get(tag, "/profile", cb);
    }

    /**
     * Sends the same GET as getProfile().
     */
    public static void getProfileDefault(String tag, ResponseJSON cb) {
        get(tag, "/profile", cb);
    }

    public static void updateProfile(String tag, JSONObject body, ResponseJSON cb) {
        put(tag, "/profile", body, cb);
    }

    public static void deleteProfile(String tag, String password, ResponseJSON cb) {
        // Sent as a POST with the password in the body rather than as a DELETE.
        post(tag, "/profile/delete", obj("password", password), cb);
    }

    public static void updateCompany(String tag, JSONObject body, ResponseJSON cb) {
        put(tag, "/company", body, cb);
    }

    public static void updateSettingsCompany(String tag, JSONObject body, ResponseJSON cb) {
        put(tag, "/company/settings", body, cb);
    }

    public static void loadGetStartedInfo(String tag, ResponseJSON cb) {
        get(tag, "/get_started", cb);
    }

    public static void getLocation(String tag, ResponseJSON cb) {
        get(tag, "/location", cb);
    }

    public static void getTimezones(String tag, ResponseString cb) {
        // string() with a null body issues a GET and hands over the raw text.
        string(tag, "/timezones", null, cb);
    }

    public static void getCountries(String tag, ResponseString cb) {
        string(tag, "/countries", null, cb);
    }

    public static void getCurrencies(String tag, ResponseString cb) {
        string(tag, "/currencies", null, cb);
    }

    public static void getNotifications(String tag, ResponseJSON cb) {
        get(tag, "/notifications", cb);
    }

    public static void getPricelistTemplate(String tag, ResponseJSON cb) {
        get(tag, "/label_templates", cb);
    }

    /**
     * addMetric, sendEvent and sendStatistics all send the same POST to /events with the event as
     * its body.
     */
    public static void addMetric(String tag, JSONObject event, ResponseJSON cb) {
        post(tag, "/events", event, cb);
    }

    public static void sendEvent(String tag, JSONObject event, ResponseJSON cb) {
        post(tag, "/events", event, cb);
    }

    public static void sendStatistics(String tag, JSONObject event, ResponseJSON cb) {
        post(tag, "/events", event, cb);
    }
    //endregion

    //region --- Товары ---

    public static void getProducts(String tag, int skip, int limit, ResponseJSON cb) {
        get(tag, page("/catalog", skip, limit), cb);
    }

    /**
     * since already opens the query, so page() appends with "&", for example
     * "/catalog?since=100&skip=0&limit=50".
     */
    public static void getProductsLast(String tag, long since, int skip, int limit, ResponseJSON cb) {
        get(tag, page("/catalog?since=" + since, skip, limit), cb);
    }

    /**
     * Sends no skip or limit, so the server decides how many products it returns.
     */
    public static void getAllProducts(String tag, ResponseJSON cb) {
        get(tag, "/catalog", cb);
    }

    public static void loadProducts(String tag, ResponseJSON cb) {
        getAllProducts(tag, cb);
    }

    public static void getProduct(String tag, String id, ResponseJSON cb) {
        get(tag, "/catalog" + id(id), cb);
    }

    public static void getProductActualCode(String tag, ResponseJSON cb) {
        get(tag, "/catalog/actual_code", cb);
    }

    public static void getExpired(String tag, ResponseJSON cb) {
        get(tag, "/catalog/expired", cb);
    }

    public static void getMinQty(String tag, ResponseJSON cb) {
        get(tag, "/catalog/min_qty", cb);
    }

    /**
     * The barcode is encoded as a single path segment by id().
     */
    public static void getBarcode(String tag, String barcode, ResponseJSON cb) {
        get(tag, "/barcode" + id(barcode), cb);
    }

    public static void createProduct(String tag, JSONObject product, ResponseJSON cb) {
        post(tag, "/catalog", product, cb);
    }

    /**
     * Always tagged with TAG, so cancelRequests(TAG) can cancel it.
     */
    public static void createProductDefault(JSONObject product, ResponseJSON cb) {
        createProduct(TAG, product, cb);
    }

    public static void createProducts(String tag, String products, ResponseJSON cb) {
        // The string is posted verbatim with the JSON content type.
        post(tag, "/catalog/bulk", products, cb);
    }

    public static void createProductFromString(String tag, String products, ResponseJSON cb) {
        createProducts(tag, products, cb);
    }

    /**
     * Posts to the same bulk-create endpoint as createProducts; no PUT is involved.
     */
    public static void updateProducts(String products, ResponseJSON cb) {
        createProducts(TAG, products, cb);
    }

    public static void importProductsDefault(String products, ResponseJSON cb) {
        createProducts(TAG, products, cb);
    }

    public static void updateTypeDefault(String path, String items, ResponseJSON cb) {
        // path is inserted unencoded, so "clients" gives "/clients/bulk".
        post(TAG, "/" + path + "/bulk", items, cb);
    }

    public static void updateProduct(String id, JSONObject product, ResponseJSON cb) {
        // Always tagged with TAG; the id is a single encoded segment.
        put(TAG, "/catalog" + id(id), product, cb);
    }

    public static void updateProductDefault(String id, JSONObject product, ResponseJSON cb) {
        updateProduct(id, product, cb);
    }

    public static void deleteProduct(String tag, String id, ResponseJSON cb) {
        delete(tag, "/catalog" + id(id), cb);
    }

    public static void getDeleted(String tag, CstObjSelect$Type type, Long start, Long end, int skip, int limit,
                                  ResponseJSON cb) {
        // PRODUCT maps to "catalog"; any other constant is lowercased and given an "s", so NAME
        // would give "names". Null bounds become empty values: start null, end 200, skip 0 and
        // limit 10 give "/catalog/deleted?start=&end=200&skip=0&limit=10".
        String name = type == CstObjSelect$Type.PRODUCT ? "catalog" : type.name().toLowerCase(Locale.ROOT) + "s";
        get(tag, page("/" + name + "/deleted?start=" + (start != null ? start : "") + "&end=" + (end != null ? end : ""),
                skip, limit), cb);
    }

    public static void printLabels(String formBody, File out, ResponseFile cb) {
        // Sends a form-encoded body and saves the reply to out through the ".part" rename;
        // onSuccess receives out itself.
        file(Request.Method.POST, TAG, url("/labels/print"), bytes(formBody),
                "application/x-www-form-urlencoded; charset=UTF-8", out, f -> cb.onSuccess((File) f),
                e -> cb.onError((String) e));
    }
    //endregion

    //region --- Файлы и картинки ---

    public static void uploadImage(String tag, File file, ResponseJSON cb) {
        // Builds the whole multipart body in memory, with one part named "file", and labels it
        // image/jpeg whatever the file's type. The boundary comes from the current time.
        String boundary = "----" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] buf = new byte[8192];
            // FileInputStream.read returns -1 at the end of the file, which ends the copy loop.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Posted rather than called directly, so this error also reaches the caller on the
            // main thread and after uploadImage has returned, just as network errors do.
            main.post(() -> cb.onError(e.toString()));
            return;
        }
        // Unlike json(), an HTTP error body is not parsed here, so every failure goes to onError.
        send(Request.Method.POST, tag, url("/upload"), body.toByteArray(), "multipart/form-data; boundary=" + boundary,
                null, text -> {
                    JSONObject response = parse((String) text);
                    if (response != null) cb.onSuccess(response);
                    else cb.onError("com.android.volley.ParseError: " + text);
                }, error -> cb.onError(error.toString()));
    }

    public static void uploadPhoto(String tag, File file, ResponseJSON cb) {
        uploadImage(tag, file, cb);
    }

    public static void downloadFile(String tag, String url, File out, ResponseFile cb) {
        // The URL is used as given, not prefixed with the base; the token is attached only if its
        // authority matches the API.
        file(Request.Method.GET, tag, url, null, null, out, f -> cb.onSuccess((File) f), e -> cb.onError((String) e));
    }

    /** Картинка по url (w, h > 0 — уменьшенная копия с picHost), кешируется в getImageCacheDir(). */
    public static void getImage(String url, int w, int h, ResponseImage cb) {
        String u = url != null && w > 0 && h > 0 && url.contains(picHost) && !url.contains("?")
                ? url + "?s=" + w + "," + h : url;
        // The file is named by the hex String hash of the final URL, size suffix included, so each
        // size is cached separately. A null url hashes the text "null".
        File out = new File(getImageCacheDir(), Integer.toHexString(String.valueOf(u).hashCode()) + ".img");
        // A missing file has length 0. A non-empty file is complete thanks to the ".part" rename
        // and is served with no expiry.
        if (out.length() > 0) {
            main.post(() -> cb.onSuccess(out));
            return;
        }
        // Tagged with TAG, so cancelRequests(TAG) drops pending image loads.
        file(Request.Method.GET, TAG, u, null, null, out, f -> cb.onSuccess((File) f), e -> cb.onError((String) e));
    }

    public static void downloadImage(String url, int w, int h, ResponseImage cb) {
        getImage(url, w, h, cb);
    }
    //endregion

    //region --- Документы ---

    public static void saveDoc(String tag, String id, TypeDoc type, JSONObject doc, String uuid, ResponseJSON cb) {
        // "?uuid=" is always appended, even when empty. With no id, the document is POSTed to
        // "/docs/<key>"; otherwise it is PUT to "/docs/<key>/<id>".
        String path = docPath(type, id) + "?uuid=" + Uri.encode(uuid == null ? "" : uuid);
        if (TextUtils.isEmpty(id)) post(tag, path, doc, cb);
        else put(tag, path, doc, cb);
    }

    public static void saveDocDefault(String id, TypeDoc type, JSONObject doc, String uuid, ResponseJSON cb) {
        saveDoc(TAG, id, type, doc, uuid, cb);
    }

    public static void createDocument(String id, TypeDoc type, JSONObject doc, String uuid, ResponseJSON cb) {
        saveDoc(TAG, id, type, doc, uuid, cb);
    }

    public static void deleteDoc(String tag, String id, TypeDoc type, ResponseJSON cb) {
        delete(tag, docPath(type, id), cb);
    }

    public static void searchDocs(String tag, JSONObject filter, int skip, int limit, ResponseJSON cb) {
        // The filter travels in the POST body while paging goes in the query string.
        post(tag, page("/docs/search", skip, limit), filter, cb);
    }

    public static void getDocuments(String tag, JSONObject filter, int skip, int limit, ResponseJSON cb) {
        searchDocs(tag, filter, skip, limit, cb);
    }

    public static void searchSingleDoc(String tag, String id, ResponseJSON cb) {
        get(tag, "/docs/single" + id(id), cb);
    }

    public static void searchMovesByProduct(String productId, ResponseJSON cb) {
        // Returns the first five moves: skip 0, limit 5.
        searchMovesByProductPaged(TAG, productId, 0, 5, cb);
    }

    public static void searchMovesByProductPaged(String tag, String productId, int skip, int limit, ResponseJSON cb) {
        get(tag, page("/docs/by_product" + id(productId), skip, limit), cb);
    }
    //endregion

    //region --- Деньги, счета ---

    public static void createMoneyOrder(String tag, JSONObject order, ResponseJSON cb) {
        post(tag, "/orders", order, cb);
    }

    public static void createMoneyOrderDefault(JSONObject order, ResponseJSON cb) {
        createMoneyOrder(TAG, order, cb);
    }

    public static void createMoneyOrderFromString(String tag, String orders, ResponseJSON cb) {
        post(tag, "/orders/bulk", orders, cb);
    }

    public static void updateMoneyOrder(String tag, String id, JSONObject order, ResponseJSON cb) {
        put(tag, "/orders" + id(id), order, cb);
    }

    public static void deleteMoneyOrder(String tag, String id, ResponseJSON cb) {
        delete(tag, "/orders" + id(id), cb);
    }

    public static void searchMoney(String tag, JSONObject filter, int skip, int limit, ResponseJSON cb) {
        post(tag, page("/orders/search", skip, limit), filter, cb);
    }

    public static void searchMoneyDefault(JSONObject filter, int skip, int limit, ResponseJSON cb) {
        searchMoney(TAG, filter, skip, limit, cb);
    }

    public static void getOrders(JSONObject filter, int skip, int limit, ResponseJSON cb) {
        searchMoney(TAG, filter, skip, limit, cb);
    }

    public static void getOrdersTotal(String tag, Long start, Long end, ResponseJSON cb) {
        get(tag, "/orders/total?start=" + start + "&end=" + end, cb);
    }

    public static void getSources(String tag, ResponseJSON cb) {
        get(tag, "/sources", cb);
    }

    public static void getSourcesWithBody(String tag, JSONObject source, ResponseJSON cb) {
        // Uses the same path as getSources but as a POST carrying a body.
        post(tag, "/sources", source, cb);
    }

    public static void getAccounts(String tag, ResponseJSON cb) {
        get(tag, "/accounts", cb);
    }

    public static void getAccountBalanceHistory(String accountId, long start, long end, ResponseJSON cb) {
        get(TAG, "/accounts" + id(accountId) + "/history?start=" + start + "&end=" + end, cb);
    }

    public static void requestFinanceReport(String tag, String accountId, String periods, ResponseJSON cb) {
        // periods is posted as a raw string under the JSON content type.
        post(tag, "/reports/finance" + id(accountId), periods, cb);
    }
    //endregion

    //region --- Контрагенты, склады, сотрудники, кассы, налоги ---

    public static void getClients(String tag, int skip, int limit, ResponseJSON cb) {
        get(tag, page("/clients", skip, limit), cb);
    }

    public static void getClient(String tag, String id, ResponseJSON cb) {
        get(tag, "/clients" + id(id), cb);
    }

    public static void createClient(String tag, JSONObject client, ResponseJSON cb) {
        post(tag, "/clients", client, cb);
    }

    public static void updateClient(String tag, String id, JSONObject client, ResponseJSON cb) {
        put(tag, "/clients" + id(id), client, cb);
    }

    public static void deleteClient(String tag, String id, ResponseJSON cb) {
        delete(tag, "/clients" + id(id), cb);
    }

    public static void getCntrStatisticClient(String tag, String id, ResponseJSON cb) {
        get(tag, "/clients" + id(id) + "/statistic", cb);
    }

    public static void getAllSuppliers(String tag, ResponseJSON cb) {
        get(tag, "/suppliers", cb);
    }

    public static void createSupplier(String tag, JSONObject supplier, ResponseJSON cb) {
        post(tag, "/suppliers", supplier, cb);
    }

    public static void updateSupplier(String tag, String id, JSONObject supplier, ResponseJSON cb) {
        put(tag, "/suppliers" + id(id), supplier, cb);
    }

    public static void deleteSupplier(String tag, String id, ResponseJSON cb) {
        delete(tag, "/suppliers" + id(id), cb);
    }

    public static void getStatistic(String tag, String supplierId, ResponseJSON cb) {
        get(tag, "/suppliers" + id(supplierId) + "/statistic", cb);
    }

    public static void suggestParty(String tag, JSONObject query, ResponseJSON cb) {
        post(tag, "/suggest/party", query, cb);
    }

    public static void suggestBank(String tag, JSONObject query, ResponseJSON cb) {
        post(tag, "/suggest/bank", query, cb);
    }

    /**
     * The ip is encoded as a query value; null becomes an empty value.
     */
    public static void detectAddressByIp(String tag, String ip, ResponseJSON cb) {
        get(tag, "/suggest/iplocate?ip=" + Uri.encode(ip == null ? "" : ip), cb);
    }

    public static void getAllStores(String tag, ResponseJSON cb) {
        get(tag, "/stores", cb);
    }

    public static void getStore(String tag, String id, ResponseJSON cb) {
        get(tag, "/stores" + id(id), cb);
    }

    public static void createStore(String tag, JSONObject store, ResponseJSON cb) {
        post(tag, "/stores", store, cb);
    }

    public static void updateStore(String tag, String id, JSONObject store, ResponseJSON cb) {
        put(tag, "/stores" + id(id), store, cb);
    }

    public static void deleteStore(String tag, String id, ResponseJSON cb) {
        delete(tag, "/stores" + id(id), cb);
    }

    public static void getStock(String tag, ResponseJSON cb) {
        get(tag, "/stock", cb);
    }

    public static void getStockDefault(ResponseJSON cb) {
        getStock(TAG, cb);
    }

    public static void getStaffs(String tag, ResponseJSON cb) {
        get(tag, "/staff", cb);
    }

    public static void getStaffList(String tag, ResponseJSON cb) {
        getStaffs(tag, cb);
    }

    public static void createStaff(String tag, JSONObject staff, ResponseJSON cb) {
        post(tag, "/staff", staff, cb);
    }

    public static void updateStaff(String tag, String id, JSONObject staff, ResponseJSON cb) {
        put(tag, "/staff" + id(id), staff, cb);
    }

    public static void getRegisters(String tag, ResponseJSON cb) {
        get(tag, "/registers", cb);
    }

    public static void getRegister(String tag, String id, ResponseJSON cb) {
        get(tag, "/registers" + id(id), cb);
    }

    public static void addRegister(String tag, JSONObject register, ResponseJSON cb) {
        post(tag, "/registers", register, cb);
    }

    public static void updateRegister(String tag, String id, JSONObject register, ResponseJSON cb) {
        put(tag, "/registers" + id(id), register, cb);
    }

    public static void deleteRegister(String tag, String id, ResponseJSON cb) {
        delete(tag, "/registers" + id(id), cb);
    }

    public static void getShifts(String tag, JSONObject filter, int skip, int limit, ResponseJSON cb) {
        post(tag, page("/shifts/search", skip, limit), filter, cb);
    }

    public static void getShiftProductsStatistic(String tag, String shiftId, ResponseJSON cb) {
        get(tag, "/shifts" + id(shiftId) + "/products", cb);
    }

    public static void getTaxes(String tag, ResponseJSON cb) {
        get(tag, "/taxes", cb);
    }

    public static void createTaxes(String tag, JSONObject tax, ResponseJSON cb) {
        post(tag, "/taxes", tax, cb);
    }

    /**
     * Takes the body before the id, unlike updateClient and the other update methods.
     */
    public static void updateTaxes(String tag, JSONObject tax, String id, ResponseJSON cb) {
        put(tag, "/taxes" + id(id), tax, cb);
    }

    public static void deleteTaxes(String tag, String id, ResponseJSON cb) {
        delete(tag, "/taxes" + id(id), cb);
    }
    //endregion

    //region --- Отчёты ---

    public static void getChartReport(String tag, JSONObject query, ResponseJSON cb) {
        // getChartReport, requestReport and getReportSaleDatesAll send the same POST to
        // /reports/period.
        post(tag, "/reports/period", query, cb);
    }

    public static void requestReport(String tag, JSONObject query, ResponseJSON cb) {
        post(tag, "/reports/period", query, cb);
    }

    public static void getReportSaleDatesAll(String tag, JSONObject query, ResponseJSON cb) {
        post(tag, "/reports/period", query, cb);
    }

    public static void getSalesReport(String tag, JSONObject query, int skip, int limit, ResponseJSON cb) {
        // The same endpoint as the three methods above, with skip and limit added to the query.
        post(tag, page("/reports/period", skip, limit), query, cb);
    }

    public static void getReportSaleProductsFirstPage(String tag, JSONObject query, ResponseJSON cb) {
        post(tag, "/reports/products", query, cb);
    }

    public static void getReportSales(String tag, Long start, Long end, boolean categoryReport, String type,
                                      String storeId, String clientId, String userId, ResponseJSON cb) {
        // Trace: start 100, end 200, categoryReport false and every string null give
        // {"start":100,"end":200}, because obj() drops null and false values. With categoryReport
        // true, "category_report":true is added.
        getReportSaleProductsFirstPage(tag, obj("start", start, "end", end, "category_report", categoryReport,
                "type", type, "store_id", storeId, "client_id", clientId, "user_id", userId), cb);
    }

    public static void getReportSaleGroupProducts(String tag, JSONObject query, ResponseJSON cb) {
        post(tag, "/reports/group_products", query, cb);
    }

    public static void getReportStaff(String tag, JSONObject query, int skip, int limit, ResponseJSON cb) {
        post(tag, page("/reports/staff", skip, limit), query, cb);
    }

    public static void getCntrStatistic(String tag, JSONObject query, int skip, int limit, ResponseJSON cb) {
        post(tag, page("/reports/contragents", skip, limit), query, cb);
    }

    public static void requestReportMovement(String tag, JSONObject query, int skip, int limit, ResponseJSON cb) {
        post(tag, page("/reports/movement", skip, limit), query, cb);
    }
    //endregion
}
