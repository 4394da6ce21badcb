package net.lordedex.market;

/** Energy prices are counted in tenths; this shows them with their one decimal. */
public final class EnergyPrice {

    private EnergyPrice() {}

    /** 123 gives "12.3", -5 gives "-0.5". */
    public static String tenths(long tenths) {
        long whole = Math.abs(tenths);
        // The sign goes in front on its own, so -5 reads "-0.5" and not "0.-5".
        return (tenths < 0 ? "-" : "") + whole / 10 + "." + whole % 10;
    }
}
