/*
 * Offers names in a modal list filtered by the typed query, and hands the chosen name as a string
 * to the caller's consumer. The static builders gather candidates from the tab list, the client's
 * trust profiles and its groups, keep one entry per name ignoring case, and sort them by name. The
 * modal then shows the entries whose name holds the query. A pick, whether by row click, by Enter
 * with a single match, or by the typed text when allowTyped was called, goes through answer, which
 * pops the modal before the consumer runs.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.group.Group;
import net.lordedex.ledger.Contract;
import net.lordedex.reputation.TrustProfile;

/**
 * Picks a person or a group by name from a filtered list; with {@link #allowTyped} a name typed
 * into the filter can be used as it stands.
 */
final class NamePickerModal extends PickerModal<NamePickerModal.Entry> {

    /** One name to pick: a player (with their id when known) or a group. */
    record Entry(String name, UUID id, boolean group) {
    }

    private final String titleKey;
    private final List<Entry> options;
    private final Consumer<String> onName;
    /**
     * Read by footerKeys and compose, so allowTyped must be called before the modal is laid out
     * and built.
     */
    private boolean typedAllowed;

    NamePickerModal(String titleKey, List<Entry> options, Consumer<String> onName) {
        this.titleKey = titleKey;
        this.options = options;
        this.onName = onName;
    }

    /** A name typed into the filter may be used even when no entry matches it. */
    NamePickerModal allowTyped() {
        // Returning the modal itself lets a caller chain this onto the constructor.
        this.typedAllowed = true;
        return this;
    }

    // ── the lists callers offer ───────────────────────────────────────────────────────────────

    /** Players on the server now, by the tab list; yourself only when asked for. */
    static List<Entry> online(boolean includeSelf) {
        Map<String, Entry> found = new LinkedHashMap<>();
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        UUID me = ClientState.selfId();
        // With no connection the list comes back empty.
        if (connection != null) {
            for (PlayerInfo player : connection.m_105142_()) {
                UUID id = player.m_105312_().getId();
                // The tab list includes the local player, so it is skipped by id unless asked for.
                if (!includeSelf && id.equals(me)) continue;
                put(found, new Entry(player.m_105312_().getName(), id, false));
            }
        }
        return sorted(found);
    }

    /** Everyone the client knows of: profiles and players online, and the groups when asked. */
    static List<Entry> everyone(boolean withGroups) {
        Map<String, Entry> found = new LinkedHashMap<>();
        // Online players go in first, so their entry, with its tab-list id, wins over a profile or
        // group that has the same name.
        for (Entry entry : online(false)) put(found, entry);
        UUID me = ClientState.selfId();
        for (TrustProfile profile : ClientState.profiles()) {
            if (profile.player() != null && !profile.player().equals(me)) put(found, new Entry(profile.name(), profile.player(), false));
        }
        // A group whose name is already taken by a player, in any case, is dropped by put.
        if (withGroups) for (Group group : ClientState.groups()) put(found, new Entry(group.name(), group.id(), true));
        return sorted(found);
    }

    static List<Entry> onlineAndGroups() {
        Map<String, Entry> found = new LinkedHashMap<>();
        for (Entry entry : online(false)) put(found, entry);
        for (Group group : ClientState.groups()) put(found, new Entry(group.name(), group.id(), true));
        return sorted(found);
    }

    /** The parties to a contract. */
    static List<Entry> parties(Contract contract) {
        // These entries are taken as the contract gives them, without the merging by name or the
        // sorting the other lists get. An id is marked as a group when the client knows a group
        // with it.
        List<Entry> entries = new ArrayList<>();
        contract.parties().forEach((id, name) -> entries.add(new Entry(name, id, ClientState.groupById(id) != null)));
        return entries;
    }

    /** Whom money can be sent to: everyone known, groups included. */
    static List<Entry> payees() {
        return everyone(true);
    }

    private static void put(Map<String, Entry> found, Entry entry) {
        // Entries without a name are skipped. putIfAbsent keeps the earlier of two names that
        // differ only in case: "alpha" then "ALPHA" leaves "alpha".
        if (entry.name() != null && !entry.name().isEmpty()) found.putIfAbsent(entry.name().toLowerCase(Locale.ROOT), entry);
    }

