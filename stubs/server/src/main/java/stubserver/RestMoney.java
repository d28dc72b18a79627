// The stand-in replacement for the app's backend: payment methods, the card page, plans and the
// billing rules (invoice totals, charges, drafts) that the GraphQL invoice calls share.
package stubserver;

import static stubserver.Store.copy;
import static stubserver.Store.dbl;
import static stubserver.Store.find;
import static stubserver.Store.list;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Auth;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;

public class RestMoney {
    /** The card vault of the stand-in payment provider: one-time token -> card details. */
    static final Map<String, Map<String, Object>> VAULT = new HashMap<>();

    final StubServer server;
    final Store s;

    RestMoney(StubServer server, Store store) { this.server = server; this.s = store; }

    void register() {
        server.route("POST", "payments/tokenize", Auth.PUBLIC, this::tokenize);
        server.route("GET", "payments/webview", Auth.PUBLIC, this::cardPage);
        server.route("POST", "payments/add", Auth.REQUIRED, this::addCard);
        server.route("POST", "payments/update", Auth.REQUIRED, r -> {
            Map<String, Object> pm = ownCard(r);
            for (Map<String, Object> c : cardsOf(pm)) c.put("is_default", c == pm ? 1L : 0L);
            return true;
        });
        server.route("POST", "payments/delete", Auth.REQUIRED, r -> {
            Map<String, Object> pm = ownCard(r);
            s.paymentMethods.remove(pm);
            List<Map<String, Object>> rest = cardsOf(pm);
            if (num(pm, "is_default") == 1 && !rest.isEmpty()) rest.get(0).put("is_default", 1L);
            return true;
        });
        server.route("POST", "members/setAutoPayment", Auth.REQUIRED, r -> setAutoPayment(r, false));
        server.route("POST", "organizations/setAutoPayment", Auth.REQUIRED, r -> setAutoPayment(r, true));
        server.route("POST", "plans/members/getPrice", Auth.REQUIRED, r -> obj("invoice", restInvoice(planInvoice(r, false))));
        server.route("POST", "plans/members/{answer}", Auth.REQUIRED, r -> answerPlan(r, "member_id", member(r.user())));
        server.route("POST", "plans/organizations/{answer}", Auth.REQUIRED, r -> {
            long teamId = r.num("org_id", -1);
            adminTeam(member(r.user()), teamId);
            return answerPlan(r, "org_id", obj("org_id", teamId));
        });
        server.route("GET", "members/bookings/bestPlan", Auth.REQUIRED, this::bestPlan);
    }

    // ---- who is asking ----

    Map<String, Object> member(long userId) {
        Map<String, Object> m = s.memberOf(userId, s.venueId());
        if (m == null) throw new ApiError(403, "Not a member of this organization");
        return m;
    }

    Map<String, Object> team(long teamId) {
        Map<String, Object> t = find(s.teams, "organization_id", teamId);
        if (t == null) throw new ApiError(404, "Team not found");
        return t;
    }

    boolean isAdmin(Map<String, Object> member, Map<String, Object> team) {
        for (Map<String, Object> p : list(team.get("people")))
            if (num(p, "member_id") == num(member, "member_id") && num(p, "admin") == 1) return true;
        return false;
    }

    Map<String, Object> adminTeam(Map<String, Object> member, long teamId) {
        Map<String, Object> t = team(teamId);
        if (!isAdmin(member, t)) throw new ApiError(403, "Only a team administrator can do this");
        return t;
    }

    /** The member's own id, or a team the member administers: the accounts whose cards and invoices they manage. */
    void checkOwner(Map<String, Object> member, String key, long id) {
        if (key.equals("member_id")) {
            if (id != num(member, "member_id")) throw new ApiError(403, "Not your account");
        } else {
            adminTeam(member, id);
        }
    }

