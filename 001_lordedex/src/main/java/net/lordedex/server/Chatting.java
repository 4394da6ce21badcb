package net.lordedex.server;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.law.Badge;

/** Broadcasts a player's chat line with their badges in front of their name. */
public final class Chatting {
  private Chatting() {}

  // Grey for the ": " between the name and the words.
  private static final Style QUIET = Style.f_131099_.m_131148_(TextColor.m_131266_(8091759));

  /**
   * Broadcasts {@code message} from {@code from} with {@code badges} on their name. Returns false,
   * sending nothing, when the cleaned message is empty.
   *
   * <p>Section signs are replaced so the player's words cannot carry format codes.</p>
   */
  public static boolean said(ServerPlayer from, String message, Set<Badge> badges) {
    String words = strip(message);
    // A message made only of section signs and spaces becomes empty, so nothing is sent.
    if (words.isEmpty()) return false;
    MutableComponent line = Component.m_237119_()
        .m_7220_(Badge.dress(from.m_5446_(), badges, true))
        .m_7220_(Component.m_237113_(": ").m_6270_(QUIET))
        .m_7220_(Component.m_237113_(words));
    // The line goes to every player on the server's player list, with the badges in front of the
    // sender's display name.
    from.f_8924_.m_6846_().m_240416_(line, false);
    return true;
  }

  /** Replaces every section sign with a space and trims; null becomes an empty string. */
  private static String strip(String raw) {
    if (raw == null) return "";
    // For example "§cHi " becomes "cHi", because the sign turns into a space that is then trimmed.
    return raw.replace('\u00a7', ' ').trim();
  }
}
