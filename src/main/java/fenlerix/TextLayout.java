/*
 * Turns a dictionary entry, a char buffer split into segments by '§' markers, into positioned text
 * runs for drawing. parse reads each segment's leading command character, picks a layout type and
 * a numbering parameter, and hands the rest to layoutRun, which wraps it to the screen width and
 * records each piece through addRun into the reusable runs array; synonym and antonym items also
 * keep their full text in texts. Widths come from measureWidth and charWidth, which pick a glyph
 * source by run type. Callers read runs and texts up to runCount and textCount, which every parse
 * call resets, so results hold only until the next parse.
 */
package fenlerix;

import javax.microedition.lcdui.Font;

/**
 * 文本布局引擎
 */
public class TextLayout {

    private Font font;
    /**
     * Width cache indexed by character code: slots 1 to 127 hold ASCII widths, and slot 0 holds
     * the width of one wide CJK character, used for every code outside 1 to 127.
     */
    private byte[] charWidths;
    private byte lineHeight;

    public static final int TAG_TEXT = 0;
    public static final int TAG_PHONETIC = 1;
    public static final int TAG_COLOR = 2;
    public static final int TAG_VOICE = 3;
    public static final int TAG_TITLE = 4;
    public static final int TAG_SYNONYMS = 5;
    public static final int TAG_ANTONYMS = 6;
    public static final int TAG_SENSE = 7;
    public static final int TAG_ENGLISH = 8;
    public static final int TAG_CHINESE = 9;
    public static final int TAG_EXTENDED = 10;

    /**
     * Output of parse: only the first runCount entries are meaningful, because slots are
     * preallocated and overwritten in place; growRuns may replace the array.
     */
    public ShortRecord[] runs;
    public int runCount;
    /**
     * Full item strings for synonym and antonym runs, reached through each run's textIndex; a
     * textIndex of -1 means the run has no stored text.
     */
    public String[] texts;
    public int textCount;

    /**
     * Working record that layout code fills field by field before addRun copies it; its x also
     * carries the current column from one run to the next inside layoutRun.
     */
    private ShortRecord scratch;

    /**
     * Set to the most recently constructed layout.
     */
    public static TextLayout instance;
    /**
     * Set by parse when a '$' segment adds a voice run.
     */
    public boolean hasVoice;

    /**
     * Requires FenleRix.instance and its font to exist; the width table and line height reflect
     * that font as it was when this runs.
     */
    public TextLayout() {
        instance = this;
        texts = new String[20];
        runs = new ShortRecord[50];
        for (int i = 0; i < 50; i++) {
            runs[i] = new ShortRecord();
        }
        scratch = new ShortRecord();
        runCount = 0;
        textCount = 0;
        font = FenleRix.instance.font;
        charWidths = new byte[128];
        // A width that turns negative through the byte cast is stored as 0.
        for (int i = 1; i < 128; i++) {
            charWidths[i] = (byte) font.charWidth((char) i);
            if (charWidths[i] < 0) charWidths[i] = 0;
        }
        // Slot 0 stands for all non-ASCII characters, measured with U+4E00 as the wide glyph.
        charWidths[0] = (byte) font.charWidth('\u4e00');
        lineHeight = (byte) font.getHeight();
        hasVoice = false;
    }

