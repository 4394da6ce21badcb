package net.lordedex.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.lordedex.client.ClientState;

/**
 * The latest notice as a toast at the foot of the menu, for a few seconds or until clicked.
 */
final class Toasts {

    private Toasts() {
    }

    private static final long SHOWN_MILLIS = 6_000;
    private static final int MAX_W = 260;

    /** When the notice last dismissed arrived; a newer one shows again. */
    private static long dismissedAt = -1;

    /** Draws the toast, if one is showing, and returns its area; null when none. */
    static Rect draw(Gfx graphics, Font font, Rect panel) {
        ClientState.Notice notice = current();
        if (notice == null) return null;
        String text = notice.text();
        // Text width plus 16px padding, capped at 260 and at the panel less 10px each side: 300px
        // of text in a 400px panel gives 260.
        int width = Math.min(Math.min(MAX_W, panel.width() - 20), font.m_92895_(text) + 16);
        List<String> lines = Ui.wrap(font, text, width - 16, 3);
        // Ten pixels a line plus 10 of padding; wrap stops at three lines, so the toast is at most
        // 40px tall.
        int height = lines.size() * 10 + 10;
        Rect toast = new Rect(panel.x() + (panel.width() - width) / 2, panel.bottom() - height - 10, width, height);
        int accent = notice.error() ? 0xFFD4644F : 0xFFF6B45C;
        Skin.plate(graphics, toast, 0xF01F1F1D, 0xF0191918, Ui.withAlpha(accent, 0xA0));
        graphics.fill(toast.x(), toast.y(), toast.x() + 2, toast.bottom(), accent);
        int y = toast.y() + 6;
        for (String line : lines) {
            graphics.text(font, line, toast.x() + 8, y, notice.error() ? 0xFFD4644F : 0xFFF2EFE6);
            y += 10;
        }
        return toast;
    }

    static void dismiss() {
        ClientState.Notice notice = current();
        // Dismissing records the arrival time instead of removing anything, so only a notice
        // stamped later shows again.
        if (notice != null) dismissedAt = notice.at();
    }

    private static ClientState.Notice current() {
        List<ClientState.Notice> notices = ClientState.notices();
        if (notices.isEmpty()) return null;
        // Only the newest notice is looked at; once it is dismissed or past six seconds, older
        // ones never show.
        ClientState.Notice last = notices.get(notices.size() - 1);
        // Notices are stamped with the wall clock when they arrive.
        if (last.at() <= dismissedAt || System.currentTimeMillis() - last.at() > SHOWN_MILLIS) return null;
        return last;
    }
}
