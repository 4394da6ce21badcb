package net.lordedex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.lordedex.api.ArmSighting;
import net.lordedex.api.Armoury;
import net.lordedex.api.DarkZone;
import net.lordedex.api.PolisApi;
import net.lordedex.law.NamedArm;
import net.lordedex.law.NamedArms;

/**
 * Server-side glue for named arms: asks the world for the facts, hands them to the book
 * ({@link NamedArms}) and announces the lines the book returns.
 */
public final class NamedArmsService {

    private final MinecraftServer server;
    private final PolisState state;
    /** Run whenever the book has changed. */
    private final Runnable moved;

    public NamedArmsService(MinecraftServer server, PolisState state, Runnable moved) {
        this.server = server;
        this.state = state;
        this.moved = moved;
    }

    /** Creates the book when the state has none yet. */
    private NamedArms.Book book() {
        if (state.namedArms == null) state.namedArms = new NamedArms.Book();
        return state.namedArms;
    }

    // ------------------------------------------------------------------
    // Triggers.

    public void killed(LivingEntity victim, ServerPlayer killer) {
        if (victim == null || victim.m_9236_().m_5776_()) return;
        String id = BuiltInRegistries.f_256780_.m_7981_(victim.m_6095_()).toString();
        /* Most kills issue nothing; stop before firing. */
        if (PolisApi.armoury().issuedBy("kill:" + id).isEmpty()) return;
        fire("kill:" + id, NamedArms.killEvent(victim.m_6095_().m_20675_()),
                null, LandService.dimensionOf(victim.m_9236_()), victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                killer == null ? null : killer.m_20148_());
    }

    /** Fires the rift trigger of the closed layer. */
    public void riftClosed(ServerLevel level, Vec3 at, int layer) {
        // Out-of-range layers are ignored rather than failing in the LAYER_WORDS lookup.
        if (level == null || layer < 0 || layer >= DarkZone.LAYER_WORDS.size()) return;
        fire("rift:" + DarkZone.LAYER_WORDS.get(layer), NamedArms.riftEvent(layer), null,
                LandService.dimensionOf(level), at.f_82479_, at.f_82480_, at.f_82481_);
    }

