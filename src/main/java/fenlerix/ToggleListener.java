package fenlerix;

public interface ToggleListener {
    /**
     * Declares a single callback taking a boolean flag, onToggle.
     */
    void onToggle(boolean enabled);
}
