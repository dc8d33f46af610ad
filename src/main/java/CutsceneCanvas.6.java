/**
 * Cutscene section that runs a car sprite, a bird sprite and the player through timed states.
 * Positions are in 1/256 pixel, as the 5 * 256 screen margins and the << 8 on table values show.
 */
public class CutsceneCanvas implements CodecTables {
    private static final short EVENT_SPEED_DOWN = 201;
    private static final short EVENT_BALLOON = 202;
    private static final short EVENT_TURN_RIGHT = 207;
    private static final short EVENT_BOUNCE_RIGHT_STEP = 234;
    private static final short EVENT_BOUNCE_RIGHT_START = 235;
    private static final short EVENT_ENEMY1_TYPE87_0 = 210;
    private static final short EVENT_ENEMY1_TYPE87_1 = 211;
    private static final short EVENT_ENEMY1_TYPE87_LOCK0 = 214;
    private static final short EVENT_ENEMY1_TYPE87_LOCK1 = 215;
    private static final short EVENT_ENEMY2 = 212;
    private static final short EVENT_ENEMY2_TYPE87 = 216;
    /**
     * Added to every x offset from hitShortsB, so the arc always leads by 3.5 px (896). The lead
     * is negated along with the offset when moving left.
     */
    private static final int TRACK2_BASE_X = 896;
    private static final int STATE_RECURSE = 34;
    private static final int STATE_RETURN = 35;

    byte[] byteTableF;
    byte[] byteTableR;
    byte[] stateBytes;
    byte[] byteTableT;
    byte[] byteTableU;
    byte[] byteTableV;
    byte[] byteTableW;
    short[] hitShortsB;
    private FlagTracker listener ;
    private int screenWidth ;
    private boolean keyUpHeld ;
    private boolean keyDownHeld ;
    private boolean keyLeftHeld ;
    private boolean keyRightHeld ;
    private Sprite2 player ;
    private Sprite2 bird ;
    private Sprite2 carSprite ;
    private int savedAction ;
    private int animStart ;
    private byte[] activeFrames ;
    private int bestTime ;
    private int distance ;
    private int lastBoostTime ;
    private int damage ;
    private int fuel ;
    private byte[][] frameSet ;
    private int lastIndex ;
    private int pendingIndex ;
    private boolean chaseDisabled ;
    private boolean fastForward ;
    // entries of four: x, y, target y, event id
    private short[] eventTable ;
    private int gapHeight ;
    private int bottomY ;
    private int hudY ;
    private int hudWidth ;

    private int stepTrack(int t, int start, int defaultState) {
        int state = defaultState;
        // Converts milliseconds to 60 Hz ticks, and each tick reads one (x, y) pair of hitShortsB.
        // start = 500 gives tick 30, which reads entries 60 and 61.
        int idx2 = (start * 60) / 1000;

        // Past the end of hitShortsB the last (x, y) pair is held, and each extra 60 Hz tick adds
        // 672 (42 * 16) to y, so the drop carries on in a straight line. For example, a 20-entry
        // table at tick 12 gives yy = 2 and adds 1344.
        if (idx2 * 2 >= hitShortsB.length) {
            int yy = (idx2 - (hitShortsB.length / 2));
            int xx = TRACK2_BASE_X + hitShortsB[hitShortsB.length - 2 + 0];
            if (carSprite.facingLeft) xx = -xx;
            carSprite.x = carSprite.startX + xx;
            carSprite.y = carSprite.startY + yy * 42 * 16;
            carSprite.y += hitShortsB[hitShortsB.length
                - 2 + 1];

            if (carSprite.y >= fuel) {
                activeFrames = byteTableF;
                playSound((byte) 13);
                Platform.playSfx(250);
                animStart = t;
                carSprite.y =
                    fuel;
                // Rebasing on the landing point makes the next arc start where this one ended
                // rather than back at the old base.
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
                // Two landings make one round. The first switches to STATE_RECURSE, facing the
                // player, with the next floor 8960 units (35 px) lower. The second, seen while
                // already in STATE_RECURSE, yields STATE_RETURN.
                if (carSprite.state == STATE_RECURSE) {
                    state = STATE_RETURN;
                } else {
                    carSprite.facingLeft =
                        carSprite.x > player.x;
                    fuel = carSprite.y + 8960;
                    state = STATE_RECURSE;
                }
            }
        } else {
            carSprite.frame = 8 + 5;

            int xx = TRACK2_BASE_X + hitShortsB[idx2 * 2 + 0];
            if (carSprite.facingLeft) xx = -xx;
            carSprite.x = carSprite.startX + xx;
            carSprite.y = carSprite.startY +
                hitShortsB[idx2 * 2 + 1];
        }
        return state;
    }

