package pip;

import static org.junit.Assert.assertEquals;
import static pip.BattlePlay.*;
import static pip.Play.await;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Game;

/** A battle lost against the stand-in's bear: the player comes back at the map's respawn point. */
public class DefeatPlayTest {

  @Test
  public void aDefeatRespawns() throws Exception {
    start("loser");
    // A row down, then left to the bear, off the door's row.
    Play.hold(access, Canvas.DOWN, "the row below", () -> Game.player.worldY >= 17 * Game.tileHeight);
    Play.hold(access, Canvas.LEFT, "the bear", () -> battle());
    while (Game.scene == screen) {
      round(() -> fight());
    }
    assertEquals("lost", 2, menu.battleResult);
    Play.awaitSent("the defeat", p -> p.command == 34 && p.readByte() == 2);
    await("the respawn", 2 * Play.WAIT, () -> Game.scene == null && Game.player.worldX == 16 * Game.tileWidth
        && Game.player.worldY == 16 * Game.tileHeight);
    assertEquals("back with 1 hp", 1, Game.player.getStat(23));
  }
}
