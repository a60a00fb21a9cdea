/*
 * Plays each feature through the running emulator, as a player would. The MIDlet starts once for
 * the class, and before each test toCover() walks back to the cover menu. Each test then moves
 * with press and choose, and reads the canvas's fields by reflection. Some tests write fields or
 * the stats array directly to reach a month's end or age 18 quickly. The canvas and the in-memory
 * record store are shared by every test, so a save left by one test is seen by later ones;
 * openBirthdayInput and newGame decline it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job, each through MainMIDlet as MicroEmulator runs it and driven by the phone's keys.
 * Every test starts at the cover menu.
 */
public class GameJobsTest extends GameDriver {

	@BeforeClass
	public static void launch() throws Exception {
		// Launched once per class, so all tests here act on the same MIDlet, canvas and record
		// store.
		start();
	}

	@Before
	public void backToCover() {
		// toCover leaves from any screen by the game's own keys, giving up after 60 s, so a failed
		// test does not strand the ones after it.
		toCover();
	}

	@Test
	public void startShowsLogoSplashLoadingThenCover() {
		// screenState * 100, plus 1 once the splash replaces the logo
		assertEquals(Arrays.asList(0, 1, 100, 300), startScreens);
		// Once the cover is up, the logo image has been released and the cover image is loaded.
		assertNull(get("logoImage"));
		assertNotNull(get("coverImage"));
	}

	@Test
	public void settingsSwitchSoundUntilConfirmed() {
		int sound = num("soundIndex");
		// Snapshot of the stored sound byte, so the test can show that the store does not change
		// until a save.
		byte stored = RecordStoreUtil.loadRecord()[0];
		choose(1);
		assertEquals(1, num("subMode"));
		press(RIGHT);
		// soundIndex toggles between 0 and 1, so both RIGHT and LEFT flip it, and two flips
		// restore it.
		assertEquals(1 - sound, num("soundIndex"));
		press(RIGHT);
		assertEquals(sound, num("soundIndex"));
		press(LEFT);
		assertEquals(1 - sound, num("soundIndex"));
		press(SELECT);
		assertTrue(atCover());
		// With the flipped index, musicOn is true only when the new index is 0, that is, when the
		// original was 1.
		assertEquals(sound == 1, flag("musicOn"));
		assertEquals(1 - sound, MainCanvas.saveBuffer[0]);
		assertEquals("stored on the next save only", stored, RecordStoreUtil.loadRecord()[0]);
	}

	@Test
	public void helpFlipsPagesAndAboutReturns() {
		choose(2);
		assertEquals(2, num("subMode"));
		assertEquals(0, num("pageIndex"));
		// Help has two pages, and LEFT_SOFT cycles 0, 1, 0.
		press(LEFT_SOFT);
		assertEquals(1, num("pageIndex"));
		press(LEFT_SOFT);
		assertEquals(0, num("pageIndex"));
		press(RIGHT_SOFT);
		assertTrue(atCover());
		choose(3);
		assertEquals(3, num("subMode"));
		press(RIGHT_SOFT);
		assertTrue(atCover());
	}

