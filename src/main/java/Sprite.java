/**
 * The base for animated game objects. setType fetches a type's Animations from Game, loading them
 * on first use, and setAnimation starts a sequence. Each render call draws the current frame's
 * parts and also advances the frame timer, so animation speed follows how often render is called.
 * update draws the sprite, its shadow at homeX and homeY, and a marker for some types. Movement
 * helpers keep x within minX and maxX. The mode field drives behaviour: moveTowardTarget runs only
 * in mode 97 and sets 98 on arrival, updateWindup runs only in mode 13, and updateDash steps
 * through phase with phaseTime as the arc clock.
 */
public class Sprite {
    private int spriteId;
    Animations animation = null;
    private int frameId;
    int animId;
    int frameIndex;
    private int frameCount;
    /**
     * Number of render calls the current frame lasts. frameTick counts up to it.
     */
    private byte frameTicks;
    private byte frameTick;
    int x;
    int y;
    int targetX;
    int targetY;
    int stepX;
    int stepY;
    int speed = 10;
    int health;
    int maxHealth;
    int action;
    int verticalFacing;
    int horizontalFacing;
    int facing;
    boolean finished;
    boolean paused;
    private boolean loops;
    boolean mirrored;
    boolean visible;
    /**
     * Each frame table holds 4 shorts per entry, and these counts are the table length divided by
     * 4.
     */
    private short commandCount;
    private short hitboxCount;
    private short specialCount;
    private short[] commands;
    int pivotX;
    int pivotY;
    private short[] hitboxes;
    private int hitboxOffset;
    private short[] specials;
    private int specialOffset;
    int type;
    int mode;
    int prevMode;
    int nextMode;
    int shakeStep;
    /**
     * Offsets applied one per shake call while shakeStep is 0 to 4. A full run moves x by a net 2
     * pixels.
     */
    private int[] shakeOffsets;
    int bodyWidth;
    int bodyHeight;
    int originX;
    int originY;
    Sprite shadow;
    boolean heldInAir;
    int groundY;
    int waitTimer;
    int phase;
    int phaseTime;
    int dirSign;
    int deathTimer;
    int homeX;
    int homeY;
    int hitW;
    int hitH;
    int attackW;
    int attackH;
    int rangeW;
    int rangeH;
    int minX;
    int maxX;
    int groundOffset;
    /**
     * Remaining hold ticks. While it is above 0 the animation is paused, and a negative value
     * never counts down in tickHold.
     */
    private int holdTicks;

    /**
     * shakeStep -1 means no shake is running.
     */
    public Sprite() {
        this.finished = this.paused = false;
        this.loops = true;
        this.mirrored = false;
        this.visible = true;
        this.shakeStep = -1;
        this.shakeOffsets = new int[]{3, -1, -1, -1, 2};
        this.bodyWidth = 30;
        this.bodyHeight = 18;
    }

    public Sprite(int spriteType, int anim) {
        this();
        this.setType(spriteType, anim);
    }

    /**
     * The data for a type is loaded only the first time that type is seen. A negative type or
     * animation only stores the type and leaves the current animation alone.
     */
    final void setType(int spriteType, int anim) {
        if (spriteType >= 0 && Game.animations[spriteType] == null) {
            Game.loadAnimation(spriteType);
        }

        this.type = spriteType;
        if (spriteType >= 0 && anim >= 0) {
            this.spriteId = spriteType;
            this.animation = Game.animations[this.spriteId];
            this.setAnimation(anim);
        }
    }

