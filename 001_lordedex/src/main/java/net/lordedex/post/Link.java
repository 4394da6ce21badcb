package net.lordedex.post;

import java.util.UUID;

/**
 * The links a note carries to what it is about, followed by the client: {@code kind:argument},
 * where the argument is an id, or {@code x:z[:dimension]} for a place. A dimension holds its own
 * ':', so readers split a place argument at most three ways.
 */
public final class Link {

    private Link() {}

    public static String group(UUID group) { return "group:" + group; }

    public static String player(UUID player) { return "player:" + player; }

    public static String contract(String id) { return "contract:" + id; }

    public static String toll(long passageId) { return "toll:" + passageId; }

    /**
     * Kinds with no argument still end in ':', so argOf gives "".
     */
    public static String bank() { return "bank:"; }

    public static String store() { return "store:"; }

    public static String lots() { return "lots:"; }

    /** A complaint is followed to its court case. */
    public static String complaint(long caseId) { return "case:" + caseId; }

    public static String plot(int blockX, int blockZ) { return "plot:" + blockX + ":" + blockZ; }

    /**
     * plot(16, -32, "minecraft:overworld") gives plot:16:-32:minecraft:overworld. Its argument
     * splits three ways into 16, -32 and minecraft:overworld.
     */
    public static String plot(int blockX, int blockZ, String dimension) {
        return plot(blockX, blockZ) + ":" + dimension;
    }

    public static String parcel(int blockX, int blockZ, String dimension) {
        return "parcel:" + blockX + ":" + blockZ + ":" + dimension;
    }

    /** The text before the first ':'; the whole link when it has none. */
    public static String kindOf(String link) {
        // Null gives "" rather than throwing.
        if (link == null) return "";
        int colon = link.indexOf(':');
        return colon < 0 ? link : link.substring(0, colon);
    }

    /** The text after the first ':'; empty when there is none. */
    public static String argOf(String link) {
        if (link == null) return "";
        int colon = link.indexOf(':');
        // Everything after the first ':' only, so a place argument keeps its own ':'s.
        return colon < 0 ? "" : link.substring(colon + 1);
    }
}
