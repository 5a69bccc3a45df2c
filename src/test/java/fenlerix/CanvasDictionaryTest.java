/*
 * Drives the canvas dictionary through an emulated phone: each test starts the MIDlet, accepts the
 * licence, presses keys and then reads private fields of the canvas panels to check the typed
 * text, the candidates, the entry tree, the history and the new-word list. The helpers turn words
 * into multi-tap key sequences, spell pinyin syllables, and flatten the drawn entry tree into
 * "kind text" strings, so the assertions compare plain lists. Several keys act only after a delay,
 * so typing waits a second after each sequence and lookups settle the phone before any state is
 * read.
 */
package fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.CanvasPhone.CLEAR;
import static support.CanvasPhone.DOWN;
import static support.CanvasPhone.LEFT;
import static support.CanvasPhone.RIGHT;
import static support.CanvasPhone.SELECT;
import static support.CanvasPhone.SOFT_LEFT;
import static support.CanvasPhone.SOFT_RIGHT;
import static support.CanvasPhone.UP;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import support.CanvasPhone;
import support.Phone;

/** Typing, looking up, browsing and keeping words in the canvas dictionary, past its licence. */
public class CanvasDictionaryTest {

    /**
     * The canvas reached after the licence; start sets it and every helper reads its panels.
     */
    private MainCanvas canvas;

    @Before
    public void start() {
        CanvasPhone.start();
        CanvasPhone.accept();
        canvas = Phone.waitFor(MainCanvas.class);
        // The right soft key that accepted the licence is released on the canvas, and settling
        // lets what that release starts finish before a test presses its own keys.
        Phone.display().keyReleased(SOFT_RIGHT);
        Phone.settle();
    }

    @After
    public void stop() {
        // Stops the phone after each test, so the next one begins again from start().
        Phone.stop();
    }

    /** Presses each key; a comma waits until the multi-tap letter is taken. */
    private static void type(String keys) {
        // Each char is one key press, except a comma, which waits a second so the letter pending
        // on the last key is taken; without it "2,222" would be one key pressed four times instead
        // of a followed by c.
        for (char c : keys.toCharArray()) {
            if (c == ',') {
                Phone.sleep(1000);
            } else {
                Phone.key(c);
            }
        }
        // The last wait lets the final letter be taken before the caller reads the input text.
        Phone.sleep(1000);
    }

    /** The multi-tap keys of a word, waiting where two letters share a key. */
    private static String keys(String word) {
        // Letters of keys 2 to 9: key '2' + k holds pad[k].
        String[] pad = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        StringBuffer keys = new StringBuffer();
        char last = 0;
        for (int i = 0; i < word.length(); i++) {
            for (int k = 0; k < pad.length; k++) {
                // A letter's index in its group is one less than the presses it needs, so "apple"
                // gives "27,755533": a is one 2, each p one 7 with a pause between them, l three
                // 5s and e two 3s; a char on no key adds nothing.
                int at = pad[k].indexOf(word.charAt(i));
                if (at >= 0) {
                    char key = (char) ('2' + k);
                    if (key == last) {
                        keys.append(',');
                    }
                    for (int n = 0; n <= at; n++) {
                        keys.append(key);
                    }
                    last = key;
                }
            }
        }
        return keys.toString();
    }

    /** Spells a syllable in pinyin mode (# first) and inserts its hanzi at the given place. */
    private void pinyin(String syllable, int hanzi) {
        // '#' switches to pinyin mode, where each letter is only the first key of its group, one
        // press: "zhong" gives "#94664".
        StringBuffer digits = new StringBuffer("#");
        for (int i = 0; i < syllable.length(); i++) {
            digits.append(keys(syllable.substring(i, i + 1)).charAt(0));
        }
        type(digits.toString());
        // The syllable's row in the input panel's candidates; DOWN moves onto it, each RIGHT steps
        // to the next hanzi of that row, and SELECT inserts the hanzi reached.
        int at = Arrays.asList((String[]) Phone.field(canvas.inputPanel, "candidates")).indexOf(syllable);
        assertTrue(syllable, at >= 0);
        for (int i = 0; i < at; i++) {
            Phone.key(DOWN);
        }
        for (int i = 0; i < hanzi; i++) {
            Phone.key(RIGHT);
        }
        Phone.key(SELECT);
    }

    private Vector candidates() {
        // The words the candidate panel holds, read from its private items field.
        return (Vector) Phone.field(canvas.candidatePanel, "items");
    }

