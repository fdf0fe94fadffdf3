/**
 * Runs one enemy or pickup. configure loads per-type stats, and setState switches modes and runs
 * each mode's setup. updateBehaviour runs every tick: it counts down timers, acts on the current
 * mode, and ends the mode when its animation finishes. Mode 9999 is the decision point. It rolls
 * Game.random(100) against bands that depend on type and difficulty, then starts an attack, idles
 * in mode 0 for idleTicks ticks, or fills waypoints through planApproach, planVerticalMove or
 * planRoute and walks them in mode 1. Attacks change GameScreen.hero directly and share
 * Game.screen fields such as boss, dropOnField, score and frameDelay. The death countdown can turn
 * this object into a type 42 pickup, which updateAi, a second per-tick routine driven through
 * resetState, times out or hands to the hero.
 */
public final class Fighter extends Sprite
{
    /**
     * Damage dealt by the attacks that read this.power: types 25 to 29, the type 27 line attack,
     * and type 30's area hit at power << 1, which is 20 with its power of 10. On a type 42 pickup
     * it is the amount passed to hero.applyDamage, with the second argument true, when the pickup
     * is collected.
     */
    private int power;
    /**
     * Score added when setState(11) runs, from 100 for type 25 up to 5000 for type 33. A type 42
     * pickup adds its own reward to the score instead of healing when the hero is already at full
     * health.
     */
    private int reward;
    /**
     * Shared countdown. updateBehaviour lowers it by one per tick, never below 0, before acting on
     * the mode, so any value stored here is read one lower on the next tick. Attacks reuse it for
     * wind-up frames, jump speeds and dash ends, and pickups use it as their lifetime of 120.
     */
    private int timer;
    /**
     * Ticks left to publish this fighter's health to the screen, set to 36 after a hit. It passes
     * through -1 for one tick so that the following tick clears the published values before it
     * settles at 0.
     */
    private int healthBarTicks;
    /**
     * Reset to 4 for bosses 30 to 33 and to 8 for types 25 to 29 on every accepted state change.
     * It goes up by one on each tick the fighter passes through mode 0.
     */
    private int waitCounter;
    /**
     * Becomes true the first time the decision state plans an action, and is never cleared. Mode 0
     * reads it.
     */
    private boolean alerted;
    /**
     * Hero position captured when planRoute starts, so all four waypoints are laid around one
     * fixed point even if the hero moves during the walk.
     */
    private int targetX2;
    private int targetY2;
    /**
     * Tier of the pickup this body turns into. updateAi converts a finished body only when the
     * tier is 0 or more. configure turns a negative constructor level positive for types 25 to 33
     * and gives them 10 health.
     */
    private int level;
    /**
     * Limits most attacks to one hit on the hero per swing. It is set on contact and cleared in
     * mode 0, or when a jump attack lands.
     */
    private boolean hasHit;
    /**
     * Index of the waypoint pair mode 1 is walking toward, from 0 to 3. Pair n is stored at
     * waypoints[2n] and waypoints[2n + 1], and setState(1) resets the index to 0.
     */
    private int step;
    private int retreatCounter;
    /**
     * Stage 9 only: the x where the mode 16 entrance walk stops. minY is the y the walk must reach
     * first.
     */
    private int anchorX;
    private int minY;
    /**
     * Signs written by planRoute. dirX is 1 when this fighter is at larger x than the hero, -1 at
     * smaller x, and 0 within 17 px. dirY works the same way for y, with a 9 px dead zone.
     */
    private int dirX;
    private int dirY;
    /**
     * Drawn again each time setState(12) runs, with a higher chance for later bosses. For type 30
     * it selects the longer, homing mode 12 dash, which can hurt the hero.
     */
    private boolean aggressive;
    /**
     * Up to four (x, y) target pairs for mode 1. An x of -1 ends the route early. The decision
     * state fills every entry with -1 before planning, so only the pairs a plan writes get walked.
     */
    private int[] waypoints;
    /**
     * Step counter inside multi-step attacks. setState clears it to 0, and 4 marks a finished
     * sequence. For a boss in modes 3 to 8, a value from 1 to 3 stops the end of the animation
     * from ending the state.
     */
    int subState;
    int hitChain;
    /**
     * Set by updateAi from compareX(hero.x) when a fighter with zero health starts its fall.
     * resetState mirrors the sprite when it is 3.
     */
    private int side;
    /**
     * Ticks to stand in mode 0 before the next decision. Plans set it after starting a walk. When
     * the walk ends in 9999, a positive count sends the fighter back to mode 0 to spend it first.
     */
    private int idleTicks;
    /**
     * -1 means no drop. A value of 0 or 1 picks which hero-health rule the death countdown uses to
     * choose between removal and a type 42 pickup. configure resets it to -1, so it has to be
     * written after every configure call.
     */
    int dropMode;
    /**
     * Marks a follow-up decision for types 28 and 29 after an attack. The next pass through 9999
     * consumes it: a nonzero queuedAction is replayed as a state, otherwise a new roll picks the
     * follow-up.
     */
    private boolean pendingAction;
    /**
     * Facing forced each tick on fighters whose maxHealth is exactly 10. They walk or jump that
     * way until they leave the screen.
     */
    int targetSide;
    private int queuedAction;
    private boolean paused2;

    /**
     * Builds the sprite for type, fills the eight waypoint slots with 0, loads stats through
     * configure, and enters mode 16, the entrance walk, which ends in mode 0. configure has to
     * come first because it sets the stage 9 anchorX and minY that mode 16 walks toward.
     */
    public Fighter(int type, int extra, int level)
    {
        super(type, 0);
        this.paused2 = false;
        this.waypoints = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        this.configure(level);
        this.setState(16);
    }

    /**
     * Loads the per-type stats and boxes, applies difficulty scaling, and registers bosses. This
     * also runs again when a body turns into a pickup, which resets dropMode to -1.
     */
    private void configure(int level)
    {
        // Cleared first so that every reconfiguration, including the change into a pickup, starts
        // without a drop rule. Callers that want one assign dropMode after this call returns.
        this.dropMode = -1;
        Game.randomRange(0, 6);
        // Types 25 to 29 get full combat stats. Types 30 to 33 are the bosses registered below.
        // Types 36 to 41 and 43 to 45 get only a body height, hit box and health, and type 42 is
        // sized by level. rangeW and rangeH are the clearances planApproach and planVerticalMove
        // keep from the hero, and stepX and stepY are the per-tick walk steps used by mode 1 and
        // the plans.
        switch(this.type)
        {
            case 25:
                this.maxHealth = 50;
                this.health = 50;
                this.power = 3;
                this.reward = 100;
                this.hitW = 16;
                this.hitH = 12;
                this.attackW = 45;
                this.attackH = 15;
                this.rangeW = 25;
                this.rangeH = 6;
                this.stepX = 4;
                this.stepY = 2;
                break;
            // Type 26 hits hardest of types 25 to 29 and walks slowest, at stepX 3. In setState
            // its mode 3 and mode 4 wind-ups wait 6 ticks instead of 3.
            case 26:
                this.maxHealth = 90;
                this.health = 90;
                this.power = 15;
                this.reward = 150;
                this.hitW = 18;
                this.hitH = 12;
                this.attackW = 55;
                this.attackH = 25;
                this.rangeW = 32;
                this.rangeH = 6;
                this.stepX = 3;
                this.stepY = 2;
                break;
            // Type 27 is the fastest walker here, at stepX 5. Its long-range mode 4 attack uses
            // this power.
            case 27:
                this.maxHealth = 60;
                this.health = 60;
                this.power = 10;
                this.reward = 180;
                this.hitW = 16;
                this.hitH = 12;
                this.attackW = 50;
                this.attackH = 15;
                this.rangeW = 25;
                this.rangeH = 6;
                this.stepX = 5;
                this.stepY = 2;
                break;
            // Type 28 has the most health of types 25 to 29. Its rangeW of 25 makes planApproach
            // stop it 20 px from the hero.
            case 28:
                this.maxHealth = 130;
                this.health = 130;
                this.power = 8;
                this.reward = 200;
                this.hitW = 20;
                this.hitH = 12;
                this.attackW = 46;
                this.attackH = 16;
                this.rangeW = 25;
                this.rangeH = 6;
                this.stepX = 4;
                this.stepY = 2;
                break;
            case 29:
                this.maxHealth = 125;
                this.health = 125;
                this.power = 6;
                this.reward = 250;
                this.hitW = 22;
                this.hitH = 12;
                this.attackW = 55;
                this.attackH = 16;
                this.rangeW = 29;
                this.rangeH = 6;
                this.stepX = 4;
                this.stepY = 2;
                break;
            // Type 30 also widens its body to 46 by 22, as type 33 does. The other types keep
            // their body size unless a case sets bodyHeight.
            case 30:
                this.hitW = 36;
                this.hitH = 16;
                this.attackW = 80;
                this.attackH = 20;
                this.rangeW = 35;
                this.rangeH = 6;
                this.stepX = 4;
                this.stepY = 2;
                this.bodyWidth = 46;
                this.bodyHeight = 22;
                this.maxHealth = 400;
                this.health = 400;
                this.power = 10;
                this.reward = 1500;
                break;
            case 31:
                this.maxHealth = 450;
                this.health = 450;
                this.power = 11;
                this.reward = 2000;
                this.hitW = 12;
                this.hitH = 16;
                this.attackW = 36;
                this.attackH = 20;
                this.rangeW = 38;
                this.rangeH = 6;
                this.stepX = 4;
                this.stepY = 2;
                break;
            case 32:
                this.maxHealth = 650;
                this.health = 650;
                this.power = 12;
                this.reward = 2500;
                this.hitW = 14;
                this.hitH = 16;
                this.attackW = 28;
                this.attackH = 32;
                this.rangeW = 24;
                this.rangeH = 6;
                this.stepX = 4;
                this.stepY = 2;
                break;
            case 33:
                this.maxHealth = 800;
                this.health = 800;
                this.power = 15;
                this.reward = 5000;
                this.hitW = 30;
                this.hitH = 12;
                this.attackW = 52;
                this.attackH = 25;
                this.rangeW = 38;
                this.rangeH = 6;
                this.stepX = 4;
                this.stepY = 2;
                this.bodyWidth = 46;
                this.bodyHeight = 22;
                break;
            // These types set no power, reward, steps or ranges, so those fields keep whatever
            // values they already held.
            case 36:
                this.bodyHeight = 29;
                this.hitW = 20;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            case 37:
                this.bodyHeight = 31;
                this.hitW = 16;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            case 38:
                this.bodyHeight = 29;
                this.hitW = 40;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            case 39:
                this.bodyHeight = 36;
                this.hitW = 20;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            case 40:
                this.bodyHeight = 28;
                this.hitW = 26;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            case 41:
                this.bodyHeight = 17;
                this.hitW = 14;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            case 42:
                // pickup: size and value depend on the level it was dropped with
                switch(level)
                {
                    // Levels 2 and 3 share the 32-wide box but differ in power and reward. Any
                    // other level leaves hitW, power and reward unchanged.
                    case 0:
                        this.hitW = 10;
                        this.power = 40;
                        this.reward = 150;
                        break;
                    case 1:
                        this.hitW = 16;
                        this.power = 80;
                        this.reward = 250;
                        break;
                    case 2:
                        this.hitW = 32;
                        this.power = 120;
                        this.reward = 500;
                        break;
                    case 3:
                        this.hitW = 32;
                        this.power = 150;
                        this.reward = 1000;
                        break;
                    default:
                        break;
                }

                // Height is 12 for every pickup level.
                this.hitH = 12;
                break;
            // Type 43 starts with 10 health before scaling. updateAi never times it out, never
            // lets the hero collect it, and never converts it into a pickup.
            case 43:
                this.bodyHeight = 35;
                this.hitW = 20;
                this.hitH = 12;
                this.maxHealth = 10;
                this.health = 10;
                break;
            case 44:
                this.bodyHeight = 55;
                this.hitW = 16;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            case 45:
                this.bodyHeight = 45;
                this.hitW = 20;
                this.hitH = 12;
                this.maxHealth = 35;
                this.health = 35;
                break;
            default:
                break;
        }

        // scale health by difficulty
        this.maxHealth += ((Game.screen.difficulty - 1) * this.maxHealth << 1) / 10;
        // Both lines add 20% per difficulty step above 1, truncated, because the multiply runs
        // before the shift. At difficulty 2 a 50-health type 25 gains (1 * 50 << 1) / 10 = 10 for
        // 60. At difficulty 0 it loses 10 for 40, and at difficulty 1 nothing changes.
        this.health += ((Game.screen.difficulty - 1) * this.health << 1) / 10;

        // Runs after scaling, so the 10 here is exact at any difficulty. That matters because the
        // maxHealth == 10 tests in faceTarget and updateBehaviour single these fighters out. The
        // level keeps its size, so -2 still gives a tier 2 pickup later.
        if(level < 0 && this.type >= 25 && this.type <= 33)
        {
            level = -level;
            this.maxHealth = 10;
            this.health = 10;
        }

        this.level = level;

        // Bosses (types 30–33) become the screen's boss, which the minion check at the end
        // of the per-tick update watches for the boss defeat.
        if(this.type > 29 && this.type <= 33)
        {
            // Registration also calls playSound(2, -1) and zeroes the screen's idleCounter. A
            // later boss replaces the earlier one in Game.screen.boss.
            Game.screen.playSound(2, -1);
            Game.screen.boss = this;
            Game.screen.idleCounter = 0;
        }

        // Stage 9 fighters get a random stop point. anchorX is ten times randomRange(9, 12), and
        // minY is 110 plus half the body height plus ten times randomRange(1, 6). The fighter
        // turns toward anchorX at once, so the entrance walk heads there.
        if(Game.stage == 9)
        {
            this.anchorX = Game.randomRange(9, 12) * 10;
            this.minY = 110 + this.bodyHeight / 2 + Game.randomRange(1, 6) * 10;
            this.facing = this.horizontalFacing = this.compareX(this.anchorX);
        }
    }

