/*
 * A single-line text field driven by phone keypad codes, with two entry modes: multi-tap letters,
 * and digit sequences that look up candidate strings, where the selected candidate's mapped string
 * offers single characters to insert. handleKey is the entry point: it routes a key to
 * handleNumberKey or handleCandidateKey by inputMode, then to cursor or candidate navigation by
 * subState. paint draws the field and the letter strip or candidate list from the same fields. A
 * multi-tap letter stays pending until another key, '*' or an 800 ms Timer commits it, and the
 * timer runs commitPending on its own thread. The four callbacks are used without null checks, so
 * they must be set before painting or key handling.
 */
package fenlerix;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import app.pinyin.PinyinDictLoader;
import app.pinyin.PinyinTable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class T9InputField {
    private int textLeft;
    private int top;
    private int width;
    private int height;
    private int lineHeight;
    private final int margin = 3;
    private final int maxLength = 100;
    private Font font;
    /**
     * Committed text; while a letter is pending mid-text it also holds the previewed letter at
     * cursorPos, but at the end of the text the preview is only painted.
     */
    private String text = "";
    /**
     * Letter highlighted in the letter strip, written by drawLetterBar during paint; a blank means
     * no preview, which canInsert and the '#' toggle check rely on, and commitPending resets it to
     * blank.
     */
    private char cursorChar = ' ';
    /**
     * 0 routes keys to multi-tap letters and 1 to digit lookup; paint shows the letter UI for 0
     * and 2 and the candidate UI for any other value, and fitText reassigns it from the text.
     */
    private int inputMode = 0;
    /**
     * Pixel x of the cursor, textLeft + 3 + width of the text before cursorPos; textLeft + 3 when
     * the cursor is at the start.
     */
    private int cursorX;
    /**
     * First letter of the key last pressed; compared with the next key to tell whether a different
     * key was pressed.
     */
    private char lastChar;
    /**
     * Character index of the cursor in text, kept in step with cursorX.
     */
    private int cursorPos = 0;
    /**
     * 1-based position of the pending letter on its key, e.g. 2 on the 'a' key means 'b'; 0 after
     * a commit.
     */
    private int pressCount = 0;
    /**
     * Set while a multi-tap letter is shown but not yet committed; getText returns null meanwhile.
     */
    private boolean keyPending = false;
    /**
     * Same first letter as lastChar; drawLetterBar uses it to choose which letters to draw.
     */
    private char lastKey;
    private char pendingChar;
    /**
     * Replaced on every press because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer;
    private Image bgLatin;
    private Image bgChinese;
    private Image letterBg;
    private Image pinyinBg;
    private Image highlightBg;
    private ScrollBar scrollBar;
    public boolean chineseMode = true;
    /**
     * When set, paint highlights the whole text instead of drawing the cursor, and the next key
     * either clears the text or, for left/right, keeps it with the cursor at the end.
     */
    public boolean selecting = false;
    private UpdateListener changeListener;
    private Updatable updater;
    private CandidateBar candidateBar;
    private ModeListener modeListener;
    /**
     * Widths of 'a' and of the character used to space hint characters; the strip images and
     * layout are sized from them.
     */
    int letterWidth;
    int cjkCharWidth;
    private static final int MODE_PLAIN = 0;
    private static final int MODE_CANDIDATE = 1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    /**
     * 0 sends unhandled keys to text cursor movement, 1 to candidate navigation; it becomes 1 once
     * digits have been typed in mode 1.
     */
    private int subState = 0;
    /**
     * Records that the preview letter was already inserted mid-text, so later presses overwrite it
     * instead of inserting again.
     */
    private boolean charInserted = false;
    private PinyinTable lookup;
    private PinyinDictLoader resourceLoader;
    /**
     * Maps a candidate string to the characters offered for it; loaded once, and the code allows
     * it to be null, in which case no hint is shown.
     */
    private Hashtable hintMap;
    /**
     * Digits typed in mode 1, looked up on every change.
     */
    private String digitBuffer = "";
    /**
     * Main result list from lookupCodes; read up to its first null entry, and null means no list.
     */
    private String[] candidates;
    /**
     * Result list from lookupPrefix, shown after the main rows; duplicates of main entries are
     * removed.
     */
    private String[] extraCandidates;
    /**
     * Page of seven hint characters currently shown.
     */
    private int pageIndex = 0;
    /**
     * Hint characters for the selected main candidate, or null when the selection is an extra or
     * has no entry.
     */
    private String hintText;
    /**
     * Visible page of hintText as computed by the last paint; select reads from it.
     */
    private String pageText;
    private String chosenText;
    /**
     * Index in the combined list, main candidates first then extras.
     */
    private short selectedIndex = 0;
    /**
     * Index of the chosen character within the whole hintText, not just the page.
     */
    private int charIndex = 0;
    private int candidateCount = 0;
    private int extraCount = 0;
    /**
     * Index of the first list row shown; it scrolls by one to keep selectedIndex within pageSize
     * rows.
     */
    private int firstVisible = 0;
    private int pageSize = 3;
    /**
     * Makes paint call onSwitch(0) only once per entry into chineseMode.
     */
    private boolean modeSwitched = false;

    /**
     * Builds the two field backgrounds and the popup strips once, so paint only blits images.
     */
    T9InputField(int left, int top, int width, int height) {
        // Room is reserved on the left for the mode icon; text and the popup strips all start at
        // textLeft.
        this.textLeft = left + Resources.inputChinese.getWidth();
        this.top = top;
        this.width = width;
        this.height = height;
        // The 3 px padding after textLeft is added to every text and cursor x in this class.
        this.cursorX = 3 + this.textLeft;
        this.lookup = new PinyinTable();
        this.resourceLoader = new PinyinDictLoader();
        this.timer = new Timer();
        // The hint table is loaded once here and shared by all lookups.
        this.hintMap = this.resourceLoader.loadTable("/res/icons/PYBlock_utf8.res");
        this.font = Resources.defaultFont;
        this.lineHeight = this.font.getHeight();
        this.letterWidth = this.font.charWidth('a');
        this.cjkCharWidth = this.font.charWidth('\u4e00');
        this.bgLatin = Image.createImage(this.width, this.height);
        this.bgChinese = Image.createImage(this.width, this.height);
        this.bgLatin.getGraphics().drawImage(Resources.inputScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.bgChinese.getGraphics().drawImage(Resources.inputScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Centres the field strip vertically, e.g. height 30 and a 20 px strip give 5.
        int tileY = (this.height - Resources.inputFrontBlack.getHeight()) / 2;

        int pos;
        // Both backgrounds are tiled with the same step, the width of inputFrontBlack, from
        // textLeft to 4 px before the right edge; the end caps drawn next cover both ends.
        for (pos = this.textLeft; pos < this.width - 4; pos += Resources.inputFrontBlack.getWidth()) {
            this.bgLatin.getGraphics().drawImage(Resources.inputBlack, pos, tileY, Graphics.TOP | Graphics.LEFT);
            this.bgChinese.getGraphics().drawImage(Resources.inputFrontBlack, pos, tileY, Graphics.TOP | Graphics.LEFT);
        }

        this.bgLatin.getGraphics().drawImage(Resources.inputBegin, this.textLeft, tileY, Graphics.TOP | Graphics.LEFT);
        this.bgLatin.getGraphics().drawImage(Resources.inputEnd, this.width - 2, tileY, Graphics.TOP | Graphics.RIGHT);
        this.bgChinese.getGraphics().drawImage(Resources.inputFrontBegin, this.textLeft, tileY, Graphics.TOP | Graphics.LEFT);
        this.bgChinese.getGraphics().drawImage(Resources.inputFrontEnd, this.width - 2, tileY, Graphics.TOP | Graphics.RIGHT);
        // Letters sit at 3, 6, 9 and 12 letter widths, so the fourth ends at 13 of the 16 widths
        // allotted.
        this.letterBg = Image.createImage(this.letterWidth * 4 * 4, Resources.areaBlack.getHeight());
        this.letterBg.getGraphics().drawImage(Resources.areaBegin, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (pos = Resources.areaBegin.getWidth(); pos < this.letterWidth * 4 * 4; pos += Resources.areaBlack.getWidth()) {
            this.letterBg.getGraphics().drawImage(Resources.areaBlack, pos, 0, Graphics.TOP | Graphics.LEFT);
        }

        this.letterBg.getGraphics().drawImage(Resources.areaEnd, this.letterWidth * 4 * 4, 0, Graphics.TOP | Graphics.RIGHT);
        // Hint characters sit at 2L + i(C + L) for i = 0..6, so the seventh ends at 8L + 7C inside
        // 10L + 7C, leaving room for the arrows; e.g. L = 6, C = 12 gives 144 px with the last
        // ending at 132.
        this.pinyinBg = Image.createImage(this.cjkCharWidth * 7 + this.letterWidth * 10, Resources.areaBlack.getHeight());
        this.pinyinBg.getGraphics().drawImage(Resources.areaBegin, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (pos = Resources.areaBegin.getWidth(); pos < this.cjkCharWidth * 7 + this.letterWidth * 10; pos += Resources.areaBlack.getWidth()) {
            this.pinyinBg.getGraphics().drawImage(Resources.areaBlack, pos, 0, Graphics.TOP | Graphics.LEFT);
        }

        this.pinyinBg.getGraphics().drawImage(Resources.areaEnd, this.cjkCharWidth * 7 + this.letterWidth * 10, 0, Graphics.TOP | Graphics.RIGHT);
        // 18 px tall, the row height drawCandidates uses for every list row.
        this.highlightBg = Image.createImage(Resources.listImage.getWidth() - Resources.areaBegin.getWidth() * 2, 18);
        this.highlightBg.getGraphics().drawImage(Resources.chooseBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Runs down the right edge of the list image from just below the field to the list bottom.
        this.scrollBar = new ScrollBar(this.textLeft + Resources.listImage.getWidth() - 2, this.top + this.height, this.top + this.height + Resources.listImage.getHeight());
    }

    public void paint(Graphics g) {
        // chineseMode is public and can change between paints; clearing it rearms the one-time
        // switch notice.
        if (this.chineseMode && !this.modeSwitched) {
            this.modeListener.onSwitch(0);
            this.modeSwitched = true;
        } else if (!this.chineseMode) {
            this.modeSwitched = false;
        }

        if (this.text.length() == 0) {
            // Called on every paint while the text is empty, not just once.
            this.candidateBar.onEmpty();
        }

        g.setFont(this.font);
        g.setColor(255, 255, 255);
        // White fill beneath the background image covers any earlier frame.
        g.fillRect(0, this.top, this.width, this.height);
        if (this.chineseMode) {
            g.drawImage(this.bgChinese, 0, this.top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.bgLatin, 0, this.top, Graphics.TOP | Graphics.LEFT);
        }

        // Any mode other than 0 and 2 shows the Chinese icon and the candidate list.
        if (this.inputMode != 0 && this.inputMode != 2) {
            g.drawImage(Resources.inputChinese, (this.textLeft - Resources.inputChinese.getWidth()) / 2, this.top + (this.height - Resources.inputChinese.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            this.drawCandidates(g);
        } else {
            g.drawImage(Resources.inputEnglish, (this.textLeft - Resources.inputEnglish.getWidth()) / 2, this.top + (this.height - Resources.inputEnglish.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            if (this.keyPending) {
                // Also sets cursorChar, which the cursor offset and grey preview below read in
                // this same paint.
                this.drawLetterBar(g);
            }
        }

        if (this.selecting) {
            g.setColor(20687);
            // The selection bar spans the full text width at the 18 px row height.
            g.fillRect(3 + this.textLeft, this.top + (this.height - 18) / 2 + 1, this.font.charsWidth(this.text.toCharArray(), 0, this.text.length()), 18);
            g.setColor(255, 255, 255);
        } else {
            int offset = 0;
            if (this.keyPending) {
                // Shifts the cursor past the grey preview letter drawn at cursorX.
                offset = this.font.charWidth(this.cursorChar);
            }

            g.setColor(0);
            g.drawLine(this.cursorX + offset, this.top + (this.height - this.lineHeight) / 2 + 2, this.cursorX + offset, this.top + (this.height + this.lineHeight) / 2 - 2);
        }

        if (this.text.length() > 0) {
            g.drawString(this.text, 3 + this.textLeft, this.top + (this.height - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
        } else if (!this.chineseMode) {
            g.setColor(200, 200, 200);
            g.drawString("\u8bf7\u8f93\u5165\u5185\u5bb9", 3 + this.textLeft, this.top + (this.height - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }

        if (this.keyPending) {
            g.setColor(153, 153, 153);
            // The pending letter is drawn in grey at cursorX, where it will go once committed.
            g.drawChar(this.cursorChar, this.cursorX, this.top + (this.height - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
        }

        // The arrow image on the right depends only on the candidate bar's answer.
        if (this.candidateBar.hasMorePages()) {
            g.drawImage(Resources.areaDown, g.getClipWidth() - 3, this.top + (this.height - Resources.areaDown.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawImage(Resources.areaRight, g.getClipWidth() - 3, this.top + (this.height - Resources.areaRight.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        }


    }

    public void clearText() {
        this.text = "";
        this.cursorX = 3 + this.textLeft;
        // Repaints through the updater after emptying the text.
        this.updater.refresh();
    }

    public void setText(String value) {
        // Assigned first because fitText measures this.text while cutting value; the text is then
        // truncated to fit, the cursor goes to its end and inputMode is recomputed.
        this.text = value;
        this.fitText(value);
    }

    public boolean handleKey(int key) {
        if (this.selecting && this.text.length() != 0) {
            // Any key but left/right discards the selected text before being handled; left/right
            // keep it and move the cursor to the end.
            if (key != Resources.KEY_RIGHT && key != Resources.KEY_LEFT) {
                this.clearText();
            } else {
                this.fitText(this.text);
            }

            this.selecting = false;
        }

        if (key >= 50 && key <= 57) {
            // Digit keys 2–9 are refused outright, with no other handling, when one more letter
            // width would reach the space left after the icon and arrow.
            if (this.font.charsWidth(this.text.toCharArray(), 0, this.text.length()) + 3 + this.letterWidth >= this.width - Resources.inputChinese.getWidth() - Resources.areaDown.getWidth()) {
                return false;
            }

            // The candidate bar is told it is empty before every accepted digit key.
            this.candidateBar.onEmpty();
        }

        // Saved so the return test can tell whether left/right actually moved the cursor.
        int oldCursorX = this.cursorX;
        boolean handled = false;
        // Any inputMode other than 0 or 1 skips both handlers and leaves handled false.
        switch (this.inputMode) {
            case 0:
                handled = this.handleNumberKey(key);
                break;
            case 1:
                handled = this.handleCandidateKey(key);
        }

        if (!handled) {
            // Keys the mode handler did not consume go to text cursor movement or to candidate
            // navigation.
            switch (this.subState) {
                case 0:
                    this.handleCursorKey(key);
                    break;
                case 1:
                    this.handleNavKey(key);
            }
        }

        // Clear deletes only when canInsert holds. Back drops any open candidate list.
        if (key != Resources.KEY_CLEAR || !this.canInsert()) {
            if (key == Resources.KEY_BACK) {
                this.resetCandidates();
            }
        } else {
            this.handleBackspace();
        }

        // true when left/right is pressed at an edge of the text and the cursor did not move
        if ((key == Resources.KEY_LEFT && this.cursorX == 3 + this.textLeft
                || this.cursorX == this.font.charsWidth(this.text.toCharArray(), 0, this.text.length()) + 3 + this.textLeft && key == Resources.KEY_RIGHT)
                && this.cursorX == oldCursorX) {
            return true;
        }
        return false;
    }

    /**
     * Handles one press of a multi-tap key given by its first letter: commits a letter pending
     * from another key, advances pressCount and previews the letter until the timer fires.
     */
    private void pressKey(char key) {
        this.lastKey = key;
        if (this.keyPending && this.lastChar != key) {
            this.commitPending();
        }

        this.lastChar = key;
        // Three letters per key, four for 'p', 'w' and the '.' symbol group.
        byte count = 3;
        if (this.lastKey == 'w' || this.lastKey == 'p' || this.lastKey == '.') {
            count = 4;
        }

        // repeated presses cycle through the letters of the key
        if (this.pressCount >= count) {
            this.pressCount = 0;
        }

        // E.g. a third press on 'p' gives pressCount 3 and 'r'; a fifth press wraps back to 1 and
        // 'p'.
        ++this.pressCount;
        if (this.lastKey == '.') {
            char[] symbols = new char[] {'.', '\'', '-', '/'};
            this.pendingChar = symbols[this.pressCount - 1];
        } else {
            this.pendingChar = (char)(key + this.pressCount - 1);
        }

        // Cancels the earlier timer so its commit cannot fire while the same key is still cycling.
        if (this.keyPending) {
            this.timer.cancel();
        }

        this.timer = new Timer();
        this.keyPending = true;
        this.timer.schedule(new CommitTask(this), 800L);
        // Mid-text, the first press inserts the preview once and later presses overwrite it in
        // place; at the end of the text the preview only lives in pendingChar.
        if (this.cursorPos < this.text.length()) {
            StringBuffer buffer = new StringBuffer(this.text);
            if (!this.charInserted) {
                buffer.insert(this.cursorPos, this.pendingChar);
                this.charInserted = true;
            }

            buffer.deleteCharAt(this.cursorPos);
            buffer.insert(this.cursorPos, this.pendingChar);
            this.text = buffer.toString();
        }

    }

    /**
     * Draws the strip of letters for lastKey below the field over a translucent overlay and
     * highlights the one pressCount selects.
     */
    private void drawLetterBar(Graphics g) {
        int left = this.textLeft;
        int barTop = this.top + this.height;
        int textY = barTop + (this.letterBg.getHeight() - this.lineHeight) / 2;
        int highlightY = barTop + (this.letterBg.getHeight() - Resources.areaChoose.getHeight()) / 2;
        g.drawImage(Resources.translucentImage, 0, barTop, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawImage(this.letterBg, left, barTop, Graphics.TOP | Graphics.LEFT);
        int count = 3;
        int key = this.lastKey;
        // 119, 112 and 46 are 'w', 'p' and '.', the same four-letter keys as in pressKey.
        if (key == 119 || key == 112 || key == 46) {
            count = 4;
        }

        for (int i = 0; i < count; ++i) {
            char ch;
            if (this.lastKey == '.') {
                char[] symbols = new char[] {'.', '\'', '-', '/'};
                ch = symbols[i];
            } else {
                ch = (char)(key + i);
            }

            // Letters are three letter widths apart starting at three, e.g. with a 6 px letter at
            // left + 18, 36, 54 and 72.
            int charX = left + this.letterWidth * 3 * (i + 1);
            // The highlighted letter is recorded as cursorChar for the preview and cursor offset
            // in paint.
            if (i == this.pressCount - 1) {
                g.drawImage(Resources.areaChoose, charX - (Resources.areaChoose.getWidth() - this.font.charWidth(ch)) / 2, highlightY, Graphics.TOP | Graphics.LEFT);
                g.drawChar(ch, charX, textY, Graphics.TOP | Graphics.LEFT);
                this.cursorChar = ch;
            } else {
                g.drawChar(ch, charX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Draws the candidate list below the field, a scroll bar when it exceeds a page and the hint
     * strip for the selection; it also stores the visible hint page in pageText, which select
     * reads.
     */
    private void drawCandidates(Graphics g) {
        int row = 0;

        int pos;
        if (this.candidates != null || this.extraCandidates != null) {
            // Spaces pageSize 18 px rows evenly in the list image, e.g. height 80 and 3 rows give
            // (80 − 54) / 4 = 6, so rows start at 6, 30 and 54.
            int gap = (Resources.listImage.getHeight() - this.pageSize * 18) / (this.pageSize + 1);
            g.drawImage(Resources.translucentImage, 0, this.top + this.height, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Resources.listImage, this.textLeft, this.top + this.height, Graphics.TOP | Graphics.LEFT);
            // An absent list counts as zero rows so the index arithmetic below still holds.
            if (this.candidates == null) {
                this.candidateCount = 0;
            }

            if (this.extraCandidates == null) {
                this.extraCount = 0;
            }

            if (this.selectedIndex <= this.candidateCount + this.extraCount) {
                // Visible slot k = selectedIndex − firstVisible is drawn at 18k + gap(k + 1) below
                // the field.
                g.drawImage(this.highlightBg, this.textLeft + Resources.areaBegin.getWidth(), this.top + this.height + 18 * (this.selectedIndex - this.firstVisible) + gap * (this.selectedIndex - this.firstVisible + 1), Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0);
            int val;
            int idx;

            if (this.candidates != null) {
                // The main candidates are read up to candidateCount and the extras up to their
                // first null entry, so a null must follow the last real extra.
                for (row = this.firstVisible; row < this.candidateCount && row < this.firstVisible + this.pageSize; ++row) {
                    // Row text is drawn 6 px above the top of its highlight slot.
                    g.drawString(this.candidates[row], this.textLeft + Resources.areaBegin.getWidth(), this.top + this.height + 18 * (row - this.firstVisible) - 6 + gap * (row - this.firstVisible + 1), Graphics.TOP | Graphics.LEFT);
                }

                // one dot per hint page already scrolled past
                for (pos = 0; pos < this.pageIndex; ++pos) {
                    // Dots follow the selected candidate's text, measured as one letter width per
                    // character, and stop once they would pass the highlight bar.
                    val = this.textLeft + Resources.areaBegin.getWidth() + this.candidates[this.selectedIndex].length() * this.letterWidth + pos * this.letterWidth + 3;
                    if (val > this.textLeft + this.highlightBg.getWidth()) {
                        break;
                    }

                    g.drawChar('.', val, this.top + this.height + 18 * (this.selectedIndex - this.firstVisible) - 6 + gap * (this.selectedIndex - this.firstVisible + 1) - 3, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Extras continue on the rows left over after the main candidates; extra val is row
            // candidateCount + val of the whole list.
            if (this.extraCandidates != null && row < this.firstVisible + this.pageSize) {
                // E.g. 2 main rows, firstVisible 1, pageSize 3: main row 1 is drawn, then extras 0
                // and 1 fill slots 1 and 2, and extra 2 (row 4) stops the loop.
                pos = Math.max(this.firstVisible, row) - this.candidateCount;

                for (val = pos; this.extraCandidates[val] != null; ++val) {
                    idx = this.candidateCount + val;
                    if (idx >= this.firstVisible + this.pageSize) {
                        break;
                    }

                    g.drawString(this.extraCandidates[val], this.textLeft + Resources.areaBegin.getWidth(), this.top + this.height + 18 * (idx - this.firstVisible) - 6 + gap * (idx - this.firstVisible + 1), Graphics.TOP | Graphics.LEFT);
                }
            }

            if (this.candidateCount + this.extraCount > this.pageSize) {
                // The bar is shown only when the combined list has more rows than fit on a page.
                this.scrollBar.setProgress(this.selectedIndex, this.candidateCount + this.extraCount - 1);
                this.scrollBar.paint(g);
            }

            if (this.hintText != null && this.hintText.length() != 0) {
                pos = this.top + this.height + Resources.listImage.getHeight();
                g.drawImage(this.pinyinBg, this.textLeft, pos, Graphics.TOP | Graphics.LEFT);
                // Highlight slot is charIndex % 7, centred on a character at textLeft + 2L +
                // slot(C + L).
                g.drawImage(Resources.areaChoose, this.textLeft + this.letterWidth * 2 + (this.cjkCharWidth + this.letterWidth) * (this.charIndex % 7) - (Resources.areaChoose.getWidth() - this.cjkCharWidth) / 2, pos + (this.pinyinBg.getHeight() - Resources.areaChoose.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                if (this.hintText.length() != 0) {
                    // the hint characters are shown seven at a time
                    val = this.hintText.length() % 7;
                    if (val == 0) {
                        val = 7;
                    }

                    // A full page is shown when characters remain after it, e.g. with 10
                    // characters page 0 shows 0–6 with a right arrow and page 1 shows 7–9.
                    if ((this.pageIndex + 1) * 7 < this.hintText.length()) {
                        this.pageText = this.hintText.substring(this.pageIndex * 7, (this.pageIndex + 1) * 7);

                        for (idx = 0; idx < 7; ++idx) {
                            g.drawChar(this.pageText.charAt(idx), this.textLeft + this.letterWidth * 2 + idx * (this.cjkCharWidth + this.letterWidth), pos + (this.pinyinBg.getHeight() - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        }

                        g.drawImage(Resources.areaRight, this.textLeft + this.pinyinBg.getWidth() - Resources.areaBegin.getWidth(), pos + (this.pinyinBg.getHeight() - Resources.areaRight.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                        if (this.pageIndex > 0) {
                            // The left arrow appears on every page after the first.
                            g.drawImage(Resources.areaLift, this.textLeft + Resources.areaBegin.getWidth(), pos + (this.pinyinBg.getHeight() - Resources.areaRight.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        this.pageText = this.hintText.substring(this.pageIndex * 7, this.pageIndex * 7 + val);

                        for (idx = 0; idx < val; ++idx) {
                            g.drawChar(this.pageText.charAt(idx), this.textLeft + this.letterWidth * 2 + idx * (this.cjkCharWidth + this.letterWidth), pos + (this.pinyinBg.getHeight() - this.lineHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        }

                        if (this.pageIndex > 0) {
                            g.drawImage(Resources.areaLift, this.textLeft + Resources.areaBegin.getWidth(), pos + (this.pinyinBg.getHeight() - Resources.areaRight.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            } else {
                // With no hint, pageText is cleared so select does nothing.
                this.pageText = null;
            }
        }

    }

    /**
     * Reduces text to the field width, moves the cursor to its end and recomputes inputMode; a
     * null value instead empties the text and homes the cursor without touching inputMode.
     */
    private void fitText(String value) {
        if (value == null) {
            value = "";
            this.pressCount = 0;
            this.cursorPos = 0;
            this.text = value;
            this.cursorX = 3 + this.textLeft;
        } else {
            // drop trailing characters until the text fits in the field
            while (this.font.charsWidth(this.text.toCharArray(), 0, this.text.length()) + 3 > this.width - Resources.inputChinese.getWidth() - Resources.areaDown.getWidth()) {
                // Each pass cuts value one character shorter than this.text, so callers must have
                // stored value in this.text first.
                this.text = value.substring(0, this.text.length() - 1);
            }

            // The cursor always ends up after the last character.
            this.cursorPos = this.text.length();
            this.cursorX = this.font.charsWidth(this.text.toCharArray(), 0, this.text.length()) + 3 + this.textLeft;
            // The mode is recomputed from the resulting text by fenlerix_2.classifyWord.
            this.inputMode = fenlerix_2.classifyWord(this.text);
        }

    }

    public String getText() {
        // Null while a letter is pending, so callers must treat null as not ready.
        return this.keyPending ? null : this.text;
    }

    public boolean hasCandidates() {
        return this.candidates != null || this.extraCandidates != null;
    }

    /**
     * Maps keypad codes in mode 0: '2'–'9' to the first letter of their group, '1' to the symbol
     * group, '*' to a space and '#' to a mode toggle; returns whether the key was consumed.
     */
    private boolean handleNumberKey(int key) {
        boolean handled = false;
        switch (key) {
            case 35:
                // '#' toggles only when the text is empty and no preview letter is shown.
                if (this.text.length() <= 0 && this.cursorChar == ' ') {
                    handled = true;
                    this.toggleMode();
                }
                break;
            case 42:
                handled = true;
                // '*' commits a space, but never at the start of the text. A pending letter is
                // committed first.
                if (this.text.length() > 0 && this.cursorPos != 0) {
                    if (this.keyPending) {
                        this.commitPending();
                    }
                    this.pendingChar = ' ';
                    this.commitPending();
                }
                break;
            case 49:
                // The symbol key is ignored at the start of the text.
                if (this.text.length() >= 1 && this.cursorPos != 0) {
                    handled = true;
                    this.pressKey('.');
                }
                break;
            case 50:
                handled = true;
                this.pressKey('a');
                break;
            case 51:
                handled = true;
                this.pressKey('d');
                break;
            case 52:
                handled = true;
                this.pressKey('g');
                break;
            case 53:
                handled = true;
                this.pressKey('j');
                break;
            case 54:
                handled = true;
                this.pressKey('m');
                break;
            case 55:
                handled = true;
                this.pressKey('p');
                break;
            case 56:
                handled = true;
                this.pressKey('t');
                break;
            case 57:
                handled = true;
                this.pressKey('w');
        }

        return handled;
    }

    /**
     * In mode 1, digits grow digitBuffer and relook both lists, -7 drops the last digit, and '#'
     * and '*' page the hint or toggle mode; a handled key rebuilds the lists, counts and hint.
     */
    private boolean handleCandidateKey(int key) {
        boolean handled = false;
        String[] codes = null;
        String[] prefixes = null;
        // -7 is the code handleBackspace passes to drop the last digit.
        if (key == -7 && this.digitBuffer.length() >= 1) {
            StringBuffer buffer = new StringBuffer(this.digitBuffer);
            buffer.deleteCharAt(this.digitBuffer.length() - 1);
            this.digitBuffer = buffer.toString();
            codes = this.lookup.lookupCodes(this.digitBuffer);
            prefixes = this.lookup.lookupPrefix(this.digitBuffer);
            handled = true;
        } else if (this.digitBuffer.compareTo("986") <= 0 && key >= 50 && key <= 57) {
            // key − 48 turns the keypad code into its digit.
            this.digitBuffer = (new StringBuffer()).append(this.digitBuffer).append(String.valueOf(key - 48)).toString();
            codes = this.lookup.lookupCodes(this.digitBuffer);
            prefixes = this.lookup.lookupPrefix(this.digitBuffer);
            handled = true;
            if (codes == null && prefixes == null) {
                // no match: take the digit back out
                StringBuffer buffer = new StringBuffer(this.digitBuffer);
                buffer.deleteCharAt(this.digitBuffer.length() - 1);
                this.digitBuffer = buffer.toString();
            } else {
                // A new match moves the selection back to the top row.
                this.selectedIndex = 0;
                this.firstVisible = 0;
            }

            // The hint position resets for every digit key, even one that matched nothing.
            this.pageIndex = 0;
            this.charIndex = 0;
        } else if (key == 35 && this.candidateCount <= 0) {
            // Trims the text as a side effect; if text remains the key is left unhandled.
            this.text = this.text.trim();
            if (this.text.length() > 0) {
                handled = false;
            } else {
                handled = true;
                this.toggleMode();
            }
        } else if (key == 35 && this.candidateCount > 0) {
            // Advances only if the next page starts inside the hint, e.g. with 10 characters page
            // 0 moves to page 1 at charIndex 7, but page 1 stays.
            if (this.hintText != null && this.charIndex < this.hintText.length() - 1 && (this.pageIndex + 1) * 7 <= this.hintText.length() - 1) {
                ++this.pageIndex;
                this.charIndex = this.pageIndex * 7;
            }
        } else if (key == 42 && this.candidateCount > 0 && this.charIndex > 0) {
            // Steps back one page, landing on that page's first character, e.g. page 2 goes to 1
            // with charIndex 7.
            if (this.pageIndex > 1) {
                --this.pageIndex;
                this.charIndex = this.pageIndex * 7;
            } else {
                this.charIndex = 0;
                this.pageIndex = 0;
            }
        }

        int i;
        if (handled) {
            this.hintText = null;
            int j;
            boolean duplicate;
            // Lists are replaced only when a lookup found something, so a digit with no match
            // keeps the previous lists.
            if (codes != null || prefixes != null) {
                this.candidates = codes;
                this.extraCandidates = prefixes;
                if (this.extraCandidates != null && this.candidates != null) {
                    // clear extra candidates that already appear in the main list
                    duplicate = false;

                    // A duplicate is removed and the later extras move up, so the list still ends
                    // at its first null.
                    for (i = 0; this.extraCandidates[i] != null; ++i) {
                        // The main list must also end in a null, or this scan runs past its end.
                        for (j = 0; this.candidates[j] != null; ++j) {
                            if (this.candidates[j].equals(this.extraCandidates[i])) {
                                duplicate = true;
                                break;
                            }
                        }

                        if (duplicate) {
                            System.arraycopy(this.extraCandidates, i + 1, this.extraCandidates, i, this.extraCandidates.length - i - 1);
                            this.extraCandidates[this.extraCandidates.length - 1] = null;
                            --i;
                        }

                        duplicate = false;
                    }
                }
            }

            if (this.candidates != null) {
                this.candidateCount = 0;

                // Counting stops at the first null, so the array needs a null after its last
                // entry.
                while (this.candidates[this.candidateCount] != null) {
                    ++this.candidateCount;
                }

                // Only main candidates get hint characters.
                if (this.candidateCount >= 1 && this.hintMap != null && this.selectedIndex < this.candidateCount) {
                    this.hintText = (String) this.hintMap.get(this.candidates[this.selectedIndex]);
                }
            }

            if (this.extraCandidates != null) {
                this.extraCount = 0;

                while (this.extraCandidates[this.extraCount] != null) {
                    ++this.extraCount;
                }
            }

            if (this.digitBuffer.length() > 0) {
                // From now on keys the handler leaves unconsumed go to handleNavKey.
                this.subState = 1;
            }
        }

        return handled;
    }

    /**
     * Navigates the open candidates: up/down move through the combined list, left/right through
     * the hint characters across pages, and select inserts the chosen character and closes the
     * candidates.
     */
    private void handleNavKey(int key) {
        String value;
        switch (key) {
            case Resources.KEY_SELECT:
                // pageText comes from the last paint; without a hint on screen select does
                // nothing.
                if (this.pageText == null) {
                    return;
                }

                // The chosen character is the one at charIndex within the visible page.
                this.chosenText = this.pageText.substring(this.charIndex % 7, this.charIndex % 7 + 1);
                if (this.text.length() > this.cursorPos) {
                    StringBuffer buffer = new StringBuffer(this.text);
                    buffer.insert(this.cursorPos, this.chosenText);
                    this.text = buffer.toString();
                } else {
                    value = (new StringBuffer()).append(this.text).append(this.chosenText).toString();
                    this.text = null;
                    this.text = value;
                }

                // fitText moves the cursor to the end and recomputes the mode before the candidate
                // state is cleared.
                this.fitText(this.text);
                this.digitBuffer = "";
                this.pageIndex = 0;
                this.selectedIndex = 0;
                this.charIndex = 0;
                this.candidates = null;
                this.extraCandidates = null;
                this.pageText = null;
                this.hintText = null;
                this.chosenText = null;
                this.candidateCount = 0;
                this.subState = 0;
                this.changeListener.update();
                this.updater.refresh();
                // Returns early, so the hint recomputation below is skipped after a select.
                return;
            case Resources.KEY_RIGHT:
                // Crossing a page boundary turns the page, e.g. charIndex 6 on page 0 becomes 7 on
                // page 1.
                if (this.hintText != null && this.charIndex < this.hintText.length() - 1) {
                    ++this.charIndex;
                    if (this.charIndex > (this.pageIndex + 1) * 7 - 1) {
                        ++this.pageIndex;
                    }
                }
                break;
            case Resources.KEY_LEFT:
                // E.g. charIndex 7 on page 1 becomes 6 and the page turns back to 0.
                if (this.charIndex > 0) {
                    --this.charIndex;
                    if (this.charIndex <= this.pageIndex * 7 - 1 && this.pageIndex > 0) {
                        --this.pageIndex;
                    }
                }
                break;
            case Resources.KEY_DOWN:
                // The list scrolls one row when the selection passes its last visible row, e.g.
                // selecting row 3 with firstVisible 0 and pageSize 3 sets firstVisible to 1.
                if (this.selectedIndex < this.candidateCount + this.extraCount - 1) {
                    this.pageIndex = 0;
                    this.charIndex = 0;
                    ++this.selectedIndex;
                    if (this.selectedIndex > this.firstVisible + this.pageSize - 1) {
                        ++this.firstVisible;
                    }
                }
                break;
            case Resources.KEY_UP:
                if (this.selectedIndex > 0) {
                    this.pageIndex = 0;
                    this.charIndex = 0;
                    --this.selectedIndex;
                    if (this.selectedIndex < this.firstVisible) {
                        --this.firstVisible;
                    }
                }
        }

        if (this.candidates != null) {
            // Recomputed after every navigation key; an extra row leaves hintText null.
            this.hintText = null;
            if (this.candidateCount >= 1 && this.hintMap != null && this.selectedIndex < this.candidateCount) {
                value = (String) this.hintMap.get(this.candidates[this.selectedIndex]);
                this.hintText = value;
            }
        }

    }

    /**
     * Moves the text cursor one character and recomputes cursorX from the width of the text before
     * it, only when canInsert holds.
     */
    private void handleCursorKey(int key) {
        String prefix;
        switch (key) {
            case Resources.KEY_RIGHT:
                if (this.text.length() > 0 && this.cursorPos < this.text.length() && this.canInsert()) {
                    ++this.cursorPos;
                    prefix = this.text.substring(0, this.cursorPos);
                    this.cursorX = this.font.charsWidth(prefix.toCharArray(), 0, prefix.length()) + 3 + this.textLeft;
                }
                break;
            case Resources.KEY_LEFT:
                if (this.text.length() > 0 && this.cursorPos > 0 && this.canInsert()) {
                    --this.cursorPos;
                    prefix = this.text.substring(0, this.cursorPos);
                    this.cursorX = this.font.charsWidth(prefix.toCharArray(), 0, prefix.length()) + 3 + this.textLeft;
                }
        }

    }

    /**
     * Only clears anything while candidate navigation is active.
     */
    private void resetCandidates() {
        if (this.subState == 1) {
            this.digitBuffer = "";
            this.pageIndex = 0;
            this.selectedIndex = 0;
            this.charIndex = 0;
            this.candidates = null;
            this.extraCandidates = null;
            this.pageText = null;
            this.hintText = null;
            this.chosenText = null;
            this.candidateCount = 0;
            this.extraCount = 0;
            this.firstVisible = 0;
            this.subState = 0;
        }

    }

    /**
     * While candidates are open, removes the last digit and relooks, or closes the candidates when
     * one digit or no list is left; otherwise deletes the character before the cursor and notifies
     * listeners.
     */
    public void handleBackspace() {
        if (this.subState == 1) {
            if ((this.candidates == null && this.extraCandidates == null) || this.digitBuffer.length() == 1) {
                this.digitBuffer = "";
                this.pageIndex = 0;
                this.selectedIndex = 0;
                this.charIndex = 0;
                this.candidates = null;
                this.extraCandidates = null;
                this.pageText = null;
                this.hintText = null;
                this.chosenText = null;
                this.candidateCount = 0;
                this.extraCount = 0;
                this.firstVisible = 0;
                this.subState = 0;
                return;
            }

            // Resets the view so handleCandidateKey recounts and reselects from the top after
            // dropping the digit.
            this.pageIndex = 0;
            this.selectedIndex = 0;
            this.charIndex = 0;
            this.pageText = null;
            this.hintText = null;
            this.chosenText = null;
            this.candidateCount = 0;
            this.extraCount = 0;
            this.firstVisible = 0;
            this.handleCandidateKey(-7);
        } else {
            if (this.text.length() <= 0 || this.cursorPos + 1 <= 0) {
                return;
            }

            StringBuffer buffer = new StringBuffer(this.text);
            // At the start of the text there is nothing before the cursor to delete.
            if (this.cursorPos - 1 < 0) {
                return;
            }

            buffer.deleteCharAt(this.cursorPos - 1);
            this.text = buffer.toString();
            --this.cursorPos;
            String prefix = this.text.substring(0, this.cursorPos);
            this.cursorX = this.font.charsWidth(prefix.toCharArray(), 0, prefix.length()) + 3 + this.textLeft;
            // A non-empty result notifies the change listener; an empty one notifies the candidate
            // bar.
            if (this.text.length() != 0) {
                this.changeListener.update();
                this.updater.refresh();
            } else {
                this.candidateBar.onEmpty();
                this.updater.refresh();
            }
        }

    }

    /**
     * Switches between modes 0 and 1, clearing all candidate state when leaving 1; any other mode
     * value is left as is.
     */
    private void toggleMode() {
        if (this.inputMode == 0) {
            this.inputMode = 1;
        } else if (this.inputMode == 1) {
            this.inputMode = 0;
            this.digitBuffer = "";
            this.pageIndex = 0;
            this.selectedIndex = 0;
            this.charIndex = 0;
            this.candidates = null;
            this.extraCandidates = null;
            this.pageText = null;
            this.hintText = null;
            this.chosenText = null;
            this.candidateCount = 0;
            this.extraCount = 0;
            this.firstVisible = 0;
            this.subState = 0;
        }

    }

    public boolean isPending() {
        return this.keyPending;
    }


    /**
     * Ends the pending letter: it becomes the text if the text is empty, goes in at cursorPos
     * otherwise, and the field is refit and repainted; also called from CommitTask on the timer's
     * thread.
     */
    private void commitPending() {
        this.charInserted = false;
        this.timer.cancel();
        if (this.text.length() == 0) {
            char[] chars = new char[]{this.pendingChar};
            this.text = new String(chars);
        } else if (this.text.length() < 100) {
            StringBuffer buffer = new StringBuffer(this.text);
            buffer.insert(this.cursorPos, this.pendingChar);
            // Mid-text the new insert is deleted again, leaving the letter that pressKey already
            // placed at cursorPos.
            if (this.cursorPos < this.text.length()) {
                buffer.deleteCharAt(this.cursorPos);
            }

            this.text = buffer.toString();
        }

        this.fitText(this.text);
        this.keyPending = false;
        this.changeListener.update();
        this.cursorChar = ' ';
        this.updater.refresh();
        this.cursorChar = ' ';
        // Resets pressCount so the next press starts at its key's first letter, even on the same
        // key.
        this.pressCount = 0;
    }

    public void setChangeListener(UpdateListener listener) {
        this.changeListener = listener;
    }

    public void setUpdater(Updatable updater) {
        this.updater = updater;
    }

    public void setCandidateBar(CandidateBar bar) {
        this.candidateBar = bar;
    }

    public void setModeListener(ModeListener listener) {
        this.modeListener = listener;
    }

    public boolean isKeyPending() {
        return this.keyPending;
    }

    public boolean canInsert() {
        // True only when no preview letter is shown and chineseMode is set; arrows and Clear
        // depend on it.
        return this.cursorChar == ' ' && this.chineseMode;
    }

    public boolean isBlankCursor() {
        return this.cursorChar == ' ';
    }

    public void onUpdate() {
    }

    public char getCursorChar() {
        return this.cursorChar;
    }

    // commits the pending multi-tap character once the key has been idle
    private static class CommitTask extends TimerTask {
        private final T9InputField owner;

        private CommitTask(T9InputField owner) {
            this.owner = owner;
        }

        public void run() {
            // Runs on the Timer's background thread 800 ms after the last press.
            this.owner.commitPending();
        }
    }
}
