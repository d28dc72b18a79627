// The stand-in replacement for the app's backend: in-memory state seeded from data/*.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All state lives here, as plain maps and lists read from JSON; callers lock on the store. */
public class Store {
    static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    Map<String, Object> venue;
    List<Map<String, Object>> profileFields, amenities, locations, resourceGroups;
    List<Map<String, Object>> workspaces, bookings;
    Map<String, Object> resourceDefaults;
    List<Map<String, Object>> users, members, teams, accessRequests;
    List<Map<String, Object>> plans, memberPlans, collections, products, productSales, invoices, paymentMethods;
    List<Map<String, Object>> messages, canvases, homeGroups, properties, propertyValues;
    /** Home screen data (home.json): check-in prices, notification types, more home page groups. */
    Map<String, Object> home;
    final List<Map<String, Object>> devices = new ArrayList<>();
    /** The venue network (network.json): its id and name, and its other venues with their locations. */
    Map<String, Object> network;
    List<Map<String, Object>> networkVenues;
    /** The server's alert page that other/getNotifications names ({url, title}), or null. */
    Map<String, Object> alert;
    /** Reported issues (RestVenue); the reporter's timeline lists them. */
    final List<Map<String, Object>> issues = new ArrayList<>();
    final Map<String, Long> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    ZoneId zone;
    /** Where this server answers, e.g. http://127.0.0.1:8089; "/static/..." links in the data get it in front. */
    static String base = "";

    Store(Path dataDir) throws Exception {
        Map<String, Object> org = read(dataDir, "organisation.json");
        venue = map(org.get("venue"));
        profileFields = list(org.get("profile_fields"));
        amenities = list(org.get("amenities"));
        locations = list(org.get("locations"));
        resourceGroups = list(org.get("resource_groups"));
        Map<String, Object> ws = read(dataDir, "workspaces.json");
        workspaces = list(ws.get("workspaces"));
        resourceDefaults = map(ws.get("resource_defaults"));
        bookings = list(ws.get("bookings"));
        Map<String, Object> people = read(dataDir, "members.json");
        users = list(people.get("users"));
        members = list(people.get("members"));
        teams = list(people.get("teams"));
        accessRequests = list(people.get("access_requests"));
        Map<String, Object> com = read(dataDir, "commerce.json");
        plans = list(com.get("plans"));
        memberPlans = list(com.get("member_plans"));
        collections = list(com.get("product_collections"));
        products = list(com.get("products"));
        productSales = list(com.get("product_sales"));
        invoices = list(com.get("invoices"));
        paymentMethods = list(com.get("payment_methods"));
        Map<String, Object> comm = read(dataDir, "community.json");
        messages = list(comm.get("messages"));
        canvases = list(comm.get("canvases"));
        homeGroups = list(comm.get("home_groups"));
        properties = list(comm.get("properties"));
        propertyValues = list(comm.get("property_values"));
        home = read(dataDir, "home.json");
        Map<String, Object> net = read(dataDir, "network.json");
        network = map(net.get("network"));
        networkVenues = list(net.get("venues"));
        settings(System.getenv());
        zone = ZoneId.of(str(venue, "timezone"));
        // Seed bookings are written relative to today in the venue's time zone, so they stay current.
        LocalDate today = LocalDate.now(zone);
        for (Map<String, Object> b : bookings) {
            if (b.containsKey("day_offset")) {
                LocalDate day = today.plusDays(num(b, "day_offset"));
                b.put("start_timestamp", epoch(day, str(b, "start")));
                b.put("end_timestamp", epoch(day, str(b, "end")));
                b.put("created_timestamp", epoch(today.minusDays(7), "09:00"));
                b.remove("day_offset"); b.remove("start"); b.remove("end");
            }
        }
        for (Map<String, Object> inv : invoices) {
            if (inv.containsKey("due_offset_days")) {
                inv.put("due_timestamp", epoch(today.plusDays(num(inv, "due_offset_days")), "00:00"));
                if (num(inv, "created_timestamp") == 0) inv.put("created_timestamp", epoch(today.minusDays(10), "09:00"));
                inv.remove("due_offset_days");
            }
        }
    }

