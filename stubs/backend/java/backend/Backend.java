// Stand-in for the servers the app talks to, run on this machine: the station API and its static
// files (isLocal, streaming config, guide, matches, the live audio stream, note audio, images), the
// content and user service (pass-api), articles and notification options, the AccuWeather API, and
// the collectors (QoS/analytics trackers, Altetra rep.gif, Google Analytics, Remote Config, ip-api,
// ipify, Firebase IID). Host names reach it through the hosts file stubs/hosts. One handler serves
// http on port 80 and https on 443 and routes by Host header and path, on data read at start from
// -Dbackend.data (default stubs/backend/data).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    static final Map<String, Object> DATA = new ConcurrentHashMap<>();
    static final Map<String, String> RAW = new ConcurrentHashMap<>();
    static final long START = System.currentTimeMillis();

    private static final Set<String> COLLECTORS = Set.of("tracker.metrics.example", "tracker.analytics.example",
            "comcluster.altetra.com", "analytics.google-stub.example", "remoteconfig.firebase-stub.example",
            "ip-api.com", "api.ipify.org", "iid.googleapis.com");
    private static final Map<String, List<Object>> RECEIVED = new ConcurrentHashMap<>();
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static boolean started;

    private Backend() {
    }

    public static synchronized void start() {
        if (started) return;
        try {
            Path dir = Path.of(System.getProperty("backend.data", "stubs/backend/data"));
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = f.getFileName().toString();
                    if (!name.endsWith(".json")) continue;
                    String text = Files.readString(f);
                    RAW.put(name, text);
                    DATA.put(name, parse(text));
                }
            }
            Station.init();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", Backend::handle);
                s.setExecutor(pool);
            }
            // Started from a daemon thread, so the servers' dispatcher threads are daemons and do not
            // keep a test or launcher JVM alive.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start: " + e, e);
        }
        started = true;
        System.out.println("backend: listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("backend.keystore", "target/tls/backend.p12")))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static Map<String, Object> data(String file) {
        return obj(DATA.get(file));
    }

    /** A JSON text as plain values: Map, List, String, BigDecimal (which keeps the number as written), Boolean. */
    static Object parse(String text) {
        return plain(JsonParser.parseString(text));
    }

    private static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(kv -> m.put(kv.getKey(), plain(kv.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(v -> l.add(plain(v)));
            return l;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsBigDecimal() : p.getAsString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? List.of() : (List<Object>) o;
    }

    private static void handle(HttpExchange ex) {
        Req r = null;
        try {
            r = new Req(ex);
            if (COLLECTORS.contains(r.host)) {
                List<Object> got = RECEIVED.computeIfAbsent(r.host, h -> new ArrayList<>());
                synchronized (got) {
                    if (r.path.equals("/_received")) {
                        r.json(200, new ArrayList<>(got));
                        return;
                    }
                    if (got.size() >= 1000) got.remove(0);
                    got.add(map("path", r.path, "method", r.method, "query", r.query == null ? "" : r.query,
                            "body", new String(r.body, StandardCharsets.UTF_8)));
                }
            }
            boolean done = switch (r.host) {
                case "api.radio-network.example", "static.radio-network.example" -> Station.handle(r);
                case "pass-api.example", "static.radio-api.example" -> Pass.handle(r);
                case "api.accuweather.com" -> Weather.handle(r);
                default -> collector(r);
            };
            if (!done) r.json(404, map("error", "not_found"));
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                if (r != null) r.json(500, map("error", String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // the response had already started
            }
        } finally {
            ex.close();
        }
    }

    private static boolean collector(Req r) throws IOException {
        String key = r.host + " " + r.path;
        if (key.equals("tracker.metrics.example /track") || key.equals("tracker.analytics.example /track")) {
            r.send(204, null, new byte[0]);
        } else if (key.equals("comcluster.altetra.com /Repo/rep.gif") || key.equals("analytics.google-stub.example /collect")) {
            r.send(200, "image/gif", GIF);
        } else if (key.equals("remoteconfig.firebase-stub.example /config.json")) {
            Map<String, Object> values = new LinkedHashMap<>();
            data("remoteconfig.json").forEach((k, v) -> values.put(k, String.valueOf(v)));
            r.json(200, values);
        } else if (key.equals("ip-api.com /json")) {
            Map<String, Object> geo = new LinkedHashMap<>(geo(r.caller()));
            geo.put("query", r.caller());
            r.json(200, geo);
        } else if (key.equals("api.ipify.org /")) {
            // Any format other than json gets the bare address as plain text in this stub, jsonp
            // included, while ipify answers format=jsonp with a JavaScript callback wrapping the
            // JSON.
            if ("json".equals(r.param("format"))) r.json(200, map("ip", r.caller()));
            else r.send(200, "text/plain", r.caller().getBytes(StandardCharsets.UTF_8));
        } else if (r.host.equals("iid.googleapis.com") && r.path.startsWith("/iid/info/")) {
            Map<String, Object> info = map("platform", "ANDROID");
            if ("true".equals(r.param("details"))) {
                Map<String, Object> topics = new LinkedHashMap<>();
                String token = r.path.substring("/iid/info/".length());
                for (Object t : list(obj(data("iid.json").get("tokens")).get(token))) {
                    topics.put((String) t, map("addDate", Station.DAY.format(java.time.LocalDate.now())));
                }
                info.put("rel", map("topics", topics));
            }
            r.json(200, info);
        } else {
            return false;
        }
        return true;
    }

    /** The place of a caller address from geo.json (its own entry, else the default). */
    static Map<String, Object> geo(String address) {
        Map<String, Object> geo = data("geo.json");
        Object own = obj(geo.get("addresses")).get(address);
        return obj(own != null ? own : geo.get("default"));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** One request: host without port, path, query and form parameters, body. */
    static final class Req {
        final HttpExchange ex;
        final String host;
        final String method;
        final String path;
        final String query;
        final byte[] body;
        final Map<String, String> params = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            body = ex.getRequestBody().readAllBytes();
            parse(query);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String caller() {
            return ex.getRemoteAddress().getAddress().getHostAddress();
        }

        /** The groups of the path matched against regex, or null when it does not match. */
        String[] match(String regex) {
            Matcher m = Pattern.compile(regex).matcher(path);
            if (!m.matches()) return null;
            String[] g = new String[m.groupCount() + 1];
            for (int k = 0; k < g.length; k++) g[k] = m.group(k);
            return g;
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean empty = bytes.length == 0 || method.equals("HEAD");
            ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
            if (!empty) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        void json(int status, Object value) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }
    }
}