    /**
     * A segment ends at a '§'; its first character is the command and the rest its content, so
     * text after the last '§' is not laid out. rowIndex counts rows across segments, and each
     * layoutRun call returns how many rows it used, so every run gets an absolute row. Returns the
     * runs array itself, to be read up to runCount.
     */
    public ShortRecord[] parse(char[] text, int len) {
        runCount = 0;
        textCount = 0;
        hasVoice = false;
        int runStart = 0;
        boolean inTag = false;
        int runLength = 0;
        int rowIndex = 0;
        boolean mixedScript = false;
        // Numbering for '#' and '\\' segments: each takes the current value and increments it, so
        // three senses get params 1, 2 and 3, and a '^' segment restarts the count at 1.
        int pauseCount = 1;

        for (int i = 0; i < len; i++) {
            // Consecutive '§' characters are passed over because inTag stays set until a non-'§'
            // character opens the next segment.
            if (text[i] != '§') {
                if (inTag) {
                    inTag = false;
                    runStart = i;
                }
                runLength = i + 1 - runStart;
            } else if (!inTag) {
                inTag = true;
                int param = 0;
                // runStart still points at the segment's first character, which selects the layout
                // type.
                char cmd = text[runStart];
                int tagType;
                switch (cmd) {
                    case '%':
                        tagType = TAG_TEXT;
                        break;
                    case '&':
                        tagType = TAG_PHONETIC;
                        break;
                    case '*':
                        tagType = TAG_ENGLISH;
                        break;
                    case '#':
                        tagType = TAG_SENSE;
                        param = pauseCount++;
                        break;
                    case '<':
                        tagType = TAG_ANTONYMS;
                        // Synonym and antonym blocks get a heading run on its own row before their
                        // items, so rowIndex moves past it.
                        addTag(tagType, rowIndex);
                        rowIndex++;
                        break;
                    case '>':
                        tagType = TAG_SYNONYMS;
                        addTag(tagType, rowIndex);
                        rowIndex++;
                        break;
                    case '|':
                        tagType = TAG_CHINESE;
                        break;
                    case '^':
                        tagType = TAG_TEXT;
                        param = 3;
                        pauseCount = 1;
                        break;
                    case '¨':
                        tagType = TAG_TITLE;
                        // The most recent '¨' segment decides whether later '\' segments lay out
                        // as TAG_SYNONYMS (it holds 汉 directly followed by 英) or as TAG_SENSE.
                        if (containsMixedScript(text, runStart + 1, runLength - 1)) {
                            mixedScript = true;
                        } else {
                            mixedScript = false;
                        }
                        break;
                    case '$':
                        tagType = TAG_VOICE;
                        break;
                    case '\\':
                        // With mixedScript set, a '\\' segment lays out as a synonym list but gets
                        // no heading, since addTag is called only for '<' and '>'.
                        if (mixedScript) {
                            tagType = TAG_SYNONYMS;
                        } else {
                            tagType = TAG_SENSE;
                        }
                        param = pauseCount++;
                        break;
                    default:
                        tagType = TAG_TEXT;
                        break;
                }
                // Drop the command character so layout sees only the content.
                runStart++;
                runLength--;
                // A voice segment ignores its content and becomes one zero-width run with a fixed
                // label stored in texts, taking a row of its own.
                if (tagType == TAG_VOICE) {
                    scratch.start = -1;
                    scratch.end = -1;
                    scratch.type = (short) tagType;
                    scratch.row = (short) rowIndex;
                    scratch.x = 0;
                    scratch.height = lineHeight;
                    scratch.width = 0;
                    scratch.param = (short) param;
                    if (textCount >= texts.length) growTexts();
                    scratch.textIndex = (short) textCount;
                    texts[textCount++] = new String("\u8bed\u97f3");
                    addRun(scratch);
                    rowIndex++;
                    hasVoice = true;
                } else {
                    rowIndex += layoutRun(text, runStart, runLength, 0, tagType, param, rowIndex);
                }
            }
        }
        return runs;
    }

    /**
     * Adds a heading run with no text span (start and end -1, textIndex -1) at the given row; any
     * type other than synonyms or antonyms adds nothing.
     */
    private void addTag(int type, int index) {
        if (type == TAG_SYNONYMS) {
            scratch.start = -1;
            scratch.end = -1;
            scratch.type = TAG_TITLE;
            scratch.row = (short) index;
            scratch.x = 0;
            scratch.height = lineHeight;
            // A heading is three wide characters across; param 1 marks a synonym list and 2 an
            // antonym list.
            scratch.width = (short) (charWidth('\u4e00', TAG_TITLE) * 3);
            scratch.param = 1;
            if (textCount >= texts.length) growTexts();
            scratch.textIndex = -1;
            addRun(scratch);
        } else if (type == TAG_ANTONYMS) {
            scratch.start = -1;
            scratch.end = -1;
            scratch.type = TAG_TITLE;
            scratch.row = (short) index;
            scratch.x = 0;
            scratch.height = lineHeight;
            scratch.width = (short) (charWidth('\u4e00', TAG_TITLE) * 3);
            scratch.param = 2;
            if (textCount >= texts.length) growTexts();
            scratch.textIndex = -1;
            addRun(scratch);
        }
    }

