package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.lordedex.api.CombatRules;
import net.lordedex.api.PolisApi;
import net.lordedex.client.Encumbrance;
import net.lordedex.client.PolisClient;

/**
 * The numbers behind the Arms guide's pages, read out of
 * {@link PolisApi#combatRules()}.
 *
 * <p>Item names come from {@link Things} rather than being written
 * out, so a page names things as the game does.
 */
final class GuideArms {

    /**
     * Key-binding names, read through keyName so the page shows the player's own binding.
     */
    private static final String TECHNIQUE_KEY = "key.polis_arms.technique";

    private static final String GUARD_KEY = "key.polis_arms.guard";

    /**
     * One minute in milliseconds; the named-blades paragraph at index 5 gets it as 60 seconds.
     */
    private static final long MINUTE = 60000L;

    /**
     * Every piece the builds page names; the page is shown only when
     * all of them are known.
     */
    private static final List<String> BUILD_PIECES = List.of(
            "born_in_chaos_v1:dark_metal_armor_chestplate",
            "spartanshields:iron_tower_shield", "scguns:exo_suit_chestplate",
            "scguns:adrien_helm", "minecraft:iron_chestplate",
            "scguns:ridgetop", "minecraft:chainmail_chestplate",
            "scguns:redcoat_coat", "create:netherite_diving_helmet",
            "scguns:anthralite_chestplate", "create:netherite_diving_boots",
            "mowziesmobs:wrought_helmet",
            "mutantmonsters:mutant_skeleton_chestplate");

    private GuideArms() {
    }

    /** The insignia the armour page names. */
    static final String INSIGNIA = "everdawn:warlord_insignia";

    /** The crafting block the plate goes into. */
    private static final String SMITHING_TABLE = "minecraft:smithing_table";

    /** The dark-metal armour plate. */
    private static final String DARK_METAL_PLATE =
            "born_in_chaos_v1:armor_plate_from_dark_metal";

    /** The dark-metal chestplate. */
    private static final String PLATE_BREASTPLATE =
            "born_in_chaos_v1:dark_metal_armor_chestplate";

    /**
     * Whether the insignia, the dark-metal plate and the dark-metal
     * chestplate are all known.
     */
    static boolean insigniaShown() {
        return FigureArt.known(INSIGNIA)
                && FigureArt.known(DARK_METAL_PLATE)
                && FigureArt.known(PLATE_BREASTPLATE);
    }

    /** Whether a subject is one of ours and so rule-backed. */
    static boolean ours(final GuideTopic topic) {
        // Lists the topics that paragraph reads from the rules; any other topic falls to plain
        // translation.
        return switch (topic) {
            case WEAPONS, ARMOUR, GUNS, QUALITY, WEIGHT, BUILDS, NAMED_BLADES -> true;
            default -> false;
        };
    }

    /**
     * Whether a subject may be shown: never without the rules, the
     * weight page only with encumbrance steps, and the builds page
     * only when every piece it names is known.
     */
    static boolean shown(final GuideTopic topic) {
        // Without the rules view no rule-backed page is shown, whatever the topic.
        if (PolisApi.combatRules() == null) {
            return false;
        }
        return switch (topic) {
            case WEIGHT -> Encumbrance.steps() != null;
            // One unknown piece hides the whole builds page, since builds names each of them.
            case BUILDS -> BUILD_PIECES.stream().allMatch(FigureArt::known);
            default -> true;
        };
    }

    /**
     * One paragraph of a rule-backed page, with every rule-born
     * figure filled in from the rules view. Without the rules the
     * plain translation is returned.
     */
    static String paragraph(final GuideTopic topic, final String key, final int index) {
        final CombatRules rules = PolisApi.combatRules();
        if (rules == null) {
            return I18n.m_118938_(key);
        }
        return switch (topic) {
            case WEAPONS -> weapons(key, index, rules);
            case ARMOUR -> armour(key, index, rules.armour());
            case GUNS -> guns(key, index, rules);
            case QUALITY -> quality(key, index, rules.make());
            case WEIGHT -> weight(key, index);
            case BUILDS -> builds(key, index);
            // Only paragraph 5 of named blades takes a figure; every other index is translated
            // plain.
            case NAMED_BLADES -> index == 5
                    ? I18n.m_118938_(key, MINUTE / 1000L)
                    : I18n.m_118938_(key);
            default -> I18n.m_118938_(key);
        };
    }

