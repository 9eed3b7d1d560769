/*
 * Runs two menu-driven screens, picked by mode. Mode 0 previews one of three player ships, with a
 * portrait, a wrapped description and a live unit. Mode 1 shows levels as planets orbiting in
 * three systems, and each system covers three level indices. The constructor loads the assets for
 * its mode, makes itself the MenuScreen's overlay and command listener, and then switches to the
 * menu. After that, update and paint run each frame, and onMenuCommand handles actions 2 and 3
 * (selection moves), action 0 and action 1. Action 0 on a planet opens a new mode-0 instance with
 * the level menu as its return screen; action 0 on a ship starts a fly-off that ends by handing
 * the player to the game.
 */
import javax.microedition.lcdui.Graphics;

public final class MapSelectScreen extends GameBase {
  /**
   * Fallback fill for each system in mode 1, used when that system's background image failed to
   * load; indexed by selectedPlanet / 3.
   */
  public static final int[] systemBgColors = {277572, 6491905, 2949672};
  /**
   * Orbit ellipse colour for each system in mode 1.
   */
  public static final int[] systemColors = {39091, 15885602, 9578383};

  public GameScreen2 game;
  public byte mode;
  public MenuScreen menu;

  public int selectedIndex;
  /**
   * 0 while ships are being browsed; 1 after action 0, when menu commands are ignored and update
   * runs the fly-off.
   */
  public byte phase;

  public Actor[][] playerMaps;
  public ImageFrame[] portraits;
  public ImageFrame[] playerNames;
  public ImageFrame[] shadows;
  public ImageFrame satelliteShadow;

  public int panelWidth;
  public int textPanelWidth;
  public String[] textLines;

  public Boss player;

  public int timer;
  /**
   * Rises by one per update up to 20 and goes back to 0 whenever another ship is previewed.
   */
  public int slideProgress;
  /**
   * Counts updates spent with the ship above the screen; the update after the ninth such tick
   * hands off to the game.
   */
  public int offScreenTicks;
  public int flashCounter;

  public ImageFrame[] systemBackgrounds;
  public ImageFrame[][] planetSprites;
  public Animation cursorFrame;

  /**
   * Centre of each system's orbits on a 176-wide layout.
   */
  public short[][] planetCenters = {{88, 85}, {88, 85}, {88, 85}};
  /**
   * Width/height pairs laid out for a 176x208 screen. A {0,0} entry is a planet at the centre, so
   * systems 0 and 1 get four sprites and system 2 gets three. These are instance arrays, so the
   * scaling in the constructor happens once per instance.
   */
  public short[][][] orbitSizes = {
    {{97, 44}, {118, 64}, {162, 90}, {0, 0}},
    {{97, 38}, {135, 66}, {172, 95}, {0, 0}},
    {{118, 64}, {172, 100}, {0, 0}}
  };

  /**
   * Current level index: / 3 gives the system and % 3 the planet within it, so level 4 is system
   * 1, planet 1.
   */
  public int selectedPlanet;
  /**
   * One angle in degrees for each planet index 0 to 2; the centre planet never reads it.
   */
  public int[] orbitAngles;
  public int orbitTimer;
  public int cursorX;
  public int cursorY;
  public ImageFrame lockedIcon;
  /**
   * Number of characters of the system name shown so far, for a typewriter effect.
   */
  public int revealedChars;
  public boolean cursorBlink;

