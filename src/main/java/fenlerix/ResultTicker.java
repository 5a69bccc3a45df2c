/*
 * Shows a one-line strip over a tiled key-image background that scrolls through added word
 * entries. addEntry stores an entry and restarts a 500 ms one-shot Timer. Each tick calls
 * advanceTicker, which moves the text by one char and asks the listener to refresh, and paint
 * schedules the next tick whenever a timer exists, so scrolling continues paint by paint. Left
 * jumps to the next entry, right steps the scroll back, and select runs the current entry's
 * action. The listener, URL opener and action handler are dereferenced without null checks, so
 * they must be set before entries are added or keys are handled.
 */
package fenlerix;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultTicker {
	private Updatable listener;
	private TextCallback urlOpener;
	private KeyHandler actionHandler;
	private int left, top, width, height;
	private int scrollOffset = 0;
	private String text = "\u91d1\u5c71\u8bcd\u9738";
	private Font font;
	private Timer timer;
	private Vector entries;
	private int currentIndex = 0;
	private Image tileImage;
	private Image highlightImage;

	private static final short ACTION_1 = 1;
	private static final short ACTION_2 = 2;
	private static final short ACTION_3 = 3;
	private static final short ACTION_4 = 4;
	private static final short ACTION_5 = 5;
	private static final short ACTION_6 = 6;
	private static final short ACTION_7 = 7;
	private static final short ACTION_8 = 8;
	private static final short ACTION_9 = 9;

	ResultTicker(int x, int y, int w, int h) {
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
		this.font = Resources.smallFont;
		this.tileImage = Image.createImage(this.width, this.height);
		this.highlightImage = Image.createImage(this.width, this.height);

		// Tiles the key images across the whole width. The loop runs while i <= width, so the last
		// tile may overhang and be clipped.
		for (int i = 0; i <= this.width; i += Resources.keyImage.getWidth()) {
			this.tileImage.getGraphics().drawImage(Resources.keyImage, i, 0, Graphics.TOP | Graphics.LEFT);
			this.highlightImage.getGraphics().drawImage(Resources.keyDownImage, i, 0, Graphics.TOP | Graphics.LEFT);
		}

		this.entries = new Vector();
		this.timer = null;
	}

	public void paint(Graphics graphics) {
		graphics.setFont(this.font);
		graphics.setColor(0xffffff);
		graphics.drawImage(this.tileImage, this.left, this.top, Graphics.TOP | Graphics.LEFT);

		if (this.timer != null) {
			// While scrolling, the text is drawn left-aligned and the timer is replaced, so the
			// next tick comes 500 ms after this paint.
			graphics.drawString(this.text, this.left, this.top + (Resources.keyImage.getHeight() - this.font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			this.timer.cancel();
			this.timer = new Timer();
			this.timer.schedule(new TickerTask(this), 500L);
		} else {
			// The idle text is centred on x = width / 2.
			graphics.drawString(this.text, this.width / 2, this.top + (Resources.keyImage.getHeight() - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void handleKey(int key) {
		switch (key) {
		case Resources.KEY_LEFT:
			if (this.entries.size() > 0) {
				// Wraps around; with 3 entries, index 2 goes to 0.
				++this.currentIndex;
				this.currentIndex %= this.entries.size();
				this.scrollOffset = 0;
				this.advanceTicker();
			}
			break;
		default:
			break;
		case Resources.KEY_SELECT:
			if (this.entries.size() == 0) {
				// With no entries, select hands a fixed address to urlOpener.
				this.urlOpener.onText("http://wap.iciba.com");
			} else {
				WordEntry2 entry = (WordEntry2) this.entries.elementAt(this.currentIndex);
				this.performAction(entry.rank, entry.explanation);
			}
			break;
		case Resources.KEY_RIGHT:
			if (this.entries.size() > 0) {
				// advanceTicker adds 1, so right is a net step back of one char, floored at 0.
				this.scrollOffset -= 2;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}

				this.advanceTicker();
			}
		}

	}

	private void performAction(int type, String arg) {
		// Ranks 1 to 7 map to handler keys 0 to 6, rank 8 passes the explanation to the URL
		// opener, and any other rank does nothing.
		switch (type) {
		case 1:
			this.actionHandler.onKey(0);
			break;
		case 2:
			this.actionHandler.onKey(1);
			break;
		case 3:
			this.actionHandler.onKey(2);
			break;
		case 4:
			this.actionHandler.onKey(3);
			break;
		case 5:
			this.actionHandler.onKey(4);
			break;
		case 6:
			this.actionHandler.onKey(5);
			break;
		case 7:
			this.actionHandler.onKey(6);
			break;
		case 8:
			this.urlOpener.onText(arg);
		}

	}

	public void addEntry(int action, String word, String explanation) {
		this.entries.addElement(new WordEntry2(action, word, explanation));
		if (this.timer != null) {
			this.timer.cancel();
		}
		this.timer = new Timer();
		this.timer.schedule(new TickerTask(this), 500L);
	}

	public void setListener(Updatable updatable) {
		this.listener = updatable;
	}

	public void setUrlOpener(TextCallback textCallback) {
		this.urlOpener = textCallback;
	}

	public void setActionHandler(KeyHandler keyHandler) {
		this.actionHandler = keyHandler;
	}

	private void advanceTicker() {
		WordEntry2 entry = (WordEntry2) this.entries.elementAt(this.currentIndex);
		// Eleven leading spaces let the word slide in; for "cat" the padded length is 14, offsets
		// 1 to 13 show ever shorter tails, and 14 moves on to the next entry.
		String padded = "           " + entry.word;
		++this.scrollOffset;
		if (this.scrollOffset == padded.length()) {
			++this.currentIndex;
			this.currentIndex %= this.entries.size();
			this.scrollOffset = 0;
			entry = (WordEntry2) this.entries.elementAt(this.currentIndex);
			padded = "           " + entry.word;
		}

		this.text = padded.substring(this.scrollOffset, padded.length());
		this.listener.refresh();
	}

	/**
	 * A one-shot task run on the Timer thread that advances the ticker a single step.
	 */
	private static class TickerTask extends TimerTask {
		private final ResultTicker ticker;

		private TickerTask(ResultTicker ticker) {
			this.ticker = ticker;
		}

		public void run() {
			this.ticker.advanceTicker();
		}
	}
}
