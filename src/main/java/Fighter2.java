/**
 * A fighter sprite whose moves are chosen through selectAttack, which records a direction and
 * hands a mode to changeState. changeState sets the per-mode step sizes, counters, shadow sprite
 * and animation, and keeps the old mode in prevMode, which selectAttack and applyDamage read
 * later. applyDamage scales hits by Game.screen.difficulty and sends a lethal hit to mode 15.
 * checkHits scans Game.screen.pickups near the camera, damages those this fighter touches and adds
 * score. update draws the inherited sprite and then an optional ally sprite at the same spot, and
 * chargeTo puts the fighter into mode 97 so that Sprite.moveTowardTarget can walk it to a point.
 */
public final class Fighter2 extends Sprite {
    /**
     * Drawn at this fighter's screen position on every update and released once its own animation
     * reports finished.
     */
    Sprite ally;
    /**
     * Set to 6 on entering mode 8 and to 10 after a hit that leaves health above 0.
     */
    int blinkTimer;

    boolean shaking;
    /**
     * Reset to 0 whenever modes 9, 10 or 13 to 15 are entered.
     */
    int strikeCount;

    /**
     * Counts entries into modes 9 and 10. The fourth such entry is turned into mode 15, and
     * entering modes 3 to 8 or 13 to 15 resets it.
     */
    private int retries;
    /**
     * Set to -1 whenever selectAttack reaches the follow-up branch, whether or not that branch is
     * blocked.
     */
    int pendingAction;
    /**
     * Set by checkHits when a pickup is struck, and cleared on entering modes 3 to 8.
     */
    boolean hurt;
    /**
     * Set by chargeTo when it starts a walk in mode 97.
     */
    boolean fleeing;

    /**
     * Passing animation 0 to Sprite loads this type's animation data and starts animation 0. Type
     * 4 gets a hit box 22 wide, every other type 20. rangeW and rangeH size the box that
     * collidesWith puts on the facing side.
     */
    public Fighter2(int type, int variant) {
        super(type, 0);
        this.health = this.maxHealth = 150;
        this.hitW = this.type == 4 ? 22 : 20;
        this.hitH = 12;
        this.rangeW = 30;
        this.rangeH = 12;
    }

    /**
     * A different action restarts through setActionState with mode 0, and repeating the current
     * action picks mode 1 or 2. setHold(0) leaves a running hold untouched and only turns a
     * negative hold count into 0.
     */
    public final void selectAttack(int attack) {
        this.setHold(0);
        if (this.action != attack) {
            this.setActionState(attack, 0);
        } else {
            // Stays false when there is no boss or its type is outside 30 to 33, so in those cases
            // the follow-up is allowed.
            boolean blocked = false;
            // The follow-up state 2 is only possible when the same key comes again at most 2 ticks
            // after its release and the previous mode was 1 or 2. Every other case restarts plain
            // mode 1.
            if (!Game.screen.isRepeatPress() || Game.screen.pressGap() > 2 || this.prevMode != 1 && this.prevMode != 2) {
                this.setActionState(attack, 1);
            } else {
                // the follow-up state needs the flag that belongs to the boss's type
                if (Game.screen.boss != null) {
                    switch (Game.screen.boss.type) {
                        case 30:
                            blocked = !Game.screen.flags[2];
                            break;
                        case 31:
                            blocked = !Game.screen.flags[4];
                            break;
                        case 32:
                            blocked = !Game.screen.flags[5];
                            break;
                        case 33:
                            blocked = !Game.screen.flags[7];
                    }
                }

                this.pendingAction = -1;
                if (blocked) {
                    this.setActionState(attack, 1);
                } else {
                    this.setActionState(attack, 2);
                }
            }
        }
    }

    /**
     * Actions 0 and 2 are vertical and only update verticalFacing. Any other value sets both
     * horizontalFacing and facing, matching the 1 and 3 codes that compareX returns. The facing
     * changes even when changeState then returns early because the mode is unchanged.
     */
    public final void setActionState(int action, int newMode) {
        this.action = action;
        switch (this.action) {
            case 0:
            case 2:
                this.verticalFacing = this.action;
                break;
            default:
                this.horizontalFacing = this.facing = this.action;
        }

        this.changeState(newMode);
    }

