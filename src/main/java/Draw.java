import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static engine utility: the scene/state machine GameCanvas.paint dispatches on, random numbers,
 * one shared resource stream, clipped image drawing, wrapped text and RMS records.
 */
public final class Draw {

    // === Scene and sub-state ===
    // Sub-states: 0 entered, 1 running, 3 hidden, 4 shown again. Changes take effect at once;
    // hideNotify and showNotify set them from the UI thread.
    private static volatile int sceneId = 0;
    private static volatile int state = 0;

    private static Random random;

    // === Resource stream ===
    private static DataInputStream stream = null;

    public static void initSystem() {
        random = new Random(System.currentTimeMillis());
    }

    public static void initScreen() {
        sceneId = 0;
        state = 0;
    }

    public static void finishLoading() {
        System.gc();
    }

    public static void changeScene(int scene, int subState) {
        sceneId = scene;
        state = subState;
    }

    public static int getSceneId() {
        return sceneId;
    }

    public static int getState() {
        return state;
    }

    public static void setNextState(int subState) {
        state = subState;
    }

    // ──────────────────────────────────────────────
    //  Random numbers and rectangles
    // ──────────────────────────────────────────────

    /**
     * Uniform in [0, n); 0 when n is 0 or less.
     */
    public static int randomInt(int n) {
        if (n <= 0) return 0;
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Uniform in [lo, hi); lo when hi is not above lo.
     */
    public static int randomRange(int lo, int hi) {
        return lo + randomInt(hi - lo);
    }

    /**
     * Extents are inclusive: a rectangle at x with width w covers x .. x + w.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                       int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /**
     * The MIDlet's application property, "" when the descriptor lacks it.
     */
    public static String getAttribute(String key) {
        String value = GameCanvas.midlet.getAppProperty(key);
        return value == null ? "" : value;
    }

    // ──────────────────────────────────────────────
    //  Resource stream (big-endian)
    // ──────────────────────────────────────────────

    public static void open(String name) throws IOException {
        close();
        InputStream in = "".getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        stream = new DataInputStream(in);
    }

    public static void close() throws IOException {
        if (stream != null) {
            DataInputStream s = stream;
            stream = null;
            s.close();
        }
    }

    public static byte readByte() throws IOException {
        return stream.readByte();
    }

    public static short readShort() throws IOException {
        return stream.readShort();
    }

    public static int readInt() throws IOException {
        return stream.readInt();
    }

    /**
     * A count is an unsigned 2-byte value.
     */
    public static int readCount() throws IOException {
        return stream.readUnsignedShort();
    }

    /**
     * A string is a 2-byte length and modified UTF-8, as DataInput.readUTF reads it.
     */
    public static String readString() throws IOException {
        return stream.readUTF();
    }

    public static void skip(int n) throws IOException {
        while (n > 0) {
            int skipped = stream.skipBytes(n);
            if (skipped <= 0) throw new IOException("skip past end");
            n -= skipped;
        }
    }

    // ──────────────────────────────────────────────
    //  Drawing
    // ──────────────────────────────────────────────

    /**
     * Graphics.drawRegion with the source cut to the image; a null image or an empty region draws
     * nothing.
     */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h,
                                  int transform, int x, int y, int anchor) {
        if (img == null) return;
        if (sx < 0) {
            w += sx;
            x -= sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            y -= sy;
            sy = 0;
        }
        if (sx + w > img.getWidth()) w = img.getWidth() - sx;
        if (sy + h > img.getHeight()) h = img.getHeight() - sy;
        if (w <= 0 || h <= 0) return;
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Wraps text to width pixels in the current font (see wrapLines); line i is drawn at
     * y + i * lineHeight. Returns the height used.
     */
    public static int drawTextBox(Graphics g, String text, int width, int x, int y,
                                  int lineHeight, int anchor) {
        if (text == null || text.length() == 0) return 0;
        int[] lines = wrapLines(text, width, g.getFont());
        for (int i = 0; i + 1 < lines.length; i++) {
            int end = lines[i + 1];
            // The break character ending a line is not drawn.
            if (end > lines[i] && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == ' ')) end--;
            g.drawSubstring(text, lines[i], end - lines[i], x, y + i * lineHeight, anchor);
        }
        return (lines.length - 1) * lineHeight;
    }

    /**
     * Start offsets of the lines text wraps to at width pixels in font, then text.length(). A line
     * ends after a '\n' or a space where it is full, else after the last space that fits, else at
     * the last character that fits. Empty text gives {0, 0}.
     */
    public static int[] wrapLines(String text, int width, Font font) {
        int len = text.length();
        int[] starts = new int[len + 2];
        int count = 0;
        int start = 0;
        do {
            starts[count++] = start;
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < len && text.charAt(end) != '\n') {
                int cw = font.charWidth(text.charAt(end));
                if (lineWidth + cw > width && end > start) break;
                if (text.charAt(end) == ' ') lastSpace = end;
                lineWidth += cw;
                end++;
            }
            if (end < len && (text.charAt(end) == '\n' || text.charAt(end) == ' ')) {
                end++;
            } else if (end < len && lastSpace > start) {
                end = lastSpace + 1;
            }
            start = end;
        } while (start < len);
        int[] lines = new int[count + 1];
        System.arraycopy(starts, 0, lines, 0, count);
        lines[count] = len;
        return lines;
    }

    // ──────────────────────────────────────────────
    //  Int queue (breadth-first fills)
    // ──────────────────────────────────────────────

    private static int[] queue;
    private static int queueHead;
    private static int queueTail;

    /**
     * Starts an empty first-in first-out queue with room for n values; it grows when full.
     */
    public static void allocQueue(int n) {
        queue = new int[Math.max(n, 8)];
        queueHead = 0;
        queueTail = 0;
    }

    public static void enqueue(int value) {
        if (queueTail == queue.length) {
            int[] bigger = new int[queue.length * 2];
            System.arraycopy(queue, queueHead, bigger, 0, queueTail - queueHead);
            queueTail -= queueHead;
            queueHead = 0;
            queue = bigger;
        }
        queue[queueTail++] = value;
    }

    public static int dequeue() {
        return queue[queueHead++];
    }

    public static int queueSize() {
        return queueTail - queueHead;
    }

    public static void releaseQueue() {
        queue = null;
    }

    // ──────────────────────────────────────────────
    //  Record stores
    // ──────────────────────────────────────────────

    /**
     * The record's bytes in an array of exactly size bytes, zero-filled where the store or the
     * record does not exist yet.
     */
    public static byte[] readRecord(String store, int recordId, int size) {
        byte[] data = new byte[size];
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            byte[] record = rs.getRecord(recordId);
            if (record != null) {
                System.arraycopy(record, 0, data, 0, Math.min(size, record.length));
            }
        } catch (RecordStoreException ex) {
        } finally {
            closeStore(rs);
        }
        return data;
    }

    /**
     * Adds empty records until recordId exists, then overwrites it. A null array writes nothing.
     */
    public static void writeRecord(String store, int recordId, byte[] data) {
        if (data == null) return;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            while (rs.getNextRecordID() <= recordId) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }
}
