/*
 * Runs a fixed-rate game loop on its own thread that paints the current GameCallback, advances it
 * and latches key input, switching between splash, menu and game screens through the one-shot
 * pendingAction request. At construction it reads the "tt" resource into the game name, SMS
 * channel fields, logo lines, link and about text, and the "help" resource into help and payment
 * texts, in both cases by finding "@key=" markers and cutting to the next CRLF. Key events arrive
 * on the UI thread and are ORed into private buffers under the instance lock. registerReleaseKey()
 * publishes those buffers to static fields once per frame, after the screen's update(). Hide and
 * show notifications make run() skip frames and forward to MusicPlayer.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that owns the game thread, the active GameCallback, key state and the text read from the
 * "help" and "tt" resources. The constructor must run on a thread that can create the canvas,
 * because it measures the screen and starts the loop.
 */
public class GameScreen extends Canvas implements Runnable
{
    /**
     * Frame budget in milliseconds: run() sleeps the remainder, so an iteration takes at least 40
     * ms, about 25 frames per second when update and paint fit.
     */
    int TIME = 40;
    /**
     * Active screen; paint, every frame's update and each key event are forwarded to it.
     */
    GameCallback quadScreen;
    GameMIDlet midlet;
    Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    public static final int SCREEN_SPLASH = 0;
    public static final int SCREEN_MENU = 1;
    public static final int SCREEN_GAME = 2;
    public byte screenState;
    /**
     * run() loops while this is true; clearing it through stop() ends the loop, which then calls
     * exitApp().
     */
    boolean mainLoop = true;
    static int level = 1;
    public static Font font;
    /**
     * One bit per key, so several keys combine in one int mask; realKeyCode() returns one of these
     * bits or 0.
     */
    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 8;
    public static final int KEY_FIRE = 16;
    public static final int KEY_SOFT_LEFT = 32;
    public static final int KEY_SOFT_RIGHT = 64;
    public static final int KEY_NUM0 = 128;
    public static final int KEY_NUM1 = 256;
    public static final int KEY_NUM3 = 1024;
    public static final int KEY_NUM7 = 16384;
    public static final int KEY_NUM9 = 65536;
    public static final int KEY_STAR = 131072;
    public static final int KEY_POUND = 262144;
    public static int fontHeight;
    boolean started;
    static boolean firstRun = true;
    public MusicPlayer music;
    /**
     * keypress and keyrelease hold the keys pressed and released since the previous frame, keydown
     * the keys still held, all as KEY_* bit masks.
     */
    public static int keypress = 0;
    public static int keyrelease = 0;
    public static int keydown = 0;
    /**
     * Written on the event thread by keyPressed/keyReleased and drained by the loop thread, so
     * every access holds this object's lock.
     */
    private int keypress_buf = 0;
    private int keyrelease_buf = 0;
    
    static int cnt = 0;
    SmsChannel smsSender = new SmsChannel();
    /**
     * Set by hideNotify() only when a player exists, so showNotify() resumes music only if
     * hideNotify() handed it to onHide().
     */
    boolean isNowStop = false;
    /**
     * Selects which onHide/onShow code (1 or 2) is passed to MusicPlayer and whether
     * GameScreen2.screenState is forced on hide and show.
     */
    static boolean altMode = false;
    /**
     * Texts are parsed before the loop thread starts, so the static strings are already filled
     * when the first frame runs.
     */
    public GameScreen(GameMIDlet pMidlet)
    {
    	// Publishes this instance to GameScreen2 before anything else in the constructor runs.
    	GameScreen2.app = this;
        setFullScreenMode(true);
        midlet = pMidlet;
        gameThread = new Thread(this);
        // By the MIDP Font constants this is the system face, plain style, small size; its height
        // is cached in fontHeight.
        font = Font.getFont(0, 0, 8);
        screenWidth = getWidth();
        screenHeight = getHeight();
        fontHeight = font.getHeight();
        music = new MusicPlayer(this);
        
        readRes();
        loadHelpText();
        // The thread starts before showSplashScreen() assigns quadScreen, so updateFrame() may
        // briefly see quadScreen as null.
        gameThread.start();
        showSplashScreen();
    }

    
   /**
    * Reads the whole resource into memory in 1024-byte chunks and decodes it as UTF-8; a missing
    * resource or any exception leaves the result as "", because text is only assigned after
    * reading completes.
    */
   public String readResourceText(String resource_name)
   {
		String text = "";
		InputStream is = null;
		ByteArrayOutputStream bout = null;
		DataOutputStream dout = null;
		byte[] buf = new byte[1024];
		try
		{
			bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(bout);
			is = this.getClass().getResourceAsStream(resource_name);
			if (is != null)
			{
				int ch = 0;
				// The loop ends when read() returns -1 at end of stream.
				while ((ch = is.read(buf)) > 0)
				{
					dout.write(buf, 0, ch);
				}
				byte[] data = bout.toByteArray();//File array
				// Decoding happens only after all bytes are collected, so a multibyte character
				// split across two chunks still decodes correctly.
				text = new String(data,"UTF-8");
				is.close();
			}
			dout.close();
			bout.close();
			is = null;
			dout = null;
			bout = null;
		}
		catch (Exception e)
		{
			System.out.println("readResourceText Error:" + e.toString());
		}
		finally
		{
			is = null;
			dout = null;
			bout = null;
		}
		
		return text;
    }
   
