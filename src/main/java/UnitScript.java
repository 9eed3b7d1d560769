/*
 * Runs one scripted command for an Actor, stored as an opcode byte followed by its operands.
 * readScript must be called first: it decodes the command into fields and may apply it at once,
 * and step then advances it once per call until done becomes 1. The commands ramp speed toward a
 * target, turn and rescale motion in polar terms, set display flags, fire volleys of shots cloned
 * from a template, steer toward the nearest opposing unit, apply sine-shaped motion, wait, switch
 * variant, or ease toward a fixed-point destination. All of them act through the owner Actor and
 * the static Actor.world.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class UnitScript {
    public byte[] script;
    public int pauseCounter;

    private UnitScript(Actor owner, byte[] script) {
        this.owner = owner;
        this.script = script;
    }

    public static UnitScript create(Actor owner, byte[] script) {
        return new UnitScript(owner, script);
    }

    /**
     * Set to 1 when the command is complete. step returns at once after that, so a command that
     * finishes inside readScript is never stepped.
     */
    public byte done;
    public byte opcode;

    public Actor owner;

    public int targetX;
    public int targetY;
    public int stepX;
    public int stepY;
    public int targetAngle;
    public int angleStep;
    public int targetDistance;
    public int distancePerTick;
    public int startAngle;
    public int angleSpacing;
    public int count;
    public int interval;
    public int startDistance;
    public int templateIndex;
    public int lifetime;
    public int pauseTicks;
    public int shotSpacing;
    public int attachPoint;
    public int spawned;
    public int spawnCountdown;
    public int ticks;
    public int currentDistance;
    public boolean pausing;
    public int turnRate;
    public int lifeTicks;
    public Actor target;
    public int xFactor;
    public int yFactor;
    public int stepAngle;
    public int totalTurns;
    public int angle;
    public int angleProgress;
    public int originX;
    public int originY;
    public int waitTicks;
    public int destX;
    public int destY;
    public int maxStep;
    public int divisor;

    public final void readScript() throws Exception {
        // The byte array holds a single command, so the stream is read from its start once.
        // Operands are big-endian shorts and signed or unsigned bytes, and must be read in exactly
        // the order below.
        DataInputStream datainputstream = new DataInputStream(
                new ByteArrayInputStream(script));
        opcode = datainputstream.readByte();
        switch (opcode) {
        case 0:
            targetX = datainputstream.readShort();
            targetY = datainputstream.readShort();
            // read() returns an unsigned count from 0 to 255, where 0 means the target value is
            // applied immediately instead of ramped.
            int stepsX = datainputstream.read();
            int stepsY = datainputstream.read();
            if (stepsX == 0)
                owner.setSpeed(targetX, owner.vy);
            else
                stepX = (targetX - owner.vx) / stepsX;
            if (stepsY == 0)
                owner.setSpeed(owner.vx, targetY);
            else
                stepY = (targetY - owner.vy) / stepsY;
            if (stepsX == 0 && stepsY == 0)
                done = 1;
            break;
        case 1:
            int newAngle = -1;
            int newDistance = -1;
            // Encoded angles near -1000 and -2000 become player-relative or heading-relative
            // values here.
            targetAngle = resolveAngle(datainputstream.readShort());
            angleStep = datainputstream.readShort();
            // A zero angle step, or a heading already at the target, means the angle is applied
            // immediately rather than turned toward.
            if (angleStep == 0 || targetAngle == owner.heading)
                newAngle = targetAngle;
            targetDistance = datainputstream.readShort();
            int steps = datainputstream.read();
            // A negative distance means keep the current radius.
            if (targetDistance < 0)
                targetDistance = owner.radius;
            if (steps == 0 || targetDistance == owner.radius)
                newDistance = targetDistance;
            else
                distancePerTick = (targetDistance - owner.radius) / steps;
            // Any immediate parts are applied in one setPolar call, keeping the other component at
            // its current value.
            if (newAngle != -1 || newDistance != -1) {
                int radius = owner.radius;
                int heading = owner.heading;
                if (newAngle != -1)
                    heading = newAngle;
                if (newDistance != -1)
                    radius = newDistance;
                owner.setPolar(radius, heading);
            }
            // The command finishes here only if both angle and distance were immediate. Otherwise
            // step moves whichever part has not yet reached its target.
            if (newAngle != -1 && newDistance != -1)
                done = 1;
            break;
        case 2:
            byte frame = datainputstream.readByte();
            byte effect1 = datainputstream.readByte();
            byte effect2 = datainputstream.readByte();
            boolean hidden = datainputstream.readBoolean();
            byte loop = datainputstream.readByte();
            owner.effectA = effect1;
            owner.effectB = effect2;
            owner.effectC = effect2;
            owner.hidden = hidden;
            // A value of -1 leaves the current frame or loop unchanged.
            if (frame != -1)
                owner.anim.setFrame(frame);
            if (loop != -1)
                owner.anim.setLoop(loop);
            done = 1;
            break;
        case 3:
            startAngle = datainputstream.readShort();
            angleSpacing = datainputstream.readShort();
            count = datainputstream.readShort();
            interval = datainputstream.readShort();
            templateIndex = datainputstream.readByte();
            // In timed mode the countdown starts full, so with interval 3 the first shot leaves on
            // the third step.
            spawnCountdown = interval;
            startDistance = datainputstream.readShort();
            lifetime = datainputstream.readByte();
            pauseTicks = datainputstream.readByte();
            // Volleys are separated by a pause that lasts pauseTicks+1 steps, because the counter
            // must drop below zero before the next volley starts.
            pauseCounter = pauseTicks;
            shotSpacing = datainputstream.readShort();
            currentDistance = startDistance;
            attachPoint = datainputstream.read();
            break;

        case 4:
            int aimAngle = resolveAngle(datainputstream.readShort());
            // An encoded -1 falls outside both relative ranges and means keep the current heading.
            if (aimAngle == -1)
                aimAngle = owner.heading;
            turnRate = datainputstream.readShort();
            lifeTicks = datainputstream.readShort();
            owner.setPolar(owner.radius, aimAngle);
            // pick the closest unit of the opposing side
            int side = owner.faction == 1 ? 2 : 1;
            Actor nearest = null;
            int bestDistance = Integer.MAX_VALUE;
            for (int index = 0; index < Actor.world.unitsByFaction[side].size(); index++) {
                Actor candidate = (Actor) Actor.world.unitsByFaction[side]
                        .elementAt(index);
                // Only candidates of type 0 are considered, and a tie keeps the earlier unit in
                // the list.
                if (candidate.type == 0) {
                    int manhattan = Math.abs(candidate.posX - owner.posX)
                            + Math.abs(candidate.posY - owner.posY);
                    if (manhattan < bestDistance) {
                        bestDistance = manhattan;
                        nearest = candidate;
                    }
                }
            }

            target = nearest;
            // With no candidate, the command ends without steering.
            if (target == null)
                done = 1;
            break;

        case 5:
            xFactor = datainputstream.readShort();
            yFactor = datainputstream.readShort();
            int initialAngle = datainputstream.readShort();
            stepAngle = datainputstream.readShort();
            totalTurns = datainputstream.readShort();
            angle = initialAngle;
            // The starting speed is saved so step can restore it once all the turns are finished.
            originX = owner.vx;
            originY = owner.vy;
            break;

        case 6:
            waitTicks = datainputstream.readShort();
            break;

        case 7:
            int variant = datainputstream.read();
            owner.setVariant(variant);
            done = 1;
            break;

        case 8:
            // destination is stored in fixed point (10 fractional bits)
            destX = datainputstream.readShort() << 10;
            destY = datainputstream.readShort() << 10;
            maxStep = datainputstream.readShort();
            divisor = datainputstream.read();
            // step divides the radius by divisor, so a zero divisor, like a zero maxStep, skips
            // easing and moves the owner straight to the destination.
            if (maxStep == 0 || divisor == 0) {
                owner.moveTo(destX, destY, true);
                done = 1;
                break;
            }
            break;
        }
        datainputstream.close();
    }

    // values around -1000 are relative to the player, around -2000 relative to the current heading
    private int resolveAngle(int raw) {
        // The two ranges are plus or minus 360 around the offsets. For example, -1030 gives the
        // angle to the player minus 30, and -1990 gives the heading plus 10. The result is not
        // wrapped to 0 to 360.
        if (raw > -1360 && raw < -640)
            return (raw + 1000) + angleTo(Actor.world.player);
        if (raw > -2360 && raw < -1640)
            return (raw + 2000) + owner.heading;
        else
            return raw;
    }

    private int angleTo(Actor other) {
        // The x difference is owner minus other and the y difference is other minus owner, which
        // fixes the sign convention passed to angleOf.
        return GameBase.angleOf(owner.posX - other.posX, other.posY
                - owner.posY);
    }

    public final void step() throws Exception {
        if (done == 1)
            return;
        switch (opcode) {
        case 0:
            // The move is clamped so it never overshoots: vx 90 with stepX 20 and targetX 100
            // gives 110, which is cut to 100.
            int x = stepX == 0 ? targetX : owner.vx + stepX;
            if (stepX > 0 && x > targetX)
                x = targetX;
            else if (stepX < 0 && x < targetX)
                x = targetX;
            int y = stepY == 0 ? targetY : owner.vy + stepY;
            if (stepY > 0 && y > targetY)
                y = targetY;
            else if (stepY < 0 && y < targetY)
                y = targetY;
            owner.setSpeed(x, y);
            if (x == targetX && y == targetY)
                done = 1;
            break;

        case 1:
            int turnedHeading = owner.heading;
            int movedRadius = owner.radius;
            if (turnedHeading != targetAngle) {
                int oldHeading = owner.heading;
                turnedHeading = owner.heading + angleStep;
                // Overshoot is detected either by crossing the target directly or by crossing it
                // after passing 360. For example, heading 350, step 20 and target 5 give 370, and
                // 370-360 >= 5 snaps the heading to 5.
                if ((angleStep > 0 && (turnedHeading >= targetAngle && oldHeading < targetAngle || turnedHeading - 360 >= targetAngle))
                        || (angleStep < 0 && (turnedHeading <= targetAngle
                                && oldHeading > targetAngle || turnedHeading + 360 <= targetAngle))) {
                    turnedHeading = targetAngle;
                } else if (turnedHeading > 360)
                    turnedHeading -= 360;
                else if (turnedHeading < 0)
                    turnedHeading += 360;
            }
            if (movedRadius != targetDistance) {
                // The radius moves by a fixed amount each tick and is clamped at the target in
                // whichever direction it is moving.
                movedRadius = distancePerTick == 0 ? targetDistance : owner.radius + distancePerTick;
                if ((distancePerTick > 0 && movedRadius > targetDistance)
                        || (distancePerTick < 0 && movedRadius < targetDistance))
                    movedRadius = targetDistance;
            }
            owner.setPolar(movedRadius, turnedHeading);
            if (turnedHeading == targetAngle && movedRadius == targetDistance)
                done = 1;
            break;

        case 3:
            if (pausing) {
                // During the pause, only the countdown runs. When it expires, the volley index,
                // the distance and the counter are reset for the next volley.
                if (--pauseCounter <= -1) {
                    spawned = 0;
                    currentDistance = startDistance;
                    pauseCounter = pauseTicks;
                    pausing = false;
                }
                break;
            }
            if (interval == 0) {
                // fire the whole volley at once
                Actor template = owner.group[templateIndex];
                // The offset is computed once against the template's animation, so every shot in a
                // burst starts at the same point.
                byte[] offset = owner.anim.computeOffset(attachPoint, template.anim);
                int spawnX = owner.anim.x + offset[0];
                int spawnY = owner.anim.y + offset[1];
                Actor shot = null;
                for (int shotIndex = 0; shotIndex < count; shotIndex++) {
                    shot = new Actor(template);
                    // The base angle is resolved again for each shot, so a player-relative spread
                    // aims at the player's current position. Only one wrap of 360 is added to a
                    // negative angle.
                    int shotAngle = resolveAngle(startAngle) + shotIndex * angleSpacing;
                    if (shotAngle < 0)
                        shotAngle += 360;
                    shot.setPolar(currentDistance, shotAngle);
                    shot.moveTo(0, 0);
                    shot.placeAt(spawnX, spawnY, Graphics.TOP | Graphics.LEFT, true);
                    shot.owner = owner;
                    shot.activate();
                    // Each later shot starts shotSpacing further out. The distance is reset to
                    // startDistance when the pause ends.
                    currentDistance += shotSpacing;
                }

                // Shots of type 1 also produce a short-lived muzzle flash, placed at the last
                // shot's position.
                if (template.type == 1) {
                    Actor flash = new Actor();
                    flash.anim = new Animation(Actor.world.enemyShootAnim);
                    flash.hidden = true;
                	flash.effectA = 1;
                	flash.effectB = 1;
                	flash.effectC = 1;
                    flash.life = 5;
                    flash.moveTo(shot.posX, shot.posY);
                    flash.activate();
                }
                pausing = true;
            } else if (--spawnCountdown <= 0) {
                Actor shot = new Actor(owner.group[templateIndex]);
                // spawned is both the index into the angle spread and the count of shots fired in
                // this volley.
                int shotAngle = resolveAngle(startAngle) + (spawned)
                        * angleSpacing;
                if (shotAngle < 0)
                    shotAngle += 360;
                shot.setPolar(currentDistance, shotAngle);
                byte[] offset = owner.anim.computeOffset(attachPoint, shot.anim);
                shot.moveTo(0, 0);
                shot.placeAt(owner.anim.x + offset[0], owner.anim.y
                        + offset[1], Graphics.TOP | Graphics.LEFT, true);
                shot.owner = owner;
                shot.activate();
                spawnCountdown = interval;
                spawned++;
                currentDistance += shotSpacing;
                if (shot.type == 1) {
                    Actor flash = new Actor();
                    flash.anim = new Animation(Actor.world.enemyShootAnim);
                    flash.hidden = true;
                	flash.effectA = 1;
                	flash.effectB = 1;
                	flash.effectC = 1;
                    flash.life = 5;
                    flash.moveTo(shot.posX, shot.posY);
                    flash.activate();
                }
                if (spawned >= count)
                    pausing = true;
            }
            // ticks grows only on the step that completes a volley, because pause steps break out
            // earlier. The command therefore ends after lifetime volleys, or after the first
            // volley if lifetime is 0 or less.
            if (pausing) {
                ticks++;
                if (ticks >= lifetime)
                    done = 1;
            }
            break;

        case 4:
            // A lifeTicks of 0 or less never expires, so the command then ends only when the
            // target leaves activeUnits.
            if ((lifeTicks > 0 && --lifeTicks <= 0)
                    || !Actor.world.activeUnits.contains(target)) {
                done = 1;
                break;
            }
            int turn = turnRate;
            int targetHeading = angleTo(target);
            int diff;
            // The turn is reversed when turning by turnRate would take the long way round. For
            // example, heading 10 and target 350 give diff 340, which is greater than 180, so the
            // sign flips.
            if ((diff = targetHeading - owner.heading) > 0 ? diff > 180
                    : diff > -180)
                turn = -turn;
            int previousHeading = owner.heading;
            int nextHeading = owner.heading + turn;
            // If this step would cross the target heading, it lands exactly on it. Otherwise the
            // heading is wrapped back into range.
            if ((turn > 0 && nextHeading >= targetHeading && previousHeading < targetHeading)
                    || (turn < 0 && nextHeading <= targetHeading && previousHeading > targetHeading))
                nextHeading = targetHeading;
            else if (nextHeading > 360)
                nextHeading -= 360;
            else if (nextHeading < 0)
                nextHeading += 360;
            owner.setPolar(owner.radius, nextHeading);
            break;

        case 5:
            // Progress accumulates stepAngle each tick, so totalTurns 2 with stepAngle 30 runs 24
            // steps before the saved speed is restored.
            if (angleProgress >= totalTurns * 360) {
                owner.setSpeed(originX, originY);
                done = 1;
                break;
            }
            angleProgress += stepAngle;
            int fromAngle;
            int toAngle;
            short fromSin = GameBase.sin(fromAngle = angle % 360);
            short toSin = GameBase.sin(toAngle = fromAngle + stepAngle);
            // Speed follows the change in sine between consecutive angles. For example, angle 0
            // with step 10 uses sin(10) minus sin(0), scaled by each factor.
            int delta = toSin - fromSin;
            int newX = owner.vx;
            // Only axes with a positive factor are driven; the other keeps its current speed.
            if (xFactor > 0)
                newX = xFactor * delta;
            int newY = owner.vy;
            if (yFactor > 0)
                newY = yFactor * delta;
            owner.setSpeed(newX, newY);
            // The stored angle is left unwrapped, and the modulo on the next step brings it back
            // into range.
            angle = toAngle;
            break;

        case 6:
            // A waitTicks of 1 or less ends on the first step.
            if (--waitTicks <= 0)
                done = 1;
            break;

        case 8:
            int dx = destX - owner.posX;
            int dy = destY - owner.posY;
            // Speed is pointed along the remaining fixed-point offset, then its radius is rescaled
            // below.
            owner.setSpeed(dx, dy);
            // Once the radius is small enough, the owner is stopped and placed exactly on the
            // destination.
            if (owner.radius <= 512) {
                owner.setPolar(0, owner.heading);
                owner.moveTo(destX, destY, false);
                done = 1;
                break;
            }
            int nextRadius;
            // The radius shrinks by the divisor and is capped at maxStep: radius 4000, divisor 2
            // and maxStep 1500 give 2000, which is cut to 1500.
            if ((nextRadius = owner.radius / divisor) > maxStep)
                nextRadius = maxStep;
            if (nextRadius != owner.radius)
                owner.setPolar(nextRadius, owner.heading);
            break;
        }
    }
}
