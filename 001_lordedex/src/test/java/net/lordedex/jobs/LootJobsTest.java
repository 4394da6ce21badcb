package net.lordedex.jobs;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loot rolled on either side of the veil, through the mod's global loot modifier. */
public class LootJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /** Polis:zone_filter drops a modded coin from a dungeon chest's roll on charted land; in the Dark it stays. */
    @Test
    public void zoneFiltered() throws IOException {
        // The rules are read at start, so the file goes in before the restart; x 50 is west of the
        // veil at 100 and loses the coin, x 400 keeps it.
        Files.writeString(play.world().resolve("polis-rules.json"), "{\"veil\":{\"world\":\"minecraft:overworld\",\"east\":100}}");
        play.restart();
        String roll = "loot minecraft:chests/simple_dungeon %d 64 0 minecraft:diamond 2 polis:gold_coin 3";
        Play.has(play.line(String.format(roll, 50)), "at 50 64 0: [2 minecraft:diamond]");
        Play.has(play.line(String.format(roll, 400)), "at 400 64 0: [2 minecraft:diamond, 3 polis:gold_coin]");
    }
}
