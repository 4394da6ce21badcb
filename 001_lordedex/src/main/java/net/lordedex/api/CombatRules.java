package net.lordedex.api;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The combat rules the arms mod plays by, as figures for the guide: blows, armour, the fighting
 * arts, how arms are made and kept, and guns. Percentages are whole numbers, shares are fractions.
 */
public record CombatRules(Blows blows, Armour armour, Arts arts, Make make, Guns guns) {

    /** Damage rolls as written (e.g. "2d4"), and the multipliers where a blow lands. */
    public record Blows(String rollDagger, String rollSword, String rollHeavy, String rollGun,
                        double head, double headRifle, double limb, double backMelee, double backRanged,
                        double helpless, int fightSeconds) {}

    /**
     * Armour classes: the even chance and its bounds, the protection per class up to the top
     * class, what worn armour keeps, what each class stops (class 0 first), and the penetration
     * from which a rifle goes through.
     */
    public record Armour(int evenPercent, int alwaysAbove, int neverBelow, int perClass, int topClass,
                         int wornKeeps, List<Component> stops, int rifleFromPen) {}

    /** The fighting arts: charge, switching stance, parry and riposte, guard break. */
    public record Arts(double chargeSeconds, double switchSeconds, int switchPen, int parryMillis,
                       double riposteSeconds, double riposte, double breakSeconds) {}

    /**
     * Making and keeping arms: the grades (translation keys, best last) with their quality bands
     * (one bound more than grades, percent), the share of each grade among found arms, the
     * ceilings of each way of crafting (translation keys), durability and repair figures.
     */
    public record Make(List<String> grades, List<Integer> bands, List<Integer> found, List<String> ceilings,
                       int masterDurability, int foundLow, int foundHigh, int bladeFullFrom, int bladeKeeps,
                       int fieldRestore, int fieldLossLow, int fieldLossHigh, int whetstoneUses, int kitUses,
                       int workshopUses, int workshopLossLow, int workshopLossHigh, int masterworkLoss,
                       int wornOutBelow) {}

    /** Guns: the jam chance added by wear, and at a broken gun, in percent. */
    public record Guns(int jamFromWear, int jamAtBroken) {}
}
