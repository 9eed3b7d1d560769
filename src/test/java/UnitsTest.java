/*
 * Tests units in one shared game, in name order: the ship select demo, moving and shielding,
 * pickups and hits, aimed enemy shots, number drawing, and satellites. Most tests call inLevel,
 * which leaves the player alone in a level at mid-screen with no waves to come. Each test then
 * adds exactly the units it means to test.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsTest extends GameHarness {
	@BeforeClass
	public static void startTheGame() throws Exception {
		start("");
	}

	/**
	 * Counts the actors in units whose type equals type.
	 */
	private static int count(Vector units, int type) {
		int count = 0;
		for (int i = 0; i < units.size(); i++)
			if (((Actor) units.elementAt(i)).type == type)
				count++;
		return count;
	}

	/**
	 * Plays level 0 only when the world is not already showing a running level. It then exhausts
	 * the waves and clears the units, so nothing else enters. The player is activated again, reset
	 * and centred on the screen.
	 */
	private static void inLevel() throws Exception {
		if (world().phase != 1 || GameBase.game.currentScreen != world())
			playLevel(0);
		Boss player = world().player;
		world().nextWave = world().waves.length;
		world().clearUnits();
		player.activate();
		player.reset(false);
		player.placeAt(world().screenWidth / 2, world().screenHeight / 2, 3, true);
	}

	@Test
	public void aShipSelectShowsEachShipFiringAtLevelThree() throws Exception {
		untilMainMenu();
		press(FIRE);
		untilSelect(1);
		press(FIRE);
		MapSelectScreen select = untilSelect(0);
		paints();
		final Boss ship = select.player;
		// The ship select shows the ship at level 3, paused, with both guards visible. The test
		// waits for a type 1 unit of faction 1 and checks that it moves up the screen.
		assertEquals(3, ship.level);
		assertTrue(ship.paused && ship.guards[0].anim.visible && ship.guards[1].anim.visible);
		waitFor(new Condition() {
			public boolean holds() {
				return count(world().unitsByFaction[1], 1) > 0;
			}
		});
		Actor bullet = (Actor) world().unitsByFaction[1].elementAt(world().unitsByFaction[1].size() - 1);
		int y = bullet.posY;
		frames(2);
		assertTrue(bullet.posY < y);
		press(RIGHT);
		// Right switches to kind 1, and the old ship leaves the active units.
		assertEquals(1, select.player.kind);
		assertFalse(world().activeUnits.contains(ship));
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		untilMainMenu();
	}

	@Test
	public void theArrowsMoveTheShipWithinTheScreenAndTheShieldHoldsOffShots() throws Exception {
		inLevel();
		Boss player = world().player;
		GameBase.game.keyPressed(LEFT);
		frames(40);
		GameBase.game.keyReleased(LEFT);
		// Holding Left for 40 frames drives the ship to the edge, where it stops with x between -6
		// and 0. Up does the same for y.
		assertTrue(player.anim.x >= -6 && player.anim.x <= 0);
		GameBase.game.keyPressed(UP);
		frames(60);
		GameBase.game.keyReleased(UP);
		assertTrue(player.anim.y >= -6 && player.anim.y <= 0);
		press(SHIELD);
		// The shield starts in state 2 or 1, settles at 1 within ten frames, and draws on the
		// energy. Under it, a collision with loadedUnits[0] leaves the lives at 2.
		assertTrue(player.shieldState == 2 || player.shieldState == 1);
		frames(10);
		assertEquals(1, player.shieldState);
		assertTrue(player.energy < 100);
		onPlayer(world().loadedUnits[0]);
		frames(3);
		assertEquals(2, player.lives);
		// With energy cut to 2, the shield drops to state 0 before the energy reaches 0.
		player.energy = 2;
		frames(10);
		assertEquals(0, player.shieldState);
		assertTrue(player.energy > 0);
	}

	@Test
	public void pickupsPowerUpAndAHitCostsALifeAndTheWeapons() throws Exception {
		inLevel();
		Boss player = world().player;
		// A first units[0] pickup raises the level to 1, and one taken at level 3 gives 1000
		// points. A units[1] pickup counts one kill. A hit by loadedUnits[0] costs a life, resets
		// the level to 0, sets mode 2 and moves the ship below the screen.
		onPlayer(world().units[0]);
		frames(3);
		assertEquals(1, player.level);
		player.setLevel(3);
		onPlayer(world().units[0]);
		frames(3);
		assertEquals(1000, player.score);
		onPlayer(world().units[1]);
		frames(3);
		assertEquals(1, player.kills);
		onPlayer(world().loadedUnits[0]);
		frames(2);
		assertEquals(1, player.lives);
		assertEquals(0, player.level);
		assertEquals(2, player.mode);
		assertEquals(3, count(world().unitsByFaction[0], 2));
		assertTrue(player.anim.y > world().screenHeight);
	}

	@Test
	public void aimedShotsFlyAtThePlayer() throws Exception {
		inLevel();
		Boss player = world().player;
		Actor fighter = new Actor(world().loadedUnits[3]);
		// Positions are shifted left by 10 bits, as in the 20 << 10 moves elsewhere, so this
		// places the fighter at (30, 30).
		fighter.moveTo(30 << 10, 30 << 10);
		fighter.activate();
		frames(3);
		Actor shot = (Actor) world().unitsByFaction[2].lastElement();
		assertEquals(1, shot.type);
		long dx = player.posX - shot.posX, dy = player.posY - shot.posY;
		// The cosine of the angle between the shot's velocity and the direction to the player,
		// computed in long to avoid overflow. Above 0.99 means the shot aims within about 8
		// degrees.
		double cosine = (dx * shot.vx + dy * shot.vy) / Math.sqrt((double) (dx * dx + dy * dy) * ((long) shot.vx * shot.vx + (long) shot.vy * shot.vy));
		assertTrue(cosine > 0.99);
	}

	@Test
	public void numbersAreDrawnInTheSheetsGlyphsAtTheirWidth() throws Exception {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(100, 20);
		// Anchor 24 is RIGHT | TOP, so "120" ends at x 90. Its width of 3 * 6 - 2 = 16 means row 2
		// must be non-white for exactly x 74 to 89.
		GameScreen.drawAlignedText(image.getGraphics(), "120", 90, 0, 0, 24);
		int[] row = new int[100];
		image.getRGB(row, 0, 100, 0, 2, 100, 1);
		int width = GameScreen.textWidth((byte) 0, "120");
		assertEquals(3 * 6 - 2, width);
		for (int x = 0; x < 100; x++)
			assertEquals("x " + x, x >= 90 - width && x < 90, (row[x] & 0xffffff) != 0xffffff);
	}

	@Test
	public void satellitesWhoseLifeRunsOutStayGone() throws Exception {
		inLevel();
		Boss player = world().player;
		Actor satellite = player.guards[0];
		satellite.activate();
		// With life set to 1, the satellite expires within three frames. It must then stay put
		// when the player moves 20 pixels.
		satellite.life = 1;
		frames(3);
		assertFalse(satellite.isActive());
		int x = satellite.anim.x;
		player.moveTo(player.posX + (20 << 10), player.posY);
		frames(3);
		assertEquals(x, satellite.anim.x);
	}
}
