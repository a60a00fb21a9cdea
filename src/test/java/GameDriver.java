import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet in MicroEmulator's Headless, as the phone would, and drives its MainCanvas
 * with key presses. State is read from the canvas's fields. Tests extend it to use its members
 * unqualified.
 */
class GameDriver {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MainMIDlet midlet;
	static MainCanvas canvas;
	/** Each screenState the canvas went through while starting, in order. */
	static final List<Integer> startScreens = new ArrayList<Integer>();

	/** Launches the MIDlet and waits for the cover menu. */
	static void start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
				"320", "MainMIDlet" });
		waitFor("the MIDlet's canvas", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
		midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
		waitFor("the cover", 10000, () -> {
			int screen = num("screenState") * 100 + (num("counter") > 17 ? 1 : 0);
			if (startScreens.isEmpty() || startScreens.get(startScreens.size() - 1) != screen)
				startScreens.add(screen);
			return atCover();
		});
	}

	static boolean atCover() {
		return num("screenState") == 3 && num("subMode") == 9 && !flag("transitioning");
	}

	static void waitFor(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screenState " + num("screenState")
						+ ", subMode " + num("subMode") + ", sceneKind " + num("sceneKind") + ")");
			sleep(5);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, 8000, condition);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits out the given number of 60 ms frames. */
	static void frames(int count) {
		sleep(count * 60L);
	}

	/**
	 * Holds the key until the game has read it, then releases it and waits out the 5-frame delay
	 * that follows.
	 */
	static void press(int code) {
		waitFor("input", () -> MainCanvas.canInput && num("inputDelay") == 0 && !flag("transitioning"));
		canvas.keyPressed(code);
		waitFor("key " + code + " to be read", 3000, () -> num("inputDelay") > 0);
		canvas.keyReleased(code);
		waitFor("the key delay", () -> num("inputDelay") == 0);
	}

	static void press(int code, int times) {
		for (int i = 0; i < times; i++)
			press(code);
	}

	/** Waits until a transition or a sliding panel has finished and input is open. */
	static void settle() {
		waitFor("the screen to settle", () -> MainCanvas.canInput && !flag("transitioning"));
	}

	/** Returns to the cover menu from wherever the game is, by the game's own keys. */
	static void toCover() {
		long end = System.currentTimeMillis() + 60000;
		while (!atCover()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("could not return to the cover from screen " + num("screenState"));
			settle();
			switch (num("screenState")) {
			case 3:
				press(num("subMode") == 1 ? SELECT : RIGHT_SOFT);
				break;
			case 5:
				press(num("sceneKind") == 2 ? RIGHT_SOFT : LEFT_SOFT);
				break;
			case 6:
				while (num("pauseCursor") != 4)
					press(DOWN);
				press(SELECT);
				break;
			case 7:
				press(SELECT);
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				press(RIGHT_SOFT);
				break;
			case 13:
				canvas.showNotify();
				break;
			default:
				sleep(60);
				break;
			}
		}
	}

	/** Moves the cover's cursor to the entry and selects it. */
	static void choose(int entry) {
		while (num("mainIndex") != entry)
			press(DOWN);
		press(SELECT);
	}

	/** From the cover, opens the birthday input (a save, if any, is declined) once it has reset to 1/1. */
	static void openBirthdayInput() {
		choose(0);
		if (num("screenState") == 8)
			press(RIGHT_SOFT);
		waitFor("the birthday input", () -> num("screenState") == 7 && get("inputImage") != null);
	}

	/**
	 * From the cover, starts a new game with the birthday input left at 1/1 (a save, if any, is
	 * declined) and waits for the home scene to be ready for input.
	 */
	static void newGame() {
		newGame(1);
	}

	/** As newGame(), with the birthday on the 1st of the given month. */
	static void newGame(int birthMonth) {
		openBirthdayInput();
		while (((byte[]) get("birthDate"))[0] != birthMonth)
			press(UP);
		press(SELECT);
		waitFor("the story", () -> num("screenState") == 9);
		press(RIGHT_SOFT);
		waitFor("home", () -> num("screenState") == 5 && num("sceneKind") == 0);
		settle();
	}

	/** From home, opens the month's plan. */
	static void openPlan() {
		while (num("menuCursor") != 3)
			press(num("menuCursor") % 2 == 0 ? RIGHT : DOWN);
		press(SELECT);
		waitFor("the plan", () -> num("sceneKind") == 1);
		settle();
	}

	/** From home, plans the whole month with the first course, up to the confirmation. */
	static void planMonth() {
		openPlan();
		press(SELECT);
		while (num("planSubMode") != 4)
			press(SELECT);
	}

	/** From home, plans the whole month with the first course, confirms and waits for the day run. */
	static void startMonth() {
		planMonth();
		press(SELECT);
		waitFor("the day run", 10000, () -> num("sceneKind") == 2 && get("actorImage") != null);
		settle();
	}

	/** Waits until the day run has stopped at a week's or the month's end and takes a key again. */
	static void awaitWeekEnd() {
		waitFor("the week's end", () -> flag("activityDone") && num("timer") >= 30);
	}

	/** Line n of final.txt without its three-character prefix. */
	static String endingText(int n) throws IOException {
		try (BufferedReader text = new BufferedReader(
				new InputStreamReader(GameDriver.class.getResourceAsStream("/final.txt"), "UTF-8"))) {
			for (int i = 0; i < n; i++)
				text.readLine();
			return text.readLine().substring(3);
		}
	}

	static int[] stats() {
		return canvas.stats.data;
	}

	static Field field(String name) {
		try {
			Field f = MainCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static boolean flag(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	/** Sets a byte, short, int or boolean field, to reach a far state quickly. */
	static void set(String name, Object value) {
		try {
			Field f = field(name);
			if (f.getType() == byte.class)
				f.setByte(canvas, ((Number) value).byteValue());
			else if (f.getType() == short.class)
				f.setShort(canvas, ((Number) value).shortValue());
			else
				f.set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a private method of the canvas. */
	static Object call(String name, Object... args) {
		try {
			for (Method m : MainCanvas.class.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
