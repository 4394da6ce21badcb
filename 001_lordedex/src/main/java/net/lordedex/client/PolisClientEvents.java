package net.lordedex.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.lordedex.PolisMod;
import net.lordedex.client.screen.Gfx;

/**
 * All client-side event subscriptions. {@code value = Dist.CLIENT} limits the
 * automatic {@link Mod.EventBusSubscriber} registration to the physical client.
 */
@Mod.EventBusSubscriber(modid = "polis", value = Dist.CLIENT)
public final class PolisClientEvents {

    private PolisClientEvents() {}

    /** Hooks the key registration onto the mod event bus. */
    public static void install() {
        // Key registration is a mod-bus event, unlike the game-bus handlers below that the
        // annotation registers, so it is added by hand.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(PolisClientEvents::onRegisterKeys);
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // The key set is fixed here; a hunt view installed after this event has no registered key.
        for (KeyMapping key : PolisClient.keys()) {
            event.register(key);
        }
        // Nulls leave the border hooks as no-ops, so wall stays false and the border key reports
        // that borders are unavailable.
        PolisClient.install(null, null, null,
                net.lordedex.client.screen.PolisWindow::new);
        PolisMod.LOGGER.info("Polis client ready - press {} to open the registry.", PolisClient.openKeyName());
    }

    /** Registers the client-side {@code /polisguide} command. */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        GuideCommand.register(event.getDispatcher());
        PolisMod.LOGGER.info("Polis client command /{} registered.", "polisguide");
    }

    /** Forgets everything tied to the connection when logging out. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PolisClient.loggingOut();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // END runs the main tick after the game has processed input; START lets the inspector read
        // its key state first.
        if (event.phase == TickEvent.Phase.END) {
            PolisClient.tick();
        } else {
            PolisClient.beforeTick();
        }
    }

    /** Decorates player name tags with their badges. */
    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        // nameTag returns the original content for non-players or null content, so other tags are
        // left unchanged.
        event.setContent(PolisClient.nameTag(event.getEntity(), event.getContent()));
    }

    /** Draws the HUD over the live game. */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        Hud.draw(new Gfx(event.getGuiGraphics()), client.f_91062_,
                client.m_91268_().m_85445_(),
                client.m_91268_().m_85446_());
    }
}
