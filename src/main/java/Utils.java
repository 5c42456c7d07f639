import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing, text and random helpers shared by all screens. GameScreen2 calls them as Utils.*,
 * the other screens through the subclass SmsSender.
 */
public class Utils {
    /** Pale gold of the game's frames, used for panel borders and for '#' text. */
    private static final int GOLD = 0xFFF3A6;
    /** Brown of the game's frames, used for inner borders and the selection bar. */
    private static final int BROWN = 0x805313;
    /**
     * MIDP Sprite.TRANS_* codes by quarter turn: NONE, ROT90, ROT180, ROT270, then MIRROR,
     * MIRROR_ROT90, MIRROR_ROT180, MIRROR_ROT270.
     */
    private static final byte[] TRANSFORMS = {0, 5, 3, 6, 2, 7, 1, 4};

    /** Loads a resource image, or returns null when it is absent or cannot be decoded. */
    static Image loadImage(String path) {
        try {
            // Exceptions of any kind become null, but Errors such as OutOfMemoryError still pass
            // through.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns image when it is loaded, otherwise loads it from path. */
    static Image ensureImage(Image image, String path) {
        return image != null ? image : loadImage(path);
    }

    /**
     * Draws the region (sx, sy, w, h) of image at (dx, dy) with a MIDP Sprite.TRANS_* transform.
     * A missing image or an empty region draws nothing.
     */
    static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        // g.drawRegion throws NullPointerException for a null image. This guard turns that, and
        // any empty region, into a no-op.
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, anchor);
    }

    /**
     * Draws the part (sx, sy, w, h) of image at (dx, dy) by clipping, so a region reaching past the
     * image edge is cut off instead of failing. The caller's clip is restored.
     */
    static void drawClipped(Graphics g, Image image, int dx, int dy, int sx, int sy, int w, int h) {
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so the part never draws outside the caller's
        // clip.
        g.clipRect(dx, dy, w, h);
        // Shifting the whole image by (-sx, -sy) puts the part at (dx, dy). For example, with sx
        // 32 the image starts at dx-32 and only dx..dx+w-1 shows.
        g.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the digits of text from a strip of 10 glyphs (0 to 9), each cw by ch, left to right from
     * (x, y). Other characters leave a blank cell.
     */
    static void drawNumber(Graphics g, Image digits, String text, int x, int y, int cw, int ch) {
        for (int i = 0; i < text.length(); ++i) {
            // Characters below '0' give a negative digit and are skipped like any other non-digit.
            // Every position still advances by cw.
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                // Glyph n sits at n*cw in the strip; with cw 8, digit 3 is taken from x 24.
                drawRegion(g, digits, digit * cw, 0, cw, ch, 0, x + i * cw, y, 0);
            }
        }
    }

