package net.lordedex.client.screen;

import java.time.LocalDate;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.law.OffenceKind;
import net.lordedex.net.PolisPayloads;
import net.lordedex.post.Link;
import net.lordedex.watch.LogRows;

import static net.lordedex.client.screen.InboxPane.MUTED;

/**
 * The land log, the face of the land pane that reads what happened on the ground. Every holder
 * reads the day book of their own ground; an operator may also search the stays of a person by
 * day ({@code log_sessions} with {@code person;from;to;start}, times in seconds, an empty person
 * for everyone, start the index of the first stay wanted) and the history of one block
 * ({@code block_history} with {@code dimension;x;y;z}), and open a stay in {@link SessionView}.
 */
final class LogView {

    /** Whose stays are searched (null for everyone), on which day, from which stay on. */
    private static UUID person;
    private static String personName = "";
    private static LocalDate day;
    private static int start;
    /** The block asked about, as sent, or null. */
    private static String block;
    /** The screen the current question was asked on, so each menu asks afresh. */
    private static PolisScreen askedOn;
    /**
     * The day book's own asked-on screen, so it is fetched once per screen apart from the stays.
     */
    private static PolisScreen bookOn;

    private LogView() {}

    static void showBlock(String dimension, int x, int y, int z) {
        block = dimension + ";" + x + ";" + y + ";" + z;
        // A stay shown is closed, and clearing askedOn makes the next fill ask the server again.
        SessionView.close();
        askedOn = null;
    }

    static void showPerson(UUID who, String name, LocalDate on) {
        // A null person searches everyone.
        person = who;
        personName = name;
        day = on;
        start = 0;
        block = null;
        SessionView.close();
        askedOn = null;
    }

    private static String query() {
        // From the day's start to one second before the next day's start, an inclusive range.
        LocalDate shown = day == null ? LogText.today() : day;
        return (person == null ? "" : person.toString()) + ";" + LogText.startOf(shown) + ";"
            + (LogText.startOf(shown.plusDays(1)) - 1) + ";" + start;
    }

    static void fill(InboxPane.Lines lines, PolisScreen screen) {
        PolisPayloads.LogAccess access = ClientState.logAccess();
        // With no access, or no right to investigate, only the day book shows.
        if (access == null || !access.investigate()) {
            dayBook(lines, screen);
            return;
        }
        if (SessionView.showing()) {
            SessionView.fill(lines, screen);
            return;
        }
        // Asks once per screen; rebuilds in between reuse the answer, and clearing askedOn asks
        // anew.
        if (askedOn != screen) {
            askedOn = screen;
            if (block != null)
                screen.sendSimple("block_history", block);
            else
                screen.sendSimple("log_sessions", query());
        }
        if (block != null)
            blockHistory(lines, screen);
        else
            sessions(lines, screen);
        lines.gap();
        dayBook(lines, screen);
    }

    /** The stays found for the person and day, each a card that opens the stay. */
    private static void sessions(InboxPane.Lines lines, PolisScreen screen) {
        LocalDate shown = day == null ? LogText.today() : day;
        lines.head(I18n.m_118938_("polis.ui.log_stays", person == null ? I18n.m_118938_("polis.ui.log_everyone") : personName,
            LogText.heading(shown)));
        lines.text("").act("polis.ui.log_day_before", () -> step(screen, -1))
            .act("polis.ui.log_day_after", () -> step(screen, 1));
        if (person != null)
            lines.act("polis.ui.log_everyone", () -> {
                showPerson(null, "", day);
                screen.rebuild();
            });
        PolisPayloads.LogSessions found = ClientState.logSessions();
        // An answer to another question (other person, day or start) is not shown until the
        // matching one arrives.
        if (found == null || !found.query().equals(query())) {
            lines.note(I18n.m_118938_("polis.ui.log_asking"));
            return;
        }
        if (!found.mayRead()) {
            lines.note(I18n.m_118938_("polis.ui.log_refused"));
            return;
        }
        lines.note(I18n.m_118938_("polis.ui.log_found", found.total()));
        for (String row : found.sessions()) {
            LogRows.Stay stay = LogRows.stay(row);
            if (stay == null)
                continue;
            SessionCard.Card card = SessionCard.of(stay);
            lines.art(SessionCard.HEIGHT + SessionCard.GAP, (graphics, at, mouseX, mouseY) -> SessionCard.draw(graphics,
                screen.font(), at.withHeight(SessionCard.HEIGHT), card, at.contains(mouseX, mouseY) ? 1F : 0F, false, mouseX, mouseY))
                .press(() -> {
                    SessionView.show(stay.id());
                    screen.rebuild();
                });
        }
        // A negative next means there are no more stays.
        if (found.next() >= 0)
            lines.text("").act("polis.ui.log_more", () -> {
                // The query carries start, so paging replaces the list with the next page rather
                // than adding to it.
                start = found.next();
                askedOn = null;
                screen.rebuild();
            });
    }