    private void planRoute(int fighterType, int pattern)
    {
        switch(pattern)
        {
            default:
                break;
            case 0:
                this.targetX2 = GameScreen.hero.x;
                this.targetY2 = GameScreen.hero.y;
                int heroX = this.targetX2;
                int heroY = this.targetY2;
                this.dirX = 0;
                this.dirY = 0;

                // The fighter's own position relative to the hero sets the signs. A fighter to the
                // right of the hero starts its loop on the right.
                if(this.x > heroX)
                {
                    this.dirX = 1;
                }
                else if(this.x < heroX)
                {
                    this.dirX = -1;
                }

                // Within 17 px horizontally the fighter counts as level with the hero, which sends
                // the route to setState(0) below.
                if(Math.abs(this.x - heroX) < 17)
                {
                    this.dirX = 0;
                }

                if(this.y > heroY)
                {
                    this.dirY = 1;
                }
                else if(this.y < heroY)
                {
                    this.dirY = -1;
                }

                // Rows closer than 9 px count as the same row. The detour side then depends on how
                // close the hero is to camera.height.
                if(Math.abs(this.y - heroY) < 9)
                {
                    this.dirY = 0;
                }

                // Example: fighter at (150, 140), hero at (100, 150), minX 0, maxX 200,
                // camera.height 170, groundOffset 66, bodyHeight 22. That gives dirX 1 and dirY
                // -1, so the pairs are (160, 140), (160, 130), (40, 130), (40, 150). The floor
                // line is 176 - 66 + 11 = 121, and 130 stays above it.
                if(this.dirX > 0)
                {
                    if(this.dirY < 0)
                    {
                        this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                        this.waypoints[1] = this.y;
                        this.waypoints[2] = this.waypoints[0];
                        // The detour row is 20 px toward smaller y from the hero, raised to the
                        // floor line or lowered to camera.height when it falls outside that range.
                        this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 - 20));
                        this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                        this.waypoints[5] = this.waypoints[3];
                        this.waypoints[6] = this.waypoints[4];
                        this.waypoints[7] = this.targetY2;
                        return;
                    }

                    if(this.dirY == 0)
                    {
                        // On the hero's row the loop passes on the smaller-y side only when the
                        // hero is within 33 px of camera.height, where +20 would hit the limit.
                        // Otherwise it passes 20 px toward larger y.
                        if(this.targetY2 > Game.screen.camera.height - 33)
                        {
                            this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                            this.waypoints[1] = this.y;
                            this.waypoints[2] = this.waypoints[0];
                            this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 - 20));
                            this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                            this.waypoints[5] = this.waypoints[3];
                            this.waypoints[6] = this.waypoints[4];
                            this.waypoints[7] = this.targetY2;
                        }
                        else
                        {
                            this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                            this.waypoints[1] = this.y;
                            this.waypoints[2] = this.waypoints[0];
                            this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 + 20));
                            this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                            this.waypoints[5] = this.waypoints[3];
                            this.waypoints[6] = this.waypoints[4];
                            this.waypoints[7] = this.targetY2;
                        }
                    }
                    else
                    {
                        // Fighter at larger y than the hero: the detour row goes 20 px toward
                        // larger y, still clamped to the floor line and camera.height.
                        this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                        this.waypoints[1] = this.y;
                        this.waypoints[2] = this.waypoints[0];
                        this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 + 20));
                        this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                        this.waypoints[5] = this.waypoints[3];
                        this.waypoints[6] = this.waypoints[4];
                        this.waypoints[7] = this.targetY2;
                    }
                }
                else if(this.dirX == 0)
                {
                    // Lined up horizontally with the hero, no loop is written and the fighter
                    // drops to mode 0. From the main decision branch the array was just filled
                    // with -1, so the caller's next setState(1) finds no target and returns to
                    // 9999.
                    this.setState(0);
                }
                else if(this.dirY < 0)
                {
                    this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                    this.waypoints[1] = this.y;
                    this.waypoints[2] = this.waypoints[0];
                    this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 - 20));
                    this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                    this.waypoints[5] = this.waypoints[3];
                    this.waypoints[6] = this.waypoints[4];
                    this.waypoints[7] = this.targetY2;
                }
                else if(this.dirY == 0)
                {
                    if(this.targetY2 > Game.screen.camera.height - 33)
                    {
                        this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                        this.waypoints[1] = this.y;
                        this.waypoints[2] = this.waypoints[0];
                        this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 - 20));
                        this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                        this.waypoints[5] = this.waypoints[3];
                        this.waypoints[6] = this.waypoints[4];
                        this.waypoints[7] = this.targetY2;
                    }
                    else
                    {
                        this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                        this.waypoints[1] = this.y;
                        this.waypoints[2] = this.waypoints[0];
                        this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 + 20));
                        this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                        this.waypoints[5] = this.waypoints[3];
                        this.waypoints[6] = this.waypoints[4];
                        this.waypoints[7] = this.targetY2;
                    }
                }
                else
                {
                    this.waypoints[0] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 - 60));
                    this.waypoints[1] = this.y;
                    this.waypoints[2] = this.waypoints[0];
                    this.waypoints[3] = Math.max(176 - this.groundOffset + this.bodyHeight / 2, Math.min(Game.screen.camera.height, this.targetY2 + 20));
                    this.waypoints[4] = Math.max(this.minX, Math.min(this.maxX, this.targetX2 + 60));
                    this.waypoints[5] = this.waypoints[3];
                    this.waypoints[6] = this.waypoints[4];
                    this.waypoints[7] = this.targetY2;
                }
        }
    }

    /**
     * Switches mode and runs its setup: it picks the animation, then sets the fields that mode's
     * branch in updateBehaviour reads. A request for the current mode is ignored, except 14, whose
     * setup reruns on each request. Negative states are ignored too. Each accepted change clears
     * heldInAir and the shadow sprite, zeroes subState, sets nextMode to -1 and resets waitCounter
     * for types 25 to 33, so a caller that wants nextMode must set it after this call.
     */
    public final void setState(int state)
    {
        // Starts from the current animation, so states that choose none, such as 9999, keep it.
        int anim = this.animId;

        if((state == mode && state != 14) || state < 0)
        {
            return;
        }

        this.heldInAir = false;

        if(this.shadow != null)
        {
            this.shadow = null;
        }

        switch(state)
        {
            // Mode 12 primes its own phase timing. For type 30, updateDash advances phase and
            // waitTimer, and the mode ends when phase is 4 with waitTimer at 0.
            case 12:
                anim = state;
                this.timer = 24;
                this.phase = 0;
                this.waitTimer = 2;
                break;
            // All three knockdown states share animation 13.
            case 13:
            case 14:
            case 15:
                anim = 13;
                break;
            // The entrance walk uses animation 1.
            case 16:
                anim = 1;
                break;
            // Removing a boss sets the screen's frameDelay to 83 and bossDefeated to true, and
            // calls playEventOnce with 3, 9, 10 or 8 for types 30 to 33.
            case 99:
                if(this.type >= 30 && this.type <= 33)
                {
                    Game.screen.frameDelay = 83L;
                    Game.screen.bossDefeated = true;

                    if(this.type == 30)
                    {
                        Game.screen.playEventOnce(3);
                    }
                    else if(this.type == 31)
                    {
                        Game.screen.playEventOnce(9);
                    }
                    else if(this.type == 32)
                    {
                        Game.screen.playEventOnce(10);
                    }
                    else if(this.type == 33)
                    {
                        Game.screen.playEventOnce(8);
                    }
                }
            // 99 falls into this empty case, so neither 99 nor 9999 changes the animation. 9999
            // reapplies the current one, and the setAnimation call at the end skips 99.
            case 9999:
                break;
            default:
                anim = state;
        }

        switch(state)
        {
            case 1:
                step = 0;
                break;
            // Attack wind-up: mode 3 holds frame 0 for types 25 to 27 while timer is nonzero.
            // Because updateBehaviour lowers timer before acting, 3 gives two held ticks and type
            // 26's 6 gives five.
            case 3:
                timer = 3;

                if(type == 26)
                {
                    timer = 6;
                }
                break;

            // Mode 4 also records groundY as the landing line for the jump attacks of types 29, 32
            // and 33, and as the line type 30 returns its catch to.
            case 4:
                groundY = y;
                timer = 3;

                if(type == 26)
                {
                    timer = 6;
                }
                break;

            // Hurt states record groundY and start the 36-tick health display. The shadow was
            // already cleared above, so this creates a new Sprite(34, 2), placed via homeX and
            // homeY at the fighter's x and 40 (state 9) or 20 (state 10) less than y.
            case 9:
            case 10:
                groundY = y;
                healthBarTicks = 36;

                if(shadow != null)
                {
                    if(shadow.animId != 2)
                    {
                        shadow = null;
                        System.gc();
                    }
                    else
                    {
                        shadow.frameIndex = 0;
                    }
                }

                if(shadow == null)
                {
                    shadow = new Sprite(34, 2);
                }

                homeX = x;
                homeY = y - (state == 9 ? 40 : 20);
                break;

            // Entering 11 pays the reward once and starts the 24-tick death countdown, which
            // updateBehaviour turns into removal or a pickup.
            case 11:
                Game.screen.score += reward;
                deathTimer = 24;
                break;

            // aggressive is drawn once for every type, then drawn again with the boss's own
            // threshold, so for types 30 to 33 only the second draw counts: Game.random(10) above
            // 7, 6, 3 or 2.
            case 12:
                Game.screen.hintStep = 3;
                aggressive = Game.random(10) > 7;

                switch(type)
                {
                    case 30:
                        aggressive = Game.random(10) > 7;
                        break;
                    case 31:
                        aggressive = Game.random(10) > 6;
                        break;
                    case 32:
                        aggressive = Game.random(10) > 3;
                        break;
                    case 33:
                        aggressive = Game.random(10) > 2;
                }

                break;
            // dirSign takes the opposite facing, since 4 - facing swaps 1 and 3. phase and
            // waitTimer restart for the knockdown's updateWindup or updateDash.
            case 13:
            case 14:
            case 15:
                // A boss hit at low health (20, or 15 when side is not 0) changes the
                // screen's frame delay to 140.
                if(type >= 30 && type <= 33 && health <= (Game.screen.side == 0 ? 20 : 15))
                {
                    Game.screen.frameDelay = 140L;
                }

                phase = 0;
                waitTimer = 0;
                dirSign = 4 - facing;
                healthBarTicks = 36;
                break;
        }

        // These resets run after the per-state setup on every accepted change, so no state's setup
        // can leave subState or nextMode set.
        subState = 0;
        prevMode = mode;

        // Types outside 25 to 33, such as pickups, keep their waitCounter.
        if(type >= 30 && type <= 33)
        {
            waitCounter = 4;
        }
        else if(type >= 25 && type <= 29)
        {
            waitCounter = 8;
        }

        nextMode = -1;
        this.mode = state;

        if(state != 99)
        {
            this.setAnimation(anim);
        }
    }

    /**
     * Turns toward the hero only in modes 0 to 2, so attacks and knockdowns keep the facing they
     * started with. Fighters with maxHealth exactly 10 are excluded because they follow targetSide
     * instead.
     */
    private void faceTarget()
    {
        if(this.maxHealth != 10 && this.mode <= 2)
        {
            this.facing = this.compareX(GameScreen.hero.x);
        }
    }

    /**
     * Per-tick logic. It returns before intro phase 5 and in mode 99. Otherwise it updates the
     * walk bounds, starts a knockdown once health is zero, advances the timers and the death
     * countdown, then runs the branch for the current mode. Afterwards it advances shake and hold,
     * moves to nextMode or 0 when an animation finishes, and fells minions once the boss has no
     * health left.
     */
    public final void updateBehaviour()
    {
        if(Game.screen.introPhase < 5)
        {
            return;
        }

        // Mode 99 objects do nothing here. The mode 13 sweep clears them from
        // Game.screen.fighters.
        if(this.mode == 99)
        {
            return;
        }

        if(Game.stage == 9)
        {
            // With camera.x 0 and originY 175, the shifted term is (45 << 16) * 65 / 65 >> 16 =
            // 45, so minX = 66 - 45 + 15 - 20 = 16. At originY 110 the term is 0 and minX is 61.
            this.minX = 66 - (Game.screen.camera.x + (45 << 16) * (this.originY - 110) / 65 >> 16) + 15 - 20;
            // This is 45 * (originY - 110) / 65 in 16.16 fixed point. The
            // band 66..142 widens by 45 px on each side at 65 px below y 110. For originY 175,
            // maxX = 142 + 45 - 15 + 20 = 192.
            this.maxX = 142 + ((45 << 16) * (this.originY - 110) / 65 >> 16) - 15 + 20;

            if(this.x >= 66 && this.x <= 142)
            {
                this.groundOffset = 66;
            }
            else if(this.x < 66)
            {
                this.groundOffset = Math.min(this.x * 65 / 45, 66);
            }
            else if(this.x > 142)
            {
                this.groundOffset = Math.min((208 - this.x) * 65 / 45, 66);
            }
        }
        else
        {
            // On other stages the band is the camera's visible span, and the floor offset is fixed
            // at 66.
            this.minX = Game.screen.camera.x;
            this.maxX = Game.screen.camera.x + Game.screen.camera.width;
            this.groundOffset = 66;
        }

        // A fighter whose health reached zero while in modes 0 to 2 falls into knockdown 15. This
        // happens only while hero.mode is below 3 or above 8; otherwise it tries again on a later
        // tick.
        if(this.health == 0 && this.mode < 3 && (GameScreen.hero.mode < 3 || GameScreen.hero.mode > 8))
        {
            this.setState(15);
            return;
        }

        // Facing is refreshed before the mirror flag, so the sprite flips on the same tick the
        // fighter turns.
        this.faceTarget();
        this.setMirrored(this.facing == 3);

        if(this.timer != 0)
        {
            this.timer = Math.max(0, this.timer - 1);
        }

        // deathTimer counts down from the 24 set by setState(11). On the tick it reaches 0, the
        // fighter either leaves through 99 or becomes a type 42 pickup.
        if(this.deathTimer != 0)
        {
            this.deathTimer = Math.max(0, this.deathTimer - 1);

            if(this.deathTimer == 0)
            {
                // A drop needs a drop rule and no pickup already out. Without both, the body is
                // removed.
                if(this.dropMode != -1 && !Game.screen.dropOnField)
                {
                    // With dropMode 0 the test reduces to hero health above 10% and either a roll
                    // of 5 or less or health of 30% or more, which means removal. Example with
                    // maxHealth 100: health 8 always drops a level 0 pickup, health 40 never does,
                    // and health 20 drops only when Game.random(10) gives more than 5.
                    if(this.dropMode == 0)
                    {
                        if(GameScreen.hero.health > GameScreen.hero.maxHealth / 10 && (GameScreen.hero.health <= GameScreen.hero.maxHealth / 10 || Game.random(10) <= 5 || GameScreen.hero.health >= GameScreen.hero.maxHealth * 3 / 10))
                        {
                            this.setState(99);
                        }
                        else
                        {
                            this.timer = 120;
                            // dropOnField gates the drop: while it is set, the check above sends
                            // every later death straight to removal, so only one such pickup
                            // exists at a time.
                            Game.screen.dropOnField = true;
                            // setType and configure turn this same object into a level 0 pickup
                            // with hitW 10, power 40 and reward 150. resetState(0) sets mode 0
                            // directly for updateAi's pickup branch, and timer 120 is the pickup's
                            // lifetime.
                            this.setType(42, 0);
                            this.configure(0);
                            this.resetState(0);
                            // This has to come after configure, which resets dropMode to -1.
                            // Setting dropMode afterwards lets the pickup clear dropOnField when it
                            // is collected.
                            this.dropMode = 0;
                        }
                    }
                    else if(this.dropMode == 1)
                    {
                        // dropMode 1 always leaves a pickup. It is level 0 when hero health is
                        // above 30% and either the roll is 5 or less or health is 50% or more, and
                        // level 1 (hitW 16, power 80, reward 250) otherwise. With maxHealth 100:
                        // health 60 gets level 0, health 25 gets level 1, and health 40 depends on
                        // the roll.
                        if(GameScreen.hero.health > GameScreen.hero.maxHealth * 3 / 10 && (GameScreen.hero.health <= GameScreen.hero.maxHealth * 3 / 10 || Game.random(10) <= 5 || GameScreen.hero.health >= GameScreen.hero.maxHealth * 5 / 10))
                        {
                            this.timer = 120;
                            Game.screen.dropOnField = true;
                            this.setType(42, 0);
                            this.configure(0);
                            this.resetState(0);
                            this.dropMode = 0;
                        }
                        else
                        {
                            this.timer = 120;
                            Game.screen.dropOnField = true;
                            this.resetState(0);
                            this.setType(42, 1);
                            this.configure(1);
                            // dropMode is written last here as well, after configure has reset it,
                            // so collecting this pickup clears dropOnField.
                            this.dropMode = 1;
                        }
                    }
                }
                else
                {
                    this.setState(99);
                }

                // Returning on the countdown's last tick keeps the old mode's branch from running
                // on the removed or transformed object.
                return;
            }
        }

        // Example: after a hit the count runs from 36 down to 1, publishing health each tick. On
        // the tick it reaches 0 it is set to -1 and still publishes. The next tick resets it to 0
        // and publishes -1 to both screen fields.
        if(this.healthBarTicks > 0)
        {
            this.healthBarTicks = Math.max(0, this.healthBarTicks - 1);

            if(this.healthBarTicks == 0)
            {
                this.healthBarTicks = -1;
            }

            this.publishStats(true);
        }
        else if(this.healthBarTicks < 0)
        {
            this.healthBarTicks = 0;
            this.publishStats(false);
        }

        switch(this.mode)
        {
            // While idleTicks remain, the fighter spends one tick per count standing still. After
            // that it hands over to the decision state 9999 and clears hasHit so the next attack
            // can land again.
            case 0:
                if(this.idleTicks > 0)
                {
                    this.announce("\u5f85\u673a");
                    --this.idleTicks;
                    return;
                }

                this.setState(9999);
                ++this.waitCounter;

                if(this.waitCounter >= 10 || !this.alerted)
                {
                    this.setState(9999);
                }

                this.hasHit = false;
                this.restartLoop();
                break;
            case 1:
                // Fighters with maxHealth 10 ignore the route. They face targetSide and step stepX
                // toward waypoints[0], which their 200-step planApproach calls put far past the
                // screen edge. Once more than 32 px beyond either camera edge they go to 99.
                if(this.maxHealth == 10)
                {
                    this.facing = this.horizontalFacing = this.targetSide;
                    this.setMirrored(this.facing == 3);

                    if(this.x > this.waypoints[0])
                    {
                        this.x -= this.stepX;

                        if(this.x < Game.screen.camera.x - 32)
                        {
                            this.setState(99);
                        }
                    }
                    else
                    {
                        this.x += this.stepX;

                        if(this.x > Game.screen.camera.x + Game.screen.camera.width + 32)
                        {
                            this.setState(99);
                        }
                    }

                    this.restartLoop();
                    return;
                }

                // A route has at most four pairs. Past the last pair, or at a pair whose x is -1,
                // the walk ends in 9999 for a new decision.
                if(this.step > 3)
                {
                    this.setState(9999);
                    return;
                }

                if(this.waypoints[this.step << 1] == -1)
                {
                    this.setState(9999);
                    return;
                }

                // Each pair is walked x first, then y. The fighter moves horizontally until x
                // matches, then vertically.
                if(this.x == this.waypoints[this.step << 1])
                {
                    this.moveInDirection(this.compareY(this.waypoints[(this.step << 1) + 1]), 0, this.stepY, true, this.waypoints[(this.step << 1) + 1]);
                    // y is clamped to the floor line and camera.height, and the step advances when
                    // y hits either limit. Without that, a waypoint outside the range would stall
                    // the walk forever.
                    this.y = Math.min(Game.screen.camera.height, Math.max(176 - this.groundOffset + this.bodyHeight / 2, this.y));

                    if(this.y == this.waypoints[(this.step << 1) + 1] || this.y == 176 - this.groundOffset + this.bodyHeight / 2 || this.y == Game.screen.camera.height)
                    {
                        ++this.step;
                    }
                }
                else
                {
                    this.moveInDirection(this.compareX(this.waypoints[this.step << 1]), this.stepX, 0, true, this.waypoints[this.step << 1]);
                    // A waypoint outside minX..maxX counts as reached at the limit; otherwise the
                    // equality test below could never pass.
                    this.x = Math.max(this.minX, Math.min(this.maxX, this.x));

                    if(this.x == this.waypoints[this.step << 1] || this.x == this.minX || this.x == this.maxX)
                    {
                        ++this.step;
                    }
                }

                this.restartLoop();
                break;
            // Mode 3 is each type's first attack. hitChain is zeroed on every tick of it.
            case 3:
                this.hitChain = 0;

                switch(this.type)
                {
                    // Type 25 holds frame 0 through the wind-up, then strikes on frame 2. It hits
                    // once per swing, holds for 3 ticks, pushes the hero 6 px and puts it in state
                    // 9. nextMode 0 returns the fighter to idle when the animation ends.
                    case 25:
                        if(this.timer != 0)
                        {
                            this.setFrameIndex(0);
                        }

                        if(this.frameIndex == 2 && !this.paused && this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                        {
                            this.hasHit = true;
                            this.setHold(3);
                            this.nextMode = 0;
                            GameScreen.hero.nudgeX(this.facing, 6);
                            GameScreen.hero.applyDamage(this.power, false);
                            GameScreen.hero.changeState(9);
                        }

                        break;
                    // Types 26 and 27 hit on frames 1 and 2 respectively. They also turn the hero
                    // to face them (4 - facing) before knocking it into state 13.
                    case 26:
                    case 27:
                        if(this.timer != 0)
                        {
                            this.setFrameIndex(0);
                        }

                        if(this.frameIndex == (this.type == 26 ? 1 : 2) && !this.hasHit && this.collidesWith(GameScreen.hero, false))
                        {
                            this.hasHit = true;
                            this.setHold(4);
                            this.nextMode = 0;
                            GameScreen.hero.nudgeX(this.facing, 6);
                            GameScreen.hero.applyDamage(this.power, false);
                            GameScreen.hero.horizontalFacing = GameScreen.hero.facing = 4 - this.facing;
                            GameScreen.hero.changeState(13);
                        }

                        break;
                    // Types 28 and 29 have no wind-up hold and hit on any frame from 3 or 6
                    // onward; hasHit keeps it to a single hit.
                    case 28:
                    case 29:
                        if(this.frameIndex >= (this.type == 28 ? 3 : 6) && !this.hasHit && this.collidesWith(GameScreen.hero, false))
                        {
                            this.hasHit = true;
                            this.setHold(4);
                            this.nextMode = 0;
                            GameScreen.hero.nudgeX(this.facing, 6);
                            GameScreen.hero.applyDamage(this.power, false);
                            GameScreen.hero.changeState(9);
                        }

                        break;
                    // Type 30 charges. The 20-tick hold starts when not paused, and while
                    // getHoldTicks is below 12 the fighter moves 20 px per tick in its facing,
                    // stopping at the camera edge. Contact deals 20 and knocks the hero into 13.
                    // hasHit is not set in this branch, so the hero's mode being below 11 is the
                    // only repeat guard.
                    case 30:
                        if(!this.paused)
                        {
                            this.setHold(20);
                        }

                        if(this.getHoldTicks() < 12)
                        {
                            switch(this.facing)
                            {
                                case 1:
                                    this.moveInDirection(this.facing, 20, 0, true, Game.screen.camera.x);
                                    break;
                                case 3:
                                    this.moveInDirection(this.facing, 20, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                            }

                            if(GameScreen.hero.mode < 11 && this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                            {
                                GameScreen.hero.facing = 4 - this.facing;

                                if(GameScreen.hero.mode < 11)
                                {
                                    GameScreen.hero.applyDamage(20, false);
                                }

                                GameScreen.hero.changeState(13);
                            }
                        }

                        if(this.facing == 1)
                        {
                            if(this.x == Game.screen.camera.x)
                            {
                                this.timer = 12;
                            }
                        }
                        else if(this.x == Game.screen.camera.x + Game.screen.camera.width)
                        {
                            this.timer = 12;
                        }

                        // The effect sprite (34, 3) trails the charge by 20 px. Facing 1 moves
                        // toward camera.x, so the offset goes to larger x.
                        if(this.shadow == null)
                        {
                            this.shadow = new Sprite(34, 3);
                        }

                        this.homeX = this.x + (this.facing == 1 ? 20 : -20);
                        this.homeY = this.y;
                        break;
                    // Type 31's first attack deals a flat 8 on contact, once per swing, with a
                    // 2-tick hold.
                    case 31:
                        if(!this.hasHit && this.collidesWith(GameScreen.hero, false))
                        {
                            this.hasHit = true;
                            this.setHold(2);
                            GameScreen.hero.applyDamage(8, false);
                            GameScreen.hero.changeState(9);
                        }

                        break;
                    // Type 32 runs a dash combo through subState. Step 0 holds frame 0 for 8
                    // ticks, step 1 dashes 30 px per tick toward the edge, step 2 pauses 6 ticks
                    // after a hit or 2 after a miss, and step 3 lands a second 10-damage hit. A
                    // miss at step 2 returns to mode 0 without the second hit.
                    case 32:
                        switch(this.subState)
                        {
                            case 0:
                                this.setFrameIndex(0);

                                if(!this.paused)
                                {
                                    this.setHold(8);
                                }

                                if(this.getHoldTicks() == 1)
                                {
                                    this.subState = 1;
                                }

                                break;
                            case 1:
                                this.setFrameIndex(1);

                                switch(this.facing)
                                {
                                    case 1:
                                        this.moveInDirection(this.facing, 30, 0, true, Game.screen.camera.x);
                                        break;
                                    case 3:
                                        this.moveInDirection(this.facing, 30, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                                }

                                // The first dash hit also holds the hero for 8 ticks, so it is
                                // still in place for the follow-up at step 3.
                                if(this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                                {
                                    this.hasHit = true;
                                    GameScreen.hero.applyDamage(10, false);
                                    GameScreen.hero.changeState(9);
                                    GameScreen.hero.setHold(8);
                                    this.subState = 2;
                                }

                                // Reaching either camera edge ends the dash even without contact.
                                if(this.x == Game.screen.camera.x || this.x == Game.screen.camera.x + Game.screen.camera.width)
                                {
                                    this.subState = 2;
                                }

                                break;
                            case 2:
                                this.setFrameIndex(2);

                                if(!this.paused)
                                {
                                    this.setHold(this.hasHit ? 6 : 2);
                                }

                                if(this.getHoldTicks() == 1)
                                {
                                    if(this.hasHit)
                                    {
                                        this.subState = 3;
                                    }
                                    else
                                    {
                                        this.setState(0);
                                    }
                                }

                                break;
                            case 3:
                                this.setFrameIndex(8);

                                // hasHit is cleared while the follow-up lands, leaving the fighter
                                // ready for its next swing.
                                if(!this.paused)
                                {
                                    this.hasHit = false;
                                    GameScreen.hero.horizontalFacing = GameScreen.hero.facing = 4 - this.facing;
                                    GameScreen.hero.applyDamage(10, false);
                                    GameScreen.hero.changeState(13);
                                    this.setHold(4);
                                }

                                if(this.getHoldTicks() == 1)
                                {
                                    this.subState = 4;
                                    this.setState(0);
                                }

                                break;
                            default:
                                break;
                        }

                        break;
                    // Type 33 waits while timer is above 0. Then it deals 10 once on contact,
                    // holding the hero for 5 ticks, and returns to mode 0 when its own hold
                    // reaches 1 tick.
                    case 33:
                        if(this.timer > 0)
                        {
                            this.setFrameIndex(0);
                            break;
                        }

                        if(this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                        {
                            this.hasHit = true;
                            GameScreen.hero.applyDamage(10, false);
                            GameScreen.hero.changeState(9);
                            GameScreen.hero.setHold(5);
                        }

                        this.setHold(this.hasHit ? 4 : 2);

                        if(this.getHoldTicks() == 1)
                        {
                            this.setState(0);
                        }
                        break;
                    default:
                        break;
                }

                break;
            // Mode 4 is each type's second attack. hitChain is zeroed on every tick of it, as in
            // mode 3.
            case 4:
                this.hitChain = 0;

                switch(this.type)
                {
                    // Type 26's second attack hits once on frame 1 for 15 and sends the hero to
                    // state 15 facing the fighter, followed by an 8-tick hold.
                    case 26:
                        if(this.timer != 0)
                        {
                            this.setFrameIndex(0);
                        }

                        if(this.frameIndex == 1 && !this.paused && this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                        {
                            this.hasHit = true;
                            this.setHold(8);
                            this.nextMode = 0;
                            GameScreen.hero.applyDamage(15, false);
                            GameScreen.hero.horizontalFacing = GameScreen.hero.facing = 4 - this.facing;
                            GameScreen.hero.changeState(15);
                        }

                        break;
                    case 27:
                        // The maxHealth 10 variant faces targetSide. When its animation ends it
                        // plans a 200-step walk that way, which carries it off screen through mode
                        // 1.
                        if(this.maxHealth == 10)
                        {
                            this.facing = this.horizontalFacing = this.targetSide;
                            this.setMirrored(this.facing == 3);

                            if(this.finished)
                            {
                                this.planApproach(this.facing == 1, 200);
                            }
                        }

                        // Frame 2 holds for 15 ticks as the wind-up.
                        if(this.frameIndex == 2)
                        {
                            this.setHold(15);
                        }

                        // From frame 8 on, the attack reaches any hero within 10 px of this row on
                        // the side the fighter faces, at any x distance, while hero.mode is below
                        // 9. There is no hasHit check, so hero.mode below 9 is the only repeat
                        // guard.
                        if(this.frameIndex > 7 && !this.paused && Math.abs(this.y - GameScreen.hero.y) < 10 && this.facing == this.compareX(GameScreen.hero.x) && GameScreen.hero.mode < 9)
                        {
                            GameScreen.hero.facing = 4 - this.facing;
                            GameScreen.hero.applyDamage(this.power, false);
                            GameScreen.hero.changeState(15);
                        }

                        break;
                    case 29:
                        // Type 29 jumps. subState 0 sets timer 50, subState 1 rises until it is
                        // capped 50 above groundY, subState 2 drifts higher while timer runs out
                        // and then waits for frame 9, and subState 3 falls 10 px per tick while
                        // sliding 25 px per tick.
                        switch(this.subState)
                        {
                            case 0:
                                this.timer = 50;
                                this.setFrameIndex(0);
                                this.subState = 1;
                                break;
                            case 1:
                                this.setFrameIndex(0);
                                // Starting at groundY, timer is read as 49, so the first tick
                                // reaches groundY - 49 and leaves timer at 39. The next tick reads
                                // 38, would reach groundY - 87, is capped at groundY - 50, and
                                // switches to subState 2 with timer 3.
                                this.y = Math.max(this.groundY - 50, this.y - this.timer);
                                this.timer -= 10;

                                if(this.y == this.groundY - 50)
                                {
                                    this.subState = 2;
                                    this.timer = 3;
                                }

                                break;
                            case 2:
                                // The 3 set above is read as 2 and then 1, so the peak is groundY
                                // - 53. At timer 0 the frame is no longer forced, and the
                                // animation plays on to frame 9.
                                if(this.timer > 0)
                                {
                                    this.y -= this.timer;
                                    this.setFrameIndex(1);
                                    break;
                                }

                                if(this.frameIndex == 9)
                                {
                                    this.subState = 3;
                                }

                                break;
                            case 3:
                                this.setFrameIndex(10);
                                this.y = Math.min(this.groundY, this.y + 10);

                                // On landing the fighter returns to mode 0. The maxHealth 10
                                // variant instead jumps again toward targetSide while strictly
                                // inside minX..maxX, and otherwise walks 200 steps that way to
                                // leave.
                                if(this.y == this.groundY)
                                {
                                    this.subState = 4;
                                    this.hasHit = false;
                                    this.setState(0);

                                    if(this.maxHealth == 10)
                                    {
                                        if(this.x > this.minX && this.x < this.maxX)
                                        {
                                            this.facing = this.horizontalFacing = this.targetSide;
                                            this.setMirrored(this.facing == 3);
                                            this.setState(4);
                                        }
                                        else
                                        {
                                            this.planApproach(this.targetSide == 1, 200);
                                        }
                                    }

                                    break;
                                }

                                // In the air it slides 25 px per tick, toward targetSide for the
                                // maxHealth 10 variant and toward its facing otherwise, stopping
                                // at the camera edge.
                                if(this.maxHealth == 10)
                                {
                                    switch(this.targetSide)
                                    {
                                        case 1:
                                            this.moveInDirection(this.targetSide, 25, 0, true, Game.screen.camera.x);
                                            break;
                                        case 3:
                                            this.moveInDirection(this.targetSide, 25, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                                    }
                                }
                                else
                                {
                                    switch(this.facing)
                                    {
                                        case 1:
                                            this.moveInDirection(this.facing, 25, 0, true, Game.screen.camera.x);
                                            break;
                                        case 3:
                                            this.moveInDirection(this.facing, 25, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                                    }
                                }

                                if(!this.hasHit)
                                {
                                    // test the hit at ground level while in the air
                                    int savedY = this.y;
                                    this.y = this.groundY;

                                    if(this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                                    {
                                        this.hasHit = true;
                                        GameScreen.hero.horizontalFacing = GameScreen.hero.facing = 4 - this.facing;
                                        GameScreen.hero.applyDamage(this.power, false);
                                        GameScreen.hero.changeState(13);
                                    }

                                    this.y = savedY;
                                }

                                break;
                            default:
                                break;
                        }

                        break;
                    case 30:
                        // Type 30's second attack carries the hero. On contact in subState 0 the
                        // hero goes to state 17 and is held 30 px to one side and 78 px above the
                        // fighter through the rise and the hang. Then the hero drops 50 px per
                        // tick, and on landing outside state 15 it takes 20 and is knocked into
                        // 15. Without contact, a 5-tick hold runs once and the fighter returns to
                        // mode 0.
                        switch(this.subState)
                        {
                            case 0:
                                this.setFrameIndex(0);

                                if(this.collidesWith(GameScreen.hero, false))
                                {
                                    this.setHold(2);
                                    this.nextMode = 0;
                                    GameScreen.hero.changeState(17);
                                    this.subState = 1;
                                    GameScreen.hero.x = this.x + (this.facing == 1 ? 30 : -30);
                                    GameScreen.hero.y = this.y - 78;
                                    this.timer = 30;
                                    break;
                                }

                                // nextMode doubles as a once-only flag. setState left it at -1, so
                                // the 5-tick hold starts only on the first tick without contact.
                                if(this.nextMode == -1)
                                {
                                    this.setHold(5);
                                    this.nextMode = 0;
                                }

                                if(this.getHoldTicks() == 0)
                                {
                                    this.setState(0);
                                }

                                break;
                            case 1:
                                this.setFrameIndex(1);
                                // Rise trace with the timer of 30 set at contact: read as 29, y
                                // reaches groundY - 29. The next tick adds 18 to reach groundY -
                                // 47. The third would pass 50, is capped, and starts subState 2
                                // with timer 5.
                                this.y = Math.max(this.groundY - 50, this.y - this.timer);
                                this.timer -= 10;

                                if(this.y == this.groundY - 50)
                                {
                                    this.subState = 2;
                                    this.timer = 5;
                                }

                                GameScreen.hero.x = this.x + (this.facing == 1 ? 30 : -30);
                                GameScreen.hero.y = this.y - 78;
                                break;
                            case 2:
                                // While timer lasts, the fighter climbs 2 px per tick on frame 2.
                                // Then it falls 10 px per tick on frame 1 until it is back on
                                // groundY.
                                this.setFrameIndex(this.timer > 0 ? 2 : 1);

                                if(this.timer > 0)
                                {
                                    this.y -= 2;
                                }
                                else
                                {
                                    this.y = Math.min(this.groundY, this.y + 10);

                                    if(this.y == this.groundY)
                                    {
                                        this.subState = 4;
                                        this.setState(0);
                                    }
                                }

                                // Until the hero lands, or once it is already in state 15, it is
                                // pushed 20 px per tick toward smaller x for facing 1 and toward
                                // larger x otherwise, kept within the camera span.
                                GameScreen.hero.y = Math.min(GameScreen.hero.groundY, GameScreen.hero.y + 50);

                                if(GameScreen.hero.y == GameScreen.hero.groundY && GameScreen.hero.mode != 15)
                                {
                                    GameScreen.hero.applyDamage(20, false);
                                    GameScreen.hero.changeState(15);
                                    GameScreen.hero.phase = 2;
                                    GameScreen.hero.waitTimer = 0;
                                    GameScreen.hero.phaseTime = 0;
                                }
                                else
                                {
                                    GameScreen.hero.x += this.facing == 1 ? -20 : 20;
                                    GameScreen.hero.x = Math.max(Game.screen.camera.x, Math.min(GameScreen.hero.x, Game.screen.camera.x + Game.screen.camera.width));
                                }

                                break;
                            default:
                                break;
                        }

                        break;
                    // Type 31 slides 10 px per tick in its facing up to the camera edge and deals
                    // 11 once on contact.
                    case 31:
                        switch(this.facing)
                        {
                            case 1:
                                this.moveInDirection(this.facing, 10, 0, true, Game.screen.camera.x);
                                break;
                            case 3:
                                this.moveInDirection(this.facing, 10, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                        }

                        if(this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                        {
                            this.hasHit = true;
                            this.setHold(2);
                            GameScreen.hero.applyDamage(11, false);
                            GameScreen.hero.changeState(9);
                        }

                        break;
                    case 32:
                        // Type 32's jump follows type 29's pattern but peaks 70 above groundY,
                        // needs no frame wait, and slides 35 px per tick while falling. The
                        // ground-level contact deals 15 and knocks the hero into 13.
                        switch(this.subState)
                        {
                            case 0:
                                this.timer = 50;
                                this.setFrameIndex(0);
                                this.subState = 1;
                                break;
                            case 1:
                                this.setFrameIndex(0);
                                this.y = Math.max(this.groundY - 70, this.y - this.timer);
                                this.timer -= 10;

                                if(this.y == this.groundY - 70)
                                {
                                    this.subState = 2;
                                    this.timer = 3;
                                }

                                break;
                            case 2:
                                this.setFrameIndex(this.timer > 0 ? 0 : 1);

                                if(this.timer > 0)
                                {
                                    this.y -= this.timer;
                                    break;
                                }

                                this.y = Math.min(this.groundY, this.y + 10);

                                if(this.y == this.groundY)
                                {
                                    this.subState = 4;
                                    this.hasHit = false;
                                    this.setState(0);
                                    break;
                                }

                                switch(this.facing)
                                {
                                    case 1:
                                        this.moveInDirection(this.facing, 35, 0, true, Game.screen.camera.x);
                                        break;
                                    case 3:
                                        this.moveInDirection(this.facing, 35, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                                }

                                if(!this.hasHit)
                                {
                                    int savedY = this.y;
                                    this.y = this.groundY;

                                    if(this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                                    {
                                        this.hasHit = true;
                                        GameScreen.hero.horizontalFacing = GameScreen.hero.facing = 4 - this.facing;
                                        GameScreen.hero.applyDamage(15, false);
                                        GameScreen.hero.changeState(13);
                                    }

                                    this.y = savedY;
                                }

                                break;
                            default:
                                break;
                        }

                        break;
                    case 33:
                        // Type 33 uses the same jump as type 32 but keeps frame 0 throughout.
                        this.setFrameIndex(0);
                        switch(this.subState)
                        {
                            case 0:
                                this.timer = 50;
                                this.subState = 1;
                                break;
                            case 1:
                                this.y = Math.max(this.groundY - 70, this.y - this.timer);
                                this.timer -= 10;

                                if(this.y == this.groundY - 70)
                                {
                                    this.subState = 2;
                                    this.timer = 3;
                                }

                                break;
                            case 2:
                                if(this.timer > 0)
                                {
                                    this.y -= this.timer;
                                    break;
                                }

                                this.y = Math.min(this.groundY, this.y + 10);

                                if(this.y == this.groundY)
                                {
                                    this.subState = 4;
                                    this.hasHit = false;
                                    this.setState(0);
                                    break;
                                }

                                switch(this.facing)
                                {
                                    case 1:
                                        this.moveInDirection(this.facing, 35, 0, true, Game.screen.camera.x);
                                        break;
                                    case 3:
                                        this.moveInDirection(this.facing, 35, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                                }

                                if(!this.hasHit)
                                {
                                    int savedY = this.y;
                                    this.y = this.groundY;

                                    if(this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                                    {
                                        this.hasHit = true;
                                        GameScreen.hero.horizontalFacing = GameScreen.hero.facing = 4 - this.facing;
                                        GameScreen.hero.applyDamage(15, false);
                                        GameScreen.hero.changeState(13);
                                    }

                                    this.y = savedY;
                                }

                                break;
                            default:
                                break;
                        }

                        break;
                    default:
                        break;
                }

                break;
            // Mode 5 is a further attack, used only by types 31, 32 and 33.
            case 5:
                switch(this.type)
                {
                    // The same contact hit as type 31's mode 4 charge, but without the movement.
                    case 31:
                        if(!this.hasHit && this.collidesWith(GameScreen.hero, false))
                        {
                            this.hasHit = true;
                            this.setHold(2);
                            GameScreen.hero.applyDamage(11, false);
                            GameScreen.hero.changeState(9);
                        }

                        break;
                    case 32:
                        // From timer 0, subState 0 adds 2, then nets 1 and 1 more after each
                        // tick's decrement, so subState 1 starts on the third tick at timer 4. The
                        // dash runs 30 px per tick. Contact moves on to the 15-damage hit and
                        // 8-tick hold, and reaching a camera edge without contact ends in mode 0.
                        switch(this.subState)
                        {
                            case 0:
                                this.setFrameIndex(0);
                                this.timer += 2;

                                if(this.timer >= 4)
                                {
                                    this.subState = 1;
                                }

                                break;
                            case 1:
                                this.setFrameIndex(1);

                                switch(this.facing)
                                {
                                    case 1:
                                        this.moveInDirection(this.facing, 30, 0, true, Game.screen.camera.x);
                                        break;
                                    case 3:
                                        this.moveInDirection(this.facing, 30, 0, true, Game.screen.camera.x + Game.screen.camera.width);
                                }

                                if(this.collidesWith(GameScreen.hero, false))
                                {
                                    this.subState = 2;
                                }
                                else if(this.x == Game.screen.camera.x || this.x == Game.screen.camera.x + Game.screen.camera.width)
                                {
                                    this.setState(0);
                                }

                                break;
                            case 2:
                                this.setFrameIndex(2);

                                if(!this.hasHit)
                                {
                                    GameScreen.hero.horizontalFacing = GameScreen.hero.facing = 4 - this.facing;
                                    GameScreen.hero.applyDamage(15, false);
                                    GameScreen.hero.changeState(15);
                                    this.hasHit = true;
                                }

                                if(!this.paused)
                                {
                                    this.setHold(8);
                                }

                                if(this.getHoldTicks() == 1)
                                {
                                    this.subState = 4;
                                    this.hasHit = false;
                                    this.setState(0);
                                }

                                break;
                            default:
                                break;
                        }

                        break;
                    case 33:
                        // Frame 1 holds 15 ticks as the wind-up. After it, any hero within 10 px
                        // of the fighter's row on its facing side with mode below 9 takes 15 and
                        // goes to state 15, whatever the x distance, and each hit adds a 5-tick
                        // hold.
                        if(this.frameIndex == 1)
                        {
                            this.setHold(15);
                        }

                        if(this.frameIndex > 1 && !this.paused && Math.abs(this.y - GameScreen.hero.y) < 10 && this.facing == this.compareX(GameScreen.hero.x) && GameScreen.hero.mode < 9)
                        {
                            GameScreen.hero.facing = 4 - this.facing;
                            GameScreen.hero.applyDamage(15, false);
                            GameScreen.hero.changeState(15);
                            this.setHold(5);
                        }

                        break;
                    default:
                        break;
                }

                break;
            case 6:
                switch(this.type)
                {
                    // Mode 6 is type 33's stronger form of the same line attack, dealing 30. The
                    // decision state picks it only at half health or less.
                    case 33:
                        if(this.frameIndex == 1)
                        {
                            this.setHold(15);
                        }

                        if(this.frameIndex > 1 && !this.paused && Math.abs(this.y - GameScreen.hero.y) < 10 && this.facing == this.compareX(GameScreen.hero.x) && GameScreen.hero.mode < 9)
                        {
                            GameScreen.hero.facing = 4 - this.facing;
                            GameScreen.hero.applyDamage(30, false);
                            GameScreen.hero.changeState(15);
                            this.setHold(5);
                        }
                        break;
                    default:
                        break;
                }

                break;
            case 9:
                // Hurt with no health left while hero.mode is below 4: the end of the animation
                // leads to knockdown 15 instead of idle. Otherwise a finished animation adds a
                // 2-tick hold and returns to mode 0.
                if(this.health == 0 && GameScreen.hero.mode < 4)
                {
                    this.nextMode = 15;
                    break;
                }

                if(this.finished && !this.paused)
                {
                    this.setHold(2);
                    this.nextMode = 0;
                }
                break;
            case 10:
                // Mode 10 also returns to 0. When it ends it refreshes the effect sprite at the
                // fighter's x and 20 less than y.
                if(this.finished && !this.paused)
                {
                    this.setHold(2);
                    this.nextMode = 0;

                    if(this.shadow != null)
                    {
                        if(this.shadow.animId != 2)
                        {
                            this.shadow = null;
                            System.gc();
                        }
                        else
                        {
                            this.shadow.frameIndex = 0;
                        }
                    }

                    if(this.shadow == null)
                    {
                        this.shadow = new Sprite(34, 2);
                    }

                    this.homeX = this.x;
                    this.homeY = this.y - 20;
                }
                break;
            case 11:
                // Mode 11 keeps hintStep at 3 while the death countdown above runs.
                Game.screen.hintStep = 3;
                break;
            case 12:
                // Mode 12 follows a knockdown that left some health. Type 30 runs updateDash with
                // long values when aggressive (130 and 30) and short ones otherwise (30 and 10).
                // Other types leave at the end of the animation, with bosses 31 to 33 going
                // straight into their mode 4 attack.
                switch(this.type)
                {
                    case 30:
                        this.updateDash(0, this.aggressive ? 130 : 30, 10, 0, this.aggressive ? 30 : 10);
                        switch(this.phase)
                        {
                            case 0:
                                this.setFrameIndex(1);
                                break;
                            case 1:
                                this.setFrameIndex(2);

                                // An aggressive dash moves x and the landing line groundY 4 px per
                                // tick toward the hero's x and y.
                                if(this.aggressive)
                                {
                                    if(this.x > GameScreen.hero.x)
                                    {
                                        this.x -= 4;
                                    }

                                    if(this.x < GameScreen.hero.x)
                                    {
                                        this.x += 4;
                                    }

                                    if(this.groundY > GameScreen.hero.y)
                                    {
                                        this.groundY -= 4;
                                    }

                                    if(this.groundY < GameScreen.hero.y)
                                    {
                                        this.groundY += 4;
                                    }
                                }

                                break;
                            case 2:
                                // Phase 2 requests a 2-tick vertical shake and places the effect
                                // sprite at x and groundY when it is newly made, then carries on
                                // into the phase 3 and 4 code.
                                Game.screen.shakeTimer = 2;
                                Game.screen.shakeX = false;
                                Game.screen.shakeY = true;

                                if(this.shadow != null)
                                {
                                    if(this.shadow.animId != 3)
                                    {
                                        this.shadow = null;
                                        System.gc();
                                    }
                                    else
                                    {
                                        this.shadow.frameIndex = 0;
                                    }
                                }

                                if(this.shadow == null)
                                {
                                    this.shadow = new Sprite(34, 3);
                                    this.homeX = this.x;
                                    this.homeY = this.groundY;
                                }
                                // falls through
                            case 3:
                            case 4:
                                // Only phase 3 of an aggressive dash hurts, for power << 1 (20
                                // with type 30's power of 10), and only while the hero's mode is
                                // below 11.
                                if(this.aggressive && GameScreen.hero.mode < 11 && this.phase == 3 && this.collidesWith(GameScreen.hero, false) && !this.hasHit)
                                {
                                    GameScreen.hero.applyDamage(this.power << 1, false);
                                    GameScreen.hero.changeState(15);
                                }

                                if(this.shadow != null)
                                {
                                    if(this.shadow.animId != 3)
                                    {
                                        this.shadow = null;
                                        System.gc();
                                    }
                                    else
                                    {
                                        this.shadow.frameIndex = 0;
                                    }
                                }

                                if(this.shadow == null)
                                {
                                    this.shadow = new Sprite(34, 3);
                                }

                                this.setFrameIndex(2);
                                break;
                            default:
                                break;
                        }

                        if(this.phase == 4 && this.waitTimer == 0)
                        {
                            this.setState(0);
                        }

                        break;
                    default:
                        if(this.finished && !this.paused)
                        {
                            this.setHold(4);
                            this.nextMode = 0;

                            switch(this.type)
                            {
                                case 31:
                                    this.setState(4);
                                    break;
                                case 32:
                                    this.setState(4);
                                    break;
                                case 33:
                                    this.setState(4);
                            }
                        }
                }

                break;
            case 13:
                // updateWindup drives phase. At phase 4 with waitTimer 0 the fighter moves on to
                // 12 while health remains, or to 11 at zero.
                this.updateWindup();

                if(this.phase == 4 && this.waitTimer == 0)
                {
                    if(this.health > 0)
                    {
                        this.setState(12);
                    }
                    else
                    {
                        this.setState(11);
                    }

                    this.hitChain = 0;
                }
                else if(this.phase == 1)
                {
                    // During phase 1 this fighter strikes the others. The sweep also nulls entries
                    // in mode 99, freeing their slots. Each overlapping fighter takes 10 unless
                    // already in mode 13, and is then set to 13, so one knockdown can pass through
                    // a crowd.
                    for(int index = 0; index < Game.screen.fighters.length; ++index)
                    {
                        if(Game.screen.fighters[index] != null && Game.screen.fighters[index] != this)
                        {
                            if(Game.screen.fighters[index].mode == 99)
                            {
                                Game.screen.fighters[index] = null;
                            }
                            else
                            {
                                // check the hit facing backwards
                                int savedFacing = this.facing;
                                this.facing = 4 - this.facing;

                                if(this.collidesWith(Game.screen.fighters[index], false))
                                {
                                    if(Game.screen.fighters[index].mode != 13)
                                    {
                                        Game.screen.fighters[index].takeDamage(10, false);
                                    }

                                    Game.screen.fighters[index].setState(13);
                                }

                                this.facing = savedFacing;
                            }
                        }
                    }
                }
                break;
            case 14:
                // On the ground, updateDash gets a per-type length from 20 (type 33) to 28 (types
                // 25 and 31). On the third tick of phase 1 the screen's hintStep becomes 2.
                if(!this.heldInAir)
                {
                    int dashLength = 0;
                    switch(this.type)
                    {
                        case 25:
                            dashLength = 28;
                            break;
                        case 26:
                            dashLength = 23;
                            break;
                        case 27:
                            dashLength = 25;
                            break;
                        case 28:
                            dashLength = 25;
                            break;
                        case 29:
                            dashLength = 25;
                            break;
                        case 30:
                            dashLength = 23;
                            break;
                        case 31:
                            dashLength = 28;
                            break;
                        case 32:
                            dashLength = 25;
                            break;
                        case 33:
                            dashLength = 20;
                            break;
                        default:
                            break;
                    }

                    this.updateDash(0, dashLength, 6, 3, 15);

                    if(this.phase == 1 && this.phaseTime == 3)
                    {
                        Game.screen.hintStep = 2;
                    }

                    // At the end of the knockdown the fighter recovers in 12 with health left, or
                    // goes to 11 at zero, which pays the reward.
                    if(this.phase == 4 && this.waitTimer == 0)
                    {
                        this.hitChain = 0;
                        if(this.health > 0)
                        {
                            this.setState(12);
                        }
                        else
                        {
                            this.setState(11);
                        }
                    }
                }
                else
                {
                    // While held, the fighter shows frame 1 and only moves once the hero's hold
                    // has run out. It then sinks 2 px per tick to groundY and is released on
                    // landing or when the hero leaves modes 3 to 8.
                    this.setFrameIndex(1);

                    if(GameScreen.hero.getHoldTicks() == 0)
                    {
                        this.y = Math.min(this.groundY, this.y + 2);
                        this.shakeStep = 0;

                        if(this.y == this.groundY || GameScreen.hero.mode < 3 || GameScreen.hero.mode > 8)
                        {
                            this.heldInAir = false;
                        }

                        if(this.shadow != null)
                        {
                            if(this.shadow.animId != 2)
                            {
                                this.shadow = null;
                                System.gc();
                            }
                            else
                            {
                                this.shadow.frameIndex = 0;
                            }
                        }

                        if(this.shadow == null)
                        {
                            this.shadow = new Sprite(34, 2);
                        }

                        // The effect sprite sits 20 px toward larger x, or smaller x when
                        // mirrored, and 5 px above y, or 25 for type 32.
                        this.homeX = this.x + (this.mirrored ? -20 : 20);
                        this.homeY = this.y - 5;

                        if(this.type == 32)
                        {
                            this.homeY = this.y - 25;
                        }
                    }
                }

                break;
            case 15:
                // dirty ends every knockdown at once, snapping the fighter to its floor line
                // so nothing is left mid-air.
                if(this.phase == 4 && this.waitTimer == 0 || Game.screen.bossDefeated)
                {
                    this.y = this.groundY;
                    this.phase = 4;
                    this.waitTimer = 0;
                    this.hitChain = 0;

                    if(this.health > 0)
                    {
                        this.setState(12);
                    }
                    else
                    {
                        this.setState(11);
                    }
                }

                this.updateDash(2, 28, 10, 3, 15);
                break;
            case 16:
                // Entrance walk off stage 9: the fighter walks in until it is 32 px inside the
                // camera edge on its facing side, then idles. Only a fighter with horizontalFacing
                // 1 triggers event 1 on arrival. If it is a boss, it also triggers its own event,
                // returns a busy hero to originY and mode 0, and clears hero.ally and hero.shadow.
                if(Game.stage != 9)
                {
                    switch(this.horizontalFacing)
                    {
                        case 1:
                            if(this.x > Game.screen.camera.x + Game.screen.camera.width - 32)
                            {
                                this.x -= this.stepX;
                            }
                            else
                            {
                                Game.screen.playEventOnce(1);
                                this.setState(0);
                                switch(this.type)
                                {
                                    case 30:
                                        Game.screen.playEventOnce(2);
                                        break;
                                    case 31:
                                        Game.screen.playEventOnce(4);
                                        break;
                                    case 32:
                                        Game.screen.playEventOnce(5);
                                        break;
                                    case 33:
                                        Game.screen.playEventOnce(7);
                                }

                                if(this.type >= 30 && this.type <= 33 && GameScreen.hero != null)
                                {
                                    if(GameScreen.hero.mode != 0)
                                    {
                                        GameScreen.hero.y = GameScreen.hero.originY;
                                        GameScreen.hero.changeState(0);
                                    }

                                    GameScreen.hero.ally = null;
                                    GameScreen.hero.shadow = null;
                                }
                            }
                            break;
                        case 3:
                            if(this.x < Game.screen.camera.x + 32)
                            {
                                this.x += this.stepX;
                            }
                            else
                            {
                                this.setState(0);
                            }
                    }
                }
                else if(this.y < this.minY)
                {
                    this.moveInDirection(2, 0, this.stepY, false, -1);
                }
                else
                {
                    switch(this.horizontalFacing)
                    {
                        case 1:
                            if(this.x > this.anchorX)
                            {
                                this.moveInDirection(this.horizontalFacing, this.stepX, 0, false, -1);
                            }
                            else
                            {
                                this.setState(0);
                            }
                            break;
                        case 3:
                            if(this.x < this.anchorX)
                            {
                                this.moveInDirection(this.horizontalFacing, this.stepX, 0, false, -1);
                            }
                            else
                            {
                                this.setState(0);
                            }
                    }
                }

                this.restartLoop();
                break;
            // Decision state, entered from mode 0 and when a walk ends. Any branch that sets no
            // state leaves the fighter in 9999, so the choice is rolled again on the next tick.
            case 9999:
                // Idle time left over from the last plan is spent in mode 0 before any new
                // decision.
                if(this.idleTicks > 0)
                {
                    this.setState(0);
                    return;
                }

                // Follow-up for types 28 and 29 after an attack that set pendingAction. A queued
                // state is replayed once and cleared. This path does not refill waypoints with -1,
                // so its walks keep any pairs a plan does not write.
                if(this.pendingAction)
                {
                    this.pendingAction = false;

                    if(this.queuedAction != 0)
                    {
                        this.setState(this.queuedAction);
                        this.queuedAction = 0;
                        return;
                    }

                    int pendingRoll = Game.random(100);

                    // Type 29 at difficulty 1: rolls below 30 attack again and queue state 3 for
                    // one more repeat. Rolls from 30 to 49 walk 5 steps toward smaller x when
                    // compareX gives 3. Rolls below 80 walk the planRoute loop, and the rest walk
                    // it with the third pair moved to maxX when the hero's facing is 1, else minX.
                    if(this.type == 29)
                    {
                        if(pendingRoll < (Game.screen.difficulty == 0 ? 20 : 30))
                        {
                            this.setState(3);
                            this.pendingAction = true;
                            this.queuedAction = 3;
                        }
                        else if(pendingRoll < 50)
                        {
                            this.planApproach(this.compareX(GameScreen.hero.x) == 3, 5);
                        }
                        else if(pendingRoll < 80)
                        {
                            this.planRoute(this.type, 0);
                            this.setState(1);
                        }
                        else
                        {
                            this.planRoute(this.type, 0);
                            this.waypoints[4] = GameScreen.hero.facing == 1 ? this.maxX : this.minX;
                            this.setState(1);
                        }
                    }
                    else if(this.type == 28)
                    {
                        // Type 28 attacks or walks the loop on the lower bands and otherwise does
                        // nothing. In every case it then idles 3 ticks.
                        if(pendingRoll < (Game.screen.difficulty == 0 ? 30 : 45))
                        {
                            this.setState(3);
                        }
                        else if(pendingRoll < (Game.screen.difficulty == 0 ? 50 : 60))
                        {
                            this.planRoute(this.type, 0);
                            this.setState(1);
                        }

                        this.idleTicks = 3;
                    }

                    return;
                }

                // pathSteps, the length of MapData.frameTable[1], is the default step count for
                // the walks planned below. Larger moves shift it, as in pathSteps << 2 for four
                // times as far.
                int pathSteps = MapData.frameTable[1].length;

                // Every pair is marked unused, so a plan that writes only the first pair gives a
                // one-leg walk. Mode 1 returns to 9999 at the first -1 x.
                for(int index = 0; index < this.waypoints.length; ++index)
                {
                    this.waypoints[index] = -1;
                }

                this.alerted = true;
                int heroSideX = this.compareX(GameScreen.hero.x);
                int heroSideY = this.compareY(GameScreen.hero.y);

                // Each type's branch breaks out of the inner switch, and the break after that
                // switch leaves mode 9999's case. Only fighters outside the camera's x span reach
                // the approach below.
                if(this.x >= Game.screen.camera.x && this.x <= Game.screen.camera.x + Game.screen.camera.width)
                {
                    int roll = Game.random(100);

                    switch(this.type)
                    {
                        // Type 25: at 42 px or more it closes in by (distance - 14) / 3 steps,
                        // then idles 5 ticks. At 80 px that is 22 steps, 88 px at stepX 4, before
                        // planApproach's reach clamp. Within 20 px and 6 px in y it rolls: below
                        // 40 it idles, below 50 it attacks, below 80 it backs off opposite to the
                        // approach, and otherwise it sidesteps.
                        case 25:
                            if(Math.abs(this.x - GameScreen.hero.x) >= 42)
                            {
                                this.planApproach(heroSideX == 1, (Math.abs(this.x - GameScreen.hero.x) - 14) / 3);
                                this.idleTicks = 5;
                                break;
                            }

                            // Lined up in x but more than 6 px off in y, it shifts randomRange(3,
                            // 6) steps, toward smaller y when compareY gives 0. From 21 to 41 px
                            // it walks pathSteps toward the hero's side.
                            if(Math.abs(this.x - GameScreen.hero.x) <= 20)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) <= 6)
                                {
                                    if(roll < 40)
                                    {
                                        this.idleTicks = 5;
                                        this.announce("\u5f85\u673a5\u5e27");
                                        break;
                                    }

                                    if(roll < 50)
                                    {
                                        this.announce("\u653b\u51fb");
                                        this.setState(3);
                                        this.idleTicks = 3;
                                        break;
                                    }

                                    if(roll < 80)
                                    {
                                        this.announce("\u8fdc\u79bb5\uff5e10\u5e27");
                                        this.planApproach(heroSideX == 3, Game.randomRange(5, 10));
                                        break;
                                    }

                                    this.announce("\u7eb5\u54113\uff5e5\u5e27");
                                    // The up flag is true within 45 px of camera.height, so the
                                    // sidestep heads away from that limit.
                                    this.planVerticalMove(this.y > Game.screen.camera.height - 45, Game.randomRange(3, 6));
                                    break;
                                }

                                this.planVerticalMove(heroSideY == 0, Game.randomRange(3, 6));
                                break;
                            }

                            this.announce("\u592a\u8fdc\uff0c\u8d70\u8fd1");
                            this.planApproach(heroSideX == 1, pathSteps);
                            break;
                        // Type 26 works like type 25 with a 27 px striking distance and two
                        // attacks. From 42 px out it approaches by (distance - 14) / 2 steps on
                        // rolls below 90 and walks the loop otherwise. At difficulty 0, in reach
                        // and in row, the bands are: below 50 idle, below 60 mode 3, below 70 mode
                        // 4, below 80 back off, below 90 loop, and sidestep otherwise. At other
                        // difficulties the bounds are 20, 40, 50, 70 and 80.
                        case 26:
                            if(Math.abs(this.x - GameScreen.hero.x) >= 42)
                            {
                                if(roll < 90)
                                {
                                    this.planApproach(heroSideX == 1, (Math.abs(this.x - GameScreen.hero.x) - 14) / 2);
                                }
                                else
                                {
                                    this.planRoute(this.type, 0);
                                    this.setState(1);
                                }

                                this.idleTicks = 5;
                                break;
                            }

                            if(Math.abs(this.x - GameScreen.hero.x) <= 27)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) <= 6)
                                {
                                    if(roll < (Game.screen.difficulty == 0 ? 50 : 20))
                                    {
                                        this.idleTicks = 5;
                                        this.announce("\u5f85\u673a3\u5e27");
                                        break;
                                    }

                                    if(roll < (Game.screen.difficulty == 0 ? 60 : 40))
                                    {
                                        this.announce("\u653b\u51fb1");
                                        this.setState(3);
                                        this.idleTicks = 5;
                                        break;
                                    }

                                    if(roll < (Game.screen.difficulty == 0 ? 70 : 50))
                                    {
                                        this.announce("\u653b\u51fb2");
                                        this.setState(4);
                                        this.idleTicks = 5;
                                        break;
                                    }

                                    if(roll < (Game.screen.difficulty == 0 ? 80 : 70))
                                    {
                                        this.announce("\u8fdc\u79bb5\uff5e10\u5e27");
                                        this.planApproach(heroSideX == 3, Game.randomRange(5, 10));
                                        break;
                                    }

                                    if(roll < (Game.screen.difficulty == 0 ? 90 : 80))
                                    {
                                        this.announce("\u7ed5\u540e");
                                        this.planRoute(this.type, 0);
                                        this.setState(1);
                                        this.idleTicks = 5;
                                        break;
                                    }

                                    this.announce("\u7eb5\u54111\uff5e5\u5e27");
                                    this.planVerticalMove(this.y > Game.screen.camera.height - 45, Game.randomRange(1, 6));
                                    break;
                                }

                                this.planVerticalMove(heroSideY == 0, Game.randomRange(3, 6));
                                break;
                            }

                            this.planApproach(heroSideX == 1, pathSteps);
                            break;
                        case 27:
                            // The maxHealth 10 variant fires its mode 4 attack toward targetSide
                            // at once and skips the rolls.
                            if(this.maxHealth == 10)
                            {
                                this.facing = this.horizontalFacing = this.targetSide;
                                this.setMirrored(this.facing == 3);
                                this.setState(4);
                                return;
                            }

                            // 56 px or more away and within 8 px in y: rolls below 50 (40 above
                            // difficulty 0) idle 5 ticks, and below 70 idle 3 then fire mode 4.
                            // Below 85 it walks pathSteps << 2 steps, with the direction set by
                            // the hero's side of camera.x + Game.layout[8]. Otherwise it shifts
                            // vertically.
                            if(Math.abs(this.x - GameScreen.hero.x) >= 56)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) <= 8)
                                {
                                    if(roll < (Game.screen.difficulty == 0 ? 50 : 40))
                                    {
                                        this.idleTicks = 5;
                                        break;
                                    }

                                    if(roll < 70)
                                    {
                                        this.idleTicks = 3;
                                        this.setState(4);
                                        break;
                                    }

                                    if(roll < 85)
                                    {
                                        this.announce("\u8fdc\u79bb5\uff5e10\u5e27");
                                        this.planApproach(GameScreen.hero.compareX(Game.screen.camera.x + Game.layout[8]) == 1, pathSteps << 2);
                                        break;
                                    }

                                    this.planVerticalMove(heroSideY == 2, Game.randomRange(3, 6));
                                    break;
                                }

                                this.planVerticalMove(heroSideY == 0, Game.randomRange(3, 6));
                                break;
                            }

                            // This test matches when the hero faces this fighter, using the same
                            // compareX result faceTarget assigns to face a target. Within 14 px of
                            // camera.x + 88 the hero is skirted by a pathSteps << 2 walk. In row,
                            // rolls below 80 loop behind with the third pair at an edge, and other
                            // rolls fire. Out of row, the fighter walks pathSteps << 5 steps.
                            if(GameScreen.hero.facing == GameScreen.hero.compareX(this.x))
                            {
                                this.announce("\u4e3b\u89d2\u9762\u5bf9\u654c\u4eba");

                                if(Math.abs(GameScreen.hero.x - (Game.screen.camera.x + 88)) <= 14)
                                {
                                    this.announce("\u4e3b\u89d2\u5728\u5c4f\u5e55\u4e2d\u95f4\u533a\u57df\uff0c\u5411\u5c4f\u5e55\u8fb9\u7f18\u79fb\u52a8");
                                    this.planApproach(this.compareX(Game.screen.camera.x + 88) == 3, pathSteps << 2);
                                    break;
                                }

                                if(Math.abs(this.y - GameScreen.hero.y) <= 8)
                                {
                                    if(roll < 80)
                                    {
                                        this.announce("\u7ed5\u540e\u2014\u2014\u6539");
                                        this.planRoute(this.type, 0);
                                        this.waypoints[4] = GameScreen.hero.facing == 1 ? this.maxX : this.minX;
                                        this.setState(1);
                                    }
                                    else
                                    {
                                        this.setState(4);
                                    }

                                    break;
                                }

                                this.planApproach(GameScreen.hero.compareX(Game.screen.camera.x + 88) == 1, pathSteps << 5);
                                break;
                            }

                            this.announce("\u4e3b\u89d2\u80cc\u5bf9\u81ea\u5df1\uff0c\u5f80\u534a\u8fb9\u7684\u8fb9\u7f18\u8d70");
                            // With the hero facing away, it walks pathSteps steps in a direction
                            // set by which side of camera.x + 88 it stands on.
                            this.planApproach(this.compareX(Game.screen.camera.x + 88) == 3, pathSteps);
                            break;
                        case 28:
                            // Type 28: from 42 px out it approaches by (distance - 15) / 3 steps
                            // on rolls below 80, or walks the loop, then idles 3 ticks. Within 20
                            // px and in row, the top band (80 and up at difficulty 0, 70 and up
                            // otherwise) attacks with pendingAction set, so a follow-up decision
                            // comes after the attack. From 21 to 41 px it steps 4 toward the hero.
                            if(Math.abs(this.x - GameScreen.hero.x) >= 42)
                            {
                                if(roll < 80)
                                {
                                    this.planApproach(heroSideX == 1, (Math.abs(this.x - GameScreen.hero.x) - 15) / 3);
                                }
                                else
                                {
                                    this.planRoute(this.type, 0);
                                    this.setState(1);
                                }

                                this.idleTicks = 3;
                                break;
                            }

                            if(Math.abs(this.x - GameScreen.hero.x) <= 20)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) <= 6)
                                {
                                    if(roll < (Game.screen.difficulty == 0 ? 40 : 35))
                                    {
                                        this.idleTicks = 3;
                                        break;
                                    }

                                    if(roll < (Game.screen.difficulty == 0 ? 50 : 45))
                                    {
                                        this.planApproach(heroSideX == 1, Game.randomRange(3, 6));
                                        break;
                                    }

                                    if(roll < (Game.screen.difficulty == 0 ? 60 : 55))
                                    {
                                        this.announce("\u7eb5\u54113\uff5e5\u5e27");
                                        this.planVerticalMove(this.y > Game.screen.camera.height - 45, Game.randomRange(1, 6));
                                        break;
                                    }

                                    if(roll < (Game.screen.difficulty == 0 ? 80 : 70))
                                    {
                                        this.planRoute(this.type, 0);
                                        this.setState(1);
                                        this.idleTicks = 3;
                                        break;
                                    }

                                    this.setState(3);
                                    this.pendingAction = true;
                                    break;
                                }

                                this.planVerticalMove(heroSideY == 0, Game.randomRange(3, 6));
                                break;
                            }

                            this.announce("\u9760\u8fd14\u5e27");
                            this.planApproach(heroSideX == 1, 4);
                            break;
                        case 29:
                            // The maxHealth 10 variant jumps toward targetSide at once through
                            // mode 4.
                            if(this.maxHealth == 10)
                            {
                                this.facing = this.horizontalFacing = this.targetSide;
                                this.setMirrored(this.facing == 3);
                                this.setState(4);
                                return;
                            }

                            // Within 24 px and in row: rolls below 10 idle, below 30 back off,
                            // below 50 sidestep, below 70 walk the loop, and from 70 up attack
                            // with pendingAction set.
                            if(Math.abs(this.x - GameScreen.hero.x) <= 24)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) <= 6)
                                {
                                    if(roll < 10)
                                    {
                                        this.idleTicks = 3;
                                        break;
                                    }

                                    if(roll < 30)
                                    {
                                        this.planApproach(heroSideX == 3, Game.randomRange(1, 6));
                                        break;
                                    }

                                    if(roll < 50)
                                    {
                                        this.planVerticalMove(this.y > Game.screen.camera.height - 45, Game.randomRange(1, 6));
                                        break;
                                    }

                                    if(roll < 70)
                                    {
                                        this.planRoute(this.type, 0);
                                        this.setState(1);
                                        break;
                                    }

                                    this.setState(3);
                                    this.pendingAction = true;
                                    break;
                                }

                                this.planVerticalMove(heroSideY == 0, Game.randomRange(3, 6));
                                break;
                            }

                            // Up to 75 px in row: rolls below 20 (30 above difficulty 0) idle 3
                            // ticks and jump with mode 4, and below 70 close by (distance - 15) /
                            // 4 steps. Rolls below 85 walk the loop, and the rest walk it with the
                            // third pair at an edge. Beyond 75 px it only closes in: at 100 px
                            // that is 21 steps.
                            if(Math.abs(this.x - GameScreen.hero.x) <= 75)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) <= 6)
                                {
                                    if(roll < (Game.screen.difficulty == 0 ? 20 : 30))
                                    {
                                        this.idleTicks = 3;
                                        this.setState(4);
                                        break;
                                    }

                                    if(roll < 70)
                                    {
                                        this.planApproach(heroSideX == 1, (Math.abs(this.x - GameScreen.hero.x) - 15) / 4);
                                        this.idleTicks = 3;
                                        break;
                                    }

                                    if(roll < 85)
                                    {
                                        this.planRoute(this.type, 0);
                                        this.setState(1);
                                        break;
                                    }

                                    this.planRoute(this.type, 0);
                                    this.waypoints[4] = GameScreen.hero.facing == 1 ? this.maxX : this.minX;
                                    this.setState(1);
                                    break;
                                }

                                if(roll < 35)
                                {
                                    this.planApproach(heroSideX == 1, 4);
                                }
                                else
                                {
                                    if(roll < 50)
                                    {
                                        this.planRoute(this.type, 0);
                                        this.setState(1);
                                        break;
                                    }

                                    if(roll < 65)
                                    {
                                        this.planRoute(this.type, 0);
                                        this.waypoints[4] = GameScreen.hero.facing == 1 ? this.maxX : this.minX;
                                        this.setState(1);
                                        break;
                                    }

                                    this.planVerticalMove(heroSideY == 0, Game.randomRange(3, 6));
                                    break;
                                }

                                break;
                            }

                            this.planApproach(heroSideX == 1, (Math.abs(this.x - GameScreen.hero.x) - 15) / 4);
                            break;
                        // Bosses 30 to 33 plan single-leg walks directly: the first pair becomes a
                        // target pathSteps * stepX sideways or pathSteps * stepY vertically. The
                        // sideways sign follows heroSideX (smaller x when it is 1, as in
                        // planApproach), the screen half (beyond the middle of the camera goes
                        // toward smaller x), or facing. The vertical sign avoids the last 33 px
                        // before camera.height or follows compareY.
                        case 30:
                            if(Math.abs(this.x - GameScreen.hero.x) > 65)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    if(this.facing == heroSideX)
                                    {
                                        // bonus is 0 at difficulty 0 and 10 otherwise. At
                                        // difficulty 1, rolls below 30 charge with mode 3, below
                                        // 70 walk, and the rest shift vertically. Facing away from
                                        // the hero in this case, the fighter waits and decides
                                        // again next tick.
                                        int bonus;

                                        if(Game.screen.difficulty < 1)
                                        {
                                            bonus = 0;
                                        }
                                        else
                                        {
                                            bonus = 10;
                                        }

                                        if(roll < bonus + 20)
                                        {
                                            this.setState(3);
                                        }
                                        else if(roll < 80 - bonus)
                                        {
                                            this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                            this.waypoints[1] = this.y;
                                            this.setState(1);
                                        }
                                        else
                                        {
                                            this.waypoints[0] = this.x;
                                            this.waypoints[1] = this.y + (this.y > Game.screen.camera.height - 33 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                            this.setState(1);
                                        }
                                    }

                                    break;
                                }

                                if(roll < 30)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[0] = this.x;
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.setState(1);
                                }

                                break;
                            }

                            // From 31 to 65 px: rolls below 40 walk, 40 to 49 shift vertically,
                            // and higher rolls take no action this tick.
                            if(Math.abs(this.x - GameScreen.hero.x) > 30)
                            {
                                if(roll < 40)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else if(roll < 50)
                                {
                                    this.waypoints[0] = this.x;
                                    this.waypoints[1] = this.y + (this.y > Game.screen.camera.height - 33 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.setState(1);
                                }

                                break;
                            }

                            // Close and in row while facing the hero, at difficulty 0: rolls below
                            // 25 start mode 4, below 35 shift vertically, and the rest wait.
                            // Facing away, rolls below 70 walk toward the screen's other half.
                            if(Math.abs(this.y - GameScreen.hero.y) < 6)
                            {
                                if(this.facing == heroSideX)
                                {
                                    byte[] thresholds = new byte[2];
                                    if(Game.screen.difficulty < 1)
                                    {
                                        thresholds[0] = 25;
                                        thresholds[1] = 35;
                                    }
                                    else
                                    {
                                        thresholds[0] = 40;
                                        thresholds[1] = 30;
                                    }

                                    if(roll < thresholds[0])
                                    {
                                        this.setState(4);
                                    }
                                    else if(roll < thresholds[1])
                                    {
                                        this.waypoints[0] = this.x;
                                        this.waypoints[1] = this.y + (this.y > Game.screen.camera.height - 33 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                        this.setState(1);
                                    }
                                }
                                else if(roll < 70)
                                {
                                    this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                            }
                            else if(roll < 40)
                            {
                                this.waypoints[0] = this.x;
                                this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                this.setState(1);
                            }
                            else if(roll < 70)
                            {
                                this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                this.waypoints[1] = this.y;
                                this.setState(1);
                            }
                            else
                            {
                                this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                this.waypoints[1] = this.y;
                                this.setState(1);
                            }
                            break;
                        case 31:
                            // Type 31: beyond 65 px, in row and facing the hero, at difficulty 0:
                            // rolls below 20 use the mode 4 charge, below 60 walk, below 80 shift
                            // vertically, and the rest wait.
                            if(Math.abs(this.x - GameScreen.hero.x) > 65)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    if(this.facing == heroSideX)
                                    {
                                        byte[] thresholds = new byte[3];
                                        if(Game.screen.difficulty < 1)
                                        {
                                            thresholds[0] = 20;
                                            thresholds[1] = 60;
                                            thresholds[2] = 80;
                                        }
                                        else
                                        {
                                            thresholds[0] = 40;
                                            thresholds[1] = 70;
                                            thresholds[2] = 85;
                                        }

                                        if(roll < thresholds[0])
                                        {
                                            this.setState(4);
                                        }
                                        else if(roll < thresholds[1])
                                        {
                                            this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                            this.waypoints[1] = this.y;
                                            this.setState(1);
                                        }
                                        else if(roll < thresholds[2])
                                        {
                                            this.waypoints[0] = this.x;
                                            this.waypoints[1] = this.y + (this.y > Game.screen.camera.height - 33 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                            this.setState(1);
                                        }
                                    }

                                    break;
                                }

                                if(roll < 30)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.waypoints[0] = this.x;
                                    this.setState(1);
                                }

                                break;
                            }

                            // From 26 to 65 px at difficulty 0: rolls below 20 use mode 5, below
                            // 30 walk, and the rest walk the planRoute loop, with retreatCounter
                            // zeroed first.
                            if(Math.abs(this.x - GameScreen.hero.x) > 25)
                            {
                                byte[] thresholds = new byte[2];
                                if(Game.screen.difficulty < 1)
                                {
                                    thresholds[0] = 20;
                                    thresholds[1] = 30;
                                }
                                else
                                {
                                    thresholds[0] = 90;
                                    thresholds[1] = 70;
                                }

                                if(roll < thresholds[0])
                                {
                                    this.setState(5);
                                }
                                else if(roll < thresholds[1])
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.retreatCounter = 0;
                                    this.planRoute(this.type, 0);
                                    this.setState(1);
                                }

                                break;
                            }

                            // Close and in row, facing the hero, at difficulty 0: rolls below 10
                            // use mode 3, below 30 mode 5, below 70 shift vertically, and the rest
                            // wait. Above difficulty 0 the bounds are 30, 50 and 90. Facing away,
                            // it walks to the other half on rolls below 80 (60 above difficulty 0)
                            // and uses mode 5 otherwise.
                            if(Math.abs(this.y - GameScreen.hero.y) < 6)
                            {
                                if(this.facing == heroSideX)
                                {
                                    byte[] thresholds = new byte[3];
                                    if(Game.screen.difficulty < 1)
                                    {
                                        thresholds[0] = 10;
                                        thresholds[1] = 30;
                                        thresholds[2] = 70;
                                    }
                                    else
                                    {
                                        thresholds[0] = 30;
                                        thresholds[1] = 50;
                                        thresholds[2] = 90;
                                    }

                                    if(roll < thresholds[0])
                                    {
                                        this.setState(3);
                                    }
                                    else if(roll < thresholds[1])
                                    {
                                        this.setState(5);
                                    }
                                    else if(roll < thresholds[2])
                                    {
                                        this.waypoints[0] = this.x;
                                        this.waypoints[1] = this.y + (this.y > Game.screen.camera.height - 33 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                        this.setState(1);
                                    }
                                }
                                else if(roll < (Game.screen.difficulty < 1 ? 80 : 60))
                                {
                                    this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.setState(5);
                                }

                            }
                            else if(roll < 40)
                            {
                                this.waypoints[0] = this.x;
                                this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                this.setState(1);
                            }
                            else if(roll < 70)
                            {
                                this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                this.waypoints[1] = this.y;
                                this.setState(1);
                            }
                            else
                            {
                                this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                this.waypoints[1] = this.y;
                                this.setState(1);
                            }
                            break;
                        case 32:
                            // Type 32 beyond 60 px: in row, it starts its dash combo with mode 3
                            // on rolls below 60 and waits otherwise. Out of row, it walks on rolls
                            // below 70 and shifts vertically otherwise.
                            if(Math.abs(this.x - GameScreen.hero.x) > 60)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    if(roll < 60)
                                    {
                                        this.setState(3);
                                    }
                                }
                                else if(roll < 70)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[0] = this.x;
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.setState(1);
                                }

                                break;
                            }

                            // From 51 to 60 px, in row and facing the hero: the bounds are 20, 60
                            // and 80 at difficulty 0, and 30, 50 and 60 otherwise, for mode 4,
                            // walk and vertical shift.
                            if(Math.abs(this.x - GameScreen.hero.x) > 50)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    if(this.facing == heroSideX)
                                    {
                                        byte[] thresholds = new byte[3];
                                        if(Game.screen.difficulty < 1)
                                        {
                                            thresholds[0] = 20;
                                            thresholds[1] = 60;
                                            thresholds[2] = 80;
                                        }
                                        else
                                        {
                                            thresholds[0] = 30;
                                            thresholds[1] = 50;
                                            thresholds[2] = 60;
                                        }

                                        if(roll < thresholds[0])
                                        {
                                            this.setState(4);
                                        }
                                        else if(roll < thresholds[1])
                                        {
                                            this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                            this.waypoints[1] = this.y;
                                            this.setState(1);
                                        }
                                        else if(roll < thresholds[2])
                                        {
                                            this.waypoints[0] = this.x;
                                            this.waypoints[1] = this.y + (this.y > Game.screen.camera.height - 33 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                            this.setState(1);
                                        }
                                    }

                                    break;
                                }

                                if(roll < 30)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.waypoints[0] = this.x;
                                    this.setState(1);
                                }

                                break;
                            }

                            if(Math.abs(this.x - GameScreen.hero.x) > 28)
                            {
                                // From 29 to 50 px with the hero facing this fighter: at
                                // difficulty 0 the first bound is 0, so mode 4 is never chosen
                                // there, rolls below 30 walk, and the rest move toward the other
                                // half. Above difficulty 0, rolls below 10 pick mode 4 and below
                                // 70 walk.
                                if(GameScreen.hero.facing == GameScreen.hero.compareX(this.x))
                                {
                                    byte[] thresholds = new byte[2];
                                    if(Game.screen.difficulty < 1)
                                    {
                                        thresholds[0] = 0;
                                        thresholds[1] = 30;
                                    }
                                    else
                                    {
                                        thresholds[0] = 10;
                                        thresholds[1] = 70;
                                    }

                                    if(roll < thresholds[0])
                                    {
                                        this.setState(4);
                                    }
                                    else if(roll < thresholds[1])
                                    {
                                        this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                        this.waypoints[1] = this.y;
                                        this.setState(1);
                                    }
                                    else
                                    {
                                        this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                        this.waypoints[1] = this.y;
                                        this.setState(1);
                                    }

                                    break;
                                }

                                if(roll < (Game.screen.difficulty < 1 ? 30 : 70))
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                    break;
                                }

                                this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                this.waypoints[1] = this.y;
                                this.setState(1);
                                break;
                            }

                            // Within 28 px with the hero facing away: in row, rolls below 30 (60
                            // above difficulty 0) start mode 3 and the rest move to the other
                            // half. Out of row, rolls below 50 (70) shift vertically.
                            if(GameScreen.hero.facing != GameScreen.hero.compareX(this.x))
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    if(roll < (Game.screen.difficulty < 1 ? 30 : 60))
                                    {
                                        this.setState(3);
                                    }
                                    else
                                    {
                                        this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                        this.waypoints[1] = this.y;
                                        this.setState(1);
                                    }
                                }
                                else if(roll < (Game.screen.difficulty < 1 ? 50 : 70))
                                {
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.waypoints[0] = this.x;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }

                                break;
                            }

                            if(this.facing == heroSideX)
                            {
                                // In row and facing the hero at difficulty 0: rolls below 10 use
                                // mode 3, below 20 mode 5, and below 60 walk pathSteps * stepX
                                // toward larger x when facing is 1. Below 80 the fighter turns
                                // around and uses mode 4, and the rest wait.
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    byte[] thresholds = new byte[4];
                                    if(Game.screen.difficulty < 1)
                                    {
                                        thresholds[0] = 10;
                                        thresholds[1] = 20;
                                        thresholds[2] = 60;
                                        thresholds[3] = 80;
                                    }
                                    else
                                    {
                                        thresholds[0] = 10;
                                        thresholds[1] = 40;
                                        thresholds[2] = 70;
                                        thresholds[3] = 80;
                                    }

                                    if(roll < thresholds[0])
                                    {
                                        this.setState(3);
                                    }
                                    else if(roll < thresholds[1])
                                    {
                                        this.setState(5);
                                    }
                                    else if(roll < thresholds[2])
                                    {
                                        this.waypoints[0] = this.x + (this.facing == 1 ? pathSteps * this.stepX : -pathSteps * this.stepX);
                                        this.waypoints[1] = this.y;
                                        this.setState(1);
                                    }
                                    else if(roll < thresholds[3])
                                    {
                                        this.facing = this.horizontalFacing = 4 - this.facing;
                                        this.setState(4);
                                    }

                                    break;
                                }

                                if(roll < 20)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[0] = this.x + (this.facing == 1 ? pathSteps * this.stepX : -pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                break;
                            }

                            // Facing away from the hero: rolls below 30 shift vertically, below 80
                            // walk toward the other half, and the rest wait.
                            if(roll < 30)
                            {
                                this.waypoints[0] = this.x;
                                this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                this.setState(1);
                            }
                            else if(roll < 80)
                            {
                                this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                this.waypoints[1] = this.y;
                                this.setState(1);
                            }
                            break;
                        case 33:
                            // Type 33 far and level: 60% act. When isInView reports its spot it
                            // attacks in place (state 5) instead of walking.
                            if(Math.abs(this.x - GameScreen.hero.x) > 80)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    if(roll < 60)
                                    {
                                        if(Game.screen.isInView(this.x, this.y))
                                        {
                                            this.setState(5);
                                        }
                                        else
                                        {
                                            this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                            this.waypoints[1] = this.y;
                                            this.setState(1);
                                        }
                                    }
                                }
                                else if(roll < 70)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[0] = this.x;
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.setState(1);
                                }

                                break;
                            }

                            // From 46 to 80 px, in row and facing the hero: above half health at
                            // difficulty 0, rolls below 20 use mode 5 when isInView allows, below
                            // 40 walk, and the rest wait. At half health or less the first band
                            // uses mode 6 and is 50 wide (80 above difficulty 0).
                            if(Math.abs(this.x - GameScreen.hero.x) > 45)
                            {
                                if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                {
                                    if(this.facing == heroSideX)
                                    {
                                        if(this.health > this.maxHealth / 2)
                                        {
                                            byte[] thresholds = new byte[2];
                                            if(Game.screen.difficulty < 1)
                                            {
                                                thresholds[0] = 20;
                                                thresholds[1] = 40;
                                            }
                                            else
                                            {
                                                thresholds[0] = 40;
                                                thresholds[1] = 80;
                                            }

                                            if(roll < thresholds[0])
                                            {
                                                if(Game.screen.isInView(this.x, this.y))
                                                {
                                                    this.setState(5);
                                                }
                                                else
                                                {
                                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                                    this.waypoints[1] = this.y;
                                                    this.setState(1);
                                                }
                                            }
                                            else if(roll < thresholds[1])
                                            {
                                                this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                                this.waypoints[1] = this.y;
                                                this.setState(1);
                                            }
                                        }
                                        else
                                        {
                                            byte[] thresholds = new byte[2];
                                            if(Game.screen.difficulty < 1)
                                            {
                                                thresholds[0] = 50;
                                                thresholds[1] = 70;
                                            }
                                            else
                                            {
                                                thresholds[0] = 80;
                                                thresholds[1] = 100;
                                            }

                                            if(roll < thresholds[0])
                                            {
                                                if(Game.screen.isInView(this.x, this.y))
                                                {
                                                    this.setState(6);
                                                }
                                                else
                                                {
                                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                                    this.waypoints[1] = this.y;
                                                    this.setState(1);
                                                }
                                            }
                                            else if(roll < thresholds[1])
                                            {
                                                this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                                this.waypoints[1] = this.y;
                                                this.setState(1);
                                            }
                                        }
                                    }
                                }
                                else if(roll < 30)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.waypoints[0] = this.x;
                                    this.setState(1);
                                }

                                break;
                            }

                            // From 36 to 45 px, facing the hero and in row: at difficulty 0 the
                            // first bound is 0, so rolls below 30 walk pathSteps * stepX toward
                            // larger x when facing is 1, and the rest wait. Out of row, rolls
                            // below 20 walk by heroSideX and the others by facing. Facing away, it
                            // walks toward the other half.
                            if(Math.abs(this.x - GameScreen.hero.x) > 35)
                            {
                                if(this.facing == heroSideX)
                                {
                                    if(Math.abs(this.y - GameScreen.hero.y) < 6)
                                    {
                                        byte[] thresholds = new byte[2];
                                        if(Game.screen.difficulty < 1)
                                        {
                                            thresholds[0] = 0;
                                            thresholds[1] = 30;
                                        }
                                        else
                                        {
                                            thresholds[0] = 20;
                                            thresholds[1] = 30;
                                        }

                                        if(roll < thresholds[0])
                                        {
                                            if(Game.screen.isInView(this.x, this.y))
                                            {
                                                this.setState(5);
                                            }
                                            else
                                            {
                                                this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                                this.waypoints[1] = this.y;
                                                this.setState(1);
                                            }
                                        }
                                        else if(roll < thresholds[1])
                                        {
                                            this.waypoints[0] = this.x + (this.facing == 1 ? pathSteps * this.stepX : -pathSteps * this.stepX);
                                            this.waypoints[1] = this.y;
                                            this.setState(1);
                                        }
                                    }
                                    else if(roll < 20)
                                    {
                                        this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                        this.waypoints[1] = this.y;
                                        this.setState(1);
                                    }
                                    else
                                    {
                                        this.waypoints[0] = this.x + (this.facing == 1 ? pathSteps * this.stepX : -pathSteps * this.stepX);
                                        this.waypoints[1] = this.y;
                                        this.setState(1);
                                    }
                                }
                                else
                                {
                                    this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }

                                break;
                            }

                            if(Math.abs(this.y - GameScreen.hero.y) < 6)
                            {
                                // 35 px or less, in row and facing the hero, at difficulty 0:
                                // rolls below 25 use mode 3, below 40 mode 5 when isInView allows,
                                // below 55 shift vertically, and the rest wait.
                                if(this.facing == heroSideX)
                                {
                                    byte[] thresholds = new byte[3];
                                    if(Game.screen.difficulty < 1)
                                    {
                                        thresholds[0] = 25;
                                        thresholds[1] = 40;
                                        thresholds[2] = 55;
                                    }
                                    else
                                    {
                                        thresholds[0] = 40;
                                        thresholds[1] = 60;
                                        thresholds[2] = 80;
                                    }

                                    if(roll < thresholds[0])
                                    {
                                        this.setState(3);
                                    }
                                    else if(roll < thresholds[1])
                                    {
                                        if(Game.screen.isInView(this.x, this.y))
                                        {
                                            this.setState(5);
                                        }
                                        else
                                        {
                                            this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                            this.waypoints[1] = this.y;
                                            this.setState(1);
                                        }
                                    }
                                    else if(roll < thresholds[2])
                                    {
                                        this.waypoints[0] = this.x;
                                        this.waypoints[1] = this.y + (this.y > Game.screen.camera.height - 33 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                        this.setState(1);
                                    }
                                }
                                else if(roll < (Game.screen.difficulty < 1 ? 70 : 30))
                                {
                                    // Only facing flips here. The flip holds because faceTarget
                                    // acts only in modes 0 to 2, and the next tick decides again
                                    // with the new facing.
                                    this.facing = this.horizontalFacing = 4 - this.facing;
                                }
                                else
                                {
                                    this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }

                                break;
                            }

                            // Out of row at 35 px or less: facing the hero, rolls below 50 walk by
                            // heroSideX and the rest shift vertically. Facing away, rolls below 30
                            // shift, below 80 walk to the other half, and the rest wait.
                            if(this.facing == heroSideX)
                            {
                                if(roll < 50)
                                {
                                    this.waypoints[0] = this.x + (heroSideX == 1 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                    this.waypoints[1] = this.y;
                                    this.setState(1);
                                }
                                else
                                {
                                    this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                    this.waypoints[0] = this.x;
                                    this.setState(1);
                                }
                            }
                            else if(roll < 30)
                            {
                                this.waypoints[1] = this.y + (heroSideY == 0 ? -pathSteps * this.stepY : pathSteps * this.stepY);
                                this.waypoints[0] = this.x;
                                this.setState(1);
                            }
                            else if(roll < 80)
                            {
                                this.waypoints[0] = this.x + (this.x - Game.screen.camera.x > Game.screen.camera.width / 2 ? -pathSteps * this.stepX : pathSteps * this.stepX);
                                this.waypoints[1] = this.y;
                                this.setState(1);
                            }
                            break;
                        default:
                            break;
                    }

                    break;
                }

                // off screen: walk back toward the hero
                this.planApproach(heroSideX == 1, pathSteps);
                break;
            default:
                break;
        }

        // shake and tickHold run every tick after the mode branch, including ticks where that
        // branch changed state. shake is told whether the hero faces 3.
        this.shake(GameScreen.hero.facing == 3);
        this.tickHold();

        // When the animation has finished and no hold is running, the state ends, with two
        // exceptions. Bosses inside a sequence (subState 1 to 3 in modes 3 to 8) keep going, and
        // modes above 10 other than 12 end on their own timing. Everything else goes to nextMode
        // if one was set, otherwise to mode 0.
        if(this.finished && !this.paused)
        {
            if(this.type >= 30 && this.type <= 33 && this.mode >= 3 && this.mode <= 8 && this.subState > 0 && this.subState < 4)
            {
                return;
            }

            if(this.mode > 10 && this.mode != 12)
            {
                return;
            }

            if(this.nextMode != -1)
            {
                this.setState(this.nextMode);
            }
            else
            {
                this.setState(0);
            }
        }

        // minions fall when the boss is defeated
        if((this.mode == 0 || this.mode == 1 || this.mode == 16) && this.type >= 25 && this.type <= 29 && Game.screen.boss != null && Game.screen.boss.health <= 0)
        {
            // Zero health makes knockdown 15 end in mode 11, so each felled minion still pays its
            // reward.
            this.health = 0;
            this.setState(15);
        }

        // The effect sprite is dropped once its animation has finished.
        if(this.shadow != null && this.shadow.finished)
        {
            this.shadow = null;
        }

    }

    /**
     * Only type 42 pickups with 60 or fewer ticks left skip super.update on some ticks. Remainders
     * 3 and 4 of timer % 5 update, so 58 and 59 do and 55 to 57 do not. All other types, and
     * pickups above 60, update every tick.
     */
    public final void update()
    {
        if(this.type != 42)
        {
            super.update();
        }
        else if(this.timer <= 60)
        {
            // pickup blinks before it disappears
            if(this.timer % 5 > 2)
            {
                super.update();
            }
        }
        else
        {
            super.update();
        }
    }

    /**
     * Writes this fighter's health and maximum to the screen's target fields, or -1 to both to
     * clear them. healthBarTicks decides which.
     */
    private void publishStats(boolean active)
    {
        if(active)
        {
            Game.screen.targetHealth = this.health;
            Game.screen.targetMaxHealth = this.maxHealth;
        }
        else
        {
            Game.screen.targetHealth = -1;
            Game.screen.targetMaxHealth = -1;
        }
    }

    /**
     * Lowers health by amount, never below 0: 5 health minus 10 gives 0. It returns true in every
     * case and changes no state; callers such as the mode 13 sweep set the state themselves.
     */
    public final boolean takeDamage(int amount, boolean flag)
    {
        this.health = Math.max(0, this.health - amount);
        return true;
    }

    /**
     * Sets mode and animation directly, bypassing setState's early return and setup, so subState,
     * nextMode and the timers keep their values. Facing becomes 1, and mirroring follows side
     * instead. updateAi and the pickup conversions use it.
     */
    public final void resetState(int state)
    {
        this.mirrored = this.side == 3;
        this.mode = state;
        this.facing = 1;
        this.horizontalFacing = 1;

        if(state != 99)
        {
            this.setAnimation(state);
        }
    }

    /**
     * Second per-tick routine. Its modes, set through resetState, work as follows: in mode 0 it
     * waits for zero health or runs a pickup's lifetime, in mode 1 it plays the animation mirrored
     * by side, and in mode 2 it turns into a pickup when the animation ends. A fighter more than
     * 64 px left of the camera is removed in any mode, pickups included.
     */
    final void updateAi()
    {
        if(this.x < Game.screen.camera.x - 64)
        {
            this.setState(99);
        }

        if(this.mode == 99)
        {
            return;
        }

        switch(this.mode)
        {
            case 0:
                // A non-pickup whose health is 0 records compareX(hero.x) in side, then moves 10
                // px toward smaller x when side is 3 and toward larger x otherwise.
                if(this.type != 42 && this.type != 43)
                {
                    if(this.health == 0)
                    {
                        this.side = this.compareX(GameScreen.hero.x);
                        this.resetState(1);
                        this.x += this.side == 3 ? -10 : 10;
                    }

                    break;
                }

                // Types 42 and 43 count timer down here. Type 42 is removed when it reaches 0, but
                // type 43 is neither timed out nor collected.
                this.timer = Math.max(0, this.timer - 1);

                if(this.timer == 0 && this.type != 43)
                {
                    this.setState(99);
                    return;
                }

                if(this.collidesWith(GameScreen.hero, false) && this.type != 43)
                {
                    // Collecting a drop from the death roll clears dropOnField, allowing a later
                    // death to drop again.
                    if(this.dropMode != -1)
                    {
                        Game.screen.dropOnField = false;
                    }

                    // Collecting sets hero.ally to a new Sprite(34, 4) before the pickup's value
                    // is applied.
                    GameScreen.hero.ally = new Sprite(34, 4);

                    // Below full health, the pickup's power goes to hero.applyDamage with its
                    // second argument true; at full health the reward is scored instead. A level 1
                    // pickup passes 80 or scores 250.
                    if(GameScreen.hero.health != GameScreen.hero.maxHealth)
                    {
                        GameScreen.hero.applyDamage(this.power, true);
                    }
                    else
                    {
                        Game.screen.score += this.reward;
                    }

                    this.setState(99);
                }

                break;
            case 1:
                // Mode 1 keeps the sprite mirrored by side and moves to mode 2 when its animation
                // finishes.
                this.mirrored = this.side == 3;

                if(this.finished)
                {
                    this.resetState(2);
                }
                break;
            case 2:
                // Only bodies with level 0 or more convert, and type 43 never does. The level
                // chooses the tier: level 2 gives hitW 32, power 120 and reward 500.
                if(this.finished && this.type != 43 && this.level >= 0)
                {
                    // turn into a pickup
                    this.resetState(0);
                    this.setType(42, this.level);
                    this.configure(this.level);
                    this.timer = 120;

                    // The new pickup is pulled back into view. Left of camera.x, it is placed half
                    // its width inside camera.x. More than 208 px right of camera.x, it is placed
                    // half its width inside camera.x + camera.width. A hitW of 16 gives camera.x +
                    // 8 on the left.
                    if(this.x - Game.screen.camera.x < 0)
                    {
                        this.x = Game.screen.camera.x + (this.hitW >> 1);
                    }
                    else if(this.x - Game.screen.camera.x > 208)
                    {
                        this.x = Game.screen.camera.x + Game.screen.camera.width - (this.hitW >> 1);
                    }

                    // y is kept within 120 to 170, so a body at 180 moves to 170.
                    this.y = Math.max(120, Math.min(170, this.y));
                }

                // A type 43 in mode 2 without an effect sprite calls playEventOnce(6).
                if(this.type == 43 && this.shadow == null)
                {
                    Game.screen.playEventOnce(6);
                }
                break;
            default:
                break;
        }

        if(this.shadow != null && this.shadow.finished)
        {
            this.shadow = null;
        }
    }

    /**
     * Sets a one-pair walk dist steps along x, toward smaller x when left is true, and starts mode
     * 1. Only pair 0 is written, so the caller must already have cleared the other pairs. A target
     * within rangeW - 5 of the hero moves to exactly that distance on its own side. Example: x
     * 180, left, dist 22, stepX 4 gives 92. With hero.x 100 and rangeW 25, 92 is within 20 and
     * below 100, so the target becomes 80.
     */
    private void planApproach(boolean left, int dist)
    {
        this.waypoints[0] = this.x + (left ? -dist * stepX : dist * stepX);

        // keep just outside the hero's reach
        if(Math.abs(waypoints[0] - GameScreen.hero.x) <= rangeW - 5)
        {
            waypoints[0] = waypoints[0] > GameScreen.hero.x ? GameScreen.hero.x + (rangeW - 5) : GameScreen.hero.x - (rangeW - 5);
        }

        waypoints[1] = y;
        setState(1);
    }

    /**
     * Works like planApproach along y: dist steps of stepY, toward smaller y when up is true,
     * pushed out to exactly rangeH from the hero's y if it lands within it. Example: y 140, up,
     * dist 3, stepY 2 gives 134. With hero.y 130 and rangeH 6, the gap of 4 is too small, so the
     * target becomes 136.
     */
    private void planVerticalMove(boolean up, int dist)
    {
        waypoints[0] = x;
        waypoints[1] = y + (up ? -dist * stepY : dist * stepY);

        if(Math.abs(waypoints[1] - GameScreen.hero.y) <= rangeH)
        {
            waypoints[1] = waypoints[1] > GameScreen.hero.y ? GameScreen.hero.y + rangeH : GameScreen.hero.y - rangeH;
        }

        setState(1);
    }

    private void announce(String text)
    {
    }
}
