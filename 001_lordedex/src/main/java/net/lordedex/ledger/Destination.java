package net.lordedex.ledger;

/**
 * Where a delivery goes, kept in a DELIVER term's text: a bare name, or {@code name@x,z} when the
 * place was pointed at on the map.
 */
public record Destination(String name, boolean pointed, int x, int z) {

    /** The place the text names, or null when it names none. */
    public static Destination read(String text) {
        if (text == null || text.isBlank()) return null;
        // The last '@' splits, so a name may hold an '@' of its own.
        int at = text.lastIndexOf('@');
        if (at >= 0) {
            // Exactly two parts are needed. "a@5" or "a@1,2,3" falls through and is read as a bare
            // name.
            String[] xz = text.substring(at + 1).split(",");
            if (xz.length == 2) {
                try {
                    return new Destination(text.substring(0, at), true,
                            Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim()));
                } catch (NumberFormatException notAPlace) {
                    // Not coordinates after all: the whole text is the name.
                }
            }
        }
        // A bare name keeps its whole text, any '@' included, at 0,0.
        return new Destination(text, false, 0, 0);
    }

    /** The text form read() reads back. */
    @Override
    public String toString() {
        return pointed ? name + "@" + x + "," + z : name;
    }
}
