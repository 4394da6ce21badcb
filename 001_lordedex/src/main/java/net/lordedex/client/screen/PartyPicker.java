package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;
import net.lordedex.client.ClientState;
import net.lordedex.group.Group;

/** Who an order or a consignment is for: yourself (null) or a group you may bind. */
final class PartyPicker {

    private PartyPicker() {
    }

    /** Whether there is anyone to act for besides yourself. */
    static boolean offered() {
        return !ClientState.boundable().isEmpty();
    }

    static String label(UUID party) {
        // An id with no known group is labelled as acting for yourself.
        Group group = party == null ? null : ClientState.groupById(party);
        return group == null ? I18n.m_118938_("polis.ui.acting_self") : I18n.m_118938_("polis.ui.acting_for", group.name());
    }

    /** Offers yourself and each bindable group; {@code then} gets the pick, null for yourself. */
    static void choose(Modal.Host host, Consumer<UUID> then) {
        // The same note as the screen's group chooser, so the two read alike.
        List<ChoiceModal.Option> options = new ArrayList<>();
        // The empty value stands for yourself. Groups use their UUID strings, so the two values
        // never collide.
        options.add(new ChoiceModal.Option(I18n.m_118938_("polis.ui.acting_self"), "",
                I18n.m_118938_("polis.ui.treasury_of", ClientState.spendable())));
        for (Group group : ClientState.boundable()) {
            options.add(new ChoiceModal.Option(group.name(), group.id().toString(),
                    I18n.m_118938_("polis.ui.treasury_of", group.treasury())));
        }
        host.push(new ChoiceModal("polis.ui.acting_choose", options, value -> {
            // Any value that is not empty is one of the group ids added above.
            then.accept(value.isEmpty() ? null : UUID.fromString(value));
            // The modal under the chooser was rebuilt before the pick landed; build it again to show it.
            host.rebuild();
        }));
    }

    /** What the party can spend. */
    static int reach(UUID party) {
        // Null means yourself, matching what choose hands back.
        return party == null ? ClientState.spendable() : ClientState.reachOf(party);
    }
}