	@Test
	public void newGameStartsFromTheBirthday() {
		openBirthdayInput();
		byte[] birthday = (byte[]) get("birthDate");
		assertArrayEquals(new byte[] { 1, 1 }, birthday);
		// The month wraps from 1 to 12; Dec 1 gives zodiac 8, the same as the 12/21 case in
		// RulesTest.
		press(UP);
		assertEquals(12, birthday[0]);
		assertEquals(8, num("zodiacIndex"));
		// Three DOWNs from 12 wrap through 1 and 2 to reach 3.
		press(DOWN, 3);
		assertEquals(3, birthday[0]);
		press(UP);
		assertEquals(2, birthday[0]);
		// RIGHT moves the cursor to the day; UP from day 1 wraps to the month's last day.
		press(RIGHT);
		press(UP);
		assertEquals("February has 28 days", 28, birthday[1]);
		assertEquals(11, num("zodiacIndex"));
		press(DOWN);
		assertEquals(1, birthday[1]);
		assertEquals(10, num("zodiacIndex"));
		// Goes to January, wraps day 1 up to 31, then returns to the month and moves DOWN to
		// February, so the day must clamp from 31 to 28.
		press(LEFT);
		press(UP);
		press(RIGHT);
		press(UP);
		press(LEFT);
		press(DOWN);
		assertEquals("January 31st becomes February's last day", 28, birthday[1]);
		// DOWN wraps day 28 to 1, so the chosen birthday is February 1.
		press(RIGHT);
		press(DOWN);
		press(SELECT);
		waitFor("the story", () -> num("screenState") == 9);
		assertNull("freed while loading", get("inputImage"));
		press(RIGHT_SOFT);
		assertEquals(5, num("screenState"));
		assertEquals(0, num("sceneKind"));
		// The game begins at age 10 in 1440, in the birth month, on day 1.
		assertEquals(10, num("age"));
		assertEquals(1440, num("year"));
		assertEquals(2, num("month"));
		assertEquals(1, num("dayCounter"));
		assertArrayEquals(new int[] { 4300, 4300, 2000, 2700, 2300, 1700, 3200, 1100, 0, 1700, 3800, 0, 0, 3000 },
				stats());
	}

	@Test
	public void continueAsksForTheSave() {
		newGame();
		// Marker values that must survive the save and reload.
		stats()[1] = 7777;
		stats()[13] = 4321;
		// Pause menu: DOWN then SELECT saves; three more DOWNs reach entry 4, which leaves to the
		// cover.
		press(LEFT_SOFT);
		press(DOWN);
		press(SELECT);
		press(DOWN, 3);
		press(SELECT);
		waitFor("the cover", () -> atCover());
		choose(0);
		// With a save present, the cover's first entry asks first (screen 8). SELECT loads the
		// save, and RIGHT_SOFT declines it.
		assertEquals(8, num("screenState"));
		press(SELECT);
		waitFor("the saved game", () -> num("screenState") == 5);
		assertEquals(7777, stats()[1]);
		assertEquals(4321, stats()[13]);
		assertEquals(1440, num("year"));
		assertEquals(10, num("age"));
		toCover();
		choose(0);
		press(RIGHT_SOFT);
		assertEquals(7, num("screenState"));
		assertTrue(flag("newGame"));
	}

	@Test
	public void homeStatusPanelOpensAndCloses() {
		newGame();
		// The home menu is a 2x2 grid: RIGHT 0→1, DOWN 1→3, LEFT 3→2, UP 2→0.
		press(RIGHT);
		assertEquals(1, num("menuCursor"));
		press(DOWN);
		assertEquals(3, num("menuCursor"));
		press(LEFT);
		assertEquals(2, num("menuCursor"));
		press(UP);
		assertEquals(0, num("menuCursor"));
		press(SELECT);
		settle();
		assertEquals(1, num("subScreen"));
		// The status panel slides in; offset 0 means it has fully arrived.
		assertEquals(0, num("slideOffset"));
		press(RIGHT_SOFT);
		settle();
		assertEquals(0, num("subScreen"));
	}

	@Test
	public void talkWorksOncePerVisit() {
		newGame();
		press(DOWN);
		press(SELECT);
		settle();
		assertEquals(2, num("subScreen"));
		// talkCursor wraps from 0 up to 4.
		press(UP);
		assertEquals(4, num("talkCursor"));
		int[] before = stats().clone();
		press(SELECT);
		assertEquals("the game starts on the birthday", 6, num("messageIndex"));
		// Option 4 is the row RulesTest expects: +500 to stat 6, −1000 to stat 12, −100 to money.
		assertEquals(before[6] + 500, stats()[6]);
		assertEquals(before[12] - 1000, stats()[12]);
		assertEquals(before[13] - 100, stats()[13]);
		int[] after = stats().clone();
		press(SELECT);
		press(RIGHT_SOFT);
		settle();
		// After leaving and coming back, talk shows message 8, and SELECT changes no stat.
		press(SELECT);
		settle();
		assertEquals(8, num("messageIndex"));
		press(SELECT);
		assertArrayEquals(after, stats());
	}

