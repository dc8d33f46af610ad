import javax.microedition.lcdui.Image;

public class GameEngine implements Screen {
  short[] tileIndices;
  short[] tileValues;
  byte[] tileFlags;
  short[] objectIndices;
  short[] objectValues;
  byte[] fallFrames;
  byte[] fallOffsetsX;
  byte[] fallOffsetsY;
  byte[] descendFrames;
  byte[] descendFramesAlt;
  byte[] descendOffsetsX;
  byte[] descendOffsetsY;
  byte[] ascendFrames;
  byte[] ascendFramesAlt;
  byte[] ascendOffsetsX;
  byte[] ascendOffsetsY;
  byte[] soundData;
  private Settings settings;
  private Image image;
  private boolean collisionFlag;
  private int worldWidth;
  Stats stats;
  private boolean upPressed;
  private boolean downPressed;
  private boolean leftPressed;
  private boolean rightPressed;
  private Actor player;
  private Actor companion;
  private Actor blocker;
  public int status;
  private int hurtTimer;
  private boolean speedBoost;
  private boolean frozen;
  private int climbTop;
  private int climbBottom;
  private int lastTime;
  private boolean altClimbFrames;
  private int nextAmbientTime;
  private int teleportX;
  private int zone;
  private boolean teleported;
  private int groundOffset;
  private int landingTime;
  private short[] objects;

