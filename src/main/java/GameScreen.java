/*
 * Keeps score and draws a game's status display. paint and setTimeScale only forward command codes
 * 504 and 509 to handleCommand. advanceClock adds points to value 2 of soundPlayer, raises the
 * high score and grants extra counts each time a points threshold is crossed. The draw helpers
 * render the score header, the lives and stage counters, the logo and the centred level labels.
 * All text goes through one shared buffer via resetBuffer, so each string is drawn before the
 * buffer is refilled. soundPlayer must be set before advanceClock or drawClock runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    private short[] primaryShorts;
    private short[] secondaryShorts;
    private short[] extraShorts;
    private byte[][] byteGrid;
    private short[][] shortGrid;
    private short[][] secondShortGrid;
    private int[][] intGrid;
    /**
     * Shared scratch text for every label; resetBuffer empties it before each reuse.
     */
    private final StringBuffer playerBuffer = new StringBuffer(15);
    private GameObject rightArrowMenu;
    private int viewWidth = 128;
    private int iconX;
    private int iconY;
    private int livesColonX;
    private int livesColonY;
    private int livesX;
    private int livesY;
    private int stageLabelX;
    private int stageLabelY;
    private int stageColonX;
    private int stageColonY;
    private int stageX;
    private int stageY;
    private int logoTop;
    private boolean clockStarted = false;
    GameObject soundPlayer = null;

    public final void paint(Graphics graphics) {
        handleCommand(graphics, 504, -1);
    }

    public final void setTimeScale(int i) {
        handleCommand(null, 509, i);
    }

    /**
     * Compares quotients of the old and new totals, so a jump over several thresholds grants all
     * of them. Example: 39000 plus 2000 gives 41000; 41000/40000 is 1 against 0, so value 3 gains
     * 1 and sound 10 plays twice in place of soundId; 41000/5000 is 8 against 7, so rightArrowMenu
     * gains 1 and clockStarted is set.
     */
    private void advanceClock(int points, int mode, int bonusPoints, int bonusMode, int extraPoints, byte soundId) {
        int minute = this.soundPlayer.getValue(2);
        int oldLifeSteps = minute / 40000;
        int oldBonusSteps = minute / 5000;
        this.soundPlayer.addValue(2, points);
        if (this.soundPlayer.getValue(2) > Game.getHighScore()) {
            Game.setHighScore(this.soundPlayer.getValue(2));
        }
        int timeBonus = this.soundPlayer.getValue(2) / 40000;
        int newBonusSteps = this.soundPlayer.getValue(2) / 5000;
        // each 40000 points passed adds to value 3
        if (timeBonus != oldLifeSteps) {
            // The compound assignment turns timeBonus into the number of 40000 steps crossed
            // before adding it.
            this.soundPlayer.addValue(3, timeBonus -= oldLifeSteps);
            Game.playSound((byte) 10);
            Game.playSound((byte) 10);
        } else {
            Game.playSound(soundId);
        }
        if (newBonusSteps != oldBonusSteps) {
            newBonusSteps -= oldBonusSteps;
            this.rightArrowMenu.addCount(newBonusSteps);
            this.clockStarted = true;
        }
        // Mode 0 adds a type-9 score popup and mode 1 a type-10 bonus popup showing points; the
        // next three arguments are the popup's time, x and y. Mode -1 adds none.
        switch (mode) {
            case -1: {
                break;
            }
            case 0: {
                this.addObject(bonusPoints, bonusMode, extraPoints, 0, points, (byte) 9);
                break;
            }
            case 1: {
                this.addObject(bonusPoints, bonusMode, extraPoints, 0, points, (byte) 10);
            }
        }
    }

    /**
     * The labels are at x+14 and x+69, and each counter is 15 pixels to the right of its label.
     */
    private final void drawHeader(Graphics graphics, int x, int score, int topScore) {
        Game.drawText(graphics, this.resetBuffer().append('1').append('U').append('P'), x + 14, 0, 1);
        this.drawCounter(graphics, score, x + 29, 0);
        Game.drawText(graphics, this.resetBuffer().append('T').append('O').append('P'), x + 69, 0, 0);
        this.drawCounter(graphics, topScore, x + 84, 2);
    }

    /**
     * Detail levels add up: 0 draws the icon, 1 adds the lives count and 3 adds the stage. Level 2
     * draws the same as level 1. The icon position is shifted left by 8 after adding the offset,
     * so iconX 10 with dx 2 gives 3072.
     */
    private void drawClock(Graphics graphics, int detail, int dx, int dy) {
        if (detail >= 0) {
            SpriteSheet.drawFrame(graphics, 4, this.iconX + dx << 8, this.iconY + dy << 8);
        }
        if (detail >= 1) {
            Game.drawText(graphics, this.resetBuffer().append(':'), this.livesColonX + dx, this.livesColonY + dy, 1);
            // Lives always show two digits: 7 becomes "07" and anything over 99 is capped at "99".
            if (this.soundPlayer.getValue(3) < 10) {
                this.resetBuffer().append('0').append(this.soundPlayer.getValue(3));
            } else if (this.soundPlayer.getValue(3) > 99) {
                this.resetBuffer().append('9').append('9');
            } else {
                this.resetBuffer().append(this.soundPlayer.getValue(3));
            }
            Game.drawText(graphics, this.playerBuffer, this.livesX + dx, this.livesY + dy, 1);
        }
        if (detail >= 3) {
            Game.drawText(graphics, this.resetBuffer().append(Game.getText(114)), this.stageLabelX + dx, this.stageLabelY + dy, 2);
            Game.drawText(graphics, this.resetBuffer().append(':'), this.stageColonX + dx, this.stageColonY + dy, 2);
            // The stage is shown counting from one with two digits: value 4 shows "05" and value 9
            // shows "10".
            if (this.soundPlayer.getValue(1) < 9) {
                this.resetBuffer().append('0').append(this.soundPlayer.getValue(1) + 1);
            } else {
                this.resetBuffer().append(this.soundPlayer.getValue(1) + 1);
            }
            Game.drawText(graphics, this.playerBuffer, this.stageX + dx, this.stageY + dy, 2);
        }
    }

    private StringBuffer resetBuffer() {
        // StringBuffer.delete clamps the end to the current length, so this clears any content up
        // to the 15-character capacity.
        return this.playerBuffer.delete(0, 15);
    }

    private void drawLogo(Graphics graphics, int x, int y, int fineY) {
        // The logo's vertical value packs logoTop into the upper bits and fineY into the low 8
        // bits.
        Game.drawImage(graphics, Game.getImage(1), x, y, (this.logoTop << 8) + fineY, 19, 14);
    }

    /**
     * Reveals the labels in stages: the title appears once progress exceeds threshold, and the
     * stage line once it exceeds threshold+2. Each line is centred as (viewWidth - width) >> 1, so
     * a 60-pixel text in 128 starts at 34.
     */
    private void drawLevelLabels(Graphics graphics, int progress, int threshold, int stage) {
        String string = Game.getText(107);
        GameObject titleFont = Game.getFontObject(7);
        GameObject labelFont = Game.getFontObject(7);
        int stageWidth = Game.getFontRenderer().stringWidth(string, labelFont);
        int titleX = this.viewWidth - stageWidth >> 1;
        int labelY = this.logoTop + 49 - 4;
        if (progress > threshold) {
            Game.drawString(graphics, string, titleFont, titleX, labelY);
        }
        String stageText = new StringBuffer().append(Game.getText(105)).append(": ").append(stage + 1).toString();
        int textWidth = Game.getFontRenderer().stringWidth(stageText, labelFont);
        int textX = this.viewWidth - textWidth >> 1;
        // The stage line sits 14 pixels below the title, which is at logoTop+45.
        labelY += 14;
        if (progress > threshold + 2) {
            Game.drawString(graphics, stageText, labelFont, textX, labelY);
        }
    }
}
