package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.lordedex.api.CombatRules;
import net.lordedex.api.PolisApi;
import net.lordedex.client.ClientState;
import net.lordedex.client.HudIcon;
import net.lordedex.land.LayerGoods;
import net.lordedex.land.Veil;
import net.lordedex.money.Currency;

/**
 * The guide's figures drawn from live figures rather than pictures: tables read from the rules the
 * client holds (the mint ladder, the layers of the Dark and their goods, armour classes, the HUD
 * signs) and timelines of a plot's debt, a contract's life and a renegade's clocks.
 */
final class FigureDrawings {

    private FigureDrawings() {
    }

    private static final int LINE = 10;
    private static final int PAD = 5;
    private static final int VALUE_LINES = 3;

    // ── timelines ──────────────────────────────────────────────────────────────────────────────

    /** A plot's debt: tax falls due, the debt grows, the grace runs out, the plot is forfeit. */
    static FigureArt landDebt() {
        return new Steps(0xFFD4644F, "polis.ui.figure_tax_due", "polis.ui.figure_debt_grows",
                "polis.ui.figure_grace", "polis.ui.figure_forfeit");
    }

    /** A contract's life: drawn up, binding once all have signed, closed. */
    static FigureArt contractLife() {
        return new Steps(0xFFF6B45C, "polis.ui.step_drawn", "polis.ui.step_binding", "polis.ui.step_closed");
    }

    /** A tap's seal: whole, then broken. */
    static FigureArt sealStates() {
        return FigureArt.flow(FigureArt.Node.sprite("seal_ok", "polis.ui.figure_seal_ok"),
                FigureArt.Node.sprite("seal_broken", "polis.ui.figure_seal_broken"));
    }

    /** A renegade's clocks: marked, hunted, the mark lapsing, cleared; your own times when you are one. */
    static FigureArt renegadeClocks() {
        return new Steps(0xFFD4644F, "polis.ui.figure_marked", "polis.ui.figure_hunted", "polis.ui.figure_lapses",
                "polis.ui.figure_clears") {
            @Override
            String[] subs() {
                UUID me = ClientState.selfId();
                ClientState.MarkRow mine = me == null ? null : ClientState.marked().get(me);
                // Without a mark of your own there are no times, and the steps draw as a plain
                // map.
                if (mine == null) return null;
                long now = ClientState.now();
                // One line per step, in the same order as the keys.
                return new String[] {Ui.ago(now, mine.since()), until(now, mine.hotUntil()), until(now, mine.lapseAt()),
                        until(now, mine.clearsAt())};
            }
        };
    }

    private static String until(long now, long at) {
        // A time of zero or less leaves that step's line blank.
        return at <= 0 ? "" : Ui.duration(at - now);
    }

    /** Named steps along a line, as the contract sheet's tracker draws them. */
    private static class Steps implements FigureArt {
        private final int colour;
        private final String[] keys;

        Steps(int colour, String... keys) {
            this.colour = colour;
            this.keys = keys;
        }

        /** A line under each step, or null for none. */
        String[] subs() {
            return null;
        }

        private String[] steps() {
            String[] steps = new String[keys.length];
            for (int i = 0; i < keys.length; i++) steps[i] = I18n.m_118938_(keys[i]);
            return steps;
        }

        @Override
        public int heightAt(Font font, int width) {
            // Calls subs() so the height grows only when there are lines under the steps.
            return Tracker.height(subs() != null) + PAD * 2;
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            String[] subs = subs();
            Skin.well(graphics, box.withHeight(heightAt(font, box.width())));
            // With no times of your own, every step is drawn as reached, as a plain map of the way.
            Tracker.draw(graphics, font, box.inset(PAD), steps(), subs, subs == null ? keys.length - 1 : 0, colour);
        }

        @Override
        public List<String> legend() {
            // The step names joined by '›', in order.
            return List.of(String.join(" \u203a ", steps()));
        }

        @Override
        public boolean available() {
            return true;
        }
    }

    // ── tables ────────────────────────────────────────────────────────────────────────────────

    /** One line of a table; {@code icon} drawn before the label when set. */
    private record Row(String label, String value, boolean lit, HudIcon icon) {
        Row(String label, String value, boolean lit) {
            this(label, value, lit, null);
        }
    }

    /** Label at the left, the value wrapped in the right part; a lit row in brass. */
    private abstract static class Table implements FigureArt {
        abstract List<Row> rows();

        private static int labelWidth(int width) {
            // The label column is two fifths of the width: 200 wide gives 80.
            return width * 2 / 5;
        }

        /** Where the value starts from the box's left: after the label column, or after the icon when unlabelled. */
        private static int valueOffset(Row row, int width) {
            // Labelled rows start the value at the label column plus PAD (85 for 200 wide);
            // unlabelled rows start after the icon and a 4-pixel gap, or at PAD with no icon.
            return row.label().isEmpty() ? PAD + (row.icon() == null ? 0 : HudIcon.SIZE + 4) : labelWidth(width) + PAD;
        }

        private static List<String> values(Font font, Row row, int width) {
            // At most VALUE_LINES lines; longer values are cut there.
            return Ui.wrap(font, row.value(), width - valueOffset(row, width) - PAD, VALUE_LINES);
        }

        private static int rowHeight(Font font, Row row, int width) {
            // An icon row is at least two lines tall so the icon fits; each line is LINE plus 2
            // for the row. Example: three wrapped lines give 32.
            return Math.max(row.icon() == null ? 1 : 2, values(font, row, width).size()) * LINE + 2;
        }

