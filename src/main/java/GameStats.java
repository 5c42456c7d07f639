/**
 * Plain holder of eight integer game counters with no behavior of its own.
 */
public class GameStats
{
    int level;
    int score;
    int lives;
    int timer;
    int bonus;
    int speed;
    int health;
    int coins;
}
