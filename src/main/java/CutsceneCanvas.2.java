import javax.microedition.lcdui.Graphics;

/**
 * Draws the level intro cutscenes and steps the commands that follow them. Sprite positions here
 * are 8.8 fixed point: pixels shifted left by 8.
 */
public class CutsceneCanvas implements CodecTables {
   short[] startValues;
   short[] endValues;
   byte[] byteValues;
   short[] xValues;
   short[] yValues;
   short[] frameValues;
   short[] delayValues;
   // vertical bounce offsets, long and short variant
   short[] bounceOffsets;
   short[] shortBounceOffsets;
   short[] exitOffsetsX;
   short[] exitOffsetsY;
   byte[] landingOffsets;
   byte[][] byteTables;
   short[][] shortTables;
   short[][] offsetTables;
   int[][] pathTable;
   private final byte variant;
   private FlagTracker flags;
   private PageBuffer gameState;
   private int screenWidth;
   private int screenHeight;
   private int candleCount;
   private int rollJamLoc;
   private int stageStart;
   private int originY;
   Counters counters;
   private boolean landingStarted;
   private Sprite2 ken;
   private Sprite2 ast;
   private Sprite2 companion;
   private Sprite2 extraSprite;
   public int level;
   private boolean effectActive;
   private int animCounter;
   /**
    * pathX and pathY are read right after calculatePath as the computed point.
    */
   private int pathX;
   private int pathY;
   private boolean spawnOnBackground;
   private boolean secondaryActive;
   int maxCandleCount;
   private int travelStartY;
   private int travelEndY;
   private int travelX;
   private int stepX;
   private int stepY;
   // set by findSprite
   private int spriteX;
   private int spriteY;
   private Screen screen;

   /**
    * Draws the stage title and number lines centred on screenWidth. The first line appears after
    * startFrame and the rest two frames later. Locked and unlocked states use separate layouts.
    * When locked and vy matches convertSpeedAlt(difficulty), the extra lines stack at +0, +10 and
    * +20 below goalY.
    */
   private void drawStageLabel(Graphics g, int currentFrame, int startFrame, int difficulty, int vy) {
      String text = Texts.get(107);
      final int frame = startFrame + 2;

      if (gameState.isLocked()) {
         final String labels = Texts.getEntry(2 * difficulty + 1, 4);
         TextFont font = getFont(6);
         int textWidth = TextCache.getInstance().stringWidth(text, font);
         int sw2 = screenWidth >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame)
            drawShadowText(g, text, 9, sw2 - (textWidth >> 1), goalY);

         if (vy == convertSpeedAlt(difficulty)) {
            String value = "$" + Texts.getEntry(2 * difficulty, 4);
            goalY += 24;

            if (labels.length() > 0) {
               String hardStr = labels + "\"";
               if (difficulty == 0)
                  hardStr += "[\\";
               textWidth = TextCache.getInstance().stringWidth(hardStr, font);
               if (currentFrame > frame)
                  drawText(g, hardStr, font, sw2 - (textWidth >> 1), goalY + 20);
            } else {
               value += "\"";
            }
            textWidth = TextCache.getInstance().stringWidth(value, font);
            if (currentFrame > frame)
               drawText(g, value, font, sw2 - (textWidth >> 1), goalY + 10);
            text = Texts.get(115) + ": " + (difficulty + 1);
            textWidth = TextCache.getInstance().stringWidth(text, font);
            if (currentFrame > frame)
               drawText(g, text, font, sw2 - (textWidth >> 1), goalY);
         } else {
            if (isHardTier(level))
               text = Texts.get(106);
            else
               text = Texts.get(105) + ": " + (vy + 1);

            textWidth = TextCache.getInstance().stringWidth(text, font);
            goalY += 24;
            if (currentFrame > frame)
               drawText(g, text, font, sw2 - (textWidth >> 1), goalY);
         }
      }

