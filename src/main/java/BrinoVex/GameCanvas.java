/*
 * Runs a seven-stage match on tile maps. startGame builds stage 0, four units and the item list.
 * update then steps the items, the three computer units, the release of finished units, every unit
 * and the hit checks. nextStage swaps in the next map until stage 6 ends the game with the hero's
 * rank. Every movement check goes through pathCost, which sums terrain and object costs from the
 * indexes packed in each tileMap cell. paint redraws the map in two passes, then items and units
 * sorted by depth, the HUD and any wipe or banner; the intro and credits share frameTimer,
 * introFrame and blinkTimer.
 */
package BrinoVex;

import com.nokia.mid.sound.Sound;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of one match: the current stage's tile map, four units with units[0] the hero,
 * the obstacle list, the sounds and the images. Game calls update once per frame, and calls paint
 * or the intro and credits painters with its Graphics.
 */
public class GameCanvas {  //游戏主逻辑
    /**
     * Cell size in pixels, of the map and of its terrain sheet.
     */
    static final int TILE_SIZE = 24;
    /**
     * pathCost returns this when the box leaves the map on the left, top or bottom, or reaches
     * past the last row or column. The AI treats any total above 10 as blocked, so this is far
     * over that limit.
     */
    static final int BLOCKED = 800;  //单位不能穿越地形
    /**
     * aiAdvance treats a side probe as blocked only when its total is exactly 50 or 200.
     */
    static final int COST_200 = 200;
    /**
     * Two objectTable rows (codes 2048 and 2304) have exactly this cost. A probe that overlaps one
     * of them on free terrain totals 50, which aiAdvance rejects as a direction to take.
     */
    static final int COST_50 = 50;
    /**
     * Selects the credits clip, cycling 0, 1, 2 in updateCredits; drawCredits picks the caption by
     * this value.
     */
    int clipIndex;
    /**
     * 14 is the HUD strip height from drawHud (10 + 4 × padding 1), so the map viewport ends where
     * the status bar begins.
     */
    static final int VIEW_HEIGHT = Game.screenHeight - 14;
    Image imgTileA;
    /**
     * Map size in pixels, TILE_SIZE times rows and columns. For example, a 24-column, 8-row stage
     * gives 576 by 192; pathCost and centerView clamp against these.
     */
    int mapPixelHeight;
    int mapPixelWidth;
    /**
     * True from a direction press until onKeyRelease. While it is set, update re-sends lastKey
     * through onAction each frame, and the double-tap sprint test is blocked.
     */
    boolean keyPending;
    Image imgTileB;
    /**
     * Set by updateIntro once the opening clip reaches its last frame; after that the frame data
     * is released and drawIntro draws the fixed last frame.
     */
    boolean introDone;
    /**
     * Set by nextStage. While it is set, update frees one occupied arrivalSlots entry each time
     * spawnTimer reaches 0, and clears this flag once all four slots read -1.
     */
    boolean spawnPending;
    /**
     * Once set, update stops the game logic and runs the end screen; onAction then only shortens
     * the end-screen countdown.
     */
    boolean gameOver;
    /**
     * True when the hero held arrival slot 0 at the end of the last stage; drawEnding uses it to
     * pick the picture layout.
     */
    boolean heroWon;
    /**
     * Direction of the stage wipe: true shrinks a full-height bar horizontally, false a full-width
     * bar vertically.
     */
    boolean vertical;
    Image imgTileC;
    /**
     * Shared countdown: the frame tick for the intro and credits, the 30-frame end-screen timer,
     * and the blink phase in drawEnding. onAction sets it to 1 after game over, so the next update
     * finishes the end screen.
     */
    int frameTimer;
    /**
     * Four slots holding unit indexes, -1 when empty. nextStage reads the slot position that holds
     * the hero (index 0) as its rank, so slot order is finishing order.
     */
    int[] arrivalSlots;
    Game game;
    /**
     * Six sheets in the order loadImages fills them (obj, mobjs, maps, a, b, c). A spriteTable row
     * names its sheet by this index; when the array is null, drawSprite draws every sprite from
     * imgObj.
     */
    Image[] images;
    /**
     * Exclusive end column and end row for drawMap, not counts. centerView computes them and caps
     * them at the map size.
     */
    int viewCols;
    int viewRows;
    Image imgEnd;
    /**
     * Time of the last key press; keyTime is the time of the last release. The double-tap test
     * measures the gap from release to the next press.
     */
    long lastTime;
    private Font font;
    int introFrame;
    /**
     * Rebuilt by buildDrawOrder on every paint and sorted by sortY before units and carried items
     * are drawn.
     */
    DrawEntry[] drawOrder;
    /**
     * The last direction key pressed (0..3). Held-key repeats and the double-tap test both read
     * it.
     */
    int lastKey;
    long keyTime;
    Image imgMap;
    Image imgMobj;
    short[][] spriteTable;
    int[][] objectTable;
    //地图数据表：元素低8位为地形索引（tileInfo），高位为障碍物索引（objectTable，从1开始，0表示无）
    int[][] tileMap;
    //地形类别，共17种：{贴图索引, 通行代价, 索引}
    private int[][] tileInfo;
    /**
     * While it is above zero, update only counts it down, so the game freezes and paint keeps
     * showing the message banner.
     */
    private int messageTimer;
    private int score = 0;
    /**
     * 0..6. nextStage moves it forward, placeAtStart and initObstacles switch on it, and pathCost
     * adds special cases for stage 2.
     */
    int stage;
    short[][][] introFrames;
    /**
     * -1 when idle. updateCredits counts it down while a credits caption is being revealed, and
     * drawText turns it into the height of the visible text band.
     */
    int blinkTimer;
    Unit rivalA;
    Unit rivalB;
    Unit rivalC;
    Image imgObj;
    /**
     * Screen offset of the map's top-left corner. centerView keeps it at 0 or below, so no area
     * beyond the map edge shows.
     */
    int mapX;
    int mapY;
    /**
     * Cycles 10, 9 … 0 and back to 10 in update, so finished units are released at most once every
     * 11 frames.
     */
    int spawnTimer;
    Stage stageData;
    Unit hero;
    private Random random;
    Unit[] units;
    /**
     * First visible column and row. paint and drawIntro start drawing one cell earlier so partly
     * visible cells and overhanging objects still appear.
     */
    int viewCol;
    int viewRow;
    /**
     * Pixels of screen still covered by the stage wipe. update shrinks it by a tenth of the screen
     * dimension per frame, and game logic waits until it reaches 0.
     */
    int wipeSize;
    /**
     * Counts down the 10-tick hold after a credits caption is fully revealed; drawCredits keeps
     * the caption up while it is positive.
     */
    int introTimer;
    private Sound sndBgm;
    private Sound sndHit;
    private Sound sndWin;
    /**
     * Sized by initObstacles. A slot becomes null when its item is used as a health pickup, and
     * every loop over this array skips null slots.
     */
    Obstacle[] obstacles;
    private String message;


    /**
     * Sets up only the fixed tables and flags. units, obstacles, sounds and images stay null until
     * startGame, loadImages and loadSounds run, so those calls must come before update or paint.
     */
    public GameCanvas(Font font, Game game) throws Exception {
        //标志
        this.gameOver = false;
        this.vertical = false;
        // 表对象
        {
            this.introFrames = null;
            this.spriteTable = null;
            this.stage = 0;
            // One slot per unit. -1 marks an empty slot; startGame resets them all.
            this.arrivalSlots = new int[]{-1, -1, -1, -1};
            //单位和障碍
            this.units = null;
            this.obstacles = null;
            //地形类别,共17种地形
            // tileInfo[][]={{贴图索引，通行代价，索引},...}
            this.tileInfo = new int[][]{
                {0, 0, 0}, {1, 100, 1},
                {2, 0, 2}, {3, 0, 3},
                {4, 200, 4}, {5, 0, 5},
                {6, 200, 6}, {7, 200, 7},
                {8, 0, 8}, {9, 0, 9},
                {10, 200, 10}, {11, 200, 11},
                {12, 200, 12}, {13, 200, 13},
                {14, 200, 14}, {15, 200, 15},
                {16, 200, 16}};
            //障碍物：{代码, 贴图x, 贴图y, 宽, 高, 相对格子中心的x偏移, y偏移, 通行代价}
            this.objectTable = new int[][]{
                {0x0100, 0, 0, 11, 10, 0, 12, 100},
                {0x0200, 12, 0, 31, 16, 0, 10, 100},
                {0x0300, 43, 0, 34, 28, 0, 16, 100},
                {0x0400, 0, 16, 14, 14, 0, 5, 10},
                {0x0500, 14, 16, 14, 14, 0, 5, 0},
                {0x0600, 28, 16, 15, 48, 3, 12, 100},
                {0x0700, 0, 30, 28, 14, 3, 2, 100},
                {2048, 0, 44, 20, 15, 0, -10, 50},
                {2304, 20, 44, 7, 8, 0, 0, 50},
                {2560, 43, 28, 34, 36, 0, 0, 100}};
            // Stays null until startGame or updateIntro builds a stage; while it is null,
            // pathCost answers 200.
            this.tileMap = null;
            // Drives the AI percentage rolls and the wipe direction.
            this.random = new Random();
            this.messageTimer = 0;
            this.message = "";
            this.lastKey = -1;
            this.keyPending = false;
            this.heroWon = false;
            this.clipIndex = 0;
            this.blinkTimer = -1;
            this.introTimer = 0;
            this.introDone = false;
            //字体
            this.font = font;
            this.game = game;
        }

    }

