/*
 * Feeds hand-built server payloads to a joined client and checks what ClientState reads back from
 * them. The sync helper fills a Sync record by reflection, so each test names only the fields it
 * cares about. The row helper builds semicolon rows with values at fixed indices. Each test then
 * asserts the parsed values and that malformed rows are skipped or read as zeros.
 */
package net.lordedex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.jobs.Play;
import net.lordedex.law.Badge;
import net.lordedex.market.Trade;
import net.lordedex.money.Mandate;
import net.lordedex.net.PolisPayloads;
import net.lordedex.reputation.TrustProfile;

/** The client's copy of the server's rows: each field read from its place, rows it cannot read passed over. */
public class ClientStateTest {

    /**
     * One temporary folder serves the whole class, while the Play rule is built anew for each test
     * on top of it.
     */
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play game = new Play(TMP);

    private static final UUID ALICE = Play.id("Alice");
    /**
     * A fixed id, distinct from ALICE, used as the body in debts, invitations, orders, lots and
     * quarry rows.
     */
    private static final UUID BODY = new UUID(7, 7);

    /** A Sync with these fields (name, value, ...), the rest empty. */
    private static PolisPayloads.Sync sync(Object... fields) throws ReflectiveOperationException {
        Map<Object, Object> given = new HashMap<>();
        // Fields come as name/value pairs, so an odd count would index past the end of the array.
        for (int n = 0; n < fields.length; n += 2) given.put(fields[n], fields[n + 1]);
        // self is put after the given pairs, so it holds Alice's profile whatever the caller
        // passed.
        given.put("self", new TrustProfile(ALICE, "Alice"));
        RecordComponent[] parts = PolisPayloads.Sync.class.getRecordComponents();
        Class<?>[] types = new Class<?>[parts.length];
        Object[] values = new Object[parts.length];
        for (int n = 0; n < parts.length; n++) {
            types[n] = parts[n].getType();
            // A component not given gets an empty list, 0 or 0L by its type; any other type gets
            // null.
            values[n] = given.getOrDefault(parts[n].getName(),
                    types[n] == List.class ? List.of() : types[n] == int.class ? (Object) 0 : types[n] == long.class ? (Object) 0L : null);
        }
        // The types array follows the record's components in order, which is the canonical
        // constructor's signature.
        return PolisPayloads.Sync.class.getConstructor(types).newInstance(values);
    }

    /** A row of that many empty fields, with some set: (index, value, ...). */
    private static String row(int length, Object... set) {
        String[] f = new String[length];
        Arrays.fill(f, "");
        // Example: row(25, 0, "term", 23, 14, 24, 6) gives "term", twenty-two empty fields, then
        // 14 and 6, joined into 25 fields.
        for (int n = 0; n < set.length; n += 2) f[(int) set[n]] = String.valueOf(set[n + 1]);
        return String.join(";", f);
    }

    /** The Sync's rows: quotes, debts, invitations, marks, seeps, fee days, the bench's term, seats and cases. */
    @Test
    public void syncRows() throws ReflectiveOperationException {
        game.line("join Alice", "join Bob");
        // Field 0 names the row, and fields 23 and 24 carry the weekly drift cap and the calm days
        // checked further down.
        String term = row(25, 0, "term", 23, 14, 24, 6);
        Play.send("Alice", sync("quotes", List.of("minecraft:diamond;7;9;30;8;4;-2;1234", "minecraft:stick;x"),
                "balance", 5, "account", 11, "stored", 3, "unread", 2,
                "debts", List.of("5;" + BODY + ";Pay;" + ALICE + ";Alice;12;3;999"),
                "invites", List.of(BODY + ";Masons", "nobody;Bad", ""),
                "marks", List.of(ALICE + ";Alice;50;100;200;300;60;1;0;2;BLOOD;400;Bob;3;1;20;1", "nobody;Bad;9"),
                "seeps", List.of("s1;minecraft:overworld;3;-4;64;Blackwell;500;25;2"),
                "feeDays", List.of("minecraft:diamond;11;22"),
                "bench", List.of(term, "seat;" + ALICE + ";1"), "reapers", List.of(term, "seat;" + ALICE),
                "cases", List.of(row(46, 0, 77, 9, true, 24, "c9", 45, 5555), row(46, 0, 78, 9, false))));

        assertEquals(new ClientState.Quote(7, 9, 30, 8, 4, -2, 1234), ClientState.quote("minecraft:diamond"));
        // The stick's row has a non-numeric second field, so its quote falls back to all zeros
        // rather than failing the whole sync.
        assertEquals(new ClientState.Quote(0, 0, 0, 0, 0, 0, 0), ClientState.quote("minecraft:stick"));
        assertEquals(List.of(5, 11, 3, 2, 16), List.of(ClientState.balance(), ClientState.account(), ClientState.stored(),
                ClientState.unread(), ClientState.spendable()));
        // The debt row's eighth field, 999, has no place in Debt and is left out of the
        // comparison.
        assertEquals(List.of(new ClientState.Debt(5, BODY, "Pay", ALICE, "Alice", 12, 3)), ClientState.debts());
        // Rows whose first field is not a UUID, and the empty row, are passed over, leaving one
        // invitation.
        assertEquals(List.of(new ClientState.Invitation(BODY, "Masons")), ClientState.invitations());
        // The fields "1" and "0" become true and false, and the short "nobody" row is dropped.
        assertEquals(Map.of(ALICE, new ClientState.MarkRow(ALICE, "Alice", 50, 100, 200, 300, 60, true, false, "BLOOD", 400,
                "Bob", 3, true, 20, true)), ClientState.marked());
        assertEquals(50, ClientState.owedNow());
        assertEquals(60, ClientState.renegadePool(ALICE));
        assertEquals(List.of(new ClientState.SeepMark("s1", "minecraft:overworld", 3, -4, 64, "Blackwell", 500, 25)), ClientState.seeps());
        assertArrayEquals(new long[] {11, 22}, ClientState.feeDay("minecraft:diamond"));
        assertArrayEquals(new long[] {0, 0}, ClientState.feeDay("minecraft:stick"));
        assertEquals(List.of(14, 6), List.of(ClientState.driftWeeklyCap(), ClientState.calmDays()));
        // The three badges come from her mark row and from her seat rows on the bench and among
        // the reapers.
        assertEquals(EnumSet.of(Badge.RENEGADE, Badge.REAPER, Badge.JUDGE), ClientState.badgesOf(ALICE));
        // Case 77 is new and the player's own to withdraw (field 9): just filed, told once; 78 is not his.
        assertEquals(77, ClientState.freshComplaint());
        assertEquals(-1, ClientState.freshComplaint());
        // The first case row's field 24 names it c9 and its field 45 holds 5555; a name with no
        // row reads 0.
        assertEquals(5555, ClientState.lastDecisionOn("c9"));
        assertEquals(0, ClientState.lastDecisionOn("c8"));
    }

