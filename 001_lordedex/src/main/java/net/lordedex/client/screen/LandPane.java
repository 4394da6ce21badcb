/*
 * Runs the land section as three tabbed faces: a pannable, zoomable map where chunks are picked
 * and acted on, a book of held parcels, arrears, tolls owed and pins, and the land log that
 * LogView fills. The face, layer switches, picked chunk keys and overlay are static, so they
 * survive the rebuilds each change requests through screen.rebuild(). build() lays out the tabs,
 * the map rectangle and one InboxPane.Lines sheet from that state. On the map a press is held
 * until release. It toggles the chunk under it only if the summed motion stayed within CLICK_SLOP;
 * otherwise it has panned the camera.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Pins;
import net.lordedex.group.Group;
import net.lordedex.land.Parcels;
import net.lordedex.land.Title;
import net.lordedex.money.Currency;

import static net.lordedex.client.screen.InboxPane.BRASS;
import static net.lordedex.client.screen.InboxPane.RED;

/**
 * The land: the map of this world with the titles washed over it, where chunks are picked and
 * claimed, priced, named or let go; the land book of what the player holds and owes; and the
 * land log ({@link LogView}).
 */
final class LandPane extends Pane {

    /**
     * Pixel gap between the tabs and the body below them.
     */
    private static final int UNDER_TABS = 6;
    /** How many pixels a press may move and still count as a click on the map. */
    private static final int CLICK_SLOP = 2;

    /**
     * Tab order: build() maps a tab index to a face through ordinal() and values(), so this order
     * must match the keys passed to tabsFor.
     */
    private enum Face {
        MAP("polis.ui.land_map"), BOOK("polis.ui.land_book"), LOG("polis.ui.land_log");

        final String key;

        Face(String key) {
            this.key = key;
        }
    }

    /**
     * Static so the chosen face outlives rebuilds; openOn, showFocus, showOverlay, showLog and the
     * tabs set it.
     */
    private static Face face = Face.MAP;
    /** The map layers shown: the titles' wash and the dark zone. */
    private static boolean titlesShown = true;
    private static boolean darkShown = true;

    /** Picked chunk keys, the last one the focus. Static so a rebuild keeps them. */
    private static final List<String> picked = new ArrayList<>();
    /** A stay laid over the map, or null. */
    private static SessionView.Overlay overlay;

    private final MapCamera camera = new MapCamera();
    private final MapCanvas canvas = new MapCanvas("polis_land");
    private final InboxPane.Lines lines = new InboxPane.Lines();
    /**
     * The map's rectangle in the current layout, or null on the book and log faces; draw, click
     * and scroll test it to know whether a map is shown.
     */
    private Rect map;
    /** A press on the map waiting to become a click or a drag. */
    private boolean pressed;
    /**
     * The press point and the summed absolute motion since it; release compares dragged with
     * CLICK_SLOP.
     */
    private double pressX, pressY, dragged;

    /** Chooses the face the next open shows: the log, or the map. */
    static void openOn(boolean log) {
        face = log ? Face.LOG : Face.MAP;
    }

    /** A fingerprint of the layers shown; the map washes its tiles again when it changes. */
    static int layerPrint() {
        // Bit 1 stands for the titles' wash and bit 2 for the dark zone, giving 0 to 3; titles off
        // with dark on gives 2.
        return (titlesShown ? 1 : 0) | (darkShown ? 2 : 0);
    }

    /** A title's wash on the map, ARGB; 0 for none. */
    static int washColourOf(Title title) {
        // With titles hidden every title gets 0. Otherwise the first test that holds wins, so a
        // title in debt takes the debt wash even when it is the player's own.
        if (!titlesShown || title == null)
            return 0;
        if (title.debt() > 0)
            return 0x70D4644F;
        if (ClientState.belongsOn(title))
            return 0x705ED3AE;
        if (title.salePrice() > 0)
            return 0x70F6B45C;
        if (title.way())
            return 0x707CC7EF;
        return 0x50A6A196;
    }

