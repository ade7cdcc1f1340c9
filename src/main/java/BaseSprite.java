import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation player over the data GameResources.readSpriteData parses from "/u" + id. How the
 * blocks of that file are read here (values are shorts unless noted):
 * <ul>
 * <li>points (block 1): per module k, the top-left x, y of its cut in its image.</li>
 * <li>frames (block 2): modules, 4 values each: id (not used), image slot (byte; element
 * 1 + slot of the bound row of GameResources.sequences is the global image id), width,
 * height.</li>
 * <li>polyData (block 3): frames, each a list of parts of 4 values: module, dx, dy, transform
 * (byte, a Sprite.TRANS_* value); polyRanges holds each frame's first and last value index.</li>
 * <li>segments (block 4): sequences, each a list of steps of 4 values: frame, ticks, dx, dy;
 * segmentRanges holds each sequence's first step.</li>
 * <li>Blocks 5 to 9 (actions, links, anchors, hit boxes, pivots) are not drawn.</li>
 * </ul>
 * A step lasts its ticks (at least 1) calls of update(); sequenceTick counts ticks from the start of
 * the current sequence and sequenceLength is the sequence's length in ticks.
 */
public abstract class BaseSprite {

    public int currentSequence = 0;
    public int sequenceTick = 0;
    public int sequenceLength = 1;
    /**
     * 0 loops forever; -1 calls tick() at the end of every cycle.
     */
    protected int loopState = 0;
    protected SpriteData spriteData;
    /**
     * Row of GameResources.sequences this sprite is bound to.
     */
    protected int spriteRow = -1;

    public BaseSprite(SpriteData spriteData) {
        this.spriteData = spriteData;
    }

    public abstract int getX();

    public abstract int getY();

    public abstract byte getType();

    public abstract void show();

    public abstract void tick();

    /**
     * Binds the sprite to row n of GameResources.sequences: its sprite data and its images. The
     * current sequence number is kept and restarts.
     */
    public void setSpriteId(int n) {
        this.spriteRow = n;
        this.spriteData = GameResources.getSprite(n);
        this.sequenceTick = 0;
        this.sequenceLength = length(this.currentSequence);
    }

    /**
     * Restarts sequence n from its first tick and shows the sprite.
     */
    public void setSequence(int n) {
        this.currentSequence = n;
        this.sequenceTick = 0;
        this.sequenceLength = length(n);
        show();
    }

    public void setFrame(int n) {
        this.sequenceTick = n;
    }

    public void update() {
        this.sequenceTick++;
        if (this.sequenceTick >= this.sequenceLength) {
            if (this.loopState == -1) {
                tick();
            }
            this.sequenceTick = 0;
        }
    }

    /**
     * Draws the frame of the current tick with its reference point at getX(), getY(); type 1
     * mirrors it left to right.
     */
    public void draw(Graphics g) {
        int step = stepAt(this.currentSequence, this.sequenceTick);
        if (step < 0) return;
        SpriteData d = this.spriteData;
        int frame = d.segments[step * 4];
        if (frame < 0 || frame * 2 >= d.polyRanges.length) return;
        boolean mirrored = getType() == 1;
        for (int v = d.polyRanges[frame * 2]; v + 3 <= d.polyRanges[frame * 2 + 1]; v += 4) {
            int module = d.polyData[v];
            if (module < 0 || module * 4 >= d.frames.length) continue;
            int slot = d.frames[module * 4 + 1];
            int w = d.frames[module * 4 + 2];
            int h = d.frames[module * 4 + 3];
            int sx = module * 2 + 1 < d.points.length ? d.points[module * 2] : 0;
            int sy = module * 2 + 1 < d.points.length ? d.points[module * 2 + 1] : 0;
            int transform = d.polyData[v + 3];
            int dx = d.segments[step * 4 + 2] + d.polyData[v + 1];
            int dy = d.segments[step * 4 + 3] + d.polyData[v + 2];
            if (mirrored) {
                dx = -dx - ((transform & 4) == 0 ? w : h);
                transform ^= 2;
            }
            Draw.drawRegion(g, image(slot), sx, sy, w, h, transform, getX() + dx, getY() + dy, 20);
        }
    }

    private Image image(int slot) {
        if (this.spriteRow < 0 || this.spriteRow >= GameResources.sequences.length) return null;
        short[] row = GameResources.sequences[this.spriteRow];
        if (row == null || slot < 0 || slot + 1 >= row.length) return null;
        return GameResources.getImage(row[slot + 1]);
    }

    /**
     * Index of the step of sequence n that tick t falls in, or -1 when there is none.
     */
    private int stepAt(int n, int t) {
        SpriteData d = this.spriteData;
        if (d == null || n < 0 || n >= d.segmentRanges.length) return -1;
        int end = n + 1 < d.segmentRanges.length ? d.segmentRanges[n + 1] : d.segments.length / 4;
        for (int s = d.segmentRanges[n]; s < end; s++) {
            int ticks = Math.max(1, d.segments[s * 4 + 1]);
            if (t < ticks) return s;
            t -= ticks;
        }
        return end > d.segmentRanges[n] ? end - 1 : -1;
    }

    /**
     * Length of sequence n in ticks; 1 when the sprite has no such sequence.
     */
    private int length(int n) {
        SpriteData d = this.spriteData;
        if (d == null || n < 0 || n >= d.segmentRanges.length) return 1;
        int end = n + 1 < d.segmentRanges.length ? d.segmentRanges[n + 1] : d.segments.length / 4;
        int total = 0;
        for (int s = d.segmentRanges[n]; s < end; s++) {
            total += Math.max(1, d.segments[s * 4 + 1]);
        }
        return Math.max(1, total);
    }
}
