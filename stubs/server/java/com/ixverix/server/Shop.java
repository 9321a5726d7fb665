// Stand-in backend, shopper side: devices, users, addresses, corks, carts, checkout quotes, orders, cards and label
// scans, all held in memory; a device the server has not seen becomes a guest user on its first call.
package com.ixverix.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixverix.server.Server.Req;
import com.ixverix.server.Server.Res;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.ixverix.server.Catalog.b;
import static com.ixverix.server.Catalog.blank;
import static com.ixverix.server.Catalog.i;
import static com.ixverix.server.Catalog.money;
import static com.ixverix.server.Catalog.obj;
import static com.ixverix.server.Catalog.s;

final class Shop {

    private static final String[] PROFILE_KEYS = {"first_name", "last_name", "user_name", "phone_number", "zipcode", "visible"};
    private static final String[] ADDRESS_KEYS = {"full_name", "street", "street2", "city", "state", "zipcode", "phone_number", "email"};
    private static final String[] CORK_KEYS = {"bottle_id", "bottle_count", "cork_rating", "description", "drank", "drink_by",
            "grape", "latitude", "longitude", "location", "name", "own", "public_note", "region", "style",
            "user_date_purchased", "uuid", "venue_identifier", "venue_url", "want", "year"};

    static final class User {
        String id;
        boolean guest = true;
        final JsonObject attrs = new JsonObject();
        final List<JsonObject> addresses = new ArrayList<>();
        String defaultAddress;
        final Map<String, JsonObject> cart = new LinkedHashMap<>();
        final Map<String, JsonObject> corks = new LinkedHashMap<>();
        final List<JsonObject> orders = new ArrayList<>();
        final List<JsonObject> cards = new ArrayList<>();
        String loyalty;
        byte[] avatar;
    }

    private final Catalog catalog;
    private final JsonObject seed;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, JsonObject> scans = new HashMap<>();
    private int nextId = 1000;

