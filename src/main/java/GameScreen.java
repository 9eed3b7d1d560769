/*
 * Runs the game on a full-screen canvas. A loop thread ticks and repaints the current GameBase
 * screen about every 65 ms, and device keys become bit masks that screens read through the held
 * and pressed key fields. The constructor sets the screen-size globals and reads the soft-key and
 * language settings from app properties. It then makes the canvas current and starts run(). When
 * the canvas is hidden, music stops and a loopable track is queued, and paint shows a splash until
 * a star press clears musicSuspended. The loop then restarts the queued track. Static helpers
 * cover random numbers, single-record storage, bitmap-font text and MIDI playback.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private boolean running = false;

	public GameBase currentScreen;

	/**
	 * Bits of game keys currently down: set in pressKey and cleared bit by bit in releaseKey.
	 */
	public int heldKeys = 0;

	/**
	 * Edge-triggered bits: they stay set after the key is released, until consumePressed or
	 * clearKeys removes them.
	 */
	public int pressedKeys;

	public int lastKey = 0;

	/**
	 * Bitmap fonts indexed by font number, filled by loadSpriteSets; textWidth, lineHeight and
	 * drawGlyphs dereference them, so loadSpriteSets must run before any text is measured or
	 * drawn.
	 */
	public static Animation[] fontSets = new Animation[2];

	public static final Font hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public static final int hudBaseline = hudFont.getBaselinePosition();

	public static final int hudHeight = hudFont.getHeight();

	public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static final int textBaseline = textFont.getBaselinePosition();

	public static int[] settingIds = {0, 2};

	public static boolean[] settingEnabled = {true, true};

	public static final int textLineHeight = textBaseline + 10;

	public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static final int titleBaseline = titleFont.getBaselinePosition();

	public static final int titleLineHeight = titleBaseline + 6;

	/**
	 * confirmKey and backKey hold the bits getGameAction returns for the soft keys -6 (1024) and
	 * -7 (2048). The constructor swaps them when ms-skPos is 1.
	 */
	public static int confirmKey = 1024;

	public static int backKey = 2048;

	public boolean needsRepaint;

	/**
	 * Per font, the char codes from min to max can be drawn. charGlyphIndex is indexed by code
	 * minus min, and a -1 entry makes drawGlyphs fall back to the system font.
	 */
	public static final short[] charMinCodes = new short[]{48, 42};

	public static final short[] charMaxCodes = new short[]{57, 57};

	public static final byte[][] charGlyphIndex = new byte[][]{
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
			{12, 10, -1, 11, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}
	};

	private static Display display;

	public static Random random = new Random();

	public static final String[] languageNames = new String[]{"TI\u00ca\u0301NG VI\u00ca\u0323T", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS"};

	public static final String[] languageCodes = new String[]{"lang", "fr", "de", "it", "es", "pt"};

	public MenuScreen languageMenu;

	public boolean inTransition;
	/**
	 * Set by setScreen when another Displayable replaces this canvas on purpose, so hideNotify
	 * keeps the music playing.
	 */
	public boolean leftCanvas = false;

	/**
	 * -1 means nothing queued. run() retries the queued track each visible frame until the player
	 * reports STARTED.
	 */
	public static int queuedTrack = -1;

	public static int queuedLoops = 0;

	/**
	 * While true, paint draws only the splash and run() neither ticks the screen nor starts queued
	 * music.
	 */
	public static boolean musicSuspended = false;

	public boolean repaintPending = false;

	public boolean muted;

	public static final String[] trackNames = new String[]{
			"intro",
			"theme",
			"earth",
			"lava",
			"tech",
			"earth_boss",
			"lava_boss",
			"tech_boss",
			"endgame",
			"gameover",
			"planetselect",
			"planetselected",
			"charselected",
			"levelcomplete"
	};

	/**
	 * Parallel to trackNames. Only entries equal to 1 are re-queued when the canvas is hidden.
	 */
	public static final byte[] trackLoopable = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1};

	public static Player player;

	/**
	 * Set to -1 by stopMusic so hideNotify does not re-queue a track that has stopped.
	 */
	public static int currentTrack;

	public static int currentLoops;

	public GameScreen(MIDlet midlet) {
		super(false);

		try {
			this.setFullScreenMode(true);
			GameBase.game = this;
			GameBase.screenW = this.getWidth();
			GameBase.screenH = this.getHeight();
			GameBase.screenCenterX = GameBase.screenW / 2;

			// Read soft key layout from the JAD
			int mode = 0;
			// Default mode 0 keeps confirm on 1024. Only the value 1 swaps the two soft keys.
			String skPos;
			if ((skPos = AppHolder.midlet.getAppProperty("ms-skPos")) != null)
				mode = Integer.parseInt(skPos.trim());

			if (mode == 1) {
				GameScreen.confirmKey = 2048;
				GameScreen.backKey = 1024;
			}

			// Determine language
			String w;
			// A value of "1" shows a language picker. Any other value is used as a resource name,
			// and it must contain ".dat", or substring receives -1 and throws into the fatal error
			// form.
			if ((w = midlet.getAppProperty("ms-multiLang")) != null) {
				if ((w = w.trim()).equals("1")) {
					// Language selection mode
					GameBase.initResources();
					MenuScreen.loadUi(GameBase.screenW, GameBase.screenH);
					languageMenu = new MenuScreen();
					languageMenu.showSelect(null, languageNames, languageMenu);
					this.switchScreen(languageMenu);
				} else {
					// Fixed language mode
					GameBase.loadLanguage("/" + w);
					// For example, "fr.dat" gives the language code "fr".
					MenuScreen.languageCode = w.substring(0, w.indexOf(".dat"));
				}
			} else {
				GameBase.loadLanguage("/lang.dat");
			}

			// The display must be set before the thread starts, because setScreen and
			// showFatalError use it.
			display = Display.getDisplay(midlet);
			display.setCurrent(this);
			new Thread(this).start();
		} catch (Exception e) {

			this.showFatalError(e.toString());
		}
	}

	/**
	 * Returns a value in [0, upperBound). Zero is handled first because the modulo in randomRange
	 * would divide by zero.
	 */
	public static int randomInt(int upperBound) {
		if (upperBound == 0)
			return 0;
		else
			return randomRange(0, upperBound);
	}

	private static int randomRange(int lo, int hi) {
		// For example, lo 0 and hi 6 reduce abs(nextInt()) modulo 6 to a result from 0 to 5.
		return lo + Math.abs(random.nextInt()) % (hi - lo);
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Keeps the data as the store's single record, id 1: the first save adds it and later saves
	 * overwrite it.
	 */
	public static void saveRecord(String recordStoreName, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}

	public static byte[] loadRecord(String recordStoreName) throws Exception {
		// Opened without create, so a store that was never saved makes this throw to the caller.
		RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;

	}

	public static int textWidth(byte font, String text) {
		// Glyphs overlap by one pixel, matching drawGlyphs' advance of frameWidth - 1. For
		// example, frameWidth 8 and 3 chars give 24 - 2 = 22. Fallback system-font characters are
		// not measured this way.
		return fontSets[font].frameWidth * text.length() - (text.length() - 1);
	}

	public static int lineHeight(byte font) {
		return fontSets[font].frameHeight;
	}

	public final void showNotify() {
		// The next loop pass redraws once even when not ticking, and the current screen re-enters
		// to restore its state.
		needsRepaint = true;
		leftCanvas = false;
		clearKeys();
		if (currentScreen != null) {
			currentScreen.enter();
		}
	}

	public final void hideNotify() {
		// Switches made while inTransition is set leave keys and music untouched.
		if (inTransition) {
			return;
		}
		clearKeys();
		if (currentScreen != null) {
			if (!leftCanvas) {
				// Music is suspended only when the canvas was hidden by the system, not by
				// setScreen, and only after startupData exists.
				if (!GameScreen.musicSuspended && GameBase.startupData != null) {
					GameScreen.musicSuspended = true;
					if (player != null && GameScreen.currentTrack != -1 && trackLoopable[currentTrack] == 1) {
						queuedTrack = currentTrack;
						queuedLoops = currentLoops;
					}

					GameScreen.stopMusic();
				}
			}
			leftCanvas = false;
		}
	}

	public final void setScreen(Displayable displayable) {
		if (displayable == null) {
			return;
		}

		Displayable current;
		if ((current = display.getCurrent()) != displayable) {
			if (current == this) {
				leftCanvas = true;
			}

			display.setCurrent(displayable);
		}
	}

	public static void drawAlignedText(Graphics g, String text, int x, int y, int fontIndex, int anchor) {
		int finalX = x;
		int finalY = y;
		// Converts the anchor into a top-left origin. For example, HCENTER with width 22 at x 64
		// starts drawing at 53.
		if ((anchor & Graphics.RIGHT) != 0) {
			finalX = x - textWidth((byte) fontIndex, text);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			finalX = x - (textWidth((byte) fontIndex, text) / 2);
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			finalY = y - lineHeight((byte) fontIndex);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			finalY = y - (lineHeight((byte) fontIndex) / 2);
		}

		drawGlyphs(g, text, finalX, finalY, fontIndex);
	}

	private static void drawGlyphs(Graphics g, String text, int finalX, int finalY, int fontIndex) {
		int len = text.length();
		int pos = finalX;
		for (int i = 0; i < len; ++i) {
			char ch = text.charAt(i);
			// Characters outside the font's code range are skipped and take no width.
			if (ch < charMinCodes[fontIndex] || ch > charMaxCodes[fontIndex]) continue;
			byte glyph;
			if ((glyph = charGlyphIndex[fontIndex][ch - charMinCodes[fontIndex]]) != -1) {
				fontSets[fontIndex].selectFrame(glyph);
				fontSets[fontIndex].drawFrame(g, pos, finalY);
				pos += fontSets[fontIndex].frameWidth - 1;
			} else {
				// Builds a one-byte string from the char and draws it in the Graphics' current
				// font, advancing by that font's width.
				String s = new String(new byte[]{(byte) ch});
				g.drawString(s, pos, finalY, Graphics.TOP | Graphics.LEFT);
				pos += g.getFont().stringWidth(s);
			}
		}

	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
		y -= 3; // Adjust vertical positioning

		// MIDP drawString rejects VCENTER, so the text is instead drawn TOP-anchored and raised by
		// half the baseline.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= g.getFont().getBaselinePosition() >> 1;
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
		}

		g.drawString(text, x, y, anchor);
	}

	public final void switchScreen(GameBase next) {
		clearKeys();
		next.enter();
		currentScreen = next;
	}

	public final void requestRepaint() {
		this.repaintPending = true;
		// serviceRepaints blocks until paint returns, so each frame is drawn before the loop
		// measures its time.
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(Graphics g) {
		// Repaints the system requests without repaintPending draw nothing and leave the previous
		// frame on screen.
		if (this.repaintPending) {
			this.repaintPending = false;

			if (musicSuspended) {
				GameBase.drawSplash(g, this.getWidth(), this.getHeight());
				return;
			}

			if (currentScreen != null) {
				currentScreen.paint(g);
			}
		}
	}

	// Maps device key codes to the game's own key bits
	public final int getGameAction(int keyCode) {
		try {
			// Device codes are checked before the standard game actions, so key 2 and UP both
			// yield bit 1. -11 yields no bit at all.
			switch (keyCode) {
				case -11:
					return 0;
				case -7:
					return 2048;
				case -6:
					return 1024;
				case KEY_NUM0:
					return 32;
				case KEY_NUM1:
					return 64;
				case KEY_NUM2:
					return 1;
				case KEY_NUM3:
					return 128;
				case KEY_NUM4:
					return 4;
				case KEY_NUM5:
					return 16;
				case KEY_NUM6:
					return 8;
				case KEY_NUM7:
					return 256;
				case KEY_NUM8:
					return 2;
				case KEY_NUM9:
					return 512;
			}

			switch (super.getGameAction(keyCode)) {
				case UP:
					return 1;
				case LEFT:
					return 4;
				case RIGHT:
					return 8;
				case DOWN:
					return 2;
				case FIRE:
					return 16;
				default:
					// Unmapped keys and any exception from the platform lookup give 4096, a bit no
					// other key uses.
					return 4096;
			}
		} catch (Exception exception) {
			return 4096;
		}
	}

	/**
	 * Inverse of the number-key part of getGameAction: it returns the device name of the number
	 * key bound to a game bit.
	 */
	public final String keyNameFor(int action) {
		int keyCode;
		switch (action) {
			case 1: // up
				keyCode = KEY_NUM2;
				break;
			case 2: // down
				keyCode = KEY_NUM8;
				break;
			case 4: // left
				keyCode = KEY_NUM4;
				break;
			case 8: // right
				keyCode = KEY_NUM6;
				break;
			case 16: // select/fire
				keyCode = KEY_NUM5;
				break;
			case 32:
				keyCode = KEY_NUM0;
				break;
			case 64:
				keyCode = KEY_NUM1;
				break;
			case 128:
				keyCode = KEY_NUM3;
				break;
			case 256:
				keyCode = KEY_NUM7;
				break;
			case 512:
				keyCode = KEY_NUM9;
				break;
			default:
				keyCode = 0; // unknown / none
		}
		return super.getKeyName(keyCode);
	}

	public final void keyPressed(int keyCode) {
		// Star toggles mute. If music is suspended, the press resumes the game instead and is not
		// passed on.
		if (keyCode == KEY_STAR) {
			muted = !muted;
			if (musicSuspended) {
				this.clearKeys();
				musicSuspended = false;
				return;
			}
		}

		this.pressKey(this.getGameAction(keyCode));
		if (this.currentScreen != null) {
			this.currentScreen.onKey(keyCode);
		}
	}

	public final boolean anyHeld() {
		return this.heldKeys != 0;
	}

	public final void clearKeys() {
		this.lastKey = 0;
		this.heldKeys = 0;
		this.pressedKeys = 0;
	}

	public final boolean consumePressed(int bit) {
		// Reads and clears the bit. For example, pressedKeys 17 with bit 16 returns true and
		// leaves 1.
		boolean pressed = (this.pressedKeys & bit) != 0;
		this.pressedKeys &= ~bit;
		return pressed;
	}

	public final boolean isHeld(int bit) {
		return (this.heldKeys & bit) != 0;
	}
	
	
	@Override
	public final void keyReleased(int keyCode) {
		releaseKey(getGameAction(keyCode));
	}

	private void pressKey(int mask) {
		lastKey = mask;
		heldKeys |= mask;
		pressedKeys |= mask;
	}

	public final void releaseKey(int mask) {
		// lastKey is cleared only when the released key is the one pressed last.
		if (mask == this.lastKey)
			this.lastKey = 0;
		this.heldKeys &= ~mask;
	}

	private void showFatalError(String msg) {
		running = false;
		Form errorForm = new Form("Fatal error!");
		errorForm.append(msg);
		errorForm.addCommand(new Command("Exit", Command.EXIT, 1));
		errorForm.setCommandListener(this);
		display.setCurrent(errorForm);
	}

	public final void stopRunning() {
		this.running = false;
	}

	public static void loadSpriteSets() throws Exception {
		fontSets[0] = new Animation("schars");
		fontSets[1] = new Animation("lchars");
	}

	public final void run() {
		try {
			// The language menu path has already set a screen, so GameScreen2 is created only when
			// none was chosen.
			if (currentScreen == null)
				currentScreen = new GameScreen2();
			this.running = true;

			while (this.running) {
				long startTime = System.currentTimeMillis();

				if (this.isShown() && !musicSuspended) {
					if (queuedTrack >= 0) {
						GameScreen.playTrack(queuedTrack, queuedLoops);
						// The track is kept queued until the player really starts, so a failed
						// start is retried next frame.
						if (player != null && player.getState() == Player.STARTED) {
							queuedTrack = -1;
						}
					}

					this.currentScreen.tick(); // game logic
					requestRepaint();          // triggers paint()
				} else if (needsRepaint) {
					needsRepaint = false;
					this.repaintPending = true;
					requestRepaint();          // redraw once after the canvas is shown again
				}

				// Frame timing
				int delay = 65 - (int) (System.currentTimeMillis() - startTime);
				if (delay < 10) delay = 10;
				if (delay > 0) {
					try { Thread.sleep(delay); } catch (Exception e) {}
				}
			}

			// Exiting game loop
			if (AppHolder.midlet != null) {
				AppHolder.midlet.notifyDestroyed();
				AppHolder.midlet.destroyApp(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.showFatalError(e.toString());
		}

		// Reached after the loop ends or after a fatal error, so the player is released either
		// way.
		GameScreen.stopMusic();
	}

	public static void stopMusic() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				currentTrack = -1;
			}
		} catch (Exception e) {
		}
	}

	public static void playTrack(int track, int loops) {
		try {
			// Setting 0 gates all music. When it is off, nothing is stopped or queued.
			if (!GameScreen2.isSettingEnabled(0)) {
				return;
			}

			if (player != null) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}

			// A loop count of 0 is turned into -1, which MMAPI's setLoopCount treats as endless
			// looping.
			if (loops == 0) {
				loops = -1;
			}
			// While suspended, the request is only queued, and run() starts it once the game
			// resumes.
			if ( GameScreen.musicSuspended) {
				GameScreen.queuedTrack = track;
				GameScreen.queuedLoops = loops;
			}
			else{	player =
					Manager.createPlayer((AppHolder.midlet.getClass()).getResourceAsStream("/" + trackNames[track] + ".mid"),
							"audio/midi");
			player.setLoopCount(loops);
			player.start();
			currentTrack = track;
			currentLoops = loops;}
		} catch (Exception e) {
		}
	}

	public static void stopPlayer() {
		try {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
			currentTrack = -1;
		} catch (Exception e) {
		}
	}

	/**
	 * The only command added is Exit on the fatal error form, so any command ends the MIDlet.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		AppHolder.midlet.notifyDestroyed();
	}
}