    /**
     * Dialogue frame: a black body when filled, and a border of style rings (1 or 3 are used),
     * alternating gold and brown from the outside in. The caller's colour is restored.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, boolean filled, int style) {
        int color = g.getColor();
        if (filled) {
            g.setColor(0);
            g.fillRect(x, y, w, h);
        }
        for (int i = 0; i < style; ++i) {
            g.setColor(i % 2 == 0 ? GOLD : BROWN);
            // Each ring sits one pixel inside the previous one, and w-1 makes drawRect cover
            // exactly w pixels. Style 3 draws gold, brown and gold at insets 0, 1 and 2.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        g.setColor(color);
    }

    /**
     * Boxed list: a panel with one centred line per fontHeight, starting 5 pixels below the top.
     * With cursor, line selected sits on a brown bar in gold; other lines are white.
     */
    static void drawMenu(Graphics g, String[] lines, int x, int y, int w, int h, int selected, boolean cursor) {
        int color = g.getColor();
        Font font = g.getFont();
        drawPanel(g, x, y, w, h, true, 3);
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] == null) {
                continue;
            }
            // Rows are placed by index, so a null entry leaves its row blank instead of moving
            // later lines up.
            int lineY = y + 5 + i * font.getHeight();
            if (cursor && i == selected) {
                g.setColor(BROWN);
                // The bar starts 3 pixels in, inside the three border rings drawn by drawPanel.
                g.fillRect(x + 3, lineY, w - 6, font.getHeight());
                g.setColor(GOLD);
            } else {
                g.setColor(0xFFFFFF);
            }
            // A line wider than the box gets a negative offset and spills past both sides.
            g.drawString(lines[i], x + (w - font.stringWidth(lines[i])) / 2, lineY, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
    }

    /**
     * Outlines rows by cols cells of cellW by cellH, gapX and gapY apart, from (x, y) in the current
     * colour.
     */
    static void drawGrid(Graphics g, int x, int y, int rows, int cols, int cellW, int cellH, int gapX, int gapY) {
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                // cellW-1 is used because drawRect(w) spans w+1 pixels; this way each outline
                // covers exactly cellW by cellH.
                g.drawRect(x + col * (cellW + gapX), y + row * (cellH + gapY), cellW - 1, cellH - 1);
            }
        }
    }

    /**
     * Draws one line of text whose markers, put in by ItemTable.buildDescription, pick colours:
     * '#' gold (name and first attribute), '$' green (second attribute), '*' orange (third
     * attribute), '/' back to the caller's colour (the values). A marker is not drawn but keeps its
     * own width as a gap, so the drawn line is as wide as Font.stringWidth of the marked string
     * (the marquee's scroll length). The caller's colour is restored.
     */
    static void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        Font font = g.getFont();
        int color = g.getColor();
        if ((anchor & Graphics.HCENTER) != 0) {
            // The anchor is resolved by hand because the text is drawn in pieces. The width of the
            // whole marked string, markers included, is used.
            x -= font.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(text);
        }
        int vertical = anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM);
        // Each piece is drawn LEFT-anchored. Only the caller's vertical anchor is kept, and TOP is
        // used when it gives none of TOP, BASELINE or BOTTOM.
        anchor = Graphics.LEFT | (vertical != 0 ? vertical : Graphics.TOP);
        int start = 0;
        // i runs one past the end so that the run after the last marker is still drawn.
        for (int i = 0; i <= text.length(); ++i) {
            int marker = i < text.length() ? "#$*/".indexOf(text.charAt(i)) : -1;
            if (marker < 0 && i < text.length()) {
                continue;
            }
            if (i > start) {
                g.drawSubstring(text, start, i - start, x, y, anchor);
                x += font.substringWidth(text, start, i - start);
            }
            if (marker >= 0) {
                // '/' (marker 3) restores the colour the caller had on entry.
                g.setColor(marker == 0 ? GOLD : marker == 1 ? 0x78DC5A : marker == 2 ? 0xFF7828 : color);
                x += font.charWidth(text.charAt(i));
            }
            start = i + 1;
        }
        g.setColor(color);
    }

    /**
     * Wraps text into lines no wider than width pixels in font, one character at a time (the texts
     * are Chinese, without spaces). '&' and '\n' force a line break; '\r' is dropped. A null text
     * gives no lines.
     */
    static Vector wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            // The break adds the line even when it is empty, so "&&" gives a blank line.
            if (c == '&' || c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int charWidth = font.charWidth(c);
            // The length check keeps a character wider than width from producing an empty line; it
            // goes on a line by itself.
            if (lineWidth + charWidth > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        // Text ending in a break gives no empty last line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }

    /** wrapText with the game font, as an array. */
    static String[] splitLines(String text, int width, GameScreen app) {
        Vector lines = wrapText(text, width, GameScreen.font);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Returns 0 to n-1 (0 when n is not positive). */
    static int randomInt(Random random, int n) {
        // Random.nextInt throws IllegalArgumentException for n <= 0, hence the guard.
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * MIDP Sprite.TRANS_* code for an image mirrored (non-zero) about its vertical axis and then
     * rotated clockwise. rotation is in degrees (0, 90, 180, 270) or in quarter turns (0 to 3).
     */
    static byte toTransform(int mirror, int rotation) {
        // Multiples of 90 count as degrees, and 1..3 pass through as quarter turns. & 3 wraps the
        // result: 450 gives 5, then 1 (ROT90), and -90 gives -1, then 3 (ROT270).
        int quarter = (rotation % 90 == 0 ? rotation / 90 : rotation) & 3;
        // The mirrored codes start at index 4 of TRANSFORMS.
        return TRANSFORMS[(mirror != 0 ? 4 : 0) + quarter];
    }
}
