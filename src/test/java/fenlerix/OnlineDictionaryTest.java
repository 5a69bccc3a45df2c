/*
 * Drives the online FenleRix MIDlet through the Phone helper, one behaviour per test, against a
 * DictionaryServer fed from stubs/words.txt. Each test gets a fresh server, an emptied SMS sent
 * list and a MIDlet already past its splash onto the query form, and everything is stopped
 * afterwards. Lookups go through lookUp, which types into the form's first field, issues 查询 and
 * then polls DictCanvas.instance until it leaves MODE_LOADING. Assertions read what the MIDlet
 * shows through Phone.screenText, the links laid out in TextLayout.instance, the requests the
 * server recorded in order, and private fields read through Phone.field.
 */
package fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import stubs.DictionaryServer;
import support.Phone;

/** The online dictionary's jobs, each run from the MIDlet's start against the server stand-in. */
public class OnlineDictionaryTest {

    /**
     * Recreated for every test; tests that take the server away stop it and set this to null, so
     * stop() skips it.
     */
    private DictionaryServer server;
    /**
     * The query form the splash hands over to; tests compare against this very instance to check
     * they are back on it.
     */
    private Form query;

    @Before
    public void start() throws Exception {
        // false gives normal replies, whereas SubscriptionOfferTest passes true to get the
        // trial-over reply.
        server = new DictionaryServer("stubs/words.txt", false);
        // The sent list is static in the SMS connection class, so it is emptied here to keep
        // messages from earlier tests out of the unsubscribe assertions.
        org.microemu.cldc.sms.Connection.sent.removeAllElements();
        startMidlet();
    }

    private void startMidlet() {
        Phone.start("fenlerix.FenleRix", "--propertiesjad", "jad/online.jad");
        // The MIDlet must open on SplashCanvas2; the query form only becomes current once the
        // splash is done, which waitFor blocks on.
        assertTrue(Phone.current() instanceof SplashCanvas2);
        query = Phone.waitFor(Form.class);
    }

