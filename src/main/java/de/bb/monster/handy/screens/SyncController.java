/*
 * Steps a two-peer fight turn by turn through the byte state. One side is master, the other slave.
 * Moves go 0 or 6 to 1, 1 to 2, 2 to 3, 3 to 4, 4 to 5 and 5 to 6. abort jumps to 50, and 50 moves
 * to 60. Timeouts give 61 or 62, which then hold, and any other state falls back to 0. Transitions
 * come from setLocalState, startSync, pulse, advanceIfReady and incoming messages, all under lock.
 * A one-second countdown timer ends the cycle on expiry. Each change sets changed for
 * consumeChanged to read.
 */
package de.bb.monster.handy.screens;

import de.dorrevik.MessageHandler;
import de.dorrevik.Peer;
import de.bb.monster.handy.engine.Artifact;
import de.bb.monster.handy.engine.FightEngine;
import de.bb.monster.handy.engine.Monster2;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class SyncController
  implements MessageHandler
{
  /**
   * Both counts are ticks of the one-second countdown timer.
   */
  public int timeout = 45;
  public int turnTime = 150;
  private Artifact peerArtifact;
  private Artifact ownArtifact;
  public FightEngine syncEngine;
  public byte state;
  private Timer timer;
  private boolean slaveReady;
  private boolean isMaster;
  public int countdown;
  private boolean changed;
  private Peer connection;
  private Object lock = new Object();

  public SyncController(boolean p_isMaster, Monster2 p_ownMonster, Monster2 p_opponent, Peer p_connection, boolean p_withTimeout)
  {
    this.isMaster = p_isMaster;
    this.connection = p_connection;
    this.syncEngine = new FightEngine(p_ownMonster, p_opponent);
    this.state = 0;

    if (!p_withTimeout)
    {
      // A very large count means the countdown never expires in practice.
      this.timeout = 2147483;
      this.turnTime = 2147483;
    }

    startCountdown(this.timeout);

    this.changed = true;
  }

  public synchronized byte[] request(Peer peer, String p_command, byte[] dataBytes)
  {
    synchronized (this.lock)
    {
      // "U" is the reply for any command not handled below.
      byte[] data = "U".getBytes();

      if (p_command.equals("FIGHT_UPGRADE_MASTER"))
      {
        data = "OK".getBytes();
        advanceState();
      }
      else if (p_command.equals("SYNC_MASTER"))
      {
        // Engine state is loaded from the peer only in state 3; in any state the sender gets "OK"
        // and the state advances.
        if (this.state == 3) {
          this.syncEngine.loadState(dataBytes);
        }
        data = "OK".getBytes();
        advanceState();
        if (this.syncEngine.finished) {
          // A finished fight stops the countdown.
          this.timer.cancel();
        }
      }
      return data;
    }
  }

  public synchronized void deliver(Peer peer, String p_command, byte[] dataBytes)
  {
    synchronized (this.lock)
    {
      try
      {
        if (p_command.equals("FIGHT_UPGRADE_SLAVE"))
        {
          this.peerArtifact = new Artifact(dataBytes);
          // peerArtifact holds the peer's artifact, and ownArtifact the one passed to setLocalState.
          // Whichever of the two arrives second triggers the FIGHT_UPGRADE_MASTER reply.
          if (this.ownArtifact != null) this.connection.receiveFrom("FIGHT_UPGRADE_MASTER", this.ownArtifact.toBytes(2));
        }
        else if (p_command.equals("FIGHT_UPGRADE_MASTER"))
        {
          advanceState();
        }
        else if (p_command.equals("SYNC_MASTER_START"))
        {
          advanceState();
        }
        else if (p_command.equals("SYNC_MASTER"))
        {
          advanceState();
        }
        else if (p_command.equals("SYNC_SLAVE"))
        {
          this.slaveReady = true;

          // Only in state 6 does the slave's readiness trigger the next SYNC_MASTER round at once;
          // otherwise pulse picks up slaveReady.
          if (this.state == 6) this.connection.receiveFrom("SYNC_MASTER", String.valueOf(this.syncEngine.round).getBytes());
        }
      }
      catch (IOException e)
      {
        onTimeout();
        e.printStackTrace();
      }
    }
  }

  private void sendSync()
  {
    synchronized (this.lock)
    {
      // Computes the round from both artifacts; peerArtifact may still be null here if the slave's
      // artifact has not arrived.
      this.syncEngine.fight(this.ownArtifact, this.peerArtifact);

      if (this.syncEngine.finished) this.timer.cancel();
      try
      {
        this.connection.receiveFrom("SYNC_MASTER", this.syncEngine.saveState());
      }
      catch (IOException e)
      {
        onTimeout();
        e.printStackTrace();
      }
    }
  }

  private void advanceState()
  {
    synchronized (this.lock)
    {
      byte nextState = 0;
      // Entering state 1 clears both artifacts and slaveReady and restarts the full timeout.
      if ((this.state == 0) || (this.state == 6)) {
        nextState = 1;

        this.peerArtifact = null;
        this.ownArtifact = null;

        this.slaveReady = false;

        startCountdown(this.timeout);
      } else if (this.state == 1) {
        nextState = 2;
      } else if (this.state == 2) {
        this.slaveReady = false;
        if (this.isMaster) {
          // The period is 1000 ms, but the task cancels itself after its first run, so sendSync
          // runs once, 200 ms after state 2 is left; its timer is then cancelled too.
          final Timer round = new Timer();
          round.schedule(new TimerTask()
          {
            public final void run()
            {
              SyncController.this.sendSync();
              cancel();
              round.cancel();
            }
          }
          , 200, 1000);
        }
        nextState = 3;
      } else if (this.state == 3) {
        // The running countdown timer is not restarted; the turn time is simply written into the
        // counter it decrements.
        this.countdown = this.turnTime;
        nextState = 4;
      } else if (this.state == 4) {
        nextState = 5;
      } else if (this.state == 5) {
        nextState = 6;
      } else if (this.state == 50) {
        this.timer.cancel();
        nextState = 60;
      } else if ((this.state == 62) || (this.state == 61))
      {
        nextState = this.state;
      }
      // Any state without a branch, including 60, resets to 0.
      this.state = nextState;

      this.changed = true;
    }
  }

  private void startCountdown(int p_count)
  {
    this.countdown = p_count;
    if (this.timer != null) this.timer.cancel();
    this.timer = new Timer();
    this.timer.schedule(new TimerTask()
    {
      public final void run()
      {
        // Post-decrement means the first tick runs immediately, and expiry comes p_count seconds
        // after the start. E.g. with 3 the checks see 3, 2, 1 and then 0 at 3000 ms, and countdown
        // ends at -1.
        if (SyncController.this.countdown-- == 0) {
          cancel();
          SyncController.this.onTimeout();
        }
      }
    }
    , 0, 1000);
  }

  private void onTimeout()
  {
    synchronized (this.lock)
    {
      System.out.println("TIMEOUT");
      // A timeout in states 2, 3 or 6 gives 62, any other state gives 61, and both then stay put.
      this.state = (byte) ((this.state == 6) || (this.state == 3) || (this.state == 2) ? 62 : 61);

      this.changed = true;
      this.timer.cancel();
    }
  }

  public final void setLocalState(Artifact p_localState)
  {
    synchronized (this.lock)
    {
      try
      {
        // A null artifact is replaced by a placeholder so toBytes can still be sent.
        if (p_localState == null)
          p_localState = new Artifact("NULL", 0, true);
        this.ownArtifact = p_localState;

        if (this.isMaster)
        {
          if (this.peerArtifact != null) this.connection.receiveFrom("FIGHT_UPGRADE_MASTER", this.ownArtifact.toBytes(2));
        }
        else {
          this.connection.sendTo("FIGHT_UPGRADE_SLAVE", this.ownArtifact.toBytes(2));
        }
        advanceState();
      }
      catch (IOException e)
      {
        onTimeout();
        e.printStackTrace();
      }
    }
  }

  public final void startSync()
  {
    try
    {
      if (this.isMaster)
      {
        this.connection.sendTo("SYNC_MASTER_START", String.valueOf(this.syncEngine.round).getBytes());
        advanceState();
      }
    }
    catch (IOException e)
    {
      onTimeout();
      e.printStackTrace();
    }
  }

  public final void pulse()
  {
    synchronized (this.lock)
    {
      try
      {
        if (this.isMaster)
        {
          // The master sends a round only after the slave has reported ready; the slave reports
          // every pulse.
          if (this.slaveReady) {
            this.connection.receiveFrom("SYNC_MASTER", String.valueOf(this.syncEngine.round).getBytes());
          }
        }
        else {
          this.connection.sendTo("SYNC_SLAVE", String.valueOf(this.syncEngine.round).getBytes());
        }
        advanceState();
      }
      catch (IOException e)
      {
        onTimeout();
        e.printStackTrace();
      }
    }
  }

  /**
   * Read-and-clear, under the lock.
   */
  public final boolean consumeChanged()
  {
    synchronized (this.lock)
    {
      boolean c = this.changed;
      this.changed = false;
      return c;
    }
  }

  public final void advanceIfReady()
  {
    synchronized (this.lock)
    {
      // Only state 4 moves forward here; every other state is left as is.
      if (this.state == 4) {
        advanceState();
      }
    }
  }

  /**
   * Under the lock. The next advanceState moves 50 to 60 and cancels the countdown.
   */
  public final void abort() {
    synchronized (this.lock)
    {
      this.changed = true;
      // The countdown keeps running until the next advanceState takes 50 to 60.
      this.state = 50;
    }
  }

}
