/*
 * Routes Forge mod and game events into static calls on Polis, narrowing each event to the values
 * Polis needs. The constructor runs once at load to register items, the zone filter and
 * networking, while the static handlers are attached to the Forge bus through the subscriber
 * annotation. Most handlers filter first: to ServerPlayer actors, to Level instances, away from
 * levels where m_5776_ is true, or away from simulated or disk-loaded cases. Three handlers write
 * back into their event: chat and block right-click are canceled when Polis returns true, and the
 * tab-list name is always replaced.
 */
package net.lordedex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.lordedex.client.PolisClientEvents;
import net.lordedex.loot.ZoneFilter;
import net.lordedex.money.PolisItems;
import net.lordedex.net.Post;
import net.lordedex.server.Whereabouts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single entry point. Every handler here forwards its event into
 * {@link Polis}; client-only setup is installed only after a dist check.
 */
@Mod(PolisMod.MOD_ID)
@Mod.EventBusSubscriber(modid = PolisMod.MOD_ID)
public final class PolisMod {

    public static final String MOD_ID = "polis";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public PolisMod() {
        // Items and the zone filter go on the mod bus, which is distinct from the Forge bus that
        // carries the game events handled below.
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        PolisItems.register(bus);
        ZoneFilter.register(bus);
        Post.register();
        // The check uses the physical side, so a dedicated server never loads the client event
        // class.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            PolisClientEvents.install();
        }
        LOGGER.info("Polis loaded - the registry is open.");
    }

    // --- Lifecycle ---

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Runs once the server is fully started, so Polis can reach levels that exist by then.
        Polis.started(event.getServer());
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        Polis.commands(event.getDispatcher(), event.getBuildContext());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        Polis.stopping(event.getServer());
    }

    // --- Players and chat ---

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        // Returning true from Polis consumes the message, so the message is not broadcast as
        // ordinary chat.
        if (Polis.chatted(event.getPlayer(), event.getRawText())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Polis.joined(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Polis.left(player);
        }
    }

    // --- Time and motion ---

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticks fire in a START and an END phase; filtering on END calls Polis once per server
        // tick, after the world has updated.
        if (event.phase == TickEvent.Phase.END) {
            Polis.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onEnteringSection(EntityEvent.EnteringSection event) {
        // Fires for any entity crossing a section boundary, not only players, so Whereabouts.of
        // receives the chunk-change flag and both packed positions to tell what kind of move it
        // was.
        Polis.travelled(Whereabouts.of(event.getEntity(), event.didChunkChange(),
                event.getPackedOldPos(), event.getPackedNewPos()));
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change is reported as an arrival for the player, with no old or new
            // positions taken from this event.
            Polis.travelled(Whereabouts.arrival(player));
        }
    }

    // --- The ledger ---

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player
                && event.getLevel() instanceof Level level) {
            // Only breaks by a ServerPlayer in a full Level reach Polis; other breakers and plain
            // level accessors are ignored.
            Polis.blockBroken(player, level, event.getPos(), event.getState());
        }
    }

    /**
     * At LOWEST priority and without receiveCanceled, this runs after other handlers and only sees
     * placements still uncanceled, so Polis records what will actually stay.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.m_5776_()) {
            return;
        }
        // A door, a bed, a tall plant: report every block the placement set.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent several) {
            for (BlockSnapshot before : several.getReplacedBlockSnapshots()) {
                // For multi-block placements the new state is read from the level at each replaced
                // position, since the event exposes one placed state but one snapshot per block.
                Polis.blockPlaced(event.getEntity(), level, before.getPos(),
                        level.m_8055_(before.getPos()), before.getReplacedBlock());
            }
            return;
        }
        // A single placement reports the placing entity, the placed state and the state it
        // replaced.
        Polis.blockPlaced(event.getEntity(), level, event.getPos(),
                event.getPlacedBlock(), event.getBlockSnapshot().getReplacedBlock());
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // The affected-block list is passed as the event holds it, so any change Polis makes to
        // that list changes what the detonation destroys.
        Polis.exploded(event.getExplosion().m_252906_(), event.getExplosion().m_253049_(),
                event.getLevel(), event.getAffectedBlocks(), event.getExplosion().getPosition());
    }

    // --- The hand reaching for the world ---

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // A cache that opened its box for the player takes the click, so the block is not used a second time.
        if (event.getEntity() instanceof ServerPlayer player && Polis.reachedFor(player, event.getLevel(),
                event.getPos(), event.getFace(), event.getItemStack())) {
            // Canceling here stops the item and block from also acting on this click.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Entity interactions are only reported; nothing Polis does here cancels the event.
            Polis.reachedForEntity(player, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Polis.usedItem(player, event.getLevel(), event.getItemStack());
        }
    }

    @SubscribeEvent
    public static void onContainerOpened(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Polis.containerOpened(player, event.getContainer());
        }
    }

    @SubscribeEvent
    public static void onContainerClosed(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Polis.containerClosed(player, event.getContainer());
        }
    }

    // --- Arrivals and deaths ---

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Entities loaded back from saved chunks are skipped, so only newly spawned or newly
        // arrived entities reach gateOpened.
        if (!event.loadedFromDisk()) {
            Polis.gateOpened(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Runs at normal priority and only for deaths not yet canceled by then.
        Polis.killed(event.getSource(), event.getEntity());
    }

    /**
     * Runs last and also receives canceled events, so deaths that some handler refused are
     * reported as knockouts instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRefusedDeath(LivingDeathEvent event) {
        if (event.isCanceled()) {
            Polis.knockedOut(event.getSource(), event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Always sets the name, whatever Polis hands back.
            event.setDisplayName(Polis.tabName(player, event.getDisplayName()));
        }
    }

    // --- Harm and strikes ---

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamaged(LivingDamageEvent event) {
        // At LOWEST priority Polis sees the damage amount after earlier handlers may have changed
        // it.
        Polis.blow(event.getSource(), event.getEntity(), event.getAmount());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only attacks by a ServerPlayer that no earlier handler canceled are reported.
            Polis.struck(player, event.getTarget());
        }
    }

    // --- Changes to the world ---

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        // Only trampling in a Level where m_5776_ is false reaches Polis; the trampling entity
        // need not be a player.
        if (event.getLevel() instanceof Level level && !level.m_5776_()) {
            Polis.trampled(event.getEntity(), level, event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobDestroyed(LivingDestroyBlockEvent event) {
        Level level = event.getEntity().m_9236_();
        // The level comes from the mob itself rather than the event, and is skipped when m_5776_
        // is true.
        if (!level.m_5776_()) {
            Polis.mobDestroyed(event.getEntity(), level, event.getPos(), event.getState());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPiston(PistonEvent.Pre event) {
        if (event.getLevel() instanceof Level level && !level.m_5776_()) {
            PistonStructureResolver moving = event.getStructureHelper();
            // The resolver can be null, so it is checked before use, and Polis hears of the push
            // only when m_60422_ reports true.
            if (moving != null && moving.m_60422_()) {
                Polis.pistonMoved(level, moving.m_60436_(), moving.m_60437_());
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFluidFormed(BlockEvent.FluidPlaceBlockEvent event) {
        if (event.getLevel() instanceof Level level && !level.m_5776_()) {
            // Both the original and the new state are passed, so Polis sees which block the fluid
            // replaced.
            Polis.fluidFormed(level, event.getPos(), event.getOriginalState(), event.getNewState());
        }
    }

    // --- The little things ---

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToolUsed(
            BlockEvent.BlockToolModificationEvent event) {
        // Simulated changes are only checks; report real ones.
        if (!event.isSimulated() && event.getPlayer() instanceof ServerPlayer player
                && event.getLevel() instanceof Level level) {
            // At LOWEST priority getFinalState reflects any replacement state earlier handlers
            // set.
            Polis.toolChanged(player, level, event.getPos(), event.getState(), event.getFinalState());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // The position is taken from the tossed item entity, not from the player.
            Polis.tossed(player, event.getEntity().m_20183_(), event.getEntity().m_32055_());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMount(EntityMountEvent event) {
        // Boarding only, on the server.
        if (event.isMounting() && !event.getLevel().m_5776_()) {
            // Dismounts are ignored; mounts reach Polis with both the rider and the mounted
            // entity.
            Polis.mounted(event.getEntityMounting(), event.getEntityBeingMounted());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The position-specific interaction is reported separately from onEntityInteract,
            // which fires for the same click.
            Polis.handledEntity(player, event.getTarget());
        }
    }

    @SubscribeEvent
    public static void onPickup(PlayerEvent.ItemPickupEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The position comes from the original item entity on the ground, and the m_41613_
            // value is passed alongside the stack.
            Polis.pickedUp(player, event.getOriginalEntity().m_20183_(),
                    event.getStack(), event.getStack().m_41613_());
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        // A second damage handler at normal priority, so it runs before onDamaged and only for
        // player victims, passing the m_7639_ value of the source.
        if (event.getEntity() instanceof ServerPlayer victim) {
            Polis.harmed(event.getSource().m_7639_(), victim);
        }
    }
}
