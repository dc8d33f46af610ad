/*
 * Holds one level's tables, actors and timers, and drives them through numeric state codes.
 * handleState takes a code: 301 loads, 302 sets up a level, 303 unloads, 304 advances a tick, 305
 * to 309 draw, 310 resets and 311 pauses. On 302 it first reads the level's parameter row, then
 * passes the code to the handler for levelKind, falling back to the stage-one handler. Stage one
 * runs a swinging launcher and a falling projectile that can knock the target actor back and award
 * a bonus. Most positions are 8.8 fixed point, shifted left by 8, while sprite-drawing helpers
 * receive plain pixel offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class Playfield
{
    // Per-level parameters, 12 shorts per level.
    private short[] levelParams;
    /**
     * Copied into layoutCopy on each stage-one reset (state 310); the copy's first element is
     * negated when the host is not enabled.
     */
    private short[] baseLayout;
    /**
     * Groups of four shorts per marker: x at offset 0, y at 1 and the id at 3, searched by
     * findMarker once 310 points markers at it.
     */
    private short[] markerTable;
    /**
     * Pairs of (x, y) offsets per dot, read at 2*dot and 2*dot+1 and scaled by 6/10 when state 307
     * draws a full collection.
     */
    private byte[] dotOffsets;
    private short[] spawnTable;
    private short[] pathTable;
    private short[] timingTable;
    private short[] scoreTable;
    private short[] bonusTable;
    private short[] limitTable;
    private short[] offsetTable;
    private byte[] spawnKinds;
    private byte[] spawnCounts;
    private byte[] spawnDelays;
    private byte[] itemKinds;
    private byte[] itemCounts;
    private byte[] bonusKinds;
    private byte[] bonusCounts;
    private byte[] wallKinds;
    private byte[] wallCounts;
    private byte[] effectKinds;
    private byte[] effectCounts;
    private byte[] soundIds;
    /**
     * Handed to activeMaps on reset (state 310) and dropped on unload (state 303).
     */
    private byte[][] layerMaps;
    private short[][] pathNodes;
    private short[][] curveNodes;
    /**
     * Reused by drawScore through resetText, so each score is built in the same buffer.
     */
    private final StringBuffer textBuffer = new StringBuffer(15);
    Glyph playerGlyph;
    private Glyph host;
    private byte[] layerSprites;
    private byte[] foregroundSprites;
    private boolean pendingFlag;
    /**
     * viewWidth << 9 is two view widths in 8.8 fixed point; curvePoint adds it to a node whose
     * slot 7 is negative.
     */
    private int viewWidth = 128;
    private int viewHeight = 160;
    /**
     * Stage one advances its swing and flight clocks only while this is 5; checkPause skips state
     * 311 when it is 2.
     */
    int gameState = 1;
    /**
     * sceneX through maxRise are filled in this order from one 12-short row of levelParams on
     * state 302.
     */
    private int sceneX;
    private int sceneY;
    private int targetX;
    private int targetY;
    private int catchY;
    private int capY;
    private int launchDistance;
    private int foldDistance;
    private int colorSelect;
    private int idleTimeout;
    private int foldX;
    private int maxRise;
    private int collectedCount;
    boolean running;
    private int areaHeight;
    /**
     * Vertical shift added to every drawing position, and part of the height that the fade fill
     * covers.
     */
    private int topOffset;
    /**
     * Fade colour, reset to black on 302 and used to fill the play area after the stage handler
     * runs on 305.
     */
    private int fadeRed;
    private int fadeGreen;
    private int fadeBlue;
    Glyph effectGlyph = null;
    private Glyph leadActor;
    private Glyph bodyActor;
    private Glyph targetActor;
    private Glyph extraActor;
    /**
     * Chooses the stage handler (2, 3, else stage one) and the levelParams row; values outside
     * 1..5 use row 1.
     */
    private int levelKind = 1;
    private byte[][] activeMaps;
    private int outX;
    private int outY;
    private int backdropX;
    private int backdropY;
    /**
     * drawMarker shows marker 411 only when markerVisible is non-zero, taking the markerIndex-th
     * occurrence.
     */
    private int markerVisible;
    private int markerIndex;
    private Glyph projectile;
    private Glyph launcher;
    /**
     * -1 means no swing is running; otherwise milliseconds since the swing began.
     */
    private int swingOffset;
    private int swingTime;
    /**
     * -1 means the projectile is not falling; otherwise milliseconds since release.
     */
    private int flightTime;
    private boolean projectileDone;
    /**
     * Set after the first hit test of a flight, so each flight is tested against the target only
     * once.
     */
    private boolean hitChecked;
    private int flightOffset;
    private Glyph hurdleActor;
    private Glyph keeperActor;
    private Glyph flagActor;
    /**
     * -1 until the first tick after a reset, so that tick sees zero elapsed time.
     */
    private long lastTickMs;
    /**
     * The per-layer arrays below are allocated on 302 and refilled on 310; the sprite arrays use
     * -1 for an empty slot.
     */
    private short[] layoutCopy = null;
    private short[] markers = null;
    private int[] layerX = null;
    private int[] layerY = null;
    private int[] layerStart = null;
    private int[] foregroundX = null;
    private int[] foregroundY = null;
    private int[] foregroundStart = null;
    /**
     * Bar, dot and label geometry set on reset (state 310); dotTotal 24 fills a 6 by 4 grid in
     * state 307.
     */
    private int dotTotal;
    private int barX;
    private int barY;
    private int barBottom;
    private int barWidth;
    private int barHeight;
    private int scaleX;
    private int scaleY;
    private int labelX;
    private int labelGap;
    private int labelCount;
    /**
     * Output of findMarker, left unchanged when no marker matches.
     */
    private int markerX;
    private int markerY;
    public GameScreen canvas = null;

    // Point on a path segment at t (0..65535): straight line when node[3] is 0, else a cubic Bezier.
    // The result is stored in outX/outY.
    private void curvePoint(int[][] path, int index, long t, int startX, int startY)
    {
        // Node layout: slots 1-2 give the end offset, slots 3-6 the two control offsets, and a
        // negative slot 7 shifts the end by two view widths. A zero in slot 3 selects the
        // straight-line branch.
        int[] node;
        if ((node = path[index])[3] == 0)
        {
            int endX = startX + node[1] * scaleX;
            if (node[7] < 0)
            {
                endX += viewWidth << 9;
            }
            int endY = startY + node[2] * scaleY;
            // Weights sum to 65535, so t=0 yields the start and t=65535 yields the end, to within
            // one part in 65536.
            long inv = 65535L - t;
            // The start moves to the previous node's end, so consecutive segments chain into one
            // path.
            if (index > 0)
            {
                startX += path[index - 1][1] * scaleX;
                if (path[index - 1][7] < 0)
                {
                    startX += viewWidth << 9;
                }
                startY += path[index - 1][2] * scaleY;
            }
            // Multiplying by a long keeps the products from overflowing int. Example: start 0, end
            // 1000, t 32768 gives (1000*32768)>>16 = 500.
            outX = (int) (startX * inv + endX * t >> 16);
            outY = (int) (startY * inv + endY * t >> 16);
            return;
        }
        long t2;
        // Powers of t and (1-t) stay in 16-bit fixed point after each >> 16.
        long t3 = (t2 = t * t >> 16) * t >> 16;
        long inv = 65535L - t;
        long invCopy = inv;
        long inv2;
        long inv3 = (inv2 = inv * inv >> 16) * invCopy >> 16;
        // Cubic Bernstein weights 3t(1-t)^2 and 3t^2(1-t). At t=32768 the four weights are 8191,
        // 24574, 24575 and 8192, summing close to 65536.
        long weight1 = 3L * t * inv2 >> 16;
        long weight2 = 3L * t2 * invCopy >> 16;
        int endX = startX + node[1] * scaleX;
        if (node[7] < 0)
        {
            endX += viewWidth << 9;
        }
        int endY = startY + node[2] * scaleY;
        // The control points are taken from the unshifted origin before the previous node's offset
        // is applied below, so only the start point chains.
        int control1X = startX + node[3] * scaleX;
        int control1Y = startY + node[4] * scaleY;
        int control2X = startX + node[5] * scaleX;
        int control2Y = startY + node[6] * scaleY;
        if (index > 0)
        {
            startX += path[index - 1][1] * scaleX;
            if (path[index - 1][7] < 0)
            {
                startX += viewWidth << 9;
            }
            startY += path[index - 1][2] * scaleY;
        }
        outX = (int) (startX * inv3 + control1X * weight1 + control2X * weight2 + endX * t3 >> 16);
        outY = (int) (startY * inv3 + control1Y * weight1 + control2Y * weight2 + endY * t3 >> 16);
    }

    private void drawBackdrop(Graphics g)
    {
        // The horizontal position is converted from fixed point, while backdropY is added in
        // pixels as it stands.
        GameView.getSprites(17)[0].draw(g, 0 + (backdropX >> 8), topOffset + backdropY, 0);
    }

    private void drawMarker(Graphics g)
    {
        if (markerVisible == 0)
        {
            return;
        }
        // The marker's pixel position is shifted back into fixed point before it is passed to
        // drawEffect.
        if (findMarker(411, markerIndex) >= 0)
        {
            GameScreen.drawEffect(g, 3, markerX << 8, markerY + topOffset << 8);
        }
    }

    private void drawProjectile(Graphics g, int frame, int x, int y)
    {
        // y is already fixed point, so topOffset is shifted to match; the sprite set is the one
        // the projectile and launcher use.
        GameView.drawSprite(g, GameView.getSprites(16), frame, x, y + (topOffset << 8), 9, 9);
    }

    // Draws the value left-padded with zeros to 7 digits.
    private void drawScore(Graphics g, int score, int x, int y)
    {
        // Zeros are inserted at the front until the length reaches 7, so 1234 becomes "0001234"
        // and longer values are left unpadded.
        resetText().append(score);
        int pos = 0;
        while (textBuffer.length() < 7)
        {
            textBuffer.insert(pos, '0');
            pos++;
        }
        GameView.drawText(g, textBuffer, x, 0, y);
    }

    // Finds the marker with the given id, skipping the first 'skip' matches; stores its position in markerX/markerY.
    private int findMarker(int id, int skip)
    {
        // Entries are four shorts long. skip counts down on each match, so skip 0 returns the
        // first match and skip 1 the second.
        for (int entry = 0; entry < markers.length >> 2; entry++)
        {
            if (id == markers[(entry << 2) + 3])
            {
                if (skip-- <= 0)
                {
                    markerX = markers[entry << 2];
                    markerY = markers[(entry << 2) + 1];
                    return entry;
                }
            }
        }
        return -1;
    }

    private void handleState(Graphics g, int state, int time, int x, int y, int offsetX, int offsetY)
    {
        if (302 == state)
        {
            int level;
            // Example: levelKind 3 reads levelParams[24..35]; a kind of 0 or 6 falls back to row
            // 1.
            if (levelKind > 0 && levelKind <= 5)
            {
                level = levelKind;
            }
            else
            {
                level = 1;
            }
            short[] params;
            // With no parameter table the previous scene values are kept.
            if ((params = this.levelParams) != null)
            {
                sceneX = params[(level - 1) * 12];
                sceneY = params[(level - 1) * 12 + 1];
                targetX = params[(level - 1) * 12 + 2];
                targetY = params[(level - 1) * 12 + 3];
                catchY = params[(level - 1) * 12 + 4];
                capY = params[(level - 1) * 12 + 5];
                launchDistance = params[(level - 1) * 12 + 6];
                foldDistance = params[(level - 1) * 12 + 7];
                colorSelect = params[(level - 1) * 12 + 8];
                idleTimeout = params[(level - 1) * 12 + 9];
                foldX = params[(level - 1) * 12 + 10];
                maxRise = params[(level - 1) * 12 + 11];
            }
            fadeRed = 0;
            fadeGreen = 0;
            fadeBlue = 0;
        }
        switch (levelKind)
        {
            case 2:
                // x and offsetY are passed through, but the handlers always receive 0 as offsetX.
                handleStageTwo(g, state, time, x, y, 0, offsetY);
                break;
            case 3:
                handleStageThree(g, state, time, x, y, 0, offsetY);
                break;
            default:
                handleStageOne(g, state, time, x, y, 0, offsetY);
                break;
        }
        // The fade fill runs after the stage handler, so it is drawn over whatever that handler
        // drew for 305.
        if (state == 305)
        {
            g.setColor(fadeRed, fadeGreen, fadeBlue);
            g.fillRect(0, 0, 128, topOffset + areaHeight);
        }
    }

    // Draws the body actor with its frame shifted for the current level kind, then restores the frame.
    private void drawBody(Graphics g)
    {
        // Kind 2 maps states 0-3 to 9-12 and states 4-5 to 13. Kind 3 maps -5 to 5 and states 4-5
        // to 14-15. The saved value is restored after drawing, so later code still sees the
        // unmapped state.
        int savedState = bodyActor.state;
        switch (levelKind)
        {
            case 2:
                switch (bodyActor.state)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        bodyActor.state += 9;
                        break;
                    case 4:
                    case 5:
                        bodyActor.state = 13;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (bodyActor.state)
                {
                    case -5:
                        bodyActor.state = 5;
                        break;
                    case 4:
                    case 5:
                        bodyActor.state += 10;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        bodyActor.draw(g);
        bodyActor.state = savedState;
    }

    private final boolean consumeEvent()
    {
        // pendingFlag is cleared whatever hasEnded returns.
        boolean ended = host.hasEnded();
        pendingFlag = false;
        return ended;
    }

    private void loadActors()
    {
        GameView.loadResource(3, 59392);
        // If any of the three core actors is missing, all three are recreated, which drops the
        // state of those that existed.
        if (leadActor == null || bodyActor == null || targetActor == null)
        {
            leadActor = new Glyph(4, 0, 0, 0);
            bodyActor = new Glyph(6, 0, 0, 0);
            targetActor = new Glyph(7, 0, 0, 0);
        }
        // Forced back to kind 6 on every load, whether the actor is new or reused.
        bodyActor.kind = 6;
        GameView.loadResource(5, 19459);
        GameView.loadResource(4, 19458);
        GameView.loadResource(6, 19457);
        GameView.loadResource(7, 19456);
        if (extraActor == null)
        {
            extraActor = new Glyph(2, 0, 0, 0);
        }
        // Only stage kinds 2 and 1 create their extra actors; the projectile and launcher share
        // kind 16 and differ only in the fields set on reset.
        if (levelKind == 2 && (hurdleActor == null || keeperActor == null || flagActor == null))
        {
            hurdleActor = new Glyph(10, 0, 0, 0);
            keeperActor = new Glyph(12, 0, 0, 0);
            flagActor = new Glyph(11, 0, 0, 0);
        }
        if (levelKind == 1 && (projectile == null || launcher == null))
        {
            projectile = new Glyph(16, 0, 0, 0);
            launcher = new Glyph(16, 0, 0, 0);
        }
        GameScreen.prepareEffects();
    }

    public final void load()
    {
        GameView.startTimer();
        // The timer runs before state 301, so loading happens with the clock going; unload
        // reverses the order.
        handleState(null, 301, 0, 0, 0, 0, topOffset);
    }

    public final void unload()
    {
        handleState(null, 303, 0, 0, 0, 0, topOffset);
        GameView.stopTimer();
    }

    public final boolean checkPause()
    {
        // On a pause request, state 311 is sent unless gameState is 2. The timer is stopped while
        // the pause menu is shown and restarted afterwards, and true tells the caller that a pause
        // happened.
        if (GameView.isPauseRequested((GameView) canvas))
        {
            if (gameState != 2)
            {
                handleState(null, 311, 0, 0, 0, 0, topOffset);
            }
            GameView.stopTimer();
            ((GameView) canvas).showPauseMenu();
            GameView.startTimer();
            return true;
        }
        return false;
    }

    private final void drawForeground(Graphics g, int index, int x, int y, int time)
    {
        int drawn = 0;
        // Layers are drawn from last to first, skipping empty slots, slots whose start time is -1
        // and slots not started by time.
        for (int layer = foregroundSprites.length - 1; layer > -1; layer--)
        {
            if (foregroundSprites[layer] != -1 && foregroundStart[layer] <= time && foregroundStart[layer] != -1)
            {
                GameView.getSprites(foregroundSprites[layer])[0].draw(g, x + foregroundX[layer], y + foregroundY[layer], 0);
            }
        }
        short height = 0;
        // A missing or unloaded sprite counts as height 0. Example: y 0, foregroundY 132 and
        // height 0 give a column from 132 down to viewHeight 160, 28 pixels tall.
        if (foregroundSprites[index] != -1 && GameView.isLoaded(foregroundSprites[index]))
        {
            height = GameView.getSprites(foregroundSprites[index])[0].height;
        }
        int top = y + foregroundY[index] + height;
        GameView.drawColumn(g, x + foregroundX[index], top, viewHeight - top);
    }

    private final void drawLayers(Graphics g, int x, int y, int time)
    {
        int drawn = 0;
        // Layers are drawn in index order, so a higher index appears on top.
        for (int layer = 0; layer < layerSprites.length; layer++)
        {
            if (layerSprites[layer] != -1 && layerStart[layer] <= time)
            {
                GameView.getSprites(layerSprites[layer])[0].draw(g, x + layerX[layer], y + layerY[layer], 0);
            }
        }
    }

    private void handleStageOne(Graphics g, int state, int time, int x, int y, int offsetX, int offsetY)
    {
        switch (state)
        {
            case 301:
                {
                    GameView.startTimer();
                    GameView.loadResource(20, 11264);
                    GameView.loadResource(21, 15360);
                    loadActors();
                    GameView.loadResource(8, 23552);
                    prepare(1);
                    GameScreen.resetEffects();
                    return;
                }
            case 302:
                // Layer 1 is drawn only when the host is not enabled; the single foreground slot
                // is empty, and 310 then fills in positions and actor state.
                layerSprites = new byte[2];
                layerX = new int[2];
                layerY = new int[2];
                layerStart = new int[2];
                layerSprites[0] = 20;
                if (!host.isEnabled())
                {
                    layerSprites[1] = 21;
                }
                else
                {
                    layerSprites[1] = -1;
                }
                foregroundSprites = new byte[1];
                foregroundX = new int[1];
                foregroundY = new int[1];
                foregroundStart = new int[1];
                foregroundSprites[0] = -1;
                layoutCopy = new short[baseLayout.length];
                handleStageOne(g, 310, time, x, y, offsetX, offsetY);
                return;
            case 303:
                {
                    GameView.unloadResource(20);
                    GameView.unloadResource(21);
                    // References are dropped before freeMemory so their memory can be reclaimed.
                    baseLayout = null;
                    markerTable = null;
                    layerMaps = null;
                    GameScreen.releaseEffects();
                    GameView.unloadResource(8);
                    GameView.freeMemory();
                    return;
                }
            case 304:
                {
                    int now = time;
                    if (lastTickMs < 0L)
                    {
                        lastTickMs = now;
                    }
                    int elapsed;
                    // Elapsed time is 0 when negative, above 500 ms or outside gameState 5.
                    // lastTickMs still advances, so a pause does not add a jump. Example: last 980
                    // and now 1000 give 20.
                    if ((elapsed = (int) (now - lastTickMs)) < 0)
                    {
                        elapsed = 0;
                    }
                    if (elapsed > 500)
                    {
                        elapsed = 0;
                    }
                    if (gameState != 5)
                    {
                        elapsed = 0;
                    }
                    lastTickMs = now;
                    // A swing starts only when none is running and the lead actor, flipped and in
                    // state 12, overlaps the launcher; it also spawns a 30-point bonus above the
                    // launcher.
                    if (leadActor.flipped && swingTime == -1 && leadActor.state == 12 && leadActor.collidesWith(launcher))
                    {
                        swingTime = 0;
                        spawnBonus(30, 0, now, launcher.x, launcher.y - 1228, (byte) 11);
                        effectGlyph.setAnimation(15);
                    }
                    if (swingTime != -1)
                    {
                        // Milliseconds become frames at 60 per second. The offset rises from 0 to
                        // 17 over 300 ms, mirrors back down and ends at 600 ms, when the frame
                        // count reaches 36. The fall is released on the first tick at or past
                        // frame 18.
                        swingOffset = swingTime * 60 / 1000;
                        if (swingOffset < 36)
                        {
                            if (swingOffset >= 18)
                            {
                                swingOffset = 36 - swingOffset;
                                if (flightTime == -1 && !projectileDone)
                                {
                                    flightTime = 0;
                                }
                            }
                            if (swingOffset > 17)
                            {
                                swingOffset = 17;
                            }
                            // Scaled so that frame 17 moves the launcher by the gap between the
                            // projectile's right edge and the launcher's left edge, both in fixed
                            // point.
                            swingOffset *= projectile.x + (projectile.right << 8) - (launcher.x + (launcher.left << 8));
                            swingOffset /= 17;
                            swingTime += elapsed;
                        }
                        else
                        {
                            swingTime = -1;
                            swingOffset = 0;
                        }
                    }
                    if (!projectileDone)
                    {
                        if (flightTime != -1)
                        {
                            // The fall is linear at 300 fixed-point units per frame; 500 ms gives
                            // 30 frames and an offset of 9000.
                            flightOffset = flightTime * 60 / 1000;
                            flightOffset *= 300;
                            // Below y 32256 the projectile is held at that limit in state 3; once
                            // the unclamped fall exceeds the limit by more than 4800, the flight
                            // ends.
                            if (projectile.y + flightOffset > 32256)
                            {
                                projectile.state = 3;
                                if (4800 < flightOffset - (32256 - projectile.y))
                                {
                                    projectileDone = true;
                                    flightTime = -1;
                                }
                                flightOffset = 32256 - projectile.y;
                            }
                            else
                            {
                                projectile.state = 2;
                                // The test fires once, when the falling projectile passes the
                                // target's top edge. Reach is the sum of both right extents in
                                // fixed point, compared with the horizontal distance.
                                if (!hitChecked && projectile.y + flightOffset > targetActor.y + (targetActor.top << 8))
                                {
                                    int reach = targetActor.right + projectile.right << 8;
                                    if (projectile.x + reach >= targetActor.x && projectile.x - reach <= targetActor.x)
                                    {
                                        // Only an unblocked, unshielded hit knocks the target
                                        // back. Its path is cleared, the current position becomes
                                        // the start, and it is flipped into state 10 for 81 units.
                                        if (!isBlocked() && !isShielded())
                                        {
                                            projectileDone = true;
                                            targetActor.pathIndex = -1;
                                            targetActor.pathTime = 0;
                                            targetActor.startX = targetActor.x;
                                            targetActor.startY = targetActor.y;
                                            targetActor.state = 10;
                                            targetActor.flipped = !targetActor.flipped;
                                            targetActor.duration = 81;
                                        }
                                        // The bonus is awarded for any hit within reach, even a
                                        // blocked one: 1000 points, 2000 past y 18688, 3000 past y
                                        // 24832.
                                        int bonus = 1000;
                                        if (projectile.y + flightOffset > 18688)
                                        {
                                            bonus = 2000;
                                        }
                                        if (projectile.y + flightOffset > 24832)
                                        {
                                            bonus += 1000;
                                        }
                                        effectGlyph.setAnimation(19);
                                        spawnBonus(bonus, 1, now, viewWidth << 7, 8960, (byte) 12);
                                    }
                                    // Set on both hit and miss, so a flight that misses is not
                                    // tested again.
                                    hitChecked = true;
                                }
                            }
                            if (flightTime != -1)
                            {
                                flightTime += elapsed;
                                return;
                            }
                        }
                        else
                        {
                            // While no flight is running the projectile rests in state 1.
                            projectile.state = 1;
                        }
                    }
                    return;
                }
            case 305:
                drawLayers(g, offsetX + x, offsetY + y, time);
                return;
            case 306:
                // The launcher and projectile are drawn only for times above 999999; the launcher
                // is shifted by the swing, the projectile by the fall.
                if (time > 999999)
                {
                    drawProjectile(g, 0, launcher.x + swingOffset, launcher.y);
                    if (!projectileDone)
                    {
                        drawProjectile(g, projectile.state, projectile.x, projectile.y + flightOffset);
                    }
                }
                drawForeground(g, 0, offsetX, offsetY, time);
                return;
            case 307:
                {
                    // Reveals one dot per 80 ms after the first second. Dot n sits in column n/4
                    // and row n%4; dot 9, for example, is in column 2, row 1.
                    int shown = (time - 1000) / 80;
                    for (int dot = 0; dot < dotTotal; dot++)
                    {
                        int column = dot >> 2;
                        int row = dot & 3;
                        // With every dot collected, revealed dots are drawn at the body actor's x
                        // plus their scaled offsets, while their y uses offsetY alone. Unrevealed
                        // dots fall through to the grid branch because each index is below
                        // collectedCount.
                        if (dot < shown && collectedCount == dotTotal)
                        {
                            GameScreen.drawEffect(g, 0, bodyActor.x + (offsetX + dotOffsets[dot + dot] * 6 / 10 << 8),
                                    offsetY + dotOffsets[dot + dot + 1] * 6 / 10 << 8);
                        }
                        else if (dot < collectedCount)
                        {
                            GameScreen.drawEffect(g, 0, offsetX + 9 + (column << 2) << 8, offsetY + 31 - (row << 2) << 8);
                        }
                        else
                        {
                            // Uncollected slots get a brown left and bottom edge; only column 5,
                            // the last, also gets a right edge.
                            g.setColor(82, 44, 0);
                            g.drawLine(offsetX + 7 + (column << 2), offsetY + 27 - (row << 2), offsetX + 7 + (column << 2),
                                    offsetY + 27 + 4 - (row << 2));
                            g.drawLine(offsetX + 7 + (column << 2), offsetY + 27 + 4 - (row << 2), offsetX + 7 + 4 + (column << 2),
                                    offsetY + 27 + 4 - (row << 2));
                            if (column == 5)
                            {
                                g.drawLine(offsetX + 7 + 4 + (column << 2), offsetY + 27 - (row << 2), offsetX + 7 + 4 + (column << 2),
                                        offsetY + 27 + 4 - (row << 2));
                            }
                        }
                    }
                    break;
                }
            case 308:
                drawPanel(g, offsetX, x, y);
                return;
            case 309:
                drawStatus(g, time, offsetX, offsetY);
                break;
            case 310:
                {
                    // Layer 1 sits at (60, 86) and the foreground slot at y 132 with no sprite.
                    layerX[0] = 0;
                    layerY[0] = 0;
                    layerStart[0] = 0;
                    layerX[1] = 60;
                    layerY[1] = 86;
                    layerStart[1] = 0;
                    foregroundX[0] = 0;
                    foregroundY[0] = 132;
                    foregroundSprites[0] = -1;
                    for (int pos = 0; pos < baseLayout.length; pos++)
                    {
                        layoutCopy[pos] = baseLayout[pos];
                    }
                    if (!host.isEnabled())
                    {
                        // When the host is not enabled, only the first copied layout value changes
                        // sign.
                        layoutCopy[0] = (short) -layoutCopy[0];
                    }
                    markers = markerTable;
                    activeMaps = layerMaps;
                    dotTotal = 24;
                    barX = 14;
                    barY = 119;
                    barBottom = barY + 6;
                    barHeight = 32;
                    barWidth = 24;
                    labelX = 41;
                    labelGap = 4;
                    labelCount = 5;
                    // The projectile and launcher are placed at markers 408 and 407, converted to
                    // fixed point, with their hit extents set.
                    findMarker(408, 0);
                    projectile.x = markerX << 8;
                    projectile.y = markerY << 8;
                    projectile.state = 1;
                    projectile.flipped = false;
                    projectile.top = -6;
                    projectile.left = -2;
                    projectile.bottom = 0;
                    projectile.right = 2;
                    projectile.speedX = 0;
                    projectile.speedY = 0;
                    findMarker(407, 0);
                    launcher.x = markerX << 8;
                    launcher.y = markerY << 8;
                    launcher.state = 1;
                    launcher.flipped = false;
                    launcher.top = -9;
                    launcher.left = -1;
                    launcher.bottom = 0;
                    launcher.right = 1;
                    launcher.speedX = 0;
                    launcher.speedY = 0;
                    // The swing and flight clocks are idle, and lastTickMs is -1 so the next tick
                    // starts from zero elapsed time.
                    swingTime = -1;
                    swingOffset = 0;
                    flightOffset = 0;
                    flightTime = -1;
                    projectileDone = false;
                    lastTickMs = -1L;
                    return;
                }
            case 311:
                return;
            default:
                break;
        }
    }
}