    /**
     * 处理主角的按键动作
     */
    void onAction(int code) {
        //游戏结束操作（按任意键退出游戏）
        if (this.gameOver) {
            // Any key during the end screen ends it: the next update counts 1 down to 0 and
            // returns true.
            this.frameTimer = 1;
            return;
        }
        // Stamped before the state check, so a press that the hero ignores still counts as the
        // latest press for onKeyRelease.
        this.lastTime = System.currentTimeMillis();
        //主角处于这些状态时不响应按键
        if (this.hero.state == 13 || this.hero.state == 3 || this.hero.state == 4 || this.hero.state == 8) {
            return;
        }
        //方向键在500毫秒内连按两次则冲刺
        switch (code) {
            case 0:
                // Sprint needs the same key pressed again within 500 ms of its release, with no
                // key held and the hero not hit. For example, a release at 1000 ms and a press at
                // 1300 ms gives 300 < 500, so the hero sprints.
                if (this.lastTime - this.keyTime < 500L && this.lastKey == code && !this.keyPending && !this.hero.hit) {
                    this.hero.sprinting = true;
                }
                this.keyPending = true;
                this.lastKey = code;
                this.hero.turnLeft();
                break;
            case 1:
                if (this.lastTime - this.keyTime < 500L && this.lastKey == code && !this.keyPending && !this.hero.hit) {
                    this.hero.sprinting = true;
                }
                this.keyPending = true;
                this.lastKey = code;
                this.hero.turnRight();
                break;
            case 2:
                if (this.lastTime - this.keyTime < 500L && this.lastKey == code && !this.keyPending && !this.hero.hit) {
                    this.hero.sprinting = true;
                }
                this.keyPending = true;
                this.lastKey = code;
                this.hero.tryUp();
                break;
            case 3:
                if (this.lastTime - this.keyTime < 500L && this.lastKey == code && !this.keyPending && !this.hero.hit) {
                    this.hero.sprinting = true;
                }
                this.keyPending = true;
                this.lastKey = code;
                this.hero.tryDuck();
                break;
            //碰到物品时拾取，否则出拳
            case 4: {
                // Looks for the first free item (state 0) overlapping the hero's hitbox; if none
                // is found, the key becomes a punch.
                int i = 0;
                while (true) {
                    if (i >= this.obstacles.length) {
                        this.hero.startPunch();
                        return;
                    }
                    if (this.obstacles[i] != null && this.rectOverlaps(this.hero.leftEdge, this.hero.hitboxTop, this.hero.rightEdge, this.hero.hitboxBottom,
                        this.obstacles[i].leftX, this.obstacles[i].topY, this.obstacles[i].rightX, this.obstacles[i].bottomY)
                        && this.obstacles[i].state == 0) {
                        break;
                    }
                    i++;
                }
                // When grab refuses the item, it is used up as a health pickup: +20 capped at 100
                // (90 becomes 100), and its slot is cleared so it disappears from both draw
                // passes.
                if (!this.hero.grab(this.obstacles[i])) {
                    //回复体力20
                    this.hero.health += 20;
                    if (this.hero.health > 100) {
                        this.hero.health = 100;
                    }
                    this.obstacles[i] = null;
                }
                return;
            }
            //碰到物品时拾取，否则抓取
            case 5: {
                // Same search as the punch key, but with no item in reach this key starts a grab
                // instead.
                int i = 0;
                while (true) {
                    if (i >= this.obstacles.length) {
                        this.hero.startGrab();
                        return;
                    }
                    if (this.obstacles[i] != null && this.rectOverlaps(this.hero.leftEdge, this.hero.hitboxTop, this.hero.rightEdge, this.hero.hitboxBottom,
                        this.obstacles[i].leftX, this.obstacles[i].topY, this.obstacles[i].rightX, this.obstacles[i].bottomY)
                        && this.obstacles[i].state == 0) {
                        break;
                    }
                    i++;
                }
                if (!this.hero.grab(this.obstacles[i])) {
                    this.hero.health += 20;
                    if (this.hero.health > 100) {
                        this.hero.health = 100;
                    }
                    this.obstacles[i] = null;
                }
                return;
            }
            // Jump, step and push need no item search and go straight to the hero.
            case 6:
                this.hero.startJump();
                break;
            case 7:
                this.hero.startStep();
                return;
            case 8:
                this.hero.startPush();
                break;
        }
    }

    /**
     * 建立绘制列表：所有单位及未移除的障碍物
     */
    void buildDrawOrder() {
        // One entry per unit plus one per non-null obstacle. Units take the first units.length
        // slots and obstacles are packed after them; DrawEntry.index indexes units or obstacles
        // depending on isUnit. The list is rebuilt on every paint because pickups null out
        // obstacle slots.
        int size = this.units.length + this.obstacles.length;
        // Every null slot shrinks the list, so no entry in drawOrder is empty.
        for (int i = 0; i < this.obstacles.length; i++) {
            if (this.obstacles[i] == null) {
                size--;
            }
        }
        DrawEntry[] list = new DrawEntry[size];
        for (int i = 0; i < this.units.length; i++) {
            // Units sort by their ground line, items by floorY, so whichever stands lower on
            // screen is drawn later and appears in front.
            list[i] = new DrawEntry(i, this.units[i].groundY, true);
        }
        int drawIndex = 0;
        for (int i = 0; i < this.obstacles.length; i++) {
            if (this.obstacles[i] != null) {
                // DrawEntry（索引值，排序用的Y值，是否为单位）
                list[drawIndex + this.units.length] = new DrawEntry(i, this.obstacles[i].floorY, false);
                drawIndex++;
            }
        }
        this.drawOrder = list;
    }

    /**
     * 设置单位在当前关卡的起始位置
     */
    void placeAtStart(Unit unit) {
        //每一关单位建立地点不一样
        switch (this.stage) {
            case 1:
                unit.posX = 0;
                unit.posY = 120;
                break;
            case 2:
                unit.posX = 0;
                unit.posY = 538;
                break;
            case 3:
                unit.posX = 0;
                unit.posY = 96;
                break;
            case 4:
                unit.posX = 0;
                unit.posY = 144;
                break;
            case 5:
                unit.posX = 0;
                unit.posY = 144;
                break;
            case 6:
                unit.posX = 0;
                unit.posY = 120;
                break;
        }
    }

