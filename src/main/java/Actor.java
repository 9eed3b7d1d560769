import javax.microedition.lcdui.Graphics;

// A unit of the game: ship, satellite, enemy, shot, pickup, effect or island.
// Positions are its centre and speeds are per frame, both with 10 fractional bits.
public class Actor {
	/**
	 * set by the game screen before any unit is made; every unit reads and writes its lists
	 */
	public static GameScreen2 world;

	public Animation anim;

	public int posX;

	public int posY;

	public int vx;

	public int vy;

	// the same speed in polar form: length and heading in degrees
	public int radius;

	public int heading;

	public int startX;

	public int startY;

	// 0 unit, 1 shot, 2 pickup, 3 shield
	public byte type;

	// pickups: 0 weapon, 1 medal; other units: the pickup they drop, -1 none
	public byte stage;

	// 0 neutral, 1 the player's side, 2 the enemies'
	public byte faction;

	public Actor owner;

	// the templates that its script spawns from
	public Actor[] group;

	public byte kind;

	public byte layer;

	public boolean fx;

	// 1 plays once, 0 finished, -1 loops
	public int animState = -1;

	public int frameDelay = 1;

	public int frameTimer;

	// frames left, 0 for no end
	public int life;

	// hits it takes before it is destroyed, 0 for none
	public int hits;

	public int points;

	// not drawn in the next frame
	public boolean hidden;

	public byte effectA;

	public byte effectB;

	public byte effectC;

	public int delayTicks;

	public int speedLevel;

	public Actor[] children = new Actor[0];

	// the parent's attach point, -1 its centre
	public byte attachPoint;

	// the script: its commands, the one running, and its number (-1 when they have ended)
	public byte[][] script = new byte[0][];

	public UnitScript command;

	public int status = -1;

	public String label;

	// taken out of the game since it was last brought in
	public boolean killed;

	public Actor() {
	}

	public Actor(Actor template) {
		setSprite(template);
	}

	// takes the template's look, speed and script; the script starts in the next update
	public void setSprite(Actor template) {
		anim = new Animation(template.anim);
		type = template.type;
		stage = template.stage;
		faction = template.faction;
		layer = template.layer;
		fx = template.fx;
		animState = template.animState;
		// the timer starts full, so the first frame shows for the whole delay
		frameDelay = frameTimer = template.frameDelay;
		life = template.life;
		hits = template.hits;
		points = template.points;
		group = template.group;
		script = template.script;
		command = null;
		// status 0 with no command makes runScript start the first command in the next update
		status = 0;
		setSpeed(template.vx, template.vy);
	}

	// runs the script's commands, those that complete at once all in this frame
	private void runScript() throws Exception {
		// a command that is not done returns here and is stepped again next frame; past the last
		// one status becomes -1 and the script stays ended
		while (status >= 0) {
			if (command == null) {
				if (status >= script.length) {
					status = -1;
					return;
				}
				command = UnitScript.create(this, script[status]);
				command.readScript();
			} else {
				command.step();
			}
			if (command.done != 1)
				return;
			command = null;
			status++;
		}
	}

	public final void setSpeed(int vx, int vy) {
		this.vx = vx;
		this.vy = vy;
		// doubles keep the squares from overflowing int; speed (3072, 4096) gives radius 5120
		radius = (int) Math.sqrt((double) vx * vx + (double) vy * vy);
		// angleOf is given (-vx, vy) because it returns the heading that moves by the negation of
		// its first argument
		heading = GameBase.angleOf(-vx, vy);
	}

	public final void setPolar(int speed, int heading) {
		radius = speed;
		this.heading = heading;
		// the shift drops the table's 10 fractional bits; speed 2048 at heading 90 gives vx 0, vy
		// 2048
		vx = speed * GameBase.cos(heading) >> 10;
		vy = speed * GameBase.sin(heading) >> 10;
	}

	public final void clearMotion() {
		setSpeed(0, 0);
		command = null;
		status = -1;
	}

	public final void moveTo(int x, int y) {
		moveTo(x, y, false);
	}

	// keepAsStart: the place is also where it started
	public final void moveTo(int x, int y, boolean keepAsStart) {
		posX = x;
		posY = y;
		if (keepAsStart) {
			startX = x;
			startY = y;
		}
		anim.width = anim.frameWidth;
		anim.height = anim.frameHeight;
		// screen rectangle in whole pixels, its top left half a frame from the centre; x = 50 <<
		// 10 with width 16 gives anim.x 42
		anim.x = (x >> 10) - anim.width / 2;
		anim.y = (y >> 10) - anim.height / 2;
	}

	public final void place(int x, int y) {
		moveTo(x, y, true);
	}

	public final void placeAt(int x, int y, boolean keepAsStart) {
		moveTo(x, y, keepAsStart);
	}

	// places it in pixels so that the MIDP anchor point of its frame is at (px, py)
	public final void placeAt(int px, int py, int anchor, boolean keepAsStart) {
		int w = anim.frameWidth;
		int h = anim.frameHeight;
		if ((anchor & Graphics.RIGHT) != 0)
			px -= w;
		else if ((anchor & Graphics.HCENTER) != 0)
			px -= w / 2;
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			py -= h;
		else if ((anchor & Graphics.VCENTER) != 0)
			py -= h / 2;
		// back from the frame's top left to its centre, with 10 fractional bits
		moveTo(px + w / 2 << 10, py + h / 2 << 10, keepAsStart);
	}

	public final void snapTo(int x, int y) {
		clearMotion();
		moveTo(x, y);
	}

