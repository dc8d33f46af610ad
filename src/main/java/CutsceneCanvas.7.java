public class CutsceneCanvas implements CodecTables {

    short[][] frameCoords;
    short[][] altSteps;

    private PageBuffer gameState;
    private int screenWidth;
    private int actionCounter;

    CounterArray statsTable;

    private Sprite2 player;
    private int pendingIndex;
    private boolean chaseDisabled;
    private boolean fastForward;
    private int focusIndex;
    private int nextEventTime;
    private int spriteCount;
    private int lastTime;  // previous time the sprites were updated
    private Sprite2[] menuItems;
    private int outX;  // returned interpolated x position (multiplied by 2^8)
    private int outY;  // returned interpolated y position (multiplied by 2^8)
    private int bonusTime;
    private int bonusScore;
    private int cameraZ;
    private boolean bossActive;
    private int sectorA;  // 'dx/dt' per unit
    private int sectorB;  // 'dy/dt' per unit
    private int animationStartTime;
    int totalLaps;
    private int gaugeMax;
    private int fallLimit;
    private int fallRate;
    private int scaleX;
    private int scaleY;
    private int targetX;
    private int targetY;
    private GameView canvas;

    /**
     * Switches the player mode, 5 for high speed and 4 otherwise. chaseDisabled mirrors the flag,
     * which doubles scores and pauses the path sprites.
     */
    private void setHighSpeed(boolean highSpeed) {
        boolean wasChaseDisabled = this.chaseDisabled;
        if (gameState.isLocked()) {
            if (highSpeed) {
                player.setMode(5);
            } else {
                player.setMode(4);
            }
        } else if (highSpeed) {
            player.setMode(5);
        } else {
            player.setMode(4);
        }
        this.chaseDisabled = highSpeed;
        // Sound 9 stops only on a change from high speed back to normal, not on repeated normal
        // calls.
        if (!this.chaseDisabled && wasChaseDisabled) {
            stopSound((byte) 9);
        }
    }

    /**
     * Types 0..3 share their value with the variant bases 16..112; other variant types such as 17
     * and unlisted types give 0.
     */
    private int getAttrMask(int type) {
        int mask = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 16:
            case 32:
            case 48:
            case 64:
            case 80:
            case 96:
            case 112:
                mask = 14336;
                break;
            case 4:
            case 5:
                mask = 5120;
                break;
            case 6:
                mask = 5120;
                break;
            case 7:
            case 8:
                mask = 0x1400;
                break;
            case 9:
            case 10:
                mask = 0x0000;
                break;
            case 11:
            case 12:
                mask = 0xe800;
                break;
            case 13:
                mask = 0x7c07;
                break;
            case 14:
                mask = 0x1400;
                break;
            case 15:
                mask = 0x7c00;
                break;
        }
        return mask;
    }

    /**
     * 0 is both a listed value and the result for unlisted types, and types 9 and 10 give -1.
     */
    private int getTypeBits(int type) {
        int bits = 0;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 16:
            case 32:
            case 48:
            case 64:
            case 80:
            case 96:
            case 112:
                bits = 2;
                break;
            case 4:
            case 5:
                bits = 0;
                break;
            case 6:
                bits = 0;
                break;
            case 7:
            case 8:
                bits = 0;
                break;
            case 9:
            case 10:
                bits = -1;
                break;
            case 11:
            case 12:
                bits = 3;
                break;
            case 13:
                bits = 13;
                break;
            case 14:
                bits = 0;
                break;
            case 15:
                bits = 15;
                break;
        }
        return bits;
    }

    private void initSprite(int index, int type) {
        int typeBits = getTypeBits(type);
        menuItems[index] = new Sprite2(typeBits);
    }

    private void addSprite(int x, int y, int dx, int dy, int frame, int type) {
        // The first call builds 20 sprites, all constructed with this call's type bits; later
        // calls reuse them through init.
        if (menuItems == null) {
            menuItems = new Sprite2[20];
            for (int index = 0; index < menuItems.length; index++) {
                initSprite(index, type);
            }
        }
        // Grows by 10 when only one slot beyond the live sprites is left, so a spare slot always
        // remains. Existing sprites keep their objects and only the new slots are built.
        if (spriteCount >= menuItems.length - 1) {
            Sprite2[] grown = new Sprite2[menuItems.length + 10];
            for (int index = 0; index < menuItems.length; index++) {
                grown[index] = menuItems[index];
            }
            for (int length = menuItems.length; length < grown.length; length++) {
                initSprite(length, type);
            }
            menuItems = grown;
        }
        // The hitbox and offsets below are set the same for every sprite, overwriting whatever a
        // reused slot held.
        menuItems[spriteCount].init(x, y, dx, dy, y, dx, frame, type, getTypeBits(type), getAttrMask(type));
        menuItems[spriteCount].boxLeft = -9;
        menuItems[spriteCount].boxTop = -2;
        menuItems[spriteCount].boxRight = 2;
        menuItems[spriteCount].boxBottom = 6;
        Sprite2 sprite = menuItems[spriteCount];
        menuItems[spriteCount].offsetY = 0;
        sprite.offsetX = 0;
        spriteCount++;
    }

    private boolean fireAt(Sprite2 sprite, int time) {
        int savedX = sprite.x;
        // Wraps x into the first screen width for the hit test only; the original x is put back on
        // both return paths. Negative x is not wrapped.
        while (sprite.x >= screenWidth << 8) {
            sprite.x -= screenWidth << 8;
        }
        // A hit returns true, and update then removes the sprite; nothing here removes it.
        if (sprite.hits(player)) {
            actionCounter++;
            int points = 50;
            // The thresholds are cumulative, since a smaller player.y passes every test: above 26496
            // scores 50, player.y 30000 scores 50 + 200 + 50 = 300, below 26496 scores 500. A disabled
            // chase doubles it, e.g. 300 becomes 600.
            if (player.y < 26496) {
                points += 200;
            }
            if (player.y < 35456) {
                points += 200;
            }
            if (player.y < 44416) {
                points += 50;
            }
            if (chaseDisabled) {
                points += points;
            }
            statsTable.increment(8);
            playEffect(points, 0, time, sprite.x, sprite.y - 2048, (byte) 15);
            sprite.x = savedX;
            return true;
        }
        sprite.x = savedX;
        return false;
    }

    /**
     * Advances every live sprite to time now, in ms, and removes expired ones. Positions are fixed
     * point, multiplied by 256.
     */
    private void update(int now) {
        boolean removed;
        int elapsed;
        // The first call only records the time, so the pause shifts below start from zero.
        if (lastTime < 0) {
            lastTime = now;
        }
        if (menuItems == null) {
            return;
        }
        for (int index = 0; index < spriteCount; index++) {
            removed = false;
            elapsed = now - menuItems[index].startTime;
            // Types from 16 up hold a variant in the high nibble (16..112) and a phase 0..3 in the
            // low nibble; state++ advances the phase. Lower types are handled one by one below, and
            // those with no case, such as 7 and 8, are left unchanged.
            if (menuItems[index].state >= 16) {
                switch (menuItems[index].state & 15) {
                    case 0:
                    case 1:
                    case 2:
                        removed = fireAt(menuItems[index], now);
                        break;
                }
                if (!chaseDisabled && !fastForward) {
                    switch (menuItems[index].state & 0xF) {
                        case 0: {
                            if (removed) {
                                break;
                            }
                            // An int table takes precedence; the short table is used only when
                            // none exists for this frameIndexB.
                            int[][] intTable = getPaletteTable(menuItems[index].frameIndexB);
                            short[][] shortTable = getFrameTable(menuItems[index].frameIndexB);
                            if (intTable != null) {
                                int seg = 0;
                                int rem;
                                // Subtracts each segment's duration (column 0) until the remaining
                                // time falls inside one. With durations 100 and 200 and elapsed
                                // 250, seg ends at 1 with rem 150. A zero-length segment is always
                                // stepped over, never divided by.
                                for (rem = elapsed; seg < intTable.length && rem >= intTable[seg][0]; rem -= intTable[seg][0], seg++) {
                                }
                                // Once the sprite is at or below gaugeMax the path counts as
                                // finished and it keeps its current position; only a path that
                                // runs out of time snaps to the last row's offset.
                                if (menuItems[index].y >= gaugeMax << 8) {
                                    seg = intTable.length;
                                } else if (seg >= intTable.length) {
                                    menuItems[index].x = menuItems[index].startX + intTable[intTable.length - 1][1] * scaleX;
                                    menuItems[index].y = menuItems[index].startY + intTable[intTable.length - 1][2] * scaleY;
                                    // A negative column 7 in the last row moves the end point two
                                    // screen widths right (screenWidth << 9 is twice the
                                    // fixed-point width).
                                    if (intTable[intTable.length - 1][7] < 0) {
                                        menuItems[index].x += screenWidth << 9;
                                    }
                                }
                                if (seg >= intTable.length) {
                                    // Rebases the sprite on its end point and carries the leftover
                                    // time into the next phase, so the phase change does not lose
                                    // part of a frame.
                                    menuItems[index].startTime = now - rem;
                                    menuItems[index].startX = menuItems[index].x;
                                    menuItems[index].startY = menuItems[index].y;
                                    // The next phase starts on the frame in the last column of the
                                    // last row, made positive.
                                    menuItems[index].frame = intTable[intTable.length - 1][intTable[intTable.length - 1].length - 1];
                                    if (menuItems[index].frame < 0) {
                                        menuItems[index].frame = -menuItems[index].frame;
                                    }
                                    menuItems[index].state++;
                                    playSound((byte) 23);
                                    break;
                                }
                                // 16.16 fixed-point progress through the current segment, e.g. rem
                                // 150 of a 200 ms segment gives 150 * 65536 / 200 = 49152, i.e.
                                // 0.75. rem is an int shifted before widening; it stays below the
                                // segment length, which fits a short in the short-table path.
                                long stepRate = (rem << 16) / intTable[seg][0];
                                interpolateInt(intTable, seg, stepRate, menuItems[index].startX, menuItems[index].startY);
                                menuItems[index].x = outX;
                                menuItems[index].y = outY;
                                switch (menuItems[index].state & 0xF0) {
                                    case 16:
                                    case 32:
                                        menuItems[index].frame = pickIntIndex(intTable, seg, stepRate);
                                        if (menuItems[index].frame < 0) {
                                            menuItems[index].frame = -menuItems[index].frame;
                                        }
                                        break;
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                        // During the first two segments these variants use frame
                                        // -15 and sit 1706 lower than the interpolated point.
                                        if (seg < 2) {
                                            menuItems[index].frame = -15;
                                            menuItems[index].y += 1706;
                                            break;
                                        }
                                        // Variant frames are the high nibble / 8 + 4: 48 gives 10,
                                        // 64 gives 12, 80 gives 14, 96 gives 16.
                                        menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                        break;
                                    case 112:
                                        menuItems[index].frame = pickIntIndex(intTable, seg, stepRate);
                                        break;
                                }
                                break;
                            }
                            int seg = 0;
                            int rem;
                            for (rem = elapsed; seg < shortTable.length && rem >= shortTable[seg][0]; rem -= shortTable[seg][0], seg++) {
                            }
                            if (menuItems[index].y >= gaugeMax << 8) {
                                seg = shortTable.length;
                            } else if (seg >= shortTable.length) {
                                menuItems[index].x = menuItems[index].startX + shortTable[shortTable.length - 1][1] * scaleX;
                                menuItems[index].y = menuItems[index].startY + shortTable[shortTable.length - 1][2] * scaleY;
                                if (shortTable[shortTable.length - 1][7] < 0) {
                                    menuItems[index].x += screenWidth << 9;
                                }
                            }
                            if (seg >= shortTable.length) {
                                menuItems[index].startTime = now - rem;
                                menuItems[index].startX = menuItems[index].x;
                                menuItems[index].startY = menuItems[index].y;
                                menuItems[index].frame = shortTable[shortTable.length - 1][shortTable[shortTable.length - 1].length - 1];
                                if (menuItems[index].frame < 0) {
                                    menuItems[index].frame = -menuItems[index].frame;
                                }
                                menuItems[index].state++;
                                playSound((byte) 23);
                                break;
                            }
                            long stepRate = (rem << 16) / shortTable[seg][0];
                            interpolateShort(shortTable, seg, stepRate, menuItems[index].startX, menuItems[index].startY);
                            menuItems[index].x = outX;
                            menuItems[index].y = outY;
                            switch (menuItems[index].state & 0xF0) {
                                case 16:
                                case 32:
                                    menuItems[index].frame = pickShortIndex(shortTable, seg, stepRate);
                                    if (menuItems[index].frame < 0) {
                                        menuItems[index].frame = -menuItems[index].frame;
                                    }
                                    break;
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                    if (seg < 2) {
                                        menuItems[index].frame = -15;
                                        menuItems[index].y += 1706;
                                        break;
                                    }
                                    menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                    break;
                                case 112:
                                    menuItems[index].frame = pickShortIndex(shortTable, seg, stepRate);
                                    break;
                            }
                            break;
                        }
                        case 1: {
                            if (removed) {
                                break;
                            }
                            // The waiting phase lasts 3000 ms, and is held as long as bit 0x20 of
                            // the canvas cheatFlags is set.
                            if (elapsed > 3000 && (canvas.cheatFlags & 0x20) == 0) {
                                menuItems[index].startTime = now;
                                menuItems[index].state++;
                                playSound((byte) 23);
                                break;
                            }
                            switch (menuItems[index].state & 0xF0) {
                                case 16: {
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame = 7;
                                        break;
                                    }
                                    menuItems[index].frame = 0;
                                    break;
                                }
                                case 32:
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                case 112:
                                    menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                    // Frame alternates every 256 ms between base + 1 and base.
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame++;
                                    }
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            if (removed) {
                                break;
                            }
                            if (menuItems[index].y >= fallLimit << 8) {
                                menuItems[index].startTime = now;
                                menuItems[index].state++;
                                break;
                            }
                            // Falls at fallRate / 256 per ms from startY: elapsed 1000 with
                            // fallRate 512 moves down 2000.
                            menuItems[index].y = menuItems[index].startY + (elapsed * fallRate >> 8);
                            switch (menuItems[index].state & 0xF0) {
                                case 16: {
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame = 7;
                                        break;
                                    }
                                    menuItems[index].frame = 0;
                                    break;
                                }
                                case 32:
                                case 48:
                                case 64:
                                case 80:
                                case 96:
                                case 112:
                                    menuItems[index].frame = ((menuItems[index].state & 0xF0) >> 3) + 4;
                                    if ((elapsed & 256) == 0) {
                                        menuItems[index].frame++;
                                    }
                                    break;
                            }
                            break;
                        }
                        case 3: {
                            // The last phase keeps the sprite anchored for 5000 ms, then it is
                            // removed.
                            if (elapsed > 5000) {
                                removed = true;
                                break;
                            }
                            setSpriteAnchor(index, elapsed);
                            break;
                        }
                    }
                } else {
                    // While the chase is disabled or fast-forwarding, these sprites are frozen by
                    // pushing startTime forward by the time since the last update, so elapsed does
                    // not advance.
                    menuItems[index].startTime += now - lastTime;
                }
            } else {
                label457:
                {
                    switch (menuItems[index].state) {
                        case 4:
                        case 5: {
                            // Horizontal speed of 16 per ms in fixed point; type 4 moves left,
                            // type 5 right, both from startX.
                            int delta = 16 * elapsed * 6 / 6;
                            if (menuItems[index].state == 4) {
                                delta = -delta;
                            }
                            int prevX = menuItems[index].x;
                            int nextX = menuItems[index].startX + delta;
                            boolean hit = player.touches(menuItems[index]) && player.frame == 12;
                            // Besides a hit at the current position, a hit is taken while the
                            // sprite crosses the player's x in this update, but only when the
                            // player faces the oncoming direction and is in frame 12.
                            if (prevX > player.x && nextX < player.x || prevX < player.x && nextX > player.x) {
                                int playerX = player.x;
                                if (player.frame == 12) {
                                    if (player.facingLeft && menuItems[index].state == 5 && player.touches(menuItems[index])) {
                                        hit = true;
                                    }
                                    if (!player.facingLeft && menuItems[index].state == 4 && player.touches(menuItems[index])) {
                                        hit = true;
                                    }
                                }
                            }
                            if (hit) {
                                menuItems[index].startTime = now;
                                menuItems[index].state = 6;
                                statsTable.increment(10);
                                playEffect(100, 0, now, menuItems[index].x, menuItems[index].y - 4096, (byte) 11);
                                break;
                            }
                            menuItems[index].x = menuItems[index].startX + delta;
                            if (menuItems[index].x < 0) {
                                removed = true;
                            }
                            if (menuItems[index].x > screenWidth << 8) {
                                removed = true;
                            }
                            elapsed = now - menuItems[index].startTime;
                            // 3 & (elapsed >> 8) cycles frames 5..8, one every 256 ms.
                            menuItems[index].frame = 5 + (3 & elapsed >> 8);
                            break;
                        }
                        case 6: {
                            if (elapsed > 1000) {
                                removed = true;
                            }
                            break;
                        }
                        case 9: {
                            if (elapsed > 2000) {
                                removed = true;
                            }
                            break;
                        }
                        case 10: {
                            menuItems[index].facingLeft = (elapsed & 128) != 0;
                            if (elapsed > 4000) {
                                removed = true;
                            }
                            break;
                        }
                        case 11: {
                            if (elapsed < 383) {
                                menuItems[index].frame = 0;
                                if ((elapsed & 256) != 0) {
                                    menuItems[index].facingLeft = false;
                                    break;
                                }
                                menuItems[index].facingLeft = true;
                                break;
                            }
                            if (elapsed < 750) {
                                menuItems[index].frame = 1;
                            } else if (elapsed < 1000) {
                                menuItems[index].frame = 2;
                            } else {
                                menuItems[index].startTime = now;
                                menuItems[index].state = 12;
                                // The chaser is told which half the sprite is in; screenWidth << 7
                                // is half the width in fixed point.
                                spawnChaser(now, menuItems[index].x, menuItems[index].y, menuItems[index].x > screenWidth << 7);
                            }
                            // This still runs on the update that turned the sprite into type 12,
                            // so it leaves facing the screen centre.
                            if (menuItems[index].x < screenWidth << 7) {
                                menuItems[index].facingLeft = false;
                                break;
                            }
                            menuItems[index].facingLeft = true;
                            break;
                        }
                        case 12: {
                            if (elapsed > 300) {
                                menuItems[index].frame = 0;
                                if ((elapsed & 256) != 0) {
                                    menuItems[index].facingLeft = false;
                                } else {
                                    menuItems[index].facingLeft = true;
                                }
                            }
                            if (elapsed > 1300) {
                                removed = true;
                                break;
                            }
                            break;
                        }
                        case 13: {
                            if (menuItems[index].frame == 3) {
                                if (elapsed > 1300) {
                                    nextEventTime = now + 3000;
                                    removed = true;
                                    break;
                                }
                                break;
                            }
                            // Collected by a touch in player frame 12, or by any touch or overlap
                            // while the chase is disabled.
                            if (player.touches(menuItems[index]) && player.frame == 12 || (chaseDisabled && (player.intersects(menuItems[index]) || player.touches(menuItems[index])))) {
                                menuItems[index].startTime = now;
                                menuItems[index].frame = 3;
                                int seg = 0;
                                playEffect(1000, 0, now, menuItems[index].x + 1792, menuItems[index].y - 4096, (byte) 11);
                                statsTable.increment(9);
                                break;
                            }
                            // The fast-forward pause freezes this sprite the same way as the path
                            // sprites above.
                            if (fastForward) {
                                menuItems[index].startTime += now - lastTime;
                                continue;
                            }
                            short[][] table;
                            switch (menuItems[index].frameIndexB) {
                                case 1: {
                                    table = altSteps;
                                    break;
                                }
                                default: {
                                    table = frameCoords;
                                    break;
                                }
                            }
                            int seg = 0;
                            int rem;
                            for (rem = elapsed; seg < table.length && rem >= table[seg][0]; rem -= table[seg][0], seg++) {
                            }
                            // Running off the end of the path removes the sprite and schedules the
                            // next event, as does the end of the collected animation.
                            if (seg >= table.length) {
                                removed = true;
                                nextEventTime = now + 3000;
                            } else {
                                interpolateShort(table, seg, (rem << 16) / table[seg][0], menuItems[index].startX, menuItems[index].startY);
                                menuItems[index].x = outX;
                                menuItems[index].y = outY;
                            }
                            // Frame 3 is reserved as this sprite's collected marker (checked at
                            // the top of this case), so the walk cycle maps step 3 back to 1,
                            // giving 0,1,2,1. Letting the animation reach 3 would make the next
                            // update treat the sprite as collected.
                            menuItems[index].frame = 3 & elapsed >> 8;
                            if (menuItems[index].frame != 3) {
                                break;
                            }
                            menuItems[index].frame = 1;
                            break;
                        }
                        case 14: {
                            menuItems[index].frame = elapsed >> 7;
                            // frameIndexB doubles as a once flag, so the sound plays a single time
                            // per sprite.
                            if (elapsed > 300 && menuItems[index].frameIndexB == 0) {
                                playSound((byte) 21);
                                menuItems[index].frameIndexB = 1;
                            }
                            if (!player.intersects(menuItems[index])) break;
                            int points = 50;
                            if (player.y < 26496) {
                                points += 200;
                            }
                            if (player.y < 35456) {
                                points += 200;
                            }
                            if (player.y < 44416) {
                                points += 50;
                            }
                            if (chaseDisabled) {
                                points += points;
                            }
                            setHighSpeed(true);
                            pendingIndex = -1;
                            // Starting the animation 5000 ms in the past.
                            animationStartTime = now - 5000;
                            actionCounter++;
                            // actionCounter is also raised by every hit in fireAt, so both kinds
                            // of scoring count toward totalLaps.
                            if (actionCounter < totalLaps) {
                                playEffect(points, 0, now, player.x, player.y - 2048, (byte) 15);
                            } else {
                                bonusTime = now;
                                // Whole seconds left before 90000, rounded down, at 1000 points
                                // each: now 61500 gives 28 * 1000 = 28000.
                                bonusScore = 1000 * ((90000 - now) / 1000);
                                playEffectTimed(points + bonusScore, points, 0, now, player.x, player.y - 2048, (byte) 15);
                            }
                            statsTable.increment(13);
                            removed = true;
                            break;
                        }
                        case 15: {
                            // cameraZ holds the time of the last type-15 step, negative meaning
                            // unset. It is one field for all sprites, so a second type-15 sprite
                            // in the same update sees a zero step.
                            if (cameraZ < 0) {
                                cameraZ = now;
                            }
                            int elapsedC = now - cameraZ;
                            if (elapsedC < 0) {
                                elapsedC = 0;
                            }
                            if (elapsedC > 300) {
                                elapsedC = 300;
                            }
                            // The time since the last step is clamped to 0..300 ms so a long stall
                            // cannot throw the sprite far. At 20 ms, step is 160: the flying
                            // phases move x by 640 and y by 160.
                            int step = elapsedC << 3;
                            cameraZ = now;
                            switch (menuItems[index].frameIndexB) {
                                case 0: {
                                    menuItems[index].facingLeft = false;
                                    if (menuItems[index].x < menuItems[index].startX) {
                                        menuItems[index].x += step << 2;
                                        menuItems[index].y += step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    menuItems[index].startTime = now;
                                    menuItems[index].x = menuItems[index].startX;
                                    menuItems[index].y = menuItems[index].startY;
                                    menuItems[index].frameIndexB = 2;
                                    break label457;
                                }
                                case 1: {
                                    menuItems[index].facingLeft = true;
                                    if (menuItems[index].x > menuItems[index].startX) {
                                        menuItems[index].x -= step << 2;
                                        menuItems[index].y += step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    menuItems[index].startTime = now;
                                    menuItems[index].x = menuItems[index].startX;
                                    menuItems[index].y = menuItems[index].startY;
                                    menuItems[index].frameIndexB = 2;
                                    break label457;
                                }
                                case 2: {
                                    if (elapsed > 10000) {
                                        menuItems[index].startTime = now;
                                        // After 10000 ms of waiting the sprite leaves toward the
                                        // side away from the player.
                                        if (player.x > screenWidth << 7) {
                                            menuItems[index].frameIndexB = 4;
                                        } else {
                                            menuItems[index].frameIndexB = 3;
                                        }
                                    }
                                    // Touching the waiting sprite captures the player: other path
                                    // sprites pause through fastForward, and the player is put
                                    // 3925 to the side it faces.
                                    if (player.touches(menuItems[index])) {
                                        bossActive = true;
                                        statsTable.increment(16);
                                        playEffect(50, 0, now, menuItems[index].x, menuItems[index].y - 4096, (byte) 15);
                                        menuItems[index].startTime = now;
                                        menuItems[index].frameIndexB = 5;
                                        fastForward = true;
                                        player.frame = 17;
                                        if (player.facingLeft) {
                                            menuItems[index].facingLeft = false;
                                            player.x = menuItems[index].x + 3925;
                                            break label457;
                                        }
                                        menuItems[index].facingLeft = true;
                                        player.x = menuItems[index].x - 3925;
                                        break label457;
                                    }
                                    break;
                                }
                                case 3: {
                                    menuItems[index].facingLeft = false;
                                    if (menuItems[index].x < screenWidth << 8) {
                                        menuItems[index].x += step << 2;
                                        menuItems[index].y -= step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    removed = true;
                                    break label457;
                                }
                                case 4: {
                                    menuItems[index].facingLeft = true;
                                    if (menuItems[index].x > 0) {
                                        menuItems[index].x -= step << 2;
                                        menuItems[index].y -= step;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    removed = true;
                                    break label457;
                                }
                                case 5: {
                                    if (elapsed > 2000) {
                                        menuItems[index].startTime = now;
                                        // The target comes from targetX and targetY as they stand
                                        // after findSprite.
                                        findSprite(419, 0);
                                        menuItems[index].startX = targetX << 8;
                                        menuItems[index].startY = targetY << 8;
                                        // Per-step velocity toward the target as a 1/64 of the
                                        // distance. With step = 8 per ms, phase 6 moves (8 * dx /
                                        // 64) / 64 = dx / 512 per ms: dx 64000 gives sectorA 1000
                                        // and, at 20 ms, 160 * 1000 >> 6 = 2500 per update,
                                        // arriving after about 512 ms.
                                        sectorA = menuItems[index].startX - menuItems[index].x >> 6;
                                        sectorB = menuItems[index].startY - menuItems[index].y >> 6;
                                        menuItems[index].frameIndexB = 6;
                                        player.frame = 0;
                                    }
                                    break label457;
                                }
                                case 6: {
                                    menuItems[index].facingLeft = false;
                                    // Arrival is judged on x alone; if the target is not to the
                                    // right the sprite snaps to it on this update.
                                    if (menuItems[index].x < menuItems[index].startX) {
                                        menuItems[index].x += step * sectorA >> 6;
                                        menuItems[index].y += step * sectorB >> 6;
                                        menuItems[index].frame = elapsed >> 7 & 1;
                                        break label457;
                                    }
                                    menuItems[index].startTime = now;
                                    menuItems[index].x = menuItems[index].startX;
                                    menuItems[index].y = menuItems[index].startY;
                                    menuItems[index].frameIndexB = 7;
                                    focusIndex = -1;
                                    // Arrival clears the capture, resuming the sprites paused by
                                    // fastForward.
                                    fastForward = false;
                                    break label457;
                                }
                                case 7: {
                                    // Phases 2 and 7 fall through to the blink animation; every
                                    // other phase skips it with break label457.
                                    break;
                                }
                                default:
                                    break label457;
                            }
                            // waiting phases blink and cycle through their frames
                            menuItems[index].facingLeft = (elapsed & 0x800) == 0;
                            // Codes 0..9 alternate frames 0 and 1 and codes 10..15 show frame 2, a
                            // 16 * 128 = 2048 ms cycle, the same period as the facing flip above.
                            int code = 15 & elapsed >> 7;
                            int result;
                            if (code >= 10) {
                                result = 2;
                            } else {
                                result = 1 & code;
                            }
                            menuItems[index].frame = result;
                            break;
                        }
                    }
                }
            }
            if (removed) {
                // shift the remaining sprites down over the removed one
                for (int j = index; j < spriteCount - 1; j++) {
                    menuItems[j].copyFrom(menuItems[j + 1]);
                }
                spriteCount--;
                // The slot now holds the next sprite, so the index is revisited. The last slot
                // keeps a copy of the old last sprite until addSprite reinitialises it.
                index--;
            }
        }
        // Kept for the pause shifts, which add the time between two updates.
        lastTime = now;
    }
}
