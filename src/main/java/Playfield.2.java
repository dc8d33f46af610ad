/*
 * Runs a game's screen flow as a state machine. Each handleEvent call first updates a draw counter
 * and the elapsed time, then branches on gameState and on the event code. The states cover loading
 * in steps, waiting for a slot load, three timed intro scripts and a shorter restart intro, play,
 * two timed ending scripts, a fade-out, and command and draw screens. Intro timing uses ticks,
 * yOffset = (elapsedTime - 500) * 60 / 1000, so 60 ticks per second start after half a second. A
 * positive result sends 506 to the old state, switches gameState and sends 507 to the new one,
 * with positions kept in 8 fractional bits.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Playfield
{
  /**
   * Every table field from here through intRows is filled in loading step 3 and indexed by tick
   * offsets in the intro scripts, so each table must be long enough for its tick window.
   */
  private short[] shortTableA;
  private short[] bandXs;
  private short[] bandYs;
  private short[] layoutB;
  private short[] layoutC;
  private short[] shortTableG;
  private short[] hitBoxes;
  private short[] auxShorts;
  private short[] cloudXs;
  private short[] animOffsets;
  private byte[] actorX;
  private byte[] actorY;
  private byte[] actorVelX;
  private byte[] actorVelY;
  private byte[] byteTableF;
  private byte[] byteTableG;
  private byte[] actorHeight;
  private byte[] byteTableI;
  private byte[] altFramesA;
  private byte[] altFramesB;
  private byte[] actorHitLeft;
  private byte[] actorHitTop;
  private byte[] actorHitRight;
  private byte[] actorHitBottom;
  private byte[] actorAnimTick;
  private byte[] actorFrame;
  private byte[] byteBufferR;
  private byte[] actorState;
  private byte[] actorTimer;
  private byte[] byteBufD;
  private byte[] byteBufferV;
  private byte[] byteBufferW;
  private short[] bounceOffsets;
  private short[] dropOffsets;
  private short[] jumpOffsets;
  private byte[] byteBufferX;
  private byte[] byteBufferY;
  private byte[][] byteRowsB;
  private byte[][] byteRowsC;
  private short[][] animTablesA;
  private short[][] animTablesB;
  private short[][] animTablesC;
  private short[][] animTablesD;
  private short[][] animTablesE;
  private short[][] animTablesF;
  private short[][] animTablesG;
  private short[][] animTablesH;
  private short[][] animTablesI;
  private short[][] animTablesJ;
  private short[][] animTablesK;
  private short[][] animTablesL;
  private int[][] intRows;
  /**
   * Holds up to 15 characters before it has to grow; no shown path in this method writes to it.
   */
  private final StringBuffer textBuffer = new StringBuffer(15);
  GameObject background;
  private GameObject camera;
  private GameObject cameraTarget;
  private Random random;
  private boolean flagPending;
  /**
   * Default view size in pixels; the reveal clip, the black cover and the frame-rate text position
   * all derive from these two values.
   */
  private int viewWidth = 128;
  private int viewHeight = 160;
  /**
   * Starts in state 1, so the first events run the stepwise loading sequence.
   */
  int gameState = 1;
  private int cursorIndex;
  boolean facingLeft;
  /**
   * Vertical shake offset for level kind 1, set from actorVelY during the shake window and zero
   * otherwise.
   */
  private int cameraOffset2;
  /**
   * Pixel lift added, after shifting by 8, to the vertical position of header and glyph draws, and
   * passed to every drawState call.
   */
  private int cameraLift;
  /**
   * Milliseconds since the current state was entered: event 507 sets it to zero and each 509 adds
   * its arg.
   */
  private int elapsedTime;
  /**
   * Number of draw events since the current state was entered; the frame-rate overlay divides it
   * by elapsedTime.
   */
  private int indexX;
  /**
   * Keeps the per-run values read back by index, such as 0 (tier), 1 (level), 2 and 3 (a count
   * lowered when a run ends with lives left).
   */
  GameObject soundPlayer = null;
  /**
   * Loading step counter for state 1; it is reset on entry and advanced once per process event.
   */
  private int indexY;
  private boolean finished;
  /**
   * One-shot guards: flagA stops the shake sound and vibration from repeating, and flagB stops the
   * intro sound from repeating; state 3 clears both on entry.
   */
  private boolean flagA = false;
  private boolean flagB = false;
  private boolean flagC;
  private boolean flagD;
  private boolean flagE;
  private boolean downPressed;
  private GameObject actorA;
  private GameObject bossActor;
  private GameObject actor;
  private GameObject cameraSprite;
  private int levelKind = 1;
  private boolean active;
  private byte[] activeFrames = null;
  private int fireIndex;
  /**
   * A value of -1 means not yet recorded; state 6 stores the elapsed time here the first time the
   * actor falls below the view.
   */
  private int bossSpawnY = -1;
  /**
   * Chooses the variant of the state 6 sequence (2, 3 or 4), and in the fade state it decides one
   * paintScene flag.
   */
  private int offsetG = 0;
  /**
   * Target state for the fade state 8, set by the ending states before they return 8.
   */
  private int nextState;
  private int returnState;
  /**
   * When true, the fade state advances the level before it moves on to nextState.
   */
  private boolean changeLevel = false;
  private int attackTimer;
  private int activeCount = 0;
  private GameObject[] sprites = null;
  /**
   * Written by computeCurvePoint and read straight after it as the sprite position.
   */
  private int outX;
  private int outY;
  private long elapsedMs;
  private boolean coinsDone;
  private boolean flagS;
  private int[] cacheArray = null;
  /**
   * offsetBaseY, baseY2 and rangeA feed scaleX and scaleY, which are computed on entry to states 3
   * and 4.
   */
  private int offsetBaseY;
  private int baseY2;
  private int rangeA;
  private int scaleX;
  private int scaleY;
  /**
   * The code reads this pair after each findLevelEntry call as that entry's position in whole
   * pixels, then shifts it to 8 fractional bits in place, so each use must call findLevelEntry
   * again first.
   */
  private int baseX;
  private int baseY;
  public GameScreen canvas = null;

  /**
   * Handles one event for the current state and returns the state to move to, or 0 to stay;
   * graphics may be null for events other than 504.
   */
  private int handleEvent(Graphics graphics, int event, int arg)
  {
    // Runs before the per-state switch, so a state's 507 handler already sees elapsedTime and
    // indexX at zero, and its 509 handler sees the time including this call's arg.
    switch(event) 
      {
      case 504 /* draw */: 
        ++indexX;
        break;
      case 507 /* begin transition in */:
        elapsedTime = 0;
        indexX = 0;
        break;
      case 509 /* process */:
        elapsedTime += arg;
        break;
      default:
        break;
      }

    // Only a positive result triggers the transition at the end of the method.
    int result = 0;
    switch (gameState) 
      { 
      case 1: 
        {
          switch(event) 
            {
            case 504:
              // Draws the loading screen with fixed arguments while the steps below run.
              GameScreen.drawLabel(graphics, canvas, 0, viewWidth, viewHeight, 0, 31, false);
              break;
            case 507:
              indexY = 0;
              break;
            case 509:
              // loading is spread over several frames, one step each
              switch(indexY) 
                {
                // Seeds the generator with the current time, so each run gets a different
                // sequence.
                case 0:
                  random = new Random(System.currentTimeMillis());
                  break;
                case 1:
                  levelKind = 1;
                  soundPlayer = new GameObject(0, 0);
                  soundPlayer.init();
                  break;
                case 2: 
                  GameView.resetScore();
                  break;
                case 3: 
                  {
                    // All tables are read in this one process step, so this frame takes longest;
                    // unloadChunk runs right after the last read.
                    shortTableA = readShorts(63504);
                    hitBoxes = readShorts(63524);
                    auxShorts = readShorts(63525);
                    cloudXs = readShorts(63526);
                    animOffsets = readShorts(63527);
                    actorX = readBytes(63521);
                    actorY = readBytes(63522);
                    actorVelX = readBytes(63523);
                    actorVelY = readBytes(63520);
                    byteTableF = readBytes(63519);
                    byteTableG = readBytes(63517);
                    actorHeight = readBytes(63518);
                    altFramesA = readBytes(63530);
                    altFramesB = readBytes(63529);
                    actorHitLeft = readBytes(63531);
                    actorHitTop = readBytes(63532);
                    actorHitRight = readBytes(63534);
                    actorHitBottom = readBytes(63533);
                    actorAnimTick = readBytes(63535);
                    actorFrame = readBytes(63536);
                    byteBufferR = readBytes(63514);
                    actorState = readBytes(63515);
                    actorTimer = readBytes(63513);
                    byteBufD = readBytes(63511);
                    byteBufferV = readBytes(63512);
                    byteBufferW = readBytes(63510);
                    bounceOffsets = readShorts(63506);
                    byteBufferY = readBytes(63505);
                    dropOffsets = readShorts(63508);
                    byteBufferX = readBytes(63507);
                    jumpOffsets = readShorts(63509);
                    animTablesA = readShortTable(63492);
                    animTablesB = readShortTable(63493);
                    animTablesC = readShortTable(63494);
                    animTablesD = readShortTable(63495);
                    animTablesE = readShortTable(63496);
                    animTablesF = readShortTable(63497);
                    animTablesG = readShortTable(63498);
                    animTablesH = readShortTable(63499);
                    animTablesI = readShortTable(63500);
                    animTablesJ = readShortTable(63501);
                    animTablesK = readShortTable(63502);
                    animTablesL = readShortTable(63503);
                    intRows = readIntTable(63528);
                    ((GameView)canvas).unloadChunk();
                  }
                  break;
                case 4: 
                  GameView.clearAllSlots();
                  break;
                case 5: 
                  {
                    // The slot clear is put off to the end of the step, after soundPlayer has been
                    // filled, and happens only when a flag was pending and takeFlag returned
                    // false.
                    boolean needClear = false;
                    GameView.stopAudio();
                    if(flagPending && !takeFlag()) 
                      needClear = true;
                    // Fills the run values from the camera: 0 is the tier of the camera level, 1
                    // the level itself, and 3 starts at 4 when isModeSet is false or 2 when it is
                    // true; states 6 and 8 later read these.
                    soundPlayer.setValue(0, GameView.getTierIndex(camera.getLevel()));
                    soundPlayer.setValue(1, camera.getLevel());
                    soundPlayer.setValue(2, 0);
                    if(!camera.isModeSet()) 
                      soundPlayer.setValue(3, 4);
                    else 
                      soundPlayer.setValue(3, 2);
                    soundPlayer.setValue(4, camera.isModeSet() ? 0 : 1);
                    soundPlayer.setValue(5, 0);
                    soundPlayer.setValue(7, camera.getSetting());
                    // levelKind picks which intro script state 3 plays (1, 2 or 3) and which
                    // sounds the intro and ending states use.
                    levelKind = GameView.mapLevel(soundPlayer.getValue(1));
                    drawState(null, 301, 0, 0, 0, 0, cameraLift);
                    facingLeft = false;
                    if (needClear) 
                      canvas.clearSlots();
                  }
                  break;
                // Steps 0 to 5 each take one process event, so on the seventh event indexY is 6
                // and state 2 is entered; indexY still increments afterwards.
                default:
                  result = 2;
                  GameScreen.setDefaultLevel();
                  break;
                }
              indexY++;
              break;
            default:
              break;
            } 
        }
        break;

      case 2: 
        {
          switch(event) 
            {
            case 504:
              // Shows progress using the memory level and the pending count while slots load.
              GameScreen.drawLabel(graphics, canvas, 0, viewWidth, viewHeight, GameView.getMemoryLevel(), GameView.getPendingCount(), false);
              break;
            case 507:
              GameView.stopAudio();
              GameView.releaseUnused();
              break;
            case 509:
              // loadSlot is polled on every process event until it returns true; the next state is
              // then whatever GameView.menuIndex holds.
              if (GameView.loadSlot((GameView)canvas)) 
                {
                  GameView.resetCounters();
                  result = GameView.menuIndex;
                }
              break;
            default:
              break;
            } 
        }
        break;

      case 3: 
        {
          switch(event) 
            {
            case 504:
              {
                // elapsedTime 500 gives tick 0 and 1500 gives tick 60, while 0 gives -30, so every
                // window below starts half a second after entry.
                int yOffset = (elapsedTime - 500) * 60 / 1000;
                // Ten is the fallback end tick for level kinds without a script; each scripted
                // case sets its own.
                int endFrame = 10;
                int revealTime = elapsedTime;
                if(revealTime < 0) 
                  revealTime = 0;
                // The visible strip grows half a pixel per millisecond from the bottom; with a
                // 160-pixel view it is full after 320 ms.
                int revealHeight = revealTime >> 1;
                if(revealHeight > viewHeight) 
                  revealHeight = viewHeight;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setColor(0);
                // Everything above the strip is painted black, and the clip keeps the scene draws
                // below inside the strip, so the scene is revealed from bottom to top.
                graphics.fillRect(0, 0, viewWidth, viewHeight - revealHeight);
                graphics.setClip(0, viewHeight - revealHeight, viewWidth, revealHeight);
                switch(levelKind) 
                  {
                  case 1: 
                    {
                      endFrame = 525;
                      byte offset = 0;
                      // The shake covers ticks 482 to 505, indexing actorVelY from 0 to 23, so
                      // that table needs at least 24 entries.
                      if(yOffset >= 482 && yOffset <= 505) 
                        {
                          if(!flagA) 
                            {
                              GameView.playSfx((byte)13);
                              GameView.vibrate2(250);
                            }
                          flagA = true;
                          offset = actorVelY[yOffset - 482];
                          cameraOffset2 = offset;
                        }
                      else 
                        cameraOffset2 = 0;
                      // Draw calls paint over earlier ones, so the order of drawState and
                      // drawFrame calls in each case sets the layering.
                      drawState(graphics, 305, elapsedTime, 0, offset, 0, cameraLift);
                      if(yOffset >= 49) 
                        drawState(graphics, 307, 0, 0, 0, 0, cameraLift);
                      // level entries are in pixels; sprites use 8 fractional bits
                      findLevelEntry(403, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      // The boss faces one way until tick 221, turns at 221, switches to frame 4
                      // for ticks 253 to 258 and to frame 5 from 259.
                      if(yOffset >= 50) 
                        {
                          if(yOffset < 221) 
                            bossActor.drawFrame(graphics, 3, baseX, baseY, false);
                          else if(yOffset < 253) 
                            bossActor.drawFrame(graphics, 3, baseX, baseY, true);
                          else if(yOffset < 259) 
                            bossActor.drawFrame(graphics, 4, baseX, baseY, true);
                          else 
                            bossActor.drawFrame(graphics, 5, baseX, baseY, true);
                        }
                      findLevelEntry(401, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      if(yOffset >= 50) 
                        {
                          // From tick 221 to 433 actorA shows frame 13 moved 512 units (2 pixels)
                          // right, then frame 6 until 513, then frame 0.
                          if(yOffset >= 221) 
                            {
                              if(yOffset < 434) 
                                actorA.drawFrame(graphics, 13, baseX + 512, baseY, false);
                              else if(yOffset < 514) 
                                actorA.drawFrame(graphics, 6, baseX, baseY, false);
                              else 
                                actorA.drawFrame(graphics, 0, baseX, baseY, false);
                            } 
                          else 
                            actorA.drawFrame(graphics, 0, baseX, baseY, false);
                        }
                      if(yOffset >= 221) 
                        {
                          // Header 2 is placed 2560 units (10 pixels) right of and 2304 units (9
                          // pixels) above entry 401.
                          if(yOffset < 434) 
                            GameScreen.drawHeader(graphics, 2, 0 + baseX + 2560, (cameraLift << 8) + baseY - 2304);
                          else if(active && findLevelEntry(412, 0) >= 0) 
                            GameScreen.drawHeader(graphics, 2, 0 + baseX << 8, (cameraLift << 8) + (baseY << 8) + (cameraOffset2 << 8));
                        }
                      // exitX is 15 pixels in from the right edge, 113 pixels or 28928 units for a
                      // 128-pixel view; with an entry at x 40 (10240 units), exitMidX is (28928 +
                      // 10240) / 2 = 19584.
                      findLevelEntry(414, 0);
                      int exitY = baseY << 8;
                      int exitX = viewWidth - 15 << 8;
                      int targetX = baseX << 8;
                      int exitMidX = exitX + targetX >> 1;
                      if(yOffset >= 50) 
                        {
                          if(yOffset < 88) 
                            actor.drawFrame(graphics, 2, exitX, exitY, true);
                          else if(yOffset < 120) 
                            {
                              // First leg: over 32 ticks the actor moves from exitX to the
                              // midpoint, cycling 8 walk frames at 6 ticks each; at tick 104 it is
                              // halfway along the leg and on frame 2.
                              int cameraX = exitX + (yOffset - 88) * (exitMidX - exitX) / 32;
                              actor.drawFrame(graphics, (yOffset - 88) / 6 % 8, cameraX, exitY, true);
                            } 
                          else if(yOffset < 160) 
                            {
                              // Second leg: over 40 ticks from the midpoint to targetX, holding
                              // frame 11.
                              int cameraX = exitMidX + (yOffset - 120) * (targetX - exitMidX) / 40;
                              actor.drawFrame(graphics, 11, cameraX, exitY, true);
                            } 
                          else if(yOffset < 306) 
                            actor.drawFrame(graphics, 11, targetX, exitY, true);
                          else if(yOffset >= 323 && yOffset < 334) 
                            actor.drawFrame(graphics, 18, targetX, exitY - hitBoxes[yOffset - 323], true);
                          else if(yOffset >= 346 && yOffset < 353) 
                            actor.drawFrame(graphics, 18, targetX, exitY - auxShorts[yOffset - 346], true);
                          else if(yOffset >= 355 && yOffset < 366) 
                            actor.drawFrame(graphics, 18, targetX, exitY - hitBoxes[yOffset - 355], true);
                          else if(yOffset >= 376 && yOffset < 383) 
                            actor.drawFrame(graphics, 18, targetX, exitY - auxShorts[yOffset - 376], true);
                          else if(yOffset >= 387 && yOffset < 398) 
                            actor.drawFrame(graphics, 18, targetX, exitY - hitBoxes[yOffset - 387], true);
                          else if(yOffset >= 408 && yOffset < 415) 
                            actor.drawFrame(graphics, 18, targetX, exitY - auxShorts[yOffset - 408], true);
                          else if(yOffset < 435) 
                            actor.drawFrame(graphics, 18, targetX, exitY, true);
                          else if(yOffset < 461) 
                            actor.drawFrame(graphics, 18, targetX - cloudXs[yOffset - 435], exitY - animOffsets[yOffset - 435], true);
                          else if(yOffset < 481) 
                            {
                              // The actor falls in a straight line from 1075 units below exitY to
                              // 18688 units (73 pixels) over 20 ticks, then stays there.
                              int startY = exitY + 1075;
                              int cameraY = startY + (yOffset - 461) * (18688 - startY) / 20;
                              actor.drawFrame(graphics, 18, targetX - 1843, cameraY, true);
                            } 
                          else 
                            actor.drawFrame(graphics, 18, targetX - 1843, 18688, true);
                        }
                      drawState(graphics, 306, yOffset, elapsedTime, 0, 0, cameraLift);
                      findLevelEntry(414, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      // The camera sprite sits at a fixed offset from entry 414, about 10.8 pixels
                      // left and 17.4 pixels up.
                      baseX -= 2764;
                      baseY -= 4454;
                      if(yOffset >= 160) 
                        {
                          // The camera sprite is drawn from tick 160 to 228, and header 1 takes
                          // its place at the same spot until tick 433.
                          if(yOffset < 229) 
                            {
                              cameraSprite.posX = baseX;
                              cameraSprite.posY = baseY;
                              drawActor(graphics, cameraSprite, 0, 0);
                            } 
                          else if(yOffset < 434) 
                            GameScreen.drawHeader(graphics, 1, 0 + baseX, (cameraLift << 8) + baseY);
                        }
                      drawState(graphics, 309, yOffset - 514, elapsedTime, 0, 0, cameraLift);
                      drawState(graphics, 308, 0, soundPlayer.getValue(2), GameView.getProgress(), 0, cameraLift);
                      findLevelEntry(403, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      // The sprite holds still for ticks 269 to 276, then follows curve row 0 for
                      // 28 ticks.
                      if(yOffset >= 269) 
                        {
                          if(yOffset < 277) 
                            {
                              cameraSprite.posX = baseX - 1843;
                              cameraSprite.posY = baseY - 4300;
                              cameraSprite.frame = 0;
                              cameraSprite.rotation = 0;
                              drawActor(graphics, cameraSprite, 0, 0);
                            } 
                          else if(yOffset < 305) 
                            {
                              // position along path 0, 16.16 fixed-point progress
                              long total = (yOffset - 277 << 16) / 28;
                              // total runs from 0 at tick 277 toward 65536; at tick 291 it is (14
                              // << 16) / 28 = 32768, halfway. The curve point comes back in outX
                              // and outY, and a negative frame from the table is used as its
                              // absolute value.
                              computeCurvePoint(intRows, 0, total, baseX - 1843, baseY - 4300);
                              int frame = GameView.pickFrameFromTable(intRows, 0, total);
                              if(frame < 0) 
                                frame = -frame;
                              cameraSprite.posX = outX;
                              cameraSprite.posY = outY;
                              cameraSprite.frame = frame;
                              cameraSprite.rotation = 0;
                              drawActor(graphics, cameraSprite, 0, 0);
                            } 
                          else if(yOffset < 300) 
                            {
                              cameraSprite.posX = baseX - 2611;
                              cameraSprite.posY = baseY - 4300;
                              cameraSprite.frame = 0;
                              cameraSprite.rotation = 0;
                              cameraSprite.flipped = false;
                              drawActor(graphics, cameraSprite, 0, 0);
                            } 
                          else if(yOffset < 514) 
                            {
                              // Glyph 0 of slot 8 is drawn with its own anchor subtracted. Glyph 1
                              // goes left of it by its anchor plus 2 pixels, and is moved down by
                              // its anchorY minus half of glyph 0's anchorY.
                              short segX = GameView.getSlotGlyphs(8)[0].anchorX;
                              short segY = GameView.getSlotGlyphs(8)[0].anchorY;
                              int glyphX = baseX - 1382;
                              int glyphY = baseY - 3686;
                              GameView.drawSpriteSimple(graphics, GameView.getSlotGlyphs(8), 0, glyphX - (segX << 8), (cameraLift << 8) + glyphY - (segY << 8));
                              int nextX = glyphX - (GameView.getSlotGlyphs(8)[1].anchorX + 2 << 8);
                              int nextY = glyphY + (GameView.getSlotGlyphs(8)[1].anchorY - segY / 2 << 8);
                              GameView.drawSpriteSimple(graphics, GameView.getSlotGlyphs(8), 1, nextX, (cameraLift << 8) + nextY);
                            }
                        }
                      // Level labels stay on until tick 519, just before the script's end tick of
                      // 525.
                      if(yOffset < 519) 
                        drawLevelLabels(graphics, yOffset, 46, camera.getDisplayedLevel());
                    }
                    break;

                  case 2: 
                    {
                      // The kind 2 script is shorter, ending after tick 203, and has no shake or
                      // walk-in.
                      endFrame = 203;
                      drawState(graphics, 305, elapsedTime, 0, 0, 0, cameraLift);
                      if(yOffset >= 49) 
                        drawState(graphics, 307, 0, 0, 0, 0, cameraLift);
                      findLevelEntry(403, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      if(yOffset >= 46) 
                        {
                          if(yOffset < 61) 
                            bossActor.drawFrame(graphics, 12, baseX, baseY, true);
                          else if(yOffset < 69) 
                            bossActor.drawFrame(graphics, 9, baseX, baseY, true);
                          else 
                            bossActor.drawFrame(graphics, 10, baseX, baseY, true);
                        }
                      findLevelEntry(401, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      if(yOffset >= 46) 
                        actorA.drawFrame(graphics, 0, baseX, baseY, false);
                      findLevelEntry(414, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      if(yOffset >= 50) 
                        actor.drawFrame(graphics, 2, baseX, baseY, true);
                      drawState(graphics, 306, yOffset, elapsedTime, 0, 0, cameraLift);
                      drawState(graphics, 309, yOffset - 193, elapsedTime, 0, 0, cameraLift);
                      drawState(graphics, 308, 0, soundPlayer.getValue(2), GameView.getProgress(), 0, cameraLift);
                      findLevelEntry(403, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      // Same two-glyph layout as kind 1, but it pairs glyph 0 with glyph 2, during
                      // ticks 69 to 197.
                      if(yOffset >= 69 && yOffset < 198) 
                        {
                          short segX = GameView.getSlotGlyphs(8)[0].anchorX;
                          short segY = GameView.getSlotGlyphs(8)[0].anchorY;
                          int glyphX = baseX - 1382;
                          int glyphY = baseY - 3686;
                          GameView.drawSpriteSimple(graphics, GameView.getSlotGlyphs(8), 0, glyphX - (segX << 8), (cameraLift << 8) + glyphY - (segY << 8));
                          int nextX = glyphX - (GameView.getSlotGlyphs(8)[2].anchorX + 2 << 8);
                          int nextY = glyphY + (GameView.getSlotGlyphs(8)[2].anchorY - segY / 2 << 8);
                          GameView.drawSpriteSimple(graphics, GameView.getSlotGlyphs(8), 2, nextX, (cameraLift << 8) + nextY);
                        }
                      if(yOffset < 198) 
                        drawLevelLabels(graphics, yOffset, 46, camera.getDisplayedLevel());
                    }
                    break;

                  case 3: 
                    {
                      endFrame = 365;
                      drawState(graphics, 305, elapsedTime, 0, 0, 0, cameraLift);
                      int x;
                      int y;
                      // The path is piecewise linear, and each segment starts where the last one
                      // ended. At tick 112, x = 384 + 1920 = 2304 and y = -3017 + 11163 = 8146;
                      // later the joints are at (9792, 3696), (19264, 3696), (24064, 754), and
                      // finally y returns to -3017 at tick 315.
                      if(yOffset < 31) 
                        {
                          x = 384;
                          y = -3017;
                        } 
                      else if(yOffset < 112) 
                        {
                          x = 384 + (yOffset - 31) * 1920 / 81;
                          y = -3017 + (yOffset - 31) * 11163 / 81;
                        } 
                      else if(yOffset < 175) 
                        {
                          x = 2304 + (yOffset - 112) * 7488 / 63;
                          y = 8146 + (yOffset - 112) * -4450 / 63;
                        } 
                      else if(yOffset < 252) 
                        {
                          x = 9792 + (yOffset - 175) * 9472 / 77;
                          y = 3696;
                        } 
                      else if(yOffset < 298) 
                        {
                          x = 19264 + (yOffset - 252) * 4800 / 46;
                          y = 3696 + (yOffset - 252) * -2942 / 46;
                        } 
                      else if(yOffset < 315) 
                        {
                          x = 24064;
                          y = 754 + (yOffset - 298) * -3771 / 17;
                        } 
                      else 
                        {
                          x = 24064;
                          y = -3017;
                        }
                      // The shift binds before the mask, so the frame is (yOffset >> 3) & 3 with 3
                      // mapped back to 1; this gives 0, 1, 2, 1 with each frame held 8 ticks.
                      int frame = 3 & yOffset >> 3;
                      if(frame == 3) 
                        frame = 1;
                      GameView.drawSpriteSimple(graphics, GameView.getSlotGlyphs(13), frame, x, (cameraLift << 8) + y);
                      // The boss frame alternates between 16 and 17 on the same 8-tick phase. Up
                      // to tick 297 it rides 2073 units below the glyph path. It then drops from
                      // 2827 to entry 403's y over 17 ticks, and after tick 330 it shows frame 0.
                      int baseFrame = 16;
                      if((3 & yOffset >> 3) != 0) 
                        ++baseFrame;
                      if(yOffset < 298) 
                        y += 2073;
                      else if(yOffset < 315) 
                        {
                          findLevelEntry(403, 0);
                          y = 2827 + (yOffset - 298) * ((baseY << 8) - 2827) / 17;
                        } 
                      else 
                        {
                          findLevelEntry(403, 0);
                          y = baseY << 8;
                          baseFrame = 16;
                          if(yOffset > 330) 
                            baseFrame = 0;
                        }
                      bossActor.drawFrame(graphics, baseFrame, x, y, false);
                      findLevelEntry(401, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      if(yOffset >= 31) 
                        {
                          if(yOffset < 158) 
                            actorA.drawFrame(graphics, 0, baseX, baseY, false);
                          else 
                            actorA.drawFrame(graphics, 6, baseX, baseY, false);
                        }
                      findLevelEntry(414, 0);
                      baseX <<= 8;
                      baseY <<= 8;
                      if(yOffset >= 31) 
                        actor.drawFrame(graphics, 2, baseX, baseY, true);
                      drawState(graphics, 306, yOffset, elapsedTime, 0, 0, cameraLift);
                      drawState(graphics, 309, yOffset - 355, elapsedTime, 0, 0, cameraLift);
                      drawState(graphics, 308, 0, soundPlayer.getValue(2), GameView.getProgress(), 0, cameraLift);
                      // Header 15 appears at fixed spots for set tick ranges and is hidden for
                      // ticks 172 to 188 and from 330 on.
                      if(yOffset >= 105) 
                        {
                          if(yOffset < 172) 
                            GameScreen.drawHeader(graphics, 15, 4928, (cameraLift << 8) + 12445);
                          else if(yOffset >= 189) 
                            {
                              if(yOffset < 238) 
                                GameScreen.drawHeader(graphics, 15, 14144, (cameraLift << 8) + 7844);
                              else if(yOffset < 291) 
                                GameScreen.drawHeader(graphics, 15, 20480, (cameraLift << 8) + 7844);
                              else if(yOffset < 330) 
                                GameScreen.drawHeader(graphics, 15, 27008, (cameraLift << 8) + 6336);
                            }
                        }
                      if(yOffset < 460) 
                        drawLevelLabels(graphics, yOffset, 46, camera.getDisplayedLevel());
                    }
                    break;
                  default:
                    break;
                  }
                // The saved clip is restored before the end check, so later draws, such as the
                // frame-rate overlay, are not limited to the reveal strip.
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                // The draw event ends the intro here: it marks it finished, calls setupActors with
                // the elapsed time and switches to play state 5 in the same call.
                if(yOffset > endFrame) 
                  {
                    finished = true;
                    flagS = false;
                    setupActors(elapsedTime);
                    result = 5;
                  }
              }
              break;
            case 506:
              ((GameView)canvas).unloadChunk();
              break;
            case 507:
              // Entry resets the flags and the three actors, and copies tier and level from
              // soundPlayer values 0 and 1 into the camera.
              active = true;
              coinsDone = false;
              cursorIndex = 0;
              activeCount = 0;
              actorA.reset();
              actor.reset();
              bossActor.reset();
              setPaused(false);
              flagA = false;
              flagB = false;
              camera.setTier(soundPlayer.getValue(0));
              camera.setDisplayedLevel(soundPlayer.getValue(1));
              drawState(null, 302, 0, 0, 0, 0, cameraLift);
              drawState(null, 311, 0, 0, 0, 0, cameraLift);
              GameView.releaseUnused();
              // The subtraction binds before the shift, so scaleY is (baseY2 - offsetBaseY) * 256
              // / 100; for rangeA = 50, scaleX = 12800 / 100 = 128.
              scaleX = (rangeA << 8) / 100;
              scaleY = (baseY2 - offsetBaseY << 8) / 100;
              GameView.setCursorState(51);
              finished = false;
              break;
            case 509:
              {
                int yOffset = (elapsedTime - 500) * 60 / 1000;
                // After tick 50 the intro sound for kind 1 or 3 plays once; kind 2 has none.
                if(yOffset > 50) 
                  {
                    if (!flagB) 
                      {
                        switch(levelKind) 
                          {
                          case 1: 
                            GameView.playSfx((byte)1);
                            break;
                          case 3: 
                            GameView.playSfx((byte)4);
                            break;
                          default:
                            break;
                          }
                      }
                    flagB = true;
                  }
                // When background.hasFlags accepts this mask, the canvas is asked for state 3 with
                // argument 0 on every process event.
                if(background.hasFlags(25165824 /* 0x1800000 */)) 
                  canvas.requestState(3, 0);
                if(finished) 
                  {
                    flagS = false;
                    setupActors(elapsedTime);
                    result = 5;
                  }
              }
              break;
            default:
              break;
            }
        }
        break;

      case 4: 
        {
          switch(event) 
            {
            case 504:
              {
                // Restart intro: it uses the same reveal as state 3, with the actors standing at
                // the positions set on entry.
                int yOffset = (elapsedTime - 500) * 60 / 1000;
                int revealTime = elapsedTime;
                if(revealTime < 0) 
                  revealTime = 0;
                int revealHeight = revealTime >> 1;
                if(revealHeight > viewHeight) 
                  revealHeight = viewHeight;
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setColor(0);
                graphics.fillRect(0, 0, viewWidth, viewHeight - revealHeight);
                graphics.setClip(0, viewHeight - revealHeight, viewWidth, revealHeight);
                drawState(graphics, 305, elapsedTime, 0, 0, 0, cameraLift);
                if(yOffset >= 59) 
                  drawState(graphics, 307, 0, 0, 0, 0, cameraLift);
                if(yOffset >= 60) 
                  {
                    bossActor.flipped = true;
                    bossActor.frame = 5;
                    drawPlayer(graphics);
                  }
                if(yOffset >= 60) 
                  actor.drawFrame(graphics, 18, actor.posX, actor.posY, true);
                if(yOffset >= 60) 
                  actorA.drawFrame(graphics, 0, actorA.posX, actorA.posY, false);
                drawState(graphics, 306, yOffset - 10, elapsedTime, 0, 0, cameraLift);
                drawState(graphics, 309, yOffset - 50, elapsedTime, 0, 0, cameraLift);
                drawLevelLabels(graphics, yOffset, 55, soundPlayer.getValue(1));
                drawState(graphics, 308, 0, soundPlayer.getValue(2), GameView.getProgress(), 0, cameraLift);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
              }
              break;
            case 506:
              ((GameView)canvas).unloadChunk();
              break;
            case 507:
              GameView.setCursorState(51);
              drawState(null, 310, 0, 0, 0, 0, cameraLift);
              scaleX = (rangeA << 8) / 100;
              scaleY = (baseY2 - offsetBaseY << 8) / 100;
              activeCount = 0;
              bossActor.frame = 3;
              bossActor.flipped = true;
              // The boss, actor and actorA are placed at entries 403, 405 and 401, converted to 8
              // fractional bits.
              findLevelEntry(403, 0);
              bossActor.posX = baseX << 8;
              bossActor.posY = baseY << 8;
              findLevelEntry(405, 0);
              actor.posX = baseX << 8;
              actor.posY = baseY << 8;
              findLevelEntry(401, 0);
              actorA.posX = baseX << 8;
              actorA.posY = baseY << 8;
              break;
            case 509:
              {
                int yOffset = (elapsedTime - 500) * 60 / 1000;
                // Tick 125 is first reached at elapsedTime 2584 ms, when the state hands over to
                // play.
                if(yOffset > 124) 
                  {
                    active = false;
                    flagS = false;
                    setupActors(elapsedTime);
                    result = 5;
                  }
                // Checking result first keeps a state request from being made while this call is
                // already switching states.
                if(result == 0 && background.hasFlags(25165824 /* 0x1800000 */)) 
                  canvas.requestState(3, 0);
              }
              break;
            default:
              break;
            }
        }
        break;

      case 5: 
        result = processPlayState(graphics, event, arg, elapsedTime);
        break;

      case 6:
        {
          int duration = 7000;
          switch(event) 
            {
            case 504:
              activeFrames = null;
              paintScene(graphics, elapsedTime, true, true);
              break;
            case 506:
              ((GameView)canvas).unloadChunk();
              break;
            case 507:
              GameView.setCursorState(51);
              attackTimer = -1;
              setPaused(false);
              actorA.savedY = actorA.posY;
              GameView.playSfx((byte)14);
              GameView.vibrate2(250);
              downPressed = false;
              flagE = false;
              flagD = false;
              flagC = false;
              break;
            case 509:
              switch(offsetG) 
                {
                case 2:
                  {
                    // For t = elapsedTime, posY is savedY + ((t - 500)^2 - 250000) / 70. It is
                    // savedY at t = 0, lowest by 3571 units (about 14 pixels) at 500 ms, back to
                    // savedY at 1000 ms, and it keeps growing after that.
                    actorA.posY = actorA.savedY + ((elapsedTime - 500) * (elapsedTime - 500) - 250000) / 70;
                    duration = 3000;
                    // spin: two frames, each shown both ways
                    switch(elapsedTime / 90 & 3) 
                      {
                      case 0:
                        actorA.frame = 14;
                        actorA.flipped = false;
                        break;
                      case 1:
                        actorA.frame = 15;
                        actorA.flipped = false;
                        break;
                      case 2:
                        actorA.frame = 15;
                        actorA.flipped = true;
                        break;
                      case 3:
                        actorA.frame = 14;
                        actorA.flipped = true;
                        break;
                      default:
                        break;
                      }
                    // bossSpawnY and fireIndex are recorded only the first time posY passes the
                    // bottom of the view, because the -1 check fails afterwards.
                    if(actorA.posY > viewHeight << 8 && bossSpawnY == -1) 
                      {
                        bossSpawnY = elapsedTime;
                        fireIndex = actorA.posX;
                      }
                  }
                  break;
                case 3:
                  duration = 3000;
                  switch(elapsedTime / 90 & 3) 
                    {
                    case 0:
                      actorA.frame = 14;
                      actorA.flipped = false;
                      break;
                    case 1:
                      actorA.frame = 15;
                      actorA.flipped = false;
                      break;
                    case 2:
                      actorA.frame = 15;
                      actorA.flipped = true;
                      break;
                    case 3:
                      actorA.frame = 14;
                      actorA.flipped = true;
                      break;
                    default:
                      break;
                    }
                  break;
                case 4:
                  {
                    // With no target the sequence is cut to 3000 ms; with a target it keeps the
                    // 7000 ms default and the target is updated each event.
                    int target = findTarget();
                    if(target >= 0) 
                      updateTarget(target, elapsedTime);
                    else 
                      duration = 3000;
                    if(elapsedTime < 2000) 
                      {
                        int spin = elapsedTime / 90 & 3;
                        // With a target, the spin locks on frame 14 flipped from 1500 ms. The
                        // break below leaves the offsetG switch, so the placement code only runs
                        // from 2000 ms.
                        if(elapsedTime > 1500 && target >= 0) 
                          spin = 3;
                        switch(spin) 
                          {
                          case 0:
                            actorA.frame = 14;
                            actorA.flipped = false;
                            break;
                          case 1:
                            actorA.frame = 15;
                            actorA.flipped = false;
                            break;
                          case 2:
                            actorA.frame = 15;
                            actorA.flipped = true;
                            break;
                          case 3:
                            actorA.frame = 14;
                            actorA.flipped = true;
                            break;
                          default:
                            break;
                          }
                        break;
                      }
                    int focusX = getFocusX();
                    // viewWidth << 7 is half the view width in 8 fractional bits (64 pixels for
                    // 128). Right of centre, the boss stands 12 pixels and actorA 27 pixels left
                    // of the focus; otherwise both mirror to the right.
                    if(focusX > viewWidth << 7) 
                      {
                        bossActor.flipped = true;
                        bossActor.posX = focusX - 3072;
                        actorA.flipped = false;
                        actorA.posX = focusX - 6912;
                      } 
                    else 
                      {
                        bossActor.flipped = false;
                        bossActor.posX = focusX + 3072;
                        actorA.flipped = true;
                        actorA.posX = focusX + 6912;
                      }
                    actorA.posY = bossActor.posY = 30976;
                    actorA.frame = 9;
                    // Frames change every 256 ms counted from 2000 ms. Periods 4 and 11 onward
                    // show frame 8, which breaks up the alternation of 6 and 7.
                    switch(elapsedTime - 2000 >> 8) 
                      {
                      case 0:
                      case 2:
                      case 5:
                      case 7:
                      case 9:
                        bossActor.frame = 6;
                        break;
                      case 1:
                      case 3:
                      case 6:
                      case 8:
                      case 10:
                        bossActor.frame = 7;
                        break;
                      default:
                        bossActor.frame = 8;
                        break;
                      }
                  }
                  break;
                default:
                  break;
                }
              // When the time runs out the fade state 8 is entered. With run value 3 at zero or
              // less the fade leads to state 13. Otherwise value 3 is lowered, unless canvas flag
              // bit 4 is set, and the fade leads back to the restart intro, state 4.
              if(elapsedTime > duration) 
                {
                  result = 8;
                  changeLevel = false;
                  if(soundPlayer.getValue(3) <= 0) 
                    {
                      updateHud();
                      nextState = 11;
                      nextState = 13;
                    } 
                  else 
                    {
                      if((canvas.flags & 4) == 0) 
                        soundPlayer.decrement();
                      nextState = 4;
                    }
                }
              if(result == 0 && background.hasFlags(25165824 /* 0x1800000 */)) 
                canvas.requestState(3, 0);
              break;
            default:
              break;
            }
        }
        break;

      case 7: 
        {
          int duration = 5000;
          switch(event) 
            {
            case 504:
              activeFrames = null;
              paintScene(graphics, elapsedTime, true, true);
              break;
            case 506:
              ((GameView)canvas).unloadChunk();
              break;
            case 507:
              GameView.setCursorState(51);
              switch(levelKind) 
                {
                case 1: 
                  GameView.playSfx((byte)2);
                  break;
                case 2: 
                  GameView.playSfx((byte)3);
                  break;
                case 3: 
                  GameView.playSfx((byte)5);
                  break;
                default:
                  break;
                }
              attackTimer = -1;
              setPaused(false);
              if(findLevelEntry(406, 0) >= 0) 
                bossActor.posX = baseX << 8;
              bossActor.frame = 5;
              bossActor.flipped = true;
              actorA.savedY = actorA.posY;
              downPressed = false;
              flagE = false;
              flagD = false;
              flagC = false;
              break;
            case 509:
              switch(levelKind) 
                {
                case 3: 
                  // For level kind 3 the actor is moved 1000 pixels above the view during this
                  // ending.
                  actor.posY = -256000;
                  if(elapsedTime < 1000) 
                    {
                      // For the first second actorA is held at entry 417 with the boss 12 pixels
                      // to its right, and savedY records where the climb starts.
                      findLevelEntry(417, 0);
                      actorA.posX = baseX << 8;
                      actorA.posY = actorA.savedY = baseY << 8;
                      bossActor.posX = actorA.posX + 3072;
                      bossActor.frame = 0;
                      bossActor.flipped = true;
                      break;
                    }
                  if(actorA.posY > bossActor.posY) 
                    {
                      // Climb ticks run at 60 per second, and each 8-tick step raises actorA 4
                      // pixels, moving 0, 1, 2 or 4 pixels within the step. At climb tick 19 it is
                      // step 2, offset 3, so savedY - 2048 - 1024. The facing flips every step.
                      int climbFrame = (elapsedTime - 1000) * 60 / 1000;
                      if(climbFrame < 0) 
                        climbFrame = 0;
                      int step = climbFrame >> 3;
                      int frameOffset = climbFrame - (step << 3);
                      actorA.posY = actorA.savedY - (step << 2 << 8);
                      if(frameOffset < 2) 
                        actorA.posY -= frameOffset << 8;
                      else if(frameOffset == 2) 
                        actorA.posY -= 512;
                      else 
                        actorA.posY -= 1024;
                      actorA.flipped = (climbFrame >> 3 & 1) == 1;
                      actorA.frame = 16;
                      break;
                    }
                  // The climb ends once actorA is no higher than the boss, and it is then snapped
                  // to the boss's height.
                  actorA.posY = bossActor.posY;
                  actorA.frame = 6;
                  bossActor.frame = -5;
                  break;
                case 4:
                  bossActor.flipped = true;
                  findLevelEntry(416, 0);
                  baseX <<= 8;
                  baseY <<= 8;
                  // The boss moves left by arg * 8 units per process event (400 units for arg 50).
                  // Its frame cycles every 4 pixels travelled from the entry, and reaching the
                  // entry sets duration to 0, which ends the state in this call.
                  bossActor.posX -= arg << 3;
                  bossActor.frame = 3 & baseX - bossActor.posX >> 10;
                  if(bossActor.posX < baseX) 
                    {
                      duration = 0;
                      bossActor.posX = baseX;
                    }
                  break;
                default:
                  break;
                }
              if(elapsedTime > duration) 
                {
                  // A tier of 15 or more leads to state 12 after a HUD update. Otherwise the
                  // default level is set and loading state 2 follows. In both cases the fade
                  // advances the level first.
                  if(soundPlayer.getValue(0) >= 15) 
                    {
                      updateHud();
                      nextState = 12;
                    } 
                  else 
                    {
                      GameScreen.setDefaultLevel();
                      nextState = 2;
                    }
                  returnState = 12;
                  changeLevel = true;
                  result = 8;
                  break;
                }
              if(background.hasFlags(25165824 /* 0x1800000 */)) 
                canvas.requestState(3, 0);
              break;
            default:
              break;
            }
        }
        break;

      case 8: 
        {
          switch(event) 
            {
            case 504:
              {
                // The scene is painted with the time pushed far ahead, and a black cover then
                // grows from the top by half a pixel per millisecond.
                paintScene(graphics, elapsedTime + 999999, offsetG != 4, true);
                graphics.setColor(0);
                int coverHeight = elapsedTime >> 1;
                graphics.fillRect(0, 0, viewWidth, coverHeight > viewHeight ? viewHeight : coverHeight);
              }
              break;
            case 507:
              GameView.setCursorState(51);
              break;
            case 509: 
              {
                // The cursor is cleared once the cover fills the view, after about 322 ms for 160
                // pixels. The switch happens 500 ms later, when fadeY also passes the view height.
                int fadeY = elapsedTime - 500 >> 1;
                int screenY = elapsedTime >> 1;
                if(screenY > viewHeight) 
                  GameView.setCursorState(-1);
                if(fadeY > viewHeight) 
                  {
                    if(nextState == 2 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) 
                      drawState(null, 303, 0, 0, 0, 0, cameraLift);
                    if(changeLevel) 
                      {
                        changeLevel = false;
                        // After the level value is reset, any value of 47 or more is capped at 46
                        // and sets facingLeft. The tier, the camera level and the best level then
                        // follow, and a new best level makes a flag pending.
                        soundPlayer.resetValue(1);
                        if(soundPlayer.getValue(1) >= 47) 
                          {
                            facingLeft = true;
                            soundPlayer.setValue(1, 46);
                          }
                        soundPlayer.setValue(0, GameView.getTierIndex(soundPlayer.getValue(1)));
                        camera.setLevel(soundPlayer.getValue(1));
                        if(camera.getLevel() > camera.getBestLevel()) 
                          {
                            camera.setBestLevel(camera.getLevel());
                            flagPending = true;
                          }
                        levelKind = GameView.mapLevel(soundPlayer.getValue(1));
                        cursorIndex = 0;
                        // A pending flag is taken once, and the slots are cleared if that fails.
                        // The HUD is refreshed whenever facingLeft is set, which also makes
                        // returnState replace the chosen next state.
                        if(facingLeft && flagPending) 
                          {
                            if(!takeFlag()) 
                              canvas.clearSlots();
                            updateHud();
                          } 
                        else if(facingLeft) 
                          updateHud();
                        else if(flagPending && !takeFlag()) 
                          canvas.clearSlots();
                        if(facingLeft) 
                          nextState = returnState;
                      }
                    // Going back to loading state 2 repeats the 301 preparation that loading step
                    // 5 does.
                    if(nextState == 2) 
                      drawState(null, 301, 0, 0, 0, 0, cameraLift);
                    GameView.releaseUnused();
                    result = nextState;
                  }
                if(result == 0 && screenY <= viewHeight && background.hasFlags(25165824 /* 0x1800000 */)) 
                  canvas.requestState(3, 0);
              }
              break;
            default:
              break;
            }
        }
        break;
      case 10: 
        result = handleCommand(event, true);
        break;
      case 11: 
        result = handleCommand(event, false);
        break;
      case 12: 
        result = handleDraw(graphics, event, elapsedTime, true);
        break;
      case 13: 
        result = handleDraw(graphics, event, elapsedTime, false);
        break;
      default:
        break;
      } 
    // The recursive calls pass null graphics, so the 506 and 507 handlers must not draw. The 507
    // call also resets elapsedTime and indexX through the switch at the top.
    if(result > 0) 
      {
        // leave the current state and enter the new one
        GameView.setCursorState(-1);
        GameView.setSelectedIndex(-1);
        handleEvent(null, 506, 0);
        gameState = result;
        handleEvent(null, 507, 0);
      }
    // The average is draws per second since the current state was entered; 45 draws in 3000 ms
    // show 15. 16777215 is white, and the text goes at the centre of the default 128 by 160 view.
    if(event == 504 && (canvas.flags & 0x40) != 0) 
      {
        // frame-rate overlay
        int avg;
        if(elapsedTime > 0) 
          avg = indexX * 1000 / elapsedTime;
        else 
          avg = 0;
        ((GameView)canvas).setFontStyle(0);
        graphics.setColor(16777215);
        ((GameView)canvas).drawString(graphics, Integer.toString(avg), 64, 80, 65);
      }
    // The caller receives the new state number, or 0 when the state did not change.
    return result;
  }
}
