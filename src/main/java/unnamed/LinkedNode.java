/*
 * Path node on a cell; next chains a found path's steps.
 */
package unnamed;

class LinkedNode {
    byte x;
    byte y;
    byte cost;
    byte heuristic;
    LinkedNode next;
    LinkedNode parent;

    LinkedNode(GameScreen owner) {
    }
}
