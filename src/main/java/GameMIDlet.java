/*
 * MIDlet entry point that builds a GameScreen in its constructor and hands it to the display in
 * startApp, which runs at launch and again on each resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {
  Display display = Display.getDisplay(this);
  static GameScreen screen;

  public GameMIDlet() {
    screen = new GameScreen(this);
  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  protected void pauseApp() {
  }

  protected void startApp() throws MIDletStateChangeException {
    display.setCurrent(screen);
  }
}
