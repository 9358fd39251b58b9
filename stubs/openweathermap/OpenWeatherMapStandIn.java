/*
 * OpenWeatherMap stand-in: a small HTTP server that plays api.openweathermap.org (API 2.5) for the
 * weather widget when it runs on this machine (tests, the start example). It is not the real
 * service and knows only the cities of its data file (cities.csv next to this file, the cities of
 * the widget's bundled database).
 *
 * It answers the two requests the widget makes, under any path prefix:
 *   .../weather?id=<city id>&APPID=<key>                 current weather
 *   .../forecast/daily?id=<city id>&cnt=<days>&APPID=<key> daily forecast, today first
 * with those JSON fields of the real service that the widget reads (temperatures in Kelvin, pressure
 * in hPa, humidity in %, wind in m/s, times in Unix seconds; the condition's description and icon).
 * The values are computed from the city's climate line in the data file, the date and the time of
 * day (season, daily swing, a per-day variation drawn from the city id and the date, sunrise and
 * sunset from the sun's position). A missing APPID answers 401, an unknown city 404, as the real
 * service does. Any key is accepted.
 *
 * Start: java stubs/openweathermap/OpenWeatherMapStandIn.java [port] [cities file]
 *        (port 0 or none: a free port). The first line printed is the base address, e.g.
 *        "OpenWeatherMap stand-in: http://127.0.0.1:8090/data/2.5"; then one line per request.
 * Point the widget at it with the system property openweathermap.uri set to that base address
 * (see LibSettings.OpenWeatherMap).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherMapStandIn {

    /** One line of the data file: a city and its climate. */
    static final class City {
        long id;
        double lat;
        double lon;
        ZoneId zone;
        double meanC;       // annual mean temperature, °C
        double seasonC;     // half the difference between the warmest and the coldest month, °C
        double swingC;      // difference between day and night, °C
        double pressure;    // mean sea-level pressure, hPa
        double humidity;    // mean relative humidity, %
        double wind;        // mean wind speed, m/s
        double clouds;      // mean cloudiness, %
        double wetDays;     // share of days with precipitation, %
    }//class City

    /** The weather of one city on one day, computed from the climate. */
    static final class Day {
        double dayMeanK;
        double swingK;
        double clouds;
        double humidity;
        double pressure;
        double wind;
        double precipitation; // mm
        long sunrise;
        long sunset;
    }//class Day

    private static final double KELVIN = 273.15;

    private final Map<Long, City> mCities;

    OpenWeatherMapStandIn(Map<Long, City> cities) {
        mCities = cities;
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final Path data = args.length > 1 ? Paths.get(args[1]) : defaultDataFile();
        final OpenWeatherMapStandIn standIn = new OpenWeatherMapStandIn(readCities(data));

        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("OpenWeatherMap stand-in: http://127.0.0.1:" + server.getAddress().getPort()
                + "/data/2.5");
        System.out.flush();
    }//main()

    /** cities.csv next to this source file (or class file), else in the working directory. */
    private static Path defaultDataFile() {
        try {
            final Path self = Paths.get(OpenWeatherMapStandIn.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            final Path sibling = (Files.isDirectory(self) ? self : self.getParent()).resolve("cities.csv");
            if (Files.isRegularFile(sibling)) return sibling;
        } catch (Exception e) {
            // falls back to the working directory
        }
        return Paths.get("stubs", "openweathermap", "cities.csv");
    }//defaultDataFile()

    static Map<Long, City> readCities(Path file) throws IOException {
        final Map<Long, City> result = new LinkedHashMap<>();
        final List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            final String[] f = line.split(";");
            final City city = new City();
            city.id = Long.parseLong(f[0].trim());
            city.lat = Double.parseDouble(f[3]);
            city.lon = Double.parseDouble(f[4]);
            city.zone = ZoneId.of(f[5].trim());
            city.meanC = Double.parseDouble(f[6]);
            city.seasonC = Double.parseDouble(f[7]);
            city.swingC = Double.parseDouble(f[8]);
            city.pressure = Double.parseDouble(f[9]);
            city.humidity = Double.parseDouble(f[10]);
            city.wind = Double.parseDouble(f[11]);
            city.clouds = Double.parseDouble(f[12]);
            city.wetDays = Double.parseDouble(f[13]);
            result.put(city.id, city);
        }
        return result;
    }//readCities()

    //*****************************************************************************************//
    //------------------------------------------------------------------------------< HTTP >----//
    //*****************************************************************************************//

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int status;
        String body;
        final String appId = query.get("APPID");
        final boolean current = path.endsWith("/weather");
        final boolean daily = path.endsWith("/forecast/daily");
        if (!current && !daily) {
            status = 404;
            body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
        } else if (appId == null || appId.isEmpty()) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key. Please see"
                    + " http://openweathermap.org/faq#error401 for more info.\"}";
        } else {
            City city = null;
            try {
                city = mCities.get(Long.parseLong(query.get("id")));
            } catch (RuntimeException e) {
                // a missing or malformed id is an unknown city
            }
            if (city == null) {
                status = 404;
                body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
            } else {
                status = 200;
                final long now = System.currentTimeMillis() / 1000;
                if (current) {
                    body = currentWeather(city, now);
                } else {
                    final String cnt = query.get("cnt");
                    body = dailyForecast(city, now, cnt != null ? Integer.parseInt(cnt) : 7);
                }
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        System.out.flush();

        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }//handle()

    private static Map<String, String> parseQuery(String rawQuery) {
        final Map<String, String> result = new HashMap<>();
        if (rawQuery == null) return result;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            final int eq = pair.indexOf('=');
            final String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            final String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(name, value);
        }
        return result;
    }//parseQuery()

    //*****************************************************************************************//
    //-----------------------------------------------------------------------------< JSON >----//
    //*****************************************************************************************//

    String currentWeather(City city, long now) {
        final ZonedDateTime local = Instant.ofEpochSecond(now).atZone(city.zone);
        final Day day = day(city, local.toLocalDate());
        final double hour = local.getHour() + local.getMinute() / 60.0;
        final double temp = temperatureAt(day, hour);
        final boolean daylight = now >= day.sunrise && now < day.sunset;
        final StringBuilder sb = new StringBuilder();
        sb.append("{\"weather\":[").append(condition(day, daylight)).append(']');
        sb.append(",\"main\":{\"temp\":").append(num(temp))
                .append(",\"pressure\":").append(Math.round(day.pressure))
                .append(",\"humidity\":").append(Math.round(day.humidity)).append('}');
        sb.append(",\"wind\":{\"speed\":").append(num(day.wind)).append('}');
        sb.append(",\"sys\":{\"sunrise\":").append(day.sunrise).append(",\"sunset\":").append(day.sunset).append("}}");
        return sb.toString();
    }//currentWeather()

    String dailyForecast(City city, long now, int cnt) {
        final LocalDate today = Instant.ofEpochSecond(now).atZone(city.zone).toLocalDate();
        final StringBuilder sb = new StringBuilder();
        sb.append("{\"list\":[");
        for (int i = 0; i < cnt; i++) {
            final LocalDate date = today.plusDays(i);
            final Day day = day(city, date);
            if (i > 0) sb.append(',');
            sb.append("{\"dt\":").append(date.atTime(12, 0).atZone(city.zone).toEpochSecond());
            sb.append(",\"temp\":{\"day\":").append(num(temperatureAt(day, 12))).append('}');
            sb.append(",\"weather\":[").append(condition(day, true)).append(']');
            sb.append('}');
        }
        sb.append("]}");
        return sb.toString();
    }//dailyForecast()

    private static String num(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }//num()

    //*****************************************************************************************//
    //--------------------------------------------------------------------------< WEATHER >----//
    //*****************************************************************************************//

    /** A number in [0, 1) that depends only on the city, the date and the salt. */
    private static double variation(City city, LocalDate date, int salt) {
        long h = city.id * 0x9E3779B97F4A7C15L + date.toEpochDay() * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }//variation()

    Day day(City city, LocalDate date) {
        final Day day = new Day();
        // The coldest day is in mid-January north of the equator and in mid-July south of it.
        final double season = -Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.25);
        final double hemisphere = city.lat >= 0 ? 1 : -1;
        day.dayMeanK = KELVIN + city.meanC + hemisphere * city.seasonC * season
                + (variation(city, date, 1) - 0.5) * 6;
        day.clouds = clamp(city.clouds + (variation(city, date, 2) - 0.5) * 80, 0, 100);
        final boolean wet = variation(city, date, 3) * 100 < city.wetDays;
        day.precipitation = wet ? 0.3 + variation(city, date, 4) * 12 * (0.5 + day.clouds / 100) : 0;
        if (wet) day.clouds = Math.max(day.clouds, 60);
        // Cloudy days swing less between day and night.
        day.swingK = city.swingC * (1.2 - 0.6 * day.clouds / 100);
        day.humidity = clamp(city.humidity + (day.clouds - city.clouds) / 5 + (wet ? 10 : 0)
                + (variation(city, date, 5) - 0.5) * 10, 5, 100);
        day.pressure = city.pressure + (variation(city, date, 6) - 0.5) * 24 - (wet ? 6 : 0);
        day.wind = Math.max(0, city.wind * (0.4 + 1.2 * variation(city, date, 7)) + (wet ? 1.5 : 0));
        final long[] sun = sunriseSunset(city.lat, city.lon, date, city.zone);
        day.sunrise = sun[0];
        day.sunset = sun[1];
        return day;
    }//day()

    /** The warmest hour is 15:00, the coldest 03:00. */
    static double temperatureAt(Day day, double hour) {
        return day.dayMeanK + day.swingK / 2 * Math.sin(2 * Math.PI * (hour - 9) / 24);
    }//temperatureAt()

    /** The "weather" item of the real service: its description and icon (the fields the widget reads). */
    static String condition(Day day, boolean daylight) {
        final String description, icon;
        final boolean frozen = day.dayMeanK <= KELVIN;
        if (day.precipitation > 0 && frozen) {
            description = day.precipitation > 5 ? "snow" : "light snow";
            icon = "13";
        } else if (day.precipitation > 0 && day.dayMeanK > KELVIN + 20 && day.precipitation > 8) {
            description = "thunderstorm";
            icon = "11";
        } else if (day.precipitation > 0 && day.clouds > 90) {
            description = "shower rain";
            icon = "09";
        } else if (day.precipitation > 0) {
            description = day.precipitation > 4 ? "moderate rain" : "light rain";
            icon = "10";
        } else if (day.humidity > 93 && day.wind < 3) {
            description = "mist";
            icon = "50";
        } else if (day.clouds < 11) {
            description = "clear sky";
            icon = "01";
        } else if (day.clouds < 25) {
            description = "few clouds";
            icon = "02";
        } else if (day.clouds < 51) {
            description = "scattered clouds";
            icon = "03";
        } else {
            description = day.clouds < 85 ? "broken clouds" : "overcast clouds";
            icon = "04";
        }
        return "{\"description\":\"" + description + "\",\"icon\":\"" + icon + (daylight ? 'd' : 'n') + "\"}";
    }//condition()

    /**
     * Sunrise and sunset (Unix seconds) of the local date, by the sunrise equation. In polar night
     * both are the solar noon; in polar day they lie half a day either side of it.
     */
    static long[] sunriseSunset(double lat, double lon, LocalDate date, ZoneId zone) {
        // Julian day of the local noon; the equation counts days from J2000.0.
        final double jdNoon = date.atTime(12, 0).atZone(zone).toEpochSecond() / 86400.0 + 2440587.5;
        final double n = Math.round(jdNoon - 2451545.0 + 0.0008 + lon / 360.0);
        final double meanSolarNoon = n - lon / 360.0;
        final double m = Math.toRadians((357.5291 + 0.98560028 * meanSolarNoon) % 360);
        final double center = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        final double lambda = Math.toRadians((Math.toDegrees(m) + center + 180 + 102.9372) % 360);
        final double transit = 2451545.0 + meanSolarNoon + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        final double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
        final double cosDecl = Math.cos(Math.asin(sinDecl));
        final double phi = Math.toRadians(lat);
        final double cosOmega = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl)
                / (Math.cos(phi) * cosDecl);
        final double omega = Math.toDegrees(Math.acos(clamp(cosOmega, -1, 1)));
        final double rise = cosOmega >= 1 ? transit : transit - omega / 360;
        final double set = cosOmega >= 1 ? transit : transit + omega / 360;
        return new long[]{Math.round((rise - 2440587.5) * 86400), Math.round((set - 2440587.5) * 86400)};
    }//sunriseSunset()

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }//clamp()

}//class OpenWeatherMapStandIn
