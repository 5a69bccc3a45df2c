/*
 * Shows a full-screen splash with the logo and a moving progress bar, then switches to the given
 * screen. A timer raises frame every 100 ms and asks for a repaint. Once paint sees frame at 15 or
 * more, it cancels the timer and sets returnScreen as current, so the splash lasts about 1.5 s.
 * The Resources images must be loaded before construction.
 */
package fenlerix;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class SplashScreen {
    private Display display = null;
    private SplashCanvas splash = null;
    private Displayable returnScreen = null;
    private Timer timer = new Timer();
    private int frame = 0;
    int width = 0;
    int height = 0;

    SplashScreen(Display display, Displayable returnScreen) {
        this.display = display;
        this.returnScreen = returnScreen; // 加载完毕后显示的下一屏
        splash = new SplashCanvas(this);

        splash.setFullScreenMode(true);

        width = splash.getWidth();
        height = splash.getHeight();

        display.setCurrent(splash);
        // The first tick comes after 1 ms, then one every 100 ms.
        timer.schedule(new FrameTask(this), 1, 100);
    }

    /**
     * Called from paint. Cancelling stops further frame ticks before the display changes.
     */
    private void finish() {
        timer.cancel();
        display.setCurrent(returnScreen);
    }

    private static class FrameTask extends TimerTask {
        private final SplashScreen outer;

        private FrameTask(SplashScreen outer) {
            this.outer = outer;
        }

        public void run() {
            outer.frame++;
            outer.splash.repaint();
        }
    }

    static class SplashCanvas extends Canvas {

        StringBuffer buffer;
        SplashScreen owner = null;

        public SplashCanvas(SplashScreen owner) {
            this.owner = owner;
            buffer = null;
        }

        protected void paint(Graphics g) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);

            if (owner.frame < 15) {
                // The bits start one bit width in from the bar's left edge.
                int endX = (owner.width - Resources.barImage.getWidth()) / 2 + Resources.barBitImage.getWidth();
                g.drawImage(Resources.logoImage, owner.width / 2, owner.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                // The bar and its bits share one fixed vertical centre that does not depend on the
                // screen height.
                g.drawImage(Resources.barImage, owner.width / 2, 230 - 33, Graphics.HCENTER | Graphics.VCENTER);
                int rel = 0;
                int max = 0;
                // Picks the range of bit slots [rel, max) to draw. While frame is below 15, frame
                // 3 draws slots 0 to 2. Frame 8 draws slots 3 to 7, a five-slot window sliding
                // right. Frame 13 draws slots 8 to 11, capped at 12.
                if (owner.frame % 17 <= 5) {
                    rel = 0;
                    max = owner.frame % 17;
                } else if (owner.frame % 17 <= 12) {
                    rel = owner.frame % 17 - 5;
                    max = owner.frame % 17;
                } else {
                    rel = owner.frame % 17 - 5;
                    max = 12;
                }
                for (int i = rel; i < max; i++) {
                    g.drawImage(Resources.barBitImage, endX + i * Resources.barBitImage.getWidth(), 230 - 33, Graphics.LEFT | Graphics.VCENTER);
                }
            } else {
                owner.finish();
            }
        }
    }
}