    // ---- cards ----

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The provider's tokenizer: a valid, unexpired card number gives a one-time token. */
    Object tokenize(Req r) {
        String number = r.need("card_number").replaceAll("[ -]", "");
        if (!number.matches("\\d{13,19}") || !luhn(number)) throw new ApiError(400, "Invalid card number");
        long month = r.num("exp_month", 0), year = r.num("exp_year", 0);
        if (month < 1 || month > 12 || YearMonth.of((int) year, (int) month).isBefore(YearMonth.now())) throw new ApiError(400, "Card expired");
        // Only the first digit picks the brand here, so every number starting with 3 is labelled
        // American Express and every one starting with 5 MasterCard. Real card numbering splits
        // these by longer prefixes: 3 also covers JCB and Diners Club, and MasterCard also issues
        // numbers starting with 2.
        String brand = number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "American Express" : "Card";
        String token = "tok_" + UUID.randomUUID().toString().replace("-", "");
        VAULT.put(token, obj("type_name", brand, "last4", number.substring(number.length() - 4), "exp_month", month, "exp_year", year));
        return obj("token", token);
    }

    /** The provider's card page: a form whose script tokenizes the card and hands the token to the app. */
    Object cardPage(Req r) {
        String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Add a card</title></head><body>"
                + "<form id=\"f\"><input name=\"card_number\" placeholder=\"Card number\"><input name=\"exp_month\" placeholder=\"MM\">"
                + "<input name=\"exp_year\" placeholder=\"YYYY\"><button>Add card</button></form><script>"
                + "var q=new URLSearchParams(location.search);"
                + "function tokenize(){return fetch('/api/payments/tokenize/',{method:'POST',body:new URLSearchParams(new FormData(document.getElementById('f')))})"
                + ".then(function(r){return r.json()}).then(function(j){if(!j.response)throw j.status.message;return j.response.token})}"
                + "document.getElementById('f').onsubmit=function(e){e.preventDefault();tokenize().then(function(t){Spreedly.paymentMethodTokenized(t)},"
                + "function(m){Spreedly.paymentMethodFailed(String(m))})};"
                + "function submitPaymentForm(type){tokenize().then(function(t){var b=new URLSearchParams(q);b.set('token_id',t);b.set('processor_id','1');"
                + "b.set('type_id','1');return fetch('/api/payments/add/',{method:'POST',headers:{'access_token':q.get('access_token')},body:b})})"
                + ".then(function(r){if(!r.ok)throw r;Android.finishedAddingPaymentMethod()},function(){Android.failedAddingPaymentMethod()})}"
                + "</script></body></html>";
        return new Raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    Object addCard(Req r) {
        Map<String, Object> me = member(r.user());
        String key = r.get("org_id") != null ? "org_id" : "member_id";
        long owner = r.num(key, -1);
        checkOwner(me, key, owner);
        Map<String, Object> card = VAULT.remove(r.need("token_id"));
        if (card == null) throw new ApiError(400, "Invalid payment method token", "Enter the card again.");
        Map<String, Object> pm = obj("pm_id", s.nextId(s.paymentMethods, "pm_id", 1600), key, owner,
                "processor_id", r.num("processor_id", 1), "type_id", r.num("type_id", 1), "verified", 1L);
        pm.putAll(card);
        pm.put("is_default", cardsOf(pm).isEmpty() ? 1L : 0L);
        s.paymentMethods.add(pm);
        return copy(pm);
    }

    /** The other cards of the same member or team as pm. */
    List<Map<String, Object>> cardsOf(Map<String, Object> pm) {
        String key = pm.containsKey("org_id") ? "org_id" : "member_id";
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : s.paymentMethods) if (c.containsKey(key) && num(c, key) == num(pm, key)) out.add(c);
        return out;
    }

    Map<String, Object> ownCard(Req r) {
        Map<String, Object> pm = find(s.paymentMethods, "pm_id", r.num("pm_id", -1));
        if (pm == null) throw new ApiError(404, "Payment method not found");
        checkOwner(member(r.user()), pm.containsKey("org_id") ? "org_id" : "member_id", num(pm, pm.containsKey("org_id") ? "org_id" : "member_id"));
        return pm;
    }

    Object setAutoPayment(Req r, boolean team) {
        Map<String, Object> me = member(r.user());
        Map<String, Object> account = team ? adminTeam(me, r.num("org_id", -1)) : me;
        if (!team) checkOwner(me, "member_id", r.num("member_id", -1));
        account.put("autopayments", r.num("autopayments", 0) == 1 ? 1L : 0L);
        return true;
    }

    // ---- invoices: totals, state, charges ----

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    double rate(Map<String, Object> item) { return item.containsKey("tax_rate") ? dbl(item, "tax_rate") : dbl(s.venue, "tax_rate"); }

