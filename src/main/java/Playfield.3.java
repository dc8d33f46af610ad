/*
 * Runs one round of a two-character arena game on a fixed-point playfield where positions carry 8
 * fractional bits, so x << 8 turns pixels into units and >> 8 turns them back. startRound places
 * the arena, opponent and player and clears the timers; drawScene then paints each frame in
 * layers, with shake, flash, debug boxes and pooled objects on top. The objects array and
 * objectCount are shared by addObject, drawScene, drawObject and the search helpers. The low
 * nibble of an object's state picks its draw and count group, and the high nibble picks its frame.
 * computePathPoint leaves its result in pathX and pathY.
 */
import javax.microedition.lcdui.Graphics;

public final class Playfield {
    private short[] outList_xy;
    private short[] frameRate_xy;
    private short[] mapCells_xy;
    private short[] objFile_left_bottom_right_top;
    private short[] entityResFile_xy;
    private short[] bezier_list;
    private short[] walkPath;
    private byte[] dieCount;
    private byte[] killCount;
    private byte[] stateBoxRight;
    private byte[] vanishTime;
    private byte[] loadTime;
    private byte[] objFile_right;
    private byte[] objFile_top;
    private byte[] objFile_bottom;
    private byte[] itemFileLocal1;
    private byte[] bgFileGlobal5;
    private byte[] zonesFileGlobal5;
    private byte[] bgFileGlobal1;
    private byte[] bgFileGlobal0;
    private byte[][] tileMap;
    private byte[][] soundRes;
    private byte[][] scoreRes;
    private short[][] gameMesh;
    private short[][] scoreVar;
    private int[][] backGround;
    private final StringBuffer textBuffer = new StringBuffer(15);
    Glyph keys;
    private Glyph options;
    private Glyph config;
    /**
     * Default display size in pixels, used for clearing, clamping text, wrapping objects and the
     * opponent's firing range.
     */
    private int screenWidth = 128;
    private int screenHeight = 160;
    private int selectedMode;
    boolean running;
    private int shakeY;
    private int scrollY;
    Glyph stats = null;
    private Glyph player;
    private Glyph arena;
    private Glyph opponent;
    private int mode;
    private int level = 1;
    private boolean alternateSkin;
    private int shakeStart;
    /**
     * Bytes taken as (dx, dy) pairs, one pair per 60 Hz tick since shakeStart; null means no shake
     * is running.
     */
    private byte[] shakePattern = null;
    private int flashX;
    /**
     * -1 means no flash is running; otherwise the time the flash began.
     */
    private int flashStart = -1;
    private int lastAction;
    private int actionTimer;
    private int actionDelay;
    /**
     * -1 means no cooldown; onPlayerHit changes the player's state only while this is -1, then
     * sets it to 300.
     */
    private int hitCooldown;
    private boolean frozen;
    private int hitTimer;
    private int timeLeft;
    /**
     * Number of live slots counted from the start of objects; slots past it are spare Glyphs kept
     * for reuse.
     */
    private int objectCount = 0;
    private int selectedObject = -1;
    private Glyph[] objects = null;
    /**
     * Output of computePathPoint, in the same units as the origin passed to it.
     */
    private int pathX;
    private int pathY;
    private long elapsed;
    private int lastEventTime = -1;
    private Glyph firstCompanion;
    private Glyph secondCompanion;
    private int pathScaleX;
    private int pathScaleY;
    /**
     * Inputs to laneY, which spaces lanes evenly from laneOrigin and nudges them by laneShift.
     */
    private int laneOrigin;
    private int laneSpacing;
    private int laneShift;
    private int startX;
    private int startY;
    public GameScreen canvas = null;

