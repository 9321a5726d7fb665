// Stand-in for the app's backend: an in-memory HTTP server on 127.0.0.1 (JDK httpserver + gson); reaches no outside host.
// Usage: java -cp <classes>:stubs/server/resources:<gson.jar> com.ixverix.server.Server  (prints the base URL, serves until killed)
// Tests: Server s = Server.start(); point the app at s.baseUrl(); read s.outsideRequests("nanigans"|"foursquare"),
// s.pushToken(deviceId); s.stop()
// Every answer comes from the seed (resources/com/ixverix/server/seed.json) plus state keyed by device_id (new device = guest).
package com.ixverix.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads seed.json from the class path into a Catalog and a Shop, binds an HttpServer to the
 * loopback address on a port the OS picks (port 0), and runs each request through handle on a
 * cached thread pool. handle parses the exchange into a Req and calls route while holding the shop
 * lock, so routed requests run one at a time. A RuntimeException becomes a 500 JSON answer with
 * error_message, and a 204, a 304 or an answer with no body is sent without one. route tests
 * method-and-regex pairs in order against the whole path and takes the first match, so order
 * matters: the bottle recommendation pattern must come before the general bottle pattern. A
 * request that matches nothing gets a 404. Calls to the nanigans and foursquare paths are logged
 * under the outside map's own lock, keeping only the last value of each parameter, and
 * outsideRequests returns them in a new list.
 */
public final class Server {

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Catalog catalog;
    private final Shop shop;
    private final Map<String, List<Map<String, String>>> outside = new LinkedHashMap<>();

