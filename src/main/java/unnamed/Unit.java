/*
 * Models the game's objects as one class switched on an integer type: a labelled type 0 unit,
 * shots, blasts, debris, timed and impact explosives, a bomber that drops bomblets, and two
 * gadgets tied to the current player's unit. init sets each type's size, collision box, sprite,
 * flags and fuse, and places a Body in 12-bit fixed point, where 4096 is one pixel. update runs
 * once per frame with a Handler and drives each type's state machine, spawning child Units into
 * the Handler or the scene's unit list. draw renders the sprite, labels and countdowns at
 * posX/posY, which it compares against the screen width. The game and data references are static
 * and shared, so a Unit must be constructed before the static spawnBurst can run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Type codes seen in this class: 0 is the labelled unit built by the name constructor; 2, 3 and 4
 * are blasts of growing size that spawnChild creates from its type argument; 17 is the fragment
 * that several explosives throw; 23 is the bomblet released by type 22.
 */
public final class Unit
{
	/**
	 * The typed constructor sets this to -1. drawAttachment draws the held item only when it
	 * equals the current player's unitId and sourceIndex equals currentPlayer.
	 */
	public int	targetId;
	/**
	 * Passed to onUnitLost when a type 0 unit falls below Camera.bottom.
	 */
	public int	sourceIndex;

	public int	type;
	/**
	 * Besides tuning, speed 2 marks a spawned child. Types 18 and 30 skip their split when speed
	 * is 2, and types 19 and 28 with speed 2 never leave state 0 on their timer.
	 */
	public int	speed;

	public int	halfWidth;
	public int	width;
	public int	height;
	public int	fullHeight;

	/**
	 * Name painted into imgStr. colorIndex picks the GameData.teamColors entry for both label
	 * images.
	 */
	public String str;
	private int	colorIndex;

	/**
	 * Shown in the value label. When a type 0 unit falls out, the value is negated into offset for
	 * onUnitLost and then zeroed. Types 32 and 33 compare their own value with the current
	 * player's unit value to stay linked.
	 */
	public int value;

	/**
	 * 4096 is one unit of the fixed-point scale used for Body coordinates (pixel << 12) and is
	 * handed to the Body.
	 */
	public int		fixedScale;
	public Body		body;
	public int		counter;
	public int		alienFrameTick;
	public int		posX;
	public int		posY;
	public int		boxWidth;
	public int		boxHeight;
	public int		state;
	/**
	 * Bit set. Bit 1 mirrors the sprite; draw reads it into facing and setFrameMode sets it. Bit
	 * 32768 is cleared at the start of each update and set again by the active states. Bits 1024
	 * or 2048 make setState ignore changes.
	 */
	public int		flags;
	public SpriteFont	font;
	public byte		facing;
	/**
	 * frame is the sprite cell to draw. frameIndex and maxFrame step animations for types 9 and
	 * 33. level counts steps such as type 12 toggles or type 22 drops.
	 */
	public byte		frame;
	public byte		maxFrame;
	public byte		frameIndex;
	public byte		level;
	public int		speedLimit;
	/**
	 * Creation time minus GameData.pauseTime. Every fuse check compares now - pauseTime -
	 * startTime with timer, so paused time does not count toward elapsed time.
	 */
	public long		startTime;
	/**
	 * Shared by all instances: the time of the last crater made by a type 33 unit, reset to 0 when
	 * such a unit moves from state 0 to 1.
	 */
	private static long staticTick = 0;
	/**
	 * Fuse length in milliseconds for timed types. draw shows it as a countdown when bit 131072 is
	 * set.
	 */
	public int		timer;
	/**
	 * moveAccum and animTick gather game.frameTime to pace frame steps and particle emission.
	 * moveAccum2 paces walk.
	 */
	public int		moveAccum;
	public int		animTick;
	public int		moveAccum2;
	public byte		shade;
	public int		offset;
	public int		angleMin;
	public boolean	visible;
	/**
	 * Offscreen label images and their Graphics, created only by the name constructor. buildStr
	 * paints them and draw blits them.
	 */
	private Image imgStr;
	private Graphics grp;
	private Image imgVal;
	private Graphics grpv;
	public int cost;
	
	/**
	 * Static and shared by all Units. The name constructor sets them only while isInit is 0, but
	 * init overwrites them on every typed construction.
	 */
	private static GameScreen	game;
	private static GameData		data;
	private static byte			isInit	= 0;

	/**
	 * Builds a type 0 unit with a name label. targetId and sourceIndex are not set here and keep
	 * the default 0. buildStr runs last because it needs str, value and both images in place.
	 */
	public Unit(GameScreen gs, GameData ff, String name, int color, int x, int y, int v, byte lvl)
	{
		if (isInit < 1)
		{
			game = gs;
			data = ff;
			isInit = 1;
		}
		this.type		= 0;
		speed			= 1;
		halfWidth		= 10;
		width			= 24;
		height			= 20;
		fullHeight		= 24;
		boxWidth		= 10;
		boxHeight		= 23;
		font			= GameData.shipSprite;
		flags			= 0;
		// Bits 32 and 16384 start set. Without 16384, drawAttachment returns at once.
		flags			|= 32;
		flags			|= 16384;
		state			= 0;
		frame			= 0;
		moveAccum2		= 0;
		timer			= 0;
		offset			= 0;
		cost			= 0;
		fixedScale			= 4096;
		speedLimit		= GameData.defaultSpeedLimit;
		visible			= true;
		str = name;
		colorIndex = color;
    startTime = System.currentTimeMillis() - GameData.pauseTime;
    // Pixel coordinates shift left by 12 into fixed point; for example, x 100 becomes 409600.
    // imgStr is the name's width plus 3 wide and 13 high.
    body = new Body(gs, ff, x << 12, y << 12, fixedScale);
    imgStr = Image.createImage(GameData.smallFont.stringWidth(name)+3, 13);
    grp = imgStr.getGraphics();
    imgVal =   Image.createImage(18, 11);
    grpv = imgVal.getGraphics();
    value = v;
    level =  lvl;
		buildStr();
	}
	
	public Unit(GameScreen gs, GameData ff, int type, int x, int y, int v, byte lvl)
	{
		init(gs, ff, type, x, y, v, lvl);
	}

