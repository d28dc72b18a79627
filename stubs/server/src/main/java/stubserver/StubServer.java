// The stand-in replacement for the app's backend: HTTP server, routing, envelope and token check.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** How a call treats the access_token header. */
    enum Auth { PUBLIC, OPTIONAL, REQUIRED }

    /** A refused call: its code goes to the HTTP status and to the envelope's status. */
    static class ApiError extends RuntimeException {
        final int code;
        final String detail;
        ApiError(int code, String message) { this(code, message, ""); }
        ApiError(int code, String message, String detail) { super(message); this.code = code; this.detail = detail; }
    }

    /** One request: path parameters, query and form fields, and the signed-in user if any. */
    static class Req {
        String method, path;
        List<String> params = new ArrayList<>();
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        HttpExchange ex;
        Long userId;

        String param(int i) { return params.get(i); }
        long paramId(int i) { return parseLong(params.get(i), "id"); }
        /** A field from the form, else from the query. */
        String get(String k) { return form.containsKey(k) ? form.get(k) : query.get(k); }
        String get(String k, String def) { String v = get(k); return v == null ? def : v; }
        String need(String k) {
            String v = get(k);
            if (v == null || v.isEmpty()) throw new ApiError(400, "Missing parameter: " + k);
            return v;
        }
        long num(String k, long def) { String v = get(k); return v == null || v.isEmpty() ? def : parseLong(v, k); }
        long user() {
            if (userId == null) throw new ApiError(401, "Invalid or missing access token", "Please sign in again.");
            return userId;
        }
    }

    interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, Pattern pattern, Auth auth, Handler handler) {}

    static long parseLong(String v, String name) {
        try { return Long.parseLong(v.trim()); }
        catch (NumberFormatException e) { throw new ApiError(400, "Not a number: " + name); }
    }

    final Store store;
    final List<Route> routes = new ArrayList<>();
    final Gql gql;

    StubServer(Store store, String schemaText) {
        this.store = store;
        new Rest(this, store).register();
        new RestOnboarding(this, store).register();
        new RestBookings(this, store).register();
        new RestMoney(this, store).register();
        new RestHome(this, store).register();
        new RestVenue(this, store).register();
        new RestLogin(this, store).register();
        new RestPeople(this, store).register();
        this.gql = new Gql(store, schemaText);
    }

    /** Path templates use {x} for one path segment, e.g. "members/get/{id}". */
    void route(String method, String template, Auth auth, Handler h) {
        String regex = template.replaceAll("\\{[a-zA-Z]+\\}", "([^/]+)");
        routes.add(new Route(method, Pattern.compile(regex), auth, h));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String dataProp = System.getProperty("stub.data");
        Path dataDir = dataProp != null ? Paths.get(dataProp) : null;
        String schemaProp = System.getProperty("stub.schema");
        String schema;
        if (schemaProp != null) {
            schema = Files.readString(Paths.get(schemaProp));
        } else {
            try (var in = StubServer.class.getResourceAsStream("/schema.sdl")) {
                schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        Store.base = "http://127.0.0.1:" + port;
        StubServer s = new StubServer(new Store(dataDir), schema);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("stub server listening on 127.0.0.1:" + port);
    }

    void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Req r = new Req();
            r.ex = ex;
            r.method = method;
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (path.equals("/graphql") || path.equals("/api/graphql")) {
                String token = ex.getRequestHeaders().getFirst("access_token");
                if (token == null) token = r.query.get("access_token");
                byte[] out = gql.execute(new String(body, StandardCharsets.UTF_8), token, r.query);
                send(ex, 200, "application/json", out);
                return;
            }
            if (path.startsWith("/static/") && method.equals("GET")) {
                Raw raw = staticFile(path);
                send(ex, 200, raw.contentType, raw.body);
                return;
            }
            if (path.startsWith("/api/")) path = path.substring(5);
            else if (path.startsWith("/")) path = path.substring(1);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            r.path = path;
            if (ctype.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), r.form);
            } else if (ctype.startsWith("multipart/form-data")) {
                Multipart.parse(ctype, body, r.form, r.files);
            } else if (ctype.startsWith("application/json") && body.length > 0) {
                Map<String, Object> json = Store.GSON.fromJson(new String(body, StandardCharsets.UTF_8),
                        new com.google.gson.reflect.TypeToken<LinkedHashMap<String, Object>>() {}.getType());
                if (json != null) for (var e : json.entrySet()) r.form.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
            Route match = null;
            boolean pathKnown = false;
            for (Route rt : routes) {
                Matcher m = rt.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!rt.method.equals(method)) continue;
                match = rt;
                for (int i = 1; i <= m.groupCount(); i++) r.params.add(URLDecoder.decode(m.group(i), StandardCharsets.UTF_8));
                break;
            }
            if (match == null) {
                throw pathKnown ? new ApiError(405, "Method not allowed: " + method + " " + path)
                        : new ApiError(404, "No such call: " + method + " " + path);
            }
            String token = ex.getRequestHeaders().getFirst("access_token");
            if (match.auth != Auth.PUBLIC) {
                boolean given = token != null && !token.isEmpty();
                synchronized (store) { r.userId = given ? store.tokens.get(token) : null; }
                if (given && r.userId == null)
                    throw new ApiError(401, "Invalid access token", "Your session has expired, please sign in again.");
                if (match.auth == Auth.REQUIRED && r.userId == null)
                    throw new ApiError(401, "Missing access token", "Please sign in.");
            }
            Object result;
            synchronized (store) { result = match.handler.handle(r); }
            if (result instanceof Raw raw) {
                send(ex, 200, raw.contentType, raw.body);
            } else {
                envelope(ex, 200, "OK", "", result);
            }
        } catch (ApiError e) {
            envelope(ex, e.code, e.getMessage(), e.detail, null);
        } catch (Exception e) {
            e.printStackTrace();
            envelope(ex, 500, "Server error: " + e, "", null);
        } finally {
            ex.close();
        }
    }

    /** A body sent as it is (web pages), outside the envelope. */
    record Raw(String contentType, byte[] body) {}

    /** Every REST answer: {"status":{"code","message","detail"},"response":...}; HTTP status = code. */
    static void envelope(HttpExchange ex, int code, String message, String detail, Object response) throws IOException {
        Map<String, Object> status = Store.obj("code", code, "message", message, "detail", detail);
        Map<String, Object> env = Store.obj("status", status, "response", response);
        send(ex, code, "application/json; charset=utf-8", Store.GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    /** Decodes a=b&c=d into the map; values[0][x] style keys are kept as written. */
    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    /** Just enough multipart/form-data parsing for the app's form parts and one image. */
    static class Multipart {
        static void parse(String ctype, byte[] body, Map<String, String> form, Map<String, byte[]> files) {
            int bi = ctype.indexOf("boundary=");
            if (bi < 0) return;
            String boundary = ctype.substring(bi + 9).replace("\"", "").split(";")[0].trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0) break;
                String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
                int next = indexOf(body, delim, headerEnd + 4);
                if (next < 0) break;
                int end = next - 2; // CRLF before the delimiter
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(end, headerEnd + 4));
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (nm.find()) {
                    if (headers.contains("filename=")) files.put(nm.group(1), content);
                    else form.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** Stand-in art and pages under /static/: a plain coloured PNG for any image, a short page for any .html. */
    static Raw staticFile(String path) throws IOException {
        if (path.endsWith(".html")) {
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
            String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>"
                    + "<body><h1>" + name + "</h1><p>Page served by the stub server.</p></body></html>";
            return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return new Raw("image/png", out.toByteArray());
    }
}
