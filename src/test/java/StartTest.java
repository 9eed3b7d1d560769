/*
 * Starts with no extra properties and checks that the main menu has five items, the first being
 * text 0. Choosing the last item ends the MIDlet, which shows as MicroEmulator no longer holding a
 * context for it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {
	@Test
	public void startsOnTheMainMenuAndItsExitEndsTheMidlet() throws Exception {
		start("");
		untilScreen(world().mainMenu);
		assertEquals(GameBase.getText(0), menu().items[0]);
		assertEquals(5, menu().items.length);
		// Four presses of Down from item 0 reach item 4, the last.
		for (int i = 0; i < 4; i++)
			press(DOWN);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(AppHolder.midlet) == null;
			}
		});
	}
}