    /**
     * Places all three actors at (startX, startY) in fixed point, sets their frames, facing, boxes
     * and states, and marks every timer unset with -1; the round then has timeLeft 5000 and
     * elapsed 0.
     */
    private void startRound(int time) {
        loadSprite(403, 0);
        arena.x = startX << 8;
        arena.y = startY << 8;
        arena.frame = 3;
        arena.flipped = true;
        // selectedMode 0 gives the arena state 1; any other mode gives state 2.
        mode = selectedMode;
        if (mode == 0) {
            arena.state = 1;
        } else {
            arena.state = 2;
        }
        arena.animStart = -1;
        arena.animTime = 0;
        // alternateSkin loads sprite 402 instead of 405 for the opponent; both branches use the
        // same start point.
        if (!alternateSkin) {
            loadSprite(405, 0);
            this.opponent.x = startX << 8;
            this.opponent.y = startY << 8;
        } else {
            loadSprite(402, 0);
            this.opponent.x = startX << 8;
            this.opponent.y = startY << 8;
        }
        this.opponent.frame = 18;
        this.opponent.flipped = true;
        this.opponent.boxLeft = -14;
        this.opponent.boxRight = -4;
        this.opponent.boxTop = -1;
        this.opponent.boxBottom = 4;
        Glyph opponent = this.opponent;
        player.attackTop = 0;
        opponent.attackLeft = 0;
        this.opponent.state = 3;
        Glyph sameOpponent = this.opponent;
        // lastAction, actionTimer and actionDelay all start at -1, meaning not yet set.
        lastAction = -1;
        sameOpponent.animStart = -1;
        this.opponent.animTime = 0;
        actionTimer = -1;
        actionDelay = -1;
        loadSprite(401, 0);
        player.x = startX << 8;
        player.y = startY << 8;
        player.frame = 0;
        player.flipped = false;
        player.boxLeft = -17;
        player.boxRight = -3;
        player.boxTop = -1;
        player.boxBottom = 3;
        player.attackLeft = -12;
        player.attackRight = 1;
        player.attackTop = -4;
        player.attackBottom = 9;
        // The player's attack box ends up spanning -12..1 horizontally and -4..11 vertically.
        player.attackBottom += 2;
        hitCooldown = -1;
        hitTimer = -1;
        // Puts the player in state 61 with prevX/prevY equal to x/y, so no motion is carried over,
        // and restarts its animation at time when time > 0.
        setPlayerActor(61, player.x, player.y, time);
        // Also sets the player's drawMode to 4; GameCanvas.resume runs only if the player was
        // frozen before.
        setFrozen(false);
        flashStart = -1;
        lastEventTime = -1;
        selectedObject = -1;
        timeLeft = 5000;
        elapsed = 0L;
    }

