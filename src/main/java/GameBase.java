/*
 * Shared base for the game's screens, plus static helpers. A screen is driven by tick, which calls
 * update, and is drawn by paint; enter asks the shared GameScreen to repaint. The helpers load jar
 * resources as streams or whole byte arrays, read a language file into the indexed texts, wrap
 * text to a font width and blend RGB colours. They also do integer trigonometry from a
 * quarter-wave sine table with 10 fractional bits. initTrig, which initResources calls, must run
 * before sin, cos or angleOf, since they read sinTable.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameBase {
	/**
	 * The one canvas shared by every screen; asDisplayable returns it whatever screen is passed.
	 */
	public static GameScreen game;

	// the saved record, read when the game starts; null before that
	public static byte[] startupData;

	public static int screenW;

	public static int screenH;

	public static int screenCenterX;

	public static String[] texts;

	public static short[] sinTable;

	private static byte[] loadBuffer;

	public void tick() throws Exception {
		update();
	}

	public abstract void update() throws Exception;

	public abstract void paint(Graphics g);

	public void enter() {
		game.needsRepaint = true;
	}

	public void onKey(int keyCode) {
	}

	public void onMenuCommand(MenuScreen menu, int index, String text, byte action) throws Exception {
	}

	// brings the screen's state up to date before it is first shown
	public void refresh() throws Exception {
		update();
	}

	public final Displayable asDisplayable(GameBase screen) {
		return game;
	}

	public static void initResources() throws Exception {
		// Sprite sets load only once, judged by the first font set; initTrig likewise builds its
		// table only once.
		if (GameScreen.fontSets[0] == null) {
			GameScreen.loadSpriteSets();
		}
		initTrig();
	}

	// a language file is UTF-8 text, one text a line: line n is text n
	public static void loadLanguage(String path) throws Exception {
		String all = new String(readAll(GameScreen.class.getResourceAsStream(path)), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		// Text after the last newline becomes the last line, and a text ending in a newline gets
		// an empty last line: "a\n" gives "a" and "".
		while (start <= all.length()) {
			int end = all.indexOf('\n', start);
			if (end == -1)
				end = all.length();
			String line = all.substring(start, end);
			// Drops the carriage return of CRLF line ends.
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			lines.addElement(line);
			start = end + 1;
		}
		texts = new String[lines.size()];
		lines.copyInto(texts);
	}

	public static String getText(int index) {
		return texts[index];
	}

	public static String resourceUrl(String name) {
		return "/" + name;
	}

	public static InputStream openResource(String name) throws Exception {
		// Resources are looked up at the jar root, as "/" plus the name.
		InputStream in = GameScreen.class.getResourceAsStream(resourceUrl(name));
		if (in == null)
			throw new Exception("Missing resource " + name);
		return in;
	}

	public static byte[] readResourceBytes(String name) throws Exception {
		// Kept in loadBuffer so the bytes stay referenced until releaseLoadBuffer drops them and
		// asks for a garbage collection.
		loadBuffer = readAll(openResource(name));
		return loadBuffer;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int count;
		// Reads 1 KB chunks until read returns -1 at end of stream, then closes the stream.
		while ((count = in.read(chunk)) > 0)
			out.write(chunk, 0, count);
		in.close();
		return out.toByteArray();
	}

	public static void releaseLoadBuffer() {
		loadBuffer = null;
		System.gc();
	}

	// breaks a text at spaces into lines no wider than width
	public static String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		String line = "";
		int pos = 0;
		while (pos < text.length()) {
			int end = text.indexOf(' ', pos);
			if (end == -1)
				end = text.length();
			String word = text.substring(pos, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A word moves to a new line only if it overflows and the line already holds text, so
			// a single word wider than width stays whole on its own line.
			if (font.stringWidth(joined) > width && line.length() > 0) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			pos = end + 1;
		}
		lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Interpolates each of the low three bytes separately and drops any alpha. For example, from
	 * 0x000000 to 0xff0000 at step 1 of 2 gives red 255*1/2 = 127, so 0x7f0000; steps must not be
	 * 0.
	 */
	public static int blendColor(int from, int to, int step, int steps) {
		int color = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = from >> shift & 255;
			int b = to >> shift & 255;
			color |= (a + (b - a) * step / steps) << shift;
		}
		return color;
	}

	// sines of 0..90 degrees with 10 fractional bits
	public static void initTrig() {
		if (sinTable == null) {
			sinTable = new short[91];
			for (int deg = 0; deg <= 90; deg++)
				sinTable[deg] = (short) Math.floor(Math.sin(Math.toRadians(deg)) * 1024 + 0.5);
		}
	}

	public static short sin(int deg) {
		// Also folds negative angles: -90 becomes 270, which gives -sinTable[90] = -1024.
		deg = (deg % 360 + 360) % 360;
		if (deg <= 90)
			return sinTable[deg];
		if (deg <= 180)
			return sinTable[180 - deg];
		if (deg <= 270)
			return (short) -sinTable[deg - 180];
		return (short) -sinTable[360 - deg];
	}

	public static short cos(int deg) {
		// Shifts by a quarter turn: cos(0) = sin(90) = 1024.
		return sin(deg + 90);
	}

	// the heading, in degrees, that Actor.setPolar takes to move by (-dx, dy)
	public static int angleOf(int dx, int dy) {
		int length = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
		if (length == 0)
			return 0;
		// The sine against the x axis, 0..1024; the search takes the first degree whose table sine
		// is at least this, so fractions round up to whole degrees.
		int sine = (int) (((long) Math.abs(dy) << 10) / length);
		int deg = 0;
		while (deg < 90 && sinTable[deg] < sine)
			deg++;
		// Mirrors into the right quadrant. Actor.setSpeed passes (-vx, vy), so a speed of vx 1024
		// gives dx -1024 and heading 0, and setPolar(1024, 0) gives back vx = 1024*1024 >> 10 =
		// 1024.
		if (dx > 0)
			deg = 180 - deg;
		if (dy < 0)
			deg = 360 - deg;
		return deg % 360;
	}

	// shown while the game is interrupted, until * is pressed
	public static void drawSplash(Graphics g, int w, int h) {
		// Black background, the logo a third of the way down if it is loaded, and a white "*" two
		// thirds down.
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (MenuScreen.logoSprite != null)
			MenuScreen.logoSprite.drawAt(g, w / 2, h / 3, Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.setFont(GameScreen.textFont);
		g.drawString("*", w / 2, h * 2 / 3, Graphics.TOP | Graphics.HCENTER);
	}
}