    public static byte pendingAction;
    static int frameCounter = 0;
    
    /**
     * Each frame first applies any pending screen switch, then updates the current screen, then
     * publishes keys. A key pressed during frame N therefore appears in keypress during the update
     * of frame N+1 and is cleared by that frame's registerReleaseKey().
     */
    void updateFrame()
    {
        frameCounter++;
        // Wraps the counter so it stays within 0..1000.
        if (frameCounter > 1000)
        {
            frameCounter = 0;
        }
        // pendingAction is a one-shot request: a value of 0..2 switches screens, then it is reset to -1 so
        // the switch runs only once.
        if (pendingAction != -1)
        {
            switch (pendingAction)
            {
                case SCREEN_SPLASH:
                    showSplashScreen();
                    break;
                case SCREEN_MENU:
                    showMenuScreen();
                    break;
                case SCREEN_GAME:
                	startGame();
                    break;
            }
            pendingAction = -1;
        }
        // Runs after any switch, so a screen set up in this frame gets its first update in the
        // same frame.
        quadScreen.update();
        registerReleaseKey();
    }
    
    /**
     * The switch reads pendingAction before updateFrame() resets it. Reached from updateFrame() with it
     * == SCREEN_GAME, so init() runs.
     */
    void startGame()
    {
        if (quadScreen != null)
        {
            quadScreen.close();
        }
        screenState = SCREEN_GAME;
        quadScreen = GameScreen2.getInstance(this);
        switch (pendingAction)
        {
        	case SCREEN_GAME:
        	quadScreen.init();
            break;
        }
    }
    
    /**
     * Sets pendingAction to SCREEN_SPLASH, so the next updateFrame() calls this once more and the
     * splash is set up again from its first phase.
     */
    void showSplashScreen()
    {
        pendingAction = SCREEN_SPLASH;
        quadScreen = SplashScreen.getInstance(this);
        quadScreen.init();
    }
    
    /**
     * Closes the previous screen before replacing it. showSplashScreen() does not, so the splash
     * screen is never closed there.
     */
    void showMenuScreen()
    {
        if (quadScreen != null)
        {
            quadScreen.close();
        }
        // When called outside updateFrame(), this leaves SCREEN_MENU pending, so the next frame
        // closes and re-creates the menu screen once more before the request is cleared.
        pendingAction = SCREEN_MENU;
        quadScreen = MenuScreen.getInstance(this);
        quadScreen.init();
    }
    
    /**
     * stop() lets the loop finish its current frame and then exit the application; the platform
     * request is still made, and exceptions from both steps are swallowed.
     */
    public void openMoreGames()
    {
		try
		{
			stop();
		}
		catch (Exception e)
		{
		}
		try
		{
			midlet.platformRequest(MoreGamesUrl);
		}
		catch (ConnectionNotFoundException e)
		{
		}
    }
    
