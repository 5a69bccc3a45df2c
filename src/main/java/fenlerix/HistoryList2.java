/*
 * Draws a framed list of strings and moves a highlighted cursor over its rows in response to key
 * codes. Items live in a Vector of at most maxItems entries, and case-insensitive duplicates are
 * rejected on add. addItem, insertItem, deleteItem and removeItemAt each set visibleCount to the
 * smaller of pageSize and the item count, and paint draws that many rows starting at topIndex.
 * handleKey moves the cursor within the visible rows and hands paging to the ToggleListener at
 * either end; the select key passes the cursor's text to the StringSink.
 */
package fenlerix;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 这个类用来显示词典的查字历史列表以及其他简单列表。
 * 该控件画出一串字符的列表，并可以针对用户按键移动光标、翻页等。
 */
class HistoryList2
{
	// 控件是否获得焦点、显示？
	public boolean focused = false;

	/**
	 * Only visible gates painting, while focused only decides whether the highlight bar is drawn;
	 * KEY_BACK clears both.
	 */
	public boolean visible = false;

	// 列表在图形界面上的坐标
	private int x, y;

	// 画背景图框的长宽
	private int width, height;

	// 列表框内字符串的高度和缝隙
	private int rowHeight;

	// 每页列表可显示的项目数
	private int pageSize;

	// 列表事件监听器
	
	private UpdateListener navigator;
	/**
	 * Receives the cursor's string when the select key is pressed.
	 */
	private StringSink selectListener;
	/**
	 * Gets onToggle(true) to page up and onToggle(false) to page down.
	 */
	private ToggleListener pager;

	// 列表允许的最大项目数
	private int maxItems = 50;

	// 列表在屏幕上可显示的项目数
	private int visibleCount;

	// 每页列表可显示的项目数
	private final int rowsPerPage = 3;

	// 列表中的当前行号、翻页后的首行偏移量
	private int cursor = 0, topIndex = 0;

	// 列表的数据
	private Vector items = new Vector();

	private Font font;

	// 当前词条的高亮背景图像
	private Image highlight;
	
	/**
	 * Each row takes rowHeight + 2 pixels, so pageSize is the number of whole rows that fit: a
	 * font 12 high gives rowHeight 16 and a pitch of 18, and a height of 90 gives 5 rows. The
	 * highlight bar is cut two 'a' widths narrower than the list, leaving one 'a' width of margin
	 * on each side.
	 */
	HistoryList2(int x, int y, int width, int height)
	{
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		font = Resources.smallFont;
		rowHeight = font.getHeight() + 4;
		pageSize = this.height / (rowHeight + 2);
		highlight = Image.createImage(Resources.chooseBar, 0, 0, this.width
				- font.charWidth('a') * 2, Resources.chooseBar.getHeight(), 0);
	}

	/**
	 * The overlay goes first, then the frame, then the rows on top, so the text is never covered.
	 */
	public void paint(Graphics g)
	{
		// 控件可见才绘制
		if (visible && items.size() >= 0)
		{
			g.drawImage(Resources.translucentImage, 0, y,
					Graphics.LEFT | Graphics.TOP);
			g.setFont(font);
			// 画背景图像
			g.drawImage(Resources.listImage, x, y - 3,
					Graphics.LEFT | Graphics.TOP);
			// 画各标题行字符串
			if (items != null && items.size() >= visibleCount)
				for (int i = 0; i < visibleCount; i++)
				{
					// Screen row i shows item topIndex + i.
					Object item = items.elementAt(topIndex + i);
					drawItem(item.toString(), i, g);
				}
		}
	}

