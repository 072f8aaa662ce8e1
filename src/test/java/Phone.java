import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/*
 * Test helper: starts USoccer from the built classes in MicroEmulator's
 * headless host, as the phone does, and plays its canvas through
 * keyPressed/keyReleased. The game's classes come from MicroEmulator's
 * MIDlet class loader, so their fields and methods are reached by name.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static Common emulator;

	final MIDlet midlet;
	final Object canvas;
	private final Thread gameThread;

	private Phone(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = Display.getDisplay(midlet).getCurrent();
		this.gameThread = (Thread) read(midlet, "gameThread");
	}

	// a new start of the MIDlet; with a new record store unless keepStore
	static Phone start(boolean keepStore) throws Exception {
		if (emulator == null) {
			Headless host = new Headless();
			emulator = (Common) read(host, "emulator");
			List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes",
					"--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "USoccer"));
			emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
					true, false), J2SEDevice.class);
		}
		if (!keepStore) {
			newRecordStore();
		}
		emulator.initMIDlet(true);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	// an empty record store in place of the one the game used so far
	static void newRecordStore() {
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
	}

	// from the first-run options screen through the splash and the title
	static Phone startToMainMenu() throws Exception {
		Phone phone = start(false);
		phone.press(LEFT_SOFT);
		phone.await("menu", 1);
		return phone;
	}

	// main menu entries: 1 tournament, 2 continue, 3 friendly, 4 credits, 5 options
	void choose(int entry) throws Exception {
		while (num("menuCursor") != entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	// friendly match: the home team and the opponent as offered
	void startFriendly() throws Exception {
		choose(3);
		press(LEFT_SOFT);
		press(LEFT_SOFT);
	}

	// skips the walk to the places and waits for the kick-off
	void kickOff() throws Exception {
		while (num("matchPhase") == 1) {
			press(LEFT_SOFT);
		}
	}

	// plays to the end of the period with the match clock shortened; the
	// user's set pieces are taken with fire, its penalties aimed at a corner
	void playPeriod() throws Exception {
		int period = num("period");
		set("matchLength", 1000);
		for (int i = 0; i < 1200 && num("period") == period && num("matchPhase") > 0; i++) {
			if (num("userTurn") == 1) {
				if (num("shootoutActive") == 1) {
					hold(LEFT, 4);
				}
				press(FIRE);
			}
			frames(1);
		}
	}

	// extra time and penalties included
	void playToTheEnd() throws Exception {
		while (num("matchPhase") > 0) {
			kickOff();
			playPeriod();
		}
	}

	// ends the game's thread through the game's own exit entry
	void quit() throws Exception {
		for (int i = 0; i < 5 && gameThread.isAlive(); i++) {
			set("matchPhase", 0);
			set("paused", false);
			set("menu", 16);
			press(LEFT_SOFT);
		}
	}

	// a key code as the phone sends it, to the canvas' keyPressed and
	// keyReleased: held until a frame of the game's thread has taken it and
	// ended, or for 20 frames if it is not a key the game takes now
	void press(int key) throws Exception {
		call("keyPressed", key);
		for (int i = 0; frames(1) && num("pendingKey") == key && i < 20; i++) {
		}
		call("keyReleased", key);
	}

	void hold(int key, int frames) throws Exception {
		call("keyPressed", key);
		frames(frames);
		call("keyReleased", key);
	}

	// waits until the game's thread has ended n more frames; false if the
	// thread itself ends first
	boolean frames(int n) throws Exception {
		long last = frameEnd();
		while (n > 0) {
			if (!gameThread.isAlive()) {
				return false;
			}
			Thread.sleep(10);
			long end = frameEnd();
			if (end != last) {
				last = end;
				n--;
			}
		}
		return true;
	}

	// when the game's last frame ended, as its frame throttle notes it
	private long frameEnd() throws Exception {
		return (Long) read(get("resource"), "frameStart");
	}

	// waits for the game to reach the value, for at most 200 of its frames
	void await(String field, int value) throws Exception {
		for (int i = 0; num(field) != value; i++) {
			if (i == 200 || !frames(1)) {
				throw new AssertionError(field + " is " + num(field) + ", not " + value);
			}
		}
	}

	static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("laker", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	Object get(String name) throws Exception {
		return read(canvas, name);
	}

	int num(String name) throws Exception {
		Object value = get(name);
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(canvas, value);
	}

	Object call(String name, Object... args) throws Exception {
		return invoke(canvas, name, args);
	}

	static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	// a static field of one of the game's classes, such as ResourceLoader's
	Object staticField(String className, String name) throws Exception {
		return field(canvas.getClass().getClassLoader().loadClass(className), name).get(null);
	}

	static Object read(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
