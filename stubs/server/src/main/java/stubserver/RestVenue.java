// The stand-in replacement for the app's backend: issue reports, presence reports and the venue search.
package stubserver;

import static stubserver.Store.dbl;
import static stubserver.Store.find;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Auth;
import stubserver.StubServer.Req;

public class RestVenue {
    /** A presence older than this counts as away. */
    static final long PRESENCE_TTL_SEC = 3600;
    /** A device this close to a location (metres) is at the venue even without beacons. */
    static final double NEAR_METRES = 150;

    final StubServer server;
    final Store s;
    final List<Map<String, Object>> presenceReports = new ArrayList<>();

    RestVenue(StubServer server, Store store) { this.server = server; this.s = store; }

    void register() {
        server.route("POST", "venues/issues/create", Auth.REQUIRED, this::createIssue);
        server.route("POST", "members/presence/report", Auth.REQUIRED, this::reportPresence);
        server.route("GET", "venues", Auth.OPTIONAL, this::venuesNear);
    }

    /**
     * The member's presence as the directory shows it: in_location, in_venue, away (last report
     * older than an hour) or unknown (never reported).
     */
    static String presence(Map<String, Object> member) {
        if (member == null || member.get("presence_status") == null) return "unknown";
        if (Rest.now() - num(member, "presence_timestamp") > PRESENCE_TTL_SEC) return "away";
        return str(member, "presence_status");
    }

    Map<String, Object> member(Req r, long venueId) {
        if (venueId != s.venueId()) throw new ApiError(404, "Organization not found");
        Map<String, Object> m = s.memberOf(r.user(), venueId);
        if (m == null) throw new ApiError(403, "Not a member of this organization");
        return m;
    }

    Object createIssue(Req r) {
        Map<String, Object> m = member(r, r.num("venue_id", -1));
        long locationId = r.num("location_id", -1);
        if (find(s.locations, "location_id", locationId) == null) throw new ApiError(400, "Unknown location", "Choose a location of the organization.");
        String category = r.need("category1"), item = r.need("category2");
        Long wsId = r.get("ws_id") == null ? null : r.num("ws_id", -1);
        if (wsId != null && find(s.workspaces, "resource_id", wsId) == null) throw new ApiError(400, "Unknown workspace");
        byte[] image = r.files.get("image");
        long id = s.nextId(s.issues, "issue_id", 9000);
        Map<String, Object> issue = obj("issue_id", id, "member_id", m.get("member_id"), "user_id", r.user(),
                "venue_id", s.venueId(), "location_id", locationId, "category1", category, "category2", item,
                "notes", r.get("notes", ""), "ws_id", wsId, "image_size", image == null ? 0 : image.length,
                "status", "open", "created_timestamp", Rest.now());
        s.issues.add(issue);
        return obj("issue_id", id);
    }

    /**
     * A beacon of a workspace puts the member in that workspace's location (strongest signal
     * wins); else the venue's Wi-Fi or a position near a location puts them in the venue.
     */
    Object reportPresence(Req r) {
        Map<String, Object> m = member(r, r.num("venue_id", s.venueId()));
        Map<String, Object> best = null;
        long bestRssi = Long.MIN_VALUE;
        int count = 0;
        for (; r.get("beacons[" + count + "][uuid]") != null; count++) {
            String p = "beacons[" + count + "]";
            long rssi = r.num(p + "[rssi]", -100);
            for (Map<String, Object> w : s.workspaces) {
                Map<String, Object> b = Store.map(w.get("beacon"));
                if (b != null && str(b, "uuid").equalsIgnoreCase(r.get(p + "[uuid]"))
                        && num(b, "major") == r.num(p + "[major]", -1) && num(b, "minor") == r.num(p + "[minor]", -1)
                        && rssi > bestRssi) {
                    best = w;
                    bestRssi = rssi;
                }
            }
        }
        String status = "away";
        long locationId = -1;
        if (best != null) {
            status = "in_location";
            locationId = num(best, "location_id");
        } else if ("1".equals(r.get("wifi"))) {
            status = "in_venue";
            locationId = r.num("location_id", -1);
        } else if (r.get("latitude") != null && r.get("longitude") != null) {
            double lat = Double.parseDouble(r.get("latitude")), lng = Double.parseDouble(r.get("longitude"));
            for (Map<String, Object> l : s.locations) {
                if (metres(lat, lng, dbl(l, "latitude"), dbl(l, "longitude")) <= NEAR_METRES) {
                    status = "in_venue";
                    locationId = num(l, "location_id");
                }
            }
        }
        m.put("presence_status", status);
        m.put("presence_location_id", locationId);
        m.put("presence_timestamp", Rest.now());
        presenceReports.add(obj("member_id", m.get("member_id"), "device_id", r.get("device_id", ""), "beacons", count,
                "status", status, "location_id", locationId, "timestamp", Rest.now()));
        return true;
    }

    /** The organisation with its distance in km from "lat,lng" to its nearest location. */
    Object venuesNear(Req r) {
        String[] at = r.need("geo_coordinates").split(",");
        if (at.length != 2) throw new ApiError(400, "Bad parameter: geo_coordinates", "Expected latitude,longitude.");
        double lat, lng;
        try {
            lat = Double.parseDouble(at[0].trim());
            lng = Double.parseDouble(at[1].trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad parameter: geo_coordinates");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        double km = Double.MAX_VALUE;
        List<Map<String, Object>> locs = new ArrayList<>();
        for (Map<String, Object> l : s.locations) {
            km = Math.min(km, metres(lat, lng, dbl(l, "latitude"), dbl(l, "longitude")) / 1000);
            locs.add(s.locationView(l));
        }
        Map<String, Object> m = r.userId == null ? null : s.memberOf(r.userId, s.venueId());
        Map<String, Object> v = s.venue;
        out.add(obj("venue_id", v.get("venue_id"), "name", v.get("name"), "logo_url", v.get("logo_url"),
                "member_id", m == null ? -1 : num(m, "member_id"), "member_status", m == null ? -1 : num(m, "status"),
                "requested_timestamp", 0, "distance", Math.round(km * 10) / 10.0,
                "membership", Store.copy(Store.map(v.get("membership"))), "locations", r.get("scope", "").contains("locations") ? locs : List.of()));
        return out;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