	// takes it and its children out of the game
	public final void clearState() {
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				removeChild(i);
		kill();
	}

	public final void activate() {
		killed = false;
		world.addUnit(this);
	}

	public final void kill() {
		world.activeUnits.removeElement(this);
		// faction indexes the world's three lists, so it must stay 0, 1 or 2 while the unit is in
		// them
		world.unitsByFaction[faction].removeElement(this);
		killed = true;
	}

	public final boolean isActive() {
		return world.activeUnits.contains(this);
	}

	public void update() throws Exception {
		// a life of 0 never runs out; a life of 1 ends in the next update, before the unit moves
		if (life > 0 && --life == 0) {
			kill();
			return;
		}
		// while delayed the script waits but the unit still moves with its speed
		if (delayTicks > 0)
			delayTicks--;
		else
			runScript();
		moveTo(posX + vx, posY + vy, false);
		if (animState != 0 && --frameTimer <= 0) {
			frameTimer = frameDelay;
			// advance wraps to frame 0, so a one-shot animation is set back to its last frame and
			// held there
			if (!anim.advance() && animState == 1) {
				anim.frame = anim.sequences[anim.direction].length - 1;
				animState = 0;
			}
		}
		if (fx && animState == 0)
			kill();
		for (int i = 0; i < children.length; i++) {
			Actor child = children[i];
			if (child == null || child.killed)
				continue;
			// a child that is in the world's list is updated by the world, so it is not updated
			// twice
			if (!child.isActive())
				child.update();
			// children are placed after the parent has moved, so they follow it in the same frame
			if (child.attachPoint < 0) {
				child.moveTo(posX, posY);
			} else {
				byte[] offset = anim.computeOffset(child.attachPoint, child.anim);
				child.placeAt(anim.x + offset[0], anim.y + offset[1], Graphics.TOP | Graphics.LEFT, false);
			}
		}
	}

	public void draw(Graphics g) {
		// hidden skips one draw and clears itself; children are still drawn
		if (hidden) {
			hidden = false;
		} else if (label != null) {
			GameScreen.drawAlignedText(g, label, posX >> 10, posY >> 10, 1, Graphics.VCENTER | Graphics.HCENTER);
		} else if (anim.visible) {
			anim.drawFrame(g, anim.x, anim.y);
		}
		for (int i = 0; i < children.length; i++)
			if (children[i] != null && !children[i].killed && !children[i].isActive())
				children[i].draw(g);
	}

	public final int addChild(Actor child) {
		int slot = 0;
		// reuses the first empty slot and grows by one only when none is free; the slot returned
		// is what removeChild takes
		while (slot < children.length && children[slot] != null)
			slot++;
		if (slot == children.length) {
			Actor[] grown = new Actor[slot + 1];
			System.arraycopy(children, 0, grown, 0, slot);
			children = grown;
		}
		children[slot] = child;
		return slot;
	}

	public final void removeChild(int slot) {
		children[slot].kill();
		children[slot] = null;
	}

	public final boolean overlaps(Actor other) {
		// strict comparisons: frames that only touch at an edge do not overlap
		return anim.x < other.anim.x + other.anim.width && other.anim.x < anim.x + anim.width
				&& anim.y < other.anim.y + other.anim.height && other.anim.y < anim.y + anim.height;
	}

	// what a hit by other does to this unit: a shot ends, a unit with hits loses one
	// and when none are left it explodes, scores for who destroyed it and drops its pickup
	public void onHit(Actor other) {
		if (type == 1) {
			kill();
		} else if (type == 0 && hits > 0 && --hits == 0) {
			kill();
			Actor explosion = new Actor(world.units[2]);
			// the explosion's script spawns from the common templates, not the level's
			explosion.group = world.units;
			explosion.moveTo(posX, posY);
			explosion.activate();
			// a shot scores for its owner; only a Boss collects score
			Actor scorer = other.owner != null ? other.owner : other;
			if (scorer instanceof Boss && points > 0) {
				((Boss) scorer).addScore(points);
				popupScore(points, posX, posY);
			}
			if (stage >= 0)
				dropPickup(stage);
		}
	}

	public final void popupScore(int amount, int x, int y) {
		Actor popup = new Actor();
		popup.anim = new Animation(GameScreen.fontSets[1]);
		popup.label = "+" + amount;
		popup.life = 20;
		popup.layer = 5;
		// rises one pixel a frame for its 20 frames of life
		popup.setSpeed(0, -1024);
		popup.moveTo(x, y);
		popup.activate();
	}

	public final void dropPickup(byte stage) {
		Actor pickup = new Actor(world.units[stage]);
		pickup.stage = stage;
		pickup.moveTo(posX, posY);
		// each step of the random value is half a pixel a frame sideways; the template's vertical
		// speed is kept
		pickup.setSpeed(GameScreen.randomInt(5) - 2 << 9, pickup.vy);
		pickup.activate();
	}

	// starts a unit as an effect that ends with its animation
	public static void enter(Actor unit) {
		unit.fx = true;
		unit.animState = 1;
		unit.anim.setSequence(unit.anim.direction);
	}

	public final void setVariant(int flags) {
		// variants are always rebuilt from the frames as cut, so flags do not stack; flags 0 draws
		// them as cut
		ImageFrame[] cut = anim.frames[1];
		ImageFrame[] drawn = new ImageFrame[cut.length];
		for (int i = 0; i < cut.length; i++)
			drawn[i] = flags == 0 ? cut[i] : new ImageFrame(cut[i], flags);
		anim.frames = new ImageFrame[][] {drawn, cut};
	}
}
