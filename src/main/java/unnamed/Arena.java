package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The landscape of one match: a 768 x 384 map kept in collisionMap as one bit per 2 x 2 pixels,
 * 1 = solid, at row y >> 1, word (x >> 1) / 32, bit (x >> 1) % 32. The land is built in code,
 * one slice per loader call, from the level or map index, so the same index always gives the
 * same land. Explosions carve it, girders add to it, and draw paints backdrop, land and water
 * for the view that centerOn places.
 */
public final class Arena {
	/** The land, [192 rows][12 words of 32 cells]; LevelLayout, MotionSimulator and BattlePanel read it. */
	public static int[][] collisionMap = new int[192][12];
	/** Bodies at or below this y drown. */
	public static int waterLevel = 376;
	/**
	 * Build progress: the loaders raise it from 0, one slice a call, and stop on 89; BattlePanel's
	 * loadStep then sets 100.
	 */
	public static int stage;
	private static int scrollX;
	private static int scrollY;

	/** 0..3: the look of the map and the backdrop BattlePanel picks. */
	public int theme;
	/** Versus only: 0 builds a random land (loadRandom), 1 the chosen map (loadCustom). */
	public int loadMode;
	/** draw always paints the whole view, so nothing else has to clear the screen. */
	public boolean coversScreen;

	private GameScreen screen;
	private GameContext context;

	private static final int TEST = 0;
	private static final int SET = 1;
	private static final int CLEAR = 2;
	/** Highest and lowest view top; the view may show 64 px of sky and 24 px below the water. */
	private static final int TOP = -64;
	private static final int BOTTOM = 400;

	private static final int[] SKY = {0x384261, 0x4a6a9a, 0x5a6a8a, 0x1a1030};
	private static final int[] LAND = {0x8a5a2b, 0xc8a060, 0x8090a8, 0x6a5a70};
	private static final int[] WATER = {0x2a4fa8, 0x2a6aa0, 0x203a70, 0x402050};

	/*
	 * Where training, missions and challenges put things (x, y, kind): kind 0 stands on the land
	 * (LevelLayout's units, BattlePanel's goal crates), kind 1 floats (challenge targets).
	 */
	private static final short[] TRAINING = {64, 150, 0, 512, 248, 0, 640, 216, 0, 672, 184, 0};
	private static final short[] TRAINING_11 = {64, 150, 0, 512, 248, 0, 528, 248, 0, 544, 248, 0};
	private static final short[] TRAINING_CRATE = {704, 150, 0};
	private static final short[][] MISSIONS = {
		{338, 114, 0, 258, 242, 0, 322, 322, 0, 450, 258, 0, 530, 178, 0, 610, 66, 0},
		{130, 242, 0, 386, 306, 0, 466, 82, 0, 194, 114, 0, 178, 306, 0, 450, 258, 0, 530, 178, 0,
			722, 306, 0},
		{258, 50, 0, 614, 70, 0, 594, 162, 0, 242, 178, 0, 370, 82, 0, 452, 256, 0, 306, 242, 0,
			674, 178, 0},
		{82, 50, 0, 114, 130, 0, 418, 50, 0, 450, 178, 0, 562, 130, 0, 690, 66, 0, 530, 338, 0},
		{66, 306, 0, 146, 338, 0, 210, 50, 0, 162, 146, 0, 306, 98, 0, 610, 82, 0},
		{194, 274, 0, 146, 338, 0, 210, 194, 0, 274, 162, 0, 370, 258, 0, 498, 242, 0, 530, 338, 0},
		{66, 242, 0, 690, 82, 0, 594, 258, 0, 226, 146, 0, 290, 82, 0, 338, 82, 0, 386, 146, 0,
			306, 82, 0},
		{194, 146, 0, 306, 274, 0, 434, 146, 0, 34, 162, 0, 114, 254, 0, 258, 338, 0, 338, 274, 0,
			546, 226, 0, 610, 82, 0},
		{50, 82, 0, 50, 194, 0, 194, 242, 0, 82, 82, 0, 498, 50, 0, 402, 258, 0, 514, 226, 0,
			626, 84, 0, 658, 86, 0, 306, 82, 0},
		{402, 98, 0, 434, 98, 0, 114, 306, 0, 146, 306, 0, 194, 338, 0, 482, 306, 0, 530, 306, 0,
			578, 322, 0},
		{50, 178, 0, 738, 34, 0, 194, 178, 0, 226, 162, 0, 450, 162, 0, 482, 178, 0, 658, 130, 0,
			658, 242, 0, 306, 34, 0},
		{82, 322, 0, 738, 34, 0, 50, 50, 0, 338, 50, 0, 242, 98, 0, 450, 98, 0, 514, 178, 0}
	};
	private static final short[][] CHALLENGES = {
		{304, 266, 0, 720, 84, 0},
		{54, 246, 0, 732, 160, 0},
		{180, 234, 0, 228, 298, 0, 75, 97, 1, 255, 50, 1, 251, 124, 1, 421, 171, 1, 301, 320, 1},
		{180, 234, 0, 78, 304, 0, 55, 127, 1, 406, 110, 1, 321, 224, 1, 395, 260, 1, 487, 210, 1},
		{138, 202, 0, 614, 320, 0}
	};

