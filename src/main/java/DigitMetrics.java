public interface DigitMetrics {
   /**
    * Cell width and height of the digit strips: images 24, 28 and 250 in that order. Each strip
    * holds twelve cells: digits 0 to 9, then two signs.
    */
   int[] sizes = new int[]{7, 10, 7, 9, 7, 10};
}
