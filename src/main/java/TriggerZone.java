/**
 * Scene trigger zone, an element of GameScreen2.monsterSpawns. The hero standing in the
 * rectangle (x, y, width, height) runs the zone script (kind 0, id scriptId); the marker is
 * drawn at (drawX, drawY) in the style given by kind (5 = not drawn). Its position also serves
 * Enemy as a respawn point.
 */
public class TriggerZone extends SpawnPoint {
    int width;
    int height;
    int drawX;
    int drawY;
    int kind;
    int scriptId;

    public TriggerZone(int x, int y, int width, int height, int drawX, int drawY, int kind, int scriptId) {
        // x and y are the inherited SpawnPoint fields. That is why Enemy can read the same entry
        // as a respawn point.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.drawX = drawX;
        this.drawY = drawY;
        this.kind = kind;
        this.scriptId = scriptId;
    }
}