  public MapSelectScreen(GameScreen2 game, byte mode, GameBase returnScreen)
      throws Exception {
    this.game = game;
    this.mode = mode;
    GameBase.game.setScreen(asDisplayable(null));
    menu = new MenuScreen();
    if (mode == 0) {
      game.screenHeight = screenH;
      game.screenWidth = screenW;
      // Each loadMap call replaces game.loadedUnits, so the array is captured right after each
      // load, one per player.
      playerMaps = new Actor[3][];
      for (int i = 0; i < 3; i++) {
        game.loadMap("player" + i + ".map", -1);
        playerMaps[i] = game.loadedUnits;
      }
      shadows = new ImageFrame[3];
      for (int i = 0; i < 3; i++) {
        shadows[i] = new ImageFrame("shadow" + i);
      }
      satelliteShadow = new ImageFrame("shadow_satellite");
      portraits = new ImageFrame[3];
      playerNames = new ImageFrame[3];
      for (int i = 0; i < 3; i++) {
        // A missing portrait leaves a null slot, which loadPlayer and paint treat as the layout
        // without a picture.
        try {
          portraits[i] = new ImageFrame("portrait" + i);
        } catch (Exception e) {}
        playerNames[i] = new ImageFrame("player_name" + i);
      }
      ImageFrame[] menuBg = new Animation("char_panel").frames[0];
      // Needs playerMaps and portraits from above, and sets the panel widths and text lines that
      // paint relies on.
      loadPlayer(0);
      menu.showList(null, menuBg, this);
      GameScreen.playTrack(10, -1);
    } else if (mode == 1) {
      game.releaseResources();
      // Scales the 176-wide layout to the real screen, so an orbit width of 97 on a 240-pixel
      // screen becomes 97 * 240 / 176 = 132. Orbit heights scale against 208, but centre y scales
      // against 176.
      for (int i = 0; i < orbitSizes.length; i++) {
        for (int j = 0; j < orbitSizes[i].length; j++) {
          orbitSizes[i][j][0] =
              (short) (orbitSizes[i][j][0] * screenW / 176);
          orbitSizes[i][j][1] =
              (short) (orbitSizes[i][j][1] * screenH / 208);
        }
        planetCenters[i][0] =
            (short) (planetCenters[i][0] * screenW / 176);
        planetCenters[i][1] =
            (short) (planetCenters[i][1] * screenH / 176);
      }
      lockedIcon = new ImageFrame("locked");
      systemBackgrounds = new ImageFrame[3];
      for (int i = 0; i < 3; i++) {
        try {
          systemBackgrounds[i] = new ImageFrame("systembg" + i);
        } catch (Exception e) {}
      }
      cursorFrame = new Animation("planet_cursor");
      orbitAngles = new int[3];
      planetSprites = new ImageFrame[3][];
      ImageFrame[] planets = new Animation("planets").frames[0];
      int frameIndex = 0;
      // Takes planet frames in order, one per orbit entry: frames 0-3 go to system 0, 4-7 to
      // system 1 and 8-10 to system 2.
      for (int i = 0; i < 3; i++) {
        planetSprites[i] = new ImageFrame[orbitSizes[i].length];
        for (int j = 0; j < orbitSizes[i].length; j++) {
          planetSprites[i][j] = planets[frameIndex];
          frameIndex++;
        }
      }
      String[] names = GameScreen2.buildLevelNames();
      // Needs orbitAngles, which is allocated above.
      computeOrbitAngles();
      menu.showList(names, null, this);
      // Levels above highLevel get the lock badge; unlocked levels keep a null badge.
      ImageFrame[] badges = new ImageFrame[names.length];
      for (int i = 0; i < names.length; i++) {
        if (i > GameScreen2.highLevel) {
          badges[i] = lockedIcon;
        }
      }
      menu.itemBadges = badges;
      GameScreen.playTrack(10, -1);
    }
    if (returnScreen != null) {
      menu.setReturnScreen(returnScreen, GameBase.game);
    }
    // The menu draws this object and routes its commands to onMenuCommand.
    menu.overlay = this;
    refresh();
    GameBase.game.switchScreen(menu);
  }

  private void computeOrbitAngles() {
    // Spreads the three planets 120 degrees apart from a random start, so a start of 300 gives
    // 300, 60 and 180.
    int angle = GameScreen.randomInt(360);
    for (int i = 0; i < 3; i++) {
      orbitAngles[i] = angle;
      angle = (angle + 120) % 360;
    }
  }