    static volatile boolean isHidden = false;
    public void hideNotify()
    {
        // Volatile because the UI thread writes it and the loop thread reads it; run() skips
        // frames while it is true.
        isHidden = true;
    	if(!altMode)
    	{
    		if(MusicPlayer.player != null)
	    	{
    			isNowStop = true;
	    		music.onHide((byte) 1);
	    	}
    	}
    	else
    	{
    		// In altMode a GameScreen2 state of 0 is forced to 27 on both hide and show.
    		if(GameScreen2.screenState == 0)
            {
    			GameScreen2.screenState = 27;
            }
    		if(MusicPlayer.player != null)
	    	{
	    		music.onHide((byte) 2);
	    		isNowStop = true;
	    	}
    	}
    	
    }
    public void showNotify()
    {
        isHidden = false;
    	if(!altMode)
    	{
    		// Music is resumed only when hideNotify() recorded that it stopped it.
    		if(isNowStop)
    		{
	    		music.onShow((byte) 1);
    		}
    	}
    	else
    	{
    		if(GameScreen2.screenState == 0)
            {
    			GameScreen2.screenState = 27;
            }
    		if(isNowStop)
    		{
	    		music.onShow((byte) 2);
    		}
    	}
    }
	
    /**
     * Clears the full screen to white before delegating, so each screen draws over a white
     * background; the null check covers a paint before any screen is set.
     */
    protected void paint(Graphics g)
    {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
        g.setFont(font);
        if (quadScreen != null)
        {
            quadScreen.paint(g);
        }
    }
    
    static String[] menuText;
    static String titleText;
    static String startText;
    static String continueText;
    static String helpTitle;
    static String aboutTitle;
    static String exitText;
    static String confirmText;
    static String cancelText;
    static String backText;
    static String helpText;
    static String promptText;
    static String promptText2;
    static String retryLabel;
    static String paymentNote1;
    static String paymentNote2;
    static String gameName;
    static boolean hasUrl;
    static String MoreGamesUrl;
    static String[] logoLines;
    static String aboutText;
    // Texts of pages that no path opens (activation outside the gate start, new-game confirm).
    static String errorText, newGameLabel, placeholder, purchasePrompt;
    
