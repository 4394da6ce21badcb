/*
 * Builds a player's record as a list of lines: a face header, the pact and vouch counts from a
 * TrustProfile, then one or more lines per tagged row the server sends, and finally either what
 * stands against you or the vouch, pact and bounty actions on someone else. Whose record it is
 * lives in a static field, so it outlasts a rebuild. Which record was already requested lives on
 * the instance, so each visit asks the server once. Until the server answers, a waiting note
 * replaces the tagged rows.
 */
package net.lordedex.client.screen;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.client.Faces;
import net.lordedex.money.Currency;
import net.lordedex.reputation.TrustProfile;

import static net.lordedex.client.screen.CourtPane.at;
import static net.lordedex.client.screen.CourtPane.on;
import static net.lordedex.client.screen.InboxPane.BRASS;
import static net.lordedex.client.screen.InboxPane.GREEN;
import static net.lordedex.client.screen.InboxPane.RED;

/**
 * A player's record: pacts kept and broken, vouches, the court, the bench and the hunt, as the
 * server's {@code profileRows} give them. On another player, vouching; on yourself, what stands
 * against you.
 */
final class ProfilePane extends LinesPane {

    /**
     * The size handed to Avatar.draw; the header art row is FACE + 4 tall.
     */
    private static final int FACE = 16;

    /** Whose record is shown; null for the player's own. Static so a rebuild keeps it. */
    private static UUID shown;
    /** Whose record was last asked for, so it is asked once a visit. */
    private UUID asked;

    /**
     * Clearing asked makes the next build request the profile again, even for the same person.
     */
    void showPerson(UUID person) {
        shown = person;
        asked = null;
        lines.top();
    }

    void showMe() {
        showPerson(null);
    }

    /**
     * Null only when no one is chosen and the client's own id is not yet known.
     */
    private static UUID who() {
        return shown == null ? ClientState.selfId() : shown;
    }

    @Override
    void build(Rect area) {
        content = area;
        lines.clear();
        UUID who = who();
        // With no one to show, the list is still built, empty, so the pane keeps its area.
        if (who == null) {
            lines.build(screen, area);
            return;
        }
        // Build runs again on each rebuild, so without this check every answer would trigger
        // another request.
        if (!who.equals(asked)) {
            asked = who;
            screen.sendSimple("profile", who.toString());
        }
        ClientState.Person person = ClientState.profile(who);
        // The person's own trust data wins; the separate profile lookup fills in when it is
        // absent.
        TrustProfile trust = person != null && person.trust() != null ? person.trust() : ClientState.profileOf(who);
        // With no profile yet, the raw id stands in as the name.
        String name = trust == null ? who.toString() : trust.name();
        boolean me = who.equals(ClientState.selfId());
        lines.art(FACE + 4, (graphics, at, mouseX, mouseY) -> {
            Avatar.draw(graphics, who, name, at.x(), at.y(), FACE, Faces.online(who));
            graphics.text(font(), name, at.x() + Avatar.outer(FACE) + 6, at.y() + 5, InboxPane.TEXT);
        });
        if (trust != null)
            trust(trust, me, name);
        if (person == null)
            lines.note(I18n.m_118938_("polis.ui.profile_asking"));
        else
            for (String row : person.rows())
                row(row.split(";", -1));
        if (me)
            mine();
        else
            others(who, name);
        lines.build(screen, area);
    }

    /** What the profile itself holds: pacts and vouches. */
    private void trust(TrustProfile trust, boolean me, String name) {
        lines.gap().head(I18n.m_118938_("polis.ui.profile_pacts"));
        lines.text(I18n.m_118938_("polis.ui.profile_pact_counts", trust.signed(), trust.fulfilled(), trust.breached()));
        lines.text(I18n.m_118938_("polis.ui.profile_standing", trust.convictions(), trust.marks(), trust.killings()));
        // The shown list is used whenever it has entries; otherwise the full vouchers map is used.
        Map<UUID, String> vouchers = trust.vouchersShown().isEmpty() ? trust.vouchers() : trust.vouchersShown();
        lines.text(I18n.m_118938_("polis.ui.profile_vouchers", vouchers.size()) + names(vouchers));
        if (!trust.vouchedFor().isEmpty())
            lines.text(I18n.m_118938_("polis.ui.profile_vouched_for", trust.vouchedFor().size()) + names(trust.vouchedFor()));
    }