	/**
	 * Shared setup for typed units. It resets common fields, then the switch picks size, box,
	 * sprite, flags, angleMin and fuse per type; types without a case keep earlier field values.
	 * The body is placed last so that types 5 and 10, which round odd x and y up first, land on
	 * the adjusted point.
	 */
	private void init(GameScreen gs, GameData ff, int type, int x, int y, int value, byte lvl)
	{
		game			= gs;
		data			= ff;
		startTime		= System.currentTimeMillis() - GameData.pauseTime;
		timer			= 0;
		targetId		= -1;
		sourceIndex		= -1;
		this.type		= type;
		flags			= 0;
		state			= 0;
		frame			= 0;
		moveAccum2		= 0;
		this.value		= value;
		this.level		= lvl;
		animTick		= 0;
		offset			= 0;

		switch (this.type)
		{
			case 1:
				speed		= 2;
				halfWidth	= 2;
				width		= 2;
				height		= 4;
				fullHeight	= 4;
				flags		|= 32;
				flags		|= 64;
				font		= null;
				boxWidth	= 8;
				boxHeight	= 8;
				angleMin	=  -25 ;
				fixedScale	= 4096;
				break;

			case 2:
				speed		= 5;
				halfWidth	= 24;
				width		= 24;
				height		= 48;
				fullHeight	= 48;
				flags		|= 32;
				flags		|= 64;
				font		= null;
				boxWidth	= 15;
				boxHeight	= 28;
				fixedScale	= 4096;
				// Blast types 2, 3 and 4 spawn particle bursts 1, 2 and 3, take camera focus and
				// release any fixed focus.
				spawnBurst((byte) 1, x, y);
				GameplayScene.focus			= this;
				GameplayScene.focusFixed	= false;
				break;

			case 3:
				speed		= 5;
				halfWidth	= 50;
				width		= 50;
				height		= 100;
				fullHeight	= 100;
				flags		|= 32;
				flags		|= 64;
				font		= null;
				boxWidth	= 32;
				boxHeight	= 56;
				fixedScale	= 4096;
				spawnBurst((byte) 2, x, y);
				GameplayScene.focus			= this;
				GameplayScene.focusFixed	= false;
				break;

			case 4:
				speed		= 5;
				halfWidth	= 60;
				width		= 60;
				height		= 120;
				fullHeight	= 120;
				flags		|= 32;
				flags		|= 64;
				font		= null;
				boxWidth	= 32;
				boxHeight	= 56;
				fixedScale	= 4096;
				spawnBurst((byte) 3, x, y);
				GameplayScene.focus			= this;
				GameplayScene.focusFixed	= false;
				break;

			case 5:
				speed		= 0;
				halfWidth	= 16;
				width		= 16;
				height		= 32;
				fullHeight	= 32;
				flags		|= 32;
				flags		|= 64;
				boxWidth	= 16;
				boxHeight	= 16;
				fixedScale	= 4096;

				// Rounds up to even; for example, x 37 becomes 38. A negative odd value is left as
				// it is, since -37 % 2 is -1.
				if (x % 2 == 1) x++;
				if (y % 2 == 1) y++;
				break;

			case 6:
				speed		= 0;
				halfWidth	= 9;
				width		= 18;
				height		= 19;
				fullHeight	= 18;
				boxWidth	= 9;
				boxHeight	= 18;
				flags		|= 32;
				flags		|= 64;
				font		= null;
				fixedScale	= 4096;
				break;

			case 7:
				speed		= 0;
				halfWidth	= 9;
				width		= 13;
				height		= 19;
				fullHeight	= 13;
				boxWidth	= 9;
				boxHeight	= 13;
				flags		|= 32;
				flags		|= 64;
				font		= null;
				fixedScale	= 4096;
				break;

			case 8:
				speed		= 0;
				halfWidth	= 8;
				width		= 16;
				height		= 16;
				fullHeight	= 16;
				flags		|= 32;
				flags		|= 64;
				font		= null;
				boxWidth	= 8;
				boxHeight	= 16;
				fixedScale	= 4096;
				break;

			case 9:
				speed		= 0;
				halfWidth	= 15;
				width		= 31;
				height		= 31;
				fullHeight	= 31;
				boxWidth	= 15;
				boxHeight	= 31;
				flags		|= 32;
				flags		|= 64;
				font		= GameData.blastSprite;
				fixedScale	= 4096;
				break;

			case 10:
				speed		= 0;
				halfWidth	= 14;
				width		= 14;
				height		= 16;
				fullHeight	= 16;
				boxWidth	= 14;
				boxHeight	= 14;
				flags		|= 32;
				flags		|= 64;
				font		= GameData.mineSprite;
				fixedScale	= 4096;

				if (x % 2 == 1) x++;
				if (y % 2 == 1) y++;
				break;

			case 12:
				speed		= 4;
				halfWidth	= 13;
				width		= 16;
				height		= 24;
				fullHeight	= 24;
				boxWidth	= 8;
				boxHeight	= 11;
				flags		|= 32;
				font		= GameData.walkerSprite;
				fixedScale	= 4096;
				speedLimit		= GameData.defaultSpeedLimit;
				// Bit 131072 makes draw show the fuse countdown above the sprite.
				flags |= 131072;
				angleMin	=  - 35 ;
				break;

			case 13:
				speed		= 2;
				halfWidth	= 8;
				width		= 8;
				height		= 16;
				fullHeight	= 16;
				font		= GameData.shellSprite;
				boxWidth	= 8;
				boxHeight	= 8;
				fixedScale	= 4096;
				angleMin	=  -45 ;
				break;

			case 14:
				speed		= 6;
				halfWidth	= 8;
				width		= 8;
				height		= 16;
				fullHeight	= 16;
				flags		|= 32;
				font		= GameData.grenadeSprite;
				boxWidth	= 8;
				boxHeight	= 8;
				fixedScale	= 4096;
				speedLimit		= GameData.slowSpeedLimit;
				// A 3000 ms fuse, measured from startTime by update.
				this.timer		= 3000;
				flags |= 131072;
				angleMin	= -45 ;
				break;

			case 15:
				speed		= 6;
				halfWidth	= 8;
				width		= 8;
				height		= 16;
				fullHeight	= 16;
				flags		|= 32;
				font		= GameData.fireGrenadeSprite;
				boxWidth	= 8;
				boxHeight	= 8;
				fixedScale	= 4096;
				speedLimit		= GameData.fireSpeedLimit;
				this.timer		= 3000;
				flags |= 131072;
				angleMin	= -90 ;
				break;

			case 16:
				speed		= 6;
				halfWidth	= 8;
				width		= 8;
				height		= 16;
				fullHeight	= 16;
				flags		|= 32;
				font		= GameData.clusterSprite;
				boxWidth	= 8;
				boxHeight	= 8;
				fixedScale	= 4096;
				speedLimit		= GameData.defaultSpeedLimit;
				this.timer		= 3000;
				flags |= 131072;
				angleMin	= -15 ;
				break;

			case 17:
				speed		= 2;
				halfWidth	= 3;
				width		= 3;
				height		= 6;
				fullHeight	= 6;
				flags		|= 32;
				font		= GameData.fragmentSprite;
				boxWidth	= 3;
				boxHeight	= 3;
				fixedScale	= 4096;
				angleMin	=  -15 ;
				break;

			case 18:
				speed		= 6;
				halfWidth	= 8;
				width		= 8;
				height		= 16;
				fullHeight	= 16;
				flags		|= 32;
				font		= GameData.multiBombSprite;
				boxWidth	= 8;
				boxHeight	= 8;
				fixedScale	= 4096;
				speedLimit		= GameData.heavySpeedLimit;
				this.timer		= 5000;
				flags |= 131072;
				angleMin	= -60;
				break;

			case 19:
				speed		= 4;
				halfWidth	= 4;
				width		= 4;
				height		= 9;
				fullHeight	= 9;
				boxWidth	= 4;
				boxHeight	= 9;
				flags		|= 32;
				font		= GameData.hopperSprite;
				fixedScale	= 4096;
				this.timer		= 5000;
				flags |= 131072;
				angleMin	= -70;
				break;

			case 20:
				speed		= 2;
				halfWidth	= 11;
				width		= 11;
				height		= 22;
				fullHeight	= 22;
				boxWidth	= 11;
				boxHeight	= 11;
				flags		|= 32;
				font		= GameData.homingSprite;
				fixedScale	= 4096;
				this.timer		= 500;
				angleMin	=  -45 ;
				break;

			case 21:
				speed		= 4;
				halfWidth	= 10;
				width		= 22;
				height		= 20;
				fullHeight	= 23;
				boxWidth	= 10;
				boxHeight	= 22;
				flags		|= 32;
				font		= GameData.barrelSprite;
				fixedScale	= 4096;
				angleMin	=  -35 ;
				break;

			case 22:
				speed		= 0;
				halfWidth	= 0;
				width		= 20;
				height		= 1;
				fullHeight	= 1;
				boxWidth	= 8;
				boxHeight	= 20;
				flags		|= 32;
				flags		|= 64;
				font		= GameData.planeSprite;
				break;

			case 23:
				speed		= 2;
				halfWidth	= 6;
				width		= 8;
				height		= 12;
				fullHeight	= 16;
				flags		|= 32;
				font		= GameData.bombletSprite;
				boxWidth	= 6;
				boxHeight	= 8;
				fixedScale	= 4096;
				angleMin	=  -40 ;
				break;

			case 28:
				speed		= 4;
				halfWidth	= 5;
				width		= 13;
				height		= 8;
				fullHeight	= 14;
				boxWidth	= 4;
				boxHeight	= 12;
				flags		|= 32;
				font		= GameData.dynamiteSprite;
				fixedScale	= 4096;
				this.timer		= 5000;
				flags |= 131072;
				angleMin	= -70;
				break;

			case 29:
				speed		= 2;
				halfWidth	= 4;
				width		= 4;
				height		= 8;
				fullHeight	= 8;
				flags		|= 32;
				font		= GameData.shellSprite;
				boxWidth	= 8;
				boxHeight	= 8;
				fixedScale	= 4096;
				angleMin	=  -30 ;
				break;

			case 30:
				speed		= 6;
				halfWidth	= 8;
				width		= 8;
				height		= 16;
				fullHeight	= 16;
				flags		|= 32;
				font		= GameData.multiBombSprite;
				boxWidth	= 8;
				boxHeight	= 8;
				fixedScale	= 4096;
				speedLimit		= GameData.heavySpeedLimit;
				this.timer		= 5000;
				flags |= 131072;
				angleMin	= -60;
				break;

			case 31:
				speed		= 4;
				halfWidth	= 11;
				width		= 21;
				height		= 22;
				fullHeight	= 22;
				boxWidth	= 15;
				boxHeight	= 31;
				flags		|= 32;
				flags		|= 64;
				font		= GameData.targetSprite;
				fixedScale	= 4096;
				angleMin	=  -35 ;
				break;

			case 32:
				speed		= 0;
				halfWidth	= 4;
				width		= 4;
				height		= 8;
				fullHeight	= 8;
				flags		|= 32;
				flags		|= 64;
				font		= GameData.ropeSprite;
				timer		= 1000;
				boxWidth	= 4;
				boxHeight	= 4;
				fixedScale	= 4096;
				angleMin	= 0 ;
				break;

			case 33:
				speed		= 0;
				halfWidth	= 10;
				width		= 24;
				height		= 20;
				fullHeight	= 24;
				boxWidth	= 30;
				boxHeight	= 24;
				flags		|= 32;
				flags		|= 64;
				font		= GameData.jetpackSprite;
				timer		= 5000;
				fixedScale	= 4096;
				angleMin	= 0 ;
				break;
		}

		// A fresh object has no body yet, so one is created; reset reuses an existing body at the
		// new position.
		if (body == null)
		{
			body = new Body(gs, ff, x << 12, y << 12, fixedScale);
		}
		else
		{
			body.reset(x << 12, y << 12, fixedScale);
		}
	}