  // Positions are 8.8 fixed point; objects holds four shorts per entry (x, y, extent, type).
  private void updatePlayer(int delta, int now) {
    // lastTime is not advanced while frozen, so the first frame afterwards measures elapsed from
    // before the freeze.
    if (this.frozen) {
      return;
    }
    // On the first call lastTime is seeded, so elapsed is 0 and no step is taken.
    if (this.lastTime == -1) {
      this.lastTime = now;
    }
    int elapsed = now - this.lastTime;
    int sinceStart = now - this.player.startTime;
    // Animation step at 60 steps per second since the current state began. For example, 250 ms
    // gives k = 15, and 1000 ms gives k = 60. Every table below is indexed by k, clamped or
    // guarded first.
    int k = sinceStart * 60 / 1000;
    if (Game.isFeatureActive(13) && now >= this.nextAmbientTime) {
      // Ambient sprite at most once every 30 s while feature 13 is active; its third argument is a
      // random 0 or 1.
      this.nextAmbientTime = now + 30000;
      addSprite(now, 0, 0, nextRandom() & 0x1, 0, 13);
    }
    // k is negative when startTime lies after now; clamping keeps table indices valid.
    if (k < 0) {
      k = 0;
    }
    switch (this.player.state) {
      case 61:
      case 62: {
        if (this.upPressed) {
          int index = findClimbUpAt(this.player.x, this.player.y);
          if (index >= 0) {
            switch (this.objects[index + 3]) {
              case 212:
              case 213:
                this.player.facingLeft = false;
                resetPlayer(72, this.objects[index + 0] << 8, this.objects[index + 1] << 8, now);
                // For climb-up entries the extent field is the top and y the bottom; climb-down
                // entries below use the reverse.
                this.climbTop = this.objects[index + 2];
                this.climbBottom = this.objects[index + 1];
                this.altClimbFrames = true;
                playSound((byte) 22);
                break;
              case 216:
              case 217:
                this.player.facingLeft = true;
                resetPlayer(70, this.objects[index + 0] << 8, this.objects[index + 1] << 8, now);
                this.climbTop = this.objects[index + 2];
                this.climbBottom = this.objects[index + 1];
                this.altClimbFrames = false;
                playSound((byte) 22);
                break;
              case 221:
                resetPlayer(74, this.objects[index + 0] << 8, this.objects[index + 1] << 8, now);
                this.climbTop = this.objects[index + 2];
                this.climbBottom = this.objects[index + 1];
                playSound((byte) 16);
            }

          }
        } else if (this.downPressed) {
          int index = findClimbDownAt(this.player.x, this.player.y);
          if (index >= 0) {
            switch (this.objects[index + 3]) {
              case 210:
              case 211:
                this.player.facingLeft = false;
                resetPlayer(69, this.objects[index + 0] << 8, this.objects[index + 1] << 8, now);
                this.climbTop = this.objects[index + 1];
                this.climbBottom = this.objects[index + 2];
                this.altClimbFrames = true;
                playSound((byte) 22);
                break;
              case 214:
              case 215:
                this.player.facingLeft = true;
                resetPlayer(71, this.objects[index + 0] << 8, this.objects[index + 1] << 8, now);
                this.climbTop = this.objects[index + 1];
                this.climbBottom = this.objects[index + 2];
                this.altClimbFrames = false;
                playSound((byte) 22);
                break;
              case 220:
                resetPlayer(73, this.objects[index + 0] << 8, this.objects[index + 1] << 8, now);
                this.climbTop = this.objects[index + 1];
                this.climbBottom = this.objects[index + 2];
                playSound((byte) 16);
            }

          }
        }

        if ((this.player.state == 62) && (!this.leftPressed) && (!this.rightPressed)) {
          resetPlayer(61, this.player.x, this.player.y, now);
          this.hurtTimer = -1;
        }

        if ((this.player.state == 61) && ((this.leftPressed) || (this.rightPressed))) {
          setState(62);
        }

        int nearIndex = findSpawnerAt(this.player.x, this.player.y);
        // A speed boost disables spawners entirely.
        if (this.speedBoost) {
          nearIndex = -1;
        }
        // A spawner fires only while no type 11 or 12 sprite exists, so at most one wave is active
        // at a time.
        if ((nearIndex >= 0) && (countTypes(11, 12) == 0)) {
          short kind = this.objects[(nearIndex + 3)];
          int spawnX = this.objects[(nearIndex + 1)] << 8;
          int mode = 0;
          int offset = 12;

          int leftSpawn = 0; int rightSpawn = 0;
          // Mode 0, 1 or 2 depends on stats value 0, with lower thresholds in expert challenge
          // play. Outside challenge play expert mode always stays at 2.
          if (this.settings.isChallengeMode()) {
            mode = 2;
            if (!this.settings.isExpertMode()) {
              if (this.stats.getValue(0) < 4)
                mode = 1;
              if (this.stats.getValue(0) < 1)
                mode = 0;
            } else {
              if (this.stats.getValue(0) < 3)
                mode = 1;
              if (this.stats.getValue(0) < 1) {
                mode = 0;
              }
            }
          }

          if (!this.settings.isChallengeMode()) {
            mode = 2;
            if (!this.settings.isExpertMode()) {
              if (this.stats.getValue(0) < 4)
                mode = 1;
              if (this.stats.getValue(0) < 1) {
                mode = 0;
              }
            }
          }

          switch (kind) {
            case 240:
              if (mode == 1) {
                // Tests a single bit, so each side is picked about half the time.
                if ((nextRandom() & 0x8) != 0)
                  leftSpawn = 1;
                else {
                  rightSpawn = 1;
                }
              }
              else if (mode == 2) {
                // Each side is drawn independently and is picked for 7 of the 8 low-bit values, so
                // both, one or neither may spawn.
                if ((nextRandom() & 0x7) != 0)
                  leftSpawn = 1;
                if ((nextRandom() & 0x7) != 0) {
                  rightSpawn = 1;
                }
              }
              break;
            case 241:
              if (mode > 0) {
                leftSpawn = 1;
              }
              break;
            case 242:
              if (mode > 0) {
                rightSpawn = 1;
              }
              break;
            case 243:
              if (mode > 0) {
                leftSpawn = 1;
              }
              offset = 50;
          }

          if (leftSpawn != 0) {
            addSprite(now, offset << 8, spawnX, 0, 0, 11);
          }

          if (rightSpawn != 0) {
            // The minus binds before the shift, so this is (176 - offset) << 8, the mirror of the
            // left spawn. Offset 12 gives 164 px, and offset 50 gives 126 px.
            addSprite(now, (0xb0 - offset << 8), spawnX, 0, 0, 11);
          }

        }

        if (this.leftPressed) {
          this.player.facingLeft = true;
        }
        if (this.rightPressed) {
          this.player.facingLeft = false;
        }

        if (this.player.state == 62) {
          // Keeps the walk frame non-negative if startTime lies ahead of now.
          if (now < this.player.startTime) {
            this.player.startTime = now;
          }
          this.player.frame = (now - this.player.startTime);
          if (this.speedBoost)
            this.player.frame /= 50;
          else {
            this.player.frame /= 100;
          }
          // The walk cycle has 6 frames, advancing every 100 ms, or every 50 ms with a boost.
          this.player.frame %= 6;
          int oldX = this.player.x;

          int drift = 0;

          // Horizontal step in 8.8 units. 1000/60 truncates to 16, so the divisor is 16*66 = 1056.
          // A 16 ms frame gives 16*64*176/1056 = 170, about 0.66 px; a boost adds half, giving
          // 255. An elapsed of 0 gives a step of 0.
          int stepX = elapsed * 64 * 176 / ((1000 / 60) * 66);
          if (this.speedBoost) {
            stepX += (stepX >> 1);
          }
          if (this.leftPressed) {
            this.player.x -= stepX;
            if ((isCollisionActive()) && (!this.speedBoost))
            {
              // Repeats the step until the player no longer overlaps the blocker, so the player
              // ends up past it rather than stopped by it.
              while (this.player.overlaps(this.blocker))
                this.player.x -= stepX;
            }
          }

          if (this.rightPressed) {
            this.player.x += stepX;
            if ((isCollisionActive()) && (!this.speedBoost))
            {
              while (this.player.overlaps(this.blocker))
                this.player.x += stepX;
            }
          }

          if (isPlayerHit(oldX)) {
            int allowed = 1;

            // In zones 1 and 3, a hit while moving the way the player faces undoes the step and
            // skips the fall. facingLeft was set from the keys above, with right winning when both
            // are held.
            switch (this.zone) {
              case 1:
              case 3:
                if (this.player.facingLeft) {
                  if (this.leftPressed) {
                    this.player.x += stepX;
                    allowed = 0;
                  }
                } else {
                  if (this.rightPressed) {
                    this.player.x -= stepX;
                    allowed = 0;
                  }
                }
            }

            if (allowed != 0) {
              resetPlayer(67, this.player.x, this.player.y, now);
              // A hit drops the player a fixed 35 px below the current row.
              this.climbTop = (this.player.y >> 8);
              this.climbBottom = (this.climbTop + 35);
              playSound((byte) 17);
            }

          }
          else
          {
            int hazard = findHazardAt(oldX, this.player.x, this.player.y);
            if (hazard >= 0) {
              short kind = this.objects[(hazard + 3)];
              int edgeX = this.objects[(hazard + 0)] << 8;
              int edgeY = this.objects[(hazard + 1)] << 8;
              int turn;
              switch (kind) {
                case 201:
                case 203:
                case 205:
                case 234:
                  // Fires only when this step crossed edgeX moving left, oldX >= edgeX >= x.
                  if ((oldX < edgeX) || (this.player.x > edgeX)) break;
                  this.teleported = false;
                  turn = -1;

                  // turn > 0 means the player passes this edge instead of dropping. Only zone 2
                  // then teleports; in other zones nothing more happens.
                  if ((kind == 203) && ((this.zone == 0) || (this.zone == 3))) {
                    turn = 1;
                  }

                  if ((kind == 205) && (this.zone == 2)) {
                    turn = 1;
                  }

                  if (turn < 0) {
                    resetPlayer(67, edgeX, edgeY, now);
                    // For drop edges the entry's y is the top and its extent the bottom. Kinds 205
                    // and 206 fall a further 35 px.
                    this.climbTop = this.objects[(hazard + 1)];
                    this.climbBottom = this.objects[(hazard + 2)];
                    if (kind == 205) {
                      this.climbBottom += 35;
                    }
                    playSound((byte) 17);
                  } else if (this.zone == 2) {
                    this.player.x = this.teleportX;
                    this.zone = 3;
                    this.teleported = true;
                    playSound((byte) 18);
                  }

                  break;
                case 202:
                case 204:
                case 206:
                case 235:
                  // Fires only when this step crossed edgeX moving right, oldX <= edgeX <= x.
                  if ((oldX > edgeX) || (this.player.x < edgeX)) break;
                  this.teleported = false;
                  turn = -1;

                  if ((kind == 204) && (this.zone == 0)) {
                    turn = 1;
                  }

                  if ((kind == 206) && ((this.zone == 2) || (this.zone == 1))) {
                    turn = 1;
                  }

                  if (turn < 0) {
                    resetPlayer(67, edgeX, edgeY, now);
                    this.climbTop = this.objects[(hazard + 1)];
                    this.climbBottom = this.objects[(hazard + 2)];
                    if (kind == 206) {
                      this.climbBottom += 35;
                    }
                    playSound((byte) 17);
                  } else if (this.zone == 0) {
                    this.player.x = this.teleportX;
                    this.zone = 1;
                    this.teleported = true;
                    playSound((byte) 18);
                  }

                  break;
                case 207:
                  if ((oldX < edgeX) || (this.player.x > edgeX))
                    break;
                  resetPlayer(77, edgeX, edgeY, now);
                  this.climbTop = this.objects[(hazard + 1)];
                  this.climbBottom = this.objects[(hazard + 2)];
                  break;
                case 232:
                  if (!this.leftPressed)
                    break;
                  if ((oldX < edgeX) || (this.player.x > edgeX))
                  {
                    break;
                  }
                  this.player.x = edgeX;
                  this.player.y = edgeY;

                  break;
                case 233:
                  if (!this.rightPressed)
                    break;
                  if ((oldX > edgeX) || (this.player.x < edgeX))
                  {
                    break;
                  }
                  this.player.x = edgeX;
                  this.player.y = edgeY;
              }

            }

            // wrap around the horizontal edges of the world
            if (this.player.x < 0) {
              this.player.x += (this.worldWidth << 8);
            }
            // The break leaves the whole state switch. The subtraction runs only once x has
            // reached the world width, wrapping it back by one width.
            if (this.player.x < this.worldWidth << 8) break; this.player.x -= (this.worldWidth << 8);
          }
        }

        break;
      }
      case 63:
      case 64:
        if (this.rightPressed) {
          this.player.facingLeft = false;
          this.player.frame = 4;
        }

        if (this.leftPressed) {
          this.player.facingLeft = true;
          this.player.frame = 4;
        }

        if ((this.leftPressed) || (this.rightPressed)) {
          int margin = 7;
          // Left or right within 7 px of either ladder end steps off onto that end. Both checks
          // can run, and the later one wins.
          if ((this.player.y >> 8 < this.climbTop + margin)) {
            this.player.frame = 0;
            resetPlayer(61, this.player.x, this.climbTop << 8, now);
            this.hurtTimer = -1;
          }

          if ((this.player.y >> 8 > this.climbBottom - margin)) {
            this.player.frame = 0;
            resetPlayer(61, this.player.x, this.climbBottom << 8, now);
            this.hurtTimer = -1;
          }

        }

        // Sees the state possibly already reset to 61 above, in which case neither branch runs.
        switch (this.player.state) {
          case 63:
            if (this.upPressed) {
              this.player.facingLeft = true;
              resetPlayer(70, this.player.x, this.player.y, now);
              // Alternates between the two frame tables on each rung.
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }
            if (this.downPressed) {
              this.player.facingLeft = false;
              resetPlayer(69, this.player.x, this.player.y, now);
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }

            break;
          case 64:
            if (this.upPressed) {
              this.player.facingLeft = false;
              resetPlayer(72, this.player.x, this.player.y, now);
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }
            if (this.downPressed) {
              this.player.facingLeft = true;
              resetPlayer(71, this.player.x, this.player.y, now);
              this.altClimbFrames = (!this.altClimbFrames);
              playSound((byte) 22);
            }
        }
        break;
      case 65:
      case 66:
        if (this.hurtTimer >= 100)
          this.player.frame = 12;
        break;
      case 67:
      case 68: {
        // Past 20 steps the fall continues linearly at 3 px per step from 12 px. For example, k =
        // 25 gives 27 px. fallOffsetsY is read only for k < 20.
        if (k >= 20)
          this.player.y = (this.player.originY + ((12 + 3 * (k - 20)) << 8));
        else {
          this.player.y = (this.player.originY + (this.fallOffsetsY[k] << 8));
        }

        // k is clamped only after y is computed, so y keeps falling while the frame and x offset
        // hold the last table entry.
        if (k >= this.fallFrames.length) k = this.fallFrames.length - 1;

        if (this.hurtTimer > 0) {
          if (this.hurtTimer >= 100)
            this.player.frame = 12;
          else
            this.player.frame = 11;
        }
        else {
          this.player.frame = this.fallFrames[k];
        }

        int dx = this.fallOffsetsX[k] << 8;
        if (this.player.facingLeft) {
          dx = -dx;
        }
        this.player.x = (this.player.originX + dx);

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.hurtTimer = -1;
        }
        break;
      }
      case 69:
        this.player.facingLeft = false;

        // When the animation runs out, hold the last table entry and settle into the ladder-idle
        // state.
        if (k >= this.descendFrames.length) {
          int last = this.descendFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.descendFrames[last] : this.descendFramesAlt[last]);
          this.player.x = (this.player.originX + (this.descendOffsetsX[last] << 8));
          this.player.y = (this.player.originY + (this.descendOffsetsY[last] << 8));
          resetPlayer(63, this.player.x, this.player.y, now);
          this.hurtTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.descendFrames[k] : this.descendFramesAlt[k]);
          this.player.x = (this.player.originX + (this.descendOffsetsX[k] << 8));
          this.player.y = (this.player.originY + (this.descendOffsetsY[k] << 8));
        }

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.hurtTimer = -1;
        }

        break;
      case 70:
        this.player.facingLeft = true;

        if (k >= this.ascendFrames.length) {
          int last = this.ascendFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.ascendFrames[last] : this.ascendFramesAlt[last]);
          // Left-facing ascent subtracts the x offsets, mirroring state 72.
          this.player.x = (this.player.originX - (this.ascendOffsetsX[last] << 8));
          this.player.y = (this.player.originY + (this.ascendOffsetsY[last] << 8));
          resetPlayer(63, this.player.x, this.player.y, now);
          this.hurtTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.ascendFrames[k] : this.ascendFramesAlt[k]);
          this.player.x = (this.player.originX - (this.ascendOffsetsX[k] << 8));
          this.player.y = (this.player.originY + (this.ascendOffsetsY[k] << 8));
        }

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.hurtTimer = -1;
        }

        break;
      case 71:
        this.player.facingLeft = true;

        if (k >= this.descendFrames.length) {
          int last = this.descendFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.descendFrames[last] : this.descendFramesAlt[last]);
          byte xOff = this.descendOffsetsX[last];
          byte yOff = this.descendOffsetsY[last];
          // Left-facing descent subtracts the x offsets, mirroring state 69.
          this.player.x = (this.player.originX - (xOff << 8));
          this.player.y = (this.player.originY + (yOff << 8));
          resetPlayer(64, this.player.x, this.player.y, now);
          this.hurtTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.descendFrames[k] : this.descendFramesAlt[k]);
          byte xOff = this.descendOffsetsX[k];
          byte yOff = this.descendOffsetsY[k];
          this.player.x = (this.player.originX - (xOff << 8));
          this.player.y = (this.player.originY + (yOff << 8));
        }

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.hurtTimer = -1;
        }

        break;
      case 72:
        this.player.facingLeft = false;

        if (k >= this.ascendFrames.length) {
          int last = this.ascendFrames.length - 1;
          this.player.frame = (!this.altClimbFrames ? this.ascendFrames[last] : this.ascendFramesAlt[last]);
          this.player.x = (this.player.originX + (this.ascendOffsetsX[last] << 8));
          this.player.y = (this.player.originY + (this.ascendOffsetsY[last] << 8));
          resetPlayer(64, this.player.x, this.player.y, now);
          this.hurtTimer = -1;
        } else {
          this.player.frame = (!this.altClimbFrames ? this.ascendFrames[k] : this.ascendFramesAlt[k]);
          this.player.x = (this.player.originX + (this.ascendOffsetsX[k] << 8));
          this.player.y = (this.player.originY + (this.ascendOffsetsY[k] << 8));
        }

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.hurtTimer = -1;
        }

        break;
      case 73: {
        // k splits into 8-step cycles. Each full cycle moves 5 px, and within a cycle col 0 and 1
        // add 0 and 1 px, col 2 adds 3 px and cols 3 to 7 add 5 px. For example, k = 19 is row 2,
        // col 3, giving 10 + 5 = 15 px below originY.
        int row = k >> 3;
        int col = k - (row << 3);
        this.player.y = (this.player.originY + ((5 * row) << 8));
        if (col < 2)
          this.player.y += (col << 8);
        else if (col == 2)
          this.player.y += 768;
        else {
          this.player.y += 1280;
        }

        // Facing flips every 8 steps, on each new row.
        this.player.facingLeft = ((k >> 3 & 0x1) == 1);
        this.player.frame = 16;

        if (this.player.y >= this.climbBottom << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbBottom << 8, now);
          this.hurtTimer = -1;
        }

        break;
      }
      case 74: {
        int row = k >> 3;
        int col = k - (row << 3);
        // Mirror of state 73, moving upward by the same 5 px per 8-step cycle.
        this.player.y = (this.player.originY - ((5 * row) << 8));
        if (col < 2)
          this.player.y -= (col << 8);
        else if (col == 2)
          this.player.y -= 768;
        else {
          this.player.y -= 1280;
        }

        this.player.facingLeft = ((k >> 3 & 0x1) != 0);
        this.player.frame = 16;

        if (this.player.y <= this.climbTop << 8) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, this.climbTop << 8, now);
          this.hurtTimer = -1;
        }

        break;
      }
      case 75:
        if (this.hurtTimer <= 0) {
          setState(61);
          this.player.frame = 0;
          this.hurtTimer = -1;
        } else if (this.hurtTimer >= 100) {
          this.player.frame = 12;
        } else
          this.player.frame = 11;
        break;
      case 76:
        if (k < 6)
          this.player.frame = 12; else {
          if (k < 100) {
            this.player.frame = 6;
          }
          else if (k < 130) {
            this.player.frame = 11;
            // Shift binds looser than minus, so this reads worldWidth << 7, half the world width
            // in 8.8. The player turns to face whichever side holds the middle of the world.
            if (this.player.x > (this.worldWidth << 8 - 1))
              this.player.facingLeft = true; else
              this.player.facingLeft = false;
          }
          else {
            this.player.frame = 0;
            setState(61);
          }
        }
        break;
      case 77: {
        // Same fall curve as state 67, without the hurt frames.
        if (k >= 20)
          this.player.y = (this.player.originY + ((12 + 3 * (k - 20)) << 8));
        else {
          this.player.y = (this.player.originY + (this.fallOffsetsY[k] << 8));
        }

        if (k >= this.fallFrames.length) k = this.fallFrames.length - 1;

        this.player.frame = this.fallFrames[k];

        int dx = this.fallOffsetsX[k] << 8;
        if (this.player.facingLeft) {
          dx = -dx;
        }
        this.player.x = (this.player.originX + dx);

        if ((this.landingTime == -1) && 
          (this.player.y >= this.climbBottom - 18 << 8)) {
          this.landingTime = now;
        }

        // Landing point is 6 px above climbBottom, and the player is placed exactly there.
        if (this.player.y >= this.climbBottom - 6 << 8) {
          this.stats.record(11);
          playSound((byte) 18);
          this.player.frame = 0;
          resetPlayer(78, this.player.x, this.climbBottom - 6 << 8, now);
          this.hurtTimer = -1;
        }

        break;
      }
      case 79: {
        this.player.frame = 6;
        // base = originY - 86 px, so after 640 ms y = originY - base = 22016, exactly 86 px.
        // Before that y moves linearly from originY toward 86 px. For example, at 320 ms it is
        // halfway.
        int base = this.player.originY - 86 * 256;
        if (sinceStart >= 640) {
          this.player.y = (this.player.originY - base);
          resetPlayer(80, this.player.x, this.player.y, now);
        } else {
          this.player.y = (this.player.originY - base * sinceStart / 640);
        }
        break;
      }
      case 80: {
        // 128*143 = 18304, which is 71.5 px in 8.8. With span = 167 the curve is a parabola whose
        // vertex is at baseY when sinceStart = 167. At sinceStart = 0, dist*dist/span is 167, so y
        // starts near originY. Integer division truncates each factor separately.
        int baseY = 128 * 143;
        int span = 167;
        int dist = sinceStart - span;
        int accel = dist * dist / span * ((this.player.originY - baseY) / span);
        this.player.y = (baseY + accel);
        this.player.frame = 6;

        // Only after the vertex (dist > 0) does reaching 22016 (86 px) hand over to state 82; the
        // earlier, rising half never triggers it.
        if ((dist > 0) && 
          (this.player.y >= 22016)) {
          resetPlayer(82, this.player.x, this.player.y, now);
        }

        if (this.player.y < this.groundOffset - 256 + 13141)
        {
          int delay = 500;
          int burstX = this.player.x;
          if (this.speedBoost) {
            delay += 500;
            burstX *= 2;
          }
          playEffect(delay, 0, now, burstX, 12459, (byte) 15);

          resetPlayer(81, this.player.x, this.player.y, now);
        }
        break;
      }
      case 81:
        // 48/6 is 8 units per ms, about 31 px per second, stopping at 22016 (86 px).
        this.player.y = (this.player.originY + sinceStart * 48 / 6);
        this.player.frame = 6;

        if (this.player.y >= 22016) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, 22016, now);
          this.hurtTimer = -1;
        }
        break;
      case 82:
        // 174/6 is 29 units per ms, stopping at 30976 (121 px).
        this.player.y = (this.player.originY + sinceStart * 174 / 6);
        this.player.frame = 6;

        if (this.player.y >= 30976) {
          this.player.frame = 0;
          resetPlayer(61, this.player.x, 30976, now);
          this.hurtTimer = -1;
        }
        break;
    }

    // hurtTimer counts down by delta, is capped at 300 and uses -1 to mean inactive. Frame 12
    // shows at 100 and above, frame 11 below that.
    if (this.hurtTimer > 0) {
      this.hurtTimer -= delta;
      if (this.hurtTimer > 300) {
        this.hurtTimer = 300;
      }
      if (this.hurtTimer <= 0) {
        this.hurtTimer = -1;

        this.player.frame = 0;

        // Expiry returns each hurt state to its unhurt counterpart: 65 to 63, 66 to 64, 68 to 67,
        // and 75 to 61.
        switch (this.player.state) {
          case 65:
            setState(63);
            break;
          case 66:
            setState(64);
            break;
          case 68:
            setState(67);
            break;
          case 75:
            setState(61);
        }
      }

    }

    // Keeps x within 1..176 px. Facing left at column 0 or past 176 moves the player to 175 px,
    // and facing right past 176 moves the player to 1 px.
    if ((this.player.facingLeft) && 
      ((this.player.x >> 8 == 0) || (this.player.x >> 8 > (22 << 3)))) {
      this.player.x = (175 << 8);
    }

    if ((!this.player.facingLeft) && 
      (this.player.x >> 8 > (22 << 3))) {
      this.player.x = 256;
    }

    // Updated last so the next call measures elapsed from this frame.
    this.lastTime = now;
  }
}