    double subtotal(Map<String, Object> inv) {
        double sum = 0;
        for (Map<String, Object> i : list(inv.get("items"))) sum += dbl(i, "quantity") * dbl(i, "price");
        return round(sum);
    }

    double tax(Map<String, Object> inv) {
        double sum = 0;
        for (Map<String, Object> i : list(inv.get("items"))) sum += dbl(i, "quantity") * dbl(i, "price") * rate(i) / 100;
        return round(sum);
    }

    double paid(Map<String, Object> inv) {
        double sum = 0;
        for (Map<String, Object> p : list(inv.get("payments"))) sum += dbl(p, "amount");
        return round(sum);
    }

    /** Nothing is left to pay on a paid or void invoice. */
    double balance(Map<String, Object> inv) {
        return str(inv, "state").equals("PAID") || str(inv, "state").equals("VOID") ? 0 : round(subtotal(inv) + tax(inv) - paid(inv));
    }

    /** An invoice as the GraphQL Invoice type reads it. */
    Map<String, Object> invoiceView(Map<String, Object> inv) {
        String state = str(inv, "state");
        boolean draft = state.equals("DRAFT"), open = state.equals("UNPAID");
        // Due through its due date (venue time): a subscription invoice due today is not overdue yet.
        long today = s.epoch(LocalDate.now(s.zone), "00:00"), due = draft && inv.get("number") == null ? LocalDate.now(s.zone).plusMonths(1)
                .withDayOfMonth((int) num(s.venue, "billing_date")).atStartOfDay(s.zone).toEpochSecond() : num(inv, "due_timestamp");
        Map<String, Object> v = obj("invoice_id", draft ? "0" : str(inv, "invoice_id"), "number", inv.get("number"),
                "created_timestamp", num(inv, "created_timestamp"), "due_timestamp", due,
                "paid_timestamp", state.equals("PAID") ? num(inv, "paid_timestamp") : null,
                "is_payable", (open || draft || state.equals("UPCOMING")) && balance(inv) > 0, "is_due", open && due >= today,
                "is_paid", state.equals("PAID"), "is_void", state.equals("VOID"), "is_overdue", open && due < today,
                "is_upcoming", draft || state.equals("UPCOMING"), "is_processing", false,
                "subtotal", subtotal(inv), "tax", tax(inv), "total", round(subtotal(inv) + tax(inv)), "balance", balance(inv),
                "notes", inv.get("notes"));
        if (inv.containsKey("member_id")) {
            Map<String, Object> m = s.member(num(inv, "member_id"));
            Map<String, Object> u = m == null ? null : s.user(num(m, "user_id"));
            v.put("member", obj("member_id", num(inv, "member_id"), "user", u == null ? null : s.userView(u)));
        }
        if (inv.containsKey("organization_id")) v.put("team", obj("team_id", str(inv, "organization_id"), "name", str(team(num(inv, "organization_id")), "name")));
        v.put("organization", obj("organization_id", str(s.venue, "venue_id"), "name", s.venue.get("name"), "currency", s.venue.get("currency"),
                "currency_symbol", s.venue.get("currency_symbol"), "payment_instructions", s.venue.get("payment_instructions"),
                "billing", obj("tax_number", s.venue.get("tax_number"))));
        List<Map<String, Object>> items = new ArrayList<>();
        Map<Double, double[]> taxes = new HashMap<>();
        for (Map<String, Object> i : list(inv.get("items"))) {
            double sub = round(dbl(i, "quantity") * dbl(i, "price"));
            items.add(obj("item_id", str(i, "item_id"), "name", i.get("name"), "description", i.get("description"), "quantity", dbl(i, "quantity"),
                    "price", dbl(i, "price"), "subtotal", sub, "origin", obj("type", str(i, "origin").isEmpty() ? "CUSTOM" : str(i, "origin"))));
            double[] t = taxes.computeIfAbsent(rate(i), k -> new double[2]);
            t[0] += sub * rate(i) / 100;
            t[1] += sub;
        }
        v.put("items", items);
        List<Map<String, Object>> summary = new ArrayList<>();
        taxes.forEach((rate, t) -> summary.add(obj("tax_rate", rate, "total_tax", round(t[0]), "total_amount", round(t[1]))));
        v.put("tax_summary", summary);
        List<Map<String, Object>> transactions = new ArrayList<>();
        for (Map<String, Object> p : list(inv.get("payments")))
            transactions.add(obj("description", "Payment " + str(p, "card"), "type", "PAYMENT", "total", -dbl(p, "amount")));
        v.put("transaction_summary", transactions);
        return v;
    }