  /**
   * Paints both labels. The name box uses sl, the text width minus 2: a black outline, a
   * team-colour fill, a team-colour outer border, then the text at (2,2). The value box is 18 by
   * 11: a black fill, a team-colour strip as wide as the number and centred at 9 - sv/2, the
   * number on top, then a border. For example, an 8-pixel number starts at x 5. draw never
   * repaints, so this must run again whenever value changes.
   */
  public final void buildStr() {

            int sl = GameData.smallFont.stringWidth(str) - 2;
            grp.setColor(0);
            grp.drawRect(1, 1, sl + 2, 10);
            grp.setColor(GameData.teamColors[colorIndex]);
            grp.fillRect(2, 2, sl + 1, 9);
            grp.drawRect(0, 0, sl + 4, 12);
            GameData.smallFont.drawString(grp, str, 2, 2);
            int sv = GameData.smallFont.stringWidth(""+value);
            grpv.setColor(0);
            grpv.fillRect(1,1, imgVal.getWidth()-1, 9);
            grpv.setColor(GameData.teamColors[colorIndex]);
            grpv.fillRect((imgVal.getWidth()>>1)-(sv>>1), 2, sv, 7);
            GameData.smallFont.drawString(grpv, ""+value, (imgVal.getWidth()>>1)-(sv>>1), 2);
            grpv.drawRect(0, 0, imgVal.getWidth()-1, 10);

  }

	/**
	 * Draws at posX, posY. width and height restore the clip after the sprite. The order is: blast
	 * disc, off-screen markers, sprite, held item, then labels or the countdown on top.
	 */
	public final void draw(Graphics g, int width, int height)
	{
		// facing is derived from bit 1 on every draw, so setting bit 1 is enough to flip the
		// sprite.
		facing	= (byte) (((flags & 1) == 1) ? 1 : 0);

		if ((type == 2) || (type == 3) || (type == 4))
		{
			drawArc(g);
		}

		// With bit 128 set and the unit past either edge, a short tick and a number are drawn at
		// that edge. The right edge shows world x minus 768; the left shows -x, so x -40 shows 40.
		if ((flags & 128) == 128)
		{
			if (posX > game.screenWidth)
			{
				g.setColor(0xffffff);
				String temp = "" + ((body.position.x >> 12) - 768);
				g.drawLine(game.screenWidth - 5, posY, game.screenWidth, posY);
				data.drawText(g, game.screenWidth - 18, posY - 6, temp, 0xffffff, false);
			}

			if (posX < 0)
			{
				g.setColor(0xffffff);
				g.drawLine(0, posY, 5, posY);
				String temp = "" + (-(body.position.x >> 12));
				data.drawText(g, 5, posY - 6, temp, 0xffffff, false);
			}
		}

		if (font != null)
		{
			// Without a mirrored image, the flipped frames sit one row later in the same sheet, so
			// columns is added to the frame.
			if ((facing != 0) && (font.mirrored == null)) frame += font.columns;
			if (font.mirrored != null)
			{
				font.drawMirrored(g, frame, posX, posY, facing);
			}
			else
			{
				font.draw(g, frame, posX, posY);
			}

			if (type == 0)
			{
				// The held item is drawn only in states 0, 11, 12 and 13, and only while bit 8192
				// is clear.
				switch (state)
				{
					case 0:
					case 11:
					case 12:
					case 13:
						if ((flags & 8192) != 8192) drawAttachment(g);
						break;
				}
			}

			// Sprite drawing may narrow the clip, so it is reset to the full area before lines and
			// text are drawn.
			g.setClip(0, 0, width, height);

			if (type == 32)
			{
				switch (state)
				{
					case 0:
					case 1:
					case 2:
						g.setColor(0xb08f23);

						// Type 32 in states 0 to 2 draws a line from its own point (+4,+4) to the
						// current player's unit at (+12,+16).
						g.drawLine(posX + 4, posY + 4, GameData.players[GameplayScene.currentPlayer].unit.posX + 12, GameData.players[GameplayScene.currentPlayer].unit.posY + 16);
						break;
				}
			}
		}

		// Name and value labels apply only to type 0 units not blocked by bits 1024 or 2048. Every
		// other case falls through to the countdown branch.
		if ((type == 0) && ((flags & 1024) != 1024) && ((flags & 2048) != 2048))
		{
			if (((flags & 8192) == 8192) || (font == null)) return;

			// Bit 2097152 replaces the labels with the cost number.
			if ((flags & 2097152) == 2097152)
			{
				data.drawText(g, posX - 5, posY - 13, "" + cost, 0xffffff, false);
			}
			else
			{
        // labelMode 0 shows both labels, 1 only the value and 2 only the name. The name sits 26
        // pixels above posY and the value 11 above, both centred on posX + 10.
        if(GameData.labelMode == 0 || GameData.labelMode == 2)
          g.drawImage(imgStr, posX + 10 - (imgStr.getWidth()>>1), posY - 26, 0);
        if(GameData.labelMode == 0 || GameData.labelMode == 1)
          g.drawImage(imgVal, posX + 10 - (imgVal.getWidth()>>1), posY - 11, 0);

			}
		}
		else
		{
			// A countdown needs a non-zero timer, a sprite and bit 131072. The division truncates:
			// a timer of 3000 with 1200 ms elapsed gives 1801 / 1000 = 1.
			if ((timer == 0) || (font == null)) return;
			if ((flags & 131072) != 131072) return;

			// seconds left until the timer runs out
			String temp = "" + (((timer + 1) - (System.currentTimeMillis() - GameData.pauseTime - startTime)) / 1000);
			// The text is centred over the sprite frame (half frameWidth minus half the text
			// width), then moved 4 pixels left.
			int w = GameData.smallFont.stringWidth(temp);
			data.drawText(g, posX + (font.frameWidth >> 1) - (w >> 1) - 4, posY - 13, temp, 0xffffff, false);
			data.drawText(g, posX + (font.frameWidth >> 1) - (w >> 1) - 4, posY - 13, temp, 0xffffff, false);
		}
	}

