/**
 * Static menu cursor over one menu at a time. setMenu copies the items and sets the selection and
 * page. markSkipped sets bit 65536 on items that must be passed over. move steps the selection
 * past marked items and then scrolls the page so the selection stays in view.
 */
public final class MenuCursor {
   public MenuCursor() {
   }

   public static int[][] menuTable = new int[][]{{26, 29, 30, 31, 27, 32, 33, -1}};

   // 用来表示哪一个选项应该被跳过
   private static int[] menuItems = new int[20];
   private static int selected;   // 目前正在选择哪一个选项
   private static int pageSize;   // 一页的长度
   private static int menuLength;    // 选单的长度
   private static int pageIndex;   // 目前所显示的页


   public static void setMenu(int menuId, int[] items, int start, int pageLength) {
      // The last two entries of the array are not counted as items, so an 8-entry array gives 6
      // items.
      menuLength = items.length - 2;
      if (items.length > menuItems.length) {
         System.out.println("*");
         System.out.println("Menu array length is too small, change it to   " + menuLength);
         System.out.println("*");
         menuItems = new int[items.length];
      }
      System.arraycopy(items, 0, menuItems, 0, items.length);
      // A start past the end falls back to 0, and the page is never longer than the menu.
      selected = start < menuLength ? start : 0;
      pageSize = pageLength < menuLength ? pageLength : menuLength;
      pageIndex = selected / pageSize;
   }


   public static int getItem(int i) {
      return i < menuLength ? menuItems[i] : -1;
   }


   // 把选单里第 i 个选项标示为跳过
   public static void markSkipped(int index) {
      if ((menuItems[index] & 65536) == 0) {
         // 0b10000000000000000
         menuItems[index] |= 65536;
      }
   }


   // 跳过标示是表示为 0b1
   public static void move(boolean up, boolean down, boolean cyclic) {
      int i;

      // Cyclic moves wrap modulo menuLength and keep stepping while the item is marked. Non-cyclic
      // moves stay put when no unmarked item lies in that direction.
      if (cyclic) {
         if (up) {
            do {
               selected = (selected - 1 + menuLength) % menuLength;
            } while ((menuItems[selected] & 65536) != 0);
         }
         if (down)
            do {
               selected = (selected + 1 + menuLength) % menuLength;
            } while ((menuItems[selected] & 65536) != 0);
      } else {
         if (up) {
            i = selected;
            for (int j = selected - 1; j >= 0; j--) {
               if ((menuItems[j] & 65536) == 0) {
                  i = j;
                  break;
               }
            }
            selected = i;
         }
         if (down) {
            i = selected;
            for (int j = selected + 1; j <= menuLength - 1; j++)
               if ((menuItems[j] & 65536) == 0) {
                  i = j;
                  break;
               }
            selected = i;
         }
      }
      // The page shifts one step at a time until the selection lies in the range from pageIndex up
      // to pageIndex + pageSize.
      for (; selected < pageIndex; pageIndex--) ;
      for (; selected >= pageIndex + pageSize; pageIndex++) ;
   }

   public static int getSelected() {
      return selected;
   }
}
