package net.lordedex.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.PolisScreen;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Ways;
import net.lordedex.money.Currency;

/**
 * The in-world inspector. Held, it tells whose ground the block in sight is and how it stands;
 * tapped, it opens the land log at that block.
 */
public final class Inspector {

    /** Shorter than this is a tap; the panel only shows past it, so a tap does not flash it. */
    private static final long TAP_MILLIS = 250;
    private static final int LINE_H = 10;
    private static final int PAD = 4;

    /**
     * Kept across calls: whether a hold is under way, when it began in wall-clock milliseconds,
     * and a tap waiting for tick.
     */
    private static boolean holding;
    private static long heldFrom;
    private static boolean tapped;

    private Inspector() {}

    /** Reads the key before the game does, so a press and release within one tick is still seen. */
    public static void beforeTick(KeyMapping key) {
        boolean pressed = false;
        while (key.m_90859_()) pressed = true;
        // A press counted by the loop makes the key down for this call even when it no longer
        // reads as held, so a short press is never missed.
        boolean down = key.m_90857_() || pressed;
        long at = System.currentTimeMillis();
        if (down && !holding) {
            holding = true;
            heldFrom = at;
        }
        // After such a press both branches run in one call: held from now and released now, 0 ms,
        // under TAP_MILLIS, so it becomes a tap. A hold of 250 ms or more is never a tap.
        if (!key.m_90857_() && holding) {
            holding = false;
            if (at - heldFrom < TAP_MILLIS) tapped = true;
        }
    }

    /** A tap opens the log of the block in sight. */
    public static void tick(KeyMapping key) {
        if (!tapped) return;
        // The tap is cleared before the checks, so a tap that cannot open anything is dropped, not
        // kept for a later tick.
        tapped = false;
        Minecraft client = Minecraft.m_91087_();
        BlockPos at = target(client);
        if (client.f_91080_ != null || at == null) return;
        PolisScreen.showLogAt(ClientState.dimension(), at.m_123341_(), at.m_123342_(), at.m_123343_());
        PolisClient.open(client);
    }

    public static void draw(Gfx g, Font font, int screenWidth, int screenHeight, KeyMapping key) {
        Minecraft client = Minecraft.m_91087_();
        // The panel needs both the tracked hold and the key still reading down.
        if (!holding || !key.m_90857_() || client.f_91080_ != null) return;
        // The first 250 ms of a hold draw nothing, so a tap never flashes the panel.
        if (System.currentTimeMillis() - heldFrom < TAP_MILLIS) return;
        LocalPlayer player = client.f_91074_;
        if (player == null) return;
        BlockPos at = target(client);
        // Without a block in sight the spot comes from the player, floored so -0.5 gives -1, the
        // block that holds that point.
        int x = at == null ? (int) Math.floor(player.m_20185_()) : at.m_123341_();
        int z = at == null ? (int) Math.floor(player.m_20189_()) : at.m_123343_();
        List<String> lines = lines(at, x, z);
        int wide = 0;
        for (String line : lines) wide = Math.max(wide, font.m_92895_(line));
        int left = screenWidth / 2 + 12;
        // Vertically centred: five lines of 10 px put the top 25 px above the middle.
        int top = screenHeight / 2 - lines.size() * LINE_H / 2;
        g.fill(left - PAD, top - PAD, left + wide + PAD, top + lines.size() * LINE_H + PAD, 0xC0101014);
        int y = top;
        for (String line : lines) {
            // Only the first line, the location, takes the heading colour.
            g.text(font, line, left, y, y == top ? 0xFFE7C6A0 : 0xFFE0E0E0);
            y += LINE_H;
        }
    }

    /** What is known of the spot: where, whose, how it stands, and how dark. */
    private static List<String> lines(BlockPos at, int x, int z) {
        List<String> lines = new ArrayList<>();
        // The shift floors, so x = -1 is chunk -1 and x = 17 is chunk 1; dividing by 16 would put
        // -1 in chunk 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        lines.add(at == null ? I18n.m_118938_("polis.inspect.here", x, z)
                : I18n.m_118938_("polis.inspect.block", x, at.m_123342_(), z));
        lines.add(I18n.m_118938_("polis.inspect.chunk", chunkX, chunkZ));
        Title title = ClientState.titleAtChunk(chunkX, chunkZ);
        // Open ground is either no title at all or a title with no owner.
        if (title == null || title.owner() == null) lines.add(I18n.m_118938_("polis.inspect.open"));
        else {
            lines.add(I18n.m_118938_("polis.inspect.held", title.ownerName()));
            // Only the first relation that holds is shown, checked in this order.
            if (ClientState.belongsOn(title)) lines.add(I18n.m_118938_("polis.inspect.yours"));
            else if (ClientState.barredFrom(title)) lines.add(I18n.m_118938_("polis.inspect.barred"));
            else if (ClientState.guestOn(title)) lines.add(I18n.m_118938_("polis.inspect.guest"));
            // Where a border display was supplied, say which key draws the claim's edges.
            if (PolisClient.hasWall() && !Borders.lit())
                lines.add(I18n.m_118938_("polis.inspect.borders", PolisClient.borderKeyName()));
        }
        if (Ways.isWay(title))
            lines.add(Ways.tollOf(title) > 0
                    ? I18n.m_118938_("polis.inspect.toll", Currency.format(Ways.tollOf(title)))
                    : I18n.m_118938_("polis.inspect.free_way"));
        if (title != null && title.salePrice() > 0)
            lines.add(I18n.m_118938_("polis.inspect.for_sale", Currency.format(title.salePrice())));
        int depth = ClientState.veil().depth(ClientState.dimension(), x, z);
        // The band word's key is built from the number, so every band Veil.bandOf can return needs
        // a polis.ui.dark_band_N entry.
        if (depth > 0)
            lines.add(I18n.m_118938_("polis.inspect.dark", I18n.m_118938_("polis.ui.dark_band_" + Veil.bandOf(depth)), depth));
        // The tap hint shows only when a block is in sight, since a tap opens nothing otherwise.
        if (at != null) lines.add(I18n.m_118938_("polis.inspect.tap", PolisClient.inspectKeyName()));
        return lines;
    }

    /** The block in sight, or null when none is. */
    private static BlockPos target(Minecraft client) {
        // Any other kind of hit, or none, gives null.
        return client.f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK
                ? hit.m_82425_() : null;
    }
}
