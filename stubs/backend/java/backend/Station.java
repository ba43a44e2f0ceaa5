// Part of the stand-in backend (see Backend.java): the station's API (api.radio-network.example:
// isLocal, the week guide with the program on air now, the current matches and each match's
// minute-by-minute document, both worked out from the clock) and its static host
// (static.radio-network.example: streaming.json and edge.json, the live audio stream generated while
// it is read, note audio, placeholder images, an empty VAST pre-roll).
package backend;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static backend.Backend.data;
import static backend.Backend.list;
import static backend.Backend.map;
import static backend.Backend.obj;

final class Station {
    static final String API = "https://api.radio-network.example";
    static final String STATIC = "https://static.radio-network.example";
    /** Guide day keys, index 0 = Sunday (Calendar.DAY_OF_WEEK - 1). */
    static final String[] DAY_KEYS = {"domingo", "lunes", "martes", "miercoles", "jueves", "viernes", "sabado"};
    static final String KEY_ACTUAL_PROGRAM = "actual";
    static final DateTimeFormatter DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final int RATE = 8000;
    private static final Map<String, byte[]> IMAGES = new HashMap<>();

    private Station() {
    }

    static void init() throws IOException {
        Object[][] kinds = {{"cover", 640, 360, 0x1e3a5f}, {"program", 300, 300, 0x2e7d32}, {"note", 320, 180, 0xc62828},
                {"slide", 960, 540, 0x6a1b9a}, {"shield", 150, 150, 0xf9a825}, {"logo", 300, 100, 0x37474f},
                {"plaque", 640, 200, 0xef6c00}};
        for (Object[] k : kinds) {
            BufferedImage img = new BufferedImage((int) k[1], (int) k[2], BufferedImage.TYPE_INT_RGB);
            Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), (int) k[3]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            IMAGES.put((String) k[0], out.toByteArray());
        }
    }

    static String img(String kind, String id) {
        return STATIC + "/img/" + kind + "/" + id + ".png";
    }

    static String noteAudio(String id) {
        return STATIC + "/audio/notas/" + id + ".wav";
    }

    static boolean handle(Backend.Req r) throws IOException {
        String[] m;
        if (r.host.startsWith("api.")) {
            if (r.path.equals("/services/geo/isLocal")) {
                Object country = Backend.geo(r.caller()).get("countryCode");
                r.json(200, map("isLocal", country.equals(data("geo.json").get("localCountry"))));
            } else if (r.path.equals("/services/grilla/laRed")) {
                Map<String, Object> actual = actual();
                if (!"true".equals(r.param("actual"))) r.json(200, guide(actual));
                else if (actual != null) r.json(200, actual);
                else return false;
            } else if (r.path.equals("/access-manager/matches/current")) {
                r.json(200, currentMatches());
            } else if ((m = r.match("/access-manager/matches/([^/]+)")) != null && match(m[1]) != null) {
                r.json(200, match(m[1]));
            } else {
                return false;
            }
        } else if ((m = r.match("/lared/data/(streaming|edge)\\.json")) != null) {
            r.send(200, "application/json; charset=utf-8", Backend.RAW.get(m[1] + ".json").getBytes(StandardCharsets.UTF_8));
        } else if ((m = r.match("/live/([\\w-]+)\\.wav")) != null && data("streams.json").containsKey(m[1])) {
            live(r, ((Number) obj(data("streams.json").get(m[1])).get("hz")).intValue());
        } else if ((m = r.match("/audio/notas/([\\w-]+)\\.wav")) != null && Pass.note(m[1]) != null) {
            Map<String, Object> note = Pass.note(m[1]);
            int seconds = ((Number) note.get("seconds")).intValue();
            int hz = 300 + Math.floorMod(m[1].hashCode(), 400);
            byte[] pcm = tone(0, seconds * RATE, hz, 0.4);
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            wav.write(wavHeader(pcm.length));
            wav.write(pcm);
            ranged(r, "audio/wav", wav.toByteArray());
        } else if ((m = r.match("/img/(\\w+)/[^/]+\\.png")) != null && IMAGES.containsKey(m[1])) {
            r.send(200, "image/png", IMAGES.get(m[1]));
        } else if (r.path.equals("/ads/preroll-live.xml")) {
            r.send(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"/>".getBytes(StandardCharsets.UTF_8));
        } else {
            return false;
        }
        return true;
    }

    // ---- guide and the program on air

    private static List<Object> schedule(String day) {
        Map<String, Object> guide = data("guide.json");
        return list(obj(guide.get("schedules")).get((String) obj(guide.get("days")).get(day)));
    }

    private static Map<String, Object> guide(Map<String, Object> actual) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (String day : DAY_KEYS) {
            Map<String, Object> items = new LinkedHashMap<>();
            for (Object o : schedule(day)) {
                Map<String, Object> e = obj(o);
                String id = (String) e.get("program");
                items.put((String) e.get("start"), map("programa", Pass.program(id).get("title"), "horafin", e.get("end"), "idAgrupador", id));
            }
            root.put(day, items);
        }
        if (actual != null) root.put(KEY_ACTUAL_PROGRAM, actual);
        return root;
    }

    /** The guide entry on air now (local time of this JVM), as a Program; null when none. */
    static Map<String, Object> actual() {
        ZonedDateTime now = ZonedDateTime.now();
        int today = now.getDayOfWeek().getValue() % 7;
        int hhmm = now.getHour() * 100 + now.getMinute();
        for (int back = 0; back <= 1; back++) {
            int t = hhmm + back * 2400;
            for (Object o : schedule(DAY_KEYS[(today + 7 - back) % 7])) {
                Map<String, Object> e = obj(o);
                int start = Integer.parseInt((String) e.get("start"));
                int end = Integer.parseInt((String) e.get("end"));
                if (end <= start) end += 2400;
                if (start <= t && t < end) {
                    String id = (String) e.get("program");
                    Map<String, Object> p = Pass.program(id);
                    return map("id", id, "programId", id, "title", p.get("title"), "subtitle", p.get("description"),
                            "time", clock(e.get("start")) + " a " + clock(e.get("end")),
                            "imageUrl", img("cover", id), "thumbUrl", img("program", id));
                }
            }
        }
        return null;
    }

    private static String clock(Object hhmm) {
        String s = (String) hhmm;
        return s.substring(0, 2) + ":" + s.substring(2);
    }

    // ---- matches

    private static long kickoff(Map<String, Object> m) {
        return Backend.START + ((Number) m.get("kickoffOffsetMinutes")).longValue() * 60_000;
    }

    /** Matches from two hours before kick-off to an hour after the final whistle. */
    private static List<Object> currentMatches() {
        long now = System.currentTimeMillis();
        List<Object> out = new ArrayList<>();
        for (Object o : list(data("matches.json").get("matches"))) {
            Map<String, Object> m = obj(o);
            long kick = kickoff(m);
            if (now < kick - 120 * 60_000 || now > kick + 165 * 60_000) continue;
            String id = (String) m.get("id");
            out.add(map("id", id, "isStaging", Boolean.TRUE.equals(m.get("isStaging")),
                    "mam", API + "/access-manager/matches/" + id, "image", img("plaque", id),
                    "imageEndDate", STAMP.format(Instant.ofEpochMilli(kick)), "description", m.get("tournament")));
        }
        return out;
    }

    /** The match as of now: 45' halves with a 15' break; incidents and score up to the current minute. */
    private static Map<String, Object> match(String id) {
        Map<String, Object> m = null;
        for (Object o : list(data("matches.json").get("matches"))) {
            if (id.equals(obj(o).get("id"))) m = obj(o);
        }
        if (m == null) return null;
        long kick = kickoff(m);
        long elapsed = Math.floorDiv(System.currentTimeMillis() - kick, 60_000L);
        String period = elapsed < 0 ? "" : elapsed < 45 ? "Primer tiempo" : elapsed < 60 ? "Entretiempo" : elapsed < 105 ? "Segundo tiempo" : "FINAL";
        int minute = elapsed < 0 ? 0 : elapsed < 45 ? (int) elapsed + 1 : elapsed < 60 ? 45 : elapsed < 105 ? (int) elapsed - 14 : 90;
        List<Object> incidents = new ArrayList<>();
        int home = 0;
        int away = 0;
        for (Object o : list(m.get("incidents"))) {
            Map<String, Object> i = obj(o);
            if (elapsed < 0 || ((Number) i.get("timeMin")).intValue() > minute) continue;
            incidents.add(i);
            if (i.get("type").equals("G") || i.get("type").equals("PG")) {
                if (i.get("position").equals("HOME")) home++;
                else away++;
            }
        }
        String winner = "";
        String homePenalties = "";
        String awayPenalties = "";
        if (period.equals("FINAL")) {
            Map<String, Object> penalties = obj(m.get("penalties"));
            if (home != away) {
                winner = home > away ? "home" : "away";
            } else if (penalties != null) {
                homePenalties = String.valueOf(penalties.get("home"));
                awayPenalties = String.valueOf(penalties.get("away"));
                winner = Integer.parseInt(homePenalties) > Integer.parseInt(awayPenalties) ? "home" : "away";
            } else {
                winner = "draw";
            }
        }
        return map("id", id, "homeName", m.get("homeName"), "awayName", m.get("awayName"),
                "homeImage", img("shield", id + "-local"), "awayImage", img("shield", id + "-visitante"),
                "tournamentLogo", img("logo", id), "homeScore", String.valueOf(home), "awayScore", String.valueOf(away),
                "homePenaltiesScore", homePenalties, "awayPenaltiesScore", awayPenalties,
                "period", period, "matchTime", minute, "winner", winner, "aggregate", m.getOrDefault("aggregate", ""),
                "stadium", m.get("stadium"), "datetime", STAMP.format(Instant.ofEpochMilli(kick)),
                "incidents", incidents, "extra", map("matchOfficial", m.get("officials")));
    }

    // ---- audio: PCM 16-bit mono 8 kHz in WAV

    private static byte[] wavHeader(long dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (dataBytes + 36));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return b.array();
    }

    /** count samples of a sine at hz from absolute sample index first (so all listeners hear one signal). */
    private static byte[] tone(long first, int count, int hz, double amp) {
        ByteBuffer b = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long n = first; n < first + count; n++) {
            double phase = (double) (n % RATE * hz % RATE) / RATE;
            b.putShort((short) (Math.sin(2 * Math.PI * phase) * amp * Short.MAX_VALUE));
        }
        return b.array();
    }

    /** The live stream: a WAV of (nearly) unbounded declared length, 3 s at once, then in real time. */
    private static void live(Backend.Req r, int hz) throws IOException {
        r.ex.getResponseHeaders().set("Content-Type", "audio/wav");
        r.ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (r.method.equals("HEAD")) {
            r.ex.sendResponseHeaders(200, -1);
            return;
        }
        r.ex.sendResponseHeaders(200, 0);
        OutputStream out = r.ex.getResponseBody();
        out.write(wavHeader(0xFFFFFFD8L));
        long sent = (System.currentTimeMillis() - 3000) * RATE / 1000;
        try {
            while (true) {
                long now = System.currentTimeMillis() * RATE / 1000;
                if (now > sent) {
                    out.write(tone(sent, (int) (now - sent), hz, 0.3));
                    out.flush();
                    sent = now;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A whole file, or the byte range asked for with "Range: bytes=a-[b]". */
    private static void ranged(Backend.Req r, String type, byte[] bytes) throws IOException {
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.header("Range");
        java.util.regex.Matcher m = range == null ? null : java.util.regex.Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches()) {
            r.send(200, type, bytes);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(m.group(2)), bytes.length - 1);
        if (from >= bytes.length || from > to) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            r.send(416, null, new byte[0]);
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        r.send(206, type, Arrays.copyOfRange(bytes, (int) from, (int) to + 1));
    }
}