	/* Build state; static so that the static loadFixed can run it. */
	private static Random rnd;
	/** Top solid row of each of the 384 cell columns; 192 = no land in that column. */
	private static int[] surface = new int[384];
	/** The fixed spots of this map (x, y, kind), or null for a versus map. */
	private static short[] spots;

	public Arena(GameScreen screen, GameContext context) {
		this.screen = screen;
		this.context = context;
		this.coversScreen = true;
		waterLevel = 376;
	}

	/** Grid bounds test: true when the word, row and bit name a cell of collisionMap. */
	public static boolean isInGrid(int word, int row, int bit) {
		return word >= 0 && word < 12 && row >= 0 && row < 192 && bit >= 0 && bit < 32;
	}

	/** Left edge of the view in map pixels (screen x = map x - cameraX()). */
	public static int cameraX() {
		return scrollX;
	}

	/** Top edge of the view in map pixels. */
	public static int cameraY() {
		return scrollY;
	}

	/**
	 * Starts the map of a training, mission or challenge level (GameContext.trainingLevel,
	 * missionLevel, challengeStage); the loaders then build it.
	 */
	public void loadMap() {
		int seed;
		if (GameContext.trainingMode) {
			spots = GameContext.trainingLevel == 11 ? TRAINING_11 : TRAINING;
			if (GameContext.trainingLevel <= 2) {
				short[] all = new short[spots.length + 3];
				System.arraycopy(spots, 0, all, 0, spots.length);
				System.arraycopy(TRAINING_CRATE, 0, all, spots.length, 3);
				spots = all;
			}
			theme = (GameContext.trainingLevel - 1) % 4;
			seed = 100 + GameContext.trainingLevel;
		} else if (GameContext.missionMode) {
			spots = MISSIONS[GameContext.missionLevel - 1];
			theme = (GameContext.missionLevel - 1) / 3 % 4;
			seed = 200 + GameContext.missionLevel;
		} else {
			spots = CHALLENGES[GameContext.challengeStage - 1];
			theme = (GameContext.challengeStage - 1) % 4;
			seed = 300 + GameContext.challengeStage;
		}
		loadMode = 0;
		prepare(seed);
	}

	/**
	 * Starts a versus map: mapIndex 0..3 is one of the four maps, -1 a random land with a random
	 * look. extra (the extra-weapons option) does not change the land.
	 */
	public void generate(byte mapIndex, int extra) {
		long seed;
		spots = null;
		if (mapIndex < 0) {
			theme = context.randomInt(0, 3);
			seed = context.random.nextLong();
			loadMode = 0;
		} else {
			theme = mapIndex % 4;
			seed = 400 + mapIndex;
			loadMode = 1;
		}
		prepare(seed);
	}

	/** One build slice of a training map. */
	public void loadTraining() {
		build();
	}

	/** One build slice of a random versus land. */
	public void loadRandom() {
		build();
	}

	/** One build slice of the chosen versus map. */
	public void loadCustom() {
		build();
	}

	/** One build slice of a mission or challenge map. */
	public static void loadFixed() {
		build();
	}

	private static void prepare(long seed) {
		rnd = new Random(seed);
		waterLevel = 376;
		for (int r = 0; r < 192; r++) {
			for (int w = 0; w < 12; w++) {
				collisionMap[r][w] = 0;
			}
		}
		if (spots == null) {
			openSurface();
		} else {
			fixedSurface();
		}
	}

