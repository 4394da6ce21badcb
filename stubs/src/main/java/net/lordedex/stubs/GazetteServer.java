// Stand-in for the outside gazette service that Polis's Gazette talks to, which cannot be had:
// a small HTTP server on this machine that keeps what is printed and told, and issues and checks link codes.
package net.lordedex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gazette's side of the protocol: POST /print and POST /tell take a note as JSON and keep it;
 * POST /link takes {player, name, code} and answers 200 when the code was issued to that player,
 * 404 otherwise; POST /issue takes {player} and answers {code}. Point a world's rules at
 * {@link #address()} with "gazette".
 */
public final class GazetteServer implements AutoCloseable {

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer http;
    private final List<JsonObject> printed = new ArrayList<>();
    private final List<JsonObject> told = new ArrayList<>();
    /** Codes issued and not yet used, with the player each was issued to. */
    private final Map<String, UUID> codes = new ConcurrentHashMap<>();
    private final Map<UUID, String> linked = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A server on the loopback address, on {@code port}, or on a free port when it is 0. */
    public GazetteServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/print", exchange -> keep(exchange, printed));
        http.createContext("/tell", exchange -> keep(exchange, told));
        http.createContext("/link", this::link);
        http.createContext("/issue", this::issue);
    }

    public GazetteServer start() {
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** What a world's rules name as "gazette" to reach this server. */
    public String address() {
        return "http://" + http.getAddress().getHostString() + ":" + port() + "/";
    }

    /** Issues a link code to a player, as the gazette's own pages would. */
    public String issue(UUID player) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        codes.put(code.toString(), player);
        return code.toString();
    }

    /** The cries printed so far, oldest first. */
    public List<JsonObject> printed() {
        synchronized (printed) {
            return List.copyOf(printed);
        }
    }

    /** The notes told so far, oldest first. */
    public List<JsonObject> told() {
        synchronized (told) {
            return List.copyOf(told);
        }
    }

    /** Linked players and the names they linked under. */
    public Map<UUID, String> linked() {
        return Map.copyOf(linked);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void keep(HttpExchange exchange, List<JsonObject> into) throws IOException {
        JsonObject note = body(exchange);
        if (note == null) {
            answer(exchange, 400, null);
            return;
        }
        synchronized (into) {
            into.add(note);
        }
        answer(exchange, 204, null);
    }

    private void link(HttpExchange exchange) throws IOException {
        JsonObject ask = body(exchange);
        String code = text(ask, "code");
        UUID player = uuid(text(ask, "player"));
        // A code is good once, and only for the player it was issued to.
        if (player == null || code == null || !codes.remove(code.trim().toUpperCase(Locale.ROOT), player)) {
            answer(exchange, 404, null);
            return;
        }
        String name = text(ask, "name");
        linked.put(player, name == null ? "" : name);
        JsonObject done = new JsonObject();
        done.addProperty("linked", true);
        answer(exchange, 200, done);
    }

    private void issue(HttpExchange exchange) throws IOException {
        UUID player = uuid(text(body(exchange), "player"));
        if (player == null) {
            answer(exchange, 400, null);
            return;
        }
        JsonObject code = new JsonObject();
        code.addProperty("code", issue(player));
        answer(exchange, 200, code);
    }

    /** The request's JSON object; null for anything but a POST of one. */
    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                return null;
            }
            var parsed = JsonParser.parseString(text);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static String text(JsonObject from, String field) {
        return from != null && from.has(field) && from.get(field).isJsonPrimitive() ? from.get(field).getAsString() : null;
    }

    private static UUID uuid(String text) {
        try {
            return text == null ? null : UUID.fromString(text);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    /** Runs the stand-in on its own, on the port given (or a free one), until the process ends. */
    public static void main(String[] args) throws IOException {
        GazetteServer gazette = new GazetteServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Gazette stand-in at " + gazette.address());
    }
}
