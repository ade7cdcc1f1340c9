/**
 * Sprite with a position and an optional cycle countdown that hides it.
 */
public final class MovingSprite extends BaseSprite {

   public int x;
   public int y;
   public boolean visible;
   public byte type;
   private int cyclesLeft;


   public MovingSprite(SpriteData spriteData, int x, int y) {
      super(spriteData);
      this.cyclesLeft = 1;
      this.x = x;
      this.y = y;
   }


   public final void setSequence(int index, int cycles) {
      super.setSequence(index);
      // -1 means no countdown (loopState 0). Any other value sets loopState to -1 and lets tick
      // hide the sprite.
      if (cycles != -1) {
         this.loopState = -1;
      } else {
         this.loopState = 0;
      }
      this.cyclesLeft = cycles;
   }


   public final void setSequence(int index) {
      this.setSequence(index, -1);
   }


   public final void show() {
      this.visible = true;
   }


   public final void tick() {
      --this.cyclesLeft;
      // Hides only when the count hits exactly 0. cyclesLeft 3 hides on the third tick; starting
      // from -1 it never hides.
      if (this.cyclesLeft == 0) {
         this.visible = false;
      }
   }


   public final byte getType() {
      return this.type;
   }


   public final int getX() {
      return this.x;
   }


   public final int getY() {
      return this.y;
   }


   public final void move(int dx, int dy) {
      this.x += dx;
      this.y += dy;
   }
}
