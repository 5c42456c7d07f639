import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GateScrollTest {
  @Test
  public void viewAndRingBufferFollowTheHero() throws Exception {
    Emulator.toMainMenu();
    // Scene 1 is 20 x 24 tiles of 16 px: 15 x 20 are visible, so the view can scroll 80 px
    // across and 64 px down.
    GameScreen2 world = GateEnterTest.enterGate(1);
    assertEquals(0, world.scrollX);
    assertEquals(0, world.scrollY);
    Emulator.hold(Emulator.DOWN, 3000);
    assertEquals("scrolled to the bottom", 64, world.scrollY);
    Emulator.hold(Emulator.RIGHT, 2500);
    assertEquals("scrolled to the right", 80, world.scrollX);
    // Lets the last scroll be drawn before the screen positions are compared.
    Thread.sleep(200);
    // The hero is drawn where the view puts it, on screen.
    assertEquals(world.hero.x - world.scrollX, world.hero.screenX);
    assertEquals(world.hero.y - world.scrollY, world.hero.screenY);
    // Every cell of the ring buffer shows the map tile the buffer origin says it holds.
    TileMap map = world.tileMap;
    int[] pixel = new int[1];
    int[] tile = new int[1];
    for (int bc = 0; bc < world.bufferCols; bc++) {
      for (int br = 0; br < world.bufferRows; br++) {
        // Buffer column bc holds the map column at its wrapped distance from bufferStartCol.
        // Adding bufferCols keeps the % operand non-negative. With 16 columns, start 5 and bc 2:
        // (2 - 5 + 16) % 16 = 13.
        int col = world.tileOffsetX + (bc - world.bufferStartCol + world.bufferCols) % world.bufferCols;
        int row = world.tileOffsetY + (br - world.bufferStartRow + world.bufferRows) % world.bufferRows;
        // Samples each cell's centre, 8 px in, away from the tile edges.
        world.mapBuffer.getRGB(pixel, 0, 1, bc * 16 + 8, br * 16 + 8, 1, 1);
        ImageAsset asset = map.getImageAsset(map.tiles[map.layers[0][col][row]].assetId);
        Image image = Utils.ensureImage(asset.image, asset.path);
        image.getRGB(tile, 0, 1, 8, 8, 1, 1);
        assertEquals("buffer cell " + bc + "," + br + " = map " + col + "," + row, tile[0] & 0xFFFFFF, pixel[0] & 0xFFFFFF);
      }
    }
  }
}
