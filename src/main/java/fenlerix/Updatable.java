package fenlerix;

/**
 * Callback the input field calls to request a repaint after its text changes.
 */
public interface Updatable {
    void refresh();
}
