/*
 * Starts a MIDlet in headless MicroEmulator, then reads its state through MIDletBridge: the
 * running context, its DisplayAccess and the current Displayable. Input goes through that
 * DisplayAccess just as key, pointer and command events from the phone would, and every input call
 * ends in settle() so the MIDlet's threads can react. The waits poll every 20 ms up to TIMEOUT and
 * fail with an AssertionError that names the current screen. Reflection helpers reach members the
 * lcdui classes do not expose, such as the command vector and paint. start must run first, because
 * display() and current() read the access that MicroEmulator sets up.
 */
package support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** Drives a MIDlet started in headless MicroEmulator, as a person at the phone would. */
public final class Phone {

    /**
     * Bound in milliseconds on each wait loop; at 20 ms a poll, that is about 500 checks before
     * giving up.
     */
    private static final long TIMEOUT = 10000;

    private Phone() {
    }

    /** Starts the MIDlet headless with in-memory record stores; extra arguments go before the class name. */
    public static void start(String midletClass, String... extra) {
        // Five slots are the four fixed options plus the class name; for example, extra
        // {"--device","d.xml"} gives seven: --rms memory --appclassloader system --device d.xml
        // class.
        String[] args = new String[extra.length + 5];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = midletClass;
        // The previous MIDlet is kept so that a second start in the same JVM does not return while
        // the old MIDlet is still current.
        MIDlet before = midlet();
        Headless.main(args);
        long end = System.currentTimeMillis() + TIMEOUT;
        // The loop ends once a different MIDlet shows a screen, or on timeout without an error; a
        // later waitFor reports what is shown instead.
        while ((midlet() == null || midlet() == before || current() == null) && System.currentTimeMillis() < end) {
            sleep(20);
        }
    }

