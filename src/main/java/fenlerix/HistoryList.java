/*
 * Keeps a list of previously looked-up strings both on screen and in a MIDP record store.
 * addToHistory removes any record equal to the key, writes the key at two bytes per char with the
 * low byte first, and trims the store by record count and by a byte budget. reloadItems then reads
 * the record IDs sorted highest first, so newest first, and refills the Vector. paint draws a
 * window of visibleLines items starting at pageStart, with selectedIndex counted inside that
 * window, and moveSelection shifts both. The enumerations and the scratch buffer are shared across
 * store calls and are rebuilt or grown on demand.
 */
package fenlerix;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * matches acts as the filter behind the search enumeration that findRecordId uses.
 */
class HistoryList implements RecordFilter, RecordComparator {
	public boolean highlighted = false;
	public boolean selectionActive = false;
	private int left, top, width, height;
	private int lineHeight;
	private Font font;
	private int linesPerPage;
	private int visibleLines;
	private Vector items;
	/**
	 * Caps both the in-memory list and the number of records saveRecord keeps in the store.
	 */
	private int maxItems = 50;
	private final int scrollMargin = 3;
	/**
	 * Index relative to pageStart, from 0 to visibleLines - 1; the absolute index is pageStart +
	 * selectedIndex.
	 */
	private int selectedIndex = 0;
	private int pageStart = 0;
	private String query;
	int latinCharWidth, cjkCharWidth;
	RgbColor color;

	public RecordStore store;
	/**
	 * Byte budget for the store; getFreeSpace never reports more than this minus the bytes already
	 * used.
	 */
	public static int MAX_STORE_SIZE = 100 * 1024;
	private RecordEnumeration enumeration;
	private RecordEnumeration searchEnumeration;
	/**
	 * Scratch space for encoding and decoding records, doubled by growBuffer until a record fits.
	 */
	private byte buffer[];
	/**
	 * Record ID at which trimOldRecords resumes deleting; -1 means start from ID 1.
	 */
	private int deleteCursor;
	private String storeName;
	public int recordIds[];
	public String searchKey;
	public Image selectionImage;
	private ScrollBar scrollBar;

	HistoryList(int i, int j, int k, int l) {
		left = i;
		top = j;
		width = k;
		height = l;

		items = new Vector();

		color = new RgbColor(255, 255, 255);
		font = Font.getDefaultFont();

		lineHeight = font.getHeight();
		// Rows are a fixed 22 pixels, the same spacing paintItem uses, not the font height; for
		// example a height of 176 gives 8 lines.
		linesPerPage = height / 22;

		// 测量一个汉字的宽度
		latinCharWidth = font.charWidth('a');
		cjkCharWidth = font.charWidth('一');

		buffer = new byte[1000];

		deleteCursor = -1;
		enumeration = null;
		searchEnumeration = null;
		store = null;
		searchKey = null;

		// The highlight is a slice of Resources.chooseBar cropped to the list width.
		selectionImage = Image.createImage(Resources.chooseBar, 0, 0, width, Resources.chooseBar.getHeight(), 0);

		// Placed at the right edge and spanning the list's full height.
		scrollBar = new ScrollBar(left + width, top, top + height);

	}

	public void setQuery(String query, boolean c, RgbColor color, boolean noResults) {
		this.query = query;
		this.color = color;
	}

	public void paint(Graphics g) {
		if (items == null) {
			return;
		}

		// Pulls the window back after the list shrinks; for example 5 items, 4 visible and
		// pageStart 3 become pageStart 1.
		if (items.size() < pageStart + visibleLines) {
			pageStart = Math.max(items.size() - visibleLines, 0);
		}

		for (int i = 0; i < visibleLines; i++) {
			paintItem(g, items.elementAt(pageStart + i).toString(), i);
		}

		// Draw scroll bar if the items does not fit on one page.
		if (items.size() > visibleLines) {
			// Position is the absolute selected index and max is the last valid index.
			scrollBar.setProgress(pageStart + selectedIndex,
			                      items.size() - 1);
			scrollBar.paint(g);
		}
	}

