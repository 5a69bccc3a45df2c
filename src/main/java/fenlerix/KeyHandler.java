/*
 * Callback taking one integer key code; declares nothing else.
 */
package fenlerix;

public interface KeyHandler {
    void onKey(int key);
}
