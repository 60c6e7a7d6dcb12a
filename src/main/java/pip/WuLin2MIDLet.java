/*
 * Connects the MIDlet lifecycle to the game: startApp builds the Game canvas once, shows it and
 * runs it on its own thread, pauseApp queues a type-14 screen task outside battle and forwards
 * hideNotify, and destroyApp or quit close the connection and reset the game.
 */
package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;
import unnamed.GameTask;
import unnamed.ScreenTask;
import unnamed.TextUtil;

public class WuLin2MIDLet extends MIDlet {
  /**
   * Guards startApp so that a resume after a pause does not build a second Game; destroyApp clears
   * it again.
   */
  public boolean started = false;
  public static WuLin2MIDLet instance = null;
  public static Display display = null;
  public static String channelId = null;

  public WuLin2MIDLet() {
    instance = this;
    return;
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    GameTask.loggingOut = true;
    GameTask.stopped = false;
    TextUtil.closeConnection();
    started = false;
    Game.resetGame();
  }

  public void pauseApp() {
    int battleId = Game.currentBattleId;
    // Only a negative currentBattleId queues the task; hideNotify runs either way.
    if (battleId < 0) {
      // queue a type-14 screen task unless one is already pending
      int queuePause = 1;
      for (int idx = 0; idx < ScreenTask.queue.size(); idx = idx + 1) {
        if (((ScreenTask) ScreenTask.queue.elementAt(idx)).getType() == 14) {
          queuePause = 0;
          break;
        }
      }
      if (queuePause != 0) {
        ScreenTask.enqueue(new ScreenTask(14, 0, 0));
      }
    }
    Game.instance.hideNotify();
    return;
  }

  public final void startApp() throws MIDletStateChangeException {
    if (!started) {
      started = true;
      instance = this;
      channelId = getAppProperty("ChannelID");
      // A missing ChannelID property becomes the empty string, so channelId is never null after
      // start.
      if (channelId == null) {
        channelId = "";
      }
      display = Display.getDisplay(this);
      Game game = new Game();
      Game.display = display;
      Game.display.setCurrent(game);
      new Thread(game).start();
    }
    return;
  }

  public final void quit() {
    // Separate try blocks let notifyDestroyed run even when destroyApp throws.
    try {
      this.destroyApp(true);
    } catch (Exception e) {
    }
    try {
      this.notifyDestroyed();
    } catch (Exception e) {
    }
  }
}
