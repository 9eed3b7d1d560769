/*
 * Drives one running game through the story before a level, enemies and scoring, finishing a
 * planet, the boss and endgame stages, and game over with its score table. It then runs every
 * level map's unit scripts, and some single commands, until they end. All tests share the one
 * world that start creates.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The letter prefixes fix the order, because each test starts from the screen and level state the
 * test before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameHarness {
	@BeforeClass
	public static void startTheGame() throws Exception {
		start("");
	}

	// skips to the end of the level's map, with no enemy left
	private static void finish() throws Exception {
		world().nextWave = world().waves.length;
		world().clearUnits();
		world().player.activate();
		// Once all waves are spawned and the units are cleared, a scroll of the map height plus
		// one screen puts the view past the map. The wait then holds until phase leaves 1 and a
		// menu shows.
		world().scroll = world().map.pixelHeight + world().screenHeight;
		waitFor(new Condition() {
			public boolean holds() {
				return world().phase != 1 && GameBase.game.currentScreen instanceof MenuScreen;
			}
		});
	}

	@Test
	public void aStoryTypesOutWithItsPortraitsAndItsEndStartsTheLevel() throws Exception {
		MenuScreen story = launch(0);
		paints();
		assertNotNull(story.dialogFrames[story.dialogFaces[0]]);
		String line = story.items[0];
		// Right after launch the first line is still typing, so fewer characters than its length
		// are shown.
		assertTrue(story.typeChars < line.length());
		press(LEFT_SOFT);
		// One press of the left soft key completes the line being typed. The expression yields
		// line.length() only when that line's length equals typeChars, and -1 otherwise.
		assertEquals(line.length(), story.items[story.typeLine].length() == story.typeChars ? line.length() : -1);
		while (GameBase.game.currentScreen == story)
			press(LEFT_SOFT);
		assertSame(world(), GameBase.game.currentScreen);
		assertEquals(1, world().phase);
		paints();
	}

	@Test
	public void bLevelScrollsBringsEnemiesThatShootAndExplodeForPoints() throws Exception {
		final GameScreen2 game = world();
		GameScreen.settingEnabled[1] = false;
		int scroll = game.scroll;
		waitFor(new Condition() {
			public boolean holds() {
				return game.unitsByFaction[2].size() > 0 && game.map.sprites.size() > 0;
			}
		});
		assertTrue(game.scroll > scroll);
		Actor enemy = (Actor) game.unitsByFaction[2].elementAt(0);
		int y = enemy.posY;
		frames(2);
		assertTrue(enemy.posY != y);
		int score = game.player.score;
		// Calling onHit once for each remaining hit kills the enemy, which must then leave the
		// active units and add exactly its points to the score.
		for (int hits = enemy.hits; hits > 0; hits--)
			enemy.onHit(game.player);
		assertFalse(game.activeUnits.contains(enemy));
		assertEquals(score + enemy.points, game.player.score);
		GameScreen.settingEnabled[1] = true;
	}

	@Test
	public void cCompletingPlanetZeroOpensPlanetOneAndSavesIt() throws Exception {
		// With highLevel at 0, finishing planet 0 must raise it to 1 and store 1 at index 2 of the
		// "save" record.
		GameScreen2.highLevel = 0;
		finish();
		assertEquals(2, world().phase);
		assertEquals(1, GameScreen2.highLevel);
		assertEquals(1, GameScreen.loadRecord("save")[2]);
		press(FIRE);
		untilSelect(1);
		// Planet 1 now has no badge, where MenusTest finds the locked icon while highLevel is 0.
		assertNull(menu().itemBadges[1]);
		press(RIGHT_SOFT);
	}

	@Test
	public void dTheBossStageFollowsThePlanetsOfItsSystemAndTheEndgameTheThirdBoss() throws Exception {
		// After planet 2 is finished, Fire leads to level 9 and a story menu in mode 3, whose
		// first line is compared with a slice of text 27.
		playLevel(2);
		finish();
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return world().level == 9 && GameBase.game.currentScreen instanceof MenuScreen && menu().mode == 3;
			}
		});
		assertEquals(GameBase.getText(27).substring(3, 8), menu().items[0].substring(0, 5));
		while (GameBase.game.currentScreen != world())
			press(LEFT_SOFT);
		// Setting level 11 before finishing leads to phase 4 and a mode 2 menu whose first line
		// starts like text 36.
		world().level = 11;
		finish();
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return world().phase == 4 && menu().mode == 2;
			}
		});
		assertEquals(GameBase.getText(36).substring(0, 5), menu().items[0].substring(0, 5));
		press(FIRE);
		untilSelect(1);
		press(RIGHT_SOFT);
	}

	@Test
	public void eGameOverShowsThisGamesEntryInTheTableThenTheMainMenu() throws Exception {
		// Waits until the player is in mode 0 and not flashing before the fatal collision is set
		// up.
		playLevel(0);
		waitFor(new Condition() {
			public boolean holds() {
				return world().player.mode == 0 && !world().player.flashing;
			}
		});
		world().player.lives = 0;
		world().player.score = 4500;
		world().nextWave = world().waves.length;
		// With lives at 0, the unit placed on the player ends the game, so phase becomes 3.
		onPlayer(world().loadedUnits[0]);
		waitFor(new Condition() {
			public boolean holds() {
				return world().phase == 3 && GameBase.game.currentScreen instanceof MenuScreen;
			}
		});
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return menu().mode == 4;
			}
		});
		// A score of 4500 lands in row 1 of the table, labelled "4500", with the first level's
		// name.
		assertEquals(1, menu().highlightRow);
		assertEquals("4500", menu().rowLabels[1]);
		assertEquals(GameScreen2.buildLevelNames()[0], menu().items[1]);
		press(RIGHT_SOFT);
		untilMainMenu();
	}

	// each template of each level map, entering as the level brings it in, runs its script to its end
	@Test
	public void fEveryTemplateOfEveryLevelMapRunsItsWholeScript() throws Exception {
		untilMainMenu();
		for (int level = 0; level < 12; level++) {
			world().loadMap("level" + level + ".map", level);
			for (int i = 0; i < world().loadedUnits.length; i++) {
				Actor unit = new Actor(world().loadedUnits[i]);
				// Anchoring the bottom centre at y 0 puts the unit just above the screen, where
				// the level brings units in.
				unit.placeAt(world().screenWidth / 2, 0, Graphics.BOTTOM | Graphics.HCENTER, true);
				// The 10000-frame cap keeps a script that never ends from hanging the test; status
				// -1 marks a finished script.
				for (int frame = 0; frame < 10000 && unit.status >= 0; frame++)
					unit.update();
				assertEquals("level" + level + ".map template " + i, -1, unit.status);
			}
		}
	}

	// a change of speed or of polar speed smaller than its number of steps, and a turn past 360, still end
	@Test
	public void gCommandsEndWhenTheirStepsDoNotLandOnTheTarget() throws Exception {
		byte[][] commands = { {0, 0, 9, 0, 0, 10, 0}, {1, 0, 90, 0, 0, 0, 12, 10}, {1, 0, 1, 0, 4, -1, -1, 0} };
		for (int c = 0; c < commands.length; c++) {
			Actor unit = new Actor(world().units[0]);
			// A heading of 359 makes any turn the commands start pass 360.
			unit.setPolar(5, 359);
			unit.script = new byte[][] {commands[c]};
			// The 1000-frame cap turns a command that never ends into a failed assert rather than
			// a hang.
			for (int frame = 0; frame < 1000 && unit.status >= 0; frame++)
				unit.update();
			assertEquals("command " + c, -1, unit.status);
		}
	}
}
