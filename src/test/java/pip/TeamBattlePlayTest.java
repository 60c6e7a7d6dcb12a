package pip;

import static org.junit.Assert.assertEquals;
import static pip.BattlePlay.*;
import static pip.Play.await;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Game;
import unnamed.PacketBuffer;

/**
 * A team against the stand-in's bear: the leader (the MIDlet) walks into it, the member who follows
 * (over a raw socket) is pulled into the same battle (46 unasked, 47 -> 49); each round waits for
 * both, the bear takes a blow of 15 (20 less half its armour 10) from each and bites (106 less half
 * of 10: 101) the member, then the leader, in turn; the leader drinks a potion in the third round, in
 * which the member falls, and fights on alone.
 * The bear meeting the leader again as the battle opens splits nothing.
 */
public class TeamBattlePlayTest {

  @Test
  public void theLeaderAndItsFollowerFightTheBearTogether() throws Exception {
    start("leader");
    int me = Game.player.charId;
    Play.RawClient member = SocialPlayTest.follower(access, "member");

    Play.hold(access, Canvas.DOWN, "the row below", () -> Game.player.worldY >= 17 * Game.tileHeight);
    Play.hold(access, Canvas.LEFT, "the bear", () -> battle());
    PacketBuffer request = Play.awaitSent("the battle request", p -> p.command == 45);
    assertEquals("the team's battle", me, request.readInt());
    int battle = member.await("the member pulled in", p -> p.command == 46).readInt();
    assertEquals("one battle", menu.battleRound, battle);
    member.send(joined(battle, me, member.id));
    await("both on the leader's side", () -> menu.allyUnits.size() == 2);
    meetAgain(request.readInt()); // the leader asks again: it joins the same battle, with the member
    await("both on the leader's side again", () -> menu.allyUnits.size() == 2);
    assertEquals("still one battle", battle, menu.battleRound);

    int bear = enemy().getStat(23);
    int[] hp = {115, 115}; // the leader's, the member's
    for (short turn = 1; turn <= 3; turn++) {
      short sent = turn;
      round(() -> {
        if (sent == 3) {
          drink(); // the leader, bitten, drinks a potion (50 hp)
        } else {
          fight();
        }
        member.send(blow(51, battle, sent));
      });
      bear -= turn == 3 ? 15 : 30;
      hp[0] += turn == 3 ? 50 : 0;
      hp[turn % 2] = Math.max(hp[turn % 2] - 101, 0);
      assertEquals("the bear after round " + turn, bear, enemy().getStat(23));
      assertEquals("the leader after round " + turn, hp[0], Game.player.getStat(23));
      int[] records = records(member.await("round " + turn, p -> p.command == 52), 3); // leader, member, bear
      assertEquals("the member after round " + turn, hp[1], records[1]);
      assertEquals("the leader on the member's side", hp[0], records[0]);
      assertEquals("the member's result", turn == 3 ? 2 : 0, records[3]);
    }

    // The member has fallen; the leader fights on alone until the bear's bite, then comes back.
    while (Game.scene == screen) {
      round(() -> fight());
    }
    assertEquals("lost", 2, menu.battleResult);
    await("the leader's respawn", 2 * Play.WAIT, () -> Game.scene == null && Game.player.worldX == 16 * Game.tileWidth
        && Game.player.worldY == 16 * Game.tileHeight);
    assertEquals("still leading", 1, Game.commandRole);
  }
}
