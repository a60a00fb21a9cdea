/*
 * Runs a month-by-month stat-raising game on a fixed 176x220 canvas. start() launches a thread
 * whose run() loop calls update(), then handleInput() while a key is held, then repaints and
 * sleeps out the rest of a 60 ms frame. screenState selects which update, input and draw branch
 * runs, and inside the game state gameMode splits play into the main screen, the monthly planner
 * and the day-by-day run. Player choices add rows from courseEffects, jobEffects and restEffects
 * to the shared stats array, and once a month ends at age 18 or more those values pick an ending
 * index from 1 to 12. Screen changes either set screenState directly or go through
 * startTransition, which freezes updates and input while a black overlay closes and reopens, and
 * settings plus one saved game live in the 256-byte saveBytes buffer written through
 * RecordStoreUtil.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Both the drawing surface and the game loop: start() hands this object to a new Thread, and run()
 * drives paint() through repaint() and serviceRepaints(), so updating and drawing happen one after
 * the other on that thread rather than at the same time.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Screen states
    private final byte STATE_SPLASH = 0;
    private final byte STATE_LOADING_TITLE = 1;
    private final byte STATE_TITLE_READY = 2;
    private final byte STATE_TITLE = 3;
    private final byte STATE_LOADING_GAME = 4;
    private final byte STATE_GAME = 5;
    private final byte STATE_PAUSE_MENU = 6;
    private final byte STATE_BIRTHDAY = 7;
    private final byte STATE_LOAD_PROMPT = 8;
    private final byte STATE_INTRO = 9;
    private final byte STATE_PAUSED = 10;
    private final byte STATE_ENDING = 11;
    private final byte STATE_EXIT = 12;
    /**
     * Entered from hideNotify and left in showNotify, with prevScreen holding the state to come
     * back to.
     */
    private final byte STATE_SUSPENDED = 13;
    /**
     * The switch statements in update, handleInput and drawState compare screenState against these
     * numbers written out as literals, so renumbering a state means changing those switches as
     * well; the unloading state sits apart at 20.
     */
    private final byte STATE_UNLOADING = 20;

    /**
     * loadMusic passes the same level, 50, to the VolumeControl directly.
     */
    private final byte VOLUME_LEVEL = 50;

    // Title screen pages
    private final byte TITLE_PAGE_LIST = 9;
    /**
     * titlePage is 9 for the menu list and 1 to 3 for the settings, help and about pages; choosing
     * the first or last list entry changes screenState instead of titlePage.
     */
    private final byte TITLE_PAGE_NEW_GAME = 0;
    private final byte TITLE_PAGE_SETTINGS = 1;
    private final byte TITLE_PAGE_HELP = 2;
    private final byte TITLE_PAGE_ABOUT = 3;
    private final byte TITLE_PAGE_EXIT = 4;

    // Pause menu entries
    private final byte PAUSE_ITEM_CONTINUE = 0;
    private final byte PAUSE_ITEM_SAVE = 1;
    private final byte PAUSE_ITEM_SETTINGS = 2;
    private final byte PAUSE_ITEM_HELP = 3;
    /**
     * pauseCursor indexes mainMenuItems in this order, and handlePauseMenuInput wraps it between 0
     * and 4.
     */
    private final byte PAUSE_ITEM_MAIN_MENU = 4;

    /**
     * soundOption and byte 0 of saveBytes both use 0 for sound on and 1 for sound off.
     */
    private final byte SOUND_ON = 0;
    private final byte SOUND_OFF = 1;

    private final String[] titleMenuItems = {"新游戏", "设置", "帮助", "关于", "退出"};
    private final byte TITLE_ITEM_COUNT = 5;
    private final String[] mainMenuItems = {"继续游戏", "保存游戏", "设置", "帮助", "主菜单"};
    private final byte PAUSE_ITEM_COUNT = 5;
    /**
     * Indexed by soundOption; drawSettings shows the current entry between arrow marks.
     */
    private final String[] soundOptions = {"声音  开启", "声音  关闭"};
    private final byte LINE_SPACING = 8;
    private final byte TEXT_MARGIN = 10;

    /**
     * Each inner array is one page for drawTextPages; the key -6 on the help page advances
     * textPage and wraps back to the first page after the last.
     */
    private final String[][] helpPages = {
            {"游戏介绍", "您将以父亲的", "身份对您纯真的女", "儿进行学习、工作", "以及探险等各种教", "育，从而培养女儿", "各方面的能力。"},
            {"上/2键:向上移动选项",
                    "下/8键:向下移动选项",
                    "左/4键:向左移动选项",
                    "右/6键:向右移动选项",
                    "中/5键:确定选项",
                    "左软键:菜单/确定",
                    "暂停/翻页",
                    "右软键:返回"}};
    // 0 centred, 1 left, 2 centred and indented, 3 aligned with the line above
    private final byte[][] helpAlign = {{0, 2, 0, 0, 0, 0, 3}, {1, 1, 1, 1, 1, 1, 0, 1}};

    /**
     * A single page, so drawTextPages draws no page counter or page-turn label for it and the page
     * key just stays on page 0.
     */
    private final String[][] infoLines = {
            {"本游戏由示例公司发行",
                    "公司主页:",
                    "www.publisher.example",
                    "电子邮件:",
                    "service@publisher.example",
                    "客服电话:",
                    "10000000000"}
    };
    /**
     * Alternates code 0 (centred) and code 1 (left edge at x 17) line by line.
     */
    private final byte[][] infoAlign = {{0, 1, 0, 1, 0, 1, 0}};

    /**
     * Split by splitLines when a new game finishes loading, then scrolled upwards by
     * drawScrollingText in the intro state.
     */
    private final String introText = "您将以父亲的身份，对您纯真的女儿进行学习、工作及探险等各种教育，从而培养女儿各方面的能力。命运之日来临时，将通过女儿的人生经历以及各方面的能力，从而决定她的未来的命运走向..";

    /**
     * drawScrollingText moves text up by counter << 1, which is this step of two pixels per frame,
     * and update ends the intro on the same scale.
     */
    private final byte INTRO_SCROLL_STEP = 2;
    private final byte INTRO_LINE_GAP = 2;
    /**
     * The tile and stripe transitions in drawTransition work on cells of this size: 11 columns by
     * 14 rows of 16 pixels cover 176x220 (the loops run one column past the edge).
     */
    private final byte TILE_SIZE = 16;
    private final byte MONTH_COUNT = 12;
    /**
     * Matches the length of stats.data created in initGame, with indices 0 to 12 for shown stats
     * and 13 for gold.
     */
    private final byte STAT_COUNT = 14;

    /**
     * Thirteen names for stats 0 to 12; gold at index 13 has none here.
     */
    private final String[] statNames = {"\u4f53\u529b", "\u667a\u529b", "\u9b45\u529b", "\u81ea\u5c0a", "\u9053\u5fb7",
            "\u6c14\u8d28", "\u611f\u53d7", "\u4f53\u8d34", "\u77e5\u540d", "\u6b66\u672f", "\u9b54\u529b",
            "\u7f6a\u5b7d", "\u75b2\u52b3"};

    // Indices into stats.data
    private final byte STAT_STAMINA = 0;
    private final byte STAT_INTELLIGENCE = 1;
    private final byte STAT_CHARM = 2;
    private final byte STAT_PRIDE = 3;
    private final byte STAT_MORALITY = 4;
    private final byte STAT_ELEGANCE = 5;
    private final byte STAT_SENSITIVITY = 6;
    private final byte STAT_CARE = 7;
    private final byte STAT_FAME = 8;
    private final byte STAT_MARTIAL = 9;
    private final byte STAT_MAGIC = 10;
    private final byte STAT_SIN = 11;
    private final byte STAT_FATIGUE = 12;
    /**
     * Unlike the others, gold is stored as plain units: it starts at 3000 and allowance, shop
     * prices and activity costs change it one to one, while stats 0 to 12 are stored as the shown
     * value times 100.
     */
    private final byte STAT_MONEY = 13;

    /**
     * Indexed by zodiac, in the same order as the pairs in zodiacOf's starts table.
     */
    private final String[] zodiacNames = {"\u767d\u7f8a\u5ea7", "\u91d1\u725b\u5ea7", "\u53cc\u5b50\u5ea7", "\u5de8\u87f9\u5ea7",
            "\u72ee\u5b50\u5ea7", "\u5904\u5973\u5ea7", "\u5929\u79e4\u5ea7", "\u5929\u874e\u5ea7",
            "\u5c04\u624b\u5ea7", "\u5c71\u7f8a\u5ea7", "\u6c34\u74f6\u5ea7", "\u53cc\u9c7c\u5ea7"};
    // Starting stats per zodiac sign
    private final byte[][] zodiacBaseStats = {{80, 15, 15, 25, 11, 21, 21, 10, 0, 20, 35, 0, 0},
            {46, 30, 18, 35, 20, 29, 20, 23, 0, 40, 30, 0, 0}, {50, 35, 23, 26, 8, 20, 42, 12, 0, 25, 33, 0, 0},
            {40, 31, 33, 23, 17, 33, 37, 14, 0, 16, 40, 0, 0}, {85, 9, 11, 28, 20, 37, 10, 12, 0, 37, 25, 0, 0},
            {35, 28, 36, 19, 18, 40, 30, 32, 0, 10, 33, 0, 0}, {42, 33, 25, 24, 32, 28, 29, 18, 0, 20, 30, 0, 0},
            {50, 25, 40, 20, 18, 17, 33, 10, 0, 18, 48, 0, 0}, {57, 31, 15, 26, 19, 20, 20, 23, 0, 26, 34, 0, 0},
            {56, 21, 16, 22, 25, 23, 17, 40, 0, 20, 31, 0, 0}, {43, 43, 20, 27, 23, 17, 32, 11, 0, 17, 38, 0, 0},
            {41, 20, 29, 25, 23, 32, 35, 20, 0, 19, 35, 0, 0}};

    /**
     * The factor between stored and shown stats: initGame multiplies zodiacBaseStats entries by
     * 100 and every stat display divides by 100. Each zodiacBaseStats row has 13 entries, so gold
     * is filled in from START_GOLD instead of the table.
     */
    private final byte STAT_SCALE = 100;
    /**
     * updateMain pays this allowance on the first day of month 9, using the literal numbers rather
     * than these fields.
     */
    private final int ALLOWANCE = 500;
    private final byte ALLOWANCE_MONTH = 9;
    private final byte ALLOWANCE_DAY = 1;
    private final int START_GOLD = 3000;
    /**
     * initGame starts a new daughter at age 10, and handleRunInput sends the game to the ending
     * screen when a month ends with age at 18 or more instead of starting another month.
     */
    private final byte START_AGE = 10;
    private final byte END_AGE = 18;

    /**
     * Index 0 pads the table so a month number indexes it directly; February is 28 here, and only
     * startPlanning adds a leap day, so the birthday input offers no 29 February.
     */
    private final byte[] monthDays = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private final short baseYear = 1430;
    /**
     * updateRun applies a day once dayTicks exceeds 30, so each day lasts 31 frames, about 1.9
     * seconds at the 60 ms frame cap.
     */
    private final byte DAY_TICKS = 30;

    // Game modes
    private final byte MODE_MAIN = 0;
    /**
     * gameMode moves 0 → 1 → 2 → 0 each month: the schedule button starts planning, the planner's
     * confirm countdown starts the run, and the run's month end returns to the main screen.
     */
    private final byte MODE_PLAN = 1;
    private final byte MODE_RUN = 2;

    private final String[] mainButtonNames = {"\u72b6\u6001", "\u9053\u5177", "\u5bf9\u8bdd", "\u884c\u7a0b"};
    /**
     * Order of mainButton; drawStatusPanel places button i at column i % 2 and row i / 2, so 0 and
     * 1 share the top row and 2 and 3 the bottom.
     */
    private final byte BUTTON_STATUS = 0;
    private final byte BUTTON_ITEMS = 1;
    private final byte BUTTON_TALK = 2;
    private final byte BUTTON_SCHEDULE = 3;

    /**
     * Order matches the cases in applyTalk, which reads talkCursor.
     */
    private final String[] talkOptions = {"\u6253\u62db\u547c", "\u6e29\u67d4\u7684\u8bf4\u8bdd", "\u4e25\u5389\u7684\u8bf4\u8bdd",
            "\u7ed9\u96f6\u7528\u94b1", "\u7ed9\u5973\u513f\u8fc7\u751f\u65e5"};
    /**
     * Order matches the cases in buyItem and the prices in itemPrices.
     */
    private final String[] itemNames = {"\u8bd7\u96c6", "\u9999\u6c34", "\u4e66\u7c4d", "\u9999\u7089", "\u795e\u5723\u96d5\u50cf"};
    private final byte ITEM_POEMS = 0;
    private final byte ITEM_PERFUME = 1;
    private final byte ITEM_BOOKS = 2;
    private final byte ITEM_CENSER = 3;
    private final byte ITEM_STATUE = 4;
    // Prices in tens of gold
    private final byte[] itemPrices = {20, 30, 32, 50, 100};

    /**
     * The three categories are numbered from 1 in planView and in the hundreds digit of a schedule
     * slot: 1 for courses, 2 for jobs, 3 for rest.
     */
    private final byte PLAN_CATEGORY_COUNT = 3;
    // Planning views
    private final byte PLAN_VIEW_CATEGORIES = 0;
    private final byte PLAN_VIEW_COURSES = 1;
    private final byte PLAN_VIEW_JOBS = 2;
    private final byte PLAN_VIEW_REST = 3;
    /**
     * The confirm view is entered from addToSchedule once the last day of the month has been
     * filled.
     */
    private final byte PLAN_VIEW_CONFIRM = 4;

    private final String[] planCategoryNames = {"\u8bfe\u7a0b", "\u6253\u5de5", "\u4f11\u606f"};
    /**
     * Courses occupy entries 0 to 5, jobs 6 to 19 and rest 20 to 22; startActivity adds those
     * offsets to the slot's index to get activityName.
     */
    private final String[] activityNames = {"\u7406\u8bba\u8bfe", "\u6b66\u672f\u8bfe", "\u9b54\u6cd5\u8bfe", "\u793c\u4eea\u8bfe",
            "\u827a\u672f\u8bfe", "\u821e\u8e48\u8bfe", "\u5bb6\u52a1", "\u4fdd\u59c6", "\u519c\u573a",
            "\u6559\u4f1a", "\u9910\u5385", "\u5973\u4f63", "\u4f10\u6728", "\u65c5\u9986", "\u5e02\u573a",
            "\u9152\u5e97", "\u5bb6\u6559", "\u5973\u4ec6", "\u591c\u5e97", "\u8d4c\u573a", "\u901b\u8857",
            "\u5ea6\u5047", "\u7597\u517b"};
    /**
     * Values of confirmCursor in the planner's confirm box, matching the order of yesNo.
     */
    private final byte CHOICE_YES = 0;
    private final byte CHOICE_NO = 1;

    /**
     * The course arrays courseWeeks, courseLevels and courseCounts are all created with this
     * length.
     */
    private final byte COURSE_COUNT = 6;
    private final byte COURSE_THEORY = 0;
    private final byte COURSE_MARTIAL = 1;
    private final byte COURSE_MAGIC = 2;
    private final byte COURSE_ETIQUETTE = 3;
    private final byte COURSE_ART = 4;
    private final byte COURSE_DANCE = 5;
    private final String[] courseNames = {"\u7406\u8bba\u8bfe", "\u6b66\u672f\u8bfe", "\u9b54\u6cd5\u8bfe", "\u793c\u4eea\u8bfe",
            "\u827a\u672f\u8bfe", "\u821e\u8e48\u8bfe"};
    // Stat changes per course, level and stat
    private final short[][][] courseEffects = {{{0, 150, 0, 50, 100, 0, 0, 0, 0, 0, 0, 0, 100, -10},
            {0, 250, 0, 150, 100, 0, 0, 0, 0, 0, 0, 0, 150, -15},
            {0, 200, 0, 200, 100, 0, 0, 0, 0, 0, 0, 0, 200, -30},
            {0, 200, 0, 200, 100, 0, 0, 0, 0, 0, 0, 0, 200, 10}},
            {{100, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 125, -10}, {100, 0, 0, 0, 0, 0, 0, 0, 0, 220, 0, 0, 200, -15},
                    {150, 0, 0, 100, 0, 0, 0, 0, 0, 250, 0, 0, 250, -30},
                    {150, 0, 0, 200, 0, 0, 0, 0, 0, 200, 0, 0, 225, 10}},
            {{0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 100, -10}, {0, 150, 0, 0, 0, 0, 0, 0, 0, 0, 200, 0, 200, -15},
                    {0, 150, 0, 100, 0, 0, 0, 0, 0, 0, 250, 75, 200, -30},
                    {0, 125, 0, 150, 0, 0, 0, 0, 0, 0, 200, 100, 175, 10}},
            {{0, 0, 30, 0, 50, 120, 0, 100, 0, 0, 0, 0, 100, -10},
                    {0, 0, 40, 0, 100, 150, 0, 100, 0, 0, 0, -50, 100, -15},
                    {0, 0, 50, 50, 150, 150, 0, 100, 0, 0, 0, -50, 100, -30},
                    {0, 0, 30, 100, 50, 150, 0, 200, 0, 0, 0, -50, 100, 10}},
            {{0, 50, 0, 0, 0, 0, 150, 0, 0, 0, 0, 0, 100, -10}, {0, 50, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 150, -15},
                    {0, 100, 0, 50, 0, 0, 200, 0, 0, 0, 0, 0, 200, -30},
                    {0, 100, 0, 100, 0, 0, 200, 0, 0, 0, 0, 0, 200, 10}},
            {{50, 0, 150, 0, 0, 50, 100, 0, 0, 0, 0, 0, 125, -10},
                    {75, 0, 200, 100, 0, 100, 100, 0, 0, 0, 0, 0, 175, -15},
                    {100, 0, 250, 100, 0, 150, 150, 0, 0, 0, 0, 0, 250, -30},
                    {100, 0, 250, 100, 0, 150, 150, 0, 0, 0, 0, 0, 250, 10}}};
    /**
     * courseEffects is indexed [course][level][stat] with 14 entries per row, column 12 being the
     * fatigue change and column 13 the gold change per day; a level 0 theory day, for example,
     * adds 150 to stat 1 (1.5 shown), 50 to stat 3, 100 to stat 4, 100 fatigue, and costs 10 gold.
     */
    private final byte COURSE_LEVEL_STEP = 1;
    // Attendance needed for each course level
    private final short[] courseLevelThresholds = {0, 61, 121, 181};

    /**
     * Job numbers index jobEffects, jobNames, jobWeeks and jobAvailable alike.
     */
    private final byte JOB_COUNT = 14;
    private final byte JOB_HOUSEWORK = 0;
    private final byte JOB_NANNY = 1;
    private final byte JOB_FARM = 2;
    private final byte JOB_CHURCH = 3;
    private final byte JOB_RESTAURANT = 4;
    private final byte JOB_MAID = 5;
    private final byte JOB_LOGGING = 6;
    private final byte JOB_INN = 7;
    private final byte JOB_MARKET = 8;
    private final byte JOB_HOTEL = 9;
    private final byte JOB_TUTOR = 10;
    private final byte JOB_SERVANT = 11;
    private final byte JOB_NIGHTCLUB = 12;
    private final byte JOB_CASINO = 13;
    // Stat changes per job and stat
    private final short[][] jobEffects = {{25, 0, 0, 0, 25, 0, 15, 25, 0, 0, 0, 0, 75, 0},
            {305, 0, -25, -10, 0, -25, 15, 90, 0, 0, 0, 0, 120, 8},
            {100, -10, -40, 0, 0, -25, 15, 25, 0, 0, 0, 0, 250, 15},
            {0, 0, -65, 63, 175, 0, -10, 25, 0, 0, 0, -105, 75, 1},
            {25, 0, -35, 0, 0, 10, 25, 80, 0, 0, 0, 0, 250, 15}, {0, 0, 50, -10, 0, 60, 0, 0, 0, 0, 0, 0, 250, 18},
            {200, -15, -35, 5, 0, -125, -25, 0, 0, 15, 0, 0, 450, 25},
            {75, 0, -40, 0, 0, -25, 0, 25, 0, 0, 0, 0, 225, 10},
            {0, 50, 0, 0, 0, -15, -15, 50, 0, 0, 0, 0, 200, 20},
            {0, -15, 75, 0, -75, -10, -5, 25, 25, 0, 0, 0, 275, 25},
            {-90, 60, 0, 0, 25, 0, -40, 0, 0, 0, 0, 0, 250, 25},
            {-15, -45, 150, -85, -110, 0, 35, 0, 50, 0, 0, 75, 450, 33},
            {0, -50, 250, -110, -110, -85, -25, 20, 0, 0, 0, 200, 625, 45},
            {0, 60, 135, -75, -100, 0, -10, 0, 0, 0, 0, 100, 525, 40}};
    /**
     * Each jobEffects row covers the 14 stats with fatigue in column 12 and gold earned per day in
     * column 13; row 0, for example, adds 25 to stats 0, 4 and 7, 15 to stat 6 and 75 fatigue, and
     * pays no gold.
     */
    private final String[] jobNames = {"\u5bb6\u52a1", "\u4fdd\u59c6", "\u519c\u573a", "\u6559\u4f1a", "\u9910\u5385",
            "\u5973\u4f63", "\u4f10\u6728", "\u65c5\u9986", "\u5e02\u573a", "\u9152\u5e97", "\u5bb6\u6559",
            "\u5973\u4ec6", "\u591c\u5e97", "\u8d4c\u573a"};

    /**
     * The rest view draws and cycles only indices 0 and 1; index 2 enters a schedule as the slot
     * value 302 that startPlanning writes for the forced week.
     */
    private final byte REST_COUNT = 3;
    private final byte REST_VACATION = 1;
    private final byte REST_SHOPPING = 0;
    private final byte REST_RECUPERATE = 2;
    // Fatigue and gold change per rest activity
    private final short[][] restEffects = {{-500, -5}, {-4000, -30}, {-2500, -50}};
    private final String[] restNames = {"\u901b\u8857", "\u5ea6\u5047", "\u7597\u517b"};
    /**
     * startPlanning compares gold with the same 800 for restAvailable[0]. restEffects rows are
     * {fatigue change, gold change} per day, so index 1 takes 4000 off fatigue (40 shown) for 30
     * gold.
     */
    private final short VACATION_MIN_GOLD = 800;

    private final byte YES_NO_COUNT = 2;
    /**
     * Drawn in the planner's confirm box, with confirmCursor selecting the row.
     */
    private final String[] yesNo = {"是", "否"};

    // Tile indices in the plan icon sheet
    private final byte[] courseIcons = {12, 13, 14, 15, 16, 17};
    /**
     * Icon numbers index planIconImage as a grid of 24x19 cells, six per row, so icon 20 is column
     * 2 of row 3.
     */
    private final byte[] jobIcons = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 21, 10, 11};
    private final byte[] restIcons = {18, 19, 23};
    // Actor image numbers per activity
    private final byte[] courseActors = {7, 7, 7, 4, 4, 4};
    /**
     * startActivity loads "/actor" + number + ".png" using the entry for the activity that opens
     * the week.
     */
    private final byte[] jobActors = {5, 5, 1, 5, 2, 2, 1, 2, 3, 6, 7, 2, 6, 6};
    private final byte[] restActors = {8, 8, 8};

    /**
     * Each endingRequirements row holds 12 checks against stats 0 to 11 in shown units; findEnding
     * returns the row number plus one and does not examine row 0. Row 2, for example, needs stat 2
     * of at least 400 and stat 11 of at least 50.
     */
    private final byte ENDING_COUNT = 12;
    // Per ending: required stat value, negative means "below"
    private final short[][] endingRequirements = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 200, 0, 0, 0, 0, 400, 0, 0, 0, 0},
            {0, 0, 400, 0, 0, 0, 0, 0, 0, 0, 0, 50}, {0, 300, 0, 450, 0, 0, 700, 0, 0, 0, 0, 0},
            {0, 490, 0, 480, 300, 0, 0, 0, 300, 0, 0, 0}, {200, 0, 600, 0, 0, 0, 300, 0, 300, 0, 0, 0},
            {0, 300, 0, 0, 400, 200, 0, 0, 100, 0, 0, -50}, {400, 300, 0, 300, -99, 0, 0, 0, 0, 450, 0, 200},
            {0, 480, 200, 300, 750, 300, 0, 0, 480, 0, 0, -1}, {300, 620, 0, 500, 500, 500, 0, 0, 500, 0, 700, 0},
            {0, 450, 500, 450, 500, 700, 0, 430, 500, 0, 0, 0},
            {600, 500, 0, 420, 520, 350, 0, 0, 480, 700, 600, 0}};

    /**
     * Indexed by messageIndex and typed out by drawTypedText, so code that changes messageIndex
     * also resets textPos. Entries 9 to 13 follow the shop cursor, 17 to 25 are chosen during a
     * run, 26 to 31 open and close a week, and 32 starts the birthday gift choice.
     */
    private final String[] messages = {"\u4e0d\u540c\u7684\u72b6\u6001\uff0c\u4f1a\u6709\u4e0d\u4e00\u6837\u7684\u65c5\u7a0b\u54e6\u3002",
            "\u8865\u8d34500G\u751f\u6d3b\u8d39\u3002", "\u65e9\u4e0a\u597d\uff0c\u7238\u7238\uff01",
            "\u563b\u563b\uff0c\u7238\u7238\u597d\u6e29\u67d4\u54e6\uff5e",
            "\u6211\u2026\u2026\u6211\u4f1a\u52aa\u529b\u7684\u2026\u2026", "\u8c22\u8c22\u7238\u7238\uff5e",
            "\u8c22\u8c22\u7238\u7238\uff0c\u6211\u592a\u7231\u4f60\u4e86\uff01",
            "\u7238\u7238\u8bb0\u9519\u4e86\u54e6\uff0c\u6211\u7684\u751f\u65e5\u8fd8\u6ca1\u5230\u3002",
            "\u521a\u521a\u5df2\u7ecf\u804a\u8fc7\u4e86\uff0c\u73b0\u5728\u8be5\u53bb\u505a\u4ec0\u4e48\u5462\uff1f",
            "\u589e\u52a0\u611f\u53d7\u3002", "\u63d0\u9ad8\u9b45\u529b\u3002",
            "\u4f7f\u4f60\u53d8\u5f97\u66f4\u806a\u660e\u3002", "\u51cf\u7f13\u75b2\u52b3\u3002",
            "\u5927\u5927\u5730\u51cf\u7f13\u75b2\u52b3\u3002", "\u786e\u5b9a\u4e86\u5417\uff1f",
            "\u6309\u7167\u884c\u7a0b\u5b89\u6392\u3002", "\u82b1\u8d39100G\u751f\u6d3b\u8d39\u3002",
            "\u6309\u90e8\u5c31\u73ed\u987a\u5229\u83b7\u5f97\u6210\u679c\u3002",
            "\u6388\u8bfe\u5185\u5bb9\u5b8c\u5168\u6ca1\u6709\u5438\u6536\u7684\u6837\u5b50\u3002",
            "\u661f\u671f\u65e5\u653e\u5047\u55bd\u3002", "\u5de5\u4f5c\u90fd\u987a\u5229\u7684\u5b8c\u6210\u3002",
            "\u4eca\u5929\u662f\u5927\u5927\u7684\u5931\u8d25...", "\u4eca\u5929\u662f\u661f\u671f\u65e5\u3002",
            "\u4eca\u5929\u597d\u9ad8\u5174\u3002", "\u73a9\u5f97\u592a\u75af\u4e86\u3002",
            "\u75b2\u52b3 > \u4f53\u529b\uff0c\u5f3a\u5236\u7597\u517b\u4e00\u5468\u3002",
            "\u73b0\u5728\u5f00\u59cb\u4e0a\u8bfe\u3002",
            "\u90fd\u662f\u4e9b\u8f9b\u82e6\u7684\u4e8b\u60c5\uff0c\u52a0\u6cb9\u554a\uff01",
            "\u653e\u677e\u653e\u677e\uff01", "\u591a\u52a0\u7ec3\u4e60\u3002", "\u5e72\u5f97\u4e0d\u9519\uff01",
            "\u6b22\u8fce\u56de\u5bb6\u3002",
            "\u4eca\u5929\u662f\u5973\u513f\u7684\u751f\u65e5\uff0c\u53ef\u9009\u62e9\u9001\u793c\u7269\u548c\u4e0d\u9001\u3002",
            "\u91d1\u94b1\u57285000G\u4ee5\u4e0a\uff0c\u624d\u53ef\u4ee5\u8d2d\u4e70\u7269\u54c1\u3002"};

    /**
     * Same codes as helpAlign and infoAlign; drawTextPages also has a code 3 for aligning with the
     * line above.
     */
    private final byte ALIGN_CENTER = 0;
    private final byte ALIGN_LEFT = 1;
    private final byte ALIGN_INDENT = 2;

    // Masks for drawTextPattern: the high bits select the outer pass, the low nine bits the inner pass
    private final int TEXT_STYLE_SHADOW = 131088;
    /**
     * 253456 is 495 × 512 + 16: the outer mask 495 sets every neighbour bit except bit 4, giving
     * an eight-way outline, and the inner 16 is bit 4, the centre. The shadow value 131088 is 256
     * × 512 + 16, putting the outer color only at bit 8, one pixel down and right.
     */
    private final int TEXT_STYLE_OUTLINE = 253456;
    /**
     * 87056 is 170 × 512 + 16; 170 sets bits 1, 3, 5 and 7, the four side neighbours, so the
     * outline leaves out the diagonals.
     */
    private final int TEXT_STYLE_CROSS_OUTLINE = 87056;

    // Screen transitions: even types close the screen, odd types open it
    private final byte TRANSITION_TYPE_COUNT = 5;
    private final byte TRANSITION_TILES_IN = 1;
    private final byte TRANSITION_HORIZONTAL_IN = 3;
    private final byte TRANSITION_VERTICAL_IN = 5;
    private final byte TRANSITION_CORNERS_IN = 7;
    private final byte TRANSITION_STRIPES_IN = 9;
    private final byte TRANSITION_EXTRA_IN = 11;
    private final byte TRANSITION_TILES_OUT = 0;
    private final byte TRANSITION_HORIZONTAL_OUT = 2;
    private final byte TRANSITION_VERTICAL_OUT = 4;
    private final byte TRANSITION_CORNERS_OUT = 6;
    private final byte TRANSITION_STRIPES_OUT = 8;
    private final byte TRANSITION_EXTRA_OUT = 10;

    // Sine of 0..90 degrees scaled by 256
    private final short[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100,
            104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177,
            181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232,
            233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255,
            255, 255, 255, 256};

    /**
     * The 256-byte record read by loadSettings: byte 0 holds the sound choice, byte 2 the has-save
     * flag, and bytes 30 to 159 the game written by saveGame.
     */
    public static byte[] saveBytes;
    public static boolean spareFlag = false;
    /**
     * Cleared by startTransition and set again when the opening half of a transition finishes;
     * run() skips update() while updatesEnabled is false, and keyPressed drops presses while
     * inputEnabled is false.
     */
    public static boolean inputEnabled = true;
    public static boolean updatesEnabled = true;
    public static boolean renderEnabled = true;

    public MainMIDlet midlet;
    /**
     * Its data array holds 14 ints, stats 0 to 12 times 100 and gold at 13; initGame creates it
     * and unloadGame drops it.
     */
    public IntArrayHolder stats;
    public Random random = new Random();
    /**
     * Used by run() to time each frame against the 60 ms cap.
     */
    public long frameStartTime;
    public long frameElapsed;

    private final Font font;
    /**
     * Set from the font at the start of every drawState call; layout code and splitLines read
     * them, so they hold real values only after the first paint.
     */
    private byte fontHeight;
    private byte charWidth;

    private Thread gameThread;
    /**
     * Set when update reaches the exit state; run() leaves its loop when it sees it.
     */
    private boolean stopRequested;

    private byte screenState;
    private byte prevScreen;
    private byte titlePage;
    private byte titleCursor;
    private byte pauseCursor;
    private byte textPage;
    private byte gameMode;
    /**
     * Makes the settings and help pages return to the pause menu instead of the title list;
     * cleared when they do.
     */
    private boolean fromPauseMenu;
    /**
     * Frames to wait before handleInput runs again while a key is held. handleInput sets 5 and
     * run() counts it down, so a held key acts once every five 60 ms frames, about 300 ms.
     */
    private byte inputCooldown;
    private boolean keyHeld;
    /**
     * The last key code, with number keys 2, 4, 5, 6 and 8 rewritten to -1 to -5; handlers set it
     * to 99 after acting so a key still held does not repeat that action.
     */
    private int keyCode;
    /**
     * A frame counter reused by many screens: splash and loading steps, scrolling text, and the
     * timers for the bought, saved and allowance notes. Code that enters a screen needing a fresh
     * count sets it to 0 first.
     */
    private int counter;

    private Image logoImage;
    private Image splashImage;
    private Image coverImage;
    private Image[] menuImages;
    /**
     * A prebuilt 176x220 background for the current game mode, replaced by loadMainImages,
     * loadPlanImages or loadRunImages.
     */
    private Image backgroundImage;
    private Image infoImage;
    private Image numberImage;
    private Image mainWordImage;
    private Image statWordImage;
    private Image planWordImage;
    private Image planIconImage;
    private Image actorImage;
    private Image birthdayInputImage;

    private Player player = null;
    private VolumeControl volume;
    /**
     * The option shown on the settings page; soundOn and saveBytes[0] follow it only when the page
     * is confirmed.
     */
    private byte soundOption;
    private boolean soundOn = true;
    /**
     * Read from byte 2 of saveBytes and set by saveGame; decides whether the first title entry
     * asks about loading.
     */
    private boolean hasSave;
    private boolean newGame;

    // Birthday as {month, day}
    private byte[] birthday = {1, 1};
    /**
     * 0 when the month digit is being edited, 1 for the day.
     */
    private byte birthdayField;
    /**
     * 9 is the sign zodiacOf gives for the default birthday of 1 January.
     */
    private byte zodiac = 9;

    private short yearValue;
    private byte currentMonth;
    /**
     * Day of the month, 1-based, and the index into scheduleSlots during a run.
     */
    private byte day;
    /**
     * Cycles 0 to 6, moving on by one with each day and with each new month; the run treats 0 as
     * the weekday with its own messages.
     */
    private byte dayOfWeek;
    /**
     * Set by startPlanning from monthDays and the leap rule; the run reads it to find the month's
     * last day.
     */
    private byte daysInMonth;
    private byte age;
    /**
     * Frames since the current run day started; a day is applied when it passes 30.
     */
    private byte dayTicks;

    private byte mainPanel;
    /**
     * The panel mainPanel switches to once the current one has slid fully off.
     */
    private byte pendingPanel;
    private byte mainButton;
    /**
     * Horizontal panel offset in 16-pixel steps: 0 is on screen and 12 is 192 pixels to the left,
     * fully off the 176-pixel screen.
     */
    private int slideOffset;
    private boolean panelSlidingIn;
    private boolean panelSlidingOut;
    /**
     * Cleared by resetMainPanel, so the allowance is paid at most once per visit to the main
     * screen.
     */
    private boolean allowanceGiven;
    /**
     * Allows one talk per visit to the main screen; reset by resetMainPanel.
     */
    private boolean talked;
    private byte talkCursor;
    /**
     * Set when the shop opens, true only with 5000 gold or more.
     */
    private boolean canShop = false;
    private byte shopCursor;

    private byte planView;
    private byte categoryCursor;
    private byte courseCursor;
    private byte jobCursor;
    private byte restCursor;
    private byte confirmCursor;
    /**
     * One entry per day with index 0 unused: category × 100 + index, or 0 for a free day. For
     * example, 205 is job 5 and 302 is rest 2.
     */
    private int[] scheduleSlots;
    /**
     * Jobs 0 to 3 start unlocked; startPlanning and applyActivity unlock the rest.
     */
    private boolean[] jobAvailable;
    private boolean[] restAvailable;
    /**
     * Completed weeks per course, counted on day 7, 14, 21, 28 and the month's last day, capped at
     * 127 so the byte cannot wrap.
     */
    private byte[] courseWeeks;
    private byte[] courseLevels;
    /**
     * Days attended per course; applyActivity turns this count into courseLevels.
     */
    private short[] courseCounts = new short[6];
    private byte[] jobWeeks;

    /**
     * 0 while days run normally, 1 while the birthday gift choice is open.
     */
    private byte runPhase;
    private byte giftCursor;
    /**
     * During a run, activityTimer first counts 20 frames before a week starts and then counts up
     * after the week ends; activityRunning and activityDone mark the two halves.
     */
    private boolean activityRunning;
    private boolean activityDone;
    private int activityTimer;
    private byte actorPose;
    private byte activityName;
    /**
     * One flag per stat 0 to 12; drawRunScreen shows a value tile for each flagged stat.
     */
    private byte[] affectedStats;

    private byte messageIndex;
    /**
     * Characters of the current message already typed; drawTypedText advances it.
     */
    private int textPos = 0;
    /**
     * Top edge of the message panel, set by whichever background builder ran last and used to
     * place text and panels.
     */
    private int panelTop;

    private String[] introLines;
    private String[] endingLines;
    private byte endingIndex;

    private boolean transitionActive;
    private byte transitionType;
    private int transitionFrame = 0;
    private byte nextState;
    /**
     * titlePage or gameMode to apply when finishTransitionOut switches to state 3 or 5.
     */
    private byte nextSubState;

    /**
     * Loads only the two splash images; everything else is loaded step by step in update() once
     * the thread runs.
     */
    public GameCanvas(MainMIDlet game) {
        this.midlet = game;
        // The anchor 20 used throughout is TOP | LEFT.
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.inputCooldown = 0;
        this.keyHeld = false;
        this.setFullScreenMode(true);
        logoImage = loadImage("/mlogo.png");
        splashImage = loadImage("/splogo.png");
        screenState = 0;
    }

    /**
     * Ignored while a transition is already running, so a second request cannot change its target
     * midway; updates and input stay frozen until the opening half ends in drawTransition.
     */
    private void startTransition(byte nextState, byte nextSubState) {
        if (!transitionActive) {
            updatesEnabled = false;
            inputEnabled = false;
            transitionActive = true;
            transitionType = (byte) (randomInt(0, 5) * 2);
            this.nextState = nextState;
            this.nextSubState = nextSubState;
        }
    }

    /**
     * Leaves nextSubState as it was; finishTransitionOut reads it only for states 3 and 5.
     */
    private void startTransition(byte nextState) {
        if (!transitionActive) {
            updatesEnabled = false;
            inputEnabled = false;
            transitionActive = true;
            transitionType = (byte) (randomInt(0, 5) * 2);
            this.nextState = nextState;
        }
    }

    /**
     * The 176x220 screen size is written out as numbers throughout rather than read from the
     * canvas.
     */
    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Builds the run screen background once into an offscreen image: the centred backdrop, the
     * 100x57 date-and-gold box cut from the top left of infoImage, the soft-key strip and a framed
     * panel two text lines high. It needs infoImage loaded and sets panelTop to the panel's top
     * edge.
     */
    private Image createRunBackground() {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setFont(font);
        Image bg = loadImage("/bg2.png");
        g.drawImage(bg, (176 - bg.getWidth() >> 1), 0, 20);
        int x = 4;
        int y = 2;
        g.setClip(x, y, 100, 57);
        g.drawImage(infoImage, x, y, 20);
        g.setClip(0, 0, 176, 220);
        g.setColor(15198166);
        g.fillRect(0, 220 - fontHeight - 4, 176, fontHeight + 4);
        g.setColor(10040115);
        // With a 12-pixel font the panel is 13 × 2 + 8 = 34 pixels high and starts at 220 − 34 −
        // 16 = 170, just above the strip.
        int boxHeight = (fontHeight + 1) * 2 + 8;
        int boxX = 0;
        int boxY = 220 - boxHeight - (fontHeight + 4);
        g.setColor(10040115);
        g.fillRect(boxX, boxY, 176, boxHeight);
        g.setColor(13931925);
        // Three rectangles, each one pixel inside the last, make a three-pixel frame.
        for (int i = 0; i < 3; i++) {
            g.drawRect(boxX + i, boxY + i, 176 - (i << 1) - 1, boxHeight - (i << 1) - 1);
        }
        panelTop = boxY;
        return image;
    }

    /**
     * Builds the main screen background: backdrop, actor image at the right edge, soft-key strip
     * and a framed panel, with the age image straddling the panel's top by half its height. It
     * draws age through numberImage, so initGame and loadInfoImages must have run, and sets
     * panelTop to the age image's top.
     */
    private Image createMainBackground() {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setFont(font);
        Image bg = loadImage("/bg1.png");
        g.drawImage(bg, (176 - bg.getWidth() >> 1), 0, 20);
        int actorY = 10;
        Image actor = loadImage("/actor.png");
        g.drawImage(actor, 176 - actor.getWidth(), actorY, 20);
        g.setColor(15198166);
        g.fillRect(0, 220 - fontHeight - 4, 176, fontHeight + 4);
        Image ageImage = loadImage("/age.png");
        g.setColor(10040115);
        int boxHeight = (fontHeight + 1) * 2 + 4 + ageImage.getHeight() / 2;
        int boxX = 0;
        int boxY = 220 - boxHeight - (fontHeight + 4);
        g.setColor(10040115);
        g.fillRect(boxX, boxY, 176, boxHeight);
        g.setColor(13931925);
        for (int i = 0; i < 3; i++) {
            g.drawRect(boxX + i, boxY + i, 176 - (i << 1) - 1, boxHeight - (i << 1) - 1);
        }
        g.drawImage(ageImage, boxX, boxY - ageImage.getHeight() / 2, 20);
        panelTop = boxY - ageImage.getHeight() / 2;
        drawNumber(g, age, boxX + 58, panelTop + 8, 8);
        return image;
    }

    /**
     * Builds the planner background: header, a 7x6 calendar of 24x19 cells with one-pixel gaps,
     * year and month, the day numbers, and the bottom panel. It reads yearValue, currentMonth,
     * dayOfWeek and daysInMonth, so startPlanning must run before it.
     */
    private Image createPlanBackground() {
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(10040115);
        g.fillRect(0, 0, 176, 220);
        Image header = loadImage("/planList.png");
        g.drawImage(header, (176 - header.getWidth() >> 1), 0, 20);
        int gridX = 1;
        int gridY = header.getHeight();
        int cellW = 24;
        int cellH = 19;
        int tileX = 96;
        int tileY = 57;
        Image icons = loadImage("/planIcon.png");
        // Empty calendar cells
        for (int row = 5; row >= 0; row--) {
            for (int col = 6; col >= 0; col--) {
                g.setClip(gridX + col * (cellW + 1), gridY + row * (cellH + 1), cellW, cellH);
                // Each cell clips a 24x19 window and shifts the icon sheet so the empty-cell tile
                // at (96, 57), column 4 of row 3, shows through.
                g.drawImage(icons, gridX + col * (cellW + 1) - tileX, gridY + row * (cellH + 1) - tileY, 20);
            }
        }
        int yearX = 9;
        int monthX = 46;
        int headerY = 4;
        drawNumber(g, yearValue, yearX, headerY, 0);
        drawNumber(g, currentMonth, monthX, headerY, 0);
        int dayCol = this.dayOfWeek;
        int dayRow = 0;
        int wideX = 12;
        int narrowX = 15;
        int dayY = 9;
        // Day numbers start in the column of dayOfWeek, the weekday of day 1, and wrap to a new
        // row after column 6; two-digit days start at x 12 within the cell instead of 15.
        for (int d = 1; d <= daysInMonth; d++) {
            drawNumber(g, d, gridX + (d >= 10 ? wideX : narrowX) + dayCol * (cellW + 1),
                    gridY + dayY + dayRow * (cellH + 1), 1);
            if (++dayCol % 7 == 0) {
                dayCol = 0;
                dayRow++;
            }
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(15198166);
        g.fillRect(0, 220 - fontHeight - 2, 176, fontHeight + 4);
        g.setColor(10040115);
        // The panel fills from below the six calendar rows, at gridY + 120, down to the soft-key
        // strip.
        int boxHeight = 220 - (gridY + (cellH + 1) * 6) - (fontHeight + 4);
        int boxX = 0;
        int boxY = gridY + (cellH + 1) * 6;
        panelTop = boxY;
        g.setColor(10040115);
        g.fillRect(boxX, boxY, 176, boxHeight);
        g.setColor(13931925);
        for (int i = 0; i < 3; i++) {
            g.drawRect(boxX + i, boxY + i, 176 - (i << 1) - 1, boxHeight - (i << 1) - 1);
        }
        return image;
    }

    // Scrolls the lines upwards, fading them towards the screen edges
    private void drawScrollingText(Graphics g, String[] lines) {
        // The skip label is drawn at the bottom right; handleIntroInput skips on -7.
        fillScreen(g, 0);
        g.setColor(16777215);
        g.drawString("\u8df3\u8fc7", 176 - font.stringWidth("\u8df3\u8fc7") - 2, 220 - fontHeight - 2, 20);
        for (int i = 0; i < lines.length; i++) {
            int x = (176 - font.stringWidth(lines[i]) >> 1);
            // The first line is shifted right by one character width and the last is aligned with
            // the line before, matching splitLines, which makes the first line two characters
            // shorter.
            if (i == 0) {
                x = (176 - font.stringWidth(lines[i]) >> 1) + charWidth;
            } else if (i == lines.length - 1) {
                x = (176 - font.stringWidth(lines[i - 1]) >> 1);
            }
            // counter rises by one each frame, so each line moves up two pixels per frame; line i
            // starts 220 pixels down plus i × (fontHeight + 4).
            int y = 220 - (counter << 1) + i * (fontHeight + 4);
            int fade = Math.abs(110 - y) << 1;
            if (fade >= 255) {
                fade = 255;
            }
            if (fade <= 0) {
                fade = 0;
            }
            int level = 255 - fade;
            // Graphics.setColor uses only the low 24 bits, so the drawn color is the grey level in
            // all three channels.
            g.setColor(2130706432 + level * 65536 + level * 256 + level);
            if (y > 0 && y + 16 < 220) {
                g.drawString(lines[i], x, y, 20);
            }
        }
        counter++;
    }

    /**
     * Draws a two-row choice box centred on screen with a double highlight around the selected
     * row; the box height is fixed for two rows whatever the options' length.
     */
    private void drawChoiceBox(Graphics g, String[] options, byte selected) {
        int lineH = fontHeight + 8;
        int w = charWidth + 56;
        int h = lineH * 2 + 8;
        int x = (176 - w >> 1);
        int y = (220 - h >> 1);
        g.setClip(0, 0, 176, 220);
        g.setColor(10040115);
        g.fillRect(x, y, w, h);
        g.setColor(16777215);
        g.drawRect(x, y, w, h);
        g.setColor(16777215);
        for (int i = options.length - 1; i >= 0; i--) {
            g.drawString(options[i], (176 - font.stringWidth(options[i]) >> 1), y + 8 + lineH * i, 20);
        }
        g.setColor(7926207);
        g.drawRect(x + 3, y + 4 + lineH * selected, w - 6, lineH - 2);
        g.drawRect(x + 4, y + 5 + lineH * selected, w - 6 - 2, lineH - 4);
    }

    /**
     * The question uses the eight-way outline style 253456; both option lines start at the x that
     * centres the longer second line, so their left edges line up.
     */
    private void drawLoadPrompt(Graphics g) {
        fillScreen(g, 0);
        String question = "\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f";
        drawOutlinedText(g, question, (176 - font.stringWidth(question) >> 1), (220 - fontHeight >> 1), 1677882,
                10153653, 253456);
        g.setColor(16777215);
        String yesLine = "\u662f  \u7ee7\u7eed\u6e38\u620f";
        String noLine = "\u5426  \u5f00\u59cb\u65b0\u6e38\u620f";
        g.drawString(yesLine, (176 - font.stringWidth(noLine) >> 1), 110 + fontHeight * 2, 20);
        g.drawString(noLine, (176 - font.stringWidth(noLine) >> 1), 110 + fontHeight * 3 + 4, 20);
        g.drawString("\u662f", 2, 220 - fontHeight - 2, 20);
        g.drawString("\u5426", 176 - charWidth - 2, 220 - fontHeight - 2, 20);
    }

    /**
     * Draws the run screen: background, soft-key labels, date and gold in the info box, and, once
     * a week has started, the actor, the activity label and the stat tiles, with the gift choice
     * on top during a birthday.
     */
    private void drawRunScreen(Graphics g) {
        g.drawImage(backgroundImage, (176 - backgroundImage.getWidth() >> 1), (220 - backgroundImage.getHeight() >> 1), 20);
        g.setClip(0, 0, 176, 220);
        g.setColor(10040115);
        g.drawString("\u6682\u505c", 2, 220 - fontHeight - 2, 20);
        g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355",
                176 - font.stringWidth("\u8fd4\u56de\u4e3b\u83dc\u5355") - 2, 220 - fontHeight - 2, 20);
        int x = 4;
        int y = 2;
        drawNumber(g, yearValue, x + 29, y + 8, 4);
        drawNumber(g, currentMonth, x + 47, y + 22, 5);
        drawNumber(g, day, x + 68, y + 18, 6);
        drawNumber(g, dayOfWeek, x + 33, y + 19, 7);
        drawNumber(g, stats.data[13], x + 15, y + 44, 3);
        if (activityRunning) {
            int blockHeight = actorImage.getHeight() + 2 + fontHeight + 3;
            // Centres the actor-plus-label block between the bottom of the info box (y + 57) and
            // panelTop.
            int actorY = (panelTop - y - 57 - blockHeight >> 1) + (y + 57);
            g.drawImage(actorImage, (88 - actorImage.getWidth() >> 1), actorY, 20);
            int labelW = font.stringWidth(activityNames[activityName]) + 7;
            int labelH = fontHeight + 3;
            int labelX = (88 - labelW >> 1);
            int labelY = actorY + actorImage.getHeight() + 2;
            g.setColor(10040115);
            g.fillRect(labelX, labelY, labelW, labelH + 2);
            g.setColor(16777215);
            g.drawRect(labelX, labelY, labelW, labelH + 2);
            g.drawString(activityNames[activityName], labelX + 4, labelY + 1, 20);
            // Stack the affected stats upwards from the panel
            int tileW = 62;
            int tileH = 19;
            int step = tileH - 4;
            int tileX = 176 - tileW - 6;
            int baseY = panelTop - tileH;
            byte shown = 0;
            g.setClip(0, 0, 176, 220);
            // Flagged stats stack upwards from just above the panel, 15 pixels apart, highest stat
            // index at the bottom, each showing the stored value divided by 100.
            for (int i = affectedStats.length - 1; i >= 0; i--) {
                if (affectedStats[i] == 1) {
                    g.setClip(tileX, baseY - shown * step, tileW, tileH);
                    g.drawImage(infoImage, tileX, baseY - shown * step - 76, 20);
                    g.setClip(0, 0, 176, 220);
                    g.setColor(16777215);
                    g.fillRect(tileX + 5, baseY - shown * step + 3, 29, 13);
                    g.setClip(tileX + 5, baseY - shown * step + 3, 29, 13);
                    g.drawImage(statWordImage, tileX + 5, baseY - shown * step + 3 - i * 13, 20);
                    drawNumber(g, stats.data[i] / 100, tileX + 35, baseY - shown * step + 5, 2);
                    shown++;
                }
            }
            if (runPhase == 1) {
                drawChoiceBox(g, new String[]{"\u9001\u793c\u7269", "\u4e0d\u9001\u793c\u7269"}, giftCursor);
            }
        }
        drawTypedText(g, messages[messageIndex], 16777215, 6, panelTop + 3);
    }

    /**
     * Sets up on its first call after the image was freed: resets the birthday to 1 January with
     * the month selected and loads the input sheet.
     */
    private void drawBirthdayInput(Graphics g) {
        if (birthdayInputImage == null) {
            birthday[1] = 1;
            birthday[0] = 1;
            birthdayField = 0;
            birthdayInputImage = loadImage("/input.png");
        }
        int x = 15;
        int y = 30;
        int digitW = 10;
        int digitH = 12;
        fillScreen(g, 16631753);
        g.setClip(x, y, 146, 160);
        g.drawImage(birthdayInputImage, x, y, 20);
        // Two-digit months start 5 pixels further left so their pair of digits takes the single
        // digit's place; month 12 draws digits 1 and 2 at offsets 69 and 79.
        int monthX = x + (birthday[0] >= 10 ? 69 : 74);
        y += 57;
        if (birthday[0] >= 10) {
            g.setClip(monthX, y, digitW, digitH);
            // The field being edited takes its digits from sheet row 172 and the other field from
            // row 160.
            g.drawImage(birthdayInputImage, monthX - birthday[0] / 10 * digitW, y - (birthdayField != 0 ? 160 : 172), 20);
            g.setClip(monthX + digitW, y, digitW, digitH);
            g.drawImage(birthdayInputImage, monthX + digitW - birthday[0] % 10 * digitW,
                    y - (birthdayField != 0 ? 160 : 172), 20);
        } else {
            g.setClip(monthX, y, digitW, digitH);
            g.drawImage(birthdayInputImage, monthX - birthday[0] % 10 * digitW, y - (birthdayField != 0 ? 160 : 172), 20);
        }
        int dayBaseX = 15;
        int dayY = 30;
        int dayX = dayBaseX + (birthday[1] >= 10 ? 100 : 105);
        dayY += 57;
        if (birthday[1] >= 10) {
            g.setClip(dayX, dayY, digitW, digitH);
            g.drawImage(birthdayInputImage, dayX - birthday[1] / 10 * digitW, dayY - (birthdayField != 1 ? 160 : 172), 20);
            g.setClip(dayX + digitW, dayY, digitW, digitH);
            g.drawImage(birthdayInputImage, dayX + digitW - birthday[1] % 10 * digitW,
                    dayY - (birthdayField != 1 ? 160 : 172), 20);
        } else {
            g.setClip(dayX, dayY, digitW, digitH);
            g.drawImage(birthdayInputImage, dayX - birthday[1] % 10 * digitW, dayY - (birthdayField != 1 ? 160 : 172), 20);
        }
        int cursorBaseX = 15;
        int cursorY = 30;
        // The cursor sits under the month at offset 75 or the day at 106, cut from column 100, row
        // 160 of the sheet.
        int cursorX = cursorBaseX + (birthdayField == 0 ? 75 : 106);
        cursorY += 51;
        g.setClip(cursorX, cursorY, 8, 24);
        g.drawImage(birthdayInputImage, cursorX - 100, cursorY - 160, 20);
        int signW = 36;
        int signH = 14;
        int signX = (176 - signW >> 1);
        int signY = 146;
        g.setClip(signX, signY, signW, signH);
        // The sign label is the 36x14 cell at column 146, row zodiac × 14 of the same sheet.
        g.drawImage(birthdayInputImage, signX - 146, signY - zodiac * signH, 20);
        g.setClip(0, 0, 176, 220);
        g.setColor(10040115);
        g.drawString("\u786e\u5b9a", 2, 220 - fontHeight - 2, 20);
    }

    /**
     * counter climbs to 10 in each loading state, so the label reads 0 to 100 percent and the bar
     * grows 16 pixels per step to its full 160.
     */
    private void drawLoading(Graphics g) {
        fillScreen(g, 0);
        g.setColor(16777215);
        g.drawString("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019...",
                (176 - font.stringWidth("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019...") >> 1), 110 - fontHeight - 16, 20);
        String percent = "" + counter * 10 + " % ";
        g.drawString(percent, (176 - font.stringWidth(percent) >> 1), 126, 20);
        int barX = 8;
        int barY = 106;
        int barW = 160;
        int barH = 8;
        g.setColor(16777215);
        g.drawRect(barX - 2, barY - 2, barW + 4, barH + 4);
        g.fillRect(barX, barY, barW * (counter * 10) / 100, barH);
    }

    /**
     * Draws the status panel shifted left by slideOffset × 16: the info box and the 2x2 button
     * grid, the selected button taking its frame from sheet row 76 instead of 57 and its own fill
     * color.
     */
    private void drawStatusPanel(Graphics g) {
        int x = 4 - slideOffset * 16;
        int y = 2;
        g.setClip(x, y, 100, 57);
        g.drawImage(infoImage, x, y, 20);
        drawNumber(g, yearValue, x + 29, y + 8, 4);
        drawNumber(g, currentMonth, x + 47, y + 22, 5);
        drawNumber(g, day, x + 68, y + 18, 6);
        drawNumber(g, dayOfWeek, x + 33, y + 19, 7);
        drawNumber(g, stats.data[13], x + 15, y + 44, 3);
        for (int i = 3; i >= 0; i--) {
            int bx = 8 + i % 2 * 40;
            int by = 70 + i / 2 * 22;
            g.setClip(x + bx, y + by, 35, 19);
            g.drawImage(infoImage, x + bx - 62, y + by - (mainButton == i ? 76 : 57), 20);
            bx += 5;
            by += 3;
            g.setClip(0, 0, 176, 220);
            g.setColor(mainButton == i ? 13749355 : 16777215);
            g.fillRect(x + bx, y + by, 24, 13);
            g.setClip(x + bx, y + by, 24, 13);
            g.drawImage(mainWordImage, x + bx - i * 24, y + by, 20);
        }
        // counter is decremented on every frame this panel draws; updateMain sets 30 when the
        // allowance is paid, so its message shows for about 29 frames.
        if (--counter > 0 && allowanceGiven) {
            drawTypedText(g, messages[messageIndex], 16777215, 6, panelTop + 21);
        }
    }

    /**
     * Shows the talk options until one is chosen, then the reply text once the slide has settled;
     * the reply still types from the start because openPanel reset textPos and nothing typed while
     * the menu was up.
     */
    private void drawTalkPanel(Graphics g) {
        if (!talked) {
            int lineH = fontHeight + 1;
            int w = charWidth * 6 + 10;
            int h = lineH * talkOptions.length + 4;
            int x = 8 - slideOffset * 16;
            int y = (panelTop - h >> 1);
            g.setColor(9513776);
            g.fillRect(x, y, w, h);
            g.setColor(16698763);
            g.drawRect(x, y, w, h);
            for (int i = talkOptions.length - 1; i >= 0; i--) {
                g.setColor(talkCursor == i ? 5872639 : 16777215);
                g.drawString(talkOptions[i], x + 4, y + 4 + i * lineH, 20);
            }
        } else if (slideOffset == 0) {
            drawTypedText(g, messages[messageIndex], 16777215, 6, panelTop + 21);
        }
        g.setColor(10040115);
        g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 2, 220 - fontHeight - 2, 20);
    }

    /**
     * Lays out stats 0 to 2 down the left at rows 0 to 2, then pairs (3, 4) to (11, 12) in rows 3
     * to 7, odd stats on the left and even on the right at x 62, each tile showing its name cell
     * and value divided by 100.
     */
    private void drawStatsPanel(Graphics g) {
        int tileW = 62;
        int tileH = 19;
        int step = tileH - 4;
        int x = 0 - slideOffset * 16;
        int y = (panelTop - step * 8 >> 1);
        for (int i = 12; i >= 0; i--) {
            int dx = i <= 2 ? 0 : (i + 1) % 2 * tileW;
            int dy = i <= 2 ? i * step : (i + 3 >> 1) * step;
            g.setClip(x + dx, y + dy, tileW, tileH);
            g.drawImage(infoImage, x + dx, y + dy - (i <= 2 ? 57 : i % 2 == 1 ? 57 : 76), 20);
            int wx = dx + (i <= 2 ? 9 : i % 2 == 1 ? 9 : 4);
            dy += 3;
            g.setClip(0, 0, 176, 220);
            g.setColor(16777215);
            g.fillRect(x + wx, y + dy, 29, 13);
            g.setClip(x + wx, y + dy, 29, 13);
            g.drawImage(statWordImage, x + wx, y + dy - i * 13, 20);
            wx += 30;
            dy += 2;
            drawNumber(g, stats.data[i] / 100, x + wx, y + dy, 2);
        }
        if (slideOffset == 0) {
            drawTypedText(g, messages[messageIndex], 16777215, 6, panelTop + 21);
        }
        g.setColor(10040115);
        g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 2, 220 - fontHeight - 2, 20);
    }

    /**
     * Lists the items with prices in gold (table value × 10) when canShop is set, otherwise a
     * single empty-shop line.
     */
    private void drawShopPanel(Graphics g) {
        int lineH = this.fontHeight + 1;
        int rows = 5;
        int w = charWidth * 6 + 4;
        int h = lineH * rows + 4;
        int x = 4 - slideOffset * 16;
        int y = (panelTop - h >> 1);
        g.setColor(9513776);
        g.fillRect(x, y, w, h);
        g.setColor(16698763);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        if (canShop) {
            g.setColor(16777215);
            for (int i = itemNames.length - 1; i >= 0; i--) {
                g.drawString(itemNames[i], x + 6, y + 4 + i * lineH, 20);
                String price = itemPrices[i] * 10 + "G";
                g.drawString(price, x + w - font.stringWidth(price) - 4, y + 4 + i * lineH, 20);
            }
            g.setColor(7926207);
            g.drawRect(x + 3, y + 2 + lineH * shopCursor, w - 6, this.fontHeight + 2);
            g.drawRect(x + 4, y + 3 + lineH * shopCursor, w - 6 - 2, this.fontHeight);
            // buyItem's caller sets counter to 20, so the bought note covers the list for about 19
            // frames and further buys wait until it runs out.
            if (--counter > 0) {
                String bought = "\u5df2\u7ecf\u8d2d\u4e70";
                int boughtW = font.stringWidth(bought);
                byte boughtH = this.fontHeight;
                int bx = (176 - boughtW >> 1);
                int by = (220 - boughtH >> 1);
                g.setColor(10040115);
                g.fillRect(bx - 2, by - 2, boughtW + 5, boughtH + 5);
                g.setColor(268435455);
                g.drawRect(bx - 2, by - 2, boughtW + 5, boughtH + 5);
                g.drawString(bought, bx, by, 20);
            }
        } else {
            g.setColor(16777215);
            g.drawString("\u65e0\u7269\u54c1", x + 6, y + 4, 20);
        }
        if (slideOffset == 0) {
            drawTypedText(g, messages[messageIndex], 16777215, 6, panelTop + 21);
        }
        g.setColor(10040115);
        g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 2, 220 - this.fontHeight - 2, 20);
    }

    /**
     * Draws the main background and the panel selected by mainPanel: 0 status, 1 stats, 2 talk, 3
     * shop.
     */
    private void drawMainScreen(Graphics g) {
        g.drawImage(backgroundImage, (176 - backgroundImage.getWidth() >> 1), (220 - backgroundImage.getHeight() >> 1), 20);
        g.setClip(0, 0, 176, 220);
        g.setColor(10040115);
        g.drawString("\u83dc\u5355", 2, 220 - fontHeight - 2, 20);
        switch (mainPanel) {
            case 0:
                drawStatusPanel(g);
                break;
            case 1:
                drawStatsPanel(g);
                break;
            case 2:
                drawTalkPanel(g);
                break;
            case 3:
                drawShopPanel(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the cover and only the menu image for titleCursor, placed at that entry's own row.
     */
    private void drawTitleMenu(Graphics g) {
        int x = 0;
        int y = 106;
        int gap = 0;
        g.drawImage(coverImage, (176 - coverImage.getWidth() >> 1), (220 - coverImage.getHeight() >> 1), 20);
        for (int i = menuImages.length - 1; i >= 0; i--) {
            if (titleCursor == i) {
                g.drawImage(menuImages[i], x, y + i * (menuImages[i].getHeight() + gap), 20);
            }
        }
    }

    // Draws up to six digits from the number sheet without leading zeros
    private void drawNumber(Graphics g, int value, int x, int y, int style) {
        // For 1440 the digits are {0, 0, 1, 4, 4, 0}, so first is 2 and four digits are drawn; for
        // 0 the last digit is kept and a single 0 appears. Values above 999999 lose their higher
        // digits.
        int first = 0;
        int[] digits = {value / 100000 % 10, value / 10000 % 10, value / 1000 % 10, value / 100 % 10, value / 10 % 10,
                value % 10};
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] != 0 || i == digits.length - 1) {
                first = i;
                break;
            }
        }
        // Width, height and sheet row of each digit style
        byte[] styles = {5, 8, 0, 5, 8, 8, 6, 9, 16, 7, 9, 25, 7, 8, 34, 8, 8, 42, 10, 11, 50, 12, 11, 61, 5, 9, 72};
        // Style 2, used for stat values, is 7 wide, 9 high and starts at row 25 of the sheet;
        // style 8, used for age, starts at row 72.
        byte digitW = styles[style * 3 + 0];
        byte digitH = styles[style * 3 + 1];
        byte sheetY = styles[style * 3 + 2];
        for (int i = 0; i < digits.length - first; i++) {
            g.setClip(x + i * (digitW + 1), y, digitW, digitH);
            // Each digit clips a window one digit wide and shifts the sheet left by digit × width
            // so that digit shows; digits are spaced width + 1 apart.
            g.drawImage(numberImage, x + i * (digitW + 1) - digits[i + first] * digitW, y - sheetY, 20);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Draws one 24x13 word from planWordImage, a grid 13 cells wide, over a colored fill; tile 22
     * is column 9 of row 1.
     */
    private void drawWordTile(Graphics g, int x, int y, int color, byte tile) {
        int w = 24;
        int h = 13;
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setClip(x, y, w, h);
        g.drawImage(planWordImage, x - tile % 13 * w, y - tile / 13 * h, 20);
    }

    /**
     * Walks the filled slots from day 1 and places each icon in the calendar starting at
     * dayOfWeek's column, moving on only for filled slots, so it matches the day numbers while
     * slots are filled from day 1 without gaps.
     */
    private void drawScheduleIcons(Graphics g) {
        byte icon = 0;
        int col = this.dayOfWeek;
        int row = 0;
        int gridX = 1;
        int gridY = 22;
        int cellW = 24;
        int cellH = 19;
        for (int i = 1; i < scheduleSlots.length; i++) {
            if (scheduleSlots[i] != 0) {
                switch (scheduleSlots[i] / 100) {
                    case 1:
                        icon = courseIcons[scheduleSlots[i] % 100];
                        break;
                    case 2:
                        icon = jobIcons[scheduleSlots[i] % 100];
                        break;
                    case 3:
                        icon = restIcons[scheduleSlots[i] % 100];
                        break;
                    default:
                        break;
                }
                g.setClip(0, 0, 176, 220);
                g.setClip(gridX + col * (cellW + 1), gridY + row * (cellH + 1), cellW, cellH);
                g.drawImage(planIconImage, gridX + col * (cellW + 1) - icon % 6 * cellW,
                        gridY + row * (cellH + 1) - icon / 6 * cellH, 20);
                col++;
                if (col % 7 == 0) {
                    col = 0;
                    row++;
                }
            }
        }
    }

    private void drawPlanScreen(Graphics g) {
        g.drawImage(backgroundImage, (176 - backgroundImage.getWidth() >> 1), (220 - backgroundImage.getHeight() >> 1), 20);
        g.setClip(0, 0, 176, 220);
        g.setColor(10040115);
        g.drawString("\u83dc\u5355", 2, 220 - fontHeight - 2, 20);
        g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 2, 220 - fontHeight - 2, 20);
        drawScheduleIcons(g);
        int tileW = 24;
        int tileH = 13;
        switch (planView) {
            case 0:
                {
                    int gap = 10;
                    // Shift binds last, so this is (176 − 72 − 20) / 2 = 42, centring three tiles
                    // with 10-pixel gaps.
                    int x = 176 - tileW * 3 - gap * 2 >> 1;
                    int y = (220 - panelTop - (fontHeight + 2) - tileH >> 1) + panelTop;
                    for (int i = 2; i >= 0; i--) {
                        drawWordTile(g, x + (tileW + gap) * i, y, categoryCursor == i ? 16046883 : 16777215, (byte) (22 + i));
                    }
                    break;
                }
            case 1:
                {
                    int gap = 10;
                    int rowGap = 4;
                    int x = 176 - tileW * 3 - gap * 2 >> 1;
                    int y = (220 - panelTop - (fontHeight + 2) - (tileH * 2 + rowGap) >> 1) + panelTop;
                    for (int i = 5; i >= 0; i--) {
                        drawWordTile(g, x + (tileW + gap) * (i % 3), y + (tileH + rowGap) * (i / 3),
                                courseCursor == i ? 14618640 : 16777215, (byte) i);
                    }
                    break;
                }
            case 2:
                {
                    int gap = 5;
                    int rowGap = 2;
                    // Five job tiles per row with 5-pixel gaps start at x 18; job i sits at column
                    // i % 5 and row i / 5, and locked jobs leave their cell empty.
                    int x = 176 - tileW * 5 - 4 * gap >> 1;
                    int y = (220 - panelTop - (fontHeight + 2) - (tileH * 3 + rowGap * 2) >> 1) + panelTop;
                    for (int i = 13; i >= 0; i--) {
                        if (jobAvailable[i]) {
                            drawWordTile(g, x + (tileW + gap) * (i % 5), y + (tileH + rowGap) * (i / 5),
                                    jobCursor == i ? 14618640 : 16777215, (byte) (6 + i));
                        }
                    }
                    break;
                }
            case 3:
                {
                    int gap = 20;
                    int x = 176 - tileW * 2 - gap >> 1;
                    int y = (220 - panelTop - (fontHeight + 2) - tileH >> 1) + panelTop;
                    for (int i = 1; i >= 0; i--) {
                        if (restAvailable[i]) {
                            drawWordTile(g, x + (tileW + gap) * i, y, restCursor == i ? 14618640 : 16777215, (byte) (i + 20));
                        }
                    }
                    break;
                }
            case 4:
                // The yes/no box shows only while the confirm question is the message; choosing
                // yes changes messageIndex, which removes the box during the countdown.
                if (messageIndex == 14) {
                    int lineH = fontHeight + 8;
                    int w = charWidth + 56;
                    int h = lineH * 2 + 8;
                    int x = (176 - w >> 1);
                    int y = (220 - h >> 1);
                    g.setClip(0, 0, 176, 220);
                    g.setColor(10040115);
                    g.fillRect(x, y, w, h);
                    g.setColor(16777215);
                    g.drawRect(x, y, w, h);
                    g.setColor(16777215);
                    for (int i = yesNo.length - 1; i >= 0; i--) {
                        g.drawString(yesNo[i], (176 - font.stringWidth(yesNo[i]) >> 1), y + 8 + lineH * i, 20);
                    }
                    g.setColor(7926207);
                    g.drawRect(x + 3, y + 4 + lineH * confirmCursor, w - 6, lineH - 2);
                    g.drawRect(x + 4, y + 5 + lineH * confirmCursor, w - 6 - 2, lineH - 4);
                }
                drawTypedText(g, messages[messageIndex], 16777215, 6, panelTop + 8);
                break;
            default:
                break;
        }
    }

    // Types the text out one character per frame, wrapping at the screen width
    private void drawTypedText(Graphics g, String text, int color, int x, int y) {
        int speed = 1;
        byte lineHeight = this.fontHeight;
        // With a 12-pixel character this is 176 / 12 − 2 = 12 characters per line; textPos 30 then
        // draws lines of 12, 12 and 6 characters.
        byte perLine = (byte) (176 / charWidth - 2);
        int shown = textPos / speed;
        int lastLine = shown / perLine;
        g.setClip(0, 0, 176, 220);
        g.setColor(color);
        for (int line = 0; line <= lastLine; line++) {
            g.drawString(text.substring(line * perLine, shown < (line + 1) * perLine ? shown : (line + 1) * perLine), x,
                    y + line * lineHeight, 20);
        }
        if (shown < text.length()) {
            textPos++;
        }
    }

    /**
     * The current sound option is drawn at x 40 with "<" 16 pixels before it and ">" ending 16
     * pixels after it.
     */
    private void drawSettings(Graphics g) {
        fillScreen(g, 0);
        g.setColor(91550);
        g.drawString("\u8bbe  \u7f6e", (176 - font.stringWidth("\u8bbe  \u7f6e") >> 1), 24, 20);
        int x = 40;
        int y = 60;
        g.setColor(91550);
        g.drawString(soundOptions[soundOption], x, y, 20);
        int width = font.stringWidth(soundOptions[soundOption]);
        g.setColor(16777215);
        g.drawString("<", x - 16, y, 20);
        g.drawString(">", x + width + 16 - font.stringWidth(">"), y, 20);
        g.drawString("\u786e\u5b9a", 2, 220 - fontHeight - 2, 20);
    }

    // Draws the text at each of the nine offsets around (x, y) whose bit is set in mask
    private void drawTextPattern(Graphics g, String text, int x, int y, int color, int mask) {
        // Walks the 3x3 grid row by row from (x − 1, y − 1): bit 0 is top left, bit 4 the point
        // itself, bit 8 bottom right; bits above 8 are not tested.
        int px = x - 1;
        int py = y - 1;
        int bit = 1;
        g.setColor(color);
        while (true) {
            if ((bit & mask) != 0) {
                g.drawString(text, px, py, 20);
            }
            px++;
            if (px > x + 1) {
                py++;
                if (py > y + 1) {
                    return;
                }
                px = x - 1;
            }
            bit <<= 1;
        }
    }

    /**
     * The outer color is drawn first so the inner pass lands on top of it.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int outerColor, int innerColor, int style) {
        drawTextPattern(g, text, x, y, outerColor, style >> 9);
        drawTextPattern(g, text, x, y, innerColor, style);
    }

    /**
     * Items are centred with the selected one in its own outline and fill colors; the list is
     * vertically centred for five rows.
     */
    private void drawPauseMenu(Graphics g) {
        int lineH = fontHeight + 5;
        int x = 0;
        int y = (220 - lineH * 5 >> 1);
        fillScreen(g, 0);
        for (int i = mainMenuItems.length - 1; i >= 0; i--) {
            drawOutlinedText(g, mainMenuItems[i], x + (176 - font.stringWidth(mainMenuItems[i]) >> 1), y + lineH * i,
                    pauseCursor == i ? 16777215 : 416668, pauseCursor == i ? 26265 : 14020346, 253456);
        }
        g.setColor(16777215);
        g.drawString("\u786e\u5b9a", 2, 220 - fontHeight - 2, 20);
        g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 2, 220 - fontHeight - 2, 20);
        // While the counter set by the save entry is positive, a saved note replaces the whole
        // menu; counter drops by one each frame here.
        if (--counter > 0) {
            fillScreen(g, 0);
            g.setColor(16777215);
            g.drawString("\u4fdd\u5b58\u5b8c\u6bd5",
                    (176 - font.stringWidth("\u4fdd\u5b58\u5b8c\u6bd5") >> 1), (220 - fontHeight >> 1), 20);
        }
    }

    /**
     * Lines start at a y that centres a block of eight lines above the bottom labels, and each
     * line's x comes from its alignment code.
     */
    private void drawTextPages(Graphics g, String[][] pages, byte page, byte[][] align) {
        fillScreen(g, 0);
        g.setColor(16777215);
        int x = 0;
        int lineH = fontHeight + 3;
        for (int i = 0; i < pages[page].length; i++) {
            switch (align[page][i]) {
                case 0:
                    x = (176 - font.stringWidth(pages[page][i]) >> 1);
                    break;
                case 1:
                    x = 17;
                    break;
                case 2:
                    x = (176 - font.stringWidth(pages[page][i]) >> 1) + charWidth;
                    break;
                case 3:
                    x = (176 - font.stringWidth(pages[page][i - 1]) >> 1);
                    break;
                default:
                    break;
            }
            int y = (220 - fontHeight - 8 - 8 * lineH >> 1) + i * lineH;
            g.drawString(pages[page][i], x, y, 20);
        }
        if (pages.length > 1) {
            String pageLabel = (page + 1) + "/" + pages.length;
            g.drawString(pageLabel, 176 - font.stringWidth(pageLabel) >> 1, 220 - fontHeight - 2, 20);
            g.drawString("\u7ffb\u9875", 2, 220 - fontHeight - 2, 20);
        }
        g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 2, 220 - fontHeight - 2, 20);
    }

    /**
     * Draws one frame of the black overlay over whatever paint drew and advances transitionFrame.
     * Even types cover the screen and then call finishTransitionOut; odd types uncover it and then
     * clear the freeze flags.
     */
    private void drawTransition(Graphics g, byte type) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        switch (type) {
            case 0:
                for (int row = 13; row >= 0; row--) {
                    for (int col = 11; col >= 0; col--) {
                        g.fillRect(col * 16 + 8 - transitionFrame, row * 16 + 8 - transitionFrame, transitionFrame << 1,
                                transitionFrame << 1);
                    }
                }
                // Each 16-pixel cell fills from its centre, 2 × frame pixels across, so the screen
                // is covered at frame 8 and the switch happens at frame 9.
                if (transitionFrame << 1 > 16) {
                    finishTransitionOut();
                }
                break;
            case 1:
                for (int row = 13; row >= 0; row--) {
                    for (int col = 11; col >= 0; col--) {
                        g.fillRect(col * 16 + transitionFrame, row * 16 + transitionFrame, 16 - (transitionFrame << 1),
                                16 - (transitionFrame << 1));
                    }
                }
                // The opening half starts at frame 1 with 14-pixel squares and ends when they
                // shrink to nothing at frame 8, re-enabling updates, drawing and input.
                if (transitionFrame << 1 >= 16) {
                    transitionActive = false;
                    updatesEnabled = true;
                    renderEnabled = true;
                    inputEnabled = true;
                    transitionFrame = 0;
                }
                break;
            case 2:
                g.fillRect(0, 0, 176, transitionFrame << 3);
                g.fillRect(0, 220 - (transitionFrame << 3), 176, transitionFrame << 3);
                // Bars grow 8 pixels per frame from the top and bottom and the switch comes at
                // frame 14, when each is 112 pixels high.
                if (transitionFrame << 3 > 110) {
                    finishTransitionOut();
                }
                break;
            case 3:
                g.fillRect(0, 0, 176, 110 - (transitionFrame << 3));
                g.fillRect(0, 110 + (transitionFrame << 3), 176, 110 - (transitionFrame << 3));
                if (transitionFrame << 3 >= 110) {
                    transitionActive = false;
                    updatesEnabled = true;
                    renderEnabled = true;
                    inputEnabled = true;
                    transitionFrame = 0;
                }
                break;
            case 4:
                g.fillRect(0, 0, transitionFrame << 3, 220);
                g.fillRect(176 - (transitionFrame << 3), 0, transitionFrame << 3, 220);
                // Side bars grow 8 pixels per frame and the switch comes at frame 12, when each is
                // 96 pixels wide.
                if (transitionFrame << 3 > 88) {
                    finishTransitionOut();
                }
                break;
            case 5:
                g.fillRect(0, 0, 88 - (transitionFrame << 3), 220);
                g.fillRect(88 + (transitionFrame << 3), 0, 88 - (transitionFrame << 3), 220);
                if (transitionFrame << 3 >= 88) {
                    transitionActive = false;
                    updatesEnabled = true;
                    renderEnabled = true;
                    inputEnabled = true;
                    transitionFrame = 0;
                }
                break;
            case 6:
                {
                    // w is 5.5 × frame and h is 6.875 × frame, so at frame 16 each corner block is
                    // 88x110, a quarter of the screen.
                    int w = 1408 * transitionFrame >> 8;
                    int h = 1760 * transitionFrame >> 8;
                    g.fillRect(0, 0, w, h);
                    g.fillRect(176 - w, 0, w, h);
                    g.fillRect(0, 220 - h, w, h);
                    g.fillRect(176 - w, 220 - h, w, h);
                    if (transitionFrame >= 16) {
                        finishTransitionOut();
                    }
                    break;
                }
            case 7:
                {
                    int w = 1408 * transitionFrame >> 8;
                    int h = 1760 * transitionFrame >> 8;
                    g.fillRect(0, 0, 88 - w, 110 - h);
                    g.fillRect(88 + w, 0, 88 - w, 110 - h);
                    g.fillRect(0, 110 + h, 88 - w, 110 - h);
                    g.fillRect(88 + w, 110 + h, 88 - w, 110 - h);
                    if (transitionFrame >= 16) {
                        transitionActive = false;
                        updatesEnabled = true;
                        renderEnabled = true;
                        inputEnabled = true;
                        transitionFrame = 0;
                    }
                    break;
                }
            case 8:
                for (int i = 3; i >= 0; i--) {
                    if (i % 2 == 0) {
                        // Four 55-pixel stripes grow 11 pixels per frame, even ones from the left
                        // and odd ones from the right, reaching the full 176 at frame 16.
                        g.fillRect(0, 55 * i, transitionFrame * 11, 55);
                    } else {
                        g.fillRect(176 - transitionFrame * 11, 55 * i, transitionFrame * 11, 55);
                    }
                }
                if (transitionFrame >= 16) {
                    finishTransitionOut();
                }
                break;
            case 9:
                for (int i = 3; i >= 0; i--) {
                    if (i % 2 == 0) {
                        g.fillRect(0, 55 * i, 176 - transitionFrame * 11, 55);
                    } else {
                        g.fillRect(transitionFrame * 11, 55 * i, 176 - transitionFrame * 11, 55);
                    }
                }
                if (transitionFrame >= 16) {
                    transitionActive = false;
                    updatesEnabled = true;
                    renderEnabled = true;
                    inputEnabled = true;
                    transitionFrame = 0;
                }
                break;
            default:
                break;
        }
        // finishTransitionOut resets the frame to 0 before this increment, so the opening half
        // draws its first frame at 1.
        transitionFrame++;
    }

    /**
     * Returns the sign index for a date: the pair whose month matches decides, giving that sign if
     * day is on or after its start day and the sign before otherwise. 25 January matches (1, 20)
     * and gives 10; 10 March matches (3, 21), falls before it and wraps to 11; 1 January gives 9.
     */
    private byte zodiacOf(byte month, byte day) {
        // Month and first day of each sign
        byte[] starts = {3, 21, 4, 20, 5, 21, 6, 22, 7, 23, 8, 23, 9, 23, 10, 24, 11, 22, 12, 22, 1, 20, 2, 19};
        byte sign = 0;
        int i = starts.length - 1 >> 1;
        while (i >= 0) {
            if (month != starts[i << 1]) {
                i--;
                continue;
            }
            if (day >= starts[(i << 1) + 1]) {
                sign = (byte) i;
            } else {
                sign = (byte) (i == 0 ? starts.length - 1 >> 1 : i - 1);
            }
            break;
        }
        return sign;
    }

    // Highest ending whose requirements are all met, 1 when none is
    private byte findEnding() {
        int ending = 1;
        // Rows are tried from 11 down to 1; the inner loop runs only while each requirement holds,
        // so a row returns only when its last column, stat 11, also passes, and the first such row
        // gives e + 1.
        for (int e = 11; e >= 1; e--) {
            for (int s = 0; s < endingRequirements[e].length
                    && meetsRequirement(endingRequirements[e][s], stats.data[s] / 100); s++) {
                if (s == endingRequirements[e].length - 1) {
                    return (byte) (e + 1);
                }
            }
        }
        return (byte) ending;
    }

    /**
     * >>> 1 clears the sign bit so the remainder is never negative; the result lies in [min, max),
     * so randomInt(0, 5) gives 0 to 4.
     */
    private int randomInt(int min, int max) {
        return (random.nextInt() >>> 1) % (max - min) + min;
    }

    /**
     * Called by the platform when the canvas leaves the screen; the current state is kept for
     * showNotify and keyCode is cleared so no action fires on return.
     */
    public void hideNotify() {
        if (screenState != 13) {
            prevScreen = screenState;
            screenState = 13;
            keyCode = 0;
        }
    }

    /**
     * Creates the stats and progress arrays, unlocks jobs 0 to 3 and rests 0 and 1, then either
     * starts from the birthday and zodiac or reads the save. It must run before loadMainImages,
     * whose background draws age.
     */
    private void initGame() {
        stats = new IntArrayHolder();
        stats.data = new int[14];
        courseWeeks = new byte[6];
        courseLevels = new byte[6];
        courseCounts = new short[6];
        jobWeeks = new byte[14];
        jobAvailable = new boolean[14];
        for (int i = 0; i < 4; i++) {
            jobAvailable[i] = true;
        }
        restAvailable = new boolean[3];
        for (int i = 0; i < 2; i++) {
            restAvailable[i] = true;
        }
        if (newGame) {
            age = 10;
            // baseYear plus the start age makes 1440 the first year.
            yearValue = (short) (baseYear + age);
            currentMonth = birthday[0];
            day = birthday[1];
            dayOfWeek = 1;
            dayTicks = 0;
            for (int i = stats.data.length - 1; i >= 0; i--) {
                // Each zodiacBaseStats row has 13 entries, so index 13 takes the 3000 starting
                // gold instead of reading past the row.
                stats.data[i] = i == 13 ? 3000 : zodiacBaseStats[zodiac][i] * 100;
            }
        } else {
            loadGame();
        }
        gameMode = 0;
        resetMainPanel();
    }

    /**
     * Prepares the week starting on the current day: the slot for that day picks the actor, the
     * activity label and the stats to display, then the run waits 20 frames before days start to
     * pass.
     */
    private void startActivity() {
        runPhase = 0;
        affectedStats = new byte[13];
        int index = scheduleSlots[day] % 100;
        switch (scheduleSlots[day] / 100) {
            case 1:
                actorPose = courseActors[index];
                for (int i = affectedStats.length - 1; i >= 0; i--) {
                    // Course tiles come from the level 3 row whatever the course's current level.
                    if (courseEffects[index][3][i] != 0) {
                        affectedStats[i] = 1;
                    }
                }
                messageIndex = 26;
                activityName = (byte) index;
                break;
            case 2:
                actorPose = jobActors[index];
                for (int i = affectedStats.length - 1; i >= 0; i--) {
                    if (jobEffects[index][i] != 0) {
                        affectedStats[i] = 1;
                    }
                }
                messageIndex = 27;
                activityName = (byte) (index + 6);
                break;
            case 3:
                actorPose = restActors[index];
                affectedStats[12] = 1;
                messageIndex = 28;
                activityName = (byte) (index + 20);
                break;
            default:
                break;
        }
        // Loading the actor here also marks the run images as present, which is how drawState
        // knows it has already entered run mode.
        actorImage = loadImage("/actor" + actorPose + ".png");
        activityRunning = false;
        activityDone = false;
        activityTimer = 0;
    }

    /**
     * Starts the main panel fully off screen and sliding in, with the status panel selected and
     * the talk and allowance flags cleared for the new visit.
     */
    private void resetMainPanel() {
        mainPanel = 0;
        mainButton = 0;
        talked = false;
        allowanceGiven = false;
        slideOffset = 12;
        panelSlidingIn = true;
    }

    /**
     * Resets the plan view and cursors, sizes this month's slots, rechecks locked jobs and rest 0,
     * and forces rest for the first week when tired.
     */
    private void startPlanning() {
        planView = 0;
        restCursor = 0;
        jobCursor = 0;
        courseCursor = 0;
        categoryCursor = 0;
        // The run leaves activityTimer at 30 or more; updatePlan would count that down and start
        // the month unconfirmed.
        activityTimer = 0;
        // Every fourth year is a leap year here: 1440 % 4 == 0, so February 1440 gets 29 days.
        daysInMonth = yearValue % 4 == 0 && currentMonth == 2 ? (byte) 29 : monthDays[currentMonth];
        // One slot per day plus an unused index 0, so slots are indexed by day number.
        scheduleSlots = new int[daysInMonth + 1];
        for (int i = jobAvailable.length - 1; i >= 0; i--) {
            if (!jobAvailable[i]) {
                jobAvailable[i] = isJobUnlocked(i);
            }
        }
        // Too tired: the first week is forced rest
        if (stats.data[12] > stats.data[0]) {
            for (int i = 1; i <= 7; i++) {
                // 302 is category 3 (rest) with index 2; the no answer in the confirm box keeps
                // these days.
                scheduleSlots[i] = 302;
            }
        }
        // Rest option 0 is withdrawn below 800 gold, and offered again once gold is back.
        restAvailable[0] = stats.data[13] >= 800;
    }

    /**
     * A missing record or one of the wrong length is replaced by 256 zero bytes and saved, which
     * reads as sound on and no save.
     */
    private void loadSettings() {
        saveBytes = RecordStoreUtil.loadRecord();
        if (saveBytes == null || saveBytes.length != 256) {
            saveBytes = new byte[256];
            for (int i = saveBytes.length - 1; i >= 0; i--) {
                saveBytes[i] = 0;
            }
            saveBytes[0] = 0;
            saveBytes[2] = 0;
            RecordStoreUtil.saveRecord(saveBytes);
        }
        soundOption = (byte) (saveBytes[0] == 0 ? 0 : 1);
        soundOn = soundOption == 0;
        hasSave = saveBytes[2] != 0;
    }

    // Zero means no requirement, a negative value means "below its absolute value"
    private boolean meetsRequirement(int requirement, int value) {
        if (requirement == 0) {
            return true;
        }
        if (requirement > 0) {
            if (value >= requirement) {
                return true;
            }
        } else if (value < Math.abs(requirement)) {
            return true;
        }
        return false;
    }

    /**
     * Thresholds compare stored values, so 10000 means 100 shown; jobs not listed here, including
     * 7 and 8, return false, and applyActivity sets those two instead.
     */
    private boolean isJobUnlocked(int job) {
        boolean unlocked = false;
        switch (job) {
            case 4:
                unlocked = jobWeeks[1] >= 5;
                break;
            case 5:
                unlocked = courseWeeks[3] >= 5;
                break;
            case 6:
                unlocked = courseWeeks[1] >= 5;
                break;
            case 9:
                unlocked = stats.data[2] >= 10000;
                break;
            case 10:
                unlocked = courseWeeks[0] >= 5;
                break;
            case 11:
            case 13:
                unlocked = stats.data[2] >= 15000 && stats.data[5] >= 15000;
                break;
            case 12:
                unlocked = stats.data[2] >= 15000;
                break;
            default:
                break;
        }
        return unlocked;
    }

    public final void keyPressed(int keyCode) {
        keyHeld = true;
        this.keyCode = keyCode;
        // Number keys act as the direction keys
        if (keyCode == 50) {
            // 50, 56, 52, 54 and 53 are Canvas.KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and
            // KEY_NUM5; they become the codes that handlers treat as up, down, left, right and
            // select.
            this.keyCode = -1;
        }
        if (keyCode == 56) {
            this.keyCode = -2;
        }
        if (keyCode == 52) {
            this.keyCode = -3;
        }
        if (keyCode == 54) {
            this.keyCode = -4;
        }
        if (keyCode == 53) {
            this.keyCode = -5;
        }
        // While input is disabled the key is still recorded but keyHeld is cleared, so run() does
        // not pass it to handleInput.
        if (!inputEnabled) {
            keyHeld = false;
        }
    }

    /**
     * Stores the released code and clears keyHeld, so handleInput stops running for that key.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        this.keyCode = keyCode;
    }

    /**
     * infoImage must already be loaded because createRunBackground draws from it.
     */
    private void loadRunImages() {
        backgroundImage = null;
        backgroundImage = createRunBackground();
        statWordImage = loadImage("/extraWord.png");
    }

    /**
     * Any exception, such as a missing resource, yields null.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {}
        return image;
    }

    private void loadTitleImages() {
        coverImage = loadImage("/cover.png");
        menuImages = new Image[5];
        for (int i = 0; i < menuImages.length; i++) {
            menuImages[i] = loadImage("/mainMenu" + i + ".png");
        }
    }

    /**
     * Builds the main background, which sets panelTop, and loads the button and stat word sheets.
     */
    private void loadMainImages() {
        backgroundImage = null;
        backgroundImage = createMainBackground();
        mainWordImage = loadImage("/mainWord.png");
        statWordImage = loadImage("/extraWord.png");
    }

    /**
     * Builds the planner background from the current month and loads the word and icon sheets used
     * by drawPlanScreen.
     */
    private void loadPlanImages() {
        backgroundImage = null;
        backgroundImage = createPlanBackground();
        planWordImage = loadImage("/planWord.png");
        planIconImage = loadImage("/planIcon.png");
    }

    /**
     * Creates a MIDI player from the resource, prepares it, loops it without end (loop count −1)
     * and sets the volume to 50; any failure is swallowed, leaving player null or partly set up.
     */
    private void loadMusic(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = null;
            player = Manager.createPlayer(in, "audio/midi");
            player.stop();
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            volume = (VolumeControl) player.getControl("VolumeControl");
            volume.setLevel(50);
        } catch (Exception e) {}
    }

    private void loadInfoImages() {
        infoImage = loadImage("/info.png");
        numberImage = loadImage("/num.png");
    }

    /**
     * The transition overlay is drawn after the screen so it covers it.
     */
    public final void paint(Graphics g) {
        if (renderEnabled) {
            drawState(g);
        }
        if (transitionActive) {
            drawTransition(g, transitionType);
        }
    }

    private void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e) {}
    }

    /**
     * Called every frame of the game state; MMAPI ignores start() on a player that is already
     * started, so this just resumes music after a pause or settings change.
     */
    private void playMusic() {
        if (player != null && soundOn) {
            try {
                player.start();
            } catch (Exception e) {}
        }
    }

    /**
     * Applies the chosen talk to the stats and picks the reply. The birthday option gives the full
     * gift only on the birthday itself; on any other day it adds 50 to stat 6 and takes 100 from
     * stat 7.
     */
    private void applyTalk() {
        switch (talkCursor) {
            case 0:
                stats.data[7] += 100;
                messageIndex = 2;
                break;
            case 1:
                stats.data[7] += 200;
                messageIndex = 3;
                break;
            case 2:
                stats.data[4] += 500;
                stats.data[12] += 1000;
                messageIndex = 4;
                break;
            case 3:
                stats.data[12] -= 2000;
                stats.data[13] -= 20;
                messageIndex = 5;
                break;
            case 4:
                if (currentMonth == birthday[0] && day == birthday[1]) {
                    messageIndex = 6;
                    stats.data[6] += 500;
                    stats.data[12] -= 1000;
                    stats.data[13] -= 100;
                    break;
                }
                messageIndex = 7;
                stats.data[6] += 50;
                stats.data[7] -= 100;
                break;
            default:
                break;
        }
    }

    /**
     * Accepts findEnding's result directly for 1, 2, 8, 10 and 12; the others need an extra check,
     * such as result 7 needing 3 weeks of job 3, and fall back to ending 1 when it fails.
     */
    private void chooseEnding() {
        endingIndex = 1;
        byte found = findEnding();
        switch (found) {
            case 1:
            case 2:
            case 8:
            case 10:
            case 12:
                endingIndex = found;
                break;
            case 3:
                if (stats.data[4] > stats.data[2] && jobWeeks[9] >= 3) {
                    endingIndex = 3;
                }
                break;
            case 4:
                if (courseLevels[4] >= 2) {
                    endingIndex = 4;
                }
                break;
            case 5:
                if (stats.data[2] < stats.data[3] && stats.data[6] < stats.data[3]) {
                    endingIndex = 5;
                }
                break;
            case 6:
                if (stats.data[2] > stats.data[3]) {
                    endingIndex = 6;
                }
                break;
            case 7:
                if (jobWeeks[3] >= 3) {
                    endingIndex = 7;
                }
                break;
            case 9:
                if (jobWeeks[3] >= 5) {
                    endingIndex = 9;
                }
                break;
            case 11:
                if (jobWeeks[12] == 0) {
                    endingIndex = 11;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the item's effect and pays price × 10 gold: item 4 takes 11000 off fatigue (110 shown)
     * for 1000 gold.
     */
    private void buyItem() {
        switch (shopCursor) {
            case 0:
                stats.data[6] += 500;
                break;
            case 1:
                stats.data[2] += 500;
                break;
            case 2:
                stats.data[1] += 500;
                break;
            case 3:
                stats.data[12] -= 5000;
                break;
            case 4:
                stats.data[12] -= 11000;
                break;
            default:
                break;
        }
        stats.data[13] -= itemPrices[shopCursor] * 10;
    }

    /**
     * Applies one day of the current day's slot to the stats, updates attendance and week counts,
     * then clamps every value at 0 and all but gold at 99900, which shows as 999.
     */
    private void applyActivity() {
        int kind = scheduleSlots[day] / 100;
        int index = scheduleSlots[day] % 100;
        switch (kind) {
            case 1:
                // A course day does nothing, not even counting attendance, unless gold is above 0.
                if (stats.data[13] > 0) {
                    for (int i = stats.data.length - 1; i >= 0; i--) {
                        // The level used is the one before this day is counted, so the 61st day
                        // still uses level 0.
                        stats.data[i] += courseEffects[index][courseLevels[index]][i];
                    }
                    courseCounts[index]++;
                    // Picks the highest level whose threshold the count reaches: 60 days give
                    // level 0, 61 give 1, 121 give 2 and 181 or more give 3.
                    for (int i = courseLevelThresholds.length - 1; i >= 0; i--) {
                        if (courseCounts[index] >= courseLevelThresholds[i]) {
                            courseLevels[index] = (byte) i;
                            break;
                        }
                    }
                    // Day 7, 14, 21, 28 and the month's last day close a week block, matching the
                    // seven-day runs addToSchedule fills.
                    if ((day % 7 == 0 || day == daysInMonth) && courseWeeks[index] < 127) {
                        courseWeeks[index]++;
                    }
                }
                break;
            case 2:
                for (int i = stats.data.length - 1; i >= 0; i--) {
                    stats.data[i] += jobEffects[index][i];
                }
                if ((day % 7 == 0 || day == daysInMonth) && jobWeeks[index] < 127) {
                    jobWeeks[index]++;
                }
                break;
            case 3:
                // Rest is applied only if gold stays at or above 0 after its cost.
                if (stats.data[13] + restEffects[index][1] >= 0) {
                    stats.data[12] += restEffects[index][0];
                    stats.data[13] += restEffects[index][1];
                }
                // Finishing a week block on rest index 1 recomputes jobs 7 and 8 from weeks of
                // course 1, which can lock them again as well as unlock them.
                if ((day % 7 == 0 || day == daysInMonth) && index == 1) {
                    jobAvailable[7] = courseWeeks[1] >= 5;
                    jobAvailable[8] = courseWeeks[1] >= 5;
                }
                break;
            default:
                break;
        }
        for (int i = stats.data.length - 1; i >= 0; i--) {
            if (i != 13 && stats.data[i] > 99900) {
                stats.data[i] = 99900;
            }
            if (stats.data[i] < 0) {
                stats.data[i] = 0;
            }
        }
    }

    /**
     * Advances the run: a 20-frame pause, then one day every 31 frames until the week block ends,
     * then a count up that handleRunInput waits on before the next week or month.
     */
    private void updateRun() {
        switch (runPhase) {
            case 0:
                if (activityRunning) {
                    if (++dayTicks > 30) {
                        applyActivity();
                        dayTicks = 0;
                        // The day moves on within the block; on day 7, 14, 21, 28 or the month's
                        // last day the block ends instead.
                        if (day % 7 != 0 && day < daysInMonth) {
                            day++;
                            dayOfWeek = (byte) (dayOfWeek == 6 ? 0 : dayOfWeek + 1);
                            updateActivityMessage();
                            // Reaching the birthday inside a block opens the gift choice and adds
                            // a year of age.
                            if (day == birthday[1] && currentMonth == birthday[0]) {
                                runPhase = 1;
                                messageIndex = 32;
                                textPos = 0;
                                age++;
                            }
                        } else {
                            activityDone = true;
                            activityRunning = false;
                            activityTimer = 0;
                            updateActivityMessage();
                        }
                    }
                } else if (!activityDone && ++activityTimer >= 20) {
                    activityRunning = true;
                    updateActivityMessage();
                }
                if (activityDone) {
                    activityTimer++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes the held key to the handler for the current screen and mode, then sets a five-frame
     * cooldown.
     */
    private void handleInput() {
        switch (screenState) {
            case 3:
                handleTitleInput();
                inputCooldown = 5;
                break;
            case 5:
                switch (gameMode) {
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
                inputCooldown = 5;
                break;
            case 6:
                handlePauseMenuInput();
                inputCooldown = 5;
                break;
            case 7:
                handleBirthdayInput();
                inputCooldown = 5;
                break;
            case 8:
                handleLoadPromptInput();
                inputCooldown = 5;
                break;
            case 9:
                handleIntroInput();
                inputCooldown = 5;
                break;
            case 10:
                handlePausedInput();
                inputCooldown = 5;
                break;
            case 11:
                handleEndingInput();
                inputCooldown = 5;
                break;
            default:
                break;
        }
    }

    /**
     * The key −7 skips the scrolling intro straight to the game.
     */
    private void handleIntroInput() {
        if (keyCode == -7) {
            screenState = 5;
            keyCode = 99;
        }
    }

    /**
     * −6 or −5 loads the saved game via the loading state; −7 starts a new game at the birthday
     * input with the sign worked out for the current birthday.
     */
    private void handleLoadPromptInput() {
        if (keyCode == -6 || keyCode == -5) {
            newGame = false;
            screenState = 4;
            counter = 0;
            keyCode = 99;
        }
        if (keyCode == -7) {
            newGame = true;
            screenState = 7;
            zodiac = zodiacOf(birthday[0], birthday[1]);
            keyCode = 99;
        }
    }

    /**
     * −7 leaves the ending early for the title list.
     */
    private void handleEndingInput() {
        if (keyCode == -7) {
            loadTitleImages();
            screenState = 3;
            titlePage = 9;
            keyCode = 99;
        }
    }

    /**
     * −6 pauses the run and its music; −7 goes through the unloading state back to the title.
     * Other keys move between weeks or answer the gift choice.
     */
    private void handleRunInput() {
        if (keyCode == -6) {
            screenState = 10;
            stopMusic();
            counter = 0;
            keyCode = 99;
        } else if (keyCode == -7) {
            screenState = 20;
            counter = 0;
            keyCode = 99;
        } else {
            switch (runPhase) {
                case 0:
                    // Moves on only after the block has ended and 30 more frames have passed, so
                    // the closing message can type out.
                    if (activityTimer >= 30 && activityDone) {
                        if (day >= daysInMonth) {
                            if (age < 18) {
                                // Below age 18 the month end returns to the main screen; nextMonth
                                // and resetMainPanel run now, while the overlay closes, so the new
                                // date is ready when loadMainImages rebuilds the background.
                                startTransition((byte) 5, (byte) 0);
                                nextMonth();
                                resetMainPanel();
                                break;
                            }
                            // At 18 or more the ending screen follows; drawState picks the ending
                            // on its first frame there.
                            startTransition((byte) 11);
                            break;
                        }
                        day++;
                        dayOfWeek = (byte) (dayOfWeek == 6 ? 0 : dayOfWeek + 1);
                        startActivity();
                        // A birthday on a week's first day is met here, after startActivity
                        // clears runPhase.
                        if (day == birthday[1] && currentMonth == birthday[0]) {
                            runPhase = 1;
                            messageIndex = 32;
                            textPos = 0;
                            age++;
                        }
                    }
                    break;
                case 1:
                    if (keyCode == -5) {
                        switch (giftCursor) {
                            case 0:
                                stats.data[6] += 500;
                                stats.data[12] -= 1000;
                                stats.data[13] -= 100;
                                break;
                            case 1:
                                stats.data[6] += 50;
                                stats.data[7] -= 100;
                                break;
                            default:
                                break;
                        }
                        runPhase = 0;
                    }
                    if (keyCode == -1 || keyCode == -2) {
                        giftCursor = (byte) (giftCursor == 0 ? 1 : 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * −6 or −5 confirms and starts loading a new game; left and right switch fields, up and down
     * change the value with wrap-around.
     */
    private void handleBirthdayInput() {
        if (keyCode == -6 || keyCode == -5) {
            screenState = 4;
            counter = 0;
            newGame = true;
            keyCode = 99;
        }
        if (keyCode == -3) {
            birthdayField = (byte) (birthdayField == 0 ? birthday.length - 1 : birthdayField - 1);
        }
        if (keyCode == -4) {
            birthdayField = (byte) (birthdayField == birthday.length - 1 ? 0 : birthdayField + 1);
        }
        if (keyCode == -1) {
            if (birthdayField == 0) {
                // Going down from 1 wraps the month to 12 and the day to the month's last day from
                // monthDays.
                birthday[birthdayField] = (byte) (birthday[birthdayField] == 1 ? 12 : birthday[birthdayField] - 1);
            } else {
                birthday[birthdayField] = (byte) (birthday[birthdayField] == 1 ? monthDays[birthday[0]]
                        : birthday[birthdayField] - 1);
            }
        }
        if (keyCode == -2) {
            if (birthdayField == 0) {
                birthday[birthdayField] = (byte) (birthday[birthdayField] == 12 ? 1 : birthday[birthdayField] + 1);
            } else {
                birthday[birthdayField] = (byte) (birthday[birthdayField] == monthDays[birthday[0]] ? 1
                        : birthday[birthdayField] + 1);
            }
        }
        // A day past the newly chosen month's length becomes its last day.
        if (birthday[1] > monthDays[birthday[0]]) {
            birthday[1] = monthDays[birthday[0]];
        }
    }

    /**
     * −6 opens the pause menu and stops music; otherwise keys go to the current panel, with −7
     * sliding back to the status panel from the others.
     */
    private void handleMainInput() {
        if (keyCode == -6) {
            screenState = 6;
            pauseCursor = 0;
            stopMusic();
            counter = 0;
            keyCode = 99;
        } else {
            switch (mainPanel) {
                case 0:
                    if (keyCode == -5) {
                        switch (mainButton) {
                            case 0:
                                openPanel((byte) 1);
                                messageIndex = 0;
                                break;
                            case 1:
                                openPanel((byte) 3);
                                // The shop opens only with 5000 gold or more; otherwise it shows
                                // the empty line and its notice.
                                if (stats.data[13] < 5000) {
                                    canShop = false;
                                    messageIndex = 33;
                                } else {
                                    canShop = true;
                                    shopCursor = 0;
                                    messageIndex = (byte) (shopCursor + 9);
                                }
                                textPos = 0;
                                break;
                            case 2:
                                openPanel((byte) 2);
                                talkCursor = 0;
                                if (talked) {
                                    messageIndex = 8;
                                }
                                break;
                            case 3:
                                // startPlanning runs now while the overlay closes, so daysInMonth
                                // and the slots are ready when drawState builds the planner
                                // background after the switch.
                                startTransition((byte) 5, (byte) 1);
                                startPlanning();
                                break;
                            default:
                                break;
                        }
                    }
                    // Buttons form a 2x2 grid
                    if (keyCode == -3 || keyCode == -4) {
                        // Left and right flip the low bit (0↔1, 2↔3); up and down move between the
                        // rows (+2 or −2).
                        mainButton = (byte) (mainButton % 2 == 0 ? mainButton + 1 : mainButton - 1);
                    }
                    if (keyCode == -1 || keyCode == -2) {
                        mainButton = (byte) (mainButton / 2 == 0 ? mainButton + 2 : mainButton - 2);
                    }
                    break;
                case 1:
                    if (keyCode == -7) {
                        openPanel((byte) 0);
                        keyCode = 99;
                    }
                    break;
                case 2:
                    if (keyCode == -7) {
                        openPanel((byte) 0);
                        keyCode = 99;
                    }
                    if (keyCode == -5 && !talked) {
                        applyTalk();
                        talked = true;
                    }
                    if (keyCode == -1 && !talked) {
                        talkCursor = (byte) (talkCursor == 0 ? talkOptions.length - 1 : talkCursor - 1);
                    }
                    if (keyCode == -2 && !talked) {
                        talkCursor = (byte) (talkCursor == talkOptions.length - 1 ? 0 : talkCursor + 1);
                    }
                    break;
                case 3:
                    if (keyCode == -7) {
                        openPanel((byte) 0);
                        keyCode = 99;
                    }
                    // counter above 0 means the bought note is still showing, which blocks repeat
                    // purchases while the key is held.
                    if (keyCode == -5 && canShop && counter <= 0) {
                        buyItem();
                        counter = 20;
                    }
                    if (keyCode == -1 && canShop) {
                        shopCursor = (byte) (shopCursor == 0 ? itemNames.length - 1 : shopCursor - 1);
                        messageIndex = (byte) (shopCursor + 9);
                        textPos = 0;
                    }
                    if (keyCode == -2 && canShop) {
                        shopCursor = (byte) (shopCursor == itemNames.length - 1 ? 0 : shopCursor + 1);
                        messageIndex = (byte) (shopCursor + 9);
                        textPos = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the settings, help and about pages and the menu list; every accepted action sets
     * keyCode to 99 so a held key does not repeat it.
     */
    private void handleTitleInput() {
        switch (titlePage) {
            case 1:
                if (keyCode == -6 || keyCode == -5) {
                    soundOn = soundOption == 0;
                    // Only the in-memory buffer changes here. It reaches RecordStoreUtil the next time
                    // saveGame writes the whole buffer.
                    saveBytes[0] = soundOn ? (byte) 0 : (byte) 1;
                    if (fromPauseMenu) {
                        fromPauseMenu = false;
                        screenState = 6;
                    } else {
                        titlePage = 9;
                    }
                    keyCode = 99;
                }
                if (keyCode == -3) {
                    soundOption = (byte) (soundOption == 0 ? soundOptions.length - 1 : soundOption - 1);
                }
                if (keyCode == -4) {
                    soundOption = (byte) (soundOption == soundOptions.length - 1 ? 0 : soundOption + 1);
                }
                break;
            case 2:
                if (keyCode == -6) {
                    // Help pages cycle with −6; −7 returns to the pause menu or title list
                    // depending on fromPauseMenu.
                    textPage = (byte) (textPage == helpPages.length - 1 ? 0 : textPage + 1);
                    keyCode = 99;
                }
                if (keyCode == -7) {
                    if (fromPauseMenu) {
                        fromPauseMenu = false;
                        screenState = 6;
                    } else {
                        titlePage = 9;
                    }
                    keyCode = 99;
                }
                break;
            case 3:
                if (keyCode == -6) {
                    textPage = (byte) (textPage == infoLines.length - 1 ? 0 : textPage + 1);
                    keyCode = 99;
                }
                if (keyCode == -7) {
                    titlePage = 9;
                    keyCode = 99;
                }
                break;
            case 9:
                if (keyCode == -1) {
                    titleCursor = (byte) (titleCursor == 0 ? menuImages.length - 1 : titleCursor - 1);
                }
                if (keyCode == -2) {
                    titleCursor = (byte) (titleCursor == menuImages.length - 1 ? 0 : titleCursor + 1);
                }
                if (keyCode != -6 && keyCode != -5) {
                    break;
                }
                // The first entry goes to the load prompt when a save exists and to the birthday
                // input otherwise; the last exits the game.
                switch (titleCursor) {
                    case 0:
                        if (hasSave) {
                            screenState = 8;
                            break;
                        }
                        screenState = 7;
                        zodiac = zodiacOf(birthday[0], birthday[1]);
                        break;
                    case 1:
                        titlePage = 1;
                        break;
                    case 2:
                        textPage = 0;
                        titlePage = 2;
                        break;
                    case 3:
                        textPage = 0;
                        titlePage = 3;
                        break;
                    case 4:
                        screenState = 12;
                        break;
                    default:
                        break;
                }
                keyCode = 99;
                break;
            default:
                break;
        }
    }

    /**
     * −7 resumes the game; music restarts through playMusic in update.
     */
    private void handlePausedInput() {
        if (keyCode == -7) {
            screenState = 5;
            keyCode = 99;
        }
    }

    /**
     * −6 opens the pause menu from any view, and the view switch below then sees keyCode 99 and
     * does nothing.
     */
    private void handlePlanInput() {
        if (keyCode == -6) {
            screenState = 6;
            pauseCursor = 0;
            stopMusic();
            counter = 0;
            keyCode = 99;
        }
        switch (planView) {
            case 0:
                switch (keyCode) {
                    case -7:
                        startTransition((byte) 5, (byte) 0);
                        slideOffset = 12;
                        panelSlidingIn = true;
                        keyCode = 99;
                        break;
                    case -5:
                        // Categories 0 to 2 open views 1 to 3, the same numbers used as the
                        // hundreds digit of a slot.
                        planView = (byte) (categoryCursor + 1);
                        // The rest cursor starts on the first rest option that is offered.
                        restCursor = (byte) (restAvailable[0] ? 0 : 1);
                        jobCursor = 0;
                        courseCursor = 0;
                        break;
                    case -4:
                        categoryCursor = (byte) (categoryCursor == 2 ? 0 : categoryCursor + 1);
                        break;
                    case -3:
                        categoryCursor = (byte) (categoryCursor == 0 ? 2 : categoryCursor - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case -7:
                        planView = 0;
                        keyCode = 99;
                        break;
                    case -5:
                        addToSchedule(courseCursor);
                        inputCooldown = 5;
                        break;
                    case -4:
                        courseCursor = (byte) (courseCursor == 5 ? 0 : courseCursor + 1);
                        break;
                    case -3:
                        courseCursor = (byte) (courseCursor == 0 ? 5 : courseCursor - 1);
                        break;
                    case -2:
                    case -1:
                        // Courses form two rows of three, so up and down both move three places to
                        // the other row.
                        courseCursor = (byte) (courseCursor / 3 < 1 ? courseCursor + 3 : courseCursor - 3);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        planView = 0;
                        keyCode = 99;
                        break;
                    case -5:
                        addToSchedule(jobCursor);
                        inputCooldown = 5;
                        break;
                    case -4:
                        // Skip jobs that are still locked
                        for (int i = 13; i >= 0; i--) {
                            jobCursor = (byte) (jobCursor == 13 ? 0 : jobCursor + 1);
                            if (jobAvailable[jobCursor]) {
                                break;
                            }
                        }
                        break;
                    case -3:
                        for (int i = 13; i >= 0; i--) {
                            jobCursor = (byte) (jobCursor == 0 ? 13 : jobCursor - 1);
                            if (jobAvailable[jobCursor]) {
                                break;
                            }
                        }
                        break;
                    case -2:
                        // Jobs form rows of five; down from 7 goes to 12 and from 12 back to 2,
                        // while 4 and 9, which have nothing below them in the last row, swap with
                        // each other. Up to three tries skip locked jobs.
                        for (int i = 2; i >= 0; i--) {
                            if (jobCursor != 4 && jobCursor != 9) {
                                jobCursor = (byte) (jobCursor >= 10 ? jobCursor % 5 : jobCursor + 5);
                            } else {
                                jobCursor = (byte) (jobCursor == 4 ? 9 : 4);
                            }
                            if (jobAvailable[jobCursor]) {
                                break;
                            }
                        }
                        break;
                    case -1:
                        for (int i = 2; i >= 0; i--) {
                            if (jobCursor != 4 && jobCursor != 9) {
                                jobCursor = (byte) (jobCursor < 5 ? jobCursor + 10 : jobCursor - 5);
                            } else {
                                jobCursor = (byte) (jobCursor == 4 ? 9 : 4);
                            }
                            if (jobAvailable[jobCursor]) {
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -7:
                        planView = 0;
                        keyCode = 99;
                        break;
                    case -5:
                        addToSchedule(restCursor);
                        inputCooldown = 5;
                        break;
                    case -4:
                        for (int i = 1; i >= 0; i--) {
                            restCursor = (byte) (restCursor == 1 ? 0 : restCursor + 1);
                            if (restAvailable[restCursor]) {
                                break;
                            }
                        }
                        break;
                    case -3:
                        for (int i = 1; i >= 0; i--) {
                            restCursor = (byte) (restCursor == 0 ? 1 : restCursor - 1);
                            if (restAvailable[restCursor]) {
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (keyCode == -5) {
                    switch (confirmCursor) {
                        case 0:
                            // A countdown already under way is not restarted, though the game is
                            // saved again on each press.
                            if (activityTimer <= 0) {
                                messageIndex = 15;
                                textPos = 0;
                                activityTimer = 50;
                            }
                            saveGame();
                            break;
                        case 1:
                            // The forced rest days (302) stay.
                            for (int i = scheduleSlots.length - 1; i >= 0; i--) {
                                if (scheduleSlots[i] != 302) {
                                    scheduleSlots[i] = 0;
                                }
                            }
                            planView = 0;
                            break;
                        default:
                            break;
                    }
                }
                if (keyCode == -1) {
                    confirmCursor = (byte) (confirmCursor == 0 ? 1 : confirmCursor - 1);
                }
                if (keyCode == -2) {
                    confirmCursor = (byte) (confirmCursor == 1 ? 0 : confirmCursor + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Up and down wrap over the five entries; −6 or −5 acts on the selected one and −7 returns to
     * the game.
     */
    private void handlePauseMenuInput() {
        if (keyCode == -1) {
            pauseCursor = (byte) (pauseCursor == 0 ? 4 : pauseCursor - 1);
        }
        if (keyCode == -2) {
            pauseCursor = (byte) (pauseCursor == 4 ? 0 : pauseCursor + 1);
        }
        if (keyCode == -6 || keyCode == -5) {
            switch (pauseCursor) {
                case 0:
                    screenState = 5;
                    break;
                case 1:
                    saveGame();
                    // The saved note shows for 20 frames and is not restarted by presses while it
                    // shows.
                    if (counter <= 0) {
                        counter = 20;
                    }
                    break;
                case 2:
                    fromPauseMenu = true;
                    screenState = 3;
                    titlePage = 1;
                    break;
                case 3:
                    fromPauseMenu = true;
                    screenState = 3;
                    titlePage = 2;
                    textPage = 0;
                    break;
                case 4:
                    // Goes through the unloading state, which frees the game and returns to the
                    // title list.
                    screenState = 20;
                    counter = 0;
                    break;
                default:
                    break;
            }
            keyCode = 99;
        }
        if (keyCode == -7) {
            screenState = 5;
            keyCode = 99;
        }
    }

    /**
     * Per-frame logic for the current screen; loading states run one task per frame so the
     * progress bar redraws between steps.
     */
    private void update() {
        switch (screenState) {
            case 0:
                // The splash lasts 51 frames, about 3 seconds, drawState switching images after
                // frame 17.
                if (++counter >= 51) {
                    screenState = 1;
                    counter = 0;
                }
                break;
            case 1:
                counter++;
                switch (counter) {
                    case 2:
                        splashImage = null;
                        logoImage = null;
                        loadTitleImages();
                        break;
                    case 9:
                        loadSettings();
                        break;
                    case 10:
                        screenState = 3;
                        titlePage = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                counter++;
                // initGame comes before loadMainImages, whose background draws age, and
                // loadInfoImages comes before it because that background draws digits from
                // numberImage.
                switch (counter) {
                    case 2:
                        coverImage = null;
                        menuImages = null;
                        birthdayInputImage = null;
                        break;
                    case 4:
                        initGame();
                        break;
                    case 5:
                        loadInfoImages();
                        break;
                    case 6:
                        loadMusic("/bmg.mid");
                        break;
                    case 8:
                        loadMainImages();
                        break;
                    case 10:
                        if (!newGame) {
                            screenState = 5;
                            break;
                        }
                        // splitLines uses charWidth, which drawState has set on earlier frames of
                        // this state.
                        introLines = splitLines(introText);
                        screenState = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                playMusic();
                switch (gameMode) {
                    case 0:
                        updateMain();
                        break;
                    case 1:
                        updatePlan();
                        break;
                    case 2:
                        updateRun();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                if (coverImage != null) {
                    coverImage = null;
                    menuImages = null;
                }
                zodiac = zodiacOf(birthday[0], birthday[1]);
                break;
            case 9:
                // Ends the intro once the last line has scrolled past, measured with 16 pixels per
                // line.
                if (counter << 1 > 16 * introLines.length + 220) {
                    screenState = 5;
                }
                break;
            case 11:
                if (counter << 1 > 16 * endingLines.length + 220) {
                    loadTitleImages();
                    screenState = 3;
                    titlePage = 9;
                }
                break;
            case 12:
                stopRequested = true;
                midlet.exitApp();
                break;
            case 20:
                counter++;
                // Frees the game at step 2 and reloads the title images at step 6, returning to
                // the title list at step 10 with the cursor on the first entry.
                switch (counter) {
                    case 2:
                        unloadGame();
                        break;
                    case 3:
                        endingLines = null;
                        break;
                    case 6:
                        loadTitleImages();
                        break;
                    case 10:
                        screenState = 3;
                        titlePage = 9;
                        titleCursor = 0;
                        counter = 0;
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
     * Slides the panel out in 16-pixel steps, switches to pendingPanel at offset 12, slides it
     * back in and re-enables input once it settles at 0.
     */
    private void updateMain() {
        if (panelSlidingOut) {
            slideOffset++;
            if (slideOffset == 12) {
                panelSlidingOut = false;
                panelSlidingIn = true;
                mainPanel = pendingPanel;
            }
        }
        if (panelSlidingIn) {
            slideOffset--;
            if (slideOffset == 0) {
                panelSlidingIn = false;
                inputEnabled = true;
            }
        }
        switch (mainPanel) {
            case 0:
                // Yearly allowance on the first of September
                if (!allowanceGiven && currentMonth == 9 && day == 1) {
                    // Paid once per visit because resetMainPanel clears allowanceGiven; counter 30
                    // keeps the message up in drawStatusPanel.
                    allowanceGiven = true;
                    stats.data[13] += 500;
                    counter = 30;
                    messageIndex = 1;
                    textPos = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts the timer down from 50 after the plan is confirmed: at 25 it charges 100 gold and
     * shows the cost message, and at 1 it starts the transition into run mode.
     */
    private void updatePlan() {
        switch (planView) {
            case 4:
                if (--activityTimer > 0) {
                    switch (activityTimer) {
                        case 1:
                            startTransition((byte) 5, (byte) 2);
                            break;
                        case 25:
                            messageIndex = 16;
                            textPos = 0;
                            stats.data[13] -= 100;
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
     * Writes the game from byte 30: year as 4 bytes, then month, day, weekday, birthday month and
     * day and age in bytes 34 to 39, 14 stats of 4 bytes from 40 to 95, 6 bytes per course from 96
     * to 131 and 2 per job from 132 to 159, then stores all 256 bytes.
     */
    private void saveGame() {
        hasSave = true;
        saveBytes[2] = 1;
        int pos = 30;
        RecordStoreUtil.writeInt(saveBytes, pos, yearValue);
        pos += 4;
        saveBytes[pos] = currentMonth;
        saveBytes[++pos] = day;
        saveBytes[++pos] = dayOfWeek;
        saveBytes[++pos] = birthday[0];
        saveBytes[++pos] = birthday[1];
        saveBytes[++pos] = age;
        pos++;
        for (int i = stats.data.length - 1; i >= 0; i--) {
            // The stats are written from the last index down but at pos + i × 4, so the layout is
            // the same ascending order loadGame reads.
            RecordStoreUtil.writeInt(saveBytes, pos + i * 4, stats.data[i]);
        }
        int offset = pos + stats.data.length * 4;
        for (int i = 0; i < 6; i++) {
            saveBytes[offset] = courseWeeks[i];
            offset++;
            saveBytes[offset] = courseLevels[i];
            offset++;
            RecordStoreUtil.writeInt(saveBytes, offset, courseCounts[i]);
            offset += 4;
        }
        for (int i = 0; i < 14; i++) {
            saveBytes[offset] = jobWeeks[i];
            offset++;
            saveBytes[offset] = (byte) (jobAvailable[i] ? 1 : 0);
            offset++;
        }
        // The whole buffer is saved, so a sound choice changed in settings is stored here as well.
        RecordStoreUtil.saveRecord(saveBytes);
    }

    /**
     * Reads the layout saveGame writes in the same order; course counts are stored as 4-byte ints
     * and narrowed back to short.
     */
    private void loadGame() {
        int pos = 30;
        yearValue = (short) RecordStoreUtil.readInt(saveBytes, pos);
        pos += 4;
        currentMonth = saveBytes[pos];
        day = saveBytes[++pos];
        dayOfWeek = saveBytes[++pos];
        birthday[0] = saveBytes[++pos];
        birthday[1] = saveBytes[++pos];
        age = saveBytes[++pos];
        pos++;
        for (int i = 0; i < stats.data.length; i++) {
            stats.data[i] = RecordStoreUtil.readInt(saveBytes, pos);
            pos += 4;
        }
        for (int i = 0; i < 6; i++) {
            courseWeeks[i] = saveBytes[pos];
            pos++;
            courseLevels[i] = saveBytes[pos];
            pos++;
            courseCounts[i] = (short) RecordStoreUtil.readInt(saveBytes, pos);
            pos += 4;
        }
        for (int i = 0; i < 14; i++) {
            jobWeeks[i] = saveBytes[pos];
            pos++;
            jobAvailable[i] = saveBytes[pos] != 0;
            pos++;
        }
    }

    /**
     * Releases everything a game holds, closes the music player and asks for garbage collection
     * before the title images are reloaded.
     */
    private void unloadGame() {
        stats = null;
        scheduleSlots = null;
        affectedStats = null;
        jobWeeks = null;
        courseLevels = null;
        courseWeeks = null;
        courseCounts = null;
        restAvailable = null;
        jobAvailable = null;
        if (player != null) {
            player.close();
            player = null;
        }
        infoImage = null;
        numberImage = null;
        backgroundImage = null;
        planWordImage = null;
        planIconImage = null;
        statWordImage = null;
        mainWordImage = null;
        actorImage = null;
        System.gc();
    }

    private void drawState(Graphics g) {
        g.setFont(font);
        // Font metrics are refreshed on every paint; the sample character's width is the unit for
        // layout and line splitting.
        charWidth = (byte) font.stringWidth("\u5b57");
        fontHeight = (byte) font.getHeight();
        switch (screenState) {
            case 0:
                fillScreen(g, 16777215);
                if (counter <= 17) {
                    g.drawImage(logoImage, (176 - logoImage.getWidth() >> 1), (220 - logoImage.getHeight() >> 1), 20);
                    break;
                }
                g.drawImage(splashImage, (176 - splashImage.getWidth() >> 1), (220 - splashImage.getHeight() >> 1), 20);
                break;
            case 1:
                drawLoading(g);
                break;
            case 3:
                switch (titlePage) {
                    case 1:
                        drawSettings(g);
                        break;
                    case 2:
                        drawTextPages(g, helpPages, textPage, helpAlign);
                        break;
                    case 3:
                        drawTextPages(g, infoLines, textPage, infoAlign);
                        break;
                    case 9:
                        drawTitleMenu(g);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                drawLoading(g);
                break;
            case 5:
                // Load each mode's images on entry and free the others
                switch (gameMode) {
                    case 0:
                        // Entering main mode is detected by its word sheet being absent; the plan
                        // and run arrays and images are dropped first.
                        if (mainWordImage == null) {
                            scheduleSlots = null;
                            affectedStats = null;
                            planIconImage = null;
                            planWordImage = null;
                            statWordImage = null;
                            actorImage = null;
                            loadMainImages();
                        }
                        drawMainScreen(g);
                        break;
                    case 1:
                        if (planIconImage == null) {
                            statWordImage = null;
                            mainWordImage = null;
                            loadPlanImages();
                        }
                        drawPlanScreen(g);
                        break;
                    case 2:
                        // Entering run mode starts the first week before loadRunImages builds the
                        // background.
                        if (actorImage == null) {
                            planIconImage = null;
                            planWordImage = null;
                            startActivity();
                            loadRunImages();
                        }
                        drawRunScreen(g);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                drawPauseMenu(g);
                break;
            case 7:
                drawBirthdayInput(g);
                break;
            case 8:
                drawLoadPrompt(g);
                break;
            case 9:
                drawScrollingText(g, introLines);
                break;
            case 10:
                fillScreen(g, 0);
                g.setColor(16777215);
                g.drawString("\u6682\u505c", (176 - font.stringWidth("\u6682\u505c") >> 1), (220 - fontHeight >> 1), 20);
                g.drawString("\u8fd4\u56de", 176 - font.stringWidth("\u8fd4\u56de") - 2, 220 - fontHeight - 2, 20);
                break;
            case 11:
                // Set up the ending once, on the first frame
                if (actorImage != null) {
                    // The run leaves actorImage set, so this block runs once on the ending's first
                    // frame: it closes the music, picks the ending and loads its text.
                    actorImage = null;
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                    chooseEnding();
                    loadEnding(endingIndex);
                }
                drawScrollingText(g, endingLines);
                break;
            case 20:
                drawLoading(g);
                break;
            default:
                break;
        }
    }

    /**
     * Each frame runs update, then handles a held key once the cooldown allows, then paints;
     * serviceRepaints blocks until paint has finished, so drawing and logic do not overlap.
     */
    public final void run() {
        try {
            while (!stopRequested) {
                frameStartTime = 0L;
                frameElapsed = 0L;
                frameStartTime = System.currentTimeMillis();
                if (updatesEnabled) {
                    update();
                }
                if (keyHeld && inputCooldown == 0) {
                    handleInput();
                }
                if (inputCooldown > 0) {
                    inputCooldown--;
                }
                repaint();
                serviceRepaints();
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                // Cap the frame rate at one frame per 60 ms
                if (frameElapsed < 60L) {
                    Thread.sleep(60L - frameElapsed);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * The day returns to 1 and the weekday moves on, and December rolls over into January of the
     * next year. A birthday on the 1st adds one to age here; its gift is the birthday talk.
     */
    private void nextMonth() {
        day = 1;
        dayOfWeek = (byte) (dayOfWeek == 6 ? 0 : dayOfWeek + 1);
        currentMonth++;
        // December 1440 becomes January 1441.
        if (currentMonth > 12) {
            currentMonth = 1;
            yearValue++;
        }
        if (day == birthday[1] && currentMonth == birthday[0]) {
            age++;
        }
    }

    /**
     * Picks the run message for the current day and resets textPos: weekday 0 has its own line,
     * other days pick one of two at random, rest index 2 has a fixed line, and the end of a block
     * picks its category's closing line.
     */
    private void updateActivityMessage() {
        switch (scheduleSlots[day] / 100) {
            case 1:
                if (activityRunning) {
                    messageIndex = (byte) (dayOfWeek == 0 ? 19 : (random.nextInt() >>> 1) % 2 + 17);
                }
                if (activityDone) {
                    messageIndex = 29;
                }
                break;
            case 2:
                if (activityRunning) {
                    messageIndex = (byte) (dayOfWeek == 0 ? 22 : (random.nextInt() >>> 1) % 2 + 20);
                }
                if (activityDone) {
                    messageIndex = 30;
                }
                break;
            case 3:
                if (activityRunning) {
                    if (scheduleSlots[day] % 100 == 2) {
                        messageIndex = 25;
                    } else {
                        messageIndex = (byte) ((random.nextInt() >>> 1) % 2 + 23);
                    }
                }
                if (activityDone) {
                    messageIndex = 31;
                }
                break;
            default:
                break;
        }
        textPos = 0;
    }

    /**
     * Starts sliding the current panel out; input stays off until updateMain has slid the new
     * panel fully in.
     */
    private void openPanel(byte panel) {
        this.pendingPanel = panel;
        panelSlidingOut = true;
        panelSlidingIn = false;
        textPos = 0;
        inputEnabled = false;
    }

    // Fills up to seven free days with the chosen activity
    private void addToSchedule(byte choice) {
        byte added = 0;
        // With a 30-day month and the forced week in days 1 to 7, choices fill 8 to 14, 15 to 21
        // and 22 to 28, and the next choice fills 29 and 30 and opens the confirm box.
        for (int i = 1; i < scheduleSlots.length; i++) {
            if (scheduleSlots[i] == 0) {
                scheduleSlots[i] = planView * 100 + choice;
                if (i == scheduleSlots.length - 1) {
                    planView = 4;
                    confirmCursor = 0;
                    textPos = 0;
                    messageIndex = 14;
                }
                added++;
                if (added == 7) {
                    return;
                }
            }
        }
    }

    /**
     * Called when a closing overlay has covered the screen: picks an opening type, resets the
     * counters and switches state, applying nextSubState as titlePage or gameMode.
     */
    private void finishTransitionOut() {
        transitionType = (byte) (randomInt(0, 5) * 2 + 1);
        transitionFrame = 0;
        counter = 0;
        screenState = nextState;
        switch (nextState) {
            case 3:
                titlePage = nextSubState;
                break;
            case 5:
                gameMode = nextSubState;
                textPos = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Called when the canvas returns; the game resumes into the pause screen in run mode and the
     * pause menu otherwise, with music stopped, and other screens return as they were.
     */
    public void showNotify() {
        if (screenState == 13) {
            if (prevScreen == 5) {
                screenState = gameMode == 2 ? (byte) 10 : (byte) 6;
                stopMusic();
            } else {
                screenState = prevScreen;
            }
        }
    }

    /**
     * Reads the whole resource, takes the line numbered ending (0-based), drops its first three
     * characters and splits the rest into screen lines; any failure leaves endingLines as it was.
     */
    private void loadEnding(byte ending) {
        try {
            InputStream in = getClass().getResourceAsStream("/final.txt");
            byte[] data = new byte[in.available() != 0 ? in.available() : 2455];
            in.read(data);
            String line = splitField(new String(data, "UTF-8"), "\n", ending);
            String text = line.substring(3, line.length());
            in.close();
            endingLines = splitLines(text);
        } catch (Exception e) {}
    }

    /**
     * Splits text into chunks sized for the screen: with a 12-pixel character, 176 / 12 − 5 = 9,
     * so the first line has 7 characters and the rest 9 each. The text must be at least the first
     * line's length.
     */
    private String[] splitLines(String text) {
        Vector lines = new Vector();
        boolean done = false;
        int perLine = 176 / charWidth - 5;
        int start = 0;
        int end = 0;
        while (!done) {
            if (end == 0) {
                end = start + perLine - 2;
            } else if (end == text.length()) {
                done = true;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            end = start + perLine > text.length() ? text.length() : start + perLine;
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Returns the piece at index field when text is split on separator, stopping once that piece
     * is found; with "a\nb\nc" and field 1 it returns "b".
     */
    private String splitField(String text, String separator, byte field) {
        Vector parts = new Vector();
        int start = 0;
        int count = 0;
        boolean done = false;
        while (!done) {
            int index = text.indexOf(separator, start);
            if (index == -1) {
                index = text.length();
                done = true;
            }
            parts.addElement(text.substring(start, index));
            start = index + 1;
            if (count >= field) {
                done = true;
            }
            count++;
        }
        return (String) parts.elementAt(field);
    }

    /**
     * Starts the thread that runs the game loop.
     */
    public final void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Drops the thread reference and asks for garbage collection; the loop in run() ends only
     * through stopRequested.
     */
    public final void stop() {
        gameThread = null;
        System.gc();
    }
}
