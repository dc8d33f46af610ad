import javax.microedition.lcdui.Graphics;

/**
 * Draws the level intro cutscenes and steps the commands that follow them. Sprite positions here
 * are 8.8 fixed point: pixels shifted left by 8.
 */
public class CutsceneCanvas implements CodecTables {
   // vertical bounce offsets, long and short variant
   short[] colorTableA;
   short[] colorTableB;
   short[] colorTableC;
   short[] colorTableD;
   byte[] byteTableE;
   int[][] intGrid;
   private FlagTracker listener;
   private PageBuffer gameState;
   private int screenWidth;
   private int screenHeight;
   private int actionCounter;
   private int baseY;
   private int originX;
   private int originY;
   CounterArray statsTable;
   private boolean landingStarted;
   private Sprite2 player;
   private Sprite2 bird;
   private Sprite2 carSprite;
   private Sprite2 sideSprite;
   public int difficulty;
   private boolean raceStarted;
   private int animStart;
   /**
    * outX and outY are read right after interpolateInt as the computed point.
    */
   private int outX;
   private int outY;
   private boolean bossActive;
   private boolean exitRequested;
   int totalLaps;
   private int gapHeight;
   private int gaugeMax;
   private int cellWidth;
   private int scaleX;
   private int scaleY;
   // set by findSprite
   private int targetX;
   private int targetY;
   private GameView canvas;

   /**
    * Draws the stage title and number lines centred on screenWidth. The first line appears after
    * startFrame and the rest two frames later. Locked and unlocked states use separate layouts.
    * When locked and vy matches convertSpeedAlt(difficulty), the extra lines stack at +0, +10 and
    * +20 below goalY.
    */
   private void drawStageLabel(Graphics g, int currentFrame, int startFrame, int difficulty, int vy) {
      String text = SoundPlayer.getString(107);
      final int frame = startFrame + 2;

      if (gameState.isLocked()) {
         final String labels = SoundPlayer.getText(2 * difficulty + 1, 4);
         TextFont font = getFont(6);
         int textWidth = Session.getInstance().stringWidth(text, font);
         int sw2 = screenWidth >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame)
            drawShadowText(g, text, 9, sw2 - (textWidth >> 1), goalY);

         if (vy == convertSpeedAlt(difficulty)) {
            String value = "$" + SoundPlayer.getText(2 * difficulty, 4);
            goalY += 24;

            if (labels.length() > 0) {
               String hardStr = labels + "\"";
               if (difficulty == 0)
                  hardStr += "[\\";
               textWidth = Session.getInstance().stringWidth(hardStr, font);
               if (currentFrame > frame)
                  drawText(g, hardStr, font, sw2 - (textWidth >> 1), goalY + 20);
            } else {
               value += "\"";
            }
            textWidth = Session.getInstance().stringWidth(value, font);
            if (currentFrame > frame)
               drawText(g, value, font, sw2 - (textWidth >> 1), goalY + 10);
            text = SoundPlayer.getString(115) + ": " + (difficulty + 1);
            textWidth = Session.getInstance().stringWidth(text, font);
            if (currentFrame > frame)
               drawText(g, text, font, sw2 - (textWidth >> 1), goalY);
         } else {
            if (isHardTier(this.difficulty))
               text = SoundPlayer.getString(106);
            else
               text = SoundPlayer.getString(105) + ": " + (vy + 1);

            textWidth = Session.getInstance().stringWidth(text, font);
            goalY += 24;
            if (currentFrame > frame)
               drawText(g, text, font, sw2 - (textWidth >> 1), goalY);
         }
      }

