package net.lordedex.server;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.lordedex.api.ArmSighting;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Seep;
import net.lordedex.api.SeepWeek;

/**
 * What companion mods report through {@link PolisApi#records()}: named arms go to the arms
 * service, seep weeks and the oil book to the seep register, oil across the Line to the Line and
 * the pipelines. Whatever changes the state marks it to be saved and synced.
 */
public final class RecordsOfPolis implements PolisApi.Records {

    private final PolisState state;
    private final Line line;
    private final Pipelines pipelines;
    private final Runnable moved;
    private final NamedArmsService arms;

    /** The server, the land, the freight board and the ledger come with the rest; no report reaches them yet. */
    public RecordsOfPolis(MinecraftServer server, PolisState state, LandService land, FreightService freight, Line line,
                          Pipelines pipelines, LedgerService ledger, Runnable moved, NamedArmsService arms) {
        this.state = state;
        this.line = line;
        this.pipelines = pipelines;
        this.moved = moved;
        this.arms = arms;
    }

    @Override
    public List<ArmSighting.Stamp> seen(List<ArmSighting> sightings) {
        // Arms reports pass straight to the arms service and never run moved here.
        return arms.seen(sightings);
    }

    @Override
    public void heartStilled(List<UUID> party) {
        arms.heartStilled(party);
    }

    @Override
    public void lost(int serial, String how, String dimension, int x, int z) {
        arms.lost(serial, how, dimension, x, z);
    }

    @Override
    public void kept(int serial, UUID by, String byName, String dimension, int x, int z) {
        arms.kept(serial, by, byName, dimension, x, z);
    }

    @Override
    public boolean commissionOpen(String weapon) {
        return arms.commissionOpen(weapon);
    }

    @Override
    public int commissioned(String weapon, UUID smith, String smithName, String dimension, int x, int z) {
        return arms.commissioned(weapon, smith, smithName, dimension, x, z);
    }

    @Override
    public boolean seepWeek(Seep seep, SeepWeek week) {
        // moved runs only when the register reports a change, and the caller gets that same
        // answer.
        return changed(SeepRegister.week(state, seep, week));
    }

    @Override
    public boolean oilWeek(long weekStart) {
        return changed(SeepRegister.publishWeek(state, weekStart));
    }

    @Override
    public void sayTheWeek(long now) {
        // Announcing the week does not run moved.
        SeepRegister.sayTheWeek(state, now);
    }

    @Override
    public void crossed(UUID carrier, String carrierName, String itemId, int count, boolean byTrain) {
        // The caller gets nothing back, but a change on the Line still runs moved.
        changed(line.crossed(carrier, carrierName, itemId, count, byTrain));
    }

    @Override
    public void piped(String seepId, long mb) {
        changed(pipelines.piped(seepId, mb));
    }

    /**
     * The single place moved is run from, at most once per report.
     */
    private boolean changed(boolean changed) {
        if (changed) moved.run();
        return changed;
    }
}