    /** Fires once, at the first party member online in a witnessed place. */
    public void heartStilled(List<UUID> party) {
        // Party members offline or outside a witnessed place are skipped; if none qualifies,
        // nothing fires.
        for (UUID u : party) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) continue;
            String dim = LandService.dimensionOf(p.m_9236_());
            if (!PolisApi.server().witnessed(dim, p.m_146903_(), p.m_146907_())) continue;
            fire("heart", "heart", null, dim, p.m_20185_(), p.m_20186_(), p.m_20189_());
            // Return after the first firing so one stilled heart issues its weapons only once,
            // however large the party.
            return;
        }
    }

    /** Issues and drops every weapon of the trigger at the given place; returns how many fell. */
    public int fire(String trigger, String event, String operator, String dimension, double x, double y, double z) {
        return fire(trigger, event, operator, dimension, x, y, z, null);
    }

    /** {@code told}, when given, is told privately about the first arm that fell unannounced. */
    private int fire(String trigger, String event, String operator, String dimension,
                     double x, double y, double z, UUID told) {
        Armoury arms = PolisApi.armoury();
        // One timestamp for the whole firing, so every arm issued together carries the same time.
        long now = System.currentTimeMillis();
        // Floor, not a cast, so negative coordinates land in the right block: x = -0.5 gives -1,
        // where (int) would give 0.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int w = PolisApi.server().layerAt(dimension, bx, bz);
        boolean wit = PolisApi.server().witnessed(dimension, bx, bz);
        int cut = 0;
        for (String id : arms.issuedBy(trigger)) {
            // Reset for each weapon id, so the killer can be told once per weapon that fell
            // unannounced.
            NamedArm told1 = null;
            for (NamedArm a : NamedArms.issue(book(), trigger, id, arms.parts(id), event, operator, now, w, wit)) {
                // A failed drop retracts the issue from the book so it holds no arm that never
                // reached the world; retracted arms are not counted or announced.
                if (!arms.drop(id, a.serial(), a.part(), dimension, x, y, z)) {     // not dropped: take the issue back
                    NamedArms.retract(book(), a);
                    continue;
                }
                cut++;
                if (a.said()) say(new NamedArms.Seen(a, a.serial(), false, NamedArms.Said.ISSUED));
                else if (told1 == null) told1 = a;
            }
            // Only the private path passes told; the public fire passes null, so nobody is told
            // there.
            if (told1 != null && told != null) {
                Herald.chat(told, ChatFormatting.GOLD, "polis.chat.arms_fell", name(told1), told1.serial());
            }
        }
        // The change callback runs once per firing, not once per arm, and never when nothing fell.
        if (cut > 0) moved.run();
        return cut;
    }

    // ------------------------------------------------------------------
    // Sightings and the holder's side.

    /** Returns one stamp per sighting, in the same order; null where there is no stamp. */
    public List<ArmSighting.Stamp> seen(List<ArmSighting> sightings) {
        List<NamedArms.Sight> seen = new ArrayList<>(sightings.size());
        for (ArmSighting s : sightings)
            seen.add(new NamedArms.Sight(s.weapon(), s.serial(), s.holder(), s.holderName(),
                    PolisApi.server().witnessed(s.dimension(), s.x(), s.z()), s.wornOut(),
                    PolisApi.server().layerAt(s.dimension(), s.x(), s.z())));
        // The move count is taken before the pass, so the callback runs only if the pass really
        // changed the book.
        int before = book().moves();
        long now = System.currentTimeMillis();
        // The commission list is fetched once and passed as a predicate, not queried again per
        // sighting.
        List<String> issued = PolisApi.armoury().issuedBy("commission");
        NamedArms.Pass pass = NamedArms.seen(book(), seen, now, issued::contains);
        // Lines are announced before stamps are built; the stamp list keeps the same length and
        // order as the input, with null where the stamp is zero or less.
        for (NamedArms.Seen line : pass.lines()) say(line);
        List<ArmSighting.Stamp> out = new ArrayList<>(pass.perSight().size());
        for (int i = 0; i < pass.perSight().size(); i++) {
            NamedArms.Seen line = pass.perSight().get(i);
            out.add(line.stamp() > 0 ? new ArmSighting.Stamp(line.stamp(), line.forged())
                    : null);
            /* A genuine holding earns the milestone. */
            if (NamedArms.heldGenuine(seen.get(i), line)) Milestones.award(server, seen.get(i).who(), Milestone.NAMED_BLADE_HELD);
        }
        if (book().moves() != before) moved.run();
        return out;
    }

    /** Records the arm as lost and announces it if the book says so. */
    public void lost(int serial, String how, String dimension, int x, int z) {
        NamedArm a = NamedArms.lost(book(), serial, how, System.currentTimeMillis(),
                PolisApi.server().witnessed(dimension, x, z));
        // Null means the book made no change, so there is no announcement and no callback.
        if (a == null) return;
        // The book can record a loss without announcing it; the callback still runs.
        if (a.lostSaid()) say(new NamedArms.Seen(a, 0, false, NamedArms.Said.LOST));
        moved.run();
    }

    /** The arm now stands in the given lot. */
    public void inLot(int serial, long lot) {
        // Serials of zero or less are never looked up; the callback runs only when the book
        // returns a row.
        if (serial <= 0 || NamedArms.inLot(book(), serial, lot) == null) return;
        moved.run();
    }

    /** The arm has left its lot. */
    public void outOfLot(int serial) {
        if (serial <= 0 || NamedArms.outOfLot(book(), serial) == null) return;
        moved.run();
    }

    /** Records a sale to the buyer. */
    public void sold(int serial, UUID buyer, String buyerName) {
        if (serial <= 0) return;
        NamedArms.Seen line = NamedArms.sold(book(), serial, buyer, buyerName, System.currentTimeMillis());
        // A Seen of NOTHING still changed the book, so the callback runs even when nothing is
        // said.
        if (line == null) return;               // not in the book
        if (line.said() != NamedArms.Said.NOTHING) say(line);
        moved.run();
    }

    /** Records the arm as kept, only in a witnessed place. */
    public void kept(int serial, UUID by, String byName, String dimension, int x, int z) {
        // Unwitnessed keeping leaves the book untouched and runs no callback.
        if (!PolisApi.server().witnessed(dimension, x, z)) return;     // no witness, nothing recorded
        if (NamedArms.kept(book(), serial, by, byName, System.currentTimeMillis())) moved.run();
    }

    // ------------------------------------------------------------------
    // Commissions.

    /** Whether the weapon can be commissioned; changes nothing. */
    public boolean commissionOpen(String weapon) {
        return NamedArms.commissionOpen(book(), weapon);
    }

    /** Records a commission and returns its serial, or 0 when nothing was made. */
    public int commissioned(String weapon, UUID smith, String smithName, String dimension, int x, int z) {
        /* Only weapons issued by the commission trigger can be commissioned. */
        if (!PolisApi.armoury().issuedBy("commission").contains(weapon)) return 0;
        NamedArms.Sight sight = new NamedArms.Sight(weapon, 0, smith, smithName,
                PolisApi.server().witnessed(dimension, x, z), false,
                PolisApi.server().layerAt(dimension, x, z));
        NamedArms.Seen said = NamedArms.commission(book(), sight, System.currentTimeMillis());
        // Null means the book refused the commission; 0 is returned the same as for a weapon not
        // issued by commission.
        if (said == null) return 0;
        if (said.said() != NamedArms.Said.NOTHING) say(said);
        moved.run();
        return said.row().serial();
    }

    // ------------------------------------------------------------------
    // The tick.

    public void tick(long now) {
        int before = book().moves();
        /* Only when some row still has unsaid lines: players in a witnessed place catch up on them. */
        boolean roster = false;
        // Stop scanning at the first row with unsaid lines; with none, the per-player catch-up is
        // skipped entirely.
        for (NamedArm a : book().rows()) if (!a.unsaid().isEmpty()) { roster = true; break; }
        if (roster) for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!PolisApi.server().witnessed(LandService.dimensionOf(p.m_9236_()), p.m_146903_(), p.m_146907_())) continue;
            for (NamedArms.Seen line : NamedArms.back(book(), p.m_20148_(), now)) say(line);
        }

        // Rows the book finds quiet are announced as lost every tick they are returned.
        for (NamedArm a : NamedArms.quiet(book(), now)) say(new NamedArms.Seen(a, 0, false, NamedArms.Said.LOST));
        // One callback per tick, covering both catch-up and quiet rows, and only if the move count
        // changed.
        if (book().moves() != before) moved.run();
    }

    /** Voids the arm and announces it if it was said; false when the book has no such arm. */
    public boolean voided(int serial, String operator) {
        NamedArm a = NamedArms.voided(book(), serial);
        if (a == null) return false;
        // Arms that were never announced are voided silently, though the book still changes and
        // the callback runs.
        if (a.said()) Herald.cry(List.of(), ChatFormatting.GRAY, "", "polis.chat.arms_voided",
                name(a), a.serial(), operator);
        moved.run();
        return true;
    }

    // ------------------------------------------------------------------
    // The words.

    public static Component name(NamedArm a) {
        return Component.m_237115_(PolisApi.armoury().nameKey(a.weapon()));
    }

    /** The issuing event in words. Kill and rift parameters are language keys; the operator
     * is shown as written. */
    public static Component event(NamedArm a) {
        // Limit 2 keeps any further pipes inside the parameter: "kill|a|b" gives "kill" and "a|b".
        String[] parts = a.event().split("\\|", 2);
        Component what = switch (parts[0]) {
            // A missing parameter falls back to an empty key for kills and band "0" for rifts,
            // rather than failing.
            case "kill" -> Component.m_237110_("polis.arms.event_kill", Component.m_237115_(parts.length > 1 ? parts[1] : ""));
            case "rift" -> Component.m_237110_("polis.arms.event_rift",
                    Component.m_237115_("polis.ui.dark_band_" + (parts.length > 1 ? parts[1] : "0")));
            case "commission" -> Component.m_237110_("polis.arms.event_commission", parts.length > 1 ? parts[1] : "");
            case "heart" -> Component.m_237115_("polis.arms.event_heart");
            default -> Component.m_237115_("polis.arms.event_copy");
        };
        return a.operator() == null ? what : Component.m_237110_("polis.arms.event_operator", what, a.operator());
    }

    /** Announces one line from the book. */
    private void say(NamedArms.Seen line) {
        NamedArm a = line.row();
        long now = System.currentTimeMillis();
        // Only the current holder, if any, goes in the list passed with OUT, HOLDER, FOUND, FORGED
        // and COMMISSION lines.
        List<UUID> knew = a.holder() == null ? List.of() : List.of(a.holder());
        switch (line.said()) {
            case ISSUED -> Herald.cry(List.of(), ChatFormatting.GOLD, "", "polis.chat.arms_issued",
                    name(a), a.serial(), event(a));
            case OUT -> {
                // A forged arm is announced as a forgery even on an OUT line; commission arms take
                // the commission wording.
                if (a.state() == NamedArm.State.FORGED) forged(a, knew);
                else if ("commission".equals(a.trigger())) Herald.cry(knew, ChatFormatting.GOLD,
                        "", "polis.chat.arms_commission", a.firstHolderName(), name(a), a.serial());
                else Herald.cry(knew, ChatFormatting.GOLD, "", "polis.chat.arms_out",
                        name(a), a.serial(), event(a), a.firstHolderName());
            }
            case HOLDER -> {
                // HOLDER lines are spoken only when the book allows it at this moment; otherwise
                // they are dropped here.
                if (NamedArms.sayNow(a, now)) Herald.cry(knew, ChatFormatting.AQUA, "",
                        "polis.chat.arms_holder", name(a), a.serial(), a.holderName());
            }
            case FOUND -> Herald.cry(knew, ChatFormatting.AQUA, "", "polis.chat.arms_found",
                    name(a), a.serial(), a.holderName());
            case FORGED -> forged(a, knew);
            case COMMISSION -> Herald.cry(knew, ChatFormatting.GOLD, "", "polis.chat.arms_commission",
                    a.firstHolderName(), name(a), a.serial());
            case LOST -> Herald.cry(List.of(), ChatFormatting.GRAY, "", "polis.chat.arms_lost",
                    name(a), a.serial(), Component.m_237115_("polis.arms.lost_" + a.lostHow()));
            default -> {}
        }
    }

    /** Announces a forgery, naming the original's serial when it copies one. */
    private static void forged(NamedArm a, List<UUID> knew) {
        // copyOf above zero names the serial it copies; zero or less uses the wording without an
        // original.
        if (a.copyOf() > 0) Herald.cry(knew, ChatFormatting.RED, "",
                "polis.chat.arms_forged", name(a), a.copyOf(), a.holderName(), a.serial());
        else Herald.cry(knew, ChatFormatting.RED, "",
                "polis.chat.arms_forged_nothing", name(a), a.holderName(), a.serial());
    }
}
