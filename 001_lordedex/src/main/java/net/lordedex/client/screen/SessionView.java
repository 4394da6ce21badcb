package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.net.PolisPayloads;
import net.lordedex.watch.LogRows;
import net.lordedex.watch.Sessions;

import static net.lordedex.client.screen.InboxPane.BRASS;
import static net.lordedex.client.screen.InboxPane.RED;

/**
 * One logged stay, opened from the log: its card, its runs of acts, the chunks it touched (which
 * the land map can show as an {@link Overlay}), and for an operator who may restore, the preview,
 * the restore itself and its progress.
 */
final class SessionView {

    /** A fetched stay laid over the land map: the chunks it touched, in one dimension. */
    record Overlay(String dimension, List<int[]> chunks) {
        /** The middle of the chunks, as {x, z} in chunks. */
        int[] centre() {
            // The sums are longs, so adding many chunk coordinates cannot overflow int.
            long x = 0, z = 0;
            for (int[] chunk : chunks) {
                x += chunk[0];
                z += chunk[1];
            }
            // Division truncates toward zero; chunks at x = 1 and x = 2 give a centre x of 1. With
            // no chunks the centre is (0, 0).
            return chunks.isEmpty() ? new int[] {0, 0} : new int[] {(int) (x / chunks.size()), (int) (z / chunks.size())};
        }
    }

    /**
     * This matches signed whole numbers anywhere in a chunk row.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");

    /** The stay shown, or null; and the screen it was asked on, so each menu asks afresh. */
    private static String open;
    private static PolisScreen askedOn;
    /** A preview was asked for and has not come yet. */
    private static boolean previewAsked;

    private SessionView() {}

    static boolean showing() {
        return open != null;
    }

    static void show(String sessionId) {
        open = sessionId;
        // Clearing askedOn makes the next fill ask again, even on the same screen.
        askedOn = null;
    }

    static void close() {
        open = null;
    }

    /** The stay as rows on the log's sheet. */
    static void fill(InboxPane.Lines lines, PolisScreen screen) {
        // The stay is asked for once per screen instance.
        if (askedOn != screen) {
            askedOn = screen;
            screen.sendSimple("log_session", open);
        }
        lines.text("").act("polis.ui.back_list", () -> {
            close();
            screen.rebuild();
        });
        PolisPayloads.LogSession session = ClientState.logSession();
        // A session for some other id counts as not yet arrived.
        if (session == null || !open.equals(session.sessionId())) {
            lines.note(I18n.m_118938_("polis.ui.log_asking"));
            return;
        }
        if (!session.mayRead()) {
            lines.note(I18n.m_118938_("polis.ui.log_refused"));
            return;
        }
        // When the head does not read as a stay, it is shown as a plain heading.
        LogRows.Stay stay = LogRows.stay(session.head());
        if (stay != null) {
            SessionCard.Card card = SessionCard.of(stay);
            lines.art(SessionCard.HEIGHT + SessionCard.GAP, (graphics, at, mouseX, mouseY) -> SessionCard.draw(graphics,
                screen.font(), at.withHeight(SessionCard.HEIGHT), card, 0F, true, mouseX, mouseY));
        } else {
            lines.head(session.head());
        }
        Overlay overlay = overlay(session);
        if (!overlay.chunks().isEmpty())
            lines.text(I18n.m_118938_("polis.ui.log_chunks", overlay.chunks().size()))
                .act("polis.ui.log_on_map", () -> screen.showStay(overlay));
        restore(lines, screen);
        lines.gap();
        for (String run : session.runs()) {
            Journal.Event event = Journal.read(run);
            // A run with no time above zero is shown without a clock prefix.
            lines.text((event.at() > 0 ? LogText.clock(event.at()) + "  " : "") + event.text(), event.kind().colour());
        }
        if (session.dropped() > 0)
            lines.note(I18n.m_118938_("polis.ui.log_dropped", session.dropped()));
    }

