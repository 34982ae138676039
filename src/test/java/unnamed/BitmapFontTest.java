/*
 * Checks BitmapFont against its own resource files under a headless emulator. Setup reads F_r.ftb
 * (height, spacing and 224 glyph advances for codes 32 to 255) and the pixels of F_r.png, then
 * works out where each glyph sits in the sheet. Each test renders onto an image prefilled with a
 * marker colour. assertDrawn then rebuilds the expected pixels straight from the sheet and the
 * font's own gradient and compares every pixel, and widths are likewise recomputed from the .ftb.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {

    private static final int TEXT = 0x000000;
    private static final int BACK = 0xFFFF00;
    private static final int FILL = 0x336699; //- marks pixels the font must leave alone

    private static BitmapFont font;
    private static byte[] ftb;
    private static int[] png;
    private static int pngWidth;
    private static int[] glyphX = new int[224];
    private static int[] glyphY = new int[224];

    @BeforeClass
    public static void startDevice() throws Exception {
        // Starts the emulator so Image and Graphics work outside a device.
        org.microemu.app.Headless.main(new String[0]);
        font = BitmapFont.getRegular();
        // 227 bytes are 3 header bytes followed by one advance for each of the 224 codes from 32
        // to 255.
        ftb = new byte[227];
        new DataInputStream(BitmapFont.class.getResourceAsStream("/F_r.ftb")).readFully(ftb);
        Image im = Image.createImage("/F_r.png");
        pngWidth = im.getWidth();
        png = new int[pngWidth * im.getHeight()];
        im.getRGB(png, 0, pngWidth, 0, 0, pngWidth, im.getHeight());
        //- glyphs are packed in code order, a new row when one would reach the right edge
        for (int i = 0, x = 0, y = 0; i < 224; x += ftb[3 + i++]) {
            // Using >= means a glyph whose right edge would land exactly on the sheet's width also
            // moves to the next row, one glyph height down.
            if (x + ftb[3 + i] >= pngWidth) {
                x = 0;
                y += ftb[0];
            }
            glyphX[i] = x;
            glyphY[i] = y;
        }
    }

    //- advance plus spacing of a windows-1251 code, as the .ftb gives it
    private static int width(int code) {
        // For example, code 0xC0 reads ftb[3 + 160] and then adds the spacing in ftb[1].
        return ftb[3 + code - 32] + ftb[1];
    }

    private static Graphics canvas(Image im) {
        // Prefilling with FILL makes any pixel the font touches by mistake show up; TEXT becomes
        // the colour the font draws glyphs in.
        Graphics g = im.getGraphics();
        g.setColor(FILL);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setColor(TEXT);
        return g;
    }

    //- s must stand with its top left at (x, y), each glyph as F_r.png holds it, in ct's palette left
    //- of cx and cb's from cx on; every other pixel is left alone
    private static void assertDrawn(Image im, String s, int x, int y, int ct, int cx, int cb) throws Exception {
        int w = im.getWidth();
        int[] want = new int[w * im.getHeight()];
        java.util.Arrays.fill(want, FILL);
        byte[] codes = s.getBytes("windows-1251");
        // x moves on by advance plus spacing per character; a space (index 0) draws no pixels but
        // still advances.
        for (int i = 0; i < codes.length; x += width(codes[i++] & 0xff)) {
            int g = (codes[i] & 0xff) - 32;
            for (int c = 0; g != 0 && c < ftb[3 + g]; c++) {
                // The colour is chosen per pixel column, so a glyph straddling cx is split inside
                // it.
                int[] palette = font.makeGradient(TEXT, x + c < cx ? ct : cb);
                for (int r = 0; r < ftb[0]; r++) {
                    // The top three bits of the sheet's blue channel pick a shade: 255 gives
                    // palette[0], the background, and 0 gives palette[7], the text colour.
                    int blue = png[(glyphY[g] + r) * pngWidth + glyphX[g] + c] & 0xff;
                    want[(y + r) * w + x + c] = palette[7 - (blue >> 5)] & 0xFFFFFF;
                }
            }
        }
        int[] got = new int[want.length];
        im.getRGB(got, 0, w, 0, 0, w, im.getHeight());
        for (int i = 0; i < got.length; i++) {
            // Alpha is dropped from both arrays so only RGB is compared.
            got[i] &= 0xFFFFFF;
        }
        assertArrayEquals(s, want, got);
    }

    private static void assertDrawn(Image im, String s, int x, int y, int back) throws Exception {
        // cx = Integer.MAX_VALUE keeps every column left of cx, giving one background throughout.
        assertDrawn(im, s, x, y, back, Integer.MAX_VALUE, back);
    }

    @Test
    public void loadsEachFontOnceFromItsResources() {
        assertSame(font, BitmapFont.getRegular());
        assertSame(BitmapFont.getBold(), BitmapFont.getBold());
        assertNotSame(font, BitmapFont.getBold());
        assertEquals(ftb[0], font.getHeight());
        assertTrue(BitmapFont.getBold().stringWidth("W") > 0);
        // A missing resource gives a font of height 0 instead of an exception.
        assertEquals(0, new BitmapFont("/missing").getHeight());
    }

    @Test
    public void measuresLatinCyrillicAndMissingCharacters() {
        // Cyrillic maps through windows-1251: А is 0xC0, я 0xFF, Ё 0xA8, ё 0xB8, б 0xE1.
        assertEquals(width(0xC0) + width(0xFF) + width(0xA8) + width(0xB8) + width(0xE1),
                font.stringWidth("\u0410\u044F\u0401\u0451\u0431"));
        // Starting at 1 with a bound of 5 past the string's end still measures only y and z.
        assertEquals(width('y') + width('z'), font.stringWidth("xyz", 1, 5));
        assertEquals(width('b') + width(' '), font.charsWidth("ab c".toCharArray(), 1, 2));
        //- characters with no glyph fall back to index 63
        assertEquals(2 * width(32 + 63), font.stringWidth("\u4E00\t"));
    }

    @Test
    public void drawsAtEachAnchor() throws Exception {
        String s = "Ab \u0416";
        int w = font.stringWidth(s);
        // Each row holds an anchor and the offset of the text's top left from the anchor point,
        // e.g. RIGHT shifts it left by the full width.
        int[][] cases = { { Graphics.TOP | Graphics.LEFT, 0, 0 }, { Graphics.TOP | Graphics.HCENTER, w / 2, 0 },
                { Graphics.TOP | Graphics.RIGHT, w, 0 }, { Graphics.BOTTOM | Graphics.LEFT, 0, font.getHeight() } };
        for (int i = 0; i < cases.length; i++) {
            Image im = Image.createImage(100, 30);
            font.drawString(canvas(im), s, 50, 15, cases[i][0], BACK);
            assertDrawn(im, s, 50 - cases[i][1], 15 - cases[i][2], BACK);
        }
        Image im = Image.createImage(60, 30);
        // An empty string must leave every pixel FILL.
        font.drawString(canvas(im), "", 20, 15, 0, BACK);
        assertDrawn(im, "", 0, 0, BACK);
    }

    @Test
    public void drawsCharsAndChar() throws Exception {
        Image im = Image.createImage(60, 30);
        Graphics g = canvas(im);
        font.drawChars(g, "xAbx".toCharArray(), 1, 2, 3, 4, 0x80FF80);
        // drawChar returns the advance it used, and here it continues the row drawChars began.
        assertEquals(width(0xDF), font.drawChar(g, '\u042F', 3 + font.stringWidth("Ab"), 4));
        assertDrawn(im, "Ab\u042F", 3, 4, 0x80FF80);
    }

    @Test
    public void splitsColorsAtCxAndRestoresTheClip() throws Exception {
        int ct = 0xFF0000;
        int cb = 0x0000FF;
        // The text starts at x = 2, so cx lands 2 pixels into the third W.
        int cx = 2 + font.stringWidth("WW") + 2;
        Image im = Image.createImage(60, 20);
        Graphics g = canvas(im);
        g.setClip(1, 1, 50, 18);
        font.drawString(g, "WWWW", 2, 3, 0, ct, cx, cb);
        // The split drawing must hand back the caller's clip exactly as set.
        assertEquals(1, g.getClipX());
        assertEquals(1, g.getClipY());
        assertEquals(50, g.getClipWidth());
        assertEquals(18, g.getClipHeight());
        assertDrawn(im, "WWWW", 2, 3, ct, cx, cb);
    }

    @Test
    public void makesAnEightStepGradient() {
        int[] p = font.makeGradient(0x11FF0000, 0x220000FF);
        assertEquals(8, p.length);
        assertEquals(0x220000FF, p[0]);
        // Middle steps drop alpha: p[1] is 7/8 blue and 1/8 red, 0xDF and 0x1F.
        assertEquals(0x1F00DF, p[1]);
        assertEquals(0x7F007F, p[4]);
        assertEquals(0x11FF0000, p[7]);
    }

    @Test
    public void redrawsRightWhenAnEvictedColorPairComesBack() throws Exception {
        // Six backgrounds in turn, with earlier ones coming back after others, each checked pixel
        // by pixel.
        int[] backs = { 0xFF0000, 0x00FF00, 0xFF0000, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x00FF00, 0xFF0000 };
        for (int i = 0; i < backs.length; i++) {
            Image im = Image.createImage(30, 20);
            font.drawString(canvas(im), "Ab", 2, 3, 0, backs[i]);
            assertDrawn(im, "Ab", 2, 3, backs[i]);
        }
        //- black on black, first on a new font: no unused slot may match it
        Image im = Image.createImage(30, 20);
        new BitmapFont("/F_r").drawString(canvas(im), "Ab", 2, 3, 0, TEXT);
        assertDrawn(im, "Ab", 2, 3, TEXT);
    }
}