	/**
	 * Draws the item that the current player's weapon selects, only on the unit that player
	 * controls, and only while bit 16384 is set.
	 */
	private void drawAttachment(Graphics g)
	{
		if ((flags & 16384) != 16384) return;

		// This local font hides the field, so the unit's own sprite is left alone.
		SpriteFont font	= null;
		shade			= 0;

		if ((sourceIndex == GameplayScene.currentPlayer) && (targetId == GameData.players[GameplayScene.currentPlayer].unitId))
		{
			// The aim angle picks the cell in 36-degree bands. aimAngle 30 passes the first four
			// tests and ends at 1, and aimAngle 60 gives 0. Angles from -90 to -54 give 4; below
			// -90 the value stays 0.
			if (GameplayScene.aimAngle >= -90)     shade = 4;
			if (GameplayScene.aimAngle >  -54)     shade = 3;
			if (GameplayScene.aimAngle >  -18)     shade = 2;
			if (GameplayScene.aimAngle >   18)     shade = 1;
			if (GameplayScene.aimAngle >   54)     shade = 0;

			int offsetX	= 0;
			int offsetY	= 0;

			// A weapon with no case here leaves font null, and nothing is drawn.
			switch (GameData.players[GameplayScene.currentPlayer].weapon)
			{
				case 2:
					shade = 0;
					font = GameData.launcherSprite;
					if (facing != 0) offsetX -= 4;
					break;

				case 4:
					font = GameData.laserSprite;
					offsetY += 5;
					if (facing != 0) offsetX -= 4;
					break;

				case 7:
				case 8:
				case 9:
					font = GameData.gunSprite;
					offsetY += 5;
					if (facing != 0) offsetX -= 4;
					break;

				case 14:
					offsetY += 8;
					font = GameData.grenadeSprite;
					if (facing != 0)
					{
						offsetX = 3;
						// When facing, the cell counts from the other end; for example, 5 columns
						// with shade 1 gives cell 4.
						shade = (byte) (font.columns - shade);
					}
					break;

        case 15:
         offsetY += 8;
          font = GameData.clusterSprite;
          if (facing != 0)
          {
            offsetX = 3;
            shade = (byte) (font.columns - shade);
          }
          break;

				case 18:
					offsetY += 8;
					font = GameData.fireGrenadeSprite;
					if (facing != 0)
					{
						offsetX = 5;
						shade = (byte) (font.columns - shade);
					}
					break;

				case 17:
				case 19:
					offsetY += 8;
					font = GameData.multiBombSprite;
					if (facing != 0)
					{
						offsetX = 3;
						shade = (byte) (font.columns - shade);
					}
					break;

				case 26:
					font = GameData.throwerSprite;
					offsetY += 5;
					if (facing != 0)
					{
						offsetX -= 4;
					}
					break;

				case 38:
					offsetY += 8;
					offsetX += 4;
					font = GameData.dynamiteSprite;
					shade = 0;
					if (facing != 0)
					{
						offsetX = 8;
					}
					break;

				case 39:
					offsetY += 8;
					offsetX += 3;
					font = GameData.hopperSprite;
					shade = 0;
					if (facing != 0)
					{
						offsetX = 8;
					}
					break;

				case 40:
					font = GameData.walkerSprite;
					offsetY += 10;
					shade = 0;
					if (facing != 0)
					{
						offsetX += 4;
					}
					break;

				case 44:
					font = GameData.torchSprite;
					offsetY += 5;
					if (facing != 0)
					{
						offsetX = -4;
					}
					else
					{
						shade = 0;
					}
					break;
			}

			if (font != null)
			{
				if (font.mirrored != null)
				{
					font.drawMirrored(g, shade, posX + offsetX, posY + offsetY, facing);
				}
				else
				{
					font.draw(g, shade, posX + offsetX, posY + offsetY);
				}
			}
		}
	}

	/**
	 * Changes state and restarts frameIndex only on a real change. State 99 is final, and bits
	 * 1024 or 2048 block every change. Many branches of update assign state directly, which skips
	 * these guards and keeps frameIndex.
	 */
	public final void setState(int state)
	{
		if (this.state == 99) return;
		if (((flags & 1024) == 1024) || ((flags & 2048) == 2048)) return;

		if (this.state != state)
		{
			frameIndex		= 0;
			this.state		= state;
		}
	}

