/*
 * Stand-in for two servers that can't be had here: the app's own server (MainActivity's ServerTask:
 * the version check at start and the report sent before each navigation) and the map site's place
 * pages that MapFragment's GeocodeTask fetches. The app reaches it through the JDK's
 * http.proxyHost / http.proxyPort settings, so it reads the absolute URL of each request.
 *
 * Start: java stubs/StubServer.java <port> [--retired 1.0,1.1] [--log reports.log]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Pattern PLACE = Pattern.compile("/maps/place/([^/]+)/@(-?[0-9.]+),(-?[0-9.]+),([0-9.]+)z");

    private final Set<String> retired = new HashSet<>();
    private final String logFile;

    StubServer(Set<String> retired, String logFile) {
        this.retired.addAll(retired);
        this.logFile = logFile;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Set<String> retired = new HashSet<>();
        String log = null;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--retired")) {
                retired.addAll(Arrays.asList(args[i + 1].split(",")));
            } else if (args[i].equals("--log")) {
                log = args[i + 1];
            }
        }
        StubServer stub = new StubServer(retired, log);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("stub server on 127.0.0.1:" + port + ", retired versions " + retired);
    }

    void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String isl = field(body, "ISL");
            if ("VERS".equals(isl)) {
                String version = field(body, "version");
                System.out.println("version check: " + version);
                String status = retired.contains(version) ? "bad" : "ok";
                send(exchange, 200, "application/json", "{\"ISL\":\"VERS\",\"status\":\"" + status + "\"}");
                return;
            }
            if ("SQL".equals(isl)) {
                String line = body.replace("\r", " ").replace("\n", " ");
                System.out.println("report: " + line);
                if (logFile != null) {
                    try (Writer writer = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
                        writer.write(line + "\n");
                    }
                }
                send(exchange, 200, "application/json", "{\"ISL\":\"SQL\",\"status\":\"ok\"}");
                return;
            }
        } else if (exchange.getRequestMethod().equals("GET")) {
            Matcher place = PLACE.matcher(url);
            if (place.find()) {
                send(exchange, 200, "text/html; charset=utf-8", placePage(
                        URLDecoder.decode(place.group(1), StandardCharsets.UTF_8), place.group(2), place.group(3)));
                return;
            }
        }
        send(exchange, 404, "text/plain", "not found: " + url);
    }

    // a page that carries the place's coordinates in a static map link near its top, as the map
    // site's place pages do; it is longer than the 3000 characters the app reads first
    static String placePage(String name, String lat, String lon) {
        StringBuilder page = new StringBuilder();
        page.append("<!DOCTYPE html><html><head><title>").append(name).append(" - Maps</title>\n");
        page.append("<meta content=\"https://maps.example/staticmap?center=").append(lat).append("%2C").append(lon)
                .append("&amp;zoom=17&amp;size=256x256&amp;markers=").append(lat).append("%2C").append(lon)
                .append("&amp;sensor=false\" itemprop=\"image\">\n</head><body>\n");
        page.append("<h1>").append(name).append("</h1>\n");
        while (page.length() < 4000) {
            page.append("<p>").append(name).append(" lies at ").append(lat).append(", ").append(lon).append(".</p>\n");
        }
        return page.append("</body></html>\n").toString();
    }

    // the string value of a top-level JSON field, or null
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : null;
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
