package net.lordedex.client.screen;

import static org.junit.Assert.assertFalse;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.jobs.Play;

/** The market's modals: what their amount and price fields take, what they refuse and why, and what they send. */
public class ModalTest {

    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    @Rule public final Play game = new Play(TMP);

    private static String t(String key, Object... args) {
        return I18n.m_118938_(key, args);
    }

    /** Empties the field at x, y (clicked at its right end) and types into it. */
    private void field(int x, int y, String typed) {
        game.line("Alice click " + x + " " + y);
        for (int n = 0; n < 9; n++) game.line("Alice press backspace");
        game.line("Alice type " + typed);
    }

    /** A click on a button that must send nothing; returns the screen, its refusal shown under the pointer. */
    private String refused(int x, int y) {
        String clicked = game.line("Alice click " + x + " " + y);
        assertFalse(clicked, clicked.contains("=>"));
        return game.line("Alice screen");
    }

    /** A listing from the sell grid: quantity and price are digits, each refusal names its reason, and Enter places it. */
    @Test
    public void listing() {
        game.line("join Alice", "Alice give minecraft:diamond 10", "Alice key open", "Alice press 5", "Alice click 260 197",
                "Alice click 140 128"); // Sell, then the diamonds in the first hotbar slot
        Play.has(refused(190, 181), t("polis.ui.you_carry", 10), "  10\n", t("polis.ui.why_price"));
        field(300, 136, "5x");
        Play.has(game.line("Alice screen"), "  5\n", t("polis.ui.listing_total", "50i"));
        field(200, 136, "11");
        Play.has(refused(190, 181), t("polis.err.not_enough_items", 11));
        Play.has(refused(258, 181), t("polis.err.not_enough_money", "55i"));
        field(200, 136, "0");
        Play.has(refused(190, 181), t("polis.ui.why_quantity"));
        field(200, 136, "999999");
        field(300, 136, "999999999");
        Play.has(refused(190, 181), t("polis.err.order_too_large", Integer.MAX_VALUE + "i"), t("polis.ui.why_too_large"));
        assertFalse(game.line("Alice press enter").contains("=>"));
        field(200, 136, "10");
        field(300, 136, "11");
        Play.has(game.line("Alice press enter"), "Alice => MarketAction{action=sell, itemId=minecraft:diamond, quantity=10, price=11");
    }

    /** Buying from Bob's order takes a quantity up to what it has left and Alice can pay; her own order's edit refuses an empty price. */
    @Test
    public void tradeAndEdit() {
        game.line("join Alice", "join Bob", "Bob give minecraft:diamond 10", "Bob send MarketAction sell minecraft:diamond 5 10 0 \"\"",
                "tick 20", "Alice key open", "Alice press 5", "Alice click 200 134", "Alice click 200 168"); // the good, then Bob's rung
        Play.has(refused(250, 166), t("polis.ui.why_quantity"));
        field(200, 120, "6");
        Play.has(refused(250, 166), t("polis.ui.why_order_left", 5));
        field(200, 120, "5");
        Play.has(refused(250, 166), t("polis.err.not_enough_money", "50i"));
        game.line("Alice give polis:iron_coin 50", "Alice send SimpleAction sync");
        Play.has(game.line("Alice click 250 166"), "Alice => MarketAction{action=buy_now, itemId=minecraft:diamond, quantity=5, price=10");

        game.line("Alice give polis:iron_coin 8", "Alice send MarketAction buy minecraft:diamond 2 4 0 \"\"", "tick 20", "Alice press escape", "Alice click 345 43",
                "Alice click 385 118"); // My orders, then the order's edit corner
        field(300, 117, "");
        Play.has(refused(245, 167), t("polis.ui.why_price"));
        field(300, 117, "3");
        Play.has(game.line("Alice click 245 167"), "Alice => MarketAction{action=modify, itemId=, quantity=2, price=3, orderId=3");
    }
}
