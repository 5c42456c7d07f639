/*
 * Logo sequence shown before the menu, kept as a lazily created singleton. init picks a starting
 * phase from how many logo lines GameScreen holds. update advances phases on a 65-tick timer and
 * finally sets GameScreen.pendingAction to the menu. paint draws the current phase's image
 * centered on white. close drops the images and the singleton, so the next getInstance builds a
 * fresh one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements GameCallback {
  GameScreen canvas;
  static SplashScreen instance = null;
  byte phase = 0;
  int timer = 0;
  Image bottomImage = null;
  Image logoImage;
  int extraCounter = 0;
  FrameData logoPlayer = null;
  static boolean loaded;

  public static SplashScreen getInstance(GameScreen canvas) {
    if (instance == null) {
      instance = new SplashScreen(canvas);
    }
    return instance;
  }

  public SplashScreen(GameScreen canvas) {
    this.canvas = canvas;
    phase = 0;
  }

  public void close() {
    logoImage = null;
    bottomImage = null;
    instance = null;
    logoPlayer = null;
    System.gc();
    System.out.println("\u91ca\u653eLOGO\u5b8c\u6bd5");
  }

  public void init() {
    if (GameScreen.logoLines.length == 0) {
      phase = 2;
      return;
    }
    // With two lines, phase 0 first shows the second image (bottomImage) and phase 1 then shows
    // the first. With one line, only the first is shown.
    switch (GameScreen.logoLines.length) {
      case 1:
        phase = 1;
        logoImage = SmsSender.loadImage("/".concat(String.valueOf(String.valueOf(GameScreen.logoLines[0]))));
        break;
      case 2:
        phase = 0;
        logoImage = SmsSender.loadImage("/".concat(String.valueOf(String.valueOf(GameScreen.logoLines[0]))));
        bottomImage = SmsSender.loadImage("/".concat(String.valueOf(String.valueOf(GameScreen.logoLines[1]))));
        break;
    }
  }

  public void update() {
    if (phase == 2) {
      GameScreen.pendingAction = GameScreen.SCREEN_MENU;
      return;
    }
    if (phase == 0 || phase == 3) {
      timer++;
      if (timer < 65) {
        return;
      }
      if (phase == 3) {
        GameScreen.pendingAction = GameScreen.SCREEN_MENU;
      } else {
        // Switching to phase 1 falls through to the check below in the same call, so timer is
        // already 1 on return and the logo lasts 64 more updates.
        phase = 1;
        timer = 0;
      }
    }
    if (phase == 1) {
      timer++;
      if (timer >= 65) {
        GameScreen.pendingAction = GameScreen.SCREEN_MENU;
      }
    }
  }

  public void paint(Graphics g) {
    // A paint that comes after close(), before the menu replaces this screen, has nothing to draw.
    if (logoImage == null && bottomImage == null) return;
    if (phase == 2) {
      return;
    }
    if (phase == 0 || (phase == 3 && bottomImage != null)) {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      // Shift binds looser than minus, so this is (width - imageWidth) >> 1, the same centering as
      // the division below; a width of 240 and an image width of 100 give 70.
      g.drawImage(bottomImage, canvas.getWidth() - bottomImage.getWidth() >> 1, canvas.getHeight() - bottomImage.getHeight() >> 1, 0);
    } else if (phase == 3 || phase == 2) {
      return;
    } else {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
      g.drawImage(logoImage, (canvas.getWidth() - logoImage.getWidth()) / 2, (canvas.getHeight() - logoImage.getHeight()) / 2, 0);
      g.setColor(255, 255, 255);
    }
  }

  public void keyPressed(int keyCode) {
    // Setting timer to 65 makes the next update end the current phase.
    timer = 65;
  }

  public void keyReleased(int keyCode) {
  }

  public void onShow() {
  }

  public void onHide() {
  }
}