	@Test
	public void talkWhileTheAllowanceShowsTypesTheReplyFromItsStart() {
		// A September birthday starts the game in September, where message 1 shows the allowance.
		newGame(9);
		assertEquals(1, num("messageIndex"));
		press(DOWN);
		press(SELECT);
		settle();
		assertEquals(0, num("talkCursor"));
		press(SELECT);
		assertEquals(2, num("messageIndex"));
		int length = ((String[]) get("messages"))[2].length();
		// The reply is typed afresh, so the count cannot already run past the reply's length.
		assertTrue("typed from the reply's start", num("textCharCount") <= length);
		waitFor("the whole reply", () -> num("textCharCount") == length);
	}

	@Test
	public void shopNeeds5000AndSeptemberGivesAnAllowance() {
		newGame();
		press(RIGHT);
		press(SELECT);
		settle();
		// With 3000 G the shop is closed, shows message 33, and SELECT spends nothing.
		assertFalse(flag("canShop"));
		assertEquals(33, num("messageIndex"));
		press(SELECT);
		assertEquals(3000, stats()[13]);
		press(RIGHT_SOFT);
		settle();
		stats()[13] = 5000;
		press(SELECT);
		settle();
		assertTrue(flag("canShop"));
		press(DOWN);
		assertEquals(10, num("messageIndex"));
		int charm = stats()[2];
		press(SELECT);
		press(SELECT);
		// Two SELECTs buy only once, because the second lands while the purchase notice is
		// showing: charm +500 and money 5000→4700.
		assertEquals("one purchase while the notice shows", charm + 500, stats()[2]);
		assertEquals(4700, stats()[13]);
		press(RIGHT_SOFT);
		settle();
		set("month", 9);
		// Setting month 9 triggers the allowance: 4700 + 500 = 5200. Five frames later the money
		// is unchanged, so it was paid once.
		waitFor("the allowance", () -> stats()[13] == 5200);
		frames(5);
		assertEquals(5200, stats()[13]);
		assertEquals(1, num("messageIndex"));
		press(SELECT);
		settle();
		press(UP);
		assertEquals(13, num("messageIndex"));
		int sensitivity = stats()[6];
		stats()[12] = 20000;
		// Waits out the purchase notice first, since a SELECT during the notice buys nothing.
		waitFor("the notice to pass", () -> num("counter") <= 0);
		press(SELECT);
		// The statue takes fatigue from 20000 to 9000 and leaves stat 6 unchanged.
		assertEquals("the statue greatly eases fatigue", 9000, stats()[12]);
		assertEquals(sensitivity, stats()[6]);
	}

	@Test
	public void planFillsWeeksThenYesStartsTheMonth() {
		newGame();
		openPlan();
		int[] days = (int[]) get("schedule");
		// January has 31 days; index 0 is unused and days run 1..31.
		assertEquals(32, days.length);
		press(SELECT);
		press(RIGHT);
		press(SELECT);
		// Codes follow the schedules in RulesTest: 1xx courses, 2xx jobs, 3xx rests, with the
		// units picking the slot. Only week one is filled so far, so day 8 is still 0.
		assertEquals(101, days[7]);
		assertEquals(0, days[8]);
		press(RIGHT_SOFT);
		press(RIGHT);
		press(SELECT);
		press(RIGHT, 3);
		press(SELECT);
		assertEquals(203, days[14]);
		press(RIGHT_SOFT);
		press(RIGHT);
		press(SELECT);
		press(SELECT, 3);
		assertEquals(300, days[31]);
		// After the last week the plan asks for confirmation. DOWN then SELECT answers no, which
		// clears the whole schedule.
		assertEquals(4, num("planSubMode"));
		assertEquals(14, num("messageIndex"));
		press(DOWN);
		press(SELECT);
		assertArrayEquals(new int[32], days);
		assertEquals(0, num("planSubMode"));
		press(SELECT);
		press(SELECT, 5);
		press(SELECT);
		// Answering yes saves, setting the record's save byte, and then charges 100 G (3000→2900).
		assertEquals("saved on yes", 1, RecordStoreUtil.loadRecord()[2]);
		waitFor("the fee", () -> stats()[13] == 2900);
		waitFor("the day run", () -> num("sceneKind") == 2);
	}

