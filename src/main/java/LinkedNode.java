/**
 * Plain list node; callers set and read every field directly.
 */
public final class LinkedNode {

	public int xPos;
	public int yPos;
	public int width;
	public int height;
	public int frameIndex;
	// next node in the list
	public LinkedNode next;
}
