/*
 * Drives the whole game through GameDriver, as a player would: keys go in, then the tests wait on
 * the view's state, the menu's selected text id and the saved settings. Each test clears the
 * record stores and starts a fresh MIDlet, optionally with descriptor lines. The states, as the
 * tests' steps show, are 13 for the language picker, 4 for the sound question, 1 for the main
 * menu, 2 for play, 3 for the pause menu and 8 for a yes/no confirm. A second GameDriver in the
 * same test, with no clear in between, checks what was stored.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

/** The front-end jobs, used as a player uses them: keys in, screen state and settings out. */
class FrontEndTest {
    /**
     * key() maps these game actions to the canvas's key codes.
     */
    private static final int DOWN = Canvas.DOWN, FIRE = Canvas.FIRE, RIGHT = Canvas.RIGHT;
    // As readAppProperties sets it from the descriptor's more-games key, before any menu is built.
    private static final String MORE_GAMES = "http://127.0.0.1/more";

    @Test
    void firstRunAsksLanguageAndSoundAndARestartKeepsTheLanguage() {
        // With no stored language, the first start shows the picker.
        GameDriver.clearStore();
        try (GameDriver game = new GameDriver()) {
            game.until(() -> game.state() == 13);
            MenuScreen picker = (MenuScreen) GameDriver.get(game.view, "dialogScreen");
            assertEquals("=>  English  <=", GameDriver.lines(picker)[0]);
            game.press(game.key(DOWN), game.key(DOWN));
            assertEquals("=>  Deutsch  <=", GameDriver.lines(picker)[2]);
            game.press(game.key(FIRE));
            game.until(() -> game.state() == 4);
            // The sound question is already in German, so the picked language takes effect before
            // it appears.
            assertEquals("Ton einschalten?", GameDriver.lines((MenuScreen) GameDriver.get(game.view, "dialogScreen"))[0]);
            // On confirms, LEFT_SOFT answers yes and RIGHT_SOFT answers no.
            game.press(GameDriver.LEFT_SOFT); // yes
            game.until(() -> game.state() == 1);
            assertTrue(game.savedSettings().isSoundOn());
        }
        try (GameDriver game = new GameDriver()) {
            game.until(() -> game.state() == 4); // no picker: the language is stored
            // close() reset the language to 0, so this 2 was read back from the store.
            assertEquals(2, Selection.currentLanguage);
            game.press(GameDriver.RIGHT_SOFT); // no
            game.until(() -> game.state() == 1);
            assertFalse(game.savedSettings().isSoundOn());
        }
    }

    @Test
    void mainMenuOffersTheDescriptorsExtrasAndEntersAndLeavesSubMenus() {
        GameDriver.clearStore();
        try (GameDriver game = new GameDriver()) {
            game.toMenu();
            // Text ids of the main menu's entries; with no comic URL and no more-games URL,
            // entries 3 and 5 are missing.
            assertEquals(List.of(21, 2, 4, 22, 14, 6), game.entries());
            game.press(game.key(FIRE)); // play
            // FIRE on play opens group 8 with item 7 marked; RIGHT_SOFT returns to group 0 with
            // the cursor back on play.
            assertEquals(8, game.menuScreen().getCurrentGroup());
            assertEquals(7, game.menuScreen().getSelectedItem());
            game.press(GameDriver.RIGHT_SOFT);
            assertEquals(0, game.menuScreen().getCurrentGroup());
            assertEquals(21, game.menuScreen().getSelectedItem());
        }
        try (GameDriver game = new GameDriver("Comic-URL: http://127.0.0.1/c?")) {
            // The URL is set before toMenu builds the menu, so the extra entry appears.
            game.view.moreGamesUrl = MORE_GAMES;
            game.toMenu();
            assertEquals(List.of(21, 2, 3, 4, 22, 14, 5, 6), game.entries());
        }
    }

    @Test
    void suspendDuringPlayResumesInThePauseMenu() {
        GameDriver.clearStore();
        try (GameDriver game = new GameDriver()) {
            game.toMenu();
            // pauseApp then startApp acts as a host suspend and resume; sizeChanged and two frames
            // let the view repaint.
            game.midlet.pauseApp();
            game.midlet.startApp();
            game.view.sizeChanged(176, 208);
            game.frames(2);
            assertEquals(3, game.menuScreen().getScreenMode()); // the menu stays

            play(game);
            game.midlet.pauseApp();
            game.midlet.startApp();
            // A suspend during play comes back as state 3 in screen mode 6, the pause menu.
            game.until(() -> game.state() == 3 && game.menuScreen().getScreenMode() == 6);
        }
    }