    void loadHelpText()
    {
    	String text = readResourceText("help");
    	int index = 0;
    	index = text.indexOf("@help=", index);
    	index = text.indexOf("=", index);
    	helpText = text.substring(index+1,text.indexOf("\r\n",index));
    	index = text.indexOf("@zz=", index);
    	index = text.indexOf("=", index);
    	paymentNote1 = text.substring(index+1,text.indexOf("\r\n",index));
    	index = text.indexOf("@zz1=", index);
    	index = text.indexOf("=", index);
    	paymentNote2 = text.substring(index+1,text.indexOf("\r\n",index));
    	index = text.indexOf("@g1=", index);
    	index = text.indexOf("=", index);
    	promptText = text.substring(index+1,text.indexOf("\r\n",index));
    	index = text.indexOf("@g2=", index);
    	index = text.indexOf("=", index);
    	promptText2 = text.substring(index+1,text.indexOf("\r\n",index));
    	index = text.indexOf("@g3=", index);
    	index = text.indexOf("=", index);
    	retryLabel = text.substring(index+1,text.indexOf("\r\n",index));
    	
    }
    void readRes()
    {
    	String text = readResourceText("tt");
    	int index = 0;
    	int prev = 0;
    	int linebreak = 0;
    	//游戏名称
    	index = text.indexOf("@gamename=");
    	index = text.indexOf("=", index);
    	prev = index;
    	linebreak = text.indexOf("\r\n", prev);
    	gameName = text.substring(prev+1, linebreak);
    	index = text.indexOf("@s=", linebreak);
    	index = text.indexOf("=", index);
    	String smsN_str = text.substring(index+1,text.indexOf("\r\n",index));
    	Vector tmpVector = new Vector();
    	int index1 = 0;
    	int k0 = 0;
    	// Splits on "&&": "a&&b&&c" gives a, b, c; a value without "&&" gives one element, and a
    	// trailing "&&" adds an empty last element.
    	while ( (index1 = smsN_str.indexOf("&&", k0)) != -1 )
    	{
    		String soldName = smsN_str.substring(k0, index1);
    		k0 = index1 + 2;
    		
    		tmpVector.addElement(soldName);
    	}
    	tmpVector.addElement(smsN_str.substring(k0,smsN_str.length()));
    	int last_sub1 = tmpVector.size();
    	String[] everyText1 = null;
    	everyText1 = new String[last_sub1];
    	for (int j = 0; j < last_sub1; j++)
    	{
    		everyText1[j] = (String) tmpVector.elementAt(j);
    	}
    	tmpVector.removeAllElements();
    	tmpVector = null; 
    	index = text.indexOf("@c=");
    	index = text.indexOf("=", index);
    	String smsN_sub = text.substring(index+1,text.indexOf("\r\n",index));
    	tmpVector = new Vector();
    	index1 = 0;
    	k0 = 0;
    	while ( (index1 = smsN_sub.indexOf("&&", k0)) != -1 )
    	{
    		String soldName = smsN_sub.substring(k0, index1);
    		k0 = index1 + 2;
    		
    		tmpVector.addElement(soldName);
    	}
    	tmpVector.addElement(smsN_sub.substring(k0,smsN_sub.length()));
    	last_sub1 = tmpVector.size();
    	String[] everyText2 = null;
    	everyText2 = new String[last_sub1];
    	for (int j = 0; j < last_sub1; j++)
    	{
    		everyText2[j] = (String) tmpVector.elementAt(j);
    	}
    	tmpVector.removeAllElements();
    	tmpVector = null;
    	index = text.indexOf("@pp=");
    	index = text.indexOf("=", index);
    	String smsN_pp = text.substring(index+1,text.indexOf("\r\n",index));
    	tmpVector = new Vector();
    	index1 = 0;
    	k0 = 0;
    	while ( (index1 = smsN_pp.indexOf("&&", k0)) != -1 )
    	{
    		String soldName = smsN_pp.substring(k0, index1);
    		k0 = index1 + 2;
    		
    		tmpVector.addElement(soldName);
    	}
    	tmpVector.addElement(smsN_pp.substring(k0,smsN_pp.length()));
    	last_sub1 = tmpVector.size();
    	// Sized by the @c count, so @pp and @onePrice must have no more entries than @c.
    	String[] everyText3 = new String[everyText2.length];
    	for (int j = 0; j < last_sub1; j++)
    	{
    		everyText3[j] = (String) tmpVector.elementAt(j);
    	}
    	tmpVector.removeAllElements();
    	tmpVector = null;
    	
    	//show money
    	index = text.indexOf("@onePrice=");
    	index = text.indexOf("=", index);
    	String smsN_pp_2 = text.substring(index+1,text.indexOf("\r\n",index));
    	tmpVector = new Vector();
    	index1 = 0;
    	k0 = 0;
    	while ( (index1 = smsN_pp_2.indexOf("&&", k0)) != -1 )
    	{
    		String str_money = smsN_pp_2.substring(k0, index1);
    		k0 = index1 + 2;
    		
    		tmpVector.addElement(str_money);
    	}
    	tmpVector.addElement(smsN_pp_2.substring(k0,smsN_pp_2.length()));
    	last_sub1 = tmpVector.size();
    	int[] everyText4 = new int[everyText2.length];
    	for (int j = 0; j < last_sub1; j++)
    	{
    		// Each price must be a decimal integer; otherwise parseInt throws
    		// NumberFormatException, which is not caught here and fails the constructor.
    		everyText4[j] = Integer.parseInt((String) tmpVector.elementAt(j));
    	}
    	tmpVector.removeAllElements();
    	tmpVector = null;
    	//NO ID
    	index = text.indexOf("@noID=");
    	index = text.indexOf("=", index);
    	String smsN_pp_3 = text.substring(index+1,text.indexOf("\r\n",index));
    	int[][] everyText5 = null;
    	// An empty @noID value leaves everyText5 null, and null is what pickChannelIndex()
    	// receives.
    	if ((smsN_pp_3 != null) && (!smsN_pp_3.equals("")))
    	{
	    	tmpVector = new Vector();
	    	index1 = 0;
	    	k0 = 0;
	    	while ( (index1 = smsN_pp_3.indexOf("&&", k0)) != -1 )
	    	{
	    		String noIdChannel = smsN_pp_3.substring(k0, index1);
	    		k0 = index1 + 2;
	    		
	    		tmpVector.addElement(noIdChannel);
	    	}
	    	tmpVector.addElement(smsN_pp_3.substring(k0,smsN_pp_3.length()));
	    	last_sub1 = tmpVector.size();
	        // One row per channel of comma-separated integers; a "none" entry leaves its row null.
	        // For example "1,2&&none" gives {1,2} and null.
	        everyText5 = new int[everyText2.length][];
	    	for (int j = 0; j < last_sub1; j++)
	    	{
	    		String tmp = (String) tmpVector.elementAt(j);
	    		if( !tmp.equals("none"))
	    		{
	    			Vector tmpVector1 = new Vector();
	    	    	int index3 = 0;
	    	    	int k2 = 0;
			    	while ( (index3 = tmp.indexOf(",", k2)) != -1 )
			    	{
			    		String k3 = tmp.substring(k2, index3);
			    		k2 = index3 + 1;
			    		
			    		tmpVector1.addElement(k3);
			    	}
			    	tmpVector1.addElement(tmp.substring(k2,tmp.length()));
			    	int last_sub10 = tmpVector1.size();
			    	everyText5[j] = new int[last_sub10];
			    	for (int j1 = 0; j1 < last_sub10; j1++)
			    	{
			    		String tmp1 = (String) tmpVector1.elementAt(j1);
			    		everyText5[j][j1] = Integer.parseInt(tmp1);
			    	}
			    	tmpVector1.removeAllElements();
		    		tmpVector1 = null;
	    		}
	    	}
	    	tmpVector.removeAllElements();
	    	tmpVector = null;
    	}
    	// The chosen index must be valid for all four channel arrays read below.
    	index1 = SmsChannel.pickChannelIndex(everyText5);
    	
    	SmsChannel.smsNumber = everyText1[index1];
    	SmsChannel.smsCode = everyText2[index1];
    	SmsChannel.smsPort = everyText3[index1];
    	SmsChannel.smsPrice = everyText4[index1];
        everyText1 = null;
        everyText2 = null;
        everyText3 = null;
        everyText4 = null;
        everyText5 = null;
    	
    	//LOGO
    	index = text.indexOf("@logo=");
    	index = text.indexOf("=", index);
    	String logoText = text.substring(index+1,text.indexOf("\r\n",index));
    	
    	hasUrl = true;
    	index = text.indexOf("@url=");
    	index = text.indexOf("=", index);
    	MoreGamesUrl = text.substring(index+1,text.indexOf("\r\n",index));
    	// substring never returns null, so in practice only an empty @url value clears hasUrl.
    	if (MoreGamesUrl == null || MoreGamesUrl.equals(""))
		{
    		hasUrl = false;
		}
    	
    	Vector aaux0 = new Vector();
    	if ((logoText != null) && (!logoText.equals("")))
    	{
	    	prev = 0;
	    	linebreak = 0;
	        while ( (linebreak = logoText.indexOf("&&", prev)) != -1 )
	        {
	        	String str_temp2 = logoText.substring(prev, linebreak);
	        	prev = linebreak + 2;
	        	aaux0.addElement(str_temp2);
	        }
	        aaux0.addElement(logoText.substring(prev, logoText.length()));	        
    	}
    	// With an empty @logo value, logoLines has length 0, not 1.
    	logoLines  = new String[aaux0.size()];
        aaux0.copyInto(logoLines);
        aaux0.removeAllElements();
        aaux0 = null;
        
        //关于
    	index = text.indexOf("@about=");
    	index = text.indexOf("=", index);
    	aboutText = text.substring(index+1,text.indexOf("\r\n",index));
    }
    