    /** The dark zone's wash at a chunk, ARGB; 0 where the land answers. */
    static int darkZoneColourOf(int chunkX, int chunkZ) {
        // The chunk is tested at its centre block: chunk 3 spans blocks 48 to 63 and is tested at
        // 56.
        return darkShown && ClientState.darkAt(chunkX * 16 + 8, chunkZ * 16 + 8) ? 0x60301838 : 0;
    }

    /** Shows a place on the map; a parcel is picked whole. */
    void showFocus(int blockX, int blockZ, boolean parcel) {
        face = Face.MAP;
        // The shift floors, so negative blocks land right: block −1 is in chunk −1, not 0.
        int chunkX = blockX >> 4, chunkZ = blockZ >> 4;
        camera.lookAt(chunkX, chunkZ);
        // Earlier picks are dropped; the selection starts afresh at this place.
        picked.clear();
        Title at = ClientState.titleAtChunk(chunkX, chunkZ);
        if (parcel && at != null)
            picked.addAll(parcelOf(at).keys());
        // Removing and then adding puts this chunk's key last, making it the focus even when the
        // parcel already held it.
        picked.remove(Title.key(ClientState.dimension(), chunkX, chunkZ));
        picked.add(Title.key(ClientState.dimension(), chunkX, chunkZ));
        // The screen shows the section before asking for the place, so the map is laid out again.
        screen.rebuild();
    }

    void showOverlay(SessionView.Overlay shown) {
        overlay = shown;
        face = Face.MAP;
        int[] centre = shown.centre();
        // The camera centres on the overlay's chunk; drawMap shows the overlay only while its
        // dimension is the current one.
        camera.lookAt(centre[0], centre[1]);
    }

    void showLog() {
        face = Face.LOG;
    }

    /** The parcel a title lies in, among its holder's titles. */
    private static Parcels.Parcel parcelOf(Title title) {
        // Gathers the titles whose owner is non-null and equals this title's owner, and lets
        // Parcels group them.
        List<Title> same = new ArrayList<>();
        for (Title each : ClientState.titles())
            if (each.owner() != null && each.owner().equals(title.owner()))
                same.add(each);
        for (Parcels.Parcel parcel : Parcels.of(same))
            if (parcel.chunks().contains(title))
                return parcel;
        // When no grouped parcel holds the title, a one-chunk parcel under the title's own parcel
        // name stands in.
        return new Parcels.Parcel(title.parcel(), List.of(title));
    }

    @Override
    void build(Rect area) {
        content = area;
        SegmentedTabs tabs = screen.tabsFor(area.width(), Face.MAP.key, Face.BOOK.key, Face.LOG.key);
        // Choosing a tab puts the sheet back at its top and rebuilds, so the new face lays itself
        // out.
        screen.addTabs(tabs, area, face.ordinal(), i -> {
            face = Face.values()[i];
            lines.top();
            screen.rebuild();
        });
        Rect body = area.belowTop(tabs.height() + UNDER_TABS);
        // The sheet and map are reset on every build; only the MAP case sets map again.
        lines.clear();
        map = null;
        switch (face) {
            case MAP -> {
                // The info strip under the map takes a third of the body, but never less than four
                // act rows: max(4 × ACT_ROW, body height / 3).
                int info = Math.max(InboxPane.Lines.ACT_ROW * 4, body.height() / 3);
                // The map takes the rest, leaving a 4-pixel gap. The MAP case returns early
                // because its sheet fills only the lower strip, not the whole body.
                map = body.aboveBottom(info + 4);
                buildMapButtons();
                picks();
                lines.build(screen, body.bottom(info));
                return;
            }
            case BOOK -> book();
            case LOG -> LogView.fill(lines, screen);
        }
        lines.build(screen, body);
    }

