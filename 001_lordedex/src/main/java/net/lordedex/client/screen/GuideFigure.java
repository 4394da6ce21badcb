/*
 * Declares the compendium's figures as fixed constants. Each one ties a piece of FigureArt to one
 * GuideTopic and to the paragraph index it follows. The page asks after() for the figures at a
 * topic position, which drops any whose art reports itself unavailable. It then calls lay() once
 * per figure at the column width. lay() measures the art, wraps the translated caption and each
 * legend line, and freezes the results in a Laid record, whose height() and draw() both read the
 * same numbers so the space reserved and the pixels drawn agree.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.PolisClient;

/**
 * Pictures for the compendium. Each figure belongs to one topic and is shown after one of
 * its paragraphs, with a translated caption and the legend of its art underneath.
 */
enum GuideFigure {

    /**
     * The second argument is the zero-based paragraph the figure follows, so -1 (GuideTopic.LEAD)
     * puts it right after the lead, and MARKET_ORDER's 1 follows the paragraph whose key ends in
     * .p2. A figure only appears if the page asks for that index, so it must stay below the
     * topic's paragraphs() count.
     */
    START_OPEN(GuideTopic.START, -1, FigureArt.flow(
            FigureArt.Node.key(PolisClient::openKeyName),
            FigureArt.Node.rail("bell", "polis.tab.inbox", "map", "polis.tab.land",
                    "scales", "polis.tab.market", "vault", "polis.tab.assets"))),
    MARKET_ORDER(GuideTopic.MARKET, 1, FigureArt.flow(
            FigureArt.Node.tab("scales", "polis.tab.market"),
            FigureArt.Node.button("polis.ui.sell_command"),
            FigureArt.Node.sprite("crate", "polis.ui.figure_held"),
            FigureArt.Node.sprite("handshake", "polis.ui.figure_matched"),
            FigureArt.Node.sprite("coin_stack", "polis.ui.figure_paid_less_fee"))),
    LAND_CLAIM(GuideTopic.LAND, 0, FigureArt.flow(
            FigureArt.Node.key(PolisClient::openKeyName), FigureArt.Node.tab("map", "polis.tab.land"),
            FigureArt.Node.sprite("plot", "polis.ui.figure_pick_chunk"),
            FigureArt.Node.button("polis.ui.claim_homestead"))),
    LAND_DEBT(GuideTopic.LAND, 2, FigureDrawings.landDebt()),
    CONTRACT_LIFE(GuideTopic.CONTRACTS, 4, FigureDrawings.contractLife()),
    MINT(GuideTopic.MONEY, 0, FigureArt.flow(
            FigureArt.Node.metals(),
            FigureArt.Node.tab("vault", "polis.tab.assets"),
            FigureArt.Node.button("polis.ui.bank_counter"),
            FigureArt.Node.button("polis.ui.mint_all"),
            FigureArt.Node.sprite("coin_stack", "polis.ui.bank_on_account"),
            FigureArt.Node.button("polis.ui.bank_take"),
            FigureArt.Node.item("polis:iron_coin"))),
    MINT_LADDER(GuideTopic.MONEY, 1, new FigureDrawings.MintLadder()),
    LAYERS(GuideTopic.DARK_ZONE, 5, new FigureDrawings.Layers()),
    LAYER_GOODS(GuideTopic.HOLDS, 0, new FigureDrawings.Goods()),
    /**
     * Picture figures pass two strings, a 160 by 104 size, and callouts numbered from 1 within
     * each picture, each ending with a block or item id.
     */
    SEALED_ROOM(GuideTopic.AIR, 4, FigureArt.picture("polis_atmos", "air/sealed_room", 160, 104,
            FigureArt.callout(1, 94, 50, "polis_atmos:scrubber"),
            FigureArt.callout(2, 86, 12, "create:shaft"),
            FigureArt.callout(3, 56, 30, "polis_atmos:air_gauge"),
            FigureArt.callout(4, 110, 34, "minecraft:oak_door"))),
    AIRLOCK(GuideTopic.AIR, 6, FigureArt.picture("polis_atmos", "air/airlock", 160, 104,
            FigureArt.callout(1, 60, 38, "minecraft:iron_door"),
            FigureArt.callout(2, 101, 52, "minecraft:iron_door"),
            FigureArt.callout(3, 97, 34, "polis_atmos:air_gauge"),
            FigureArt.callout(4, 76, 66, "minecraft:comparator"))),
    GREENHOUSE(GuideTopic.BUILDING, 12, FigureArt.picture("polis_atmos", "life/greenhouse", 160, 104,
            FigureArt.callout(1, 97, 47, "polis_atmos:grow_lamp"),
            FigureArt.callout(2, 95, 25, "create:shaft"),
            FigureArt.callout(3, 56, 60, "polis_atmos:scrubber"),
            FigureArt.callout(4, 92, 76, "minecraft:farmland"),
            FigureArt.callout(5, 111, 40, "minecraft:oak_door"))),
    FARM_LINE(GuideTopic.FARMING, 1, FigureArt.picture("polis", "farm/farm_line", 160, 104,
            FigureArt.callout(1, 30, 17, "create:mechanical_piston"),
            FigureArt.callout(2, 64, 47, "create:linear_chassis"),
            FigureArt.callout(3, 72, 63, "create:mechanical_harvester"),
            FigureArt.callout(4, 125, 50, "sliceanddice:sprinkler"),
            FigureArt.callout(5, 40, 53, "minecraft:farmland"))),
    OIL_CHAIN(GuideTopic.OIL, -1, FigureArt.flow(
            FigureArt.Node.sprite("hud/oil", "block.polis_atmos.oil_seep"),
            FigureArt.Node.item("createdieselgenerators:pumpjack_head"),
            FigureArt.Node.item("polis_atmos:wellhead"),
            FigureArt.Node.item("createdieselgenerators:crude_oil_bucket"),
            FigureArt.Node.item("createdieselgenerators:distillation_controller"),
            FigureArt.Node.item("create:fluid_tank"),
            FigureArt.Node.item("create:track_station"),
            FigureArt.Node.tab("scales", "polis.tab.market"),
            FigureArt.Node.button("polis.tab.oil"))),
    SEEP_SECTION(GuideTopic.OIL, 1, FigureArt.picture("polis_atmos", "oil/seep_section", 160, 104,
            FigureArt.callout(1, 82, 10, "minecraft:campfire"),
            FigureArt.callout(2, 104, 44, "everdawn:bitumen"),
            FigureArt.callout(3, 78, 88, "polis_atmos:oil_seep"),
            FigureArt.callout(4, 112, 92, "minecraft:bedrock"))),
    SURVEY(GuideTopic.OIL, 3, FigureArt.flow(
            FigureArt.Node.item("polis_atmos:survey_notebook"),
            FigureArt.Node.sprite("hex", "polis.ui.figure_in_the_chunk"),
            FigureArt.Node.item("polis_atmos:survey_report"),
            FigureArt.Node.sprite("gate", "polis.ui.figure_carried_home"),
            FigureArt.Node.sprite("map", "polis.ui.figure_charted"))),
    WELLHEAD_TAP(GuideTopic.TAPS, 0, FigureArt.picture("polis_atmos", "taps/wellhead_tap", 160, 104,
            FigureArt.callout(1, 96, 22, "createdieselgenerators:pumpjack_hole"),
            FigureArt.callout(2, 98, 36, "polis_atmos:wellhead"),
            FigureArt.callout(3, 66, 50, "create:fluid_pipe"),
            FigureArt.callout(4, 64, 74, "polis_atmos:oil_seep"))),
    /**
     * Order among constants matters only when two figures share a topic and paragraph, since
     * after() returns them in declaration order; TAPS uses 0, 3 and 2 here, so none collide.
     */
    SEAL_STATES(GuideTopic.TAPS, 3, FigureDrawings.sealStates()),
    LUBRICANT(GuideTopic.TAPS, 2, FigureArt.flow(
            FigureArt.Node.item("createdieselgenerators:crude_oil_bucket"),
            FigureArt.Node.item("createdieselgenerators:distillation_controller"),
            FigureArt.Node.item("everdawn:naphtha_drum"),
            FigureArt.Node.item("everdawn:bitumen_drum").with(),
            FigureArt.Node.item("create:mechanical_mixer"),
            FigureArt.Node.item("create:blaze_burner").with(),
            FigureArt.Node.item("everdawn:lubricant_drum"),
            FigureArt.Node.item("create:spout"),
            FigureArt.Node.item("polis_atmos:grease_gun"),
            FigureArt.Node.item("polis_atmos:wellhead"))),
    TANK_CAR(GuideTopic.HAULING, 3, FigureArt.picture("polis_atmos", "hauling/tank_car", 160, 104,
            FigureArt.callout(1, 116, 60, "create:track_station"),
            FigureArt.callout(2, 64, 58, "create:portable_fluid_interface"),
            FigureArt.callout(3, 110, 22, "create:fluid_tank"),
            FigureArt.callout(4, 46, 40, "create:railway_casing"))),
    WAYBILL(GuideTopic.SUPPLY, 1, FigureArt.flow(
            FigureArt.Node.tab("scales", "polis.tab.market"),
            FigureArt.Node.button("polis.tab.freight"),
            FigureArt.Node.item("polis_atmos:consignment_chest"),
            FigureArt.Node.item("polis_atmos:waybill"),
            FigureArt.Node.sprite("gate", "polis.ui.figure_carried_home"),
            FigureArt.Node.sprite("coin_stack", "polis.ui.figure_fee_yours"))),
    PROTECTION(GuideTopic.ARMOUR, 1, new FigureDrawings.Protection()),
    RENEGADE_CLOCKS(GuideTopic.RENEGADES, 1, FigureDrawings.renegadeClocks()),
    HOTBAR(GuideTopic.SIGNS, 1, new FigureDrawings.Hotbar());

