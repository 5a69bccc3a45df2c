package fenlerix;

import javax.microedition.lcdui.Command;

/**
 * 命令接口规范
 * Similar to CommandListener
 */
public interface CommandHandler {
    /**
     * Called with the chosen command; MainCanvas forwards it to its CommandListener.
     */
    public void handleCommand(Command command);
}
