public class CutsceneCanvas implements CodecTables
{
	short[] colorTableA;
	short[] colorTableB;
	short[] colorTableC;
	short[] colorTableD;
	byte[] byteTableF;
	byte[] byteTableG;
	byte[] byteTableH;
	short[] heightOffsets;
	short[] dropTable;
	byte[] byteTableX;
	byte[] animTable;
	private int screenHeight;
	private Sprite2 player;
	private Sprite2 carSprite;
	private int animStart;
	private byte[] activeFrames;
	private int fallStartX;
	private int fallStartTime;
	private int timerStart;
	private int startY;
	private int distance;
	private int lastUpdate;
	private int lastBoostTime;
	private boolean missileLaunched;
	private boolean chaseDisabled;
	private boolean fastForward;
	private int fuel;

	/**
	 * Advances the car sprite's state machine by one tick. Each state measures its own time from
	 * carSprite.startTime, and a state change at the end resets that clock. Positions are 8.8
	 * fixed point, so 256 units are one pixel.
	 */
	private void updateBrake(int now) {
		int delta = now - this.lastUpdate;
		switch (this.carSprite.state) {
		// Only the states listed here pause while fastForward is set. States 7, 33, 34, 61, 63 to
		// 65, 71, 72 and 91 to 95 keep running.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 21:
		case 22:
		case 23:
		case 24:
		case 31:
		case 32:
		case 35:
		case 41:
		case 42:
		case 62:
		case 81:
		case 82:
			// Shift all timers forward so these states resume where they stopped
			if (this.fastForward) {
				this.carSprite.startTime += delta;
				this.lastUpdate += delta;
				this.lastBoostTime += delta;
				this.distance += delta;
				this.carSprite.stateElapsed += delta;
				this.lastUpdate = now;
				return;
			}
			break;
		default:
			break;
		}
		// A startTime of -1 marks a sprite that has not started yet. Every clock is seeded with
		// now so the first elapsed is 0.
		if (carSprite.startTime == -1) {
			distance = now;
			lastBoostTime = now;
			lastUpdate = now;
			carSprite.startTime = now;
			carSprite.stateElapsed = 0;
		}
		int stateTime = now - carSprite.startTime;
		int elapsed = now - carSprite.startTime;
		int nextState = carSprite.state;
		carSprite.stateElapsed = elapsed;
		switch (carSprite.state) {
		case 1:
			this.carSprite.frame = 2;
			if (elapsed <= 300 && !this.chaseDisabled) {
				break;
			}

			nextState = 2;
			// The wait in state 2 is 750 ms plus nextRandom() % 1250. With a non-negative random
			// value that gives 750 to 1999 ms.
			this.timerStart = 750 + this.nextRandom() % 1250;
			break;
		case 2:
			nextState = this.chooseNextAttack(now, delta, elapsed, nextState);
			break;
		// States 3, 4 and 5 flip the facing every 500 ms before falling back to state 1. Player
		// movement ends the sequence early.
		case 3:
			if (elapsed > 500) {
				nextState = 4;
				this.carSprite.facingLeft = !this.carSprite.facingLeft;
			} else if (this.chaseDisabled) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				// Under 3 units is about 1/85 pixel, so facing is only re-aimed when both sprites
				// are on practically the same row.
				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x <= this.player.x;
				}
			} else {
				nextState = this.chooseTurnAction(now);
			}