    @After
    public void stop() {
        Phone.stop();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Item 0 of the form is the text field that words are typed into.
     */
    private TextField field() {
        return (TextField) query.get(0);
    }

    /** Types the word, runs 查询 and waits for the worker to finish. */
    private void lookUp(String word) {
        field().setString(word);
        Phone.command("查询");
        settle();
    }

    /**
     * Polls every 20 ms for at most 10 s while the canvas is loading, then waits 300 ms more so
     * the result screen is in place before it is read; a lookup that never leaves loading simply
     * times out, and the asserts then fail on whatever is shown.
     */
    private static void settle() {
        long end = System.currentTimeMillis() + 10000;
        while (DictCanvas.instance.state == DictCanvas.MODE_LOADING && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        Phone.sleep(300);
    }

    private static String screen() {
        return Phone.screenText();
    }

    /**
     * Only the first textCount entries of the texts array belong to the current layout, so the
     * view is cut there.
     */
    private static java.util.List<String> links() {
        return Arrays.asList(TextLayout.instance.texts).subList(0, TextLayout.instance.textCount);
    }

    @Test
    public void splashLeavesForTheQueryForm() {
        assertEquals("词典查询", query.getTitle());
        assertTrue(field().getLabel().startsWith("输入要查询的内容"));
        assertNotNull(Phone.findCommand(query, "查看状态"));
    }

    @Test
    public void resumeShowsTheSplashThenTheFormAgain() throws Exception {
        // Pausing and restarting through MIDletBridge replays the splash; after 2.5 s the same
        // form object, not a new one, must be current.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor(SplashCanvas2.class);
        Phone.sleep(2500);
        assertSame(query, Phone.current());
    }

    @Test
    public void lookUpShowsTheResult() {
        // The word is trimmed and lowercased before it is sent, as the recorded request shows: "
        // Apple " becomes terms=apple with code=Gb.
        lookUp(" Apple ");
        assertSame(DictCanvas.instance, Phone.current());
        assertEquals("word:terms=apple&code=Gb", server.requests.get(0));
        String text = screen();
        // The screen lists the word, the dictionary name and the phonetic between brackets on
        // separate lines, with long senses wrapped; the links are the voice entry 语音 followed by
        // the two synonyms.
        assertTrue(text, text.startsWith("apple\n英汉词典\n[\n5Apl\n]\n"));
        assertTrue(text, text.contains("n. 苹果\nthe round fruit of a \ntree, red or green\n同义词\nfruit\npear\n"));
        assertEquals(Arrays.asList("语音", "fruit", "pear"), links());
        assertNotNull(Phone.findCommand(Phone.current(), "播放声音"));
    }

    @Test
    public void chineseWordIsSentAsEscapedUtf8() {
        lookUp("中国");
        // Chinese input switches code to China and sends its UTF-8 bytes escaped in the terms
        // value; the links are the two English senses.
        assertEquals("word:terms=zE4zB8zADzE5z9BzBD&code=China", server.requests.get(0));
        assertEquals(Arrays.asList("China", "the Chinese nation"), links());
    }

    @Test
    public void errorScreens() {
        // Each error screen is left with 返回 before the next lookup: an empty field, mixed Chinese
        // and Latin text, a word the server lacks, and finally no server at all.
        lookUp("");
        assertEquals("查询内容不能为空！\n", screen());
        Phone.command("返回");
        lookUp("apple苹果");
        assertEquals("请勿将中英文\n混杂输入！\n", screen());
        Phone.command("返回");
        lookUp("zzzz");
        assertEquals("找不到该词条！\n", screen());
        Phone.command("返回");
        server.stop();
        server = null;
        lookUp("pear");
        assertEquals("无法连接到服务器！\n", screen());
        // The connection error screen goes back to the query form by itself within 4.5 s.
        Phone.sleep(4500);
        assertSame(query, Phone.current());
    }

    @Test
    public void replyWithoutByteOrderMarkIsAnUnknownWord() throws Exception {
        server.stop();
        server = null;
        // Binds the port the DictionaryServer used, so the MIDlet reaches this handler instead;
        // the body is UTF-16LE with no byte order mark, since getBytes with that charset writes
        // none.
        HttpServer raw = HttpServer.create(new InetSocketAddress("127.0.0.1", DictionaryServer.PORT), 0);
        raw.createContext("/word", exchange -> {
            byte[] body = "%n. 梨§".getBytes("UTF-16LE");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        raw.start();
        try {
            lookUp("pear");
            // A reply lacking the mark is read as no entry, even though it carries text.
            assertEquals("找不到该词条！\n", screen());
        } finally {
            raw.stop(0);
        }
    }

    @Test
    public void segmentKindsMakeRunsAndLinks() {
        TextLayout layout = TextLayout.instance;
        // Two dictionary headings, a link group split on ';', a voice marker and two more marked
        // groups, each segment closed by §.
        char[] text = "¨汉英词典§\\China;the nation§¨英汉词典§\\first sense§$§<bad§>good;fine§".toCharArray();
        ShortRecord[] runs = layout.parse(text, text.length);
        // The voice marker adds its own 语音 link and sets hasVoice, and ';' splits a group into
        // separate links.
        assertEquals(Arrays.asList("China", "the nation", "语音", "bad", "good", "fine"), links());
        assertTrue(layout.hasVoice);
        int numbered = 0;
        int headings = 0;
        // Headings are TAG_TITLE runs with start -1 and, like the single TAG_SENSE run, point at
        // no link text (textIndex -1).
        for (int i = 0; i < layout.runCount; i++) {
            if (runs[i].type == TextLayout.TAG_SENSE) {
                numbered++;
                assertEquals(2, runs[i].param);
                assertEquals(-1, runs[i].textIndex);
            }
            if (runs[i].type == TextLayout.TAG_TITLE && runs[i].start == -1) {
                headings++;
                assertEquals(-1, runs[i].textIndex);
            }
        }
        assertEquals(1, numbered);
        assertEquals(2, headings);

        // '&' and the braces do not split a link: good&X{gUd} stays one link text, and only ';'
        // starts the next.
        text = "¨英汉词典§>good&X{gUd};fine§".toCharArray();
        runs = layout.parse(text, text.length);
        java.util.List<String> linked = new java.util.ArrayList<String>();
        for (int i = 0; i < layout.runCount; i++) {
            if (runs[i].textIndex != -1) {
                linked.add(layout.texts[runs[i].textIndex]);
            }
        }
        assertEquals(Arrays.asList("good&X{gUd}", "fine"), linked);
    }

    @Test
    public void fuzzyLookupListsWordsToPick() {
        lookUp("b?t");
        // The ? of a fuzzy pattern is URL-encoded as %3F in the request.
        assertEquals("word:terms=b%3Ft&code=Gb", server.requests.get(0));
        // The reply is a list titled with the pattern; picking its third entry and firing
        // SELECT_COMMAND looks up bit.
        List list = Phone.waitFor(List.class);
        assertEquals("模糊查询  b?t", list.getTitle());
        assertEquals(4, list.size());
        assertEquals("bit", list.getString(2));
        list.setSelectedIndex(2, true);
        Phone.display().commandAction(List.SELECT_COMMAND, list);
        settle();
        assertEquals("bit", DictCanvas.instance.currentWord);
        assertTrue(screen().contains("n. 一点; 小块"));
    }

    @Test
    public void nearMissListsTheNearWords() {
        lookUp("frut");
        // A misspelt word also yields a list, with the nearest word first.
        assertEquals("fruit", Phone.waitFor(List.class).getString(0));
    }

    @Test
    public void longResultScrolls() {
        lookUp("about");
        // scrollOffset is private, so it is read by reflection through Phone.field; a fresh entry
        // starts at the top.
        int top = ((Integer) Phone.field(DictCanvas.instance, "scrollOffset")).intValue();
        assertEquals(0, top);
        assertTrue(screen().contains("(1)\non the subject of a \nthing\n"));
        // By these asserts 9 moves down, 7 goes to the end where the entry's last lines show, 3
        // moves back up and 1 returns to offset 0.
        Phone.key(Canvas.KEY_NUM9);
        int paged = ((Integer) Phone.field(DictCanvas.instance, "scrollOffset")).intValue();
        assertTrue(paged > 0);
        Phone.key(Canvas.KEY_NUM7);
        int bottom = ((Integer) Phone.field(DictCanvas.instance, "scrollOffset")).intValue();
        assertTrue(bottom >= paged);
        assertTrue(screen().contains("what about: asking \nfor news of\n"));
        assertTrue(screen().contains("exactly"));
        Phone.key(Canvas.KEY_NUM3);
        assertTrue(((Integer) Phone.field(DictCanvas.instance, "scrollOffset")).intValue() < bottom);
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(0, Phone.field(DictCanvas.instance, "scrollOffset"));
    }

    @Test
    public void pageKeysBeforeAnyEntryLeaveThePage() {
        DictCanvas canvas = DictCanvas.instance;
        // With no entry looked up, paging and cursor keys sent straight to the canvas must leave
        // the offset at 0.
        canvas.keyPressed(Canvas.KEY_NUM7);
        canvas.keyPressed(Canvas.KEY_NUM9);
        canvas.keyRepeated(Canvas.KEY_NUM9);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(0, Phone.field(canvas, "scrollOffset"));
    }

    @Test
    public void followALinkAndComeBack() {
        lookUp("apple");
        Canvas canvas = (Canvas) Phone.current();
        // Link 0 of apple is the voice entry, so one DOWN selects link 1, the synonym fruit; FIRE
        // looks it up and LEFT returns to apple with link 1 still selected.
        Phone.key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, Phone.field(DictCanvas.instance, "selectedIndex"));
        Phone.key(canvas.getKeyCode(Canvas.FIRE));
        settle();
        assertEquals("fruit", DictCanvas.instance.currentWord);
        assertTrue(screen().contains("n. 水果"));
        Phone.key(canvas.getKeyCode(Canvas.LEFT));
        settle();
        assertEquals("apple", DictCanvas.instance.currentWord);
        assertEquals(1, Phone.field(DictCanvas.instance, "selectedIndex"));
    }

    private static boolean playing() {
        return ((Boolean) Phone.field(DictCanvas.instance, "playing")).booleanValue();
    }

    /** Waits for a play to start at the player and for its end of media, which clears playing. */
    private static boolean played() {
        // One 5 s deadline covers both waits, so a play that never starts or never ends makes this
        // return false.
        long end = System.currentTimeMillis() + 5000;
        while (!playing() && System.currentTimeMillis() < end) {
            Phone.sleep(5);
        }
        boolean started = playing();
        while (playing() && System.currentTimeMillis() < end) {
            Phone.sleep(20);
        }
        // Both must hold: playing was seen true and has since cleared.
        return started && !playing();
    }

    @Test
    public void playVoice() {
        lookUp("apple");
        Phone.command("播放声音");
        assertTrue(played());
        // Request 1 fetches apple's voice; the replay right after sends nothing, since the next
        // voice request is at index 3, for good, after its word request at index 2.
        assertEquals("voice:terms=apple", server.requests.get(1));
        // The stored audio is a RIFF file longer than a 44-byte WAV header, and the record store
        // keeps the word name and the same byte count.
        assertTrue(DictCanvas.audioLength > 44);
        assertEquals("RIFF", new String(DictCanvas.audioBuffer, 0, 4));
        assertEquals("apple", DictStore.instance.readPhoneName());
        assertEquals(DictCanvas.audioLength, DictStore.instance.getPhoneDataSize());
        Phone.command("播放声音");
        assertTrue(played());
        Phone.command("返回");
        lookUp("good");
        Phone.command("播放声音");
        assertTrue(played());
        assertEquals("voice:terms=good", server.requests.get(3));
    }

    @Test
    public void voiceIsKeptBeforeAnyWordIs() {
        // savePhone must work on a store that holds no word yet.
        DictStore.instance.savePhone("apple", new byte[] {1, 2}, 2);
        assertEquals("apple", DictStore.instance.readPhoneName());
        assertEquals(2, DictStore.instance.getPhoneDataSize());
    }

    @Test
    public void backLeavesTheResultWithTheWordToEdit() {
        lookUp("pear");
        Phone.command("返回");
        assertSame(query, Phone.current());
        // 返回 keeps the looked-up word in the field for editing.
        assertEquals("pear", field().getString());
    }

    @Test
    public void historyLooksUpWithoutTheServerAndDeletes() {
        lookUp("apple");
        Phone.command("返回");
        lookUp("pear");
        Phone.command("返回");
        lookUp("good");
        Phone.command("返回");
        // With the server stopped, the history lookup below can only be served from the record
        // store.
        server.stop();
        server = null;

        Phone.command("历史记录");
        List history = Phone.waitFor(List.class);
        assertEquals(3, history.size());
        history.setSelectedIndex(Phone.indexOf(history, "pear"), true);
        Phone.display().commandAction(List.SELECT_COMMAND, history);
        settle();
        assertTrue(screen().contains("n. 梨"));
        Phone.command("返回");

        Phone.command("历史记录");
        // Reopening the history reuses the same List object, refreshed to three entries.
        assertEquals(3, history.size());
        history.setSelectedIndex(Phone.indexOf(history, "apple"), true);
        Phone.command("删除");
        assertEquals(2, history.size());
        // Deleting an entry also removes it from DictStore, whose search then returns -1.
        assertEquals(-1, DictStore.instance.search("apple"));

        Phone.command("删除全部");
        assertEquals("此操作将会删除全部\n历史记录,继续吗？\n", screen());
        // 否 on the delete-all confirmation goes back to the query form, not to the history list.
        Phone.command("否");
        assertSame(query, Phone.current());
        Phone.command("历史记录");
        Phone.command("删除全部");
        Phone.command("是");
        assertSame(query, Phone.current());
        // After deleting all, listIds returns null and 历史记录 stays on the query form, as there is
        // nothing to list.
        assertEquals(null, DictStore.instance.listIds());
        Phone.command("历史记录");
        assertSame(query, Phone.current());
    }


    @Test
    public void unsubscribeAfterAServedLookup() {
        // 退订服务 is only offered once a lookup has been served.
        assertEquals(null, Phone.findCommand(query, "退订服务"));
        lookUp("apple");
        Phone.command("返回");
        Phone.command("退订服务");
        assertTrue(screen().contains("此操作将停止您订阅\n"));
        Phone.command("否");
        // Declining sends no SMS; accepting sends exactly one message, 12345 TD.
        assertTrue(org.microemu.cldc.sms.Connection.sent.isEmpty());
        Phone.command("退订服务");
        Phone.command("是");
        assertEquals(Arrays.asList("12345 TD"), org.microemu.cldc.sms.Connection.sent);
    }

    /**
     * Sums getSize over every record store, opening each without creating it and closing it again.
     */
    private static int storesSize() throws Exception {
        int size = 0;
        for (String name : RecordStore.listRecordStores()) {
            RecordStore store = RecordStore.openRecordStore(name, false);
            size += store.getSize();
            store.closeRecordStore();
        }
        return size;
    }

    @Test
    public void statusScreenShowsTheFreeSpaceOnACleanScreen() throws Exception {
        Phone.command("查看状态");
        assertTrue(Phone.current() instanceof SplashCanvas);
        // With no stores yet the status screen shows 102400; after one lookup it shows 102400
        // minus the bytes the stores occupy.
        assertEquals("102400\n", screen());
        Phone.key(Canvas.KEY_NUM2);
        assertSame(query, Phone.current());
        lookUp("apple");
        Phone.command("返回");
        Phone.command("查看状态");
        assertTrue(storesSize() > 0);
        assertEquals((102400 - storesSize()) + "\n", screen());
        // Paints the status screen onto a 1x1 image filled red; a white pixel coming back shows
        // paint clears the whole area before drawing.
        Image shot = Image.createImage(1, 1);
        Graphics g = shot.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 1, 1);
        Phone.invoke(Displayable.class, Phone.current(), "paint", g);
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void help() {
        Phone.command("帮助");
        // waitForNew waits for a Form other than the query form.
        Form help = Phone.waitForNew(Form.class, query);
        assertTrue(Phone.text(help).contains("==模糊查询=="));
        Phone.command("返回");
        assertSame(query, Phone.current());
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.command("退出");
        assertTrue(Phone.waitEnded());
        assertFalse(Phone.ended() && Phone.midlet() != null);
    }
}
