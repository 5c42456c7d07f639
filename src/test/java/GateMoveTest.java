import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GateMoveTest {
  @Test
  public void heroWalksTurnsAndIsStoppedByAWallAndASolidUnit() throws Exception {
    Emulator.toMainMenu();
    // Scene 1 (gate 1): the hero starts at (64,128); a villager (faction 0) stands at (64,72) and
    // a wall column fills x 160..175 from row 3 to row 12.
    GameScreen2 world = GateEnterTest.enterGate(1);
    Hero hero = world.hero;
    assertEquals(64, hero.x);
    assertEquals(128, hero.y);

    Emulator.hold(Emulator.UP, 1000);
    // The hero stops short of 72, held below the villager by its body.
    assertTrue("walked up to the villager", hero.y < 100 && hero.y > 72);
    int y = hero.y;
    Emulator.hold(Emulator.UP, 300);
    assertEquals("the villager blocks", y, hero.y);
    Emulator.hold(Emulator.DOWN, 300);
    assertTrue("walked down", hero.y > y);

    Emulator.hold(Emulator.RIGHT, 1500);
    assertTrue("turned right", hero.flipped);
    Rect box = world.getManSprite(hero).getBox(hero.action, hero.frame, hero.flipped);
    assertTrue("walked right", hero.x > 120);
    // The right edge of the hero's box, x + box.x + box.width, must stay at or left of the wall's
    // first pixel, 160.
    assertTrue("stopped before the wall", hero.x + box.x + box.width <= 160);
    // Column 10 of 16 px tiles covers x 160..175, the wall column.
    assertTrue(world.tileMap.getCollision(world.tileMap.layers[0][10][hero.y / 16]) != 0);
    int x = hero.x;
    Emulator.hold(Emulator.RIGHT, 300);
    assertEquals("the wall blocks", x, hero.x);

    Emulator.hold(Emulator.LEFT, 300);
    assertFalse("turned left", hero.flipped);
    assertTrue("walked left", hero.x < x);

    // Left held, up pressed, then left let go: up is still held, so the hero walks on up.
    GameMIDlet.screen.keyPressed(Emulator.LEFT);
    Thread.sleep(100);
    GameMIDlet.screen.keyPressed(Emulator.UP);
    GameMIDlet.screen.keyReleased(Emulator.LEFT);
    y = hero.y;
    Thread.sleep(300);
    GameMIDlet.screen.keyReleased(Emulator.UP);
    assertTrue("walked on up", hero.y < y);
  }
}
