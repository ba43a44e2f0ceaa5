// Part of the stand-in backend (see Backend.java): the content and user service on
// pass-api.example (OAuth tokens, registration with a confirmation link, the content API of home,
// programs, content groups, contents and sliders, all behind a bearer token) and the article and
// notification-options host static.radio-api.example, built on content.json, users.json and
// options.json.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import static backend.Backend.data;
import static backend.Backend.list;
import static backend.Backend.map;
import static backend.Backend.obj;
import static backend.Backend.parse;
import static backend.Station.img;

final class Pass {
    private static final String BASE = "https://pass-api.example";
    private static final long TOKEN_SECONDS = 3600;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** token -> expiry (epoch ms) */
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();
    /** userName -> user: firstName, lastName, userName, password, and confirmToken while pending */
    private static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<>();

    private Pass() {
    }

    static boolean handle(Backend.Req r) throws IOException {
        return r.host.startsWith("pass-api.") ? pass(r) : articles(r);
    }

    static Map<String, Object> program(String id) {
        return find("programs", id);
    }

    static Map<String, Object> note(String id) {
        return find("notes", id);
    }

    private static Map<String, Object> find(String kind, String id) {
        for (Object o : list(data("content.json").get(kind))) {
            if (id.equals(obj(o).get("id"))) return obj(o);
        }
        return null;
    }

    // ---- pass-api.example

    private static boolean pass(Backend.Req r) throws IOException {
        String[] m;
        if (r.method.equals("POST") && r.path.equals("/oauth/token")) {
            token(r);
        } else if (r.method.equals("POST") && r.path.equals("/v1/users")) {
            register(r);
        } else if (r.path.equals("/v1/users/pending")) {
            List<Object> links = new ArrayList<>();
            for (Map<String, Object> u : users().values()) {
                if (u.get("confirmToken") != null) links.add(link(u));
            }
            r.json(200, links);
        } else if (r.method.equals("POST") && r.path.equals("/v1/users/confirm")) {
            Map<String, Object> u = users().get(String.valueOf(r.param("user")));
            if (u == null || u.get("confirmToken") == null || !u.get("confirmToken").equals(r.param("token"))) {
                r.json(400, map("error", "invalid_token"));
            } else {
                u.remove("confirmToken");
                r.json(200, issue());
            }
        } else if (!r.path.startsWith("/v1/")) {
            return false;
        } else if (!authorized(r)) {
            r.json(401, map("error", "invalid_token"));
        } else if (r.path.equals("/v1/home")) {
            List<Object> elements = new ArrayList<>();
            for (Object id : list(data("content.json").get("home"))) {
                Map<String, Object> g = find("groups", (String) id);
                elements.add(element((String) g.get("type"), (String) id, (String) g.get("title")));
            }
            r.json(200, map("elements", elements));
        } else if ((m = r.match("/v1/programs/([^/]+)")) != null && program(m[1]) != null) {
            String group = "programa-" + m[1];
            r.json(200, map("elements", List.of(element("SLIDER", group, "Destacados"),
                    element("RAIL", group, (String) program(m[1]).get("title")))));
        } else if ((m = r.match("/v1/[^/]+/content-groups/([^/]+)")) != null && group(m[1]) != null) {
            List<Object> contents = new ArrayList<>();
            for (Map<String, Object> n : group(m[1])) contents.add(content(n));
            r.json(200, contents);
        } else if ((m = r.match("/v1/[^/]+/sliders/([^/]+)")) != null && group(m[1]) != null) {
            List<Object> slides = new ArrayList<>();
            for (Map<String, Object> n : group(m[1])) slides.add(slide(n));
            r.json(200, slides);
        } else if ((m = r.match("/v1/[^/]+/contents/([^/]+)")) != null && (note(m[1]) != null || program(m[1]) != null)) {
            r.json(200, note(m[1]) != null ? content(note(m[1])) : programContent(program(m[1])));
        } else if (r.match("/v1/[^/]+/programs") != null) {
            List<Object> programs = new ArrayList<>();
            for (Object p : list(data("content.json").get("programs"))) programs.add(programContent(obj(p)));
            r.json(200, programs);
        } else {
            return false;
        }
        return true;
    }

    /** The users of users.json, then those registered since start. */
    private static synchronized Map<String, Map<String, Object>> users() {
        if (USERS.isEmpty()) {
            for (Object o : list(data("users.json").get("users"))) {
                Map<String, Object> u = new ConcurrentHashMap<>(obj(o));
                USERS.put((String) u.get("userName"), u);
            }
        }
        return USERS;
    }