	private void paintItem(Graphics g, String item, int line) {
		g.setFont(Resources.smallFont);
		if (line == selectedIndex) {
			if (highlighted) {
				g.drawImage(selectionImage, left, top + line * 22,
				            g.LEFT | g.TOP);
			}
		}
		g.setColor(0, 23, 108);
		// Adds up char widths until the total passes width - 3, then drops three more chars to
		// make room for "..."; a break at i = 20 keeps 17 chars.
		if (measureTextWidth(item) > width - 3) {
			// 逐字累加宽度，超过可用宽度时截断，并在末尾加上省略号
			int width = 0, i;
			for (i = 0; i < item.length(); i++) {
				// Chars 1 to 127 are measured individually; every other char is counted at the
				// width of one CJK glyph.
				if ((item.charAt(i) > 0) && (item.charAt(i) < 128)) {
					width += font.charWidth(item.charAt(i));
				} else {
					width += font.charWidth('一');
				}
				if (width > this.width - 3) {
					break;
				}
			}

			String replacement = item.substring(0, i - 3);
			StringBuffer sb = new StringBuffer(replacement);
			sb.append("...");
			item = sb.toString();
		}
		// The text is inset by scrollMargin + 5 and raised 3 pixels within its 22-pixel row.
		g.drawString(item, left + scrollMargin + 5, top +
		             line * 22 - 3, g.TOP | g.LEFT);

	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	public int getPageSelection() {
		if ((items.elementAt(selectedIndex).toString().length() == 0) ||
		    (items.elementAt(selectedIndex).toString() == null)) {
			return -1;
		}
		return selectedIndex;

	}

	public void reset() {
		highlighted = false;
		selectionActive = false;
		selectedIndex = 0;
		pageStart = 0;
		selectedIndex = 0;
	}

	/**
	 * Keeps selectedIndex and visibleLines in range when an element is removed.
	 */
	public void removeItem(int index) {
		items.removeElementAt(index);
		// If the removed element was the last one and the selection pointed at it, the selection
		// steps back onto the new last element.
		if ((selectedIndex == items.size()) && (items.size() > 0)) {
			selectedIndex = items.size() - 1;
		}
		// visibleLines is min(linesPerPage, items.size()).
		visibleLines = (linesPerPage > items.size() ? items.size() : linesPerPage);
	}

	public int getSelectedIndex() {
		return pageStart + selectedIndex;
	}

	public String getSelectedItem() {
		return items.elementAt(pageStart + selectedIndex).toString();
	}

	public String getVisibleItem(int i) {
		// i is relative to the visible window; an index outside it yields null.
		if (i >= 0 && i < visibleLines) {
			return items.elementAt(pageStart + i).toString();
		}
		else {
			return null;
		}
	}

	public int countVisibleItems() {
		int i = 0;
		// Counts the leading non-empty entries among the first visibleLines entries, starting from
		// index 0 rather than pageStart.
		while (i < visibleLines && items.elementAt(i).toString().length() != 0) {
			i++;
		}

		return i;
	}

	public void clearItems() {
		if (items != null) {
			items.removeAllElements();
		}
	}

	public void copyItemsTo(String[] items) {
		this.items.copyInto(items);
	}

	public void resetItems() {
		clearItems();
		for (int i = 0; i < items.size(); i++) {
			addItem("");
		}
		visibleLines = (linesPerPage > items.size() ? items.size() : linesPerPage);
	}

	public void addToHistory(String key) {
		// Deleting the existing copy first lets a repeated key be saved again under a new, higher
		// record ID, so it moves to the top.
		int recordId = findRecordId(key);
		if (recordId != -1) {
			deleteRecord(recordId);
		}
		if (items.size() <= maxItems) {
			saveRecord(key);
			reloadItems();
		}
	}

	public void addItem(String s) {
		if ((items.size() < maxItems) && (items != null)) {
			for (int i = 0; i < items.size(); i++) {
				// The duplicate check ignores case, whereas matches compares records exactly.
				if (s.equalsIgnoreCase(items.elementAt(i).toString())) {
					return;
				}
			}

			if (items.size() >= maxItems) {
				items.removeElementAt(0);
			}
			items.addElement(s);

			visibleLines = (linesPerPage > items.size() ? items.size() : linesPerPage);

		}
	}

	public void moveSelection(int pos) {
		switch (pos) {
		// Down moves within the window while the next item is non-empty; on the last row it
		// scrolls one line, and at the end of the list it wraps to the top.
		case Resources.KEY_DOWN: { // down key
			if ((selectedIndex < visibleLines - 1) &&
			    (items.elementAt(selectedIndex + 1).toString().length() > 0)) {
				selectedIndex++;
			}
			else if (selectedIndex == visibleLines - 1) {
				if (pageStart + visibleLines < items.size()) {
					pageStart++;
				}
				else {
					pageStart = selectedIndex = 0;
				}
			}
			break;
		}
		case Resources.KEY_UP: { // up key
			// Move one line up.
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			else if (selectedIndex == 0) {
				// Scroll up by one line.
				if (pageStart > 0) {
					pageStart--;
				}
				else {
					// Select the last item.
					selectedIndex = visibleLines - 1;
					pageStart = items.size() - visibleLines;
				}
			}
			break;
		}
		}
	}

	public int measureTextWidth(String s) {
		int width = 0;

		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if ((s.charAt(i) > 0) && (s.charAt(i) < 128)) {
					width += font.charWidth(s.charAt(i));
				}
				else {
					width += font.charWidth('一');
				}
			}
		}

