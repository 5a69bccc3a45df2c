/*
 * Declares two parameterless callbacks, onEdit and onCommit, for implementers to provide.
 */
package fenlerix;

public interface EditListener {
    void onEdit();

    void onCommit();
}
