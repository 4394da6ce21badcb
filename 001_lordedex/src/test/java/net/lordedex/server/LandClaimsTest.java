package net.lordedex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.Gson;
import org.junit.Test;

import net.minecraft.server.level.ServerPlayer;
import net.lordedex.group.Group;
import net.lordedex.group.GroupRole;
import net.lordedex.land.Commons;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.money.Currency;

public class LandClaimsTest {

    private static final String HOME = "minecraft:overworld";
    private static final long DAY = 86_400_000L;

    private final World world = new World();
    private final PolisState state = world.state;
    /** The line runs at x 100, so chunk 6 (its middle at x 104) is dark; chunks -21 to -20 along z 0 are the commons. */
    private final LandService land = new LandService(world.server, state, null,
            Veil.of(List.of("world;" + HOME, "line;;;100;")), new Gson().fromJson(
                    "{\"areas\": [{\"name\": \"Green\", \"dimension\": \"" + HOME
                            + "\", \"minX\": -21, \"minZ\": 0, \"maxX\": -20, \"maxZ\": 0}]}", Commons.class));
    private final ServerPlayer ann = world.join("ann", 0, 0, 0);
    private final ServerPlayer bob = world.join("bob", 0, 0, 0);
    /** Coin a chunk's claim costs. */
    private final int fee = 8 * Currency.index(state.standard());

    private static String key(int x) {
        return Title.key(HOME, x, 0);
    }

    /**
     * A claim is refused, by its own notice and with nothing taken, for a malformed or too long request, another
     * world, the Dark, the commons, a group the player does not bind, or an empty purse; a batch claims what it may,
     * each chunk once, paying once, and is refused only when nothing may be claimed, by the first refusal.
     */
    @Test
    public void claimsRefusedWhereTheLandDoesNotAnswer() {
        List<String> many = new ArrayList<>();
        // 257 keys, one more than a batch may hold; the first 256 pass that check and fail on
        // money.
        for (int z = 0; z < 257; z++) many.add(Title.key(HOME, 0, z));
        // An empty batch is refused as unknown too.
        assertEquals("polis.err.land_unknown", land.claimBatch(ann, null, List.of()).key());
        assertEquals("polis.err.land_unknown", land.claimBatch(ann, null, many).key());
        // A key lacking a coordinate is malformed.
        assertEquals("polis.err.land_unknown", land.claim(ann, null, "overworld/0").key());
        assertEquals("polis.err.land_elsewhere", land.claim(ann, null, "minecraft:the_nether/0/0").key());
        assertEquals("polis.err.land_dark", land.claim(ann, null, key(6)).key());
        // Chunk -21 is within the commons, which runs from -21 to -20.
        assertEquals("polis.err.land_commons", land.claim(ann, null, key(-21)).key());
        assertEquals("polis.err.group_not_officer", land.claim(ann, new UUID(0, 5), key(0)).key());
        // With every key refusable, the first refusal, the other world, is the one given.
        assertEquals("polis.err.land_elsewhere",
                land.claimBatch(ann, null, List.of("minecraft:the_nether/0/0", key(6), key(-20))).key());
        // Ann joined with no coin.
        Result broke = land.claim(ann, null, key(5));
        assertEquals("polis.err.not_enough_money", broke.key());
        assertEquals(List.of(fee + "i"), broke.args());
        assertEquals("polis.err.not_enough_money", land.claimBatch(ann, null, many.subList(0, 256)).key());
        assertTrue(state.titles.isEmpty());

        Purse.credit(state, ann.m_20148_(), 3 * fee, "", "");
        // Chunk 5 is listed twice but paid once, 6 is dark and skipped, and -22 lies just outside
        // the commons: two claims cost 2 * fee and leave fee of the 3 * fee.
        Result claimed = land.claimBatch(ann, null, List.of(key(5), key(5), key(6), key(-22)));
        assertEquals("polis.msg.land_claimed_many", claimed.key());
        assertEquals(List.of("2", 2 * fee + "i"), claimed.args());
        assertEquals(fee, Purse.balance(state, ann.m_20148_()));
        assertEquals(ann.m_20148_(), land.heldAt(HOME, -22, 0).owner());
        // Claiming one's own chunk again is refused.
        assertEquals("polis.err.land_yours", land.claim(ann, null, key(5)).key());
    }

