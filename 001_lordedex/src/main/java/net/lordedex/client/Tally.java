package net.lordedex.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.screen.Gfx;

/**
 * The count of what waits for the player in the registry: unread post and open invitations.
 * It speaks up for a while when the count rises, then leaves the room to the labels again.
 */
public final class Tally {

    private static final long SHOWN_MILLIS = 6_000;
    /**
     * Just under the icon row: the 4 px top margin, the icon, then 12 px to clear the figure
     * beneath it.
     */
    private static final int BELOW_ICONS = 4 + HudIcon.SIZE + 12;
    private static final int EDGE = 4;

    private static int unread;
    private static int invited;
    private static long shownUntil;

    private Tally() {}

    /** Keeps the counts current, noting a rise as news. */
    public static void watch() {
        int nowUnread = ClientState.unread();
        int nowInvited = ClientState.invitations().size();
        // Only a rise starts the timer; a drop or an equal count leaves it, so reading one of
        // three letters does not show the count again. The first call after forget takes any
        // waiting count as a rise.
        if (nowUnread > unread || nowInvited > invited) shownUntil = System.currentTimeMillis() + SHOWN_MILLIS;
        unread = nowUnread;
        invited = nowInvited;
    }

    /** Whether a rise is still being told. */
    public static boolean showing() {
        // Hidden as soon as nothing waits, even with time left.
        return unread + invited > 0 && System.currentTimeMillis() < shownUntil;
    }

    public static void draw(Gfx g, Font font, int screenWidth, int screenHeight) {
        // Called every frame, so the counts are checked without a separate tick.
        watch();
        if (!showing()) return;
        String text = unread > 0 ? I18n.m_118938_("polis.hud.tally_unread", unread) : "";
        if (invited > 0) text += (text.isEmpty() ? "" : "  ") + I18n.m_118938_("polis.hud.tally_invited", invited);
        text += "  " + I18n.m_118938_("polis.hud.tally_open", PolisClient.openKeyName());
        int wide = font.m_92895_(text);
        g.fill(EDGE - 2, BELOW_ICONS - 2, EDGE + wide + 2, BELOW_ICONS + 10, 0x90000000);
        g.text(font, text, EDGE, BELOW_ICONS, 0xFFE7C6A0);
    }

    public static void forget() {
        unread = 0;
        invited = 0;
        shownUntil = 0;
    }
}