	/**
	 * Runs once per frame. x and y are the body's pixel position before any branch moves it, and
	 * they are what children spawn from.
	 */
	public final void update(Handler cd)
	{
		int x = body.position.x >> 12;
		int y = body.position.y >> 12;

		// Bit 32768 is cleared here and set again by the branches that stay active, so a unit
		// whose branch does not set it ends the frame with it clear.
		flags &= 0xffff7fff;

		// Reaching Camera.bottom ends the unit for every type except those listed, and except
		// units that already carry bit 2048. Types 32 and 33 move to state 10 instead of taking
		// the flag changes.
		if ((y >= Camera.bottom) && (type != 11) && ((flags & 2048) != 2048)
				 && (type != 5) && (type != 10)
				 && (type != 24) && (type != 25)
				 && (type != 26) && (type != 27)
				 && (type != 34))
		{
			if ((type != 32) && (type != 33))
			{
				flags |= 8;
				flags |= 32;
				flags |= 64;
				flags &= 0xffffefff;
			}
			else
			{
				state = 10;
			}

			// For type 0, offset holds -value only during the onUnitLost call; it and value are
			// zeroed right after, and the null font stops drawing.
			if (type == 0)
			{
				offset = -value;
				game.scene.onUnitLost(this, sourceIndex);
				setState(5);
			}
			offset = 0;
			value = 0;
			font = null;
			if(GameData.soundOn) data.sound.play(13);
			return;
		}

		// Types 0, 1, 2 to 4 and 6 to 8 are moved by the Handler; the rest run inline below. The
		// branches that add children check cd for null first.
		switch (type)
		{
			case 0:				cd.updateShip(this); break;
			case 1:				cd.updateShot(this); break;
			case 2:
			case 3:
			case 4:
				Handler.updateBlast(this); break;
			case 6:
			case 7:
			case 8:
				cd.updateDebris(this); break;

			// Six animation steps of over 80 ms each map through blastFrames. Once frameIndex
			// passes 5, the unit gains bit 8, loses its sprite and moves to state 1.
			case 9:
				switch (state)
				{
					case 0:
						moveAccum += game.frameTime;

						if (moveAccum > 80)
						{
							moveAccum = 0;
							frameIndex++;
						}

						maxFrame	= 5;
						if (frameIndex > maxFrame)
						{
							setState(1);
							flags		|= 8;
							font = null;
						}

						frame = GameData.blastFrames[frameIndex];

						break;
				}
				break;

			// While moving, walk(0) steps frames and these lines wrap them into 0 to 7. With bit
			// 512 set, every 480 ms the frame jumps between the two 8-frame halves and level
			// rises; reaching 8 moves to state 2, which spawns a size-3 blast and parks in state
			// 6.
			case 12:
				switch (state)
				{
					case 0:
						if (body.velocity.x == 0)
						{
							flags &= 0xffff7fff;
						}
						else
						{
							flags |= 32768;
							walk(0);

							if (frame > 7) frame = 0;
							if (frame < 0) frame = 7;
						}

						if ((flags & 512) == 512)
						{
							flags |= 32768;
							moveAccum += game.frameTime;
							if (moveAccum > 480)
							{
								moveAccum = 0;
								frame		= (byte) ((frame > 7) ? frame - 8 : frame + 8);
								level++;

								if (level == 8)
								{
									setState(2);
								}
							}
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;
						spawnChild(body.position.x >> 12, body.position.y >> 12, (byte) 3);
						setState(6);
						break;
				}

				break;

			// Flies with a sprite oriented along its velocity and a particle trail until bit 4 is
			// set. It then explodes once and waits in state 2 for bit 2048 before moving to state
			// 3.
			case 13:
				switch (state)
				{
					case 0:
						flags |= 32768;
						if ((flags & 4) == 4)
						{
							state		= 1;
						}
						else
						{
							setFrameMode(FixedMath.div(getAngle() << 12, 45 << 12) >> 12);

							emit((byte) 1);
						}
						break;

					case 1:
						flags		|= 32768;
						flags		|= 8;
						spawnChild(body.position.x >> 12, body.position.y >> 12, (byte) 3);
						GameplayScene.exploded	= true;
						state			= 2;
						break;

					case 2:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 3;
						}

						break;
				}
				break;

			// A fuse: walk(1) animates until elapsed time reaches timer (3000 ms from init), then
			// a single size-3 blast follows.
			case 14:
				switch (state)
				{
					case 0:
						walk(1);
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state		= 2;
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;
						spawnChild(x, y, (byte) 3);
						GameplayScene.exploded	= true;
						state			= 3;
						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			// Two phases. Trail particles run until timer. Then, with the countdown bit cleared
			// and a looping sound, a further 1800 ms pass before a size-4 blast; a timer of 3000
			// explodes at 4800 ms elapsed.
			case 15:
				switch (state)
				{
					case 0:
						flags |= 32768;
						walk(1);
						emit((byte) 2);
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state = 2;
							data.sound.stop();
							flags &= 0xfffdffff;
						}

						break;

					case 2:
						flags		|= 32768;
						walk(1);
						if (GameData.soundOn) data.sound.playLoop(9);
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer + 1800)
						{
							flags |= 8;
							spawnChild(x, y, (byte) 4);
							GameplayScene.exploded	= true;
							state			= 3;
						}

						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			case 16:
				switch (state)
				{
					case 0:
						walk(1);
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state		= 2;
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;
						if (x % 2 == 1) x++;
						if (y % 2 == 1) y++;
						spawnChild(x, y, (byte) 2);
						GameplayScene.exploded	= true;

						// Throws three type 17 fragments from two pixels right of the rounded
						// point. nextInt() % n spans -(n-1) to n-1, so vx falls in -99..99 or
						// -49..49 and vy in -199..-1 pixels before the shift into fixed point.
						for (int a = 0; a < 3; a++)
						{
							Unit dot = new Unit(game, data, 17, x + 2, y, 1, (byte) 0);
							if (data.random.nextInt() % 2 == 0) dot.body.velocity.x = ((data.random.nextInt() % 100) << 12);
							else dot.body.velocity.x = -((data.random.nextInt() % 50) << 12);
							dot.body.velocity.y = (-(100 + (data.random.nextInt() % 100)) << 12);
							if (cd != null) cd.add(dot);
						}

						state			= 3;
						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			case 17:
				switch (state)
				{
					case 0:
						flags |= 32768;
						emit((byte) 1);

						if ((flags & 4) == 4)
						{
							state		= 2;
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;
						spawnChild(x, y, (byte) 2);
						GameplayScene.exploded	= true;
						state			= 3;
						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			case 18:
				switch (state)
				{
					case 0:
						walk(1);
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state		= 2;
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;

						// Only a unit whose speed is not 2 splits into three copies. The copies
						// get speed 2 and fuses of 3000, 3100 and 3200 ms, so they explode in turn
						// and never split again.
						if (speed != 2)
						{
							for (int a = 0; a < 3; a++)
							{
								Unit dot = new Unit(game, data, 18, x + 2, y, 1, (byte) 0);
								if (data.random.nextInt() % 2 == 0) dot.body.velocity.x = ((data.random.nextInt() % 100) << 12);
								else dot.body.velocity.x = -((data.random.nextInt() % 50) << 12);
								dot.body.velocity.y	= (-(200 + (data.random.nextInt() % 200)) << 12);
								dot.speed			= 2;
								dot.timer			= 3000 + (a * 100);
								if (cd != null) cd.add(dot);
							}
						}

						spawnChild(x, y, (byte) 3);
						GameplayScene.exploded		= true;
						state			= 3;
						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			// Timed only when speed is not 2. Meanwhile the frame toggles between 1 and 2 every 80
			// ms.
			case 19:
				switch (state)
				{
					case 0:
						flags		|= 32768;

						if ((speed != 2) && (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer))
						{
							state		= 2;
						}

						moveAccum += game.frameTime;
						if (moveAccum > 80)
						{
							moveAccum = 0;
							if (frame == 1) frame = 2;
							else frame = 1;
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;
						spawnChild(x, y, (byte) 3);
						GameplayScene.exploded	= true;
						state			= 3;
						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			// State 0 flies with cycling frames and bits 64 and 262144 cleared. It leaves on bit
			// 4, or when the 500 ms timer ends, entering state 2 with timer 10000. State 2 sets
			// those bits, orients along velocity and shows the countdown after 7000 ms. At 10000
			// ms it returns to state 0 with timer 1000000, far beyond any elapsed time. Bit 4 in
			// state 2 leads to state 1, the blast.
			case 20:
				switch (state)
				{
					case 0:
						flags &= 0xffffffbf;
						flags |= 32768;
						flags &= 0xfffbffff;
						if ((flags & 4) == 4)
						{
							state		= 2;
							break;
						}

						frame++;
						if (frame == font.columns * font.rows) frame = 0;

						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state		= 2;
							timer = 10000;
							if(GameData.soundOn) data.sound.play(16);
						}

						break;

					case 1:
						flags		|= 32768;
						flags		|= 8;
						spawnChild(x, y, (byte) 3);
						GameplayScene.exploded	= true;
						state			= 3;
						break;

					case 2:
						flags |= 32768;

						flags |= 64;
						flags |= 262144;

						setFrameMode(FixedMath.div(getAngle() << 12, 45 << 12) >> 12);

						if (System.currentTimeMillis() - GameData.pauseTime - startTime > 7000) flags |= 131072;
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state			= 0;
							timer = 1000000;
							flags &= 0xfffdffff;
						}
						emit((byte) 1);
						if ((flags & 4) == 4)
						{
							state = 1;
						}

						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state = 4;
						}
						break;
				}

				break;

			// Bit 512 arms it. The next frame spawns a size-4 blast and the unit settles in state
			// 2.
			case 21:
				switch (state)
				{
					case 0:
						if ((flags & 512) == 512)
						{
							setState(1);
						}

						break;

					case 1:
						flags		|= 8;
						spawnChild(x, y, (byte) 4);
						setState(2);
						break;
				}
				break;

			// Flies across the level. Passing x 968 going right, or -200 going left, sets bit 8
			// and state 2. Bit 4 leads to state 1, a size-4 blast.
			case 22:
				switch (state)
				{
					case 0:
						flags |= 32768;
						if ((flags & 4) == 4)
						{
							state		= 1;
						}

						if (body.velocity.x > 0)
						{
							frame = 0;
							if (body.position.x > 968 << 12)
							{
								flags		|= 8;
								setState(2);
							}

							int vx		= (100 << 12);
							// horizontal distance a dropped bomb covers while falling to the target height
							int dist	= (FixedMath.mul(vx, FixedMath.sqrt(FixedMath.div(FixedMath.mul(2 << 12, (GameplayScene.targetY << 12) - body.position.y), Handler.gravity.y))) >> 12) + 100;
							// With t = sqrt(2 * (targetY - y) / gravity.y) as the fall time, dist
							// = 100 * t + 100. If t is 2, dist is 300, so drops begin once x
							// passes targetX - 300.
							int newx	= GameplayScene.targetX - dist;

							moveAccum += game.frameTime;
							// Releases at most five type 23 bomblets, spaced more than 80 ms apart
							// by moveAccum, at y 10 with the plane's vx. The one released at level
							// 2 takes camera focus.
							if (moveAccum > 80)
							{
								if (level < 5)
								{
									if (body.position.x >> 12 > newx)
									{
										moveAccum = 0;

										Unit p = new Unit(game, data, 23, body.position.x >> 12, 10, 1, (byte) 0);
										p.body.velocity.x = vx;

										if (level == 2) GameplayScene.focus = p;

										game.scene.units.add(p);
										level++;
									}
								}
							}
						}
						else
						{
							flags |= 1;
							frame = 0;

							if (body.position.x < -(200 << 12))
							{
								flags		|= 8;
								setState(2);
							}

							// Mirror case: vx is negative, so dist is -(100 * t + 100) and newx is
							// targetX + 100 * t + 100. Bombs drop once x falls below that point.
							int vx		= -(100 << 12);
							int dist	= (FixedMath.mul(vx, FixedMath.sqrt(FixedMath.div(FixedMath.mul(2 << 12, (GameplayScene.targetY << 12) - body.position.y), Handler.gravity.y))) >> 12) - 100;
							int newx	= GameplayScene.targetX - dist;

							moveAccum += game.frameTime;
							if (moveAccum > 80)
							{
								if (level < 5)
								{
									if (body.position.x >> 12 < newx)
									{
										moveAccum = 0;

										Unit p = new Unit(game, data, 23, body.position.x >> 12, 10, 1, (byte) 0);
										p.body.velocity.x = vx;

										if (level == 2) GameplayScene.focus = p;

										game.scene.units.add(p);
										level++;
									}
								}
							}
						}

						break;

					case 1:
						flags		|= 8;
						spawnChild(x, y, (byte) 4);
						GameplayScene.exploded	= true;
						setState(2);
						break;
				}
				break;

			// Faces left unless moving right, and trails particles until bit 4. It then makes a
			// size-2 blast, playing the sound only if it is not already playing.
			case 23:
				switch (state)
				{
					case 0:
						flags |= 32768;
						if (body.velocity.x <= 0) flags |= 1;

						frame = 0;
						emit((byte) 1);
						if ((flags & 4) == 4)
						{
							state		= 1;
						}
						break;

					case 1:
						flags		|= 32768;
						flags		|= 8;

						if ((GameData.soundOn) && (!data.sound.isPlaying(2))) data.sound.play(2);

						spawnChild(x, y, (byte) 2);
						GameplayScene.exploded	= true;

						state			= 2;
						break;

					case 2:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 3;
						}

						break;
				}
				break;

			// Timed unless speed is 2. On expiry it spawns a size-4 blast and three fragments at
			// the rounded point, with the same ranges as type 16.
			case 28:
				switch (state)
				{
					case 0:
						flags		|= 32768;

						if ((speed != 2) && ((System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)))
						{
							state = 2;
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;

						if (x % 2 == 1) x++;
						if (y % 2 == 1) y++;
						spawnChild(x, y, (byte) 4);
						GameplayScene.exploded	= true;

						int count		= 3;
						for (int a = 0; a < count; a++)
						{
							Unit dot = new Unit(game, data, 17, x + 2, y, 1, (byte) 0);
							if (data.random.nextInt() % 2 == 0) dot.body.velocity.x = ((data.random.nextInt() % 100) << 12);
							else dot.body.velocity.x = -((data.random.nextInt() % 50) << 12);
							dot.body.velocity.y = (-(100 + (data.random.nextInt() % 100)) << 12);
							if (cd != null) cd.add(dot);
						}

						state			= 3;
						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			// Like type 13, but on impact it also throws fragments.
			case 29:
				switch (state)
				{
					case 0:
						flags |= 32768;
						if ((flags & 4) == 4)
						{
							state		= 1;
						}
						else
						{
							setFrameMode(FixedMath.div(getAngle() << 12, 45 << 12) >> 12);
						}

						break;

					case 1:
						flags		|= 32768;
						flags		|= 8;

						spawnChild(x, y, (byte) 3);
						GameplayScene.exploded	= true;

						// The fragment vx range follows this unit's direction of travel: nextInt()
						// % 100 when moving right, and the negated % 50 otherwise.
						int count = 3;
						for (int a = 0; a < count; a++)
						{
							Unit dot = new Unit(game, data, 17, x + 2, y, 1, (byte) 0);
							if (body.velocity.x > 0) dot.body.velocity.x = ((data.random.nextInt() % 100) << 12);
							else dot.body.velocity.x = -((data.random.nextInt() % 50) << 12);
							dot.body.velocity.y = (-(100 + (data.random.nextInt() % 100)) << 12);
							if (cd != null) cd.add(dot);
						}

						state			= 2;
						break;

					case 2:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 3;
						}

						break;
				}
				break;

			// The same split as type 18, with copies of type 30 and fuses of 5000 to 5200 ms.
			// Every expiry in state 0, children included, adds one to blastCount.
			case 30:
				switch (state)
				{
					case 0:
						walk(1);
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state			= 2;
							GameplayScene.blastCount++;
						}

						break;

					case 2:
						flags		|= 32768;
						flags		|= 8;

						if (speed != 2)
						{
							int count		= 3;
							for (int a = 0; a < count; a++)
							{
								Unit dot = new Unit(game, data, 30, x + 2, y, 1, (byte) 0);
								if (data.random.nextInt() % 2 == 0) dot.body.velocity.x = ((data.random.nextInt() % 100) << 12);
								else dot.body.velocity.x = -((data.random.nextInt() % 50) << 12);
								dot.body.velocity.y = (-(200 + (data.random.nextInt() % 200)) << 12);
								dot.speed			= 2;
								dot.timer			= 5000 + (a * 100);
								if (cd != null) cd.add(dot);
							}
						}

						spawnChild(x, y, (byte) 3);
						GameplayScene.exploded		= true;
						state			= 3;
						break;

					case 3:
						flags |= 32768;
						if ((flags & 2048) == 2048)
						{
							state		= 4;
						}

						break;
				}
				break;

			// Bit 512 arms it. On the next frame targetCount rises, and text 71 is shown once five
			// or more have gone; then comes a size-4 blast.
			case 31:
				switch (state)
				{
					case 0:
						if ((flags & 512) == 512)
						{
							setState(1);
						}

						break;

					case 1:
						GameData.targetCount++;
						if (GameData.targetCount >= 5)
						{
							GameplayScene.showMessage(GameData.texts[71], (byte) 3);
						}

						flags		|= 8;
						spawnChild(x, y, (byte) 4);
						GameplayScene.exploded	= true;
						setState(2);
						break;
				}
				break;

			// States above 10 are finished. Below 10, the link breaks to state 10 if the current
			// player's unit has a different value, carries bit 8, or the scene mode is not 35.
			// When timer expires, bit 4 leads to state 1; otherwise the link breaks to state 10.
			case 32:

				if (state > 10) break;

				if (state < 10)
				{
					if ((value != GameData.players[GameplayScene.currentPlayer].unit.value) || ((GameData.players[GameplayScene.currentPlayer].unit.flags & 8) == 8))
					{
						state = 10;
					}

					if (game.scene.mode != 35) state = 10;
				}

				switch (state)
				{
					case 0:
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							if ((flags & 4) == 4)
							{
								state		= 1;
							}
							else
							{
								state		= 10;
							}
						}

						break;

					case 1:
						// This assigns the same velocity object, so the player's unit and this one
						// now share one velocity. The player's unit goes to state 2 and a 500 ms
						// hold begins.
						GameData.players[GameplayScene.currentPlayer].unit.body.velocity = body.velocity;
						GameplayScene.focus				= GameData.players[GameplayScene.currentPlayer].unit;
						GameData.players[GameplayScene.currentPlayer].unit.setState(2);
						startTime					= System.currentTimeMillis() - GameData.pauseTime;
						timer						= 500;
						state						= 2;
						break;

					case 2:
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							state		= 10;
						}

						break;

					// Cleanup: clears bit 0x01000000 on the player's unit and marks this unit with
					// bit 8. If the mode is still 35, it hands focus back and sets mode 8. State
					// 11 makes later frames do nothing.
					case 10:
						GameData.players[GameplayScene.currentPlayer].unit.flags &= 0xfeffffff;

						flags |= 8;

						if (game.scene.mode == 35)
						{
							GameplayScene.focus				= GameData.players[GameplayScene.currentPlayer].unit;
							game.scene.mode				= 8;
						}

						state			= 11;
						break;

				}
				break;

			// While active, it follows the player's unit each frame, 6 pixels behind when that
			// unit is mirrored, and toggles frame 0 and 1 every 80 ms. The link checks of type 32
			// apply, with mode 36.
			case 33:

				if (state > 10) break;

				if (state < 10)
				{
					if ((value != GameData.players[GameplayScene.currentPlayer].unit.value) || ((GameData.players[GameplayScene.currentPlayer].unit.flags & 8) == 8))
					{
						state = 10;
					}

					if (game.scene.mode != 36) state = 10;

					moveAccum += game.frameTime;
					if (moveAccum > 80)
					{
						moveAccum = 0;
						frameIndex++;
					}

					maxFrame = 1;
					if (frameIndex > maxFrame) frameIndex = 0;
					frame = frameIndex;

					// stay attached to the player's unit, behind it
					if ((GameData.players[GameplayScene.currentPlayer].unit.flags & 1) == 1)
					{
						body.position.x = GameData.players[GameplayScene.currentPlayer].unit.body.position.x - (6 << 12);
						flags |= 1;
					}
					else
					{
						body.position.x = GameData.players[GameplayScene.currentPlayer].unit.body.position.x;
						flags &= 0xfffffffe;
					}
					body.position.y = GameData.players[GameplayScene.currentPlayer].unit.body.position.y;
				}

				switch (state)
				{
					case 0:
						GameData.players[GameplayScene.currentPlayer].unit.setState(1);
						state = 1;
						staticTick = 0;
						break;

					case 1:
						// staticTick is 0 on entry, so the first crater comes at once and then one
						// every 2000 ms of unpaused time. Each is placed 10 pixels up and 8 pixels
						// to one side: -8 when the player's unit is facing, +8 otherwise.
						if (System.currentTimeMillis() - GameData.pauseTime - staticTick >= 2000)
						{
							staticTick = System.currentTimeMillis() - GameData.pauseTime;
							if (GameData.players[GameplayScene.currentPlayer].unit.facing != 0)
							{
								data.craters.add((short) ((body.position.x >> 12) - 8), (short) ((body.position.y >> 12) - 10), (byte) 1, 1);
							}
							else
							{
								data.craters.add((short) ((body.position.x >> 12) + 8), (short) ((body.position.y >> 12) - 10), (byte) 1, 1);
							}
						}

						// When timer expires (5000 ms from init), the player's unit goes back to
						// state 0 and is stopped.
						if (System.currentTimeMillis() - GameData.pauseTime - startTime >= timer)
						{
							GameData.players[GameplayScene.currentPlayer].unit.setState(0);
							GameData.players[GameplayScene.currentPlayer].unit.body.velocity.x = 0;
							GameData.players[GameplayScene.currentPlayer].unit.body.velocity.y = 0;
							state = 10;
						}

						break;

					case 10:
						flags |= 8;

						if (game.scene.mode == 36)
						{
							GameplayScene.focus				= GameData.players[GameplayScene.currentPlayer].unit;
							game.scene.mode				= 8;
						}

						state			= 11;
						break;
				}
				break;

			// Wraps x around: past -1064 it jumps to 1868, and past 1868 it jumps to -1064.
			case 34:
				switch (state)
				{
					case 0:
						// wrap around horizontally
						if (body.position.x < -(1064 << 12)) body.position.x = 1868 << 12;
						if (body.position.x > 1868 << 12) body.position.x = -(1064 << 12);
						break;
				}
				break;
		}
	}

