import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the game's MIDlet in MicroEmulator, headless and in this JVM, with the given JAD
// properties, and drives it by its keys.
public abstract class GameHarness {
	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Writes a temporary JAD with the four required MIDlet attributes, then the given properties,
	 * each of which must end with a newline.
	 */
	public static void start(String properties) throws Exception {
		File jad = File.createTempFile("shooter", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-Name: Shooter\nMIDlet-Vendor: Shooter\nMIDlet-Version: 1.0\nMIDlet-1: Shooter, , AppHolder\n" + properties);
		out.close();
		// Memory record stores keep saves from outliving the run.
		final String[] args = {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "AppHolder"};
		Thread thread = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		// A daemon thread, so the emulator does not keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		// Returns only once the game has a current screen and is shown, plus three frames for it
		// to settle.
		waitFor(new Condition() {
			public boolean holds() {
				return GameBase.game != null && GameBase.game.currentScreen != null && GameBase.game.isShown();
			}
		});
		frames(3);
	}

	/**
	 * Polls every 20 ms and fails the test with "timed out" after 20 seconds.
	 */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * A frame is taken as 70 ms of wall clock, so frames(5) sleeps 350 ms; nothing here syncs with
	 * the game loop.
	 */
	public static void frames(int count) throws Exception {
		Thread.sleep(count * 70L);
	}

	// presses and releases a key, and gives the game up to a second to take it
	public static void press(int keyCode) throws Exception {
		// The mask is read before pressing so the loop can wait for the game to clear that action
		// from pressedKeys. At worst this is 2 + 15 + 1 frames, about 1.26 s.
		int mask = GameBase.game.getGameAction(keyCode);
		GameBase.game.keyPressed(keyCode);
		frames(2);
		GameBase.game.keyReleased(keyCode);
		for (int i = 0; i < 15 && (GameBase.game.pressedKeys & mask) != 0; i++)
			frames(1);
		frames(1);
	}

	public static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
			FIRE = Canvas.KEY_NUM5, SHIELD = Canvas.KEY_NUM0, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static Displayable current() {
		return Display.getDisplay(AppHolder.midlet).getCurrent();
	}

	// the current screen draws itself without an exception
	public static void paints() {
		// Draws into an offscreen image, so nothing reaches the display.
		GameBase.game.currentScreen.paint(Image.createImage(GameBase.screenW, GameBase.screenH).getGraphics());
	}

	public static MenuScreen menu() {
		return (MenuScreen) GameBase.game.currentScreen;
	}

	public static GameScreen2 world() {
		return Actor.world;
	}

	public static void untilMainMenu() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				// The world may still be null while the game loads, hence the null check first.
				return Actor.world != null && GameBase.game.currentScreen == Actor.world.mainMenu;
			}
		});
	}

	// a unit from template, placed on the player
	public static Actor onPlayer(Actor template) {
		Actor unit = new Actor(template);
		unit.moveTo(world().player.posX, world().player.posY);
		unit.activate();
		return unit;
	}

	public static void untilScreen(final GameBase screen) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return GameBase.game.currentScreen == screen;
			}
		});
	}

	// until the planet select (mode 1) or the ship select (mode 0) is shown
	public static MapSelectScreen untilSelect(final int mode) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				GameBase screen = GameBase.game.currentScreen;
				return screen instanceof MenuScreen && ((MenuScreen) screen).overlay instanceof MapSelectScreen
						&& ((MapSelectScreen) ((MenuScreen) screen).overlay).mode == mode;
			}
		});
		return (MapSelectScreen) menu().overlay;
	}

	// the main menu's Play, planet planet, the first ship, its launch, and the story to its end
	public static void playLevel(int planet) throws Exception {
		launch(planet);
		// The left soft key pages through the story until the level itself is the screen.
		while (GameBase.game.currentScreen != world())
			press(LEFT_SOFT);
	}

	// the main menu's Play, planet planet, the first ship and its launch, until the story shows
	public static MenuScreen launch(int planet) throws Exception {
		// Raising highLevel keeps the planets the tests pick from being locked.
		GameScreen2.highLevel = 8;
		untilMainMenu();
		press(FIRE);
		untilSelect(1);
		for (int i = 0; i < planet; i++)
			press(RIGHT);
		press(FIRE);
		untilSelect(0);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return GameBase.game.currentScreen instanceof MenuScreen && menu().mode == 3;
			}
		});
		return menu();
	}
}
