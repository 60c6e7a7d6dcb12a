package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;
import static pip.Play.hold;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Game;
import unnamed.ScreenTask;

/**
 * Doors (stubs/standin/maps.py): to the forest, the second map of chapter 1, and back; to the
 * mountains of chapter 2 and back; the forest's guarded doors, which the stand-in opens by level.
 */
public class DoorPlayTest {

  /** Walks until a door has taken the player to the map, which shows at the door's arrival tile. */
  static void walkTo(DisplayAccess access, int action, int map, int x, int y) throws Exception {
    hold(access, action, "map " + map, () -> Game.mapId == map && Game.scene == null);
    assertEquals("arrival x", x * Game.tileWidth, Game.player.worldX);
    assertEquals("arrival y", y * Game.tileHeight, Game.player.worldY);
  }

  static int checks(String door) {
    return Play.countSent(p -> p.command == 81 && p.readString().equals("checkdoor " + door));
  }

  @Test
  public void walksThroughDoorsOfTheMapTheChapterAndGuardedOnes() throws Exception {
    Play.startServer();
    DisplayAccess access = Play.startClient();
    Play.enterWorld(access, "walker", "pw");
    assertEquals(1 << 4, Game.mapId);

    // To the forest and back: maps of the chapter held, loaded without asking the stand-in.
    hold(access, Canvas.DOWN, "the doors' row", () -> Game.player.worldY >= 17 * Game.tileHeight);
    walkTo(access, Canvas.LEFT, 1 << 4 | 1, 20, 16);
    walkTo(access, Canvas.RIGHT, 1 << 4, 14, 17);
    // To the mountains and back: each chapter's package comes from the stand-in.
    walkTo(access, Canvas.RIGHT, 2 << 4, 16, 16);
    assertEquals(2, Game.stageId);
    walkTo(access, Canvas.LEFT, 1 << 4, 24, 17);
    assertEquals(1, Game.stageId);

    // The guarded door of the forest that needs level 2 refuses a new character with the
    // stand-in's hint, and asks again once the player has stepped off it and back on.
    walkTo(access, Canvas.LEFT, 1 << 4 | 1, 20, 16);
    hold(access, Canvas.LEFT, "the refusal", () -> checks("2 32 16 16") == 1 && !ScreenTask.queue.isEmpty()
        && ((ScreenTask) ScreenTask.queue.elementAt(0)).getType() == 2);
    assertTrue(Play.paintedText().contains("Пройти можно с уровня 2."));
    Play.press(access, Canvas.FIRE);
    await("the hint closed", () -> ScreenTask.queue.isEmpty());
    hold(access, Canvas.RIGHT, "off the door", () -> Game.activeDoor == -1);
    hold(access, Canvas.LEFT, "the door asked again", () -> checks("2 32 16 16") == 2 && !ScreenTask.queue.isEmpty());
    assertEquals(1 << 4 | 1, Game.mapId);
    Play.press(access, Canvas.FIRE);
    await("the hint closed", () -> ScreenTask.queue.isEmpty());

    // The one that needs level 1 lets it through: the stand-in's door script moves it.
    hold(access, Canvas.RIGHT, "below the path", () -> Game.player.worldX >= 20 * Game.tileWidth);
    walkTo(access, Canvas.UP, 1 << 4, 16, 16);
    assertEquals(1, checks("1 16 16 16"));
  }
}
