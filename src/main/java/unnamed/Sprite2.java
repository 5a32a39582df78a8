/*
 * Represents one game object: a player unit, a projectile, an explosion, a pickup, a prop or a
 * helper that follows the active unit, with the kind picked by the integer `type`. The
 * constructors and `setup` fill in per-type hit box, sprite size, anchor, sheet, mass and timers,
 * then place a `MotionSimulator` body whose coordinates carry 12 fractional bits (pixel x is
 * stored as `x << 12`). Each frame `update` runs the per-type state machine: it reads and writes
 * `state`, `flags` and timers, and calls `explode`, which carves terrain and spawns an explosion
 * sprite of the matching type. `draw` then paints the current frame, held weapon, labels or
 * countdown. The static screen and context references are shared by every instance and must be set
 * by a constructor or `setup` before `update` or `draw` runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
  /**
   * Shared by all sprites. The two constructors set these only once, guarded by `initialized`, but
   * `setup` overwrites them on every call.
   */
  private static GameScreen gameScreen;
  private static GameContext gameContext;
  /**
   * Only the first constructed sprite stores `gameScreen` and `gameContext`. Later constructors
   * leave the first pair in place.
   */
  private static byte initialized = 0;
  /**
   * Compared with the active index of the current player's team in `drawWeapon`. `setup` sets it
   * and `ownerIndex` to -1, so sprites built through `setup` never draw a weapon until something
   * assigns them.
   */
  public int unitIndex;
  public int ownerIndex;
  /**
   * Selects the branch in `setup`, `update` and `draw`. `reset` sets -99, which matches no case.
   * The labelled constructor uses 0, the player unit.
   */
  public int type;
  /**
   * Only set and stored here. Children of split bombs are forced to 2, which `update` uses to stop
   * them splitting or arming again.
   */
  public int collisionGroup;
  public int hitWidth;
  public int hitHeight;
  public int spriteWidth;
  public int spriteHeight;
  public String label;
  private int colorIndex;
  public int health;
  public int mass;
  /**
   * Holds position and velocity in 12-bit fixed point. `>> 12` gives whole pixels and `4096` means
   * 1.0, so a mass of 4096 is one unit.
   */
  public MotionSimulator body;
  public int teleportX;
  public int teleportY;
  /**
   * Drawing coordinates already offset by the camera. They are written outside this class and read
   * by `draw` to place the frame, labels and off-screen markers.
   */
  public int screenX;
  public int screenY;
  /**
   * Set per type but not read in the shown methods.
   */
  public int anchorX;
  public int anchorY;
  public int state;
  /**
   * Bit set read and written across the class. Bit 1 is the mirror flag that `draw` copies into
   * `flipped`. `setState` refuses changes while 1024 or 2048 is set, and `update` clears 32768 at
   * the start of every call.
   */
  public int flags;
  public SpriteSheet animation;
  /**
   * Recomputed from bit 1 of `flags` at the top of every `draw`, so setting it directly has no
   * lasting effect.
   */
  public byte flipped;
  public byte frame;
  /**
   * Last valid `animStep` for the current animation. Type 9 uses 5 (six frames) and type 33 uses 1
   * (two frames).
   */
  public byte frameLimit;
  /**
   * Counts animation steps within a state. `setState` zeroes it whenever the state actually
   * changes.
   */
  public byte animStep;
  /**
   * Its meaning depends on the type. For type 22 it counts bombs already dropped (at most five).
   * For type 12 it counts blink toggles and explodes on reaching 8. `reset` parks it at -99.
   */
  public byte spawnCount;
  public int bounce;
  /**
   * Spawn moment in milliseconds on the shifted clock `System.currentTimeMillis() -
   * GameContext.timeOffset`. Every elapsed-time test in `update` and `draw` subtracts it from that
   * same expression.
   */
  public long startTime;
  /**
   * Static, so every type-33 sprite shares one carve timer. State 0 zeroes it so that the first
   * carve happens on the first pass through state 1.
   */
  private static long lastDigTime = 0L;
  /**
   * Milliseconds after `startTime` at which the current timed step fires. Type 20 and type 32
   * rewrite it mid-flight to start a new phase.
   */
  public int duration;
  /**
   * Sums `gameScreen.lastTick` so frame-rate-independent steps fire once the total passes a
   * threshold (80 or 480). It is then zeroed, and the overshoot is dropped.
   */
  public int tick;
  /**
   * Separate accumulator that throttles `spawnEffect` to roughly one particle per 100 ms of
   * `lastTick`.
   */
  public int tickFire;
  /**
   * Grows with horizontal speed in `animateRoll`. Each time it passes 80, the frame advances by
   * one and the accumulator is zeroed.
   */
  public int rollAccum;
  public byte weaponFrame;
  /**
   * Set to `-health` just before the score hook is called on drowning, then cleared.
   */
  public int healthChange;
  /**
   * Negative value that `explode` copies onto the explosion sprite it creates. For example, a
   * type-15 bomb (-90) produces an explosion carrying -90.
   */
  public int blastDamage;
  public boolean active;
  /**
   * The four image fields are created only by the labelled constructor. `buildLabel` and the label
   * branch of `draw` therefore need a sprite built that way.
   */
  private Image labelImage;
  private Graphics labelGraphics;
  private Image healthImage;
  private Graphics healthGraphics;
  public int fuel;
  public byte free;
  public byte pooled;
  public byte poolIndex;

  /**
   * Builds a blank sprite. It allocates the body first and then calls `reset`, because `reset`
   * calls `body.reset` and would fail on a null body.
   */
  public Sprite2(GameScreen screen, GameContext context)
  {
    if(initialized < 1) {
      gameScreen = screen;
      gameContext = context;
      initialized = 1;
    }

    // Only set here, never read in the shown methods.
    this.free = (byte)1;
    this.pooled = (byte)1;
    this.body = new MotionSimulator(screen, context, 0, 0, 0);
    this.reset();
  }

  /**
   * Returns the sprite to a blank type -99 state and reuses the existing body. It does not touch
   * `label`, `colorIndex`, `animation`, `unitIndex`, `ownerIndex` or the three pool bytes, so
   * those keep their last values.
   */
  public final void reset() {
    this.type = -99;
    this.collisionGroup = 0;
    this.hitWidth = 0;
    this.hitHeight = 0;
    this.spriteWidth = 0;
    this.spriteHeight = 0;
    this.health = 0;
    this.mass = 0;
    this.body.reset(0, 0, 0);
    this.teleportX = 0;
    this.teleportY = 0;
    this.screenX = 0;
    this.screenY = 0;
    this.anchorX = 0;
    this.anchorY = 0;
    this.state = 0;
    this.flags = 0;
    this.flipped = (byte)0;
    this.frame = (byte)0;
    this.frameLimit = (byte)0;
    this.animStep = (byte)0;
    // -99 rather than 0, so a leftover count cannot satisfy the `spawnCount < 5` or `== 8` checks
    // by accident.
    this.spawnCount = (byte)-99;
    this.bounce = 0;
    this.startTime = 0L;
    this.duration = 0;
    this.tick = 0;
    this.tickFire = 0;
    this.rollAccum = 0;
    this.weaponFrame = (byte)0;
    this.healthChange = 0;
    this.blastDamage = 0;
    this.active = false;
    // Dropping the images means `buildLabel` cannot run on this sprite until it is rebuilt with
    // the labelled constructor.
    this.labelImage = null;
    this.labelGraphics = null;
    this.healthImage = null;
    this.healthGraphics = null;
    this.fuel = 0;
  }

  /**
   * Builds a player unit (type 0) with a name plate and health plate. Screen and context are
   * stored only if no earlier sprite stored them.
   */
  public Sprite2(GameScreen screen, GameContext context, String label, int colorIndex, int x, int y, int health, byte spawnCount)
  {
    if(initialized < 1) {
      gameScreen = screen;
      gameContext = context;
      initialized = 1;
    }

    this.type = 0;
    this.collisionGroup = 1;
    this.hitWidth = 10;
    this.hitHeight = 24;
    this.spriteWidth = 20;
    this.spriteHeight = 24;
    this.anchorX = 10;
    this.anchorY = 23;
    this.animation = GameContext.unitSheet;
    this.flags = 0;
    // 16384 is the bit `drawWeapon` requires before it paints anything, so without it the unit
    // never shows a held weapon.
    this.flags |= 32;
    this.flags |= 16384;
    this.state = 0;
    this.frame = (byte)0;
    this.rollAccum = 0;
    this.duration = 0;
    this.healthChange = 0;
    this.fuel = 0;
    this.mass = 4096;
    this.bounce = GameContext.defaultBounce;
    this.active = true;
    this.label = label;
    this.colorIndex = colorIndex;
    // Uses the same shifted clock as every later elapsed-time check.
    this.startTime = System.currentTimeMillis() - GameContext.timeOffset;
    // Converts pixel coordinates to 12-bit fixed point; for example, x = 100 becomes 409600.
    this.body = new MotionSimulator(screen, context, x << 12, y << 12, this.mass);
    // The width is text width plus 3. `buildLabel` draws its outer frame from 0 to `(w - 2) + 4`,
    // which is `w + 2`, the last column of the image. The height of 13 matches the frame's 0 to
    // 12.
    this.labelImage = Image.createImage(GameContext.smallFont.measureText(label) + 3, 13);
    this.labelGraphics = this.labelImage.getGraphics();
    // 18 by 11 pixels. `buildLabel` fills x from 1 to 17 and borders 0 to 17 by 0 to 10, exactly
    // covering the image.
    this.healthImage = Image.createImage(18, 11);
    this.healthGraphics = this.healthImage.getGraphics();
    this.health = health;
    this.spawnCount = spawnCount;
    // Must run last, because it reads `label`, `colorIndex` and `health`, and paints into the
    // images created above.
    this.buildLabel();
  }

  /**
   * The body is still null here, so `setup` allocates a new `MotionSimulator` instead of resetting
   * one.
   */
  public Sprite2(GameScreen screen, GameContext context, int type, int x, int y, int health, byte spawnCount)
  {
    this.setup(screen, context, type, x, y, health, spawnCount);
  }

  /**
   * Reconfigures this sprite in place for `type` at pixel (x, y). It restarts its clock, state,
   * frame and counters, then sets the per-type geometry. Fields a case does not assign keep their
   * previous values, notably `bounce`, `blastDamage`, `animation` (type 5 never sets it) and
   * `mass` (type 22 never sets it). Unlike the constructors it always overwrites the shared static
   * references.
   */
  public final void setup(GameScreen screen, GameContext context, int type, int x, int y, int health, byte spawnCount)
  {
    gameScreen = screen;
    gameContext = context;
    this.startTime = System.currentTimeMillis() - GameContext.timeOffset;
    this.duration = 0;
    // Both -1 means `drawWeapon` never matches this sprite unless a caller assigns real indices
    // afterwards.
    this.unitIndex = -1;
    this.ownerIndex = -1;
    this.type = type;
    this.flags = 0;
    this.state = 0;
    this.frame = (byte)0;
    this.rollAccum = 0;
    this.health = health;
    this.spawnCount = spawnCount;
    this.tickFire = 0;
    this.healthChange = 0;

    // Types with no case, such as 11 or 24 to 27, keep every size, sheet and flag value left from
    // before. Only the common fields above and the body position change.
    switch(this.type)
    {
    // Small projectile with no sheet. `draw` skips frame painting when `animation` is null, so
    // only its effects are visible.
    case 1:
      this.collisionGroup = 2;
      this.hitWidth = 2;
      this.hitHeight = 2;
      this.spriteWidth = 4;
      this.spriteHeight = 4;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = null;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.blastDamage = -25;
      break;
    // Types 2, 3 and 4 are the explosion sprites that `explode` creates with matching `kind`
    // values. Each fires the particle burst of the same number and takes the camera by becoming
    // the focus unit.
    case 2:
      this.collisionGroup = 5;
      this.hitWidth = 24;
      this.hitHeight = 24;
      this.spriteWidth = 48;
      this.spriteHeight = 48;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = null;
      this.anchorX = 15;
      this.anchorY = 28;
      this.mass = 4096;
      spawnParticles((byte)1, x, y);
      BattlePanel.focusUnit = this;
      BattlePanel.freeCamera = false;
      break;
    case 3:
      this.collisionGroup = 5;
      this.hitWidth = 50;
      this.hitHeight = 50;
      this.spriteWidth = 100;
      this.spriteHeight = 100;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = null;
      this.anchorX = 32;
      this.anchorY = 56;
      this.mass = 4096;
      spawnParticles((byte)2, x, y);
      BattlePanel.focusUnit = this;
      BattlePanel.freeCamera = false;
      break;
    case 4:
      this.collisionGroup = 5;
      this.hitWidth = 60;
      this.hitHeight = 60;
      this.spriteWidth = 120;
      this.spriteHeight = 120;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = null;
      this.anchorX = 32;
      this.anchorY = 56;
      this.mass = 4096;
      spawnParticles((byte)3, x, y);
      BattlePanel.focusUnit = this;
      BattlePanel.freeCamera = false;
      break;
    case 5:
      this.collisionGroup = 0;
      this.hitWidth = 16;
      this.hitHeight = 16;
      this.spriteWidth = 32;
      this.spriteHeight = 32;
      this.flags |= 32;
      this.flags |= 64;
      this.anchorX = 16;
      this.anchorY = 16;
      this.mass = 4096;

      // Rounds odd pixel coordinates up to even, matching `explode`, which halves coordinates for
      // its grid. A negative odd value gives remainder -1 in Java and is left unchanged.
      if(x % 2 == 1)
        ++x;

      if(y % 2 == 1)
        ++y;

      break;
    case 6:
      this.collisionGroup = 0;
      this.hitWidth = 9;
      this.hitHeight = 18;
      this.spriteWidth = 19;
      this.spriteHeight = 18;
      this.anchorX = 9;
      this.anchorY = 18;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = null;
      this.mass = 4096;
      break;
    case 7:
      this.collisionGroup = 0;
      this.hitWidth = 9;
      this.hitHeight = 13;
      this.spriteWidth = 19;
      this.spriteHeight = 13;
      this.anchorX = 9;
      this.anchorY = 13;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = null;
      this.mass = 4096;
      break;
    case 8:
      this.collisionGroup = 0;
      this.hitWidth = 8;
      this.hitHeight = 16;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = null;
      this.anchorX = 8;
      this.anchorY = 16;
      this.mass = 4096;
      break;
    case 9:
      this.collisionGroup = 0;
      this.hitWidth = 15;
      this.hitHeight = 31;
      this.spriteWidth = 31;
      this.spriteHeight = 31;
      this.anchorX = 15;
      this.anchorY = 31;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = GameContext.puffSheet;
      this.mass = 4096;
      break;
    case 10:
      this.collisionGroup = 0;
      this.hitWidth = 14;
      this.hitHeight = 14;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.anchorX = 14;
      this.anchorY = 14;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = GameContext.pickupSheet;
      this.mass = 4096;

      if(x % 2 == 1)
        ++x;

      if(y % 2 == 1)
        ++y;

      break;
    // Type 12 is the only type whose frame is kept within 0 to 7 by `update` and whose blink
    // toggles it by 8. Its 131072 bit turns on the countdown text in `draw` whenever `duration` is
    // non-zero.
    case 12:
      this.collisionGroup = 4;
      this.hitWidth = 13;
      this.hitHeight = 16;
      this.spriteWidth = 24;
      this.spriteHeight = 24;
      this.anchorX = 8;
      this.anchorY = 11;
      this.flags |= 32;
      this.animation = GameContext.rollerSheet;
      this.mass = 4096;
      this.bounce = GameContext.defaultBounce;
      this.flags |= 131072;
      this.blastDamage = -35;
      break;
    case 13:
      this.collisionGroup = 2;
      this.hitWidth = 8;
      this.hitHeight = 8;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.animation = GameContext.missileSheet;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.blastDamage = -45;
      break;
    // Timed bombs (types 14, 15, 16, 18, 19, 28, 30) set 131072 and a non-zero `duration`. `draw`
    // then shows their remaining whole seconds, and `update` acts once that much time has passed.
    case 14:
      this.collisionGroup = 6;
      this.hitWidth = 8;
      this.hitHeight = 8;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.flags |= 32;
      this.animation = GameContext.grenadeSheet;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.bounce = GameContext.grenadeBounce;
      this.duration = 3000;
      this.flags |= 131072;
      this.blastDamage = -45;
      break;
    case 15:
      this.collisionGroup = 6;
      this.hitWidth = 8;
      this.hitHeight = 8;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.flags |= 32;
      this.animation = GameContext.fuseBombSheet;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.bounce = GameContext.fuseBounce;
      this.duration = 3000;
      this.flags |= 131072;
      this.blastDamage = -90;
      break;
    case 16:
      this.collisionGroup = 6;
      this.hitWidth = 8;
      this.hitHeight = 8;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.flags |= 32;
      this.animation = GameContext.clusterBombSheet;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.bounce = GameContext.defaultBounce;
      this.duration = 3000;
      this.flags |= 131072;
      this.blastDamage = -15;
      break;
    case 17:
      this.collisionGroup = 2;
      this.hitWidth = 3;
      this.hitHeight = 3;
      this.spriteWidth = 6;
      this.spriteHeight = 6;
      this.flags |= 32;
      this.animation = GameContext.bombletSheet;
      this.anchorX = 3;
      this.anchorY = 3;
      this.mass = 4096;
      this.blastDamage = -15;
      break;
    // Type 18 starts in collision group 6. Its split children are forced to group 2 in `update`,
    // which stops them splitting again.
    case 18:
      this.collisionGroup = 6;
      this.hitWidth = 8;
      this.hitHeight = 8;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.flags |= 32;
      this.animation = GameContext.splitBombSheet;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.bounce = GameContext.splitBombBounce;
      this.duration = 5000;
      this.flags |= 131072;
      this.blastDamage = -60;
      break;
    case 19:
      this.collisionGroup = 4;
      this.hitWidth = 4;
      this.hitHeight = 4;
      this.spriteWidth = 9;
      this.spriteHeight = 9;
      this.anchorX = 4;
      this.anchorY = 9;
      this.flags |= 32;
      this.animation = GameContext.mineSheet;
      this.mass = 4096;
      this.duration = 5000;
      this.flags |= 131072;
      this.blastDamage = -70;
      break;
    case 20:
      this.collisionGroup = 2;
      this.hitWidth = 11;
      this.hitHeight = 11;
      this.spriteWidth = 22;
      this.spriteHeight = 22;
      this.anchorX = 11;
      this.anchorY = 11;
      this.flags |= 32;
      this.animation = GameContext.homingSheet;
      this.mass = 4096;
      // Only 500 ms: `update` uses this as the straight-flight phase before switching to the
      // steering phase with a new duration.
      this.duration = 500;
      this.blastDamage = -45;
      break;
    case 21:
      this.collisionGroup = 4;
      this.hitWidth = 10;
      this.hitHeight = 22;
      this.spriteWidth = 20;
      this.spriteHeight = 23;
      this.anchorX = 10;
      this.anchorY = 22;
      this.flags |= 32;
      this.animation = GameContext.barrelSheet;
      this.mass = 4096;
      this.blastDamage = -35;
      break;
    // No `mass` assignment. The body reset below receives whatever mass this object already held,
    // which is 0 for a freshly built sprite.
    case 22:
      this.collisionGroup = 0;
      this.hitWidth = 0;
      this.hitHeight = 20;
      this.spriteWidth = 1;
      this.spriteHeight = 1;
      this.anchorX = 8;
      this.anchorY = 20;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = GameContext.planeSheet;
      break;
    case 23:
      this.collisionGroup = 2;
      this.hitWidth = 6;
      this.hitHeight = 8;
      this.spriteWidth = 12;
      this.spriteHeight = 16;
      this.flags |= 32;
      this.animation = GameContext.airBombSheet;
      this.anchorX = 6;
      this.anchorY = 8;
      this.mass = 4096;
      this.blastDamage = -40;
      break;
    case 28:
      this.collisionGroup = 4;
      this.hitWidth = 5;
      this.hitHeight = 13;
      this.spriteWidth = 8;
      this.spriteHeight = 14;
      this.anchorX = 4;
      this.anchorY = 12;
      this.flags |= 32;
      this.animation = GameContext.timedClusterSheet;
      this.mass = 4096;
      this.duration = 5000;
      this.flags |= 131072;
      this.blastDamage = -70;
      break;
    case 29:
      this.collisionGroup = 2;
      this.hitWidth = 4;
      this.hitHeight = 4;
      this.spriteWidth = 8;
      this.spriteHeight = 8;
      this.flags |= 32;
      this.animation = GameContext.missileSheet;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.blastDamage = -30;
      break;
    case 30:
      this.collisionGroup = 6;
      this.hitWidth = 8;
      this.hitHeight = 8;
      this.spriteWidth = 16;
      this.spriteHeight = 16;
      this.flags |= 32;
      this.animation = GameContext.splitBombSheet;
      this.anchorX = 8;
      this.anchorY = 8;
      this.mass = 4096;
      this.bounce = GameContext.splitBombBounce;
      this.duration = 5000;
      this.flags |= 131072;
      this.blastDamage = -60;
      break;
    case 31:
      this.collisionGroup = 4;
      this.hitWidth = 11;
      this.hitHeight = 21;
      this.spriteWidth = 22;
      this.spriteHeight = 22;
      this.anchorX = 15;
      this.anchorY = 31;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = GameContext.targetSheet;
      this.mass = 4096;
      this.blastDamage = -35;
      break;
    case 32:
      this.collisionGroup = 0;
      this.hitWidth = 4;
      this.hitHeight = 4;
      this.spriteWidth = 8;
      this.spriteHeight = 8;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = GameContext.ropeSheet;
      // `update` waits this 1000 ms before deciding between attaching (state 1) and ending (state
      // 10).
      this.duration = 1000;
      this.anchorX = 4;
      this.anchorY = 4;
      this.mass = 4096;
      this.blastDamage = 0;
      break;
    case 33:
      this.collisionGroup = 0;
      this.hitWidth = 10;
      this.hitHeight = 24;
      this.spriteWidth = 20;
      this.spriteHeight = 24;
      this.anchorX = 30;
      this.anchorY = 24;
      this.flags |= 32;
      this.flags |= 64;
      this.animation = GameContext.jetpackSheet;
      this.duration = 5000;
      this.mass = 4096;
      this.blastDamage = 0;
      break;
    default:
      break;
    }

    // Reuses the existing body when there is one, so a recycled sprite keeps its `MotionSimulator`
    // object but gets a new position and mass.
    if(this.body == null)
      this.body = new MotionSimulator(screen, context, x << 12, y << 12, this.mass);
    else
      this.body.reset(x << 12, y << 12, this.mass);
  }

  /**
   * Paints the name plate and health plate into the offscreen images from the labelled
   * constructor. The name plate gets a black inner frame, a team-coloured fill, a team-coloured
   * outer frame and the text. The health plate is refilled black each call, so its old number is
   * erased. It needs `labelImage` and `healthImage` to be non-null.
   */
  public final void buildLabel() {
    // Two pixels narrower than the text, so the fill rectangle `textWidth + 1` wide starting at x
    // = 2 ends just inside the inner frame.
    int textWidth = GameContext.smallFont.measureText(this.label) - 2;
    this.labelGraphics.setColor(0);
    this.labelGraphics.drawRect(1, 1, textWidth + 2, 10);
    this.labelGraphics.setColor(GameContext.teamColors[this.colorIndex]);
    this.labelGraphics.fillRect(2, 2, textWidth + 1, 9);
    this.labelGraphics.drawRect(0, 0, textWidth + 4, 12);
    GameContext.smallFont.drawText(this.labelGraphics, this.label, 2, 2);
    // Reuses `textWidth` for the health digits; for example, "100" measured at 12 pixels starts at
    // 9 - 6 = 3 in the 18-pixel plate.
    textWidth = GameContext.smallFont.measureText("" + this.health);
    this.healthGraphics.setColor(0);
    this.healthGraphics.fillRect(1, 1, this.healthImage.getWidth() - 1, 9);
    this.healthGraphics.setColor(GameContext.teamColors[this.colorIndex]);
    // Centres a team-coloured backing strip under the digits, using halved widths.
    this.healthGraphics.fillRect((this.healthImage.getWidth() >> 1) - (textWidth >> 1), 2, textWidth, 7);
    GameContext.smallFont.drawText(this.healthGraphics, "" + this.health, (this.healthImage.getWidth() >> 1) - (textWidth >> 1), 2);
    this.healthGraphics.drawRect(0, 0, this.healthImage.getWidth() - 1, 10);
  }

  /**
   * Paints in this order: explosion flash, off-screen marker, body frame, held weapon, rope line,
   * then either the unit's plates or a timed sprite's countdown. `clipWidth` and `clipHeight`
   * restore the full clip after the frame is painted.
   */
  public final void draw(Graphics graphics, int clipWidth, int clipHeight) {
    this.flipped = (byte)(((this.flags & 1) == 1 ? 1 : 0));

    // Explosion sprites get their white flash under the frame, so the flash is drawn first.
    if(this.type == 2 || this.type == 3 || this.type == 4) {
      this.drawFlash(graphics);
    }

    // off-screen marker with the distance to the sprite
    if((this.flags & 128) == 128) {
      if(this.screenX > gameScreen.screenWidth) {
        graphics.setColor(16777215);
        // The right-edge text is the pixel x minus 768; for a sprite at x = 800 it reads "32". The
        // left-edge text is the negated x, so x = -40 reads "40".
        String text = "" + ((this.body.position.x >> 12) - 768);
        graphics.drawLine(gameScreen.screenWidth - 5, this.screenY, gameScreen.screenWidth, this.screenY);
        gameContext.drawText(graphics, gameScreen.screenWidth - 18, this.screenY - 6, text, 16777215, false);
      }

      if(this.screenX < 0) {
        graphics.setColor(16777215);
        graphics.drawLine(0, this.screenY, 5, this.screenY);
        String text = "" + -(this.body.position.x >> 12);
        gameContext.drawText(graphics, 5, this.screenY - 6, text, 16777215, false);
      }
    }

    if(this.animation != null) {
      // Without a native sprite object the sheet is painted by index. The mirrored pose is reached
      // by adding one row's worth of `columns` to `frame`, and that offset is written into the
      // field itself.
      if(this.flipped != 0 && this.animation.sprite == null) {
        this.frame += (byte)this.animation.columns;
      }

      if(this.animation.sprite != null) {
        this.animation.paintSprite(graphics, this.frame, this.screenX, this.screenY, this.flipped);
      } else {
        this.animation.paintFrame(graphics, this.frame, this.screenX, this.screenY);
      }

      // Player units show their held weapon only in states 0, 11, 12 and 13, and never while bit
      // 8192 is set.
      if(this.type == 0) {
        switch(this.state) {
        case 0:
        case 11:
        case 12:
        case 13:
          if((this.flags & 8192) != 8192)
            this.drawWeapon(graphics);
          break;
        default:
          break;
        }
      }

      // Restores the full clip before the rope line and labels, which must not be cut to the
      // frame's bounds.
      graphics.setClip(0, 0, clipWidth, clipHeight);
      // The type-32 sprite draws a line from its own point to the current player's active unit
      // while in states 0 to 2. Offsets +4 and +12/+16 place each end inside its sprite.
      if(this.type == 32) {
        switch(this.state) {
        case 0:
        case 1:
        case 2:
          graphics.setColor(11570979);
          graphics.drawLine(this.screenX + 4, this.screenY + 4, GameContext.teams[BattlePanel.currentPlayer].activeUnit.screenX + 12, GameContext.teams[BattlePanel.currentPlayer].activeUnit.screenY + 16);
          break;
        default:
          break;
        }
      }
    }

    // Plates are shown only for units not blocked by 1024 or 2048. Units with 8192 set or no sheet
    // get neither plates nor fuel text.
    if(this.type == 0 && (this.flags & 1024) != 1024 && (this.flags & 2048) != 2048) {
      if((this.flags & 8192) != 8192 && this.animation != null) {
        if((this.flags & 2097152) != 2097152) {
          // `labelMode` 0 shows both plates, 2 shows only the name plate and 1 shows only the
          // health plate. Any other value shows neither.
          if(GameContext.labelMode == 0 || GameContext.labelMode == 2) {
            // Centres on `screenX + 10`, the middle of the unit's 20-pixel sprite width. The name
            // plate is 26 pixels up and the health plate 11 pixels up.
            graphics.drawImage(this.labelImage, this.screenX + 10 - (this.labelImage.getWidth() >> 1), this.screenY - 26, 0);
          }

          if(GameContext.labelMode == 0 || GameContext.labelMode == 1) {
            graphics.drawImage(this.healthImage, this.screenX + 10 - (this.healthImage.getWidth() >> 1), this.screenY - 11, 0);
          }

          // Returning here keeps the fuel text below for units with bit 2097152 set.
          return;
        }

        gameContext.drawText(graphics, this.screenX - 5, this.screenY - 13, "" + this.fuel, 16777215, false);
      }
    } else {
      // countdown above timed sprites
      if(this.duration != 0 && this.animation != null && (this.flags & 131072) == 131072) {
        // Remaining whole seconds, truncated. With duration 3000 it shows 3 at launch, and after
        // 1200 ms (3001 - 1200) / 1000 = 1.
        String countdown = "" + (this.duration + 1 - (System.currentTimeMillis() - GameContext.timeOffset - this.startTime)) / 1000L;
        int textWidth = GameContext.smallFont.measureText(countdown);
        gameContext.drawText(graphics, this.screenX + (this.animation.frameWidth >> 1) - (textWidth >> 1) - 4, this.screenY - 13, countdown, 16777215, false);
        gameContext.drawText(graphics, this.screenX + (this.animation.frameWidth >> 1) - (textWidth >> 1) - 4, this.screenY - 13, countdown, 16777215, false);
      }
    }
  }

  /**
   * Paints the weapon held by the current player's active unit over its body. The team's `weapon`
   * id picks the sheet and the offsets, and the aim angle picks the frame. Any other sprite, or a
   * unit without bit 16384, draws nothing.
   */
  private void drawWeapon(Graphics graphics) {
    if((this.flags & 16384) != 16384) {
      return;
    }
    SpriteSheet weaponSheet = null;
    this.weaponFrame = 0;

    if(this.ownerIndex == BattlePanel.currentPlayer && this.unitIndex == GameContext.teams[BattlePanel.currentPlayer].activeIndex) {
      // pick the aim frame from the current angle
      if(BattlePanel.aimAngle >= -90)
        this.weaponFrame = 4;

      if(BattlePanel.aimAngle > -54)
        this.weaponFrame = 3;

      if(BattlePanel.aimAngle > -18)
        this.weaponFrame = 2;

      if(BattlePanel.aimAngle > 18)
        this.weaponFrame = 1;

      if(BattlePanel.aimAngle > 54) {
        this.weaponFrame = 0;
      }

      int dx = 0;
      int dy = 0;

      // `dx` and `dy` shift the weapon from the unit's screen position. Most held weapons move 4
      // pixels left when mirrored.
      switch(GameContext.teams[BattlePanel.currentPlayer].weapon) {
      case 2:
        this.weaponFrame = 0;
        weaponSheet = GameContext.launcherHeldSheet;

        if(this.flipped != 0) {
          dx = -4;
        }
        break;
      case 4:
        weaponSheet = GameContext.rifleHeldSheet;
        dy = 5;
        if(this.flipped != 0) {
          dx = -4;
        }
        break;
      case 7:
      case 8:
      case 9:
        weaponSheet = GameContext.gunHeldSheet;
        dy = 5;
        if(this.flipped != 0) {
          dx = -4;
        }
        break;
      case 14:
        dy = 8;
        weaponSheet = GameContext.grenadeSheet;
        if(this.flipped != 0)
        {
          dx = 3;
          // Throwables mirror by counting the frame back from `columns`. With 5 columns, aim frame
          // 1 becomes 4.
          this.weaponFrame = (byte)(weaponSheet.columns - this.weaponFrame);
        }
        break;
      case 15:
        dy = 8;
        weaponSheet = GameContext.clusterBombSheet;
        if(this.flipped != 0)
        {
          dx = 3;
          this.weaponFrame = (byte)(weaponSheet.columns - this.weaponFrame);
        }
        break;
      case 17:
      case 19:
        dy = 8;
        weaponSheet = GameContext.splitBombSheet;
        if(this.flipped != 0)
        {
          dx = 3;
          this.weaponFrame = (byte)(weaponSheet.columns - this.weaponFrame);
        }
        break;
      case 18:
        dy = 8;
        weaponSheet = GameContext.fuseBombSheet;
        if(this.flipped != 0)
        {
          dx = 5;
          this.weaponFrame = (byte)(weaponSheet.columns - this.weaponFrame);
        }
        break;
      case 26:
        weaponSheet = GameContext.shotgunHeldSheet;
        dy = 5;
        if(this.flipped != 0) {
          dx = -4;
        }
        break;
      case 38:
        dy = 8;
        dx = 4;
        weaponSheet = GameContext.timedClusterSheet;
        // These placed items ignore the aim angle and always use frame 0.
        this.weaponFrame = 0;
        if(this.flipped != 0) {
          dx = 8;
        }
        break;
      case 39:
        dy = 8;
        dx = 3;
        weaponSheet = GameContext.mineSheet;
        this.weaponFrame = 0;
        if(this.flipped != 0) {
          dx = 8;
        }
        break;
      case 40:
        weaponSheet = GameContext.rollerSheet;
        dy = 10;
        this.weaponFrame = 0;
        if(this.flipped != 0) {
          dx = 4;
        }
        break;
      case 44:
        weaponSheet = GameContext.toolHeldSheet;
        dy = 5;
        // The frame is reset to 0 only when facing right; the mirrored pose keeps the aim frame.
        if(this.flipped != 0)
          dx = -4;
        else
          this.weaponFrame = 0;
        break;
      default:
        break;
      }
      // Uses the sheet's own sprite object when it has one, passing the mirror flag, and otherwise
      // falls back to painting by index.
      if(weaponSheet != null)
        if(weaponSheet.sprite != null) {
          weaponSheet.paintSprite(graphics, this.weaponFrame, this.screenX + dx, this.screenY + dy, this.flipped);
        } else
          weaponSheet.paintFrame(graphics, this.weaponFrame, this.screenX + dx, this.screenY + dy);
    }
  }

  /**
   * Changes state only when the sprite is not parked in 99 and neither 1024 nor 2048 is set.
   * `animStep` restarts only on an actual change. Many branches of `update` write `state` directly
   * and bypass these guards.
   */
  public final void setState(int newState)
  {
    if(this.state == 99) {
      return;
    }
    if(((this.flags & 1024) != 1024) && ((this.flags & 2048) != 2048))
    {
      if(this.state != newState) {
        this.animStep = (byte)0;
        this.state = newState;
      }
    }
  }

  /**
   * Advances this sprite by one frame. It first handles sinking below `Arena.waterLevel`, then
   * dispatches by type. Most projectile branches set 32768 while active, and it is cleared at the
   * start of every call, so the bit reflects only this frame. Explosions use the `kind` type
   * sprites made by `explode`.
   */
  public final void update(SpriteWorld world)
  {
    int posX = this.body.position.x >> 12;
    int posY = this.body.position.y >> 12;
    this.flags &= -32769;

    // sank below the water line
    if(posY >= Arena.waterLevel && this.type != 11 && (this.flags & 2048) != 2048 && this.type != 5 && this.type != 10 && this.type != 24 && this.type != 25 && this.type != 26 && this.type != 27 && this.type != 34) {
      // The rope and the type-33 helper go to state 10 so they run their own cleanup. All other
      // types are flagged with 8, 32 and 64 and lose bit 4096.
      if(this.type != 32 && this.type != 33) {
        this.flags |= 8;
        this.flags |= 32;
        this.flags |= 64;
        this.flags &= -4097;
      } else {
        this.state = 10;
      }

      if(this.type == 0) {
        // The score hook receives the full remaining health as `healthChange` before both are
        // zeroed below.
        this.healthChange = -this.health;
        gameScreen.mainBattleScreen.applyScoreDamage(this, this.ownerIndex);
        this.setState(5);
      }

      this.healthChange = 0;
      this.health = 0;
      // Without a sheet, `draw` paints nothing for the sprite from now on.
      this.animation = null;

      if(GameContext.soundEnabled) {
        gameContext.soundManager.onEvent(13);
      }

      return;
    }

    switch(this.type) {
    case 0:
      world.updateState(this);
      return;
    case 1:
      world.updateShot(this);
      return;
    case 2:
    case 3:
    case 4:
      SpriteWorld.updateExplosion(this);
      return;
    case 6:
    case 7:
    case 8:
      world.updatePickup(this);
      return;
    case 9:
      switch(this.state) {
      case 0:
        // Puff animation: each step lasts just over 80 ms of accumulated `lastTick`.
        this.tick = (int)(this.tick + gameScreen.lastTick);
        if(this.tick > 80) {
          this.tick = 0;
          this.animStep++;
        }
        this.frameLimit = (byte)5;
        // On the sixth step `setState(1)` restarts `animStep` at 0, which keeps the `puffFrames`
        // lookup below within 0 to 5.
        if(this.animStep > this.frameLimit) {
          this.setState(1);
          this.flags |= 8;
          this.animation = null;
        }
        this.frame = GameContext.puffFrames[this.animStep];
        break;
      default:
        break;
      }
      return;
    // Type 12 rolls with speed through frames 0 to 7. Once bit 512 is set it toggles between the
    // two 8-frame halves every 480 ms, and explodes when `spawnCount` reaches 8. Starting from 0
    // that takes eight toggles, about four seconds.
    case 12:
      switch(this.state) {
      case 0:
        if(this.body.velocity.x == 0) {
          this.flags &= -32769;
        }
        else {
          this.flags |= 32768;
          // `animateRoll(0)` does not wrap, so wrapping to 0 to 7 is done here.
          animateRoll(0);

          if(this.frame > 7)
            this.frame = 0;

          if(this.frame < 0) {
            this.frame = 7;
          }
        }

        if((this.flags & 0x200) == 512) {
          this.flags |= 32768;
          this.tick = (int)(this.tick + gameScreen.lastTick);
          if(this.tick > 480) {
            this.tick = 0;

            if(this.frame > 7) {
              this.frame = (byte)(this.frame - 8);
            }
            else {
              this.frame = (byte)(this.frame + 8);
            }
            if(++this.spawnCount == 8) {
              this.setState(2);
            }
          }
        }
        return;
      // Explodes at size 3 and parks in state 6, which no case handles, so nothing further happens
      // here.
      case 2:
        this.flags |= 32768;
        this.flags |= 8;

        explode(this.body.position.x >> 12, this.body.position.y >> 12, (byte)3);
        this.setState(6);
        return;
      default:
        return;
      }
    case 13:
      switch(this.state) {
      case 0:
        this.flags |= 32768;
        // Bit 4 switches the missile to its explode state. Until then it turns its frame to match
        // its velocity and leaves a trail.
        if((this.flags & 0x4) == 4)
          this.state = 1;
        else {
          // Converts the heading into one of eight 45-degree directions, since 184320 is 45 in
          // 12-bit fixed point. An angle of 100 gives 2.
          setDirection(FixedMath.divide(computeAngle() << 12, 184320) >> 12);
          spawnEffect((byte)1);
        }
        break;
      case 1:
        this.flags |= 32768;
        this.flags |= 8;
        explode(this.body.position.x >> 12, this.body.position.y >> 12, (byte)3);

        // Blocks the free camera so the view stays on the blast. The next state then waits for
        // 2048 before its final state.
        BattlePanel.freeCameraBlocked = true;
        this.state = 2;
        break;
      case 2:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 3;
        }
        break;
      default:
        break;
      }
      return;
    case 14:
      switch(this.state) {
      case 0:
        this.animateRoll(1);
        // Fuse timing uses the shared clock and the 3000 ms set in `setup`.
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          this.state = 2;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 8;
        explode(posX, posY, (byte)3);

        BattlePanel.freeCameraBlocked = true;
        this.state = 3;
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 15:
      switch(this.state) {
      case 0:
        this.flags |= 32768;
        this.animateRoll(1);
        spawnEffect((byte)2);

        // When the fuse ends, state 2 stops all sounds and clears 131072, which hides the
        // countdown in `draw`. It then keeps rolling with a repeating sound for another 1800 ms
        // before a size-4 blast.
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          this.state = 2;
          gameContext.soundManager.stopAll();
          this.flags &= -131073;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.animateRoll(1);
        if(GameContext.soundEnabled) {
          gameContext.soundManager.playEvent(9);
        }
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= 1800 + this.duration) {
          this.flags |= 8;
          explode(posX, posY, (byte)4);

          BattlePanel.freeCameraBlocked = true;
          this.state = 3;
        }
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 16:
      switch(this.state) {
      case 0:
        this.animateRoll(1);
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          this.state = 2;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 8;
        if(posX % 2 == 1)
          ++posX;
        if(posY % 2 == 1)
          ++posY;
        explode(posX, posY, (byte)2);

        BattlePanel.freeCameraBlocked = true;
        // Spawns three type-17 bomblets 2 pixels right of the blast. `nextInt() % 100` ranges from
        // -99 to 99, so either branch can send a bomblet left or right. The vertical speed is
        // between -199 and -1 pixels before the shift to fixed point.
        for(int i = 0; i < 3; ++i) {
          Sprite2 bomblet = gameContext.createSprite(gameScreen, 17, posX + 2, posY, 1, (byte)0);
          if(gameContext.random.nextInt() % 2 == 0) {
            bomblet.body.velocity.x = (gameContext.random.nextInt() % 100 << 12);
          } else
            bomblet.body.velocity.x = (-gameContext.random.nextInt() % 50 << 12);
          bomblet.body.velocity.y = ((-100 - gameContext.random.nextInt() % 100) << 12);

          if(world != null) {
            world.addSprite(bomblet);
          }
        }
        this.state = 3;
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048)
          this.state = 4;
        break;
      default:
        break;
      }
      return;
    case 17:
      switch(this.state) {
      case 0:
        this.flags |= 32768;
        spawnEffect((byte)1);
        if((this.flags & 0x4) == 4) {
          this.state = 2;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 8;
        explode(posX, posY, (byte)2);

        BattlePanel.freeCameraBlocked = true;
        this.state = 3;
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 18:
      switch(this.state) {
      case 0:
        this.animateRoll(1);
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          this.state = 2;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 8;
        // Only group-6 parents split. The children are set to group 2 so this branch skips them
        // when their own timers run out.
        if(this.collisionGroup != 2) {
          for(int i = 0; i < 3; ++i) {
            Sprite2 child = gameContext.createSprite(gameScreen, 18, posX + 2, posY, 1, (byte)0);
            if(gameContext.random.nextInt() % 2 == 0) {
              child.body.velocity.x = (gameContext.random.nextInt() % 100 << 12);
            } else {
              child.body.velocity.x = (-gameContext.random.nextInt() % 50 << 12);
            }
            child.body.velocity.y = ((-200 - gameContext.random.nextInt() % 200) << 12);
            child.collisionGroup = 2;
            // Staggers the children's fuses at 3000, 3100 and 3200 ms so they explode one after
            // another.
            child.duration = (3000 + i * 100);

            if(world != null) {
              world.addSprite(child);
            }
          }
        }
        explode(posX, posY, (byte)3);
        BattlePanel.freeCameraBlocked = true;
        this.state = 3;
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 19:
      switch(this.state) {
      case 0:
        this.flags |= 32768;
        // Group-2 mines never arm by time. Others explode once `duration` passes, while frames 1
        // and 2 alternate every 80 ms.
        if((this.collisionGroup != 2) && (System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration)) {
          this.state = 2;
        }
        this.tick = (int)(this.tick + gameScreen.lastTick);
        if(this.tick > 80) {
          this.tick = 0;
          if (this.frame == 1)
            this.frame = 2;
          else
            this.frame = 1;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 8;
        explode(posX, posY, (byte)3);

        BattlePanel.freeCameraBlocked = true;
        this.state = 3;
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 20:
      switch(this.state) {
      case 0:
        // The straight-flight phase clears 64 and 262144 and loops through every frame of the
        // sheet. Hitting something (bit 4) goes to state 2.
        this.flags &= -65;
        this.flags |= 32768;
        this.flags &= -262145;
        if((this.flags & 0x4) == 4) {
          this.state = 2;
        } else {
          this.frame++;
          if(this.frame == this.animation.columns * this.animation.rows) {
            this.frame = 0;
          }
          if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration)
          {
            // After the 500 ms launch phase it switches to steering and extends `duration` to
            // 10000. `startTime` is not reset, so this is counted from launch.
            this.state = 2;
            this.duration = 10000;

            if(GameContext.soundEnabled) {
              gameContext.soundManager.onEvent(16);
            }
          }
        }
        break;
      case 1:
        this.flags |= 32768;
        this.flags |= 8;
        explode(posX, posY, (byte)3);
        BattlePanel.freeCameraBlocked = true;
        this.state = 3;
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 64;
        this.flags |= 262144;
        setDirection(FixedMath.divide(computeAngle() << 12, 184320) >> 12);

        // Past 7 seconds after launch the countdown bit is set, so `draw` shows the time left
        // before the steering phase ends.
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime > 7000L) {
          this.flags |= 131072;
        }

        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          // At 10 seconds it drops back to straight flight. `duration` becomes 1000000, so that
          // time check cannot send it back to steering. Bit 131072 is cleared, which hides the
          // countdown.
          this.state = 0;
          this.duration = 1000000;

          this.flags &= -131073;
        }

        spawnEffect((byte)1);

        // Contact during steering goes to state 1, which explodes at size 3 and then waits for
        // 2048 in state 3.
        if((this.flags & 0x4) == 4) {
          this.state = 1;
        }
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 21:
      switch(this.state) {
      case 0:
        // Bit 512 makes the prop explode on the next update at size 4.
        if((this.flags & 0x200) == 512)
          this.setState(1);
        break;
      case 1:
        this.flags |= 8;
        explode(posX, posY, (byte)4);

        this.setState(2);
        break;
      default:
        break;
      }
      return;
    case 22:
      switch(this.state) {
      case 0:
        this.flags |= 32768;

        if((this.flags & 0x4) == 4) {
          this.state = 1;
        }
        if(this.body.velocity.x > 0) {
          this.frame = 0;
          // Leaving past pixel 968 (3964928 in fixed point) removes the plane.
          if(this.body.position.x > 3964928)
          {
            this.flags |= 8;
            this.setState(2);
          }
          // release point so that the dropped bomb lands on the target
          int speed = 409600;
          // Computes where to release the bomb. `fallTime` is the square root input 2·h/g, with
          // 8192 being 2.0 and h the gap from the plane to `targetY`. `drift` is speed times the
          // fall time, and 100 pixels of lead is added. For example, a drift of 250 gives a
          // release point 350 pixels before `targetX`.
          int fallTime = FixedMath.divide(FixedMath.multiply(8192, (BattlePanel.targetY << 12) - this.body.position.y), SpriteWorld.gravity.y);
          int drift = FixedMath.multiply(speed, FixedMath.sqrt(fallTime));
          int dropDistance = (drift >> 12) + 100;
          int releaseX = BattlePanel.targetX - dropDistance;
          this.tick = (int)(this.tick + gameScreen.lastTick);
          // Releases at most five bombs, starting from the `spawnCount` passed at creation, one
          // per 80-ms step once past the release point. Each bomb starts at pixel y 10 with the
          // plane's horizontal speed.
          if((this.tick > 80) && (this.spawnCount < 5) && (this.body.position.x >> 12 > releaseX)) {
            this.tick = 0;
            Sprite2 bomb = gameContext.createSprite(gameScreen, 23, this.body.position.x >> 12, 10, 1, (byte)0);
            bomb.body.velocity.x = speed;

            // The third bomb, counted from 0, becomes the camera focus.
            if(this.spawnCount == 2) {
              BattlePanel.focusUnit = bomb;
            }
            gameScreen.mainBattleScreen.physics.addSprite(bomb);

            this.spawnCount++;
          }
        } else {
          // Flying left sets the mirror bit. Here the drift is negative, so subtracting 100 moves
          // the release point to the right of the target.
          this.flags |= 1;
          this.frame = 0;
          if(this.body.position.x < -819200) {
            this.flags |= 8;
            this.setState(2);
          }
          int speed = -409600;
          int fallTime = FixedMath.divide(FixedMath.multiply(8192, (BattlePanel.targetY << 12) - this.body.position.y), SpriteWorld.gravity.y);
          int drift = FixedMath.multiply(speed, FixedMath.sqrt(fallTime));
          int dropDistance = (drift >> 12) - 100;
          int releaseX = BattlePanel.targetX - dropDistance;
          this.tick = (int)(this.tick + gameScreen.lastTick);
          if((this.tick > 80) && (this.spawnCount < 5) && (this.body.position.x >> 12 < releaseX)) {
            this.tick = 0;
            Sprite2 bomb = new Sprite2(gameScreen, gameContext, 23, this.body.position.x >> 12, 10, 1, (byte)0);
            bomb.body.velocity.x = speed;

            if(this.spawnCount == 2) {
              BattlePanel.focusUnit = bomb;
            }
            gameScreen.mainBattleScreen.physics.addSprite(bomb);

            this.spawnCount++;
          }
        }
        break;
      case 1:
        this.flags |= 8;
        explode(posX, posY, (byte)4);
        BattlePanel.freeCameraBlocked = true;
        this.setState(2);
        break;
      default:
        break;
      }
      return;
    case 23:
      switch(this.state) {
      case 0:
        this.flags |= 32768;

        // Faces left when not moving right and trails smoke. Bit 4 sends it to the blast state.
        if(this.body.velocity.x <= 0) {
          this.flags |= 1;
        }
        this.frame = 0;
        spawnEffect((byte)1);
        if((this.flags & 0x4) == 4)
          this.state = 1;
        break;
      case 1:
        this.flags |= 32768;
        this.flags |= 8;

        if((GameContext.soundEnabled) && (!gameContext.soundManager.isEventPlaying(2))) {
          gameContext.soundManager.onEvent(2);
        }
        explode(posX, posY, (byte)2);
        BattlePanel.freeCameraBlocked = true;
        this.state = 2;
        break;
      case 2:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 3;
        }
        break;
      default:
        break;
      }
      return;
    case 28:
      switch(this.state) {
      case 0:
        this.flags |= 32768;
        // Group-2 sprites never arm here. Others wait for `duration`, then blast at size 4 and
        // release three bomblets like the type-16 branch.
        if((this.collisionGroup != 2) && (System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration)) {
          this.state = 2;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 8;

        if(posX % 2 == 1) {
          ++posX;
        }

        if(posY % 2 == 1) {
          ++posY;
        }
        explode(posX, posY, (byte)4);

        BattlePanel.freeCameraBlocked = true;
        for (int i = 0; i < 3; ++i) {
          Sprite2 bomblet = gameContext.createSprite(gameScreen, 17, posX + 2, posY, 1, (byte)0);
          if (gameContext.random.nextInt() % 2 == 0) {
            bomblet.body.velocity.x = (gameContext.random.nextInt() % 100 << 12);
          } else
            bomblet.body.velocity.x = (-gameContext.random.nextInt() % 50 << 12);
          bomblet.body.velocity.y = ((-100 - gameContext.random.nextInt() % 100) << 12);

          if (world != null) {
            world.addSprite(bomblet);
          }
        }
        this.state = 3;
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 29:
      switch(this.state) {
      case 0:
        this.flags |= 32768;
        if((this.flags & 0x4) == 4)
          this.state = 1;
        else
          setDirection(FixedMath.divide(computeAngle() << 12, 184320) >> 12);
        break;
      case 1:
        this.flags |= 32768;
        this.flags |= 8;
        explode(posX, posY, (byte)3);

        BattlePanel.freeCameraBlocked = true;
        for (int i = 0; i < 3; ++i) {
          Sprite2 bomblet = gameContext.createSprite(gameScreen, 17, posX + 2, posY, 1, (byte)0);
          // Unlike the random choice in types 16 and 28, the bomblets' horizontal branch follows
          // the parent's own direction of travel.
          if(this.body.velocity.x > 0) {
            bomblet.body.velocity.x = (gameContext.random.nextInt() % 100 << 12);
          }
          else {
            bomblet.body.velocity.x = (-gameContext.random.nextInt() % 50 << 12);
          }
          bomblet.body.velocity.y = ((-100 - gameContext.random.nextInt() % 100) << 12);

          if(world != null) {
            world.addSprite(bomblet);
          }
        }
        this.state = 2;
        break;
      case 2:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 3;
        }
        break;
      default:
        break;
      }
      return;
    case 30:
      switch(this.state) {
      case 0:
        this.animateRoll(1);
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          this.state = 2;
          // Type 30 behaves like type 18 with 5000-ms children. It also counts each fuse expiry in
          // `BattlePanel.actionCount`.
          BattlePanel.actionCount++;
        }
        break;
      case 2:
        this.flags |= 32768;
        this.flags |= 8;
        if(this.collisionGroup != 2) {
          for(int i = 0; i < 3; ++i) {
            Sprite2 child = gameContext.createSprite(gameScreen, 18, posX + 2, posY, 1, (byte)0);
            if(gameContext.random.nextInt() % 2 == 0) {
              child.body.velocity.x = (gameContext.random.nextInt() % 100 << 12);
            } else {
              child.body.velocity.x = (-gameContext.random.nextInt() % 50 << 12);
            }
            child.body.velocity.y = ((-200 - gameContext.random.nextInt() % 200) << 12);
            child.collisionGroup = 2;
            child.duration = (5000 + i * 100);

            if(world != null) {
              world.addSprite(child);
            }
          }
        }
        explode(posX, posY, (byte)3);
        BattlePanel.freeCameraBlocked = true;
        this.state = 3;
        break;
      case 3:
        this.flags |= 32768;

        if((this.flags & 2048) == 2048) {
          this.state = 4;
        }
        break;
      default:
        break;
      }
      return;
    case 31:
      switch(this.state) {
      case 0:
        if((this.flags & 0x200) == 512) {
          this.setState(1);
        }
        break;
      case 1:
        // Each destroyed target adds one. From the fifth onward a message is shown every time
        // another one falls.
        GameContext.targetsHit++;

        if(GameContext.targetsHit >= 5) {
          BattlePanel.showMessage(GameContext.texts[71], (byte)3);
        }

        this.flags |= 8;
        explode(posX, posY, (byte)4);

        BattlePanel.freeCameraBlocked = true;
        this.setState(2);
        break;
      default:
        break;
      }
      return;
    case 32:
      // States above 10 are finished and do nothing.
      if(this.state > 10) {
        return;
      }

      if(this.state < 10) {
        // The rope gives up (state 10) if the active unit's health no longer equals the health
        // this sprite was created with, if that unit has bit 8, or if the battle phase has left
        // 35.
        if((this.health != GameContext.teams[BattlePanel.currentPlayer].activeUnit.health) || ((GameContext.teams[BattlePanel.currentPlayer].activeUnit.flags & 0x8) == 8))
        {
          this.state = 10;
        }

        if(gameScreen.mainBattleScreen.phase != 35) {
          this.state = 10;
        }
      }

      switch(this.state) {
      case 0:
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          if((this.flags & 0x4) == 4)
            this.state = 1;
          else {
            this.state = 10;
          }
        }
        break;
      case 1:
        // Assigns the rope's velocity object itself, so the unit and the rope now share one
        // vector. The unit is then put in state 2 for 500 ms.
        GameContext.teams[BattlePanel.currentPlayer].activeUnit.body.velocity = this.body.velocity;
        BattlePanel.focusUnit = GameContext.teams[BattlePanel.currentPlayer].activeUnit;
        GameContext.teams[BattlePanel.currentPlayer].activeUnit.setState(2);
        this.startTime = System.currentTimeMillis() - GameContext.timeOffset;
        this.duration = 500;
        this.state = 2;
        break;
      case 2:
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration)
          this.state = 10;
        break;
      case 10:
        // Clears bit 16777216 on the active unit, removes this sprite with 8 and returns to phase
        // 8 only if phase 35 is still current. State 11 then stops all further updates.
        GameContext.teams[BattlePanel.currentPlayer].activeUnit.flags &= -16777217;
        this.flags |= 8;

        if(gameScreen.mainBattleScreen.phase == 35) {
          BattlePanel.focusUnit = GameContext.teams[BattlePanel.currentPlayer].activeUnit;
          gameScreen.mainBattleScreen.phase = 8;
        }

        this.state = 11;
        break;
      default:
        break;
      }
      return;
    case 33:
      if(this.state > 10) {
        return;
      }

      // The same abort rules as the rope apply, with phase 36. While running, the sprite cycles
      // two frames and snaps to the active unit, 6 pixels (24576) to the left when the unit is
      // mirrored.
      if(this.state < 10) {
        if((this.health != GameContext.teams[BattlePanel.currentPlayer].activeUnit.health) || ((GameContext.teams[BattlePanel.currentPlayer].activeUnit.flags & 0x8) == 8))
        {
          this.state = 10;
        }

        if(gameScreen.mainBattleScreen.phase != 36) {
          this.state = 10;
        }

        this.tick = (int)(this.tick + gameScreen.lastTick);

        if(this.tick > 80) {
          this.tick = 0;
          this.animStep++;
        }

        this.frameLimit = (byte)1;
        if(this.animStep > this.frameLimit) {
          this.animStep = (byte)0;
        }
        this.frame = this.animStep;

        // stay attached to the active unit
        if((GameContext.teams[BattlePanel.currentPlayer].activeUnit.flags & 1) == 1) {
          this.body.position.x = (GameContext.teams[BattlePanel.currentPlayer].activeUnit.body.position.x - 24576);
          this.flags |= 1;
        } else {
          this.body.position.x = GameContext.teams[BattlePanel.currentPlayer].activeUnit.body.position.x;
          this.flags &= -2;
        }

        this.body.position.y = GameContext.teams[BattlePanel.currentPlayer].activeUnit.body.position.y;
      }

      switch(this.state) {
      case 0:
        GameContext.teams[BattlePanel.currentPlayer].activeUnit.setState(1);
        this.state = 1;
        lastDigTime = 0L;
        break;
      case 1:
        // Carves terrain at most once every 2000 ms. It cuts 8 pixels ahead of the way the unit
        // faces and 10 pixels above the sprite's position.
        if(System.currentTimeMillis() - GameContext.timeOffset - lastDigTime >= 2000L) {
          lastDigTime = System.currentTimeMillis() - GameContext.timeOffset;
          if(GameContext.teams[BattlePanel.currentPlayer].activeUnit.flipped != 0) {
            gameContext.arena.carve((short)((this.body.position.x >> 12) - 8), (short)((this.body.position.y >> 12) - 10), (byte)1, 1);
          }
          else {
            gameContext.arena.carve((short)((this.body.position.x >> 12) + 8), (short)((this.body.position.y >> 12) - 10), (byte)1, 1);
          }
        }
        // After `duration` (5000 from `setup`) the unit is returned to state 0 with its velocity
        // zeroed.
        if(System.currentTimeMillis() - GameContext.timeOffset - this.startTime >= this.duration) {
          GameContext.teams[BattlePanel.currentPlayer].activeUnit.setState(0);
          GameContext.teams[BattlePanel.currentPlayer].activeUnit.body.velocity.x = 0;
          GameContext.teams[BattlePanel.currentPlayer].activeUnit.body.velocity.y = 0;
          this.state = 10;
        }
        break;
      case 10:
        this.flags |= 8;

        if(gameScreen.mainBattleScreen.phase == 36) {
          BattlePanel.focusUnit = GameContext.teams[BattlePanel.currentPlayer].activeUnit;
          gameScreen.mainBattleScreen.phase = 8;
        }

        this.state = 11;
        break;
      default:
        break;
      }
      return;
    case 34:
      switch(this.state) {
      case 0:
        // wrap around horizontally
        if(this.body.position.x < -4358144) {
          this.body.position.x = 7651328;
        }
        if(this.body.position.x > 7651328)
          this.body.position.x = -4358144;
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Picks a reference vector by the sign of the whole-pixel velocity and asks `Vec2.heading` for
   * the angle against it. Upward or level motion (y ≤ 0) is measured from (1, 0). Downward motion
   * is measured from (-1, 0) with 180 added. Arithmetic shift floors, so a raw x velocity of -100
   * counts as negative.
   */
  private int computeAngle() {
    int angle = 0;
    Vec2 reference;
    if((this.body.velocity.x >> 12 >= 0) && (this.body.velocity.y >> 12 <= 0)) {
      reference = new Vec2(4096, 0);
      angle = this.body.velocity.heading(reference);
    }

    if((this.body.velocity.x >> 12 < 0) && (this.body.velocity.y >> 12 <= 0)) {
      reference = new Vec2(4096, 0);
      angle = this.body.velocity.heading(reference);
    }

    if((this.body.velocity.x >> 12 < 0) && (this.body.velocity.y >> 12 > 0)) {
      reference = new Vec2(-4096, 0);
      angle = this.body.velocity.heading(reference) + 180;
    }

    if((this.body.velocity.x >> 12 >= 0) && (this.body.velocity.y >> 12 > 0)) {
      reference = new Vec2(-4096, 0);
      angle = this.body.velocity.heading(reference) + 180;
    }

    return angle;
  }

  /**
   * Sets the velocity from a speed and an angle in degrees via fixed-point cosine and sine. The
   * sine is negated, so a positive sine gives a negative y velocity.
   */
  public final void setHeading(int speed, int degrees) {
    int radians = FixedMath.multiply(degrees / 360 << 1, GameContext.PI);
    this.body.velocity.x = FixedMath.multiply(speed, FixedMath.cos(radians));
    this.body.velocity.y = FixedMath.multiply(speed, -FixedMath.sin(radians));
  }

  /**
   * Spawns the particle burst for explosion sizes 1 to 3, placed at fixed offsets from
   * `burstOffsetX` and `burstOffsetY`. Those tables need at least ten entries.
   */
  private static void spawnParticles(byte kind, int x, int y)
  {
    switch(kind) {
    case 1:
      for (int i = 0; i < 10; ++i) {
        // Ten kind-0 particles rising one pixel per step; sizes 2 and 3 use -2000 and -5000 as the
        // last argument instead.
        gameContext.particles.spawn((byte)0, x + GameContext.burstOffsetX[i], y + GameContext.burstOffsetY[i], 0, -1, 2000);
      }
      return;
    case 2:
      for (int i = 0; i < 10; ++i) {
        gameContext.random.nextInt();
        gameContext.particles.spawn((byte)0, x + GameContext.burstOffsetX[i], y + GameContext.burstOffsetY[i], 0, -1, -2000);
      }

      for (int i = 0; i < 4; ++i) {
        // Size 2 adds four kind-1 particles and size 3 adds eight. Each has a horizontal step
        // between -5 and 5 and an upward step of 5 plus -4 to 4, which is 1 to 9.
        int dx = gameContext.random.nextInt() % 6;
        int dy = 5 + gameContext.random.nextInt() % 5;
        if(dx % 1 == 0) dx = -dx;
        gameContext.particles.spawn((byte)1, x + GameContext.burstOffsetX[i], y + GameContext.burstOffsetY[i], dx, -dy, 0);
      }
      return;
    case 3:
      for (int i = 0; i < 10; ++i) {
        int rise = gameContext.random.nextInt() % 2;
        gameContext.particles.spawn((byte)0, x + GameContext.burstOffsetX[i], y + GameContext.burstOffsetY[i], 0, -rise - 1, -5000);
      }

      for (int i = 0; i < 8; ++i) {
        int dx = gameContext.random.nextInt() % 6;
        int dy = 5 + gameContext.random.nextInt() % 5;
        if(dx % 1 == 0) dx = -dx;
        gameContext.particles.spawn((byte)1, x + GameContext.burstOffsetX[i], y + GameContext.burstOffsetY[i], dx, -dy, 0);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws a white filled circle behind an explosion during its first three frames. The diameters
   * are 25, 50 and 85 for types 2, 3 and 4. Each circle is centred on the body's pixel position
   * minus the camera, for example 12 pixels each side for the 25-pixel one.
   */
  private void drawFlash(Graphics graphics)
  {
    if(this.frame < 3) {
      int left;
      int top;
      switch(this.type) {
      case 2:
        graphics.setColor(16777215);
        left = (this.body.position.x >> 12) - Arena.cameraX() - 12;
        top = (this.body.position.y >> 12) - Arena.cameraY() - 12;
        graphics.fillArc(left, top, 25, 25, 0, 360);
        break;
      case 3:
        graphics.setColor(16777215);
        left = (this.body.position.x >> 12) - Arena.cameraX() - 25;
        top = (this.body.position.y >> 12) - Arena.cameraY() - 25;
        graphics.fillArc(left, top, 50, 50, 0, 360);
        break;
      case 4:
        graphics.setColor(16777215);
        left = (this.body.position.x >> 12) - Arena.cameraX() - 42;
        top = (this.body.position.y >> 12) - Arena.cameraY() - 42;
        graphics.fillArc(left, top, 85, 85, 0, 360);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Emits one trail particle once more than 100 ms of `lastTick` has built up. It is placed at the
   * body position minus half a sheet frame, so it needs a non-null `animation`. Kind 1 spawns
   * particle 2 and kind 2 spawns particle 4.
   */
  public final void spawnEffect(byte kind) {
    this.tickFire = (int)(this.tickFire + gameScreen.lastTick);
    if(this.tickFire > 100) {
      this.tickFire = 0;
      int x = (this.body.position.x >> 12) - (this.animation.frameWidth >> 1);
      int y = (this.body.position.y >> 12) - (this.animation.frameHeight >> 1);
      switch(kind) {
      case 1:
        gameContext.particles.spawn((byte)2, x, y, 0, 0, 0);
        break;
      case 2:
        gameContext.particles.spawn((byte)4, x, y, 0, 0, 0);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Advances the frame in proportion to horizontal speed. The speed ratio is |vx| over 200 pixels,
   * which is 819200 in fixed point. At 100 pixels (ratio 0.5) and a time step of 20, `rollAccum`
   * gains 10 per call, so the frame steps on every ninth call.
   */
  private void animateRoll(int wrapFrames)
  {
    this.flags |= 32768;
    int speedRatio = FixedMath.divide(FixedMath.abs(this.body.velocity.x), 819200);

    this.rollAccum += (FixedMath.multiply(gameScreen.mainBattleScreen.timeStep << 12, speedRatio) >> 12);

    if(this.rollAccum > 80) {
      // Moving left steps the frame backwards, so the roll follows the direction of travel.
      if(this.body.velocity.x < 0)
        this.frame = (byte)(this.frame - 1);
      else {
        this.frame = (byte)(this.frame + 1);
      }
      this.rollAccum = 0;
    }
    // With `wrapFrames` 1 the frame wraps within the whole sheet (columns × rows). With 0 the
    // caller keeps it in range.
    if(wrapFrames == 1)
    {
      if(this.frame >= this.animation.columns * this.animation.rows) {
        this.frame = 0;
      }
      if(this.frame < 0)
        this.frame = (byte)(this.animation.columns * this.animation.rows - 1);
    }
  }

  /**
   * Rounds the point to even pixels and maps it onto the terrain grid. Each grid row covers 2
   * pixels, and each column covers 32 half-pixels. If the point is inside the grid it carves a
   * crater of size `kind - 1` and spawns a type-`kind` explosion sprite carrying this sprite's
   * `blastDamage`. It also sounds event 2 if that is not already playing and shakes the view.
   * Outside the grid nothing happens.
   */
  public final void explode(int x, int y, byte kind)
  {
    if(x % 2 == 1) {
      ++x;
    }
    if(y % 2 == 1)
      ++y;
    // Example: x = 131, y = 64 becomes x = 132, giving row 32, column 66 / 32 = 2 and an offset
    // within the column of 66 - 64 = 2.
    int row = y >> 1;
    int column = (x >> 1) / 32;
    if(Arena.isInGrid(column, row, (x >> 1) - 32 * column))
    {
      gameContext.arena.carve((short)x, (short)y, (byte)(kind - 1), 1);

      // Created 2 pixels to the right of the carved point.
      Sprite2 explosion = gameContext.createSprite(gameScreen, kind, x + 2, y, 1, (byte)0);
      explosion.blastDamage = this.blastDamage;

      if(gameScreen.mainBattleScreen.physics != null) {
        gameScreen.mainBattleScreen.physics.addSprite(explosion);
      }
      if((GameContext.soundEnabled) && (!gameContext.soundManager.isEventPlaying(2))) {
        gameContext.soundManager.onEvent(2);
      }
      BattlePanel.shake(200);
    }
  }

  /**
   * Maps a 45-degree direction index (0 to 7) from `computeAngle` to a frame and mirror bit.
   * Indices 0 to 2 and 6 to 7 face right, using frames 0, 1, 2, 4 and 3. Indices 3 to 5 set the
   * mirror bit with frames 1, 0 and 3. The bit is cleared first, so an index outside 0 to 7 leaves
   * the frame as is and unmirrored.
   */
  private void setDirection(int direction) {
    this.flags &= -2;
    switch(direction) {
    case 0:
      this.frame = 0;
      break;
    case 1:
      this.frame = 1;
      break;
    case 2:
      this.frame = 2;
      break;
    case 3:
      this.frame = 1;
      this.flags |= 1; break;
    case 4:
      this.frame = 0;
      this.flags |= 1; break;
    case 5:
      this.frame = 3;
      this.flags |= 1; break;
    case 6:
      this.frame = 4; break;
    case 7:
      this.frame = 3;
      break;
    default:
      break;
    }
  }
}
