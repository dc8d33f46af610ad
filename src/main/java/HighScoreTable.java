/**
 * The high-score table: the five best finished games, best first, kept in RMS record 1. A row has
 * five fields: 0 the score, 1 and 2 the game's stats 0 and 1 (the stage reached, shown in arcade
 * mode, and the level reached, shown in classic mode, each plus one), 3 and 4 its easy and arcade
 * settings, 1 or 0. The best score is the HUD's top score.
 */
final class HighScoreTable {
    private static final int RECORD = 1, ROWS = 5, FIELDS = 5;

    private static GameCanvas host;
    private static int[] rows;
    private static int best;

    static void prepare(GameCanvas view) {
        host = view;
        reset();
    }

    static void open() {
        rows = TextCache.loadIntArray(RECORD, 0, false, host);
        if (rows == null)
            rows = new int[0];
    }

    static int size() {
        return rows.length / FIELDS;
    }

    static int get(int row, int field) {
        return rows[row * FIELDS + field];
    }

    static void close() {
        rows = null;
    }

    static int getBest() {
        return best;
    }

    static void setBest(int score) {
        best = score;
    }

    /** The best score goes back to the table's first score, or 0 while the table is empty. */
    static void reset() {
        open();
        best = size() > 0 ? get(0, 0) : 0;
        close();
    }

    static void begin() {
        open();
    }

    /** Puts a finished game in at its place by score, after equal scores; a sixth row falls out. */
    static void insertScore(int score, int stage, int level, boolean easy, boolean arcade) {
        int count = size();
        int row = 0;

        while (row < count && get(row, 0) >= score)
            row++;
        if (row == ROWS)
            return;

        int[] table = new int[(count < ROWS ? count + 1 : ROWS) * FIELDS];

        System.arraycopy(rows, 0, table, 0, row * FIELDS);
        System.arraycopy(rows, row * FIELDS, table, (row + 1) * FIELDS, table.length - (row + 1) * FIELDS);
        table[row * FIELDS] = score;
        table[row * FIELDS + 1] = stage;
        table[row * FIELDS + 2] = level;
        table[row * FIELDS + 3] = easy ? 1 : 0;
        table[row * FIELDS + 4] = arcade ? 1 : 0;
        rows = table;
    }

    /** Writes the table back to its record. */
    static void end() {
        TextCache.storeIntArray(RECORD, rows, host);
        close();
    }
}
