/*
 * With the property set to 1, the game opens on a list of the language names, and choosing French
 * localizes the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageListTest extends GameHarness {
	@Test
	public void theListWrapsAndFrenchMakesTheGameFrench() throws Exception {
		start("ms-multiLang: 1\n");
		MenuScreen list = GameBase.game.languageMenu;
		assertSame(list, GameBase.game.currentScreen);
		assertArrayEquals(GameScreen.languageNames, list.items);
		paints();
		press(UP);
		// Up from index 0 wraps to index 5, and the two presses of Down then go 5, 0, 1.
		assertEquals(5, list.cursorIndex);
		press(DOWN);
		press(DOWN);
		assertEquals(1, list.cursorIndex);
		press(FIRE);
		untilMainMenu();
		assertEquals("JOUER", menu().items[0]);
		assertEquals("fr", MenuScreen.languageCode);
	}
}
