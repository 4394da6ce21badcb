package net.lordedex.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.lordedex.Vanilla;
import net.lordedex.api.ContaminationLoad;
import net.lordedex.api.PolisApi;
import net.lordedex.api.ZoneReading;
import net.lordedex.client.screen.Anim;
import net.lordedex.client.screen.Things;
import net.lordedex.client.screen.Ui;
import net.lordedex.land.Airspace;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Ways;
import net.lordedex.law.Hex;
import net.lordedex.money.Currency;

/**
 * Client-side reading of the player's ground and surroundings, rebuilt each tick and handed to the
 * ribbon. All state is static and belongs to the local player. forget() clears it whenever there
 * is no player, so a new world starts from open ground with nothing spoken of.
 */
public final class Standing {

    /** Veil band from which depth is given in thousands of blocks. */
    private static final int BLURS_FROM_LAYER = 3;

    /** Blocks in a kilometre, for depths given in thousands. */
    private static final int METRES_PER_KILOMETRE = 1_000;

    /** Milliseconds in a second. */
    private static final long MILLIS_PER_SECOND = 1_000;

    /** Nerve below which it is spoken of, and below which it is spoken of as low. */
    private static final int NERVE_SAID_BELOW = 70;
    private static final int NERVE_LOW_BELOW = 40;

    /**
     * Floor of the look-ahead reach, the widening once something is already spoken of, and the ceilings of the reach
     * for claims, the dark line and seeps.
     */
    private static final double NEAR_ON = 32;
    private static final double OFF_SHARE = 1.5;
    private static final double REACH_GROUND = 128;
    private static final double REACH_LINE = 320;
    private static final double REACH_SEEP = 320;

    /** Seconds of walking that the ground ahead stretches to. */
    private static final double LEAD_SECONDS = 5;

    /** Least reach at which a seep is spoken of. */
    private static final double SEEP_NAMED = 256;

    /** Past this in one tick it was a teleport, not a stride. */
    private static final double TELEPORT = 12;

    /** How fast the measured speed moves toward the last stride. */
    private static final double SPEED_EASE = 0.25;

    /** Speed, in blocks a second, above which the player counts as moving. */
    private static final double MOVING = 1.0;

    private static final long SOUND_GAP_MILLIS = 2_500;
    private static final long LEAVE_MILLIS = 1_000;

    /** Arrows clockwise from straight ahead. */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /** Helmet tags that let the wearer breathe, by dark band; band 0 needs none. */
    private static final List<TagKey<Item>> BREATHES = Arrays.asList(
            null,
            TagKey.m_203882_(Registries.f_256913_, Vanilla.id("breathes_deep")),
            TagKey.m_203882_(Registries.f_256913_, Vanilla.id("breathes_far")));

    /** Item named when the player may not survey the dark. */
    private static final String SOUNDING_GLASS = "polis_atmos:sounding_glass";

    /**
     * The class is never instantiated; all state is static.
     */
    private Standing() {}

    /** How the ground underfoot stands, with the sound played on arriving on it. */
    public enum Footing {
        OPEN(null, 0, 0),
        WAY_FREE(null, 0, 0),
        WAY_TOLLED(Vanilla.tollClick(), 0.5f, 1.0f),
        OWN_CORRIDOR(SoundEvents.f_144243_, 0.6f, 1.2f),
        BARRED(SoundEvents.f_11699_, 0.7f, 1.4f);

        private final SoundEvent arrival;
        private final float volume;
        private final float pitch;

        Footing(SoundEvent arrival, float volume, float pitch) {
            this.arrival = arrival;
            this.volume = volume;
            this.pitch = pitch;
        }

        /** Footings that are held for a moment before being left; see {@link #settle}. */
        boolean costing() {
            return this == WAY_TOLLED || this == BARRED;
        }
    }

    private static Footing footing = Footing.OPEN;
    private static boolean footingKnown;

    /** When the current footing was last confirmed by the ground underfoot. */
    private static long footingSeen;

    /** The claim the current footing was last computed from, for the toll it names. */
    private static Title footingUnder;
    private static Footing rang;
    private static long rangAt;
    private static boolean wasDark;

    /** Whether wasDark holds an earlier reading. */
    private static boolean halfKnown;

    /** Which near things are currently spoken of. */
    private static boolean closedNear;
    private static boolean wayNear;
    private static boolean lineNear;
    private static boolean seepNear;

    /** Recent positions while overflying, for telling passing over from lingering. */
    private static final java.util.ArrayDeque<double[]> FLIGHT = new java.util.ArrayDeque<>();

