/*
 * Runs a daughter-raising simulation on a fixed 240×320 FullCanvas. A game thread loops about
 * every 60 ms: it calls updateState for timed logic, calls handleKeys for a key held on the UI
 * thread, then repaints, and paint draws whatever screenState selects. screenState and its
 * sub-fields (subMode, sceneKind, subScreen, planSubMode, runPhase) form a state machine, and most
 * screen changes go through startTransition and endTransition, which freeze updates and input
 * until a covering and a revealing animation finish. Each month the game moves from a home scene
 * to a planner that fills a schedule array, then to a day runner that applies course, job and rest
 * tables to a 14-value stat array; at age 18 rankEnding and chooseEnding pick a text from
 * /final.txt. Progress lives in a 256-byte buffer saved through RecordStoreUtil, and font metrics
 * measured during paint feed all layout, so the background builders only work after a first paint.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable, so one object both draws (paint, on the UI thread) and steps the game (run,
 * on gameThread). keyPressed and keyReleased write keyCode and keyHeld, and the loop reads them on
 * its next frame.
 */
public final class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Owner MIDlet; the code here calls it only to exit, from screen state 12.
	 */
	public MainMIDlet midlet;

	/**
	 * 获得随机数
	 */
	public Random random = new Random();

	/**
	 * 声音控制
	 */
	private Player player = null;
	/**
	 * Volume control of the current player; startMusic sets it to level 50 after prefetching.
	 */
	private VolumeControl volumeControl;

	/**
	 * 背景层的高度
	 */
	private int contentTop;

	/**
	 * 游戏状态
	 */
	private boolean quit;

	/**
	 * 使用的资源
	 */
	private Image planIconImage, extraWordImage, mainWordImage;
	/**
	 * infoImage holds the date panel, the stat tile frames and the button frames at fixed offsets.
	 * numberImage holds the digit strips that drawNumber clips from.
	 */
	private Image infoImage, numberImage, actorImage, planWordImage, inputImage;
	/**
	 * Used only on screen 0: the logo is drawn until the splash counter passes 17, and both images
	 * are released at step 2 of start-up loading.
	 */
	private Image splashImage, logoImage;
	/**
	 * Cover and menu images exist only while title screens are up. loadMenuImages loads them, and
	 * they are set to null when a game starts loading or birthday entry begins.
	 */
	private Image coverImage;
	/**
	 * Full-screen image prebuilt for the current game scene. loadGameImages, loadPlanImages and
	 * loadRunImages replace it, and drawMenuScreen, drawPlanScreen and drawRunScreen paint it
	 * first.
	 */
	private Image backgroundImage;
	private Image[] menuImages;
	/**
	 * Proportional medium font; every layout width in this class comes from its metrics through
	 * charWidth and lineHeight.
	 */
	private final Font font;
	/**
	 * Set by startThread; stopThread only drops the reference, so the loop ends through quit or an
	 * exception.
	 */
	private Thread gameThread;

	/**
	 * 时间变量
	 */
	private int timer;
	/**
	 * Calendar state. month runs 1–12 and dayCounter 1 to daysInMonthCount. weekday runs 0–6,
	 * steps with each day, and 0 selects the Sunday messages. age starts at 10 and play ends at
	 * 18.
	 */
	private byte month, dayCounter, weekday, age;
	/**
	 * Starts at baseYear + age, so a new game begins in 1440, and each December rollover in
	 * nextMonth adds one.
	 */
	private short year;

	/**
	 * 状态变量
	 */
	private byte screenState, prevScreen, sceneKind, subScreen, subMode, pendingPanel;
	/**
	 * Each panel keeps its own cursor. planSubMode is 0 for the three tabs, 1 for courses, 2 for
	 * jobs, 3 for rests and 4 for the confirm step.
	 */
	private byte menuCursor, planCursor, planSubMode, courseCursor, jobCursor, restCursor;
	private byte talkCursor, shopCursor, giftCursor, confirmCursor, pauseCursor, mainIndex, pageIndex, soundIndex;
	/**
	 * zodiacIndex starts at 9 because zodiacOf also returns 9 for the default birthday, January 1:
	 * that date falls before the sign that starts on January 20.
	 */
	private byte activityIndex, actorKind, birthIndex, messageIndex, zodiacIndex = 9;
	/**
	 * runPhase is 0 while the day runner advances and 1 while the birthday gift box waits.
	 * dayTicks counts frames between applied days, and inputDelay is the number of frames keys are
	 * ignored after a handled press.
	 */
	private byte runPhase, dayTicks, inputDelay = 0, daysInMonthCount, endingIndex;
	/**
	 * Measured from the font on every drawCurrentScreen call: the width of one CJK character and
	 * the line height.
	 */
	private byte lineHeight, charWidth;

	/**
	 * The whole 256-byte record. Byte 0 is the sound flag (0 means on), byte 2 is nonzero once a
	 * game has been saved, and saveGame writes game data from offset 30.
	 */
	public static byte[] saveBuffer;

	/**
	 * 对话变量
	 */
	private int textCharCount = 0;
	/**
	 * Rows made by wrapText from storyText once a new game finishes loading; drawScroll moves them
	 * up the screen on state 9.
	 */
	private String[] storyLines;//故事文本
	/**
	 * Filled by loadFinalText on the first paint of screen 11 and dropped at step 3 of the unload
	 * sequence.
	 */
	private String[] endingLines;//结尾文本

	/**
	 * panelSlidingOut and panelSlidingIn drive the home panel slide in updateHome. transitioning
	 * stays true from startTransition until a revealing animation ends. returnToSaveMenu sends
	 * settings and help back to the pause menu instead of the cover.
	 */
	private boolean musicOn = true, panelSlidingIn, transitioning, panelSlidingOut, newGame, returnToSaveMenu;
	/**
	 * talked and allowanceGiven hold for one home visit, and resetScene clears them.
	 * activityRunning and activityDone split each week in the day runner into waiting, applying
	 * and finished.
	 */
	private boolean talked, allowanceGiven, hasSave, activityDone, activityRunning;
	/**
	 * Decided each time the shop opens: true only with 5000 G or more.
	 */
	private boolean canShop = false;

	/**
	 * 显示控制变量
	 */
	private byte transitionKind, slideOffset;
	/**
	 * Destination stored by startTransition and applied by endTransition once the screen is
	 * covered.
	 */
	private byte nextState, nextSubState;
	/**
	 * canUpdate gates updateState and canInput drops key presses. Both are cleared while a
	 * transition runs or a panel slides.
	 */
	public static boolean needsRedraw = true, canInput = true;
	public static boolean canUpdate = true, debugMode = false;

	/**
	 * 游戏数据
	 */
	public IntArrayHolder stats;
	/**
	 * Shared frame counter whose meaning depends on the screen: splash time, loading step, scroll
	 * position, and countdowns for the allowance message, the purchase popup and the save notice.
	 * endTransition resets it, so a screen reached through a transition starts from 0.
	 */
	private int counter;
	/**
	 * Animation step of the current transition, advanced once per paint by drawTransition.
	 */
	private int transitionStep = 0;
	/**
	 * Frame timing for run: the loop sleeps for whatever is left of 60 ms after update and
	 * repaint.
	 */
	public long frameStartTime;
	public long frameElapsed;

	/**
	 * {month, day} of the daughter's birthday; updateBirthdate keeps the day within daysInMonth
	 * for the chosen month.
	 */
	private byte[] birthDate = { 1, 1 };
	/**
	 * One flag per stat 0–12, set by startActivity; drawRunScreen shows a tile for each flag equal
	 * to 1.
	 */
	private byte[] affectedStats;
	/**
	 * Index 0 is unused so a month number indexes directly. February is 28 here; startPlanning adds
	 * the leap day.
	 */
	private final byte[] daysInMonth = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	/**
	 * Year offset: the start year is baseYear plus the starting age.
	 */
	private final short baseYear = 1430;
	/**
	 * Indexed by day 1 to daysInMonthCount, with slot 0 unused. 0 means a free day; otherwise the
	 * value is kind*100 + index, where kind 1 is a course, 2 a job and 3 a rest, so 302 is the
	 * third rest.
	 */
	private int[] schedule;

	/**
	 * Days spent on each course; applyActivity turns it into courseLevels through levelThresholds.
	 */
	private short[] courseCounts = new short[6];
	/**
	 * Weeks ended on each job; applyActivity counts them, and isJobUnlocked and chooseEnding test
	 * them.
	 */
	private byte[] jobWeeks;
	/**
	 * courseLevels picks the row of courseEffects (0–3). courseWeeks counts weeks ended on each
	 * course and unlocks jobs 5, 6 and 10.
	 */
	private byte[] courseLevels, courseWeeks;

	/**
	 * Which rests the planner offers. Slot 2 is never set true, so that rest enters a schedule
	 * only through the forced week in startPlanning.
	 */
	private boolean[] restAvailable;
	/**
	 * Which jobs the planner shows and lets the cursor reach; startPlanning and applyActivity
	 * update it.
	 */
	private boolean[] jobAvailable;

	/**
	 * 按键控制
	 */
	private int keyCode;
	/**
	 * True between a press and its release. The loop handles keyCode only while it is set, and
	 * keyPressed clears it when input is blocked.
	 */
	private boolean keyHeld = false;

	/**
	 * Order matches the mainIndex cases in handleTitleInput: new game, settings, help, about,
	 * exit.
	 */
	private final String[] mainMenuNames = { "新游戏", "设置", "帮助", "关于", "退出" };
	/**
	 * Order matches the pauseCursor cases in handlePauseMenuInput.
	 */
	private final String[] mainOptions = { "继续游戏", "保存游戏", "设置", "帮助", "主菜单" };
	private final String[] soundOptions = { "声音  开启", "声音  关闭" };

	/**
	 * 帮助及关于文本
	 */
	private final String[][] helpPages = {
			{ "游戏介绍:", "您将以父亲的身份", "对您纯真的女儿进行学", "习、工作以及探险等各", "种教育，从而培养女儿",
					"各方面的能力。" },
			{ "上/2键:向上移动选项", "下/8键:向下移动选项", "左/4键:向左移动选项", "右/6键:向右移动选项",
					"中/5键:确定选项", "左软键:", "菜单/确定/暂停/翻页", "右软键:返回" } };
	/**
	 * One code per help row for drawPagedText: 0 is centred, 1 starts at x 24, 2 is centred and
	 * shifted one character right, and 3 starts where the row above starts.
	 */
	private final byte[][] helpAlign = { { 0, 2, 0, 0, 0, 3 }, { 1, 1, 1, 1, 1, 1, 0, 1 } };
	private final String[][] infoPages = { { "本游戏由示例公司发行", "公司主页:", "www.publisher.example", "电子邮件:",
			"service@publisher.example", "客服电话:", "10000000000" } };
	/**
	 * Alignment codes for infoPages, with the same meaning as helpAlign.
	 */
	private final byte[][] infoAlign = { { 0, 1, 0, 1, 0, 1, 0 } };

	/**
	 * 开场故事
	 */
	private final String storyText = "您将以父亲的身份，对您纯真的女儿进行学习、工作及探险等各种教育，从而培养女儿各方面的能力。命运之日来临时，将通过女儿的人生经历以及各方面的能力，从而决定她的未来的命运走向..";

	/**
	 * 星座名称
	 */
	private final String[] zodiacNames = { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座",
			"天蝎座", "射手座", "山羊座", "水瓶座", "双鱼座" };

	/**
	 * 星座属性
	 */
	private final byte[][] zodiacStats = {
			{ 80, 15, 15, 25, 11, 21, 21, 10, 0, 20, 35, 0, 0 },//白羊座
			{ 46, 30, 18, 35, 20, 29, 20, 23, 0, 40, 30, 0, 0 },//金牛座
			{ 50, 35, 23, 26, 8, 20, 42, 12, 0, 25, 33, 0, 0 }, //双子座
			{ 40, 31, 33, 23, 17, 33, 37, 14, 0, 16, 40, 0, 0 },//巨蟹座
			{ 85, 9, 11, 28, 20, 37, 10, 12, 0, 37, 25, 0, 0 }, //狮子座
			{ 35, 28, 36, 19, 18, 40, 30, 32, 0, 10, 33, 0, 0 },//处女座
			{ 42, 33, 25, 24, 32, 28, 29, 18, 0, 20, 30, 0, 0 },//天秤座
			{ 50, 25, 40, 20, 18, 17, 33, 10, 0, 18, 48, 0, 0 },//天蝎座
			{ 57, 31, 15, 26, 19, 20, 20, 23, 0, 26, 34, 0, 0 },//射手座
			{ 56, 21, 16, 22, 25, 23, 17, 40, 0, 20, 31, 0, 0 },//山羊座
			{ 43, 43, 20, 27, 23, 17, 32, 11, 0, 17, 38, 0, 0 },//水瓶座
			{ 41, 20, 29, 25, 23, 32, 35, 20, 0, 19, 35, 0, 0 }, //双鱼座
	};

	/**
	 * 状态列表
	 */
	private final String[] tabNames = { "状态", "道具", "对话", "行程" };

	/**
	 * 对话选项
	 */
	private final String[] talkOptions = { "打招呼", "温柔的说话", "严厉的说话", "给零用钱", "给女儿过生日" };

	/**
	 * 行程选项
	 */
	private final String[] planTabs = { "课程", "打工", "休息" };

	/**
	 * courseNames, jobNames and restNames joined in that order, so activityIndex indexes this
	 * array directly.
	 */
	private final String[] activityNames = { "理论课", "武术课", "魔法课", "礼仪课", "艺术课", "舞蹈课", "家务", "保姆",
			"农场", "教会", "餐厅", "女佣", "伐木", "旅馆", "市场", "酒店", "家教", "女仆", "夜店", "赌场", "逛街", "度假",
			"疗养" };
	/**
	 * Index order shared with itemPrices and the cases in buyItem.
	 */
	private final String[] itemNames = { "诗集", "香水", "书籍", "香炉", "神圣雕像" };

	/**
	 * 价格
	 */
	private final byte[] itemPrices = { 20, 30, 32, 50, 100 };

	/**
	 * 课程名称
	 */
	private final String[] courseNames = { "理论课", "武术课", "魔法课", "礼仪课", "艺术课", "舞蹈课" };

	/**
	 * 课程效果数据，按课程等级分四组
	 */
	private final short[][][] courseEffects = {
	//0理论课
	{
		{0, 150, 0,  50, 100,  0,  0,  0, 0, 0, 0, 0,100,-10},
		{0, 250, 0, 150, 100,  0,  0,  0, 0, 0, 0, 0,150,-15},
		{0, 200, 0, 200, 100,  0,  0,  0, 0, 0, 0, 0,200,-30},
		{0, 200, 0, 200, 100,  0,  0,  0, 0, 0, 0, 0,200, 10}
	},
	//1武术课
	{
		{100,  0, 0,   0,  0,   0,  0,   0, 0,100, 0, 0,125,-10},
		{100,  0, 0,   0,  0,   0,  0,   0, 0,220, 0, 0,200,-15},
		{150,  0, 0, 100,  0,   0,  0,   0, 0,250, 0, 0,250,-30},
		{150,  0, 0, 200,  0,   0,  0,   0, 0,200, 0, 0,225, 10},
	},
	//2魔法课
	{
		{0,  100, 0,   0,  0,  0,  0,  0, 0, 0,100, 0,100,-10},
		{0,  150, 0,   0,  0,  0,  0,  0, 0, 0,200, 0,200,-15},
		{0,  150, 0, 100,  0,  0,  0,  0, 0, 0,250,75,200,-30},
		{0,  125, 0, 150,  0,  0,  0,  0, 0, 0,200,100,175, 10}
	},
	//3礼仪课
	{
		{0,   0, 30, 0, 50, 120,  0, 100, 0, 0, 0, 0,100,-10},
		{0,   0, 40, 0, 100,150,  0, 100, 0, 0, 0,-50,100,-15},
		{0,   0, 50, 50,150,150,  0, 100, 0, 0, 0,-50,100,-30},
		{0,   0, 30,100, 50,150,  0, 200, 0, 0, 0,-50,100, 10},
	},
	//4艺术课
	{
		{0,  50, 0,   0,   0,   0, 150,   0,0, 0, 0, 0, 100,-10},
		{0,  50, 0,   0,   0,   0, 200,   0,0, 0, 0, 0, 150,-15},
		{0, 100, 0,  50,   0,   0, 200,   0,0, 0, 0, 0, 200,-30},
		{0, 100, 0, 100,   0,   0, 200,   0,0, 0, 0, 0, 200, 10},
	},
	//5舞蹈课
	{
		{50,   0, 150,   0,  0, 50, 100,   0,  0, 0, 0,  0, 125,  -10},
		{75,   0, 200, 100,  0,100, 100,   0,  0, 0, 0,  0, 175,  -15},
		{100,  0, 250, 100,  0,150, 150,   0,  0, 0, 0,  0, 250,  -30},
		{100,  0, 250, 100,  0,150, 150,   0,  0, 0, 0,  0, 250,  10},
	}
	};
	/**
	 * courseEffects is [course][level][stat], with columns in stats.data order: 12 is fatigue and
	 * 13 the money change. A course reaches level i once its day count hits levelThresholds[i]:
	 * 0–60 days is level 0, 61–120 level 1, 121–180 level 2, 181 and up level 3.
	 */
	private final short[] levelThresholds = { 0, 61, 121, 181 };

	/**
	 * 打工数据
	 */
	private final String[] jobNames = { "家务", "保姆", "农场", "教会", "餐厅", "女佣", "伐木", "旅馆", "市场",
			"酒店", "家教", "女仆", "夜店", "赌场" };
	/**
	 * One row per job, in jobNames order, with 14 columns in stats.data order. Abilities and
	 * fatigue use ×100 scale; the last column is the money earned in G.
	 */
	private final short[][] jobEffects = {
		{    25,     0,     0,     0,   25,     0,  15,   25,    0,     0,    0,    0,  75,     0 },//家务
		{   305,     0,   -25,   -10,    0,   -25,  15,   90,    0,     0,    0,    0, 120,     8 },//保姆
		{   100,   -10,   -40,     0,    0,   -25,  15,   25,    0,     0,    0,    0, 250,    15 },//农场
		{     0,     0,   -65,    63,  175,     0, -10,   25,    0,     0,    0, -105,  75,     1 },//教会
		{    25,     0,   -35,     0,    0,    10,  25,   80,    0,     0,    0,    0, 250,    15 },//餐厅
		{     0,     0,    50,   -10,    0,    60,   0,    0,    0,     0,    0,    0, 250,    18 },//女佣
		{   200,   -15,   -35,     5,    0,  -125, -25,    0,    0,    15,    0,    0, 450,    25 },//伐木
		{    75,     0,   -40,     0,    0,   -25,   0,   25,    0,     0,    0,    0, 225,    10 },//旅馆
		{     0,    50,     0,     0,    0,   -15, -15,   50,    0,     0,    0,    0, 200,    20 },//市场
		{     0,   -15,    75,     0,  -75,   -10,  -5,   25,   25,     0,    0,    0, 275,    25 },//酒店
		{   -90,    60,     0,     0,   25,     0, -40,    0,    0,     0,    0,    0, 250,    25 },//家教
		{   -15,   -45,   150,   -85, -110,     0,  35,    0,   50,     0,    0,   75, 450,    33 },//女仆
		{     0,   -50,   250,  -110, -110,   -85, -25,   20,    0,     0,    0,  200, 625,    45 },//夜店
		{     0,    60,   135,   -75, -100,     0, -10,    0,    0,     0,    0,  100, 525,    40 } //赌场
	};

	/**
	 * 休息数据
	 */
	private final short[][] restEffects = { { -500, -5 }, { -4000, -30 }, { -2500, -50 } };
	/**
	 * Same order as restEffects, restIcons and restActors.
	 */
	private final String[] restNames = { "逛街", "度假", "疗养" };

	/**
	 * Options for the month confirm box; row 0 is yes, matching confirmCursor 0.
	 */
	private final String[] yesNoOptions = { "是", "否" };

	/**
	 * 图标索引表
	 */
	private final byte[] courseIcons = { 12, 13, 14, 15, 16, 17 };
	/**
	 * Maps a job index to its icon in planIconImage. courseIcons does the same for courses and
	 * restIcons for rests.
	 */
	private final byte[] jobIcons = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 21, 10, 11 };
	private final byte[] restIcons = { 18, 19, 23 };
	/**
	 * courseActors, jobActors and restActors give the n of the "/actor<n>.png" picture for each
	 * course, job and rest.
	 */
	private final byte[] courseActors = { 7, 7, 7, 4, 4, 4 };
	private final byte[] jobActors = { 5, 5, 1, 5, 2, 2, 1, 2, 3, 6, 7, 2, 6, 6 };
	private final byte[] restActors = { 8, 8, 8 };

	/**
	 * 各结局的属性需求
	 */
	private final short[][] endingRequirements = {
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
	{ 0, 0, 200, 0, 0, 0, 0, 400, 0, 0, 0, 0 },
	{ 0, 0, 400, 0, 0, 0, 0, 0, 0, 0, 0, 50 },
	{ 0, 300, 0, 450, 0, 0, 700, 0, 0, 0, 0, 0 },
	{ 0, 490, 0, 480, 300, 0, 0, 0, 300, 0, 0, 0 },
	{ 200, 0, 600, 0, 0, 0, 300, 0, 300, 0, 0, 0 },
	{ 0, 300, 0, 0, 400, 200, 0, 0, 100, 0, 0, -50 },
	{ 400, 300, 0, 300, -99, 0, 0, 0, 0, 450, 0, 200 },
	{ 0, 480, 200, 300, 750, 300, 0, 0, 480, 0, 0, -1 },
	{ 300, 620, 0, 500, 500, 500, 0, 0, 500, 0, 700, 0 },
	{ 0, 450, 500, 450, 500, 700, 0, 430, 500, 0, 0, 0 },
	{ 600, 500, 0, 420, 520, 350, 0, 0, 480, 700, 600, 0 }
	};

	/**
	 * 文本消息
	 */
	private final String[] messages = {"不同的状态，会有不一样的旅程哦。", "补贴500G生活费。", "早上好，爸爸！", "嘻嘻，爸爸好温柔哦～",
			"我……我会努力的……", "谢谢爸爸～", "谢谢爸爸，我太爱你了！", "爸爸记错了哦，我的生日还没到。", "刚刚已经聊过了，现在该去做什么呢？", "增加感受。",
			"提高魅力。", "使你变得更聪明。", "减缓疲劳。", "大大地减缓疲劳。", "确定了吗？", "按照行程安排。", "花费100G生活费。",
			"按部就班顺利获得成果。", "授课内容完全没有吸收的样子。", "星期日放假喽。", "工作都顺利的完成。", "今天是大大的失败...",
			"今天是星期日。", "今天好高兴。", "玩得太疯了。", "疲劳 > 体力，强制疗养一周。", "现在开始上课。", "都是些辛苦的事情，加油啊！",
			"放松放松！", "多加练习。", "干得不错！", "欢迎回家。", "今天是女儿的生日，可选择送礼物和不送。", "金钱在5000G以上，才可以购买物品。" };

	/**
	 * 查表数据
	 */
	private final short[] sinTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61,
			66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143,
			146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204,
			207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243,
			244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256, };

	/*******************************************************************
	 * 初始化
	 ******************************************************************/
	public MainCanvas(MainMIDlet midlet) {
		// The font is fixed here, but its metrics are read only when paint runs.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

		this.midlet = midlet;
		// Only the two splash images load up front; everything else loads in later steps of
		// screens 1 and 4.
		logoImage = loadImage("/mlogo.png");
		splashImage = loadImage("/splogo.png");
		// State 0 shows the logo and splash while updateState counts to 51 frames.
		screenState = 0;
	}

	/**
	 * Leaves the hidden state 13. A game in progress comes back paused, with the music stopped:
	 * the run scene goes to the small pause screen 10 and other scenes go to the pause menu 6. Any
	 * other screen is restored as it was.
	 */
	public void showNotify() {
		if (screenState == 13) {
			if (prevScreen == 5) {
				screenState = sceneKind == 2 ? (byte) 10 : (byte) 6;
				stopMusic();
			} else {
				screenState = prevScreen;
			}
		}
	}

	/**
	 * Parks the canvas in state 13, which no update, key or draw case handles, and remembers the
	 * screen it left. Clearing keyCode drops a press made before hiding.
	 */
	public void hideNotify() {
		if (screenState != 13) {
			prevScreen = screenState;
			screenState = 13;
			keyCode = 0;
		}
	}

	/**
	 * Returns null if the image cannot be created, so callers that draw the result depend on the
	 * resource being present.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
		}
		return image;
	}

	/*******************************************************************
	 * 主菜单
	 ******************************************************************/
	private void loadMenuImages() {
		// Loads the five images mainMenu0 to mainMenu4 from last to first; drawCover shows only
		// the one at mainIndex.
		coverImage = loadImage("/cover.png");
		menuImages = new Image[5];
		for (int i = menuImages.length - 1; i >= 0; i--)
			menuImages[i] = loadImage("/mainMenu" + i + ".png");
	}

	/*******************************************************************
	 * 加载主界面图片
	 ******************************************************************/
	private void loadGameImages() {
		backgroundImage = null;
		// Building needs lineHeight, numberImage and the current age, so it runs only after a
		// paint and after loadInfoImages.
		backgroundImage = buildGameBackground();
		mainWordImage = loadImage("/mainWord.png");

		extraWordImage = loadImage("/extraWord.png");
	}

	/*******************************************************************
	 * 加载信息图片
	 ******************************************************************/
	private void loadInfoImages() {
		// numberImage must be loaded before any background builder that draws numbers runs.
		infoImage = loadImage("/info.png");
		numberImage = loadImage("/num.png");
	}

	/*******************************************************************
	 * 加载主行程图片
	 ******************************************************************/
	private void loadPlanImages() {
		backgroundImage = null;
		// The background is built from year, month, weekday and daysInMonthCount, so startPlanning
		// must run before the planner's first paint.
		backgroundImage = buildPlanBackground();
		planWordImage = loadImage("/planWord.png");
		planIconImage = loadImage("/planIcon.png");
	}

	/*******************************************************************
	 * 加载行程执行画面图片
	 ******************************************************************/
	private void loadRunImages() {
		backgroundImage = null;
		// Needs infoImage for the date panel and lineHeight for the text box height.
		backgroundImage = buildRunBackground();
		extraWordImage = loadImage("/extraWord.png");
	}

	/**
	 * Returns the home scene to the status panel with the first button selected. The panel slides
	 * in from 12 steps off screen, and the talk and the allowance become available again.
	 */
	private void resetScene() {
		subScreen = 0;
		menuCursor = 0;
		talked = false;
		allowanceGiven = false;
		slideOffset = 12;
		panelSlidingIn = true;
	}

	/**
	 * Creates a looping MIDI player from a resource and prefetches it without starting it;
	 * resumeMusic starts it. Any failure is swallowed, which can leave player null or only partly
	 * set up.
	 */
	private void startMusic(String resourceName) {
		try {
			InputStream inputStream = getClass().getResourceAsStream(resourceName);
			// Drops the reference to any earlier player first; unloadGame and screen 11 are where
			// a player gets closed.
			player = null;
			player = Manager.createPlayer(inputStream, "audio/midi");
			player.stop();
			player.realize();
			player.prefetch();
			// A loop count of -1 makes the player repeat endlessly.
			player.setLoopCount(-1);

			volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
			volumeControl.setLevel(50);
		} catch (Exception e) {
		}
	}

	/**
	 * Called on every frame of screen 5. Starting a player that is already playing returns at
	 * once, so the music resumes after a pause without extra state.
	 */
	private void resumeMusic() {
		if ((this.player != null) && (this.musicOn)) {
			try {
				this.player.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The pause menus and showNotify call this; the player stays prefetched, so resumeMusic can
	 * start it again.
	 */
	private void stopMusic() {
		try {
			if (this.player != null) {
				this.player.stop();
			}
		} catch (MediaException e) {
		}
	}

	/**
	 * All layout assumes a 240×320 screen, and fillScreen and the full-screen clips use those
	 * sizes.
	 */
	private void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	/***************************************************************
	 * 用数字图片绘制数值，style 选择字体样式
	 **************************************************************/
	private void drawNumber(Graphics graphics, int value, int x, int y, int style) {
		// Index of the first digit to draw. Leading zeros are skipped but the last digit is kept,
		// so 0 draws as a single 0.
		int first = 0;
		// Six decimal places, so values up to 999999 can be drawn. For 305 the array is
		// {0,0,0,3,0,5} and drawing starts at index 3.
		int[] digits = { value / 100000 % 10, value / 10000 % 10, value / 1000 % 10,
				value / 100 % 10, value / 10 % 10, value % 10 };

		// 跳过前导零
		for (int m = 0; m < digits.length; m++) {
			if ((digits[m] == 0) && (m != digits.length - 1))
				continue;
			first = m;

			break;
		}

		// 每种样式依次为：宽度、高度、图片中的纵向偏移
		byte[] styles = { 5, 8, 0, 5, 8, 8, 6, 9, 16, 7, 9, 25, 7, 8, 34, 8, 8, 42, 10, 11, 50,
				12, 11, 61, 5, 9, 72 };

		// Style s uses bytes 3s to 3s+2; for style 2 that is width 6, height 9 and strip offset
		// 16.
		byte glyphWidth = styles[(style * 3 + 0)];
		byte glyphHeight = styles[(style * 3 + 1)];
		byte glyphTop = styles[(style * 3 + 2)];

		for (int k = 0; k < digits.length - first; k++) {
			// Each digit gets a clip one glyph wide, with one pixel between glyphs.
			graphics.setClip(x + k * (glyphWidth + 1), y, glyphWidth, glyphHeight);
			// The digit strip is shifted left by digit × glyphWidth so only that digit shows
			// through the clip; anchor 20 is TOP|LEFT.
			graphics.drawImage(this.numberImage, x + k * (glyphWidth + 1) - digits[(k + first)]
					* glyphWidth, y - glyphTop, 20);
		}

		// Restores the full-screen clip that the other drawing code expects.
		graphics.setClip(0, 0, 240, 320);
	}

	/*******************************************************************
	 * 创建行程执行画面背景
	 ******************************************************************/
	private Image buildRunBackground() {
		Image image = Image.createImage(240, 320);

		Graphics graphics = image.getGraphics();
		graphics.setFont(this.font);
		Image background = loadImage("/bg2.png");
		// The background picture is centred horizontally.
		graphics.drawImage(background, 0 + (240 - background.getWidth() >> 1), 0, 20);

		int infoX = 4;
		int infoY = 20;
		// Copies only the 100×57 date panel at the top-left of infoImage; drawRunScreen draws the
		// numbers on it live.
		graphics.setClip(infoX, infoY, 100, 57);
		graphics.drawImage(this.infoImage, infoX, infoY, 20);
		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(15198166);
		// Bottom strip for the soft-key labels, lineHeight + 6 pixels high.
		graphics.fillRect(0, 320 - this.lineHeight - 6, 240, this.lineHeight + 6);

		graphics.setColor(10040115);
		// A two-line text box above the strip; with lineHeight 16 it is 42 pixels high and starts
		// at y 256.
		int boxHeight = (this.lineHeight + 1) * 2 + 8;
		int boxX = 0;
		int boxY = 320 - boxHeight - (this.lineHeight + 6);
		graphics.setColor(10040115);
		graphics.fillRect(boxX, boxY, 240, boxHeight);
		graphics.setColor(13931925);
		// Three nested rectangles give a 3-pixel border.
		for (int border = 0; border < 3; border++) {
			graphics.drawRect(boxX + border, boxY + border, 240 - (border << 1) - 1, boxHeight - (border << 1) - 1);
		}
		// drawRunScreen writes the message at contentTop and centres the actor area between the
		// date panel and this line.
		this.contentTop = boxY;

		return image;
	}

	/*******************************************************************
	 * 创建游戏主界面背景
	 ******************************************************************/
	private Image buildGameBackground() {
		Image image = Image.createImage(240, 320);

		Graphics graphics = image.getGraphics();
		graphics.setFont(this.font);
		Image background = loadImage("/bg1.png");
		graphics.drawImage(background, 0 + (240 - background.getWidth() >> 1), 0, 20);

		int actorY = 20;
		Image actor = loadImage("/actor.png");
		// The daughter picture is right-aligned.
		graphics.drawImage(actor, 240 - actor.getWidth(), actorY, 20);

		graphics.setColor(15198166);
		graphics.fillRect(0, 320 - this.lineHeight - 6, 240, this.lineHeight + 6);
		Image ageImage = loadImage("/age.png");
		graphics.setColor(10040115);
		// The box also reserves half the height of the age label, which is drawn straddling the
		// box top.
		int boxHeight = (this.lineHeight + 1) * 2 + 4 + ageImage.getHeight() / 2;
		int boxX = 0;

		int boxY = 320 - boxHeight - (this.lineHeight + 6);
		graphics.setColor(10040115);
		graphics.fillRect(boxX, boxY, 240, boxHeight);
		graphics.setColor(13931925);
		for (int border = 0; border < 3; border++) {
			graphics.drawRect(boxX + border, boxY + border, 240 - (border << 1) - 1, boxHeight - (border << 1) - 1);
		}
		graphics.drawImage(ageImage, boxX, boxY - ageImage.getHeight() / 2, 20);
		// contentTop is the top of the age label. The home panels centre themselves above it and
		// write their messages 21 pixels below it.
		this.contentTop = (boxY - ageImage.getHeight() / 2);

		// Age is drawn into this image, so the background must be rebuilt after age changes. The
		// home scene rebuilds it whenever mainWordImage is null, which is the case after each trip
		// through the planner.
		drawNumber(graphics, this.age, boxX + 58, this.contentTop + 8, 8);

		return image;
	}

	/*******************************************************************
	 * 创建主行程背景
	 ******************************************************************/
	private Image buildPlanBackground() {
		Image image = Image.createImage(240, 320);

		Graphics graphics = image.getGraphics();
		graphics.setFont(this.font);
		graphics.setColor(10040115);
		graphics.fillRect(0, 0, 240, 320);

		Image listImage = loadImage("/planList.png");
		graphics.drawImage(listImage, 0 + (240 - listImage.getWidth() >> 1), 0, 20);

		int gridX = 5;
		// The grid starts 2 pixels under the list header. drawScheduleIcons uses a fixed gridY of
		// 31, which lines up only when planList.png is 29 pixels tall.
		int gridY = listImage.getHeight() + 2;

		int cellWidth = 32;
		int cellHeight = 25;
		// Empty-cell picture taken from offset (128, 75) of planIcon.png, the same sheet that
		// holds the activity icons.
		int cellImageX = 128;
		int cellImageY = 75;
		Image iconImage = loadImage("/planIcon.png");
		// 日历格子
		for (int row = 5; row >= 0; row--) {
			for (int column = 6; column >= 0; column--) {
				graphics.setClip(gridX + column * (cellWidth + 1), gridY + row * (cellHeight + 1), cellWidth, cellHeight);
				graphics.drawImage(iconImage, gridX + column * (cellWidth + 1) - cellImageX, gridY + row * (cellHeight + 1)
						- cellImageY, 20);
			}
		}

		int yearX = 10;
		int monthX = 54;
		int dateY = 5;

		drawNumber(graphics, this.year, yearX, dateY, 0);

		drawNumber(graphics, this.month, monthX, dateY, 0);

		// Day 1 sits in the column given by weekday, and the position wraps to the next row after
		// column 6.
		int weekColumn = this.weekday;
		int weekRow = 0;
		int twoDigitX = 18;
		int oneDigitX = 21;
		int numberTop = 13;
		for (int day = 1; day <= this.daysInMonthCount; day++) {
			drawNumber(graphics, day, gridX + (day >= 10 ? twoDigitX : oneDigitX) + weekColumn * (cellWidth + 1), gridY + numberTop
					+ weekRow * (cellHeight + 1), 1);
			if ((++weekColumn) % 7 == 0) {
				weekColumn = 0;
				weekRow++;
			}
		}
		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(15198166);
		graphics.fillRect(0, 320 - this.lineHeight - 3, 240, this.lineHeight + 6);

		graphics.setColor(10040115);
		// The message box fills the space between the sixth grid row and the bottom strip.
		int boxHeight = 320 - (gridY + (cellHeight + 1) * 6) - (this.lineHeight + 6);
		int boxX = 0;
		int boxY = gridY + (cellHeight + 1) * 6;
		// contentTop here is the top of that box; drawPlanScreen centres its option icons between
		// it and the strip.
		this.contentTop = boxY;
		graphics.setColor(10040115);
		graphics.fillRect(boxX, boxY, 240, boxHeight);
		graphics.setColor(13931925);
		for (int border = 0; border < 3; border++) {
			graphics.drawRect(boxX + border, boxY + border, 240 - (border << 1) - 1, boxHeight - (border << 1) - 1);
		}

		return image;
	}

	/***************************************************************
	 * 滚动文字
	 **************************************************************/
	private void drawScroll(Graphics graphics, String[] scroll) {
		fillScreen(graphics, 0);

		graphics.setColor(16777215);
		String str = "跳过";
		graphics.drawString(str,
				240 - this.font.stringWidth(str) - 2, 320 - this.lineHeight - 3, 20);
		for (int k = 0; k < scroll.length; k++) {
			int x = (240 - this.font.stringWidth(scroll[k]) >> 1);
			if (k == 0) {
				// Row 0 is indented by one character width; wrapText makes that row two characters
				// shorter than the rest.
				x += this.charWidth;
			} else if (k == scroll.length - 1) {
				// The last row starts where the row above it starts, so a short final row stays
				// aligned with it.
				x = (240 - this.font.stringWidth(scroll[(k - 1)]) >> 1);
			}
			// Rows move up 2 pixels per frame from the bottom edge; counter is the number of
			// frames since the screen began.
			int y = 320 - (this.counter << 1) + k * (this.lineHeight + 4);
			// 越靠近屏幕中央越亮
			int distance = Math.abs(160 - y) << 1;
			if (distance >= 255) {
				distance = 255;
			}

			if (distance <= 0) {
				distance = 0;
			}

			int brightness = 255 - distance;
			graphics.setColor(2130706432 + brightness * 65536 + brightness * 256 + brightness);

			// Rows touching the top edge or lying within 16 pixels of the bottom are not drawn.
			if ((y <= 0) || (y + 16 >= 320))
				continue;
			graphics.drawString(scroll[k], x, y, 20);
		}

		// updateState ends the scroll once 2 × counter exceeds 16 per row plus 320.
		this.counter += 1;
	}

	/***************************************************************
	 * 选项框
	 **************************************************************/
	private void drawOptionBox(Graphics graphics, String[] options, byte cursor) {
		// The box is sized for two rows only and centred on screen; the cursor is a double
		// rectangle around the selected row.
		int rowHeight = this.lineHeight + 8;
		int width = this.charWidth + 56;
		int height = rowHeight * 2 + 8;
		int x = (240 - width >> 1);
		int y = (320 - height >> 1);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(10040115);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(16777215);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(16777215);
		for (int row = options.length - 1; row >= 0; row--) {
			graphics.drawString(options[row], (240 - this.font.stringWidth(options[row]) >> 1), y + 8
					+ rowHeight * row, 20);
		}
		graphics.setColor(7926207);
		graphics.drawRect(x + 3, y + 4 + rowHeight * cursor, width - 6, rowHeight - 2);
		graphics.drawRect(x + 4, y + 5 + rowHeight * cursor, width - 6 - 2, rowHeight - 4);
	}

	/***************************************************************
	 * 读取存档
	 **************************************************************/
	private void drawLoadPrompt(Graphics graphics) {
		fillScreen(graphics, 0);

		String str1 = "是否读取存档？";
		drawShadowText(graphics, str1, 0 + (240 - this.font.stringWidth(str1) >> 1), 0 + (320 - this.lineHeight >> 1), 1677882, 10153653, 253456);

		graphics.setColor(16777215);
		String str2 = "是  继续游戏";
		String str3 = "否  开始新游戏";
		graphics.drawString(str2, 0 + (240 - this.font.stringWidth(str3) >> 1), 160
				+ this.lineHeight * 2, 20);
		graphics.drawString(str3, 0 + (240 - this.font.stringWidth(str3) >> 1), 160
				+ this.lineHeight * 3 + 4, 20);

		// Soft-key labels: left is yes (continue the save) and right is no (new game), which
		// matches how updateLoadPrompt maps the keys.
		graphics.drawString("是", 2, 320 - this.lineHeight - 3, 20);
		graphics.drawString("否", 240 - this.charWidth - 2,
				320 - this.lineHeight - 3, 20);
	}

	/***************************************************************
	 * 行程执行画面
	 **************************************************************/
	private void drawRunScreen(Graphics graphics) {

		// The background is centred; it was built at full screen size, so it covers everything.
		graphics.drawImage(this.backgroundImage, (240 - this.backgroundImage.getWidth() >> 1), (320 - this.backgroundImage.getHeight() >> 1), 20);

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(10040115);

		graphics.drawString("暂停", 2, 320 - this.lineHeight - 3, 20);
		String str1 = "返回主菜单";
		graphics.drawString(str1, 240 - this.font.stringWidth(str1)
				- 2, 320 - this.lineHeight - 3, 20);

		int infoX = 4;
		int infoY = 20;

		// Date and money numbers are drawn over the panel baked into the background, at the same
		// offsets drawStatusPanel uses.
		drawNumber(graphics, this.year, infoX + 29, infoY + 8, 4);

		drawNumber(graphics, this.month, infoX + 47, infoY + 22, 5);

		drawNumber(graphics, this.dayCounter, infoX + 68, infoY + 18, 6);

		drawNumber(graphics, this.weekday, infoX + 33, infoY + 19, 7);

		drawNumber(graphics, this.stats.data[13], infoX + 15, infoY + 44, 3);

		// The actor, label and stat tiles appear only while activityRunning is true. During the
		// 20-frame wait and after the week ends, only the message shows.
		if (this.activityRunning) {
			int actorBlockHeight = this.actorImage.getHeight() + 2 + this.lineHeight + 3;
			// The actor block is centred vertically between the bottom of the date panel (y 77)
			// and contentTop, in the left half of the screen.
			int actorY = (this.contentTop - infoY - 57 - actorBlockHeight >> 1) + (infoY + 57);

			graphics.drawImage(this.actorImage, (120 - this.actorImage.getWidth() >> 1), actorY, 20);

			int labelWidth = this.font.stringWidth(this.activityNames[this.activityIndex]) + 7;
			int labelHeight = this.lineHeight + 3;
			int labelX = (120 - labelWidth >> 1);
			int labelY = actorY + this.actorImage.getHeight() + 2;

			graphics.setColor(10040115);
			graphics.fillRect(labelX, labelY, labelWidth, labelHeight + 2);
			graphics.setColor(16777215);
			graphics.drawRect(labelX, labelY, labelWidth, labelHeight + 2);

			graphics.drawString(this.activityNames[this.activityIndex], labelX + 4, labelY + 1, 20);

			int tileWidth = 62;

			int tileHeight = 19;

			int tileStep = tileHeight + 3;

			// Tiles stack upward from just above the message box, one tileStep (22 pixels) per
			// shown stat, with the highest stat index lowest.
			int tileX = 240 - tileWidth - 16;

			int tileY = this.contentTop - tileHeight - 8;

			byte shown = 0;
			graphics.setClip(0, 0, 240, 320);
			// 列出本次行程影响的属性
			for (int stat = this.affectedStats.length - 1; stat >= 0; stat--) {
				if (this.affectedStats[stat] != 1)
					continue;
				graphics.setClip(tileX, tileY - shown * tileStep, tileWidth, tileHeight);
				// The tile frame is the 62×19 piece at row 76 of infoImage.
				graphics.drawImage(this.infoImage, tileX, tileY - shown * tileStep - 76, 20);

				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.fillRect(tileX + 5, tileY - shown * tileStep + 3, 29, 13);

				graphics.setClip(tileX + 5, tileY - shown * tileStep + 3, 29, 13);
				// Stat labels are 13-pixel rows of extraWordImage, in stat order.
				graphics.drawImage(this.extraWordImage, tileX + 5, tileY - shown * tileStep + 3 - stat * 13, 20);

				// Stats are stored at ×100, so 5600 shows as 56.
				drawNumber(graphics, this.stats.data[stat] / 100, tileX + 35, tileY - shown * tileStep + 5, 2);
				shown++;
			}

			// In runPhase 1 the gift box is drawn over the actor area until handleRunInput gets a
			// choice.
			if (this.runPhase == 1) {
				drawOptionBox(graphics, new String[] { "送礼物", "不送礼物" }, this.giftCursor);
			}

		}

		// The message is typed below contentTop whatever the phase.
		drawTypedText(graphics, this.messages[this.messageIndex], 16777215, 6, this.contentTop + 3);
	}

	/***************************************************************
	 * 逐字显示文字
	 **************************************************************/
	private void drawTypedText(Graphics graphics, String txt, int color, int x, int y) {
		int rowHeight = this.lineHeight;
		// Row length is 240/charWidth - 2. With 16-px characters that is 13, so row r shows
		// characters 13r up to the revealed count.
		byte rowLength = (byte) (240 / this.charWidth - 2);
		// One more character is revealed per paint until the whole string shows; callers reset
		// textCharCount to 0 when the message changes.
		int shown = this.textCharCount;
		int lastRow = shown / rowLength;
		int row = 0;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(color);
		while (row <= lastRow) {
			// Each row is cut at a multiple of rowLength. The last row stops at the revealed
			// count, so it is empty when the count is an exact multiple.
			graphics.drawString(txt.substring(row * rowLength, shown < (row + 1) * rowLength ? shown : (row + 1) * rowLength), x, y
					+ row * rowHeight, 20);
			row++;
		}
		if (shown < txt.length()) {
			this.textCharCount += 1;
		}
	}

	/***************************************************************
	 * 输入女儿生日
	 **************************************************************/
	private void drawBirthdayInput(Graphics graphics) {
		// inputImage doubles as a first-entry flag: the first draw after it was cleared resets the
		// date to January 1 with the month field selected.
		if (this.inputImage == null) {
			this.birthDate[1] = 1;
			this.birthDate[0] = 1;
			this.birthIndex = 0;

			this.inputImage = loadImage("/input.png");
		}

		int i = 47;
		int j = 80;
		int k = 10;
		int m = 12;
		fillScreen(graphics, 16631753);
		graphics.setClip(i, j, 146, 160);
		graphics.drawImage(this.inputImage, i, j, 20);

		// Month digits are 10×12 cells of inputImage, with digit d at x offset 10d; a two-digit
		// month starts 5 pixels left of a single digit.
		int n = i + (this.birthDate[0] >= 10 ? 69 : 74);
		j += 57;
		if (this.birthDate[0] >= 10) {
			graphics.setClip(n, j, k, m);
			// The selected field takes its digits from strip row 172 and the other field from row
			// 160.
			graphics.drawImage(this.inputImage, n - this.birthDate[0] / 10 * k, j - (this.birthIndex == 0 ? 172 : 160), 20);

			graphics.setClip(n + k, j, k, m);
			graphics.drawImage(this.inputImage, n + k - this.birthDate[0] % 10 * k, j - (this.birthIndex == 0 ? 172 : 160), 20);
		} else {
			graphics.setClip(n, j, k, m);
			graphics.drawImage(this.inputImage, n - this.birthDate[0] % 10 * k, j - (this.birthIndex == 0 ? 172 : 160), 20);

		}

		i = 47;
		j = 80;
		// The day field works the same way, 31 pixels further right.
		n = i + (this.birthDate[1] >= 10 ? 100 : 105);
		j += 57;
		if (this.birthDate[1] >= 10) {
			graphics.setClip(n, j, k, m);
			graphics.drawImage(this.inputImage, n - this.birthDate[1] / 10 * k, j - (this.birthIndex == 1 ? 172 : 160), 20);

			graphics.setClip(n + k, j, k, m);
			graphics.drawImage(this.inputImage, n + k - this.birthDate[1] % 10 * k, j - (this.birthIndex == 1 ? 172 : 160), 20);
		} else {
			graphics.setClip(n, j, k, m);
			graphics.drawImage(this.inputImage, n - this.birthDate[1] % 10 * k, j - (this.birthIndex == 1 ? 172 : 160), 20);

		}

		i = 47;
		j = 80;
		// An 8×24 marker from x 100 of inputImage sits over whichever field birthIndex selects.
		int i1 = i + (this.birthIndex == 0 ? 75 : 106);
		j += 51;
		graphics.setClip(i1, j, 8, 24);
		graphics.drawImage(this.inputImage, i1 - 100, j - 160, 20);

		// 对应的星座
		i1 = 0 + (240 - 36 >> 1);
		j = 196;
		graphics.setClip(i1, j, 36, 14);
		// Sign names are 14-pixel rows at x 146 of inputImage, in zodiacNames order; updateState
		// refreshes zodiacIndex every frame on this screen.
		graphics.drawImage(this.inputImage, i1 - 146, j - this.zodiacIndex * 14, 20);

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(10040115);

		graphics.drawString("确定", 2, 320 - this.lineHeight - 3, 20);
	}

	/***************************************************************
	 * 载入进度
	 **************************************************************/
	private void drawLoading(Graphics graphics) {
		fillScreen(graphics, 0);

		String str1 = "载入中，请稍候...";
		graphics.setColor(16777215);
		graphics.drawString(str1, 0 + (240 - this.font.stringWidth(str1) >> 1), 160 - this.lineHeight - 16, 20);

		int percentPerStep = 10;
		// counter runs 1 to 10 during the loading steps and is shown as 10 % per step.
		String str2 = percentPerStep * this.counter + " % ";
		graphics.drawString(str2, 0 + (240 - this.font.stringWidth(str2) >> 1), 176, 20);

		// 进度条
		int barX = 8;
		int barY = 156;
		int barWidth = 224;
		int barHeight = 8;
		int fullPercent = 100;
		graphics.setColor(16777215);
		graphics.drawRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4);
		// The bar fill is 224 × percent / 100 pixels, so step 5 fills 112.
		graphics.fillRect(barX, barY, barWidth * (percentPerStep * this.counter) / fullPercent, barHeight);

	}

	/***************************************************************
	 * 主界面：日期信息与四个菜单按钮
	 **************************************************************/
	private void drawStatusPanel(Graphics graphics) {
		// slideOffset shifts the whole panel 16 pixels left per step; at 12 the panel starts 188
		// pixels off the left edge.
		int k = 4 - this.slideOffset * 16;
		int n = 20;

		graphics.setClip(k, n, 100, 57);
		graphics.drawImage(this.infoImage, k, n, 20);

		drawNumber(graphics, this.year, k + 29, n + 8, 4);

		drawNumber(graphics, this.month, k + 47, n + 22, 5);

		drawNumber(graphics, this.dayCounter, k + 68, n + 18, 6);

		drawNumber(graphics, this.weekday, k + 33, n + 19, 7);

		drawNumber(graphics, this.stats.data[13], k + 15, n + 44, 3);

		for (int i = 3; i >= 0; i--) {
			// The buttons form a 2×2 grid: even indices in the left column, and indices 2 and 3 in
			// the second row.
			int frameIndex = 8 + i % 2 * 40;
			int yPos = 70 + i / 2 * 22;

			graphics.setClip(k + frameIndex, n + yPos, 35, 19);
			// The selected button uses the frame at row 76 of infoImage and the others the frame
			// at row 57.
			graphics.drawImage(this.infoImage, k + frameIndex - 62, n + yPos -
					(this.menuCursor == i ? 76 : 57), 20);

			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(this.menuCursor == i ? 13749355 : 16777215);
			graphics.fillRect(k + frameIndex + 5, n + yPos + 3, 24, 13);

			graphics.setClip(k + frameIndex + 5, n + yPos + 3, 24, 13);
			// Button labels are 24-pixel columns of mainWordImage, one per menu index.
			graphics.drawImage(this.mainWordImage, k + frameIndex + 5 - i * 24, n + yPos + 3, 20);

		}

		// counter counts down on each paint. updateHome sets it to 30 when the allowance is paid,
		// so the message stays for about 30 frames.
		this.counter -= 1;

		if ((this.counter > 0) && (this.allowanceGiven)) {
			drawTypedText(graphics, this.messages[this.messageIndex], 16777215, 6, this.contentTop + 21);
		}
	}

	/***************************************************************
	 * 对话菜单
	 **************************************************************/
	private void drawTalkPanel(Graphics graphics) {
		// The options show until a talk is chosen. After that the reply is typed, but only once
		// the panel has finished sliding in.
		if (!this.talked) {
			int rowHeight = this.lineHeight + 1;
			int width = this.charWidth * 6 + 10;
			int height = rowHeight * this.talkOptions.length + 4;
			int x = 8 - this.slideOffset * 16;
			int y = (this.contentTop - height >> 1);
			graphics.setColor(9513776);
			graphics.fillRect(x, y, width, height);

			graphics.setColor(16698763);
			graphics.drawRect(x, y, width, height);
			for (int option = this.talkOptions.length - 1; option >= 0; option--) {
				graphics.setColor(this.talkCursor == option ? 5872639 : 16777215);
				graphics.drawString(this.talkOptions[option], x + 4, y + 4 + option * rowHeight, 20);

			}

		} else if (this.slideOffset == 0) {
			drawTypedText(graphics, this.messages[this.messageIndex], 16777215, 6, this.contentTop + 21);
		}

		graphics.setColor(10040115);
		String str = "返回";
		graphics.drawString(str, 240 - this.font.stringWidth(str)
				- 2, 320 - this.lineHeight - 3, 20);
	}

	/***************************************************************
	 * 属性状态
	 **************************************************************/
	private void drawStatsPanel(Graphics graphics) {
		int tileWidth = 62;

		int tileHeight = 19;

		// Rows are 15 pixels apart, so the 19-pixel tiles overlap by 4.
		int rowStep = tileHeight - 4;

		int x = 0 - this.slideOffset * 16;
		// Eight rows are centred vertically above contentTop.
		int y = (this.contentTop - rowStep * 8 >> 1);
		for (int s = 12; s >= 0; s--) {
			// Stats 0–2 fill the first three rows of the left column. From stat 3 on, odd stats go
			// left and even stats right, two per row, so stats 3 and 4 share row 3 and fatigue
			// (12) ends on row 7 at the right.
			int tileX = s <= 2 ? 0 : (s + 1) % 2 * tileWidth;
			int tileY = s <= 2 ? s * rowStep : (s + 3 >> 1) * rowStep;
			graphics.setClip(x + tileX, y + tileY, tileWidth, tileHeight);
			// Left-column tiles use the frame at row 57 of infoImage and right-column ones the
			// frame at row 76; the label inset differs to match (9 or 4 pixels).
			graphics.drawImage(this.infoImage, x + tileX, y + tileY -
					(s <= 2 ? 57 : s % 2 == 1 ? 57 : 76), 20);

			int labelX = tileX + (s <= 2 ? 9 : s % 2 == 1 ? 9 : 4);
			int labelY = tileY + 3;

			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);

			graphics.fillRect(x + labelX, y + labelY, 29, 13);

			graphics.setClip(x + labelX, y + labelY, 29, 13);
			graphics.drawImage(this.extraWordImage, x + labelX, y + labelY - s * 13, 20);

			labelX += 30;
			labelY += 2;

			// Values are shown at display scale, the stored value divided by 100.
			drawNumber(graphics, this.stats.data[s] / 100, x + labelX, y + labelY, 2);

		}

		if (this.slideOffset == 0) {
			drawTypedText(graphics, this.messages[this.messageIndex], 16777215, 6, this.contentTop + 21);
		}

		graphics.setColor(10040115);
		String str = "返回";
		graphics.drawString(str, 240 - this.font.stringWidth(str)
				- 2, 320 - this.lineHeight - 3, 20);
	}

	/***************************************************************
	 * 道具商店
	 **************************************************************/
	private void drawShopPanel(Graphics graphics) {
		int rowHeight = this.lineHeight + 1;

		int rows = 5;
		int width = this.charWidth * 6 + 4;
		int height = rowHeight * rows + 4;
		int x = 4 - this.slideOffset * 16;
		int y = (this.contentTop - height >> 1);
		graphics.setColor(9513776);
		graphics.fillRect(x, y, width, height);

		graphics.setColor(16698763);
		graphics.drawRect(x, y, width, height);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		if (this.canShop) {
			graphics.setColor(16777215);
			for (int row = this.itemNames.length - 1; row >= 0; row--) {
				graphics.drawString(this.itemNames[row], x + 6, y + 4 + row * rowHeight, 20);

				// Prices are stored divided by 10 to fit a byte, so 20 is shown and charged as 200
				// G.
				graphics.drawString(this.itemPrices[row] * 10 + "G", x + width -
						this.font.stringWidth(this.itemPrices[row] * 10 + "G") - 4, y + 4 + row * rowHeight, 20);
			}

			graphics.setColor(7926207);
			graphics.drawRect(x + 3, y + 2 + rowHeight * this.shopCursor, width - 6, this.lineHeight + 2);
			graphics.drawRect(x + 4, y + 3 + rowHeight * this.shopCursor, width - 6 - 2, this.lineHeight);
			// A purchase sets counter to 20, so the bought notice shows for 20 frames, and
			// handleMainInput blocks another purchase until it runs out.
			this.counter -= 1;
			if (this.counter > 0) {
				String str = "已经购买";
				int textWidth = this.font.stringWidth(str);
				byte textHeight = this.lineHeight;
				int popupX = (240 - textWidth >> 1);
				int popupY = (320 - textHeight >> 1);
				graphics.setColor(10040115);
				graphics.fillRect(popupX - 2, popupY - 2, textWidth + 5, textHeight + 5);
				graphics.setColor(268435455);
				graphics.drawRect(popupX - 2, popupY - 2, textWidth + 5, textHeight + 5);
				graphics.drawString(str, popupX, popupY, 20);
			}
		} else {
			// Below 5000 G the list is replaced by a single no-items line.
			graphics.setColor(16777215);
			graphics.drawString("无物品", x + 6, y + 4, 20);

		}

		if (this.slideOffset == 0) {
			drawTypedText(graphics, this.messages[this.messageIndex], 16777215, 6, this.contentTop + 21);
		}

		graphics.setColor(10040115);

		graphics.drawString("返回", 240 - this.font.stringWidth("返回") - 2, 320 - this.lineHeight - 3, 20);
	}

	private void drawMenuScreen(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, (240 - this.backgroundImage.getWidth() >> 1), (320 - this.backgroundImage.getHeight() >> 1), 20);

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(10040115);

		graphics.drawString("菜单", 2, 320 - this.lineHeight - 3, 20);

		// subScreen picks the home panel: 0 is the status view with buttons, 1 stats, 2 talk and 3
		// shop. updateHome swaps it halfway through a slide.
		switch (this.subScreen) {
		case 0:
			drawStatusPanel(graphics);

			break;
		case 1:
			drawStatsPanel(graphics);

			break;
		case 2:
			drawTalkPanel(graphics);

			break;
		case 3:
			drawShopPanel(graphics);

			break;
		default:
			break;
		}
	}

	/***************************************************************
	 * 封面与主菜单
	 **************************************************************/
	private void drawCover(Graphics graphics) {
		int x = 0;
		int y = 122;
		int gap = 0;
		graphics.drawImage(this.coverImage, 0 + (240 - this.coverImage.getWidth() >> 1), 0 + (320 - this.coverImage.getHeight() >> 1), 20);
		// Only the image for the highlighted entry is drawn, at that entry's row below y 122.
		for (int i = this.menuImages.length - 1; i >= 0; i--) {
			if (this.mainIndex == i) {
				graphics.drawImage(this.menuImages[i], x, y + i * (this.menuImages[i].getHeight() + gap), 20);
			}
		}
	}

	/***************************************************************
	 * 日历中已安排的行程图标
	 **************************************************************/
	private void drawScheduleIcons(Graphics graphics) {
		int icon = 0;

		// Empty days do not advance the column, so icons line up with dates only while the filled
		// days run unbroken from day 1. scheduleActivity and the forced rest week keep it that
		// way.
		int column = this.weekday;
		int row = 0;
		int gridX = 5;
		// gridY 31 must equal the grid top that buildPlanBackground computes.
		int gridY = 31;
		int cellWidth = 32;
		int cellHeight = 25;
		for (int day = 1; day < this.schedule.length; day++) {
			if (this.schedule[day] == 0) {
				continue;
			}
			// Kind 1 maps through courseIcons, 2 through jobIcons and 3 through restIcons; for 302
			// that gives icon 23.
			switch (this.schedule[day] / 100) {
			case 1:
				icon = this.courseIcons[(this.schedule[day] % 100)];

				break;
			case 2:
				icon = this.jobIcons[(this.schedule[day] % 100)];

				break;
			case 3:
				icon = this.restIcons[(this.schedule[day] % 100)];

				break;
			default:
				break;
			}

			graphics.setClip(0, 0, 240, 320);

			graphics.setClip(gridX + column * (cellWidth + 1), gridY + row * (cellHeight + 1), cellWidth, cellHeight);

			// Each icon is the 32×25 cell at column icon%6, row icon/6 of planIconImage.
			graphics.drawImage(this.planIconImage, gridX + column * (cellWidth + 1) - icon % 6 * cellWidth, gridY + row * (cellHeight + 1) -
					icon / 6 * cellHeight, 20);

			column++;
			if (column % 7 == 0) {
				column = 0;
				row++;
			}

		}

	}

	/***************************************************************
	 * 主行程
	 **************************************************************/
	private void drawPlanScreen(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, (240 - this.backgroundImage.getWidth() >> 1), (320 - this.backgroundImage.getHeight() >> 1), 20);

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(10040115);

		graphics.drawString("菜单", 2, 320 - this.lineHeight - 3, 20);
		graphics.drawString("返回",
				240 - this.font.stringWidth("返回") - 2, 320 - this.lineHeight - 3, 20);

		drawScheduleIcons(graphics);
		int labelWidth = 24;

		int labelHeight = 13;

		// planSubMode picks the lower area: tabs, course grid, job grid, rest pair or the confirm
		// step.
		switch (this.planSubMode) {
		case 0: {
			int gap = 20;
			int x = 240 - labelWidth * 3 - gap * 2 >> 1;
			int y = (320 - this.contentTop - (this.lineHeight + 3) - labelHeight >> 1) + this.contentTop;
			for (int tab = 2; tab >= 0; tab--) {
				// The tab labels are planWord icons 22–24.
				drawIcon(graphics, x + (labelWidth + gap) * tab, y, this.planCursor == tab ? 16046883 : 16777215, (byte) (22 + tab));
			}

			break;
		}
		case 1: {
			int gap = 20;
			int rowGap = 8;
			int x = 240 - labelWidth * 3 - gap * 2 >> 1;
			int y = (320 - this.contentTop - (this.lineHeight + 3) - (labelHeight * 2 + rowGap) >> 1) + this.contentTop;
			for (int course = 5; course >= 0; course--) {
				// Courses form a 3×2 grid, so cursor index c is column c % 3 and row c / 3.
				drawIcon(graphics, x + (labelWidth + gap) * (course % 3), y + (labelHeight + rowGap) * (course / 3),
						this.courseCursor == course ? 14618640 : 16777215, (byte) course);
			}

			break;
		}
		case 2: {
			int gap = 8;
			int rowGap = 5;
			int x = 240 - labelWidth * 5 - 4 * gap >> 1;
			int y = (320 - this.contentTop - (this.lineHeight + 3) - (labelHeight * 3 + rowGap * 2) >> 1) + this.contentTop;
			for (int job = 13; job >= 0; job--) {
				// A locked job leaves a gap in the 5-column grid; the grid is not closed up.
				if (!this.jobAvailable[job])
					continue;
				drawIcon(graphics, x + (labelWidth + gap) * (job % 5), y + (labelHeight + rowGap) * (job / 5),
						this.jobCursor == job ? 14618640 : 16777215, (byte) (6 + job));
			}
			break;
		}
		case 3: {
			int gap = 40;

			int x = 240 - labelWidth * 2 - gap >> 1;
			int y = (320 - this.contentTop - (this.lineHeight + 3) - labelHeight >> 1) + this.contentTop;
			// Only rests 0 and 1 are listed; rest 2 reaches a schedule only through the forced
			// week in startPlanning.
			for (int rest = 1; rest >= 0; rest--) {
				if (!this.restAvailable[rest])
					continue;
				drawIcon(graphics, x + (labelWidth + gap) * rest, y, this.restCursor == rest ? 14618640 : 16777215, (byte) (rest + 20));

			}

			break;
		}
		case 4:
			// The yes/no box shows only while the confirm prompt (message 14) is current. After
			// yes the message changes, and the box goes.
			if (this.messageIndex == 14) {
				int rowHeight = this.lineHeight + 8;
				int width = this.charWidth + 56;
				int height = rowHeight * 2 + 8;
				int boxX = (240 - width >> 1);
				int boxY = (320 - height >> 1);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(10040115);
				graphics.fillRect(boxX, boxY, width, height);
				graphics.setColor(16777215);
				graphics.drawRect(boxX, boxY, width, height);
				graphics.setColor(16777215);
				for (int row = this.yesNoOptions.length - 1; row >= 0; row--) {
					graphics.drawString(this.yesNoOptions[row], (240 - this.font.stringWidth(this.yesNoOptions[row]) >> 1), boxY + 8 +
							rowHeight * row, 20);
				}
				graphics.setColor(7926207);
				graphics.drawRect(boxX + 3, boxY + 4 + rowHeight * this.confirmCursor, width - 6, rowHeight - 2);
				graphics.drawRect(boxX + 4, boxY + 5 + rowHeight * this.confirmCursor, width - 6 - 2, rowHeight - 4);
			}

			drawTypedText(graphics, this.messages[this.messageIndex], 16777215, 6, this.contentTop + 8);
			break;
		default:
			break;
		}
	}

	/***************************************************************
	 * 行程选项图标
	 **************************************************************/
	private void drawIcon(Graphics graphics, int x, int y, int color, byte iconIndex) {
		int width = 24;

		int height = 13;

		graphics.setClip(0, 0, 240, 320);

		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);

		graphics.setClip(x, y, width, height);
		// planWordImage is a sheet of 24×13 labels, 13 per row; icon 19, the last job, is column 6
		// of row 1.
		graphics.drawImage(this.planWordImage, x - iconIndex % 13 * width, y - iconIndex / 13 * height, 20);

	}

	/***************************************************************
	 * 描边：mask 的每一位对应 3x3 偏移中的一个位置
	 **************************************************************/
	private void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int mask) {
		// Walks the 3×3 offsets row by row from (x−1, y−1): bit 0 is the top-left copy, bit 4 the
		// centre and bit 8 the bottom-right.
		int k = x - 1;
		int l = y - 1;
		int m = 1;
		graphics.setColor(color);
		while (true) {
			if ((m & mask) != 0) {
				graphics.drawString(text, k, l, 20);
			}

			k++;
			if (k > x + 1) {
				l++;
				if (l > y + 1)
					break;
				k = x - 1;
			}

			m <<= 1;
		}
	}

	/**
	 * Bits 9–17 of mask choose the shadow offsets and bits 0–8 the main ones. The shadow is drawn
	 * first, so the main text lies on top.
	 */
	private void drawShadowText(Graphics graphics, String text, int x, int y, int shadowColor, int color, int mask) {
		drawOutlinedText(graphics, text, x, y, shadowColor, mask >> 9);
		drawOutlinedText(graphics, text, x, y, color, mask);
	}

	/***************************************************************
	 * 游戏中菜单
	 **************************************************************/
	private void drawPauseMenu(Graphics graphics) {
		int i = this.lineHeight + 8;
		int j = 0;
		int k = 0 + (320 - i * 5 >> 1);
		fillScreen(graphics, 0);

		for (int m = this.mainOptions.length - 1; m >= 0; m--) {
			// The selected option is drawn with a different pair of colours.
			drawShadowText(graphics, this.mainOptions[m], j + (240 - this.font.stringWidth(this.mainOptions[m]) >> 1), k + i * m, this.pauseCursor == m ? 16777215 : 416668, this.pauseCursor == m ? 26265 : 14020346, 253456);
		}

		graphics.setColor(16777215);

		graphics.drawString("确定", 2, 320 - this.lineHeight - 3, 20);

		graphics.drawString("返回",
				240 - this.font.stringWidth("返回") - 2, 320 - this.lineHeight - 3, 20);
		// A save sets counter to 20, and while it stays positive the save notice covers the whole
		// menu.
		this.counter -= 1;
		if (this.counter > 0) {
			fillScreen(graphics, 0);
			graphics.setColor(16777215);
			String str = "保存完毕";
			graphics.drawString(str, 0 + (240 - this.font.stringWidth(str) >> 1), 0 + (320 - this.lineHeight >> 1), 20);

		}
	}

	/***************************************************************
	 * 设置
	 **************************************************************/
	private void drawSettings(Graphics graphics) {
		fillScreen(graphics, 0);

		graphics.setColor(91550);
		String str1 = "设  置";
		graphics.drawString(str1, 0 + (240 - this.font.stringWidth(str1) >> 1), 24, 20);

		int x = 40;

		int y = 60;

		graphics.setColor(91550);

		// Shows the current sound choice between arrows; handleTitleInput applies the value only
		// when it is confirmed.
		graphics.drawString(this.soundOptions[this.soundIndex], x, y, 20);

		int optionWidth = this.font.stringWidth(this.soundOptions[this.soundIndex]);
		graphics.setColor(16777215);
		graphics.drawString("<", x - 16, y, 20);

		graphics.drawString(">", x + optionWidth + 16 - this.font.stringWidth(">"), y, 20);
		graphics.drawString("确定", 2, 320 - this.lineHeight - 3, 20);
	}

	/***************************************************************
	 * 分页文字（帮助、关于）
	 **************************************************************/
	private void drawPagedText(Graphics graphics, String[][] pages, byte page, byte[][] alignments) {
		fillScreen(graphics, 0);

		graphics.setColor(16777215);
		int x = 0;
		int rowHeight = this.lineHeight + 3;
		for (int row = 0; row < pages[page].length; row++) {
			switch (alignments[page][row]) {
			case 0:
				x = (240 - this.font.stringWidth(pages[page][row]) >> 1);
				break;
			case 1:
				x = 24;
				break;
			case 2:
				x = (240 - this.font.stringWidth(pages[page][row]) >> 1) + this.charWidth;
				break;
			case 3:
				x = (240 - this.font.stringWidth(pages[page][(row - 1)]) >> 1);
				break;
			default:
				break;
			}

			// Rows are placed as if each page had ten rows, centred above the soft-key strip, so
			// shorter pages sit above centre.
			int top = (320 - this.lineHeight - 8 - 10 * rowHeight >> 1);
			int y = top + row * rowHeight;
			graphics.drawString(pages[page][row], x, y, 20);
		}
		// The page number and the page key show only when there is more than one page.
		if (pages.length > 1) {
			graphics.drawString(page + 1 + "/" + pages.length, 240 -
					this.font.stringWidth(page + 1 + "/" + pages.length) >> 1, 320 -
					this.lineHeight - 3, 20);

			graphics.drawString("翻页", 2, 320 - this.lineHeight - 3, 20);
		}
		graphics.drawString("返回",
				240 - this.font.stringWidth("返回") - 2, 320 - this.lineHeight - 3, 20);
	}

	/***************************************************************
	 * 进入下个月
	 **************************************************************/
	private void nextMonth() {
		// Moves to day 1 of the next month and rolls December into January of the next year. A
		// birthday on the 1st adds one to age here; its gift is the home scene's birthday talk.
		this.dayCounter = 1;
		// The weekday steps once here because the day runner stops on the month's last day without
		// advancing it.
		this.weekday = ((byte) (this.weekday == 6 ? 0 : this.weekday + 1));
		this.month += 1;
		if (this.month > 12) {
			this.month = 1;
			this.year += 1;
		}
		if ((this.dayCounter == this.birthDate[1]) && (this.month == this.birthDate[0])) {
			this.age += 1;
		}
	}

	/***************************************************************
	 * 过场动画：偶数为遮住画面，奇数为展开画面
	 **************************************************************/
	private void drawTransition(Graphics graphics, byte kind) {
		// Drawn on top of the current screen on each paint; transitionStep grows by one per call.
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		switch (kind) {
		case 0:
			// Kind 0 grows a black square in every 16-pixel cell. The cells are covered once 2 ×
			// step passes 16, so endTransition runs at step 9.
			for (int i = 20; i >= 0; i--)
				for (int j = 15; j >= 0; j--)
					graphics.fillRect(j * 16 + 8 - this.transitionStep, i * 16 + 8 - this.transitionStep, this.transitionStep << 1, this.transitionStep << 1);

			if (this.transitionStep << 1 <= 16)
				break;
			endTransition();

			break;
		case 1:
			// Kind 1 shrinks the squares back and ends when 2 × step reaches 16.
			for (int i = 20; i >= 0; i--)
				for (int j = 15; j >= 0; j--)
					graphics.fillRect(j * 16 + this.transitionStep, i * 16 + this.transitionStep, 16 - (this.transitionStep << 1), 16 - (this.transitionStep << 1));

			if (this.transitionStep << 1 < 16)
				break;
			// A revealing kind ends by unfreezing updates and input.
			this.transitioning = false;
			canUpdate = true;
			needsRedraw = true;
			canInput = true;
			this.transitionStep = 0;

			break;
		case 2:
			// Kinds 2 and 3 close and open two bars from the top and bottom at 8 pixels per step;
			// endTransition runs at step 21, the first step past 160.
			graphics.fillRect(0, 0, 240, this.transitionStep << 3);

			graphics.fillRect(0, 320 - (this.transitionStep << 3), 240, this.transitionStep << 3);

			if (this.transitionStep << 3 <= 160)
				break;
			endTransition();

			break;
		case 3:
			graphics.fillRect(0, 0, 240, 160 - (this.transitionStep << 3));

			graphics.fillRect(0, 160 + (this.transitionStep << 3), 240, 160 -
					(this.transitionStep << 3));

			if (this.transitionStep << 3 < 160)
				break;
			this.transitioning = false;
			canUpdate = true;
			needsRedraw = true;
			canInput = true;
			this.transitionStep = 0;

			break;
		case 4:
			// Kinds 4 and 5 do the same sideways; endTransition runs at step 16, when 128 passes
			// 120.
			graphics.fillRect(0, 0, this.transitionStep << 3, 320);

			graphics.fillRect(240 - (this.transitionStep << 3), 0, this.transitionStep << 3, 320);

			if (this.transitionStep << 3 <= 120)
				break;
			endTransition();

			break;
		case 5:
			graphics.fillRect(0, 0, 120 - (this.transitionStep << 3), 320);

			graphics.fillRect(120 + (this.transitionStep << 3), 0, 120 -
					(this.transitionStep << 3), 320);

			if (this.transitionStep << 3 < 120)
				break;
			this.transitioning = false;
			canUpdate = true;
			needsRedraw = true;
			canInput = true;
			this.transitionStep = 0;

			break;
		case 6: {
			// Kinds 6 and 7 grow and shrink corner blocks by 7.5 × 10 pixels per step; at step 16
			// each block is a full 120×160 quarter.
			int i = 1920 * this.transitionStep >> 8;

			int j = 2560 * this.transitionStep >> 8;

			graphics.fillRect(0, 0, i, j);

			graphics.fillRect(240 - i, 0, i, j);

			graphics.fillRect(0, 320 - j, i, j);

			graphics.fillRect(240 - i, 320 - j, i, j);

			if (this.transitionStep < 16)
				break;
			endTransition();

			break;
		}
		case 7: {
			int k = 1920 * this.transitionStep >> 8;

			int m = 2560 * this.transitionStep >> 8;

			graphics.fillRect(0, 0, 120 - k, 160 - m);

			graphics.fillRect(120 + k, 0, 120 - k, 160 - m);

			graphics.fillRect(0, 160 + m, 120 - k, 160 - m);

			graphics.fillRect(120 + k, 160 + m, 120 - k, 160 - m);

			if (this.transitionStep < 16)
				break;
			this.transitioning = false;
			canUpdate = true;
			needsRedraw = true;
			canInput = true;
			this.transitionStep = 0;

			break;
		}
		case 8:
			// Kinds 8 and 9 slide four 80-pixel bands in from alternating sides at 15 pixels per
			// step, reaching 240 at step 16.
			for (int j = 3; j >= 0; j--) {
				if (j % 2 == 0) {
					graphics.fillRect(0, 0 + j * 80, this.transitionStep * 15, 80);

				} else {
					graphics.fillRect(240 - this.transitionStep * 15, 0 + j * 80, this.transitionStep * 15, 80);

				}
			}

			if (this.transitionStep < 16)
				break;
			endTransition();

			break;
		case 9:
			for (int j = 3; j >= 0; j--) {
				if (j % 2 == 0) {
					graphics.fillRect(0, 0 + j * 80, 240 - this.transitionStep * 15, 80);

				} else {
					graphics.fillRect(0 + this.transitionStep * 15, 0 + j * 80, 240 -
							this.transitionStep * 15, 80);

				}
			}

			if (this.transitionStep < 16)
				break;
			this.transitioning = false;
			canUpdate = true;
			needsRedraw = true;
			canInput = true;
			this.transitionStep = 0;
			break;
		default:
			break;
		}

		// The increment also runs after endTransition or a finished reveal has set the step to 0,
		// so the phase that follows begins at step 1.
		this.transitionStep += 1;
	}

	/***************************************************************
	 * 根据生日计算星座
	 **************************************************************/
	private byte zodiacOf(byte birthMonth, byte birthDay) {
		// 每个星座的起始月份与日期
		byte[] starts = { 3, 21, 4, 20, 5, 21, 6, 22, 7, 23, 8, 23, 9, 23, 10, 24, 11, 22,
				12, 22, 1, 20, 2, 19 };
		// b stays 0 only if no start month matches, and every month 1–12 appears in starts.
		byte b = 0;

		// Finds the sign whose start month is birthMonth. Before that sign's start day the
		// previous sign applies, wrapping from index 0 to 11, so March 25 gives 0 and March 10
		// gives 11.
		for (int i = (starts.length - 1 >> 1); i >= 0; i--)
			if (birthMonth == starts[(i << 1)]) {
				if (birthDay >= starts[((i << 1) + 1)]) {
					b = (byte) i;
				} else {
					b = (byte) (i == 0 ? starts.length - 1 >> 1 : i - 1);
				}

				break;
			}

		return b;
	}

	/***************************************************************
	 * 找出属性满足要求的最高结局
	 **************************************************************/
	private byte rankEnding() {
		// Rows are tried from the highest. The first row whose twelve columns all pass returns row
		// + 1, giving 2–12, or 1 when none passes; row 0 is never tested. With only stat 2 ≥ 200
		// and stat 7 ≥ 400 (display scale) met, row 1 passes and 2 is returned.
		for (int row = this.endingRequirements.length - 1; row >= 1; row--) {
			for (int column = 0; column < this.endingRequirements[row].length; column++) {
				// Requirements are in display units, so the stored stat is divided by 100; columns
				// 12 and 13 (fatigue and money) are not tested.
				if (!meetsRequirement(this.endingRequirements[row][column], this.stats.data[column] / 100))
					break;
				if (column == this.endingRequirements[row].length - 1)
					return (byte) (row + 1);
			}
		}

		return 1;
	}

	private int randomRange(int min, int max) {
		// The unsigned shift makes the value non-negative, so the result lies in [min, max);
		// randomRange(0, 5) gives 0–4.
		return (this.random.nextInt() >>> 1) % (max - min) + min;
	}

	/**
	 * newGame true starts a fresh game from the birthday and zodiac. newGame false restores from
	 * saveBuffer, which loadSettings must already have filled. The arrays are allocated first
	 * because loadGame writes into them.
	 */
	private void initGame() {
		this.stats = new IntArrayHolder();

		// 14 values. Indices 0..11 are abilities kept at ×100 scale (500 shows as 5), 12 is
		// fatigue at the same scale, and 13 is money in whole G. startPlanning compares fatigue
		// against index 0.
		this.stats.data = new int[14];

		this.courseWeeks = new byte[6];

		this.courseLevels = new byte[6];

		this.courseCounts = new short[6];

		this.jobWeeks = new byte[14];
		this.jobAvailable = new boolean[14];
		// Job slots 0..3 are open from the start. The others open through isJobUnlocked or after a
		// vacation week.
		for (int i = 0; i < 4; i++) {
			this.jobAvailable[i] = true;
		}
		this.restAvailable = new boolean[3];
		for (int i = 0; i < 2; i++) {
			this.restAvailable[i] = true;
		}
		if (this.newGame) {
			// A new game starts at age 10 in year 1440, on the birthday itself and on weekday 1.
			this.age = 10;
			this.year = (short) (this.baseYear + this.age);

			this.month = this.birthDate[0];
			this.dayCounter = this.birthDate[1];
			this.weekday = 1;
			this.dayTicks = 0;

			// Stats come from the zodiac row scaled by 100. Money (13) starts at 3000 G, and
			// fatigue starts at 0 because column 12 of every zodiac row is 0. For zodiac 9, stat 0
			// starts at 5600.
			for (int i = this.stats.data.length - 1; i >= 0; i--)
				this.stats.data[i] = (i == 13 ? 3000 : this.zodiacStats[this.zodiacIndex][i] * 100);
		} else {

			// loadGame overwrites the date, birthday, age, stats, courses and jobs from
			// saveBuffer.
			loadGame();
		}
		// Both paths start the game at home.
		sceneKind = 0;
		resetScene();
	}

	/***************************************************************
	 * 准备当天的行程
	 **************************************************************/
	private void startActivity() {
		// Sets up the current day's activity: its picture, affectedStats for the stats it changes
		// (listed on the day screen), the intro message, and activityIndex into activityNames
		// (courses 0..5, jobs 6..19, rests 20..22).
		this.runPhase = 0;

		this.affectedStats = new byte[13];

		// i is the index within the activity kind; schedule[dayCounter] must already hold an
		// entry, which is true once the confirm step has run.
		int i = this.schedule[this.dayCounter] % 100;
		switch (this.schedule[this.dayCounter] / 100) {
		case 1:
			this.actorKind = this.courseActors[i];
			for (int k = this.affectedStats.length - 1; k >= 0; k--) {
				// Course tiles come from the level-3 row whatever the current level. affectedStats
				// has 13 slots, so the money column is never listed.
				if (this.courseEffects[i][3][k] == 0)
					continue;
				this.affectedStats[k] = 1;
			}
			this.messageIndex = 26;
			this.activityIndex = (byte) i;

			break;
		case 2:
			this.actorKind = this.jobActors[i];

			for (int k = this.affectedStats.length - 1; k >= 0; k--) {
				if (this.jobEffects[i][k] == 0)
					continue;
				this.affectedStats[k] = 1;
			}
			this.messageIndex = 27;
			this.activityIndex = (byte) (i + 6);

			break;
		case 3:
			this.actorKind = this.restActors[i];
			// A rest lists only fatigue.
			this.affectedStats[12] = 1;

			this.messageIndex = 28;
			this.activityIndex = (byte) (i + 20);

			break;
		default:
			break;
		}

		// The actor picture is reloaded for each week, since handleRunInput calls this at the
		// start of every new week.
		this.actorImage = loadImage("/actor" + this.actorKind + ".png");
		this.activityRunning = false;
		this.activityDone = false;
		// Restarts the 20-frame wait before the activity begins.
		this.timer = 0;
	}

	/***************************************************************
	 * 进入本月行程安排
	 **************************************************************/
	private void startPlanning() {
		this.planSubMode = 0;
		this.restCursor = 0;
		this.jobCursor = 0;
		this.courseCursor = 0;
		this.planCursor = 0;
		// The day run leaves timer at 30 or more; updatePlan would count that down and start the
		// month unconfirmed.
		this.timer = 0;
		// February has 29 days in years divisible by 4; every other month comes from daysInMonth.
		this.daysInMonthCount = (this.year % 4 == 0) && (this.month == 2) ? (byte) 29 : this.daysInMonth[this.month];
		// One slot more than the number of days, so the day number indexes directly.
		this.schedule = new int[this.daysInMonthCount + 1];
		// Only jobs not yet open are re-checked, so a job unlocked once stays open here.
		for (int i = this.jobAvailable.length - 1; i >= 0; i--) {
			if (this.jobAvailable[i])
				continue;
			this.jobAvailable[i] = isJobUnlocked(i);
		}

		// 疲劳超过体力时强制疗养一周
		if (this.stats.data[12] > this.stats.data[0]) {
			// The first week is filled with 302, the third rest, before the player chooses, and
			// scheduleActivity then fills from day 8.
			for (int i = 1; i <= 7; i++) {
				this.schedule[i] = 302;
			}
		}
		// Below 800 G the first rest cannot be chosen; it opens again once money is back.
		this.restAvailable[0] = this.stats.data[13] >= 800;
	}

	private void loadSettings() {
		saveBuffer = RecordStoreUtil.loadRecord();

		// A missing record, or one of another size, is replaced with a zeroed 256-byte record,
		// which means sound on and no save.
		if ((saveBuffer == null) || (saveBuffer.length != 256)) {
			saveBuffer = new byte[256];
			for (int i = saveBuffer.length - 1; i >= 0; i--) {
				saveBuffer[i] = 0;
			}

			saveBuffer[0] = 0;
			saveBuffer[2] = 0;

			RecordStoreUtil.saveRecord(saveBuffer);
		}

		// Any nonzero value in byte 0 means sound off.
		this.soundIndex = (byte) (saveBuffer[0] == 0 ? 0 : 1);
		this.musicOn = (this.soundIndex == 0);
		this.hasSave = (saveBuffer[2] != 0);
	}

	/***************************************************************
	 * 正数表示至少，负数表示低于其绝对值，0 表示无要求
	 **************************************************************/
	private boolean meetsRequirement(int required, int value) {
		// Examples: required 200 passes for 250; required −50 passes for 40 and fails for 50;
		// required −1 passes only for 0 at display scale.
		if (required == 0)
			return true;
		if (required > 0)
			return value >= required;

		return value < Math.abs(required);
	}

	/**
	 * Thresholds use weeks ended on a job (jobWeeks) or a course (courseWeeks), and abilities
	 * at ×100 scale, where 10000 shows as 100. Slots 7 and 8 are not handled here; applyActivity
	 * sets them.
	 */
	private boolean isJobUnlocked(int job) {
		boolean bool = false;
		switch (job) {
		case 4:
			// Job 4 needs five ended weeks of job 1.
			bool = this.jobWeeks[1] >= 5;

			break;
		case 5:
			bool = this.courseWeeks[3] >= 5;

			break;
		case 6:
			bool = this.courseWeeks[1] >= 5;

			break;
		case 9:
			// Job 9 needs stat 2 at 100 or more on the display scale.
			bool = this.stats.data[2] >= 10000;

			break;
		case 10:
			bool = this.courseWeeks[0] >= 5;

			break;
		case 11:
		case 13:
			// Jobs 11 and 13 share one rule: stats 2 and 5 both at 150 or more.
			bool = (this.stats.data[2] >= 15000) && (this.stats.data[5] >= 15000);

			break;
		case 12:
			bool = this.stats.data[2] >= 15000;

			break;
		default:
			break;
		}

		return bool;
	}

	public final void keyPressed(int code) {
		this.keyHeld = true;
		this.keyCode = code;
		// Digit keys 2, 8, 4, 6 and 5 are folded into the codes the handlers test for up, down,
		// left, right and select, so either key works.
		if (code == 50) {
			keyCode = -1;
		}
		if (code == 56) {
			keyCode = -2;
		}
		if (code == 52) {
			keyCode = -3;
		}
		if (code == 54) {
			keyCode = -4;
		}
		if (code == 53) {
			keyCode = -5;
		}

		// While a transition or a slide blocks input, the press is still stored in keyCode, but
		// keyHeld stays false, so the loop does not handle it.
		if (!canInput) {
			this.keyHeld = false;
		}

	}

	public final void keyReleased(int code) {
		this.keyHeld = false;
		// Storing the raw code of the released key replaces any mapped direction, and clearing
		// keyHeld stops the loop from acting on it.
		this.keyCode = code;
	}

	/**
	 * Layout from offset 30, read back in the same order by loadGame: 30 year (int), 34 month, 35
	 * day, 36 weekday, 37–38 birthday, 39 age, 40–95 the 14 stats as ints, 96–131 six courses as
	 * (weeks, level, days int), 132–159 fourteen jobs as (weeks, unlocked). Any change here must be
	 * made in loadGame too. The month's schedule is not stored.
	 */
	private void saveGame() {
		this.hasSave = true;
		// Byte 2 marks that a save exists; loadSettings reads it into hasSave at start-up.
		saveBuffer[2] = 1;

		int i = 30;
		RecordStoreUtil.writeInt(saveBuffer, i, this.year);

		i += 4;

		saveBuffer[i] = this.month;
		saveBuffer[(++i)] = this.dayCounter;
		saveBuffer[(++i)] = this.weekday;
		saveBuffer[(++i)] = this.birthDate[0];
		saveBuffer[(++i)] = this.birthDate[1];
		saveBuffer[(++i)] = this.age;

		i++;

		// Stats occupy 14 four-byte slots from offset 40. They are written from the last index
		// down, but each lands at its fixed offset.
		for (int j = this.stats.data.length - 1; j >= 0; j--) {
			RecordStoreUtil.writeInt(saveBuffer, i + j * 4, this.stats.data[j]);
		}
		i += this.stats.data.length * 4;

		for (int j = 0; j < 6; j++) {
			saveBuffer[i] = this.courseWeeks[j];
			i++;
			saveBuffer[i] = this.courseLevels[j];
			i++;

			RecordStoreUtil.writeInt(saveBuffer, i, this.courseCounts[j]);
			i += 4;
		}

		for (int j = 0; j < 14; j++) {
			saveBuffer[i] = this.jobWeeks[j];
			i++;
			saveBuffer[i] = ((byte) (this.jobAvailable[j] ? 1 : 0));
			i++;
		}

		// The whole buffer is written, including the sound setting in byte 0.
		RecordStoreUtil.saveRecord(saveBuffer);
	}

	/**
	 * Assumes initGame has allocated the arrays. Course days are stored as ints and narrowed to short.
	 */
	private void loadGame() {
		int i = 30;
		this.year = ((short) RecordStoreUtil.readInt(saveBuffer, i));

		i += 4;

		this.month = saveBuffer[i];
		this.dayCounter = saveBuffer[(++i)];
		this.weekday = saveBuffer[(++i)];
		this.birthDate[0] = saveBuffer[(++i)];
		this.birthDate[1] = saveBuffer[(++i)];
		this.age = saveBuffer[(++i)];

		i++;

		// Stats are read in ascending order from offset 40, matching the fixed offsets saveGame
		// used.
		for (int j = 0; j < this.stats.data.length; j++) {
			this.stats.data[j] = RecordStoreUtil.readInt(saveBuffer, i);

			i += 4;
		}

		for (int j = 0; j < 6; j++) {
			this.courseWeeks[j] = saveBuffer[i];
			i++;
			this.courseLevels[j] = saveBuffer[i];
			i++;

			this.courseCounts[j] = (short) RecordStoreUtil.readInt(saveBuffer, i);

			i += 4;
		}

		for (int j = 0; j < 14; j++) {
			this.jobWeeks[j] = saveBuffer[i];
			i++;
			this.jobAvailable[j] = (saveBuffer[i] != 0);
			i++;
		}
	}

	private void unloadGame() {
		// Drops all game data and in-game images and closes the player, leaving only title-screen
		// state; step 2 of screen 20 runs this before the title images load.
		this.stats = null;

		this.schedule = null;

		this.affectedStats = null;

		this.jobWeeks = null;

		this.courseLevels = null;

		this.courseWeeks = null;

		this.courseCounts = null;

		this.restAvailable = null;

		this.jobAvailable = null;

		if (this.player != null) {
			this.player.close();
			this.player = null;
		}

		this.infoImage = null;

		this.numberImage = null;

		this.backgroundImage = null;

		this.planWordImage = null;

		this.planIconImage = null;

		this.extraWordImage = null;

		this.mainWordImage = null;

		this.actorImage = null;

		System.gc();
	}

	public final void paint(Graphics graphics) {
		// The transition is drawn after the screen, so it covers it.
		if (needsRedraw) {
			drawCurrentScreen(graphics);
		}
		if (this.transitioning)
			drawTransition(graphics, this.transitionKind);
	}

	/**
	 * Font metrics are measured on every paint. buildRunBackground, buildGameBackground,
	 * buildPlanBackground, wrapText and drawTypedText all depend on an earlier paint having set
	 * them; both are zero before the first paint.
	 */
	private void drawCurrentScreen(Graphics graphics) {
		graphics.setFont(this.font);
		this.charWidth = ((byte) this.font.stringWidth("字"));
		this.lineHeight = ((byte) this.font.getHeight());

		// Screen states: 0 logo, 1 start-up loading, 3 title screens by subMode, 4 game loading, 5
		// play by sceneKind, 6 pause menu, 7 birthday entry, 8 load prompt, 9 story, 10 run pause,
		// 11 ending and 20 unloading; 12 and 13 draw nothing.
		switch (this.screenState) {
		case 0:
			fillScreen(graphics, 16777215);
			// The logo shows for the first 17 frames of the 51-frame splash, then the second
			// splash image takes over.
			if (this.counter <= 17) {
				graphics.drawImage(this.logoImage, 0 + (240 - this.logoImage.getWidth() >> 1), 0 + (320 - this.logoImage.getHeight() >> 1), 20);
				break;
			}

			graphics.drawImage(this.splashImage, 0 + (240 - this.splashImage.getWidth() >> 1), 0 + (320 - this.splashImage.getHeight() >> 1), 20);

			break;
		case 1:
			drawLoading(graphics);

			break;
		case 3:
			switch (this.subMode) {
			case 1:
				drawSettings(graphics);

				break;
			case 2:
				drawPagedText(graphics, this.helpPages, this.pageIndex, this.helpAlign);

				break;
			case 3:
				drawPagedText(graphics, this.infoPages, this.pageIndex, this.infoAlign);

				break;
			case 9:
				drawCover(graphics);

				break;
			default:
				break;
			}

			break;
		case 4:
			drawLoading(graphics);

			break;
		case 5:
			switch (this.sceneKind) {
			case 0:
				// Each scene frees the other scenes' images before building its own, and a null
				// image is the "needs loading" flag. Clearing actorImage here makes the next day
				// scene call startActivity again.
				if (this.mainWordImage == null) {
					this.schedule = null;

					this.affectedStats = null;

					this.planIconImage = null;

					this.planWordImage = null;

					this.extraWordImage = null;
					this.actorImage = null;

					loadGameImages();
				}

				drawMenuScreen(graphics);

				break;
			case 1:
				// Entering the planner frees the home images, and the plan images are built from
				// the schedule that startPlanning made.
				if (this.planIconImage == null) {
					this.extraWordImage = null;

					this.mainWordImage = null;

					loadPlanImages();
				}

				drawPlanScreen(graphics);

				break;
			case 2:
				// startActivity runs here, on the first paint of the run scene, because a null
				// actorImage marks a run scene that is not yet set up.
				if (this.actorImage == null) {
					this.planIconImage = null;

					this.planWordImage = null;

					startActivity();

					loadRunImages();
				}

				drawRunScreen(graphics);

				break;
			default:
				break;
			}

			break;

		case 6:
			drawPauseMenu(graphics);

			break;
		case 7:
			drawBirthdayInput(graphics);

			break;
		case 8:
			drawLoadPrompt(graphics);

			break;
		case 9:
			drawScroll(graphics, this.storyLines);

			break;
		case 10:
			fillScreen(graphics, 0);
			graphics.setColor(16777215);
			String str = "暂停";
			graphics.drawString(str, 0 + (240 - this.font.stringWidth(str) >> 1), 0 + (320 - this.lineHeight >> 1), 20);

			graphics.drawString("返回", 240 - this.font.stringWidth("返回") - 2, 320 - this.lineHeight - 3, 20);
			break;
		case 11:
			// An actorImage left over from the run scene marks the ending as not yet prepared.
			// Preparing it closes the music, picks the ending, loads its text and clears
			// actorImage, so this block runs once.
			if (this.actorImage != null) {
				if (this.player != null) {
					this.player.close();
					this.player = null;
				}
				chooseEnding();
				loadFinalText(this.endingIndex);
				this.actorImage = null;
			}

			drawScroll(graphics, this.endingLines);

			break;
		case 20:
			drawLoading(graphics);

			break;
		default:
			break;
		}
	}

	public final void run() {

		// Any exception ends the loop, and the thread returns without a report.
		try {
			// Each frame updates, handles a held key if no delay remains, repaints synchronously,
			// and then sleeps to fill 60 ms.
			while (!quit) {
				this.frameStartTime = 0L;
				this.frameElapsed = 0L;
				this.frameStartTime = System.currentTimeMillis();
				if (canUpdate) {
					updateState();
				}
				// After a handled key, inputDelay is 5 and drops to 4 in the same frame, so a held
				// key repeats every fifth frame.
				if ((this.keyHeld) && (this.inputDelay == 0)) {
					handleKeys();
				}
				if (this.inputDelay > 0) {
					this.inputDelay = ((byte) (this.inputDelay - 1));
				}

				repaint();
				serviceRepaints();

				this.frameElapsed = (System.currentTimeMillis() - this.frameStartTime);
				if (this.frameElapsed < 60L)
					Thread.sleep(60L - this.frameElapsed);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Blocks updates and input and starts a random covering kind. A call made while a transition
	 * is running is ignored, target included. nextState is the screen to show.
	 */
	private void startTransition(byte target) {
		if (this.transitioning)
			return;
		canUpdate = false;
		canInput = false;
		this.transitioning = true;
		// Even kinds 0, 2, 4, 6 and 8 cover the screen. endTransition later picks an odd kind to
		// reveal it, not necessarily the matching one.
		this.transitionKind = ((byte) (randomRange(0, 5) * 2));

		this.nextState = target;
	}

	/**
	 * nextSubState becomes subMode for screen 3 or sceneKind for screen 5.
	 */
	private void startTransition(byte target, byte subTarget) {
		if (this.transitioning)
			return;
		canUpdate = false;
		canInput = false;
		this.transitioning = true;
		this.transitionKind = ((byte) (randomRange(0, 5) * 2));

		this.nextState = target;
		this.nextSubState = subTarget;
	}

	/***************************************************************
	 * 切换到目标画面并开始展开动画
	 **************************************************************/
	private void endTransition() {
		// Called from drawTransition once the screen is covered.
		this.transitionKind = (byte) (randomRange(0, 5) * 2 + 1);
		this.transitionStep = 0;
		// counter restarts at 0 for the new screen.
		this.counter = 0;
		this.screenState = this.nextState;
		switch (this.nextState) {
		case 3:
			this.subMode = this.nextSubState;
			break;
		case 5:
			this.sceneKind = this.nextSubState;
			// Text typed in the new scene starts from its first character.
			this.textCharCount = 0;
			break;
		default:
			break;
		}
	}

	/***************************************************************
	 * 按键分发
	 **************************************************************/
	private void handleKeys() {
		// Screens 0, 1, 4, 12, 13 and 20 ignore keys, and every handled screen sets a 5-frame
		// delay. Handlers set keyCode to 99 after soft-key actions so holding the key does not
		// repeat them, while arrow keys repeat every fifth frame.
		switch (this.screenState) {
		case 3:
			handleTitleInput();
			this.inputDelay = 5;
			break;
		case 5:
			switch (this.sceneKind) {
			case 0:
				handleMainInput();
				break;
			case 1:
				handlePlanInput();
				break;
			case 2:
				handleRunInput();
				break;
			default:
				break;
			}
			this.inputDelay = 5;
			break;
		case 6:
			handlePauseMenuInput();
			this.inputDelay = 5;
			break;
		case 7:
			updateBirthdate();
			this.inputDelay = 5;
			break;
		case 8:
			updateLoadPrompt();
			this.inputDelay = 5;
			break;
		case 9:
			updateStory();
			this.inputDelay = 5;
			break;
		case 10:
			updatePause();
			this.inputDelay = 5;
			break;
		case 11:
			updateEnding();
			this.inputDelay = 5;
			break;
		default:
			break;
		}
	}

	/***************************************************************
	 * 根据当天行程选择提示文字
	 **************************************************************/
	private void updateActivityMessage() {
		// While the activity runs, weekday 0 picks the Sunday line (19 or 22) and other days pick
		// one of two lines at random: 17/18 for courses, 20/21 for jobs. Rest 2 shows 25. When the
		// week is done, the line is 29, 30 or 31.
		switch (this.schedule[this.dayCounter] / 100) {
		case 1:
			if (this.activityRunning) {
				this.messageIndex = ((byte) (this.weekday == 0 ? 19 : (this.random.nextInt() >>> 1) % 2 + 17));

			}

			if (this.activityDone)
				this.messageIndex = 29;
			break;
		case 2:
			if (this.activityRunning) {
				this.messageIndex = ((byte) (this.weekday == 0 ? 22 : (this.random.nextInt() >>> 1) % 2 + 20));

			}

			if (this.activityDone)
				this.messageIndex = 30;
			break;
		case 3:
			if (this.activityRunning) {
				if (this.schedule[this.dayCounter] % 100 == 2) {
					this.messageIndex = 25;
				} else {
					this.messageIndex = ((byte) ((this.random.nextInt() >>> 1) % 2 + 23));

				}

			}

			if (this.activityDone) {
				this.messageIndex = 31;
			}
			break;
		default:
			break;
		}

		this.textCharCount = 0;
	}

	/**
	 * Starts the slide-out. updateHome switches subScreen to pendingPanel once the old panel is
	 * off screen and re-enables input once the new one is in.
	 */
	private void openPanel(byte pendingPanel) {
		this.pendingPanel = pendingPanel;
		this.panelSlidingOut = true;
		this.panelSlidingIn = false;
		this.textCharCount = 0;
		canInput = false;
	}

	/***************************************************************
	 * 把选中的行程填入接下来最多七个空白日子
	 **************************************************************/
	private void scheduleActivity(byte activity) {
		// With days 1–7 taken by the forced rest and course 2 chosen, days 8–14 get 102.
		byte added = 0;

		for (int i = 1; i < this.schedule.length; i++) {
			if (this.schedule[i] != 0)
				continue;
			// planSubMode is 1, 2 or 3 here, which is exactly the kind digit of the entry.
			this.schedule[i] = (this.planSubMode * 100 + activity);

			// Filling the last day moves the planner to the confirm step with message 14.
			if (i == this.schedule.length - 1) {
				this.planSubMode = 4;
				this.confirmCursor = 0;
				this.textCharCount = 0;
				this.messageIndex = 14;
			}
			if (++added == 7)
				break;
		}
	}

	/***************************************************************
	 * 对话效果
	 **************************************************************/
	private void applyDialog() {
		// Allowed once per home visit (talked). Abilities change at ×100 scale and money in G.
		// The birthday option has its full effect only on the birthday date.
		switch (this.talkCursor) {
		case 0:
			this.stats.data[7] += 100;
			this.messageIndex = 2;
			break;
		case 1:
			this.stats.data[7] += 200;
			this.messageIndex = 3;
			break;
		case 2:
			// A stern talk adds 5 to stat 4 and 10 to fatigue, at display scale.
			this.stats.data[4] += 500;
			this.stats.data[12] += 1000;
			this.messageIndex = 4;
			break;
		case 3:
			// Pocket money lowers fatigue by 20 and costs 20 G.
			this.stats.data[12] -= 2000;
			this.stats.data[13] -= 20;
			this.messageIndex = 5;
			break;
		case 4:
			if (this.month == this.birthDate[0] && this.dayCounter == this.birthDate[1]) {
				this.messageIndex = 6;
				this.stats.data[6] += 500;
				this.stats.data[12] -= 1000;
				this.stats.data[13] -= 100;
				break;
			}
			// Off the birthday, it adds 0.5 to stat 6 and takes 1 from stat 7.
			this.messageIndex = 7;
			this.stats.data[6] += 50;
			this.stats.data[7] -= 100;
			break;
		default:
			break;
		}
		this.textCharCount = 0;
	}

	/***************************************************************
	 * 决定结局
	 **************************************************************/
	private void chooseEnding() {
		this.endingIndex = 1;
		byte rank = rankEnding();
		// Ranks 1, 2, 8, 10 and 12 are used as they are. The others need an extra condition on raw
		// stats, course levels or job weeks, and fall back to ending 1 when it fails.
		switch (rank) {
		case 1:
		case 2:
		case 8:
		case 10:
		case 12:
			this.endingIndex = rank;
			break;
		case 3:
			// Compares stored values directly, so both sides are at ×100 scale.
			if (this.stats.data[4] > this.stats.data[2] && this.jobWeeks[9] >= 3) {
				this.endingIndex = 3;
			}
			break;
		case 4:
			if (this.courseLevels[4] >= 2) {
				this.endingIndex = 4;
			}
			break;
		case 5:
			if (this.stats.data[2] < this.stats.data[3] && this.stats.data[6] < this.stats.data[3]) {
				this.endingIndex = 5;
			}
			break;
		case 6:
			if (this.stats.data[2] > this.stats.data[3]) {
				this.endingIndex = 6;
			}
			break;
		case 7:
			if (this.jobWeeks[3] >= 3) {
				this.endingIndex = 7;
			}
			break;
		case 9:
			if (this.jobWeeks[3] >= 5) {
				this.endingIndex = 9;
			}
			break;
		case 11:
			if (this.jobWeeks[12] == 0) {
				this.endingIndex = 11;
			}
			break;
		default:
			break;
		}
	}

	/***************************************************************
	 * 购买道具
	 **************************************************************/
	private void buyItem() {
		switch (this.shopCursor) {
		case 0:
			this.stats.data[6] += 500;
			break;
		case 1:
			this.stats.data[2] += 500;
			break;
		case 2:
			this.stats.data[1] += 500;
			break;
		case 3:
			this.stats.data[12] -= 5000;
			break;
		case 4:
			// The last item lowers fatigue by 110 at display scale.
			this.stats.data[12] -= 11000;
			break;
		default:
			break;
		}
		// The price is charged after the effect; an itemPrices entry of 100 costs 1000 G.
		this.stats.data[13] -= this.itemPrices[this.shopCursor] * 10;
	}

	/***************************************************************
	 * 结算当天行程的属性变化
	 **************************************************************/
	private void applyActivity() {
		// weekEnd is true on days 7, 14, 21 and 28 and on the last day. courseWeeks and
		// jobWeeks count such weeks and are capped at 127, the byte limit.
		int kind = this.schedule[this.dayCounter] / 100;
		// Example: entry 205 is job 5, and on day 14 weekEnd is true.
		int index = this.schedule[this.dayCounter] % 100;
		boolean weekEnd = this.dayCounter % 7 == 0 || this.dayCounter == this.daysInMonthCount;
		switch (kind) {
		case 1:
			// Courses take effect only while money is positive. Otherwise the day passes with no
			// stat change and no course progress.
			if (this.stats.data[13] > 0) {
				for (int i = this.stats.data.length - 1; i >= 0; i--) {
					// The row used is the level reached before this day is counted.
					this.stats.data[i] += this.courseEffects[index][this.courseLevels[index]][i];
				}
				this.courseCounts[index]++;
				// The level is the highest threshold reached; for example, 61 days give level 1.
				for (int i = this.levelThresholds.length - 1; i >= 0; i--) {
					if (this.courseCounts[index] >= this.levelThresholds[i]) {
						this.courseLevels[index] = (byte) i;
						break;
					}
				}
				if (weekEnd && this.courseWeeks[index] < 127) {
					this.courseWeeks[index]++;
				}
			}
			break;
		case 2:
			for (int i = this.stats.data.length - 1; i >= 0; i--) {
				// Jobs apply without any money check, including their money column; job 1 earns 8
				// G a day.
				this.stats.data[i] += this.jobEffects[index][i];
			}
			if (weekEnd && this.jobWeeks[index] < 127) {
				this.jobWeeks[index]++;
			}
			break;
		case 3:
			// restEffects[rest] is {fatigue change at ×100 scale, money change}. It applies only
			// if money would stay at 0 or above.
			if (this.stats.data[13] + this.restEffects[index][1] >= 0) {
				this.stats.data[12] += this.restEffects[index][0];
				this.stats.data[13] += this.restEffects[index][1];
			}
			// At the end of a vacation week, job slots 7 and 8 follow courseWeeks[1], so they can
			// close again.
			if (weekEnd && index == 1) {
				this.jobAvailable[7] = this.courseWeeks[1] >= 5;
				this.jobAvailable[8] = this.courseWeeks[1] >= 5;
			}
			break;
		default:
			break;
		}
		// Every stat but money is capped at 99900 (999 shown), and all of them, money included,
		// are floored at 0.
		for (int i = this.stats.data.length - 1; i >= 0; i--) {
			if (i != 13 && this.stats.data[i] > 99900) {
				this.stats.data[i] = 99900;
			}
			if (this.stats.data[i] < 0) {
				this.stats.data[i] = 0;
			}
		}
	}

	private void updateState() {
		switch (this.screenState) {
		case 0:
			// 51 frames of about 60 ms each, roughly three seconds.
			if (++this.counter >= 51) {
				this.screenState = 1;

				this.counter = 0;
			}

			break;
		case 1:
			this.counter += 1;
			switch (this.counter) {
			// Start-up loading runs in steps: the splash images are freed and title images loaded
			// at step 2, settings load at step 9, and the cover appears at step 10.
			case 2:
				this.splashImage = null;
				this.logoImage = null;

				loadMenuImages();

				break;
			case 9:
				loadSettings();

				break;
			case 10:
				this.screenState = 3;

				this.subMode = 9;

				break;
			default:
				break;
			}

			break;
		case 4:
			this.counter += 1;
			switch (this.counter) {
			// Step order matters. initGame (step 4) sets age and loadInfoImages (step 5)
			// provides numberImage, and step 8 needs both when it builds the home background.
			case 2:
				this.coverImage = null;

				this.menuImages = null;
				this.inputImage = null;

				break;
			case 4:
				initGame();

				break;
			case 5:
				loadInfoImages();

				break;
			case 6:
				startMusic("/bmg.mid");

				break;
			case 8:
				loadGameImages();

				break;
			case 10:
				// A loaded game skips the story and goes straight to the home scene.
				if (!this.newGame) {
					this.screenState = 5;
					break;
				}
				this.storyLines = wrapText(this.storyText);
				this.screenState = 9;

				break;
			default:
				break;
			}

			break;
		case 5:
			resumeMusic();
			switch (this.sceneKind) {
			case 0:
				updateHome();

				break;
			case 1:
				updatePlan();

				break;
			case 2:
				updateDay();

				break;
			default:
				break;
			}

			break;
		case 7:
			// Title images are freed on the first frame of birthday entry. The sign is recomputed
			// every frame so it follows the edited date.
			if (this.coverImage != null) {
				this.coverImage = null;

				this.menuImages = null;
			}
			this.zodiacIndex = zodiacOf(this.birthDate[0], this.birthDate[1]);
			break;
		case 9:
			// The story ends on its own once the last row has scrolled past; the right soft key
			// skips it earlier.
			if (this.counter << 1 > 16 * this.storyLines.length + 0 + 320) {
				this.screenState = 5;
			}

			break;
		case 11:
			// Once the ending has scrolled off, the title images reload and the cover appears.
			if (this.counter << 1 > 16 * this.endingLines.length + 0 + 320) {
				loadMenuImages();

				this.screenState = 3;

				this.subMode = 9;
			}

			break;
		case 12:
			// quit ends the run loop after this frame.
			this.quit = true;
			midlet.exitApp();

			break;
		case 20:
			this.counter += 1;
			switch (this.counter) {
			// Returns to the title in steps: unload at 2, drop the ending text at 3, load title
			// images at 6, and show the cover at 10 with the first entry selected.
			case 2:
				unloadGame();

				break;
			case 3:
				this.endingLines = null;

				break;
			case 6:
				loadMenuImages();

				break;
			case 10:
				this.screenState = 3;

				this.subMode = 9;

				this.mainIndex = 0;

				this.counter = 0;

				break;
			default:
				break;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Panel slide: panelSlidingOut counts slideOffset up to 12 (panel gone), swaps in pendingPanel,
	 * then panelSlidingIn counts back down to 0 and re-enables input.
	 */
	private void updateHome() {
		if (this.panelSlidingOut) {
			this.slideOffset = ((byte) (this.slideOffset + 1));
			if (this.slideOffset == 12) {
				this.panelSlidingOut = false;
				this.panelSlidingIn = true;

				this.subScreen = this.pendingPanel;
			}
		}

		if (this.panelSlidingIn) {
			this.slideOffset = ((byte) (this.slideOffset - 1));

			if (this.slideOffset == 0) {
				this.panelSlidingIn = false;

				canInput = true;
			}
		}

		switch (this.subScreen) {
		case 0:
			// 九月一日发放生活费
			if ((!this.allowanceGiven) && (this.month == 9)
					&& (this.dayCounter == 1)) {
				// Given once until resetScene clears allowanceGiven. counter keeps the message up
				// for 30 frames.
				this.allowanceGiven = true;

				this.stats.data[13] += 500;

				this.counter = 30;

				this.messageIndex = 1;

				this.textCharCount = 0;
			}

			break;
		default:
			break;
		}
	}

	private void updatePlan() {
		switch (this.planSubMode) {
		case 4:
			// Confirming sets timer to 50. At 25 the month's 100 G living cost is taken and
			// message 16 is typed, and at 1 the run scene starts.
			this.timer -= 1;
			if (this.timer > 0) {
				switch (this.timer) {
				case 1:
					startTransition((byte) 5, (byte) 2);

					break;
				case 25:
					this.messageIndex = 16;

					this.textCharCount = 0;

					this.stats.data[13] -= 100;

					break;
				default:
					break;
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * In runPhase 0, the day waits 20 frames before the activity starts, then applies one day
	 * every 31 frames. It stops at each week's end (a day that is a multiple of 7) or the month's
	 * end; otherwise it advances day and weekday. On the birthday it switches to runPhase 1
	 * (gift choice) and adds one to age. Once stopped, timer counts frames for the 30-frame wait
	 * in handleRunInput.
	 */
	private void updateDay() {
		switch (this.runPhase) {
		case 0:
			if (this.activityRunning) {
				// Applying on dayTicks above 30 gives one day every 31 frames, about 1.9 s.
				this.dayTicks = ((byte) (this.dayTicks + 1));

				if (this.dayTicks > 30) {
					applyActivity();

					this.dayTicks = 0;

					// A week ends on day 7, 14, 21 or 28 or on the month's last day, and the
					// runner then waits for a key.
					if ((this.dayCounter % 7 == 0)
							|| (this.dayCounter >= this.daysInMonthCount)) {
						this.activityDone = true;

						this.activityRunning = false;

						this.timer = 0;

						updateActivityMessage();
					} else {
						// Otherwise the next day of the same week starts without a key press.
						this.dayCounter = ((byte) (this.dayCounter + 1));
						this.weekday = ((byte) (this.weekday == 6 ? 0 : this.weekday + 1));

						updateActivityMessage();
						if ((this.dayCounter == this.birthDate[1])
								&& (this.month == this.birthDate[0])) {
							this.runPhase = 1;

							this.messageIndex = 32;

							this.textCharCount = 0;

							this.age += 1;
						}
					}
				}
			} else if ((!this.activityDone)
					&& (++this.timer >= 20)) {
				// The 20-frame intro wait: timer counts only while the week has not started.
				this.activityRunning = true;

				updateActivityMessage();
			}

			if (this.activityDone) {
				// After the week ends, timer counts again for the 30-frame wait in handleRunInput.
				this.timer += 1;
			}

			break;
		default:
			break;
		}
	}

	private void updateStory() {
		// The right soft key skips the story.
		if (this.keyCode == -7) {
			this.screenState = 5;

			this.keyCode = 99;
		}
	}

	/***************************************************************
	 * 是否读取存档
	 **************************************************************/
	private void updateLoadPrompt() {
		// The left soft key or select continues the saved game through loading screen 4; the right
		// soft key starts birthday entry for a new game.
		if ((this.keyCode == -6) || (this.keyCode == -5)) {
			this.newGame = false;

			this.screenState = 4;

			this.counter = 0;

			this.keyCode = 99;
		}
		if (this.keyCode == -7) {
			this.newGame = true;

			this.screenState = 7;

			this.zodiacIndex = zodiacOf(this.birthDate[0], this.birthDate[1]);

			this.keyCode = 99;
		}
	}

	private void updateEnding() {
		// The right soft key leaves the ending early and reloads the title images.
		if (this.keyCode == -7) {
			loadMenuImages();

			this.screenState = 3;

			this.subMode = 9;

			this.keyCode = 99;
		}
	}

	private void updateBirthdate() {
		// The left soft key or select accepts the date and starts loading a new game.
		if ((this.keyCode == -6) || (this.keyCode == -5)) {
			this.screenState = 4;

			this.counter = 0;

			this.newGame = true;

			this.keyCode = 99;
		}

		if (this.keyCode == -3) {
			// Left and right switch between the month and day fields, wrapping.
			if (this.birthIndex == 0) {
				this.birthIndex = ((byte) (this.birthDate.length - 1));
			} else {
				this.birthIndex = ((byte) (this.birthIndex - 1));
			}
		}

		if (this.keyCode == -4) {
			if (this.birthIndex == this.birthDate.length - 1) {
				this.birthIndex = 0;
			} else {
				this.birthIndex = ((byte) (this.birthIndex + 1));
			}
		}

		if (this.keyCode == -1) {
			byte value = this.birthDate[this.birthIndex];
			if (this.birthIndex == 0) {
				// Up lowers the value and down raises it, wrapping: month 1 goes to 12, and day 1
				// goes to the month's last day from daysInMonth, so February offers 28 days.
				this.birthDate[this.birthIndex] = (byte) (value == 1 ? 12 : value - 1);
			} else {
				this.birthDate[this.birthIndex] = (byte) (value == 1 ? this.daysInMonth[this.birthDate[0]] : value - 1);
			}
		}

		if (this.keyCode == -2) {
			byte value = this.birthDate[this.birthIndex];
			if (this.birthIndex == 0) {
				this.birthDate[this.birthIndex] = (byte) (value == 12 ? 1 : value + 1);
			} else {
				this.birthDate[this.birthIndex] = (byte) (value == this.daysInMonth[this.birthDate[0]] ? 1 : value + 1);
			}
		}

		// A day past the newly chosen month's length becomes its last day.
		if (this.birthDate[1] > this.daysInMonth[this.birthDate[0]]) {
			this.birthDate[1] = this.daysInMonth[this.birthDate[0]];
		}
	}

	private void handleRunInput() {
		// The left soft key pauses on screen 10; the right soft key abandons the game through
		// unload screen 20, without saving.
		if (this.keyCode == -6) {
			this.screenState = 10;

			stopMusic();

			this.counter = 0;

			this.keyCode = 99;
		} else if (this.keyCode == -7) {
			this.screenState = 20;

			this.counter = 0;

			this.keyCode = 99;
		} else {
			switch (this.runPhase) {
			case 0:
				// Keys move on only after the week has ended and 30 more frames have passed.
				if ((this.timer < 30)
						|| (!this.activityDone)) {
					break;
				}

				if (this.dayCounter >= this.daysInMonthCount) {
					// Before age 18 the next month starts at home; at 18 the ending screen takes
					// over.
					if (this.age < 18) {
						startTransition((byte) 5, (byte) 0);
						nextMonth();
						resetScene();
						break;
					}
					startTransition((byte) 11);
					break;
				}
				// Otherwise the next week starts on the following day.
				this.dayCounter = ((byte) (this.dayCounter + 1));
				this.weekday = ((byte) (this.weekday == 6 ? 0 : this.weekday + 1));

				startActivity();
				// A birthday on a week's first day is met here, after startActivity clears
				// runPhase.
				if ((this.dayCounter == this.birthDate[1])
						&& (this.month == this.birthDate[0])) {
					this.runPhase = 1;

					this.messageIndex = 32;

					this.textCharCount = 0;

					this.age += 1;
				}

				break;
			case 1:
				if (this.keyCode == -5) {
					// Giving the gift matches the birthday talk: +5 to stat 6, −10 fatigue and
					// −100 G. Refusing adds 0.5 to stat 6 and takes 1 from stat 7.
					switch (this.giftCursor) {
					case 0:
						this.stats.data[6] += 500;
						this.stats.data[12] -= 1000;
						this.stats.data[13] -= 100;

						break;
					case 1:
						this.stats.data[6] += 50;
						this.stats.data[7] -= 100;

						break;
					default:
						break;
					}

					this.runPhase = 0;
				}

				if ((this.keyCode == -1) || (this.keyCode == -2)) {
					// Up and down toggle between the two options.
					this.giftCursor = ((byte) (this.giftCursor == 0 ? 1 : 0));
				}
				break;
			default:
				break;
			}
		}
	}

	/***************************************************************
	 * 主界面按键
	 **************************************************************/
	private void handleMainInput() {
		if (this.keyCode == -6) {
			// The left soft key opens the pause menu and stops the music.
			this.screenState = 6;

			this.pauseCursor = 0;

			stopMusic();

			this.counter = 0;

			this.keyCode = 99;
		} else {
			switch (this.subScreen) {
			case 0:
				if (this.keyCode == -5) {
					// Buttons: 0 stats, 1 shop, 2 talk, 3 planner.
					switch (this.menuCursor) {
					case 0:
						openPanel((byte) 1);
						this.messageIndex = 0;
						break;
					case 1:
						openPanel((byte) 3);
						if (this.stats.data[13] < 5000) {
							this.canShop = false;
							this.messageIndex = 33;
						} else {
							this.canShop = true;
							this.shopCursor = 0;
							// Item messages 9–13 follow the item order, so each item shows its own
							// description.
							this.messageIndex = (byte) (this.shopCursor + 9);
						}
						this.textCharCount = 0;
						break;
					case 2:
						openPanel((byte) 2);
						this.talkCursor = 0;
						if (this.talked) {
							this.messageIndex = 8;
						}
						break;
					case 3:
						// startPlanning runs now, before the planner's first paint builds its
						// background from the new month.
						startTransition((byte) 5, (byte) 1);
						startPlanning();
						break;
					default:
						break;
					}
				}
				if ((this.keyCode == -3) || (this.keyCode == -4)) {
					// Left or right flips the column (1 ↔ 0, 3 ↔ 2), and up or down flips the row
					// (0 ↔ 2, 1 ↔ 3).
					this.menuCursor = (byte) (this.menuCursor % 2 == 0 ? this.menuCursor + 1 : this.menuCursor - 1);
				}
				if ((this.keyCode == -1) || (this.keyCode == -2)) {
					this.menuCursor = (byte) (this.menuCursor / 2 == 0 ? this.menuCursor + 2 : this.menuCursor - 2);
				}
				break;
			case 1:
				if (this.keyCode == -7) {
					openPanel((byte) 0);
					this.keyCode = 99;
				}
				break;
			case 2:
				if (this.keyCode == -7) {
					openPanel((byte) 0);
					this.keyCode = 99;
				}
				// Only one talk is allowed per home visit; later presses are ignored until
				// resetScene clears talked.
				if (this.keyCode == -5 && !this.talked) {
					applyDialog();
					this.talked = true;
				}
				if (this.keyCode == -1 && !this.talked) {
					this.talkCursor = (byte) (this.talkCursor == 0 ? this.talkOptions.length - 1 : this.talkCursor - 1);
				}
				if (this.keyCode == -2 && !this.talked) {
					this.talkCursor = (byte) (this.talkCursor == this.talkOptions.length - 1 ? 0 : this.talkCursor + 1);
				}
				break;
			case 3:
				if (this.keyCode == -7) {
					openPanel((byte) 0);
					this.keyCode = 99;
				}
				if (this.keyCode == -5 && this.canShop && this.counter <= 0) {
					buyItem();
					this.counter = 20;
				}
				if (this.keyCode == -1 && this.canShop) {
					this.shopCursor = (byte) (this.shopCursor == 0 ? this.itemNames.length - 1 : this.shopCursor - 1);
					this.messageIndex = (byte) (this.shopCursor + 9);
					this.textCharCount = 0;
				}
				if (this.keyCode == -2 && this.canShop) {
					this.shopCursor = (byte) (this.shopCursor == this.itemNames.length - 1 ? 0 : this.shopCursor + 1);
					this.messageIndex = (byte) (this.shopCursor + 9);
					this.textCharCount = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/***************************************************************
	 * 封面菜单、设置、帮助、关于的按键
	 **************************************************************/
	private void handleTitleInput() {
		switch (this.subMode) {
		case 1:
			// Confirming settings stores the choice in byte 0 of the in-memory saveBuffer;
			// saveGame writes the buffer out with the next save.
			if ((this.keyCode == -6) || (this.keyCode == -5)) {
				this.musicOn = this.soundIndex == 0;
				saveBuffer[0] = this.musicOn ? (byte) 0 : (byte) 1;
				if (this.returnToSaveMenu) {
					this.returnToSaveMenu = false;
					this.screenState = 6;
				} else {
					this.subMode = 9;
				}
				this.keyCode = 99;
			}
			if (this.keyCode == -3) {
				this.soundIndex = (byte) (this.soundIndex == 0 ? this.soundOptions.length - 1 : this.soundIndex - 1);
			}
			if (this.keyCode == -4) {
				this.soundIndex = (byte) (this.soundIndex == this.soundOptions.length - 1 ? 0 : this.soundIndex + 1);
			}
			break;
		case 2:
			if (this.keyCode == -6) {
				// The left soft key turns pages, wrapping back to the first.
				this.pageIndex = (byte) (this.pageIndex == this.helpPages.length - 1 ? 0 : this.pageIndex + 1);
				this.keyCode = 99;
			}
			if (this.keyCode == -7) {
				if (this.returnToSaveMenu) {
					this.returnToSaveMenu = false;
					this.screenState = 6;
				} else {
					this.subMode = 9;
				}
				this.keyCode = 99;
			}
			break;
		case 3:
			if (this.keyCode == -6) {
				this.pageIndex = (byte) (this.pageIndex == this.infoPages.length - 1 ? 0 : this.pageIndex + 1);
				this.keyCode = 99;
			}
			if (this.keyCode == -7) {
				// The about pages return to the cover, whatever returnToSaveMenu holds.
				this.subMode = 9;
				this.keyCode = 99;
			}
			break;
		case 9:
			if (this.keyCode == -1) {
				this.mainIndex = (byte) (this.mainIndex == 0 ? this.menuImages.length - 1 : this.mainIndex - 1);
			}
			if (this.keyCode == -2) {
				this.mainIndex = (byte) (this.mainIndex == this.menuImages.length - 1 ? 0 : this.mainIndex + 1);
			}
			if ((this.keyCode != -6) && (this.keyCode != -5)) {
				break;
			}
			switch (this.mainIndex) {
			case 0:
				// A new game asks about loading only when a save exists.
				if (this.hasSave) {
					this.screenState = 8;
					break;
				}
				this.screenState = 7;
				this.zodiacIndex = zodiacOf(this.birthDate[0], this.birthDate[1]);
				break;
			case 1:
				this.subMode = 1;
				break;
			case 2:
				this.pageIndex = 0;
				this.subMode = 2;
				break;
			case 3:
				this.pageIndex = 0;
				this.subMode = 3;
				break;
			case 4:
				this.screenState = 12;
				break;
			default:
				break;
			}
			this.keyCode = 99;
			break;
		default:
			break;
		}
	}

	private void updatePause() {
		if (this.keyCode == -7) {
			this.screenState = 5;

			this.keyCode = 99;
		}
	}

	private void handlePlanInput() {
		// The left soft key opens the pause menu. keyCode becomes 99, so the switch below does
		// nothing this frame.
		if (this.keyCode == -6) {
			this.screenState = 6;

			this.pauseCursor = 0;

			stopMusic();

			this.counter = 0;

			this.keyCode = 99;
		}

		switch (this.planSubMode) {
		case 0:
			switch (this.keyCode) {
			case -7:
				// Goes back home with the status panel sliding in; startPlanning builds a new
				// schedule on the next visit.
				startTransition((byte) 5, (byte) 0);

				this.slideOffset = 12;

				this.panelSlidingIn = true;

				this.keyCode = 99;

				break;
			case -5:
				// Tab index 0, 1 or 2 becomes sub-mode 1, 2 or 3.
				this.planSubMode = ((byte) (this.planCursor + 1));

				// The rest cursor starts on the first rest that can be chosen.
				this.restCursor = (byte) (this.restAvailable[0] ? 0 : 1);

				this.jobCursor = 0;

				this.courseCursor = 0;

				break;
			case -4:
				this.planCursor = ((byte) (this.planCursor == 2 ? 0 : this.planCursor + 1));

				break;
			case -3:
				this.planCursor = ((byte) (this.planCursor == 0 ? 2 : this.planCursor - 1));

				break;
			default:
				break;
			}

			break;
		case 1:
			switch (this.keyCode) {
			case -7:
				this.planSubMode = 0;

				this.keyCode = 99;

				break;
			case -5:
				scheduleActivity(this.courseCursor);

				this.inputDelay = 5;

				break;
			case -4:
				this.courseCursor = ((byte) (this.courseCursor == 5 ? 0 : this.courseCursor + 1));

				break;
			case -3:
				this.courseCursor = ((byte) (this.courseCursor == 0 ? 5 : this.courseCursor - 1));

				break;
			case -2:
			case -1:
				// Up and down jump between the two course rows, from c to c ± 3.
				this.courseCursor = ((byte) (this.courseCursor / 3 < 1 ? this.courseCursor + 3
						: this.courseCursor - 3));

				break;
			default:
				break;
			}

			break;
		case 2:
			switch (this.keyCode) {
			case -7:
				this.planSubMode = 0;
				this.keyCode = 99;
				break;

			case -5:
				scheduleActivity(this.jobCursor);

				this.inputDelay = 5;

				break;
			case -4:
				// Left and right step through all 14 jobs, skipping locked ones; 14 tries are
				// enough to go all the way round.
				for (int i = 13; i >= 0; i--) {
					this.jobCursor = ((byte) (this.jobCursor == 13
							? 0 : this.jobCursor + 1));
					if (this.jobAvailable[this.jobCursor])
						break;
				}

				break;
			case -3:
				for (int i = 13; i >= 0; i--) {
					this.jobCursor = ((byte) (this.jobCursor == 0
							? 13 : this.jobCursor - 1));
					if (this.jobAvailable[this.jobCursor])
						break;
				}

				break;
			case -2:
				for (int i = 2; i >= 0; i--) {
					// Down moves one row in the 5-wide grid (2 → 7 → 12 → 2). Column 4 holds only
					// jobs 4 and 9, which swap. Up to three tries are made to land on an open job.
					if ((this.jobCursor != 4) && (this.jobCursor != 9)) {
						this.jobCursor = ((byte) (this.jobCursor >= 10 ? this.jobCursor % 5
								: this.jobCursor + 5));
					} else {
						this.jobCursor = ((byte) (this.jobCursor == 4 ? 9 : 4));
					}

					if (this.jobAvailable[this.jobCursor])
						break;
				}

				break;
			case -1:
				for (int i = 2; i >= 0; i--) {
					if ((this.jobCursor != 4) && (this.jobCursor != 9)) {
						// Up is the reverse: 2 → 12 → 7 → 2.
						this.jobCursor = ((byte) (this.jobCursor < 5 ? this.jobCursor + 10
								: this.jobCursor - 5));
					} else {
						this.jobCursor = ((byte) (this.jobCursor == 4 ? 9 : 4));
					}

					if (this.jobAvailable[this.jobCursor])
						break;
				}

				break;
			default:
				break;
			}

			break;
		case 3:
			switch (this.keyCode) {
			case -7:
				this.planSubMode = 0;

				this.keyCode = 99;

				break;
			case -5:
				scheduleActivity(this.restCursor);

				this.inputDelay = 5;

				break;
			case -4:
				for (int i = 1; i >= 0; i--) {
					// Left and right toggle between rests 0 and 1, skipping one that is closed.
					this.restCursor = ((byte) (this.restCursor == 1
							? 0 : this.restCursor + 1));
					if (this.restAvailable[this.restCursor])
						break;
				}

				break;
			case -3:
				for (int i = 1; i >= 0; i--) {
					this.restCursor = ((byte) (this.restCursor == 0
							? 1 : this.restCursor - 1));
					if (this.restAvailable[this.restCursor])
						break;
				}

				break;
			default:
				break;
			}

			break;
		case 4:
			if (this.keyCode == -5) {
				switch (this.confirmCursor) {
				case 0:
					// Yes starts the 50-frame countdown in updatePlan once, and saves on every
					// press. The save holds the date and stats but not this schedule.
					if (this.timer <= 0) {
						this.messageIndex = 15;

						this.textCharCount = 0;

						this.timer = 50;
					}

					saveGame();

					break;
				case 1:
					// No clears the month but for the forced recovery days (302).
					for (int i = this.schedule.length - 1; i >= 0; i--) {
						if (this.schedule[i] != 302)
							this.schedule[i] = 0;
					}

					this.planSubMode = 0;

					break;
				default:
					break;
				}

			}

			if (this.keyCode == -1) {
				this.confirmCursor = ((byte) (this.confirmCursor == 0 ? 1 : this.confirmCursor - 1));

			}

			if (this.keyCode == -2)
				this.confirmCursor = ((byte) (this.confirmCursor == 1 ? 0 : this.confirmCursor + 1));
			break;
		default:
			break;
		}
	}

	/***************************************************************
	 * 游戏中菜单按键
	 **************************************************************/
	private void handlePauseMenuInput() {
		if (this.keyCode == -1) {
			// Up and down wrap over the five options.
			this.pauseCursor = (byte) (this.pauseCursor == 0 ? 4 : this.pauseCursor - 1);
		}
		if (this.keyCode == -2) {
			this.pauseCursor = (byte) (this.pauseCursor == 4 ? 0 : this.pauseCursor + 1);
		}
		if ((this.keyCode == -6) || (this.keyCode == -5)) {
			switch (this.pauseCursor) {
			case 0:
				// Resume goes back to the game screen, where resumeMusic restarts the music.
				this.screenState = 5;
				break;
			case 1:
				saveGame();
				// A save starts a 20-frame notice unless one is already showing.
				if (this.counter <= 0) {
					this.counter = 20;
				}
				break;
			case 2:
				// Settings and help return here through returnToSaveMenu.
				this.returnToSaveMenu = true;
				this.screenState = 3;
				this.subMode = 1;
				break;
			case 3:
				this.returnToSaveMenu = true;
				this.screenState = 3;
				this.subMode = 2;
				this.pageIndex = 0;
				break;
			case 4:
				// The main-menu option unloads the game through screen 20 without saving.
				this.screenState = 20;
				this.counter = 0;
				break;
			default:
				break;
			}
			this.keyCode = 99;
		}
		if (this.keyCode == -7) {
			this.screenState = 5;
			this.keyCode = 99;
		}
	}

	/***************************************************************
	 * 读取结局文本
	 **************************************************************/
	private void loadFinalText(byte index) {
		try {
			InputStream is = getClass().getResourceAsStream("/final.txt");

			// If available reports 0, a fixed-size buffer is used instead.
			byte[] buffer = new byte[is.available() != 0 ? is.available() : 2455];
			is.read(buffer);
			String str = pickSegment(new String(buffer, "UTF-8"), "\n", index);
			// The first three characters of the line are dropped before wrapping.
			String text = str.substring(3, str.length());
			is.close();
			// Any failure on the way skips this assignment and leaves endingLines unchanged.
			this.endingLines = wrapText(text);
		} catch (Exception e) {
		}
	}

	/***************************************************************
	 * 按屏幕宽度拆分文本
	 **************************************************************/
	private String[] wrapText(String text) {
		Vector rows = new Vector();

		boolean done = false;
		// With 16-pixel characters a row holds 10 characters, and the first row holds 8.
		int lineChars = 240 / this.charWidth - 5;

		int j = 0;
		int k = 0;
		// The text must be at least as long as the first row, or the first substring call throws.
		while (!done) {
			if (k == 0)
				k = j + lineChars - 2;
			else if (k == text.length()) {
				done = true;
			}
			rows.addElement(text.substring(j, k));

			j = k;
			// The last row takes whatever is left, and the loop stops after adding the row that
			// ends at the text length.
			k = j + lineChars > text.length() ? text.length() : j + lineChars;
		}

		String[] lines = new String[rows.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = ((String) rows.elementAt(i));
		}
		return lines;
	}

	/***************************************************************
	 * 取出以分隔符分开的第 index 段
	 **************************************************************/
	private String pickSegment(String text, String separator, byte index) {
		// Splits lazily and stops once segment index has been collected; with fewer segments, the
		// final elementAt throws.
		Vector segments = new Vector();

		boolean done = false;

		int i = 0;
		int count = 0;
		while (!done) {
			int j = text.indexOf(separator, i);
			if (j == -1) {
				j = text.length();

				done = true;
			}
			segments.addElement(text.substring(i, j));

			// Steps one character past the separator, which fits the single-character "\n" that
			// loadFinalText passes.
			i = j + 1;
			if (count >= index) {
				done = true;
			}
			count++;
		}
		return (String) segments.elementAt(index);
	}

	public final void startThread() {
		// Starts run on a new thread; the loop runs until quit is set.
		this.gameThread = new Thread(this);

		this.gameThread.start();
	}

	public final void stopThread() {
		// Drops only the reference; run keeps looping until quit is set.
		this.gameThread = null;

		System.gc();
	}

}
