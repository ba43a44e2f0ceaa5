// Part of the stand-in backend (see Backend.java): the AccuWeather API on api.accuweather.com
// (geoposition search, location by key, city autocomplete, current conditions, 5-day forecast) for
// the cities of weather.json. Each city has a climate (yearly mean min and max, humidity); a day's
// weather is drawn from it and the season with the city key and date as seed, and the current
// temperature follows the hour.
package backend;

import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static backend.Backend.data;
import static backend.Backend.list;
import static backend.Backend.map;
import static backend.Backend.obj;

final class Weather {
    private static final ZoneId ZONE = ZoneId.of("America/Argentina/Buenos_Aires");

    private Weather() {
    }

    /**
     * No apikey parameter is read or checked in this stub, whereas the AccuWeather API requires
     * one on every request.
     */
    static boolean handle(Backend.Req r) throws IOException {
        String[] m;
        if (r.path.equals("/locations/v1/cities/geoposition/search")) {
            String[] q = String.valueOf(r.param("q")).split(",");
            double lat;
            double lon;
            try {
                lat = Double.parseDouble(q[0].trim());
                lon = Double.parseDouble(q[1].trim());
            } catch (RuntimeException e) {
                r.json(400, map("Code", "400", "Message", "Invalid q: expected lat,lon"));
                return true;
            }
            Map<String, Object> nearest = null;
            double best = Double.MAX_VALUE;
            for (Map<String, Object> c : cities()) {
                double dLat = num(c, "lat") - lat;
                double dLon = (num(c, "lon") - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = c;
                }
            }
            r.json(200, location(nearest, true));
        } else if (r.path.equals("/locations/v1/cities/autocomplete")) {
            String q = plain(String.valueOf(r.param("q")));
            List<Object> first = new ArrayList<>();
            List<Object> then = new ArrayList<>();
            for (Map<String, Object> c : cities()) {
                String name = plain((String) c.get("name"));
                if (q.isEmpty()) continue;
                if (name.startsWith(q)) first.add(location(c, false));
                else if (name.contains(q)) then.add(location(c, false));
            }
            first.addAll(then);
            r.json(200, first.subList(0, Math.min(10, first.size())));
        } else if ((m = r.match("/locations/v1/([^/]+)")) != null && city(m[1]) != null) {
            r.json(200, location(city(m[1]), true));
        } else if ((m = r.match("/currentconditions/v1/([^/]+)")) != null && city(m[1]) != null) {
            r.json(200, List.of(current(city(m[1]))));
        } else if ((m = r.match("/forecasts/v1/daily/5day/([^/]+)")) != null && city(m[1]) != null) {
            Map<String, Object> c = city(m[1]);
            List<Object> days = new ArrayList<>();
            LocalDate today = LocalDate.now(ZONE);
            for (int i = 0; i < 5; i++) {
                LocalDate d = today.plusDays(i);
                Day w = day(c, d);
                ZonedDateTime at = d.atTime(7, 0).atZone(ZONE);
                // Temperatures are always in Celsius here and any metric parameter is ignored,
                // whereas the real 5-day forecast gives Fahrenheit unless metric=true is passed.
                days.add(map("Date", at.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), "EpochDate", at.toEpochSecond(),
                        "Temperature", map("Minimum", temp(w.min, "C"), "Maximum", temp(w.max, "C")),
                        "Day", map("Icon", w.cond.get("day"), "IconPhrase", w.cond.get("text"), "HasPrecipitation", w.cond.get("rain")),
                        "Night", map("Icon", w.cond.get("night"), "IconPhrase", w.cond.get("textNight"), "HasPrecipitation", w.cond.get("rain"))));
            }
            r.json(200, map("DailyForecasts", days));
        } else {
            return false;
        }
        return true;
    }

    private static List<Map<String, Object>> cities() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(data("weather.json").get("cities"))) out.add(obj(o));
        return out;
    }

    private static Map<String, Object> city(String key) {
        for (Map<String, Object> c : cities()) {
            if (key.equals(c.get("Key"))) return c;
        }
        return null;
    }

    private static double num(Map<String, Object> m, String k) {
        return ((Number) m.get(k)).doubleValue();
    }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static Map<String, Object> location(Map<String, Object> c, boolean full) {
        // Country is fixed to Argentina for every city in this stub, whereas the real API gives
        // each location its own country.
        Map<String, Object> loc = map("Version", 1, "Key", c.get("Key"), "Type", "City", "Rank", c.get("rank"),
                "LocalizedName", c.get("name"),
                "Country", map("ID", "AR", "LocalizedName", "Argentina"),
                "AdministrativeArea", map("ID", c.get("areaId"), "LocalizedName", c.get("area")));
        if (full) loc.put("GeoPosition", map("Latitude", c.get("lat"), "Longitude", c.get("lon")));
        if (c.get("area") == null) loc.remove("AdministrativeArea");
        return loc;
    }

    private record Day(double min, double max, int humidity, Map<String, Object> cond) {
    }

    private static Day day(Map<String, Object> c, LocalDate d) {
        Random rnd = new Random((c.get("Key") + "/" + d).hashCode());
        double shift = rnd.nextInt(5) - 2 + 6 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 20) / 365.0);
        List<Object> conditions = list(data("weather.json").get("conditions"));
        return new Day(num(c, "min") + shift, num(c, "max") + shift + rnd.nextInt(3),
                (int) num(c, "humidity") + rnd.nextInt(21) - 10, obj(conditions.get(rnd.nextInt(conditions.size()))));
    }

    private static Map<String, Object> temp(double value, String unit) {
        return map("Value", Math.round(value * 10) / 10.0, "Unit", unit, "UnitType", unit.equals("C") ? 17 : 18);
    }

    private static Map<String, Object> current(Map<String, Object> c) {
        ZonedDateTime now = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.SECONDS);
        Day w = day(c, now.toLocalDate());
        double hour = now.getHour() + now.getMinute() / 60.0;
        double t = w.min + (w.max - w.min) * (1 - Math.cos(2 * Math.PI * (hour - 5) / 24)) / 2;
        boolean daytime = hour >= 7 && hour < 20;
        return map("LocalObservationDateTime", now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                "EpochTime", now.toEpochSecond(),
                "WeatherText", w.cond.get(daytime ? "text" : "textNight"),
                "WeatherIcon", w.cond.get(daytime ? "day" : "night"),
                "HasPrecipitation", w.cond.get("rain"), "IsDayTime", daytime,
                "Temperature", map("Metric", temp(t, "C"), "Imperial", temp(t * 9 / 5 + 32, "F")),
                "RelativeHumidity", w.humidity);
    }
}