    /** Floating over the map's corner: follow the player, and the two layers. */
    private void buildMapButtons() {
        // Buttons are laid right to left from 4 pixels inside the map's right edge, each moving
        // right leftward by its width plus 3, so dark ends up rightmost.
        int right = map.right() - 4;
        String[] keys = {"polis.ui.map_dark", "polis.ui.map_titles", "polis.ui.map_follow"};
        // Parallel to keys, as is the selected flag below: index 0 dark, 1 titles, 2 follow.
        Runnable[] runs = {() -> darkShown = !darkShown, () -> titlesShown = !titlesShown, camera::follow};
        for (int i = 0; i < keys.length; i++) {
            int width = Ui.buttonWidth(font(), I18n.m_118938_(keys[i]));
            right -= width;
            // Copied to a local because the lambda cannot capture the changing loop index.
            Runnable run = runs[i];
            boolean on = i == 0 ? darkShown : i == 1 ? titlesShown : camera.following();
            screen.addWidget(new PolisButton(new Rect(right, map.y() + 4, width, 14), Component.m_237115_(keys[i]),
                PolisButton.Style.MAP, () -> {
                    run.run();
                    // Each toggle rebuilds so the button shows its new state; layerPrint changes
                    // too, so the map washes its tiles again.
                    screen.rebuild();
                }).selected(on));
            right -= 3;
        }
    }

    /** What is picked on the map, and what the player may do with it. */
    private void picks() {
        if (canvas.unsurveyed() > 0.5F)
            lines.note(I18n.m_118938_("polis.ui.map_unsurveyed"));
        if (overlay != null)
            lines.text(I18n.m_118938_("polis.ui.map_overlay", overlay.chunks().size()))
                .act("polis.ui.map_overlay_clear", () -> {
                    overlay = null;
                    screen.rebuild();
                });
        // Picks made in another world mean nothing here.
        picked.removeIf(key -> !ClientState.dimension().equals(Title.dimensionOf(key)));
        // With nothing picked only the hint shows; every act below needs a focus.
        if (picked.isEmpty()) {
            lines.note(I18n.m_118938_("polis.ui.map_pick_hint"));
            return;
        }
        // The last key is the focus: the description, the held-by note and the holder's release
        // and charter go by it, while claims and the other holder acts cover every pick.
        String focus = picked.get(picked.size() - 1);
        int[] chunk = Title.chunkOf(focus);
        Title title = ClientState.titleByKey(focus);
        lines.text(describe(chunk, title), title == null ? InboxPane.TEXT : BRASS);
        lines.note(I18n.m_118938_("polis.ui.map_picked", picked.size()))
            .act("polis.ui.map_pin", () -> pin(chunk))
            .act("polis.ui.map_clear", () -> {
                picked.clear();
                screen.rebuild();
            });
        // A snapshot the act lambdas capture, so a prompt still open sends the picks it was opened
        // with even if the live list changes.
        List<String> keys = List.copyOf(picked);
        List<String> free = new ArrayList<>();
        // Only picks with no known title count as free; titled picks are left out of the count and
        // of any claim.
        for (String key : keys)
            if (ClientState.titleByKey(key) == null)
                free.add(key);
        if (!free.isEmpty()) {
            lines.text(I18n.m_118938_("polis.ui.land_free", free.size())).act("polis.ui.claim", () -> claim(free, ""));
            // Claiming for a group is offered only when there is a group to bind to; the chosen
            // group id goes on to claim.
            if (!ClientState.boundable().isEmpty())
                lines.act("polis.ui.claim_for_group", () -> screen.chooseGroup("polis.ui.claim_for_group", group -> claim(free, group)));
            // A homestead is offered only for exactly one free pick, sent with an empty group and
            // amount 0.
            if (free.size() == 1)
                lines.act("polis.ui.claim_homestead", () -> screen.sendLand("homestead", free.get(0), "", 0));
        }
        if (title != null && ClientState.belongsOn(title))
            mine(keys, focus, title);
        else if (title != null)
            lines.note(I18n.m_118938_("polis.ui.land_held_by", title.ownerName()));
    }