      if (!gameState.isLocked()) {
         TextFont font = getFont(6);
         TextFont dfont = getFont(9);
         int textWidth = Session.getInstance().stringWidth(text, dfont);
         textWidth = (screenWidth - textWidth) >> 1;
         int goalY = originY + 86 - 8;
         if (currentFrame > startFrame) {
            drawText(g, text, font, textWidth, goalY);
         }
         final String value = SoundPlayer.getString(105) + ": " + (vy + 1);
         textWidth = Session.getInstance().stringWidth(value, dfont);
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
      graphics.fillRect(this.originX, 0, this.screenWidth, this.screenHeight - drawOffset);
      graphics.setClip(this.originX, this.screenHeight - drawOffset, this.screenWidth, drawOffset);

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
                     Platform.playSfx(250);
                  }
                  this.landingStarted = true;
                  // byteTableE is indexed by frameCount - 482 over frames 482 to 505, so it
                  // needs at least 24 entries.
                  shipY = this.byteTableE[frameCount - 482];
                  // baseY carries the current landing offset into the effect position below.
                  // It is zero outside the landing window.
                  this.baseY = shipY;
               }
               else
               {
                  this.baseY = 0;
               }

               drawLayer(graphics, 305, fadeAmount, 0, shipY, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
               }

               findSprite(403, 0);
               // findSprite gives whole pixels; the shift turns them into 8.8, so 40 becomes
               // 10240.
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.bird.draw(graphics, 3, this.targetX, this.targetY, false);
                  }
                  else if (frameCount < 253)
                  {
                     this.bird.draw(graphics, 3, this.targetX, this.targetY, true);
                  }
                  else if (frameCount < 259)
                  {
                     this.bird.draw(graphics, 4, this.targetX, this.targetY, true);
                  }
                  else
                  {
                     this.bird.draw(graphics, 5, this.targetX, this.targetY, true);
                  }
               }

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 50)
               {
                  if (frameCount < 221)
                  {
                     this.player.draw(graphics, 0, this.targetX, this.targetY, false);
                  }
                  else if (frameCount < 434)
                  {
                     // 1024 is a 4 px shift to the right in 8.8.
                     this.player.draw(graphics, 13, this.targetX + 1024, this.targetY, false);
                  }
                  else if (frameCount < 514)
                  {
                     this.player.draw(graphics, 6, this.targetX, this.targetY, false);
                  }
                  else
                  {
                     this.player.draw(graphics, 0, this.targetX, this.targetY, false);
                  }
               }

               if (frameCount >= 221)
               {
                  if (frameCount < 434)
                  {
                     // Effect positions here include originX and originY, unlike the sprite
                     // draw calls. 4352 and 4096 are 17 px and 16 px.
                     drawFrame0(graphics, 2, (this.originX << 8) + this.targetX + 4352, (this.originY << 8) + this.targetY - 4096);
                  }
                  else if (this.raceStarted && findSprite(412, 0) >= 0)
                  {
                     drawFrame0(graphics, 2, (this.originX << 8) + this.targetX << 8,
                           (this.originY << 8) + (this.targetY << 8) + (this.baseY << 8));
                  }
               }

               findSprite(414, 0);
               int carY = this.targetY << 8;
               // Minus binds tighter than the shift, so this is (screenWidth - 25) << 8;
               // screenWidth 176 gives 151 * 256 = 38656. midX is likewise the average of startX
               // and endX.
               int startX = this.screenWidth - 25 << 8;
               int endX = this.targetX << 8;
               int midX = startX + endX >> 1;

               if (frameCount >= 50)
               {
                  if (frameCount < 88)
                  {
                     this.carSprite.draw(graphics, 2, startX, carY, true);
                  }
                  else if (frameCount < 120)
                  {
                     int from = startX;
                     // This covers frames 88 to 119, moving from startX to midX. (frameCount - 88)
                     // / 6 runs 0 to 5, so only six walk frames are shown.
                     int x = from + (frameCount - 88) * (midX - from) / 32;
                     this.carSprite.draw(graphics, (frameCount - 88) / 6 % 8, x, carY, true);
                  }
                  else if (frameCount < 160)
                  {
                     int from = midX;
                     // The position reaches endX exactly at frame 160, where the next branch holds
                     // it.
                     int x = from + (frameCount - 120) * (endX - from) / 40;
                     this.carSprite.draw(graphics, 11, x, carY, true);
                  }
                  else if (frameCount < 306)
                  {
                     this.carSprite.draw(graphics, 11, endX, carY, true);
                  }
                  else if (frameCount >= 323 && frameCount < 334)
                  {
                     // colorTableA is indexed 0 to 10 in each long window and colorTableB
                     // 0 to 6 in each short one, so they need 11 and 7 entries. Frames between the
                     // windows fall through to the at-rest branch below frame 435.
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableA[frameCount - 323], true);
                  }
                  else if (frameCount >= 346 && frameCount < 353)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableB[frameCount - 346], true);
                  }
                  else if (frameCount >= 355 && frameCount < 366)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableA[frameCount - 355], true);
                  }
                  else if (frameCount >= 376 && frameCount < 383)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableB[frameCount - 376], true);
                  }
                  else if (frameCount >= 387 && frameCount < 398)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableA[frameCount - 387], true);
                  }
                  else if (frameCount >= 408 && frameCount < 415)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY - this.colorTableB[frameCount - 408], true);
                  }
                  else if (frameCount < 435)
                  {
                     this.carSprite.draw(graphics, 18, endX, carY, true);
                  }
                  else if (frameCount < 461)
                  {
                     // colorTableC and colorTableD are indexed 0 to 25 over frames 435 to 460.
                     this.carSprite.draw(graphics, 18, endX - this.colorTableC[frameCount - 435],
                           carY - this.colorTableD[frameCount - 435], true);
                  }
                  else if (frameCount < 481)
                  {
                     // The drop starts 7 px (1792) below carY and 12 px (3072) left of endX. It
                     // closes on y 30976 over 20 frames and is held there from frame 481.
                     int from = carY + 1792;
                     int y = from + (frameCount - 461) * (30976 - from) / 20;
                     this.carSprite.draw(graphics, 18, endX - 3072, y, true);
                  }
                  else
                  {
                     this.carSprite.draw(graphics, 18, endX - 3072, 30976, true);
                  }
               }

               // Layers drawn after the sprites paint over them, so the order of these calls sets
               // what covers what.
               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);

               findSprite(414, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               // This places the sprite 18 px left of and 29 px above the marker-414 position.
               this.targetX -= 4608;
               this.targetY -= 7424;

               if (frameCount >= 160)
               {
                  if (frameCount < 229)
                  {
                     this.sideSprite.x = this.targetX;
                     this.sideSprite.y = this.targetY;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 434)
                  {
                     drawFrame0(graphics, 1, (this.originX << 8) + this.targetX, (this.originY << 8) + this.targetY);
                  }
               }

               // Layer 309 gets a frame count relative to frame 514, which is negative before it.
               drawLayer(graphics, 309, frameCount - 514, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 269)
               {
                  if (frameCount < 277)
                  {
                     this.sideSprite.x = this.targetX - 3072;
                     this.sideSprite.y = this.targetY - 7168;
                     this.sideSprite.frame = 0;
                     this.sideSprite.state = 0;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 305)
                  {
                     // Progress is a 16.16 fraction of the 28-frame hop. It is 0 at frame 277 and
                     // 27 * 65536 / 28 = 63195 at frame 304, so it never quite reaches 65536.
                     long progress = (frameCount - 277 << 16) / 28;
                     interpolateInt(this.intGrid, 0, progress, this.targetX - 3072, this.targetY - 7168);
                     int palette = pickIntIndex(this.intGrid, 0, progress);
                     // A negative result from pickIntIndex is used by its magnitude as the
                     // palette.
                     if (palette < 0)
                     {
                        palette = -palette;
                     }
                     this.sideSprite.x = this.outX;
                     this.sideSprite.y = this.outY;
                     this.sideSprite.frame = palette;
                     this.sideSprite.state = 0;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 300)
                  {
                     this.sideSprite.x = this.targetX - 4352;
                     this.sideSprite.y = this.targetY - 7168;
                     this.sideSprite.frame = 0;
                     this.sideSprite.state = 0;
                     this.sideSprite.facingLeft = false;
                     drawSprite(graphics, this.sideSprite, 0, 0);
                  }
                  else if (frameCount < 514)
                  {
                     int anchorX = TextCache.getFrames(8)[0].anchorX;
                     int anchorY = TextCache.getFrames(8)[0].anchorY;
                     int x = this.targetX - 2304;
                     int y = this.targetY - 6144;
                     drawSprite(graphics, TextCache.getFrames(8), 0, (this.originX << 8) + x - (anchorX << 8),
                           (this.originY << 8) + y - (anchorY << 8));
                     // The anchor is in pixels, so it is shifted to 8.8 before it is combined with
                     // x and y.
                     int partX = x - (TextCache.getFrames(8)[1].anchorX + 2 << 8);
                     int partY = y + (TextCache.getFrames(8)[1].anchorY - anchorY / 2 << 8);
                     drawSprite(graphics, TextCache.getFrames(8), 1, (this.originX << 8) + partX, (this.originY << 8) + partY);
                  }
               }

               if (frameCount < 519)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 2:
            {
               frameIndex = 203;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
               }

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  if (frameCount < 61)
                  {
                     this.bird.draw(graphics, 12, this.targetX, this.targetY, true);
                  }
                  else if (frameCount < 69)
                  {
                     this.bird.draw(graphics, 9, this.targetX, this.targetY, true);
                  }
                  else
                  {
                     this.bird.draw(graphics, 10, this.targetX, this.targetY, true);
                  }
               }

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.targetX, this.targetY, false);
               }

               findSprite(414, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 50)
               {
                  this.carSprite.draw(graphics, 2, this.targetX, this.targetY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 193, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 69 && frameCount < 198)
               {
                  int anchorX = TextCache.getFrames(8)[0].anchorX;
                  int anchorY = TextCache.getFrames(8)[0].anchorY;
                  int x = this.targetX - 2304;
                  int y = this.targetY - 6144;
                  drawSprite(graphics, TextCache.getFrames(8), 0, (this.originX << 8) + x - (anchorX << 8),
                        (this.originY << 8) + y - (anchorY << 8));
                  int partX = x - (TextCache.getFrames(8)[2].anchorX + 2 << 8);
                  int partY = y + (TextCache.getFrames(8)[2].anchorY - anchorY / 2 << 8);
                  drawSprite(graphics, TextCache.getFrames(8), 2, (this.originX << 8) + partX, (this.originY << 8) + partY);
               }

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 3:
            {
               frameIndex = 365;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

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
               drawSprite(graphics, TextCache.getFrames(13), shipFrame, (this.originX << 8) + shipX, (this.originY << 8) + shipY);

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
                  riderY = fromY + (frameCount - 298) * (this.targetY * 256 - fromY) / 17;
               }
               else
               {
                  findSprite(403, 0);
                  riderY = this.targetY * 256;
                  pose = 16;
                  // Once landed, the rider holds pose 16 until frame 330, then switches to 0.
                  if (frameCount > 330)
                  {
                     pose = 0;
                  }
               }
               this.bird.draw(graphics, pose, shipX, riderY, false);

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 31)
               {
                  if (frameCount < 158)
                  {
                     this.player.draw(graphics, 0, this.targetX, this.targetY, false);
                  }
                  else
                  {
                     this.player.draw(graphics, 6, this.targetX, this.targetY, false);
                  }
               }

               findSprite(414, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 31)
               {
                  this.carSprite.draw(graphics, 2, this.targetX, this.targetY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 355, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount >= 105)
               {
                  if (frameCount < 172)
                  {
                     drawFrame0(graphics, 15, (this.originX << 8) + 6776, (this.originY << 8) + 20742);
                  }
                  else if (frameCount >= 189)
                  {
                     if (frameCount < 238)
                     {
                        drawFrame0(graphics, 15, (this.originX << 8) + 19448, (this.originY << 8) + 13074);
                     }
                     else if (frameCount < 291)
                     {
                        drawFrame0(graphics, 15, (this.originX << 8) + 28160, (this.originY << 8) + 13074);
                     }
                     else if (frameCount < 330)
                     {
                        drawFrame0(graphics, 15, (this.originX << 8) + 37136, (this.originY << 8) + 10560);
                     }
                  }
               }

               if (frameCount < 460)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 4:
            {
               frameIndex = 300;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);

               if (frameCount >= 49)
               {
                  if (frameCount < 225)
                  {
                     this.actionCounter = this.totalLaps;
                     drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
                  }
                  else
                  {
                     // After frame 225 one candle goes every 4 frames, clamped at zero. With
                     // totalLaps 10 the last one is gone at frame 265.
                     this.actionCounter = this.totalLaps - (frameCount - 225 >> 2);
                     if (this.actionCounter < 0)
                     {
                        this.actionCounter = 0;
                     }
                     drawLayer(graphics, 307, 0, 0, 0, this.originX, this.originY);
                  }
               }
               // actionCounter is nonzero only around the layer-307 draw above. It is cleared before
               // the sprites and the remaining layers.
               this.actionCounter = 0;

               findSprite(416, 0);
               this.targetX <<= 8;
               // startX and startY copy the marker-416 position before the next findSprite
               // overwrites targetX and targetY.
               this.targetY <<= 8;
               int startX = this.targetX;
               int startY = this.targetY;

               findSprite(403, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;

               if (frameCount >= 46)
               {
                  if (frameCount < 61)
                  {
                     this.bird.draw(graphics, 3, startX, startY, false);
                  }
                  else if (frameCount < 229)
                  {
                     // The walk goes from marker 416 to marker 403 over 168 frames, frames 61 to
                     // 228.
                     this.bird.x = startX + (frameCount - 61) * (this.targetX - startX) / 168;
                     this.bird.y = startY;
                     this.bird.facingLeft = false;
                     // Frame is ((x - startX) >> 10) & 3. 1024 is 4 px in 8.8, so the walk
                     // cycle advances one step per 4 px travelled; 12 px gives 3072 >> 10 = 3.
                     this.bird.frame = 3 & this.bird.x - startX >> 10;
                     this.bird.draw(graphics);
                  }
                  else if (frameCount < 255)
                  {
                     this.bird.draw(graphics, 1, this.targetX, startY, false);
                  }
                  else
                  {
                     this.bird.draw(graphics, 1, this.targetX, startY, true);
                  }
               }

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.targetX, this.targetY, false);
               }

               findSprite(405, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 50)
               {
                  this.carSprite.draw(graphics, 2, this.targetX, this.targetY, true);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount < 198)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
               }
               break;
            }

         case 5:
            {
               frameIndex = 160;
               drawLayer(graphics, 305, fadeAmount, 0, 0, this.originX, this.originY);
               this.actionCounter = 0;

               findSprite(401, 0);
               this.targetX <<= 8;
               this.targetY <<= 8;
               if (frameCount >= 46)
               {
                  this.player.draw(graphics, 0, this.targetX, this.targetY, false);
               }

               drawLayer(graphics, 306, frameCount, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 309, frameCount - 225, fadeAmount, 0, this.originX, this.originY);
               drawLayer(graphics, 308, 0, this.statsTable.getValue(2), HighScoreTable.getBest(), this.originX, this.originY);

               if (frameCount < 160)
               {
                  drawStageLabel(graphics, frameCount, 46, this.gameState.getHead(), this.gameState.getTail());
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
            drawPanel(g, (millis - 500) * 60 / 1000, millis);
            break;
         case 506:
            {
               ((GameCanvas) canvas).refresh(-1);
               break;
            }
         // Places bird, carSprite and player at their markers in 8.8 and sets up the travel step. On
         // level 3 with bossActive, an effect also starts at marker 419.
         case 507:
            {
               SoundPlayer.setMusicTrack(51);
               drawLayer(null, 310, 0, 0, 0, originX, originY);
               // These are per-step deltas in 8.8 for a 100-step move; cellWidth 50 gives 12800 /
               // 100 = 128, half a pixel per step. Minus binds tighter than the shift, so the
               // whole Y difference is shifted.
               scaleX = (cellWidth << 8) / 100;
               scaleY = (gaugeMax - gapHeight << 8) / 100;
               animStart = 0;
               bird.frame = 3;
               bird.facingLeft = true;
               findSprite(403, 0);
               bird.x = targetX << 8;
               bird.y = targetY << 8;
               findSprite(405, 0);
               carSprite.x = targetX << 8;
               carSprite.y = targetY << 8;
               findSprite(401, 0);
               player.x = targetX << 8;
               player.y = targetY << 8;
               if (bossActive && difficulty == 3) {
                  findSprite(419, 0);
                  addSprite(millis, targetX << 8, targetY << 8, 7, 0, 15);
               }
               break;
            }
         case 509:
            // This uses the same 60-per-second conversion as the boss screen. The reset fires once
            // (millis - 500) * 60 / 1000 exceeds 124, which is from millis 2584 onward.
            if ((millis - 500) * 60 / 1000 > limit) {
               raceStarted = false;
               exitRequested = false;
               resetLevel(millis);
               result = 5;
            }
            // The event goes out only on calls that did not reset the level.
            if (result == 0 && this.listener.hasDoneFlag(25165824)) {
               canvas.requestState(3, 0);
            }
            break;
         default:
            break;
      }
      return result;
   }
}
