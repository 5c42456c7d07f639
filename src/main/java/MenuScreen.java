/*
 * Drives the front-end menus of a game as one state machine keyed on the static byte screenState:
 * the sound prompt, intro animations and title screen, the main menu, chapter and gate selection,
 * the equipment screens and the pay-by-text-message activation pages. The host is expected to call
 * update once per tick, paint once per frame and keyPressed and keyReleased on input; each of them
 * switches on screenState, and most key handlers work by assigning a new screenState. Progress
 * lives in static arrays (unlockFlags, levelUnlocked) and in static item vectors, so it is shared
 * with the rest of the game and survives a new MenuScreen. Art is loaded in init and dropped in
 * close, except the shared sheet mainImage, which stays loaded. gateIndex runs from 0 to 8, and it
 * is raised by 9 while a death-mode gate is being played, which init undoes when the menu comes
 * back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen implements GameCallback {
  /**
   * Single shared menu, created on first use by getInstance.
   */
  static MenuScreen instance = null;
  /**
   * Host screen, used for resource text, sizes, music, stopping and opening more games.
   */
  static GameScreen game = null;
  /**
   * Persists the message count and progress; handed a flag of true after payment and false when
   * reading back.
   */
  GameSaveStore saveStore;

  static Image mainImage;
  Image menuImage;
  Image menuHighlightImage;
  Image tabSelectedImage;
  Image tabImage;
  Image optionSelectedImage;
  Image optionImage;
  static Image volumeImage;
  /**
   * Selected cell of the item grid in state 31, and selected equipment slot (0 to 2) in states 34
   * and 36.
   */
  int equipColumn;
  int equipRow;
  /**
   * Items per grid row. Item list index = equipColumn + (equipRow + scrollRow) * 6.
   */
  int columnsPerRow = 6;
  /**
   * Number of whole rows the item grid is scrolled down by.
   */
  int scrollRow = 0;
  Image weaponFrameImage;
  Image armorFrameImage;
  Image accessoryFrameImage;
  Image cursorImage;
  /**
   * Highest column index of the item grid; set to 5 in init, giving six columns.
   */
  int maxColumn;
  /**
   * Highest visible grid row; set to 3 in init, giving four rows (24 cells).
   */
  int maxRow;
  /**
   * Index of the last, possibly partial, row of the item list; refreshed when the equipment screen
   * is opened.
   */
  int lastItemRow;
  /**
   * Shared scroll value: a pixel offset for the description marquee in states 31 and 34, and a
   * line offset for the text pages in states 46 to 52.
   */
  int scrollOffset = 0;
  /**
   * Description of the item under the cursor; built while painting the grid and scrolled by
   * update.
   */
  String descriptionText;
  /**
   * The three equipment slots; each holds at most one ItemRef once an equip or unequip has
   * finished.
   */
  static Vector weaponSlots = new Vector(1);
  static Vector armorSlots = new Vector(1);
  static Vector itemSlots = new Vector(1);
  /**
   * Entries in the main menu: 7, or 8 when GameScreen.hasUrl adds the more-games entry.
   */
  int menuItemCount;
  /**
   * How many main-menu rows fit on screen at once (4).
   */
  static int visibleMenuItems;
  FrameData cursorAnim;
  FrameData sparkAnim;
  int sparkFrame;
  Image coverImage;
  Image logoImage;
  Image pressKeyImage;
  FrameData coverAnim;
  int coverFrame;
  FrameData introAnim;
  int bossPhase = 0;
  int introFrame;
  FrameData flashAnim;
  int flashFrame;
  int cursorFrame;
  int cursorAction;
  /**
   * Current screen of the state machine. The switch statements below use the plain numbers, not
   * the named constants.
   */
  static byte screenState;
  /**
   * Unlock flags for 18 gates: entries 0 to 8 are the normal gates and 9 to 17 the death-mode
   * gates; 1 means open.
   */
  static int[] unlockFlags = new int[18];
  /**
   * Gate names and descriptions, read from the info resource by loadInfo.
   */
  static GateInfo[] gates = null;
  /**
   * Gate being browsed, from 0 to 8; raised by gateCount while a death-mode gate is started.
   */
  static int gateIndex;
  /**
   * Offset between a normal gate's unlock flag and its death-mode flag.
   */
  static int gateCount = 9;
  ItemTable itemTable = new ItemTable();
  /**
   * Wrapped lines for whichever text page is showing (gate description, help, about or payment
   * text).
   */
  static Vector textLines = new Vector();
  /**
   * Per-gate rating shown in the gallery: 0 means not opened, 1 to 3 pick a strip of the rating
   * image.
   */
  static int[] levelUnlocked = new int[9];
  Image ratingImage = null;
  byte selectionFlag;
  int rageBonus = 0;
  int hpBonus = 0;
  int defenseBonus = 0;
  int attackBonus = 0;
  /**
   * Named state codes. Only stateCharge and stateLock are referred to by name below; everything
   * else compares screenState with literal numbers.
   */
  public static final byte stateNewGame = 0;
  public static final byte stateLoadGame = 1;
  public static final byte stateSelect = 2;
  public static final byte stateGate = 3;
  public static final byte stateInfo = 4;
  public static final byte stateBoss = 5;
  public static final byte stateDeath = 6;
  public static final byte stateRecord = 7;
  public static final byte stateFade = 6;
  public static final byte stateFadeIn = 7;
  public static final byte stateEquip = 8;
  public static final byte stateItem = 9;
  public static final byte stateSlot = 10;
  public static final byte stateSub = 11;
  public static final byte stateConfirm = 12;
  public static final byte stateReturn = 13;
  public static final byte stateRestart = 14;
  public static final byte stateTitle = 20;
  public static final byte stateChapter = 21;
  public static final byte stateMenu = 22;
  public static final byte stateMusic = 23;
  public static final byte stateQuit = 24;
  public static final byte stateOption = 25;
  public static final byte stateSound = 26;
  public static final byte stateLevel = 27;
  public static final byte stateShop = 28;
  public static final byte stateCancel = 29;
  public static final byte stateNext = 30;
  public static final byte stateLock = 31;
  public static final byte stateRoom = 32;
  public static final byte stateMap = 33;
  public static final byte stateTalk = 34;
  public static final byte stateWait = 35;
  public static final byte stateClear = 36;
  public static final byte stateSave = 37;
  public static final byte stateLoad = 38;
  public static final byte stateMessage = 39;
  public static final byte stateHelp = 40;
  public static final byte stateAbout = 41;
  public static final byte stateBack = 42;
  public static final byte stateEnd = 43;
  public static final byte stateIntro = 44;
  public static final byte stateOutro = 45;
  public static final byte stateHold = 46;
  public static final byte stateCredit = 47;
  public static final byte stateGuide = 48;
  public static final byte stateInput = 50;
  public static final byte stateDefault = 51;
  public static final byte stateFlash = 52;
  public static final byte stateShake = 53;
  public static final byte stateTint = 54;
  public static final byte stateCharge = 55;
  public static final byte stateSkip = 56;
  public static final byte stateReset = 57;
  public static final byte stateBonus = 58;
  public static final byte stateGameOver = 59;

  /**
   * Number of payment messages sent successfully so far; compared with fee / price to decide
   * whether payment is complete.
   */
  static int smsSentCount = 0;
  boolean activationSent = false;
  boolean deathMode = false;
  FrameData bossAnim = null;
  FrameData bossEffectAnim = null;
  int bossFrame = 0;
  boolean smsSent = false;
  /**
   * When true, init returns straight to the gate list the player left instead of running the
   * start-up sequence.
   */
  static boolean reloadFlag = false;
  /**
   * Countdown timers: each drops by one per update and, on reaching zero, moves its animation one
   * frame on and reloads. With frameDelay at 3, a frame lasts three updates.
   */
  int cursorTimer = 3;
  /**
   * Updates per animation frame, shared by all timers except introTimer, which reloads with 2.
   */
  static int frameDelay = 3;
  int bossTimer = 3;
  int coverTimer = 3;
  /**
   * Updates spent in the cover animation before the logo is shown.
   */
  int coverTicks = 0;
  int sparkTimer = 1;
  int flashTimer = 3;
  int introTimer = 2;
  /**
   * Paint count for the logo shake. It is never reset, so the shake only plays on the first pass.
   */
  int logoTicks = 0;
  int blinkTicks = 0;
  int galleryIndex = 0;
  /**
   * Paint counts for the timed messages, which close after 15 paints.
   */
  int levelErrorTicks = 0;
  int lockedTicks = 0;
  /**
   * Row highlighted in the two-line equip and unequip dialogs: 0 is the action and 1 is return.
   */
  int dialogSelection = 0;
  Image gateImage = null;
  /**
   * Vertical pixel shift of the gate description; changes by 2 per update while a direction key is
   * held.
   */
  int descriptionScroll;
  /**
   * Main-menu window: menuScroll is the first visible entry and menuCursor the row within the
   * window, so the selected entry is menuScroll + menuCursor.
   */
  int menuScroll = 0;
  int menuCursor = 0;
  boolean musicOn;
  boolean scrolledDown = false;
  /**
   * Kind and index of the item being pushed out of a slot when another item is equipped over it.
   */
  int swappedKind;
  int swappedIndex;
  /**
   * Kind and index of the equipped weapon, armor and accessory; restoreEquipment rebuilds the
   * slots from these.
   */
  static int[] weaponItem = new int[2];
  static int[] armorItem = new int[2];
  static int[] accessoryItem = new int[2];
  /**
   * Saved inventory as pairs of kind and index, with savedItemCount rows used by restoreItems.
   */
  static int[][] savedItems;
  static int savedWeaponCount = 0;
  static int savedArmorCount = 0;
  static int savedAccessoryCount = 0;
  static int savedItemCount = 0;
  /**
   * True while the key that lowers or raises the volume, or scrolls the description, is held;
   * keyReleased clears both.
   */
  boolean decreaseHeld;
  boolean increaseHeld;
  int volume;

  /**
   * Lazily creates the shared menu. A later call ignores its argument and returns the existing
   * instance.
   */
  public static MenuScreen getInstance(GameScreen screen) {
    if (instance == null) instance = new MenuScreen(screen);
    return instance;
  }

  /**
   * Stores the host in the static game field, so a second constructor call would replace the host
   * for every instance.
   */
  public MenuScreen(GameScreen screen) {
    game = screen;
    saveStore = new GameSaveStore();
  }

  /**
   * Loads the menu art and picks the first state. A fresh start goes to the sound prompt (25); a
   * return from play goes back to the gate list that was left.
   */
  public void init() {
    bossPhase = 0;
    // Clears the in-game initialized flag so the play screen sets itself up again the next time it
    // is entered.
    GameScreen2.initialized = false;
    // The shared sheet is loaded only once; close leaves it loaded, so a later init reuses it.
    if (mainImage == null) mainImage = SmsSender.loadImage("/others/ss.png");
    this.menuImage = SmsSender.loadImage("/others/ZT1.png");
    this.menuHighlightImage = SmsSender.loadImage("/others/ZT2.png");
    this.cursorAnim = new FrameData("/others/ss2.ani");
    this.tabSelectedImage = SmsSender.loadImage("/others/ZTb2.png");
    this.tabImage = SmsSender.loadImage("/others/ZTb1.png");

    volumeImage = SmsSender.loadImage("/others/yl.png");
    this.optionSelectedImage = SmsSender.loadImage("/others/ZTD2.png");
    this.optionImage = SmsSender.loadImage("/others/ZTD1.png");
    this.sparkAnim = new FrameData("/others/FM4.ani");
    this.coverImage = SmsSender.loadImage("/others/FM.png");
    this.coverAnim = new FrameData("/others/FM3.ani");
    this.logoImage = SmsSender.loadImage("/others/FM2.png");
    this.pressKeyImage = SmsSender.loadImage("/others/FM5.png");
    this.introAnim = new FrameData("/others/FM6.ani");
    this.flashAnim = new FrameData("/others/daguang.ani");
    this.weaponFrameImage = SmsSender.loadImage("/others/k1.png");
    this.armorFrameImage = SmsSender.loadImage("/others/k2.png");
    this.accessoryFrameImage = SmsSender.loadImage("/others/k3.png");
    this.cursorImage = SmsSender.loadImage("/others/lankuan.png");
    // A fresh start resets the menu layout and reads the gate texts and item table, whereas a
    // return only restores the gate view.
    if (!reloadFlag) {
      // Unlocks are seeded only when the intro phase is 0: gate 0, death-mode gate 0 (flag 9) and
      // the death-mode flag of the current gate are opened.
      if (GameScreen2.introPhase == 0) {
        for (int i = 0; i < levelUnlocked.length; i++) {
          levelUnlocked[i] = 0;
        }
        unlockFlags[0] = 1;
        unlockFlags[9] = 1;
        unlockFlags[gateCount + gateIndex] = 1;
      }
      // State 25 is the music question that begins the start-up sequence.
      screenState = 25;

      maxColumn = 5;
      maxRow = 3;
      scrollRow = 0;
      // The eighth menu entry (index 7) calls game.openMoreGames, so it is offered only when a URL
      // is set.
      if (GameScreen.hasUrl) {
        menuItemCount = 8;
      } else {
        menuItemCount = 7;
      }
      visibleMenuItems = 4;
      selectionFlag = 0;
      // loadInfo must run before any gate text is wrapped, because the gate descriptions come from
      // gates.
      loadInfo();
      this.itemTable.loadItems();
    } else {
      // gateIndex still carries the +9 death-mode offset when a death-mode gate was played. For
      // example, 12 sends the menu to the death-mode list (28) with gateIndex 3.
      if (gateIndex < 9) {
        screenState = 21;
      } else {
        screenState = 28;
        gateIndex -= 9;
      }
      updateIcon();
      // The width of 170 matches the clip width paintGate uses for the description.
      textLines = SmsSender.wrapText(gates[gateIndex].description, 170, GameScreen.font);
      // Cleared so the next init performs a full start.
      reloadFlag = false;
    }
  }

  /**
   * Wipes all progress for a new game: unlocks, ratings, inventory, equipment, upgrades,
   * experience and level. It then reopens the same three starting gates as init.
   */
  void resetProgress() {
    for (int i = 0; i < levelUnlocked.length; i++) {
      levelUnlocked[i] = 0;
    }
    for (int i = 0; i < unlockFlags.length; i++) {
      unlockFlags[i] = 0;
    }
    unlockFlags[0] = 1;
    unlockFlags[9] = 1;
    unlockFlags[gateCount + gateIndex] = 1;
    ItemTable.itemList.removeAllElements();
    weaponSlots.removeAllElements();
    armorSlots.removeAllElements();
    itemSlots.removeAllElements();
    // Bonuses stored in the play screen must be cleared as well, since equipping writes them there
    // directly.
    GameScreen2.attackUpgrade = GameScreen2.hpUpgrade = GameScreen2.rageUpgrade = GameScreen2.defenseUpgrade = 0;
    GameScreen2.characterIndex = 0;
    Hero.exp = 0;
    Hero.level = 1;
  }

  /**
   * Per-tick logic. It advances the cursor animation, then runs the work of the current state,
   * then steps the payment-page animation.
   */
  public void update() {
    // When the cursor animation reaches the last frame of its action, it drops back to action 0.
    // Keys set action 1 or 2 with frame 0, so a move plays once and then idles.
    cursorTimer--;
    if (cursorTimer == 0) {
      cursorFrame++;
      cursorTimer = frameDelay;
      if (cursorFrame == cursorAnim.frameCount(cursorAction)) {
        cursorFrame = 0;
        cursorAction = 0;
      }
    }
    switch (screenState) {
      // Gate list: a held key scrolls the description by 2 pixels per update; up raises
      // descriptionScroll, which moves the text down.
      case 21:
        if (decreaseHeld) descriptionScroll -= 2;
        if (increaseHeld) descriptionScroll += 2;
        break;
      // Volume screen: changes by 1 per update while a key is held, kept within 0 to 100.
      case 23:
        if (decreaseHeld) {
          volume--;
          if (volume < 0) volume = 0;
        }
        if (increaseHeld) {
          volume++;
          if (volume > 100) volume = 100;
        }
        break;
      // Title screen: the sparks keep running, and every fifth update updateFrequency switches to
      // state 58, which paints and returns to 26.
      case 26:
        updateSparks();
        updateFrequency();
        break;
      // Equipment screens: when every list is empty no description is shown, so the marquee is not
      // advanced.
      case 31:
      case 34:
        if (ItemTable.itemList.size() == 0 && weaponSlots.size() == 0 && armorSlots.size() == 0 && itemSlots.size() == 0)
          return;
        if (descriptionText != null) {
          // Moves the description one pixel left per update. It restarts at a width-based limit:
          // for text 300 wide on a 240-wide screen it wraps once the offset reaches 300 + 120 - 54
          // = 366.
          scrollOffset++;
          if (scrollOffset >= GameScreen.font.stringWidth(descriptionText) + GameScreen.screenWidth / 2 - 54)
            scrollOffset = 0;
        }
        break;
      // State 47 shows the sending notice for a frame and then sends here; startSms moves the
      // state on, so only one send is made per entry.
      case 47:
        startSms();
        break;
      // Start-up chain: 53 plays the intro, then 54 blinks, 55 flashes, 57 shows the cover, then
      // 58 and 26 show the title.
      case 53:
        updateIntro();
        break;
      case 55:
        updateSparks();
        updateFlash();
        break;
      case 57:
        updateSparks();
        updateFrequency();
        break;
      default:
        break;
    }
    // Runs on every tick but acts only in the payment states 46 to 52.
    updateBoss();
  }

  /**
   * Cycles the figures on the payment pages through three animation files. Phase 0 plays action 13
   * of the LinC set together with the cz effect; phase 1 plays action 6 of bossrzs; phase 2 plays
   * action 6 of bosshsn; then it goes back to phase 0. Each phase releases the previous file
   * before loading the next, so only one figure set is held at a time. bossAnim, and in phase 0
   * bossEffectAnim too, must be loaded before entering these states; handleCancelKey does this.
   */
  void updateBoss() {
    switch (screenState) {
      case 46:
      case 47:
      case 48:
      case 50:
      case 51:
      case 52:
        if (bossPhase == 0) {
          bossTimer--;
          if (bossTimer == 0) {
            bossFrame++;
            bossTimer = frameDelay;
            if (bossFrame == bossAnim.frameCount(13)) {
              bossFrame = 0;
              bossPhase++;
              // The effect animation exists only in phase 0, so it is released here and reloaded
              // when phase 2 wraps round.
              bossAnim.release();
              this.bossAnim = null;
              bossEffectAnim.release();
              bossEffectAnim = null;
              this.bossAnim = new FrameData("/monster/bossrzs.ani");
            }
          }
          break;
        }
        if (bossPhase == 1) {
          bossTimer--;
          if (bossTimer == 0) {
            bossFrame++;
            bossTimer = frameDelay;
            if (bossFrame == bossAnim.frameCount(6)) {
              bossFrame = 0;
              bossPhase++;
              bossAnim.release();
              this.bossAnim = null;
              this.bossAnim = new FrameData("/monster/bosshsn.ani");
            }
          }
          break;
        }
        if (bossPhase == 2) {
          bossTimer--;
          if (bossTimer == 0) {
            bossFrame++;
            bossTimer = frameDelay;
            if (bossFrame == bossAnim.frameCount(6)) {
              bossFrame = 0;
              bossPhase = 0;
              bossAnim.release();
              this.bossAnim = null;
              this.bossAnim = new FrameData("/mans/LinC.ani");
              this.bossEffectAnim = new FrameData("/mans/cz.ani");
            }
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Advances the looping cover animation and counts updates. After 5 updates it switches to state
   * 58 so that the logo is painted.
   */
  void updateFrequency() {
    coverTimer--;
    if (coverTimer == 0) {
      coverFrame++;
      coverTimer = frameDelay;
      if (coverFrame == coverAnim.frameCount(0)) {
        coverFrame = 0;
      }
    }
    coverTicks++;
    if (coverTicks == 5) {
      screenState = 58;
      coverTicks = 0;
    }
  }

  /**
   * Loops the spark animation on the frameDelay timer.
   */
  void updateSparks() {
    this.sparkTimer--;
    if (sparkTimer == 0) {
      sparkFrame++;
      sparkTimer = frameDelay;
      if (sparkFrame == sparkAnim.frameCount(0)) {
        sparkFrame = 0;
      }
    }
  }

  /**
   * Plays the flash animation once. It holds on the last frame and moves on to state 57 (cover and
   * logo).
   */
  void updateFlash() {
    flashTimer--;
    if (flashTimer == 0) {
      flashFrame++;
      flashTimer = frameDelay;
      if (flashFrame == flashAnim.frameCount(0)) {
        // Holding the last frame keeps paint from drawing past the end on the frame when the state
        // changes.
        flashFrame = flashAnim.frameCount(0) - 1;
        screenState = 57;
      }
    }
  }

  /**
   * Sends one activation message. On success it marks the game activated, shows the success page
   * (52) and saves. On failure it shows the retry page (48).
   */
  void checkActivation() {
    activationSent = SmsSender.sendMessage();
    if (activationSent) {
      SmsSender.activated = 1;
      screenState = 52;
      textLines =
          SmsSender.wrapText(
              GameScreen.errorText,
              GameScreen.screenWidth - 22,
              GameScreen.font);
      // Both save calls receive true; this is the same pair startSms uses after a successful send.
      saveStore.syncState(true);
      saveStore.saveProgress(true);
    } else {
      screenState = 48;
      textLines = SmsSender.wrapText(
          GameScreen.retryLabel,
          GameScreen.screenWidth - 22,
          GameScreen.font);
    }
  }

  /**
   * Sends one payment message and decides the next page. Success adds one to smsSentCount: once
   * the count equals fee / price the game is saved and the success page (52) opens; otherwise the
   * prompt for the next message (46) is shown and progress is saved. Failure shows the failure
   * page (48), which only leads back to menu 29.
   */
  void startSms() {
    smsSent = SmsSender.sendMessage();

    if (smsSent) {
      smsSentCount++;
      // Messages needed = fee / price by integer division. For example, a fee of 4 with a price of
      // 2 needs 2 messages. paymentNote1 must hold a decimal integer or parseInt throws.
      if (smsSentCount == Integer.parseInt(GameScreen.paymentNote1) / SmsChannel.smsPrice) {
        textLines =
            SmsSender.wrapText(
                "激活成功，自动保存成功,请按左软键进入游戏",
                GameScreen.screenWidth - 22,
                GameScreen.font);
        saveStore.syncState(true);
        saveStore.saveProgress(true);

        screenState = 52;
        return;
      }
      // More messages are still needed, so the prompt is rebuilt with the next message number
      // (smsSentCount + 1).
      screenState = 46;
      String note =
          ""
              + GameScreen.promptText
              + "资费"
              + GameScreen.paymentNote1 + "元,需发送"
              + (Integer.parseInt(GameScreen.paymentNote1) / SmsChannel.smsPrice)
              + "条扣费短信." + "请点击确认第"
              + (smsSentCount + 1)
              + ""
              + "条.&" + SmsChannel.smsPort;
      textLines =
          SmsSender.wrapText(
              note,
              GameScreen.screenWidth - 22, GameScreen.font);
      // Saving after each successful message keeps the count, so a payment interrupted partway
      // resumes from the next message.
      saveStore.syncState(true);
      saveStore.saveProgress(true);
    } else {
      String note = "发送信息失败,请按右软键返回菜单.";
      screenState = 48;
      textLines =
          SmsSender.wrapText(
              note,
              GameScreen.screenWidth - 22,
              GameScreen.font);
    }
  }

  /**
   * Plays the intro animation once, advancing every second update. It holds the last frame and
   * then switches to the black and white blink (54).
   */
  void updateIntro() {
    this.introTimer--;
    if (introTimer == 0) {
      introFrame++;
      introTimer = 2;
      if (introFrame == introAnim.frameCount(0)) {
        introFrame = introAnim.frameCount(0) - 1;
        screenState = 54;
      }
    }
  }

  /**
   * Draws the framed background and then the layers of the current state. The order matters:
   * panels are drawn first and the cursor, text or dialog on top.
   */
  public void paint(Graphics g) {
    paintBackground(g);
    switch (screenState) {
      // State -1 is the main menu: corner frames, the entry strips, the cursor and then the
      // highlight of the selected entry.
      case -1:
        paintCaseFrames(g);
        paintLeftPanel(g);
        paintCursor(g);
        paintSlotRow(g);
        break;
      case 20:
        paintTwoFrames(g);
        paintCursor(g);
        paintTab(g);
        break;
      case 21:
        paintPanel(g);
        paintGate(g);
        break;
      case 22:
        paintCursor(g);
        paintIcon(g);
        break;
      case 23:
        paintCursor(g);
        paintProgress(g);
        break;
      case 24:
      case 27:
        paintCursor(g);
        paintText(g);
        break;
      case 25:
        paintSoundPrompt(g);
        break;
      case 26:
        paintCounter(g);
        paintFrame(g);
        paintDone(g);
        paintBadge(g);
        break;
      case 28:
        paintPanel(g);
        paintCursor(g);
        break;
      case 29:
        paintThreeFrames(g);
        paintCursor(g);
        paintOption(g);
        break;
      case 31:
      case 34:
        paintCursor(g);
        paintSlots(g);
        break;
      case 32:
        paintCursor(g);
        break;
      case 35:
        paintCursor(g);
        // States 35 and 36 draw the grid first and then the equip or unequip dialog over it.
        paintSlots(g);
        paintEquipDialog(g);
        break;
      case 36:
        paintCursor(g);
        paintSlots(g);
        paintEquipDialog(g);
        break;
      case 37:
        paintPanel(g);
        paintCursor(g);
        paintNotOpen(g);
        break;
      case 38:
        paintPanel(g);
        paintGate(g);
        paintNotOpen(g);
        break;
      case 44:
        paintNoRecord(g);
        break;
      case 45:
        paintCursor(g);
        paintSlots(g);
        paintLevelError(g);
        break;
      case 46:
      case 47:
      case 48:
      case 50:
      case 51:
      case 52:
        paintTextLines(g);
        paintBoss(g);
        paintTitleBar(g);
        paintHint(g);
        break;
      // The intro draws on a plain black screen, because paintBackground skips every state above
      // 52.
      case 53:
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        introAnim.draw(g, 133, 115, 0, introFrame, false);
        break;
      case 54:
        paintFlash(g);
        break;
      case 55:
        paintCounter(g);
        flashAnim.draw(g, GameScreen.screenWidth / 2, 239, 0, flashFrame, false);
        break;
      case 57:
        paintCounter(g);
        paintFrame(g);
        break;
      case 58:
        paintCounter(g);
        paintFrame(g);
        paintDone(g);
        break;
      default:
        break;
    }
  }

  /**
   * Phase 0 draws action 13 together with the effect layer; the other phases draw action 6 of the
   * file loaded for them. Both layers are centered at y 100.
   */
  void paintBoss(Graphics g) {
    if (bossAnim != null) {
      if (bossPhase == 0) {
        bossAnim.draw(g, GameScreen.screenWidth / 2, 100, 13, bossFrame, false);
      } else {
        bossAnim.draw(g, GameScreen.screenWidth / 2, 100, 6, bossFrame, false);
      }
    }
    if (bossPhase == 0 && bossEffectAnim != null) {
      bossEffectAnim.draw(g, GameScreen.screenWidth / 2, 100, 13, bossFrame, false);
    }
  }

  /**
   * Shows the press-key image during one third of the time: frames where (frameCounter / 3) % 3 is
   * 0.
   */
  void paintBadge(Graphics g) {
    if ((GameScreen.frameCounter / 3) % 3 == 0)
      g.drawImage(
          pressKeyImage,
          (GameScreen.screenWidth - pressKeyImage.getWidth()) / 2,
          GameScreen.screenHeight - 20,
          0);
  }

  /**
   * Draws the title logo. For its first 9 paints it jitters by frameCounter % 3 pixels in both
   * axes; then it stays still and the state returns to 26.
   */
  void paintDone(Graphics g) {
    logoTicks++;
    if (logoTicks < 10) {
      g.drawImage(logoImage, 162 + GameScreen.frameCounter % 3, 271 + GameScreen.frameCounter % 3, 0);
    } else {
      g.drawImage(logoImage, 162, 271, 0);
      screenState = 26;
    }
  }

  void paintFrame(Graphics g) {
    coverAnim.draw(
        g, GameScreen.screenWidth / 2, GameScreen.screenHeight - 20 - 45, 0, coverFrame, false);
  }

  /**
   * Cover image centered on screen, with six copies of the spark animation at fixed positions
   * sharing one frame.
   */
  void paintCounter(Graphics g) {
    g.drawImage(
        coverImage,
        (GameScreen.screenWidth - coverImage.getWidth()) / 2,
        (GameScreen.screenHeight - coverImage.getHeight()) / 2,
        0);
    sparkAnim.draw(g, 14, 80, 0, sparkFrame, false);
    sparkAnim.draw(g, 33, 47, 0, sparkFrame, false);
    sparkAnim.draw(g, 71, 34, 0, sparkFrame, false);
    sparkAnim.draw(g, 209, 64, 0, sparkFrame, false);
    sparkAnim.draw(g, 217, 26, 0, sparkFrame, false);
    sparkAnim.draw(g, 40, 27, 0, sparkFrame, false);
  }

  /**
   * Switches between a black and a white screen every 2 frames. After 11 paints it moves to the
   * flash animation (stateCharge, 55).
   */
  void paintFlash(Graphics g) {
    if ((GameScreen.frameCounter / 2) % 2 == 0) {
      g.setColor(0, 0, 0);
    } else {
      g.setColor(255, 255, 255);
    }
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    blinkTicks++;
    if (blinkTicks > 10) {
      screenState = stateCharge;
      blinkTicks = 0;
    }
  }

  /**
   * Bottom soft-key bar: a black strip with the action label on the left in red and the return
   * label on the right in white.
   */
  void paintTitleBar(Graphics g) {
    String sb = "点播";
    String cancel = "返回";
    g.setColor(0, 0, 0);
    g.fillRect(0, GameScreen.screenHeight - GameScreen.fontHeight, GameScreen.screenWidth, GameScreen.fontHeight);
    // The left soft key reads "enter game" once activation is done (state 52); otherwise it reads
    // "order".
    // It is left out on the failure pages (menu 48, game 26), which only offer return.
    if (screenState == 52 || GameScreen2.screenState == 25) sb = "进入游戏";
    // Both checks on GameScreen2.screenState let the play screen reuse this bar with its own
    // labels.
    if (GameScreen2.screenState == 10) sb = "确定";
    if (GameScreen2.screenState != 26
        && screenState != 48) {
      g.setColor(255, 0, 0);
      g.drawString(
          sb,
          0, GameScreen.screenHeight - GameScreen.fontHeight, 0);
    }
    g.setColor(255, 255, 255);
    g.drawString(
        cancel,
        GameScreen.screenWidth - GameScreen.font.stringWidth(cancel),
        GameScreen.screenHeight - GameScreen.fontHeight,
        0);
  }

  /**
   * Scroll hint for the text pages: a bobbing up arrow under the header while the text is shifted
   * down (scrollOffset below 0), otherwise a down arrow above the soft-key bar.
   */
  void paintHint(Graphics g) {
    if (scrollOffset < 0) {
      SmsSender.drawRegion(
          g,
          mainImage,
          16,
          111,
          12,
          7,
          0,
          (GameScreen.screenWidth - 12) / 2,
          103 + (GameScreen.frameCounter / 3) % 3,
          0);
    }
    if (scrollOffset >= 0) {
      SmsSender.drawRegion(
          g,
          mainImage,
          29,
          111,
          12,
          7,
          0,
          (GameScreen.screenWidth - 12) / 2,
          GameScreen.screenHeight - GameScreen.fontHeight - (GameScreen.frameCounter / 3) % 3,
          0);
    }
  }

  /**
   * Draws textLines from y 110 inside a clip that ends above the soft-key bar. Lines are
   * fontHeight apart, but each step of scrollOffset moves the block by fontHeight + 3.
   */
  void paintTextLines(Graphics g) {
    g.setColor(255, 255, 255);
    g.setClip(13, 110, GameScreen.screenWidth - 20, GameScreen.screenHeight - 110 - GameScreen.fontHeight);
    for (int i = 0; i < textLines.size(); i++) {
      g.drawString(
          textLines.elementAt(i).toString(),
          13,
          110 + i * GameScreen.fontHeight + 3 + scrollOffset * (GameScreen.fontHeight + 3),
          0);
    }
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  /**
   * Gallery page: title of the chapter at galleryIndex, its picture, two bobbing side arrows, and
   * either a not-opened label or the rating strip for levelUnlocked[galleryIndex].
   */
  void paintIcon(Graphics g) {
    String st2 = "";
    switch (galleryIndex) {
      case 0:
        st2 = "初识鲁智深";
        break;
      case 1:
        st2 = "怒打高衙内";
        break;
      case 2:
        st2 = "误入白虎堂";
        break;
      case 3:
        st2 = "大战野猪林";
        break;
      case 4:
        st2 = "风雪山神庙";
        break;
      case 5:
        st2 = "火并王伦";
        break;
      case 6:
        st2 = "三打祝家庄";
        break;
      case 7:
        st2 = "保卫梁山伯";
        break;
      case 8:
        st2 = "追杀高俅";
        break;
      default:
        break;
    }
    // gateImage must already be loaded; handleMenuKey and handleIconKey load it before this state
    // is painted.
    g.setColor(255, 255, 255);
    g.drawString(
        st2,
        (GameScreen.screenWidth - GameScreen.font.stringWidth(st2)) / 2,
        90,
        0);
    g.drawImage(
        gateImage, (GameScreen.screenWidth - gateImage.getWidth()) / 2, 100 + GameScreen.fontHeight, 0);

    SmsSender.drawRegion(
        g,
        mainImage,
        0,
        106,
        7,
        12,
        0,
        (GameScreen.screenWidth - gateImage.getWidth()) / 2
            - 15
            + (GameScreen.frameCounter / 3) % 3,
        100 + GameScreen.fontHeight
            + (gateImage.getHeight() - 12) / 2,
        0);
    SmsSender.drawRegion(
        g,
        mainImage,
        8,
        106,
        7,
        12,
        0,
        (GameScreen.screenWidth + gateImage.getWidth()) / 2 + 8 - (GameScreen.frameCounter / 3) % 3,
        100 + GameScreen.fontHeight
            + (gateImage.getHeight() - 12) / 2,
        0);

    String str = "未开启";
    if (levelUnlocked[galleryIndex] == 0) {
      g.drawString(
          str,
          (GameScreen.screenWidth - GameScreen.font.stringWidth(str)) / 2,
          100 + GameScreen.fontHeight + gateImage.getHeight()
              + 35,
          0);
    } else {
      // Rating strips are 24 pixels tall: rating 1 uses rows 0 to 23, 2 uses 24 to 47 and 3 uses
      // 48 to 71. Any other value draws nothing.
      if (ratingImage == null) ratingImage = SmsSender.loadImage("/others/zz1.png");

      for (int i = 0; i < levelUnlocked.length; i++) {
        switch (levelUnlocked[galleryIndex]) {
          case 1:
            SmsSender.drawRegion(
                g, ratingImage, 0, 0, 96, 24, 0, (GameScreen.screenWidth - 96) / 2, 100
                    + GameScreen.fontHeight + gateImage.getHeight()
                    + 35
                    - 12, 0);
            break;
          case 2:
            SmsSender.drawRegion(
                g,
                ratingImage,
                0,
                24,
                96,
                24,
                0,
                (GameScreen.screenWidth - 96) / 2,
                100 + GameScreen.fontHeight
                    + gateImage.getHeight()
                    + 35
                    - 12,
                0);
            break;
          case 3:
            SmsSender.drawRegion(
                g,
                ratingImage,
                0,
                48,
                96,
                24,
                0,
                (GameScreen.screenWidth - 96) / 2,
                100 + GameScreen.fontHeight
                    + gateImage.getHeight()
                    + 35
                    - 12,
                0);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Centered "level too low" box, sized as the text width + 16 by one line + 10. After 15 paints
   * it returns to the item grid (stateLock, 31).
   */
  void paintLevelError(Graphics painter) {
    String[] value = {"等级不足"};
    int totalWidth = GameScreen.font.stringWidth(value[0]) + 16, totalHeight = value.length * GameScreen.fontHeight + 10, x, y;
    x = (GameScreen.screenWidth - totalWidth) / 2;
    y = (GameScreen.screenHeight - totalHeight) / 2;

    SmsSender.drawMenu(painter, value, x, y, totalWidth, totalHeight, 0, false);
    levelErrorTicks++;
    if (levelErrorTicks >= 15) {
      levelErrorTicks = 0;
      screenState = stateLock;
    }
  }

  void paintNoRecord(Graphics g) {
    g.setColor(255, 255, 255);
    String str = "无存档";
    g.drawString(
        str,
        (GameScreen.screenWidth - GameScreen.font.stringWidth(str)) / 2,
        (GameScreen.screenHeight - GameScreen.fontHeight) / 2,
        0);
  }

  /**
   * Centered "gate not open" box. After 15 paints it returns to the list it came from: 37 goes to
   * 28 and 38 goes to 21.
   */
  void paintNotOpen(Graphics g) {
    dialogSelection = 0;
    // The box text passes through GameScreen2.dialogLines, which is emptied to null again after
    // drawing.
    GameScreen2.dialogLines = new String[1];
    GameScreen2.dialogLines[0] = "尚未开通此关卡";

    lockedTicks++;
    if (lockedTicks == 15) {
      if (screenState == 37) {
        screenState = 28;
      } else if (screenState == 38) {
        screenState = 21;
      }
      lockedTicks = 0;
    }
    int totalWidth = GameScreen.font.stringWidth(GameScreen2.dialogLines[0]) + 16;
    int totalHeight = GameScreen2.dialogLines.length * GameScreen.fontHeight + 10;
    int x = (GameScreen.screenWidth - totalWidth) / 2;
    int y = (GameScreen.screenHeight - totalHeight) / 2;
    SmsSender.drawMenu(g, GameScreen2.dialogLines, x, y, totalWidth, totalHeight, dialogSelection, false);
    GameScreen2.dialogLines = null;
  }

  /**
   * Two-line dialog over the grid: the first line is equip (35) or unequip (36) and the second is
   * return. dialogSelection picks the highlighted line and the width follows the first line.
   */
  void paintEquipDialog(Graphics painter) {
    GameScreen2.dialogLines = new String[2];
    switch (screenState) {
      case 35:
        GameScreen2.dialogLines[0] = "装备道具";
        break;
      case 36:
        GameScreen2.dialogLines[0] = "卸下道具";
        break;
      default:
        break;
    }
    GameScreen2.dialogLines[1] = "返回";
    int totalWidth = GameScreen.font.stringWidth(GameScreen2.dialogLines[0]) + 16, totalHeight = GameScreen2.dialogLines.length * GameScreen.fontHeight + 10, x, y;
    x = (GameScreen.screenWidth - totalWidth) / 2;
    y = (GameScreen.screenHeight - totalHeight) / 2;

    SmsSender.drawMenu(painter, GameScreen2.dialogLines, x, y, totalWidth, totalHeight, dialogSelection, true);
    GameScreen2.dialogLines = null;
  }

  void paintLines(Graphics g) {
    g.setColor(0, 0, 250);
    g.drawLine(0, 79, 240, 79);
    g.drawLine(0, 150, 240, 150);
  }

  /**
   * Equipment screen: three slot frames above a 4 by 6 item grid, a one-line description marquee
   * at the bottom and the cursor for states 31, 34 or 36. It also sets descriptionText for the
   * item under the cursor, which update then scrolls.
   */
  void paintSlots(Graphics g) {
    g.setColor(255, 243, 166);
    int y = GameScreen.screenHeight - 5 - GameScreen.fontHeight;
    g.drawLine(12, y, GameScreen.screenWidth - 12, y);
    // The grid top is placed 124 pixels above the bottom rule (15 + 81 + 28), which leaves room
    // for the slot frames above it.
    int h = y - 15 - 81 - 28;
    int cellWidth = 25;
    int cellHeight = 25;
    int gapX = 6;
    int gapY = 3;
    int rows = 4;
    int cols = 6;
    // The expression equals 180 pixels (25 * 6 + 6 * 5), the grid width, so on a 240-wide screen x
    // is 30. Cells are 31 apart horizontally and 28 vertically.
    int x = (GameScreen.screenWidth - (cellWidth * gapX + gapX * 5)) / 2;
    for (int i = 0; i < 4; i++) {
      SmsSender.drawRegion(g, mainImage, 31, 119, 9, 27, 0, x - 3 - 9, h + 7 + i * 27, 0);
    }
    for (int i = 0; i < 4; i++) {
      SmsSender.drawRegion(
          g,
          mainImage,
          31,
          119,
          9,
          27,
          3,
          x - 3 + 1 + cols * cellWidth + cols * gapX,
          h + 7 + i * 27,
          0);
    }
    g.drawImage(weaponFrameImage, (GameScreen.screenWidth - weaponFrameImage.getWidth()) / 2 - 64, h - 80, 0);
    g.drawImage(armorFrameImage, (GameScreen.screenWidth - armorFrameImage.getWidth()) / 2, h - 80, 0);
    g.drawImage(accessoryFrameImage, (GameScreen.screenWidth - accessoryFrameImage.getWidth()) / 2 + 64, h - 80, 0);

    g.setColor(0, 0, 0);
    g.drawLine(x - 12, h - 14, (cols + 1) * cellWidth + cols * gapX, h - 14);
    g.drawLine(x - 12, h - 13, (cols + 1) * cellWidth + cols * gapX, h - 13);
    g.drawLine(x - 12, y - 2, (cols + 1) * cellWidth + cols * gapX, y - 2);
    g.drawLine(x - 12, y - 3, (cols + 1) * cellWidth + cols * gapX, y - 3);

    g.setColor(255, 243, 166);
    g.drawLine(x - 12, h - 12, (cols + 1) * cellWidth + cols * gapX, h - 12);
    g.drawLine(x - 12, y - 4, (cols + 1) * cellWidth + cols * gapX, y - 4);
    g.setColor(128, 83, 19);
    g.drawLine(x - 12, y - 5, (cols + 1) * cellWidth + cols * gapX, y - 5);
    g.drawLine(x - 12, h - 11, (cols + 1) * cellWidth + cols * gapX, h - 11);
    g.setColor(255, 243, 166);
    SmsSender.drawGrid(g, x, h, rows, cols, cellWidth, cellHeight, gapX, gapY);
    SmsSender.drawRegion(g, mainImage, 0, 208, 24, 23, 0, x - 20, h - 16, 0);
    SmsSender.drawRegion(
        g, mainImage, 0, 208, 24, 23, 1, x - 20, h - 10 + rows * cellHeight + rows * gapY, 0);
    SmsSender.drawRegion(
        g,
        mainImage,
        0,
        208,
        24,
        23,
        2,
        x - 9 + cols * gapX + cols * cellWidth,
        h - 16,
        0);
    SmsSender.drawRegion(
        g,
        mainImage,
        0,
        208,
        24,
        23,
        3,
        x - 9 + cols * gapX + cols * cellWidth,
        h - 10 + rows * cellHeight + rows * gapY,
        0);
    // An equipped item is drawn from weaponItem, armorItem and accessoryItem rather than from the
    // slot vectors, so these arrays must be kept in step with the slots.
    if (weaponSlots.size() != 0)
      ItemTable.drawItemIcon(
          g,
          ItemTable.createItemRef(weaponItem[0], weaponItem[1]),
          (GameScreen.screenWidth - weaponFrameImage.getWidth()) / 2 - 60 + 5,
          h - 75 + 5);
    if (armorSlots.size() != 0)
      ItemTable.drawItemIcon(
          g,
          ItemTable.createItemRef(armorItem[0], armorItem[1]),
          (GameScreen.screenWidth - weaponFrameImage.getWidth()) / 2 - 60 + 5 + 64,
          h - 75 + 5);
    if (itemSlots.size() != 0)
      ItemTable.drawItemIcon(
          g,
          ItemTable.createItemRef(accessoryItem[0], accessoryItem[1]),
          (GameScreen.screenWidth - weaponFrameImage.getWidth()) / 2 - 60 + 5 + 128,
          h - 75 + 5);
    if (ItemTable.itemList.size() != 0) {
      // Up to 23 items are all drawn from index 0. From 24 items on, 24 cells are drawn starting
      // at item scrollRow * 6; for example scrollRow 2 shows items 12 to 35.
      if (ItemTable.itemList.size() < 24) {
        for (int i = 0; i < ItemTable.itemList.size(); i++) {
          int row = i / columnsPerRow;
          ItemTable.drawItemIcon(
              g,
              ItemTable.createItemRef(
                  ((ItemRef) ItemTable.itemList.elementAt(i)).kind,
                  ((ItemRef) ItemTable.itemList.elementAt(i)).index),
              x + 1 + i % columnsPerRow * 31,
              h + row * 28 + 1);
        }
      } else {
        for (int i = 0; i < 24; i++) {
          if (i + scrollRow * 6 < ItemTable.itemList.size()) {
            int row = i / columnsPerRow;
            ItemTable.drawItemIcon(
                g,
                ItemTable.createItemRef(
                    ((ItemRef) ItemTable.itemList.elementAt(i + scrollRow * 6)).kind,
                    ((ItemRef) ItemTable.itemList.elementAt(i + scrollRow * 6)).index),
                x + 1 + i % columnsPerRow * 31,
                h + row * 28 + 1);
          }
        }
      }
    }
    // In the grid, the cursor moves 31 pixels per column and 28 per row. On the slot row it sits
    // over one of three frames 64 pixels apart.
    if (screenState == 31) {
      g.drawImage(cursorImage, x - 4 + equipColumn * 31, h - 4 + equipRow * 28, 0);
    } else if (screenState == 34 || screenState == 36) {
      g.drawImage(cursorImage, (GameScreen.screenWidth - weaponFrameImage.getWidth()) / 2 - 60 + equipColumn * 64, h - 75, 0);
    }
    if (screenState == 31) {
      // If the cursor is past the last item, the old description is kept and nothing further is
      // drawn. For example, with 14 items, column 3 of row 2 is index 15, which is past the end.
      if ((equipColumn + equipRow * columnsPerRow + scrollRow * columnsPerRow + 1) > ItemTable.itemList.size()
          || ItemTable.itemList.size() == 0) {
        return;
      } else {
        descriptionText =
            ItemTable.buildDescription(
                ItemTable.createItemRef(
                    ((ItemRef)
                            ItemTable.itemList.elementAt(equipColumn + equipRow * 6 + scrollRow * columnsPerRow))
                        .kind,
                    ((ItemRef)
                            ItemTable.itemList.elementAt(equipColumn + equipRow * 6 + scrollRow * columnsPerRow))
                        .index));
      }
    } else if (screenState == 34) {
      // In state 34 the description is that of the equipped item in the selected slot; an empty
      // slot returns early.
      if (equipColumn == 0 && weaponSlots.size() == 0) {
        return;
      } else if (equipColumn == 0 && weaponSlots.size() != 0) {
        descriptionText =
            ItemTable.buildDescription(
                ItemTable.createItemRef(
                    ((ItemRef) weaponSlots.elementAt(0)).kind,
                    ((ItemRef) weaponSlots.elementAt(0)).index));
      } else if (equipColumn == 1 && armorSlots.size() == 0) {
        return;
      } else if (equipColumn == 1 && armorSlots.size() != 0) {
        descriptionText =
            ItemTable.buildDescription(
                ItemTable.createItemRef(
                    ((ItemRef) armorSlots.elementAt(0)).kind,
                    ((ItemRef) armorSlots.elementAt(0)).index));
      } else if (equipColumn == 2 && itemSlots.size() == 0) {
        return;
      } else if (equipColumn == 2 && itemSlots.size() != 0) {
        descriptionText =
            ItemTable.buildDescription(
                ItemTable.createItemRef(
                    ((ItemRef) itemSlots.elementAt(0)).kind,
                    ((ItemRef) itemSlots.elementAt(0)).index));
      }
    }
    g.setColor(255, 255, 255);
    // The clip keeps the marquee between x 27 and 27 pixels from the right edge. The text starts
    // at mid-screen and moves left as scrollOffset grows.
    g.setClip(27, y, GameScreen.screenWidth - 54, GameScreen.fontHeight + 6);

    if (ItemTable.itemList.size() == 0
        && weaponSlots.size() == 0
        && armorSlots.size() == 0
        && itemSlots.size() == 0) return;
    else
      SmsSender.drawText(
          g,
          descriptionText,
          GameScreen.screenWidth / 2 - scrollOffset,
          GameScreen.screenHeight - 4 - GameScreen.fontHeight,
          0);
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  /**
   * Help and about text: the wrapped lines (width 208) are drawn from 60 pixels above mid-screen,
   * clipped to a 208 by 230 box.
   */
  void paintText(Graphics g) {
    g.setClip(20, GameScreen.screenHeight / 2 - 60, 208, 230);
    for (int i = 0; i < textLines.size(); i++) {
      g.drawString(
          textLines.elementAt(i).toString(),
          20,
          GameScreen.screenHeight / 2 - 60 + GameScreen.fontHeight * i,
          0);
    }
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  /**
   * Volume slider: the frame image, then the fill image clipped to volume * 65 / 100 pixels. For
   * example, volume 50 shows 32 of the 65 pixels.
   */
  void paintProgress(Graphics g) {
    SmsSender.drawRegion(
        g, volumeImage, 0, 0, 132, 32, 0, (GameScreen.screenWidth - 132) / 2, (GameScreen.screenHeight - 32) / 2, 0);
    g.setClip((GameScreen.screenWidth - 65) / 2, (GameScreen.screenHeight - 15) / 2 - 1, volume * 65 / 100, 15);
    SmsSender.drawRegion(
        g, volumeImage, 0, 32, 65, 15, 0, (GameScreen.screenWidth - 65) / 2 + 1, (GameScreen.screenHeight - 15) / 2 - 1, 0);
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  void paintArrow(Graphics painter) {
    SmsSender.drawRegion(
        painter, mainImage, 0, 208, 24, 23, 0, (GameScreen.screenWidth - 24) / 2 - 97, 165, 0);
  }

  /**
   * Gate picture centered in the top half. Left and right arrows are hidden at gate 0 and gate 8,
   * then come the list title in the large font and the "n / 9" counter under the picture.
   */
  void paintPanel(Graphics g) {
    g.drawImage(
        gateImage, (GameScreen.screenWidth - gateImage.getWidth()) / 2, (GameScreen.screenHeight / 2 - gateImage.getHeight()) / 2, 0);

    if (screenState == 21
        || screenState == 38
        || screenState == 28
        || screenState == 37) {

      if (gateIndex != 0)
        SmsSender.drawRegion(
            g,
            mainImage,
            0,
            106,
            7,
            12,
            0,
            (GameScreen.screenWidth - gateImage.getWidth()) / 2 - 20 - (GameScreen.frameCounter / 3) % 3,
            GameScreen.screenHeight / 2 / 2 - 5,
            0);
      if (gateIndex != 8)
        SmsSender.drawRegion(
            g,
            mainImage,
            8,
            106,
            7,
            12,
            0,
            (GameScreen.screenWidth + gateImage.getWidth()) / 2 + 10 + (GameScreen.frameCounter / 3) % 3,
            GameScreen.screenHeight / 2 / 2 - 5,
            0);
    }
    Font f = Font.getFont(0, 0, 16);
    String str = null;
    // State 21 (and 38) titles the normal gate list; state 28 (and 37) titles the death-mode list.
    if (screenState == 21 || screenState == 38)
      str = "关卡选择";
    else if (screenState == 28 || screenState == 37)
      str = "死斗模式";
    else return;
    g.setFont(f);
    int w = f.stringWidth(str);
    int h = f.getHeight();
    g.setColor(197, 166, 119);
    g.drawString(
        str,
        (GameScreen.screenWidth - w) / 2,
        (GameScreen.screenHeight / 2 - gateImage.getHeight()) / 2 - h - 2,
        0);
    g.setFont(GameScreen.font);
    str = "" + (gateIndex + 1) + " / " + "" + 9;
    g.drawString(
        str,
        (GameScreen.screenWidth - GameScreen.font.stringWidth(str)) / 2,
        (GameScreen.screenHeight / 2 + gateImage.getHeight()) / 2,
        0);
  }

  void loadInfo() {
    String info = game.readResourceText("/others/info.txt");
    int idx = 0;
    int statIdx = 0;
    statIdx = info.indexOf("=", info.indexOf("@count", idx)) + 1;
    int cnt = Integer.parseInt(info.substring(statIdx, info.indexOf("\r\n", statIdx)));
    gates = new GateInfo[cnt];
    for (int i = 0; i < gates.length; i++) {
      statIdx = info.indexOf("=", info.indexOf("@id", statIdx)) + 1;

      int id = Integer.parseInt(info.substring(statIdx, info.indexOf("|", statIdx)));
      statIdx = info.indexOf("=", info.indexOf("@gateName", statIdx));
      String name = info.substring(statIdx + 1, info.indexOf("|", statIdx));
      statIdx = info.indexOf("=", info.indexOf("@info", statIdx));
      String info2 = info.substring(statIdx + 1, info.indexOf("|", statIdx));

      // The gates array is sized by the count value, but the menu cycles gateIndex through 0 to 8,
      // so the resource must contain at least nine gates.
      gates[i] = new GateInfo();
      gates[i].number = id;
      gates[i].name = name;
      gates[i].description = info2;
    }
  }

  /**
   * Gate description panel: a decorative bar on the right, the gate name, then the wrapped
   * description clipped to 170 by 110 and shifted by descriptionScroll.
   */
  void paintGate(Graphics g) {

    SmsSender.drawRegion(g, mainImage, 0, 119, 18, 19, 0, GameScreen.screenWidth - 38, GameScreen.screenHeight / 2 - 10, 0);
    SmsSender.drawRegion(g, mainImage, 0, 158, 18, 49, 0, GameScreen.screenWidth - 38, GameScreen.screenHeight / 2 - 10 + 19, 0);
    SmsSender.drawRegion(
        g, mainImage, 0, 158, 18, 49, 0, GameScreen.screenWidth - 38, GameScreen.screenHeight / 2 - 10 + 19 + 49, 0);
    SmsSender.drawRegion(
        g,
        mainImage,
        0,
        119,
        18,
        19,
        3,
        GameScreen.screenWidth - 38,
        GameScreen.screenHeight / 2 - 10 + 19 + 98,
        0);
    SmsSender.drawRegion(g, mainImage, 0, 139, 18, 18, 0, GameScreen.screenWidth - 38, GameScreen.screenHeight / 2 - 10 + 19, 0);

    Font f = Font.getFont(0, 0, 0);

    int fontHeight = f.getHeight();
    g.setFont(f);
    g.setColor(197, 166, 119);
    g.drawString(gates[gateIndex].name, 20, (GameScreen.screenHeight / 2 - 20), 0);

    g.setFont(GameScreen.font);
    g.setClip(20, (GameScreen.screenHeight / 2 - 20) + fontHeight, 170, 110);
    for (int i = 0; i < textLines.size(); i++) {
      g.drawString(
          textLines.elementAt(i).toString(),
          20,
          (GameScreen.screenHeight / 2 - 20) + fontHeight + GameScreen.fontHeight * i + descriptionScroll,
          0);
    }
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  /**
   * Draws the animated cursor for the current state and, on single-item screens, the highlighted
   * header strip. The cursor y comes from menuCursor where there is a list: main menu rows are 74
   * apart, the chapter choice 102 apart, and the gate menu 74 apart from y 87.
   */
  void paintCursor(Graphics g) {
    switch (screenState) {
      case -1:
        cursorAnim.draw(
            g, GameScreen.screenWidth / 2, 45 + menuCursor * 74, cursorAction, cursorFrame, false);
        break;
      case 20:
        cursorAnim.draw(
            g,
            GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 2 - 100 + 37 + menuCursor * 102,
            cursorAction,
            cursorFrame,
            false);
        break;
      case 22:
        cursorAnim.draw(g, GameScreen.screenWidth / 2, 44, cursorAction, cursorFrame, false);
        // Header strips are taken from menuHighlightImage at 27-pixel steps: y 54 is the gallery,
        // 81 the volume, 108 help and 136 about.
        SmsSender.drawRegion(
            g, menuHighlightImage, 0, 54, 111, 27, 0, (GameScreen.screenWidth - 111) / 2, 31, 0);
        break;
      case 23:
        cursorAnim.draw(g, GameScreen.screenWidth / 2, 44, cursorAction, cursorFrame, false);
        SmsSender.drawRegion(
            g, menuHighlightImage, 0, 81, 111, 27, 0, (GameScreen.screenWidth - 111) / 2, 31, 0);
        break;
      case 24:
        cursorAnim.draw(g, GameScreen.screenWidth / 2, 44, cursorAction, cursorFrame, false);
        SmsSender.drawRegion(
            g, menuHighlightImage, 0, 108, 111, 27, 0, (GameScreen.screenWidth - 111) / 2, 31, 0);
        break;
      case 27:
        cursorAnim.draw(g, GameScreen.screenWidth / 2, 44, cursorAction, cursorFrame, false);
        SmsSender.drawRegion(
            g, menuHighlightImage, 0, 136, 111, 27, 0, (GameScreen.screenWidth - 111) / 2, 31, 0);
        break;
      case 28:
      case 37:
        cursorAnim.draw(
            g,
            GameScreen.screenWidth / 2,
            GameScreen.screenHeight / 4 + GameScreen.screenHeight / 2,
            cursorAction,
            cursorFrame,
            false);
        SmsSender.drawRegion(
            g,
            optionSelectedImage,
            0,
            0,
            111,
            29,
            0,
            (GameScreen.screenWidth - 111) / 2,
            GameScreen.screenHeight / 4 + GameScreen.screenHeight / 2 - 14,
            0);
        break;
      case 29:
        cursorAnim.draw(g, GameScreen.screenWidth / 2, 87 + menuCursor * 74, cursorAction, cursorFrame, false);
        break;
      case 31:
      case 34:
      case 35:
      case 36:
      case 45:
        cursorAnim.draw(g, GameScreen.screenWidth / 2, 44, cursorAction, cursorFrame, false);
        SmsSender.drawRegion(g, optionSelectedImage, 0, 28, 111, 29, 0, (GameScreen.screenWidth - 111) / 2, 30, 0);
        break;
      case 32:
        cursorAnim.draw(g, GameScreen.screenWidth / 2, 44, cursorAction, cursorFrame, false);
        SmsSender.drawRegion(g, optionSelectedImage, 0, 56, 111, 28, 0, (GameScreen.screenWidth - 111) / 2, 30, 0);
        break;
      default:
        break;
    }
  }

  /**
   * Chapter choice: both option strips are drawn plain, then the one at menuCursor (0 top, 1
   * bottom) is drawn again in its selected look.
   */
  void paintTab(Graphics g) {
    SmsSender.drawRegion(
        g,
        tabImage,
        0,
        0,
        110,
        27,
        0,
        (GameScreen.screenWidth - tabSelectedImage.getWidth()) / 2,
        GameScreen.screenHeight / 2 - 100 + 37 - 13,
        0);
    SmsSender.drawRegion(
        g,
        tabImage,
        0,
        27,
        110,
        27,
        0,
        (GameScreen.screenWidth - tabSelectedImage.getWidth()) / 2,
        GameScreen.screenHeight / 2 - 100 + 37 - 13 + 102,
        0);

    if (menuCursor == 0)
      SmsSender.drawRegion(
          g,
          tabSelectedImage,
          0,
          0,
          110,
          27,
          0,
          (GameScreen.screenWidth - tabSelectedImage.getWidth()) / 2,
          GameScreen.screenHeight / 2 - 100 + 37 - 13,
          0);
    else
      SmsSender.drawRegion(
          g,
          tabSelectedImage,
          0,
          27,
          110,
          27,
          0,
          (GameScreen.screenWidth - tabSelectedImage.getWidth()) / 2,
          GameScreen.screenHeight / 2 - 100 + 37 - 13 + 102,
          0);
  }

  /**
   * Highlights the selected main-menu entry. Its strip is the entry's row in the highlight image
   * (index * 27). It is placed on its own row while the index is under 4, and on the bottom row (y
   * 252) once the list has scrolled.
   */
  void paintSlotRow(Graphics g) {
    int ccc = menuScroll + menuCursor;

    for (int i = menuItemCount; i > ccc; i--) {
      if (ccc < 4)
        SmsSender.drawRegion(g, menuHighlightImage, 0, ccc * 27, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 30 + 74 * ccc, 0);
      else
        SmsSender
            .drawRegion(g, menuHighlightImage, 0, ccc * 27, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 252, 0);
    }
  }

  /**
   * Gate menu with three options (0 start, 1 equipment, 2 back to the list); each is drawn plain
   * and the one at menuCursor is drawn again in its selected look.
   */
  void paintOption(Graphics g) {
    SmsSender.drawRegion(g, optionImage, 0, 0, 111, 29, 0, (GameScreen.screenWidth - optionImage.getWidth()) / 2, 71, 0);
    SmsSender.drawRegion(
        g, optionImage, 0, 29, 111, 27, 0, (GameScreen.screenWidth - optionImage.getWidth()) / 2, 146, 0);
    SmsSender.drawRegion(
        g, optionImage, 0, 56, 111, 28, 0, (GameScreen.screenWidth - optionImage.getWidth()) / 2, 220, 0);

    switch (menuCursor) {
      case 0:
        SmsSender.drawRegion(
            g, optionSelectedImage, 0, 0, 111, 29, 0, (GameScreen.screenWidth - optionImage.getWidth()) / 2, 71, 0);
        break;
      case 1:
        SmsSender.drawRegion(
            g,
            optionSelectedImage,
            0,
            29,
            111,
            27,
            0,
            (GameScreen.screenWidth - optionImage.getWidth()) / 2,
            146,
            0);
        break;
      case 2:
        SmsSender.drawRegion(
            g,
            optionSelectedImage,
            0,
            56,
            111,
            28,
            0,
            (GameScreen.screenWidth - optionImage.getWidth()) / 2,
            220,
            0);
        break;
      default:
        break;
    }
  }

  /**
   * Draws the four visible main-menu strips from menuImage, starting at entry menuScroll; each
   * entry's strip sits at index * 27 in the image. For example, scroll 2 shows entries 2 to 5.
   * Cases run to 4, which is enough for menuItemCount 8 with 4 rows visible.
   */
  void paintLeftPanel(Graphics g) {
    switch (menuScroll) {
      case 0:
        SmsSender.drawRegion(g, menuImage, 0, 0, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 30, 0);
        SmsSender.drawRegion(g, menuImage, 0, 27, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 105, 0);
        SmsSender.drawRegion(g, menuImage, 0, 54, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 179, 0);
        SmsSender.drawRegion(g, menuImage, 0, 81, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 253, 0);
        break;
      case 1:
        SmsSender.drawRegion(g, menuImage, 0, 27, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 30, 0);
        SmsSender.drawRegion(g, menuImage, 0, 54, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 105, 0);
        SmsSender.drawRegion(g, menuImage, 0, 81, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 179, 0);
        SmsSender.drawRegion(g, menuImage, 0, 108, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 253, 0);
        break;
      case 2:
        SmsSender.drawRegion(g, menuImage, 0, 54, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 30, 0);
        SmsSender.drawRegion(g, menuImage, 0, 81, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 105, 0);
        SmsSender.drawRegion(g, menuImage, 0, 108, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 179, 0);
        SmsSender.drawRegion(g, menuImage, 0, 135, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 253, 0);
        break;
      case 3:
        SmsSender.drawRegion(g, menuImage, 0, 81, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 30, 0);
        SmsSender.drawRegion(g, menuImage, 0, 108, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 105, 0);
        SmsSender.drawRegion(g, menuImage, 0, 135, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 179, 0);
        SmsSender.drawRegion(g, menuImage, 0, 162, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 253, 0);
        break;
      case 4:
        SmsSender.drawRegion(g, menuImage, 0, 108, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 30, 0);
        SmsSender.drawRegion(g, menuImage, 0, 135, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 105, 0);
        SmsSender.drawRegion(g, menuImage, 0, 162, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 179, 0);
        SmsSender.drawRegion(g, menuImage, 0, 189, 111, 27, 0, (GameScreen.screenWidth - menuImage.getWidth()) / 2, 253, 0);
        break;
      default:
        break;
    }
  }

  void paintThreeFrames(Graphics g) {
    for (int i = 0; i < 3; i++) {
      paintCorners(g, (GameScreen.screenWidth - 158) / 2, 50 + i * 74);
    }
  }

  /**
   * Corner frames for each visible menu row, plus bobbing arrows: up once the cursor is on the
   * fourth row, down while entries remain below the selected one.
   */
  void paintCaseFrames(Graphics g) {
    for (int i = 0; i < visibleMenuItems; i++) {
      paintCorners(g, (GameScreen.screenWidth - 158) / 2, 8 + i * 74);
    }
    if (screenState == -1) {
      if (menuCursor >= 3)
        SmsSender.drawRegion(
            g,
            mainImage,
            16,
            111,
            12,
            7,
            0,
            (GameScreen.screenWidth - 12) / 2,
            7 + (GameScreen.frameCounter / 3) % 3,
            0);

      if (menuScroll + menuCursor < menuItemCount - 1)
        SmsSender.drawRegion(
            g,
            mainImage,
            16,
            111,
            12,
            7,
            1,
            (GameScreen.screenWidth - 12) / 2,
            GameScreen.screenHeight - 14 + (GameScreen.frameCounter / 3) % 3,
            0);
    }
  }

  void paintTwoFrames(Graphics g) {
    for (int i = 0; i < 2; i++) {
      paintCorners(g, (GameScreen.screenWidth - 158) / 2, GameScreen.screenHeight / 2 - 100 + i * 102);
    }
  }

  /**
   * Draws a 158 by 72 frame from four mirrored corners and four edge pieces. It is the same as
   * paintCorners.
   */
  void paintFrameCorners(Graphics g, int x, int y) {
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 0, x, y, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 0, x + 40, y + 8, 0);
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 1, x, y + 36, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 0, x + 159 - 82, y + 8, 0);
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 2, x + 158 - 41, y, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 3, x + 40, y + 72 - 18, 0);
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 3, x + 158 - 41, y + 36, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 3, x + 159 - 82, y + 72 - 18, 0);
  }

  /**
   * Tiles the pattern over the whole screen and adds the ornamental border. States above 52 (intro
   * and title) paint their own full-screen content and skip it.
   */
  void paintBackground(Graphics g) {
    if (screenState > 52) return;
    for (int j = 0; j <= GameScreen.screenWidth / 37; j++)
      for (int i = 0; i <= GameScreen.screenHeight / 68; i++) {
        // The sheet is reloaded here if it is missing, so the background can be drawn even before
        // init has run.
        if (mainImage == null) mainImage = SmsSender.loadImage("/others/ss.png");
        SmsSender.drawRegion(g, mainImage, 0, 37, 37, 68, 0, j * 37, i * 68, 0);
      }

    SmsSender.drawRegion(g, mainImage, 0, 232, 29, 43, 0, 0, 0, 0);

    SmsSender.drawRegion(g, mainImage, 0, 232, 29, 43, 1, 0, GameScreen.screenHeight - 43, 0);
    SmsSender.drawRegion(
        g, mainImage, 0, 232, 29, 43, 3, GameScreen.screenWidth - 29, GameScreen.screenHeight - 43, 0);
    SmsSender.drawRegion(g, mainImage, 0, 232, 29, 43, 2, GameScreen.screenWidth - 29, 0, 0);

    // Side pieces are repeated every 43 pixels, and then one more is placed above the bottom
    // corners, so the edge is closed whatever the screen height.
    for (int i = 0; i < (GameScreen.screenHeight - 86) / 54; i++) {
      SmsSender.drawRegion(g, mainImage, 19, 119, 11, 54, 0, 0, 43 + i * 43, 0);
      SmsSender.drawRegion(
          g, mainImage, 19, 119, 11, 54, 2, GameScreen.screenWidth - 11, 43 + i * 43, 0);
    }
    SmsSender.drawRegion(g, mainImage, 19, 119, 11, 54, 0, 0, GameScreen.screenHeight - 43 - 52, 0);
    SmsSender.drawRegion(
        g,
        mainImage,
        19,
        119,
        11,
        54,
        2,
        GameScreen.screenWidth - 11,
        GameScreen.screenHeight - 43 - 52,
        0);

    for (int i = 0; i < (GameScreen.screenWidth - 58) / 41; i++) {
      SmsSender.drawRegion(g, mainImage, 0, 287, 41, 4, 0, 29 + i * 41, 0, 0);
      SmsSender.drawRegion(g, mainImage, 0, 287, 41, 4, 2, 29 + i * 41, GameScreen.screenHeight - 5, 0);
    }

    SmsSender.drawRegion(g, mainImage, 0, 287, 41, 4, 0, GameScreen.screenWidth - 29 - 41, 0, 0);
    SmsSender.drawRegion(
        g,
        mainImage,
        0,
        287,
        41,
        4,
        2,
        GameScreen.screenWidth - 29 - 41,
        GameScreen.screenHeight - 5,
        0);

    SmsSender.drawRegion(
        g, mainImage, 19, 174, 15, 15, 0, GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, 0);
    SmsSender.drawRegion(g, mainImage, 19, 190, 15, 15, 0, 0, GameScreen.screenHeight - 15, 0);
  }

  /**
   * Draws a 158 by 72 frame at (x, y): the four corners are one 41 by 36 piece drawn with
   * transforms 0 to 3, with two top and two bottom edge pieces between them.
   */
  void paintCorners(Graphics g, int x, int y) {
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 0, x, y, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 0, x + 40, y + 8, 0);
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 1, x, y + 36, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 0, x + 159 - 82, y + 8, 0);
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 2, x + 158 - 41, y, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 3, x + 40, y + 72 - 18, 0);
    SmsSender.drawRegion(g, mainImage, 0, 0, 41, 36, 3, x + 158 - 41, y + 36, 0);
    SmsSender.drawRegion(g, mainImage, 0, 276, 41, 10, 3, x + 159 - 82, y + 72 - 18, 0);
  }

  /**
   * Sends a key to the handler of the current state. Keys 1 and 512 act as up, 2 and 32768 as
   * down, 4 and 2048 as left, 8 and 8192 as right, 16, 32 and 4096 as confirm, and 64 as back. The
   * payment pages also scroll their text.
   */
  public void keyPressed(int key) {
    switch (screenState) {
      case -1:
        handleMenuKey(key);
        break;
      case 20:
        handleChapterKey(key);
        break;
      case 21:
        handleDirectionKey(key);
        break;
      case 22:
        handleIconKey(key);
        break;
      case 23:
        handleVolumeKey(key);
        break;
      case 24:
        handleTextKey(key);
        break;
      case 25:
        handleDialogKey(key);
        break;
      case 26:
        handleStoryKey(key);
        break;
      case 27:
        handleExitKey(key);
        break;
      case 28:
        handleLoadKey(key);
        break;
      case 29:
        handleCancelKey(key);
        break;
      case 31:
        handleListKey(key);
        break;
      case 32:
        handleRoomKey(key);
        break;
      case 34:
        handleTabKey(key);
        break;
      case 35:
        handleItemKey(key);
        break;
      case 36:
        handleSlotKey(key);
        break;
      case 44:
        handleBack(key);
        break;
      case 46:
        handleSendKey(key);
        handleScrollKey(key);
        break;
      case 48:
        handleOptionKey(key);
        handleScrollKey(key);
        break;
      case 52:
        handleBootKey(key);
        handleScrollKey(key);
        break;
      default:
        break;
    }
  }

  /**
   * Up raises scrollOffset and down lowers it, with no bounds; paintTextLines and paintHint read
   * the value.
   */
  void handleScrollKey(int key) {
    switch (key) {
      case 1:
      case 512:
        scrollOffset++;
        break;
      case 2:
      case 32768:
        scrollOffset--;
        break;
      default:
        break;
    }
  }

  /**
   * Success page. Key 32 starts the gate, first adding gateCount to gateIndex in death mode so
   * init can tell on return which list to reopen. Key 64 goes back to the gate menu.
   */
  void handleBootKey(int key) {
    switch (key) {
      case 32:
        if (deathMode) gateIndex = gateIndex + gateCount;
        GameScreen.altMode = true;
        // altMode and pendingAction are read by the host screen, which performs the switch into
        // play.
        GameScreen.pendingAction = 2;
        scrollOffset = 0;
        break;
      case 64:
        screenState = 29;
        scrollOffset = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Key 32 shows the new-game text (state 51) and key 64 shows the retry text (state 48).
   */
  void handleNewGameKey(int key) {
    switch (key) {
      case 32:
        screenState = 51;
        textLines =
            SmsSender.wrapText(
                GameScreen.newGameLabel,
                GameScreen.screenWidth - 22,
                GameScreen.font);
        break;
      case 64:
        screenState = 48;
        textLines =
            SmsSender.wrapText(
                GameScreen.retryLabel,
                GameScreen.screenWidth - 22,
                GameScreen.font);
        break;
      default:
        break;
    }
  }

  /**
   * On the failure page, both soft keys lead back to the gate menu and reset the text scroll.
   */
  void handleOptionKey(int keyCode) {
    switch (keyCode) {
      case 32:
      case 64:
        screenState = 29;
        scrollOffset = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Payment prompt. Key 32 shows the sending notice (47), and the next update sends the message.
   * Key 64 cancels to the gate menu and restarts the figure cycle from phase 0.
   */
  void handleSendKey(int key) {
    switch (key) {
      case 32:
        screenState = 47;
        scrollOffset = 0;
        textLines = SmsSender.wrapText("正在发送中请稍后。", GameScreen.screenWidth - 22, GameScreen.font);
        break;
      case 64:
        screenState = 29;
        scrollOffset = 0;
        bossPhase = 0;
        bossFrame = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Either soft key leaves the no-save notice for the main menu.
   */
  void handleBack(int keyCode) {
    switch (keyCode) {
      case 32:
      case 64:
        screenState = -1;
        break;
      default:
        break;
    }
  }

  void handleSlotKey(int key) {
    switch (key) {
      case 1:
      case 512:
        dialogSelection = dialogSelection - 1 < 0 ? 1 : (dialogSelection - 1);
        break;
      case 2:
      case 32768:
        dialogSelection = dialogSelection + 1 > 1 ? 0 : (dialogSelection + 1);
        break;
      case 16:
      case 32:
      case 4096:
        if (dialogSelection == 0 && equipColumn == 0 && weaponSlots.size() != 0) {
          if (0 < weaponSlots.size())
            ItemTable.itemList.addElement(
                ItemTable.createItemRef(((ItemRef) weaponSlots.elementAt(0)).kind, ((ItemRef) weaponSlots.elementAt(0)).index));
          weaponSlots.removeAllElements();
          screenState = 34;
        } else if (dialogSelection == 0 && equipColumn == 1 && armorSlots.size() != 0) {
          if (0 < armorSlots.size())
            ItemTable.itemList.addElement(
                ItemTable.createItemRef(((ItemRef) armorSlots.elementAt(0)).kind, ((ItemRef) armorSlots.elementAt(0)).index));
          armorSlots.removeAllElements();
          screenState = 34;
        } else if (dialogSelection == 0 && equipColumn == 2 && itemSlots.size() != 0) {
          if (0 < itemSlots.size())
            ItemTable.itemList.addElement(
                ItemTable.createItemRef(((ItemRef) itemSlots.elementAt(0)).kind, ((ItemRef) itemSlots.elementAt(0)).index));
          itemSlots.removeAllElements();
          screenState = 34;
        } else if (dialogSelection == 1) {
          screenState = 34;
        }
        dialogSelection = 0;
        break;
      case 64:
        screenState = 34;
        dialogSelection = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Equip dialog for the grid item under the cursor. A level check sends an item above Hero.level
   * to the level-too-low message. Otherwise the item's stats are applied according to its kind and
   * the item is moved into the matching slot. If the slot was full, the old item is appended to
   * the inventory. Choosing return, or back, closes the dialog to the grid.
   */
  void handleItemKey(int key) {
    switch (key) {
      case 1:
      case 512:
        dialogSelection = dialogSelection - 1 < 0 ? 1 : (dialogSelection - 1);
        break;
      case 2:
      case 32768:
        dialogSelection = dialogSelection + 1 > 1 ? 0 : (dialogSelection + 1);
        break;
      case 16:
      case 32:
      case 4096:
        // The cursor index is valid here because handleListKey opens this dialog only when the
        // index is within the inventory.
        int index = ((ItemRef) ItemTable.itemList.elementAt(equipColumn + equipRow * 6 + scrollRow * 6)).kind;
        int idx = ((ItemRef) ItemTable.itemList.elementAt(equipColumn + equipRow * 6 + scrollRow * 6)).index;
        if (ItemTable.getItemData(ItemTable.createItemRef(index, idx)).level > Hero.level && dialogSelection == 0) {
          screenState = 45;
          return;
        }
        if (dialogSelection == 0) {
          switch (index) {
            case 0:
              // Item kind 0 is a weapon: stats[0] is attack, [1] hp, [2] rage. Armor (kind 1)
              // uses stats[0] as defense. An accessory (kind 2) only sets hp and rage. Each equip
              // overwrites the hp and rage upgrades, so the most recently equipped item sets
              // them.
              attackBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[0];
              hpBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[1];
              rageBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[2];

              GameScreen2.attackUpgrade = attackBonus;
              GameScreen2.hpUpgrade = hpBonus;
              GameScreen2.rageUpgrade = rageBonus;
              GameScreen2.characterIndex = idx;
              weaponItem[0] = index;
              weaponItem[1] = idx;
              if (weaponSlots.size() == 0) {
                weaponSlots.addElement(ItemTable.createItemRef(index, idx));
                ItemTable.itemList.removeElementAt(equipColumn + equipRow * 6 + scrollRow * 6);
                screenState = 31;
                dialogSelection = 0;
                break;
              }
              // The loop only reads the current occupant, which is the last element of the slot,
              // before it is replaced.
              for (int i3 = 0; i3 < weaponSlots.size(); i3++) {
                swappedKind = ((ItemRef) weaponSlots.elementAt(weaponSlots.size() - 1)).kind;
                swappedIndex = ((ItemRef) weaponSlots.elementAt(weaponSlots.size() - 1)).index;
              }
              // Order of a swap: remove the chosen item, append it to the slot, append the old
              // item to the inventory, then drop slot element 0 (the old item), leaving the slot
              // with one entry.
              ItemTable.itemList.removeElementAt(equipColumn + equipRow * 6 + scrollRow * 6);
              weaponSlots.addElement(ItemTable.createItemRef(index, idx));
              ItemTable.itemList.addElement(ItemTable.createItemRef(swappedKind, swappedIndex));
              weaponSlots.removeElementAt(0);
              screenState = 31;
              dialogSelection = 0;
              break;
            case 1:
              defenseBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[0];
              hpBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[1];
              rageBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[2];

              GameScreen2.defenseUpgrade = defenseBonus;
              GameScreen2.hpUpgrade = hpBonus;
              GameScreen2.rageUpgrade = rageBonus;
              armorItem[0] = index;
              armorItem[1] = idx;
              if (armorSlots.size() == 0) {
                armorSlots.addElement(ItemTable.createItemRef(index, idx));
                ItemTable.itemList.removeElementAt(equipColumn + equipRow * 6 + scrollRow * 6);
                screenState = 31;
                dialogSelection = 0;
                System.out.println("衣服");
                break;
              }
              for (int i3 = 0; i3 < armorSlots.size(); i3++) {
                swappedKind = ((ItemRef) armorSlots.elementAt(armorSlots.size() - 1)).kind;
                swappedIndex = ((ItemRef) armorSlots.elementAt(armorSlots.size() - 1)).index;
              }
              ItemTable.itemList.removeElementAt(equipColumn + equipRow * 6 + scrollRow * 6);
              armorSlots.addElement(ItemTable.createItemRef(index, idx));
              ItemTable.itemList.addElement(ItemTable.createItemRef(swappedKind, swappedIndex));
              armorSlots.removeElementAt(0);
              screenState = 31;
              dialogSelection = 0;
              break;
            case 2:
              hpBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[1];
              rageBonus = ItemTable.getItemData(ItemTable.createItemRef(index, idx)).stats[2];
              accessoryItem[0] = index;
              accessoryItem[1] = idx;

              GameScreen2.hpUpgrade = hpBonus;
              GameScreen2.rageUpgrade = rageBonus;
              if (itemSlots.size() == 0) {
                itemSlots.addElement(ItemTable.createItemRef(index, idx));
                ItemTable.itemList.removeElementAt(equipColumn + equipRow * 6 + scrollRow * 6);
                screenState = 31;
                dialogSelection = 0;
                System.out.println("飾品");
                break;
              }
              for (int i3 = 0; i3 < itemSlots.size(); i3++) {
                swappedKind = ((ItemRef) itemSlots.elementAt(itemSlots.size() - 1)).kind;
                swappedIndex = ((ItemRef) itemSlots.elementAt(itemSlots.size() - 1)).index;
              }
              ItemTable.itemList.removeElementAt(equipColumn + equipRow * 6 + scrollRow * 6);
              itemSlots.addElement(ItemTable.createItemRef(index, idx));
              ItemTable.itemList.addElement(ItemTable.createItemRef(swappedKind, swappedIndex));
              itemSlots.removeElementAt(0);
              screenState = 31;
              dialogSelection = 0;
              break;
            default:
              break;
          }
          break;
        }
        screenState = 31;
        break;
      case 64:
        screenState = 31;
        break;
      default:
        break;
    }
  }

  /**
   * Slot row (state 34). Left and right cycle the three slots, resetting the marquee. Down, or
   * back, returns to the grid at column 0. Confirm opens the unequip dialog only for a filled
   * slot.
   */
  void handleTabKey(int key) {
    switch (key) {
      case 2:
      case 32768:
        screenState = 31;
        equipColumn = 0;
        break;
      case 4:
      case 2048:
        equipColumn = equipColumn - 1 < 0 ? 2 : equipColumn - 1;
        scrollOffset = 0;
        break;
      case 8:
      case 8192:
        equipColumn = equipColumn + 1 > 2 ? 0 : equipColumn + 1;
        scrollOffset = 0;
        break;
      case 16:
      case 32:
      case 4096:
        switch (equipColumn) {
          case 0:
            if (weaponSlots.size() != 0) screenState = 36;
            return;
          case 1:
            if (armorSlots.size() != 0) screenState = 36;
            return;
          case 2:
            if (itemSlots.size() != 0) screenState = 36;
            return;
          default:
            return;
        }
      case 64:
        screenState = 31;
        equipColumn = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Builds a description from the kind of the equipped weapon and the index of the first inventory
   * entry; it returns early when no weapon is equipped.
   */
  void updateWeaponDescription() {
    if (weaponSlots.size() == 0) {
      return;
    }
    descriptionText =
        ItemTable.buildDescription(
            ItemTable.createItemRef(
                ((ItemRef) weaponSlots.elementAt(0)).kind,
                ((ItemRef) ItemTable.itemList.elementAt(0)).index));
  }

  /**
   * Grid navigation (state 31); the marquee restarts on every key. Left and right wrap through
   * columns 0 to maxColumn. When all rows fit on screen, up and down move the cursor and down
   * wraps to the top. Otherwise, at the bottom row down scrolls the grid until lastItemRow is
   * visible, then wraps. Up from a lower row first reduces the scroll while any is left. Up from
   * the top row with no scroll goes to the slot row (34).
   */
  void handleListKey(int key) {
    scrollOffset = 0;
    switch (key) {
      case 1:
      case 512:
        if (maxRow >= lastItemRow) {
          if (equipRow == 0) {
            screenState = 34;
            equipColumn = 0;
            break;
          }
          equipRow--;
          break;
        }
        if (equipRow == 0) {
          if (scrollRow == 0) {
            screenState = 34;
            equipColumn = 0;
          }
          break;
        }
        if (scrollRow > 0) {
          scrollRow--;
          break;
        }
        equipRow--;
        break;
      case 2:
      case 32768:
        if (maxRow >= lastItemRow) {
          if (equipRow == maxRow) {
            equipRow = 0;
            break;
          }
          equipRow++;
          break;
        }
        if (equipRow == maxRow) {
          // The last scroll position shows the last item row at the bottom: lastItemRow - maxRow.
          // At that point "down" wraps back to the top of the list.
          if (scrollRow == lastItemRow - maxRow) {
            equipRow = 0;
            scrollRow = 0;
            break;
          }
          scrollRow++;
          break;
        }
        equipRow++;
        break;
      case 4:
      case 2048:
        equipColumn = equipColumn - 1 < 0 ? maxColumn : equipColumn - 1;
        break;
      case 8:
      case 8192:
        equipColumn = equipColumn + 1 > maxColumn ? 0 : equipColumn + 1;
        break;
      case 16:
      case 32:
      case 4096:
        // Confirm opens the equip dialog only over a real item. For example, with 10 items the
        // cell at column 4 of row 1 is index 10 and is ignored.
        if (ItemTable.itemList.size() > equipColumn + equipRow * 6 + scrollRow * 6) {
          screenState = 35;
          break;
        }
        return;
      // Back leaves for the gate menu and resets the whole grid position.
      case 64:
        screenState = 29;
        menuCursor = 0;
        scrollRow = 0;
        equipColumn = 0;
        equipRow = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Only the back key leaves state 32, returning to the gate menu with the first option selected.
   */
  void handleRoomKey(int key) {
    switch (key) {
      case 64:
        screenState = 29;
        menuCursor = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Gate menu (29). Up and down wrap through the three options and play the cursor move. Confirm
   * starts the gate (or the payment flow), opens the equipment grid, or returns to the list. Back
   * returns to the normal list (21) or the death-mode list (28) according to deathMode.
   */
  void handleCancelKey(int key) {
    switch (key) {
      case 1:
      case 512:
        menuCursor = menuCursor - 1 < 0 ? 2 : menuCursor - 1;
        cursorFrame = 0;
        cursorAction = 2;
        break;
      case 2:
      case 32768:
        menuCursor = menuCursor + 1 > 2 ? 0 : menuCursor + 1;
        cursorFrame = 0;
        cursorAction = 1;
        break;
      case 16:
      case 32:
      case 4096:
        switch (menuCursor) {
          case 0:
            // Until the number of messages sent equals fee / price, confirming opens the payment
            // prompt (46) with the next message number and loads the figures for updateBoss. Once
            // they are equal, the gate starts as in handleBootKey.
            if (smsSentCount != Integer.parseInt(GameScreen.paymentNote1) / SmsChannel.smsPrice) {
              String note =
                  ""
                      + GameScreen.promptText
                      + "资费"
                      + GameScreen.paymentNote1 + "元,需发送"
                      + (Integer.parseInt(GameScreen.paymentNote1) / SmsChannel.smsPrice)
                      + ""
                      + "条扣费短信,请点击确认第"
                      + (smsSentCount + 1)
                      + ""
                      + "条.&" + SmsChannel.smsPort;
              textLines = SmsSender.wrapText(note, GameScreen.screenWidth - 22, GameScreen.font);
              screenState = 46;
              bossAnim = new FrameData("/mans/LinC.ani");
              bossEffectAnim = new FrameData("/mans/cz.ani");
            } else {
              if (deathMode) gateIndex = gateIndex + gateCount;
              GameScreen.altMode = true;
              GameScreen.pendingAction = 2;
            }
            // When one message covers the fee, this second prompt replaces the first one and its
            // "message n" wording. It runs only while payment is still due.
            if (smsSentCount != 1
                && Integer.parseInt(GameScreen.paymentNote1) / SmsChannel.smsPrice == 1) {
              String note =
                  ""
                      + GameScreen.promptText
                      + "资费"
                      + GameScreen.paymentNote1 + "元,需发送"
                      + (Integer.parseInt(GameScreen.paymentNote1) / SmsChannel.smsPrice)
                      + ""
                      + "条扣费短信,请点击确认发送.&"
                      + SmsChannel.smsPort;
              textLines = SmsSender.wrapText(note, GameScreen.screenWidth - 22, GameScreen.font);
              screenState = 46;
              bossAnim = new FrameData("/mans/LinC.ani");
              bossEffectAnim = new FrameData("/mans/cz.ani");
            }
            break;
          case 1:
            screenState = 31;
            if (ItemTable.itemList.size() != 0) {
              // Index of the last row, full or not. For example, 13 items gives (13 - 1) / 6 = 2.
              lastItemRow = (ItemTable.itemList.size() - 1) / 6;
            }
            break;
          case 2:
            // Returns to whichever list the gate was picked from.
            if (!deathMode) {
              screenState = 21;
              break;
            }
            screenState = 28;
            break;
          default:
            break;
        }
        break;
      case 64:
        screenState = (byte) (deathMode ? 28 : 21);
        menuCursor = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Any confirm or back key closes the about page and returns to the main menu.
   */
  void handleExitKey(int key) {
    switch (key) {
      case 16:
      case 32:
      case 64:
      case 4096:
        screenState = -1;
        break;
      default:
        break;
    }
  }

  /**
   * Any confirm or back key closes the help page and returns to the main menu.
   */
  void handleTextKey(int key) {
    switch (key) {
      case 16:
      case 32:
      case 64:
      case 4096:
        screenState = -1;
        break;
      default:
        break;
    }
  }

  /**
   * Confirm keys leave the title screen for the main menu; the back key (64) is not accepted here.
   */
  void handleStoryKey(int key) {
    switch (key) {
      case 16:
      case 32:
      case 4096:
        screenState = -1;
        break;
      default:
        break;
    }
  }

  /**
   * Answer to the music prompt. Key 32 starts track 1 at volume 50. Keys 16, 64 and 4096 leave
   * music off at volume 0, which matches the default-no label in the middle. Both answers start
   * the intro (53).
   */
  void handleDialogKey(int key) {
    switch (key) {
      case 16:
      case 64:
      case 4096:
        screenState = 53;
        musicOn = false;
        volume = 0;
        break;
      case 32:
        game.music.playSound((byte) 1);
        musicOn = true;
        volume = 50;
        game.music.setVolume(volume);
        screenState = 53;
        break;
      default:
        break;
    }
  }

  /**
   * Main menu. Up and down move through menuItemCount entries inside a four-row window. Confirm
   * acts on entry menuScroll + menuCursor and then resets the window to the top.
   */
  void handleMenuKey(int key) {
    switch (key) {
      case 1:
      case 512:
        cursorFrame = 0;
        cursorAction = 2;
        if (visibleMenuItems >= menuItemCount) {
          if (menuCursor == 0) {
            menuCursor = menuItemCount;
          } else if (menuScroll + menuCursor > 4) {
            menuCursor--;
          }
        } else if (menuCursor == 0) {
          if (menuScroll == 0) {
            menuCursor = visibleMenuItems - 1;
            menuScroll = menuItemCount - visibleMenuItems + 1;
          }
        } else if (menuScroll <= 0) {
          menuCursor--;
        }
        if (menuScroll > 0) {
          menuScroll--;
        }
        break;
      case 2:
      case 32768:
        cursorFrame = 0;
        cursorAction = 1;
        scrolledDown = true;
        if (visibleMenuItems >= menuItemCount) {
          if (menuCursor == menuItemCount) {
            menuCursor = 0;
            break;
          }
          menuCursor++;
          break;
        }
        // From the bottom row down scrolls the window. Once the last entry is showing (scroll =
        // count - 4) it wraps to entry 0.
        if (menuCursor == visibleMenuItems - 1) {
          if (menuScroll == menuItemCount - visibleMenuItems) {
            menuCursor = 0;
            menuScroll = 0;
            break;
          }
          menuScroll++;
          break;
        }
        menuCursor++;
        break;
      case 16:
      case 32:
      case 4096:
        switch (menuScroll + menuCursor) {
          case 0:
            screenState = 20;
            // A new game first reads the sent-message count (seeding an empty store). It then
            // resets unlocks, items, equipment and the player level in memory.
            saveStore.saveProgress(false);
            resetProgress();
            break;
          case 1:
            // Loading needs a saved game; otherwise it shows the no-save notice (44). The order
            // is: clear the inventory, read the save, rebuild the slots, then rebuild the
            // inventory.
            if (!saveStore.hasSavedGame()) {
              screenState = 44;
              break;
            }
            ItemTable.itemList.removeAllElements();
            saveStore.syncState(false);
            screenState = 20;
            restoreEquipment();
            restoreItems();
            break;
          case 2:
            screenState = 22;
            // The gallery opens on galleryIndex, which is 0 after leaving the gallery.
            gateImage = SmsSender.loadImage("/others/l" + galleryIndex + ".png");
            break;
          case 3:
            screenState = 23;
            // With music on, the track is restarted and the slider starts at 50; with music off,
            // the slider starts at 0.
            if (musicOn) {
              if (MusicPlayer.player != null) {
                game.music.stopSound((byte) 1);
                game.music.playSound((byte) 1);
                game.music.resetSound((byte) 1);
              }
              volume = 50;
              break;
            }
            volume = 0;
            break;
          case 4:
            screenState = 24;
            textLines = SmsSender.wrapText(GameScreen.helpText, 208, GameScreen.font);
            break;
          case 5:
            screenState = 27;
            textLines = SmsSender.wrapText(GameScreen.aboutText, 208, GameScreen.font);
            break;
          case 6:
            // Quitting clears reloadFlag so a later init runs the full start.
            reloadFlag = false;
            game.stop();
            break;
          case 7:
            game.openMoreGames();
            break;
          default:
            break;
        }
        selectionFlag = 0;
        menuScroll = 0;
        menuCursor = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Rebuilds the inventory from savedItems through ItemTable.addItem; it leaves the list as it is
   * when nothing was saved.
   */
  void restoreItems() {
    if (savedItemCount > 0) {
      ItemTable.itemList.removeAllElements();
      for (int i = 0; i < savedItemCount; i++) {
        ItemTable.addItem(ItemTable.createItemRef(savedItems[i][0], savedItems[i][1]));
      }
    }
  }

  /**
   * Refills each saved slot from the stored kind and index pairs and reapplies its stats to the
   * play screen. The slots are handled in the order weapon, armor, accessory; each sets hp and
   * rage, so the last saved slot's values are the ones kept.
   */
  void restoreEquipment() {
    if (savedWeaponCount > 0) {
      weaponSlots.removeAllElements();
      weaponSlots.addElement(ItemTable.createItemRef(weaponItem[0], weaponItem[1]));
      attackBonus = ItemTable.getItemData(ItemTable.createItemRef(weaponItem[0], weaponItem[1])).stats[0];
      hpBonus = ItemTable.getItemData(ItemTable.createItemRef(weaponItem[0], weaponItem[1])).stats[1];
      rageBonus = ItemTable.getItemData(ItemTable.createItemRef(weaponItem[0], weaponItem[1])).stats[2];
      GameScreen2.attackUpgrade = attackBonus;
      GameScreen2.hpUpgrade = hpBonus;
      GameScreen2.rageUpgrade = rageBonus;
    }
    if (savedArmorCount > 0) {
      armorSlots.removeAllElements();
      armorSlots.addElement(ItemTable.createItemRef(armorItem[0], armorItem[1]));
      defenseBonus = ItemTable.getItemData(ItemTable.createItemRef(armorItem[0], armorItem[1])).stats[0];
      hpBonus = ItemTable.getItemData(ItemTable.createItemRef(armorItem[0], armorItem[1])).stats[1];
      rageBonus = ItemTable.getItemData(ItemTable.createItemRef(armorItem[0], armorItem[1])).stats[2];
      GameScreen2.defenseUpgrade = defenseBonus;
      GameScreen2.hpUpgrade = hpBonus;
      GameScreen2.rageUpgrade = rageBonus;
    }
    if (savedAccessoryCount > 0) {
      itemSlots.removeAllElements();
      itemSlots.addElement(ItemTable.createItemRef(accessoryItem[0], accessoryItem[1]));
      hpBonus = ItemTable.getItemData(ItemTable.createItemRef(accessoryItem[0], accessoryItem[1])).stats[1];
      rageBonus = ItemTable.getItemData(ItemTable.createItemRef(accessoryItem[0], accessoryItem[1])).stats[2];
      GameScreen2.hpUpgrade = hpBonus;
      GameScreen2.rageUpgrade = rageBonus;
    }
  }

  /**
   * Chapter choice (20). Up and down toggle between 0 (normal gates) and 1 (death mode). Confirm
   * opens list 21 with the description wrapped, or list 28; it then loads the gate picture for the
   * new state and opens death-mode gate 0 (flag 9). Back returns to the main menu.
   */
  void handleChapterKey(int key) {
    switch (key) {
      case 1:
      case 512:
        cursorAction = 2;
        cursorFrame = 0;
        menuCursor--;
        if (menuCursor < 0) {
          menuCursor = 1;
        }
        break;
      case 2:
      case 32768:
        cursorAction = 1;
        cursorFrame = 0;
        menuCursor++;
        if (menuCursor > 1) {
          menuCursor = 0;
        }
        break;
      case 16:
      case 32:
      case 4096:
        if (menuCursor == 0) {
          screenState = 21;
          descriptionScroll = 0;
          textLines = SmsSender.wrapText(gates[gateIndex].description, 170, GameScreen.font);
        } else {
          screenState = 28;
        }
        updateIcon();
        menuCursor = 0;
        unlockFlags[9] = 1;
        break;
      case 64:
        screenState = -1;
        selectionFlag = 0;
        menuScroll = 0;
        menuCursor = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Death-mode list (28). Left and right wrap gateIndex through 0 to 8. Confirm checks the
   * death-mode flag (gateCount + gateIndex), opening the gate menu with deathMode set or the
   * not-open message (37). Back goes to the chapter choice. The picture is refreshed after every
   * key.
   */
  void handleLoadKey(int key) {
    switch (key) {
      case 4:
      case 2048:
        gateIndex--;
        if (gateIndex < 0) {
          gateIndex = 8;
        }
        break;
      case 8:
      case 8192:
        gateIndex++;
        if (gateIndex > 8) {
          gateIndex = 0;
        }
        break;
      case 16:
      case 32:
      case 4096:
        if (unlockFlags[gateCount + gateIndex] == 1) {
          deathMode = true;
          screenState = 29;
          break;
        }
        screenState = 37;
        break;
      case 64:
        screenState = 20;
        menuCursor = 0;
        break;
      default:
        break;
    }
    updateIcon();
  }

  // Picks the locked ("b") or unlocked ("l") picture of the current gate.
  void updateIcon() {
    String path = null;
    // On the death-mode list, the picture follows the death-mode flag. In other states, any +9
    // offset is removed first and the normal flag is used.
    if (screenState == 28) {
      path = unlockFlags[gateCount + gateIndex] == 0 ? "b" + gateIndex : "l" + gateIndex;
      gateImage = SmsSender.loadImage("/others/" + path + ".png");
    } else {
      if (gateIndex > 8) gateIndex -= 9;
      path = unlockFlags[gateIndex] == 0 ? "b" + gateIndex : "l" + gateIndex;
      gateImage = SmsSender.loadImage("/others/" + path + ".png");
    }
  }

  /**
   * Used by the in-game stage list: scroll the description back to the top and show the open
   * picture of the current gate. gateIndex may still carry the death-mode offset, so it is read
   * modulo 9 and left unchanged.
   */
  void resetStageView() {
    descriptionScroll = 0;
    gateImage = SmsSender.loadImage("/others/l" + (gateIndex % 9) + ".png");
  }

  /**
   * Normal gate list (21). Up and down set the held flags, which update turns into description
   * scrolling. Left and right wrap gateIndex and reset the scroll. Confirm opens the gate menu for
   * an unlocked gate, or otherwise the not-open message (38). Back goes to the chapter choice.
   */
  void handleDirectionKey(int key) {
    switch (key) {
      case 1:
      case 512:
        increaseHeld = true;
        break;
      case 2:
      case 32768:
        decreaseHeld = true;
        break;
      case 4:
      case 2048:
        gateIndex--;
        descriptionScroll = 0;
        if (gateIndex < 0) {
          gateIndex = 8;
        }
        break;
      case 8:
      case 8192:
        gateIndex++;
        descriptionScroll = 0;
        if (gateIndex > 8) {
          gateIndex = 0;
        }
        break;
      case 16:
      case 32:
      case 4096:
        if (unlockFlags[gateIndex] == 1) {
          deathMode = false;
          screenState = 29;
          break;
        }
        screenState = 38;
        break;
      case 64:
        screenState = 20;
        menuCursor = 0;
        descriptionScroll = 0;
        break;
      default:
        break;
    }
    // After every key the picture and the wrapped description are refreshed for the current
    // gateIndex; this also happens after back.
    updateIcon();
    textLines = SmsSender.wrapText(gates[gateIndex].description, 170, GameScreen.font);
  }

  /**
   * Gallery. Left and right wrap galleryIndex through 0 to 8 and load that chapter's picture. Any
   * confirm or back key returns to the main menu, frees both pictures and resets the index.
   */
  void handleIconKey(int keyCode) {
    switch (keyCode) {
      case 4:
      case 2048:
        galleryIndex = galleryIndex - 1 < 0 ? 8 : galleryIndex - 1;
        gateImage = null;
        gateImage = SmsSender.loadImage("/others/l" + galleryIndex + ".png");
        break;
      case 8:
      case 8192:
        galleryIndex = galleryIndex + 1 > 8 ? 0 : galleryIndex + 1;
        gateImage = null;
        gateImage = SmsSender.loadImage("/others/l" + galleryIndex + ".png");
        break;
      case 16:
      case 32:
      case 64:
      case 4096:
        screenState = -1;
        gateImage = null;
        ratingImage = null;
        galleryIndex = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Volume screen. Left and right set the held flags that update turns into volume steps. Leaving
   * applies the result: at 0 the player reference is dropped, otherwise track 1 is restarted; the
   * volume is then set.
   */
  void handleVolumeKey(int keyCode) {
    switch (keyCode) {
      case 4:
      case 2048:
        decreaseHeld = true;
        break;
      case 8:
      case 8192:
        increaseHeld = true;
        break;
      case 16:
      case 32:
      case 64:
      case 4096:
        screenState = -1;
        if (volume <= 0) {
          MusicPlayer.player = null;
        } else {
          if (MusicPlayer.player != null) {
            game.music.stopSound((byte) 1);
          }
          game.music.playSound((byte) 1);
        }
        game.music.setVolume(volume);
        break;
      default:
        break;
    }
  }

  /**
   * Frees the menu's images and animations before play starts. The static sheet mainImage stays
   * loaded; init loads everything else again.
   */
  public void close() {
    menuImage = null;
    menuHighlightImage = null;
    tabSelectedImage = null;
    tabImage = null;
    volumeImage = null;
    if (bossAnim != null) {
      bossAnim.release();
      bossAnim = null;
    }
    if (bossEffectAnim != null) {
      bossEffectAnim.release();
      bossEffectAnim = null;
    }
    sparkAnim.release();
    sparkAnim = null;
    coverImage = null;
    cursorAnim.release();
    cursorAnim = null;
    optionImage = null;
    optionSelectedImage = null;
    weaponFrameImage = null;
    armorFrameImage = null;
    accessoryFrameImage = null;
    gateImage = null;
    cursorImage = null;
    sparkAnim = null;
    coverAnim = null;
    introAnim = null;
    flashAnim = null;
    pressKeyImage = null;
    logoImage = null;
    System.out.println("menu釋放完成");
  }

  /**
   * Any key release stops both held actions (description scroll and volume change).
   */
  public void keyReleased(int i) {
    decreaseHeld = false;
    increaseHeld = false;
  }

  public void onResume() {}

  public void onStop() {}

  /**
   * Start-up music question on a black screen. The question is centered, with yes on the left, no
   * on the right and the default-no hint centered on the bottom line.
   */
  void paintSoundPrompt(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, game.getWidth(), game.getHeight());
    g.setColor(255, 255, 255);
    int b = GameScreen.font.getHeight();
    String s = "是否开启音乐？";
    // Subtraction binds tighter than the shift, so each position is (size - text) / 2, which
    // centers the text.
    g.drawString(s, game.getWidth() - GameScreen.font.stringWidth(s) >> 1, game.getHeight() - b >> 1, 0);
    g.drawString("是", 0, game.getHeight() - b, 0);
    s = "否";
    g.drawString(s, game.getWidth() - GameScreen.font.stringWidth(s), game.getHeight() - b, 0);
    s = "默认否";

    g.drawString(s, game.getWidth() - GameScreen.font.stringWidth(s) >> 1, game.getHeight() - b, 0);
  }

}
