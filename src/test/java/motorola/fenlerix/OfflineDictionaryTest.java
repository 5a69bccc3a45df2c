/*
 * Runs the offline motorola.fenlerix MIDlet on its bundled dictionary files through the Phone
 * helper, each test starting past the SplashScreen on the input form. Words are entered with
 * lookUp, which types and issues 确定 without waiting; shown and listed then wait for an
 * ExplainScreen or ReferList and read its private wordLine or vect by reflection. Keys go as game
 * actions mapped through the current canvas, and taps are placed from font metrics and the title
 * image height to hit a chosen row or letter.
 */
package motorola.fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import support.Phone;

/** The offline dictionary's jobs, each run from the MIDlet's start on the shipped dictionary files. */
public class OfflineDictionaryTest {

    /**
     * The input form; tests use its identity to check they are back at the start.
     */
    private Form input;

    @Before
    public void start() {
        Phone.start("motorola.fenlerix.fenlerix");
        assertTrue(Phone.current() instanceof SplashScreen);
        input = Phone.waitFor(Form.class);
    }

    @After
    public void stop() {
        Phone.stop();
    }

    private void lookUp(String word) {
        field().setString(word);
        Phone.command("确定");
    }

    private TextField field() {
        return (TextField) input.get(0);
    }

    private static WordLine shown() {
        return (WordLine) Phone.field(Phone.waitFor(ExplainScreen.class), "wordLine");
    }

    /**
     * vect holds the words of the list's current page, with blank strings past the end of the
     * dictionary.
     */
    private static Vector listed() {
        return (Vector) Phone.field(Phone.waitFor(ReferList.class), "vect");
    }

    /**
     * Key codes come from the current Canvas, so this must be called while one is shown.
     */
    private static int code(int gameAction) {
        return ((Canvas) Phone.current()).getKeyCode(gameAction);
    }

    @Test
    public void splashLeavesForTheInputForm() {
        assertEquals("金山词霸", input.getTitle());
        assertTrue(Phone.text(input).contains("点击\"确定\"开始查询"));
        // After 1.5 s the form is still current, so the splash does not come back on its own.
        Phone.sleep(1500);
        assertSame(input, Phone.current());
    }

    @Test
    public void aKeyOnTheSplashShowsTheFormOnce() {
        // A second start is left with FIRE; 1.5 s after the lookup the explanation must still be
        // shown, so the form was not put up again over it.
        Phone.start("motorola.fenlerix.fenlerix");
        Phone.key(code(Canvas.FIRE));
        input = Phone.waitFor(Form.class);
        lookUp("apple");
        Phone.sleep(1500);
        assertEquals("apple", shown().word);
    }

    @Test
    public void englishWordShowsItsExplanationAndPhonetic() {
        // The word is trimmed and lowercased; phone holds the phonetic without the leading & that
        // the raw explanation carries.
        lookUp(" Apple ");
        WordLine line = shown();
        assertEquals("apple", line.word);
        assertEquals("5Apl", line.phone);
        assertTrue(line.explain.startsWith("n. the round fruit of a tree\n*a round fruit"));
        Phone.paint();
    }

    @Test
    public void phoneticsUseOnlySymbolsThatAreDrawn() {
        // phonetic is ExplainScreen's static table of symbols it draws; every character of each
        // looked-up phonetic must appear in it.
        String symbols = new String((char[]) Phone.field(ExplainScreen.class, "phonetic"));
        for (String word : new String[] {"china", "chinese"}) {
            lookUp(word);
            String phone = shown().phone;
            for (int i = 0; i < phone.length(); i++) {
                assertTrue(word + " /" + phone + "/", symbols.indexOf(phone.charAt(i)) >= 0);
            }
            Phone.command("返回");
        }
    }

    @Test
    public void explanationOfMoreLinesThanOneArrayHolds() {
        WordLine line = new WordLine();
        line.word = "many";
        StringBuffer explain = new StringBuffer();
        for (int i = 0; i < 70; i++) {
            explain.append("sense ").append(i).append('\n');
        }
        line.explain = explain.toString().trim();
        Command back = new Command("返回", Command.BACK, 1);
        // Built directly with null and the same Command in every command slot; the constructor
        // alone must count all 70 lines into viewInfoSize.
        ExplainScreen screen = new ExplainScreen(null, back, line, back, back, null, back, null);
        assertEquals(70, Phone.field(screen, "viewInfoSize"));
    }

    @Test
    public void chineseWordShowsItsExplanation() {
        lookUp("中国");
        assertEquals("中国", shown().word);
        assertEquals("China", shown().explain);
        Phone.paint();
    }

