// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft: only what Polis calls. There is no game loop:
// the host makes one instance, sets the level, player and connection, and drains queued tasks with m_18699_.
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.phys.HitResult;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public Gui f_91065_ = new Gui(this);
    public final Options f_91066_ = new Options();
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public HitResult f_91077_;
    public Screen f_91080_;

    /** Set by the host: null outside a world, as in the real client. */
    public ClientPacketListener connection;
    public ServerData currentServer;
    public IntegratedServer singleplayerServer;

    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    /** Offline: profiles come back as they went in, with no skin textures. */
    private final MinecraftSessionService sessionService = (profile, secure) -> profile;

    /** Becomes the instance m_91087_ returns. */
    public Minecraft(File gameDirectory) {
        super("Client");
        this.f_91069_ = gameDirectory;
        // 854x480 at scale 2 is the vanilla default window, 427x240 GUI pixels.
        window.m_85378_(2);
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    public ServerData m_91089_() { return currentServer; }

    public IntegratedServer m_91092_() { return singleplayerServer; }

    public TextureManager m_91097_() { return textureManager; }

    public LanguageManager m_91102_() { return languageManager; }

    public SoundManager m_91106_() { return soundManager; }

    public MinecraftSessionService m_91108_() { return sessionService; }

    public SkinManager m_91109_() { return skinManager; }

    /** The old screen is told it is removed; the new one is laid out at the window's GUI size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        // A null screen stays null here; Minecraft puts up the title screen outside a world, or
        // the death screen for a dead player.
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public Window m_91268_() { return window; }

    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    public BlockColors m_91298_() { return blockColors; }

    public ClientPacketListener m_91403_() { return connection; }
}
