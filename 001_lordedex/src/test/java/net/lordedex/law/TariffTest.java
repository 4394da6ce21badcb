package net.lordedex.law;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class TariffTest {

    private static Offence visit(long id) {
        return new Offence(id, new UUID(0, 1), "o", new UUID(0, 2), "h", "minecraft:overworld", 0L);
    }

    /**
     * A visit costs each kind's count by its weight held to the kind's cap, kills uncapped; acts past the evidence
     * limit are only counted. A case adds its visits' lines, lets off the minutes past a visit's cap, and names per
     * visit the three deeds that cost most, each with the thing touched most.
     */
    @Test
    public void caseAddsCappedVisits() {
        Offence first = visit(1);
        first.record(OffenceKind.ENTRY, 1, 0, 0, 0, 0, "");
        first.record(OffenceKind.BLOCK_BROKEN, 4, 0, 0, 0, 0, "minecraft:stone");
        for (int i = 0; i < 7; i++) first.record(OffenceKind.BLOCK_BROKEN, 1, 0, 0, 0, 0, "minecraft:glass");
        first.record(OffenceKind.KILL, 2, 0, 0, 0, 0, "a;b,c");
        first.record(OffenceKind.FIRE_SET, 1, 0, 0, 0, 0, "");
        first.record(OffenceKind.CONTAINER_OPENED, 1, 0, 0, 0, 0, "minecraft:chest");
        first.tally().put(OffenceKind.MINUTE, 25);
        assertTrue(first.entered());
        // ENTRY 2, BLOCK_BROKEN 11 × 3 = 33 held to 30, two kills 50 with no cap, FIRE_SET 6,
        // CONTAINER_OPENED 4, and 25 minutes held to 10: 102 in all.
        assertEquals(2 + 30 + 50 + 6 + 4 + 10, first.marks());

        Offence second = visit(2);
        for (int i = 0; i < 400; i++) second.record(OffenceKind.ITEM_PUT, 1, 0, 0, 0, 0, "minecraft:dirt");
        second.record(OffenceKind.BLOCK_BROKEN, 2, 0, 0, 0, 0, "minecraft:dirt");
        second.record(OffenceKind.ENTRY, 1, 0, 0, 0, 0, "");
        second.tally().put(OffenceKind.MINUTE, 4);
        // 402 acts are recorded but only 400 are kept as evidence. The 2 past the limit are
        // counted, so the break still costs 6.
        assertEquals(400, second.acts().size());
        assertEquals(2, second.actsDropped());
        assertEquals(6 + 4 + 2, second.marks());

        CaseTariff table = CaseTariff.of(List.of(first, second), 0);
        // Each line reads kind:count:marks over both visits. MINUTE 25 + 4 = 29 costs 10 + 4 = 14,
        // and BLOCK_BROKEN costs 30 + 6 = 36.
        assertEquals("ENTRY:2:4,MINUTE:29:14,BLOCK_BROKEN:13:36,FIRE_SET:1:6,CONTAINER_OPENED:1:4,ITEM_PUT:400:0,KILL:2:50",
                table.encodeLines());
        // 25 minutes in the first visit against a cap of 10 lets off 15.
        assertEquals(15, table.timeOff());
        // Each visit lists its id, its marks (102 and 12) and at most three costliest deeds.
        // Glass, touched 7 times, is named over stone's 4. The kill's "a;b,c" is written "a_b_c",
        // so the encoding's separators survive.
        assertEquals("1,0,0,102,KILL~a_b_c~2+BLOCK_BROKEN~minecraft:glass~11+FIRE_SET~~1"
                + "|2,0,0,12,BLOCK_BROKEN~~2+ITEM_PUT~minecraft:dirt~400",
                CaseTariff.encodeVisits(List.of(first, second)));
    }

    /**
     * A sentence's fine is two coin a mark by the index, doubled by each prior up to three; the ban starts at twenty
     * marks or at any marks with priors, grows the same way, and is held to a week.
     */
    @Test
    public void sentenceGrowsWithPriors() {
        // No marks means no sentence, whatever the priors and the index.
        assertEquals(Tariff.Sentence.NONE, Tariff.of(0, 5, 3));
        // 19 marks × 2 coin × index 2 = 76. With no priors and under 20 marks there is no ban.
        assertEquals(new Tariff.Sentence(76, 0), Tariff.of(19, 0, 2));
        assertEquals(new Tariff.Sentence(40, 60), Tariff.of(20, 0, 0));
        assertEquals(new Tariff.Sentence(40, 60), Tariff.of(10, 1, 1));
        // Three priors double three times: a fine of 10 × 2 × 8 = 160, and a ban of 30 × 8 = 240.
        assertEquals(new Tariff.Sentence(160, 240), Tariff.of(10, 3, 1));
        // Priors past three add nothing.
        assertEquals(Tariff.of(10, 3, 1), Tariff.of(10, 9, 1));
        // A fine of 1000 × 2 × 8 = 16_000. The ban would be 24_000 but is held to a week's 10_080.
        assertEquals(new Tariff.Sentence(16_000, 7 * 24 * 60), Tariff.of(1000, 3, 1));
        // The fine stops at Integer.MAX_VALUE instead of wrapping negative.
        assertEquals(Integer.MAX_VALUE, Tariff.of(Integer.MAX_VALUE, 3, 100).fine());
    }
}
