/*
 * Builds the /polis Brigadier command tree and the handlers behind each branch, turning chat
 * commands into reads and changes of the city state, the court, the war map file and the
 * named-arms book. register wires each literal to a private static handler and reads the
 * PolisState and CourtService through suppliers only when a command runs, so a command issued
 * while either is null gets the not-ready message instead of throwing. Changing handlers mostly
 * follow one order: guard against a null state, find the target, change it, call Polis.moved, then
 * send feedback through the source. The int each handler returns is the command's result, with 0
 * on every refusal. The export branch builds Gson JsonObjects, and say prints them as one JSON
 * line or turns a null into the not-ready message.
 */
package net.lordedex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.lordedex.Polis;
import net.lordedex.api.DarkZone;
import net.lordedex.land.Strongholds;
import net.lordedex.land.Title;
import net.lordedex.law.AtlasEntry;
import net.lordedex.law.NamedArm;
import net.lordedex.law.NamedArms;
import net.lordedex.law.Parliament;
import net.lordedex.law.RiftAtlas;
import net.lordedex.ledger.Contract;
import net.lordedex.ledger.ContractState;
import net.lordedex.money.Currency;
import net.lordedex.post.Link;
import net.lordedex.reputation.TrustProfile;

/**
 * The {@code /polis} command tree: operator tools for the bench, the reapers, cases, exiles, marks,
 * the atlas, named arms, rifts, caches, the war map and exports, and the member commands beside them.
 */
public final class PolisCommands {
    /**
     * The class holds only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private PolisCommands() {}

    /**
     * Every branch hangs under one root literal. The suppliers are called inside each executes
     * lambda rather than here, so each run sees the current state and court, and every handler
     * that takes either one checks it for null. Branches with a requires predicate are refused to
     * sources below the level passed to it, while link, atlas and arms have no gate at their root.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext registries,
                                Supplier<PolisState> state,
                                Supplier<CourtService> court) {
        // Seat branches take an online player through the entity argument, while unseat takes a
        // single word so a uuid or a stored name of someone offline can still match. The unseat
        // branches pass a null roll when state.get() is null, because reading parliament or
        // reapers from a null state would throw before unseat could answer not ready. Integer
        // arguments carry a lower bound of 1, or 0 for atlas unname, so Brigadier rejects smaller
        // numbers before any handler runs. rift closed without players passes an empty string as
        // the player list.
        dispatcher.register(Commands.m_82127_("polis")
            // polis bench — operator only (permission level 2)
            .then(Commands.m_82127_("bench").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("seat")
                    .then(Commands.m_82129_("who", EntityArgument.m_91466_())
                        .executes(c -> seat(c.getSource(), state.get(),
                            EntityArgument.m_91474_(c, "who"), true))))
                .then(Commands.m_82127_("unseat")
                    .then(Commands.m_82129_("who", StringArgumentType.word())
                        .executes(c -> unseat(c.getSource(), state.get(),
                            state.get() == null ? null : state.get().parliament,
                            StringArgumentType.getString(c, "who"), "polis.chat.op_bench_unseated"))))
                .then(Commands.m_82127_("list")
                    .executes(c -> list(c.getSource(), state.get())))
            )
            // polis reaper — operator only: the reaper roll
            .then(Commands.m_82127_("reaper").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("seat")
                    .then(Commands.m_82129_("who", EntityArgument.m_91466_())
                        .executes(c -> reaper(c.getSource(), state.get(),
                            EntityArgument.m_91474_(c, "who"), true))))
                .then(Commands.m_82127_("unseat")
                    .then(Commands.m_82129_("who", StringArgumentType.word())
                        .executes(c -> unseat(c.getSource(), state.get(),
                            state.get() == null ? null : state.get().reapers,
                            StringArgumentType.getString(c, "who"), "polis.chat.op_reaper_unseated"))))
                .then(Commands.m_82127_("list")
                    .executes(c -> reapers(c.getSource(), state.get())))
            )
            // polis case void <id> — operator only
            .then(Commands.m_82127_("case").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("void")
                    .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(c -> voidCase(c.getSource(), court.get(),
                            IntegerArgumentType.getInteger(c, "id")))))
            )
            // polis exile lift <id> — operator only
            .then(Commands.m_82127_("exile").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("lift")
                    .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                        .executes(c -> liftExile(c.getSource(), court.get(),
                            IntegerArgumentType.getInteger(c, "id")))))
            )
            // polis mark clear <who> — operator only: removes a player's live marks
            .then(Commands.m_82127_("mark").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("clear")
                    .then(Commands.m_82129_("who", StringArgumentType.word())
                        .executes(c -> clearMarks(c.getSource(), state.get(),
                            StringArgumentType.getString(c, "who")))))
            )
            // polis link <code> — any player
            .then(Commands.m_82127_("link")
                .then(Commands.m_82129_("code", StringArgumentType.word())
                    .executes(c -> link(c.getSource(),
                        StringArgumentType.getString(c, "code")))))
            // polis export — permission level 3: JSON answers naming players
            .then(Commands.m_82127_("export").requires(source -> source.m_6761_(3))
                .then(Commands.m_82127_("status")
                    .executes(c -> say(c.getSource(), status(c.getSource(), state.get()))))
                .then(Commands.m_82127_("market")
                    .executes(c -> say(c.getSource(), market(state.get()))))
                .then(Commands.m_82127_("wanted")
                    .executes(c -> say(c.getSource(), wanted(state.get()))))
                .then(Commands.m_82127_("oil")
                    .executes(c -> say(c.getSource(), state.get() == null ? null : SeepRegister.export(state.get()))))
                .then(Commands.m_82127_("card")
                    .then(Commands.m_82129_("who", UuidArgument.m_113850_())
                        .executes(c -> say(c.getSource(), card(state.get(), court.get(),
                            UuidArgument.m_113853_(c, "who"))))))
            )
            // polis atlas — any player reads and names; unnaming is operator only
            .then(Commands.m_82127_("atlas")
                .executes(c -> atlas(c.getSource(), state.get()))
                .then(Commands.m_82127_("name")
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(c -> atlasName(c.getSource(),
                            StringArgumentType.getString(c, "name")))))
                .then(Commands.m_82127_("unname").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("world", IntegerArgumentType.integer(0))
                        .executes(c -> atlasUnname(c.getSource(),
                            IntegerArgumentType.getInteger(c, "world")))))
            )
            // polis arms — any player: the named weapons
            .then(Commands.m_82127_("arms")
                .executes(c -> arms(c.getSource(), state.get()))
                .then(Commands.m_82127_("show")
                    .then(Commands.m_82129_("serial", IntegerArgumentType.integer(1))
                        .executes(c -> armsShow(c.getSource(), state.get(),
                            IntegerArgumentType.getInteger(c, "serial")))))
                // polis arms void <serial> — operator only
                .then(Commands.m_82127_("void").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("serial", IntegerArgumentType.integer(1))
                        .executes(c -> armsVoid(c.getSource(),
                            IntegerArgumentType.getInteger(c, "serial")))))
                // polis arms fire <trigger> — operator only
                .then(Commands.m_82127_("fire").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("trigger", StringArgumentType.greedyString())
                        .executes(c -> armsFire(c.getSource(),
                            StringArgumentType.getString(c, "trigger")))))
            )
            // polis rift opened|closed — operator only
            .then(Commands.m_82127_("rift").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("opened")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(c -> riftOpened(c.getSource(),
                            StringArgumentType.getString(c, "name")))))
                .then(Commands.m_82127_("closed")
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(c -> riftClosed(c.getSource(),
                            StringArgumentType.getString(c, "name"), ""))
                        .then(Commands.m_82129_("who", StringArgumentType.greedyString())
                            .executes(c -> riftClosed(c.getSource(),
                                StringArgumentType.getString(c, "name"),
                                StringArgumentType.getString(c, "who")))))))
            // polis cache add|remove|list — operator only: the charted dark caches
            .then(Commands.m_82127_("cache").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("add")
                    .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(c -> cacheSite(c.getSource(),
                            BlockPosArgument.m_264582_(c, "pos"), true))))
                .then(Commands.m_82127_("remove")
                    .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(c -> cacheSite(c.getSource(),
                            BlockPosArgument.m_264582_(c, "pos"), false))))
                .then(Commands.m_82127_("list")
                    .executes(c -> cacheSites(c.getSource())))
            )
            // polis warmap list|go — operator only: list the war map's strongholds or teleport to one
            .then(Commands.m_82127_("warmap").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list")
                    .executes(c -> warmapList(c.getSource())))
                .then(Commands.m_82127_("go")
                    .then(Commands.m_82129_("number", IntegerArgumentType.integer(1))
                        .executes(c -> warmapGo(c.getSource(),
                            IntegerArgumentType.getInteger(c, "number")))))
            )
            // polis grant — operator only: holds items for a player to collect
            .then(Commands.m_82127_("grant").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("who", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("what", ItemArgument.m_235279_(registries))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                            .executes(c -> grant(c.getSource(), state.get(),
                                EntityArgument.m_91474_(c, "who"),
                                ItemArgument.m_120963_(c, "what"),
                                IntegerArgumentType.getInteger(c, "count"))))))));
    }

    /** The war map, read from the world folder. Null after an error message when the file will not read. */
    private static List<Strongholds.Stronghold> strongholds(CommandSourceStack source) {
        try {
            return Strongholds.load(source.m_81377_().m_129843_(LevelResource.f_78182_));
        } catch (IOException unreadable) {
            source.m_81352_(Component.m_237110_("polis.cmd.warmap_unreadable",
                "polis-war-map.json"));
            return null;
        }
    }

