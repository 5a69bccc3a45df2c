package support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/** Drives a MIDlet started in headless MicroEmulator, as a person at the phone would. */
public final class Phone {

    private static final long TIMEOUT = 10000;

    private Phone() {
    }

    /** Starts the MIDlet headless with in-memory record stores; extra arguments go before the class name. */
    public static void start(String midletClass, String... extra) {
        String[] args = new String[extra.length + 5];
        args[0] = "--rms";
        args[1] = "memory";
        args[2] = "--appclassloader";
        args[3] = "system";
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = midletClass;
        MIDlet before = midlet();
        Headless.main(args);
        long end = System.currentTimeMillis() + TIMEOUT;
        while ((midlet() == null || midlet() == before || current() == null) && System.currentTimeMillis() < end) {
            sleep(20);
        }
    }

    /** Ends the running MIDlet, as the phone does when its user closes it. */
    public static void stop() {
        if (!ended()) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            waitEnded();
        }
    }

    public static MIDlet midlet() {
        MIDletContext context = MIDletBridge.getMIDletContext();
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
            if (type.isInstance(d) && d != old) {
                return type.cast(d);
            }
            sleep(20);
        }
        throw new AssertionError("no new " + type.getName() + " shown; current: " + describe());
    }

    public static boolean waitEnded() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end && !ended()) {
            sleep(20);
        }
        return ended();
    }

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
        display().commandAction(c, d);
        settle();
    }

    /** Closes the current alert as its Done command would. */
    public static void dismiss() {
        display().commandAction(Alert.DISMISS_COMMAND, waitFor(Alert.class));
        settle();
    }

    public static Command findCommand(Displayable d, String label) {
        Vector commands = (Vector) call(Displayable.class, d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Object o = commands.elementAt(i);
            Command c = (Command) (o instanceof Command ? o : field(o, "command"));
            if (label.equals(c.getLabel())) {
                return c;
            }
        }
        return null;
    }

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
        Canvas c = (Canvas) current();
        Image image = Image.createImage(c.getWidth(), c.getHeight());
        call(Displayable.class, c, "paint", image.getGraphics());
        return image;
    }

    /** The text of a form's items, one line each. */
    public static String text(Form form) {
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
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    private static Object call(Class<?> owner, Object target, String name, Object... args) {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Lets the MIDlet's event and timer threads catch up. */
    public static void settle() {
        sleep(150);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
