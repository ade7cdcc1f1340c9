/*
 * Drives SMS purchases as a DataSource: for a purchase index it picks a carrier channel, builds
 * the destination number and message text, fills placeholders in display strings, and applies the
 * reward when setState reports the outcome. The chosen channel is cached in selectedChannel until
 * setState resets it, so getName, getString and getStrings for one purchase share the same
 * channel. Per-channel daily and monthly spending lives in static arrays that are kept as a
 * 14-byte record. loadState fills these arrays, selectChannel checks them, and setState adds each
 * charge, rolls the date and saves them.
 */
import java.util.Calendar;
import java.util.TimeZone;

public final class ChannelSelector implements DataSource {

   /**
    * -1 means no channel is chosen yet; selectChannel stores its pick here and setState puts -1
    * back after each purchase.
    */
   public int selectedChannel = -1;


   // 业务指令：短信计费
   public static final String[] serviceCodes = {
      "28", "10", "12", "11", "33", "35", "32", "32", "32", "32", "32"
   };

   // 每日/每月价格上限
   private static final int[] dailyLimits = {100, 15, 10, 15};
   /**
    * Both limit arrays are indexed by channel. consume refuses a price that would go past either
    * one, and selectChannel rounds them down to a multiple of the price.
    */
   private static final int[] monthlyLimits = {100, 30, 20, 30};

   // 运营商短信地址
   private static final String[] smsAddresses = {
      "10661098", "106698812", "10660122036", "10661098"
   };
   // 短信前缀
   private static final String[] channelPrefixes = {
      "X875 OID:1,", "8827 OID:1,", "8086 OID:1,", "X875 OID:1,"
   };

   // 运营商名称
   private static final String[] channelNames = {
      "星河数码", "远帆网络", "蓝海互联", "星河数码"
   };
   // 计费类型
   private static final String[] serviceTypes = {
      "短信互动", "咨询中心", "游戏风云榜", "短信互动"
   };
   // 客服热线
   private static final String[] hotlines = {
      "4000000001", "010-00000002", "4000000003", "4000000001"
   };

   // 本地储存中保存的日期与月份时间，以及当天、当月的已计费价格
   private static int savedYear;
   private static int savedMonth;
   private static int savedDay;
   /**
    * Totals are saved as one byte each; consume keeps them at or below the limits, which are at
    * most 100, so they fit.
    */
   private static int[] dailyUsed = new int[4];
   private static int[] monthlyUsed = new int[4];


   /**
    * Each placeholder takes a value from the purchase's row in GameResources.byteTables and from
    * the chosen channel. Calling selectChannel first fixes the channel for this purchase. The
    * {sendtimes} value is the row price divided by GameResources.version, e.g. 4 / 2 gives 2.
    */
   private String fillTemplate(String template, int selector) {
      byte[][] selectorTable = GameResources.byteTables;
      selectChannel(selectorTable[selector][0]);
      template = GameCanvas.replaceAll(template, "{value}", "" + selectorTable[selector][0]);
      template = GameCanvas.replaceAll(template, "{price}", "" + GameResources.version);
      template = GameCanvas.replaceAll(template, "{sendtimes}", "" + selectorTable[selector][0] / GameResources.version);
      template = GameCanvas.replaceAll(template, "{spname}", channelNames[selectedChannel]);
      template = GameCanvas.replaceAll(template, "{spserv}", serviceTypes[selectedChannel]);
      template = GameCanvas.replaceAll(template, "{spkefu}", hotlines[selectedChannel]);
      return template;
   }


