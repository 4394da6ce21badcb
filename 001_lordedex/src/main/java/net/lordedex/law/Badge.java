package net.lordedex.law;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * The marks drawn next to a name. Three separate things, so three entries. A player carries a set
 * and any number of them can stand at once.
 */
public enum Badge {
  /**
   * Only RENEGADE is a warning and shown in the world; the other two appear only where full badge
   * sets are dressed.
   */
  RENEGADE("\u2620", ChatFormatting.RED, "polis.ui.badge_renegade", "polis.ui.badge_renegade.tip", true, true),
  REAPER("\u2694", ChatFormatting.DARK_AQUA, "polis.ui.badge_reaper", "polis.ui.badge_reaper.tip", false, false),
  JUDGE("\u2605", ChatFormatting.GOLD, "polis.ui.badge_judge", "polis.ui.badge_judge.tip", false, false);

  private final String mark;
  private final ChatFormatting colour;
  private final String key;
  private final String tipKey;
  private final boolean warning;
  private final boolean inWorld;

  Badge(String mark, ChatFormatting colour, String key, String tipKey, boolean warning, boolean inWorld) {
    this.mark = mark;
    this.colour = colour;
    this.key = key;
    this.tipKey = tipKey;
    this.warning = warning;
    this.inWorld = inWorld;
  }

  public String mark() { return mark; }
  public ChatFormatting colour() { return colour; }
  public String key() { return key; }
  /** Whether this badge is also shown on names in the world. */
  public boolean inWorld() { return inWorld; }

  /**
   * One badge as it reads on its own; when {@code tipped}, hovering shows its name and what it
   * means.
   */
  public Component mark(boolean tipped) {
    // Every mark takes its own colour whether or not a tip is attached.
    Style style = Style.f_131099_.m_131140_(colour);
    if (tipped) {
      // The hover reads name, a dark grey dash, then the tip text in grey.
      style = style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
          Component.m_237119_()
              .m_7220_(Component.m_237115_(key).m_130940_(colour))
              .m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.DARK_GRAY))
              .m_7220_(Component.m_237115_(tipKey).m_130940_(ChatFormatting.GRAY))));
    }
    return Component.m_237113_(mark).m_130948_(style);
  }

  /** A name with its badges in front of it; a warning badge colours the name as well. */
  public static Component dress(Component name, Set<Badge> badges, boolean tipped) {
    // With no name or no badges the name comes back unchanged, without the trailing space.
    if (name == null || badges == null || badges.isEmpty()) return name;
    MutableComponent out = Component.m_237119_();
    boolean wanted = false;
    // Marks follow the set's iteration order; for an EnumSet that is declaration order.
    for (Badge mark : badges) {
      out.m_7220_(mark.mark(tipped));
      wanted |= mark.warning;
    }
    // A single space separates the marks from the name.
    out.m_7220_(Component.m_237113_(" "));
    // the name takes the warning colour as well
    return out.m_7220_(wanted ? name.m_6881_().m_130940_(RENEGADE.colour) : name);
  }

  /** A name with only the badges shown in the world, without hover tips. */
  public static Component dressInWorld(Component name, Set<Badge> badges) {
    // An EnumSet keeps declaration order; badges must not be null here, unlike in dress.
    EnumSet<Badge> visible = EnumSet.noneOf(Badge.class);
    for (Badge mark : badges) if (mark.inWorld) visible.add(mark);
    // If no badge is shown in the world, dress returns the bare name.
    return dress(name, visible, false);
  }
}