    /**
     * The settings that change the seed venue, from the server's environment (tests post them to
     * stub/settings); one not given keeps the seed's value: STUB_NETWORK=1 (app_config.is_network,
     * networks/venue lists network.json's venues too), STUB_SSO=1 (sso_sign_on), STUB_REQUEST_ACCESS=0
     * (membership.request_membership), STUB_ALERT_URL and STUB_ALERT_TITLE (the alert page; empty: none).
     */
    void settings(Map<String, String> given) {
        if (given.containsKey("STUB_NETWORK")) map(venue.get("app_config")).put("is_network", "1".equals(given.get("STUB_NETWORK")) ? 1L : 0L);
        if (given.containsKey("STUB_SSO")) venue.put("sso_sign_on", "1".equals(given.get("STUB_SSO")) ? 1L : 0L);
        if (given.containsKey("STUB_REQUEST_ACCESS"))
            map(venue.get("membership")).put("request_membership", "0".equals(given.get("STUB_REQUEST_ACCESS")) ? 0L : 1L);
        if (given.containsKey("STUB_ALERT_URL")) {
            String url = given.get("STUB_ALERT_URL");
            alert = url == null || url.isEmpty() ? null
                    : obj("url", url.startsWith("/") ? base + url : url, "title", given.getOrDefault("STUB_ALERT_TITLE", "Notice"));
        }
    }

    boolean isNetwork() { return num(map(venue.get("app_config")), "is_network") == 1; }

    /** Another venue of the network (only while the venue is a network), or null. */
    Map<String, Object> networkVenue(long id) { return isNetwork() ? find(networkVenues, "venue_id", id) : null; }

    long epoch(LocalDate day, String hhmm) {
        return day.atTime(LocalTime.parse(hhmm)).atZone(zone).toEpochSecond();
    }

