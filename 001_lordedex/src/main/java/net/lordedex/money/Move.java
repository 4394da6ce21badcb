package net.lordedex.money;

/**
 * One line of a purse's statement. {@code why} is a "polis.move.*" key, {@code other} the other
 * party or a detail, {@code amount} signed (negative is out). A set-aside move counts as neither in
 * nor out: coin that stayed the player's, only in another form.
 */
public record Move(long at, String why, String other, int amount, boolean aside) {

    /**
     * Not set aside, so the sign of the amount makes it in or out.
     */
    public Move(long at, String why, String other, int amount) {
        this(at, why, other, amount, false);
    }

    /** The statement row: {@code at;why;other;amount;aside}, aside as 1 or 0. */
    public String row() {
        // A ';' in the detail would shift every field after it.
        return at + ";" + why + ";" + (other == null ? "" : other.replace(';', ',')) + ";" + amount
                + ";" + (aside ? 1 : 0);
    }
}
