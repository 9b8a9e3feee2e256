/*
 * Moves and paints a map object placed on a tile grid; kinds three and four have resting, sliding
 * and falling poses, the food kind only a resting one. update advances x and y according to state,
 * and draw picks the painter for that state, clipping world.imgObj down to one sprite cell.
 * drawStatic and drawWalking store the box they computed in leftX..bottomY, which update reads for
 * its map-edge test, while left..bottom hold what draw reports, -1 when nothing is tracked. floorY
 * is set only by drawStatic, so the object must be drawn at rest before a fall can land at the
 * right height.
 */
package BrinoVex;

import javax.microedition.lcdui.Graphics;

public class Obstacle {
    static final int KIND_THREE = 3;
    static final int KIND_FOUR = 4;
    static final int KIND_FOOD = 5;
    /**
     * Box reported by the latest draw; draw, drawAt and drawWalking reset all four to -1 before
     * painting, so -1 means no tracked box.
     */
    int left;
    int right;
    int top;
    int bottom;
    int x;
    int y;
    int row;
    int column;
    /**
     * 0 rests, 2 slides, 6 falls; update and draw act on no other value.
     */
    int state;
    /**
     * Pixels above floorY at which a fall counts as landing; stays zero for food.
     */
    int stopOffset;
    /**
     * Next entry of the bounce table in update; once past its end the fall stops.
     */
    int bounceIndex;
    /**
     * Animation counter: counts down from 100 while sliding, up to 100 while falling, and picks
     * the pose in drawWalking.
     */
    int frameTick;
    /**
     * Sideways direction used by both the slide and the fall drift.
     */
    boolean movingLeft;
    boolean paused;
    boolean dead;
    int kind;
    GameCanvas world;
    /**
     * Landing line for falls, taken from the bottom edge computed by the last drawStatic.
     */
    int floorY;
    Unit owner;
    /**
     * Box from the last drawStatic or drawWalking; it persists across draws and feeds update's
     * edge test.
     */
    int leftX;
    int topY;
    int rightX;
    int bottomY;


    public Obstacle(GameCanvas world, int column, int row, int kind) {
        this.world = world;
        this.column = column;
        this.row = row;
        // Pixel position is the tile corner plus 12 on each axis, e.g. column 3 gives x = 3 *
        // TILE_SIZE + 12.
        this.x = (this.column * GameCanvas.TILE_SIZE + 12);
        this.y = (this.row * GameCanvas.TILE_SIZE + 12);
        this.state = 0;
        this.kind = kind;
        // Only kinds three and four get a landing offset; food keeps zero.
        switch (kind) {
            case KIND_THREE:
                this.stopOffset = 10;
                break;
            case KIND_FOUR:
                this.stopOffset = 7;
                break;
        }
    }

