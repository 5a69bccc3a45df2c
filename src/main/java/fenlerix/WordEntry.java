/*
 * Holds a word string with two package-visible integer fields, size and index.
 */
package fenlerix;

final class WordEntry {
   int size, index;
   String word;
}
