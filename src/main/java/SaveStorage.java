/**
 * Persistent byte slots: "Option" (20 bytes), "GameSave" and "GameSave1"
 * (2588 bytes each), each kept under record id 1.
 */
public final class SaveStorage {
    private static String[] names = {"Option", "GameSave", "GameSave1"};
    private static int[]    sizes = {20, 2588, 2588};
    /**
     * Buffers stay null until loadSave reads them, and the accessors index them directly, so a
     * slot must be loaded before use.
     */
    private static byte[][] slots = new byte[3][];

    public static void loadSave(int slot, boolean active) {
        // When active is false the existing buffer is kept.
        if (active) {
            slots[slot] = Draw.readRecord(names[slot], 1, sizes[slot]);
        }
    }

    public static void saveSave(int type, boolean active) {
        // Nothing is written unless FeatureFlags.isUnlocked() returns true; changes still remain
        // in the in-memory buffer.
        if (!FeatureFlags.isUnlocked()) return;
        if (active) {
            Draw.writeRecord(names[type], 1, slots[type]);
        }
    }

    public static boolean getFlag(int slot, int position) {
        // Any nonzero byte reads as true, while setFlag stores only 0 or 1.
        if (slots[slot][position] != 0) return true;
        return false;
    }

    public static void setFlag(int slot, int position, boolean value) {
        slots[slot][position] = (byte) (value ? 1 : 0);
    }

    public static byte getByte(int slot, int position) {
        return slots[slot][position];
    }

    public static void setByte(int slot, int position, byte value) {
        slots[slot][position] = value;
    }

    public static short getShort(int slot, int position) {
        // Big-endian, first byte high, e.g. bytes 0x01 0x2C give 300; masking with 0xFF keeps the
        // low byte from sign-extending.
        return (short) ((slots[slot][position] & 0xFF) << 8
                | slots[slot][position + 1] & 0xFF);
    }

    public static void setShort(int slot, int position, short value) {
        slots[slot][position]     = (byte) (value >> 8 & 0xFF);
        slots[slot][position + 1] = (byte) (value >> 0 & 0xFF);
    }

    public static int getInt(int slot, int position) {
        // Big-endian over four bytes, matching setInt, e.g. 00 00 01 00 gives 256.
        return (slots[slot][position] & 0xFF) << 24
                | (slots[slot][position + 1] & 0xFF) << 16
                | (slots[slot][position + 2] & 0xFF) << 8
                | (slots[slot][position + 3] & 0xFF);
    }

    public static void setInt(int slot, int position, int value) {
        slots[slot][position]     = (byte) (value >> 24 & 0xFF);
        slots[slot][position + 1] = (byte) (value >> 16 & 0xFF);
        slots[slot][position + 2] = (byte) (value >> 8  & 0xFF);
        slots[slot][position + 3] = (byte) (value >> 0  & 0xFF);
    }

    public static boolean getFlagAt(int slot, int position, int index) {
        return getFlag(slot, position + index);
    }

    public static void setFlagAt(int slot, int position, int index, boolean value) {
        setFlag(slot, position + index, value);
    }

    public static byte getByteAt(int slot, int position, int index) {
        return getByte(slot, position + index);
    }

    public static void setByteAt(int slot, int position, int index, byte value) {
        setByte(slot, position + index, value);
    }

    /**
     * index counts shorts, so it is doubled, e.g. position 100 and index 3 use bytes 106 and 107.
     */
    public static short getShortAt(int slot, int position, int index) {
        return getShort(slot, position + (index << 1));
    }

    public static void setShortAt(int slot, int position, int index, short value) {
        setShort(slot, position + (index << 1), value);
    }

    /**
     * Copies length bytes from the slot at position into data at dataOffset. Only data
     * is bounds-checked; if the range does not fit, nothing is copied.
     */
    public static void readBytes(int slot, int position, byte[] data,
                                 int dataOffset, int length) {
        if (dataOffset + length <= data.length) {
            for (int k = 0; k < length; k++) {
                data[dataOffset + k] = getByte(slot, position + k);
            }
        }
    }

    public static void writeBytes(int slot, int position, byte[] data,
                                  int dataOffset, int length) {
        // Only the range in data is checked; a range that does not fit writes nothing.
        if (dataOffset + length <= data.length) {
            for (int k = 0; k < length; k++) {
                setByte(slot, position + k, data[dataOffset + k]);
            }
        }
    }

    public static void clearSlot(int slot) {
        // After clearing, the accessors fail until loadSave reads the slot again.
        if (slots[slot] != null) {
            slots[slot] = null;
        }
    }

    public static byte[][] getAllSlots() {
        return null;
    }
}