    /** The draft (the account's open invoice of current charges), made when first needed. */
    Map<String, Object> draft(String key, long id, boolean create) {
        for (Map<String, Object> inv : s.invoices)
            if (str(inv, "state").equals("DRAFT") && inv.containsKey(key) && num(inv, key) == id) return inv;
        if (!create) return null;
        Map<String, Object> inv = obj("invoice_id", s.nextId(s.invoices, "invoice_id", 1500), "number", null, key, id,
                "created_timestamp", 0L, "due_timestamp", 0L, "paid_timestamp", 0L, "state", "DRAFT", "items", new ArrayList<>());
        s.invoices.add(inv);
        return inv;
    }

    /** Charges the balance to a card of the invoice's own account; the stand-in declines expired, unverified and test-decline cards. */
    void charge(Map<String, Object> inv, long pmId) {
        String state = str(inv, "state");
        if (state.equals("PAID") || state.equals("VOID")) throw new ApiError(409, "This invoice is already " + state.toLowerCase());
        double amount = balance(inv);
        if (amount <= 0) throw new ApiError(400, "Nothing to pay on this invoice");
        Map<String, Object> pm = find(s.paymentMethods, "pm_id", pmId);
        String key = inv.containsKey("organization_id") ? "org_id" : "member_id";
        long owner = num(inv, key.equals("org_id") ? "organization_id" : "member_id");
        if (pm == null || !pm.containsKey(key) || num(pm, key) != owner) throw new ApiError(400, "This card cannot pay this invoice");
        if (num(pm, "verified") != 1) throw new ApiError(402, "Card declined: this payment method is not verified.");
        if (YearMonth.of((int) num(pm, "exp_year"), (int) num(pm, "exp_month")).isBefore(YearMonth.now()))
            throw new ApiError(402, "Card declined: the card has expired.");
        if (str(pm, "last4").equals("0002")) throw new ApiError(402, "Card declined: your card was declined.");
        if (inv.get("number") == null) {
            long now = Rest.now();
            inv.put("number", "INV-" + num(inv, "invoice_id"));
            if (num(inv, "due_timestamp") == 0) inv.put("due_timestamp", now);
        }
        if (num(inv, "created_timestamp") == 0) inv.put("created_timestamp", Rest.now());
        List<Map<String, Object>> payments = new ArrayList<>(list(inv.get("payments")));
        payments.add(obj("pm_id", pmId, "amount", amount, "timestamp", Rest.now(), "card", str(pm, "type_name") + " ending " + str(pm, "last4")));
        inv.put("payments", payments);
        inv.put("state", "PAID");
        inv.put("paid_timestamp", Rest.now());
    }

    // ---- plans ----

    Map<String, Object> publicPlan(Req r) {
        Map<String, Object> plan = find(s.plans, "plan_id", r.num("plan_id", -1));
        if (plan == null || num(plan, "private") != 0) throw new ApiError(404, "Plan not found");
        return plan;
    }

    long day(String yyyyMMdd) {
        try { return s.epoch(LocalDate.parse(yyyyMMdd), "00:00"); }
        catch (Exception e) { throw new ApiError(400, "Invalid date: " + yyyyMMdd); }
    }