    private static Map<String, Object> issue() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        // users.json may set "tokenSeconds" (for example 0, a token the server rejects at once).
        long seconds = ((Number) data("users.json").getOrDefault("tokenSeconds", TOKEN_SECONDS)).longValue();
        TOKENS.put(token, System.currentTimeMillis() + seconds * 1000);
        return map("access_token", token, "token_type", "bearer", "expires_in", TOKEN_SECONDS);
    }

    private static boolean authorized(Backend.Req r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return false;
        Long expiry = TOKENS.get(auth.substring(7).trim());
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private static void token(Backend.Req r) throws IOException {
        String grant = String.valueOf(r.param("grant_type"));
        switch (grant) {
            case "client_credentials" -> {
                Object known = obj(data("users.json").get("clients")).get(String.valueOf(r.param("client_id")));
                if (known == null || !known.equals(r.param("client_secret"))) r.json(401, map("error", "invalid_client"));
                else r.json(200, issue());
            }
            case "password" -> {
                Map<String, Object> u = users().get(String.valueOf(r.param("username")));
                if (u == null || u.get("confirmToken") != null || !u.get("password").equals(r.param("password"))) {
                    r.json(400, map("error", "invalid_grant"));
                } else {
                    r.json(200, issue());
                }
            }
            case "facebook" -> r.json(400, map("error", "invalid_grant"));
            default -> r.json(400, map("error", "unsupported_grant_type"));
        }
    }

    private static void register(Backend.Req r) throws IOException {
        if (!authorized(r)) {
            r.json(401, map("error", "invalid_token"));
            return;
        }
        Map<String, Object> body;
        try {
            body = obj(parse(new String(r.body, StandardCharsets.UTF_8)));
        } catch (RuntimeException e) {
            body = Map.of();
        }
        Map<String, Object> u = new ConcurrentHashMap<>();
        for (String field : new String[] {"firstName", "lastName", "userName", "password"}) {
            if (!(body.get(field) instanceof String s) || s.isBlank()) {
                r.json(400, map("error", "invalid_request", "field", field));
                return;
            }
            u.put(field, s);
        }
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        u.put("confirmToken", HexFormat.of().formatHex(b));
        if (users().putIfAbsent((String) u.get("userName"), u) != null) {
            r.json(409, map("error", "user_exists"));
            return;
        }
        System.out.println("backend: confirmation link " + link(u));
        r.json(201, map("status", "pending"));
    }

    private static String link(Map<String, Object> u) {
        return BASE + "/confirm/" + u.get("confirmToken") + "/" + u.get("userName");
    }

    // ---- content shapes (model/Content.kt, Slider.kt, NoteImage.kt)

    private static Map<String, Object> element(String type, String id, String title) {
        return map("type", "CONTENT", "content", map("type", type, "id", id, "content_id", id, "name", id, "title", title));
    }

    /** The notes of a group, newest first: a group of content.json, or "programa-<id>" for a program's notes. */
    private static List<Map<String, Object>> group(String id) {
        Map<String, Object> g = id.startsWith("programa-") && program(id.substring(9)) != null
                ? map("programs", List.of(id.substring(9)), "limit", 10L) : find("groups", id);
        if (g == null) return null;
        List<Map<String, Object>> notes = new ArrayList<>();
        for (Object o : list(data("content.json").get("notes"))) {
            Map<String, Object> n = obj(o);
            if (g.containsKey("programs") && !list(g.get("programs")).contains(n.get("program"))) continue;
            if (Boolean.TRUE.equals(g.get("featured")) && !Boolean.TRUE.equals(n.get("featured"))) continue;
            notes.add(n);
        }
        notes.sort(Comparator.comparingLong(Pass::published).reversed());
        int limit = ((Number) g.getOrDefault("limit", 10L)).intValue();
        return notes.subList(0, Math.min(limit, notes.size()));
    }

    private static long published(Map<String, Object> note) {
        return Backend.START - ((Number) note.get("hoursAgo")).longValue() * 3_600_000L;
    }

    private static Map<String, Object> images(String kind, String id) {
        String url = img(kind, id);
        Map<String, Object> one = map("mobile", url, "desktop", url);
        return map("mobile", url, "rail", one, "slider", map("mobile", img("slide", id), "desktop", img("slide", id)),
                "player_image", one, "desktop", kind.equals("note") ? img("slide", id) : url);
    }

    private static Map<String, Object> content(Map<String, Object> n) {
        String id = (String) n.get("id");
        return map("type", "AUDIO", "id", id, "content_id", id, "name", id, "title", n.get("title"),
                "description", n.get("description"), "link", BASE + "/audio-detail/" + id, "images", images("note", id),
                "rich_description", "<p>" + n.get("body") + "</p>", "streaming", map("url", Station.noteAudio(id)),
                "stream_url", Station.noteAudio(id), "publishing_date", published(n));
    }

    private static Map<String, Object> slide(Map<String, Object> n) {
        String id = (String) n.get("id");
        return map("title", n.get("title"), "description", n.get("description"), "images", images("note", id),
                "with_text", true, "content_id", id, "name", id, "streaming", map("url", Station.noteAudio(id)),
                "link", BASE + "/audio-detail/" + id);
    }

    private static Map<String, Object> programContent(Map<String, Object> p) {
        String id = (String) p.get("id");
        return map("type", "PROGRAM", "id", id, "content_id", id, "name", id, "title", p.get("title"),
                "description", p.get("description"), "images", images("program", id));
    }

    // ---- static.radio-api.example: articles (NewsApiClient, ProgramsApiClient) and notification options

    private static boolean articles(Backend.Req r) throws IOException {
        String[] m;
        String prefix = "/lared/2.0/public/articles/";
        if (r.path.equals("/notifications/options.json")) {
            r.send(200, "application/json; charset=utf-8", Backend.RAW.get("options.json").getBytes(StandardCharsets.UTF_8));
        } else if ((m = r.match(prefix + "page/(267|254)")) != null) {
            List<Object> list = new ArrayList<>();
            if (m[1].equals("254")) {
                for (Object p : list(data("content.json").get("programs"))) list.add(programArticle(obj(p)));
            } else {
                for (Map<String, Object> n : group("todas")) list.add(article(n, false));
            }
            r.json(200, map(m[1], map("newsArticles", page(r, list))));
        } else if ((m = r.match(prefix + "groups/([^/]+)")) != null && program(m[1]) != null) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> n : group("programa-" + m[1])) list.add(article(n, false));
            r.json(200, map("newsArticles", page(r, list)));
        } else if ((m = r.match(prefix + "([^/]+)")) != null && note(m[1]) != null) {
            r.json(200, article(note(m[1]), true));
        } else {
            return false;
        }
        return true;
    }

    /** Page "page" (from 0, default 0) of "size" items (default 20). */
    private static List<Object> page(Backend.Req r, List<Object> all) {
        int size = r.param("size") == null ? 20 : Integer.parseInt(r.param("size"));
        int page = r.param("page") == null ? 0 : Integer.parseInt(r.param("page"));
        int from = Math.min(all.size(), page * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static Map<String, Object> files(String type, String... sizeAndUrl) {
        List<Object> files = new ArrayList<>();
        for (int k = 0; k < sizeAndUrl.length; k += 2) files.add(map("size", sizeAndUrl[k], "url", sizeAndUrl[k + 1]));
        return map("type", map("type", type), "files", files);
    }

    private static Map<String, Object> article(Map<String, Object> n, boolean detail) {
        String id = (String) n.get("id");
        Map<String, Object> p = program((String) n.get("program"));
        Map<String, Object> a = new LinkedHashMap<>(map("id", id, "title", n.get("title"), "caption", n.get("description"),
                "publicationDate", Station.STAMP.format(Instant.ofEpochMilli(published(n))),
                "thumbnails", List.of(files("imagen", "Regular", img("note", id), "Unico", img("slide", id))),
                "groups", List.of(map("id", p.get("id"), "id_tipo_agrupador", 16, "descripcion", p.get("title")))));
        if (detail) {
            a.put("body", List.of(map("type", "text", "content", map("text", n.get("body"))),
                    map("type", "imagen", "content", map("url", img("slide", id)))));
            a.put("url", BASE + "/audio-detail/" + id);
            a.put("mediaObjects", List.of(files("imagen", "Regular", img("note", id), "Unico", img("slide", id)),
                    files("audio", "Unico", Station.noteAudio(id))));
        }
        return a;
    }

    /** A field that the program lacks in content.json is missing from its article. */
    private static Map<String, Object> programArticle(Map<String, Object> p) {
        String id = (String) p.get("id");
        Map<String, Object> a = map("id", id, "title", p.get("title"), "caption", p.get("description"),
                "publicationDate", Station.STAMP.format(Instant.ofEpochMilli(Backend.START)),
                "thumbnails", List.of(files("imagen", "Cuadrada Grande", img("program", id), "Grande", img("cover", id))),
                "groups", List.of(map("id", id, "id_tipo_agrupador", 18, "descripcion", p.get("title"))));
        a.values().removeIf(Objects::isNull);
        return a;
    }
}
