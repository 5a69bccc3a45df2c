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
	public int visible;
	public int offset;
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

	public void setRange(int total, int visible) {
		this.total = total;
		this.visible = visible;
		this.offset = 0;
	}

	/**
	 * Ignored once visible reaches total; otherwise clamps the offset to 0..total-visible, so the
	 * thumb never runs past the end.
	 */
	public void setOffset(int offset) {
		if (this.visible >= this.total) {
			return;
		}
		this.offset = offset;
		if (this.offset < 0) {
			this.offset = 0;
		}
		if (this.offset > this.total - this.visible) {
			this.offset = this.total - this.visible;
		}
	}

	public void paint(Graphics g) {
		// Nothing is drawn when visible >= total; this also keeps total from being a zero divisor
		// below.
		if (this.visible >= this.total) {
			return;
		}
		// Scales to pixels, thumb at least 10 px, offset clamped to the track. Example: length
		// 100, total 50, visible 2, offset 48 gives thumb 4 raised to 10 and offset 96 cut to 90.
		int offset = this.offset * this.length / this.total;
		int thumb = this.length * this.visible / this.total;
		if (thumb < 10) {
			thumb = 10;
		}
		if (offset > this.length - thumb) {
			offset = this.length - thumb;
		}
		g.setColor(181, 215, 239);
		if (this.orientation == VERTICAL) {
			g.fillRect(this.x + 2, this.y, 4, this.length);
			g.setColor(41, 130, 194);
			g.fillRect(this.x + 2, this.y + offset, 4, thumb);
		} else if (this.orientation == HORIZONTAL) {
			g.fillRect(this.x, this.y + 2, this.length, 4);
			g.setColor(41, 130, 194);
			g.fillRect(this.x + offset, this.y + 2, thumb, 4);
		}
		// Leaves the colour black for whoever draws next.
		g.setColor(0, 0, 0);
	}
}
