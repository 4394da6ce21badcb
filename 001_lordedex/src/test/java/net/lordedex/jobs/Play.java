package net.lordedex.jobs;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.Minecraft;
import net.lordedex.Polis;
import net.lordedex.net.Net;
import net.lordedex.net.Parcel;
import net.lordedex.server.PolisState;
import net.lordedex.server.Throttle;
import net.lordedex.stubs.ConsoleHost;

/** One test's game: the console host started on a fresh world under the class's folder, and stopped after the test. */
public final class Play extends ExternalResource {

    private final TemporaryFolder folder;
    private ConsoleHost host;
    private Path world;

    public Play(TemporaryFolder folder) {
        this.folder = folder;
    }

    @Override
    protected void before() throws IOException {
        // A new subfolder per test; the world inside it is created by the host.
        world = folder.newFolder().toPath().resolve("world");
        start();
    }

    private void start() throws IOException {
        // Cleared before every start, a restart included, so the throttle's buckets never outlast
        // a host.
        fresh();
        // Console output is dropped; line() returns what each input printed.
        host = new ConsoleHost(world, new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Stops the server and starts it again on the same world, as after a restart (or to read files put there). */
    void restart() throws IOException {
        host.close();
        start();
    }

    /** The world folder, where the rules and the saved state are. */
    Path world() {
        return world;
    }

    @Override
    protected void after() {
        host.close();
    }

    /** Runs the lines as typed at the console; returns what the last one printed. */
    public String line(String... inputs) {
        // With no inputs this returns "".
        String printed = "";
        for (String input : inputs) printed = host.line(input);
        return printed;
    }

    /**
     * Runs the lines, then ticks until part is printed, as a log read answers off the server thread, and one tick more,
     * in which an open screen takes the answer in; returns all printed.
     */
    public String until(String part, String... inputs) {
        StringBuilder printed = new StringBuilder();
        for (String input : inputs) printed.append(host.line(input));
        // At most 400 ticks with 5 ms sleeps, about 2 s; if the part never comes it returns anyway
        // and the caller's check fails.
        for (int i = 0; i < 400 && printed.indexOf(part) < 0; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the thread's owner can still see it.
                Thread.currentThread().interrupt();
            }
            printed.append(host.line("tick 1"));
        }
        return printed.append(host.line("tick 1")).toString();
    }

    public ConsoleHost host() {
        return host;
    }

    /** What Polis holds now (it keeps its state to itself; a test may read it). */
    static PolisState state() {
        // The field is read by name; a rename in Polis breaks this at run time, not at compile
        // time.
        return (PolisState) get(Polis.class, "state");
    }

    /**
     * Each test's server would be a new process in the game, but here they share one JVM: the throttle's buckets
     * (static, per player uuid, refilled by the wall clock) are emptied, so one test's clicks do not spend the next one's.
     */
    private static void fresh() {
        ((Map<?, ?>) get(Throttle.class, "buckets")).clear();
    }

    /** A payload the server sends that player, through the wire. */
    public static void send(String name, Parcel payload) {
        Net.toPlayer(Minecraft.m_91087_().m_91092_().m_6846_().m_11255_(name), payload);
    }

    /** A static field of a class, read, or set as a test puts a wall-clock time behind it. */
    public static Object get(Class<?> type, String name) {
        try {
            // A null target, since the field is static.
            return field(type, name).get(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so tests need not declare them.
            throw new IllegalStateException(e);
        }
    }

    public static void set(Class<?> type, String name, Object value) {
        try {
            field(type, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The uuid the host gives a name, as a LAN world does. */
    public static UUID id(String name) {
        // A name-based uuid of "OfflinePlayer:" + name, so the same name always gives the same
        // uuid.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Fails, showing what was printed, unless every part is in it. */
    public static void has(String printed, String... parts) {
        // The message carries the whole printed text, so a failure shows what came instead.
        for (String part : parts) assertTrue("no " + part + " in:\n" + printed, printed.contains(part));
    }
}
