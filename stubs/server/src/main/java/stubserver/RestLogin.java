// The stand-in replacement for the app's backend: the sign-in area's calls (social sign-in page, terms),
// working on the Store.
package stubserver;

import static stubserver.Store.map;
import static stubserver.Store.num;
import static stubserver.Store.str;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Auth;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;

public class RestLogin {
    final StubServer server;
    final Store s;

    RestLogin(StubServer server, Store store) { this.server = server; this.s = store; }

    void register() {
        server.route("GET", "auth/web/social", Auth.PUBLIC, this::socialPage);
        server.route("POST", "members/terms/agree", Auth.REQUIRED, this::agreeToCustomTerms);
        server.route("POST", "users/acceptTerms", Auth.REQUIRED, this::acceptTerms);
    }

    /**
     * The social provider's sign-in page (state "venueId:provider"). Its script hands the profile
     * to the app through the web view's "Android" bridge: postMessage({info:{user:{…}}}), or
     * postError() when the user cancels.
     */
    Object socialPage(Req r) {
        String[] state = r.need("state").split(":", 2);
        if (state.length != 2 || !List.of("linkedin", "facebook").contains(state[1]))
            throw new ApiError(400, "Unknown sign-in provider");
        venueOf(StubServer.parseLong(state[0], "state"));
        String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Sign in with " + state[1] + "</title>"
                + "<script>function signIn(){var f=document.forms[0];Android.postMessage(JSON.stringify({info:{user:{"
                + "user_id:'" + state[1] + "-'+f.email.value,email:f.email.value,name:f.name.value,surname:f.surname.value,"
                + "bio:'',image:'',city:f.city.value,country:''}}}));return false;}</script></head><body>"
                + "<h1>Sign in with " + state[1] + "</h1><form onsubmit=\"return signIn()\">"
                + "<input name=\"email\" type=\"email\" placeholder=\"E-mail\" required><input name=\"name\" placeholder=\"First name\">"
                + "<input name=\"surname\" placeholder=\"Last name\"><input name=\"city\" placeholder=\"City\">"
                + "<button type=\"submit\">Allow</button><button type=\"button\" onclick=\"Android.postError()\">Cancel</button>"
                + "</form></body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void venueOf(long id) {
        if (id != s.venueId()) throw new ApiError(404, "Organization not found", "No organization with id " + id);
    }

    /** The caller's member accepts the venue's custom terms. */
    Object agreeToCustomTerms(Req r) {
        long venueId = r.num("venue_id", s.venueId());
        venueOf(venueId);
        Map<String, Object> m = s.memberOf(r.user(), venueId);
        if (m == null || num(m, "member_id") != r.num("member_id", -1))
            throw new ApiError(403, "Not your membership");
        if (num(map(s.venue.get("custom_terms")), "require_custom_terms") != 1)
            throw new ApiError(400, "This organization has no custom terms");
        m.put("custom_terms_agreed_timestamp", Rest.now());
        return true;
    }

    /** The caller accepts the current terms of service; only the version in force is accepted. */
    Object acceptTerms(Req r) {
        String version = r.need("terms_version");
        if (!version.equals(str(s.venue, "terms_version")))
            throw new ApiError(400, "Not the current terms", "The terms in force are version " + str(s.venue, "terms_version") + ".");
        s.user(r.user()).put("terms_version", version);
        return true;
    }

    /**
     * "available", or "upgrade_required" when the device (device_id, as stored by
     * users/devices/store) runs an app version older than the venue's app_config.min_app_version.
     */
    static String systemStatus(Store s, Req r) {
        String min = str(map(s.venue.get("app_config")), "min_app_version");
        for (Map<String, Object> d : s.devices)
            if (str(d, "device_id").equals(r.get("device_id")) && olderThan(str(d, "app_version"), min)) return "upgrade_required";
        return "available";
    }

    /** Compares dotted numbers ("5.9.1" < "5.12"); an unknown version counts as current. */
    static boolean olderThan(String version, String min) {
        String[] a = version.trim().split("[^0-9]+"), b = min.trim().split("[^0-9]+");
        if (version.isBlank() || min.isBlank() || a.length == 0 || a[0].isEmpty()) return false;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0, y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }
}
