/*
 * Shows a text box over the screen. setText splits the string into lines that fit the text area,
 * and paint draws the current page of lines plus a back button, an optional confirm button and
 * scroll markers. lineStarts holds each line's start offset followed by a final entry equal to the
 * text length, so line k spans entries k to k+1 and the line count is size minus one. The listener
 * must be set before setText, which calls refresh; isConfirmed waits until a key closes the box
 * through clear.
 */
package fenlerix;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 显示文本的对话框
 */
public class TextDialog 
{
	private int pageStart;    // 本页第一行
	private Font font;
	// 显示控件的外框左上角坐标
	private int left, top;
	// 显示控件的外框长宽
	private int width, height;
	// 用于显示字串的小矩形
	private int textLeft, textTop;
	private int textWidth, textHeight;
	private int linesPerPage;
	// 缓冲显示的字符
	private char[] chars = null;
	// 每行开始字符串索引
	private Vector /* Integer */ lineStarts;
	// 是否显示文本内容
	private volatile boolean active = false;
	// 是否以确认键结束对话框
	private boolean confirmed = false;
	private boolean confirmable = false;
	private Updatable listener;

	/**
	 * The box is centred on messageBig, and the bottom 28 pixels are kept for buttons. With a
	 * 200x150 image and a font 12 high, height is 122, textHeight is 117 and linesPerPage is 117 /
	 * 14 = 8.
	 */
	public TextDialog(int screenWidth, int screenHeight)
	{
		pageStart = 0;
		// 此对话框要求使用 smallFont 字体
		this.font = Resources.smallFont;
		// 依据消息图标的大小来确定表格的大小和位置
		this.left = (screenWidth - Resources.messageBig.getWidth()) / 2;
		this.top = (screenHeight - Resources.messageBig.getHeight()) / 2;
		this.width = Resources.messageBig.getWidth();
		this.height = Resources.messageBig.getHeight() - 28; // 除去按键区域的长度
		// 表格内的文本显示区的位置
		this.textLeft = left + 5;
		this.textTop = top + 5;
		this.textWidth = width - 10;
		this.textHeight = height - 5;
		// 显示区内显示的行数
		this.linesPerPage = (textHeight) / (font.getHeight() + 2);
		this.lineStarts = new Vector();
	}