    /**
     * Unmapped keys become 0 and are still forwarded. The screen's keyPressed runs on the event
     * thread, concurrently with the loop's update().
     */
    protected void keyPressed(int keyCode)
    {
        int real_key_code = realKeyCode(keyCode);
        synchronized (this)
        {
            keypress_buf |= real_key_code;
        }
        quadScreen.keyPressed(real_key_code);
    }
    
    protected void keyReleased(int keyCode)
    {
        int real_key_code = realKeyCode(keyCode);
        synchronized (this)
        {
            keyrelease_buf |= real_key_code;
        }
        quadScreen.keyReleased(real_key_code);
        
        
    }
    
    /**
     * A key pressed and released within one frame, such as FIRE, gives keypress=16, but keydown is
     * set and cleared in the same call. A quick tap is therefore seen as pressed for one frame and
     * never as held.
     */
    private synchronized void registerReleaseKey()
    {
        keypress = keypress_buf;
        keyrelease = keyrelease_buf;
        keydown |= keypress_buf;
        keydown &= ~keyrelease_buf;
        keypress_buf = 0;
        keyrelease_buf = 0;
    }
    
    /**
     * Leaves the already published keypress and keyrelease untouched until the next
     * registerReleaseKey().
     */
    public synchronized void clearKeys()
    {
    	keydown = 0;
    	keypress_buf = 0;
    	keyrelease_buf = 0;
    }
    public static boolean have_keyDown()
    {
    	return keydown != 0 ;
    }
    public static boolean have_key(int key)
    {
    	return (keydown & key) != 0 ;
    }
    