    /**
     * A negative animation clears the frame, and render then draws nothing. Otherwise the sequence
     * starts at frame 0 with that frame's duration and data.
     */
    final void setAnimation(int anim) {
        this.finished = false;
        if (anim < 0) {
            this.animId = -1;
            this.frameCount = 0;
            this.frameIndex = -1;
            this.frameId = -1;
            this.clearFrameData();
            this.frameTick = this.frameTicks = 1;
        } else {
            this.animId = anim;
            this.frameCount = this.animation.sequences[this.animId].length;
            this.frameIndex = 0;
            this.frameId = this.animation.frameAt(this.animId, this.frameIndex);
            this.frameTicks = (byte)this.animation.durationAt(this.animId, this.frameIndex);
            this.loadFrameData(this.frameId, 0);
        }
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void setPaused(int flag) {
        this.paused = flag != 0;
    }

    private void clearFrameData() {
        this.commands = null;
        this.hitboxes = null;
        this.specials = null;
        this.specialCount = this.hitboxCount = this.commandCount = 0;
    }

    /**
     * frameCommands, frameHitboxes and frameSpecials are indexed by frame id. For example, 12
     * shorts make 3 entries. The pivot and the two offsets come from the third and fourth shorts
     * of each table's first entry, and fall back to 0 when the table is empty.
     */
    private void loadFrameData(int frame, int variant) {
        if (frame < 0) {
            this.clearFrameData();
        } else {
            this.commands = this.animation.frameCommands[frame];
            this.commandCount = (short)(this.commands.length / 4);
            this.hitboxes = this.animation.frameHitboxes[frame];
            this.hitboxCount = (short)(this.hitboxes.length / 4);
            this.specials = this.animation.frameSpecials[frame];
            this.specialCount = (short)(this.specials.length / 4);
            this.pivotX = this.pivotY = 0;
            if (this.commandCount > 0) {
                this.pivotX = this.commands[2];
                this.pivotY = this.commands[3];
            }

            this.hitboxOffset = 0;
            if (this.hitboxCount > 0) {
                this.hitboxOffset = this.hitboxes[2];
            }

            this.specialOffset = 0;
            if (this.specialCount > 0) {
                this.specialOffset = this.specials[2];
            }

        }
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Any exception while drawing is caught and ignored, so a failure here only skips the rest of
     * this draw.
     */
    public void update() {
        try {
            if (this.deathTimer % 2 == 0) {
                this.render(this.x - Game.screen.camera.x, this.y - Game.screen.camera.y);
            }

            if (this.shadow != null) {
                // Types below 25 mirror their shadow along with the sprite, and higher types
                // mirror it the opposite way.
                if (this.type < 25) {
                    this.shadow.mirrored = this.mirrored;
                } else {
                    this.shadow.mirrored = !this.mirrored;
                }

                this.shadow.render(this.homeX - Game.screen.camera.x, this.homeY - Game.screen.camera.y);
                // Type 30 in mode 12 past phase 2 draws its shadow a second time, flipped.
                if (this.type == 30 && this.mode == 12 && this.phase > 2) {
                    this.shadow.mirrored = !this.shadow.mirrored;
                    this.shadow.render(this.homeX - Game.screen.camera.x, this.homeY - Game.screen.camera.y);
                }
            }

            // blinking arrow marker above the sprite
            if (this.type >= 36 && this.type <= 45 && this.type != 41 && this.type != 43 && this.health == this.maxHealth && Game.time % 10L > 5L) {
                int markerX = this.x - Game.screen.camera.x;
                int markerY = this.y - this.bodyHeight;
                GameScreen.drawGraphics.setClip(0, 0, Game.screen.camera.width, Game.screen.camera.height);
                // setColor takes an 0xRRGGBB value, so the marker is filled red and outlined in
                // white. The triangle's tip sits at bodyHeight above y, and the 10 by 10 box rises
                // above the triangle's base.
                GameScreen.drawGraphics.setColor(16711680);
                GameScreen.drawGraphics.fillRect(markerX - 5, markerY - 20, 10, 10);
                GameScreen.drawGraphics.fillTriangle(markerX, markerY, markerX - 10, markerY - 10, markerX + 10, markerY - 10);
                GameScreen.drawGraphics.setColor(16777215);
                GameScreen.drawGraphics.drawLine(markerX - 5, markerY - 20, markerX - 5, markerY - 10);
                GameScreen.drawGraphics.drawLine(markerX + 5, markerY - 20, markerX + 5, markerY - 10);
                GameScreen.drawGraphics.drawLine(markerX, markerY, markerX - 10, markerY - 10);
                GameScreen.drawGraphics.drawLine(markerX, markerY, markerX + 10, markerY - 10);
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Drawing and animation are tied together: every call that is not paused moves the frame timer
     * one step, so a sprite rendered twice in a tick animates twice as fast.
     */
    public final void render(int screenX, int screenY) {
        try {
            if (this.frameId < 0) return;

            if (this.visible) {
                Animations anim = this.animation;
                boolean flip = this.mirrored;
                short[] parts = anim.frames[this.frameId];

                // each part: piece index, offset x, offset y, draw flags
                for (int index = 0; index < parts.length; index += 4) {
                    int piece = parts[index] & 0xFFFF;
                    short offsetX = parts[index + 1];
                    short offsetY = parts[index + 2];
                    short drawFlags = parts[index + 3];
                    // Each piece has 5 unsigned entries in pieceTable: the image index followed by
                    // four values passed on to Game.drawPiece.
                    int image = anim.pieceTable[piece * 5] & 0xFFFF;
                    Game.drawPiece(screenX, screenY, offsetX, offsetY, anim.pieceTable[piece * 5 + 1] & 0xFFFF, anim.pieceTable[piece * 5 + 2] & 0xFFFF, anim.pieceTable[piece * 5 + 3] & 0xFFFF, anim.pieceTable[piece * 5 + 4] & 0xFFFF, drawFlags, image, flip);
                }
            }

            if (!this.paused) {
                if (this.frameIndex >= 0 && this.frameId >= 0) {
                    // With a duration of 3, the timer goes from 1 to 2 to 3, and the third call
                    // moves on, so each frame lasts frameTicks calls.
                    if (this.frameTick >= this.frameTicks) {
                        ++this.frameIndex;
                        this.frameTick = 1;
                    } else {
                        ++this.frameTick;
                    }

                    // Past the last frame the index stays on that frame and finished is set. The
                    // sequence does not loop by itself; restartLoop has to be called.
                    if (this.frameIndex >= this.frameCount) {
                        --this.frameIndex;
                        this.finished = true;
                    }

                    this.frameId = this.animation.frameAt(this.animId, this.frameIndex);
                    this.frameTicks = (byte)this.animation.durationAt(this.animId, this.frameIndex);
                    this.loadFrameData(this.frameId, 0);
                } else {
                    this.frameCount = 0;
                    this.frameIndex = -1;
                    this.frameId = -1;
                    this.finished = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Works only in mode 97. Reaching the target exactly switches to mode 98 and returns true
     * once.
     */
    public final boolean moveTowardTarget() {
        if (this.mode != 97) {
            return false;
        } else if (this.x == this.targetX && this.y == this.targetY) {
            this.mode = 98;
            return true;
        } else {
            Game.computeStep(this.x, this.y, this.targetX, this.targetY, this.speed);
            // Game.computeStep leaves 16.16 fixed-point deltas in Game.deltaX and Game.deltaY. The
            // position is shifted up, the delta added, and the sum shifted back down, which floors
            // away the fraction.
            this.x = (this.x << 16) + Game.deltaX >> 16;
            this.y = (this.y << 16) + Game.deltaY >> 16;
            return false;
        }
    }

    /**
     * A negative index asks Game.random to pick a frame. An index past the end is held at the last
     * frame and marks the animation finished. The return value is the frame id now showing.
     */
    final int setFrameIndex(int index) {
        if (index < 0) {
            index = Game.random(this.frameCount);
        }

        this.frameIndex = index;
        if (this.frameIndex >= this.frameCount) {
            this.frameIndex = this.frameCount - 1;
            this.finished = true;
        }

        this.frameId = this.animation.frameAt(this.animId, this.frameIndex);
        this.frameTicks = (byte)this.animation.durationAt(this.animId, this.frameIndex);
        this.loadFrameData(this.frameId, 0);
        return this.frameId;
    }

    /**
     * Rewinds only an animation that has finished and is allowed to loop.
     */
    public final void restartLoop() {
        if (this.finished && this.loops) {
            this.frameIndex = 0;
            this.frameId = this.animation.frameAt(this.animId, this.frameIndex);
            this.finished = false;
        }

    }

    /**
     * Direction 1 moves x 6 pixels left and any other value moves it 6 right, clamped to minX and
     * maxX.
     */
    final void nudgeX(int direction, int ignored) {
        this.x = Math.max(this.minX, Math.min(this.maxX, this.x + (direction == 1 ? -6 : 6)));
    }

    /**
     * Returns a moveInDirection code pointing toward otherX: 1 (left) when this sprite is to the
     * right of it, 3 when to the left, and the current horizontalFacing when level with it.
     * compareY below does the same with 0 (up), 2 (down) and verticalFacing.
     */
    final int compareX(int otherX) {
        if (this.x > otherX) {
            return 1;
        } else {
            return this.x < otherX ? 3 : this.horizontalFacing;
        }
    }

    final int compareY(int otherY) {
        if (this.y > otherY) {
            return 0;
        } else {
            return this.y < otherY ? 2 : this.verticalFacing;
        }
    }

    /**
     * Forward adds the offset and otherwise subtracts it. The result is kept at least 5 pixels
     * inside minX and maxX.
     */
    final void shake(boolean forward) {
        if (this.shakeStep >= 0 && this.shakeStep <= this.shakeOffsets.length - 1) {
            this.x += forward ? this.shakeOffsets[this.shakeStep] : -this.shakeOffsets[this.shakeStep];
            this.x = Math.max(this.x, this.minX + 5);
            this.x = Math.min(this.x, this.maxX - 5);
            ++this.shakeStep;
        }

    }

    /**
     * Direction codes are 0 up, 1 left, 2 down and 3 right; any other value does not move. When
     * useLimit is set, limit replaces the bound on the moving side. Types 30 to 33 move within the
     * last two screen widths of the stage, and the saved bounds are restored afterwards.
     */
    final void moveInDirection(int direction, int dx, int dy, boolean useLimit, int limit) {
        int savedMinX = this.minX;
        int savedMaxX = this.maxX;
        if (this.type >= 30 && this.type <= 33) {
            this.minX = Game.screen.levelWidths[Game.stage] - 2 * Game.screen.camera.width;
            this.maxX = Game.screen.levelWidths[Game.stage];
        }

        switch(direction) {
            case 0:
                // Moving up stops at limit, or at 176 - groundOffset + bodyHeight / 2. y is never
                // allowed past 176.
                this.y = Math.max(useLimit ? limit : 176 - this.groundOffset + this.bodyHeight / 2, this.y - dy);
                if (this.y > 176) {
                    this.y = 176;
                }
                break;
            case 1:
                this.x = Math.max(useLimit ? limit : this.minX, Math.min(this.maxX, this.x - dx));
                break;
            case 2:
                this.y = Math.min(useLimit ? limit : 176, this.y + dy);
                break;
            case 3:
                this.x = Math.max(this.minX, Math.min(useLimit ? limit : this.maxX, this.x + dx));
        }

        this.minX = savedMinX;
        this.maxX = savedMaxX;
    }

    /**
     * Runs only in mode 13, which changeState enters with phase 0 and waitTimer 2. The fighter
     * waits on frame 0, slides 40 pixels a tick toward an edge, settles, hops back, then holds
     * frame 2 in phase 4 until some other code changes the mode or phase.
     */
    public final void updateWindup() {
        if (this.mode == 13) {
            if (this.waitTimer != 0) {
                this.waitTimer = Math.max(0, this.waitTimer - 1);
            }

            switch (this.phase) {
                case 0:
                    this.setFrameIndex(0);
                    if (this.waitTimer == 0) {
                        this.setFrameIndex(3);
                        this.groundY = this.originY;
                        if (this.prevMode < 11) {
                            // The lift happens only when coming from modes below 11, and type 5
                            // rises 30 pixels in total.
                            this.y -= 10;
                            if (this.type == 5) this.y -= 20;
                        }

                        this.phaseTime = 0;
                        ++this.phase;
                    }
                    return;
                case 1:
                    this.setFrameIndex(3);
                    this.moveInDirection(this.dirSign, 40, 0, false, -1);
                    // Keeps x at least 35 pixels inside the bounds, so the edge test below can use
                    // equality.
                    this.x = Math.max(this.minX + 35, Math.min(this.maxX - 35, this.x));
                    // Reaching either edge margin sets the main movement flags and a 2-tick
                    // shakeTimer.
                    if (this.x == this.minX + 35 || this.x == this.maxX - 35) {
                        Game.screen.shakeX = true;
                        Game.screen.shakeY = false;
                        Game.screen.shakeTimer = 2;
                        this.setFrameIndex(1);
                        ++this.phase;
                        this.phaseTime = 0;
                    }
                    return;
                case 2:
                    if (this.y != this.groundY) {
                        this.y = Math.min(this.groundY - (28 * this.phaseTime - this.phaseTime * this.phaseTime * 6 / 2), this.groundY);
                        this.moveInDirection(4 - this.dirSign, 1, 0, false, -1);
                    } else {
                        this.waitTimer = 1;
                        this.phaseTime = 0;
                        ++this.phase;
                    }
                    return;
                case 3:
                    this.setFrameIndex(1);
                    this.moveInDirection(4 - this.dirSign, 3, 0, false, -1);
                    // Hop arc y = groundY - (15t - 3t²). For example, t = 1 lifts 12 pixels and t
                    // = 5 gives 75 - 75 = 0, which lands and ends the phase.
                    this.y = Math.min(this.groundY - (15 * this.phaseTime - this.phaseTime * this.phaseTime * 6 / 2), this.groundY);
                    if (this.phaseTime > 0 && this.y == this.groundY) {
                        this.waitTimer = 4 + Game.randomRange(0, 5);
                        this.phaseTime = 0;
                        ++this.phase;
                    }

                    ++this.phaseTime;
                    return;
                case 4:
                    this.setFrameIndex(2);
                    return;
                default:
            }
        }
    }

    /**
     * A general arc routine that uses waitTimer, phase and phaseTime the same way updateWindup
     * does. Height is rate·t - t²·accel/2. For example, rateA 20 and accel 4 peak at t = 5, 50
     * pixels up, and land at t = 10. Reaching either 35-pixel margin flips dirSign between 1 and
     * 3, so the sprite bounces back.
     */
    final void updateDash(int stepA, int rateA, int accel, int stepB, int rateB) {
        if (this.waitTimer != 0) this.waitTimer = Math.max(0, this.waitTimer - 1);

        switch (this.phase) {
            case 0:
                this.setFrameIndex(0);
                if (this.waitTimer == 0) {
                    // Coming from a mode below 13 or from mode 16 takes the current y as the
                    // ground. Coming from mode 14 does so only when groundY is still 0.
                    if (this.prevMode < 13 || this.prevMode == 16) this.groundY = this.y;
                    else if (this.prevMode == 14 && this.groundY == 0) this.groundY = this.y;

                    this.phaseTime = 0;
                    ++this.phase;
                }
                return;
            case 1:
                if (this.phaseTime > 1) this.setFrameIndex(1);
                else this.setFrameIndex(0);
                this.x = Math.max(this.minX + 35, Math.min(this.maxX - 35, this.x + (this.dirSign == 1 ? -stepA : stepA)));
                if (this.x == this.minX + 35 || this.x == this.maxX - 35) {
                    this.dirSign = 4 - this.dirSign;
                }
                this.y = Math.min(this.groundY - (rateA * this.phaseTime - this.phaseTime * this.phaseTime * accel / 2), this.groundY);
                if (this.phaseTime > 0 && this.y == this.groundY) {
                    this.waitTimer = 1;
                    this.phaseTime = 0;
                    ++this.phase;
                }
                ++this.phaseTime;
                return;
            case 2:
                this.setFrameIndex(2);
                if (this.waitTimer == 0) {
                    // The second hop starts from wherever the first one landed.
                    this.groundY = this.y;
                    this.phaseTime = 0;
                    ++this.phase;
                }
                return;
            case 3:
                this.setFrameIndex(1);
                this.x = Math.max(this.minX + 35, Math.min(this.maxX - 35, this.x + (this.dirSign == 1 ? -stepB : stepB)));
                if (this.x == this.minX + 35 || this.x == this.maxX - 35) {
                    this.dirSign = 4 - this.dirSign;
                }
                this.y = Math.min(this.groundY - (rateB * this.phaseTime - this.phaseTime * this.phaseTime * accel / 2), this.groundY);
                if (this.phaseTime > 0 && this.y == this.groundY) {
                    this.waitTimer = 4 + Game.randomRange(0, 5);
                    this.phaseTime = 0;
                    ++this.phase;
                }
                ++this.phaseTime;
                return;
            case 4:
                this.setFrameIndex(2);
                return;
            default:
        }
    }

    final int getHoldTicks() {
        return this.holdTicks;
    }

    /**
     * Each call counts down one tick and unpauses the animation when the count reaches 0.
     */
    final void tickHold() {
        if (this.holdTicks < 0) return;
        this.holdTicks = Math.max(0, this.holdTicks - 1);
        if (this.holdTicks == 0) this.setPaused(0);
    }

    /**
     * A running hold cannot be extended or replaced. A positive count pauses the animation.
     */
    final void setHold(int ticks) {
        if (this.holdTicks > 0) return;
        this.holdTicks = ticks;
        if (this.holdTicks > 0) this.setPaused(1);
    }

    /**
     * Some targets never collide: types 4 and 5 above mode 8 except in mode 17, types 30 to 33 in
     * modes 3 to 8, and type 42 always. With useAttackBox, this sprite's range box sits 3·rangeH
     * above y on its facing side, tested against the other's attack box above its y. Otherwise the
     * other's hit box, centred on it, is tested against the range box centred on y. For example,
     * rangeW 30 and rangeH 12 facing 3 at (100, 150) cover x 100 to 130 and y 144 to 156.
     */
    final boolean collidesWith(Sprite other, boolean useAttackBox) {
        if (other.type == 4 || other.type == 5) {
            if (other.mode > 8 && other.mode != 17) return false;
        } else if (other.type >= 30 && other.type <= 33 && other.type != 27) {
            if (other.mode >= 3 && other.mode <= 8) return false;
        } else if (other.type == 42) return false;

        if (useAttackBox) {
            switch (this.facing) {
                case 1:
                    switch (other.facing) {
                        case 1:
                            return Game.intersects(this.x - this.rangeW, this.y - this.rangeH * 3, this.rangeW, this.rangeH, other.x, other.y - other.attackH, other.attackW, other.attackH);
                        default:
                            return Game.intersects(this.x - this.rangeW, this.y - this.rangeH * 3, this.rangeW, this.rangeH, other.x - other.attackW, other.y - other.attackH, other.attackW, other.attackH);
                    }
                default:
                    switch (other.facing) {
                        case 1:
                            return Game.intersects(this.x, this.y - this.rangeH * 3, this.rangeW, this.rangeH, other.x, other.y - other.attackH, other.attackW, other.attackH);
                        default:
                            return Game.intersects(this.x, this.y - this.rangeH * 3, this.rangeW, this.rangeH, other.x - other.attackW, other.y - other.attackH, other.attackW, other.attackH);
                    }
            }
        } else {
            switch (this.facing) {
                case 1:
                    return Game.intersects(other.x - other.hitW / 2, other.y - other.hitH / 2, other.hitW, other.hitH, this.x - this.rangeW, this.y - this.rangeH / 2, this.rangeW, this.rangeH);
                default:
                    return Game.intersects(other.x - other.hitW / 2, other.y - other.hitH / 2, other.hitW, other.hitH, this.x, this.y - this.rangeH / 2, this.rangeW, this.rangeH);
            }
        }
    }

    /**
     * Moves y one pixel per call toward the other sprite's y, and stays put once they are equal.
     */
    final void approachY(Sprite other) {
        if (this.y > other.y) {
            this.y--;
        } else if (this.y < other.y) this.y++;
    }

}
