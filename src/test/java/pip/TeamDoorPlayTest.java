package pip;

import static org.junit.Assert.assertEquals;
import static pip.Play.await;
import static pip.Play.position;
import static pip.SocialPlayTest.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Game;

/** A team through the doors to another chapter: the leader's screen draws its follower on each new map. */
public class TeamDoorPlayTest {

  @Test
  public void aFollowingMemberIsDrawnBesideItsLeaderOnAnotherChapterAndBack() throws Exception {
    SocialPlayTest.enter();
    Play.RawClient member = follower(access, "follower");

    Play.hold(access, Canvas.DOWN, "the doors' row", () -> Game.player.worldY >= 17 * Game.tileHeight);
    for (int map : new int[] {2 << 4, 1 << 4}) { // the mountains and back
      Play.hold(access, map == 1 << 4 ? Canvas.LEFT : Canvas.RIGHT, "map " + map, () -> Game.mapId == map && Game.scene == null);
      member.send(position((short) map, Game.player.worldX - 16, Game.player.worldY));
      await("the member on map " + map, () -> Game.findTeamMember(member.id).faction == map);
      Thread.sleep(500);
      assertEquals("the member drawn on map " + map, map, Game.findTeamMember(member.id).faction);
    }
  }
}
