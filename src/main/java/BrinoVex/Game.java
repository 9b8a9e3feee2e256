/*
 * Runs a full-screen MIDP canvas that drives a game through a small state machine: a splash
 * countdown, an intro, a title menu, the race itself, credits, key setup and a scrolling help
 * page. A background thread started in the constructor loops until phase reaches EXIT_CODE. It
 * paces frames by frameDelay and calls updateState, while key events arrive on the UI thread
 * through keyPressed and paint draws whichever state is current. Play logic and its drawing go to
 * a GameCanvas held in world, which is created only when the splash countdown ends. Key bindings,
 * the sound flag and a ten-entry score table are read from a record store at start-up and written
 * back by saveSettings in one fixed layout.
 */
package BrinoVex;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the frame loop in run, and CommandListener so the command on the help
 * Form brings this canvas back.
 */
public class Game extends
        FullCanvas implements Runnable,
        CommandListener {
/*****************************************************************
    * 常量与变量声明区域
 *****************************************************************/

    public static final byte EXIT_CODE = 5;// 退出

    //* 状态常量 ****************************************************

    public final static int STATE_SETTINGS = 2;/** 键盘配置 */
    public static final int	STATE_CREDITS = 3;	/** 制作组*/
    /** 游戏帮助状态*/
    public final static int	STATE_HELP = 4;
    /** 游戏帮助状态*/
    final static int 	STATE_INFO = 4;
    static final int SELECT_KEY_COUNT = 2;
    static final int KEY_FIRE = 3;
    final static int 	STATE_INIT = 0;
    final static int 	STATE_START = 1;
    private final int   STATE_OPENING	= 24;	  /** 开场画面*/

    /** 开始*/
    public static final int ACTION_START = 1;

    /** 设置*/
    public static final byte ACTION_SETTINGS = 2;

    /** 退出*/
    public static final int ACTION_EXIT = 5;

    /** 帮助*/
    public static final byte ACTION_HELP = 4;

    /** 运行模式*/
    public static final byte MODE_RUN = 1;
    /** 制作组*/
    public static final byte ACTION_CREDITS = 3;
    /** 静止模式*/
    public static final byte MODE_IDLE = 0;

    /**
     * States used by this class: 21 shows the intro picture with the title menu, 22 runs
     * world.update, 23 is the splash countdown, and 24 plays the intro. States 2, 3 and 4 are
     * the key setup, credits and help screens.
     */
    private final int STATE_TITLE	= 21;	/** 标题菜单*/
    private final int STATE_RACE	= 22;	/** 游戏进行中*/
    private final int STATE_SPLASH  = 23;          /**加载开头*/

    /** 线程状态（false 为运行，true 为暂停）*/
    private boolean threadSuspended;
    private boolean started = true;
    /**
     * While true in key setup, the next non-soft key pressed becomes the binding of the row under
     * cursor instead of moving the cursor.
     */
    private boolean selectingKey = false;    //配置界面是否在等待新键值
    /** 菜单是否打开*/
    private boolean menuOpen;
    public static boolean soundEnabled = true; //是否开启声音
    /**
     * Set by toggleMenu so the run loop repaints once after the menu changes; repaintScreen clears
     * it.
     */
    private boolean needsRepaint = true;

    /**
     * Tiled over every button background by drawButton; it is loaded in initGame, so no button can
     * be drawn before that.
     */
    private Image tileImage;

    /**
     * Defaults that the constructor replaces with the real canvas size; they are static, so they
     * are shared by every instance.
     */
    public static int screenHeight = 208;
    public static int screenWidth = 176;

    private Font font = Font.getFont(0, 0, 8);
    /**
     * Null until initGame runs at the end of the splash countdown; among the states, paint checks
     * it for null only in STATE_OPENING.
     */
    private GameCanvas world;  //游戏世界

    // 排行榜
    private String[] scoreNames = new String[]
        {
            "", "", "", "", "", "", "", "", "", ""
        };
    /**
     * Parallel to scoreNames: slot i holds the score for the name in slot i, kept in falling order
     * by insertScore. An empty name marks a free slot.
     */
    private int[] scoreValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private CatMID midlet;

    /*  按键名称 */
    private String[] keyLabels = { "\u5411\u5de6", "\u5411\u53f3", "\u5411\u4e0a", "\u5411\u4e0b",
            "\u5411\u5de6\u653b\u51fb", "\u5411\u53f3\u653b\u51fb", "\u5411\u5de6\u8df3\u8dc3", "\u539f\u5730\u8df3\u8dc3", "\u5411\u53f3\u8df3\u8dc3"
    };

    /**
     * Shown by drawLoadingScreen and set to null when the splash ends, after which
     * drawLoadingScreen draws nothing.
     */
    private Image splashImage = null;
    /**
     * A horizontal strip of square icons, each iconSize wide. Callers clip to one cell and shift
     * the image left by whole cells to pick the icon: cells 0 and 1 in drawMenu, cell 2 on the
     * help page and cell 4 beside the selected item.
     */
    private Image arrowImage;

    /**
     * Row height of menu items, set by computeMenuLayout; drawConfigScreen and drawScoreTable use
     * their own local lineHeight instead.
     */
    private int lineHeight;          //菜单项高度
    /**
     * Per-frame horizontal shift of the item arrows. advanceFrame steps arrowFrame through these
     * nine values, so the left arrow swings up to 4 px left and back, while the right arrow
     * subtracts the value and swings right.
     */
    private int[] menuOffsets = { 0, -1, -2, -3, -4, -3, -2, -1, 0 };
    /**
     * Height of arrowImage, used as the side of each icon cell.
     */
    private int iconSize;
    /**
     * Stays 0 until computeMenuLayout runs. dispatchMenuKey and the run loop treat 0 as no menu
     * yet, so menu keys are ignored and no menu is animated.
     */
    private int menuHeight;
    /**
     * Index of the first help line shown.
     */
    private int helpScroll;
    /**
     * Shared by the key setup list and the score table as the first row drawn; both reset it to 0
     * when they open.
     */
    private short listScroll = 0;              //列表滚动偏移
    /**
     * State to return to when key setup, help or the score table is left.
     */
    private int previousState;
    /**
     * Top-left corner of the centred menu box.
     */
    private int menuX, menuY;
    /** 状态*/
    private int state = STATE_SPLASH;
    private int listTop = 0;
    /**
     * Selected row in key setup, from 0 to keyLabels.length inclusive; the last value selects the
     * sound row rather than a key.
     */
    private short cursor = 0;                //游标

    // 默认键值：方向键、*、#、1、2、3
    private int[] keyCodes = { -3, -4, -1, -2, 42, 35, 49, 50, 51 };

    /**
     * Zero-based menu item; toggleMenu reports it as menuIndex + 1 when the menu closes.
     */
    private int menuIndex = 0;//当前菜单项索引
    /**
     * Splash countdown in frames. updateSplash lowers it by one per frame, and drawLoadingScreen
     * shows loadTimer / 6 in its prompt, so 60 shows 10 and 5 shows 0.
     */
    private int loadTimer = 60;
    /** 阶段：0 停止，1 运行，2 暂停，5 退出*/
    private byte phase = 0;
    /**
     * Index into menuOffsets for the arrow animation.
     */
    private int arrowFrame = 0;
    /**
     * Target milliseconds per frame in run, set to 60 in the constructor. If it is 0 or less when
     * a running frame ends, run sets phase to EXIT_CODE and stops.
     */
    private int frameDelay = 0;
    /**
     * Number of filled score slots counted from the top, recomputed in submitScore.
     */
    private int scoreCount = 0;//分数数量
    private int menuWidth;
    private int sequence = 0;

    /**
     * Compared in commandAction; when the firing command matches, it and nameField are cleared
     * before the canvas returns.
     */
    private Command softKeyCommand;
    /**
     * Key setup button labels: index 0 is always on the left, and the right button shows 1 or 2
     * depending on selectingKey.
     */
    private String[] configButtons = { "\u597d\u5566", "\u4fee\u6539", "\u5b8c\u6210" };
    private String titleText = "\u952e\u76d8\u914d\u7f6e";
    /**
     * Help text split into screen-width lines when help opens and set to null when it closes; only
     * the STATE_HELP branches of paint and keyPressed read it.
     */
    private String[] helpLines;
    /**
     * Order matters here. toggleMenu returns index + 1, which keyPressed matches against
     * ACTION_START (1), ACTION_SETTINGS (2), ACTION_CREDITS (3), ACTION_HELP (4) and ACTION_EXIT
     * (5).
     */
    private String[] menuItems = { "\u65b0\u6e38\u620f", "\u8bbe\u7f6e", "\u5236\u4f5c\u7ec4", "\u5e2e\u52a9", "\u9000\u51fa" };
    /**
     * Name of the record store that loadSettings reads and saveSettings deletes and rewrites.
     */
    private String recordStoreName = "br";
    /**
     * Column titles drawn by drawScoreTable.
     */
    private String[] scoreHeaders = { "\u6635\u79f0", "\u79ef\u5206", "\u6392\u540d" };
    private TextField nameField;
    /** 游戏线程*/
    private Thread gameThread = null;


    /**
     * Order matters here. The size is read before any layout, settings load before the thread can
     * read keyCodes, and frameDelay is set before the thread's first frame. startGame moves phase
     * from 0 to 1, which lets run call updateState and start the splash countdown. Any exception
     * is swallowed, which leaves a partly built canvas.
     */
    public Game(CatMID midlet)  //构造函数
    {
        try {
            // 读取屏幕大小
            screenWidth = getWidth();
            screenHeight = getHeight();
            //加载数据包
            loadSettings();

            frameDelay = 60;
            splashImage = Image.createImage("/mt.png");
            this.midlet = midlet;
            gameThread = new Thread(this);
            gameThread.start();
            startGame();
        } catch(Exception e) {}
    }

    /*****************************************************************
         * 配置界面
     *****************************************************************/
    /*********************
     * 使用场景：配置界面，用户按键时调用
     * [IN] int key：当前按下的键值
     *********************/
    protected void handleConfigKey(int key) {
        // Codes -7 and -6 are handled first, so they can never be captured as key bindings, even
        // while selectingKey is true.
        switch(key) {
        case -7:
            // The row after the last key label is the sound switch. Pressing -7 there flips
            // soundEnabled and starts or stops the music at once, instead of entering capture
            // mode.
            if (cursor == keyLabels.length)
            {
                soundEnabled = !soundEnabled;
                if (soundEnabled)
                    world.playBgm();
                else
                    world.stopAllSounds();

                repaint();
                return;
            }
            // On a key row, -7 alternates between choosing a row and capturing a key; the
            // right-hand button label follows this flag.
            selectingKey = !selectingKey;
            repaint();
            return;

        case -6:
            // -6 leaves the screen; new bindings stay in keyCodes and reach the record store only
            // when saveSettings runs later.
            state = previousState;
            repaint();
            return;

        default:
            if (selectingKey) {
                // In capture mode every other code, arrows included, becomes the binding for the
                // current row, and the cursor stays put.
                keyCodes[cursor] = key;
            } else if (key == -1) {
                // The cursor wraps over keyLabels.length + 1 rows: up from row 0 goes to the sound
                // row, and down from the sound row goes to row 0.
                cursor--;
                if (cursor < 0)
                    cursor = (short) keyCodes.length;
            } else if (key == -2) {
                cursor++;
                if (cursor > keyCodes.length)
                    cursor = 0;
            }

            // Keeps the cursor in view. On a 128 px screen with 16 px rows, visibleRows is (128 -
            // 32) / 16 - 1 = 5, so moving to row 6 sets listScroll to 6 - 5 = 1.
            if (listScroll > cursor) {
                listScroll = cursor;
            } else {
                int lh = font.getHeight() + 1;
                int visibleRows = (getHeight() - lh * 2) / lh - 1;
                if (listScroll + visibleRows < cursor) {
                    listScroll = (short) (cursor - visibleRows);
                }
            }
            repaint();
            return;
        }
    }

    /*********************
     * 使用场景：排行榜界面，用户按键时调用
     *********************/
    protected void scrollOrBack(int key) {
        // Down scrolls only while rows remain hidden. On a 208 px screen with 14 px rows,
        // visibleRows is (194 - 3) / 14 = 13, so ten scores give maxScroll -3 and down does
        // nothing. Up stops at 0, and every other key returns to previousState.
        switch(key) {
        case -2:
            int lh = font.getHeight() + 1;
            int visibleRows = screenHeight - lh;
            visibleRows = (visibleRows - 3) / lh;
            int maxScroll = scoreCount - visibleRows;

            if (listScroll < maxScroll) {
                listScroll++;
                repaint();
            }break;
        case -1:
            if (listScroll > 0)
                listScroll--;
            repaint();break;
        default:
            state = previousState;
            repaint();
        }
    }

    /*********************
     * 检查游戏阶段
     * [IN] byte expected 期望匹配的阶段
     * [RETURN] boolean 是否匹配
     *********************/
    private boolean checkPhase(byte expected) {
        // Answers whether phase allows the step the argument names: 0 needs running or paused, 2
        // needs running, 3 needs stopped and 4 needs paused. Any other value, 1 included, passes.
        switch(expected) {
        case 0:
            if (phase != 1 && phase != 2) {
                return false;
            }
            break;

        case 2:
            if (phase != 1)
                return false;
            break;
        case 3:
            if (phase != 0)
                return false;
            break;
        case 4:
            if (phase != 2)
                return false;
            break;
        }
        return true;
    }

    /**
     * Any command from a form shown over the canvas brings the canvas back; showNotify then clears
     * threadSuspended, which resumes the frame loop.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == softKeyCommand) {
            softKeyCommand = null;
            nameField = null;
        }
        showScreen(this);
    }

    /**
     * Saves the current state for -6 to return to, starts on row 0 in selection mode, and closes
     * the menu if it is open so the run loop stops animating it.
     */
    private void openSettings() {
        previousState = state;
        state = STATE_SETTINGS;

        selectingKey = false;
        cursor = 0;
        listScroll = 0;

        if (menuOpen)
            toggleMenu();
        repaint();
    }

    /**
     * Suspends the frame loop, then shows the help text in a Form with a single cancel command;
     * commandAction brings the canvas back.
     */
    private void showHelpForm() {
        pauseThread();
        Form form = new Form("\u5e2e\u52a9");
        form.append(new StringItem("", "\u3010\u63cf\u8ff0\u3011\n\u91ce\u86ee\u7ade\u6280\u5168\u7cfb\u5217\u4e4b\u4e00,\u73a9\u5bb6\u8fd9\u6b21\u53c2\u52a0\u7684\u662f\u9a6c\u62c9\u677e\u6bd4\u8d5b,\u6e38\u620f\u4e2d\u9700\u8981\u9ad8\u5ea6\u7684\u7cbe\u795e\u96c6\u4e2d,\u9762\u5bf9\u524d\u9762\u7684\u969c\u788d\u7269\u548c\u53ef\u6015\u7684\u7ade\u4e89\u5bf9\u624b,\u4f60\u80fd\u575a\u6301\u591a\u4e45\u5462?\n[\u89c4\u5219]\n\u73a9\u5bb6\u9700\u8981\u7ed5\u8fc7\u8def\u9762\u4e0a\u7684\u969c\u788d\u7269,\u6216\u8005\u4f7f\u7528\u4efb\u4f55\u624b\u6bb5(\u8d64\u624b\u653b\u51fb,\u6361\u5730\u4e0a\u7684\u7269\u54c1\u653b\u51fb)\u6765\u83b7\u53d6\u6e38\u620f\u7684\u6700\u597d\u540d\u6b21.\n[\u64cd\u4f5c]\n\u53f3\u529f\u80fd\u952e\u5f39\u51fa\u6e38\u620f\u83dc\u5355,\u5de6\u529f\u80fd\u952e\u6682\u505c/\u6062\u590d\u6e38\u620f,\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u884c\u8d70\u7684\u65b9\u5411(\u8fde\u6309\u540c\u4e00\u65b9\u5411\u952e,\u662f\u5feb\u8dd1),*\u952e\u662f\u5411\u524d\u653b\u51fb,#\u662f\u5411\u540e\u653b\u51fb,\u6570\u5b57\u952e1\u662f\u5411\u5de6\u8df3\u8dc3,\u6570\u5b57\u952e2\u662f\u539f\u5730\u5411\u4e0a\u8df3\u8dc3,\u6570\u5b57\u952e3\u662f\u5411\u53f3\u8df3\u8dc3.\u6e38\u620f\u4e2d,\u4eba\u7269\u7ad9\u5728\u7269\u54c1\u4e0a,\u6309*\u6216\u8005#\u952e\u662f\u6361\u8d77\u7269\u54c1,\u7136\u540e\u518d\u6b21\u6309*\u6216\u8005#\u952e\u662f\u5411\u524d\u6216\u8005\u5411\u540e\u6254.\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u201d\u8bbe\u7f6e\u201d\u83dc\u5355\u53bb\u66f4\u6539\u952e\u4f4d\u64cd\u4f5c.\n[\u63d0\u793a]\n\u83b7\u53d6\u6e38\u620f\u653b\u7565\uff0c\u67e5\u627e\u66f4\u591a\u4fe1\u606f\u8bf7\u7528\u624b\u673a\u8bbf\u95ee\uff1ahttp//wap.studio.example\n[\u5ba2\u670d]\nExample Publisher \u4e92\u8054\u7f51\u5728\u7ebf\u96c6\u56e2\u660e\u65e5\u5728\u7ebf \u4eca\u65e5\u518d\u73b0 www.publisher.example\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\uff0cE-mail\uff1aservice@publisher.example\u5185\u5bb9\u63d0\u4f9b\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4"));
        form.setCommandListener(this);
        form.addCommand(new Command("\u4e86\u89e3", Command.CANCEL, 1));
        showScreen(form);
    }

    /**
     * Guards dispatchKeyAction so that no menu can open before initGame has sized it.
     */
    private int dispatchMenuKey(int key)
    {
        // 菜单尚未初始化时不处理
        if (menuHeight <= 0)
            return 0;

        return dispatchKeyAction(key);
    }

    /*********************
     * 处理菜单按键
     * [RETURN] 选中的菜单项（从 1 开始），-1 表示按键已被菜单消耗，0 表示未处理
     *********************/
    private int dispatchKeyAction(int key)
    {
        // With the menu closed, only -6 acts: it opens the menu and returns -1, and every other
        // key returns 0 so keyPressed treats it as a game key. With the menu open, -6 or -10
        // closes it and returns the chosen item from 1 to 5, -7 closes it and returns -1 so
        // nothing is chosen, arrows move the selection with wrap-around, and any other key is
        // swallowed as -1.
        switch (key) {
        case -10:
            if (menuOpen)
                return toggleMenu();
            break;

        case -7:
            if (menuOpen) {
                toggleMenu();
                return -1;
            }
            break;

        case -6:
            return toggleMenu();

        case -4:
        case -2:
            if (menuOpen) {
                nextMenuItem();
                return -1;
            }
            break;

        case -3:
        case -1:
            if (menuOpen) {
                prevMenuItem();
                return -1;
            }
            break;
        }

        if (menuOpen)
            return -1;
        else
            return 0;
    }

    /*********************
     * 游戏主循环每帧调用
     *********************/
    protected void updateState() {
        // run calls this once per frame, but only while phase is 1 and the menu is closed, so a
        // paused game or an open menu freezes each state below. Exceptions are printed and the
        // next frame carries on.
        try {
            switch (state) {
            // This is a one-frame step. It starts a new game, then switches to STATE_RACE, the
            // state that calls update every frame.
            case STATE_START:
                splashImage = null;
                world.startGame();
                repaint();
                state = STATE_RACE;
                break;
            case STATE_CREDITS:
                world.updateCredits();
                repaint();
                break;
            // Keeps the title menu open: when it is closed, the next frame reopens it. Picking an
            // item with -6 therefore closes the menu for one keyPressed, and then it comes back.
            case STATE_TITLE:
                if (!menuOpen) {
                    dispatchMenuKey(-6);
                }
                break;
            case STATE_RACE:
                // When update returns true, the world is reset and control goes back to the
                // title state. introFrame is set to the last index of introFrames[3], so the intro
                // resumes from its final frame.
                if (world.update(this)) {
                    world.loadImages();
                    world.loadIntroFrames();
                    world.hero = null;
                    world.resetIntro();
                    world.introFrame = world.introFrames[3].length - 1;
                    world.updateIntro();
                    state = STATE_TITLE;
                }
                break;
            case STATE_SPLASH:
                updateSplash();
                break;
            case STATE_OPENING:
                if (world.updateIntro()) {
                    state = STATE_TITLE;
                }
                repaint();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************************************************************
     * 处理记分排行榜
     *****************************************************************/
    /*********************
     * [IN] String name 玩家昵称
     * [IN] int score 玩家当前积分
     *********************/
    public void submitScore(String name, int score) {
        // A null name skips insertion but still saves settings and recounts; an empty name gets a
        // default name. scoreCount counts filled slots from the top and stops at the first empty
        // name.
        if (name != null) {
            if (name.length() == 0) {
                name = "\u73a9\u5bb6";
            }
            insertScore(score, name);
        }

        saveSettings();
        scoreCount = 0;
        while (scoreCount < scoreNames.length && scoreNames[scoreCount].length() > 0) {
            scoreCount++;
        }
        previousState = state;

        listScroll = 0;

        if (menuOpen)
            toggleMenu();

        showScreen(this);
    }

    /**
     * Moves the selection down and wraps from the last item to the first.
     */
    private void nextMenuItem() {
        menuIndex++;
        if (menuIndex >= menuItems.length)
            menuIndex = 0;
    }

    /**
     * Draws rows from listScroll through keyLabels.length inclusive, so the extra last row shows
     * the sound switch; rows below the screen fall outside the canvas.
     */
    private void drawConfigScreen(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        int lineHeight = font.getHeight() + 2;

        // 填充背景
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        int okButtonX = 4;
        int resetButtonY = h - lineHeight - 4;
        int rowY = 2;

        // 绘制标题
        g.setColor(0xFFFFAF);
        g.drawString(titleText, 4, rowY, Graphics.LEFT | Graphics.TOP);
        rowY += lineHeight;

        // 绘制分隔线
        g.drawLine(0, rowY, w, rowY);
        rowY++;

        // 绘制选项列表，最后一行为音效开关
        for (int i = listScroll; i <= keyLabels.length; i++) {
            // 高亮显示光标对应行
            if (i == cursor) {
                // The selected row gets a dark bar and the arrowImage cell at offset -34, clipped
                // to 9 by 9 px to the left of the text.
                g.setColor(0x4F4F5F);
                g.fillRect(0, rowY, w, lineHeight);

                // 绘制光标图标
                g.setClip(2, rowY + (lineHeight >> 1) - 5, 9, 9);
                g.drawImage(arrowImage, -34, rowY + (lineHeight >> 1) - 5, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFBFBF);
            } else {
                g.setColor(0xFFFFFF);
            }

            // 绘制选项文字
            if (i < keyLabels.length) {
                // getKeyName gives the platform's name for the bound code, and trimAtSpace keeps
                // only its first word so the label stays short.
                g.drawString(keyLabels[i] + "[" + trimAtSpace(getKeyName(keyCodes[i])) + "]", 12, rowY + 1, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString("\u97f3\u6548[" + (soundEnabled ? "\u5f00" : "\u5173") + "]", 12, rowY + 1, Graphics.LEFT | Graphics.TOP);
            }

            rowY += lineHeight;
        }

        // 绘制按钮
        drawButton(okButtonX, resetButtonY, font.stringWidth(configButtons[0]) + 6, lineHeight + 2, g, configButtons[0], 0, false);

        String actionText = selectingKey ? configButtons[2] : configButtons[1];
        int actionTextWidth = font.stringWidth(actionText);
        drawButton(screenWidth - actionTextWidth - 10, resetButtonY, actionTextWidth + 6, lineHeight + 2, g, actionText, 0, false);
    }

    // 带阴影的文字
    static void drawShadowText(String text, int x, int y, Graphics g, int textColor) {
        // Draws a white copy 1 px down and right first, then the text in textColor on top, so only
        // the shadow's edge shows.
        g.setColor(0xFFFFFF);
        g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);

        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // 外描边文字
    static void drawOutlinedText(String text, int x, int y, Graphics g, int outlineColor, int fillColor, int anchor) {
        // Four diagonal copies in outlineColor before the fill draw give a 1 px outline; anchor is
        // passed to every draw.
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);

        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills the base colour, then repeats the tile every width + 1 and height + 1 px inside a clip
     * to the button, so the base colour shows through the 1 px gaps. The clip is then reset to the
     * full screen, which drops any clip set earlier.
     */
    void drawButton(int x, int y, int w, int h, Graphics g, String label, int color, boolean highlighted) {
        // 填充按钮背景
        g.setColor(218, 172, 154);
        g.fillRect(x, y, w, h);

        // 平铺背景贴图
        g.setClip(x, y, w, h);
        int stepX = tileImage.getWidth() + 1;
        int stepY = tileImage.getHeight() + 1;
        int endX = x + w;
        int endY = y + h;
        for (int dy = y; dy < endY; dy += stepY) {
            for (int dx = x; dx < endX; dx += stepX) {
                g.drawImage(tileImage, dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // 绘制按钮边框
        g.setColor(0x000000);
        // The border lies one pixel outside the button on every side.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);

        // 绘制按钮文字
        drawWrappedText(g, label, x, y, w, h, color);

        // Highlighted buttons skip the light top-left and dark bottom-right lines that give the
        // raised look.
        if (highlighted) {
            // 高亮版不画阴影
        } else {
            // 绘制立体边
            g.setColor(255, 230, 230);
            g.drawLine(x, y + 1, x, y + h - 2);
            g.drawLine(x + 1, y, x + w - 2, y);
            g.setColor(120, 90, 90);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        }
    }

    /**
     * Selected items get red text, no bevel and an animated arrow on each side. Each arrow sits
     * one icon plus 2 px outside the centred text, moves with menuOffsets[arrowFrame], and shows
     * icon cell 4 of arrowImage.
     */
    private void drawSelectableButton(int x, int y, int width, int height, Graphics g, boolean selected, String text) {
        drawButton(x, y, width, height, g, text, selected ? 0xFF0000 : 0x000000, selected);

        // 选中项两侧绘制晃动的指针
        if (selected) {
            int textWidth = font.stringWidth(text);
            int arrowSize = iconSize;

            // 左箭头
            int leftArrowX = x + ((width - textWidth) >> 1) - arrowSize - 2 + menuOffsets[arrowFrame];
            int arrowY = y + (height >> 1) - (arrowSize >> 1);

            g.setClip(leftArrowX, arrowY, arrowSize, arrowSize);
            g.drawImage(arrowImage, leftArrowX - 4 * arrowSize, arrowY, Graphics.LEFT | Graphics.TOP);

            // 右箭头
            int rightArrowX = x + ((width - textWidth) >> 1) + textWidth + 2 - menuOffsets[arrowFrame];

            g.setClip(rightArrowX, arrowY, arrowSize, arrowSize);
            g.drawImage(arrowImage, rightArrowX - 4 * arrowSize, arrowY, Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /*********************
     * 使用场景：显示游戏主菜单
     * [IN] Graphics g 画布图形上下文
     *********************/
    private void drawMenu(Graphics g, int mode) {
        // Nothing is drawn while the menu is closed. When it is open, icon cell 0 goes at the
        // bottom left and cell 1 at the bottom right unless mode is MODE_IDLE; paint passes phase
        // as mode, so the right icon is hidden only while stopped.
        int buttonSize = iconSize;
        int rightX = screenWidth - buttonSize;
        int topY = screenHeight - buttonSize - 15;

        if (!menuOpen) {
            return;
        }

        g.setClip(1, topY, buttonSize, buttonSize);
        g.drawImage(arrowImage, 1 - buttonSize * 0, topY, Graphics.LEFT | Graphics.TOP);

        if (mode != MODE_IDLE) {
            g.setClip(rightX, topY, buttonSize, buttonSize);
            g.drawImage(arrowImage, rightX - buttonSize * 1, topY, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // A grey box offset 2 px under a black outline, then one button per item, stacked
        // lineHeight apart.
        g.setColor(0x3F3F3F);
        g.fillRect(menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2);

        g.setColor(0x000000);
        g.drawRect(menuX, menuY, menuWidth - 3, menuHeight - 3);

        int itemX = menuX + 1;
        int itemY = menuY + 1;
        int contentWidth = menuWidth - 4;

        g.setFont(font);
        for (int i = 0; i < menuItems.length; i++) {
            boolean isSelected = (i == menuIndex);
            drawSelectableButton(itemX, itemY, contentWidth, lineHeight, g, isSelected, menuItems[i]);
            itemY += lineHeight;
        }
    }

    /**
     * The title-screen form of the menu: only the current item, outlined in white on the bottom
     * row, with the same swaying arrows as drawSelectableButton.
     */
    void drawSelectedItem(Graphics g) {
        int itemX = menuX + 1;
        int labelY = screenHeight - lineHeight;
        int labelW = menuWidth - 4;
        int labelH = lineHeight;

        drawWrappedTextWhite(g, menuItems[menuIndex], itemX, labelY, labelW, labelH, 0x000011);

        int textWidth = font.stringWidth(menuItems[menuIndex]);
        int arrowSize = iconSize;

        int leftX = itemX + ((labelW - textWidth) >> 1) - arrowSize - 2 + menuOffsets[arrowFrame];
        int arrowY = labelY + (labelH >> 1) - (arrowSize >> 1);

        g.setClip(leftX, arrowY, arrowSize, arrowSize);
        g.drawImage(arrowImage, leftX - 4 * arrowSize, arrowY, Graphics.LEFT | Graphics.TOP);

        int rightX = itemX + ((labelW - textWidth) >> 1) + textWidth + 2 - menuOffsets[arrowFrame];

        g.setClip(rightX, arrowY, arrowSize, arrowSize);
        g.drawImage(arrowImage, rightX - 4 * arrowSize, arrowY, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // 在区域内居中绘制自动换行的阴影文字
    static void drawWrappedText(Graphics g, String text, int x, int y, int width, int height, int fillColor) {
        // Estimates the line count as the total width over width - 4, plus one, then centres that
        // many lines vertically, never starting above y + 2. Example: text 150 px wide in an 80 px
        // box gives 150 / 76 + 1 = 2 lines.
        if (text == null) return;

        Font f = g.getFont();
        if (text.length() <= 0)
            return;

        int lines = f.stringWidth(text) / (width - 4) + 1;
        int charWidth, lineWidth;
        String parsed = "";
        int lineY = y + ((height - lines * (f.getHeight() + 1)) >> 1);
        if (lineY < y + 2) {
            lineY = y + 2;
        }
        int taken;

        while (lines > 0 && text.length() > 0) {
            lineWidth = f.stringWidth(text);

            // When the text is too wide, it takes characters while each still leaves a 4 px
            // margin, draws them, and keeps the rest for the next pass. If even the first
            // character does not fit, nothing is taken, but lines still drops every pass, so the
            // loop ends.
            if (lineWidth + 4 > width) {
                lineWidth = 0;
                taken = 0;
                parsed = "";
                while (lineWidth < width && taken < text.length()) {
                    char c = text.charAt(taken);
                    charWidth = f.charWidth(c);

                    if (lineWidth + charWidth + 4 > width) {
                        break;
                    }

                    parsed = parsed + c;
                    lineWidth += charWidth;
                    taken++;
                }
                text = text.substring(taken);
            } else {
                // The rest fits, so it is drawn whole, and setting lines to 0 ends the loop after
                // this pass.
                parsed = text;
                lines = 0;
            }

            // Each line is centred horizontally by its own measured width.
            drawShadowText(parsed, x + ((width - lineWidth) >> 1), lineY, g, fillColor);
            lineY += f.getHeight() + 1;
            lines--;
        }
    }

    // 在区域内居中绘制自动换行的描边文字
    static void drawWrappedTextWhite(Graphics g, String text, int x, int y, int width, int height, int fillColor) {
        // Wraps and places lines exactly as drawWrappedText does; only the final draw differs,
        // using a white outline where that method draws a shadow.
        if (text == null) return;

        Font f = g.getFont();
        if (text.length() <= 0)
            return;

        int lines = f.stringWidth(text) / (width - 4) + 1;
        int charWidth, lineWidth;
        String parsed = "";
        int lineY = y + ((height - lines * (f.getHeight() + 1)) >> 1);
        if (lineY < y + 2)
            lineY = y + 2;

        int taken;
        while (lines > 0 && text.length() > 0) {
            lineWidth = f.stringWidth(text);

            if (lineWidth + 4 > width) {
                lineWidth = 0;
                taken = 0;
                parsed = "";
                while (lineWidth < width && taken < text.length()) {
                    char c = text.charAt(taken);
                    charWidth = f.charWidth(c);

                    if (lineWidth + charWidth + 4 > width) {
                        break;
                    }

                    parsed = parsed + c;
                    lineWidth += charWidth;
                    taken++;
                }
                text = text.substring(taken);
            } else {
                parsed = text;
                lines = 0;
            }

            drawOutlinedText(parsed, x + ((width - lineWidth) >> 1), lineY, g, 0xffffff, fillColor, Graphics.LEFT | Graphics.TOP);
            lineY += f.getHeight() + 1;
            lines--;
        }
    }

    /**
     * Column positions scale with the width: at 176 px, scores start at 176 * 2 / 5 = 70 and ranks
     * at 70 + 53 + 10 = 133.
     */
    protected void drawScoreTable(Graphics g) {
        // 计算各列X坐标
        int w = screenWidth;
        int h = screenHeight;
        int col1X = (w * 2) / 5;
        int col2X = col1X + (w - col1X) / 2 + 10;
        int rowY = 0;
        int lineHeight = font.getHeight() + 1;

        // 背景
        int[] rowColors = { 0xEFEFFF, 0xFFFFEF };
        // The header bar is a plain button. Its null label makes drawWrappedText return at once,
        // and the column titles are drawn over it.
        drawButton(0, 0, w, lineHeight + 3, g, null, 0, false);

        drawShadowText(scoreHeaders[0], 2, rowY + 1, g, 0x000000);
        drawShadowText(scoreHeaders[1], col1X, rowY + 1, g, 0x000000);
        drawShadowText(scoreHeaders[2], col2X, rowY + 1, g, 0x000000);
        rowY += lineHeight + 3;
        // 绘制行
        for (int i = listScroll; i < scoreCount; i++) {
            // The stripe colour follows the entry index, not the screen row, so an entry keeps its
            // colour when the list scrolls.
            g.setColor(rowColors[i % 2]);
            g.fillRect(0, rowY, w, lineHeight);
            g.setColor(0x000000);
            g.drawString(scoreNames[i], 4, rowY + 1, Graphics.LEFT | Graphics.TOP);

            // 分数
            g.setColor(rowColors[i % 2]);
            // The second fill repaints the score and rank area in the same stripe, covering any
            // part of a long name that ran past col1X.
            g.fillRect(col1X - 2, rowY, w - col1X + 2, lineHeight);
            g.setColor(0x000000);
            g.drawString("" + scoreValues[i], col1X, rowY + 1, Graphics.LEFT | Graphics.TOP);

            // 排名
            g.drawString("" + (i + 1), col2X, rowY + 1, Graphics.LEFT | Graphics.TOP);
            rowY += lineHeight;
            if (rowY >= h)
                break;
        }

        // 填充剩余空白区域
        if (rowY < h) {
            // Any space below the last row is filled white.
            g.setColor(0xFFFFFF);
            g.fillRect(0, rowY, w, h);
        }
    }

    /**
     * Nothing is drawn once splashImage is released. While the countdown runs, the screen is white
     * with a prompt showing loadTimer / 6; at 0 the background turns to the title colour and a
     * loading line replaces the prompt.
     */
    private void drawLoadingScreen(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;
        if (splashImage == null)
            return;

        if (loadTimer <= 0) {
            g.setColor(179, 168, 202);
        } else {
            g.setColor(0xffffff);
        }
        g.fillRect(0, 0, w, h);
        g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setFont(Font.getFont(0, 0, 8));
        int lineC = font.getHeight() + 5;

        if (loadTimer <= 0) {
            drawShadowText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85....", 4, h - lineC, g, 0x000000);
        } else {
            drawShadowText("\u6309\u952e\u7ee7\u7eed(" + loadTimer / 6 + ")", 4, h - lineC, g, 0x000000);
        }

        // 开场淡入的半透明遮罩
        if (loadTimer > 40) {
            // This is a black overlay whose alpha falls as loadTimer counts down. Multiplication
            // and division bind tighter than the shift. At loadTimer 60 the alpha is 255, all
            // black; at 50 it is 10*255/20 = 127, giving 0x7F000000, half covered. At 41 it is
            // 12, almost clear.
            DirectUtils.getDirectGraphics(g).fillPolygon(new int[] {
                    0, w, w, 0
            }, 0, new int[] {
                    0, 0, h, h
            }, 0, 4, (loadTimer - 40) * 255 / 20 << 24);
        }
    }

    /*********************
     * 使用场景：游戏切入后台时自动调用
     *********************/
    protected void hideNotify() {
        // Freezes the run loop while the canvas is not shown; showNotify undoes it.
        threadSuspended = true;
    }

    // 按分数插入排行榜，返回名次，未上榜返回 -1
    private byte insertScore(int score, String name) {
        // Walks down while the new score is lower than the one held, so a tie lands above the
        // older equal score. The first empty slot ends the walk with no shift. Otherwise entries
        // from rank to slot 8 move down one and slot 9 is dropped. Example: with scores 50, 30 and
        // then empty, 40 stops at rank 1, 30 moves to slot 2, and 40 goes into slot 1.
        byte rank = 0;
        while (true) {
            if (rank >= 10) {
                return -1;
            }
            if (scoreNames[rank].length() == 0) {
                break;
            }
            if (score < scoreValues[rank]) {
                rank++;
                continue;
            }
            for (int i = 9; i > rank; i--) {
                scoreValues[i] = scoreValues[i - 1];
                scoreNames[i] = scoreNames[i - 1];
            }
            break;
        }

        scoreValues[rank] = score;
        scoreNames[rank] = name;

        return rank;
    }

    /**
     * True only when the current clip starts exactly at the menu box's top-left corner.
     */
    boolean isAtMenuOrigin(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        if (clipX == menuX && clipY == menuY) {
            return true;
        }
        return false;
    }

    /**
     * Stops only the frame loop; phase is untouched, so play picks up where it was when
     * threadSuspended clears.
     */
    private void pauseThread() {
        threadSuspended = true;
    }

    /**
     * Runs on the UI thread, while run works on its own thread, and routes each key by the current
     * state.
     */
    protected void keyPressed(int key)
    {
        switch (state) {
        case STATE_SETTINGS:
            handleConfigKey(key);
            break;

        case STATE_CREDITS:
            // Leaving credits releases the intro frames and credit data. If hero is set,
            // control returns to the race; otherwise it returns to the title.
            if (world.hero != null) {
                // Leaving credits for a race also drops spriteTable. Leaving for the title marks
                // the intro done, so it does not replay.
                world.introFrames = null;
                world.spriteTable = null;
                state = STATE_RACE;
                return;
            }
            world.introDone = true;
            world.introFrames = null;
            state = STATE_TITLE;
            break;

        case STATE_HELP:
        {
            // Help shows screenHeight / lh - 3 rows as its scroll window, and down stops when the
            // last line reaches the end of that window. The exit keys restore previousState, drop
            // helpLines and restart the frame loop that pauseThread stopped.
            int lh = font.getHeight() + 1;
            int visibleRows = screenHeight / lh;
            visibleRows -= 3;
            switch (key) {
            case -7:
            case -6:
            case -5:
                state = previousState;
                helpLines = null;
                threadSuspended = false;
                break;

            case -2:
                if (helpScroll + visibleRows + 1 < helpLines.length) {
                    helpScroll++;
                }
                break;

            case -1:
                if (helpScroll > 0)
                    helpScroll--;
                break;
            }
            // The frame loop is suspended here, so the repaint is forced and served at once.
            flushRepaint();
            break;
        }

        case STATE_TITLE:
            // On the title screen, -7 is ignored; every other key falls through to the menu
            // handling below.
            if (key == -7) {
                return;
            }
            // 其余按键交给菜单处理

        default:
        {
            // The menu sees the key first: a result from 1 to 5 runs that action, -1 means the
            // menu used the key, and only 0 lets the key reach the game.
            int result = dispatchMenuKey(key);
            switch(result) {
            case ACTION_START:
                // updateState runs only while phase is 1. resumeGame moves a paused phase back to
                // 1 and leaves any other phase alone.
                state = STATE_START;
                resumeGame();
                break;
            case ACTION_SETTINGS:
                openSettings();
                break;
            case ACTION_CREDITS:
                // Credits reload the intro frames; keyPressed releases them when credits are left.
                splashImage = null;
                state = STATE_CREDITS;
                world.loadIntroFrames();
                world.resetIntro();
                break;
            case ACTION_HELP:
                String helpText = "\u3010\u63cf\u8ff0\u3011\n\u91ce\u86ee\u7ade\u6280\u5168\u7cfb\u5217\u4e4b\u4e00,\u73a9\u5bb6\u8fd9\u6b21\u53c2\u52a0\u7684\u662f\u9a6c\u62c9\u677e\u6bd4\u8d5b,\u6e38\u620f\u4e2d\u9700\u8981\u9ad8\u5ea6\u7684\u7cbe\u795e\u96c6\u4e2d,\u9762\u5bf9\u524d\u9762\u7684\u969c\u788d\u7269\u548c\u53ef\u6015\u7684\u7ade\u4e89\u5bf9\u624b,\u4f60\u80fd\u575a\u6301\u591a\u4e45\u5462?\n[\u89c4\u5219]\n\u73a9\u5bb6\u9700\u8981\u7ed5\u8fc7\u8def\u9762\u4e0a\u7684\u969c\u788d\u7269,\u6216\u8005\u4f7f\u7528\u4efb\u4f55\u624b\u6bb5(\u8d64\u624b\u653b\u51fb,\u6361\u5730\u4e0a\u7684\u7269\u54c1\u653b\u51fb)\u6765\u83b7\u53d6\u6e38\u620f\u7684\u6700\u597d\u540d\u6b21.\n[\u64cd\u4f5c]\n\u5de6\u529f\u80fd\u952e\u5f39\u51fa\u6e38\u620f\u83dc\u5355,\u53f3\u529f\u80fd\u952e\u6682\u505c/\u6062\u590d\u6e38\u620f,\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u884c\u8d70\u7684\u65b9\u5411(\u8fde\u6309\u540c\u4e00\u65b9\u5411\u952e,\u662f\u5feb\u8dd1),*\u952e\u662f\u5411\u5de6\u653b\u51fb,#\u662f\u5411\u53f3\u653b\u51fb,\u6570\u5b57\u952e1\u662f\u5411\u5de6\u8df3\u8dc3,\u6570\u5b57\u952e2\u662f\u539f\u5730\u5411\u4e0a\u8df3\u8dc3,\u6570\u5b57\u952e3\u662f\u5411\u53f3\u8df3\u8dc3.\u6e38\u620f\u4e2d,\u4eba\u7269\u7ad9\u5728\u7269\u54c1\u4e0a,\u6309*\u6216\u8005#\u952e\u662f\u6361\u8d77\u7269\u54c1,\u7136\u540e\u518d\u6b21\u6309*\u662f\u6254\u51fa\u7269\u54c1\uff0c#\u952e\u4f7f\u7528\u7269\u54c1\u653b\u51fb.\u73a9\u5bb6\u53ef\u4ee5\u901a\u8fc7\u201d\u8bbe\u7f6e\u201d\u83dc\u5355\u53bb\u66f4\u6539\u952e\u4f4d\u64cd\u4f5c.\n[\u63d0\u793a]\n\u83b7\u53d6\u6e38\u620f\u653b\u7565\uff0c\u67e5\u627e\u66f4\u591a\u4fe1\u606f\u8bf7\u7528\u624b\u673a\u8bbf\u95ee\uff1ahttp://wap.studio.example\n[\u5ba2\u670d]\nExample Publisher \u4e92\u8054\u7f51\u5728\u7ebf\u96c6\u56e2\u660e\u65e5\u5728\u7ebf \u4eca\u65e5\u518d\u73b0 www.publisher.example\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000\uff0cE-mail\uff1aservice@publisher.example\u5185\u5bb9\u63d0\u4f9b\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4";
                // A first wrapText call counts the lines, so helpLines holds one slot per line.
                helpLines = new String[this.wrapText(helpText, screenWidth - 16, null)];
                // The second call fills the array sized by the counting call above.
                this.wrapText(helpText, screenWidth - 16, helpLines);
                helpText = null;
                this.previousState = state;
                state = STATE_HELP;
                // The frame loop stops for help, so keyPressed repaints by itself while help is
                // shown.
                this.pauseThread();
                this.helpScroll = 0;
                break;
            case ACTION_EXIT:
                // Settings are saved before the thread is told to stop and the app shuts down.
                this.saveSettings();
                this.stopGame();
                CatMID.shutdown();
                break;
            }

            if (result != 0) {
                return;
            }

            switch (key) {
            case -7:
                // Outside the menu, -7 steps phase: stopped starts, running pauses and silences
                // sound unless the race is over, and paused resumes.
                switch (phase) {
                case 0:
                    startGame();
                    break;

                case 1:
                    if (!world.gameOver) {
                        pauseGame();
                        world.stopAllSounds();
                    }
                    break;

                case 2:
                    resumeGame();
                    break;
                }
                repaint();
                break;

            default:
                // Other keys are looked up in keyCodes. The first match sends its row index, the
                // same index as in keyLabels, to world.onAction, so a code bound to two rows
                // triggers only the lower one, and unbound codes do nothing.
                for (int i = 0; i < keyCodes.length; i++) {
                    if (keyCodes[i] == key) {
                        world.onAction(i);
                        break;
                    }
                }
            }
            break;
        }

        case STATE_SPLASH:
            // Any key cuts the countdown to its last frame rather than to 0, so updateSplash still
            // makes the final decrement and then starts the intro on the next frame.
            if (loadTimer > 1)
                loadTimer = 1;
            break;

        case STATE_OPENING:
            // Any key skips the intro and goes to the title.
            world.introDone = true;
            world.introFrames = null;
            state = STATE_TITLE;
            break;
        }
    }

    /**
     * Key releases matter only during a race, where they go to the world.
     */
    protected void keyReleased(int keyCode) {
        if (state == STATE_RACE) {
            world.onKeyRelease();
        }
    }

    protected void paint(Graphics g) {
        // The font is set first because the text of every screen is measured with it.
        g.setFont(font);
        switch (state) {
        case STATE_SETTINGS:
            drawConfigScreen(g);
            break;

        case STATE_CREDITS:
            world.drawCredits(g);
            break;

        case STATE_HELP:
        {
            int rowY = 0;
            int lh = font.getHeight() + 1;
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x00007F);
            // A header bar one text row high, then help lines from helpScroll down until the
            // screen is full.
            g.fillRect(0, 0, screenWidth, lh);
            g.setColor(0xFFFFA0);
            g.drawString("\u5e2e\u52a9", 2, rowY, Graphics.LEFT | Graphics.TOP);
            rowY += lh;
            g.setColor(0xFFFFFF);
            for (int i = helpScroll; i < helpLines.length; i++) {
                g.drawString(helpLines[i], 2, rowY, Graphics.LEFT | Graphics.TOP);
                rowY += lh;
                if (rowY >= screenHeight)
                    break;
            }
            // Icon cell 2 of arrowImage goes at the bottom left.
            int iconY = screenHeight - iconSize - 1;
            g.setClip(1, iconY, iconSize, iconSize);
            g.drawImage(arrowImage, 1 - 2 * iconSize, iconY, Graphics.LEFT | Graphics.TOP);
            break;
        }

        case STATE_TITLE:
            // Title: fill with the background colour, draw the intro art from world, then the
            // current menu item with its arrows.
            g.setColor(179, 168, 202);
            g.fillRect(0, 0, screenWidth, screenHeight);
            world.drawIntro(g);
            drawSelectedItem(g);
            break;

        case STATE_RACE:
            world.paint(g);
            // A paused race gets a banner over the world.
            if (phase == 2) {
                world.drawBanner("\u6682\u505c\u4e2d", g);
            }
            drawMenu(g, phase);
            break;

        case STATE_SPLASH:
            drawLoadingScreen(g);
            break;

        case STATE_OPENING:
            if (world != null) {
                world.drawIntro(g);
            }
            break;
        }
    }

    /**
     * Moves from running (1) to paused (2); any other phase returns false and changes nothing.
     */
    private boolean pauseGame()
    {
        if (phase != 1)
            return false;

        phase = 2;

        return true;
    }

    /**
     * Record layout: one int per keyCodes entry, the sound flag, then ten pairs of UTF name and
     * int score, in the order saveSettings writes them. Only the first non-empty record is read. A
     * short record stops reading partway, keeping the fields already read and the defaults for the
     * rest, and any store error leaves every default.
     */
    void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            // getNextRecordID bounds the scan, so IDs from 1 up to the last one issued are tried.
            int recordCount = store.getNextRecordID();
            for (int i = 1; i < recordCount; i++) {
                if (store.getRecordSize(i) > 0)
                {
                    byte[] data = store.getRecord(i);
                    if (data == null) {
                        continue;
                    }

                    ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 0, data.length);
                    DataInputStream dataIn = new DataInputStream(byteStream);
                    try {
                        for (int j = 0; j < keyCodes.length; j++) {
                            keyCodes[j] = dataIn.readInt();
                        }
                        soundEnabled = dataIn.readBoolean();

                        for (int j = 0; j < 10; j++) {
                            scoreNames[j] = dataIn.readUTF();
                            scoreValues[j] = dataIn.readInt();
                        }
                    } catch (Exception e) {
                    }
                    dataIn.close();
                    break;
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Both branches request the same full repaint; the first one also clears needsRepaint, which
     * ends the run loop's one-off repaint after a menu change.
     */
    void repaintScreen() {
        if (needsRepaint) {
            repaint(0, 0, screenWidth, screenHeight);
            needsRepaint = false;
        } else {
            repaint(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Moves from paused (2) to running (1); any other phase returns false.
     */
    private boolean resumeGame()
    {
        if (phase != 2)
            return false;

        phase = 1;

        return true;
    }

    public void run()
    {
        // A suspended canvas just sleeps 10 ms. Once the menu exists, it is animated and repainted
        // every frame while open, or repainted once after a toggle. With the menu closed, a phase
        // other than running sleeps frameDelay and skips the rest, so nothing updates while
        // stopped or paused.
        long lastFrameTime = System.currentTimeMillis();
        while (phase != EXIT_CODE)
        {
            try
            {
                if (threadSuspended)
                {
                    Thread.sleep(10L);
                    continue;
                }
                if (menuHeight > 0) {
                    if (menuOpen)
                    {
                        advanceFrame();
                        repaintScreen();
                    } else if (needsRepaint)
                    {
                        repaintScreen();
                    }
                }
                // 菜单打开时不更新游戏逻辑
                if (menuHeight <= 0 || !menuOpen)
                {
                    if (phase != 1) {
                        if (frameDelay > 0)
                            Thread.sleep(frameDelay);
                        else
                            Thread.sleep(50L);
                        continue;
                    }
                    updateState();
                }

                // Sleeps only the part of frameDelay left after the frame's work, so at 60 ms a
                // frame that took 20 ms sleeps 40 ms.
                if (frameDelay > 0)
                {
                    long now = System.currentTimeMillis();

                    if (now - lastFrameTime < frameDelay)
                    {
                        Thread.sleep(frameDelay - (now - lastFrameTime));
                    }

                    lastFrameTime = System.currentTimeMillis();
                }
                else
                {
                    // A frameDelay of 0 or less ends the loop by setting phase to EXIT_CODE.
                    phase = EXIT_CODE;
                    break;
                }
            }
            catch (Exception e)
            {
                // Exceptions from a frame are printed, and the loop goes on.
                e.printStackTrace();
            }
        }
        gameThread = null;
    }

    /**
     * Steps arrowFrame through menuOffsets and back to 0, and only while the menu is open.
     */
    private void advanceFrame() {
        if (!menuOpen) return;

        if (arrowFrame + 1 < menuOffsets.length) {
            arrowFrame++;
        } else {
            arrowFrame = 0;
        }
    }

    private void updateSplash()
    {
        // The countdown ticks once per frame, so 60 ticks at 60 ms last about 3.6 s. On the frame
        // after it reaches 0, the sound plays and initGame moves state to STATE_OPENING, so this
        // part runs only once.
        if (loadTimer > 0) {
            try {
                loadTimer--;
                repaint();
            } catch (Exception e) {
            }
            return;
        }

        // This array is handed as-is to Sound and played once at gain 240, just before initGame.
        byte[] sfx = {
                2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69, -92, 32, -125, 13, 33, 4, -107, -119, 88, -107, 105, 8, 17, 105, 8, 17, -119, 88, -104, 105, 8, 24, 105, 8, 22, -119, 88, -109, 72, 0
        };

        // 1：铃声序列格式
        Sound sound = new Sound(sfx, 1);
        sound.setGain(240);
        sound.play(1);
        initGame();
    }

    /**
     * Setting phase to EXIT_CODE ends run after its current frame; the exit path in keyPressed
     * calls this after saveSettings.
     */
    void stopGame()
    {
        phase = EXIT_CODE;
        gameThread = null;
    }

    void showScreen(Displayable screen)
    {
        // Switches the display of this canvas's MIDlet to the given screen.
        Display.getDisplay(midlet).setCurrent(screen);
    }

    /**
     * Needs arrowImage, so it runs last in initGame. The width leaves room for an icon plus 8 px
     * on each side of the widest item: with items up to 48 px and 9 px icons, menuWidth is 48 + 34
     * + 2 = 84, and menuX is (176 - 84) / 2 = 46 on a 176 px screen. Each row is the font height
     * plus 6, and the box is five rows plus 4 px.
     */
    private void computeMenuLayout() {
        iconSize = arrowImage.getHeight();

        // 菜单项最大文字宽度
        int maxTextWidth = 0;
        for (int i = 0; i < menuItems.length; i++) {
            int w = menuItems[i].length() > 0 ? font.stringWidth(menuItems[i]) : 0;
            if (maxTextWidth < w)
                maxTextWidth = w;
        }
        menuWidth = maxTextWidth + (iconSize + 8) * 2 + 2;
        lineHeight = font.getHeight() + 2 + 1 + 3;
        menuHeight = lineHeight * menuItems.length + 4;

        menuX = (screenWidth - menuWidth) >> 1;
        menuY = (screenHeight - menuHeight) >> 1;
    }

    // 开关菜单；关闭时返回所选菜单项（从 1 开始），打开时返回 -1
    private int toggleMenu() {
        // needsRepaint makes the run loop redraw after the change, even when the menu has just
        // closed.
        needsRepaint = true;

        if (menuOpen) {
            menuOpen = false;
            return menuIndex + 1;
        } else {
            menuOpen = true;
            return -1;
        }
    }

    protected void showNotify() {
        // Restarts the frame loop when the canvas is shown again, whether it was hidden or paused
        // for help.
        threadSuspended = false;
    }

    // 按宽度和换行符拆分文本，返回行数
    int wrapText(String text, int maxWidth, String[] outputLines) {
        // Used in two passes: with a null array it only counts lines, so the caller can size the
        // array and call again to fill it. A newline always ends a line, even an empty one. A
        // character that would push the line past maxWidth starts a new line with that character,
        // so breaks fall between any two characters, not only at spaces.
        int lineIndex = 0;
        int textLength = text.length();
        String currentLine = "";

        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                if (outputLines != null) {
                    outputLines[lineIndex] = currentLine;
                }
                lineIndex++;
                currentLine = "";
                continue;
            }

            String testLine = currentLine + c;

            if (font.stringWidth(testLine) > maxWidth) {
                if (outputLines != null) {
                    outputLines[lineIndex] = currentLine;
                }

                lineIndex++;
                currentLine = "" + c;
            } else {
                currentLine = testLine;
            }
        }

        // 最后一行
        if (currentLine.length() > 0) {
            if (outputLines != null)
                outputLines[lineIndex] = currentLine;
            lineIndex++;
        }

        return lineIndex;
    }

    /**
     * Moves from stopped (0) to running (1); any other phase returns false.
     */
    private boolean startGame()
    {
        if (phase != 0)
            return false;

        phase = 1;

        return true;
    }

    /**
     * Runs once, when the splash ends. If a step throws, the later steps are skipped silently; a
     * failure before computeMenuLayout leaves menuHeight at 0, so the menu never opens.
     */
    private void initGame() {
        try {
            splashImage = null;
            world = new GameCanvas(font, this);
            world.loadImages();
            world.loadIntroFrames();
            state = STATE_OPENING;
            tileImage = Image.createImage("/mbk.png");
            arrowImage = Image.createImage("/mmm.png");
            computeMenuLayout();
        } catch (Exception e) {
        }
    }

    /**
     * Returns any phase other than stopped to 0; returns false if it was already stopped.
     */
    private boolean resetState()
    {
        if (phase == 0)
            return false;

        phase = 0;

        return true;
    }

    /**
     * Returns the text before the first space, or the whole string if it has none.
     */
    private String trimAtSpace(String key) {
        for (int i = 0; i < key.length(); i++) {
            if (key.charAt(i) == ' ')
                return key.substring(0, i);
        }
        return key;
    }

    /**
     * Moves the selection up and wraps from the first item to the last.
     */
    private void prevMenuItem() {
        menuIndex--;
        if (menuIndex < 0)
            menuIndex = menuItems.length - 1;
    }

    /**
     * serviceRepaints waits until paint has run, so the screen updates even while the frame loop
     * sleeps.
     */
    void flushRepaint() {
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }

    /**
     * Builds the record in memory in the same layout loadSettings reads, then deletes the old
     * store and creates a new one holding only this record, which loadSettings later finds as the
     * first non-empty record.
     */
    void saveSettings()
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteStream);

        try {
            try {
                for (int i = 0; i < keyCodes.length; i++) {
                    dataOut.writeInt(keyCodes[i]);
                }

                dataOut.writeBoolean(soundEnabled);

                for (int i = 0; i < 10; i++) {
                    dataOut.writeUTF(scoreNames[i]);
                    dataOut.writeInt(scoreValues[i]);
                }

                RecordStore.deleteRecordStore(recordStoreName);
            } catch (Exception e) {}
            dataOut.close();
            byte[] data = byteStream.toByteArray();

            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);

            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }
}
