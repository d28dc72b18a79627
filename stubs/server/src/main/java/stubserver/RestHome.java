// The stand-in replacement for the app's backend: the home screen's calls (check-in, notification
// settings) and the home page groups of GraphQL contentGroups.
package stubserver;

import static stubserver.Store.dbl;
import static stubserver.Store.find;
import static stubserver.Store.list;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import graphql.schema.DataFetchingEnvironment;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Auth;
import stubserver.StubServer.Req;

public class RestHome {
    static final Map<String, String> TYPENAMES = Map.of("actions", "ContentGroupActions", "articles", "ContentGroupArticles",
            "availability", "ContentGroupAvailability", "bookings", "ContentGroupBookings", "canvas", "ContentGroupCanvas",
            "product_collections", "ContentGroupProductCollections");
    static final Map<String, String> ACTION_LINKS = Map.of("BOOK_ROOM", "bookings/create/room", "BOOK_DESK", "bookings/create/desk",
            "PRODUCTS", "products/home", "CHECK_IN", "check-ins/create");

    final StubServer server;
    final Store s;
    /** Check-ins: {checkin_id, user_id, member_id, location_id, start_timestamp, end_timestamp (0 while in), cost}. */
    final List<Map<String, Object>> checkins = new ArrayList<>();
    /** Notification settings the users changed: user id to {notification type id to status}. */
    final Map<Long, Map<Long, Long>> notificationSettings = new LinkedHashMap<>();

    RestHome(StubServer server, Store store) { this.server = server; this.s = store; }

    void register() {
        server.route("GET", "members/checkin/status", Auth.REQUIRED, r -> status(r.user(), location(r)));
        server.route("POST", "members/checkin/validate", Auth.REQUIRED, r -> cost(activeMember(r.user()), location(r)));
        server.route("POST", "members/checkin/create", Auth.REQUIRED, this::checkIn);
        server.route("POST", "members/checkin/cancel", Auth.REQUIRED, this::checkOut);
        server.route("GET", "users/notificationSettings", Auth.REQUIRED, r -> obj("notifications", notifications(r.user())));
        server.route("POST", "users/notificationSettings/update", Auth.REQUIRED, this::updateNotification);
    }

    // ---- check-in ----

    Map<String, Object> location(Req r) {
        Map<String, Object> l = find(s.locations, "location_id", r.num("location_id", -1));
        if (l == null) throw new ApiError(404, "Location not found");
        return l;
    }

    Map<String, Object> activeMember(long userId) {
        Map<String, Object> m = s.memberOf(userId, s.venueId());
        if (m == null || num(m, "status") != 1) throw new ApiError(403, "Only active members can check in");
        return m;
    }

    Map<String, Object> open(long userId, long locationId) {
        for (Map<String, Object> c : checkins)
            if (num(c, "user_id") == userId && num(c, "location_id") == locationId && num(c, "end_timestamp") == 0) return c;
        return null;
    }

    Map<String, Object> status(long userId, Map<String, Object> location) {
        long locationId = num(location, "location_id");
        return obj("location_id", locationId, "has_checkin", open(userId, locationId) != null, "message", null);
    }

    /** An active desk plan covers check-ins (its usage is this month's check-ins); otherwise the location's price is invoiced. */
    Map<String, Object> cost(Map<String, Object> member, Map<String, Object> location) {
        Map<String, Object> plan = deskPlan(num(member, "member_id"));
        if (plan != null) {
            long since = ZonedDateTime.now(s.zone).withDayOfMonth(1).toLocalDate().atStartOfDay(s.zone).toEpochSecond();
            long used = checkins.stream().filter(c -> num(c, "member_id") == num(member, "member_id") && num(c, "start_timestamp") >= since).count();
            return obj("plan", obj("usage", obj("used", used), "credit", str(plan, "credit")), "invoice", null);
        }
        double price = num(member, "payment_method_exempt") == 1 ? 0 : checkinPrice(num(location, "location_id"));
        return obj("plan", null, "invoice", obj("total", price));
    }

    Map<String, Object> deskPlan(long memberId) {
        for (Map<String, Object> mp : s.memberPlans) {
            if (!mp.containsKey("member_id") || num(mp, "member_id") != memberId || num(mp, "status") != 1) continue;
            Map<String, Object> plan = find(s.plans, "plan_id", num(mp, "plan_id"));
            if (plan != null && str(plan, "workspace_type").equals("desk")) return plan;
        }
        return null;
    }

    double checkinPrice(long locationId) {
        Map<String, Object> p = find(list(s.home.get("checkin_prices")), "location_id", locationId);
        return p == null ? 0 : dbl(p, "price");
    }

