/*
 * Stand-in for the company ERP server, which can't be had here. It answers the app's form POSTs to
 * /index.php?s=/App/<module> with JSON {status, info, data}, computed from the seed files in
 * stubs/seed/ and from what earlier calls stored, plus the company code and version paths of
 * my.<HoDomain> and GETs of stored files. It runs in-process on 127.0.0.1 and an ephemeral port;
 * start() points the JVM's HTTP proxy at it, so whatever host the app names reaches it. HTTPS
 * goes through a CONNECT tunnel to the same answers over TLS, with a certificate for
 * *.erp-host.example made by the JDK's keytool, which the JVM then trusts.
 */
package com.syrizo.erpstub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ErpStub {
    /** One POST: its form fields, uploaded files, and the logged-in user (null without a valid token). */
    public static class Request {
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public JSONObject user;
        public String token;

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }
    }

    /** Everything the server holds: the seed, then what calls stored. */
    public final JSONObject db = new JSONObject();
    /** Stored files by path, served to GET requests. */
    public final Map<String, byte[]> stored = new HashMap<>();
    /** Every module called, in order, and beside it the form fields the app sent. */
    public final List<String> calls = new ArrayList<>();
    public final List<Map<String, String>> posts = new ArrayList<>();
    /** Login tokens `v` and their users. */
    public final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Function<Request, JSONObject>> modules = new HashMap<>();
    private final Map<String, Function<Request, JSONObject>> open = new HashMap<>();
    private int inFlight = 0;
    private HttpServer server;
    private String oldHost, oldPort;
    private static SSLContext ssl;
    private HttpsServer tls;
    private ServerSocket tunnel;
    private SSLSocketFactory oldFactory;
    private String oldTlsHost, oldTlsPort;

    public ErpStub() throws IOException {
        File[] seeds = new File("stubs/seed").listFiles((d, n) -> n.endsWith(".json"));
        java.util.Arrays.sort(Objects.requireNonNull(seeds));
        for (File f : seeds) {
            JSONObject part = JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (String key : part.keySet()) {
                Object val = part.get(key);
                if (val instanceof JSONArray && db.get(key) instanceof JSONArray) db.getJSONArray(key).addAll((JSONArray) val);
                else db.put(key, val);
            }
        }
        AuthModules.register(this);
        QueryModules.register(this);
        WaybillModules.register(this);
        TripModules.register(this);
        ArriveModules.register(this);
        WarehouseModules.register(this);
        CascadeModules.register(this);
    }

    /** A module that needs a valid login token `v`. */
    public void module(String name, Function<Request, JSONObject> handler) {
        modules.put(name.toLowerCase(), handler);
    }

    /** A module or path that works without a token. */
    public void openModule(String name, Function<Request, JSONObject> handler) {
        open.put(name.toLowerCase(), handler);
    }

    /** Starts on 127.0.0.1 and ephemeral ports and sends the JVM's HTTP and HTTPS through it. */
    public static ErpStub start() throws IOException {
        ErpStub stub = new ErpStub();
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        stub.oldHost = System.getProperty("http.proxyHost");
        stub.oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));

        SSLContext ctx = tlsContext();
        stub.tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.tls.setHttpsConfigurator(new HttpsConfigurator(ctx));
        stub.tls.createContext("/", stub::handle);
        stub.tls.start();
        stub.tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(stub::tunnel);
        stub.oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        stub.oldTlsHost = System.getProperty("https.proxyHost");
        stub.oldTlsPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(stub.tunnel.getLocalPort()));
        return stub;
    }

    public void stop() {
        server.stop(0);
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        tls.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        restore("https.proxyHost", oldTlsHost);
        restore("https.proxyPort", oldTlsPort);
    }

    /** Key and trust from one keystore, made once under target/ by the JDK's keytool. */
    private static synchronized SSLContext tlsContext() throws IOException {
        if (ssl != null) return ssl;
        File store = new File("target/erp-stub.p12");
        char[] pass = "erpstub".toCharArray();
        try {
            if (!store.exists()) {
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "erp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=erp-host.example", "-ext", "SAN=dns:erp-host.example,dns:*.erp-host.example",
                        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "erpstub")
                        .redirectErrorStream(true).start();
                p.getInputStream().transferTo(OutputStream.nullOutputStream());
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(ks, pass);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return ssl = ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Accepts proxy connections until stop() closes the socket. */
    private void tunnel() {
        while (true) {
            try {
                Socket in = tunnel.accept();
                daemon(() -> connect(in));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one CONNECT, then passes the bytes both ways between the app and the TLS server. */
    private void connect(Socket in) {
        try (Socket app = in; Socket out = new Socket("127.0.0.1", tls.getAddress().getPort())) {
            InputStream head = app.getInputStream();
            // the request ends with an empty line: \r\n\r\n
            int seen = 0;
            while (seen < 4) {
                int c = head.read();
                if (c < 0) return;
                seen = c == "\r\n".charAt(seen % 2) ? seen + 1 : c == '\r' ? 1 : 0;
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = daemon(() -> pump(app, out));
            pump(out, app);
            up.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static void restore(String key, String val) {
        if (val == null) System.clearProperty(key);
        else System.setProperty(key, val);
    }

    /** Logs a user in as the app does and returns the new token. */
    public String login(String user) {
        JSONObject u = find("users", "user", user);
        String token = (u.getIntValue("vehicle") == 1 ? "vh" : "wm") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    /** The first record of a seed list whose field equals the value, or null. */
    public JSONObject find(String list, String field, Object value) {
        for (JSONObject o : list(list)) {
            if (String.valueOf(value).equals(o.getString(field))) return o;
        }
        return null;
    }

    public List<JSONObject> list(String name) {
        JSONArray arr = db.getJSONArray(name);
        if (arr == null) db.put(name, arr = new JSONArray());
        return arr.toJavaList(JSONObject.class);
    }

    /** The next id of a list: one above the largest value of the field. */
    public int nextId(String list, String field) {
        int max = 0;
        for (JSONObject o : list(list)) max = Math.max(max, o.getIntValue(field));
        return max + 1;
    }

    /** The waybill named by the first of these request fields that finds one, or null. */
    public JSONObject bill(Request req, String... keys) {
        for (String key : keys) {
            JSONObject w = req.get(key).isEmpty() ? null : find("waybills", key, req.get(key));
            if (w != null) return w;
        }
        return null;
    }

    /** A copy of the record with only these keys, in this order. */
    public static JSONObject pick(JSONObject from, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String key : keys) o.put(key, from.get(key));
        return o;
    }

    /** A list row (JSON array) of these fields' texts, in column order. */
    public static JSONArray row(JSONObject from, String... keys) {
        JSONArray r = new JSONArray();
        for (String key : keys) r.add(from.getString(key));
        return r;
    }

    /** One page of the rows: {page, pc, list}. */
    public static JSONObject page(List<?> rows, int page, int size) {
        JSONObject data = new JSONObject(true);
        data.put("page", page);
        data.put("pc", (rows.size() + size - 1) / size);
        data.put("list", new JSONArray(new ArrayList<Object>(rows.subList(Math.min((page - 1) * size, rows.size()), Math.min(page * size, rows.size())))));
        return data;
    }

    public static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
    }

    public static JSONObject ok(Object data) {
        return reply(1, "", data);
    }

    public static JSONObject fail(String info) {
        return reply(0, info, null);
    }

    public static JSONObject reply(int status, String info, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("status", status);
        r.put("info", info);
        r.put("data", data);
        return r;
    }

    /** The last call of a module: the form fields the app sent, or null. */
    public Map<String, String> lastPost(String module) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).equalsIgnoreCase(module)) return posts.get(i);
        }
        return null;
    }

    /** True when no request is being answered. */
    public synchronized boolean idle() {
        return inFlight == 0;
    }

    private void handle(HttpExchange ex) throws IOException {
        synchronized (this) {
            inFlight++;
        }
        try {
            answer(ex);
        } finally {
            synchronized (this) {
                inFlight--;
            }
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String module = null;
            if (query != null && query.startsWith("s=")) {
                module = URLDecoder.decode(query.substring(2), "UTF-8").replaceFirst("(?i)^/App/", "");
            } else if (path.startsWith("/app/")) {
                module = path;
            }
            if (module == null) {
                body = stored.get(path);
                if (body == null) {
                    code = 404;
                    body = new byte[0];
                }
                type = "application/octet-stream";
            } else {
                Request req = parse(ex);
                synchronized (this) {
                    calls.add(module);
                    posts.add(req.params);
                    body = dispatch(module, req).toJSONString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            body = fail("服务器内部错误：" + e).toJSONString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject dispatch(String module, Request req) {
        Function<Request, JSONObject> h = open.get(module.toLowerCase());
        if (h != null) return h.apply(req);
        h = modules.get(module.toLowerCase());
        if (h == null) return fail("功能尚未开通：" + module);
        req.token = req.get("v");
        req.user = tokens.get(req.token);
        if (req.user == null) return fail("登录已失效，请重新登录");
        return h.apply(req);
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Request req = new Request();
        byte[] raw = readAll(ex.getRequestBody());
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype != null && ctype.startsWith("multipart/form-data")) {
            multipart(req, raw, ctype.substring(ctype.indexOf("boundary=") + 9));
        } else {
            for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                req.params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return req;
    }

    private static void multipart(Request req, byte[] raw, String boundary) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) req.files.put(new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), bytes);
            else req.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