    private static boolean passing(double x, double z) {
        long at = Anim.now();
        FLIGHT.addLast(new double[] {at, x, z});
        while (FLIGHT.size() > 2 && at - FLIGHT.peekFirst()[0] > 3_000) FLIGHT.removeFirst();
        // The deque is never empty here because an entry was just added. On the first call from ==
        // the new entry, so the distance and time are both zero.
        double[] from = FLIGHT.peekFirst();
        return Airspace.passing(Math.hypot(x - from[1], z - from[2]), (long) (at - from[0]));
    }

    private static double speed;
    private static double lastX;
    private static double lastZ;
    private static boolean tracked;

    public static Footing footing() {
        return footing;
    }

    /** True while barred underfoot, or near a closed claim or the dark line. */
    public static boolean warning() {
        return footing == Footing.BARRED || closedNear || lineNear;
    }

    /** Whether the dark line is spoken of. */
    public static boolean lineNear() {
        return lineNear;
    }

    /** How far off the dark line stays spoken of once it has been. */
    public static double lineReach() {
        return reach(REACH_LINE) * OFF_SHARE;
    }

    public static void forget() {
        footing = Footing.OPEN;
        footingKnown = false;
        footingSeen = 0;
        closedNear = wayNear = lineNear = seepNear = false;
        speed = 0;
        tracked = false;
        FLIGHT.clear();
        rang = null;
        halfKnown = false;
        wasDark = false;
        Ribbon.forget();
        Tally.forget();
    }

