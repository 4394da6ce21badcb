/*
 * Builds the court's scrolling lines from the case, offence and debt rows held in ClientState,
 * either as a list of every case followed by unanswered trespasses and claimable debts, or as one
 * case's detail with its buttons, tariff and evidence. The static selected and evidenceOf survive
 * rebuilds, and build chooses the view afresh each time. Buttons send requests through the screen;
 * asked-for evidence arrives in ClientState and is shown on a later build. Rows are split on
 * semicolons with empty fields kept, and at and on read past a row's end as empty and false.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;
import net.lordedex.law.CaseTariff;
import net.lordedex.law.OffenceKind;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;

import static net.lordedex.client.screen.InboxPane.BRASS;
import static net.lordedex.client.screen.InboxPane.MUTED;
import static net.lordedex.client.screen.InboxPane.RED;

/**
 * The court: the cases before it and the complaints the player may bring, or one case with what
 * the player may do in it. Case rows are the server's ({@code Polis.casesFor}); the fields read
 * here are named where they are read.
 */
final class CourtPane extends LinesPane {

    /** The case shown, or null for the list. Static so a rebuild keeps it. */
    private static String selected;
    /** The offence whose acts were asked for, or -1. */
    private static long evidenceOf = -1;

    /**
     * Takes effect on the next build, which looks the id up again.
     */
    void selectCase(String caseId) {
        selected = caseId;
        lines.top();
    }

    @Override
    void build(Rect area) {
        content = area;
        lines.clear();
        // A selected case missing from the rows, for instance one no longer sent, falls back to
        // the list and clears the selection so back() does not claim a step.
        String[] shown = selected == null ? null : caseRow(selected);
        if (shown == null) {
            selected = null;
            buildList();
        } else {
            buildCase(shown);
        }
        lines.build(screen, area);
    }

    /**
     * Linear search on field 0; the -1 limit keeps trailing empty fields so later indexes stay in
     * place.
     */
    private static String[] caseRow(String id) {
        for (String row : ClientState.cases()) {
            String[] f = row.split(";", -1);
            if (f[0].equals(id))
                return f;
        }
        return null;
    }

    private void buildList() {
        lines.head(I18n.m_118938_("polis.ui.court_cases"));
        if (ClientState.cases().isEmpty())
            lines.note(I18n.m_118938_("polis.ui.court_no_cases"));
        for (String row : ClientState.cases()) {
            String[] f = row.split(";", -1);
            // Field 22, the ground, is read directly below, so shorter rows are skipped rather
            // than risking an index error.
            if (f.length < 23)
                continue;
            boolean open = f[7].equals("OPEN");
            // 13 mayJudge, 14 votedByMe: a vote still asked of the player shows brass.
            int colour = open && on(f, 13) && !on(f, 14) ? BRASS : open ? InboxPane.TEXT : MUTED;
            lines.text("#" + f[0] + "  " + f[1] + " → " + f[2] + " · " + word("ground", f[22]) + " · " + word("case_state", f[7]), colour)
                .link(Link.complaint(InboxPane.parseLong(f[0])));
        }
        trespasses();
        debtsOwed();
    }

    /** Visits on the player's ground still unanswered: {@code Polis.offencesFor} rows marked "h". */
    private void trespasses() {
        List<String[]> mine = new ArrayList<>();
        for (String row : ClientState.offences()) {
            String[] f = row.split(";", -1);
            // Kept only when field 9 is "h" and flag 8 is off; at least 14 fields are required,
            // covering the direct read of field 10, the accused id sent when filing.
            if (f.length >= 14 && f[9].equals("h") && !on(f, 8))
                mine.add(f);
        }
        if (mine.isEmpty())
            return;
        lines.gap().head(I18n.m_118938_("polis.ui.court_trespasses"));
        for (String[] f : mine) {
            String offender = f[1];
            String accused = f[10];
            long offence = InboxPane.parseLong(f[0]);
            lines.text(I18n.m_118938_("polis.ui.court_trespass", offender, f[2], f[5], f[7]))
                .link(Link.plot((int) InboxPane.parseLong(f[3]), (int) InboxPane.parseLong(f[4])))
                .act("polis.ui.evidence", () -> askEvidence(offence))
                .act("polis.ui.file_case", () -> screen.confirmComplaint(offender, () -> screen.sendSimple("case_file", accused)));
            // Prints the acts inline only when this offence is the one whose evidence was last
            // asked for.
            evidence(offence);
        }
    }