    /** The chunks of a stay: the first two numbers of each chunk row, in chunks. */
    private static Overlay overlay(PolisPayloads.LogSession session) {
        Sessions.Ref ref = Sessions.read(session.sessionId());
        List<int[]> chunks = new ArrayList<>();
        for (String row : session.chunks()) {
            Matcher numbers = NUMBER.matcher(row);
            // A row with fewer than two numbers is skipped, and any number after the second is
            // ignored.
            if (numbers.find()) {
                int x = Integer.parseInt(numbers.group());
                if (numbers.find())
                    chunks.add(new int[] {x, Integer.parseInt(numbers.group())});
            }
        }
        // The dimension comes from the session id when it can be read; otherwise it is the
        // player's current dimension.
        return new Overlay(ref == null ? ClientState.dimension() : ref.dimension(), chunks);
    }

    /**
     * Putting the stay back: a preview asked with {@code sessionId;from;to} over the whole stay,
     * then applied or cancelled by its token; a running restore shows its progress.
     */
    private static void restore(InboxPane.Lines lines, PolisScreen screen) {
        PolisPayloads.LogAccess access = ClientState.logAccess();
        // The restore section shows only for access that grants restore.
        if (access == null || !access.restore())
            return;
        lines.gap().head(I18n.m_118938_("polis.ui.restore"));
        PolisPayloads.RestoreStatus status = ClientState.restoreStatus();
        if (status != null) {
            lines.text(I18n.m_118938_("polis.ui.restore_status", status.done(), status.removed(), status.conflicts(), status.waiting()),
                status.finished() ? InboxPane.TEXT : BRASS);
            if (!status.reason().isEmpty())
                lines.note(I18n.m_118938_(status.reason()));
            if (!status.finished())
                lines.danger("polis.ui.restore_cancel", () -> screen.sendSimple("restore_cancel", String.valueOf(status.token())));
        }
        PolisPayloads.RestorePreview preview = ClientState.restorePreview();
        // A preview that belongs to another stay is treated as none.
        if (preview == null || !open.equals(preview.sessionId())) {
            Sessions.Ref ref = Sessions.read(open);
            // The preview is offered only when the id reads as a Sessions.Ref, because that
            // supplies from and to.
            if (ref != null)
                lines.text(I18n.m_118938_("polis.ui.restore_hint"))
                    .act("polis.ui.restore_preview", () -> {
                        previewAsked = true;
                        screen.sendSimple("restore_preview", open + ";" + ref.from() + ";" + ref.to());
                    });
            // A preview still being read can be called off before it arrives.
            if (previewAsked)
                lines.act("polis.ui.restore_cancel", () -> {
                    previewAsked = false;
                    screen.sendSimple("restore_cancel", "pending");
                });
            return;
        }
        // The preview has arrived, so the pending cancel offer is dropped.
        previewAsked = false;
        // A refusal that is not empty is a translation key.
        if (!preview.refusal().isEmpty()) {
            lines.text(I18n.m_118938_(preview.refusal()), RED);
            return;
        }
        lines.text(I18n.m_118938_("polis.ui.restore_plan", preview.blocks().size(), preview.chunks(), preview.conflicts(), preview.unloaded()));
        if (preview.excluded() > 0 || preview.containers() > 0)
            lines.note(I18n.m_118938_("polis.ui.restore_left_out", preview.excluded(), preview.containers()));
        // The server echoes whose session it is, then the request as sent (Restorer, RestoreRequest.encode).
        if (!preview.context().isEmpty())
            lines.note(I18n.m_118938_("polis.ui.restore_of", preview.context().split(";", 2)[0]));
        // The token is fixed now, so apply and cancel act on this preview even if another one
        // arrives later.
        String token = String.valueOf(preview.token());
        lines.text("").danger("polis.ui.restore_apply", () -> screen.sendSimple("restore_apply", token))
            .act("polis.ui.restore_cancel", () -> screen.sendSimple("restore_cancel", token));
    }
}