    /**
     * Asking for the current mode returns at once, so timers and counters are not reset by a
     * repeat request. target is the animation index: modes 13 to 15 and 17 share animation 13,
     * mode 16 uses animation 1, and every other mode uses its own number. Mode 99 keeps the
     * current animation.
     */
    public final void changeState(int newMode) {
        int target = 0;
        if (newMode == this.mode) return;

        // The old shadow is dropped on every real mode change. Only modes 9 and 10 attach a new
        // one.
        if (this.shadow != null) this.shadow = null;

        switch (newMode) {
            case 13:
            case 14:
            case 15:
                this.retries = 0;
                this.strikeCount = 0;
                target = 13;
                this.phase = 0;
                this.waitTimer = 2;
                // Faces the other way from the fighter: facing 1 gives dirSign 3 and facing 3
                // gives dirSign 1, which are the left and right codes of moveInDirection.
                this.dirSign = 4 - this.facing;
                break;
            case 16:
                target = 1;
                break;
            case 17:
                // Needs a non-null boss. The fighter turns to face the reverse of the boss's
                // facing.
                this.facing = this.horizontalFacing = 4 - Game.screen.boss.facing;
                this.groundY = this.y;
                target = 13;
                break;
            default:
                target = newMode;
        }

        // Modes 1 and 2 move twice as far in x as in y: 6 and 3 for mode 1, 10 and 5 for mode 2.
        if (newMode == 1) {
            this.speed = this.stepX = 6;
            this.stepY = 3;
        } else if (newMode == 2) {
            this.speed = this.stepY = this.stepX = 10;
            this.stepY = 5;
        } else if (newMode == 7) {
            this.stepX = 2;
            // In mode 7, type 5 does not move sideways at all.
            if (this.type == 5) {
                this.stepX = 0;
            }
        } else if (newMode == 8) {
            this.blinkTimer = 6;
            this.stepY = this.stepX = 12;
            this.stepY = 6;
        } else {
            if (newMode == 9 || newMode == 10) {
                ++this.retries;
                // The recursive call runs the whole mode-15 path, including prevMode and the
                // animation, so this call must return to avoid overwriting it.
                if (this.retries >= 4) {
                    this.changeState(15);
                    return;
                }

                this.strikeCount = 0;
                if (this.shadow != null) {
                    if (this.shadow.animId != 2) {
                        this.shadow = null;
                        System.gc();
                    } else {
                        this.shadow.frameIndex = 0;
                    }
                }

                if (this.shadow == null) {
                    this.shadow = new Sprite(34, 2);
                }

                // Places the shadow's anchor 38 pixels above the fighter, where Sprite.update
                // draws the shadow.
                this.homeX = this.x;
                this.homeY = this.y - 38;
            }

            // Every other mode starts with zero steps. Mode 16 then gets the same 6 and 3 as mode
            // 1.
            this.stepX = this.stepY = 0;
            if (newMode == 16) {
                this.stepY = 3;
                this.stepX = 6;
            }

            if (newMode >= 3 && newMode <= 8) {
                this.retries = 0;
                this.hurt = false;
                this.groundY = this.y;
            }

            // Sprite.update skips drawing while deathTimer is odd, so this count drives the
            // flicker.
            if (newMode == 11) {
                this.deathTimer = 24;
            }
        }

        // prevMode is written before mode changes, because selectAttack's combo check and
        // applyDamage's guard compare against it.
        this.prevMode = this.mode;
        this.nextMode = -1;
        this.mode = newMode;
        if (newMode != 99) {
            this.setAnimation(target);
        }
    }

    /**
     * The ally is drawn after the base sprite, so it appears on top. Each render call also
     * advances the ally's animation.
     */
    public final void update() {
        super.update();
        if (this.ally != null) {
            this.ally.render(this.x - Game.screen.camera.x, this.y - Game.screen.camera.y);
            if (this.ally.finished) {
                this.ally = null;
            }
        }

    }

