/*
 * Runs the in-stage game as a state machine on the static screenState, which paint, update and
 * keyPressed each switch on: loading, play, narration, transitions, pause submenus, result tally
 * and payment pages. init reads the definition files, builds the hero and enters the first scene,
 * whose data yields trigger zones, actors and scripts. Each play update moves units, picks a
 * script whose condition holds and feeds its events one by one to updateAction, which pushes
 * sub-states that popState leaves. Walking shifts viewCenter and the hero together while a
 * wrap-around tile buffer redraws one row or column.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2
        implements GameCallback {
    /**
     * When true, updateMonsters skips Enemy.update for type-10 units but still marks dead ones as
     * down or removes dead loot objects.
     */
    boolean paused = false;
    /**
     * Its syncState(true) runs after each successful payment send and after the stage-clear
     * cleanup in updateShake.
     */
    GameSaveStore dialog = new GameSaveStore();
    /**
     * Marker animation drawn on trigger zones; updateDonghua and paintTriggers each load it on
     * first use, so either may run first.
     */
    FrameData donghuaAnim = null;
    /**
     * Frame within sequence 0 of donghuaAnim; updateDonghua wraps it to 0 at the sequence length.
     */
    int donghuaFrame = 0;
    int spareCounter = 1;
    /**
     * enterScene sets this true only when the scene has no hostile actor counted in spawnCount;
     * while false, zone markers are neither drawn nor animated and pickNextAction starts no zone
     * script.
     */
    boolean zonesOpen = true;
    /**
     * Set to 2 by each enterScene.
     */
    int wavesLeft = 0;

    /**
     * Lets gate 0 open scene 99 on the first selectSceneId call and scene 11 on every later one;
     * being static, the flag lasts as long as the class stays loaded.
     */
    static byte introPhase = 0;
    /**
     * Object made by getInstance; several methods read fields through instance rather than this,
     * so the screen in use must be the one getInstance created.
     */
    static GameScreen2 instance = null;
    /**
     * Owning screen, assigned by the constructor; used for resource text, repaints, screen size
     * and music.
     */
    static GameScreen app = null;
    /**
     * MenuScreen built in init that paints the stage info, volume and text pages (states 8 to 10
     * and 19 to 26) and holds their slider and scroll values.
     */
    MenuScreen battleUi = null;

    Image sceneImage = null;
    Image[] effectImages = new Image[5];
    int iconIndex = 0;
    /**
     * Enemy shown in the top HUD panel with name, head and hp bar; while it is visible the screen
     * flashes red on even frameTick values and the combo digits shift by 2 pixels.
     */
    static Sprite target = null;
    /**
     * Current sub-screen. paint, update and keyPressed all switch on this value, so a new
     * state has to be handled in all three.
     */
    static int screenState;
    /**
     * Tile columns drawn on screen; loadMap sets it from the screen width, capped at the map width
     * minus 2 tiles.
     */
    static int visibleCols = 8;
    /**
     * Tile rows drawn on screen, set by loadMap the same way from the screen height.
     */
    static int visibleRows = 9;

    /**
     * Animation file per map man, read from mapman.txt; a ManDef's mapManId indexes this array
     * directly rather than by id.
     */
    static MapManDef[] mapManDefs = null;
    /**
     * Monster animation paths from mapMonster.txt, looked up by id through findMonsterIndex.
     */
    static MapMonsterDef[] monsterDefs;
    /**
     * Character entries from man.txt, looked up by id through findManIndex, where an unknown id
     * falls back to entry 0.
     */
    static ManDef[] manDefs = null;
    boolean ready;
    /**
     * Combo source: paintHud reads its combo and showCombo and ends the combo after 60 idle
     * paints.
     */
    HitboxController hud = null;
    Hero hero = null;
    /**
     * Array holding only the hero after enterScene; paintUnits merges it with visibleUnits and
     * projectiles on each paint.
     */
    Sprite[] sceneUnits;
    /**
     * Enemy actors of the scene in actors order; rebuilt by enterScene and after a loot object
     * dies.
     */
    Sprite[] visibleUnits;
    /**
     * Projectiles updated each play frame by updateProjectiles and dropped once alive is false;
     * paintUnits depth-sorts them with the units.
     */
    Vector projectiles = new Vector();
    TileMap tileMap = new TileMap();
    /**
     * Scene data loader built with this screen; enterScene calls load(sceneId) right after the
     * tile map is loaded.
     */
    SceneLoader mapLoader = new SceneLoader(this);
    String hintText = "";
    /**
     * Hit effect drawn over each enemy whose lastFrame is not -1.
     */
    FrameData effectSprite = null;
    /**
     * Off-screen copy of the map one tile wider and taller than the visible area; scrolling
     * redraws only the row or column that enters it, and bufferStartCol and bufferStartRow tell
     * where its contents wrap.
     */
    Image mapBuffer = null;
    /**
     * Graphics of mapBuffer, fetched only while tiles are drawn into it and set back to null
     * afterwards.
     */
    Graphics mapGraphics = null;
    /**
     * Counts updates from 0 to 999 and then wraps; paintFlash uses its parity for the red flash.
     */
    int frameTick = 0;
    int reserved1;
    /**
     * Pixels per walking step, set to 4 in init and passed to the probe and scroll methods.
     */
    int moveStep;
    int reserved2;
    int frameSpeed;
    int slowFrameSpeed;
    /**
     * Current scene number; the map file is /maps/<sceneId>.map. Values above 99 make a downed
     * hero fall into state 9 instead of opening the payment page, and 98 pins the hero at 0,0
     * while paintUnits runs.
     */
    int sceneId;
    int initPlace;
    /**
     * Map pixel point the view is centred on. The hero starts on it and every walking step moves
     * the hero by exactly the change in this value, so the two stay together; a camera pan in
     * state 3 moves it alone.
     */
    int viewCenterX = 10;
    int viewCenterY = 10;
    /**
     * Tile columns in mapBuffer; loadMap always ends with visibleCols + 1.
     */
    int bufferCols = 10;
    int bufferRows = 11;
    /**
     * Map column of the tile at the buffer's logical left edge, which is stored in physical column
     * bufferStartCol.
     */
    int tileOffsetX = 0;
    int tileOffsetY = 0;
    /**
     * Screen x where the buffer's logical left edge is drawn. It stays within one tile left of the
     * centring margin; when a scroll pushes it past, a new column is drawn and it jumps back by
     * one tile width.
     */
    int pixelOffsetX = 0;
    int pixelOffsetY = 0;
    /**
     * Map pixel at the left edge of the visible area, kept inside the map by updateScroll; zone
     * markers, drops and units are drawn at their map x minus this and the centring offset.
     */
    int scrollX;
    int scrollY;
    /**
     * Physical buffer column holding the logical left edge; paintMap splits the buffer at this
     * column and at bufferStartRow.
     */
    int bufferStartCol;
    int bufferStartRow;
    int reserved13 = 0;
    int reserved12 = 0;
    int reserved10 = 0;
    int reserved11 = 0;
    int startPlace;
    int reserved9;
    /**
     * Loading bar percentage, 0 to 100, raised by showLoading.
     */
    int loadProgress = 0;
    int reserved8 = 0;
    /**
     * Last pressed key, or -99 after a release; update replays it as an action key every play
     * frame, so holding the attack key repeats the attack.
     */
    int pendingKey;
    /**
     * Transition kind 0 to 9 read by updateTransition and paintTransition; kinds 0, 2, 4, 6 and 8
     * cover the screen and 1, 3, 5, 7 and 9 uncover it. After a scene change updateAction builds a
     * transition event with this value plus one.
     */
    int transitionType = 0;
    /**
     * Side of each black square or band; updateTransition grows or shrinks it by 1 per update.
     */
    int blockSize = 40;
    /**
     * Grid columns and rows that paintTransition fills, computed in startTransition from the
     * screen size.
     */
    int columnCount = 0;
    int rowCount = 0;
    /**
     * Width of each column strip in transitions 6 to 9, one entry per grid column.
     */
    int[] stripOffsets = null;
    /**
     * Grid spacing of a transition in pixels; also the full width a strip reaches.
     */
    int cellSize = 10;
    int reserved7 = 10;
    /**
     * Set when a scene-change event replaces itself with its uncovering transition;
     * startTransition clears it.
     */
    boolean hasTarget = false;
    /**
     * Narration text of the current dialogue event, split into lines that fit the box.
     */
    String[] dialogText = null;
    String mapName;
    /**
     * Speaker id of the narration: 0 puts the portrait at the left and the name panel at the
     * right, any other id the reverse.
     */
    int helpIndex;
    /**
     * Opening step of the narration box: 0 to 2 draw the growing panel, 3 and above the full box
     * with text. showUnlock also resets it.
     */
    int introStep;
    /**
     * Line being revealed; the lines from firstLine up to it are shown whole.
     */
    int lineIndex = 0;
    /**
     * Number of characters of dialogText[lineIndex] already shown.
     */
    int charIndex = 0;
    /**
     * First narration line visible in the box; advanceDialogue raises it one line at a time.
     */
    int firstLine = 0;
    Image portraitImage;
    int reserved6;
    /**
     * Updates left until the next narration character appears.
     */
    int textTick = 0;
    /**
     * Lines that fit in the narration box at once.
     */
    int maxLines = 2;
    /**
     * Loading image: logo in the top 48 rows and the bar strip below. changeScene drops it after
     * loading, and pickNextAction or paintProgressBar load it again when needed.
     */
    static Image titleImage = null;
    static Image jiaoImage1;
    static Image jiaoImage2;
    static Image jiaoImage3;
    static Image jmBarImage;
    static Image hpIcon;
    static Image sz2Image;
    static Image sz1Image;
    static Image sz3Image;
    String scoreText = null;
    static Image digitFont;
    String comboText = null;
    static Image bloodImage;
    static Image reserveImage1;
    static FrameData zzAnim = null;
    int effectFrame = 0;
    int effectType = 0;
    static Image reserveImage2;
    static Image reserveImage3;
    static Image reserveImage4;
    static Image reserveImage5;
    static Image reserveImage6;
    static Image reserveImage7;
    static Image reserveImage8;
    static Image reserveImage9;
    static Image reserveImage11;
    /**
     * Index in actionQueue of the next ScriptEvent; it starts at 4 because elements 0 to 3 of a
     * script vector are its header strings.
     */
    int actionIndex = 4;
    // Holds the screen states to return to, -1 marks a free slot.
    static int[] stateStack = {-1, -1, -1, -1};
    /**
     * Event run by updateAction; most types clear it at once, while a camera pan (type 9) keeps it
     * until moveTowardsTarget reaches the target.
     */
    ScriptEvent currentAction = null;
    /**
     * Script vector being played; while non-null, play updates skip units, projectiles and the
     * timer, walking stops and zone markers are hidden.
     */
    Vector actionQueue;
    /**
     * Enemy objects of the current scene; dead loot objects leave it and each scene change empties
     * it.
     */
    Vector actors = null;
    /**
     * Units in the depth order of the last paint; updateMonsters updates them in that order and
     * checkCollision tests against them.
     */
    Vector activeUnits = new Vector();
    /**
     * Trigger zones of the scene, tested against the hero by pickNextAction and drawn by
     * paintTriggers.
     */
    Vector monsterSpawns = new Vector();
    /**
     * Pairs {group, param} recorded by event type 10 and removed by type 17; addPickedItem does
     * not add a pair twice.
     */
    Vector pickedItems = new Vector();
    Vector eventQueue = new Vector();
    Vector pendingAction = null;
    /**
     * Scripts of the scene: each Vector starts with four number strings (kind, id and two more
     * fields) followed by its ScriptEvents.
     */
    Vector scriptEntries = new Vector();
    /**
     * Portrait animation of the pause, character, volume and result pages; loaded when those pages
     * open and released when they close.
     */
    FrameData mapSprite;
    /**
     * Frame and sequence of mapSprite; a menu move picks sequence 1 or 2 and updateSpriteFrame
     * returns it to sequence 0 after one run.
     */
    int spriteFrame;
    int spriteDirection;
    /**
     * Pause menu cursor: menuScroll + menuOffset is the item the confirm keys open (0 resume, 1
     * characters, 2 stage info, 3 volume, 4 quit).
     */
    int menuScroll;
    int maxMenuItems = 5;
    Image panelImage;
    Image panelImage2;
    int menuOffset;
    /** MenuScreen.gateIndex while the stage info page shows it modulo 9. */
    int stageInfoGate;
    /**
     * First column of each target row of the last type-13 event.
     */
    int[] ingredients = null;
    /**
     * Character icons indexed by hero type; the pause menu loads all 11 and paintHud loads single
     * ones on demand.
     */
    Image[] iconImages;
    /**
     * One flag per character, 1 when it can be chosen; init marks character 0 selectable.
     */
    static int[] unlocked = new int[11];
    Image dialogFrame;
    Image lockImage;
    int headIndex = 0;
    /**
     * Character grid cursor, 5 columns by 2 rows; handleCharacterKey keeps iconIndex = menuRow * 5
     * + menuColumn in step with it.
     */
    int menuColumn;
    int menuRow;
    /**
     * Wrapped info text of the selected character, scrolled by helpScroll.
     */
    Vector lines = new Vector();
    /**
     * Pixel scroll of the character info text; it rises by 1 each update and wraps to 0.
     */
    int helpScroll;
    static String[] dialogLines;
    /**
     * Highlighted item of the two-item switch menu, 0 or 1.
     */
    int dialogChoice = 0;
    /**
     * Paints a popup of states 13 to 15 has been shown; at 15 the page returns to state 7.
     */
    int popupTicks;
    /**
     * Overlay drawn over the hero's own animation, chosen from characterIndex.
     */
    FrameData manSprite = null;
    Image rewardImage = null;
    /**
     * Best combo of the stage, raised when a combo times out in paintHud and when the boss falls.
     */
    int maxCombo = 0;
    /**
     * Result page values that count up toward maxCombo, hitsTaken, targetTime and goalCount;
     * handleRewardKey jumps the one counting to its target.
     */
    int comboCount = 0;
    /**
     * Grading input: grade 3 needs 0 and grade 2 less than 10; init sets it to 0.
     */
    int hitsTaken = 5;
    int hitCount = 0;
    /**
     * Shown on the HUD as the main counter; the grades need at least 50 or 100.
     */
    int goalCount = 0;
    int killCount = 0;
    /**
     * Shown on the result page as the loot count.
     */
    int itemCount = 1;
    Image buttonImage = null;
    Image helpIcon = null;
    Image winImage = null;
    /**
     * Updates since a result page opened; counting starts once it reaches 5, and nothing resets
     * it, so later result pages start counting at once.
     */
    int animTick = 0;
    /**
     * Result rows on show: 0 to 3 add one counter each, 4 adds the loot count and grade, 5 the win
     * image, and -1 marks the page as left.
     */
    int resultStage;
    public static final byte DIR_UP = 0;
    public static final byte DIR_DOWN = 1;
    public static final byte DIR_LEFT = 2;
    public static final byte DIR_RIGHT = 3;
    public static final byte SKILL_A = 4;
    public static final byte SKILL_B = 5;
    public static final byte SKILL_C = 6;
    /**
     * Play time in ticks of 25 play updates, counted by updateTime; the grades need at most 600 or
     * 500.
     */
    int targetTime = 0;
    int elapsedTime = 0;
    /**
     * Updates after all result counters finished; held at 19 once it reaches 20, so the closing
     * branch runs on every later update.
     */
    int finishTicks = 0;
    /**
     * Updates of the closing branch: the win image shakes while it is below 8 and the stage ends
     * when it reaches 40.
     */
    int finishCount = 0;
    boolean shaking = false;
    int shakeX;
    int shakeY;
    /**
     * Random source for the result-page shake offsets.
     */
    static Random random = new Random();
    /**
     * Animation for units of type -999.
     */
    FrameData jianSprite;
    final int limit = 20;
    int frameCounter = 0;
    int lastScore;
    /**
     * Item pickups on the ground; checkPickups applies and removes those the hero touches, and
     * paintUnits draws them.
     */
    Vector drops = new Vector();
    Vector pendingSprites = new Vector();
    Image[] frameImages;
    Image bigDigitFont = null;
    /**
     * Held direction keys as strings "0" to "3" in press order; the last one is the walking
     * direction and an empty list means the hero stands.
     */
    Vector menuStack = new Vector();
    /**
     * Hostile actors counted by enterScene (faction not 0, -1 or 99).
     */
    int spawnCount;
    /**
     * Loading hints from hintTxt.txt; one is wrapped into wrappedLines for each loading screen.
     */
    static String[] hintLines = null;
    Vector helpLines = new Vector();
    /**
     * Payment messages sent in the current attempt; the payment ends when it equals paymentNote2 /
     * smsPrice.
     */
    int buyCount = 0;
    /**
     * Static and set at the end of init; until then keyPressed does not forward keys as held keys
     * and update does not replay them.
     */
    static boolean initialized = false;
    /**
     * Bonuses added to the base stats by resetHeroStats.
     */
    static int hpUpgrade;
    static int rageUpgrade;
    static int attackUpgrade;
    static int defenseUpgrade;
    /**
     * Chooses the file of manSprite in loadCharacterSprite.
     */
    static int characterIndex;
    /**
     * Enemy head images by defIndex, so every actor's defIndex must stay below 50.
     */
    Image[] headImages = new Image[50];
    boolean loadingDone = false;
    /**
     * Updates left until donghuaFrame advances.
     */
    int donghuaDelay = 3;
    /**
     * Paints the unlock popup has been shown, capped at 30.
     */
    int victoryTimer = 0;
    /**
     * Up to three short messages drawn over the hero, slot 0 lowest; decayMessages moves them up a
     * slot and clears them.
     */
    String[] messageLog = new String[3];
    /**
     * Play updates since the last message shift, 0 to 5; paintUnits also uses it to lift the
     * messages.
     */
    int messageTick = 0;
    /**
     * Play updates since targetTime last grew, 0 to 24.
     */
    int turnTick = 0;
    /**
     * Ends the scripted-move state 11 once set; applyEventTargets clears it when the state starts.
     */
    boolean abort = false;
    /**
     * Lines of the current loading hint, drawn under the bar.
     */
    String[] wrappedLines;
    /**
     * Text and character index of the unlock popup, taken from a type-16 event.
     */
    String unlockText;
    int unlockIndex = 0;
    int reserved3 = 0;
    int reserved4 = 3;
    /**
     * Updates until mapSprite advances a frame, reset to MenuScreen.frameDelay.
     */
    int animTimer = 3;
    /**
     * Updates until the HUD skill effect advances a frame, reset to 3.
     */
    int effectTimer = 3;
    int totalSpawns;
    int respawned;
    /**
     * Phase of the character switch popup in state 13: 0 shows the waiting text, 1 the done text.
     */
    int changeState;
    int reserved14 = 0;

    /**
     * Creates the screen on first use; later calls return that same object whatever screen they
     * pass, and app stays the first one.
     */
    public static GameScreen2 getInstance(GameScreen screen) {
        if (instance == null) {
            instance = new GameScreen2(screen);
        }
        return instance;
    }

    /**
     * Only records the owning screen; init does all loading.
     */
    public GameScreen2(GameScreen app) {
        GameScreen2.app = app;
    }

    /**
     * Loads the definitions and the first scene while the loading bar shows, then enters play. The
     * showLoading steps add up to 70 before enterScene, whose three steps of 10 fill the bar to
     * 100; later calls stay capped.
     */
    public void init() {
        loadCommonImages();
        screenState = 4;
        loadProgress = 0;
        loadMapManDefs();
        showLoading(5, false);
        loadManDefs();
        showLoading(5, false);
        loadMonsterDefs();
        showLoading(5, false);
        Sprite.loadMonsters(this);
        showLoading(5, false);
        TileMap.init(app);
        showLoading(5, false);
        loadHintText();
        // Picks a random hint and wraps it to the screen width minus 10.
        wrappedLines = Utils.splitLines(hintLines[GameMath.random(hintLines.length - 1)], app.getWidth() - 10, app);
        battleUi = new MenuScreen(app);
        // init.txt holds key=value lines ending in CRLF; each parse method below searches the
        // whole text for its own key.
        String init = app.readResourceText("/option/init.txt");
        moveStep = 4;
        frameSpeed = parseFrameSpeed(init);
        showLoading(5, false);
        slowFrameSpeed = parseSlowFrameSpeed(init);
        actors = new Vector();
        hud = new HitboxController(this);
        // A stage starts with no script, no saved states, no units of the last stage and zeroed
        // result counters (hits taken and the best combo are not reset by any exit path).
        clearActionQueue();
        currentAction = null;
        stateStack = new int[] {-1, -1, -1, -1};
        activeUnits.removeAllElements();
        maxCombo = hitsTaken = goalCount = targetTime = 0;
        showLoading(10, false);
        // sceneId must be chosen before enterScene below reads it.
        selectSceneId();
        initPlace = parseInitPlace(init);
        showLoading(10, false);
        int[] pos = parseInitPos(init);
        // The start point is rounded to the nearest tile corner, then down to a multiple of 8:
        // with 16-pixel tiles an initX of 37 becomes 32 and 45 becomes 48.
        int startX = GameScreen2.snapToGridX(pos[0]);
        int startY = GameScreen2.snapToGridY(pos[1]);
        int initDir = parseInitDir(init);
        startPlace = 0;
        showLoading(10, false);
        // The hero must exist before resetHeroStats and enterScene, which both read it.
        hero = new Hero(this, startX / 8 * 8, startY / 8 * 8, 0, 0, startPlace);
        showLoading(10, false);
        resetHeroStats();
        // enterScene centres the view on the hero's start, which ties viewCenter to the hero
        // position for the rest of the scene.
        enterScene(sceneId, startX / 8 * 8, startY / 8 * 8, initDir);
        showLoading(15, true);
        effectSprite = new FrameData("/effect/DJ.ani");
        // Character 0 becomes selectable.
        unlocked[0] = 1;
        // Music 2 replaces music 1 only when a player exists.
        if (MusicPlayer.player != null) {
            app.music.stopSound((byte) 1);
            app.music.playSound((byte) 2);
            app.music.resetSound((byte) 2);
        }
        loadCharacterSprite();
        showLoading(10, true);
        enterPlay();
        // Only after this do update and keyPressed start forwarding held keys.
        initialized = true;
    }

    /**
     * Maps characterIndex 0 to 6 to an overlay animation; indexes 2 and 4 share a file and any
     * other value gets the index-0 file.
     */
    void loadCharacterSprite() {
        switch (characterIndex) {
            case 0: {
                manSprite = new FrameData("/mans/cw3.ani");
                break;
            }
            case 1: {
                manSprite = new FrameData("/mans/cw2.ani");
                break;
            }
            case 2: {
                manSprite = new FrameData("/mans/cw1.ani");
                break;
            }
            case 3: {
                manSprite = new FrameData("/mans/cq1.ani");
                break;
            }
            case 4: {
                manSprite = new FrameData("/mans/cw1.ani");
                break;
            }
            case 5: {
                manSprite = new FrameData("/mans/cq2.ani");
                break;
            }
            case 6: {
                manSprite = new FrameData("/mans/cz.ani");
                break;
            }
            default: {
                manSprite = new FrameData("/mans/cw3.ani");
            }
        }
    }

    /**
     * Rebuilds the stats from base values plus upgrades and refills hp and rage. The exp goal is
     * 100 + 100 * (level - 1) + 100 * (level / 2): level 1 needs 100, level 2 300, level 3 400 and
     * level 4 600.
     */
    void resetHeroStats() {
        hero.maxHp = 100 + hpUpgrade;
        hero.maxRage = 100 + rageUpgrade;
        hero.attack = 20 + attackUpgrade;
        hero.defense = 5 + defenseUpgrade;
        hero.hp = hero.maxHp;
        hero.rage = hero.maxRage;
        hero.expToLevel = 100 + 100 * (Hero.level - 1) + 100 * (Hero.level / 2);
    }

    /**
     * Loads head images for the actors the HUD may show: hostiles and the boss, skipping faction
     * 0, faction -1 and spawnFlag -1. Every slot is cleared first, so heads of an earlier scene
     * are dropped; actors sharing a defIndex share a slot.
     */
    void refreshVisibleUnits() {
        int index;
        for (index = 0; index < headImages.length; ++index) {
            headImages[index] = null;
        }
        for (index = 0; index < actors.size(); ++index) {
            if (((Enemy) actors.elementAt(index)).faction == 0 || ((Enemy) actors.elementAt(index)).faction == -1 || ((Enemy) actors.elementAt(index)).spawnFlag == -1) continue;
            headImages[((Enemy) actors.elementAt(index)).defIndex] = Utils.loadImage(Sprite.monsterDefs[((Enemy) actors.elementAt(index)).defIndex].headPath);
        }
    }

    /**
     * Maps the gate to a scene: gate 0 gives 99 the first time and 11 afterwards, gate 1 gives 1,
     * gates 2 to 8 give 10 * gate + 1 (21 to 81), and gates 9 to 17 give 100 to 108. Any other
     * gate leaves sceneId unchanged.
     */
    void selectSceneId() {
        switch (MenuScreen.gateIndex) {
            case 0: {
                if (introPhase == 0) {
                    sceneId = 99;
                    introPhase = 1;
                    break;
                }
                sceneId = 11;
                break;
            }
            case 1: {
                sceneId = 1;
                break;
            }
            case 2: {
                sceneId = 21;
                break;
            }
            case 3: {
                sceneId = 31;
                break;
            }
            case 4: {
                sceneId = 41;
                break;
            }
            case 5: {
                sceneId = 51;
                break;
            }
            case 6: {
                sceneId = 61;
                break;
            }
            case 7: {
                sceneId = 71;
                break;
            }
            case 8: {
                sceneId = 81;
                break;
            }
            case 9: {
                sceneId = 100;
                break;
            }
            case 10: {
                sceneId = 101;
                break;
            }
            case 11: {
                sceneId = 102;
                break;
            }
            case 12: {
                sceneId = 103;
                break;
            }
            case 13: {
                sceneId = 104;
                break;
            }
            case 14: {
                sceneId = 105;
                break;
            }
            case 15: {
                sceneId = 106;
                break;
            }
            case 16: {
                sceneId = 107;
                break;
            }
            case 17: {
                sceneId = 108;
            }
        }
    }

    /**
     * Static HUD images and animations used by paintHud, the result page and the loading screen.
     */
    void loadCommonImages() {
        jiaoImage1 = Utils.loadImage("/others/jiao1.png");
        jiaoImage2 = Utils.loadImage("/others/jiao2.png");
        jiaoImage3 = Utils.loadImage("/others/jiao3.png");
        jmBarImage = Utils.loadImage("/others/JM.png");
        hpIcon = Utils.loadImage("/others/J.png");
        bloodImage = Utils.loadImage("/others/XUE.png");
        digitFont = Utils.loadImage("/others/SZ4.png");
        sz3Image = Utils.loadImage("/others/SZ3.png");
        zzAnim = new FrameData("/others/ZZ.ani");
        titleImage = Utils.loadImage("/others/JdT.png");
        lockImage = Utils.loadImage("/others/S.png");
        jianSprite = new FrameData("/monster/jian.ani");
        sz2Image = Utils.loadImage("/others/SZ2.png");
        sz1Image = Utils.loadImage("/others/SZ.png");
        bigDigitFont = Utils.loadImage("/others/SZ5.png");
    }

    static void loadHintText() {
        String text = app.readResourceText("/option/hintTxt.txt");
        int start = 0;
        int indexOf = text.indexOf("=", text.indexOf("@count=", start));
        int parsed = Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)));
        hintLines = new String[parsed];
        for (int i = 0; i < parsed; ++i) {
            int startAt = text.indexOf("@", indexOf);
            int endAt = text.indexOf("|", startAt);
            GameScreen2.hintLines[i] = text.substring(startAt + 1, endAt);
            indexOf = endAt;
        }
    }

    /**
     * Adds amount percent to the bar, capped at 100; amount 0 restarts it and loadingDone pins it
     * at 100. serviceRepaints makes the bar appear now, between the loading steps that run in the
     * same call.
     */
    void showLoading(int amount, boolean flush) {
        if (loadingDone) {
            loadProgress = 100;
        } else {
            if (amount == 0) {
                loadProgress = 0;
            }
            loadProgress += amount;
            if (loadProgress > 100) {
                loadProgress = 100;
            }
        }
        app.repaint();
        app.serviceRepaints();
    }

    public void paint(Graphics graphics) {
        // Set when play ends for the menu; this screen then draws nothing.
        if (MenuScreen.reloadFlag) {
            return;
        }
        switch (screenState) {
            case 1: {
                paintTransition(graphics);
                break;
            }
            case 2: {
                paintNarration(graphics);
                break;
            }
            case 4: {
                paintProgressBar(graphics);
                break;
            }
            case 5: {
                paintBackground(graphics);
                paintFrameRows(graphics);
                paintPortrait(graphics);
                paintSelectionPanel(graphics);
                break;
            }
            case 7: {
                paintBackground(graphics);
                paintPortrait(graphics);
                paintBottomBar(graphics);
                break;
            }
            case 8: {
                paintBackground(graphics);
                battleUi.paintPanel(graphics);
                battleUi.paintGate(graphics);
                break;
            }
            case 9: {
                paintBackground(graphics);
                paintPortrait(graphics);
                battleUi.paintProgress(graphics);
                break;
            }
            case 10: 
            case 19: 
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 26: {
                paintBackground(graphics);
                paintHelpLines(graphics);
                battleUi.paintTitleBar(graphics);
                break;
            }
            case 12: 
            case 13: 
            case 14: 
            case 15: {
                paintBackground(graphics);
                paintPortrait(graphics);
                paintBottomBar(graphics);
                paintDialog(graphics);
                break;
            }
            case 16: {
                paintBackground(graphics);
                paintPortrait(graphics);
                paintBattleResult(graphics);
                break;
            }
            case 17: {
                paintUnlockPopup(graphics);
                break;
            }
            case 18: {
                paintTextPage(graphics);
                break;
            }
            case 27: {
                paintBlackScreenHint(graphics);
                break;
            }
            // States 0 and 3, and any state not listed, draw the world.
            default: {
                paintWorld(graphics);
            }
        }
    }

    /**
     * State 27: black page with a centred hint and a label at the bottom right; key 64 returns to
     * play.
     */
    void paintBlackScreenHint(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(255, 255, 255);
        String text = "\u6309\u53f3\u8f6f\u952e\u8fd4\u56de";
        graphics.drawString(text, (GameScreen.screenWidth - GameScreen.font.stringWidth(text)) / 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2, 0);
        String back = "\u8fd4\u56de\u6e38\u620f";
        graphics.drawString(back, GameScreen.screenWidth - GameScreen.font.stringWidth(back), GameScreen.screenHeight - GameScreen.fontHeight, 0);
    }

    void paintHelpLines(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        // Clips to the text area so that lines scrolled by scrollOffset do not paint over the frame.
        graphics.setClip(12, 24, GameScreen.screenWidth - 20, GameScreen.screenHeight - 24 - GameScreen.fontHeight);
        for (int index = 0; index < MenuScreen.textLines.size(); ++index) {
            graphics.drawString(MenuScreen.textLines.elementAt(index).toString(), 12, 24 + index * GameScreen.fontHeight + 3 + battleUi.scrollOffset * (GameScreen.fontHeight + 3), 0);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * State 18: helpLines centred on black, starting at the middle of the screen, with a label at
     * the bottom right.
     */
    void paintTextPage(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(255, 255, 255);
        for (int index = 0; index < helpLines.size(); ++index) {
            graphics.drawString(helpLines.elementAt(index).toString(), (GameScreen.screenWidth - GameScreen.font.stringWidth(helpLines.elementAt(index).toString())) / 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2 + index * GameScreen.fontHeight, 0);
        }
        String text = "\u8fd4\u56de";
        graphics.drawString(text, GameScreen.screenWidth - GameScreen.font.stringWidth(text), GameScreen.screenHeight - GameScreen.fontHeight, 0);
    }

    /**
     * Draws the world with a framed text box for 30 paints, then marks the character unlocked and
     * leaves the popup. The count runs in paint, so its time on screen follows the paint rate.
     */
    void paintUnlockPopup(Graphics graphics) {
        paintWorld(graphics);
        graphics.setColor(255, 243, 166);
        graphics.drawRect((GameScreen.screenWidth - GameScreen.font.stringWidth(unlockText)) / 2 - 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2 - 2, GameScreen.font.stringWidth(unlockText) + 4, GameScreen.fontHeight + 4);
        graphics.setColor(39, 16, 4);
        graphics.fillRect((GameScreen.screenWidth - GameScreen.font.stringWidth(unlockText)) / 2 - 1, (GameScreen.screenHeight - GameScreen.fontHeight) / 2 - 1, GameScreen.font.stringWidth(unlockText) + 3, GameScreen.fontHeight + 3);
        graphics.setColor(255, 255, 255);
        graphics.drawString(unlockText, (GameScreen.screenWidth - GameScreen.font.stringWidth(unlockText)) / 2, (GameScreen.screenHeight - GameScreen.fontHeight) / 2, 0);
        // Caps the count at 30; the branch below then resets it to 0.
        victoryTimer = ++victoryTimer > 30 ? 30 : victoryTimer;
        if (victoryTimer == 30) {
            unlocked[unlockIndex] = 1;
            popState();
            victoryTimer = 0;
        }
    }

    /**
     * Loading page: logo, a bar 119 pixels wide at 100 percent, and the hint lines under it.
     */
    void paintProgressBar(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // 11900 * p / 100 / 100 equals 119 * p / 100 in pixels: 50 percent gives 59.
        int barWidth = 11900 * loadProgress / 100 / 100;
        if (GameScreen2.titleImage == null) {
            titleImage = Utils.loadImage("/others/JdT.png");
        }
        Utils.drawRegion(graphics, titleImage, 0, 0, 159, 48, 0, (GameScreen.screenWidth - titleImage.getWidth()) / 2, (GameScreen.screenHeight - 48) / 2, 0);
        Utils.drawRegion(graphics, titleImage, 0, 48, barWidth, 12, 0, (GameScreen.screenWidth - 119) / 2, (GameScreen.screenHeight - 12) / 2, 0);
        int textY = GameScreen.screenHeight / 2 + 48;
        graphics.setColor(255, 255, 255);
        if (wrappedLines != null) {
            for (int index = 0; index < wrappedLines.length; ++index) {
                // Subtraction binds before the shift, so each line starts at (width - textWidth) /
                // 2 and is centred.
                Utils.drawText(graphics, wrappedLines[index], app.getWidth() - GameScreen.font.stringWidth(wrappedLines[index]) >> 1, textY, 0);
                textY += GameScreen.font.getHeight();
            }
        }
    }

    /**
     * Each stage draws the rows of the earlier stages plus one more; updateShake raises the stage
     * as the counters finish.
     */
    void paintBattleResult(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        switch (resultStage) {
            case 0: {
                paintMaxComboStat(graphics);
                break;
            }
            case 1: {
                paintMaxComboStat(graphics);
                paintHitCountStat(graphics);
                break;
            }
            case 2: {
                paintMaxComboStat(graphics);
                paintHitCountStat(graphics);
                paintTimeStat(graphics);
                break;
            }
            case 3: {
                paintMaxComboStat(graphics);
                paintHitCountStat(graphics);
                paintTimeStat(graphics);
                paintKillStat(graphics);
                break;
            }
            case 4: {
                paintMaxComboStat(graphics);
                paintHitCountStat(graphics);
                paintTimeStat(graphics);
                paintKillStat(graphics);
                paintRewardStat(graphics);
                paintRewardButton(graphics);
                break;
            }
            case 5: {
                paintMaxComboStat(graphics);
                paintHitCountStat(graphics);
                paintTimeStat(graphics);
                paintKillStat(graphics);
                paintRewardStat(graphics);
                paintRewardButton(graphics);
                graphics.drawImage(winImage, (GameScreen.screenWidth - winImage.getWidth()) / 2 + shakeX, (GameScreen.screenHeight - winImage.getHeight()) / 2 + shakeY, 0);
            }
        }
    }

    /**
     * Caption centred in the left half; digits are 11 pixels wide and right-aligned 30 pixels from
     * the right edge, so "123" starts at screenWidth - 63. The other stat rows use the same
     * layout, two font lines apart.
     */
    void paintMaxComboStat(Graphics graphics) {
        String caption = "\u6700\u9ad8\u8fde\u51fb\u6570";
        graphics.drawString(caption, (GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(caption)) / 2, 100, 0);
        String value = String.valueOf(comboCount) + "";
        Utils.drawNumber(graphics, digitFont, value, GameScreen.screenWidth - 30 - value.length() * 11, 100, 11, 16);
    }

    void paintHitCountStat(Graphics graphics) {
        String caption = "\u88ab\u51fb\u6b21\u6570";
        graphics.drawString(caption, (GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(caption)) / 2, 100 + GameScreen.fontHeight * 2, 0);
        String value = String.valueOf(hitCount) + "";
        Utils.drawNumber(graphics, digitFont, value, GameScreen.screenWidth - 30 - value.length() * 11, 100 + GameScreen.fontHeight * 2, 11, 16);
    }

    void paintTimeStat(Graphics graphics) {
        String caption = "\u901a\u5173\u7528\u65f6";
        graphics.drawString(caption, (GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(caption)) / 2, 100 + GameScreen.fontHeight * 4, 0);
        String value = String.valueOf(elapsedTime) + "";
        Utils.drawNumber(graphics, digitFont, value, GameScreen.screenWidth - 30 - value.length() * 11, 100 + GameScreen.fontHeight * 4, 11, 16);
    }

    void paintRewardStat(Graphics graphics) {
        String caption = "\u83b7\u5f97\u6218\u5229\u54c1";
        graphics.drawString(caption, (GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(caption)) / 2, 100 + GameScreen.fontHeight * 8, 0);
        String value = String.valueOf(itemCount) + "";
        Utils.drawNumber(graphics, digitFont, value, GameScreen.screenWidth - 30 - value.length() * 11, 100 + GameScreen.fontHeight * 8, 11, 16);
    }

    /**
     * Drawn fourth but placed on row 6, between the time row and the loot row.
     */
    void paintKillStat(Graphics graphics) {
        String caption = "\u51fb\u6740\u654c\u5c06\u6570\u76ee";
        graphics.drawString(caption, (GameScreen.screenWidth / 2 - GameScreen.font.stringWidth(caption)) / 2, 100 + GameScreen.fontHeight * 6, 0);
        String value = String.valueOf(killCount) + "";
        Utils.drawNumber(graphics, digitFont, value, GameScreen.screenWidth - 30 - value.length() * 11, 100 + GameScreen.fontHeight * 6, 11, 16);
    }

    /**
     * Grades the clear and records it in levelUnlocked for gates 0 to 8. The first test that
     * matches wins, so the grade-3 conditions are checked before grade 2.
     * Grade g draws row y = 24 * (g - 1) of zz1.png, the row the gallery shows for it.
     */
    void paintRewardButton(Graphics graphics) {
        // Uses the stage totals, not the counting values, and runs on every paint of stages 4 and
        // 5. Example: 0 hits, goal 120, combo 60 and time 550 give grade 3; 3 hits with 80, 40 and
        // 450 fail the first test and pass the second.
        if (hitsTaken == 0 && goalCount >= 100 && maxCombo > 50 && targetTime <= 600) {
            if (MenuScreen.gateIndex <= 8) {
                MenuScreen.levelUnlocked[MenuScreen.gateIndex] = 3;
            }
            Utils.drawRegion(graphics, buttonImage, 0, 48, 96, 24, 0, (GameScreen.screenWidth - 96) / 2 + 10, (GameScreen.screenHeight - 24) / 2 + (100 + GameScreen.fontHeight * 6) / 2, 0);
        } else if (hitsTaken < 10 && goalCount >= 50 && maxCombo >= 30 && targetTime <= 500) {
            if (MenuScreen.gateIndex <= 8) {
                MenuScreen.levelUnlocked[MenuScreen.gateIndex] = 2;
            }
            Utils.drawRegion(graphics, buttonImage, 0, 24, 96, 24, 0, (GameScreen.screenWidth - 96) / 2 + 10, (GameScreen.screenHeight - 24) / 2 + (100 + GameScreen.fontHeight * 6) / 2, 0);
        } else {
            if (MenuScreen.gateIndex <= 8) {
                MenuScreen.levelUnlocked[MenuScreen.gateIndex] = 1;
            }
            Utils.drawRegion(graphics, buttonImage, 0, 0, 96, 24, 0, (GameScreen.screenWidth - 96) / 2 + 10, (GameScreen.screenHeight - 24) / 2 + (100 + GameScreen.fontHeight * 6) / 2, 0);
        }
    }

    /**
     * Popups over the character page. State 12 is the two-item menu with dialogChoice highlighted;
     * states 13 to 15 show one line and go back to state 7 after 15 paints, state 13 only once
     * changeState is 1. The counting happens in paint.
     */
    void paintDialog(Graphics graphics) {
        switch (screenState) {
            case 12: {
                dialogLines = new String[2];
                dialogLines[0] = "\u9009\u62e9\u6b66\u5c06";
                dialogLines[1] = "\u8fd4\u56de";
                int width = GameScreen.font.stringWidth(dialogLines[0]) + 16;
                int height = dialogLines.length * GameScreen.fontHeight + 10;
                int x = (GameScreen.screenWidth - width) / 2;
                int y = (GameScreen.screenHeight - height) / 2;
                Utils.drawMenu(graphics, dialogLines, x, y, width, height, dialogChoice, true);
                // dialogLines is rebuilt on every paint and dropped afterwards.
                dialogLines = null;
                break;
            }
            case 13: {
                dialogLines = new String[1];
                if (changeState == 0) {
                    dialogLines[0] = "\u8bf7\u7a0d\u7b49";
                } else if (changeState == 1) {
                    dialogLines[0] = "\u53d8\u66f4\u5b8c\u6210";
                    ++popupTicks;
                    if (popupTicks == 15) {
                        popupTicks = 0;
                        screenState = 7;
                    }
                }
                int width = GameScreen.font.stringWidth(dialogLines[0]) + 16;
                int height = dialogLines.length * GameScreen.fontHeight + 10;
                int x = (GameScreen.screenWidth - width) / 2;
                int y = (GameScreen.screenHeight - height) / 2;
                Utils.drawMenu(graphics, dialogLines, x, y, width, height, 0, false);
                dialogLines = null;
                break;
            }
            case 14: {
                dialogLines = new String[1];
                dialogLines[0] = "\u4eba\u7269\u5c1a\u672a\u5f00\u542f";
                ++popupTicks;
                if (popupTicks == 15) {
                    screenState = 7;
                    popupTicks = 0;
                }
                int width = GameScreen.font.stringWidth(dialogLines[0]) + 16;
                int height = dialogLines.length * GameScreen.fontHeight + 10;
                int x = (GameScreen.screenWidth - width) / 2;
                int y = (GameScreen.screenHeight - height) / 2;
                Utils.drawMenu(graphics, dialogLines, x, y, width, height, 0, false);
                dialogLines = null;
                break;
            }
            case 15: {
                dialogLines = new String[1];
                dialogLines[0] = "\u60a8\u4f7f\u7528\u7684\u6b63\u662f\u672c\u5c06";
                ++popupTicks;
                if (popupTicks == 15) {
                    screenState = 7;
                    popupTicks = 0;
                }
                int width = GameScreen.font.stringWidth(dialogLines[0]) + 16;
                int height = dialogLines.length * GameScreen.fontHeight + 10;
                int x = (GameScreen.screenWidth - width) / 2;
                int y = (GameScreen.screenHeight - height) / 2;
                Utils.drawMenu(graphics, dialogLines, x, y, width, height, 0, false);
                dialogLines = null;
            }
        }
    }

    /**
     * Character page: framed area, two rows of five icons 41 pixels apart with a lock on those not
     * unlocked, the cursor frame, and the selected character's info clipped and scrolled by
     * helpScroll.
     */
    void paintBottomBar(Graphics graphics) {
        graphics.setColor(255, 243, 166);
        int lineY = GameScreen.screenHeight - 5 - GameScreen.fontHeight;
        graphics.drawLine(12, lineY, GameScreen.screenWidth - 12, lineY);
        // Works out to lineY - 74.
        int panelY = lineY - 15 - 81 - 28 + 50;
        int cellW = 25;
        int gap = 6;
        int padX = 6;
        // cellW * gap + gap * 5 is 180, so a 240-pixel screen gives startX = 30.
        int startX = (GameScreen.screenWidth - (cellW * gap + gap * 5)) / 2;
        for (int row = 0; row < 2; ++row) {
            Utils.drawRegion(graphics, MenuScreen.mainImage, 31, 119, 9, 27, 0, startX - 3 - 9, panelY + 7 + row * 27, 0);
        }
        for (int row = 0; row < 2; ++row) {
            Utils.drawRegion(graphics, MenuScreen.mainImage, 31, 119, 9, 27, 3, startX - 3 + 1 + padX * cellW + padX * gap, panelY + 7 + row * 27, 0);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawLine(startX - 12, panelY - 14, (padX + 1) * cellW + padX * gap, panelY - 14);
        graphics.drawLine(startX - 12, panelY - 13, (padX + 1) * cellW + padX * gap, panelY - 13);
        graphics.drawLine(startX - 12, lineY - 2, (padX + 1) * cellW + padX * gap, lineY - 2);
        graphics.drawLine(startX - 12, lineY - 3, (padX + 1) * cellW + padX * gap, lineY - 3);
        graphics.setColor(255, 243, 166);
        graphics.drawLine(startX - 12, panelY - 12, (padX + 1) * cellW + padX * gap, panelY - 12);
        graphics.drawLine(startX - 12, lineY - 4, (padX + 1) * cellW + padX * gap, lineY - 4);
        graphics.setColor(128, 83, 19);
        graphics.drawLine(startX - 12, lineY - 5, (padX + 1) * cellW + padX * gap, lineY - 5);
        graphics.drawLine(startX - 12, panelY - 11, (padX + 1) * cellW + padX * gap, panelY - 11);
        graphics.setColor(255, 243, 166);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 208, 24, 23, 0, startX - 20, panelY - 16, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 208, 24, 23, 1, startX - 20, lineY - 23, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 208, 24, 23, 2, startX - 9 + padX * gap + padX * cellW, panelY - 16, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 208, 24, 23, 3, startX - 9 + padX * gap + padX * cellW, lineY - 23, 0);
        for (int i = 0; i < 5; ++i) {
            graphics.drawImage(iconImages[i], (GameScreen.screenWidth - iconImages[1].getWidth()) / 2 - 82 + i * 41, 108, 0);
            if (unlocked[i] != 0) continue;
            // The lock sits at the bottom right of a 36-pixel cell whose icon row starts at y 108
            // (the second row at 146).
            graphics.drawImage(lockImage, (GameScreen.screenWidth - iconImages[1].getWidth()) / 2 - 82 + i * 41 + 36 - lockImage.getWidth(), 141 - lockImage.getHeight(), 0);
        }
        for (int i = 5; i < 10; ++i) {
            graphics.drawImage(iconImages[i], (GameScreen.screenWidth - iconImages[1].getWidth()) / 2 - 82 + (i - 5) * 41, 146, 0);
            if (unlocked[i] != 0) continue;
            graphics.drawImage(lockImage, (GameScreen.screenWidth - iconImages[1].getWidth()) / 2 - 82 + (i - 5) * 41 + 36 - lockImage.getWidth(), 179 - lockImage.getHeight(), 0);
        }
        // The cursor frame is drawn 3 pixels left of and above the icon at menuColumn, menuRow,
        // with rows 38 pixels apart.
        graphics.drawImage(dialogFrame, (GameScreen.screenWidth - iconImages[1].getWidth()) / 2 - 85 + menuColumn * 41, 105 + menuRow * 38, 0);
        graphics.setColor(255, 255, 255);
        graphics.setClip(startX, panelY, startX - 12 + padX * gap + padX * cellW - 24, GameScreen.screenHeight - (panelY + GameScreen.fontHeight + 23));
        for (int index = 0; index < lines.size(); ++index) {
            graphics.drawString(lines.elementAt(index).toString(), startX, panelY + GameScreen.fontHeight + (index * GameScreen.fontHeight + 2) - helpScroll, 0);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Pause menu labels: four slots at y 30, 105, 179 and 253 from panelImage2, one strip row
     * further down when menuOffset is 1; then the chosen item's highlighted label from row first
     * of panelImage, in slot first or, for item 4, at y 252.
     */
    void paintSelectionPanel(Graphics graphics) {
        switch (menuOffset) {
            case 0: {
                Utils.drawRegion(graphics, panelImage2, 0, 0, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 30, 0);
                Utils.drawRegion(graphics, panelImage2, 0, 28, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 105, 0);
                Utils.drawRegion(graphics, panelImage2, 0, 56, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 179, 0);
                Utils.drawRegion(graphics, panelImage2, 0, 84, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 253, 0);
                break;
            }
            case 1: {
                Utils.drawRegion(graphics, panelImage2, 0, 28, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 30, 0);
                Utils.drawRegion(graphics, panelImage2, 0, 56, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 105, 0);
                Utils.drawRegion(graphics, panelImage2, 0, 84, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 179, 0);
                Utils.drawRegion(graphics, panelImage2, 0, 112, 111, 28, 0, (GameScreen.screenWidth - panelImage2.getWidth()) / 2, 253, 0);
            }
        }
        int first = this.menuOffset + this.menuScroll;
        for (int remaining = this.maxMenuItems; remaining > first; remaining--) {
            if (first < 4) {
                Utils.drawRegion(graphics, panelImage, 0, first * 28, 111, 28, 0, (GameScreen.screenWidth - panelImage.getWidth()) / 2, 30 + 74 * first, 0);
            } else {
                Utils.drawRegion(graphics, panelImage, 0, first * 28, 111, 28, 0, (GameScreen.screenWidth - panelImage.getWidth()) / 2, 252, 0);
            }
        }
    }

    /**
     * Draws mapSprite at the screen centre with a title strip; on the pause menu it stands beside
     * the chosen item, 74 pixels per row.
     */
    void paintPortrait(Graphics graphics) {
        switch (screenState) {
            case 5: {
                mapSprite.draw(graphics, GameScreen.screenWidth / 2, 45 + menuScroll * 74, spriteDirection, spriteFrame, false);
                break;
            }
            case 7: 
            case 12: 
            case 13: 
            case 14: 
            case 15: {
                mapSprite.draw(graphics, GameScreen.screenWidth / 2, 44, spriteDirection, spriteFrame, false);
                Utils.drawRegion(graphics, panelImage, 0, 29, 111, 27, 0, (GameScreen.screenWidth - 111) / 2, 31, 0);
                break;
            }
            case 9: {
                mapSprite.draw(graphics, GameScreen.screenWidth / 2, 44, spriteDirection, spriteFrame, false);
                Utils.drawRegion(graphics, panelImage, 0, 85, 111, 28, 0, (GameScreen.screenWidth - 111) / 2, 30, 0);
                break;
            }
            case 16: {
                // The stage-clear step of updateShake nulls mapSprite in the same update that sets
                // reloadFlag.
                if (MenuScreen.reloadFlag) break;
                mapSprite.draw(graphics, GameScreen.screenWidth / 2, 44, spriteDirection, spriteFrame, false);
                graphics.drawImage(rewardImage, (GameScreen.screenWidth - 111) / 2, 31, 0);
            }
        }
    }

    /**
     * One frame box per visible menu item, 74 pixels apart, matching the label slots.
     */
    void paintFrameRows(Graphics graphics) {
        for (int index = 0; index < MenuScreen.visibleMenuItems; ++index) {
            paintFrameBox(graphics, (GameScreen.screenWidth - 158) / 2, 8 + index * 74);
        }
    }

    /**
     * Frame around every menu page: the 37x68 pattern tiles the whole screen, then corners, side
     * pieces and top and bottom edges follow. A 240x320 screen takes 7 pattern columns and 5 rows.
     */
    void paintBackground(Graphics graphics) {
        int index;
        if (MenuScreen.mainImage == null) {
            MenuScreen.mainImage = Utils.loadImage("/others/ss.png");
        }
        for (index = 0; index <= GameScreen.screenWidth / 37; ++index) {
            for (int row = 0; row <= GameScreen.screenHeight / 68; ++row) {
                Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 37, 37, 68, 0, index * 37, row * 68, 0);
            }
        }
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 232, 29, 43, 0, 0, 0, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 232, 29, 43, 1, 0, GameScreen.screenHeight - 43, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 232, 29, 43, 3, GameScreen.screenWidth - 29, GameScreen.screenHeight - 43, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 232, 29, 43, 2, GameScreen.screenWidth - 29, 0, 0);
        for (index = 0; index < (GameScreen.screenHeight - 86) / 54; ++index) {
            Utils.drawRegion(graphics, MenuScreen.mainImage, 19, 119, 11, 54, 0, 0, 43 + index * 43, 0);
            Utils.drawRegion(graphics, MenuScreen.mainImage, 19, 119, 11, 54, 2, GameScreen.screenWidth - 11, 43 + index * 43, 0);
        }
        Utils.drawRegion(graphics, MenuScreen.mainImage, 19, 119, 11, 54, 0, 0, GameScreen.screenHeight - 43 - 52, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 19, 119, 11, 54, 2, GameScreen.screenWidth - 11, GameScreen.screenHeight - 43 - 52, 0);
        for (index = 0; index < (GameScreen.screenWidth - 58) / 41; ++index) {
            Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 287, 41, 4, 0, 29 + index * 41, 0, 0);
            Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 287, 41, 4, 2, 29 + index * 41, GameScreen.screenHeight - 5, 0);
        }
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 287, 41, 4, 0, GameScreen.screenWidth - 29 - 41, 0, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 287, 41, 4, 2, GameScreen.screenWidth - 29 - 41, GameScreen.screenHeight - 5, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 19, 174, 15, 15, 0, GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 19, 190, 15, 15, 0, 0, GameScreen.screenHeight - 15, 0);
    }

    /**
     * A 158x72 box made from one 41x36 corner piece drawn with four transforms and four edge
     * pieces between them.
     */
    void paintFrameBox(Graphics graphics, int x, int y) {
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 0, 41, 36, 0, x, y, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 276, 41, 10, 0, x + 40, y + 8, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 0, 41, 36, 1, x, y + 36, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 276, 41, 10, 0, x + 159 - 82, y + 8, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 0, 41, 36, 2, x + 158 - 41, y, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 276, 41, 10, 3, x + 40, y + 72 - 18, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 0, 41, 36, 3, x + 158 - 41, y + 36, 0);
        Utils.drawRegion(graphics, MenuScreen.mainImage, 0, 276, 41, 10, 3, x + 159 - 82, y + 72 - 18, 0);
    }

    /**
     * Narration over the world. The box opens over three paints at a quarter, half and
     * three-quarter size, centred across the screen, then shows the speaker's portrait, name and
     * the revealed text. With fontHeight 16 the full box is 62 pixels tall.
     */
    void paintNarration(Graphics graphics) {
        paintWorld(graphics);
        int panelH = 2 * GameScreen.fontHeight + 30;
        if (introStep == 0) {
            Utils.drawPanel(graphics, 2 + (GameScreen.screenWidth - 4) / 8 * 3, GameScreen.screenHeight - panelH / 8 * 3, (GameScreen.screenWidth - 4) / 4, panelH / 4, true, 3);
            ++introStep;
        } else if (introStep == 1) {
            Utils.drawPanel(graphics, 2 + (GameScreen.screenWidth - 4) / 4, GameScreen.screenHeight - panelH / 4 * 3, (GameScreen.screenWidth - 4) / 2, panelH / 2, true, 3);
            ++introStep;
        } else if (introStep == 2) {
            Utils.drawPanel(graphics, 2 + (GameScreen.screenWidth - 4) / 8, GameScreen.screenHeight - panelH / 8 * 7, (GameScreen.screenWidth - 4) / 4 * 3, panelH / 4 * 3, true, 3);
            ++introStep;
        } else {
            Utils.drawPanel(graphics, 0, GameScreen.screenHeight - panelH, GameScreen.screenWidth, panelH, true, 1);
            if (portraitImage != null) {
                graphics.drawImage(portraitImage, helpIndex == 0 ? 0 : GameScreen.screenWidth - portraitImage.getWidth(), GameScreen.screenHeight - panelH - portraitImage.getHeight(), 0);
            }
            Utils.drawPanel(graphics, helpIndex != 0 ? 1 : GameScreen.screenWidth - GameScreen.font.stringWidth(mapName) - 10 - 1, GameScreen.screenHeight - panelH - GameScreen.fontHeight - 6, GameScreen.font.stringWidth(mapName) + 10, GameScreen.fontHeight + 6, true, 3);
            graphics.setColor(255, 255, 255);
            graphics.drawString(mapName, helpIndex != 0 ? 4 : GameScreen.screenWidth - GameScreen.font.stringWidth(mapName) - 4, GameScreen.screenHeight - panelH - GameScreen.fontHeight - 3, 0);
            if (dialogText == null) {
                return;
            }
            graphics.setColor(255, 255, 255);
            // Lines from firstLine to lineIndex are drawn one font height apart, the current one
            // cut at charIndex.
            for (int line = this.firstLine; line <= this.lineIndex; ++line) {
                Utils.drawText(graphics, line == this.lineIndex ? dialogText[this.lineIndex].substring(0, this.charIndex) : dialogText[line], 27, 10 + GameScreen.screenHeight - panelH + 5 + GameScreen.fontHeight * (line - firstLine), 0);
            }
        }
    }

    /**
     * Draws the world, then black cover for the transition type: squares on a grid (0, 1),
     * vertical bands (2, 3), horizontal bands (4, 5) or column strips of their own widths (6 to
     * 9). Each piece starts half a cell before its grid point.
     */
    void paintTransition(Graphics graphics) {
        paintWorld(graphics);
        switch (transitionType) {
            case 0: 
            case 1: {
                graphics.setColor(0, 0, 0);
                for (int col = 0; col <= columnCount; ++col) {
                    for (int row = 0; row <= rowCount; ++row) {
                        graphics.fillRect(col * cellSize - cellSize / 2, row * cellSize - cellSize / 2, blockSize, blockSize);
                    }
                }
                break;
            }
            case 2: 
            case 3: {
                graphics.setColor(0, 0, 0);
                for (int col = 0; col <= columnCount; ++col) {
                    graphics.fillRect(col * cellSize - cellSize / 2, 0, blockSize, GameScreen.screenHeight);
                }
                break;
            }
            case 4: 
            case 5: {
                graphics.setColor(0, 0, 0);
                for (int row = 0; row <= rowCount; ++row) {
                    graphics.fillRect(0, row * cellSize - cellSize / 2, GameScreen.screenWidth, blockSize);
                }
                break;
            }
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                graphics.setColor(0, 0, 0);
                for (int col = 0; col < columnCount; ++col) {
                    graphics.fillRect(col * cellSize - cellSize / 2, 0, stripOffsets[col], GameScreen.screenHeight);
                }
            }
        }
    }

    /**
     * Per-frame logic of the current state, followed by the marker animation and the script feed.
     */
    public void update() {
        ++frameTick;
        if (frameTick >= 1000) {
            frameTick = 0;
        }
        // The held key acts before the state switch, so an attack can begin before units update.
        if (initialized && screenState == 0) {
            applyPendingKeyIfNeeded();
        }
        switch (screenState) {
            case 0: {
                // A running script freezes units, projectiles, pickups, the timer and walking.
                if (actionQueue != null) break;
                updateMonsters();
                pickNextAction();
                updateProjectiles();
                updateTime();
                checkPickups();
                checkLevelUp();
                decayMessages();
                moveByInput();
                updateSpriteTimers();
                break;
            }
            case 1: {
                updateTransition();
                break;
            }
            case 2: {
                updateTextReveal();
                break;
            }
            case 3: {
                moveTowardsTarget();
                break;
            }
            case 5: {
                updateSpriteFrame();
                break;
            }
            case 7: {
                updateSpriteFrame();
                updateHelpScroll();
                break;
            }
            case 8: {
                updateSlider();
                break;
            }
            case 9: {
                updateSpriteFrame();
                updateBattleSlider();
                break;
            }
            case 11: {
                updatePendingActions2();
                break;
            }
            case 16: {
                updateSpriteFrame();
                updateShake();
                break;
            }
            case 20: {
                processPurchaseResult();
                break;
            }
            case 24: {
                processPurchase();
            }
        }
        if (zonesOpen) {
            updateDonghua();
        }
        // Feeds at most one event per update, and only after the previous one cleared
        // currentAction.
        if (actionQueue != null && currentAction == null) {
            advanceActionQueue();
        }
        // Events run only in play: when an event pushed a sub-state, the next event is taken but
        // not run until popState returns to state 0.
        if (screenState == 0) {
            updateAction();
        }
    }

    /**
     * State 24: sends one payment message. On success buyCount grows; below the needed count
     * (paymentNote2 / smsPrice) state 23 asks for the next message, at the count state 25 reports
     * success. A failed send shows state 26. With a note of 4 and a price of 2, two sends are
     * needed.
     */
    void processPurchase() {
        SmsSender.sendOk = SmsSender.sendMessage();
        if (SmsSender.sendOk) {
            ++buyCount;
            if (buyCount != Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice) {
                screenState = 23;
                GameScreen2 screen = GameScreen2.instance;
                // The prompt is built from promptText2, the note, the needed count and the next
                // message number buyCount + 1, then "&" and the port.
                MenuScreen.textLines = Utils.wrapText(GameScreen.promptText2 + "\u8d44\u8d39" + GameScreen.paymentNote2 + "\u5143\uff0c\u9700\u53d1\u9001" + Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice + "" + "\u6761\uff0c\u6263\u8d39\u77ed\u4fe1,\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c" + (GameScreen2.instance.buyCount + 1) + "" + "\u6761\u3002&" + SmsChannel.smsPort, GameScreen.screenWidth - 22, GameScreen.font);
                dialog.syncState(true);
            } else {
                screenState = 25;
                MenuScreen.textLines = Utils.wrapText("\u53d1\u9001\u6210\u529f,\u4e3b\u89d2\u5df2\u590d\u6d3b,\u81ea\u52a8\u4fdd\u5b58\u6210\u529f,\u8bf7\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\u3002", GameScreen.screenWidth - 22, GameScreen.font);
                dialog.syncState(true);
            }
        } else {
            screenState = 26;
            MenuScreen.textLines = Utils.wrapText(GameScreen.retryLabel, GameScreen.screenWidth - 22, GameScreen.font);
        }
    }

    /**
     * State 20: one send for activation; success sets activated = 1 and shows state 21, failure
     * state 22. Key 32 in either leads to the character page.
     */
    void processPurchaseResult() {
        SmsSender.activateOk = SmsSender.sendMessage();
        if (SmsSender.activateOk) {
            screenState = 21;
            MenuScreen.textLines = Utils.wrapText(GameScreen.placeholder, GameScreen.screenWidth - 22, GameScreen.font);
            SmsSender.activated = 1;
            dialog.syncState(true);
        } else {
            screenState = 22;
            MenuScreen.textLines = Utils.wrapText(GameScreen.retryLabel, GameScreen.screenWidth - 22, GameScreen.font);
        }
    }

    /**
     * Directions 4 to 7 are diagonals made from two moves. Nothing moves unless a direction is
     * held and the hero stands or walks (states 0 to 2), as handleMoveKey takes a direction.
     */
    void moveByInput() {
        if (actionQueue != null) {
            return;
        }
        if (menuStack.size() == 0 || hero.state > 2) {
            return;
        }
        switch (hero.direction) {
            case 0: {
                moveHeroUp();
                break;
            }
            case 1: {
                moveHeroDown();
                break;
            }
            case 2: {
                moveHeroLeft();
                break;
            }
            case 3: {
                moveHeroRight();
                break;
            }
            // Each half of a diagonal probes on its own, so a wall on one axis still lets the
            // other axis move.
            case 4: {
                moveHeroUp();
                moveHeroLeft();
                break;
            }
            case 5: {
                moveHeroUp();
                moveHeroRight();
                break;
            }
            case 6: {
                moveHeroDown();
                moveHeroLeft();
                break;
            }
            case 7: {
                moveHeroDown();
                moveHeroRight();
            }
        }
    }

    /**
     * Cycles the trigger-marker animation. It advances one frame every MenuScreen.frameDelay updates
     * and wraps at the length of sequence 0.
     */
    void updateDonghua() {
        if (donghuaAnim == null) {
            donghuaAnim = new FrameData("/others/donghua.ani");
        }
        --donghuaDelay;
        // donghuaDelay starts at 3, so the first frame change comes after 3 updates and later ones
        // every frameDelay updates.
        if (donghuaDelay == 0) {
            ++donghuaFrame;
            donghuaDelay = MenuScreen.frameDelay;
            if (donghuaFrame == donghuaAnim.frames[0].length) {
                donghuaFrame = 0;
            }
        }
    }

    /**
     * At most one level per update: exp restarts at 1, dropping any surplus, and resetHeroStats
     * refills hp and rage and sets the next goal.
     */
    void checkLevelUp() {
        if (Hero.exp >= hero.expToLevel) {
            Hero.exp = 1;
            ++Hero.level;
            resetHeroStats();
            addMessage("\u7b49\u7ea7\u63d0\u5347");
        }
    }

    /**
     * State 9: while a slider key is held the volume moves 1 per update within 0 to 100.
     */
    void updateBattleSlider() {
        if (battleUi.decreaseHeld) {
            --battleUi.volume;
            if (battleUi.volume < 0) {
                battleUi.volume = 0;
            }
        }
        if (battleUi.increaseHeld) {
            ++battleUi.volume;
            if (battleUi.volume > 100) {
                battleUi.volume = 100;
            }
        }
    }

    /**
     * State 8: a held key scrolls the stage description 2 pixels per update; no limit is applied
     * here.
     */
    void updateSlider() {
        if (battleUi.decreaseHeld) {
            battleUi.descriptionScroll -= 2;
        }
        if (battleUi.increaseHeld) {
            battleUi.descriptionScroll += 2;
        }
    }

    /**
     * Index and count step back after a removal so the projectile that shifted into its place is
     * not skipped.
     */
    void updateProjectiles() {
        int count = projectiles.size();
        for (int index = 0; index < count; ++index) {
            Projectile attacker = (Projectile) projectiles.elementAt(index);
            attacker.update();
            if (attacker.alive) continue;
            projectiles.removeElementAt(index);
            --index;
            --count;
        }
    }

    /**
     * Fills the first empty slot; with all three full the messages shift up one slot, the one in
     * slot 2 is lost, and the new text goes in slot 0.
     */
    void addMessage(String text) {
        int slot;
        for (slot = 0; slot < 3; ++slot) {
            if (messageLog[slot] != null) continue;
            messageLog[slot] = text;
            return;
        }
        if (slot == 3) {
            messageLog[2] = messageLog[1];
            messageLog[1] = messageLog[0];
            messageLog[0] = text;
        }
    }

    /**
     * Every 6 play updates each message moves up a slot and slot 0 empties, so a message lasts at
     * most 18 updates.
     */
    void decayMessages() {
        ++messageTick;
        if (messageTick == 6) {
            messageTick = 0;
            messageLog[2] = messageLog[1];
            messageLog[1] = messageLog[0];
            messageLog[0] = null;
        }
    }

    /**
     * Takes each drop whose 24x24 box overlaps the hero's 20x20 box. An item with stats[2] set
     * gives 20 percent rage, otherwise stats[1] gives 20 percent hp; the amount is max / 100 * 20
     * in whole numbers, so a max of 130 gives 20 rather than 26.
     */
    void checkPickups() {
        int count = drops.size();
        if (count == 0) {
            return;
        }
        for (int index = 0; index < count; ++index) {
            ItemRef drop = (ItemRef) drops.elementAt(index);
            if (!rectsOverlap(hero.x - 10, hero.y - 10, 20, 20, drop.x - 12, drop.y - 12, 24, 24)) continue;
            // Removing shifts the later drops down, so index and count step back.
            drops.removeElementAt(index);
            --count;
            --index;
            int[] flags = ItemTable.getItemData(drop).stats;
            if (flags[2] != 0) {
                hero.rage += hero.maxRage / 100 * 20;
                addMessage("\u589e\u52a0\u6012\u6c1420%");
                if (hero.rage > hero.maxRage) {
                    hero.rage = hero.maxRage;
                }
            } else if (flags[1] != 0) {
                hero.hp += hero.maxHp / 100 * 20;
                if (hero.hp > hero.maxHp) {
                    hero.hp = hero.maxHp;
                }
                addMessage("\u589e\u52a0\u8840\u6c1420%");
            }
        }
    }

    /**
     * Result page tally. After 5 updates each update raises the first unfinished counter by one,
     * in the order combo, hits, time, kills, and resultStage is recomputed from scratch. The 20th
     * update after all four match starts the closing phase, which shakes the win image for its
     * first 7 updates and ends the stage at its 40th.
     */
    void updateShake() {
        if (shaking) {
            shakeX = (Utils.randomInt(GameScreen2.random, 2) == 0 ? 2 : -2) * Utils.randomInt(GameScreen2.random, 3);
            shakeY = (Utils.randomInt(GameScreen2.random, 2) == 0 ? 2 : -2) * Utils.randomInt(GameScreen2.random, 3);
        }
        ++animTick;
        if (animTick >= 5) {
            resultStage = 0;
            if (comboCount < maxCombo) {
                ++comboCount;
            }
            if (comboCount == maxCombo) {
                resultStage = 1;
                if (hitCount < hitsTaken) {
                    ++hitCount;
                }
                if (hitCount == hitsTaken) {
                    resultStage = 2;
                    if (elapsedTime < targetTime) {
                        ++elapsedTime;
                    }
                    if (elapsedTime == targetTime) {
                        resultStage = 3;
                        if (killCount < goalCount) {
                            ++killCount;
                        }
                        if (killCount == goalCount) {
                            resultStage = 4;
                            ++finishTicks;
                            if (finishTicks == 20) {
                                --finishTicks;
                                resultStage = 5;
                                shaking = true;
                                ++finishCount;
                                if (finishCount >= 8) {
                                    shaking = false;
                                    shakeY = 0;
                                    shakeX = 0;
                                }
                                // Stage end: unlocks, return to the menu with its music and
                                // images, release of this page's images and the map, counter
                                // reset, one random item from pickSkill and a save.
                                if (finishCount == 40) {
                                    onStageClear();
                                    unlockNextStage();
                                    GameScreen.pendingAction = GameScreen.SCREEN_MENU;
                                    GameScreen.altMode = false;
                                    resultStage = -1;
                                    MenuScreen.reloadFlag = true;
                                    battleUi.cursorAnim = new FrameData("/others/ss2.ani");
                                    MenuScreen.mainImage = Utils.loadImage("/others/ss.png");
                                    if (MusicPlayer.player != null) {
                                        app.music.stopSound((byte) 2);
                                        app.music.playSound((byte) 1);
                                        app.music.resetSound((byte) 1);
                                    }
                                    this.mapSprite.release();
                                    this.mapSprite = null;
                                    this.buttonImage = null;
                                    this.winImage = null;
                                    this.rewardImage = null;
                                    tileMap.reset();
                                    tileMap.release();
                                    this.actors.removeAllElements();
                                    this.finishCount = 0;
                                    this.finishTicks = 0;
                                    this.killCount = 0;
                                    this.elapsedTime = 0;
                                    this.hitCount = 0;
                                    this.comboCount = 0;
                                    this.goalCount = 0;
                                    this.targetTime = 0;
                                    pickSkill();
                                    this.pickedItems.removeAllElements();
                                    this.eventQueue.removeAllElements();
                                    dialog.syncState(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing gate 3 unlocks character 4 and gate 6 character 8.
     */
    void onStageClear() {
        switch (MenuScreen.gateIndex) {
            case 3: {
                unlocked[4] = 1;
                break;
            }
            case 6: {
                unlocked[8] = 1;
            }
        }
    }

    /**
     * For gates 0 to 7 it opens the next gate, flag 9 and flag gateCount + gate + 1: gate 2 sets
     * flags 3, 9 and gateCount + 3. Gate 8 and the death-mode gates change nothing.
     */
    void unlockNextStage() {
        if (MenuScreen.gateIndex < 8) {
            MenuScreen.unlockFlags[MenuScreen.gateIndex + 1] = 1;
            MenuScreen.unlockFlags[9] = 1;
            MenuScreen.unlockFlags[MenuScreen.gateIndex + MenuScreen.gateCount + 1] = 1;
        }
    }

    /**
     * Adds one item: kind is GameMath.random(2) and the index is 7 * kind + row, where row is
     * gateIndex % 9 for gates 0 to 5 and 9 to 14 and 6 for any other gate. Kind 1 on gate 11 gives
     * index 9.
     */
    void pickSkill() {
        int kind = GameMath.random(2);
        int index = 0;
        switch (kind) {
            case 0:
                switch (MenuScreen.gateIndex) {
                    case 0:
                    case 9:
                        index = 0;
                        break;
                    case 1:
                    case 10:
                        index = 1;
                        break;
                    case 2:
                    case 11:
                        index = 2;
                        break;
                    case 3:
                    case 12:
                        index = 3;
                        break;
                    case 4:
                    case 13:
                        index = 4;
                        break;
                    case 5:
                    case 14:
                        index = 5;
                        break;
                    default:
                        index = 6;
                        break;
                }
                break;
            case 1:
                switch (MenuScreen.gateIndex) {
                    case 0:
                    case 9:
                        index = 7;
                        break;
                    case 1:
                    case 10:
                        index = 8;
                        break;
                    case 2:
                    case 11:
                        index = 9;
                        break;
                    case 3:
                    case 12:
                        index = 10;
                        break;
                    case 4:
                    case 13:
                        index = 11;
                        break;
                    case 5:
                    case 14:
                        index = 12;
                        break;
                    default:
                        index = 13;
                        break;
                }
                break;
            case 2:
                switch (MenuScreen.gateIndex) {
                    case 0:
                    case 9:
                        index = 14;
                        break;
                    case 1:
                    case 10:
                        index = 15;
                        break;
                    case 2:
                    case 11:
                        index = 16;
                        break;
                    case 3:
                    case 12:
                        index = 17;
                        break;
                    case 4:
                    case 13:
                        index = 18;
                        break;
                    case 5:
                    case 14:
                        index = 19;
                        break;
                    default:
                        index = 20;
                        break;
                }
                break;
            default:
                break;
        }
        ItemTable.addItem(ItemTable.createItemRef(kind, index));
    }

    /**
     * Adds 1 to targetTime every 25 play updates; it is not called on menu pages or while a script
     * runs.
     */
    void updateTime() {
        ++turnTick;
        if (turnTick >= 25) {
            ++targetTime;
            turnTick = 0;
        }
    }

    /**
     * Rises 1 pixel per update and wraps once past the text height plus a line: 4 lines with
     * fontHeight 16 wrap after 4 * 18 + 16 = 88.
     */
    void updateHelpScroll() {
        helpScroll = ++helpScroll > lines.size() * (GameScreen.fontHeight + 2) + GameScreen.fontHeight ? 0 : helpScroll;
    }

    /**
     * State 11: each update runs hero.runScript once for every type-0 unit in activeUnits, until
     * abort is set; then the state is left.
     */
    void updatePendingActions2() {
        for (int index = 0; index < activeUnits.size(); ++index) {
            if (abort) {
                popState();
                return;
            }
            if (((Sprite) activeUnits.elementAt(index)).type == 0) {
                hero.runScript();
            }
        }
    }

    /**
     * Steps mapSprite every frameDelay updates; on reaching the second-to-last frame of the
     * sequence it returns to frame 0 of sequence 0, so a menu move plays its sequence once.
     */
    void updateSpriteFrame() {
        --animTimer;
        if (animTimer == 0) {
            ++spriteFrame;
            animTimer = MenuScreen.frameDelay;
            if (spriteFrame == mapSprite.frameCount(spriteDirection) - 1) {
                spriteFrame = 0;
                spriteDirection = 0;
            }
        }
    }

    void updateTextReveal() {
        --textTick;
        if (textTick <= 0) {
            textTick = 3;
            ++charIndex;
            if (dialogText != null && charIndex > dialogText[lineIndex].length()) {
                if (lineIndex != dialogText.length - 1 && lineIndex != maxLines + firstLine - 1) {
                    ++lineIndex;
                    charIndex = 0;
                } else {
                    charIndex = dialogText[lineIndex].length();
                }
            }
        }
    }

    /**
     * Steps the transition and leaves state 1 once it is complete.
     */
    void updateTransition() {
        int done = 0;
        switch (transitionType) {
            case 0:
            case 2:
            case 4:
                // Types 0, 2 and 4 grow until blockSize passes cellSize, so from 0 with cellSize
                // 20 it takes 21 updates; types 1, 3 and 5 shrink until below 0.
                ++blockSize;
                if (blockSize > cellSize) {
                    done = 1;
                }
                break;
            case 1:
            case 3:
            case 5:
                --blockSize;
                if (blockSize < 0) {
                    done = 1;
                }
                break;
            case 6:
                // Each update starts one more strip at 5 pixels, left to right, and widens the
                // started ones by 5; it is complete when the last strip reaches cellSize.
                for (int i = 0; i < stripOffsets.length; ++i) {
                    if (stripOffsets[i] > 30) {
                        stripOffsets[i] = cellSize;
                    } else {
                        if (stripOffsets[i] == 0) {
                            stripOffsets[i] += 5;
                            break;
                        }
                        stripOffsets[i] += 5;
                    }
                }
                if (stripOffsets[stripOffsets.length - 1] == cellSize) {
                    done = 1;
                }
                break;
            case 7:
                // The reverse: each update starts narrowing one more full strip by 5, left to
                // right, and it is complete when the last strip reaches 0.
                for (int i = 0; i < stripOffsets.length; ++i) {
                    if (stripOffsets[i] <= 0) {
                        stripOffsets[i] = 0;
                    } else {
                        if (stripOffsets[i] == cellSize) {
                            stripOffsets[i] -= 5;
                            break;
                        }
                        stripOffsets[i] -= 5;
                    }
                }
                if (stripOffsets[stripOffsets.length - 1] == 0) {
                    done = 1;
                }
                break;
            case 8:
                // As type 6, but strips start from the right and the first strip decides
                // completion.
                for (int i = stripOffsets.length - 1; i >= 0; --i) {
                    if (stripOffsets[i] > 30) {
                        stripOffsets[i] = cellSize;
                    } else {
                        if (stripOffsets[i] == 0) {
                            stripOffsets[i] += 5;
                            break;
                        }
                        stripOffsets[i] += 5;
                    }
                }
                if (stripOffsets[0] == cellSize) {
                    done = 1;
                }
                break;
            case 9:
                // As type 7, starting from the right.
                for (int i = stripOffsets.length - 1; i >= 0; --i) {
                    if (stripOffsets[i] <= 0) {
                        stripOffsets[i] = 0;
                    } else {
                        if (stripOffsets[i] == cellSize) {
                            stripOffsets[i] -= 5;
                            break;
                        }
                        stripOffsets[i] -= 5;
                    }
                }
                if (stripOffsets[0] == 0) {
                    done = 1;
                }
                break;
            default:
                break;
        }
        if (done != 0) {
            popState();
        }
    }

    /**
     * Type-2 event: shows the loading page (state 4 with the bar reset to 0 and a new hint) and
     * loads the target scene; changeScene leaves state 4 when done.
     */
    public void beginSceneChange() {
        pushState((byte) 4);
        showLoading(0, false);
        if (hintLines != null) {
            wrappedLines = Utils.splitLines(hintLines[GameMath.random(hintLines.length - 1)], app.getWidth() - 10, app);
        }
        changeScene(currentAction.param, currentAction.targetX, currentAction.targetY, currentAction.direction, true);
    }

    /**
     * Runs the current event by type: 1 transition, 2 scene change, 6 narration, 9 camera pan, 10
     * and 17 add or remove a picked pair, 12 reload of the scene, 13 scripted moves, 15 result
     * page, 16 unlock popup. Other types do nothing and are dropped.
     */
    public void updateAction() {
        if (currentAction == null) {
            return;
        }
        switch (currentAction.type) {
            case 1:
                startTransition();
                break;
            case 2:
                beginSceneChange();
                break;
            case 6:
                pushState((byte) 2);
                startDialogue();
                break;
            case 9:
                pushState((byte) 3);
                break;
            case 10:
                addPickedItem();
                break;
            case 12:
                changeScene(sceneId, hero.x, hero.y, hero.direction, false);
                break;
            case 13:
                pushState((byte) 11);
                applyEventTargets();
                break;
            case 15:
                // The combo still running when the boss falls counts as well.
                maxCombo = Math.max(maxCombo, hud.combo);
                pushState((byte) 16);
                mapSprite = new FrameData("/others/ss2.ani");
                buttonImage = Utils.loadImage("/others/zz1.png");
                winImage = Utils.loadImage("/others/zz4.png");
                rewardImage = Utils.loadImage("/others/ZTb3.png");
                break;
            case 16:
                // A character already unlocked gets no popup; popState runs instead.
                if (unlocked[currentAction.param] == 0) {
                    pushState((byte) 17);
                    showUnlock();
                    break;
                }
                popState();
                break;
            case 17: {
                int size = pickedItems.size();
                for (int i = 0; i < size; ++i) {
                    int[] entry = (int[]) pickedItems.elementAt(i);
                    // On a match the method returns before clearing currentAction, so the event
                    // runs again on the next update, finds no pair and is then dropped.
                    if (entry[0] == currentAction.group && entry[1] == currentAction.param) {
                        pickedItems.removeElementAt(i);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The scene change replaces itself with a transition event whose param is the next type,
        // so a type-0 cover is followed by the type-1 uncover in the new scene.
        if (currentAction.type == 2) {
            hasTarget = true;
            currentAction = new ScriptEvent(++transitionType, 1);
            return;
        }
        // A pan keeps its event for moveTowardsTarget, which reads the target and speed on each
        // update.
        if (currentAction.type != 9) {
            currentAction = null;
        }
    }

    /**
     * Target rows are {unitType, action, pathTarget}; rows for unit type 0 give the hero its
     * action and path target, the last such row winning.
     */
    void applyEventTargets() {
        abort = false;
        ingredients = new int[currentAction.targets.length];
        for (int i = 0; i < currentAction.targets.length; ++i) {
            int[] entry = currentAction.targets[i];
            ingredients[i] = entry[0];
            if (entry[0] == 0) {
                hero.pathTarget = entry[2];
                hero.action = entry[1];
            }
        }
    }

    /**
     * Records {group, param} of the current event unless the same pair is already present.
     */
    public void addPickedItem() {
        int[] key = {currentAction.group, currentAction.param};
        int size = pickedItems.size();
        for (int i = 0; i < size; ++i) {
            int[] entry = (int[]) pickedItems.elementAt(i);
            if (entry[0] == key[0] && entry[1] == key[1]) {
                return;
            }
        }
        pickedItems.addElement(key);
    }

    /**
     * Removes the first pair matching the current event, if there is one.
     */
    public void removePickedItem() {
        int size = pickedItems.size();
        for (int i = 0; i < size; ++i) {
            int[] entry = (int[]) pickedItems.elementAt(i);
            if (entry[0] == currentAction.group && entry[1] == currentAction.param) {
                pickedItems.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Takes the popup text and character index from the event and resets the open step.
     */
    void showUnlock() {
        unlockText = currentAction.text;
        unlockIndex = currentAction.param;
        introStep = 0;
    }

    void startDialogue() {
        dialogText = Utils.splitLines(currentAction.text, GameScreen.screenWidth - 54, app);
        helpIndex = currentAction.param;
        mapName = manDefs[findManIndex(helpIndex)].name;
        introStep = 0;
        portraitImage = null;
        if (manDefs != null) {
            if (manDefs[findManIndex(helpIndex)].headPath.equals("")) {
                portraitImage = null;
            } else {
                portraitImage = Utils.ensureImage(portraitImage, manDefs[findManIndex(helpIndex)].headPath);
            }
        }
        lineIndex = 0;
        charIndex = 0;
        firstLine = 0;
    }

    /**
     * Clears zones, scripts and actors, puts the hero on the 8-pixel grid at the target (x 45
     * becomes 40), stops it and enters the scene. Bar steps count only on the loading page, which
     * is left at the end; the loading image is dropped and reloaded when next needed.
     */
    public void changeScene(int sceneId, int x, int y, int direction, boolean fromScript) {
        this.sceneId = sceneId;
        if (screenState == 4) {
            showLoading(10, false);
        }
        monsterSpawns.removeAllElements();
        if (screenState == 4) {
            showLoading(10, false);
        }
        scriptEntries.removeAllElements();
        if (screenState == 4) {
            showLoading(10, false);
        }
        actors.removeAllElements();
        if (screenState == 4) {
            showLoading(10, false);
        }
        hero.x = x / 8 * 8;
        hero.y = y / 8 * 8;
        hero.stop();
        if (screenState == 4) {
            showLoading(10, false);
        }
        if (screenState == 4) {
            showLoading(10, false);
        }
        actors.removeAllElements();
        enterScene(sceneId, hero.x / 8 * 8, hero.y / 8 * 8, direction);
        refreshVisibleUnits();
        if (screenState == 4) {
            showLoading(10, true);
        }
        System.gc();
        if (screenState == 4) {
            popState();
        }
        titleImage = null;
    }

    /**
     * Points man 1 at map man 0.
     */
    void resetManMapping(int unused) {
        startPlace = 0;
        setManMapMan(1, startPlace);
    }

    /**
     * Sets the sizes for the type and the grid counts from the screen, then pushes state 1. With a
     * 240x320 screen, type 0 (blockSize 0, cellSize 20) and type 1 (blockSize 20) both give 13
     * columns and 17 rows.
     */
    void startTransition() {
        if (hasTarget) {
            hasTarget = false;
        }
        transitionType = currentAction.param;
        cellSize = 0;
        switch (transitionType) {
            case 0:
                blockSize = 0;
                cellSize = 20;
                break;
            case 1:
                blockSize = 20;
                cellSize = 20;
                break;
            case 2:
            case 4:
                blockSize = 0;
                cellSize = 16;
                break;
            case 3:
            case 5:
                blockSize = 16;
                cellSize = 16;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                blockSize = 20;
                cellSize = 20;
                break;
            default:
                break;
        }
        columnCount = GameScreen.screenWidth / (blockSize == 0 ? cellSize : blockSize) + 1;
        if (transitionType == 6 || transitionType == 7 || transitionType == 8 || transitionType == 9) {
            // One strip width per column; types 6 and 8 start at 0, types 7 and 9 fully covered at
            // blockSize.
            stripOffsets = new int[columnCount];
        }
        if (transitionType == 7 || transitionType == 9) {
            for (int i = 0; i < stripOffsets.length; ++i) {
                stripOffsets[i] = blockSize;
            }
        }
        rowCount = GameScreen.screenHeight / (blockSize == 0 ? cellSize : blockSize) + 1;
        pushState((byte) 1);
    }

    /**
     * Saves the current state in the first free slot and switches. With all four slots used the
     * current state is not saved, so the next popState returns to an older one.
     */
    void pushState(byte state) {
        for (int i = 0; i < stateStack.length; ++i) {
            if (stateStack[i] == -1) {
                stateStack[i] = GameScreen2.screenState;
                break;
            }
        }
        GameScreen2.screenState = state;
    }

    /**
     * Returns to the most recently saved state (the highest used slot) and frees that slot; with
     * no saved state nothing changes.
     */
    void popState() {
        for (int i = stateStack.length - 1; i >= 0; --i) {
            if (stateStack[i] != -1) {
                screenState = stateStack[i];
                stateStack[i] = -1;
                break;
            }
        }
    }

    void advanceActionQueue() {
        // A script runs once: it leaves the scene's list as it starts, so a zone the hero stays in
        // or a kind-8 script does not start it again (reloading the scene restores it).
        scriptEntries.removeElement(actionQueue);
        // The event is taken and the index moves on; once the last one is taken the queue is
        // cleared, so play resumes while that event still runs.
        currentAction = (ScriptEvent) actionQueue.elementAt(actionIndex);
        ++actionIndex;
        if (actionQueue.size() == actionIndex) {
            clearActionQueue();
        }
    }

    /**
     * 4 is the first event index after the header.
     */
    void clearActionQueue() {
        actionQueue = null;
        actionIndex = 4;
    }

    /**
     * Updates each unit in depth order: type 0 is the hero, types 1 to 9 run their AI through
     * Hero, type 10 are enemies. A dead enemy stays as a downed unit (state 9) unless it is a loot
     * object (faction -1), which leaves actors and activeUnits and rebuilds visibleUnits.
     */
    void updateMonsters() {
        if (activeUnits.size() > 0) {
            for (int i = 0; i < activeUnits.size(); ++i) {
                switch (((Sprite) activeUnits.elementAt(i)).type) {
                    case 0:
                        ((Hero) activeUnits.elementAt(i)).update();
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        ((Hero) activeUnits.elementAt(i)).updateAi();
                        break;
                    case 10:
                        if (!paused) {
                            ((Enemy) activeUnits.elementAt(i)).update();
                        }
                        if (!((Enemy) activeUnits.elementAt(i)).alive && ((Enemy) activeUnits.elementAt(i)).faction != -1) {
                            ((Enemy) activeUnits.elementAt(i)).state = 9;
                            break;
                        }
                        if (!((Enemy) activeUnits.elementAt(i)).alive && ((Enemy) activeUnits.elementAt(i)).faction == -1) {
                            for (int j = 0; j < actors.size(); ++j) {
                                if (((Enemy) actors.elementAt(j)).uid == ((Enemy) instance.activeUnits.elementAt(i)).uid) {
                                    actors.removeElementAt(j);
                                    break;
                                }
                            }
                            activeUnits.removeElementAt(i);
                            visibleUnits = null;
                            for (int j = 0; j < instance.actors.size(); ++j) {
                                visibleUnits = appendUnit(instance.visibleUnits, (Enemy) instance.actors.elementAt(j));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Advances the HUD skill effect every 3 updates and picks its sequence from the hero's skill:
     * 0 gives 2, 1 gives 3, 29 gives 4 and anything else 5.
     */
    void updateSpriteTimers() {
        --effectTimer;
        if (effectTimer == 0) {
            ++effectFrame;
            effectTimer = 3;
            if (effectFrame >= zzAnim.frames[effectType].length) {
                effectFrame = 0;
            }
        }
        switch (hero.skillId) {
            case 0:
                effectType = 2;
                break;
            case 1:
                effectType = 3;
                break;
            case 29:
                effectType = 4;
                break;
            default:
                effectType = 5;
                break;
        }
    }

    /**
     * Chooses the next script when none runs: first kind 8 id 0, then the boss or death script,
     * then the script of the first zone the hero stands in if zones are open. A zone script starts
     * only when its fourth header field is 0.
     */
    void pickNextAction() {
        pendingAction = null;
        if (actionQueue == null && currentAction == null) {
            actionQueue = findScript(8, 0);
            if (actionQueue == null) {
                actionQueue = findBossScript();
            }
            if (actionQueue == null) {
                int size = monsterSpawns.size();
                for (int i = 0; i < size; ++i) {
                    TriggerZone zone = (TriggerZone) monsterSpawns.elementAt(i);
                    if (isInZone(hero, zone) && zonesOpen) {
                        pendingAction = findScript(0, zone.scriptId);
                        if (titleImage == null) {
                            titleImage = Utils.loadImage("/others/JdT.png");
                        }
                        break;
                    }
                }
            }
        }
        if (pendingAction != null && actionQueue == null && (Integer.parseInt(pendingAction.elementAt(3).toString()) == 0
                || Integer.parseInt(pendingAction.elementAt(0).toString()) == 14)) {
            actionQueue = pendingAction;
            pendingAction = null;
        }
    }

    /**
     * Returns the kind-14 id-0 script when no faction-99 unit in activeUnits is still up (state
     * other than 9), so a scene with no boss unit starts it at once. Otherwise the id-5 script is
     * returned while the hero is in state 9.
     */
    public Vector findBossScript() {
        Vector script = findScript(14, 0);
        if (script != null) {
            int allDefeated = 1;
            for (int i = 0; i < activeUnits.size(); ++i) {
                if (((Sprite) activeUnits.elementAt(i)).faction == 99 && ((Sprite) activeUnits.elementAt(i)).state != 9) {
                    allDefeated = 0;
                    break;
                }
            }
            if (allDefeated != 0) {
                return script;
            }
        }
        Vector deathScript = findScript(14, 5);
        if (deathScript != null) {
            if (hero.state == 9) {
                return deathScript;
            }
        }
        return null;
    }

    /**
     * First script in scene order whose header kind and id match; the header strings are parsed on
     * each call.
     */
    Vector findScript(int kind, int id) {
        int size = scriptEntries.size();
        for (int i = 0; i < size; ++i) {
            Vector script = (Vector) scriptEntries.elementAt(i);
            if (Integer.parseInt(script.elementAt(0).toString()) == kind
                    && Integer.parseInt(script.elementAt(1).toString()) == id) {
                return script;
            }
        }
        return null;
    }

    /**
     * Offsets the collision box of the hero's current animation frame by the unit's position and
     * tests it against the zone rectangle.
     */
    boolean isInZone(Sprite unit, TriggerZone zone) {
        int x = unit.x;
        int y = unit.y;
        Rect box = getManSprite(hero).getBox(unit.action, unit.frame, unit.flipped);
        if (rectsOverlap(x + box.x, y + box.y, box.width, box.height, zone.x, zone.y, zone.width, zone.height)) {
            return true;
        }
        return false;
    }

    /**
     * Forwards the last pressed key as a movement or dialogue key; -99 means it was released.
     */
    void handlePendingKey() {
        if (pendingKey != -99) {
            dispatchHeldKey(pendingKey);
        }
    }

    /**
     * Replays the held key as an action every play update unless a script runs.
     */
    void applyPendingKeyIfNeeded() {
        if (pendingKey != -99 && actionQueue == null) {
            handleActionKey(pendingKey);
        }
    }

    /**
     * Rounds to the nearest multiple of tileHeight, halves going down: with 16-pixel tiles 24
     * gives 16 and 25 gives 32. Values with no positive remainder, negatives included, come back
     * unchanged.
     */
    static int snapToGridY(int value) {
        int base = value / TileMap.tileHeight * TileMap.tileHeight;
        int rest = value - base;
        if (rest > 0) {
            if (rest <= TileMap.tileHeight / 2) {
                return base;
            }
            return base + TileMap.tileHeight;
        }
        return value;
    }

    /**
     * Same rounding on tileWidth.
     */
    static int snapToGridX(int value) {
        int base = value / TileMap.tileWidth * TileMap.tileWidth;
        int rest = value - base;
        if (rest > 0) {
            if (rest <= TileMap.tileWidth / 2) {
                return base;
            }
            return base + TileMap.tileWidth;
        }
        return value;
    }

    /**
     * Maps up, down, left and right to 0 to 3; any other value gives 0.
     */
    int parseInitDir(String text) {
        int indexOf = text.indexOf("initDir=", 0);
        int lineEnd = text.indexOf("\r\n", indexOf);
        String value = text.substring(text.indexOf("=", indexOf) + 1, lineEnd);
        int dir = 0;
        if (value.equals("up")) {
            dir = 0;
        } else if (value.equals("down")) {
            dir = 1;
        } else if (value.equals("left")) {
            dir = 2;
        } else if (value.equals("right")) {
            dir = 3;
        }
        return dir;
    }

    static void loadManDefs() {
        String text = app.readResourceText("/option/man.txt");
        int indexOf = text.indexOf("@count=", 0);
        int lineEnd = text.indexOf("\r\n", indexOf);
        manDefs = new ManDef[Integer.parseInt(text.substring(text.indexOf("=", indexOf) + 1, lineEnd))];
        for (int i = 0; i < manDefs.length; ++i) {
            int idAt = text.indexOf("=", text.indexOf("@id=", text.indexOf("@man|", lineEnd)));
            int id = Integer.parseInt(text.substring(idAt + 1, text.indexOf("|", idAt)));
            int mapManAt = text.indexOf("=", text.indexOf("@mapManID=", idAt));
            int mapManId = Integer.parseInt(text.substring(mapManAt + 1, text.indexOf("|", mapManAt)));
            int headAt = text.indexOf("=", text.indexOf("@headPath=", mapManAt));
            String headPath = text.substring(headAt + 1, text.indexOf("|", headAt));
            int smallHeadAt = text.indexOf("=", text.indexOf("@smallHeadSrc=", headAt));
            String smallHeadPath = text.substring(smallHeadAt + 1, text.indexOf("|", smallHeadAt));
            int infoAt = text.indexOf("=", text.indexOf("@manInfo=", smallHeadAt));
            String info = text.substring(infoAt + 1, text.indexOf("|", infoAt));
            int nameAt = text.indexOf("=", text.indexOf("@name=", infoAt));
            lineEnd = text.indexOf("\r\n", nameAt);
            String name = text.substring(nameAt + 1, lineEnd);
            manDefs[i] = new ManDef();
            manDefs[i].headPath = headPath;
            manDefs[i].name = name;
            manDefs[i].id = id;
            manDefs[i].mapManId = mapManId;
            manDefs[i].smallHeadPath = smallHeadPath;
            manDefs[i].info = info;
        }
    }

    static void loadMapManDefs() {
        String text = app.readResourceText("/option/mapman.txt");
        int indexOf = text.indexOf("@count=", 0);
        int lineEnd = text.indexOf("\r\n", indexOf);
        mapManDefs = new MapManDef[Integer.parseInt(text.substring(text.indexOf("=", indexOf) + 1, lineEnd))];
        for (int i = 0; i < mapManDefs.length; ++i) {
            int idAt = text.indexOf("=", text.indexOf("@id=", text.indexOf("@mapman", lineEnd)));
            int idEnd = text.indexOf("|", idAt);
            int id = Integer.parseInt(text.substring(idAt + 1, idEnd));
            int srcAt = text.indexOf("=", text.indexOf("@src=", idEnd));
            lineEnd = text.indexOf("\r\n", srcAt);
            String src = text.substring(srcAt + 1, lineEnd);
            mapManDefs[i] = new MapManDef();
            mapManDefs[i].id = id;
            mapManDefs[i].path = src;
        }
    }

    /**
     * Loads the map centred on x, y, calls mapLoader.load, then rebuilds the unit arrays.
     * spawnCount counts actors whose faction is not 0, -1 or 99; three hostiles and a boss give 3,
     * so zones stay closed.
     */
    void enterScene(int sceneId, int x, int y, int direction) {
        this.sceneId = sceneId;
        if (screenState == 4) {
            showLoading(10, false);
        }
        // The HUD target of the old scene is forgotten.
        if (target != null) {
            target = null;
        }
        loadMap("/maps/" + sceneId + ".map", x, y);
        mapLoader.load(sceneId);
        sceneUnits = null;
        sceneUnits = appendUnit(sceneUnits, hero);
        visibleUnits = null;
        spawnCount = 0;
        if (screenState == 4) {
            showLoading(10, false);
        }
        for (int i = 0; i < actors.size(); ++i) {
            visibleUnits = appendUnit(visibleUnits, (Enemy) actors.elementAt(i));
            if (((Enemy) actors.elementAt(i)).faction != 0 && ((Enemy) actors.elementAt(i)).faction != -1 && ((Enemy) actors.elementAt(i)).faction != 99) {
                ++spawnCount;
            }
        }
        totalSpawns = spawnCount;
        wavesLeft = 2;
        instance.zonesOpen = spawnCount == 0;
        drops.removeAllElements();
        if (screenState == 4) {
            showLoading(10, false);
        }
        refreshVisibleUnits();
        System.gc();
    }

    /**
     * Sizes the visible area and buffer from the screen and map, centres the view and fills the
     * buffer. A 240x320 screen with 16-pixel tiles shows 15 by 20 tiles on a large map in a 16 by
     * 21 buffer; a map 12 tiles wide shows 10 columns and buffers 11.
     */
    void loadMap(String path, int centerX, int centerY) {
        tileMap.load(path);
        int screenCols = GameScreen.screenWidth % TileMap.tileWidth != 0 ? GameScreen.screenWidth / TileMap.tileWidth + 1 : GameScreen.screenWidth / TileMap.tileWidth;
        int screenRows = GameScreen.screenHeight % TileMap.tileHeight != 0 ? GameScreen.screenHeight / TileMap.tileHeight + 1 : GameScreen.screenHeight / TileMap.tileHeight;
        if (tileMap.cols - 2 < screenCols) {
            visibleCols = tileMap.cols - 2;
            bufferCols = tileMap.cols;
        } else {
            visibleCols = screenCols;
            bufferCols = screenCols + 2;
        }
        if (tileMap.rows - 2 < screenRows) {
            visibleRows = tileMap.rows - 2;
            bufferRows = tileMap.rows;
        } else {
            visibleRows = screenRows;
            bufferRows = screenRows + 2;
        }
        // The buffer is one tile larger than the view whichever branch ran.
        bufferRows = visibleRows + 1;
        bufferCols = visibleCols + 1;
        mapBuffer = null;
        mapBuffer = Image.createImage(TileMap.tileWidth * bufferCols, TileMap.tileHeight * bufferRows);
        mapGraphics = mapBuffer.getGraphics();
        // -1 centres the view on the map, adding half a tile for an odd size.
        if (centerX == -1) {
            this.viewCenterX = tileMap.cols * TileMap.tileWidth / 2;
            if (tileMap.cols % 2 != 0) {
                this.viewCenterX += TileMap.tileWidth / 2;
            }
        } else {
            this.viewCenterX = centerX;
        }
        if (centerY == -1) {
            this.viewCenterY = tileMap.rows * TileMap.tileHeight / 2;
            if (tileMap.rows % 2 != 0) {
                this.viewCenterY += TileMap.tileHeight / 2;
            }
        } else {
            this.viewCenterY = centerY;
        }
        updateScroll();
        // Tile under scrollX, one less when scrollX sits on a tile edge, then kept within the map:
        // with 16-pixel tiles scrollX 40 gives 2 and scrollX 32 gives 1.
        tileOffsetX = scrollX % TileMap.tileWidth != 0 ? scrollX / TileMap.tileWidth : scrollX / TileMap.tileWidth - 1;
        tileOffsetY = scrollY % TileMap.tileHeight != 0 ? scrollY / TileMap.tileHeight : scrollY / TileMap.tileHeight - 1;
        if (tileOffsetX < 0) {
            tileOffsetX = 0;
        } else if (tileOffsetX > tileMap.cols - bufferCols) {
            tileOffsetX = tileMap.cols - bufferCols;
        }
        if (tileOffsetY < 0) {
            tileOffsetY = 0;
        } else if (tileOffsetY > tileMap.rows - bufferRows) {
            tileOffsetY = tileMap.rows - bufferRows;
        }
        fillMapBuffer();
        // The part of the first buffer tile above scrollX, minus half the extra width of the view
        // over the screen: scrollX 40 with tile offset 2 gives -8 on a 240 screen with 15 visible
        // columns.
        pixelOffsetX = -1 * (scrollX - tileOffsetX * TileMap.tileWidth) - (visibleCols * TileMap.tileWidth - GameScreen.screenWidth) / 2;
        pixelOffsetY = -1 * (scrollY - tileOffsetY * TileMap.tileHeight) - (visibleRows * TileMap.tileHeight - GameScreen.screenHeight) / 2;
    }

    /**
     * Draws the whole buffer from tileOffsetX, tileOffsetY, stopping at the map edge, and resets
     * the wrap so paintMap draws it in one piece.
     */
    void fillMapBuffer() {
        for (int col = 0; col < bufferCols; ++col) {
            for (int row = 0; row < bufferRows && col + tileOffsetX < tileMap.cols && row + tileOffsetY < tileMap.rows; ++row) {
                tileMap.draw(mapGraphics, col * TileMap.tileWidth, row * TileMap.tileHeight, col + tileOffsetX, row + tileOffsetY);
            }
        }
        mapGraphics = null;
        bufferStartCol = 0;
        bufferStartRow = 0;
    }

    /**
     * Left and top of the view from its centre, kept inside the map: a 640-pixel map viewed 240
     * wide gives scrollX 0 for centre 100 and 400 for centre 600.
     */
    void updateScroll() {
        scrollX = viewCenterX - visibleCols * TileMap.tileWidth / 2;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > tileMap.cols * TileMap.tileWidth - visibleCols * TileMap.tileWidth) {
            scrollX = tileMap.cols * TileMap.tileWidth - visibleCols * TileMap.tileWidth;
        }
        scrollY = viewCenterY - visibleRows * TileMap.tileHeight / 2;
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY > tileMap.rows * TileMap.tileHeight - visibleRows * TileMap.tileHeight) {
            scrollY = tileMap.rows * TileMap.tileHeight - visibleRows * TileMap.tileHeight;
        }
    }

    /**
     * Releases the tile map, and the buffer too when dropBuffer is true.
     */
    void releaseMap(boolean dropBuffer) {
        if (dropBuffer) {
            mapBuffer = null;
        }
        if (tileMap != null) {
            tileMap.release();
        }
        System.gc();
    }

    /**
     * Reads /maps/<id>rs and parses it when it is present and not empty.
     */
    void loadSceneScript(int id) {
        String text = app.readResourceText("/maps/" + id + "rs");
        if (text != null && !text.equals("")) {
            parseSceneScript(text);
            return;
        }
    }

    /**
     * Scene file /maps/<id>rs (UTF-8, lines end with CRLF or LF). One entry per line, the first
     * word names it, the numbers after it are separated by spaces and anything after the last
     * number an entry uses is ignored. Blank lines and lines starting with # are skipped.
     *   zone <x> <y> <w> <h> <drawX> <drawY> <kind> <scriptId>   trigger zone and respawn point
     *   actor <uid> <defIndex> <faction> <spawnFlag> <x> <y> <level> <dir> <range>
     *   script <kind> <id> <f2> <f3>                           starts a script
     *   ev <type> <param> <group> <targetX> <targetY> <direction> <speed> [text]
     *   tg <unitType> <action> <pathTarget>                     adds a row to the last ev's targets
     *   end                                                     closes the script
     * Positions are pixels. uid must be unique in the scene and defIndex is the monster.txt
     * position (below 50). faction 0 is a blocking non-hostile unit, -1 a breakable loot object,
     * 99 the boss, any other value a hostile counted in spawnCount; spawnFlag -1 shows no head.
     * A scene may have no actors. Script kinds: 0 starts when the hero enters the
     * zone whose scriptId is its id and f3 is 0; 8 with id 0 starts when no script is active;
     * 14 with id 0 starts once no faction-99 unit is left standing, 14 with id 5 when the hero is
     * down. Each script runs once per scene load. f2 is not used. The ev text is the rest of the
     * line. A script without ev lines is dropped. Steps after a scene change (ev 2) run in the
     * new scene, after the uncover transition the change adds.
     */
    void parseSceneScript(String text) {
        Vector script = null;
        ScriptEvent event = null;
        int start = 0;
        while (start < text.length()) {
            // Lines split on LF; trim removes a CR before it.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.startsWith("zone ")) {
                int[] f = parseSceneFields(line, 8);
                monsterSpawns.addElement(new TriggerZone(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7]));
            } else if (line.startsWith("actor ")) {
                int[] f = parseSceneFields(line, 9);
                // Position, level, direction, faction and range come from the line; uid, defIndex
                // and spawnFlag are set after construction.
                Enemy enemy = new Enemy(this, f[4], f[5], 0, 0, f[6], 10, 0, f[7], f[2], f[8]);
                enemy.uid = f[0];
                enemy.defIndex = f[1];
                enemy.spawnFlag = f[3];
                actors.addElement(enemy);
            } else if (line.startsWith("script ")) {
                int[] f = parseSceneFields(line, 4);
                script = new Vector();
                for (int i = 0; i < 4; ++i) {
                    // Header fields stay strings because findScript and pickNextAction parse them
                    // from toString.
                    script.addElement(String.valueOf(f[i]));
                }
                event = null;
            } else if (line.startsWith("ev ")) {
                int[] f = parseSceneFields(line, 7);
                // Param is passed before type, the same order updateAction uses for its transition
                // event.
                event = new ScriptEvent(f[1], f[0]);
                event.group = f[2];
                event.targetX = f[3];
                event.targetY = f[4];
                event.direction = f[5];
                event.speed = f[6];
                // The text starts after the seventh number, at the index parseSceneFields returns
                // in its last slot.
                event.text = line.substring(f[7]).trim();
                // An ev line before any script line finds script null and throws
                // NullPointerException.
                script.addElement(event);
            } else if (line.startsWith("tg ")) {
                int[] f = parseSceneFields(line, 3);
                // Copies the rows into an array one longer and appends the new row; a tg line
                // before any ev line finds event null and throws.
                int[][] rows = new int[event.targets.length + 1][];
                System.arraycopy(event.targets, 0, rows, 0, event.targets.length);
                rows[event.targets.length] = new int[] {f[0], f[1], f[2]};
                event.targets = rows;
            } else if (line.equals("end") || line.startsWith("end ")) {
                // More than four elements means at least one event.
                if (script.size() > 4) {
                    scriptEntries.addElement(script);
                }
                script = null;
                event = null;
            }
        }
    }

    /**
     * Reads count numbers after the first word of a scene line. The extra last slot holds the
     * index just past the last number, where an ev line's text starts.
     */
    int[] parseSceneFields(String line, int count) {
        // Example: "ev 1 0 0 100 200 2 4 Hi" with count 7 gives 1, 0, 0, 100, 200, 2, 4 and the
        // index of the space after 4. An absent or non-numeric field makes parseInt throw
        // NumberFormatException.
        int[] fields = new int[count + 1];
        int pos = line.indexOf(' ');
        for (int i = 0; i < count; ++i) {
            while (pos < line.length() && line.charAt(pos) == ' ') {
                ++pos;
            }
            int end = line.indexOf(' ', pos);
            if (end < 0) {
                end = line.length();
            }
            fields[i] = Integer.parseInt(line.substring(pos, end));
            pos = end;
        }
        fields[count] = pos;
        return fields;
    }

    /**
     * Returns a new array one longer with unit at the end; a null or empty array gives a
     * one-element array.
     */
    Sprite[] appendUnit(Sprite[] units, Sprite unit) {
        if (units != null && units.length > 0) {
            int length = units.length;
            length++;
            Sprite[] grown = new Sprite[length];
            grown[length - 1] = unit;
            for (int i = 0; i < length - 1; ++i) {
                grown[i] = units[i];
            }
            return grown;
        }
        int single = 1;
        Sprite[] created = new Sprite[single];
        created[single - 1] = unit;
        return created;
    }

    /**
     * Reads the initX= and initY= values, each ending at CRLF.
     */
    int[] parseInitPos(String text) {
        int xAt = text.indexOf("initX=", 0);
        int xEnd = text.indexOf("\r\n", xAt);
        int xValue = text.indexOf("=", xAt);
        int[] pos = new int[2];
        pos[0] = Integer.parseInt(text.substring(xValue + 1, xEnd));
        int yAt = text.indexOf("initY=", 0);
        int yEnd = text.indexOf("\r\n", yAt);
        pos[1] = Integer.parseInt(text.substring(text.indexOf("=", yAt) + 1, yEnd));
        return pos;
    }

    int parseInitPlace(String text) {
        int indexOf = text.indexOf("=", text.indexOf("initPlace=", 0));
        return Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)));
    }

    /**
     * The key is spelled here exactly as the file spells it.
     */
    int parseInitScene(String text) {
        int indexOf = text.indexOf("=", text.indexOf("@initScence=", 0));
        return Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)));
    }

    int parseMoveSpeed(String text) {
        int indexOf = text.indexOf("=", text.indexOf("@moveSpeed=", 0));
        return Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)));
    }

    int parseFrameSpeed(String text) {
        int indexOf = text.indexOf("=", text.indexOf("@currentFrameSpeed=", 0));
        return Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)));
    }

    int parseSlowFrameSpeed(String text) {
        int indexOf = text.indexOf("=", text.indexOf("@slowFrameSpeed=", 0));
        return Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)));
    }

    int parseSlowSpeed(String text) {
        int indexOf = text.indexOf("=", text.indexOf("@slowSpeed=", 0));
        return Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)));
    }

    static void enterPlay() {
        screenState = 0;
    }

    /**
     * Changes the map man of the character with this id, or of entry 0 when the id is unknown.
     */
    void setManMapMan(int id, int mapManId) {
        if (manDefs != null) {
            manDefs[findManIndex(id)].mapManId = mapManId;
        }
    }

    String getHeadPath(Sprite unit) {
        return Sprite.monsterDefs[unit.defIndex].headPath;
    }

    String getUnitName(Sprite unit) {
        return Sprite.monsterDefs[unit.defIndex].name;
    }

    /**
     * Chain: unit.defIndex picks a Sprite.monsterDefs entry, its id is found in this class's
     * monsterDefs, and that entry's animation is loaded on first use.
     */
    FrameData unitSprite(Sprite unit) {
        return getMonsterDef(getMonsterAnimIndex(unit.defIndex)).anim;
    }

    int getMonsterAnimIndex(int kind) {
        return findMonsterIndex(Sprite.monsterDefs[kind].id);
    }

    /**
     * Unknown ids give index 0, so an absent definition falls back to the first animation.
     */
    int findMonsterIndex(int id) {
        int result = 0;
        for (int i = 0; i < monsterDefs.length; ++i) {
            if (monsterDefs[i].id == id) {
                return i;
            }
        }
        return result;
    }

    /**
     * Loads the animation on first use and keeps it in the entry.
     */
    MapMonsterDef getMonsterDef(int index) {
        if (monsterDefs[index].anim == null) {
            monsterDefs[index].anim = new FrameData(monsterDefs[index].path);
        }
        return monsterDefs[index];
    }

    /**
     * Chain: the unit's type is a man id, its mapManId indexes mapManDefs directly, and that
     * animation is loaded on first use.
     */
    FrameData getManSprite(Sprite unit) {
        return getMapManDef(getMapManIndex(unit.type)).anim;
    }

    int getMapManIndex(int id) {
        return manDefs[findManIndex(id)].mapManId;
    }

    /**
     * Loads on first use; switchCharacter clears anim so the next call loads it again.
     */
    MapManDef getMapManDef(int index) {
        if (mapManDefs[index].anim == null) {
            mapManDefs[index].anim = new FrameData(mapManDefs[index].path);
        }
        return mapManDefs[index];
    }

    /**
     * Position of the man with this id, 0 if none matches.
     */
    int findManIndex(int id) {
        int result = 0;
        for (int i = 0; i < manDefs.length; ++i) {
            if (manDefs[i].id == id) {
                return i;
            }
        }
        return result;
    }

    // The map buffer wraps around, so it is drawn in up to four pieces.
    void paintMap(Graphics graphics) {
        int offX = 0;
        int offY = 0;
        if (mapBuffer == null) {
            return;
        }
        int tw = TileMap.tileWidth;
        int th = TileMap.tileHeight;
        if (bufferStartCol == 0 && bufferStartRow == 0) {
            graphics.drawImage(mapBuffer, pixelOffsetX + offX, pixelOffsetY + offY, 0);
        } else if (bufferStartCol != 0 && bufferStartRow == 0) {
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX, pixelOffsetY + offY, bufferStartCol * tw, 0, (bufferCols - bufferStartCol) * tw, bufferRows * th);
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX + (bufferCols - bufferStartCol) * tw, pixelOffsetY + offY, 0, 0, bufferStartCol * tw, bufferRows * th);
        } else if (bufferStartCol == 0 && bufferStartRow != 0) {
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX, pixelOffsetY + offY, 0, bufferStartRow * th, bufferCols * tw, (bufferRows - bufferStartRow) * th);
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX, pixelOffsetY + offY + (bufferRows - bufferStartRow) * th, 0, 0, bufferCols * tw, bufferStartRow * th);
        } else {
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX, pixelOffsetY + offY, bufferStartCol * tw, bufferStartRow * th, (bufferCols - bufferStartCol) * tw, (bufferRows - bufferStartRow) * th);
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX, pixelOffsetY + offY + (bufferRows - bufferStartRow) * th, bufferStartCol * tw, 0, (bufferCols - bufferStartCol) * tw, bufferStartRow * th);
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX + (bufferCols - bufferStartCol) * tw, pixelOffsetY + offY, 0, bufferStartRow * th, bufferStartCol * tw, (bufferRows - bufferStartRow) * th);
            Utils.drawClipped(graphics, mapBuffer, pixelOffsetX + offX + (bufferCols - bufferStartCol) * tw, pixelOffsetY + offY + (bufferRows - bufferStartRow) * th, 0, 0, bufferStartCol * tw, bufferStartRow * th);
        }
    }

    /**
     * Black fill, map, flash, zone markers, units, then the HUD on top.
     */
    void paintWorld(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(color);
        paintMap(graphics);
        paintFlash(graphics);
        paintTriggers(graphics);
        paintUnits(graphics);
        paintHud(graphics);
    }

    /**
     * Draws each zone's marker unless a script runs: kind 0 uses sequence 2, kind 1 sequence 1,
     * kind 3 sequence 0 mirrored, kind 4 sequence 0; kind 5 and other kinds draw nothing.
     */
    void paintTriggers(Graphics graphics) {
        if (zonesOpen) {
            if (donghuaAnim == null) {
                donghuaAnim = new FrameData("/others/donghua.ani");
            }
            int offX = (visibleCols * TileMap.tileWidth - GameScreen.screenWidth) / 2;
            int offY = (visibleRows * TileMap.tileHeight - GameScreen.screenHeight) / 2;
            if (actionQueue == null) {
                int size = monsterSpawns.size();
                for (int i = 0; i < size; ++i) {
                    int drawX = ((TriggerZone) monsterSpawns.elementAt(i)).drawX - scrollX - offX;
                    int drawY = ((TriggerZone) monsterSpawns.elementAt(i)).drawY - scrollY - offY;
                    int kind = ((TriggerZone) monsterSpawns.elementAt(i)).kind;
                    if (((TriggerZone) monsterSpawns.elementAt(i)).kind != 5) {
                        switch (kind) {
                            case 0:
                                donghuaAnim.draw(graphics, drawX, drawY, 2, donghuaFrame, false);
                                break;
                            case 1:
                                donghuaAnim.draw(graphics, drawX, drawY, 1, donghuaFrame, false);
                                break;
                            case 3:
                                donghuaAnim.draw(graphics, drawX, drawY, 0, donghuaFrame, true);
                                break;
                            case 4:
                                donghuaAnim.draw(graphics, drawX, drawY, 0, donghuaFrame, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Red fill on even frameTick values while the target is visible, and a black fill in hero
     * state 15 for frames up to 8. Both cover the map but not the markers, units and HUD drawn
     * later.
     */
    void paintFlash(Graphics graphics) {
        graphics.setColor(255, 0, 30);
        if (target != null && target.visible && frameTick % 2 == 0) {
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        if (hero.state == 15 && hero.frame <= 8) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    /**
     * Draws the objects of the second-to-last tile layer that fall on screen, loading their images
     * on first use.
     */
    void paintObjects(Graphics graphics) {
        int offX = (visibleCols * TileMap.tileWidth - app.getWidth()) / 2;
        int offY = (visibleRows * TileMap.tileHeight - app.getHeight()) / 2;
        for (int col = 0; col < tileMap.cols; ++col) {
            for (int row = 0; row < tileMap.rows; ++row) {
                byte tileId = tileMap.layers[tileMap.layers.length - 2][col][row];
                TileObject object = tileMap.getObject(tileId);
                if (object != null) {
                    if (tileId == 0) {
                        return;
                    }
                    ImageAsset asset = tileMap.getImageAsset(object.assetId);
                    byte transform = Utils.toTransform(object.mirror, object.rotation);
                    if (asset.image == null) {
                        asset.image = Utils.ensureImage(asset.image, asset.path);
                    }
                    int drawX = col * TileMap.tileWidth - offX - instance.scrollX;
                    int drawY = row * TileMap.tileHeight - offY - instance.scrollY;
                    if (drawX + object.width >= 0 && drawX <= app.getWidth() && drawY + object.height >= 0 && drawY <= app.getHeight()) {
                        Utils.drawRegion(graphics, asset.image, object.srcX, object.srcY, object.width, object.height, transform, drawX, drawY, 0);
                    }
                }
            }
        }
    }

    /**
     * HUD: bottom bar with hp, rage, level, exp, the goal counter and skill effect, then a black
     * top strip with the combo and the target's panel.
     */
    void paintHud(Graphics graphics) {
        int barTop = GameScreen.screenHeight - jmBarImage.getHeight() + 5;
        graphics.drawImage(jmBarImage, 0, GameScreen.screenHeight - jmBarImage.getHeight(), 0);
        // Scaled through 1000 to keep precision: with a 43-pixel image, hp 60 of 100 gives 25
        // pixels, drawn from source row 18 so the bar empties from the top.
        int bloodHeight = hero.hp * 1000 / hero.maxHp * bloodImage.getHeight() / 1000;
        Utils.drawRegion(graphics, bloodImage, 0, 43 - bloodHeight, bloodImage.getWidth(), bloodImage.getHeight() - (43 - bloodHeight), 0, 8,
                GameScreen.screenHeight - jmBarImage.getHeight() + 5 + (43 - bloodHeight), 0);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graphics.setColor(18, 80, 243);
        // Rage bar, 69 pixels at full: rage 50 of 100 fills 34.
        graphics.fillRect(103, GameScreen.screenHeight - jmBarImage.getHeight() + 34, hero.rage * 1000 / hero.maxRage * 69 / 1000, 8);
        String level = String.valueOf(Hero.level) + "";
        Utils.drawNumber(graphics, bigDigitFont, level, 87 - level.length() * 3, GameScreen.screenHeight - 3 - 8, 6, 8);
        graphics.setColor(255, 208, 0);
        if (Hero.exp != 0) {
            // Exp bar, 71 pixels when exp reaches the goal.
            graphics.fillRect(101, GameScreen.screenHeight - jmBarImage.getHeight() + 47, Hero.exp * 1000 / hero.expToLevel * 71 / 1000, 4);
        }
        comboText = String.valueOf(goalCount) + "";
        Utils.drawNumber(graphics, digitFont, comboText, 136 - (comboText.length() - 1) * 11, GameScreen.screenHeight - jmBarImage.getHeight() + 11, 11, 16);
        zzAnim.draw(graphics, 206, GameScreen.screenHeight - jmBarImage.getHeight() + 50, effectType, effectFrame, false);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, GameScreen.screenWidth, 56);
        int shift = 0;
        if (target != null) {
            if (target.visible) {
                shift = 2;
            } else {
                shift = 0;
            }
        }
        // While the target is hidden, each paint counts toward the combo timeout; past 60 the
        // combo ends and is kept in maxCombo if it is higher.
        if (target != null && !target.visible) {
            hud.idleTicks++;
            if (hud.idleTicks > 60) {
                hud.showCombo = false;
                lastScore = hud.combo;
                hud.combo = 0;
                if (maxCombo <= lastScore) {
                    maxCombo = lastScore;
                }
            }
        }
        scoreText = String.valueOf(hud.combo) + "";
        if (hud.showCombo) {
            graphics.drawImage(hpIcon, GameScreen.screenWidth - 30 + shift, 70 - shift, 0);
            if (shift == 2) {
                // Digit width is the image width / 10; the number's last digit starts 35 pixels
                // plus one digit width from the right edge.
                Utils.drawNumber(graphics, sz1Image, scoreText, GameScreen.screenWidth - 35 - sz1Image.getWidth() / 10 - (scoreText.length() - 1) * sz1Image.getWidth() / 10, 72,
                        sz1Image.getWidth() / 10, sz1Image.getHeight());
            } else {
                Utils.drawNumber(graphics, sz2Image, scoreText, GameScreen.screenWidth - 35 - sz2Image.getWidth() / 10 - (scoreText.length() - 1) * sz2Image.getWidth() / 10, 72,
                        sz2Image.getWidth() / 10, sz2Image.getHeight());
            }
        }
        // A switched character shows its icon, loaded on demand; the array is replaced when it is
        // null or too short.
        if (hero.type != 0) {
            if (iconImages == null || iconImages.length <= hero.type) {
                iconImages = new Image[11];
            }
            if (iconImages[hero.type] == null) {
                iconImages[hero.type] = Utils.loadImage("/others/" + hero.type + ".png");
            }
            graphics.drawImage(iconImages[hero.type], 58, GameScreen.screenHeight - jmBarImage.getHeight() + 3, 0);
        }
        if (target != null) {
            // A target in the map's top-left 50x50 corner hides its panel and ends the HUD here.
            if (target.x < 50 && target.y < 50) {
                sceneImage = null;
                return;
            }
            if (headIndex != target.defIndex) {
                headIndex = target.defIndex;
            }
            if (headImages[headIndex] != null) graphics.drawImage(headImages[headIndex], GameScreen.screenWidth - 10 - headImages[headIndex].getWidth(), (56 - headImages[headIndex].getHeight()) / 2, 0);
            String name = getUnitName(target);
            int nameX = GameScreen.screenWidth - 10 - 36 - 5 - GameScreen.font.stringWidth(name);
            int nameY = 11;
            graphics.setColor(237, 213, 151);
            graphics.drawRect(nameX - 2, nameY - 3, GameScreen.font.stringWidth(name) + 4, GameScreen.fontHeight + 2);
            graphics.setColor(4, 49, 88);
            graphics.fillRect(nameX - 1, nameY - 2, GameScreen.font.stringWidth(name) + 3, GameScreen.fontHeight + 1);
            graphics.setColor(255, 255, 255);
            graphics.drawString(name, nameX, nameY - 2, 0);
            graphics.setColor(237, 213, 151);
            graphics.drawRect(GameScreen.screenWidth - 10 - 36 - 5 - 57 + 2, nameY + 8 + 12, 57, 12);
            graphics.drawRect(GameScreen.screenWidth - 10 - 36 - 5 - 56 + 2, nameY + 9 + 12, 55, 10);
            graphics.setColor(187, 21, 35);
            // 53 pixels at full hp, anchored at the right: hp 30 of 60 fills the right 26.
            graphics.fillRect(GameScreen.screenWidth - 10 - 36 - 5 - 55 + 2 + 54 - target.hp * 1000 / target.maxHp * 53 / 1000, nameY + 10 + 12,
                    target.hp * 1000 / target.maxHp * 53 / 1000, 9);
        }
    }

    /**
     * Merges the hero, visible enemies and projectiles, sorts them by y, and draws those whose
     * animation extent touches the screen. The sorted list then becomes activeUnits, so updates
     * follow the last draw order.
     */
    void paintUnits(Graphics graphics) {
        int offX = (visibleCols * TileMap.tileWidth - GameScreen.screenWidth) / 2;
        int offY = (visibleRows * TileMap.tileHeight - GameScreen.screenHeight) / 2;
        int size = projectiles.size();
        Sprite[] effectUnits = null;
        if (size != 0) {
            effectUnits = new Sprite[size];
            for (int i = 0; i < size; ++i) {
                effectUnits[i] = (Sprite) projectiles.elementAt(i);
            }
        }
        if (sceneUnits != null) {
            Sprite[] all = concatUnits(sceneUnits, visibleUnits);
            if (effectUnits != null) {
                all = concatUnits(all, effectUnits);
            }
            Sprite[] sorted = sortByDepth(all);
            for (int i = 0; i < sorted.length; ++i) {
                Sprite unit = sorted[i];
                int unitX = unit.x;
                int unitY = unit.y;
                int dropCount = drops.size();
                // Drops are drawn once, before the first unit, so every unit covers them.
                for (int d = 0; i == 0 && d < dropCount; ++d) {
                    ItemRef drop = (ItemRef) drops.elementAt(d);
                    ItemTable.drawItemIcon(graphics, drop, drop.x - instance.scrollX - offX, drop.y - scrollY - offY - 24);
                }
                FrameData anim = null;
                switch (unit.type) {
                    case -999:
                        anim = jianSprite;
                        break;
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        anim = getManSprite(unit);
                        break;
                    case 10:
                        anim = unitSprite(unit);
                        break;
                    default:
                        break;
                }
                if (anim != null) {
                    int[] extent = anim.getExtent(unit.action, unit.frame);
                    // Draws only units whose animation extent reaches into the view.
                    if (unitX + extent[0] > instance.scrollX + offX && unitX - extent[0] < instance.scrollX + offX + GameScreen.screenWidth && unitY + extent[1] > instance.scrollY + offY
                            && unitY - extent[1] < instance.scrollY + offY + GameScreen.screenHeight) {
                        int shiftX = 0;
                        int shiftY = 0;
                        if (unit.type != -999) {
                            unit.draw(anim, graphics, unitX - instance.scrollX - offX + shiftX, unitY - instance.scrollY - offY + shiftY, unit.flipped);
                            if (unit.type >= 0 && unit.type <= 9) {
                                for (int m = 0; m < 3; ++m) {
                                    if (messageLog[m] != null) {
                                        // Messages float up 2 pixels every 2 ticks, each slot 6
                                        // pixels above the previous one.
                                        graphics.drawString(messageLog[m], unitX - instance.scrollX - offX + shiftX - GameScreen.font.stringWidth(messageLog[m]) / 2,
                                                unitY - instance.scrollY - offY + shiftY - messageTick / 2 * 2 - m * 6, 0);
                                    }
                                }
                            }
                        } else {
                            unit.draw(anim, graphics, unitX - instance.scrollX - offX + shiftX, unitY - instance.scrollY - offY + shiftY, unit.flipped);
                        }
                        // The hero also gets the chosen character's overlay on top of its own
                        // animation.
                        if (unit.type == 0) {
                            unit.draw(manSprite, graphics, unitX - instance.scrollX - offX + shiftX, unitY - instance.scrollY - offY + shiftY, unit.flipped);
                        }
                        // The unit keeps its screen position from this paint; types 4 and above
                        // also store it as the effect position used for the hit effect below.
                        unit.screenX = unitX - instance.scrollX - offX + shiftX;
                        unit.screenY = unitY - instance.scrollY - offY + shiftY;
                        if (unit.type >= 4) {
                            unit.effectX = unitX - instance.scrollX - offX + shiftX;
                            unit.effectY = unitY - instance.scrollY - offY + shiftY;
                        }
                        if (unit.type == 10) {
                            Enemy enemy = findEnemy(unit.uid);
                            if (enemy != null && enemy.lastFrame != -1) {
                                effectSprite.draw(graphics, unit.effectX, unit.effectY, enemy.lastFrame, enemy.animFrame, unit.flipped);
                            }
                        }
                    }
                    // Scene 98 keeps the hero at 0,0.
                    if (sceneId == 98) {
                        hero.x = 0;
                        hero.y = 0;
                    }
                }
            }
            // activeUnits takes the sorted order of this paint for the next updates.
            activeUnits.removeAllElements();
            for (int i = 0; i < sorted.length; ++i) {
                activeUnits.addElement(sorted[i]);
            }
        }
    }

    /**
     * Enemy in actors with this uid, or null.
     */
    public Enemy findEnemy(int uid) {
        int size = actors.size();
        for (int i = 0; i < size; ++i) {
            if (((Enemy) actors.elementAt(i)).uid == uid) {
                return (Enemy) actors.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the other list when one is null (a scene without actors), null when both are.
     */
    Sprite[] concatUnits(Sprite[] first, Sprite[] second) {
        if (first != null && second != null) {
            Sprite[] joined = new Sprite[first.length + second.length];
            for (int i = 0; i < first.length; ++i) {
                joined[i] = first[i];
            }
            for (int i = first.length; i < second.length + first.length; ++i) {
                joined[i] = second[i - first.length];
            }
            return joined;
        }
        return first != null ? first : second;
    }

    // Orders units by y so that lower units are drawn on top.
    Sprite[] sortByDepth(Sprite[] units) {
        // Inserts each unit before the first placed unit with an equal or larger y, so equal y
        // puts later units first: y values 50, 30, 50 end as 30, then the third unit, then the
        // first.
        if (units == null) {
            return units;
        }
        Vector ordered = new Vector();
        for (int i = 0; i < units.length; ++i) {
            Sprite unit = units[i];
            int size = ordered.size();
            int inserted = 0;
            for (int j = 0; j < size; ++j) {
                Sprite other = (Sprite) ordered.elementAt(j);
                if (unit.y <= other.y) {
                    ordered.insertElementAt(unit, j);
                    inserted = 1;
                    break;
                }
            }
            if (inserted == 0) {
                ordered.addElement(unit);
            }
        }
        Sprite[] result = new Sprite[ordered.size()];
        ordered.copyInto(result);
        return result;
    }

    /**
     * Stores the key, forwards it as a held key (movement or dialogue), then passes it to the
     * handler of the current state.
     */
    public void keyPressed(int key) {
        this.pendingKey = key;
        // Key 0, and any key before init ends, is not forwarded.
        if (this.pendingKey != 0 && initialized) {
            handlePendingKey();
        }
        switch (screenState) {
            case 0:
                handleGameKey(key);
                break;
            case 5:
                handlePauseMenuKey(key);
                break;
            case 7:
                handleCharacterKey(key);
                break;
            case 8:
                handleStageInfoKey(key);
                break;
            case 9:
                handleVolumeKey(key);
                break;
            case 10:
                handleQuitKey(key);
                battleUi.handleScrollKey(key);
                break;
            case 12:
                handleSwitchMenuKey(key);
                break;
            case 16:
                handleRewardKey(key);
                break;
            case 18:
                handleTextPageKey(key);
                battleUi.handleTextKey(key);
                break;
            case 19:
                handleActivationKey(key);
                battleUi.handleTextKey(key);
                break;
            case 21:
            case 22:
                handleResultKey(key);
                break;
            case 23:
                handleSendConfirmKey(key);
                break;
            case 25:
                handleReviveKey(key);
                battleUi.handleTextKey(key);
                break;
            case 26:
                handleFailKey(key);
                battleUi.handleTextKey(key);
                break;
            case 27:
                handleBlackScreenKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Key 64 leaves the black page for play.
     */
    void handleBlackScreenKey(int key) {
        switch (key) {
            case 64:
                screenState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * State 10: key 32 leaves for the menu, switching the music back and clearing the result
     * counters and item lists; key 64 returns to the pause menu.
     */
    void handleQuitKey(int key) {
        switch (key) {
            case 32: {
                if (MusicPlayer.player != null) {
                    GameScreen2.app.music.stopSound((byte) 2);
                    GameScreen2.app.music.playSound((byte) 1);
                    GameScreen2.app.music.resetSound((byte) 1);
                }
                GameScreen.pendingAction = GameScreen.SCREEN_MENU;
                GameScreen.altMode = false;
                battleUi.scrollOffset = 0;
                MenuScreen.reloadFlag = true;
                if (MenuScreen.mainImage == null) {
                    MenuScreen.mainImage = Utils.loadImage("/others/ss.png");
                }
                finishCount = 0;
                finishTicks = 0;
                killCount = 0;
                elapsedTime = 0;
                hitCount = 0;
                comboCount = 0;
                targetTime = 0;
                goalCount = 0;
                eventQueue.removeAllElements();
                pickedItems.removeAllElements();
                break;
            }
            case 64:
                screenState = 5;
                break;
            default:
                break;
        }
    }

    /**
     * State 26: either key leaves for the menu with the same reset as quitting and also clears
     * helpLines.
     */
    void handleFailKey(int key) {
        switch (key) {
            case 32:
            case 64:
                battleUi.scrollOffset = 0;
                GameScreen.pendingAction = GameScreen.SCREEN_MENU;
                GameScreen.altMode = false;
                MenuScreen.reloadFlag = true;
                finishCount = 0;
                finishTicks = 0;
                killCount = 0;
                elapsedTime = 0;
                hitCount = 0;
                comboCount = 0;
                targetTime = 0;
                goalCount = 0;
                if (MusicPlayer.player != null) {
                    app.music.stopSound((byte) 2);
                    app.music.playSound((byte) 1);
                    app.music.resetSound((byte) 1);
                }
                helpLines.removeAllElements();
                eventQueue.removeAllElements();
                pickedItems.removeAllElements();
                break;
            default:
                break;
        }
    }

    /**
     * State 25, after payment: reloads the map at the hero's position, restores the hero's stats
     * and standing pose, resets buyCount and reopens the pause menu, whose resume item then finds
     * hp above 0.
     */
    void handleReviveKey(int key) {
        switch (key) {
            case 32:
            case 64:
                loadMap("/maps/" + sceneId + ".map", hero.x, hero.y);
                battleUi.scrollOffset = 0;
                hero.state = 0;
                resetHeroStats();
                buyCount = 0;
                hero.action = 0;
                iconImages = new Image[11];
                for (int i = 0; i < 11; ++i) {
                    iconImages[i] = Utils.loadImage("/others/" + i + ".png");
                }
                panelImage = Utils.loadImage("/others/ZTF2.png");
                panelImage2 = Utils.loadImage("/others/ZTF1.png");
                mapSprite = new FrameData("/others/ss2.ani");
                dialogFrame = Utils.loadImage("/others/lankuan2.png");
                if (MenuScreen.mainImage == null) {
                    MenuScreen.mainImage = Utils.loadImage("/others/ss.png");
                }
                screenState = 5;
                menuStack.removeAllElements();
                break;
            default:
                break;
        }
    }

    /**
     * State 23: key 32 shows the sending text and moves to state 24, which sends on the next
     * update; key 64 shows the fail page, state 26.
     */
    void handleSendConfirmKey(int key) {
        switch (key) {
            case 32:
                battleUi.scrollOffset = 0;
                MenuScreen.textLines = Utils.wrapText("\u6b63\u5728\u53d1\u9001\u4e2d\uff0c\u8bf7\u7a0d\u540e\u3002\u3002", GameScreen.screenWidth - 22, GameScreen.font);
                screenState = 24;
                break;
            case 64:
                battleUi.scrollOffset = 0;
                screenState = 26;
                MenuScreen.textLines = Utils.wrapText("\u53d1\u9001\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u6309\u53f3\u8f6f\u952e\u8fd4\u56de.",
                        GameScreen.screenWidth - 22, GameScreen.font);
                break;
            default:
                break;
        }
    }

    /**
     * States 21 and 22: key 32 goes to the character page.
     */
    void handleResultKey(int key) {
        switch (key) {
            case 32:
                screenState = 7;
                break;
            default:
                break;
        }
    }

    /**
     * State 19: key 32 moves to state 20, which sends on the next update; key 64 goes to state 14.
     */
    void handleActivationKey(int key) {
        switch (key) {
            case 32:
                battleUi.scrollOffset = 0;
                screenState = 20;
                MenuScreen.textLines = Utils.wrapText(GameScreen.purchasePrompt, GameScreen.screenWidth - 22, GameScreen.font);
                break;
            case 64:
                screenState = 14;
                MenuScreen.textLines = Utils.wrapText(GameScreen.retryLabel, GameScreen.screenWidth - 22, GameScreen.font);
                break;
            default:
                break;
        }
    }

    /**
     * State 18: key 64 leaves for the menu with the quitting reset.
     */
    void handleTextPageKey(int key) {
        switch (key) {
            case 64: {
                GameScreen.pendingAction = GameScreen.SCREEN_MENU;
                GameScreen.altMode = false;
                if (MusicPlayer.player != null) {
                    GameScreen2.app.music.stopSound((byte) 2);
                    GameScreen2.app.music.playSound((byte) 1);
                    GameScreen2.app.music.resetSound((byte) 1);
                }
                MenuScreen.reloadFlag = true;
                finishCount = 0;
                finishTicks = 0;
                killCount = 0;
                elapsedTime = 0;
                hitCount = 0;
                comboCount = 0;
                targetTime = 0;
                goalCount = 0;
                helpLines.removeAllElements();
                eventQueue.removeAllElements();
                pickedItems.removeAllElements();
                break;
            }
            default:
                break;
        }
    }

    /**
     * State 9: direction keys set the hold flags read by updateBattleSlider and cleared by
     * keyReleased; confirm keys apply the volume, volume 0 dropping the player, and return to the
     * pause menu.
     */
    void handleVolumeKey(int key) {
        switch (key) {
            case 4:
            case 2048:
                battleUi.decreaseHeld = true;
                break;
            case 8:
            case 8192:
                battleUi.increaseHeld = true;
                break;
            case 16:
            case 32:
            case 64:
            case 4096:
                if (battleUi.volume <= 0) {
                    MusicPlayer.player = null;
                } else {
                    if (MusicPlayer.player != null) {
                        GameScreen2.app.music.resetSound((byte) 2);
                    }
                    GameScreen2.app.music.playSound((byte) 2);
                    GameScreen2.app.music.resetSound((byte) 2);
                }
                GameScreen2.app.music.setVolume(battleUi.volume);
                MenuScreen.instance.volume = battleUi.volume;
                screenState = 5;
                break;
            default:
                break;
        }
    }

    /**
     * State 8: up and down set hold flags for the description scroll; key 64 restores the gate
     * saved when the page opened.
     */
    void handleStageInfoKey(int key) {
        switch (key) {
            case 1:
            case 512:
                battleUi.increaseHeld = true;
                break;
            case 2:
            case 32768:
                battleUi.decreaseHeld = true;
                break;
            case 64:
                MenuScreen.gateIndex = stageInfoGate;
                screenState = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Confirm keys finish the counter that is counting at once.
     */
    void handleRewardKey(int key) {
        switch (key) {
            case 16:
            case 32:
            case 4096:
                switch (resultStage) {
                    case 0:
                        comboCount = maxCombo;
                        break;
                    case 1:
                        hitCount = hitsTaken;
                        break;
                    case 2:
                        elapsedTime = targetTime;
                        break;
                    case 3:
                        killCount = goalCount;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * State 12: up and down toggle between the two items; confirm on item 0 switches character,
     * while item 1 or key 64 returns to the character page.
     */
    void handleSwitchMenuKey(int key) {
        switch (key) {
            case 1:
            case 512:
                dialogChoice = --dialogChoice < 0 ? 1 : dialogChoice;
                break;
            case 2:
            case 32768:
                dialogChoice = ++dialogChoice > 1 ? 0 : dialogChoice;
                break;
            case 16:
            case 32:
            case 4096:
                if (dialogChoice == 1) {
                    screenState = 7;
                    break;
                }
                if (dialogChoice == 0) {
                    switchCharacter();
                }
                break;
            case 64:
                screenState = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Makes character iconIndex the hero's type if unlocked: the same type shows state 15, a
     * locked one state 14, otherwise the old animation is released and state 13 reports the
     * change.
     */
    void switchCharacter() {
        if (unlocked[iconIndex] == 1) {
            if (hero.type == iconIndex) {
                screenState = 15;
                return;
            }
            screenState = 13;
            changeState = 0;
            FrameData oldAnim = getManSprite(hero);
            // The cached animation is cleared before release so getMapManDef loads it again on
            // next use.
            mapManDefs[getMapManIndex(hero.type)].anim = null;
            oldAnim.release();
            hero.type = iconIndex;
            changeState = 1;
        } else {
            screenState = 14;
        }
    }

    /**
     * State 7: moves the 5x2 grid cursor, wrapping within a row (row 1, column 0 and left give
     * column 4, icon 9), and keeps iconIndex = row * 5 + column. Confirm opens the switch menu and
     * 64 the pause menu. After any key the info text is rewrapped from manDefs[iconIndex], an
     * array position.
     */
    void handleCharacterKey(int key) {
        dialogChoice = 0;
        switch (key) {
            case 1:
            case 512:
                if (menuRow == 1) {
                    iconIndex = menuColumn + menuRow * 5 - 5;
                }
                menuRow = --menuRow < 0 ? 0 : menuRow;
                break;
            case 2:
            case 32768:
                if (menuRow == 0) {
                    iconIndex = menuColumn + 5;
                }
                menuRow = ++menuRow > 1 ? 1 : menuRow;
                break;
            case 4:
            case 2048:
                menuColumn = --menuColumn < 0 ? 4 : menuColumn;
                if (menuRow == 0) {
                    iconIndex = --iconIndex < 0 ? 4 : iconIndex;
                    break;
                }
                iconIndex = --iconIndex < 5 ? 9 : iconIndex;
                break;
            case 8:
            case 8192:
                menuColumn = ++menuColumn > 4 ? 0 : menuColumn;
                if (menuRow == 0) {
                    iconIndex = ++iconIndex > 4 ? 0 : iconIndex;
                    break;
                }
                iconIndex = ++iconIndex > 9 ? 5 : iconIndex;
                break;
            case 16:
            case 32:
            case 4096:
                screenState = 12;
                break;
            case 64:
                screenState = 5;
                break;
            default:
                break;
        }
        helpScroll = 0;
        lines = Utils.wrapText(manDefs[iconIndex].info, 180, GameScreen.font);
    }

    /**
     * State 5. Up and down move the chosen item (menuScroll, plus menuOffset when not all items
     * fit) and pick the portrait's sequence; confirm opens the chosen page; key 64 releases the
     * page images and resumes.
     */
    void handlePauseMenuKey(int key) {
        switch (key) {
            case 1:
            case 512:
                spriteFrame = 0;
                spriteDirection = 2;
                if (MenuScreen.visibleMenuItems >= maxMenuItems) {
                    if (menuScroll == 0) {
                        menuScroll = maxMenuItems;
                    } else if (menuOffset + menuScroll > 4) {
                        menuScroll--;
                    }
                } else if (menuScroll == 0) {
                    if (menuOffset == 0) {
                        menuScroll = MenuScreen.visibleMenuItems - 1;
                        menuOffset = maxMenuItems - MenuScreen.visibleMenuItems + 1;
                    }
                } else if (menuOffset <= 0) {
                    menuScroll--;
                }
                if (menuOffset > 0) {
                    menuOffset--;
                }
                break;
            case 2:
            case 32768:
                spriteFrame = 0;
                spriteDirection = 1;
                if (MenuScreen.visibleMenuItems >= maxMenuItems) {
                    if (menuScroll == maxMenuItems) {
                        menuScroll = 0;
                        break;
                    }
                    menuScroll++;
                    break;
                }
                if (menuScroll == MenuScreen.visibleMenuItems - 1) {
                    if (menuOffset == maxMenuItems - MenuScreen.visibleMenuItems) {
                        menuScroll = 0;
                        menuOffset = 0;
                        break;
                    }
                    menuOffset++;
                    break;
                }
                menuScroll++;
                break;
            case 16:
            case 32:
            case 4096:
                switch (menuScroll + menuOffset) {
                    case 0: {
                        if (hero.hp > 0) {
                            screenState = 0;
                            break;
                        }
                        // With hp at 0, scenes above 99 put the hero into state 9, which lets
                        // findBossScript start the kind-14 id-5 script; other scenes open the
                        // payment page.
                        if (sceneId > 99) {
                            screenState = 0;
                            hero.state = 9;
                            return;
                        }
                        screenState = 23;
                        // Until buyCount reaches the needed count the prompt also names the next
                        // message number.
                        if (GameScreen2.instance.buyCount != Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice) {
                            GameScreen2 screen = GameScreen2.instance;
                            MenuScreen.textLines = Utils.wrapText(GameScreen.promptText2 + "\u8d44\u8d39" + GameScreen.paymentNote2 + "\u5143\uff0c\u9700\u53d1\u9001" + Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice + ""
                                    + "\u6761\u6263\u8d39\u77ed\u4fe1\uff0c\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c" + (GameScreen2.instance.buyCount + 1) + "" + "\u6761\u3002&" + SmsChannel.smsPort,
                                    GameScreen.screenWidth - 22, GameScreen.font);
                            break;
                        }
                        GameScreen2 screen = GameScreen2.instance;
                        MenuScreen.textLines = Utils.wrapText(GameScreen.promptText2 + "\u8d44\u8d39" + GameScreen.paymentNote2 + "\u5143\uff0c\u9700\u53d1\u9001" + Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice + ""
                                + "\u6761\u6263\u8d39\u77ed\u4fe1\uff0c\u8bf7\u70b9\u51fb\u786e\u8ba4&" + SmsChannel.smsPort, GameScreen.screenWidth - 22, GameScreen.font);
                        break;
                    }
                    case 1:
                        screenState = 7;
                        lines = Utils.wrapText(manDefs[iconIndex].info, 180, GameScreen.font);
                        break;
                    case 2:
                        screenState = 8;
                        // A death-mode gate (9..17) shows its normal gate's page; Back restores it.
                        stageInfoGate = MenuScreen.gateIndex;
                        MenuScreen.gateIndex %= 9;
                        battleUi.resetStageView();
                        MenuScreen.textLines = Utils.wrapText(MenuScreen.gates[MenuScreen.gateIndex].description, 170, GameScreen.font);
                        break;
                    case 3:
                        screenState = 9;
                        battleUi.volume = MenuScreen.instance.volume;
                        MenuScreen.volumeImage = Utils.loadImage("/others/yl.png");
                        break;
                    case 4:
                        screenState = 10;
                        MenuScreen.textLines = Utils.wrapText("\u7acb\u5373\u9000\u51fa\u6e38\u620f\u5c06\u65e0\u6cd5\u4fdd\u5b58\u5f53\u524d\u8fdb\u5ea6,\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f?",
                                GameScreen.screenWidth - 22, GameScreen.font);
                        break;
                    default:
                        break;
                }
                // The cursor restarts at the first item each time a page opens.
                menuOffset = 0;
                menuScroll = 0;
                break;
            case 64: {
                // Releases the pause pages' images; iconImages is left empty with iconIndex + 1
                // slots for paintHud to fill on demand.
                MenuScreen.volumeImage = null;
                mapSprite.release();
                mapSprite = null;
                dialogFrame = null;
                battleUi.gateImage = null;
                iconImages = null;
                if (iconIndex != 0) {
                    iconImages = new Image[iconIndex + 1];
                }
                panelImage = null;
                panelImage2 = null;
                lines.removeAllElements();
                if (hero.hp > 0) {
                    screenState = 0;
                    break;
                }
                if (sceneId > 99) {
                    screenState = 0;
                    hero.state = 9;
                    return;
                }
                screenState = 23;
                if (GameScreen2.instance.buyCount != Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice) {
                    GameScreen2 screen = GameScreen2.instance;
                    MenuScreen.textLines = Utils.wrapText(GameScreen.promptText2 + "\u8d44\u8d39" + GameScreen.paymentNote2 + "\u5143\uff0c\u9700\u53d1\u9001" + Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice + ""
                            + "\u6761\u6263\u8d39\u77ed\u4fe1\uff0c\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c" + (GameScreen2.instance.buyCount + 1) + "" + "\u6761\u3002&" + SmsChannel.smsPort,
                            GameScreen.screenWidth - 22, GameScreen.font);
                    break;
                }
                GameScreen2 screen = GameScreen2.instance;
                MenuScreen.textLines = Utils.wrapText(GameScreen.promptText2 + "\u8d44\u8d39" + GameScreen.paymentNote2 + "\u5143\uff0c\u9700\u53d1\u9001" + Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice + ""
                        + "\u6761\u6263\u8d39\u77ed\u4fe1\uff0c\u8bf7\u70b9\u51fb\u786e\u8ba4&" + SmsChannel.smsPort,
                        GameScreen.screenWidth - 22, GameScreen.font);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The left soft key opens the pause menu and loads its images.
     */
    void handleGameKey(int key) {
        switch (key) {
            case 32:
                // The hero stops and held directions are cleared, so it does not walk on when play
                // resumes.
                hero.state = 0;
                hero.action = 0;
                iconImages = new Image[11];
                for (int i = 0; i < 11; ++i) {
                    iconImages[i] = Utils.loadImage("/others/" + i + ".png");
                }
                panelImage = Utils.loadImage("/others/ZTF2.png");
                panelImage2 = Utils.loadImage("/others/ZTF1.png");
                mapSprite = new FrameData("/others/ss2.ani");
                dialogFrame = Utils.loadImage("/others/lankuan2.png");
                if (MenuScreen.mainImage == null) {
                    MenuScreen.mainImage = Utils.loadImage("/others/ss.png");
                }
                screenState = 5;
                menuStack.removeAllElements();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the held-key replay, clears the slider holds in states 8 and 9, and releases a
     * direction while the hero walks (states 1 and 2 for type 0, state 1 for others); then sets
     * the facing from the direction left.
     */
    public void keyReleased(int key) {
        pendingKey = -99;
        if (screenState == 8 || screenState == 9) {
            this.battleUi.decreaseHeld = false;
            this.battleUi.increaseHeld = false;
        }
        if (hero != null) {
            switch (hero.type) {
                case 0:
                    if (hero.state != 1 && hero.state != 2) {
                        break;
                    }
                    releaseDirection(key);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    if (hero.state == 1) {
                        releaseDirection(key);
                    }
                    break;
                default:
                    break;
            }
        }
        if (menuStack.size() != 0) {
            updateFacing(hero.direction);
        }
    }

    /**
     * Diagonal codes are sums of two direction codes: 5 = 1 + 4 and 2560 = 512 + 2048 release
     * direction 4, which moveByInput moves as up plus left.
     */
    void releaseDirection(int key) {
        switch (key) {
            case 1:
            case 512:
                releaseUp();
                break;
            case 2:
            case 32768:
                releaseDown();
                break;
            case 4:
            case 2048:
                releaseLeft();
                break;
            case 5:
            case 2560:
                releaseUpLeft();
                break;
            case 6:
            case 34816:
                releaseDownLeft();
                break;
            case 8:
            case 8192:
                releaseRight();
                break;
            case 9:
            case 8704:
                releaseUpRight();
                break;
            case 10:
            case 40960:
                releaseDownRight();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the held up key; with nothing held the hero stops (type 0 also resets its pose), else
     * it walks toward the last key still held. Holding right, then up, then releasing up leaves it
     * walking right.
     */
    void releaseUp() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("0")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * As releaseUp, for down (entry "1").
     */
    void releaseDown() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("1")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * As releaseUp, for left (entry "2").
     */
    void releaseLeft() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("2")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * As releaseUp, for right (entry "3").
     */
    void releaseRight() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("3")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * As releaseUp, for entry "4".
     */
    void releaseUpLeft() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("4")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * As releaseUp, for entry "5".
     */
    void releaseUpRight() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("5")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * As releaseUp, for entry "6".
     */
    void releaseDownLeft() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("6")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * As releaseUp, for entry "7".
     */
    void releaseDownRight() {
        for (int i = 0; i < menuStack.size(); ++i) {
            if (menuStack.elementAt(i).toString().endsWith("7")) {
                menuStack.removeElementAt(i);
                break;
            }
        }
        if (menuStack.size() == 0) {
            if (hero.type == 0) {
                hero.stop();
                hero.resetPose();
            } else {
                hero.stop();
            }
        } else if (menuStack.size() != 0) {
            hero.direction = Integer.parseInt(menuStack.elementAt(menuStack.size() - 1).toString());
        }
    }

    /**
     * Action keys are ignored in hero states 3, 8 and 9.
     */
    void handleActionKey(int key) {
        if (hero.state != 3 && hero.state != 9 && hero.state != 8) {
            handleAttackKey(key);
        }
    }

    /**
     * In play the key moves the hero unless a script runs; in narration it advances the text.
     */
    void dispatchHeldKey(int key) {
        switch (screenState) {
            case 0:
                if (actionQueue == null) {
                    handleMoveKey(key);
                }
                break;
            case 2:
                advanceDialogue();
                break;
            default:
                break;
        }
    }

    /**
     * Confirm keys first complete the current line, then scroll one line, then close the narration
     * and drop the portrait.
     */
    void advanceDialogue() {
        if (pendingKey == 4096 || pendingKey == 16) {
            if (charIndex < dialogText[lineIndex].length() - 1 && dialogText != null) {
                charIndex = dialogText[lineIndex].length() - 1;
            } else if (firstLine + maxLines < dialogText.length) {
                firstLine++;
            } else {
                popState();
                portraitImage = null;
            }
        }
        // pendingKey is zeroed so update does not replay the confirm key as an attack once play
        // resumes.
        pendingKey = 0;
        app.clearKeys();
    }

    /**
     * Directions are taken only while the hero stands or walks (states 0 to 2).
     */
    void handleMoveKey(int key) {
        switch (hero.state) {
            case 0:
            case 1:
            case 2:
                pressDirection(key);
                break;
            default:
                break;
        }
    }

    /**
     * Pressing the direction already in use while keys are held is ignored; otherwise it becomes
     * the direction, goes to the end of the held list and earlier copies are removed. Up and down
     * set the facing from the previous direction, left and right from the new one.
     */
    void pressDirection(int key) {
        switch (key) {
            case 1:
            case 512:
                if (hero.direction == 0 && menuStack.size() != 0) {
                    return;
                }
                updateFacing(hero.direction);
                hero.direction = 0;
                menuStack.addElement("0");
                for (int i = 0; i < menuStack.size() - 1; ++i) {
                    if (menuStack.elementAt(i).toString().endsWith("0") && menuStack.size() > 1) {
                        menuStack.removeElementAt(i);
                    }
                }
                break;
            case 2:
            case 32768:
                if (hero.direction == 1 && menuStack.size() != 0) {
                    return;
                }
                updateFacing(hero.direction);
                hero.direction = 1;
                menuStack.addElement("1");
                for (int i = 0; i < menuStack.size() - 1; ++i) {
                    if (menuStack.elementAt(i).toString().endsWith("1") && menuStack.size() > 1) {
                        menuStack.removeElementAt(i);
                    }
                }
                break;
            case 4:
            case 2048:
                if (hero.direction == 2 && menuStack.size() != 0) {
                    return;
                }
                hero.direction = 2;
                updateFacing(hero.direction);
                menuStack.addElement("2");
                for (int i = 0; i < menuStack.size() - 1; ++i) {
                    if (menuStack.elementAt(i).toString().endsWith("2") && menuStack.size() > 1) {
                        menuStack.removeElementAt(i);
                    }
                }
                break;
            case 8:
            case 8192:
                if (hero.direction == 3 && menuStack.size() != 0) {
                    return;
                }
                hero.direction = 3;
                updateFacing(hero.direction);
                menuStack.addElement("3");
                for (int i = 0; i < menuStack.size() - 1; ++i) {
                    if (menuStack.elementAt(i).toString().endsWith("3") && menuStack.size() > 1) {
                        menuStack.removeElementAt(i);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks one step up. If blocked, it tests the same step with the box's left edge, then its
     * right edge, snapped to the tile grid, and if either is free slides the hero sideways around
     * the corner instead. The hero moves by the change in viewCenter, so a refused scroll leaves
     * it in place.
     */
    void moveHeroUp() {
        hero.walk();
        int blocked = probeMove(0, moveStep, hero.x, hero.y, hero);
        if (blocked == 99) {
            return;
        }
        if (blocked != 0) {
            Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
            // With 16-pixel tiles, x 100 and box.x -8, the left edge 92 snaps to 80 and x 88 is
            // tested.
            if (probeMove(0, moveStep, (hero.x + box.x) / TileMap.tileWidth * TileMap.tileWidth - box.x, hero.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollLeft(moveStep);
                hero.x -= oldX - this.viewCenterX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            if (probeMove(0, moveStep, (hero.x + box.x + box.width) / TileMap.tileWidth * TileMap.tileWidth - box.x, hero.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollRight(moveStep);
                hero.x += this.viewCenterX - oldX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            return;
        }
        int oldX = this.viewCenterX;
        int oldY = this.viewCenterY;
        scrollUp(moveStep);
        hero.x += oldX - this.viewCenterX;
        hero.y -= oldY - this.viewCenterY;
    }

    /**
     * As moveHeroUp, downward.
     */
    void moveHeroDown() {
        hero.walk();
        int blocked = probeMove(1, moveStep, hero.x, hero.y, hero);
        if (blocked == 99) {
            return;
        }
        if (blocked != 0) {
            Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
            if (probeMove(1, moveStep, (hero.x + box.x) / TileMap.tileWidth * TileMap.tileWidth - box.x, hero.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollLeft(moveStep);
                hero.x -= oldX - this.viewCenterX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            if (probeMove(1, moveStep, (hero.x + box.x + box.width) / TileMap.tileWidth * TileMap.tileWidth - box.x, hero.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollRight(moveStep);
                hero.x += this.viewCenterX - oldX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            return;
        }
        int oldX = this.viewCenterX;
        int oldY = this.viewCenterY;
        scrollDown(moveStep);
        hero.x += oldX - this.viewCenterX;
        hero.y += this.viewCenterY - oldY;
    }

    /**
     * As moveHeroUp, leftward; sliding tests the box's top and bottom edges snapped to the grid
     * and moves up or down.
     */
    void moveHeroLeft() {
        if (hero.type == 0) {
            hero.walkSide();
        } else if (hero.type >= 1 && hero.type <= 9) {
            hero.walk();
        }
        int blocked = probeMove(2, moveStep, hero.x, hero.y, hero);
        if (blocked == 99) {
            return;
        }
        if (blocked != 0) {
            Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
            if (probeMove(2, moveStep, hero.x, (hero.y + box.y) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollUp(moveStep);
                hero.x += oldX - this.viewCenterX;
                hero.y -= oldY - this.viewCenterY;
                return;
            }
            if (probeMove(2, moveStep, hero.x, (hero.y + box.y + box.height) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollDown(moveStep);
                hero.x += oldX - this.viewCenterX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            return;
        }
        int oldX = this.viewCenterX;
        int oldY = this.viewCenterY;
        scrollLeft(moveStep);
        hero.x -= oldX - this.viewCenterX;
        hero.y += this.viewCenterY - oldY;
    }

    /**
     * As moveHeroLeft, rightward.
     */
    void moveHeroRight() {
        if (hero.type == 0) {
            hero.walkSide();
        } else if (hero.type >= 1 && hero.type <= 9) {
            hero.walk();
        }
        int blocked = probeMove(3, moveStep, hero.x, hero.y, hero);
        if (blocked == 99) {
            return;
        }
        if (blocked != 0) {
            Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
            if (probeMove(3, moveStep, hero.x, (hero.y + box.y) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollUp(moveStep);
                hero.x += oldX - this.viewCenterX;
                hero.y -= oldY - this.viewCenterY;
                return;
            }
            if (probeMove(3, moveStep, hero.x, (hero.y + box.y + box.height) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollDown(moveStep);
                hero.x += oldX - this.viewCenterX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            return;
        }
        int oldX = this.viewCenterX;
        int oldY = this.viewCenterY;
        scrollRight(moveStep);
        hero.x += this.viewCenterX - oldX;
        hero.y += this.viewCenterY - oldY;
    }

    /**
     * Attack keys clear held directions and start an attack: type 0 enters state 12 unless in
     * state 15, types 1 to 9 take state and action 2. Key 256 spends 50 rage on a skill for type 0
     * or uses state 6 for the others. Key 1024 makes type 0 defend.
     */
    void handleAttackKey(int key) {
        switch (key) {
            case 16:
            case 4096:
                if (menuStack.size() != 0) {
                    menuStack.removeAllElements();
                }
                if (hero.state != 15) {
                    switch (hero.type) {
                        case 0:
                            hero.attacking = true;
                            hero.defending = false;
                            hero.state = 12;
                            hero.attack();
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            if (hero.state != 6 && hero.state != 2) {
                                hero.state = 2;
                                hero.action = 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 256:
                if (menuStack.size() != 0) {
                    menuStack.removeAllElements();
                }
                switch (hero.type) {
                    case 0:
                        if (hero.rage >= 50 && hero.state != 15 && hero.state != 12) {
                            hero.rage -= 50;
                            if (hero.skillId == -1 && hero.state != 12) {
                                hero.castSkill();
                            }
                        }
                        if (hero.rage < 50 && hero.state != 15) {
                            addMessage("\u6012\u6c14\u4e0d\u8db3");
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        if (hero.state != 6 && hero.state != 2) {
                            hero.state = 6;
                            hero.action = 6;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1024:
                switch (hero.type) {
                    case 0:
                        hero.defending = true;
                        hero.attacking = false;
                        // During a combo key 3 queues the finishing branch (punch) of the step.
                        hero.queuedPunch = hero.state == 12;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Left faces unflipped, right flipped; up and down keep the current facing.
     */
    void updateFacing(int direction) {
        if (direction == 2) {
            hero.flipped = false;
        } else if (direction == 3) {
            hero.flipped = true;
        }
    }

    /**
     * Returns 1 if the unit would collide after one step in the direction, 0 if free. Man types
     * use their frame's collision box; type 10 and other types use a 32x12 box from x - 12, y - 8.
     */
    int probeMove(int direction, int step, int x, int y, Sprite unit) {
        int nextX = x;
        int nextY = y;
        switch (direction) {
            case 0:
                nextY -= step;
                break;
            case 1:
                nextY += step;
                break;
            case 2:
                nextX -= step;
                break;
            case 3:
                nextX += step;
                break;
            default:
                break;
        }
        FrameData anim = null;
        if (unit.type >= 0 && unit.type <= 9) {
            anim = getManSprite(unit);
        } else if (unit.type == 10) {
            anim = unitSprite(unit);
        }
        if (unit.type >= 0 && unit.type <= 9) {
            Rect box = anim.getBox(unit.action, unit.frame, unit.flipped);
            return checkCollision(nextX + box.x, nextY + box.y, box.width, box.height, unit);
        }
        return checkCollision(nextX - 12, nextY - 8, 32, 12, unit);
    }

    /**
     * State 3 pan: moves viewCenter toward the event target at its speed on each axis, without the
     * hero, and ends once within 10 pixels on both axes.
     */
    void moveTowardsTarget() {
        if (viewCenterX - currentAction.targetX > 0) {
            scrollLeft(currentAction.speed);
        } else if (viewCenterX - currentAction.targetX < 0) {
            scrollRight(currentAction.speed);
        }
        if (viewCenterY - currentAction.targetY > 0) {
            scrollUp(currentAction.speed);
        } else if (viewCenterY - currentAction.targetY < 0) {
            scrollDown(currentAction.speed);
        }
        if (viewCenterY > currentAction.targetY - 10 && viewCenterY < currentAction.targetY + 10 && viewCenterX > currentAction.targetX - 10 && viewCenterX < currentAction.targetX + 10) {
            popState();
            currentAction = null;
        }
    }

    /**
     * Blocked when any covered tile lies outside the map or has a collision tile on any layer, or
     * when the box overlaps a faction-0 enemy.
     */
    int checkCollision(int x, int y, int width, int height, Sprite unit) {
        int[][] tiles = getCoveredTiles(x, y, width, height);
        for (int i = 0; i < tiles.length; ++i) {
            if (tiles[i][0] < 0 || tiles[i][0] > tileMap.cols - 1 || tiles[i][1] < 0 || tiles[i][1] > tileMap.rows - 1) {
                return 1;
            }
            for (int layer = 0; layer < tileMap.layers.length; ++layer) {
                byte tileId = tileMap.layers[layer][tiles[i][0]][tiles[i][1]];
                if (tileMap.getCollision(tileId) != 0) {
                    return 1;
                }
            }
        }
        for (int i = 0; i < activeUnits.size(); ++i) {
            Sprite other = (Sprite) activeUnits.elementAt(i);
            if (other.type == 10) {
                Rect box = instance.unitSprite((Sprite) instance.activeUnits.elementAt(i)).getBox(other.action, other.frame, other.flipped);
                int otherX = box.x + other.x;
                int otherY = box.y + other.y;
                int otherW = box.width;
                int otherH = box.height;
                if (rectsOverlap(x, y, width, height, otherX, otherY, otherW, otherH) && ((Enemy) activeUnits.elementAt(i)).faction == 0) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Tile cells covered by the box: x 20 with width 20 on 16-pixel tiles covers columns 1 and 2.
     */
    int[][] getCoveredTiles(int x, int y, int width, int height) {
        int firstCol = x / TileMap.tileWidth;
        int lastCol;
        if (x % TileMap.tileWidth == 0) {
            lastCol = firstCol;
        } else {
            lastCol = (x + width) / TileMap.tileWidth;
        }
        int firstRow = y / TileMap.tileHeight;
        int lastRow;
        if (y % TileMap.tileHeight == 0) {
            lastRow = firstRow;
        } else {
            lastRow = (y + height) / TileMap.tileHeight;
        }
        int[][] tiles = new int[(lastCol - firstCol + 1) * (lastRow - firstRow + 1)][2];
        int count = 0;
        for (int col = firstCol; col <= lastCol; ++col) {
            for (int row = firstRow; row <= lastRow; ++row) {
                tiles[count][0] = col;
                tiles[count][1] = row;
                count++;
            }
        }
        return tiles;
    }

    /**
     * Overlap needs, on both axes, one edge strictly inside the other span or one span inside the
     * other; spans 0 to 10 and 10 to 20 only touch and do not overlap.
     */
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 + w1 > x2 && x1 + w1 < x2 + w2 || x2 + w2 > x1 && x2 + w2 < x1 + w1 || x1 >= x2 && x1 + w1 <= x2 + w2
                || x2 >= x1 && x2 + w2 <= x1 + w1) && (y1 + h1 > y2 && y1 + h1 < y2 + h2
                || y2 + h2 > y1 && y2 + h2 < y1 + h1 || y1 >= y2 && y1 + h1 <= y2 + h2 || y2 >= y1 && y2 + h2 <= y1 + h1)) {
            return true;
        }
        return false;
    }

    /**
     * Moves the view up a step unless the centre, or the hero's box top placed at it, would leave
     * the map. While the view is not clamped the buffer image moves down; past the top margin the
     * row above is drawn and the offset drops a tile: offset -2 plus step 4 gives 2, then -14.
     */
    void scrollUp(int step) {
        viewCenterY -= step;
        if (viewCenterY < 0) {
            viewCenterY += step;
            return;
        }
        Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
        if (viewCenterY + box.y < 0) {
            viewCenterY += step;
            return;
        }
        updateScroll();
        int top = viewCenterY - visibleRows * TileMap.tileHeight / 2;
        if (top >= 0 && top < tileMap.rows * TileMap.tileHeight - visibleRows * TileMap.tileHeight) {
            int newOffset = pixelOffsetY + step;
            if (newOffset > (GameScreen.screenHeight - visibleRows * TileMap.tileHeight) / 2) {
                int row = tileOffsetY - 1;
                if (row >= 0) {
                    drawTopRow(row);
                    pixelOffsetY = newOffset - TileMap.tileHeight;
                }
            } else {
                pixelOffsetY = newOffset;
            }
        }
    }

    /**
     * Moves the view down; once the buffer's bottom rises above the screen's bottom margin the
     * next row is drawn. A 21-row buffer of 16-pixel tiles on a 320 screen at offset -14 with step
     * 4 ends at 318, so a row is drawn and the offset becomes -2.
     */
    void scrollDown(int step) {
        viewCenterY += step;
        if (viewCenterY > tileMap.rows * TileMap.tileHeight) {
            viewCenterY -= step;
            return;
        }
        updateScroll();
        int top = viewCenterY - visibleRows * TileMap.tileHeight / 2;
        if (top > 0 && top <= tileMap.rows * TileMap.tileHeight - visibleRows * TileMap.tileHeight) {
            int newOffset = pixelOffsetY - step;
            if (newOffset + bufferRows * TileMap.tileHeight < GameScreen.screenHeight - (GameScreen.screenHeight - visibleRows * TileMap.tileHeight) / 2) {
                int row = tileOffsetY + 1;
                if (row + bufferRows <= tileMap.rows) {
                    drawBottomRow(row);
                    pixelOffsetY = newOffset + TileMap.tileHeight;
                }
            } else {
                pixelOffsetY = newOffset;
            }
        }
    }

    /**
     * As scrollDown along x, also refused when the hero's box would pass the map's right edge.
     */
    void scrollRight(int step) {
        viewCenterX += step;
        if (viewCenterX > tileMap.cols * TileMap.tileWidth) {
            viewCenterX -= step;
            return;
        }
        Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
        if (viewCenterX + box.x + box.width > tileMap.cols * TileMap.tileWidth) {
            viewCenterX -= step;
            return;
        }
        updateScroll();
        int left = viewCenterX - visibleCols * TileMap.tileWidth / 2;
        if (left > 0 && left <= tileMap.cols * TileMap.tileWidth - visibleCols * TileMap.tileWidth) {
            int newOffset = pixelOffsetX - step;
            if (newOffset + bufferCols * TileMap.tileWidth < GameScreen.screenWidth - (GameScreen.screenWidth - visibleCols * TileMap.tileWidth) / 2) {
                int col = tileOffsetX + 1;
                if (col + bufferCols <= tileMap.cols) {
                    drawRightColumn(col);
                    pixelOffsetX = newOffset + TileMap.tileWidth;
                }
            } else {
                pixelOffsetX = newOffset;
            }
        }
    }

    /**
     * As scrollUp along x.
     */
    void scrollLeft(int step) {
        viewCenterX -= step;
        if (viewCenterX < 0) {
            viewCenterX += step;
            return;
        }
        Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
        if (viewCenterX + box.x < 0) {
            viewCenterX += step;
            return;
        }
        updateScroll();
        int left = viewCenterX - visibleCols * TileMap.tileWidth / 2;
        if (left >= 0 && left < tileMap.cols * TileMap.tileWidth - visibleCols * TileMap.tileWidth) {
            int newOffset = pixelOffsetX + step;
            if (newOffset > (GameScreen.screenWidth - visibleCols * TileMap.tileWidth) / 2) {
                int col = tileOffsetX - 1;
                if (col >= 0) {
                    drawLeftColumn(col);
                    pixelOffsetX = newOffset - TileMap.tileWidth;
                }
            } else {
                pixelOffsetX = newOffset;
            }
        }
    }

    /**
     * The buffer row before bufferStartRow becomes the new top: map row row is drawn there, each
     * tile in the column that wraps from bufferStartCol.
     */
    void drawTopRow(int row) {
        this.tileOffsetY = row;
        bufferStartRow--;
        if (bufferStartRow < 0) {
            bufferStartRow = bufferRows - 1;
        }
        if (mapGraphics == null) {
            mapGraphics = mapBuffer.getGraphics();
        }
        for (int col = 0; col < this.bufferStartCol; ++col) {
            tileMap.draw(mapGraphics, col * TileMap.tileWidth, bufferStartRow * TileMap.tileHeight, col + tileOffsetX + (bufferCols - this.bufferStartCol), this.tileOffsetY);
        }
        for (int col = this.bufferStartCol; col < bufferCols; ++col) {
            tileMap.draw(mapGraphics, col * TileMap.tileWidth, bufferStartRow * TileMap.tileHeight, col - this.bufferStartCol + tileOffsetX, this.tileOffsetY);
        }
        mapGraphics = null;
    }

    /**
     * The top buffer row, at bufferStartRow, is reused for the new bottom map row (tileOffsetY +
     * bufferRows - 1), and the start moves on one row.
     */
    void drawBottomRow(int row) {
        this.tileOffsetY = row;
        if (mapGraphics == null) {
            mapGraphics = mapBuffer.getGraphics();
        }
        for (int col = 0; col < this.bufferStartCol; ++col) {
            tileMap.draw(mapGraphics, col * TileMap.tileWidth, bufferStartRow * TileMap.tileHeight, col + tileOffsetX + (bufferCols - this.bufferStartCol), bufferRows - 1 + this.tileOffsetY);
        }
        for (int col = this.bufferStartCol; col < bufferCols; ++col) {
            tileMap.draw(mapGraphics, col * TileMap.tileWidth, bufferStartRow * TileMap.tileHeight, col - this.bufferStartCol + tileOffsetX, bufferRows - 1 + this.tileOffsetY);
        }
        bufferStartRow++;
        if (bufferStartRow % bufferRows == 0) {
            bufferStartRow = 0;
        }
        mapGraphics = null;
    }

    /**
     * As drawBottomRow for columns: the leftmost buffer column takes the new rightmost map column.
     */
    void drawRightColumn(int col) {
        this.tileOffsetX = col;
        if (mapGraphics == null) {
            mapGraphics = mapBuffer.getGraphics();
        }
        for (int row = 0; row < this.bufferStartRow; ++row) {
            tileMap.draw(mapGraphics, bufferStartCol * TileMap.tileWidth, row * TileMap.tileHeight, bufferCols - 1 + this.tileOffsetX, row + tileOffsetY + (bufferRows - this.bufferStartRow));
        }
        for (int row = this.bufferStartRow; row < bufferRows; ++row) {
            tileMap.draw(mapGraphics, bufferStartCol * TileMap.tileWidth, row * TileMap.tileHeight, bufferCols - 1 + this.tileOffsetX, row - this.bufferStartRow + tileOffsetY);
        }
        bufferStartCol++;
        if (bufferStartCol % bufferCols == 0) {
            bufferStartCol = 0;
        }
        mapGraphics = null;
    }

    /**
     * As drawTopRow for columns: the column before bufferStartCol takes map column col.
     */
    void drawLeftColumn(int col) {
        this.tileOffsetX = col;
        bufferStartCol--;
        if (bufferStartCol < 0) {
            bufferStartCol = bufferCols - 1;
        }
        if (mapGraphics == null) {
            mapGraphics = mapBuffer.getGraphics();
        }
        for (int pass = 0; pass < 1; ++pass) {
            for (int row = 0; row < this.bufferStartRow; ++row) {
                tileMap.draw(mapGraphics, bufferStartCol * TileMap.tileWidth, row * TileMap.tileHeight, this.tileOffsetX, row + tileOffsetY + (bufferRows - this.bufferStartRow));
            }
        }
        for (int pass = 0; pass < 1; ++pass) {
            for (int row = this.bufferStartRow; row < bufferRows; ++row) {
                tileMap.draw(mapGraphics, bufferStartCol * TileMap.tileWidth, row * TileMap.tileHeight, this.tileOffsetX, row - this.bufferStartRow + tileOffsetY);
            }
        }
        mapGraphics = null;
    }

    static void loadMonsterDefs() {
        String text = app.readResourceText("/option/mapMonster.txt");
        int indexOf = text.indexOf("=", text.indexOf("@count", 0));
        monsterDefs = new MapMonsterDef[Integer.parseInt(text.substring(indexOf + 1, text.indexOf("\r\n", indexOf)))];
        for (int i = 0; i < monsterDefs.length; ++i) {
            int idAt = text.indexOf("=", text.indexOf("@id=", text.indexOf("@mapMonster", indexOf)));
            int id = Integer.parseInt(text.substring(idAt + 1, text.indexOf("|", idAt)));
            indexOf = text.indexOf("=", text.indexOf("|@src=", idAt));
            String src = text.substring(indexOf + 1, text.indexOf("\r\n", indexOf));
            MapMonsterDef entry = new MapMonsterDef();
            entry.id = id;
            entry.path = src;
            monsterDefs[i] = entry;
        }
    }

    /**
     * Entry with this id, or null; findMonsterIndex gives 0 instead.
     */
    static MapMonsterDef findMonsterDef(int id) {
        for (int i = 0; i < monsterDefs.length; ++i) {
            if (monsterDefs[i].id == id) {
                return monsterDefs[i];
            }
        }
        return null;
    }

    public void startGame() {
    }

    /**
     * Called when another screen replaces this one. Drops the map and its buffer, and forgets the
     * script, saved states and held directions, so the next init starts clean.
     */
    public void close() {
        releaseMap(true);
        clearActionQueue();
        currentAction = null;
        for (int i = 0; i < stateStack.length; ++i) {
            stateStack[i] = -1;
        }
        menuStack.removeAllElements();
    }

    public void pauseGame() {
    }

    /**
     * As moveHeroRight, with hero.speed as the step and no change of walk animation.
     */
    void stepHeroRight() {
        int blocked = probeMove(3, hero.speed, hero.x, hero.y, hero);
        if (blocked == 99) {
            return;
        }
        if (blocked != 0) {
            Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
            if (probeMove(3, hero.speed, hero.x, (hero.y + box.y) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollUp(hero.speed);
                hero.x += oldX - this.viewCenterX;
                hero.y -= oldY - this.viewCenterY;
                return;
            }
            if (probeMove(3, hero.speed, hero.x, (hero.y + box.y + box.height) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollDown(hero.speed);
                hero.x += oldX - this.viewCenterX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            return;
        }
        int oldX = this.viewCenterX;
        int oldY = this.viewCenterY;
        scrollRight(hero.speed);
        hero.x += this.viewCenterX - oldX;
        hero.y += this.viewCenterY - oldY;
    }

    /**
     * As moveHeroLeft, with hero.speed as the step and no change of walk animation.
     */
    void stepHeroLeft() {
        int blocked = probeMove(2, hero.speed, hero.x, hero.y, hero);
        if (blocked == 99) {
            return;
        }
        if (blocked != 0) {
            Rect box = getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
            if (probeMove(2, hero.speed, hero.x, (hero.y + box.y) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollUp(hero.speed);
                hero.x += oldX - this.viewCenterX;
                hero.y -= oldY - this.viewCenterY;
                return;
            }
            if (probeMove(2, hero.speed, hero.x, (hero.y + box.y + box.height) / TileMap.tileHeight * TileMap.tileHeight - box.y, hero) == 0) {
                int oldX = this.viewCenterX;
                int oldY = this.viewCenterY;
                scrollDown(hero.speed);
                hero.x += oldX - this.viewCenterX;
                hero.y += this.viewCenterY - oldY;
                return;
            }
            return;
        }
        int oldX = this.viewCenterX;
        int oldY = this.viewCenterY;
        scrollLeft(hero.speed);
        hero.x -= oldX - this.viewCenterX;
        hero.y += this.viewCenterY - oldY;
    }
}
