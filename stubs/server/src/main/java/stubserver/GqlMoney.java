// The stand-in replacement for the app's backend: GraphQL invoices, products, sales and account contracts.
package stubserver;

import static stubserver.Store.dbl;
import static stubserver.Store.find;
import static stubserver.Store.list;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubserver.Gql.GqlError;
import stubserver.StubServer.ApiError;

public class GqlMoney {
    final Gql g;
    final Store s;
    final RestMoney m;

    GqlMoney(Gql g, Store store) { this.g = g; this.s = store; this.m = new RestMoney(null, store); }

    void wire(RuntimeWiring.Builder w) {
        w.type("Query", b -> b
                .dataFetcher("invoices", g.locked(this::invoices))
                .dataFetcher("invoice", g.locked(env -> m.invoiceView(invoice(env))))
                .dataFetcher("invoiceDraft", g.locked(env -> m.invoiceView(draft(env, env.getArgument("member_id"), env.getArgument("team_id"), false))))
                .dataFetcher("productCollections", g.locked(this::collections))
                .dataFetcher("productCollection", g.locked(env -> collectionView(collection(env.getArgument("product_collection_id")), true)))
                .dataFetcher("products", g.locked(this::products))
                .dataFetcher("productSales", g.locked(this::sales)));
        w.type("Mutation", b -> b
                .dataFetcher("invoicePay", g.locked(env -> pay(invoice(env), env.getArgument("pm_id"))))
                .dataFetcher("invoiceDraftPay", g.locked(env -> {
                    Map<String, Object> account = env.getArgument("account");
                    Map<String, Object> d = draft(env, account.get("member_id"), account.get("team_id"), true);
                    if (d.get("state") == null) throw new GqlError("user", "There is no pending invoice to pay");
                    return pay(d, env.getArgument("pm_id"));
                }))
                .dataFetcher("invoiceSend", g.locked(this::send))
                .dataFetcher("saleCreate", g.locked(this::sale)));
        w.type("User", b -> b.dataFetcher("account_contracts", g.locked(this::contracts)));
    }

    Map<String, Object> me(DataFetchingEnvironment env) { return m.member(Gql.requireUser(env)); }

    static long id(Object o) {
        try { return o == null || String.valueOf(o).isEmpty() ? 0 : Long.parseLong(String.valueOf(o)); }
        catch (NumberFormatException e) { throw new GqlError("validation", "Not an id: " + o); }
    }

