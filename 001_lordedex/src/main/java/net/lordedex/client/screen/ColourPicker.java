package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * The colour entry's body: a swatchbook of presets, a saturation × value
 * plane, a hue strip, a preview, and a hex field. Value in, value out through
 * {@link #colour()}.
 *
 * <p>The HSV conversion is hand-rolled. Arrows step the plane, up/down step
 * the hue.
 */
public final class ColourPicker {

    /** One named colour. */
    public record Preset(int colour, String nameKey) {}

    /** The swatchbook, in display order; the first entry (0) stands for the default. */
    public static final List<Preset> PRESETS = List.of(
            new Preset(0x000000, "polis.ui.colour_default"),
            new Preset(0xFFFFE14D, "polis.ui.colour_yellow"),
            new Preset(0xFFFF8C1A, "polis.ui.colour_orange"),
            new Preset(0xFFFF4D4D, "polis.ui.colour_red"),
            new Preset(0xFFFF66CC, "polis.ui.colour_pink"),
            new Preset(0xFFA066FF, "polis.ui.colour_violet"),
            new Preset(0xFF4D8CFF, "polis.ui.colour_blue"),
            new Preset(0xFF33DDEE, "polis.ui.colour_cyan"),
            new Preset(0xFF66DD44, "polis.ui.colour_green"),
            new Preset(0xFF9C6B3C, "polis.ui.colour_brown"),
            new Preset(0xFF8A8A8A, "polis.ui.colour_grey"),
            new Preset(0xFF1A1A1A, "polis.ui.colour_black"));

    private static final int SWATCH = 14;
    private static final int STRIP_W = 10;
    private static final int SIDE_W = 60;
    private static final int FREE_H = 40;
    /** One keyboard nudge, as a fraction of the axis. */
    private static final float STEP = 0.05f;
    /** One hue nudge, in degrees. */
    private static final float HUE_STEP = 5;

    private int colour;
    /** Kept separately because hue is undefined at grey, and a slider must not jump there. */
    private float hue;
    private float saturation;
    private float value;
    private Runnable onChange = () -> {};

    /** Starts at the given colour. */
    public ColourPicker(int start) {
        pick(start);
    }

    /** Run after every change of colour. */
    public void onChange(Runnable listener) {
        this.onChange = listener;
    }

    /** The picked colour, alpha forced opaque. Zero is reserved for "unset". */
    public int colour() {
        return colour;
    }

    /** The colour as painted: a fixed light shade stands in for the default (0). */
    public int shown() {
        return colour == 0 ? 0xFFF2EFE6 : colour;
    }

    /** The shown colour as {@code #RRGGBB}. */
    public String hex() {
        return String.format(Locale.ROOT, "#%06X", shown() & 0xFFFFFF);
    }

    /**
     * Select by raw value. Opaque alpha is forced; 0 stays 0. The hue is kept
     * when the new colour has no saturation.
     */
    public void pick(int wanted) {
        // Zero is kept as zero so the default preset stays distinguishable from every real colour,
        // which all carry an opaque alpha byte.
        colour = wanted == 0 ? 0 : 0xFF000000 | wanted;
        // The plane and strip are derived from the shown colour, so picking the default (0) puts
        // the thumb at the light fill's position rather than at black.
        float[] hsv = toHsv(shown());
        // A grey or black input gives saturation 0 and a meaningless hue of 0; keeping the old hue
        // stops the strip and the plane's tint from snapping to red.
        if (hsv[1] > 0) {
            hue = hsv[0];
        }
        saturation = hsv[1];
        value = hsv[2];
        // Listeners run on every pick, including the one made by the constructor, while the
        // listener is still the no-op default.
        onChange.run();
    }

    /** Move within the plane and hue. Clamps; re-derives the colour. */
    private void set(float hue, float saturation, float value) {
        // Clamping hue to 0..360 means an up-nudge below 0 stops at 0 rather than wrapping round
        // to 355.
        this.hue = Mth.m_14036_(hue, 0, 360);
        this.saturation = Mth.m_14036_(saturation, 0, 1);
        this.value = Mth.m_14036_(value, 0, 1);
        // A change made here always yields an opaque non-zero colour, so dragging or nudging never
        // lands back on the default, even at pure black.
        colour = 0xFF000000 | fromHsv(this.hue, this.saturation, this.value);
        onChange.run();
    }

    /** Where everything goes at a given width — swatches, the strip, the preview, the height to claim. */
    public record Plan(List<Rect> swatches, Rect plane, Rect strip, Rect preview, Rect hex, int height) {}

    public static Plan plan(int x, int y, int width) {
        int count = PRESETS.size();
        // Each swatch takes SWATCH plus a 3 px gap; adding 3 to the width forgives the last gap.
        // At width 100: (103)/17 = 6 columns, so 12 presets make 2 rows.
        int cols = Mth.m_14045_((width + 3) / (SWATCH + 3), 1, count);
        // Ceiling division: 12 presets in 5 columns give 3 rows.
        int rows = (count + cols - 1) / cols;
        List<Rect> swatches = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            swatches.add(new Rect(x + (i % cols) * (SWATCH + 3), y + (i / cols) * (SWATCH + 3), SWATCH, SWATCH));
        }
        // The last row's trailing 3 px gap is dropped, then 6 px of space is added before the
        // picker row.
        int pickerY = y + (rows * (SWATCH + 3)) - 3 + 6;
        int sideX = x + width - SIDE_W;
        Rect strip = new Rect(sideX - 6 - STRIP_W, pickerY, STRIP_W, FREE_H);
        // The plane takes whatever is left of the strip, but never less than one swatch width, so
        // on narrow widths it can run under the strip.
        Rect plane = new Rect(x, pickerY, Math.max(SWATCH, strip.x() - 6 - x), FREE_H);
        Rect preview = new Rect(sideX, pickerY, SIDE_W, 21);
        // The hex field sits flush with the bottom of the picker row, under the preview.
        Rect hex = new Rect(sideX, pickerY + FREE_H - 16, SIDE_W, 16);
        // Height is measured from y, so it is independent of the origin; height(width) relies on
        // that by planning at 0,0.
        return new Plan(swatches, plane, strip, preview, hex, pickerY + FREE_H - y);
    }

    /** The height the picker claims at a given width. */
    public static int height(int width) {
        return plan(0, 0, width).height();
    }

    /** Add the picker's widgets into the host: swatches, the plane, the strip. */
    public void compose(Plan plan, Consumer<AbstractWidget> add) {
        // Swatch rectangles and presets are matched by index, so the plan must have been made with
        // the same PRESETS list.
        for (int i = 0; i < PRESETS.size(); i++) {
            add.accept(new Swatch(plan.swatches().get(i), PRESETS.get(i)));
        }
        add.accept(new Plane(plan.plane()));
        add.accept(new Strip(plan.strip()));
    }

    /** Limits the box to a hex colour: an optional '#' and up to six hex digits. */
    public static void hexOnly(EditBox box) {
        // Seven characters: the optional '#' plus six digits.
        box.m_94199_(7);
        box.m_94153_(text -> text.matches("#?[0-9A-Fa-f]{0,6}"));
    }

    /** Parses {@code #RRGGBB} or {@code RRGGBB} to an opaque colour; 0, never opaque, when it is not six hex digits. */
    public static int parseHex(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        // Partial input such as "#FFF" is refused rather than expanded, so the box can hold
        // in-progress text without changing the colour.
        if (digits.length() != 6) return 0;
        try {
            // Six hex digits always fit in 24 bits, so the parse cannot overflow; the catch covers
            // non-hex characters when the box filter was not used.
            return 0xFF000000 | Integer.parseInt(digits, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Paints the shown colour as a chip in a well. */
    public void drawPreview(Gfx graphics, Rect at) {
        Skin.well(graphics, at);
        Rect chip = at.inset(2);
        graphics.fill(chip.x(), chip.y(), chip.right(), chip.bottom(), shown());
        // The chip must not read as the well it sits in: near-black gets a hairline.
        if (dark(shown())) {
            Skin.frame(graphics, chip, Ui.withAlpha(0xFFF2EFE6, 0x60));
        }
    }

    /** WCAG relative luminance of an opaque colour. */
    public static double luminance(int colour) {
        return 0.2126 * channel(colour >> 16) + 0.7152 * channel(colour >> 8) + 0.0722 * channel(colour);
    }

    private static double channel(int packed) {
        double c = (packed & 0xFF) / 255.0;
        // sRGB to linear: small values are divided by 12.92, the rest raised by the 2.4 gamma
        // curve. Mid grey 0x80 gives about 0.216.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** Whether the colour is near black (luminance under 0.08). */
    public static boolean dark(int colour) {
        return luminance(colour) < 0.08;
    }

    /** A light variant of {@code colour}: itself, or successive 10% whitenings until its luminance reaches 0.4. */
    public static int readable(int colour) {
        int ink = 0xFF000000 | colour;
        // Whitening always starts from the original colour, 10% more per step; at step 10 the
        // result is pure white, so the loop always ends readable.
        for (int step = 1; step <= 10 && luminance(ink) < 0.4; step++) {
            ink = Skin.mix(0xFF000000 | colour, 0xFFFFFFFF, step / 10f);
        }
        return ink;
    }

    /** Hue 0–360, saturation/value 0–1 → packed RGB. Pure. */
    static int fromHsv(float hue, float saturation, float value) {
        // Hue 360 wraps to 0 here, so the bottom of the strip paints the same red as the top.
        float h = (hue % 360) / 60;
        // Sectors 0..4 are named; 5 and anything else fall through to the default (magenta to red)
        // case.
        int sector = (int) Math.floor(h);
        float f = h - sector;
        float p = value * (1 - saturation);
        float q = value * (1 - saturation * f);
        float t = value * (1 - saturation * (1 - f));
        float[] rgb = switch (sector) {
            case 0 -> new float[] {value, t, p};
            case 1 -> new float[] {q, value, p};
            case 2 -> new float[] {p, value, t};
            case 3 -> new float[] {p, q, value};
            case 4 -> new float[] {t, p, value};
            default -> new float[] {value, p, q};
        };
        // Alpha is not set; callers OR in 0xFF000000 themselves.
        return (Math.round(rgb[0] * 255) << 16) | (Math.round(rgb[1] * 255) << 8) | Math.round(rgb[2] * 255);
    }

    /** Packed RGB → hue/saturation/value. */
    static float[] toHsv(int colour) {
        float r = ((colour >> 16) & 0xFF) / 255.0f;
        float g = ((colour >> 8) & 0xFF) / 255.0f;
        float b = (colour & 0xFF) / 255.0f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        float h;
        if (delta == 0) {
            h = 0;
        } else if (max == r) {
            // The modulo wraps hues between magenta and red; a negative result is mended by the
            // +360 below.
            h = 60 * (((g - b) / delta) % 6);
        } else if (max == g) {
            h = 60 * (((b - r) / delta) + 2);
        } else {
            h = 60 * (((r - g) / delta) + 4);
        }
        if (h < 0) h += 360;
        // Black has max 0, so saturation is defined as 0 there instead of dividing by zero.
        return new float[] {h, max == 0 ? 0 : delta / max, max};
    }

    /** Shared mouse/keyboard/draw skeleton for the three focusable parts. */
    private abstract static class Part extends AbstractWidget {
        private final Anim.Value focus = new Anim.Value();

        Part(Rect at, Component label) {
            super(at.x(), at.y(), at.width(), at.height(), label);
        }

        Rect rect() {
            return new Rect(m_252754_(), m_252907_(), m_5711_(), m_93694_());
        }

        /** The hover tooltip and usage narration. */
        abstract Component hint();

        abstract void paint(Gfx graphics);

        @Override
        protected void m_87963_(GuiGraphics raw, int mouseX, int mouseY, float partial) {
            Gfx graphics = new Gfx(raw, mouseX, mouseY);
            paint(graphics);
            Rect rect = rect();
            // The focus ring fades toward 1 while focused and 0 otherwise, so its strength is
            // animated rather than switched.
            float shown = focus.toward(m_93696_() ? 1 : 0, 55);
            Skin.focusRing(graphics, new Rect(rect.x() - 2, rect.y() - 2, rect.width() + 4, rect.height() + 4), shown);
            if (m_274382_()) {
                graphics.setTooltipForNextFrame(m_6035_(), hint(), rect.right(), rect.bottom());
            }
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            output.m_169146_(NarratedElementType.TITLE, m_6035_());
            Component hint = hint();
            if (hint != null) {
                output.m_169146_(NarratedElementType.USAGE, hint);
            }
        }
    }

    /** One preset: a fill, a frame while hovered or chosen, a hex tooltip. */
    private final class Swatch extends Part {
        private final Preset preset;

        Swatch(Rect at, Preset preset) {
            super(at, Component.m_237115_(preset.nameKey()));
            this.preset = preset;
        }

        private int shown() {
            return preset.colour() == 0 ? 0xFFF2EFE6 : preset.colour();
        }

        @Override
        Component hint() {
            return Component.m_237113_(String.format(Locale.ROOT, "#%06X", shown() & 0xFFFFFF));
        }

        @Override
        void paint(Gfx graphics) {
            Rect rect = rect();
            // Compares against the stored colour, so the default swatch is chosen only when the
            // value is exactly 0, not when it matches the light fill.
            boolean chosen = colour == preset.colour();
            Skin.well(graphics, rect);
            Rect chip = rect.inset(2);
            graphics.fill(chip.x(), chip.y(), chip.right(), chip.bottom(), shown());
            // The chip must not read as the well it sits in: near-black gets a hairline.
            if (dark(shown())) {
                Skin.frame(graphics, chip, Ui.withAlpha(0xFFF2EFE6, 0x60));
            }
            if (chosen) {
                Skin.frame(graphics, rect, 0xFFF6B45C);
            } else if (m_274382_()) {
                Skin.frame(graphics, rect, 0xFF5E5C54);
            }
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            pick(preset.colour());
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            if (m_93696_() && keyCode == GLFW.GLFW_KEY_SPACE) {
                pick(preset.colour());
                return true;
            }
            return false;
        }
    }

    /** Saturation across, value down, drawn column by column. */
    private final class Plane extends Part {
        Plane(Rect at) {
            super(at, Component.m_237115_("polis.ui.colour_plane"));
        }

        @Override
        Component hint() {
            return Component.m_237115_("polis.ui.colour_plane_tip");
        }

        @Override
        void paint(Gfx graphics) {
            Rect rect = rect();
            Skin.frame(graphics, rect, 0xFF050505);
            Rect inside = rect.inset(1);
            // One gradient slice per column of the plane: saturation ramps across, value darkens down.
            int last = Math.max(1, inside.width() - 1);
            for (int column = 0; column < inside.width(); column++) {
                int top = 0xFF000000 | fromHsv(hue, (float) column / last, 1);
                graphics.gradient(inside.x() + column, inside.y(), inside.x() + column + 1, inside.bottom(), top, 0xFF000000);
            }
            int x = inside.x() + Math.round(saturation * last);
            int y = inside.y() + Math.round((1 - value) * Math.max(1, inside.height() - 1));
            // A white ring around a black one: the thumb stays visible anywhere on the plane.
            graphics.outline(x - 3, y - 3, 7, 7, 0xFFFFFFFF);
            graphics.outline(x - 2, y - 2, 5, 5, 0xFF000000);
        }

        private void at(double mouseX, double mouseY) {
            Rect inside = rect().inset(1);
            // Out-of-range pointer positions during a drag are clamped by set, so the thumb pins
            // at the edge.
            float across = (float) ((mouseX - inside.x()) / Math.max(1, inside.width() - 1));
            float down = (float) ((mouseY - inside.y()) / Math.max(1, inside.height() - 1));
            set(hue, across, 1 - down);
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            at(mouseX, mouseY);
        }

        @Override
        protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
            at(mouseX, mouseY);
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            if (!m_93696_()) return false;
            switch (keyCode) {
                case GLFW.GLFW_KEY_LEFT -> set(hue, saturation - STEP, value);
                case GLFW.GLFW_KEY_RIGHT -> set(hue, saturation + STEP, value);
                case GLFW.GLFW_KEY_UP -> set(hue, saturation, value + STEP);
                case GLFW.GLFW_KEY_DOWN -> set(hue, saturation, value - STEP);
                default -> {
                    return false;
                }
            }
            return true;
        }

        // No click sound.
        @Override
        public void m_7435_(SoundManager manager) {}
    }

    /** The hue bar, on the same gradient machinery as the plane. */
    private final class Strip extends Part {
        Strip(Rect at) {
            super(at, Component.m_237115_("polis.ui.colour_hue"));
        }

        @Override
        Component hint() {
            return Component.m_237115_("polis.ui.colour_hue_tip");
        }

        @Override
        void paint(Gfx graphics) {
            Rect rect = rect();
            Skin.frame(graphics, rect, 0xFF050505);
            Rect inside = rect.inset(1);
            // Six hue bands, one per 60°, each a two-colour gradient between pure hues.
            for (int band = 0; band < 6; band++) {
                int from = inside.y() + inside.height() * band / 6;
                int to = inside.y() + inside.height() * (band + 1) / 6;
                graphics.gradient(inside.x(), from, inside.right(), to,
                        0xFF000000 | fromHsv(band * 60, 1, 1), 0xFF000000 | fromHsv((band + 1) * 60, 1, 1));
            }
            // Uses the same height-minus-one scale as the mouse mapping, so a click lands the
            // marker under the pointer.
            int y = inside.y() + Math.round(hue / 360 * Math.max(1, inside.height() - 1));
            // A three-pixel black bar under a one-pixel white line keeps the marker visible over
            // every hue.
            graphics.fill(rect.x() - 1, y - 1, rect.right() + 1, y + 2, 0xFF000000);
            graphics.fill(rect.x() - 1, y, rect.right() + 1, y + 1, 0xFFFFFFFF);
        }

        private void at(double mouseY) {
            Rect inside = rect().inset(1);
            float down = (float) ((mouseY - inside.y()) / Math.max(1, inside.height() - 1));
            set(Mth.m_14036_(down, 0, 1) * 360, saturation, value);
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            at(mouseY);
        }

        @Override
        protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
            at(mouseY);
        }

        @Override
        public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
            if (!m_93696_()) return false;
            switch (keyCode) {
                // Down raises the hue because the strip runs from 0° at the top to 360° at the
                // bottom.
                case GLFW.GLFW_KEY_DOWN -> set(hue + HUE_STEP, saturation, value);
                case GLFW.GLFW_KEY_UP -> set(hue - HUE_STEP, saturation, value);
                default -> {
                    return false;
                }
            }
            return true;
        }

        // No click sound.
        @Override
        public void m_7435_(SoundManager manager) {}
    }
}