    @Test
    public void spellingAndLengthAlerts() {
        lookUp("2go");
        // A leading digit fails the spelling check; four Chinese characters exceed the longest
        // allowed entry.
        assertTrue(Phone.waitFor(Alert.class).getString().contains("拼写输入有误"));
        Phone.dismiss();
        lookUp("中国人民");
        assertTrue(Phone.waitFor(Alert.class).getString().contains("超出词条最大长度"));
    }

    @Test
    public void wordOfAMissingFileShowsNotImportedAndBack() {
        lookUp("zebra");
        Form ask = Phone.waitForNew(Form.class, input);
        assertTrue(Phone.text(ask).contains("超出预装词典的数据范围"));
        // The not-imported page also clears the input field.
        assertEquals("", field().getString());
        Phone.command("返回");
        assertSame(input, Phone.current());
    }

    @Test
    public void inexactWordListsNearWordsAndPagesDownAndUp() {
        lookUp("ab");
        assertEquals("able", listed().elementAt(0));
        // Each DOWN moves a page on; at the end the last page repeats and its row 7 is blank. Each
        // UP moves a page back until the first page, starting at a, repeats.
        String[] downs = {"age", "and", "arrow", "arrow"};
        for (int i = 0; i < downs.length; i++) {
            Phone.key(code(Canvas.DOWN));
            assertEquals(downs[i], listed().elementAt(0));
        }
        assertEquals("", listed().elementAt(7));
        String[] ups = {"always", "after", "a", "a"};
        for (int i = 0; i < ups.length; i++) {
            Phone.key(code(Canvas.UP));
            assertEquals(ups[i], listed().elementAt(0));
        }
        // Row 10 of the first page is again, so a page holds at least eleven rows.
        assertEquals("again", listed().elementAt(10));
        Phone.paint();
    }

    @Test
    public void tappingAListEntryOpensIt() {
        lookUp("ab");
        ReferList list = Phone.waitFor(ReferList.class);
        // Three pages down reach the page starting at arrow, two up the one starting at after.
        for (int i = 0; i < 3; i++) {
            Phone.key(code(Canvas.DOWN));
        }
        Phone.key(code(Canvas.UP));
        Phone.key(code(Canvas.UP));
        int row = Font.getDefaultFont().getHeight();
        // Taps the middle of row 2, counting rows from just under the title image; on the page
        // starting at after that row holds age.
        Phone.tap(20, ExplainScreen.titleImage.getHeight() + row * 2 + row / 2);
        assertEquals("age", shown().word);
        assertEquals("n. how old a person or thing is\n|年龄", shown().explain);
        assertNotSame(list, Phone.current());
        // 列表 reopens the list at the page it was left on.
        Phone.command("列表");
        assertEquals("after", listed().elementAt(0));
    }

    @Test
    public void longExplanationScrolls() {
        lookUp("about");
        ExplainScreen screen = Phone.waitFor(ExplainScreen.class);
        int line = Font.getDefaultFont().getHeight();
        Phone.paint();
        // DOWN scrolls one line height (viewPoint goes negative), RIGHT jumps further down, UP
        // undoes one line and LEFT returns to the top.
        Phone.key(code(Canvas.DOWN));
        assertEquals(-line, Phone.field(screen, "viewPoint"));
        Phone.key(code(Canvas.RIGHT));
        int bottom = ((Integer) Phone.field(screen, "viewPoint")).intValue();
        assertTrue(bottom < -line);
        Phone.key(code(Canvas.UP));
        assertEquals(bottom + line, Phone.field(screen, "viewPoint"));
        Phone.key(code(Canvas.LEFT));
        assertEquals(0, Phone.field(screen, "viewPoint"));
    }

    /** Taps the given line of the shown explanation where the text before it ends. */
    private static void tapExplanation(int line, String before) {
        Phone.paint();
        Font font = Font.getDefaultFont();
        // Rows start below the title image, a fixed 13 pixels and one header row; x lands 2 pixels
        // past the prefix, on its next letter, and y on the middle of the given row.
        int head = ExplainScreen.titleImage.getHeight() + 13 + font.getHeight();
        Phone.tap(ExplainScreen.SCREEN_LEFT + font.stringWidth(before) + 2, head + font.getHeight() * line + font.getHeight() / 2);
    }

    @Test
    public void followingAWordAndBack() {
        lookUp("apple");
        // Two pixels past "fr" is inside fruit, which is looked up; 回退 returns to apple.
        tapExplanation(0, "n. the round fr");
        assertEquals("fruit", shown().word);
        Phone.command("回退");
        assertEquals("apple", shown().word);
    }

