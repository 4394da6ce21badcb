package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;
import net.lordedex.ledger.Contract;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * The inbox: what waits on the player (vouch offers, invitations, contract duties), then the
 * notes the server filed, newest first. Opening it asks for the page and marks it read.
 */
final class InboxPane extends LinesPane {

    static final int TEXT = 0xFFF2EFE6;
    static final int MUTED = 0xFF8F8A7F;
    static final int BRASS = 0xFFF6B45C;
    static final int RED = 0xFFD4644F;
    static final int GREEN = 0xFF5ED3AE;

    /** Whether this visit asked for the page yet, and the unread count it asked at. */
    private boolean asked;
    private int unreadAsked;

    @Override
    void build(Rect area) {
        content = area;
        // A fresh note while the pane is open is fetched too; reading it here marks it read.
        if (!asked || ClientState.unread() != unreadAsked) {
            asked = true;
            unreadAsked = ClientState.unread();
            screen.sendSimple("inbox", "");
            // inbox_seen is sent only when something was unread at the time of asking.
            if (unreadAsked > 0)
                screen.sendSimple("inbox_seen", "");
        }
        lines.clear();
        waiting();
        notes();
        lines.build(screen, area);
    }

    /** Offers and duties that need an answer from the player. */
    private void waiting() {
        TrustProfile self = ClientState.self();
        Map<UUID, String> offers = self == null ? Map.of() : self.vouchOffers();
        List<Contract> duties = new ArrayList<>();
        for (Contract contract : ClientState.mine())
            if (Duty.of(contract).pending())
                duties.add(contract);
        // Open cases where the player sits and has not voted: 7 state, 13 mayJudge, 14 votedByMe.
        List<String[]> votes = new ArrayList<>();
        for (String row : ClientState.cases()) {
            String[] f = row.split(";", -1);
            // The -1 limit keeps trailing empty fields, so the indices stay fixed. The length
            // check guarantees that field 14 exists.
            if (f.length > 14 && f[7].equals("OPEN") && CourtPane.on(f, 13) && !CourtPane.on(f, 14))
                votes.add(f);
        }
        // With nothing waiting, the section and its heading are left out altogether.
        if (offers.isEmpty() && ClientState.invitations().isEmpty() && duties.isEmpty() && votes.isEmpty())
            return;
        lines.head(I18n.m_118938_("polis.ui.inbox_waiting"));
        vouchOffers(lines, screen, offers);
        for (ClientState.Invitation invite : ClientState.invitations())
            lines.text(I18n.m_118938_("polis.ui.invited_to", invite.name()), BRASS).link(Link.group(invite.group()));
        for (Contract contract : duties) {
            Duty duty = Duty.of(contract);
            lines.text(contract.title() + " · " + duty.text(), duty.colour()).link(Link.contract(contract.id()));
        }
        for (String[] f : votes)
            lines.text(I18n.m_118938_("polis.ui.inbox_case_vote", f[0], f[1], f[2]), BRASS).link(Link.complaint(parseLong(f[0])));
        lines.gap();
    }

    /** The filed notes: {@code at;key;link;grave;count;token...}. */
    private void notes() {
        if (!ClientState.inboxHeard()) {
            lines.note(I18n.m_118938_("polis.ui.inbox_asking"));
            return;
        }
        List<String> entries = ClientState.inbox();
        lines.head(I18n.m_118938_("polis.ui.inbox_notes"));
        if (entries.isEmpty())
            lines.note(I18n.m_118938_("polis.ui.inbox_empty"));
        for (String row : entries) {
            String[] f = row.split(";", -1);
            // Rows with fewer than the five fixed fields are skipped.
            if (f.length < 5)
                continue;
            long at = parseLong(f[0]);
            // Tokens from field 5 on become the translation arguments. A row of exactly five
            // fields gives an empty array.
            Object[] args = Arrays.copyOfRange(f, 5, f.length, Object[].class);
            int count = (int) parseLong(f[4]);
            // A note repeated n times shows as one row with ×n, and only when n is above 1.
            String text = I18n.m_118938_(f[1], args) + (count > 1 ? " ×" + count : "");
            // Notes since the page was last read stand out; grave ones in red.
            int colour = f[3].equals("1") ? RED : at > ClientState.seenAt() ? BRASS : TEXT;
            lines.text(screen.ago(at) + "  " + text, colour).link(f[2]);
        }
        if (ClientState.dropped() > 0)
            lines.note(I18n.m_118938_("polis.ui.inbox_dropped", ClientState.dropped()));
    }

