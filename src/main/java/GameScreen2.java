/*
 * Runs the whole game as one GameBase screen. The constructor loads resources, saved settings and
 * scores, the common unit templates and the main menu. onMenuCommand handles menu choices, and
 * when a story or result message is dismissed it starts a level, moves on or records a score,
 * depending on phase. During a level, update advances the scroll by one each frame, spawns the
 * waves it reaches, moves and collides units through updateUnits, and decides game over or level
 * end. Units are held both in activeUnits and in their faction's list; addUnit and Actor.kill keep
 * the two in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The game: the main menu and its screens, and a level from its story to its end.
public final class GameScreen2 extends GameBase {
	// the highest planet that is open
	public static int highLevel;

	public static boolean highScoreUpload;

	// the best scores, best first: ship, planet reached, score
	public static int[][] highScores = {{0, 0, 5000}, {1, 0, 4000}, {2, 0, 3000}, {0, 0, 2000}, {1, 0, 1000}};

	// the play area
	public int screenWidth;

	public int screenHeight;

	// the common templates: [0] weapon pickup, [1] medal, [2] enemy explosion, [3] shield, [4] level-up, [5] explosion
	public Actor[] units;

	/**
	 * The templates of the last map loadMap read. The constructor keeps the common ones in units
	 * before a level's map replaces this array.
	 */
	public Actor[] loadedUnits;

	// a level's enemies: scroll position, template, x
	public short[][] waves;

	/**
	 * Waves are taken in order and spawning stops at the first one not yet reached, so waves must
	 * be sorted by scroll position.
	 */
	public int nextWave;

	public Vector activeUnits = new Vector();

	/**
	 * Indexed by Actor.faction, so every unit's faction must be 0, 1 or 2.
	 */
	public Vector[] unitsByFaction = {new Vector(), new Vector(), new Vector()};

	public Boss player;

	public int shipIndex;

	public int level;

	public int currentSong;

	public Animation pickupsparkAnim;

	public Animation enemyShootAnim;

	public LevelMap map;

	public MenuScreen mainMenu;

	public MenuScreen settingsMenu;

	public int scroll;

	// 0 menus, 1 a level, 2 its results, 3 game over, 4 the endgame
	public byte phase;

	public GameScreen2() throws Exception {
		// Actor and Boss reach the game through these statics, so they are set before any unit is
		// made.
		Actor.world = this;
		Boss.keys = game;
		screenWidth = screenW;
		screenHeight = screenH;
		initResources();
		MenuScreen.loadUi(screenW, screenH);
		// the language list may have loaded the menus' sheets without the intro
		MenuScreen.unloadIntro();
		MenuScreen.loadIntro();
		// Non-null from here on, even when nothing is saved.
		startupData = new byte[0];
		try {
			// Record layout: two booleans for the settings, a byte for highLevel, then for each
			// score row a byte ship, a byte planet and an int score; save writes the same order. A
			// short record throws partway and keeps what was already read.
			startupData = GameScreen.loadRecord("save");
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(startupData));
			GameScreen.settingEnabled[0] = in.readBoolean();
			GameScreen.settingEnabled[1] = in.readBoolean();
			highLevel = in.readByte();
			for (int i = 0; i < highScores.length; i++) {
				highScores[i][0] = in.readByte();
				highScores[i][1] = in.readByte();
				highScores[i][2] = in.readInt();
			}
		} catch (Exception e) {
			// nothing saved yet: the defaults stay
		}
		// A level of -1 reads no waves.
		loadMap("units.map", -1);
		units = loadedUnits;
		pickupsparkAnim = new Animation("pickupspark");
		enemyShootAnim = new Animation("enemyshoot");
		map = new LevelMap(this);
		mainMenu = new MenuScreen();
		mainMenu.showSelect(null, new String[] {getText(0), getText(1), getText(2), getText(3), getText(4)}, this);
		currentSong = 1;
		GameScreen.playTrack(0, 1);
	}

	public static boolean isSettingEnabled(int setting) {
		// Finds the setting's id among settingIds; an unknown id counts as off.
		for (int i = 0; i < GameScreen.settingIds.length; i++)
			if (GameScreen.settingIds[i] == setting)
				return GameScreen.settingEnabled[i];
		return false;
	}

	public static String[] buildLevelNames() {
		String[] names = new String[9];
		// The planet names are texts 9 to 17.
		for (int i = 0; i < 9; i++)
			names[i] = getText(9 + i);
		return names;
	}

	public static void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(GameScreen.settingEnabled[0]);
		out.writeBoolean(GameScreen.settingEnabled[1]);
		out.writeByte(highLevel);
		for (int i = 0; i < highScores.length; i++) {
			out.writeByte(highScores[i][0]);
			out.writeByte(highScores[i][1]);
			out.writeInt(highScores[i][2]);
		}
		GameScreen.saveRecord("save", bytes.toByteArray());
	}

	// a unit map: its sheets, its templates, and for a level (level >= 0) where its enemies enter
	public final void loadMap(String name, int level) throws Exception {
		// Map layout: a byte sheet count with a UTF name for each; a byte template count, each
		// with sheet index, sequence, type, faction, layer, stage, animState, frameDelay and fx,
		// then shorts for life, hits, points, vx and vy, then its script as a byte command count,
		// each a byte length and its bytes.
		DataInputStream in = new DataInputStream(openResource(name));
		Animation[] sheets = new Animation[in.readByte()];
		for (int i = 0; i < sheets.length; i++)
			sheets[i] = new Animation(in.readUTF());
		loadedUnits = new Actor[in.readByte()];
		for (int i = 0; i < loadedUnits.length; i++) {
			Actor template = new Actor();
			template.anim = new Animation(sheets[in.readByte()]);
			template.anim.setSequence(in.readByte());
			template.type = in.readByte();
			template.faction = in.readByte();
			template.layer = in.readByte();
			template.stage = in.readByte();
			template.animState = in.readByte();
			template.frameDelay = in.readByte();
			template.fx = in.readBoolean();
			template.life = in.readShort();
			template.hits = in.readShort();
			template.points = in.readShort();
			// The speed is stored directly, so radius and heading stay 0 here; setSprite fills
			// them in through setSpeed when a unit is made from the template.
			template.vx = in.readShort();
			template.vy = in.readShort();
			template.script = new byte[in.readByte()][];
			for (int c = 0; c < template.script.length; c++) {
				template.script[c] = new byte[in.readByte()];
				in.readFully(template.script[c]);
			}
			// Units spawned by a template's script come from its own map's list.
			template.group = loadedUnits;
			loadedUnits[i] = template;
		}
		if (level >= 0) {
			// Waves: a short count, then three shorts each.
			waves = new short[in.readShort()][3];
			for (int i = 0; i < waves.length; i++)
				for (int j = 0; j < 3; j++)
					waves[i][j] = in.readShort();
		}
		in.close();
	}

	public final void addUnit(Actor unit) {
		activeUnits.addElement(unit);
		unitsByFaction[unit.faction].addElement(unit);
	}

	private static Actor[] snapshot(Vector list) {
		Actor[] copy = new Actor[list.size()];
		list.copyInto(copy);
		return copy;
	}

	// moves every unit, takes out those gone off screen, and lets the two sides
	// and the player and the pickups hit each other
	public final void updateUnits() throws Exception {
		// Loops over a copy because update, kill and activate change activeUnits meanwhile;
		// isActive skips units killed earlier in this frame.
		Actor[] list = snapshot(activeUnits);
		for (int i = 0; i < list.length; i++)
			if (list[i].isActive())
				list[i].update();
		list = snapshot(activeUnits);
		for (int i = 0; i < list.length; i++) {
			Animation a = list[i].anim;
			// Shots of any side, and every unit not on the player's side, are killed once they are
			// entirely more than 48 pixels outside the play area. For example, a right edge at -49
			// is enough.
			if ((list[i].type == 1 || list[i].faction != 1) && (a.x + a.width < -48 || a.x > screenWidth + 48
					|| a.y + a.height < -48 || a.y > screenHeight + 48))
				list[i].kill();
		}
		Actor[] ours = snapshot(unitsByFaction[1]);
		Actor[] theirs = snapshot(unitsByFaction[2]);
		for (int i = 0; i < ours.length; i++)
			for (int j = 0; j < theirs.length; j++)
				if ((ours[i].type != 1 || theirs[j].type != 1) && ours[i].isActive() && theirs[j].isActive()
						&& ours[i].overlaps(theirs[j])) {
					ours[i].onHit(theirs[j]);
					theirs[j].onHit(ours[i]);
				}
		if (player != null) {
			// Only the player collects pickups, which are neutral type 2 units.
			list = snapshot(unitsByFaction[0]);
			for (int i = 0; i < list.length; i++)
				if (list[i].type == 2 && list[i].isActive() && player.overlaps(list[i]))
					player.onHit(list[i]);
		}
	}

	public final void drawUnits(Graphics g) {
		Actor[] list = snapshot(activeUnits);
		// Layers 0 to 7 are drawn in order, so higher layers appear on top; units on any other
		// layer are not drawn.
		for (int layer = 0; layer < 8; layer++)
			for (int i = 0; i < list.length; i++)
				if (list[i].layer == layer)
					list[i].draw(g);
	}

	public final void clearUnits() {
		activeUnits.removeAllElements();
		for (int i = 0; i < unitsByFaction.length; i++)
			unitsByFaction[i].removeAllElements();
	}

	public final void releaseResources() {
		clearUnits();
		loadedUnits = null;
		waves = null;
		map.reset();
		System.gc();
	}

	// the level begins: its map and enemies, its story, then the player flies in
	public final void showTitle() throws Exception {
		// loadMap replaces loadedUnits with the level's templates, while units keeps the common
		// ones.
		MenuScreen.unloadIntro();
		clearUnits();
		map.loadMap(level);
		loadMap("level" + level + ".map", level);
		scroll = 0;
		nextWave = 0;
		map.setScroll(scroll);
		player.reset(true);
		player.paused = false;
		player.activate();
		player.guards[0].activate();
		player.guards[1].activate();
		player.placeAt(screenWidth / 2, screenHeight + 10, Graphics.TOP | Graphics.HCENTER, true);
		// setSprite also restarts the player's script from its first command.
		player.setSprite(player.sprites[0]);
		phase = 1;
		// Levels 0-2 play song 2, 3-5 song 3, 6-8 song 4; levels 9, 10 and 11 play songs 5, 6 and
		// 7.
		currentSong = level < 9 ? 2 + level / 3 : 5 + level - 9;
		GameScreen.playTrack(currentSong, -1);
		MenuScreen story = new MenuScreen();
		story.showDialog(getText(18 + level), screenW - 8, this);
		story.setPosition(screenCenterX, screenH / 2, Graphics.VCENTER | Graphics.HCENTER);
		// The story shows over the level; when it is dismissed, onMenuCommand sees phase 1 and
		// switches back to this screen.
		story.overlay = this;
		game.switchScreen(story);
	}

	public final void update() throws Exception {
		if (phase == 0) {
			game.switchScreen(mainMenu);
			return;
		}
		map.setScroll(++scroll);
		map.updateSprites();
		// Spawns every wave whose position has been reached. A wave's template indexes this
		// level's loadedUnits, and the enemy is placed with its bottom edge at y 0, so it starts
		// just above the screen, centred on the wave's x.
		while (nextWave < waves.length && waves[nextWave][0] <= scroll) {
			Actor enemy = new Actor(loadedUnits[waves[nextWave][1]]);
			enemy.placeAt(waves[nextWave][2], 0, Graphics.BOTTOM | Graphics.HCENTER, true);
			enemy.activate();
			nextWave++;
		}
		updateUnits();
		// Once lives drop below zero, nothing more is checked. The game-over result waits until
		// the player's holdTicks reaches 0.
		if (player.lives < 0) {
			if (player.holdTicks == 0) {
				phase = 3;
				GameScreen.playTrack(9, 1);
				showResult(getText(32));
			}
			return;
		}
		boolean enemiesLeft = false;
		// Only type 0 enemies count, not their shots.
		for (int i = 0; i < unitsByFaction[2].size(); i++)
			enemiesLeft |= ((Actor) unitsByFaction[2].elementAt(i)).type == 0;
		// A level ends once the scroll has passed the map height plus a screen and every wave has
		// spawned. Levels 9 and above also need every enemy unit gone.
		if (scroll >= map.pixelHeight + screenHeight && nextWave == waves.length && (level < 9 || !enemiesLeft)) {
			phase = 2;
			// Levels that are not the third of their group open the next: level 4 opens 5. Level 9
			// opens 3 and level 10 opens 6; levels 2, 5, 8 and 11 open none here.
			if (level < 9 && level % 3 != 2)
				highLevel = Math.max(highLevel, level + 1);
			else if (level == 9 || level == 10)
				highLevel = Math.max(highLevel, (level - 8) * 3);
			save();
			GameScreen.playTrack(13, 1);
			showResult(getText(level < 9 ? 8 : 37));
		}
	}

	// a message over the frozen level, with the score and kills
	private void showResult(String title) {
		MenuScreen message = new MenuScreen();
		message.showMessage(null, title + " " + getText(30) + " " + player.score + " " + getText(31) + " " + player.kills, 0, this);
		message.setSoftKey((byte) 0, true);
		message.overlay = this;
		message.overlayVisible = false;
		game.switchScreen(message);
	}

	public final void paint(Graphics g) {
		if (phase == 0)
			return;
		map.paintLevel(g);
		drawUnits(g);
		GameScreen.drawAlignedText(g, String.valueOf(player.score), 2, 2, 0, Graphics.TOP | Graphics.LEFT);
		GameScreen.drawAlignedText(g, "*" + player.lives, screenWidth - 2, 2, 1, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0x3be3ff);
		// The energy bar is 40 pixels at 100 energy: 50 energy draws 20.
		g.fillRect(2, screenHeight - 6, player.energy * 40 / 100, 4);
	}

	public final void onMenuCommand(MenuScreen menu, int index, String text, byte action) throws Exception {
		// Only action 0 is handled.
		if (action != 0)
			return;
		if (menu == mainMenu) {
			if (index == 0) {
				new MapSelectScreen(this, (byte) 1, mainMenu);
			} else if (index == 1) {
				settingsMenu = new MenuScreen();
				settingsMenu.showSelect(getText(1), new String[] {getText(5), getText(6)}, this);
				settingsMenu.setAllChecked(GameScreen.settingEnabled);
				settingsMenu.setReturnScreen(mainMenu, game);
				game.switchScreen(settingsMenu);
			} else if (index == 2) {
				showScores(-1);
			} else if (index == 3) {
				MenuScreen help = new MenuScreen();
				help.showMessage(null, getText(7), 0, null);
				help.setReturnScreen(mainMenu, game);
				game.switchScreen(help);
			} else {
				game.stopRunning();
			}
		} else if (menu == settingsMenu) {
			// Checkbox indexes match setting indexes; setting 0 switches the music at once.
			GameScreen.settingEnabled[index] = menu.checked[index];
			if (index == 0) {
				if (menu.checked[0])
					GameScreen.playTrack(currentSong, -1);
				else
					GameScreen.stopMusic();
			}
			save();
		} else if (phase == 1) {
			// the story has ended: the level begins
			game.switchScreen(this);
		} else if (phase == 2 && level < 9 && level % 3 == 2) {
			level = 9 + level / 3;
			showTitle();
		} else if (phase == 2 && level == 11) {
			phase = 4;
			GameScreen.playTrack(8, -1);
			MenuScreen message = new MenuScreen();
			message.showMessage(null, getText(36), 0, this);
			message.setSoftKey((byte) 0, true);
			game.switchScreen(message);
		} else if (phase == 3) {
			// Game over: record the score, return to the menu music and show the table with the
			// new row highlighted.
			int entry = addHighScore();
			phase = 0;
			currentSong = 1;
			GameScreen.playTrack(1, -1);
			showScores(entry);
		} else if (phase == 2 || phase == 4) {
			addHighScore();
			phase = 0;
			MenuScreen.loadIntro();
			new MapSelectScreen(this, (byte) 1, mainMenu);
		}
	}

	// puts this game's score into the table; its row, or -1 when it is not among the best
	private int addHighScore() throws Exception {
		int row = highScores.length;
		// Moves up past every row with a lower score, so a tie goes below the existing row. With
		// the default table, 3500 gives row 2, while 1000 or less gives row 5 and is not added.
		while (row > 0 && highScores[row - 1][2] < player.score)
			row--;
		if (row < highScores.length) {
			// Shifts the lower rows down one and drops the last; arraycopy handles the overlapping
			// ranges.
			System.arraycopy(highScores, row, highScores, row + 1, highScores.length - row - 1);
			// Levels 9, 10 and 11 are stored as planets 2, 5 and 8, keeping the value within the
			// nine names of buildLevelNames.
			highScores[row] = new int[] {shipIndex, level < 9 ? level : (level - 9) * 3 + 2, player.score};
			save();
		}
		return row < highScores.length ? row : -1;
	}

	private void showScores(int highlight) throws Exception {
		MenuScreen.loadIntro();
		String[] planets = buildLevelNames();
		String[] names = new String[highScores.length];
		String[] labels = new String[highScores.length];
		ImageFrame[] ships = new ImageFrame[3];
		for (int i = 0; i < ships.length; i++)
			ships[i] = new Animation("ship" + i).frames[0][0];
		ImageFrame[] icons = new ImageFrame[highScores.length];
		for (int i = 0; i < highScores.length; i++) {
			names[i] = planets[highScores[i][1]];
			labels[i] = String.valueOf(highScores[i][2]);
			icons[i] = ships[highScores[i][0]];
		}
		MenuScreen table = new MenuScreen();
		table.showDetail(getText(2), null, names, labels, null, icons, MenuScreen.arrowSheet.frames[0][0], false, highlight, null);
		table.setReturnScreen(mainMenu, game);
		game.switchScreen(table);
	}

	// the ship select's panel: it slides in as progress goes to 20, its stripes move with timer
	public static void drawBar(Graphics g, int width, int x, int height, int y, int progress, int timer, int dirX, int dirY) {
		// progress runs 0 to 20, and the panel grows from the right edge: width 100 at progress 10
		// shows 50 pixels starting at x + 50.
		int shown = width * progress / 20;
		int left = x + width - shown;
		g.setColor(0x15bdd9);
		g.fillRect(left, y, shown, height);
		g.setColor(0x1dabc4);
		// Starting one spacing before the edge, at timer*dir mod 8 minus 8, keeps 2-pixel stripes
		// every 8 pixels moving without gaps as timer grows.
		for (int line = timer * dirY % 8 - 8; line < height; line += 8)
			g.fillRect(left, y + line, shown, 2);
		for (int line = timer * dirX % 8 - 8; line < shown; line += 8)
			g.fillRect(left + line, y, 2, height);
	}

	// draws frame through bands that open (out 0) or close (out 1) as step goes to steps,
	// rows of bands for axis 0, columns for any other
	public static void drawFadeSprite(Graphics g, int axis, int step, int steps, int out, ImageFrame frame, int x, int y, int w, int h) {
		// Four bands of a quarter of the extent plus one. For example, h 40 gives bands of 11, and
		// opening at step 5 of 10 shows the first 5 rows of each band.
		int shown = out == 0 ? step : steps - step;
		int band = (axis == 0 ? h : w) / 4 + 1;
		int size = band * shown / steps;
		for (int i = 0; i < 4; i++) {
			if (axis == 0)
				g.setClip(x, y + i * band, w, size);
			else
				g.setClip(x + i * band, y, size, h);
			frame.draw(g, x, y);
		}
	}
}