    Object checkIn(Req r) {
        long uid = r.user();
        Map<String, Object> member = activeMember(uid), location = location(r);
        long locationId = num(location, "location_id");
        if (open(uid, locationId) != null) throw new ApiError(409, "You are already checked in here");
        Object invoice = cost(member, location).get("invoice");
        double price = invoice == null ? 0 : dbl(Store.map(invoice), "total");
        checkins.add(obj("checkin_id", s.nextId(checkins, "checkin_id", 9000), "user_id", uid, "member_id", num(member, "member_id"),
                "location_id", locationId, "start_timestamp", Rest.now(), "end_timestamp", 0L, "cost", price));
        if (price > 0) charge(num(member, "member_id"), str(location, "name"), price);
        return status(uid, location);
    }

    /** The charge goes on the member's draft invoice (the open invoice of current charges), made when first needed. */
    void charge(long memberId, String locationName, double price) {
        Map<String, Object> draft = null;
        for (Map<String, Object> inv : s.invoices)
            if (str(inv, "state").equals("DRAFT") && inv.containsKey("member_id") && num(inv, "member_id") == memberId) draft = inv;
        if (draft == null) {
            draft = obj("invoice_id", s.nextId(s.invoices, "invoice_id", 1500), "number", null, "member_id", memberId,
                    "created_timestamp", 0L, "due_timestamp", 0L, "paid_timestamp", 0L, "state", "DRAFT", "items", new ArrayList<>());
            s.invoices.add(draft);
        }
        List<Map<String, Object>> items = list(draft.get("items"));
        items.add(obj("item_id", s.nextId(items, "item_id", 0), "name", "Check-in", "description", locationName,
                "quantity", 1, "price", price, "origin", "CHECKIN"));
        draft.put("items", items);
    }

    Object checkOut(Req r) {
        long uid = r.user();
        Map<String, Object> location = location(r);
        Map<String, Object> c = open(uid, num(location, "location_id"));
        if (c == null) throw new ApiError(409, "You are not checked in here");
        c.put("end_timestamp", Rest.now());
        return status(uid, location);
    }

    // ---- notification settings ----

