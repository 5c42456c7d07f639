import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A tile map, read from a plain-text ".map" resource such as "/maps/21.map" (UTF-8, LF or CRLF
 * line ends).
 *
 * Format, one statement per line; words are separated by spaces or tabs, "#" starts a comment
 * that runs to the end of the line, blank lines are ignored:
 *
 *   tilesize <w> <h>    tile size in pixels (sets the static tileWidth/tileHeight; without this
 *                       line the size set by init, 16 x 16, stays). Give it before the tile lines.
 *                       The game snaps the start position with the size from init before the first
 *                       map is loaded, so maps should keep 16 x 16.
 *   size <cols> <rows>  map size in tiles. Must come before the first layer line.
 *   asset <id> <path>   image asset id (0, 1, ...) and its image, e.g. "asset 0 /maps/t0.png".
 *   tile <id> <asset> <sx> <sy> <mirror> <rotation> <collide>
 *                       tile id 1..127 (0 is the empty cell): the tileWidth x tileHeight part at
 *                       sx,sy of the asset image, mirror 0|1, rotation 0|90|180|270 degrees,
 *                       collide 1 = the cell blocks movement, 0 = walkable.
 *   object <id> <asset> <sx> <sy> <w> <h> <mirror> <rotation> [<collide>]
 *                       an object id (1..127, not also a tile id): a w x h image part drawn with
 *                       its top-left at the cell, by GameScreen2.paintObjects, for ids placed in
 *                       the second-to-last layer; draw() skips object ids. collide as for tiles,
 *                       0 when left out.
 *   layer               starts the next layer (0, 1, ...). It is followed by <rows> lines of
 *                       <cols> tile ids each, top row first; missing ids are 0.
 *                       Layers are drawn in order. draw() clears the cell to black first, so
 *                       cells may be empty in every layer.
 *
 * Any layer's colliding id makes a cell block, and so does any cell outside the map. GameScreen2
 * needs maps of at least 3 x 3 tiles; the shipped maps keep a blocking border.
 *
 * Example, a 4 x 3 map of floor (1) walled by rocks (2):
 *   tilesize 16 16
 *   size 4 3
 *   asset 0 /maps/t0.png
 *   tile 1 0 0 0 0 0 0
 *   tile 2 0 16 0 0 0 1
 *   layer
 *   2 2 2 2
 *   2 1 1 2
 *   2 2 2 2
 */
public class TileMap {
    /**
     * These are static, so every TileMap and the drawing code share one tile size, and a tilesize
     * line in any map changes it for all.
     */
    static int tileWidth;
    static int tileHeight;
    static GameScreen app;
    int cols;
    int rows;
    /** layers[layer][col][row] = tile or object id, 0 = empty. */
    byte[][][] layers = new byte[0][][];
    /** Tile and object drawing data and the collision flag, indexed by id & 0xFF. */
    TileObject[] tiles = new TileObject[256];
    TileObject[] objects = new TileObject[256];
    byte[] collision = new byte[256];
    /** ImageAsset at index assetId (null for ids no asset line gave). */
    Vector assets = new Vector();

    static void init(GameScreen screen) {
        app = screen;
        tileWidth = 16;
        tileHeight = 16;
    }