    static Map<String, Object> read(Path dir, String name) throws Exception {
        Path p = dir == null ? null : dir.resolve(name);
        String text;
        if (p != null && Files.exists(p)) {
            text = Files.readString(p);
        } else {
            try (InputStream in = Store.class.getResourceAsStream("/data/" + name)) {
                if (in == null) throw new IllegalStateException("missing data file " + name);
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        text = text.replace("\"/static/", "\"" + base + "/static/");
        return GSON.fromJson(text, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
    }

    // ---- small typed accessors over the JSON maps ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Object o) { return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o; }

    @SuppressWarnings("unchecked")
    static List<Object> values(Object o) { return o == null ? new ArrayList<>() : (List<Object>) o; }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String && !((String) v).isEmpty()) {
            try { return Long.parseLong((String) v); } catch (NumberFormatException e) { return 0; }
        }
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        return 0;
    }

    static double dbl(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) { try { return Double.parseDouble((String) v); } catch (NumberFormatException e) { return 0; } }
        return 0;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    /** A deep copy through JSON, so answers never share maps with the state. */
    static Map<String, Object> copy(Map<String, Object> m) {
        return GSON.fromJson(GSON.toJson(m), new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
    }

    static Map<String, Object> find(List<Map<String, Object>> list, String key, long id) {
        for (Map<String, Object> m : list) if (m.containsKey(key) && num(m, key) == id) return m;
        return null;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    long nextId(List<Map<String, Object>> list, String key, long floor) {
        long max = floor;
        for (Map<String, Object> m : list) max = Math.max(max, num(m, key));
        return max + 1;
    }

    // ---- people ----

    Map<String, Object> userByEmail(String email) {
        if (email == null) return null;
        for (Map<String, Object> u : users) if (str(u, "email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    Map<String, Object> user(long id) { return find(users, "user_id", id); }

    Map<String, Object> member(long id) { return find(members, "member_id", id); }

    Map<String, Object> memberOf(long userId, long venueId) {
        for (Map<String, Object> m : members)
            if (num(m, "user_id") == userId && num(m, "venue_id") == venueId) return m;
        return null;
    }

    String newToken(long userId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("tok-");
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), userId);
        return sb.toString();
    }

    long venueId() { return num(venue, "venue_id"); }

    /** The image object used for users and resources alike. */
    static Map<String, Object> imageSet(String base, boolean has) {
        Map<String, Object> m = obj("has_image", has);
        for (String size : new String[] {"thumb", "large", "xlarge", "round"}) {
            m.put(size, has ? base + "-" + size + ".png" : null);
            m.put(size + "_2x", has ? base + "-" + size + "@2x.png" : null);
        }
        return m;
    }

    /** The public view of a user: everything except the password. */
    Map<String, Object> userView(Map<String, Object> u) {
        Map<String, Object> v = copy(u);
        v.remove("password");
        v.remove("has_image");
        boolean has = Boolean.TRUE.equals(u.get("has_image"));
        v.put("fullname", (str(u, "name") + " " + str(u, "surname")).trim());
        Map<String, Object> image = imageSet(base + "/static/avatars/u" + num(u, "user_id"), has);
        v.put("image", image);
        v.put("image_large", image.get("large"));
        v.put("image_xlarge", image.get("xlarge"));
        Map<String, Object> m = memberOf(num(u, "user_id"), venueId());
        v.put("member_id", m == null ? -1 : num(m, "member_id"));
        v.put("member_status", m == null ? -1 : num(m, "status"));
        v.put("is_admin", m == null ? 0 : num(m, "admin"));
        v.put("home_location_id", m == null ? 0 : num(m, "home_location_id"));
        return v;
    }

    Map<String, Object> planView(Map<String, Object> plan) {
        Map<String, Object> v = copy(plan);
        v.put("plan_price", plan.get("price"));
        v.put("total", plan.get("price"));
        return v;
    }

    /** A member plan (mp_id) or team plan (op_id), joined with its plan. */
    Map<String, Object> memberPlanView(Map<String, Object> mp) {
        Map<String, Object> plan = find(plans, "plan_id", num(mp, "plan_id"));
        Map<String, Object> v = plan == null ? new LinkedHashMap<>() : planView(plan);
        v.putAll(copy(mp));
        if (mp.containsKey("org_id")) {
            Map<String, Object> t = find(teams, "organization_id", num(mp, "org_id"));
            v.put("organization_name", t == null ? "" : str(t, "name"));
        }
        return v;
    }

    List<Map<String, Object>> teamsOfMember(long memberId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : teams)
            for (Map<String, Object> p : list(t.get("people")))
                if (num(p, "member_id") == memberId) out.add(t);
        return out;
    }

    Map<String, Object> memberView(Map<String, Object> m) {
        Map<String, Object> v = copy(m);
        long memberId = num(m, "member_id");
        Map<String, Object> u = user(num(m, "user_id"));
        if (u != null) {
            Map<String, Object> uv = userView(u);
            v.put("user", uv);
            for (String k : new String[] {"email", "name", "surname", "fullname", "phone", "city", "company", "title"})
                v.put(k, uv.get(k));
        }
        Map<String, Object> loc = find(locations, "location_id", num(m, "home_location_id"));
        v.put("primary_location", loc == null ? null : obj("location_id", loc.get("location_id"), "name", loc.get("name")));
        List<Map<String, Object>> orgs = new ArrayList<>();
        List<Map<String, Object>> planList = new ArrayList<>(); // declined plans (status 3) left out
        for (Map<String, Object> t : teamsOfMember(memberId)) {
            for (Map<String, Object> p : list(t.get("people"))) {
                if (num(p, "member_id") != memberId) continue;
                orgs.add(obj("organization_id", t.get("organization_id"), "name", t.get("name"),
                        "membership_status", String.valueOf(num(p, "membership_status")),
                        "admin", String.valueOf(num(p, "admin")),
                        "payment_method_exempt", String.valueOf(num(t, "payment_method_exempt"))));
            }
            for (Map<String, Object> mp : memberPlans)
                if (mp.containsKey("org_id") && num(mp, "org_id") == num(t, "organization_id") && num(mp, "status") != 3) planList.add(memberPlanView(mp));
        }
        for (Map<String, Object> mp : memberPlans)
            if (mp.containsKey("member_id") && num(mp, "member_id") == memberId && num(mp, "status") != 3) planList.add(memberPlanView(mp));
        v.put("organizations", orgs);
        v.put("plans", planList);
        return v;
    }

    Map<String, Object> locationView(Map<String, Object> loc) {
        Map<String, Object> v = copy(loc);
        List<Map<String, Object>> ams = new ArrayList<>();
        for (Object id : values(loc.get("amenities"))) {
            Map<String, Object> a = find(amenities, "amenity_id", ((Number) id).longValue());
            if (a != null) ams.add(obj("amenity_id", a.get("amenity_id"), "amenity", a.get("name"), "description", a.get("description")));
        }
        v.put("amenities", ams);
        return v;
    }

    /** One workspace as the REST calls return it (ws_id) and as GraphQL's Resource reads it (resource_id). */
    Map<String, Object> workspaceView(Map<String, Object> w, long userId) {
        Map<String, Object> v = copy(resourceDefaults);
        v.putAll(copy(w));
        long id = num(w, "resource_id");
        v.put("ws_id", id);
        v.put("is_favorite", favorites(userId).contains(id));
        v.put("image", imageSet(base + "/static/workspaces/r" + id, true));
        List<Map<String, Object>> ams = new ArrayList<>();
        for (Object a : values(w.get("amenities"))) {
            Map<String, Object> am = find(amenities, "amenity_id", ((Number) a).longValue());
            if (am != null) ams.add(copy(am));
        }
        v.put("amenities", ams);
        return v;
    }

    List<Long> favorites(long userId) {
        List<Long> out = new ArrayList<>();
        Map<String, Object> u = user(userId);
        if (u != null) for (Object o : values(u.get("favorites"))) out.add(((Number) o).longValue());
        return out;
    }

    int unreadMessages(long userId) {
        int n = 0;
        for (Map<String, Object> m : messages) if (num(m, "to_user_id") == userId && num(m, "status") == 0) n++;
        return n;
    }
}
