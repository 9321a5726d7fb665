// Stand-in backend, catalogue side: stores, wines, stock, search, storefront, prices, XML bottle lists and the label
// images with their average hashes; everything is computed from the seed plus the notes and stock changes made at run time.
package com.ixverix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixverix.server.Server.Req;
import com.ixverix.server.Server.Res;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

final class Catalog {

    static final String[] SEGMENTS = {"category", "style", "grape", "region", "producer", "price_range"};
    private static final String[] SEGMENT_TITLES = {"Category", "Style", "Grape", "Region", "Producer", "Price"};
    private static final int MATCH_DISTANCE = 12;

    final JsonObject seed;
    final List<JsonObject> stores = new ArrayList<>();
    final Map<String, JsonObject> wines = new LinkedHashMap<>();
    /** bottle_id → vintage object (seed vintage with "wine_id" added). */
    final Map<String, JsonObject> vintages = new LinkedHashMap<>();
    /** bottle_id → store id → bottles left. */
    private final Map<String, Map<String, Integer>> stock = new HashMap<>();
    /** Community notes added through corks: note key → note (with wine_id). */
    private final Map<String, JsonObject> notes = new LinkedHashMap<>();
    private final Map<String, Long> labelHashes = new LinkedHashMap<>();

    Catalog(JsonObject seed) throws IOException {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("stores")) stores.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("wines")) {
            JsonObject wine = e.getAsJsonObject();
            wines.put(s(wine, "wine_id"), wine);
            for (JsonElement ve : wine.getAsJsonArray("vintages")) {
                JsonObject v = ve.getAsJsonObject();
                v.addProperty("wine_id", s(wine, "wine_id"));
                vintages.put(s(v, "bottle_id"), v);
                Map<String, Integer> counts = new HashMap<>();
                for (Map.Entry<String, JsonElement> c : v.getAsJsonObject("stock").entrySet()) {
                    counts.put(c.getKey(), c.getValue().getAsInt());
                }
                stock.put(s(v, "bottle_id"), counts);
            }
            byte[] png = labelBytes(s(wine, "wine_id"));
            if (png != null) labelHashes.put(s(wine, "wine_id"), averageHash(ImageIO.read(new ByteArrayInputStream(png))));
        }
    }

    // ---- small JSON helpers shared with Shop -------------------------------------------------------------------

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static int i(JsonObject o, String key, int fallback) {
        String v = s(o, key);
        try {
            return v == null || v.trim().isEmpty() ? fallback : (int) Math.round(Double.parseDouble(v.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean b(JsonObject o, String key) {
        return "true".equalsIgnoreCase(s(o, key)) || "1".equals(s(o, key));
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty() || "null".equals(v.trim());
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[k], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[k], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[k], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) kv[k], v.toString());
            }
        }
        return o;
    }

    static JsonArray strings(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    static String dollars(int cents) {
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    static String money(int cents) {
        return String.format(Locale.US, "$%,.2f", cents / 100.0);
    }

    static String enc(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- stores and locations ---------------------------------------------------------------------------------

    JsonObject store(String id) {
        for (JsonObject st : stores) {
            if (s(st, "id").equals(id)) return st;
        }
        return null;
    }

    /** Coordinates from a lat/lng pair when both parse, else from the zip code table, else null. */
    double[] locate(String lat, String lng, String zip) {
        try {
            if (!blank(lat) && !blank(lng)) {
                double la = Double.parseDouble(lat.trim());
                double lo = Double.parseDouble(lng.trim());
                if (la != 0 || lo != 0) return new double[]{la, lo};
            }
        } catch (NumberFormatException ignored) {
            // fall through to the zip code
        }
        JsonElement c = blank(zip) ? null : seed.getAsJsonObject("zip_coords").get(zip.trim());
        return c == null ? null : new double[]{c.getAsJsonArray().get(0).getAsDouble(), c.getAsJsonArray().get(1).getAsDouble()};
    }

    static double miles(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(h));
    }

    static double[] at(JsonObject st) {
        return new double[]{st.get("latitude").getAsDouble(), st.get("longitude").getAsDouble()};
    }

    List<String> methods(JsonObject st) {
        List<String> m = new ArrayList<>();
        if (b(st, "allows_shipping")) m.add("shipping");
        if (b(st, "allows_delivery")) m.add("delivery");
        if (b(st, "allows_pickup")) m.add("pickup");
        return m;
    }

    /** The store's delivery area: the place's zip among its delivery zips, or the place within its delivery radius. */
    static boolean inDeliveryArea(JsonObject st, String zip, double[] where) {
        return (!blank(zip) && st.has("delivery_zips") && listHas(st.getAsJsonArray("delivery_zips"), zip.trim()))
                || (where != null && miles(where, at(st)) <= i(st, "delivery_radius", 0));
    }

    private static boolean listHas(JsonArray a, String v) {
        for (JsonElement e : a) {
            if (e.getAsString().equals(v)) return true;
        }
        return false;
    }

    JsonObject fulfiller(JsonObject st, double[] from, String zip, String base) {
        if (st == null) return null;
        String id = s(st, "id");
        JsonObject f = obj("id", id, "name", s(st, "name"), "short_name", s(st, "short_name"),
                "street", s(st, "street"), "city", s(st, "city"), "state", s(st, "state"), "zip", s(st, "zip"),
                "phone", s(st, "phone"), "latitude", s(st, "latitude"), "longitude", s(st, "longitude"),
                "tagline", s(st, "tagline"), "description", s(st, "description"), "url", s(st, "url"),
                "contact_email", s(st, "contact_email"), "fulfiller_type", s(st, "fulfiller_type"),
                "allows_delivery", String.valueOf(b(st, "allows_delivery")),
                "deliver_to_user_address", String.valueOf(inDeliveryArea(st, zip, from)),
                "allows_special_order", String.valueOf(b(st, "allows_special_order")),
                "logo_url", base + "images/store-" + id + ".png", "display_photo", base + "images/storefront-" + id + ".png");
        if (from != null) f.addProperty("distance", String.format(Locale.US, "%.1f", miles(from, at(st))));
        return f;
    }

    private List<JsonObject> nearby(String type, double[] from, double defaultRadius) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : stores) {
            if (type.equals(s(st, "fulfiller_type"))
                    && (from == null || miles(from, at(st)) <= i(st, "service_radius", (int) defaultRadius))) {
                list.add(st);
            }
        }
        if (from != null) list.sort(Comparator.comparingDouble(st -> miles(from, at(st))));
        return list;
    }

    Res fulfillers(Req r) {
        double[] from = locate(r.p("latitude"), r.p("longitude"), r.p("zipcode"));
        JsonArray a = new JsonArray();
        for (JsonObject st : nearby("store", from, 30)) a.add(fulfiller(st, from, r.p("zipcode"), r.base));
        return Res.json(200, a);
    }

    Res pickupLocations(Req r) {
        double[] from = locate(r.p("latitude"), r.p("longitude"), r.p("zipcode"));
        if (from == null) return Res.json(404, obj("error_message", "No location given"));
        JsonArray a = new JsonArray();
        for (JsonObject st : nearby("pickup_location", from, 25)) a.add(fulfiller(st, from, r.p("zipcode"), r.base));
        return Res.json(200, a);
    }

    /** The store named by fulfiller_id, else the nearest one to the given place, else the first store. */
    JsonObject storeFor(String id, double[] from) {
        JsonObject st = id == null ? null : store(id);
        if (st != null) return st;
        List<JsonObject> near = nearby("store", from, 30);
        return near.isEmpty() ? nearby("store", null, 0).get(0) : near.get(0);
    }

    // ---- wines, stock and notes --------------------------------------------------------------------------------

    JsonObject wineOf(JsonObject vintage) {
        return wines.get(s(vintage, "wine_id"));
    }

    JsonObject current(JsonObject wine) {
        JsonObject last = null;
        for (JsonElement e : wine.getAsJsonArray("vintages")) {
            last = e.getAsJsonObject();
            if (b(last, "current")) return last;
        }
        return last;
    }

    /** Whether the store stocks some vintage of the wine (perhaps sold out); false for a wine it never carried. */
    boolean carries(JsonObject wine, String storeId) {
        JsonObject st = store(storeId);
        for (JsonObject v : vintagesOf(wine)) {
            Map<String, Integer> counts = stock.get(s(v, "bottle_id"));
            if (counts != null && st != null && counts.containsKey(st.has("parent") ? s(st, "parent") : storeId)) return true;
        }
        return false;
    }

    /** Bottles left at a store; with no store, the most any store holds. */
    int stock(String bottleId, String storeId) {
        Map<String, Integer> counts = stock.get(bottleId);
        if (counts == null) return 0;
        if (storeId == null || store(storeId) == null) return counts.isEmpty() ? 0 : Collections.max(counts.values());
        JsonObject st = store(storeId);
        String holder = st.has("parent") ? s(st, "parent") : storeId;
        Integer n = counts.get(holder);
        return n == null ? 0 : n;
    }

    void take(String bottleId, String storeId, int quantity) {
        Map<String, Integer> counts = stock.get(bottleId);
        if (counts != null && counts.containsKey(storeId)) counts.put(storeId, Math.max(0, counts.get(storeId) - quantity));
    }

    List<Integer> quantities(String bottleId, String storeId) {
        int left = stock(bottleId, storeId);
        List<Integer> q = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("quantities")) {
            if (e.getAsInt() <= left) q.add(e.getAsInt());
        }
        return q;
    }

    boolean shipsTo(String state) {
        for (JsonElement e : seed.getAsJsonArray("ship_to_states")) {
            if (s(e.getAsJsonObject(), "abbr").equalsIgnoreCase(state)) return true;
        }
        return false;
    }

    String stateName(String abbr) {
        for (JsonElement e : seed.getAsJsonArray("ship_to_states")) {
            if (s(e.getAsJsonObject(), "abbr").equalsIgnoreCase(abbr)) return s(e.getAsJsonObject(), "name");
        }
        return abbr;
    }

    void putNote(String key, String wineId, String userName, String rating, String text, String timestamp) {
        notes.put(key, obj("wine_id", wineId, "user_name", userName, "rating", rating, "text", text, "timestamp", timestamp));
    }

    void removeNote(String key) {
        notes.remove(key);
    }

    List<JsonObject> notesFor(JsonObject wine) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : wine.getAsJsonArray("notes")) list.add(e.getAsJsonObject());
        for (JsonObject n : notes.values()) {
            if (s(wine, "wine_id").equals(s(n, "wine_id"))) list.add(n);
        }
        return list;
    }

    private String[] userRating(JsonObject wine) {
        double sum = 0;
        int count = 0;
        for (JsonObject n : notesFor(wine)) {
            if (!blank(s(n, "rating"))) {
                sum += Double.parseDouble(s(n, "rating"));
                count++;
            }
        }
        return new String[]{count == 0 ? "0" : String.format(Locale.US, "%.1f", sum / count), String.valueOf(count)};
    }

    String labelUrl(JsonObject wine, String base) {
        return base + "labels/" + s(wine, "wine_id") + ".png";
    }

    String bottleUrl(JsonObject vintage, String base) {
        return base + "bottles/" + s(vintage, "bottle_id");
    }

    /** The value a wine has for one search segment. */
    String facet(JsonObject wine, String segment) {
        if ("producer".equals(segment)) return s(wine, "winery");
        if ("price_range".equals(segment)) {
            int p = i(current(wine), "price", 0);
            return p < 1500 ? "0-15" : p < 2500 ? "15-25" : p < 4000 ? "25-40" : "40-up";
        }
        return s(wine, segment);
    }

    private static String facetName(String segment, String value) {
        if (!"price_range".equals(segment)) return value;
        switch (value) {
            case "0-15": return "Under $15";
            case "15-25": return "$15 to $25";
            case "25-40": return "$25 to $40";
            default: return "$40 and up";
        }
    }

    // ---- JSON bottles (search, storefront) ---------------------------------------------------------------------

    JsonObject bottleJson(JsonObject wine, JsonObject v, String storeId, String base) {
        String[] rating = userRating(wine);
        return obj("summary", true, "bottle_id", s(v, "bottle_id"), "bottle_label_url", labelUrl(wine, base),
                "bottle_wine_id", s(wine, "wine_id"), "bottle_wine_name", s(wine, "name"), "bottle_year", s(v, "year"),
                "bottle_region", s(wine, "region"), "bottle_url", bottleUrl(v, base),
                "for_sale", String.valueOf(stock(s(v, "bottle_id"), storeId) > 0),
                "user_rating_count", rating[1], "average_user_ratings", rating[0],
                "name", s(wine, "name"), "label", labelUrl(wine, base), "label_thumb", labelUrl(wine, base),
                "grape", s(wine, "grape"), "style", s(wine, "style"), "region_path", s(wine, "region_path"),
                "winery_name", s(wine, "winery"), "winery_url", base + "wineries/" + s(wine, "winery_id"),
                "drink_by", s(wine, "drink_by"), "description", s(wine, "description"),
                "bottle_size", s(wine, "size"), "average_expert_rating", s(wine, "expert_rating"));
    }

    // ---- XML bottles (SimpleXML Bottle / ResponseBottles and the SAX list parser) -----------------------------

    static void el(StringBuilder sb, String name, Object value) {
        if (value == null) return;
        String t = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append('<').append(name).append('>').append(t).append("</").append(name).append('>');
    }

    /** One &lt;bottle&gt;; cork (may be null) carries the user's own favourite/rating fields. */
    String bottleXml(JsonObject v, String storeId, String base, JsonObject cork, String scanUuid) {
        JsonObject wine = wineOf(v);
        String[] rating = userRating(wine);
        int price = i(v, "price", 0);
        int left = stock(s(v, "bottle_id"), storeId);
        // Nested lists come first: the SAX list parser lets a later <name> overwrite the bottle's, so the
        // bottle's own fields must follow the property names.
        StringBuilder sb = new StringBuilder("<bottle>");
        sb.append("<other_vintages>");
        for (JsonElement e : wine.getAsJsonArray("vintages")) {
            JsonObject o = e.getAsJsonObject();
            if (!s(o, "bottle_id").equals(s(v, "bottle_id"))) {
                sb.append("<other_vintage>");
                el(sb, "year", s(o, "year"));
                el(sb, "bottle_id", s(o, "bottle_id"));
                el(sb, "bottle_url", bottleUrl(o, base));
                el(sb, "for_sale", String.valueOf(stock(s(o, "bottle_id"), storeId) > 0));
                sb.append("</other_vintage>");
            }
        }
        sb.append("</other_vintages><properties>");
        // Names are the search segments the page draws icons for and filters by (lowercased); the
        // producer row has no filters: its key "winery" opens the winery's page instead.
        String[][] props = {{"Grape", "grape"}, {"Region", "region"}, {"Style", "style"}, {"Category", "category"}};
        for (String[] p : props) {
            sb.append("<property>");
            el(sb, "name", p[0]);
            el(sb, "value", s(wine, p[1]));
            el(sb, "key", p[1]);
            sb.append("<filters>");
            el(sb, p[1], s(wine, p[1]));
            sb.append("</filters></property>");
        }
        sb.append("<property>");
        el(sb, "name", "Producer");
        el(sb, "value", s(wine, "winery"));
        el(sb, "key", "winery");
        sb.append("</property>");
        sb.append("</properties><reviews>");
        for (JsonElement e : wine.getAsJsonArray("reviews")) {
            JsonObject o = e.getAsJsonObject();
            sb.append("<review>");
            for (String k : new String[]{"publisher", "rating", "review_source", "text", "review_category", "url"}) {
                el(sb, k, s(o, k));
            }
            sb.append("</review>");
        }
        sb.append("</reviews><user_reviews>");
        for (JsonObject n : notesFor(wine)) {
            sb.append("<user_review>");
            el(sb, "user_name", s(n, "user_name"));
            el(sb, "timestamp", s(n, "timestamp"));
            el(sb, "rating", s(n, "rating"));
            el(sb, "text", s(n, "text"));
            el(sb, "user_picture", base + "images/user-" + String.valueOf(s(n, "user_name")).replaceAll("\\W", "") + ".png");
            sb.append("</user_review>");
        }
        sb.append("</user_reviews>");
        el(sb, "bottle_id", s(v, "bottle_id"));
        el(sb, "wine_id", s(wine, "wine_id"));
        el(sb, "name", s(wine, "name"));
        el(sb, "wine_name", s(wine, "name"));
        el(sb, "year", s(v, "year"));
        el(sb, "confident_year", "true");
        el(sb, "region", s(wine, "region"));
        el(sb, "region_path", s(wine, "region_path"));
        el(sb, "grape", s(wine, "grape"));
        el(sb, "style", s(wine, "style"));
        el(sb, "winery_name", s(wine, "winery"));
        el(sb, "winery_url", base + "wineries/" + s(wine, "winery_id"));
        el(sb, "drink_by", s(wine, "drink_by"));
        el(sb, "bottle_url", bottleUrl(v, base));
        el(sb, "label", labelUrl(wine, base));
        el(sb, "label_thumb", labelUrl(wine, base));
        el(sb, "bottle_label", labelUrl(wine, base));
        el(sb, "bottle_size", s(wine, "size"));
        el(sb, "size", s(wine, "size"));
        el(sb, "alcohol_content", s(wine, "alcohol"));
        el(sb, "description", s(wine, "description"));
        el(sb, "bottle_description", s(wine, "description"));
        el(sb, "for_sale", String.valueOf(left > 0));
        el(sb, "rating", s(wine, "expert_rating"));
        el(sb, "average_expert_rating", s(wine, "expert_rating"));
        el(sb, "average_user_ratings", rating[0]);
        el(sb, "user_rating_count", rating[1]);
        el(sb, "price", dollars(price));
        el(sb, "retail_price", dollars(price));
        el(sb, "minprice", dollars(price));
        el(sb, "maxprice", dollars(v.has("previous_price") ? i(v, "previous_price", price) : price));
        el(sb, "curation_state", curationState(cork));
        el(sb, "search_request_uuid", scanUuid);
        if (cork != null) {
            el(sb, "cork_id", s(cork, "id"));
            el(sb, "cork_uuid", s(cork, "uuid"));
            el(sb, "cork_rating", s(cork, "cork_rating"));
            el(sb, "cork_want", s(cork, "want"));
            el(sb, "cork_own", s(cork, "own"));
            el(sb, "cork_drank", s(cork, "drank"));
            el(sb, "cork_year", s(cork, "year"));
            el(sb, "cork_bottle_count", s(cork, "bottle_count"));
            el(sb, "cork_created_at", s(cork, "created_at"));
            el(sb, "curation_request_type", s(cork, "curation_request_type"));
            el(sb, "curation_request_status", s(cork, "curation_request_status"));
            el(sb, "public_note", s(cork, "public_note"));
            el(sb, "location", s(cork, "location"));
            el(sb, "venue_id", s(cork, "venue_identifier"));
            el(sb, "venue_url", s(cork, "venue_url"));
            el(sb, "user_date_purchase", s(cork, "user_date_purchased"));
            for (String k : new String[]{"latitude", "longitude"}) {
                try {
                    el(sb, "cork_" + k, Double.parseDouble(String.valueOf(s(cork, k))));
                } catch (NumberFormatException ignored) {
                    // not a number: the Double element is left out
                }
            }
        }
        return sb.append("</bottle>").toString();
    }

    /** The state a cork's open curation request puts its wine in; "" (resolved) without one. */
    private static String curationState(JsonObject cork) {
        String type = cork == null ? null : s(cork, "curation_request_type");
        if (type == null) return "";
        switch (type) {
            case "request_price": return "price_requested";
            case "concierge": return "concierge_requested";
            case "scan_failed": return "scan_failed";
            case "offline_search": return "offline_search";
            default: return "awaiting_curation";
        }
    }

    String listXml(List<JsonObject> bottleVintages, String storeId, String base, String head) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bottles>");
        if (head != null) sb.append(head);
        for (JsonObject v : bottleVintages) sb.append(bottleXml(v, storeId, base, null, null));
        return sb.append("</bottles>").toString();
    }

    private List<JsonObject> currents(List<JsonObject> wineList) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject w : wineList) list.add(current(w));
        return list;
    }

    private List<JsonObject> winesById(JsonObject holder) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : holder.getAsJsonArray("wine_ids")) {
            JsonObject w = wines.get(e.getAsString());
            if (w != null) list.add(w);
        }
        return list;
    }

    private JsonObject find(String array, String id) {
        for (JsonElement e : seed.getAsJsonArray(array)) {
            if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    Res collection(Req r, String id) {
        return wineList(r, find("collections", id), "collection-" + id);
    }

    Res venueList(Req r, String id) {
        return wineList(r, find("venues", id), "venue-" + id);
    }

    /** A collection's or venue's wines as an XML list, with the list-level fields the SAX parser reads. */
    private Res wineList(Req r, JsonObject holder, String image) {
        if (holder == null) return Res.json(404, obj("error_message", "No such list"));
        StringBuilder head = new StringBuilder();
        el(head, "venue_name", s(holder, "name"));
        el(head, "banner", r.base + "images/" + image + ".png");
        el(head, "list_image", r.base + "images/" + image + "-list.png");
        return Res.xml(200, listXml(currents(winesById(holder)), r.p("fulfiller_id"), r.base, head.toString()));
    }

    Res winery(Req r, String id) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject w : wines.values()) {
            if (s(w, "winery_id").equals(id)) list.addAll(vintagesOf(w));
        }
        if (list.isEmpty()) return Res.json(404, obj("error_message", "No such winery"));
        int limit = Math.max(1, parse(r.p("limit"), 30));
        int page = Math.max(1, parse(r.p("page"), 1));
        int from = Math.min(list.size(), (page - 1) * limit);
        return Res.xml(200, listXml(list.subList(from, Math.min(list.size(), from + limit)), r.p("fulfiller_id"), r.base, null));
    }

    private List<JsonObject> vintagesOf(JsonObject wine) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : wine.getAsJsonArray("vintages")) list.add(e.getAsJsonObject());
        return list;
    }

    Res recommendations(Req r, String bottleId) {
        JsonObject v = vintages.get(bottleId);
        if (v == null) return Res.json(404, obj("error_message", "No such bottle"));
        final JsonObject wine = wineOf(v);
        final String storeId = r.p("fulfiller_id");
        List<JsonObject> others = new ArrayList<>();
        for (JsonObject w : wines.values()) {
            if (w != wine && similarity(wine, w) > 0) others.add(w);
        }
        others.sort(Comparator.comparingInt((JsonObject w) -> stock(s(current(w), "bottle_id"), storeId) > 0 ? 0 : 1)
                .thenComparing(w -> -similarity(wine, w)).thenComparing(w -> -i(w, "expert_rating", 0)));
        return Res.xml(200, listXml(currents(others.subList(0, Math.min(6, others.size()))), storeId, r.base, null));
    }

    private int similarity(JsonObject a, JsonObject b) {
        int score = 0;
        for (String k : new String[]{"category", "style", "grape"}) {
            if (String.valueOf(s(a, k)).equals(s(b, k))) score += "grape".equals(k) ? 1 : 2;
        }
        return score;
    }

    // ---- search -----------------------------------------------------------------------------------------------

    private int score(JsonObject wine, String query) {
        int score = 1;
        for (String token : query.toLowerCase(Locale.US).split("\\s+")) {
            if (token.isEmpty()) continue;
            int hit = 0;
            if (String.valueOf(s(wine, "name")).toLowerCase(Locale.US).contains(token)) hit += 3;
            if (String.valueOf(s(wine, "winery")).toLowerCase(Locale.US).contains(token)) hit += 2;
            for (String k : new String[]{"grape", "region", "region_path", "style", "category", "description"}) {
                if (String.valueOf(s(wine, k)).toLowerCase(Locale.US).contains(token)) hit += 1;
            }
            if (hit == 0) return 0;
            score += hit;
        }
        return score;
    }

    private boolean passes(JsonObject wine, Map<String, String> filters, String except) {
        for (Map.Entry<String, String> f : filters.entrySet()) {
            if (!f.getKey().equals(except) && !f.getValue().equalsIgnoreCase(String.valueOf(facet(wine, f.getKey())))) {
                return false;
            }
        }
        return true;
    }

    Res search(Req r) {
        String query = !blank(r.p("query")) ? r.p("query").trim() : blank(r.p("term")) ? "" : r.p("term").trim();
        final String storeId = r.p("fulfiller_id");
        Map<String, String> filters = new LinkedHashMap<>();
        for (String seg : SEGMENTS) {
            if (!blank(r.p(seg))) filters.put(seg, r.p(seg).trim());
        }
        final Map<JsonObject, Integer> scores = new HashMap<>();
        for (JsonObject w : wines.values()) {
            int sc = score(w, query);
            if (sc > 0) scores.put(w, sc);
        }
        List<JsonObject> results = new ArrayList<>();
        for (JsonObject w : scores.keySet()) {
            if (passes(w, filters, null)) results.add(w);
        }
        String sort = blank(r.p("sort")) ? "relevance" : r.p("sort");
        Comparator<JsonObject> byRating = Comparator.comparingInt(w -> -i(w, "expert_rating", 0));
        Comparator<JsonObject> byPrice = Comparator.comparingInt(w -> i(current(w), "price", 0));
        Comparator<JsonObject> byName = Comparator.comparing(w -> s(w, "name"));
        switch (sort) {
            case "rating": results.sort(byRating.thenComparing(byName)); break;
            case "price_low": results.sort(byPrice.thenComparing(byName)); break;
            case "price_high": results.sort(byPrice.reversed().thenComparing(byName)); break;
            case "name": results.sort(byName); break;
            default: results.sort(Comparator.comparingInt((JsonObject w) -> -scores.get(w)).thenComparing(byRating).thenComparing(byName));
        }
        // Segments not yet filtered on come first: the app offers the first segment's values as the
        // next choice (categories, then the styles within a chosen category).
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < SEGMENTS.length; k++) if (!filters.containsKey(SEGMENTS[k])) order.add(k);
        for (int k = 0; k < SEGMENTS.length; k++) if (filters.containsKey(SEGMENTS[k])) order.add(k);
        JsonArray segments = new JsonArray();
        for (int k : order) {
            Map<String, Integer> counts = new TreeMap<>();
            for (JsonObject w : scores.keySet()) {
                if (passes(w, filters, SEGMENTS[k]) && facet(w, SEGMENTS[k]) != null) {
                    counts.merge(facet(w, SEGMENTS[k]), 1, Integer::sum);
                }
            }
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
            if (!"price_range".equals(SEGMENTS[k])) entries.sort((a, b) -> b.getValue() - a.getValue());
            JsonArray values = new JsonArray();
            for (Map.Entry<String, Integer> e : entries) {
                values.add(obj("name", facetName(SEGMENTS[k], e.getKey()), "value", e.getKey(), "count", e.getValue()));
            }
            segments.add(obj("name", SEGMENTS[k], "display_name", SEGMENT_TITLES[k], "displayName", SEGMENT_TITLES[k],
                    "selected_value", filters.containsKey(SEGMENTS[k]) ? facetName(SEGMENTS[k], filters.get(SEGMENTS[k])) : null,
                    "values", values));
        }
        int perPage = Math.max(1, parse(r.p("per_page"), 10));
        int page = Math.max(1, parse(r.p("page"), 1));
        int from = Math.min(results.size(), (page - 1) * perPage);
        int to = Math.min(results.size(), from + perPage);
        JsonArray bottles = new JsonArray();
        for (JsonObject w : results.subList(from, to)) bottles.add(bottleJson(w, current(w), storeId, r.base));
        JsonObject links = new JsonObject();
        if (to < results.size()) {
            StringBuilder next = new StringBuilder(r.base).append("search.json?page=").append(page + 1);
            for (Map.Entry<String, List<String>> p : r.params.entrySet()) {
                if (!"page".equals(p.getKey())) {
                    for (String value : p.getValue()) {
                        next.append('&').append(enc(p.getKey())).append('=').append(enc(value));
                    }
                }
            }
            links.addProperty("next", next.toString());
        }
        String title = !query.isEmpty() ? query : filters.isEmpty() ? "All Wines"
                : facetName(filters.keySet().iterator().next(), filters.values().iterator().next());
        return Res.json(200, obj("meta", obj("total_results", results.size()), "title", title,
                "bottles", bottles, "segments", segments, "links", links));
    }

    /** Older text search: POST search with a JSON body, answered as an XML bottle list. */
    Res searchXml(Req r) {
        String query = r.p("query") == null ? "" : r.p("query");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject w : wines.values()) {
            if (score(w, query) > 0) found.add(current(w));
        }
        return Res.xml(200, listXml(found, null, r.base, null));
    }

    static int parse(String v, int fallback) {
        try {
            return blank(v) ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- storefront -------------------------------------------------------------------------------------------

    Res storefront(Req r) {
        JsonObject st = storeFor(r.p("fulfiller_id"), locate(r.p("latitude"), r.p("longitude"), r.p("shopping_zipcode")));
        final String storeId = s(st, "id");
        JsonObject front = seed.getAsJsonObject("storefront");
        JsonArray components = new JsonArray();
        String html = s(front, "html").replace("{store}", s(st, "name")).replace("{tagline}", s(st, "tagline"));
        components.add(obj("type", "html_content", "key", "welcome", "html", html, "height", i(front, "height", 120)));

        List<JsonObject> inStock = new ArrayList<>();
        for (JsonObject w : wines.values()) {
            if (stock(s(current(w), "bottle_id"), storeId) > 0) inStock.add(w);
        }
        inStock.sort(Comparator.comparingInt(w -> -i(w, "expert_rating", 0)));
        Map<String, Integer> categories = new TreeMap<>();
        for (JsonObject w : inStock) categories.merge(s(w, "category"), 1, Integer::sum);
        JsonArray links = new JsonArray();
        for (String category : categories.keySet()) links.add(obj("name", category, "filters", obj("category", category)));
        components.add(obj("type", "filter_link_set", "key", "category", "links", links));

        JsonObject featured = wines.get(s(front, "featured_wine"));
        if (featured == null || !inStock.contains(featured)) featured = inStock.isEmpty() ? null : inStock.get(0);
        if (featured != null) {
            components.add(obj("type", "featured_item", "key", "featured", "headline", s(front, "headline"),
                    "bottle", bottleJson(featured, current(featured), storeId, r.base)));
        }
        for (JsonElement e : seed.getAsJsonArray("collections")) {
            JsonObject c = e.getAsJsonObject();
            components.add(obj("type", "collection_link", "key", "collection", "display_format", s(c, "display_format"),
                    "collection", collectionJson(c, storeId, r.base)));
        }
        JsonArray picks = new JsonArray();
        for (JsonObject w : inStock.subList(0, Math.min(6, inStock.size()))) {
            picks.add(bottleJson(w, current(w), storeId, r.base));
        }
        components.add(obj("type", "recommendation_list", "key", "recommendations",
                "description", s(front, "recommendation_description").replace("{store}", s(st, "name")), "bottles", picks));
        return Res.json(200, obj("components", components));
    }

    private JsonObject collectionJson(JsonObject c, String storeId, String base) {
        String id = s(c, "id");
        String path = "collections/" + id + "-" + s(c, "slug");
        JsonObject author = null;
        for (JsonElement e : seed.getAsJsonArray("authors")) {
            if (s(e.getAsJsonObject(), "_id").equals(s(c, "author"))) {
                JsonObject a = e.getAsJsonObject();
                author = obj("_id", i(a, "_id", 0), "user_name", s(a, "user_name"), "short_bio", s(a, "short_bio"),
                        "following_count", i(a, "following_count", 0), "follower_count", i(a, "follower_count", 0),
                        "visible", true, "handle", s(a, "handle"), "avatar_url", base + "images/author-" + s(a, "_id") + ".png",
                        "user_profile_url", base + "users/" + s(a, "handle"), "user_share_url", base + "users/" + s(a, "handle"));
            }
        }
        List<JsonObject> list = winesById(c);
        return obj("id", id, "name", s(c, "name"), "banner", base + "images/collection-" + id + ".png",
                "banner_url", base + path, "list_image", list.isEmpty() ? null : labelUrl(list.get(0), base),
                "wine_list_url", base + path + ".xml" + (storeId == null ? "" : "?fulfiller_id=" + storeId),
                "share_url", base + path, "wine_list_comment", s(c, "comment"),
                "banner_call_to_action", s(c, "call_to_action"), "author", author);
    }

    // ---- prices -----------------------------------------------------------------------------------------------

    Res winePrices(Req r) {
        String storeId = r.p("fulfiller_id");
        JsonObject st = store(String.valueOf(storeId));
        String state = r.p("ship_to_state");
        JsonArray a = new JsonArray();
        for (String id : r.all("ids[]")) {
            JsonObject wine = wines.get(id);
            if (wine == null) continue;
            JsonArray bottles = new JsonArray();
            // A store has no prices for a wine it does not carry.
            for (JsonObject v : st != null && !carries(wine, storeId) ? new ArrayList<JsonObject>() : vintagesOf(wine)) {
                String bottleId = s(v, "bottle_id");
                int left = st == null ? 0 : stock(bottleId, storeId);
                List<String> ways = new ArrayList<>();
                if (st != null) {
                    for (String m : methods(st)) {
                        if (!"shipping".equals(m) || (b(wine, "ship") && (blank(state) || shipsTo(state)))) ways.add(m);
                    }
                }
                JsonArray q = new JsonArray();
                if (st != null) {
                    for (int n : quantities(bottleId, storeId)) q.add(n);
                }
                bottles.add(obj("bottle_id", bottleId, "name", s(wine, "name") + " " + s(v, "year"), "bottle_year", s(v, "year"),
                        "price", dollars(i(v, "price", 0)),
                        "previous_price", v.has("previous_price") ? dollars(i(v, "previous_price", 0)) : null,
                        "discount_message", s(v, "discount_message"), "availablity", String.valueOf(left > 0),
                        "in_stock", left > 0, "current", b(v, "current"), "fulfillment_methods", strings(ways), "quantities", q));
            }
            a.add(obj("id", id, "bottles", bottles));
        }
        return Res.json(200, a);
    }

    Res bottlePrices(Req r) {
        String state = r.p("state");
        JsonArray a = new JsonArray();
        for (String id : r.all("bottle_ids[]")) {
            JsonObject v = vintages.get(id);
            if (v == null) continue;
            JsonObject wine = wineOf(v);
            List<String> q = new ArrayList<>();
            for (int n : quantities(id, null)) q.add(String.valueOf(n));
            boolean ships = b(wine, "ship") && (blank(state) || shipsTo(state));
            // No sale price where the wine can't be shipped: the older screens offer the concierge.
            a.add(obj("bottle_id", id, "ixverix_retail_price", ships ? dollars(i(v, "price", 0)) : "",
                    "average_retail_price", dollars(i(v, "previous_price", i(v, "price", 0))),
                    "shipping_speed", ships ? "3-5 business days" : "", "quantities", strings(q), "realquantities", String.join(",", q),
                    "promotional_image", r.base + "images/promo-" + (ships ? "ship" : "noship") + ".png",
                    "promotional_text", promoText(state, ships)));
        }
        return Res.json(200, obj("bottles", a));
    }

    private String promoText(String state, boolean ships) {
        JsonObject promo = seed.getAsJsonObject("promotional");
        String where = blank(state) ? "you" : stateName(state);
        return s(promo, ships ? "text" : "blocked_text").replace("{state}", where);
    }

    /** The policy pages the app opens in a web view ("terms", "shipping_policies", "order_policies"), written from the stores' terms. */
    Res policyPage(String kind) {
        StringBuilder body = new StringBuilder();
        String title;
        if ("shipping_policies".equals(kind)) {
            title = "Shipping policy";
            List<String> states = new ArrayList<>();
            for (JsonElement e : seed.getAsJsonArray("ship_to_states")) states.add(s(e.getAsJsonObject(), "name"));
            body.append("<p>We ship to ").append(esc(String.join(", ", states))).append(".</p>");
            for (JsonObject st : stores) {
                if (!"store".equals(s(st, "fulfiller_type")) || !methods(st).contains("shipping")) continue;
                body.append("<h2>").append(esc(s(st, "name"))).append("</h2><p>Shipping ").append(money(i(st, "shipping_fee", 0)));
                if (i(st, "free_shipping_over", 0) > 0) body.append(", free on orders of ").append(money(i(st, "free_shipping_over", 0))).append(" or more");
                body.append("; delivered in 3-5 business days.</p>");
            }
        } else if ("order_policies".equals(kind)) {
            title = "Order policy";
            for (JsonObject st : stores) {
                if (!"store".equals(s(st, "fulfiller_type"))) continue;
                List<String> m = methods(st);
                body.append("<h2>").append(esc(s(st, "name"))).append("</h2>");
                if (m.contains("pickup")) {
                    body.append("<p>Pickup at ").append(esc(s(st, "street") + ", " + s(st, "city"))).append(", ready in 1 hour.</p>");
                }
                if (m.contains("delivery")) {
                    JsonArray hours = st.getAsJsonArray("delivery_hours");
                    body.append("<p>Delivery within ").append(i(st, "delivery_radius", 0)).append(" miles for ")
                            .append(money(i(st, "delivery_fee", 0))).append(", on orders of ").append(money(i(st, "delivery_minimum", 0)))
                            .append(" or more, between ").append(hours.get(0).getAsInt()).append(":00 and ").append(hours.get(1).getAsInt()).append(":00.</p>");
                }
            }
            body.append("<p>Orders over ").append(money(i(seed, "max_order_total", 0))).append(" must be placed in the store.</p>");
        } else {
            title = "Terms of use";
            body.append("<p>Orders are filled and sold by the store you choose; buyers must be 21 or older.</p>");
            for (JsonObject st : stores) {
                if (!"store".equals(s(st, "fulfiller_type"))) continue;
                body.append("<h2>").append(esc(s(st, "name"))).append("</h2><p>").append(esc(s(st, "street") + ", " + s(st, "city") + ", "
                        + s(st, "state") + " " + s(st, "zip") + " · " + s(st, "phone") + " · " + s(st, "contact_email"))).append("</p>");
            }
        }
        return Res.text(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    Res promotionalImage(Req r) {
        String state = r.p("ship_to_state");
        boolean ships = blank(state) || shipsTo(state);
        return Res.json(200, obj("promotional_image", r.base + "images/promo-" + (ships ? "ship" : "noship") + ".png",
                "promotional_text", promoText(state, ships)));
    }

    Res shipToStates() {
        return Res.json(200, obj("states", seed.getAsJsonArray("ship_to_states")));
    }

    // ---- venues and the outside venue search -------------------------------------------------------------------

    Res venues(Req r) {
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("venues")) {
            JsonObject v = e.getAsJsonObject();
            String list = r.base + "venues/" + s(v, "id") + "/wine_list.xml";
            a.add(obj("id", s(v, "id"), "name", s(v, "name"), "address", s(v, "address"), "venue_type", s(v, "venue_type"),
                    "latitude", s(v, "latitude"), "longitude", s(v, "longitude"),
                    "banner", r.base + "images/venue-" + s(v, "id") + ".png", "banner_url", list,
                    "list_image", r.base + "images/venue-" + s(v, "id") + "-list.png", "wine_list_url", list));
        }
        return Res.json(200, obj("data", a));
    }

    /** Venue search the older screens send to the outside venue host: one sub-answer per sub-request. */
    JsonObject foursquare(String requests) {
        JsonArray responses = new JsonArray();
        try {
            for (String sub : String.valueOf(requests).split(",")) {
                int q = sub.indexOf('?');
                Map<String, String> p = new HashMap<>();
                for (String pair : (q < 0 ? "" : sub.substring(q + 1)).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                String[] ll = String.valueOf(p.get("ll")).split(",");
                double[] from = ll.length == 2 ? locate(ll[0], ll[1], null) : null;
                if (from == null) {
                    return obj("meta", obj("code", 400, "errorType", "param_error", "errorDetail", "Must provide parameter ll"));
                }
                double radius = parse(p.get("radius"), 600);
                int limit = parse(p.get("limit"), 30);
                boolean food = "4d4b7105d754a06374d81259".equals(p.get("categoryId"));
                boolean shop = "4bf58dd8d48988d119951735".equals(p.get("categoryId"));
                JsonArray venues = new JsonArray();
                List<JsonObject> places = new ArrayList<>();
                for (JsonElement e : seed.getAsJsonArray("venues")) {
                    if (food) places.add(e.getAsJsonObject());
                }
                for (JsonObject st : stores) {
                    if (shop && "store".equals(s(st, "fulfiller_type"))) places.add(st);
                }
                for (JsonObject place : places) {
                    double meters = miles(from, at(place)) * 1609.344;
                    if (meters <= radius && venues.size() < limit) {
                        String address = place.has("street") ? s(place, "street") : s(place, "address");
                        venues.add(obj("id", "v" + s(place, "id"), "name", s(place, "name"),
                                "location", obj("address", address, "lat", place.get("latitude").getAsDouble(),
                                        "lng", place.get("longitude").getAsDouble(), "distance", (int) Math.round(meters), "cc", "US",
                                        "city", s(place, "city"), "state", s(place, "state"), "country", "United States")));
                    }
                }
                responses.add(obj("response", obj("venues", venues)));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return obj("meta", obj("code", 200), "response", obj("responses", responses));
    }

    // ---- images -----------------------------------------------------------------------------------------------

    private static byte[] labelBytes(String wineId) throws IOException {
        InputStream in = Catalog.class.getResourceAsStream("labels/" + wineId + ".png");
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    Res label(String wineId) {
        try {
            byte[] png = labelBytes(wineId);
            return png == null ? Res.json(404, obj("error_message", "No label")) : Res.bytes(200, png, "image/png");
        } catch (IOException e) {
            return Res.json(500, obj("error_message", e.toString()));
        }
    }

    /** A small two-tone PNG whose colours follow from the name: logos, banners, avatars and promo images. */
    static byte[] swatch(String name) {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((h & 0xff) / 255f, 0.45f, 0.85f)));
        g.fillRect(0, 0, 24, 24);
        g.setColor(new Color(Color.HSBtoRGB(((h >> 8) & 0xff) / 255f, 0.6f, 0.35f)));
        g.fillRect(0, 16, 24, 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** 64-bit average hash: the picture shrunk to 8x8 grey, one bit per cell brighter than the mean. */
    static long averageHash(BufferedImage img) {
        BufferedImage small = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(img.getScaledInstance(8, 8, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        double[] grey = new double[64];
        double mean = 0;
        for (int k = 0; k < 64; k++) {
            int rgb = small.getRGB(k % 8, k / 8);
            grey[k] = 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
            mean += grey[k] / 64;
        }
        long hash = 0;
        for (int k = 0; k < 64; k++) {
            if (grey[k] > mean) hash |= 1L << k;
        }
        return hash;
    }

    /** Wine ids whose label hash lies near the photo's, nearest first; null when the bytes are no image. */
    List<String> matchLabel(byte[] photo) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(photo));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) return null;
        final long hash = averageHash(img);
        List<String> found = new ArrayList<>();
        for (Map.Entry<String, Long> e : labelHashes.entrySet()) {
            if (Long.bitCount(e.getValue() ^ hash) <= MATCH_DISTANCE) found.add(e.getKey());
        }
        found.sort(Comparator.comparingInt(id -> Long.bitCount(labelHashes.get(id) ^ hash)));
        return found;
    }
}
