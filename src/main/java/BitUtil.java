final class BitUtil {
    /** The language the options page shows before it is confirmed as Selection.currentLanguage. */
    static int pendingLanguage;

    /**
     * Packs one menu node from six fields starting at off: text id (bits 0-7), kind (bits 26 and
     * up), argument (bits 8-15, -1 gives 255), group start (0x800000 when non-zero), group end
     * (0x400000 when non-zero) and text page (bits 16-19). A non-zero shown sets 0x1000000.
     */
    static int pack(int[] fields, int off, int shown) {
        int node = (fields[off] & 0xFF) | (fields[off + 1] << 26) | ((fields[off + 2] & 0xFF) << 8) | ((fields[off + 5] & 0xF) << 16);
        if (fields[off + 3] != 0) node |= 0x800000;
        if (fields[off + 4] != 0) node |= 0x400000;
        if (shown != 0) node |= 0x1000000;
        return node;
    }
}
