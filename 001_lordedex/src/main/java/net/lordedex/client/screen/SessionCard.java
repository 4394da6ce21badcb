package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.lordedex.client.ClientState;
import net.lordedex.law.CaseTariff;
import net.lordedex.law.OffenceKind;
import net.lordedex.law.OffenceKind.Severity;
import net.lordedex.watch.LogRows;

/**
 * One stay or visit as a card: a stripe coloured by its worst offence, the
 * actor and the time span in the header, then one slot per act with its count,
 * and pills for restored losses and recorded points.
 */
final class SessionCard {

    static final int HEIGHT = 40;
    static final int GAP = 3;

    private static final int LEFT = 6;
    private static final int RIGHT = 4;
    private static final int HEAD = 12;
    private static final int SLOT = 18;

    /** One act tally, with what it acted on and how many times. */
    record Slot(OffenceKind kind, String what, int count) {}

    /** Everything a card draws, flattened off whichever record it came from. */
    record Card(String key, UUID person, String name, String relation,
                String actorKind, UUID holder,
                long from, long to, Severity severity, List<Slot> slots,
                int points, int restoredPermille) {

        boolean whollyRestored() {
            // At 1000 permille or more, the loss counts as wholly restored.
            return restoredPermille >= 1000;
        }
    }

    private SessionCard() {}

    /** Flattens a logged stay into a card, naming its actor. */
    static Card of(LogRows.Stay stay) {
        List<Slot> slots = new ArrayList<>();
        for (LogRows.Top top : stay.top())
            slots.add(new Slot(top.kind(), top.what(), top.count()));
        return new Card(stay.id(), stay.person(),
                LogText.doer(stay.actorKind(), stay.actorType(),
                        stay.behalfName(), stay.actorName()),
                stay.relation(), stay.actorKind(), stay.holder(),
                stay.from(), stay.to(), stay.severity(), slots, stay.points(),
                stay.restoredPermille());
    }

    /** Flattens a case visit into a card for the given player, its severity
     *  the worst of its acts. */
    static Card of(CaseTariff.Visit visit, UUID person, String name) {
        List<Slot> slots = new ArrayList<>();
        Severity loudest = Severity.NONE;
        for (CaseTariff.Top top : visit.top()) {
            slots.add(new Slot(top.kind(), top.what(), top.count()));
            // Tracks the highest severity by enum ordinal, so it depends on the order Severity's
            // constants are declared in.
            if (top.kind().severity().ordinal() > loudest.ordinal()) loudest = top.kind().severity();
        }
        // Points with nothing named still count for something.
        if (visit.points() > 0 && loudest == Severity.NONE) loudest = Severity.LOW;
        return new Card(String.valueOf(visit.id()), person, name, "", "PLAYER",
                null, visit.from(), visit.to(), loudest, slots,
                visit.points(), 0);
    }

