package de.bb.monster.handy;

import de.dorrevik.Peer;
import de.bb.monster.handy.engine.Monster2;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents the current state of a midlets program flow.
 * Note that this handler does just represent the state. So put your reaction
 * on state changes in the code where you check that state and not here.
 */
public class GameState
{
	public Peer peer;
	public Monster2 opponent;
	public int timeLeft;
	/**
	 * These static fields are shared by every GameState instance.
	 */
	public static int menuSelection = 0;
	
	public static boolean online = false;
	public static boolean loggedIn = false;
	public static boolean ready = false;
	
	public byte state = 127;
	private Timer timer;
	
	public final void startCountdown(int timeInSeconds)
	{
		timeLeft = timeInSeconds;
		if (timer != null) timer.cancel();
		timer = new Timer();
		timer.scheduleAtFixedRate(
			new TimerTask()
			{
				private final GameState game;
				private final Timer countdown = timer;
				
				{ game = GameState.this; }
				
				@Override
				public final void run()
				{
					// Post-decrement: starting at 3, ticks at 0, 1, 2 and 3 s see 3, 2, 1 and 0.
					// The task cancels on the fourth tick, leaving -1.
					if (game.timeLeft-- <= 0) countdown.cancel();
				}
			}
			,0,1000);
	}
}
