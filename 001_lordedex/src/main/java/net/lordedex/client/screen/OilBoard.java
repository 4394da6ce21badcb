package net.lordedex.client.screen;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.market.OilGoods;
import net.lordedex.money.Currency;

/**
 * The OIL cut of Market › Browse: the oil index the server keeps. The week running heads the
 * board (oil across the Line, by train, out by pipeline, and the energy price); the closed weeks
 * follow, newest first. Clicking the energy price opens the benchmark good.
 */
final class OilBoard {

    private static final int HEAD_H = 34;
    private static final int ROW_H = 20;

    private final PolisScreen screen;
    private final ScrollList<String[]> rows = new ScrollList<>(ROW_H);
    /** Where the energy price was last drawn; null before a draw. */
    private Rect energyCell;

    OilBoard(PolisScreen screen) {
        this.screen = screen;
        // Bound empty, so a wheel before the first draw finds an area to test.
        rows.bind(new Rect(0, 0, 0, 0), List.of());
    }

    /** Asks the server for the index afresh. */
    void open() {
        ClientState.forgetOilIndex();
        screen.sendSimple("oil_index", "");
    }

    void reset() {
        rows.reset();
    }

    ScrollList<?> rows() {
        return rows;
    }

    /** The board's empty state: asking, or nothing recorded; null when it has something. */
    EmptyState.Spec emptySpec(String icon) {
        if (!ClientState.oilIndexHeard()) return new EmptyState.Spec(null, null, "polis.ui.oil_asking", null, null);
        return ClientState.oilIndex().isEmpty() ? EmptyState.Spec.of(icon, "polis.ui.oil_empty", "polis.ui.oil_empty_hint") : null;
    }

    void draw(Gfx graphics, Rect list, int mouseX, int mouseY) {
        // Cleared on every draw, so a click after an empty board or a board with no running week
        // opens nothing.
        energyCell = null;
        if (list == null) return;
        Skin.well(graphics, list);
        EmptyState.Spec empty = emptySpec(screen.sectionIcon());
        if (empty != null) {
            screen.drawEmpty(graphics, list, empty);
            return;
        }
        var font = screen.font();
        String[] now = null;
        List<String[]> weeks = new ArrayList<>();
        for (String raw : ClientState.oilIndex()) {
            // The -1 limit keeps trailing empty fields, so the length checks see the full row:
            // "now;1;2;3;4;5;" gives 7 fields.
            String[] f = raw.split(";", -1);
            // Rows of another kind or too short are ignored; a later "now" row replaces an earlier
            // one.
            if (f[0].equals("now") && f.length >= 7) now = f;
            else if (f[0].equals("week") && f.length >= 8) weeks.add(f);
        }
        Rect inner = list.inset(1);
        Ui.Column column = new Ui.Column(inner.inset(6, 4));
        if (now != null) {
            Rect head = column.row(HEAD_H - 8, 4);
            Ui.heading(graphics, font, head.top(9), I18n.m_118938_("polis.ui.oil_week_running"));
            Ui.Row cells = new Ui.Row(head.belowTop(11), 6);
            // Four equal shares with 6 between them; the fourth is taken by rest() below.
            int[] widths = Ui.share(cells.available(), 6, 1, 1, 1, 1);
            Ui.stat(graphics, font, cells.cell(widths[0]), I18n.m_118938_("polis.ui.oil_crossed"), now[1], 0xFFF2EFE6);
            Ui.stat(graphics, font, cells.cell(widths[1]), I18n.m_118938_("polis.ui.oil_by_train"), now[2], 0xFFF2EFE6);
            Ui.stat(graphics, font, cells.cell(widths[2]), I18n.m_118938_("polis.ui.oil_out_mb"), now[3], 0xFFF2EFE6);
            // Stored so click can test the same rect that was drawn.
            energyCell = cells.rest();
            // A "1" in field 6 marks the price as thin, drawn greyed instead of amber.
            boolean thin = "1".equals(now[6]);
            Ui.stat(graphics, font, energyCell, I18n.m_118938_("polis.ui.oil_energy"), energy(now[4], now[5], thin),
                    thin ? 0xFF8F8A7F : 0xFFF6B45C);
            // Underlined only when a benchmark exists, matching what click will open.
            if (energyCell.contains(mouseX, mouseY) && !OilGoods.benchmark().isEmpty())
                Skin.underline(graphics, energyCell.x(), energyCell.right(), energyCell.bottom());
            Ui.divider(graphics, inner.x(), column.cursor() - 2, inner.right());
        }
        Rect area = column.rest();
        rows.bind(area, weeks);
        // Rows partly outside the area are clipped to it.
        graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
        for (int i = 0; i < weeks.size(); i++) {
            Rect line = rows.rowAt(i);
            if (!rows.showing(line)) continue;
            Skin.listLine(graphics, line, rows.indexAt(mouseX, mouseY) == i ? 1f : 0f);
            String[] w = weeks.get(i);
            // Field 1 is read as epoch milliseconds and shown as a UTC day; an unparsable value
            // gives 1970-01-01.
            String day = Instant.ofEpochMilli(parse(w[1])).atZone(ZoneOffset.UTC).toLocalDate().toString();
            Ui.text(graphics, font, line.withWidth(70), day, 0xFFA6A196);
            Ui.text(graphics, font, line.rightOf(76), I18n.m_118938_("polis.ui.oil_week_line", w[2], w[3], w[4], w[5],
                    energy(w[6], w[7], false)), 0xFFF2EFE6);
        }
        graphics.disableScissor();
        rows.drawBar(graphics, mouseX, mouseY);
    }

    /** The id of a good to open, or null. */
    String click(int mouseX, int mouseY) {
        if (energyCell == null || !energyCell.contains(mouseX, mouseY)) return null;
        String benchmark = OilGoods.benchmark();
        return benchmark.isEmpty() ? null : benchmark;
    }

    /** "coins a drum · bars" (tenths), or a dash when no drum sold. */
    private static String energy(String coins, String tenths, boolean thin) {
        // A zero, negative or unparsable drum price shows a dash instead of a figure.
        int drum = (int) parse(coins);
        if (drum <= 0) return "-";
        long bars = parse(tenths);
        // Tenths are split into whole and decimal parts: 37 shows as "3.7".
        String figure = Currency.format(drum) + " · " + bars / 10 + "." + bars % 10;
        return thin ? I18n.m_118938_("polis.ui.oil_thin", figure) : figure;
    }

    private static long parse(String raw) {
        try {
            // Surrounding blanks are trimmed; anything unparsable counts as 0.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
