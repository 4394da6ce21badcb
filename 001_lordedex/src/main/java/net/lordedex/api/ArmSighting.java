package net.lordedex.api;

import java.util.UUID;

/**
 * A named arm seen in someone's hands, as the arms mod reports it to Polis's records.
 *
 * @param wornOut whether the arm is worn past use
 */
public record ArmSighting(String weapon, int serial, UUID holder, String holderName,
                          String dimension, int x, int z, boolean wornOut) {

    /**
     * What the book stamps on a sighted arm: the holding's stamp, and whether the arm is a forgery
     * rather than the original.
     */
    public record Stamp(int stamp, boolean forged) {}
}
