// Stand-in for the outside suburban timetable web service, which is not reachable here. It serves
// the three requests the app makes, computed per request from timetable.txt beside this file:
//   /data/export/suburban_cities.xml            the cities
//   /export/suburban/city/{id}/stations         a city's stations
//   /export/suburban/trip/{from}/{to}/?date=YYYY-MM-DD&tomorrow_upto=H   the trains between two stations
// Run from the project's root: java stubs/server/TimetableServer.java 8080 [data file]
// and point the app at it with -Delectrowidget.rasp.url=http://127.0.0.1:8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimetableServer {
    static List<String[]> data = new ArrayList<>();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/server/timetable.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) data.add(line.split("\\|", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", TimetableServer::handle);
        server.start();
        System.out.println("timetable stand-in on http://127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n");
        int code = 200;
        if (ex.getRequestURI().getPath().equals("/data/export/suburban_cities.xml")) {
            for (String[] r : rows("city")) element(xml, "city", "id", r[1], "title", r[2]);
        } else if (path.length == 6 && path[3].equals("city") && path[5].equals("stations")) {
            for (String[] r : rows("station")) {
                if (r[1].equals(path[4])) element(xml, "station", "esr", r[2], "short_title", r[3], "title", r[4],
                        "lat", r[5], "lon", r[6], "direction", r[7]);
            }
        } else if (path.length == 6 && path[3].equals("trip")) {
            Map<String, String> query = new TreeMap<>();
            for (String p : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
                String[] kv = p.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            trip(xml, path[4], path[5], LocalDate.parse(query.get("date")),
                    Integer.parseInt(query.getOrDefault("tomorrow_upto", "0")));
        } else {
            code = 404;
        }
        byte[] body = xml.append("</response>\n").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** One segment for each train that stops at from and later at to, that day and the next before upto o'clock. */
    static void trip(StringBuilder xml, String from, String to, LocalDate date, int upto) {
        TreeMap<String, String> segments = new TreeMap<>();
        for (String[] t : rows("trains")) {
            String[] route = rows("route").stream().filter(r -> r[1].equals(t[1])).findFirst().orElseThrow()[2].split(",");
            boolean back = t[2].equals("back");
            int total = Integer.parseInt(route[route.length - 1].split(":")[1]);
            List<String> esrs = new ArrayList<>();
            List<Integer> offsets = new ArrayList<>();
            for (String stop : route) {
                String[] s = stop.split(":");
                esrs.add(back ? 0 : esrs.size(), s[0]);
                offsets.add(back ? 0 : offsets.size(), back ? total - Integer.parseInt(s[1]) : Integer.parseInt(s[1]));
            }
            List<String> skipped = Arrays.asList(t[7].split(","));
            int a = esrs.indexOf(from), b = esrs.indexOf(to);
            if (a < 0 || b <= a || skipped.contains(from) || skipped.contains(to)) continue;
            List<String> passed = new ArrayList<>();
            for (int i = a + 1; i < b; i++) if (skipped.contains(esrs.get(i))) passed.add(shortTitle(esrs.get(i)));
            String title = shortTitle(esrs.get(0)) + " — " + shortTitle(esrs.get(esrs.size() - 1));
            for (LocalDate day : List.of(date.minusDays(1), date, date.plusDays(1))) {
                LocalTime first = LocalTime.parse(t[3]), last = LocalTime.parse(t[4]);
                for (LocalTime s = first; !s.isAfter(last); s = s.plusMinutes(Integer.parseInt(t[5]))) {
                    LocalDateTime departure = day.atTime(s).plusMinutes(offsets.get(a));
                    LocalDateTime arrival = day.atTime(s).plusMinutes(offsets.get(b));
                    boolean today = departure.toLocalDate().equals(date);
                    boolean tomorrow = departure.toLocalDate().equals(date.plusDays(1)) && departure.getHour() < upto;
                    if (today || tomorrow) {
                        StringBuilder one = new StringBuilder();
                        element(one, "segment", "departure", departure.format(TIME), "arrival", arrival.format(TIME),
                                "title_short", title, "stops", passed.isEmpty() ? "везде" : "кроме " + String.join(", ", passed),
                                "tariff", t[6]);
                        segments.put(departure.format(TIME) + title + segments.size(), one.toString());
                    }
                    if (s.plusMinutes(Integer.parseInt(t[5])).isBefore(s)) break;
                }
            }
        }
        segments.values().forEach(xml::append);
    }

    static String shortTitle(String esr) {
        return rows("station").stream().filter(r -> r[2].equals(esr)).findFirst().orElseThrow()[3];
    }

    static List<String[]> rows(String kind) {
        return data.stream().filter(r -> r[0].equals(kind)).toList();
    }

    /** One self-closing element on a line of its own, as the app's parsers read it. */
    static void element(StringBuilder xml, String name, String... attributes) {
        xml.append('<').append(name);
        for (int i = 0; i < attributes.length; i += 2) {
            String v = attributes[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            xml.append(' ').append(attributes[i]).append("=\"").append(v).append('"');
        }
        xml.append("/>\n");
    }
}
