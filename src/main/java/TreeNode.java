/**
 * Binary tree node with left and right links and a byte-sized rectangle.
 */
class TreeNode {
    TreeNode left;
    TreeNode right;
    byte x;
    byte y;
    byte width;
    byte height;

    private final Game owner;

    TreeNode(Game owner) {
        this.owner = owner;
    }
}
