package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pip.BattlePlay.*;
import static pip.Play.await;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Game;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;

/**
 * A monster flagged for the server (the stand-in's bandit): the battle goes through 45/46 and a
 * 51 -> 52 exchange each round, with the blows the stand-in computes (the player's attack 2 x 10
 * less half the bandit's armour 6: 17; the bandit's 25 less half the player's 10: 20).
 */
public class ServerBattlePlayTest {

  @Test
  public void aServerBattleToAWin() throws Exception {
    start("raider");
    // Two rows up, then left to the bandit, off the door's row.
    Play.hold(access, Canvas.UP, "the row above", () -> Game.player.posY2 <= 14 * Game.tileHeight);
    Play.hold(access, Canvas.LEFT, "the bandit", () -> Game.scene != null && Game.scene.mode == 18);
    screen = Game.scene;
    menu = screen.getExtraState();
    PacketBuffer request = Play.awaitSent("the battle request", p -> p.command == 45);
    request.readInt();
    assertEquals("the bandit", monster(103).typeCode, request.readInt());
    assertEquals("the battle's id", Game.activeDialog, menu.battleRound);

    // Without items to use, the player fights each round by itself: the bandit's 61 hp take 4 blows.
    await("the battle's end", 6 * Play.WAIT, () -> Game.scene != screen);
    assertEquals("won", 1, menu.battleResult);
    Play.awaitSent("the fourth round", p -> p.command == 51 && p.readInt() == menu.battleRound
        && p.readShort() == 4);
    assertEquals("the bandit's hp", 0, enemy().getStat(23));
    assertEquals("three bites", 115 - 3 * 20, Game.player.getStat(23));
    await("the world and the reward", () -> Game.scene == null && ScreenTask.findTaskByType(4) != null);
    assertFalse("the bandit is gone", monster(103).active);
  }
}
