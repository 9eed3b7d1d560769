/*
 * Holds one vertically scrolling level: a repeating background image, a tile grid, and island
 * sprites that appear as scrolling reaches them. loadMap picks an episode from the level number
 * and reloads episode art only when the episode changes. It then reads the grid and island list
 * from the level's map resource. Each frame the caller passes the scroll to setScroll, and
 * updateSprites uses the resulting delta to spawn and move islands. paintLevel then draws the
 * background, islands and tiles in that order. reset clears everything, so the next loadMap
 * reloads all art.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {
	public LevelMap(GameScreen2 game) {
		this.game = game;
	}

	public static boolean isReversed() {
		return false;
	}

	public static byte defaultLayer() {
		return 1;
	}

	public final void reset() {
		loadedEpisode = -1;
		background = null;
		tileSets = null;
		tileMap = null;
		islands = null;
		islandSpots = null;
		islandTypes = null;
		sprites = new Vector();
	}

	private void drawTiles(Graphics g, int yShift) {
		int tileWidth = tileSets[0].width;
		int tileHeight = tileSets[0].height;
		// horizontal offset that centres the map on screen
		int offsetX = (game.screenWidth - pixelWidth) >> 1;
		int startCol = -offsetX / tileWidth;
		int startRow = -yShift / tileHeight;
		if (startCol < 0)
			startCol = 0;
		if (startRow < 0)
			startRow = 0;
		int endCol = (game.screenWidth - offsetX - 1) / tileWidth;
		int endRow = (game.screenHeight - yShift - 1) / tileHeight;
		if (endCol >= mapWidth)
			endCol = mapWidth - 1;
		if (endRow >= mapHeight)
			endRow = mapHeight - 1;
		if (offsetX < 0)
			offsetX %= tileWidth;
		int drawY = yShift;
		if (drawY < 0)
			drawY %= tileHeight;

		for (int row = startRow; row <= endRow; row++) {
			int drawX = offsetX;
			int col = startCol;
			while (col <= endCol) {
				byte tileId;
				// The grid is indexed [col][row], and negative ids are empty cells.
				if ((tileId = tileMap[col][row]) >= 0)
					tileSets[tileId].draw(g, drawX, drawY);
				col++;
				drawX += tileWidth;
			}
			drawY += tileHeight;
		}
	}

	public final void setScroll(int position) {
		int previous = this.scrollPos;
		// Offsets the position by the map height in 24-pixel rows. scrollDelta keeps the change
		// since the last call, so this must run once per frame before updateSprites.
		this.scrollPos = position - 24 * this.mapHeight;
		this.scrollDelta = this.scrollPos - previous;
	}

	public final void paintLevel(Graphics g) {
		int bgOffset = this.scrollPos;
		int drawX = 0;
		int w = this.background.width;
		int h = this.background.height;
		// One row more than needed, plus one for a remainder, covers the partial tile above the
		// top.
		int steps = this.game.screenHeight / h + 1;
		if (this.game.screenHeight % h != 0)
			++steps;

		int xSteps = this.game.screenWidth / w;
		if (this.game.screenWidth % w != 0)
			++xSteps;

		int tileH;
		if ((tileH = this.tileSets[0].height) != 24)
			bgOffset = bgOffset * tileH / 24;

		// background parallax speed depends on the loaded episode
		int parallax;
		if (this.loadedEpisode == 1)
			parallax = bgOffset / 10;
		else if (this.loadedEpisode == 2)
			parallax = bgOffset + (bgOffset + this.pixelHeight) / 3;
		else
			parallax = bgOffset / 3;

		int startY;
		// Shifts the start to at or above the top edge. For example, parallax 10 with h 64 starts
		// at -54.
		if ((startY = parallax % h) > 0)
			startY -= h;

		for (int col = 0; col < xSteps; ++col) {
			int drawY = startY;

			for (int row = 0; row < steps; ++row) {
				this.background.draw(g, drawX, drawY);
				drawY += h;
			}

			drawX += w;
		}

		for (int index = 0; index < this.sprites.size(); ++index) {
			Actor actor = (Actor) this.sprites.elementAt(index);
			actor.draw(g);
		}

		this.drawTiles(g, bgOffset);
	}

	public final void updateSprites() throws Exception {
		for (int index = 0; index < this.islandTypes.length; ++index) {
			Animation island = this.islands[this.islandTypes[index]];
			// An island spawns once its bottom edge reaches -scrollPos. Its spot is then nulled so
			// it spawns only once.
			if (this.islandSpots[index] != null && this.islandSpots[index][1] + island.frameHeight >= -this.scrollPos) {
				Actor actor = new Actor();
				actor.anim = new Animation(island);
				actor.kind = this.islandTypes[index];
				// Positions are fixed point, shifted left 10 bits, and the centre is computed from
				// the spot's top-left corner.
				actor.place(
						(this.islandSpots[index][0] + actor.anim.frameWidth / 2) << 10,
						(this.islandSpots[index][1] + this.scrollPos + actor.anim.frameHeight / 2) << 10);
				this.sprites.addElement(actor);
				this.islandSpots[index] = null;
			}
		}

		for (int index = 0; index < this.sprites.size(); ++index) {
			Actor actor = (Actor) this.sprites.elementAt(index);
			// Islands of kind 0 move at half the scroll change and kind 1 at a quarter. Other
			// kinds move at full speed.
			int dy = this.scrollDelta << 10;
			// island kind 0 scrolls at half speed, kind 1 at a quarter
			if (actor.kind == 0)
				dy /= 2;
			else if (actor.kind == 1)
				dy /= 4;

			actor.moveTo(actor.posX, actor.posY + dy, false);
			if (actor.anim.y >= this.game.screenHeight) {
				this.sprites.removeElement(actor);
				// Steps back so the element shifted into this slot is not skipped.
				--index;
			}
		}
	}

	public final void loadMap(int levelID) throws Exception {
		int episode;
		// Levels 0 to 8 form three per episode, so level 4 is episode 2. From level 9 on, each
		// level maps to one episode's last map; for example, level 10 gives episode 2 and map 5.
		if (levelID < 9) {
			episode = levelID / 3 + 1;
		} else {
			episode = levelID - 9 + 1;
			levelID = episode * 3 - 1;
		}

		this.islandSpots = null;
		this.islandTypes = null;
		this.sprites = new Vector();
		this.tileMap = null;
		if (episode != this.loadedEpisode) {
			this.background = null;
			this.tileSets = null;
			this.islands = null;
			this.background = new ImageFrame("e" + episode + "_bg");
			this.tileSets = new Animation("tiles_e" + episode).frames[0];
			this.islands = new Animation[2];
			this.islands[0] = new Animation("island0");
			this.islands[1] = new Animation("island1");
			this.loadedEpisode = episode;
		}

		// Map layout: width and height ints, then width*height tile bytes column by column, then a
		// count of 4-byte entries that are skipped. Last come an island count and, for each
		// island, a type byte and x and y shorts.
		DataInputStream in = new DataInputStream(GameBase.openResource("bg" + levelID + ".map"));
		this.mapWidth = in.readInt();
		this.mapHeight = in.readInt();
		this.pixelWidth = this.mapWidth * this.tileSets[0].width;
		this.pixelHeight = this.mapHeight * this.tileSets[0].height;
		this.tileMap = new byte[this.mapWidth][this.mapHeight];

		int col;
		int row;
		for (col = 0; col < this.mapWidth; ++col) {
			for (row = 0; row < this.mapHeight; ++row) {
				this.tileMap[col][row] = in.readByte();
			}
		}

		col = in.readInt();
		in.skip(col * 4);
		row = in.readInt();
		this.islandSpots = new short[row][2];
		this.islandTypes = new byte[row];
		col = 0;

		while (col < row) {
			this.islandTypes[col] = in.readByte();
			this.islandSpots[col][0] = in.readShort();
			this.islandSpots[col][1] = in.readShort();
			++col;
		}

		in.close();
	}

	public ImageFrame background;

	public ImageFrame[] tileSets;

	public byte[][] tileMap;

	public int mapWidth;

	public int mapHeight;

	public int pixelWidth;

	public int pixelHeight;

	/**
	 * -1 means no episode art loaded, which forces loadMap to load it.
	 */
	public int loadedEpisode = -1;

	public Animation[] islands;

	public short[][] islandSpots;

	public byte[] islandTypes;

	public Vector sprites = new Vector();

	public int scrollPos;

	public int scrollDelta;

	public GameScreen2 game;
}
