import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {
  @Test
  public void startReachesTheMainMenu() throws Exception {
    Emulator.toMainMenu();
    // The width the emulator was started with.
    assertEquals(240, GameScreen.screenWidth);
    // Without @url in tt the menu has its seven entries, from "new game" to "exit".
    assertEquals(7, MenuScreen.instance.menuItemCount);
    assertEquals(9, MenuScreen.gates.length);
  }
}
