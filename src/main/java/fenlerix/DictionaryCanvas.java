/*
 * Shows a parsed dictionary entry as a scrollable list of rows on a MIDP canvas, with a loading
 * animation and a timed error screen between queries. lookupWord() lays out the shared static
 * textBuffer into ShortRecord rows through TextLayout and restores a saved position. paint() then
 * draws those rows from topIndex onward, shifted by scrollOffset. In list mode, keys page or step
 * through the rows and move selectedIndex between selectable texts; firing a link saves the
 * current word and position in a ten-slot ring and starts a new search, and LEFT pops it back.
 * run() drives the animation on its own thread, and audio bytes in audioBuffer play as WAV through
 * an MMAPI Player.
 */
package fenlerix;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The static buffers, lengths, screen size and instance are class-wide, so building a second
 * canvas replaces the buffers that the first one reads.
 */
public class DictionaryCanvas extends Canvas implements Runnable, PlayerListener {
    // 历史记录大小
    public static final int HISTORY_SIZE = 10;

    // 应用模式
    public static final int MODE_LIST = 0;
    /**
     * Only MODE_LIST handles keys. MODE_LOADING animates on the run() thread, MODE_ERROR times out
     * back to MODE_LIST, and paint() draws nothing for MODE_QUERY.
     */
    public static final int MODE_LOADING = 1;
    public static final int MODE_ERROR = 2;
    public static final int MODE_QUERY = 3;

    // 词条类型
    public static final int ENTRY_NORMAL = 0;
    /**
     * Values of ShortRecord.type that paintEntries() switches on; the TextLayout.TAG_* values
     * share the same switch.
     */
    public static final int ENTRY_PHONETIC = 1;
    public static final int ENTRY_LINK = 2;
    public static final int ENTRY_VOICE = 3;
    public static final int ENTRY_TITLE = 4;

    // 应用状态
    public static final int STATUS_OK = 0;
    public static final int STATUS_BUSY = 1;

    private static final int TEXT_LIMIT = 100;

    // 文本缓冲区
    public static char[] textBuffer;

    // 音频缓冲区
    public static byte[] audioBuffer;

    // 单例实例
    public static DictionaryCanvas instance;

    // 文本长度
    public static int textLength;

    // 应用状态码
    public static int statusCode;

    // 音频长度
    public static int audioLength;

    // 屏幕尺寸
    public static short screenWidth;
    public static short screenHeight;

    // 词条数据
    public ShortRecord[] entries;

    // 字体
    public Font titleFont;
    /**
     * titleFont, which is underlined, draws synonym and antonym links; smallFont draws the sense
     * numbers.
     */
    public Font smallFont;

    // 当前模式
    public int mode;

    // 查询状态
    public int queryStatus;

    // 当前词
    public String currentWord;
    /**
     * Word whose clip is held in audioBuffer. playOrQuery() compares it to currentWord as the same
     * object, and stopAudio() clears it.
     */
    public String audioWord;

    // 动画计数
    public int tick;

    // 词条数量
    public int entryCount;

    public int loadedCount;

    // 是否有效
    private boolean running;

    // 正在播放
    private boolean playing;

    // 滚动条
    private ProgressBar listView;

    // 音频流
    private Player player;
    /**
     * Wraps audioBuffer for the player; stopAudio() closes and drops it together with the player.
     */
    private ByteArrayInputStream audioStream;

    public boolean historyEmpty;

    // 未使用
    private boolean unused = false;

    // 显示偏移
    private int scrollOffset;
    // 顶部索引
    private int topIndex;
    // 可见行数
    private int visibleRows;
    // 行高
    private int lineHeight;
    // 选项索引
    private int selectedIndex;

    // 历史数据
    private String[] history;
    /**
     * The three history arrays are parallel. historyStart of -1 marks an empty ring, and
     * historyEnd is the next slot to write.
     */
    private int[] historyTops;
    private int[] historySelections;
    private int historyStart;
    private int historyEnd;
    /**
     * Position popped from history, held until the next lookupWord() applies it and resets it to
     * 0.
     */
    private int restoredTop;
    private int restoredSelection;

