/*
 * Shows StorageQuota's current free-space figure centred on a white screen; key '1' redraws it,
 * and any other key goes back through FenleRix.instance.returnToQuery.
 */
package fenlerix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas {

    public void keyPressed(int keyCode) {
        if (keyCode == '1') {
            repaint();
            // serviceRepaints makes the queued paint finish before keyPressed returns, so the
            // number shown is the value at the time of the key press.
            serviceRepaints();
        } else {
            FenleRix.instance.returnToQuery();
        }
    }

    /**
     * Clears the screen; the bottom edge of the text sits at mid-height.
     */
    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(String.valueOf(StorageQuota.instance.freeSpace),
                getWidth()/2, getHeight()/2,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

}