    /** {@code /polis warmap list} — the strongholds on the war map. */
    private static int warmapList(CommandSourceStack source) {
        // The list size becomes the command result, so an unreadable file and an empty map both
        // return 0, while a map of three strongholds returns 3.
        List<Strongholds.Stronghold> all = strongholds(source);
        if (all == null) {
            return 0;
        }
        if (all.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("polis.cmd.warmap_none"), false);
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("polis.cmd.warmap_head", all.size()), false);
        // Each row names its layer through a translation key built from the layer number; layer 2,
        // for instance, uses polis.ui.dark_band_2.
        for (Strongholds.Stronghold stronghold : all) {
            source.m_288197_(() -> Component.m_237110_("polis.cmd.warmap_row",
                stronghold.number(), Component.m_237115_("polis.ui.dark_band_" + stronghold.layer()),
                stronghold.sector(), stronghold.structure(), stronghold.x(), stronghold.z()), false);
        }
        return all.size();
    }

    /** {@code /polis warmap go N} — teleports the caller onto the ground at stronghold N in the overworld. */
    private static int warmapGo(CommandSourceStack source, int number) {
        // Only a player can be moved, so a source with no player behind it gets an error before
        // the war map is read.
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.warmap_player"));
            return 0;
        }
        List<Strongholds.Stronghold> all = strongholds(source);
        if (all == null) {
            return 0;
        }
        // Strongholds.numbered picks the entry carrying the requested number, and a null answer
        // means no stronghold on the map has it.
        Strongholds.Stronghold stronghold = Strongholds.numbered(all, number);
        if (stronghold == null) {
            source.m_81352_(Component.m_237110_("polis.cmd.warmap_no_such", number));
            return 0;
        }
        ServerLevel level = source.m_81377_().m_129783_();
        // The block coordinates are shifted right by 4 into chunk coordinates for this call, and
        // the shift floors negative values: x = -37 gives -3, and x = 100 gives 6.
        level.m_6325_(stronghold.x() >> 4, stronghold.z() >> 4);
        // groundY is the top of the MOTION_BLOCKING heightmap in that column, so the player is
        // placed on the surface rather than at a fixed height.
        int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, stronghold.x(), stronghold.z());
        // Adding 0.5 to x and z puts the player at the centre of the block column instead of on
        // its corner. The last two arguments are read back from the player itself.
        player.m_8999_(level, stronghold.x() + 0.5, groundY, stronghold.z() + 0.5,
            player.m_146908_(), player.m_146909_());
        source.m_288197_(() -> Component.m_237110_("polis.cmd.warmap_went",
            number, stronghold.x(), groundY, stronghold.z()), false);
        return 1;
    }

    /** {@code /polis export card <uuid>} — one player's record as JSON. Null while the city is not
     *  ready; an unknown player answers {@code known:false}. */
    private static JsonObject card(PolisState state, CourtService court, UUID who) {
        // A null state means the city is not ready, and say turns that null into the not-ready
        // message.
        if (state == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        TrustProfile profile = state.profiles.get(who);
        // known is written before the early return, so an unknown uuid still answers a valid
        // object holding only known:false rather than the not-ready null.
        answer.addProperty("known", profile != null);
        if (profile == null) {
            return answer;
        }
        Polis.standing(profile);
        answer.addProperty("name", profile.name());
        answer.addProperty("balance", Purse.balance(state, who));
        answer.addProperty("signed", profile.signed());
        answer.addProperty("fulfilled", profile.fulfilled());
        answer.addProperty("breached", profile.breached());
        answer.addProperty("convictions", profile.convictions());
        answer.addProperty("marks", profile.marks());
        answer.addProperty("vouchers", profile.vouchersShown().size());
        answer.addProperty("lastSeen", profile.lastSeen());
        answer.addProperty("seated", state.parliament.seated(who));
        // Land is tallied over every title the player owns: chunks counts them and landDebt sums
        // their debts. Two titles with debts 10 and 0 give chunks 2 and landDebt 10.
        int chunks = 0;
        int debt = 0;
        for (Title title : state.titles.values()) {
            if (who.equals(title.owner())) {
                chunks++;
                debt += title.debt();
            }
        }
        answer.addProperty("chunks", chunks);
        answer.addProperty("landDebt", debt);
        // Draft contracts naming this player that still lack their signature.
        int unsigned = 0;
        // A draft that already carries this player's signature is not counted, even if other
        // parties still have to sign it.
        for (Contract contract : state.contracts.values()) {
            if (contract.state() == ContractState.DRAFT && contract.isParty(who)
                && !contract.signatures().contains(who)) {
                unsigned++;
            }
        }
        answer.addProperty("unsigned", unsigned);
        // With no court service, votesWaiting is written as 0 rather than left out of the answer.
        answer.addProperty("votesWaiting", court == null ? 0 : court.waitingOn(who));
        return answer;
    }

    /** {@code /polis export wanted} — every player with a live mark, with the bounty pool on them.
     *  Null while the city is not ready. */
    private static JsonObject wanted(PolisState state) {
        if (state == null) {
            return null;
        }
        // One now is taken for the whole pass, so every mark is judged against the same instant.
        long now = System.currentTimeMillis();
        // One row per offender, built from live marks only.
        Map<UUID, JsonObject> rows = new java.util.LinkedHashMap<>();
        for (net.lordedex.law.Mark mark : state.marks.values()) {
            if (!mark.live(now)) {
                continue;
            }
            // computeIfAbsent builds the row from the first live mark met for each offender, so
            // the row's name comes from that mark and later marks only fold into its counters. The
            // LinkedHashMap keeps rows in the order their first mark was met.
            JsonObject row = rows.computeIfAbsent(mark.offender(), id -> {
                JsonObject fresh = new JsonObject();
                fresh.addProperty("uuid", id.toString());
                fresh.addProperty("name", mark.offenderName());
                fresh.addProperty("owed", 0);
                fresh.addProperty("marks", 0);
                fresh.addProperty("hot", false);
                fresh.addProperty("manhunt", false);
                // The latest time any of the offender's marks clears.
                fresh.addProperty("clearsAt", 0L);
                // True only while every one of the offender's marks is paused.
                fresh.addProperty("away", true);
                return fresh;
            });
            // Only a standing mark adds to what is owed.
            row.addProperty("owed", row.get("owed").getAsInt() + (mark.standing(now) ? mark.owed() : 0));
            row.addProperty("marks", row.get("marks").getAsInt() + 1);
            // hot and manhunt are sticky ORs: one hot mark makes the row hot, and manhunt also
            // needs that same hot mark's rung to reach RenegadeKind.top().
            row.addProperty("hot", row.get("hot").getAsBoolean() || mark.hot(now));
            row.addProperty("manhunt", row.get("manhunt").getAsBoolean()
                || (mark.hot(now) && mark.rung() >= net.lordedex.law.RenegadeKind.top()));
            // A mark clears at the later of its hot end and, while standing, its lapse.
            long clears = Math.max(mark.hotUntil(), mark.standing(now) ? mark.lapseAt() : 0L);
            // Suppose mark A is hot until 1000 and standing with a lapse at 5000, so it clears at
            // 5000, and mark B is hot until 7000 but not standing, so it clears at 7000. The row
            // keeps clearsAt 7000, while owed counts only A's amount.
            row.addProperty("clearsAt", Math.max(row.get("clearsAt").getAsLong(), clears));
            // away starts true and is ANDed with each mark's paused flag, so one unpaused mark
            // turns it false for the rest of the pass.
            row.addProperty("away", row.get("away").getAsBoolean() && mark.paused());
        }

        JsonArray marked = new JsonArray();
        for (Map.Entry<UUID, JsonObject> entry : rows.entrySet()) {
            // The sum of the bounties placed on this offender.
            int pool = 0;
            // Bounties are looked up by offender, and a player with no bounty map gets Map.of()
            // and a pool of 0. Rewards of 20 and 30 give a pool of 50.
            for (int reward : state.bounties.getOrDefault(entry.getKey(), Map.of()).values()) {
                pool += reward;
            }
            entry.getValue().addProperty("pool", pool);
            marked.add(entry.getValue());
        }
        JsonObject answer = new JsonObject();
        answer.add("marked", marked);
        // How many reapers are seated, and how many seats the roll has.
        answer.addProperty("reapers", state.reapers.seats().size());
        // seats comes from the roll's size method with the same argument that reaper and reapers
        // pass, so the export and the seat check read the same capacity.
        answer.addProperty("seats", state.reapers.size(3));
        return answer;
    }

    /** {@code /polis atlas} — the newest rift closures and the names of their worlds. */
    private static int atlas(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        if (state.atlas.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("polis.cmd.atlas_empty"), false);
            return 1;
        }
        // worlds counts distinct strike values across the whole atlas, not just the rows shown
        // below; strikes 3, 3 and 5 give 2.
        long worlds = state.atlas.stream().mapToInt(AtlasEntry::strike).distinct().count();
        source.m_288197_(() -> Component.m_237110_("polis.cmd.atlas_head",
            state.atlas.size(), worlds), false);
        // Only the ATLAS_SHOWN newest entries are printed, while the head line reports the full
        // size of the atlas.
        for (AtlasEntry entry : RiftAtlas.newest(state.atlas, ATLAS_SHOWN)) {
            // The world name is looked up by strike in the whole atlas, so every row of a named
            // world shows that name.
            String named = RiftAtlas.worldName(state.atlas, entry.strike());
            Component name = named == null ? Component.m_237115_("polis.cmd.atlas_unnamed")
                : Component.m_237113_(named);
            // A layer of -1 prints the safe label. Any other value is resolved through the dark
            // band translation key for that layer.
            Component layer = entry.layer() == -1
                ? Component.m_237115_("polis.cmd.atlas_safe")
                : Component.m_237110_("polis.cmd.atlas_layer",
                    Component.m_237115_("polis.ui.dark_band_" + entry.layer()));
            Component crew = entry.crewNames().isEmpty()
                ? Component.m_237115_("polis.cmd.atlas_nobody")
                : Component.m_237113_(String.join(", ", entry.crewNames()));
            // Only the date of the closing time is printed, converted in UTC so the day shown does
            // not depend on the server's time zone.
            String day = DateTimeFormatter.ISO_LOCAL_DATE.format(
                Instant.ofEpochMilli(entry.closedAt()).atZone(ZoneOffset.UTC));
            source.m_288197_(() -> Component.m_237110_("polis.cmd.atlas_row",
                entry.strike(), name, entry.rift(), layer, day, crew), false);
        }
        // An empty atlas and a printed one both return 1, so the only failure is a state that is
        // not ready.
        return 1;
    }

    /**
     * The chat listing shows more atlas rows than the status export carries.
     */
    private static final int ATLAS_SHOWN = 10;
    private static final int ATLAS_EXPORTED = 5;

    /** {@code /polis atlas unname <world>} — operator only: removes a world's name. */
    private static int atlasUnname(CommandSourceStack source, int strike) {
        // Polis.atlasUnname receives the world number and the source's name, and a false answer
        // means no name was removed, which is reported as that world having no name.
        if (!Polis.atlasUnname(strike, source.m_81368_())) {
            source.m_81352_(Component.m_237110_("polis.cmd.atlas_no_name", strike));
            return 0;
        }
        // As in the other changing commands here, the success call passes true as its second
        // argument, while the read-only listings pass false.
        source.m_288197_(() -> Component.m_237110_("polis.cmd.atlas_name_removed", strike)
            .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** {@code /polis atlas name <name>} — names a world the caller crewed. */
    private static int atlasName(CommandSourceStack source, String raw) {
        // Naming needs a player behind the source, because the player is what Polis.atlasName
        // checks.
        ServerPlayer who = source.m_230896_();
        if (who == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.atlas_in_game"));
            return 0;
        }
        // A null answer means the city is not ready. Any other answer is one of the RiftAtlas
        // outcomes handled below.
        RiftAtlas.Answer answer = Polis.atlasName(who, raw);
        if (answer == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // Only NAMED counts as success, and this method sends no message for it. Each refusal
        // sends its own error and falls through to return 0, and any outcome not listed is
        // reported as a blank name.
        switch (answer) {
            case NAMED -> {
                return 1;
            }
            case NOT_CREW -> source.m_81352_(Component.m_237110_("polis.cmd.atlas_not_crew",
                7L));
            case ALREADY -> source.m_81352_(Component.m_237115_("polis.cmd.atlas_already"));
            case TAKEN -> source.m_81352_(Component.m_237115_("polis.cmd.atlas_taken"));
            default -> source.m_81352_(Component.m_237115_("polis.cmd.atlas_blank"));
        }
        return 0;
    }

    /** {@code /polis arms} — the named arms as shown to everyone. */
    private static int arms(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // NamedArms.shown picks at most ARMS_SHOWN arms from the whole book. An empty pick still
        // succeeds, with the empty message.
        List<NamedArm> shown = NamedArms.shown(state.namedArms, ARMS_SHOWN);
        if (shown.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("polis.cmd.arms_empty"), false);
            return 1;
        }
        source.m_288197_(() -> Component.m_237110_("polis.cmd.arms_head", shown.size()), false);
        // Each row is built by armsRow inside the feedback supplier.
        for (NamedArm row : shown) {
            source.m_288197_(() -> armsRow(row), false);
        }
        return 1;
    }

    /**
     * The export can carry more arms than the chat list, the reverse of the atlas limits above.
     */
    private static final int ARMS_SHOWN = 12;
    private static final int ARMS_EXPORTED = 16;

    /** One chat line for a named arm. */
    private static Component armsRow(NamedArm row) {
        // The state phrase is chosen first and may then be replaced by the keeper line, before it
        // is placed in one of two row formats depending on whether the arm has a trigger.
        Component name = NamedArmsService.name(row);
        Component now;
        switch (row.state()) {
            case LOOSE -> now = Component.m_237115_("polis.cmd.arms_loose");
            case HELD -> now = Component.m_237110_("polis.cmd.arms_held",
                row.holderName(), day(row.heldAt()));
            case LOST -> now = row.lostSaid()
                ? Component.m_237110_("polis.cmd.arms_lost",
                    Component.m_237115_("polis.arms.lost_" + row.lostHow()), day(row.lostAt()))
                // An unannounced loss still shows the last holder.
                : Component.m_237110_("polis.cmd.arms_held",
                    row.holderName(), day(row.heldAt()));
            case VOID -> now = Component.m_237115_("polis.cmd.arms_void");
            // Any state not listed above is shown as a copy: with the serial it copies when copyOf
            // is positive, or with the copy-of-nothing phrase otherwise.
            default -> now = row.copyOf() > 0
                ? Component.m_237110_("polis.cmd.arms_copy", row.copyOf(), row.holderName())
                : Component.m_237110_("polis.cmd.arms_copy_nothing", row.holderName());
        }
        // A kept arm that is held or loose shows its keeper instead of its state.
        if (row.keptAt() > 0L
            && (row.state() == NamedArm.State.HELD || row.state() == NamedArm.State.LOOSE)) {
            now = Component.m_237110_("polis.cmd.arms_kept", row.keptByName(), day(row.keptAt()));
        }
        // An arm with an empty trigger has no event to show, so it uses the copy row format
        // without an event. Otherwise the event text from NamedArmsService sits between the state
        // and the issue date.
        if (row.trigger().isEmpty()) {
            return Component.m_237110_("polis.cmd.arms_row_copy",
                row.serial(), name, now, day(row.issuedAt()));
        }
        return Component.m_237110_("polis.cmd.arms_row",
            row.serial(), name, now, NamedArmsService.event(row), day(row.issuedAt()));
    }

    /** {@code /polis arms show <serial>} — one announced arm and the hands that held it. */
    private static int armsShow(CommandSourceStack source, PolisState state, int serial) {
        // A state that is not ready, an unknown serial and an arm not yet said all get the same
        // no-serial error, so an unannounced serial cannot be told apart from one that does not
        // exist.
        NamedArm row = state == null ? null : NamedArms.find(state.namedArms, serial);
        if (row == null || !row.said()) {
            source.m_81352_(Component.m_237110_("polis.cmd.arms_no_serial", serial));
            return 0;
        }
        source.m_288197_(() -> armsRow(row), false);
        // Each hand is timed by NamedArms.shownAt and formatted to the minute in UTC. A dark hand
        // uses its own translation key.
        for (NamedArm.Hand hand : row.hands()) {
            String when = HAND_TIME.format(Instant.ofEpochMilli(NamedArms.shownAt(hand))
                .atZone(ZoneOffset.UTC));
            source.m_288197_(() -> Component.m_237110_(hand.dark()
                ? "polis.cmd.arms_hand_dark" : "polis.cmd.arms_hand", hand.name(), when), false);
        }
        return 1;
    }

    /**
     * Minute-level timestamp pattern for hand rows, applied after the conversion to UTC.
     */
    private static final DateTimeFormatter HAND_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** {@code /polis arms fire <trigger>} — operator only: fires a trigger at the source's position.
     *  {@code kill:<entity id>} and {@code rift:<layer word>} are turned into their events; any other
     *  trigger is passed on as itself. Returns how many arms were set. */
    private static int armsFire(CommandSourceStack source, String trigger) {
        // A null book from Polis.namedArms means the city is not ready, and the command stops
        // before any parsing.
        NamedArmsService book = Polis.namedArms();
        if (book == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // event starts as the raw trigger and is replaced only for the kill: and rift: prefixes.
        // The raw trigger is still passed to fire alongside the event.
        String event = trigger;
        if (trigger.startsWith("kill:")) {
            // The text after kill: is parsed as a resource location. If parsing gives null, or the
            // registry lookup finds no entry, the raw trigger stands in for the value EntityType
            // would map the creature to.
            ResourceLocation creature = ResourceLocation.m_135820_(
                trigger.substring("kill:".length()));
            event = NamedArms.killEvent(creature == null ? trigger
                : BuiltInRegistries.f_256780_.m_6612_(creature)
                    .map(EntityType::m_20675_).orElse(trigger));
        } else if (trigger.startsWith("rift:")) {
            // The word after rift: is turned into its index in DarkZone.LAYER_WORDS, and
            // NamedArms.riftEvent builds the event from that index.
            event = NamedArms.riftEvent(DarkZone.LAYER_WORDS.indexOf(
                trigger.substring("rift:".length())));
        }
        // fire receives the source's name, the dimension worked out by LandService and the
        // source's exact x, y and z, so the trigger fires where the command was run.
        int set = book.fire(trigger, event, source.m_81368_(),
            LandService.dimensionOf(source.m_81372_()), source.m_81371_().f_82479_,
            source.m_81371_().f_82480_, source.m_81371_().f_82481_);
        // A count of 0 means no arm was set and is a failure. Otherwise the count becomes the
        // result, so three arms set returns 3.
        if (set == 0) {
            source.m_81352_(Component.m_237110_("polis.cmd.arms_fired_none", trigger));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("polis.cmd.arms_fired", set, trigger), true);
        return set;
    }

    /** {@code /polis arms void <serial>} — operator only: voids a named arm. */
    private static int armsVoid(CommandSourceStack source, int serial) {
        // voided answers false for a serial it cannot void, and this is reported with the same
        // no-serial message that armsShow uses.
        NamedArmsService book = Polis.namedArms();
        if (book == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        if (!book.voided(serial, source.m_81368_())) {
            source.m_81352_(Component.m_237110_("polis.cmd.arms_no_serial", serial));
            return 0;
        }
        source.m_288197_(() -> Component.m_237110_("polis.cmd.arms_voided", serial), true);
        return 1;
    }

    /** A timestamp as an ISO date in UTC. */
    private static String day(long at) {
        // Shared by the arm row builders, so every date in the arms listing uses one format and
        // one zone.
        return DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(at).atZone(ZoneOffset.UTC));
    }

    /**
     * Passed as the length limit to Naming.clean for rift names and for unknown player words.
     */
    private static final int RIFT_NAME_MAX = 32;

    /** {@code /polis rift opened <name>} — operator only: announces an opened rift at the source's position. */
    private static int riftOpened(CommandSourceStack source, String raw) {
        // The name is cleaned before the blank check, so input that cleans to nothing is refused
        // as having no name rather than announced.
        String name = Naming.clean(raw, RIFT_NAME_MAX);
        if (name.isBlank()) {
            source.m_81352_(Component.m_237115_("polis.cmd.rift_no_name"));
            return 0;
        }
        // The rift is placed at the command source's level and position, not at any player's.
        Polis.riftOpened(source.m_81372_(), source.m_81371_(), name);
        source.m_288197_(() -> Component.m_237110_("polis.cmd.rift_opened", name), true);
        return 1;
    }

    /** {@code /polis rift closed <name> [players…]} — operator only: records a closed rift with the
     *  named online players as its closers. Names that match no online player are reported. */
    private static int riftClosed(CommandSourceStack source, String raw, String who) {
        // Same cleaning and blank check as riftOpened, done before any player lookup.
        String name = Naming.clean(raw, RIFT_NAME_MAX);
        if (name.isBlank()) {
            source.m_81352_(Component.m_237115_("polis.cmd.rift_no_name"));
            return 0;
        }
        List<ServerPlayer> closers = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        // Players are read as whitespace-separated words. With no player argument, who is empty
        // and split yields a single empty word, which the isEmpty check skips, so the rift closes
        // with no closers. Given "p1  p2 p1 p3" with p1 and p2 online, the closers are p1 and p2
        // and p3 is unknown.
        for (String word : who.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            // Lookup is by name among the players online now, so offline players count as unknown.
            ServerPlayer player = source.m_81377_().m_6846_().m_11255_(word);
            if (player == null) {
                // Unknown words are cleaned with the same length limit before they are echoed back
                // in the error.
                unknown.add(Naming.clean(word, RIFT_NAME_MAX));
            } else if (!closers.contains(player)) {
                closers.add(player);
            }
        }
        // Unknown names only produce an error line. The closure is still recorded with the players
        // that were found, and the command still returns 1.
        if (!unknown.isEmpty()) {
            source.m_81352_(Component.m_237110_("polis.cmd.rift_unknown",
                String.join(", ", unknown)));
        }
        Polis.riftClosed(source.m_81372_(), source.m_81371_(), name, closers);
        // The success line reports how many closers were recorded, not how many words were typed.
        source.m_288197_(() -> Component.m_237110_("polis.cmd.rift_closed", name, closers.size()), true);
        return 1;
    }

    /**
     * One Gson instance serves every export through say.
     */
    private static final Gson G = new Gson();
    /**
     * The time of each player's last link attempt, keyed by uuid. link prunes old entries.
     */
    private static final java.util.Map<UUID, Long> lastLink = new java.util.concurrent.ConcurrentHashMap<>();
    /** Minimum pause between two link attempts by one player. */
    private static final long LINK_PAUSE_MILLIS = 5000;

    /** {@code /polis link CODE} — checks a link code for the calling player; the answer is sent to the
     *  player when the check finishes. */
    private static int link(CommandSourceStack source, String code) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.link_players_only"));
            return 0;
        }
        long now = System.currentTimeMillis();
        // The stamp is written before the pause check, so an attempt inside the pause also
        // restarts it. Tries at 0 s, 3 s and 6 s have the second and third refused, since each
        // comes less than 5 s after the one before it.
        Long before = lastLink.put(player.m_20148_(), now);
        if (before != null && now - before < LINK_PAUSE_MILLIS) {
            source.m_81352_(Component.m_237115_("polis.cmd.link_wait"));
            return 0;
        }
        // Only attempts that pass the pause reach this line. It drops every entry older than
        // 60,000 ms so the map does not grow with every player who ever linked; the caller's fresh
        // entry has age 0 and stays.
        lastLink.values().removeIf(when -> now - when > 60_000);
        UUID who = player.m_20148_();
        // Gazette.verify answers through a callback with a translation key. The callback looks the
        // player up again by uuid instead of reusing player, and sends nothing if that lookup
        // finds no one.
        Gazette.verify(who, player.m_36316_().getName(), code, key ->
            // Back on the server, and only if they are still here to hear it.
            source.m_81377_().execute(() -> {
                ServerPlayer still = source.m_81377_().m_6846_().m_11259_(who);
                if (still != null) {
                    // Only the link_done key is shown in green. Every other key the check returns
                    // is shown in red.
                    still.m_213846_(Component.m_237115_(key)
                        .m_130940_("polis.cmd.link_done".equals(key)
                            ? ChatFormatting.GREEN : ChatFormatting.RED));
                }
            }));
        // A result of 1 means the check was started, not that the code was accepted, because the
        // answer arrives later through the callback.
        return 1;
    }

    /** Sends an export answer as one line of JSON; a null answer means the city is not ready. */
    private static int say(CommandSourceStack source, JsonObject answer) {
        if (answer == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // Gson's default output is compact, so the whole answer goes out as a single chat line
        // that can be copied or parsed as it stands.
        String line = G.toJson(answer);
        source.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(line), false);
        return 1;
    }

    /** {@code /polis export status} — the city's state as JSON, names included. Null while not ready. */
    private static JsonObject status(CommandSourceStack source, PolisState state) {
        if (state == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        // The player counts come from the running server, not from the stored state.
        answer.addProperty("online", source.m_81377_().m_7416_());
        answer.addProperty("max", source.m_81377_().m_7418_());
        JsonArray bench = new JsonArray();
        // Each seated member becomes an object with a uuid and a name, in the order seats() gives
        // them.
        state.parliament.seats().forEach((id, name) -> {
            JsonObject seat = new JsonObject();
            seat.addProperty("uuid", id.toString());
            seat.addProperty("name", name);
            bench.add(seat);
        });
        answer.add("bench", bench);
        answer.addProperty("seats", state.parliament.size(7));
        answer.addProperty("term", state.parliament.term());
        answer.addProperty("termEndsAt", state.parliament.termEndsAt());
        // standard is read once and shared by the index and the three mint rates, so all four are
        // computed from the same value.
        long standard = state.standard();
        answer.addProperty("circulation", state.circulation());
        answer.addProperty("people", state.people());
        answer.addProperty("standard", standard);
        answer.addProperty("index", Currency.index(standard));
        answer.addProperty("feeShare", Currency.feeShare());
        JsonObject mint = new JsonObject();
        mint.addProperty("iron", Currency.rateFor(Items.f_42416_, standard));
        mint.addProperty("gold", Currency.rateFor(Items.f_42417_, standard));
        mint.addProperty("netherite", Currency.rateFor(Items.f_42418_, standard));
        answer.add("mint", mint);
        int open = 0;
        // openCases counts only the cases whose open() is true, while titles counts every title
        // whatever its owner.
        for (net.lordedex.law.Case complaint : state.cases.values()) {
            if (complaint.open()) {
                open++;
            }
        }
        answer.addProperty("openCases", open);
        answer.addProperty("titles", state.titles.size());
        // This week's hunt counts, by kind.
        JsonObject hunt = new JsonObject();
        // One property per kind in HuntWeek.KINDS, each holding that kind's count for the current
        // week as kept in the state.
        for (String kind : HuntWeek.KINDS) {
            hunt.addProperty(kind, state.countedThisWeek(kind));
        }
        answer.add("huntWeek", hunt);
        answer.add("energy", OilIndex.energyJson(state));
        // The newest atlas entries.
        JsonArray atlas = new JsonArray();
        // The export carries ATLAS_EXPORTED rows and writes layer as the raw number, -1 included,
        // where the chat listing turns it into a label.
        for (AtlasEntry entry : RiftAtlas.newest(state.atlas, ATLAS_EXPORTED)) {
            JsonObject row = new JsonObject();
            row.addProperty("world", entry.strike());
            String named = RiftAtlas.worldName(state.atlas, entry.strike());
            if (named != null) {
                row.addProperty("name", named);   // absent until the world is named
            }
            row.addProperty("rift", entry.rift());
            JsonArray crew = new JsonArray();
            entry.crewNames().forEach(crew::add);
            row.add("closedBy", crew);
            row.addProperty("closedAt", entry.closedAt());
            row.addProperty("layer", entry.layer());
            atlas.add(row);
        }
        answer.add("atlas", atlas);
        // The named arms as shown to everyone.
        JsonArray named = new JsonArray();
        // Optional fields are left out rather than written empty: copyOf only when positive,
        // firstHolder and holder only when their names are not empty, and heldAt only together
        // with a holder.
        for (NamedArm row : NamedArms.shown(state.namedArms, ARMS_EXPORTED)) {
            JsonObject arm = new JsonObject();
            arm.addProperty("serial", row.serial());
            arm.addProperty("weapon", row.weapon());
            arm.addProperty("name", NamedArmsService.name(row).getString());
            // The state name is lowercased with Locale.ROOT so the value does not change with the
            // server's default locale, as it would under a locale with a dotless i.
            arm.addProperty("state", row.state().name().toLowerCase(Locale.ROOT));
            if (row.copyOf() > 0) {
                arm.addProperty("copyOf", row.copyOf());
            }
            arm.addProperty("event", NamedArmsService.event(row).getString());
            arm.addProperty("issuedAt", row.issuedAt());
            if (!row.firstHolderName().isEmpty()) {
                arm.addProperty("firstHolder", row.firstHolderName());
            }
            if (!row.holderName().isEmpty()) {
                arm.addProperty("holder", row.holderName());
                arm.addProperty("heldAt", row.heldAt());
            }
            if (row.state() == NamedArm.State.LOST && row.lostSaid()) {
                arm.addProperty("lost", row.lostHow());   // how it was lost, never where
            }
            // keptAt appears only while the arm is live and has a keep time.
            if (row.live() && row.keptAt() > 0L) {
                arm.addProperty("keptAt", row.keptAt());
            }
            named.add(arm);
        }
        answer.add("namedArms", named);
        return answer;
    }

    /** {@code /polis export market} — the last day's trades summed per item, the top items by
     *  turnover, without traders or order ids. Null while the city is not ready. */
    private static JsonObject market(PolisState state) {
        if (state == null) {
            return null;
        }
        // Only trades stamped no earlier than MARKET_WINDOW_MILLIS before now are summed, and
        // older ones are skipped.
        long since = System.currentTimeMillis() - MARKET_WINDOW_MILLIS;
        // item → {quantity, turnover, first price, last price}
        Map<String, long[]> goods = new LinkedHashMap<>();
        long turnover = 0;
        int fills = 0;
        for (net.lordedex.market.Trade trade : state.trades) {
            if (trade.timestamp() < since) {
                continue;
            }
            // quantity is widened to long before the multiplication so a large order cannot
            // overflow int: 100,000 units at 50,000 each is 5,000,000,000, which is beyond the
            // range of int.
            long worth = (long) trade.quantity() * trade.pricePerUnit();
            // A new row starts with zero quantity and turnover and with the first trade's price
            // fixed in slot 2. Slot 3 is overwritten by every trade, so it ends as the price of
            // the last trade met in state.trades order.
            long[] row = goods.computeIfAbsent(trade.itemId(),
                id -> new long[]{0, 0, trade.pricePerUnit(), 0});
            row[0] += trade.quantity();
            row[1] += worth;
            row[3] = trade.pricePerUnit();
            turnover += worth;
            fills++;
        }
        List<Map.Entry<String, long[]>> ranked = new ArrayList<>(goods.entrySet());
        // Items are ranked by turnover, highest first. List.sort is stable, so items with equal
        // turnover keep the order in which they were first met.
        ranked.sort(Comparator.comparingLong((Map.Entry<String, long[]> e) -> e.getValue()[1]).reversed());

        JsonArray rows = new JsonArray();
        // Math.min bounds the cut, so fewer than MARKET_ROWS items are all returned, and an empty
        // window gives an empty top list.
        for (var row : ranked.subList(0, Math.min(MARKET_ROWS, ranked.size()))) {
            JsonObject good = new JsonObject();
            good.addProperty("item", row.getKey());
            good.addProperty("quantity", row.getValue()[0]);
            good.addProperty("turnover", row.getValue()[1]);
            good.addProperty("first", row.getValue()[2]);
            good.addProperty("last", row.getValue()[3]);
            rows.add(good);
        }
        JsonObject answer = new JsonObject();
        // fills and turnover cover every item in the window, while top carries at most MARKET_ROWS
        // of them. goods is the number of distinct items traded.
        answer.addProperty("fills", fills);
        answer.addProperty("goods", goods.size());
        answer.addProperty("turnover", turnover);
        answer.add("top", rows);
        return answer;
    }

    private static final int MARKET_ROWS = 8;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long MARKET_WINDOW_MILLIS = 86400000L;

    /** {@code /polis grant} — operator only: holds items for a player to collect and tells them. */
    private static int grant(CommandSourceStack source, PolisState state, ServerPlayer who, ItemInput what, int count) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // The item is stored by its id string. count has already been held to at least 1 by the
        // argument's bound.
        String itemId = Inventories.idOf(what.m_120979_());
        // Porter.hold records the items in the state under the player's uuid for later collection,
        // and this method puts nothing into the inventory.
        Porter.hold(state, who.m_20148_(), itemId, count);
        Polis.moved();

        // The target is told through Herald.tell with Link.store() attached, and the operator's
        // feedback names the count, the item and the target.
        Herald.tell(who.m_20148_(), ChatFormatting.GOLD, Link.store(),
            "polis.chat.granted", count, itemId);
        source.m_288197_(() -> Component.m_237110_("polis.cmd.granted",
            count, itemId, who.m_36316_().getName()).m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Removes a member from a roll by uuid or name and heralds it under the given key. */
    private static int unseat(CommandSourceStack source, PolisState state, Parliament bench,
                              String who, String key) {
        // Both the state and the roll must exist, because register passes a null roll when the
        // state is null.
        if (state == null || bench == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        UUID who2 = null;
        String name = "";
        // Matching ignores case and checks either the uuid string or the stored name, and the
        // first seat that matches wins.
        for (var seat : bench.seats().entrySet()) {
            if (seat.getKey().toString().equalsIgnoreCase(who) || seat.getValue().equalsIgnoreCase(who)) {
                who2 = seat.getKey();
                name = seat.getValue();
                break;
            }
        }
        if (who2 == null) {
            source.m_81352_(Component.m_237110_("polis.cmd.not_seated", who));
            return 0;
        }
        // Polis.moved follows the change here, as it does in the seat, reaper, case, exile, mark
        // and grant handlers.
        bench.unseat(who2);
        Polis.moved();

        // The removed member's uuid goes to Herald.cry together with the key chosen in register,
        // so bench and reaper removals share this code but announce under different keys.
        Herald.cry(List.of(who2), ChatFormatting.GRAY, "", key, name,
            source.m_81368_());
        // name is reassigned inside the loop, so it is not effectively final, and this copy lets
        // the lambda capture it.
        final String said = name;
        source.m_288197_(() -> Component.m_237110_("polis.cmd.unseated", said)
            .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Voids a case (operator only), recorded under the operator's name. */
    private static int voidCase(CommandSourceStack source, CourtService court, long id) {
        // The id arrives as an int from the argument and widens to long here.
        if (court == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // The court receives the source's name with the id, and a false answer is reported as no
        // such case.
        if (!court.voidCase(id, source.m_81368_())) {
            source.m_81352_(Component.m_237110_("polis.cmd.no_such_case", id));
            return 0;
        }
        Polis.moved();
        source.m_288197_(() -> Component.m_237110_("polis.cmd.case_voided", id)
            .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Lifts the exile of a case (operator only). */
    private static int liftExile(CommandSourceStack source, CourtService court, long id) {
        if (court == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // The court needs the server as well as the id, and a false answer is reported as no exile
        // for that case.
        if (!court.liftExile(source.m_81377_(), id, source.m_81368_())) {
            source.m_81352_(Component.m_237110_("polis.cmd.no_exile", id));
            return 0;
        }
        Polis.moved();
        source.m_288197_(() -> Component.m_237110_("polis.cmd.exile_lifted", id)
            .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Removes every live mark of one player, found by uuid or name (operator only), and heralds it. */
    private static int clearMarks(CommandSourceStack source, PolisState state, String who) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // One now keeps the search, the count and the removal in agreement about which marks are
        // live.
        long now = System.currentTimeMillis();
        UUID offender = null;
        String name = who;
        // The first live mark whose offender uuid or name matches, ignoring case, picks the
        // player. That mark's stored name then replaces the typed text in the messages.
        for (net.lordedex.law.Mark mark : state.marks.values()) {
            if (!mark.live(now)) {
                continue;
            }
            if (mark.offender().toString().equalsIgnoreCase(who) || mark.offenderName().equalsIgnoreCase(who)) {
                offender = mark.offender();
                name = mark.offenderName();
                break;
            }
        }
        if (offender == null) {
            source.m_81352_(Component.m_237110_("polis.cmd.no_marks", who));
            return 0;
        }
        UUID cleared = offender;
        // The count is taken before the removal because removeIf only answers whether anything was
        // removed. Both passes use the same filter.
        int count = (int) state.marks.values().stream()
            .filter(mark -> cleared.equals(mark.offender()) && mark.live(now)).count();
        // Marks of this player that are no longer live are left in the map.
        state.marks.values().removeIf(mark -> cleared.equals(mark.offender()) && mark.live(now));
        Polis.moved();

        Herald.cry(List.of(cleared), ChatFormatting.GRAY, "", "polis.chat.op_marks_cleared",
            name, count, source.m_81368_());
        final String said = name;
        // name is reassigned above, so said copies it for the lambda, and many does the same for
        // count.
        final int many = count;
        source.m_288197_(() -> Component.m_237110_("polis.cmd.marks_cleared", many, said)
            .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Seats a player on the bench, up to its size, or unseats them. */
    private static int seat(CommandSourceStack source, PolisState state, ServerPlayer who, boolean seated) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        Parliament bench = state.parliament;
        // Seating checks the number of seated members against the bench size first, so once the
        // bench is full every further seat is refused with that size in the message.
        if (seated) {
            int seats = bench.size(7);
            if (bench.seats().size() >= seats) {
                source.m_81352_(Component.m_237110_("polis.cmd.bench_full", seats));
                return 0;
            }
            // The seat stores the player's uuid, their current profile name and the time of
            // seating.
            bench.seat(who.m_20148_(), who.m_36316_().getName(), System.currentTimeMillis());
        } else {
            bench.unseat(who.m_20148_());
        }
        Polis.moved();
        // One handler covers both directions, and the flag picks the seated or unseated key.
        source.m_288197_(() -> Component.m_237110_(seated ? "polis.cmd.seated" : "polis.cmd.unseated",
            who.m_36316_().getName()).m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Seats a player on the reaper roll, up to its size, or unseats them. Mirrors {@link #seat}. */
    private static int reaper(CommandSourceStack source, PolisState state, ServerPlayer who, boolean seated) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        Parliament roll = state.reapers;
        if (seated) {
            // The reaper roll is checked against its own size argument. Only a seat that succeeds
            // awards the REAPER_SEATED milestone, so a refused seat awards nothing.
            int seats = roll.size(3);
            if (roll.seats().size() >= seats) {
                source.m_81352_(Component.m_237110_("polis.cmd.reapers_full", seats));
                return 0;
            }
            roll.seat(who.m_20148_(), who.m_36316_().getName(), System.currentTimeMillis());
            Milestones.award(who, Milestone.REAPER_SEATED);
        } else {
            roll.unseat(who.m_20148_());
        }
        Polis.moved();
        // Reaper messages are gray where the bench messages are gold.
        source.m_288197_(() -> Component.m_237110_(seated ? "polis.cmd.reaper_seated"
            : "polis.cmd.reaper_unseated", who.m_36316_().getName()).m_130940_(ChatFormatting.GRAY), true);
        return 1;
    }

    /** The reaper roll — how full it is, and who sits it. */
    private static int reapers(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        Parliament roll = state.reapers;
        // An empty roll prints its own line. Otherwise the line shows the seated count, the roll's
        // size and the seated names joined with commas.
        source.m_288197_(() -> roll.seats().isEmpty()
            ? Component.m_237115_("polis.cmd.reapers_empty")
            : Component.m_237110_("polis.cmd.reapers_list",
                roll.seats().size(), roll.size(3), String.join(", ", roll.seats().values())), false);
        return 1;
    }

    /** The roll as it stands — how full the bench is, and who sits it. */
    private static int list(CommandSourceStack source, PolisState state) {
        if (state == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        Parliament bench = state.parliament;
        // Same layout as the reaper listing, read from the bench with the bench's own size
        // argument.
        source.m_288197_(() -> bench.seats().isEmpty()
            ? Component.m_237115_("polis.cmd.bench_empty")
            : Component.m_237110_("polis.cmd.bench_list", bench.seats().size(), bench.size(7),
                String.join(", ", bench.seats().values())), false);
        return 1;
    }

    /** {@code /polis cache add|remove <pos>} — operator only. Returns command success. */
    private static int cacheSite(CommandSourceStack source, BlockPos at, boolean add) {
        // Polis.cacheSite adds or removes the site in the source's level and answers with a
        // DarkCache.Site outcome, or null while the city is not ready.
        DarkCache.Site site = Polis.cacheSite(source.m_81372_(), at, add);
        if (site == null) {
            source.m_81352_(Component.m_237115_("polis.cmd.not_ready"));
            return 0;
        }
        // The position is echoed as plain x y z in every reply.
        String where = at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_();
        // ADDED, ALREADY and REMOVED go out as success lines. ABSENT and any outcome not listed go
        // out as errors.
        switch (site) {
            case ADDED -> source.m_288197_(
                () -> Component.m_237110_("polis.cmd.cache_added", where), false);
            case ALREADY -> source.m_288197_(
                () -> Component.m_237110_("polis.cmd.cache_already", where), false);
            case REMOVED -> source.m_288197_(
                () -> Component.m_237110_("polis.cmd.cache_removed", where), false);
            case ABSENT -> source.m_81352_(
                Component.m_237110_("polis.cmd.cache_absent", where));
            default -> source.m_81352_(
                Component.m_237110_("polis.cmd.cache_charted", where));
        }
        // Absent and charted sites count as failures; every other answer as a success.
        return site == DarkCache.Site.ABSENT || site == DarkCache.Site.CHARTED ? 0 : 1;
    }

    /** {@code /polis cache list} — operator only: lists the cache sites. Returns their count. */
    private static int cacheSites(CommandSourceStack source) {
        // The head line reports the count, each site is printed with its ';' separators turned
        // into spaces, and the count becomes the result, so an empty list returns 0 after printing
        // a head of 0.
        List<String> sites = Polis.cacheSites();
        source.m_288197_(() -> Component.m_237110_("polis.cmd.cache_list", sites.size()), false);
        for (String site : sites) {
            source.m_288197_(() -> Component.m_237113_(site.replace(';', ' ')), false);
        }
        return sites.size();
    }
}
