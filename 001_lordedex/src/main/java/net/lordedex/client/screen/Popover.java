/*
 * Shows a floating panel with a title, fact lines and item rows near an anchor point. draw
 * recomputes the plate and the hit rows on every call, so contains and itemAt answer for the last
 * drawn frame and report nothing before the first. step moves a keyboard focus through the items;
 * once it is set, mouse hover no longer lights rows. Items pair a label with a Runnable that
 * Popover itself never calls.
 */
package net.lordedex.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

final class Popover {
   private static final int NARROWEST = 120;
   private static final int WIDEST = 220;
   private static final int PAD = 6;
   private static final int ROW = 15;
   private final String title;
   private final List<String> facts;
   private final List<Popover.Item> items;
   private final int atX;
   private final int atY;
   private Rect plate;
   private final List<Rect> rows = new ArrayList<>();
   private int focus = -1;

   Popover(String title, List<String> facts, List<Popover.Item> items, int atX, int atY) {
      this.title = title;
      this.facts = List.copyOf(facts);
      this.items = List.copyOf(items);
      this.atX = atX;
      this.atY = atY;
   }

   private Rect layout(Font font, Rect bounds) {
      int wide = font.m_92895_(this.title);

      for(String fact : this.facts) {
         wide = Math.max(wide, font.m_92895_(fact));
      }

      for(Popover.Item item : this.items) {
         wide = Math.max(wide, font.m_92852_(item.label()));
      }

      // Width is the widest text plus 12 of padding, held between 120 and 220 and then to the
      // bounds: widest text 150 gives 162.
      int width = Math.max(120, Math.min(220, wide + 12));
      width = Math.min(width, bounds.width());
      int head = 15 + this.facts.size() * 10 + 6;
      // Two facts and three items give 15+20+6 = 41 for the head plus 1+45+3, so 90 in all.
      int height = head + (this.items.isEmpty() ? 0 : 1 + this.items.size() * 15 + 3);
      height = Math.min(height, bounds.height());
      // Opens left of or above the anchor when it would overflow, e.g. atX 300, width 162, right
      // edge 400 gives x 138; the clamp below keeps it inside bounds.
      int x = this.atX + width <= bounds.right() ? this.atX : this.atX - width;
      int y = this.atY + height <= bounds.bottom() ? this.atY : this.atY - height;
      x = Math.max(bounds.x(), Math.min(x, bounds.right() - width));
      y = Math.max(bounds.y(), Math.min(y, bounds.bottom() - height));
      return new Rect(x, y, width, height);
   }

   void draw(Gfx graphics, Font font, Rect bounds, int mouseX, int mouseY) {
      this.plate = this.layout(font, bounds);
      this.rows.clear();
      Skin.plate(graphics, this.plate);
      int inner = this.plate.width() - 12;
      int x = this.plate.x() + 6;
      int y = this.plate.y() + 6;
      Ui.fitted(graphics, font, this.title, x, y, inner, -856090, false);
      y += 10;

      for(String fact : this.facts) {
         Ui.fitted(graphics, font, fact, x, y, inner, -5856874, false);
         y += 10;
      }

      if (!this.items.isEmpty()) {
         y += 5;
         graphics.fill(this.plate.x() + 1, y, this.plate.right() - 1, y + 1, -14474464);
         y += 2;

         for(int index = 0; index < this.items.size(); ++index) {
            Rect row = new Rect(this.plate.x() + 1, y, this.plate.width() - 2, 15);
            // When the height was cut to fit the bounds, rows that would spill out are neither
            // drawn nor added, so rows may hold fewer entries than items; indices still match
            // because rows fill from 0.
            if (row.bottom() > this.plate.bottom()) {
               break;
            }

            this.rows.add(row);
            // A focused index wins; hover lights a row only while no focus is set.
            boolean lit = index == this.focus || this.focus < 0 && row.contains(mouseX, mouseY);
            if (lit) {
               graphics.fill(row.x(), row.y(), row.right(), row.bottom(), 870351914);
               graphics.fill(row.x(), row.y(), row.x() + 2, row.bottom(), -2063318);
            }

            Ui.fitted(graphics, font, this.items.get(index).label().getString(), x, row.y() + 3 + 1, inner, lit ? -609188 : -856090, false);
            y += 15;
         }

      }
   }

   boolean contains(double x, double y) {
      return this.plate != null && this.plate.contains(x, y);
   }

   Popover.Item itemAt(double x, double y) {
      for(int index = 0; index < this.rows.size(); ++index) {
         if (this.rows.get(index).contains(x, y)) {
            return this.items.get(index);
         }
      }

      return null;
   }

   void step(int delta) {
      if (!this.items.isEmpty()) {
         // The first step goes to the first item, or the last for a negative delta; later steps
         // wrap, so focus 0 with delta -1 over three items becomes 2.
         this.focus = this.focus < 0 ? (delta > 0 ? 0 : this.items.size() - 1) : Math.floorMod(this.focus + delta, this.items.size());
      }
   }

   Popover.Item focused() {
      return this.focus >= 0 && this.focus < this.items.size() ? this.items.get(this.focus) : null;
   }

   static record Item(Component label, Runnable run) {
   }
}
