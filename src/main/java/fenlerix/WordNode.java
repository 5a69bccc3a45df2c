/*
 * Groups a text and count with an array of WordEntry children.
 */
package fenlerix;

final class WordNode {
    String text;
    int count;
    WordEntry[] children;
}