   /**
    * A positive price first updates the stored count for this selector. Then it is added to the
    * cached channel's totals, the date is rolled, and the state is saved. The reward or fallback
    * depends on isSuccess and the selector.
    */
   public final void setState(int selectedIndex, boolean isSuccess, int price) {
      if (price > 0) {
         byte prevTimes = SaveStorage.getByteAt(0, 7, selectedIndex);
         byte addTimes = (byte) (prevTimes + price);
         int elementPrice = GameResources.byteTables[selectedIndex][0];
         int maxTimes;
         if (elementPrice > 0) {
            // The cap is 100 rounded down to a multiple of the row price, e.g. price 15 gives 90.
            // A stored 80 plus 15 makes 95, which is over 90, so the count is left as it was.
            maxTimes = 100 / elementPrice * elementPrice;
         } else {
            maxTimes = 100;
         }
         if (addTimes <= maxTimes) {
            // 保存计费次数
            SaveStorage.setByteAt(0, 7, selectedIndex, addTimes);
         }
         consume(this.selectedChannel, price);
         updateDate();
         saveState();
      }

      // On success each selector grants its own reward; selector 0 also saves the game and resets
      // the game screen to show a message.
      if (isSuccess) {
         switch (selectedIndex) {
            case 0:
               Actor.addGold(3000);
               SaveStorage.saveSave(0, true);
               GameScreen lm = GameResources.getGameState();
               lm.setDefaultChoices();
               lm.setScreenState(3);
               lm.selectedItem = 4;
               GameResources.nodes[0].setVisible(false);
               lm.setPosition(124, 136);
               GameScreen.dialogVisible = false;
               lm.keyPos = 0;
               lm.showMessage(GameResources.getText(0, 74), 120);
               GameScreen.showPrompt(54, -1);
               lm.enterPending = true;
               break;
            case 1:
               SaveStorage.setFlagAt(0, 18, GameCanvas.saveSlot, true);
               Actor.speedScale = 2;
               break;
            case 2:
               Actor.finishSelected(true);
               break;
            case 3:
               Actor.addGold(8000);
               break;
            case 4:
               // Refunds item ids 26 through 30, one of each.
               for (int p = 0; p < 5; p++) {
                  Actor.refundItem(26 + p);
               }
               break;
            case 5:
               Actor.growAll();
               break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
               // 购买道具
               Actor.refundItem(26 + (selectedIndex - 6));
               break;
         }
      } else {
         // On failure only selectors 0 and 2 do anything.
         if (selectedIndex == 0) {
            shuiHuMIDlet.canvas.enterScene(2, 2, 4);
            Draw.changeScene(2, 0);
         } else if (selectedIndex == 2) {
            Actor.finishSelected(false);
         }
      }
      // Cleared so that the next purchase chooses a channel again from its current totals.
      this.selectedChannel = -1;
   }


   // 获取计费内容
   public final String getName(int index) {
      // Column 4 of the row is either a direct string index (zero or more) or, when negative, the
      // negated index of a template to fill, e.g. -5 fills strings[5].
      int index2 = GameResources.byteTables[index][4];
      if (index2 >= 0) {
         return GameResources.strings[index2];
      } else {
         return fillTemplate(GameResources.strings[-index2], index);
      }
   }


   // 获取计费标记
   public final int getId(int selector) {
      return SaveStorage.getByteAt(0, 7, selector);
   }


   // 获取计费金额
   public final String getString(int selector) {
      // Uses the same direct-or-template scheme as getName, but with column 3 of the row.
      int index = GameResources.byteTables[selector][3];
      if (index >= 0) {
         return GameResources.strings[index];
      } else {
         return fillTemplate(GameResources.strings[-index], selector);
      }
   }


   // 获取目标地址与短信内容
   public final String[] getStrings(int selector) {
      String[] result = new String[2];
      // The channel is chosen by the row price in column 0. The address comes from the channel,
      // and the text joins the channel prefix, the canvas ids and this selector's service code.
      int chanIndex = selectChannel(GameResources.byteTables[selector][0]);
      result[0] = smsAddresses[chanIndex];
      result[1] = channelPrefixes[chanIndex]
              + "CID:" + GameCanvas.cId
              + ",TID:" + serviceCodes[selector]
              + ",PID:" + GameCanvas.eqpId
              + ",VID:100";
      return result;

   }


   // 检验计费情形
   public final int getIndex(int selector) {
      // Gives 0 for every selector but 0 and 1. For those, once the stored count reaches the row
      // price it gives 2 for selector 0, and for selector 1 either 2 (flag 18 set for the save
      // slot) or 1.
      int price = 0;
      byte num = 0;

      if (selector == 0) {
         num = SaveStorage.getByteAt(0, 7, selector);
         if (num >= GameResources.byteTables[selector][0]) {
            price = 2;
         }
      } else if (selector == 1) {
         num = SaveStorage.getByteAt(0, 7, selector);
         if (num >= GameResources.byteTables[selector][0]) {
            if (SaveStorage.getFlagAt(0, 18, GameCanvas.saveSlot)) {
               price = 2;
            } else {
               price = 1;
            }
         }
      }
      return price;
   }


   // 获取计费价格
   public final int getValue(int selector) {
      return GameResources.byteTables[selector][0];
   }


   public final int getCount() {
      return GameResources.version;
   }


   // 首选运营商判断
   private int[] getChannelOrder(String smsc) {


      // With no SMSC property only channel 2 is tried.
      if (smsc == null || smsc.equals("")) {
         return new int[]{2};
      }


      // Each case lists channels in order of preference. Unlisted codes, and a failed parse (which
      // gives 0), fall to the default of channel 2 alone.
      switch (parseSmscCode(smsc)) {
         case 10:
         case 31:
         case 33:
            return new int[]{1};
         case 20:
         case 29:
         case 43:
         case 45:
         case 53:
         case 54:
         case 63:
         case 66:
         case 69:
         case 75:
         case 76:
         case 77:
         case 87:
         case 88:
         case 91:
         case 95:
            return new int[]{0, 1, 2};
         case 21:
         case 28:
         case 37:
         case 39:
         case 47:
         case 48:
         case 57:
         case 58:
         case 81:
         case 82:
         case 83:
         case 89:
         case 90:
         case 97:
         case 99:
            return new int[]{0, 2, 1};
         case 22:
            return new int[]{0, 1};
         case 23:
         case 70:
         case 79:
            return new int[]{1, 2};
         case 24:
         case 41:
         case 42:
            return new int[]{1, 2, 3};
         case 25:
         case 51:
         case 52:
         case 93:
         case 94:
            return new int[]{2, 1, 0};
         case 27:
         case 71:
         case 72:
            return new int[]{3, 2};
         case 34:
         case 35:
         case 55:
         case 56:
            return new int[]{2, 0, 1};
         case 59:
            return new int[]{2, 1};
         case 73:
         case 74:
            return new int[]{2, 0};
         case 1:
         case 85:
            return new int[]{1, 2, 0};
         default:
            return new int[]{2};
      }
   }


