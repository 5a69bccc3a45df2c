/*
 * Shows a splash image centred over a white upper half and a blue lower band, or "Waiting..." on
 * black if the image cannot load, then hands the display to the next screen. Any key or pointer
 * press switches at once; otherwise a timer started on each showing switches after delay
 * milliseconds.
 */
package fenlerix;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas2 extends Canvas {
	private Display display = null;
	private Displayable nextDisplayable = null;
	private Timer timer = new Timer();
	private Image image = null;
	private int width = 0;
	private int height = 0;

	private int delay = 0;

	public SplashCanvas2(Display display, Displayable nextDisplayable,
			String location, int delay) {
		// Screen size is read once here, so painting uses the size at construction.
		this.width = getWidth();
		this.height = getHeight();
		this.display = display;
		this.nextDisplayable = nextDisplayable;
		this.delay = delay;
		try {
			// A load failure only leaves image null, which selects the fallback branch in paint.
			this.image = Image.createImage(location);
		} catch (Exception exc) {
			System.out.println(exc.toString());
		}
		display.setCurrent(this);
	}

	protected void keyPressed(int keycode) {
		finish();
	}

	protected void paint(Graphics g) {
		if (this.image != null) {
			int imageWidth = this.image.getWidth();
			int left = (this.width - imageWidth) / 2;
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.width, this.height);
			g.setColor(255, 255, 255);
			// The image-wide column behind the picture is white above the middle and blue below
			// it.
			g.fillRect(left, 0, imageWidth, this.height / 2);
			g.setColor(31, 143, 230);
			g.fillRect(left, this.height / 2, imageWidth, this.height / 2);
			g.drawImage(this.image, this.width / 2, this.height / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			g.setColor(255, 255, 255);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);
			g.setColor(255, 255, 255);
			g.drawString("Waiting...", this.width / 2, this.height / 2,
					Graphics.BOTTOM | Graphics.HCENTER);
		}

	}

	protected void pointerPressed(int x, int y) {
		finish();
	}

	protected void showNotify() {
		// A new task is scheduled every time the canvas is shown.
		timer.schedule(new ReturnTask(this), delay);
	}

	private void finish() {
		// Cancelling also drops the pending task, so the timer cannot switch screens again after a
		// key press.
		timer.cancel();
		timer = new Timer(); // for the next showing, after a resume
		display.setCurrent(nextDisplayable);
	}

	private static class ReturnTask extends TimerTask {
		private final SplashCanvas2 canvas;

		private ReturnTask(SplashCanvas2 canvas) {
			this.canvas = canvas;
		}

		public void run() {
			canvas.finish();
		}
	}
}
