// The stand-in replacement for the app's backend: the REST calls, working on the Store.
package stubserver;

import static stubserver.Store.copy;
import static stubserver.Store.find;
import static stubserver.Store.list;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Auth;
import stubserver.StubServer.Req;

public class Rest {
    final StubServer server;
    final Store s;

    Rest(StubServer server, Store store) { this.server = server; this.s = store; }

    static long now() { return System.currentTimeMillis() / 1000; }

    void register() {
        // ---- venue and locations (start path) ----
        server.route("GET", "venues/get/{id}", Auth.OPTIONAL, this::venue);
        server.route("GET", "venues/options/profileFields", Auth.PUBLIC, r -> { // a network venue asks for the same fields
            if (s.networkVenue(r.num("venue_id", s.venueId())) == null) venueOf(r.num("venue_id", s.venueId()));
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map<String, Object> f : s.profileFields) fields.add(copy(f));
            return obj("fields", fields);
        });
        server.route("GET", "locations", Auth.PUBLIC, r -> {
            Map<String, Object> other = s.networkVenue(r.num("venue_id", s.venueId()));
            if (other != null) return other.get("locations");
            venueOf(r.num("venue_id", s.venueId()));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> l : s.locations) out.add(s.locationView(l));
            return out;
        });
        server.route("GET", "locations/get/{id}", Auth.PUBLIC, r -> {
            Map<String, Object> l = find(s.locations, "location_id", r.paramId(0));
            if (l == null) throw new ApiError(404, "Location not found");
            return s.locationView(l);
        });
        server.route("GET", "workspaces", Auth.OPTIONAL, r -> {
            if (s.networkVenue(r.num("venue_id", s.venueId())) != null) return List.of();
            venueOf(r.num("venue_id", s.venueId()));
            long uid = r.userId == null ? -1 : r.userId;
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> w : s.workspaces) out.add(s.workspaceView(w, uid));
            return out;
        });
        server.route("GET", "networks/venue", Auth.OPTIONAL, r -> {
            long id = r.num("venue_id", s.venueId());
            Map<String, Object> v = s.networkVenue(id) != null ? s.venue : venueOf(id);
            if (!s.isNetwork()) throw new ApiError(404, "Network doesn't exist");
            Map<String, Object> vv = copy(v);
            List<Map<String, Object>> locs = new ArrayList<>();
            for (Map<String, Object> l : s.locations) locs.add(s.locationView(l));
            vv.put("locations", locs);
            List<Map<String, Object>> venues = new ArrayList<>(List.of(vv));
            for (Map<String, Object> other : s.networkVenues) venues.add(copy(other));
            return obj("network", obj("network_id", s.network.get("network_id"), "name", s.network.get("name"), "venues", venues));
        });

        // ---- signing in (paths chosen here; see README) ----
        server.route("POST", "auth/login", Auth.PUBLIC, this::login);
        server.route("POST", "auth/social", Auth.PUBLIC, this::social);
        server.route("POST", "auth/logout", Auth.REQUIRED, r -> {
            s.tokens.remove(r.ex.getRequestHeaders().getFirst("access_token"));
            return true;
        });
        server.route("GET", "users/statusByEmail", Auth.OPTIONAL, this::statusByEmail);
        server.route("GET", "users/getByEmail", Auth.OPTIONAL, r -> {
            Map<String, Object> u = s.userByEmail(r.need("email"));
            return obj("user", u == null ? null : s.userView(u));
        });
        server.route("POST", "members/requestAccess", Auth.OPTIONAL, this::requestAccess);
        server.route("POST", "users/registration/signup", Auth.PUBLIC, this::signup);
        server.route("POST", "users/registration/complete", Auth.PUBLIC, this::complete);
        server.route("POST", "members/mobile/exists", Auth.OPTIONAL, r -> {
            long venueId = r.num("venue_id", s.venueId());
            Map<String, Object> u = s.userByEmail(r.need("email"));
            return u != null && s.memberOf(num(u, "user_id"), venueId) != null;
        });

        // ---- after signing in ----
        server.route("GET", "users/get/{id}", Auth.REQUIRED, r -> {
            Map<String, Object> u = s.user(r.paramId(0));
            if (u == null) throw new ApiError(404, "User not found");
            return s.userView(u);
        });
        server.route("GET", "members/get/{id}", Auth.REQUIRED, r -> {
            Map<String, Object> m = s.member(r.paramId(0));
            if (m == null) throw new ApiError(404, "Member not found");
            return s.memberView(m);
        });
        server.route("GET", "members/memberships", Auth.OPTIONAL, this::memberships); // by e-mail before sign-in too (search venue)
        server.route("POST", "users/devices/store", Auth.REQUIRED, this::storeDevice);
        server.route("GET", "other/getNotifications", Auth.REQUIRED, r -> obj(
                "system_status", RestLogin.systemStatus(s, r),
                "unread_messages", s.unreadMessages(r.user()),
                "show_webview", s.alert));
        server.route("POST", "stub/settings", Auth.PUBLIC, r -> { s.settings(r.form); return true; }); // the stand-in's own settings (tests)
        server.route("GET", "payments/getPaymentMethods", Auth.REQUIRED, this::paymentMethods);
        server.route("GET", "properties/values", Auth.REQUIRED, this::properties);
        server.route("GET", "properties/display", Auth.REQUIRED, this::properties);
        server.route("POST", "properties/saveValue", Auth.REQUIRED, this::saveProperty);
    }

    Map<String, Object> venueOf(long id) {
        if (id != s.venueId()) throw new ApiError(404, "Organization not found", "No organization with id " + id);
        return s.venue;
    }

    Object venue(Req r) {
        Map<String, Object> other = s.networkVenue(r.paramId(0));
        String scope = r.get("scope", "");
        if (other != null) {
            Map<String, Object> v = copy(other);
            if (!scope.contains("locations") && !scope.contains("full")) v.remove("locations");
            if (scope.contains("plans")) v.put("plans", List.of()); // it has no plans
            return v;
        }
        Map<String, Object> v = copy(venueOf(r.paramId(0)));
        if (scope.contains("plans")) {
            List<Map<String, Object>> plans = new ArrayList<>();
            for (Map<String, Object> p : s.plans) if (num(p, "private") == 0) plans.add(s.planView(p));
            v.put("plans", plans);
        }
        if (scope.contains("locations") || scope.contains("full")) {
            List<Map<String, Object>> locs = new ArrayList<>();
            for (Map<String, Object> l : s.locations) locs.add(s.locationView(l));
            v.put("locations", locs);
        }
        return v;
    }

    // ---- signing in ----

    Map<String, Object> session(Map<String, Object> u, Req r) {
        String token = s.newToken(num(u, "user_id"));
        String push = r.get("push_token");
        if (push != null && !push.isEmpty()) u.put("push_token", push);
        return obj("access_token", token, "user", s.userView(u));
    }

    Object login(Req r) {
        String email = r.need("email");
        String password = r.get("password", "");
        Map<String, Object> u = s.userByEmail(email);
        if (u == null || num(u, "status") != 1 || str(u, "password").isEmpty() || !str(u, "password").equals(password))
            throw new ApiError(401, "Incorrect e-mail or password", "Check your e-mail and password and try again.");
        return session(u, r);
    }

    Object social(Req r) {
        String email = r.need("email");
        Map<String, Object> u = s.userByEmail(email);
        if (u == null) {
            u = newUser(email, r.get("name", ""), r.get("surname", ""), "");
        }
        if (num(u, "status") == 0) u.put("status", 1L);
        if (str(u, "name").isEmpty()) u.put("name", r.get("name", ""));
        if (str(u, "surname").isEmpty()) u.put("surname", r.get("surname", ""));
        if (str(u, "city").isEmpty()) u.put("city", r.get("city", ""));
        u.put("social_provider", r.get("provider", "linkedin"));
        return session(u, r);
    }

    Map<String, Object> newUser(String email, String name, String surname, String password) {
        long uid = s.nextId(s.users, "user_id", 500);
        Map<String, Object> u = obj("user_id", uid, "email", email.trim(), "password", password, "name", name,
                "surname", surname, "status", 1L, "phone", "", "city", "", "company", "", "title", "", "bio", "",
                "linkedin", "", "skills", new ArrayList<>(), "terms_version", "", "has_image", false);
        s.users.add(u);
        // A new user joins the organisation as a pending member, who goes through onboarding.
        s.members.add(obj("member_id", s.nextId(s.members, "member_id", 7000), "user_id", uid, "venue_id", s.venueId(),
                "status", 0L, "payment_method_exempt", 0L, "onboarding_done", 0L, "home_location_id", 0L, "admin", 0L,
                "autopayments", 0L, "list_on_directory", 0L, "anonymous_tracking", 0L, "created_timestamp", now()));
        return u;
    }

    static void checkPassword(String pw) {
        if (pw.replaceAll("\\W", "").length() < 8)
            throw new ApiError(400, "Password too short", "Use at least 8 letters or digits.");
    }

    Object signup(Req r) {
        String email = r.need("email");
        if (!email.contains("@")) throw new ApiError(400, "Invalid e-mail address");
        if (s.userByEmail(email) != null) throw new ApiError(409, "A user with this e-mail already exists");
        String pw = r.need("password");
        checkPassword(pw);
        Map<String, Object> u = newUser(email, r.get("name", ""), r.get("surname", ""), pw);
        if (r.get("status") != null) u.put("status", r.num("status", 1));
        return obj("user", s.userView(u));
    }

    Object complete(Req r) {
        Map<String, Object> u = s.userByEmail(r.need("email"));
        if (u == null) throw new ApiError(404, "User not found");
        if (num(u, "status") == 1 && !str(u, "password").isEmpty())
            throw new ApiError(409, "Registration already completed", "Sign in with your password.");
        String pw = r.need("password");
        checkPassword(pw);
        u.put("password", pw);
        u.put("name", r.get("name", str(u, "name")));
        u.put("surname", r.get("surname", str(u, "surname")));
        u.put("status", 1L);
        return obj("user", s.userView(u));
    }

    Object statusByEmail(Req r) {
        String email = r.need("email");
        long venueId = r.num("venue_id", s.venueId());
        Map<String, Object> u = s.userByEmail(email);
        Map<String, Object> m = u == null ? null : s.memberOf(num(u, "user_id"), venueId);
        Map<String, Object> req = accessRequest(email, venueId);
        return obj("email", email,
                "user_id", u == null ? -1 : num(u, "user_id"),
                "user_status", u == null ? -1 : num(u, "status"),
                "member_id", m == null ? -1 : num(m, "member_id"),
                "member_status", m == null ? -1 : num(m, "status"),
                "is_valid_organization_member", m != null && num(m, "status") != 2,
                "is_pending_user", u != null && (num(u, "status") == 0 || str(u, "password").isEmpty() && u.get("social_provider") == null),
                "requested_timestamp", req == null ? 0 : num(req, "requested_timestamp"));
    }

    Map<String, Object> accessRequest(String email, long venueId) {
        for (Map<String, Object> a : s.accessRequests)
            if (str(a, "email").equalsIgnoreCase(email) && num(a, "venue_id") == venueId) return a;
        return null;
    }

    Object requestAccess(Req r) {
        String email = r.need("email");
        long venueId = r.num("venue_id", s.venueId());
        if (s.networkVenue(venueId) == null) venueOf(venueId);
        Map<String, Object> u = s.userByEmail(email);
        if (u != null && s.memberOf(num(u, "user_id"), venueId) != null)
            throw new ApiError(409, "Already a member", "You are already a member of this organization.");
        Map<String, Object> a = accessRequest(email, venueId);
        if (a == null) {
            a = obj("email", email, "venue_id", venueId, "name", r.get("name", ""), "surname", r.get("surname", ""),
                    "requested_timestamp", now());
            s.accessRequests.add(a);
        }
        return obj("requested_timestamp", a.get("requested_timestamp"));
    }

    Object memberships(Req r) {
        String email = r.get("email");
        Map<String, Object> u = email == null ? s.user(r.user()) : s.userByEmail(email);
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> venues = new ArrayList<>(List.of(s.venue));
        if (s.isNetwork()) venues.addAll(s.networkVenues); // the network's other venues, with their own locations
        boolean includeRequested = "1".equals(r.get("requested_access"));
        for (Map<String, Object> v : venues) {
            Map<String, Object> m = u == null ? null : s.memberOf(num(u, "user_id"), num(v, "venue_id"));
            Map<String, Object> req = email == null ? null : accessRequest(email, num(v, "venue_id"));
            if (m == null && (req == null || !includeRequested)) continue;
            List<Map<String, Object>> locs = v == s.venue ? new ArrayList<>() : list(v.get("locations"));
            if (v == s.venue) for (Map<String, Object> l : s.locations) locs.add(s.locationView(l));
            out.add(obj("venue_id", v.get("venue_id"), "name", v.get("name"), "logo_url", v.get("logo_url"),
                    "member_id", m == null ? -1 : num(m, "member_id"), "member_status", m == null ? -1 : num(m, "status"),
                    "requested_timestamp", req == null ? 0 : num(req, "requested_timestamp"), "distance", 0,
                    "membership", copy(Store.map(v.get("membership"))), "custom_terms", v.get("custom_terms"),
                    "locations", locs));
        }
        return out;
    }

    Object storeDevice(Req r) {
        String deviceId = r.need("device_id");
        Map<String, Object> d = null;
        for (Map<String, Object> x : s.devices) if (str(x, "device_id").equals(deviceId)) d = x;
        if (d == null) { d = obj("device_id", deviceId); s.devices.add(d); }
        d.putAll(r.form);
        d.put("user_id", r.user());
        d.put("updated_timestamp", now());
        return obj("device_id", deviceId, "user_id", r.user());
    }

    Map<String, Object> callerMember(Req r) {
        Map<String, Object> m = s.memberOf(r.user(), s.venueId());
        if (m == null) throw new ApiError(403, "Not a member of this organization");
        return m;
    }

    Object paymentMethods(Req r) {
        Map<String, Object> me = callerMember(r);
        if (s.networkVenue(r.num("venue_id", s.venueId())) != null) return obj("payment_methods", List.of(), "autopayments", 0L); // it has no cards
        String key;
        long id;
        long autopay;
        if (r.get("org_id") != null) {
            key = "org_id";
            id = r.num("org_id", -1);
            Map<String, Object> team = find(s.teams, "organization_id", id);
            if (team == null) throw new ApiError(404, "Team not found");
            if (!s.teamsOfMember(num(me, "member_id")).contains(team)) throw new ApiError(403, "Not a member of this team");
            autopay = num(team, "autopayments");
        } else {
            key = "member_id";
            id = r.num("member_id", num(me, "member_id"));
            if (id != num(me, "member_id")) throw new ApiError(403, "Not your payment methods");
            autopay = num(me, "autopayments");
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> pm : s.paymentMethods) if (pm.containsKey(key) && num(pm, key) == id) out.add(copy(pm));
        return obj("payment_methods", out, "autopayments", autopay);
    }

    Object properties(Req r) {
        if (s.networkVenue(r.num("venue_id", s.venueId())) != null) return List.of(); // it has no properties
        long ref = r.num("reference_id", -1);
        String isPublic = r.get("is_public");
        boolean requiredOnly = "true".equals(r.get("required")) || "1".equals(r.get("required"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : s.properties) {
            if (isPublic != null && num(g, "is_public") != Long.parseLong(isPublic.equals("true") ? "1" : isPublic.equals("false") ? "0" : isPublic)) continue;
            Map<String, Object> gv = copy(g);
            List<Map<String, Object>> props = new ArrayList<>();
            for (Map<String, Object> p : list(g.get("properties"))) {
                if (requiredOnly && num(p, "is_required") != 1) continue;
                Map<String, Object> pv = copy(p);
                List<Map<String, Object>> vals = new ArrayList<>();
                for (Map<String, Object> v : s.propertyValues)
                    if (num(v, "property_id") == num(p, "property_id") && num(v, "reference_id") == ref) vals.add(copy(v));
                pv.put("values", vals);
                props.add(pv);
            }
            gv.put("properties", props);
            out.add(gv);
        }
        return out;
    }

    Object saveProperty(Req r) {
        long pid = r.num("property_id", -1);
        Map<String, Object> known = null;
        for (Map<String, Object> g : s.properties)
            for (Map<String, Object> p : list(g.get("properties"))) if (num(p, "property_id") == pid) known = p;
        if (known == null) throw new ApiError(404, "Property not found");
        List<Map<String, Object>> fresh = new ArrayList<>();
        Long ref = null;
        for (int i = 0; r.get("values[" + i + "][property_id]") != null; i++) {
            ref = r.num("values[" + i + "][reference_id]", -1);
            Map<String, Object> v = obj("property_id", pid, "reference_id", ref);
            v.put("value", r.get("values[" + i + "][value]", ""));
            if (r.get("values[" + i + "][property_option_id]") != null) {
                long oid = r.num("values[" + i + "][property_option_id]", 0);
                v.put("property_option_id", oid);
                for (Map<String, Object> o : list(known.get("options"))) if (num(o, "property_option_id") == oid) v.put("value", o.get("value"));
            }
            fresh.add(v);
        }
        if (ref == null) ref = num(callerMember(r), "member_id");
        final long refId = ref;
        s.propertyValues.removeIf(v -> num(v, "property_id") == pid && num(v, "reference_id") == refId);
        s.propertyValues.addAll(fresh);
        return true;
    }
}