    /** The invoice a subscription gives: the plan's price plus its setup fee and deposit, due on the start date. */
    Map<String, Object> planInvoice(Req r, boolean store) {
        Map<String, Object> me = member(r.user());
        checkOwner(me, "member_id", r.num("member_id", -1));
        Map<String, Object> plan = publicPlan(r);
        long start = day(r.need("start_date"));
        if (start < s.epoch(LocalDate.now(s.zone), "00:00")) throw new ApiError(400, "The start date is in the past");
        boolean noEnd = !"false".equals(r.get("no_end", "true")) && !"0".equals(r.get("no_end"));
        long end = noEnd ? 0 : day(r.need("end_date"));
        if (!noEnd && end <= start) throw new ApiError(400, "The end date must be after the start date");
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(obj("item_id", 1L, "name", plan.get("name"), "description", plan.get("period"), "quantity", 1.0, "price", dbl(plan, "price"), "origin", "SUBSCRIPTION"));
        if (dbl(plan, "setup_fee") > 0) items.add(obj("item_id", 2L, "name", plan.get("name"), "description", "Setup fee", "quantity", 1.0, "price", dbl(plan, "setup_fee"), "origin", "SUBSCRIPTION_SETUP"));
        if (dbl(plan, "deposit") > 0) items.add(obj("item_id", 3L, "name", plan.get("name"), "description", "Deposit", "quantity", 1.0, "price", dbl(plan, "deposit"), "origin", "SUBSCRIPTION_DEPOSIT"));
        Map<String, Object> inv = obj("invoice_id", store ? s.nextId(s.invoices, "invoice_id", 1500) : -1L, "member_id", num(me, "member_id"),
                "created_timestamp", Rest.now(), "due_timestamp", start, "paid_timestamp", 0L, "state", "UNPAID", "items", items,
                "setup_fee", dbl(plan, "setup_fee"), "deposit", dbl(plan, "deposit"));
        if (store) {
            inv.put("number", "INV-" + num(inv, "invoice_id"));
            s.invoices.add(inv);
            s.memberPlans.add(obj("mp_id", s.nextId(s.memberPlans, "mp_id", 3000), "plan_id", plan.get("plan_id"), "member_id", num(me, "member_id"),
                    "status", 1L, "start_timestamp", start, "end_timestamp", end, "usage", obj("used", 0L, "remaining", plan.get("credit"))));
        }
        return inv;
    }

    /** An invoice as the REST plan calls give it (dataModels.Invoice): the plan's own figures; the setup fee and deposit beside them. */
    Map<String, Object> restInvoice(Map<String, Object> inv) {
        Map<String, Object> plan = list(inv.get("items")).get(0);
        return obj("invoice_id", num(inv, "invoice_id"), "number", inv.get("number"), "description", plan.get("name"),
                "currency_symbol", s.venue.get("currency_symbol"), "subtotal", dbl(plan, "price"), "tax", round(dbl(plan, "price") * rate(plan) / 100), "tax_rate", rate(plan),
                "total", round(dbl(plan, "price") * (1 + rate(plan) / 100)), "setup_fee", dbl(inv, "setup_fee"), "deposit", dbl(inv, "deposit"));
    }

    Object selfSubscribe(Req r) {
        if (r.get("plan_id") == null) throw new ApiError(400, "Missing parameter: plan_id");
        Map<String, Object> inv = planInvoice(r, true);
        return obj("invoice", balance(inv) > 0 ? restInvoice(inv) : null);
    }

    /** Accepts or declines a plan offered to the member or team (status 2 pending -> 1 accepted or 3 declined). */
    Object answerPlan(Req r, String key, Map<String, Object> account) {
        String answer = r.param(0);
        if (!answer.equals("accept") && !answer.equals("decline")) throw new ApiError(404, "No such call: plans/" + answer);
        if (key.equals("member_id")) checkOwner(account, key, r.num("member_id", -1));
        long planId = r.num("plan_id", -1);
        for (Map<String, Object> mp : s.memberPlans) {
            if (mp.containsKey(key) && num(mp, key) == num(account, key) && num(mp, "plan_id") == planId && num(mp, "status") == 2) {
                mp.put("status", answer.equals("accept") ? 1L : 3L);
                return true;
            }
        }
        throw new ApiError(404, "No pending plan to " + answer);
    }

    /** The member's accepted plan covering the workspace's kind of space, if any. */
    Object bestPlan(Req r) {
        Map<String, Object> me = member(r.user());
        checkOwner(me, "member_id", r.num("member_id", -1));
        Map<String, Object> ws = find(s.workspaces, "resource_id", r.num("ws_id", -1));
        if (ws == null) throw new ApiError(404, "Workspace not found");
        for (Map<String, Object> mp : s.memberPlans) {
            Map<String, Object> plan = find(s.plans, "plan_id", num(mp, "plan_id"));
            if (plan != null && num(mp, "member_id") == num(me, "member_id") && num(mp, "status") == 1
                    && str(plan, "workspace_type").equalsIgnoreCase(str(ws, "booked_as"))) return obj("plan", s.memberPlanView(mp));
        }
        return obj("plan", null);
    }
}
