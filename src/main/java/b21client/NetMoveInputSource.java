/*
 * Plays one colour of a game from network packets and reports the game's own events back through
 * the packet producer. GAME_INIT registers it with the consumer and fixes its colour, and moves
 * are accepted only once setGameController has supplied a controller. Promotion values are shifted
 * on the way in and shifted back on the way out.
 */
package b21client;

import b21.swing.event.AbstractEvent;
import b21.swing.event.AbstractEventListener;

import b21db.game.GameController;
import b21db.game.GameEvent;
import b21db.game.MoveInputSource;

public class NetMoveInputSource
  implements MoveInputSource, AbstractEventListener
{
  protected GameController gc;
  /**
   * True when this source plays white; set on GAME_INIT from whether the game names it as the
   * black player.
   */
  protected boolean white;
  protected GameManager gm;
  protected PacketConsumer pc;
  protected PacketProducer pp;
  
  public NetMoveInputSource(GameManager gm, PacketConsumer pc, PacketProducer pp)
  {
    this.gm = gm;
    this.pc = pc;
    this.pp = pp;
  }
  
  public int requestPromotion()
  {
    return 1;
  }
  
  public void setGameController(GameController gc)
  {
    this.gc = gc;
  }
  
  public void processAbstractEvent(AbstractEvent e)
  {
    // Acts only on Move events from its own consumer, once a controller is set, and only while it
    // is this colour's turn; anything else is left unconsumed.
    if ((e.getSource() == this.pc) && (this.gc != null) && (e.getCommand().equals("Move")) && (this.gc.isWhiteMove() == this.white))
    {
      Integer[] move = (Integer[])e.getData();
      int from = move[0].intValue();
      int to = move[1].intValue();
      int promotion;
      // Example: data {12, 28, 3, 95} gives promotion 2; with equal cells, {5, 5, 2, 95} gives 8
      // on black's turn and 2 on white's.
      if (from != to)
      {
        promotion = move[2].intValue() - 1;
      }
      else
      {
        promotion = move[2].intValue();
        if (!this.gc.isWhiteMove()) {
          promotion += 6;
        }
      }
      this.gc.selectLast();
      this.gc.addMove(this, from, to, promotion);
      
      // The clock arrives in whole seconds, so 95 becomes 95000 ms.
      long time = move[3].intValue() * 1000L;
      if (this.gc != null) {
        this.gc.correctTime(this.white, time);
      }
      e.consume();
    }
  }
  
  public void processGameEvent(GameEvent e)
  {
    long time;
    if (e.getID() == GameEvent.GAME_INIT)
    {
      try
      {
        // Removing before adding keeps a repeated GAME_INIT from registering this listener twice;
        // a failed removal is ignored.
        this.pc.removeAbstractEventListener(this);
      }
      catch (Exception ex) {}
      this.pc.addAbstractEventListener(this);
      this.white = (e.blackPlayer != this);
    }
    else if (e.getID() == GameEvent.GAME_STOPPED)
    {
      this.pc.removeAbstractEventListener(this);
      if (this.pp != null) {
        // Each stop cause, and for cause 0 each forced result, maps to one result code, with
        // e.result == 1 choosing between paired codes; unmatched values send nothing.
        if (e.stopCause == 0) {
          switch (e.forceResult)
          {
          case 1: 
          case 6: 
            this.pp.sendResult(e.result == 1 ? 14 : 15);
            break;
          case 2: 
            this.pp.sendResult(1);
            break;
          case 3: 
            this.pp.sendResult(4);
            break;
          case 4: 
            this.pp.sendResult(3);
            break;
          case 5: 
            this.pp.sendResult(2);
            break;
          case 7: 
            this.pp.sendResult(e.result == 1 ? 20 : 21);
          }
        } else if (e.stopCause == 1) {
          this.pp.sendResult(9);
        } else if (e.stopCause == 2) {
          this.pp.sendResult(e.result == 1 ? 6 : 5);
        } else if (e.stopCause == 3) {
          this.pp.sendResult(e.result == 0 ? 13 : e.result == 1 ? 11 : 12);
        } else if (e.stopCause == 4) {
          if (e.result != 3) {
            this.pp.sendResult(e.result == 1 ? 8 : 7);
          } else {
            this.pp.sendResult(4);
          }
        }
      }
    }
    else if (e.getID() == GameEvent.MOVE)
    {
      // Only moves of the colour this source does not play are sent. The mover's clock in ms is
      // rounded up to whole seconds: 95001 gives 96, 95000 gives 95.
      if ((e.white != this.white) && (this.pp != null))
      {
        if (e.white) {
          time = e.whiteTime;
        } else {
          time = e.blackTime;
        }
        int prom = e.promoteTo;
        // A nonzero promotion goes up by one when the cells differ, and values above 6 drop by 6
        // when they match, reversing the decoding in processAbstractEvent.
        if (e.fromCell != e.toCell)
        {
          if (prom != 0) {
            prom++;
          }
        }
        else if (prom > 6) {
          prom -= 6;
        }
        this.pp.sendMove(e.fromCell, e.toCell, prom, 
          (int)((999L + time) / 1000L));
      }
    }
    else if ((e.getID() == GameEvent.CANCEL_OFFERED) && (this.pp != null)) {
      // An active status of 1 sends a cancel request; any other status sends an abort.
      if (Client.getActiveStatus() == 1) {
        this.pp.sendCancelGame();
      } else {
        this.pp.sendAbortGame();
      }
    }
  }
}
