/*
 * Runs the server side of the Polis economy, law and land systems from one static hub. started
 * loads a PolisState from the world folder and builds every service in dependency order, wiring
 * the cross-references that two services need from each other. Game events and client packets
 * arrive through the public static methods, which forward them to those services and set a shared
 * dirty flag when something changed. Each tick runs a per-player pass and a service pass about
 * once a second; a dirty tick then refreshes the map, syncs every online player and schedules a
 * batched save. stopping settles online players, writes the state out and clears the installed
 * hooks, so started must run before any other call and ready() reports whether it has.
 */
package net.lordedex;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.lordedex.api.Calm;
import net.lordedex.api.PolisApi;
import net.lordedex.api.Stronghold;
import net.lordedex.group.Group;
import net.lordedex.land.Parcels;
import net.lordedex.land.Strongholds;
import net.lordedex.land.Title;
import net.lordedex.land.Veil;
import net.lordedex.land.Wonders;
import net.lordedex.law.AtlasEntry;
import net.lordedex.law.Badge;
import net.lordedex.law.BenchRecord;
import net.lordedex.law.Case;
import net.lordedex.law.CaseTariff;
import net.lordedex.law.Charter;
import net.lordedex.law.Count;
import net.lordedex.law.CourtRecord;
import net.lordedex.law.Election;
import net.lordedex.law.Ground;
import net.lordedex.law.Hex;
import net.lordedex.law.Offence;
import net.lordedex.law.OffenceKind;
import net.lordedex.law.Parliament;
import net.lordedex.law.Provocation;
import net.lordedex.law.RenegadeKind;
import net.lordedex.law.RiftAtlas;
import net.lordedex.law.Tariff;
import net.lordedex.ledger.Contract;
import net.lordedex.market.Order;
import net.lordedex.market.OrderSide;
import net.lordedex.money.Currency;
import net.lordedex.net.Net;
import net.lordedex.net.PolisPayloads;
import net.lordedex.net.Sealed;
import net.lordedex.post.Entry;
import net.lordedex.post.Inbox;
import net.lordedex.reputation.TrustProfile;
import net.lordedex.server.Actors;
import net.lordedex.server.BankService;
import net.lordedex.server.BlueMapBridge;
import net.lordedex.server.Chatting;
import net.lordedex.server.CourtService;
import net.lordedex.server.DarkCache;
import net.lordedex.server.DarkMarket;
import net.lordedex.server.Digest;
import net.lordedex.server.Drift;
import net.lordedex.server.DriftBook;
import net.lordedex.server.ElectionService;
import net.lordedex.server.EnclosureService;
import net.lordedex.server.FreightService;
import net.lordedex.server.Gazette;
import net.lordedex.server.GroupService;
import net.lordedex.server.Herald;
import net.lordedex.server.Knockouts;
import net.lordedex.server.LandService;
import net.lordedex.server.LedgerService;
import net.lordedex.server.Liens;
import net.lordedex.server.Line;
import net.lordedex.server.LogService;
import net.lordedex.server.LotService;
import net.lordedex.server.MarketService;
import net.lordedex.server.Milestone;
import net.lordedex.server.Milestones;
import net.lordedex.server.NamedArmsService;
import net.lordedex.server.Naming;
import net.lordedex.server.Notices;
import net.lordedex.server.OilIndex;
import net.lordedex.server.PartiesOfPolis;
import net.lordedex.server.PersonalLoot;
import net.lordedex.server.Pipelines;
import net.lordedex.server.PolisCommands;
import net.lordedex.server.PolisState;
import net.lordedex.server.Porter;
import net.lordedex.server.Presence;
import net.lordedex.server.Purse;
import net.lordedex.server.RecordsOfPolis;
import net.lordedex.server.RenegadeService;
import net.lordedex.server.Restorer;
import net.lordedex.server.Result;
import net.lordedex.server.Rules;
import net.lordedex.server.SeepRegister;
import net.lordedex.server.SeepRule;
import net.lordedex.server.Throttle;
import net.lordedex.server.TollService;
import net.lordedex.server.TrespassService;
import net.lordedex.server.Vouches;
import net.lordedex.server.WatchService;
import net.lordedex.server.Whereabouts;
import net.lordedex.server.Witness;
import net.lordedex.server.ZoneOfVeil;
import net.lordedex.watch.Act;
import net.lordedex.watch.Actor;
import net.lordedex.watch.Query;
import net.lordedex.watch.WatchBook;

public final class Polis {

    /**
     * Used in two ways in tick: as a modulus on the server's own tick count for the per-player
     * pass, and as the limit for the private tickCounter for the service pass. The two counts
     * start at different points, so the two passes need not fall on the same tick.
     */
    private static final int DEADLINE_CHECK_TICKS = 20; // once a second
    /**
     * The least number of server ticks between two writes while unsaved changes wait; tick
     * compares it with the server tick minus savedAt.
     */
    private static final int SAVE_TICKS = 20; // once a second
    private static final int TICKS_PER_SECOND = 20;
    /**
     * The one world state every service in started is built over; replaced by a fresh load on each
     * started.
     */
    private static PolisState state;
    /**
     * ready() and tick treat a non-null ledger as the sign that started has run.
     */
    private static LedgerService ledger;
    private static MarketService market;
    private static BankService bank;
    private static GroupService groups;
    private static LandService land;
    private static TrespassService trespass;
    private static LogService logs;
    private static Restorer restorer;
    private static Notices notices;
    private static TollService tolls;
    private static CourtService court;
    private static ElectionService elections;
    private static Rules rules;
    /**
     * Starts as Wonders.none() and falls back to it when the wonders file cannot be read, so
     * rows() always has something to answer from.
     */
    private static Wonders wonders = Wonders.none();
    /**
     * Empty until started reads it; joined sends its rows to every arriving player even when the
     * list is empty.
     */
    private static List<Strongholds.Stronghold> strongholds = List.of();
    private static EnclosureService enclosures;
    private static WatchService watch;
    private static RenegadeService renegades;
    private static NamedArmsService arms; // handed over in started
    private static DarkMarket dark;
    private static FreightService freight;
    private static DarkCache caches;
    private static Drift drift;
    // When each player was last seen in the Dark; a crossing is counted once per visit.
    private static final Map<UUID, Long> pastTheLine = new HashMap<>();
    // The seep points last sent to each player; sent again only when they change.
    private static final Map<UUID, List<String>> pointsSent = new HashMap<>();
    /**
     * Remembers fresh knockouts so killed can tell a death that knockedOut already witnessed; tick
     * sweeps it with the current time every tick.
     */
    private static final Knockouts knockouts = new Knockouts();
    /**
     * A damage-type tag named with Vanilla.id; blow passes whether a cause carries it into
     * RenegadeService.aimed, along with the other damage tests.
     */
    private static final TagKey<DamageType> UNAIMED = TagKey.m_203882_(Registries.f_268580_, Vanilla.id("unaimed"));
    /** Time away from the Dark after which coming back counts as a new crossing. */
    private static final long VISIT_GAP_MILLIS = 60_000L;
    private static LotService lots; // built in started, cleared in stopping
    private static boolean lotsInDigest; // the digest extension is registered only once
    /**
     * Counts calls of tick after started; reset to zero each time it reaches DEADLINE_CHECK_TICKS,
     * so the service pass runs on every twentieth call.
     */
    private static int tickCounter;
    /**
     * Built in started; simple hands the four vouch actions to it before any other dispatch.
     */
    private static Vouches vouches;
    /** Changes worth syncing and saving since the last tick. */
    private static boolean dirty;
    /** Changes synced but not yet written to disk. */
    private static boolean unsaved;
    /** Server tick of the last write; the save interval counts from here. */
    private static int savedAt;
    /** The running server, for handing async answers back to its thread. */
    private static MinecraftServer live;
    /** The FTB Quests book item the welcome points at. */
    private static final String QUEST_BOOK = "ftbquests:book";

    /** True once the state is loaded and the server side is usable. */
    public static boolean ready() {
        return ledger != null;
    }

    /** Asks the throttle whether this player's packet is accepted. */
    public static boolean accepts(ServerPlayer player) {
        return Throttle.accepts(player);
    }

    /** A serverbound packet came in: the player counts as active, and the door runs under the herald. */
    public static void received(ServerPlayer player, Runnable door) {
        // The idle timer is reset before the door runs, so awake() sees the player as active on
        // the next per-second pass.
        stirred(player);
        Herald.acting(player.m_20148_(), door);
    }

    /** Coin left the economy outside the ledger. */
    public static void coinsDestroyed(long value) {
        // Zero and negative values are ignored, and before started there is no state to record the
        // loss in.
        if (state != null && value > 0) {
            Purse.vanished(state, value);
            dirty = true;
        }
    }

    private static void stirred(ServerPlayer player) {
        // Resets the server's own idle timer, which awake() reads.
        player.m_9243_();
    }

    private static boolean awake(ServerPlayer player) {
        // The player is awake while the milliseconds since their last action are at most the idle
        // allowance: with an allowance of 300000, a player last active 299999 ms ago is awake and
        // one last active 300001 ms ago is not.
        return Util.m_137550_() - player.m_8956_() <= Presence.clocks().idleMillis();
    }

    /** The current ledger, or null before the server has started. */
    public static LedgerService ledger() {
        return ledger;
    }

    public static TollService tolls() {
        return tolls;
    }

    /* Lifecycle & commands ---------------------------------------------- */

    public static void started(MinecraftServer server) {
        // live is set first so later() can hand async answers back to this server from here on.
        live = server;
        state = PolisState.load(server);
        // A fresh load resets the per-run bookkeeping: openMarksAt of -1 forces openMarksAgainst
        // to recount against the new state, and savedAt starts the save interval at the current
        // server tick.
        openMarksAt = -1;
        dirty = false;
        unsaved = false;
        savedAt = server.m_129921_();
        // Rules, wonders, strongholds, the watch book and the drift book all read from the same
        // world folder.
        rules = Rules.load(server.m_129843_(LevelResource.f_78182_));
        // An unreadable wonders file is logged and replaced with none, so the rest of started
        // still runs; strongholdsOf does the same at warning level.
        try {
            wonders = Wonders.load(server.m_129843_(LevelResource.f_78182_));
        } catch (IOException unreadable) {
            wonders = Wonders.none();
            PolisMod.LOGGER.error("No wonder is marked on any map", unreadable);
        }
        strongholds = strongholdsOf(server);
        // Construction runs in dependency order: each constructor gets only services already
        // built, and the setter calls that follow (groups.ledger, land.enclosures, trespass.court
        // and the rest) close the loops where two services need each other.
        groups = new GroupService(server, state);
        land = new LandService(server, state, groups, rules.veil(), rules.commons());
        // The porter's custody rule and refusedCustody both ask the same land.custodyRefusal, so
        // goods handed over through either path meet one check.
        Porter.custody(land::custodyRefusal);
        OilIndex.basket(rules.energyBasket());
        ledger = new LedgerService(server, state, groups, land);
        groups.ledger(ledger);
        market = new MarketService(server, state);
        // lots is given a supplier rather than the arms service, because arms is only built near
        // the end of started and is cleared in stopping; the supplier reads whatever the field
        // holds when it is called.
        lots = new LotService(server, state, market, () -> arms, land::custodyRefusal);
        trespass = new TrespassService(server, state, groups, land);
        elections = new ElectionService(state, rules);
        enclosures = new EnclosureService(server, state, groups, land, trespass);
        land.enclosures(enclosures);
        trespass.enclosures(enclosures);
        tolls = new TollService(state, land, trespass, enclosures);
        groups.tolls(tolls);
        court = new CourtService(state, groups, trespass, ledger, tolls, rules);
        trespass.court(court);
        bank = new BankService(server, state, ledger, tolls, land);
        renegades = new RenegadeService(server, state, land, ledger);
        vouches = new Vouches(server, state);
        // The court and the renegade service are wired both ways: the court hunts through
        // renegades, liens settle through renegades, and renegades ask the court about
        // provocations and whether one is being heard.
        court.hunts(renegades);
        Liens.claimant(renegades::settleFromArrival);
        renegades.answers(court::provocation);
        renegades.beingHeard(court::provocationPending);
        dark = new DarkMarket(server, state, land, rules);
        // One zone instance is shared by the freight service and the API installed below.
        ZoneOfVeil zone = new ZoneOfVeil(land);
        freight = new FreightService(server, state, ledger, zone);
        caches = new DarkCache(state, land);
        // Actors resolve names from the stored profiles.
        Actors.install(id -> {
            TrustProfile seen = state.profiles.get(id);
            return seen == null ? null : seen.name();
        });
        // The watch book is opened with the identity of every loaded world and logs its own
        // failures to the mod log; it is started before any service that records into it is built.
        WatchBook archive = new WatchBook(server.m_129843_(LevelResource.f_78182_),
                worldsOf(server), (said, failed) -> PolisMod.LOGGER.error(said, failed));
        archive.start();
        // The watch, the logs and the restorer share this one archive; the restorer and the
        // notices then subscribe to what the watch hears.
        watch = new WatchService(land, trespass, archive);
        logs = new LogService(state, groups, trespass, land, archive);
        restorer = new Restorer(land, trespass, watch, archive, logs);
        watch.restoreListener(restorer::changed);
        notices = new Notices(state, trespass);
        watch.hears(notices::heard);
        // The witness is installed with the rule on recording every block change and a live reader
        // of the land version.
        Witness.install(watch, rules.everyBlockChange(), state::landVersion);
        court.watches(watch.book());
        // A true answer from the listing sweep marks the state dirty, so the first tick syncs and
        // saves the result.
        if (land.sweepListings()) {
            dirty = true;
        }
        // Presence must be installed before the drift book opens below, since the book's window
        // length comes from Presence.clocks().
        Herald.install(server, state);
        Presence.install(server, state, rules);
        // The first observation uses wall-clock time, as each later one in tick does.
        if (observeCalm(server, System.currentTimeMillis())) {
            dirty = true;
        }
        // The drift opens after the calm has been observed.
        drift = new Drift(state, land, caches, DriftBook.open(server.m_129843_(LevelResource.f_78182_),
                state.drift.now(System.currentTimeMillis()),
                Presence.clocks().longestDriftMillis(Veil.bands()),
                (said, failed) -> PolisMod.LOGGER.error(said, failed)));
        // Restoring the renegade books, stamping legacy titles and sweeping listings each mark the
        // state dirty only when they report a change.
        if (renegades != null && renegades.restore(System.currentTimeMillis())) {
            dirty = true;
        }
        if (land.stampLegacy()) {
            dirty = true;
        }
        // Digest.install runs on every start, but the extension is added only once per process,
        // since lotsInDigest is never reset. The extension reads the static lots field at call
        // time, so after a restart it sees the new lot service, and while lots is null it adds
        // nothing. Each waiting lot adds one false entry: three lots waiting add three.
        Digest.install(state, court, renegades);
        if (!lotsInDigest) {
            lotsInDigest = true;
            Digest.extend((person, now, tally) -> {
                int waiting = lots == null ? 0 : lots.waitingFor(person);
                for (int lot = 0; lot < waiting; lot++) {
                    tally.add(false);
                }
            });
        }
        // The map bridge is installed with everything it draws and refreshed at once, before any
        // change has marked the state dirty.
        BlueMapBridge.install(server, state, groups, rules.veil(), rules.commons(), wonders, strongholds);
        BlueMapBridge.refresh(server, state, groups);
        Gazette.install(server);
        // The callback only raises the dirty flag; the sync and save follow on a later tick.
        arms = new NamedArmsService(server, state, () -> dirty = true);
        // The API receives a records facade over most of the services built above, plus the shared
        // zone and freight; stopping installs nulls in its place.
        PolisApi.installServer(zone, new RecordsOfPolis(server, state, land, freight,
                new Line(server, state, new PartiesOfPolis(state)), new Pipelines(state, land),
                ledger, () -> dirty = true, arms), freight);
        PolisApi.parties(new PartiesOfPolis(state));
        // The API strongholds are converted once here, and the installed supplier hands out that
        // same list on every call.
        List<Stronghold> holds = strongholds.stream().map(Strongholds.Stronghold::api).toList();
        PolisApi.strongholds(() -> holds);
    }

