package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.land.Passage;
import net.lordedex.land.Title;
import net.lordedex.money.Move;

public class TaxTollTest {

    private static final String DIM = "minecraft:overworld";
    private static final long DAY = 86_400_000L;
    private static final UUID HOLDER = new UUID(0, 9);

    private final World world = new World();
    private final PolisState state = world.state;
    private final LandService land = new LandService(world.server, state, null, null, null);
    private final TrespassService trespass = new TrespassService(world.server, state, null, land);
    private final TollService tolls = new TollService(state, land, trespass,
            new EnclosureService(world.server, state, null, land, trespass));

    private Title title(int x, long taxedAt) {
        Title title = world.held(x, 0, HOLDER);
        title.ownerName("h");
        title.taxedAt(taxedAt);
        return title;
    }

    private Title way(int x, int toll) {
        Title title = title(x, System.currentTimeMillis());
        title.way(true);
        title.toll(toll);
        return title;
    }

    /**
     * A day's tax is one coin a chunk, homesteads free: the purse pays for what it covers, the rest falls into
     * arrears, and arrears at the derelict mark make the chunk seizable a week on. Missed days come one a pass.
     */
    @Test
    public void taxPaysWhatThePurseCoversAndCarriesTheRest() {
        // A second past two full days, so two days are due; each pass takes only one, which is why
        // home.taxedAt ends at twoDaysAgo + DAY.
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY - 1000;
        Title first = title(0, twoDaysAgo);
        Title second = title(1, twoDaysAgo);
        Title behind = title(2, twoDaysAgo);
        // Debt 63 is one coin short of 64, the debt the assertions below find marked derelict;
        // arrearsSince 5 lets the test see it is kept and not reset.
        behind.debt(63);
        behind.arrearsSince(5L);
        Title home = title(3, twoDaysAgo);
        home.homestead(true);
        // Two coins cover the two plain chunks; behind gets nothing and rises to 64, and home owes
        // nothing as a homestead.
        state.account(HOLDER).apply(new Move(0L, "", "", 2));

        assertTrue(land.collectTax());
        assertFalse("a pass runs once a minute", land.collectTax());
        assertEquals(0, Purse.balance(state, HOLDER));
        assertEquals(0, first.debt() + second.debt() + home.debt());
        assertEquals(64, behind.debt());
        assertEquals(5L, behind.arrearsSince());
        // Seizable exactly seven days after it turned derelict.
        assertTrue(behind.derelictAt() > 0 && behind.seizableAt() == behind.derelictAt() + 7 * DAY);
        assertEquals(twoDaysAgo + DAY, home.taxedAt());

        // A fresh service runs a pass at once, so the once-a-minute gate belongs to each service
        // instance.
        LandService later = new LandService(world.server, state, null, null, null);
        assertTrue(later.collectTax());
        assertEquals(1, first.debt());
        assertTrue(first.arrearsSince() > 5L);
        // Second day with an empty purse: behind 65, first 1, second 1, so 67 in all.
        assertEquals(65 + 2, later.debtOf(HOLDER));
        state.account(HOLDER).apply(new Move(0L, "", "", 66));
        // Of 66 coins, behind's 65 go first as the oldest arrears (since 5), then one of the two
        // 1-coin debts, leaving 1 owed.
        assertEquals("oldest arrears first, as far as the purse goes", 66, later.settleDebt(HOLDER));
        assertEquals(0, behind.debt());
        assertEquals(0L, behind.seizableAt());
        assertEquals(1, first.debt() + second.debt());
    }

    /**
     * Each way chunk is charged once a journey, nothing off the ways; what the purse cannot reach is carried as a
     * debt, paid first on the next settling, and a settled debt is not reopened; a toll raised since the journey
     * began is not charged on it.
     */
    @Test
    public void tollsChargeOnceAJourneyAndCarryTheUnpaid() {
        way(0, 3);
        Title far = way(1, 3);
        // Chunk 2 has a toll but is not a way, so crossing it costs nothing.
        title(2, 0L).toll(3);
        ServerPlayer traveller = world.join("traveller", 4, 0, 0);
        // Chunk 0 is entered twice in one journey but charged once: 3 + 3 = 6 due against a pocket
        // of 4, so 4 is paid and 2 owed over two chunks.
        tolls.entered(traveller, DIM, 0, 0, 1000);
        tolls.entered(traveller, DIM, 1, 0, 2000);
        tolls.entered(traveller, DIM, 0, 0, 3000);
        tolls.entered(traveller, DIM, 2, 0, 4000);
        assertTrue(tolls.settleAll(traveller));
        assertEquals(4, Purse.balance(state, HOLDER));
        assertEquals(0, Purse.reach(state, traveller));
        Passage debt = state.passages.values().iterator().next();
        assertEquals(2, debt.owed());
        assertEquals(2, debt.chunks());

        Purse.credit(state, traveller.m_20148_(), 4, "", "");
        tolls.entered(traveller, DIM, 0, 0, 10_000);
        // The toll stamp moves past the journey's start at 10_000, so chunk 1 is not charged on
        // this journey.
        far.tolledAt(15_000);
        tolls.entered(traveller, DIM, 1, 0, 20_000);
        // The last entry was at 20_000: the journey is still open 5 seconds later and closed 10
        // seconds later.
        assertFalse("the journey goes on", tolls.follow(traveller, 25_000));
        assertTrue("the journey ended", tolls.follow(traveller, 30_000));
        // Of the 4 credited, 2 settle the old debt and 2 go to chunk 0's 3, leaving 1 owed on a
        // new passage.
        assertEquals(4 + 4, Purse.balance(state, HOLDER));
        assertTrue("the old debt is paid first", debt.settled());
        assertEquals(2, state.passages.size());
        // Passage ids are handed out in sequence, so the new debt is the old id plus one.
        assertEquals("and the rest owed afresh", 1, state.passages.get(debt.id() + 1).owed());
    }

    /** The holder's purse bounds the charge; a debt left untouched for thirty days lapses, written off. */
    @Test
    public void unpaidTollsLapse() {
        way(0, 6);
        // MAX_VALUE - 1 leaves the holder room for one coin: of the toll of 6, 1 is paid (the
        // traveller keeps 9) and 5 is owed.
        state.account(HOLDER).apply(new Move(0L, "", "", Integer.MAX_VALUE - 1));
        ServerPlayer traveller = world.join("traveller", 10, 0, 0);
        tolls.entered(traveller, DIM, 0, 0, 1000);
        tolls.settleAll(traveller);
        assertEquals(9, Purse.reach(state, traveller));
        Passage debt = state.passages.values().iterator().next();
        assertEquals(5, debt.owed());
        // Thirty days to the millisecond is not yet enough; 60_001 ms more is.
        assertFalse(tolls.lapse(debt.lastAt() + 30 * DAY));
        assertTrue(tolls.lapse(debt.lastAt() + 30 * DAY + 60_001));
        assertTrue(debt.settled() && debt.lapsed());
        // A lapsed debt is no longer owed to the holder.
        assertTrue(tolls.owedBy(traveller.m_20148_(), java.util.List.of(HOLDER)).isEmpty());
    }
}
