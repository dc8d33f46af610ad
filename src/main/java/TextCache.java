/**
 * Static helpers: little-endian packing of numbers into bytes, int arrays saved and loaded through
 * the GameCanvas record calls, word wrapping against the canvas's character widths, a fixed-size
 * sprite cache and a scan of PNG bytes for image size. wrapText sets the font, has wrapLines store
 * packed line ranges in breakPoints, cuts the text with splitByRanges and then tidies lone symbols
 * with fixOrphanChars. Each cache slot pairs a key with a value: putEntry assigns keys, loadNext
 * fills one empty slot per call through getSprites, and markUnused then releaseUnused free slots
 * in two steps so putEntry can revive one between them.
 */
public final class TextCache {
    /**
     * Read as cacheSize & 255, so sizes 128 to 255 stay positive despite the signed byte.
     */
    private static byte cacheSize;
    private static byte missCount;
    private static byte loadCount;
    private static int gcAttempts;
    private static byte reserved;

    private static int[] keys;
    private static Object[] values;
    private static int[] breakPoints;
    private static boolean[] markedUnused;

    public static Slots createSlots(int size) {
        return new Slots(size);
    }

    public static void clearSlots(Slots slots) {
        slots.clear();
    }

    public static void setSlot(Slots slots, int index, Object value) {
        slots.set(index, value);
    }

    public static Object getSlot(Slots slots, int index) {
        return slots.get(index);
    }

    public static final byte[] longToBytes(long value, int byteCount, byte[] buf) {
        byte[] result;
        if (buf == null) result = new byte[byteCount];
        else result = buf;
        for (int i = 0; i < byteCount; i++) {
            // Little-endian: byte i takes bits 8i to 8i+7, so 258 with byteCount 2 gives {2, 1};
            // bits above 8*byteCount are dropped, and buf, when given, is filled in place.
            result[i] = (byte)(value >> (i << 3));
        }
        return result;
    }

    public static final long bytesToLong(byte[] data, int byteCount, int offset) {
        long result = 0;
        for (int i = byteCount-1; i > -1; i--) {
            // Masking with 255 stops a negative byte from sign-extending across the higher bits;
            // {2, 1} with byteCount 2 reads back as 258.
            result |= (long)(data[offset+i] & 255) << (i << 3);
        }
        return result;
    }

    static int[] loadIntArray(int recordId, int size, boolean fill, GameCanvas canvas) {
        byte[] raw = canvas.loadBytes(recordId);
        int[] result = null;
        if (raw != null) {
            // Trailing bytes beyond a multiple of four are ignored: 10 bytes give 2 ints.
            int count = raw.length >> 2;
            // A positive size fixes the result's length, truncating longer data and leaving zeros
            // past shorter data; otherwise the length follows the stored data.
            if (size > 0) {
                result = new int[size];
                if (count > size) count = size;
            } else {
                result = new int[count];
            }
            for (int i = 0; i < count; i++) {
                result[i] = (int)bytesToLong(raw, 4, i * 4);
            }
        } else if (fill) {
            if (size > 0) result = new int[size];
        }
        return result;
    }

    static boolean storeIntArray(int id, int[] data, GameCanvas canvas) {
        byte[] bytes = new byte[data.length << 2];
        byte[] temp = null;
        for (int i = 0; i < data.length; i++) {
            // temp is created on the first pass and then refilled in place, so only one 4-byte
            // scratch buffer is allocated.
            temp = longToBytes(data[i], 4, temp);
            System.arraycopy(temp, 0, bytes, i * 4, 4);
        }
        return canvas.saveBytes(id, bytes);
    }

    static boolean storeBytes(int id, byte[] data, GameCanvas canvas) {
        return canvas.saveBytes(id, data);
    }

    public static byte[] readBytes(int id, GameBase canvas) {
        return ((GameCanvas)canvas).loadBytes(id);
    }

    /**
     * wrapText reads breakPoints.length, so this must run before the first wrap.
     */
    public static void initLineBreaks() {
        breakPoints = new int[40];
    }