	// 绘制一条项目
	private void drawItem(String item, int index, Graphics g)
	{
		// 如果 index 是当前行，就在它的下层画个高亮图像
		if (index == cursor && focused)
			g.drawImage(highlight, x + font.charWidth('a'), y + index
					* (rowHeight + 2) + 2, Graphics.LEFT
					| Graphics.TOP);
		g.setColor(0);
		// 如果 item 太长，就截短
		if (measureWidth(item) > width - 3)
		{
			// Widths are added up the same way measureWidth does until they pass width - 3; three
			// more characters are then dropped to make room for "...". For example, a break at i =
			// 10 keeps characters 0 to 6 and then appends "...".
			int w = 0;
			int i;
			for (i = 0; i < item.length(); i++)
			{
				if (item.charAt(i) > 0x0000 && item.charAt(i) < 0x0080)
					w += font.charWidth(item.charAt(i));
				else
					w += font.charWidth('一');
				if (w > width - 3)
					break;
			}
			String s = item.substring(0, i - 3);
			StringBuffer sb = new StringBuffer(s);
			sb.append("...");
			item = sb.toString();
		}
		// 下面是绘制具体的文本字符串
		g.drawString(item, x + 3 + font.charWidth('a'), y + index
				* (rowHeight + 2), Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * 处理列表控件的各种按键动作 包括 OK、取消、向上、向下
	 * @param keyCode - 键码
	 */
	public void handleKey(int keyCode)
	{
		switch (keyCode)
		{
		case Resources.KEY_BACK: // 隐藏当前列表
			visible = false;
			focused = false;
			break;
		case Resources.KEY_SELECT: // 确认本次选择，触发 selectListener
			// Select fires only when the cursor points at an existing item.
			if (items.size() > cursor)
				{
				String word = getSelectedText();
				selectListener.accept(word);
				}
			break;
		case Resources.KEY_DOWN: // 下移一行
			// At the last visible item the cursor stays put and the pager is asked for the next
			// page. The pager must be set before any up or down key arrives.
			if (cursor < visibleCount - 1)
				cursor++;
			else
				pager.onToggle(false); // 向下翻页
			break;
		case Resources.KEY_UP: // 上移一行
			// At the top row the cursor stays at 0, and a previous page is requested only while
			// the list is visible.
			if (cursor > 0)
				cursor--;
			else if (cursor == 0 && visible)
				pager.onToggle(true); // 向上翻页
			break;
		}
	}

	// 计算字符串 s 占据的像素总宽度
	private int measureWidth(String s)
	{
		// Only characters 1 to 0x7F are measured by their own width; every other character,
		// including NUL, counts as the width of '一'. A null string measures 0.
		int w = 0;
		if (s != null)
		{
			for (int i = 0; i < s.length(); i++)
			{
				if (s.charAt(i) > 0x0000 && s.charAt(i) < 0x0080)
					w += font.charWidth(s.charAt(i));
				else
					w += font.charWidth('一');
			}
		}
		return w;
	}

	/**
	 * 添加一个条目，如果在新的项目最多不能超过 maxItems 条
	 */
	public void addItem(String str)
	{
		// 避免重复的条目
		for (int i = 0; i < items.size(); i++)
		{
			// A match in any letter case leaves the list unchanged.
			if (str.equalsIgnoreCase(items.elementAt(i).toString()))
				return;
		}
		// When the list is full, the oldest entry at index 0 is dropped before appending, so the
		// count stays at maxItems: with 50 of 50, adding one removes item 0 and ends at 50.
		if (items.size() >= maxItems)
			items.removeElementAt(0);
		items.addElement(str);
		// visibleCount is min(pageSize, size). It is recomputed whenever items are added, removed
		// or inserted.
		visibleCount = pageSize > items.size() ? items.size() : pageSize;
	}

	/**
	 * 设置列表的最大项目数
	 */
	public void setMaxItems(int inMaxItems)
	{
		// Existing items are not trimmed; the new limit applies on the next addItem.
		this.maxItems = inMaxItems;
	}

	/**
	 * 设置当前的列表标志位移
	 */
	public void setCursor(int newCursor)
	{
		// The caller must keep the value within the visible rows, because nothing here checks it.
		this.cursor = newCursor;
	}
	
	// 获得当前选中的条目索引，如果得到空字符串，说明 cursor位置上并没有条目，返回 -1
	public int getSelectedIndex()
	{
		// An empty string at the cursor counts as no selection.
		if (items.elementAt(cursor).toString().length()==0 || items.elementAt(cursor).toString()==null)
			return -1;
		else
			return cursor;
	}
	
	/**
	 * 设置定位到列表的第一项
	 */
	public void resetCursor()
	{
		this.cursor = 0;
	}

	/**
	 * 删除编号为 index 的项目，光标超出末尾时移到最后一项
	 */
	public void deleteItem(int index)
	{
		items.removeElementAt(index);
		// Removing the last item pulls the cursor back onto the new last item: with 3 items and
		// the cursor at 2, deleting item 2 leaves the cursor at 1.
		if (cursor == items.size() && items.size() > 0)
			cursor = items.size() - 1;
		visibleCount = pageSize > items.size() ? items.size() : pageSize;
	}

	/**
	 * 返回当前条目在项目中的序号,即 topIndex + cursor
	 */
	public int getAbsoluteIndex()
	{
		return topIndex + cursor;
	}

	/**
	 * 返回当前条目的字符串内容
	 */
	public String getSelectedItem()
	{
		// Like getSelectedText, this indexes by cursor alone, unlike getAbsoluteIndex.
		return items.elementAt(cursor).toString();
	}

	/**
	 * 返回可见列表中 index 指定条目的内容
	 */
	public String getItem(int index)
	{
		if (items == null)
			return null;
		// Only indexes inside the visible row count that exist in items return text; anything else
		// returns null.
		if (index >= 0 && index < visibleCount && items.size() >= (index + 1))
			return items.elementAt(index).toString();
		else
			return null;
	}

	/**
	 * 统计屏幕上可见的非空字符串条目数
	 */
	public int countNonEmpty()
	{
		int n = 0;
		// Counts the leading visible items and stops at the first empty string.
		for (; n < visibleCount && items.elementAt(n).toString().length() != 0; n++)
			;
		return n;
	}

	/**
	 * 清除列表中全部内容
	 */
	public void clear()
	{
		if (items != null)
			items.removeAllElements();
		visibleCount = 0;
	}

	/**
	 * 将列表内容复制到 str 中
	 */
	public void copyTo(String[] str)
	{
		// Vector.copyInto needs the array to hold at least items.size() entries.
		items.copyInto(str);
	}

	/**
	 * 将项目内容清空以供新的查字操作或者删除列表内全部项目
	 */
	public void resetItems()
	{
		clear();
		for (int i = 0; i < items.size(); i++)
			addItem("");
	}

	/**
	 * 返回当前光标位置指向的字符串
	 */
	public String getSelectedText()
	{
		return items.elementAt(cursor).toString();
	}

	/**
	 * 删除编号为 index 的项目
	 */
	public void removeItemAt(int index)
	{
		// An index past the end is ignored; the cursor is left as it is.
		if (items.size() >= (index + 1))
			items.removeElementAt(index);
		visibleCount = pageSize > items.size() ? items.size() : pageSize;
	}
	
	/**
	 * 在列表开始添加一个项目
	 */
	public void insertItem(String str)
	{
		// Inserts at the front without the duplicate check or the maxItems cap that addItem
		// applies.
		items.insertElementAt(str, 0);
		visibleCount = pageSize > items.size() ? items.size() : pageSize;
	}
	
	public int getPageSize()
	{
		return pageSize;
	}

	// 当有了图形界面的状态变化时，触发刷新事件
	public void setNavigator(UpdateListener navigator)
	{
		this.navigator = navigator;
	}
	// 当用户确定某个条目之后，触发确定事件
	public void setSelectListener(StringSink listener)
	{
		this.selectListener = listener;
	}
	// 当用户翻页时触发翻页事件
	public void setPager(ToggleListener listener)
	{
		this.pager = listener;
	}
}
