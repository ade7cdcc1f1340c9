/**
 * Plain search node; callers set and read every field directly.
 */
public final class LinkedNode {

	public int totalCost;
	public int pathCost;
	public int estimate;
	public int row;
	public int column;
	// node this one was reached from
	public LinkedNode parent;
}
