/*
 * Drives the game from the main menu into level 12, which the test expects to have no map. It
 * checks that the "Fatal error!" form appears with a non-empty message and that the form's command
 * ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FatalErrorTest extends GameHarness {
	@Test
	public void aLevelWithoutItsMapShowsTheFatalErrorFormWhoseExitEndsTheMidlet() throws Exception {
		start("");
		untilScreen(world().mainMenu);
		press(FIRE);
		untilSelect(1);
		press(FIRE);
		untilSelect(0);
		world().level = 12;
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return current() instanceof Form;
			}
		});
		Form form = (Form) current();
		assertEquals("Fatal error!", form.getTitle());
		assertTrue(form.get(0).toString().length() > 0);
		GameBase.game.commandAction(null, form);
		waitFor(new Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(AppHolder.midlet) == null;
			}
		});
	}
}
