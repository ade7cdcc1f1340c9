/*
 * Stores a tile map and draws it in three passes: colored rectangles from entries, tile images
 * from tiles, and then sprites whose id and sequence are packed into the upper bits of the same
 * tiles values. loadImages and loadSprites must run before paint, because paintRegion reads
 * images, imageCellCounts, spriteIds and spriteLayer; release drops these again. attributeAt
 * exposes the per-cell attribute bits that PathFinder tests for walkability, and colorAt returns
 * the rectangle color under a pixel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte cellWidth;
    public byte cellHeight;
    public byte columns;
    public byte rows;
    public byte entryCount;
    /**
     * Holds entryCount records of 8 bytes each: bytes 1 to 3 are red, green and blue, and bytes 4
     * to 7 are left column, top row, width and height in cells.
     */
    public byte[] entries;
    public byte cellBits;
    public byte sheetBits;
    public byte sequenceBits;
    public byte spriteBits;
    public byte attributeBits;
    public byte[] imageIds;
    public byte[] spriteIds;
    /**
     * One short per cell in row-major order (row × columns + col). From the low bits up, it packs
     * cellBits of cell number within an image, sheetBits of image index, sequenceBits of sequence
     * and spriteBits of sprite index.
     */
    public short[] tiles;
    /**
     * Row-major like tiles; only the low attributeBits of each byte are read.
     */
    public byte[] attributes;
    private Image[] images;
    private int[] imageCellCounts;
    private MovingSprite spriteLayer = null;
    
    public TileMap() {
    }
    
    public final void loadImages() {
        if (imageIds != null) {
            images = new Image[imageIds.length];
            imageCellCounts = new int[imageIds.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = GameResources.getImage(imageIds[i]);
                // Cells per row of the sheet, used to turn a cell number into a source position; a
                // 160-pixel-wide image with cellWidth 16 gives 10.
                imageCellCounts[i] = images[i].getWidth() / cellWidth;
            }
        }
    }
    
    public final void loadSprites() {
        if (spriteIds != null) {
            for (int i = 0; i < spriteIds.length; i++) {
                GameResources.getSprite(spriteIds[i]);
            }
            // A single sprite object reused for every cell; paintRegion sets its id, sequence and
            // position before each draw.
            spriteLayer = new MovingSprite(null, 0, 0);
        }
    }
    
    /**
     * Requires imageIds and images to be set, because both are indexed in the loop before
     * anything is cleared.
     */
    public final void release() {
        entries = null;
        for (int i = 0; i < imageIds.length; i++) {
            images[i] = null;
            GameResources.releaseImage(imageIds[i]);
        }
        imageIds = null;
        spriteIds = null;
        tiles = null;
        imageCellCounts = null;
        images = null;
        spriteLayer = null;
    }
    
    private boolean intersects(int index, int col, int row, int colCount, int rowCount) {
        // Tests the entry's cell rectangle (bytes 4 to 7) against the given cell rectangle with
        // Draw.rectsOverlap.
        if (Draw.rectsOverlap(entries[index * 8 + 4], entries[index * 8 + 5], entries[index * 8 + 6], entries[index * 8 + 7], col, row, colCount, rowCount)) {
            return true;
        }
        return false;
    }
    
    public final int colorAt(int x, int y) {
        int color = 0;
        int column = x / this.cellWidth;
        int row = y / this.cellHeight;
        for (int entry = 0; entry < this.entryCount; ++entry) {
            int left = this.entries[entry * 8 + 4];
            int top = this.entries[entry * 8 + 5];
            int width = this.entries[entry * 8 + 6];
            int height = this.entries[entry * 8 + 7];
            // The comparisons include left + width and top + height. A later matching entry
            // overwrites an earlier one, so the last match wins, and the result is 0 when nothing
            // matches.
            if (column >= left && column <= left + width && row >= top && row <= top + height) {
                // The & 255 stops sign extension of bytes above 127; bytes 0x12, 0x34 and 0x56
                // pack to 0x123456.
                color = 0 | this.entries[entry * 8 + 1] & 255;
                color = color << 8 | this.entries[entry * 8 + 2] & 255;
                color = color << 8 | this.entries[entry * 8 + 3] & 255;
            }
        }
        
        return color;
    }
    
    public final void paint(Graphics graphics, int x, int y, int width, int height) {
        // Example: x 37 with cellWidth 16 gives offsetX -5 and viewX 32, so drawing starts 5
        // pixels left of the origin to show the partial first cell.
        int offsetX = -(x % this.cellWidth);
        int offsetY = -(y % this.cellHeight);
        int viewX = x + offsetX;
        int viewY = y + offsetY;
        // Rounds up to whole cells, so a width of 100 with cellWidth 16 becomes 112, which is 7
        // cells.
        if (width % this.cellWidth != 0) {
            width = (width / this.cellWidth + 1) * this.cellWidth;
        }
        
        if (height % this.cellHeight != 0) {
            height = (height / this.cellHeight + 1) * this.cellHeight;
        }
        
        this.paintRegion(graphics, offsetX, offsetY, viewX, viewY, width, height);
    }
    
    private void paintRegion(Graphics graphics, int startX, int startY, int viewX, int viewY, int regionWidth, int regionHeight) {
        int firstCol = viewX / this.cellWidth;
        int firstRow = viewY / this.cellHeight;
        int colCount = regionWidth / this.cellWidth;
        int rowCount = regionHeight / this.cellHeight;
        // Clamps the counts so that the tile loop never indexes past the map's last row or column.
        if (firstCol + colCount > this.columns) {
            colCount = this.columns - firstCol;
        }
        if (firstRow + rowCount > this.rows) {
            rowCount = this.rows - firstRow;
        }
        // 色块(索引0~entryCount)
        for (int i = 0; i < entryCount; i++) {
            if (intersects(i, firstCol, firstRow, colCount, rowCount)) {
                graphics.setColor(entries[i * 8 + 1] & 255, entries[i * 8 + 2] & 255, entries[i * 8 + 3] & 255);
                // Converts the entry's cell position into view-relative pixels; startX and startY
                // are added when it is filled.
                int screenX = entries[i * 8 + 4] * this.cellWidth - viewX;
                int screenY = entries[i * 8 + 5] * this.cellHeight - viewY;
                int width = entries[i * 8 + 6] * this.cellWidth;
                int height = entries[i * 8 + 7] * this.cellHeight;
                // Only the left and top edges are trimmed; width and height shrink by the amount
                // cut off.
                if (screenX < 0) {
                    width += screenX;
                    screenX = 0;
                }
                
                if (screenY < 0) {
                    height += screenY;
                    screenY = 0;
                }
                graphics.fillRect(screenX + startX, screenY + startY, width, height);
            }
        }
        // 底图(仅可见范围内的格子)
        int lowMask = (1 << this.cellBits) - 1;
        int highMask = (1 << this.sheetBits) - 1;
        int drawX = startX;
        int drawY = startY;
        for (int tileRow = firstRow; tileRow < firstRow + rowCount; ++tileRow) {
            for (int tileCol = firstCol; tileCol < firstCol + colCount; ++tileCol) {
                short tile = this.tiles[tileRow * this.columns + tileCol];
                // Example with cellBits 4: tile 0x25 gives cell 5 and image index 2.
                int cell = tile & lowMask;
                int imageIndex = tile >> this.cellBits & highMask;
                // An image index past the loaded images leaves the cell undrawn, so only the color
                // pass shows there.
                if (imageIndex < this.images.length) {
                    // Example: cell 13 in a sheet with 10 cells per row gives srcX 3 × cellWidth
                    // and srcY 1 × cellHeight. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    int srcX = cell % this.imageCellCounts[imageIndex] * this.cellWidth;
                    int srcY = cell / this.imageCellCounts[imageIndex] * this.cellHeight;
                    Draw.drawRegion(graphics, this.images[imageIndex], srcX, srcY, this.cellWidth, this.cellHeight, 0, drawX, drawY, 20);
                }
                
                drawX += this.cellWidth;
            }
            
            drawY += this.cellHeight;
            drawX = startX;
        }
        // 精灵(索引0~rows * columns)
        lowMask = (1 << this.sequenceBits) - 1;
        highMask = (1 << this.spriteBits) - 1;
        int offsetX = 0;
        int offsetY = 0;
        // Unlike the tile pass, this loop visits every cell of the map, and it needs spriteIds and
        // spriteLayer set by loadSprites.
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                short tile = this.tiles[row * this.columns + col];
                // + binds tighter than >>, and >> binds tighter than &, so this is (tile >>
                // (cellBits + sheetBits)) & mask.
                int sequence = tile >> this.cellBits + this.sheetBits & lowMask;
                int spriteIndex = tile >> this.cellBits + this.sheetBits + this.sequenceBits & highMask;
                // A sprite index outside spriteIds means the cell has no sprite.
                if (spriteIndex < this.spriteIds.length) {
                    this.spriteLayer.setSpriteId(this.spriteIds[spriteIndex]);
                    this.spriteLayer.setSequence(sequence);
                    // offsetX and offsetY are the cell's map pixel position; subtracting viewX and
                    // viewY turns it into screen coordinates.
                    this.spriteLayer.x = startX + offsetX - viewX;
                    this.spriteLayer.y = startY + offsetY - viewY;
                    this.spriteLayer.draw(graphics);
                }
                
                offsetX += this.cellWidth;
            }
            
            offsetY += this.cellHeight;
            offsetX = 0;
        }
        
    }
    
    public final int attributeAt(int row, int col) {
        int attribute = 0;
        if (row >= 0 && col >= 0 && row < this.rows && col < this.columns) {
            byte value = this.attributes[row * this.columns + col];
            // Keeps the low attributeBits: with attributeBits 2, a stored 7 gives 3. Cells outside
            // the map give 0.
            attribute = value & (1 << this.attributeBits) - 1;
        }
        return attribute;
    }
}
