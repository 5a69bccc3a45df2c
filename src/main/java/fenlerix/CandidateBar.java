/*
 * Callback the input field calls while its text is empty, and asks which arrow to draw.
 */
package fenlerix;

public interface CandidateBar {
    void onEmpty();

    boolean hasMorePages();
}
