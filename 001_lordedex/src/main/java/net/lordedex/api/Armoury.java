package net.lordedex.api;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The named arms a companion mod forges: which weapons a trigger issues, how each is made up, and
 * putting an issued arm into the world. Polis keeps the book of who holds them.
 */
public interface Armoury {

    /** Issues nothing: what the API answers while no arms mod has handed one in. */
    Armoury NONE = new Armoury() {
        @Override
        public List<String> issuedBy(String trigger) {
            return List.of();
        }

        @Override
        public List<String> parts(String weaponId) {
            return List.of();
        }

        @Override
        public boolean drop(String weaponId, int serial, String part, String dimension,
                            double x, double y, double z) {
            // Nothing can be placed without an arms mod, so every drop reports failure.
            return false;
        }

        @Override
        public String nameKey(String weaponId) {
            // The id itself stands in for a key, so there is still something printable when no
            // arms mod answers.
            return weaponId;
        }

        @Override
        public int serialOf(ItemStack stack) {
            // 0 is the "no named arm" answer, so every stack reads as unnamed.
            return 0;
        }
    };

    /**
     * The weapons a trigger issues. Triggers are {@code kill:<entity id>},
     * {@code rift:<layer word>}, {@code heart} and {@code commission}.
     */
    List<String> issuedBy(String trigger);

    /** The pieces a weapon is issued in, one arm each under a single serial. */
    List<String> parts(String weaponId);

    /** Puts one issued piece into the world at the place; false when it could not be. */
    boolean drop(String weaponId, int serial, String part, String dimension, double x, double y, double z);

    /** The translation key of the weapon's name. */
    String nameKey(String weaponId);

    /** The serial a stack carries, 0 when it is no named arm. */
    int serialOf(ItemStack stack);
}