    void load(String path) {
        // The reset runs first so that no tile, object, collision flag or asset of the previous
        // map survives into this one.
        reset();
        Vector lines = FrameData.parseLines(app.readResourceText(path));
        Vector layerList = new Vector();
        for (int i = 0; i < lines.size(); ++i) {
            String[] words = (String[]) lines.elementAt(i);
            if (words[0].equals("tilesize")) {
                tileWidth = Integer.parseInt(words[1]);
                tileHeight = Integer.parseInt(words[2]);
            } else if (words[0].equals("size")) {
                cols = Integer.parseInt(words[1]);
                rows = Integer.parseInt(words[2]);
            } else if (words[0].equals("asset")) {
                int id = Integer.parseInt(words[1]);
                ImageAsset asset = new ImageAsset();
                asset.path = words[2];
                asset.image = Utils.loadImage(asset.path);
                // setSize pads the Vector with nulls, so asset ids may skip numbers. getImageAsset
                // returns null for the gaps.
                if (assets.size() <= id) {
                    assets.setSize(id + 1);
                }
                assets.setElementAt(asset, id);
            } else if (words[0].equals("tile")) {
                // The id is masked like the layer bytes are when read back, which keeps it inside
                // the 256-entry tables. For example, id 300 lands on 44.
                int id = Integer.parseInt(words[1]) & 0xFF;
                TileObject tile = new TileObject();
                tile.assetId = Integer.parseInt(words[2]);
                tile.srcX = Integer.parseInt(words[3]);
                tile.srcY = Integer.parseInt(words[4]);
                // A tile takes the tile size in force at its own line. A later tilesize line does
                // not resize tiles already defined.
                tile.width = tileWidth;
                tile.height = tileHeight;
                tile.mirror = Integer.parseInt(words[5]);
                tile.rotation = Integer.parseInt(words[6]);
                tiles[id] = tile;
                // Unlike on object lines, collide is required here. A tile line shorter than 8
                // words throws ArrayIndexOutOfBoundsException.
                collision[id] = (byte) Integer.parseInt(words[7]);
            } else if (words[0].equals("object")) {
                int id = Integer.parseInt(words[1]) & 0xFF;
                TileObject object = new TileObject();
                object.assetId = Integer.parseInt(words[2]);
                object.srcX = Integer.parseInt(words[3]);
                object.srcY = Integer.parseInt(words[4]);
                object.width = Integer.parseInt(words[5]);
                object.height = Integer.parseInt(words[6]);
                object.mirror = Integer.parseInt(words[7]);
                object.rotation = Integer.parseInt(words[8]);
                objects[id] = object;
                // Without the optional collide word, the flag keeps its current value. That is 0
                // after reset(), unless a tile line set the same id.
                if (words.length > 9) {
                    collision[id] = (byte) Integer.parseInt(words[9]);
                }
            } else if (words[0].equals("layer")) {
                // The layer is sized by the last size line. A layer line before any size line gets
                // 0 x 0 and reads no rows, and its grid lines are then ignored as unknown
                // statements.
                byte[][] layer = new byte[cols][rows];
                // The row loop stops at the end of the file, so a short grid leaves its remaining
                // rows 0.
                for (int row = 0; row < rows && i + 1 < lines.size(); ++row) {
                    // ++i consumes the grid lines so that the outer loop does not read them as
                    // statements.
                    String[] ids = (String[]) lines.elementAt(++i);
                    for (int col = 0; col < cols && col < ids.length; ++col) {
                        // Ids above 127 wrap to negative bytes; for example, 200 is stored as -56.
                        // Readers get them back with & 0xFF.
                        layer[col][row] = (byte) Integer.parseInt(ids[col]);
                    }
                }
                layerList.addElement(layer);
            }
        }
        layers = new byte[layerList.size()][][];
        layerList.copyInto(layers);
        // Cell value 0 is the empty cell. It never blocks, even if a tile or object line declared
        // id 0.
        collision[0] = 0;
    }

    /** Forgets the loaded map: size, layers, tiles, objects and assets. */
    void reset() {
        // tileWidth and tileHeight are not reset. A size from an earlier map's tilesize line stays
        // until another map sets one.
        cols = 0;
        rows = 0;
        layers = new byte[0][][];
        for (int id = 0; id < 256; ++id) {
            tiles[id] = null;
            objects[id] = null;
            collision[id] = 0;
        }
        assets.removeAllElements();
    }

    /** Drops the asset images; draw() loads them again when needed. */
    void release() {
        for (int i = 0; i < assets.size(); ++i) {
            ImageAsset asset = (ImageAsset) assets.elementAt(i);
            if (asset != null) {
                asset.image = null;
            }
        }
    }

    int getCollision(byte tileId) {
        // The mask makes the negative stored bytes of ids 128..255 index the table correctly.
        return collision[tileId & 0xFF];
    }

    TileObject getObject(byte tileId) {
        return objects[tileId & 0xFF];
    }

    ImageAsset getImageAsset(int assetId) {
        // Ids out of range return null, including an asset a tile line names but no asset line
        // declared. draw() then skips that tile.
        if (assetId < 0 || assetId >= assets.size()) {
            return null;
        }
        return (ImageAsset) assets.elementAt(assetId);
    }

    /**
     * Draws cell (col, row) with its top-left at (x, y): the cell is cleared to black, then each
     * layer's tile is drawn over it, so the whole cell is overwritten (the caller reuses a buffer).
     */
    void draw(Graphics g, int x, int y, int col, int row) {
        g.setColor(0);
        g.fillRect(x, y, tileWidth, tileHeight);
        for (int layer = 0; layer < layers.length; ++layer) {
            // Indexing is column first. col and row are not range checked, so callers keep them
            // within cols x rows.
            int id = layers[layer][col][row] & 0xFF;
            // Object ids have no tiles entry, so they are skipped here as well.
            if (id == 0 || tiles[id] == null) {
                continue;
            }
            TileObject tile = tiles[id];
            ImageAsset asset = getImageAsset(tile.assetId);
            if (asset == null) {
                continue;
            }
            // The reloaded image is stored back, so a released asset is loaded once rather than
            // once per cell.
            asset.image = Utils.ensureImage(asset.image, asset.path);
            if (asset.image != null) {
                // The current tile size is used, not tile.width, so each tile covers exactly one
                // cell.
                g.drawRegion(asset.image, tile.srcX, tile.srcY, tileWidth, tileHeight, Utils.toTransform(tile.mirror, tile.rotation),
                        x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