    static <T> List<T> page(List<T> all, DataFetchingEnvironment env, int defaultLimit) {
        Integer limit = env.getArgument("limit"), page = env.getArgument("page");
        int l = limit == null || limit < 1 ? defaultLimit : limit, from = ((page == null || page < 1 ? 1 : page) - 1) * l;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + l));
    }

    // ---- invoices ----

    /** The member's own invoices and those of the teams the member administers. */
    boolean visible(Map<String, Object> me, Map<String, Object> inv) {
        if (inv.containsKey("member_id")) return num(inv, "member_id") == num(me, "member_id");
        Map<String, Object> t = find(s.teams, "organization_id", num(inv, "organization_id"));
        return t != null && m.isAdmin(me, t);
    }

    Map<String, Object> invoice(DataFetchingEnvironment env) {
        Map<String, Object> inv = find(s.invoices, "invoice_id", id(env.getArgument("invoice_id")));
        if (inv == null || str(inv, "state").equals("DRAFT") || !visible(me(env), inv)) throw new GqlError("user", "Invoice not found");
        return inv;
    }

    /** include_paid lists the paid and void invoices; otherwise the unpaid ones, plus the upcoming ones with include_upcoming. */
    Object invoices(DataFetchingEnvironment env) {
        if (g.otherVenue(env.getArgument("organization_id"))) return obj("total", 0, "data", List.of()); // it has no invoices
        Map<String, Object> me = me(env);
        boolean paid = Boolean.TRUE.equals(env.getArgument("include_paid")), upcoming = Boolean.TRUE.equals(env.getArgument("include_upcoming"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> inv : s.invoices) {
            String st = str(inv, "state");
            boolean keep = paid ? st.equals("PAID") || st.equals("VOID") : st.equals("UNPAID") || upcoming && st.equals("UPCOMING");
            if (keep && visible(me, inv)) out.add(inv);
        }
        out.sort(Comparator.comparingLong((Map<String, Object> i) -> num(i, "due_timestamp")).reversed());
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> inv : page(out, env, 20)) data.add(m.invoiceView(inv));
        return obj("total", out.size(), "data", data);
    }

    /** The draft of the member (member_id) or of a team the member administers (team_id); an empty one when there is none. */
    Map<String, Object> draft(DataFetchingEnvironment env, Object memberId, Object teamId, boolean mustExist) {
        Map<String, Object> me = me(env);
        String key = id(teamId) > 0 ? "organization_id" : "member_id";
        long owner = id(teamId) > 0 ? id(teamId) : id(memberId);
        if (key.equals("organization_id")) m.adminTeam(me, owner); else m.checkOwner(me, "member_id", owner);
        Map<String, Object> d = mustExist || !g.otherVenue(env.getArgument("organization_id")) ? m.draft(key, owner, false) : null; // the other venue has no drafts
        return d != null ? d : obj(key, owner, "state", mustExist ? null : "DRAFT", "items", List.of());
    }

    Object pay(Map<String, Object> inv, Object pmId) {
        m.charge(inv, id(pmId));
        return m.invoiceView(inv);
    }

    Object send(DataFetchingEnvironment env) {
        Map<String, Object> inv = invoice(env);
        String email = env.getArgument("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new GqlError("validation", "Enter a valid e-mail address");
        List<Map<String, Object>> sent = new ArrayList<>(list(inv.get("sent")));
        sent.add(obj("email", email, "timestamp", Rest.now()));
        inv.put("sent", sent);
        return m.invoiceView(inv);
    }

    /** POST /graphql?debug=1 with no body: the pending invoice of the token's member, as the e-mailed link opens it. */
    byte[] draftByToken(String token) {
        Map<String, Object> out;
        synchronized (s) {
            Long userId = token == null ? null : s.tokens.get(token);
            Map<String, Object> me = userId == null ? null : s.memberOf(userId, s.venueId());
            Map<String, Object> d = me == null ? null : m.draft("member_id", num(me, "member_id"), false);
            if (d == null) {
                out = obj("errors", List.of(obj("message", me == null ? "Invalid access token" : "There is no pending invoice",
                        "extensions", obj("category", me == null ? "authentication" : "user"))), "data", null);
            } else {
                Map<String, Object> view = m.invoiceView(d);
                Map<String, Object> user = Store.map(Store.map(view.get("member")).get("user"));
                user.put("picture", user.get("image"));
                out = obj("data", obj("invoiceDraft", view));
            }
        }
        return Store.GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
    }

    // ---- products ----

    static Map<String, Object> image(String kind, Object id) { return obj("url", Store.base + "/static/products/" + kind + id + ".png"); }

    Map<String, Object> productView(Map<String, Object> p) {
        Map<String, Object> v = Store.copy(p);
        v.put("product_id", str(p, "product_id"));
        v.put("image", image("p", num(p, "product_id")));
        return v;
    }

    Map<String, Object> product(long id) {
        Map<String, Object> p = find(s.products, "product_id", id);
        if (p == null || Boolean.TRUE.equals(p.get("is_deleted"))) throw new GqlError("user", "Product not found");
        return p;
    }

    Map<String, Object> collection(Object id) {
        Map<String, Object> c = find(s.collections, "collection_id", id(id));
        if (c == null) throw new GqlError("user", "Collection not found");
        return c;
    }

    Map<String, Object> collectionView(Map<String, Object> c, boolean groups) {
        Map<String, Object> v = obj("product_collection_id", str(c, "collection_id"), "name", c.get("name"),
                "description", c.get("description"), "image", image("c", num(c, "collection_id")));
        List<Map<String, Object>> gs = new ArrayList<>();
        for (Map<String, Object> grp : groups ? list(c.get("product_groups")) : List.<Map<String, Object>>of()) {
            List<Map<String, Object>> ps = new ArrayList<>();
            for (Object pid : Store.values(grp.get("products"))) {
                Map<String, Object> p = find(s.products, "product_id", ((Number) pid).longValue());
                if (p != null && !Boolean.TRUE.equals(p.get("is_deleted"))) ps.add(productView(p));
            }
            gs.add(obj("name", grp.get("name"), "products", ps));
        }
        v.put("product_groups", gs);
        return v;
    }

    Object collections(DataFetchingEnvironment env) {
        g.checkOrganization(env.getArgument("organization_id"));
        me(env);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> c : page(s.collections, env, 50)) data.add(collectionView(c, false));
        return obj("total", s.collections.size(), "data", data);
    }

    Object products(DataFetchingEnvironment env) {
        g.checkOrganization(env.getArgument("organization_id"));
        me(env);
        String name = env.getArgument("name") == null ? "" : ((String) env.getArgument("name")).toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : s.products)
            if (!Boolean.TRUE.equals(p.get("is_deleted")) && str(p, "name").toLowerCase().contains(name)) found.add(p);
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> p : page(found, env, 20)) data.add(productView(p));
        return obj("total", found.size(), "data", data);
    }

    // ---- accounts and sales ----

    /** The member's own account, then one per team the member belongs to. */
    List<Map<String, Object>> contracts(Map<String, Object> me) {
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> u = s.user(num(me, "user_id"));
        out.add(obj("account", obj("account_id", str(me, "member_id"), "name", (str(u, "name") + " " + str(u, "surname")).trim(), "type", "MEMBER"), "is_admin", true));
        for (Map<String, Object> t : s.teamsOfMember(num(me, "member_id")))
            out.add(obj("account", obj("account_id", str(t, "organization_id"), "name", t.get("name"), "type", "TEAM"), "is_admin", m.isAdmin(me, t)));
        return out;
    }

    Object contracts(DataFetchingEnvironment env) {
        Map<String, Object> user = env.getSource();
        Map<String, Object> me = s.memberOf(num(user, "user_id"), s.venueId());
        return me == null ? List.of() : contracts(me);
    }

    Map<String, Object> saleView(Map<String, Object> sale) {
        Map<String, Object> p = find(s.products, "product_id", num(sale, "product_id"));
        boolean team = str(sale, "account_type").equals("TEAM");
        long accountId = sale.containsKey("account_id") ? num(sale, "account_id") : num(sale, "member_id");
        Map<String, Object> owner = team ? m.team(accountId) : s.user(num(s.member(accountId), "user_id"));
        double qty = dbl(sale, "quantity"), unit = sale.containsKey("unit_amount") ? dbl(sale, "unit_amount") : dbl(p, "unit_amount");
        double rate = sale.containsKey("tax_rate") ? dbl(sale, "tax_rate") : dbl(p, "tax_rate");
        double tax = RestMoney.round(qty * unit * rate / 100);
        return obj("product_sale_id", str(sale, "product_sale_id"), "product", productView(p),
                "account", obj("account_id", String.valueOf(accountId), "type", team ? "TEAM" : "MEMBER",
                        "name", team ? owner.get("name") : (str(owner, "name") + " " + str(owner, "surname")).trim()),
                "number", sale.containsKey("number") ? str(sale, "number") : "P-" + num(sale, "product_sale_id"),
                "name", p.get("name"), "description", p.get("description"), "notes", sale.get("notes"), "quantity", qty,
                "unit_amount", unit, "tax_rate", rate, "tax", tax, "total", RestMoney.round(qty * unit + tax),
                "created_timestamp", num(sale, "created_timestamp"));
    }

    /** The member's purchases, newest first. */
    Object sales(DataFetchingEnvironment env) {
        g.checkOrganization(env.getArgument("organization_id"));
        long memberId = num(me(env), "member_id");
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> sale : s.productSales) if (num(sale, "member_id") == memberId) mine.add(sale);
        mine.sort(Comparator.comparingLong((Map<String, Object> x) -> num(x, "created_timestamp")).reversed());
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> sale : page(mine, env, 50)) data.add(saleView(sale));
        return obj("total", mine.size(), "data", data);
    }

    /** A sale of 1 to 1000 of an available product, charged to one of the member's accounts: it goes on that account's draft invoice. */
    Object sale(DataFetchingEnvironment env) {
        g.checkOrganization(env.getArgument("organization_id"));
        Map<String, Object> me = me(env);
        int quantity = env.getArgument("quantity");
        if (quantity < 1 || quantity > 1000) throw new GqlError("validation", "The quantity must be between 1 and 1000");
        Map<String, Object> p = product(id(env.getArgument("product_id")));
        if (!Boolean.TRUE.equals(p.get("is_available"))) throw new GqlError("user", p.get("name") + " is not available at the moment");
        String accountId = env.getArgument("account_id");
        Map<String, Object> account = null;
        for (Map<String, Object> c : contracts(me)) if (str(Store.map(c.get("account")), "account_id").equals(accountId)) account = Store.map(c.get("account"));
        if (account == null) throw new ApiError(403, "You cannot charge this account");
        boolean team = str(account, "type").equals("TEAM");
        long saleId = s.nextId(s.productSales, "product_sale_id", 1400);
        Map<String, Object> sale = obj("product_sale_id", saleId, "product_id", num(p, "product_id"), "member_id", num(me, "member_id"),
                "account_type", str(account, "type"), "account_id", id(accountId), "quantity", (long) quantity, "notes", env.getArgument("notes"),
                "unit_amount", dbl(p, "unit_amount"), "tax_rate", dbl(p, "tax_rate"), "created_timestamp", Rest.now(), "number", "P-" + saleId);
        Map<String, Object> d = m.draft(team ? "organization_id" : "member_id", id(accountId), true);
        List<Map<String, Object>> items = new ArrayList<>(list(d.get("items")));
        items.add(obj("item_id", (long) items.size() + 1, "name", p.get("name"), "description", p.get("description"), "quantity", (double) quantity,
                "price", dbl(p, "unit_amount"), "tax_rate", dbl(p, "tax_rate"), "origin", "PRODUCT_SALE", "product_sale_id", saleId));
        d.put("items", items);
        sale.put("invoice_id", num(d, "invoice_id"));
        s.productSales.add(sale);
        return saleView(sale);
    }
}
