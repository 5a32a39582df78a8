/*
 * Shows three full-screen images in turn, each centred on its own background colour, and leaves by
 * setting the game screen's state to 0. Each paint call first lets tick advance the image by
 * elapsed time, and handleInput advances it on a key press; both share the static counters that
 * the constructor resets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen
{
	private GameScreen gameScreen;

	private GameContext gameData;

	/**
	 * Counts whole seconds spent on the current image. It is static, so all instances share it.
	 */
	private static int tickInCycle;

	private static int cycleCount;

	public long lastTickTime;

	public SplashScreen(GameScreen gameScreen, GameContext gameData)
	{
		this.gameScreen = gameScreen;
		this.gameData = gameData;

		tickInCycle = 0;
		cycleCount = 0;
		lastTickTime = System.currentTimeMillis();
	}

	public final void paint(Graphics g)
	{
		int screenWidth = gameScreen.screenWidth;
		int screenHeight = gameScreen.screenHeight;

		// Time only moves forward while paint is being called, so images change only during
		// repaints.
		tick();

		// Any exception thrown while drawing is dropped, leaving what was already painted.
		try 
		{
			switch (cycleCount)
			{
			case 0:
				g.setColor(0x00FFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);

				// Centring subtracts half the image from half the screen: a 240-wide screen and a
				// 100-wide image give x = 120 - 50 = 70.
				g.drawImage(GameContext.splashImage, (screenWidth >> 1)
						- (GameContext.splashImage.getWidth() >> 1), (screenHeight >> 1)
						- (GameContext.splashImage.getHeight() >> 1), 0);
				break;

			case 1:
				g.setColor(0x002F63B3);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.drawImage(GameContext.loadingImage, (screenWidth >> 1)
						- (GameContext.loadingImage.getWidth() >> 1), (screenHeight >> 1)
						- (GameContext.loadingImage.getHeight() >> 1), 0);
				break;

			case 2:
				g.setColor(0x007C87A9);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.drawImage(GameContext.titleImage, (screenWidth >> 1)
						- (GameContext.titleImage.getWidth() >> 1), (screenHeight >> 1)
						- (GameContext.titleImage.getHeight() >> 1), 0);
			}
		} catch (Exception e)
		{
		}

	}

	public final void handleInput()
	{
		if (GameScreen.keyPending == 1)
		{
			if (((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT)
					|| ((GameScreen.keyState & GameEngine.CONSOLE_RIGHT_SOFT_KEY) == GameEngine.CONSOLE_RIGHT_SOFT_KEY)
					|| ((GameScreen.keyState & GameEngine.GAME_KEY_SELECT) == GameEngine.GAME_KEY_SELECT))
			{
				cycleCount++;
				// A key press past the last image keeps cycleCount at 2 and leaves the splash by
				// setting state to 0.
				if (cycleCount > 2)
				{
					cycleCount--;
					gameScreen.state = 0;
				}
			}

			// Clearing the flag after every check means one press advances at most one image.
			GameScreen.keyPending = 0;

		}
	}

	// advances to the next image every three seconds
	private void tick()
	{
		long timeChange = System.currentTimeMillis() - lastTickTime;

		if (timeChange >= 1000)
		{
			// The clock restarts from now rather than adding 1000, so a late call is not caught
			// up: a tick seen at 1500 ms makes the next one due at 2500 ms.
			lastTickTime = System.currentTimeMillis();

			tickInCycle++;

			if (tickInCycle == 3)
			{
				tickInCycle = 0;
				cycleCount++;
				if (cycleCount > 2)
				{
					gameScreen.state = 0;
				}
			}
		}

	}

}