    /**
     * Paints one frame for time in milliseconds; tick counts 60 Hz ticks, e.g. 1500 ms gives 90.
     * fullScene adds the opponent and objects in groups 0 to 3, otherwise only group 3 objects are
     * drawn. playerOnTop swaps the order of player and effects and goes to layers 307 and 309 as 1
     * or 0.
     */
    private void drawScene(Graphics graphics, int time, boolean fullScene, boolean playerOnTop) {
        int tick = time * 60 / 1000;
        byte shakeDy = 0;
        byte shakeDx = 0;
        if (shakePattern != null) {
            // the pattern holds (dx, dy) pairs, one pair per tick
            int step;
            // step counts ticks since shakeStart, and both bytes of pair step must exist: a
            // 10-byte pattern covers steps 0 to 4, and at step 5 the test 11 < 10 fails and the
            // pattern is dropped.
            if (((step = (time - shakeStart) * 60 / 1000) << 1) + 1 < shakePattern.length) {
                shakeDx = shakePattern[step << 1];
                shakeDy = shakePattern[(step << 1) + 1];
                // shakeY is kept so the start-point icon drawn later in this frame shakes
                // vertically with the layer.
                shakeY = shakeDy;
            } else {
                shakePattern = null;
                shakeY = 0;
            }
        } else {
            shakeY = 0;
        }
        // Only this first layer gets the horizontal and vertical shake offsets.
        drawLayer(graphics, 305, 999999, shakeDx, shakeDy, 0, scrollY);
        drawLayer(graphics, 307, time, 0, playerOnTop ? 1 : 0, 0, scrollY);
        drawBackground(graphics);
        if (fullScene) {
            opponent.draw(graphics);
            // While the opponent is in state 81, a spark is drawn 614 units (about 2.4 px) right
            // of it when flipped or left of it otherwise, and 2611 units (about 10.2 px) above.
            if (opponent.state == 81) {
                int sparkDx = 614;
                if (!opponent.flipped) {
                    sparkDx = -614;
                }
                drawSpark(graphics, 2, opponent.x + sparkDx, opponent.y - 2611);
            }
        }
        if (playerOnTop) {
            drawEffects(graphics);
            player.draw(graphics);
        } else {
            player.draw(graphics);
            drawEffects(graphics);
        }
        // Debug bit 1 outlines hit boxes; the player's attack box shows only on frame 12, and the
        // companions' boxes only on level 1.
        if ((canvas.debugFlags & 1) != 0) {
            if (player.frame == 12) {
                GameCanvas.drawAttackBox(player, graphics);
            }
            GameCanvas.drawBodyBox(player, graphics);
            GameCanvas.drawBodyBox(opponent, graphics);
            if (level == 1) {
                GameCanvas.drawBodyBox(firstCompanion, graphics);
                GameCanvas.drawBodyBox(secondCompanion, graphics);
            }
        }
        int now = time;
        Graphics flashGraphics = graphics;
        Playfield self = this;
        // Computed before the -1 check, but used only when a flash is running.
        int flashTick = (now - self.flashStart) * 60 / 1000;
        if (self.flashStart != -1) {
            int innerFrame = -1;
            int outerFrame = -1;
            // The flash lasts 85 ticks (about 1.4 s). The inner frame runs 0, 4, 3, 2, 1, 0; the
            // outer frame joins at tick 19 and climbs from 5 to 8. Tick 40 draws outer 7, then
            // inner 1. The frame that reaches tick 85 draws nothing and clears flashStart.
            if (flashTick >= 85) {
                self.flashStart = -1;
            } else if (flashTick >= 74) {
                outerFrame = 8;
            } else if (flashTick >= 61) {
                innerFrame = 0;
                outerFrame = 8;
            } else if (flashTick >= 49) {
                innerFrame = 1;
                outerFrame = 8;
            } else if (flashTick >= 37) {
                innerFrame = 1;
                outerFrame = 7;
            } else if (flashTick >= 29) {
                innerFrame = 1;
                outerFrame = 6;
            } else if (flashTick >= 19) {
                innerFrame = 2;
                outerFrame = 5;
            } else if (flashTick >= 12) {
                innerFrame = 3;
            } else if (flashTick >= 6) {
                innerFrame = 4;
            } else {
                innerFrame = 0;
            }
            // The outer frame is drawn first, so the inner frame lands on top of it.
            if (outerFrame != -1) {
                self.drawFlash(flashGraphics, outerFrame, self.flashX, 32768);
            }
            if (innerFrame != -1) {
                self.drawFlash(flashGraphics, innerFrame, self.flashX, 32768);
            }
        }
        drawLayer(graphics, 306, tick + 999999, time, 0, 0, scrollY);
        // Short-circuit: loadSprite(412, 0) is called only with alternateSkin. Because + binds
        // tighter than <<, the icon goes at startX << 8 and (scrollY + startY + shakeY) << 8.
        if (alternateSkin && loadSprite(412, 0) >= 0) {
            GameScreen.drawIcon(graphics, 2, 0 + startX << 8, scrollY + startY + shakeY << 8);
        }
        drawLayer(graphics, 309, 999999, time, playerOnTop ? 1 : 0, 0, scrollY);
        if (fullScene) {
            Graphics objectGraphics = graphics;
            Playfield owner = this;
            if (objects != null) {
                for (int index = 0; index < owner.objectCount; index++) {
                    // Groups 0 to 3 are offset by 512 and 1024 units, which is 2 px right and 4 px
                    // down; any other group is drawn where it is.
                    switch (owner.objects[index].state & 0xf) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            owner.drawObject(objectGraphics, owner.objects[index], 512, 1024);
                            break;
                        default:
                            owner.drawObject(objectGraphics, owner.objects[index], 0, 0);
                            break;
                    }
                }
            }
        } else {
            Graphics objectGraphics = graphics;
            Playfield owner = this;
            if (objects != null) {
                for (int index = 0; index < owner.objectCount; index++) {
                    // Without the full scene, only group 3 objects are drawn, with the same
                    // offset.
                    switch (owner.objects[index].state & 0xf) {
                        case 3:
                            owner.drawObject(objectGraphics, owner.objects[index], 512, 1024);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The last layer gets stats value 2 and the high score.
        drawLayer(graphics, 308, 0, stats.value(2), GameCanvas.highScore(), 0, scrollY);
    }

    /**
     * Draws the results from stats values 2, 0 and 1 plus the options flag, between the begin and
     * end calls.
     */
    final void showResults() {
        GameCanvas.beginResults();
        GameCanvas.drawResults(this.stats.value(2), this.stats.value(0), this.stats.value(1), options.isEnabled(), false);
        GameCanvas.endResults();
    }

    /**
     * Reacts to a round event: 506 pauses, 507 switches to screen 9 with argument 1 on success or
     * 4 otherwise, and 509 returns to screen 1 only while keys hold the given flag mask. It
     * returns 0 in every case.
     */
    private int handleEvent(int event, boolean success) {
        switch (event) {
            case 506:
                {
                    ((GameCanvas) canvas).pause();
                    break;
                }
            case 507:
                canvas.setScreen(9, success ? 1 : 4);
                break;
            case 509:
                if (keys.hasFlags(23069696)) {
                    canvas.setScreen(1, 0);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Same events as handleEvent, but 504 fills the screen with black, 507 passes 2 or 3, and 509
     * waits until eventTime passes 4500. It returns 0 in every case.
     */
    private int drawEvent(Graphics graphics, int event, int eventTime, boolean success) {
        switch (event) {
            case 504:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 506:
                {
                    ((GameCanvas) canvas).pause();
                    break;
                }
            case 507:
                canvas.setScreen(9, success ? 2 : 3);
                break;
            case 509:
                if (eventTime > 4500) {
                    canvas.setScreen(1, 0);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Does nothing while frozen. The projectile starts 1228 units (about 4.8 px) left of x when
     * facingRight, or right of it otherwise, and 1024 units (4 px) up, as type 4 or 5.
     */
    private void spawnProjectile(int time, int x, int y, boolean facingRight) {
        if (frozen) {
            return;
        }
        if (facingRight) {
            x -= 1228;
        } else {
            x += 1228;
        }
        addObject(time, x, y - 1024, 0, 0, facingRight ? 4 : 5);
        // addObject has already incremented objectCount, so the new projectile sits at objectCount
        // - 1; these boxes replace the ones addObject set.
        objects[objectCount - 1].boxLeft = -12;
        objects[objectCount - 1].boxRight = -1;
        objects[objectCount - 1].boxTop = -4;
        objects[objectCount - 1].boxBottom = 1;
    }

    /**
     * Returns the opponent's next state. The current state is kept while frozen, or while options
     * are off and stats value 0 is below 6. Otherwise the opponent fires and the state becomes 21
     * when a shot lines up.
     */
    private int chooseOpponentState(int time) {
        if (frozen) {
            return opponent.state;
        }
        if (!options.isEnabled() && stats.value(0) < 6) {
            return opponent.state;
        }
        // Shift binds looser than minus, so this is (opponent.x - player.x) >> 8, the gap in whole
        // pixels.
        int distanceX = opponent.x - player.x >> 8;
        int distanceY = opponent.y - player.y >> 8;
        if (distanceX < 0) {
            distanceX = -distanceX;
        }
        // fire when level with the player and far enough away
        if (distanceY > -6 && distanceY < 6 && distanceX > screenWidth >> 1) {
            // The opponent is flipped when it stands right of the player, and that flag sets which
            // side the projectile spawns on.
            opponent.flipped = opponent.x > player.x;
            opponent.prevX = opponent.x;
            opponent.prevY = opponent.y;
            spawnProjectile(time, opponent.x, opponent.y, opponent.flipped);
            return 21;
        }
        return opponent.state;
    }

    /**
     * True only for opponent states 91 to 95.
     */
    private boolean isOpponentDashing() {
        switch (opponent.state) {
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for opponent states 81 and 82; drawScene adds a spark for 81.
     */
    private boolean isOpponentAttacking() {
        switch (opponent.state) {
            case 81:
            case 82:
                return true;
            default:
                return false;
        }
    }

    /**
     * While slot 9 is loaded, the arena frame is pinned at 3. A delta over 200 moves the frame to
     * 3 and shifts animStart and animTime by 200, unless it is already 3. A delta of 200 or less
     * lifts frames 0 and 1 to 2.
     */
    private void updateArena(int delta) {
        if (GameCanvas.isSlotLoaded(9)) {
            arena.frame = 3;
            return;
        }
        if (delta > 200) {
            if (arena.frame != 3) {
                arena.animStart += 200;
                arena.animTime += 200;
                arena.frame = 3;
                return;
            }
        } else if (arena.frame < 2) {
            arena.frame = 2;
        }
    }

    /**
     * Bit 1 of flags chooses the side of the shift. With origin 40, spacing 20, shift 3 and lane
     * 2, the result is 77 when the bit is set and 83 when it is not.
     */
    private int laneY(int lane, int flags) {
        if ((flags & 1) != 0) {
            return laneOrigin + lane * laneSpacing - laneShift;
        }
        return laneOrigin + lane * laneSpacing + laneShift;
    }

    private void setPlayerState(int state) {
        player.state = state;
    }

    /**
     * Sets the previous and current positions equal, so the move is a jump with no carried motion.
     * animTime restarts at 0, but animStart changes only for a positive time.
     */
    private void setPlayerActor(int state, int x, int y, int time) {
        Glyph player = this.player;
        this.player.prevX = x;
        player.x = x;
        Glyph samePlayer = this.player;
        this.player.prevY = y;
        samePlayer.y = y;
        if (time > 0) {
            this.player.animStart = time;
        }
        this.player.animTime = 0;
        this.player.state = state;
    }

    /**
     * Only states 61 and 62 (to 75), 63 (to 65), 64 (to 66) and 67 (to 68) react, and only while
     * no cooldown runs. Each reaction starts a 300 cooldown. Key flags are cleared on every call,
     * whatever the state.
     */
    private void onPlayerHit() {
        switch (player.state) {
            case 61:
            case 62:
                if (hitCooldown == -1) {
                    hitCooldown = 300;
                    setPlayerState(75);
                }
                break;
            case 63:
            case 64:
                if (hitCooldown == -1) {
                    hitCooldown = 300;
                    setPlayerState(player.state == 64 ? 66 : 65);
                }
                break;
            case 67:
                if (hitCooldown == -1) {
                    hitCooldown = 300;
                    setPlayerState(68);
                }
                break;
            default:
                break;
        }
        keys.clearFlags();
    }

    /**
     * The player's drawMode is 5 while frozen and 4 otherwise. GameCanvas.resume is called only on
     * a change from frozen to unfrozen.
     */
    private void setFrozen(boolean frozen) {
        boolean wasFrozen = this.frozen;
        if (frozen) {
            player.drawMode = 5;
        } else {
            player.drawMode = 4;
        }
        this.frozen = frozen;
        if (!this.frozen && wasFrozen) {
            GameCanvas.resume();
        }
    }

    /**
     * Fills a pool slot with a fresh Glyph that uses the sprite id for type.
     */
    private void createObject(int index, int type) {
        int spriteId = GameCanvas.spriteId(type);
        objects[index] = new Glyph(spriteId, 0, 0, 0);
    }

    /**
     * The pool starts at 20 Glyphs. Live objects take the first objectCount slots, and a slot is
     * reused through init instead of being reallocated.
     */
    private void addObject(int time, int x, int y, int speedX, int speedY, int type) {
        if (objects == null) {
            objects = new Glyph[20];
            for (int index = 0; index < objects.length; index++) {
                createObject(index, type);
            }
        }
        // The pool grows by 10 once only one free slot is left: with 19 live objects in 20 slots,
        // it becomes 30 before the new one is added. New slots use the sprite of the type being
        // added.
        if (objectCount >= objects.length - 1) {
            Glyph[] grown = new Glyph[objects.length + 10];
            for (int index = 0; index < objects.length; index++) {
                grown[index] = objects[index];
            }
            objects = grown;
            for (int length = grown.length - 10; length < grown.length; length++) {
                createObject(length, type);
            }
        }
        objects[objectCount].init(time, x, y, speedX, speedY, type, GameCanvas.spriteId(type));
        objects[objectCount].boxLeft = -5;
        objects[objectCount].boxRight = -1;
        objects[objectCount].boxTop = 1;
        objects[objectCount].boxBottom = 3;
        Glyph added = objects[objectCount];
        objects[objectCount].attackTop = 0;
        added.attackLeft = 0;
        // On every level other than 5, the body box grows to -5..1 across and 4..6 down.
        if (level != 5) {
            objects[objectCount].boxRight += 2;
            objects[objectCount].boxBottom += 3;
            objects[objectCount].boxTop += 3;
        }
        objectCount++;
    }

    /**
     * The high nibble of the state chooses the frame. A negative frame means drawObject draws icon
     * -frame.
     */
    private void updateObjectFrame(int index, int flags) {
        switch (objects[index].state & 0xf0) {
            case 16:
                // Flag 0x200 chooses frame 0; without it the object shows as icon 1.
                if ((flags & 0x200) == 0) {
                    objects[index].frame = -1;
                    return;
                }
                objects[index].frame = 0;
                return;
            case 32:
                // Flag 0x200 chooses frame 8; without it the object shows as icon 14.
                if ((flags & 0x200) == 0) {
                    objects[index].frame = -14;
                    return;
                }
                objects[index].frame = 8;
                return;
            case 48:
            case 64:
            case 80:
            case 96:
                // For nibbles 48 to 96 the frame is nibble/8 + 4: 48 gives 10 and 96 gives 16,
                // plus 1 when flag 0x100 is clear.
                objects[index].frame = ((objects[index].state & 0xf0) >> 3) + 4;
                if ((flags & 0x100) == 0) {
                    objects[index].frame++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one object at its position plus (dx, dy) and the scroll. States of 16 or more use
     * frame data or icons, and lower states each have their own drawing.
     */
    private void drawObject(Graphics graphics, Glyph obj, int dx, int dy) {
        int x = obj.x + dx;
        int baseY = obj.y + dy;
        int frame = obj.frame;
        int state = obj.state;
        boolean flipped = obj.flipped;
        int y = baseY + (scrollY << 8);
        // round the fixed-point coordinates to the nearest pixel
        if ((x & 0x80) != 0) {
            x += 256;
        }
        if ((y & 0x80) != 0) {
            y += 256;
        }
        if (state >= 16) {
            // Wraps x back below one screen width by repeated subtraction; x values that are
            // already smaller, including negative ones, are left alone.
            for (; x >= screenWidth << 8; x -= screenWidth << 8) {}
            if (frame < 0) {
                GameScreen.drawIcon(graphics, -frame, x, y);
                return;
            }
            Glyph[] frames = obj.frames();
            // A frame index past the end of the frame list draws nothing.
            if (obj.frame < frames.length) {
                short frameOffsetY = frames[obj.frame].offsetY;
                GameCanvas.drawFrame(graphics, frames, frame, x, y, frames[obj.frame].offsetX, frameOffsetY);
                if ((canvas.debugFlags & 1) != 0) {
                    GameCanvas.drawFrameBox(obj, graphics);
                    return;
                }
            }
        } else {
            switch (state) {
                case 0:
                    {
                        Glyph[] frames;
                        // State 0 indexes frames directly, with no bounds check.
                        short frameOffsetY = (frames = obj.frames())[obj.frame].offsetY;
                        GameCanvas.drawFrame(graphics, frames, frame, x, y, frames[obj.frame].offsetX, frameOffsetY);
                        return;
                    }
                case 4:
                case 5:
                    GameScreen.drawIcon(graphics, frame, x, y);
                    return;
                case 6:
                    GameScreen.drawIcon(graphics, 9, x, y);
                    return;
                case 7:
                    return;
                case 8:
                    return;
                case 9:
                    {
                        // score popup, written with the score font's own glyph codes
                        switch (frame) {
                            case 30:
                                {
                                    resetText().append(']').append('`');
                                    break;
                                }
                            case 50:
                                {
                                    resetText().append('_').append('`');
                                    break;
                                }
                            case 100:
                                {
                                    resetText().append('a').append('b');
                                    break;
                                }
                            case 200:
                                {
                                    resetText().append('c').append('b');
                                    break;
                                }
                            case 300:
                                {
                                    resetText().append('d').append('b');
                                    break;
                                }
                            case 500:
                                {
                                    resetText().append('e').append('b');
                                    break;
                                }
                            case 600:
                                {
                                    resetText().append('f').append('b');
                                    break;
                                }
                            case 1000:
                                {
                                    resetText().append('a').append('b').append('`');
                                    break;
                                }
                            default:
                                {
                                    resetText().append(frame);
                                    break;
                                }
                        }
                        Glyph font = GameCanvas.font(1);
                        int charWidth = GameCanvas.metrics().charWidth(textBuffer.charAt(0), font);
                        // Right-aligns the text at x, taking the width of every character as equal
                        // to that of the first.
                        GameCanvas.drawText(graphics, textBuffer, font, (x >> 8) - charWidth * textBuffer.length(), y >> 8);
                        return;
                    }
                // Shows text 110 followed by " !", with the frame value and '(' on the line below.
                // x is clamped so the text fits between 0 and 128, and y so both lines stay above
                // the softkey bar. flipped picks font 1 over font 2 for the first line.
                case 10:
                    {
                        StringBuffer buffer;
                        (buffer = resetText()).append(new StringBuffer().append(GameCanvas.text(110)).append(" !").toString());
                        int textX = x >> 8;
                        int textY = y >> 8;
                        Glyph titleFont = GameCanvas.font(flipped ? 1 : 2);
                        Glyph valueFont = GameCanvas.font(1);
                        int textWidth = GameCanvas.metrics().stringWidth(buffer, valueFont);
                        int lineHeight = GameCanvas.metrics().height(valueFont);
                        int barHeight = GameCanvas.softkeyHeight();
                        if (textX > 128) {
                            textX = 128;
                        }
                        if (textX < textWidth) {
                            textX = textWidth;
                        }
                        if (textY > screenHeight - barHeight - (lineHeight << 1)) {
                            textY = screenHeight - barHeight - (lineHeight << 1);
                        }
                        GameCanvas.drawText(graphics, buffer, titleFont, textX - textWidth, textY);
                        StringBuffer valueBuffer;
                        (valueBuffer = resetText()).append(frame).append('(');
                        GameCanvas.drawText(graphics, valueBuffer, valueFont, textX - textWidth, textY + lineHeight);
                        return;
                    }
                case 11:
                case 12:
                    // Frame 0 draws the object through ten one-pixel strips at y>>8, y>>8 - 2, and
                    // so on down to y>>8 - 18. clipRect narrows the current clip, so the clip is
                    // restored before each strip and again at the end.
                    if (frame == 0) {
                        // draw every other scanline
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        for (int line = 0; line < 19; line += 2) {
                            graphics.clipRect(0, (y >> 8) - line, screenWidth, 1);
                            obj.draw(graphics);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    } else {
                        obj.draw(graphics);
                    }
                    if ((canvas.debugFlags & 1) != 0) {
                        GameCanvas.drawBodyBox(obj, graphics);
                        return;
                    }
                    break;
                case 13:
                    // State 13 draws from sprite set 13 at the rounded position.
                    GameCanvas.drawSprite(graphics, GameCanvas.spriteSet(13), frame, x, y);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the x of the first group 3 object plus 512 units, or screenWidth >> 1 (64 at the
     * default width) when there is none.
     */
    private int findMarkerX() {
        if (objects != null) {
            int i = 0;
            while (i < objectCount) {
                switch (objects[i].state & 0xf) {
                    case 3:
                        return objects[i].x + 512;
                    default:
                        i++;
                        continue;
                }
            }
        }
        return screenWidth >> 1;
    }

    /**
     * Index of the first group 3 object, or -1 when there is none or the pool does not exist yet.
     */
    private int findMarkerIndex() {
        if (objects != null) {
            int i = 0;
            while (i < objectCount) {
                switch (objects[i].state & 0xf) {
                    case 3:
                        return i;
                    default:
                        i++;
                        continue;
                }
            }
        }
        return -1;
    }

    /**
     * Counts live objects in groups 0 to 3, the same groups drawScene draws in the full scene; an
     * absent pool counts as 0.
     */
    private int countActiveObjects() {
        int count = 0;
        if (objects != null) {
            for (int index = 0; index < objectCount; index++) {
                switch (objects[index].state & 0xf) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        count++;
                        break;
                    default:
                        break;
                }
            }
        }
        return count;
    }

    // t is a 16.16 fraction; a point with no control points is reached in a straight line,
    // otherwise along a cubic Bezier curve
    private void computePathPoint(short[][] path, int index, long t, int originX, int originY) {
        // Each point holds its end offsets in [1] and [2], its control offsets in [3] to [6], and
        // a flag in [7] whose negative value adds screenWidth << 9. That is twice the width in
        // 8-bit fixed point. All offsets are scaled by pathScaleX or pathScaleY and measured from
        // the origin passed in.
        short[] point;
        if ((point = path[index])[3] == 0) {
            int endX = originX + point[1] * pathScaleX;
            if (point[7] < 0) {
                endX += screenWidth << 9;
            }
            int endY = originY + point[2] * pathScaleY;
            // Taking 1 as 65535 makes inverse = 65535 - t. At t = 32768, a segment from 0 to 1000
            // gives (1000 * 32768) >> 16 = 500.
            long inverse = 65535L - t;
            // The segment starts at the previous point's end. Index 0 starts at the origin itself.
            if (index > 0) {
                originX += path[index - 1][1] * pathScaleX;
                if (path[index - 1][7] < 0) {
                    originX += screenWidth << 9;
                }
                originY += path[index - 1][2] * pathScaleY;
            }
            pathX = (int) (originX * inverse + endX * t >> 16);
            pathY = (int) (originY * inverse + endY * t >> 16);
            return;
        }
        long tSquared;
        // The powers t² and t³ are kept in 16.16 by shifting after each product; long keeps the
        // products of 16-bit fractions from overflowing.
        long tCubed = (tSquared = t * t >> 16) * t >> 16;
        long inverse = 65535L - t;
        long inverseCopy = inverse;
        long inverseSquared;
        long inverseCubed = (inverseSquared = inverse * inverse >> 16) * inverseCopy >> 16;
        // These are the cubic Bernstein weights 3t(1-t)² and 3t²(1-t); together with (1-t)³ and t³
        // they sum to about 1 in 16.16.
        long firstWeight = 3L * t * inverseSquared >> 16;
        long secondWeight = 3L * tSquared * inverseCopy >> 16;
        int endX = originX + point[1] * pathScaleX;
        if (point[7] < 0) {
            endX += screenWidth << 9;
        }
        int endY = originY + point[2] * pathScaleY;
        // Control points are offsets from the original origin, not from the segment's shifted
        // start.
        int firstControlX = originX + point[3] * pathScaleX;
        int firstControlY = originY + point[4] * pathScaleY;
        int secondControlX = originX + point[5] * pathScaleX;
        int secondControlY = originY + point[6] * pathScaleY;
        if (index > 0) {
            originX += path[index - 1][1] * pathScaleX;
            if (path[index - 1][7] < 0) {
                originX += screenWidth << 9;
            }
            originY += path[index - 1][2] * pathScaleY;
        }
        // The weighted sum is done in long and shifted back by 16 before it is narrowed to int.
        pathX = (int) (originX * inverseCubed + firstControlX * firstWeight + secondControlX * secondWeight + endX * tCubed >> 16);
        pathY = (int) (originY * inverseCubed + firstControlY * firstWeight + secondControlY * secondWeight + endY * tCubed >> 16);
    }
}