    private static String describe(int[] chunk, Title title) {
        // Coordinates are the chunk's centre block, chunk × 16 + 8, so chunk (−2, 5) reads as −24,
        // 88.
        String where = I18n.m_118938_("polis.ui.map_chunk", chunk[0] * 16 + 8, chunk[1] * 16 + 8);
        if (title == null)
            return where + " · " + I18n.m_118938_("polis.ui.land_unclaimed");
        StringBuilder out = new StringBuilder(where).append(" · ").append(title.ownerName());
        // Each part is added only when set: an empty parcel name, zero price or debt, or a title
        // that is no way leaves its part out.
        if (!title.parcel().isEmpty())
            out.append(" · ").append(title.parcel());
        if (title.homestead())
            out.append(" · ").append(I18n.m_118938_("polis.ui.land_homestead"));
        if (title.salePrice() > 0)
            out.append(" · ").append(I18n.m_118938_("polis.ui.land_price", Currency.format(title.salePrice())));
        if (title.way())
            out.append(" · ").append(I18n.m_118938_("polis.ui.land_way", Currency.format(title.toll())));
        if (title.debt() > 0)
            out.append(" · ").append(I18n.m_118938_("polis.ui.land_debt", Currency.format(title.debt())));
        return out.toString();
    }

    /** One chunk claims alone; several go as one batch, paid once. */
    private void claim(List<String> keys, String groupId) {
        // One key sends a plain claim with amount 0; two or more go together as claim_batch with
        // the group id.
        if (keys.size() == 1)
            screen.sendLand("claim", keys.get(0), groupId, 0);
        else
            screen.sendLandKeysFor("claim_batch", keys, groupId);
    }

    /** The holder's acts over the picked chunks; release and the charter go by the focus. */
    private void mine(List<String> keys, String focus, Title title) {
        // Price and toll prompts are numeric and fall back to zero through orZero; the raw text
        // goes out with every picked key.
        lines.text(I18n.m_118938_("polis.ui.land_yours"))
            .act("polis.ui.land_price_set", () -> screen.push(new PromptModal("polis.ui.land_price_set", "polis.ui.land_price_amount",
                "polis.ui.land_price_explain", "polis.ui.save", raw -> screen.sendLandKeysAmount("price", keys, raw)).numeric().orZero()))
            .act("polis.ui.land_name", () -> screen.push(new PromptModal("polis.ui.land_name", "polis.ui.land_name_hint",
                "polis.ui.land_name_explain", "polis.ui.save", name -> screen.sendLandKeysNamed("parcel", keys, name)).limit(24)));
        // Each text("") opens an unlabelled row for the acts chained after it.
        lines.text("")
            .act("polis.ui.land_way_set", () -> screen.push(new PromptModal("polis.ui.land_way_set", "polis.ui.land_toll",
                "polis.ui.land_way_explain", "polis.ui.save", raw -> screen.sendLandKeysAmount("way", keys, raw)).numeric().orZero()))
            // A negative toll makes the chunks no way at all.
            .act("polis.ui.land_way_clear", () -> screen.sendLandKeys("way", keys, -1), () -> title.way() ? null
                : Component.m_237115_("polis.ui.land_not_way"));
        // The second lambda returns null to allow an act, or the message shown instead; like
        // clearing the way, paying debt tests the focus title only. Release asks first, then frees
        // only the focus chunk.
        lines.text("")
            .act("polis.ui.land_pay_debt", () -> screen.sendLandKeys("pay_debt", keys, 0), () -> title.debt() > 0 ? null
                : Component.m_237115_("polis.ui.land_no_debt"))
            .act("polis.ui.charter", () -> screen.openCharter(title.owner().toString(), title.ownerName()))
            .danger("polis.ui.land_release", () -> screen.push(new ConfirmModal("polis.ui.land_release",
                Component.m_237115_("polis.ui.land_release_confirm"), "polis.ui.land_release", true,
                () -> screen.sendLand("release", focus, "", 0))
                .titled(I18n.m_118938_("polis.ui.land_release_at", title.blockX(), title.blockZ()))));
    }

