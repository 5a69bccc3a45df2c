/*
 * Shows a dictionary lookup on the screen. It draws a loading animation, the parsed result, or an
 * error message, and handles keypad scrolling, link selection, a back history and audio replay.
 * Text and WAV bytes are held in the static buffers with their lengths. loadEntries turns the text
 * into positioned runs through TextLayout, and paint draws them from firstVisible, shifted up by
 * scrollOffset rows. run is a worker loop that animates loading and times out the error page.
 * pushHistory and popHistory keep a ring of earlier words, and the scroll state they restore is
 * applied by the next loadEntries.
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
 * Runnable supplies the worker loop that stopThread ends, and PlayerListener lets playback report
 * when it stops.
 */
public class DictCanvas extends Canvas implements Runnable, PlayerListener {
    // render/UI states
    public static final int MODE_MAIN    = 0;
    /**
     * state holds one of these values; paint, run and the key handlers each branch on it, and keys
     * act only in MODE_MAIN.
     */
    public static final int MODE_LOADING = 1;
    public static final int MODE_ERROR   = 2;
    /**
     * MODE_WAIT has no case in paint or run, so nothing is drawn and the worker thread blocks as
     * it does in MODE_MAIN.
     */
    public static final int MODE_WAIT    = 3;

    // Content styles for rendering
    public static final int STYLE_NORMAL  = 0;    // Normal text.
    /**
     * These are compared with ShortRecord.type in paintEntries, in the same switch as TextLayout
     * tags; STYLE_ACTION is also tested against param in paintPlainEntry to draw a bullet.
     */
    public static final int STYLE_BRACKET = 1;    // Text surrounded with [].
    public static final int STYLE_ICON    = 2;
    public static final int STYLE_ACTION  = 3;    // Replay audio.
    public static final int STYLE_TITLE   = 4;

    // Word relation type
    public static final int REL_NONE    = 0;
    /**
     * Matched against the param of a STYLE_TITLE run that has no text of its own; a param of 2
     * picks the antonym label instead.
     */
    public static final int REL_SYNONYM = 1;
    
    /**
     * Capacity of the history ring; once ten words are held, each new push overwrites the oldest
     * one.
     */
    public static final int HISTORY_SIZE = 10;
    private static final int MAX_PROGRESS = 100;
    
    /**
     * Count of valid chars at the front of textBuffer; only this many are handed to the parser.
     */
    public static int textLength;
    /**
     * Count of WAV bytes in audioBuffer; zero or less makes loadAudio do nothing and makes
     * replayWord search again.
     */
    public static int audioLength;
    /**
     * Only the low 16 bits choose the message in paintError; the high 16 bits are split off
     * separately.
     */
    public static int errorCode;
    /**
     * Starts at 2000 chars and is replaced by a doubled copy in growCharBuffer, so a reference
     * held across that call points at the old array.
     */
    public static char[] textBuffer;
    /**
     * Starts at 3000 bytes and is replaced by a doubled copy in growByteBuffer.
     */
    public static byte[] audioBuffer;
    /**
     * Set by the constructor to the most recently created canvas.
     */
    public static DictCanvas instance;
    public static short screenWidth;
    public static short screenHeight;   

    /**
     * Underlined font used only while drawing synonym and antonym links.
     */
    public Font selectedFont;
    public Font labelFont;

    /**
     * Shown in the header, saved to history when a link is followed, and compared by reference
     * with lastWord in replayWord.
     */
    public String currentWord;
    /**
     * Word the loaded audio belongs to; releasePlayer resets it to null.
     */
    public String lastWord;
    public int state;
    /**
     * Chooses the loading caption: 1, 2 and 4 have their own text, and stage 4 also draws a
     * progress bar.
     */
    public int loadingStage;
    /**
     * Frame counter; loading shows image SEARCH_1 + tick % 3, and the error page leaves once it
     * passes 20.
     */
    public int tick;
    public int entryCount; //the total entries display on current page
    public int spare;
    /**
     * Row number shown at the top of the text area; run rows minus this value give screen lines.
     */
    private int scrollOffset;
    /**
     * Index of the first run on or after scrollOffset; drawing and selection scans start here, so
     * it must move whenever scrollOffset does.
     */
    private int firstVisible;
    /**
     * Number of text lines below the 20 px header, plus one partial line.
     */
    private int linesPerScreen;
    private int lineHeight;
    /**
     * textIndex of the selected link, which is also its index into TextLayout.instance.texts.
     */
    private int selectedIndex;
    /**
     * Runs laid out by TextLayout; the scroll code walks this array expecting rows to ascend with
     * the index.
     */
    public ShortRecord[] entries;
    /**
     * Wraps the first audioLength bytes of audioBuffer for the player; releasePlayer closes it.
     */
    private ByteArrayInputStream audioStream;
    private Player player;
    /**
     * Scroll bar whose range and offset are kept in line with the rows of entries.
     */
    private ProgressBar scroller;
    public boolean loaded;
    /**
     * playing is set just before start and cleared by playerUpdate, releasePlayer or a failed
     * start.
     */
    private boolean running, playing; // whether the worker thread keeps running; whether audio is playing
    private boolean paused = false;
    
