package BrinoVex;

import javax.microedition.lcdui.Graphics;

/**
 * One of the four runners; units[0] is the hero. The commands only set what the unit does, and
 * update, called once per frame after all AI decisions, does it. States: 9 standing, 11 walking,
 * 12 sprinting, 1 in the air, 3 and 4 striking left and right, 8 knocked back, 13 stumbling, 15
 * out.
 */
public class Unit {
    /** Pixels per step; a sprint steps twice as far. */
    static final int SPEED = 3;
    /** Frames in the air; a jump rises for the first half at most. */
    static final int JUMP_FRAMES = 14;
    /** Frames of a blow; the blow box is out on one of them. */
    static final int STRIKE_FRAMES = 4;
    /** Frames knocked back or stumbling, and frames after that until hit clears. */
    static final int HURT_FRAMES = 6;
    GameCanvas world;
    int index;
    int posX;
    int posY;
    int groundY;
    // body box
    int leftEdge;
    int topEdge;
    int rightEdge;
    int bottomEdge;
    // feet box, the one that pathCost measures
    int hitboxLeft;
    int hitboxTop;
    int hitboxRight;
    int hitboxBottom;
    // blow box; baseX is -1 while no blow is struck
    int baseX = -1;
    int baseY;
    int headX;
    int feetY;
    int state = 9;
    int health = 100;
    boolean hit;
    boolean sprinting;
    boolean mirrored;
    boolean frozen;
    boolean finished;
    boolean jumping;
    boolean bouncing;
    boolean facingLeft;
    Obstacle carried;
    // the step asked for this frame, -1, 0 or 1 on each axis
    int moveX;
    int moveY;
    // frames left of a jump, blow or hurt; then frames until hit clears
    int timer;
    int hitTimer;
    // a jump's drift or a knock's direction
    int driftX;
    // drawn height above the ground, and where the jump took off
    int lift;
    int takeoffX;
    int takeoffY;
    int tick;

    public Unit(GameCanvas world, int index) {
        this.world = world;
        this.index = index;
    }

    void turnLeft() {
        this.moveX = -1;
    }

    void turnRight() {
        this.moveX = 1;
    }

    void tryUp() {
        this.moveY = -1;
    }

    void tryDuck() {
        this.moveY = 1;
    }

    /**
     * With an item, throws it the way the unit faces; else strikes left.
     */
    void startPunch() {
        if (!this.ready()) {
            return;
        }
        if (this.carried != null) {
            this.carried.state = 2;
            this.carried.x = this.mirrored ? this.leftEdge : this.rightEdge;
            this.carried.y = this.groundY - 14;
            this.carried.movingLeft = this.mirrored;
            this.carried.floorY = this.groundY;
            this.carried.owner = this;
            this.carried = null;
            return;
        }
        this.mirrored = true;
        this.state = 3;
        this.timer = STRIKE_FRAMES;
    }

    /**
     * With an item, strikes with it the way the unit faces; else strikes right.
     */
    void startGrab() {
        if (!this.ready()) {
            return;
        }
        if (this.carried == null) {
            this.mirrored = false;
        }
        this.state = 4;
        this.timer = STRIKE_FRAMES;
    }

    /**
     * Kinds 3 and 4 are carried; kind 5 gives false, and the caller eats it. Full hands take
     * nothing.
     */
    boolean grab(Obstacle item) {
        if (this.carried != null) {
            return true;
        }
        if (item.kind == Obstacle.KIND_FOOD) {
            return false;
        }
        this.carried = item;
        item.owner = this;
        item.state = 1;
        return true;
    }

    void startJump() {
        this.leap(-1);
    }

    void startStep() {
        this.leap(0);
    }

    void startPush() {
        this.leap(1);
    }

    /**
     * Struck by a blow: knocked back against the way it faces. While hit is set, blows do not
     * land again, so a runner cannot be held down.
     */
    void startDash() {
        if (this.state == 15 || this.hit) {
            return;
        }
        this.hurt(8);
        this.driftX = this.mirrored ? 1 : -1;
    }

    /**
     * Struck by an item, whose 10 health are already taken; out at 0.
     */
    void stumble() {
        if (this.state == 15) {
            return;
        }
        this.hurt(this.health <= 0 ? 15 : 13);
    }

    /**
     * Each new stage: standing, with what it carries; a unit that is out stays out.
     */
    void startNeutral() {
        if (this.state != 15) {
            this.state = 9;
        }
        this.timer = 0;
        this.lift = 0;
        this.hit = false;
        this.hitTimer = 0;
        this.sprinting = false;
        this.bouncing = false;
        this.jumping = false;
        this.baseX = -1;
    }