    private void pin(int[] chunk) {
        // The pin goes at the chunk's centre block, the same chunk × 16 + 8 that describe shows.
        screen.push(new PinModal("polis.ui.map_pin", "", 0, (name, colour) -> Pins.add(name, chunk[0] * 16 + 8, chunk[1] * 16 + 8, colour)));
    }

    /** The land book: parcels held, arrears and tolls owed, and the pins of this world. */
    private void book() {
        // The player's own id plus each group they may bind to; only tolls whose payer is in this
        // list are shown as owed.
        List<UUID> mine = new ArrayList<>();
        mine.add(ClientState.selfId());
        for (Group group : ClientState.boundable())
            mine.add(group.id());
        List<Title> held = new ArrayList<>();
        for (Title title : ClientState.titles())
            if (ClientState.belongsOn(title))
                held.add(title);
        // Unanswered trespasses come first, before the held parcels.
        trespasses();
        lines.head(I18n.m_118938_("polis.ui.land_held", held.size()));
        for (Parcels.Parcel parcel : Parcels.of(held)) {
            // Pressing a parcel row goes to its deepest title's block in the parcel's dimension.
            Title deepest = parcel.deepest();
            String name = parcel.named() ? parcel.name() : I18n.m_118938_("polis.ui.land_unnamed");
            String line = name + " · " + parcel.holderName() + " · " + I18n.m_118938_("polis.ui.land_chunks", parcel.size())
                + (parcel.price() > 0 ? " · " + I18n.m_118938_("polis.ui.land_price", Currency.format(parcel.price())) : "")
                + (parcel.debt() > 0 ? " · " + I18n.m_118938_("polis.ui.land_debt", Currency.format(parcel.debt())) : "");
            lines.text(line, parcel.debt() > 0 ? RED : InboxPane.TEXT)
                .press(() -> screen.goToPlace(deepest.blockX(), deepest.blockZ(), parcel.dimension()));
            // Paying a parcel's debt sends all of its keys in one pay_debt.
            if (parcel.debt() > 0)
                lines.act("polis.ui.land_pay_debt", () -> screen.sendLandKeys("pay_debt", parcel.keys(), 0));
        }
        // name;chunks;debt;derelict;x;z;spots;dimension
        if (!ClientState.arrears().isEmpty())
            lines.gap().head(I18n.m_118938_("polis.ui.land_arrears"));
        for (String row : ClientState.arrears()) {
            // The limit of −1 keeps trailing empty fields, so a row ending in empties still counts
            // 8 fields; shorter rows are skipped.
            String[] f = row.split(";", -1);
            if (f.length < 8)
                continue;
            // Parsed once, outside the lambdas. The pay payload is dimension;x;z, so x 120 and z
            // −40 send "<dimension>;120;−40".
            int x = (int) InboxPane.parseLong(f[4]), z = (int) InboxPane.parseLong(f[5]);
            lines.text(I18n.m_118938_("polis.ui.land_arrears_row", f[0].isEmpty() ? I18n.m_118938_("polis.ui.land_unnamed") : f[0],
                f[1], Currency.format((int) InboxPane.parseLong(f[2])), f[3]), RED)
                .press(() -> screen.goToPlace(x, z, f[7]))
                .act("polis.ui.pay", () -> screen.sendSimple("pay_land_debt", f[7] + ";" + x + ";" + z));
        }
        // Makes the heading appear once, just before the first debt paid by the player or one of
        // their groups.
        boolean owing = false;
        for (ClientState.Debt debt : ClientState.debts()) {
            if (!mine.contains(debt.payer()))
                continue;
            if (!owing)
                lines.gap().head(I18n.m_118938_("polis.ui.land_tolls_owed"));
            owing = true;
            lines.text(I18n.m_118938_("polis.ui.land_toll_row", debt.holderName(), Currency.format(debt.owed()), debt.chunks()))
                .act("polis.ui.pay", () -> screen.sendSimple("pay_toll", String.valueOf(debt.id())));
        }
        lines.gap().head(I18n.m_118938_("polis.ui.map_pins"));
        if (Pins.here().isEmpty())
            lines.note(I18n.m_118938_("polis.ui.map_no_pins"));
        for (Pins.Pin pin : Pins.here()) {
            // A grave has no name of its own, and Pins.edit leaves graves as they are.
            lines.text((pin.death() ? I18n.m_118938_("polis.ui.map_grave") : pin.name()) + " · " + pin.blockX() + ", " + pin.blockZ(),
                    pin.coloured() ? pin.colour() : InboxPane.TEXT)
                .press(() -> screen.goToPlace(pin.blockX(), pin.blockZ(), pin.dimension()));
            // Graves get no edit act, only removal.
            if (!pin.death())
                lines.act("polis.ui.map_pin_edit", () -> screen.push(new PinModal("polis.ui.map_pin_edit", pin.name(), pin.colour(),
                    (name, colour) -> {
                        Pins.edit(pin, name, colour);
                        screen.rebuild();
                    })));
            // Any pin, grave or not, can be removed; the rebuild drops its row.
            lines.act("polis.ui.map_unpin", () -> {
                Pins.remove(pin);
                screen.rebuild();
            });
        }
    }

