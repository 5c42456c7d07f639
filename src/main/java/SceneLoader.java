/**
 * Fills the game screen with one scene's content: the actors, the trigger zones (which are also
 * the respawn points) and the scripts. The data comes from /maps/<sceneId>rs; its line format is
 * described at GameScreen2.parseSceneScript.
 */
public class SceneLoader {
    GameScreen2 world;

    public SceneLoader(GameScreen2 world) {
        this.world = world;
    }

    /**
     * Drops what the previous scene (or session) left, then reads the scene file. Called by
     * enterScene after the map is loaded and before the actors are counted.
     */
    void load(int sceneId) {
        // All three lists are emptied before the file is read, because the scene file only
        // appends. Otherwise the previous scene's actors, zones and scripts would stay.
        world.actors.removeAllElements();
        world.monsterSpawns.removeAllElements();
        world.scriptEntries.removeAllElements();
        world.loadSceneScript(sceneId);
    }
}