    /** Ends the running MIDlet, as the phone does when its user closes it. */
    public static void stop() {
        // Calling stop when the launcher already shows does nothing, so it can be called twice.
        if (!ended()) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                // Any failure of destroyApp ends the test rather than being ignored.
                throw new AssertionError(e);
            }
            waitEnded();
        }
    }

    public static MIDlet midlet() {
        MIDletContext context = MIDletBridge.getMIDletContext();
        // A launcher context counts as no MIDlet, so midlet() is null exactly when ended() is
        // true.
        return context == null || context.isLauncher() ? null : context.getMIDlet();
    }

    /** True once the MIDlet has ended and MicroEmulator shows its launcher. */
    public static boolean ended() {
        MIDletContext context = MIDletBridge.getMIDletContext();
        return context == null || context.isLauncher();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits until the current screen is of the given class, and returns it. */
    public static <T> T waitFor(Class<T> type) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            // Once the MIDlet has ended, the launcher's screens are ignored, so they can never
            // satisfy the wait.
            Displayable d = ended() ? null : current();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            sleep(20);
        }
        throw new AssertionError("no " + type.getName() + " shown; current: " + describe());
    }

    /** Waits until the current screen is of the given class and differs from the one given. */
    public static <T> T waitForNew(Class<T> type, Object old) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Displayable d = ended() ? null : current();
            // The comparison is by identity, so showing the same screen object again does not
            // count as new.
            if (type.isInstance(d) && d != old) {
                return type.cast(d);
            }
            sleep(20);
        }
        throw new AssertionError("no new " + type.getName() + " shown; current: " + describe());
    }

    /**
     * Returns false on timeout instead of throwing, so callers decide whether that is a failure.
     */
    public static boolean waitEnded() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end && !ended()) {
            sleep(20);
        }
        return ended();
    }

    /**
     * Builds the text for failure messages: "launcher", "nothing", or the screen's class and
     * title.
     */
    private static String describe() {
        if (ended()) {
            return "launcher";
        }
        Displayable d = current();
        return d == null ? "nothing" : d.getClass().getName() + " '" + d.getTitle() + "'";
    }

    /** Runs the command of the current screen that has this label. */
    public static void command(String label) {
        Displayable d = current();
        Command c = findCommand(d, label);
        if (c == null) {
            throw new AssertionError("no command '" + label + "' on " + describe());
        }
        // The command goes to DisplayAccess with its screen, the same path a soft key press takes.
        display().commandAction(c, d);
        settle();
    }

    /** Closes the current alert as its Done command would. */
    public static void dismiss() {
        // Waiting for the alert first lets dismiss be called before the alert has appeared.
        display().commandAction(Alert.DISMISS_COMMAND, waitFor(Alert.class));
        settle();
    }

    public static Command findCommand(Displayable d, String label) {
        // getCommands is not public, so it is called reflectively; its entries may be Commands
        // themselves or objects holding one in a field named "command". Labels must match exactly,
        // and the first match wins.
        Vector commands = (Vector) invoke(Displayable.class, d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Object o = commands.elementAt(i);
            Command c = (Command) (o instanceof Command ? o : field(o, "command"));
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Press and release come straight after each other, a short press; CanvasPhone.hold is the
     * long press.
     */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        settle();
    }

    /** Paints the current canvas into an image, as the phone's screen would show it. */
    public static Image paint() {
        // Throws ClassCastException if the current screen is not a Canvas.
        Canvas c = (Canvas) current();
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        // Calls the one-argument paint found among Displayable's declared methods; Method.invoke
        // dispatches virtually, so an override in the canvas's class runs.
        invoke(Displayable.class, c, "paint", image.getGraphics());
        return image;
    }

    /** The strings the current canvas draws when painted, one a line. */
    public static String screenText() {
        Canvas c = (Canvas) current();
        // The recorder wraps a real Graphics the size of the canvas, so font, colour and clip
        // queries made while painting get real answers.
        TextRecorder recorder = new TextRecorder(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
        invoke(Displayable.class, c, "paint", recorder);
        return recorder.text.toString();
    }

    /** Paints as the given Graphics does and keeps the text drawn. */
    public static class TextRecorder extends Graphics {
        /**
         * Each text call adds one line, and the buffer is never cleared, so use one recorder per
         * paint.
         */
        public final StringBuffer text = new StringBuffer();
        private final Graphics g;

        public TextRecorder(Graphics g) {
            this.g = g;
        }

        /**
         * Text is only recorded, never drawn, and its position and anchor are dropped, so the
         * lines follow drawing order, not screen layout.
         */
        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
        }

        public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
            // For example, ("hello", 1, 3) records "ell".
            text.append(s.substring(offset, offset + length)).append('\n');
        }

        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
            text.append(data, offset, length).append('\n');
        }

        public void drawChar(char c, int x, int y, int anchor) {
            text.append(c).append('\n');
        }

        public Font getFont() {
            return g.getFont();
        }

        public void setFont(Font font) {
            g.setFont(font);
        }

        public void setColor(int r, int gr, int b) {
            g.setColor(r, gr, b);
        }

        public void setColor(int rgb) {
            g.setColor(rgb);
        }

        public int getColor() {
            return g.getColor();
        }

        public void fillRect(int x, int y, int w, int h) {
            g.fillRect(x, y, w, h);
        }

        public void drawRect(int x, int y, int w, int h) {
            g.drawRect(x, y, w, h);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            g.drawLine(x1, y1, x2, y2);
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            g.drawImage(image, x, y, anchor);
        }

        public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            g.drawRegion(image, sx, sy, w, h, t, x, y, anchor);
        }

        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
            g.fillRoundRect(x, y, w, h, aw, ah);
        }

        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
            g.drawRoundRect(x, y, w, h, aw, ah);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        }

        public void setClip(int x, int y, int w, int h) {
            g.setClip(x, y, w, h);
        }

        public void clipRect(int x, int y, int w, int h) {
            g.clipRect(x, y, w, h);
        }

        public int getClipX() {
            return g.getClipX();
        }

        public int getClipY() {
            return g.getClipY();
        }

        public int getClipWidth() {
            return g.getClipWidth();
        }

        public int getClipHeight() {
            return g.getClipHeight();
        }

        public void translate(int x, int y) {
            g.translate(x, y);
        }

        public int getTranslateX() {
            return g.getTranslateX();
        }

        public int getTranslateY() {
            return g.getTranslateY();
        }
    }

    /** The index of the list entry that reads so, or -1. */
    public static int indexOf(List list, String item) {
        // Matching is exact and case-sensitive, and the first equal entry is returned.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The text of a form's items, one line each. */
    public static String text(Form form) {
        // Label and text are joined with no separator: label "Word:" and text "cat" give
        // "Word:cat". An item that is not a StringItem adds only its label, and an item with
        // neither still adds an empty line.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item.getLabel() != null) {
                sb.append(item.getLabel());
            }
            if (item instanceof StringItem && ((StringItem) item).getText() != null) {
                sb.append(((StringItem) item).getText());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Reads a field, private or not, of an object or (with a Class) a static one. */
    public static Object field(Object target, String name) {
        // getDeclaredField sees only one class's own fields, so the search climbs superclasses;
        // with a Class target it reads a static field, passing null as the object.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // A field that still cannot be read after setAccessible stops the test.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static Object invoke(Class<?> owner, Object target, String name, Object... args) {
        // Methods match by name and argument count alone, only among those declared on owner
        // itself, and the first found is used; getDeclaredMethods has no fixed order, so overloads
        // with the same count are ambiguous.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    // Failures from the called method itself are wrapped here too.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Lets the MIDlet's event and timer threads catch up. */
    public static void settle() {
        // A fixed pause, not a synchronisation point; work slower than 150 ms may still be running
        // afterward.
        sleep(150);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