    /**
     * Visits on the player's ground not yet answered, which the rail's tally counts: offence rows
     * {@code id;offender;holder;x;z;minutes;deepest;marks;settled;h|o;offenderId;...}.
     */
    private void trespasses() {
        boolean any = false;
        for (String row : ClientState.offences()) {
            String[] f = row.split(";", -1);
            // Skips rows shorter than 11 fields, rows whose field 9 is not "h", and rows
            // CourtPane.on reports set at field 8.
            if (f.length < 11 || !f[9].equals("h") || CourtPane.on(f, 8))
                continue;
            if (!any)
                lines.head(I18n.m_118938_("polis.ui.court_trespasses"));
            any = true;
            String offender = f[1], accused = f[10];
            int x = (int) InboxPane.parseLong(f[3]), z = (int) InboxPane.parseLong(f[4]);
            // The row shows offender, holder, minutes and marks; the case is filed against field
            // 10, not the shown name.
            lines.text(I18n.m_118938_("polis.ui.court_trespass", offender, f[2], f[5], f[7]), RED)
                .press(() -> screen.goToPlace(x, z, ClientState.dimension()))
                .act("polis.ui.file_case", () -> screen.confirmComplaint(offender, () -> screen.sendSimple("case_file", accused)));
        }
        if (any)
            lines.gap();
    }

    @Override
    void draw(Gfx graphics, int mouseX, int mouseY) {
        if (map != null)
            drawMap(graphics);
        lines.draw(graphics, font(), mouseX, mouseY);
    }

    /** The ground and its wash, then the picks, the overlay, the pins and the player over them. */
    private void drawMap(Gfx graphics) {
        camera.frame(map, map);
        graphics.fill(map.x(), map.y(), map.right(), map.bottom(), 0xFF0E0E0D);
        // The scissor clips everything after it to the map, so outlines and dots near the edge are
        // cut there.
        graphics.enableScissor(map.x(), map.y(), map.right(), map.bottom());
        canvas.draw(graphics, camera);
        // An overlay from another dimension stays set but is not drawn.
        if (overlay != null && overlay.dimension().equals(ClientState.dimension()))
            for (int[] chunk : overlay.chunks())
                outline(graphics, camera.cellOf(chunk[0], chunk[1]), 0xFF7CC7EF);
        for (String key : picked) {
            int[] chunk = Title.chunkOf(key);
            // A key chunkOf cannot read gives null and is skipped.
            if (chunk != null)
                outline(graphics, camera.cellOf(chunk[0], chunk[1]), BRASS);
        }
        for (Pins.Pin pin : Pins.here())
            dot(graphics, camera.screenX(pin.blockX()), camera.screenY(pin.blockZ()), pin.coloured() ? pin.colour() : 0xFFF2EFE6);
        // The player's dot is drawn last, over the pins and outlines.
        dot(graphics, camera.screenX(ClientState.blockX()), camera.screenY(ClientState.blockZ()), 0xFFFFFFFF);
        graphics.disableScissor();
    }