   private static int parseSmscCode(String smsc) {
      try {
         // Reads the two characters just before the last four, e.g. "x1234567890" gives 56. Input
         // shorter than six characters, or characters that are not digits, throw and give 0.
         return Integer.parseInt(smsc.substring(smsc.length() - 6, smsc.length() - 4));
      } catch (Exception e) {
         return 0;
      }
   }


   /**
    * Once a channel is cached it is returned as is. Otherwise the first channel in the order wins
    * if its daily and monthly totals are below the limits rounded down to a multiple of the price.
    * With daily limit 15 and price 4 the bound is 12, so a total of 12 fails. If no channel
    * passes, the first one in the order is used anyway.
    */
   private int selectChannel(int price) {
      if (this.selectedChannel != -1) {
         return this.selectedChannel;
      }
      int r = 0;
      boolean hasChannel = false;
      int[] order = getChannelOrder(System.getProperty("wireless.messaging.sms.smsc"));
      for (int chanIndex : order) {
         if (dailyUsed[chanIndex] < dailyLimits[chanIndex] / price * price
                 && monthlyUsed[chanIndex] < monthlyLimits[chanIndex] / price * price) {
            r = chanIndex;
            hasChannel = true;
            break;
         }
      }

      if (!hasChannel) {
         r = order[0];
      }
      return this.selectedChannel = r;
   }


   public static void loadState() {
      byte[] data;
      // Record layout: year, month and day as big-endian 16-bit values, then four daily bytes and
      // four monthly bytes, 14 bytes in all.
      savedYear = ((data = Draw.readRecord("channelInfo", 1, 14))[0] & 0xFF) << 8 | data[1] & 0xFF;
      savedMonth = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
      savedDay = (data[4] & 0xFF) << 8 | data[5] & 0xFF;
      for (int i = 0; i < 4; i++) {
         dailyUsed[i] = data[6 + i];
         monthlyUsed[i] = data[10 + i];
      }
   }


   /**
    * Writes the same layout that loadState reads.
    */
   public static void saveState() {
      byte[] data = new byte[14];
      data[0] = (byte) (savedYear >>> 8 & 0xFF);
      data[1] = (byte) (savedYear & 0xFF);
      data[2] = (byte) (savedMonth >>> 8 & 0xFF);
      data[3] = (byte) (savedMonth & 0xFF);
      data[4] = (byte) (savedDay >>> 8 & 0xFF);
      data[5] = (byte) (savedDay & 0xFF);
      for (int i = 0; i < 4; i++) {
         data[6 + i] = (byte) dailyUsed[i];
         data[10 + i] = (byte) monthlyUsed[i];
      }
      Draw.writeRecord("channelInfo", 1, data);
   }


   /**
    * The price counts only when both totals stay within the limits; otherwise neither total
    * changes.
    */
   private static void consume(int selectedChannel, int price) {
      if (dailyUsed[selectedChannel] + price <= dailyLimits[selectedChannel]
              && monthlyUsed[selectedChannel] + price <= monthlyLimits[selectedChannel]) {
         dailyUsed[selectedChannel] += price;
         monthlyUsed[selectedChannel] += price;
      }
   }


   /**
    * A change of year or month clears both daily and monthly totals, and a change of day clears
    * only the daily ones. Calendar.MONTH is zero-based, but it is compared only with values stored
    * by this same method, so the two always agree.
    */
   public static void updateDate() {
      Calendar activeTimer = Calendar.getInstance(TimeZone.getDefault());
      int today = activeTimer.get(Calendar.YEAR);
      int currentMonth = activeTimer.get(Calendar.MONTH);
      int currentDay = activeTimer.get(Calendar.DAY_OF_MONTH);

      // 跨月、跨年重置当月已使用次数
      if (today != savedYear || currentMonth != savedMonth) {
         for (int i = 0; i < 4; i++) {
            dailyUsed[i] = 0;
            monthlyUsed[i] = 0;
         }
      } else if (currentDay != savedDay) {
         for (int i = 0; i < 4; i++) {
            dailyUsed[i] = 0;
         }
      }

      // 更新储存时间
      savedYear = today;
      savedMonth = currentMonth;
      savedDay = currentDay;
   }
}