    /** Reads where the player stands and what lies near, and hands it to the ribbon. */
    public static void tick() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            forget();
            return;
        }
        double px = player.m_20185_();
        double pz = player.m_20189_();
        track(px, pz);
        ChunkPos here = player.m_146902_();
        Title under = ClientState.heldAtChunk(here.f_45578_, here.f_45579_);
        // Passing over a claim counts as open ground; lingering above it does not.
        boolean overhead = Airspace.overflying(player);
        // Clearing on landing means a new overflight is judged only on its own positions, not on
        // an earlier flight.
        if (!overhead) FLIGHT.clear();
        boolean aloft = overhead && passing(px, pz);
        boolean inDark = ClientState.darkAt(net.minecraft.util.Mth.m_14107_(px), net.minecraft.util.Mth.m_14107_(pz))
                && !ClientState.veil().elsewhere(ClientState.dimension());

        // Claims are looked for within the reach, widened for ones already spoken of.
        double groundOn = reach(REACH_GROUND);
        // The scan reaches the widened distance, because a claim already spoken of must still be
        // found out to groundOn × 1.5.
        double groundOff = groundOn * OFF_SHARE;
        // This is the chunk radius to cover groundOff, plus one for the chunk partly in range. At
        // 128 × 1.5 = 192 blocks, that gives 12 + 1 = 13, a 27×27 chunk square.
        int scan = (int) Math.ceil(groundOff / 16) + 1;
        Near closed = null;
        Near way = null;
        for (int dz = -scan; dz <= scan; dz++)
            for (int dx = -scan; dx <= scan; dx++) {
                int cx = here.f_45578_ + dx;
                int cz = here.f_45579_ + dz;
                Title title = ClientState.heldAtChunk(cx, cz);
                if (title == null) continue;
                double away = blocksTo(px, pz, cx, cz);
                // The square's corners lie beyond the circle, so chunks past groundOff are skipped
                // by their true nearest-point distance.
                if (away > groundOff) continue;
                if (ClientState.barredFrom(title) && (closed == null || away < closed.away)) {
                    closed = toChunk(px, pz, cx, cz, away, title.ownerName(), 0);
                }
                if (Ways.tollOf(title) > 0 && !ClientState.ridesFree(title) && (way == null || away < way.away)) {
                    way = toChunk(px, pz, cx, cz, away, title.ownerName(), tollOn(title));
                }
            }
        Near line = toLine(px, pz);
        Near seep = toSeep(px, pz);
        closedNear = nearer(closed, closedNear, groundOn);
        wayNear = nearer(way, wayNear, groundOn);
        lineNear = nearer(line, lineNear, reach(REACH_LINE));
        // Seeps are kept at SEEP_NAMED even when slow, so a known seep within 256 blocks is named
        // whatever the speed.
        seepNear = nearer(seep, seepNear, Math.max(SEEP_NAMED, reach(REACH_SEEP)));
        // This must run every tick, even when nothing else changes, so wasDark tracks the last
        // reading.
        crossed(player, inDark);

        Footing raw = footingOf(under, aloft, ClientState.barredFrom(under));
        Footing now = settle(raw);
        // While an old footing is held, footingUnder keeps naming the claim it came from.
        if (now == raw) footingUnder = under;
        // The sound is played before footing is overwritten, since announce needs the change.
        // footingKnown makes the first tick after forget() announce even if the footing equals the
        // reset OPEN.
        if (!footingKnown || now != footing) announce(player, now);
        footing = now;
        footingKnown = true;

        List<Ribbon.Note> ahead = aheadNotes(player, now, closed, way, line, seep, inDark);
        // Index 0 puts the overflight or grace notice ahead of the rest of the ahead notes.
        if (aloft && ClientState.barredFrom(under))
            ahead.add(0, Ribbon.Note.of(Ribbon.Fact.BORDER, "polis.band.passing"));
        if (!aloft && ClientState.graceExcuses(under))
            ahead.add(0, Ribbon.Note.of(Ribbon.Fact.BORDER, "polis.band.grace", under.ownerName()));

        ZoneReading air = PolisApi.reading();
        // With air readings installed they decide; otherwise the helmet is checked against the dark band.
        boolean breathless = PolisApi.readingsInstalled() ? costsAir(air)
                : inDark && breathless(Veil.bandOf(ClientState.darkDepth()));
        Ribbon.ground(new Ribbon.Ground(
                under == null ? "" : under.ownerName(),
                hereNotes(under, now, aloft, inDark, breathless, air),
                ahead,
                saidNotes(player, inDark, air),
                !ahead.isEmpty() && speed > MOVING));
    }

    /** Notes said while in the dark: which band it is, and what can still be put right. */
    private static List<Ribbon.Note> saidNotes(LocalPlayer player, boolean inDark, ZoneReading air) {
        if (!inDark) return List.of();
        String band = I18n.m_118938_("polis.ui.dark_band_" + Veil.bandOf(ClientState.darkDepth()));
        List<Ribbon.Note> notes = new ArrayList<>();
        notes.add(Ribbon.Note.of(Ribbon.Fact.DARK_ZONE, "polis.band.dark_zone", band));
        notes.addAll(beforeTheMistake(player, air));
        return notes;
    }

    /** Advisories about things the player can still change: surveying the dark and a bed at hand. */
    private static List<Ribbon.Note> beforeTheMistake(LocalPlayer player, ZoneReading air) {
        List<Ribbon.Note> notes = new ArrayList<>();
        if (!PolisApi.maySurvey(player))
            notes.add(Ribbon.Note.of(
                    Ribbon.Fact.DARK_ZONE,
                    "polis.band.map_blind",
                    Things.nameOf(SOUNDING_GLASS)));
        // A bed at hand is warned of unless the air reads clean (state 1).
        if (PolisApi.readingsInstalled() && air.state() != 1 && bedAtHand(player))
            notes.add(Ribbon.Note.of(Ribbon.Fact.DARK_AIR, "polis.band.bed_unserved"));
        return notes;
    }

    /** A bed in either hand, or a bed block being looked at. */
    private static boolean bedAtHand(LocalPlayer player) {
        if (player.m_21205_().m_204117_(ItemTags.f_13146_)
                || player.m_21206_().m_204117_(ItemTags.f_13146_))
            return true;
        return Minecraft.m_91087_().f_91077_ instanceof BlockHitResult hit
                && hit.m_6662_() == HitResult.Type.BLOCK
                && player.m_9236_().m_8055_(hit.m_82425_()).m_204336_(BlockTags.f_13038_);
    }

    /** The nearest thing of a kind: its distance, its nearest point, who holds it and its toll. */
    private record Near(double away, double toX, double toZ, String holder, int toll) {}

    /** Eases the speed, in blocks a second, toward the last tick's stride, skipping teleports. */
    private static void track(double x, double z) {
        if (tracked) {
            double moved = Math.hypot(x - lastX, z - lastZ);
            // A jump over TELEPORT blocks in one tick leaves speed untouched, yet lastX and lastZ
            // still move, so the next stride is measured from the new spot. moved*20 turns blocks
            // per tick into blocks per second at 20 ticks a second. With an ease of 0.25, a steady
            // 0.2 block stride (4 b/s) from rest gives speeds of 1, 1.75, 2.31, and so on, toward
            // 4.
            if (moved <= TELEPORT) speed += (moved * 20 - speed) * SPEED_EASE;
        }
        lastX = x;
        lastZ = z;
        tracked = true;
    }

    /** How far ahead to look: the distance covered in {@link #LEAD_SECONDS}, kept between NEAR_ON and most. */
    private static double reach(double most) {
        // For example, 4 b/s × 5 s = 20, which is raised to the floor of 32. At 40 b/s the result
        // is 200, which is cut to 128 for ground and stays 200 for the line. The reach never drops
        // below NEAR_ON.
        return net.minecraft.util.Mth.m_14008_(speed * LEAD_SECONDS, NEAR_ON, most);
    }

    /** Whether the nearest thing is close enough to speak of, with a wider ear once it already has been spoken of. */
    private static boolean nearer(Near found, boolean was, double on) {
        // Hysteresis: once spoken of, a thing stays spoken of out to on × OFF_SHARE. At the floor,
        // a claim is named at 32 blocks and dropped past 48, so standing near the edge does not
        // toggle it.
        return found != null && found.away <= (was ? on * OFF_SHARE : on);
    }

    /**
     * The footing to report. A costing footing is kept for {@link #LEAVE_MILLIS} after it was last confirmed, so
     * flicker at an edge does not drop it; any other change is taken at once.
     */
    private static Footing settle(Footing raw) {
        long at = Anim.now();
        if (raw == footing) {
            footingSeen = at;
            return raw;
        }
        // A costing footing is held only while it is still within LEAVE_MILLIS of its last
        // confirmation. Leaving a tolled way at time t reports WAY_TOLLED until t+1000 ms, and
        // then the new footing. Anything else is dropped at once.
        if (footingKnown && footing.costing() && at - footingSeen < LEAVE_MILLIS) return footing;
        // The new footing counts as confirmed now, so a later flicker back to a costing footing
        // starts its own hold from this tick.
        footingSeen = at;
        return raw;
    }

    /** Blocks from a position to the nearest point of a chunk, which is zero once you are inside it. */
    private static double blocksTo(double x, double z, int cx, int cz) {
        // cx << 4 is the chunk's west block edge. For example, chunk -3 starts at x = -48 and
        // covers up to -32.
        double west = cx << 4;
        double north = cz << 4;
        // Each axis gap is zero inside the chunk span. Standing at x = -40 in chunk -3 gives a gap
        // of 0. At x = -20 the gap is -20 - (-32) = 12.
        double dx = Math.max(0, Math.max(west - x, x - (west + 16)));
        double dz = Math.max(0, Math.max(north - z, z - (north + 16)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Near toChunk(double x, double z, int cx, int cz, double away, String holder, int toll) {
        double west = cx << 4;
        double north = cz << 4;
        // The clamp gives the nearest point of the chunk, which is the player's own spot when
        // inside. Its arrow and distance then come from that point.
        return new Near(away, net.minecraft.util.Mth.m_14008_(x, west, west + 16),
                net.minecraft.util.Mth.m_14008_(z, north, north + 16), holder, toll);
    }

    /** The nearest point on any side of the dark line. */
    private static Near toLine(double x, double z) {
        Near best = null;
        for (Veil.Side side : ClientState.lineSides()) {
            // The player's coordinate along the side is clamped to the side's extent, so beyond an
            // end the nearest point is that end.
            double along = net.minecraft.util.Mth.m_14008_(side.alongX() ? x : z, side.from(), side.to());
            double toX = side.alongX() ? along : side.plane();
            double toZ = side.alongX() ? side.plane() : along;
            double away = Math.hypot(toX - x, toZ - z);
            // This returns null when there are no sides, and then the line is never near.
            if (best == null || away < best.away) best = new Near(away, toX, toZ, "", 0);
        }
        return best;
    }

    /** The nearest chunk holding a known seep in this dimension. */
    private static Near toSeep(double x, double z) {
        Near best = null;
        String here = ClientState.dimension();
        for (ClientState.SeepMark seep : ClientState.seeps()) {
            int[] point = ClientState.pointOf(seep);
            if (point == null || !seep.dimension().equals(here)) continue;
            // An arithmetic shift floors toward negative, so block -1 falls in chunk -1, not 0.
            int cx = point[0] >> 4;
            int cz = point[1] >> 4;
            double away = blocksTo(x, z, cx, cz);
            if (best == null || away < best.away) best = toChunk(x, z, cx, cz, away, seep.shown(), 0);
        }
        return best;
    }

    /** Distance and arrow toward a near thing. */
    private static String where(LocalPlayer player, Near near) {
        return where(player, near.away, near.toX, near.toZ);
    }

    /** Rough distance and arrow toward a cell's centre, rounded to half a cell. */
    public static String toward(Hex cell) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return "";
        double toX = cell.centreX();
        double toZ = cell.centreZ();
        // The grain is half a cell, and at least 1 so the division is safe. For a cell 10 across,
        // 23 blocks rounds to 25. A distance under half a grain rounds to 0 and is said as
        // "around".
        long grain = Math.max(1, cell.across() / 2);
        long rounded = Math.round(Math.hypot(toX - player.m_20185_(), toZ - player.m_20189_()) / grain) * grain;
        if (rounded < grain) return I18n.m_118938_("polis.band.around");
        return I18n.m_118938_("polis.band.away_about", String.valueOf(rounded), arrow(player, toX, toZ));
    }

    private static String where(LocalPlayer player, double away, double toX, double toZ) {
        long metres = Math.round(away);
        // Under half a block rounds to 0 and reads as "under".
        if (metres < 1) return I18n.m_118938_("polis.band.under");
        return I18n.m_118938_("polis.band.away", String.valueOf(metres), arrow(player, toX, toZ));
    }

    /** The arrow pointing toward a spot, relative to where the player faces. */
    private static String arrow(LocalPlayer player, double toX, double toZ) {
        // The angle is measured in the same sense as the player's yaw, with +Z as 0 and -X as 90,
        // so subtracting yaw gives the turn from facing.
        double toward = Math.toDegrees(Math.atan2(-(toX - player.m_20185_()), toZ - player.m_20189_()));
        // The turn is wrapped to -180..180 before rounding to 45° steps. floorMod then maps -1
        // (-45°) to 7, which is ↖.
        double turn = net.minecraft.util.Mth.m_14175_(toward - player.m_146908_());
        int step = Math.floorMod((int) Math.round(turn / 45), ARROWS.length);
        return ARROWS[step];
    }

    /** The toll shown for a claim: at most 1 on your own corridor. */
    private static int tollOn(Title title) {
        // On one's own corridor the toll shown is capped at 1. A free toll of 0 stays 0.
        return ClientState.onOwnCorridor(title) ? Math.min(Ways.tollOf(title), 1) : Ways.tollOf(title);
    }

    private static Footing footingOf(Title under, boolean aloft, boolean barred) {
        // Passing overhead counts as open ground.
        if (aloft) return Footing.OPEN;
        // This if has no braces. A way that is tolled but ridden free falls through to the
        // corridor and barred checks below.
        if (Ways.isWay(under))
            if (Ways.tollOf(under) <= 0) return Footing.WAY_FREE;
            else if (!ClientState.ridesFree(under)) return Footing.WAY_TOLLED;
        // A ridden-free tolled way, or ground that is not a way, ends up here.
        if (ClientState.onOwnCorridor(under)) return Footing.OWN_CORRIDOR;
        return barred ? Footing.BARRED : Footing.OPEN;
    }

    /** Air states that cost the player breath. */
    private static boolean costsAir(ZoneReading air) {
        // States 2–5 cost breath. State 1 is clean air, and any other state defers to the helmet
        // check in airNotes.
        return air.state() == 3
                || air.state() == 4
                || air.state() == 5
                || air.state() == 2;
    }

    private static List<Ribbon.Note> airNotes(ZoneReading air, boolean breathless) {
        List<Ribbon.Note> notes = new ArrayList<>();
        // The time is built for every state, even those that do not show it.
        String inTime = HudIcon.time(air.secondsLeft() * 1000L);
        switch (air.state()) {
            case 2 ->
                    notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_leak", inTime)
                            .shown(Ribbon.Sign.of(HudIcon.OXYGEN, inTime, 1)));
            case 3 ->
                    notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_sulphur", inTime)
                            .shown(Ribbon.Sign.of(HudIcon.SULFUR, String.valueOf(air.dose()))));
            case 4 ->
                    notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_mask", inTime)
                            .shown(Ribbon.Sign.of(HudIcon.SULFUR, inTime)));
            case 5 ->
                    notes.add(live(Ribbon.Fact.DARK_AIR, "polis.band.air_tank", inTime)
                            .shown(Ribbon.Sign.of(HudIcon.OXYGEN, inTime)));
            case 1 ->
                    notes.add(Ribbon.Note.of(Ribbon.Fact.AIR_CLEAN, "polis.band.air_clean")
                            .shown(Ribbon.Sign.of(HudIcon.CLEAN_AIR)));
            default -> {
                if (breathless)
                    notes.add(Ribbon.Note.of(Ribbon.Fact.DARK_AIR, "polis.band.dark_air")
                            .shown(Ribbon.Sign.of(HudIcon.SULFUR)));
            }
        }

        // Nerve is spoken of below NERVE_SAID_BELOW, and marked harder below NERVE_LOW_BELOW.
        int nerve = air.nerve();
        // A negative nerve is never shown. 0–39 is marked low, at level 2, and 40–69 at level 1.
        if (nerve >= 0 && nerve < NERVE_SAID_BELOW) {
            boolean low = nerve < NERVE_LOW_BELOW;
            notes.add(live(
                            Ribbon.Fact.NERVE,
                            low ? "polis.band.nerve_low" : "polis.band.nerve",
                            String.valueOf(nerve))
                    .shown(Ribbon.Sign.of(HudIcon.NERVE, String.valueOf(nerve), low ? 2 : 1)));
        }
        // Thirds outside 1–3, including 0, add nothing.
        switch (air.thirdsSpent()) {
            // Each spent third is marked on the air sign already shown.
            case 1 -> notes.add(
                    Ribbon.Note.of(Ribbon.Fact.AIR_WATCH, "polis.band.air_third_one")
                            .shown(Ribbon.Sign.onto(Ribbon.Fact.DARK_AIR, null, "", 1)));
            case 2 -> notes.add(
                    Ribbon.Note.of(Ribbon.Fact.AIR_WATCH, "polis.band.air_third_two")
                            .shown(Ribbon.Sign.onto(Ribbon.Fact.DARK_AIR, null, "", 2)));
            case 3 ->
                    notes.add(Ribbon.Note.of(Ribbon.Fact.AIR_WATCH, "polis.band.air_third_three")
                            .shown(Ribbon.Sign.onto(Ribbon.Fact.DARK_AIR, null, "", 3)));
            default -> {}
        }
        return notes;
    }

    /** Pack weight as a share of what is carried safely, outside creative and spectator. */
    private static List<Ribbon.Note> loadNotes() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_7500_() || player.m_5833_()) return List.of();
        Encumbrance.Reading load = Encumbrance.now();
        if (load == null) return List.of();
        String share = load.percent() + "%";
        return List.of(live(Ribbon.Fact.LOAD, load.key(), share)
                .shown(Ribbon.Sign.of(HudIcon.LOAD, share, load.level())));
    }

    /** Contaminated stacks carried, outside creative and spectator, marked harder when worn or over the limit. */
    private static List<Ribbon.Note> contaminationNotes() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || player.m_7500_() || player.m_5833_()) return List.of();
        ContaminationLoad load = PolisApi.contamination();
        if (!load.any()) return List.of();
        String figure = String.valueOf(load.stacks());
        // Over the limit outranks worn. When both hold, the note says over, at level 2.
        int level = load.over() ? 2 : load.inUse() ? 1 : 0;
        String key = load.over()
                ? "polis.band.contaminated_over"
                : load.inUse() ? "polis.band.contaminated_worn" : "polis.band.contaminated";
        return List.of(live(Ribbon.Fact.CONTAMINATED, key, figure)
                .shown(Ribbon.Sign.of(HudIcon.CONTAMINATED, figure, level)));
    }

    /** A note identified by its key alone, so a changing figure keeps it the same note. */
    private static Ribbon.Note live(Ribbon.Fact fact, String key, String figure) {
        // The figure is left out of the identity, so a changing percent or count updates one note
        // instead of adding a new one each tick.
        return new Ribbon.Note(fact, key, List.of(figure), key);
    }

    /**
     * Whether the player lacks a helmet from the band's breathing tag, where that tag has any items; checked only
     * where the level answers for the player's block.
     */
    private static boolean breathless(int band) {
        if (band <= 0) return false;
        // Bands past the list's end reuse its last tag, so any band from 2 up needs the
        // breathes_far tag.
        TagKey<Item> answers = BREATHES.get(Math.min(BREATHES.size() - 1, band));
        if (answers == null) return false;
        // An empty or unbound tag asks nothing, so an unpopulated tag never marks the player
        // breathless.
        if (!BuiltInRegistries.f_257033_
                        .m_203431_(answers)
                        .map(HolderSet::m_203632_)
                        .orElse(0)
                        .equals(0)) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // An unloaded block under the player reads as breathing, rather than guessing.
            if (player == null || player.m_9236_() == null || !player.m_9236_().m_46861_(player.m_20183_()))
                return false;
            return !player.m_6844_(EquipmentSlot.HEAD).m_204117_(answers);
        }
        return false;
    }

    /** The notes about the player and the ground they stand on. */
    private static List<Ribbon.Note> hereNotes(
            Title under, Footing now, boolean aloft, boolean inDark, boolean breathless, ZoneReading air) {
        List<Ribbon.Note> notes = new ArrayList<>();
        UUID self = ClientState.selfId();
        if (ClientState.renegade(self)) {
            long left = ClientState.renegadeClearsIn(self);
            notes.add(left > 0
                    ? live(Ribbon.Fact.RENEGADE, "polis.band.renegade_until", Ui.duration(left))
                            .shown(Ribbon.Sign.of(HudIcon.RENEGADE, HudIcon.time(left)))
                    : Ribbon.Note.of(Ribbon.Fact.RENEGADE, "polis.band.renegade")
                            .shown(Ribbon.Sign.of(HudIcon.RENEGADE)));
            int onHead = ClientState.renegadePool(self);
            if (onHead > 0)
                notes.add(Ribbon.Note.of(Ribbon.Fact.BOUNTY, "polis.band.bounty", Currency.format(onHead))
                        .shown(Ribbon.Sign.of(HudIcon.BOUNTY, HudIcon.money(onHead))));
        }
        int owed = ClientState.owedNow();
        if (owed > 0)
            notes.add(Ribbon.Note.of(Ribbon.Fact.DEBT, "polis.band.debt", Currency.format(owed))
                    .shown(Ribbon.Sign.of(HudIcon.DEBT, HudIcon.money(owed))));
        if (ClientState.huntAcross() > 0) {
            String reapers = String.valueOf(ClientState.reapersOnline());
            String across = String.valueOf(ClientState.huntAcross());
            notes.add(new Ribbon.Note(
                            Ribbon.Fact.HUNTED,
                            "polis.band.hunted",
                            List.of(across, String.valueOf(ClientState.huntSeconds()), reapers),
                            "polis.band.hunted=" + across + "/" + reapers)
                    .shown(Ribbon.Sign.of(HudIcon.TIMER, HudIcon.time(ClientState.huntSeconds() * 1000L))));
        }
        ClientState.Hunt hunt = ClientState.hunt();
        if (hunt != null) {
            notes.add(Ribbon.Note.of(
                            Ribbon.Fact.HUNTING,
                            "polis.band.hunting",
                            String.valueOf(hunt.count()),
                            String.valueOf(hunt.nearest()))
                    .shown(Ribbon.Sign.of(HudIcon.HUNTING, String.valueOf(hunt.count()))));
        }
        notes.addAll(loadNotes());
        notes.addAll(contaminationNotes());
        if (inDark) {
            int depth = ClientState.darkDepth();
            int layer = Veil.bandOf(depth);
            String band = I18n.m_118938_("polis.ui.dark_band_" + layer);
            // From BLURS_FROM_LAYER on, depth is given in thousands of blocks.
            boolean blurred = layer >= BLURS_FROM_LAYER;
            Ribbon.Sign deep = Ribbon.Sign.of(HudIcon.DARK_ZONE, HudIcon.depth(depth, blurred));
            Ribbon.Note where = blurred
                    ? Ribbon.Note.of(
                            Ribbon.Fact.DARK_ZONE,
                            "polis.band.dark_depth_far",
                            band,
                            String.valueOf(depth / METRES_PER_KILOMETRE))
                    : Ribbon.Note.of(Ribbon.Fact.DARK_ZONE, "polis.band.dark_depth", band, String.valueOf(depth));
            notes.add(where.shown(deep));
            ClientState.SeepMark seep = ClientState.seepUnder();
            if (seep != null) {
                // A seep without a known point is spoken of by its cell.
                String key = ClientState.pointOf(seep) == null ? "polis.band.seep_cell" : "polis.band.seep";
                notes.add(new Ribbon.Note(
                                Ribbon.Fact.SEEP,
                                key,
                                List.of(
                                        seep.shown(),
                                        String.valueOf(seep.weeklyCap()),
                                        String.valueOf(seep.flowPerHour())),
                                key + "=" + seep.id())
                        .shown(Ribbon.Sign.of(HudIcon.OIL, String.valueOf(seep.flowPerHour()))));
            }
        }
        notes.addAll(airNotes(air, breathless));
        switch (now) {
            case OPEN -> {
                if (aloft) {
                    if (ClientState.belongsOn(under))
                        notes.add(Ribbon.Note.of(Ribbon.Fact.YOURS, "polis.band.yours")
                                .shown(Ribbon.Sign.of(HudIcon.OWN)));
                    else if (under != null)
                        notes.add(Ribbon.Note.of(Ribbon.Fact.HELD, "polis.band.overhead")
                                .shown(Ribbon.Sign.of(HudIcon.OPEN)));
                } else if (ClientState.belongsOn(under))
                    notes.add(Ribbon.Note.of(Ribbon.Fact.YOURS, "polis.band.yours")
                            .shown(Ribbon.Sign.of(HudIcon.OWN)));
                else if (ClientState.guestOn(under))
                    notes.add(Ribbon.Note.of(Ribbon.Fact.GUEST, "polis.band.guest")
                            .shown(Ribbon.Sign.of(HudIcon.LEAVE)));
                else if (under != null)
                    notes.add(Ribbon.Note.of(Ribbon.Fact.HELD, "polis.band.held")
                            .shown(Ribbon.Sign.of(HudIcon.OPEN)));
            }
            case WAY_FREE -> notes.add(Ribbon.Note.of(Ribbon.Fact.FREE_WAY, "polis.band.free_way")
                    .shown(Ribbon.Sign.of(HudIcon.LEAVE)));
            case WAY_TOLLED ->
                    notes.add(Ribbon.Note.of(
                                    Ribbon.Fact.TOLLED, "polis.band.tolled_at", Currency.format(tollOn(footingUnder)))
                            .shown(Ribbon.Sign.of(HudIcon.PAID, HudIcon.money(tollOn(footingUnder)))));
            case OWN_CORRIDOR -> notes.add(Ribbon.Note.of(Ribbon.Fact.CORRIDOR, "polis.band.corridor")
                    .shown(Ribbon.Sign.of(HudIcon.CORRIDOR)));
            case BARRED ->
                notes.add(Ribbon.Note.of(Ribbon.Fact.BARRED, "polis.band.barred")
                        .shown(Ribbon.Sign.of(HudIcon.CLOSED)));
        }
        // A standing fare is shown on the toll sign.
        int fare = ClientState.fare();
        if (fare > 0)
            notes.add(live(Ribbon.Fact.TOLLED, "polis.band.fare", Currency.format(fare))
                    .shown(Ribbon.Sign.onto(Ribbon.Fact.TOLLED, HudIcon.PAID, HudIcon.money(fare), 0)));
        return notes;
    }

    /** Notes about closed claims, the dark line, toll ways and seeps within reach. */
    private static List<Ribbon.Note> aheadNotes(
            LocalPlayer player, Footing now, Near closed, Near way, Near line, Near seep, boolean inDark) {
        List<Ribbon.Note> notes = new ArrayList<>();
        // A closed claim nearby, unless already barred underfoot.
        if (closedNear && closed != null && now != Footing.BARRED)
            notes.add(closed.holder.isEmpty()
                    ? Ribbon.Note.toward(Ribbon.Fact.BORDER, "polis.band.border", where(player, closed))
                    : Ribbon.Note.toward(
                            Ribbon.Fact.BORDER, "polis.band.border_of", where(player, closed), closed.holder, false));
        // The dark line, worded by which side of it the player is on.
        if (lineNear && line != null) {
            notes.add(Ribbon.Note.toward(
                    Ribbon.Fact.LINE, inDark ? "polis.band.line_back" : "polis.band.line_ahead", where(player, line)));
        }
        // A tolled way nearby, unless already on a way.
        if (wayNear && way != null && now != Footing.WAY_TOLLED && now != Footing.WAY_FREE)
            notes.add(Ribbon.Note.toward(
                    Ribbon.Fact.TOLLED, "polis.band.toll_ahead", where(player, way), Currency.format(way.toll), true));
        // A seep nearby, unless its chunk is underfoot.
        if (seepNear && seep != null && seep.away > 0)
            notes.add(Ribbon.Note.toward(Ribbon.Fact.SEEP, "polis.band.seep_ahead", where(player, seep), seep.holder, false));
        return notes;
    }

    private static void announce(LocalPlayer player, Footing now) {
        if (now.arrival == null) return;
        long at = Anim.now();
        // The same footing does not ring twice within 2.5 s, even across a short leave and return.
        // A different footing rings at once.
        if (now == rang && at - rangAt < SOUND_GAP_MILLIS) return;
        rang = now;
        rangAt = at;
        player.m_5496_(now.arrival, now.volume, now.pitch);
    }

    /** Plays a sound on stepping into the dark, once an earlier reading exists to compare with. */
    private static void crossed(LocalPlayer player, boolean inDark) {
        // The sound plays only on the transition into the dark. The first tick after forget() only
        // records the reading.
        if (halfKnown && inDark && !wasDark) player.m_5496_(SoundEvents.f_11699_, 0.6f, 0.5f);
        wasDark = inDark;
        halfKnown = true;
    }
}