	@Test
	public void planSkipsLockedJobsAndLimitsTiredOrPoorMonths() {
		newGame();
		// Fatigue above stat 0 forces the first week to rest 302, and money under 800 closes the
		// first rest.
		stats()[12] = stats()[0] + 1;
		stats()[13] = 799;
		openPlan();
		int[] days = (int[]) get("schedule");
		assertEquals("a forced week of recovery", 302, days[7]);
		press(RIGHT);
		press(SELECT);
		press(RIGHT, 3);
		assertEquals(3, num("jobCursor"));
		// Jobs 4 and up are locked in a new game, so the cursor wraps from 3 back to 0.
		press(RIGHT);
		assertEquals(0, num("jobCursor"));
		press(RIGHT_SOFT);
		press(RIGHT);
		press(SELECT);
		press(RIGHT);
		assertEquals(1, num("restCursor"));
		press(RIGHT);
		assertEquals("the first rest is shut under 800 G", 1, num("restCursor"));
		press(SELECT);
		// The rest fills days 8 to 14, and day 15 stays empty.
		assertEquals(301, days[8]);
		assertEquals(301, days[14]);
		assertEquals(0, days[15]);
		press(RIGHT_SOFT, 2);
		waitFor("home", () -> num("sceneKind") == 0);
		stats()[13] = 800;
		openPlan();
		assertTrue("the first rest opens again at 800 G", ((boolean[]) get("restAvailable"))[0]);
	}

	@Test
	public void dayRunAppliesDaysStopsWeeksAndKeepsBirthdays() {
		newGame();
		startMonth();
		int[] before = stats().clone();
		set("dayCounter", 6);
		waitFor("day 6", () -> num("dayCounter") == 7);
		// One day of course 0 at level 0. Money drops by 10 a day.
		short[] theory = { 0, 150, 0, 50, 100, 0, 0, 0, 0, 0, 0, 0, 100, -10 };
		for (int i = 0; i < before.length; i++)
			assertEquals("stat " + i, before[i] + theory[i], stats()[i]);
		awaitWeekEnd();
		assertEquals(7, num("dayCounter"));
		((byte[]) get("birthDate"))[1] = 9;
		press(SELECT);
		assertEquals(8, num("dayCounter"));
		waitFor("the birthday", () -> num("runPhase") == 1);
		assertEquals(9, num("dayCounter"));
		assertEquals(11, num("age"));
		int[] gift = stats().clone();
		press(SELECT);
		assertEquals(0, num("runPhase"));
		assertEquals(gift[6] + 500, stats()[6]);
		assertEquals(gift[13] - 100, stats()[13]);
		((byte[]) get("birthDate"))[1] = 15;
		set("dayCounter", 14);
		awaitWeekEnd();
		press(SELECT);
		assertEquals("a birthday on a week's first day", 1, num("runPhase"));
		assertEquals(12, num("age"));
		press(SELECT);
		// In the run, LEFT_SOFT opens screen 10; RIGHT_SOFT returns to the run, and pressed again
		// it leaves to the cover and frees the stats.
		press(LEFT_SOFT);
		assertEquals(10, num("screenState"));
		press(RIGHT_SOFT);
		assertEquals(5, num("screenState"));
		press(RIGHT_SOFT);
		waitFor("the cover", () -> atCover());
		assertNull(canvas.stats);
	}

