/*
 * Tree node with integer fields and an array of child SearchNodes.
 */
package fenlerix;

final class SearchNode {
    int start, end;
    int depth;
    int nodeIndex;
    int weight, frequency;
    SearchNode[] children;
}
