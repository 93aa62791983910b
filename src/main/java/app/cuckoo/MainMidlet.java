/*
 * Application entry point that shows the splash screen on start and keeps a static instance, which
 * the other screens use to reach the Display and to exit.
 */
package app.cuckoo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	SplashCanvas splash = new SplashCanvas();
	
	static MainMidlet instance = null;
	
	public MainMidlet() {
		instance = this;
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}
	
	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(splash);
	}
}
