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
 * 51 -> 52 exchange each round that the player chooses, with the blows the stand-in computes (the
 * player's attack 2 x 10 less half the bandit's armour 6: 17; the bandit's 25 less half the player's
 * 10: 20), a potion and the healing skill on the player, shown on the battle screen and the potion's
 * count in the backpack.
 */
public class ServerBattlePlayTest {

  @Test
  public void aServerBattleToAWin() throws Exception {
    start("raider");
    // Two rows up, then left to the bandit, off the door's row.
    Play.hold(access, Canvas.UP, "the row above", () -> Game.player.worldY <= 14 * Game.tileHeight);
    Play.hold(access, Canvas.LEFT, "the bandit", () -> battle());
    PacketBuffer request = Play.awaitSent("the battle request", p -> p.command == 45);
    request.readInt();
    assertEquals("the bandit", monster(103).typeCode, request.readInt());
    assertEquals("the battle's id", Game.currentBattleId, menu.battleRound);
    int battle = menu.battleRound;
    meetAgain(103); // the bandit meets the player again as the battle opens
    assertEquals("still one battle", battle, menu.battleRound);

    // The player chooses each round (the server leaves it ready); the bandit's 61 hp take 4 blows,
    // and before the last one the player drinks a potion (50 hp), then heals (30 hp for 10 MP).
    for (short turn = 1; Game.scene == screen; turn++) {
      short sent = turn;
      int mp = Game.player.getStat(24);
      int[] hp = round(() -> {
        if (sent == 4) {
          drink();
        } else if (sent == 5) {
          choose(SKILL);
          Play.press(access, Canvas.DOWN);
          Play.press(access, Canvas.FIRE); // the second skill, on the player itself
        } else {
          fight();
        }
      });
      Play.awaitSent("round " + turn, p -> p.command == 51 && p.readInt() == menu.battleRound && p.readShort() == sent);
      int gained = turn == 4 ? 50 : turn == 5 ? 30 : 0;
      assertEquals("the blow", Math.max(hp[1] - (gained > 0 ? 0 : 17), 0), enemy().getStat(23));
      assertEquals("the bite", (enemy().getStat(23) == 0 ? hp[0] : hp[0] - 20) + gained, Game.player.getStat(23));
      assertEquals("the MP", turn == 5 ? mp - 10 : mp, Game.player.getStat(24));
      assertEquals("the hp shown", Game.player.getStat(23), Game.player.hpSnapshot);
      assertEquals("the MP shown", Game.player.getStat(24), Game.player.mpSnapshot);
    }
    assertEquals("won", 1, menu.battleResult);
    assertEquals("five bites, a potion and the healing", 115 - 5 * 20 + 50 + 30, Game.player.getStat(23));
    await("the world and the reward", () -> Game.scene == null && ScreenTask.findTaskByType(4) != null);
    assertFalse("the bandit is gone", monster(103).active);
    while (!ScreenTask.queue.isEmpty()) {
      Play.press(access, Canvas.FIRE); // the reward's box
    }
    BackpackPlayTest.access = access;
    BackpackPlayTest.choose(BackpackPlayTest.openBackpack(), "Вещи");
    Play.awaitPainted("Лечебное зелье x 2"); // of 3
  }
}
