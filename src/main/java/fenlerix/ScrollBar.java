/*
 * Draws a vertical scroll indicator 4 pixels inside the given edges: up and down arrow images at
 * the ends, a grey track between them, and a thumb placed at position/max along the track.
 */
package fenlerix;

import javax.microedition.lcdui.Graphics;

public class ScrollBar
{
	private int left, top, bottom;
	private int position, max;
	
	public ScrollBar (int left, int top, int bottom)
	{
		this.left = left - 4;
		this.top = top + 4;
		this.bottom = bottom - 4;
	}
	
	public void setProgress (int position, int max)
	{
		this.position = position;
		this.max = max;
	}
	
	public void paint (Graphics g)
	{
		// Ensure that the roller will not coincide with the roll up/down bar.
		int rollTop = top + Resources.rollUpImage.getHeight() + 2;
		int rollBottom = bottom - Resources.rollUpImage.getHeight() - 2;
		g.drawImage(Resources.rollUpImage, left, top, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xd8d8d8);
		g.drawLine(left, rollTop, left, rollBottom);
		// The thumb offset is the free track length times position / max; a 100-pixel track with a
		// 10-pixel thumb at 3 of 9 sits 30 pixels down.
		g.drawImage(Resources.rollImage, left,
			rollTop + (rollBottom - rollTop - Resources.rollImage.getHeight()) * position / max,
			Graphics.TOP | Graphics.HCENTER);
		g.drawImage(Resources.rollDownImage, left, bottom,
		            Graphics.BOTTOM | Graphics.HCENTER);
	}
}