    /**
     * Draws one card and returns the chip drawn over its actor's name, or
     * {@code null} when the actor has no known profile.
     */
    static EntityChip draw(Gfx graphics, Font font, Rect rect, Card card,
                           float hover, boolean selected, int mouseX, int mouseY) {
        int stripe = Palette.of(card.severity());
        Skin.card(graphics, rect, hover, selected, stripe);
        // A 2-pixel stripe on the left edge, drawn over the card's skin.
        graphics.fill(rect.x(), rect.y(), rect.x() + 2, rect.bottom(), stripe);

        int left = rect.x() + LEFT;
        int right = rect.right() - RIGHT;
        int headY = rect.y() + 4;

        // The span, right-aligned in the header.
        String span = LogText.span(card.from(), card.to());
        int spanWidth = font.m_92895_(span);
        graphics.text(font, span, right - spanWidth, headY + 2, -7370113);

        // The actor: a chip when their profile is known, plain text otherwise,
        // followed by the relation badge.
        String badge = LogText.relation(card.relation(), card.person(),
                card.actorKind(), card.holder());
        int badgeWidth = badge.isEmpty() ? 0 : Ui.badgeWidth(font, badge) + 6;

        // Room left between the left edge and the span after taking off the badge and two 6-pixel
        // gaps. Clamped at zero.
        int nameRoom = Math.max(0, right - spanWidth - 6 - badgeWidth - left);
        // The chip is built only when the person has a client-side profile. Otherwise the name is
        // drawn as plain text and null is returned.
        EntityChip chip = card.person() != null
                && ClientState.profileOf(card.person()) != null
                ? new EntityChip(card.person(), card.name()) : null;
        int nameEnd;
        if (chip != null) {
            Rect drawn = chip.draw(graphics, font, left - 1, headY, nameRoom);
            nameEnd = drawn.right();
        } else {
            Ui.fitted(graphics, font, card.name(), left, headY + 2,
                    nameRoom, -856090);
            // The name's end is capped at its room, so the badge starts after the text as it was
            // fitted.
            nameEnd = left + Math.min(nameRoom, font.m_92895_(card.name()));
        }
        if (!badge.isEmpty()) {
            // The badge's width cap runs from its own start to the span, minus the gaps, and is
            // clamped at zero.
            Skin.pill(graphics, font, nameEnd + 6, headY + 2, badge,
                    LogText.relationColour(card.relation()),
                    Math.max(0, right - spanWidth - 6 - nameEnd - 6));
        }

        // Restored and points pills take room from the right; the act slots
        // fill what is left.
        int bodyY = headY + HEAD + 2;
        int slotRight = right;
        // Any restored amount above zero shows a pill: the full word at 1000 or more, otherwise
        // the partial word.
        if (card.restoredPermille() > 0) {
            String word = I18n.m_118938_(card.restoredPermille() >= 1000
                    ? "polis.ui.log_restored" : "polis.ui.log_restored_part");
            slotRight -= Ui.badgeWidth(font, word);
            Skin.pill(graphics, font, slotRight, bodyY + 5, word, -10562642);
            slotRight -= 6;
        }
        if (card.points() > 0) {
            // Only when it still leaves room for one slot.
            String word = Plural.get("polis.ui.recorded_points", card.points());
            int width = Ui.badgeWidth(font, word);
            if (slotRight - width > left + SLOT) {
                slotRight -= width;
                Skin.pill(graphics, font, slotRight, bodyY + 5, word, -609188);
                slotRight -= 6;
            }
        }
        drawSlots(graphics, font, left, bodyY, slotRight, card.slots(), mouseX, mouseY);
        return chip;
    }

    /** One slot per act, each hovering to the full description of the act. */
    private static void drawSlots(Gfx graphics, Font font, int left, int y,
                                  int right, List<Slot> slots, int mouseX, int mouseY) {
        int x = left;
        for (int index = 0; index < slots.size(); index++) {
            Slot slot = slots.get(index);
            String figure = LogText.signed(slot.kind().sign(), slot.count());
            // Each slot is the item cell, a 2-pixel gap, and its count. Slots are 6 pixels apart.
            int width = SLOT + 2 + font.m_92895_(figure);
            // Room for this slot and for a "+N" over what is cut off behind it,
            // or the overflow label is exactly the text that disappears.
            int rest = slots.size() - index - 1;
            int tail = rest > 0 ? 6 + font.m_92895_("+" + rest) : 0;
            if (x + width + tail > right) {
                // Counts this slot and every slot after it, since none of them will be drawn.
                String more = "+" + (slots.size() - index);
                // The overflow label is left out entirely when even it doesn't fit.
                if (x + font.m_92895_(more) <= right)
                    graphics.text(font, more, x, y + 5, -7370113);
                return;
            }
            Rect cell = new Rect(x, y, SLOT, SLOT);
            boolean over = cell.contains(mouseX, mouseY);
            Skin.slot(graphics, cell, over ? 1f : 0f);
            ItemStack stack = LogText.stackOf(slot.what());
            if (stack != null) {
                graphics.item(stack, x + 1, y + 1);
            } else {
                // With no item to show, the act's first letter stands in.
                String letter = LogText.act(slot.kind()).substring(0, 1);
                graphics.text(font, letter, x + (SLOT - font.m_92895_(letter)) / 2,
                        y + 5, -5856874);
            }
            int ink = slot.kind().severity() == Severity.NONE ? -5856874
                    : Palette.of(slot.kind().severity());
            graphics.text(font, figure, x + SLOT + 2, y + 5, ink);
            if (over) graphics.setTooltipForNextFrame(
                    Component.m_237113_(LogText.act(slot.kind(), slot.what())), mouseX, mouseY);
            x += width + 6;
        }
    }
}
