package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pip.BattlePlay.*;
import static pip.Play.await;
import static pip.Play.position;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Actor;
import unnamed.AssetLoader;
import unnamed.Game;
import unnamed.NetConnection;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;

/**
 * Duels through the stand-in, challenged from the quick menu of the MIDlet's player on another one:
 * a refused challenge comes back to the challenger as a notice, an accepted one is fought round by
 * round (66 -> 67) to a winner; the loser, challenging again at once, can win.
 */
public class DuelPlayTest {

  @Test
  public void aRefusedChallengeAndADuelToAWinner() throws Exception {
    Play.startServer();
    access = Play.startClient();
    Play.enterWorld(access, "duelist", "pw");
    Play.RawClient rival = Play.RawClient.connect().enter("rival", "pw");
    rival.send(position(Game.mapId, Game.player.worldX + 8, Game.player.worldY));
    await("the rival beside", () -> Actor.focusId == rival.id);

    int challenge = challenge(rival);
    PacketBuffer no = new PacketBuffer((short) 63);
    no.writeByte((byte) 0);
    no.writeString("Не сейчас");
    no.writeInt(challenge);
    rival.send(no);
    await("the refusal's notice", () -> NoticePlayTest.noticed("Запрос не выполнен:Не сейчас"));

    PacketBuffer yes = new PacketBuffer((short) 64);
    yes.writeInt(challenge(rival));
    yes.writeShort((short) 1);
    rival.send(yes);
    int duel = rival.await("the duel's start", p -> p.command == 65).readInt();
    await("the duel's screen", () -> battle());
    assertEquals("the duel's id", duel, menu.battleRound);

    // Each side strikes once a round (20 less half of 10), the challenger first, so it wins.
    byte result = 0;
    int[] hp = new int[2]; // the rival's, the duelist's
    for (short turn = 1; result == 0; turn++) {
      rival.send(blow(66, duel, turn));
      round(() -> fight());
      int[] records = records(rival.await("round " + turn, p -> p.command == 67), 2); // the challenger's first
      hp[0] = records[1];
      hp[1] = records[0];
      result = (byte) records[2];
      assertEquals("the rival's hp after round " + turn, Math.max(115 - 15 * turn, 0), hp[0]);
    }
    assertEquals("the rival lost", 2, result);
    assertEquals("the duelist's hp: 7 blows", 115 - 7 * 15, hp[1]);
    await("the world", () -> Game.scene == null);
    assertEquals("the duelist won", 1, menu.battleResult);
    assertEquals(hp[1], Game.player.getStat(23));
    await("the winner's notice", () -> NoticePlayTest.noticed("duelist побеждает в дуэли"));

    // The rival, left at 0 hp, challenges again and strikes first; the duelist escapes.
    PacketBuffer again = new PacketBuffer((short) 60);
    again.writeInt(Game.player.charId);
    rival.send(again);
    await("the challenge's box", () -> !ScreenTask.queue.isEmpty());
    Play.pressKey(access, '7'); // accepts
    int second = rival.await("the second duel's start", p -> p.command == 65).readInt();
    await("the second duel's screen", () -> battle());
    rival.send(blow(66, second, (short) 1));
    round(() -> choose(ESCAPE));
    await("the world", () -> Game.scene == null);
    await("the former loser's win", () -> NoticePlayTest.noticed("rival побеждает в дуэли"));
    rival.await("the win told to the rival", p -> p.command == 221 && p.readString().startsWith("rival"));
  }

  /** Challenges the rival from the quick menu's fourth entry; returns the challenge's id. */
  static int challenge(Play.RawClient rival) throws Exception {
    Play.press(access, Canvas.FIRE);
    Play.awaitMenu("ui_quickmenu");
    PacketBuffer[] offer = new PacketBuffer[1];
    Play.holdKey(access, '4', "the challenge", () -> (offer[0] = rival.poll(p -> p.command == 60)) != null);
    assertEquals("from the duelist", Game.player.charId, offer[0].readInt());
    assertEquals("duelist", offer[0].readString());
    offer[0].readInt();
    offer[0].readShort();
    offer[0].readInt();
    await("the quick menu closed", () -> !AssetLoader.hasWork());
    assertTrue("no answer awaited", NetConnection.pendingTimeouts.isEmpty()); // else a time-out after 60 s
    return offer[0].readInt();
  }
}
