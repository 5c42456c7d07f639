import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One animation, read from a plain-text ".ani" resource (UTF-8, LF or CRLF line ends).
 *
 * Format, one statement per line; words are separated by spaces or tabs, "#" starts a comment
 * that runs to the end of the line, blank lines are ignored:
 *
 *   image <path>        an image (path without spaces) the frames cut their parts from.
 *                       Images are numbered 0, 1, ... in the order of their image lines.
 *   action              starts the next action. The first action line starts action 0, the next
 *                       one action 1, and so on; words after "action" are ignored (a name, say).
 *                       f lines before the first action line belong to action 0. Give every
 *                       action at least one frame: callers step frames modulo frames[a].length.
 *   f <img> <sx> <sy> <w> <h> <dx> <dy>  [<ex> <ey>  [<cx> <cy> <cw> <ch>  [<ax> <ay> <aw> <ah>
 *     [<bx> <by> <bw> <bh>]]]]
 *                       appends one frame to the current action:
 *                       img        index of the image line;
 *                       sx sy w h  the part of that image the frame shows (w or h 0: draws nothing);
 *                       dx dy      top-left of that part relative to the anchor (the unit's x,y,
 *                                  its feet), e.g. -12 -48 for a 24x48 part standing on the anchor;
 *                       ex ey      half-width and half-height around the anchor (getExtent, used
 *                                  to skip units off screen); left out: the smallest extent that
 *                                  holds the image part;
 *                       cx cy cw ch  collision box at the feet (getBox: map and unit blocking);
 *                       ax ay aw ah  attack box (getAttackBox);
 *                       bx by bw bh  body box (getBodyBox).
 *                       Boxes are relative to the anchor; a box left out is 0 0 0 0 (no box).
 *
 * Example: action 0 of one frame, action 1 of two frames with boxes:
 *   image /others/ss2.png
 *   action idle
 *   f 0 0 0 8 8 -4 -4
 *   action down
 *   f 0 0 0 8 8 -4 -4  4 4  -4 -2 8 2
 *   f 0 0 0 8 8 -4 -2  4 6  -4 -2 8 2  4 -4 8 8  -4 -4 8 8
 *
 * Drawn or queried with flip, a frame is mirrored about the anchor's vertical line: the part is
 * drawn with TRANS_MIRROR at x - (dx + w), and a box (x, y, w, h) becomes (-(x + w), y, w, h).
 * A frame index past the end of its action gives the action's last frame (callers hold a dead or
 * finished unit at frames[a].length), a negative one gives frame 0. An action that does not exist
 * or has no frames draws nothing and has empty boxes and a zero extent.
 */
public class FrameData {
    /** frames[action][frame] = row of that frame in frameTable. */
    int[][] frames;
    /**
     * One row per f line: img, sx, sy, w, h, dx, dy, ex, ey, cx, cy, cw, ch, ax, ay, aw, ah, bx,
     * by, bw, bh.
     */
    int[][] frameTable;
    String[] imagePaths;
    Image[] images;

    /**
     * Everything is built in one pass over the parsed lines. Frames refer to images by index only,
     * so image lines may come before or after the f lines that use them. All images are loaded
     * here; release() drops them and draw() loads them again.
     */
    public FrameData(String path) {
        Vector lines = parseLines(GameScreen2.app.readResourceText(path));
        Vector paths = new Vector();
        Vector actions = new Vector();
        Vector rows = new Vector();
        Vector action = null;
        for (int i = 0; i < lines.size(); ++i) {
            String[] words = (String[]) lines.elementAt(i);
            // parseLines keeps only lines with at least one word, so words[0] always exists. An
            // image line must still carry its path in words[1].
            if (words[0].equals("image")) {
                paths.addElement(words[1]);
            } else if (words[0].equals("action")) {
                action = new Vector();
                actions.addElement(action);
            } else if (words[0].equals("f")) {
                if (action == null) {
                    action = new Vector();
                    actions.addElement(action);
                }
                // The 21 columns follow the row layout in frameTable. Numbers left out stay 0,
                // which is the "no box" default. Numbers past the 21st are ignored by the k <=
                // row.length bound.
                int[] row = new int[21];
                for (int k = 1; k < words.length && k <= row.length; ++k) {
                    // A word that is not an integer throws NumberFormatException and ends the
                    // constructor.
                    row[k - 1] = Integer.parseInt(words[k]);
                }
                // "f" plus 7 numbers is 8 words, so fewer than 10 words means ey is missing. A
                // lone ex is then overwritten too. E.g. dx -4, w 24 gives max(4, 20) = 20; dy -48,
                // h 48 gives max(48, 0) = 48.
                if (words.length < 10) {
                    // No extent given: the smallest one that holds the image part.
                    row[7] = Math.max(Math.abs(row[5]), Math.abs(row[5] + row[3]));
                    row[8] = Math.max(Math.abs(row[6]), Math.abs(row[6] + row[4]));
                }
                // rows is copied into frameTable in order, so this position becomes the row's
                // frameTable index.
                action.addElement(new Integer(rows.size()));
                rows.addElement(row);
            }
        }
        // A file with no actions still builds: frames is empty and every lookup returns the empty
        // result.
        if (actions.size() == 0) {
            System.out.println("FrameData: no actions in " + path);
        }
        frames = new int[actions.size()][];
        for (int a = 0; a < frames.length; ++a) {
            Vector list = (Vector) actions.elementAt(a);
            frames[a] = new int[list.size()];
            for (int f = 0; f < frames[a].length; ++f) {
                frames[a][f] = ((Integer) list.elementAt(f)).intValue();
            }
        }
        frameTable = new int[rows.size()][];
        rows.copyInto(frameTable);
        imagePaths = new String[paths.size()];
        paths.copyInto(imagePaths);
        images = new Image[imagePaths.length];
        for (int i = 0; i < images.length; ++i) {
            images[i] = Utils.loadImage(imagePaths[i]);
        }
    }

