/*
 * A player-steered ship actor that each frame reads held keys from the shared static keys screen,
 * moves within the screen bounds, fires bullets, and runs an energy-based shield through opening,
 * active and closing states. Two guard children are shown from level 2 and add side shots, while a
 * companion child switches its sequence with vertical motion. onHit raises the level or counts
 * kills on type-2 contacts, and on other contacts costs a life and starts the mode-2 respawn
 * countdown that update finishes. keys and world must be set before update runs, and the sprites
 * array needs entries up to index 15.
 */
import javax.microedition.lcdui.Graphics;

public final class Boss extends Actor {
   /**
    * Shared input source read by every instance during update; it must be assigned before the
    * first update call.
    */
   public static GameScreen keys;
   public Actor[] sprites;
   public byte kind;
   public int level;
   public int cooldown;
   public int delay;
   public int toggle;
   public Actor[] guards;
   /**
    * Accumulates alongside score in addScore, clamped at zero, but unlike score it is cleared by
    * every reset, even one that keeps progress.
    */
   public int travel = 0;
   public int score = 0;
   public int lives = 2;
   public int kills = 0;
   public int wave = 0;
   public int count = 0;
   public int energy = 100;
   public Actor companion;
   public Actor shield;
   /**
    * Shield state: 0 recharging, 2 opening, 1 active, 3 closing; shieldSlot holds the child index
    * returned by addChild so the shield can be removed later.
    */
   public byte shieldState = 0;
   public int shieldSlot;
   /**
    * Control mode: 0 accepts input and fires, 2 waits to respawn after a hit, and 3 is set by
    * setSprite and lasts until the inherited status reads -1.
    */
   public byte mode = 0;
   public int holdTicks;
   public int flashTimer;
   public boolean flashing;
   public boolean paused;
   public boolean stopped;
   public int frameCount;
   /**
    * Frames left in the guard blink set by setLevel; on even counts both guards are marked hidden,
    * so 20 gives 10 hidden frames.
    */
   public int guardBlinks;

   public Boss(byte kind, Actor[] sprites) {
      this.kind = kind;
      this.sprites = sprites;
      // Sprite indices used later: 0 respawn look, 1 start look, 3-4 guards, 5-8 main bullet by
      // level, 9-12 side shots, 13 muzzle, 14 companion, 15 exhaust.
      this.anim = new Animation(sprites[0].anim);
      this.companion = new Actor(sprites[14]);
      this.companion.attachPoint = 0;
      this.addChild(this.companion);
      this.guards = new Actor[2];

      for(int i = 0; i < 2; ++i) {
         this.guards[i] = new Actor(sprites[3 + i]);
         this.guards[i].attachPoint = (byte)(1 + i);
         this.guards[i].faction = 1;
         this.guards[i].moveTo(this.posX, this.posY);
         this.guards[i].activate();
         this.guards[i].anim.visible = false;
         this.addChild(this.guards[i]);
      }

      this.layer = 4;
      this.delayTicks = 20;
      // setSprite also puts the ship in mode 3, so input is ignored until the inherited status
      // reaches -1.
      this.setSprite(sprites[1]);
   }

   /**
    * Refills energy, removes any shield and clears motion and flashing; with keepProgress false it
    * also restores score, kills, wave, count, two lives and level 0, which hides the guards.
    */
   public final void reset(boolean keepProgress) {
      this.energy = 100;
      this.clearMotion();
      if(this.shield != null) {
         this.removeChild(this.shieldSlot);
         this.shield = null;
      }

      this.shieldState = 0;
      this.mode = 0;
      this.anim.visible = true;
      this.companion.anim.visible = true;
      this.flashTimer = 0;
      this.flashing = false;
      this.setSpeed(0, 0);
      this.travel = 0;
      if(!keepProgress) {
         this.kills = 0;
         this.wave = 0;
         this.count = 0;
         this.score = 0;
         this.lives = 2;
         this.setLevel(0);
      }

   }

   /**
    * Negative amounts are allowed; both totals clamp at zero, so adding -50 to a score of 30
    * leaves 0.
    */
   public final void addScore(int amount) {
      this.score += amount;
      this.travel += amount;
      if(this.score < 0) {
         this.score = 0;
      }

      if(this.travel < 0) {
         this.travel = 0;
      }

   }

   public final void setSprite(Actor sprite) {
      super.setSprite(sprite);
      this.mode = 3;
   }

