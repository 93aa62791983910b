/*
 * Stand-in for the phone's AMR player, not a real one: MicroEmulator plays no AMR and this machine
 * has no speaker. It shadows MicroEmulator's Manager on the test and run classpath, holds only what
 * ClockForm.playChime calls, and on start prints one line in place of the sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

	/**
	 * Reads the whole clip, as a player does before it is prefetched.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		byte[] buffer = new byte[512];
		int bytes = 0;
		for (int n = stream.read(buffer); n > 0; n = stream.read(buffer)) {
			bytes += n;
		}
		stream.close();
		return new ClipPlayer(type, bytes);
	}

	private static class ClipPlayer extends BasicPlayer implements VolumeControl {

		private String type;
		private int bytes;
		private int level;
		private boolean muted;

		ClipPlayer(String type, int bytes) {
			this.type = type;
			this.bytes = bytes;
		}

		public synchronized void start() throws MediaException {
			super.start();
			System.out.println("chime: " + type + ", " + bytes + " bytes, " + getLoopCount() + " loops, volume " + level);
		}

		public String getContentType() {
			return type;
		}

		public Control getControl(String name) {
			return name.endsWith("VolumeControl") ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public void close() {
			setState(CLOSED);
		}

		/**
		 * This stub stores levels outside 0 to 100 as given, unlike VolumeControl, which clamps
		 * them.
		 */
		public int setLevel(int level) {
			this.level = level;
			return level;
		}

		public int getLevel() {
			return level;
		}

		public void setMute(boolean muted) {
			this.muted = muted;
		}

		public boolean isMuted() {
			return muted;
		}
	}
}