		return width;
	}

	public void setStoreName(String name) {
		storeName = name;
	}

	private void openStore() {
		if (store == null) {
			try {
				// The second argument creates the store if it does not exist.
				this.store = RecordStore.openRecordStore(this.storeName, true);
			}
			catch (RecordStoreException e) {
				if (this.store != null) {
					try {
						this.store.closeRecordStore();
					}
					catch (RecordStoreException ex) {
					}
					this.store = null;
					System.out.println(
					        "HistoryScreen>>openDataBase, e: " +
					        e.toString());
				}
			}
		}
	}

	private void saveRecord(String record) {
		openStore();

		// Each char becomes two bytes, low byte first; 'A' (0x41) is written as 0x41, 0x00.
		short recordLength = (short)record.length();
		int byteLength = recordLength * 2;
		while (buffer.length < byteLength) {
			growBuffer();
		}

		int position = 0;
		for (int j = 0; j < recordLength; j++) {
			char ch = record.charAt(j);
			buffer[position] = (byte) (ch & 0x00ff);
			buffer[position + 1] = (byte) (((ch >> 8) & 0x00ff));
			position += 2;
		}

		// When space is short, old records are deleted by byte count and space is rechecked; if it
		// is still short, the key is silently not saved.
		int freeSpace = getFreeSpace();
		if (freeSpace < byteLength) {
			trimOldRecords(byteLength - freeSpace);
			freeSpace = getFreeSpace();
			if (freeSpace < byteLength) {
				return;
			}
		}

		try {
			// Write the record into the store.
			store.addRecord(buffer, 0, recordLength * 2);

			ensureEnumeration();

			int numRecords = enumeration.numRecords();

			// Delete the oldest records beyond maxItems.
			int[] ids = getSortedRecordIds();
			// The IDs are in descending order, so positions maxItems and beyond hold the oldest
			// records.
			for (int i = maxItems; i < numRecords; ++i) {
				deleteRecord(ids[i]);
			}
		}
		catch (RecordStoreException e) {
			return;
		}

	}

	public String readRecord(int recordId) {
		StringBuffer result = new StringBuffer();

		openStore();

		try {
			int recordSize = store.getRecordSize(recordId);

			while (buffer.length < recordSize) {
				growBuffer();
			}
			// Records hold two bytes per char, so the char count is half the record size.
			short charCount = (short) (recordSize / 2);

			store.getRecord(recordId, buffer, 0);

			for (int i = 0; i < charCount; ++i) {
				int loByte = buffer[i * 2] & 0xff;
				int hiByte = buffer[(i * 2) + 1] & 0xff;
				char ch = (char) (loByte + (hiByte << 8));
				result.append(ch);
			}

			return result.toString();
		}
		catch (RecordStoreException e) {
		}
		return null;
	}

	private void growBuffer() {
		int length = buffer.length;
		byte newBuffer[] = new byte[2 * length];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	private int getFreeSpace() {
		try {
			int used = store.getSize();
			int available = store.getSizeAvailable();
			// Free space is min(MAX_STORE_SIZE - used, available); for example, 90 KB used with 50
			// KB available gives 10 KB.
			return ((MAX_STORE_SIZE - used < available) ? (MAX_STORE_SIZE - used)
			        : available);
		}
		catch (RecordStoreException e) {
		}
		// -1 is below any non-negative length, so saveRecord treats a size error as too little
		// space.
		return -1;
	}

	private void trimOldRecords(int bytesToTarget) {
		int bytesFreed = 0;

		openStore();
		try {
			// Scans IDs from deleteCursor, or from 1, up to the next ID not yet assigned, skipping
			// IDs that no longer exist.
			int first_free_rec = store.getNextRecordID();
			int r = (deleteCursor == -1)
			        ? 1
			        : deleteCursor;
			while (r < first_free_rec) {
				int rec_size = 0;
				try {
					rec_size = store.getRecordSize(r);
				}
				catch (InvalidRecordIDException ex) {
					r++;
					continue;
				}
				deleteCursor = r;
				try {
					store.deleteRecord(deleteCursor);
				}
				catch (Exception e)
				{
				}

				deleteCursor++;
				bytesFreed += rec_size;
				// Stops only once the bytes freed strictly exceed the target.
				if (bytesFreed > bytesToTarget) {
					break;
				}
				r++;
			}

			if (bytesFreed > 0) {

				// The enumerations are dropped so that the next use builds them again against the
				// changed store.
				releaseEnumerations();
				openStore();
			}
		}
		catch (RecordStoreException e) {
		}
	}

	public void deleteRecord(int recordId) {
		openStore();
		try {
			// Probing the size returns early when the record does not exist, so the enumerations
			// are left untouched.
			store.getRecordSize(recordId);
		}
		catch (Exception e) {
			return;
		}
		try {
			store.deleteRecord(recordId);
		}
		catch (RecordStoreException e) {
		}
		// Keeps deleteCursor past an ID that was deleted here.
		if (recordId == deleteCursor) {
			deleteCursor++;
		}
		releaseEnumerations();
		openStore();
	}

	public void destroyStore() {
		releaseEnumerations();
		try {
			if (this.store != null) {
				try {
					this.store.closeRecordStore();
				}
				catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
			this.store = null;
			// The store is closed first, because RecordStore.deleteRecordStore refuses to delete a
			// store that is still open.
			RecordStore.deleteRecordStore(this.storeName);
		}
		catch (RecordStoreException e) {
			System.out.println(
			        "HistoryScreen>>destroyDataBase, e: " +
			        e.toString());
		}
		deleteCursor = -1;
	}

	public void closeStore() {
		if (store != null) {
			destroyEnumeration();
			destroySearchEnumeration();
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreException ex) {
			}
			store = null;
		}

	}

	/*
	 * Destroys both enumerations so that they are created again on next use.
	 */
	private void releaseEnumerations() {
		if (store != null) {
			destroyEnumeration();
			destroySearchEnumeration();
		}
	}

	public boolean hasNoRecords() {
		recordIds = getSortedRecordIds();
		// Also refreshes recordIds as a side effect.
		return (recordIds == null);
	}

	public boolean reloadItems() {
		recordIds = getSortedRecordIds();
		resetItems();
		if (recordIds == null) {
			return false;
		}
		for (int i = 0, n = recordIds.length; i < n; ++i) {
			addItem(readRecord(recordIds[i]));
		}
		return true;
	}

	/**
	 * Binary-search insertion sort into descending order; reading IDs 3, 7, 5 gives [3], then [7,
	 * 3], then [7, 5, 3].
	 */
	public int[] getSortedRecordIds() {
		openStore();
		ensureEnumeration();
		if (enumeration != null) {
			int numRecords = enumeration.numRecords();
			if (numRecords > 0) {
				int[] recordIds = new int[numRecords];
				for (int i = 0; i < numRecords; i++) {
					int recordId;
					try {
						recordId = enumeration.nextRecordId();
					}
					catch (RecordStoreException ex) {
						// An ID that fails to read is sorted in as -1.
						recordId = -1;
					}

					int lo = 0, hi = i - 1;
					while (lo <= hi) {
						int mid = (lo + hi) / 2;
						if (recordId > recordIds[mid]) {
							hi = mid - 1;
						}
						else {
							lo = mid + 1;
						}
					}

					for (int j = i - 1; j >= hi + 1; --j) {
						recordIds[j + 1] = recordIds[j];
					}

					recordIds[hi + 1] = recordId;
				}

				return recordIds;
			}
		}
		return null;
	}

	private void ensureEnumeration() {
		if (enumeration == null) {
			try {
				this.enumeration = store.enumerateRecords(null, null, false);
			}
			catch (RecordStoreException e) {
			}
		}
		else {
			// An existing enumeration is rebuilt to reflect store changes and reset to its first
			// record.
			enumeration.rebuild();
			enumeration.reset();
		}
	}

	private void destroyEnumeration() {
		if (enumeration != null) {
			enumeration.destroy();
			enumeration = null;
		}
	}

	public int findRecordId(String searchKey) {
		openStore();

		// Stored in a field because matches reads it while the search enumeration is built.
		this.searchKey = searchKey;
		ensureSearchEnumeration();
		if (searchEnumeration != null) {
			int numRecords = searchEnumeration.numRecords();
			if (numRecords > 0) {
				try {
					// Returns the ID of the first matching record, or -1 when no record matches.
					return searchEnumeration.nextRecordId();
				}
				catch (RecordStoreException ex) {
				}
			}
		}
		return -1;
	}

	private void ensureSearchEnumeration() {
		if (searchEnumeration == null) {
			try {
				this.searchEnumeration = store.enumerateRecords(this, null,
				        false);
			}
			catch (RecordStoreException e) {
			}
		}
		else {
			searchEnumeration.rebuild();
			searchEnumeration.reset();
		}
	}

	private void destroySearchEnumeration() {
		if (searchEnumeration != null) {
			searchEnumeration.destroy();
			searchEnumeration = null;
		}
	}

	/**
	 * Decodes both records and orders them by String.compareTo, that is, by char codes.
	 */
	public int compare(byte record1[], byte record2[]) {
		StringBuffer sb1 = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();

		short charCount1 = (short) (record1.length / 2);
		for (int i = 0; i < charCount1; ++i) {
			int loByte = record1[i * 2] & 0xff;
			int hiByte = record1[(i * 2) + 1] & 0xff;
			char ch = (char) (loByte + (hiByte << 8));
			sb1.append(ch);
		}

		short charCount2 = (short) (record2.length / 2);
		for (int i = 0; i < charCount2; ++i) {
			int loByte = record2[i * 2] & 0xff;
			int hiByte = record2[(i * 2) + 1] & 0xff;
			char ch = (char) (loByte + (hiByte << 8));
			sb2.append(ch);
		}

		int result = sb1.toString().compareTo(sb2.toString());
		if (result < 0) {
			return RecordComparator.PRECEDES;
		}
		if (result > 0) {
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.EQUIVALENT;
	}

	public boolean matches(byte candidate[]) {
		if (searchKey != null) {
			StringBuffer sbCandidate = new StringBuffer();

			short charCount = (short) (candidate.length / 2);
			for (int i = 0; i < charCount; ++i) {
				int loByte = candidate[i * 2] & 0xff;
				int hiByte = candidate[(i * 2) + 1] & 0xff;
				char ch = (char) (loByte + (hiByte << 8));
				sbCandidate.append(ch);
			}

			// Exact, case-sensitive equality with searchKey; when searchKey is null nothing
			// matches.
			return (sbCandidate.toString().compareTo(searchKey) == 0);
		}
		return false;
	}

}
