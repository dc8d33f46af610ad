import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CutsceneCanvas implements CodecTables
{

	short[] frameOffsetsX;
	short[] shortTableC;
	byte[] buildingFlags;
	private final StringBuffer textBuffer;
	private PageBuffer gameState;
	private boolean assetsLoaded;
	private int screenWidth;
	CounterArray statsTable;
	private Sprite2 carSprite;
	private byte[][] frameSet;
	private int spriteCount;
	private Sprite2[] menuItems;
	public int difficulty;
	private int pendingIndex;
	private int cellTopLeft;
	private int cellTopRight;
	private int cellBottomLeft;
	private int cellBottomRight;
	private int cellLeftEdge;
	private int cellRightEdge;
	private int cellTopEdge;
	private int cellBottomEdge;
	private int cellOffsetX;
	private int cellOffsetY;
	private int bestX;
	private int bestY;
	private int actionCounter;
	private int baseY;
	private int originX;
	private int originY;
	private int cursorX;
	private int cursorY;
	private int fillBlue;
	private Sprite2 player;
	private Sprite2 bird;
	private GameView canvas;
	private int targetX;
	private int targetY;

	/**
	 * Updates the flag spawns and, in stage 3, the timed spawn of sprite type 15.
	 */
	private void updateSpawns(int now)
	{
		if (frameSet == null)
		{
			if (chaseDisabled && animationStartTime < now - 10000)
			{
				setHighSpeed(false);
			}
			// Cleared here so drawSpawned draws nothing in this mode; this branch always returns
			// before the code below.
			animationLength = 0;
			int typeCount = countType(14);
			if (pendingFlags != null)
			{                                              // if flags are still waiting
				for (int i = 0; i < pendingFlags.length; ++i)
				{
					if (pendingFlags[i] >= 0)
					{
						typeCount = 1;
					}
				}
			}
			// Zero means no type 14 sprite exists and no flag is waiting.
			if (typeCount == 0)
			{
				// Backdating cameraX makes the 1.5 second test below pass on this same call.
				cameraX = now - 20000;                                          // allow the next removal at once
				int spawnCount = countSprites(411);            // count number of flag spawn points
				// Picks 1..4 flags. The picks array below has 4 entries to match.
				int pick = 1 + (nextRandom() & 3);                      // pick how many to spawn
				if (pick > totalLaps - actionCounter)
				{                     // no more than the remaining laps
					pick = totalLaps - actionCounter;
				}
				if (pendingFlags == null)
				{                                            // if no spawn table
					pendingFlags = new int[totalLaps];                            // allocate spawn table
					for (int j = 0; j < totalLaps; ++j)
					{                            // initialise spawn table
						pendingFlags[j] = -1;
					}
				}
				if (flagArray == null)
				{                                               // if no points table
					flagArray = new boolean[totalLaps];                             // allocate points table
					for (int j = 0; j < totalLaps; ++j)
					{                            // initialise points table
						flagArray[j] = false;
					}
				}
				int[] picks = new int[4];                                           // picked spawn point indices
				for (int j = 0; j < pick; ++j)
				{                                  // for each pick
					boolean retry = true;                                       // no pick
					while (retry)
					{                                             // repeat until pick ok
						retry = false;
						// spawnCount must be non-zero, or % throws. Each pick indexes flagArray,
						// so spawnCount must not exceed totalLaps. The loop only ends while an
						// unused, unflagged point remains.
						picks[j] = (nextRandom() & 0xfff) % spawnCount;           // pick a spawn point index
						for (int k = 0; k < j; ++k)
						{                                // for each previous pick
							if (picks[j] == picks[k])
							{                              // if same as this pick
								retry = true;                                   // no pick
							}
						}
						if (flagArray[picks[j]])
						{                                   // if already have point for this
							retry = true;                                   // no pick
						}
					}
					// If no free entry is left, the pick is dropped.
					for (int k = 0; k < pendingFlags.length; ++k)
					{                              // search through spawn table
						if (pendingFlags[k] < 0)
						{                                    // if entry free
							pendingFlags[k] = picks[j];                               // fill with current pick
							break;                                              // move on to next pick
						}
					}
				}
				// Rebuilds flagArray from the entries still pending, so a point is barred from a
				// repeat pick only while its flag waits.
				for (int j = 0; j < totalLaps; ++j)
				{                            // clear points table
					flagArray[j] = false;
				}
				for (int j = 0; j < pendingFlags.length; ++j)
				{                              // search through spawn table
					if (pendingFlags[j] >= 0)
					{                                      // if entry used
						flagArray[pendingFlags[j]] = true;                            // mark point as picked
					}
				}
			}
			if (pendingFlags != null && cameraX < now - 1500)
			{            // no more than once per 1.5 seconds
				for (int j = 0; j < pendingFlags.length; ++j)
				{                              // search through spawn table
					if (pendingFlags[j] >= 0)
					{                                      // if spawn
						findSprite(411, pendingFlags[j]);                 // get spawn
						// Positions are 8.8 fixed point. dy >> 7 > 35 needs dy of at least 36 *
						// 128, so the flag appears only while the player is at least 18 pixels
						// away vertically.
						int dy = player.y - (targetY << 8);
						if (dy < 0)
						{
							dy = -dy;                                           // difference of y positions
						}
						if (dy >> 7 > 35)
						{
							addSprite(now, targetX << 8, targetY << 8, 0, 3, 14); // create flag
							pendingFlags[j] = -1;                                       // remove from spawn table
							cameraX = now;                                            // reset removal timer
							// Only one flag is placed per call, and cameraX restarts the 1.5
							// second gap.
							return;
						}
					}
				}
			}
			return;
		}
		else if (difficulty == 3)
		{
			// A negative cameraY means the 20 second timer has not started yet.
			if (cameraY < 0)
			{
				cameraY = now;
			}
			if (cameraY < now - 20000 && !bossActive && gameState.isLocked())
			{
				cameraY = now;
				int spawnCount = countSprites(418);            // count spawn points of type 418
				findSprite(418, (nextRandom() & 0xfff) % spawnCount);     // get random spawn point
				// Read before addSprite; the lines below set up the menuItems entry at this index.
				int slot = spriteCount;
				// screenWidth << 7 is half the screen width in fixed point.
				if (player.x > (screenWidth << 7))
				{
					int tx = targetX;      // spawn at left edge if player in right half of screen
					// The shift applies to the whole difference. A point 40 pixels from the edge
					// spawns 10 pixels higher.
					addSprite(now, 0, targetY - (tx >> 2) << 8, 0, 0, 15);
				}
				else
				{
					int dx = screenWidth - targetX; // spawn at right edge if player in left half of screen
					addSprite(now, screenWidth << 8, targetY - (dx >> 2) << 8, 1, 0, 15);
				}

				menuItems[slot].startX = targetX << 8;          // set starting point
				menuItems[slot].startY = targetY << 8;

				menuItems[slot].boxTop = -16;
				menuItems[slot].boxLeft = -2;
				menuItems[slot].boxBottom = 0;
				menuItems[slot].boxRight = 2;

				cameraZ = -1;
			}
		}

		// A negative animationStartTime starts a new cycle over all type 411 points.
		if (animationStartTime < 0)
		{
			animationStartTime = now;
			animationLength = countSprites(411);
			if (flagsDisabled)
			{
				animationLength = 0;
			}
		}

		if (chaseDisabled)
		{
			if (animationStartTime < now - 10000)
			{
				setHighSpeed(false);
			}
		}
		else if (animationLength != 0)
		{
			if (findSprite(411, animationFrame) >= 0)
			{  // If the spawn point exists
				// Tests the point 4 pixels above the spawn point. targetY was set by findSprite.
				targetY -= 4;
				if (player.frame == 12
					&& (player.contains(targetX, targetY)
					|| player.overlaps(targetX, targetY)))
				{

					removeDeadSprites();
					setHighSpeed(true);
					pendingIndex = -1;

					resetPlayer(76, player.x, player.y, now);

					animationLength = 0;
					animationStartTime = now;
					statsTable.increment(13);
					if (gameState.isDirty())
					{
						flagsDisabled = true;
					}

					playSound((byte) 9);

					// Each lane is 35 pixels tall. The values below are rows 86, 121, 156 and 191
					// shifted left by 8 (86 << 8 = 22016).
					int lane = (player.y >> 8) - 17;       // snap player y to a lane
					if (lane < 86)
					{
						player.y = 22016;
					}
					else if (lane < 121)
					{
						player.y = 30976;
					}
					else if (lane < 156)
					{
						player.y = 39936;
					}
					else
					{
						player.y = 48896;
					}

				}
			}
			// Every 6 seconds the shown point moves to the next spawn point, wrapping to 0.
			if (animationStartTime < now - 6000)
			{
				animationStartTime = now;
				animationFrame++;
				if (animationFrame >= animationLength)
				{
					animationFrame = 0;
				}
			}
		}
	}

	private void drawSpawned(Graphics graphics)
	{
		if (animationLength == 0)
		{
			return;                                              // nothing to draw
		}

		if (findSprite(411, animationFrame) >= 0)
		{     // get spawn point for animation position
			drawFrame0(graphics, 3, (targetX + originX) << 8, (targetY + originY) << 8);
		}
	}


	private void resetFlags()
	{

		loadSprite(16, 11266);

	}

	private void resetBoss()
	{
		findSprite(408, 0);
		bossTop.x = targetX << 8;
		bossTop.y = targetY << 8;
		bossTop.frame = 1;
		bossTop.facingLeft = false;
		bossTop.boxTop = -10;
		bossTop.boxLeft = -4;
		bossTop.boxBottom = -1;
		bossTop.boxRight = 4;

		bossTop.altBottom = bossTop.altTop = 0;

		findSprite(407, 0);
		bossBottom.x = targetX << 8;
		bossBottom.y = targetY << 8;
		bossBottom.frame = 1;
		bossBottom.facingLeft = false;
		bossBottom.boxTop = -15;
		bossBottom.boxLeft = -3;
		bossBottom.boxBottom = -1;
		bossBottom.boxRight = 3;

		bossBottom.altBottom = bossBottom.altTop = 0;
		// -1 means no flash, drop or frame time is running.
		flashTimer = -1;
		bossOffsetX = 0;
		dropOffset = 0;
		dropTimer = -1;
		dropped = false;

		// -1 makes the next update measure elapsed time from 0.
		endNanos = -1;
	}

	private final void releaseResources()
	{

		TextCache.markUnused(16);
	}

	private void drawSprite(Graphics graphics, int i1, int i2, int i3)
	{
		// Converts the pixel origin to fixed point and draws from cache slot 16 in 16 by 16 cells.
		drawFrame(graphics, TextCache.getFrames(16), i1, i2 + (originX << 8), i3 + (originY << 8),
			16,
			16);
	}

	private void updateBoss(int now)
	{
		if (endNanos < 0)
		{
			endNanos = now;
		} // check for last frame update time set
		// ms since the last update, clamped to 0 when time runs back or stalls over 500 ms, and
		// outside mode 5.
		int elapsed = (int) (now - endNanos);     // calculate elapsed milliseconds
		if (elapsed < 0)
		{
			elapsed = 0;  //    detect time going backwards
		}
		if (elapsed > 500)
		{
			elapsed = 0;  //    ignore long delays
		}
		if (gameMode != 5)
		{
			elapsed = 0;        // only advance in mode 5
		}

		endNanos = now;                            // set time of latest frame update

		if (player.facingLeft
			&& flashTimer == -1
			&& player.frame == 12
			&& player.collidesWith(bossBottom))
		{
			flashTimer = 0;
			playEffect(30, 0, now, bossBottom.x, bossBottom.y - (2 << 10), (byte) 11);
			statsTable.increment(15);
		}

		if (flashTimer != -1)
		{
			// bossOffsetX counts 60 ticks per second of flashTimer ms. It rises 0..17 over ticks
			// 0..17, then 36 - t falls back from 17 to 1, and the flash ends at tick 36, about 600
			// ms.
			bossOffsetX = flashTimer * 60 / 1000;
			if (bossOffsetX < 36)
			{
				if (bossOffsetX >= 18)
				{
					bossOffsetX = 36 - bossOffsetX;

					// The drop starts once, at the turn of the flash; a dropped top never starts
					// another.
					if (dropTimer == -1 && !dropped)
					{
						dropTimer = 0;
					}
				}
				if (bossOffsetX > 17)
				{
					bossOffsetX = 17;
				}
				// Scales the 0..17 step so that 17 moves the bottom part by the whole gap between
				// its left box edge and the top part's right box edge.
				bossOffsetX *= (bossTop.x + (bossTop.boxRight << 8)) - (bossBottom.x + (bossBottom.boxLeft << 8));
				bossOffsetX /= 17;
				flashTimer += elapsed;
			}
			else
			{
				flashTimer = -1;
				bossOffsetX = 0;
			}
		}

		if (!dropped)
		{
			if (dropTimer != -1)
			{
				int step = 500;

				// Each 60 Hz tick lowers the top by 500 units, just under 2 pixels, in 1/256 pixel
				// units.
				dropOffset = dropTimer * 60 / 1000;
				dropOffset *= step;

				// 50688 is pixel row 198 in fixed point, the floor the top stops at.
				if (bossTop.y + dropOffset > 50688)
				{
					bossTop.frame = 3;

					// The top stays on the floor with frame 3 until the unclamped drop has passed
					// it by 16 more ticks (8000 units), about 267 ms, and then vanishes.
					if (16 * step < (dropOffset - ((50688 - bossTop.y))))
					{
						dropped = true;
						dropTimer = -1;
					}
					dropOffset = (50688 - bossTop.y);
				}
				else
				{
					bossTop.frame = 2;
					// exitRequested is set whether or not the car is hit, so the car is tested
					// only once, when the top first passes the top of the car's box.
					if (!exitRequested && bossTop.y + dropOffset > carSprite.y + (carSprite.boxTop << 8))
					{
						// Sum of the two right half widths, in fixed point, used as the horizontal
						// hit reach.
						int reach = ((carSprite.boxRight + bossTop.boxRight << 8));
						if (bossTop.x + reach >= carSprite.x
							&& bossTop.x - reach <= carSprite.x
							)
						{
							playCollisionSound();
							int points = 1000;
							// The bonus grows with depth: past row 121 adds 1000, past row 156
							// adds another 1000, so the award is 1000, 2000 or 3000.
							if (bossTop.y + dropOffset > 30976)
							{
								points += 1000;
							}
							if (bossTop.y + dropOffset > 39936)
							{
								points += 1000;
							}
							statsTable.increment(19);
							playEffect(points, 1, now, screenWidth << 7, 15872, (byte) 12);
						}
						exitRequested = true;
					}
				}

				if (dropTimer != -1)
				{
					dropTimer += elapsed;
				}
			}
			else
			{
				bossTop.frame = 1;
			}
		}
	}

	private void drawBossAndPointer(Graphics graphics, int i1)
	{

		drawSprite(graphics, 0, (bossBottom.x + bossOffsetX), (bossBottom.y));
		if (!dropped)
		{
			drawSprite(graphics, bossTop.frame, (bossTop.x), (bossTop.y + dropOffset));
		}

	}

	private void showMessages()
	{

		loadSprite(10, 21506);

		// Slot 12 gets one of two sprites by lock state. releaseSounds frees the same three slots.
		if (gameState.isLocked())
		{
			loadSprite(12, 21509);
		}
		if (!gameState.isLocked())
		{
			loadSprite(12, 21508);
		}
		loadSprite(11, 21507);
	}

	private void resetBackdrops()
	{
		backdropA.state = 0;
		diveX = -1;
		backdropB.state = 0;
		waveOffset = 0;
		backdropC.state = 0;
		finishLine = 0;
		cloudDirection = 1;

		endNanos = -1;

		findSprite(415, 0);
		backdropA.x = targetX << 8;
		backdropA.y = targetY << 8;
	}

	private void releaseSounds()
	{
		TextCache.markUnused(10);
		TextCache.markUnused(12);
		TextCache.markUnused(11);
	}

	private void updateFall(int now)
	{
		frameStep = 4;
		if (diveX != -1)
		{
			// One phase step is 16 ms. frameStep goes 4,4,4,3,3,2,2,1, holds 0 through phase 27,
			// then 1..3 for phases 28..30. The dive ends at phase 31.
			int steps = (now - diveX) >> 4;
			int phase = steps;
			if (phase >= 27)
			{
				// Each animation switch happens only from its expected animation, so it fires
				// once.
				if (player.state == 78)
				{
					resetPlayer(79, player.x, player.y, now);
				}
				if (carSprite.state == 62)
				{
					carSprite.state = 63;
					carSprite.startTime = now;
					carSprite.stateElapsed = 0;
				}
			}
			if (phase >= 31)
			{
				diveX = -1;
			}
			else if (phase >= 28)
			{
				frameStep = phase - 27;
			}
			else if (phase < 3)
			{
				frameStep = 4;
			}
			else if (phase < 5)
			{
				frameStep = 3;
			}
			else if (phase < 7)
			{
				frameStep = 2;
			}
			else if (phase < 8)
			{
				frameStep = 1;
			}
			else
			{
				frameStep = 0;
			}
			// Table values are in pixels and are shifted to fixed point; past the table the offset
			// is 0.
			if (steps >= 0 && steps < buildingFlags.length)
			{
				waveOffset = buildingFlags[steps] << 8;
			}
			else
			{
				waveOffset = 0;
			}
		}
	}

	private void drawBackdrops(Graphics graphics, int timer, int now)
	{
		int layerY = 29;                                       // upper limit of the cloud movement
		if (timer < 60)
		{
			return;
		} // check timer to be set
		if (endNanos < 0)
		{
			endNanos = now;
		} // check for last frame update time set
		int elapsed = (int) (now - endNanos);     // calculate elapsed milliseconds
		if (elapsed < 0)
		{
			elapsed = 0;  //    detect time going backwards
		}
		if (elapsed > 500)
		{
			elapsed = 0;  //    ignore long delays
		}
		if (gameMode != 5)
		{
			elapsed = 0;        //    only advance in mode 5
		}
		endNanos = now;                            // set time of latest frame update
		// Equal to elapsed. The y moves 2 units per ms, so one sweep of 0..7424 (29 << 8) takes
		// about 3.7 s.
		int delta = elapsed * 6 / 6;              // change in y since last frame
		if (cloudDirection < 0)
		{                                            // going down
			finishLine -= (delta << 1);                      //  update y
			if (finishLine <= 0)
			{                                     //  going down complete
				cloudDirection = 1;                               //    change direction
				finishLine = 0;                           //    limit y
			}
		}
		else
		{                                                    // going up
			finishLine += (delta << 1);                      //  update y
			if (finishLine >= (layerY << 8))
			{                 //  going up complete
				cloudDirection = -1;                              //    change direction
				finishLine = (layerY << 8);               //    limit y
			}
		}

		if (player.state == 81)
		{
			// While the player has animation 81, the y follows the player instead of bouncing.
			finishLine = (player.y - 13141) + 256;
		}

		int baseLine = (finishLine - 256) & ~0xff;            // round y down to multiple of 256

		backdropB.draw(graphics, 0, backdropA.x - (12 << 8), backdropA.y + waveOffset - (7 << 8), false);
		backdropA.draw(graphics, frameStep, backdropA.x, backdropA.y, false);
		backdropA.draw(graphics, 5, backdropA.x, backdropA.y, false);
		// The x jitters from -2 to +1 fixed point units, changing every 512 ms.
		backdropC.draw(graphics, 0, backdropA.x + ((3 & (now >> 9)) - 2), baseLine, false);
		int midLine = baseLine + (42 << 8) - (20 << 8);
		backdropC.draw(graphics, 1, backdropA.x, midLine, false);
		// Cycles frames 2, 3, 4 every 512 ms, half a period out of step with the jitter.
		backdropC.draw(graphics, 2 + ((now + 256) >> 9) % 3, backdropA.x, midLine, false);
	}

	/*
	 * Draws a dithered 4 pixel wide vertical gradient from colour (i2, i3, i4) at row i1
	 * to colour (i6, i7, i8) at row i5; when z is set the top colour is kept for edge filling.
	 */
	private void fillGradient(Image image, boolean z, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
	{
		int height = image.getHeight();
		Graphics graphics = image.getGraphics();
		for (int y = 0; y < height; y++)
		{              // for each row of the image
			int t = y - i1;                                       //   offset of the row from top
			int span = i5 - i1;                                       //   height of the gradient in pixels
			if (t < 0)
			{
				t = 0;                                      //   offset in range
			}
			if (t > span)
			{
				t = span;
			}
			// t is clamped to 0..span, so rows outside i1..i5 take the end colours. span must be
			// non-zero.
			int r = i2 + (t * (i6 - i2)) / span;                 //     base red level of the row
			int g = i3 + (t * (i7 - i3)) / span;                 //     base green level of the row
			int b = i4 + (t * (i8 - i4)) / span;                 //     base blue level of the row
			for (int x = 0; x < 4; x++)
			{          //     for each pixel on the row
				int dither = codeMasks[((y & 3) << 2) + (x & 3)] >> 5;
				int mask = ~7;
				int rr = r + dither;                                  //       add dither value to red level of the row
				if (rr > 0xff)
				{                                 //    if red overflowed
					rr = 0xff;                                      //      reset to maximum red level
				}
				// Keeps the top 5 bits, then copies its high bits into the low 3 so full intensity
				// stays full: 0xF8 + 7 = 0xFF.
				int rv = rr & mask;
				int rOut = (rv + (rv >> 5));
				int gg = g + dither;                                  //       add dither value to green level of the row
				if (gg > 0xff)
				{                                 //    if green overflowed
					gg = 0xff;                                      //      reset to maximum green level
				}
				int gv = gg & mask;
				int gOut = (gv + (gv >> 5));
				int bb = b + dither;                                  //       add dither value to blue level of the row
				if (bb > 0xff)
				{                                 //    if blue overflowed
					bb = 0xff;                                      //    reset to maximum blue level
				}
				int bv = bb & mask;
				int bOut = (bv + (bv >> 5));
				graphics.setColor(rOut, gOut, bOut);         //       set colour in graphics object
				graphics.fillRect(x, y, 1, 1);               //       fill pixel
				// The stored colour is the edge fill that drawLayer uses for layer 305.
				if (x == 1 && y == 0 && z)
				{           //       for second pixel in top row only
					cursorX = rOut;                                    //         store red
					cursorY = gOut;                                    //         store green
					fillBlue = bOut;                                    //         store blue
				}
			}
		}
	}


	private void fillGradientStrips(Image image, boolean z, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		fillGradient(image, z, i1, i2, i3, i4, i5, i6, i7, i8);                            // draw 4 pixel wide strip
		Graphics graphics = image.getGraphics();
		// Copies the 4 pixel strip across by drawing the image into itself under a 4 pixel clip.
		for (int x = 4; x < width; x += 4)
		{              // rest of pixels
			graphics.setClip(x, 0, 4, height);                    //   clip to 4 pixel wide strip
			graphics.drawImage(image, x, 0, Graphics.TOP | Graphics.LEFT);                  //   draw first strip to clip
		}
		graphics.setClip(0, 0, width, height);                        // unclip
	}


	private void fillGradientTiles(Image image, boolean z, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		int tileH = height;
		Image i4Image = Image.createImage(4, tileH);                 // create tile
		fillGradient(i4Image, z, i1, i2, i3, i4, i5, i6, i7, i8);         // draw tile
		Graphics graphics = image.getGraphics();                     // graphics object for adding to original image
		// setClip takes a height, so the clip covers rows i1 to i1 + i5.
		graphics.setClip(0, i1, width, i5);                   // clipping for filling edges
		graphics.setColor(i6, i7, i8);                       // colour for filling edges
		for (int x = 0; x < width; x += 4)
		{              // for each 4 pixel column
			// The rightmost column sits at y 0 and each column to its left rises 1 pixel. At width
			// 176, x 0 is drawn at y -43.
			int y = -((width - (x + 4)) >> 2);                      //   y offset for the tile
			graphics.drawImage(i4Image, x, y, Graphics.TOP | Graphics.LEFT);    //   draw tile
			graphics.fillRect(x, y + tileH, 4, height);              //   fill below tile
		}
		graphics.setClip(0, 0, width, height);                        // unclip
	}

	private void drawScore(Graphics graphics, int value, int x, int y, int font)
	{    // padded with zeros to at least 7 digits
		clearTextBuffer().append(value);
		// Pads with leading zeros to 7 characters, so 4250 becomes 0004250. Longer values are left
		// as they are.
		for (int pad = 0; textBuffer.length() < 7; pad++)
		{
			textBuffer.insert(pad, '0');
		}
		drawText(graphics, textBuffer, getFont(font), x, y);
	}

	/**
	 * itemRow holds 4 shorts per entry: x, y, unused here, then type. Returns the entry of the
	 * index-th match counting from 0, or -1. On a match it sets targetX and targetY; on -1 they
	 * keep their old values.
	 */
	private int findSprite(int type, int index)
	{
		for (int i = 0; i < (itemRow.length >> 2); ++i)
		{
			if (type == itemRow[4 * i + 3])
			{
				if (index-- <= 0)
				{
					targetX = itemRow[4 * i + 0];
					targetY = itemRow[4 * i + 1];
					return i;
				}
			}
		}
		return -1;
	}

	private int countSprites(int type)
	{
		int count = 0;
		for (int i = 0; i < (itemRow.length >> 2); ++i)
		{
			if (type == itemRow[4 * i + 3])
			{
				++count;
			}
		}
		return count;
	}


	private void drawLayer(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6)
	{
		if (302 == i1)
		{
			int stage;
			// Stage is difficulty when it is 1..5, otherwise 1. The chosen table needs 12 shorts
			// per stage.
			if (this.difficulty > 0 && this.difficulty <= 5)
			{
				stage = this.difficulty;
			}
			else
			{
				stage = 1;
			}
			short[] table;
			if (gameState.isLocked())
			{
				table = frameOffsetsX;
			}
			else
			{
				table = shortTableC;
			}
			if (table != null)
			{
				cellTopLeft = table[(stage - 1) * 12 + 0];
				cellTopRight = table[(stage - 1) * 12 + 1];
				cellBottomLeft = table[(stage - 1) * 12 + 2];
				cellBottomRight = table[(stage - 1) * 12 + 3];
				cellLeftEdge = table[(stage - 1) * 12 + 4];
				cellRightEdge = table[(stage - 1) * 12 + 5];
				cellTopEdge = table[(stage - 1) * 12 + 6];
				cellBottomEdge = table[(stage - 1) * 12 + 7];
				cellOffsetX = table[(stage - 1) * 12 + 8];
				cellOffsetY = table[(stage - 1) * 12 + 9];
				bestX = table[(stage - 1) * 12 + 10];
				bestY = table[(stage - 1) * 12 + 11];
			}
			// Resets the layer 305 edge fill to black unless a gradient stores another colour.
			cursorX = 0;
			cursorY = 0;
			fillBlue = 0;
		}
		switch (this.difficulty)
		{
			case 2:
				paintStepAlt(graphics, i1, i2, i3, i4, i5, i6);
				break;
			case 3:
				handlePhase3(graphics, i1, i2, i3, i4, i5, i6);
				break;
			case 4:
				handlePhase4(graphics, i1, i2, i3, i4, i5, i6);
				break;
			case 5:
				handlePhase5(graphics, i1, i2, i3, i4, i5, i6);
				break;
			default:
				paintStep(graphics, i1, i2, i3, i4, i5, i6);
				break;
		}
		if (i1 == 305)
		{
			int width = 176 + i5;
			graphics.setColor(cursorX, cursorY, fillBlue);
			graphics.fillRect(i5, 0, width, originY + baseY);
		}

	}

	private void playAttackSound()
	{
		switch (difficulty)
		{
			case 1:
				playSound((byte) 1);
				break;
			case 3:
				playSound((byte) 4);
				break;
			case 4:
				playSound((byte) 6);
				break;
		}
	}

	private void playStepSound(boolean rightStep)
	{
		switch (difficulty)
		{
			case 1:
				if (rightStep)
				{
					playSound((byte) 2);
				}
				break;
			case 2:
				if (rightStep)
				{
					playSound((byte) 3);
				}
				break;
			case 3:
				if (rightStep)
				{
					playSound((byte) 5);
				}
				break;
			case 4:
				if (rightStep)
				{
					playSound((byte) 6);
				}
				break;
			case 5:
				if (rightStep)
				{
					playSound((byte) 7);
				}
				else
				{
					playSound((byte) 8);
				}
				break;
		}
	}


	private void drawPointer(Graphics graphics)
	{

		// The frame is remapped only for this draw and restored after it, so the sprite's state is
		// unchanged.
		int savedState = bird.frame;
		switch (difficulty)
		{
			case 2:
				switch (bird.frame)
				{
					case 0:
					case 1:
					case 2:
					case 3:
						bird.frame += 9;
						break;
					case 4:
					case 5:
						bird.frame = 13;
						break;
				}
				break;
			case 3:
				switch (bird.frame)
				{
					case -5:
						bird.frame = 5;
						break;
					case 4:
						bird.frame += 10;
						break;
					case 5:
						bird.frame += 10;
						break;
				}
				break;
		}

		bird.draw(graphics);

		bird.frame = savedState;

	}

	private void drawSpriteFlipped(Sprite2 sprite, Graphics graphics)
	{
		// The colour is saved and put back so the caller's colour survives drawBox.
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.boxTop, sprite.boxLeft, sprite.boxBottom, sprite.boxRight, true);
		graphics.setColor(color);
	}

	private void drawSpriteAlt(Sprite2 sprite, Graphics graphics)
	{
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.altTop, sprite.altLeft, sprite.altBottom, sprite.altRight, true);
		graphics.setColor(color);
	}

	private void drawSpriteNoClip(Sprite2 sprite, Graphics graphics)
	{
		int color = graphics.getColor();
		sprite.drawBox(graphics, sprite.boxTop, sprite.boxLeft, sprite.boxBottom, sprite.boxRight, false);
		graphics.setColor(color);
	}

	private final void resetPlatform()
	{
		Platform.resetPlayer();
	}

	private final boolean checkPaused()
	{
		boolean valid = gameState.isValid();
		// The validity is read before assetsLoaded is cleared.
		assetsLoaded = false;
		return valid;
	}

	public final void setListener(GameView canvas)
	{
		this.canvas = canvas;
	}

	int frameStep;
	private short[] itemRow;
	int totalLaps;
	private int dropOffset;
	private Sprite2 bossTop;
	private Sprite2 bossBottom;


	private boolean bossActive;
	private int diveX;

	private int animationStartTime;

	private int cameraX;
	private int cameraY;
	private int cameraZ;
	private int flashTimer;
	private int dropTimer;
	private boolean dropped;
	private boolean exitRequested;
	private int bossOffsetX;

	private int gameMode;


	private int animationFrame;
	private boolean chaseDisabled;
	private int animationLength;
	private boolean flagsDisabled;
	private boolean[] flagArray;
	private int[] pendingFlags;

	private Sprite2 backdropA;
	private Sprite2 backdropB;
	private Sprite2 backdropC;
	private int waveOffset;
	private int finishLine;
	private int cloudDirection;

	private long endNanos;
}