    /** An offer to vouch for the player per row, each to accept or decline. */
    static void vouchOffers(Lines lines, PolisScreen screen, Map<UUID, String> offers) {
        for (Map.Entry<UUID, String> offer : offers.entrySet()) {
            String voucher = offer.getValue();
            // The voucher's name, not the key of the map entry, is what accept and decline send.
            lines.text(I18n.m_118938_("polis.ui.vouch_offer", voucher), BRASS).link(Link.player(offer.getKey()))
                .act("polis.ui.vouch_accept", () -> screen.sendSimple("vouch_accept", voucher))
                .act("polis.ui.vouch_decline", () -> screen.sendSimple("vouch_decline", voucher));
        }
    }

    static long parseLong(String raw) {
        try {
            // Unparsable text gives 0, so a bad row still shows, with 0 as its number.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    @Override
    void leave() {
        // Forgetting the ask makes the next visit fetch the page again.
        asked = false;
        super.leave();
    }

    /**
     * The plain sheet the panes without a layout of their own are drawn on: rows of text, each
     * with its buttons at the right, a row following its link when clicked, scrolled as a whole.
     * The pane fills it afresh in every build, from what {@link ClientState} holds.
     */
    static final class Lines {
        /**
         * A plain row is 12 px and a row with buttons is 17 px. Headings add 4 px to either.
         */
        static final int ROW = 12;
        static final int ACT_ROW = 17;

        /** Paints a block the sheet only places. */
        interface Painter {
            void paint(Gfx graphics, Rect at, int mouseX, int mouseY);
        }

        private record Act(String key, Runnable run, Supplier<Component> why, PolisButton.Style style) {}

        private static final class Line {
            String text = "";
            int colour = TEXT;
            boolean wrap;
            boolean heading;
            /**
             * A height of 0 means build() works it out. gap and art set theirs in advance.
             */
            int height;
            String link;
            Runnable press;
            Painter art;
            final List<Act> acts = new ArrayList<>();
            Rect at;
        }

        private final List<Line> lines = new ArrayList<>();
        private int scrolled;
        private Rect area = new Rect(0, 0, 0, 0);

        void clear() {
            lines.clear();
        }

        /** Back to the top, for the next visit. */
        void top() {
            scrolled = 0;
        }

        private Lines add(String text, int colour) {
            Line line = new Line();
            line.text = text == null ? "" : text;
            line.colour = colour;
            lines.add(line);
            return this;
        }

        private Line last() {
            return lines.get(lines.size() - 1);
        }

        Lines text(String text) {
            return add(text, TEXT);
        }

        Lines text(String text, int colour) {
            return add(text, colour);
        }

        Lines note(String text) {
            return add(text, MUTED);
        }

        Lines head(String text) {
            add(text, BRASS);
            last().heading = true;
            return this;
        }

        /** A paragraph, wrapped to the width it is built at. */
        Lines para(String text) {
            add(text, TEXT);
            last().wrap = true;
            return this;
        }

        Lines gap() {
            add("", TEXT);
            last().height = 6;
            return this;
        }

        /** A block of its own height, drawn by the pane. */
        Lines art(int height, Painter painter) {
            add("", TEXT);
            last().height = height;
            last().art = painter;
            return this;
        }

        /** Clicking the last row follows this link. */
        Lines link(String link) {
            // An empty link becomes null, so the row is not treated as clickable.
            last().link = link == null || link.isEmpty() ? null : link;
            return this;
        }

        /** Clicking the last row runs this. */
        Lines press(Runnable run) {
            last().press = run;
            return this;
        }

        Lines act(String key, Runnable run) {
            return act(key, run, () -> null);
        }

        /** A button on the last row, disabled while {@code why} gives a reason. */
        Lines act(String key, Runnable run, Supplier<Component> why) {
            last().acts.add(new Act(key, run, why, PolisButton.Style.SECONDARY));
            return this;
        }

        Lines danger(String key, Runnable run) {
            last().acts.add(new Act(key, run, () -> null, PolisButton.Style.DANGER));
            return this;
        }

        /** Lays the rows out from the scroll offset and adds the buttons of every row wholly shown. */
        void build(PolisScreen screen, Rect into) {
            area = into;
            Font font = screen.font();
            List<Line> laid = new ArrayList<>();
            for (Line line : lines) {
                if (!line.wrap) {
                    laid.add(line);
                    continue;
                }
                // Wrapped parts carry only text and colour. Buttons, links and press actions on a
                // para row are dropped here.
                for (String part : Ui.wrap(font, line.text, into.width(), 64)) {
                    Line one = new Line();
                    one.text = part;
                    one.colour = line.colour;
                    laid.add(one);
                }
            }
            // The list now holds the laid rows, whose wrap is false, so a second build without
            // clear() wraps nothing again.
            lines.clear();
            lines.addAll(laid);
            int total = 0;
            for (Line line : lines) {
                if (line.height == 0)
                    line.height = (line.acts.isEmpty() ? ROW : ACT_ROW) + (line.heading ? 4 : 0);
                total += line.height;
            }
            // The offset is clamped to the content. With 300 px of rows in a 200 px sheet, it
            // stays within 0..100, and it is 0 when everything fits.
            scrolled = Math.max(0, Math.min(scrolled, total - into.height()));
            int y = into.y() - scrolled;
            for (Line line : lines) {
                line.at = new Rect(into.x(), y, into.width(), line.height);
                y += line.height;
                // Buttons are added only for rows wholly inside the sheet. Partly shown rows get
                // none.
                if (line.acts.isEmpty() || line.at.y() < into.y() || line.at.bottom() > into.bottom())
                    continue;
                int right = into.right();
                // Buttons are placed from the right edge leftward with 3 px between them, so the
                // last act added sits rightmost.
                for (int i = line.acts.size() - 1; i >= 0; i--) {
                    Act act = line.acts.get(i);
                    String label = I18n.m_118938_(act.key());
                    // A label's full width is used unless the remaining room is smaller. The room
                    // used as that cap never goes below 20.
                    int width = Math.min(Ui.buttonWidth(font, label), Math.max(20, right - into.x()));
                    right -= width;
                    screen.addWidget(new PolisButton(new Rect(right, line.at.y() + 1, width, ACT_ROW - 3),
                        Component.m_237115_(act.key()), act.style(), act.run()).enabledWhen(act.why()));
                    right -= 3;
                }
            }
        }

        /** Paints the rows the last build placed, clipped to the sheet. */
        void draw(Gfx graphics, Font font, int mouseX, int mouseY) {
            graphics.enableScissor(area.x(), area.y(), area.right(), area.bottom());
            for (Line line : lines) {
                Rect at = line.at;
                // Rows wholly outside are skipped, and the scissor clips those that are partly
                // shown.
                if (at == null || at.bottom() <= area.y() || at.y() >= area.bottom())
                    continue;
                if (line.art != null) {
                    line.art.paint(graphics, at, mouseX, mouseY);
                    continue;
                }
                if (line.text.isEmpty())
                    continue;
                int room = at.width();
                if (!line.acts.isEmpty())
                    for (Act act : line.acts)
                        room -= Ui.buttonWidth(font, I18n.m_118938_(act.key())) + 3;
                boolean live = line.link != null || line.press != null;
                int colour = live && at.contains(mouseX, mouseY) ? 0xFFFFFFFF : line.colour;
                int textY = at.y() + (line.heading ? 5 : 1) + (line.acts.isEmpty() ? 0 : 3);
                graphics.text(font, Ui.clip(font, line.text, Math.max(0, room - 3)), at.x(), textY, colour);
            }
            graphics.disableScissor();
        }

        boolean click(PolisScreen screen, int mouseX, int mouseY) {
            if (!area.contains(mouseX, mouseY))
                return false;
            for (Line line : lines) {
                if (line.at == null || !line.at.contains(mouseX, mouseY))
                    continue;
                // A press action wins over a link. The first row under the mouse decides, even if
                // it has neither.
                if (line.press != null) {
                    line.press.run();
                    return true;
                }
                return line.link != null && screen.follow(line.link);
            }
            return false;
        }

        boolean scroll(PolisScreen screen, double mouseX, double mouseY, double amount) {
            if (!area.contains(mouseX, mouseY))
                return false;
            int was = scrolled;
            // A positive amount moves toward the top. One notch is 3 rows, or 36 px. The lower end
            // is clamped to 0 here and the upper end when build() runs.
            scrolled = Math.max(0, scrolled - (int) Math.round(amount * ROW * 3));
            if (scrolled != was)
                screen.rebuild();
            // The scroll is consumed whenever the mouse is over the sheet, even when the offset
            // did not change.
            return true;
        }
    }
}
