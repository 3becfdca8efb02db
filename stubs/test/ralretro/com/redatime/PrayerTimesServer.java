// Stand-in for the prayer-times web service (stubs/), on the JDK's HTTP server. It answers
// GET ?lng=..&lat=..&yy=..&mm=..&gmt=..&m=json with a JSON object keyed by day of month, "1" to
// the month's last day, each day holding fajr, sunrise, zuhr, asr, maghrib and isha as "H:MM" in
// 24-hour time at the given GMT offset. The times come from the sun's position: its declination
// and the equation of time for each day, noon = 12 + gmt - lng/15 - equation of time, sunrise and
// sunset (maghrib) with the sun 0.833 degrees below the horizon, Fajr at 18 and Isha at 17 degrees
// below it, and Asr when a shadow is its object's length plus the noon shadow (ratio 1).
package ralretro.com.redatime;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

public class PrayerTimesServer {

    /** Starts it on 127.0.0.1 on a free port; getAddress().getPort() tells which. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            byte[] body = month(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")),
                    Integer.parseInt(query.get("yy")), Integer.parseInt(query.get("mm")),
                    Double.parseDouble(query.get("gmt"))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String month(double lat, double lng, int year, int month, double gmt) {
        StringBuilder json = new StringBuilder("{");
        for (int day = 1; day <= YearMonth.of(year, month).lengthOfMonth(); day++) {
            // The sun at local noon of that day: days since 2000-01-01 12:00 UT.
            double d = julianDay(year, month, day) + 0.5 - lng / 360 - 2451545.0;
            double g = Math.toRadians(357.529 + 0.98560028 * d);
            double q = 280.459 + 0.98564736 * d;
            double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
            double e = Math.toRadians(23.439 - 0.00000036 * d);
            double rightAscension = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
            double equationOfTime = q / 15 - rightAscension;
            equationOfTime -= 24 * Math.round(equationOfTime / 24);
            double declination = Math.asin(Math.sin(e) * Math.sin(l));
            double noon = 12 + gmt - lng / 15 - equationOfTime;
            double phi = Math.toRadians(lat);
            double asrAltitude = Math.toDegrees(Math.atan(1 / (1 + Math.tan(Math.abs(phi - declination)))));
            double sunset = hourAngle(-0.833, phi, declination);

            json.append(day > 1 ? "," : "").append('"').append(day).append("\":{")
                    .append(entry("fajr", noon - hourAngle(-18, phi, declination))).append(',')
                    .append(entry("sunrise", noon - sunset)).append(',')
                    .append(entry("zuhr", noon)).append(',')
                    .append(entry("asr", noon + hourAngle(asrAltitude, phi, declination))).append(',')
                    .append(entry("maghrib", noon + sunset)).append(',')
                    .append(entry("isha", noon + hourAngle(-17, phi, declination))).append('}');
        }
        return json.append('}').toString();
    }

    /** Hours from noon until the sun stands at the given altitude in degrees. */
    private static double hourAngle(double altitude, double phi, double declination) {
        double cos = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(declination))
                / (Math.cos(phi) * Math.cos(declination));
        return Math.toDegrees(Math.acos(cos)) / 15;
    }

    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int a = year / 100;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + 2 - a + a / 4 - 1524.5;
    }

    private static String entry(String name, double hours) {
        long minutes = Math.floorMod(Math.round(hours * 60), 24 * 60);
        return String.format("\"%s\":\"%d:%02d\"", name, minutes / 60, minutes % 60);
    }
}
