/*
 * Base game unit holding position, animation state (action, frame, frameTick), combat stats and
 * spawn bookkeeping; Projectile extends it. Animation changes go through setFrame, which the state
 * setters call only for spriteKind 0 to 3, fetching the FrameData from the world. Other kinds only
 * record the state. loadMonsters fills the static monsterDefs table shared by all units.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
  GameScreen2 world = null;
  boolean visible;
  int frameIndex = 0;
  int lastState = -1;
  int lastFrame = -1;
  public static final int STATE_0 = 0;
  public static final int STATE_1 = 1;
  public static final int STATE_2 = 2;
  public static final int STATE_3 = 3;
  public static final int STATE_4 = 4;
  public static final int STATE_5 = 5;
  public static final int STATE_6 = 6;
  public static final int STATE_7 = 7;
  public static final int STATE_8 = 8;
  public static final int STATE_9 = 9;
  public static final int STATE_10 = 10;

  static final int ACTION_1 = 1;
  static final int ACTION_2 = 2;
  static final int ACTION_3 = 3;
  static final int ACTION_4 = 4;
  static final int ACTION_5 = 5;
  static final int ACTION_6 = 6;
  static final int ACTION_7 = 7;
  static final int ACTION_8 = 8;
  static final int ACTION_9 = 9;
  static final int ACTION_11 = 11;

  static final int ANIM_5 = 5;
  static final int ANIM_6 = 6;
  static final int ANIM_7 = 7;
  static final int ANIM_8 = 8;
  static final int ANIM_9 = 9;
  static final int ANIM_10 = 10;
  static final int ANIM_11 = 11;
  static final int ANIM_12 = 12;
  static final int ANIM_13 = 13;

  static final int HIT_8 = 8;
  static final int HIT_9 = 9;
  static final int HIT_10 = 10;

  public static final int MOVE_0 = 0;
  public static final int MOVE_1 = 1;
  public static final int MOVE_2 = 2;
  public static final int MOVE_4 = 4;
  public static final int MOVE_9 = 9;
  public static final int MOVE_12 = 12;
  public static final int MOVE_13 = 13;
  public static final int MOVE_14 = 14;
  public static final int MOVE_15 = 15;

  public static final int SKILL_0 = 0;
  public static final int SKILL_1 = 1;
  public static final int SKILL_29 = 29;

  public static final int SKILL_3 = 3;
  public static final int SKILL_4 = 4;
  public static final int SKILL_5 = 5;
  public static final int SKILL_6 = 6;
  public static final int SKILL_7 = 7;
  public static final int SKILL_8 = 8;
  public static final int SKILL_9 = 9;
  public static final int ITEM_20 = 20;
  public static final int ITEM_21 = 21;
  public static final int ITEM_22 = 22;
  public static final int ITEM_23 = 23;
  public static final int ITEM_24 = 24;
  int prevX;
  int prevY;
  int moveDelay;
  int state;
  int pendingState = -1;
  int spriteKind;
  boolean solid = true;
  /**
   * x and y start at -99, but the constructor always overwrites them.
   */
  int x = -99;
  int y = -99;
  int width;
  int type;
  int action = 0;
  int frame = 0;
  int frameTick = 0;
  int cooldown;
  int delay;
  int speed = 1;
  int weaponLevel;
  int shakeTimer = 0;
  int lives = 3;
  int maxHp = 3;
  /**
   * Static, so every unit shares one table, and loadMonsters replaces it.
   */
  static MonsterDef monsterDefs[] = null;
  static MapMonsterDef mapMonsterDefs[] = null;
  int tileX;
  int tileY;
  int hitFlag;
  int hp;
  int attack;
  int defense;
  int turns;

  boolean dead = false;
  boolean flipped = false;
  boolean attacking = false;
  int pauseTimer = 0;
  int ticks;
  int attackDelay;
  int spawnX;
  int reward;
  int score;
  int direction;
  static int nextId = 1;
  int count;
  static int nextSpawnId = 1;
  int cooldownTimer;
  int triggerX;
  int side;
  int pathTarget;
  int queuedFrame = -1;
  int queuedBack = -1;
  /**
   * Each new unit takes the next id from the static counter: the first gets 1, the second 2, and
   * so on.
   */
  int uid = nextId++;
  /**
   * Set by the scene loader: index into monsterDefs, and the faction (0 friendly, -1 breakable
   * loot object, 99 boss, any other value hostile).
   */
  int defIndex;
  int faction;
  /**
   * Where the unit and its hit effect were last drawn on screen.
   */
  int screenX;
  int screenY;
  int effectX;
  int effectY;

  public Sprite(GameScreen2 world, int x, int y, int z) {
    this.world = world;
    this.x = x;
    this.y = y;
    this.side = z;
  }

  /**
   * An animation index beyond data.frames resets to animation 0, frame 0. Switching to a different
   * animation restarts it at frame 0 with frameTick cleared. Asking for the current animation
   * leaves it playing, so calling this every tick does not freeze the frame.
   */
  void setFrame(int animation, FrameData data) {
    if (animation >= data.frames.length) {
      frame = 0;
      action = 0;
      return;
    }
    if (animation != action) {
      action = animation;
      frame = 0;
      frameTick = 0;
    }
  }

  /**
   * setAnimIndex and setTimer only store a value in queuedFrame or queuedBack, both of which start
   * at -1.
   */
  void setAnimIndex(int animIndex) {
    this.queuedFrame = animIndex;
  }

  void setTimer(int timer) {
    this.queuedBack = timer;
  }

  /**
   * switchAction takes its frames from getManSprite, while setState and updateFrame use
   * unitSprite. updateFrame changes the animation without touching state.
   */
  void switchAction(int state) {
    this.state = state;
    switch (spriteKind) {
      case 0:
      case 1:
      case 2:
      case 3:
        setFrame(state, world.getManSprite(this));
        break;
    }
  }

  void setState(int state) {
    this.state = state;
    switch (spriteKind) {
      case 0:
      case 1:
      case 2:
      case 3:
        setFrame(state, world.unitSprite(this));
        break;
    }
  }

  void updateFrame(int state) {
    switch (spriteKind) {
      case 0:
      case 1:
      case 2:
      case 3:
        setFrame(state, world.unitSprite(this));
        break;
    }
  }

  /**
   * Draws the current action and frame through the given FrameData; x, y and flip come from the
   * caller, not from this unit's fields.
   */
  void draw(FrameData data, Graphics graphics, int x, int y, boolean flip) {
    data.draw(graphics, x, y, action, frame, flip);
  }

  static void loadMonsters( GameScreen2 screen) {
    String text = GameScreen2.app.readResourceText("/option/monster.txt");
    int start = 0;
    int end = 0;
    int pos = text.indexOf("@count", start);
    int eq = text.indexOf("=", pos);
    end = text.indexOf("\r\n", eq);
    // The array size is the number after @count, so @count=12 gives twelve slots, each filled by
    // the loop.
    MonsterDef[] array = new MonsterDef[Integer.parseInt(text.substring(eq + 1, end))];
    monsterDefs = array;
    for (int i = 0; i < monsterDefs.length; i++) {
      pos = text.indexOf("@monster", end);
      pos = text.indexOf("@id", pos);
      eq = text.indexOf("=", pos);
      int monsterId = Integer.parseInt(text.substring(eq + 1, text.indexOf("|", eq)));
      pos = text.indexOf("@headPath", eq);
      eq = text.indexOf("=", pos);
      String headPath = text.substring(eq + 1, text.indexOf("|", eq));
      pos = text.indexOf("@name", eq);
      eq = text.indexOf("=", pos);
      end = text.indexOf("\r\n", eq);
      String name = text.substring(eq + 1, end);
      monsterDefs[i] = new MonsterDef();
      monsterDefs[i].id = monsterId;
      monsterDefs[i].headPath = headPath;
      monsterDefs[i].name = name;
    }
  }
}
