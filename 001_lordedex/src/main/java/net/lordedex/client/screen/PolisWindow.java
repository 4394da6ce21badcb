/*
 * Routes m_6050_'s pointer position and amount to the inherited wheel method and returns its
 * answer.
 */
package net.lordedex.client.screen;

public final class PolisWindow extends PolisScreen {
   public PolisWindow() {
   }

   public boolean m_6050_(double mouseX, double mouseY, double amount) {
      return this.wheel(mouseX, mouseY, amount);
   }
}
