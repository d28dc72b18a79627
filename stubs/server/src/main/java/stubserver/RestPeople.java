// The stand-in replacement for the app's backend: profiles, chat, directory, feed posts and teams.
package stubserver;

import static stubserver.Store.copy;
import static stubserver.Store.find;
import static stubserver.Store.list;
import static stubserver.Store.num;
import static stubserver.Store.obj;
import static stubserver.Store.str;
import static stubserver.Store.values;

import graphql.schema.idl.RuntimeWiring;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServer.ApiError;
import stubserver.StubServer.Auth;
import stubserver.StubServer.Req;

public class RestPeople {
    final StubServer server;
    final Store s;
    final Map<String, Object> surveyQuestion;
    final List<Map<String, Object>> timeline, connectGroups;
    final List<Map<String, Object>> surveyAnswers = new ArrayList<>(), posts = new ArrayList<>();
    /** Uploaded pictures: "u<userId>" or "t<teamId>" -> JPEG bytes. */
    final Map<String, byte[]> pictures = new HashMap<>();

    RestPeople(StubServer server, Store store) {
        this.server = server;
        this.s = store;
        Map<String, Object> data;
        try {
            String dir = System.getProperty("stub.data");
            data = Store.read(dir == null ? null : Paths.get(dir), "people.json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.teams.addAll(list(data.get("teams")));
        s.homeGroups.addAll(list(data.get("home_groups")));
        for (Map<String, Object> p : list(data.get("team_people"))) {
            Map<String, Object> team = find(s.teams, "organization_id", num(p, "organization_id"));
            List<Map<String, Object>> people = list(team.get("people"));
            p.remove("organization_id");
            people.add(p);
        }
        for (Map<String, Object> p : list(data.get("presence"))) { // seen at the start, as a presence report would store it
            Map<String, Object> m = s.member(num(p, "member_id"));
            m.put("presence_status", "in_venue");
            m.put("presence_location_id", num(p, "location_id"));
            m.put("presence_timestamp", Rest.now());
        }
        surveyQuestion = Store.map(data.get("survey_question"));
        surveyAnswers.addAll(list(data.get("survey_answers")));
        connectGroups = list(data.get("connect_groups"));
        timeline = list(data.get("timeline"));
        for (Map<String, Object> t : timeline)
            t.put("timestamp", s.epoch(java.time.LocalDate.now(s.zone).plusDays(num(t, "day_offset")), "09:30"));
    }

    void register() {
        // ---- profile ----
        server.route("POST", "users/update", Auth.REQUIRED, this::updateUser);
        server.route("POST", "users/setImage", Auth.REQUIRED, this::setImage);
        server.route("POST", "members/update", Auth.REQUIRED, this::updateMember);
        server.route("GET", "users/availableSkills", Auth.REQUIRED, r -> suggestions(r, "skill", skillCounts()));
        server.route("GET", "surveys/getQuestion", Auth.REQUIRED, r -> obj("question", answered(r.user()) || s.networkVenue(r.num("venue_id", s.venueId())) != null ? null : copy(surveyQuestion))); // the main venue's question
        server.route("POST", "surveys/addAnswer", Auth.REQUIRED, this::answerSurvey);
        server.route("GET", "surveys/answers", Auth.REQUIRED, r -> obj("answers", mine(surveyAnswers, r.user()))); // read back by the tests
        server.route("GET", "members/mobile/timeline", Auth.REQUIRED, this::timeline);
        server.route("GET", "workspaces/favorites", Auth.REQUIRED, r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            if (s.networkVenue(r.num("venue_id", s.venueId())) != null) return out; // it has no resources
            for (Map<String, Object> w : s.workspaces)
                if (s.favorites(r.user()).contains(num(w, "resource_id"))) out.add(s.workspaceView(w, r.user()));
            return out;
        });
        server.route("POST", "workspaces/favorite", Auth.REQUIRED, r -> favorite(r, true));
        server.route("POST", "workspaces/unfavorite", Auth.REQUIRED, r -> favorite(r, false));

        // ---- connect ----
        server.route("GET", "members/directory/users", Auth.REQUIRED, this::directory);
        server.route("GET", "messages/history", Auth.REQUIRED, this::conversations);
        server.route("GET", "messages/unread", Auth.REQUIRED, r -> s.unreadMessages(r.user()));
        server.route("GET", "messages/conversation/{id}", Auth.REQUIRED, this::conversation);
        server.route("POST", "messages/create", Auth.REQUIRED, this::sendMessage);
        server.route("GET", "members/mobile/connect", Auth.REQUIRED, this::connectGroups);
        server.route("POST", "feed/posts/create", Auth.REQUIRED, this::createPost);
        server.route("GET", "feed/posts", Auth.REQUIRED, r -> obj("posts", mine(posts, r.user()))); // read back by the tests

        // ---- teams ----
        server.route("GET", "organizations/get/{id}", Auth.REQUIRED, this::team);
        server.route("GET", "organizations/directory", Auth.REQUIRED, r -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> t : s.teams) if (num(t, "list_on_directory") == 1) out.add(teamView(t, r.user()));
            out.sort(Comparator.comparing(t -> str(t, "name")));
            return out;
        });
        server.route("GET", "organizations/availableSpecialties", Auth.REQUIRED, r -> suggestions(r, "specialty", specialtyCounts()));
        server.route("POST", "venues/organizations/update", Auth.REQUIRED, r -> {
            adminTeam(r, r.num("org_id", -1)).put("list_on_directory", "1".equals(r.get("list_on_directory")) ? 1L : 0L);
            return true;
        });
        server.route("POST", "organizations/update", Auth.REQUIRED, r -> {
            Map<String, Object> t = adminTeam(r, r.num("org_id", -1));
            t.put("name", r.need("name").trim());
            t.put("description", r.get("description", str(t, "description")));
            if (r.get("specialties") != null) {
                List<Object> specialties = new ArrayList<>();
                for (String sp : r.get("specialties").split(",")) if (!sp.isBlank() && !specialties.contains(sp.trim())) specialties.add(sp.trim());
                t.put("specialties", specialties);
            }
            return true;
        });
        server.route("POST", "organizations/create", Auth.REQUIRED, this::createTeam);
        server.route("POST", "organizations/delete", Auth.REQUIRED, r -> {
            Map<String, Object> t = adminTeam(r, r.num("org_id", -1));
            s.teams.remove(t);
            s.memberPlans.removeIf(mp -> mp.containsKey("org_id") && num(mp, "org_id") == num(t, "organization_id"));
            return true;
        });
        server.route("POST", "organizations/setLogo", Auth.REQUIRED, r -> {
            Map<String, Object> t = adminTeam(r, r.num("org_id", -1));
            long version = num(t, "logo_version") + 1;
            pictures.put("t" + num(t, "organization_id"), decode(r.need("image")));
            t.put("logo_version", version);
            return obj("logo", logo(t));
        });
        server.route("POST", "organizations/people/add", Auth.REQUIRED, this::addPeople);
        server.route("POST", "organizations/people/remove", Auth.REQUIRED, this::removePerson);
        server.route("POST", "organizations/admin/set", Auth.REQUIRED, r -> setAdmin(r, true));
        server.route("POST", "organizations/admin/revoke", Auth.REQUIRED, r -> setAdmin(r, false));
    }

    /** GraphQL: accountUpdate sets the caller's home (primary) location. */
    static void wire(RuntimeWiring.Builder wiring, Gql gql) {
        wiring.type("Mutation", b -> b.dataFetcher("accountUpdate", gql.locked(env -> {
            Store s = gql.s;
            long userId = Gql.requireUser(env);
            Map<String, Object> m = s.member(Long.parseLong(String.valueOf(env.<Object>getArgument("member_id"))));
            if (m == null || num(m, "user_id") != userId) throw new Gql.GqlError("authorization", "Not your account");
            long location = Long.parseLong(String.valueOf(env.<Object>getArgument("primary_location_id")));
            if (find(s.locations, "location_id", location) == null) throw new Gql.GqlError("validation", "No such location");
            m.put("home_location_id", location);
            Map<String, Object> u = s.user(userId);
            return List.of(obj("account_id", m.get("member_id"), "name", (str(u, "name") + " " + str(u, "surname")).trim(), "type", "MEMBER"));
        })));
    }

    // ---- profile ----

    Map<String, Object> me(Req r) {
        Map<String, Object> u = s.user(r.user());
        if (u == null) throw new ApiError(404, "User not found");
        return u;
    }

    Map<String, Object> myMember(Req r) {
        Map<String, Object> m = s.memberOf(r.user(), s.venueId());
        if (m == null) throw new ApiError(403, "Not a member of this organization");
        return m;
    }

    Object updateUser(Req r) {
        Map<String, Object> u = me(r);
        if (r.get("name") != null && r.get("name").isBlank()) throw new ApiError(400, "A first name is required");
        for (String k : new String[] {"name", "surname", "city", "phone", "company", "title", "bio", "linkedin"})
            if (r.get(k) != null) u.put(k, r.get(k).trim());
        if (r.get("skills") != null) {
            List<Object> skills = new ArrayList<>();
            for (String skill : r.get("skills").split(",")) if (!skill.isBlank()) skills.add(skill.trim());
            u.put("skills", skills);
        }
        return true;
    }

    static byte[] decode(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            if (bytes.length == 0) throw new IllegalArgumentException();
            return bytes;
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "Not an image");
        }
    }

    Object setImage(Req r) {
        Map<String, Object> u = me(r);
        pictures.put("u" + r.user(), decode(r.need("image")));
        u.put("has_image", true);
        Map<String, Object> view = s.userView(u);
        return obj("image_large", view.get("image_large"), "image_xlarge", view.get("image_xlarge"));
    }

    Object updateMember(Req r) {
        Map<String, Object> m = s.member(r.num("member_id", -1));
        if (m == null) throw new ApiError(404, "Member not found");
        if (num(m, "user_id") != r.user()) throw new ApiError(403, "Not your membership");
        for (String k : new String[] {"status", "anonymous_tracking", "list_on_directory"})
            if (r.get(k) != null) m.put(k, r.num(k, 0));
        return s.memberView(m);
    }

    Map<String, Long> skillCounts() {
        Map<String, Long> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map<String, Object> u : s.users)
            if (s.memberOf(num(u, "user_id"), s.venueId()) != null)
                for (Object skill : values(u.get("skills"))) counts.merge(skill.toString(), 1L, Long::sum);
        return counts;
    }

    Map<String, Long> specialtyCounts() {
        Map<String, Long> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map<String, Object> t : s.teams) for (Object sp : values(t.get("specialties"))) counts.merge(sp.toString(), 1L, Long::sum);
        return counts;
    }

    /** Names containing the search text, most used first. */
    Object suggestions(Req r, String key, Map<String, Long> counts) {
        String search = r.get("search", "").trim().toLowerCase();
        long limit = r.num("limit", 20);
        List<Map<String, Object>> out = new ArrayList<>();
        counts.entrySet().stream()
                .filter(e -> e.getKey().toLowerCase().contains(search))
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(limit)
                .forEach(e -> out.add(obj(key, e.getKey(), "count", e.getValue())));
        return out;
    }

    static List<Map<String, Object>> mine(List<Map<String, Object>> rows, long userId) {
        return rows.stream().filter(row -> num(row, "user_id") == userId).toList();
    }

    boolean answered(long userId) {
        for (Map<String, Object> a : surveyAnswers)
            if (num(a, "user_id") == userId && num(a, "question_id") == num(surveyQuestion, "question_id")) return true;
        return false;
    }

    Object answerSurvey(Req r) {
        if (r.num("question_id", -1) != num(surveyQuestion, "question_id")) throw new ApiError(404, "Unknown question");
        if (answered(r.user())) throw new ApiError(409, "Already answered");
        boolean declined = "1".equals(r.get("declined"));
        long score = declined ? -1 : r.num("answer1", -1);
        if (!declined && (score < 0 || score > 10)) throw new ApiError(400, "The score goes from 0 to 10");
        surveyAnswers.add(obj("user_id", r.user(), "question_id", num(surveyQuestion, "question_id"), "declined", declined,
                "answer1", score, "answer2", r.get("answer2", ""), "device_id", r.get("device_id", ""), "created", Rest.now()));
        return true;
    }

    Object timeline(Req r) {
        Map<String, Object> m = myMember(r);
        long memberId = r.num("member_id", num(m, "member_id"));
        if (memberId != num(m, "member_id")) throw new ApiError(403, "Not your timeline");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> b : s.bookings) {
            if (num(b, "member_id") != memberId) continue;
            Map<String, Object> w = find(s.workspaces, "resource_id", num(b, "resource_id"));
            List<Map<String, Object>> invitees = new ArrayList<>();
            for (Object id : values(b.get("invitees"))) {
                Map<String, Object> u = s.user(((Number) id).longValue());
                if (u != null) invitees.add(obj("user_id", String.valueOf(u.get("user_id")), "thumbnail", str(Store.map(s.userView(u).get("image")), "thumb"),
                        "name", u.get("name"), "surname", u.get("surname")));
            }
            items.add(obj("type", "booking", "title", w == null ? str(b, "title") : str(w, "name"), "timestamp", b.get("created_timestamp"),
                    "booking_id", b.get("booking_id"), "checkin", b.get("start_timestamp"), "checkout", b.get("end_timestamp"), "invitees", invitees));
        }
        for (Map<String, Object> inv : s.invoices) {
            if (num(inv, "member_id") != memberId) continue;
            items.add(obj("type", "invoice", "title", inv.get("number"), "timestamp", inv.get("created_timestamp"), "invoice_id", inv.get("invoice_id"),
                    "paid_timestamp", num(inv, "paid_timestamp"), "total", new RestMoney(null, s).subtotal(inv), "currency", s.venue.get("currency"),
                    "currency_symbol", s.venue.get("currency_symbol")));
        }
        for (Map<String, Object> i : s.issues) {
            if (num(i, "member_id") != memberId) continue;
            Map<String, Object> w = i.get("ws_id") == null ? null : find(s.workspaces, "resource_id", num(i, "ws_id"));
            items.add(obj("type", "issue", "title", str(i, "notes").isEmpty() ? str(i, "category2") : str(i, "notes"),
                    "timestamp", i.get("created_timestamp"), "ws_id", i.get("ws_id"), "ws_title", w == null ? null : w.get("name"), "image", null));
        }
        for (Map<String, Object> t : timeline) {
            if (num(t, "member_id") != memberId) continue;
            Map<String, Object> item = copy(t);
            item.remove("member_id");
            item.remove("day_offset");
            items.add(item);
        }
        items.sort(Comparator.comparingLong(i -> -num(i, "timestamp")));
        return obj("timeline", items);
    }

    Object favorite(Req r, boolean on) {
        long ws = r.num("ws_id", -1);
        if (find(s.workspaces, "resource_id", ws) == null) throw new ApiError(404, "Workspace not found");
        Map<String, Object> u = me(r);
        List<Object> favs = new ArrayList<>(values(u.get("favorites")));
        favs.removeIf(id -> ((Number) id).longValue() == ws);
        if (on) favs.add(ws);
        u.put("favorites", favs);
        return true;
    }

    // ---- connect ----

    /** The location where the member's last presence report (RestVenue) places them now, or null. */
    Long presentAt(long memberId) {
        Map<String, Object> m = s.member(memberId);
        return List.of("in_location", "in_venue").contains(RestVenue.presence(m)) ? (Long) num(m, "presence_location_id") : null;
    }

    String presenceStatus(long memberId, long userLocationId) {
        Long at = presentAt(memberId);
        if (at == null) return "away";
        return at == userLocationId ? "in_location" : "in_venue";
    }

    Object directory(Req r) {
        myMember(r);
        long here = r.num("user_location_id", -1);
        List<Long> locationIds = new ArrayList<>();
        for (int i = 0; r.get("location_id[" + i + "]") != null; i++) locationIds.add(r.num("location_id[" + i + "]", -1));
        List<String> skills = new ArrayList<>();
        for (int i = 0; r.get("skills[" + i + "]") != null; i++) skills.add(r.get("skills[" + i + "]").toLowerCase());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : s.members) {
            if (num(m, "venue_id") != r.num("venue_id", s.venueId()) || num(m, "status") != 1 || num(m, "list_on_directory") != 1) continue;
            Map<String, Object> u = s.user(num(m, "user_id"));
            if (u == null) continue;
            long memberId = num(m, "member_id");
            if (!locationIds.isEmpty() && !locationIds.contains(presentAt(memberId))) continue;
            if (!skills.isEmpty() && values(u.get("skills")).stream().noneMatch(k -> skills.contains(k.toString().toLowerCase()))) continue;
            Map<String, Object> view = s.userView(u);
            out.add(obj("member_id", memberId, "user_id", u.get("user_id"), "name", u.get("name"), "surname", u.get("surname"),
                    "email", u.get("email"), "image_url", Store.map(view.get("image")).get("large"),
                    "status", presenceStatus(memberId, here), "type", "member", "profession", u.get("title"),
                    "company", u.get("company"), "title", u.get("title"), "city", u.get("city")));
        }
        out.sort(Comparator.comparing((Map<String, Object> x) -> str(x, "name")).thenComparing(x -> str(x, "surname")));
        return out;
    }

    Map<String, Object> messageView(Map<String, Object> msg) {
        Map<String, Object> from = s.user(num(msg, "from_user_id")), to = s.user(num(msg, "to_user_id"));
        Map<String, Object> v = copy(msg);
        v.put("sender_name", from == null ? "" : (str(from, "name") + " " + str(from, "surname")).trim());
        v.put("receiver_name", to == null ? "" : (str(to, "name") + " " + str(to, "surname")).trim());
        v.put("sender_title", from == null ? "" : str(from, "title"));
        v.put("local_timestamp", 0);
        return v;
    }

    Object conversations(Req r) {
        long me = r.user();
        Map<Long, Map<String, Object>> last = new LinkedHashMap<>();
        Map<Long, Long> unread = new HashMap<>();
        for (Map<String, Object> msg : s.messages) {
            long from = num(msg, "from_user_id"), to = num(msg, "to_user_id");
            if (from != me && to != me) continue;
            long other = from == me ? to : from;
            Map<String, Object> prev = last.get(other);
            if (prev == null || num(msg, "created") >= num(prev, "created")) last.put(other, msg);
            if (to == me && num(msg, "status") == 0) unread.merge(other, 1L, Long::sum);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (var e : last.entrySet()) {
            Map<String, Object> other = s.user(e.getKey());
            if (other == null) continue;
            Map<String, Object> view = s.userView(other);
            out.add(obj("from_user_id", num(e.getValue(), "from_user_id"), "from_user_name", view.get("fullname"),
                    "last_message", e.getValue().get("message"), "created_at", e.getValue().get("created"),
                    "unread_message_count", unread.getOrDefault(e.getKey(), 0L),
                    "image", Boolean.TRUE.equals(other.get("has_image")) ? Store.map(view.get("image")).get("large") : "",
                    "chat_person_user_id", e.getKey(), "local_timestamp", 0));
        }
        out.sort(Comparator.comparingLong(c -> -num(c, "created_at")));
        return out;
    }

    /** The messages with one person, oldest first; the person's messages count as read from now on. */
    Object conversation(Req r) {
        long me = r.user(), other = r.paramId(0);
        if (s.user(other) == null) throw new ApiError(404, "User not found");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> msg : s.messages) {
            long from = num(msg, "from_user_id"), to = num(msg, "to_user_id");
            if (!(from == me && to == other) && !(from == other && to == me)) continue;
            out.add(messageView(msg));
            if (to == me) msg.put("status", 1L);
        }
        out.sort(Comparator.comparingLong((Map<String, Object> m) -> num(m, "created")).thenComparingLong(m -> num(m, "message_id")));
        return out;
    }

    Object sendMessage(Req r) {
        myMember(r);
        long to = r.num("user_id", -1);
        Map<String, Object> recipient = s.user(to);
        if (recipient == null || s.memberOf(to, s.venueId()) == null) throw new ApiError(404, "Member not found");
        if (to == r.user()) throw new ApiError(400, "You cannot message yourself");
        String text = r.get("message", "").trim();
        if (text.isEmpty()) throw new ApiError(400, "The message is empty");
        Map<String, Object> msg = obj("message_id", s.nextId(s.messages, "message_id", 2000), "from_user_id", r.user(), "to_user_id", to,
                "message", text, "created", Rest.now(), "status", 0L);
        s.messages.add(msg);
        return messageView(msg);
    }

    Object connectGroups(Req r) {
        long location = r.num("location_id", -1);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> g : connectGroups) {
            Map<String, Object> v = copy(g);
            if ("profile-list".equals(v.get("type"))) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (Map<String, Object> m : s.members) {
                    Long at = presentAt(num(m, "member_id"));
                    if (at == null || location > 0 && at != location) continue;
                    Map<String, Object> u = m == null ? null : s.user(num(m, "user_id"));
                    if (u != null) items.add(obj("type", "member", "member", s.userView(u), "label_text", str(u, "title")));
                }
                v.put("items", items);
            }
            groups.add(v);
        }
        return obj("groups", groups);
    }

    Object createPost(Req r) {
        myMember(r);
        String message = r.get("message", "").trim();
        if (message.isEmpty()) throw new ApiError(601, "Empty post", "Your new post cannot be empty. Please include a message.");
        List<Long> locations = new ArrayList<>();
        for (int i = 0; r.get("location_id[" + i + "]") != null; i++) {
            long id = r.num("location_id[" + i + "]", -1);
            if (find(s.locations, "location_id", id) == null) throw new ApiError(404, "Location not found");
            locations.add(id);
        }
        long postId = s.nextId(posts, "post_id", 9000);
        if (r.get("image") != null) pictures.put("p" + postId, decode(r.get("image")));
        posts.add(obj("post_id", postId, "user_id", r.user(), "message", message, "location_ids", locations,
                "has_image", r.get("image") != null, "created", Rest.now()));
        return obj("post_id", postId);
    }

    // ---- teams ----

    Map<String, Object> person(Map<String, Object> team, long memberId) {
        for (Map<String, Object> p : list(team.get("people"))) if (num(p, "member_id") == memberId) return p;
        return null;
    }

    String logo(Map<String, Object> t) {
        long version = num(t, "logo_version");
        return version == 0 ? "" : Store.base + "/static/teams/t" + num(t, "organization_id") + "-v" + version + ".png";
    }

    Map<String, Object> teamView(Map<String, Object> t, long userId) {
        Map<String, Object> me = s.memberOf(userId, s.venueId());
        Map<String, Object> p = me == null ? null : person(t, num(me, "member_id"));
        Map<String, Object> v = copy(t);
        v.remove("people");
        v.remove("logo_version");
        v.put("logo", logo(t));
        v.put("membership_status", p == null ? "0" : String.valueOf(num(p, "membership_status")));
        v.put("admin", p == null ? "0" : String.valueOf(num(p, "admin")));
        v.put("payment_method_exempt", String.valueOf(num(t, "payment_method_exempt")));
        return v;
    }

    Map<String, Object> teamOf(long id) {
        Map<String, Object> t = find(s.teams, "organization_id", id);
        if (t == null) throw new ApiError(404, "Team not found");
        return t;
    }

    Map<String, Object> adminTeam(Req r, long id) {
        Map<String, Object> t = teamOf(id);
        Map<String, Object> p = person(t, num(myMember(r), "member_id"));
        if (p == null || num(p, "admin") != 1) throw new ApiError(403, "Only the team's admins can do this");
        return t;
    }

    Object team(Req r) {
        Map<String, Object> t = teamOf(r.paramId(0));
        Map<String, Object> v = teamView(t, r.user());
        String scope = r.get("scope", "");
        if (scope.contains("people")) {
            List<Map<String, Object>> people = new ArrayList<>();
            for (Map<String, Object> p : list(t.get("people"))) {
                Map<String, Object> m = s.member(num(p, "member_id"));
                Map<String, Object> u = m == null ? null : s.user(num(m, "user_id"));
                if (u == null) continue;
                Map<String, Object> pv = s.userView(u);
                pv.put("is_admin", num(p, "admin") == 1);
                pv.put("people_id", num(p, "member_id"));
                pv.put("membership_status", num(p, "membership_status"));
                people.add(pv);
            }
            v.put("people", people);
        }
        if (scope.contains("plans")) {
            List<Map<String, Object>> plans = new ArrayList<>();
            for (Map<String, Object> mp : s.memberPlans)
                if (mp.containsKey("org_id") && num(mp, "org_id") == num(t, "organization_id") && num(mp, "status") != 3) plans.add(s.memberPlanView(mp));
            v.put("plans", plans);
        }
        return v;
    }

    Object createTeam(Req r) {
        Map<String, Object> me = myMember(r);
        String name = r.need("name").trim();
        if (name.isEmpty()) throw new ApiError(400, "A team needs a name");
        for (Map<String, Object> t : s.teams) if (str(t, "name").equalsIgnoreCase(name)) throw new ApiError(409, "A team with this name exists");
        List<Map<String, Object>> people = new ArrayList<>();
        people.add(obj("member_id", num(me, "member_id"), "admin", 1L, "membership_status", 1L));
        Map<String, Object> t = obj("organization_id", s.nextId(s.teams, "organization_id", 800), "venue_id", s.venueId(), "name", name,
                "description", "", "list_on_directory", 0L, "payment_method_exempt", 0L, "specialties", new ArrayList<>(),
                "autopayments", 0L, "people", people);
        s.teams.add(t);
        return teamView(t, r.user());
    }

    Object addPeople(Req r) {
        Map<String, Object> t = adminTeam(r, r.num("org_id", -1));
        List<Long> added = new ArrayList<>();
        for (int i = 0; r.get("user_id[" + i + "]") != null; i++) {
            Map<String, Object> m = s.memberOf(r.num("user_id[" + i + "]", -1), s.venueId());
            if (m == null || num(m, "status") != 1) throw new ApiError(404, "Member not found");
            added.add(num(m, "member_id"));
        }
        if (added.isEmpty()) throw new ApiError(400, "Missing parameter: user_id");
        for (long memberId : added)
            if (person(t, memberId) == null) list(t.get("people")).add(obj("member_id", memberId, "admin", 0L, "membership_status", 1L));
        return true;
    }

    /** The people id of a team member is their member id; the team is the one of the caller's admin teams they are in. */
    Object removePerson(Req r) {
        long memberId = r.num("people_id", -1);
        long myId = num(myMember(r), "member_id");
        for (Map<String, Object> t : s.teams) {
            Map<String, Object> mine = person(t, myId), theirs = person(t, memberId);
            if (mine == null || num(mine, "admin") != 1 || theirs == null) continue;
            if (num(theirs, "admin") == 1 && admins(t) == 1) throw new ApiError(409, "A team keeps at least one admin");
            list(t.get("people")).remove(theirs);
            return true;
        }
        throw new ApiError(404, "Not a member of a team you administer");
    }

    long admins(Map<String, Object> t) {
        return list(t.get("people")).stream().filter(p -> num(p, "admin") == 1).count();
    }

    Object setAdmin(Req r, boolean admin) {
        Map<String, Object> t = adminTeam(r, r.num("org_id", -1));
        Map<String, Object> m = s.memberOf(r.num("user_id", -1), s.venueId());
        Map<String, Object> p = m == null ? null : person(t, num(m, "member_id"));
        if (p == null) throw new ApiError(404, "Not a member of this team");
        if (!admin && num(p, "admin") == 1 && admins(t) == 1) throw new ApiError(409, "A team keeps at least one admin");
        p.put("admin", admin ? 1L : 0L);
        return true;
    }
}
