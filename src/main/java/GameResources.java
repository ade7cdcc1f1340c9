/*
 * Loads and caches game resources from named resource files: images ("/i"), text tables ("/t"),
 * tile maps ("/m"), the sequence table ("/o"), sprite data ("/u"), data tables ("/a"), level files
 * ("/e"), shared command groups ("/g"), a scene path index ("/999") and a string table ("/ss").
 * Most loaders open a path with Draw.open, read fields in file order through Draw, then call
 * Draw.close, and print any IOException while leaving whatever was already filled. Images, texts
 * and sprite data are loaded lazily on first request and can be released, so a later request reads
 * them again. A sequence row ties a request to a sprite data index (element 0) and image ids
 * (later elements), so loadSequences must run before getSprite, createSprite or any release by
 * sequence, and loadGameState must run before loadMapData or getMapData. All members are static
 * and several loaders share the index and innerIndex counters.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameResources {

    // === Images ===
    private static final int MAX_IMAGES = 263;
    /**
     * Cache indexed by image id; a null slot means not loaded or released, and getImage fills it
     * on demand.
     */
    private static Image[] images = new Image[MAX_IMAGES];

    // === Sequence table ===
    public static short[][] sequences = new short[110][];

    // === Sprite data ===
    private static SpriteData[] sprites;

    // === Command groups ===
    public static CommandBuffer[] commonScripts;

    // === Game state & scene data ===
    private static GameScreen gameState;
    /**
     * Active nodes from the /e1 tree in depth-first order; once non-null, loadSceneTree does not
     * load again.
     */
    public static SceneNode[] nodes;

    // === Static data tables ===
    public static String[] strings = null;
    /**
     * Filled by loadStrings from the byte that follows the strings.
     */
    public static int version = 0;
    /**
     * Each row holds five bytes; the number of rows is a byte read from /ss.
     */
    public static byte[][] byteTables = null;

    // === Text tables and shared loop counters ===
    private static String[][] texts = new String[25][];
    /**
     * Loop counters shared by loadTexts, loadMapData, loadSequences, loadTable, loadGameState and
     * readNodeTree; a method that calls another user of them must reset them afterwards, as
     * loadGameState does after readNodeTree.
     */
    private static int index = 0;
    private static int innerIndex = 0;

    // ──────────────────────────────────────────────
    //  Images
    // ──────────────────────────────────────────────

    private static void loadImage(int imageId) {
        // Only the upper bound is checked here; getImage screens negative ids before calling. A
        // failed load leaves the slot null, so getImage returns null and tries again on the next
        // call.
        if (imageId >= MAX_IMAGES) return;
        try {
            // The resource name is "/i" followed by the decimal id, e.g. id 12 reads /i12.
            images[imageId] = Image.createImage("/i" + imageId);
        } catch (IOException ex) {
        }
    }

    public static void releaseImage(int imageId) {
        if (imageId >= 0 && imageId < MAX_IMAGES) {
            // Dropping the reference lets the next getImage read the image again.
            images[imageId] = null;
        }
    }

    public static Image getImage(int imageId) {
        if (imageId < 0 || imageId >= MAX_IMAGES) return null;
        // The first request for an id reads the file; later requests return the cached Image.
        if (images[imageId] == null) {
            loadImage(imageId);
        }
        return images[imageId];
    }

    // ──────────────────────────────────────────────
    //  Text resources
    // ──────────────────────────────────────────────

    public static String getText(int table, int entry) {
        // Unloaded tables and out-of-range entries yield "" rather than null. table must be
        // below 25.
        if (texts[table] == null || entry < 0
                || entry >= texts[table].length) {
            return "";
        }
        return texts[table][entry];
    }

    /**
     * After release, loadTexts reads the table again from "/t" + table.
     */
    public static void releaseTexts(int table) {
        if (texts[table] != null) {
            for (int k = 0; k < texts[table].length; k++) {
                texts[table][k] = null;
            }
            texts[table] = null;
        }
    }

    public static void loadTexts(int table) {
        // An already loaded table is kept unchanged.
        if (texts[table] != null) {
            return;
        }
        try {
            // File layout: a count, then that many strings read in order.
            Draw.open("/t" + table);
            int count = Draw.readCount();
            // The array is stored before its strings are read, so an IOException partway leaves
            // trailing null entries that getText returns as null rather than "", and later
            // loadTexts calls do not retry.
            texts[table] = new String[count];
            GameResources.index = 0;
            while (GameResources.index < count) {
                texts[table][GameResources.index] = Draw.readString();
                GameResources.index++;
            }
            Draw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ──────────────────────────────────────────────
    //  Tiled map data
    // ──────────────────────────────────────────────

    public static void loadMapData(int mapId) {
        // The TileMap is created once and reused on later loads; gameState must already exist, so
        // loadGameState has to run first.
        if (gameState.tileMap == null) {
            gameState.tileMap = new TileMap();
        }
        TileMap tm = gameState.tileMap;
        // Zeroed before reading so that a failure before the size bytes leaves the map reporting
        // zero columns and rows.
        tm.columns = 0;
        tm.rows = 0;
        try {
            Draw.open("/m" + mapId);
            tm.cellWidth  = Draw.readByte();
            tm.cellHeight = Draw.readByte();
            tm.columns    = Draw.readByte();
            tm.rows       = Draw.readByte();

            tm.entryCount = Draw.readByte();
            // Each entry takes eight bytes, e.g. entryCount 3 reads 24 bytes.
            tm.entries = new byte[tm.entryCount * 8];
            for (GameResources.index = 0;
                    GameResources.index < tm.entries.length;
                    GameResources.index++) {
                tm.entries[GameResources.index] = Draw.readByte();
            }

            tm.cellBits  = Draw.readByte();
            tm.sheetBits  = Draw.readByte();
            tm.sequenceBits    = Draw.readByte();
            tm.spriteBits = Draw.readByte();
            tm.attributeBits   = Draw.readByte();

            // The length prefixes for imageIds and spriteIds are one byte each.
            GameResources.index = Draw.readByte();
            tm.imageIds = new byte[GameResources.index];
            for (GameResources.index = 0;
                    GameResources.index < tm.imageIds.length;
                    GameResources.index++) {
                tm.imageIds[GameResources.index] = Draw.readByte();
            }

            GameResources.index = Draw.readByte();
            tm.spriteIds = new byte[GameResources.index];
            for (GameResources.index = 0;
                    GameResources.index < tm.spriteIds.length;
                    GameResources.index++) {
                tm.spriteIds[GameResources.index] = Draw.readByte();
            }

            // Tiles and attributes each hold one value per cell, e.g. 20 columns by 15 rows reads
            // 300 shorts and then 300 bytes.
            tm.tiles = new short[tm.columns * tm.rows];
            for (GameResources.index = 0;
                    GameResources.index < tm.tiles.length;
                    GameResources.index++) {
                tm.tiles[GameResources.index] = Draw.readShort();
            }

            tm.attributes = new byte[tm.columns * tm.rows];
            // The bound uses tiles.length, which equals attributes.length because both are columns
            // * rows.
            for (GameResources.index = 0;
                    GameResources.index < tm.tiles.length;
                    GameResources.index++) {
                tm.attributes[GameResources.index] = Draw.readByte();
            }

            Draw.close();
            // The path finder receives the map only when every read succeeded.
            GameScreen.pathFinder.setMap(tm);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the current GameScreen's TileMap, which stays null until the first loadMapData.
     */
    public static TileMap getMapData() {
        return gameState.tileMap;
    }

    // ──────────────────────────────────────────────
    //  Sequence table
    // ──────────────────────────────────────────────

    public static void loadSequences() {
        int maxSpriteId;
        try {
            // File /o: a count byte, one length byte per sequence, then every sequence's shorts in
            // order.
            Draw.open("/o");
            byte count = Draw.readByte();
            // Only the first count rows are sized here; the table itself has 110 rows.
            for (index = 0; index < count; index++) {
                sequences[index] = new short[Draw.readByte()];
            }
            maxSpriteId = 0;
            innerIndex = 0;
            // This pass walks every row of the table rather than count rows, so the file's count
            // must size all 110 rows.
            while (innerIndex < sequences.length) {
                GameResources.index = 0;
                while (GameResources.index < sequences[innerIndex].length) {
                    sequences[innerIndex][GameResources.index] = Draw.readShort();
                    GameResources.index++;
                }
                // Element 0 of each sequence is its sprite data index, so each sequence needs at
                // least one element; the largest index sizes the cache, e.g. a maximum of 57 gives
                // 58 slots.
                if (maxSpriteId < sequences[innerIndex][0]) {
                    maxSpriteId = sequences[innerIndex][0];
                }
                innerIndex++;
            }
            // Creating the cache here drops any sprite data loaded before.
            sprites = new SpriteData[maxSpriteId + 1];
            Draw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * imageSlot is shifted by one because element 0 holds the sprite id, e.g. imageSlot 0 writes
     * element 1.
     */
    public static void setSequenceImage(int seqIndex, int imageSlot, int imageId) {
        if (seqIndex < sequences.length
                && imageSlot + 1 < sequences[seqIndex].length) {
            sequences[seqIndex][imageSlot + 1] = (short) imageId;
        }
    }

    // ──────────────────────────────────────────────
    //  Sprite data (loaded on demand)
    // ──────────────────────────────────────────────

    private static SpriteData readSpriteData(int spriteIndex) throws Exception {
        // Data built here is always marked non-cyclic.
        SpriteData data = new SpriteData(false);
        // The stream for "/u" plus the sprite index is closed in the finally block whether parsing
        // succeeds or not.
        DataInputStream dis = new DataInputStream(
                new String().getClass().getResourceAsStream("/u" + spriteIndex));
        short[] points, frames, polyData, polyRanges, segments, segmentRanges;
        int[] actions, links, anchors, hitBoxes;
        short[] pivots;

        try {
            // A leading short and a UTF string are read and discarded to reach the point block.
            dis.readShort();
            dis.readUTF();

            // Block 1: points (short x, short y)
            byte vertices;
            // The count is one byte and each point takes two shorts, so point j has x at 2j and y
            // at 2j + 1.
            points = new short[(vertices = dis.readByte()) << 1];
            for (int j = 0; j < vertices; j++) {
                points[j << 1]       = dis.readShort();
                points[(j << 1) + 1] = dis.readShort();
            }

            // Block 2: frames
            short frameCount;
            // Four values per frame, the second read as a byte and the rest as shorts, e.g. frame
            // 2 fills elements 8 to 11.
            frames = new short[(frameCount = dis.readShort()) << 2];
            for (int j = 0; j < frameCount; j++) {
                frames[j << 2]       = dis.readShort();
                frames[(j << 2) + 1] = dis.readByte();
                frames[(j << 2) + 2] = dis.readShort();
                frames[(j << 2) + 3] = dis.readShort();
            }

            // Block 3: polyData with per-entry start/end ranges
            short polyValueCount;
            // The declared total must equal four values for every point across all connections.
            // polyRanges holds inclusive start and end indices into polyData per connection, e.g.
            // connections of 2 and 1 points give (0, 7) and (8, 11).
            polyData = new short[polyValueCount = dis.readShort()];
            short connections = dis.readShort();
            short valueIndex = 0;
            polyRanges = new short[connections << 1];
            for (int j = 0; j < connections; j++) {
                polyRanges[j << 1] = valueIndex;
                short pointCount = dis.readShort();
                for (int k = 0; k < pointCount; k++) {
                    polyData[valueIndex++] = dis.readShort();
                    polyData[valueIndex++] = dis.readShort();
                    polyData[valueIndex++] = dis.readShort();
                    // The fourth value of each point is a single byte, unlike the three shorts
                    // before it.
                    polyData[valueIndex++] = dis.readByte();
                }
                // An entry with zero points gets an end one below its start, e.g. (8, 7).
                polyRanges[(j << 1) + 1] = (short) (valueIndex - 1);
            }

            // Block 4: segments
            short segCount = dis.readShort();
            // segCount is the total point count over all cycles, four shorts per point.
            // segmentRanges stores each cycle's first point counted in points, not shorts, e.g.
            // cycles of 3 and 2 points give {0, 3}.
            byte segCycleCount = dis.readByte();
            segments = new short[segCount << 2];
            valueIndex = 0;
            segmentRanges = new short[segCycleCount];
            short cycleStartIndex = 0;
            for (int s = 0; s < segCycleCount; s++) {
                segmentRanges[s] = cycleStartIndex;
                short pointCount = dis.readShort();
                for (int k = 0; k < pointCount; k++) {
                    segments[valueIndex++] = dis.readShort();
                    segments[valueIndex++] = dis.readShort();
                    segments[valueIndex++] = dis.readShort();
                    segments[valueIndex++] = dis.readShort();
                }
                cycleStartIndex += pointCount;
            }

            // Block 5: actions
            short actionCount;
            // Five ints per action, four shorts widened to int and one full int, e.g. action 2
            // fills elements 10 to 14.
            actions = new int[(actionCount = dis.readShort()) * 5];
            for (int j = 0; j < actionCount; j++) {
                actions[j * 5]       = dis.readShort();
                actions[j * 5 + 1]   = dis.readShort();
                actions[j * 5 + 2]   = dis.readShort();
                actions[j * 5 + 3]   = dis.readShort();
                actions[j * 5 + 4]   = dis.readInt();
            }

            // Block 6: links
            short linkCount;
            // Three ints per link: two shorts and one int.
            links = new int[(linkCount = dis.readShort()) * 3];
            for (int j = 0; j < linkCount; j++) {
                links[j * 3]       = dis.readShort();
                links[j * 3 + 1]   = dis.readShort();
                links[j * 3 + 2]   = dis.readInt();
            }

            // Block 7: anchors
            short anchorCount;
            // Anchors use the same three-value layout as links.
            anchors = new int[(anchorCount = dis.readShort()) * 3];
            for (int j = 0; j < anchorCount; j++) {
                anchors[j * 3]       = dis.readShort();
                anchors[j * 3 + 1]   = dis.readShort();
                anchors[j * 3 + 2]   = dis.readInt();
            }

            // Block 8: hitBoxes
            short hitBoxCount;
            // Hit boxes use the same five-value layout as actions.
            hitBoxes = new int[(hitBoxCount = dis.readShort()) * 5];
            for (int j = 0; j < hitBoxCount; j++) {
                hitBoxes[j * 5]       = dis.readShort();
                hitBoxes[j * 5 + 1]   = dis.readShort();
                hitBoxes[j * 5 + 2]   = dis.readShort();
                hitBoxes[j * 5 + 3]   = dis.readShort();
                hitBoxes[j * 5 + 4]   = dis.readInt();
            }

            // Block 9: pivots (read but not stored)
            short pivotCount = dis.readShort();
            pivots = new short[pivotCount << 1];
            for (int j = 0; j < pivotCount; j++) {
                pivots[j << 1]       = dis.readShort();
                pivots[(j << 1) + 1] = dis.readShort();
            }
        } catch (Exception e) {
            // A failure is rethrown after finally closes the stream; the SpriteData fields are
            // filled only after every block has parsed, so no partly read data is returned.
            throw e;
        } finally {
            dis.close();
        }

        data.points     = points;
        data.frames     = frames;
        data.polyRanges = polyRanges;
        data.polyData   = polyData;
        data.segments   = segments;
        data.actions    = actions;
        data.links      = links;
        data.anchors    = anchors;
        data.hitBoxes   = hitBoxes;
        data.segmentRanges = segmentRanges;
        return data;
    }

    /**
     * Drops both the parsed sprite data and the images the sequence lists, so the next getSprite
     * and getImage read them again.
     */
    public static void releaseSprite(int seqIndex) {
        clearSpriteSlot(seqIndex);
        releaseSpriteImages(seqIndex);
    }

    private static void clearSpriteSlot(int seqIndex) {
        if (seqIndex >= sequences.length) return;
        short[] seq = sequences[seqIndex];
        // The cache is keyed by the sprite index in element 0, so every sequence with that index
        // loses the cached data.
        if (sprites[seq[0]] != null) {
            sprites[seq[0]] = null;
        }
    }

    public static void releaseSpriteImages(int seqIndex) {
        if (seqIndex >= sequences.length) return;
        short[] seq = sequences[seqIndex];
        // Starts at 1 because element 0 is the sprite index, not an image id.
        for (int j = 1; j < seq.length; j++) {
            releaseImage(seq[j]);
        }
    }

    private static SpriteData loadSprite(int spriteIndex) {
        // Indices beyond the cache sized by loadSequences yield null. A read failure is logged and
        // leaves the slot null, so the next call tries again.
        if (spriteIndex >= sprites.length) return null;
        if (sprites[spriteIndex] == null) {
            try {
                sprites[spriteIndex] = readSpriteData(spriteIndex);
            } catch (Exception ex) {
                System.out.println("load sprite data error: /u" + spriteIndex);
                ex.printStackTrace();
            }
        }
        return sprites[spriteIndex];
    }

    public static SpriteData getSprite(int seqIndex) {
        if (seqIndex >= sequences.length) return null;
        // A sequence reaches its sprite data through element 0, not through its own index.
        return loadSprite(sequences[seqIndex][0]);
    }

    public static MovingSprite createSprite(int seqIndex) {
        MovingSprite sprite = null;
        // 110 matches the size of the sequences table; a larger id returns null, and getSprite's
        // result, null included, is passed to the sprite unchanged.
        if (seqIndex < 110) {
            sprite = new MovingSprite(getSprite(seqIndex), 0, 0);
            sprite.setSpriteId(seqIndex);
        }
        return sprite;
    }

    // ──────────────────────────────────────────────
    //  Data tables
    // ──────────────────────────────────────────────

    public static short[][] loadTable(int tableIndex) {
        short[][] table;
        try {
            // File "/a" plus the index: a column count byte, a row count byte, one type byte per
            // column, then the rows cell by cell.
            Draw.open("/a" + tableIndex);
            byte columnCount = Draw.readByte();
            table = new short[Draw.readByte()][columnCount];
            int[] fieldTypes = new int[columnCount];
            for (index = 0; index < fieldTypes.length; index++) {
                fieldTypes[index] = Draw.readByte();
            }
            for (index = 0; index < table.length; index++) {
                for (innerIndex = 0; innerIndex < columnCount; innerIndex++) {
                    // Type 2 marks a column stored as a short and any other type is read as a
                    // byte, e.g. types {1, 2} read a byte then a short in each row.
                    if (fieldTypes[innerIndex] == 2) {
                        table[index][innerIndex] = Draw.readShort();
                    } else {
                        table[index][innerIndex] = Draw.readByte();
                    }
                }
            }
            Draw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // On failure the caller gets null instead of a partly filled table.
            table = null;
        }
        return table;
    }

    // ──────────────────────────────────────────────
    //  Scene tree
    // ──────────────────────────────────────────────

    public static void loadSceneTree() {
        // Loads once; later calls return at once while nodes is set.
        if (nodes != null) return;
        try {
            Draw.open("/e1");
            // The leading byte, which loadGameState stores as mapId, is skipped here.
            Draw.readByte();
            // The groups are read only to move past them in the stream.
            readGroups();
            SceneNode root = new SceneNode();
            // This count sizes the array of active nodes that readNodeTree fills.
            nodes = new SceneNode[Draw.readCount()];
            readNodeTree(nodes, root, 0);
            Draw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // ──────────────────────────────────────────────
    //  Scene path index
    // ──────────────────────────────────────────────

    public static short[] loadScenePath(int sceneId) {
        short[] entries = null;
        try {
            Draw.open("/999");
            // File /999 starts with a count byte and count + 1 offsets; the entries for scene s
            // lie between offsets s and s + 1.
            short[] offsets = new short[Draw.readByte() + 1];
            int j = 0;
            while (j < offsets.length) {
                offsets[j] = Draw.readShort();
                j++;
            }
            new StringBuffer().append("scenceId").append(sceneId).append(" wrong.").toString();
            // Each entry takes three bytes, a byte then a short, stored as two shorts, e.g.
            // offsets 30 and 45 give 5 entries in a 10-element array.
            entries = new short[((offsets[sceneId + 1] - offsets[sceneId]) / 3) * 2];
            Draw.skip(offsets[sceneId]);
            for (j = 0; j < entries.length / 2; j++) {
                entries[j * 2] = Draw.readByte();
                entries[j * 2 + 1] = Draw.readShort();
            }
            Draw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Stays null if reading fails before the array is created.
        return entries;
    }

    // ──────────────────────────────────────────────
    //  Game state
    // ──────────────────────────────────────────────

    public static void loadGameState(int level) {
        // The GameScreen is created once and cleared for later levels, so references to it stay
        // valid across loads.
        if (gameState == null) {
            gameState = new GameScreen();
        } else {
            gameState.clearState();
        }
        try {
            Draw.open("/e" + level);
            // Set before any read, so it changes even when the rest of the load fails.
            GameScreen.levelNumber = (byte) level;
            gameState.mapId = Draw.readByte();
            // Level scripts come first, then the node count and tree, then the event list.
            gameState.stageScripts = readGroups();
            gameState.rootNode = new SceneNode();
            int nodeCount = Draw.readCount();
            gameState.mapNodes = new SceneNode[nodeCount];
            readNodeTree(gameState.mapNodes, gameState.rootNode, 0);

            byte eventCount = Draw.readByte();
            gameState.mapEvents = new SlotData[eventCount];
            // Reset after readNodeTree because leaf nodes use the same shared counter.
            GameResources.index = 0;
            while (GameResources.index < eventCount) {
                gameState.mapEvents[GameResources.index] = new SlotData();
                // A flags byte: bit 0 sets active and bit 1 adds 40000 to the index, e.g. flags 3
                // with index byte 7 gives an active event with index 40007.
                innerIndex = Draw.readByte();
                gameState.mapEvents[GameResources.index].active = (innerIndex & 1) != 0;
                gameState.mapEvents[GameResources.index].index  = Draw.readByte();
                gameState.mapEvents[GameResources.index].index +=
                        (innerIndex & 2) == 0 ? 0 : 40000;
                gameState.mapEvents[GameResources.index].kind = Draw.readByte();
                // With these eight skipped bytes each event record is 11 bytes long.
                Draw.skip(8);
                GameResources.index++;
            }
            Draw.close();

            // Reset only after a successful load; a failed read keeps the previous count.
            GameScreen.mapActionCount = 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads one node and, recursively, its subtree in depth-first order, and returns the next free
     * slot in nodeArray. In the flag byte, 0x80 marks a branch, 0x40 visible and 0x20 active; the
     * low five bits give the child count of a branch or the data length of a leaf.
     */
    private static int readNodeTree(SceneNode[] nodeArray, SceneNode node,
                                    int arrayIndex) throws IOException {
        byte flag = Draw.readByte();
        if ((flag & 0x80) != 0) {
            node.visible = (flag & 0x40) != 0;
            node.active  = (flag & 0x20) != 0;
            if (node.active) {
                // Only active nodes are listed, in pre-order, so the caller's array size must
                // equal the active count, e.g. an active root with two active leaves fills slots
                // 0, 1 and 2.
                nodeArray[arrayIndex++] = node;
            }
            node.posX = Draw.readShort();
            node.posY = Draw.readShort();
            int childCount;
            if ((childCount = flag & 0x1F) > 0) {
                // Children form a singly linked list: the first hangs on child and each next one
                // on the previous node's sibling.
                node.child = new SceneNode();
                // arrayIndex is passed through every recursive call so slots keep pre-order across
                // the subtree.
                arrayIndex = readNodeTree(nodeArray, node.child, arrayIndex);
                SceneNode prev = node.child;
                for (int k = 1; k < childCount; k++) {
                    SceneNode sibling = new SceneNode();
                    arrayIndex = readNodeTree(nodeArray, sibling, arrayIndex);
                    prev.sibling = sibling;
                    prev = prev.sibling;
                }
            }
        } else {
            node.visible = (flag & 0x40) != 0;
            node.active  = (flag & 0x20) != 0;
            if (node.active) {
                nodeArray[arrayIndex++] = node;
            }
            node.posX = Draw.readShort();
            node.posY = Draw.readShort();
            // The leaf's data length comes from the low five bits; the shared innerIndex is
            // overwritten here.
            innerIndex = flag & 0x1F;
            node.data = new short[innerIndex];
            // Two entries are read as bytes, the form SceneNode.getSprite uses; otherwise five
            // shorts are read.
            if (innerIndex == 2) {
                node.data[0] = Draw.readByte();
                node.data[1] = Draw.readByte();
            } else {
                for (GameResources.index = 0;
                        GameResources.index < 5;
                        GameResources.index++) {
                    node.data[GameResources.index] = Draw.readShort();
                }
            }
        }
        return arrayIndex;
    }

    public static GameScreen getGameState() {
        return gameState;
    }

    // ──────────────────────────────────────────────
    //  Command groups
    // ──────────────────────────────────────────────

    private static CommandBuffer[] readGroups() throws IOException {
        // Layout: a group count short, then per group a skipped count, a command count int, and
        // each command as an int length followed by that many bytes.
        short groupCount = Draw.readShort();
        CommandBuffer[] buffers = new CommandBuffer[groupCount];
        for (int j = 0; j < groupCount; j++) {
            buffers[j] = new CommandBuffer();
            Draw.readCount();
            int commandCount = Draw.readInt();
            buffers[j].commands = new byte[commandCount][];
            for (int i = 0; i < commandCount; i++) {
                int length = Draw.readInt();
                buffers[j].commands[i] = new byte[length];
                for (int k = 0; k < length; k++) {
                    buffers[j].commands[i][k] = Draw.readByte();
                }
            }
        }
        return buffers;
    }

    /**
     * readGroups throws before returning, so on failure commonScripts keeps its previous value.
     */
    public static void loadGroups() {
        try {
            Draw.open("/g");
            commonScripts = readGroups();
            Draw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // ──────────────────────────────────────────────
    //  Script execution
    // ──────────────────────────────────────────────

    public static void runScript(short[] scripts, int index) {
        // scripts holds type and value pairs and index points at a type; types other than 1, 2 and
        // 3 do nothing.
        if (index >= scripts.length) return;

        short scriptType = scripts[index];
        short scriptVal  = scripts[index + 1];
        try {
            switch (scriptType) {
            case 1: // image
                // Type 1 reads the image again even if it is cached, because loadImage does not
                // check the slot.
                loadImage(scriptVal);
                break;
            case 2: // sprite
                // Type 2 takes a sprite data index directly, not a sequence index.
                loadSprite(scriptVal);
                break;
            case 3: // text
                loadTexts(scriptVal);
                break;
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }

    // ──────────────────────────────────────────────
    //  Static string table
    // ──────────────────────────────────────────────

    public static void loadStrings() {
        try {
            // File /ss: eight skipped bytes, a string count byte, the strings, a version byte, a
            // row count byte and five bytes per row.
            Draw.open("/ss");
            Draw.skip(8);
            strings = new String[Draw.readByte()];
            for (int j = 0; j < strings.length; j++) {
                strings[j] = Draw.readString();
            }
            version = Draw.readByte();
            byteTables = new byte[Draw.readByte()][5];
            for (int j = 0; j < byteTables.length; j++) {
                for (int k = 0; k < byteTables[j].length; k++) {
                    byteTables[j][k] = Draw.readByte();
                }
            }
            Draw.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
