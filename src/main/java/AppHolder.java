/*
 * MIDlet entry point: publishes itself statically, builds one GameScreen on first start, stops
 * music on destroy.
 */
import javax.microedition.midlet.MIDlet;

public final class AppHolder extends MIDlet {
	public static AppHolder midlet;

	private GameScreen screen;

	public void startApp() {
		midlet = this;
		// startApp runs again after a pause, so this check keeps the first screen.
		if (screen == null) {
			screen = new GameScreen(this);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.stopMusic();
	}
}
