package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.server.PersonalLoot;
import net.lordedex.server.PolisState;

/** Personal loot with Lootr's stand-in on the classpath (the surefire execution "lootr"): caches and the drift. */
public class LootrJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** Without Lootr (the default execution, under -Dtest) there is nothing to test here. */
    @BeforeClass
    public static void lootr() {
        // An assumption skips the whole class rather than failing it when Lootr is absent.
        Assume.assumeTrue(PersonalLoot.installed().present());
    }

    /** A world whose charted land ends at x = 100, and whose rules season players at once. */
    @Before
    public void veiled() throws IOException {
        // Rules are read at start, so the restart must follow the write; seasoning at zero lets
        // new players use caches at once.
        Files.writeString(play.world().resolve("polis-rules.json"), "{\"veil\":{\"world\":\"minecraft:overworld\",\"east\":100},"
                + "\"clocks\":{\"seasonedSeconds\":0,\"seasonedMillis\":0}}");
        play.restart();
        play.line("op Alice", "join Alice", "join Bob", "load lootr");
    }

    /** A dark cache becomes a Lootr chest on its first open; Alice and Bob each open a copy of their own. */
    @Test
    public void cacheCopies() {
        // x 400 lies east of the veil at 100, in the Dark.
        play.line("Alice walk 400 0", "Alice place 400 64 5 minecraft:chest", "Alice /polis cache add 400 64 5");
        has(play.line("Alice use 400 64 5"), "Alice < (action bar) polis.chat.cache_own(", "Alice < polis.chat.tag() + polis.chat.loot_own",
                "(RightClickBlock cancelled)"); // the cache opened the box itself
        has(play.line("Bob use 400 64 5"), "Bob < polis.chat.tag() + polis.chat.loot_own");
        has(play.line("lootr box 400 64 5"), "[lootr box lootr:lootr_chest, table polis:dark_cache]", "\n  Alice: ", "\n  Bob: ");
    }

    /** Alice opens a Lootr chest in the Dark; once its drift has run, her next reach renews her copy, not Bob's. */
    @Test
    public void driftRenews() throws ReflectiveOperationException {
        play.line("lootr chest 450 64 5 polis:dark_cache", "Alice use 450 64 5", "Bob use 450 64 5");
        // Bob's line is kept so it can be matched unchanged after Alice's renewal.
        String bob = play.line("lootr box 450 64 5").replaceAll("(?s).*(\n  Bob: [^\n]*).*", "$1");
        Field stood = PolisState.DriftClock.class.getDeclaredField("stood"); // the drift clock runs on eight days
        stood.setAccessible(true);
        // Eight days back is -8 × 86,400,000 = -691,200,000 ms, so the drift counts as run.
        stood.setLong(Play.state().drift, -8 * 86_400_000L);
        has(play.line("Alice use 450 64 5"), "Alice < (action bar) polis.chat.drift_renewed");
        has(play.line("lootr box 450 64 5"), bob, "\n  Alice: ");
    }
}
