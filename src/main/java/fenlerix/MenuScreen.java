/*
 * Draws a bottom menu bar and routes key presses to commands. Four parallel command lists are
 * indexed by one selected item. When the menu is open, paint draws an overlay with an icon row and
 * the painter's content. When closed, it draws only a mode icon and a soft-key icon. Timer tasks
 * move phase from NORMAL to HINT after 1.5 s and to CLOSED one second later, and call painter.tick
 * so a tooltip appears and then goes. handleKey, hide and the timer tasks call listener,
 * backHandler, controller and painter with no null checks, so all four setters must run before
 * keys arrive.
 */
package fenlerix;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    private CommandHandler listener;
    private IndexListener backHandler;
    private Callback controller;
    private Drawable painter;
    /**
     * The four vectors are read with elementAt(selected), so each must hold an entry at every
     * index the selection can reach; add commands to all four in the same order.
     */
    private Vector mainCommands;
    private Vector backCommands;
    private Vector pageCommands;
    private Vector extraCommands;

    /**
     * Also indexes Resources.bigImages, smallImages, bigSelectedImages and editIcons, which have
     * five entries each, so it must stay below five.
     */
    private int selected;
    private boolean visible;
    private Timer timer = null;
    /**
     * When true, the right soft key and the menu key do nothing, the left soft key sends the back
     * command instead of closing, and paint shows exitImage in place of softDownImage.
     */
    private boolean alternate;    //决定菜单键的功能
    
    /**
     * Indexes labels and Resources.menuIcons; labels has five entries, so MODE_NONE (5) gets an
     * icon from the six-entry menuIcons but never a hint label.
     */
    private int modeIndex;
    private String[] labels = new String[]{
        "回首页", "查找", "朗读", "加入生词本", "访问wap"
    };

    public static final short MODE_HOME = 0;
    public static final short MODE_SEARCH = 1;
    public static final short MODE_READ = 2;
    public static final short MODE_ADD = 3;
    public static final short MODE_WAP = 4;
    public static final short MODE_NONE = 5;

    /**
     * Cycles NORMAL (icons lifted, no tooltip), then HINT (tooltip shown), then CLOSED (icons
     * flat, no tooltip); handleKey, setMode, show and showAt reset it.
     */
    private int phase;
    private static final short PHASE_NORMAL = 1;
    private static final short PHASE_HINT = 2;
    private static final short PHASE_CLOSED = 3;

    /**
     * Starts hidden on item 0 with no mode; no timer runs until a key or setMode starts one.
     */
    public MenuScreen() {
        mainCommands = new Vector();
        backCommands = new Vector();
        pageCommands = new Vector();
        extraCommands = new Vector();

        selected = 0;
        visible = false;
        phase = PHASE_NORMAL;
        modeIndex = MODE_NONE;
    }

    /**
     * Runs on the timer thread, and painter.tick() requests a repaint. The close step gets a new
     * Timer, and the current one is cancelled so its thread ends after this run.
     */
    private static class ShowHintTask extends TimerTask {
        private final MenuScreen outer;

        private ShowHintTask(MenuScreen outer) {
            this.outer = outer;
        }

        public void run() {
            outer.phase = PHASE_HINT;
            outer.painter.tick();
            outer.timer.cancel();
            outer.timer = new Timer();
            // The hint stays up for about one second before CloseHintTask ends it.
            outer.timer.schedule(new CloseHintTask(outer), 1000);
        }
    }

    /**
     * Ends the hint: in CLOSED phase paint draws neither tooltip and lays the icons flat; tick
     * asks for the repaint.
     */
    private static class CloseHintTask extends TimerTask {
        private final MenuScreen outer;

        private CloseHintTask(MenuScreen menu) {
            outer = menu;
        }

        public void run() {
            outer.phase = PHASE_CLOSED;
            outer.painter.tick();
        }
    }

    /**
     * Fonts and colour are set first because both the tooltip text and the painter's drawing
     * inherit them.
     */
    public void paint(Graphics g) {
        g.setFont(Resources.smallFont);
        g.setColor(255, 255, 255);
        if (visible) {
            g.drawImage(Resources.translucentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The highlight for the selected item sits just above the bar and is centred on the
            // clip width.
            g.drawImage(Resources.bigSelectedImages[selected], g.getClipWidth() / 2, g.getClipHeight() - Resources.menuBar.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            // Painter content is drawn after the overlay and highlight but before the bar, so the
            // bar covers its bottom edge.
            painter.paint(g);
            g.drawImage(Resources.menuBar, g.getClipWidth() / 2, g.getClipHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            if (!alternate) {
                g.drawImage(Resources.softDownImage, g.getClipWidth(), g.getClipHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawImage(Resources.exitImage, g.getClipWidth(), g.getClipHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            }
            // editIcons entries 2 to 4 are null, so those items show nullImage at the left soft
            // key.
            if (Resources.editIcons[selected] != null) {
                g.drawImage(Resources.editIcons[selected], 0, g.getClipHeight(), Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(Resources.nullImage, 0, g.getClipHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }

            //求图标水平方向的间隔
            int space = (Resources.menuBar.getWidth() - Resources.softDownImage.getWidth() * 2 - (Resources.smallImages.length - 1) * Resources.smallImages[selected].getWidth() - Resources.bigImages[selected].getWidth()) / (Resources.smallImages.length + 1);
            int startX = Resources.softDownImage.getWidth() + space;

            //绘制图标
            for (int i = 0; i < mainCommands.size(); i++) {
                int y = 0;
                int deltaY = 0;
                if (phase == PHASE_NORMAL) {
                    y = Math.abs(selected - i) * 2;
                    deltaY = mainCommands.size();
                }
                if (i == selected) {
                    g.drawImage(Resources.bigImages[i], startX, g.getClipHeight() - deltaY, Graphics.BOTTOM | Graphics.LEFT);
                    startX += space + Resources.bigImages[selected].getWidth();
                } else {
                    // Caps the drop at the raise so no icon goes below the bottom edge. Item 4
                    // above would get 6, capped to 5, and sit flush.
                    y = (mainCommands.size() < y ? mainCommands.size() : y);
                    g.drawImage(Resources.smallImages[i], startX, g.getClipHeight() - deltaY + y, Graphics.BOTTOM | Graphics.LEFT);
                    startX += space + Resources.smallImages[selected].getWidth();
                }
            }

            Command backCommand = currentBackCommand();
            // The tooltip box is 18 px high and as wide as the label in smallFont; the border is
            // drawn one pixel outside it.
            if (phase == PHASE_HINT && backCommand != null && backCommand.getLabel() != "") {
                g.setColor(0xffffe1);
                g.fillRect(Resources.softDownImage.getWidth() / 3, g.getClipHeight() - Resources.softDownImage.getHeight() - 18, Resources.smallFont.charsWidth(backCommand.getLabel().toCharArray(), 0, backCommand.getLabel().length()), 18);
                g.setColor(0);
                g.drawRect(Resources.softDownImage.getWidth() / 3 - 1, g.getClipHeight() - Resources.softDownImage.getHeight() - 18 - 1, Resources.smallFont.charsWidth(backCommand.getLabel().toCharArray(), 0, backCommand.getLabel().length()) + 1, 19);
                g.drawString(backCommand.getLabel(), Resources.softDownImage.getWidth() / 3, g.getClipHeight() - Resources.softDownImage.getHeight() - 22 + 4, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // While closed, the hint shows the current mode's label beside the left soft key, and
            // only in HINT phase.
            if (phase == PHASE_HINT && modeIndex != MODE_NONE) {
                g.setColor(0xffffe1);
                g.fillRect(Resources.softDownImage.getWidth(), g.getClipHeight() - Resources.softDownImage.getHeight() / 2 - 18, Resources.smallFont.charsWidth(labels[modeIndex].toCharArray(), 0, labels[modeIndex].length()), 18);
                g.setColor(0);
                g.drawRect(Resources.softDownImage.getWidth() - 1, g.getClipHeight() - Resources.softDownImage.getHeight() / 2 - 18 - 1, Resources.smallFont.charsWidth(labels[modeIndex].toCharArray(), 0, labels[modeIndex].length()) + 1, 19);
                g.drawString(labels[modeIndex], Resources.softDownImage.getWidth(), g.getClipHeight() - Resources.softDownImage.getHeight() / 2 - 22 + 4, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(Resources.menuIcons[modeIndex], 0, g.getClipHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(Resources.softUpImage, g.getClipWidth(), g.getClipHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * While the menu is closed, only the left soft key acts: it opens the menu on item 0, restarts
     * the hint countdown and sends item 0's main command. While it is open, keys not listed below
     * are ignored.
     */
    public void handleKey(int keyCode) {
        if (visible) {
            switch (keyCode) {
                case Resources.KEY_SOFT_RIGHT:
                    if (!alternate) {
                        listener.handleCommand(currentBackCommand());
                    }
                    break;
                case Resources.KEY_SOFT_LEFT:
                    if (!alternate) {
                        hide();
                    } else {
                        listener.handleCommand(currentBackCommand());
                    }
                    break;
                case Resources.KEY_BACK:
                    hide();
                    break;
                // Cancelling the old timer first keeps only one hint countdown pending. The
                // selection move itself sends the new item's main command.
                case Resources.KEY_RIGHT:
                    phase = PHASE_NORMAL;
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(new MenuScreen.ShowHintTask(this), 1500);
                    moveSelection(true);
                    listener.handleCommand(currentMainCommand());
                    break;
                case Resources.KEY_LEFT:
                    phase = PHASE_NORMAL;
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(new MenuScreen.ShowHintTask(this), 1500);
                    moveSelection(false);
                    listener.handleCommand(currentMainCommand());
                    break;
                case Resources.KEY_SELECT:
                    listener.handleCommand(currentPageCommand());
                    break;
                case Resources.KEY_MENU:
                    if (!alternate) {
                        listener.handleCommand(currentExtraCommand());
                    }
                    break;
                // Up and down close any hint without starting a new countdown, and forward the raw
                // key code to backHandler.
                case Resources.KEY_DOWN:
                    phase = PHASE_CLOSED;
                    if (timer != null) {
                        timer.cancel();
                    }
                    backHandler.onSelect(keyCode);
                    break;
                case Resources.KEY_UP:
                    phase = PHASE_CLOSED;
                    if (timer != null) {
                        timer.cancel();
                    }
                    backHandler.onSelect(keyCode);
                    break;
            }
        } else {
            if (keyCode == Resources.KEY_SOFT_LEFT) {
                show();
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new MenuScreen.ShowHintTask(this), 1500);
                listener.handleCommand(currentMainCommand());
            }
        }
    }
    
    /**
     * Values above 5 are ignored. Any accepted call cancels a pending hint. A real mode restarts
     * the cycle so its label appears after 1.5 s. MODE_NONE leaves phase as it was.
     */
    public void setMode(int mode) {
        if (mode <= 5) {
            modeIndex = mode;
            if (timer != null) {
                timer.cancel();
            }
            if (modeIndex != MODE_NONE) {
                phase = PHASE_NORMAL;
                timer = new Timer();
                timer.schedule(new MenuScreen.ShowHintTask(this), 1500);
            }    
        }
    }

    public void setAlternate(boolean flag) {
        alternate = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Sends no command and starts no timer; handleKey does both right after calling this.
     */
    public void show() {
        phase = PHASE_NORMAL;
        selected = 0;
        visible = true;
    }

    /**
     * option must be a valid index into every command list. The item's main command is sent at
     * once, but no hint countdown starts.
     */
    public void showAt(int option) {
        phase = PHASE_NORMAL;
        selected = option;
        visible = true;

        listener.handleCommand(currentMainCommand());
    }

    /**
     * visible is cleared before the callback runs, so controller sees the menu already closed; a
     * pending hint timer keeps running.
     */
    public void hide() {
        visible = false;
        controller.invoke();
    }

    /**
     * The order of addition sets each command's item index.
     */
    public void addMainCommand(Command command) {
        mainCommands.addElement(command);
    }

    public void addBackCommand(Command command) {
        backCommands.addElement(command);
    }

    public void addPageCommand(Command command) {
        pageCommands.addElement(command);
    }

    public void addExtraCommand(Command command) {
        extraCommands.addElement(command);
    }

    private Command currentMainCommand() {
        return (Command) mainCommands.elementAt(selected);
    }

    private Command currentBackCommand() {
        return (Command) backCommands.elementAt(selected);
    }

    private Command currentExtraCommand() {
        return (Command) extraCommands.elementAt(selected);
    }

    private Command currentPageCommand() {
        return (Command) pageCommands.elementAt(selected);
    }

    /**
     * Wraps at both ends. Example with five commands: next from 4 gives 0, and previous from 0
     * gives 4. mainCommands must not be empty, because next divides by its size.
     */
    private void moveSelection(boolean next) {
        if (next) {
            selected = (selected + 1) % mainCommands.size();
        } else {
            selected = (selected - 1 < 0) ? mainCommands.size() - 1 : selected - 1;
        }
    }

    public void setListener(CommandHandler handler) {
        listener = handler;
    }

    public void setBackHandler(IndexListener listener) {
        backHandler = listener;
    }

    public void setController(Callback callback) {
        controller = callback;
    }

    public void setPainter(Drawable callback) {
        painter = callback;
    }
}
