package net.lordedex.api;

/**
 * The air where the player stands in the Dark, as the air mod reads it on the client.
 *
 * @param state 0 no reading, 1 clean, 2 leak, 3 sulphur, 4 mask, 5 tank
 * @param secondsLeft how long the air lasts as it is
 * @param dose the sulphur taken in
 * @param nerve the player's nerve out of 100, negative when not kept
 * @param thirdsSpent the thirds of the air supply used, 0 to 3
 */
public record ZoneReading(int state, int secondsLeft, int dose, int nerve, int thirdsSpent) {

    /** No reading: what the API answers while no air mod has handed one in. */
    public static final ZoneReading NONE = new ZoneReading(0, 0, 0, -1, 0);
}
