/*
 * Puts a Canvas on the display whose paint clears it to white, then draws sample rows with the
 * regular and bold bitmap fonts to show anchors, Cyrillic text, a background split into two
 * colours and drawChars. The glyphs take the Graphics colour set before each call, and the last
 * colour argument is the background they blend into.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

//========================================================================
//- example MIDlet: shows both fonts as a game's Canvas.paint draws them
//========================================================================
public class FontDemo extends MIDlet {

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
                BitmapFont regular = BitmapFont.getRegular();
                BitmapFont bold = BitmapFont.getBold();
                int w = getWidth();
                // Rows sit one glyph height plus 4 pixels apart.
                int line = regular.getHeight() + 4;
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, w, getHeight());
                g.setColor(0x000000);
                regular.drawString(g, "Top left", 2, 2, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                bold.drawString(g, "Centred", w / 2, 2 + line, Graphics.HCENTER, 0xFFFFFF);
                regular.drawString(g, "Right-aligned", w - 2, 2 + 2 * line, Graphics.RIGHT, 0xFFFFFF);
                // With the BOTTOM anchor the text ends at y = 2 + 4*line, so it sits just above
                // the next string, whose anchor 0 puts its top at that same y.
                bold.drawString(g, "By its bottom", 2, 2 + 4 * line, Graphics.BOTTOM, 0xFFFFFF);
                regular.drawString(g, "Съешь же ещё этих мягких булок", 2, 2 + 4 * line, 0, 0xFFFFFF);
                //- black glyphs over pink left of the string's middle and light blue right of it
                String split = "Split in two colours";
                // The string starts at x = 2, so cx falls at the middle of its drawn width.
                int cx = 2 + bold.stringWidth(split) / 2;
                bold.drawString(g, split, 2, 2 + 5 * line, 0, 0xFFB0B0, cx, 0xB0C0FF);
                g.setColor(0x006000);
                // Offset 1 and length 9 draw only the nine letters between the angle brackets, in
                // the dark green set just above.
                regular.drawChars(g, "<drawChars>".toCharArray(), 1, 9, 2, 2 + 6 * line, 0xFFFFFF);
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
