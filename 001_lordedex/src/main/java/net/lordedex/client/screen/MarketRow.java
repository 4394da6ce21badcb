package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lordedex.client.ClientState;

/**
 * One good on the market, from the server's quotes: the headline price is the best ask, or the
 * last trade when nobody is selling.
 */
record MarketRow(String itemId, String name, int headlinePrice, int askVolume, int bestBid, int bestAsk,
        int lastPrice, int trades, int delta) {

    /** Nobody is selling it right now. */
    boolean noOffer() {
        // A zero or negative volume or price counts as no offer, so a quote with volume but no ask
        // price reads as unsold.
        return askVolume <= 0 || bestAsk <= 0;
    }

    /** The quoted goods whose name or id holds the query (any case); all of them for an empty one. */
    static List<MarketRow> of(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<MarketRow> rows = new ArrayList<>();
        for (String raw : ClientState.quotes()) {
            // The id is the text before the first semicolon; a raw entry without one is taken
            // whole.
            String itemId = raw.split(";", 2)[0];
            ClientState.Quote quote = ClientState.quote(itemId);
            // Ids with no quote behind them are skipped rather than shown as zeros.
            if (quote == null) continue;
            String name = ItemPickerModal.displayName(itemId);
            // The name is folded to lower case before matching; the id is matched as it stands.
            if (!needle.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(needle) && !itemId.contains(needle)) continue;
            rows.add(new MarketRow(itemId, name, quote.bestAsk() > 0 ? quote.bestAsk() : quote.last(),
                    quote.askVolume(), quote.bestBid(), quote.bestAsk(), quote.last(), quote.sales(), quote.delta()));
        }
        return rows;
    }
}