    /**
     * Held land is refused to others until it has been derelict past its grace; then the claimant takes it on with
     * its debt (refused, untouched, when the purse falls short), the arrears go and the former holder's people stay
     * welcome a while. A homestead is one a player, on open ground only, and free.
     */
    @Test
    public void heldLandIsSeizedOnlyPastItsGrace() {
        UUID a = ann.m_20148_();
        Title derelict = world.held(1, 0, a);
        // The debt of 64 rides with the land, so seizing it costs fee + 64.
        derelict.debt(64);
        derelict.derelictAt(1L);
        derelict.seizableAt(System.currentTimeMillis() + DAY);
        Purse.credit(state, bob.m_20148_(), fee + 63, "", "");
        assertEquals("polis.err.land_held", land.claim(bob, null, key(1)).key());
        derelict.seizableAt(System.currentTimeMillis() - 1);
        // Bob holds fee + 63, one short, so nothing changes hands and the debt stays.
        assertEquals("polis.err.not_enough_money", land.claim(bob, null, key(1)).key());
        assertEquals(a, derelict.owner());
        assertEquals(64, derelict.debt());
        assertEquals(fee + 63, Purse.balance(state, bob.m_20148_()));
        // Derelict land is still held, so no homestead is taken on it.
        assertEquals("polis.err.land_held", land.claimHomestead(bob, key(1)).key());

        Purse.credit(state, bob.m_20148_(), 1, "", "");
        // With fee + 64 the claim pays the fee and the debt and leaves him 0.
        assertEquals("polis.msg.land_claimed", land.claim(bob, null, key(1)).key());
        assertEquals(0, Purse.balance(state, bob.m_20148_()));
        assertEquals(bob.m_20148_(), derelict.owner());
        assertEquals(a, derelict.formerHolder());
        assertTrue(derelict.debt() == 0 && derelict.seizableAt() == 0 && derelict.derelictAt() == 0);
        assertTrue(derelict.formerUntil() > System.currentTimeMillis() + 2 * DAY);

        assertEquals("polis.err.land_dark", land.claimHomestead(ann, key(7)).key());
        // Ann holds no coin, so the homestead costs nothing.
        assertEquals("polis.msg.homestead_claimed", land.claimHomestead(ann, key(2)).key());
        assertTrue(land.heldAt(HOME, 2, 0).homestead());
        // One homestead to a player; chunk 3 stays unheld.
        assertEquals("polis.err.homestead_held", land.claimHomestead(ann, key(3)).key());
        assertNull(land.heldAt(HOME, 3, 0));
    }

    /**
     * Acting on land is refused to all but its holder's side, and on pledged land, except its way and parcel; a toll
     * above 64 and a negative price are refused, a parcel's name is cut to 24 letters, and land in debt is not let go.
     */
    @Test
    public void actsOnLandAndTheirLimits() {
        UUID a = ann.m_20148_();
        Title title = world.held(0, 0, a);
        assertEquals("polis.err.land_not_yours", land.setPrice(bob, List.of(key(0)), 5).key());
        // Chunk 1 is unheld, so the whole list is refused and the price stays 0.
        assertEquals("polis.err.land_unknown", land.setPrice(ann, List.of(key(0), key(1)), 5).key());
        assertEquals("polis.err.positive_values", land.setPrice(ann, List.of(key(0)), -1).key());
        assertEquals(0, title.salePrice());
        // 64 is the highest toll allowed, and the refusal names it.
        Result high = land.setWay(ann, List.of(key(0)), 65);
        assertEquals("polis.err.toll_too_high", high.key());
        assertEquals(List.of("64i"), high.args());
        assertEquals("polis.msg.land_way", land.setWay(ann, List.of(key(0)), 64).key());
        assertEquals(64, title.toll());
        // Spaces are trimmed and runs of them collapsed before the cut to 24: "Long Acre " is 10
        // letters and 14 x fill the rest.
        assertEquals("polis.msg.parcel_named", land.setParcel(ann, List.of(key(0)), "  Long  Acre " + "x".repeat(30)).key());
        assertEquals("Long Acre " + "x".repeat(14), title.parcel());

        title.pledgedTo("c1");
        assertEquals("polis.err.land_pledged", land.setPrice(ann, List.of(key(0)), 5).key());
        assertEquals("polis.err.land_pledged", land.release(ann, key(0)).key());
        // On pledged land the way may still be closed and the parcel cleared; a blank name clears
        // it.
        assertEquals("polis.msg.land_way_closed", land.setWay(ann, List.of(key(0)), -1).key());
        assertEquals("polis.msg.parcel_cleared", land.setParcel(ann, List.of(key(0)), " ").key());
        title.pledgedTo("");
        title.debt(3);
        // A debt of 3 keeps ann from releasing the land; bob's release is refused as not his.
        assertEquals("polis.err.land_in_debt", land.release(ann, key(0)).key());
        assertEquals("polis.err.land_not_yours", land.release(bob, key(0)).key());
        assertEquals(title, land.heldAt(HOME, 0, 0));
    }

