package fenlerix;

/**
 * Binary tree node with zero and one child links and a parent link.
 */
class TreeNode {
    short[] symbols = null;
    short[] codes = null;
    short frequency;
    short depth;
    short index;
    boolean leaf = false;
    TreeNode zeroChild = null;
    TreeNode oneChild = null;
    TreeNode parent = null;
}
