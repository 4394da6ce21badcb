package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.client.ClientState;

import static net.lordedex.client.screen.CourtPane.at;
import static net.lordedex.client.screen.CourtPane.on;
import static net.lordedex.client.screen.InboxPane.BRASS;

/**
 * The council: the bench that judges and the reapers who hunt, each with its seats and the ballot
 * for the next term. A roll is the server's {@code rollFor}: a {@code term;...} row, then
 * {@code seat;uuid;name;isMe;caught;repeats;seatedSince;termsServed;cast;missed} rows, then
 * {@code who;uuid;name;tally;seated;backedByMe;isMe} rows in counting order.
 */
final class CouncilPane extends LinesPane {

    /** Opens on the bench's ballot, at the top of the pane. */
    void showBallot() {
        lines.top();
    }

    @Override
    void build(Rect area) {
        content = area;
        lines.clear();
        roll(ClientState.bench(), "bench", false);
        lines.gap();
        roll(ClientState.reapers(), "reaper", true);
        lines.build(screen, area);
    }

    /** One body's roll: the term, the seats, then the ballot with stand and vote. */
    private void roll(List<String> rows, String body, boolean hunting) {
        lines.head(I18n.m_118938_("polis.ui." + body + "_roll"));
        String[] term = null;
        boolean standing = false;
        // A first pass finds the term row and whether the player already stands, before anything
        // is drawn.
        for (String row : rows) {
            String[] f = row.split(";", -1);
            if (f[0].equals("term"))
                term = f;
            // Field 6 is isMe on a who row: the player is already on the ballot, so the stand
            // button is left out.
            if (f[0].equals("who") && on(f, 6))
                standing = true;
        }
        // Without a term row the rest has nothing to read, so only a waiting note is shown.
        if (term == null) {
            lines.note(I18n.m_118938_("polis.ui.council_asking"));
            return;
        }
        // term;term;seatsFilled;hoursLeft;seatsWanted;floor;termEndsAt;mayVote
        lines.text(I18n.m_118938_("polis.ui.council_term", at(term, 1), at(term, 2), at(term, 4), at(term, 3)));
        boolean mayVote = on(term, 7);
        for (String row : rows) {
            String[] f = row.split(";", -1);
            if (!f[0].equals("seat"))
                continue;
            // Reapers show caught and repeats; the bench shows votes cast and missed.
            String record = hunting ? I18n.m_118938_("polis.ui.council_seat_hunt", at(f, 4), at(f, 5))
                : I18n.m_118938_("polis.ui.council_seat_bench", at(f, 8), at(f, 9));
            // The player's own seat (field 3, isMe) shows in brass.
            lines.text(at(f, 2) + " · " + I18n.m_118938_("polis.ui.council_terms", at(f, 7)) + " · " + record,
                on(f, 3) ? BRASS : InboxPane.TEXT).link("player:" + at(f, 1));
        }
        lines.gap().note(I18n.m_118938_("polis.ui.council_ballot"));
        if (!standing)
            lines.text(I18n.m_118938_("polis.ui.council_stand_hint"))
                .act("polis.ui.council_stand", () -> screen.sendSimple(body + "_stand", ""));
        boolean any = false;
        for (String row : rows) {
            String[] f = row.split(";", -1);
            if (!f[0].equals("who"))
                continue;
            any = true;
            String who = at(f, 1);
            // Field 3 is the tally; field 4 adds the seated mark.
            String line = at(f, 2) + " · " + I18n.m_118938_("polis.ui.council_tally", at(f, 3))
                + (on(f, 4) ? " · " + I18n.m_118938_("polis.ui.council_seated") : "");
            // Field 5 is backedByMe: a backed candidate shows brass and its button reads as
            // backed.
            lines.text(line, on(f, 5) ? BRASS : InboxPane.TEXT).link("player:" + who)
                .act(on(f, 5) ? "polis.ui.council_backed" : "polis.ui.council_vote",
                    () -> screen.sendSimple(body + "_vote", who),
                    () -> !mayVote ? Component.m_237115_("polis.ui.council_may_not_vote")
                        : on(f, 5) ? Component.m_237115_("polis.ui.council_backed") : null);
        }
        if (!any)
            lines.note(I18n.m_118938_("polis.ui.council_no_candidates"));
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.COURT;
    }
}