    private static void step(PolisScreen screen, int days) {
        // Moving a day searches from the first stay again.
        day = (day == null ? LogText.today() : day).plusDays(days);
        start = 0;
        askedOn = null;
        screen.rebuild();
    }

    /** What the log holds about one block, and what it came to. */
    private static void blockHistory(InboxPane.Lines lines, PolisScreen screen) {
        lines.head(I18n.m_118938_("polis.ui.log_block", block.replace(';', ' ')));
        lines.text("").act("polis.ui.log_stays_instead", () -> {
            block = null;
            askedOn = null;
            screen.rebuild();
        });
        PolisPayloads.BlockHistory history = ClientState.blockHistory();
        // A block is only asked about as the menu opens, and the log is forgotten then, so any
        // history held is this block's.
        if (history == null) {
            lines.note(I18n.m_118938_("polis.ui.log_asking"));
            return;
        }
        if (!history.mayRead()) {
            lines.note(I18n.m_118938_("polis.ui.log_refused"));
            return;
        }
        if (history.rows().isEmpty())
            lines.note(I18n.m_118938_("polis.ui.log_nothing"));
        for (String row : history.rows())
            event(lines, row);
        if (!history.net().isEmpty())
            lines.gap().note(I18n.m_118938_("polis.ui.log_net"));
        for (String row : history.net())
            event(lines, row);
    }

    private static void event(InboxPane.Lines lines, String row) {
        Journal.Event event = Journal.read(row);
        lines.text((event.at() > 0 ? LogText.clock(event.at()) + "  " : "") + event.text(), event.kind().colour());
    }

    /**
     * The day book: acts on the reader's own ground over the last days, newest first, as
     * {@code at;actorLabel;kind;x;y;z;what;amount;holderName;dimension;actorKind;actorType;personName;flags;seq}.
     */
    private static void dayBook(InboxPane.Lines lines, PolisScreen screen) {
        lines.head(I18n.m_118938_("polis.ui.day_book"));
        if (bookOn != screen) {
            bookOn = screen;
            screen.sendSimple("day_book", "");
        }
        ClientState.Sheet book = ClientState.dayBook();
        if (book == null) {
            lines.note(I18n.m_118938_("polis.ui.log_asking"));
            return;
        }
        if (!book.mayRead()) {
            lines.note(I18n.m_118938_("polis.ui.log_refused"));
            return;
        }
        if (book.rows().isEmpty())
            lines.note(I18n.m_118938_("polis.ui.day_book_empty"));
        LocalDate heading = null;
        for (String row : book.rows()) {
            String[] f = row.split(";", -1);
            // Rows with fewer than 13 fields are skipped; the fields after them are not needed.
            if (f.length < 13)
                continue;
            long at = InboxPane.parseLong(f[0]);
            // Rows come newest first, so a heading is written each time the day changes, including
            // before the first row.
            if (!LogText.day(at).equals(heading)) {
                heading = LogText.day(at);
                lines.note(LogText.heading(heading));
            }
            String act = f[2];
            try {
                // An unknown kind makes valueOf throw, and the raw field stays as the act.
                act = LogText.act(OffenceKind.valueOf(f[2]), f[6]);
            } catch (IllegalArgumentException unknown) {
                // a kind this client does not know reads as its name
            }
            lines.text(LogText.clock(at) + "  " + LogText.doerOfKey(f[1], f[12]) + " · " + act + " ×" + f[7] + " · " + f[8])
                .link(Link.plot((int) InboxPane.parseLong(f[3]), (int) InboxPane.parseLong(f[5]), f[9]));
        }
        if (book.dropped() > 0)
            lines.text(I18n.m_118938_("polis.ui.day_book_more", book.dropped()), MUTED);
    }
}
