// The stand-in replacement for the app's backend: the REST booking calls (bookings/), on the Store.
package stubserver;

import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Auth;
import stubserver.StubServer.Req;

public class RestBookings {
    final StubServer server;
    final Store s;

    RestBookings(StubServer server, Store store) { this.server = server; this.s = store; }

    /** The status numbers of the REST calls: 1 new, 2 approved, 3 completed, 4 cancelled, 5 rejected. */
    static int statusNumber(Map<String, Object> b) {
        return switch (GqlBookings.status(b)) {
            case "NEW" -> 1;
            case "COMPLETED" -> 3;
            case "CANCELLED" -> 4;
            case "REJECTED" -> 5;
            default -> 2;
        };
    }

    void register() {
        // A workspace's bookings starting in a time window: what the scheduler greys out.
        server.route("GET", "bookings", Auth.REQUIRED, r -> {
            r.user();
            long ws = r.num("ws_id", -1);
            long from = r.num("utc_check_in_timestamp_from", Long.MIN_VALUE), to = r.num("utc_check_in_timestamp_to", Long.MAX_VALUE);
            List<String> excluded = new ArrayList<>();
            for (var e : r.query.entrySet()) if (e.getKey().startsWith("exclude_status")) excluded.add(e.getValue());
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> b : s.bookings) {
                if (ws >= 0 && num(b, "resource_id") != ws) continue;
                long start = num(b, "start_timestamp");
                if (start < from || start > to || excluded.contains(String.valueOf(statusNumber(b)))) continue;
                Map<String, Object> u = s.user(num(b, "user_id"));
                out.add(obj("booking_id", num(b, "booking_id"), "ws_id", num(b, "resource_id"), "status", statusNumber(b),
                        "check_in_timestamp", start, "check_out_timestamp", num(b, "end_timestamp"), "user_id", num(b, "user_id"),
                        "user", u == null ? null : obj("user_id", u.get("user_id"), "name", str(u, "name"), "surname", str(u, "surname"))));
            }
            return obj("bookings", out);
        });
        // The venue's members whose name or e-mail holds the search text: the invitee search.
        server.route("GET", "members", Auth.REQUIRED, r -> {
            r.user();
            String q = r.get("search") == null ? "" : r.get("search").toLowerCase();
            long venue = r.num("venue_id", s.venueId()), status = r.num("status", -1);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : s.members) {
                Map<String, Object> u = s.user(num(m, "user_id"));
                if (u == null || num(m, "venue_id") != venue || status >= 0 && num(m, "status") != status) continue;
                if ((str(u, "name") + " " + str(u, "surname") + " " + str(u, "email")).toLowerCase().contains(q)) out.add(s.userView(u));
            }
            return out;
        });
    }
}