      if (!gameState.isLocked()) {
         TextFont font = getFont(6);
         TextFont dfont = getFont(9);
         int textWidth = TextCache.getInstance().stringWidth(text, dfont);
         textWidth = (screenWidth - textWidth) >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame) {
            drawText(g, text, font, textWidth, goalY);
         }
         final String value = Texts.get(105) + ": " + (vy + 1);
         textWidth = TextCache.getInstance().stringWidth(value, dfont);
         textWidth = (screenWidth - textWidth) >> 1;
         goalY += 24;
         if (currentFrame > startFrame + 2) {
            drawText(g, value, dfont, textWidth, goalY);
         }
      }
   }

   /**
    * Draws one frame of the intro cutscene for levelNumber 1 to 5 behind a bottom-up reveal, then
    * restores the caller's clip. It returns the per-level value (525, 203, 365, 300, 160), or 10
    * for any other level, which gets only the black fill.
    */
   private int getFrame(Graphics graphics, int frameCount, int fadeAmount, int levelNumber)
   {
      int frameIndex = 10; // default frame index
      int drawOffset = fadeAmount;

      // A negative fade reveals nothing. The halved value is capped at screenHeight so the clip
      // never exceeds the screen.
      if (drawOffset < 0)
      {
         drawOffset = 0;
      }

      drawOffset = drawOffset >> 1;
      if (drawOffset > this.screenHeight)
      {
         drawOffset = this.screenHeight;
      }

      // Save current graphics clip
      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      graphics.setColor(0);
      // Everything above the revealed strip is cleared to black, then drawing is clipped to the
      // bottom drawOffset rows. A fadeAmount of 200 reveals the lowest 100 px.
      graphics.fillRect(this.stageStart, 0, this.screenWidth, this.screenHeight - drawOffset);
      graphics.setClip(this.stageStart, this.screenHeight - drawOffset, this.screenWidth, drawOffset);

      // sprite positions are 8.8 fixed point
      switch (levelNumber)
      {
         case 1:
            {
               frameIndex = 525;
               byte shipY = 0;

               // ship landing animation
               if (frameCount >= 482 && frameCount <= 505)
               {
                  // The sound and vibration start only on the first landing frame. landingStarted
                  // is not cleared in this method, so later passes stay silent.
                  if (!this.landingStarted)
                  {
                     playSound((byte) 13);
                     Device.vibrate(250);
                  }
                  this.landingStarted = true;
                  // landingOffsets is indexed by frameCount - 482 over frames 482 to 505, so it
                  // needs at least 24 entries.
                  shipY = this.landingOffsets[frameCount - 482];
                  // rollJamLoc carries the current landing offset into the effect position below.
                  // It is zero outside the landing window.
                  this.rollJamLoc = shipY;
               }
               else
               {
                  this.rollJamLoc = 0;
               }

               drawLayer(graphics, 305, fadeAmount, 0, shipY, this.stageStart, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.stageStart, this.originY);
               }

               findSprite(403, 0);
               // findSprite gives whole pixels; the shift turns them into 8.8, so 40 becomes
               // 10240.
               this.spriteX <<= 8;
               this.spriteY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.ast.draw(graphics, 3, this.spriteX, this.spriteY, false);
                  }
                  else if (frameCount < 253)
                  {
                     this.ast.draw(graphics, 3, this.spriteX, this.spriteY, true);
                  }
                  else if (frameCount < 259)
                  {
                     this.ast.draw(graphics, 4, this.spriteX, this.spriteY, true);
                  }
                  else
                  {
                     this.ast.draw(graphics, 5, this.spriteX, this.spriteY, true);
                  }
               }

               findSprite(401, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.ken.draw(graphics, 0, this.spriteX, this.spriteY, false);
                  }
                  else if (frameCount < 434)
                  {
                     // 1024 is a 4 px shift to the right in 8.8.
                     this.ken.draw(graphics, 13, this.spriteX + 1024, this.spriteY, false);
                  }
                  else if (frameCount < 514)
                  {
                     this.ken.draw(graphics, 6, this.spriteX, this.spriteY, false);
                  }
                  else
                  {
                     this.ken.draw(graphics, 0, this.spriteX, this.spriteY, false);
                  }
               }

               if (frameCount >= 221)
               {
                  if (frameCount < 434)
                  {
                     // Effect positions here include stageStart and originY, unlike the sprite
                     // draw calls. 4352 and 4096 are 17 px and 16 px.
                     drawEffect(graphics, 2, (this.stageStart << 8) + this.spriteX + 4352, (this.originY << 8) + this.spriteY - 4096);
                  }
                  else if (this.effectActive && findSprite(412, 0) >= 0)
                  {
                     drawEffect(graphics, 2, (this.stageStart << 8) + this.spriteX << 8,
                           (this.originY << 8) + (this.spriteY << 8) + (this.rollJamLoc << 8));
                  }
               }

               findSprite(414, 0);
               int carY = this.spriteY << 8;
               // Minus binds tighter than the shift, so this is (screenWidth - 25) << 8;
               // screenWidth 176 gives 151 * 256 = 38656. midX is likewise the average of startX
               // and endX.
               int startX = this.screenWidth - 25 << 8;
               int endX = this.spriteX << 8;
               int midX = startX + endX >> 1;

               if (frameCount >= 50)
               {
                  if (frameCount < 88)
                  {
                     this.companion.draw(graphics, 2, startX, carY, true);
                  }
                  else if (frameCount < 120)
                  {
                     int from = startX;
                     // This covers frames 88 to 119, moving from startX to midX. (frameCount - 88)
                     // / 6 runs 0 to 5, so only six walk frames are shown.
                     int x = from + (frameCount - 88) * (midX - from) / 32;
                     this.companion.draw(graphics, (frameCount - 88) / 6 % 8, x, carY, true);
                  }
                  else if (frameCount < 160)
                  {
                     int from = midX;
                     // The position reaches endX exactly at frame 160, where the next branch holds
                     // it.
                     int x = from + (frameCount - 120) * (endX - from) / 40;
                     this.companion.draw(graphics, 11, x, carY, true);
                  }
                  else if (frameCount < 306)
                  {
                     this.companion.draw(graphics, 11, endX, carY, true);
                  }
                  else if (frameCount >= 323 && frameCount < 334)
                  {
                     // bounceOffsets is indexed 0 to 10 in each long window and shortBounceOffsets
                     // 0 to 6 in each short one, so they need 11 and 7 entries. Frames between the
                     // windows fall through to the at-rest branch below frame 435.
                     this.companion.draw(graphics, 18, endX, carY - this.bounceOffsets[frameCount - 323], true);
                  }
                  else if (frameCount >= 346 && frameCount < 353)
                  {
                     this.companion.draw(graphics, 18, endX, carY - this.shortBounceOffsets[frameCount - 346], true);
                  }
                  else if (frameCount >= 355 && frameCount < 366)
                  {
                     this.companion.draw(graphics, 18, endX, carY - this.bounceOffsets[frameCount - 355], true);
                  }
                  else if (frameCount >= 376 && frameCount < 383)
                  {
                     this.companion.draw(graphics, 18, endX, carY - this.shortBounceOffsets[frameCount - 376], true);
                  }
                  else if (frameCount >= 387 && frameCount < 398)
                  {
                     this.companion.draw(graphics, 18, endX, carY - this.bounceOffsets[frameCount - 387], true);
                  }
                  else if (frameCount >= 408 && frameCount < 415)
                  {
                     this.companion.draw(graphics, 18, endX, carY - this.shortBounceOffsets[frameCount - 408], true);
                  }
                  else if (frameCount < 435)
                  {
                     this.companion.draw(graphics, 18, endX, carY, true);
                  }
                  else if (frameCount < 461)
                  {
                     // exitOffsetsX and exitOffsetsY are indexed 0 to 25 over frames 435 to 460.
                     this.companion.draw(graphics, 18, endX - this.exitOffsetsX[frameCount - 435],
                           carY - this.exitOffsetsY[frameCount - 435], true);
                  }
                  else if (frameCount < 481)
                  {
                     // The drop starts 7 px (1792) below carY and 12 px (3072) left of endX. It
                     // closes on y 30976 over 20 frames and is held there from frame 481.
                     int from = carY + 1792;
                     int y = from + (frameCount - 461) * (30976 - from) / 20;
                     this.companion.draw(graphics, 18, endX - 3072, y, true);
                  }
                  else
                  {
                     this.companion.draw(graphics, 18, endX - 3072, 30976, true);
                  }
               }

               // Layers drawn after the sprites paint over them, so the order of these calls sets
               // what covers what.
               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.stageStart, this.originY);

               findSprite(414, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               // This places the sprite 18 px left of and 29 px above the marker-414 position.
               this.spriteX -= 4608;
               this.spriteY -= 7424;

               if (frameCount >= 160)
               {
                  if (frameCount < 229)
                  {
                     this.extraSprite.spX = this.spriteX;
                     this.extraSprite.spY = this.spriteY;
                     showSprite(graphics, this.extraSprite, 0, 0);
                  }
                  else if (frameCount < 434)
                  {
                     drawEffect(graphics, 1, (this.stageStart << 8) + this.spriteX, (this.originY << 8) + this.spriteY);
                  }
               }

               // Layer 309 gets a frame count relative to frame 514, which is negative before it.
               drawLayer(graphics, 309, frameCount - 514, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 308, 0, this.counters.get(2), Stats.current(), this.stageStart, this.originY);

               findSprite(403, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;

               if (frameCount >= 269)
               {
                  if (frameCount < 277)
                  {
                     this.extraSprite.spX = this.spriteX - 3072;
                     this.extraSprite.spY = this.spriteY - 7168;
                     this.extraSprite.paletteNum = 0;
                     this.extraSprite.animation = 0;
                     showSprite(graphics, this.extraSprite, 0, 0);
                  }
                  else if (frameCount < 305)
                  {
                     // Progress is a 16.16 fraction of the 28-frame hop. It is 0 at frame 277 and
                     // 27 * 65536 / 28 = 63195 at frame 304, so it never quite reaches 65536.
                     long progress = (frameCount - 277 << 16) / 28;
                     calculatePath(this.pathTable, 0, progress, this.spriteX - 3072, this.spriteY - 7168);
                     int palette = checkSequence(this.pathTable, 0, progress);
                     // A negative result from checkSequence is used by its magnitude as the
                     // palette.
                     if (palette < 0)
                     {
                        palette = -palette;
                     }
                     this.extraSprite.spX = this.pathX;
                     this.extraSprite.spY = this.pathY;
                     this.extraSprite.paletteNum = palette;
                     this.extraSprite.animation = 0;
                     showSprite(graphics, this.extraSprite, 0, 0);
                  }
                  else if (frameCount < 300)
                  {
                     this.extraSprite.spX = this.spriteX - 4352;
                     this.extraSprite.spY = this.spriteY - 7168;
                     this.extraSprite.paletteNum = 0;
                     this.extraSprite.animation = 0;
                     this.extraSprite.directionFacing = false;
                     showSprite(graphics, this.extraSprite, 0, 0);
                  }
                  else if (frameCount < 514)
                  {
                     int anchorX = SpriteBank.getFrames(8)[0].getAnchorX(0);
                     int anchorY = SpriteBank.getFrames(8)[0].getAnchorY(0);
                     int x = this.spriteX - 2304;
                     int y = this.spriteY - 6144;
                     drawFrameSet(graphics, SpriteBank.getFrames(8), 0, (this.stageStart << 8) + x - (anchorX << 8),
                           (this.originY << 8) + y - (anchorY << 8));
                     // The anchor is in pixels, so it is shifted to 8.8 before it is combined with
                     // x and y.
                     int partX = x - (SpriteBank.getFrames(8)[1].getAnchorX(0) + 2 << 8);
                     int partY = y + (SpriteBank.getFrames(8)[1].getAnchorY(0) - anchorY / 2 << 8);
                     drawFrameSet(graphics, SpriteBank.getFrames(8), 1, (this.stageStart << 8) + partX, (this.originY << 8) + partY);
                  }
               }

               if (frameCount < 519)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getDifficulty(), this.gameState.getLevel());
               }
               break;
            }

         case 2:
            {
               frameIndex = 203;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.stageStart, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.stageStart, this.originY);
               }

               findSprite(403, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 46)
               {
                  if (frameCount < 61)
                  {
                     this.ast.draw(graphics, 12, this.spriteX, this.spriteY, true);
                  }
                  else if (frameCount < 69)
                  {
                     this.ast.draw(graphics, 9, this.spriteX, this.spriteY, true);
                  }
                  else
                  {
                     this.ast.draw(graphics, 10, this.spriteX, this.spriteY, true);
                  }
               }

               findSprite(401, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 46)
               {
                  this.ken.draw(graphics, 0, this.spriteX, this.spriteY, false);
               }

               findSprite(414, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 50)
               {
                  this.companion.draw(graphics, 2, this.spriteX, this.spriteY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 309, frameCount - 193, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 308, 0, this.counters.get(2), Stats.current(), this.stageStart, this.originY);

               findSprite(403, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 69 && frameCount < 198)
               {
                  int anchorX = SpriteBank.getFrames(8)[0].getAnchorX(0);
                  int anchorY = SpriteBank.getFrames(8)[0].getAnchorY(0);
                  int x = this.spriteX - 2304;
                  int y = this.spriteY - 6144;
                  drawFrameSet(graphics, SpriteBank.getFrames(8), 0, (this.stageStart << 8) + x - (anchorX << 8),
                        (this.originY << 8) + y - (anchorY << 8));
                  int partX = x - (SpriteBank.getFrames(8)[2].getAnchorX(0) + 2 << 8);
                  int partY = y + (SpriteBank.getFrames(8)[2].getAnchorY(0) - anchorY / 2 << 8);
                  drawFrameSet(graphics, SpriteBank.getFrames(8), 2, (this.stageStart << 8) + partX, (this.originY << 8) + partY);
               }

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getDifficulty(), this.gameState.getLevel());
               }
               break;
            }

         case 3:
            {
               frameIndex = 365;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.stageStart, this.originY);

               // flight path, interpolated between waypoints
               int shipX;
               int shipY;
               if (frameCount < 31)
               {
                  shipX = 528;
                  shipY = -5028;
               }
               else if (frameCount < 112)
               {
                  // Each segment interpolates linearly in 8.8 from one waypoint to the next over
                  // its own frame count (81, 63, 77, 46, 17). The y difference in the 175 to 251
                  // segment and the x difference in the 298 to 314 segment are zero.
                  int fromX = 528;
                  shipX = fromX + (frameCount - 31) * (3168 - fromX) / 81;
                  int fromY = -5028;
                  shipY = fromY + (frameCount - 31) * (13577 - fromY) / 81;
               }
               else if (frameCount < 175)
               {
                  int fromX = 3168;
                  shipX = fromX + (frameCount - 112) * (13464 - fromX) / 63;
                  int fromY = 13577;
                  shipY = fromY + (frameCount - 112) * (6160 - fromY) / 63;
               }
               else if (frameCount < 252)
               {
                  int fromX = 13464;
                  shipX = fromX + (frameCount - 175) * (26488 - fromX) / 77;
                  int fromY = 6160;
                  shipY = fromY + (frameCount - 175) * (6160 - fromY) / 77;
               }
               else if (frameCount < 298)
               {
                  int fromX = 26488;
                  shipX = fromX + (frameCount - 252) * (33088 - fromX) / 46;
                  int fromY = 6160;
                  shipY = fromY + (frameCount - 252) * (1257 - fromY) / 46;
               }
               else if (frameCount < 315)
               {
                  int fromX = 33088;
                  shipX = fromX + (frameCount - 298) * (33088 - fromX) / 17;
                  int fromY = 1257;
                  shipY = fromY + (frameCount - 298) * (-5028 - fromY) / 17;
               }
               else
               {
                  shipX = 33088;
                  shipY = -5028;
               }

               int shipFrame = 3 & frameCount >> 3;
               if (shipFrame == 3)
               {
                  shipFrame = 1;
               }
               drawFrameSet(graphics, SpriteBank.getFrames(13), shipFrame, (this.stageStart << 8) + shipX, (this.originY << 8) + shipY);

               int pose = 16;
               // The rider uses pose 17 on three of every four 8-frame steps and 16 on the fourth.
               if ((3 & frameCount >> 3) != 0)
               {
                  pose++;
               }

               int riderY;
               // The rider sits 3456 (13.5 px) below the ship. From frame 298 it drops from the
               // ship's last waypoint to marker 403 over 17 frames.
               if (frameCount < 298)
               {
                  riderY = shipY + 3456;
               }
               else if (frameCount < 315)
               {
                  findSprite(403, 0);
                  int fromY = 1257 + 3456;
                  riderY = fromY + (frameCount - 298) * (this.spriteY * 256 - fromY) / 17;
               }
               else
               {
                  findSprite(403, 0);
                  riderY = this.spriteY * 256;
                  pose = 16;
                  // Once landed, the rider holds pose 16 until frame 330, then switches to 0.
                  if (frameCount > 330)
                  {
                     pose = 0;
                  }
               }
               this.ast.draw(graphics, pose, shipX, riderY, false);

               findSprite(401, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 31)
               {
                  if (frameCount < 158)
                  {
                     this.ken.draw(graphics, 0, this.spriteX, this.spriteY, false);
                  }
                  else
                  {
                     this.ken.draw(graphics, 6, this.spriteX, this.spriteY, false);
                  }
               }

               findSprite(414, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 31)
               {
                  this.companion.draw(graphics, 2, this.spriteX, this.spriteY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 309, frameCount - 355, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 308, 0, this.counters.get(2), Stats.current(), this.stageStart, this.originY);

               if (frameCount >= 105)
               {
                  if (frameCount < 172)
                  {
                     drawEffect(graphics, 15, (this.stageStart << 8) + 6776, (this.originY << 8) + 20742);
                  }
                  else if (frameCount >= 189)
                  {
                     if (frameCount < 238)
                     {
                        drawEffect(graphics, 15, (this.stageStart << 8) + 19448, (this.originY << 8) + 13074);
                     }
                     else if (frameCount < 291)
                     {
                        drawEffect(graphics, 15, (this.stageStart << 8) + 28160, (this.originY << 8) + 13074);
                     }
                     else if (frameCount < 330)
                     {
                        drawEffect(graphics, 15, (this.stageStart << 8) + 37136, (this.originY << 8) + 10560);
                     }
                  }
               }

               if (frameCount < 460)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getDifficulty(), this.gameState.getLevel());
               }
               break;
            }

         case 4:
            {
               frameIndex = 300;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.stageStart, this.originY);

               if (frameCount >= 49)
               {
                  if (frameCount < 225)
                  {
                     this.candleCount = this.maxCandleCount;
                     drawLayer(graphics, 307, 0, 0, 0, this.stageStart, this.originY);
                  }
                  else
                  {
                     // After frame 225 one candle goes every 4 frames, clamped at zero. With
                     // maxCandleCount 10 the last one is gone at frame 265.
                     this.candleCount = this.maxCandleCount - (frameCount - 225 >> 2);
                     if (this.candleCount < 0)
                     {
                        this.candleCount = 0;
                     }
                     drawLayer(graphics, 307, 0, 0, 0, this.stageStart, this.originY);
                  }
               }
               // candleCount is nonzero only around the layer-307 draw above. It is cleared before
               // the sprites and the remaining layers.
               this.candleCount = 0;

               findSprite(416, 0);
               this.spriteX <<= 8;
               // startX and startY copy the marker-416 position before the next findSprite
               // overwrites spriteX and spriteY.
               this.spriteY <<= 8;
               int startX = this.spriteX;
               int startY = this.spriteY;

               findSprite(403, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;

               if (frameCount >= 46)
               {
                  if (frameCount < 61)
                  {
                     this.ast.draw(graphics, 3, startX, startY, false);
                  }
                  else if (frameCount < 229)
                  {
                     // The walk goes from marker 416 to marker 403 over 168 frames, frames 61 to
                     // 228.
                     this.ast.spX = startX + (frameCount - 61) * (this.spriteX - startX) / 168;
                     this.ast.spY = startY;
                     this.ast.directionFacing = false;
                     // Palette is ((spX - startX) >> 10) & 3. 1024 is 4 px in 8.8, so the walk
                     // cycle advances one step per 4 px travelled; 12 px gives 3072 >> 10 = 3.
                     this.ast.paletteNum = 3 & this.ast.spX - startX >> 10;
                     this.ast.draw(graphics);
                  }
                  else if (frameCount < 255)
                  {
                     this.ast.draw(graphics, 1, this.spriteX, startY, false);
                  }
                  else
                  {
                     this.ast.draw(graphics, 1, this.spriteX, startY, true);
                  }
               }

               findSprite(401, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 46)
               {
                  this.ken.draw(graphics, 0, this.spriteX, this.spriteY, false);
               }

               findSprite(405, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 50)
               {
                  this.companion.draw(graphics, 2, this.spriteX, this.spriteY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 308, 0, this.counters.get(2), Stats.current(), this.stageStart, this.originY);

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getDifficulty(), this.gameState.getLevel());
               }
               break;
            }

         case 5:
            {
               frameIndex = 160;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.stageStart, this.originY);
               this.candleCount = 0;

               findSprite(401, 0);
               this.spriteX <<= 8;
               this.spriteY <<= 8;
               if (frameCount >= 46)
               {
                  this.ken.draw(graphics, 0, this.spriteX, this.spriteY, false);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.stageStart, this.originY);
               drawLayer(graphics, 308, 0, this.counters.get(2), Stats.current(), this.stageStart, this.originY);

               if (frameCount < 160)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getDifficulty(), this.gameState.getLevel());
               }
               break;
            }

         default:
            break;
      }

      // restore back to old clip frame
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

      return frameIndex;
   }

   /**
    * Runs the timed steps for the command ids handled here. It returns 5 once the level has been
    * reset, otherwise 0.
    */
   private int handleCommand(Graphics g, int currentFrame, int millis) {
      int limit = 124;
      int result = 0;
      // elapsed milliseconds are converted to frames at 60 per second
      switch (currentFrame) {
         case 504:
            // For example, millis 2500 gives (2500 - 500) * 60 / 1000 = 120 frames.
            drawBossScreen(g, (millis - 500) * 60 / 1000, millis);
            break;
         case 506:
            {
               ((MenuScreen) screen).setKey(-1);
               break;
            }
         // Places ast, companion and ken at their markers in 8.8 and sets up the travel step. On
         // level 3 with spawnOnBackground, an effect also starts at marker 419.
         case 507:
            {
               Texts.prepare(51);
               drawLayer(null, 310, 0, 0, 0, stageStart, originY);
               // These are per-step deltas in 8.8 for a 100-step move; travelX 50 gives 12800 /
               // 100 = 128, half a pixel per step. Minus binds tighter than the shift, so the
               // whole Y difference is shifted.
               stepX = (travelX << 8) / 100;
               stepY = (travelEndY - travelStartY << 8) / 100;
               animCounter = 0;
               ast.paletteNum = 3;
               ast.directionFacing = true;
               findSprite(403, 0);
               ast.spX = spriteX << 8;
               ast.spY = spriteY << 8;
               findSprite(405, 0);
               companion.spX = spriteX << 8;
               companion.spY = spriteY << 8;
               findSprite(401, 0);
               ken.spX = spriteX << 8;
               ken.spY = spriteY << 8;
               if (spawnOnBackground && level == 3) {
                  findSprite(419, 0);
                  spawnEffect(millis, spriteX << 8, spriteY << 8, 7, 0, 15);
               }
               break;
            }
         case 509:
            // This uses the same 60-per-second conversion as the boss screen. The reset fires once
            // (millis - 500) * 60 / 1000 exceeds 124, which is from millis 2584 onward.
            if ((millis - 500) * 60 / 1000 > limit) {
               effectActive = false;
               secondaryActive = false;
               resetLevel(millis);
               result = 5;
            }
            // The event goes out only on calls that did not reset the level.
            if (result == 0 && this.flags.isSet(25165824)) {
               screen.handleEvent(3, 0);
            }
            break;
         default:
            break;
      }
      return result;
   }
}
