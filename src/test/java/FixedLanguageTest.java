/*
 * Starts the game with a JAD property that names a German language file and checks that the main
 * menu is German from the start. It then checks that hiding the canvas suspends the music, freezes
 * the menu and paints black. A star key press resumes both, and the cursor move made before hiding
 * is kept.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FixedLanguageTest extends GameHarness {
	@BeforeClass
	public static void startInGerman() throws Exception {
		start("ms-multiLang: de.dat\n");
		untilMainMenu();
	}

	@Test
	public void theJadsLanguageFileSpeaksFromTheStart() throws Exception {
		assertEquals("SPIELEN", menu().items[0]);
		assertEquals("de", MenuScreen.languageCode);
	}

	@Test
	public void aHiddenCanvasShowsTheSplashAndStandsStillUntilStar() throws Exception {
		press(DOWN);
		GameBase.game.hideNotify();
		assertTrue(GameScreen.musicSuspended);
		// The menu's angle only changes while frames run, so the same value after five frames
		// shows that the menu stands still.
		int angle = MenuScreen.angleY;
		frames(5);
		assertEquals(angle, MenuScreen.angleY);
		Image screen = Image.createImage(GameBase.screenW, GameBase.screenH);
		screen.getGraphics().setColor(0xffffff);
		screen.getGraphics().fillRect(0, 0, GameBase.screenW, GameBase.screenH);
		GameBase.game.repaintPending = true;
		GameBase.game.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
		// Pixel (1, 1) was filled white just before, so black there shows that paint drew the
		// splash over the whole screen.
		assertEquals(0, pixel[0] & 0xffffff);
		GameBase.game.keyPressed(Canvas.KEY_STAR);
		assertFalse(GameScreen.musicSuspended);
		frames(5);
		assertTrue(angle != MenuScreen.angleY);
		assertEquals(1, menu().cursorIndex);
	}
}
