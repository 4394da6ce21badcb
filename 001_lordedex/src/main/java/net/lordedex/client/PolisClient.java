package net.lordedex.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.lordedex.client.screen.Gfx;
import net.lordedex.client.screen.PolisScreen;

/**
 * Client-only entry point: key bindings, the client tick, and the handlers for
 * payloads sent by the server.
 */
public final class PolisClient {

    private static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.polis.open",
            InputConstants.Type.KEYSYM,
            78,
            "key.categories.misc");
    /** Toggles the border display ({@link Borders}). */
    private static final KeyMapping BORDER_KEY = new KeyMapping(
            "key.polis.borders",
            InputConstants.Type.KEYSYM,
            66,
            "key.categories.misc");
    /** Opens the registry at the town map. */
    private static final KeyMapping MAP_KEY = new KeyMapping(
            "key.polis.map",
            InputConstants.Type.KEYSYM,
            77,
            "key.categories.misc");
    /** Shows the HUD labels; how it behaves depends on the hudLabels setting. */
    private static final KeyMapping LABELS_KEY = new KeyMapping(
            "key.polis.labels",
            InputConstants.Type.KEYSYM,
            74,
            "key.categories.misc");
    /** Held to show the inspector ({@link Inspector}). */
    private static final KeyMapping INSPECT_KEY = new KeyMapping(
            "key.polis.inspect",
            InputConstants.Type.KEYSYM,
            73,
            "key.categories.misc");
    /** Toggles the hunt cells view. Unbound until the player picks a key. */
    private static final KeyMapping HUNT_KEY = new KeyMapping(
            "key.polis.hunt_cells",
            InputConstants.Type.KEYSYM,
            InputConstants.f_84822_.m_84873_(),
            "key.categories.misc");

    /**
     * Off until installHuntView runs; it decides whether HUNT_KEY is registered and whether
     * toggling does anything.
     */
    private static boolean huntView;

    /** Turns on the hunt cells view and its key. */
    public static void installHuntView() {
        huntView = true;
    }

    public static boolean hasHuntView() {
        return huntView;
    }

    /**
     * Tells the player which key toggles the hunt view, or that none is bound and
     * where to bind one.
     */
    public static String huntKeyHint() {
        // The unbound hint names both the binding and the controls menu so the player knows where
        // to set it.
        return HUNT_KEY.m_90862_()
                ? net.minecraft.client.resources.language.I18n.m_118938_(
                        "polis.ui.hunt_key_unbound",
                        net.minecraft.client.resources.language.I18n.m_118938_("key.polis.hunt_cells"),
                        net.minecraft.client.resources.language.I18n.m_118938_("options.controls"))
                : net.minecraft.client.resources.language.I18n.m_118938_(
                        "polis.ui.hunt_key_bound", keyName(HUNT_KEY));
    }

    /** Flips whether the hunt cells are hidden, kept in {@link Settings}. */
    public static void toggleHuntCells() {
        if (!huntView) return;  // the hunt view was never installed
        boolean hidden = !Settings.hideHuntCells();
        Settings.hideHuntCells(hidden);
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null) client.f_91074_.m_213846_(Component.m_237115_(
                hidden ? "polis.chat.hunt_cells_hidden" : "polis.chat.hunt_cells_shown"));
    }
    /**
     * Border display hooks. They do nothing until {@link #install} supplies them.
     */
    private static Runnable wallToggle = () -> {};
    private static Runnable wallTick = () -> {};
    private static java.util.function.IntSupplier wallFound = () -> 0;

    private static java.util.function.Supplier<net.minecraft.client.gui.screens.Screen> window
            = net.lordedex.client.screen.PolisScreen::new;
    private static boolean wall;

    /**
     * Wires up the client side of the API, the border display hooks and the screen
     * factory. Null hooks stay as no-ops.
     */
    public static void install(Runnable onToggle, Runnable onTick,
                               java.util.function.IntSupplier sides,
                               java.util.function.Supplier<net.minecraft.client.gui.screens.Screen> maker) {
        net.lordedex.api.PolisApi.installClient(new ZoneOfClient());
        net.lordedex.api.PolisApi.shaderLook(Shaders::packOn);
        net.lordedex.api.PolisApi.surveyDesk(PolisClient::fileSurvey);
        // wall records whether a real border toggle was supplied; borderNotice uses it to report
        // the feature as unavailable.
        wall = onToggle != null;
        wallToggle = onToggle == null ? () -> {} : onToggle;
        wallTick = onTick == null ? () -> {} : onTick;
        wallFound = sides == null ? () -> 0 : sides;
        // The maker is stored without a null check, unlike the hooks above, so open() relies on it
        // being non-null.
        window = maker;
    }

    /** Files a survey of a seep. A seep not yet charted is named first. */
    private static void fileSurvey(String seepId, int layer) {
        Minecraft client = Minecraft.m_91087_();
        // An already charted seep is filed without asking for a name.
        boolean charted = ClientState.seeps().stream()
                .anyMatch(seep -> seep.id().equals(seepId));

        // Open the registry at the map so the name prompt can sit on top of it.
        net.lordedex.client.screen.PolisScreen.showMap();
        // open() returns without a screen when there is no player, and then the check below fails
        // and the survey is filed unnamed.
        open(client);

        // The prompt is pushed only if the registry screen really opened; otherwise the survey is
        // sent without a name.
        if (!charted && client.f_91080_ instanceof net.lordedex.client.screen.PolisScreen screen) {
            screen.push(new net.lordedex.client.screen.PromptModal(
                    "polis.ui.survey_title", "polis.ui.survey_name", "polis.ui.survey_explain",
                    "polis.ui.survey_file",
                    name -> net.lordedex.net.Net.toServer(new net.lordedex.net.PolisPayloads.SimpleAction(
                            "survey_file", seepId + ";" + name)))
                    .explaining(net.minecraft.client.resources.language.I18n.m_118938_(
                            "polis.ui.dark_band_" + layer))
                    .limit(24));
        } else {
            net.lordedex.net.Net.toServer(new net.lordedex.net.PolisPayloads.SimpleAction(
                    "survey_file", seepId));
        }
    }

    /** The open key, as the player sees it, for chat and the screens to say out loud. */
    public static String openKeyName() { return keyName(OPEN_KEY); }

    public static String borderKeyName() { return keyName(BORDER_KEY); }

    /**
     * What a key calls itself.
     *
     * A single letter or digit key is that character, upper-cased. Anything else
     * (arrows, mouse buttons) uses the binding's translated name.
     */
    private static String keyName(KeyMapping key) {
        String saved = key.m_90865_();
        String prefix = "key.keyboard.";
        // Matches only single-character keyboard codes, e.g. "key.keyboard.n" becomes "N"; longer
        // codes such as arrows use the translated name.
        if (saved.startsWith(prefix) && saved.length() == prefix.length() + 1) {
            char letter = saved.charAt(prefix.length());
            if (Character.isLetterOrDigit(letter)) return String.valueOf(Character.toUpperCase(letter));
        }
        return key.m_90863_().getString();
    }

    public static boolean hasWall() { return wall; }

    private PolisClient() {}

    /** The inspector's key, as the player knows it, for chat and the screens to say out loud. */
    public static String inspectKeyName() { return keyName(INSPECT_KEY); }

    /** Called at the start of every client tick. */
    public static void beforeTick() { Inspector.beforeTick(INSPECT_KEY); }

    /** Draws the inspector overlay. */
    static void drawInspector(Gfx graphics, net.minecraft.client.gui.Font font, int screenWidth, int screenHeight) {
        Inspector.draw(graphics, font, screenWidth, screenHeight, INSPECT_KEY);
    }

    /** Bindings to register with the key-mapping event. */
    public static KeyMapping[] keys() {
        // Must be called after installHuntView to include HUNT_KEY, since the array is read once
        // when keys are registered.
        return huntView
                ? new KeyMapping[] { OPEN_KEY, MAP_KEY, BORDER_KEY, LABELS_KEY, INSPECT_KEY, HUNT_KEY }
                : new KeyMapping[] { OPEN_KEY, MAP_KEY, BORDER_KEY, LABELS_KEY, INSPECT_KEY };
    }

    /**
     * Whether the HUD labels should show right now: never behind a screen, otherwise
     * always, on a toggle, or while the key is held, as the setting says.
     */
    public static boolean labelsWanted() {
        Minecraft client = Minecraft.m_91087_();
        // Labels never show while any screen is open, whatever the setting.
        if (client.f_91080_ != null) return false;
        return switch (Settings.hudLabels()) {
            case "always" -> true;
            case "toggle" -> labelsToggled;
            // Any unrecognised setting value falls back to showing labels while the key is held.
            default -> LABELS_KEY.m_90857_();
        };
    }

    public static String labelsKeyName() { return keyName(LABELS_KEY); }

    private static boolean labelsToggled;

    public static void loggingOut() {
        ClientState.forgetConnection();
        // Reset to -1 so the first sync after reconnecting always asks for the statement.
        askedAt = -1;
        labelsToggled = false;
        // Pins are saved and dropped here so the next world does not inherit them.
        Pins.forget();
        Standing.forget();
        Faces.forget();
    }

    /** Dresses a player's name tag with their badges. */
    public static Component nameTag(net.minecraft.world.entity.Entity entity, Component content) {
        if (entity instanceof net.minecraft.world.entity.player.Player player && content != null) {
            return net.lordedex.law.Badge.dressInWorld(content, ClientState.badgesOf(player.m_20148_()));
        }
        return content;
    }

    /** Quarry rows sent by the server. */
    public static void onQuarry(net.lordedex.net.PolisPayloads.Quarry payload) {
        ClientState.quarry(payload.rows());
    }

    public static void tick() {
        Minecraft client = Minecraft.m_91087_();
        // Drain the queue fully each tick so rapid presses don't get lost.
        while (OPEN_KEY.m_90859_()) {
            open(client);
        }
        while (MAP_KEY.m_90859_()) {
            PolisScreen.showMap();
            open(client);
        }
        while (BORDER_KEY.m_90859_()) {
            wallToggle.run();
            Borders.toggle();
            // The notice is read after the toggle runs, so it reports the new state.
            if (client.f_91074_ != null) client.f_91074_.m_213846_(borderNotice());
        }
        // Presses made while a screen is open are drained but ignored.
        boolean behindScreen = client.f_91080_ != null;
        while (LABELS_KEY.m_90859_()) {
            // Presses made behind a screen are consumed anyway, so they do not fire after the
            // screen closes.
            if (!behindScreen) labelsToggled = !labelsToggled;
        }
        while (HUNT_KEY.m_90859_()) {
            if (!behindScreen && client.f_91074_ != null && client.f_91073_ != null) {
                toggleHuntCells();
            }
        }
        ClientState.watchWorld();
        ClientState.settleRestore();
        Standing.tick();
        wallTick.run();
        net.lordedex.client.screen.MapTiles.survey();
        // Drops a death pin when the player dies.
        Pins.watch();
        Inspector.tick(INSPECT_KEY);
    }

    private static Component borderNotice() {
        if (!wall) return Component.m_237115_("polis.chat.borders_unavailable");
        if (!Borders.lit()) return Component.m_237115_("polis.chat.borders_off");
        int sides = wallFound.getAsInt();
        // Zero sides and an active display gives a separate "none found" message instead of "0
        // sides".
        return sides == 0 ? Component.m_237115_("polis.chat.borders_none")
                : Component.m_237110_("polis.chat.borders_on", sides);
    }

    public static void onSync(net.lordedex.net.PolisPayloads.Sync payload) {
        ClientState.update(payload.contracts(), payload.orders(), payload.quotes(),
                payload.self(), payload.profiles(), payload.groups(),
                payload.balance(), payload.serverTime(), payload.barred(),
                payload.charters(), payload.offences(), payload.cases(),
                payload.bench(), payload.enclosures(), payload.debts(),
                payload.arrears(), payload.unread(), payload.account(),
                payload.stored(), payload.moved(), payload.ridesFree(),
                payload.standard(), payload.invites(), payload.veil(),
                payload.marks(), payload.reapers(), payload.seeps(),
                payload.commons(), payload.archive());
        ClientState.feeDays(payload.feeDays());
        ClientState.wonders(payload.wonders());
        // Asks for the statement only when money has moved since the last ask.
        askForStatement();
    }

    /** Stores the grace holder sent by the server. */
    public static void onGrace(net.lordedex.net.PolisPayloads.Grace payload) {
        ClientState.grace(payload.holder());
    }

    /** Stores the fare sent by the server. */
    public static void onMeter(net.lordedex.net.PolisPayloads.Meter payload) {
        ClientState.meter(payload.fare());
    }

    /** Stores the stronghold rows sent by the server. */
    public static void onStrongholdMap(net.lordedex.net.PolisPayloads.StrongholdMap payload) {
        ClientState.strongholds(payload.rows());
    }

    /** Stores the seep points sent by the server. */
    public static void onSeepPoints(net.lordedex.net.PolisPayloads.SeepPoints payload) {
        ClientState.seepPoints(payload.rows());
    }

    /** Stores how long the player is hunted for, and where. */
    public static void onHunted(net.lordedex.net.PolisPayloads.Hunted payload) {
        ClientState.hunted(payload.seconds(), payload.across(), payload.cell());
    }

    /** Applies a land book update, whole or partial. */
    public static void onLandBook(net.lordedex.net.PolisPayloads.LandBook payload) {
        ClientState.applyBook(payload.whole(), payload.titles(), payload.gone(), payload.last());
    }

    /** The same for the contract book. */
    public static void onContractBook(net.lordedex.net.PolisPayloads.ContractBook payload) {
        ClientState.applyContractBook(payload.whole(), payload.contracts(), payload.gone(), payload.last());
    }

    /**
     * Asks for the statement once per new movement, however many syncs arrive.
     */
    private static void askForStatement() {
        // Compares against ClientState.moved(), so repeated syncs with no new money movement send
        // no request.
        if (askedAt == ClientState.moved()) return;
        askedAt = ClientState.moved();
        net.lordedex.net.Net.toServer(
                new net.lordedex.net.PolisPayloads.SimpleAction("bank", ""));
    }

    private static long askedAt = -1;

    public static void onStock(net.lordedex.net.PolisPayloads.Stock payload) {
        ClientState.stock(payload.goods());
    }

    public static void onNotice(net.lordedex.net.PolisPayloads.Notice payload) {
        ClientState.notice(payload.key(), payload.args(), payload.error());
    }

    public static void onInbox(net.lordedex.net.PolisPayloads.InboxPage payload) {

        ClientState.inbox(payload.entries(), payload.seenAt(), payload.dropped());
    }

    public static void onStatement(net.lordedex.net.PolisPayloads.Statement payload) {
        ClientState.statement(payload.moves(), payload.orders());
    }

    public static void onHistory(net.lordedex.net.PolisPayloads.History payload) {
        ClientState.sales(payload.itemId(), payload.sales());
    }

    public static void onProfile(net.lordedex.net.PolisPayloads.Profile payload) {
        ClientState.profile(payload.player(), payload.trust(), payload.rows());
    }

    public static void onDarkMarket(net.lordedex.net.PolisPayloads.DarkMarket payload) {
        ClientState.darkMarket(payload.wares());
    }

    public static void onLots(net.lordedex.net.PolisPayloads.Lots payload) {
        ClientState.lots(payload.rows(), payload.stacks(), payload.index());
    }

    public static void onFreight(net.lordedex.net.PolisPayloads.Freight payload) {
        ClientState.freight(payload.jobs());
    }

    public static void onOilIndex(net.lordedex.net.PolisPayloads.OilIndex payload) {
        ClientState.oilIndex(payload.rows());
    }

    public static void onEvidence(net.lordedex.net.PolisPayloads.Evidence payload) {
        ClientState.evidence(payload.offenceId(), payload.acts(), payload.dropped(), payload.mayRead());
    }

    public static void onDayBook(net.lordedex.net.PolisPayloads.DayBook payload) {
        ClientState.dayBook(payload.deeds(), payload.more(), payload.mayRead());
    }

    // ---- the work log ----------------------------------------------------------

    public static void onLogSessions(net.lordedex.net.PolisPayloads.LogSessions payload) {
        ClientState.logSessions(payload);
    }

    public static void onLogSession(net.lordedex.net.PolisPayloads.LogSession payload) {
        ClientState.logSession(payload);
    }

    public static void onBlockHistory(net.lordedex.net.PolisPayloads.BlockHistory payload) {
        ClientState.blockHistory(payload);
    }

    public static void onLogAccess(net.lordedex.net.PolisPayloads.LogAccess payload) {
        ClientState.logAccess(payload);
    }

    public static void onRestoreStatus(net.lordedex.net.PolisPayloads.RestoreStatus payload) {
        ClientState.restoreStatus(payload);
    }

    public static void onRestorePreview(net.lordedex.net.PolisPayloads.RestorePreview payload) {
        ClientState.restorePreview(payload);
    }

    /**
     * Opens the registry, first asking for the log access and a fresh sync and
     * forgetting the log shown last time.
     */
    public static void open(Minecraft client) {
        // Without a player, nothing is sent and no screen opens.
        if (client.f_91074_ == null) return;
        ClientState.requestLogAccess();
        net.lordedex.net.Net.toServer(
                new net.lordedex.net.PolisPayloads.SimpleAction("sync", ""));
        ClientState.forgetLog();
        // A new screen is built on each open, so no state carries over from the last one.
        client.m_91152_(window.get());
    }
}
