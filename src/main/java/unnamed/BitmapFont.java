/*
 * Renders text from a glyph sheet (a PNG plus a metrics stream) by turning each sheet pixel into
 * one of eight shades, then drawing each character's cell from a row image coloured for the
 * current pair of colours. The constructor fills the per-character metrics and the shade indices.
 * selectColors must pick or build a colour variant (palette plus lazily built row images) before
 * drawChar runs; drawChars and drawString do this for the caller. Each variant sits in a small
 * round-robin cache, and row images are built only when a character from that row is first drawn
 * in those colours.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {

    /**
     * Pixel height of one glyph row in the sheet; every glyph is drawn this tall.
     */
    private byte height;
    /**
     * Extra pixels added after every character's advance, in both measuring and drawing.
     */
    private byte spacing;

    private int imageWidth;
    private int imageHeight;

    /**
     * Advance width for each of the 224 encoded character codes, read from the metrics stream.
     */
    private byte[] advances;
    private byte[] xOffsets;
    /**
     * Which glyph row of the sheet holds each code; together with xOffsets it locates the glyph's
     * cell.
     */
    private byte[] rowIndices;

    /**
     * One palette index (0 to 7) per sheet pixel, stored row-major with imageWidth entries per
     * pixel row.
     */
    private byte[] glyphIndices;
    
    private int cacheSize;
    private ColorVariant[] variants;
    /**
     * Slot last handed out by selectColors; the next cache miss takes the slot after it.
     */
    private int nextVariant;
    /**
     * Variant used by drawChar and the glyph builders; it is null until selectColors first runs.
     */
    private ColorVariant current;
    
    //- shared pixel buffer for building glyph images
    private static int []  scratchRgb = null;
    
    //- instances
    private static BitmapFont regular;
    private static BitmapFont bold;

    
    //========================================================================
    //- color setting
    //========================================================================
    private class ColorVariant {
        public int color1;
        public int color2;
        /**
         * Eight colours from makeGradient; a null palette marks a slot that has never been filled.
         */
        public int[] palette;
        /**
         * Images of whole glyph rows in these colours, built on demand and indexed by row number.
         */
        public Image[] rowImages;
        public int[][] rowRgb;
        public boolean[] rowRgbReady;
    }
    
    
    
    //========================================================================
    //- instances
    //========================================================================
    public final static BitmapFont getRegular() {
        // Built on first request and then shared by every caller.
        if (regular == null) {
            regular = new BitmapFont("/F_r");
        } 
        return regular;
    }

    public final static BitmapFont getBold() {
        if (bold == null) 
        {
            bold = new BitmapFont("/F_b");
        } 
        return bold;
    }
    
    //========================================================================
    //- Constructor : load font resource
    //========================================================================
    public BitmapFont(String fontName) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(fontName + ".ftb");
            DataInputStream dis = new DataInputStream(is);
            spacing = 1; //- letter spacing
            Image img;
            try {
                img = Image.createImage(fontName + ".png");
            } catch (Throwable t) { return; }
            // The metrics stream holds height, spacing and cache size, then 224 advance bytes, in
            // that order.
            height = dis.readByte();
            spacing = dis.readByte();
            advances = new byte[224];
            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
            cacheSize = dis.readByte();
            variants = new ColorVariant[cacheSize];
            for (int i = 0; i < cacheSize; i++) {
                variants[i] = new ColorVariant();
            }
            nextVariant = 0;
            int[] argbImage = new int[imageWidth * imageHeight];
            img.getRGB(argbImage, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            glyphIndices = new byte[imageWidth * imageHeight];
            //- map the blue channel to a 3-bit palette index (dark pixels get high indices)
            for (int i = 0, iEnd = argbImage.length; i < iEnd; i++) {
                // Only the blue channel is used: blue 255 gives index 0, blue 200 gives 7 - 6 = 1,
                // and blue 0 gives 7.
                glyphIndices[i] = (byte) (7 - ((argbImage[i] & 0xff) >> 5));
            }
            xOffsets = new byte[224];
            rowIndices = new byte[224];
            byte x = 0;
            byte imageRow = 0;
            // Glyphs are packed left to right in code order; one that would reach the right edge
            // starts a new row at x 0.
            for (int i = 0; i < 224; i++) {
                advances[i] = dis.readByte();
                if (x + advances[i] >= imageWidth) {
                    x = 0;
                    imageRow++;
                }
                xOffsets[i] = x;
                rowIndices[i] = imageRow;
                x += advances[i];
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) { }
        }
    }

    
    
    //========================================================================
    //- char encoder
    //========================================================================
    private static final char encodeChar(char c) 
    {
        // Maps Unicode Cyrillic onto a single-byte layout: the letters 0x0410 to 0x044F drop by
        // 848, so 0x0410 becomes 192, and the two Yo letters get their own codes.
        switch (c) {
        case 0x0401: 
            c = 168; 
            break;
        case 0x0451: 
            c = 184; 
            break;
        default:     
            c = (c < 0x0410 || c > 0x044F) ? c : (char) (c - 848);
        }
        // char is unsigned, so codes below 32 wrap to large values here and fall into the
        // fallback. For example 'A' (65) becomes 33, and a newline (10) becomes 65514.
        c -= 32;
        // Any code outside the 224 entries is drawn as index 63.
        return (c < 224) ? c : 63;
    }
    
    
    //========================================================================
    //- calc string width
    //========================================================================
    public final int stringWidth(String s, int start, int num) {
        int width = 0;
        int end;
        // The end is clamped to the string length. Each character counts its advance plus spacing,
        // so "AB" with advances 5 and 6 and spacing 1 measures 13.
        if ((end = (start + num)) > s.length()) {
            end = s.length();
        }
        for (int i = start; i < end; ++i) {
            width += (advances[encodeChar(s.charAt(i))] + spacing);
        }
        return width;
    }

    public final int stringWidth(String s) {
        return stringWidth(s, 0, s.length());
    }

    //========================================================================
    //- calc chars width
    //========================================================================
    public final int charsWidth(char[] c, int start, int num) {
        int width = 0;
        int end;
        end = start + num;
        for (int i = start; i < end; ++i) {
            width += (advances[encodeChar(c[i])] + spacing);
        }
        return width;
    }

    
    //========================================================================
    //- Draw char
    //========================================================================
    public final int drawChar(Graphics g, char c, int x, int y) 
    {
        // Index 0 (a space) draws nothing but still returns its advance. Callers must have run
        // selectColors first so that current is set.
        if ((c = encodeChar(c)) != 0) 
        {
            // selectColors always gives a fresh variant a row-image array, so the image path is
            // the one taken after it. The RGB path draws straight from the cached row pixels
            // instead.
            if (current.rowImages != null) {
                g.drawRegion(getGlyphImage(
                        rowIndices[c]), 
                        xOffsets[c], 0, 
                        advances[c], height, 
                        Sprite.TRANS_NONE, x, y, 0);
            }
            else {
                g.drawRGB(getGlyphRgb(rowIndices[c]), xOffsets[c], 
                        imageWidth, x, y, advances[c], height, false);
            }
        }
        // The return value is the pen step: the advance plus spacing.
        return advances[c] + spacing;
    }

    
    //========================================================================
    //- draw chars
    //========================================================================
    public final void drawChars(Graphics g, char[] c, int start, int num, 
                                int x, int y, int cb) 
    {
        int end = start + num;
        // The glyph's dark pixels take the Graphics colour, and its light pixels take cb.
        selectColors(g.getColor(), cb);
        for (int i = start; i < end; i++) {
            x += drawChar(g, c[i], x, y);
        }
    }

    
    //========================================================================
    //- draw string
    //========================================================================
    public final void drawString(Graphics g, String str, 
                                    int x, int y, int anchor, int color) {
        drawString(g, str, x, y, anchor, color, Integer.MAX_VALUE, color);
    }
    
    public final void drawString(Graphics g, String str, int x, int y, 
                                    int anchor, int ct, int cx, int cb) 
    {
        int i;
        int w;
        int iEnd;
        if ((iEnd = str.length()) != 0) 
        {
            // Only horizontal centring, right alignment and bottom alignment move the pen; any
            // other anchor draws from the top-left corner.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= (stringWidth(str) / 2);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= stringWidth(str);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
            // The caller's clip is saved here because the colour split below narrows it.
            int cp0x = g.getClipX();
            int cp0y = g.getClipY();
            int cp0w = g.getClipWidth();
            int cp0h = g.getClipHeight();
            int cp1x;
            selectColors(g.getColor(), ct);
            for (i = 0; i < iEnd; i++) {
                w = drawChar(g, str.charAt(i), x, y);
                // When a glyph would cross cx, it has already been drawn in ct colours. The
                // colours switch to cb, the clip is cut to start at cx, and the same glyph is
                // drawn again, so the colour change falls exactly at cx.
                if (x + w > cx) {
                    selectColors(g.getColor(), cb);
                    cp1x = Math.max(cx, cp0x);
                    // This keeps the original right edge: with a clip of x 0, width 240 and cx
                    // 100, the new clip is x 100, width 140.
                    g.setClip(cp1x, cp0y, cp0w + cp0x - cp1x, cp0h);
                    cx = Integer.MAX_VALUE;
                    // The glyph is redrawn in the new colours. cx was reset just above, so the
                    // split happens only once.
                    i--;
                } else {
                    x += w;
                }
            }
            // The caller's clip is restored whether or not a split occurred.
            g.setClip(cp0x, cp0y, cp0w, cp0h);
        }
    }

    
    //========================================================================
    //- get height
    //========================================================================
    public final short getHeight() {
        return this.height;
    }

    
    
    //========================================================================
    //- make palette
    //========================================================================
    public final int[] makeGradient(int color1, int color2) {
        int n;
        int i;
        n = 8;
        int[] palette = new int[n];
        int R0 = (color1 & 0x00ff0000) >> 16;
        int G0 = (color1 & 0x0000ff00) >> 8;
        int B0 = (color1 & 0x000000ff) >> 0;
        int R1 = (color2 & 0x00ff0000) >> 16;
        int G1 = (color2 & 0x0000ff00) >> 8;
        int B1 = (color2 & 0x000000ff) >> 0;
        // Index 0, the lightest sheet pixel, gets color2, and index 7, the darkest, gets color1.
        palette[0] = color2;
        for (i = 1; i < n - 1; i++) {
            // Each channel mixes i eighths of color1 with the rest from color2. For white and
            // black, i = 2 gives (2*255) >> 3 = 63, which is 0x3F3F3F; the top byte of these
            // middle entries is left 0.
            int R = ((n - i) * R1 + i * R0) >> 3;
            int G = ((n - i) * G1 + i * G0) >> 3;
            int B = ((n - i) * B1 + i * B0) >> 3;
            palette[i] = R << 16 | G << 8 | B << 0;
        }
        palette[n - 1] = color1;
        return palette;
    }

    //========================================================================
    //- get glyph rgb 
    //========================================================================
    private int[] getGlyphRgb(byte imageRow) 
    {
        // The per-row flag means a row's pixels are converted once for each variant.
        if (!current.rowRgbReady[imageRow]) {
            current.rowRgbReady[imageRow] = true;
            int size = (height * imageWidth);
            // Row r starts r * height * imageWidth entries into glyphIndices.
            int first = (imageRow * size);
            if (current.rowRgb[imageRow] == null) {
                current.rowRgb[imageRow] = new int[imageWidth * height];
            }
            int[] rgb = current.rowRgb[imageRow];
            int[] palette = current.palette;
            for (int i = 0; i < size; i++) {
                rgb[i] = palette[glyphIndices[first + i]];
            }
        }
        return current.rowRgb[imageRow];
    }

    //========================================================================
    //- get glyph image 
    //========================================================================
    private Image getGlyphImage(byte imageRow) {
        // Row images are created once for each variant and row; a new variant starts from a fresh
        // array.
        if (current.rowImages[imageRow] == null) {
            int size = height * imageWidth;
            int first = imageRow * size;
            for (int i = 0; i < size; i++) {
                // The shared scratch buffer is refilled from the current palette and used only for
                // this createRGBImage call.
                scratchRgb[i] = current.palette[glyphIndices[first + i]];
            }
            return current.rowImages[imageRow] = Image.createRGBImage(
                       scratchRgb, imageWidth, height, false);
        }
        return current.rowImages[imageRow];
    }
    
    
    //========================================================================
    //- select color
    //========================================================================
    private final void selectColors(int color1, int color2) {
        // Repeated calls with the same pair return at once, keeping the current variant.
        if (current != null && current.color1 == color1
                && current.color2 == color2) {
            return;
        }
        for (int i = 0; i < cacheSize; ++i) {
            //- a slot with no palette is unused yet and holds no colors
            if (variants[i].palette != null
                    && color1 == variants[i].color1 && color2 == variants[i].color2) {
                current = variants[i];
                return;
            }
        }
        // On a miss, the next slot round-robin is overwritten; its old row images are dropped with
        // the new array. The first miss uses slot 1.
        nextVariant = (nextVariant + 1) % cacheSize;
        current = variants[nextVariant];
        // Up to 12 glyph rows can be cached for each colour pair.
        current.rowImages = new Image[12];
        // The scratch buffer is static and shared by all fonts, so it only grows to fit the
        // largest row.
        if (scratchRgb == null || scratchRgb.length < imageWidth * height) {
            scratchRgb = new int[imageWidth * height];
        }
        current.color1 = color1;
        current.color2 = color2;
        current.palette = makeGradient(color1, color2);
    }

}
