package net.lordedex.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.lordedex.land.Title;
import net.lordedex.money.Currency;
import net.lordedex.money.Move;
import net.lordedex.stubs.ConsoleHost;

/** The tests' world: a server on a fresh folder with an overworld, the coins registered, and an empty Polis state. */
final class World {

    static final String STONE = "minecraft:stone";

    static {
        // The mod is loaded once a run, as in the game, by the host that every later host shares: the coins it makes
        // are the ones Currency keeps.
        if (!BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation("polis", "iron_coin"))) {
            try {
                // Only the registrations matter, so the host is closed at once and its output
                // dropped.
                new ConsoleHost(Files.createTempDirectory("polis-test").resolve("world"),
                        new PrintStream(OutputStream.nullOutputStream())).close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    final MinecraftServer server;
    final PolisState state;

    World() {
        try {
            // Each World has its own folder, so no saved state carries between tests.
            server = new MinecraftServer(Files.createTempDirectory("polis-test"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new ServerLevel(server, Level.f_46428_, DimensionType.OVERWORLD);
        state = PolisState.load(server);
        Presence.install(server, state, null);
    }

    /** A player online with {@code pocket} in coin and {@code stone} stone in hand, and {@code account} in the bank. */
    ServerPlayer join(String name, int pocket, int account, int stone) {
        // Ids come from the name, so the same name gives the same UUID in every World.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(id, name));
        server.m_6846_().placeNewPlayer(player);
        Currency.give(player, pocket);
        // Zero stone or account leaves the inventory or bank untouched.
        if (stone > 0) player.m_150109_().m_36054_(new ItemStack(Items.f_41905_, stone));
        if (account > 0) state.account(id).apply(new Move(0L, "test", "", account));
        return player;
    }

    /** The overworld chunk at (chunkX, chunkZ), titled to {@code owner} in the state. */
    Title held(int chunkX, int chunkZ, UUID owner) {
        Title title = new Title("minecraft:overworld", chunkX, chunkZ);
        title.owner(owner);
        // Stored under its key, so Title.key lookups find it; holding a chunk again replaces its
        // title.
        state.titles.put(title.key(), title);
        return title;
    }

    int stone(ServerPlayer player) {
        return Inventories.count(player, Items.f_41905_);
    }
}
