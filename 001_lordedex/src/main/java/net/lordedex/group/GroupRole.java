package net.lordedex.group;

/** A member's rank. Declared highest first: rosters sort by this order, and it is on the wire. */
public enum GroupRole {
    /**
     * New ranks must go in rank order; moving one changes how rosters sort.
     */
    OWNER,
    OFFICER,
    MEMBER
}
