/**
 * Plain record of an active flag, a kind code and an index.
 */
public final class SlotData {

   public boolean active;
   public byte kind;
   public int index;
}
