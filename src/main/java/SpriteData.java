/*
 * Holds the arrays GameResources parses from one sprite data file, each flat with a fixed number
 * of values per record, plus a cyclic flag and a Vector of entries.
 */
import java.util.Vector;

/**
 * Parsed sprite data.
 */
public final class SpriteData {
    public short[] points;
    public short[] frames;
    public short[] polyData;
    public short[] segments;
    public int[] actions;
    public int[] links;
    public int[] anchors;
    public int[] hitBoxes;
    public short[] segmentRanges;
    public short[] polyRanges;
    public boolean cyclic;
    public Vector entries = new Vector();

    public SpriteData(boolean cyclic) {
        this.cyclic = cyclic;
    }
}
