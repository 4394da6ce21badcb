package net.lordedex.land;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.api.DarkZone;
import net.lordedex.server.Rules;

public class VeilTest {

    private static final String HOME = "minecraft:overworld";
    /**
     * The coordinate at which an unset side is drawn, as the expected Side values below show.
     */
    private static final double FAR = 30_000_000;

    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /** The world's rules as the server reads them from polis-rules.json. */
    private Rules rules(String json) throws IOException {
        Path root = folder.newFolder().toPath();
        Files.writeString(root.resolve("polis-rules.json"), json);
        return Rules.load(root);
    }

    private Veil veil() throws IOException {
        // No south is given, so southward the veil runs on without end.
        return rules("{\"veil\": {\"world\": \"" + HOME + "\", \"west\": -100, \"north\": -50, \"east\": 100,"
                + " \"made\": 5, \"reground\": {\"" + HOME + "\": 3}, \"strikes\": {\"rift\": 2}}}").veil();
    }

    /**
     * The charted bounds are inclusive and depth is the furthest a place lies past any set side; a side left unset
     * runs on without end, other worlds are never dark, an open veil hides nothing. Bands begin at 250, 500, 1000...
     * 8000 blocks past the line, and the deepest takes everything beyond.
     */
    @Test
    public void depthPastTheLineAndItsBands() throws IOException {
        Veil veil = veil();
        // Bounds are inclusive: x 100 is charted and 101 lies one block past.
        assertEquals(0, veil.depth(HOME, 100, 0));
        assertEquals(1, veil.depth(HOME, 101, 0));
        assertEquals(1, veil.depth(HOME, -101, 0));
        assertEquals(1, veil.depth(HOME, 0, -51));
        // -120 is 20 past west and -60 is 10 past north. Depth takes the larger, 20.
        assertEquals("past two sides, the further", 20, veil.depth(HOME, -120, -60));
        assertEquals("no south side", 0, veil.depth(HOME, 0, 1_000_000));
        assertTrue(veil.dark(HOME, 101, 0) && veil.draws(HOME, 100, 0) && !veil.whole());
        assertEquals(0, veil.depth("minecraft:the_nether", 5000, 0));
        assertTrue(veil.elsewhere("minecraft:the_nether") && !veil.elsewhere(HOME));
        Veil open = rules("{}").veil();
        // 1 << 30 lies far past any line, yet it is not dark, because an open veil has no world.
        assertTrue(open.whole() && !open.dark(HOME, 1 << 30, 0) && !open.elsewhere(HOME));

        assertEquals(DarkZone.LAYER_WORDS.size(), Veil.bands());
        // Bands start at 250, 500, 1000, 2000, 4000 and 8000 for bands 1 to 6. So 4000 and 7999
        // share band 5, and Integer.MAX_VALUE stays in band 6.
        int[][] bands = {{1, 0}, {249, 0}, {250, 1}, {499, 1}, {500, 2}, {999, 2}, {1000, 3}, {4000, 5}, {7999, 5},
                {8000, 6}, {Integer.MAX_VALUE, 6}};
        for (int[] band : bands) assertEquals("depth " + band[0], band[1], Veil.bandOf(band[0]));
    }

    /**
     * The veil reaches clients as rows and reads back the same, an unset side still unset; unreadable rows are passed
     * over and a veil without a world is open. Each set side is drawn between the sides that meet it, an unset one
     * far out.
     */
    @Test
    public void rowsAndSides() throws IOException {
        // The round trip through rows must keep every value, the unset south side included.
        Veil veil = Veil.of(veil().rows());
        assertEquals(1, veil.depth(HOME, 101, 0));
        assertEquals(1, veil.depth(HOME, -101, 0));
        assertEquals(1, veil.depth(HOME, 0, -51));
        assertEquals(0, veil.depth(HOME, 0, 1_000_000));
        assertEquals(5L, veil.made());
        assertEquals(3, veil.reground(HOME));
        assertEquals(0, veil.reground("minecraft:the_end"));
        assertEquals(2, veil.strike("rift"));
        // West and east run from the north line at -50 out to FAR, since no south is set. North
        // runs from west to east, -100 to 100.
        assertEquals(Set.of(new Veil.Side(false, -50, FAR, -100), new Veil.Side(false, -50, FAR, 100),
                new Veil.Side(true, -100, 100, -50)), new HashSet<>(veil.sides()));

        // Unreadable rows are skipped one at a time. "made;soon" leaves made at 0 and the
        // countless strike stays unset, while the line with only its east side at 10 still
        // applies.
        Veil rough = Veil.of(List.of("bogus", "world;" + HOME, "made;soon", "strike;rift", "line;;;10;"));
        assertEquals(1, rough.depth(HOME, 11, 0));
        // West is unset here, so a point a million blocks west is still charted.
        assertEquals(0, rough.depth(HOME, -1_000_000, 0));
        assertEquals(0L, rough.made());
        assertEquals(0, rough.strike("rift"));
        // A line with no world row leaves the veil open.
        assertTrue(Veil.of(List.of("line;1;2;3;4")).whole());
        assertTrue(Veil.of(List.of("world;" + HOME)).sides().isEmpty());
    }

    /** A commons area holds the chunks between its corners, both inclusive, in its own world only; none holds none. */
    @Test
    public void commonsAreasAndTheirCorners() throws IOException {
        Commons commons = rules("{\"commons\": {\"areas\": [{\"name\": \"Green\", \"dimension\": \"" + HOME
                + "\", \"minX\": -2, \"minZ\": 0, \"maxX\": 1, \"maxZ\": 3}]}}").commons();
        assertEquals("Green", commons.at(HOME, -2, 0).name());
        assertEquals("Green", commons.at(HOME, 1, 3).name());
        for (int[] out : new int[][] {{-3, 0}, {2, 3}, {0, -1}, {0, 4}}) assertNull(commons.at(HOME, out[0], out[1]));
        assertNull(commons.at("minecraft:the_nether", 0, 0));
        // A row reads name;world;minX;minZ;maxX;maxZ.
        assertEquals(List.of("Green;" + HOME + ";-2;0;1;3"), commons.rows());
        assertNull(rules("{}").commons().at(HOME, 0, 0));
        assertTrue(rules("{}").commons().rows().isEmpty());
    }
}
