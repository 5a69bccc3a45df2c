/*
 * Pairs a per-step tick with painting onto a MIDP Graphics context.
 */
package fenlerix;

import javax.microedition.lcdui.Graphics;

public interface Drawable
{
   void tick();
   void paint(Graphics g);
}