    /**
     * 核心布局方法
     */
    private int layoutRun(char[] text, int start, int len, int lineWidth, int mode, int param, int blockOffset) {
        // Usable width is the screen width less 35 pixels; on a 176-pixel screen that is 141, and
        // the second column starts at 70.
        int availableWidth = DictCanvas.screenWidth - 27 - 8;
        byte rowHeight = lineHeight;
        int origStart = start;
        int origMode = mode;

        // 跳过前导空格
        while (text[start] == ' ') {
            start++;
        }

        // segStart marks where the current item began, so its stored text spans every run it
        // produced, brace blocks included.
        int segStart = start;
        // Rows finished so far, counted from blockOffset.
        int result = 0;
        // Index of the last non-letter seen; it is never reset, but after a break start moves past
        // it, so the start + 3 test below rejects old positions.
        int lastSpace = 0;
        boolean hasRuby = (mode == TAG_PHONETIC);
        int currentWidth = 0;
        // end is taken from the original start, so skipped leading spaces do not extend the range.
        int end = origStart + len;
        scratch.x = 0;
        boolean inVoiceBlock = false;

        int i;
        for (i = start; i < end; i++) {
            char ch = text[i];

            // 处理分号分隔
            if (ch == ';' && (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS)) {
                scratch.start = (short) start;
                scratch.end = (short) i;
                scratch.type = (short) mode;
                scratch.height = rowHeight;
                scratch.width = (short) currentWidth;
                scratch.param = (short) param;
                // The numbering param goes only on the first run emitted for the segment.
                param = 0;

                boolean newRow = true;
                // Pack into the right column when the previous run has the same type, this item is
                // narrower than half the width, and the previous run ends more than 10 pixels
                // before the middle. With width 141, a previous item at x 0 and width 50 ends at
                // 50, under 60, so an item of width 40 goes to x 70 on that row.
                if (runCount > 0 && runs[runCount - 1].type == mode &&
                    scratch.width < availableWidth / 2 &&
                    runs[runCount - 1].width + runs[runCount - 1].x < availableWidth / 2 - 10) {
                    newRow = false;
                    scratch.row = (short) (blockOffset + result - 1);
                    scratch.x = (short) (availableWidth / 2);
                } else {
                    newRow = true;
                    scratch.row = (short) (blockOffset + result);
                }

                // An item whose earlier runs point at textCount stores its text even when its last
                // run is empty, as after a brace block.
                if (scratch.end > scratch.start || start > segStart) {
                    if (textCount >= texts.length) growTexts();
                    scratch.textIndex = (short) textCount;
                    texts[textCount++] = new String(text, segStart, i - segStart);
                }
                if (scratch.end > scratch.start) {
                    addRun(scratch);
                    // A packed item shares the previous row, so the row count rises only for a new
                    // row.
                    if (newRow) result++;
                }
                scratch.x = 0;
                currentWidth = 0;
                start = i + 1;
                while (text[start] == ' ') {
                    start++;
                }
                segStart = start;

            }
            // 处理 &?{ 块开始
            else if (ch == '&' && i + 2 < end && text[i + 2] == '{') {
                inVoiceBlock = true;
                scratch.start = (short) start;
                scratch.end = (short) i;
                scratch.type = (short) mode;
                scratch.row = (short) (blockOffset + result);
                scratch.height = rowHeight;
                scratch.width = (short) currentWidth;

                if (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS) {
                    // Points at the slot the enclosing item's text will take once it ends at ';'
                    // or at the end of the content.
                    scratch.textIndex = (short) textCount;
                } else {
                    scratch.textIndex = -1;
                }
                scratch.param = (short) param;
                param = 0;

                if (scratch.end > scratch.start) {
                    addRun(scratch);
                    // 行满时换行
                    if (currentWidth >= availableWidth - scratch.x - charWidth('\u4e00', mode)) {
                        result++;
                        scratch.x = 0;
                    } else {
                        scratch.x = (short) (scratch.x + scratch.width + 1);
                    }
                }
                start = i + 3;
                currentWidth = 0;

                // 更新模式
                if (text[i + 1] == 'X') {
                    mode = TAG_EXTENDED;
                    hasRuby = true;
                }
                // Move onto '{'; the loop increment then steps past it.
                i += 2;
            }
            // 处理 } 块结束
            else if (ch == '}' && inVoiceBlock) {
                scratch.start = (short) start;
                scratch.end = (short) i;
                scratch.type = (short) mode;
                scratch.row = (short) (blockOffset + result);
                scratch.height = rowHeight;
                scratch.width = (short) currentWidth;

                if (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS) {
                    scratch.textIndex = (short) textCount;
                } else {
                    scratch.textIndex = -1;
                }
                scratch.param = (short) param;
                param = 0;

                if (scratch.end > scratch.start) {
                    addRun(scratch);
                    // 行满时换行
                    if (currentWidth >= availableWidth - scratch.x - charWidth('\u4e00', mode)) {
                        result++;
                        scratch.x = 0;
                    } else {
                        scratch.x = (short) (scratch.x + scratch.width + 1);
                    }
                }
                start = i + 1;
                currentWidth = 0;

                // 恢复模式
                inVoiceBlock = false;
                mode = origMode;
                hasRuby = (mode == TAG_PHONETIC);
            }
            // 普通字符处理
            else {
                currentWidth += charWidth(ch, mode);

                // 检查是否会超出行宽
                if (currentWidth >= availableWidth - scratch.x) {
                    // Break after lastSpace only if it lies more than three characters into the
                    // run and is not the character just before i. With 6-pixel characters and 141
                    // pixels, a run from 0 overflows at i 23 (24 × 6 = 144); with lastSpace 15 the
                    // run covers 0 to 15 and the next starts at 16.
                    if (lastSpace > start + 3 && i > lastSpace + 1) {
                        // 在最后一个非字母字符处断开
                        scratch.start = (short) start;
                        scratch.end = (short) (lastSpace + 1);
                        scratch.type = (short) mode;
                        scratch.row = (short) (blockOffset + result);
                        scratch.height = rowHeight;
                        scratch.width = (short) measureWidth(text, start, lastSpace + 1, mode);

                        if (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS) {
                            scratch.textIndex = (short) textCount;
                        } else {
                            scratch.textIndex = -1;
                        }
                        scratch.param = (short) param;
                        param = 0;

                        if (scratch.end > scratch.start) {
                            addRun(scratch);
                            result++;
                        }
                        scratch.x = 0;
                        start = scratch.end;
                        // The carried width covers the characters from the break through i, which
                        // now open the new line.
                        currentWidth = (short) measureWidth(text, start, i + 1, mode);
                    } else {
                        // 没有找到合适的断点,直接在此处断开
                        int charWidthVal = charWidth(ch, mode);
                        scratch.start = (short) start;
                        scratch.end = (short) i;  // 不包含当前字符
                        scratch.type = (short) mode;
                        scratch.row = (short) (blockOffset + result);
                        scratch.height = rowHeight;
                        scratch.width = (short) (currentWidth - charWidthVal); // 减去当前字符宽度

                        if (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS) {
                            scratch.textIndex = (short) textCount;
                        } else {
                            scratch.textIndex = -1;
                        }
                        scratch.param = (short) param;
                        param = 0;

                        if (scratch.end > scratch.start) {
                            addRun(scratch);
                            result++;
                        }
                        scratch.x = 0;
                        start = i;
                        currentWidth = charWidthVal;
                    }
                } else {
                    // 记录非字母字符的位置作为可断行点
                    boolean isSpace = (ch < 'A' || (ch > 'Z' && ch < 'a') || ch > 'z');
                    if (isSpace) {
                        lastSpace = i;
                    }
                }
            }
        }

        // 处理剩余部分
        scratch.start = (short) start;
        scratch.end = (short) i;
        scratch.type = (short) mode;
        scratch.height = rowHeight;
        scratch.width = (short) currentWidth;
        scratch.textIndex = -1;
        scratch.param = (short) param;

        boolean isNewRowFinal = true;
        if (runCount > 0 && runs[runCount - 1].type == mode &&
            scratch.width < availableWidth / 2 &&
            runs[runCount - 1].width + runs[runCount - 1].x < availableWidth / 2 - 10 &&
            (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS)) {
            isNewRowFinal = false;
            scratch.row = (short) (blockOffset + result - 1);
            scratch.x = (short) (availableWidth / 2);
        } else {
            isNewRowFinal = true;
            scratch.row = (short) (blockOffset + result);
        }

        if ((scratch.end > scratch.start || start > segStart) && (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS)) {
            if (textCount >= texts.length) growTexts();
            scratch.textIndex = (short) textCount;
            texts[textCount++] = new String(text, segStart, i - segStart);
        }
        if (scratch.end > scratch.start) {
            addRun(scratch);
            if (isNewRowFinal) result++;
        }

        scratch.x = 0;
        return result;
    }

