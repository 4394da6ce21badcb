package net.lordedex.server;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.lordedex.Vanilla;
import net.lordedex.watch.Actor;

/**
 * Turns a raw Minecraft entity into the {@link Actor} it stands for: a player, a machine (a fake
 * player), a pet acting for its owner, a creature, or anything else as nature.
 *
 * <p>Names for fake-player ids come from the {@link #names} resolver, which the caller wires in
 * once with {@link #install}.</p>
 */
public final class Actors {
  private Actors() {}

  /** id -> known name, or null when the id is not known. */
  private static Function<UUID, String> names = host -> null;

  /** Wires the name resolver in. */
  public static void install(Function<UUID, String> resolver) {
    names = resolver;
  }

  /** The actor behind a player: the player itself, or a machine when it is a fake player. */
  public static Actor of(ServerPlayer actor) {
    return Vanilla.fake(actor)
        ? machine(actor)
        : Actor.player(actor.m_20148_(), actor.m_36316_().getName());
  }

  /**
   * Returns null for a null entity. Players are checked first, so a fake player becomes a machine
   * and never reaches the pet or creature branches.
   */
  public static Actor of(Entity entity) {
    if (entity == null) return null;
    if (entity instanceof ServerPlayer actor) return of(actor);
    String type = typeOf(entity);
    // An ownable entity with a set owner is a pet acting for that owner id, even when no name is
    // known for it; the name is then an empty string.
    if (entity instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
      UUID owner = ownable.m_21805_();
      return Actor.pet(type, owner, nameOf(owner));
    }
    if (entity instanceof TraceableEntity traceable && traceable.m_19749_() != null) {
      // The one traced back to, resolved the same way, so a projectile fired by a pet carries the
      // pet owner's id. With no resolvable owner the id is null and the name empty.
      Actor owner = of(traceable.m_19749_());
      UUID ownerId = owner == null ? null : owner.person();
      return Actor.nature(type, ownerId, owner == null ? "" : owner.personName());
    }
    // Only living entities count as creatures; anything else without an owner is nature with no
    // person behind it.
    return entity instanceof LivingEntity ? Actor.mob(type) : Actor.nature(type, null, "");
  }

  /** A fake player is a machine, never a person. */
  private static Actor machine(ServerPlayer fake) {
    // Create's deployer is recognised by its fake player class; every other fake is a generic machine.
    String type = fake.getClass().getSimpleName().equals("DeployerFakePlayer")
        ? "create:deployer" : "#machine";
    UUID host = fake.m_20148_();
    String known = names.apply(host);
    String profile = fake.m_36316_().getName();
    // The host id is only passed when the resolver knows a name for it; an unknown host gives a
    // null id and an empty name.
    return Actor.machine(type, profile, known == null ? null : host,
        known == null ? "" : known);
  }

  /** The known name of an id, or an empty string. */
  public static String nameOf(UUID person) {
    String known = person == null ? null : names.apply(person);
    return known == null ? "" : known;
  }

  /** The registry id of an entity's type. */
  private static String typeOf(Entity entity) {
    return String.valueOf(BuiltInRegistries.f_256780_
        .m_7981_(entity.m_6095_()));
  }
}
