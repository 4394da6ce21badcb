package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;

/**
 * The store: goods held for the player and the bodies they draw for, waiting to be taken into
 * the inventory. Rows are {@code party;partyName;itemId;count}.
 */
final class StorePane extends Pane {

    private final InboxPane.Lines lines = new InboxPane.Lines();
    /** Whether this visit asked for the stock yet. */
    private boolean asked;

    @Override
    void build(Rect area) {
        content = area;
        // Build runs again on every rebuild, so the stock is requested only once per visit. leave
        // clears the flag.
        if (!asked) {
            asked = true;
            screen.sendSimple("store", "");
        }
        lines.clear();
        List<String> stock = ClientState.stock();
        lines.head(I18n.m_118938_("polis.ui.store_held", ClientState.stored()));
        if (!stock.isEmpty())
            lines.act("polis.ui.store_take_all", () -> take("store_take_all", ""), StorePane::custody);
        // Until the first reply arrives, "asking" shows instead of "empty".
        if (!ClientState.stockHeard())
            lines.note(I18n.m_118938_("polis.ui.store_asking"));
        else if (stock.isEmpty())
            lines.note(I18n.m_118938_("polis.ui.store_empty"));
        String party = null;
        for (String row : stock) {
            // The -1 limit keeps trailing empty fields, so a row with an empty count still splits
            // to four. Rows shorter than four are skipped.
            String[] f = row.split(";", -1);
            if (f.length < 4)
                continue;
            // One heading per party, as the server groups them.
            if (!f[0].equals(party)) {
                party = f[0];
                lines.gap().note(f[1]);
            }
            // A single take sends party;itemId.
            String line = f[0] + ";" + f[2];
            lines.text(f[3] + " × " + ItemPickerModal.displayName(f[2]))
                .act("polis.ui.store_take", () -> take("store_take", line), StorePane::custody);
        }
        lines.build(screen, area);
    }

    /** Takes goods, then asks for the stock again so the rows follow. */
    private void take(String action, String arg) {
        screen.sendSimple(action, arg);
        // The rows change only when the stock reply comes back.
        screen.sendSimple("store", "");
    }

    /** Why goods cannot be handled here right now, or null. */
    private static Component custody() {
        String held = ClientState.custodyRefusal();
        return held == null ? null : Component.m_237115_(held);
    }

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        lines.draw(graphics, font(), mouseX, mouseY);
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        return lines.scroll(screen, mouseX, mouseY, amount);
    }

    @Override
    void leave() {
        asked = false;
        lines.top();
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.MONEY;
    }
}