    /**
     * Paints a pose at the given map coordinates rather than at x and y: the small resting cell,
     * or, when extended, the wider cell whose box goes into left..bottom. mirrored grows the box
     * leftward from x instead of rightward, and the height grows upward from y, e.g. kind three
     * extended and mirrored at x 40, y 30 gives left 25, right 40, top 20, bottom 30.
     */
    void drawAt(Graphics g, int x, int y, boolean mirrored, boolean extended) {
        final int screenX = x + this.world.mapX;
        final int screenY = y + this.world.mapY;
        boolean visible = true;
        bottom = -1;
        top = -1;
        right = -1;
        left = -1;
        // Culling test in screen coordinates (map position plus world.mapX and mapY); a culled
        // pose still records its bounds.
        if (screenX + 15 < 0 || screenX > Game.screenWidth || screenY + 10 < 0 || screenY > GameCanvas.VIEW_HEIGHT) {
            visible = false;
        }
        switch (this.kind) {
            case KIND_THREE: {
                // only the extended pose tracks its bounds
                if (extended) {
                    if (mirrored) {
                        left = (right = x);
                        left -= 15;
                        top = (bottom = y);
                        top -= 10;
                        if (visible) {
                            g.setClip(screenX - 15, screenY - 10, 15, 10);
                            // Drawing the whole sheet anchored top-left (16 | 4 is TOP | LEFT) at
                            // an offset brings the wanted cell under the clip; the mirrored cell
                            // is located by measuring from the sheet's right edge.
                            g.drawImage(this.world.imgObj,
                                    screenX - 15 - (this.world.imgObj.getWidth() - 80 - 15), screenY - 10 - 81, 16 | 4);
                        }
                    } else {
                        left = (right = x);
                        right += 15;
                        top = (bottom = y);
                        top -= 10;
                        if (visible) {
                            g.setClip(screenX, screenY - 10, 15, 10);
                            g.drawImage(this.world.imgObj,
                                    screenX - 80, screenY - 10 - 81, 16 | 4);
                        }
                    }
                    break;
                }
                // Non-extended poses leave left..bottom at -1 and draw without the visibility
                // check.
                if (mirrored) {
                    g.setClip(screenX - 8, screenY - 8, 8, 8);
                    g.drawImage(this.world.imgObj,
                            screenX - 8 - 36, screenY - 8 - 78, 16 | 4);
                    break;
                }
                g.setClip(screenX, screenY - 8, 8, 8);
                g.drawImage(this.world.imgObj,
                        screenX - (this.world.imgObj.getWidth() - 36 - 8), screenY - 8 - 78, 16 | 4);
                break;
            }
            case KIND_FOUR: {
                if (extended) {
                    if (mirrored) {
                        left = (right = x);
                        left -= 16;
                        top = (bottom = y);
                        top -= 7;
                        if (visible) {
                            g.setClip(screenX - 16, screenY - 7, 16, 7);
                            g.drawImage(this.world.imgObj,
                                    screenX - 16 - (this.world.imgObj.getWidth() - 98 - 16), screenY - 7 - 84, 16 | 4);
                        }
                    } else {
                        left = (right = x);
                        right += 16;
                        top = (bottom = y);
                        top -= 7;
                        if (visible) {
                            g.setClip(screenX, screenY - 7, 16, 7);
                            g.drawImage(this.world.imgObj,
                                    screenX - 98, screenY - 7 - 84, 16 | 4);
                        }
                    }
                    break;
                }
                if (mirrored) {
                    g.setClip(screenX - 13, screenY - 13, 13, 13);
                    g.drawImage(this.world.imgObj,
                            screenX - 13 - 36, screenY - 13 - 65, 16 | 4);
                    break;
                }
                g.setClip(screenX, screenY - 13, 13, 13);
                g.drawImage(this.world.imgObj,
                        screenX - (this.world.imgObj.getWidth() - 36 - 13), screenY - 13 - 65, 16 | 4);
                break;
            }
        }
    }