	// 绘制对话框
	public void paint(Graphics g)
	{
		if (this.active)
		{
			g.drawImage(Resources.translucentImage, 0, 0,
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(Resources.messageBig, left, top, Graphics.LEFT
					| Graphics.TOP);
			g.setColor(0);
			// 按钮名称相对于按钮中间的偏移
			int buttonXOffset = (Resources.buttonImage.getWidth() - font.charWidth('一')
					* 2) / 2;
			int buttonYOffset = (Resources.buttonImage.getHeight() - font
					.getHeight()) / 2;
			// 绘制按键区
			g.drawImage(Resources.buttonImage, left + width - 10, top + height,
					Graphics.RIGHT | Graphics.TOP);
			g.drawString("返回", left + width - 10 - buttonXOffset, top + height
					+ buttonYOffset + 1, Graphics.RIGHT | Graphics.TOP);
			if (confirmable)
			{
				g.drawImage(Resources.buttonImage, left + 10, top + height,
						Graphics.LEFT | Graphics.TOP);
				g.drawString("确认", left + 10 + buttonXOffset, top + height
						+ buttonYOffset + 1, Graphics.LEFT
						| Graphics.TOP);
			}
			// 上翻标志
			if (pageStart > 0)
				g.drawImage(Resources.messageUp, g.getClipWidth() / 2, top
						+ height + Resources.buttonImage.getHeight() / 2,
						Graphics.BOTTOM | Graphics.HCENTER);
			// 下翻标志
			if (pageStart + linesPerPage < lineStarts.size() - 1)
				g.drawImage(Resources.messageDown, g.getClipWidth() / 2, top
						+ height + Resources.buttonImage.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
			// 画主体文本
			drawLines(g, pageStart);
		}
	}

	private void drawLines(Graphics g, int pageStartIndex)
	{
		g.setFont(font);
		g.setColor(0, 0x17, 0x6C );

		// Draws at most one page of lines, or fewer if the text is shorter.
		int count = lineStarts.size() - 1 > linesPerPage ? linesPerPage
				: lineStarts.size() - 1;

		for (int iLine = 0; iLine < count; iLine++)
		{
			Integer lineStartIndex = (Integer) lineStarts
					.elementAt(pageStartIndex + iLine);
			Integer nextLineStartIndex = (Integer) lineStarts
					.elementAt(pageStartIndex + iLine + 1);
			g.drawChars(chars, lineStartIndex.intValue(), nextLineStartIndex
					.intValue()
					- lineStartIndex.intValue(), textLeft + 4, textTop
					+ (font.getHeight() + 2) * iLine + 6, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	// 处理键盘事件
	public void handleKey(int keyCode)
	{
		// Back or the left soft key closes with confirmed false; select or the right soft key
		// closes with confirmed true only when confirmable is set.
		if (keyCode == Resources.KEY_SOFT_LEFT || keyCode == Resources.KEY_BACK)
		{
			confirmed = false;
			clear();
		}
		else if ((keyCode == Resources.KEY_SELECT || keyCode == Resources.KEY_SOFT_RIGHT)
				&& confirmable)
		{
			confirmed = true;
			clear();
		}
		else if (keyCode == Resources.KEY_DOWN)
			scroll(true);
		else if (keyCode == Resources.KEY_UP)
			scroll(false);
	}

	private void scroll(boolean up)
	{
		// Scrolls one line per key, not one page. With 10 lines and 8 per page, pageStart stays
		// between 0 and 2; true (sent by KEY_DOWN) moves it forward.
		if (lineStarts.size() - 1 > linesPerPage)
		{
			if (up && pageStart + linesPerPage < lineStarts.size() - 1)
				pageStart++;
			else if (!up && pageStart > 0)
				pageStart--;
		}
	}

	// 设置要显示的文本
	public void setText(String s, boolean confirmable)
	{
		this.confirmable = confirmable;
		this.confirmed = false;
		// An empty string leaves the dialog inactive with its old text, though the confirm flags
		// are already reset.
		if (s.length() == 0)
			return;
		this.chars = s.toString().toCharArray();
		active = true;
		lineStarts.removeAllElements();
		int lineWidth = 0; // 记录一行的总宽度
		lineStarts.addElement(new Integer(0));
		for (int i = 0; i < chars.length; i++)
		{
			int charWidth = font.charWidth(chars[i]);
			// A line break becomes a space that starts the next line, so "ab\ncd" gives starts 0,
			// 2 and 5 and the lines "ab" and " cd". "\r\n" breaks twice, leaving a line that holds
			// only a space.
			if (chars[i] == '\n' || chars[i] == '\r')
			{
				chars[i] = 0x20;
				lineStarts.addElement(new Integer(i));
				lineWidth = 0;
			}
			else if (lineWidth + charWidth > textWidth - 4)
			{
				lineStarts.addElement(new Integer(i));
				lineWidth = 0;
			}
			lineWidth += charWidth;
		}
		lineStarts.addElement(new Integer(chars.length));
		listener.refresh();
	}


	public boolean isConfirmed()
	{
		while(active) Thread.yield();
		return confirmed;
	}
	
	public boolean isActive()
	{
		return active;
	}

	// 删除文本，关闭对话框
	public void clear()
	{
		// Drops the text and returns to the first page, so the next setText starts fresh.
		active = false;
		lineStarts.removeAllElements();
		pageStart = 0;
		chars = null;
	}

	public void setListener(Updatable listener)
	{
		this.listener = listener;
	}
}
