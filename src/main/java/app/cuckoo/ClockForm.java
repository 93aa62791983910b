/*
 * Shows an instruction form and, once "Next" (the OK command) is pressed, starts a background
 * thread that chimes a cuckoo sound: once at half past and as many times as the 12-hour hour on
 * the hour. The loop in run polls the Calendar about once a minute. When it sees minute 29 or 59
 * it arms itself and sleeps until the next minute boundary, then chimes. The Exit command clears
 * running, which ends the loop after its current sleep.
 */
package app.cuckoo;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class ClockForm extends Form implements CommandListener, Runnable {

	private Player player = null;
	private StringItem infoItem = null;
	
	private Thread worker;

	private int hour;
	private int minute;
	private int second;
	private boolean armed;
	private boolean firstTick;
	/**
	 * Sleep used while armed or on the first pass: 1000 ms at first, later the time left until the
	 * next full minute.
	 */
	private int sleepMillis;

	private boolean running;

	public ClockForm() {
		super("Cuckoo clock");
		
		sleepMillis = 1000;
		armed = false;
		firstTick = true;
		
		worker = new Thread(this);
		running = true;
		
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Buttons handler.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			running = false;
			MainMidlet.exitApp();
		} else if (c.getCommandType() == Command.OK) {
			// A Thread can be started only once, so pressing Next again must not call start a
			// second time.
			if (!worker.isAlive()) {
				worker.start();
			}
			// Setting no current screen asks the device to move the application to the background
			// while the worker keeps running.
			Display.getDisplay(MainMidlet.instance).setCurrent(null);
		}
	}

	/**
	 * Prepare main application screen.
	 * 
	 * @throws Exception
	 */
	private void buildUi() throws Exception {
		infoItem = new StringItem(
								"", 
								"'Next' to start. The screen will disappear and the program will be executed " +
								"in background. If you continue reading this text your mobile does not support " +
								"multitask.");
		this.append(infoItem);
		
		this.setCommandListener(this);
		this.addCommand(new Command("Next", Command.OK, 0));
		this.addCommand(new Command("Exit", Command.EXIT, 1));
	}

	/**
	 * Play the bundled cuckoo sound the given number of times.
	 * @param loops
	 */
	private void playChime(int loops) {
		try {
			// A new Player is created for every chime; the previous one is closed first.
			if (player != null) {
				player.close();
			}
			player = Manager.createPlayer(this.getClass().getResourceAsStream("/res/cuco.amr"), "audio/amr");
			player.prefetch();
			// The loop count is the number of times the clip plays, so passing the hour repeats
			// the call that many times.
			player.setLoopCount(loops);
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(100);
			}
			player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void run() {
		/* Main program cycle - time trigger */
		while (this.running) {
			
			// The first pass waits only one second, so the minute is checked almost as soon as the
			// thread starts.
			if (armed || firstTick) {  /* wait until the start of the next minute */
				firstTick = false;	
				
				try {
					Thread.sleep(sleepMillis);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				/* check the time a little less than once a minute */
				try {
					Thread.sleep(57000);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			
			Calendar cal = Calendar.getInstance();
			
			hour = cal.get(Calendar.HOUR);
			minute =  cal.get(Calendar.MINUTE);
			
			if (minute == 29 || minute == 59) {
				armed = true;
				
				second = cal.get(Calendar.SECOND);
				// For example, at 10:29:40 the second is 40, so the next sleep is (60 - 40) * 1000
				// = 20000 ms, waking at 10:30:00.
				sleepMillis = ((60 - second) * 1000);
			}
			
			// Chiming only when armed makes each half hour or hour chime once, even if minute 30
			// or 0 is seen again.
			if (minute == 30 && armed) {
				armed = false;
				
				playChime(1);
				continue;
			}

			if (minute == 0 && armed) {
				armed = false;
				
				/* Calendar.HOUR reports 12 o'clock as 0 */
				playChime(hour == 0 ? 12 : hour);
			}
			
		}
		
	}

}
