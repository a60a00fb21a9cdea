/*
 * Checks the game's rules by calling the canvas's private methods directly, while the game waits
 * at the cover. Before each test, initGame builds a new game and all stats are zeroed, so each
 * case starts from known values. Tests fill the schedule, day and counter fields, call
 * applyActivity, applyDialog, chooseEnding or the save and load methods, then read the results
 * back through the same reflective helpers. Numbers are raw stat values; endings compare them at
 * display scale, which is raw / 100.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Objects;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the running game's canvas while it waits at the cover,
 * where the game thread touches none of the fields used here.
 */
public class RulesTest extends GameDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	@Before
	public void freshGame() {
		set("newGame", true);
		// newGame set to true makes initGame start a new game rather than load the record.
		call("initGame");
		Arrays.fill(stats(), 0);
	}

	@Test
	public void zodiacChangesOnEachSignsFirstDay() {
		// Each pair is a sign's last day and the next sign's first day, including the year wrap:
		// 12/22 and 1/19 are both 9.
		int[][] cases = { { 3, 20, 11 }, { 3, 21, 0 }, { 4, 19, 0 }, { 4, 20, 1 }, { 12, 21, 8 }, { 12, 22, 9 },
				{ 1, 19, 9 }, { 1, 20, 10 }, { 2, 18, 10 }, { 2, 19, 11 } };
		for (int[] c : cases)
			assertEquals(c[0] + "/" + c[1], (byte) c[2], call("zodiacOf", (byte) c[0], (byte) c[1]));
	}

	/** Sets the first 12 stats at display scale and returns the ending chosen. */
	private int ending(int... shown) {
		for (int i = 0; i < shown.length; i++)
			stats()[i] = shown[i] * 100;
		call("chooseEnding");
		return num("endingIndex");
	}

	@Test
	public void endingsNeedEveryRequirementAndFallBackToTheFirst() {
		// With no requirement met, the first ending is the fallback.
		assertEquals(1, ending(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		assertEquals(2, ending(0, 0, 200, 0, 0, 0, 0, 400, 0, 0, 0, 0));
		assertEquals(1, ending(0, 0, 200, 0, 0, 0, 0, 399, 0, 0, 0, 0));
		// rankEnding picks rank 3, but its extra condition is unmet. Instead of the next rank, the
		// result falls back to 1; jobWeeks[9] = 3 and stat 4 at 401 then satisfy it.
		assertEquals("a failed extra condition gives 1, not the next rank", 1,
				ending(0, 0, 400, 0, 0, 0, 0, 400, 0, 0, 0, 50));
		assertEquals((byte) 3, call("rankEnding"));
		((byte[]) get("jobWeeks"))[9] = 3;
		assertEquals(3, ending(0, 0, 400, 0, 401, 0, 0, 400, 0, 0, 0, 50));
		assertEquals("-99 means below 99", 8, ending(400, 300, 0, 300, 98, 0, 0, 0, 0, 450, 0, 200));
		assertEquals(1, ending(400, 300, 0, 300, 99, 0, 0, 0, 0, 450, 0, 200));
		((byte[]) get("jobWeeks"))[3] = 5;
		assertEquals("-1 means 0 at display scale", 9, ending(0, 480, 200, 300, 750, 300, 0, 0, 480, 0, 0, 0));
		// Raw 99 is 0 at display scale, so ending 9 still holds; raw 100 is 1 and gives 7.
		stats()[11] = 99;
		call("chooseEnding");
		assertEquals(9, num("endingIndex"));
		stats()[11] = 100;
		call("chooseEnding");
		assertEquals(7, num("endingIndex"));
	}

	@Test
	public void coursesLevelUpAt61And121And181Days() {
		int[] days = new int[32];
		Arrays.fill(days, 100);
		set("schedule", days);
		set("daysInMonthCount", 31);
		set("dayCounter", 1);
		stats()[13] = 3000;
		short[] exp = (short[]) get("courseCounts");
		byte[] levels = (byte[]) get("courseLevels");
		int[] thresholds = { 61, 121, 181 };
		for (int level = 1; level <= 3; level++) {
			// Counts start two below the threshold: the first day reaches threshold −1 and keeps
			// the level, and the second day reaches the threshold and levels up, for example
			// 59→60→61.
			exp[0] = (short) (thresholds[level - 1] - 2);
			call("applyActivity");
			assertEquals(level - 1, levels[0]);
			call("applyActivity");
			assertEquals(level, levels[0]);
		}
		int intelligence = stats()[1];
		call("applyActivity");
		// At level 3, course 0 raises stat 1 by 200, where level 0 gives 150.
		assertEquals("level 3's row", intelligence + 200, stats()[1]);
	}

	@Test
	public void daysTakeEffectOnlyWhileMoneyAllowsAndStatsAreClamped() {
		// Day 1 is course 0 and day 2 is rest 301; index 0 is unused.
		int[] days = { 0, 100, 301 };
		set("schedule", days);
		set("daysInMonthCount", 31);
		set("dayCounter", 1);
		call("applyActivity");
		assertEquals("no course without money", 0, stats()[1]);
		assertEquals(0, ((short[]) get("courseCounts"))[0]);
		stats()[13] = 1;
		stats()[1] = 99890;
		call("applyActivity");
		// 99890 + 150 = 100040, clamped to 99900. Money 1 − 10 is floored to 0.
		assertEquals(99900, stats()[1]);
		assertEquals("money is floored at 0", 0, stats()[13]);
		set("dayCounter", 2);
		stats()[12] = 5000;
		stats()[13] = 29;
		call("applyActivity");
		assertEquals("no vacation that money cannot pay", 5000, stats()[12]);
		stats()[13] = 30;
		call("applyActivity");
		// Rest 301 costs 30 and removes 4000 fatigue: 5000→1000.
		assertEquals(1000, stats()[12]);
		assertEquals(0, stats()[13]);
		stats()[13] = 100000;
		call("applyActivity");
		assertEquals("fatigue is floored at 0", 0, stats()[12]);
		assertEquals("money has no cap", 99970, stats()[13]);
	}

	@Test
	public void weeksCountOnEverySeventhAndLastDay() {
		int[] days = new int[32];
		Arrays.fill(days, 203);
		set("schedule", days);
		set("daysInMonthCount", 31);
		byte[] weeks = (byte[]) get("jobWeeks");
		// Weeks are counted only on the 7th day and the month's last day, so of days 6, 7, 30 and
		// 31 only 7 and 31 count.
		for (int day : new int[] { 6, 7, 30, 31 }) {
			set("dayCounter", day);
			call("applyActivity");
		}
		assertEquals(2, weeks[3]);
		weeks[3] = 127;
		set("dayCounter", 14);
		call("applyActivity");
		assertEquals(127, weeks[3]);
		days[14] = 301;
		((byte[]) get("courseWeeks"))[1] = 5;
		stats()[13] = 100;
		call("applyActivity");
		boolean[] open = (boolean[]) get("jobAvailable");
		assertTrue("a vacation week opens jobs 7 and 8", open[7] && open[8]);
	}

	@Test
	public void jobsUnlockByWeeksAndStats() {
		for (int slot = 4; slot < 14; slot++)
			assertFalse("slot " + slot, (Boolean) call("isJobUnlocked", slot));
		((byte[]) get("jobWeeks"))[1] = 5;
		((byte[]) get("courseWeeks"))[3] = 5;
		assertTrue((Boolean) call("isJobUnlocked", 4));
		assertTrue((Boolean) call("isJobUnlocked", 5));
		assertFalse((Boolean) call("isJobUnlocked", 6));
		stats()[2] = 9999;
		// 9999 is not enough for slot 9, but 15000 is, and it also opens slot 12.
		assertFalse((Boolean) call("isJobUnlocked", 9));
		stats()[2] = 15000;
		assertTrue((Boolean) call("isJobUnlocked", 9));
		assertTrue((Boolean) call("isJobUnlocked", 12));
		assertFalse("also needs elegance", (Boolean) call("isJobUnlocked", 11));
		stats()[5] = 15000;
		assertTrue((Boolean) call("isJobUnlocked", 13));
		assertFalse("set by vacations only", (Boolean) call("isJobUnlocked", 7));
	}

	@Test
	public void talkOptionsChangeTheirStats() {
		// Each row lists (stat index, change) pairs for talk options 0 to 4.
		int[][] changes = { { 7, 100 }, { 7, 200 }, { 4, 500, 12, 1000 }, { 12, -2000, 13, -20 },
				{ 6, 500, 12, -1000, 13, -100 }, { 6, 50, 7, -100 } };
		for (int option = 0; option < changes.length; option++) {
			// The sixth row is option 4 again on the next day, where it gives a different change.
			if (option == 5)
				set("dayCounter", num("dayCounter") + 1);
			set("talkCursor", Math.min(option, 4));
			int[] expected = stats().clone();
			for (int i = 0; i < changes[option].length; i += 2)
				expected[changes[option][i]] += changes[option][i + 1];
			call("applyDialog");
			assertArrayEquals("option " + option, expected, stats());
		}
	}

	@Test
	public void saveThenLoadGivesBackEveryValue() {
		set("year", 1445);
		set("month", 7);
		set("dayCounter", 19);
		set("weekday", 3);
		set("age", 15);
		((byte[]) get("birthDate"))[0] = 5;
		((byte[]) get("birthDate"))[1] = 9;
		for (int i = 0; i < 14; i++)
			stats()[i] = i * 1000 - 5;
		for (int i = 0; i < 6; i++) {
			((byte[]) get("courseWeeks"))[i] = (byte) (i + 1);
			((byte[]) get("courseLevels"))[i] = (byte) (i % 4);
			((short[]) get("courseCounts"))[i] = (short) (i * 70);
		}
		for (int i = 0; i < 14; i++) {
			((byte[]) get("jobWeeks"))[i] = (byte) (i * 9);
			((boolean[]) get("jobAvailable"))[i] = i % 3 == 0;
		}
		String[] names = { "courseWeeks", "courseLevels", "courseCounts", "jobWeeks", "jobAvailable" };
		Object[] saved = new Object[names.length];
		for (int i = 0; i < names.length; i++)
			saved[i] = get(names[i]);
		int[] savedStats = stats();
		call("saveGame");
		// Loads from the record just written, so initGame reads the stored bytes.
		MainCanvas.saveBuffer = RecordStoreUtil.loadRecord();
		((byte[]) get("birthDate"))[0] = 1;
		((byte[]) get("birthDate"))[1] = 1;
		set("newGame", false);
		call("initGame");
		assertArrayEquals(savedStats, stats());
		for (int i = 0; i < names.length; i++)
			assertTrue(names[i], Objects.deepEquals(saved[i], get(names[i])));
		assertEquals(1445, num("year"));
		assertEquals(7, num("month"));
		assertEquals(19, num("dayCounter"));
		assertEquals(3, num("weekday"));
		assertEquals(15, num("age"));
		assertArrayEquals(new byte[] { 5, 9 }, (byte[]) get("birthDate"));
	}

	@Test
	public void settingsRecordIsReplacedWhenMissingOrWrongLength() throws Exception {
		// With no store, loadSettings writes a 256-byte zero record to both the buffer and the
		// store.
		RecordStore.deleteRecordStore("pmaker2");
		call("loadSettings");
		assertArrayEquals(new byte[256], MainCanvas.saveBuffer);
		assertArrayEquals(new byte[256], RecordStoreUtil.loadRecord());
		RecordStore.deleteRecordStore("pmaker2");
		// A 3-byte record is the wrong length, so loadSettings replaces it with zeros: sound 0 and
		// no save.
		RecordStoreUtil.saveRecord(new byte[] { 1, 0, 1 });
		assertArrayEquals("saved with no store yet", new byte[] { 1, 0, 1 }, RecordStoreUtil.loadRecord());
		call("loadSettings");
		assertArrayEquals(new byte[256], MainCanvas.saveBuffer);
		assertEquals(0, num("soundIndex"));
		assertFalse(flag("hasSave"));
		byte[] record = new byte[256];
		// Byte 0 is the sound index, where 1 means music off, and byte 2 marks a save.
		record[0] = 1;
		record[2] = 1;
		RecordStoreUtil.saveRecord(record);
		call("loadSettings");
		assertEquals(1, num("soundIndex"));
		assertFalse(flag("musicOn"));
		assertTrue(flag("hasSave"));
	}

	@Test
	public void intsKeepTheirSignInTheRecord() {
		byte[] b = new byte[8];
		RecordStoreUtil.writeInt(b, 0, -2);
		// Big-endian: −2 is FF FF FF FE, which reads as −1, −1, −1, −2 in signed bytes.
		assertArrayEquals(new byte[] { -1, -1, -1, -2, 0, 0, 0, 0 }, b);
		for (int value : new int[] { -1, -129, Integer.MIN_VALUE, 0x7F80FF01 }) {
			// The round trip at the unaligned offset 3 covers −1, −129, the minimum int and a
			// value whose bytes all differ.
			RecordStoreUtil.writeInt(b, 3, value);
			assertEquals(value, RecordStoreUtil.readInt(b, 3));
		}
	}

	@Test
	public void everyEndingHasItsText() throws Exception {
		for (byte i = 1; i <= 12; i++) {
			set("endingLines", null);
			call("loadFinalText", i);
			String[] lines = (String[]) get("endingLines");
			assertTrue("ending " + i + " wraps", lines != null && lines.length > 1);
			assertEquals(endingText(i), String.join("", lines));
		}
	}
}
