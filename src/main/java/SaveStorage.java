/**
 * Persistent byte slots: "Option" (20 bytes), "GameSave" and "GameSave1"
 * (2588 bytes each), each kept under record id 1.
 */
public final class SaveStorage {
    private static String[] names = {"Option", "GameSave", "GameSave1"};
    private static int[]    sizes = {20, 2588, 2588};
    private static byte[][] slots = new byte[3][];

    /**
     * Loads only when active; the slot then holds whatever readRecord returns for record 1.
     */
    public static void loadSave(int type, boolean active) {
        if (active) {
            slots[type] = Draw.readRecord(names[type], 1, sizes[type]);
        }
    }

    public static void saveSave(int type, boolean active) {
        // Writes are skipped entirely until FeatureFlags.isUnlocked() returns true; in-memory
        // changes remain.
        if (!FeatureFlags.isUnlocked()) return;
        if (active) {
            Draw.writeRecord(names[type], 1, slots[type]);
        }
    }

    /**
     * The first argument selects the slot (0 to 2) and the second is a byte position in it. Any
     * nonzero byte reads as true.
     */
    public static boolean getFlag(int offset, int bitIndex) {
        if (slots[offset][bitIndex] != 0) return true;
        return false;
    }

    public static void setFlag(int offset, int bitIndex, boolean value) {
        slots[offset][bitIndex] = (byte) (value ? 1 : 0);
    }

    public static byte getByte(int offset, int bitIndex) {
        return slots[offset][bitIndex];
    }

    public static void setByte(int offset, int bitIndex, byte value) {
        slots[offset][bitIndex] = value;
    }

    /**
     * Big-endian, e.g. bytes 0x01 0x2C read as 300.
     */
    public static short getShort(int offset, int bitIndex) {
        return (short) ((slots[offset][bitIndex] & 0xFF) << 8
                | slots[offset][bitIndex + 1] & 0xFF);
    }

    public static void setShort(int offset, int bitIndex, short value) {
        slots[offset][bitIndex]     = (byte) (value >> 8 & 0xFF);
        slots[offset][bitIndex + 1] = (byte) (value >> 0 & 0xFF);
    }

    /**
     * Big-endian, e.g. bytes 00 00 01 2C read as 300.
     */
    public static int getInt(int offset, int bitIndex) {
        return (slots[offset][bitIndex] & 0xFF) << 24
                | (slots[offset][bitIndex + 1] & 0xFF) << 16
                | (slots[offset][bitIndex + 2] & 0xFF) << 8
                | (slots[offset][bitIndex + 3] & 0xFF);
    }

    public static void setInt(int offset, int bitIndex, int value) {
        slots[offset][bitIndex]     = (byte) (value >> 24 & 0xFF);
        slots[offset][bitIndex + 1] = (byte) (value >> 16 & 0xFF);
        slots[offset][bitIndex + 2] = (byte) (value >> 8  & 0xFF);
        slots[offset][bitIndex + 3] = (byte) (value >> 0  & 0xFF);
    }

    public static boolean getFlagAt(int offset, int bitIndex, int fieldIndex) {
        return getFlag(offset, bitIndex + fieldIndex);
    }

    public static void setFlagAt(int offset, int bitIndex, int fieldIndex, boolean value) {
        setFlag(offset, bitIndex + fieldIndex, value);
    }

    public static byte getByteAt(int offset, int bitIndex, int fieldIndex) {
        return getByte(offset, bitIndex + fieldIndex);
    }

    public static void setByteAt(int offset, int bitIndex, int fieldIndex, byte value) {
        setByte(offset, bitIndex + fieldIndex, value);
    }

    /**
     * fieldIndex counts shorts, so the byte position doubles it, e.g. base 100 and field 3 use
     * bytes 106 and 107.
     */
    public static short getShortAt(int offset, int bitIndex, int fieldIndex) {
        return getShort(offset, bitIndex + (fieldIndex << 1));
    }

    public static void setShortAt(int offset, int bitIndex, int fieldIndex, short value) {
        setShort(offset, bitIndex + (fieldIndex << 1), value);
    }

    /**
     * Copies arrayOffset bytes from slot position fieldIndex into data at destOffset. Only data is
     * bounds-checked; if the range does not fit, nothing is copied.
     */
    public static void readBytes(int offset, int fieldIndex, byte[] data,
                                 int destOffset, int arrayOffset) {
        if (destOffset + arrayOffset <= data.length) {
            for (int k = 0; k < arrayOffset; k++) {
                data[destOffset + k] = getByte(offset, fieldIndex + k);
            }
        }
    }

    public static void writeBytes(int offset, int fieldIndex, byte[] data,
                                  int destOffset, int arrayOffset) {
        if (destOffset + arrayOffset <= data.length) {
            for (int k = 0; k < arrayOffset; k++) {
                setByte(offset, fieldIndex + k, data[destOffset + k]);
            }
        }
    }

    /**
     * Afterwards every accessor on this slot throws until loadSave fills it again.
     */
    public static void clearSlot(int offset) {
        if (slots[offset] != null) {
            slots[offset] = null;
        }
    }

    public static byte[][] getAllSlots() {
        return null;
    }
}