   /**
    * The shield starts in opening state 2 with sequence 2 playing once; update promotes it to
    * active after that animation ends. count rises by one per spawn.
    */
   public final void spawnShield() {
      this.shieldState = 2;
      this.shield = new Actor(this.world.units[3]);
      this.shield.attachPoint = -1;
      this.shield.type = 3;
      this.shield.moveTo(0, 0);
      this.shield.anim.setSequence(2);
      this.shield.animState = 1;
      this.shield.group = null;
      this.shield.activate();
      this.shieldSlot = this.addChild(this.shield);
      ++this.count;
   }

   public final void update() throws Exception {
      boolean autoFire = GameScreen2.isSettingEnabled(2);
      // shield: 0 recharging, 2 opening, 1 active, 3 closing
      switch(this.shieldState) {
      case 0:
         if(this.energy < 100) {
            ++this.energy;
         }
         break;
      case 1:
         this.energy -= 2;
         if(this.energy <= 0) {
            this.shieldState = 3;
            this.energy = 0;
            this.shield.anim.setSequence(3);
            this.shield.animState = 1;
            this.shield.anim.visible = true;
         } else if(this.energy <= 20) {
            // Below 20 energy the shield blinks by flipping its visibility every frame.
            this.shield.anim.visible = !this.children[this.shieldSlot].anim.visible;
         }
         break;
      case 2:
         // animState 0 means the one-shot opening animation has finished; sequence 0 then loops
         // with animState -1.
         if(this.shield.animState == 0) {
            this.shieldState = 1;
            this.shield.anim.setSequence(0);
            this.shield.animState = -1;
         }
         break;
      case 3:
         if(this.shield.animState == 0) {
            this.shieldState = 0;
            this.shield = null;
            this.removeChild(this.shieldSlot);
         }
      }

      switch(this.mode) {
      case 2:
         // holdTicks counts down the 20 frames set in onHit; after that a respawn happens only
         // while lives is at least 0. With lives starting at 2, the third hit leaves it at -1 and
         // the ship stays hidden in mode 2.
         if(this.holdTicks > 0) {
            --this.holdTicks;
            this.flashing = true;
            this.flashTimer = 60;
         } else if(this.lives >= 0) {
            this.anim.visible = true;
            this.flashing = true;
            this.flashTimer = 60;
            // Respawning drops any shield and restores full energy, so the player returns with the
            // shield ready.
            if(this.shield != null) {
               this.energy = 100;
               this.shieldState = 0;
               this.shield = null;
               this.removeChild(this.shieldSlot);
            }

            // Switching to sprite 0 sets mode 3, so control returns only once the inherited status
            // reads -1.
            this.setSprite(this.sprites[0]);
            this.moveTo(this.posX, this.posY);
         }
         break;
      case 3:
         if(this.status == -1) {
            this.mode = 0;
         }
      }

      if(this.flashing) {
         // A flashTimer of -1 flashes without end; otherwise each frame toggles visibility until
         // the count reaches 0, so 60 gives about 59 toggles before the ship is shown steadily.
         if(this.flashTimer == -1 || --this.flashTimer > 0) {
            this.anim.visible = !this.anim.visible;
         } else {
            this.anim.visible = true;
            this.flashing = false;
         }

         this.companion.anim.visible = this.anim.visible;
      }

      if(this.guards != null && this.guardBlinks > 0) {
         if(this.guardBlinks % 2 == 0) {
            this.guards[0].hidden = true;
            this.guards[1].hidden = true;
         }

         --this.guardBlinks;
      }

      if(this.mode == 0 && !this.paused) {
         // Key mask 32, or the fire key 16 when auto-fire is on, requests a shield. Both keys are
         // released so one press does not repeat, and a shield starts only when recharging at full
         // energy.
         if(keys.isHeld(32) || keys.isHeld(16) && autoFire) {
            keys.releaseKey(16);
            keys.releaseKey(32);
            if(this.shieldState == 0 && this.energy == 100) {
               this.spawnShield();
            }
         }

         // Horizontal speed is set only when it was zero or pointed the other way, and holding a
         // key that would cross a screen edge stops the ship.
         if(keys.isHeld(4) && this.anim.x > 0) {
            if(this.vx >= 0) {
               this.vx = -6144;
            }
         } else if(keys.isHeld(8) && this.anim.x + this.anim.width < this.world.screenWidth) {
            if(this.vx <= 0) {
               this.vx = 6144;
            }
         } else if(this.vx != 0) {
            this.vx = 0;
         }

         this.vy = keys.isHeld(1) && this.anim.y > 0?-6144:(keys.isHeld(2) && this.anim.y + this.anim.height < this.world.screenHeight?6144:0);
      }

      // The ship's sequence follows horizontal direction, while the companion follows vertical
      // direction and is reset only when its direction changes, so a running sequence is not
      // restarted every frame.
      if(this.vx < 0) {
         this.anim.setSequence(2);
      } else if(this.vx > 0) {
         this.anim.setSequence(1);
      } else {
         this.anim.setSequence(0);
      }

      if(this.vy < 0) {
         if(this.companion.anim.direction != 2) {
            this.companion.anim.setSequence(2);
         }
      } else if(this.vy > 0) {
         if(this.companion.anim.direction != 1) {
            this.companion.anim.setSequence(1);
         }
      } else if(this.companion.anim.direction != 0) {
         this.companion.anim.setSequence(0);
      }

      // exhaust particle every other frame
      ++this.frameCount;
      if(this.frameCount % 2 == 0) {
         Actor exhaust = new Actor(this.sprites[15]);
         exhaust.fx = true;
         exhaust.animState = 1;
         exhaust.frameDelay = 3;
         exhaust.frameTimer = 3;
         exhaust.setSpeed(0, GameScreen.randomInt(3) + 4 << 10);
         // The particle starts under the ship's bottom edge, near its centre, offset horizontally
         // by a random amount bounded by the first frame's width, and drifts downward at a random
         // speed.
         exhaust.placeAt(this.anim.x + this.anim.width / 2 + GameScreen.nextRandom() % this.anim.frames[0][0].width, this.anim.y + this.anim.height, Graphics.TOP | Graphics.HCENTER, true);
         exhaust.activate();
         this.frameCount = 0;
      }

      // Movement and animation run before firing, so shots spawn from positions already updated
      // this frame.
      super.update();
      if(this.mode == 0 && !this.stopped) {
         if(this.cooldown > 0) {
            --this.cooldown;
         }

         if(this.delay > 0) {
            --this.delay;
         }

         // Firing happens while paused, with auto-fire on, or while key 16 is held; paused also
         // blocks steering above, so it keeps fire going without input.
         if(this.paused || autoFire || keys.isHeld(16)) {
            if(this.cooldown <= 0) {
               Actor bullet;
               // Kind 2 at level 3 fires two bullets at a quarter of the ship width either side of
               // centre; with width 32 they leave at anim.x + 8 and anim.x + 24.
               if(this.kind == 2 && this.level == 3) {
                  Actor leftBullet = new Actor(this.sprites[5 + this.level]);
                  leftBullet.owner = this;
                  leftBullet.moveTo(0, 0);
                  leftBullet.placeAt(this.anim.x + this.anim.width / 2 - this.anim.width / 4, this.anim.y, Graphics.BOTTOM | Graphics.HCENTER, true);
                  leftBullet.activate();
                  bullet = new Actor(this.sprites[5 + this.level]);
                  bullet.owner = this;
                  bullet.moveTo(0, 0);
                  bullet.placeAt(this.anim.x + this.anim.width / 2 + this.anim.width / 4, this.anim.y, Graphics.BOTTOM | Graphics.HCENTER, true);
               } else {
                  bullet = new Actor(this.sprites[5 + this.level]);
                  bullet.owner = this;
                  bullet.moveTo(0, 0);
                  bullet.placeAt(this.anim.x + this.anim.width / 2, this.anim.y, Graphics.BOTTOM | Graphics.HCENTER, true);
               }

               bullet.activate();
               Actor muzzle = new Actor(this.sprites[13]);
               byte[] muzzleOffset = this.anim.computeOffset(3, muzzle.anim);
               muzzle.moveTo(0, 0);
               muzzle.placeAt(this.anim.x + muzzleOffset[0], this.anim.y + muzzleOffset[1], Graphics.TOP | Graphics.LEFT, true);
               muzzle.activate();
               // A cooldown of 3 allows one main volley every third frame.
               this.cooldown = 3;
            }

            // From level 2 each guard fires a side shot from its offset point 0; the sprite pair
            // is 9 and 10 at level 2 and 11 and 12 at level 3, and the right shot uses sequence 1
            // when it has one.
            if(this.level >= 2 && this.delay <= 0) {
               Actor leftShot = new Actor(this.sprites[9 + (this.level - 2) * 2]);
               leftShot.owner = this;
               byte[] offset = this.guards[0].anim.computeOffset(0, leftShot.anim);
               leftShot.moveTo(0, 0);
               leftShot.placeAt(this.guards[0].anim.x + offset[0], this.guards[0].anim.y + offset[1], Graphics.TOP | Graphics.LEFT, true);
               leftShot.activate();
               Actor rightShot = new Actor(this.sprites[10 + (this.level - 2) * 2]);
               rightShot.owner = this;
               if(rightShot.anim.sequences.length > 1) {
                  rightShot.anim.setSequence(1);
               }

               offset = this.guards[1].anim.computeOffset(0, rightShot.anim);
               rightShot.moveTo(0, 0);
               rightShot.placeAt(this.guards[1].anim.x + offset[0], this.guards[1].anim.y + offset[1], Graphics.TOP | Graphics.LEFT, true);
               rightShot.activate();
               // The side-shot delay depends on kind: 12 frames for kind 2, 6 or 4 for kind 1 at
               // levels 2 or 3, and 4 for other kinds.
               if(this.kind == 2) {
                  this.delay = 12;
               } else if(this.kind == 1) {
                  if(this.level == 2) {
                     this.delay = 6;
                  } else if(this.level == 3) {
                     this.delay = 4;
                  }

                  // every other volley flies straight up
                  if(this.toggle == 0) {
                     leftShot.setSpeed(0, leftShot.vy);
                     rightShot.setSpeed(0, rightShot.vy);
                     this.toggle = 1;
                     return;
                  }

                  this.toggle = 0;
                  return;
               } else {
                  if(this.level != 2 && this.level != 3) {
                     return;
                  }

                  this.delay = 4;
               }
            }

         }
      }
   }