    @Test
    public void tappingPastTheTextOfAWrappedLineTakesItsLastLetters() {
        lookUp("apple");
        shown();
        // Line 1 is "a round fruit with red or g" of green; the tap is past its g.
        tapExplanation(1, "a round fruit with red or g");
        assertTrue(Phone.text(Phone.waitForNew(Form.class, input)).contains("超出预装词典的数据范围"));
    }

    @Test
    public void followingTheLastWordOfALine() {
        lookUp("chinese");
        shown();
        // The tap is on the last letters of China at the line's end; the lookup comes out
        // lowercased as china.
        tapExplanation(0, "n. the language of Chi");
        assertEquals("china", shown().word);
    }

    @Test
    public void backFromTheListOfAFollowedWordKeepsTheShownWord() {
        lookUp("about");
        shown();
        tapExplanation(3, "a");
        Phone.waitFor(ReferList.class);
        Phone.command("回退");
        assertEquals("about", shown().word);
        // Only about is added; book is viewed but not added, so the word book ends with one entry.
        Phone.command("加入生词本");
        tapExplanation(1, "a bo");
        assertEquals("book", shown().word);
        Phone.command("回退");
        assertEquals("about", shown().word);
        Phone.command("返回");
        Phone.command("生词本");
        HistoryScreen book = Phone.waitFor(HistoryScreen.class);
        assertEquals(1, book.size());
        assertEquals("about", book.getString(0));
    }

    @Test
    public void followingAnAntonym() {
        lookUp("after");
        tapExplanation(3, "");
        assertEquals("before", shown().word);
    }

    @Test
    public void listFromAnExplanation() {
        lookUp("apple");
        shown();
        Phone.command("列表");
        // The list opens at the shown word; 返回 from it goes to the input form, not back to the
        // explanation.
        assertEquals("apple", listed().elementAt(0));
        assertEquals("area", listed().elementAt(1));
        Phone.command("返回");
        assertSame(input, Phone.current());
    }

    @Test
    public void newWordBook() {
        Phone.command("生词本");
        assertTrue(Phone.waitFor(Alert.class).getString().contains("生词本内容为空"));
        Phone.dismiss();
        for (String word : new String[] {"apple", "中国", "above"}) {
            lookUp(word);
            shown();
            Phone.command("加入生词本");
            Phone.command("返回");
        }
        // apple is added a second time here, yet the book still holds three words, so duplicates
        // are not stored.
        lookUp("apple");
        shown();
        Phone.command("加入生词本");
        Phone.command("返回");

        Phone.command("生词本");
        HistoryScreen book = Phone.waitFor(HistoryScreen.class);
        assertEquals(3, book.size());
        Phone.command("返回");
        Phone.command("生词本");
        assertEquals(3, book.size());
        // The book list is reused when reopened; deleting 中国 leaves two.
        book.setSelectedIndex(Phone.indexOf(book, "中国"), true);
        Phone.command("删除");
        assertEquals(2, book.size());
        assertEquals(-1, Phone.indexOf(book, "中国"));

        book.setSelectedIndex(Phone.indexOf(book, "above"), true);
        // Selecting an entry opens its explanation.
        Phone.display().commandAction(HistoryScreen.SELECT_COMMAND, book);
        assertEquals("above", shown().word);
        Phone.command("返回");

        Phone.command("生词本");
        Phone.command("删除全部");
        Phone.waitFor(Alert.class);
        // 否 keeps the book; 是 clears it and returns to the input form, after which the empty alert
        // shows again.
        Phone.command("否");
        assertSame(book, Phone.current());
        Phone.command("删除全部");
        Phone.command("是");
        assertSame(input, Phone.current());
        Phone.command("生词本");
        assertTrue(Phone.waitFor(Alert.class).getString().contains("生词本内容为空"));
    }


    @Test
    public void help() {
        Phone.command("帮助");
        Form help = Phone.waitForNew(Form.class, input);
        String text = Phone.text(help);
        assertTrue(text, text.contains("生词本"));
        // The help text must come from the help file rather than its missing-file message.
        assertFalse(text.contains("找不到帮助文件"));
        Phone.command("返回");
        assertSame(input, Phone.current());
    }

    @Test
    public void about() {
        Phone.command("关于");
        assertTrue(Phone.text(Phone.waitForNew(Form.class, input)).contains("版本：2.2.2"));
        Phone.command("返回");
        assertSame(input, Phone.current());
    }

    @Test
    public void clearEmptiesTheField() {
        field().setString("apple");
        Phone.command("清空");
        assertEquals("", field().getString());
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.command("退出");
        assertTrue(Phone.waitEnded());
    }
}
