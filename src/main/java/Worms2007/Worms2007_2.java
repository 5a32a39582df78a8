package Worms2007;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class Worms2007_2
        extends MIDlet
{
	private Worms2007_2 midlet = null;
	private GameScreen game = null;
	
	public Worms2007_2()
	{
		midlet = this;
	}
	
	public final void startApp()
	{
		// startApp runs again when the app resumes after pauseApp; this check keeps a single
		// GameScreen and a single loop across resumes.
		if (game == null)
		{
			game = new GameScreen(midlet);
			game.init(midlet);
			game.init();
			Display.getDisplay(this).setCurrent(game);
			Display.getDisplay(this).numColors();
			game.startLoop();
		}
	}
	
	public final void destroyApp(boolean unconditional)
	{
		game = null;
		System.gc();
		notifyDestroyed();
	}
	
	public final void pauseApp()
	{
		// Hiding the MIDlet pauses the game as hiding its canvas does; showing it again shows the
		// pause screen, and the right soft key resumes.
		game.onHide();
		game.yieldThread();
	}
	
	public final void quitApp()
	{
		midlet.destroyApp(false);
		midlet.notifyDestroyed();
		midlet = null;
	}
}
