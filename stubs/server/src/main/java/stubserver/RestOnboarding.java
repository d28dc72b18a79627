// The stand-in replacement for the app's backend: how a pending member finishes onboarding.
package stubserver;

import static stubserver.Store.list;
import static stubserver.Store.map;
import static stubserver.Store.num;
import static stubserver.Store.obj;

import java.util.Map;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Auth;
import stubserver.StubServer.Req;

public class RestOnboarding {
    final StubServer server;
    final Store s;

    RestOnboarding(StubServer server, Store store) { this.server = server; this.s = store; }

    /**
     * plans/members/selfSubscribe is the last step of a pending member's onboarding, with or without
     * a plan. With a plan_id it hands the plan purchase to RestMoney.
     */
    void register() {
        server.route("POST", "plans/members/selfSubscribe", Auth.REQUIRED, this::selfSubscribe);
    }

    Object selfSubscribe(Req r) {
        Map<String, Object> me = s.memberOf(r.user(), s.venueId());
        if (me == null) throw new ApiError(403, "Not a member of this organization");
        if (r.num("member_id", -1) != num(me, "member_id")) throw new ApiError(403, "Not your account");
        Map<String, Object> membership = map(s.venue.get("membership"));
        boolean pending = num(me, "status") == 0;
        if (pending && num(membership, "require_payment_method") == 1 && num(membership, "disable_payments") == 0
                && num(me, "payment_method_exempt") == 0 && !hasCard(me))
            throw new ApiError(409, "A payment method is required", "Add a card to finish joining.");
        Object answer = obj("invoice", null);
        if (r.get("plan_id") != null) {
            answer = new RestMoney(server, s).selfSubscribe(r);
        } else if (pending && num(membership, "require_member_plan") == 1 && !hasPlan(me)) {
            throw new ApiError(409, "A plan is required", "Choose a plan to finish joining.");
        }
        if (pending) {
            me.put("status", 1L);
            me.put("onboarding_done", 1L);
        }
        return answer;
    }

    /** A card of the member's own, or of a team the member administers. */
    boolean hasCard(Map<String, Object> member) {
        for (Map<String, Object> pm : s.paymentMethods) {
            if (pm.containsKey("member_id") && num(pm, "member_id") == num(member, "member_id")) return true;
            for (Map<String, Object> t : s.teamsOfMember(num(member, "member_id")))
                for (Map<String, Object> p : list(t.get("people")))
                    if (pm.containsKey("org_id") && num(pm, "org_id") == num(t, "organization_id")
                            && num(p, "member_id") == num(member, "member_id") && num(p, "admin") == 1) return true;
        }
        return false;
    }

    /** A plan of the member's own, or an accepted plan of one of the member's teams. */
    boolean hasPlan(Map<String, Object> member) {
        for (Map<String, Object> mp : s.memberPlans) {
            if (mp.containsKey("member_id") && num(mp, "member_id") == num(member, "member_id")) return true;
            for (Map<String, Object> t : s.teamsOfMember(num(member, "member_id")))
                if (mp.containsKey("org_id") && num(mp, "org_id") == num(t, "organization_id") && num(mp, "status") == 1) return true;
        }
        return false;
    }
}
