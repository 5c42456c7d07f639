/**
 * One step of a scene script. type selects what GameScreen2.updateAction does: 1 transition
 * (param = transition kind), 2 scene change (param = scene, targetX/targetY = hero position),
 * 6 dialogue (param = speaker man id, text), 9 camera pan (targetX, targetY, speed), 10 and 17
 * set and clear the flag (group, param), 12 reload the scene, 13 scripted moves (targets rows
 * {unitType, action, pathTarget}), 15 stage clear, 16 unlock character slot param with text.
 */
public class ScriptEvent {
    int type;
    int param;
    int group;
    int targetX;
    int targetY;
    int direction;
    int speed;
    /**
     * These are empty rather than null, so event types whose lines give no targets or text can
     * still be read without a null check.
     */
    int[][] targets = new int[0][];
    String text = "";

    public ScriptEvent(int param, int type) {
        this.param = param;
        this.type = type;
    }
}
