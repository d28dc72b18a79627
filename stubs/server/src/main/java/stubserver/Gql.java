// The stand-in replacement for the app's backend: /graphql, graphql-java over schema.sdl and the Store.
package stubserver;

import static stubserver.Store.dbl;
import static stubserver.Store.find;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;

import com.google.gson.reflect.TypeToken;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public class Gql {
    /** A GraphQL error with the app's extensions.category (validation, graphql, internal, schema,
     *  authentication, authorization, booking, user) and any extra extension fields. */
    static class GqlError extends RuntimeException {
        /**
         * The exception handler writes this into extensions.category and then merges extra on top,
         * so a "category" key inside extra would replace it.
         */
        final String category;
        final Map<String, Object> extra;
        GqlError(String category, String message) { this(category, message, Map.of()); }
        GqlError(String category, String message, Map<String, Object> extra) {
            super(message); this.category = category; this.extra = extra;
        }
    }

    /**
     * The shared in-memory data, and also the monitor that locked() and execute synchronise on.
     */
    final Store s;
    final GraphQL graphql;
    final GqlMoney money;

    Gql(Store store, String schemaText) {
        this.s = store;
        TypeDefinitionRegistry registry = new SchemaParser().parse(schemaText);
        // The money, booking and people modules add their own type wiring to this same builder, so
        // all of them must run before wiring.build() below, or their fetchers are left out of the
        // schema.
        RuntimeWiring.Builder wiring = RuntimeWiring.newRuntimeWiring();
        (money = new GqlMoney(this, store)).wire(wiring);
        // Each root Query fetcher is wrapped in locked(); "me" throws the authentication error for
        // an anonymous caller before it reads the store.
        wiring.type("Query", b -> b
                .dataFetcher("resourceFilters", locked(this::resourceFilters))
                .dataFetcher("resourceAvailabilityGroups", locked(this::availabilityGroups))
                .dataFetcher("appCanvases", locked(this::appCanvases))
                .dataFetcher("contentGroups", locked(env -> RestHome.contentGroups(this, env)))
                .dataFetcher("me", locked(env -> obj("user", s.userView(s.user(requireUser(env)))))));
        // Interfaces need a type resolver for the schema to load: a ContentGroup map names its
        // concrete type (ContentGroupActions, ContentGroupArticles, ...) in "__typename".
        wiring.type("ContentGroup", b -> b.typeResolver(env ->
                env.getSchema().getObjectType(String.valueOf(((Map<?, ?>) env.getObject()).get("__typename")))));
        new GqlBookings(this, store).wire(wiring);
        RestPeople.wire(wiring, this);
        GraphQLSchema schema = new SchemaGenerator().makeExecutableSchema(registry, wiring.build());
        // Turns every exception a fetcher throws into one GraphQL error whose extensions always
        // carry a category, so clients can branch on it in the same way as on the errors execute()
        // adds itself.
        DataFetcherExceptionHandler handler = params -> {
            Throwable t = params.getException();
            // Failures from fetchers that return futures arrive wrapped in CompletionException;
            // unwrapping lets the instanceof checks below see the real exception.
            if (t instanceof java.util.concurrent.CompletionException && t.getCause() != null) t = t.getCause();
            Map<String, Object> ext = new LinkedHashMap<>();
            String message;
            if (t instanceof GqlError g) {
                ext.put("category", g.category);
                ext.putAll(g.extra);
                message = g.getMessage();
            } else if (t instanceof StubServer.ApiError a) {
                // REST-style errors map by HTTP code: 401 gives authentication, 403 gives
                // authorization, and any other code, for example 404 or 422, gives user.
                ext.put("category", a.code == 401 ? "authentication" : a.code == 403 ? "authorization" : "user");
                message = a.getMessage();
            } else {
                // Anything unexpected is printed and reported as internal, with the exception's
                // toString in the message.
                t.printStackTrace();
                ext.put("category", "internal");
                message = "Internal error: " + t;
            }
            var error = GraphqlErrorBuilder.newError(params.getDataFetchingEnvironment())
                    .message(message).extensions(ext).build();
            return CompletableFuture.completedFuture(DataFetcherExceptionHandlerResult.newResult(error).build());
        };
        // The handler applies to every fetcher in the schema, including those wired by the other
        // modules.
        graphql = GraphQL.newGraphQL(schema).defaultDataFetcherExceptionHandler(handler).build();
    }

    /** Data fetchers run under the store's lock, like the REST calls. */
    <T> DataFetcher<T> locked(DataFetcher<T> f) {
        // Only the synchronous f.get call holds the lock, so fetchers and lock-holding REST
        // handlers never touch the store at the same time.
        return env -> { synchronized (s) { return f.get(env); } };
    }

    byte[] execute(String body, String token, Map<String, String> query) {
        // An empty body with a "debug" query parameter skips GraphQL and the token check, and
        // returns the money module's draft for that token as raw bytes.
        if (body.isBlank() && query.containsKey("debug")) return money.draftByToken(token);
        // A blank body becomes an empty map, which then falls through to the "No query" error
        // below.
        Map<String, Object> req = body.isBlank() ? Map.of()
                : Store.GSON.fromJson(body, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        Long userId;
        // A null or empty token means an anonymous call; the token map is read under the store's
        // lock.
        synchronized (s) { userId = token == null || token.isEmpty() ? null : s.tokens.get(token); }
        Map<String, Object> out;
        // A token that is present but unknown rejects the whole request before any query runs,
        // even when the query itself needs no user.
        if (token != null && !token.isEmpty() && userId == null) {
            out = obj("errors", List.of(obj("message", "Invalid access token",
                    "extensions", obj("category", "authentication"))), "data", null);
        } else if (req.get("query") == null) {
            out = obj("errors", List.of(obj("message", "No query in the request body",
                    "extensions", obj("category", "graphql"))), "data", null);
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> vars = req.get("variables") instanceof Map ? (Map<String, Object>) req.get("variables") : Map.of();
            Map<String, Object> ctx = new LinkedHashMap<>();
            // userId is only put in the context when signed in, so user(env) gives null for
            // anonymous calls.
            if (userId != null) ctx.put("userId", userId);
            ExecutionInput in = ExecutionInput.newExecutionInput()
                    .query((String) req.get("query"))
                    .operationName((String) req.get("operationName"))
                    .variables(vars)
                    .graphQLContext(ctx)
                    .build();
            ExecutionResult result = graphql.execute(in);
            out = result.toSpecification();
            // The specification map can come back without a "data" key, for example on a parse
            // error, and clients here expect the key to be there, as null.
            if (!out.containsKey("data")) out.put("data", null);
            // Errors graphql-java raises itself (syntax, unknown fields, bad variables) get a category too.
            Object errs = out.get("errors");
            if (errs instanceof List<?> list) {
                List<Object> fixed = new ArrayList<>();
                for (Object e : list) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> em = new LinkedHashMap<>((Map<String, Object>) e);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> ext = em.get("extensions") instanceof Map
                            ? new LinkedHashMap<>((Map<String, Object>) em.get("extensions")) : new LinkedHashMap<>();
                    if (!ext.containsKey("category")) {
                        String cls = String.valueOf(ext.get("classification"));
                        // A validation-classified error whose message mentions "Variable" counts
                        // as validation; every other error without a category, such as a syntax
                        // error or an unknown field, counts as graphql.
                        ext.put("category", cls.contains("Validation") && str(em, "message").contains("Variable") ? "validation" : "graphql");
                    }
                    em.put("extensions", ext);
                    fixed.add(em);
                }
                out.put("errors", fixed);
            }
        }
        // Every outcome is returned as a JSON body; the HTTP status is not chosen here.
        return Store.GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
    }

    static Long user(DataFetchingEnvironment env) {
        // Null when the request came without a token.
        return env.getGraphQlContext().get("userId");
    }

    static long requireUser(DataFetchingEnvironment env) {
        Long u = user(env);
        // Thrown here, this becomes an error with category authentication through the exception
        // handler.
        if (u == null) throw new GqlError("authentication", "Please sign in.");
        return u;
    }

    void checkOrganization(Object id) {
        // The comparison uses string forms, so "12" and 12 both match venue 12; a null id never
        // matches.
        if (id == null || !String.valueOf(id).equals(String.valueOf(s.venueId())))
            throw new GqlError("user", "Organization not found");
    }

    /** Checks the organisation; true for the network's other venue, whose calls answer from its own data (network.json). */
    boolean otherVenue(Object id) {
        // Only strings of 1 to 18 digits are parsed, which keeps Long.parseLong within range; any
        // other id goes on to checkOrganization and throws unless it equals this venue's id.
        if (String.valueOf(id).matches("\\d{1,18}") && s.networkVenue(Long.parseLong(String.valueOf(id))) != null) return true;
        checkOrganization(id);
        return false;
    }

    static List<Long> ids(Object o) {
        List<Long> out = new ArrayList<>();
        // Anything that is not a collection gives an empty list, and null elements are skipped;
        // every other element is parsed from its string form, so it must be an integer string.
        if (o instanceof Collection<?> c) for (Object x : c) if (x != null) out.add(Long.parseLong(String.valueOf(x)));
        return out;
    }

    // ---- canvases ----

    Object appCanvases(DataFetchingEnvironment env) {
        // The other venue gets an empty list; any other id must pass checkOrganization.
        if (otherVenue(env.getArgument("organization_id"))) return List.of(); // it has no canvases
        Long uid = user(env);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : s.canvases) {
            Map<String, Object> v = Store.copy(c);
            // Each canvas is copied before these fields are added, so the stored entries stay
            // unchanged; for example, canvas 7 and user 42 give "canvas-7-u42", and an anonymous
            // caller gets null.
            v.put("personal_token", uid == null ? null : "canvas-" + c.get("canvas_id") + "-u" + uid);
            v.put("app", obj("client_id", c.get("client_id")));
            out.add(v);
        }
        return out;
    }

    // ---- resources ----

    List<Map<String, Object>> resources(Object locationId, Object bookedAs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> w : s.workspaces) {
            // A null locationId or bookedAs means that filter is off.
            if (locationId != null && num(w, "location_id") != Long.parseLong(String.valueOf(locationId))) continue;
            if (bookedAs != null && !str(w, "booked_as").equals(String.valueOf(bookedAs))) continue;
            out.add(w);
        }
        return out;
    }

    Object resourceFilters(DataFetchingEnvironment env) {
        List<Map<String, Object>> res = otherVenue(env.getArgument("organization_id")) ? List.of() // it has no resources
                : resources(env.getArgument("location_id"), env.getArgument("booked_as"));
        // Sorted sets give each filter its distinct values in ascending order; for example,
        // capacities 4, 8 and 4 give [4, 8].
        TreeSet<Long> capacity = new TreeSet<>(), minDur = new TreeSet<>(), maxDur = new TreeSet<>(), groups = new TreeSet<>();
        TreeSet<Double> price = new TreeSet<>();
        TreeSet<String> bookedAs = new TreeSet<>();
        TreeSet<Boolean> outside = new TreeSet<>();
        Map<Long, Map<String, Object>> amenities = new LinkedHashMap<>();
        Map<Long, Integer> bookingGroups = new LinkedHashMap<>();
        for (Map<String, Object> w : res) {
            // -1 is passed as the user, so the view is built without a signed-in member.
            Map<String, Object> v = s.workspaceView(w, -1);
            capacity.add(num(v, "capacity"));
            price.add(dbl(v, "price_hour"));
            minDur.add(num(v, "min_booking_duration_sec"));
            maxDur.add(num(v, "max_booking_duration_sec"));
            bookedAs.add(str(v, "booked_as"));
            outside.add(Boolean.TRUE.equals(v.get("is_bookable_outside_service_hours")));
            groups.add(num(v, "resource_group_id"));
            // Counts how many resources share each booking group; resources without one are left
            // out of booking_groups.
            if (v.get("booking_group_id") != null) bookingGroups.merge(num(v, "booking_group_id"), 1, Integer::sum);
            // Amenities are keyed by id, so one shared by several resources appears once, in the
            // order it was first seen.
            for (Map<String, Object> a : Store.list(v.get("amenities"))) amenities.put(num(a, "amenity_id"), a);
        }
        List<Map<String, Object>> filterGroups = new ArrayList<>();
        for (Long g : groups) {
            Map<String, Object> rg = find(s.resourceGroups, "resource_group_id", g);
            // Group ids with no matching resource group are dropped here, whereas booking_groups
            // below keeps them with an empty name.
            if (rg != null) filterGroups.add(obj("resource_group_id", g, "name", rg.get("name")));
        }
        List<Map<String, Object>> bg = new ArrayList<>();
        for (var e : bookingGroups.entrySet()) {
            Map<String, Object> rg = find(s.resourceGroups, "resource_group_id", e.getKey());
            bg.add(obj("resource_group", obj("resource_group_id", e.getKey(), "name", rg == null ? "" : rg.get("name")),
                    "capacity", e.getValue()));
        }
        return obj("filter_groups", filterGroups, "booking_groups", bg, "capacity", new ArrayList<>(capacity),
                "price_hour", new ArrayList<>(price), "min_booking_duration_sec", new ArrayList<>(minDur),
                "max_booking_duration_sec", new ArrayList<>(maxDur), "booked_as", new ArrayList<>(bookedAs),
                "is_bookable_outside_service_hours", new ArrayList<>(outside), "amenities", new ArrayList<>(amenities.values()));
    }

    /** Opening hours of a location that fall inside [from, to). */
    List<long[]> serviceHours(Map<String, Object> location, long from, long to) {
        List<long[]> out = new ArrayList<>();
        // The day loop runs from the local day before `from` through the local date of `to`; add()
        // clips each range to the window, so ranges outside it vanish.
        LocalDate day = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(from), s.zone).toLocalDate().minusDays(1);
        LocalDate last = ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(to), s.zone).toLocalDate();
        for (; !day.isAfter(last); day = day.plusDays(1)) {
            // A 24-hour location gives the whole local day, midnight to midnight, and its weekly
            // hours are not read.
            if (num(location, "is_24h") == 1) {
                add(out, s.epoch(day, "00:00"), s.epoch(day.plusDays(1), "00:00"), from, to);
                continue;
            }
            for (Map<String, Object> h : Store.list(location.get("hours"))) {
                // Stored day numbers follow ISO order: 1 is Monday and 7 is Sunday.
                if (num(h, "day") != day.getDayOfWeek().getValue()) continue;
                add(out, s.epoch(day, str(h, "open")), day.atTime(LocalTime.parse(str(h, "close"))).atZone(s.zone).toEpochSecond(), from, to);
            }
        }
        return out;
    }

    static void add(List<long[]> out, long a, long b, long from, long to) {
        // Clips [a, b) to [from, to) and drops empty results; for example, 9:00–17:00 in a
        // 10:00–12:00 window gives 10:00–12:00.
        long x = Math.max(a, from), y = Math.min(b, to);
        if (y > x) out.add(new long[] {x, y});
    }

    /** Ranges minus the booked ranges. */
    static List<long[]> subtract(List<long[]> ranges, List<long[]> booked) {
        List<long[]> cur = ranges;
        for (long[] b : booked) {
            List<long[]> next = new ArrayList<>();
            for (long[] r : cur) {
                // Ranges are half-open, so a booking ending exactly at r[0] or starting at r[1]
                // leaves r whole; otherwise r splits around it, so [9, 17) minus [12, 13) gives
                // [9, 12) and [13, 17).
                if (b[1] <= r[0] || b[0] >= r[1]) { next.add(r); continue; }
                if (b[0] > r[0]) next.add(new long[] {r[0], b[0]});
                if (b[1] < r[1]) next.add(new long[] {b[1], r[1]});
            }
            cur = next;
        }
        return cur;
    }

    static List<Map<String, Object>> ranges(List<long[]> rs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (long[] r : rs) out.add(obj("start_timestamp", r[0], "end_timestamp", r[1]));
        return out;
    }

    /** Bookings that hold a resource: everything not cancelled, rejected or ended early. */
    List<Map<String, Object>> activeBookings(long resourceId) {
        // Keeps every booking of the resource whose status is neither CANCELLED nor REJECTED; no
        // other status is checked.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : s.bookings) {
            String st = str(b, "status");
            if (num(b, "resource_id") != resourceId || st.equals("CANCELLED") || st.equals("REJECTED")) continue;
            out.add(b);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    Object availabilityGroups(DataFetchingEnvironment env) {
        // Sign-in is checked before the organisation, so an anonymous caller always gets an
        // authentication error.
        requireUser(env);
        if (otherVenue(env.getArgument("organization_id"))) return List.of(); // it has no resources
        Map<String, Object> input = env.getArgument("input");
        Map<String, Object> search = input.get("resource") instanceof Map ? (Map<String, Object>) input.get("resource") : Map.of();
        long now = Rest.now();
        long from = input.get("start_timestamp") != null ? ((Number) input.get("start_timestamp")).longValue() : now;
        // Defaults: the window starts now and lasts one day (86400 s), and free ranges must last
        // at least 900 s (15 minutes).
        long to = input.get("end_timestamp") != null ? ((Number) input.get("end_timestamp")).longValue() : from + 86400;
        if (to <= from) throw new GqlError("validation", "End time must be after start time");
        long minDur = input.get("min_duration_sec") != null ? ((Number) input.get("min_duration_sec")).longValue() : 900;
        List<Long> locIds = ids(search.get("location_id")), amenityIds = ids(search.get("amenity_id")), resIds = ids(search.get("resource_id"));
        Object bookedAs = search.get("booked_as");
        Long uid = user(env);
        Map<Long, List<Map<String, Object>>> byGroup = new LinkedHashMap<>();
        Map<Long, List<List<long[]>>> freeByGroup = new LinkedHashMap<>();
        for (Map<String, Object> w : s.workspaces) {
            Map<String, Object> v = s.workspaceView(w, uid);
            long id = num(v, "resource_id");
            if (!locIds.isEmpty() && !locIds.contains(num(v, "location_id"))) continue;
            if (bookedAs != null && !str(v, "booked_as").equals(String.valueOf(bookedAs))) continue;
            if (!resIds.isEmpty() && !resIds.contains(id)) continue;
            if (Boolean.TRUE.equals(search.get("only_favorite")) && !Boolean.TRUE.equals(v.get("is_favorite"))) continue;
            // The name filter is a case-insensitive substring match.
            if (search.get("name") != null && !str(v, "name").toLowerCase().contains(String.valueOf(search.get("name")).toLowerCase())) continue;
            if (search.get("capacity_from") != null && num(v, "capacity") < ((Number) search.get("capacity_from")).longValue()) continue;
            if (search.get("capacity_to") != null && num(v, "capacity") > ((Number) search.get("capacity_to")).longValue()) continue;
            if (search.get("price_hour_from") != null && dbl(v, "price_hour") < ((Number) search.get("price_hour_from")).doubleValue()) continue;
            if (search.get("price_hour_to") != null && dbl(v, "price_hour") > ((Number) search.get("price_hour_to")).doubleValue()) continue;
            List<Long> has = new ArrayList<>();
            for (Object a : Store.values(w.get("amenities"))) has.add(((Number) a).longValue());
            // A resource must have every requested amenity; an empty amenity list passes every
            // resource.
            if (!has.containsAll(amenityIds)) continue;

            Map<String, Object> loc = find(s.locations, "location_id", num(v, "location_id"));
            List<long[]> service = serviceHours(loc, from, to);
            // Resources that may be booked outside service hours are free across the whole window,
            // but service_hours is still reported for them.
            List<long[]> base = Boolean.TRUE.equals(v.get("is_bookable_outside_service_hours"))
                    ? List.of(new long[] {from, to}) : service;
            List<long[]> bookedRanges = new ArrayList<>();
            List<Map<String, Object>> booked = new ArrayList<>();
            for (Map<String, Object> b : activeBookings(id)) {
                long bs = num(b, "start_timestamp"), be = num(b, "end_timestamp");
                // Bookings are counted when they overlap the window, and they are reported with
                // their full times, not clipped to it.
                if (be <= from || bs >= to) continue;
                bookedRanges.add(new long[] {bs, be});
                Map<String, Object> owner = s.user(num(b, "user_id"));
                String ownerName = owner == null ? null : (str(owner, "name") + " " + str(owner, "surname")).trim();
                // A booking whose user is missing reports null for both names.
                booked.add(obj("start_timestamp", bs, "end_timestamp", be, "owner_name", ownerName, "account_name", ownerName));
            }
            List<long[]> free = new ArrayList<>();
            for (long[] r : subtract(base, bookedRanges)) if (r[1] - r[0] >= minDur) free.add(r);
            // A resource with no free range of at least minDur is left out entirely, so its group
            // may disappear as well.
            if (free.isEmpty()) continue;
            long group = num(v, "resource_group_id");
            byGroup.computeIfAbsent(group, k -> new ArrayList<>()).add(obj("resource", v, "available", ranges(free),
                    "service_hours", ranges(service), "booked", booked));
            freeByGroup.computeIfAbsent(group, k -> new ArrayList<>()).add(free);
        }
        Object capFrom = env.getArgument("group_capacity_from");
        // group_capacity_from below 1, or missing, is treated as 1.
        long need = capFrom == null ? 1 : Math.max(1, ((Number) capFrom).longValue());
        List<Map<String, Object>> out = new ArrayList<>();
        for (var e : byGroup.entrySet()) {
            // A group stays in the result only if, at some point, at least `need` of its listed
            // resources are free together for minDur or longer.
            List<long[]> groupFree = atLeast(freeByGroup.get(e.getKey()), need, minDur);
            if (groupFree.isEmpty()) continue;
            Map<String, Object> rg = find(s.resourceGroups, "resource_group_id", e.getKey());
            // A group id without a resource group is still returned, named "Resources".
            out.add(obj("name", rg == null ? "Resources" : rg.get("name"), "resources", e.getValue(), "available", ranges(groupFree)));
        }
        return out;
    }

    /** Times when at least `need` of the resources are free together, for at least minDur. */
    static List<long[]> atLeast(List<List<long[]>> free, long need, long minDur) {
        // The start and end of every free range split time into segments, and inside each segment
        // the number of free resources is constant.
        TreeSet<Long> points = new TreeSet<>();
        for (List<long[]> f : free) for (long[] r : f) { points.add(r[0]); points.add(r[1]); }
        List<long[]> out = new ArrayList<>();
        Long open = null;
        Long prev = null;
        for (Long p : points) {
            if (prev != null) {
                // The midpoint stands for the whole segment [prev, p); with adjacent points it
                // equals prev, which still lies inside the segment.
                long mid = prev + (p - prev) / 2;
                int count = 0;
                // break counts each resource at most once, even when its list holds several
                // ranges.
                for (List<long[]> f : free) for (long[] r : f) if (r[0] <= mid && mid < r[1]) { count++; break; }
                if (count >= need && open == null) open = prev;
                // Example with need 2: A is free [9, 12) and B is free [10, 14); the points are 9,
                // 10, 12 and 14, the count is 2 only on [10, 12), so that range opens at 10 and
                // closes at 12.
                if (count < need && open != null) { if (prev - open >= minDur) out.add(new long[] {open, prev}); open = null; }
            }
            prev = p;
        }
        // A run still open after the last point closes there, and it is kept only if it lasts
        // minDur or longer.
        if (open != null && prev - open >= minDur) out.add(new long[] {open, prev});
        return out;
    }
}
