package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bytes of resource n, read from the class path file "/res/n.bin"; a missing file reads as empty.
 * Reading past the end throws EOFException.
 */
public final class ResourceStream {
    /**
     * Shared by every stream. Each stream keeps its own position over the same array. Missing
     * files are cached as empty, so they are not looked up again until releaseCache.
     */
    private static final Map<Integer, byte[]> cache = new HashMap<>();
    private final byte[] data;
    private int pos;

    ResourceStream(int id) {
        byte[] d = cache.get(id);
        if (d == null) {
            d = new byte[0];
            try (InputStream in = ResourceStream.class.getResourceAsStream("/res/" + id + ".bin")) {
                if (in != null) {
                    d = in.readAllBytes();
                }
            } catch (IOException e) {
                d = new byte[0];
            }
            cache.put(id, d);
        }
        data = d;
    }

    int available() {
        return data.length - pos;
    }

    /** Next byte, 0..255. */
    int read() throws IOException {
        if (pos >= data.length) {
            throw new EOFException();
        }
        return data[pos++] & 0xFF;
    }

    /** Little-endian unsigned 16-bit value. */
    int readWord() throws IOException {
        // Low byte first: the bytes 0x34 0x12 give 0x1234.
        int lo = read();
        return lo | read() << 8;
    }

    void close() {
        // The data stays cached. Close only makes further reads throw EOFException.
        pos = data.length;
    }

    /** Forgets the loaded resources. */
    static void releaseCache() {
        cache.clear();
    }
}
