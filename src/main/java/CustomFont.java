import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .cf resource. All of the game's text is drawn with it.
 *
 * The .cf layout, all big-endian as DataOutputStream writes it: glyph height (byte), line height
 * (byte), glyph count (short), then for each glyph its character (char), advance (byte), width
 * (byte) and width x height pixels (a byte each, row by row). A pixel is 0 for no ink or 1, 2 or 3
 * for the first, second or third colour given to the constructor.
 */
class CustomFont {

    // glyph height and line advance in pixels
    int height, lineHeight;
    // the characters held, with the advance and the image of each
    char[] chars;
    int[] advances;
    Image[] glyphs;

    /**
     * The three colours are the glyph's body, its outline and a third ink. They are always drawn
     * opaque, so a top byte of 00 does not make an ink transparent.
     */
    public CustomFont(String resource, int body, int outline, int ink) {
        int[] colors = new int[]{ 0, 0xff000000 | body, 0xff000000 | outline, 0xff000000 | ink };
        try {
            DataInputStream input = new DataInputStream( getClass( ).getResourceAsStream( resource ) );
            height = input.readUnsignedByte( );
            lineHeight = input.readUnsignedByte( );
            int count = input.readUnsignedShort( );
            chars = new char[count];
            advances = new int[count];
            glyphs = new Image[count];
            for (int i = 0; i < count; ++i) {
                chars[i] = input.readChar( );
                advances[i] = input.readUnsignedByte( );
                int width = input.readUnsignedByte( );
                int[] rgb = new int[width * height];
                for (int p = 0; p < rgb.length; ++p) {
                    rgb[p] = colors[input.readUnsignedByte( )];
                }
                // a glyph with no pixels, such as the space, only advances
                if (width > 0) {
                    glyphs[i] = Image.createRGBImage( rgb, width, height, true );
                }
            }
            input.close( );
        } catch (Exception e) {
            throw new RuntimeException( "font " + resource + ": " + e );
        }
    }

    /**
     * The glyph's slot, or -1 for a character the font lacks; such a character is not drawn and
     * takes no room.
     */
    final int indexOf(char ch) {
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    public int getHeight() {
        return height;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /** The advance drawString uses for this character. */
    public int charWidth(char ch) {
        int i = indexOf( ch );
        return i < 0 ? 0 : advances[i];
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length( ); ++i) {
            width += charWidth( text.charAt( i ) );
        }
        return width;
    }

    /**
     * Anchors: LEFT, HCENTER or RIGHT with TOP or BOTTOM, as for Graphics.drawString. The glyphs
     * are images, so the Graphics' current colour plays no part.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (( anchor & Graphics.HCENTER ) != 0) {
            x -= stringWidth( text ) / 2;
        } else if (( anchor & Graphics.RIGHT ) != 0) {
            x -= stringWidth( text );
        }
        if (( anchor & Graphics.BOTTOM ) != 0) {
            y -= height;
        }
        for (int i = 0; i < text.length( ); ++i) {
            int glyph = indexOf( text.charAt( i ) );
            if (glyph >= 0) {
                if (glyphs[glyph] != null) {
                    g.drawImage( glyphs[glyph], x, y, Graphics.TOP | Graphics.LEFT );
                }
                x += advances[glyph];
            }
        }
    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        drawString( g, String.valueOf( ch ), x, y, anchor );
    }

    public void drawNumber(Graphics g, int number, int x, int y, int anchor) {
        drawString( g, String.valueOf( number ), x, y, anchor );
    }
}
