package net.lordedex.client.screen;

import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.client.PolisClient;
import net.lordedex.client.Standing;
import net.lordedex.law.Hex;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

import static net.lordedex.client.screen.CourtPane.at;
import static net.lordedex.client.screen.InboxPane.BRASS;
import static net.lordedex.client.screen.InboxPane.MUTED;
import static net.lordedex.client.screen.InboxPane.RED;

/**
 * Renegades and the hunt: what the player owes or is owed in blood, the marked heads with their
 * bounties, and for a seated reaper the sightings of the quarry.
 */
final class WantedPane extends LinesPane {

    /** Opens on the hunt, at the top of the pane. */
    void showHunt() {
        // The hunt section can sit below the player's own section and the list of heads, so
        // opening on the hunt starts from the top of the pane.
        lines.top();
    }

    /**
     * Asks how much to put on a head, then pledges it for the player: {@code blood_fund} reads
     * {@code offender;party;amount}. Works before the pane was ever built.
     */
    void fundBountyFor(UUID head) {
        // The head may not be in the marked list yet; its UUID text is then shown as the name.
        ClientState.MarkRow row = ClientState.marked().get(head);
        String name = row == null ? head.toString() : row.name();
        UUID party = ClientState.selfId();
        // The amount is parsed only when the prompt is confirmed, giving a row such as
        // head;self;250.
        screen.push(new PromptModal("polis.ui.bounty_fund", "polis.ui.bounty_amount", "polis.ui.bounty_fund_explain",
            "polis.ui.bounty_put", amount -> screen.sendSimple("blood_fund", head + ";" + party + ";" + PolisScreen.parseInt(amount)))
            .numeric().explaining(name));
    }

    @Override
    void build(Rect area) {
        content = area;
        // Each build starts from empty, and the sections appear in call order: own standing,
        // heads, then the hunt.
        lines.clear();
        mine();
        heads();
        quarry();
        lines.build(screen, area);
    }

    /** The player's own standing: blood owed, a hunt on his head, his marks to answer. */
    private void mine() {
        ClientState.MarkRow me = ClientState.marked().get(ClientState.selfId());
        int owed = ClientState.owedNow();
        // The player's section is left out entirely when there is no mark, no blood owed and no
        // hunt across.
        if (me == null && owed <= 0 && ClientState.huntAcross() <= 0)
            return;
        lines.head(I18n.m_118938_("polis.ui.wanted_you"));
        if (ClientState.huntAcross() > 0)
            lines.text(I18n.m_118938_("polis.ui.wanted_hunted", ClientState.huntAcross(), Ui.duration(ClientState.huntSeconds() * 1000L)), RED);
        if (owed > 0)
            lines.text(I18n.m_118938_("polis.ui.wanted_owed", Currency.format(owed)), RED)
                .act("polis.ui.pay_blood", () -> screen.sendSimple("pay_blood", ""));
        // An empty creditor answers every blood mark the player still may.
        if (me != null && me.kind().equals("BLOOD") && !me.answered())
            lines.text(I18n.m_118938_("polis.ui.wanted_may_answer"))
                .act("polis.ui.blood_answer", () -> screen.sendSimple("blood_answer", ""));
        lines.gap();
    }

    /** Every marked head: {@link ClientState.MarkRow} with its bounty and the reader's part in it. */
    private void heads() {
        lines.head(I18n.m_118938_("polis.ui.wanted_heads"));
        if (ClientState.marked().isEmpty())
            lines.note(I18n.m_118938_("polis.ui.wanted_none"));
        for (ClientState.MarkRow row : ClientState.marked().values()) {
            UUID who = row.who();
            String state = row.hunted() ? I18n.m_118938_("polis.ui.wanted_hot") : I18n.m_118938_("polis.ui.wanted_marked");
            lines.text(row.name() + " · " + I18n.m_118938_("polis.ui.renegade_" + row.kind().toLowerCase(java.util.Locale.ROOT))
                + " · " + state + " · " + I18n.m_118938_("polis.ui.wanted_pool", Currency.format(row.pool()))
                + (row.offline() ? " · " + I18n.m_118938_("polis.ui.offline") : ""), row.hunted() ? BRASS : InboxPane.TEXT)
                .link(Link.player(who));
            if (!row.victim().isEmpty() || row.owed() > 0)
                lines.note("  " + I18n.m_118938_("polis.ui.wanted_blood", row.victim(), Currency.format(row.owed()), row.killings()));
            // The player's own row still shows its blood line above, but offers no bounty or
            // forgiveness actions on his own head.
            if (who.equals(ClientState.selfId()))
                continue;
            if (row.hunted())
                lines.act("polis.ui.bounty_put", () -> fundBountyFor(who));
            if (row.stake() > 0)
                lines.act("polis.ui.bounty_withdraw", () -> screen.sendSimple("bounty_withdraw", who.toString()));
            if (row.owedToMe())
                lines.act("polis.ui.forgive_blood", () -> screen.sendSimple("forgive_blood", who.toString()));
        }
    }

    /** A reaper's flag and sightings: {@code uuid;name;owed;dimension;cell;ageSeconds;flagged}. */
    private void quarry() {
        if (!ClientState.reaper())
            return;
        lines.gap().head(I18n.m_118938_("polis.ui.wanted_hunt"))
            .act("polis.ui.reaper_flag", () -> screen.sendSimple("reaper_flag", ""));
        if (PolisClient.hasHuntView())
            lines.note(PolisClient.huntKeyHint()).act("polis.ui.hunt_cells", PolisClient::toggleHuntCells);
        if (ClientState.quarry().isEmpty())
            lines.note(I18n.m_118938_("polis.ui.wanted_no_sightings"));
        for (String raw : ClientState.quarry()) {
            // The limit -1 keeps trailing empty fields, so field positions 0 to 6 stay in place.
            String[] f = raw.split(";", -1);
            Hex cell = Hex.parse(at(f, 4));
            boolean flagged = at(f, 6).equals("1");
            // A direction is given only for a parsed cell in the player's own dimension; otherwise
            // the world is named instead.
            String where = cell == null || !at(f, 3).equals(ClientState.dimension()) ? Worlds.name(at(f, 3)) : Standing.toward(cell);
            // The sighting age arrives in seconds.
            lines.text(at(f, 1) + " · " + (flagged ? I18n.m_118938_("polis.ui.reaper_flagged")
                : I18n.m_118938_("polis.ui.wanted_seen", Ui.duration(InboxPane.parseLong(at(f, 5)) * 1000L), where)), flagged ? MUTED : InboxPane.TEXT)
                .link(cell == null ? null : Link.plot((int) cell.centreX(), (int) cell.centreZ(), at(f, 3)));
        }
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.RENEGADES;
    }
}
