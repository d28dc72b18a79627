// The stand-in replacement for the app's backend: the booking fields of /graphql (booking, bookings,
// bookingsDraft, bookingsCommit, bookingSetInviteeStatus), working on the Store's bookings.
package stubserver;

import static stubserver.Store.find;
import static stubserver.Store.list;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import graphql.GraphQLError;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Gql.GqlError;

public class GqlBookings {
    static final List<String> DAYS = List.of("MO", "TU", "WE", "TH", "FR", "SA", "SU");
    /** A repeating booking without an end is made for at most this many occurrences, within a year. */
    static final int MAX_OCCURRENCES = 100;

    final Gql g;
    final Store s;

    GqlBookings(Gql gql, Store store) { this.g = gql; this.s = store; }

    void wire(RuntimeWiring.Builder wiring) {
        wiring.type("Query", b -> b
                .dataFetcher("booking", g.locked(this::booking))
                .dataFetcher("bookings", g.locked(this::bookings))
                .dataFetcher("bookingsDraft", g.locked(env -> bookingSet(env, false))));
        wiring.type("Mutation", b -> b
                .dataFetcher("bookingsCommit", g.locked(env -> bookingSet(env, true)))
                .dataFetcher("bookingSetInviteeStatus", g.locked(this::inviteeStatus)));
    }

    // ---- reading ----

    /** NEW, APPROVED, COMPLETED (ended), CANCELLED or REJECTED, as the booking stands now. */
    static String status(Map<String, Object> b) {
        String st = str(b, "status");
        if (st.equals("APPROVED") && num(b, "end_timestamp") <= Rest.now()) return "COMPLETED";
        return st.isEmpty() ? "APPROVED" : st;
    }

    static boolean active(Map<String, Object> b) {
        String st = status(b);
        return !st.equals("CANCELLED") && !st.equals("REJECTED");
    }

    boolean visible(Map<String, Object> b, long uid) {
        return num(b, "user_id") == uid || inviteeStatus(b, uid) != null;
    }

    /** The answer of an invitee with a user id, or null when the user is not invited. */
    static String inviteeStatus(Map<String, Object> b, long uid) {
        for (Map<String, Object> i : list(b.get("invitee_list"))) if (num(i, "user_id") == uid && uid > 0) return str(i, "status");
        return null;
    }

