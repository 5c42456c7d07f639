import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scene scripts through the game (issue 7): the opening dialogue of gate 0's first-visit scene
 * 99, the gate zone to the boss scene, the boss clear and its result. Run by name: a_ is the
 * first visit of gate 0, the later tests enter its second-visit scene 11.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
  @Before
  public void started() throws Exception {
    MenuGateTest.backToMainMenu();
  }

  /** Puts the hero at (x, y) while the pause menu holds the world still, then resumes play. */
  static void placeHero(GameScreen2 world, int x, int y) throws InterruptedException {
    // The pause menu keeps frames from moving the hero while its position and map are changed.
    Emulator.press(Emulator.SOFT_LEFT);
    assertEquals(5, GameScreen2.screenState);
    world.hero.x = x;
    world.hero.y = y;
    // Reloads the scene's map around the new position.
    world.loadMap("/maps/" + world.sceneId + ".map", x, y);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(0, GameScreen2.screenState);
  }

  static boolean inPlay(GameScreen2 world) {
    // In play means state 0 with no script action queued or running.
    return GameScreen2.screenState == 0 && world.actionQueue == null && world.currentAction == null;
  }

  /** Walks into the gate zone (x 280..303, y 144..191 in every first scene) from just left of it. */
  static GameScreen2 throughTheGate() throws InterruptedException {
    GameScreen2 world = GateEnterTest.enterGate(0);
    assertEquals("no hits taken yet", 0, world.hitsTaken);
    // Just left of the zone (x 280..303) and inside its rows (y 144..191).
    placeHero(world, 264, 168);
    world.zonesOpen = true; // the waves are cleared (CombatEnemyTest shows how the gate opens)
    Emulator.hold(Emulator.RIGHT, 300);
    // State 1 is the zone's script covering the screen before the boss scene loads.
    Emulator.waitFor("the zone's script covering the screen", () -> GameScreen2.screenState == 1);
    Emulator.waitFor("the boss scene in play", () -> world.sceneId == 12 && inPlay(world));
    return world;
  }

  @Test
  public void a_firstVisitDialogueShowsTheSpeakersAdvancesWithFireAndRunsOnce() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(0);
    assertEquals(99, world.sceneId);
    Emulator.waitFor("the scene's opening dialogue", () -> GameScreen2.screenState == 2);
    // 1.5 s with no key pressed: the narrator must still be speaking, because dialogue only
    // advances on FIRE.
    Thread.sleep(1500);
    assertEquals("narrator (man 10) without fire", 10, world.helpIndex);
    assertEquals("旁白", world.mapName);
    assertNull(world.portraitImage);
    // Up to six presses, stopping as soon as the speaker changes.
    for (int i = 0; i < 6 && world.helpIndex == 10; i++) Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the hero's portrait from man.txt", () -> world.portraitImage != null);
    assertEquals(2, GameScreen2.screenState);
    assertEquals("林冲", world.mapName);
    for (int i = 0; i < 6 && GameScreen2.screenState == 2; i++) Emulator.press(Emulator.FIRE);
    Emulator.waitFor("play again", () -> inPlay(world));
    // Element 0 of pickedItems holds group 1's flags; flag 1 marks the script as run, which stops
    // it from starting again.
    assertTrue("flag 1 of group 1 set", ((int[]) world.pickedItems.elementAt(0))[1] == 1);
    Thread.sleep(500);
    assertTrue("the script does not start again", inPlay(world));
  }

  @Test
  public void b_gateZoneChangesToTheBossSceneWithTheHeroAtTheEntry() throws Exception {
    GameScreen2 world = throughTheGate();
    // The boss scene's entry point, taken from the zone's scene-change event.
    assertEquals(48, world.hero.x);
    assertEquals(112, world.hero.y);
    assertEquals("the camera panned to the boss and back", 48, world.viewCenterX);
    assertTrue("the boss scene's units in play", world.activeUnits.contains(world.hero) && world.actors.size() == 5);
    for (Object actor : world.actors) assertTrue(world.activeUnits.contains(actor));
  }

  @Test
  public void c_bossClearGradesThenUnlocksTheNextGatesAddsTheRewardAndSaves() throws Exception {
    GameScreen2 world = throughTheGate();
    int items = ItemTable.itemList.size();
    Enemy boss = null;
    // Faction 99 marks the boss.
    for (Object actor : world.actors) if (((Enemy) actor).faction == 99) boss = (Enemy) actor;
    // A good clear (combo 30, 50 kills, under 10 hits: grade 2), then the lethal blow as
    // HitboxController deals it.
    world.maxCombo = 30;
    // 49 goals plus the boss kill makes 50.
    world.goalCount = 49;
    boss.hp = 0;
    boss.setState(4);
    Emulator.waitFor("the stage-clear script", () -> GameScreen2.screenState == 2);
    for (int i = 0; i < 6 && GameScreen2.screenState == 2; i++) Emulator.press(Emulator.FIRE);
    Emulator.waitFor("character 1 unlocked by its popup", () -> GameScreen2.unlocked[1] == 1);
    Emulator.waitFor("the result screen", () -> GameScreen2.screenState == 16);
    // resultStage 5 means every figure has finished counting up.
    Emulator.waitFor("every number counted", () -> world.resultStage == 5);
    assertEquals("shown = counted", 30, world.comboCount);
    assertEquals(world.hitsTaken, world.hitCount);
    assertEquals(world.targetTime, world.elapsedTime);
    assertEquals(50, world.killCount);
    // The grade is stored per gate; gate 0 gets grade 2.
    assertEquals(2, MenuScreen.levelUnlocked[0]);
    Emulator.waitFor("the gate list", () -> GameMIDlet.screen.quadScreen == MenuScreen.instance && MenuScreen.screenState == 21
        && GameScreen.pendingAction == -1);
    assertEquals(1, MenuScreen.unlockFlags[1]);
    // Each gate's death-mode counterpart sits gateCount places after it.
    assertEquals("its death-mode gate", 1, MenuScreen.unlockFlags[MenuScreen.gateCount + 1]);
    assertEquals(items + 1, ItemTable.itemList.size());
    // The save holds them: read back as Continue does.
    MenuScreen.unlockFlags[1] = 0;
    new GameSaveStore().syncState(false);
    assertEquals(1, MenuScreen.unlockFlags[1]);
    assertEquals(items + 1, MenuScreen.savedItemCount);
    // Grade 2's hits, kills and combo in 501 to 600 time units, too slow for grade 2: grade 1.
    world.hitsTaken = 5;
    world.goalCount = 50;
    world.maxCombo = 30;
    // 550 falls in 501..600: too slow for grade 2, so painting the reward button grades it 1.
    world.targetTime = 550;
    world.paintRewardButton(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    assertEquals(1, MenuScreen.levelUnlocked[MenuScreen.gateIndex]);
  }

  /** Scene data of every gate: first scene, gate zone to the boss scene, stage clear, hero down. */
  @Test
  public void d_everyGateLeadsThroughAGateZoneToABossSceneWithItsStageClear() throws Exception {
    // Parallel arrays: index i is gate i's first scene and its boss scene.
    int[] first = {99, 11, 1, 21, 31, 41, 51, 61, 71, 81, 100, 101, 102, 103, 104, 105, 106, 107, 108};
    int[] boss = {12, 12, 2, 22, 32, 42, 52, 62, 72, 82, 110, 111, 112, 113, 114, 115, 116, 117, 118};
    for (int i = 0; i < first.length; i++) {
      GameScreen2 scene = scene(first[i]);
      ScriptEvent change = null;
      for (Object zone : scene.monsterSpawns) {
        java.util.Vector<?> script = scene.findScript(0, ((TriggerZone) zone).scriptId);
        // In a gate zone's script, element 5 is the scene change (type 2), and its param is the
        // boss scene.
        if (script != null && ((ScriptEvent) script.elementAt(5)).type == 2) {
          change = (ScriptEvent) script.elementAt(5);
        }
      }
      assertTrue("gate zone in scene " + first[i], change != null && change.param == boss[i]);
      assertTrue("hero at the entry", change.targetX == 48 && change.targetY == 112);
      // Script (14, 0) is the stage clear, and its last event must be type 15.
      java.util.Vector<?> clear = scene(boss[i]).findScript(14, 0);
      assertEquals("stage clear of scene " + boss[i], 15, ((ScriptEvent) clear.lastElement()).type);
      // Only scenes 100 and up carry a hero-down script (14, 5).
      if (first[i] >= 100) {
        assertTrue("hero down in scene " + first[i], scene(first[i]).findScript(14, 5) != null);
        assertTrue("hero down in scene " + boss[i], scene(boss[i]).findScript(14, 5) != null);
      }
    }
    // Element 4 of scene 99's script (8, 0) is a dialogue event (type 6).
    assertEquals("a dialogue in gate 0's first visit", 6, ((ScriptEvent) scene(99).findScript(8, 0).elementAt(4)).type);
  }

  static GameScreen2 scene(int id) {
    GameScreen2 probe = new GameScreen2(GameScreen2.app);
    // A separate screen used only to read scene data; it gets its own empty actor list before the
    // script loads.
    probe.actors = new java.util.Vector<Object>();
    probe.loadSceneScript(id);
    return probe;
  }
}