	/**
	 * Returns the velocity direction in degrees. Upward or level motion (y >> 12 <= 0) is measured
	 * from +x; downward motion is measured from -x plus 180. The sign tests use components shifted
	 * right by 12, so a speed below one pixel counts as zero.
	 */
	private int getAngle()
	{
		int angle = 0;

		Point a = new Point();
		Point b = null;

		if ((body.velocity.x >> 12 >= 0) && (body.velocity.y >> 12 <= 0))
		{
			a = new Point(4096, 0);
			angle = body.velocity.calcAngle(a);
		}

		if ((body.velocity.x >> 12 < 0) && (body.velocity.y >> 12 <= 0))
		{
			a = new Point(4096, 0);
			angle = body.velocity.calcAngle(a);
		}

		if ((body.velocity.x >> 12 < 0) && (body.velocity.y >> 12 > 0))
		{
			a = new Point(-4096, 0);
			angle = body.velocity.calcAngle(a) + 180;
		}

		if ((body.velocity.x >> 12 >= 0) && (body.velocity.y >> 12 > 0))
		{
			a = new Point(-4096, 0);
			angle = body.velocity.calcAngle(a) + 180;
		}

		return angle;
	}

	/**
	 * s is a fixed-point speed. a is divided by 360, doubled, and scaled by GameData.angleScale
	 * into the index for cos and sin. The y component uses -sin because screen y grows downward.
	 */
	public final void setVelocityFromAngle(int s, int a)
	{
		int index = FixedMath.mul((a / 360) << 1, GameData.angleScale);
		body.velocity.x = FixedMath.mul(s, FixedMath.cos(index));
		body.velocity.y = FixedMath.mul(s, -FixedMath.sin(index));
	}