   /**
    * Levels below 2 hide the guards, and the null check guards calls that might come before the
    * array exists. Level 2 and up shows them with a 20-frame blink.
    */
   public final void setLevel(int level) {
      if(level < 2) {
         if(this.guards != null) {
            this.guards[0].anim.visible = false;
            this.guards[1].anim.visible = false;
         }
      } else if(level >= 2) {
         this.guards[0].anim.visible = true;
         this.guards[1].anim.visible = true;
         this.guardBlinks = 20;
      }

      this.level = level;
   }

   public final void onHit(Actor other) {
      // Type-2 contacts never cost a life: stage 0 raises the level by one up to 3, or pays 1000
      // points at level 3, and stage 1 adds a kill. The other actor is then removed and a spark is
      // shown at its place, and the method returns without reaching super.onHit.
      if(other.type == 2) {
         if(other.stage == 0) {
            if(this.level == 3) {
               this.popupScore(1000, this.posX, this.posY);
               this.addScore(1000);
            } else {
               this.setLevel(this.level + 1);
               Actor levelUp = new Actor(this.world.units[4]);
               levelUp.moveTo(this.posX, this.posY);
               enter(levelUp);
               levelUp.activate();
            }
         }

         if(other.stage == 1) {
            ++this.kills;
         }

         other.kill();
         Actor spark = new Actor();
         spark.anim = new Animation(this.world.pickupsparkAnim);
         spark.fx = true;
         spark.animState = 1;
         spark.layer = 5;
         spark.placeAt(other.posX, other.posY, true);
         this.world.addUnit(spark);
         return;
      } else {
         // While the shield is active, type-1 contacts are ignored entirely, including
         // super.onHit.
         if(this.shieldState == 1 && other.type == 1) {
            return;
         }

         // Only a controllable, non-flashing ship loses a life, which gives mode 2 and the respawn
         // flash their grace period.
         if(this.mode == 0 && !this.flashing) {
            --this.lives;
            Actor explosion = new Actor(this.world.units[5]);
            explosion.group = this.world.units;
            explosion.moveTo(this.posX, this.posY);
            explosion.activate();
            this.kills = 0;

            // One pickup is dropped per level held, so a level-3 ship drops three before the level
            // is reset to 0.
            for(int i = 0; i < this.level; ++i) {
               this.dropPickup((byte)0);
            }

            this.setLevel(0);
            this.mode = 2;
            this.anim.visible = false;
            // The hidden ship is parked centred 10 pixels below the bottom of the screen until the
            // respawn in update shows it again.
            this.placeAt(this.world.screenWidth / 2, this.world.screenHeight + 10, Graphics.TOP | Graphics.HCENTER, true);
            this.setSpeed(0, 0);
            this.holdTicks = 20;
         }
      }

      super.onHit(other);
   }
}
