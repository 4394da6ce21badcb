package net.lordedex.land;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class TitleTest {

    private static final String HOME = "minecraft:overworld";
    private static final UUID ANN = new UUID(0, 1);
    private static final UUID BOB = new UUID(0, 2);

    private static Title title(UUID owner, String dimension, int x, int z, String parcel) {
        Title title = new Title(dimension, x, z);
        title.owner(owner);
        title.parcel(parcel);
        return title;
    }

    /** A key reads back to its world and chunk whatever slashes and colons the world's name holds; a malformed one to null. */
    @Test
    public void keysReadBack() {
        // The world name keeps its own slashes and colons. The chunk comes from the last two
        // segments, so the key splits after "isles".
        String key = Title.key("mod:sky/isles", -3, 40);
        assertEquals("mod:sky/isles/-3/40", key);
        assertEquals("mod:sky/isles", Title.dimensionOf(key));
        assertArrayEquals(new int[] {-3, 40}, Title.chunkOf(key));
        // Too few segments, an empty world, a non-number or a fraction each read as null, never as
        // a partial result.
        for (String bad : new String[] {null, "", "minecraft:overworld/1", "/1/2", "minecraft:overworld/x/2", "a/1/2.5"}) {
            assertNull(bad, Title.chunkOf(bad));
            assertNull(bad, Title.dimensionOf(bad));
        }
    }

    /**
     * Unnamed chunks of one holder in one world make a parcel per patch touching side by side (not corner to corner,
     * across zero too); named ones make one parcel wherever they lie. Holders and worlds never share a parcel, and
     * parcels come in the order of their first chunks. A parcel's deepest chunk is the first of the most in debt.
     */
    @Test
    public void parcelsGatherTouchingChunks() {
        // 2/2 touches 1/1 only at a corner, so it stands alone. -1/-1 joins through -1/0, and -1/0
        // joins 0/0 across zero.
        List<Title> titles = List.of(title(ANN, HOME, 0, 0, ""), title(ANN, HOME, 10, 10, "Farm"),
                title(ANN, HOME, 1, 0, ""), title(BOB, HOME, 2, 0, ""), title(ANN, HOME, 1, 1, ""),
                title(ANN, HOME, 2, 2, ""), title(ANN, HOME, -1, 0, ""), title(ANN, HOME, -40, 7, "Farm"),
                title(ANN, "minecraft:the_nether", 2, 1, ""), title(ANN, HOME, -1, -1, ""));
        List<Set<String>> keys = new ArrayList<>();
        for (Parcels.Parcel parcel : Parcels.of(titles)) keys.add(new HashSet<>(parcel.keys()));
        // Compared as a list, so any change to the order of parcels fails here.
        assertEquals(List.of(
                Set.of("minecraft:overworld/0/0", "minecraft:overworld/1/0", "minecraft:overworld/-1/0",
                        "minecraft:overworld/1/1", "minecraft:overworld/-1/-1"),
                Set.of("minecraft:overworld/2/2"),
                Set.of("minecraft:overworld/10/10", "minecraft:overworld/-40/7"),
                Set.of("minecraft:overworld/2/0"),
                Set.of("minecraft:the_nether/2/1")), keys);

        // 1/0 and 1/1 tie at 5. The deepest is 1/0, the earlier in the list. The patch owes 5 + 5
        // + 2 = 12.
        titles.get(2).debt(5);
        titles.get(4).debt(5);
        titles.get(0).debt(2);
        Parcels.Parcel patch = Parcels.of(titles).get(0);
        assertSame(titles.get(2), patch.deepest());
        assertEquals(12, patch.debt());
    }
}
