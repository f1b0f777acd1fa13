/*
 * Replacement for the app's backend, which can't be had here. It serves the API that the
 * factories and LiveRaceActivity call from JSON files in a data folder (races.json, drivers.json,
 * cars.json, news.json, partners.json) and the image files beside them, reading the files on every
 * request, and streams each race's telemetry frames over a WebSocket, one a second.
 *
 * A race may hold "track" (what /api/races/{id}/track answers; its live_feed names this server's
 * WebSocket, ws://live.example:8083/live/{id}) and "telemetry" (the frames). A driver may hold
 * "tweets", latest first. Run with stubs/hosts as jdk.net.hosts.file, so that the app's host names
 * reach this machine.
 */
package com.ixronex.racing.wec.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BackendServer {

    public static final int HTTP_PORT = 8082;
    public static final int LIVE_PORT = 8083;

    private final Path data;
    private HttpServer http;
    private LiveFeed live;
    private final ScheduledExecutorService frames = Executors.newScheduledThreadPool(1);

    public BackendServer(Path data) {
        this.data = data;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        if (live == null) {
            live = new LiveFeed();
            live.start();
        }
    }

    /**
     * Takes the HTTP API down. The live feed runs on for the life of the process, since its
     * WebSocket server can't bind its port again at once.
     */
    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        try {
            if (path.startsWith("/api/")) {
                JsonElement reply = api(path.substring(5).split("/"));
                body = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                }
            }
        } catch (RuntimeException e) {
            // A malformed id or a short path
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * The reply to /api/{parts}, or null for an unknown path or id.
     */
    private JsonElement api(String[] parts) {
        String what = parts[0];
        if (parts.length == 1) {
            switch (what) {
                case "races":
                    JsonArray races = new JsonArray();
                    for (JsonElement e : read("races.json")) {
                        JsonObject race = e.getAsJsonObject();
                        JsonObject summary = pick(race, "id", "race_name", "image");
                        summary.add("race_date", race.get("start_time"));
                        if (race.has("endDateTime")) {
                            summary.add("endTime", race.get("endDateTime"));
                        }
                        summary.addProperty("has_results", race.has("results"));
                        races.add(summary);
                    }
                    return races;
                case "drivers":
                    return pickAll(read("drivers.json"), "id", "name", "nationality", "photo", "car");
                case "news":
                    return pickAll(read("news.json"), "id", "title", "teaser", "photo", "created");
                case "cars":
                case "partners":
                    return read(what + ".json");
                default:
                    return null;
            }
        }
        JsonObject item = find(what + ".json", Integer.parseInt(parts[1]));
        if (item == null) {
            return null;
        }
        if (parts.length == 2 && !what.equals("cars") && !what.equals("partners")) {
            JsonObject copy = item.deepCopy();
            copy.remove("track");
            copy.remove("telemetry");
            copy.remove("tweets");
            return copy;
        }
        if (parts.length == 3 && what.equals("races") && parts[2].equals("track")) {
            return item.get("track");
        }
        if (parts.length == 4 && what.equals("drivers") && parts[2].equals("tweets")) {
            JsonArray tweets = new JsonArray();
            JsonArray all = item.has("tweets") ? item.getAsJsonArray("tweets") : new JsonArray();
            for (int i = 0; i < all.size() && i < Integer.parseInt(parts[3]); i++) {
                tweets.add(all.get(i));
            }
            return tweets;
        }
        return null;
    }

    private JsonArray read(String name) {
        try {
            Path file = data.resolve(name);
            if (!Files.exists(file)) {
                return new JsonArray();
            }
            return JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private JsonObject find(String name, int id) {
        String key = name.equals("cars.json") ? "number" : "id";
        for (JsonElement e : read(name)) {
            if (e.getAsJsonObject().get(key).getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject pick(JsonObject from, String... names) {
        JsonObject to = new JsonObject();
        for (String name : names) {
            if (from.has(name)) {
                to.add(name, from.get(name));
            }
        }
        return to;
    }

    private static JsonArray pickAll(JsonArray from, String... names) {
        JsonArray to = new JsonArray();
        for (JsonElement e : from) {
            to.add(pick(e.getAsJsonObject(), names));
        }
        return to;
    }

    /**
     * Streams /live/{raceId}: the race's telemetry frames, one a second, from the first again
     * after the last. A race with no frames is closed at once.
     */
    private class LiveFeed extends WebSocketServer {

        LiveFeed() {
            super(new InetSocketAddress("127.0.0.1", LIVE_PORT));
        }

        @Override
        public void onOpen(final WebSocket conn, ClientHandshake handshake) {
            String[] parts = handshake.getResourceDescriptor().split("/");
            JsonObject race = parts.length == 3 && parts[1].equals("live")
                    ? find("races.json", Integer.parseInt(parts[2])) : null;
            final JsonArray telemetry = race != null && race.has("telemetry")
                    ? race.getAsJsonArray("telemetry") : new JsonArray();
            if (telemetry.size() == 0) {
                conn.close(1000);
                return;
            }
            frames.schedule(new Runnable() {
                int next = 0;

                @Override
                public void run() {
                    if (conn.isOpen()) {
                        conn.send(new Gson().toJson(telemetry.get(next++ % telemetry.size())));
                        frames.schedule(this, 1, TimeUnit.SECONDS);
                    }
                }
            }, 0, TimeUnit.SECONDS);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    }
}
