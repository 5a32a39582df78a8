/*
 * Loads scene objects from a packed resource file, one entry of an id list per update call, and
 * keeps them in a hashtable keyed by each id's low 32 bits; duplicateGroup hands out copies of
 * stored groups. init allocates the buffers and handler slots and enters state 2, start takes a
 * list and enters state 6, and update then calls step until reaching the end of the list returns
 * the state to 2. An id whose upper 32 bits are -1 runs the handler in the slot named by its low
 * bits. Any other id gives the byte offset of an entry header in the scene file. Entries are
 * parsed from the in-memory copy once readChunk has read the whole file, and from a freshly opened
 * stream before that; loadTexts separately fills the static texts table from a per-language file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class M3dSceneLoader extends ResourceBase {
    /**
     * Static scratch buffer of the size given to init; raw images read from a stream and the
     * language text file both land in it, so its size bounds both.
     */
    private static byte[] fileBuffer;
    /**
     * Base name of the scene file; init overwrites it, and it is static, so every instance opens
     * the file named by the latest init.
     */
    private static String fileName = "M_3D";
    /**
     * Next user ID for a renumbered group: the first gets 65535, the next 65536, and so on across
     * all instances.
     */
    private static int nextUserId = 0xFFFF;
    private static String resourcePath = "/res/";
    private static String sceneExtension = ".spg";
    private static String binaryExtension = ".bin";
    /**
     * Holds the "/res/" prefix; loadChunk appends a referenced file's path after it, then trims
     * back to the prefix.
     */
    private static StringBuffer pathBuffer;

    /**
     * Entries to load: the upper 32 bits are a byte offset into the scene file, or -1 to mark a
     * handler call; the low 32 bits are the object id or handler slot.
     */
    private long[] ids;
    private int index;
    private InputStream inputStream;
    private DataInputStream dataStream;
    private boolean fullyLoaded;
    /**
     * Whole scene file once readChunk has finished; null when init got a size of zero or less,
     * which makes readChunk return at once.
     */
    private byte[] data;
    private Task[] handlers;
    /**
     * Loaded objects, stored and looked up through keyHolder by the low 32 bits of each id.
     */
    private Hashtable objects;
    /**
     * Single key object: every lookup, put and remove first writes the id into its value.
     */
    private IdKey keyHolder;
    /**
     * Load attempts left for the current entry in step.
     */
    private int retries;
    /**
     * Id of the entry last loaded or found present, -1 for none; passed to runHandler.
     */
    private long lastId;
    /**
     * Bytes of the scene file already read into data.
     */
    private int dataOffset;
    public static int textCount;
    public static int versionTextIndex;
    /**
     * Static, so texts loaded by any instance are shared; one entry per text record.
     */
    public static ByteBuffer[] texts;
    private int languageIndex;


    {
        lastId = -1L;
        dataOffset = 0;
        languageIndex = Config.defaultLanguage;
    }

    public M3dSceneLoader() {
    }

    /**
     * Delegates to initialize and returns its result, 0.
     */
    public final int init(int dataSize, int objectCapacity, int fileSize, String name) {
        return initialize(dataSize, objectCapacity, fileSize, name);
    }

    private int initialize(int dataSize, int objectCapacity, int fileSize, String name) {
        fileName = name;

        data = (dataSize > 0) ? new byte[dataSize] : null;

        // Four slots, but only 1 and 0 are filled; a handler entry naming 2 or 3 finds null, and
        // runHandler's catch turns that into a no-op.
        handlers = new Task[4];
        setHandler(1, new ReaderHandler());
        setHandler(0, new UpdateTask());

        pathBuffer = new StringBuffer(128);
        pathBuffer.insert(0, resourcePath);

        objects = new Hashtable(objectCapacity);

        keyHolder = new IdKey(0);

        fileBuffer = new byte[fileSize];

        // State 2 is the only state start accepts.
        state = 2;  // Ready state
        retries = 3;  // Default retry count

        return 0;
    }

    /**
     * Drops the handler tasks, texts, map, key, path buffer and scene data; fileBuffer, ids and
     * the stream fields keep their values. Returns 0.
     */
    public final int release() {
        for (int i = 0; i < handlers.length; i++) {
            handlers[i] = null;
        }
        handlers = null;

        texts = null;
        objects = null;
        keyHolder = null;
        pathBuffer = null;
        data = null;

        return 0;
    }

    /**
     * Does work only while a started list is in progress (state 6); returns step's result, which
     * is -1 when an entry could not be loaded after its retries, else 0.
     */
    public final int update() {
        int result = 0;
        if (state == 6) {
            result = step();
        }
        return result;
    }

    /**
     * Only groups whose user ID is 1 are renumbered, each taking the next value of the shared
     * counter; other objects keep their IDs. Example: the first such group becomes 65535 and the
     * counter moves to 65536.
     */
    private static void assignUserId(Object3D object) {
        if (object instanceof Group) {
            Group group = (Group)object;

            if (group.getUserID() == 1) {
                object.setUserID(nextUserId);
                nextUserId++;
            }
        }
    }

    /**
     * Casts the stored object, so an id holding an image or appearance throws ClassCastException;
     * an absent id returns null.
     */
    private Group findGroup(long id) {
        keyHolder.value = (int)id;
        return (Group)objects.get(keyHolder);
    }

    /**
     * Returns null for an unknown id; otherwise the stored group stays in the map and only the
     * copy goes through assignUserId.
     */
    public final Group duplicateGroup(long id) {
        Group group = findGroup(id);
        if (group == null) {
            return null;
        } else {
            Group newGroup = (Group)group.duplicate();
            assignUserId(newGroup);
            return newGroup;
        }
    }

    /**
     * Accepted only in state 2, that is after init and when no earlier list is still loading;
     * otherwise returns -1. The array is kept by reference.
     */
    public final int start(long[] newIds) {
        if (state == 0) {
            return -1;
        }

        if (state != 2) {
            return -1;
        }

        ByteUtil.collectGarbage();

        this.ids = newIds;
        this.index = 0;
        this.state = 6;  // Loading state

        return 0;
    }

    private final boolean isLoaded(long id) {
        keyHolder.value = (int)id;
        return objects.containsKey(keyHolder);
    }

    /**
     * Reads the next piece of the scene file into data, at most 64 KB per call, so the file comes
     * in over several calls. Example: with data.length 100000 the first call asks for 65536 bytes
     * and the second for the remaining 34464; once data is full the request size is 0, read
     * returns 0, and the file is marked fully loaded.
     */
    public final void readChunk() {
        if (data == null) {
            return;
        }

        try {
            int chunkSize;
            int bytesRead;

            if (inputStream == null) {
                // A failed open leaves inputStream null; the read below then throws into the empty
                // catch, and the next call tries to open again.
                inputStream = this.getClass().getResourceAsStream(resourcePath + fileName + sceneExtension);
            }

            // Calculate chunk size (64KB or remaining data)
            chunkSize = 65536;

            if (data.length - dataOffset < 65536) {
                chunkSize = data.length - dataOffset;
            }

            bytesRead = inputStream.read(data, dataOffset, chunkSize);

            // Any call after the buffer is full or the file has ended lands here, closing the
            // stream and setting fullyLoaded, after which loadChunk parses entries from data.
            if (bytesRead == -1 || bytesRead == 0) {
                // End of file reached
                dataOffset = data.length;
                inputStream.close();
                fullyLoaded = true;
            } else {
                // Update offset and step the index back
                dataOffset += bytesRead;
                  // Cancels the index++ at the end of step, so when this runs from a handler
                  // during step, the same handler entry is processed again on the next step,
                  // repeating until the file is read.
                  index--;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles one list entry per call. If GameEngine.visibilityChanged is set on entry, the
     * previous loaded entry is removed and processed again first; if the flag becomes set while
     * this entry loads, the entry just handled is removed and revisited on the next call. On a
     * load failure it returns -1 with index unchanged, so the next update retries the same entry.
     */
    private final int step() {
        int result = 0;
      
        long currentId;
        if (GameEngine.visibilityChanged) {
            // Steps back one entry unless at the first entry or on a handler entry; the object
            // removed here is loaded again below, since ids[index] now names it. Example: at index
            // 3 the flag moves back to 2, removes entry 2 and reloads it, with lastId taken from
            // entry 1.
            if (index > 0 && (int)(ids[index] >> 32) != -1) {
                index--;
                removeObject(ids[index]);
                lastId = (index > 0) ? ids[index - 1] : -1L;
            }
            // Cleared in both cases, even when nothing was removed.
            GameEngine.visibilityChanged = false;
        }
       
        currentId = ids[index];
        // A zero entry loads nothing but still advances index.
        if (currentId != 0L) {
            if ((int)(currentId >> 32) == -1) {
                // The low 32 bits select the handler slot; lastId is reset afterwards so a handler
                // entry never counts as the last loaded object.
                runHandler(lastId, (int)currentId);
                lastId = -1L;
            } else if (!isLoaded(currentId)) {

                System.gc();

                // ===== CHUNK LOADING WITH RETRY LOGIC =====
                // Continue until chunk available or max retries exceeded
                int chunkReady = 0;

        // Four attempts in total: after the first failure retries drops to 2, then to 1, then to
        // 0, and the fourth failure takes it to -1 and returns -1.
        retries = 3;

                while (chunkReady == 0) {
                    loadChunk(currentId);
                    keyHolder.value = (int)currentId;
                    // Success is judged by the low 32 bits of the list entry, so the id in the
                    // entry's file header must match them; an object stored under another id
                    // counts as a failed attempt.
                    if (objects.get(keyHolder) != null) {
                        chunkReady = 1;
                        lastId = currentId;
                    } else {
                        retries--;
                        if (retries < 0) {
                            return -1;
                        }
                        ByteUtil.collectGarbage();
                    }
                }
            } else {
                lastId = currentId;
            }
        }        

        // ===== UNLOAD CURRENT RESOURCE IF FLAGGED =====
        if (GameEngine.visibilityChanged) {
            // Index may be 0 here; the decrement to -1 is undone by the index++ below, so the same
            // entry is processed again on the next call.
            if (index >= 0 && (int)(ids[index] >> 32) != -1) {
                removeObject(ids[index]);
                ByteUtil.collectGarbage();
                index--;
                lastId = (index > 0) ? ids[index - 1] : -1L;
            }
            GameEngine.visibilityChanged = false;
        }

        // ===== ADVANCE TO NEXT RESOURCE =====
        index++;
        // Back in state 2, where start accepts a new list.
        if (index == ids.length) {
            // All resources loaded
            state = 2;  // Ready state
            ByteUtil.collectGarbage();
        }

        return result;
    }

    /**
     * Exceptions from the task, including the NullPointerException from an empty slot, are
     * swallowed; a slot number outside 0 to 3 throws before the try.
     */
    private final void runHandler(long id, int handlerIndex) {
        Task handler = handlers[handlerIndex];

        try {
            handler.update();
        } catch (Exception e) {
        }

    }

    /**
     * Stream-side dispatch on the entry type, mirroring loadEntry: 1 raw image, 5 group, 8 M3G
     * image, 9 block of nested entries, 11 image with a short table, 12 appearance, and 2, 3, 4,
     * 6, 7 stored as placeholders. Types 0 and 10 and any other value return without reading their
     * bytes.
     */
    private final void readEntry(byte type, DataInputStream stream, int size, long id) throws IOException {
        switch(type) {
        case 0:
        default:
            break;
        case 1:
            this.readRawImage(stream, size, id);
            break;
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
            this.readEmptyEntry(stream, size, id);
            break;
        case 5:
            this.readGroup(stream, size, id);
            break;
        case 8:
            this.readImage2D(stream, size, id);
            break;
        case 9:
            this.readBlock(stream, size);
            break;
        case 10:
            break;
        case 11:
            this.readImage(stream, size, id);
            break;
        case 12:
            this.readAppearance(stream, size, id);
        }

    }

    /**
     * Buffer-side counterpart of readEntry for payloads starting at offset in data. Type 8
     * differs: here the bytes are decoded with Image.createImage and wrapped in an Image2D, while
     * readEntry hands them to the M3G Loader.
     */
    private final void loadEntry(byte type, int offset, int size, long id) throws Exception {
        switch(type) {
        case 0:
        default:
            break;
        case 1:
            this.createRawImage(offset, size, id);
            break;
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
            this.putEmptyEntry(offset, size, id);
            break;
        case 5:
            this.readGroupFromBuffer(offset, id);
            break;
        case 8:
            this.createImage2D(offset, size, id);
            break;
        case 9:
            this.readEntries(offset, size);
            break;
        case 10:
            break;
        case 11:
            this.readImageFromBuffer(offset, size, id);
            break;
        case 12:
            this.readAppearanceFromBuffer(offset, id);
        }

    }

    /**
     * Reads the 9-byte header at the offset held in the upper 32 bits: a 4-byte payload size, a
     * 4-byte entry id and a type byte. Example: for offset 100, the size is at 100, the id at 104,
     * the type at 108 and the payload starts at 109. Errors are swallowed, so only the map tells
     * step whether anything was stored; the returned type stays -1 if no header was read.
     */
    private final byte loadChunk(long id) {
        byte type = -1;
        try {


            if (fullyLoaded == true) {
                // Upper 32 bits of the id hold the entry offset
                int offset = (int) (id >> 32);
                int size = ByteUtil.readInt(data, offset);
                offset += 4;
                int entryId = ByteUtil.readInt(data, offset);
                offset += 4;
                type = data[offset];
                offset++;

                // Bit 6 of the type byte is dropped before dispatch.
                if ((type & 64) == 64) {
                    type = (byte) (type & -65);
                }

                // High bit set: the entry refers to a separate resource file
                if ((type & ~0x7f) == -128) {
                    type = (byte) (type & 127);
                    int refSize = ByteUtil.readInt(data, offset);
                    offset += 4;

                    int baseLen = resourcePath.length();
                    for (int i = 0; i < size - 4; ++i) {
                        pathBuffer.append((char) data[offset++]);
                    }

                    String path = pathBuffer.toString();
                    // The end index 123 (128 minus the 5 chars of "/res/") is clamped to the
                    // buffer length. This trims the buffer back to the prefix as long as prefix
                    // plus path stays under 123 chars, before the read, which may fail.
                    pathBuffer.delete(baseLen, 128 - baseLen);
                    // The object is stored under the id from the header, not the one from the list
                    // entry.
                    readResource(type, path, refSize, entryId);
                } else {
                    loadEntry(type, offset, size, entryId);
                }
            } else {
                // A stream of its own: readChunk may still be reading the file through inputStream.
                InputStream input = this.getClass().getResourceAsStream(this.resourcePath + this.fileName + this.sceneExtension);
                if (input != null) {
                    this.dataStream = new DataInputStream(input);
                    try {
                        // The payload follows the 9-byte header just read, so readEntry continues
                        // from this point of the stream.
                        this.dataStream.skipBytes((int) (id >> 32));
                        int size = this.dataStream.readInt();
                        int entryId = this.dataStream.readInt();
                        type = this.dataStream.readByte();
                        this.readEntry(type, this.dataStream, size, entryId);
                    } finally {
                        input.close();
                    }
                } else {
                    ByteUtil.collectGarbage();
                }
            }
        } catch (Exception e) {
        }

        return type;
    }

    /**
     * Loads a separate M3G file by resource name and keeps one Appearance: the first root holding
     * an object with user ID 0 must be a World whose child 0 is a Mesh, and that mesh's appearance
     * 0 is taken and detached from it. If no root matches, appearance is null and Hashtable.put
     * throws NullPointerException, which loadChunk's catch absorbs, so step counts a failed
     * attempt.
     */
    private final int loadAppearance(String path, int id) throws IOException {
        Object3D[] loaded = Loader.load(path);
        Object found = null;
        Appearance appearance = null;

        // Roots that do not match are cleared from the array as the loop passes them.
        for (int i = 0; i < loaded.length; ++i) {
            if ((found = loaded[i].find(0)) == null) {
                loaded[i] = null;
            } else {
                World world = (World) loaded[i];
                loaded[i] = null;
                Mesh mesh = (Mesh) world.getChild(0);
                appearance = mesh.getAppearance(0);
                mesh.setAppearance(0, null);
                break;
            }
        }

        keyHolder.value = id;
        objects.put(keyHolder, appearance);
        return 0;
    }

    /**
     * Reached only from loadChunk after fullyLoaded is set, so readChunk has finished with
     * inputStream by then. Type 12 loads by path through the M3G Loader; other types are read from
     * a stream over the referenced resource, using the size given in the entry.
     */
    private final void readResource(byte type, String path, int size, int id) throws IOException {
        if (type == 12) {
            loadAppearance(path, id);
        } else {
            this.inputStream = this.getClass().getResourceAsStream(path);
            if (this.inputStream == null) {
                ByteUtil.collectGarbage();
            }

            this.dataStream = new DataInputStream(this.inputStream);
            try {
                this.readEntry(type, this.dataStream, size, id);
            } finally {
                this.dataStream.close();
            }
        }

    }

    /**
     * Payload layout: a 4-byte table length in bytes, the table as 2-byte values, then encoded
     * image bytes filling the rest. Example: size 1000 with a table length of 20 gives a 10-entry
     * short table and 976 image bytes.
     */
    private final int readImage(DataInputStream stream, int size, long id) throws IOException {
        int tableSize = stream.readInt();
        size -= 4;
        byte[] tableBytes = new byte[tableSize];
        stream.readFully(tableBytes, 0, tableSize);
        byte[] imageBytes = new byte[size - tableSize];
        stream.readFully(imageBytes, 0, imageBytes.length);
        Image image = Image.createImage(imageBytes, 0, imageBytes.length);
        short[] table = new short[tableSize / 2];

        for (int i = 0; i < tableSize / 2; ++i) {
            table[i] = ByteUtil.readShort(tableBytes, i * 2);
        }

        TextureEntry entry = new TextureEntry();
        entry.setData(image, table);
        keyHolder.value = (int)id;
        objects.put(keyHolder, entry);
        return 0;
    }

    /**
     * Same layout as readImage, read in place from data; after the table loop, offset points at
     * the image bytes.
     */
    private final int readImageFromBuffer(int offset, int size, long id) throws IOException {
        int tableSize = ByteUtil.readInt(data, offset);
        offset += 4;
        size -= 4;
        short[] table = new short[tableSize / 2];

        for (int i = 0; i < tableSize / 2; ++i) {
            table[i] = ByteUtil.readShort(data, offset);
            offset += 2;
        }

        Image image = Image.createImage(data, offset, size - tableSize);
        TextureEntry entry = new TextureEntry();
        entry.setData(image, table);
        keyHolder.value = (int)id;
        objects.put(keyHolder, entry);
        return 0;
    }

    /**
     * Payload: 4 skipped bytes, then nested entries, each a 9-byte header (size, id, type) plus
     * size bytes read through readEntry. Example: size 102 holding payloads of 50 and 30 bytes
     * makes consumed go 4, 63, 102, and the loop stops. The loop counts from the headers, so each
     * nested reader must consume exactly its payload.
     */
    private final int readBlock(DataInputStream stream, int size) throws IOException {
        int entrySize = 0;
        stream.readFully(new byte[4], 0, 4);

        for (int consumed = entrySize + 4; consumed < size; consumed += 9 + entrySize) {
            entrySize = stream.readInt();
            int entryId = stream.readInt();
            byte type = stream.readByte();
            this.readEntry(type, stream, entrySize, entryId);
        }

        return 0;
    }

    /**
     * Buffer version of readBlock: the same layout walked by offset, which moves past each nested
     * payload itself, so a loader need not consume its bytes.
     */
    private final int readEntries(int offset, int size) throws Exception {
        int consumed = 4;
        offset += 4;

        while (consumed < size) {
            int entrySize = ByteUtil.readInt(data, offset);
            offset += 4;
            int entryId = ByteUtil.readInt(data, offset);
            offset += 4;
            byte type = data[offset];
            ++offset;
            this.loadEntry(type, offset, entrySize, entryId);
            consumed += 9 + entrySize;
            offset += entrySize;
        }

        return 0;
    }

    /**
     * Loads an M3G payload and stores one object: the first object with user ID 1 found under any
     * root, detached from that root, or else the first root. A Group found this way has user ID 1,
     * so assignUserId gives it the next counter value.
     */
    private final int readGroup(DataInputStream stream, int size, long id) throws IOException {
        byte[] bytes = new byte[size];
        stream.readFully(bytes, 0, bytes.length);
        Object3D[] loaded = Loader.load(bytes, 0);
        Object3D found = null;
        Group parent = null;

        for (int i = 0; i < loaded.length; ++i) {
            found = loaded[i].find(1);
            if (found != null) {
                parent = (Group)loaded[i];
                break;
            }
        }

        if (found == null) {
            found = loaded[0];
        } else {
            parent.removeChild((Node)found);
        }

        assignUserId(found);
        keyHolder.value = (int)id;
        objects.put(keyHolder, found);
        return 0;
    }

    /**
     * Same selection as readGroup, with the Loader reading M3G data from data starting at offset;
     * the loaded array is cleared afterwards.
     */
    private final int readGroupFromBuffer(int offset, long id) throws IOException {
        Object3D[] loaded = Loader.load(data, offset);
        Object3D found = null;
        Group parent = null;

        for (int i = 0; i < loaded.length; ++i) {
            found = loaded[i].find(1);
            if (found != null) {
                parent = (Group)loaded[i];
                break;
            }
        }

        if (found == null) {
            found = loaded[0];
        } else {
            parent.removeChild((Node)found);
        }

        assignUserId(found);
        keyHolder.value = (int)id;
        objects.put(keyHolder, found);

        for (int i = 0; i < loaded.length; ++i) {
            loaded[i] = null;
        }

        return 0;
    }

    /**
     * Consumes the payload so the stream stays aligned for the next entry in a block, then stores
     * a placeholder under the id.
     */
    private final int readEmptyEntry(DataInputStream stream, int size, long id) throws IOException {
        byte[] bytes = new byte[size];
        stream.readFully(bytes, 0, bytes.length);
        keyHolder.value = (int)id;
        objects.put(keyHolder, new PlaceholderEntry());
        return 0;
    }

    /**
     * No bytes to skip here, because the caller moves past the payload by offset.
     */
    private final int putEmptyEntry(int offset, int size, long id) throws IOException {
        keyHolder.value = (int)id;
        objects.put(keyHolder, new PlaceholderEntry());
        return 0;
    }

    /**
     * Stream version of the appearance extraction in loadAppearance, working on a payload held in
     * memory.
     */
    private final int readAppearance(DataInputStream stream, int size, long id) throws IOException {
        byte[] bytes = new byte[size];
        stream.readFully(bytes, 0, bytes.length);
        Object3D[] loaded = Loader.load(bytes, 0);
        Object found = null;
        Appearance appearance = null;

        for (int i = 0; i < loaded.length; ++i) {
            found = loaded[i].find(0);
            if (found != null) {
                World world = (World) loaded[i];
                Mesh mesh = (Mesh) world.getChild(0);
                appearance = mesh.getAppearance(0);
                mesh.setAppearance(0, null);
                break;
            }
        }

        keyHolder.value = (int)id;
        objects.put(keyHolder, appearance);
        return 0;
    }

    /**
     * Stores the first object the Loader returns, which must be an Image2D.
     */
    private final int readImage2D(DataInputStream stream, int size, long id) throws IOException {
        byte[] bytes = new byte[size];
        stream.readFully(bytes, 0, bytes.length);
        Image2D image = (Image2D) Loader.load(bytes, 0)[0];
        keyHolder.value = (int)id;
        objects.put(keyHolder, image);
        return 0;
    }

    /**
     * A decode failure is swallowed and stores nothing, so step finds the id missing and retries.
     */
    private final int createImage2D(int offset, int size, long id) throws IOException {
        try {
            Image image = Image.createImage(data, offset, size);
            Image2D image2D = new Image2D(99, image);
            keyHolder.value = (int)id;
            objects.put(keyHolder, image2D);
        } catch (Exception e) {
        }

        return 0;
    }

    private final int readAppearanceFromBuffer(int offset, long id) throws IOException {
        Object3D[] loaded = Loader.load(data, offset);
        Object found = null;
        Appearance appearance = null;

        for (int i = 0; i < loaded.length; ++i) {
            if ((found = loaded[i].find(0)) == null) {
                loaded[i] = null;
            } else {
                World world = (World) loaded[i];
                loaded[i] = null;
                Mesh mesh = (Mesh) world.getChild(0);
                appearance = mesh.getAppearance(0);
                mesh.setAppearance(0, null);
                break;
            }
        }

        keyHolder.value = (int)id;
        objects.put(keyHolder, appearance);
        return 0;
    }

    /**
     * Reads into the shared static fileBuffer, so size must not exceed the fileSize given to init.
     */
    private final int readRawImage(DataInputStream stream, int size, long id) throws IOException {
        stream.readFully(fileBuffer, 0, size);
        Image image = Image.createImage(fileBuffer, 0, size);
        keyHolder.value = (int)id;
        objects.put(keyHolder, image);
        return 0;
    }

    private final int createRawImage(int offset, int size, long id) throws Exception {
        Image image = Image.createImage(data, offset, size);
        keyHolder.value = (int)id;
        objects.put(keyHolder, image);
        return 0;
    }

    /**
     * Returns -1 when nothing was stored under the id, otherwise 0.
     */
    private int removeObject(long id) {
        keyHolder.value = (int)id;
        return objects.remove(keyHolder) == null ? -1 : 0;
    }

    /**
     * Reads the language file chosen by GameContext.langIndex into fileBuffer and splits it into
     * textCount records. It then calls replaceBytes on the text at versionTextIndex with the
     * MIDlet version bytes and a one-byte marker. Example: index 1 reads "/res/cUItext_fr.bin".
     */
    public final void loadTexts() {
        this.languageIndex = GameContext.langIndex;
        this.texts = new ByteBuffer[this.textCount];
        String[] languageCodes = {"en", "fr", "it", "de", "es", "nl", "pt"};
        int offset = 0;
        
        this.readFile(fileBuffer, "cUItext_" + languageCodes[this.languageIndex] + this.binaryExtension);
       
        try {
            for(int i = 0; i < this.textCount; ++i) {

                // The file is textCount records, each a 2-byte length followed by that many bytes.
                // languageIndex must stay within the seven codes above.
                short length = ByteUtil.readShort(fileBuffer, offset);
                offset += 2;
                // Example: a file that begins with length 5 gives text 0 at offsets 2 to 6 and
                // puts the next length at offset 7. An exception ends the loop and leaves the
                // remaining texts null.
                this.texts[i] = new ByteBuffer(fileBuffer, offset, length);
                offset += length;
            }
        } catch (Exception e) {
        }

        byte[] marker = new byte[]{35};
        this.texts[this.versionTextIndex].replaceBytes(GameEngine.midletVersion.getBytes(), marker);
        ByteUtil.collectGarbage();
    }

    /**
     * Returns 0 on success, -3 when a read throws, and -4 when opening or closing the stream
     * throws; bytes beyond buffer.length are not read.
     */
    private final int readFile(byte[] buffer, String name) {
        int result = 0;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath + name));

            try {
                // A read may return fewer bytes than the file holds, so it is repeated until the
                // end of the file or of the buffer.
                int read = 0, n;
                while ((n = stream.read(buffer, read, buffer.length - read)) > 0) {
                    read += n;
                }
                result = 0;
            } catch (Exception e) {
                result = -3;
            }

            stream.close();
        } catch (Exception e) {
            result = -4;
        }

        return result;
    }

    /**
     * Index must be 0 to 3, the size of the array made in init.
     */
    private void setHandler(int index, Task handler) {
        handlers[index] = handler;
    }
};