    // history of search
    private String[] historyWords;
    /**
     * These run parallel to historyWords; each slot also saves the scroll top and the selected
     * link.
     */
    private int[] historyTops;
    private int[] historySelections;
    /**
     * historyOldest is -1 when the ring is empty; historyNext is the slot the next push writes.
     */
    private int historyOldest;
    private int historyNext;
    /**
     * These are set by popHistory, applied once by the next loadEntries, then reset to zero.
     */
    private int restoredTop;
    private int restoredSelection;

    /**
     * FenleRix.instance.font must already exist, since the line height is read from it here.
     */
    public DictCanvas() {
        // Published before anything else so other code can reach the canvas through the static
        // field.
        instance = this;
        running = true;
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        textBuffer = new char[2000]; audioBuffer = new byte[3000];
        textLength = 0; errorCode = 0; scrollOffset = 0; firstVisible = 0; audioLength = 0; loadingStage = 0;
        selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = FenleRix.instance.font.getHeight(); //height of the fonts
        linesPerScreen = (screenHeight - 20) / lineHeight + 1;
        playing = false;
        scroller = new ProgressBar(1, screenWidth - 8, 19, screenHeight - 20);
        loaded = false;
        historyWords = new String[HISTORY_SIZE]; //10
        historyTops = new int[HISTORY_SIZE]; historySelections = new int[HISTORY_SIZE];
        // -1 marks an empty history; restoredTop and restoredSelection of 0 mean the first page
        // opens at the top.
        historyOldest = -1; historyNext = 0; restoredTop = 0; restoredSelection = 0;
        spare = 0;
    }

    /**
     * running is cleared before the notify, so the woken loop finishes its sleep, sees false and
     * exits. notify must sit inside synchronized(this), or it throws IllegalMonitorStateException.
     */
    public void stopThread() {
        running = false;
        synchronized (this) {
            notify();
        }
        releasePlayer();
    }

    // Parse text in the char buffer, assuming the buffer is in good form
    public int loadEntries() {
        // Returns 1 when the buffer held a fuzzy list and 0 when it held entries; only the second
        // path touches entries and the scroll state.
        int code = 0;// 1 means fuzz and 0 means entries
        loadingStage = 2;
        // A buffer starting with '¦' goes to FenleRix as a fuzzy match list, and entries and the
        // scroll state are left as they were.
        if (textBuffer[0] == '¦') {
            FenleRix.instance.fillFuzzyList(textBuffer, textLength);
            code = 1;
        } else {
            entries = TextLayout.instance.parse(textBuffer, textLength); //entries build up
            entryCount = TextLayout.instance.runCount; //the readied screen entry nums
            // A top saved by popHistory is applied here; for a plain search both values are zero,
            // so the page opens at the first run.
            firstVisible = restoredTop;// reset the params for current page
            selectedIndex = restoredSelection;
            // A saved top at or past entryCount (for example, on an empty page) falls back to the
            // first run with nothing selected.
            if (firstVisible < entryCount)
                scrollOffset = entries[firstVisible].row; //the beginning item to present
            else {
                scrollOffset = 0;
                firstVisible = 0; //set the init value 
                selectedIndex = 0;
            }
            // Cleared so later loads open at the top unless popHistory sets them again.
            restoredTop = 0; restoredSelection = 0; //reset
            // The range covers every row; a last row of 40 gives 41 rows, with linesPerScreen - 1
            // of them visible.
            if (entryCount > 0)
                scroller.setRange(entries[entryCount - 1].row + 1, linesPerScreen - 1);
            else //if no items loaded
                scroller.setRange(0, linesPerScreen - 1);
            scroller.setOffset(scrollOffset);
        }
        return code;
    }

    /**
     * The MODE_MAIN case falls through into default, which only breaks, so keys in every other
     * mode are ignored.
     */
    public void keyPressed(int keyCode) {
        switch (state) {
        case MODE_MAIN:
            handleKeyPress(keyCode);
        default:
            break;
        }
    }

    public void keyRepeated(int keyCode) {
        switch (state) {
        case MODE_MAIN:
            handleKeyRepeat(keyCode);
        default:
            break;
        }
    }