    /** Toll debts owed to the player or a body they bind, which may be claimed in court. */
    private void debtsOwed() {
        List<UUID> mine = new ArrayList<>();
        // Debts count as the player's when held by the player or by any group in boundable();
        // debts with no payer cannot be claimed and are skipped.
        mine.add(ClientState.selfId());
        for (Group group : ClientState.boundable())
            mine.add(group.id());
        boolean any = false;
        for (ClientState.Debt debt : ClientState.debts()) {
            if (!mine.contains(debt.holder()) || debt.payer() == null)
                continue;
            // The heading is added once, just before the first matching debt, so no empty section
            // appears.
            if (!any)
                lines.gap().head(I18n.m_118938_("polis.ui.court_debts"));
            any = true;
            // Captured as text because the claim is sent as the payer's UUID string.
            String payer = debt.payer().toString();
            lines.text(I18n.m_118938_("polis.ui.court_debt", debt.payerName(), Currency.format(debt.owed()), debt.holderName()))
                .link(Link.player(debt.payer()))
                .act("polis.ui.file_claim", () -> screen.confirmComplaint(debt.payerName(), () -> screen.sendSimple("case_debt", payer)));
        }
    }

    private void buildCase(String[] f) {
        String id = f[0];
        boolean open = f[7].equals("OPEN");
        // An empty line that carries only the button leading back to the list.
        lines.text("").act("polis.ui.back_list", () -> back());
        lines.head("#" + id + " · " + word("ground", at(f, 22)) + " · " + word("case_state", f[7]));
        lines.text(I18n.m_118938_("polis.ui.case_complainant", f[1])).link(playerLink(at(f, 35)));
        lines.text(I18n.m_118938_("polis.ui.case_accused", f[2])).link(playerLink(at(f, 36)));
        lines.note(I18n.m_118938_("polis.ui.case_filed", screen.ago(InboxPane.parseLong(at(f, 20)))));
        lines.text(I18n.m_118938_("polis.ui.case_marks", f[3], f[4]));
        lines.text(I18n.m_118938_("polis.ui.case_sentence", Currency.format((int) InboxPane.parseLong(f[5])), f[6]));
        if (open) {
            lines.note(I18n.m_118938_("polis.ui.case_answered", at(f, 26), at(f, 27)));
            // Field 28 is when the hearing ends; a value of zero or less shows no line, and a past
            // end is clamped to a zero duration.
            long ends = InboxPane.parseLong(at(f, 28));
            if (ends > 0)
                lines.note(I18n.m_118938_("polis.ui.case_hearing_ends", Ui.duration(Math.max(0, ends - ClientState.now()))));
        } else {
            lines.text(I18n.m_118938_("polis.ui.case_votes", f[10], f[11]));
        }
        // Flag 8 means exile is sought; flag 17 turns the line red.
        if (on(f, 8))
            lines.text(I18n.m_118938_("polis.ui.case_exile", at(f, 15), at(f, 16)), on(f, 17) ? RED : InboxPane.TEXT);
        said("polis.ui.case_statement", at(f, 49));
        said("polis.ui.case_defence", at(f, 19));
        said("polis.ui.case_exile_answer", at(f, 46));
        actions(f, id, open);
        tariff(f);
        if (!at(f, 18).isEmpty())
            lines.gap().head(I18n.m_118938_("polis.ui.case_evidence", at(f, 18)));
        // Field 21 is a comma-separated list of offence ids; an empty field splits into one empty
        // string, which is skipped.
        for (String offence : at(f, 21).split(",")) {
            if (offence.isEmpty())
                continue;
            long offenceId = InboxPane.parseLong(offence);
            lines.text(I18n.m_118938_("polis.ui.case_offence", offence)).act("polis.ui.evidence", () -> askEvidence(offenceId));
            evidence(offenceId);
        }
    }

    /** A statement made in the case, when there is one. */
    private void said(String key, String text) {
        if (text.isEmpty())
            return;
        // Empty statements are skipped, so a case with none shows no heading for it.
        lines.gap().note(I18n.m_118938_(key)).para(text);
    }