    /**
     * Land is bought only for a group the buyer binds, only where listed, unpledged and not the group's own, at the
     * quoted sum and from a treasury that covers it; refused, nothing moves. Bought, each seller gets his price less
     * the fee, and the land changes hands unlisted.
     */
    @Test
    public void buyingRefusedUnlessListedQuotedAndCovered() {
        UUID b = bob.m_20148_();
        // Ann owns the guild and so binds it; bob is no member.
        Group guild = new Group(new UUID(0, 9), "guild", ann.m_20148_(), "ann", 0L);
        guild.add(ann.m_20148_(), "ann", GroupRole.OWNER);
        guild.treasury(150);
        state.groups.put(guild.id(), guild);
        Title first = world.held(0, 0, b);
        Title second = world.held(1, 0, b);
        first.salePrice(100);
        second.salePrice(60);
        List<String> both = List.of(key(0), key(1));
        assertEquals("polis.err.land_need_group", land.buy(ann, both, null, 160).key());
        assertEquals("polis.err.group_not_officer", land.buy(bob, both, guild.id(), 160).key());
        // Chunk 2 is unheld and unlisted, so the pair is refused though chunk 0 is listed.
        assertEquals("polis.err.land_not_for_sale", land.buy(ann, List.of(key(0), key(2)), guild.id(), 100).key());
        world.held(3, 0, guild.id()).salePrice(5);
        // The guild's own chunk is refused even though it is listed.
        assertEquals("polis.err.land_yours", land.buy(ann, List.of(key(3)), guild.id(), 5).key());
        second.pledgedTo("c1");
        assertEquals("polis.err.land_pledged", land.buy(ann, both, guild.id(), 160).key());
        second.pledgedTo("");
        Result moved = land.buy(ann, both, guild.id(), 150);
        assertEquals("polis.err.land_price_moved", moved.key());
        // Quoted 150 against 100 + 60; the refusal names the real sum.
        assertEquals(List.of("160i"), moved.args());
        // Treasury 150 against 160: refused, and nothing moves.
        assertEquals("polis.err.treasury_short", land.buy(ann, both, guild.id(), 160).key());
        assertEquals(150, guild.treasury());
        assertEquals(b, first.owner());

        guild.treasury(200);
        // Chunk 0, listed twice, is bought once: 200 - 160 = 40.
        assertEquals("polis.msg.land_bought", land.buy(ann, List.of(key(0), key(1), key(0)), guild.id(), 160).key());
        assertEquals(40, guild.treasury());
        // Bob is paid 160 less 160 / 50 = 3, so 157.
        assertEquals(160 - 160 / 50, Purse.balance(state, b));
        // Bought land keeps its seller as former holder and comes off the market.
        assertTrue(guild.id().equals(second.owner()) && b.equals(second.formerHolder()) && second.salePrice() == 0);
    }
}
