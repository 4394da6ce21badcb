/*
 * Places and paints a 14-pixel price tag 6 pixels in from a line's right edge, vertically centred;
 * live and lit choose its alpha levels and text colour.
 */
package net.lordedex.client.screen;

import net.minecraft.client.gui.Font;

final class PricePlate {
   static final int HEIGHT = 14;

   private PricePlate() {
   }

   static Rect place(Font font, Rect line, String label) {
      // Button width capped at a third of the line, the cap never below 40: a 90-wide line allows
      // 40.
      int width = Math.min(Ui.buttonWidth(font, label), Math.max(40, line.width() / 3));
      return new Rect(line.right() - width - 6, line.y() + (line.height() - 14) / 2, width, 14);
   }

   static void draw(Gfx graphics, Font font, Rect plate, String label, int tone, boolean live, boolean lit) {
      Skin.plate(graphics, plate, Ui.withAlpha(tone, live ? (lit ? 76 : 42) : 20), Ui.withAlpha(tone, live ? (lit ? 48 : 24) : 12), Ui.withAlpha(tone, live ? (lit ? 170 : 102) : 51));
      int room = Math.max(0, plate.width() - 6);
      int width = Math.min(font.m_92895_(label), room);
      Ui.fitted(graphics, font, label, plate.x() + (plate.width() - width) / 2, plate.y() + 3, room, !live ? -7370113 : (lit ? -856090 : tone));
   }
}
