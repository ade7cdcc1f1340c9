/**
 * Read and write access to indexed game data.
 */
public interface DataSource {
    int getId(int index);

    int getIndex(int index);

    int getValue(int index);

    int getCount();

    String[] getStrings(int index);

    String getName(int index);

    String getString(int index);

    void setState(int index, boolean flag, int value);
}