    /**
     * Sets the static instance and replaces the static buffers, so the last canvas built owns
     * them. FenleRix.instance.font must already exist. For visibleRows, a height of 208 and a
     * font height of 13 give lineHeight 16 and (208 - 25) / 16 + 1 = 12.
     */
    public DictionaryCanvas() {
        instance = this;
        running = true;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();

        // 初始化缓冲区
        textBuffer = new char[ServerConfig.TEXT_BUFFER_SIZE];
        audioBuffer = new byte[ServerConfig.AUDIO_BUFFER_SIZE];

        textLength = 0;
        statusCode = 0;
        scrollOffset = 0;
        topIndex = 0;
        audioLength = 0;
        queryStatus = 0;

        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Adds three pixels of spacing per row; rowY() adds the 25-pixel header offset on top of
        // this.
        lineHeight = FenleRix.instance.font.getHeight() + 3;
        visibleRows = (screenHeight - ServerConfig.HEADER_HEIGHT) / lineHeight + 1;

        playing = false;
        // The scroll bar is sized from the screen less the scroll bar margin and the header
        // height; lookupWord() and the scroll handlers later set its range and offset.
        listView = new ProgressBar(1, screenWidth - ServerConfig.SCROLL_BAR_MARGIN, 24, screenHeight - ServerConfig.HEADER_HEIGHT);
        historyEmpty = false;

        history = new String[HISTORY_SIZE];
        historyTops = new int[HISTORY_SIZE];
        historySelections = new int[HISTORY_SIZE];
        // -1 means nothing is stored; pushHistory() and popHistory() both test for it.
        historyStart = -1;
        historyEnd = 0;
        restoredTop = 0;
        restoredSelection = 0;
        loadedCount = 0;
    }

    /**
     * Clears running before notify(), so a run() loop waiting in wait() wakes, fails its while
     * test and exits. Audio is released last.
     */
    public void shutdown() {
        running = false;
        synchronized (this) {
            notify();
        }
        stopAudio();
    }

    /**
     * Returns 1 when the text is a fuzzy-match list handed to FenleRix, and 0 after laying out an
     * entry. Setting queryStatus to 2 selects the second loading message. A position saved by
     * popHistory() is applied once and then reset to 0, so ordinary searches open at the top. If
     * the saved entry index no longer exists, the view starts from row 0.
     */
    public int lookupWord() {
        queryStatus = 2;

        // A first character of U+00A6 marks a fuzzy list instead of an entry.
        if (textBuffer[0] == '\u00a6') {
            FenleRix.instance.fillFuzzyList(textBuffer, textLength);
            return 1;
        }

        entries = TextLayout.instance.parse(textBuffer, textLength);
        entryCount = TextLayout.instance.runCount;
        topIndex = restoredTop;
        selectedIndex = restoredSelection;

        if (topIndex < entryCount) {
            scrollOffset = entries[topIndex].row;
        } else {
            scrollOffset = 0;
            topIndex = 0;
            selectedIndex = 0;
        }

        restoredTop = 0;
        restoredSelection = 0;

        if (entryCount > 0) {
            // The range is the total row count, the last row plus one, against visibleRows - 1
            // fully shown rows. With the last entry on row 40 and 12 visible rows, that gives 41
            // and 11.
            listView.setRange(entries[entryCount - 1].row + 1, visibleRows - 1);
        } else {
            listView.setRange(0, visibleRows - 1);
        }

        listView.setOffset(scrollOffset);
        return 0;
    }

    /**
     * Keys are ignored outside MODE_LIST, so the loading and error screens cannot be scrolled.
     */
    public void keyPressed(int keyCode) {
        switch (mode) {
            case MODE_LIST:
                handleKeyPress(keyCode);
                break;
        }
    }

    public void keyRepeated(int keyCode) {
        switch (mode) {
            case MODE_LIST:
                handleKeyRepeat(keyCode);
                break;
        }
    }

    public void keyReleased(int keyCode) {
        switch (mode) {
            case MODE_LIST:
                handleKeyRelease(keyCode);
                break;
        }
    }

