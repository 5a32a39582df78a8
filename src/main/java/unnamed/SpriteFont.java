/*
 * Loads an image from /res/ and draws parts of it, either as a uniform grid of frames or as
 * variable-width glyphs from a frame table. The gridMode flag selects the layout in paintFrame.
 * The constructors, setGrid and setFrameTable set that flag. drawText and textWidth turn each
 * character into a glyph index and read its width from the frame table, so setFrameTable must run
 * before they are used. paintFrame clips drawing to one cell and then resets the clip to the
 * GameScreen size. paintSprite relies on the Sprite built by the grid constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteFont {

	public Sprite sprite; 
	public Image image;
	/**
	 * Three bytes per glyph (x, y, width), each stored minus 128.
	 */
	private byte[][] frameTable;
	private GameScreen screen;
	private boolean gridMode;
	public int frameWidth;
	public int frameHeight;
	public int columns;
	public int rows;
	/**
	 * Extra pixels added after every glyph by drawText and textWidth.
	 */
	public int spacing;

	// <editor-fold defaultstate="collapsed" desc="Variables">   
	static {
		int[] colors = {
			16711935, -16086518, -5206237, -7745192, -5831932, -15512813, -13059039, -7236714, -14987852,
			-5780828, -15691542, -2436677, -2911342, -11319130, -3608646, -11760083, -7252946, -11841769, -3696104,
			-7488884, -9598808, -2994650, -16487942, -3036373, -2627590, -3618082, -11688375, -7032863, -5708136,
			-16049786, -2854906, -11045085, -15357170, -15569132, -1119009, -11033364, -13341760, -1256440,
			-11703660, -14696717, -3033426, -1125169, -16362011, -15620879, -3164321, -7038750, -5059085, -9524135,
			-5327132, -4935404, -6070917, -14455981, -11825424, -10747132, -11765778, -394504, -3117208, -2826508,
			-11637679, -2455190, -13208600, -13667025, -1133406, -197114, -9467170, -8125820, -9160060, -720123,
			-10042835, -8597876, -16777216, -13949151, -16106583, -11128305, -7213503, -7375573, -2543837, -9641913,
			-5949145, -7309954, -9709320, -15788950, -7303327, -14398108, -11449001, -798616, -7228310, -14142369,
			-11715997, -5451916, -13685014, -11692468, -5184521, -13267147, -8609573, -1075546, -5485254, -5804747,
			-9125527, -13261008, -896961, -11645470, -332168, -13392161, -9189646, -5868870, -12876299, -16118545,
			-1279990, -13676514, -5598562, -14396487, -994145, -198762, -9285849, -487926, -5131600, -611565,
			-9081308, -9277295, -14393910, -1001903, -10126632, -822677, -9342867, -815520, -839390, -5466552
		};
	}
	// </editor-fold>

	public SpriteFont() {
	}

	/**
	 * Mirrors the sprite when scaleX is not 0. Frames at or beyond columns leave the
	 * previously set frame in place.
	 */
	public final void paintSprite(Graphics g, int frame, int x, int y, byte scaleX) {
		sprite.setTransform(scaleX == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
		sprite.setPosition(x, y);
		if (frame < columns) {
			sprite.setFrame(frame);
		}
		sprite.paint(g);
	}

	/**
	 * Splits the image into a columnCount by rowCount grid. For example, a 120x40 image with 6 by 2 gives
	 * 20x20 frames.
	 */
	public SpriteFont(GameScreen ownerScreen, GameContext data, String imagePath, int columnCount, int rowCount) {
		screen = ownerScreen;
		try {
			image = Image.createImage("/res/" + imagePath);
		} catch (Exception e) {
		}
		this.gridMode = true;
		// Integer division drops leftover pixels; for example, a 125-pixel-wide image with 6
		// columns gives 20-pixel frames.
		frameWidth = image.getWidth() / columnCount;
		frameHeight = image.getHeight() / rowCount;
		columns = columnCount;
		rows = rowCount;
		try {
			sprite = new Sprite(image, frameWidth, frameHeight);
			// Puts the reference pixel at the frame centre, for example 10,10 for 20x20 frames.
			sprite.setRefPixelPosition(frameWidth >> 1, frameHeight >> 1);
		} catch (Exception exception) {
		}
	}

	public SpriteFont(GameScreen ownerScreen, GameContext data, String imagePath) {
		screen = ownerScreen;
		try {
			image = Image.createImage("/res/" + imagePath);
		} catch (Exception e) {
		}
		this.gridMode = false;
	}

	/**
	 * Lays glyphs left to right in rows of rowHeight, wrapping when the running x passes the
	 * image width. Each value is stored minus 128 so that 0..255 fits in a byte, which limits x, y
	 * and widths to that range.
	 */
	public final void setFrameTable(byte[] widths, int rowHeight) {
		int x = 0, y = 0;
		int i;
		frameTable = new byte[widths.length][3];
		this.frameHeight = rowHeight;
		for (i = 0; i < widths.length; i++) {
			frameTable[i][0] = (byte) (x - 128);
			frameTable[i][1] = (byte) (y - 128);
			frameTable[i][2] = (byte) (widths[i] - 128);
			x += widths[i];
			// A glyph that would end past the image width starts the next row at x 0. With width
			// 100 and widths 40, 40, 40, the third glyph goes to 0,rowHeight and the next glyph
			// starts at x 40.
			if (x > image.getWidth()) {
				y += rowHeight;
				frameTable[i][1] = (byte) (y - 128);
				frameTable[i][0] = Byte.MIN_VALUE;
				x = 0;
				x += widths[i];
			}
		}
		gridMode = false;
	}

	public final void setGrid(int columnCount, int rowCount) {
		frameWidth = image.getWidth() / columnCount;
		frameHeight = image.getHeight() / rowCount;
		columns = columnCount;
		rows = rowCount;
		gridMode = true;
	}

	public final void paintFrame(Graphics g, int frame, int x, int y) {
		int rowCoord, columnCoord, r, c;
		if (gridMode) {
			// Turns the frame index into a cell. With 6 columns and 20x20 frames, frame 8 is row
			// 1, column 2, so the image is drawn shifted by -40,-20 and the clip shows only that
			// cell.
			rowCoord = (r = frame / columns) * frameHeight;
			columnCoord = ((c = frame - (r * columns)) * frameWidth);
			g.setClip(x, y, frameWidth, frameHeight);
			g.drawImage(image, x - columnCoord, y - rowCoord, Graphics.TOP | Graphics.LEFT);
		} else {
			// Adding 128 restores the stored values to the range 0 to 255.
			columnCoord = frameTable[frame][0] + 128;
			rowCoord = frameTable[frame][1] + 128;
			g.setClip(x, y, frameTable[frame][2] + 128, frameHeight);
			g.drawImage(image, x - columnCoord, y - rowCoord, Graphics.TOP | Graphics.LEFT);
		}
		// Restores a full-screen clip so later drawing is not limited to this frame's rectangle.
		g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
	}

	public final void paintImage(Graphics g, int imgX, int imgY) {
		g.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawText(Graphics g, String text, int x, int y) {
		int length = text.length(), index, xOffset = 0;
		for (int i = 0; i < length; i++) {
			// The '|' character (code 124) is skipped without drawing or advancing. Other
			// characters are offset by 32, so a space is glyph 0 and 'A' is glyph 33.
			if ((index = text.charAt(i)) != 124) {
				index -= 32;
				paintFrame(g, index, x + xOffset, y);
				// The advance always uses the frame table width, even when paintFrame draws from
				// the grid.
				xOffset += frameTable[index][2] + 128 + spacing;
			}
		}
	}

	/**
	 * Runs the same loop as drawText without drawing, so the result matches its total advance,
	 * including the spacing after the last glyph.
	 */
	public final int textWidth(String text) {
		int length = text.length(), index, xOffset = 0;
		for (int i = 0; i < length; i++) {
			if ((index = text.charAt(i)) != 124) {
				index -= 32;
				xOffset += frameTable[index][2] + 128 + spacing;
			}
		}
		return xOffset;
	}
}
