/*
 * Checks that finished games go into the score table best first, capped at five rows, and that a
 * reload through prepare gives back the same rows and best score. finish() wraps a single insert
 * in begin and end.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HighScoreTableTest {
    private final TestHost host = TestHost.create();

    private static void finish(int score, boolean dirty) {
        HighScoreTable.begin();
        HighScoreTable.insertScore(score, 2, 4, dirty, true);
        HighScoreTable.end();
    }

    @Test
    void finishedGamesAreReadBackBestFirstAlsoAfterAReload() {
        // An empty record 1 means prepare starts with no scores, so the best is 0.
        host.saveBytes(1, new byte[0]);
        HighScoreTable.prepare(host);
        assertEquals(0, HighScoreTable.getBest());

        int[] scores = {300, 900, 100, 500, 700, 200};
        // Of six games, the table keeps five, so 100 is dropped.
        for (int score : scores)
            finish(score, score == 900);

        for (int pass = 0; pass < 2; pass++) {
            HighScoreTable.open();
            assertEquals(5, HighScoreTable.size());
            int[] best = {900, 700, 500, 300, 200};
            for (int r = 0; r < 5; r++)
                assertEquals(best[r], HighScoreTable.get(r, 0));
            assertEquals(2, HighScoreTable.get(0, 1));
            assertEquals(4, HighScoreTable.get(0, 2));
            // Column 3 is 1 only for the game inserted as dirty, the 900.
            assertEquals(1, HighScoreTable.get(0, 3));
            assertEquals(0, HighScoreTable.get(1, 3));
            assertEquals(1, HighScoreTable.get(4, 4));
            HighScoreTable.close();

            // a reload: the table and the best score come from the record again
            HighScoreTable.prepare(host);
            assertEquals(900, HighScoreTable.getBest());
        }
    }
}
