package net.lordedex.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.lordedex.client.screen.PolisScreen;

/**
 * A client command that opens the guide, at the named page when one is given.
 */
public final class GuideCommand {

    private GuideCommand() {}

    public static final String NAME = "polisguide";

    /** The argument the page is picked with. */
    private static final String TOPIC = "topic";

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_(NAME)
                .executes(c -> open(null))
                .then(Commands.m_82129_(TOPIC, StringArgumentType.word())
                        .suggests((c, builder) -> SharedSuggestionProvider.m_82970_(
                                PolisScreen.guideIds(), builder))
                        .executes(c -> open(StringArgumentType.getString(c, TOPIC)))));
    }

    /** Opens the guide on the next tick; an unknown page opens the guide and says so. */
    private static int open(String typed) {
        Minecraft client = Minecraft.m_91087_();
        // Without a player nothing opens and the command fails.
        if (client.f_91074_ == null) return 0;

        // Lowercased with Locale.ROOT, so "Shop" matches "shop" on any system locale.
        String id = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        boolean found = PolisScreen.guideIds().contains(id);

        // The screen opens in a later task, so the player is checked again there.
        client.m_6937_(() -> {
            if (client.f_91074_ == null) return;
            PolisScreen.showGuide(id);
            PolisClient.open(client);
            if (!found && typed != null) {
                // The message quotes the page as typed, not lowercased.
                client.f_91074_.m_213846_(
                        Component.m_237110_("polis.err.guide_no_page", typed));
            }
        });
        // An unknown page gives 0 even though the guide still opens.
        return found || typed == null ? 1 : 0;
    }
}
