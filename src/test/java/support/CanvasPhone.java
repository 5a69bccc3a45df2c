package support;

import javax.microedition.lcdui.Form;

/** Starts the canvas dictionary on its device definition (stubs/device) and answers its licence. */
public final class CanvasPhone {

    /** The key codes the canvas dictionary's phone sends. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, CLEAR = -8,
            SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private CanvasPhone() {
    }

    public static void start(String... extra) {
        String[] args = new String[extra.length + 2];
        args[0] = "--device";
        args[1] = "org/microemu/device/default/fenlerix2.xml";
        System.arraycopy(extra, 0, args, 2, extra.length);
        Phone.start("fenlerix.fenlerix_2", args);
    }

    /** Waits for the licence form and accepts it. */
    public static void accept() {
        Form licence = Phone.waitFor(Form.class);
        if (!"用户许可协议".equals(licence.getTitle())) {
            throw new AssertionError("no licence form: " + licence.getTitle());
        }
        Phone.command("同意");
    }

    /** Holds the key down as long as a long press takes before letting it go. */
    public static void hold(int code) {
        Phone.display().keyPressed(code);
        Phone.sleep(1200);
        Phone.display().keyReleased(code);
        Phone.settle();
    }
}