    /**
     * Pixel height of one wrapped caption or legend line; both height() and draw() step down the
     * row by it, so the two stay in step.
     */
    private static final int TEXT_LINE = 10;
    /**
     * Passed as the line limit argument to Ui.wrap for the caption and for each legend line alike.
     */
    private static final int WRAP_LINES = 8;

    private final GuideTopic topic;
    private final int after;
    private final FigureArt art;

    GuideFigure(GuideTopic topic, int after, FigureArt art) {
        this.topic = topic;
        this.after = after;
        this.art = art;
    }

    /** Translation key of the caption under the figure. */
    String caption() {
        // The key is derived from the constant name, so renaming a constant changes its
        // translation key: SEAL_STATES reads polis.figure.seal_states.
        return "polis.figure." + name().toLowerCase(Locale.ROOT);
    }

    /** Available figures that follow paragraph {@code paragraph} of {@code topic}, in declaration order. */
    static List<GuideFigure> after(GuideTopic topic, int paragraph) {
        // Scans every constant and keeps a figure only when topic and index both match and its art
        // reports available, so unavailable art drops out of the list instead of being drawn; no
        // match gives an empty list.
        List<GuideFigure> found = new ArrayList<>();
        for (GuideFigure figure : values()) {
            if (figure.topic == topic && figure.after == paragraph && figure.art.available()) {
                found.add(figure);
            }
        }
        return found;
    }