	/**
	 * Stages 0..47 fill the land under the surface, 16 pixels of width a call; 48 clears room at
	 * the fixed spots and 49 lays a floor under those that stand, then sets stage 89.
	 */
	private static void build() {
		if (stage < 48) {
			for (int c = stage << 3; c < (stage << 3) + 8; c++) {
				for (int r = surface[c]; r < 192; r++) {
					collisionMap[r][c >> 5] |= 1 << (c & 31);
				}
			}
		} else if (stage == 48) {
			for (int i = 0; spots != null && i < spots.length; i += 3) {
				int x = spots[i];
				int y = spots[i + 1];
				if (spots[i + 2] == 0) {
					ellipse(x + 1, y - 12, 13, 15, false, CLEAR);
				} else {
					ellipse(x - 3, y - 16, 17, 20, false, CLEAR);
				}
			}
		} else {
			for (int i = 0; spots != null && i < spots.length; i += 3) {
				if (spots[i + 2] == 0) {
					rect(spots[i] - 12, spots[i + 1] + 2, spots[i] + 14, spots[i + 1] + 10, SET);
				}
			}
			stage = 89;
			return;
		}
		stage++;
	}

	/** Versus land: 13 smoothed heights 64 px apart plus small bumps; heights of 440 make water gaps. */
	private static void openSurface() {
		int[] h = new int[13];
		int[] d = new int[49];
		for (int i = 0; i < 13; i++) {
			h[i] = 130 + rnd.nextInt(190);
		}
		if (rnd.nextInt(2) == 0) {
			h[0] = 440;
		}
		if (rnd.nextInt(2) == 0) {
			h[12] = 440;
		}
		if (rnd.nextInt(3) == 0) {
			h[2 + rnd.nextInt(9)] = 440;
		}
		for (int i = 0; i < 49; i++) {
			d[i] = rnd.nextInt(13) - 6;
		}
		for (int c = 0; c < 384; c++) {
			int px = c << 1;
			int seg = px >> 6;
			int k = px >> 4;
			int y = h[seg] + (h[seg + 1] - h[seg]) * smooth(px & 63) / 64
					+ d[k] + (d[k + 1] - d[k]) * (px & 15) / 16;
			setSurface(c, y);
		}
	}

	/**
	 * Fixed land: the surface runs through the standing spots, sorted by x, flat for 8 px either
	 * side of each; a spot within 24 px of a higher one is left to the room that build clears.
	 * Beyond the outer spots the land stays level to the map edges.
	 */
	private static void fixedSurface() {
		int[] cx = new int[spots.length / 3];
		int[] cy = new int[spots.length / 3];
		int[] d = new int[49];
		int n = 0;
		for (int i = 0; i < spots.length; i += 3) {
			if (spots[i + 2] != 0) {
				continue;
			}
			int j = n++;
			while (j > 0 && cx[j - 1] > spots[i]) {
				cx[j] = cx[j - 1];
				cy[j] = cy[j - 1];
				j--;
			}
			cx[j] = spots[i];
			cy[j] = spots[i + 1];
		}
		int m = 0;
		for (int i = 0; i < n; i++) {
			if (m > 0 && cx[i] - cx[m - 1] < 24) {
				if (cy[i] < cy[m - 1]) {
					cx[m - 1] = cx[i];
					cy[m - 1] = cy[i];
				}
			} else {
				cx[m] = cx[i];
				cy[m] = cy[i];
				m++;
			}
		}
		for (int i = 0; i < 49; i++) {
			d[i] = rnd.nextInt(17) - 8;
		}
		for (int c = 0; c < 384; c++) {
			int px = (c << 1) + 1;
			int y;
			int i = 0;
			while (i < m - 1 && px > cx[i] + 8) {
				i++;
			}
			// Now px is left of (or on) control i's right flat end, or i is the last control.
			if (px >= cx[i] - 8 || i == 0) {
				y = cy[i];
			} else {
				int x0 = cx[i - 1] + 8;
				int x1 = cx[i] - 8;
				int near = px - x0 < x1 - px ? px - x0 : x1 - px;
				if (near > 32) {
					near = 32;
				}
				int k = px >> 4;
				y = cy[i - 1] + (cy[i] - cy[i - 1]) * smooth((px - x0) * 64 / (x1 - x0)) / 64
						+ (d[k] + (d[k + 1] - d[k]) * (px & 15) / 16) * near / 32;
			}
			setSurface(c, y + 2);
		}
	}

