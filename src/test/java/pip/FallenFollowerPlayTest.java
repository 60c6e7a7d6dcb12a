package pip;

import static org.junit.Assert.assertEquals;
import static pip.BattlePlay.*;
import static pip.Play.await;
import static pip.Play.position;
import static pip.SocialPlayTest.invitation;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import unnamed.Game;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;

/**
 * A member who falls is not pulled into its leader's next battle: the MIDlet follows a raw leader in
 * the mountains, falls to the bear alone (34), then in the leader's battle with it (52); each time the
 * leader meets the bandit at once and fights it alone while the member comes back at the arrival, and
 * once the member follows again, the leader's next battle has both.
 */
public class FallenFollowerPlayTest {
  static Play.RawClient leader;

  /** The MIDlet follows again (the right soft key). */
  static void follow() throws Exception {
    await("not following", () -> Game.commandRole == 0);
    Play.pressKey(access, -7);
    await("following", () -> Game.commandRole == 1);
  }

  /** Waits until the stand-in has taken the member's fall (34), which the tap passes on after it shows it. */
  static void fallTaken() throws Exception {
    Field players = Class.forName("standin.GameServer").getDeclaredField("players");
    players.setAccessible(true);
    Object member = ((Map<?, ?>) players.get(null)).get("member");
    Field following = member.getClass().getDeclaredField("following");
    following.setAccessible(true);
    await("the stand-in to take the fall", () -> {
      try {
        return !following.getBoolean(member);
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
  }

  /** The leader meets a monster (45 naming its team); returns the battle's 46. */
  static PacketBuffer meet(int typeCode) throws Exception {
    PacketBuffer request = new PacketBuffer((short) 45);
    request.writeInt(leader.id);
    request.writeInt(typeCode);
    leader.send(request);
    return leader.await("the battle", p -> p.command == 46);
  }

  /** The leader meets the bandit, finds itself alone in the battle, and fights it to its end. */
  static void banditAlone() throws Exception {
    int battle = meet(103).readInt();
    leader.send(joined(battle, leader.id, leader.id));
    PacketBuffer allies = leader.await("the players fighting", p -> p.command == 49);
    allies.readInt();
    allies.readInt();
    assertEquals("the leader alone", 1, allies.readByte());
    for (short turn = 1; ; turn++) {
      leader.send(blow(51, battle, turn));
      if (records(leader.await("round " + turn, p -> p.command == 52), 2)[2] != 0) {
        return;
      }
    }
  }

  /** The MIDlet back at the arrival, its count and its move done. */
  static void respawn() throws Exception {
    await("the respawn", 3 * Play.WAIT, () -> Game.scene == null && Game.player.worldX == 16 * Game.tileWidth
        && Game.player.worldY == 16 * Game.tileHeight && ScreenTask.queue.isEmpty());
  }

  @Test
  public void aFallenMemberComesBackAndIsPulledInOnceItFollowsAgain() throws Exception {
    start("member");
    int me = Game.player.charId;
    leader = Play.RawClient.connect().enter("chief", "pw");
    leader.send(position(Game.mapId, Game.player.worldX + 8, Game.player.worldY));
    leader.send(invitation(leader.id, me));
    await("the invitation box", () -> ScreenTask.queue.size() > 0
        && ((ScreenTask) ScreenTask.queue.elementAt(0)).getType() == 11);
    Play.pressKey(access, '1'); // accepts
    follow();

    // Alone: the bear meets the member, which falls.
    ScreenTask.startBattle(Arrays.asList(Game.monsters).indexOf(monster(102)));
    await("the bear's battle", () -> battle());
    while (Game.scene == screen) {
      round(() -> fight());
    }
    Play.awaitSent("the defeat", p -> p.command == 34 && p.readByte() == 2);
    fallTaken();
    banditAlone();
    respawn();
    assertEquals("never pulled in", 0, Play.countSent(p -> p.command == 47));

    // In the leader's battle: the member, back with 1 hp, falls to the bear's first bite.
    follow();
    int battle = meet(102).readInt();
    await("the member pulled in", () -> battle() && menu.allyUnits.size() == 2);
    round(() -> {
      fight();
      leader.send(blow(51, battle, (short) 1));
    });
    assertEquals("the member's fall", 2, menu.battleResult);
    leader.await("round 1", p -> p.command == 52);
    leader.send(blow(51, battle, (short) 2));
    assertEquals("the leader's fall", 2, records(leader.await("round 2", p -> p.command == 52), 3)[3]);
    banditAlone();
    respawn();
    assertEquals("pulled in once", 1, Play.countSent(p -> p.command == 47));

    follow();
    int next = meet(102).readInt();
    await("both in the leader's next battle", () -> battle() && menu.allyUnits.size() == 2 && menu.battleRound == next);
  }
}