    private static List<Entry> sorted(Map<String, Entry> found) {
        List<Entry> list = new ArrayList<>(found.values());
        list.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return list;
    }

    // ── the modal ─────────────────────────────────────────────────────────────────────────────

    @Override
    public String titleKey() {
        return titleKey;
    }

    @Override
    protected String[] footerKeys() {
        // The order matters: compose puts Cancel in the last cell and Use typed in the first, and
        // the cells read left to right in this order.
        return typedAllowed ? new String[] {"polis.ui.use_typed", "polis.ui.cancel"} : new String[] {"polis.ui.cancel"};
    }

    @Override
    List<Entry> shown() {
        String needle = query.value().trim().toLowerCase(Locale.ROOT);
        // An empty query returns the options list itself, not a copy.
        if (needle.isEmpty()) return options;
        List<Entry> out = new ArrayList<>();
        for (Entry entry : options) {
            if (entry.name().toLowerCase(Locale.ROOT).contains(needle)) out.add(entry);
        }
        return out;
    }

    @Override
    protected void compose(Consumer<AbstractWidget> add, Font font) {
        composeList(add, font, "polis.ui.hint_name");
        Rect[] cells = footerCells(font);
        // Cancel takes the last cell in both layouts, so it always sits rightmost.
        add.accept(new PolisButton(cells[cells.length - 1], Component.m_237115_("polis.ui.cancel"), PolisButton.Style.GHOST, () -> host.pop()));
        if (typedAllowed) {
            // The button is disabled while the query is blank, and the why_empty text gives the
            // reason.
            add.accept(new PolisButton(cells[0], Component.m_237115_("polis.ui.use_typed"), PolisButton.Style.PRIMARY,
                    this::useTyped).enabledWhen(() -> query.value().isBlank() ? Component.m_237115_("polis.ui.why_empty") : null));
        }
        // On Enter, a single match is picked even if its name is only partly typed. With several
        // or no matches, Enter uses the typed text when that is allowed; otherwise it does
        // nothing.
        primary(() -> {
            List<Entry> matches = shown();
            if (matches.size() == 1) pick(matches.get(0).name());
            else if (typedAllowed) useTyped();
        });
    }

    private void useTyped() {
        // Enter can reach this with a blank query, so blank text is ignored here as well; strip
        // drops the spaces around the name.
        if (!query.value().isBlank()) pick(query.value().strip());
    }

    private void pick(String name) {
        // answer pops the modal first and ignores any later pick.
        answer(() -> onName.accept(name));
    }

    @Override
    void chosen(Entry entry) {
        pick(entry.name());
    }

    @Override
    String noneKey() {
        return typedAllowed ? "polis.ui.names_none_typed" : "polis.ui.names_none";
    }

    @Override
    void drawRow(Gfx graphics, Font font, Rect line, Entry entry) {
        // Centres the 14-pixel face vertically in the row.
        int faceY = line.y() + (ROW_H - Avatar.outer(14)) / 2;
        if (entry.group()) {
            // Groups have no face, so they get a plate showing the upper-cased first letter of the
            // name.
            Skin.plate(graphics, new Rect(line.x() + 3, faceY, Avatar.outer(14), Avatar.outer(14)));
            graphics.centeredText(font, entry.name().substring(0, 1).toUpperCase(Locale.ROOT), line.x() + 3 + Avatar.outer(14) / 2,
                    faceY + 4, 0xFFF6B45C);
        } else {
            Avatar.draw(graphics, entry.id(), entry.name(), line.x() + 3, faceY, 14, entry.id() != null && Faces.online(entry.id()));
        }
        int textX = line.x() + 3 + Avatar.outer(14) + 5;
        String note = entry.group() ? I18n.m_118938_("polis.ui.payee_group") : "";
        // The note's width plus a gap is held back, so a long name is fitted to end before the
        // group note.
        int noteW = note.isEmpty() ? 0 : font.m_92895_(note) + 6;
        Ui.fitted(graphics, font, entry.name(), textX, line.y() + 6, line.right() - 6 - noteW - textX, 0xFFF2EFE6);
        if (!note.isEmpty()) graphics.text(font, note, line.right() - 6 - font.m_92895_(note), line.y() + 6, 0xFF8F8A7F);
    }
}
