/*
 * Callback with an int mode; the input field calls onSwitch(0) whenever chineseMode becomes set.
 */
package fenlerix;

public interface ModeListener {
    void onSwitch(int mode);
}