    private static String weapons(final String key, final int index, final CombatRules rules) {
        final CombatRules.Blows blows = rules.blows();
        final CombatRules.Armour armour = rules.armour();
        final CombatRules.Arts arts = rules.arts();
        return switch (index) {
            case 1 -> I18n.m_118938_(key, blows.rollDagger(),
                    blows.rollSword(), blows.rollHeavy());
            case 2 -> I18n.m_118938_(key, figure(blows.head()),
                    figure(blows.headRifle()), figure(blows.limb()));
            case 3 -> I18n.m_118938_(key, figure(blows.backMelee()),
                    figure(blows.backRanged()), blows.fightSeconds(),
                    figure(blows.helpless()));
            case 4 -> I18n.m_118938_(key, armour.evenPercent(),
                    armour.alwaysAbove(), armour.neverBelow());
            case 6 -> I18n.m_118938_(key, keyName(TECHNIQUE_KEY),
                    figure(arts.chargeSeconds()));
            case 7 -> I18n.m_118938_(key, figure(arts.switchSeconds()),
                    arts.switchPen());
            case 8 -> I18n.m_118938_(key, keyName(GUARD_KEY),
                    arts.parryMillis(), figure(arts.riposteSeconds()),
                    figure(arts.riposte()));
            case 9 -> I18n.m_118938_(key, figure(arts.breakSeconds()));
            default -> I18n.m_118938_(key);
        };
    }

    private static String armour(final String key, final int index, final CombatRules.Armour armour) {
        return switch (index) {
            // The second figure is the top class's total, for example 4 per class with top class 5
            // gives 20.
            case 1 -> I18n.m_118938_(key, armour.perClass(),
                    armour.perClass() * armour.topClass());
            case 2 -> I18n.m_118938_(key, armour.wornKeeps());
            case 3 -> I18n.m_118938_(key, classes(armour));
            case 4 -> I18n.m_118938_(key, I18n.m_118938_(GuideTopic.WEIGHT.title()));
            // The insignia step is given as going from one class below the top to the top class.
            case 5 -> I18n.m_118938_(key, Things.nameOf(INSIGNIA),
                    Things.nameOf(SMITHING_TABLE), armour.topClass() - 1,
                    Things.nameOf(DARK_METAL_PLATE),
                    Things.nameOf(PLATE_BREASTPLATE), armour.topClass());
            default -> I18n.m_118938_(key);
        };
    }

    /** Each armour class with what it stops, in the words the
     *  rules brought. */
    private static String classes(final CombatRules.Armour armour) {
        final List<String> said = new ArrayList<>();
        // The list index is the armour class number, so class 0 is the first entry in stops.
        for (int armourClass = 0; armourClass < armour.stops().size(); armourClass++) {
            said.add(I18n.m_118938_("polis.guide.armour.class",
                    armourClass, armour.stops().get(armourClass).getString()));
        }
        return String.join("; ", said);
    }

    private static String guns(final String key, final int index, final CombatRules rules) {
        return switch (index) {
            case 1 -> I18n.m_118938_(key, rules.armour().rifleFromPen(),
                    figure(rules.blows().headRifle()));
            case 3 -> I18n.m_118938_(key, rules.blows().rollGun());
            case 4 -> I18n.m_118938_(key, rules.guns().jamFromWear(),
                    rules.guns().jamAtBroken());
            default -> I18n.m_118938_(key);
        };
    }

    private static String quality(final String key, final int index, final CombatRules.Make make) {
        // The last grade is taken as the best; an empty grades list would throw here.
        final String best = I18n.m_118938_(make.grades().get(make.grades().size() - 1));
        return switch (index) {
            case 1 -> I18n.m_118938_(key, bands(make), best, make.masterDurability());
            case 2 -> I18n.m_118938_(key, Things.nameOf("minecraft:crafting_table"),
                    Things.nameOf("create:mechanical_crafter"),
                    I18n.m_118938_(make.ceilings().get(0)),
                    I18n.m_118938_(make.ceilings().get(1)),
                    I18n.m_118938_(make.ceilings().get(2)));
            case 3 -> I18n.m_118938_(key, found(make),
                    make.foundLow(), make.foundHigh());
            case 4 -> I18n.m_118938_(key, make.bladeFullFrom(),
                    make.bladeKeeps());
            case 5 -> I18n.m_118938_(key, Things.nameOf("polis_arms:whetstone"),
                    Things.nameOf("polis_arms:armourer_kit"),
                    make.fieldRestore(), make.fieldLossLow(),
                    make.fieldLossHigh(), make.whetstoneUses(),
                    make.kitUses());
            case 6 -> I18n.m_118938_(key, make.workshopUses(),
                    make.workshopLossLow(), make.workshopLossHigh(),
                    best, make.masterworkLoss());
            case 7 -> I18n.m_118938_(key, make.wornOutBelow());
            default -> I18n.m_118938_(key);
        };
    }