    List<Map<String, Object>> notifications(long userId) {
        Map<Long, Long> mine = notificationSettings.getOrDefault(userId, Map.of());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : list(s.home.get("notification_types"))) {
            long id = num(t, "notification_type_id");
            out.add(obj("notification_type_id", id, "name", t.get("name"), "status", mine.getOrDefault(id, num(t, "status"))));
        }
        return out;
    }

    Object updateNotification(Req r) {
        long uid = r.user(), type = r.num("notification_type_id", -1), status = r.num("status", -1);
        if (find(list(s.home.get("notification_types")), "notification_type_id", type) == null)
            throw new ApiError(404, "Unknown notification type");
        if (status != 0 && status != 1) throw new ApiError(400, "Status must be 0 or 1");
        notificationSettings.computeIfAbsent(uid, k -> new LinkedHashMap<>()).put(type, status);
        return true;
    }

    // ---- home page groups (GraphQL contentGroups) ----

    /** The groups of all locations and of the asked one, in data order; the user's bookings need a signed-in user. */
    static Object contentGroups(Gql gql, DataFetchingEnvironment env) {
        Store s = gql.s;
        if (gql.otherVenue(env.getArgument("organization_id"))) return List.of(); // it has no home page groups
        Object loc = env.getArgument("location_id");
        long locationId = loc == null ? 0 : Long.parseLong(String.valueOf(loc));
        if (locationId != 0 && find(s.locations, "location_id", locationId) == null) throw new Gql.GqlError("user", "Location not found");
        List<Map<String, Object>> groups = new ArrayList<>(s.homeGroups);
        groups.addAll(list(s.home.get("home_groups")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : groups) {
            long gl = num(g, "location_id");
            if (gl != 0 && gl != locationId) continue;
            String type = str(g, "type");
            Map<String, Object> v = obj("__typename", TYPENAMES.get(type), "title", g.get("title"), "description", g.get("description"),
                    "link_target", g.get("link_target"), "link_text", g.get("link_text"), "pinned", Boolean.TRUE.equals(g.get("pinned")));
            List<Map<String, Object>> items = new ArrayList<>();
            switch (type) {
                case "actions" -> {
                    for (Map<String, Object> a : list(g.get("items"))) {
                        Map<String, Object> item = Store.copy(a);
                        Map<String, Object> canvas = a.containsKey("canvas") ? canvas(s, str(a, "canvas")) : null;
                        if (canvas != null) item.put("link_target", "canvas?client_id=" + str(canvas, "client_id") + "&identification=" + str(canvas, "identification"));
                        item.putIfAbsent("link_target", ACTION_LINKS.get(str(a, "type")));
                        items.add(item);
                    }
                }
                case "articles" -> items.addAll(list(g.get("items")));
                case "availability" -> items.addAll(freeSoon(gql, locationId, g.get("booked_as")));
                case "bookings" -> {
                    Long uid = Gql.user(env);
                    if (uid == null) continue;
                    items.addAll(upcomingBookings(s, uid, locationId));
                }
                case "canvas" -> {
                    for (Map<String, Object> c : list(gql.appCanvases(env)))
                        if (str(c, "identification").equals(str(g, "canvas"))) items.add(obj("canvas", c));
                    v.put("height", num(g, "height"));
                }
                case "product_collections" -> {
                    for (Map<String, Object> c : s.collections)
                        items.add(obj("product_collection", obj("product_collection_id", str(c, "collection_id"), "name", c.get("name"),
                                "description", str(c, "description"), "image", obj("url", Store.base + "/static/collections/c" + num(c, "collection_id") + ".png"),
                                "product_groups", List.of())));
                }
                default -> { continue; }
            }
            if (items.isEmpty()) continue;
            v.put("items", items);
            out.add(v);
        }
        return out;
    }

    static Map<String, Object> canvas(Store s, String identification) {
        for (Map<String, Object> c : s.canvases) if (str(c, "identification").equals(identification)) return c;
        return null;
    }

    /** Each space's first free half hour (or more) within the next three days, soonest first. */
    static List<Map<String, Object>> freeSoon(Gql gql, long locationId, Object bookedAs) {
        Store s = gql.s;
        long now = Rest.now();
        long to = s.epoch(LocalDate.now(s.zone).plusDays(3), "00:00");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> w : gql.resources(locationId == 0 ? null : locationId, bookedAs)) {
            Map<String, Object> v = s.workspaceView(w, -1);
            Map<String, Object> loc = find(s.locations, "location_id", num(w, "location_id"));
            List<long[]> base = Boolean.TRUE.equals(v.get("is_bookable_outside_service_hours"))
                    ? List.of(new long[] {now, to}) : gql.serviceHours(loc, now, to);
            List<long[]> booked = new ArrayList<>();
            for (Map<String, Object> b : gql.activeBookings(num(w, "resource_id")))
                booked.add(new long[] {num(b, "start_timestamp"), num(b, "end_timestamp")});
            for (long[] free : Gql.subtract(base, booked)) {
                if (free[1] - free[0] < 1800) continue;
                out.add(obj("resource_availability", obj("resource", v, "available", Gql.ranges(List.of(free)),
                        "service_hours", List.of(), "booked", List.of())));
                break;
            }
        }
        out.sort(Comparator.comparingLong(i -> num(list(Store.map(i.get("resource_availability")).get("available")).get(0), "start_timestamp")));
        return out.subList(0, Math.min(out.size(), 5));
    }

    /** The user's own or invited bookings that have not ended, soonest first. */
    static List<Map<String, Object>> upcomingBookings(Store s, long uid, long locationId) {
        long now = Rest.now();
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> b : s.bookings) {
            String st = str(b, "status");
            if (st.equals("CANCELLED") || st.equals("REJECTED") || num(b, "end_timestamp") <= now || num(b, "ended_timestamp") > 0) continue;
            if (num(b, "user_id") != uid && !Store.values(b.get("invitees")).contains(uid)) continue;
            Map<String, Object> w = find(s.workspaces, "resource_id", num(b, "resource_id"));
            if (w == null || (locationId != 0 && num(w, "location_id") != locationId)) continue;
            mine.add(b);
        }
        mine.sort(Comparator.comparingLong(b -> num(b, "start_timestamp")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : mine.subList(0, Math.min(mine.size(), 5))) {
            List<Map<String, Object>> invitees = new ArrayList<>();
            for (Object i : Store.values(b.get("invitees"))) {
                Map<String, Object> u = s.user(((Number) i).longValue());
                if (u != null) invitees.add(obj("user", s.userView(u), "status", "PENDING"));
            }
            Map<String, Object> owner = s.user(num(b, "user_id"));
            Map<String, Object> w = find(s.workspaces, "resource_id", num(b, "resource_id"));
            out.add(obj("booking", obj("booking_id", str(b, "booking_id"), "title", b.get("title"), "notes", b.get("notes"),
                    "start_timestamp", num(b, "start_timestamp"), "end_timestamp", num(b, "end_timestamp"), "ended_timestamp", null,
                    "resource", s.workspaceView(w, uid), "user", owner == null ? null : s.userView(owner),
                    "cost", b.get("cost"), "plan_usage", b.get("plan_usage"), "online_meeting", List.of(), "invitees", invitees,
                    "recurrence", null)));
        }
        return out;
    }
}
