package net.lordedex.api;

/**
 * The contaminated stacks the player carries, on the client: how many, whether over the limit,
 * and whether one is worn or held in use.
 */
public record ContaminationLoad(int stacks, boolean over, boolean inUse) {

    /** Nothing carried: what the API answers while no mod has handed a load in. */
    public static final ContaminationLoad NONE = new ContaminationLoad(0, false, false);

    /**
     * Any carried stack counts, whether or not the load is over the limit.
     */
    public boolean any() {
        return stacks > 0;
    }
}
