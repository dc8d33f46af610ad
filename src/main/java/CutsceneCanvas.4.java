import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CutsceneCanvas implements CodecTables {
    short[] frameTable;
    short[] offsetXTable;
    short[] offsetYTable;
    byte[] flagTable;
    short[] moduleTable;
    short[] moduleXTable;
    short[] moduleYTable;
    short[] moduleSizeTable;
    byte[] frameCounts;
    byte[] moduleFlags;
    short[][] sequenceTable;
    short[][] timingTable;
    int[][] paletteTable;
    private InputListener listener;
    private GameState gameState;
    private SceneView sceneView;
    private boolean assetsLoaded;
    private int screenWidth;
    private int screenHeight;
    private int actionCounter;
    boolean redrawPending;
    private int originX;
    private int originY;
    static int globalCounter;
    StatsTable statsTable;
    private boolean keyUpHeld;
    private boolean keyDownHeld;
    private boolean keyLeftHeld;
    private boolean keyRightHeld;
    private Sprite2 player;
    private Sprite2 bird;
    private Sprite2 carSprite;
    public int difficulty;
    private byte[] byteTableBB;
    private int viewMode;
    private int nextState;
    private int penalty;
    private boolean flagI;
    private int bestTime;
    private boolean dashLocked;
    private int pendingIndex;
    private boolean chaseDisabled;
    private boolean fastForward;
    private int spriteCount;
    private Sprite2[] menuItems;
    private boolean bossActive;
    private boolean dropped;
    private int targetX;
    private int targetY;
    private BaseCanvas canvas;
    private Image cachedImage;

    // ── 更新逻辑 ──────────────────────────────────────────────

    /** 过关动画事件：504 绘制，506 返回，507 进入，509 逐帧更新 */
    private int processEvent2(Graphics g, int op, int frame, int param) {
        // Ends once param passes 5000; difficulty 4 lowers this to 0 when the companion reaches
        // its target, so the end check below passes on that same update.
        int yTarget = 5000;
        int rc = 0;

        switch (op) {
            case 507:
                SoundPlayer.playClip(51);
                this.playStepSound(true);
                this.pendingIndex = -1;
                this.setHighSpeed(false);
                this.fastForward = false;

                if (this.findSprite(406, 0) >= 0) {
                    this.bird.x = this.targetX << 8;
                }

                this.bird.timer = 5;
                this.bird.flipped = true;
                this.player.startY = this.player.y;

                this.keyRightHeld = false;
                this.keyLeftHeld = false;
                this.keyDownHeld = false;
                this.keyUpHeld = false;
                break;

            case 506:
                ((GameCanvas) this.canvas).setScreen(-1);
                break;

            case 504:
                this.byteTableBB = null;
                this.drawGameOver(g, param);
                break;

            case 509:
                // 按当前档位播放不同的过关动画
                switch (this.difficulty) {
                    case 3:
                        // Sprite positions are in 1/256-pixel units, so this puts carSprite 1000
                        // px above the origin.
                        this.carSprite.y = -256000;

                        if (param < 1000) {
                            // 开始阶段：把玩家和同伴放到起始位置
                            this.findSprite(417, 0);
                            this.player.x = this.targetX << 8;
                            this.player.y = this.targetY << 8;
                            this.player.startY = this.player.y;

                            // 5120 is 20 px, so the companion starts 20 px to the side of the
                            // player.
                            this.bird.x = this.player.x + 5120;
                            this.bird.timer = 0;
                            this.bird.flipped = true;
                        } else if (this.player.y > this.bird.y) {
                            // 玩家向上跳，每 8 步为一个周期
                            int frame2 = (param - 1000) * 60 / 1000;
                            // Clamps to 0 because param may still be just under 1000 on the first
                            // update of this branch.
                            if (frame2 <  0) frame2 = 0;
                            int gap = frame2 >>  3;
                            int step = frame2 - (gap << 3);

                            // Multiplication binds before the shift, so each full cycle raises the
                            // player 5 px. At cycle 3 that is 15 px (3840).
                            this.player.y = this.player.startY - ( 5*gap << 8);
                            // 周期内的起跳高度分三级
                            if (step < 2) {
                                this.player.y -= (step << 8);
                            } else if (step == 2) {
                                this.player.y -= 768;
                            } else {
                                this.player.y -= 1280;
                            }
                            // 每个周期换一次朝向
                            this.player.flipped = (frame2 >> 3 & 1) == 1;
                            this.player.timer = 16;
                        } else {
                            // 到达同伴高度
                            this.player.y = this.bird.y;
                            this.player.timer = 6;
                            this.bird.timer = -5;
                        }
                        break;

                    case 4:
                        this.bird.flipped = true;
                        this.findSprite(416, 0);

                        // Puts the target on the same 1/256 scale as bird.x for the comparison and
                        // snap below.
                        this.targetX <<= 8;
                        this.targetY <<= 8;

                        // 同伴向目标移动
                        this.bird.x = this.bird.x - (frame << 3);
                        // Gap in 4-px units. At 40 px (10240) this is 10, so timer becomes 2,
                        // cycling 0-3 every 4 px.
                        int dx = (this.targetX - this.bird.x) >> 10;
                        this.bird.timer = dx & 3;

                        // 到达目标后停住，并立即允许结束
                        if (this.bird.x < this.targetX) {
                            yTarget = 0;
                            this.bird.x = this.targetX;
                        }
                        break;
                }

                // 动画结束：决定下一个状态
                if (param > yTarget) {
                    if (this.gameState.isLocked()) {
                        // Stat 0 reaching 15 ends with result state 10 in locked mode and 12
                        // otherwise. penalty keeps that mode's state for onPlayEvent to use when a
                        // cap is hit.
                        if (this.statsTable.getValue(0) >= 15) {
                            this.renderResult();
                            this.nextState = 10;
                        } else if (!this.isHardTier(this.convertSpeed(this.statsTable.getValue(1) + 1))) {
                            if (this.isHardTier(this.difficulty)) {
                                this.nextState = 9;
                            } else {
                                this.setResult(3);
                                this.nextState = 2;
                            }
                        } else {
                            this.setResult(3);
                            this.nextState = 2;
                            if (!this.bossActive) {
                                this.nextState = 9;
                            }
                        }
                        this.penalty = 9;
                    }
                    if (!this.gameState.isLocked()) {
                        if (this.statsTable.getValue(0) >= 15) {
                            this.renderResult();
                            this.nextState = 12;
                        } else {
                            this.setResult(3);
                            this.nextState = 2;
                        }
                        this.penalty = 12;
                    }
                    // Lets onPlayEvent run the progress settlement once for this clear.
                    this.flagI = true;
                    return 8;
                }

                if (rc == 0 && this.listener.hasDoneFlag(25165824)) {
                    this.canvas.sendAction(3, 0);
                }
                break;
        }
        return rc;
    }

    // ── 辅助工具 ──────────────────────────────────────────────

    /**
     * 由进度值换算统计项 0
     */
    private int convertSpeedRaw(int rawValue) {
        // Locked: level / 5, so 14 gives 2. Otherwise levels 0-2 give 0, 3-7 give 1, and from 8 on
        // (level - 2) / 3 applies: 8 gives 2, 11 gives 3.
        int result = 0;

        if (this.gameState.isLocked()) {
            // 周期模式：每 5 级加一
            result = rawValue / 5;
        }

        if (!this.gameState.isLocked()) {
            // 渐进模式：初始 0-2，阶梯提升
            if (rawValue < 3) {
                result = 0;
            } else if (rawValue < 8) {
                result = 1;
            } else {
                result = (rawValue - 2) / 3;
            }
        }

        return result;
    }

    /**
     * convertSpeedRaw 的反向换算
     */
    private int convertSpeedAlt(int stat) {
        // Returns the lowest level that convertSpeedRaw maps to stat. Unlocked, 1 gives 3 and 3
        // gives 11; locked, stat * 5.
        int result = 0;

        if (this.gameState.isLocked()) {
            // 周期模式：stat * 5
            result = stat * 5;
        }

        if (!this.gameState.isLocked()) {
            // 渐进模式：初始 0-2，阶梯提升
            if (stat == 0) {
                result = 0;
            } else if (stat == 1) {
                result = 3;
            } else {
                result = stat * 3 + 2;
            }
        }

        return result;
    }

    /**
     * 由进度值换算档位（1-5）
     */
    private int convertSpeed(int level) {
        // Locked mode repeats the tier order 1, 2, 4, 3, 5 every five levels. Unlocked mode only
        // yields tiers 1-3: levels 0-2 give 1-3, 3-4 give 1-2, 5-7 give 1-3, and from 8 on they
        // cycle (8 gives 1, 10 gives 3).
        int rawResult = 1;

        if (this.gameState.isLocked()) {
            // 周期模式——5 阶段循环
            int phase = level % 5;
            switch (phase) {
                case 0: rawResult = 1; break;
                case 1: rawResult = 2; break;
                case 2: rawResult = 4; break;
                case 3: rawResult = 3; break;
                case 4: rawResult = 5; break;
            }
        }

        if (!this.gameState.isLocked()) {
            // 渐进模式
            if (level < 3) {
                rawResult = level + 1;
            } else if (level < 5) {
                rawResult = level - 2;
            } else if (level < 8) {
                rawResult = level - 4;
            } else {
                rawResult = (level - 2) % 3 + 1;
            }
        }

        return rawResult;
    }

    /**
     * 判断高难档位
     */
    private boolean isHardTier(int level) {
        // Only tier 5 counts, and convertSpeed returns 5 only in locked mode.
        return level > 4;
    }

    /**
     * 提交当前成绩
     */
    void renderResult() {
        ResultPainter.begin();
        ResultPainter.show(
                this.statsTable.getValue(2),
                this.statsTable.getValue(0),
                this.statsTable.getValue(1),
                this.gameState.isDirty(),
                this.gameState.isLocked());
        ResultPainter.end();
    }

    /**
     * 过关后的渐黑与进度结算
     */
    private int onPlayEvent(Graphics g, int op, int param) {
        int rc = 0;

        switch (op) {
            case 504: {
                this.drawBackdrop(g, param + 999999, this.viewMode != 4, true);
                // 自上而下渐黑
                g.setColor(0x000000);
                // The black band grows 1 px for every 2 units of param and is clamped to the
                // screen height.
                int overlayH = param >> 1;
                g.fillRect(this.originX, 0, this.screenWidth,
                    overlayH > this.screenHeight ? this.screenHeight : overlayH);
                break;
            }

            case 509: {
                // Subtraction binds before the shift, so this is (param - 500) / 2. Settlement
                // runs 500 units after the band covers the screen, and the music stops at that
                // covering point.
                int yOut = param - 500 >> 1;
                int halfUp = param >> 1;
                if (halfUp > this.screenHeight) {
                    SoundPlayer.playClip(-1);
                }
                if (yOut > this.screenHeight) {
                    if (this.nextState == 2 || this.nextState == 9 ||
                        this.nextState == 10 || this.nextState == 11 ||
                        this.nextState == 12 || this.nextState == 13) {
                        this.drawLayer(null, 0x12f, 0, 0, 0,
                            this.originX, this.originY);
                    }
                    // 结算一次过关进度
                    if (this.flagI) {
                        this.flagI = false;
                        this.statsTable.increment(1);

                        // 等级封顶到 46
                        if (!this.gameState.isLocked() && this.statsTable.getValue(1) >= 47) {
                            this.redrawPending = true;
                            this.statsTable.setValue(1, 46);
                        }

                        // 周期模式下，Boss 未出现时跳过第 5 档
                        if (this.gameState.isLocked() && 5 ==
                            this.convertSpeed(this.statsTable.getValue(1)) &&
                            !this.bossActive) {
                            // Moves one more level so that tier 5 is skipped whenever no boss is
                            // active.
                            this.statsTable.increment(1);
                        }

                        this.statsTable.setValue(0, this.convertSpeedRaw(this.statsTable.getValue(1)));

                        // 封顶到 14
                        if (this.gameState.isLocked() && this.statsTable.getValue(0) >= 15) {
                            this.redrawPending = true;
                            this.statsTable.setValue(0, 14);
                        }

                        // 记录最好成绩
                        if (!this.gameState.isLocked()) {
                            this.gameState.setLimit(this.statsTable.getValue(1));
                            if (this.gameState.getLimit() > this.gameState.getPosition()) {
                                this.gameState.setPosition(this.gameState.getLimit());
                                this.assetsLoaded = true;
                            }
                        } else {
                            this.gameState.setCount(this.statsTable.getValue(0));
                            if (this.gameState.getCount() > this.gameState.getOffset()) {
                                this.gameState.setOffset(this.gameState.getCount());
                                this.assetsLoaded = true;
                            }
                        }

                        // Takes the tier from the settled level, so the next round uses the
                        // skipped or capped value.
                        this.difficulty = this.convertSpeed(this.statsTable.getValue(1));
                        this.actionCounter = 0;
                        this.commitLevelState();
                        if (this.redrawPending) {
                            // Once a cap is reached, the state chosen earlier is replaced by the
                            // mode's penalty state, 9 or 12.
                            this.nextState = this.penalty;
                        }
                    }

                    if (this.nextState == 2) {
                        this.drawLayer(null, 0x12d, 0, 0, 0,
                            this.originX, this.originY);
                    }

                    // States 9-13 are handed to setResult, and the screen itself returns 2.
                    if (this.nextState == 9 || this.nextState == 10 ||
                        this.nextState == 11 || this.nextState == 12 ||
                        this.nextState == 13) {
                        this.redrawBuffer();
                        this.setResult(this.nextState);
                        this.nextState = 2;
                    }

                    TextCache.releaseUnused();
                    rc = this.nextState;
                }

                // Input is polled only until the black band fills the screen.
                if (rc == 0 && halfUp <= this.screenHeight) {
                    if (this.listener.hasDoneFlag(25165824)) {
                        this.canvas.sendAction(3, 0);
                    }
                }
                break;
            }

            case 507:
                SoundPlayer.playClip(51);
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * 通关或创新纪录时提交成绩
     */
    private void commitLevelState() {
        // A new best (assetsLoaded) sends action 64 unless paused. Reaching a cap (redrawPending)
        // shows the result. Both can happen in one call.
        if (this.redrawPending && this.assetsLoaded) {
            if (!this.checkPaused()) {
                this.canvas.sendAction(64, 66, 2000);
            }
            this.renderResult();
        } else if (this.redrawPending) {
            this.renderResult();
        } else if (this.assetsLoaded && !this.checkPaused()) {
            this.canvas.sendAction(64, 66, 2000);
        }
    }

    /**
     * 截图界面的事件处理
     */
    private int onPauseEvent(Graphics g, int op, int param) {
        int rc = 0;

        switch (op) {
            case 509:
                // Stat 18 takes stat 2 in both branches. Action 2 is sent only when no cap was
                // reached.
                if (this.listener.hasDoneFlag(6292480)) {
                    if (this.redrawPending) {
                        rc = 10;
                    } else {
                        this.cachedImage = null;
                        this.drawLayer(null, 0x12d, 0, 0, 0, this.originX, this.originY);
                        this.setResult(3);
                        rc = 2;
                    }
                    this.statsTable.setValue(18, this.statsTable.getValue(2));
                    if (!this.redrawPending) {
                        this.canvas.sendAction(2, 0);
                    }
                }
                break;

            case 507:
                this.cachedImage = this.captureImage();
                this.canvas.sendAction(9, 0);
                break;

            case 506:
                ((GameCanvas) this.canvas).setScreen(-1);
                break;

            case 504:
                // 居中绘制截图
                if (this.cachedImage != null) {
                    int cx = ((GameCanvas) this.canvas).getCanvasWidth() >> 1;
                    int cy = ((GameCanvas) this.canvas).getCanvasHeight() >> 1;
                    g.drawImage(this.cachedImage, cx, cy, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * 打开界面的事件处理
     */
    private int onShowEvent(Graphics g, int op, int param, boolean flag) {
        int rc = 0;

        switch (op) {
            case 509:
                if (this.listener.hasDoneFlag(23069696)) {
                    this.canvas.sendAction(1, 0);
                }
                break;

            case 507:
                // Reuses a captured image if one exists, so opening twice captures only once.
                if (this.cachedImage == null) {
                    this.cachedImage = this.captureImage();
                }
                this.canvas.sendAction(9, flag ? 1 : 4);
                break;

            case 506:
                ((GameCanvas) this.canvas).setScreen(-1);
                break;

            case 504:
                // 居中绘制截图
                if (this.cachedImage != null) {
                    int cx2 = ((GameCanvas) this.canvas).getCanvasWidth() >> 1;
                    int cy2 = ((GameCanvas) this.canvas).getCanvasHeight() >> 1;
                    g.drawImage(this.cachedImage, cx2, cy2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            default:
                break;
        }
        return rc;
    }

    /**
     * 关闭界面的事件处理
     */
    private int onHideEvent(Graphics g, int op, int param, boolean flag) {
        int rc = 0;

        switch (op) {
            case 509:
                // Closes once param passes 4500.
                if (param > 4500) {
                    this.canvas.sendAction(1, 0);
                }
                break;

            case 507:
                this.canvas.sendAction(9, flag ? 2 : 3);
                break;

            case 506:
                // Drops the captured image when leaving this screen.
                this.cachedImage = null;
                ((GameCanvas) this.canvas).setScreen(-1);
                break;

            case 504:
                // 黑屏
                g.setColor(0x000000);
                g.fillRect(this.originX, 0, this.screenWidth, this.screenHeight);
                break;

            default:
                break;
        }
        return rc;
    }

    // ── 动作选择 ──────────────────────────────────────────────

    /**
     * 按与玩家的相对位置选择新动作
     * @return 新动作 ID（若不变则返回原 ID）
     */
    private int chooseAction(int i) {
        // Both distances are in whole pixels; the subtraction happens before the shift.
        int dx = this.carSprite.x - this.player.x >> 8;
        int dy = this.carSprite.y - this.player.y >> 8;

        if (this.chaseDisabled) {
            // 只转向面对玩家
            if (dy > -9 && dy < 8) {
                if (!this.carSprite.flipped) {
                    if (dx < 0) {
                        this.carSprite.flipped = true;
                    }
                } else if (dx > 0) {
                    this.carSprite.flipped = false;
                }
            }
            return this.carSprite.state;
        }

        // 11520 and 33536 are x = 45 px and 131 px. Outside that range the sprite keeps its
        // action.
        if (this.carSprite.x < 11520) return this.carSprite.state;
        if (this.carSprite.x > 33536) return this.carSprite.state;

        // After this, a positive dx means the player is on the side the sprite faces: left when
        // flipped, right otherwise.
        if (!this.carSprite.flipped) dx = -dx;

        // 玩家在下方
        if (dy > 17 && dy < 52 && dx > 21 && dx < 29) {
            this.bestTime = 830;
            this.carSprite.actionId = i;
            this.carSprite.actionFrame = 0;
            return 6;
        }

        // 玩家在上方（近）
        dy = -dy;
        if (dy > 17 && dy < 52 && dx > 21 && dx < 29) {
            // Required stat 0 for t2/t3: locked and not dirty 3/2; locked and dirty 2/1; unlocked
            // and not dirty 3/2; unlocked and dirty, none.
            boolean t2 = true;
            boolean t3 = true;
            if (this.gameState.isLocked()) {
                if (!this.gameState.isDirty()) {
                    if (this.statsTable.getValue(0) < 3) t2 = false;
                    if (this.statsTable.getValue(0) < 2) t3 = false;
                } else {
                    if (this.statsTable.getValue(0) < 2) t2 = false;
                    if (this.statsTable.getValue(0) < 1) t3 = false;
                }
            }
            if (!this.gameState.isLocked() && !this.gameState.isDirty()) {
                if (this.statsTable.getValue(0) < 3) t2 = false;
                if (this.statsTable.getValue(0) < 2) t3 = false;
            }
            // One random bit chooses 31 about half the time. Otherwise 41 is used if t3 allows it.
            if (t2 && (this.nextRandom() & 0x100) != 0) {
                this.carSprite.actionId = i;
                this.carSprite.actionFrame = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 31;
            } else if (t3) {
                this.carSprite.actionId = i;
                this.carSprite.actionFrame = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 41;
            }
        }

        // 玩家在上方（远）
        if (dy > 52 && dy < 87 && dx > 21 && dx < 29) {
            // Same modes as above, but t5 needs 7 (or 4 when locked and dirty).
            boolean t4 = true;
            boolean t5 = true;
            if (this.gameState.isLocked()) {
                if (!this.gameState.isDirty()) {
                    if (this.statsTable.getValue(0) < 3) t4 = false;
                    if (this.statsTable.getValue(0) < 7) t5 = false;
                } else {
                    if (this.statsTable.getValue(0) < 2) t4 = false;
                    if (this.statsTable.getValue(0) < 4) t5 = false;
                }
            }
            if (!this.gameState.isLocked() && !this.gameState.isDirty()) {
                if (this.statsTable.getValue(0) < 3) t4 = false;
                if (this.statsTable.getValue(0) < 7) t5 = false;
            }
            if (t4 && (this.nextRandom() & 0x100) != 0) {
                this.carSprite.actionId = i;
                this.carSprite.actionFrame = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 31;
            } else if (t5) {
                this.carSprite.actionId = i;
                this.carSprite.actionFrame = 0;
                this.carSprite.startX = this.carSprite.x;
                this.carSprite.startY = this.carSprite.y;
                return 32;
            }
        }

        return this.carSprite.state;
    }

    /**
     * 在身前生成一个飞行物
     */
    private void spawnChaser(int i, int x, int y, boolean flag) {
        if (this.chaseDisabled) return;
        // Spawns 8 px in front (left when flag is set) and 1706/256 px above.
        int offsetX = flag ? x - 2048 : x + 2048;
        this.addSprite(i, offsetX, y - 1706, 0, 0, flag ? 4 : 5);
        // 新精灵的碰撞框
        this.menuItems[this.spriteCount - 1].boxX = -20;
        this.menuItems[this.spriteCount - 1].boxY = -2;
        this.menuItems[this.spriteCount - 1].boxW = -8;
        this.menuItems[this.spriteCount - 1].boxH = 2;
    }

    /**
     * 玩家在同一高度且距离较远时发射飞行物
     */
    private int chooseTurnAction(int i) {
        int rc = this.carSprite.state;
        if (this.chaseDisabled) return rc;
        // Needs stat 0 of at least 6, or 4 when locked and dirty. Unlocked and dirty has no
        // minimum.
        if (this.gameState.isLocked()) {
            if (!this.gameState.isDirty()) {
                if (this.statsTable.getValue(0) < 6) return rc;
            } else {
                if (this.statsTable.getValue(0) < 4) return rc;
            }
        }
        if (!this.gameState.isLocked() && !this.gameState.isDirty()) {
            if (this.statsTable.getValue(0) < 6) return rc;
        }

        int dx = this.carSprite.x - this.player.x >> 8;
        int dy = this.carSprite.y - this.player.y >> 8;
        if (dx < 0) dx = -dx;
        // Fires only when the player is within -8..7 px vertically and more than half a screen
        // width away.
        if (dy > -9 && dy < 8 && dx > this.screenWidth >> 1) {
            this.carSprite.flipped = (this.carSprite.x > this.player.x);
            this.carSprite.startX = this.carSprite.x;
            this.carSprite.startY = this.carSprite.y;
            this.spawnChaser(i, this.carSprite.x, this.carSprite.y, this.carSprite.flipped);
            rc = 21;
        }
        return rc;
    }

    // ── 击中/倒地逻辑 ────────────────────────────────────────

    /**
     * 是否处于被击中动作（91-95）
     */
    private boolean isKnockedBack() {
        switch (this.carSprite.state) {
            case 91: case 92: case 93: case 94: case 95: return true;
            default: return false;
        }
    }

    /**
     * 开始被击中动作，方向取决于玩家所在一侧
     */
    private void startKnockback() {
        // An action already running is never restarted.
        if (this.isKnockedBack() || this.isDying()) return;

        if (this.player.x < this.carSprite.x) {
            this.carSprite.flipped = true;
            // screenWidth << 7 is half the screen width in 1/256 units. State 91 is used when the
            // sprite is in the screen half on its side away from the player; otherwise 92.
            if (this.carSprite.x > (this.screenWidth << 7)) {
                this.carSprite.state = 91;
            } else {
                this.carSprite.state = 92;
            }
        } else {
            this.carSprite.flipped = false;
            if (this.carSprite.x < (this.screenWidth << 7)) {
                this.carSprite.state = 91;
            } else {
                this.carSprite.state = 92;
            }
        }
        this.carSprite.actionId = -1;
        this.carSprite.actionFrame = 0;
        this.carSprite.startX = this.carSprite.x;
        // Lifts the sprite 16 px and records the lifted height as the start point.
        this.carSprite.startY = (this.carSprite.y -= 4096);
        this.carSprite.timer = 15;
        this.statsTable.increment(20);
        this.dashLocked = false;
    }

    /**
     * 是否处于倒地动作（81-82）
     */
    private boolean isDying() {
        switch (this.carSprite.state) {
            case 81: case 82: return true;
            default: return false;
        }
    }

    /**
     * 开始倒地动作
     */
    private void playCollisionSound() {
        // Has no effect during hit or fall actions; otherwise it starts fall state 81 and reverses
        // the facing.
        if (this.isKnockedBack() || this.isDying()) return;
        this.dropped = true;
        this.carSprite.actionId = -1;
        this.carSprite.actionFrame = 0;
        this.carSprite.startX = this.carSprite.x;
        this.carSprite.startY = this.carSprite.y;
        this.carSprite.timer = 10;
        // 反转朝向
        this.carSprite.flipped = !this.carSprite.flipped;
        this.carSprite.state = 81;
    }
}