	/**
	 * Static, so it relies on the shared data set by init before the switch. Each kind places ten
	 * kind-0 particles at the burst offset tables, which must hold at least ten entries. Kinds 2
	 * and 3 add four or eight kind-1 particles with a random vx and an upward vy of 5 + nextInt()
	 * % 5, which is 1 to 9.
	 */
	private static void spawnBurst(byte type, int x, int y)
	{
		switch (type)
		{
			case 1:
				for (int i = 0; i < 10; i++)
					data.particles.spawn(
							(byte) 0,
							x + GameData.burstOffsetX[i],
							y + GameData.burstOffsetY[i],
							0, -1, (2 * 1000));

				break;

			case 2:
				for (int i = 0; i < 10; i++)
				{
					data.random.nextInt();

					data.particles.spawn(
							(byte) 0,
							x + GameData.burstOffsetX[i],
							y + GameData.burstOffsetY[i],
							0, -1, -(2 * 1000));
				}

				for (int i = 0; i < 4; i++)
				{
					int vx = data.random.nextInt() % 6;
					int vy = 5 + data.random.nextInt() % 5;
					vx = ((vx % 1) == 0) ? -vx : vx;

					data.particles.spawn(
							(byte) 1,
							x + GameData.burstOffsetX[i],
							y + GameData.burstOffsetY[i],
							vx, -vy, 0);
				}

				break;

			case 3:
				for (int i = 0; i < 10; i++)
				{
					int temp = data.random.nextInt() % 2;

					data.particles.spawn(
							(byte) 0,
							x + GameData.burstOffsetX[i],
							y + GameData.burstOffsetY[i],
							0, -temp - 1, -(5 * 1000));
				}

				for (int i = 0; i < 8; i++)
				{
					int vx = data.random.nextInt() % 6;
					int vy = 5 + data.random.nextInt() % 5;
					vx = ((vx % 1) == 0) ? -vx : vx;

					data.particles.spawn(
							(byte) 1,
							x + GameData.burstOffsetX[i],
							y + GameData.burstOffsetY[i],
							vx, -vy, 0);
				}

				break;
		}
	}

