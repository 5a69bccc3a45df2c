/*
 * Starts the canvas MIDlet afresh for each test and drives its licence form and soft-key menu with
 * emulated keys. The menu has five entries, and entry() tells which one is open from the active
 * flags of the history, new-word, help, about and exit panels, failing when more than one is set.
 * The tests check the licence text, that declining the licence or confirming exit ends the MIDlet,
 * that RIGHT and LEFT step through the entries and wrap around at both ends, and that help and
 * about scroll one line a key.
 */
package fenlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.CanvasPhone.DOWN;
import static support.CanvasPhone.LEFT;
import static support.CanvasPhone.RIGHT;
import static support.CanvasPhone.SELECT;
import static support.CanvasPhone.SOFT_RIGHT;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import support.CanvasPhone;
import support.Phone;

/** The canvas dictionary's licence, menu, help, about and exit, each from the MIDlet's start. */
public class CanvasMenuTest {

    /**
     * Set only by accept(); the tests that stay on the licence form leave it null.
     */
    private MainCanvas canvas;

    @Before
    public void start() {
        CanvasPhone.start();
    }

    @After
    public void stop() {
        Phone.stop();
    }

    private void accept() {
        CanvasPhone.accept();
        canvas = Phone.waitFor(MainCanvas.class);
        // the soft key that accepted the licence is let go on the canvas
        Phone.display().keyReleased(SOFT_RIGHT);
        Phone.settle();
    }

    /** The entry of the menu that is open: 0 history .. 4 exit. */
    private int entry() {
        // The menu must be showing; at most one flag may be set, and -1 means none.
        assertTrue(canvas.softKeys.isVisible());
        boolean[] open = {canvas.historyList.selectionActive, canvas.newWordList.selectionActive,
            canvas.helpMenu.active, canvas.aboutMenu.active, canvas.exitDialog.active};
        int found = -1;
        for (int i = 0; i < open.length; i++) {
            if (open[i]) {
                assertEquals("one entry open", -1, found);
                found = i;
            }
        }
        return found;
    }

    @Test
    public void licenceFormShowsTheDefaultText() {
        Form licence = Phone.waitFor(Form.class);
        assertEquals("用户许可协议", licence.getTitle());
        assertTrue(Phone.text(licence).contains("最终用户许可协议"));
    }

    @Test
    public void cancellingTheLicenceEndsTheMidlet() {
        Phone.waitFor(Form.class);
        Phone.command("不同意");
        assertTrue(Phone.waitEnded());
    }

    @Test
    public void softKeyOpensTheMenuAndMovesThroughItsEntries() {
        accept();
        assertFalse(canvas.softKeys.isVisible());
        Phone.key(SOFT_RIGHT);
        assertEquals(0, entry());
        // RIGHT wraps from exit, 4, back to history, 0, and LEFT from history goes to exit.
        int[] right = {1, 2, 3, 4, 0};
        for (int i = 0; i < right.length; i++) {
            Phone.key(RIGHT);
            assertEquals(right[i], entry());
        }
        Phone.key(LEFT);
        assertEquals(4, entry());
        assertTrue(canvas.exitDialog.active);
    }

    @Test
    public void helpAndAboutOpenAndScroll() {
        accept();
        Phone.key(SOFT_RIGHT);
        Phone.key(RIGHT);
        Phone.key(RIGHT);
        assertEquals(2, entry());
        assertTrue(new String((char[]) Phone.field(canvas.helpMenu, "text")).contains("长按清除键清空输入"));
        // Each DOWN moves the help text's top line on by one, and UP moves it back by one.
        Phone.key(DOWN);
        Phone.key(DOWN);
        assertEquals(2, Phone.field(canvas.helpMenu, "topLine"));
        Phone.key(CanvasPhone.UP);
        assertEquals(1, Phone.field(canvas.helpMenu, "topLine"));
        Phone.key(RIGHT);
        assertEquals(3, entry());
        assertTrue(new String((char[]) Phone.field(canvas.aboutMenu, "text")).startsWith("掌中词典"));
        Phone.key(DOWN);
        assertEquals(1, Phone.field(canvas.aboutMenu, "topLine"));
    }

    @Test
    public void exitDialogEndsTheMidlet() {
        accept();
        Phone.key(SOFT_RIGHT);
        Phone.key(LEFT);
        assertEquals(4, entry());
        Phone.key(SOFT_RIGHT);
        assertTrue(Phone.waitEnded());
    }

    @Test
    public void menuAndMessageBoxClose() {
        accept();
        Phone.key(SOFT_RIGHT);
        // SELECT on the empty history gives a toast instead of a lookup; the first SOFT_RIGHT
        // closes only the toast, leaving the menu, and the second closes the menu.
        Phone.key(SELECT);
        assertTrue(canvas.toast.isActive());
        assertEquals("操作无效,历史记录中暂未收录单词!", new String((char[]) Phone.field(canvas.toast, "chars")));
        Phone.key(SOFT_RIGHT);
        assertFalse(canvas.toast.isActive());
        assertTrue(canvas.softKeys.isVisible());
        Phone.key(SOFT_RIGHT);
        assertFalse(canvas.softKeys.isVisible());
        assertSame(canvas, Phone.current());
    }
}
