package com.appnext.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather API (a server that can't be had here), on loopback. A form POST (lat,
 * lon, lang, callback) is answered with the weather of the nearest place in places.csv, in the
 * JSON that WeatherObject reads (temperatures in Celsius). A GET serves a file under the folder,
 * such as the ad SDK stand-in's feed and icons. Start: java StubServer.java PORT FOLDER
 */
public class StubServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        final List<String> places = Files.readAllLines(new File(folder, "places.csv").toPath(), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    weather(exchange, places);
                } else {
                    File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
                    if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                        send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    }
                }
            } catch (RuntimeException e) {
                send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void weather(HttpExchange exchange, List<String> places) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        double lat = Double.parseDouble(form.get("lat"));
        double lon = Double.parseDouble(form.get("lon"));
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        // Rows: name,country,lat,lon,temp,description,icon; the first line names the columns.
        for (String line : places.subList(1, places.size())) {
            String[] row = line.split(",");
            double d = distance(lat, lon, Double.parseDouble(row[2]), Double.parseDouble(row[3]));
            if (d < best) {
                best = d;
                nearest = row;
            }
        }
        String json = "{\"main\":{\"temp\":" + nearest[4] + "},\"name\":\"" + nearest[0]
                + "\",\"sys\":{\"country\":\"" + nearest[1] + "\"},\"weather\":[{\"description\":\""
                + nearest[5] + "\",\"icon\":\"" + nearest[6] + "\"}]}";
        String callback = form.get("callback");
        send(exchange, 200, (callback == null || callback.isEmpty() ? json : callback + "(" + json + ")").getBytes(StandardCharsets.UTF_8));
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
