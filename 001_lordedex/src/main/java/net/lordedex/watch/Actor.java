package net.lordedex.watch;

import java.util.UUID;

/**
 * Who or what did an act: a player, a pet for its owner, a machine for its host, a creature, an
 * agency of the world (fire, flow, a projectile) with whoever set it going, or a restore.
 *
 * @param type       the entity, machine or {@code #word} that acted
 * @param person     the person answerable, or null
 * @param personName that person's name, or empty
 * @param profile    a machine's fake-player name, else empty
 */
public record Actor(Kind kind, String type, UUID person, String personName, String profile) {

    /** What sort of doer; the name is written to rows the client reads. */
    public enum Kind { PLAYER, PET, MOB, MACHINE, NATURE, RESTORE }

    public Actor {
        type = type == null ? "" : type;
        personName = personName == null ? "" : personName;
        profile = profile == null ? "" : profile;
    }

    public static Actor player(UUID id, String name) {
        return new Actor(Kind.PLAYER, "minecraft:player", id, name, "");
    }

    public static Actor pet(String entityType, UUID owner, String ownerName) {
        return new Actor(Kind.PET, entityType, owner, ownerName, "");
    }

    /** Fire, flow, a projectile and the like, with the person behind it when one is known. */
    public static Actor nature(String type, UUID person, String personName) {
        return new Actor(Kind.NATURE, type, person, personName, "");
    }

    public static Actor mob(String entityType) {
        return new Actor(Kind.MOB, entityType, null, "", "");
    }

    /** A fake player; the host is null when it is not known. */
    public static Actor machine(String type, String profileName, UUID host, String hostName) {
        return new Actor(Kind.MACHINE, type, host, hostName, profileName);
    }

    /** Blocks put back by an operator's restore. */
    public static Actor restore(UUID operator, String operatorName) {
        return new Actor(Kind.RESTORE, "#restore", operator, operatorName, "");
    }

    /** The acting person's id; for hands, the player or the pet's owner. */
    public UUID id() {
        return person;
    }

    /** A real player, or a pet acting for one: only hands are charged and can harm. */
    public boolean hands() {
        return person != null && (kind == Kind.PLAYER || kind == Kind.PET);
    }

    /** {@code kind/type/person}: one key per doer, read back by the client's doer key. */
    public String key() {
        return kind.name() + "/" + type + "/" + (person == null ? "" : person.toString());
    }
}
