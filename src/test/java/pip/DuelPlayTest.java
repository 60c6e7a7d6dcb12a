package pip;

import static org.junit.Assert.assertEquals;
import static pip.Play.await;

import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Game;
import unnamed.GameTask;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;
import unnamed.SkillMenu;

/**
 * Duels through the stand-in between the MIDlet's player and another one: a challenge refused with
 * key 9 goes back to the challenger, one accepted with key 7 is fought round by round (66 -> 67) to
 * a winner.
 */
public class DuelPlayTest {

  @Test
  public void aRefusedChallengeAndADuelToAWinner() throws Exception {
    Play.startServer();
    DisplayAccess access = Play.startClient();
    Play.enterWorld(access, "duelist", "pw");
    Play.RawClient rival = Play.RawClient.connect().enter("rival", "pw");

    rival.send(challenge(Game.player.charId));
    await("the challenge", () -> ScreenTask.findTaskByType(10) != null);
    access.keyPressed('9');
    access.keyReleased('9');
    PacketBuffer refused = rival.await("the refusal", p -> p.command == 63);
    refused.readByte();
    assertEquals("Отказался дуэли", refused.readString());

    rival.send(challenge(Game.player.charId));
    await("the second challenge", () -> ScreenTask.findTaskByType(10) != null);
    access.keyPressed('7');
    access.keyReleased('7');
    int duel = rival.await("the duel's start", p -> p.command == 65).readInt();
    await("the duel's screen", () -> Game.scene != null && Game.scene.mode == 18);
    GameTask screen = Game.scene;
    SkillMenu menu = screen.getExtraState();
    assertEquals("the duel's id", duel, menu.battleRound);

    // Each side strikes once a round (20 less half of 10); the challenger strikes first and wins.
    byte result = 0;
    int[] hp = new int[2]; // the rival's, the duelist's
    for (short turn = 1; result == 0; turn++) {
      PacketBuffer action = new PacketBuffer((short) 66);
      action.writeInt(duel);
      action.writeShort(turn);
      action.writeInt(1);
      action.writeInt(-1);
      action.writeInt(-1);
      rival.send(action);
      PacketBuffer round = rival.await("round " + turn, p -> p.command == 67);
      round.readByte();
      round.readInt();
      round.readShort();
      for (int n = round.readByte(); n > 0; n--) {
        round.readBytes();
      }
      for (int unit = 0; unit < 2; unit++) {
        round.readByte();
        round.readInt();
        round.readInt();
        hp[unit] = round.readInt();
        round.readInt();
        round.readInt();
        round.readInt();
        round.readByte();
        round.readBoolean();
        round.readInt();
      }
      result = round.readByte();
      assertEquals("the duelist's hp after round " + turn, Math.max(115 - 15 * turn, 0), hp[1]);
    }
    assertEquals("the challenger won", 1, result);
    assertEquals("the rival's hp: 7 blows", 115 - 7 * 15, hp[0]);
    await("the world", 3 * Play.WAIT, () -> Game.scene == null);
    assertEquals("the duelist lost", 2, menu.battleResult);
    assertEquals(0, Game.player.getStat(23));
  }

  /** The challenge (60) to a player, as the quick menu sends it. */
  static PacketBuffer challenge(int target) throws Exception {
    PacketBuffer p = new PacketBuffer((short) 60);
    p.writeInt(target);
    return p;
  }
}