    /** From the main menu into play. */
    private static void play(GameDriver game) {
        // The first FIRE opens the play group and the second picks Start, item 7.
        game.press(game.key(FIRE), game.key(FIRE)); // play, start
        game.until(() -> game.state() == 2);
    }

    /** From play to the pause menu. */
    private static void pause(GameDriver game) {
        game.until(() -> {
            // The press repeats on every poll until the pause menu shows.
            game.press(GameDriver.RIGHT_SOFT);
            return game.state() == 3 && game.menuScreen().getScreenMode() == 6;
        });
    }

    @Test
    void pauseMenuContinuesAndQuitsAfterTheConfirm() {
        GameDriver.clearStore();
        try (GameDriver game = new GameDriver()) {
            game.toMenu();
            play(game);
            pause(game);
            // The pause menu holds continue, options, help and quit.
            assertEquals(List.of(39, 2, 22, 52), game.entries());
            game.press(game.key(FIRE)); // continue
            game.until(() -> game.state() == 2);

            pause(game);
            game.select(2);
            // Options in the pause menu lack the language entry 36 that the main menu's options
            // list has.
            assertEquals(List.of(12, 35), game.entries());
            game.press(GameDriver.RIGHT_SOFT);
            game.select(22);
            assertEquals(6, game.menuScreen().getCurrentGroup());
            game.press(GameDriver.RIGHT_SOFT);
            game.select(52);
            assertEquals(8, game.state()); // "Quit this game?"
            game.press(GameDriver.RIGHT_SOFT); // no
            assertEquals(3, game.state());
            game.select(52);
            game.press(GameDriver.LEFT_SOFT); // yes
            game.until(() -> game.state() == 1);
            // Quitting after the yes has recorded the game in the score table.
            HighScoreTable.open();
            assertEquals(1, HighScoreTable.size()); // the game is recorded
            HighScoreTable.close();
        }
    }

