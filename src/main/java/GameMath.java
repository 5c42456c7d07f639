import java.util.Random;

/**
 * Random numbers and the distance test used by the enemy AI.
 */
public class GameMath {
    private static final Random generator = new Random();

    /** Returns 0 to n, n included (0 when n is not positive). */
    static int random(int n) {
        // The bound passed is n + 1, so n itself can come out, e.g. random(3) gives 0, 1, 2 or 3.
        return Utils.randomInt(generator, n + 1);
    }

    /**
     * True when (x2, y2) lies within range of (x1, y1) on each axis (a square, like the per-axis
     * arrival test in Enemy.moveToward).
     */
    static boolean withinRange(int x1, int y1, int x2, int y2, int range) {
        // Edges count: a difference equal to range still passes.
        return Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range;
    }
}
