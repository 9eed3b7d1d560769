/*
 * Checks that the main menu wraps and where each item leads, that settings toggle and are read
 * again by a new world, that help scrolls, and that locked planets stay shut. The @After method
 * returns to the main menu so each test starts there.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest extends GameHarness {
	@BeforeClass
	public static void startTheGame() throws Exception {
		start("");
	}

	@After
	public void backToTheMainMenu() throws Exception {
		// Right soft backs out one screen per press until the main menu shows.
		while (GameBase.game.currentScreen != world().mainMenu)
			press(RIGHT_SOFT);
	}

	/**
	 * Down wraps, so the loop reaches any of the five items. After Fire, the helper waits for the
	 * screen to change, checks that it paints, and returns it as a MenuScreen.
	 */
	private static MenuScreen choose(int item) throws Exception {
		untilMainMenu();
		while (menu().cursorIndex != item)
			press(DOWN);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return GameBase.game.currentScreen != world().mainMenu;
			}
		});
		paints();
		return menu();
	}

	@Test
	public void theMainMenuWrapsAndEachItemLeadsWhereItSays() throws Exception {
		untilMainMenu();
		while (menu().cursorIndex != 0)
			press(DOWN);
		press(UP);
		assertEquals(4, menu().cursorIndex);
		press(DOWN);
		assertEquals(0, menu().cursorIndex);
		// Item 1 leads to settings with text 1 as its message, item 2 to a mode 4 menu, item 3 to
		// a mode 2 menu, and item 0 to planet select.
		assertEquals(GameBase.getText(1), choose(1).message[0]);
		press(RIGHT_SOFT);
		assertEquals(4, choose(2).mode);
		press(RIGHT_SOFT);
		assertEquals(2, choose(3).mode);
		press(RIGHT_SOFT);
		choose(0);
		untilSelect(1);
	}

	@Test
	public void settingsToggleAndComeBackAtTheNextStart() throws Exception {
		MenuScreen settings = choose(1);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// Both checkbox rows start checked, so Fire, Down, Fire clears rows 0 and 1, which turns
		// settings 0 and 2 off.
		assertFalse(settings.checked[0] || settings.checked[1]);
		assertFalse(GameScreen2.isSettingEnabled(0) || GameScreen2.isSettingEnabled(2));
		// The flags are set back on in memory before a new GameScreen2 is built. Finding 0 and 2
		// still off shows that the constructor reads the stored values. The running world is put
		// back so the test continues on it.
		GameScreen.settingEnabled[0] = GameScreen.settingEnabled[1] = true;
		GameScreen2 running = world();
		new GameScreen2();
		Actor.world = running;
		assertFalse(GameScreen2.isSettingEnabled(0) || GameScreen2.isSettingEnabled(2));
		press(FIRE);
		press(UP);
		press(FIRE);
		assertTrue(GameScreen2.isSettingEnabled(0) && GameScreen2.isSettingEnabled(2));
	}

	@Test
	public void helpScrolls() throws Exception {
		MenuScreen help = choose(3);
		// Help holds text 7 split into lines, so joining them with single spaces gives the text
		// back.
		assertEquals(GameBase.getText(7), join(help.items));
		assertTrue(help.items.length > help.visibleRows);
		press(DOWN);
		assertEquals(1, help.firstRow);
		press(UP);
		assertEquals(0, help.firstRow);
	}

	private static String join(String[] lines) {
		String text = lines[0];
		for (int i = 1; i < lines.length; i++)
			text += " " + lines[i];
		return text;
	}

	@Test
	public void planetSelectKeepsLockedPlanetsShut() throws Exception {
		// With highLevel at 0 only planet 0 is open, so planet 1 shows the locked icon and Fire on
		// it leaves the select open.
		GameScreen2.highLevel = 0;
		choose(0);
		MapSelectScreen planets = untilSelect(1);
		paints();
		int angle = planets.orbitAngles[0];
		press(RIGHT);
		assertEquals(1, planets.selectedPlanet);
		assertSame(planets.lockedIcon, menu().itemBadges[1]);
		assertTrue(angle != planets.orbitAngles[0]);
		press(FIRE);
		frames(5);
		assertSame(planets, menu().overlay);
		press(LEFT);
		press(LEFT);
		// Two Lefts from planet 1 go to 0 and then wrap to 8.
		assertEquals(8, planets.selectedPlanet);
		frames(15);
		assertEquals(GameBase.getText(41).length(), planets.revealedChars);
		press(RIGHT);
		// Right wraps from 8 back to 0. Fire opens the ship select, and right soft returns to the
		// same planet select.
		press(FIRE);
		untilSelect(0);
		press(RIGHT_SOFT);
		assertSame(planets, untilSelect(1));
	}
}