    /** The other rows: the statement's moves and standing orders, the consignment board, sales, the quarry and seep points. */
    @Test
    public void otherRows() {
        game.line("join Alice");
        Play.send("Alice", new PolisPayloads.Statement(List.of("100;polis.move.x;Bob,Jr;-25;1", "200;polis.move.y;;4;0"),
                List.of("TOLL;40", "for;" + BODY + ";TERM;70;Carol", "for;" + BODY + ";TOLL;0")));
        // The comma in Bob,Jr stays inside one field because only semicolons split, and the empty
        // name field reads as an empty string.
        assertEquals(List.of(new ClientState.Movement(100, "polis.move.x", "Bob,Jr", -25, true),
                new ClientState.Movement(200, "polis.move.y", "", 4, false)), ClientState.movements());
        // TERM has no row of her own, so it reads 0.
        assertEquals(List.of(40, 0), List.of(ClientState.order(Mandate.TOLL), ClientState.order(Mandate.TERM)));
        assertEquals(70, ClientState.bodyOrder(BODY, Mandate.TERM));
        assertEquals("Carol", ClientState.bodyOrderSetter(BODY, Mandate.TERM));
        // BODY has a TERM row and a TOLL row but no UPKEEP row, so UPKEEP reads 0.
        assertEquals(0, ClientState.bodyOrder(BODY, Mandate.UPKEEP));

        Play.send("Alice", new PolisPayloads.Lots(List.of("9;1;120;" + ALICE + ";Alice;555;minecraft:diamond;3", "10;0;80;" + BODY + ";Guild;556;minecraft:stick;1"),
                List.of(), List.of("minecraft:diamond;2;100;555;4;110")));
        ClientState.ShownLot lot = ClientState.lots().get(0);
        // Lot ids are read as long, hence 9L beside the int price.
        assertEquals(List.of(9L, 120, ALICE, "Alice", "minecraft:diamond", true),
                List.of(lot.id(), lot.price(), lot.seller(), lot.sellerName(), lot.itemId(), lot.mine()));
        assertEquals(List.of(false, true), List.of(ClientState.lots().get(1).open(), ClientState.lots().get(1).waiting()));
        // The row's fourth field, 555, is not part of LotKind, so the kind keeps only the other
        // four numbers.
        assertEquals(new ClientState.LotKind("minecraft:diamond", 2, 100, 4, 110), ClientState.lotKind("minecraft:diamond"));

        Play.send("Alice", new PolisPayloads.History("minecraft:diamond", List.of("5;minecraft:diamond;2;9;Bob;Ann;1", "6;garbled")));
        // The garbled row is skipped, leaving a single trade whose last field "1" reads true.
        assertEquals(List.of(new Trade(5, "minecraft:diamond", 2, 9, "Bob", "Ann", true)), ClientState.sales("minecraft:diamond"));

        // Sightings end in 0, flagged reapers in 1; only sightings in this dimension lead the hunt.
        Play.send("Alice", new PolisPayloads.Quarry(List.of(BODY + ";Bob;50;minecraft:overworld;0,0,192;3;0",
                BODY + ";Bob;50;minecraft:the_nether;0,0,192;3;0", ALICE + ";Alice;seat;1", BODY + ";Bob;50;minecraft:overworld;bad;3;0")));
        // Four rows give three readings, and only one of those leads the hunt.
        assertEquals(3, ClientState.readingCount());
        assertEquals(1, ClientState.hunt().count());
        Play.send("Alice", new PolisPayloads.SeepPoints(List.of("s1;-70;33")));
        // Only the id s1 is filled in the mark passed here, so pointOf has to find the point by id
        // alone.
        assertArrayEquals(new int[] {-70, 33}, ClientState.pointOf(new ClientState.SeepMark("s1", "", 0, 0, 0, "", 0, 0)));
    }
}