    /**
     * A heal is capped at maxHealth and always reports true. In mode 11 damage is refused and
     * false is returned, and every other hit returns true.
     */
    public final boolean applyDamage(int amount, boolean heal) {
        if (heal) {
            this.health = Math.min(this.maxHealth, this.health + amount);
            return true;
        } else if (this.mode == 11) {
            return false;
        } else {
            // extra damage per difficulty step: a fifth of the hit, rounded up, at least 1
            // extra = ceil(2 * amount / 10), minimum 1. Examples: 60 gives 12, 7 gives 2, 3 gives
            // 1. At difficulty 3 a hit of 60 becomes 60 + 2 * 12 = 84. Difficulty 1 adds nothing.
            int extra = (amount << 1) / 10;
            if (extra > 0) {
                if ((amount << 1) % 10 != 0) {
                    ++extra;
                }
            } else {
                extra = 1;
            }

            // At difficulty 2 the extra is added once, and at difficulty 1 it is multiplied by 0.
            amount += (Game.screen.difficulty - 1) * extra;
            this.health = Math.max(0, this.health - amount);
            if (this.health == 0) {
                // While the boss is at 0, this fighter is held at 1 health.
                if (Game.screen.boss != null && Game.screen.boss.health == 0) {
                    this.health = 1;
                }

                // Mode 15 is entered only when neither the current nor the previous mode is 13 or
                // 14, and health was not held at 1 above.
                if (this.prevMode != 14 && this.prevMode != 13 && this.mode != 14 && this.mode != 13 && this.health == 0) {
                    this.changeState(15);
                }
            } else {
                // A hit that leaves health above 0 starts the blink count and sets shaking.
                this.blinkTimer = 10;
                this.shaking = true;
            }

            return true;
        }
    }

    /**
     * The target y is always 120 and the speed always 6, whatever destY and pace are. The mode is
     * written directly instead of through changeState, so prevMode and the shadow stay as they
     * were. The call does nothing while already in mode 97 or when the fighter already stands at
     * destX, 120.
     */
    final void chargeTo(int destX, int destY, int pace) {
        if (this.mode != 97 && (this.x != destX || this.y != 120)) {
            this.targetX = destX;
            this.fleeing = true;
            this.targetY = 120;
            this.mode = 97;
            this.speed = 6;
            this.setAnimation(1);
        }

    }

    /**
     * Only pickups within 64 pixels beyond either camera edge are looked at, and type 42 is always
     * passed over. Several pickups can be hit in a single call.
     */
    final void checkHits() {
        for (int index = 0; index < Game.screen.pickups.length; ++index) {
            if (Game.screen.pickups[index] != null && Game.screen.pickups[index].x >= Game.screen.camera.x - 64 && Game.screen.pickups[index].x <= Game.screen.camera.x + Game.screen.camera.width + 64 && Game.screen.pickups[index].type != 42) {
                // Pickups in mode 99 are removed from the array here, so a scan also clears out
                // pickups that have ended.
                if (Game.screen.pickups[index].mode == 99) {
                    Game.screen.pickups[index] = null;
                } else if (Game.screen.pickups[index].mode == 0 && Game.screen.pickups[index].type != 43 && this.collidesWith(Game.screen.pickups[index], false)) {
                    this.stepY = this.stepX = 0;
                    Game.screen.score += 5L;
                    this.hurt = true;
                    // Modes 7 and 8 hit lighter: 40 or 35 against 60 or 50, depending on
                    // side.
                    int damage = this.mode == 7 || this.mode == 8 ? (Game.screen.side == 0 ? 40 : 35) : (Game.screen.side == 0 ? 60 : 50);
                    Game.screen.pickups[index].takeDamage(damage, false);
                    // Pauses this fighter's animation for 3 hold ticks, unless a hold is already
                    // running.
                    this.setHold(3);
                    if (Game.screen.pickups[index].type != 42) {
                        // An existing shadow is kept only if it already plays animation 2. Its
                        // anchor is then set 20 pixels above the pickup.
                        if (Game.screen.pickups[index].shadow != null && Game.screen.pickups[index].shadow.animId != 2) {
                            Game.screen.pickups[index].shadow = null;
                            System.gc();
                        }

                        if (Game.screen.pickups[index].shadow == null) {
                            Game.screen.pickups[index].shadow = new Sprite(34, 2);
                        }

                        Game.screen.pickups[index].homeX = Game.screen.pickups[index].x;
                        Game.screen.pickups[index].homeY = Game.screen.pickups[index].y - 20;
                    }
                }
            }
        }

    }
}