    /**
     * selectedIndex holds an index into TextLayout.texts, not into entries; several rows may share
     * one textIndex, and rows with -1 are not selectable. A paging key that cannot move, such as 3
     * at the top, does nothing and is not passed on as a game action. The scroll searches walk
     * entries in order and stop at the first matching row, so they expect rows that never
     * decrease.
     */
    private void handleKeyPress(int keyCode) {
        // Keys 3, 9, 1 and 7: page up, page down, top and bottom. Paging moves visibleRows - 2 rows
        // so one row stays in view.
        if (keyCode == Canvas.KEY_NUM3) {
            if (scrollOffset > 0) {
                scrollOffset -= visibleRows - 2;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                // Walks back until an entry starts above the new scrollOffset, then steps forward
                // one, which leaves topIndex on the first entry at or below that offset. From
                // scrollOffset 20 with visibleRows 12 the target is 10, and topIndex ends on the
                // first entry at row 10 or later.
                while (topIndex > 0) {
                    if (entries[topIndex].row < scrollOffset) {
                        topIndex++;
                        break;
                    }
                    topIndex--;
                }

                // The loop exits at index 0 without testing it, so entry 0 is checked here.
                if (topIndex == 0 && entries[topIndex].row < scrollOffset) {
                    topIndex++;
                }

                // The scroll bar gets the row of topIndex, which can be greater than scrollOffset
                // when no entry starts on that exact row.
                listView.setOffset(entries[topIndex].row);
                repaint();
                serviceRepaints();
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM9) {
            // Last scroll position that still fills a page. With the last entry on row 30 and
            // visibleRows 12: 31 - 11 = 20. Zero or less means everything fits, as with no
            // entries.
            int maxScroll = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (visibleRows - 1);
            if (maxScroll > 0 && scrollOffset < maxScroll) {
                scrollOffset += visibleRows - 2;
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }

                // Advances topIndex to the entry whose row equals the new offset, going no further
                // than the last entry.
                while (topIndex < entryCount - 1 && entries[topIndex].row != scrollOffset) {
                    topIndex++;
                }

                listView.setOffset(entries[topIndex].row);
                repaint();
                serviceRepaints();
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM1) {
            if (scrollOffset > 0) {
                scrollOffset = 0;
                topIndex = 0;
                listView.setOffset(entries[topIndex].row);
                repaint();
                serviceRepaints();
            }
        } else if (keyCode == Canvas.KEY_NUM7) {
            int maxScroll = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (visibleRows - 1);
            if (maxScroll > 0 && scrollOffset < maxScroll) {
                // Jumps straight to maxScroll, the last full page.
                scrollOffset = maxScroll;
                while (topIndex < entryCount - 1 && entries[topIndex].row != scrollOffset) {
                    topIndex++;
                }

                listView.setOffset(entries[topIndex].row);
                repaint();
                serviceRepaints();
                return;
            }
        } else {
            // getGameAction() throws IllegalArgumentException for a key code the device does not
            // know; action then stays -1 and matches no case.
            int action = -1;
            try {
                action = getGameAction(keyCode);
            } catch (Exception ex) {
            }

            switch (action) {
                case Canvas.UP:
                    moveSelectionUp();
                    break;
                case Canvas.LEFT:
                    // popHistory() also stores the saved top and selection, which the next
                    // lookupWord() applies. With an empty history nothing happens.
                    String word = popHistory();
                    if (word != null) {
                        FenleRix.instance.search(word, true, false);
                    }
                    break;
                case Canvas.DOWN:
                    moveSelectionDown();
                    break;
                case Canvas.FIRE:
                    // Finds the first entry that carries the selected text. The action runs only
                    // if that entry lies on a fully shown row, from scrollOffset to scrollOffset +
                    // visibleRows - 2; with offset 10 and 12 visible rows, that is rows 10 to 20.
                    // When no entry matches, found stays 0 and the row test is skipped, so the
                    // type of entry 0 decides.
                    if (selectedIndex >= 0 && selectedIndex < TextLayout.instance.textCount) {
                        int found = 0;
                        int i;
                        for (i = 0; i < entryCount; i++) {
                            if (entries[i].textIndex == selectedIndex) {
                                found = i;
                                break;
                            }
                        }

                        if (i >= entryCount || entries[found].row >= scrollOffset && entries[found].row <= scrollOffset + visibleRows - 2) {
                            // A voice row plays or fetches audio for the current word. Any other
                            // link first records the current word with its position, so LEFT can
                            // return to it, and then searches the link's text.
                            if (entries[found].type == ENTRY_VOICE) {
                                playOrQuery();
                            } else {
                                pushHistory(currentWord, topIndex, selectedIndex);
                                FenleRix.instance.search(TextLayout.instance.texts[selectedIndex], true, false);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Holding a key repeats only paging with 3 and 9 and stepping with UP and DOWN. Jumping to
     * either end, going back and firing each act once per press.
     */
    private void handleKeyRepeat(int keyCode) {
        if (keyCode == Canvas.KEY_NUM3) {
            if (scrollOffset > 0) {
                scrollOffset -= visibleRows - 2;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                while (topIndex > 0) {
                    if (entries[topIndex].row < scrollOffset) {
                        topIndex++;
                        break;
                    }
                    topIndex--;
                }

                if (topIndex == 0 && entries[topIndex].row < scrollOffset) {
                    topIndex++;
                }

                listView.setOffset(entries[topIndex].row);
                repaint();
                serviceRepaints();
                return;
            }
        } else if (keyCode == Canvas.KEY_NUM9) {
            int maxScroll = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (visibleRows - 1);
            if (maxScroll > 0 && scrollOffset < maxScroll) {
                scrollOffset += visibleRows - 2;
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }

                while (topIndex < entryCount - 1 && entries[topIndex].row != scrollOffset) {
                    topIndex++;
                }

                listView.setOffset(entries[topIndex].row);
                repaint();
                serviceRepaints();
                return;
            }
        } else {
            int action = -1;
            try {
                action = getGameAction(keyCode);
            } catch (Exception ex) {
            }

            switch (action) {
                case Canvas.UP:
                    moveSelectionUp();
                    break;
                case Canvas.DOWN:
                    moveSelectionDown();
                    break;
            }
        }
    }

    private void handleKeyRelease(int keyCode) {
    }

    /**
     * The list font is set before every mode, so each painter starts from it.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(FenleRix.instance.font);
        switch (mode) {
            case MODE_LIST:
                paintEntries(graphics);
                break;
            case MODE_LOADING:
                paintLoading(graphics);
                break;
            case MODE_ERROR:
                paintError(graphics);
                break;
        }
    }

    /**
     * Runs on the canvas's own thread, with a 200 ms sleep on each pass. Loading mode bumps tick
     * and repaints, which cycles the animation frames. Error mode counts passes and, once tick
     * exceeds 20, returns to the query screen and list mode; starting from tick 0 this takes about
     * four seconds. Other modes block in wait() until notify() is called on this canvas, as
     * shutdown() does.
     */
    public void run() {
        while (running) {
            switch (mode) {
                case MODE_LOADING:
                    try {
                        tick++;
                        repaint();
                        serviceRepaints();
                    } catch (NullPointerException ex) {
                        System.out.println(ex.toString());
                    }
                    break;
                case MODE_ERROR:
                    tick++;
                    if (tick > 20) {
                        FenleRix.instance.returnToQuery();
                        mode = MODE_LIST;
                    }
                    break;
                default:
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    break;
            }

            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Doubles the capacity and keeps the first length chars, so 2000 chars become 4000. gc() runs
     * first to free room for the new array while the old one is still held. The static field is
     * replaced, so callers must read textBuffer again after a call rather than keep the old array.
     */
    public static boolean growTextBuffer() {
        int length = textBuffer.length;
        Runtime.getRuntime().gc();
        char[] newBuffer = new char[length * 2];
        if (newBuffer == null) {
            return false;
        }

        System.arraycopy(textBuffer, 0, newBuffer, 0, length);
        textBuffer = newBuffer;
        return true;
    }

    /**
     * Doubles the audio bytes the same way, from 3000 to 6000 at the starting size; audioLength is
     * not changed.
     */
    public static boolean growAudioBuffer() {
        int length = audioBuffer.length;
        Runtime.getRuntime().gc();
        byte[] newBuffer = new byte[length * 2];
        if (newBuffer == null) {
            return false;
        }

        System.arraycopy(audioBuffer, 0, newBuffer, 0, length);
        audioBuffer = newBuffer;
        return true;
    }

    /**
     * Entries are drawn from topIndex while their row is at most scrollOffset + visibleRows, so a
     * partly shown last row is included. Types 9 and 10 reuse the renderers of 0 and 1.
     */
    private void paintEntries(Graphics graphics) {
        // A white background goes down first; the header is drawn before the rows and the scroll
        // bar after them.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        // When nothing has been parsed, only the not-found message is drawn at mid-height, with no
        // header and no scroll bar.
        if (entries == null || entryCount <= 0) {
            graphics.drawString("\u627e\u4e0d\u5230\u89e3\u91ca", 0, screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }

        paintHeader(graphics);

        for (int i = topIndex; i < entryCount && entries[i].row <= scrollOffset + visibleRows; i++) {
            switch (entries[i].type) {
                case ENTRY_NORMAL:
                case TextLayout.TAG_CHINESE:
                    // Each painter gets the row relative to scrollOffset, and rowY() turns it into
                    // pixels.
                    paintEntry(graphics, entries[i], entries[i].row - scrollOffset);
                    break;
                case ENTRY_PHONETIC:
                case TextLayout.TAG_EXTENDED:
                    paintEntryText(graphics, entries[i], entries[i].row - scrollOffset);
                    break;
                case ENTRY_VOICE:
                    paintTtsIcon(graphics, entries[i], entries[i].row - scrollOffset, selectedIndex);
                    break;
                case ENTRY_TITLE:
                    paintRelationEntry(graphics, entries[i], entries[i].row - scrollOffset);
                    break;
                case TextLayout.TAG_SYNONYMS:
                    paintSelectedEntry(graphics, entries[i], entries[i].row - scrollOffset, selectedIndex);
                    break;
                case TextLayout.TAG_ANTONYMS:
                    paintSelectedEntry(graphics, entries[i], entries[i].row - scrollOffset, selectedIndex);
                    break;
                case TextLayout.TAG_SENSE:
                    paintEntryLevel(graphics, entries[i], entries[i].row - scrollOffset);
                    break;
                case TextLayout.TAG_ENGLISH:
                    paintHighlightedEntry(graphics, entries[i], entries[i].row - scrollOffset);
                    break;
            }
        }

        // The scroll bar is painted last so no row covers it.
        listView.paint(graphics);
    }

    /**
     * Draws textBuffer from start up to end in black at entry.x + 36, which is TEXT_INDENT 41 less
     * 5. A param of 3 adds a dot image at x 5 as a bullet.
     */
    private void paintEntry(Graphics graphics, ShortRecord entry, int offsetY) {
        int y = rowY(offsetY);
        if (entry.param == 3) {
            ImageCache.drawImage(ImageCache.DOT, graphics, 5, y + 5, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(0, 0, 0);
        graphics.drawChars(textBuffer, entry.start, entry.end - entry.start,
                entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses the same layout as paintEntry but in teal, then restores black for later rows.
     */
    private void paintHighlightedEntry(Graphics graphics, ShortRecord entry, int offsetY) {
        int y = rowY(offsetY);
        graphics.setColor(0, 130, 132);
        graphics.drawChars(textBuffer, entry.start, entry.end - entry.start,
                entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
    }

    /**
     * Draws a title image, then a light blue rule 22 pixels below the row top that stops 23 pixels
     * short of the right edge. The text comes from textBuffer when start is set. With start -1,
     * param 1 or 2 picks one of two built-in labels, and any other value draws no text.
     */
    private void paintRelationEntry(Graphics graphics, ShortRecord entry, int offsetY) {
        int y = rowY(offsetY);
        ImageCache.drawImage(ImageCache.TITLE, graphics, entry.x + ServerConfig.TEXT_INDENT - 10, y, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(156, 186, 214);
        graphics.drawLine(entry.x + ServerConfig.TEXT_INDENT - 6, y + 18 + 4,
                screenWidth - 10 - ServerConfig.SCROLL_BAR_MARGIN, y + 18 + 4);
        graphics.setColor(0, 0, 0);

        if (entry.start != -1) {
            graphics.drawChars(textBuffer, entry.start, entry.end - entry.start,
                    entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
        } else if (entry.param == 1) {
            graphics.drawString("\u540c\u4e49\u8bcd", entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
        } else if (entry.param == 2) {
            graphics.drawString("\u53cd\u4e49\u8bcd", entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * A nonzero param is drawn as a bracketed number at x 1 in the small font, and the caller's
     * font is then restored. The entry text follows at the usual indent.
     */
    private void paintEntryLevel(Graphics graphics, ShortRecord entry, int offsetY) {
        int y = rowY(offsetY);
        graphics.setColor(0, 0, 0);

        if (entry.param != 0) {
            Font font = graphics.getFont();
            graphics.setFont(smallFont);
            graphics.drawString("(" + entry.param + ")", 1, y, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(font);
        }

        graphics.drawChars(textBuffer, entry.start, entry.end - entry.start,
                entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The selected link is drawn as a filled box in its link colour with white text. Synonym
     * links use teal and antonym links blue. Font and colour are restored for later rows.
     */
    private void paintSelectedEntry(Graphics graphics, ShortRecord entry, int offsetY, int selected) {
        Font font = graphics.getFont();
        int y = rowY(offsetY);
        graphics.setFont(titleFont);

        if (entry.type == TextLayout.TAG_SYNONYMS) {
            graphics.setColor(0, 130, 132);
        } else {
            graphics.setColor(0, 0, 255);
        }

        if (entry.textIndex == selected) {
            graphics.fillRect(entry.x + ServerConfig.TEXT_INDENT - 6, y, entry.width + 2, entry.height);
            graphics.setColor(255, 255, 255);
        }

        graphics.drawChars(textBuffer, entry.start, entry.end - entry.start,
                entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        graphics.setFont(font);
    }

    /**
     * The text goes through GlyphRenderer, 3 pixels lower than plain text, and its return value is
     * used as the end x of the drawn glyphs. Phonetic entries are wrapped in brackets: the width
     * of '[' shifts the glyphs right, and ']' is drawn at the returned end.
     */
    private void paintEntryText(Graphics graphics, ShortRecord entry, int offsetY) {
        int y = rowY(offsetY);
        int width = 0;
        graphics.setColor(0, 0, 0);

        if (entry.type == ENTRY_PHONETIC) {
            graphics.drawChar('[', entry.x + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
            width += TextLayout.instance.charWidth('[', 0);
        }

        int endX = width + GlyphRenderer.glyphs.drawChars(graphics, textBuffer, entry.start,
                entry.end - entry.start, entry.x + width + ServerConfig.TEXT_INDENT - 5, y + 3);

        if (entry.type == ENTRY_PHONETIC) {
            graphics.drawChar(']', entry.x + endX + ServerConfig.TEXT_INDENT - 5, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * When this text is selected, an 18 by 20 box is filled in the current colour behind the sound
     * icon.
     */
    private void paintTtsIcon(Graphics graphics, ShortRecord entry, int offsetY, int selected) {
        int y = rowY(offsetY);

        if (entry.textIndex == selected) {
            graphics.fillRect(entry.x + ServerConfig.TEXT_INDENT - 6, y + 1, 18, 20);
            graphics.setColor(255, 255, 255);
        }

        ImageCache.drawImage(ImageCache.SOUND, graphics, entry.x + ServerConfig.TEXT_INDENT - 5, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 23-pixel grey band with the current word inside the 25 pixels that rowY() leaves
     * free at the top; nothing is drawn while currentWord is null.
     */
    private void paintHeader(Graphics graphics) {
        if (currentWord != null) {
            graphics.setColor(192, 192, 192);
            graphics.fillRect(0, 0, screenWidth, 23);
            graphics.setColor(0, 0, 0);
            graphics.drawString(currentWord, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Row 0 starts at y 25, under the header; with lineHeight 16, row 2 is at 57.
     */
    private int rowY(int row) {
        return row * lineHeight + 25;
    }

    /**
     * queryStatus 1, 2 and 4 each pick their own message, and any other value picks a general one.
     * Only status 4 adds a progress bar fed by the DictionaryLookup state and clamped to 0..100.
     * On a 240-pixel screen the bar is 220 wide, so a state of 50 fills 110 pixels.
     */
    private void paintLoading(Graphics graphics) {
        String msg;
        switch (queryStatus) {
            case 1:
                msg = "\u67e5\u8be2\u4e2d\uff0c\u8bf7\u7a0d\u5019...";
                break;
            case 2:
                msg = "\u6b63\u5728\u5206\u6790\u6570\u636e...";
                break;
            case 4:
                msg = "\u6b63\u5728\u5b9a\u5236\u670d\u52a1...";
                break;
            default:
                msg = "\u8bf7\u7a0d\u5f85...";
                break;
        }

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        // Frames 3, 4 and 5 cycle with tick.
        ImageCache.drawImage(ImageCache.SEARCH_1 + tick % 3, graphics, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawString(msg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);

        if (queryStatus == 4) {
            int progress = DictionaryLookup.instance.getState();
            if (progress <= 0) {
                progress = 0;
            } else if (progress >= 100) {
                progress = 100;
            }

            int barWidth = screenWidth - 20;
            int fill = progress * barWidth / 100;

            graphics.setColor(115, 94, 236);
            graphics.drawRect(8, screenHeight * 2 / 3, barWidth + 3, 6);
            graphics.fillRect(10, screenHeight * 2 / 3 + 2, fill, 3);
            graphics.setColor(0, 0, 0);
        }
    }

    /**
     * statusCode packs the message code in its low 16 bits and a detail value in its high 16 bits,
     * so 0x00030004 gives code 4 and detail 3. Codes 3 and 9 add a second line one lineHeight
     * lower, and codes above 9 share the default message.
     */
    private void paintError(Graphics graphics) {
        String second = null;
        String first;
        int code = statusCode & 0xFFFF;
        int detail = statusCode >>> 16 & 0xFFFF;

        switch (code) {
            case 0:
                first = "\u8fde\u63a5\u6b63\u5e38";
                break;
            case 1:
                first = "\u5185\u5b58\u4e0d\u8db3\uff01";
                break;
            case 2:
                first = "\u627e\u4e0d\u5230\u8be5\u8bcd\u6761\uff01";
                break;
            case 3:
                first = "\u5f15\u64ce\u6b63\u5728\u4f7f\u7528\u4e2d\uff0c";
                second = "\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01";
                break;
            case 4:
                first = "\u65e0\u6cd5\u8fde\u63a5\u5230\u670d\u52a1\u5668\uff01";
                break;
            case 5:
                first = "\u7528\u6237\u53d6\u6d88\u64cd\u4f5c\uff01";
                break;
            case 6:
                first = "\u67e5\u8be2\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a\uff01";
                break;
            case 7:
                String hint = "\u8bf7\u52ff\u5c06\u4e2d\u82f1\u6587";
                first = "\u6df7\u6742\u8f93\u5165\uff01";
                break;
            case 8:
                first = "\u5305\u6708\u670d\u52a1\u5b9a\u5236\u5931\u8d25\uff01";
                break;
            case 9:
                first = "\u514d\u8d39\u671f\u5df2\u8fc7\uff0c\u9700\u8981\u8ba2\u9605";
                second = "\u624d\u53ef\u4ee5\u4f7f\u7528\u670d\u52a1\uff01";
                break;
            default:
                first = "\u7f51\u7edc\u9519\u8bef\uff01";
                break;
        }

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawString(first, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        if (second != null) {
            graphics.drawString(second, screenWidth / 2, screenHeight / 2 + lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Wraps the first audioLength bytes of audioBuffer as a WAV stream, then realizes and
     * prefetches a player without starting it; resumePlayback() starts it. Nothing happens when no
     * audio is loaded. Any earlier player is released first, which clears audioWord, so in that
     * case a null word leaves audioWord null. A failure while creating or preparing the player
     * releases everything again.
     */
    public void playAudio(String word) {
        if (audioLength <= 0) {
            return;
        }

        if (player != null || audioStream != null) {
            stopAudio();
        }

        if (word != null) {
            audioWord = word;
        }

        audioStream = new ByteArrayInputStream(audioBuffer, 0, audioLength);
        try {
            player = Manager.createPlayer(audioStream, "audio/x-wav");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
            System.out.println(ex.toString());
            stopAudio();
        }
    }

    /**
     * Stops only a playing player and removes the listener before close() so no late events
     * arrive. Clearing audioWord makes playOrQuery() fetch again, and clearing playing lets
     * resumePlayback() start the next clip.
     */
    public void stopAudio() {
        if (player != null) {
            if (playing) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
            }

            player.removePlayerListener(this);
            player.close();
            player = null;
        }

        if (audioStream != null) {
            try {
                audioStream.close();
            } catch (Exception ex) {
            }
            audioStream = null;
        }

        audioWord = null;
        playing = false;
    }

    /**
     * Does nothing while a clip is playing. Builds a player from the current audio on demand and
     * returns quietly if that fails. playing is set before start() and cleared again if start()
     * throws, so a second call cannot start the player twice.
     */
    public void resumePlayback() {
        if (playing) {
            return;
        }

        if (player == null) {
            playAudio((String) null);
        }

        if (player == null) {
            return;
        }

        playing = true;

        try {
            player.start();
        } catch (Exception ex) {
            System.out.println(ex.toString());
            playing = false;
        }
    }

    /**
     * Runs on the player's event thread. The end-of-media and stop events clear playing, so the
     * next resumePlayback() may start the player again.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (event == "endOfMedia" || event == "stopped" || event == "stoppedAtTime") {
            playing = false;
        }
    }

    /**
     * If audioWord is the same String object as currentWord and audio is loaded, plays that clip;
     * otherwise searches currentWord again with the last flag set.
     */
    public void playOrQuery() {
        if (currentWord == audioWord && audioLength > 0) {
            resumePlayback();
        } else {
            FenleRix.instance.search(currentWord, true, true);
        }
    }

    /**
     * Appends to a ring of HISTORY_SIZE slots. When the ring is full, historyEnd has caught up
     * with historyStart, so historyStart advances before the write and the oldest slot is dropped.
     * After ten pushes both are 0, and an eleventh push overwrites slot 0 and moves historyStart
     * to 1.
     */
    private void pushHistory(String word, int top, int selection) {
        if (historyStart == -1) {
            historyStart = 0;
            history[0] = word;
            historyTops[0] = top;
            historySelections[0] = selection;
            historyEnd = 1;
        } else {
            if (historyEnd == historyStart) {
                historyStart = (historyStart + 1) % HISTORY_SIZE;
            }

            history[historyEnd] = word;
            historyTops[historyEnd] = top;
            historySelections[historyEnd] = selection;
            historyEnd = (historyEnd + 1) % HISTORY_SIZE;
        }
    }

    /**
     * Stores a word to be reopened at its top with the first text selected.
     */
    public void addToHistory(String word) {
        pushHistory(word, 0, 0);
    }

    /**
     * Steps historyEnd back and returns that word, leaving its position in restoredTop and
     * restoredSelection. If the popped slot was historyStart, the ring is marked empty again. Null
     * means nothing was stored.
     */
    private String popHistory() {
        if (historyStart == -1) {
            return null;
        }

        historyEnd = (historyEnd + HISTORY_SIZE - 1) % HISTORY_SIZE;
        String word = history[historyEnd];
        restoredTop = historyTops[historyEnd];
        restoredSelection = historySelections[historyEnd];

        if (historyEnd == historyStart) {
            historyStart = -1;
            historyEnd = 0;
        }

        return word;
    }

    /**
     * The slots are not wiped; -1 is enough because every read checks historyStart first.
     */
    public void clearHistory() {
        historyStart = -1;
        historyEnd = 0;
    }

    /**
     * Scans the fully shown rows, those below scrollOffset + visibleRows - 1. The flag i ends at 1
     * when a candidate exists: the next selectable entry after the selected one, or the first
     * selectable entry when the selected text is not in view. When i ends at 0, the selection is
     * the last in view or nothing is selectable, so the view scrolls one row if it can and the
     * scan repeats; a candidate found then becomes the selection. At the bottom with no candidate,
     * nothing changes.
     */
    private void moveSelectionDown() {
        int i = 0;
        int maxScroll = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (visibleRows - 1);
        int pickIdx = -1;

        for (int idx = topIndex; idx < entryCount && entries[idx].row < scrollOffset + visibleRows - 1; idx++) {
            // This test must come before the equality test. On the selected entry, the second test
            // resets pickIdx and i, so only a later selectable entry sets i back to 1.
            if (entries[idx].textIndex != -1 && i == 0) {
                pickIdx = idx;
                i = 1;
            }

            if (entries[idx].textIndex == selectedIndex) {
                pickIdx = idx;
                i = 0;
            }
        }

        if (i == 0) {
            if (maxScroll > 0 && scrollOffset < maxScroll) {
                scrollOffset++;
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }

                while (topIndex < entryCount - 1 && entries[topIndex].row != scrollOffset) {
                    topIndex++;
                }

                listView.setOffset(entries[topIndex].row);
                int pickIdx2 = -1;

                for (int idx = topIndex; idx < entryCount && entries[idx].row < scrollOffset + visibleRows - 1; idx++) {
                    if (entries[idx].textIndex != -1 && i == 0) {
                        pickIdx2 = idx;
                        i = 1;
                    }

                    if (entries[idx].textIndex == selectedIndex) {
                        pickIdx2 = idx;
                        i = 0;
                    }
                }

                if (i != 0) {
                    selectedIndex = entries[pickIdx2].textIndex;
                }

                repaint();
                serviceRepaints();
                return;
            }
        } else {
            selectedIndex = entries[pickIdx].textIndex;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Scans rows below scrollOffset + visibleRows, which includes a partly shown last row, and
     * keeps the last selectable entry seen before the selected text. If the selection is out of
     * view, that is the last selectable entry shown. With no such entry, the view scrolls up one
     * row. i is not reset for the rescan, so when the selected text was already in view nothing is
     * picked and the press only scrolls; the next press can pick the entry that came into view.
     */
    private void moveSelectionUp() {
        int i = 0;
        int pickIdx = -1;

        for (int idx = topIndex; idx < entryCount && entries[idx].row < scrollOffset + visibleRows; idx++) {
            if (entries[idx].textIndex == selectedIndex) {
                i = 1;
            }

            if (entries[idx].textIndex != -1 && i == 0) {
                pickIdx = idx;
            }
        }

        if (pickIdx == -1) {
            if (scrollOffset > 0) {
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                while (topIndex > 0) {
                    if (entries[topIndex].row < scrollOffset) {
                        topIndex++;
                        break;
                    }
                    topIndex--;
                }

                if (topIndex == 0 && entries[topIndex].row < scrollOffset) {
                    topIndex++;
                }

                listView.setOffset(entries[topIndex].row);
                int pickIdx2 = -1;

                for (int idx = topIndex; idx < entryCount && entries[idx].row < scrollOffset + visibleRows; idx++) {
                    if (entries[idx].textIndex == selectedIndex) {
                        i = 1;
                    }

                    if (entries[idx].textIndex != -1 && i == 0) {
                        pickIdx2 = idx;
                    }
                }

                if (pickIdx2 != -1) {
                    selectedIndex = entries[pickIdx2].textIndex;
                }

                repaint();
                serviceRepaints();
                return;
            }
        } else {
            selectedIndex = entries[pickIdx].textIndex;
            repaint();
            serviceRepaints();
        }
    }
}