    /**
     * Paints the walking animation at x and y: four poses each last a quarter of period, with
     * boxes placed around x,y. At the end left..bottom copy leftX..bottomY; for food no case runs,
     * so the previously stored box is what gets copied.
     */
    void drawWalking(Graphics g, int period) {
        final int screenX = this.x + this.world.mapX;
        final int screenY = this.y + this.world.mapY;
        boolean visible = true;
        if (screenX + 15 < 0 || screenX > Game.screenWidth || screenY + 13 < 0 || screenY > GameCanvas.VIEW_HEIGHT) {
            visible = false;
        }
        // animation frame within the period, split into four quarters
        final int frame = this.frameTick % period;
        bottom = -1;
        top = -1;
        right = -1;
        left = -1;
        switch (this.kind) {
            case KIND_THREE: {
                // With period 8, frames 0-1, 2-3, 4-5 and 6-7 select the four poses; with period 4
                // each pose lasts one frame.
                if (frame < period / 4 * 1) {
                    // Kind three's first two poses are 13 by 13 starting at x-6, y-6; the last two
                    // use the wider 15 by 10 cell.
                    this.leftX = this.x - 6;
                    this.rightX = this.leftX + 13;
                    this.topY = this.y - 6;
                    this.bottomY = this.topY + 13;
                    if (visible) {
                        g.setClip(screenX - 6, screenY - 6, 13, 13);
                        g.drawImage(this.world.imgObj,
                                screenX - 6 - 36, screenY - 6 - 78, 16 | 4);
                        break;
                    }
                    break;
                } else if (frame < period / 4 * 2) {
                    this.leftX = this.x - 6;
                    this.rightX = this.leftX + 13;
                    this.topY = this.y - 6;
                    this.bottomY = this.topY + 13;
                    if (visible) {
                        g.setClip(screenX - 6, screenY - 6, 13, 13);
                        g.drawImage(this.world.imgObj,
                                screenX - 6 - (this.world.imgObj.getWidth() - 36 - 13), screenY - 6 - 78, 16 | 4);
                        break;
                    }
                    break;
                } else if (frame < period / 4 * 3) {
                    this.leftX = this.x - 7;
                    this.rightX = this.leftX + 15;
                    this.topY = this.y - 5;
                    this.bottomY = this.topY + 10;
                    if (visible) {
                        g.setClip(screenX - 7, screenY - 5, 15, 10);
                        g.drawImage(this.world.imgObj,
                                screenX - 7 - (this.world.imgObj.getWidth() - 80 - 16), screenY - 5 - 81, 16 | 4);
                        break;
                    }
                    break;
                } else {
                    this.leftX = this.x - 7;
                    this.rightX = this.leftX + 15;
                    this.topY = this.y - 5;
                    this.bottomY = this.topY + 10;
                    if (visible) {
                        g.setClip(screenX - 7, screenY - 5, 15, 10);
                        g.drawImage(this.world.imgObj,
                                screenX - 7 - 81, screenY - 5 - 81, 16 | 4);
                        break;
                    }
                    break;
                }
            }
            case KIND_FOUR: {
                if (frame < period / 4 * 1) {
                    this.leftX = this.x - 6;
                    this.rightX = this.leftX + 13;
                    this.topY = this.y - 6;
                    this.bottomY = this.topY + 13;
                    if (visible) {
                        g.setClip(screenX - 6, screenY - 6, 13, 13);
                        g.drawImage(this.world.imgObj,
                                screenX - 6 - 36, screenY - 6 - 65, 16 | 4);
                        break;
                    }
                    break;
                } else if (frame < period / 4 * 2) {
                    this.leftX = this.x - 6;
                    this.rightX = this.leftX + 13;
                    this.topY = this.y - 6;
                    this.bottomY = this.topY + 13;
                    if (visible) {
                        g.setClip(screenX - 6, screenY - 6, 13, 13);
                        g.drawImage(this.world.imgObj,
                                screenX - 6 - (this.world.imgObj.getWidth() - 36 - 13), screenY - 6 - 65, 16 | 4);
                        break;
                    }
                    break;
                } else if (frame < period / 4 * 3) {
                    // Kind four's flat poses are 16 by 7 and start only 3 pixels above y.
                    this.leftX = this.x - 8;
                    this.rightX = this.leftX + 16;
                    this.topY = this.y - 3;
                    this.bottomY = this.topY + 7;
                    if (visible) {
                        g.setClip(screenX - 8, screenY - 3, 16, 7);
                        g.drawImage(this.world.imgObj,
                                screenX - 8 - (this.world.imgObj.getWidth() - 98 - 16), screenY - 3 - 84, 16 | 4);
                        break;
                    }
                    break;
                } else {
                    this.leftX = this.x - 8;
                    this.rightX = this.leftX + 16;
                    this.topY = this.y - 3;
                    this.bottomY = this.topY + 7;
                    if (visible) {
                        g.setClip(screenX - 8, screenY - 3, 16, 7);
                        g.drawImage(this.world.imgObj,
                                screenX - 8 - 98, screenY - 3 - 84, 16 | 4);
                        break;
                    }
                    break;
                }
            }
        }
        // Copied so draw can report the box; draw clears it again for a falling object.
        left = this.leftX;
        right = this.rightX;
        top = this.topY;
        bottom = this.bottomY;
    }

    /**
     * Clears the reported box first, so states other than 0, 2 and 6 paint nothing and report -1.
     */
    void draw(Graphics g) {
        this.bottom = -1;
        this.top = -1;
        this.right = -1;
        this.left = -1;
        switch (this.state) {
            case 0: {
                this.drawStatic(g);
                break;
            }
            case 2: {
                // frameTick moves by one per update, so period 4 cycles the slide poses twice as
                // fast as the period 8 used while falling.
                this.drawWalking(g, 4);
                break;
            }
            case 6: {
                this.drawWalking(g, 8);
                // A falling object is painted but reports no box, though leftX..bottomY keep the
                // walking values.
                this.bottom = -1;
                this.top = -1;
                this.right = -1;
                this.left = -1;
            }
        }
    }