    private Server() throws IOException {
        InputStream in = Server.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("seed.json not on the class path (add stubs/server/resources)");
        JsonObject seed;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(reader).getAsJsonObject();
        }
        catalog = new Catalog(seed);
        shop = new Shop(catalog);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static Server start() {
        try {
            return new Server();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What the outside hosts received, oldest first: "nanigans" or "foursquare", one decoded query map per call. */
    public List<Map<String, String>> outsideRequests(String service) {
        synchronized (outside) {
            List<Map<String, String>> list = outside.get(service);
            return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<>(list);
        }
    }

    /** The push token last registered (PUT device.json) by this device, or null. */
    public String pushToken(String deviceId) {
        synchronized (shop) {
            return shop.pushToken(deviceId);
        }
    }

    public static void main(String[] args) {
        Server server = start();
        System.out.println(server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = Req.parse(exchange, port());
            synchronized (shop) {
                res = route(req);
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error_message", String.valueOf(e));
            res = Res.json(500, error);
        }
        try {
            Headers headers = exchange.getResponseHeaders();
            for (Map.Entry<String, String> h : res.headers.entrySet()) headers.set(h.getKey(), h.getValue());
            if (res.type != null) headers.set("Content-Type", res.type);
            if (res.body == null || res.code == 204 || res.code == 304) {
                exchange.sendResponseHeaders(res.code, -1);
            } else {
                exchange.sendResponseHeaders(res.code, res.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(res.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Res route(Req r) {
        String[] g;
        // Outside hosts named by the app's code: record what they get, answer in the shape the code parses.
        if (r.path.startsWith("/nanigans/")) {
            record("nanigans", r);
            return Res.text(200, "OK", "text/plain");
        }
        if ((g = r.at("*", "/foursquare/v2/multi")) != null) {
            record("foursquare", r);
            return Res.json(200, catalog.foursquare(r.p("requests")));
        }
        // Images served by this server itself.
        if ((g = r.at("GET", "/labels/(\\d+)\\.png")) != null) return catalog.label(g[1]);
        if ((g = r.at("GET", "/images/([\\w-]+)\\.png")) != null) return Res.bytes(200, Catalog.swatch(g[1]), "image/png");
        if ((g = r.at("GET", "/avatars/(\\w+)\\.jpg")) != null) return shop.avatar(g[1]);

        // Session, account and profile.
        if (r.at("POST", "/app_session") != null) return shop.appSession(r);
        if (r.at("POST", "/login\\.json") != null) return shop.signIn(r);
        if (r.at("POST", "/users\\.json") != null) return shop.signUp(r);
        if (r.at("POST", "/facebook_authorization/bind\\.json") != null) return shop.bind(r, "facebook");
        if (r.at("POST", "/google_plus_authorization/bind") != null) return shop.bind(r, "google");
        if (r.at("POST", "/forgot_password/mobile_forgot_password") != null) return shop.forgotPassword(r);
        if (r.at("DELETE", "/logout\\.json") != null) return shop.logout(r);
        if (r.at("GET", "/profile\\.json") != null) return shop.profile(r);
        if ((g = r.at("PUT", "/users/(\\w+)\\.json")) != null) return shop.updateUser(r, g[1]);
        if (r.at("POST", "/profile/shipping_addresses\\.json") != null) return shop.saveAddress(r, null);
        if ((g = r.at("PUT", "/profile/shipping_addresses/([\\w-]+)\\.json")) != null) return shop.saveAddress(r, g[1]);
        if ((g = r.at("DELETE", "/profile/shipping_addresses/([\\w-]+)\\.json")) != null) return shop.deleteAddress(r, g[1]);
        if (r.at("PUT", "/device\\.json") != null) return shop.registerDevice(r);
        if (r.at("GET", "/loyalty_card") != null) return shop.loyaltyCard(r);
        if (r.at("POST", "/loyalty_card") != null) return shop.saveLoyaltyCard(r);

        // Stores, storefront, search and catalogue.
        if (r.at("GET", "/fulfillers\\.json") != null) return catalog.fulfillers(r);
        if (r.at("GET", "/pickup_locations\\.json") != null) return catalog.pickupLocations(r);
        if (r.at("GET", "/storefronts/main\\.json") != null) return catalog.storefront(r);
        if (r.at("GET", "/search\\.json") != null) return catalog.search(r);
        if (r.at("POST", "/search") != null) {
            return r.files.containsKey("photo") || r.params.containsKey("client_created_at") ? shop.scanUpload(r) : catalog.searchXml(r);
        }
        if ((g = r.at("GET", "/search/deferred_result/([\\w-]+)\\.xml")) != null) return shop.scanResult(r, g[1]);
        if (r.at("GET", "/orders/ship_to_states\\.json") != null) return catalog.shipToStates();
        if (r.at("GET", "/orders/promotional_image") != null) return catalog.promotionalImage(r);
        if ((g = r.at("GET", "/(terms|shipping_policies|order_policies)")) != null) return catalog.policyPage(g[1]);
        if (r.at("GET", "/venues\\.json") != null) return catalog.venues(r);
        if ((g = r.at("GET", "/venues/(\\d+)(?:/wine_list)?(\\.xml|\\.json)?")) != null) return catalog.venueList(r, g[1]);
        if (r.at("GET", "/wines/prices\\.json") != null) return catalog.winePrices(r);
        if (r.at("GET", "/bottles/price\\.json") != null) return catalog.bottlePrices(r);
        if (r.at("GET", "/bottles\\.xml") != null) return shop.bottles(r, r.all("bottle_ids[]"));
        if ((g = r.at("GET", ".*/bottles/(\\d+)/recommendation\\.xml")) != null) return catalog.recommendations(r, g[1]);
        if ((g = r.at("GET", ".*/bottles/(\\d+)(\\.xml|\\.json)?")) != null) return shop.bottle(r, g[1]);
        if ((g = r.at("GET", "/wineries/(\\d+)(\\.xml)?")) != null) return catalog.winery(r, g[1]);
        if ((g = r.at("GET", ".*/(?:collections|wine_lists?)/(\\d+)[^/]*")) != null) return catalog.collection(r, g[1]);

        // Favourites and ratings (corks).
        if (r.at("GET", "/corks") != null) return shop.myWines(r);
        if ((g = r.at("GET", "/corks/([\\w-]+)(\\.xml)?")) != null) return shop.cork(r, g[1]);
        if (r.at("POST", "/corks") != null) return shop.saveCork(r, null);
        if ((g = r.at("PUT", "/corks/([\\w-]+)")) != null) return shop.saveCork(r, g[1]);
        if ((g = r.at("DELETE", "/corks/([\\w-]+)")) != null) return shop.deleteCork(r, g[1]);

        // Cart, checkout, orders and payment.
        if (r.at("GET", "/cart_entries") != null) return shop.cart(r);
        if (r.at("POST", "/cart_entries") != null) return shop.saveCartEntry(r, null);
        if ((g = r.at("PUT", "/cart_entries/([\\w-]+)")) != null) return shop.saveCartEntry(r, g[1]);
        if ((g = r.at("DELETE", "/cart_entries/([\\w-]+)")) != null) return shop.deleteCartEntry(r, g[1]);
        if (r.at("POST", "/orders/validate\\.json") != null) return shop.validate(r);
        if (r.at("GET", "/orders/payment_token\\.json") != null) return shop.paymentToken(r);
        if (r.at("GET", "/cse/braintree\\.json") != null) return shop.encryptionKey();
        if (r.at("POST", "/orders\\.json") != null) return shop.placeOrder(r);
        if (r.at("GET", "/orders\\.json") != null) return shop.orders(r);
        if ((g = r.at("GET", "/orders/(\\w+)\\.json")) != null) return shop.order(r, g[1]);
        if (r.at("GET", "/credit_cards\\.json") != null) return shop.cards(r);
        if (r.at("POST", "/credit_cards\\.json") != null) return shop.saveCard(r);
        if ((g = r.at("DELETE", "/credit_cards/([\\w-]+)\\.json")) != null) return shop.removeCard(r, g[1]);

        JsonObject missing = new JsonObject();
        missing.addProperty("error_message", "No route for " + r.method + " " + r.path);
        return Res.json(404, missing);
    }

    private void record(String service, Req r) {
        Map<String, String> seen = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            seen.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
        }
        synchronized (outside) {
            List<Map<String, String>> list = outside.get(service);
            if (list == null) {
                list = new ArrayList<>();
                outside.put(service, list);
            }
            list.add(seen);
        }
    }

    /** One parsed request: query, form, multipart text parts and top-level JSON values all land in params. */
    static final class Req {
        String method;
        String path;
        String base;
        Headers headers;
        JsonObject json = new JsonObject();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        static Req parse(HttpExchange ex, int port) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.headers = ex.getRequestHeaders();
            String host = r.headers.getFirst("Host");
            r.base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            r.form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(r.headers.getFirst("Content-Type")).toLowerCase();
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.contains("multipart/")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.headers.getFirst("Content-Type"));
                if (m.find()) r.multipart(body, m.group(1));
            } else if (type.contains("x-www-form-urlencoded")) {
                r.form(text);
            } else if (text.trim().startsWith("{")) {
                JsonElement e = new JsonParser().parse(text);
                r.json = e.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : r.json.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) r.add(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return r;
        }

        String p(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> all(String key) {
            List<String> values = params.get(key);
            return values == null ? new ArrayList<String>() : values;
        }

        String device() {
            String id = p("device_id");
            return id == null ? "" : id;
        }

        /** The object under key in the JSON body, or an empty one. */
        JsonObject obj(String key) {
            JsonElement e = json.get(key);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        String[] at(String method, String regex) {
            if (!"*".equals(method) && !method.equals(this.method)) return null;
            Matcher m = Pattern.compile(regex).matcher(path);
            if (!m.matches()) return null;
            String[] groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) groups[i] = m.group(i);
            return groups;
        }

        private void add(String key, String value) {
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<>();
                params.put(key, values);
            }
            values.add(value);
        }

        private void form(String raw) throws IOException {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                add(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int next = indexOf(body, delimiter, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd > 0 && headEnd < next) {
                    String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                    int end = next - 2 >= headEnd + 4 ? next - 2 : headEnd + 4;
                    byte[] content = new byte[end - (headEnd + 4)];
                    System.arraycopy(body, headEnd + 4, content, 0, content.length);
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                    if (name.find()) {
                        if (head.contains("filename=")) {
                            files.put(name.group(1), content);
                        } else {
                            add(name.group(1), new String(content, StandardCharsets.UTF_8));
                        }
                    }
                }
                at = next;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** One answer: status, content type, body and extra headers. */
    static final class Res {
        private static final Gson GSON = new Gson();
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Res json(int code, JsonElement element) {
            return text(code, GSON.toJson(element), "application/json; charset=utf-8");
        }

        static Res xml(int code, String xml) {
            return text(code, xml, "application/xml; charset=utf-8");
        }

        static Res text(int code, String text, String type) {
            return new Res(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Res bytes(int code, byte[] body, String type) {
            return new Res(code, type, body);
        }

        static Res empty(int code) {
            return new Res(code, null, null);
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }
}