    private int cursor() {
        return ((Integer) Phone.field(canvas.candidatePanel, "cursor")).intValue();
    }

    private WordEntry3 entry() {
        return (WordEntry3) Phone.field(canvas.mainPanel, "contentList");
    }

    /** The kind and text of each line of the entry tree as drawn. */
    private String[] lines() {
        // Paints first, so lineCount and the nodes read below are those of the tree as drawn.
        Phone.paint();
        int count = ((Integer) Phone.field(canvas.mainPanel, "lineCount")).intValue();
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            // A line reads as its node's kind number, plus, for a node with text, the slice of its
            // entry value from the node's first line start to first line end, as "2 5Apl"; a node
            // without lineStarts gives the number alone, as "103". Both lines of a wrapped node
            // read the same.
            TreeNode node = (TreeNode) Phone.invoke(TextTreePanel.class, canvas.mainPanel, "nodeAtLine", i);
            lines[i] = node.kind + (node.lineStarts == null ? ""
                    : " " + entry().getValue(node.index).substring(node.lineStarts[0], node.lineEnds[0]));
        }
        return lines;
    }

    private int selectedLine() {
        return ((Integer) Phone.field(canvas.mainPanel, "selectedIndex")).intValue();
    }

    /** Moves the entry tree's selection down to the first line that reads so. */
    private void selectLine(String line) {
        // The second call to lines() only builds the message shown when the line is missing.
        int target = Arrays.asList(lines()).indexOf(line);
        assertTrue(line + " in " + Arrays.asList(lines()), target >= 0);
        // Moves with keys, not by setting the field, so the panel's own key handling runs on each
        // step.
        while (selectedLine() < target) {
            Phone.key(DOWN);
        }
        while (selectedLine() > target) {
            Phone.key(UP);
        }
    }

    private void lookUp(String keys) {
        type(keys);
        // SELECT looks up the typed text; settling lets the lookup finish before the caller reads
        // the entry.
        Phone.key(SELECT);
        Phone.settle();
    }

    private String toast() {
        char[] chars = (char[]) Phone.field(canvas.toast, "chars");
        // Gives null while the toast is inactive, even though its chars stay set, so a closed
        // toast can be checked with assertNull.
        return canvas.toast.isActive() ? new String(chars) : null;
    }

    @Test
    public void multiTapTypingAndCandidatesFollow() {
        type(keys("apple"));
        assertEquals("apple", canvas.inputPanel.getText());
        // The candidates start at the first headword at or after the typed text, here "apple"
        // itself.
        assertEquals(Arrays.asList("apple", "area", "arm", "arrive", "arrow"), candidates());
        // Four presses of 1 give "/", the pause takes it and * adds a space; a new press of 1
        // after the pause starts a fresh letter, ".".
        type("1111,*");
        assertEquals("apple/ ", canvas.inputPanel.getText());
        type("1");
        assertEquals("apple/ .", canvas.inputPanel.getText());
        // Holding CLEAR empties the input before "2,222*" types a, c and a space.
        CanvasPhone.hold(CLEAR);
        type("2,222*");
        assertEquals("ac ", canvas.inputPanel.getText());
    }

    @Test
    public void pinyinInputInsertsHanzi() {
        type("#94664");
        String[] syllables = (String[]) Phone.field(canvas.inputPanel, "candidates");
        int zhong = Arrays.asList(syllables).indexOf("zhong");
        assertTrue(zhong >= 0);
        // DOWN moves to the "zhong" row, whose first hanzi the hint shows; SELECT inserts it and
        // the candidates follow the new text.
        for (int i = 0; i < zhong; i++) {
            Phone.key(DOWN);
        }
        assertEquals("中", Phone.field(canvas.inputPanel, "hintText"));
        Phone.key(SELECT);
        assertEquals("中", canvas.inputPanel.getText());
        assertEquals(Arrays.asList("中", "中国", "中国人", "中文", "书"), candidates());
        // The input is still in pinyin mode: "486" is spelled as a syllable whose row, one DOWN,
        // offers 国 and 果; RIGHT, LEFT, RIGHT ends on the second, so 果 follows 中.
        type("486");
        Phone.key(DOWN);
        assertEquals("国果", Phone.field(canvas.inputPanel, "hintText"));
        Phone.key(RIGHT);
        Phone.key(LEFT);
        Phone.key(RIGHT);
        Phone.key(SELECT);
        assertEquals("中果", canvas.inputPanel.getText());
    }

    @Test
    public void pinyinCandidatesAreTheSyllablesOfTheKeys() {
        type("#8826");
        // "#8826" matches a single syllable: "tuan" is followed by a null slot.
        assertEquals(Arrays.asList("tuan", null), Arrays.asList((String[]) Phone.field(canvas.inputPanel, "candidates")).subList(0, 2));
        // Four CLEARs take back the four digits.
        for (int i = 0; i < 4; i++) {
            Phone.key(CLEAR);
        }
        type("746");
        // "746" matches more syllables than the rows shown; after three DOWNs the rows shown are
        // qin, qio, sho, so the window has moved on by one row.
        assertEquals(2, Phone.field(canvas.inputPanel, "extraCount"));
        assertTrue(Phone.screenText().contains("pin\nqin\nqio\n"));
        for (int i = 0; i < 3; i++) {
            Phone.key(DOWN);
        }
        assertTrue(Phone.screenText().contains("qin\nqio\nsho\n"));
    }

    @Test
    public void backspaceAndLongClear() {
        // The pause keeps 222 (c) apart from 3 (d).
        type("222,3");
        assertEquals("cd", canvas.inputPanel.getText());
        Phone.key(CLEAR);
        assertEquals("c", canvas.inputPanel.getText());
        // After one CLEAR the candidates follow the shorter text and start with c.
        assertEquals("c", candidates().elementAt(0).toString().substring(0, 1));
        type("2");
        // Holding CLEAR empties the whole input, not just the last letter.
        CanvasPhone.hold(CLEAR);
        assertEquals("", canvas.inputPanel.getText());
    }

    @Test
    public void candidatesPageAtBothEndsOfTheData() {
        type("2");
        // "2" types a, so the page opens at the first headword of the data.
        assertEquals(Arrays.asList("a", "able", "about", "above", "accept"), candidates());
        Phone.key(UP);
        // UP on the first headword moves the page back one word, and the slot before "a" is empty.
        assertEquals(Arrays.asList("", "a", "able", "about", "above"), candidates());
        // Five DOWNs leave the cursor on the last row, 4, with the page moved on by one word; one
        // more DOWN moves the page again.
        for (int i = 0; i < 5; i++) {
            Phone.key(DOWN);
        }
        assertEquals(4, cursor());
        assertEquals(Arrays.asList("a", "able", "about", "above", "accept"), candidates());
        Phone.key(DOWN);
        assertEquals(Arrays.asList("able", "about", "above", "accept", "act"), candidates());
        CanvasPhone.hold(CLEAR);
        type("7");
        // "7" types p, and "pear" is the last headword, so the page holds it and an empty row, and
        // DOWNs do not move it.
        assertEquals(Arrays.asList("pear", ""), candidates());
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals(Arrays.asList("pear", ""), candidates());
    }

    @Test
    public void listsAndViewersDrawOnlyTheRowsTheyHold() throws Exception {
        // An off-screen Graphics the size of the canvas, for calling paint methods directly.
        Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        lookUp("2");
        WordEntry3 entry = new WordEntry3();
        entry.setWord("test");
        // A hand-built entry with '+' and '$' lines, a line with no marker and a last '+' line,
        // which holding RIGHT expands in full.
        entry.addEntry("简明英汉", "+first\n$under\nplain\n+after\n");
        canvas.mainPanel.setContent(entry);
        CanvasPhone.hold(RIGHT);
        Phone.TextRecorder drawn = new Phone.TextRecorder(g);
        // The private bufferGraphics is replaced with a recorder, so the text renderBuffer draws
        // can be read; the last text drawn must be the last line, "after".
        Field buffer = TextTreePanel.class.getDeclaredField("bufferGraphics");
        buffer.setAccessible(true);
        buffer.set(canvas.mainPanel, drawn);
        Phone.invoke(TextTreePanel.class, canvas.mainPanel, "renderBuffer");
        assertTrue(drawn.text.toString(), drawn.text.toString().endsWith("after\n"));
        CanvasPhone.hold(CLEAR);

        type("2");
        // With row 4 deleted, the four words left are still drawn.
        canvas.candidatePanel.deleteItem(4);
        assertTrue(Phone.screenText().contains("a\nable\nabout\nabove\n"));
        canvas.candidatePanel.clear();
        assertEquals(0, canvas.candidatePanel.countNonEmpty());
        CanvasPhone.hold(CLEAR);
        type("7");
        // With only "pear" and an empty row, a DOWN leaves the panel with no selected index.
        Phone.key(DOWN);
        assertEquals(-1, canvas.candidatePanel.getSelectedIndex());

        // These calls only have to run through: adding and removing a history row, painting, and
        // reloading the empty new-word list, which gives false.
        canvas.historyList.addItem("apple");
        canvas.historyList.removeItem(1);
        canvas.historyList.paint(g);
        assertFalse(canvas.newWordList.reloadItems());
        canvas.newWordList.paint(g);

        // Twenty DOWNs scroll help far down before its text is replaced with a short one and
        // painted.
        for (int i = 0; i < 20; i++) {
            canvas.helpMenu.handleKey(Resources.KEY_DOWN);
        }
        canvas.helpMenu.setText(null, "short");
        canvas.helpMenu.paint(g);
    }

    @Test
    public void lookUpAndViewEnglishAndChineseEntries() {
        lookUp(keys("apple"));
        assertEquals("apple", entry().getWord());
        // "apple" has a voice clip and "中" has none.
        assertTrue(entry().hasVoice());
        // The entry's "&5Apl" line is drawn as kind 2 without its marker and its '+' line as kind
        // 0; the two lines with only a number are nodes without text.
        assertEquals(Arrays.asList("103", "2 5Apl", "0 n. the round fruit of a tree", "104", "105"),
                Arrays.asList(lines()));

        CanvasPhone.hold(CLEAR);
        // Spells "zhong", inserts its first hanzi, 中, and SELECT looks it up; each of its
        // translations is a kind 7 line.
        pinyin("zhong", 0);
        Phone.key(SELECT);
        assertEquals("中", entry().getWord());
        assertFalse(entry().hasVoice());
        assertEquals(Arrays.asList("103", "7 middle", "7 centre", "7 China"), Arrays.asList(lines()));
    }

    @Test
    public void entryTreeMovesExpandsAndCollapses() {
        lookUp(keys("apple"));
        selectLine("104");
        Phone.key(RIGHT);
        assertEquals(Arrays.asList("103", "2 5Apl", "0 n. the round fruit of a tree", "104",
                "9 a round fruit with red or green ", "9 a round fruit with red or green ", "10 苹果", "105"),
                Arrays.asList(lines()));
        Phone.key(LEFT);
        assertEquals(5, lines().length);
        CanvasPhone.hold(RIGHT);
        assertEquals(10, lines().length);
        CanvasPhone.hold(LEFT);
        assertEquals(Arrays.asList("103", "105"), Arrays.asList(lines()));
    }

    @Test
    public void synonymAndAntonymLookUp() {
        lookUp(keys("apple"));
        selectLine("105");
        // Under 105 each related word has its own kind 7 line, and SELECT on "pear" looks that
        // word up.
        Phone.key(RIGHT);
        selectLine("7 pear");
        Phone.key(SELECT);
        assertEquals("pear", entry().getWord());

        CanvasPhone.hold(CLEAR);
        lookUp(keys("above"));
        assertEquals("above", entry().getWord());
        selectLine("106");
        Phone.key(RIGHT);
        selectLine("8 below");
        Phone.key(SELECT);
        assertEquals("below", entry().getWord());
    }

    @Test
    public void synonymMissingFromTheDictionaryKeepsTheEntry() {
        lookUp(keys("afraid"));
        selectLine("105");
        Phone.key(RIGHT);
        selectLine("7 scared");
        // "scared" is not a headword, so the entry of "afraid" stays.
        Phone.key(SELECT);
        assertEquals("afraid", entry().getWord());
        // SELECT on the definition line adds the word to the new-word list and shows a toast
        // saying so.
        selectLine("0 adj. feeling fear");
        Phone.key(SELECT);
        assertEquals("已将单词 afraid 加入生词本!", toast());
    }

    @Test
    public void voiceFromThePhoneticLine() {
        lookUp(keys("apple"));
        // Moving onto the phonetic line loads the clip into AudioPlayer's audioData before any
        // SELECT.
        selectLine("2 5Apl");
        assertEquals("#!AMR\n", new String((byte[]) Phone.field(AudioPlayer.class, "audioData")));
        // System.err is captured, and restored in finally even if the key throws, so the stack
        // trace printed from AudioPlayer.play can be checked.
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setErr(new PrintStream(trace, true));
        try {
            Phone.key(SELECT);
        } finally {
            System.setErr(err);
        }
        // MicroEmulator has no "audio/amr" player: the clip reaches Manager.createPlayer, which
        // gives none.
        assertTrue(trace.toString(), trace.toString().contains("at fenlerix.AudioPlayer.play"));
    }

    @Test
    public void addTheWordToNewWords() {
        lookUp(keys("apple"));
        selectLine("0 n. the round fruit of a tree");
        Phone.key(SELECT);
        assertEquals("已将单词 apple 加入生词本!", toast());
        // SOFT_RIGHT closes the toast, and the word just added is the new-word list's selected
        // item.
        Phone.key(SOFT_RIGHT);
        assertNull(toast());
        assertEquals("apple", canvas.newWordList.getSelectedItem());
        assertFalse(canvas.newWordList.hasNoRecords());
    }

    @Test
    public void historyListsAndLooksUpAgain() {
        // With no lookups yet, the history holds only a placeholder row; the second SOFT_RIGHT
        // closes the menu.
        Phone.key(SOFT_RIGHT);
        assertEquals("您还没有进行查词操作!", canvas.historyList.getSelectedItem());
        Phone.key(SOFT_RIGHT);
        lookUp(keys("apple"));
        CanvasPhone.hold(CLEAR);
        lookUp(keys("above"));
        CanvasPhone.hold(CLEAR);

        // The latest lookup is listed first; DOWN reaches "apple", and SOFT_LEFT looks it up and
        // closes the menu.
        Phone.key(SOFT_RIGHT);
        assertTrue(canvas.historyList.selectionActive);
        assertEquals("above", canvas.historyList.getSelectedItem());
        Phone.key(DOWN);
        assertEquals("apple", canvas.historyList.getSelectedItem());
        Phone.key(SOFT_LEFT);
        assertEquals("apple", entry().getWord());
        assertFalse(canvas.softKeys.isVisible());
    }

    @Test
    public void newWordsListLookUpDeleteAndDeleteAll() {
        // SOFT_RIGHT then RIGHT opens the new-word list; while it is empty, SOFT_LEFT gives a
        // toast instead of a lookup, and two SOFT_RIGHTs close the toast and then the menu.
        Phone.key(SOFT_RIGHT);
        Phone.key(RIGHT);
        assertEquals("生词本中暂未收录单词!", canvas.newWordList.getSelectedItem());
        Phone.key(SOFT_LEFT);
        assertEquals("操作无效,生词本中暂未收录单词!", toast());
        Phone.key(SOFT_RIGHT);
        Phone.key(SOFT_RIGHT);

        // Each word is looked up and its third tree line, the definition, selected to add it;
        // "able", added last, is listed first.
        for (String keys : new String[] {keys("apple"), keys("above"), keys("able")}) {
            lookUp(keys);
            selectLine(lines()[2]);
            Phone.key(SELECT);
            Phone.key(SOFT_RIGHT);
            CanvasPhone.hold(CLEAR);
        }

        Phone.key(SOFT_RIGHT);
        Phone.key(RIGHT);
        assertEquals("able", canvas.newWordList.getSelectedItem());
        Phone.key(DOWN);
        assertEquals("above", canvas.newWordList.getSelectedItem());
        Phone.key(SELECT);
        assertEquals("above", entry().getWord());

        Phone.key(SOFT_RIGHT);
        Phone.key(RIGHT);
        Phone.key(DOWN);
        // CLEAR on a row deletes only that word, leaving two.
        Phone.key(CLEAR);
        assertEquals(-1, canvas.newWordList.findRecordId("above"));
        assertEquals(2, ((Vector) Phone.field(canvas.newWordList, "items")).size());

        // Holding CLEAR asks for confirmation: SOFT_RIGHT declines and keeps the words, SELECT
        // confirms, and after a short wait the list shows only its placeholder.
        CanvasPhone.hold(CLEAR);
        assertEquals("是否确认清空生词本?", toast());
        Phone.key(SOFT_RIGHT);
        assertFalse(canvas.newWordList.hasNoRecords());
        CanvasPhone.hold(CLEAR);
        Phone.key(SELECT);
        Phone.sleep(300);
        assertTrue(canvas.newWordList.hasNoRecords());
        assertEquals(Arrays.asList("生词本中暂未收录单词!"), Phone.field(canvas.newWordList, "items"));
    }
}
