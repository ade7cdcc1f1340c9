/**
 * Fixed version switches: isUnlocked gives the inverse of locked, which starts false, while isDemo
 * and isBlocked always give false.
 */
public final class FeatureFlags {

   // 是否锁定
   private static boolean locked = false;


   // 是否完整版
   public static boolean isUnlocked() {
      if (!locked) {
         return true;
      }
      return false;
   }


   // 是否试玩版
   public static boolean isDemo() {
      return false;
   }


   // 软体是否中止
   public static boolean isBlocked() {
      return false;
   }

}