    /**
     * Width of text[start, end) by mode: phonetic and extended runs use the glyph renderer,
     * synonym, antonym and color runs the canvas's selected font, the rest the cached table. It
     * must agree with charWidth, since layoutRun sums widths with charWidth and re-measures after
     * a break with this method.
     */
    public int measureWidth(char[] text, int start, int end, int mode) {
        if (mode == TAG_PHONETIC || mode == TAG_EXTENDED) {
            return GlyphRenderer.glyphs.charsWidth(text, start, end - start);
        }
        if (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS || mode == TAG_COLOR) {
            return DictCanvas.instance.selectedFont.charsWidth(text, start, end - start);
        }
        int totalWidth = 0;
        for (int i = start; i < end; i++) {
            // Code 0 and every code from 128 up count as one wide character.
            if (text[i] > 0 && text[i] < 128) {
                totalWidth += charWidths[text[i]];
            } else {
                totalWidth += charWidths[0];
            }
        }
        return totalWidth;
    }

    /**
     * Single-character counterpart of measureWidth, using the same width source for each mode.
     */
    public int charWidth(char c, int mode) {
        if (mode == TAG_PHONETIC || mode == TAG_EXTENDED) {
            return GlyphRenderer.glyphs.charWidth(c);
        }
        if (mode == TAG_SYNONYMS || mode == TAG_ANTONYMS || mode == TAG_COLOR) {
            return DictCanvas.instance.selectedFont.charWidth(c);
        }
        if (c > 0 && c < 128) {
            return charWidths[c];
        }
        return charWidths[0];
    }