    void update() {
        int dx = this.moveX;
        int dy = this.moveY;
        this.moveX = 0;
        this.moveY = 0;
        this.baseX = -1;
        if (this.finished) {
            return;
        }
        this.place();
        // The computer's runners wait at the start until the hero's first step.
        if (this.frozen) {
            if (this.world.hero.state != 11 && this.world.hero.state != 12) {
                return;
            }
            this.frozen = false;
        }
        this.tick++;
        int speed = this.sprinting ? SPEED * 2 : SPEED;
        if (this.state == 1 || this.state == 9 || this.state == 11 || this.state == 12) {
            if (dx != 0) {
                this.mirrored = dx < 0;
            }
        }
        switch (this.state) {
            case 1: {
                // In the air only terrain costing over COST_200 stops a step, and steps keep the
                // walking speed, so a jump up from stage 2's band lands just above it.
                this.step(this.driftX * SPEED, 0, GameCanvas.COST_200);
                this.step(dx * SPEED, dy * SPEED, GameCanvas.COST_200);
                if (this.jumping || this.timer <= JUMP_FRAMES / 2) {
                    this.bouncing = false;
                }
                this.lift += this.bouncing ? 4 : -4;
                if (this.lift < 0) {
                    this.lift = 0;
                }
                if (--this.timer <= 0) {
                    this.state = 9;
                    this.lift = 0;
                    this.bouncing = false;
                    this.jumping = false;
                    // A jump that comes down where no step could stand lands back where it took off.
                    if (this.world.pathCost(this.hitboxLeft, this.hitboxTop, this.hitboxRight, this.hitboxBottom) > 10) {
                        this.posX = this.takeoffX;
                        this.posY = this.takeoffY;
                        this.place();
                    }
                }
                break;
            }
            case 3:
            case 4: {
                // The bare-handed blow box reaches 10 pixels out on one frame.
                if (--this.timer == STRIKE_FRAMES / 2 && this.carried == null) {
                    this.baseX = this.state == 3 ? this.leftEdge - 10 : this.rightEdge;
                    this.headX = this.baseX + 10;
                    this.baseY = this.topEdge;
                    this.feetY = this.bottomEdge;
                }
                if (this.timer <= 0) {
                    this.state = 9;
                }
                break;
            }
            case 8:
                this.step(this.driftX * SPEED, 0, 10);
                // fall through
            case 13: {
                if (--this.timer <= 0) {
                    this.state = 9;
                    this.hitTimer = HURT_FRAMES;
                }
                break;
            }
            case 15:
                break;
            default: {
                if (this.step(dx * speed, dy * speed, 10)) {
                    this.state = this.sprinting ? 12 : 11;
                } else {
                    this.state = 9;
                    this.sprinting = false;
                }
            }
        }
        if (this.hitTimer > 0 && --this.hitTimer == 0) {
            this.hit = false;
        }
        if (this.carried != null) {
            this.carried.floorY = this.groundY;
        }
        // Past the right edge the runner finishes, takes the first free arrival slot and waits.
        if (this.leftEdge > this.world.mapPixelWidth) {
            this.finished = true;
            for (int i = 0; i < this.world.arrivalSlots.length; i++) {
                if (this.world.arrivalSlots[i] == -1) {
                    this.world.arrivalSlots[i] = this.index;
                    break;
                }
            }
            this.leftEdge = -1;
            this.topEdge = -1;
            this.rightEdge = -1;
            this.bottomEdge = -1;
            if (this == this.world.hero) {
                this.world.nextStage();
            }
        }
    }

    /**
     * A head cell over a body cell for the state's pose, then the carried item.
     */
    void drawState(Graphics g) {
        if (this.finished || this.world.imgObj == null) {
            return;
        }
        int sheetWidth = this.world.imgObj.getWidth();
        int x = this.posX + this.world.mapX;
        int y = this.posY - this.lift + this.world.mapY;
        int pose = 0;
        switch (this.state) {
            case 11:
            case 12:
                pose = this.tick / 2 % 2;
                break;
            case 1:
                pose = 2;
                break;
            case 3:
            case 4:
                pose = 3;
                break;
            case 8:
            case 13:
                pose = 4;
                break;
            case 15:
                pose = 5;
                break;
        }
        int head = 14 * this.index;
        int body = 80 + 17 * pose;
        if (this.mirrored) {
            head = sheetWidth - head - 14;
            body = sheetWidth - body - 17;
        }
        g.setClip(x + 1, y - 16, 14, 16);
        g.drawImage(this.world.imgObj, x + 1 - head, y - 16, 16 | 4);
        g.setClip(x, y, 17, 24);
        g.drawImage(this.world.imgObj, x - body, y - 34, 16 | 4);
        if (this.carried != null) {
            this.carried.drawAt(g, this.mirrored ? this.leftEdge : this.rightEdge, this.groundY - 14 - this.lift, this.mirrored,
                this.state == 4 && this.timer == STRIKE_FRAMES / 2);
        }
    }

    /**
     * Standing, walking or sprinting, and free to act.
     */
    private boolean ready() {
        return !this.finished && !this.frozen && (this.state == 9 || this.state == 11 || this.state == 12);
    }

    private void leap(int direction) {
        if (!this.ready()) {
            return;
        }
        this.state = 1;
        this.timer = JUMP_FRAMES;
        this.takeoffX = this.posX;
        this.takeoffY = this.posY;
        this.driftX = direction;
        this.bouncing = true;
        this.jumping = false;
    }

    private void hurt(int newState) {
        this.state = newState;
        this.timer = HURT_FRAMES;
        this.hit = true;
        this.lift = 0;
        this.bouncing = false;
        this.jumping = false;
        this.world.playHit();
    }

    /**
     * Moves by dx, dy unless the moved feet box costs more than limit.
     */
    private boolean step(int dx, int dy, int limit) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        if (this.world.pathCost(this.hitboxLeft + dx, this.hitboxTop + dy, this.hitboxRight + dx, this.hitboxBottom + dy) > limit) {
            return false;
        }
        this.posX += dx;
        this.posY += dy;
        this.place();
        return true;
    }

    /**
     * The boxes follow posX and posY: the feet line is a cell below posY.
     */
    private void place() {
        this.groundY = this.posY + 24;
        this.leftEdge = this.posX;
        this.rightEdge = this.posX + 17;
        this.topEdge = this.posY - 16;
        this.bottomEdge = this.groundY;
        this.hitboxLeft = this.posX + 2;
        this.hitboxRight = this.posX + 15;
        this.hitboxTop = this.groundY - 5;
        this.hitboxBottom = this.groundY;
    }
}

// End of file.
