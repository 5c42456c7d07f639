/*
 * Loads a sample animation file through FrameData and checks its action and frame counts, extents,
 * and boxes, both plain and mirrored. It then draws one frame onto blank images and compares
 * pixels. The game must be started first, because FrameData reads its resources through the
 * running app.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameDataTest {
  /**
   * Flattens a Rect into an array so that assertArrayEquals can compare all four values.
   */
  static int[] box(Rect r) {
    return new int[] {r.x, r.y, r.width, r.height};
  }

  @Test
  public void readsActionsFramesBoxesAndDrawsMirrored() throws Exception {
    Emulator.start(); // sets GameScreen2.app, through which FrameData reads resources
    FrameData data = new FrameData("/testdata/sample.ani");
    assertEquals(2, data.frames.length);
    assertEquals(1, data.frameCount(0));
    assertEquals(2, data.frameCount(1));
    // Action 2 does not exist, so its frame count is 0.
    assertEquals(0, data.frameCount(2));
    assertArrayEquals(new int[] {5, 20}, data.getExtent(0, 0)); // left out: held by the image part
    assertArrayEquals(new int[] {6, 20}, data.getExtent(1, 0));
    assertArrayEquals(new int[] {-4, -3, 8, 3}, box(data.getBox(1, 0, false)));
    assertArrayEquals(new int[] {-15, -18, 10, 6}, box(data.getAttackBox(1, 0, false)));
    // Mirroring maps x to -(x + width): -(-15 + 10) = 5, with y, width and height unchanged.
    assertArrayEquals(new int[] {5, -18, 10, 6}, box(data.getAttackBox(1, 0, true)));
    assertArrayEquals(new int[] {-4, -19, 8, 19}, box(data.getBodyBox(1, 0, false)));
    // Unmirrored, this frame's box starts at -6, the value shown by the last-frame case below;
    // mirrored, -(-6 + 8) = -2.
    assertArrayEquals(new int[] {-2, -3, 8, 3}, box(data.getBox(1, 1, true)));
    assertArrayEquals(new int[] {0, 0, 0, 0}, box(data.getAttackBox(1, 1, false)));
    assertArrayEquals("past the end: the last frame", new int[] {-6, -3, 8, 3}, box(data.getBox(1, 9, false)));
    // Action 0, frame 0 has no box, so every value is zero.
    assertArrayEquals(new int[] {0, 0, 0, 0}, box(data.getBox(0, 0, false)));

    // Frame 1 of action 1 is a 12 x 20 part whose left edge is 8 px left of the anchor (20, 30).
    int colour = pixel(Image.createImage("/mans/m0.png"), 0, 0);
    Image canvas = Image.createImage(40, 40);
    data.draw(canvas.getGraphics(), 20, 30, 1, 1, false);
    // The part covers x 12 to 23, so x 13 shows its colour and x 26 shows the blank white canvas.
    assertEquals(colour, pixel(canvas, 13, 20));
    assertEquals(0xFFFFFF, pixel(canvas, 26, 20));
    canvas = Image.createImage(40, 40);
    // Mirrored about x 20, the part covers x 17 to 28, so the two pixels swap.
    data.draw(canvas.getGraphics(), 20, 30, 1, 1, true);
    assertEquals(0xFFFFFF, pixel(canvas, 13, 20));
    assertEquals(colour, pixel(canvas, 26, 20));
    Graphics unused = null;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so that only RGB is compared.
    return rgb[0] & 0xFFFFFF;
  }
}
