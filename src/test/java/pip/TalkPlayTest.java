package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;
import static pip.Play.hold;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Actor;
import unnamed.AssetLoader;
import unnamed.Game;
import unnamed.GameTask;
import unnamed.ImageCache;
import unnamed.PipImage;
import unnamed.ScreenTask;

/**
 * The NPCs (stubs/standin/maps.py) with their names and images, the other players' images, and
 * talking to an NPC: the forester, who has nothing to say, and the old man, who has words.
 */
public class TalkPlayTest {

  /** How many images of a sub-code and id the MIDlet asked for (11 {S model, s -1, s sub, s id, b}). */
  static int imageRequests(int sub, int id) {
    return Play.countSent(p -> p.command == 11 && p.readString() != null && p.readShort() == -1
        && p.readShort() == sub && p.readShort() == id);
  }

  /** Walks into an NPC: the client asks whether to talk to it. */
  static void walkInto(DisplayAccess access, int action, Actor npc) throws Exception {
    hold(access, action, "the question to talk to " + npc.name, () -> !ScreenTask.queue.isEmpty()
        && ((ScreenTask) ScreenTask.queue.elementAt(0)).getType() == 6
        && ((ScreenTask) ScreenTask.queue.elementAt(0)).params[1] == npc.typeCode);
  }

  @Test
  public void npcsStandWithNamesAndImagesAndTalk() throws Exception {
    Play.startServer();
    DisplayAccess access = Play.startClient();
    Play.enterWorld(access, "walker", "pw");
    Play.RawClient other = Play.RawClient.connect().enter("other", "pw");

    // The NPCs stand on the map with their names, and their images (set 0, and set 4 for an NPC
    // of action 6) and the other player's (asked for with facing -1) come from the stand-in once.
    Actor old = Game.getEntry(1);
    Actor guard = Game.getEntry(2);
    String world = Play.paintedText();
    assertTrue("the NPCs' names: " + world, world.contains("Старик") && world.contains("Стражник"));
    await("the images", () -> old.sprite != Game.defaultNpcSets[0] && guard.sprite != Game.defaultNpcSets[4]
        && Game.findActor(other.id) != null && Game.findActor(other.id).sprite != Game.defaultNpcSets[4]);
    Thread.sleep(500);
    assertEquals(1, imageRequests(4, 1));
    assertEquals(1, imageRequests(4, 2));
    assertEquals(1, imageRequests(8, 0));

    // They are kept in RMS: after a restart (the cache's memory gone) the map finds them there.
    Field[] fields = {field("cacheKeys"), field("cachedImages"), field("cachedBytes"), field("cacheRecordIds")};
    await("the images saved", () -> {
      try {
        int saved = 0;
        for (int i = 0; i < 20; i++) {
          int key = ((int[]) fields[0].get(null))[i];
          saved += (key == 1 || key == (4 << 16 | 2)) && ((int[]) fields[3].get(null))[i] > 0 ? 1 : 0;
        }
        return saved == 2;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
    synchronized (ImageCache.class) {
      field("loaded").set(null, false);
      fields[0].set(null, new int[20]);
      fields[1].set(null, new PipImage[3]);
      fields[2].set(null, new byte[10][]);
      fields[3].set(null, new int[20]);
    }
    hold(access, Canvas.DOWN, "the doors' row", () -> Game.player.worldY >= 17 * Game.tileHeight);
    DoorPlayTest.walkTo(access, Canvas.LEFT, 1 << 4 | 1, 20, 16);
    assertNotSame(Game.defaultNpcSets[0], Game.getEntry(5).sprite);

    // The forester has nothing to say: the stand-in's text shows as a notice, and he can be asked again.
    walkInto(access, Canvas.DOWN, Game.getEntry(5));
    Play.press(access, Canvas.FIRE);
    Play.awaitSent("the talk to the forester", p -> p.command == 23 && p.readInt() == 5);
    await("the answer", () -> GameTask.retryState == null);
    Play.awaitPainted("Мне нечего тебе сказать.");

    hold(access, Canvas.UP, "the doors' row", () -> Game.player.worldY <= 16 * Game.tileHeight);
    DoorPlayTest.walkTo(access, Canvas.RIGHT, 1 << 4, 14, 17);
    assertNotSame(Game.defaultNpcSets[0], Game.getEntry(1).sprite);
    assertNotSame(Game.defaultNpcSets[4], Game.getEntry(2).sprite);

    // Walking into the old man and confirming opens the stand-in's talk script with his words;
    // a key closes it.
    hold(access, Canvas.RIGHT, "below the old man", () -> Game.player.worldX >= 16 * Game.tileWidth);
    walkInto(access, Canvas.UP, Game.getEntry(1));
    Play.press(access, Canvas.FIRE);
    Play.awaitPainted("Здравствуй, путник!");
    Play.press(access, Canvas.FIRE);
    await("the talk closed", () -> !AssetLoader.hasWork());
  }

  static Field field(String name) throws Exception {
    Field field = ImageCache.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