    private static void outline(Gfx graphics, Rect cell, int colour) {
        // A null cell is skipped.
        if (cell != null)
            graphics.outline(cell.x(), cell.y(), cell.width(), cell.height(), colour);
    }

    private static void dot(Gfx graphics, double x, double y, int colour) {
        // A 4×4 black square under a 2×2 coloured one gives a dark rim: centre (50, 30) fills
        // 48–52 then 49–51.
        int px = (int) Math.round(x), py = (int) Math.round(y);
        graphics.fill(px - 2, py - 2, px + 2, py + 2, 0xFF000000);
        graphics.fill(px - 1, py - 1, px + 1, py + 1, colour);
    }

    @Override
    boolean click(int mouseX, int mouseY, int button) {
        // Only a left press inside the map starts a press; any other click goes to the sheet.
        if (map != null && button == 0 && map.contains(mouseX, mouseY)) {
            pressed = true;
            pressX = mouseX;
            pressY = mouseY;
            dragged = 0;
            return true;
        }
        return lines.click(screen, mouseX, mouseY);
    }

    @Override
    boolean drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!pressed)
            return false;
        // Motion is summed as |dx| + |dy| over every drag event, so a wobble back to the start
        // still counts; the camera pans on each event.
        dragged += Math.abs(dragX) + Math.abs(dragY);
        camera.dragBy(dragX, dragY);
        return true;
    }

    /** A press that did not drag picks the chunk under it, or unpicks it. */
    @Override
    void release(int button) {
        if (!pressed)
            return;
        pressed = false;
        // More than 2 pixels of motion makes this a drag that has already panned; moves of 1 and
        // 1.5 total 2.5 and pick nothing.
        if (dragged > CLICK_SLOP)
            return;
        // The chunk is taken at the press point, not where the button was released.
        String key = Title.key(ClientState.dimension(), camera.chunkAtX(pressX), camera.chunkAtZ(pressY));
        // remove returns true when the key was picked, so the same click unpicks it; otherwise it
        // is added as the new focus.
        if (!picked.remove(key))
            picked.add(key);
        screen.rebuild();
    }

    @Override
    boolean scroll(double mouseX, double mouseY, double amount) {
        // Over the map the wheel zooms about the cursor; elsewhere it scrolls the sheet.
        if (map != null && map.contains(mouseX, mouseY)) {
            camera.zoomBy((float) amount, mouseX, mouseY);
            return true;
        }
        return lines.scroll(screen, mouseX, mouseY, amount);
    }

    @Override
    boolean back() {
        // Back first closes a stay open in the log, then clears picks on the map; false means this
        // pane did not use it.
        if (face == Face.LOG && SessionView.showing()) {
            SessionView.close();
            screen.rebuild();
            return true;
        }
        if (face != Face.MAP || picked.isEmpty())
            return false;
        picked.clear();
        screen.rebuild();
        return true;
    }

    @Override
    void leave() {
        // A press still held is dropped, so a later release picks nothing.
        pressed = false;
        lines.top();
    }

    @Override
    void closed() {
        canvas.close();
    }

    @Override
    long dataRevision() {
        // Adding both revisions gives one number that moves when either the client state or the
        // pins change.
        return ClientState.revision() + Pins.revision();
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.LAND;
    }
}
