import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CutsceneCanvas implements CodecTables {
    short[] frameOffsetsX;
    short[] shortTableC;
    byte[] byteTableA;
    short[] columnHeights;
    short[] enemyY;
    short[] enemyTypes;
    short[] bonusXs;
    short[] bonusYs;
    short[] colorTableA;
    byte[] byteTableBB;
    byte[] bannerData;
    byte[] stateBytes;
    byte[] byteTableV;
    byte[][] byteGridB;
    byte[][] byteGridC;
    byte[][] byteGridD;
    short[][] gridD;
    private final StringBuffer textBuffer;
    private FlagTracker listener;
    private PageBuffer gameState;
    private StoredArray settings;
    private Image backgroundImage;
    private boolean assetsLoaded;
    private int screenWidth;
    private int screenHeight;
    private int actionCounter;
    private int baseY;
    private int originX;
    private int originY;
    CounterArray statsTable;
    private int jumpTimer;
    private int fallTimer;
    private int jumpTimerOut;
    private int fallTimerOut;
    private boolean keyUpHeld;
    private boolean keyDownHeld;
    private boolean keyLeftHeld;
    private boolean keyRightHeld;
    private Sprite2 player;
    private Sprite2 bird;
    private Sprite2 carSprite;
    private Sprite2 pickupA;
    private Sprite2 bannerSprite;
    private int savedAction;
    public int difficulty;
    private boolean raceStarted;
    private int animStart;
    private byte[] activeFrames;
    private int fallStartX;
    private int fallStartTime;
    private int gear;
    private int nextState;
    private boolean flagI;
    private int lastTick;
    private int distance;
    private int lastBoostTime;
    private byte[][] frameSet;
    private int pendingIndex;
    private boolean chaseDisabled;
    private boolean fastForward;
    private int focusIndex;
    private int nextEventTime;
    private int spriteCount;
    private int lastTime;
    private Sprite2[] menuItems;
    private long elapsed;
    private int bonusTime;
    private int bonusScore;
    private int cameraX;
    private int cameraY;
    private int cameraZ;
    private boolean bossActive;
    private int animationStartTime;
    private Sprite2 bossTop;
    private Sprite2 bossBottom;
    private short[] eventTable;
    private int[] spriteX;
    int totalLaps;
    private int targetX;
    private int targetY;
    private GameView canvas;

    /** Per-tick event handling while the chase runs; returns the follow-up code (0 = stay). */
    private int processEvent(Graphics graphics, int event, int delta, int time) {
        int retCode = 0;

        switch (event) {

            // ── Paint ────────────────────────────────────────────────────────────
            case 504:
                drawFrame(graphics, time, true, false);
                break;

            // ── Pause ────────────────────────────────────────────────────────────
            case 506: {
                // Pending work is flushed before the pause request is posted.
                flushPending();
                ((GameCanvas) canvas).setRequest(-1);
                break;
            }

            // ── Resume ────────────────────────────────────────────────────────────
            case 507:
                // Held keys are cleared on resume, so a key released during the pause does not
                // stay held.
                keyRightHeld = false;
                keyLeftHeld = false;
                keyDownHeld = false;
                keyUpHeld = false;
                if (this.listener != null) {
                    this.listener.reset();
                }
                SoundPlayer.play(51);
                break;

            // ── Main loop ────────────────────────────────────────────────────────
            case 509:
                // This check comes first and returns 0 at once, so nothing else runs on the tick
                // the flag is seen.
                if (this.listener.hasDoneFlag(0x01800000)) {
                    canvas.setState(3, 0);
                    return 0;
                }
                processInput(time);
                advance(delta, time);
                if (frameSet != null) {
                    updateBrake(time);
                    updateFuel(time);
                }
                update(time);
                updateSpawns(time);
                drawLayer(null, 304, time, statsTable.getValue(2), ResultPainter.getIndex(), originX, originY);
                // all laps completed
                if (actionCounter >= totalLaps) {
                    gear = 1;
                    retCode = 7;
                }
                int playerIndex = findPlayerIndex();
                if (playerIndex >= 0) {
                    gear = 4;
                    retCode = 6;
                }
                if (frameSet == null) {
                    // time limit reached before all laps were done
                    if (time >= 90000 && actionCounter < totalLaps) {
                        gear = 5;
                        bonusScore = 0;
                        bonusTime = 90000;
                        retCode = 7;
                    }
                } else {
                    if (!chaseDisabled) {
                        for (int i = 0; i < spriteCount; i++) {
                            Sprite2 spr = menuItems[i];
                            switch (spr.state) {
                                case 4:
                                    // Bit 2 of cheatFlags turns off every failure from sprites and
                                    // the car.
                                    if (player.intersects(spr) && (canvas.cheatFlags & 2) == 0) {
                                        spr.stateTime = time;
                                        spr.state = 6;
                                        // Either way the sprite moves to state 6, so it is hit
                                        // only once. Only a state-4 sprite met by attack animation
                                        // 12 while not flipped causes no failure.
                                        if (!player.flipped && player.anim == 12) {
                                            // the player's attack facing this way lets it pass
                                        } else {
                                            gear = 3;
                                            retCode = 6;
                                        }
                                    }
                                    break;
                                case 5:
                                    if (player.intersects(spr) && (canvas.cheatFlags & 2) == 0) {
                                        spr.stateTime = time;
                                        spr.state = 6;
                                        // Here the pass needs the opposite facing: flipped with
                                        // animation 12.
                                        if (player.flipped && player.anim == 12) {
                                            // the player's attack facing this way lets it pass
                                        } else {
                                            gear = 3;
                                            retCode = 6;
                                        }
                                    }
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                    if (player.intersects(spr) && spr.anim < 3 && (canvas.cheatFlags & 2) == 0) {
                                        gear = 3;
                                        retCode = 6;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // player caught by the car; its box is widened for animations 8 and 9
                    if (!isKnockedBack() && !isDying() && !chaseDisabled) {
                        int extraRight = 0;
                        if (carSprite.anim == 8 || carSprite.anim == 9) {
                            extraRight = 16;
                        }
                        // The box is widened only for this one test and is narrowed again on both
                        // branches. It must never stay widened past the test, or every later
                        // intersects call would use the larger box.
                        carSprite.boxRight += extraRight;
                        if (player.intersects(carSprite) && (canvas.cheatFlags & 2) == 0) {
                            carSprite.boxRight -= extraRight;
                            gear = 2;
                            retCode = 6;
                        } else {
                            carSprite.boxRight -= extraRight;
                        }
                    }
                    if (!isKnockedBack() && chaseDisabled && player.intersects(carSprite)) {
                        if (isDying() && !chaseDisabled) {
                            stopBackground();
                        }
                        startKnockback();
                        updateAchievements();
                    }
                }
                updateSpeed(delta);
                break;
            default:
                break;
        }
        return retCode;
    }

    /**
     * Returns the second view timer's output, which is 0 once it has faded out.
     */
    int getCounter() {
        return fallTimerOut;
    }

    /** Fades the two view timers in or out depending on whether sprites are inside the view. */
    private void updateSpeed(int timeTick) {
        int viewHeight = SoundPlayer.getViewHeight();
        int viewX = SoundPlayer.getViewX() + originX;
        int viewY = screenHeight - viewHeight;
        int viewWidth = SoundPlayer.getViewWidth();
        // The step is scaled by the view height. For example, tick 40 with view height 64 gives 40
        // * 64 >> 8 = 10.
        int dt = timeTick * viewHeight >> 8;
        int touchBits = 0;
        // The car counts only while a chase frame set exists.
        if (frameSet != null && carSprite.isVisibleIn(true, viewX, viewY, viewWidth, viewHeight)) {
            touchBits++;
        }
        if (player.isVisibleIn(true, viewX, viewY, viewWidth, viewHeight)) {
            touchBits++;
        }
        if (menuItems != null) {
            for (int si = 0; si < spriteCount; si++) {
                if (menuItems[si].isVisibleIn(false, viewX, viewY, viewWidth, viewHeight)) {
                    touchBits++;
                }
            }
        }
        int adjDamage = touchBits;
        // the first timer always counts down
        if (0 == 0) {
            if (jumpTimer > 0) {
                jumpTimer -= dt;
                jumpTimerOut = jumpTimer;
            } else {
                jumpTimer = -1;
                jumpTimerOut = 0;
            }
        } else if (jumpTimer == -1) {
            jumpTimer = 0;
            jumpTimerOut = 0;
        } else if (jumpTimer < viewHeight) {
            jumpTimer += dt;
            jumpTimerOut = jumpTimer;
        }
        // The second timer grows while any counted sprite is inside the view and shrinks once none
        // is. Its output is what getCounter returns.
        if (adjDamage == 0) {
            if (fallTimer > 0) {
                fallTimer -= dt;
                fallTimerOut = fallTimer;
            } else {
                fallTimer = -1;
                fallTimerOut = 0;
            }
        } else if (fallTimer == -1) {
            fallTimer = 0;
            fallTimerOut = 0;
        } else if (fallTimer < viewHeight) {
            fallTimer += dt;
            fallTimerOut = fallTimer;
        }
    }

    /** Places the bird, the car and the player at the start position and clears the chase state. */
    private void resetLevel(int level) {
        // Positions are ×256 fixed point. Each findSprite call comes before the targetX/targetY
        // reads that follow it.
        findSprite(403, 0);
        bird.x = targetX << 8;
        bird.y = targetY << 8;
        bird.anim = 3;
        bird.flipped = true;
        savedAction = actionCounter;
        // The bird starts in state 1 only when actionCounter is 0. Otherwise it starts in state 2.
        if (savedAction == 0) {
            bird.state = 1;
        } else {
            bird.state = 2;
        }
        bird.stateTime = -1;
        bird.stateCounter = 0;
        // Sprite 405 is used for the car's start before the race has started and 402 after.
        if (!raceStarted) {
            findSprite(405, 0);
            this.carSprite.x = targetX << 8;
            this.carSprite.y = targetY << 8;
        } else {
            findSprite(402, 0);
            this.carSprite.x = targetX << 8;
            this.carSprite.y = targetY << 8;
        }
        this.carSprite.anim = 18;
        this.carSprite.flipped = true;
        this.carSprite.boxLeft = -24;
        // Together these give boxLeft = -28.
        this.carSprite.boxLeft -= 4;
        this.carSprite.boxTop = -7;
        this.carSprite.boxRight = -2;
        this.carSprite.boxBottom = 7;
        // player.hitRight is also cleared by this chained assignment, but it is set again to -8
        // further down.
        this.carSprite.hitLeft = player.hitRight = 0;
        this.carSprite.state = 3;
        this.carSprite.stateTime = lastTick = -1;
        this.carSprite.stateCounter = 0;
        distance = -1;
        lastBoostTime = -1;
        findSprite(401, 0);
        player.x = targetX << 8;
        player.y = targetY << 8;
        player.anim = 0;
        player.flipped = false;
        player.boxLeft = -29;
        player.boxTop = -5;
        player.boxRight = -2;
        player.boxBottom = 5;
        player.hitLeft = -20;
        player.hitTop = 2;
        player.hitRight = -8;
        player.hitBottom = 16;
        pendingIndex = -1;
        focusIndex = -1;
        resetPlayer(61, player.x, player.y, level);
        setHighSpeed(false);
        fastForward = false;
        // -1 in these fields marks "not started".
        fallStartTime = -1;
        animationStartTime = -1;
        lastTime = -1;
        cameraX = -1;
        cameraY = -1;
        cameraZ = -1;
        if (bossActive && difficulty == 3) {
            findSprite(419, 0);
            addSprite(0, targetX << 8, targetY << 8, 7, 0, 15);
        }
        nextEventTime = 5000;
        elapsed = 0L;
    }

    /** Half-width (fixed point, ×256) of an event-table object of the given type. */
    private int getTypeWidth(int type, int size) {
        // The default is 8 units. Types 210-217 and 220-221 use 10 units (2560). Types 240-243
        // take their width from the entry's size field.
        int w = 2048;
        switch (type) {
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
                w = 2560;
                break;
            case 220:
            case 221:
                w = 2560;
                break;
            case 240:
            case 241:
            case 242:
            case 243:
                w = size << 8;
                break;
            default:
                break;
        }
        return w;
    }

    /** Index of the event-table entry of type 240-243 near (x, y), or -1. */
    private int computeA(int x, int y) {
        // The event table holds four shorts per entry: x, y, size, type, with x and y in whole
        // units. The returned value is the index of the entry's first short, not an entry number.
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (word3) {
                case 0xF0:
                case 0xF1:
                case 0xF2:
                case 0xF3:
                    // dy < 768 means within 3 units vertically.
                    if (dx < getTypeWidth(word3, eventTable[i + 2]) && dy < 768) return i;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /** Index of the event-table entry of type 212, 213, 216, 217 or 221 near (x, y), or -1. */
    private int computeB(int x, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (word3) {
                case 0xD4:
                case 0xD5:
                case 0xD8:
                case 0xD9:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                case 0xDD:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /** Index of the event-table entry of type 210, 211, 214, 215 or 220 near (x, y), or -1. */
    private int computeC(int x, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int py = eventTable[i + 1] << 8;

            int dx = x - px;
            if (dx < 0) dx = -dx;
            int dy = y - py;
            if (dy < 0) dy = -dy;

            switch (word3) {
                case 0xD2:
                case 0xD3:
                case 0xD6:
                case 0xD7:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                case 0xDC:
                    if (dx < 2560 && dy < 768) return i;
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Index of the first directional event-table entry on row {@code y} that lies between
     * {@code x1} and {@code x2} in the direction its type faces, or -1.
     */
    private int findHazardAt(int x1, int x2, int y) {
        for (int i = 0; i < eventTable.length; i += 4) {
            short word3 = eventTable[i + 3];
            int px = eventTable[i + 0] << 8;
            int dy = y - (eventTable[i + 1] << 8);
            if (dy < 0) dy = -dy;

            // Only entries within 3 units of row y are tested, and x1/x2 must be in the same ×256
            // scale as px.
            if (dy < 768) {
                switch (word3) {
                    case 0xC9:
                    case 0xCB:
                    case 0xCD:
                    case 0xCF:
                    case 0xE8:
                    case 0xEA:
                        // These types match only when x1 >= px >= x2. The opposite group below
                        // needs x1 <= px <= x2.
                        if (x1 >= px && x2 <= px) return i;
                        break;
                    case 0xCA:
                    case 0xCC:
                    case 0xCE:
                    case 0xE9:
                    case 0xEB:
                        if (x1 <= px && x2 >= px) return i;
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /** Draws the fall animation started at {@code fallStartTime} at column {@code fallStartX}. */
    private void drawFallEffect(Graphics g, int timeTick) {
        // wf counts 60-per-second frames since the fall began. After 1000 ms, wf = 60, which gives
        // frames 0 over 8.
        int wf = (timeTick - fallStartTime) * 60 / 1000;
        if (fallStartTime != -1) {
            int frameIdx = -1;
            int frameIdx2 = -1;
            int extraY = 0;
            // From frame 85 on (about 1417 ms), the effect is switched off. Nothing is drawn on
            // that frame, since both indices stay -1.
            if (wf >= 85) {
                fallStartTime = -1;
            } else if (wf >= 74) {
                frameIdx2 = 8;
                extraY = -96 + (wf - 49) * 6;
            } else if (wf >= 61) {
                frameIdx = 0;
                frameIdx2 = 8;
                extraY = -96 + (wf - 49) * 6;
            } else if (wf >= 49) {
                frameIdx = 1;
                frameIdx2 = 8;
                extraY = -96 + (wf - 49) * 6;
            } else if (wf >= 37) {
                frameIdx = 1;
                frameIdx2 = 7;
                extraY = -108;
                if (wf >= 43) {
                    extraY += 4;
                }
                if (wf >= 45) {
                    extraY += 4;
                }
                if (wf >= 47) {
                    extraY += 4;
                }
            } else if (wf >= 29) {
                frameIdx = 1;
                frameIdx2 = 6;
                extraY = -108;
            } else if (wf >= 19) {
                frameIdx = 2;
                frameIdx2 = 5;
                extraY = -96;
                if (wf >= 25) {
                    extraY -= 4;
                }
            } else if (wf >= 12) {
                frameIdx = 3;
            } else if (wf >= 6) {
                frameIdx = 4;
            } else {
                frameIdx = 0;
            }
            int speed = extraY / 6;
            // bottom layer
            if (frameIdx2 != -1) {
                drawFrame1(g, frameIdx2, fallStartX, 51200);
            }
            // top layer
            if (frameIdx != -1) {
                drawFrame1(g, frameIdx, fallStartX, 51200);
            }
        }
    }

    /** Draws the whole scene; {@code playerOnTop} paints the player after the foreground. */
    private void drawFrame(Graphics graphics, int time, boolean showCar, boolean playerOnTop) {
        int frame = time * 60 / 1000;
        byte shakeY = 0;
        byte shakeX = 0;
        if (activeFrames != null) {
            int step = (time - animStart) * 60 / 1000;
            // activeFrames holds (x, y) shake pairs, one pair per frame at 60 frames per second.
            // Playback ends once the next pair would fall past the array's end.
            if (2 * step + 1 >= activeFrames.length) {
                activeFrames = null;
                baseY = 0;
            } else {
                shakeX = activeFrames[2 * step + 0];
                shakeY = activeFrames[2 * step + 1];
                // baseY follows the shake so that the marker drawn later shakes with the scene.
                baseY = shakeY;
            }
        } else {
            baseY = 0;
        }
        drawLayer(graphics, 305, 999999, shakeX, shakeY, originX, originY);
        drawLayer(graphics, 307, time, 0, playerOnTop ? 1 : 0, originX, originY);
        if (frameSet != null) {
            drawTrack(graphics);
            if (showCar) {
                carSprite.paint(graphics);
                if (carSprite.state == 81) {
                    int offsetX = 1024;
                    int offsetY = 4352;
                    if (!carSprite.flipped) {
                        offsetX = -offsetX;
                    }
                    drawEffect(graphics, 2, carSprite.x + offsetX, carSprite.y - offsetY);
                }
            }
        }
        // The player is drawn after the foreground only when playerOnTop is set. Otherwise the
        // foreground covers it.
        if (playerOnTop) {
            drawForeground(graphics);
            player.paint(graphics);
        } else {
            player.paint(graphics);
            drawForeground(graphics);
        }
        // collision boxes
        if ((canvas.cheatFlags & 1) != 0) {
            if (player.anim == 12) {
                drawAttackBounds(player, graphics);
            }
            drawBounds(player, graphics);
            drawBounds(carSprite, graphics);
            if (difficulty == 1) {
                drawBounds(bossTop, graphics);
                drawBounds(bossBottom, graphics);
            }
            drawBounds(pickupA, graphics);
            drawBounds(bannerSprite, graphics);
        }
        drawFallEffect(graphics, time);
        drawLayer(graphics, 306, frame + 999999, time, 0, originX, originY);
        if (raceStarted && findSprite(412, 0) >= 0) {
            // Since + binds tighter than <<, this is (originX + targetX) << 8 and (originY +
            // targetY + baseY) << 8, the same ×256 fixed point the sprites use.
            drawMarker(graphics, 2, originX + targetX << 8, originY + targetY + baseY << 8);
        }
        drawLayer(graphics, 309, 999999, time, playerOnTop ? 1 : 0, originX, originY);
        if (showCar) {
            drawHud(graphics);
        } else {
            drawPlainHud(graphics);
        }
        drawLayer(graphics, 308, 0, statsTable.getValue(2), ResultPainter.getIndex(), originX, originY);
    }

    /** Event handling while the player's failure is played out; returns the follow-up code. */
    private int processFailEvent(Graphics graphics, int event, int delta, int time) {
        // Failures last 7000 ms. Gears 2 and 3, and gear 4 with nothing caught, cut this to 3000
        // ms.
        int duration = 7000;
        int result = 0;
        switch (event) {
            case 504:
                activeFrames = null;
                drawFrame(graphics, time, true, true);
                break;
            case 506: {
                ((GameCanvas) canvas).setRequest(-1);
                break;
            }
            case 507:
                SoundPlayer.play(51);
                pendingIndex = -1;
                setHighSpeed(false);
                fastForward = false;
                // The start height is saved here because the gear-2 parabola is measured from it.
                this.player.baseY = this.player.y;
                setMode((byte) 14);
                Effects.vibrate(250);
                keyRightHeld = false;
                keyLeftHeld = false;
                keyDownHeld = false;
                keyUpHeld = false;
                break;
            case 509:
                switch (gear) {
                    case 2:
                        // thrown up and falling down a parabola
                        this.player.y = this.player.baseY + ((time - 500) * (time - 500) - 250000) / 70;
                        duration -= 4000;
                        // The four poses cycle every 360 ms, 90 ms each.
                        switch (time / 90 & 3) {
                            case 0:
                                this.player.anim = 14;
                                this.player.flipped = false;
                                break;
                            case 1:
                                this.player.anim = 15;
                                this.player.flipped = false;
                                break;
                            case 2:
                                this.player.anim = 15;
                                this.player.flipped = true;
                                break;
                            case 3:
                                this.player.anim = 14;
                                this.player.flipped = true;
                                break;
                            default:
                                break;
                        }
                        if (this.player.y > screenHeight << 8 && fallStartTime == -1) {
                            fallStartTime = time;
                            fallStartX = this.player.x;
                        }
                        break;
                    case 3:
                        duration -= 4000;
                        switch (time / 90 & 3) {
                            case 0:
                                this.player.anim = 14;
                                this.player.flipped = false;
                                break;
                            case 1:
                                this.player.anim = 15;
                                this.player.flipped = false;
                                break;
                            case 2:
                                this.player.anim = 15;
                                this.player.flipped = true;
                                break;
                            case 3:
                                this.player.anim = 14;
                                this.player.flipped = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4: {
                        int playerIndex = findPlayerIndex();
                        if (playerIndex >= 0) {
                            animateCatch(playerIndex, time);
                        } else {
                            duration -= 4000;
                        }
                        if (time < 2000) {
                            int spin = time / 90 & 3;
                            // Over the last 500 ms of the spin, a caught player is held in pose 3.
                            if (time > 1500 && playerIndex >= 0) {
                                spin = 3;
                            }
                            switch (spin) {
                                case 0:
                                    this.player.anim = 14;
                                    this.player.flipped = false;
                                    break;
                                case 1:
                                    this.player.anim = 15;
                                    this.player.flipped = false;
                                    break;
                                case 2:
                                    this.player.anim = 15;
                                    this.player.flipped = true;
                                    break;
                                case 3:
                                    this.player.anim = 14;
                                    this.player.flipped = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        int catchX = findCatchX();
                        // screenWidth << 7 is half the screen width in ×256 fixed point, so bird
                        // and player are placed toward the middle. The offsets 5120 and 11520 are
                        // 20 and 45 units.
                        if (catchX > screenWidth << 7) {
                            bird.flipped = true;
                            bird.x = catchX - 5120;
                            this.player.flipped = false;
                            this.player.x = catchX - 11520;
                        } else {
                            bird.flipped = false;
                            bird.x = catchX + 5120;
                            this.player.flipped = true;
                            this.player.x = catchX + 11520;
                        }
                        Sprite2 caught = this.player;
                        bird.y = 48896;
                        caught.y = 48896;
                        this.player.anim = 9;
                        // The bird alternates its animation every 256 ms. Slot 4, and every slot
                        // from 11 on, falls to the default animation 8.
                        switch (time - 2000 >> 8) {
                            case 0:
                            case 2:
                            case 5:
                            case 7:
                            case 9:
                                bird.anim = 6;
                                break;
                            case 1:
                            case 3:
                            case 6:
                            case 8:
                            case 10:
                                bird.anim = 7;
                                break;
                            default:
                                bird.anim = 8;
                                break;
                        }
                        break;
                    }
                    case 5:
                        setRunning(false);
                        break;
                    default:
                        break;
                }
                if (time > duration) {
                    result = 8;
                    flagI = false;
                    // Slot 3 of statsTable is taken as the remaining count. When it is used up,
                    // the next state is 11 if gameState is available and 13 if not.
                    if (statsTable.getValue(3) <= 0) {
                        endGame();
                        nextState = 11;
                        if (gameState.isAvailable()) {
                            nextState = 11;
                        }
                        if (!gameState.isAvailable()) {
                            nextState = 13;
                        }
                    } else {
                        // Bit 4 of cheatFlags keeps the count from dropping.
                        if ((canvas.cheatFlags & 4) == 0) {
                            statsTable.decrement(3);
                        }
                        nextState = 4;
                    }
                }
                // The flag is checked only when no result was produced this tick, so a finished
                // failure still returns 8.
                if (result == 0 && this.listener.hasDoneFlag(0x01800000)) {
                    canvas.setState(3, 0);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /** Draws the scene and, when there is no chase, the level result text. */
    private void drawGameOver(Graphics g, int timeTick) {
        drawFrame(g, timeTick, true, true);
        if (frameSet == null) {
            String levelEndText = SoundPlayer.getText(108);
            // Text 108 is shown when all laps are done and text 109 when they are not.
            if (actionCounter < totalLaps) {
                levelEndText = SoundPlayer.getText(109);
            }
            TextFont font = getFont(9);
            int lw = FontRenderer.getInstance().stringWidth(levelEndText, font);
            // (screenWidth - lw) >> 1 centres the text, because - binds tighter than >>.
            int lx = screenWidth - lw >> 1;
            int lineHeight = FontRenderer.getInstance().getHeight(font);
            int ly = 86 + (lineHeight + 2) + originY;
            drawShadowText(g, levelEndText, 9, lx, ly);

            String boostInfo;
            if (bonusScore > 0) {
                boostInfo = SoundPlayer.getText(109) + ": " + bonusScore + "(";
            } else {
                boostInfo = SoundPlayer.getText(111);
            }
            TextFont font2 = getFont(6);
            int w2 = FontRenderer.getInstance().stringWidth(boostInfo, font2);
            drawText(g, boostInfo, font2, screenWidth - w2 >> 1, ly + (lineHeight + 2));
        }
    }
}