    // Each entry packs the line start in the high 16 bits and the line end in the low 16 bits.
    private static int wrapLines(int[] breaks, String text, int maxWidth, GameCanvas canvas) {
        int lines = 0;
        int width = 0;
        int len = text.length();
        int lineStart = 0;
        int lastSymbol = -1;
        int at = -1;
        int firstDot = -1;
        char ch = 0;
        int lastSpace = -1;
        int spaceLen = 0;

        breaks[0] = 0;
        int i = 0;

        // Leading spaces of the whole text are skipped, so the first line starts at the first
        // non-space.
        while (lineStart < len && text.charAt(lineStart) == ' ') {
            lineStart++;
        }

        while (i < len) {
            int skipSpaces = 1;
            ch = text.charAt(i);
            int lineBreak = 0;

            // Besides letters and digits, the scan remembers the first '.', the last '@' and the
            // last other symbol on the current line as fallback break points.
            if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9')) {
                switch (ch) {
                case '.':
                    if (firstDot < 0) {
                        firstDot = i;
                    }
                    break;
                case '@':
                    at = i;
                    break;
                default:
                    lastSymbol = i;
                    break;
                }
            }

            // lastSpace and spaceLen describe the latest run of consecutive spaces, so a break
            // there drops the whole run.
            if (ch == ' ') {
                if (lastSpace != -1 && lastSpace + spaceLen == i) {
                    spaceLen++;
                } else {
                    lastSpace = i;
                    spaceLen = 1;
                }
            }

            if (ch == '\n') lineBreak = 1;

            // width excludes ch, so the line breaks as soon as adding ch would pass maxWidth.
            if (width + canvas.charWidth(ch) > maxWidth) lineBreak = 1;

            if (lineBreak != 0) {
                // A newline ends the line just before itself and the next line starts right after
                // it, keeping any leading spaces.
                if (ch == '\n') {
                    skipSpaces = 0;
                    breaks[lines] = ((lineStart & 65535) << 16) | (i & 65535);
                    lineStart = i + 1;
                } else {
                    // Break choice for an overlong line, in order: at the latest space run, before
                    // the '@' so it opens the next line, just after the first '.', just after the
                    // last other symbol, or else right at the overflowing character. With
                    // lineStart 0 and spaces only at 5 and 6, the line covers 0 to 5 and the next
                    // starts at 7.
                    if (lastSpace != -1 && lastSpace + spaceLen > lineStart) {
                        breaks[lines] = ((lineStart & 65535) << 16) | (lastSpace & 65535);
                        lineStart = lastSpace + spaceLen;
                    } else if (at > lineStart) {
                        breaks[lines] = ((lineStart & 65535) << 16) | (at & 65535);
                        lineStart = at;
                    } else if (firstDot > lineStart) {
                        if (firstDot != i) firstDot++;
                        breaks[lines] = ((lineStart & 65535) << 16) | (firstDot & 65535);
                        lineStart = firstDot;
                    } else if (lastSymbol > lineStart) {
                        if (lastSymbol != i) lastSymbol++;
                        breaks[lines] = ((lineStart & 65535) << 16) | (lastSymbol & 65535);
                        lineStart = lastSymbol;
                    } else {
                        breaks[lines] = ((lineStart & 65535) << 16) | (i & 65535);
                        lineStart = i;
                    }
                }

                if (skipSpaces != 0) {
                    while (lineStart < len && text.charAt(lineStart) == ' ') {
                        lineStart++;
                    }
                }

                lines++;
                width = 0;
                // Scanning restarts at the new line start, so characters after the break point are
                // measured again on the next line; i does not advance in this pass.
                i = lineStart;
                lastSpace = -1;
                lastSymbol = -1;
                at = -1;
                firstDot = -1;
                if (i < len) ch = text.charAt(i);
            }

            if (lineBreak != 1) {
                // Characters below code 20 add no width.
                if (ch >= 20) width += canvas.charWidth(ch);
                i++;
                int unused = 0;
            }
        }

        // The unfinished tail becomes the last line; empty or all-space text yields zero lines.
        if (lineStart != len) {
            // Start 5 and end 12 pack as 5 << 16 | 12, which is 327692.
            breaks[lines] = ((lineStart & 65535) << 16) | (len & 65535);
            lines++;
        }

