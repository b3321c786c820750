/*
 * Checks CustomFont by drawing with the emulator's real images. Per-character widths must add up
 * to the string width, the anchors must move the ink into the expected box, and glyph pixels must
 * come out in the constructor's colours whatever colour the Graphics holds. One font is built for
 * the whole class once the phone has started. Each drawing test renders onto a 132 by 40 green
 * image and reads its pixels back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CustomFontTest {

    /**
     * OUTLINE has a top byte of 00, but the constructor ORs in 0xff000000, so its ink reads back
     * as opaque black and the colour test looks for 0xff000000 instead.
     */
    static final int PAPER = 0xff00ff00, BODY = 0xffff0000, OUTLINE = 0x00000000, INK = 0xff0000ff;

    static CustomFont font;

    @BeforeClass
    public static void startThePhone() throws Exception {
        // images need the emulator's device
        Phone.start( );
        // Built here and not in a static initializer, because the constructor's createRGBImage
        // needs the device that Phone.start brings up.
        font = new CustomFont( "/font.cf", BODY, OUTLINE, INK );
    }

    /** Draws on green paper and returns the box the ink covers: left, top, right, bottom. */
    static int[] inkBox(String text, int x, int y, int anchor, int[] pixels) {
        Image image = Image.createImage( 132, 40 );
        Graphics g = image.getGraphics( );
        g.setColor( PAPER );
        g.fillRect( 0, 0, 132, 40 );
        // drawString paints images, so a pixel in this colour would fail the colour test in the
        // test below.
        g.setColor( 0x123456 );
        font.drawString( g, text, x, y, anchor );
        image.getRGB( pixels, 0, 132, 0, 0, 132, 40 );
        // Starts inverted, so the first inked pixel sets all four sides; with no ink the box stays
        // {132, 40, -1, -1}.
        int[] box = { 132, 40, -1, -1 };
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] != PAPER) {
                // getRGB filled the array with a scanlength of 132, so pixel i sits at column i %
                // 132 and row i / 132.
                box[0] = Math.min( box[0], i % 132 );
                box[1] = Math.min( box[1], i / 132 );
                box[2] = Math.max( box[2], i % 132 );
                box[3] = Math.max( box[3], i / 132 );
            }
        }
        return box;
    }

    @Test
    public void stringWidthIsTheSumOfCharWidths() {
        String text = "Menü: 75% Wö!";
        int sum = 0;
        for (int i = 0; i < text.length( ); ++i) {
            // Each character must have a positive width, so one the font lacks, whose width is 0,
            // fails here instead of silently dropping out of the sum.
            assertTrue( font.charWidth( text.charAt( i ) ) > 0 );
            sum += font.charWidth( text.charAt( i ) );
        }
        assertEquals( sum, font.stringWidth( text ) );
    }

    @Test
    public void anchorsPlaceTheText() {
        int[] pixels = new int[132 * 40];
        int width = font.stringWidth( "Hg" ), height = font.getHeight( );
        // HCENTER moves x left by width / 2 and BOTTOM moves y up by the height. With a width of
        // 13, the ink spans columns 60 to 72 and ends at row 29, one above y.
        int[] box = inkBox( "Hg", 66, 30, Graphics.HCENTER | Graphics.BOTTOM, pixels );
        assertEquals( 66 - width / 2, box[0] );
        assertEquals( 66 - width / 2 + width - 1, box[2] );
        assertEquals( 30 - height, box[1] );
        assertEquals( 29, box[3] );

        // RIGHT moves x left by the whole width, so the ink ends at column 99, just left of the
        // anchor; TOP leaves y as given.
        box = inkBox( "Hg", 100, 2, Graphics.RIGHT | Graphics.TOP, pixels );
        assertEquals( 100 - width, box[0] );
        assertEquals( 99, box[2] );
        assertEquals( 2, box[1] );
        assertEquals( 2 + height - 1, box[3] );
    }

    @Test
    public void inksComeInTheGivenColoursWhateverTheGraphicsColour() {
        int[] pixels = new int[132 * 40];
        inkBox( "Wö", 0, 0, Graphics.LEFT | Graphics.TOP, pixels );
        boolean body = false, outline = false;
        for (int i = 0; i < pixels.length; ++i) {
            int p = pixels[i];
            assertTrue( Integer.toHexString( p ), p == PAPER || p == BODY || p == 0xff000000 || p == INK );
            body |= p == BODY;
            outline |= p == 0xff000000;
        }
        assertTrue( body );
        assertTrue( "a top byte of 00 still draws the outline", outline );
    }
}