	/** Smoothstep on 0..64: slow at both ends. */
	private static int smooth(int t) {
		return t * t * (192 - 2 * t) / 4096;
	}

	private static void setSurface(int c, int y) {
		int r = y >> 1;
		if (r < 8) {
			r = 8;
		}
		if (r > 192) {
			r = 192;
		}
		surface[c] = r;
	}

	/**
	 * Stamps a shape at (x, y), clipped to the map: shapes 1, 2 and 3 carve round craters of
	 * radius 12, 25 and 42; shapes 8..11 add a girder in the 32 x 32 box centred there. Callers
	 * always pass mode 1.
	 */
	public void carve(short x, short y, byte shape, int mode) {
		switch (shape) {
		case 1:
			ellipse(x, y, 12, 12, false, CLEAR);
			break;
		case 2:
			ellipse(x, y, 25, 25, false, CLEAR);
			break;
		case 3:
			ellipse(x, y, 42, 42, false, CLEAR);
			break;
		default:
			girder(x, y, shape, SET);
			break;
		}
	}

	/**
	 * A girder of the shape may go in the 32 x 32 box at (left, top) when the box lies on the map
	 * and the girder would not cut into land.
	 */
	public boolean canBuild(short left, short top, byte shape) {
		if (left < 0 || top < 0 || left + 32 > 768 || top + 32 > 384) {
			return false;
		}
		return !girder(left + 16, top + 16, shape, TEST);
	}

	/** A unit standing at (x, y) would be on the map, above the water and clear of land. */
	public static boolean canTeleport(short x, short y) {
		if (x < 6 || x > 761 || y < 22 || y > 383 || y >= waterLevel) {
			return false;
		}
		return !rect(x - 6, y - 22, x + 7, y + 1, TEST);
	}

	/** Girders: 8 lies flat, 9 rises to the right, 10 stands upright, 11 falls to the right. */
	private static boolean girder(int x, int y, int shape, int op) {
		boolean hit = false;
		switch (shape) {
		case 8:
			hit = rect(x - 16, y - 4, x + 16, y + 4, op);
			break;
		case 10:
			hit = rect(x - 4, y - 16, x + 4, y + 16, op);
			break;
		case 9:
		case 11:
			for (int i = 0; i < 32; i += 2) {
				int top = shape == 9 ? y + 10 - i * 13 / 15 : y - 16 + i * 13 / 15;
				if (rect(x - 16 + i, top, x - 14 + i, top + 6, op)) {
					hit = true;
				}
			}
			break;
		default:
			break;
		}
		return hit;
	}

	/** Applies op to the cells of pixels x0..x1-1, y0..y1-1; with TEST, true if one is solid. */
	private static boolean rect(int x0, int y0, int x1, int y1, int op) {
		boolean hit = false;
		for (int r = y0 >> 1; r <= (y1 - 1) >> 1; r++) {
			if (span(r, x0 >> 1, (x1 - 1) >> 1, op)) {
				hit = true;
			}
		}
		return hit;
	}

	/** Applies op to the cells of an ellipse (only its lower half when half is set). */
	private static void ellipse(int cx, int cy, int rx, int ry, boolean half, int op) {
		for (int r = (half ? cy : cy - ry) >> 1; r <= (cy + ry) >> 1; r++) {
			int dy = (r << 1) + 1 - cy;
			if (dy * dy > ry * ry) {
				continue;
			}
			int hw = rx * FixedMath.sqrt(ry * ry - dy * dy << 12) / ry >> 12;
			span(r, (cx - hw) >> 1, (cx + hw) >> 1, op);
		}
	}