    private int updateGlide(int t, int start, int defaultState) {
        int state = defaultState;
        // The glide ends once its elapsed time passes bestTime. The base moves to the current
        // point for the next state.
        if (start > bestTime) {
            carSprite.startX = carSprite.x;
            carSprite.startY = carSprite.y;

            if (chaseDisabled) state = 2;
            else state = 7;
        } else {
            // dx is the distance for this call, 7 units per unit of t. The event tests below cover
            // the whole step, not just its end point.
            int dx = t * 42 / 6;
            if (carSprite.facingLeft) {
                carSprite.x -= dx;
                for (int i = 0; i < eventTable.length; i += 4) {
                    short event = eventTable[i + 3];
                    int x = eventTable[i + 0] << 8;
                    int y = eventTable[i + 1] << 8;
                    int yy = carSprite.y - y;
                    if (yy < 0) yy = -yy;

                    // Crossing test: the step from carSprite.x + dx down to carSprite.x passes over x,
                    // within 3 px vertically.
                    if (yy < 768 && carSprite.x + dx >= x && carSprite.x <= x) {
                        switch (event) {
                            case EVENT_SPEED_DOWN:
                            case EVENT_TURN_RIGHT:
                            case 232:
                                carSprite.facingLeft = false;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                carSprite.x += dx;
                for (int i = 0; i < eventTable.length; i += 4) {
                    short event = eventTable[i + 3];
                    int x = eventTable[i + 0] << 8;
                    int y = eventTable[i + 1] << 8;
                    int yy = carSprite.y - y;
                    if (yy < 0) yy = -yy;

                    if (yy < 768 && carSprite.x - dx <= x && carSprite.x >= x) {
                        switch (event) {
                            case EVENT_BALLOON:
                            case 233:
                                carSprite.facingLeft = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Six 33 ms steps make a cycle of about 200 ms, showing frames 7, 5, 5, 7, 6, 6.
            switch ((start / 33) % 6) {
                case 0:
                    carSprite.frame = 7;
                    break;
                case 1:
                    carSprite.frame = 5;
                    break;
                case 2:
                    carSprite.frame = 5;
                    break;
                case 3:
                    carSprite.frame = 7;
                    break;
                case 4:
                    carSprite.frame = 6;
                    break;
                case 5:
                    carSprite.frame = 6;
                    break;
                default:
                    break;
            }
        }
        return state;
    }

    private int updateJumpBackward(int t, int start, int defaultState) {
        int  state = defaultState;
        int time = (start * 60) / 1000;

        // The low 4 bits index the 16-entry byteTableU/V/W curve. The rest counts completed
        // curves, each moving 3 px back and 5 px down (768 and 1280 units). Tick 37, for example,
        // is entry 5 of the third curve.
        int idx2 = time & 15;
        int loop = time >> 4;

        // fuel is in whole pixels here, hence the shift before comparing with the 1/256-pixel
        // position.
        if (carSprite.y >= (fuel << 8)) {
            carSprite.x = carSprite.startX - 18 * 16 * 16;
            carSprite.y = fuel << 8;

            // Landing time; updateSpeedAndCollide ignores enemy events for 1000 ms after it.
            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            // Only with chaseDisabled and the player within 3 px vertically does the car turn
            // round and keep going. Otherwise it goes to state 1.
            if (chaseDisabled &&
                yy <= 768) {
                carSprite.facingLeft =
                    !carSprite.facingLeft;
                state = 16;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX - loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY + loop * 5 * 16 * 16;

            carSprite.x -= byteTableU[idx2] << 8;
            carSprite.y += byteTableV[idx2] << 8;
            carSprite.frame = byteTableW[idx2];
        }

        return state;
    }

    private int updateJumpForward(int t, int start, int defaultState) {
        int state = defaultState;
        int time = (start * 60) / 1000;

        int idx2 = time & 15;
        int loop = time >> 4;

        // Same curve as updateJumpBackward with x mirrored.
        if (carSprite.y >= (fuel << 8)) {
            carSprite.x = carSprite.startX + 18 * 16 * 16;
            carSprite.y = fuel << 8;

            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            if (chaseDisabled &&
                yy <= 768) {
                carSprite.facingLeft =
                    !carSprite.facingLeft;
                state = 17;

                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX + loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY + loop * 5 * 16 * 16;

            carSprite.x += byteTableU[idx2] << 8;
            carSprite.y += byteTableV[idx2] << 8;
            carSprite.frame = byteTableW[idx2];
        }

        return state;
    }

    private int updateFallLeft(int t, int start, int defaultState) {
        int state = defaultState;
        int time = (start * 60) / 1000;

        int idx2 = time & 15;
        int loop = time >> 4;

        // Ends once y has fallen to damage, in whole pixels. Direction flips on arrival whichever
        // state follows, unlike the jumps.
        if (carSprite.y <= (damage << 8)) {
            carSprite.facingLeft =
                !carSprite.facingLeft;
            carSprite.x = carSprite.startX -
                18 * 16 * 16;
            carSprite.y = damage << 8;

            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            if (chaseDisabled &&
                yy <= 768) {
                state = 12;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX -
                loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY -
                loop * 5 * 16 * 16;

            carSprite.x -= byteTableR[idx2] << 8;
            carSprite.y += stateBytes[idx2] << 8;
            carSprite.frame = byteTableT[idx2];
        }

        return state;
    }

    private int updateFallRight(int t, int start, int defaultState) {
        int state = defaultState;
        int time = (start * 60) / 1000;

        int idx2 = time & 15;
        int loop = time >> 4;

        // Same as updateFallLeft with x mirrored, reusing byteTableR/S/T.
        if (carSprite.y <= (damage << 8)) {
            carSprite.facingLeft =
                !carSprite.facingLeft;
            carSprite.x = carSprite.startX +
                18 * 16 * 16;
            carSprite.y = damage << 8;

            distance = t;

            int yy = player.y - carSprite.y;
            if (yy < 0) yy = -yy;

            if (chaseDisabled &&
                yy <= 768) {
                state = 13;
                carSprite.startX = carSprite.x;
                carSprite.startY = carSprite.y;
            } else {
                state = 1;
            }
        } else {
            carSprite.x = carSprite.startX +
                loop * 3 * 16 * 16;
            carSprite.y = carSprite.startY -
                loop * 5 * 16 * 16;

            carSprite.x += byteTableR[idx2] << 8;
            carSprite.y += stateBytes[idx2] << 8;
            carSprite.frame = byteTableT[idx2];
        }

        return state;
    }

    private int updateSpeedAndCollide(int t, int start, int defaultState) {
        int state = defaultState;
        // 9504 / 1056 is exactly 9, so di is 9 units per unit of start. start * 9504 stays within
        // int only for start below about 225,000.
        int di = start * 9504 / 1056;

        int oldX = carSprite.x;
        int oldX2 = oldX;
        if (carSprite.facingLeft) {
            carSprite.x -= di;
            if (carSprite.x <= 5 * 256) {
                carSprite.facingLeft = false;
                carSprite.x = 5 * 256;
            }
        } else {
            carSprite.x += di;
            if (carSprite.x >=
                screenWidth * 256 - 5 * 256) {
                carSprite.facingLeft = true;
                carSprite.x = (screenWidth - 5) * 256;
            }
        }
        if (oldX2 < carSprite.x) {
            oldX2 = carSprite.x;
        }
        if (oldX > carSprite.x) {
            oldX = carSprite.x;
        }

        for (int i = 0; i < eventTable.length; i += 4) {
            short event = eventTable[i + 3];
            int x = eventTable[i + 0] << 8;
            int y = eventTable[i + 1] << 8;

            int yy = carSprite.y - y;
            if (yy < 0) yy = -yy;

            int yyy = carSprite.y - player.y;
            if (yyy < 0) yyy = -yyy;

            // oldX..oldX2 is the span swept this call, so an event is still hit when a large step
            // jumps over its x. It must also lie within 768 units (3 px) vertically.
            if (yy < 768 && oldX2 >= x && oldX <= x) {
                if (event == EVENT_TURN_RIGHT) {
                    carSprite.facingLeft = true;
                    carSprite.x = x;
                    fuel = eventTable[i + 2];
                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 61;
                } else if (event == EVENT_BOUNCE_RIGHT_STEP && t - lastBoostTime > 600 && carSprite.facingLeft) {
                    if (carSprite.x < x)
                        carSprite.x = x;

                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 71;

                    lastBoostTime = t;
                } else if (event == EVENT_BOUNCE_RIGHT_START && t - lastBoostTime > 600 && !carSprite.facingLeft) {
                    if (carSprite.x > x)
                        carSprite.x = x;

                    carSprite.startX = carSprite.x;
                    carSprite.startY = carSprite.y;
                    state = 72;

                    lastBoostTime = t;
                } else if (event != 232 && event != EVENT_SPEED_DOWN && event != EVENT_BOUNCE_RIGHT_STEP) {
                    if (event != 233 && event != EVENT_BALLOON && event != EVENT_BOUNCE_RIGHT_START) {
                        // Enemy events fire only more than 1000 ms after the last landing recorded
                        // in distance, or, with chaseDisabled, when the player is within 2240
                        // units vertically.
                        if ((t - distance) > 1000 || (chaseDisabled && yyy < 2240)) {
                            int yyyy = (eventTable[i + 2] << 8) - player.y;
                            if (yyyy < 0) yyyy = -yyyy;

                            // With chaseDisabled, an event whose target y lies within 768 units of
                            // the player is ignored.
                            if (!chaseDisabled || yyyy > 768) {
                                switch (event) {
                                    case EVENT_ENEMY1_TYPE87_0:
                                    case EVENT_ENEMY1_TYPE87_LOCK0:
                                        carSprite.x = x;
                                        damage = eventTable[i + 1];
                                        fuel = eventTable[i + 2];
                                        carSprite.startTime = t;
                                        carSprite.stateElapsed = 0;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_1:
                                    case EVENT_ENEMY1_TYPE87_LOCK1:
                                        if (chaseDisabled) {
                                            carSprite.x = x;
                                            damage =
                                                eventTable[i + 1];
                                            fuel =
                                                eventTable[i + 2];
                                            carSprite.startTime = t;
                                            carSprite.stateElapsed = 0;
                                        }
                                        break;
                                    // These two take their limits swapped compared with the other
                                    // enemy events: damage from the target y, fuel from y.
                                    case EVENT_ENEMY2:
                                    case EVENT_ENEMY2_TYPE87:
                                        carSprite.x = x;
                                        damage = eventTable[i + 2];
                                        fuel = eventTable[i + 1];
                                        carSprite.startTime = t;
                                        break;
                                    default:
                                        break;
                                }
                                switch (event) {
                                    case EVENT_ENEMY1_TYPE87_0:
                                        carSprite.facingLeft = false;
                                        state = 10;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_1:
                                        if (chaseDisabled) {
                                            carSprite.facingLeft = false;
                                            state = 10;
                                        }
                                        break;
                                    case EVENT_ENEMY2:
                                        state = 14;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_LOCK0:
                                        carSprite.facingLeft = true;
                                        state = 11;
                                        break;
                                    case EVENT_ENEMY1_TYPE87_LOCK1:
                                        if (chaseDisabled) {
                                            carSprite.facingLeft = true;
                                            state = 11;
                                        }
                                        break;
                                    case EVENT_ENEMY2_TYPE87:
                                        state = 15;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        carSprite.facingLeft = true;
                        if (carSprite.x > x)
                            carSprite.x = x;
                    }
                } else {
                    carSprite.facingLeft = false;
                    if (carSprite.x < x)
                        carSprite.x = x;
                }
            }
            // Stops at the first event that leaves a state different from the car's current one.
            // Events that only flip direction or clamp x do not stop the scan.
            if (carSprite.state != state) break;
        }
        return state;
    }

    /**
     * Takes the time spent in the current bird state. Past 200 ms without flag 9, the frame
     * becomes 3 and startTime moves 200 ms later, so the next elapsed time is 200 ms smaller.
     * This stretches state 5's 300 ms wait to about 500 ms. The frame check makes it happen once
     * per state.
     */
    private void updateInputHold(int t) {
        if (TextCache.hasValue(9)) {
            bird.frame = 3;
        } else {
            if (t > 200) {
                if (bird.frame != 3) {
                    bird.startTime += 200;
                    bird.stateElapsed += 200;
                    bird.frame = 3;
                }
            } else {
                if (bird.frame < 2) {
                    bird.frame = 2;
                }
            }
        }
    }

    /**
     * Bird state machine walking the frameSet rows: [0] lane, [1] flags, [2] detour lane, [3] and
     * [4] spawn values. Flag 1 picks the side of the lane and the final facing, flag 4 visits lane
     * [2] first, and flag 8 holds spawning.
     */
    private void updateFuel(int t) {
        if (lastIndex == -1) {
            lastIndex = t;
        }

        int tt = t - lastIndex;
        if (tt < 0) {
            tt = 0;
        }

        if (frameSet == null) return;

        // While chaseDisabled or fastForward is set, the bird is frozen: startTime slides with t
        // so its elapsed time stays fixed.
        if (chaseDisabled) {
            bird.startTime = t - bird.stateElapsed;
            return;
        }

        if (fastForward) {
            bird.startTime = t - bird.stateElapsed;
            return;
        }

        int data0, data1, data2, data3, data4;

        // -1 marks a state whose timer has not started yet.
        if (bird.startTime == -1) {
            bird.startTime = t;
        }

        int start = t - bird.startTime;
        bird.stateElapsed = start;
        int state = bird.state;

        switch (bird.state) {
            case 1:
                bird.frame = 3;
                if (start > 300) {
                    state = 2;
                }
                break;
            case 2:
                bird.frame = 3;
                if (start > 300) {
                    data1 = frameSet[savedAction][1];

                    int goal;
                    if ((data1 & 4) != 0) {
                        state = 9;
                        data2 = frameSet[savedAction][2];
                        goal = computeLane(data2, data1) << 8;
                    } else {
                        state = 3;
                        data0 = frameSet[savedAction][0];
                        goal = computeLane(data0, data1) << 8;
                    }
                    // When the bird is already at the goal neither test fires, and the facing is
                    // kept.
                    if (bird.x < goal) bird.facingLeft = false;
                    if (bird.x > goal) bird.facingLeft = true;

                    bird.startX = bird.x;
                }
                break;
            case 3:
                data0 = frameSet[savedAction][0];
                data1 = frameSet[savedAction][1];

                int goal = computeLane(data0, data1) << 8;

                if (bird.facingLeft) {
                    // Moves 4 units per ms; the * 176 / 176 leaves the value unchanged short of
                    // overflow.
                    bird.x = bird.startX - 4 * start * 176 / 176;
                    if (bird.x <= goal) {
                        state = 4;
                        bird.x = bird.startX = goal;
                    }

                    if (TextCache.hasValue(9)) {
                        // A new walk frame every 1024 units (4 px): four frames with flag 9, five
                        // without.
                        bird.frame = ((((bird.startX - bird.x) >> 10) & (4 - 1)));
                    } else {
                        bird.frame = (((bird.startX - bird.x) >> 10) % (3 + 2));
                    }
                } else {
                    bird.x = bird.startX + 4 * start * 176 / 176;
                    if (bird.x >= goal) {
                        state = 4;
                        bird.x = bird.startX = goal;
                    }

                    if (TextCache.hasValue(9)) {
                        bird.frame = ((((bird.x - bird.startX) >> 10) & (4 - 1)));
                    } else {
                        bird.frame = (((bird.x - bird.startX) >> 10) % (3 + 2));
                    }
                }
                break;
            case 4:
                updateInputHold(start);
                if (start > 100) {
                    data1 = frameSet[savedAction][1];

                    if (bird.facingLeft) {
                        // Flag 1 set means the bird ends facing right, clear means facing left. A
                        // turn first goes through state 5's 300 ms pause.
                        if ((data1 & 1) != 0) {
                            bird.facingLeft = false;
                            state = 5;
                        } else {
                            state = 6;
                        }
                    } else {
                        if ((data1 & 1) != 0) {
                            state = 6;
                        } else {
                            bird.facingLeft = true;
                            state = 5;
                        }
                    }
                }
                break;
            case 5:
                updateInputHold(start);
                if (start > 300) {
                    state = 6;
                }
                break;
            case 6:
                updateInputHold(start);
                // savedAction must be below the last row here, so the increment in state 7 never
                // passes the end of frameSet.
                if (savedAction < frameSet.length - 1) {
                    boolean ok = true;
                    if (findFirstActive() >= 0) {
                        ok = false;
                    }
                    if (countActive() >= 10) {
                        ok = false;
                    }
                    if (chaseDisabled) {
                        ok = false;
                    }
                    if (ok) {
                        state = 7;
                    }
                }
                break;
            case 7:
                bird.frame = 4;
                if (TextCache.hasValue(9)) {
                    bird.frame = 5;
                }
                // A row with flag 8 keeps the bird in state 7, since savedAction only advances on a
                // spawn.
                if (start > 300 && (frameSet[savedAction][1] & 8) == 0 && countActive() < 10) {
                    data3 = frameSet[savedAction][3];
                    data4 = frameSet[savedAction][4];

                    int x;
                    if (bird.facingLeft) {
                        x = bird.x - (hudWidth << 8);
                    } else {
                        x = bird.x + (hudWidth << 8);
                    }
                    // Spawns hudWidth px ahead of the bird at gapHeight, both in pixels. The last
                    // value is (1 + data3) * 16, so data3 = 2 gives 48.
                    addSprite(t, x, gapHeight << 8, data4, 0, (1 + data3) << 4);
                    state = 8;
                    bird.frame = 5;
                    savedAction++;
                }
                break;
            case 8:
                bird.frame = 5;
                if (start > 500) {
                    state = 2;
                }
                break;
            case 9:
                bird.frame = 3;
                data1 = frameSet[savedAction][1];
                data2 = frameSet[savedAction][2];

                int goal2 = computeLane(data2, data1) << 8;
                if (bird.facingLeft) {
                    // The detour walks at 5 units per ms, with a new frame every 256 units across
                    // four frames.
                    bird.x = bird.startX - 5 * start;
                    if (bird.x <= goal2) {
                        state = 10;
                        bird.x = bird.startX = goal2;
                    }
                    bird.frame = (((bird.startX - bird.x) >> 8) & 3);
                } else {
                    bird.x = bird.startX + 5 * start;
                    if (bird.x >= goal2) {
                        state = 10;
                        bird.x = bird.startX = goal2;
                    }
                    bird.frame = (((bird.x - bird.startX) >> 8) & 3);
                }
                break;
            case 10:
                bird.frame = 3;
                if (start > 300) {
                    state = 11;
                    bird.facingLeft = !bird.facingLeft;
                }
                break;
            case 11:
                bird.frame = 3;
                if (start > 300) {
                    data0 = frameSet[savedAction][0];
                    data1 = frameSet[savedAction][1];

                    goal2 = computeLane(data0, data1) << 8;
                    if (bird.x < goal2) bird.facingLeft = false;
                    if (bird.x > goal2) bird.facingLeft = true;
                    state = 3;
                }
                break;
            default:
                break;
        }
        // Any state change restarts the state timer.
        if (bird.state != state) {
            bird.state = state;
            bird.startTime = t;
            bird.stateElapsed = 0;
        }
        lastIndex = t;
    }

    /**
     * The lane centre is bottomY + lane * hudY, offset by hudWidth to the left with flag 1 and to
     * the right without. For example, bottomY 40, hudY 20, hudWidth 8 and lane 2 give 72 or 88.
     */
    private int computeLane(int lane, int data1) {
        if ((data1 & 1) != 0) {
            return bottomY + lane * hudY - hudWidth;
        } else {
            return bottomY + lane * hudY + hudWidth;
        }
    }

    private void setState(int state) {
        player.state = state;
    }

    private void resetPlayer(int i, int x, int y, int t) {
        player.startY = player.y = y;
        player.startX = player.x = x;
        // When t <= 0 the old startTime is kept; elapsed time is zeroed either way.
        if (t > 0) player.startTime = t;
        player.stateElapsed = 0;
        player.state = i;
    }

    private void updateAchievements() {
        switch (player.state) {
            case 61:
            case 62:
                // Only one transition per pending period: pendingIndex must be -1, and it is then
                // set to 300.
                if (pendingIndex == -1) {
                    pendingIndex = (5 * 60);
                    setState(75);
                }
                break;

            case 63:
            case 64:
                if (pendingIndex == -1) {
                    pendingIndex = (5 * 60);
                    setState(player.state == 64 ? 66 : 65);
                }
                break;
            case 67:
                if (pendingIndex == -1) {
                    pendingIndex = (5 * 60);
                    setState(68);
                }
                break;
            default:
                break;
        }
        // Runs on every call, whether or not a state changed.
        listener.reset();
    }

    private void processInput(int t) {
        boolean up = listener.hasSetFlag(131202);
        boolean down = listener.hasSetFlag(270340);
        boolean left = listener.hasSetFlag(524808);
        boolean right = listener.hasSetFlag(1050640);

        boolean rup = false, rdown = false, rleft = false, rright = false;
        // Within each pair (up/down, left/right), a fresh press while the opposite key is marked
        // held clears that opposite mark. Both marks clear only once neither key of the pair is
        // down.
        if (up && !keyUpHeld) {
            if (keyDownHeld) rdown = true;
            keyUpHeld = true;
        }
        if (down && !keyDownHeld) {
            if (keyUpHeld) rup = true;
            keyDownHeld = true;
        }
        if (!down && !up) {
            keyUpHeld = keyDownHeld = false;
        }
        if (left && !keyLeftHeld) {
            if (keyRightHeld) rright = true;
            keyLeftHeld = true;
        }
        if (right && !keyRightHeld) {
            if (keyLeftHeld) rleft = true;
            keyRightHeld = true;
        }
        if (!right && !left) {
            keyLeftHeld = keyRightHeld = false;
        }

        if (rdown) {
            keyDownHeld = false;
        }
        if (rup) {
            keyUpHeld = false;
        }
        if (rleft) {
            keyLeftHeld = false;
        }
        if (rright) {
            keyRightHeld = false;
        }

        if (listener.hasDoneFlag(2098208)) {
            updateAchievements();
        }
    }
}