        return lines;
    }

    private static String[] splitByRanges(String text, int[] ranges, int count) {
        // Zero lines, as for empty or all-space text, returns the text itself as one line.
        if (ranges == null || count <= 0) return new String[] {text};
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = text.substring((ranges[i] >> 16) & 65535, ranges[i] & 65535);
        }
        return result;
    }

    static final String[] wrapText(GameCanvas canvas, String text, Sprite[] font, int maxWidth) {
        canvas.setFont(font);
        // Each line holds at least one character, so the text's length bounds the line count.
        if (breakPoints.length < text.length()) breakPoints = new int[text.length()];
        int lines = wrapLines(breakPoints, text, maxWidth, canvas);
        return fixOrphanChars(splitByRanges(text, breakPoints, lines));
    }

    private static final String[] fixOrphanChars(String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A lone non-alphanumeric character on a later line pulls the previous line's tail
            // with it: {"hello world", "!"} becomes {"hello", " world!"}. If the previous line
            // holds only letters and digits, nothing moves.
            if (i > 0 && line.length() == 1 && !isWordChar(line.charAt(0))) {
                String prev = lines[i-1];
                for (int j = prev.length()-1; j >= 0; j--) {
                    if (!isWordChar(prev.charAt(j))) {
                        String head = prev.substring(0, j);
                        String tail = new StringBuffer().append(prev.substring(j, prev.length())).append(line).toString();
                        lines[i-1] = head;
                        lines[i] = tail;
                        break;
                    }
                }
            }
        }
        return lines;
    }

    public static boolean isWordChar(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9');
    }

    public static final int clamp(int min, int val, int max) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }

    public static final void initCache(int size) {
        cacheSize = (byte)size;
        keys = new int[size];
        values = new Object[size];
        markedUnused = new boolean[size];
        resetCache();
    }

    private static final void resetCache() {
        // Walks only the first cacheSize slots, marking each free with key -1.
        for (int i = (cacheSize & 255) - 1; i > -1; i--) {
            values[i] = null;
            keys[i] = -1;
            markedUnused[i] = false;
        }
        missCount = 0;
        loadCount = 0;
    }

    public static final void putEntry(int slot, int resourceKey) {
        // Slots at or past cacheSize are ignored. A new key for the slot counts one miss. A slot
        // marked unused with the same key is revived with its loaded value kept; with a different
        // key its value is dropped so loadNext loads it again.
        if (slot < (cacheSize & 255)) {
            boolean wasUnused = markedUnused[slot];
            markedUnused[slot] = false;
            if (keys[slot] != resourceKey) missCount++;
            if (wasUnused) {
                if (keys[slot] == resourceKey) return;
                values[slot] = null;
            }
            keys[slot] = resourceKey;
        }
    }

    public static final void resetCounters() {
        missCount = 0;
        loadCount = 0;
        gcAttempts = 0;
    }

    public static final boolean loadNext(GameCanvas canvas) {
        // Loads one pending slot, one with a key but no value, per call; when none is pending, the
        // first such call runs System.gc once and returns false, and later calls return true until
        // resetCounters clears gcAttempts.
        int idx = -1;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != -1 && values[i] == null) {
                loadCount++;
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            markedUnused[idx] = false;
            values[idx] = canvas.getSprites(keys[idx]);
        } else if (gcAttempts < 1) {
            gcAttempts++;
            System.gc();
        } else {
            return true;
        }
        return false;
    }

    public static final void releaseUnused() {
        // Frees every slot marked unused, clearing its key and value, and clears all marks.
        for (int i = 0; i < markedUnused.length; i++) {
            if (markedUnused[i]) {
                values[i] = null;
                keys[i] = -1;
            }
            markedUnused[i] = false;
        }
    }

    public static final boolean hasValue(int idx) {
        // A marked slot reports no value even while its sprites are still held.
        if (markedUnused[idx]) return false;
        if (values[idx] != null) return true;
        return false;
    }

    public static final Sprite[] getFrames(int idx) {
        return (Sprite[])values[idx];
    }

    public static void markUnused(int idx) {
        // A slot without a key drops its value at once; a keyed slot is only marked, so
        // releaseUnused frees it later unless putEntry with the same key revives it first.
        if (keys[idx] == -1) {
            values[idx] = null;
            return;
        }
        if (!markedUnused[idx]) markedUnused[idx] = true;
    }

    public static void clearAll() {
        resetCache();
        System.gc();
    }

    public static int getTotalCount() {
        return missCount + reserved + 1;
    }

    public static int getLoadedCount() {
        // Counts the single gc step from loadNext alongside each load.
        return loadCount + gcAttempts;
    }

    // Reads the PNG width, the big-endian int after the "IHDR" tag, or the height four bytes on when wantWidth is false.
    public static int readPngDimension(byte[] data, int offset, int dataLen, boolean wantWidth) {
        int result = -1;
        int extra = 0;
        if (!wantWidth) extra = 4;
        int i = offset;
        // The scan stops 12 bytes before the end of the given range, and returns -1 if the tag is
        // not found or the bytes it needs run past data.
        while (i < dataLen + offset - 12) {
            if (i + 3 >= data.length) return -1;
            if (data[i + 0] != 73) {
                i++;
                continue;
            } else if (data[i + 1] != 72) {
                i++;
                continue;
            } else if (data[i + 2] != 68) {
                i++;
                continue;
            } else if (data[i + 3] != 82) {
                i++;
                continue;
            }
            if (i + 7 + extra >= data.length) return -1;
            // Assembles four bytes big-endian, each masked to its own byte: 0, 0, 1, 0 gives 256.
            result = ((data[i + 4 + extra] << 24) & ~16777215) + ((data[i + 5 + extra] << 16) & 16711680) + ((data[i + 6 + extra] << 8) & 65280) + ((data[i + 7 + extra] << 0) & 255);
            break;
        }
        return result;
    }
}