    public static boolean have_keyPressed(int key)
    {
    	return (keypress & key) != 0 ;
    }
    
    /**
     * Maps the negative codes -1..-7 and the digit keys onto KEY_* bits. Both a negative code and
     * a digit can give the same bit, as -1 and KEY_NUM2 both give KEY_UP; any other code gives 0.
     */
    private static int realKeyCode(int keyCode)
    {
        int i = 0;
        switch (keyCode)
        {
            case -1:
            case Canvas.KEY_NUM2:  //上
                i = KEY_UP;
                break;
            case -2:
            case Canvas.KEY_NUM8:  //下
                i = KEY_DOWN;
                break;
            case -3:
            case Canvas.KEY_NUM4:  //左
                i = KEY_LEFT;
                break;
            case -4:
            case Canvas.KEY_NUM6:  //右
                i = KEY_RIGHT;
                break;
            case -5:
            case Canvas.KEY_NUM5://中
                i = KEY_FIRE;
                break;
            case -6:
                i = KEY_SOFT_LEFT;
                break;
            case -7:
                i = KEY_SOFT_RIGHT;
                break;
                
            case Canvas.KEY_NUM0://0
                i = KEY_NUM0;
                break;
            case Canvas.KEY_NUM1://1
                i = KEY_NUM1;
                break;
            case Canvas.KEY_NUM3://3
                i = KEY_NUM3;
                break;
            case Canvas.KEY_NUM7://7
                i = KEY_NUM7;
                break;
            case Canvas.KEY_NUM9://9
                i = KEY_NUM9;
                break;
            case Canvas.KEY_STAR:// *
                i = KEY_STAR;
                break;
            case Canvas.KEY_POUND://#
                i = KEY_POUND;
                break;
                
            default:
                break;
        }
        return i;
    }
    
    public void resume()
    {
        // Only sets the flag; once run() has left its loop, this does not restart it.
        mainLoop = true;
    }
    
    public void stop()
    {
        mainLoop = false;
    }
    
    public void exitApp()
    {
        try
        {
            midlet.notifyDestroyed();
        }
        catch (Exception e)
        {
        }
    }
    
    public void run()
    {
        long start = 0;
        long diff = 0;
        long time = 0;
        // While hidden, the loop repeats without painting, updating or sleeping.
        while (mainLoop)
        {
        	if (isHidden)
        		continue;
            start = System.currentTimeMillis();
            repaint();
            // serviceRepaints() paints synchronously before updateFrame(), so each frame shows the
            // state left by the previous update.
            serviceRepaints();
            updateFrame();
            
            diff = System.currentTimeMillis() - start;
            // A frame that took 15 ms sleeps 25 ms; a frame of 40 ms or more does not sleep.
            if (diff < TIME)
            {
                try
                {
					Thread.sleep(TIME - diff);
                }
                catch (InterruptedException e){}
            }
        }
        exitApp();
    }
}
