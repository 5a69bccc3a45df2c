package fenlerix;

import javax.microedition.lcdui.Graphics;

/**
 * 类: ProgressBar 描述:进度条组件
 */
public class ProgressBar {
	/*---------------------------------------------------------------------------------------------------------------*
	 *	常量																												 *
	 *---------------------------------------------------------------------------------------------------------------*/
	public final static int HORIZONTAL = 0;
	public final static int VERTICAL = 1;
	public final static int DEFAULT_SIZE = 8;
	/*---------------------------------------------------------------------------------------------------------------*
	 *	变量																												 *
	 *---------------------------------------------------------------------------------------------------------------*/
	public int total;
	public int done;
	public int fill;
	public int orientation;
	public int x;
	public int y;
	public int length;

	/*---------------------------------------------------------------------------------------------------------------*
	 *	外部接口																										 *
	 *---------------------------------------------------------------------------------------------------------------*/
	/**
	 * @param orientation
	 *            0 or 1
	 */
	public ProgressBar(int orientation, int x, int y, int length) {
		this.orientation = orientation;
		this.x = x;
		this.y = y;
		this.length = length;
	}

	public void setRange(int total, int done) {
		this.total = total;
		this.done = done;
		this.fill = 0;
	}

	/**
	 * Ignored once done reaches total; otherwise clamps the offset to 0..total-done, so the thumb
	 * never runs past the end.
	 */
	public void setFill(int i) {
		if (this.done >= this.total) {
			return;
		}
		this.fill = i;
		if (this.fill < 0) {
			this.fill = 0;
		}
		if (this.fill > this.total - this.done) {
			this.fill = this.total - this.done;
		}
	}

	public void paint(Graphics g) {
		// Nothing is drawn when done >= total; this also keeps total from being a zero divisor
		// below.
		if (this.done >= this.total) {
			return;
		}
		// Scales to pixels, thumb at least 10 px, offset clamped to the track. Example: length
		// 100, total 50, done 2, fill 48 gives thumb 4 raised to 10 and offset 96 cut to 90.
		int fill = this.fill * this.length / this.total;
		int done = this.length * this.done / this.total;
		if (done < 10) {
			done = 10;
		}
		if (fill > this.length - done) {
			fill = this.length - done;
		}
		g.setColor(181, 215, 239);
		if (this.orientation == VERTICAL) {
			g.fillRect(this.x + 2, this.y, 4, this.length);
			g.setColor(41, 130, 194);
			g.fillRect(this.x + 2, this.y + fill, 4, done);
		} else if (this.orientation == HORIZONTAL) {
			g.fillRect(this.x, this.y + 2, this.length, 4);
			g.setColor(41, 130, 194);
			g.fillRect(this.x + fill, this.y + 2, done, 4);
		}
		// Leaves the colour black for whoever draws next.
		g.setColor(0, 0, 0);
	}
}
