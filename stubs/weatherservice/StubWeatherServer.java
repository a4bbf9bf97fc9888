/*
 * Stand-in for the outside weather service: a small HTTP server on loopback, written from the
 * app's weather request and models. GET /forecast/{lat},{lng} answers a forecast computed from
 * the coordinates and the clock (°F, mph, mbar, inches/hour, fractions 0..1, epoch seconds):
 * latitude sets the temperature level, a daily sine cycle the hour, and a fixed function of
 * lat/lng/time the cloud, wind and rain. 400 for malformed coordinates, 404 for other paths.
 * Standalone (prints the port; 0 or none = a free one): java stubs/weatherservice/StubWeatherServer.java [port]
 * (JDK 11+), or java -cp target/classes weatherservice.StubWeatherServer [port].
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubWeatherServer {

    private static final long NEW_MOON_2000 = 947182440L;
    private static final double SYNODIC_MONTH_DAYS = 29.530588853;

    private final HttpServer server;

    /** A server on 127.0.0.1 at the port (0 = a free port); call start(). */
    public StubWeatherServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        StubWeatherServer stub = new StubWeatherServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start();
        System.out.println(stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path is read, so query options such as units or exclude change nothing, unlike
        // the real service, which honours them.
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        String body = "{\"error\":\"not found\"}";
        if (path.startsWith("/forecast/")) {
            double[] point = parseCoordinates(path.substring("/forecast/".length()));
            status = point == null ? 400 : 200;
            body = point == null ? "{\"error\":\"malformed coordinates\"}"
                    : forecast(point[0], point[1], System.currentTimeMillis() / 1000L);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "lat,lng" as two numbers in range, else null. */
    static double[] parseCoordinates(String text) {
        String[] parts = text.split(",", -1);
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The forecast JSON for the place at the time (epoch seconds). */
    static String forecast(double lat, double lng, long now) {
        // The zone comes from longitude alone and has no daylight saving: lng/15 rounded, so 151.2
        // gives 10, written Etc/GMT-10 because Etc zones flip the sign. The real service reports
        // the place's named zone and its current offset.
        int offset = (int) Math.round(lng / 15.0);
        String zone = offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
        long hourStart = now - Math.floorMod(now, 3600L);
        long midnight = now - Math.floorMod(now + offset * 3600L, 86400L);
        // The answer holds only the currently, hourly and daily blocks; the real service can also
        // send minutely, alerts and flags blocks.
        StringBuilder sb = new StringBuilder("{");
        put(sb, "latitude", lat);
        put(sb, "longitude", lng);
        put(sb, "timezone", zone);
        put(sb, "offset", offset);
        sb.append(",\"currently\":");
        new Hour(lat, lng, now).write(sb.append('{')).append('}');
        sb.append(",\"hourly\":{\"data\":[");
        for (int i = 0; i < 48; i++) {
            new Hour(lat, lng, hourStart + i * 3600L).write(sb.append(i > 0 ? ",{" : "{")).append('}');
        }
        sb.append("]},\"daily\":{\"data\":[");
        for (int d = 0; d < 8; d++) {
            writeDay(sb.append(d > 0 ? ",{" : "{"), lat, lng, offset, midnight + d * 86400L).append('}');
        }
        return sb.append("]}}").toString();
    }

    private static StringBuilder writeDay(StringBuilder sb, double lat, double lng, int offset, long midnight) {
        Hour noon = new Hour(lat, lng, midnight + 12 * 3600L);
        Hour wettest = noon;
        double tMin = 999, tMax = -999, aMin = 999, aMax = -999, uv = 0;
        double[] sum = new double[7];
        for (int h = 0; h < 24; h++) {
            Hour x = new Hour(lat, lng, midnight + h * 3600L);
            tMin = Math.min(tMin, x.temperature);
            tMax = Math.max(tMax, x.temperature);
            aMin = Math.min(aMin, x.apparent);
            aMax = Math.max(aMax, x.apparent);
            uv = Math.max(uv, x.uvIndex);
            double[] v = {x.precipIntensity, x.dewPoint, x.humidity, x.pressure, x.windSpeed, x.cloudCover, x.ozone};
            for (int i = 0; i < v.length; i++) {
                sum[i] += v[i] / 24;
            }
            wettest = x.precipProbability > wettest.precipProbability ? x : wettest;
        }
        String icon = wettest.precipIntensity > 0 ? wettest.icon : sum[4] >= 20 ? "wind"
                : sum[5] >= 0.8 ? "cloudy" : sum[5] >= 0.35 ? "partly-cloudy-day" : "clear-day";
        double decl = declination(midnight);
        // In polar night or midnight sun the clamp makes halfDay 0 or 12, so sunrise equals sunset
        // or the two lie 24 hours apart. The real service leaves both fields out when the sun does
        // not rise or set.
        double halfDay = Math.toDegrees(Math.acos(clamp(-Math.tan(Math.toRadians(lat)) * Math.tan(decl), -1, 1))) / 15;
        double solarNoon = midnight + (12 - lng / 15 + offset) * 3600;
        put(sb, "time", midnight);
        put(sb, "summary", summary(icon));
        put(sb, "icon", icon);
        put(sb, "precipIntensity", sum[0]);
        put(sb, "precipProbability", wettest.precipProbability);
        put(sb, "precipType", wettest.precipType);
        put(sb, "dewPoint", sum[1]);
        put(sb, "humidity", sum[2]);
        put(sb, "pressure", sum[3]);
        put(sb, "windSpeed", sum[4]);
        put(sb, "windBearing", noon.windBearing);
        put(sb, "cloudCover", sum[5]);
        put(sb, "uvIndex", Math.round(uv));
        put(sb, "ozone", sum[6]);
        put(sb, "temperatureMin", tMin);
        put(sb, "temperatureMax", tMax);
        put(sb, "apparentTemperatureMin", aMin);
        put(sb, "apparentTemperatureMax", aMax);
        put(sb, "sunriseTime", Math.round(solarNoon - halfDay * 3600));
        put(sb, "sunsetTime", Math.round(solarNoon + halfDay * 3600));
        double month = SYNODIC_MONTH_DAYS * 86400;
        put(sb, "moonPhase", Math.floorMod(midnight + 43200 - NEW_MOON_2000, (long) month) / month);
        return sb;
    }

    /** One hour's weather at the place, computed from the coordinates and the time. */
    private static final class Hour {
        final long time;
        final double temperature, apparent, dewPoint, humidity, pressure, windSpeed, cloudCover, ozone;
        final double precipIntensity, precipProbability, uvIndex;
        final int windBearing;
        final String precipType, icon;

        Hour(double lat, double lng, long t) {
            time = t;
            double latR = Math.toRadians(lat), decl = declination(t);
            double dayOfYear = Math.floorMod(t, 31557600L) / 86400.0;
            double season = Math.cos(2 * Math.PI * (dayOfYear - 197) / 365.25) * (lat >= 0 ? 1 : -1);
            double solarHour = Math.floorMod(t + Math.round(lng * 240), 86400L) / 3600.0;
            double cycle = Math.sin(2 * Math.PI * (solarHour - 9) / 24);
            cloudCover = clamp(0.5 + 0.35 * Math.sin(0.9 * lat + 0.4 * lng + t / 40000.0)
                    + 0.25 * Math.sin(0.3 * lat - 0.8 * lng + t / 97000.0), 0, 1);
            temperature = 82 - 0.75 * Math.abs(lat) + 0.4 * Math.abs(lat) * season
                    + 9 * cycle * (1 - 0.5 * cloudCover) + 4 * Math.sin(1.3 * lat + 0.7 * lng + t / 270000.0);
            humidity = clamp(0.35 + 0.6 * cloudCover - 0.1 * cycle, 0.05, 1);
            double c = (temperature - 32) * 5 / 9, g = Math.log(humidity) + 17.625 * c / (243.04 + c);
            dewPoint = 243.04 * g / (17.625 - g) * 9 / 5 + 32;
            pressure = 1013 + 10 * Math.sin(0.5 * lat + 0.2 * lng + t / 150000.0) - 12 * (cloudCover - 0.5);
            windSpeed = 2 + 20 * cloudCover * (0.5 + 0.5 * Math.sin(0.7 * lng - 0.3 * lat + t / 30000.0));
            windBearing = (int) Math.floorMod(Math.round(lat * 7 + lng * 3 + t / 900.0), 360L);
            ozone = 290 + 30 * Math.sin(latR) + 15 * Math.sin(lng + t / 400000.0);
            precipProbability = clamp((cloudCover - 0.6) * 2.5, 0, 1);
            precipIntensity = precipProbability >= 0.25 ? 0.2 * precipProbability * precipProbability : 0;
            precipType = temperature <= 34 ? "snow" : "rain";
            double sunHeight = Math.sin(latR) * Math.sin(decl)
                    + Math.cos(latR) * Math.cos(decl) * Math.cos(Math.toRadians((solarHour - 12) * 15));
            uvIndex = Math.round(Math.max(0, sunHeight) * 12 * (1 - 0.6 * cloudCover));
            if (temperature <= 50 && windSpeed > 3) {
                double v = Math.pow(windSpeed, 0.16);
                apparent = 35.74 + 0.6215 * temperature - 35.75 * v + 0.4275 * temperature * v;
            } else if (temperature >= 80) {
                apparent = 0.5 * (temperature + 61 + (temperature - 68) * 1.2 + humidity * 9.4);
            } else {
                apparent = temperature;
            }
            String part = sunHeight > 0 ? "-day" : "-night";
            icon = precipIntensity > 0 ? (temperature <= 32 ? "snow" : temperature <= 36 ? "sleet" : "rain")
                    : windSpeed >= 20 ? "wind" : humidity >= 0.9 && windSpeed < 5 ? "fog"
                    : cloudCover >= 0.8 ? "cloudy" : cloudCover >= 0.35 ? "partly-cloudy" + part : "clear" + part;
        }

        /**
         * Fields the real service also sends in each data point, such as visibility and wind gust,
         * are not written here.
         */
        StringBuilder write(StringBuilder sb) {
            put(sb, "time", time);
            put(sb, "summary", summary(icon));
            put(sb, "icon", icon);
            put(sb, "precipIntensity", precipIntensity);
            put(sb, "precipProbability", precipProbability);
            put(sb, "precipType", precipType);
            put(sb, "temperature", temperature);
            put(sb, "apparentTemperature", apparent);
            put(sb, "dewPoint", dewPoint);
            put(sb, "humidity", humidity);
            put(sb, "pressure", pressure);
            put(sb, "windSpeed", windSpeed);
            put(sb, "windBearing", windBearing);
            put(sb, "cloudCover", cloudCover);
            put(sb, "uvIndex", Math.round(uvIndex));
            put(sb, "ozone", ozone);
            return sb;
        }
    }

    /** The sun's declination (radians) at the time. */
    private static double declination(long t) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (Math.floorMod(t, 31557600L) / 86400.0 - 80) / 365.25);
    }

    private static String summary(String icon) {
        switch (icon) {
            case "rain": return "Rain";
            case "snow": return "Snow";
            case "sleet": return "Sleet";
            case "wind": return "Windy";
            case "fog": return "Foggy";
            case "cloudy": return "Overcast";
            case "partly-cloudy-day":
            case "partly-cloudy-night": return "Partly Cloudy";
            default: return "Clear";
        }
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Appends "key":value to a JSON object being built (numbers rounded to 4 places). */
    private static void put(StringBuilder sb, String key, Object value) {
        if (sb.charAt(sb.length() - 1) != '{') {
            sb.append(',');
        }
        sb.append('"').append(key).append("\":");
        if (value instanceof String) {
            sb.append('"').append(value).append('"');
        } else if (value instanceof Double) {
            sb.append(Math.round((Double) value * 10000) / 10000.0);
        } else {
            sb.append(value);
        }
    }
}