    private static String names(Map<UUID, String> people) {
        // A map holding "A" and "B" gives ": A, B"; an empty map gives "", so the count stands
        // alone.
        return people.isEmpty() ? "" : ": " + String.join(", ", people.values());
    }

    /** One {@code profileRows} row. */
    private void row(String[] f) {
        // Any tag not listed here falls to the default and adds nothing.
        switch (f[0]) {
            case "who" -> lines.note(I18n.m_118938_(on(f, 3) ? "polis.ui.profile_online" : "polis.ui.profile_seen",
                screen.ago(InboxPane.parseLong(at(f, 2))), screen.ago(InboxPane.parseLong(at(f, 1)))));
            case "court" -> lines.gap().head(I18n.m_118938_("polis.ui.profile_court"))
                .text(I18n.m_118938_("polis.ui.profile_court_counts", at(f, 1), at(f, 2), at(f, 3), at(f, 4), at(f, 5)))
                .text(I18n.m_118938_("polis.ui.profile_court_paid", Currency.format((int) InboxPane.parseLong(at(f, 6))), at(f, 7)));
            case "bench" -> {
                // The line appears only when the flag in field 1 is on or the count in field 3 is
                // positive; brass marks the flag.
                if (on(f, 1) || InboxPane.parseLong(at(f, 3)) > 0)
                    lines.text(I18n.m_118938_("polis.ui.profile_bench", at(f, 3), at(f, 4), at(f, 5)), on(f, 1) ? BRASS : InboxPane.TEXT);
            }
            case "reaper" -> {
                if (on(f, 1) || InboxPane.parseLong(at(f, 3)) > 0)
                    lines.text(I18n.m_118938_("polis.ui.profile_reaper", at(f, 3), at(f, 4), at(f, 5)), on(f, 1) ? BRASS : InboxPane.TEXT);
            }
            // The counts turn red when field 4 holds a positive number.
            case "hunt" -> lines.gap().head(I18n.m_118938_("polis.ui.profile_hunt"))
                .text(I18n.m_118938_("polis.ui.profile_hunt_counts", at(f, 1), at(f, 2), at(f, 3)),
                    InboxPane.parseLong(at(f, 4)) > 0 ? RED : InboxPane.TEXT);
            case "pacts" -> lines.text(I18n.m_118938_("polis.ui.profile_kept", at(f, 1), at(f, 2), at(f, 3)));
            default -> { }
        }
    }

    /** On the player's own record: the marks and convictions held against him, and offers to vouch. */
    private void mine() {
        lines.gap().head(I18n.m_118938_("polis.ui.profile_against_you"));
        int marks = PolisScreen.marksAgainstMe();
        int priors = PolisScreen.priorsAgainstMe();
        // Red as soon as there is any mark or prior; green only when both are zero.
        lines.text(I18n.m_118938_("polis.ui.profile_marks_priors", marks, priors), marks + priors > 0 ? RED : GREEN);
        TrustProfile self = ClientState.self();
        // Without the client's own profile, no vouch offers can be listed.
        if (self == null)
            return;
        InboxPane.vouchOffers(lines, screen, self.vouchOffers());
    }

    /** On another player: vouch or take it back, draft a pact, or put a bounty on a hot head. */
    private void others(UUID who, String name) {
        TrustProfile self = ClientState.self();
        // With no own profile, the player counts as not having vouched.
        boolean vouched = self != null && self.vouchedFor().containsKey(who);
        lines.gap().text(I18n.m_118938_(vouched ? "polis.ui.profile_you_vouched" : "polis.ui.profile_vouch_hint", name));
        // Once vouched, withdrawal is the only action; otherwise both actions are offered.
        if (vouched)
            lines.danger("polis.ui.vouch_withdraw", () -> screen.sendSimple("vouch_withdraw", name));
        else
            lines.act("polis.ui.vouch", () -> screen.sendSimple("vouch", name))
                .act("polis.ui.vouch_withdraw", () -> screen.sendSimple("vouch_withdraw", name));
        lines.text("").act("polis.ui.draft_contract", screen::draftContract);
        ClientState.MarkRow mark = ClientState.marked().get(who);
        // The bounty action needs a marked row for this player with hunted set.
        if (mark != null && mark.hunted())
            lines.act("polis.ui.bounty_put", () -> screen.fundBountyOn(who));
    }

    @Override
    void leave() {
        // Forgetting the last request makes a return to this pane ask the server afresh.
        asked = null;
        super.leave();
    }
}