    /**
     * Paints the resting cell with its top-left at x,y, stores the box extending right and down,
     * and sets floorY to its bottom, e.g. kind four at y 50 gets floorY 57. With no image loaded
     * nothing is stored.
     */
    void drawStatic(Graphics g) {
        if (this.world.imgObj == null) {
            return;
        }
        boolean visible = true;
        final int screenX = this.x + this.world.mapX;
        final int screenY = this.y + this.world.mapY;
        this.leftX = this.x;
        this.topY = this.y;
        if (screenX + 15 < 0 || screenX > Game.screenWidth || screenY + 10 < 0 || screenY > GameCanvas.VIEW_HEIGHT) {
            visible = false;
        }
        switch (this.kind) {
            case KIND_THREE: {
                this.rightX = this.leftX + 15;
                this.bottomY = this.topY + 10;
                this.floorY = this.bottomY;
                if (visible) {
                    g.setClip(screenX, screenY, 15, 10);
                    g.drawImage(this.world.imgObj,
                            screenX - 80, screenY - 81, 16 | 4);
                    break;
                }
                break;
            }
            case KIND_FOUR: {
                this.rightX = this.leftX + 16;
                this.bottomY = this.topY + 7;
                this.floorY = this.bottomY;
                if (visible) {
                    g.setClip(screenX, screenY, 16, 7);
                    g.drawImage(this.world.imgObj,
                            screenX - 98, screenY - 84, 16 | 4);
                    break;
                }
                break;
            }
            case KIND_FOOD: {
                // Food is 8 wide and 14 tall, cut from sheet position 49, 65.
                this.rightX = this.leftX + 8;
                this.bottomY = this.topY + 14;
                this.floorY = this.bottomY;
                if (visible) {
                    g.setClip(screenX, screenY, 8, 14);
                    g.drawImage(this.world.imgObj,
                            screenX - 49, screenY - 65, 16 | 4);
                }
            }
        }
    }

    /**
     * Starts a fall: state 6 with the bounce table rewound, while frameTick and position carry on
     * unchanged.
     */
    void reset() {
        this.state = 6;
        this.bounceIndex = 0;
    }

    /**
     * Advances one tick for the current state; the resting state does nothing.
     */
    void update() {
        // bounce heights applied each time the actor reaches the floor
        int[] bounces = {6, 4, 2};
        switch (this.state) {
            case 0: {
                return;
            }
            case 2: {
                if (this.movingLeft) {
                    this.x -= 8;
                } else {
                    this.x += 8;
                }
                // Edge test uses the box from a previous draw with a 3-pixel margin; reaching
                // either edge turns the slide into a fall, and the rest of this tick still runs.
                if (this.rightX + 3 > this.world.mapPixelWidth || this.leftX - 3 < 0) {
                    this.reset();
                }
                // While sliding frameTick counts down and wraps from below zero to 100; both
                // branches end the tick.
                if (--this.frameTick < 0) {
                    this.frameTick = 100;
                    return;
                }
                break;
            }
            case 6: {
                // Moves one pixel sideways per tick, x rising when movingLeft is set and falling
                // otherwise, while dropping two pixels.
                if (this.movingLeft) {
                    ++this.x;
                } else {
                    --this.x;
                }
                this.y += 2;
                // With floorY 100 and stopOffset 10 landing starts at y 90: y goes 90 to 84 on the
                // 6 bounce, climbs back to 90 and drops to 86, then 90 to 88, and the fourth
                // landing at 90 ends the fall.
                if (this.y >= this.floorY - this.stopOffset) {
                    // After three hits bounceIndex passes the last entry and the actor stops in
                    // state zero, which update then ignores.
                    if (this.bounceIndex > bounces.length - 1) {
                        this.state = 0;
                    } else {
                        this.y -= bounces[this.bounceIndex];
                        ++this.bounceIndex;
                    }
                }
                // While falling frameTick counts up and wraps past 100 to 0.
                if (++this.frameTick > 100) {
                    this.frameTick = 0;
                }
                break;
            }
        }
    }
}

// End of file.