    /** The buttons the row's flags open to the player. */
    private void actions(String[] f, String id, boolean open) {
        lines.gap();
        // Vote buttons stay after voting so the vote can be sent again; only the label changes
        // with flag 14.
        if (open && on(f, 13)) {
            lines.text(I18n.m_118938_(on(f, 14) ? "polis.ui.case_voted" : "polis.ui.case_your_vote"), BRASS)
                .act("polis.ui.case_guilty", () -> screen.sendSimple("case_guilty", id))
                .act("polis.ui.case_clear", () -> screen.sendSimple("case_clear", id));
        }
        if (on(f, 37)) {
            lines.text(I18n.m_118938_("polis.ui.case_exile_vote"), BRASS)
                .danger("polis.ui.case_exile_for", () -> screen.sendSimple("case_exile", id))
                .act("polis.ui.case_spare", () -> screen.sendSimple("case_spare", id));
        }
        if (on(f, 41))
            lines.text(I18n.m_118938_("polis.ui.case_may_recuse")).act("polis.ui.case_recuse", () -> screen.sendSimple("case_recuse", id));
        if (on(f, 54))
            lines.text(I18n.m_118938_("polis.ui.case_may_contest")).act("polis.ui.case_contest", () -> screen.sendSimple("case_contest", id));
        // Defence needs both flag 12, speaking for the accused, and flag 43, may defend.
        if (on(f, 12) && on(f, 43))
            lines.text(I18n.m_118938_("polis.ui.case_may_defend")).act("polis.ui.case_defend", () -> prompt("case_defend", id));
        // A statement can be made once, only while field 49 is still empty.
        if (open && on(f, 31) && at(f, 49).isEmpty())
            lines.text(I18n.m_118938_("polis.ui.case_may_state")).act("polis.ui.case_state", () -> prompt("case_statement", id));
        // The accused may answer an exile sought against him once.
        if (on(f, 12) && on(f, 8) && !on(f, 17) && at(f, 46).isEmpty())
            lines.text(I18n.m_118938_("polis.ui.case_may_answer_exile")).act("polis.ui.case_answer", () -> prompt("case_exile_answer", id));
        // Flag 9 marks a case the player may withdraw.
        if (open && on(f, 9))
            lines.text(I18n.m_118938_("polis.ui.case_yours")).danger("polis.ui.case_withdraw", () -> screen.sendSimple("case_withdraw", id));
    }

    /** Words for the case, sent as {@code id;text}. */
    private void prompt(String action, String id) {
        // Input is capped at 200 characters and sent as the case id, a semicolon, then the text.
        screen.push(new PromptModal("polis.ui." + action, "polis.ui.case_words", "polis.ui." + action + "_explain",
            "polis.ui.send", text -> screen.sendSimple(action, id + ";" + text)).limit(200));
    }

    /** A trespass case's tariff: {@code KIND:count:points} lines, then its visits as cards. */
    private void tariff(String[] f) {
        // Fields 57 to 59 are read directly, so the row must hold 60 fields; field 58 heads the
        // tariff and an empty one means no tariff.
        if (f.length < 60 || f[58].isEmpty())
            return;
        lines.gap().head(I18n.m_118938_("polis.ui.case_tariff", f[58]));
        for (String line : f[57].split(",")) {
            // Only three-part entries are shown: "KIND:2:10" gives the kind's word, 2 and 10.
            String[] t = line.split(":");
            if (t.length == 3)
                lines.text(I18n.m_118938_("polis.ui.case_tariff_line", kindWord(t[0]), t[1], t[2]));
        }
        // Null when field 36 is empty or not a UUID.
        UUID accused = uuid(at(f, 36));
        for (CaseTariff.Visit visit : visits(f[59])) {
            SessionCard.Card card = SessionCard.of(visit, accused, f[2]);
            // Each card takes its height plus a gap; hovering the card passes 1F as its highlight.
            lines.art(SessionCard.HEIGHT + SessionCard.GAP, (graphics, rect, mouseX, mouseY) -> SessionCard.draw(graphics, font(),
                rect.withHeight(SessionCard.HEIGHT), card, rect.contains(mouseX, mouseY) ? 1F : 0F, false, mouseX, mouseY));
        }
    }

