import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameScreen drives: init() when it becomes current, update() and paint() once
 * per frame, the key bits from GameScreen.realKeyCode(), and close() before another screen
 * replaces it.
 */
public interface GameCallback {
  void init();

  void update();

  void paint(Graphics g);

  /**
   * key carries the bits from GameScreen.realKeyCode(), not a raw device key code.
   */
  void keyPressed(int key);

  void keyReleased(int key);

  void close();
}