    /**
     * Splits a text into its statements: one String[] of words per line that holds any, with "#"
     * comments and the line ends (LF or CRLF) removed. Used for .ani and .map files.
     */
    static Vector parseLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        // Splits on LF only. A CR left before it is <= ' ', so the word loop drops it. Text after
        // the last LF still forms a line.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            // A '#' anywhere, even inside a word, cuts the rest of the line.
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            Vector words = new Vector();
            int i = 0;
            while (i < line.length()) {
                // Every char <= ' ' separates words: space, tab, CR and the other control chars.
                while (i < line.length() && line.charAt(i) <= ' ') {
                    ++i;
                }
                int wordStart = i;
                while (i < line.length() && line.charAt(i) > ' ') {
                    ++i;
                }
                if (i > wordStart) {
                    words.addElement(line.substring(wordStart, i));
                }
            }
            if (words.size() > 0) {
                String[] array = new String[words.size()];
                words.copyInto(array);
                lines.addElement(array);
            }
        }
        return lines;
    }

    int frameCount(int action) {
        if (action < 0 || action >= frames.length) {
            return 0;
        }
        return frames[action].length;
    }

    /** The frameTable row for (action, frame), the frame clamped into the action; null if none. */
    int[] frameRow(int action, int frame) {
        if (action < 0 || action >= frames.length || frames[action].length == 0) {
            return null;
        }
        // Clamped above first, then below. The length was checked non-zero, so the index always
        // ends in range.
        if (frame >= frames[action].length) {
            frame = frames[action].length - 1;
        }
        if (frame < 0) {
            frame = 0;
        }
        return frameTable[frames[action][frame]];
    }

    void draw(Graphics g, int x, int y, int action, int frame, boolean flip) {
        int[] row = frameRow(action, frame);
        // A part of zero size returns before the image is touched, so it never causes a load.
        if (row == null || row[3] <= 0 || row[4] <= 0) {
            return;
        }
        // Images dropped by release() are loaded again on the next draw.
        images[row[0]] = Utils.ensureImage(images[row[0]], imagePaths[row[0]]);
        if (images[row[0]] == null) {
            return;
        }
        if (flip) {
            // Mirrored part, e.g. anchor x 100, dx -4, w 24: unflipped it covers 96..120; flipped
            // it starts at 100 - 20 = 80 and covers 80..104.
            g.drawRegion(images[row[0]], row[1], row[2], row[3], row[4], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - (row[5] + row[3]), y + row[6], Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(images[row[0]], row[1], row[2], row[3], row[4], javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x + row[5], y + row[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The box stored at column first of the frame's row, mirrored when flip. */
    Rect box(int action, int frame, boolean flip, int first) {
        int[] row = frameRow(action, frame);
        if (row == null) {
            return new Rect();
        }
        // E.g. box 4 -4 8 8 flipped becomes -12 -4 8 8. A box centred on the anchor, like -4 -2 8
        // 2, keeps its x.
        int x = flip ? -(row[first] + row[first + 2]) : row[first];
        return new Rect(x, row[first + 1], row[first + 2], row[first + 3]);
    }

    Rect getBox(int action, int frame, boolean flip) {
        return box(action, frame, flip, 9);
    }

    Rect getAttackBox(int action, int frame, boolean flip) {
        return box(action, frame, flip, 13);
    }

    Rect getBodyBox(int action, int frame, boolean flip) {
        return box(action, frame, flip, 17);
    }

    /**
     * A new array on every call, so the caller may change it.
     */
    int[] getExtent(int action, int frame) {
        int[] row = frameRow(action, frame);
        if (row == null) {
            return new int[] {0, 0};
        }
        return new int[] {row[7], row[8]};
    }

    /**
     * Only the image references are dropped; paths and frame tables stay, so draw() can reload.
     */
    void release() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }
}