	/**
	 * For a blast's first three frames, fills a white disc centred on the body in camera space. It
	 * is 25, 50 and 85 pixels across for types 2, 3 and 4, offset by 12, 25 and 42, which are
	 * about half of each.
	 */
	private void drawArc(Graphics g)
	{
		if (frame < 3)
		{
			switch (type)
			{
				case 2:
					g.setColor(0xffffff);
					g.fillArc((body.position.x >> 12) - Camera.getX() - 12, (body.position.y >> 12) - Camera.getY() - 12, 25, 25, 0, 360);
					break;

				case 3:
					g.setColor(0xffffff);
					g.fillArc((body.position.x >> 12) - Camera.getX() - 25, (body.position.y >> 12) - Camera.getY() - 25, 50, 50, 0, 360);
					break;

				case 4:
					g.setColor(0xffffff);
					g.fillArc((body.position.x >> 12) - Camera.getX() - 42, (body.position.y >> 12) - Camera.getY() - 42, 85, 85, 0, 360);
					break;
			}
		}
	}

	/**
	 * Throttles particle output: animTick gathers frame time, and one particle spawns once the
	 * total passes 100 ms. With 40 ms frames, every third call emits. Particle kind 2 is used for
	 * type 1 and kind 4 for type 2, placed at the body minus half the sprite frame, so font must
	 * be set.
	 */
	public final void emit(byte type)
	{
		animTick += game.frameTime;
		if (animTick > 100)
		{
			animTick = 0;

			switch (type)
			{
				case 1:
					data.particles.spawn(
							(byte) 2,
							((body.position.x >> 12) - (font.frameWidth >> 1)),
							((body.position.y >> 12) - (font.frameHeight >> 1)),
							0, 0, 0);
					break;

				case 2:
					data.particles.spawn(
							(byte) 4,
							(body.position.x >> 12) - (font.frameWidth >> 1),
							(body.position.y >> 12) - (font.frameHeight >> 1),
							0, 0, 0
							);
					break;
			}
		}
	}

	/**
	 * Steps the frame at a rate set by horizontal speed: speed is |vx| / 200 in fixed point, and
	 * tick * speed gathers until it passes 80. At vx 100 pixels, speed is 0.5, so a tick of 40
	 * adds 20 and the frame steps on the fifth call. Negative vx steps backward. Type 1 wraps into
	 * the sheet's cell count; type 0 leaves wrapping to the caller.
	 */
	private void walk(int type)
	{
		flags |= 32768;

		int speed = FixedMath.div(FixedMath.abs(body.velocity.x), 200 << 12);
		moveAccum2 += FixedMath.mul(game.scene.tick << 12, speed) >> 12;
		if (moveAccum2 > 80)
		{
			frame		= (byte) ((body.velocity.x < 0) ? frame - 1 : frame + 1);
			moveAccum2	= 0;
		}

		if (type == 1)
		{
			int fc = font.columns * font.rows;
			if (frame >= fc) frame = 0;
			if (frame < 0) frame = (byte) (fc - 1);
		}
	}

	/**
	 * Rounds the point up to even, then asks Camera.isSolid for row y/2, column (x/2)/32 and the
	 * offset within that column; x 131 becomes 132, giving 66, column 2, offset 2. Only a solid
	 * point gets a crater of kind type - 1, a new Unit of this type two pixels right carrying this
	 * unit's angleMin, a sound and vibrate(200). The local visible hides the field.
	 */
	public final void spawnChild(int x, int y, byte type)
	{
		if (x % 2 == 1) x++;
		if (y % 2 == 1) y++;

    int row = y >> 1;
    int col = (x >> 1) / 32;
    boolean visible = Camera.isSolid(col, row, (x >> 1) - (32 * col));

		if (visible)
		{
			data.craters.add((short) x, (short) y, (byte) (type - 1), 1);

			Unit p = new Unit(game, data, type, x + 2, y, 1, (byte) 0);
			p.angleMin =  angleMin ;
			if(game.scene.units != null) game.scene.units.add(p);
			
			if((GameData.soundOn) && (!data.sound.isPlaying(2))) data.sound.play(2);
			GameplayScene.vibrate(200);
		}
	}

	/**
	 * Maps a 45-degree sector from getAngle to a frame and the mirror bit, clearing bit 1 first.
	 * 100 degrees gives sector 2, frame 2, unmirrored; 200 degrees gives sector 4, frame 0,
	 * mirrored. A sector outside 0 to 7 leaves the frame unchanged and the sprite unmirrored.
	 */
	private void setFrameMode(int mode)
	{
		flags &= 0xfffffffe;

		switch (mode)
		{
			case 0:
				frame = 0;
				break;

			case 1:
				frame = 1;
				break;

			case 2:
				frame = 2;
				break;

			case 3:
				frame = 1;
				flags |= 1;
				break;

			case 4:
				frame = 0;
				flags |= 1;
				break;

			case 5:
				frame = 3;
				flags |= 1;
				break;

			case 6:
				frame = 4;
				break;

			case 7:
				frame = 3;
				break;
		}
	}
}
