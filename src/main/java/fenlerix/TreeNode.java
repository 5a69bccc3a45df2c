package fenlerix;

/**
 * Tree node with a first child, a next sibling and a parent link.
 */
class TreeNode {
    short[] lineStarts = null;
    short[] lineEnds = null;
    short kind;
    short depth;
    short index;
    boolean expanded = false;
    TreeNode firstChild = null;
    TreeNode nextSibling = null;
    TreeNode parent = null;
}