    /** The figure laid out for {@code width}, ready to measure and draw. */
    Laid lay(Font font, int width) {
        // The art is measured 12 pixels narrower than the width because draw() insets it by 6 on
        // each side; max(1, ...) keeps the measuring width positive when width is 12 or less. With
        // width 200 the art is measured at 188.
        int inner = Math.max(1, width - 12);
        // The caption is translated here and wrapped at the full width, not the inner one, because
        // it is drawn beneath the well starting at row.x().
        return new Laid(this, art.heightAt(font, inner),
                Ui.wrap(font, I18n.m_118938_(caption(), new Object[0]), width, WRAP_LINES),
                wrapAll(font, art.legend(), width));
    }

    /**
     * Wraps each legend entry on its own and joins the results in order, so one long entry may
     * become several lines while every entry still starts on a new line.
     */
    private static List<String> wrapAll(Font font, List<String> lines, int width) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) {
            wrapped.addAll(Ui.wrap(font, line, width, WRAP_LINES));
        }
        return wrapped;
    }

    /** A figure laid out at one width, so measure and draw cannot disagree. */
    record Laid(GuideFigure figure, int artHeight, List<String> caption, List<String> legend) {

        /**
         * The 12 matches the well's extra height in draw() (6 of inset top and bottom), and the 3
         * is the gap above the text. Art 104 high with two caption lines and three legend lines
         * gives 104 + 12 + 3 + 5 × 10 = 169.
         */
        int height() {
            return artHeight + 12 + 3 + (caption.size() + legend.size()) * TEXT_LINE;
        }

        void draw(Gfx graphics, Font font, Rect row, int mouseX, int mouseY) {
            // The well spans the full row width and the art height plus 12, so the art drawn
            // inside its 6-pixel inset gets exactly the height lay() measured.
            Rect well = new Rect(row.x(), row.y(), row.width(), artHeight + 12);
            Skin.well(graphics, well);
            figure.art.draw(graphics, font, well.inset(6), mouseX, mouseY);

            // Text starts 3 below the well, matching the 3 in height(). Caption lines come first
            // in one colour, then legend lines in another, each advancing TEXT_LINE.
            int y = well.bottom() + 3;
            for (String line : caption) {
                graphics.text(font, line, row.x(), y, -5856874);
                y += TEXT_LINE;
            }
            for (String line : legend) {
                graphics.text(font, line, row.x(), y, -7370113);
                y += TEXT_LINE;
            }
        }
    }
}