    @Test
    void optionsAndShortcutKeysAreSavedAndAWarningTellsWhenTheyCannotBe() throws Exception {
        GameDriver.clearStore();
        try (GameDriver game = new GameDriver()) {
            game.toMenu();
            game.select(2);
            assertEquals(List.of(12, 35, 36), game.entries());
            // Each FIRE toggles its option and saves it at once, so savedSettings reflects the
            // toggle right away.
            game.press(game.key(FIRE)); // sound off
            assertFalse(game.savedSettings().isSoundOn());
            game.press(game.key(DOWN), game.key(FIRE)); // vibration on
            assertTrue(game.savedSettings().isVibrationOn());
            // RIGHT on the language entry picks French, and RIGHT_SOFT backs out, which reloads
            // the menu into mode 3.
            game.press(game.key(DOWN), game.key(RIGHT), GameDriver.RIGHT_SOFT); // French, back
            game.until(() -> game.state() == 1 && game.menuScreen().getScreenMode() == 3); // reloaded
            assertEquals(1, Selection.currentLanguage);
            // '*' toggles sound and '#' toggles vibration from the menu.
            game.press('*');
            assertTrue(game.savedSettings().isSoundOn());
            Thread.sleep(300); // the shortcut keys take one toggle in 250 ms
            game.press('#');
            assertFalse(game.savedSettings().isVibrationOn());
        }
        // A restart without a clear restores the language and both toggles.
        try (GameDriver game = new GameDriver()) {
            game.until(() -> game.state() == 4);
            assertEquals(1, Selection.currentLanguage);
            assertTrue(game.savedSettings().isSoundOn());
            assertFalse(game.savedSettings().isVibrationOn());
        }

        // record 1 of the settings' store gone: nothing can be read or written there
        RecordStore store = RecordStore.openRecordStore("r0", true);
        // Record ids in RMS are not reused, so adding then deleting leaves record 1 missing for
        // good.
        store.addRecord(new byte[1], 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        try (GameDriver game = new GameDriver()) {
            game.toMenu();
            // A failed save is reported through the view's two message lines.
            assertEquals("SAVE ERROR", GameDriver.get(game.view, "messageTop"));
            assertEquals("DATA NOT SAVED", GameDriver.get(game.view, "messageBottom"));
        }
    }

    @Test
    void highScorePageListsTheFinishedGamesBestFirst() {
        GameDriver.clearStore();
        // Scores are inserted only between begin and end, with a fresh host for prepare.
        HighScoreTable.prepare(TestHost.create()); // two finished games, as the game records them
        HighScoreTable.begin();
        HighScoreTable.insertScore(300, 1, 2, false, false);
        HighScoreTable.insertScore(900, 4, 0, true, true);
        HighScoreTable.insertScore(1200000, 0, 0, false, false);
        HighScoreTable.end();
        try (GameDriver game = new GameDriver()) {
            game.toMenu();
            game.select(4);
            // a score over a million goes in the wider column, marked by '%'
            assertArrayEquals(new String[] {"1:%1200000#Lv.1", "Normal|Classic", "2:|900#St.5", "Easy|Arcade",
                "3:|300#Lv.3", "Normal|Classic"}, GameDriver.lines(game.menuScreen()));
        }
    }

    @Test
    void helpAndAboutShowTheirTextsAndTheVersionLines() {
        GameDriver.clearStore();
        // The two descriptor values should appear on the about page.
        try (GameDriver game = new GameDriver("MIDlet-Version: 1.2.3", "Internal-Version: 77")) {
            game.toMenu();
            game.select(22);
            game.press(game.key(FIRE)); // how to play
            // Joined by single spaces, the wrapped lines must give back string 41 exactly.
            assertEquals(SoundPlayer.getString(41), String.join(" ", GameDriver.lines(game.menuScreen())));
            // The first RIGHT_SOFT leaves the text and the second leaves the help group.
            game.press(GameDriver.RIGHT_SOFT, GameDriver.RIGHT_SOFT);
            game.select(14);
            assertArrayEquals(new String[] {"A simple arcade game.", "Version: 1.2.3", "Internal version: 77"},
                GameDriver.lines(game.menuScreen()));
        }
    }

    @Test
    void moreGamesAsksThenHandsTheUrlToThePlatformAndCloses() {
        List<String> requests = new ArrayList<>();
        // The emulator reports a platform request as a message, which this listener collects.
        Message.addListener((level, title, text, e) -> requests.add(text));
        GameDriver.clearStore();
        try (GameDriver game = new GameDriver()) {
            game.view.moreGamesUrl = MORE_GAMES;
            game.toMenu();
            game.select(5);
            assertEquals(8, game.state()); // "Visit more games?"
            game.press(GameDriver.RIGHT_SOFT); // no
            assertEquals(1, game.state());
            game.select(5);
            game.press(GameDriver.LEFT_SOFT); // yes
            // The loop ends first, and the URL message can arrive later, so the test waits for it.
            assertFalse(game.running());
            game.until(() -> requests.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1/more"));
        }
    }

    @Test
    void exitAsksFirst() {
        GameDriver.clearStore();
        try (GameDriver game = new GameDriver()) {
            game.toMenu();
            game.select(6);
            assertEquals(8, game.state()); // "Exit the game?"
            game.press(GameDriver.RIGHT_SOFT); // no
            assertEquals(1, game.state());
            game.press(GameDriver.RIGHT_SOFT); // back on the main menu asks too
            assertEquals(8, game.state());
            game.press(GameDriver.LEFT_SOFT); // yes
            assertFalse(game.running());
        }
    }

    @Test
    void cheatSequencesWorkInTheMenuAndThePauseMenu() {
        GameDriver.clearStore();
        // This descriptor line turns the cheat sequences on.
        try (GameDriver game = new GameDriver("PP-Cheats-Enabled: 1")) {
            game.toMenu();
            // The same four digits toggle cheatFlags between 1 and 0 and report ON or OFF.
            game.press('4', '1', '1', '9'); // "Extra Info"
            assertEquals(1, game.view.cheatFlags);
            assertEquals("ON", GameDriver.get(game.view, "messageBottom"));
            game.press('4', '1', '1', '9');
            assertEquals(0, game.view.cheatFlags);
            assertEquals("OFF", GameDriver.get(game.view, "messageBottom"));

            play(game);
            pause(game);
            CounterArray stats = ((CutsceneCanvas) GameDriver.get(game.view, "scene")).statsTable;
            // Value 3 of the stats table is the lives count.
            int lives = stats.getValue(3);
            game.press('2', '9', '1'); // "Add 10 Lives"
            assertEquals(lives + 10, stats.getValue(3));
        }
    }
}
