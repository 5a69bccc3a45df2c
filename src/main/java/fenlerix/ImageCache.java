/*
 * Holds six bundled PNG images in a static array indexed by SOUND through SEARCH_3. They can be
 * loaded one per call, all at once or singly, then drawn whole or through a clip window, and
 * released. Step-by-step and bulk loading share one cursor, so a bulk load continues from wherever
 * step-by-step loading stopped.
 */
package fenlerix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache {
	/*---------------------------------------------------------------------------------------------------------------*
	 *	常量																													 *
	 *---------------------------------------------------------------------------------------------------------------*/
	public static final int SOUND = 0;
	public static final int DOT = 1;
	public static final int TITLE = 2;
	public static final int SEARCH_1 = 3;
	public static final int SEARCH_2 = 4;
	public static final int SEARCH_3 = 5;
	/**
	 * Serves as both the slot count and the end of the sequential cursor, and it equals the length
	 * of paths.
	 */
	public static final int EXTRA_IMAGE = 6;
	private final static String[] paths = { "/res/sound.png", "/res/dot.png",
			"/res/title.png", "/res/search1.png", "/res/search2.png",
			"/res/search3.png" };
	/*---------------------------------------------------------------------------------------------------------------*
	 *	变量																													 *
	 *---------------------------------------------------------------------------------------------------------------*/
	private static Image[] images = null;
	/**
	 * Next slot the sequential loaders will try; it only moves forward, and releaseAll does not
	 * reset it.
	 */
	private static int loadIndex = 0;

	static {
		images = new Image[EXTRA_IMAGE];
		loadIndex = 0;
	}

	private ImageCache() {
	}

	/*---------------------------------------------------------------------------------------------------------------*
	 *	外部接口																											 *
	 *---------------------------------------------------------------------------------------------------------------*/
	public static boolean loadNextImage() {
		// False means either the cursor is past the last slot or this slot failed, and in both
		// cases the cursor has advanced, so a failed slot is skipped rather than retried.
		if (loadIndex >= EXTRA_IMAGE) {
			return false;
		}
		try {
			images[loadIndex] = Image.createImage(paths[loadIndex]);
			loadIndex++;
			// A collection is requested after each decode so its garbage can be reclaimed before
			// the next load.
			Runtime.getRuntime().gc();
			return true;
		} catch (Exception e) {
			loadIndex++;
			return false;
		}
	}

	public static boolean loadAllImages() {
		boolean allLoaded = true;
		// Starts from the cursor, so slots already passed by loadNextImage are not retried; a
		// failure only clears the result flag and the loop goes on.
		for (int i = loadIndex; i < EXTRA_IMAGE; i++) {
			try {
				images[i] = Image.createImage(paths[i]);
			} catch (Exception e) {
				allLoaded = false;
			}
			loadIndex++;
			Runtime.getRuntime().gc();
		}
		return allLoaded;
	}

	public static void drawImage(int index, Graphics g, int x, int y, int anchor) {
		g.drawImage(images[index], x, y, anchor);
	}

	public static void drawImageClipped(int index, Graphics graphics, int x,
			int y, int imageX, int imageY, int width, int height, int anchor) {
		// The clip is replaced by the x,y,width,height rectangle and the image shifted so its point
		// imageX,imageY lands at x,y; e.g. imageX=16 with width=16 shows the second 16-px column.
		// The caller's clip is then restored.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, width, height);
		graphics.drawImage(images[index], x - imageX, y - imageY, anchor);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static boolean loadImage(int index) {
		// Ignores the cursor and fills only an empty slot; false means already loaded or failed.
		if (images[index] != null) {
			return false;
		}
		try {
			images[index] = Image.createImage(paths[index]);
			Runtime.getRuntime().gc();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void releaseImage(int index) {
		images[index] = null;
	}

	public static void releaseAll() {
		for (int i = 0; i < EXTRA_IMAGE; i++) {
			images[i] = null;
		}
	}
}
