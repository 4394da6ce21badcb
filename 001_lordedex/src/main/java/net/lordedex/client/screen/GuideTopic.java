/*
 * Lists the compendium's topics in contents order, each with an icon name, a GuideDirection and
 * one or more quest book entry names. shown() filters that order down to the topics this client
 * can show by checking installed API parts, loaded data, known items and client state. shownById()
 * looks topics up within that filtered list. Translation keys for a topic's title, lead and
 * paragraphs all derive from its lower-case name. paragraphs() gives how many paragraph keys the
 * page reads, and some of those counts vary with the same client checks.
 */
package net.lordedex.client.screen;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.lordedex.api.PolisApi;
import net.lordedex.client.ClientState;
import net.lordedex.land.LayerGoods;
import net.lordedex.land.Veil;
import net.lordedex.land.ZoneLootRoll;
import net.lordedex.server.PersonalLoot;

/**
 * A topic of the compendium, in contents order, with its icon, its direction and the quest
 * book entries it belongs to.
 */
enum GuideTopic {

    START("book", GuideDirection.START, "path"),
    SIGNS("flag_white", GuideDirection.START, "path"),
    HAULING("freight", GuideDirection.ENGINEER, "engineer_rails", "explorer_seeps"),
    FARMING("plot", GuideDirection.STEWARD, "steward_fields", "steward_animals", "steward_greenhouse"),
    COOKING("pot", GuideDirection.STEWARD, "steward_kitchen", "steward_preserving"),
    MONEY("coin_stack", GuideDirection.CITIZEN, "citizen_coin"),
    MARKET("scales", GuideDirection.CITIZEN, "citizen_market"),
    LAND("map", GuideDirection.CITIZEN, "citizen_land"),
    COMMONS("people", GuideDirection.CITIZEN, "citizen_land"),
    ROADS("road", GuideDirection.CITIZEN, "citizen_roads"),
    CONTRACTS("scroll", GuideDirection.CITIZEN, "citizen_contracts"),
    SUPPLY("handshake", GuideDirection.CITIZEN, "citizen_contracts"),
    COURT("gavel", GuideDirection.CITIZEN, "citizen_court", "citizen_council"),
    RENEGADES("wanted", GuideDirection.CITIZEN, "citizen_renegades"),
    WEAPONS("hud/hunt", GuideDirection.FIGHTER, "fighter_first_blade", "fighter_techniques"),
    ARMOUR("shield", GuideDirection.FIGHTER, "fighter_armour"),
    GUNS("hud/bounty", GuideDirection.FIGHTER, "fighter_guns"),
    QUALITY("seal_ok", GuideDirection.FIGHTER, "fighter_repair"),
    WEIGHT("hud/load", GuideDirection.FIGHTER, "fighter_weight"),
    BUILDS("officer", GuideDirection.FIGHTER, "fighter_weight"),
    NAMED_BLADES("crown", GuideDirection.FIGHTER, "fighter_named"),
    WAR("shield", GuideDirection.EXPLORER, "chronicle"),
    DARK_ZONE("gate", GuideDirection.EXPLORER, "explorer_before"),
    AIR("hex", GuideDirection.EXPLORER, "explorer_before"),
    HOLDS("trophy", GuideDirection.EXPLORER, "atlas_resources"),
    LOOT("vault", GuideDirection.EXPLORER, "explorer_ruins", "explorer_caches"),
    CONTAMINATION("hud/contaminated", GuideDirection.EXPLORER, "explorer_outposts"),
    BUILDING("plot", GuideDirection.EXPLORER, "explorer_outposts", "steward_greenhouse"),
    OUTPOSTS("banner", GuideDirection.EXPLORER, "explorer_outposts"),
    OIL("crate", GuideDirection.EXPLORER, "explorer_seeps"),
    TAPS("seal_ok", GuideDirection.EXPLORER, "explorer_seeps"),
    RIFTS("manhunt", GuideDirection.EXPLORER, "explorer_rifts"),
    STRONGHOLDS("tower", GuideDirection.EXPLORER, "explorer_strongholds", "fighter_bosses");

    /** Position right after the lead, before the first paragraph. */
    static final int LEAD = -1;

    /**
     * Paragraph count for the topics paragraphs() does not list, which here are MONEY and ROADS.
     */
    static final int PARAGRAPHS = 3;

    /**
     * Item id tested with FigureArt.known; its presence decides whether FARMING and COOKING are
     * shown.
     */
    private static final String FARMING_MARK = "farmersdelight:cooking_pot";

    private final String icon;
    private final GuideDirection direction;
    private final List<String> book;

    GuideTopic(String icon, GuideDirection direction, String... book) {
        this.icon = icon;
        this.direction = direction;
        // List.of copies the varargs into an unmodifiable list and rejects null entries.
        this.book = List.of(book);
    }

    GuideDirection direction() {
        return direction;
    }

    /** The quest book entries this page belongs to, in their order. */
    List<String> book() {
        return book;
    }