  public final void update() throws Exception {
    if (mode == 0) {
      if (slideProgress < 20) {
        slideProgress++;
      }
      if (phase == 0) {
        // During the fly-off the timer runs five times faster than this.
        timer += 2;
      } else if (phase == 1) {
        timer += 10;
        if (flashCounter > 0) {
          flashCounter--;
        }
        // This check comes before the off-screen test below, so the hand-off happens on the update
        // after the ninth off-screen tick.
        if (offScreenTicks >= 9) {
          game.player = player;
          game.shipIndex = selectedIndex;
          releaseAssets();
          game.showTitle();
          return;
        }
        // True once the ship's top is at least four ship heights above the top edge.
        if (player.anim.y + player.anim.height * 4 <= 0) {
          offScreenTicks++;
        }
      }
      game.updateUnits();
    } else if (mode == 1) {
      // orbitTimer is reset to 0 and never raised in this class, so this passes every update and
      // each angle moves one degree per update, wrapping at 360.
      if (--orbitTimer <= 0) {
        for (int i = 0; i < orbitAngles.length; i++) {
          orbitAngles[i] = (orbitAngles[i] + 1) % 360;
        }
        orbitTimer = 0;
      }
      int systemIndex = selectedPlanet / 3;
      int[] target = getPlanetPosition(systemIndex, selectedPlanet % 3);
      // Eases the cursor halfway to the target each update, with at least one pixel per step so it
      // lands exactly: a gap of 7 moves 3, then 2, then 1, then 1.
      if (target[0] != cursorX) {
        int diff = target[0] - cursorX;
        int step = diff / 2;
        if (step == 0) {
          step = diff / Math.abs(diff);
        }
        cursorX += step;
      }
      if (target[1] != cursorY) {
        int diff = target[1] - cursorY;
        int step = diff / 2;
        if (step == 0) {
          step = diff / Math.abs(diff);
        }
        cursorY += step;
      }
      String name = getText(39 + systemIndex);
      // Reveals two characters per update, clamped so the substring taken in paint stays in range.
      if (revealedChars < name.length()) {
        revealedChars += 2;
        if (revealedChars > name.length()) {
          revealedChars = name.length();
        }
      }
      cursorBlink = !cursorBlink;
    }
  }

