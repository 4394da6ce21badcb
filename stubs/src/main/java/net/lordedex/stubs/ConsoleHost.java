// Stand-in for the host's part of a game, which no registry serves: Forge's loader and a Minecraft client with its
// integrated server (single player opened to LAN), played from a console. It loads the mod named in
// META-INF/mods.toml as Forge does and runs one typed line at a time; see USAGE and the README's "Start".
package net.lordedex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.RecordComponent;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * One JVM holds the integrated server and one client (the mod keeps its client state in statics): the first player
 * to join is the local player, whose client runs here; the others are LAN players, whose payloads are carried and
 * printed but handled by no client. {@link #line} runs one input line and returns what it printed.
 */
public final class ConsoleHost implements AutoCloseable {

    public static final String USAGE = String.join("\n",
            "usage: join NAME | leave NAME | op NAME | tick N | stop",
            "       NAME /command ...        (e.g. /polis ..., /polisguide [topic])",
            "       NAME say TEXT            NAME give ITEM COUNT [SNBT]   NAME toss ITEM COUNT   NAME burn ITEM COUNT (in lava)",
            "       NAME pickup              (picks up the items lying within his reach)",
            "       NAME break X Y Z         NAME place X Y Z BLOCK    NAME use X Y Z",
            "       NAME attack OTHER        NAME kill OTHER           NAME tab (the tab list)",
            "       NAME walk X Z            (on blocks put there with place: a step over bare air is a flight)",
            "       NAME send PAYLOAD ARGS   (a payload from that player's client, e.g. SimpleAction sync \"\")",
            "  local player only: NAME key MAPPING [down|up] | NAME screen | NAME click X Y [right]",
            "       NAME scroll X Y DELTA | NAME type TEXT | NAME press KEY (e.g. escape, enter, ctrl+a, 1) | NAME hud | NAME tooltip ITEM COUNT",
            "       NAME tags                (the name tags over the other players)",
            "       loot TABLE X Y Z ITEM COUNT ...  (what a table rolled in the overworld, through the global loot modifiers)",
            "       load MOD                 (a companion mod's stand-in: then MOD ... runs its lines)");

    /** Vanilla's own lines the host itself says (vanilla keeps them in its lang file, not the mod's). */
    private static final Map<String, String> VANILLA = Map.of(
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game",
            "chat.type.text", "<%s> %s",
            "chat.type.admin", "[%s: %s]",
            "death.attack.player", "%s was slain by %s",
            "command.failed", "An unexpected error occurred trying to execute that command");

    private static final Map<String, Integer> KEY_CODES = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("pageup", 266),
            Map.entry("pagedown", 267), Map.entry("home", 268), Map.entry("end", 269), Map.entry("space", 32),
            Map.entry("minus", 45), Map.entry("equal", 61));

    private static final Gson GSON = new Gson();

    private static final List<String> COMMON = List.of("diamond", "emerald", "coal", "wheat", "bread", "oak_log",
            "oak_planks", "cobblestone", "copper_ingot", "redstone", "leather", "chest");

    /** Vanilla's block tags, which name families of blocks by their ids' endings. */
    private static final Map<String, String> FAMILIES = Map.of("_door", "doors", "_trapdoor", "trapdoors", "_bed", "beds",
            "_fence_gate", "fence_gates", "_button", "buttons", "_pressure_plate", "pressure_plates");

    /** What the one load per JVM leaves: the mod, its mod bus, its key mappings, and the game's client. */
    private static String modId;
    private static final List<Class<?>> MOD_CLASSES = new ArrayList<>();
    private static final IEventBus MOD_BUS = new EventBus();
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    /** Forge's global loot modifiers, decoded from the data as its LootModifierManager does. */
    private static final List<IGlobalLootModifier> LOOT_MODIFIERS = new ArrayList<>();
    private static Minecraft client;

    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final IEventBus bus = MinecraftForge.EVENT_BUS;
    private final IntegratedServer server;
    private final ClientLevel clientLevel = new ClientLevel(Level.f_46428_, DimensionType.OVERWORLD);
    private final Commands commands = new Commands();
    private CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final Set<String> ops = new HashSet<>();
    /** The companion mods loaded by {@code load}, by name. */
    private final Map<String, Companion> companions = new LinkedHashMap<>();
    private final Map<UUID, List<Object>> payloads = new HashMap<>();
    private final Map<String, Object> lastShown = new HashMap<>();
    /** The tab-list names the server last sent; a player with none shows by his own name. */
    private final Map<UUID, Component> tabNames = new HashMap<>();
    private final Holder<DamageType> playerAttack = new Holder.Reference<>(
            ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", "player_attack")),
            new DamageType("player"));
    private String localName;
    private ServerPlayer sender;
    private int chatSeen;
    private int mouseX, mouseY;
    private boolean closed;

    /** Starts the integrated server on world; the first host in a JVM loads the mod first, as the game does once. */
    public ConsoleHost(Path world, PrintStream out) throws IOException {
        this.out = out;
        Files.createDirectories(world);
        Path folder = world.toAbsolutePath().normalize();
        load(folder.getParent() == null ? folder : folder.getParent());
        SimpleChannel.wire = new SimpleChannel.Wire() {
            @Override public void toClient(ServerPlayer player, Object message, Runnable deliver) {
                payloads.computeIfAbsent(player.m_20148_(), id -> new ArrayList<>()).add(message);
                String kind = player.m_20148_() + message.getClass().getName();
                // A payload equal to the last of its kind for that player (the once-a-second ones) is not printed again.
                if (!message.equals(lastShown.put(kind, message))) show(nameOf(player) + " <= " + describe(message));
                if (isLocal(player) && client.f_91074_ != null) deliver.run();
            }

            @Override public void toServer(Object message, java.util.function.Consumer<ServerPlayer> deliver) {
                ServerPlayer from = sender != null ? sender : online(localName);
                if (from == null) return;
                show(nameOf(from) + " => " + describe(message));
                deliver.accept(from);
            }
        };
        ServerPlayer.tabListRefresher = player -> {
            PlayerEvent.TabListNameFormat named = new PlayerEvent.TabListNameFormat(player);
            bus.post(named);
            tabNames.put(player.m_20148_(), named.getDisplayName());
        };

        server = new IntegratedServer(world);
        new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD);
        new ServerLevel(server, Level.f_46429_, DimensionType.NETHER);
        new ServerLevel(server, Level.f_46430_, DimensionType.END);
        server.console = message -> show("server < " + describe(message));
        client.singleplayerServer = server;
        bus.post(new RegisterCommandsEvent(commands.m_82094_(), new CommandBuildContext() {}));
        bus.post(new ServerStartedEvent(server));
        settle();
        show("Started " + modId + " on world " + folder + ". Type help for the lines it takes.");
    }

    /** Loads the mod as Forge would on a physical client: once per JVM, as its client state is static. */
    private static synchronized void load(Path gameDirectory) throws IOException {
        if (modId != null) return;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL toml = loader.getResource("META-INF/mods.toml");
        if (toml == null) throw new IOException("No META-INF/mods.toml on the classpath: the mod is not there");
        String id = modId(toml);
        Language.load(VANILLA);
        for (URL lang : Collections.list(loader.getResources("assets/" + id + "/lang/en_us.json"))) {
            try (Reader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                Language.load(reader);
            }
        }
        // As in the game, the client exists before the mods are constructed.
        FMLEnvironment.dist = Dist.CLIENT;
        client = new Minecraft(gameDirectory.toFile());
        FMLJavaModLoadingContext.set(MOD_BUS);
        List<String> files = scan(toml, loader);
        construct(id);
        RegisterEvent registered = new RegisterEvent();
        MOD_BUS.post(registered);
        // Forge files what the mod made into the game's registries.
        registered.getEntries(Registries.f_256913_).forEach((at, item) -> BuiltInRegistries.f_257033_.register(at, (Item) item));
        registered.getEntries(Registries.f_256747_).forEach((at, block) -> BuiltInRegistries.f_256975_.register(at, (Block) block));
        MOD_BUS.post(new RegisterKeyMappingsEvent(KEYS));
        // What the game's and Forge's data give: a few more vanilla items, and Forge's ingot tags.
        for (String common : COMMON) item("minecraft:" + common);
        data(loader, files, registered.getEntries(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS));
        // Forge's data tags more ingots than these three, copper among them. Only these three are
        // tagged here.
        for (String metal : List.of("iron", "gold", "netherite")) {
            BuiltInRegistries.f_257033_.tag(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ingots/" + metal)),
                    item("minecraft:" + metal + "_ingot"));
        }
        // The client reads a key mapping's name as the key it is bound to, as vanilla shows a letter key: N.
        KeybindContents.resolver = name -> KEYS.stream().filter(k -> k.getName().equals(name)).findFirst().map(k -> {
            int code = k.getKey().m_84873_();
            return code >= '0' && code <= '9' || code >= 'A' && code <= 'Z' ? String.valueOf((char) code) : k.m_90863_().getString();
        }).orElse(name);
        modId = id;
    }

    /** The mod id the first [[mods]] entry names. */
    private static String modId(URL toml) throws IOException {
        try (InputStream in = toml.openStream()) {
            Matcher id = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!id.find()) throw new IOException("mods.toml names no modId");
            return id.group(1);
        }
    }

    /** The classes beside mods.toml, in its folder or jar, as Forge's scan finds them; returns all the files' names. */
    private static List<String> scan(URL toml, ClassLoader loader) throws IOException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile();
            jar.stream().map(e -> e.getName()).forEach(names::add);
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile).forEach(f -> names.add(root.relativize(f).toString().replace('\\', '/')));
            }
        }
        for (String name : names) {
            if (!name.endsWith(".class")) continue;
            String type = name.replace('\\', '/').replace('/', '.').replaceAll("\\.class$", "");
            if (type.endsWith("module-info") || type.endsWith("package-info")) continue;
            try {
                MOD_CLASSES.add(Class.forName(type, false, loader));
            } catch (ClassNotFoundException | LinkageError skipped) {
                // A class that cannot load is no subscriber; Forge would fail only if it were one.
            }
        }
        return names;
    }

    /**
     * The mod's data, as the server reads it at start: its item tags (plain ids only), and the global loot modifiers
     * Forge lists in data/forge/loot_modifiers/global_loot_modifiers.json, each decoded by the codec its "type" names.
     */
    private static void data(ClassLoader loader, List<String> files, Map<ResourceLocation, Object> codecs) throws IOException {
        Pattern itemTag = Pattern.compile("data/([^/]+)/tags/items/(.+)\\.json");
        for (String file : files) {
            Matcher at = itemTag.matcher(file);
            if (!at.matches()) continue;
            TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(at.group(1), at.group(2)));
            for (JsonElement value : json(loader.getResource(file)).getAsJsonArray("values")) {
                // A "#" entry names another tag, whose items vanilla adds; here it is skipped. A
                // tag file's replace flag is not read, and an object entry throws.
                if (!value.getAsString().startsWith("#")) BuiltInRegistries.f_257033_.tag(tag, item(value.getAsString()));
            }
        }
        for (URL list : Collections.list(loader.getResources("data/forge/loot_modifiers/global_loot_modifiers.json"))) {
            JsonObject listed = json(list);
            if (listed.has("replace") && listed.get("replace").getAsBoolean()) LOOT_MODIFIERS.clear();
            for (JsonElement entry : listed.getAsJsonArray("entries")) {
                ResourceLocation id = new ResourceLocation(entry.getAsString());
                JsonObject modifier = json(loader.getResource("data/" + id.m_135827_() + "/loot_modifiers/" + id.m_135815_() + ".json"));
                Codec<?> codec = (Codec<?>) codecs.get(new ResourceLocation(modifier.get("type").getAsString()));
                // As Forge does, a modifier that does not decode is reported and left out.
                DataResult<?> read = codec == null ? DataResult.error(() -> "no codec " + modifier.get("type")) : codec.parse(modifier);
                read.result().ifPresent(made -> LOOT_MODIFIERS.add((IGlobalLootModifier) made));
                read.error().ifPresent(why -> System.err.println("Loot modifier " + id + " left out: " + why));
            }
        }
    }

    private static JsonObject json(URL resource) throws IOException {
        try (Reader reader = new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        }
    }

    /** Constructs the @Mod class, then registers its @Mod.EventBusSubscriber classes for this side. */
    private static void construct(String modId) throws IOException {
        Class<?> mod = MOD_CLASSES.stream().filter(c -> c.isAnnotationPresent(Mod.class)
                && c.getAnnotation(Mod.class).value().equals(modId)).findFirst()
                .orElseThrow(() -> new IOException("No @Mod(\"" + modId + "\") class beside mods.toml"));
        try {
            mod.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Constructing " + mod.getName() + " failed", e.getCause() != null ? e.getCause() : e);
        }
        for (Class<?> type : MOD_CLASSES) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : MinecraftForge.EVENT_BUS).register(type);
        }
    }

    /** Runs one input line; returns what it printed (written to the PrintStream as it happens). */
    public synchronized String line(String input) {
        printed.setLength(0);
        String text = input.strip();
        if (!text.isEmpty() && !text.startsWith("#")) {
            if (closed) {
                show("the server has stopped");
            } else {
                try {
                    run(text);
                } catch (BadLine e) {
                    show(e.getMessage() + (e.usage ? "\n" + USAGE : ""));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    show(USAGE);
                } catch (RuntimeException e) {
                    show("! " + e);
                    e.printStackTrace();
                }
                if (!closed) settle();
            }
        }
        return printed.toString();
    }

    /** The decoded payloads that reached that player's client (or, for a LAN player, his connection), oldest first. */
    public List<Object> payloads(String name) {
        ServerPlayer player = online(name);
        return player == null ? List.of() : payloads.getOrDefault(player.m_20148_(), List.of());
    }

    public boolean isClosed() {
        return closed;
    }

    /** A line that cannot run: mistyped (answered with the usage too), or naming what is not there. */
    private static final class BadLine extends RuntimeException {
        final boolean usage;

        BadLine(String message) { this(message, false); }

        BadLine(String message, boolean usage) {
            super(message);
            this.usage = usage;
        }
    }

    private void run(String text) {
        String[] w = text.split("\\s+");
        switch (w[0]) {
            case "help" -> show(USAGE);
            case "stop" -> close();
            case "join" -> join(w[1]);
            case "leave" -> leave(player(w[1]));
            case "op" -> {
                ops.add(w[1].toLowerCase());
                ServerPlayer player = online(w[1]);
                if (player != null) player.permissionLevel = 4;
                show(w[1] + " is an operator");
            }
            case "tick" -> {
                int n = Integer.parseInt(w[1]);
                for (int i = 0; i < n; i++) tick();
            }
            case "loot" -> loot(w);
            case "load" -> load(w[1]);
            default -> {
                Companion mod = companions.get(w[0]);
                if (mod == null) act(player(w[0]), w, text.substring(w[0].length()).strip());
                else companionLine(mod, Arrays.copyOfRange(w, 1, w.length));
            }
        }
    }

    /** Loads a companion mod's stand-in, as the game loads a mod found in its mods folder. */
    private void load(String name) {
        if (companions.containsKey(name)) {
            show(name + " is already loaded");
            return;
        }
        List<Companion> found = ServiceLoader.load(Companion.class).stream().map(ServiceLoader.Provider::get).toList();
        Companion mod = found.stream().filter(c -> c.name().equals(name)).findFirst().orElseThrow(() -> new BadLine(
                "no companion mod " + name + "; there are " + found.stream().map(Companion::name).toList()));
        mod.load(server, this::show);
        companions.put(name, mod);
        show(name + " loaded: " + mod.usage());
    }

    private void companionLine(Companion mod, String[] words) {
        try {
            mod.line(words);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            show(mod.usage());
        } catch (IllegalArgumentException e) {
            show(e.getMessage());
        }
    }

    private void act(ServerPlayer player, String[] w, String rest) {
        if (rest.startsWith("/")) {
            command(player, rest);
            return;
        }
        String tail = rest.substring(w[1].length()).strip();
        ServerLevel level = player.m_284548_();
        switch (w[1]) {
            case "say" -> {
                if (!bus.post(new ServerChatEvent(player, tail))) {
                    server.m_6846_().m_240416_(Component.m_237110_("chat.type.text", player.m_7755_(), tail), false);
                }
            }
            case "break" -> {
                BlockPos pos = pos(w, 2);
                aim(player, pos);
                if (cancelled(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player))) return;
                // Here the block drops nothing; in survival the game drops its loot.
                setBlock(level, pos, Blocks.f_50016_.m_49966_());
            }
            case "place" -> {
                BlockPos pos = pos(w, 2);
                BlockState placed = block(w[5]).m_49966_();
                BlockState replaced = level.m_8055_(pos);
                // Here no item leaves his hand; outside creative the game uses one up.
                setBlock(level, pos, placed);
                if (cancelled(new BlockEvent.EntityPlaceEvent(new BlockSnapshot(level, pos, replaced), placed, player))) {
                    setBlock(level, pos, replaced);
                }
            }
            case "use" -> {
                BlockPos pos = pos(w, 2);
                aim(player, pos);
                // Unless the event is cancelled, the block is then used, as the game does (a Lootr box opens).
                if (!cancelled(new PlayerInteractEvent.RightClickBlock(player, pos, Direction.UP, player.m_21205_()))) {
                    player.m_9236_().m_8055_(pos).m_60664_(player.m_9236_(), player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
                }
            }
            case "attack" -> {
                ServerPlayer target = player(w[2]);
                if (cancelled(new AttackEntityEvent(player, target))) return;
                DamageSource source = new DamageSource(playerAttack, player, player);
                // The game posts LivingAttackEvent and LivingHurtEvent before this one, then deals
                // the amount as the handlers leave it. Here only this event is posted, and 1 is
                // always dealt.
                if (!cancelled(new LivingDamageEvent(target, source, 1.0F))) target.m_21153_(target.m_21223_() - 1.0F);
            }
            case "kill" -> {
                ServerPlayer target = player(w[2]);
                DamageSource source = new DamageSource(playerAttack, player, player);
                target.setKillCredit(player);
                target.m_21153_(0.0F);
                if (cancelled(new LivingDeathEvent(target, source))) {
                    // Forge gives back no health on a cancelled death, so the handler that cancels
                    // sets it. Here he is set to 1 whatever the handler set.
                    target.m_21153_(1.0F);
                    return;
                }
                server.m_6846_().m_240416_(Component.m_237110_("death.attack.player", target.m_7755_(), player.m_7755_()), false);
                // The local client sees him dead for a tick, as behind the death screen, before he respawns.
                if (isLocal(target)) {
                    settle();
                    clientTick();
                }
                // Unlike the game, he stays the same entity and keeps his inventory, which vanilla
                // drops unless keepInventory is on. No PlayerEvent.Clone or PlayerRespawnEvent is
                // posted.
                target.m_21153_(20.0F); // respawned where he stood
            }
            case "walk" -> walk(player, Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "give" -> {
                ItemStack stack = new ItemStack(item(w[2]), Integer.parseInt(w[3]));
                String[] given = tail.split("\\s+", 3);
                if (given.length > 2) {
                    // An SNBT tag after the count, as /give takes it: a named or enchanted stack.
                    try {
                        CompoundTag tag = TagParser.m_129359_(given[2]);
                        for (String key : tag.m_128431_()) stack.m_41784_().m_128365_(key, tag.m_128423_(key));
                    } catch (CommandSyntaxException e) {
                        throw new BadLine("bad tag: " + e.getMessage());
                    }
                }
                // Unlike /give, which drops at his feet what does not fit, the rest here is
                // reported and not given.
                player.m_150109_().m_36054_(stack);
                if (!stack.m_41619_()) show(nameOf(player) + "'s inventory is full; " + stack + " not given");
            }
            case "toss" -> toss(player, item(w[2]), Integer.parseInt(w[3]));
            case "pickup" -> pickup(player);
            case "burn" -> {
                // The tossed stack falls in lava: its item hears of it (onDestroyed), and it is gone from the world.
                ItemEntity burnt = toss(player, item(w[2]), Integer.parseInt(w[3]));
                if (burnt == null) return;
                burnt.m_32055_().m_41720_().m_142023_(burnt);
                level.removeEntity(burnt);
            }
            case "tab" -> {
                // Every client's tab list, as the server names the players online.
                StringBuilder list = new StringBuilder("[tab list]");
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    Component named = tabNames.get(p.m_20148_());
                    list.append("\n  ").append(describe(named != null ? named : p.m_7755_()));
                }
                show(list.toString());
            }
            case "send" -> send(player, w[2], tail.substring(w[2].length()).strip());
            default -> client(player, w, tail);
        }
    }

    /** Lines for a player's own client, which only the local player has here. */
    private void client(ServerPlayer player, String[] w, String tail) {
        if (!List.of("key", "screen", "click", "scroll", "type", "press", "hud", "tags", "tooltip").contains(w[1])) throw new BadLine("unknown action " + w[1], true);
        if (!isLocal(player) || client.f_91074_ == null) {
            show(nameOf(player) + " has no client here (only " + localName + ", the first to join, plays on this machine)");
            return;
        }
        Screen screen = client.f_91080_;
        switch (w[1]) {
            case "key" -> {
                KeyMapping key = KEYS.stream().filter(k -> k.getName().equals(w[2]) || k.getName().endsWith("." + w[2]))
                        .findFirst().orElseThrow(() -> new BadLine("no key mapping " + w[2] + "; there are "
                                + KEYS.stream().map(KeyMapping::getName).toList()));
                if (w.length > 3) key.setDown(w[3].equals("down"));
                else key.press();
                clientTick();
            }
            case "screen" -> {
                if (screen == null) show("(no screen open)");
                else draw(screen.getClass().getSimpleName(), frame(screen));
            }
            case "hud" -> {
                GuiGraphics graphics = new GuiGraphics();
                bus.post(new RenderGuiEvent.Post(graphics));
                draw("hud", graphics);
            }
            case "click", "scroll" -> {
                if (screen == null) throw new BadLine("no screen is open");
                mouseX = Integer.parseInt(w[2]);
                mouseY = Integer.parseInt(w[3]);
                frame(screen);
                if (w[1].equals("scroll")) {
                    screen.m_6050_(mouseX, mouseY, Double.parseDouble(w[4]));
                } else {
                    int button = w.length > 4 && w[4].equals("right") ? 1 : 0;
                    screen.m_6375_(mouseX, mouseY, button);
                    screen.m_6348_(mouseX, mouseY, button);
                }
            }
            case "type" -> {
                if (screen == null) throw new BadLine("no screen is open");
                frame(screen);
                for (char c : tail.toCharArray()) screen.m_5534_(c, 0);
            }
            case "press" -> press(screen, w[2].toLowerCase());
            case "tags" -> {
                // The client's own copies of the other players, each with the tag it draws over him.
                StringBuilder tags = new StringBuilder("[name tags]");
                for (PlayerInfo info : client.connection.m_105142_()) {
                    if (info.m_105312_().getId().equals(client.f_91074_.m_20148_())) continue;
                    AbstractClientPlayer other = new AbstractClientPlayer(clientLevel, info.m_105312_()) {};
                    RenderNameTagEvent tag = new RenderNameTagEvent(other, other.m_5446_());
                    bus.post(tag);
                    tags.append("\n  ").append(tag.getContent() == null ? "(none)" : describe(tag.getContent()));
                }
                show(tags.toString());
            }
            case "tooltip" -> {
                // What the client draws over a stack: its name, then what its item adds (appendHoverText), not advanced.
                ItemStack stack = new ItemStack(item(w[2]), Integer.parseInt(w[3]));
                // The game's tooltip also lists lore, enchantments and attribute modifiers, and
                // Forge posts ItemTooltipEvent. Here only the name and the appendHoverText lines
                // appear.
                List<Component> lines = new ArrayList<>(List.of(stack.m_41786_()));
                stack.m_41720_().m_7373_(stack, clientLevel, lines, () -> false);
                StringBuilder text = new StringBuilder("[tooltip] " + stack);
                for (Component line : lines) text.append("\n  ").append(describe(line));
                show(text.toString());
            }
            default -> throw new BadLine("unknown action " + w[1], true);
        }
    }

    /** A key typed: to the open screen, or else to the key mappings bound to it. */
    private void press(Screen screen, String typed) {
        boolean ctrl = typed.startsWith("ctrl+");
        String name = ctrl ? typed.substring(5) : typed;
        int code;
        if (KEY_CODES.containsKey(name)) code = KEY_CODES.get(name);
        else if (name.matches("f([1-9]|1[0-2])")) code = 289 + Integer.parseInt(name.substring(1));
        else if (name.matches("[a-z0-9]")) code = Character.toUpperCase(name.charAt(0));
        else throw new BadLine("unknown key " + typed, true);
        if (screen == null) {
            KEYS.stream().filter(k -> k.getKey().m_84873_() == code).forEach(KeyMapping::press);
            clientTick();
            return;
        }
        frame(screen);
        Screen.controlDown = ctrl;
        try {
            screen.m_7933_(code, 0, ctrl ? 2 : 0);
        } finally {
            Screen.controlDown = false;
        }
    }

    /** Draws one frame of the screen at the last mouse position, as the game does before it takes input. */
    private GuiGraphics frame(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, mouseX, mouseY, 0.0F);
        return graphics;
    }

    private void draw(String what, GuiGraphics graphics) {
        StringBuilder text = new StringBuilder("[" + what + "] " + graphics.texts.size() + " texts");
        for (GuiGraphics.Text t : graphics.texts) text.append(String.format("%n  %4d %4d  %s", t.x(), t.y(), t.text()));
        show(text.toString());
    }

    private void command(ServerPlayer player, String typed) {
        String root = typed.substring(1).split(" ", 2)[0];
        if (clientCommands.getRoot().getChild(root) != null) {
            if (!isLocal(player) || client.f_91074_ == null) {
                show(nameOf(player) + " has no client here, and /" + root + " is a client command");
                return;
            }
            try {
                clientCommands.execute(typed.substring(1), CommandSourceStack.of(player));
            } catch (CommandSyntaxException e) {
                client.f_91074_.m_213846_(Component.m_237113_(String.valueOf(e.getMessage())));
            }
            return;
        }
        commands.m_230957_(CommandSourceStack.of(player), typed);
    }

    /** Builds a payload from text and sends it through its channel, as from that player's client. */
    private void send(ServerPlayer player, String kind, String args) {
        Class<?> type = MOD_CLASSES.stream().filter(c -> c.isRecord() && c.getSimpleName().equals(kind)
                && SimpleChannel.carrying(c) != null).findFirst().orElseThrow(() -> new BadLine("no payload " + kind + "; there are " + MOD_CLASSES.stream()
                        .filter(c -> c.isRecord() && SimpleChannel.carrying(c) != null).map(Class::getSimpleName).sorted().toList()));
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
        RecordComponent[] parts = type.getRecordComponents();
        Object[] values = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String word = i < words.size() ? words.get(i) : "";
            Class<?> t = parts[i].getType();
            values[i] = t == String.class ? word
                    : t == int.class ? (Object) (word.isEmpty() ? 0 : Integer.parseInt(word))
                    : t == long.class ? (Object) (word.isEmpty() ? 0L : Long.parseLong(word))
                    : t == boolean.class ? (Object) Boolean.parseBoolean(word)
                    : t == List.class ? (word.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(word.split(","))))
                    : t == UUID.class ? UUID.fromString(word) : null;
            if (values[i] == null) throw new BadLine(kind + "." + parts[i].getName() + " cannot be typed");
        }
        Object message;
        try {
            message = type.getDeclaredConstructor(Arrays.stream(parts).map(RecordComponent::getType).toArray(Class[]::new))
                    .newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new BadLine(kind + ": " + (e.getCause() != null ? e.getCause() : e));
        }
        sender = player;
        try {
            SimpleChannel.carrying(type).sendToServer(message);
        } finally {
            sender = null;
        }
    }

    private void join(String name) {
        if (!name.matches("\\w{1,16}")) throw new BadLine("a name is 1 to 16 letters, digits or _");
        if (online(name) != null) {
            show(name + " is already online");
            return;
        }
        // The offline-mode uuid, as a LAN world gives: the same name is the same player in every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        player.setPos(0.5, 64, 0.5);
        player.permissionLevel = ops.contains(name.toLowerCase()) ? 4 : 0;
        // The stand-in files each line in received or actionBar just before the sink hears it.
        player.messageSink = message -> show(name + (last(player.actionBar) == message && last(player.received) != message
                ? " < (action bar) " : " < ") + describe(message));
        if (localName == null) localName = name;
        server.m_6846_().placeNewPlayer(player);
        if (isLocal(player)) {
            // The local client connects: its world, its player and the players it lists.
            LocalPlayer self = new LocalPlayer(clientLevel, profile);
            self.setPos(0.5, 64, 0.5);
            client.f_91073_ = clientLevel;
            client.f_91074_ = self;
            client.connection = new ClientPacketListener();
            chatSeen = 0;
            for (ServerPlayer p : server.m_6846_().m_11314_()) client.connection.players.put(p.m_20148_(), new PlayerInfo(p.m_36316_()));
            clientCommands = new CommandDispatcher<>();
            bus.post(new RegisterClientCommandsEvent(clientCommands));
        } else if (client.connection != null) {
            client.connection.players.put(player.m_20148_(), new PlayerInfo(profile));
        }
        server.m_6846_().m_240416_(Component.m_237110_("multiplayer.player.joined", player.m_7755_()), false);
        bus.post(new EntityJoinLevelEvent(player, false));
        bus.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void leave(ServerPlayer player) {
        bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().remove(player);
        server.m_6846_().m_240416_(Component.m_237110_("multiplayer.player.left", player.m_7755_()), false);
        if (isLocal(player)) {
            disconnect();
        } else if (client.connection != null) {
            client.connection.players.remove(player.m_20148_());
        }
        payloads.remove(player.m_20148_());
        tabNames.remove(player.m_20148_());
        lastShown.keySet().removeIf(kind -> kind.startsWith(player.m_20148_().toString()));
    }

    private void disconnect() {
        if (client.f_91074_ == null) return;
        bus.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.m_91152_(null);
        printChat();
        client.f_91074_ = null;
        client.f_91073_ = null;
        client.connection = null;
    }

    /**
     * A loot table rolled at a block in the overworld, as a chest's unpacking rolls it (origin at the block's centre).
     * There is no loot engine here, so the line gives what the table rolled; Forge's global loot modifiers then change it.
     */
    private void loot(String[] w) {
        ResourceLocation table = ResourceLocation.m_135820_(w[1]);
        if (table == null) throw new BadLine("bad loot table id " + w[1]);
        BlockPos pos = pos(w, 2);
        LootContext context = new LootContext(server.m_129783_(), table).withParameter(LootContextParams.f_81460_, Vec3.m_82512_(pos));
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        for (int i = 5; i + 1 < w.length; i += 2) loot.add(new ItemStack(item(w[i]), Integer.parseInt(w[i + 1])));
        for (IGlobalLootModifier modifier : LOOT_MODIFIERS) loot = modifier.apply(loot, context);
        show("loot " + table + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": " + loot);
    }

    /** One game tick: the server's, then the client's. */
    private void tick() {
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.tick();
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        clientTick();
    }

    private void clientTick() {
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        client.m_18699_();
        if (client.f_91080_ != null) client.f_91080_.m_86600_();
        bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        settle();
    }

    /** Runs what both sides queued, then brings the local client's copy of its player up to date, as the server's sync does. */
    private void settle() {
        for (int round = 0; round < 100 && (server.pendingTasks() > 0 || client.pendingTasks() > 0); round++) {
            server.m_18699_();
            client.m_18699_();
        }
        ServerPlayer local = online(localName);
        LocalPlayer self = client.f_91074_;
        if (local != null && self != null) {
            self.setPos(local.m_20185_(), local.m_20186_(), local.m_20189_());
            self.m_21153_(local.m_21223_());
            Inventory from = local.m_150109_(), to = self.m_150109_();
            for (int i = 0; i < from.m_6643_(); i++) to.m_6836_(i, from.m_8020_(i).m_41777_());
        }
        printChat();
    }

    /** What the mod's client code shows the local player in chat. */
    private void printChat() {
        LocalPlayer self = client.f_91074_;
        if (self == null) return;
        for (; chatSeen < self.chat.size(); chatSeen++) show(localName + " < (client) " + describe(self.chat.get(chatSeen)));
    }

    private void walk(ServerPlayer player, double x, double z) {
        double x0 = player.m_20185_(), z0 = player.m_20189_();
        int steps = (int) Math.ceil(Math.max(Math.abs(x - x0), Math.abs(z - z0)));
        for (int i = 1; i <= steps; i++) {
            long before = section(player);
            player.setPos(x0 + (x - x0) * i / steps, player.m_20186_(), z0 + (z - z0) * i / steps);
            long after = section(player);
            if (before != after) bus.post(new EntityEvent.EnteringSection(player, before, after));
        }
    }

    private static long section(ServerPlayer player) {
        return SectionPos.m_123209_(player.m_146903_() >> 4, player.m_146904_() >> 4, player.m_146907_() >> 4);
    }

    /** Drops the items from the inventory; returns the stack lying in the world, or null if none was dropped. */
    private ItemEntity toss(ServerPlayer player, Item item, int count) {
        Inventory inventory = player.m_150109_();
        int taken = 0;
        for (int i = 0; i < inventory.m_6643_() && taken < count; i++) {
            ItemStack held = inventory.m_8020_(i);
            if (held.m_41619_() || held.m_41720_() != item) continue;
            int n = Math.min(count - taken, held.m_41613_());
            held.m_41774_(n);
            if (held.m_41619_()) inventory.m_6836_(i, ItemStack.f_41583_);
            taken += n;
        }
        if (taken == 0) {
            show(nameOf(player) + " holds no " + BuiltInRegistries.f_257033_.m_7981_(item));
            return null;
        }
        ItemEntity dropped = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_() + 1.3, player.m_20189_(),
                new ItemStack(item, taken));
        // No pickup delay is set, so pickup can take the stack back at once; a stack the game
        // tosses waits 40 ticks.
        dropped.m_32052_(player.m_20148_());
        if (cancelled(new ItemTossEvent(dropped, player))) {
            // Here a cancelled toss goes back into his inventory. Forge gives it back nowhere, so
            // there a handler that cancels must restore the stack.
            inventory.m_36054_(dropped.m_32055_());
            return null;
        }
        player.m_284548_().addEntity(dropped);
        return dropped;
    }

    /**
     * Picks up the item entities within his reach, as vanilla's touch does (his box grown by a block across and half a
     * block up and down): what fits goes into his inventory, then Forge's ItemPickupEvent tells what was taken.
     */
    private void pickup(ServerPlayer player) {
        int picked = 0;
        for (Entity near : player.m_284548_().entities()) {
            double up = near.m_20186_() - player.m_20186_();
            if (!(near instanceof ItemEntity lying) || Math.abs(near.m_20185_() - player.m_20185_()) > 1.4
                    || Math.abs(near.m_20189_() - player.m_20189_()) > 1.4 || up < -0.75 || up > 2.3) continue;
            ItemStack stack = lying.m_32055_(), taken = stack.m_41777_();
            if (!player.m_150109_().m_36054_(stack)) continue;
            taken.m_41764_(taken.m_41613_() - stack.m_41613_());
            if (stack.m_41619_()) player.m_284548_().removeEntity(lying);
            // The game first posts EntityItemPickupEvent, which can cancel or allow the pickup;
            // here only ItemPickupEvent is posted.
            bus.post(new PlayerEvent.ItemPickupEvent(player, lying, taken));
            show(nameOf(player) + " picked up " + taken);
            picked++;
        }
        if (picked == 0) show(nameOf(player) + " finds nothing to pick up within reach");
    }

    /** Sets a block on the server, and in the local client's copy of the world. */
    private void setBlock(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos, state, 3);
        if (level.m_46472_() == clientLevel.m_46472_()) clientLevel.m_7731_(pos, state, 3);
    }

    /** The local player looks at the block he works on. */
    private void aim(ServerPlayer player, BlockPos pos) {
        if (isLocal(player)) client.f_91077_ = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
    }

    private boolean cancelled(Event event) {
        boolean cancelled = bus.post(event);
        if (cancelled) show("  (" + event.getClass().getSimpleName() + " cancelled)");
        return cancelled;
    }

    /** A vanilla item the stand-in's registry does not list yet is added as a plain item, as the game has them all. */
    private static Item item(String id) {
        ResourceLocation at = ResourceLocation.m_135820_(id);
        if (at == null) throw new BadLine("bad item id " + id);
        if (BuiltInRegistries.f_257033_.m_7804_(at)) return BuiltInRegistries.f_257033_.m_7745_(at);
        if (!at.m_135827_().equals("minecraft")) throw new BadLine("no item " + id);
        // Any minecraft: id becomes a plain item here, even one vanilla has no item for; the game
        // rejects such an id. block does the same for blocks.
        Item item = BuiltInRegistries.f_257033_.register(at, new Item(new Item.Properties()));
        if (at.m_135815_().endsWith("_bed")) BuiltInRegistries.f_257033_.tag(ItemTags.f_13146_, item);
        return item;
    }

    private static Block block(String id) {
        ResourceLocation at = ResourceLocation.m_135820_(id);
        if (at == null) throw new BadLine("bad block id " + id);
        if (BuiltInRegistries.f_256975_.m_7804_(at)) return BuiltInRegistries.f_256975_.m_7745_(at);
        if (!at.m_135827_().equals("minecraft")) throw new BadLine("no block " + id);
        String path = at.m_135815_();
        // In vanilla a hopper, a furnace and other containers carry a block entity; here only
        // chests, barrels and signs do. An ender_chest gets a 27-slot inventory here, while
        // vanilla's holds no items of its own.
        Block made = path.equals("hopper") ? new HopperBlock(new MapColor(11, 0x707070)) : new Block(new MapColor(11, 0x707070), true);
        // The blocks that carry a block entity in vanilla: a chest or barrel holds 27 slots, a sign its text.
        if (path.endsWith("chest") || path.equals("barrel")) made.withBlockEntity((pos, state) -> new RandomizableContainerBlockEntity(pos, state, 27));
        else if (path.endsWith("_sign")) made.withBlockEntity(SignBlockEntity::new);
        Block block = BuiltInRegistries.f_256975_.register(at, made);
        FAMILIES.forEach((ending, tag) -> {
            if (at.m_135815_().endsWith(ending)) {
                BuiltInRegistries.f_256975_.tag(TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", tag)), block);
            }
        });
        return block;
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = online(name);
        if (player == null) throw new BadLine(name + " is not online");
        return player;
    }

    private ServerPlayer online(String name) {
        return name == null || server == null ? null : server.m_6846_().m_11255_(name);
    }

    private boolean isLocal(ServerPlayer player) {
        return player.m_36316_().getName().equalsIgnoreCase(localName);
    }

    private static Component last(List<Component> lines) {
        synchronized (lines) {
            return lines.isEmpty() ? null : lines.get(lines.size() - 1);
        }
    }

    private static String nameOf(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    /** A message as its translation keys with their arguments, then the English line. */
    static String describe(Component message) {
        StringJoiner keys = new StringJoiner(" + ");
        keysOf(message, keys);
        String line = message.getString();
        return keys.length() == 0 ? '"' + line + '"' : keys + " | " + line;
    }

    private static void keysOf(Component message, StringJoiner keys) {
        if (message.m_214077_() instanceof TranslatableContents t) {
            StringJoiner args = new StringJoiner(", ", t.m_237508_() + "(", ")");
            for (Object arg : t.m_237523_()) args.add(arg instanceof Component c ? c.getString() : String.valueOf(arg));
            keys.add(args.toString());
        }
        for (Component sibling : message.m_7360_()) keysOf(sibling, keys);
    }

    /** A payload as its name and fields; a long list shows its first eight. */
    static String describe(Object payload) {
        if (!payload.getClass().isRecord()) return String.valueOf(payload);
        StringJoiner fields = new StringJoiner(", ", payload.getClass().getSimpleName() + "{", "}");
        for (RecordComponent part : payload.getClass().getRecordComponents()) {
            Object value;
            try {
                part.getAccessor().setAccessible(true);
                value = part.getAccessor().invoke(payload);
            } catch (ReflectiveOperationException e) {
                value = "?";
            }
            fields.add(part.getName() + "=" + (value instanceof List<?> list && list.size() > 8
                    ? brief(list.subList(0, 8)).replaceAll("]$", ", ... " + list.size() + " in all]") : brief(value)));
        }
        return fields.toString();
    }

    /** A value; a stored model class with no text of its own shows its fields, as Gson saves them. */
    private static String brief(Object value) {
        if (value instanceof List<?> list) {
            StringJoiner items = new StringJoiner(", ", "[", "]");
            list.forEach(item -> items.add(brief(item)));
            return items.toString();
        }
        try {
            if (value != null && value.getClass().getMethod("toString").getDeclaringClass() == Object.class) return GSON.toJson(value);
        } catch (NoSuchMethodException | RuntimeException e) {
            // Shown as Object's text.
        }
        return String.valueOf(value);
    }

    private void show(String text) {
        printed.append(text).append(System.lineSeparator());
        out.println(text);
        out.flush();
    }

    /** Posts ServerStoppingEvent, then the players leave and the local client disconnects, as the server stops. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            bus.post(new ServerStoppingEvent(server));
            companions.values().forEach(Companion::close);
            for (ServerPlayer player : List.copyOf(server.m_6846_().m_11314_())) {
                bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.m_6846_().remove(player);
            }
            disconnect();
            server.m_18699_();
            client.singleplayerServer = null;
        } finally {
            SimpleChannel.wire = null;
            show("Server stopped; the world is saved in " + server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_));
        }
    }

    /** Runs the lines of standard input; the world folder is the first argument (default run/world). */
    public static void main(String[] args) throws IOException {
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        // Input from a file is echoed, so the output reads as a transcript.
        boolean echo = System.console() == null;
        ConsoleHost host = new ConsoleHost(world, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String input; !host.isClosed() && (input = in.readLine()) != null; ) {
            if (echo && !input.isBlank()) System.out.println("> " + input);
            host.line(input);
        }
        host.close();
        // Threads the mod leaves (a save still writing) end with the process, as the game's would.
        System.exit(0);
    }
}