    /** The strongholds this world answers to, or none when they cannot be read. */
    private static List<Strongholds.Stronghold> strongholdsOf(MinecraftServer server) {
        try {
            return Strongholds.load(server.m_129843_(LevelResource.f_78182_));
        } catch (IOException unreadable) {
            PolisMod.LOGGER.warn("Polis: no strongholds on the maps or for the warlords' return - {}", unreadable.getMessage());
            return List.of();
        }
    }

    /** The loaded worlds' identities, for the watch book. */
    private static List<String> worldsOf(MinecraftServer server) {
        List<String> names = new ArrayList<>();
        // Names follow the order in which the server lists its levels.
        for (ServerLevel level : server.m_129785_()) {
            names.add(LandService.dimensionOf(level));
        }
        return names;
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext context) {
        // Suppliers are passed instead of values, so the commands read whatever state and court
        // hold when they run rather than when they were registered.
        PolisCommands.register(dispatcher, context, () -> state, () -> court);
    }

    public static void stopping(MinecraftServer server) {
        // The API hooks are taken down first, before the players are settled and the state is
        // written.
        PolisApi.installServer(null, null);
        PolisApi.parties(null);
        PolisApi.strongholds(null);
        arms = null;
        lots = null;
        // Tolls and renegade holds are settled for everyone still online before writeOut, so their
        // results are part of the final write.
        if (tolls != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                tolls.settleAll(player);
            }
        }
        if (renegades != null) {
            long now = System.currentTimeMillis();
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                renegades.hold(player.m_20148_(), now);
            }
        }
        if (restorer != null) {
            restorer.stop();
        }
        // The state is written before it is closed; writeOut also resets savedAt and unsaved.
        if (state != null) {
            writeOut(server);
            state.close();
        }
        // The watch book and the drift are closed after the state write; drift is nulled so
        // reachedFor and reachedForEntity skip it until the next start.
        if (watch != null) {
            watch.book().close();
        }
        if (drift != null) {
            drift.close();
            drift = null;
        }
        // The static hooks installed in started are cleared last, and live is nulled so later()
        // hands no further answers back to this server.
        Witness.install(null);
        live = null;
        Herald.forget();
        Presence.forget();
        Liens.forget();
        Digest.forget();
        Porter.forget();
        BlueMapBridge.forget();
        Gazette.forget();
    }

    /* Presence & sync --------------------------------------------------- */

    public static void joined(ServerPlayer player) {
        // The digest hears of the arrival even before started, since it is the one step here
        // without a null check.
        Digest.arrived(player);
        if (trespass != null) {
            trespass.joined(player, System.currentTimeMillis());
        }
        // seen runs before welcome; both fetch the profile through state.profile with the player's
        // current name.
        seen(player);
        welcome(player);
        if (land != null) {
            land.joined(player);
        }
        // Renegade and court arrivals are given the wall-clock time and mark the state dirty only
        // when they report a change.
        if (renegades != null && renegades.joined(player.m_20148_(), System.currentTimeMillis())) {
            dirty = true;
        }
        if (court != null && court.arrived(System.currentTimeMillis())) {
            dirty = true;
        }
        Net.toPlayer(player, new PolisPayloads.StrongholdMap(Strongholds.rows(strongholds)));
        // A non-forced sync; because left removes the player's lastSnapshot entry, a rejoining
        // player always gets the full payload.
        syncTo(player);
    }

    /** Stamps the profile with the player's arrival and total play time. */
    private static void seen(ServerPlayer player) {
        if (state == null) {
            return;
        }
        TrustProfile profile = state.profile(player.m_20148_(), player.m_36316_().getName());
        profile.arrived(System.currentTimeMillis());
        // The stat value is reduced with integer division by 20, so 72019 becomes 3600.
        profile.playedAtLeast(player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_)) / 20);
    }

    private static void welcome(ServerPlayer player) {
        if (state == null) {
            return;
        }
        TrustProfile profile = state.profile(player.m_20148_(), player.m_36316_().getName());
        // profile.welcome() decides whether the greeting is due; when it is, dirty is set so the
        // changed profile gets saved.
        if (!profile.welcome()) {
            return;
        }
        dirty = true;
        Herald.chat(player.m_20148_(), ChatFormatting.GOLD, "polis.chat.welcome",
                Component.m_237117_("key.polis.open"));
        // Points at the quest book when FTB Quests is installed.
        ResourceLocation book = ResourceLocation.m_135820_(QUEST_BOOK);
        if (book != null && BuiltInRegistries.f_257033_.m_7804_(book)) {
            Herald.chat(player.m_20148_(), ChatFormatting.GOLD, "polis.chat.welcome_book");
        }
    }

    public static void tick(MinecraftServer server) {
        if (ledger == null) {
            return; // not started
        }
        // The witness ticks on every call, before any other work in the tick.
        Witness.tick();
        // The per-player pass needs the trespass service and a server tick that is a multiple of
        // twenty: tick 40 runs it, tick 41 does not. now is read once, so every player in the pass
        // shares one timestamp.
        if (trespass != null && server.m_129921_() % DEADLINE_CHECK_TICKS == 0) {
            long now = System.currentTimeMillis();
            // The named arms tick once per pass, not once per player.
            if (arms != null) {
                arms.tick(now);
            }
            if (observeCalm(server, now)) {
                dirty = true;
            }
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // trespass.follow marks the state dirty when it reports a change; the grace text
                // is sent whenever one is waiting, without touching dirty.
                if (trespass.follow(player, now)) {
                    dirty = true;
                }
                String graced = trespass.graceToTell(player.m_20148_());
                if (graced != null) {
                    Net.toPlayer(player, new PolisPayloads.Grace(graced));
                }
                if (tolls != null) {
                    if (tolls.follow(player, now)) {
                        dirty = true;
                    }
                    // A negative fare means there is nothing to show; zero is still sent as a
                    // meter reading.
                    int fare = tolls.meterFor(player.m_20148_());
                    if (fare >= 0) {
                        Net.toPlayer(player, new PolisPayloads.Meter(fare));
                    }
                }
                if (watchSiege(player)) {
                    dirty = true;
                }
                if (renegades != null) {
                    // Quarry cells and the player's own hunt are each sent only when the renegade
                    // service returns something for this player.
                    java.util.List<String> cells = renegades.quarryFor(player.m_20148_(), now);
                    if (cells != null) {
                        Net.toPlayer(player, new PolisPayloads.Quarry(cells));
                    }
                }
                // What the hunted see of their own hunt.
                if (renegades != null) {
                    RenegadeService.Watch watch = renegades.huntFor(player.m_20148_(), now);
                    if (watch != null) {
                        Net.toPlayer(player, new PolisPayloads.Hunted(watch.seconds(), watch.across(), watch.cell()));
                    }
                }
                // Seep points are sent only when they differ from the last ones sent.
                if (state != null) {
                    java.util.List<String> points = SeepRule
                            .pointsFor(state.seeps, player.m_20148_(), state::sameSide);
                    // A missing entry counts as an empty list, so a player with no points is never
                    // sent an empty list on a first reading; once points vanish, one empty list is
                    // sent and stored so it is not repeated.
                    if (!points.equals(pointsSent.getOrDefault(player.m_20148_(), java.util.List.of()))) {
                        pointsSent.put(player.m_20148_(), points);
                        Net.toPlayer(player, new PolisPayloads.SeepPoints(points));
                    }
                }
                player.refreshTabListName();
                if (state != null) {
                    TrustProfile here = state.profile(player.m_20148_(), player.m_36316_().getName());
                    // One unit of play is added per pass only while the player is awake; lastSeen
                    // moves forward either way.
                    if (awake(player)) {
                        here.played(now, 1);
                    }
                    here.lastSeen(now);
                }
                String dimension = LandService.dimensionOf(player.m_9236_());
                // Three cases: in an elsewhere dimension the Dark timestamp is refreshed only if
                // the player already has one (computeIfPresent adds nothing new); on ground the
                // land does not answer for, the player is in the Dark; otherwise any first reaches
                // still waiting are announced.
                if (land.elsewhere(dimension)) {
                    pastTheLine.computeIfPresent(player.m_20148_(), (who, seen) -> now);
                } else if (!land.answersFor(player)) {
                    Milestones.award(player, Milestone.DARK_ZONE_CROSSED);
                    // The loop runs from band 1 to the layer the player stands in, so a layer of 0
                    // or less runs nothing. At layer 3, the milestones for bands 1, 2 and 3 are
                    // awarded where they exist, and each of those bands not yet in firstReached is
                    // claimed.
                    int layer = PolisApi.server().layerAt(dimension,
                            player.m_146903_(), player.m_146907_());
                    // Spectators and creative players earn milestones but claim no first reach.
                    boolean claims = !player.m_5833_() && !player.m_7500_();
                    for (int passed = 1; passed <= layer; passed++) {
                        Milestone reached = Milestone.layer(passed);
                        if (reached != null) {
                            Milestones.award(player, reached);
                        }
                        // firstReached keeps the single name that claimed a band; firstToCry
                        // gathers this player's claimed bands until they are announced on
                        // answering ground.
                        if (claims && !state.firstReached.containsKey(passed)) {
                            state.firstReached.put(passed, List.of(player.m_36316_().getName()));
                            state.firstToCry.computeIfAbsent(player.m_20148_(), who -> new ArrayList<>()).add(passed);
                            dirty = true;
                        }
                    }
                    // put returns the previous sighting. While in the Dark it is refreshed every
                    // second, so a short step out and back in does not count; the pruning below
                    // drops an entry after 60000 ms away, so a player gone for 90 seconds comes
                    // back with no entry and counts a new crossing.
                    Long last = pastTheLine.put(player.m_20148_(), now);
                    if (last == null || now - last > VISIT_GAP_MILLIS) {
                        state.counted("crossings", now);
                        dirty = true;
                    }
                } else if (state.firstToCry.containsKey(player.m_20148_())) {
                    // First reaches are announced once the finder is back on answering ground.
                    cryFirstReached(player, state.firstToCry.remove(player.m_20148_()));
                    dirty = true;
                }
                // The map bridge watches every online player on every pass.
                BlueMapBridge.watch(player);
            }
            // Entries older than the visit gap are dropped, which is what lets a later return
            // count as a new crossing.
            pastTheLine.values().removeIf(seen -> now - seen > VISIT_GAP_MILLIS);
        }
        // The service pass runs on its own counter rather than the server tick and reads
        // wall-clock time afresh for each call.
        if (++tickCounter >= DEADLINE_CHECK_TICKS) {
            tickCounter = 0;
            if (bank != null && bank.follow(System.currentTimeMillis())) {
                dirty = true;
            }
            if (ledger.checkDeadlines()) {
                dirty = true;
            }
            if (ledger.archiveAged()) {
                dirty = true;
            }
            if (freight.sweep()) {
                dirty = true;
            }
            if (land.collectTax()) {
                dirty = true;
            }
            long landNow = System.currentTimeMillis();
            // Non-short-circuit: every pass runs each time.
            if (trespass.slowPass(landNow) | tolls.lapse(landNow)
                    | enclosures.census(landNow) | groups.successionPass(landNow)) {
                dirty = true;
            }
            // Each service reports whether it changed something; any true answer marks the state
            // dirty.
            if (court.tick(server, System.currentTimeMillis())) {
                dirty = true;
            }
            if (court.decay(System.currentTimeMillis())) {
                dirty = true;
            }
            if (elections.tick(server, System.currentTimeMillis())) {
                dirty = true;
            }
            if (market.expire(System.currentTimeMillis())) {
                dirty = true;
            }
            if (lots.expire(System.currentTimeMillis())) {
                dirty = true;
            }
            if (Digest.tick(System.currentTimeMillis())) {
                dirty = true;
            }
            if (renegades != null && renegades.tick(System.currentTimeMillis())) {
                dirty = true;
            }
        }
        // The knockout sweep, the touch settling and the restorer and log ticks run on every call
        // rather than once a second.
        knockouts.sweep(server, System.currentTimeMillis());
        // The map bridge follows the world once a second, and only once the watch service exists.
        if (Polis.watch != null && server.m_129921_() % DEADLINE_CHECK_TICKS == 0) {
            BlueMapBridge.follow(server, state, groups);
        }
        if (Polis.watch != null && Polis.watch.settleTouches(server)) {
            dirty = true;
        }
        if (restorer != null) {
            restorer.tick(server);
            logs.tick(server);
        }
        if (notices != null) {
            notices.tick(System.currentTimeMillis());
        }
        // dirty is cleared before the work, so a change raised during the sync is picked up on the
        // next tick rather than lost. unsaved is set so the write follows within the save
        // interval.
        if (dirty) {
            dirty = false;
            unsaved = true;
            state.changed();
            BlueMapBridge.refresh(server, state, groups);
            // The sync follows state.changed() and the map refresh in the same tick; pushStock
            // then resends the store to anyone who may draw from a store Porter reports as
            // settled.
            syncAll(server);
            pushStock(server);
        }
        // The write is deferred and batched: at most once per save interval.
        if (unsaved && server.m_129921_() - savedAt >= SAVE_TICKS) {
            // With savedAt at tick 100 and a change at tick 105, the write happens at tick 120 at
            // the earliest; further changes in between ride along in the same write.
            writeOut(server);
        }
    }

    /**
     * Announces the layers this player was first to reach, naming the deepest.
     *
     * @param bands the layers first reached
     */
    private static void cryFirstReached(ServerPlayer player, java.util.List<Integer> bands) {
        if (bands == null || bands.isEmpty()) {
            return;
        }
        // The announced band is the deepest: bands [1, 2, 3] name band 3 and use the many-bands
        // text with a count of 3, while [2] alone uses the single-band text.
        int deepest = bands.stream().mapToInt(Integer::intValue).max().orElse(0);
        Component band = Component.m_237115_("polis.ui.dark_band_" + deepest);
        String name = player.m_36316_().getName();
        if (bands.size() == 1) {
            Herald.cry(java.util.List.of(player.m_20148_()), ChatFormatting.GOLD, "",
                    "polis.chat.first_reached", name, band);
        } else {
            Herald.cry(java.util.List.of(player.m_20148_()), ChatFormatting.GOLD, "",
                    "polis.chat.first_reached_many", name, band, bands.size());
        }
    }

    /** Writes the state to disk and restarts the save interval. */
    private static void writeOut(MinecraftServer server) {
        // stopping calls this too, so the final write resets the same bookkeeping as a periodic
        // one.
        savedAt = server.m_129921_();
        unsaved = false;
        state.save();
    }

    /** Marks the state changed from outside this class; the sync and save follow on a later tick. */
    public static void moved() {
        dirty = true;
    }

    /* Trespass ---------------------------------------------------------- */

    /** The last enclosure reading per player, to announce only changes. */
    private static final Map<UUID, Boolean> walledIn = new HashMap<>();

    /** The rift world whose strike count is recorded when a rift closes. */
    public static final String RIFT_WORLD = "everdawn:rift";

    /** How far back the day book reaches: fourteen days. */
    private static final long DAY_BOOK_SECONDS = 14L * 24L * 3600L;

    /** The most rows the day book sends. */
    private static final int DAY_BOOK_ROWS = 400;

    /** Tells a player when they become walled in or walled out; true when that changed. */
    private static boolean watchSiege(ServerPlayer player) {
        // Before started there are no enclosures and nothing is told.
        if (enclosures == null) {
            return false;
        }
        boolean sealed = enclosures.enclosed(player.m_20148_());
        Boolean was = walledIn.put(player.m_20148_(), sealed);
        // A first reading that is enclosed is announced as walled in, since was is null and sealed
        // is true; every later reading is announced only when it differs from the one stored.
        if (Boolean.valueOf(sealed).equals(was) || (was == null && !sealed)) {
            return false; // no change, or a first reading that is not enclosed
        }
        int[] anchor = enclosures.anchorOf(player.m_20148_());
        if (sealed) {
            // Each anchor value is shifted left by four, that is multiplied by sixteen: an anchor
            // of (3, -2) is shown as 48, -32, and a missing anchor as 0, 0.
            Herald.chat(player.m_20148_(), ChatFormatting.RED, "polis.chat.walled_in",
                    anchor == null ? 0 : anchor[0] << 4, anchor == null ? 0 : anchor[1] << 4);
        } else {
            Herald.chat(player.m_20148_(), ChatFormatting.GREEN, "polis.chat.walled_out");
        }
        return true;
    }

    public static void travelled(Whereabouts.Crossing crossing) {
        if (tolls == null || trespass == null) {
            return; // not started
        }
        // A null crossing or one made aloft changes nothing.
        if (crossing == null || crossing.aloft()) {
            return; // crossings in the air enter no holding
        }
        long now = System.currentTimeMillis();
        // Each entered pair is handed to the tolls first and then to trespass, with the same
        // timestamp for the whole crossing.
        for (int[] chunk : crossing.entered()) {
            tolls.entered(crossing.player(), crossing.dimension(), chunk[0], chunk[1], now);
            trespass.crossed(crossing.player(), crossing.dimension(), chunk[0], chunk[1]);
        }
    }

    /* Block witness ----------------------------------------------------- */

    public static void blockBroken(ServerPlayer player, Level level, BlockPos at, BlockState was) {
        // The block hooks below forward to the watch; a true answer means the recorded state
        // changed and the state is marked dirty.
        if (watch != null && watch.blockBroken(player, level, at, was)) {
            dirty = true;
        }
    }

    public static void blockPlaced(Entity by, Level level, BlockPos at, BlockState now, BlockState replaced) {
        // A placement with no known entity behind it is not recorded.
        if (watch != null && by != null && watch.blockPlaced(by, level, at, now, replaced)) {
            dirty = true;
        }
    }

    public static void exploded(Entity indirect, Entity direct, Level level, List<BlockPos> gone, Vec3 centre) {
        // An explosion that removed no blocks is not recorded.
        if (watch == null || gone.isEmpty()) {
            return;
        }
        // Only a real player counts as the hand; a player that Vanilla.fake flags is dropped.
        ServerPlayer hand = indirect instanceof ServerPlayer lit && !Vanilla.fake(lit) ? lit : null;
        // Without a known instigator, the watch looks for whoever lit the fuse.
        if (hand == null && indirect == null) {
            hand = watch.lighterOf(level, centre);
        }
        // The doer falls back from the hand to the indirect entity, then to the direct one, and
        // finally to a nature actor for the explosion itself.
        Actor doer = hand != null ? Actors.of(hand)
                : Actors.of(indirect != null ? indirect : direct);
        if (doer == null) {
            doer = Actor.nature(
                    "#explosion", null, "");
        }
        if (watch.exploded(doer, hand, level, gone)) {
            dirty = true;
        }
    }

    /** A mob destroyed a block. */
    public static void mobDestroyed(Entity mob, Level level, BlockPos at, BlockState was) {
        if (watch != null) {
            // Mob destruction, piston moves and fluid forming are passed to the watch without
            // touching the dirty flag.
            watch.mobDestroyed(mob, level, at, was);
        }
    }

    public static void pistonMoved(Level level, java.util.List<BlockPos> pushed, java.util.List<BlockPos> broken) {
        if (watch != null) {
            watch.pistonMoved(level, pushed, broken);
        }
    }

    /** A block formed from fluids. */
    public static void fluidFormed(Level level, BlockPos at, BlockState was, BlockState now) {
        if (watch != null) {
            watch.fluidFormed(level, at, was, now);
        }
    }

    public static void toolChanged(ServerPlayer player, Level level, BlockPos at, BlockState was, BlockState now) {
        if (watch != null && watch.toolChanged(player, level, at, was, now)) {
            dirty = true;
        }
    }

    public static void tossed(ServerPlayer player, BlockPos at, ItemStack stack) {
        if (watch != null && watch.tossed(player, at, stack)) {
            dirty = true;
        }
    }

    /** A player mounted an entity. */
    public static void mounted(Entity rider, Entity mount) {
        if (watch == null || !(rider instanceof ServerPlayer player) || mount == null) {
            return;
        }
        if (watch.mounted(player, mount)) {
            dirty = true;
        }
    }

    public static void handledEntity(ServerPlayer player, Entity target) {
        if (watch != null) {
            watch.handled(player, target);
        }
    }

    /**
     * A right-click reach into a block: the watch hears it, then the dark
     * caches, then the drift. True when a cache was taken.
     */
    public static boolean reachedFor(ServerPlayer player, Level level, BlockPos at, Direction face, ItemStack using) {
        // The watch hears every reach, whatever the caches answer.
        if (watch != null && watch.reachedFor(player, level, at, face, using)) {
            dirty = true;
        }
        if (caches == null) {
            return false;
        }
        DarkCache.Reach reach = caches.reachedFor(player, level, at, face);
        // Any cache answer other than NOTHING changed something and marks the state dirty.
        if (reach != DarkCache.Reach.NOTHING) {
            dirty = true;
        }
        // A taken cache is not passed on to the drift.
        if (reach != DarkCache.Reach.TAKEN && drift != null && drift.reachedFor(player, level, at)) {
            dirty = true;
        }
        return reach == DarkCache.Reach.TAKEN;
    }

    public static void reachedForEntity(ServerPlayer player, Entity target) {
        if (watch != null) {
            // The watch result is not read here; only a drift change marks the state dirty.
            watch.reachedForEntity(player, target);
        }
        if (drift != null && drift.reachedForEntity(player, target)) {
            dirty = true;
        }
    }

    /** Reads the calm into the drift clock; no calm is observed as zero. */
    private static boolean observeCalm(MinecraftServer server, long now) {
        Calm calm = PolisApi.calm(server);
        // The result tells whether the drift clock changed; both callers mark the state dirty on
        // true.
        return calm == null ? state.drift.observe(0, 0, now)
                : state.drift.observe(calm.since(), calm.until(), now);
    }

    public static void usedItem(ServerPlayer player, Level level, ItemStack using) {
        if (watch != null && watch.usedItem(player, level, using)) {
            dirty = true;
        }
    }

    /** Registers or unregisters a dark cache site; null before the caches exist. */
    public static DarkCache.Site cacheSite(Level level, BlockPos at, boolean add) {
        if (caches == null) {
            return null;
        }
        DarkCache.Site site = add ? caches.register(level, at) : caches.unregister(level, at);
        // Only an added or removed site changes the state; any other answer is returned unchanged.
        if (site == DarkCache.Site.ADDED || site == DarkCache.Site.REMOVED) {
            dirty = true;
        }
        return site;
    }

    /** The registered cache sites. */
    public static List<String> cacheSites() {
        return caches == null ? List.of() : caches.sites();
    }

    public static void containerOpened(ServerPlayer player, AbstractContainerMenu menu) {
        if (watch != null && watch.containerOpened(player, menu)) {
            dirty = true;
        }
        explainLoot(player, menu);
    }

    /** The first time a player opens personal loot, tells them it is their own copy. */
    private static void explainLoot(ServerPlayer player, AbstractContainerMenu menu) {
        // A menu for which the personal-loot mod returns no copy is not personal loot, and no
        // explanation is given.
        if (state == null || PersonalLoot.installed().copyOn(menu, player.m_9236_()) == null) {
            return;
        }
        TrustProfile profile = state.profile(player.m_20148_(), player.m_36316_().getName());
        // The profile decides whether the explanation is still due; when it is, dirty is set so
        // that is saved.
        if (!profile.explainLoot()) {
            return; // already explained
        }
        dirty = true;
        Herald.chat(player.m_20148_(), ChatFormatting.GOLD, "polis.chat.loot_own");
    }

    public static void containerClosed(ServerPlayer player, AbstractContainerMenu menu) {
        if (watch != null && watch.containerClosed(player, menu)) {
            dirty = true;
        }
    }

    /** Gateway entity types whose opening is announced. */
    private static final java.util.Set<String> GATEWAYS = java.util.Set.of(
            "gateways:normal_gateway", "gateways:endless_gateway");
    /**
     * The key read from the gate's saved data to get its gate name.
     */
    private static final String GATE_KEY = "gate";

    /** Gates, by their saved gate name, that open without an announcement. */
    private static final java.util.Set<String> UNCRIED_GATES = java.util.Set.of(
            "everdawn:heart");

    public static void gateOpened(Entity gate) {
        // Nothing is announced before started or for a null gate.
        if (state == null || gate == null || gate.m_9236_().m_5776_()) {
            return;
        }
        // Only the two gateway entity types in GATEWAYS are announced.
        if (!GATEWAYS.contains(String.valueOf(BuiltInRegistries.f_256780_.m_7981_(gate.m_6095_())))) {
            return;
        }
        // The entity is saved into a fresh tag just to read its gate name.
        if (UNCRIED_GATES.contains(gate.m_20240_(new CompoundTag()).m_128461_(GATE_KEY))) {
            return;
        }
        // The gate is placed on the hex grid of the first renegade kind's cell size, the same grid
        // the rift announcements use.
        Hex cell = Hex.of(gate.m_146903_(), gate.m_146907_(), RenegadeKind.first().cell());
        Herald.cry(List.of(), ChatFormatting.DARK_PURPLE, "", "polis.chat.gate_opened",
                (int) cell.centreX(), (int) cell.centreZ(), cell.across());
        // Each announced gate is counted under gates with the wall-clock time.
        state.counted("gates", System.currentTimeMillis());
        dirty = true;
    }

    /** A rift opened: announced with its cell, and its dark band when it has one. */
    public static void riftOpened(ServerLevel level, Vec3 at, String name) {
        if (state == null || level == null) {
            return;
        }
        Hex cell = Hex.of((int) Math.floor(at.f_82479_),
                (int) Math.floor(at.f_82481_), RenegadeKind.first().cell());
        int layer = PolisApi.server().layerAt(LandService.dimensionOf(level),
                (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
        // A layer of -1 gets the safe text without a band; any other layer, zero included, names
        // its band by key, so layer 2 uses polis.ui.dark_band_2.
        if (layer == -1) {
            Herald.cry(List.of(), ChatFormatting.DARK_PURPLE, "", "polis.chat.rift_opened_safe",
                    name, (int) cell.centreX(), (int) cell.centreZ(), cell.across());
        } else {
            Herald.cry(List.of(), ChatFormatting.DARK_PURPLE, "", "polis.chat.rift_opened",
                    name, Component.m_237115_("polis.ui.dark_band_" + layer),
                    (int) cell.centreX(), (int) cell.centreZ(), cell.across());
        }
        state.counted("rifts_opened", System.currentTimeMillis());
        dirty = true;
    }

    /** A rift closed: records it in the atlas, announces the crew and invites them to name the world. */
    public static void riftClosed(ServerLevel level, Vec3 at, String name,
                                  java.util.List<ServerPlayer> closers) {
        if (state == null || level == null) {
            return;
        }
        Hex cell = Hex.of((int) Math.floor(at.f_82479_),
                (int) Math.floor(at.f_82481_), RenegadeKind.first().cell());
        java.util.List<java.util.UUID> about = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        // The closers' ids and names are gathered in the order given, and each closer earns the
        // rift milestone.
        for (ServerPlayer closer : closers) {
            about.add(closer.m_20148_());
            names.add(closer.m_36316_().getName());
            Milestones.award(closer, Milestone.RIFT_CLOSED);
        }
        // The strike comes from the veil rule for RIFT_WORLD, and is 0 before the rules are
        // loaded.
        int strike = rules == null ? 0 : rules.veil().strike(RIFT_WORLD);
        int layer = PolisApi.server().layerAt(LandService.dimensionOf(level),
                (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
        long now = System.currentTimeMillis();
        // The atlas entry is recorded before the announcement and before the check for a world
        // name below.
        RiftAtlas.record(state.atlas,
                new AtlasEntry(strike, name, about, names, now, layer));
        // With no closers the nobody text goes out to everyone; otherwise the closers are named
        // and passed as the cry's subjects.
        if (names.isEmpty()) {
            Herald.cry(List.of(), ChatFormatting.GOLD, "", "polis.chat.rift_closed_nobody",
                    name, (int) cell.centreX(), (int) cell.centreZ(), cell.across(), strike);
        } else {
            Herald.cry(about, ChatFormatting.GOLD, "", "polis.chat.rift_closed",
                    name, (int) cell.centreX(), (int) cell.centreZ(), cell.across(),
                    String.join(", ", names), strike);
        }
        // A strike whose world has no name yet invites the closers to name it.
        if (RiftAtlas.worldName(state.atlas, strike) == null) {
            for (ServerPlayer closer : closers) {
                closer.m_213846_(Component.m_237110_("polis.chat.atlas_invite", strike)
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        state.counted("rifts_closed", now);
        // The named arms hear of the closing last, with the same place and layer.
        if (arms != null) {
            arms.riftClosed(level, at, layer);
        }
        dirty = true;
    }

    /** The named-arms service, or null outside a running server. */
    public static NamedArmsService namedArms() {
        return arms;
    }

    /** Names a world from the atlas; the crew hears of it when the name is taken. */
    public static RiftAtlas.Answer atlasName(ServerPlayer who, String raw) {
        if (state == null || who == null) {
            return null;
        }
        // The raw text is cleaned with a limit of 32 before the atlas sees it.
        String name = Naming.clean(raw, 32);
        long now = System.currentTimeMillis();
        var answer = RiftAtlas.name(state.atlas,
                who.m_20148_(), name, now, Naming::same);
        if (answer == RiftAtlas.Answer.NAMED) {
            // Only a NAMED answer is announced, to the crew of the entry this player closed; with
            // no entry the audience is empty and the strike shows as 0.
            var entry = RiftAtlas.closedBy(
                    state.atlas, who.m_20148_(), now);
            Herald.cry(entry == null ? List.of() : entry.crew(),
                    ChatFormatting.GOLD, "", "polis.chat.atlas_named",
                    entry == null ? 0 : entry.strike(), name,
                    who.m_36316_().getName());
            dirty = true;
        }
        return answer;
    }

    /** An operator removes a world's name; the newest crew on that strike hears of it. */
    public static boolean atlasUnname(int strike, String operator) {
        if (state == null) {
            return false;
        }
        // The newest entry is read before the name is removed, and the cry only goes out when
        // unname returns a value.
        var newest = RiftAtlas.newestOn(state.atlas, strike);
        if (RiftAtlas.unname(state.atlas, strike) == null) {
            return false;
        }
        Herald.cry(newest == null ? List.of() : newest.crew(), ChatFormatting.GRAY, "",
                "polis.chat.op_atlas_unnamed", strike, operator);
        dirty = true;
        return true;
    }

    /* Deaths and blows -------------------------------------------------- */

    /** A death landed: named arms, the watch and the renegade books hear of it. */
    public static void killed(DamageSource cause, LivingEntity victim) {
        // The hand is worked out before the named arms hear of the death, so they hear of it even
        // when the watch is absent.
        ServerPlayer hand = handOf(cause, victim);
        if (arms != null) {
            arms.killed(victim, hand);
        }
        if (watch == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A death already answered by a knockout is not witnessed again.
        boolean answered = victim instanceof ServerPlayer dead && knockouts.answered(dead, cause);
        // A death that follows an already witnessed knockout only tells the renegade books that
        // the player fell; it is not witnessed or judged again.
        if (answered) {
            if (renegades != null) {
                renegades.fell(victim.m_20148_());
            }
            return;
        }
        witness(hand, doerOf(cause, victim), victim, now);
        // Only a player's death reaches renegades.died; it marks the state dirty when it reports a
        // change.
        if (victim instanceof ServerPlayer fallen
                && renegades != null && renegades.died(fallen, hand, now)) {
            dirty = true;
        }
    }

    /** A player was knocked out by another player: witnessed once per fresh knockout. */
    public static void knockedOut(DamageSource cause, LivingEntity victim) {
        ServerPlayer hand = handOf(cause, victim);
        // Only a player knocked out by a player's hand is recorded.
        if (watch == null || !(victim instanceof ServerPlayer downed) || hand == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A knockout that the knockouts tracker does not judge fresh is ignored, so one downing is
        // witnessed once.
        if (knockouts.fresh(downed, now)) {
            witness(hand, doerOf(cause, victim), victim, now);
            if (renegades != null && renegades.died(downed, hand, now)) {
                dirty = true;
            }
        }
    }

    /** The player behind a damage event, falling back to the victim's last attacker. */
    private static ServerPlayer handOf(DamageSource cause, LivingEntity victim) {
        ServerPlayer hand = person(cause == null ? null : cause.m_7639_());
        if (hand == null && victim != null) {
            hand = person(victim.m_21232_());
        }
        return hand;
    }

    private static Actor doerOf(DamageSource cause, LivingEntity victim) {
        // Mirrors handOf, but gives an actor for any entity, not only an online player.
        Actor doer = Actors.of(cause == null ? null : cause.m_7639_());
        if (doer == null && victim != null) {
            doer = Actors.of(victim.m_21232_());
        }
        return doer;
    }

    /** The online player behind an entity: itself, or the owner of a tamed animal. */
    private static ServerPlayer person(Entity attacker) {
        // An entity with no server gives no player.
        if (attacker == null || attacker.m_20194_() == null) {
            return null;
        }
        // An owned entity that is not a player is charged to its owner, but only while that owner
        // is online; an unowned one gives null.
        if (attacker instanceof OwnableEntity owned && !(attacker instanceof ServerPlayer)) {
            return owned.m_21805_() == null ? null
                    : attacker.m_20194_().m_6846_().m_11259_(owned.m_21805_());
        }
        // A player counts only if the server's player list holds that same object under its id, so
        // a player entity that is no longer the live one gives null.
        return attacker instanceof ServerPlayer player
                && attacker.m_20194_().m_6846_().m_11259_(player.m_20148_()) == player
                ? player : null;
    }

    /**
     * One witnessed death: a player's hand is judged by the renegade verdict;
     * without a player, the doer alone is recorded.
     *
     * @param killer the player behind the death, or null
     */
    private static void witness(ServerPlayer killer, Actor doer, LivingEntity victim, long now) {
        // Without a player behind the death, the doer is recorded, unless the doer is the victim's
        // own person.
        if (killer == null) {
            if (doer != null && !victim.m_20148_().equals(doer.person())) {
                if (watch.killed(doer, null, victim)) {
                    dirty = true;
                }
            }
            return;
        }
        if (killer.m_20148_().equals(victim.m_20148_())) {
            return; // killing oneself is not recorded
        }
        // Only a player victim gets a verdict from the renegade service; any other victim, or no
        // renegade service, counts as WRONG.
        RenegadeService.Killing verdict = victim instanceof ServerPlayer dead && renegades != null
                ? renegades.verdict(killer.m_20148_(), dead.m_20148_(), now)
                : RenegadeService.Killing.WRONG;
        // A lawful killing is recorded as a catch; any other as a killing by the doer, falling
        // back to the killer as actor.
        Actor struck = doer == null ? Actors.of(killer) : doer;
        if (verdict == RenegadeService.Killing.LAWFUL
                ? watch.caught(killer, victim)
                : watch.killed(struck, killer, victim)) {
            dirty = true;
        }
        if (renegades != null && renegades.killed(killer, victim, verdict, now)) {
            dirty = true;
        }
    }

    /** A pledge on a bounty; the arg is "victim;killer;amount". */
    private static Result fundBounty(ServerPlayer player, String arg) {
        if (renegades == null) {
            return Result.fail("polis.err.unknown_action");
        }
        // A null arg or one with fewer than three fields fails. Malformed ids are passed on as
        // null, and the amount goes through parseLong, so junk arrives as -1 and anything above
        // the int range is capped: 5000000000 becomes 2147483647.
        String[] said = arg == null ? new String[0] : arg.split(";");
        if (said.length < 3) {
            return Result.fail("polis.err.unknown_action");
        }
        Result result = renegades.fund(player, parseUuid(said[0]), parseUuid(said[1]),
                (int) Math.min(Integer.MAX_VALUE, parseLong(said[2])),
                System.currentTimeMillis());
        if (result.ok()) {
            dirty = true;
        }
        return result;
    }

    /** Pays what the player owes in blood money. */
    private static Result payBlood(ServerPlayer player) {
        if (renegades == null) {
            return Result.fail("polis.err.no_coin");
        }
        long now = System.currentTimeMillis();
        // With nothing owed, nothing is paid and the answer carries the cleared message.
        if (renegades.bloodOwed(player.m_20148_(), now) <= 0) {
            return Result.same(cleared(player, now)); // nothing owed
        }
        if (!renegades.pay(player, now)) {
            return Result.fail("polis.err.no_coin");
        }
        dirty = true;
        // After a payment the debt is read again: any amount still owed gives the part-paid text
        // with that amount, and none gives the cleared text.
        int left = renegades.bloodOwed(player.m_20148_(), now);
        return left > 0 ? Result.ok("polis.ok.blood_part", Currency.format(left))
                : Result.ok(cleared(player, now));
    }

    /** The message for a cleared debt, depending on whether the player is still hot. */
    private static String cleared(ServerPlayer player, long now) {
        return renegades.hot(player.m_20148_(), now)
                ? "polis.ok.blood_clear_hot" : "polis.ok.blood_clear";
    }

    /** A player was hurt: aimed blows from another player are recorded. */
    public static void blow(DamageSource cause, LivingEntity victim, float amount) {
        // Only hurt players are recorded.
        if (renegades == null || !(victim instanceof ServerPlayer hurt)) {
            return;
        }
        // Whether the blow was aimed is left to the renegade service, from the amount and three
        // tests on the damage cause.
        if (!RenegadeService.aimed(amount, cause.m_269533_(DamageTypeTags.f_268415_),
                cause.m_276093_(DamageTypes.f_268440_), cause.m_269533_(UNAIMED))) {
            return;
        }
        // The hitter goes through person, so a tamed animal's blow is charged to its online owner.
        ServerPlayer hitter = person(cause.m_7639_());
        if (hitter == null) {
            return;
        }
        renegades.struck(hitter.m_20148_(), hurt.m_20148_(), System.currentTimeMillis());
    }

    /** A player attacked an entity; striking an empty hanging decoration counts as breaking it. */
    public static void struck(ServerPlayer player, Entity target) {
        if (watch == null) {
            return;
        }
        // Any hanging entity that is not an item frame holding something counts as empty;
        // watch.struck still hears every strike after that.
        if (target instanceof HangingEntity
                && !holdsSomething(target) && watch.decorBroken(player, target)) {
            dirty = true;
        }
        watch.struck(player, target);
    }

    private static boolean holdsSomething(Entity what) {
        // Only an item frame can hold something here, and only when its item is not empty.
        return what instanceof ItemFrame frame
                && !frame.m_31822_().m_41619_();
    }

    /** Farmland trampled by an entity. */
    public static void trampled(Entity by, Level level, BlockPos at) {
        if (watch != null && by != null && watch.trampled(by, level, at)) {
            dirty = true;
        }
    }

    public static void pickedUp(ServerPlayer player, BlockPos at, ItemStack stack, int count) {
        if (watch != null && watch.pickedUp(player, player.m_9236_(), at, stack, count)) {
            dirty = true;
        }
    }

    /** A player was harmed by another: the ledger checks its non-aggression terms. */
    public static void harmed(Entity source, ServerPlayer victim) {
        if (ledger == null) {
            return;
        }
        Actor attacker = Actors.of(source);
        // Only an actor whose hands() is true and who is not the victim is checked against the
        // ledger.
        if (attacker != null && attacker.hands()
                && !attacker.id().equals(victim.m_20148_())) {
            if (ledger.onPlayerHarmed(attacker.id(), victim.m_20148_())) {
                dirty = true;
            }
        }
    }

    /* Client requests --------------------------------------------------- */

    public static void simple(ServerPlayer player, PolisPayloads.SimpleAction payload) {
        // Dispatch order matters: the vouch actions first, then one exact match or prefix at a
        // time. Exact names such as store and bank are tested before the store_ and bank_
        // prefixes. An action nothing matches, including the log actions before logs exist, ends
        // in a plain resync of the player.
        switch (payload.action()) {
            case "vouch" -> { handle(player, vouches.offer(player, payload.arg())); return; }
            case "vouch_accept" -> { handle(player, vouches.accept(player, payload.arg())); return; }
            case "vouch_decline" -> { handle(player, vouches.decline(player, payload.arg())); return; }
            case "vouch_withdraw" -> { handle(player, vouches.withdraw(player, payload.arg())); return; }
            default -> { }
        }
        if (payload.action().equals("blood_fund")) {
            handle(player, fundBounty(player, payload.arg()));
            return;
        }
        if (payload.action().equals("lots")) {
            // A refused ask gets no reply at all.
            if (lots.mayAsk(player.m_20148_(), System.currentTimeMillis())) {
                LotService.Answer answer = lots.rowsFor(player.m_20148_(), payload.arg());
                Net.toPlayer(player, new PolisPayloads.Lots(answer.rows(), answer.stacks(), answer.index()));
            }
            return;
        }
        if (payload.action().equals("dark_market")) {
            // Only sent where the land does not answer for the player.
            if (dark != null && !land.answersFor(player)) {
                Net.toPlayer(player, new PolisPayloads.DarkMarket(dark.rows()));
            }
            return;
        }
        // Freight, oil index and the other read-only requests answer with a payload and never mark
        // the state dirty.
        if (payload.action().equals("freight")) {
            if (freight != null) {
                Net.toPlayer(player, new PolisPayloads.Freight(freight.rows(player.m_20148_())));
            }
            return;
        }
        if (payload.action().equals("oil_index")) {
            if (state != null) {
                Net.toPlayer(player, new PolisPayloads.OilIndex(OilIndex.rows(
                        state, System.currentTimeMillis())));
            }
            return;
        }
        if (payload.action().equals("survey_file")) {
            handle(player, fileSurvey(player, payload.arg()));
            return;
        }
        if (payload.action().equals("dark_buy")) {
            handle(player, dark == null ? Result.fail("polis.err.unknown_action") : dark.buy(player, payload.arg()));
            return;
        }
        if (payload.action().equals("pay_blood")) {
            handle(player, payBlood(player));
            return;
        }
        // Here only an ok result sets dirty directly; handle also sets it whenever the result says
        // it changed something.
        if (payload.action().equals("bounty_withdraw")) {
            Result result = renegades == null ? Result.fail("polis.err.unknown_action")
                    : renegades.withdraw(player, parseUuid(payload.arg()), System.currentTimeMillis());
            if (result.ok()) {
                dirty = true;
            }
            handle(player, result);
            return;
        }
        if (payload.action().equals("blood_answer")) {
            Result result = renegades == null ? Result.fail("polis.err.unknown_action")
                    : renegades.defend(player, parseUuid(payload.arg()), System.currentTimeMillis());
            if (result.ok()) {
                dirty = true;
            }
            handle(player, result);
            return;
        }
        if (payload.action().equals("forgive_blood")) {
            handle(player, renegades == null ? Result.fail("polis.err.unknown_action")
                    : renegades.forgive(player, parseUuid(payload.arg()), System.currentTimeMillis()));
            return;
        }
        if (payload.action().startsWith("charter") || payload.action().startsWith("permit")
                || payload.action().startsWith("visitor")) {
            handle(player, charterAction(player, payload));
            return;
        }
        if (payload.action().equals("day_book")) {
            sendDayBook(player, payload.arg());
            return;
        }
        // The log and restore actions are only reached once logs exist.
        if (logs != null) {
            switch (payload.action()) {
                case "log_access" -> { logs.access(player); return; }
                case "log_sessions" -> { logs.sessions(player, payload.arg()); return; }
                case "log_session" -> { logs.session(player, payload.arg()); return; }
                case "block_history" -> { logs.blockHistory(player, payload.arg()); return; }
                case "restore_preview" -> { restorer.preview(player, payload.arg()); return; }
                case "restore_apply" -> { handle(player, restorer.apply(player, payload.arg())); return; }
                case "restore_cancel" -> { restorer.cancel(player, payload.arg()); return; }
                default -> { }
            }
        }
        if (payload.action().equals("evidence")) {
            // A malformed id reaches sendEvidence as -1 and gets the empty refusal.
            sendEvidence(player, parseLong(payload.arg()));
            return;
        }
        if (payload.action().equals("inbox")) {
            sendInbox(player);
            return;
        }
        if (payload.action().equals("bank")) {
            sendStatement(player);
            return;
        }
        if (payload.action().equals("store")) {
            sendStock(player);
            return;
        }
        if (payload.action().startsWith("store_")) {
            handle(player, storeAction(player, payload));
            return;
        }
        if (payload.action().equals("history")) {
            sendHistory(player, payload.arg());
            return;
        }
        if (payload.action().equals("profile")) {
            sendProfile(player, payload.arg());
            return;
        }
        if (payload.action().startsWith("bank_")) {
            handle(player, bankAction(player, payload));
            return;
        }
        if (payload.action().equals("inbox_seen")) {
            markInboxSeen(player);
            return;
        }
        if (payload.action().equals("pay_toll")) {
            handle(player, tolls().payDebt(player, parseLong(payload.arg())));
            return;
        }
        if (payload.action().equals("pay_land_debt")) {
            handle(player, payParcel(player, payload.arg()));
            return;
        }
        if (payload.action().startsWith("case_")) {
            handle(player, caseAction(player, payload));
            return;
        }
        if (payload.action().startsWith("bench_") || payload.action().startsWith("reaper_")) {
            handle(player, benchAction(player, payload));
            return;
        }
        syncTo(player);
    }

    /** Standing and voting for the bench and the reapers, and flagging for the reapers. */
    public static Result benchAction(ServerPlayer player, PolisPayloads.SimpleAction payload) {
        // The bench actions use the default ballot; the reaper actions pass the reaper ballot, the
        // reaper body and true. Malformed ids reach the election service as null.
        return switch (payload.action()) {
            case "bench_stand" -> elections.stand(player);
            case "bench_vote" -> elections.vote(player, parseUuid(payload.arg()));
            case "reaper_stand" -> elections.stand(player, state.reaperBallot, state.reapers, true);
            case "reaper_vote" -> elections.vote(player, parseUuid(payload.arg()), state.reaperBallot, true);
            case "reaper_flag" -> renegades == null ? Result.fail("polis.err.unknown_action")
                    : renegades.flag(player);
            default -> Result.fail("polis.err.unknown_action");
        };
    }

    /** A case's actions: filing, withdrawing, judging, exile votes, defence and statements. */
    public static Result caseAction(ServerPlayer player, PolisPayloads.SimpleAction payload) {
        // Case ids go through parseLong, so junk arrives as -1.
        return switch (payload.action()) {
            case "case_file" -> court.fileTrespass(player, parseUuid(payload.arg()));
            case "case_debt" -> court.fileDebt(player, parseUuid(payload.arg()));
            case "case_withdraw" -> court.withdraw(player, parseLong(payload.arg()));
            case "case_guilty" -> court.judge(player, parseLong(payload.arg()), true);
            case "case_clear" -> court.judge(player, parseLong(payload.arg()), false);
            case "case_exile" -> court.exileVote(player, parseLong(payload.arg()), true);
            case "case_spare" -> court.exileVote(player, parseLong(payload.arg()), false);
            case "case_defend" -> {
                String[] said = payload.arg().split(";", 2);
                yield court.defend(player, parseLong(said[0]),
                        said.length > 1 ? said[1] : "");
            }
            case "case_recuse" -> court.recuse(player, parseLong(payload.arg()));
            case "case_contest" -> court.contest(player, parseLong(payload.arg()));
            case "case_statement" -> {
                String[] said = payload.arg().split(";", 2);
                yield court.statement(player, parseLong(said[0]),
                        said.length > 1 ? said[1] : "");
            }
            case "case_exile_answer" -> {
                String[] said = payload.arg().split(";", 2);
                yield court.answerExile(player, parseLong(said[0]),
                        said.length > 1 ? said[1] : "");
            }
            default -> Result.fail("polis.err.unknown_action");
        };
    }

    /** Sends an offence's recorded acts to a player allowed to see them; others get an empty refusal. */
    public static void sendEvidence(ServerPlayer player, long offenceId) {
        Offence offence = state.offences.get(offenceId);
        // A missing offence and a refused player get the same answer: no acts, none dropped and a
        // false flag.
        if (offence == null || !maySeeEvidence(player, offence)) {
            Net.toPlayer(player, new PolisPayloads.Evidence(offenceId, List.of(), 0, false));
            return;
        }
        List<String> acts = new ArrayList<>();
        for (Offence.Act act : offence.acts()) {
            // Each act becomes one row of seven ';'-separated fields: time, kind, x, y, z, what
            // and amount.
            acts.add(act.at() + ";" + act.kind().name() + ";" + act.x() + ";" + act.y()
                    + ";" + act.z() + ";" + act.what() + ";" + act.amount());
        }
        Net.toPlayer(player, new PolisPayloads.Evidence(offenceId, acts, offence.actsDropped(), true));
    }

    /** Sends the acts on the player's readable holdings over the day book's span, newest first. */
    public static void sendDayBook(ServerPlayer player, String unused) {
        // Without a watch the answer is empty and flagged false.
        if (watch == null) {
            Net.toPlayer(player, new PolisPayloads.DayBook(List.of(), 0, false));
            return;
        }
        Map<UUID, String> mine = logs.readable(player);
        // The query's lower bound is in seconds: the current epoch second minus 1,209,600, the
        // fourteen days of DAY_BOOK_SECONDS.
        long since = System.currentTimeMillis() / 1000L - DAY_BOOK_SECONDS;
        Query asked = Query.of(mine.keySet(), since, Long.MAX_VALUE).ownSeenOn(logs.ownSide(player, mine.keySet()));
        // The search finishes off the server thread; later runs the rest back on it.
        later(watch.book().find(asked), found -> {
            List<Act> newest = new ArrayList<>(found);
            newest.sort((one, other) -> Long.compare(other.at(), one.at()));
            List<String> rows = new ArrayList<>();
            for (Act act : weighedFirst(newest, DAY_BOOK_ROWS)) {
                rows.add(dayBookRow(act, mine));
            }
            // The count sent with the rows is how many found acts were left out: 450 found with
            // 400 kept reports 50.
            Net.toPlayer(player, new PolisPayloads.DayBook(rows, newest.size() - rows.size(), true));
        });
    }

    private static String dayBookRow(Act act, Map<UUID, String> mine) {
        // The holder column is empty when the holder is not in the player's readable map.
        return act.at() + ";" + Act.label(act.actor()) + ";" + act.kind().name() + ";" + act.x() + ";" + act.y() + ";"
                + act.z() + ";" + act.what() + ";" + act.amount() + ";" + mine.getOrDefault(act.holder(), "")
                + ";" + act.dimension() + ";" + act.actor().kind().name() + ";" + act.actor().type() + ";"
                + act.actor().personName() + ";" + act.flags() + ";" + act.seq();
    }

    /** Runs the follow-up on the server thread once the answer completes; failures are dropped. */
    public static <T> void later(CompletableFuture<T> answer, Consumer<T> then) {
        // The server is captured at call time, so an answer that completes after stopping still
        // goes back to the server it was asked on; a call made with no live server is dropped.
        MinecraftServer here = live;
        answer.whenComplete((value, failed) -> {
            if (failed == null && here != null) {
                here.execute(() -> then.accept(value));
            }
        });
    }

    /** Marks the state changed from outside this class. */
    public static void changed() {
        dirty = true;
    }

    /** Up to the limit, weighed acts first and unweighed ones filling the rest, newest first. */
    private static List<Act> weighedFirst(List<Act> newestFirst, int most) {
        // Two passes and a re-sort: with a limit of 3 and acts newest first A (weight 0), B (2), C
        // (0), D (1), E (0), the first pass keeps B and D, the second adds A, and the sort gives
        // A, B, D.
        List<Act> kept = new ArrayList<>();
        for (Act act : newestFirst) {
            if (kept.size() < most && act.kind().weight() > 0) {
                kept.add(act);
            }
        }
        for (Act act : newestFirst) {
            if (kept.size() < most && act.kind().weight() == 0) {
                kept.add(act);
            }
        }
        kept.sort((one, other) -> Long.compare(other.at(), one.at()));
        return kept;
    }

    /** The offender, the holder, seated judges and members of the holding group may see the evidence. */
    private static boolean maySeeEvidence(ServerPlayer player, Offence offence) {
        // Any seated member of parliament may see every offence's evidence, on top of the two
        // parties to it.
        if (player.m_20148_().equals(offence.offender())
                || player.m_20148_().equals(offence.holder())
                || state.parliament.seated(player.m_20148_())) {
            return true;
        }
        // A member of the group that holds the ground may also see it.
        for (Group group : groups.groupsOf(player.m_20148_())) {
            if (group.id().equals(offence.holder())) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 is the failure value; callers pass it on as an id or amount.
     */
    public static long parseLong(String raw) {
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException notANumber) {
            return -1;
        }
    }

    /** Charter actions; the arg is "holder;name". */
    public static Result charterAction(ServerPlayer player, PolisPayloads.SimpleAction payload) {
        // The holder must parse; the name is everything after the first ';' and may be empty.
        String[] parts = payload.arg().split(";", 2);
        UUID holder = parseUuid(parts[0]);
        if (holder == null) {
            return Result.fail("polis.err.unknown_action");
        }
        String name = parts.length > 1 ? parts[1] : "";
        return switch (payload.action()) {
            case "charter_close" -> trespass.setClosed(player, holder, true);
            case "charter_open" -> trespass.setClosed(player, holder, false);
            case "permit_add" -> trespass.permit(player, holder, name, true, true);
            case "visitor_add" -> trespass.permit(player, holder, name, true, false);
            // Removing takes the shorter form without the trusted flag.
            case "permit_remove" -> trespass.permit(player, holder, name, false);
            default -> Result.fail("polis.err.unknown_action");
        };
    }

    /** Withdraws goods from the store: everything drawable, or one item line from one party. */
    public static Result storeAction(ServerPlayer player, PolisPayloads.SimpleAction payload) {
        // Custody is checked before anything is drawn.
        String refused = refusedCustody(player);
        if (refused != null) {
            return Result.fail(refused);
        }
        int taken = 0;
        if (payload.action().equals("store_take_all")) {
            // Taking all draws from every party the player may draw from and sums the counts; the
            // groups service hears of each draw, even one of zero.
            for (UUID party : Porter.drawable(state, player)) {
                int drawn = Porter.withdrawAll(state, player, party);
                taken += drawn;
                groups.drewFromStore(player, party, drawn);
            }
        } else {
            // The arg is "party;item"; an empty party is the player's own store.
            String[] parts = payload.arg().split(";", -1);
            // The split keeps empty fields, so ";item" still has two parts and draws from the
            // player's own store; a party that does not parse draws nothing.
            UUID party = parts.length > 0 && !parts[0].isBlank() ? parseUuid(parts[0]) : player.m_20148_();
            if (party != null && parts.length > 1 && !parts[1].isBlank()) {
                taken = Porter.withdraw(state, player, party, parts[1], Integer.MAX_VALUE);
                groups.drewFromStore(player, party, taken);
            }
        }
        // When nothing came out, goods still waiting mean there was no room; otherwise the store
        // was empty.
        if (taken <= 0) {
            return Porter.waiting(state, player) > 0 ? Result.fail("polis.err.no_room")
                    : Result.fail("polis.err.store_empty");
        }
        dirty = true;
        return Result.ok("polis.msg.store_taken", taken);
    }

    public static Result bankAction(ServerPlayer player, PolisPayloads.SimpleAction payload) {
        // Deposits and mints take goods from the player, so custody must allow it.
        if (payload.action().equals("bank_deposit") || payload.action().equals("bank_mint")) {
            String refused = refusedCustody(player);
            if (refused != null) {
                return Result.fail(refused);
            }
        }
        // Amounts go through parseAmount, so junk becomes 0.
        return switch (payload.action()) {
            case "bank_deposit" -> bank.deposit(player, parseAmount(payload.arg()));
            case "bank_withdraw" -> bank.withdraw(player, parseAmount(payload.arg()));
            case "bank_mint" -> {
                // A mint is "what;amount" and needs both fields.
                String[] parts = payload.arg().split(";");
                yield parts.length < 2 ? Result.fail("polis.err.not_minted")
                        : bank.mint(player, parts[0], parseAmount(parts[1]));
            }
            case "bank_orders" -> bank.mandates(player, payload.arg());
            case "bank_send" -> {
                // A send is "amount;recipient", amount first, split once: "250;recipient" sends
                // 250 to recipient.
                String[] parts = payload.arg().split(";", 2);
                yield parts.length < 2 ? Result.fail("polis.err.unknown_action")
                        : bank.send(player, parts[1], parseAmount(parts[0]));
            }
            default -> Result.fail("polis.err.unknown_action");
        };

    }

    /** Forwards a group action; every action except founding names the group. */
    public static Result groupAction(ServerPlayer player, PolisPayloads.GroupAction payload) {
        if (payload.action().equals("found")) {
            return groups.found(player, payload.arg());
        }
        UUID groupId;
        try {
            // Every action but found must name a parseable group id; a bad one fails before any
            // dispatch.
            groupId = UUID.fromString(payload.groupId());
        } catch (IllegalArgumentException e) {
            return Result.fail("polis.err.unknown_action");
        }
        return switch (payload.action()) {
            case "invite" -> groups.invite(player, groupId, payload.arg());
            case "accept" -> groups.accept(player, groupId);
            case "decline" -> groups.decline(player, groupId);
            case "promote" -> groups.promote(player, groupId, payload.arg());
            case "remove" -> groups.remove(player, groupId, payload.arg());
            case "leave" -> groups.leave(player, groupId);
            case "deposit" -> groups.deposit(player, groupId, parseAmount(payload.arg()));
            case "withdraw" -> groups.withdraw(player, groupId, parseAmount(payload.arg()));
            case "disband" -> groups.disband(player, groupId);
            case "transfer" -> groups.transfer(player, groupId, payload.arg());
            case "transfer_withdraw" -> groups.withdrawOffer(player, groupId);
            case "take_over" -> groups.takeOver(player, groupId);
            case "succeed" -> groups.succeed(player, groupId);
            default -> Result.fail("polis.err.unknown_action");
        };
    }

    /** Forwards a land action. */
    public static Result landAction(ServerPlayer player, PolisPayloads.LandAction payload) {
        // Malformed group ids reach the land service as null.
        return switch (payload.action()) {
            case "claim" -> land.claim(player, parseUuid(payload.groupId()), payload.titleKey());
            case "claim_batch" -> land.claimBatch(player, parseUuid(payload.groupId()), payload.keys());
            case "homestead" -> land.claimHomestead(player, payload.titleKey());
            case "release" -> land.release(player, payload.titleKey());
            case "price" -> land.setPrice(player, landKeys(payload), payload.amount());
            case "way" -> land.setWay(player, landKeys(payload), payload.amount());
            case "buy" -> land.buy(player, landKeys(payload), parseUuid(payload.groupId()), payload.amount());
            case "pay_debt" -> land.payDebt(player, landKeys(payload));
            case "parcel" -> land.setParcel(player, landKeys(payload), payload.titleKey());
            default -> Result.fail("polis.err.unknown_action");
        };
    }

    /** The selected keys, or the single title key when none are selected. */
    private static List<String> landKeys(PolisPayloads.LandAction payload) {
        // A payload with no keys acts on its single title key alone.
        return payload.keys().isEmpty() ? List.of(payload.titleKey()) : payload.keys();
    }

    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Pays one parcel's debt; the arg is "dimension;x;z". */
    public static Result payParcel(ServerPlayer player, String raw) {
        // The arg must hold a dimension and two whole numbers: "dim;3;-5" pays the parcel at x 3,
        // z -5; fewer fields or bad numbers fail with the no-debt message.
        String[] where = raw.split(";");
        if (where.length < 3) {
            return Result.fail("polis.err.land_no_debt");
        }
        try {
            return land.payParcelDebt(player, where[0],
                    Integer.parseInt(where[1].trim()), Integer.parseInt(where[2].trim()));
        } catch (NumberFormatException notANumber) {
            return Result.fail("polis.err.land_no_debt");
        }
    }

    /** Tolerant of bad client input: anything not a whole number counts as nothing. */
    private static int parseAmount(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Market actions that creative-mode players may not take. */
    private static final Set<String> TRADES_VALUE = Set.of("buy", "sell", "buy_now",
            "sell_now", "modify", "lot_list", "lot_buy");

    public static Result marketAction(ServerPlayer player, PolisPayloads.MarketAction payload) {
        // Actions that take goods from the player need custody.
        boolean selling = payload.action().equals("sell") || payload.action().equals("sell_now")
                || payload.action().equals("lot_list") || payload.action().equals("lot_withdraw")
                || payload.action().equals("lot_collect");
        String refused = selling ? refusedCustody(player) : null;
        if (refused != null) {
            return Result.fail(refused);
        }
        if (TRADES_VALUE.contains(payload.action()) && player.m_150110_().f_35937_) {
            return Result.fail("polis.err.creative_market");
        }
        // An empty party trades for the player; otherwise it must name a group.
        UUID party = payload.party().isEmpty() ? null : parseUuid(payload.party());
        if (!payload.party().isEmpty() && party == null) {
            return Result.fail("polis.err.not_officer");
        }
        return switch (payload.action()) {
            case "buy" -> market.place(player, party, OrderSide.BUY, payload.itemId(),
                    payload.quantity(), payload.price(), true);
            case "sell" -> market.place(player, party, OrderSide.SELL, payload.itemId(),
                    payload.quantity(), payload.price(), true);
            case "buy_now" -> market.place(player, party, OrderSide.BUY, payload.itemId(),
                    payload.quantity(), payload.price(), false);
            case "sell_now" -> market.place(player, party, OrderSide.SELL, payload.itemId(),
                    payload.quantity(), payload.price(), false);
            case "cancel" -> market.cancel(player, payload.orderId());
            case "modify" -> market.modify(player, payload.orderId(), payload.quantity(), payload.price());
            // The listing sends the orderId field through to the lot service as well.
            case "lot_list" -> lots.list(player, payload.itemId(), payload.quantity(),
                    payload.orderId(), payload.price(), party);
            case "lot_reprice" -> lots.reprice(player, payload.orderId(), payload.price());
            case "lot_buy" -> lots.buy(player, payload.orderId(), payload.price());
            case "lot_withdraw" -> lots.withdraw(player, payload.orderId());
            case "lot_collect" -> lots.collect(player, payload.orderId());
            default -> Result.fail("polis.err.unknown_action");
        };
    }

    /** Forwards a contract action. */
    public static Result contractAction(ServerPlayer player, PolisPayloads.ContractAction payload) {
        return switch (payload.action()) {
            case "new" -> ledger.create(player, payload.argA());
            case "invite" -> ledger.invite(player, payload.contractId(), payload.argA());
            case "term_deliver" -> {
                // argC carries "item;count;extra"; missing fields default.
                String[] goods = payload.argC().split(";", 3);
                yield ledger.addDeliverTerm(player, payload.contractId(),
                        payload.argA(), payload.argB(), goods[0], payload.intA(),
                        payload.intB(),
                        goods.length > 1 ? (int) Math.min(Integer.MAX_VALUE, parseLong(goods[1])) : 0,
                        goods.length > 2 ? goods[2] : "");
            }
            case "term_chart" -> ledger.addChartTerm(player, payload.contractId(),
                    payload.argA(), payload.argB(), payload.argC(), payload.intB());
            case "term_seep_share" -> {
                String[] share = payload.argC().split(";", 2);
                yield ledger.addSeepShareTerm(player, payload.contractId(),
                        payload.argA(), payload.argB(), share[0],
                        share.length > 1 ? share[1] : "");
            }
            case "term_pay" -> ledger.addPayTerm(player, payload.contractId(),
                    payload.argA(), payload.argB(), payload.intA(), payload.intB());
            case "term_collateral" -> ledger.addCollateralTerm(player, payload.contractId(),
                    payload.argA(), payload.argB(), payload.argC());
            case "term_nonaggression" -> ledger.addNonAggressionTerm(player, payload.contractId());
            // The ceasefire passes intB before intA, and only the exact text dark sets its last
            // flag.
            case "term_ceasefire" -> ledger.addCeasefireTerm(player, payload.contractId(),
                    payload.argA(), payload.argB(), payload.intB(), payload.intA(), "dark".equals(payload.argC()));
            case "term_guard" -> ledger.addGuardTerm(player, payload.contractId(),
                    payload.argA(), payload.argB(), payload.argC(), payload.intA(), payload.intB());
            case "term_custom" -> ledger.addCustomTerm(player, payload.contractId(),
                    payload.argA(), payload.argB(), payload.argC());
            case "term_remove" -> ledger.removeTerm(player, payload.contractId(), payload.intA());
            // Disputes and debt claims go to the court, not the ledger.
            case "dispute" -> court.filePromise(player, payload.contractId(), payload.intA());
            case "claim_debt" -> court.fileContractDebt(player, payload.contractId(), payload.intA());
            case "sign" -> ledger.sign(player, payload.contractId(), payload.intA());
            case "release_term" -> ledger.releaseTerm(player, payload.contractId(), payload.intA());
            case "void_active" -> ledger.voteVoid(player, payload.contractId());
            case "deliver" -> deliver(player, payload.contractId());
            case "pay" -> ledger.pay(player, payload.contractId());
            case "settle" -> ledger.settle(player, payload.contractId());
            case "void" -> ledger.voidDraft(player, payload.contractId());
            case "decline" -> ledger.decline(player, payload.contractId());
            case "freight_post" -> freight.post(player, payload.contractId(),
                    payload.intA(), payload.intB());
            case "freight_withdraw" -> freight.withdraw(player, payload.contractId(), payload.intA());
            default -> Result.fail("polis.err.unknown_action");
        };
    }

    private static Result deliver(ServerPlayer player, String contractId) {
        String refused = refusedCustody(player); // deliveries take goods from the player
        return refused != null ? Result.fail(refused) : ledger.deliver(player, contractId);
    }

    /** Why the player may not hand over goods here, or null when they may. */
    private static String refusedCustody(ServerPlayer player) {
        // Before the land service exists there is no refusal.
        return land == null ? null : land.custodyRefusal(player);
    }

    /** Files a seep survey; only where the land answers for the player. The arg is "seep;name". */
    private static Result fileSurvey(ServerPlayer player, String arg) {
        if (state == null || land == null) {
            return Result.fail("polis.err.unknown_action");
        }
        // Surveys are filed only in a dimension the land covers and where the land answers for the
        // player.
        if (land.elsewhere(LandService.dimensionOf(player.m_9236_())) || !land.answersFor(player)) {
            return Result.fail("polis.err.survey_home");
        }
        String[] parts = arg.split(";", 2);
        // The seep list is read from the API and the report is taken once the register files it.
        return SeepRegister.file(state, player,
                SeepRegister.byId(PolisApi.seeps().listed()), parts[0],
                parts.length > 1 ? parts[1] : "",
                seepId -> PolisApi.seeps().takeReport(player, seepId));
    }

    public static void handle(ServerPlayer player, Result result) {
        // Every answer is sent, flagged as an error when not ok; a changed result marks the state
        // dirty.
        Net.toPlayer(player, new PolisPayloads.Notice(result.key(), result.args(), !result.ok()));
        if (result.changed()) {
            dirty = true;
        }
    }

    /** Syncs every online player after a change. */
    private static void syncAll(MinecraftServer server) {
        // Before the enclosures exist nothing is synced.
        if (server == null || enclosures == null) {
            return;
        }
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // Every online player gets a profile before the sync reads them.
        for (ServerPlayer player : players) {
            state.profile(player.m_20148_(), player.m_36316_().getName());
        }
        // The enclosure rows are read once per change, not once per player.
        Shared shared = new Shared(enclosures.rows());
        // The archive is audited once before the loop, though sendContractBook audits it again for
        // each player.
        Sealed.during(() -> {
            ledger.auditArchive();
            for (ServerPlayer player : players) {
                // Each player is synced without force, sharing one Shared instance for the whole
                // pass.
                syncTo(player, false, shared);
            }
        });
    }

    /**
     * Rows that are the same for every reader, built lazily once per sync
     * pass and shared between the players synced in it.
     */
    private static final class Shared {
        /** The enclosure rows, or null when they are read on demand. */
        private final List<String> sieges;
        private List<Order> orders;
        private List<Group> bodies;
        private List<String> seeps;
        private List<String> archive;

        /** Renegade records, read once per pass. */
        private Map<UUID, RenegadeService.Record> hunts;
        /** Profiles already given their standing in this pass. */
        private final Set<TrustProfile> stood = Collections.newSetFromMap(new IdentityHashMap<>());

        private Set<UUID> archiveNames;

        Shared(List<String> sieges) {
            this.sieges = sieges;
        }

        List<String> sieges() {
            // A null reading made at construction means the rows are read afresh on each call, as
            // the single-player syncTo does.
            return sieges == null ? enclosures.rows() : sieges;
        }

        List<Order> orders() {
            // Each list is fetched the first time it is asked for and then reused for every player
            // in the pass.
            if (orders == null) {
                orders = market.openOrders();
            }
            return orders;
        }

        List<Group> bodies() {
            if (bodies == null) {
                bodies = groups.all();
                // The group objects are filled in place with their upkeep, holdings and succession
                // time before being shared.
                for (Group body : bodies) {
                    body.upkeep(land.upkeepOf(body.id()));
                    body.holdings(land.plotsOf(body.id()));
                    body.successionOpensAt(groups.successionOpensAt(body, System.currentTimeMillis()));
                }
            }
            return bodies;
        }

        List<String> seeps() {
            if (seeps == null) {
                seeps = SeepRule.rows(state.seeps,
                        seep -> SeepRegister.throat(seep, System.currentTimeMillis()));
            }
            return seeps;
        }

        List<String> archive() {
            if (archive == null) {
                archive = SeepRule.archiveRows(state.seeps,
                        PolisApi.seeps().listed());
            }
            return archive;
        }

        TrustProfile stand(TrustProfile profile) {
            // The identity set makes sure each profile object gets its standing once per pass; the
            // renegade records are read the first time one is needed.
            if (profile != null && stood.add(profile)) {
                if (hunts == null) {
                    hunts = renegades == null ? Map.of() : renegades.records();
                }
                Polis.standing(profile, hunts);
            }
            return profile;
        }

        /** The land book pages after the given version, built once per version. */
        List<PolisPayloads.LandBook> book(long held) {
            // Players holding the same land version share one set of pages built on the first ask.
            return books.computeIfAbsent(held, Polis.land::book);
        }

        /** The contract book pages after the given version, built once per version. */
        List<PolisPayloads.ContractBook> contractBook(long held) {
            return contractBooks.computeIfAbsent(held, Polis.ledger::contractBook);
        }

        /** Everyone named in an archived contract. */
        Set<UUID> archiveNames() {
            if (archiveNames == null) {
                archiveNames = new HashSet<>();
                // Both the author and every party of each archived contract are collected.
                for (Contract contract : ledger.archived()) {
                    archiveNames.add(contract.author());
                    archiveNames.addAll(contract.parties().keySet());
                }
            }
            return archiveNames;
        }

        /**
         * Page caches keyed by the version the reader already holds, filled by book and
         * contractBook.
         */
        private final Map<Long, List<PolisPayloads.LandBook>> books = new HashMap<>();

        private final Map<Long, List<PolisPayloads.ContractBook>> contractBooks = new HashMap<>();
    }

    public static void sendStatement(ServerPlayer player) {
        // The player's own purse orders come first, followed by the bank's orders for their bodies
        // when the bank exists.
        List<String> orders = new ArrayList<>(Purse.orders(state, player.m_20148_()));
        if (bank != null) {
            orders.addAll(bank.bodyOrders(player.m_20148_()));
        }
        Net.toPlayer(player, new PolisPayloads.Statement(Purse.statement(state, player.m_20148_()),
                orders));
    }

    public static void sendStock(ServerPlayer player) {
        Net.toPlayer(player, new PolisPayloads.Stock(Porter.contents(state, player)));
    }

    /** Resends the stock to online players who may draw from a party whose store was settled. */
    private static void pushStock(MinecraftServer server) {
        // Nothing is resent when no store was settled.
        List<UUID> settled = Porter.settled();
        if (settled.isEmpty()) {
            return;
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            for (UUID party : Porter.drawable(state, player)) {
                // A player is resent the stock at most once, even when several drawable parties
                // were settled.
                if (settled.contains(party)) {
                    sendStock(player);
                    break;
                }
            }
        }
    }

    public static void sendHistory(ServerPlayer player, String itemId) {
        Net.toPlayer(player, new PolisPayloads.History(itemId, market.history(itemId)));
    }

    /** Sends a profile for a player or a group id. */
    public static void sendProfile(ServerPlayer player, String arg) {
        UUID who;
        try {
            // An id that does not parse gets no reply at all.
            who = UUID.fromString(arg == null ? "" : arg.trim());
        } catch (IllegalArgumentException notAnId) {
            return;
        }
        TrustProfile known = state.profiles.get(who);
        // Without a stored profile, a stand-in carries the group's name, if any.
        Group body = state.groups.get(who);
        // An unknown id gets a fresh profile named after the group with that id, or an empty name;
        // it is not stored in the state.
        TrustProfile trust = known != null ? known
                : new TrustProfile(who, body == null ? "" : body.name());
        MinecraftServer server = player.m_9236_().m_7654_();
        // The online flag comes from the server's player list, so it is false for groups and
        // offline players.
        boolean online = server != null && server.m_6846_().m_11259_(who) != null;
        Net.toPlayer(player, new PolisPayloads.Profile(who, standing(trust),
                profileRows(who, trust, online, System.currentTimeMillis())));
    }

    /** The profile's extra rows: presence, court, bench, reaper, hunt and pact records. */
    private static List<String> profileRows(UUID who, TrustProfile trust, boolean online, long now) {
        List<String> rows = new ArrayList<>();
        // Rows start with their kind: who, court, bench, reaper, hunt and pacts, each followed by
        // ';'-separated figures.
        rows.add("who;" + trust.firstSeen() + ";" + trust.lastSeen() + ";" + online);
        CourtRecord record = CourtRecord.of(state.cases.values(), who);
        rows.add("court;" + record.brought() + ";" + record.against() + ";"
                + record.convicted() + ";" + record.acquitted() + ";" + record.lapsed()
                + ";" + record.fineTotal() + ";" + record.banMinutes());
        BenchRecord heard = court.heardBy(who);
        rows.add("bench;" + state.parliament.seated(who) + ";" + state.parliament.seatedSince(who)
                + ";" + state.parliament.termsServed(who) + ";" + heard.cast() + ";" + heard.missed());
        // Without the renegade service the reaper and hunt rows are filled with zeros.
        RenegadeService.Tally tally = renegades == null
                ? new RenegadeService.Tally(0, 0) : renegades.tally(who);
        rows.add("reaper;" + state.reapers.seated(who) + ";" + state.reapers.seatedSince(who)
                + ";" + state.reapers.termsServed(who) + ";" + tally.caught()
                + ";" + tally.repeats() + ";" + (renegades != null && renegades.flagged(who)));
        RenegadeService.Hunt hunt = renegades == null
                ? new RenegadeService.Hunt(0, 0, 0, 0, 0, 0) : renegades.huntOf(who, now);
        rows.add("hunt;" + hunt.killings() + ";" + hunt.caught() + ";" + hunt.outlasted()
                + ";" + hunt.live() + ";" + hunt.owed() + ";" + hunt.pool());
        long month = now - 2_592_000_000L; // thirty days
        rows.add("pacts;" + trust.keptWith().size() + ";" + trust.breachesSince(month)
                + ";" + trust.awayBreachesSince(month));
        return rows;
    }

    public static void sendInbox(ServerPlayer player) {
        Inbox inbox = state.inbox(player.m_20148_());
        List<String> rows = new ArrayList<>();
        for (Entry entry : inbox.entries()) {
            rows.add(entry.row());
        }
        Net.toPlayer(player, new PolisPayloads.InboxPage(rows, inbox.seenAt(), inbox.dropped()));
    }

    /** Opening the inbox marks everything read; only new arrivals after this point count as unread. */
    public static void markInboxSeen(ServerPlayer player) {
        Inbox inbox = state.inbox(player.m_20148_());
        // The unread count is read before the inbox is marked seen, so the state is marked dirty
        // only when there was something new.
        boolean news = inbox.unread() > 0;
        inbox.seen(System.currentTimeMillis());
        if (news) {
            dirty = true;
        }
    }

    /* Chat ------------------------------------------------------------- */

    /** A chat line from a player, handed to chatting with their badges. */
    public static boolean chatted(ServerPlayer player, String raw) {
        return Chatting.said(player, raw, badgesOf(player.m_20148_()));
    }

    /** The player's name on the tab list, dressed with their badges. */
    public static Component tabName(ServerPlayer player, Component name) {
        // A null name falls back to the player's own display name; the badges are applied with the
        // last flag set.
        return Badge.dress(name == null ? player.m_7755_() : name,
                badgesOf(player.m_20148_()), true);
    }

    /** The badges a player wears: renegade, reaper and judge. */
    public static EnumSet<Badge> badgesOf(UUID who) {
        // A renegade mark, a reaper seat and a judge seat each add one badge, and all three may be
        // worn at once.
        EnumSet<Badge> badges = EnumSet.noneOf(Badge.class);
        if (marked(who)) {
            badges.add(Badge.RENEGADE);
        }
        if (state != null && state.reapers.seated(who)) {
            badges.add(Badge.REAPER);
        }
        if (state != null && state.parliament.seated(who)) {
            badges.add(Badge.JUDGE);
        }
        return badges;
    }

    /** Whether the player is currently marked as a renegade. */
    public static boolean marked(UUID who) {
        return renegades != null && renegades.marked(who, System.currentTimeMillis());
    }

    public static void left(ServerPlayer player) {
        // Leaving stamps the profile as seen and always marks the state dirty.
        if (state != null) {
            seen(player);
            dirty = true;
        }
        if (renegades != null) {
            renegades.left(player.m_20148_(), System.currentTimeMillis());
        }
        if (restorer != null) {
            restorer.forget(player.m_20148_());
        }
        // A container still open at logout counts as closed.
        if (watch != null && player.f_36096_ != player.f_36095_ && watch.containerClosed(player, player.f_36096_)) {
            dirty = true;
        }
        BlueMapBridge.unwatch(player.m_20148_());
        if (trespass != null) {
            // Trespass follows the player one last time before the visit is closed and the steps
            // forgotten.
            trespass.follow(player, System.currentTimeMillis());
            trespass.closeVisit(player.m_20148_());
            trespass.forgetSteps(player.m_20148_());
        }
        if (watch != null) {
            // A pending touch is settled before the watch forgets the player.
            if (watch.settleTouch(player)) {
                dirty = true;
            }
            watch.forget(player.m_20148_());
        }
        if (tolls != null && tolls.settleAll(player)) {
            dirty = true;
        }
        if (enclosures != null) {
            enclosures.forget(player.m_20148_());
        }
        // The per-player caches are dropped, so a rejoin gets a full sync and both books again
        // from the start; pastTheLine is left to the pruning in tick.
        walledIn.remove(player.m_20148_());
        lastSnapshot.remove(player.m_20148_());
        lastLand.remove(player.m_20148_());
        lastContracts.remove(player.m_20148_());
        pointsSent.remove(player.m_20148_());
    }

    /**
     * The last snapshot fingerprint, land version and archive version sent to each player; a
     * missing entry means nothing has been sent yet.
     */
    private static final Map<UUID, Long> lastSnapshot = new HashMap<>();
    private static final Map<UUID, Long> lastLand = new HashMap<>();
    private static final Map<UUID, Long> lastContracts = new HashMap<>();

    /** Closed holders barring this player's way. */
    private static List<String> barredFor(ServerPlayer player) {
        return trespass.closedHolders(player.m_20148_());
    }

    /** The holders this player stands for: themselves, then every group they belong to. */
    private static List<UUID> standsFor(ServerPlayer player) {
        // The player's own id comes first, then their groups in the order the groups service
        // gives.
        List<UUID> mine = new ArrayList<>();
        mine.add(player.m_20148_());
        for (Group group : groups.groupsOf(player.m_20148_())) {
            mine.add(group.id());
        }
        return mine;
    }

    private static List<String> chartersFor(ServerPlayer player) {
        List<String> lines = new ArrayList<>();
        for (UUID holder : standsFor(player)) {
            Charter charter = state.charters.get(holder);
            // Each row is holder, name, closed flag, trusted names and visitor names, the names
            // comma-joined and empty when the holder has no charter.
            String trusted = charter == null ? "" : String.join(",", charter.permits().values());
            String guests = charter == null ? "" : String.join(",", charter.visitors().values());
            lines.add(holder + ";" + holderName(holder, player)
                    + ";" + (charter != null && charter.closed())
                    + ";" + trusted
                    + ";" + guests);
        }
        return lines;
    }

    private static String holderName(UUID holder, ServerPlayer player) {
        // A group gives its own name, the player's own id gives their name, and any other holder
        // an empty one.
        Group group = state.groups.get(holder);
        if (group != null) {
            return group.name();
        }
        return holder.equals(player.m_20148_()) ? player.m_36316_().getName() : "";
    }

    /** Offences on the player's holdings or by the player: open visits first, then the most recently left, at most sixty. */
    private static List<String> offencesFor(ServerPlayer player) {
        List<UUID> mine = standsFor(player);
        List<Offence> shown = new ArrayList<>();
        for (Offence offence : state.offences.values()) {
            // Only offences on the player's or their groups' ground, or committed by the player,
            // are shown.
            if (!mine.contains(offence.holder()) && !player.m_20148_().equals(offence.offender())) {
                continue;
            }
            shown.add(offence);
        }
        // Offences with an open visit sort first; the rest by when they were left, latest first.
        shown.sort((one, other) -> {
            boolean liveOne = trespass.hasOpenVisit(one.id());
            boolean liveOther = trespass.hasOpenVisit(other.id());
            if (liveOne != liveOther) {
                return liveOne ? -1 : 1;
            }
            return Long.compare(other.leftAt(), one.leftAt());
        });
        List<String> lines = new ArrayList<>();
        for (Offence offence : shown) {
            if (lines.size() >= 60) {
                break;
            }
            boolean onMyGround = mine.contains(offence.holder());
            // Positions are the offence's chunk values times sixteen, and the h or o flag marks
            // ground the player stands for; an offence by the player on their own ground shows h.
            lines.add(offence.id() + ";" + offence.offenderName() + ";" + offence.holderName() + ";"
                    + offence.chunkX() * 16 + ";" + offence.chunkZ() * 16 + ";" + offence.minutes() + ";"
                    + offence.deepestChunks() + ";" + offence.marks() + ";" + offence.settled() + ";"
                    + (onMyGround ? "h" : "o") + ";" + offence.offender() + ";" + trespass.hasOpenVisit(offence.id())
                    + ";" + offence.leftAt() + ";" + offence.holder());
        }
        return lines;
    }

    /** The tariff fields of a trespass case; empty fields for other grounds. */
    private static String tariffFields(Case complaint) {
        if (complaint.ground() != Ground.TRESPASS) {
            // Other grounds still send three empty fields, keeping the row's columns in place.
            return ";;;";
        }
        List<Offence> visits = new ArrayList<>();
        // Offences that no longer exist are skipped.
        for (long offenceId : complaint.offences()) {
            Offence offence = state.offences.get(offenceId);
            if (offence != null) {
                visits.add(offence);
            }
        }
        CaseTariff table = CaseTariff.of(visits, complaint.marks());
        return ";" + table.encodeLines() + ";" + table.timeOff() + ";" + CaseTariff.encodeVisits(visits);
    }

    /** The evidence counts of a case, slash-separated; empty for grounds without evidence. */
    private static String evidenceOf(Case complaint) {
        // A provocation row has sixteen fields: three zeros, the twelve act counts and a closing
        // zero. A trespass row has eighteen: visits, deepest reach and minutes, the same twelve
        // counts, then presentBefore, items picked and entries.
        if (complaint.ground() == Ground.PROVOCATION) {
            Map<OffenceKind, Integer> acts = Provocation.tally(complaint.deeds());
            return "0/0/0/" + acts.getOrDefault(OffenceKind.BLOCK_BROKEN, 0) + "/"
                    + acts.getOrDefault(OffenceKind.BLOCK_PLACED, 0) + "/"
                    + acts.getOrDefault(OffenceKind.CONTAINER_OPENED, 0) + "/"
                    + acts.getOrDefault(OffenceKind.KILL, 0) + "/"
                    + acts.getOrDefault(OffenceKind.ITEM_TAKEN, 0) + "/"
                    + acts.getOrDefault(OffenceKind.BLOCK_EXPLODED, 0) + "/"
                    + acts.getOrDefault(OffenceKind.FIRE_SET, 0) + "/"
                    + acts.getOrDefault(OffenceKind.FLUID_POURED, 0) + "/"
                    + acts.getOrDefault(OffenceKind.CONTAINER_BROKEN, 0) + "/"
                    + acts.getOrDefault(OffenceKind.MOB_KILLED, 0) + "/"
                    + acts.getOrDefault(OffenceKind.DECOR_BROKEN, 0) + "/"
                    + acts.getOrDefault(OffenceKind.FARMLAND_TRAMPLED, 0) + "/0";
        }
        if (complaint.ground() != Ground.TRESPASS) {
            return "";
        }
        int visits = 0;
        int deepest = 0;
        long minutes = 0L;
        int presentBefore = 0;
        EnumMap<OffenceKind, Integer> acts = new EnumMap<>(OffenceKind.class);
        // Deepest reach is the largest over the visits and minutes are summed: visits of 5 and 7
        // minutes reaching 2 and 4 give 2/4/12.
        for (long offenceId : complaint.offences()) {
            Offence offence = state.offences.get(offenceId);
            if (offence == null) {
                continue;
            }
            visits++;
            if (offence.presentBefore()) {
                presentBefore++;
            }
            deepest = Math.max(deepest, offence.deepestChunks());
            minutes += offence.minutes();
            offence.tally().forEach((kind, count) -> acts.merge(kind, count, Integer::sum));
        }
        return visits + "/" + deepest + "/" + minutes + "/"
                + acts.getOrDefault(OffenceKind.BLOCK_BROKEN, 0) + "/"
                + acts.getOrDefault(OffenceKind.BLOCK_PLACED, 0) + "/"
                + acts.getOrDefault(OffenceKind.CONTAINER_OPENED, 0) + "/"
                + acts.getOrDefault(OffenceKind.KILL, 0) + "/"
                + acts.getOrDefault(OffenceKind.ITEM_TAKEN, 0) + "/"
                + acts.getOrDefault(OffenceKind.BLOCK_EXPLODED, 0) + "/"
                + acts.getOrDefault(OffenceKind.FIRE_SET, 0) + "/"
                + acts.getOrDefault(OffenceKind.FLUID_POURED, 0) + "/"
                + acts.getOrDefault(OffenceKind.CONTAINER_BROKEN, 0) + "/"
                + acts.getOrDefault(OffenceKind.MOB_KILLED, 0) + "/"
                + acts.getOrDefault(OffenceKind.DECOR_BROKEN, 0) + "/"
                + acts.getOrDefault(OffenceKind.FARMLAND_TRAMPLED, 0) + "/"
                + presentBefore + "/" + acts.getOrDefault(OffenceKind.ITEM_PICKED, 0)
                + "/" + acts.getOrDefault(OffenceKind.ENTRY, 0);
    }

    private static List<String> reapersFor(ServerPlayer player) {
        // The reapers send a vote floor of 0, while the bench sends the court's minimum number of
        // voters.
        return rollFor(player, state.reapers, state.reaperBallot, elections.reaperSeats(), 0);
    }

    private static List<String> benchFor(ServerPlayer player) {
        return rollFor(player, state.parliament, state.election, elections.benchSeats(), court.minVoters());
    }

    /** The drift settings appended to the term row: weekly cap, calm days, bands and each band's days. */
    private static String driftFields(MinecraftServer server) {
        Rules.Clocks clocks = Presence.clocks();
        Calm calm = PolisApi.calm(server);
        StringBuilder fields = new StringBuilder();
        // A missing calm sends 0 days.
        fields.append(';').append(clocks.driftWeeklyCap()).append(';').append(calm == null ? 0 : calm.days())
                .append(';').append(Veil.bands());
        // Each band's drift is sent in whole days by integer division: 259,200,000 ms gives 3.
        for (int layer = 0; layer < Veil.bands(); layer++) {
            fields.append(';').append(clocks.driftMillis(layer) / 86400000L);
        }
        return fields.toString();
    }

    /** A seated body's rows: the term, the seats, and the candidates in counting order. */
    private static List<String> rollFor(ServerPlayer player, Parliament parliament, Election ballot, int seats,
            int floor) {
        List<String> lines = new ArrayList<>();
        // Hours left are floored and never negative: 5,400,000 ms left gives 1, and a past end
        // gives 0.
        long left = Math.max(0L, parliament.termEndsAt() - System.currentTimeMillis());
        lines.add("term;" + parliament.term() + ";" + parliament.seats().size() + ";" + left / 3600000L + ";" + seats
                + ";" + floor + ";" + parliament.termEndsAt() + ";"
                + elections.mayVote(player.m_20148_(), System.currentTimeMillis()) + ";"
                + Presence.clocks().seasonedSeconds() / 3600L + ";" + Presence.clocks().seasonedMillis() / 86400000L
                + ";" + Presence.clocks().minTermMinutes() + ";" + parliament.sizedActive() + ";"
                + parliament.sizedMarked() + ";" + Presence.clocks().contestOnlineSeconds() / 60L + ";"
                + Presence.clocks().abstainGraceMillis() / 3600000L + ";"
                + Presence.clocks().dormantMaxMillis() / 86400000L + ";" + Presence.clocks().judgeSeatPerActive() + ";"
                + Presence.clocks().reaperSeatPerActive() + ";" + Presence.clocks().reaperSeatPerRenegade() + ";"
                + Presence.clocks().assemblyMin() + ";" + Presence.clocks().defaultJudgment() + ";"
                + Presence.clocks().assembly() + ";" + court.exileNeeded(System.currentTimeMillis())
                + driftFields(player.f_8924_));
        // The seat rows carry catch tallies for the reapers, found by identity with state.reapers,
        // and the bench record for everyone else; the unused half is zeros or BenchRecord.NONE.
        for (Map.Entry<UUID, String> seat : parliament.seats().entrySet()) {
            UUID member = seat.getKey();
            boolean hunting = parliament == state.reapers;
            RenegadeService.Tally tally = hunting && renegades != null ? renegades.tally(member)
                    : new RenegadeService.Tally(0, 0);
            BenchRecord heard = hunting ? BenchRecord.NONE : court.heardBy(member);
            lines.add("seat;" + member + ";" + seat.getValue() + ";" + member.equals(player.m_20148_()) + ";"
                    + tally.caught() + ";" + tally.repeats() + ";" + parliament.seatedSince(member) + ";"
                    + parliament.termsServed(member) + ";" + heard.cast() + ";" + heard.missed());
        }
        UUID backed = ballot.ballots().get(player.m_20148_());
        Map<UUID, Integer> tallies = new LinkedHashMap<>();
        for (UUID candidate : ballot.candidates().keySet()) {
            tallies.put(candidate, ballot.tallyFor(candidate));
        }
        List<Map.Entry<UUID, String>> standing = new ArrayList<>();
        // The candidates are put in counting order by Count.order from their tallies, with the
        // next term number passed in as well.
        for (UUID candidate : Count.order(tallies, parliament.term() + 1L)) {
            standing.add(Map.entry(candidate, ballot.candidates().get(candidate)));
        }
        for (Map.Entry<UUID, String> entry : standing) {
            lines.add("who;" + entry.getKey() + ";" + entry.getValue() + ";"
                    + ballot.tallyFor(entry.getKey()) + ";" + parliament.seated(entry.getKey()) + ";"
                    + entry.getKey().equals(backed) + ";" + entry.getKey().equals(player.m_20148_()));
        }
        return lines;
    }

    /** Open marks against a player, summed over unsettled offences and cached per state version. */
    private static int openMarksAgainst(UUID player) {
        // The sums are rebuilt only when the state version moved since the last count, and every
        // unsettled offence with an offender adds its marks.
        if (openMarksAt != state.version) {
            openMarksAt = state.version;
            openMarks.clear();
            for (Offence offence : state.offences.values()) {
                if (!offence.settled() && offence.offender() != null) {
                    openMarks.merge(offence.offender(), offence.marks(), Integer::sum);
                }
            }
        }
        return player == null ? 0 : openMarks.getOrDefault(player, 0);
    }

    private static final Map<UUID, Integer> openMarks = new HashMap<>();
    private static long openMarksAt = -1L;
    /**
     * Decided cases kept in the case list.
     */
    private static final int ARCHIVE_KEPT = 40;
    /**
     * The most offence ids linked in one case row.
     */
    private static final int EVIDENCE_LINKED = 64;
    /**
     * The most chunk positions listed per parcel.
     */
    private static final int MAX_SPOTS = 60;
    /**
     * Seven days in milliseconds: profiles seen within this window are sent even when nothing
     * names them.
     */
    private static final long RECENT_MILLIS = 604800000L;

    /** Every case as a row: open cases first, then the newest forty decided ones. */
    private static List<String> casesFor(ServerPlayer player) {
        List<String> open = new ArrayList<>();
        List<String> decided = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Case complaint : state.cases.values()) {
            Tariff.Sentence sentence = complaint.sentence();
            boolean mineToWithdraw = court.belongsTo(player.m_20148_(), complaint.complainant());
            // A case still open goes to the open list; any other to the decided list.
            boolean sitting = complaint.open();
            String row = complaint.id() + ";" + complaint.complainantName()
                    + ";" + complaint.accusedName() + ";" + complaint.marks()
                    + ";" + complaint.priors() + ";" + sentence.fine()
                    + ";" + sentence.banMinutes() + ";" + complaint.state()
                    + ";" + court.exileSought(complaint)
                    + ";" + mineToWithdraw
                    // Vote counts stay hidden while the case is open.
                    + ";" + (sitting ? 0 : court.votesFor(complaint))
                    + ";" + (sitting ? 0 : court.votesAgainst(complaint))
                    + ";" + court.speaksFor(player.m_20148_(), complaint.accused())
                    + ";" + court.mayJudge(complaint, player.m_20148_())
                    + ";" + complaint.votes().containsKey(player.m_20148_())
                    + ";" + court.exileForShown(complaint)
                    + ";" + court.exileCastShown(complaint)
                    + ";" + complaint.exiled()
                    + ";" + evidenceOf(complaint)
                    + ";" + complaint.defence()
                    + ";" + complaint.filedAt()
                    + ";" + complaint.offences().stream().limit(EVIDENCE_LINKED).map(String::valueOf).collect(Collectors.joining(","))
                    + ";" + complaint.ground() + ";" + complaint.claimed()
                    + ";" + complaint.subject() + ";" + complaint.promise()
                    + ";" + court.answeredCount(complaint)
                    + ";" + court.eligibleCount(complaint)
                    + ";" + complaint.hearingEndsAt()
                    + ";" + court.partyTo(complaint, player.m_20148_())
                    + ";" + player.m_20148_().equals(complaint.accused())
                    + ";" + court.speaksFor(player.m_20148_(), complaint.complainant())
                    + ";" + complaint.offences().size()
                    + ";" + court.exileEndsAt(complaint)
                    + ";" + court.eligibleNames(complaint)
                    + ";" + idOrEmpty(complaint.complainant())
                    + ";" + idOrEmpty(complaint.accused())
                    + ";" + court.mayVoteExile(complaint, player.m_20148_(), now)
                    + ";" + court.awaitingAccused(complaint)
                    + ";" + complaint.unanswered()
                    + ";" + court.recusedNames(complaint)
                    + ";" + court.mayRecuse(complaint, player.m_20148_())
                    + ";" + Liens.owedUnder(state, complaint.id())
                    + ";" + court.mayDefend(complaint)
                    + ";" + complaint.exileLifted()
                    + ";" + complaint.decidedAt()
                    + ";" + complaint.exileAnswer()
                    + ";" + complaint.deeds().size()
                    + ";10"
                    + ";" + complaint.statement()
                    + ";" + complaint.contested()
                    + ";" + complaint.byDefault()
                    + ";" + court.assembly(complaint)
                    + ";" + court.floorFor(complaint)
                    + ";" + court.mayContest(complaint, player.m_20148_())
                    + ";" + court.dormantEndsAt(complaint)
                    + ";" + court.silenceCouldAnswer(complaint, now)
                    + tariffFields(complaint);
            if (sitting) {
                open.add(row);
            } else {
                decided.add(row);
            }
        }
        // Both lists are reversed from the map's order, and the decided list is then cut to its
        // first forty before it follows the open ones.
        Collections.reverse(open);
        Collections.reverse(decided);
        while (decided.size() > ARCHIVE_KEPT) {
            decided.remove(decided.size() - 1);
        }
        open.addAll(decided);
        return open;
    }

    private static String idOrEmpty(UUID id) {
        // A missing id becomes an empty field.
        return id == null ? "" : id.toString();
    }

    /** One row per indebted parcel the player stands for. */
    private static List<String> arrearsFor(ServerPlayer player) {
        List<UUID> mine = standsFor(player);
        List<Title> behind = new ArrayList<>();
        for (Title title : state.titles.values()) {
            // Only titles in debt that belong to the player or their groups are gathered, and
            // Parcels.of groups them into parcels.
            if (title.debt() > 0 && mine.contains(title.owner())) {
                behind.add(title);
            }
        }
        List<String> lines = new ArrayList<>();
        for (Parcels.Parcel parcel : Parcels.of(behind)) {
            Title where = parcel.deepest();
            // Each parcel row gives its name, size, debt, derelict chunks, the deepest title's
            // block position, up to sixty spots and its dimension.
            lines.add(parcel.name() + ";" + parcel.size() + ";" + parcel.debt()
                    + ";" + parcel.derelictChunks() + ";" + where.blockX()
                    + ";" + where.blockZ()
                    + ";" + spotsOf(parcel)
                    + ";" + parcel.dimension());
        }
        return lines;
    }

    /** The parcel's chunk positions as "x:z", comma-separated, at most sixty. */
    private static String spotsOf(Parcels.Parcel parcel) {
        StringBuilder spots = new StringBuilder();
        int listed = 0;
        for (Title chunk : parcel.chunks()) {
            if (listed >= MAX_SPOTS) {
                break;
            }
            if (listed > 0) {
                spots.append(',');
            }
            // Spots are block positions joined by commas, such as 16:32,32:32.
            spots.append(chunk.blockX()).append(':').append(chunk.blockZ());
            listed++;
        }
        return spots.toString();
    }

    /** A fingerprint of what a sync would show: the state version and the player's balances. */
    private static long snapshotPrint(ServerPlayer player) {
        // Version 7 with balances 100 and 50 prints as 7×31+100 = 317, then 317×31+50 = 9877.
        long print = state.version;
        print = print * 31 + Currency.balance(player);
        print = print * 31 + Purse.balance(state, player.m_20148_());
        return print;
    }

    public static void syncTo(ServerPlayer player) {
        syncTo(player, false);
    }

    /** Syncs one player; a forced sync is sent even when nothing changed. */
    public static void syncTo(ServerPlayer player, boolean force) {
        // A Shared built with null reads the enclosure rows on demand for this one player.
        Sealed.during(() -> syncTo(player, force, new Shared(null)));
    }

    private static void syncTo(ServerPlayer player, boolean force, Shared shared) {
        if (ledger == null || state == null) {
            return;
        }
        // The books are sent before the fingerprint check, so new land and contract pages go out
        // even when the rest of the sync is skipped.
        sendBook(player, shared);
        sendContractBook(player, shared);
        // Skipped when the snapshot fingerprint has not changed since the last sync.
        long print = snapshotPrint(player);
        // An unchanged fingerprint skips the payload, unless the sync is forced.
        if (!force && Long.valueOf(print).equals(lastSnapshot.get(player.m_20148_()))) {
            return;
        }
        lastSnapshot.put(player.m_20148_(), print);
        List<Contract> contracts = ledger.ownOutsideArchive(player.m_20148_());
        TrustProfile self = state.profile(player.m_20148_(), player.m_36316_().getName());
        List<Order> orders = shared.orders();
        List<String> barred = barredFor(player);
        List<String> charters = chartersFor(player);
        List<String> offences = offencesFor(player);
        List<String> cases = casesFor(player);
        List<String> bench = benchFor(player);
        List<String> enclosed = shared.sieges();
        var debts = tolls.debtRows(standsFor(player));
        List<String> arrears = arrearsFor(player);
        List<Group> bodies = shared.bodies();
        // Everyone named in the contracts, orders, groups and rows shown, plus the online and
        // recently seen, gets a profile.
        List<TrustProfile> profiles = profilesFor(player, contracts, shared.archiveNames(),
                orders, bodies, List.of(barred, charters, offences, cases, bench,
                        enclosed, debts, arrears));
        // The player's own profile gets its standing too; the identity set keeps it from being
        // filled twice.
        shared.stand(self);
        for (TrustProfile profile : profiles) {
            shared.stand(profile);
        }
        Net.toPlayer(player, new PolisPayloads.Sync(contracts, orders,
                market.quotes(), self, profiles,
                bodies,
                Currency.balance(player), System.currentTimeMillis(),
                barred, charters, offences, cases, bench, enclosed, debts,
                arrears,
                state.inbox(player.m_20148_()).unread(),
                Purse.balance(state, player.m_20148_()),
                Porter.waiting(state, player), Purse.moved(state, player.m_20148_()),
                trespass.ridesFreeOn(player.m_20148_()), state.standard(), groups.invitationsFor(player.m_20148_()),
                rules.veil().rows(),
                renegades == null ? List.of() : renegades.rows(player.m_20148_(),
                        System.currentTimeMillis()),
                reapersFor(player), shared.seeps(),
                rules.commons().rows(), shared.archive(),
                market.feeDaysOf(player.m_20148_()),
                wonders.rows()));
    }

    /** Fills a profile's standing: convictions, vouchers, open marks and hunt record. */
    public static TrustProfile standing(TrustProfile profile) {
        // A single player's standing reads only that player's renegade record.
        return standing(profile, renegades == null || profile == null || profile.player() == null
                ? Map.<UUID, RenegadeService.Record>of()
                : Map.of(profile.player(), renegades.record(profile.player())));
    }

    private static TrustProfile standing(TrustProfile profile, Map<UUID, RenegadeService.Record> hunts) {
        // Without the court the profile is returned unchanged.
        if (profile == null || profile.player() == null || court == null) {
            return profile;
        }
        profile.convictions(court.priorsOf(profile.player()));
        profile.vouchersShown(Vouches.counted(
                state, profile, System.currentTimeMillis()));
        profile.marks(openMarksAgainst(profile.player()));
        // With the renegade service, killings and catches default to zero when the player has no
        // record.
        if (renegades != null) {
            RenegadeService.Record hunt = hunts.get(profile.player());
            profile.killings(hunt == null ? 0 : hunt.killings());
            profile.caught(hunt == null ? 0 : hunt.caught());
        }
        return profile;
    }

    /**
     * The profiles a player is sent: everyone named in what they are shown,
     * everyone online, and everyone seen within the last week.
     */
    private static List<TrustProfile> profilesFor(ServerPlayer player,
                                                  List<Contract> contracts,
                                                  Set<UUID> archiveNames,
                                                  List<Order> orders,
                                                  List<Group> bodies,
                                                  List<List<String>> rows) {
        // The set starts from everyone named in an archived contract and the player themselves.
        Set<UUID> named = new HashSet<>(archiveNames);
        named.add(player.m_20148_());
        MinecraftServer server = player.m_9236_().m_7654_();
        if (server != null) {
            for (ServerPlayer here : server.m_6846_().m_11314_()) {
                named.add(here.m_20148_());
            }
        }
        for (Contract contract : contracts) {
            named.add(contract.author());
            named.addAll(contract.parties().keySet());
        }
        for (Order order : orders) {
            named.add(order.owner());
        }
        for (Group body : bodies) {
            named.add(body.id());
            named.addAll(body.roles().keySet());
        }
        for (List<String> rowsOfOneKind : rows) {
            for (String row : rowsOfOneKind) {
                collectIds(row, named);
            }
        }
        long recently = System.currentTimeMillis() - RECENT_MILLIS;
        List<TrustProfile> shown = new ArrayList<>();
        for (TrustProfile profile : state.profiles.values()) {
            // A profile that nothing names is still sent if last seen within RECENT_MILLIS.
            if (!named.contains(profile.player()) && profile.lastSeen() < recently) {
                continue;
            }
            shown.add(profile);
        }
        return shown;
    }

    /** Collects every UUID-shaped field of a row, fields split on ';' and ','. */
    private static void collectIds(String row, Set<UUID> found) {
        int start = 0;
        // The end of the row acts as a final separator.
        for (int at = 0; at <= row.length(); at++) {
            char here = at == row.length() ? ';' : row.charAt(at);
            if (here == ';' || here == ',') {
                // A field counts when it is 36 characters long with a hyphen at its ninth
                // character and parses as an id; anything else is skipped.
                if (at - start == 36 && row.charAt(start + 8) == '-') {
                    UUID id = parseUuid(row.substring(start, at));
                    if (id != null) {
                        found.add(id);
                    }
                }
                start = at + 1;
            }
        }
    }

    /** Sends the land book pages the player has not seen yet. */
    private static void sendBook(ServerPlayer player, Shared shared) {
        // A player with nothing sent yet holds -1 and is sent every page.
        long held = lastLand.getOrDefault(player.m_20148_(), -1L);
        if (held == state.landVersion()) {
            return;
        }
        long sent = held;
        for (PolisPayloads.LandBook page : shared.book(held)) {
            Net.toPlayer(player, page);
            // The player's version advances only as far as the last page actually sent; with no
            // pages it stays where it was.
            sent = page.version();
        }
        lastLand.put(player.m_20148_(), sent);
        forgetSpentRemovals();
    }

    /** Forgets removals every player has already been sent. */
    private static void forgetSpentRemovals() {
        long oldest = state.landVersion();
        // Only players still in lastLand hold the forgetting back, since left drops a departing
        // player's entry.
        for (long held : lastLand.values()) {
            oldest = Math.min(oldest, held);
        }
        state.forgetGoneUpTo(oldest);
    }

    /** Sends the contract book pages the player has not seen yet. */
    private static void sendContractBook(ServerPlayer player, Shared shared) {
        // Mirrors sendBook for the contract archive: pages after the held version, then the
        // removals every player has seen are forgotten.
        ledger.auditArchive();
        long held = lastContracts.getOrDefault(player.m_20148_(), -1L);
        if (held == ledger.archiveVersion()) {
            return;
        }
        long sent = held;
        for (PolisPayloads.ContractBook page : shared.contractBook(held)) {
            Net.toPlayer(player, page);
            sent = page.version();
        }
        lastContracts.put(player.m_20148_(), sent);
        long oldest = ledger.archiveVersion();
        for (long version : lastContracts.values()) {
            oldest = Math.min(oldest, version);
        }
        ledger.forgetArchiveGoneUpTo(oldest);
    }
}