    Shop(Catalog catalog) {
        this.catalog = catalog;
        this.seed = catalog.seed;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = newUser();
            user.guest = false;
            for (Map.Entry<String, JsonElement> a : u.entrySet()) {
                if (a.getValue().isJsonPrimitive()) user.attrs.add(a.getKey(), a.getValue());
            }
            if (u.has("address")) saveAddress(user, u.getAsJsonObject("address"), null);
        }
    }

    private String next() {
        return String.valueOf(nextId++);
    }

    private User newUser() {
        User u = new User();
        u.id = next();
        users.put(u.id, u);
        return u;
    }

    /** The user this device speaks for; an unknown device becomes a new guest. */
    private User user(Req r) {
        String id = devices.get(r.device());
        User u = id == null ? null : users.get(id);
        if (u == null) {
            u = newUser();
            devices.put(r.device(), u.id);
        }
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (!u.guest && !blank(email) && email.trim().equalsIgnoreCase(s(u.attrs, "email"))) return u;
        }
        return null;
    }

    /** Binds the device to target, bringing along what the device's guest had in its bag and favourites. */
    private void switchTo(Req r, User target) {
        User current = user(r);
        if (current != target && current.guest) {
            current.cart.forEach(target.cart::putIfAbsent);
            current.corks.forEach(target.corks::putIfAbsent);
            users.remove(current.id);
        }
        devices.put(r.device(), target.id);
    }

    private static String now(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        return f.format(new Date());
    }

    private static Res ok(JsonObject data) {
        return Res.json(200, obj("ok", "1", "data", data));
    }

    private static Res refused(String message) {
        return Res.json(200, obj("ok", "0", "errors", Catalog.strings(Arrays.asList(message))));
    }

    // ---- profile ----------------------------------------------------------------------------------------------

    private JsonObject defaultAddress(User u) {
        for (JsonObject a : u.addresses) {
            if (s(a, "id").equals(u.defaultAddress)) return a;
        }
        return null;
    }

    JsonObject userJson(User u, String base) {
        int own = 0;
        int rated = 0;
        for (JsonObject c : u.corks.values()) {
            own += b(c, "own") ? 1 : 0;
            rated += blank(s(c, "cork_rating")) ? 0 : 1;
        }
        JsonObject j = obj("id", u.id, "_id", u.id, "email", s(u.attrs, "email"), "shopping_zipcode", s(u.attrs, "shopping_zipcode"),
                "guest", u.guest, "open_view", s(seed, "open_view"), "cork_count", String.valueOf(u.corks.size()),
                "cellar_count", String.valueOf(own), "rating_count", String.valueOf(rated),
                "has_password", String.valueOf(!u.guest && !blank(s(u.attrs, "password"))),
                "has_facebook_connect", String.valueOf(!blank(s(u.attrs, "facebook_id"))),
                "has_google_plus", String.valueOf(!blank(s(u.attrs, "google_plus_id"))),
                "avatar_url", u.avatar == null ? null : base + "avatars/" + u.id + ".jpg",
                "enabled_features", seed.getAsJsonArray("enabled_features"));
        for (String k : PROFILE_KEYS) {
            if (!blank(s(u.attrs, k))) j.addProperty(k, s(u.attrs, k));
        }
        JsonObject address = defaultAddress(u);
        if (address != null) {
            j.add("shipping_address", address);
            j.addProperty("shipping_full_name", s(address, "full_name"));
            j.addProperty("shipping_street", s(address, "street"));
            j.addProperty("shipping_city", s(address, "city"));
            j.addProperty("shipping_state", s(address, "state"));
            j.addProperty("shipping_zipcode", s(address, "zipcode"));
            j.addProperty("shipping_email", s(address, "email"));
            j.addProperty("shipping_phone_number", s(address, "phone_number"));
        }
        JsonArray list = new JsonArray();
        for (JsonObject a : u.addresses) list.add(a);
        j.add("shipping_addresses", list);
        return j;
    }

    Res appSession(Req r) {
        User u = user(r);
        for (String k : new String[]{"latitude", "longitude", "timezone", "timezone_name", "fulfiller_id"}) {
            if (!blank(r.p(k)) && !"0".equals(r.p(k))) u.attrs.addProperty(k, r.p(k));
        }
        return Res.json(200, userJson(u, r.base));
    }

    Res profile(Req r) {
        return Res.json(200, userJson(user(r), r.base));
    }

    Res signIn(Req r) {
        JsonObject session = r.obj("session");
        User u = byEmail(s(session, "email"));
        if (u == null || blank(s(session, "password")) || !s(session, "password").equals(s(u.attrs, "password"))) {
            return refused("Invalid email or password");
        }
        switchTo(r, u);
        return ok(userJson(u, r.base));
    }

    Res signUp(Req r) {
        JsonObject in = r.obj("user");
        String email = s(in, "email");
        if (blank(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refused("Email is invalid");
        if (blank(s(in, "password")) || s(in, "password").length() < 6) {
            return refused("Password is too short (minimum is 6 characters)");
        }
        if (s(in, "password_confirmation") != null && !s(in, "password").equals(s(in, "password_confirmation"))) {
            return refused("Password confirmation doesn't match Password");
        }
        if (byEmail(email) != null) {
            JsonObject answer = obj("ok", "0", "user_exists", true, "errors", Catalog.strings(Arrays.asList("Email has already been taken")));
            return Res.json(200, answer);
        }
        User u = user(r);
        if (!u.guest) {
            u = newUser();
            devices.put(r.device(), u.id);
        }
        u.guest = false;
        u.attrs.addProperty("email", email.trim());
        u.attrs.addProperty("password", s(in, "password"));
        u.attrs.addProperty("user_name", !blank(s(in, "user_name")) ? s(in, "user_name") : email.substring(0, email.indexOf('@')));
        copy(in, u.attrs, "first_name", "last_name", "phone_number", "visible");
        // The older sign-up screen reads ok on the user as well.
        JsonObject data = userJson(u, r.base);
        data.addProperty("ok", "1");
        return ok(data);
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (s(from, k) != null) to.addProperty(k, s(from, k));
        }
    }

    /** Facebook and Google binds: the account holding that social id, else the one with that email, else this device's. */
    Res bind(Req r, String kind) {
        boolean facebook = "facebook".equals(kind);
        String socialKey = facebook ? "facebook_id" : "google_plus_id";
        String socialId = r.p(socialKey);
        String token = facebook ? r.p("access_token") : blank(r.p("id_token")) ? r.p("access_token") : r.p("id_token");
        String email = r.p(facebook ? "facebook_emails" : "google_plus_email");
        if (blank(socialId) || blank(token)) return Res.json(401, obj("error_message", "The sign-in token is missing"));
        User target = null;
        for (User u : users.values()) {
            if (socialId.equals(s(u.attrs, socialKey))) target = u;
        }
        if (target == null) target = byEmail(email);
        if (target == null) target = user(r);
        switchTo(r, target);
        target.guest = false;
        target.attrs.addProperty(socialKey, socialId);
        if (blank(s(target.attrs, "email")) && !blank(email)) target.attrs.addProperty("email", email.trim());
        if (blank(s(target.attrs, "user_name"))) {
            target.attrs.addProperty("user_name", blank(email) ? "friend" + target.id : email.substring(0, Math.max(0, email.indexOf('@'))));
        }
        return Res.json(200, userJson(target, r.base));
    }

    Res forgotPassword(Req r) {
        boolean known = byEmail(r.p("email")) != null;
        JsonObject answer = obj("ok", String.valueOf(known));
        if (!known) answer.add("errors", Catalog.strings(Arrays.asList("No account uses that email")));
        return Res.json(200, answer);
    }

    Res logout(Req r) {
        devices.remove(r.device());
        return Res.json(200, obj("ok", "1"));
    }

    Res updateUser(Req r, String id) {
        User u = user(r);
        if (!id.equals(u.id)) {
            return Res.json(403, obj("ok", "0", "errors", Catalog.strings(Arrays.asList("This device is signed in as another user"))));
        }
        JsonObject in = r.obj("user");
        String email = s(in, "email");
        if (!blank(email)) {
            User holder = byEmail(email);
            if (holder != null && holder != u) return refused("Email has already been taken");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return refused("Email is invalid");
        }
        String zip = s(in, "shopping_zipcode");
        if (zip != null && !zip.matches("\\d{5}")) return refused("Zip code is invalid");
        if (in.has("shipping_address_attributes") && in.get("shipping_address_attributes").isJsonObject()) {
            JsonObject a = in.getAsJsonObject("shipping_address_attributes");
            if (b(a, "_destroy")) {
                removeAddress(u, s(a, "id"));
            } else {
                String problem = addressProblem(a);
                if (problem != null) return refused(problem);
                u.defaultAddress = s(saveAddress(u, a, null), "id");
            }
        }
        if (!blank(s(in, "avatar_data"))) {
            u.avatar = Base64.getMimeDecoder().decode(s(in, "avatar_data").replaceFirst("^data:[^,]*,", ""));
        }
        if (!blank(email)) u.attrs.addProperty("email", email.trim());
        if (!blank(s(in, "password"))) u.attrs.addProperty("password", s(in, "password"));
        copy(in, u.attrs, "first_name", "last_name", "user_name", "phone_number", "zipcode", "shopping_zipcode", "visible");
        return ok(userJson(u, r.base));
    }

    Res avatar(String id) {
        User u = users.get(id);
        return u == null || u.avatar == null ? Res.json(404, obj("error_message", "No picture"))
                : Res.bytes(200, u.avatar, "image/jpeg");
    }

    // ---- addresses --------------------------------------------------------------------------------------------

    private String addressProblem(JsonObject a) {
        for (String k : new String[]{"street", "city", "state", "zipcode"}) {
            if (blank(s(a, k))) return Character.toUpperCase(k.charAt(0)) + k.substring(1) + " can't be blank";
        }
        if (!s(a, "zipcode").trim().matches("\\d{5}(-\\d{4})?")) return "Zip code is invalid";
        return null;
    }

    /** Adds or updates (by id, else uuid) one address; the first one becomes the default. */
    private JsonObject saveAddress(User u, JsonObject in, String id) {
        JsonObject found = null;
        for (JsonObject a : u.addresses) {
            if ((id != null && id.equals(s(a, "id"))) || (!blank(s(in, "id")) && s(in, "id").equals(s(a, "id")))
                    || (!blank(s(in, "uuid")) && s(in, "uuid").equals(s(a, "uuid")))) {
                found = a;
            }
        }
        if (found == null) {
            found = obj("id", next(), "uuid", blank(s(in, "uuid")) ? UUID.randomUUID().toString() : s(in, "uuid"));
            u.addresses.add(found);
        }
        copy(in, found, ADDRESS_KEYS);
        double[] where = catalog.locate(s(in, "latitude"), s(in, "longitude"), s(found, "zipcode"));
        if (where != null) {
            found.addProperty("latitude", where[0]);
            found.addProperty("longitude", where[1]);
        }
        String state = s(found, "state");
        if (!blank(state)) found.add("states", obj("name", catalog.stateName(state), "abbr", state));
        if (u.defaultAddress == null) u.defaultAddress = s(found, "id");
        return found;
    }

    private boolean removeAddress(User u, String id) {
        for (Iterator<JsonObject> it = u.addresses.iterator(); it.hasNext(); ) {
            if (s(it.next(), "id").equals(id)) {
                it.remove();
                if (id.equals(u.defaultAddress)) {
                    u.defaultAddress = u.addresses.isEmpty() ? null : s(u.addresses.get(0), "id");
                }
                return true;
            }
        }
        return false;
    }

    Res saveAddress(Req r, String id) {
        User u = user(r);
        JsonObject in = r.obj("address");
        // An update sends only what it changes: the address it makes is checked.
        JsonObject made = new JsonObject();
        for (JsonObject a : u.addresses) {
            if (s(a, "id").equals(id)) made = a.deepCopy();
        }
        copy(in, made, ADDRESS_KEYS);
        String problem = addressProblem(made);
        if (problem != null) return refused(problem);
        saveAddress(u, in, id);
        return ok(userJson(u, r.base));
    }

    Res deleteAddress(Req r, String id) {
        return removeAddress(user(r), id) ? Res.json(200, obj("ok", "1")) : Res.json(404, obj("ok", "0"));
    }

    // ---- device, loyalty --------------------------------------------------------------------------------------

    Res registerDevice(Req r) {
        user(r);
        pushTokens.put(r.device(), s(r.obj("device"), "push_notification_token"));
        return Res.empty(204);
    }

    String pushToken(String device) {
        return pushTokens.get(device);
    }

    Res loyaltyCard(Req r) {
        return Res.json(200, obj("name", s(seed.getAsJsonObject("loyalty_program"), "name"), "number", user(r).loyalty));
    }

    Res saveLoyaltyCard(Req r) {
        JsonObject program = seed.getAsJsonObject("loyalty_program");
        String number = r.p("number") == null ? "" : r.p("number").replaceAll("[\\s-]", "");
        int min = i(program, "min_length", 6);
        int max = i(program, "max_length", 16);
        if (!number.matches("\\d{" + min + "," + max + "}")) {
            return Res.json(422, obj("error_message", "Card number must be " + min + " to " + max + " digits"));
        }
        User u = user(r);
        u.loyalty = number;
        return Res.json(200, obj("name", s(program, "name"), "number", number));
    }

    // ---- corks (favourites, ratings, notes) ----------------------------------------------------------------------

    private String storeOf(User u) {
        return s(u.attrs, "fulfiller_id");
    }

    private JsonObject corkFor(User u, String bottleId) {
        for (JsonObject c : u.corks.values()) {
            if (bottleId.equals(s(c, "bottle_id"))) return c;
        }
        return null;
    }

    private JsonObject findCork(User u, String id) {
        for (JsonObject c : u.corks.values()) {
            if (id != null && (id.equals(s(c, "id")) || id.equals(s(c, "uuid")))) return c;
        }
        return null;
    }

    private static String corkXml(JsonObject c) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bottle>");
        for (String k : new String[]{"id", "uuid", "bottle_id", "cork_rating", "want", "own", "drank", "bottle_count",
                "description", "public_note", "location", "latitude", "longitude", "venue_identifier", "created_at"}) {
            Catalog.el(sb, k, s(c, k));
        }
        return sb.append("</bottle>").toString();
    }

    Res saveCork(Req r, String id) {
        User u = user(r);
        JsonObject cork = findCork(u, id);
        if (cork == null) cork = findCork(u, r.p("cork[uuid]"));
        String bottleId = r.p("cork[bottle_id]") != null ? r.p("cork[bottle_id]") : s(cork, "bottle_id");
        if (bottleId == null || catalog.vintages.get(bottleId) == null) {
            return Res.xml(422, "<errors><error>Unknown bottle</error></errors>");
        }
        boolean created = cork == null;
        if (created) {
            String uuid = !blank(r.p("cork[uuid]")) ? r.p("cork[uuid]") : id != null ? id : UUID.randomUUID().toString();
            cork = obj("id", next(), "uuid", uuid, "created_at", now("EEE, dd MMM yyyy HH:mm:ss Z"));
            u.corks.put(uuid, cork);
        }
        for (String k : CORK_KEYS) {
            if (r.p("cork[" + k + "]") != null && !"uuid".equals(k)) cork.addProperty(k, r.p("cork[" + k + "]"));
        }
        // A curation request (concierge, price, wrong wine...) stays on the cork until it is resolved.
        String curation = r.p("cork[curation_request_attributes][curation_type]");
        if (curation != null) {
            cork.addProperty("curation_request_type", curation);
            cork.addProperty("curation_request_status", r.p("cork[curation_request_attributes][status]"));
            cork.addProperty("curation_ship_to_state", r.p("cork[curation_request_attributes][ship_to_state]"));
        }
        String noteKey = u.id + ":" + s(cork, "uuid");
        if (!blank(s(cork, "cork_rating")) || !blank(s(cork, "public_note"))) {
            String name = blank(s(u.attrs, "user_name")) ? "Guest" : s(u.attrs, "user_name");
            catalog.putNote(noteKey, s(catalog.vintages.get(bottleId), "wine_id"), name,
                    blank(s(cork, "cork_rating")) ? null : s(cork, "cork_rating"), s(cork, "public_note"), now("yyyy-MM-dd'T'HH:mm:ss"));
        } else {
            catalog.removeNote(noteKey);
        }
        return Res.xml(created ? 201 : 200, corkXml(cork));
    }

    Res deleteCork(Req r, String id) {
        User u = user(r);
        JsonObject cork = findCork(u, id);
        if (cork == null) return Res.xml(404, "<errors><error>Unknown cork</error></errors>");
        u.corks.remove(s(cork, "uuid"));
        catalog.removeNote(u.id + ":" + s(cork, "uuid"));
        return Res.xml(200, corkXml(cork));
    }

    Res myWines(Req r) {
        User u = user(r);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bottles>");
        for (JsonObject c : u.corks.values()) {
            sb.append(catalog.bottleXml(catalog.vintages.get(s(c, "bottle_id")), storeOf(u), r.base, c, null));
        }
        return Res.xml(200, sb.append("</bottles>").toString());
    }

    /** A cork's wine, with the cork, as a push that names the cork opens it. */
    Res cork(Req r, String id) {
        User u = user(r);
        JsonObject cork = findCork(u, id);
        if (cork == null) return Res.xml(404, "<errors><error>Unknown cork</error></errors>");
        return Res.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + catalog.bottleXml(catalog.vintages.get(s(cork, "bottle_id")), storeOf(u), r.base, cork, null));
    }

    Res bottles(Req r, List<String> ids) {
        User u = user(r);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bottles>");
        for (String id : ids) {
            if (catalog.vintages.containsKey(id)) {
                sb.append(catalog.bottleXml(catalog.vintages.get(id), storeOf(u), r.base, corkFor(u, id), null));
            }
        }
        return Res.xml(200, sb.append("</bottles>").toString());
    }

    Res bottle(Req r, String id) {
        JsonObject v = catalog.vintages.get(id);
        if (v == null) return Res.xml(404, "<errors><error>Unknown bottle</error></errors>");
        User u = user(r);
        String store = r.p("fulfiller_id") != null ? r.p("fulfiller_id") : storeOf(u);
        return Res.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + catalog.bottleXml(v, store, r.base, corkFor(u, id), null));
    }

    // ---- cart -------------------------------------------------------------------------------------------------

    private JsonObject entryJson(User u, JsonObject entry, String base) {
        JsonObject v = catalog.vintages.get(s(entry, "bottle_id"));
        JsonObject wine = catalog.wineOf(v);
        String store = s(entry, "fulfiller_id");
        int quantity = i(entry, "quantity", 1);
        int left = catalog.stock(s(v, "bottle_id"), store);
        JsonObject st = catalog.store(String.valueOf(store));
        String where = st == null ? "this store" : s(st, "name");
        List<String> allowed = new ArrayList<>();
        for (int q : catalog.quantities(s(v, "bottle_id"), store)) allowed.add(String.valueOf(q));
        JsonObject cork = corkFor(u, s(v, "bottle_id"));
        return obj("_id", s(entry, "_id"), "uuid", s(entry, "uuid"), "bottle_id", s(v, "bottle_id"), "wine_id", s(wine, "wine_id"),
                "cork_id", cork == null ? null : s(cork, "id"), "wine_name", s(wine, "name"), "bottle_name", s(wine, "name"),
                "bottle_year", s(v, "year"), "bottle_url", catalog.bottleUrl(v, base), "wine_label", catalog.labelUrl(wine, base),
                "price_per_bottle", String.valueOf(i(v, "price", 0)), "quantity", quantity,
                "current_vintage", String.valueOf(b(v, "current")), "referer", s(entry, "referer"),
                "fulfiller", catalog.fulfiller(st, null, null, base),
                "previous_price", v.has("previous_price") ? String.valueOf(i(v, "previous_price", 0)) : null,
                "for_sale", left > 0, "availability", left >= quantity ? "in_stock" : left > 0 ? "limited" : "",
                "error_message", left == 0 ? "Sold out at " + where : left < quantity ? "Only " + left + " left at " + where : null,
                "allowed_quantities", Catalog.strings(allowed));
    }

    Res cart(Req r) {
        User u = user(r);
        JsonArray a = new JsonArray();
        for (JsonObject entry : u.cart.values()) a.add(entryJson(u, entry, r.base));
        return Res.json(200, a);
    }

    Res saveCartEntry(Req r, String pathId) {
        User u = user(r);
        String uuid = !blank(r.p("cart_entry[uuid]")) ? r.p("cart_entry[uuid]") : pathId;
        JsonObject entry = uuid == null ? null : u.cart.get(uuid);
        String bottleId = r.p("cart_entry[bottle_id]") != null ? r.p("cart_entry[bottle_id]") : s(entry, "bottle_id");
        int quantity = Catalog.parse(r.p("cart_entry[quantity]"), entry == null ? 1 : i(entry, "quantity", 1));
        if (bottleId == null || !catalog.vintages.containsKey(bottleId)) {
            return Res.json(422, obj("error_message", "Unknown bottle"));
        }
        if (quantity < 1) return Res.json(422, obj("error_message", "Quantity must be at least 1"));
        boolean created = entry == null;
        if (created) {
            uuid = uuid == null ? UUID.randomUUID().toString() : uuid;
            entry = obj("_id", next(), "uuid", uuid);
            u.cart.put(uuid, entry);
        }
        entry.addProperty("bottle_id", bottleId);
        entry.addProperty("quantity", quantity);
        String store = !blank(r.p("cart_entry[fulfiller_id]")) ? r.p("cart_entry[fulfiller_id]") : storeOf(u);
        if (store != null) {
            entry.addProperty("fulfiller_id", store);
            u.attrs.addProperty("fulfiller_id", store);
        }
        for (String k : new String[]{"ship_to_state", "shopping_zipcode", "referer"}) {
            if (!blank(r.p("cart_entry[" + k + "]"))) entry.addProperty(k, r.p("cart_entry[" + k + "]"));
        }
        return Res.json(created ? 201 : 200, entryJson(u, entry, r.base));
    }

    Res deleteCartEntry(Req r, String pathId) {
        User u = user(r);
        JsonObject entry = u.cart.remove(pathId);
        if (entry == null && r.p("cart_entry[uuid]") != null) entry = u.cart.remove(r.p("cart_entry[uuid]"));
        return entry == null ? Res.empty(204) : Res.json(200, entryJson(u, entry, r.base));
    }

    // ---- checkout quote ---------------------------------------------------------------------------------------

    private static void fail(JsonObject errorHash, String key, String message) {
        if (!errorHash.has(key)) errorHash.add(key, new JsonArray());
        errorHash.getAsJsonArray(key).add(message);
    }

    private JsonObject promo(String code) {
        for (JsonElement e : seed.getAsJsonArray("promo_codes")) {
            if (s(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject estimate(String title, String subtitle, String time, String cost, String error) {
        boolean allowed = error == null;
        return obj("title", title, "subtitle", subtitle, "time", time, "cost", cost, "error", error,
                "allowed", allowed, "complete", allowed, "enable_selection", allowed);
    }

    /** Delivery windows: two-hour slots inside the store's hours, from the next full hour on. */
    private JsonArray windows(JsonObject st) {
        TimeZone zone = TimeZone.getTimeZone(s(seed, "timezone"));
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.add(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        JsonArray hours = st.getAsJsonArray("delivery_hours");
        int open = hours.get(0).getAsInt();
        int close = hours.get(1).getAsInt();
        SimpleDateFormat id = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        SimpleDateFormat day = new SimpleDateFormat("EEE MMM d", Locale.US);
        SimpleDateFormat hour = new SimpleDateFormat("h a", Locale.US);
        id.setTimeZone(zone);
        day.setTimeZone(zone);
        hour.setTimeZone(zone);
        JsonArray list = new JsonArray();
        for (int guard = 0; list.size() < 6 && guard < 96; guard++) {
            int h = c.get(Calendar.HOUR_OF_DAY);
            if (h >= open && h + 2 <= close && (h - open) % 2 == 0) {
                Date start = c.getTime();
                Date end = new Date(start.getTime() + 2 * 3600 * 1000L);
                list.add(obj("id", s(st, "id") + "-" + id.format(start),
                        "description", day.format(start) + ", " + hour.format(start) + " - " + hour.format(end)));
            }
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        return list;
    }

    /** Prices an order body the way validate.json and orders.json both need it: {status, body, order data}. */
    private JsonObject quote(User u, JsonObject order, String base, boolean paying) {
        JsonObject errorHash = new JsonObject();
        JsonArray flash = new JsonArray();
        String storeId = s(order, "fulfiller_id");
        JsonObject st = catalog.store(String.valueOf(storeId));
        if (st == null || !"store".equals(s(st, "fulfiller_type"))) {
            JsonObject body = obj("error_message", "Please choose a store first", "error_hash", obj("fulfillment_method",
                    Catalog.strings(Arrays.asList("Please choose a store first"))), "data", obj("fulfillment_method", ""));
            return obj("status", 422, "body", body);
        }
        String method = s(order, "fulfillment_method") == null ? "" : s(order, "fulfillment_method");
        String state = s(order, "state");
        String zip = s(order, "zip");
        double[] where = catalog.locate(s(order, "address_latitude"), s(order, "address_longitude"), zip);

        JsonArray items = new JsonArray();
        List<String> unshippable = new ArrayList<>();
        boolean soldOut = false;
        int subtotal = 0;
        JsonArray requested = order.has("items") && order.get("items").isJsonArray() ? order.getAsJsonArray("items") : new JsonArray();
        for (JsonElement e : requested) {
            JsonObject item = e.getAsJsonObject();
            JsonObject v = catalog.vintages.get(String.valueOf(s(item, "bottle_id")));
            if (v == null) {
                fail(errorHash, "items", "An item in your bag is no longer offered");
                continue;
            }
            JsonObject wine = catalog.wineOf(v);
            if ("shipping".equals(method) && !b(wine, "ship")) {
                unshippable.add(s(wine, "name"));
                fail(errorHash, "items", s(wine, "name") + " can't be shipped");
                continue;
            }
            int quantity = Math.max(1, i(item, "quantity", 1));
            JsonObject entry = obj("bottle_id", s(v, "bottle_id"), "uuid", s(item, "uuid"), "quantity", quantity,
                    "referer", s(item, "referer"), "fulfiller_id", storeId);
            JsonObject line = entryJson(u, entry, base);
            int left = catalog.stock(s(v, "bottle_id"), storeId);
            if (left < quantity) {
                soldOut = true;
                fail(errorHash, "items", line.get("error_message").getAsString());
            } else {
                subtotal += i(v, "price", 0) * quantity;
            }
            items.add(line);
        }
        if (requested.size() == 0 && paying) fail(errorHash, "items", "Your bag is empty");
        if (!unshippable.isEmpty()) {
            flash.add(obj("level", "warning", "message", unshippable.size() + " item(s) can't be shipped",
                    "subtitle", "Remove them or choose pickup or delivery"));
        } else if (soldOut) {
            flash.add(obj("level", "error", "message", "Some items are not available at " + s(st, "name"),
                    "subtitle", "Remove them or lower the quantity"));
        }

        String code = s(order, "promo_code");
        int discount = 0;
        boolean freeShipping = false;
        if (!blank(code)) {
            JsonObject p = promo(code);
            if (p == null) {
                fail(errorHash, "promo_code", "Promo code " + code + " is not valid");
            } else if (p.has("expires") && now("yyyy-MM-dd").compareTo(s(p, "expires")) > 0) {
                fail(errorHash, "promo_code", "Promo code " + code + " has expired");
            } else if (subtotal < i(p, "min_subtotal", 0)) {
                fail(errorHash, "promo_code", "Promo code " + code + " needs a subtotal of " + money(i(p, "min_subtotal", 0)));
            } else {
                discount = p.has("percent") ? subtotal * i(p, "percent", 0) / 100 : Math.min(subtotal, i(p, "amount", 0));
                freeShipping = b(p, "free_shipping");
            }
        }

        List<String> offered = catalog.methods(st);
        String shipError = !offered.contains("shipping") ? s(st, "name") + " does not ship orders"
                : !blank(state) && !catalog.shipsTo(state) ? "We can't ship to " + state : null;
        int shipFee = freeShipping || (i(st, "free_shipping_over", 0) > 0 && subtotal >= i(st, "free_shipping_over", 0))
                ? 0 : i(st, "shipping_fee", 0);
        boolean inArea = Catalog.inDeliveryArea(st, zip, where);
        String deliveryError = !offered.contains("delivery") ? s(st, "name") + " does not deliver"
                : blank(zip) && where == null ? "Add an address to check delivery"
                : !inArea ? "Your address is outside the " + s(st, "name") + " delivery area"
                : subtotal < i(st, "delivery_minimum", 0) ? "Delivery needs a subtotal of " + money(i(st, "delivery_minimum", 0)) : null;
        JsonArray windows = offered.contains("delivery") ? windows(st) : new JsonArray();
        String pickupError = offered.contains("pickup") ? null : s(st, "name") + " does not offer pickup";

        if (!method.isEmpty() && !offered.contains(method)) {
            fail(errorHash, "fulfillment_method", s(st, "name") + " does not offer " + method);
        } else if ("delivery".equals(method) && deliveryError != null) {
            fail(errorHash, "fulfillment_method", deliveryError);
        } else if ("shipping".equals(method) && shipError != null) {
            fail(errorHash, "state", shipError);
        }
        if ("delivery".equals(method) && blank(s(order, "phone_number"))) {
            fail(errorHash, "phone_number", "A phone number is needed for delivery");
        }
        if (!blank(zip) && !zip.trim().matches("\\d{5}(-\\d{4})?")) fail(errorHash, "zip", "Zip code is invalid");
        if (paying) {
            if (blank(s(order, "name"))) fail(errorHash, "name", "Name can't be blank");
            if ("shipping".equals(method) || "delivery".equals(method)) {
                for (String k : new String[]{"street1", "city", "zip", "state"}) {
                    if (blank(s(order, k))) fail(errorHash, k, "Address " + k + " can't be blank");
                }
            }
        }

        int fee = "shipping".equals(method) ? shipFee : "delivery".equals(method) ? i(st, "delivery_fee", 0) : 0;
        String taxState = "shipping".equals(method) && !blank(state) ? state.trim().toUpperCase(Locale.US) : s(st, "state");
        int tax = Math.round((subtotal - discount) * i(seed.getAsJsonObject("tax_rates"), taxState, 0) / 10000f);
        JsonArray tips = new JsonArray();
        String defaultTip = null;
        for (JsonElement p : seed.getAsJsonArray("tip_percents")) {
            String amount = String.valueOf(Math.round(subtotal * p.getAsInt() / 100f));
            tips.add(obj("amount", amount, "display_name", p.getAsInt() + "% (" + money(Integer.parseInt(amount)) + ")"));
            if (p.getAsInt() == i(seed, "default_tip_percent", 15)) defaultTip = amount;
        }
        int tip = "delivery".equals(method) ? Math.max(0, i(order, "delivery_tip", Integer.parseInt(defaultTip))) : 0;
        int total = subtotal - discount + fee + tax + tip;
        if (total > i(seed, "max_order_total", Integer.MAX_VALUE)) {
            fail(errorHash, "total", "Orders over " + money(i(seed, "max_order_total", 0)) + " must be placed in the store");
        }

        String windowId = s(order, "delivery_window_id");
        boolean windowKnown = false;
        for (JsonElement w : windows) windowKnown |= s(w.getAsJsonObject(), "id").equals(windowId);
        JsonArray amounts = new JsonArray();
        amounts.add(obj("key", "sub_total", "title", "Subtotal", "name", "Subtotal", "amount", subtotal));
        if (discount > 0) {
            amounts.add(obj("key", "discount", "title", "Discount", "name", code.trim().toUpperCase(Locale.US), "amount", discount));
        }
        if (!method.isEmpty()) {
            String label = "shipping".equals(method) ? "Shipping" : "delivery".equals(method) ? "Delivery" : "Pickup";
            amounts.add(obj("key", "shipping", "title", label, "name", label, "amount", fee));
        }
        amounts.add(obj("key", "tax", "title", "Tax", "name", "Tax", "amount", tax));
        if (tip > 0) amounts.add(obj("key", "delivery_tip", "title", "Tip", "name", "Tip", "amount", tip));
        JsonObject pickupAt = catalog.store(String.valueOf(s(order, "pickup_location_id")));
        // Without a separate pickup location, a pickup order is collected at the store itself.
        if (pickupAt == null && "pickup".equals(method)) pickupAt = st;
        JsonObject data = obj("fulfiller_id", storeId, "fulfillment_method", method, "items", items,
                "sub_total", subtotal, "discount", discount, "shipping", fee, "tax", tax, "total", total,
                "promo_code", blank(code) ? null : code.trim(),
                "shipping_estimate", estimate("Ship It", blank(state) ? "Ships to your address" : "Ships to " + catalog.stateName(state),
                        "3-5 business days", shipFee == 0 ? "FREE" : money(shipFee), shipError),
                "delivery_estimate", estimate("Local Delivery", "From " + s(st, "name"),
                        windows.size() == 0 ? "" : s(windows.get(0).getAsJsonObject(), "description"), money(i(st, "delivery_fee", 0)), deliveryError),
                "pickup_estimate", estimate("Pickup", s(st, "street") + ", " + s(st, "city"), "Ready in 1 hour", "FREE", pickupError),
                "delivery_windows", windows, "delivery_window_id", windowKnown ? windowId : windows.size() == 0 ? null
                        : s(windows.get(0).getAsJsonObject(), "id"),
                "allowed_fulfillment_methods", Catalog.strings(offered), "delivery_tip_options", tips,
                "delivery_tip", String.valueOf(tip), "default_delivery_tip_amount", defaultTip,
                "pickup_location_required", b(st, "pickup_location_required"), "pickup_location", catalog.fulfiller(pickupAt, null, null, base),
                "amounts", amounts);
        for (String k : new String[]{"name", "email", "phone_number", "street1", "street2", "city", "state", "zip",
                "gift_message", "gift_recipient"}) {
            if (s(order, k) != null) data.addProperty(k, s(order, k));
        }
        data.addProperty("gift", i(order, "gift", 0));
        List<String> messages = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : errorHash.entrySet()) {
            for (JsonElement m : e.getValue().getAsJsonArray()) messages.add(m.getAsString());
        }
        JsonObject body = obj("data", data, "error_hash", errorHash, "flash", flash);
        if (!messages.isEmpty()) {
            body.add("errors", Catalog.strings(messages));
            body.addProperty("error_message", messages.get(0));
        }
        return obj("status", messages.isEmpty() ? 200 : 422, "body", body);
    }

    Res validate(Req r) {
        JsonObject q = quote(user(r), r.obj("order"), r.base, false);
        return Res.json(q.get("status").getAsInt(), q.getAsJsonObject("body"));
    }

    // ---- orders and payment -----------------------------------------------------------------------------------

    private JsonObject card(User u, String idOrUuid) {
        for (JsonObject c : u.cards) {
            if (idOrUuid != null && (idOrUuid.equals(s(c, "id")) || idOrUuid.equals(s(c, "uuid")))) return c;
        }
        return null;
    }

    Res placeOrder(Req r) {
        User u = user(r);
        JsonObject order = r.obj("order");
        // The older screens' order names no store: it is shipped from the first store that ships, and
        // without a card it is only checked ("authorized" = it can be placed as it stands).
        boolean older = !order.has("fulfiller_id");
        JsonObject encrypted = older && order.get("credit_card") != null && order.get("credit_card").isJsonObject()
                ? order.getAsJsonObject("credit_card") : null;
        if (older) order = olderOrder(r, order);
        JsonObject q = quote(u, order, r.base, !older || encrypted != null);
        JsonObject body = q.getAsJsonObject("body");
        if (q.get("status").getAsInt() != 200) return Res.json(422, body);
        if (older && encrypted == null) {
            JsonObject data = body.getAsJsonObject("data");
            data.addProperty("result", "authorized");
            // The older checkout reads the checked amounts and items beside "data" as well.
            for (String k : new String[]{"shipping", "tax", "discount", "total", "items"}) body.add(k, data.get(k));
            return Res.json(200, body);
        }
        JsonObject saved = card(u, s(order, "credit_card_id")) != null ? card(u, s(order, "credit_card_id")) : card(u, s(order, "card_uuid"));
        String nonce = !blank(s(order, "braintree_nonce")) ? s(order, "braintree_nonce") : s(saved, "nonce");
        // An encrypted card is paid when the client-side encryption stand-in marked it so (a test set it paid).
        boolean paid = older ? String.valueOf(s(encrypted, "number")).startsWith("$bt4|paid$") : nonce != null && nonce.startsWith("paid-");
        JsonObject data = body.getAsJsonObject("data");
        String storeId = s(data, "fulfiller_id");
        JsonObject st = catalog.store(storeId);
        data.addProperty("order_id", next());
        data.addProperty("created_at", now("yyyy-MM-dd'T'HH:mm:ss"));
        data.addProperty("result", paid ? "authorized" : "declined");
        data.addProperty("status", paid ? "authorized" : "declined");
        data.addProperty("status_short_description", paid ? "Order placed" : "Payment declined");
        data.addProperty("status_description", paid ? "Your order was sent to " + s(st, "name") : "The card was declined; nothing was charged");
        data.addProperty("polls", 0);
        if (!paid) {
            data.addProperty("payment_error_message", "Your card was declined. Please try another card.");
        } else {
            for (JsonElement e : data.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                catalog.take(s(item, "bottle_id"), storeId, i(item, "quantity", 0));
            }
            if (i(order, "save_card", 0) == 1 && saved == null && !blank(nonce)) {
                addCard(u, nonce, s(order, "card_uuid"), order.get("billing_address_attributes"));
            }
        }
        u.orders.add(0, data);
        return Res.json(200, obj("data", view(data, true)));
    }

    /** The older screens' order in the shape quote() reads: shipping from the first store that ships. */
    private JsonObject olderOrder(Req r, JsonObject older) {
        JsonObject order = older.deepCopy();
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            if (b(e.getAsJsonObject(), "allows_shipping")) {
                order.addProperty("fulfiller_id", s(e.getAsJsonObject(), "id"));
                break;
            }
        }
        order.addProperty("fulfillment_method", "shipping");
        if (s(older, "street") != null) order.addProperty("street1", s(older, "street"));
        if (r.p("promo_code") != null) order.addProperty("promo_code", r.p("promo_code"));
        return order;
    }

    /** What the app sees of an order; while pending, the result is still being worked out. */
    private static JsonObject view(JsonObject order, boolean pending) {
        JsonObject answer = order.deepCopy();
        answer.remove("polls");
        if (pending) {
            answer.addProperty("result", "in_process");
            answer.addProperty("status", "in_process");
            answer.remove("payment_error_message");
        }
        return answer;
    }

    private JsonObject findOrder(User u, String id) {
        for (JsonObject o : u.orders) {
            if (s(o, "order_id").equals(id)) return o;
        }
        return null;
    }

    /** Order detail and status polling: the first poll after placing still reads in_process, then the result. */
    Res order(Req r, String id) {
        JsonObject o = findOrder(user(r), id);
        if (o == null) return Res.json(404, obj("error_message", "Order not found"));
        int polls = i(o, "polls", 0);
        o.addProperty("polls", polls + 1);
        return Res.json(200, obj("data", view(o, polls == 0)));
    }

    Res orders(Req r) {
        User u = user(r);
        JsonArray list = new JsonArray();
        for (JsonObject o : u.orders) list.add(view(o, false));
        String etag = "\"" + hex(sha(new Gson().toJson(list))).substring(0, 16) + "\"";
        if (etag.equals(r.headers.getFirst("If-None-Match"))) return Res.empty(304).header("ETag", etag);
        return Res.json(200, obj("ok", "1", "data", list)).header("ETag", etag);
    }

    private static byte[] sha(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A client token for the store's merchant account, new on every request as the gateway's are, handed over as the raw body. */
    Res paymentToken(Req r) {
        JsonObject st = catalog.store(String.valueOf(r.p("fulfiller_id")));
        if (st == null) return Res.text(422, "Please choose a store first", "text/plain; charset=utf-8");
        String h = hex(sha(s(seed, "organization_id") + ":" + s(st, "id")));
        String fingerprint = hex(sha(h + ":" + r.device() + ":" + UUID.randomUUID())).substring(0, 16);
        return Res.text(200, "sandbox_" + h.substring(0, 8) + "_" + fingerprint, "text/plain; charset=utf-8");
    }

    Res encryptionKey() {
        return Res.text(200, Base64.getEncoder().encodeToString(sha("cse:" + s(seed, "organization_id"))), "text/plain; charset=utf-8");
    }

    private JsonObject cardJson(User u, JsonObject c) {
        JsonObject j = c.deepCopy();
        j.remove("nonce");
        j.addProperty("currently_used", !u.cards.isEmpty() && u.cards.get(u.cards.size() - 1) == c);
        return j;
    }

    private JsonObject addCard(User u, String nonce, String uuid, JsonElement billing) {
        String digits = nonce.replaceAll("\\D", "");
        // The gateway's record of the card behind a nonce: "paid-<last 4>-<month>-<year>-...".
        Matcher vaulted = Pattern.compile("paid-(\\d{4})-(\\d{1,2})-(\\d{2,4})-.*").matcher(nonce);
        boolean known = vaulted.matches();
        JsonObject c = obj("id", next(), "uuid", blank(uuid) ? UUID.randomUUID().toString() : uuid, "nonce", nonce,
                "last_4_digit", known ? vaulted.group(1) : digits.length() >= 4 ? digits.substring(digits.length() - 4) : null,
                "expiration_month", known ? vaulted.group(2) : null, "expiration_year", known ? vaulted.group(3) : null,
                "is_saved", true, "card_source", "typed",
                "billing_address_attributes", billing != null && billing.isJsonObject() ? billing : null);
        u.cards.add(c);
        return c;
    }

    Res cards(Req r) {
        User u = user(r);
        JsonArray a = new JsonArray();
        for (JsonObject c : u.cards) a.add(cardJson(u, c));
        return Res.json(200, a);
    }

    Res saveCard(Req r) {
        User u = user(r);
        String nonce = r.p("nonce");
        if (blank(nonce)) return Res.json(422, obj("error_message", "The card could not be verified"));
        JsonObject c = card(u, r.p("uuid"));
        if (c == null) {
            c = addCard(u, nonce, r.p("uuid"), r.json.get("billing_address_attributes"));
        } else {
            c.addProperty("nonce", nonce);
        }
        return Res.json(201, cardJson(u, c));
    }

    Res removeCard(Req r, String id) {
        User u = user(r);
        JsonObject c = card(u, id);
        if (c == null) return Res.json(404, obj("ok", "0", "error_message", "Card not found"));
        u.cards.remove(c);
        return Res.json(200, obj("ok", "1"));
    }

    // ---- label scan -------------------------------------------------------------------------------------------

    Res scanUpload(Req r) {
        byte[] photo = r.files.get("photo");
        List<String> matches = photo == null ? null : catalog.matchLabel(photo);
        if (matches == null) return Res.text(422, "The photo could not be read", "text/plain; charset=utf-8");
        User u = user(r);
        String uuid = UUID.randomUUID().toString();
        scans.put(uuid, obj("matches", Catalog.strings(matches), "store", storeOf(u), "polls", 0));
        return Res.text(200, uuid, "text/plain; charset=utf-8");
    }

    /**
     * 202 with the uuid while the scan is pending (the first poll), then 200 with the matching bottles:
     * each matched wine's current vintage, then its other vintages.
     */
    Res scanResult(Req r, String uuid) {
        JsonObject scan = scans.get(uuid);
        if (scan == null) return Res.text(404, "Unknown scan", "text/plain; charset=utf-8");
        int polls = i(scan, "polls", 0);
        scan.addProperty("polls", polls + 1);
        if (polls == 0) return Res.text(202, uuid, "text/plain; charset=utf-8");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bottles>");
        for (JsonElement id : scan.getAsJsonArray("matches")) {
            JsonObject wine = catalog.wines.get(id.getAsString());
            JsonObject current = catalog.current(wine);
            sb.append(catalog.bottleXml(current, s(scan, "store"), r.base, null, uuid));
            // A label reads the same on every vintage: the wine's other vintages follow as further matches.
            for (JsonElement v : wine.getAsJsonArray("vintages")) {
                if (v.getAsJsonObject() != current) {
                    sb.append(catalog.bottleXml(v.getAsJsonObject(), s(scan, "store"), r.base, null, uuid));
                }
            }
        }
        return Res.xml(200, sb.append("</bottles>").toString());
    }
}