	/** Applies op to cells c0..c1 of row r, clipped to the grid. */
	private static boolean span(int r, int c0, int c1, int op) {
		if (r < 0 || r >= 192) {
			return false;
		}
		if (c0 < 0) {
			c0 = 0;
		}
		if (c1 > 383) {
			c1 = 383;
		}
		int[] row = collisionMap[r];
		for (int w = c0 >> 5; c0 <= c1 && w <= c1 >> 5; w++) {
			int lo = w == c0 >> 5 ? c0 & 31 : 0;
			int hi = w == c1 >> 5 ? c1 & 31 : 31;
			int mask = (-1 >>> (31 - hi)) & (-1 << lo);
			if (op == SET) {
				row[w] |= mask;
			} else if (op == CLEAR) {
				row[w] &= ~mask;
			} else if ((row[w] & mask) != 0) {
				return true;
			}
		}
		return false;
	}

	/** Places the view so that (cx, cy) is its centre, kept on the map. */
	public void centerOn(int cx, int cy) {
		scrollX = clamp(cx - (screen.screenWidth >> 1), 0, 768 - screen.screenWidth);
		scrollY = clamp(cy - (screen.screenHeight >> 1), TOP, BOTTOM - screen.screenHeight);
	}

	private static int clamp(int v, int lo, int hi) {
		if (hi < lo) {
			return (lo + hi) >> 1;
		}
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * Paints the whole view: sky and backdrop (moving slower than the land), the land as
	 * horizontal runs of cells, and the water.
	 */
	public void draw(Graphics g) {
		int w = screen.screenWidth;
		int h = screen.screenHeight;
		int sx = scrollX;
		int sy = scrollY;
		g.setClip(0, 0, w, h);
		g.setColor(SKY[theme]);
		g.fillRect(0, 0, w, h);
		Image back = GameContext.backdrop;
		if (back != null) {
			int bw = back.getWidth();
			int bh = back.getHeight();
			int bx = bw > w && w < 768 ? -(bw - w) * clamp(sx, 0, 768 - w) / (768 - w) : (w - bw) >> 1;
			int by = bh > h && h < BOTTOM - TOP ? -(bh - h) * clamp(sy - TOP, 0, BOTTOM - TOP - h)
					/ (BOTTOM - TOP - h) : h - bh;
			g.drawImage(back, bx, by, Graphics.TOP | Graphics.LEFT);
		}
		int r0 = sy < 0 ? 0 : sy >> 1;
		int r1 = (sy + h) >> 1;
		int c0 = sx < 0 ? 0 : sx >> 1;
		int c1 = (sx + w) >> 1;
		if (r1 > 191) {
			r1 = 191;
		}
		if (c1 > 383) {
			c1 = 383;
		}
		g.setColor(LAND[theme]);
		for (int r = r0; r <= r1; r++) {
			runs(g, collisionMap[r], c0, c1, (r << 1) - sy, sx);
		}
		int wy = waterLevel - sy;
		if (wy < h) {
			g.setColor(WATER[theme]);
			g.fillRect(0, wy, w, h - wy);
		}
	}

	/** Fills each run of solid cells c0..c1 of a row as one rectangle. */
	private static void runs(Graphics g, int[] row, int c0, int c1, int y, int sx) {
		int start = -1;
		int c = c0;
		while (c <= c1) {
			int word = row[c >> 5];
			if ((c & 31) == 0 && c + 31 <= c1 && (word == 0 || word == -1)) {
				if (word == 0 && start >= 0) {
					g.fillRect((start << 1) - sx, y, (c - start) << 1, 2);
					start = -1;
				} else if (word == -1 && start < 0) {
					start = c;
				}
				c += 32;
				continue;
			}
			if ((word & 1 << (c & 31)) != 0) {
				if (start < 0) {
					start = c;
				}
			} else if (start >= 0) {
				g.fillRect((start << 1) - sx, y, (c - start) << 1, 2);
				start = -1;
			}
			c++;
		}
		if (start >= 0) {
			g.fillRect((start << 1) - sx, y, (c - start) << 1, 2);
		}
	}

	/**
	 * BattlePanel waits for the camera to go idle at each turn end after sudden death; centerOn
	 * places the view at once, so it never has a move left to make.
	 */
	public boolean isIdle() {
		return true;
	}

	/**
	 * Called at each new turn and when the utility of slot 1 is used: gravity is halved while
	 * GameContext.lowGravityUsed is set (low gravity lasts one turn), normal otherwise.
	 */
	public void refresh() {
		SpriteWorld.gravity.y = GameContext.lowGravityUsed ? GameContext.gravityY >> 1 : GameContext.gravityY;
	}
}
