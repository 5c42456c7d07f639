/**
 * Drawing data of one tile or object id of a TileMap: the part (srcX, srcY, width, height) of
 * image asset assetId, drawn mirrored when mirror is 1 and turned by rotation degrees (0, 90, 180
 * or 270; both go through Utils.toTransform). For a tile, width and height are the tile size.
 */
public class TileObject {
    /**
     * This is an index into TileMap.assets. An id with no asset makes draw() skip the tile.
     */
    int assetId;
    int mirror;
    int rotation;
    int srcX;
    int srcY;
    int width;
    int height;
}
