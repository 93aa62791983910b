/*
 * Tests that run the cuckoo MIDlet inside MicroEmulator's headless device and drive it through the
 * emulator's display access: key presses and commands go in, and the test reads back the current
 * screen, its painted pixels and what the stubbed player prints. Each test launches a fresh MIDlet
 * first. The chime test also shifts the default time zone so that local time sits just before a
 * chosen minute.
 */
package app.cuckoo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet as the host does, in MicroEmulator's headless device, and drives its screens.
 */
public class MainMidletTest {

	private DisplayAccess access;

	/**
	 * Only chimeAt assigns this field, and field() reads from it, so reflection works only after a
	 * chimeAt call with a new form.
	 */
	private ClockForm form;

	@Before
	public void launch() throws Exception {
		// The system class loader option lets MainMidlet.instance here refer to the same class the
		// emulator runs.
		Headless.main(new String[] { "--appclassloader", "system", "app.cuckoo.MainMidlet" });
		access = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
	}

	/**
	 * Display.setCurrent is applied on the emulator's own thread.
	 */
	private Displayable waitFor(Class type) throws InterruptedException {
		// Polls for up to 100 × 50 ms, about five seconds. The assert after the loop fails if the
		// screen never appears.
		for (int i = 0; i < 100 && !type.isInstance(access.getCurrent()); i++) {
			Thread.sleep(50);
		}
		assertTrue(type.isInstance(access.getCurrent()));
		return access.getCurrent();
	}

	private ClockForm openForm() throws InterruptedException {
		waitFor(SplashCanvas.class);
		access.keyPressed(Canvas.KEY_NUM5);
		return (ClockForm) waitFor(ClockForm.class);
	}

	private Command command(String label) {
		for (Enumeration e = access.getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				return c;
			}
		}
		// fail throws, so the return below is never reached.
		fail("no command " + label);
		return null;
	}

	@Test
	public void launchPaintsSplash() throws Exception {
		Displayable splash = waitFor(SplashCanvas.class);
		int w = splash.getWidth(), h = splash.getHeight();
		Image screen = Image.createImage(w, h);
		access.paint(screen.getGraphics());
		int[] corner = new int[1], centre = new int[1];
		screen.getRGB(corner, 0, 1, 0, 0, 1, 1);
		screen.getRGB(centre, 0, 1, w / 2, h / 2, 1, 1);
		// The masks drop the alpha byte, so only RGB is compared: a white corner and a grey
		// centre.
		assertEquals(0xFFFFFF, corner[0] & 0xFFFFFF);
		assertEquals(0xC0C0C0, centre[0] & 0xFFFFFF);
	}

	@Test
	public void keyOpensClockForm() throws Exception {
		ClockForm form = openForm();
		assertEquals("Cuckoo clock", form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().startsWith("'Next' to start."));
		assertEquals(Command.OK, command("Next").getCommandType());
		assertEquals(Command.EXIT, command("Exit").getCommandType());
	}

	@Test
	public void exitEndsMidlet() throws Exception {
		MainMidlet midlet = MainMidlet.instance;
		ClockForm form = openForm();
		access.commandAction(command("Exit"), form);
		// Exit is expected to clear the static instance and to end the emulator's current MIDlet.
		assertNull(MainMidlet.instance);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	private Object field(String name) throws Exception {
		Field f = ClockForm.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(form);
	}

	/**
	 * Sets the local time a few seconds before hour:minute, presses Next on a new form (or wakes
	 * the running worker) and returns what the player printed once the minute has turned.
	 */
	private String chimeAt(int hour, int minute, boolean newForm) throws Exception {
		// The target is five seconds before hour:minute. For example, 24:00 gives 86,395,000 ms,
		// which is 23:59:55.
		long msOfDay = ((hour * 60 + minute) * 60 - 5) * 1000L;
		// Adding two days keeps the sum positive, so the result is the offset in 0..86,399,999 ms
		// that makes local time equal msOfDay. With UTC at 10:00, 24:00 gives 50,395,000.
		long offset = (msOfDay - System.currentTimeMillis() % 86400000L + 86400000L * 2) % 86400000L;
		// Offsets above twelve hours become negative. For example, 50,395,000 becomes −36,005,000,
		// and local time is still 23:59:55.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "test"));
		if (newForm) {
			launch();
			form = openForm();
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, which the size check below
		// depends on.
		System.setOut(new PrintStream(printed, true));
		try {
			if (newForm) {
				access.commandAction(command("Next"), form);
				access.commandAction(command("Next"), form);
			} else {
				((Thread) field("worker")).interrupt();
			}
			// Waits up to ten seconds, which covers the five seconds left before the minute turns.
			for (int i = 0; i < 200 && printed.size() == 0; i++) {
				Thread.sleep(50);
			}
		} finally {
			System.setOut(out);
		}
		return printed.toString().trim();
	}

	@Test
	public void chimesOnHalfAndFullHours() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			assertEquals("chime: audio/amr, 56 bytes, 1 loops, volume 100", chimeAt(10, 30, true));
			// Keeps the first player so the test can check that the next chime closed it.
			Player first = (Player) field("player");
			// The same worker chimes again and closes the player before.
			assertEquals("chime: audio/amr, 56 bytes, 3 loops, volume 100", chimeAt(15, 0, false));
			assertEquals(Player.CLOSED, first.getState());
			assertEquals("chime: audio/amr, 56 bytes, 12 loops, volume 100", chimeAt(24, 0, true));
			// At 10:45 nothing is printed within the wait.
			assertEquals("", chimeAt(10, 45, true));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
