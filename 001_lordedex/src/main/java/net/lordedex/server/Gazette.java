package net.lordedex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.lordedex.PolisMod;
import net.lordedex.Vanilla;

/**
 * The client of the Gazette, the realm's paper outside the game: it prints the cries, tells
 * linked players of the notes filed for them, and checks the codes of {@code /polis link}.
 * It speaks JSON over HTTP to the address set as "gazette" in the world's rules, and stays off
 * while none is set. Nothing waits on it: sends go out in the background and a failed one is
 * dropped, so the game never stalls on the paper.
 */
public final class Gazette {

    private static final Duration CONNECT = Duration.ofSeconds(5);
    private static final Duration ANSWER = Duration.ofSeconds(10);

    /** Keys the grave colours carry for good or routine news, which are never grave. */
    private static final Set<String> ROUTINE = Set.of(
            "polis.chat.digest", "polis.chat.digest_due", "polis.chat.money_received", "polis.chat.granted",
            "polis.chat.group_founded", "polis.chat.seep_charted", "polis.entry.seep_point",
            "polis.chat.oil_book", "polis.chat.oil_book_quiet", "polis.chat.atlas_named",
            "polis.chat.arms_issued", "polis.chat.arms_commission", "polis.chat.vouch_offered",
            "polis.chat.store_drawn");

    /**
     * Written on the server thread and read from send callbacks, so client and base are volatile.
     */
    private static volatile HttpClient client;
    private static volatile URI base;
    /** Set while sends fail, so an unreachable Gazette is logged once, not on every note. */
    private static volatile boolean failing;

    private Gazette() {}

    /** Reads the Gazette's address from the world's rules; a blank one leaves it off. */
    public static void install(MinecraftServer server) {
        // Clearing first means a reinstall with a blank or bad address leaves the Gazette off.
        forget();
        String address = Rules.load(server.m_129843_(LevelResource.f_78182_)).gazette().trim();
        if (address.isEmpty()) {
            return;
        }
        try {
            URI at = URI.create(address.endsWith("/") ? address : address + "/");
            // The HTTP client sends only to http or https with a host; any other address would fail every request.
            if (at.getHost() == null || !String.valueOf(at.getScheme()).matches("(?i)https?")) throw new IllegalArgumentException(address);
            base = at;
        } catch (IllegalArgumentException bad) {
            PolisMod.LOGGER.error("Polis: the Gazette's address '{}' is not an address; the Gazette stays off", address);
            return;
        }
        client = HttpClient.newBuilder().connectTimeout(CONNECT).build();
    }

    public static void forget() {
        // The old client is taken before the fields are cleared, so it is stopped only once it can
        // no longer be picked up.
        HttpClient was = client;
        client = null;
        base = null;
        failing = false;
        if (was != null) {
            Vanilla.stop(was);
        }
    }

    /** Whether the Gazette leaves {@code key} unremarked: such a note is never grave. */
    public static boolean unremarkable(String key) {
        return key != null && ROUTINE.contains(key);
    }

    /** Prints a cry; {@code face} is the one player it is about, or null. */
    public static void publish(ChatFormatting colour, String name, String key, List<String> args, String face) {
        JsonObject note = note(colour, name, key, args);
        if (face != null) {
            note.addProperty("face", face);
        }
        send("print", note);
    }

    /** Tells {@code who} of a note filed for them; the Gazette passes it on if they are linked. */
    public static void tell(UUID who, ChatFormatting colour, String name, String key, List<String> args, UUID actor) {
        JsonObject note = note(colour, name, key, args);
        note.addProperty("player", who.toString());
        if (actor != null) {
            note.addProperty("actor", actor.toString());
        }
        send("tell", note);
    }

    /**
     * Checks a link code for the player. The answer is a message key, given later and off the
     * server thread: polis.cmd.link_done when the Gazette linked them.
     */
    public static void verify(UUID who, String playerName, String code, Consumer<String> answerKey) {
        JsonObject ask = new JsonObject();
        ask.addProperty("player", who.toString());
        ask.addProperty("name", playerName);
        ask.addProperty("code", code);
        HttpClient http = client;
        HttpRequest request = request("link", ask);
        if (http == null || request == null) {
            answerKey.accept("polis.cmd.link_off");
            return;
        }
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((answer, failed) -> {
            // Only a 2xx links and only a 4xx refuses. A failed send or any other status reads as
            // unreachable.
            if (failed != null || answer == null) {
                answerKey.accept("polis.cmd.link_unreachable");
            } else if (answer.statusCode() / 100 == 2) {
                answerKey.accept("polis.cmd.link_done");
            } else {
                // The Gazette heard the code and did not know it for this player.
                answerKey.accept(answer.statusCode() / 100 == 4 ? "polis.cmd.link_refused" : "polis.cmd.link_unreachable");
            }
        });
    }

    private static JsonObject note(ChatFormatting colour, String name, String key, List<String> args) {
        JsonObject note = new JsonObject();
        note.addProperty("at", System.currentTimeMillis());
        // A missing colour is sent as an empty string, not left out.
        note.addProperty("colour", colour == null ? "" : colour.name().toLowerCase(java.util.Locale.ROOT));
        note.addProperty("link", name == null ? "" : name);
        note.addProperty("key", key);
        JsonArray said = new JsonArray();
        if (args != null) {
            args.forEach(said::add);
        }
        note.add("args", said);
        return note;
    }

    private static void send(String path, JsonObject body) {
        HttpClient http = client;
        HttpRequest request = request(path, body);
        if (http == null || request == null) {
            return;
        }
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((answer, failed) -> {
            boolean heard = failed == null && answer != null && answer.statusCode() / 100 == 2;
            // The warning is logged only when sends start failing; the first note taken clears the
            // flag.
            if (!heard && !failing) {
                PolisMod.LOGGER.warn("Polis: the Gazette did not take a note ({}); notes are dropped until it does",
                        failed != null ? failed.toString() : "status " + answer.statusCode());
            }
            failing = !heard;
        });
    }

    /** The request, or null while the Gazette is off. */
    private static HttpRequest request(String path, JsonObject body) {
        URI at = base;
        if (at == null) {
            return null;
        }
        // The answer timeout covers each request, on top of the five-second connect limit.
        return HttpRequest.newBuilder(at.resolve(path))
                .timeout(ANSWER)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
    }
}