    /** Each grade with its band, from one bound to the next. */
    private static String bands(final CombatRules.Make make) {
        final List<String> said = new ArrayList<>();
        for (int grade = 0; grade < make.grades().size(); grade++) {
            // Bands holds one more entry than grades: grade i runs from bands[i] to bands[i+1], so
            // three grades need four bounds.
            said.add(I18n.m_118938_("polis.guide.quality.band",
                    I18n.m_118938_(make.grades().get(grade)),
                    signed(make.bands().get(grade)),
                    signed(make.bands().get(grade + 1))));
        }
        return String.join(" · ", said);
    }

    /** Each grade with its share of found items. */
    private static String found(final CombatRules.Make make) {
        final List<String> said = new ArrayList<>();
        for (int grade = 0; grade < make.grades().size(); grade++) {
            said.add(I18n.m_118938_("polis.guide.quality.share",
                    I18n.m_118938_(make.grades().get(grade)),
                    make.found().get(grade)));
        }
        return String.join(" · ", said);
    }

    /**
     * The weight pages, with the encumbrance steps and the labels
     * key filled in from the game.
     */
    private static String weight(final String key, final int index) {
        final double[] steps = Encumbrance.steps();
        return switch (index) {
            // The 50 is passed straight into the first weight paragraph as its figure.
            case 0 -> I18n.m_118938_(key, 50);
            // Steps can be null even though shown checks for it, so the paragraph prints dashes
            // instead of failing; at least two steps are read when present.
            case 4 -> steps == null
                    ? I18n.m_118938_(key, "-", "-")
                    : I18n.m_118938_(key, Encumbrance.figureOf(steps[0]),
                            Encumbrance.figureOf(steps[1]));
            case 5 -> I18n.m_118938_(key, Encumbrance.shownFromPercent(),
                    PolisClient.labelsKeyName());
            default -> I18n.m_118938_(key);
        };
    }

    private static String builds(final String key, final int index) {
        return switch (index) {
            case 1 -> I18n.m_118938_(key,
                    name("born_in_chaos_v1:dark_metal_armor_chestplate"),
                    name("spartanshields:iron_tower_shield"));
            case 2 -> I18n.m_118938_(key,
                    name("scguns:exo_suit_chestplate"));
            case 3 -> I18n.m_118938_(key, name("scguns:adrien_helm"),
                    name("minecraft:iron_chestplate"));
            case 4 -> I18n.m_118938_(key, name("scguns:ridgetop"),
                    name("minecraft:chainmail_chestplate"));
            case 5 -> I18n.m_118938_(key, name("scguns:adrien_helm"),
                    name("scguns:redcoat_coat"));
            case 6 -> I18n.m_118938_(key,
                    name("create:netherite_diving_helmet"),
                    name("scguns:anthralite_chestplate"),
                    name("create:netherite_diving_boots"));
            case 7 -> I18n.m_118938_(key,
                    name("mowziesmobs:wrought_helmet"),
                    name("mutantmonsters:mutant_skeleton_chestplate"));
            default -> I18n.m_118938_(key);
        };
    }

    /** The in-game name without its colour codes. */
    private static String name(final String id) {
        // Strips each section sign together with the one character after it, the game's colour and
        // style codes, so the name reads plain inside the paragraph.
        return Things.nameOf(id).replaceAll("§.", "");
    }

    /** The current name of a key binding, as the player has it
     *  bound. */
    private static String keyName(final String binding) {
        // A keybind component, so the text is the key as currently bound, not the binding's id.
        return Component.m_237117_(binding).getString();
    }

    /** A percent with its sign: "+25", "0", "−10". */
    private static String signed(final int percent) {
        return percent > 0 ? "+" + percent
                : percent < 0 ? "−" + (-percent) : "0";
    }

    /** A rules figure for a page: whole numbers print bare, the
     *  rest to at most two places without trailing zeros. */
    private static String figure(final double value) {
        // Whole values print with no decimal point, so 2.0 becomes "2".
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        // Root locale keeps a dot as the decimal mark; trailing zeros and then a bare dot are
        // trimmed, so 1.50 becomes "1.5" and 0.333 becomes "0.33".
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