    String icon() {
        return icon;
    }

    /** The topic this one is filed under; most topics are their own home. */
    GuideTopic home() {
        // Only COMMONS, ROADS and STRONGHOLDS are filed under LAND; every other topic returns
        // itself.
        return switch (this) {
            case COMMONS, ROADS, STRONGHOLDS -> LAND;
            default -> this;
        };
    }

    /**
     * Topics shown on this client, in declaration order, leaving out those whose mods,
     * rules or data are missing.
     */
    static List<GuideTopic> shown() {
        // Each filter removes at most its own group of topics and passes all others, and every
        // condition is checked anew on each call, so the result can change as client state or
        // rules change. In the first filter && binds tighter than ||, so it keeps every topic
        // other than the four listed, and keeps those four only when the readings API is
        // installed. The last filter touches only the topics GuideArms.ours claims, keeping them
        // when GuideArms.shown agrees.
        List<GuideTopic> out = Arrays.stream(values())
                // These pages need the readings side of the API.
                .filter(topic -> topic != AIR && topic != OIL && topic != HAULING && topic != SUPPLY
                        || PolisApi.readingsInstalled())
                .filter(topic -> topic != HOLDS || LayerGoods.any())
                .filter(topic -> topic != LOOT || ZoneLootRoll.listed())
                // Farming and cooking need the cooking pot to be known.
                .filter(topic -> (topic != FARMING && topic != COOKING) || FigureArt.known(FARMING_MARK))
                .filter(topic -> topic != STRONGHOLDS || !ClientState.warMap().isEmpty())
                .filter(topic -> topic != TAPS || PolisApi.tapRules() != null)
                .filter(topic -> topic != BUILDING || PolisApi.sealRules() != null)
                .filter(topic -> topic != CONTAMINATION || PolisApi.contaminationRules() != null)
                .filter(topic -> topic != OUTPOSTS || PolisApi.outpostRules() != null)
                .filter(topic -> !GuideArms.ours(topic) || GuideArms.shown(topic))
                .toList();
        return out;
    }

    /** The topic's lower-case id. */
    String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The shown topic with this id, or null when there is none. */
    static GuideTopic shownById(String id) {
        // Builds the shown list on every call and scans it, so the id of a topic hidden on this
        // client returns null just like an unknown id. Ids compare case-sensitively against the
        // lower-case name.
        for (GuideTopic topic : shown()) {
            if (topic.id().equals(id)) {
                return topic;
            }
        }
        return null;
    }

    String title() {
        return "polis.guide." + id();
    }

    String lead() {
        return title() + ".lead";
    }

    /**
     * Counts the paragraph keys p1 up to pN. A few counts depend on the client: COOKING reads 3,
     * or 5 with the readings API; ARMOUR adds one when insignia are shown; HOLDS is one plus the
     * number of Veil bands.
     */
    int paragraphs() {
        return switch (this) {
            case START -> 5;
            case SIGNS, SUPPLY -> 4;
            case HAULING -> 10;
            case FARMING -> 5;
            case COOKING -> 3 + (PolisApi.readingsInstalled() ? 2 : 0);
            case MARKET -> 6;
            case LAND -> 6;
            case COMMONS -> 5;
            case CONTRACTS -> 7;
            case COURT -> 9;
            case RENEGADES -> 9;
            case WEAPONS -> 10;
            case ARMOUR -> 5 + (GuideArms.insigniaShown() ? 1 : 0);
            case GUNS -> 6;
            case QUALITY -> 10;
            case WEIGHT -> 7;
            case BUILDS -> 8;
            case NAMED_BLADES -> 7;
            case WAR -> 9;
            // DARK_ZONE ranges from 9 to 13; with drift active and calm days above zero it reads 9
            // + 4 = 13 paragraphs.
            case DARK_ZONE -> 9 + driftParagraphs();
            case AIR -> 11;
            case HOLDS -> 1 + Veil.bands();
            case LOOT -> 6;
            case CONTAMINATION -> 7;
            case BUILDING -> 18;
            case OUTPOSTS -> 10;
            case OIL -> 12;
            case TAPS -> 19;
            case RIFTS -> 7;
            case STRONGHOLDS -> 5;
            default -> PARAGRAPHS;
        };
    }

    /** Extra paragraphs about drift, only when personal loot is installed and has a weekly cap. */
    private static int driftParagraphs() {
        // There is no drift text unless personal loot is present and the weekly cap is positive; a
        // cap of zero or below counts as no drift.
        if (!PersonalLoot.installed().present()
                || ClientState.driftWeeklyCap() <= 0) {
            return 0;
        }
        // Drift adds one more paragraph while calmDays is positive than when it is zero or below.
        return ClientState.calmDays() > 0 ? 4 : 3;
    }

    String paragraph(int index) {
        // The index is zero-based while keys start at p1: paragraph(0) of MARKET is
        // polis.guide.market.p1. GuideFigure's after values use the same zero-based index.
        return title() + ".p" + (index + 1);
    }
}