        @Override
        public int heightAt(Font font, int width) {
            int height = PAD * 2;
            for (Row row : rows()) height += rowHeight(font, row, width);
            return height;
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            // The well uses heightAt, so it matches the space the figure reports.
            Skin.well(graphics, box.withHeight(heightAt(font, box.width())));
            int y = box.y() + PAD;
            int labelX = box.x() + PAD;
            for (Row row : rows()) {
                int valueX = box.x() + valueOffset(row, box.width());
                int height = rowHeight(font, row, box.width());
                int textX = labelX;
                if (row.icon() != null) {
                    row.icon().draw(graphics, labelX, y, 1f);
                    textX += HudIcon.SIZE + 4;
                }
                // The label is fitted into the space before the value column, less PAD.
                if (!row.label().isEmpty())
                    Ui.fitted(graphics, font, row.label(), textX, y + 1, valueX - PAD - textX, row.lit() ? 0xFFF6B45C : 0xFFA6A196);
                int lineY = y + 1;
                for (String line : values(font, row, box.width())) {
                    graphics.text(font, line, valueX, lineY, row.lit() ? 0xFFF6B45C : 0xFFF2EFE6);
                    lineY += LINE;
                }
                y += height;
            }
        }

        @Override
        public List<String> legend() {
            return List.of();
        }

        @Override
        public boolean available() {
            return !rows().isEmpty();
        }
    }

    /** What a coin of each metal mints for on each rung of the standard; your rung lit. */
    static final class MintLadder extends Table {
        @Override
        List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            // A zero or negative rate for the first metal at standard zero leaves the table empty,
            // which available() reports as unavailable.
            if (Currency.rateFor(Items.f_42416_, 0) <= 0) return rows;
            long standard = ClientState.standard();
            long from = 0;
            // Each rung starts where the previous one ended, beginning at zero.
            for (int rung = 0; rung < Currency.rateSteps(); rung++) {
                long next = Currency.nextStep(from);
                rows.add(new Row(I18n.m_118938_("polis.ui.figure_index_from", Currency.index(from)),
                        rate(Items.f_42416_, from) + " \u00b7 " + rate(Items.f_42417_, from) + " \u00b7 " + rate(Items.f_42418_, from),
                        standard >= from && standard < next));
                from = next;
            }
            return rows;
        }

        private static String rate(Item metal, long standard) {
            return Things.nameOf(ItemPickerModal.idOf(metal)) + " " + Currency.format(Currency.rateFor(metal, standard));
        }
    }

    /** The layers of the Dark and how far past the line each begins; the one you stand in lit. */
    static final class Layers extends Table {
        @Override
        List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            // -1 when not past the line, so no row is lit.
            int here = ClientState.pastTheLine() ? Veil.bandOf(ClientState.darkDepth()) : -1;
            for (int band = 0; band < Veil.bands(); band++) {
                rows.add(new Row(I18n.m_118938_("polis.ui.dark_band_" + band),
                        I18n.m_118938_("polis.ui.figure_depth_from", bandStart(band)), band == here));
            }
            return rows;
        }

        /** The least depth in the band, found by halving, since the bounds are the Veil's own. */
        private static int bandStart(int band) {
            int low = 0;
            // The search is right only while bandOf never falls as depth grows; a band never
            // reached below 2^24 (16,777,216) gives 2^24.
            int high = 1 << 24;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (Veil.bandOf(middle) >= band) high = middle;
                else low = middle + 1;
            }
            return low;
        }
    }

    /** The goods each layer of the Dark holds. */
    static final class Goods extends Table {
        @Override
        List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            for (int band = 0; band < Veil.bands(); band++) {
                List<String> names = new ArrayList<>();
                for (Item item : LayerGoods.of(band)) names.add(Things.nameOf(ItemPickerModal.idOf(item)));
                // Bands holding no goods get no row.
                if (!names.isEmpty()) rows.add(new Row(I18n.m_118938_("polis.ui.dark_band_" + band), String.join(", ", names), false));
            }
            return rows;
        }
    }

    /** Armour classes: the protection each gives and what it stops. */
    static final class Protection extends Table {
        @Override
        List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            CombatRules rules = PolisApi.combatRules();
            // Without combat rules the table is empty, which available() reports as unavailable.
            if (rules == null) return rows;
            CombatRules.Armour armour = rules.armour();
            // topClass is inclusive, so there are topClass + 1 rows.
            for (int grade = 0; grade <= armour.topClass(); grade++) {
                // The stops list may be shorter than the classes; a class past its end shows
                // protection alone.
                String stops = grade < armour.stops().size() ? armour.stops().get(grade).getString() : "";
                // Protection grows by perClass per grade: class 3 at 4 per class gives 12.
                String protection = I18n.m_118938_("polis.ui.figure_protection", grade * armour.perClass());
                rows.add(new Row(I18n.m_118938_("polis.ui.figure_armour_class", grade),
                        stops.isEmpty() ? protection : protection + " \u00b7 " + stops, false));
            }
            return rows;
        }
    }

    /** The HUD's signs and what each means. */
    static final class Hotbar extends Table {
        @Override
        List<Row> rows() {
            List<Row> rows = new ArrayList<>();
            for (HudIcon icon : HudIcon.values()) {
                // An empty label puts the meaning right after the icon.
                rows.add(new Row("", I18n.m_118938_(icon.meaning()), false, icon));
            }
            return rows;
        }
    }
}
