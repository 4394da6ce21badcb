/*
 * Builds a labelled single-line input: the constructor takes a 9-pixel label row from the top of
 * the block and a 16-pixel well 3 pixels under it, and puts a Box in that well. The field draws no
 * caption itself; it exposes labelRow and labelKey for that. value, set, clear and number all go
 * through the Box, which keeps the whole hint, gives its superclass a clipped copy and paints its
 * own eased well under the inherited text.
 */
package net.lordedex.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class PolisField {
   private static final int TEXT_INSET = 5;

   private final Box box;
   private final Rect labelRow;
   private final String labelKey;

   public PolisField(Font font, Rect block, String labelKey, String hint) {
      this.labelKey = labelKey;
      this.labelRow = block.top(9);
      // For a block at y=100 the well spans y=112 to 128, leaving the 3-pixel gap under the label.
      Rect visual = new Rect(block.x(), block.y() + 9 + 3, block.width(), 16);
      this.box = new PolisField.Box(font, visual, hint);
   }

   public EditBox box() {
      return this.box;
   }

   public Rect labelRow() {
      return this.labelRow;
   }

   public String labelKey() {
      return this.labelKey;
   }

   public String value() {
      return this.box.m_94155_();
   }

   public void clear() {
      this.box.m_94144_("");
   }

   public void set(String value) {
      this.box.m_94144_(value == null ? "" : value);
   }

   public PolisField digits(int maxDigits) {
      this.box.m_94199_(maxDigits);
      // The filter rejects any string holding a non-digit character; an empty string passes, so
      // the field can still be cleared.
      this.box.m_94153_(value -> {
         for(int i = 0; i < value.length(); ++i) {
            if (!Character.isDigit(value.charAt(i))) {
               return false;
            }
         }

         return true;
      });
      return this;
   }

   public int number() {
      String raw = this.box.m_94155_().trim();
      if (raw.isEmpty()) {
         return 0;
      } else {
         try {
            return Integer.parseInt(raw);
         } catch (NumberFormatException tooLong) {
            return 0;
         }
      }
   }

   public boolean positive() {
      return this.number() > 0;
   }

   public static PolisField.Box bare(Font font, Rect visual, Component hint) {
      PolisField.Box box = new PolisField.Box(font, visual, null);
      if (hint != null) {
         box.m_257771_(hint);
      }

      return box;
   }

   public static final class Box extends EditBox {
      private final Rect visual;
      private final Anim.Value focus = new Anim.Value();
      private final Anim.Value hover = new Anim.Value();
      private String wholeHint = "";

      Box(Font font, Rect visual, String hint) {
         // The edit area is inset 5 pixels each side and is 8 pixels high, centred in the well: a
         // 16-high well at y=112 puts it at y=116.
         super(font, visual.x() + 5, visual.y() + (visual.height() - 8) / 2, visual.width() - 10, 8, Component.m_237113_(hint == null ? "" : hint));
         this.visual = visual;
         this.m_94182_(false);
         this.m_94199_(120);
         this.m_94202_(-856090);
         this.m_94205_(-7370113);
         if (hint != null) {
            this.m_257771_(Component.m_237113_(hint));
         }

      }

      public Rect visual() {
         return this.visual;
      }

      @Override
      public void m_257771_(Component hint) {
         // Keeps the whole hint for the empty-box draw path and gives the superclass only the copy
         // Ui.clip trims to the width from m_5711_.
         this.wholeHint = hint == null ? "" : hint.getString();
         super.m_257771_(Component.m_237113_(Ui.clip(Minecraft.m_91087_().f_91062_, this.wholeHint, this.m_5711_())));
      }

      @Override
      public void m_87963_(GuiGraphics raw, int mouseX, int mouseY, float partialTick) {
         Gfx graphics = new Gfx(raw, mouseX, mouseY);
         float lit = this.hover.toward(this.visual.contains(mouseX, mouseY) ? 1.0F : 0.0F, 55.0F);
         float focused = this.focus.toward(this.m_93696_() ? 1.0F : 0.0F, 55.0F);
         int fill = Skin.mix(-16250873, -16316665, focused * 0.6F);
         Skin.well(graphics, this.visual, fill, -15987701);
         if (lit > 0.01F || focused > 0.01F) {
            Skin.frame(graphics, this.visual, Skin.mix(-16448251, -10593196, Math.max(lit * 0.7F, focused)));
         }

         if (focused > 0.01F) {
            // The underline's alpha follows focus: at focused 0.5 it is round(127.5) = 128.
            graphics.fill(this.visual.x() + 1, this.visual.bottom() - 1, this.visual.right() - 1, this.visual.bottom(), Ui.withAlpha(-609188, Math.round(255.0F * focused)));
         }

         super.m_87963_(raw, mouseX, mouseY, partialTick);
         // Drawn after the superclass, so the full hint shows only while the box has no text and
         // m_93696_ is false.
         if (this.m_94155_().isEmpty() && !this.m_93696_()) {
            Ui.offerWhole(graphics, Minecraft.m_91087_().f_91062_, this.visual, this.wholeHint, this.m_5711_());
         }

      }

      // Hit testing covers the whole drawn well, not just the inset text area.
      protected boolean m_93680_(double mouseX, double mouseY) {
         return this.f_93623_ && this.f_93624_ && this.visual.contains(mouseX, mouseY);
      }

      public boolean m_5953_(double mouseX, double mouseY) {
         return this.f_93623_ && this.f_93624_ && this.visual.contains(mouseX, mouseY);
      }
   }
}