    /**
     * 建立当前关卡的障碍物，并加入单位携带的物品
     */
    void initObstacles() {
        // Three fixed items per stage plus one slot for each unit carrying an item, so carried
        // items move into the new stage's list.
        int count = 3;
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i].carried != null) {
                count++;
            }
        }
        this.obstacles = new Obstacle[count];
        // The third constructor argument is the item kind 3, 4 or 5. For a stage outside 0..6 the
        // three fixed slots stay null.
        switch (this.stage) {
            case 0:
                this.obstacles[0] = new Obstacle(this, 5, 5, 3);
                this.obstacles[1] = new Obstacle(this, 10, 6, 4);
                this.obstacles[2] = new Obstacle(this, 21, 6, 5);
                break;
            case 1:
                this.obstacles[0] = new Obstacle(this, 1, 4, 3);
                this.obstacles[1] = new Obstacle(this, 4, 7, 4);
                this.obstacles[2] = new Obstacle(this, 20, 6, 5);
                break;
            case 2:
                this.obstacles[0] = new Obstacle(this, 1, 3, 3);
                this.obstacles[1] = new Obstacle(this, 5, 4, 4);
                this.obstacles[2] = new Obstacle(this, 7, 3, 5);
                break;
            case 3:
                this.obstacles[0] = new Obstacle(this, 8, 4, 3);
                this.obstacles[1] = new Obstacle(this, 11, 6, 4);
                this.obstacles[2] = new Obstacle(this, 20, 6, 5);
                break;
            case 4:
                this.obstacles[0] = new Obstacle(this, 3, 5, 3);
                this.obstacles[1] = new Obstacle(this, 5, 7, 4);
                this.obstacles[2] = new Obstacle(this, 19, 6, 5);
                break;
            case 5:
                this.obstacles[0] = new Obstacle(this, 3, 5, 3);
                this.obstacles[1] = new Obstacle(this, 7, 7, 4);
                this.obstacles[2] = new Obstacle(this, 20, 6, 5);
                break;
            case 6:
                this.obstacles[0] = new Obstacle(this, 0, 4, 3);
                this.obstacles[1] = new Obstacle(this, 8, 6, 4);
                this.obstacles[2] = new Obstacle(this, 17, 6, 5);
                break;
        }
        // Starts at 2 and is incremented before use, so the first carried item lands in slot 3,
        // right after the fixed items.
        int idx = 2;
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i].carried != null) {
                idx++;
                this.obstacles[idx] = this.units[i].carried;
            }
        }
    }

    /**
     * 计算矩形区域的通行代价，用于单位移动判断
     */
    int pathCost(int x1, int y1, int x2, int y2) {
        if (this.tileMap == null) {
            return COST_200;
        }
        //超出地图右边界
        if (x2 >= this.mapPixelWidth) {
            if (this.stage == 2 && y2 > 144) {
                return COST_200;
            }
            return 0;

        }
        // Left, top and bottom edges are hard limits. A box ending exactly at mapPixelHeight
        // passes this test but then fails the row bound below.
        if ((x1 < 0) || y1 < 0 || y2 > this.mapPixelHeight) {
            return BLOCKED;
        }
        //物体的上下左右边界，跟地形网格对齐
        int cost = 0;
        // The scan starts one cell left of and one cell above the box, because an object drawn
        // from a neighbouring cell can reach into it. For example, x1 = 30 gives 30/24 − 1 = 0.
        int left = x1 / TILE_SIZE - 1;
        if (left < 0) {
            left = 0;
        }
        int right = x2 / TILE_SIZE;
        int top = y1 / TILE_SIZE - 1;
        if (top < 0) {
            top = 0;
        }
        int bottom = y2 / TILE_SIZE;
        // Catches a box that reaches a row past the map, such as y2 == mapPixelHeight, which gives
        // bottom == rows.
        if (left < 0 || right < 0 || top < 0 || bottom < 0 || right >= this.tileMap[0].length || bottom >= this.tileMap.length) {
            return BLOCKED;
        }
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                //记录一格地形
                int cellData = this.tileMap[y][x] & 0xFF;
                if (this.rectOverlaps(x1, y1, x2, y2, x * TILE_SIZE, y * TILE_SIZE, (x + 1) * TILE_SIZE, (y + 1) * TILE_SIZE)) {
                    cost += this.tileInfo[cellData][1];
                }
                //障碍物索引
                int obsIdx = this.tileMap[y][x] >> 8;
                if (obsIdx != 0) {
                    // The object's box is the cell centre shifted by its offsets. For example,
                    // cell (3, 1) with row 5 (15 × 48, offsets 3 and 12) gives x 81..96 and y
                    // 24..72; kind 0x0500 costs 0, so it never blocks.
                    int ax = x * TILE_SIZE + 12 - this.objectTable[obsIdx - 1][5];
                    int bx = ax + this.objectTable[obsIdx - 1][3];
                    int ay = y * TILE_SIZE + 12 - this.objectTable[obsIdx - 1][6];
                    int by = ay + this.objectTable[obsIdx - 1][4];
                    if (this.rectOverlaps(x1, y1, x2, y2, ax, ay, bx, by)) {
                        cost += this.objectTable[obsIdx - 1][7];
                    }
                }
            }
        }
        // On stage 2 a free box inside this band costs 10 instead of 0. That still passes the ">
        // 10" tests in aiClimb and aiAdvance.
        if (this.stage == 2 && y1 < 480 && y2 >= 156 && cost == 0) {
            return 10;
        }
        return cost;
    }

    /**
     * 电脑单位的行动：跟随主角
     */
    void aiFollow(Unit unit, int strategyParam, int searchRadius) {
        if (unit.state != 9 && unit.state != 1) {
            if (unit.state != 11 && unit.state != 12) {
                return;
            }
        }
        // One roll from 0 to 99 per call, shared by the climb and advance helpers.
        int rand = Math.abs(this.random.nextInt() % 100);
        this.collideObstacle(unit, strategyParam, searchRadius);
        // The climbing section of stage 2 is handled by aiClimb, wherever the hero is.
        if (this.stage == 2 && unit.hitboxTop > 96) {
            this.aiClimb(unit, strategyParam, rand);
            return;
        }
        // A unit left of hero.posX + 10 advances with sprinting forced on, whatever the roll in
        // aiAdvance gave.
        if (unit.posX < this.hero.posX + 10) {

            this.aiAdvance(unit, strategyParam, searchRadius, rand);
            unit.sprinting = true;
            return;
        }
        // Once caught up, it attacks any adjacent unit before moving; a true result means an
        // attack started this frame.
        if (this.collideWithUnits(unit)) {
            return;
        }
        // 不在主角所在的行时向主角靠拢
        if (Math.abs(unit.groundY - this.hero.groundY) > 3) {
            if (unit.groundY > this.hero.groundY) {
                unit.tryUp();
                return;
            }
            else {
                unit.tryDuck();
                return;
            }
        }
    }

    /**
     * 重置开场动画
     */
    void resetIntro() {
        this.introFrame = 0;
        this.clipIndex = 0;
        this.blinkTimer = -1;
        this.introTimer = 0;
    }

    /**
     * 两个矩形是否相交
     */
    boolean rectOverlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (right1 < left2 || left1 > right2 || bottom1 < top2 || top1 > bottom2) {
            return false;
        }
        return true;
    }

    /**
     * 绘制制作组动画
     */
    void drawCredits(Graphics g) {
        // Clip clipIndex (0..2) plays centred on screen. Its caption shows while it is being
        // revealed (blinkTimer >= 0) and during the hold after that (introTimer > 0).
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // updateCredits advances introFrame, and drawFrame wraps it, so any counter value maps to
        // a frame of the clip.
        this.drawFrame(g, this.introFrames[this.clipIndex], Game.screenWidth / 2, Game.screenHeight / 2, this.introFrame, -1, null);
        if (this.blinkTimer >= 0 || this.introTimer > 0) {
            switch (this.clipIndex) {
                case 0:
                    drawText(g, "示例团队", 0xFFFF00, 0);
                    break;
                case 1:
                    drawText(g, "策划：张甲\n程序: 李乙", 0xFF0000, 0xFFFF00);
                    break;
                case 2:
                    drawText(g, "美工：王丙\n测试：赵丁", 0xFF0000, 0xFFFF00);
                    break;
            }
        }
    }

    /**
     * 绘制结束画面
     */
    void drawEnding(Graphics g) {
        // End screen. nextStage sets heroWon when the hero finished first, which selects a
        // different pair of picture parts. Anchor 16 | 4 is Graphics.TOP | Graphics.LEFT.
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillArc(10, -Game.screenHeight, Game.screenWidth - 20, Game.screenHeight + ((Game.screenHeight * 4) / 5), -120, 60);
        if (this.imgEnd == null) {
            return;
        }
        // Switches between two frames of the end picture every two ticks. Counting down from 30,
        // 30 % 4 = 2 shows the first pair and 29 % 4 = 1 the second.
        if (this.frameTimer % 4 > 1) {
            if (this.heroWon) {
                g.setClip(65, 40, 25, 45);
                g.drawImage(this.imgEnd, -10, 8, 16 | 4);
                g.setClip(40, 55, 34, 45);
                g.drawImage(this.imgEnd, 40, 23, 16 | 4);
            } else {
                g.setClip(60, 40, 25, 45);
                g.drawImage(this.imgEnd, -40, 8, 16 | 4);
                g.setClip(30, 70, 68, 32);
                g.drawImage(this.imgEnd, 30, 70, 16 | 4);
            }
            return;
        }
        if (this.heroWon) {
            g.setClip(65, 40, 25, 45);
            g.drawImage(this.imgEnd, -10, 8, 16 | 4);
            g.setClip(40, 55, 34, 45);
            g.drawImage(this.imgEnd, 6, 23, 16 | 4);
        } else {
            g.setClip(60, 40, 25, 45);
            g.drawImage(this.imgEnd, -40, 8, 16 | 4);
            g.setClip(30, 70, 65, 32);
            g.drawImage(this.imgEnd, -38, 70, 16 | 4);
        }
    }

    /**
     * 绘制一帧动画；choice小于0时绘制帧内全部图块，否则只绘制指定图块
     */
    void drawFrame(Graphics g, short[][] frameList, int x, int y, int frameIndex, int choice, short[] clip) {
        short[] singleFrame = frameList[frameIndex % frameList.length];
        if (choice < 0) {
            //每3个值为一组：{图块索引, x偏移, y偏移}
            for (int side = 0; side < singleFrame.length; side += 3) {
                this.drawSprite(g, singleFrame[side], x + singleFrame[side + 1], y + singleFrame[side + 2], clip);
            }
        } else {
            choice *= 3;
            this.drawSprite(g, singleFrame[choice], x + singleFrame[choice + 1], y + singleFrame[choice + 2], clip);
        }
    }

    /**
     * 绘制游戏画面
     */
    void paint(Graphics g) {
        g.setColor(12566464);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        // After game over, once update has started the end countdown, only the end screen is
        // drawn.
        if (this.frameTimer > 0 && this.gameOver) {
            this.drawEnding(g);
            return;
        }
        int startX = this.viewCol - 1;
        if (startX < 0) {
            startX = 0;
        }
        int startY = this.viewRow - 1;
        if (startY < 0) {
            startY = 0;
        }
        this.drawMap(g, startX, startY, this.viewCols, this.viewRows, this.mapX, this.mapY, this.tileMap);
        // Once update clears imgObj at game over, paint stops after the map, until the end screen
        // takes over.
        if (this.imgObj == null) {
            return;
        }
        this.buildDrawOrder();
        this.drawObstacles(g);
        this.drawUnits(g);
        this.drawHud(g);
        // The banner is drawn over the wipe, so the stage title from showStageTitle stays readable
        // while the wipe shrinks.
        if (this.wipeSize > 0) {
            this.drawWipe(g);
            this.drawBanner(this.message, g);
        }
        if (this.messageTimer > 0 && this.message.length() > 0) {
            this.drawBanner(this.message, g);
        }
    }

    /**
     * 以(x, y)为中心绘制图块，可按clip裁剪
     */
    void drawSprite(Graphics g, int spriteIndex, int x, int y, short[] clip) {
        short[] sprite = this.spriteTable[spriteIndex];
        Image sheet = null;
        // With no sheet array loaded, every sprite row is drawn from imgObj regardless of its
        // sheet index.
        if (this.images == null) {
            sheet = this.imgObj;
        } else {
            sheet = this.images[sprite[0]];
        }
        if (sheet == null) {
            return;
        }
        int x2 = x - (sprite[3] >> 1);  // sprite[3] 和 sprite[4]是 width 和 height
        int y2 = y - (sprite[4] >> 1);
        int xx = x2;
        int yy = y2;
        int ww = sprite[3] + xx;
        int hh = sprite[4] + yy;
        if (clip != null) {
            if (xx < clip[0]) {
                xx = clip[0];
            }
            if (yy < clip[1]) {
                yy = clip[1];
            }
            if (ww > clip[2]) {
                ww = clip[2];
            }
            if (hh > clip[3]) {
                hh = clip[3];
            }
        }
        int cropWidth = ww - xx;
        int cropHeight = hh - yy;
        // Clipping to the sprite box while shifting the whole sheet by the sprite's sheet position
        // shows only that sub-image; the full-screen clip is restored afterwards.
        g.setClip(xx, yy, cropWidth, cropHeight);
        g.drawImage(sheet, x2 - sprite[1], y2 - sprite[2], 16 | 4);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * 绘制地图：先画地形，再画障碍物
     */
    private void drawMap(Graphics g, int startX, int startY, int endX, int endY, int offsetX, int offsetY, int[][] tileIndex) {
        int drawY = offsetY + startY * TILE_SIZE;
        for (int y = startY; y < endY; y++) {
            int drawX = offsetX + startX * TILE_SIZE;
            for (int x = startX; x < endX; x++) {
                //元素低位存储地形索引
                int tileVal = tileIndex[y][x] & 0xFF;
                //确定索引不越界
                if (tileVal < this.tileInfo.length && tileVal >= 0) {
                    this.drawTile(drawX, drawY, tileVal, g, VIEW_HEIGHT);
                }
                //下一格（24像素）
                drawX += TILE_SIZE;
            }
            drawY += TILE_SIZE;
        }
        // The second pass repeats the same cell walk so object positions line up with the terrain
        // pass.
        int yPixel = offsetY + startY * TILE_SIZE;
        for (int y = startY; y < endY; y++) {
            int xPixel = offsetX + startX * TILE_SIZE;
            for (int x = startX; x < endX; x++) {
                int tileVal = tileIndex[y][x] & 0xFF;
                if (tileVal < this.tileInfo.length && tileVal >= 0) {
                    //元素高位存储障碍物索引
                    int objIndex = tileIndex[y][x] >> 8;
                    if (objIndex != 0) {
                        int objX = xPixel + 12 - this.objectTable[objIndex - 1][5];
                        int objY = yPixel + 12 - this.objectTable[objIndex - 1][6];
                        int w = this.objectTable[objIndex - 1][3];
                        int h = this.objectTable[objIndex - 1][4];
                        g.setClip(objX, objY, w, h);
                        g.drawImage(this.imgMobj,
                            objX - this.objectTable[objIndex - 1][1], objY - this.objectTable[objIndex - 1][2],
                            16 | 4);
                    }
                }
                xPixel += TILE_SIZE;
            }
            yPixel += TILE_SIZE;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * 绘制一格地形，超出可视高度的部分裁掉
     */
    private void drawTile(int x, int y, int code, Graphics g, int viewHeight) {
        // Clips each cell at viewHeight, so terrain never draws over the HUD strip at the bottom.
        if (y >= viewHeight) {
            return;
        }
        if (y + TILE_SIZE < viewHeight) {
            g.setClip(x, y, TILE_SIZE, TILE_SIZE);
        } else {
            g.setClip(x, y, TILE_SIZE, viewHeight - y);
        }
        int spriteType = this.tileInfo[code][0];
        int offsetY = 0;
        // Sprite 0 is an empty cell: only the clip is set and nothing is drawn.
        if (spriteType == 0) {
            return;
        }
        // 贴图每行9格，超出的在第二行
        if (spriteType > 8) {
            // For example, sprite 12 becomes column 3 of the second row, and the sheet is drawn at
            // (x − 72, y − 24).
            spriteType -= 9;
            offsetY = 1;
        }
        g.drawImage(this.imgMap, x - spriteType * TILE_SIZE, y - offsetY * TILE_SIZE, 16 | 4);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * 在屏幕中央绘制带边框的文字
     */
    void drawBanner(String text, Graphics g) {
        // The box is the text size plus a small margin, centred on the whole screen; the shift
        // applies after the subtraction, so startX is (screenWidth − width)/2.
        int textWidth = this.font.stringWidth(text) + 4;
        int textHeight = this.font.getHeight() + 2;
        int startX = Game.screenWidth - textWidth >> 1;
        int startY = Game.screenHeight - textHeight >> 1;
        g.setColor(0);
        g.fillRect(startX, startY, textWidth, textHeight);
        g.setColor(0xFF0000);
        g.drawRect(startX, startY, textWidth, textHeight);
        g.setColor(0xFFFFEF);
        g.drawString(text, startX + 1 + 1, startY + 1, 4 | 16);
    }

    /**
     * 绘制开场动画
     */
    void drawIntro(Graphics g) {
        // Opening scene over the stage 1 map that updateIntro loads. After introDone the frame
        // data is released, so the held last frame comes from drawAnimation instead of
        // introFrames[3].
        g.setColor(12566464);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        int startX = this.viewCol - 1;
        if (startX < 0) {
            startX = 0;
        }
        int startY = this.viewRow - 1;
        if (startY < 0) {
            startY = 0;
        }
        this.drawMap(g, startX, startY, this.viewCols, this.viewRows, this.mapX, this.mapY, this.tileMap);
        if (this.introDone) {
            this.drawAnimation(g, Game.screenWidth / 2, Game.screenHeight / 2, -1, null);
            return;
        }
        this.drawFrame(g, this.introFrames[3], Game.screenWidth / 2, Game.screenHeight / 2, this.introFrame, -1, null);
    }

    /**
     * 绘制开场动画的最后一帧
     */
    void drawAnimation(Graphics g, int cx, int cy, int mode, short[] rect) {
        short[] animData = {41, -13, 27, 42, -2, 26, 17, 21, 27, 40, 5, -11, 43, 9, 27, 44, -21, -53, 45, 7, -2};
        if (mode < 0) {
            for (int i = 0; i < animData.length; i += 3) {
                this.drawSprite(g, animData[i], cx + animData[i + 1], cy + animData[i + 2], rect);
            }
            return;
        }
        mode *= 3;
        this.drawSprite(g, animData[mode], cx + animData[mode + 1], cy + animData[mode + 2], rect);
    }

    /**
     * 在屏幕中央逐行绘制多行文字，blinkTimer控制显示的高度
     */
    void drawText(Graphics g, String text, int shadowColor, int fillColor) {
        int rowHeight = this.font.getHeight();
        int clipY = rowHeight / 2 + 3 - this.blinkTimer / 3;
        if (clipY < 0) {
            clipY = 0;
        }
        // wrapText runs twice: first to count the rows, then to fill an array of exactly that
        // size.
        int lineCount = this.wrapText(text, Game.screenWidth, null);
        String[] lines = new String[lineCount];
        this.wrapText(text, Game.screenWidth, lines);
        g.setColor(fillColor);
        for (int row = 0; row < lineCount; row++) {
            //上半部分
            g.setClip(0, Game.screenHeight / 2 - rowHeight + rowHeight * row + 5 * row, Game.screenWidth, clipY);
            // Rows sit rowHeight + 5 pixels apart, starting one row above the screen centre;
            // anchor 16 | 1 is TOP | HCENTER.
            Game.drawOutlinedText(lines[row], Game.screenWidth / 2, Game.screenHeight / 2 - rowHeight + rowHeight * row + 5 * row, g, shadowColor, fillColor, 16 | 1);
            //下半部分
            g.setClip(0, Game.screenHeight / 2 - rowHeight + rowHeight / 2 + 1 + rowHeight * row + 5 * row, Game.screenWidth, clipY);
            Game.drawOutlinedText(lines[row], Game.screenWidth / 2, Game.screenHeight / 2 - rowHeight + rowHeight * row + 5 * row, g, shadowColor, fillColor, 16 | 1);
        }
    }

    /**
     * 按排序后的顺序绘制单位和被携带的物品
     */
    void drawUnits(Graphics g) {
        this.sortDrawOrder();
        for (int i = 0; i < this.drawOrder.length; i++) {
            if (this.drawOrder[i].isUnit) {
                this.units[this.drawOrder[i].index].drawState(g);
            } else if (this.obstacles[this.drawOrder[i].index] != null && (this.obstacles[this.drawOrder[i].index].state == 2 || this.obstacles[this.drawOrder[i].index].state == 6)) {
                this.obstacles[this.drawOrder[i].index].draw(g);
            }
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * 绘制关卡切换时的黑幕
     */
    void drawWipe(Graphics g) {
        g.setColor(0, 0, 0);
        if (!this.vertical) {
            g.fillRect(0, 0, Game.screenWidth, this.wipeSize);
        } else {
            g.fillRect(0, 0, this.wipeSize, Game.screenHeight);
        }
    }

    /**
     * 绘制障碍物
     */
    void drawObstacles(Graphics g) {
        for (int i = 0; i < this.obstacles.length; i++) {
            if (this.obstacles[i] != null && this.obstacles[i].state != 2) {
                this.obstacles[i].draw(g);
            }
        }
    }

    /**
     * 绘制底部状态栏（各单位的头像与体力条）
     */
    void drawHud(Graphics g) {
        int padding = 1;
        int hudHeight = 10 + padding * 4;
        int barWidth = (Game.screenWidth - padding * 6 - 36) / 4;
        g.setColor(0x69A0);
        g.fillRect(0, Game.screenHeight - hudHeight, Game.screenWidth, hudHeight);
        g.setColor(0x3B5A);
        g.fillRect(0, Game.screenHeight - hudHeight, Game.screenWidth, 1);
        g.fillRect(Game.screenWidth - 1, Game.screenHeight - hudHeight, 1, hudHeight);
        g.setColor(0xA8FF);
        g.fillRect(0, Game.screenHeight - hudHeight, 1, hudHeight + 1);
        g.fillRect(0, Game.screenHeight - hudHeight, Game.screenWidth - 1, 1);
        for (int i = 0; i < 4; i++) {
            g.setColor(0xFF, 0xFF, 0);
            // A unit with no health gets neither a bar nor a portrait; its slot stays the strip
            // colour.
            if (this.units[i].health > 0) {
                int px = 2 + padding * (i + 1) + 9 * (i + 1) + barWidth * i;
                g.fillRect(px, Game.screenHeight - hudHeight + 3 + padding, barWidth, 5);
                g.setColor(0xA8FF);
                g.drawRect(px, Game.screenHeight - hudHeight + 3 + padding, barWidth, 5);
                //体力条
                g.setColor(0xFF0000);
                // The bar is scaled to barWidth − 1 pixels; 50 health gives 50 × 20 / 100 = 10. A
                // small positive health that rounds to 0 still shows 1 pixel.
                int hp_len = this.units[i].health * (barWidth - 1) / 100;
                if (hp_len == 0 && this.units[i].health > 0) {
                    hp_len = 1;
                }
                g.fillRect(px + 1, Game.screenHeight - hudHeight + 3 + padding + 1, hp_len, 1);
                g.fillRect(px + 1, Game.screenHeight - hudHeight + 3 + padding + 3, hp_len, 1);
                g.setColor(0xFF9191);
                g.fillRect(px + 1, Game.screenHeight - hudHeight + 3 + padding + 2, hp_len, 1);
                g.setColor(0xB70000);
                g.fillRect(px + 1, Game.screenHeight - hudHeight + 3 + padding + 4, hp_len, 1);
                //头像
                int hx = 2 + padding * (i + 1) + 9 * i + barWidth * i;
                g.setClip(hx, Game.screenHeight - hudHeight + 2, 9, 10);

                if (this.imgObj == null) return;
                // Portraits sit side by side in imgObj, 9 pixels apart at sheet row 75, so unit i
                // shows column i.
                g.drawImage(this.imgObj, hx - i * 9, Game.screenHeight - hudHeight + 2 - 75, 16 | 4);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
        }
    }


    /**
     * 单位与主角在同一行且相邻时出手
     */
    boolean tryCollideUnit(Unit u) {
        if (Math.abs(u.groundY - this.hero.groundY) < 3) {
            if (u.carried != null) {
                if (this.hero.leftEdge < u.leftEdge) {
                    u.mirrored = true;
                    u.startPunch();
                    return true;
                }
                u.mirrored = false;
                u.startPunch();
                return true;
            }
            if (this.rectOverlaps(u.leftEdge, u.topEdge, u.rightEdge + 4, u.bottomEdge, this.hero.leftEdge, this.hero.topEdge, this.hero.rightEdge, this.hero.bottomEdge)) {
                if (u.posX < this.hero.posX) {
                    u.startGrab();
                    return true;
                }
                u.startPunch();
                return true;
            }
            if (this.rectOverlaps(u.leftEdge - 4, u.topEdge, u.rightEdge + 6, u.bottomEdge, this.hero.leftEdge, this.hero.topEdge, this.hero.rightEdge, this.hero.bottomEdge)) {
                if (u.posX < this.hero.posX) {
                    u.startGrab();
                    return true;
                }
                u.startPunch();
                return true;
            }
        }
        return false;
    }

    /**
     * 单位与其他单位在同一行且相邻时出手
     */
    boolean collideWithUnits(Unit u) {
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i] != u && Math.abs(u.groundY - this.units[i].groundY) < 3) {
                if (u.carried != null) {
                    if (this.units[i].leftEdge < u.leftEdge) {
                        u.mirrored = true;
                        u.startPunch();
                        return true;
                    }
                    u.mirrored = false;
                    u.startPunch();
                    return true;
                }
                if (this.rectOverlaps(u.leftEdge, u.topEdge, u.rightEdge + 4, u.bottomEdge, this.units[i].leftEdge, this.units[i].topEdge, this.units[i].rightEdge, this.units[i].bottomEdge)) {
                    if (u.posX < this.units[i].posX) {
                        u.startGrab();
                        return true;
                    }
                    u.startPunch();
                    return true;
                }
                if (this.rectOverlaps(u.leftEdge - 4, u.topEdge, u.rightEdge + 6, u.bottomEdge, this.units[i].leftEdge, this.units[i].topEdge, this.units[i].rightEdge, this.units[i].bottomEdge)) {
                    if (u.posX < this.units[i].posX) {
                        u.startGrab();
                        return true;
                    }
                    u.startPunch();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reset to 0 by startGame.
     */
    int getScore() {
        return this.score;
    }

    /**
     * 处理单位攻击与飞出的物品对其他单位的命中
     */
    void updateHits() {
        int index = 0;
        while (index < this.units.length) {
            if (this.units[index].baseX >= 0) {
                this.hitUnitsInRect(this.units[index].baseX, this.units[index].baseY, this.units[index].headX, this.units[index].feetY, this.units[index].groundY, this.units[index], false);
            }
            index++;
        }
        for (int i = 0; i < this.obstacles.length; i++) {
            // hitUnitsInRect runs before the state test, so any obstacle with top >= 0 damages
            // units; only an obstacle in state 2 is reset after a hit. The unit held in the
            // obstacle's owner field is exempt.
            if (this.obstacles[i] != null && this.obstacles[i].top >= 0 && this.hitUnitsInRect(this.obstacles[i].left, this.obstacles[i].top, this.obstacles[i].right, this.obstacles[i].bottom, this.obstacles[i].floorY, this.obstacles[i].owner, true) && this.obstacles[i].state == 2) {
                this.obstacles[i].reset();
            }
        }
    }

    /**
     * 命中区域内除source外的单位；byItem为true时扣除体力10
     */
    boolean hitUnitsInRect(int x1, int y1, int x2, int y2, int z, Unit source, boolean byItem) {
        // Every overlapping unit is hit, not just the first. A unit counts only when placed
        // (leftEdge >= 0) and when its ground Y is within 3 pixels of z. An item hit takes 10
        // health, floored at 0.
        boolean hit = false;
        // A unit with a negative leftEdge is treated as not placed and is never hit.
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i].leftEdge >= 0 && this.units[i] != source
                && this.rectOverlaps(x1, y1, x2, y2, this.units[i].leftEdge, this.units[i].topEdge, this.units[i].rightEdge, this.units[i].bottomEdge) && Math.abs(z - this.units[i].groundY) < 4) {
                if (byItem) {
                    this.units[i].health -= 10;
                    if (this.units[i].health < 0) {
                        this.units[i].health = 0;
                    }
                    this.units[i].stumble();
                } else {
                    this.units[i].startDash();
                }
                hit = true;
            }
        }
        return hit;
    }

    /**
     * 按Y值对绘制列表做插入排序
     */
    void sortDrawOrder() {
        // Insertion sort on sortY. The strict < keeps equal values in list order, so at equal
        // depth the units, which are listed first, are drawn before obstacles.
        int j = 0;
        for (int i = 1; i <= this.drawOrder.length - 1; i++) {
            if (this.drawOrder[i].sortY < this.drawOrder[i - 1].sortY) {
                // A copy is kept because the shifting loop overwrites slot i before the saved
                // entry goes back in.
                DrawEntry saved = this.drawOrder[i].copy();
                j = i - 1;
                do {
                    this.drawOrder[j + 1] = this.drawOrder[j];
                    j--;
                    if (j < 0) {
                        break;
                    }
                } while (saved.sortY < this.drawOrder[j].sortY);
                this.drawOrder[j + 1] = saved;
            }
        }
    }

    /**
     * 载入图片
     */
    void loadImages() {
        try {
            this.images = new Image[6];
            if (this.imgObj == null) {
                this.images[0] = this.imgObj = Image.createImage("/obj.png");
            }
            this.images[0] = this.imgObj;
            if (this.imgMobj == null) {
                this.images[1] = this.imgMobj = Image.createImage("/mobjs.png");
            }
            this.images[1] = this.imgMobj;
            if (this.imgMap == null) {
                this.images[2] = this.imgMap = Image.createImage("/maps.png");
            }
            this.images[2] = this.imgMap;
            if (this.imgTileA == null) {
                this.images[3] = this.imgTileA = Image.createImage("/a.png");
            }
            this.images[3] = this.imgTileA;
            if (this.imgTileB == null) {
                this.images[4] = this.imgTileB = Image.createImage("/b.png");
            }
            this.images[4] = this.imgTileB;
            if (this.imgTileC == null) {
                this.images[5] = this.imgTileC = Image.createImage("/c.png");
            }
            this.images[5] = this.imgTileC;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 载入音效
     */
    void loadSounds() {
        byte[] wonBytes = new byte[]
            {
                2,74,58,97,-99,-107,-48,-127,-79,-91,-103,-108,4,0,23,34,
                -53,-54,35,2,112,43,2,-48,49,5,-111,104,0
            };
        byte[] hitBytes = new byte[]
            {
                2,74,58,64,4,0,27,34,-62,52,81,26,22,-95,58,36,-99,13,80,-99,16,106,-128,0
            };
        byte[] bgmBytes = new byte[]
            {
                2,74,58,64,4,0,55,32,69,-124,16,77,-124,16,81,-124,24,69,-124,-40,66,4,40,81,-124,
                16,-125,108,32,-60,-111,97,4,19,97,4,20,97,6,17,97,54,16,97,70,0,0
        };
        this.sndBgm = new Sound(bgmBytes, 1);
        this.sndHit = new Sound(hitBytes, 1);
        this.sndWin = new Sound(wonBytes, 1);
    }

    /**
     * 取得关卡地图数据
     */
    int[][] buildStageTiles(int stageIndex) {
        // Stage 2 is the only grid 8 columns wide and 24 rows tall; the rest are 8 rows by 24
        // columns. placeAtStart, pathCost and aiClimb rely on that tall layout.
        int[][][] stageTileIndices = new int[][][] {
            {
                {519, 7, 7, 7, 7, 7, 7, 7, 7, 7, 1543, 7, 7, 7, 7, 7, 7, 519, 7, 7, 7, 7, 1543, 7},
                {7, 7, 7, 7, 7, 7, 7, 7, 519, 7, 7, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9},
                {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 1543, 15, 15, 271, 15, 15, 15, 271, 15, 15, 15, 271, 1551, 15},
                {774, 1798, 774, 774, 774, 1798, 774, 1798, 6, 1798, 1542, 11, 1291, 11, 11, 11, 11, 1291, 11, 11, 11, 11, 1547, 11},
                {1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 16, 11, 1291, 11, 11, 11, 11, 1291, 2059, 11, 11, 11, 11, 11},
                {8, 2056, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 2056, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 2056},
                {0, 0, 0, 0, 0, 0, 2304, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2048, 0, 0, 0, 2048, 0, 0, 0},
                {3, 3, 3, 3, 3, 3, 3, 3, 3, 2307, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}
            },
            {
                {518, 6, 1542, 6, 1798, 6, 518, 6, 6, 6, 774, 1542, 11, 11, 11, 11, 11, 11, 11, 1547, 11, 11, 11, 11},
                {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 11, 1291, 11, 11, 11, 11, 1291, 11, 11, 11, 11, 1291},
                {15, 271, 1551, 15, 15, 271, 15, 15, 15, 271, 15, 1551, 11, 11, 11, 11, 11, 11, 11, 1547, 11, 11, 11, 11},
                {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 4, 4, 4, 4, 4, 4, 4, 4, 2052, 4, 4, 4},
                {8, 8, 8, 8, 2312, 8, 8, 2056, 8, 8, 8, 8, 8, 8, 2312, 8, 8, 2056, 8, 8, 8, 8, 8, 8},
                {2, 2, 2, 2050, 2, 2, 2, 2, 2, 2, 2, 2, 2050, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2306, 2},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 2304, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2304, 0, 0, 0, 0},
                {5, 5, 5, 5, 5, 5, 2309, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2309, 5, 5, 5, 5, 5, 5}
            },
            {
                {519, 7, 7, 7, 7, 7, 7, 7},
                {774, 6, 6, 1798, 774, 6, 6, 518},
                {1294, 14, 14, 14, 14, 14, 14, 1294},
                {5, 5, 5, 5, 5, 5, 5, 5},
                {5, 5, 5, 5, 5, 5, 5, 5},
                {3, 3, 3, 3, 3, 3, 3, 3},
                {0, 0, 0, 2560, 2560, 0, 2560, 2560},
                {0, 1024, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {2560, 2560, 0, 2560, 2560, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1024, 0},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 2560, 2560, 0, 2560, 2560},
                {0, 1024, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 0, 0},
                {2560, 2560, 0, 2560, 2560, 0, 0, 0},
                {0, 0, 0, 0, 0, 0, 1024, 0},
                {11, 11, 11, 11, 11, 11, 11, 11},
                {4, 4, 4, 4, 4, 4, 4, 4},
                {8, 8, 8, 8, 8, 8, 8, 8},
                {5, 5, 5, 5, 5, 5, 5, 5}
            },
            {
                {7, 7, 519, 1543, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 1543, 7, 7, 7, 7, 7, 7, 519},
                {6, 1798, 774, 1542, 6, 6, 1798, 6, 6, 6, 518, 774, 6, 1798, 6, 6, 1542, 6, 1798, 6, 6, 774, 6, 6},
                {14, 1294, 14, 14, 14, 14, 2062, 14, 1294, 14, 14, 14, 14, 14, 14, 1294, 14, 14, 14, 2062, 14, 1294, 14, 14},
                {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5},
                {0, 0, 2048, 0, 0, 12, 12, 12, 0, 0, 0, 0, 12, 12, 12, 0, 0, 0, 2304, 0, 0, 0, 12, 12},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {12, 12, 0, 2304, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2304, 0, 0, 12, 12, 12, 0, 2048, 0, 0},
                {3, 3, 3, 3, 3, 3, 3, 2307, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}
            },
            {
                {7, 7, 1543, 7, 7, 7, 7, 7, 7, 1543, 0, 2560, 0, 0, 0, 2560, 1536, 0, 0, 2560, 0, 0, 0, 1536},
                {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {9, 9, 1545, 9, 9, 9, 9, 9, 9, 1545, 12, 12, 12, 12, 12, 12, 1548, 12, 12, 12, 12, 12, 12, 1548},
                {15, 271, 1551, 15, 271, 15, 15, 271, 15, 1551, 11, 11, 1291, 11, 11, 11, 1547, 11, 11, 1291, 11, 11, 11, 1547},
                {11, 1291, 11, 11, 11, 1291, 11, 11, 11, 11, 11, 11, 1291, 11, 11, 2059, 11, 11, 11, 1291, 11, 11, 11, 11},
                {13, 2061, 13, 13, 13, 13, 13, 13, 13, 2061, 13, 13, 13, 13, 13, 2317, 13, 13, 13, 13, 13, 2061, 13, 13},
                {13, 13, 13, 13, 13, 13, 2061, 13, 13, 13, 13, 2317, 13, 13, 13, 13, 13, 2061, 13, 13, 13, 13, 13, 13},
                {13, 13, 13, 13, 2317, 13, 13, 13, 13, 13, 13, 13, 13, 2317, 2061, 13, 13, 13, 13, 13, 13, 2317, 13, 13}
            },
            {
                {0, 0, 0, 0, 0, 0, 0, 0, 1536, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
                {2560, 0, 0, 0, 2560, 0, 0, 0, 1536, 7, 7, 7, 7, 519, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7},
                {0, 0, 0, 0, 0, 0, 0, 0, 0, 519, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 519, 7, 7},
                {11, 1291, 11, 11, 11, 11, 1291, 11, 1547, 6, 1798, 6, 774, 1798, 6, 6, 1798, 774, 774, 6, 6, 6, 1798, 6},
                {11, 1291, 11, 11, 11, 11, 1291, 11, 2059, 1, 10, 10, 10, 10, 10, 10, 2058, 10, 10, 10, 10, 10, 10, 10},
                {13, 2061, 13, 13, 13, 13, 13, 13, 13, 2317, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 2061, 13, 13},
                {13, 13, 13, 13, 13, 2061, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 2317, 13, 2061, 13, 13, 13, 13, 13},
                {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 2317, 2061, 2061, 13, 13, 13, 13, 13, 13, 13, 2317, 13, 13}
            },
            {
                {7, 7, 7, 7, 7, 7, 7, 7, 1543, 519, 7, 7, 7, 7, 7, 7, 7, 7, 519, 7, 7, 7, 7, 7},
                {9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 1798, 774, 1798, 6, 1798, 6, 774, 774, 6, 1798, 6, 518, 6, 1798},
                {15, 15, 15, 15, 15, 15, 15, 15, 1551, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14},
                {11, 11, 11, 11, 2059, 11, 11, 11, 11, 1, 10, 10, 10, 10, 2058, 10, 10, 10, 10, 10, 10, 10, 10, 16},
                {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 2056, 8, 8, 2312, 8, 8, 8, 8},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2306, 2050, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {0, 2304, 0, 0, 0, 0, 0, 2048, 0, 0, 0, 0, 0, 0, 0, 0, 2304, 0, 0, 2048, 0, 0, 0, 0},
                {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2307, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}
            }
        };
        return stageTileIndices[stageIndex];
    }

    /**
     * 电脑单位的行动：先尝试攻击，再拾取物品并前进
     */
    void chooseAction(Unit unit, int strategyParam, int searchRadius) {
        // The order differs from aiFollow: fight first (strategyParam percent chance), then pick
        // up an item, then move. On the climbing section of stage 2 only aiClimb runs.
        if (unit.state != 9 && unit.state != 1 && unit.state != 11 && unit.state != 12) {
            return;
        }
        int rand = Math.abs(this.random.nextInt() % 100);
        if (this.stage == 2 && unit.hitboxTop > 96) {
            this.aiClimb(unit, strategyParam, rand);
            return;
        }
        // rand is below strategyParam in that percent of frames. For rivalB (50), about half the
        // frames that find an adjacent unit become attacks, and the rest fall through to moving.
        if (rand < strategyParam && this.collideWithUnits(unit)) {
            return;
        }
        this.collideObstacle(unit, strategyParam, searchRadius);
        this.aiAdvance(unit, strategyParam, searchRadius, rand);
    }

    /**
     * 单位碰到可拾取的物品时拾取
     */
    void collideObstacle(Unit unit, int strategyParam, int searchRadius) {
        int k = 0;
        while (true) {
            if (k >= this.obstacles.length) {
                return;
            }
            if (this.obstacles[k] != null
                && this.rectOverlaps(unit.leftEdge, unit.hitboxTop, unit.rightEdge, unit.hitboxBottom, this.obstacles[k].leftX, this.obstacles[k].topY, this.obstacles[k].rightX, this.obstacles[k].bottomY)
                && this.obstacles[k].state == 0) {
                break;
            }
            k++;
        }
        if (!unit.grab(this.obstacles[k])) {
            //回复体力20
            unit.health += 20;
            if (unit.health > 100) {
                unit.health = 100;
            }
            this.obstacles[k] = null;
        }
    }

    /**
     * 播放背景音乐（其他音效播放中时不播放）
     */
    void playBgm() {
        if (!Game.soundEnabled || this.sndBgm == null) {
            return;
        }
        if (this.sndBgm.getState() == 0 ||
            this.sndHit.getState() == 0 ||
            this.sndWin.getState() == 0) {
            return;
        }
        sndBgm.setGain(120);
        //0：循环播放
        sndBgm.play(0);
    }

    /**
     * 播放受击音效
     */
    void playHit() {
        if (!Game.soundEnabled) {
            return;
        }
        if (this.sndBgm.getState() == 0) {
            this.sndBgm.stop();
        }
        if (this.sndHit.getState() == 0) {
            return;
        }
        if (this.sndWin.getState() == 0) {
            this.sndWin.stop();
        }
        sndHit.setGain(120);
        sndHit.play(1);
    }

    /**
     * 播放胜利音效
     */
    void playWin() {
        if (!Game.soundEnabled) {
            return;
        }
        if (this.sndBgm.getState() == 0) {
            sndBgm.stop();
        }
        if (this.sndHit.getState() == 0) {
            this.sndHit.stop();
        }
        if (this.sndWin.getState() == 0) {
            this.sndWin.stop();
        }
        sndWin.setGain(120);
        sndWin.play(1);
    }

    /**
     * 释放全部图片
     */
    void releaseImages() {
        this.imgObj = null;
        this.imgMap = null;
        this.imgMobj = null;
        this.imgTileA = null;
        this.imgTileB = null;
        this.imgTileC = null;
        if (this.images == null) {
            return;
        }
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        this.images = null;
    }

    /**
     * 释放开场动画数据与部分图片
     */
    void releaseIntro() {
        this.introFrames = null;
        this.spriteTable = null;
        this.imgTileA = null;
        this.imgTileB = null;
        this.imgTileC = null;
        if (this.images == null) {
            return;
        }
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }
        this.images = null;
    }

    /**
     * 开始新游戏
     */
    void startGame() {
        this.releaseIntro();
        this.units = new Unit[4];
        this.obstacles = new Obstacle[3];
        this.messageTimer = 0;
        this.score = 0;
        this.heroWon = false;
        this.gameOver = false;
        this.frameTimer = 0;
        this.stage = 0;
        // Sounds are rebuilt each game before the first playBgm call.
        this.loadSounds();
        this.playBgm();
        this.tileMap = this.buildStageTiles(this.stage);
        this.mapPixelWidth = TILE_SIZE * this.tileMap[0].length;
        this.mapPixelHeight = TILE_SIZE * this.tileMap.length;
        //主角
        this.hero = new Unit(this, 0);
        // Stage 0 start spots. placeAtStart has no stage 0 case, so these positions stay.
        this.hero.posX = 0;
        this.hero.posY = 120;
        this.units[0] = this.hero;
        //电脑单位
        rivalA = new Unit(this, 1);
        rivalA.frozen = true;
        rivalA.posX = 0;
        rivalA.posY = 106;
        this.units[1] = rivalA;
        rivalB = new Unit(this, 2);
        rivalB.frozen = true;
        rivalB.posX = 0;
        rivalB.posY = 134;
        this.units[2] = rivalB;
        rivalC = new Unit(this, 3);
        rivalC.frozen = true;
        rivalC.posX = 0;
        rivalC.posY = 158;
        this.units[3] = rivalC;
        // Resets the tile costs that nextStage changes per stage: row 11 back to impassable and
        // row 0 to free.
        this.tileInfo[11][1] = COST_200;
        this.tileInfo[0][1] = 0;
        this.centerView(this.hero.posX, this.hero.posY, true, false);
        // Starts the wipe and sets the stage 1 title; initObstacles and the start positions run
        // after it.
        this.showStageTitle();
        this.initObstacles();
        for (int i = 0; i < this.units.length; i++) {
            this.placeAtStart(this.units[i]);
        }
        for (int i = 0; i < this.arrivalSlots.length; i++) {
            this.arrivalSlots[i] = -1;
        }
        this.spawnPending = false;
    }

    /**
     * 每帧更新游戏；游戏结束画面播放完毕时返回true
     */
    boolean update(Game gameInstance) {
        if (this.messageTimer > 0) {
            this.messageTimer--;
            gameInstance.flushRepaint();
            return false;
        }
        if (this.frameTimer > 0 && this.gameOver) {
            this.frameTimer--;
            if (this.frameTimer == 0) {
                this.imgEnd = null;
                return true;
            } else {
                gameInstance.flushRepaint();
                return false;
            }
        }
        if (this.gameOver) {
            // The first frame after game over frees the intro data and most sheets and loads the
            // end picture. If loading fails, imgEnd stays null and drawEnding shows only the
            // background.
            this.frameTimer = 30;
            try {
                releaseIntro();
                this.imgObj = null;
                this.imgEnd = Image.createImage("/end.png");

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
        this.playBgm();
        // State 15 ends the game. The message pause comes first, and the end screen runs after it.
        if (this.hero.state == 15) {
            this.stopBgm();
            this.gameOver = true;
            this.message = "你挂了！";
            this.messageTimer = 10;
        }
        this.spawnTimer--;
        if (this.spawnTimer < 0) {
            this.spawnTimer = 10;
        }
        // 关卡切换的黑幕
        if (this.wipeSize > 0) {
            this.wipeSize -= this.vertical ? Game.screenHeight / 10 : Game.screenWidth / 10;
            gameInstance.flushRepaint();
            return false;
        }
        this.centerView(this.hero.posX, this.hero.posY, true, false);
        // A held direction key repeats its action every frame.
        if (this.keyPending) {
            this.onAction(this.lastKey);
        }
        for (int i = 0; i < this.obstacles.length; i++) {
            if (this.obstacles[i] != null) {
                this.obstacles[i].update();
            }
        }
        // strategyParam is a percent chance. searchRadius is also compared with rand (0..99), so
        // any value of 100 or more passes every sprint test in aiAdvance. A blocked unit pushes
        // with a searchRadius/2 percent chance: 75 for rivalA, 50 for rivalB, 90 for rivalC.
        if (this.rivalA.state != 15) {
            this.chooseAction(this.rivalA, 20, 150);
        }

        if (this.rivalB.state != 15) {
            this.chooseAction(this.rivalB, 50, 100);
        }

        if (this.rivalC.state != 15) {
            this.aiFollow(this.rivalC, 70, 180);
        }
        // At most one finished unit is released each time spawnTimer reaches 0, in slot order. For
        // example, slots {2, 0, -1, -1} free unit 2 and then unit 0 one cycle later; the next
        // frame counts four empty slots and clears spawnPending.
        if (this.spawnPending) {
            int count = 0;
            for (int i = 0; i < this.arrivalSlots.length; i++) {
                if (this.arrivalSlots[i] != -1) {
                    if (this.spawnTimer == 0) {
                        this.units[this.arrivalSlots[i]].finished = false;
                        this.arrivalSlots[i] = -1;
                        break;
                    }
                } else {
                    count++;
                }
            }
            if (count == 4) {
                this.spawnPending = false;
            }
        }
        // Units move before hits are checked, so the attack and item boxes tested this frame are
        // the ones just updated.
        for (int i = 0; i < this.units.length; i++) {
            this.units[i].update();
        }
        updateHits();
        gameInstance.flushRepaint();
        return false;
    }

    /**
     * 制作组动画的计时
     */
    void updateCredits() {
        if (this.blinkTimer >= 0) {
            this.blinkTimer--;
            if (this.blinkTimer < 0) {
                this.introTimer = 10;
            }
            return;
        } else if (this.introTimer > 0) {
            this.introTimer--;
            return;
        }
        this.frameTimer--;
        if (this.frameTimer < 0) {
            this.frameTimer = 2;
            this.introFrame++;
            if (this.introFrame >= this.introFrames[this.clipIndex].length) {
                this.clipIndex++;
                if (this.clipIndex >= 3) {
                    this.clipIndex = 0;
                }
                this.introFrame = 0;
            } else if (this.introFrame == this.introFrames[this.clipIndex].length - 1) {
                //最后一帧时显示文字
                this.blinkTimer = ((this.font.getHeight() / 2) + 3) * 2;
            }
        }
    }

    /**
     * 开场动画的计时；播放完毕时返回true
     */
    boolean updateIntro() {
        // Loads the stage 1 map as a backdrop on the first call. Frames advance every second tick
        // and stop on the last one. The call after that frees introFrames and returns true, so
        // from then on drawIntro must use drawAnimation.
        if (this.tileMap == null) {
            this.tileMap = this.buildStageTiles(1);
            this.mapPixelWidth = TILE_SIZE * this.tileMap[0].length;
            this.mapPixelHeight = TILE_SIZE * this.tileMap.length;
            this.centerView(this.introTimer, 5, true, false);
        }
        if (this.introDone) {
            this.introFrames = null;
            return true;
        }
        this.frameTimer--;
        if (this.frameTimer < 0) {
            // Resetting to 1 advances the opening clip every second call, half the credits pace.
            this.frameTimer = 1;
            this.introFrame++;
            if (this.introFrame >= this.introFrames[3].length) {
                this.introFrame = this.introFrames[3].length - 1;
                this.introDone = true;
            }
        }
        return false;
    }

    /**
     * 以(x, y)为中心设置地图视口，并计算可见的格子范围
     */
    boolean centerView(int x, int y, boolean force, boolean useRow) {
        //以格子坐标为中心
        if (useRow) {
            x = (TILE_SIZE * x) + 12;
            y = (TILE_SIZE * y) + 12;
        }
        int oldX = this.mapX;
        int oldY = this.mapY;
        this.mapX = (Game.screenWidth >> 1) - x;
        if (this.mapX > 0) {
            this.mapX = 0;
        }
        if (Game.screenWidth - this.mapX > this.mapPixelWidth) {
            this.mapX = Game.screenWidth - this.mapPixelWidth;
        }
        this.mapY = (VIEW_HEIGHT >> 1) - y;
        if (this.mapY > 0) {
            this.mapY = 0;
        }
        if (VIEW_HEIGHT - this.mapY > this.mapPixelHeight) {
            this.mapY = VIEW_HEIGHT - this.mapPixelHeight;
        }
        if (!force && oldX == this.mapY && oldY == this.mapY) {
            return false;
        }
        // Continuing that case: viewCol = 236/24 = 9 and viewCols = (128 + 236 + 23)/24 = 16, so
        // columns 9..15 cover screen pixels 236..363 of the map.
        this.viewCol = -this.mapX / TILE_SIZE;
        this.viewCols = (Game.screenWidth - this.mapX + 23) / TILE_SIZE;
        if (this.viewCols > this.tileMap[0].length) {
            this.viewCols = this.tileMap[0].length;
        }
        this.viewRow = -this.mapY / TILE_SIZE;
        this.viewRows = (VIEW_HEIGHT - this.mapY + 23) / TILE_SIZE;
        if (this.viewRows > this.tileMap.length) {
            this.viewRows = this.tileMap.length;
        }
        return true;
    }

    /**
     * Swaps each out-of-order neighbour and recurses until a pass makes no swap; it reads the same
     * sortY as sortDrawOrder.
     */
    void sortByY() {
        int reorder = 0;
        for (int i = 1; i < this.drawOrder.length; i++) {
            if (this.drawOrder[i] != null && this.drawOrder[i].sortY < this.drawOrder[i - 1].sortY) {
                DrawEntry temp = this.drawOrder[i].copy();
                this.drawOrder[i] = this.drawOrder[i - 1];
                this.drawOrder[i - 1] = temp;
                reorder = 1;
            }
        }
        if (reorder != 0) {
            sortByY();
        }
    }

    /**
     * 按换行符和宽度拆分文字，返回行数；rows不为null时填入各行
     */
    int wrapText(String text, int maxW, String[] rows) {
        String line = "";
        int charCount = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                if (rows != null) {
                    rows[charCount] = line;
                }
                charCount++;
                line = "";
            } else {
                String nextLine = line + ch;
                if (this.font.stringWidth(nextLine) > maxW) {
                    if (rows != null) {
                        rows[charCount] = line;
                    }
                    charCount++;
                    // The character that overflowed starts the next line. A single character wider
                    // than maxW at the start of a line still leaves an empty row before it.
                    line = "" + ch;
                } else {
                    line = nextLine;
                }
            }
        }
        if (line.length() > 0) {
            if (rows != null) {
                rows[charCount] = line;
            }
            charCount++;
        }
        return charCount;
    }

    /**
     * 载入开场动画帧与图块表
     */
    void loadIntroFrames() {
        // Four clips of frames. Each frame is a flat list of {sprite row, x, y} triples around the
        // screen centre. Clips 0..2 are the credits and clip 3 the opening. Sprite rows name their
        // sheet by the image index from loadImages. The last frame of clip 3 is repeated in
        // drawAnimation.
        this.introFrames = new short[][][]{
            {
                {0, -54, -28, 1, -56, -12},
                {0, -45, -24, 2, -45, -11},
                {0, -40, -27, 1, -42, -12},
                {0, -35, -25, 2, -35, -12},
                {0, -19, -27, 1, -21, -12},
                {0, -11, -25, 2, -11, -12},
                {0, -3, -27, 1, -5, -12},
                {0, 17, -25, 2, 17, -12},
                {0, 38, -27, 1, 36, -12},
                {3, 38, -27, 4, 34, -12},
                {0, 38, -27, 1, 36, -12},
                {3, 38, -27, 4, 34, -12}
            },
            {
                {5, 47, -27, 6, 48, -12, 7, -46, -27, 6, -45, -12},
                {5, 32, -43, 6, -45, -12, 7, -46, -26, 8, 33, -31},
                {5, 3, -44, 6, -45, -12, 7, -46, -26, 8, 4, -32},
                {5, -24, -26, 6, -23, -11, 7, -46, -26, 6, -45, -11},
                {9, -26, -26, 10, -50, -16, 11, -43, -29, 12, -26, -11},
                {5, -26, -26, 10, -50, -16, 11, -43, -29, 6, -25, -11},
                {13, -20, -29, 14, -44, -13, 15, -49, -28, 10, -26, -16},
                {13, 10, -29, 14, -44, -13, 15, -49, -28, 10, 4, -16},
                {13, 56, -29, 14, -44, -13, 15, -49, -28, 10, 50, -16},
                {14, -44, -12, 7, -47, -27, 16, 30, -7, 17, 44, -8},
                {6, -46, -12, 18, -47, -27, 16, 30, -7, 17, 44, -8},
                {6, -46, -12, 18, -47, -26, 16, 30, -7, 17, 44, -8},
                {6, -46, -12, 18, -47, -27, 16, 30, -7, 17, 44, -8},
                {6, -46, -12, 18, -47, -26, 16, 30, -7, 17, 44, -8}
            },
            {
                {6, -46, -12, 7, -47, -27, 16, 30, -7, 17, 44, -8},
                {9, 48, -26, 7, -47, -27, 6, 49, -11, 19, -47, -12},
                {5, 48, -26, 7, -47, -27, 6, -46, -12, 19, 48, -11},
                {5, 48, -26, 7, -47, -27, 6, 49, -11, 19, -47, -12, 20, -24, -2},
                {5, 48, -26, 7, -47, -27, 6, -46, -12, 19, 48, -11, 20, 1, -3},
                {5, 48, -26, 7, -47, -27, 6, 49, -11, 19, -47, -12, 20, 24, -2},
                {5, 48, -26, 7, -47, -27, 6, -46, -12, 19, 48, -11, 20, 37, -1},
                {5, 48, -26, 7, -47, -27, 20, 40, -17, 6, 49, -11, 19, -47, -12},
                {9, 48, -26, 7, -47, -27, 20, 40, -17, 6, -46, -12, 19, 48, -11},
                {5, 26, -48, 7, -47, -27, 20, 18, -39, 8, 27, -36, 19, -47, -12},
                {5, -2, -46, 7, -47, -27, 20, -10, -37, 8, -1, -34, 19, -47, -12},
                {5, -23, -27, 7, -47, -27, 20, -32, -18, 6, -22, -12, 6, -46, -12},
                {9, -23, -27, 7, -47, -27, 21, -14, -24, 6, -22, -12, 6, -46, -12},
                {9, -23, -27, 7, -46, -26, 20, -37, -23, 22, -24, -12, 23, -54, -16},
                {5, -23, -27, 20, -31, -19, 6, -22, -12, 17, -49, -8, 24, -60, -9},
                {20, -31, -19, 6, -22, -12, 17, -49, -8, 24, -60, -9, 9, -23, -27},
                {20, -31, -19, 6, -22, -12, 17, -49, -8, 9, -23, -26, 24, -60, -9},
                {20, -31, -19, 6, -22, -12, 17, -49, -8, 24, -60, -9, 9, -23, -27},
                {20, -31, -19, 6, -22, -12, 17, -49, -8, 9, -23, -26, 24, -60, -9},
                {20, -31, -19, 6, -22, -12, 17, -49, -8, 24, -60, -9, 9, -23, -27}
            },
            {
                {2, -45, 21, 3, -44, 8, 1, 25, 23, 25, 27, 8},
                {2, 27, 20, 3, -44, 9, 1, -47, 23, 25, 27, 8},
                {2, -45, 21, 0, -44, 8, 1, 25, 23, 25, 27, 8},
                {2, 27, 20, 0, -44, 9, 1, -47, 23, 25, 27, 8},
                {2, -45, 21, 0, -44, 8, 1, 25, 22, 26, 27, 8},
                {2, 27, 20, 0, -43, 8, 1, -46, 23, 26, 28, 8},
                {27, 28, 22, 0, -42, 8, 2, -43, 21, 26, 27, 8},
                {28, 23, 21, 0, -38, 8, 1, -41, 23, 26, 23, 8},
                {27, 20, 22, 0, -28, 8, 2, -29, 21, 26, 19, 8},
                {28, 15, 21, 0, -11, 8, 1, -14, 23, 26, 15, 8},
                {12, 12, 21, 3, -8, 8, 29, -7, 23, 26, 12, 8},
                {30, 19, 6, 10, 13, 19, 31, -14, 6, 32, -6, 19},
                {6, 10, 23, 3, -5, 8, 1, -8, 23, 26, 9, 8},
                {6, 10, 23, 3, -5, 8, 33, -4, 23, 26, 9, 8},
                {10, 13, 20, 3, -5, 8, 33, -4, 23, 30, 20, 8},
                {6, 12, 23, 3, -5, 8, 1, -8, 23, 26, 11, 8},
                {6, 12, 23, 3, -5, 8, 33, -4, 23, 26, 11, 8},
                {10, 13, 19, 3, -5, 8, 33, -4, 23, 30, 20, 7},
                {34, 23, 9, 35, 18, 23, 36, -5, 7, 1, -8, 23, 37, 16, 8},
                {22, 14, 23, 36, -5, 7, 1, -8, 23, 38, 0, 11, 37, 15, 8},
                {22, 14, 23, 31, -15, 5, 32, -7, 18, 38, 0, 10, 37, 15, 8},
                {39, 17, 23, 3, -5, 8, 1, -8, 23, 37, 15, 8},
                {39, 17, 23, 1, -8, 23, 37, 14, 9, 3, -4, 9},
                {39, 17, 23, 1, -8, 23, 37, 14, 8, 3, -4, 8},
                {39, 17, 23, 1, -8, 23, 3, -4, 9, 39, 17, 23, 40, 10, -59, 37, 14, 9},
                {39, 17, 23, 1, -8, 23, 3, -4, 8, 39, 17, 23, 40, 7, -32, 37, 14, 8},
                {41, -13, 27, 42, -2, 26, 17, 21, 27, 40, 5, -15, 43, 9, 27},
                {41, -13, 27, 42, -2, 26, 17, 21, 27, 40, 5, -11, 43, 9, 27},
                {41, -13, 27, 42, -2, 26, 17, 21, 27, 40, 5, -12, 43, 9, 27},
                {41, -13, 27, 42, -2, 26, 17, 21, 27, 40, 5, -11, 43, 9, 27, 44, -20, -66, 45, 101, -2},
                {41, -13, 27, 42, -2, 26, 17, 21, 27, 40, 5, -11, 43, 9, 27, 44, -21, -53, 45, 63, -2},
                {41, -13, 27, 42, -2, 26, 17, 21, 27, 40, 5, -11, 43, 9, 27, 44, -21, -53, 45, 7, -2}
            }
        };
        //图块：{图片索引, 贴图x, 贴图y, 宽, 高}
        this.spriteTable = new short[][]{
            {0, 0, 0, 14, 16},
            {0, 80, 34, 17, 24},
            {0, 58, 64, 22, 21},
            {0, 0, 16, 14, 16},
            {0, 102, 0, 25, 24},
            {0, 241, 0, 14, 16},
            {0, 158, 34, 17, 24},
            {0, 213, 1, 14, 15},
            {0, 157, 58, 18, 18},
            {0, 241, 16, 14, 16},
            {0, 131, 49, 26, 31},
            {0, 222, 58, 11, 7},
            {0, 129, 24, 24, 25},
            {0, 244, 58, 11, 7},
            {0, 128, 0, 25, 24},
            {0, 28, 17, 14, 15},
            {0, 246, 65, 9, 10},
            {0, 175, 48, 32, 16},
            {0, 213, 17, 14, 15},
            {0, 175, 64, 22, 24},
            {0, 160, 81, 15, 10},
            {0, 206, 78, 13, 13},
            {0, 176, 24, 23, 24},
            {0, 129, 49, 28, 31},
            {0, 228, 65, 9, 10},
            {0, 14, 1, 14, 15},
            {0, 227, 1, 14, 15},
            {0, 158, 33, 17, 25},
            {0, 175, 64, 22, 21},
            {0, 56, 24, 23, 24},
            {0, 233, 58, 11, 7},
            {0, 0, 58, 11, 7},
            {0, 98, 49, 28, 31},
            {0, 56, 24, 24, 24},
            {0, 206, 65, 13, 13},
            {0, 180, 0, 18, 24},
            {0, 0, -1, 14, 17},
            {0, 227, 17, 14, 15},
            {0, 141, 84, 16, 7},
            {0, 157, 34, 18, 24},
            {3, 0, 0, 70, 70},
            {0, 48, 48, 32, 16},
            {0, 0, 65, 9, 9},
            {0, 237, 65, 9, 10},
            {4, 0, 0, 87, 18},
            {5, 3, 3, 109, 26},
            {2, 0, 0, 24, 24},
            {2, 24, 0, 40, 49},
            {2, 48, 0, 24, 24},
            {2, 72, 0, 24, 24}};
    }

    /**
     * 按键释放
     */
    void onKeyRelease() {
        this.keyPending = false;
        this.keyTime = System.currentTimeMillis();
        //快速点按动作键
        if ((this.keyTime - this.lastTime) < 100 && this.lastKey >= 6 && !this.hero.jumping) {
            this.hero.facingLeft = true;
        }
        // Releasing the key while the hero is bouncing sets jumping.
        if (this.hero.bouncing) {
            this.hero.jumping = true;
        }
    }

    /**
     * 停止全部声音
     */
    void stopAllSounds() {
        if (sndBgm != null) {
            sndBgm.stop();
        }
        if (sndHit != null) {
            this.sndHit.stop();
        }
        if (sndWin != null) {
            this.sndWin.stop();
        }
    }

    /**
     * 停止背景音乐
     */
    void stopBgm() {
        if (sndBgm != null) {
            this.sndBgm.stop();
        }
    }

    /**
     * 显示关卡标题，黑幕方向随机
     */
    void showStageTitle() {
        if (this.random.nextInt() % 2 == 0) {
            this.vertical = true;
            this.wipeSize = Game.screenWidth;
        } else {
            this.vertical = false;
            this.wipeSize = Game.screenHeight;
        }
        // Shows stage + 1, so stage 0 reads as stage 1.
        this.message = "第" + String.valueOf(this.stage + 1) + "关";
    }

    /**
     * 进入下一关；最后一关结束时显示名次
     */
    void nextStage() {
        // Stages 0..5 move on to the next map; finishing stage 6 ends the game.
        if (this.stage < 6) {
            this.stage++;
            this.spawnPending = true;
            // The new map must be set before placeAtStart and centerView, which read the stage and
            // map size.
            this.tileMap = this.buildStageTiles(this.stage);
            this.mapPixelWidth = TILE_SIZE * this.tileMap[0].length;
            this.mapPixelHeight = TILE_SIZE * this.tileMap.length;
            for (int i = 0; i < this.units.length; i++) {
                this.placeAtStart(this.units[i]);
                this.units[i].startNeutral();
            }
            this.centerView(this.hero.posX, this.hero.posY, true, false);
            this.showStageTitle();
            this.initObstacles();
            // Terrain 13 fills the lower rows of the stage 4 and 5 maps and becomes walkable
            // there. Terrain 11 becomes walkable only on stage 2, the climbing map; elsewhere both
            // are impassable.
            if (this.stage == 4 || this.stage == 5) {
                this.tileInfo[13][1] = 0;
            } else {
                this.tileInfo[13][1] = COST_200;
            }
            if (this.stage == 2) {
                this.tileInfo[11][1] = 0;
            } else {
                this.tileInfo[11][1] = COST_200;
            }
        } else {
            this.stopBgm();
            this.gameOver = true;
            // 主角的名次
            int myRank = 0;
            // The hero's rank is its arrival slot + 1, or 0 when the hero holds no slot. First
            // place plays the win jingle and sets heroWon, which selects the other end-screen
            // pose.
            for (int i = 0; i < this.arrivalSlots.length; i++) {
                if (this.arrivalSlots[i] == 0) {
                    myRank = i + 1;
                    break;
                }
            }
            if (myRank == 1) {
                this.heroWon = true;
                this.playWin();
            }
            this.message = "您的名次是第" + myRank + "名";
            this.messageTimer = 10;
        }
    }

    /**
     * 第3关纵向地图中电脑单位的行动
     */
    void aiClimb(Unit u, int strategyParam, int rand) {
        int costUp = this.pathCost(u.hitboxLeft, u.hitboxTop - 3, u.hitboxRight, u.groundY);
        // Sprint chance is strategyParam percent, and never while the unit is hit.
        if (rand < strategyParam && !u.hit) {
            u.sprinting = true;
        }
        // In state 1 the unit always tries to go up, whatever the band.
        if (u.state == 1) {
            u.tryUp();
        } else {
            if (u.hitboxTop > 528) {
                if (costUp > 10) {
                    u.startStep();
                } else {
                    u.tryUp();
                }
            } else if (u.hitboxTop > 480) {
                if (u.hitboxRight < 168) {
                    u.turnRight();
                } else {
                    u.tryUp();
                }
            } else if (u.hitboxTop > 384) {
                if (costUp > 10) {
                    u.turnLeft();
                } else {
                    u.tryUp();
                }
            } else if (u.hitboxTop > 288) {
                if (costUp > 10) {
                    u.turnRight();
                } else {
                    u.tryUp();
                }
            } else if (u.hitboxTop > 192) {
                if (costUp > 10) {
                    u.turnLeft();
                } else {
                    u.tryUp();
                }
            } else if (u.hitboxTop > 96) {
                u.tryUp();
            }
        }
    }

    /**
     * 电脑单位向前移动，前方受阻时尝试上、下、后退
     */
    void aiAdvance(Unit u, int strategyParam, int searchRadius, int rand) {
        //前方的通行代价
        int blockCost = this.pathCost(u.hitboxLeft + 9, u.hitboxTop, u.hitboxRight + 12, u.groundY);
        if (blockCost > 10) {
            if (u.state == 12) {
                u.turnRight();
            } else if (rand < searchRadius / 2) {
                u.startPush();
            } else {
                int costUp = this.pathCost(u.hitboxLeft + 2, u.hitboxTop - 9, u.hitboxRight - 2, u.groundY - 9);
                // The probes step 9 pixels each way. A side counts as blocked only at exactly 50
                // or 200, so a cost such as 100 still lets the unit try that way.
                if (costUp == COST_50 || costUp == COST_200) {
                    int costDown = this.pathCost(u.hitboxLeft + 2, u.hitboxTop + 9, u.hitboxRight - 2, u.groundY + 9);
                    if (costDown == COST_50 || costDown == COST_200) {
                        int costLeft = this.pathCost(u.hitboxLeft - 9, u.hitboxTop, u.hitboxRight - 9, u.groundY);
                        if (costLeft == COST_50 || costLeft == COST_200) {
                            // All three directions are rejected, so the unit pushes against the
                            // block ahead.
                            u.startPush();
                        } else {
                            u.turnLeft();
                            if (rand < searchRadius) {
                                u.sprinting = true;
                            }
                        }
                    } else {
                        u.tryDuck();
                        if (rand < searchRadius) {
                            u.sprinting = true;
                        }
                    }
                } else {
                    u.tryUp();
                    if (rand < searchRadius) {
                        u.sprinting = true;
                    }
                }
            }
        } else {
            // The path ahead is open, so the unit keeps moving right, sprinting when the roll is
            // below searchRadius.
            u.turnRight();
            if (rand < searchRadius) {
                u.sprinting = true;
            }
        }
    }

}