  public final void paint(Graphics g) {
    if (mode == 0) {
      // flashCounter starts at 7 on action 0 and drops by one each update, so the frames at 6, 4
      // and 2 show a plain white screen instead of the scene.
      if (flashCounter > 0 && flashCounter % 2 == 0) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenW, screenH);
        return;
      }
      g.setColor(0x748A);
      g.fillRect(0, 0, screenW, screenH);
      int nameY;
      // With a portrait, the name sits half its height from the top and the text box starts at one
      // and a half name heights. Without one, the name is anchored just above half of
      // MenuScreen.menuY and the text starts there.
      if (portraits[selectedIndex] != null) {
        portraits[selectedIndex].drawAt(g, panelWidth, screenH, Graphics.BOTTOM | Graphics.RIGHT);
        playerNames[selectedIndex].draw(g, 1,
            playerNames[selectedIndex].height / 2);
        nameY = playerNames[selectedIndex].height
            + playerNames[selectedIndex].height / 2;
      } else {
        int center = MenuScreen.menuY / 2;
        playerNames[selectedIndex].drawAt(g, 1, center - 1, Graphics.BOTTOM | Graphics.LEFT);
        nameY = center;
      }
      nameY++;
      g.setColor(0);
      g.setFont(GameScreen.textFont);
      // The black box is exactly as tall as the wrapped description lines.
      g.fillRect(0, nameY, panelWidth, GameScreen.textLineHeight
          * textLines.length);
      g.setColor(0xFFFFFF);
      int lineY = nameY + GameScreen.textLineHeight / 2;
      for (int i = 0; i < textLines.length; i++) {
        GameScreen.drawText(g, textLines[i], 1, lineY, Graphics.VCENTER | Graphics.LEFT);
        lineY += GameScreen.textLineHeight;
      }
      GameScreen2.drawBar(g, textPanelWidth, panelWidth, screenH, 0,
          slideProgress, timer, 1, 1);
      // Clips to the area right of the text panel, so the ship, the shadows and the units cannot
      // draw over the description.
      g.setClip(panelWidth, 0, textPanelWidth, screenH);
      shadows[selectedIndex].draw(g, player.anim.x,
          player.anim.y + player.anim.height / 2);
      // Each guard gets a satellite shadow centred under its bottom edge.
      if (player.guards != null) {
        for (int i = 0; i < player.guards.length; i++) {
          satelliteShadow.drawAt(g,
              player.guards[i].anim.x + player.guards[i].anim.width / 2,
              player.guards[i].anim.y + player.guards[i].anim.height,
              Graphics.TOP | Graphics.HCENTER);
        }
      }
      game.drawUnits(g);
      g.setClip(0, 0, screenW, screenH);
    } else if (mode == 1) {
      int systemIndex = selectedPlanet / 3;
      if (systemBackgrounds[systemIndex] == null) {
        g.setColor(systemBgColors[systemIndex]);
        g.fillRect(0, 0, screenW, screenH);
      } else {
        systemBackgrounds[systemIndex].draw(g, 0, 0);
      }
      short cx = planetCenters[systemIndex][0];
      short cy = planetCenters[systemIndex][1];
      short[][] orbits = orbitSizes[systemIndex];
      int count = orbits.length;
      g.setColor(systemColors[systemIndex]);
      // Zero-size orbits, the centre planets, get no ellipse.
      for (int i = 0; i < count; i++) {
        short w = orbits[i][0];
        short h = orbits[i][1];
        if (w > 0 && h > 0) {
          g.drawArc(cx - w / 2, cy - h / 2, w, h, 0, 360);
        }
      }
      int[][] positions = new int[count][];
      for (int i = 0; i < count; i++) {
        positions[i] = getPlanetPosition(systemIndex, i);
      }
      // Order planets by y so the lower ones are drawn on top.
      int[] sorted = new int[count];
      // Insertion sort: i goes before the first placed planet with a greater y, or at the end, so
      // equal y keeps index order. For y values 50, 30 and 40 the drawing order becomes 1, 2, 0.
      for (int i = 0; i < count; i++) {
        int j = 0;
        for (; j < i; j++) {
          if (positions[i][1] < positions[sorted[j]][1]) {
            int[] newSorted = new int[sorted.length];
            System.arraycopy(sorted, 0, newSorted, 0, j);
            System.arraycopy(sorted, j, newSorted, j + 1, i - j);
            newSorted[j] = i;
            sorted = newSorted;
            break;
          }
        }
        if (j == i) {
          sorted[j] = i;
        }
      }
      for (int i = 0; i < count; i++) {
        int idx = sorted[i];
        planetSprites[systemIndex][idx].drawAt(g, positions[idx][0],
            positions[idx][1], Graphics.VCENTER | Graphics.HCENTER);
      }
      int planetInSystem = selectedPlanet % 3;
      // A level above highLevel shows only the lock icon at the cursor; an unlocked one gets four
      // corner brackets.
      if (selectedPlanet > GameScreen2.highLevel) {
        lockedIcon.drawAt(g, cursorX, cursorY, Graphics.VCENTER | Graphics.HCENTER);
      } else {
        int pw = planetSprites[systemIndex][planetInSystem].width;
        int ph = planetSprites[systemIndex][planetInSystem].height;
        for (int i = 0; i < 4; i++) {
          // The brackets surround the selected sprite's box, pushed out by half a cursor frame,
          // and each corner frame is anchored to its own corner.
          int left = cursorX - pw / 2 - cursorFrame.frameWidth / 2;
          int top = cursorY - ph / 2 - cursorFrame.frameHeight / 2;
          int right = left + pw + cursorFrame.frameWidth;
          int bottom = top + ph + cursorFrame.frameHeight;
          cursorFrame.drawFrame(g, 0, 0, left, top, Graphics.TOP | Graphics.LEFT);
          cursorFrame.drawFrame(g, 0, 1, right, top, Graphics.TOP | Graphics.RIGHT);
          cursorFrame.drawFrame(g, 0, 2, left, bottom, Graphics.BOTTOM | Graphics.LEFT);
          cursorFrame.drawFrame(g, 0, 3, right, bottom, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
      g.setColor(0);
      g.setFont(GameScreen.textFont);
      g.fillRect(0, 2, screenW, GameScreen.textLineHeight);
      g.setColor(0xFFFFFF);
      String text = getText(39 + systemIndex).substring(0, revealedChars);
      int y = 2 + GameScreen.textLineHeight / 2;
      GameScreen.drawText(g, text, 1, y, Graphics.VCENTER | Graphics.LEFT);
      // The blinking square sits two pixels past the revealed text and toggles each update.
      if (cursorBlink) {
        g.setColor(0xF0F0F0);
        int size = GameScreen.textBaseline / 2;
        g.fillRect(GameScreen.textFont.stringWidth(text) + 2,
            y - size / 2, size, size);
      }
    }
  }

  // Position on the orbit ellipse, using 10-bit fixed-point sin/cos.
  private int[] getPlanetPosition(int systemIndex, int planetIndex) {
    short cx = planetCenters[systemIndex][0];
    short cy = planetCenters[systemIndex][1];
    // Orbit sizes come from the selected system; both callers pass selectedPlanet / 3 as
    // systemIndex, so the two agree.
    short[][] orbits = orbitSizes[selectedPlanet / 3];
    // A {0,0} orbit returns the centre before orbitAngles is read, so planet index 3 never reads
    // past its three entries.
    if (orbits[planetIndex][0] == 0 && orbits[planetIndex][1] == 0) {
      return new int[] {cx, cy};
    }
    int halfH = orbits[planetIndex][1] / 2;
    int halfW = orbits[planetIndex][0] / 2;
    int left = cx - orbits[planetIndex][0] / 2;
    int top = cy - orbits[planetIndex][1] / 2;
    int[] result = new int[2];
    // left + halfW equals cx, so x = cx - halfW*sin/1024 and y = cy - halfH*cos/1024. At angle 0,
    // with centre (88, 85) and orbit {97, 44}, halfH is 22 and the planet sits at (88, 63), the
    // top of the ellipse.
    result[0] = left + halfW - (halfW * sin(orbitAngles[planetIndex])
        >> 10);
    result[1] = top + halfH - (halfH * cos(orbitAngles[planetIndex])
        >> 10);
    return result;
  }

  private void loadPlayer(int index) {
    player = new Boss((byte) index, playerMaps[index]);
    // Without a portrait, the right area is set to two fifths of the screen (70 of 176) the first
    // time and kept after that. With one, the text panel takes the portrait's width and the right
    // area gets the rest.
    if (portraits[index] == null) {
      if (textPanelWidth <= 0) {
        textPanelWidth = screenW * 2 / 5;
      }
      panelWidth = screenW - textPanelWidth;
    } else {
      panelWidth = portraits[index].width;
      textPanelWidth = screenW - panelWidth;
    }
    // The description wraps to the text panel width, and its line count sets the height of the
    // black box in paint.
    textLines = wrapText(getText(33 + index), panelWidth,
        GameScreen.textFont);
    player.speedLevel = 1;
    player.setSprite(player.sprites[0]);
    player.moveTo(0, 0);
    // Centres the ship across the right area with its bottom at the bottom of the screen.
    player.placeAt(panelWidth + textPanelWidth / 2,
        screenH - player.anim.height, Graphics.TOP | Graphics.HCENTER, true);
    player.activate();
    player.setLevel(3);
    // Stays paused while previewing; action 0 changes its sprite and mode.
    player.paused = true;
  }

  private void releaseAssets() {
    // Drops the asset references of both modes; fields that a mode never loaded are already null.
    playerMaps = null;
    satelliteShadow = null;
    shadows = null;
    portraits = null;
    playerNames = null;
    systemBackgrounds = null;
    cursorFrame = null;
    planetSprites = null;
  }

  public final void onMenuCommand(MenuScreen menu, int index, String text,
      byte action) throws Exception {
    if (mode == 0) {
      // Only phase 0 responds, so the fly-off cannot be interrupted from the menu.
      if (phase == 0) {
        if (action == 2 || action == 3) {
          // Swaps the preview to the highlighted ship and restarts the slide and the timer.
          selectedIndex = index;
          timer = 0;
          slideProgress = 0;
          player.clearState();
          loadPlayer(selectedIndex);
        } else if (action == 0) {
          // Starts the fly-off: the ship snaps to the origin, takes sprite 2 and heads for its
          // start position, the soft keys are disabled and the white flash begins.
          GameScreen.stopMusic();
          GameScreen.playTrack(12, 1);
          player.snapTo(0, 0);
          player.setSprite(player.sprites[2]);
          player.moveTo(player.startX, player.startY);
          phase = 1;
          player.mode = 4;
          menu.setSoftKey((byte) 0, false);
          menu.setSoftKey((byte) 1, false);
          flashCounter = 7;
        } else if (action == 1) {
          game.clearUnits();
        }
      }
    } else if (mode == 1) {
      if (action == 2 || action == 3) {
        // Orbits are re-randomised and the name reveal restarts only when the move crosses into
        // another system: 2 to 3 does this, 3 to 5 does not.
        int oldSystem = selectedPlanet / 3;
        selectedPlanet = index;
        if (oldSystem != selectedPlanet / 3) {
          computeOrbitAngles();
          revealedChars = 0;
        }
      } else if (action == 0) {
        // A locked level ignores action 0. An unlocked one stores the level and opens ship
        // selection, passing this menu as its return screen.
        if (index <= GameScreen2.highLevel) {
          GameScreen.stopMusic();
          GameScreen.playTrack(11, 1);
          game.level = index;
          new MapSelectScreen(game, (byte) 0, menu);
        }
      } else if (action == 1) {
        releaseAssets();
        game.currentSong = 1;
        GameScreen.playTrack(1, -1);
      }
    }
  }
}
