/**
 * A map position in pixels. Enemy reads the entries of GameScreen2.monsterSpawns as respawn
 * points through this type.
 */
public class SpawnPoint {
    /**
     * These are pixel coordinates on the map, not tile columns and rows.
     */
    int x;
    int y;
}