	@Test
	public void monthEndGoesHomeAndAge18EndsTheGame() throws Exception {
		newGame();
		startMonth();
		set("dayCounter", 30);
		awaitWeekEnd();
		assertEquals(31, num("dayCounter"));
		((byte[]) get("birthDate"))[0] = 2;
		press(SELECT);
		waitFor("February's home", () -> num("sceneKind") == 0 && num("month") == 2);
		settle();
		assertEquals(1, num("dayCounter"));
		assertEquals("a birthday on the 1st", 11, num("age"));
		planMonth();
		// A leap February has 29 days, plus the unused index 0.
		assertEquals("1440 is a leap year", 30, ((int[]) get("schedule")).length);
		int money = stats()[13];
		// Waits about 2.1 s to show that the plan neither starts nor charges without yes.
		frames(35);
		assertEquals("the month waits for yes", 1, num("sceneKind"));
		assertEquals(money, stats()[13]);
		press(SELECT);
		waitFor("the day run", () -> num("sceneKind") == 2 && get("actorImage") != null);
		settle();
		set("age", 18);
		set("dayCounter", 29);
		awaitWeekEnd();
		press(SELECT);
		waitFor("the ending", () -> num("screenState") == 11 && get("actorImage") == null);
		// The shown ending is the final.txt line at endingIndex, split into lines.
		assertEquals(endingText(num("endingIndex")), String.join("", (String[]) get("endingLines")));
		waitFor("the scroll", () -> num("counter") > 20);
		set("counter", 150);
		waitFor("the cover", () -> atCover());
	}

	@Test
	public void inGameMenuSavesAndLeads() {
		newGame();
		press(LEFT_SOFT);
		assertEquals(6, num("screenState"));
		press(SELECT);
		assertEquals(5, num("screenState"));
		press(LEFT_SOFT);
		press(DOWN);
		press(SELECT);
		assertTrue("保存完毕 shows", num("counter") > 0);
		byte[] record = RecordStoreUtil.loadRecord();
		assertEquals(1, record[2]);
		// The year is stored as an int at byte 30 of the record.
		assertEquals(1440, RecordStoreUtil.readInt(record, 30));
		press(DOWN);
		press(SELECT);
		assertEquals(1, num("subMode"));
		int sound = num("soundIndex");
		press(RIGHT);
		press(SELECT);
		assertEquals(6, num("screenState"));
		// The sound change only reaches the record when UP then SELECT saves again.
		press(UP);
		press(SELECT);
		assertEquals("the sound setting reaches the record", 1 - sound, RecordStoreUtil.loadRecord()[0]);
		press(DOWN, 2);
		press(SELECT);
		assertEquals(2, num("subMode"));
		press(RIGHT_SOFT);
		assertEquals(6, num("screenState"));
		press(DOWN);
		press(SELECT);
		waitFor("the cover", () -> atCover());
		assertNull(canvas.stats);
	}

	@Test
	public void interruptionPausesTheGame() {
		// At the cover, an interruption leaves the screen unchanged.
		canvas.hideNotify();
		canvas.showNotify();
		assertTrue(atCover());
		newGame();
		canvas.hideNotify();
		// Hiding twice still leads to screen 13, and showing again lands on the pause menu rather
		// than the hidden scene.
		canvas.hideNotify();
		assertEquals(13, num("screenState"));
		canvas.showNotify();
		assertEquals(6, num("screenState"));
		press(SELECT);
		startMonth();
		canvas.hideNotify();
		canvas.showNotify();
		// An interruption during the day run resumes at screen 10.
		assertEquals(10, num("screenState"));
	}
}