    /**
     * Copies the fields into the next preallocated record instead of storing run, because callers
     * pass the shared scratch record that is refilled for every run.
     */
    private void addRun(ShortRecord run) {
        if (runCount >= runs.length) {
            growRuns();
        }
        runs[runCount].start = run.start;
        runs[runCount].end = run.end;
        runs[runCount].x = run.x;
        runs[runCount].width = run.width;
        runs[runCount].height = run.height;
        runs[runCount].type = run.type;
        runs[runCount].param = run.param;
        runs[runCount].row = run.row;
        runs[runCount].textIndex = run.textIndex;
        runCount++;
    }

    /**
     * Doubles texts, keeping entries at their indices so stored textIndex values stay valid.
     */
    private boolean growTexts() {
        int oldLength = texts.length;
        String[] newArray = new String[oldLength * 2];
        if (newArray != null) {
            System.arraycopy(texts, 0, newArray, 0, oldLength);
            texts = newArray;
            return true;
        }
        return false;
    }

    /**
     * Doubles runs and fills the new upper half with fresh records, because addRun writes into
     * existing objects rather than creating them.
     */
    private boolean growRuns() {
        int oldLength = runs.length;
        Runtime.getRuntime().gc();
        ShortRecord[] newArray = new ShortRecord[oldLength * 2];
        if (newArray != null) {
            System.arraycopy(runs, 0, newArray, 0, oldLength);
            for (int i = oldLength * 2 - 1; i >= oldLength; i--) {
                newArray[i] = new ShortRecord();
            }
            runs = newArray;
            return true;
        }
        return false;
    }

    /**
     * Looks backward for '汉' directly followed by '英' in text[start, start + len); stopping at i >
     * start still checks a pair that begins at start.
     */
    private boolean containsMixedScript(char[] text, int start, int len) {
        for (int i = start + len - 1; i > start; i--) {
            if (text[i] == '英' && text[i - 1] == '汉') {
                return true;
            }
        }
        return false;
    }
}
