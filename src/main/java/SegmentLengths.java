/**
 * Exposes a shared table of six integer lengths as an interface constant.
 */
public interface SegmentLengths {

    static final int[] lengths = {
        9, 12, 7, 10, 7, 10
    };
}
