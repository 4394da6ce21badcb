package net.lordedex.jobs;

import static net.lordedex.jobs.Play.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.lordedex.money.Mandate;

/** The bank counter, standing orders and coins, as a player's bank screen asks for them. */
public class BankJobsTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play play = new Play(TMP);

    /**
     * A player with no account entry reads as 0 coins.
     */
    private static int coins(String name) {
        UUID id = Play.id(name);
        return Play.state().accounts.containsKey(id) ? Play.state().account(id).coins() : 0;
    }

    /** Mint bars into the account, draw coin out, send some to another player; each answered, and the statement follows. */
    @Test
    public void counter() {
        play.line("join Alice", "join Bob", "Alice give minecraft:iron_ingot 64");
        assertTrue(play.line("Alice send SimpleAction bank_mint \"minecraft:iron_ingot;64\"").contains("polis.msg.minted"));
        // 64 iron ingots mint to 256 coins, 4 per ingot.
        assertEquals(256, coins("Alice"));
        assertTrue(play.line("Alice send SimpleAction bank_withdraw 16").contains("polis.msg.bank_withdrawn"));
        String sent = play.line("Alice send SimpleAction bank_send \"10;Bob\"");
        assertTrue(sent, sent.contains("polis.msg.bank_sent"));
        assertTrue(sent, sent.contains("Bob < polis.chat.tag() + polis.chat.money_received(Alice"));
        // 256 minted, less 16 withdrawn and 10 sent to Bob, leaves 230.
        assertEquals(230, coins("Alice"));
        assertEquals(10, coins("Bob"));
        assertTrue(play.line("Alice send SimpleAction bank").contains("Alice <= Statement{moves=["));
    }

    /** A player sets a ceiling on what tolls may take from his account. */
    @Test
    public void standingOrders() {
        play.line("join Alice");
        assertTrue(play.line("Alice send SimpleAction bank_orders TOLL=25").contains("polis.msg.orders_saved"));
        assertEquals(25, Play.state().account(Play.id("Alice")).order(Mandate.TOLL));
    }

    /** Coins are items worth their denomination: two gold coins deposit as 32. */
    @Test
    public void coinsAsItems() {
        play.line("join Alice", "Alice give polis:gold_coin 2");
        // A gold coin is worth 16, so 2 of them deposit as 32.
        assertTrue(play.line("Alice send SimpleAction bank_deposit 32").contains("polis.msg.bank_deposited"));
        assertEquals(32, coins("Alice"));
    }

    /** The tooltip the local client draws over gold coins: a coin's worth; for a stack, its total and breakdown too. */
    @Test
    public void coinTooltip() {
        play.line("join Alice");
        String one = play.line("Alice tooltip polis:gold_coin 1");
        has(one, "item.polis.gold_coin() | Gold Coin", "polis.tip.coin_worth(16) | Worth 16i");
        assertFalse(one, one.contains("coin_stack"));
        // 20 gold coins at 16 each make 320; shown as 1n 4g, the 4g make 64, which leaves 256 for
        // the single n.
        has(play.line("Alice tooltip polis:gold_coin 20"), "polis.tip.coin_stack(20, 320) | 20 coins: 320i",
                "polis.tip.coin_breakdown(1n 4g) | 1n 4g");
    }

    /** Three gold coins burnt in lava leave the circulation that /polis export status reports: 48 less. */
    @Test
    public void burntCoins() {
        // The 48 withdrawn are three gold coins; circulation still counts them at 256 until they
        // are burnt.
        play.line("join Alice", "op Alice", "Alice give minecraft:iron_ingot 64",
                "Alice send SimpleAction bank_mint \"minecraft:iron_ingot;64\"", "Alice send SimpleAction bank_withdraw 48");
        has(play.line("Alice /polis export status"), "\"circulation\":256,");
        play.line("Alice burn polis:gold_coin 3");
        // Burning 3 gold coins at 16 each removes 48: 256 - 48 = 208.
        has(play.line("Alice /polis export status"), "\"circulation\":208,");
    }
}
