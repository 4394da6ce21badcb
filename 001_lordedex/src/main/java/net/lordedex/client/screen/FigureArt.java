package net.lordedex.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.money.Currency;

/**
 * The guide's drawn figures: pictures with numbered callouts, authored at
 * {@link #DENSITY} times their drawn size, and flows of items and
 * interface pieces joined by arrows and pluses. Names are offered as
 * tooltips and repeated in words by the legend.
 */
interface FigureArt {
    /** How many texture pixels a picture has per drawn pixel. */
    int DENSITY = 2;
    /** The size of an item or sprite slot. */
    int ICON = 16;

    /** The art's drawn height at the width it will be handed. */
    int heightAt(Font font, int width);

    /**
     * Draws the art into its box, with a tooltip naming whatever is under
     * the mouse.
     */
    void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY);

    /** The art's names in words. */
    List<String> legend();

    /**
     * Whether the art is worth drawing at all: every item it shows must
     * exist.
     */
    boolean available();

    static FigureArt picture(String namespace, String path, int width, int height, Callout... callouts) {
        // The path is resolved under the namespace's guide texture folder, so callers pass only
        // the file name without its extension.
        return new Picture(ResourceLocation.m_135820_(namespace + ":textures/gui/guide/" + path + ".png"), width,
                height, List.of(callouts));
    }

    static Callout callout(int number, int x, int y, String item) {
        return new Callout(number, x, y, item);
    }

    static FigureArt flow(Node... nodes) {
        return new Flow(List.of(nodes));
    }

    /** A numbered point on a picture, naming the item found there. */
    record Callout(int number, int x, int y, String item) {}

    /** A texture from the guide's folder, with its callouts. */
    record Picture(ResourceLocation texture, int width, int height, List<Callout> callouts) implements FigureArt {
        /** Twice the size when the room allows it, otherwise full size. */
        private int scale(int room) {
            // The picture is doubled only when the whole doubled width fits; otherwise it is drawn
            // at the base size, never in between. A 100-pixel-wide picture doubles only in a room
            // of 200 or more.
            return width * DENSITY <= room ? DENSITY : 1;
        }

        @Override
        public int heightAt(Font font, int room) {
            return height * scale(room);
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            int scale = scale(box.width());
            // The picture is centred horizontally and pinned to the box's top; if it is wider than
            // the box, it starts at the left edge.
            int x = box.x() + Math.max(0, (box.width() - width * scale) / 2);
            int y = box.y();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // The whole texture, authored at DENSITY times the base size, is always sampled and
            // squeezed into the drawn size. At scale 1, each drawn pixel covers two texture
            // pixels.
            graphics.raw().m_280411_(texture, x, y, width * scale, height * scale, 0.0F, 0.0F,
                    width * DENSITY, height * DENSITY, width * DENSITY, height * DENSITY);
            RenderSystem.disableBlend();
            // The hover area around a callout grows with the scale, so it covers the same part of
            // the picture at either size.
            int reach = 5 * scale;
            for (Callout callout : callouts) {
                int cx = x + callout.x() * scale;
                int cy = y + callout.y() * scale;
                if (Math.abs(mouseX - cx) <= reach && Math.abs(mouseY - cy) <= reach) {
                    graphics.setTooltipForNextFrame(Component.m_237113_(callout.number() + " "
                            + Things.nameOf(callout.item())), mouseX, mouseY);
                }
            }
        }

        @Override
        public boolean available() {
            // A single callout naming an unknown item or block hides the whole picture.
            return texture != null && callouts.stream().allMatch(callout -> known(callout.item()));
        }

        @Override
        public List<String> legend() {
            List<String> said = new ArrayList<>();
            for (Callout callout : callouts) {
                said.add(callout.number() + " " + Things.nameOf(callout.item()));
            }
            // Every callout is joined into one legend line, in the order given.
            return List.of(String.join(" \u00b7 ", said));
        }
    }

    /**
     * One of the things shown in a flow: a row of alternative items, a
     * tag's worth of them, a sprite, a key, a tab, a button or a strip of
     * sprites.
     */
    final class Node {
        private enum Kind {
            ITEMS, TAG, SPRITE, KEY, TAB, BUTTON, RAIL
        }

        private final Kind kind;
        private final List<String> ids;
        private final String sprite;
        private final String key;
        private final Supplier<String> keyName;

        private Join join = Join.ARROW;

        private Node(Kind kind, List<String> ids, String sprite, String key, Supplier<String> keyName) {
            this.kind = kind;
            this.ids = ids;
            this.sprite = sprite;
            this.key = key;
            this.keyName = keyName;
        }

        /** A strip of sprites, given as pairs of sprite and name key. */
        static Node rail(String... variantsAndKeys) {
            // The arguments alternate sprite, name key, sprite, name key and so on; an unpaired
            // last value is ignored by railCount().
            return new Node(Kind.RAIL, List.of(variantsAndKeys), null, null, null);
        }

        private int railCount() {
            return ids.size() / 2;
        }

        /** A row of alternative items, shown one at a time. */
        static Node item(String... ids) {
            return new Node(Kind.ITEMS, List.of(ids), null, null, null);
        }

        /** The three metals: iron, gold, netherite, each shown only if
         *  {@link Currency} gives it a worth. */
        static Node metals() {
            return new Node(Kind.ITEMS,
                    List.of("minecraft:iron_ingot", "minecraft:gold_ingot", "minecraft:netherite_ingot"), null,
                    "metal", null);
        }

        /** A tag's worth of alternative items. */
        static Node tag(String tag) {
            return new Node(Kind.TAG, List.of(tag), null, null, null);
        }

        /** A sprite, named by a lang key. */
        static Node sprite(String sprite, String key) {
            return new Node(Kind.SPRITE, List.of(), sprite, key, null);
        }

        /** A key drawn as a keycap, named by the supplier. */
        static Node key(Supplier<String> name) {
            return new Node(Kind.KEY, List.of(), null, null, name);
        }

        /** A tab: its sprite and its label, in a well. */
        static Node tab(String sprite, String key) {
            return new Node(Kind.TAB, List.of(), sprite, key, null);
        }

        /** A button labelled by a lang key. */
        static Node button(String key) {
            return new Node(Kind.BUTTON, List.of(), null, key, null);
        }

        /** Marks the connector leading into this node a {@link Join#PLUS}. */
        Node with() {
            join = Join.PLUS;
            return this;
        }

        private boolean pictured() {
            return kind == Kind.ITEMS || kind == Kind.TAG || kind == Kind.SPRITE || kind == Kind.RAIL;
        }

        private List<ItemStack> stacks() {
            List<ItemStack> stacks = new ArrayList<>();
            if (kind == Kind.TAG) {
                // A tag node stores its tag id as its only id; items in the tag are listed without
                // any worth filter.
                ResourceLocation id = ResourceLocation.m_135820_(ids.get(0));
                if (id != null) {
                    for (Holder<Item> holder
                            : BuiltInRegistries.f_257033_.m_206058_(TagKey.m_203882_(Registries.f_256913_, id))) {
                        stacks.add(new ItemStack(holder.m_203334_()));
                    }
                }
                return stacks;
            }
            for (String id : ids) {
                ResourceLocation key = ResourceLocation.m_135820_(id);
                if (key == null) {
                    continue;
                }
                // An item that is not in the registry is simply left out
                // of the row, and so is a metal without a worth.
                BuiltInRegistries.f_257033_.m_6612_(key).ifPresent(item -> {
                    if (!"metal".equals(this.key) || Currency.worthOf(item) > 0) {
                        stacks.add(new ItemStack(item));
                    }
                });
            }
            return stacks;
        }

        /** The item on show, changing every second. */
        private ItemStack shown() {
            List<ItemStack> stacks = stacks();
            if (stacks.isEmpty()) {
                return ItemStack.f_41583_;
            }
            // A one-second clock picks the item, so every call within the same second returns the
            // same stack. Because the list is rebuilt on each call, a list that changes size can
            // shift which item is shown.
            return stacks.get((int) ((Util.m_137550_() / 1000L) % stacks.size()));
        }

        /** Whether there is anything here to draw: item nodes need at
         *  least one existing item. */
        boolean available() {
            return switch (kind) {
                // An item or tag node with nothing in it makes the whole flow unavailable.
                case ITEMS, TAG -> !stacks().isEmpty();
                default -> true;
            };
        }

        /** The node's word: the item on show, the label, the key's name,
         *  or the names of a strip's sprites. */
        String name() {
            return switch (kind) {
                case ITEMS, TAG -> shown().m_41786_().getString();
                case SPRITE, TAB, BUTTON -> I18n.m_118938_(key);
                case KEY -> keyName.get();
                case RAIL -> {
                    List<String> names = new ArrayList<>();
                    for (int index = 0; index < railCount(); index++) {
                        names.add(I18n.m_118938_(ids.get(index * 2 + 1)));
                    }
                    yield String.join(" \u00b7 ", names);
                }
            };
        }

        /**
         * The node's word for the legend: {@link #name()}, but the first
         * item rather than the one currently on show.
         */
        String legendName() {
            if (kind != Kind.ITEMS && kind != Kind.TAG) {
                return name();
            }
            List<ItemStack> stacks = stacks();
            // A node with no existing items has an empty legend word, but it still takes its place
            // in the legend line.
            return stacks.isEmpty() ? "" : stacks.get(0).m_41786_().getString();
        }

        /** The node's width: a slot, a keycap, a tab or button with its
         *  label, or a strip of slots. */
        int width(Font font) {
            return switch (kind) {
                case ITEMS, TAG, SPRITE -> ICON;
                case TAB -> ICON + 3 + font.m_92895_(I18n.m_118938_(key)) + 6;
                case BUTTON -> font.m_92895_(I18n.m_118938_(key)) + 12;
                // Slots are spaced ICON + 1 apart with no gap after the last, plus 3 pixels of
                // well padding on each side. Three sprites come to 3 * 17 - 1 + 6 = 56.
                case RAIL -> railCount() * (ICON + 1) - 1 + 6;
                // A keycap is never narrower than a slot, however short the key's name.
                case KEY -> Math.max(ICON, font.m_92895_(keyName.get()) + 6 + 2);
            };
        }

        /** Draws the node into the cell {@link Flow} reserved for it, its
         *  words fitted to the cell. */
        void draw(Gfx graphics, Font font, Rect cell) {
            int textY = cell.y() + (cell.height() - 9) / 2 + 1;
            switch (kind) {
                case ITEMS, TAG -> graphics.item(shown(), cell.x(), cell.y());
                case SPRITE -> graphics.icon(sprite, cell.x(), cell.y());
                case KEY -> {
                    Skin.plate(graphics, cell);
                    Ui.fitted(graphics, font, keyName.get(), cell.x() + 3 + 1, textY,
                            cell.width() - 6 - 2, 0xfff2efe6);
                }
                case TAB -> {
                    Skin.well(graphics, cell);
                    graphics.icon(sprite, cell.x() + 3, cell.y());
                    int textX = cell.x() + 3 + ICON + 3;
                    Ui.fitted(graphics, font, I18n.m_118938_(key), textX, textY,
                            cell.right() - 3 - textX, 0xfff2efe6);
                }
                case BUTTON -> {
                    Skin.plate(graphics, cell, 0xff5a3a16, 0xff3e2810, 0xffe0842a);
                    Ui.fitted(graphics, font, I18n.m_118938_(key), cell.x() + 6, textY,
                            cell.width() - 12, 0xfff2efe6);
                }
                case RAIL -> {
                    Skin.well(graphics, cell);
                    for (int index = 0; index < railCount(); index++) {
                        graphics.icon(ids.get(index * 2), cell.x() + 3 + index * (ICON + 1), cell.y());
                    }
                }
            }
        }
    }

    /**
     * The mark drawn between two nodes of a {@link #flow}.
     */
    enum Join {
        /** An arrow. */
        ARROW,
        /** A plus. */
        PLUS
    }

    /**
     * Nodes laid in a line, joined by arrows or pluses, wrapping onto as
     * many rows as the box's width needs.
     */
    record Flow(List<Node> nodes) implements FigureArt {
        /** The seam between two nodes: wide enough for the mark. */
        private static final int JOINT = 13;

        private record Placed(Node node, Rect cell, int jointX) {
        }

        /**
         * Where every node falls within the box, wrapped by node: a node
         * never straddles a row. The first node has no joint.
         */
        private List<Placed> lay(Font font, Rect box) {
            List<Placed> placed = new ArrayList<>();
            int x = box.x();
            int y = box.y();
            for (int index = 0; index < nodes.size(); index++) {
                Node node = nodes.get(index);
                // A node is clipped to what a row can hold after its joint, so a node wider than
                // the box still gets a row to itself rather than pushing past the edge.
                int width = Math.min(box.width() - (index == 0 ? 0 : JOINT), node.width(font));
                int joint = index == 0 ? 0 : JOINT;
                // The first node never wraps, even when it is too wide; later nodes wrap together
                // with their joint, so the joint mark is drawn at the start of the new row.
                if (index > 0 && x + joint + width > box.right()) {
                    x = box.x();
                    // Rows are 22 pixels apart: a 16-pixel slot and a 6-pixel gap.
                    y += 22;
                }
                // The value -1 marks "no joint"; draw() tests for a value of zero or more. Joint
                // positions are never negative only while the box's x is not negative.
                int jointX = index == 0 ? -1 : x;
                x += joint;
                placed.add(new Placed(node, new Rect(x, y, width, ICON), jointX));
                x += width;
            }
            return placed;
        }

        @Override
        public int heightAt(Font font, int width) {
            // A flow is laid out in a zero-height box at the origin, so the last cell's bottom is
            // the full height. A flow with no nodes has a height of zero.
            List<Placed> placed = lay(font, new Rect(0, 0, width, 0));
            return placed.isEmpty() ? 0 : placed.get(placed.size() - 1).cell().bottom();
        }

        @Override
        public void draw(Gfx graphics, Font font, Rect box, int mouseX, int mouseY) {
            for (Placed placed : lay(font, box)) {
                Rect cell = placed.cell();
                if (placed.jointX() >= 0) {
                    int middle = cell.y() + ICON / 2;
                    if (placed.node().join == Join.PLUS) {
                        plus(graphics, placed.jointX() + JOINT / 2, middle, 0xffe0842a);
                    } else {
                        // The arrow is 7 pixels long, so this offset centres it within the
                        // 13-pixel seam.
                        arrow(graphics, placed.jointX() + (JOINT - 7) / 2, middle, 0xffe0842a);
                    }
                }
                placed.node().draw(graphics, font, cell);
                // Only pictured nodes offer a tooltip; keys, tabs and buttons already show their
                // words.
                if (placed.node().pictured() && cell.contains(mouseX, mouseY)) {
                    graphics.setTooltipForNextFrame(Component.m_237113_(placed.node().name()), mouseX, mouseY);
                }
            }
        }

        @Override
        public boolean available() {
            return nodes.stream().allMatch(Node::available);
        }

        @Override
        public List<String> legend() {
            List<String> said = new ArrayList<>();
            for (Node node : nodes) {
                if (node.pictured()) {
                    said.add(node.legendName());
                }
            }
            // Nothing pictured means nothing to name.
            return said.isEmpty() ? List.of() : List.of(String.join(" \u00b7 ", said));
        }
    }

    /** A right-pointing arrow with a visible shaft. */
    static void arrow(Gfx graphics, int x, int middle, int colour) {
        graphics.fill(x, middle - 1, x + 4, middle + 1, colour);
        graphics.fill(x + 4, middle - 3, x + 5, middle + 3, colour);
        graphics.fill(x + 5, middle - 2, x + 6, middle + 2, colour);
        graphics.fill(x + 6, middle - 1, x + 7, middle + 1, colour);
    }

    /** A cross for two things being gathered together. */
    static void plus(Gfx graphics, int centre, int middle, int colour) {
        graphics.fill(centre - 3, middle - 1, centre + 4, middle + 1, colour);
        graphics.fill(centre - 1, middle - 3, centre + 1, middle + 4, colour);
    }

    /** Whether an id names a registered item or block. */
    static boolean known(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // A block id with no matching item still counts as known.
        return key != null && (BuiltInRegistries.f_257033_.m_7804_(key)
                || BuiltInRegistries.f_256975_.m_7804_(key));
    }
}