    /**
     * Visits back from {@code CaseTariff.encodeVisits}. The offence times there are milliseconds;
     * the card reads seconds, as the log does.
     */
    private static List<CaseTariff.Visit> visits(String encoded) {
        List<CaseTariff.Visit> out = new ArrayList<>();
        // Visits are split on "|" and their fields on ","; visits with fewer than five fields are
        // dropped. Tops are split on "+" and "~", kept only with three parts and a known kind.
        for (String one : encoded.split("\\|")) {
            String[] v = one.split(",", -1);
            if (v.length < 5)
                continue;
            List<CaseTariff.Top> top = new ArrayList<>();
            for (String t : v[4].split("\\+")) {
                String[] k = t.split("~", -1);
                OffenceKind kind = kindOf(k[0]);
                if (k.length == 3 && kind != null)
                    top.add(new CaseTariff.Top(kind, k[1], (int) InboxPane.parseLong(k[2])));
            }
            // Fields 1 and 2 go from milliseconds to seconds: 90000 becomes 90.
            out.add(new CaseTariff.Visit(InboxPane.parseLong(v[0]), InboxPane.parseLong(v[1]) / 1000L,
                InboxPane.parseLong(v[2]) / 1000L, (int) InboxPane.parseLong(v[3]), top));
        }
        return out;
    }

    private void askEvidence(long offence) {
        // Recorded before sending so that, once the reply lands, later builds print the acts under
        // this offence.
        evidenceOf = offence;
        screen.sendSimple("evidence", String.valueOf(offence));
    }

    /** The acts of an offence once asked for: {@code at;kind;x;y;z;what;amount}. */
    private void evidence(long offence) {
        // Three states: no sheet yet shows "asking", a refused sheet says so, otherwise its rows
        // are listed.
        if (offence != evidenceOf)
            return;
        ClientState.Sheet sheet = ClientState.evidence(offence);
        if (sheet == null) {
            lines.note("  " + I18n.m_118938_("polis.ui.evidence_asking"));
            return;
        }
        if (!sheet.mayRead()) {
            lines.note("  " + I18n.m_118938_("polis.ui.evidence_refused"));
            return;
        }
        for (String row : sheet.rows()) {
            String[] a = row.split(";", -1);
            // Rows under seven fields are skipped; an unknown kind shows its raw name instead of a
            // phrase.
            if (a.length < 7)
                continue;
            OffenceKind kind = kindOf(a[1]);
            String act = kind == null ? a[1] : LogText.act(kind, a[5]);
            // The time is divided by 1000 because the clock reads seconds.
            lines.note("  " + LogText.clock(InboxPane.parseLong(a[0]) / 1000L) + "  " + act + " ×" + a[6] + "  " + a[2] + ", " + a[3] + ", " + a[4]);
        }
        // Notes how many acts the sheet left out.
        if (sheet.dropped() > 0)
            lines.note("  " + I18n.m_118938_("polis.ui.evidence_dropped", sheet.dropped()));
    }

    /**
     * Unknown names give null instead of an exception, so callers can show the raw text.
     */
    private static OffenceKind kindOf(String name) {
        try {
            return OffenceKind.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    private static String kindWord(String name) {
        OffenceKind kind = kindOf(name);
        return kind == null ? name : LogText.act(kind);
    }

    private static String word(String kind, String value) {
        // Builds a translation key from the lower-cased value, e.g. "OPEN" with "case_state" gives
        // polis.ui.case_state_open.
        return I18n.m_118938_("polis.ui." + kind + "_" + value.toLowerCase(java.util.Locale.ROOT));
    }

    private static String playerLink(String id) {
        return id.isEmpty() ? null : "player:" + id;
    }

    /**
     * Shared with CouncilPane; an index past the row's end reads as empty.
     */
    static String at(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    static boolean on(String[] f, int i) {
        // A flag is on for "true" or "1"; anything else, including a missing field, is off.
        return at(f, i).equals("true") || at(f, i).equals("1");
    }

    static UUID uuid(String raw) {
        try {
            // Null for an empty or malformed id, so callers need not catch.
            return raw.isEmpty() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    @Override
    boolean back() {
        // On the list there is nothing to go back to, so false lets the screen handle the key;
        // otherwise it returns to the top of the list and rebuilds.
        if (selected == null)
            return false;
        selected = null;
        lines.top();
        screen.rebuild();
        return true;
    }

    @Override
    GuideTopic guideTopic() {
        return GuideTopic.COURT;
    }
}
