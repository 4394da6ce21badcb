package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.lordedex.money.Currency;

/**
 * The dark market: a fixed list of wares sold for coin outside the land that
 * answers for the buyer, priced by the current standard.
 */
public final class DarkMarket {

    private final MinecraftServer server;
    private final PolisState state;
    private final LandService land;
    private final Rules rules;

    public DarkMarket(MinecraftServer server, PolisState state, LandService land, Rules rules) {
        this.server = server;
        this.state = state;
        this.land = land;
        this.rules = rules;
    }

    /** What one ware costs: its coins scaled by the standard's index. */
    private int priceOf(Rules.Ware ware) {
        // The index is floored at 1 so a zero or negative index never makes a ware free or
        // negative; coins 5 at index 3 costs 15.
        return ware.coins() * Math.max(1, Currency.index(state.standard()));
    }

    /** One (ware, pieces, price) row per table entry, for the price board. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Rules.Ware ware : rules.wares()) {
            // Rows are semicolon-separated as item;count;price for the price board to split.
            rows.add(Naming.clean(ware.item()) + ';' + ware.count() + ';'
                    + priceOf(ware));
        }
        return rows;
    }

    /**
     * Buy one lot of {@code item} at its fixed price; refused where the land
     * answers for the buyer.
     */
    public Result buy(ServerPlayer who, String item) {
        // Sales are refused wherever land answers for the buyer, before any lookup or charge.
        if (land.answersFor(who)) {
            return Result.fail("polis.err.market_not_here");
        }
        Rules.Ware chosen = null;
        // No break: if the table lists an item twice, the last entry wins.
        for (Rules.Ware ware : rules.wares()) {
            if (ware.item().equals(item)) {
                chosen = ware;
            }
        }
        // A ware whose item id does not resolve to a real item is treated as unknown, so no coin
        // is taken for it.
        if (chosen == null || Inventories.item(chosen.item()) == Items.f_41852_) {
            return Result.fail("polis.err.no_such_ware");
        }
        int price = priceOf(chosen);
        // The reach check lets a short purse fail before any burn is attempted; burnFrom is still
        // checked since it can refuse on its own.
        if (Purse.reachOf(state, who, who.m_20148_()) < price) {
            return Result.fail("polis.err.no_coin");
        }
        if (!Purse.burnFrom(state, who, who.m_20148_(), price, "polis.move.dark_market", chosen.item())) {
            return Result.fail("polis.err.no_coin");
        }
        // Goods are handed over only after the coin is burned.
        Porter.giveHere(state, server, who.m_20148_(), chosen.item(), chosen.count());
        Milestones.award(who, Milestone.DARK_BOUGHT);
        return Result.ok("polis.msg.dark_bought", chosen.count(), chosen.item(), Currency.format(price));
    }
}
