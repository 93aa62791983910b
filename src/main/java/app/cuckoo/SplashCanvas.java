/*
 * Welcome screen that paints a white background with the bundled splash image centred. Any key
 * press replaces it with a new ClockForm.
 */
package app.cuckoo;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {

	private Image splashImage;
	private int width;
	private int height;
	
	/**
	 * Short welcome message canvas.
	 */
	public SplashCanvas() {
		// The size is read once in the constructor, and paint always fills and centres using these
		// stored values.
		width = this.getWidth();
		height = this.getHeight();
		
		try {
			loadSplash();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadSplash() throws Exception {
		try {
			// If the image fails to load, the screen is still shown without it.
			splashImage = Image.createImage("/res/splash.png");
		} catch (IOException e) {
			/* continue without image */
		}
	}

	protected void keyPressed(int keyCode) {
		ClockForm cf = new ClockForm();
		Display.getDisplay(MainMidlet.instance).setCurrent(cf);
	}

	protected void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		
		g.drawImage(splashImage, (width / 2), (height / 2), Graphics.VCENTER | Graphics.HCENTER);
	}
}
