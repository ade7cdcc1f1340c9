/**
 * Resource paths of the three music tracks and their byte sizes, matched by index.
 */
public interface ResourceIndex {
   String[] paths = new String[]{"/s0", "/s1", "/s2"};
   int[] sizes = new int[]{2664, 3403, 4261};
}
