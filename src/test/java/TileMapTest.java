/*
 * Loads a small sample map after initialising TileMap with the started emulator, then checks its
 * size, its two layers indexed as layer, column, row, and the collision and object data looked up
 * by tile byte. It then draws two cells into a 32 by 16 buffer and empties the map with reset.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
  @Test
  public void readsTilesLayersCollisionAndDrawsCells() throws Exception {
    TileMap.init(Emulator.start());
    TileMap map = new TileMap();
    map.load("/testdata/sample.map");
    assertEquals(16, TileMap.tileWidth);
    assertEquals(4, map.cols);
    assertEquals(3, map.rows);
    assertEquals(2, map.layers.length);
    assertEquals(2, map.layers[0][0][0]);
    assertEquals(1, map.layers[0][1][1]);
    assertEquals(2, map.layers[0][3][1]);
    assertEquals(9, map.layers[1][2][1]);
    assertEquals(0, map.layers[1][1][1]);
    // Tile byte 2, the wall at column 0 row 0, is solid (collision 1), and byte 1, the floor at
    // column 1 row 1, is not.
    assertEquals(1, map.getCollision((byte) 2));
    assertEquals(0, map.getCollision((byte) 1));
    assertEquals(1, map.getCollision((byte) 9));
    assertEquals(0, map.getCollision((byte) 0));
    assertEquals(8, map.getObject((byte) 9).height);
    assertEquals("/maps/wall.png", map.getImageAsset(1).path);

    // draw() paints a whole cell with its tile: floor at (1,1), wall at (0,0).
    Image buffer = Image.createImage(32, 16);
    map.draw(buffer.getGraphics(), 0, 0, 0, 0);
    map.draw(buffer.getGraphics(), 16, 0, 1, 1);
    // The wall cell drawn at pixel (0,0) is 16 pixels wide, so buffer pixel (15,15) still lies
    // inside it. The floor drawn at x 16 begins the second cell.
    assertEquals(FrameDataTest.pixel(Image.createImage("/maps/wall.png"), 0, 0), FrameDataTest.pixel(buffer, 15, 15));
    assertEquals(FrameDataTest.pixel(Image.createImage("/maps/floor0.png"), 0, 0), FrameDataTest.pixel(buffer, 16, 0));

    map.reset();
    assertEquals(0, map.cols);
    assertEquals(0, map.layers.length);
  }
}
