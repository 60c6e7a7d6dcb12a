package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;
import static pip.Play.awaitForm;
import static pip.Play.position;
import static pip.Play.submit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Actor;
import unnamed.Game;
import unnamed.PacketBuffer;

/** Plays the client end to end: logging in, a refused password, walking, another player seen. */
public class PlayTest {

  @Test
  public void logsInWalksAndSeesAnotherPlayer() throws Exception {
    Play.startServer();

    // The second player: a new user on the same map, ahead of the MIDlet.
    Play.RawClient other = Play.RawClient.connect();
    other.send(Play.login("test", "wrong"));
    PacketBuffer refused = other.await("the refusal", p -> p.command == -1);
    assertEquals(9, refused.readShort());
    String refusal = refused.readString();
    other.enter("other", "pw");
    int otherId = other.id;
    short map = other.map;
    short startX = other.x;
    short startY = other.y;

    DisplayAccess access = Play.startClient();

    // 1. The start shows the script's login form.
    Form form = awaitForm(null);
    assertTrue("login name field", form.get(0) instanceof TextField);
    assertTrue("password field", form.get(1) instanceof TextField);
    assertFalse("not refused yet", refusal.equals(form.getTitle()));

    // 2. A wrong password is refused: the form shows again with the server's text as its title.
    submit(access, form, "test", "wrong");
    awaitForm(refusal);

    // 3. A new user enters the world where the stand-in puts it.
    Play.enterWorld(access, "walker", "pw");
    assertEquals("map", map, Game.mapId);
    assertEquals("start x", startX, Game.player.worldX);
    assertEquals("start y", startY, Game.player.worldY);
    int walkerId = Game.player.charId;

    // 5a. It sees the other player, who walks to where it says it is.
    await("the other player's actor", () -> Game.findActor(otherId) != null);
    assertTrue(Game.activeSprites.contains(Game.findActor(otherId)));
    int toX = startX + 2 * Game.tileWidth;
    int toY = startY + Game.tileHeight;
    other.send(position(map, toX, toY));
    await("the other player walking to " + toX + "," + toY, () -> {
      Actor actor = Game.findActor(otherId);
      return actor.posX == toX && actor.posY == toY && actor.path == null;
    });

    // 4, 5b. A direction key walks the player, and the other player is told where it went.
    int right = Game.instance.getKeyCode(Canvas.RIGHT);
    access.keyPressed(right);
    PacketBuffer moved;
    try {
      moved = other.await("the walker's new position", p -> p.command == 12 && p.readInt() == walkerId
          && p.readByte() == 1 && (short) p.readInt() == map && p.readInt() != (startX << 16 | startY));
    } finally {
      access.keyReleased(right);
    }
    moved.rewind();
    moved.readInt();
    moved.readByte();
    moved.readInt();
    int at = moved.readInt();
    int x = at >> 16 & 0xffff;
    assertTrue("walked right beyond the sync distance: " + x, x > startX + 50);
    assertTrue("not beyond where the player is: " + x, x <= Game.player.worldX);
    assertEquals("same row", startY, at & 0xffff);
  }
}