    public void keyReleased(int keyCode) {
        switch (state) {
        case MODE_MAIN:
            handleKeyRelease(keyCode);
        default:
            break;
        }
    }

    /**
     * Keys 1, 7, 3 and 9 scroll by whole pages. Any other key goes through its game action to move
     * the selection, open a link or go back.
     */
    private void handleKeyPress(int keyCode) {
        int gameAction;
        switch (keyCode) {
        case Canvas.KEY_NUM1: // Return to top
            // Going to the top resets firstVisible to 0 and so relies on entries being non-null
            // whenever scrollOffset is positive.
            if (scrollOffset > 0) {
                scrollOffset = 0;
                firstVisible = 0;
                scroller.setOffset(entries[firstVisible].row);
                repaint();
                serviceRepaints();
            }
            break;
        case Canvas.KEY_NUM7: // Jump to bottom.
            // This is the largest scroll offset that still fills the screen. For example, a last
            // row of 40 with 16 lines per screen gives 41 - 15 = 26. Zero or less means the page
            // fits on one screen or has no runs.
            int lastLine = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (linesPerScreen - 1);
            if (lastLine > 0 && scrollOffset < lastLine) {
                scrollOffset = lastLine;
                // firstVisible moves forward to the first run on the new top row; if no run starts
                // there, it stops on the last run.
                while (firstVisible < entryCount - 1)
                    if (entries[firstVisible].row == scrollOffset)
                        break;
                    else
                        firstVisible++;
                scroller.setOffset(entries[firstVisible].row);
                repaint();
                serviceRepaints();
            }
            return;
        case Canvas.KEY_NUM3: // Page up.
            if (scrollOffset > 0) {
                // A page moves linesPerScreen - 2 rows, for example 14 rows with 16 lines per
                // screen, and is clamped at row 0.
                scrollOffset -= (linesPerScreen - 2);
                if (scrollOffset < 0) scrollOffset = 0;
                // Walks back over runs on or below the new top row; at the first run above it, it
                // steps forward one, which leaves the earliest run at or after scrollOffset.
                while (firstVisible > 0)
                    if (entries[firstVisible].row >= scrollOffset)
                        firstVisible--;
                    else {
                        firstVisible++;
                        break;
                    }
                // When the walk reaches index 0, run 0 was never checked, so it is skipped here if
                // it lies above the new top.
                if (firstVisible == 0 && entries[firstVisible].row < scrollOffset) firstVisible++;
                scroller.setOffset(entries[firstVisible].row);
                repaint();
                serviceRepaints();
            }
            return;
        case Canvas.KEY_NUM9: // Page down.
            lastLine = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (linesPerScreen - 1);
            if (lastLine > 0 && scrollOffset < lastLine) {
                // Moves down one page but never past lastLine, so the last screen is always full.
                scrollOffset += (linesPerScreen - 2);
                if (scrollOffset > lastLine) scrollOffset = lastLine;
                while (firstVisible < entryCount - 1)
                    if (entries[firstVisible].row == scrollOffset)
                        break;
                    else
                        firstVisible++;
                
                scroller.setOffset(entries[firstVisible].row);
                repaint();
                serviceRepaints();
            }
            return;
        default:
            // getGameAction may throw for a key code with no mapping; -1 then matches no case and
            // the key is ignored.
            gameAction = -1;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
                // intentionally blank
            }
            switch (gameAction) {
            case Canvas.DOWN:
                moveSelectionDown();
                break;
            case Canvas.UP:
                moveSelectionUp();
                break;
            case Canvas.FIRE:
                // selectedIndex indexes TextLayout's link texts. Each run of a link carries that
                // index in textIndex, and -1 marks a run that is not a link.
                if (selectedIndex >= 0 && selectedIndex < TextLayout.instance.textCount) {
                    int found = 0; // stays on the first entry when the link is not found
                    int item = 0;
                    for (item = 0; item < entryCount; item++)
                        if (entries[item].textIndex == selectedIndex) {
                            found = item;
                            break;
                        }
                    // If the link's run lies outside the selectable rows scrollOffset to
                    // scrollOffset + linesPerScreen - 2, FIRE does nothing. When no run matches,
                    // found stays 0 and this check is skipped.
                    if (item < entryCount)
                        if (entries[found].row < scrollOffset || entries[found].row > scrollOffset + linesPerScreen - 2)
                            break; // selected link is not visible.
                    // The speaker run replays the audio. Any other link saves the current word,
                    // top run and selection before searching the link text, so LEFT can come back
                    // to the same spot.
                    if (entries[found].type == STYLE_ACTION)
                        replayWord();
                    else {
                        pushHistory(currentWord, firstVisible, selectedIndex);
                        FenleRix.instance.search(TextLayout.instance.texts[selectedIndex], true, false);
                    }
                }
                break;
            case Canvas.LEFT:
                // popHistory also sets restoredTop and restoredSelection, which loadEntries applies
                // once the search result arrives.
                String word = popHistory();
                if (word != null)
                    FenleRix.instance.search(word, true, false);
                break;
            }
            break;
        }
    }

    /**
     * Only paging and up/down movement repeat while a key is held; keys 1 and 7, FIRE and LEFT act
     * once per press.
     */
    private void handleKeyRepeat(int keyCode) {
        int gameAction;
        switch (keyCode) {
        case Canvas.KEY_NUM3: // Page up.
            if (scrollOffset > 0) {
                scrollOffset -= (linesPerScreen - 2);
                if (scrollOffset < 0) scrollOffset = 0;
                while (firstVisible > 0)
                    if (entries[firstVisible].row >= scrollOffset)
                        firstVisible--;
                    else {
                        firstVisible++;
                        break;
                    }
                if (firstVisible == 0 && entries[firstVisible].row < scrollOffset) firstVisible++;
                scroller.setOffset(entries[firstVisible].row);
                repaint();
                serviceRepaints();
            }
            return;
        case Canvas.KEY_NUM9: // Page down.
            int lastLine = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (linesPerScreen - 1);
            if (lastLine > 0 && scrollOffset < lastLine) {
                scrollOffset += (linesPerScreen - 2);
                if (scrollOffset > lastLine) scrollOffset = lastLine;
                while (firstVisible < entryCount - 1)
                    if (entries[firstVisible].row == scrollOffset)
                        break;
                    else
                        firstVisible++;
                
                scroller.setOffset(entries[firstVisible].row);
                repaint();
                serviceRepaints();
            }
            return;
        default:
            gameAction = -1;
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
                // intentionally blank
            }
            switch (gameAction) {
            case Canvas.DOWN:
                moveSelectionDown();
                break;
            case Canvas.UP:
                moveSelectionUp();
                break;
            default:
                break;
            }
            break;
        }
    }

    private void handleKeyRelease(int keyCode) {
    }

    // ================== Draw on the paint board ==================
    protected void paint(Graphics g) {
        g.setFont(FenleRix.instance.font); //set the page font
        // Only MODE_LOADING, MODE_MAIN and MODE_ERROR draw; in any other state the screen is left
        // as it was.
        switch (state) {
        case MODE_LOADING:
            paintLoading(g); //paint the loading animation
            break;
        case MODE_MAIN:
            paintEntries(g); //paint the main entries
            break;
        case MODE_ERROR:
            paintError(g);
            break;
        }
    }

    // Separate thread running task
    public void run() {
        // Each pass sleeps 200 ms. Loading repaints the next animation frame, and the error page
        // counts ticks. Any other state blocks in wait until something calls notify on this
        // canvas, so switching state alone does not wake the loop.
        while (running) {
            switch (state) {
            case MODE_LOADING:
                try {
                    tick++;
                    repaint();
                    serviceRepaints();
                } catch (NullPointerException e) {
                    System.out.println(e.toString());
                }
                break;
            case MODE_ERROR:
                tick++; //keeps the error page on screen for a while
                // At about 200 ms per pass, 21 ticks keep the page up for roughly four seconds,
                // but only if tick is 20 or less when MODE_ERROR begins.
                if (tick > 20) {
                    // After the state goes back to MODE_MAIN, the next pass reaches the default
                    // case and blocks in wait.
                    FenleRix.instance.returnToQuery();
                    state = MODE_MAIN; //return the main page
                }
                break;
            default:
                synchronized (this) {
                    try {
                        wait();
                    } catch (InterruptedException e) {/* intentionally blank */
                    }
                }
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {/* intentionally blank */
            }
        }
    }

    /**
     * Doubles the char buffer and copies every existing char, for example from 2000 to 4000; the
     * gc call first tries to free room for the new array.
     */
    public static boolean growCharBuffer() {
        int length = textBuffer.length;
        Runtime.getRuntime().gc();
        char[] temp = new char[length * 2];
        if (temp == null) return false;
        System.arraycopy(textBuffer, 0, temp, 0, length);
        textBuffer = temp;
        return true;
    }

    /**
     * Same doubling as growCharBuffer, applied to the audio bytes, for example from 3000 to 6000.
     */
    public static boolean growByteBuffer() {
        int length = audioBuffer.length;
        Runtime.getRuntime().gc();
        byte[] temp = new byte[length * 2];
        if (temp == null) return false;
        System.arraycopy(audioBuffer, 0, temp, 0, length);
        audioBuffer = temp;
        return true;
    }

    // This method paints meanings on the screen.
    private void paintEntries(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight); //clear the screen as the background become white
        g.setColor(0, 0, 0);
        // With no runs, a fixed notice is drawn at mid-height instead of the header and scroll
        // bar.
        if (entries != null && entryCount > 0) { //has been retrived
            paintHeader(g); //draw the page header
            // Each run is drawn on line row - scrollOffset. The loop stops after row scrollOffset
            // + linesPerScreen, for example row 26 when the offset is 10 and there are 16 lines.
            for (int item = firstVisible; item < entryCount; item++) {
                if (entries[item].row > scrollOffset + linesPerScreen) break; //print low limit
                // STYLE values and TextLayout tags share this switch, so they must stay distinct
                // for it to compile; any type without a case is not drawn.
                switch (entries[item].type) {
                case STYLE_NORMAL:                	
                case TextLayout.TAG_CHINESE:
                    paintPlainEntry(g, entries[item], entries[item].row - scrollOffset);
                    break;
                case STYLE_BRACKET:
                case TextLayout.TAG_EXTENDED:
                    paintWrappedEntry(g, entries[item], entries[item].row - scrollOffset);
                    break;
                case STYLE_ACTION:
                    paintVoiceIcon(g, entries[item], entries[item].row - scrollOffset, selectedIndex);
                    break;
                case STYLE_TITLE:
                    paintRelationEntry(g, entries[item], entries[item].row - scrollOffset);
                    break;
                case TextLayout.TAG_SYNONYMS:
                    paintSelectedEntry(g, entries[item], entries[item].row - scrollOffset, selectedIndex);
                    break;                                                       
                case TextLayout.TAG_ANTONYMS:
                    paintSelectedEntry(g, entries[item], entries[item].row - scrollOffset, selectedIndex);
                    break;
                case TextLayout.TAG_SENSE:
                    paintSenseEntry(g, entries[item], entries[item].row - scrollOffset);
                    break;
                case TextLayout.TAG_ENGLISH:
                    paintEnglishEntry(g, entries[item], entries[item].row - scrollOffset);                    
                    break;              
                default:
                    break;
                }
            }
            scroller.paint(g); //paint the scroller bar
        } else {
            g.drawString("找不到解释", 0, screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private void paintPlainEntry(Graphics g, ShortRecord entry, int rowY) {
        int y = lineY(rowY);
        // A param equal to STYLE_ACTION adds a dot bullet at x = 5, in the left margin before the
        // text.
        if (entry.param == STYLE_ACTION) ImageCache.drawImage(ImageCache.DOT, g,  5, y + 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        // Text starts at x + 22, leaving the left margin for icons such as the one drawn at x =
        // 5.
        g.drawChars(textBuffer, entry.start, entry.end - entry.start, entry.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
    }
    
    private void paintEnglishEntry(Graphics g, ShortRecord entry, int rowY) {
    	 int y = lineY(rowY);
         // English text is drawn teal, and black is restored for the runs after it.
         g.setColor(0, 130, 132);
         g.drawChars(textBuffer, entry.start, entry.end - entry.start, entry.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
         g.setColor(0,0,0);
    }

    private void paintRelationEntry(Graphics g, ShortRecord entry, int rowY) {
        int y = lineY(rowY);
        // Draws the title image 10 px left of the text start and a light rule at y + 17 that ends
        // 18 px short of the right edge.
        ImageCache.drawImage(ImageCache.TITLE, g, entry.x + 27 - 10, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(156, 186, 214);
        g.drawLine(entry.x + 27 - 6, y + 18 - 1, screenWidth - 10 - 8, y + 18 - 1);
        g.setColor(0, 0, 0);
        // A start of -1 means the run has no text of its own, so a fixed label is chosen by
        // param.
        if (entry.start != -1)
            g.drawChars(textBuffer, entry.start, entry.end - entry.start, entry.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
        else if (entry.param ==REL_SYNONYM )
            g.drawString("同义词", entry.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
        else if (entry.param == 2 )
            g.drawString("反义词", entry.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
    }

    private void paintSenseEntry(Graphics g, ShortRecord entry, int rowY) {
        int y = lineY(rowY);
        g.setColor(0, 0, 0);
        // A nonzero param is drawn as a small "(n)" at the left edge, for example "(2)". The
        // previous font is restored afterwards.
        if (entry.param != 0) {
            Font prevFont = g.getFont();
            g.setFont(labelFont);
            g.drawString("(" + entry.param + ")", 1, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(prevFont);
        }
        g.drawChars(textBuffer, entry.start, entry.end - entry.start, entry.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Every run carrying the selected textIndex is boxed, so a link split over several runs is
     * highlighted in each piece. The caller's font and a black color are restored at the end.
     */
    private void paintSelectedEntry(Graphics g, ShortRecord run, int rowY, int selectedItem) {
        Font prevFont = g.getFont();
        int y = lineY(rowY);
        g.setFont(selectedFont); //set the font 
        // Synonym links are drawn teal and antonym links blue. The selected link gets a filled box
        // with white text.
        if (run.type == TextLayout.TAG_SYNONYMS) g.setColor(0, 0x82, 0x84);
        else g.setColor(0x00, 0x00, 0xFF);                      	
        if (run.textIndex == selectedItem) {
            // The box starts 1 px left of the text and is 2 px wider than the run, so the white
            // text sits inside it.
            g.fillRect(run.x + 27 - 6, y, run.width + 2, run.height);
            g.setColor(255, 255, 255);
        }
        g.drawChars(textBuffer, run.start, run.end - run.start, run.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.setFont(prevFont);
    }

    private void paintWrappedEntry(Graphics g, ShortRecord entry, int rowY) {        
        int y = lineY(rowY);
        int xOffset = 0;
        g.setColor(0, 0, 0);
        // Only STYLE_BRACKET runs get the brackets; TAG_EXTENDED runs draw just the glyphs.
        if (entry.type == STYLE_BRACKET) {
            g.drawChar('[', entry.x + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
            xOffset += TextLayout.instance.charWidth('[', 0);
        }
        // The width that GlyphRenderer returns advances xOffset, so the closing bracket lands
        // right after the drawn glyphs.
        xOffset += GlyphRenderer.glyphs.drawChars(g, textBuffer, entry.start, entry.end - entry.start, entry.x + xOffset + 27 - 5, y + 3);
        if (entry.type == STYLE_BRACKET)
            g.drawChar(']', entry.x + xOffset + 27 - 5, y, Graphics.TOP | Graphics.LEFT);
    }    
    
    private void paintVoiceIcon(Graphics g, ShortRecord entry, int runY, int selectedItem) {
        int y = lineY(runY);

        // The selected speaker gets a 16 by 16 box in the current color behind the icon.
        if (entry.textIndex == selectedItem) { // draw a square                        
            g.fillRect(entry.x + 27 - 6, y + 1, 16, 16);
            g.setColor(255, 255, 255);
        }
        ImageCache.drawImage(ImageCache.SOUND, g, entry.x + 27 - 5, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a grey band 18 px tall with the word in it; the text rows start below it, at y = 20.
     */
    private void paintHeader(Graphics g) {
        if (currentWord != null) {
            g.setColor(0xC0, 0xC0, 0xC0);
            g.fillRect(0, 0, screenWidth, 18);
            g.setColor(0, 0, 0);
            g.drawString(currentWord, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private int lineY(int i) {
        return i * lineHeight + 20;
    }

    private void paintLoading(Graphics g) {
        String s = null;
        switch (loadingStage) {
        case 1:
            s = "查询中，请稍候...";
            break;
        case 2:
            s = "正在分析数据...";
            break;
        case 4:
            s = "正在定制服务...";
            break;
        default:
            s = "请稍待...";
            break;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight); //clear the screen
        g.setColor(0, 0, 0);
        // Three images alternate as tick rises, one frame for each 200 ms pass of run.
        ImageCache.drawImage(ImageCache.SEARCH_1 + tick % 3, g, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawString(s, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        if (loadingStage == 4) {
            // Progress from DictionaryLookup is clamped to 0 to 100 and scaled to the bar; a 240
            // px screen at 50 % fills 110 of 220 px.
            int rPercent = DictionaryLookup.instance.getState();
            if (rPercent <= 0) rPercent = 0; else if (rPercent >= 100) rPercent = 100;
            int fWidth = screenWidth - 20;
            int cWidth = rPercent * fWidth / 100;
            g.setColor(115, 94, 236);
            g.drawRect(8, screenHeight * 2 / 3, fWidth + 3, 6);//the surrounding frame
            g.fillRect(10, screenHeight * 2 / 3 + 2, cWidth, 3); //the progress for the whole process
            g.setColor(0, 0, 0);
        }
    }

    private void paintError(Graphics g) {
        String errorMsg = null, e = null;
        // Codes 3, 7 and 9 also set a second line, drawn one lineHeight lower. Codes with no case
        // of their own show the default network message.
        int code = (errorCode & 0x0000FFFF);
        int daysLeft = ((errorCode >>> 16) & 0x0000FFFF);

        switch (code) {
        case 1:
            errorMsg = "内存不足！";
            break;
        case 0:
            errorMsg = "连接正常";
            break;
        case 4:
            errorMsg = "无法连接到服务器！";
            break;
        case 6:
            errorMsg = "查询内容不能为空！";
            break;           
        case 8:
            errorMsg = "包月服务定制失败！";
            break;
        case 5:
            errorMsg = "用户取消操作！";
            break;
        case 9:
            errorMsg = "免费期已过，需要订阅";
            e = "才可以使用服务！";
            break;
        case 2:
            errorMsg = "找不到该词条！";
            break;
        case 3:
            errorMsg = "引擎正在使用中，";
            e = "请稍后再试！";
            break;
        case 7:
            errorMsg = "请勿将中英文";
            e = "混杂输入！";
            break;
        default:
            errorMsg = "网络错误！";
            break;
        }

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 0, 0);
        g.drawString(errorMsg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        if (e != null)
            g.drawString(e, screenWidth / 2, screenHeight / 2 + lineHeight,
                    Graphics.HCENTER | Graphics.BOTTOM);
    }

    // ================== Audio playback ==================
    public void loadAudio(String word) {
        // With no audio bytes it returns before touching the current player.
        if (audioLength <= 0) return;
        if (player != null || audioStream != null) releasePlayer();
        // lastWord is set after releasePlayer because that call resets it to null; a null word
        // leaves it null.
        if (word != null) lastWord = word;

        audioStream = new ByteArrayInputStream(audioBuffer, 0, audioLength);
        try {
            // The player reads the buffered bytes as WAV. realize and prefetch run here so that
            // start has less to do; any failure frees the half-built player and stream.
            player = Manager.createPlayer(audioStream, "audio/x-wav");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            System.out.println(e.toString());
            releasePlayer();
        }
    }

    /**
     * stop is tried only while playing. The listener is removed before close, and both the player
     * and the stream are dropped so the next play rebuilds them from the buffer.
     */
    public void releasePlayer() {
        if (player != null) {
            if (playing) {
                try {
                    player.stop();
                } catch (Exception e) {/* intentionally blank */
                }
            }
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
        if (audioStream != null) {
            try {
                audioStream.close();
            } catch (Exception e) {/* intentionally blank */
            }
            audioStream = null;
        }
        lastWord = null;
        playing = false;
    }

    public void playAudio() {
        // The playing flag keeps a second press from restarting audio that is already running.
        if (playing) return;

        // Loads lazily from the buffer when no player is ready, or when the player closed itself.
        if (player == null || player.getState() == Player.CLOSED) loadAudio(lastWord);
        if (player == null) return;

        // playing is set before start and cleared again if start throws, so a failed start does
        // not block later replays.
        playing = true;
        try {
            player.start();
        } catch (Exception e) {
            System.out.println(e.toString());
            playing = false;
        }
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        // End of media or either kind of stop clears playing, which lets the next playAudio start
        // again.
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED
                || event == "stoppedAtTime") playing = false;
    }

    public void replayWord() {
        // This is a reference comparison; the buffered audio plays only when lastWord is the same
        // String object as currentWord. Otherwise a new search for the word is started.
        if (currentWord == lastWord && audioLength > 0)
            playAudio();
        else
            FenleRix.instance.search(currentWord, true, true);
    }

    // ================== History stack ==================
    private void pushHistory(String word, int top, int selection) {
        // The first push into an empty ring fills slot 0 and sets the next slot to 1.
        if (historyOldest == -1) {
            historyOldest = 0;
            historyWords[0] = word;
            historyTops[0] = top;
            historySelections[0] = selection;
            historyNext = 1;
        } else {
            // When the ring is full, historyNext has caught up with historyOldest; the oldest
            // entry moves on and its slot is overwritten. After ten pushes, historyNext is back at
            // 0, so the eleventh push overwrites slot 0 and moves historyOldest to 1.
            if (historyNext == historyOldest)
                historyOldest = (historyOldest + 1) % HISTORY_SIZE;
            historyWords[historyNext] = word;
            historyTops[historyNext] = top;
            historySelections[historyNext] = selection;
            historyNext = (historyNext + 1) % HISTORY_SIZE;
        }
    }

    public void addHistory(String word) {
        // A word added this way returns at the top of its page with the first link selected.
        pushHistory(word, 0, 0);
    }

    private String popHistory() {
        if (historyOldest == -1) return null;

        // Steps back one slot, wrapping from 0 to 9, and reads the newest entry; its saved scroll
        // state waits for the next loadEntries.
        historyNext = (historyNext + HISTORY_SIZE - 1) % HISTORY_SIZE;
        String word = historyWords[historyNext];
        restoredTop = historyTops[historyNext];
        restoredSelection = historySelections[historyNext];

        // With one entry left (oldest 0, next 1), next becomes 0, which equals oldest, so the ring
        // is marked empty.
        if (historyNext == historyOldest) {// last entry
            historyOldest = -1;
            historyNext = 0;
        }
        return word;
    }

    public void clearHistory() {
        // Only the markers are reset; the old slots keep their values until they are overwritten.
        historyOldest = -1;
        historyNext = 0;
    }

    // ================== Item selection ==================
    private void moveSelectionDown() {
        // Scans runs in rows scrollOffset to scrollOffset + linesPerScreen - 2, for example rows
        // 10 to 24 with 16 lines. selectable ends true when a link follows the selected one in
        // view, or when the selection is out of view and any link is visible; lastLink then holds
        // that link's run.
        boolean selectable = false;
        int lastLink = 0;
        int lastTop = entryCount == 0 ? 0 : entries[entryCount - 1].row + 1 - (linesPerScreen - 1);
        for (int currentItem = firstVisible; currentItem < entryCount; currentItem++) {
            if (entries[currentItem].row >= scrollOffset + linesPerScreen - 1) break;
            if (entries[currentItem].textIndex != -1 && !selectable) {
                lastLink = currentItem;
                selectable = true;
            }
            if (entries[currentItem].textIndex == selectedIndex) {
                selectable = false;
                lastLink = currentItem;
            }
        }
        // With no link below the selection, the view scrolls down one row if it can and the scan
        // repeats on the new view. If the view is already at the bottom, nothing changes.
        if (!selectable) {
            if (lastTop > 0 && scrollOffset < lastTop) {
                scrollOffset++;
                if (scrollOffset > lastTop) scrollOffset = lastTop;
                while (firstVisible < entryCount - 1)
                    if (entries[firstVisible].row != scrollOffset)
                        firstVisible++;
                    else
                        break;
                
                scroller.setOffset(entries[firstVisible].row);

                lastLink = -1;
                selectable = false;

                for (int currentItem = firstVisible; currentItem < entryCount; currentItem++) {
                    if (entries[currentItem].row >= scrollOffset + linesPerScreen - 1) break;
                    if (entries[currentItem].textIndex != -1 && !selectable) {
                        lastLink = currentItem;
                        selectable = true;
                    }
                    if (entries[currentItem].textIndex == selectedIndex) {
                        lastLink = currentItem;
                        selectable = false;
                    }
                }
                // After scrolling, the selection moves only if the new view shows a link after the
                // current one; otherwise only the view has moved.
                if (selectable)
                    selectedIndex = entries[lastLink].textIndex;

                repaint();
                serviceRepaints();
                return;
            }
        } else {
            selectedIndex = entries[lastLink].textIndex;
            repaint();
            serviceRepaints();
            return;
        }
    }

    private void moveSelectionUp() {
        boolean selectable = false;
        int prevLink = -1;
        // Scans rows up to scrollOffset + linesPerScreen - 1. prevLink ends on the last link run
        // before the selected link's first run, or on the last visible link when the selection is
        // out of view.
        for (int currentItem = firstVisible; currentItem < entryCount; currentItem++) {
            if (entries[currentItem].row >= scrollOffset + linesPerScreen) break;
            if (entries[currentItem].textIndex == selectedIndex) selectable = true;
            if (entries[currentItem].textIndex != -1 && !selectable) prevLink = currentItem;
        }

        // With no earlier link in view, the view scrolls up one row if it can, and the
        // earliest-run walk used for paging re-finds firstVisible.
        if (prevLink == -1) {
            if (scrollOffset > 0) {// scroll up text one line.
                scrollOffset--;
                if (scrollOffset < 0) scrollOffset = 0;

                while (firstVisible > 0)
                    if (entries[firstVisible].row >= scrollOffset)
                        firstVisible--;
                    else {
                        firstVisible++;
                        break;
                    }
                if (firstVisible == 0 && entries[firstVisible].row < scrollOffset) firstVisible++;
                scroller.setOffset(entries[firstVisible].row);

                prevLink = -1;
                selectable = false;

                for (int currentItem = firstVisible; currentItem < entryCount; currentItem++) {
                    if (entries[currentItem].row >= scrollOffset + linesPerScreen) break;
                    if (entries[currentItem].textIndex == selectedIndex) selectable = true;
                    if (entries[currentItem].textIndex != -1 && !selectable) prevLink = currentItem;
                }
                // The rescan moves the selection only if the new top row brought an earlier link
                // into view.
                if (prevLink != -1)
                    selectedIndex = entries[prevLink].textIndex;

                repaint();
                serviceRepaints();
                return;
            }
        } else {
            selectedIndex = entries[prevLink].textIndex;
            repaint();
            serviceRepaints();
            return;
        }
    }
}