    /** Seed bookings name their invitees by user id; they are kept as {user_id, email, status}. */
    void normalise(Map<String, Object> b) {
        if (b.containsKey("invitee_list")) return;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Store.values(b.get("invitees"))) {
            Map<String, Object> u = s.user(((Number) o).longValue());
            if (u != null) out.add(obj("user_id", u.get("user_id"), "email", u.get("email"), "status", "PENDING"));
        }
        b.put("invitee_list", out);
        b.remove("invitees");
    }

    Map<String, Object> userOf(long userId, String email) {
        Map<String, Object> u = userId > 0 ? s.user(userId) : s.userByEmail(email);
        if (u != null) return s.userView(u);
        return obj("user_id", "0", "name", email, "surname", "", "fullname", email, "email", email,
                "image", Store.imageSet("", false));
    }

    Map<String, Object> bookingView(Map<String, Object> b, long uid) {
        normalise(b);
        Map<String, Object> w = find(s.workspaces, "resource_id", num(b, "resource_id"));
        Map<String, Object> v = obj("booking_id", String.valueOf(num(b, "booking_id")), "title", b.get("title"),
                "notes", b.get("notes"), "start_timestamp", num(b, "start_timestamp"), "end_timestamp", num(b, "end_timestamp"),
                "ended_timestamp", b.get("ended_timestamp"), "status", status(b));
        if (w != null) {
            v.put("resource", s.workspaceView(w, uid));
            Map<String, Object> loc = find(s.locations, "location_id", num(w, "location_id"));
            v.put("location", loc == null ? null : obj("location_id", loc.get("location_id"), "name", loc.get("name")));
        }
        v.put("user", userOf(num(b, "user_id"), null));
        v.put("cost", b.get("cost") != null ? b.get("cost") : costOf(w, num(b, "end_timestamp") - num(b, "start_timestamp"), 0));
        List<Map<String, Object>> usage = new ArrayList<>();
        Map<String, Object> pay = Store.map(b.get("payment"));
        if (pay != null && !list(pay.get("allowance_usage")).isEmpty()) {
            Map<String, Object> au = list(pay.get("allowance_usage")).get(0);
            Map<String, Object> al = Store.map(au.get("allowance"));
            Map<String, Object> acc = Store.map(pay.get("account"));
            usage.add(obj("type", "Team".equals(acc.get("type")) ? "TEAM" : "MEMBER", "credit_used", au.get("usage"),
                    "plan", obj("plan_id", al.get("plan_id"), "name", al.get("name"), "unit", al.get("unit"), "credit", al.get("credit"))));
        }
        v.put("plan_usage", usage);
        v.put("payment", pay);
        v.put("online_meeting", Boolean.TRUE.equals(b.get("online_meeting")) ? List.of(obj(
                "join_url", Store.base + "/static/meetings/b" + num(b, "booking_id") + ".html", "toll_number", "+1 416 555 0150",
                "toll_free_number", "+1 800 555 0150", "pass_code", String.valueOf(100000 + num(b, "booking_id")))) : List.of());
        List<Map<String, Object>> invitees = new ArrayList<>();
        for (Map<String, Object> i : list(b.get("invitee_list")))
            invitees.add(obj("user", userOf(num(i, "user_id"), str(i, "email")), "status", str(i, "status")));
        v.put("invitees", invitees);
        v.put("recurrence", b.get("recurrence") == null ? null : recurrenceView(Store.map(b.get("recurrence"))));
        return v;
    }

    Object booking(DataFetchingEnvironment env) {
        long uid = Gql.requireUser(env);
        Map<String, Object> b = find(s.bookings, "booking_id", id(env.getArgument("booking_id")));
        if (b == null) throw new GqlError("user", "Booking not found");
        normalise(b);
        if (!visible(b, uid)) throw new GqlError("authorization", "This booking is not yours");
        return bookingView(b, uid);
    }

    Object bookings(DataFetchingEnvironment env) {
        long uid = Gql.requireUser(env);
        if (g.otherVenue(env.getArgument("organization_id"))) return obj("total", 0, "data", List.of()); // it has no bookings
        long now = Rest.now();
        List<Long> resources = Gql.ids(env.getArgument("resource_id")), locations = Gql.ids(env.getArgument("location_id"));
        Object bookedAs = env.getArgument("booked_as");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> b : s.bookings) {
            normalise(b);
            if (!visible(b, uid)) continue;
            String st = status(b);
            if (!flag(env, "include_" + st.toLowerCase(), !st.equals("CANCELLED") && !st.equals("REJECTED"))) continue;
            Map<String, Object> w = find(s.workspaces, "resource_id", num(b, "resource_id"));
            if (w == null) continue;
            if (bookedAs != null && !str(w, "booked_as").equals(String.valueOf(bookedAs))) continue;
            if (!resources.isEmpty() && !resources.contains(num(w, "resource_id"))) continue;
            if (!locations.isEmpty() && !locations.contains(num(w, "location_id"))) continue;
            long start = num(b, "start_timestamp"), end = num(b, "end_timestamp");
            if (Boolean.TRUE.equals(env.getArgument("in_progress")) && !(start <= now && now < end && st.equals("APPROVED"))) continue;
            if (!within(env, "start_timestamp_from", start, true) || !within(env, "start_timestamp_to", start, false)
                    || !within(env, "end_timestamp_from", end, true) || !within(env, "end_timestamp_to", end, false)) continue;
            found.add(b);
        }
        Comparator<Map<String, Object>> order = Comparator.comparingLong(b -> num(b, "start_timestamp"));
        found.sort("START_TIMESTAMP_DESC".equals(String.valueOf((Object) env.getArgument("order"))) ? order.reversed() : order);
        int limit = env.getArgument("limit") == null ? 50 : ((Number) env.getArgument("limit")).intValue();
        int page = env.getArgument("page") == null ? 1 : Math.max(1, ((Number) env.getArgument("page")).intValue());
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) data.add(bookingView(found.get(i), uid));
        return obj("total", found.size(), "data", data);
    }

    static boolean flag(DataFetchingEnvironment env, String name, boolean def) {
        Object v = env.getArgument(name);
        return v == null ? def : Boolean.TRUE.equals(v);
    }

    static boolean within(DataFetchingEnvironment env, String name, long value, boolean from) {
        Object v = env.getArgument(name);
        if (v == null) return true;
        long bound = ((Number) v).longValue();
        return from ? value >= bound : value <= bound;
    }

    Object inviteeStatus(DataFetchingEnvironment env) {
        long uid = Gql.requireUser(env);
        Map<String, Object> b = find(s.bookings, "booking_id", id(env.getArgument("booking_id")));
        if (b == null) throw new GqlError("user", "Booking not found");
        normalise(b);
        if (id(env.getArgument("user_id")) != uid) throw new GqlError("authorization", "You can only answer for yourself");
        Map<String, Object> mine = null;
        for (Map<String, Object> i : list(b.get("invitee_list"))) if (num(i, "user_id") == uid) mine = i;
        if (mine == null) throw new GqlError("authorization", "You are not invited to this booking");
        mine.put("status", String.valueOf((Object) env.getArgument("status")));
        return bookingView(b, uid);
    }

    // ---- prices and allowances ----

    double taxRate() { return Store.dbl(s.venue, "tax_rate"); }

    static double round(double x) { return Math.round(x * 100) / 100.0; }

    /** What `seconds` of the resource cost when `coveredHours` of them are paid by an allowance. */
    Map<String, Object> costOf(Map<String, Object> w, long seconds, double coveredHours) {
        double hours = seconds / 3600.0;
        double sub = w == null ? 0 : round(Math.max(0, hours - coveredHours) * Store.dbl(w, "price_hour"));
        double tax = round(sub * taxRate() / 100);
        return obj("subtotal_amount", sub, "tax_amount", tax, "total_amount", round(sub + tax), "tax_rate", taxRate(),
                "discount_amount", 0.0);
    }

    /** The member's and their teams' plan subscriptions that pay for this kind of space at its location, as allowances. */
    List<Map<String, Object>> allowances(long uid, String bookedAs, long locationId) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> m = s.memberOf(uid, s.venueId());
        if (m == null) return out;
        List<Long> teams = new ArrayList<>();
        for (Map<String, Object> t : s.teamsOfMember(num(m, "member_id"))) teams.add(num(t, "organization_id"));
        for (Map<String, Object> mp : s.memberPlans) {
            boolean own = mp.containsKey("member_id") && num(mp, "member_id") == num(m, "member_id");
            boolean team = mp.containsKey("org_id") && teams.contains(num(mp, "org_id"));
            if ((!own && !team) || num(mp, "status") != 1) continue;
            Map<String, Object> plan = find(s.plans, "plan_id", num(mp, "plan_id"));
            if (plan == null || !str(plan, "workspace_type").equalsIgnoreCase(bookedAs) || !atLocation(plan, locationId)) continue;
            boolean unlimited = "unlimited".equals(str(plan, "credit"));
            String id = own ? "mp" + num(mp, "mp_id") : "op" + num(mp, "op_id");
            double total = unlimited ? 0 : Store.dbl(plan, "credit");
            double available = unlimited ? 0 : Math.max(0, total - usedHours(id, -1));
            Map<String, Object> account = own ? memberAccount(m) : teamAccount(num(mp, "org_id"));
            out.add(obj("allowance_id", id, "plan_id", plan.get("plan_id"), "name", plan.get("name"), "description", str(plan, "description"),
                    "origin", "PLAN", "discount", 0.0, "start_timestamp", num(mp, "start_timestamp"), "end_timestamp", num(mp, "end_timestamp"),
                    "is_unlimited", unlimited, "total", unlimited ? null : total, "available", unlimited ? null : available,
                    "unit", str(plan, "unit"), "credit", str(plan, "credit"),
                    "plan_subscription", obj("plan_subscription_id", id, "subscription_type", own ? "MEMBER" : "TEAM"), "account", account));
        }
        return out;
    }

    /** A plan pays at its own location, else where its access names one; with none named, anywhere. */
    static boolean atLocation(Map<String, Object> plan, long locationId) {
        if (plan.get("location_id") != null) return num(plan, "location_id") == locationId;
        List<Map<String, Object>> access = list(plan.get("access"));
        for (Map<String, Object> a : access) if (a.get("location_id") == null || num(a, "location_id") == locationId) return true;
        return access.isEmpty();
    }

    /** Hours of the allowance already taken by stored bookings (other than `exceptId`). */
    double usedHours(String allowanceId, long exceptId) {
        double h = 0;
        for (Map<String, Object> b : s.bookings) {
            if (!active(b) || num(b, "booking_id") == exceptId) continue;
            Map<String, Object> pay = Store.map(b.get("payment"));
            if (pay == null) continue;
            for (Map<String, Object> au : list(pay.get("allowance_usage")))
                if (allowanceId.equals(str(Store.map(au.get("allowance")), "allowance_id"))) h += Store.dbl(au, "usage");
        }
        return h;
    }

    Map<String, Object> memberAccount(Map<String, Object> m) {
        Map<String, Object> u = s.user(num(m, "user_id"));
        return obj("account_id", String.valueOf(num(m, "member_id")), "name", u == null ? "" : (str(u, "name") + " " + str(u, "surname")).trim(), "type", "Member");
    }

    Map<String, Object> teamAccount(long orgId) {
        Map<String, Object> t = find(s.teams, "organization_id", orgId);
        return obj("account_id", String.valueOf(orgId), "name", t == null ? "" : str(t, "name"), "type", "Team");
    }

    /** One way to pay for `seconds` of `w`: with the allowance, or (allowance null) from the account. */
    Map<String, Object> payment(Map<String, Object> w, long seconds, Map<String, Object> allowance, Map<String, Object> account, long bookingId) {
        if (allowance == null)
            return obj("calculate", "NO_ALLOWANCE", "charge", "FOLLOWING_BILLING_DATE", "account", account,
                    "allowance_usage", List.of(), "cost", costOf(w, seconds, 0));
        double hours = seconds / 3600.0;
        boolean unlimited = Boolean.TRUE.equals(allowance.get("is_unlimited"));
        double before = unlimited ? 0 : Math.max(0, Store.dbl(allowance, "total") - usedHours(str(allowance, "allowance_id"), bookingId));
        double covered = unlimited ? hours : Math.min(hours, before);
        double over = round(hours - covered);
        Map<String, Object> usage = obj("usage", round(covered), "used_amount", round(covered),
                "remaining_before", unlimited ? null : round(before), "available_before", unlimited ? null : round(before),
                "remaining_after", unlimited ? null : round(before - covered), "available_after", unlimited ? null : round(before - covered),
                "overusage", over, "overage_amount", over, "discount", 0.0, "discount_amount", 0.0, "allowance", allowance);
        return obj("calculate", "FIXED_ALLOWANCE", "charge", "FOLLOWING_BILLING_DATE", "account", allowance.get("account"),
                "allowance_usage", List.of(usage), "cost", costOf(w, seconds, covered));
    }

    /** Every way to pay, cheapest first; the member's own account without a plan comes last. */
    List<Map<String, Object>> availablePayments(Map<String, Object> w, long seconds, long uid, long bookingId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> a : allowances(uid, str(w, "booked_as"), num(w, "location_id"))) out.add(payment(w, seconds, a, null, bookingId));
        out.sort(Comparator.comparingDouble(p -> Store.dbl(Store.map(p.get("cost")), "total_amount")));
        Map<String, Object> m = s.memberOf(uid, s.venueId());
        if (m != null) out.add(payment(w, seconds, null, memberAccount(m), bookingId));
        return out;
    }

    // ---- drafts and commits ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    static Long lng(Object o) { return o == null ? null : id(o); }

    static long id(Object o) {
        try { return o instanceof Number n ? n.longValue() : Long.parseLong(String.valueOf(o).trim()); }
        catch (NumberFormatException e) { throw new GqlError("validation", "Not an id: " + o); }
    }

    /** A refusal of one booking time, with the extensions the app's mappers read. */
    static GqlError refuse(String message, long start, Long bookingId) {
        Map<String, Object> ext = new LinkedHashMap<>();
        ext.put("start_timestamp", start);
        if (bookingId != null) ext.put("booking_id", String.valueOf(bookingId));
        return new GqlError("booking", message, ext);
    }

    /** Why the resource can't be booked from start to end, or null when it can. */
    String problem(Map<String, Object> w, long start, long end, long exceptId, boolean fresh) {
        Map<String, Object> v = s.workspaceView(w, -1);
        if (end <= start) return "End time must be after start time";
        if (fresh && start < Rest.now() - 900) return "Start time must be in the future";
        if (!Boolean.TRUE.equals(v.get("is_bookable"))) return "This space can't be booked";
        long min = num(v, "min_booking_duration_sec"), max = num(v, "max_booking_duration_sec");
        if (fresh && end - start < min) return "The booking must be at least " + min / 60 + " minutes long";
        if (max > 0 && end - start > max) return "The booking can be at most " + max / 60 + " minutes long";
        if (fresh && num(v, "max_advance_booking_sec") > 0 && start > Rest.now() + num(v, "max_advance_booking_sec"))
            return "This space can't be booked that far ahead";
        if (!Boolean.TRUE.equals(v.get("is_bookable_outside_service_hours"))) {
            Map<String, Object> loc = find(s.locations, "location_id", num(w, "location_id"));
            boolean inside = false;
            for (long[] h : g.serviceHours(loc, start, end)) if (h[0] <= start && h[1] >= end) inside = true;
            if (!inside) return "The booking is outside of the opening hours";
        }
        for (Map<String, Object> b : g.activeBookings(num(w, "resource_id"))) {
            if (num(b, "booking_id") == exceptId || !active(b)) continue;
            if (num(b, "start_timestamp") < end && num(b, "end_timestamp") > start) return "The space is already booked at this time";
        }
        return null;
    }

    /** The starts of a repeating booking from `start` (the first included), by the RRULE parts. */
    List<Long> occurrences(long start, Map<String, Object> parts, long horizon) {
        List<Long> out = new ArrayList<>();
        ZonedDateTime first = ZonedDateTime.ofInstant(Instant.ofEpochSecond(start), s.zone);
        String freq = str(parts, "freq");
        int interval = Math.max(1, (int) num(parts, "interval"));
        long count = parts.get("count") == null ? -1 : num(parts, "count");
        long until = parts.get("until") == null ? -1 : num(parts, "until");
        if (count < 0 && until < 0) until = Math.min(start + 366L * 86400, horizon);
        List<String> byDay = new ArrayList<>();
        for (Object d : Store.values(parts.get("byday"))) byDay.add(String.valueOf(d));
        List<Object> byMonthDay = Store.values(parts.get("bymonthday"));
        LocalDate day = first.toLocalDate();
        for (int step = 0; step < 2000 && out.size() < MAX_OCCURRENCES; step++) {
            List<LocalDate> candidates = new ArrayList<>();
            switch (freq) {
                case "DAILY" -> candidates.add(day.plusDays((long) step * interval));
                case "WEEKLY" -> {
                    LocalDate monday = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks((long) step * interval);
                    if (byDay.isEmpty()) candidates.add(monday.plusDays(day.getDayOfWeek().getValue() - 1));
                    for (String d : DAYS) if (byDay.contains(d)) candidates.add(monday.plusDays(DAYS.indexOf(d)));
                }
                case "MONTHLY" -> {
                    LocalDate month = day.withDayOfMonth(1).plusMonths((long) step * interval);
                    if (!byMonthDay.isEmpty()) {
                        int dom = ((Number) byMonthDay.get(0)).intValue();
                        if (dom <= month.lengthOfMonth()) candidates.add(month.withDayOfMonth(dom));
                    } else if (!byDay.isEmpty()) {
                        String d = byDay.get(0);
                        int nth = d.length() > 2 ? Integer.parseInt(d.substring(0, d.length() - 2)) : 1;
                        DayOfWeek dow = DayOfWeek.of(DAYS.indexOf(d.substring(d.length() - 2)) + 1);
                        LocalDate c = nth < 0 ? month.with(TemporalAdjusters.lastInMonth(dow)) : month.with(TemporalAdjusters.dayOfWeekInMonth(nth, dow));
                        if (c.getMonth() == month.getMonth()) candidates.add(c);
                    } else if (day.getDayOfMonth() <= month.lengthOfMonth()) candidates.add(month.withDayOfMonth(day.getDayOfMonth()));
                }
                case "YEARLY" -> candidates.add(day.plusYears((long) step * interval));
                default -> { if (step == 0) candidates.add(day); }
            }
            if (candidates.isEmpty() && !freq.isEmpty()) continue;
            if (candidates.isEmpty()) break;
            for (LocalDate c : candidates) {
                long t = c.atTime(first.toLocalTime()).atZone(s.zone).toEpochSecond();
                if (t < start) continue;
                if ((until >= 0 && t > until) || (count >= 0 && out.size() >= count) || out.size() >= MAX_OCCURRENCES) return out;
                out.add(t);
            }
        }
        return out;
    }

    /** How far ahead the resource can be booked: where a repeating booking without an end stops. */
    long horizon(Map<String, Object> w) {
        long advance = num(s.workspaceView(w, -1), "max_advance_booking_sec");
        return advance > 0 ? Rest.now() + advance : Long.MAX_VALUE;
    }

    Map<String, Object> recurrenceView(Map<String, Object> parts) {
        String freq = str(parts, "freq");
        StringBuilder rule = new StringBuilder("FREQ=" + freq);
        int interval = Math.max(1, (int) num(parts, "interval"));
        rule.append(";INTERVAL=").append(interval);
        List<Object> byDay = Store.values(parts.get("byday")), byMonthDay = Store.values(parts.get("bymonthday"));
        if (!byDay.isEmpty()) rule.append(";BYDAY=").append(String.join(",", byDay.stream().map(String::valueOf).toList()));
        if (!byMonthDay.isEmpty()) rule.append(";BYMONTHDAY=").append(byMonthDay.get(0));
        if (parts.get("count") != null) rule.append(";COUNT=").append(num(parts, "count"));
        if (parts.get("until") != null) rule.append(";UNTIL=").append(num(parts, "until"));
        String unit = switch (freq) { case "DAILY" -> "day"; case "WEEKLY" -> "week"; case "MONTHLY" -> "month"; default -> "year"; };
        StringBuilder text = new StringBuilder(interval == 1 ? "Every " + unit : "Every " + interval + " " + unit + "s");
        if (!byDay.isEmpty()) text.append(" on ").append(String.join(", ", byDay.stream().map(String::valueOf).toList()));
        if (parts.get("count") != null) text.append(", ").append(num(parts, "count")).append(" times");
        else if (parts.get("until") != null)
            text.append(", until ").append(ZonedDateTime.ofInstant(Instant.ofEpochSecond(num(parts, "until")), s.zone).toLocalDate());
        Map<String, Object> p = obj("freq", freq, "interval", interval, "count", parts.get("count"), "until", parts.get("until"),
                "bymonthday", byMonthDay.isEmpty() ? null : byMonthDay, "byday", byDay.isEmpty() ? null : byDay, "wkst", "MO");
        return obj("rrule", rule.toString(), "description", text.toString(), "parts", p);
    }

    /** bookingsDraft (commit false) prices and checks a booking set; bookingsCommit also stores it. */
    Object bookingSet(DataFetchingEnvironment env, boolean commit) {
        long uid = Gql.requireUser(env);
        Map<String, Object> in = asMap(env.getArgument("input"));
        Map<String, Object> member = s.memberOf(uid, s.venueId());
        if (member == null) throw new GqlError("authorization", "Cannot access the provided organization");
        Map<String, Object> account = asMap(in.get("account"));
        Map<String, Object> prefs = asMap(in.get("preferences"));
        Map<String, Object> rec = in.get("recurrence") == null ? null : asMap(in.get("recurrence"));
        Map<String, Object> parts = rec == null ? null : asMap(rec.get("parts"));
        List<Long> skipped = new ArrayList<>();
        if (rec != null) for (Object o : Store.values(rec.get("skipped_timestamps"))) skipped.add(((Number) o).longValue());
        List<GraphQLError> errors = new ArrayList<>();
        List<Map<String, Object>> views = new ArrayList<>();
        Map<String, Object> payer = memberAccount(member);
        if (Store.values(in.get("bookings")).isEmpty()) throw new GqlError("booking", "Choose at least one space to book");
        for (Object o : Store.values(in.get("bookings"))) {
            Map<String, Object> el = asMap(o);
            Long id = lng(el.get("booking_id"));
            if (id != null) {
                views.add(change(env, uid, id, el, in, rec, parts, skipped, commit, errors));
                continue;
            }
            List<Object> res = Store.values(el.get("resource_id"));
            if (res.isEmpty()) throw new GqlError("validation", "A booking needs a resource");
            Map<String, Object> w = find(s.workspaces, "resource_id", id(res.get(0)));
            if (w == null) throw new GqlError("validation", "Resource not found");
            Long start = lng(el.get("start_timestamp") != null ? el.get("start_timestamp") : prefs.get("start_timestamp"));
            Long end = lng(el.get("end_timestamp") != null ? el.get("end_timestamp") : prefs.get("end_timestamp"));
            if (start == null || end == null) throw new GqlError("validation", "A booking needs a start and an end");
            long seconds = end - start;
            List<Long> starts = parts == null ? List.of(start) : occurrences(start, parts, horizon(w));
            List<Long> taken = new ArrayList<>();
            for (long t : starts) {
                String why = problem(w, t, t + seconds, -1, true);
                if (why == null) continue;
                if (t == start) throw refuse(why, t, null);
                if (!skipped.contains(t)) errors.add(error(env, why, t));
                taken.add(t);
            }
            if (commit && !errors.isEmpty()) throw refuse(errors.get(0).getMessage(), start, null);
            List<Map<String, Object>> options = availablePayments(w, seconds, uid, -1);
            Map<String, Object> pay = choosePayment(w, seconds, el, account, options, member);
            payer = asMap(pay.get("account"));
            Map<String, Object> view = obj("booking_id", "0", "title", in.get("title"), "start_timestamp", start, "end_timestamp", end,
                    "resource", s.workspaceView(w, uid), "cost", pay.get("cost"), "payment", pay, "available_payments", options);
            if (commit) {
                Long seriesId = null;
                for (long t : starts) {
                    if (taken.contains(t)) continue;
                    Map<String, Object> b = store(uid, member, w, t, t + seconds, in, el, pay, parts, seriesId);
                    if (seriesId == null) {
                        seriesId = num(b, "booking_id");
                        b.put("series_id", seriesId);
                        view = bookingView(b, uid);
                        view.put("available_payments", options);
                    }
                }
            }
            views.add(view);
        }
        Map<String, Object> data = obj("account", payer, "recurrence", parts == null ? null : recurrenceView(parts), "bookings", views);
        return DataFetcherResult.newResult().data(data).errors(errors).build();
    }

    GraphQLError error(DataFetchingEnvironment env, String message, long start) {
        return GraphqlErrorBuilder.newError(env).message(message)
                .extensions(obj("category", "booking", "start_timestamp", start)).build();
    }

    /** The payment the set asks for: a named allowance, the best one (member_id given), or the account alone. */
    Map<String, Object> choosePayment(Map<String, Object> w, long seconds, Map<String, Object> el, Map<String, Object> account,
                                      List<Map<String, Object>> options, Map<String, Object> member) {
        Map<String, Object> p = asMap(el.get("payment"));
        List<Map<String, Object>> usage = list(p.get("allowance_usage"));
        if ("FIXED_ALLOWANCE".equals(String.valueOf(p.get("calculate"))) && !usage.isEmpty()) {
            String wanted = str(usage.get(0), "allowance_id");
            for (Map<String, Object> o : options)
                for (Map<String, Object> au : list(o.get("allowance_usage")))
                    if (wanted.equals(str(Store.map(au.get("allowance")), "allowance_id"))) return o;
            throw new GqlError("booking", "This plan can't pay for the booking", Map.of());
        }
        if (account.get("member_id") != null && !options.isEmpty()) return options.get(0);
        Object acc = account.get("account_id");
        if (acc != null && !String.valueOf(acc).equals(String.valueOf(num(member, "member_id")))) {
            boolean mine = false;
            for (Map<String, Object> t : s.teamsOfMember(num(member, "member_id"))) mine |= String.valueOf(num(t, "organization_id")).equals(String.valueOf(acc));
            if (!mine) throw new GqlError("authorization", "This account is not yours");
            return payment(w, seconds, null, teamAccount(id(acc)), -1);
        }
        return payment(w, seconds, null, memberAccount(member), -1);
    }

    Map<String, Object> store(long uid, Map<String, Object> member, Map<String, Object> w, long start, long end, Map<String, Object> in,
                              Map<String, Object> el, Map<String, Object> pay, Map<String, Object> parts, Long seriesId) {
        long id = s.nextId(s.bookings, "booking_id", 6000);
        List<Map<String, Object>> invitees = new ArrayList<>();
        for (Object o : Store.values(el.get("invitees"))) {
            String email = str(asMap(o), "email").trim();
            Map<String, Object> u = s.userByEmail(email);
            if (email.isEmpty() || (u != null && num(u, "user_id") == uid)) continue;
            invitees.add(obj("user_id", u == null ? 0 : num(u, "user_id"), "email", email, "status", "PENDING"));
        }
        Map<String, Object> b = obj("booking_id", id, "resource_id", num(w, "resource_id"), "user_id", uid, "member_id", num(member, "member_id"),
                "title", in.get("title"), "notes", in.get("notes"), "start_timestamp", start, "end_timestamp", end,
                "status", "APPROVED", "created_timestamp", Rest.now(), "invitee_list", invitees,
                "online_meeting", Boolean.TRUE.equals(el.get("create_online_meeting")), "payment", pay, "cost", pay.get("cost"),
                "source", in.get("source"));
        if (parts != null) { b.put("recurrence", parts); b.put("series_id", seriesId); }
        s.bookings.add(b);
        return b;
    }

    /** Changes a stored booking: cancel, end now, or new times, texts, invitees or repeat rule. */
    Map<String, Object> change(DataFetchingEnvironment env, long uid, long id, Map<String, Object> el, Map<String, Object> in,
                               Map<String, Object> rec, Map<String, Object> parts, List<Long> skipped, boolean commit, List<GraphQLError> errors) {
        Map<String, Object> b = find(s.bookings, "booking_id", id);
        if (b == null) throw new GqlError("user", "Booking not found");
        normalise(b);
        if (num(b, "user_id") != uid) throw new GqlError("authorization", "Only the owner can change this booking");
        long now = Rest.now();
        long start = num(b, "start_timestamp"), end = num(b, "end_timestamp");
        boolean following = rec != null && "FOLLOWING".equals(String.valueOf(rec.get("scope")));
        List<Map<String, Object>> series = new ArrayList<>();
        series.add(b);
        if (following && b.get("series_id") != null)
            for (Map<String, Object> o : s.bookings)
                if (o != b && active(o) && num(b, "series_id") > 0 && num(o, "series_id") == num(b, "series_id") && num(o, "start_timestamp") > start) series.add(o);
        Map<String, Object> w = find(s.workspaces, "resource_id", num(b, "resource_id"));
        if (Boolean.TRUE.equals(el.get("is_cancelled"))) {
            if (!active(b) || end <= now) throw refuse("The booking has already ended", start, id);
            if (commit) for (Map<String, Object> o : series) o.put("status", "CANCELLED");
            return bookingView(b, uid);
        }
        if (Boolean.TRUE.equals(el.get("is_ended_manually"))) {
            if (!active(b) || start > now || end <= now) throw refuse("Only a booking in progress can be ended", start, id);
            if (commit) { b.put("ended_timestamp", now); b.put("end_timestamp", now); b.put("cost", costOf(w, now - start, 0)); }
            return bookingView(b, uid);
        }
        if (end <= now || !active(b)) throw refuse("The booking has already ended", start, id);
        long newStart = el.get("start_timestamp") == null ? start : lng(el.get("start_timestamp"));
        long newEnd = el.get("end_timestamp") == null ? end : lng(el.get("end_timestamp"));
        String why = problem(w, newStart, newEnd, id, newStart != start);
        if (why != null) throw refuse(why, newStart, id);
        long shift = newStart - start, length = newEnd - newStart;
        List<long[]> moved = new ArrayList<>();
        List<Map<String, Object>> dropped = new ArrayList<>();
        if (parts != null && following) {
            for (Map<String, Object> o : series) if (o != b) dropped.add(o);
            for (long t : occurrences(newStart, parts, horizon(w))) {
                if (t == newStart || skipped.contains(t)) continue;
                String p = problem(w, t, t + length, -1, true);
                if (p != null) { errors.add(error(env, p, t)); continue; }
                moved.add(new long[] {t, t + length});
            }
        } else {
            for (Map<String, Object> o : series) {
                if (o == b) continue;
                long t = num(o, "start_timestamp") + shift;
                String p = problem(w, t, t + length, num(o, "booking_id"), true);
                if (p != null) { errors.add(error(env, p, t)); continue; }
                moved.add(new long[] {t, t + length, num(o, "booking_id")});
            }
        }
        if (commit && !errors.isEmpty()) throw refuse(errors.get(0).getMessage(), newStart, null);
        Map<String, Object> pay = Store.map(b.get("payment"));
        Map<String, Object> acc = pay == null ? memberAccount(s.memberOf(uid, s.venueId())) : asMap(pay.get("account"));
        Map<String, Object> allowance = pay == null || list(pay.get("allowance_usage")).isEmpty() ? null
                : Store.map(list(pay.get("allowance_usage")).get(0).get("allowance"));
        Map<String, Object> newPay = payment(w, length, allowance, acc, id);
        if (!commit) {
            Map<String, Object> view = bookingView(b, uid);
            view.put("start_timestamp", newStart);
            view.put("end_timestamp", newEnd);
            view.put("cost", newPay.get("cost"));
            view.put("payment", newPay);
            view.put("available_payments", availablePayments(w, length, uid, id));
            return view;
        }
        List<Map<String, Object>> targets = new ArrayList<>();
        targets.add(b);
        b.put("start_timestamp", newStart);
        b.put("end_timestamp", newEnd);
        b.put("payment", newPay);
        b.put("cost", newPay.get("cost"));
        for (Map<String, Object> o : dropped) o.put("status", "CANCELLED");
        for (long[] t : moved) {
            if (t.length == 3) {
                Map<String, Object> o = find(s.bookings, "booking_id", t[2]);
                o.put("start_timestamp", t[0]);
                o.put("end_timestamp", t[1]);
                targets.add(o);
            } else {
                Map<String, Object> o = store(uid, s.memberOf(uid, s.venueId()), w, t[0], t[1], obj("title", b.get("title"), "notes", b.get("notes")),
                        obj("invitees", List.of(), "create_online_meeting", b.get("online_meeting")), newPay, parts, num(b, "series_id"));
                List<Map<String, Object>> copies = new ArrayList<>();
                for (Map<String, Object> i : list(b.get("invitee_list"))) copies.add(Store.copy(i));
                o.put("invitee_list", copies);
                targets.add(o);
            }
        }
        if (parts != null) {
            if (b.get("series_id") == null) b.put("series_id", id);
            for (Map<String, Object> o : targets) { o.put("recurrence", parts); o.put("series_id", b.get("series_id")); }
        }
        for (Map<String, Object> o : targets) {
            if (in.get("title") != null) o.put("title", in.get("title"));
            if (in.get("notes") != null) o.put("notes", in.get("notes"));
            if (el.get("invitees") != null) {
                List<Map<String, Object>> invitees = new ArrayList<>();
                for (Object x : Store.values(el.get("invitees"))) {
                    String email = str(asMap(x), "email").trim();
                    String old = null;
                    for (Map<String, Object> i : list(o.get("invitee_list"))) if (str(i, "email").equalsIgnoreCase(email)) old = str(i, "status");
                    Map<String, Object> u = s.userByEmail(email);
                    invitees.add(obj("user_id", u == null ? 0 : num(u, "user_id"), "email", email, "status", old == null ? "PENDING" : old));
                }
                o.put("invitee_list", invitees);
            }
        }
        return bookingView(b, uid);
    }
}