			this.carSprite.frame = 10;
			break;
		case 4:
			if (elapsed > 500) {
				nextState = 5;
				this.carSprite.facingLeft = !this.carSprite.facingLeft;
			} else if (this.chaseDisabled) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x <= this.player.x;
				}
			} else {
				nextState = this.chooseTurnAction(now);
			}

			this.carSprite.frame = 10;
			break;
		case 5:
			if (elapsed > 500) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x > this.player.x;
				}
			} else if (this.chaseDisabled) {
				nextState = 1;
				int dy = this.carSprite.y - this.player.y;
				if (dy < 0) {
					dy = -dy;
				}

				if (dy < 3) {
					this.carSprite.facingLeft = this.carSprite.x <= this.player.x;
				}
			} else {
				nextState = this.chooseTurnAction(now);
			}

			this.carSprite.frame = 10;
			break;
		case 6:
			nextState = this.updateGlide(delta, elapsed, nextState);
			break;
		case 7:
			{
				// The hop table plays at 60 frames per second, so 500 ms gives index 30.
				// dropTable must be at least as long as byteTableX.
				int frameIndex = (elapsed * 60) / 1000;
				if (frameIndex >= this.byteTableX.length) {
					this.carSprite.startX = this.carSprite.x;
					this.carSprite.startY = this.carSprite.y;
					nextState = 1;
					break;
				}
				this.carSprite.x = this.carSprite.startX;
				this.carSprite.y = this.carSprite.startY - this.dropTable[frameIndex];
				this.carSprite.frame = this.byteTableX[frameIndex];
				break;
			}
		case 10:
			if (elapsed > 250) {
				// 8960 is 35 pixels and 768 is 3 pixels. The check is whether the car sits within
				// 3 px of the point 35 px above the player.
				int distance = this.player.y - 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 12;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 1;
			this.carSprite.facingLeft = false;
			break;
		case 11:
			if (elapsed > 250) {
				int distance = this.player.y - 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 13;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 1;
			this.carSprite.facingLeft = true;
			break;
		case 12:
			nextState = this.updateJumpForward(now, elapsed, nextState);
			break;
		case 13:
			nextState = this.updateJumpBackward(now, elapsed, nextState);
			break;
		case 14:
			if (elapsed > 250) {
				// Same test as states 10 and 11, but measured against the point 35 px below the
				// player.
				int distance = this.player.y + 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 16;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 6;
			this.carSprite.facingLeft = false;
			break;
		case 15:
			if (elapsed > 250) {
				int distance = this.player.y + 8960 - this.carSprite.y;
				if (distance < 0) {
					distance = -distance;
				}

				if (this.chaseDisabled && distance < 768) {
					nextState = 2;
				} else {
					nextState = 17;
				}

				this.carSprite.startX = this.carSprite.x;
				this.carSprite.startY = this.carSprite.y;
			}

			this.carSprite.frame = 6;
			this.carSprite.facingLeft = true;
			break;
		case 16:
			nextState = this.updateFallRight(now, elapsed, nextState);
			break;
		case 17:
			nextState = this.updateFallLeft(now, elapsed, nextState);
			break;
		case 21:
			nextState = this.fireAndRetreat(now, elapsed, nextState);
			break;
		case 22:
			nextState = this.fireAndHover(now, elapsed, nextState);
			break;
		case 23:
			nextState = this.fireAndWait(now, elapsed, nextState);
			break;
		case 24:
			nextState = this.approachOrWait(elapsed, nextState);
			break;
		case 31:
			nextState = this.computeF(elapsed, nextState);
			break;
		case 32:
			nextState = this.computeE(elapsed, nextState);
			break;
		case 33:
		case 34:
			nextState = this.stepTrack(now, elapsed, nextState);
			break;
		case 35:
			nextState = this.climbRight(elapsed, nextState);
			break;
		case 41:
			nextState = this.computeD(elapsed, nextState);
			break;
		case 42:
			nextState = this.climbLeft(elapsed, nextState);
			break;
		case 61:
			nextState = this.diveAtPlayer(now, elapsed, nextState);
			break;
		case 62:
			this.carSprite.frame = 3;
			break;
		case 63:
			{
				this.carSprite.frame = 6;
				// 30976 is pixel 121. The car moves linearly from startY to that row over 433 ms,
				// and startY is left at 30976 for state 64.
				int drop = this.carSprite.startY - 30976;
				if (stateTime >= 433) {
					this.carSprite.startY -= drop;
					this.carSprite.y = this.carSprite.startY;
					nextState = 64;
					break;
				}
				this.carSprite.y = this.carSprite.startY - drop * stateTime / 433;
				break;
			}
		case 64:
			{
				this.carSprite.frame = 6;
				int base = 27264;
				int halfTime = 167;
				int t = stateTime - halfTime;
				// This traces a parabola with its apex at base (pixel 106.5) when stateTime is
				// 167. The division runs before the multiply, so the start is slightly off. For
				// example, with startY 30976: 3712/167 gives 22, times 167 gives 3674, so y starts
				// at 30938.
				int offset = ((this.carSprite.startY - base) / halfTime) * ((t * t) / halfTime);
				this.carSprite.y = base + offset;
				if (t > 0 && this.carSprite.y >= 30976) {
					this.carSprite.startY = this.carSprite.y;
					nextState = 65;
					this.carSprite.facingLeft = !this.carSprite.facingLeft;
				}
				break;
			}
		case 65:
			// The car falls 29 units per ms (174/6), so 100 ms gives 2900 units, about 11.3 px. On
			// reaching row 121 it snaps to it and starts the landing animation.
			this.carSprite.y = this.carSprite.startY + (stateTime * 174) / 6;
			this.carSprite.frame = 6;
			if (this.carSprite.y >= 30976) {
				this.carSprite.frame = 0;
				nextState = 2;
				this.carSprite.startY = 30976;
				this.carSprite.y = 30976;
				this.activeFrames = this.byteTableF;
				this.playSound((byte) 13);
				Platform.playSfx(250);
				this.animStart = now;
			}
			break;
		case 71:
			nextState = this.ascendAlongTable(elapsed, nextState);
			break;
		case 72:
			nextState = this.descendAlongTable(elapsed, nextState);
			break;
		case 81:
			{
				// One step is 16000/60 ≈ 267 ms. Facing alternates with each step from step 2, and
				// step 28 (about 7.5 s) moves on to state 82.
				int step = (elapsed * 60) / 16000;
				if (step >= 28) {
					nextState = 82;
				}

				if (step >= 2) {
					this.carSprite.facingLeft = (1 & step) == 1;
				}

				this.carSprite.frame = 10;
				break;
			}
		case 82:
			nextState = this.hoverDrop(elapsed, nextState);
			break;
		case 91:
			nextState = this.turnAtEdgeDown(now, elapsed, nextState);
			break;
		case 92:
			nextState = this.turnAtEdgeUp(now, elapsed, nextState);
			break;
		case 93:
			nextState = this.zigzagFlight(now, elapsed, nextState);
			break;
		case 94:
			nextState = this.chargeIfClose(elapsed, nextState);
			break;
		case 95:
			nextState = this.followScript(elapsed, nextState);
			break;
		default:
			break;
		}

		// Positions are 8.8 fixed point; keep the sprite inside the 176 pixel wide field
		if (this.carSprite.facingLeft && (this.carSprite.x >> 8 == 0 || this.carSprite.x >> 8 > 176)) {
			this.carSprite.facingLeft = !this.carSprite.facingLeft;
			// 1280 is pixel 5 and 43776 is pixel 171. The sprite is put back just inside the edge
			// it crossed.
			this.carSprite.x = 1280;
		}

		if (!this.carSprite.facingLeft && this.carSprite.x >> 8 > 176) {
			this.carSprite.facingLeft = !this.carSprite.facingLeft;
			this.carSprite.x = 43776;
		}

		// Only a real change of state restarts the state clock. Staying in the same state keeps
		// elapsed growing.
		if (this.carSprite.state != nextState) {
			this.carSprite.state = nextState;
			this.carSprite.startTime = now;
			this.carSprite.stateElapsed = 0;
		}

		this.lastUpdate = now;
	}

	/**
	 * States 41, 32 and 31 hold a 3.5 px (896 unit) shifted pose for 333 ms. 32 and 31 also set
	 * fuel to 35 px below the car before moving to track states 33 and 34.
	 */
	private int computeD(int elapsed, int nextState) {
      if(elapsed < 333) {
         this.carSprite.frame = 13;
         int offset = 896;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      } else if(this.chaseDisabled) {
         nextState = 2;
      } else {
         nextState = 42;
         this.playSound((byte) 19);
      }

      return nextState;
   }

	private int computeE(int elapsed, int nextState) {
      if(elapsed < 333) {
         this.carSprite.frame = 13;
         int offset = 896;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      } else {
         this.carSprite.startX = this.carSprite.x;
         this.carSprite.startY = this.carSprite.y;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            this.fuel = this.carSprite.y + 8960;
            nextState = 33;
         }
      }

      return nextState;
   }

	private int computeF(int elapsed, int nextState) {
      if(elapsed < 333) {
         this.carSprite.frame = 13;
         int offset = 896;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      } else {
         this.carSprite.startX = this.carSprite.x;
         this.carSprite.startY = this.carSprite.y;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            this.fuel = this.carSprite.y + 8960;
            nextState = 34;
         }
      }

      return nextState;
   }

	private int followScript(int elapsed, int nextState) {
		// One step is 8000/60 ≈ 133 ms, so 16 steps take about 2.1 s. heightOffsets, animTable
		// and flagTable each need at least 16 entries.
		int step = elapsed * 60 / 8000;
		if(step < 16) {
			this.carSprite.y = this.carSprite.startY + this.heightOffsets[step];
			this.carSprite.frame = this.animTable[step];
			this.carSprite.facingLeft = flagTable[step];
		} else {
			nextState = 2;
			this.carSprite.y = this.carSprite.startY;
			this.carSprite.facingLeft = true;
			this.timerStart = 750 + this.nextRandom() % 1250;
		}

		return nextState;
   }

	private int chargeIfClose(int elapsed, int nextState) {
      // After 3 s without player movement, the car is placed at pixel 161 across and 191 + 35
      // down, then follows the script in state 95.
      if(elapsed > 3000 && !this.chaseDisabled) {
         this.carSprite.x = 41216;
         this.carSprite.startX = 41216;
         this.carSprite.y = 48896;
         this.carSprite.startY = 48896;
         this.carSprite.y += 8960;
         nextState = 95;
      }

      return nextState;
   }

	private int zigzagFlight(int now, int elapsed, int nextState) {
      // The offset is 24 units per ms of descent, with x drifting at half that rate. Shifting
      // happens before the multiply, so a very long elapsed would overflow int.
      int offset = (6 * elapsed << 2) * 6 / 6;
      this.carSprite.y = this.carSprite.startY + offset;
      // 22528 is pixel 88, the middle of the 176 px field. The sign is taken from the current x
      // each tick.
      if(this.carSprite.x > 22528) {
         offset = -offset;
      }

      this.carSprite.x = this.carSprite.startX + (offset >> 1);
      // fallStartTime == -1 and missileLaunched together ensure the effect fires only once. It fires
      // 32 px (8192) above the car.
      if(this.carSprite.y > this.screenHeight << 8 && this.fallStartTime == -1 && !this.missileLaunched) {
         this.fallStartTime = now;
         this.fallStartX = this.carSprite.x;
         playEffect(3000, 1, now, this.carSprite.x, this.carSprite.y - 8192, (byte) 15);
         Platform.playSfx(250);
         this.missileLaunched = true;
      }

      if(this.carSprite.y + (this.carSprite.height << 8) > this.screenHeight << 8) {
         nextState = 94;
      }

      // Cycles through four poses every 64 ms, a 256 ms period.
      switch(elapsed >> 6 & 3) {
      case 0:
         this.carSprite.frame = 15;
         this.carSprite.facingLeft = true;
         break;
      case 1:
         this.carSprite.frame = 14;
         this.carSprite.facingLeft = true;
         break;
      case 2:
         this.carSprite.frame = 14;
         this.carSprite.facingLeft = false;
         break;
      case 3:
         this.carSprite.frame = 15;
         this.carSprite.facingLeft = false;
         break;
      default:
         break;
      }

      return nextState;
   }

	private int turnAtEdgeUp(int now, int elapsed, int nextState) {
      // The car moves 32 units per ms, 1/8 px. The 100 ms grace lets it leave the edge it starts
      // at. It turns once within twice margin pixels of either side.
      int offset = (elapsed << 5) * 6 / 6;
      if(!this.carSprite.facingLeft) {
         offset = -offset;
      }

      this.carSprite.x = this.carSprite.startX + offset;
      int column = this.carSprite.x >> 8;
      if(elapsed > 100 && (column > 176 - (this.carSprite.margin << 1) || column < this.carSprite.margin << 1)) {
         this.carSprite.startX = this.carSprite.x;
         this.carSprite.startY = this.carSprite.y;
         if(this.carSprite.facingLeft) {
            this.activeFrames = this.byteTableG;
         } else {
            this.activeFrames = this.byteTableH;
         }

         this.animStart = now;
         nextState = 93;
         this.carSprite.facingLeft = !this.carSprite.facingLeft;
         Platform.playSfx(250);
      }

      return nextState;
   }

	private int turnAtEdgeDown(int now, int elapsed, int nextState) {
      int offset = (elapsed << 5) * 6 / 6;
      if(!this.carSprite.facingLeft) {
         offset = -offset;
      }

      this.carSprite.x = this.carSprite.startX + offset;
      int column = this.carSprite.x >> 8;
      if(elapsed > 100 && (column > 176 - (this.carSprite.margin << 1) || column < this.carSprite.margin << 1)) {
         this.carSprite.startX = this.carSprite.x;
         // Turning at the lower edge also lifts the car 16 px (4096) before the upward pass. So
         // 91, 92 and 93 run in sequence.
         this.carSprite.startY = this.carSprite.y = this.carSprite.y - 4096;
         if(!this.carSprite.facingLeft) {
            this.activeFrames = this.byteTableG;
         } else {
            this.activeFrames = this.byteTableH;
         }

         this.animStart = now;
         nextState = 92;
         this.carSprite.facingLeft = !this.carSprite.facingLeft;
         Platform.playSfx(250);
      }

      return nextState;
   }

	private int descendAlongTable(int elapsed, int nextState) {
      // The table plays at 60 steps per second. Past its end the car keeps falling 400 units per
      // step until it is back on startY. colorTableD must be at least as long as colorTableC, and
      // C must not be empty.
      int step = 60 * elapsed / 1000;
      if(step < this.colorTableC.length) {
         this.carSprite.x = this.carSprite.startX + this.colorTableC[step];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[step];
      } else {
         this.carSprite.x = this.carSprite.startX + this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[this.colorTableC.length - 1];
         int extra = step - this.colorTableC.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      if(this.carSprite.y >= this.carSprite.startY) {
         this.carSprite.frame = 0;
         nextState = 2;
         // Carrying the jump's final x into startX makes the next jump begin where this one
         // landed.
         this.carSprite.startX += this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY;
      }

      return nextState;
   }

	private int ascendAlongTable(int elapsed, int nextState) {
      int step = 60 * elapsed / 1000;
      if(step < this.colorTableC.length) {
         this.carSprite.x = this.carSprite.startX - this.colorTableC[step];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[step];
      } else {
         this.carSprite.x = this.carSprite.startX - this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY - this.colorTableD[this.colorTableC.length - 1];
         int extra = step - this.colorTableC.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      if(this.carSprite.y >= this.carSprite.startY) {
         this.carSprite.frame = 0;
         nextState = 2;
         this.carSprite.startX -= this.colorTableC[this.colorTableC.length - 1];
         this.carSprite.y = this.carSprite.startY;
      }

      return nextState;
   }

	private int hoverDrop(int elapsed, int nextState) {
      // At 60 steps per second, steps 1–11 and 33–43 read colorTableA[0..10], and steps 22–28 and
      // 54–60 read colorTableB[0..6]. Other steps give no lift. Step 70 (about 1167 ms) ends the
      // hover.
      int step = 60 * elapsed / 1000;
      short lift = 0;
      if(step >= 1 && step <= 11) {
         lift = this.colorTableA[step - 1];
      }

      if(step >= 22 && step <= 28) {
         lift = this.colorTableB[step - 22];
      }

      if(step >= 33 && step <= 43) {
         lift = this.colorTableA[step - 33];
      }

      if(step >= 54 && step <= 60) {
         lift = this.colorTableB[step - 54];
      }

      this.carSprite.y = this.carSprite.startY - lift;
      this.carSprite.frame = 18;
      if(step >= 70) {
         this.carSprite.facingLeft = !this.carSprite.facingLeft;
         nextState = 2;
      }

      return nextState;
   }

	private int diveAtPlayer(int now, int elapsed, int nextState) {
      int step = 60 * elapsed / 1000;
      if(step < this.colorTableC.length) {
         // Like state 72, but with half the horizontal travel.
         this.carSprite.x = this.carSprite.startX - (this.colorTableC[step] >> 1);
         this.carSprite.y = this.carSprite.startY - this.colorTableD[step];
      } else {
         this.carSprite.x = this.carSprite.startX - (this.colorTableC[this.colorTableC.length - 1] >> 1);
         this.carSprite.y = this.carSprite.startY - this.colorTableD[this.colorTableC.length - 1];
         int extra = step - this.colorTableC.length;
         this.carSprite.y += (extra * 2400) / 6;
      }

      // Subtraction binds tighter than the shift, so this is (fuel - 18) << 8, with fuel read
      // as pixels. startY == -1 marks that the 18 px approach time has not been recorded yet.
      if(this.startY == -1 && this.carSprite.y >= this.fuel - 18 << 8) {
         this.startY = now;
      }

      if(this.carSprite.y >= this.fuel - 6 << 8) {
         this.carSprite.frame = 0;
         nextState = 62;
         this.carSprite.startX -= this.colorTableC[this.colorTableC.length - 1] >> 1;
         this.carSprite.y = this.carSprite.startY = this.fuel - 6 << 8;
      }

      return nextState;
   }

	private int climbRight(int elapsed, int nextState) {
      if(elapsed < 333) {
         int offset;
         if(elapsed < 266) {
            // elapsed - 266 is negative here, so the step runs from -15 up to 0. For example, at 0
            // ms it is -15, giving an offset of 2560 - 960 = 1600 units (6.25 px). Odd steps show
            // frame 9.
            int step = (elapsed - 266) * 60 / 1000;
            offset = (step << 6) + 2560;
            if((step & 1) != 0) {
               this.carSprite.frame = 9;
            } else {
               this.carSprite.frame = 8;
            }
         } else {
            offset = 3072;
            this.carSprite.frame = 8;
         }

         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
      } else {
         this.carSprite.frame = 2;
         int offset = 1365;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
         nextState = 1;
      }

      return nextState;
   }

	private int climbLeft(int elapsed, int nextState) {
      // Same climb as climbRight stretched to twice the time. At 0 ms the step is -31, giving an
      // offset of 576 units.
      if(elapsed < 666) {
         int offset;
         if(elapsed < 533) {
            int step = (elapsed - 533) * 60 / 1000;
            offset = (step << 6) + 2560;
            if((step & 1) != 0) {
               this.carSprite.frame = 9;
            } else {
               this.carSprite.frame = 8;
            }
         } else {
            offset = 3072;
            this.carSprite.frame = 8;
         }

         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
      } else {
         this.carSprite.frame = 2;
         int offset = 1365;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
         this.carSprite.y = this.carSprite.startY;
         nextState = 1;
      }

      return nextState;
   }

	private int chooseNextAttack(int now, int delta, int elapsed, int nextState) {
      // When the wait runs out, the clock restarts in place. Inside pixels 45 to 131, half of the
      // random outcomes start turn states 3 to 5. The rest stay idle for a new wait.
      if(elapsed > this.timerStart) {
         this.carSprite.startTime = now;
         this.carSprite.stateElapsed = 0;
         this.timerStart = 750 + this.nextRandom() % 1250;
         if(this.carSprite.x >= 11520 && this.carSprite.x <= 33536) {
            switch(this.nextRandom() % 6) {
            case 0:
               nextState = 3;
               break;
            case 1:
               nextState = 4;
               break;
            case 2:
               nextState = 5;
               break;
            default:
               break;
            }
         }
      } else {
         nextState = this.chooseAction(now);
         if(nextState == 2) {
            nextState = this.updateSpeedAndCollide(now, delta, nextState);
         }

         // elapsed >> 7 & 7 counts 0 to 7 every 128 ms. Values above 4 fold down to 1 to 3, giving
         // the cycle 0,1,2,3,4,1,2,3.
         this.carSprite.frame = elapsed >> 7 & 7;
         if(this.carSprite.frame > 4) {
            this.carSprite.frame -= 4;
         }
      }

      return nextState;
   }

	private int approachOrWait(int elapsed, int nextState) {
      // This is the last link of the 21→22→23→24 firing chain, and the only one that spawns no
      // chaser.
      if(elapsed > 800) {
         nextState = 2;
         this.carSprite.x = this.carSprite.startX;
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }

	private int fireAndWait(int now, int elapsed, int nextState) {
      if(elapsed > 800) {
         this.carSprite.x = this.carSprite.startX;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            nextState = 24;
            this.spawnChaser(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
         }
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }

	private int fireAndHover(int now, int elapsed, int nextState) {
      if(elapsed > 800) {
         this.carSprite.x = this.carSprite.startX;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            nextState = 23;
            this.spawnChaser(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
         }
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }

	/**
	 * Lunges 2602 units (about 10.2 px) for 400 ms, then holds frame 12. At 800 ms it spawns a
	 * chaser and passes to 22, unless the player moved.
	 */
	private int fireAndRetreat(int now, int elapsed, int nextState) {
      if(elapsed > 800) {
         this.carSprite.x = this.carSprite.startX;
         if(this.chaseDisabled) {
            nextState = 2;
         } else {
            nextState = 22;
            this.spawnChaser(now, this.carSprite.x, this.carSprite.y, this.carSprite.facingLeft);
         }
      } else if(elapsed > 400) {
         this.carSprite.frame = 12;
         this.carSprite.x = this.carSprite.startX;
      } else {
         this.carSprite.frame = 13;
         int offset = 2602;
         if(this.carSprite.facingLeft) {
            offset = -offset;
         }

         this.carSprite.x = this.carSprite.startX + offset;
      }

      return nextState;
   }
}
