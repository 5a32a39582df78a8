package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// An image drawn either as a uniform grid of frames or as variable-width frames (e.g. font glyphs)
public final class SpriteSheet {

    static {
        int[] palette = {16711935, -16086518, -5206237, -7745192, -5831932, -15512813, -13059039, -7236714, -14987852,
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
                -9081308, -9277295, -14393910, -1001903, -10126632, -822677, -9342867, -815520, -839390, -5466552};
    }

    public SpriteSheet() {
    }
    private GameScreen owner;
    public Image image;
    public Sprite sprite;
    private boolean uniformGrid;
    public int columns;
    public int rows;
    public int frameWidth;
    public int frameHeight;
    public int charSpacing; // horizontal space between characters when printing a string
    /**
     * The offset of 128 lets values 0 to 255 fit a signed byte. For example, x 200 is stored as 72
     * and read back as 72 + 128.
     */
    private byte[][] clipRects; // x, y and width of each frame, each stored minus 128 (used by non-uniform sheets only)

    /**
     * Create a uniform grid sheet
     */
    public SpriteSheet(GameScreen ownerScreen, GameContext context, String res, int numColumns, int numRows) {
        owner = ownerScreen;
        try {
            image = Image.createImage(new StringBuffer().append("/res/").append(res).toString());
        } catch (Exception e) {
        }
        uniformGrid = true;
        // Integer division drops leftover pixels. A 100 pixel wide image with 3 columns gives
        // frames 33 wide, and the last pixel is never drawn.
        frameWidth = image.getWidth() / numColumns;
        frameHeight = image.getHeight() / numRows;
        columns = numColumns;
        rows = numRows;

        try {
            sprite = new Sprite(image, frameWidth, frameHeight);
            sprite.setRefPixelPosition(frameWidth >> 1, frameHeight >> 1);
        } catch (Exception e) {
        }
    }

    /**
     * Draws a frame of the sprite, mirrored if reverse is not 0
     */
    public final void paintSprite(Graphics g, int spriteId, int x, int y, byte reverse) {
        if (reverse == 0) {
            sprite.setTransform(Sprite.TRANS_NONE);
        } else {
            sprite.setTransform(Sprite.TRANS_MIRROR);
        }
        sprite.setPosition(x, y);
        // Ids at or above columns keep the frame that was set before, so only first-row frames can
        // be chosen here.
        if (spriteId < columns) {
            sprite.setFrame(spriteId);
        }
        sprite.paint(g);
    }

    public SpriteSheet(GameScreen ownerScreen, GameContext context, String fileName) {
        owner = ownerScreen;
        try {
            image = Image.createImage(new StringBuffer().append("/res/").append(fileName).toString());
        } catch (Exception e) {
        }
        uniformGrid = false;
    }

    /**
     * Lays out frames of the given widths left to right, wrapping to a new row of rowHeight
     * when a frame goes past the image width.
     */
    public final void setClipRects(byte[] frameWidths, int rowHeight) {
        clipRects = new byte[frameWidths.length][3];
        int posX = 0;
        int posY = 0;
        this.frameHeight = rowHeight;

        // Positions and widths must stay within 0 to 255 to survive the byte encoding.
        for (int i = 0; i < frameWidths.length; i++) {
            clipRects[i][0] = (byte) (posX - 128);
            clipRects[i][1] = (byte) (posY - 128);
            clipRects[i][2] = (byte) (frameWidths[i] - 128);
            posX += frameWidths[i];

            // Worked case: image width 100, widths 60 and 50. The second frame would end at 110,
            // so it moves to row 1 at x 0, and posX becomes 50.
            if (posX > image.getWidth()) {
                posY += rowHeight;
                clipRects[i][1] = (byte) (posY - 128);
                clipRects[i][0] = -128;
                posX = 0;
                posX += frameWidths[i];
            }
        }
        // This switches to variable-width drawing even after setGrid.
        uniformGrid = false;
    }

    // split the already loaded image into a uniform grid
    public final void setGrid(int numColumns, int numRows) {
        frameWidth = image.getWidth() / numColumns;
        frameHeight = image.getHeight() / numRows;
        columns = numColumns;
        rows = numRows;
        uniformGrid = true;
    }

    /**
     * Draws one frame at x, y by clipping the image, then restores the full screen clip
     */
    public final void paintFrame(Graphics g, int spriteId, int x, int y) {
        if (uniformGrid) {
            // With 4 columns, id 6 gives row 1, column 2.
            int frameRow = spriteId / columns;
            int frameColumn = spriteId - frameRow * columns;
            int frameY = frameRow * frameHeight;
            int frameX = frameColumn * frameWidth;
            g.setClip(x, y, frameWidth, frameHeight);
            // The whole image is drawn shifted so that only the chosen frame falls inside the
            // clip.
            g.drawImage(image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
        } else {
            int frameX = clipRects[spriteId][0] + 128;
            int frameY = clipRects[spriteId][1] + 128;
            g.setClip(x, y, clipRects[spriteId][2] + 128, frameHeight);
            g.drawImage(image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, owner.screenWidth, owner.screenHeight);
    }

    public final void paintImage(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the text as glyph frames starting at x, y; '|' is skipped
     */
    public final void drawText(Graphics graphics, String str, int x, int y) {
        char c;
        int offsetX = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            if ((c = str.charAt(i)) != '|') {
                // Glyph 0 is the space character. Frames must be laid out by setClipRects in
                // character-code order from 32, and a character below 32 gives a negative index.
                int frameId = c - 32;
                paintFrame(graphics, frameId, x + offsetX, y);
                // The advance is the glyph width plus charSpacing, matching measureText.
                offsetX += ((clipRects[frameId][2] + 128) + charSpacing);
            }
        }
    }

    /**
     * @param string the text to measure
     * @return the width of the text when printed
     */
    public final int measureText(String string) {
        char c;
        int width = 0;
        for (int i = 0, length = string.length(); i < length; i++) {
            if ((c = string.charAt(i)) != '|') {
                // A '|' adds no width, just as drawText skips it.
                width += ((clipRects[c - 32][2] + 128) + charSpacing);
            }
        }
        return width;
    }
}
