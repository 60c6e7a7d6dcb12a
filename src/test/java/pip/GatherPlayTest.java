package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Actor;
import unnamed.Game;
import unnamed.PendingItem;
import unnamed.ScreenTask;

/**
 * A task taken and done end to end, after ways into the village by a door of the chapter:
 * talking to its giver hands it over, its holder refuses it with a hint until it is done, the
 * village's boards are gathered to the end, which completes it.
 */
public class GatherPlayTest {

  /** Closes the boxes on the screen, as a user does with the fire key. */
  static void close(DisplayAccess access) throws Exception {
    while (!ScreenTask.queue.isEmpty()) {
      Play.press(access, Canvas.FIRE);
    }
  }

  /** Walks until an NPC's dialog box shows and says yes to it (a 23). */
  static void talk(DisplayAccess access, int direction) throws Exception {
    Play.hold(access, direction, "the NPC's dialog box", () -> ScreenTask.findTaskByType(6) != null);
    Play.press(access, Canvas.FIRE);
  }

  /** Walks into a board, takes what it offers and waits as the wait box counts to the end. */
  static void gather(DisplayAccess access, int direction, String got) throws Exception {
    Play.hold(access, direction, "the board's prompt", () -> ScreenTask.findTaskByType(7) != null);
    Play.press(access, Canvas.FIRE);
    Play.awaitPainted("%");
    await("the count to its end and the 97", 10000, () -> ScreenTask.findTaskByType(9) == null);
    Play.awaitPainted(got);
    close(access);
  }

  @Test
  public void takesATaskGathersToTheEndAndHandsItIn() throws Exception {
    Play.startServer();
    DisplayAccess access = Play.startClient();
    Play.enterWorld(access, "gatherer", "pw");

    // Through the west door, in again on the forest and back through its door: the village's task
    // markers and boards come with it.
    Play.hold(access, Canvas.DOWN, "the doors' row", () -> Game.player.worldY >= 17 * Game.tileHeight);
    DoorPlayTest.walkTo(access, Canvas.LEFT, 1 << 4 | 1, 20, 16);
    MenuPlayTest.access = access;
    MenuPlayTest.chooseFromTheEnd(1); // "Выйти из игры"
    Play.enterWorld(access, "gatherer", "pw");
    DoorPlayTest.walkTo(access, Canvas.RIGHT, 1 << 4, 14, 17);
    Play.hold(access, Canvas.RIGHT, "the herbalist's row", () -> Game.player.worldX >= 16 * Game.tileWidth);
    Play.hold(access, Canvas.UP, "the start", () -> Game.player.worldY <= 16 * Game.tileHeight);
    Actor herbalist = Game.getEntry(4);
    Actor oldMan = Game.getEntry(1);
    await("the herbalist's offer", () -> herbalist.items != null && herbalist.findItem((short) 1) != null);
    await("its marker", () -> herbalist.weaponLevel == 2);

    // Talking to the herbalist hands the task over to the old man, puts it in the list and says
    // what it asks; the marker moves with it.
    talk(access, Canvas.LEFT);
    Play.awaitPainted("Знахарка просит");
    await("the task at the old man", () -> oldMan.findItem((short) 1) != null && oldMan.weaponLevel == 1);
    assertNull(herbalist.findItem((short) 1));
    PendingItem task = Game.findTask((short) 1, false);
    assertTrue("in the list", Game.tasks.contains(task));
    close(access);

    // The old man refuses it with the server's hint box until it is done.
    Play.hold(access, Canvas.RIGHT, "the way to the old man", () -> Game.player.worldX >= 16 * Game.tileWidth);
    talk(access, Canvas.UP);
    Play.awaitPainted("не выполнена");
    close(access);

    // The two herb boards, gathered to the end, give an herb each and gathering points; the
    // second completes the task, and its marker shows it.
    Play.hold(access, Canvas.RIGHT, "the way to the boards", () -> Game.player.worldX >= 21 * Game.tileWidth);
    gather(access, Canvas.UP, "Трава(1/2)");
    gather(access, Canvas.RIGHT, "Трава(2/2)");
    assertTrue("gathering points", Game.player.lifeSkillPoints[0] > 0);
    await("the task done", () -> task.priority == 3 && oldMan.weaponLevel == 3);

    // Handed in to the old man, it leaves him with a reward.
    Play.hold(access, Canvas.LEFT, "the way back", () -> Game.player.worldX <= 16 * Game.tileWidth);
    talk(access, Canvas.UP);
    await("the task taken back", () -> oldMan.findItem((short) 1) == null);
    Play.awaitPainted("Получено");
    assertEquals(-1, oldMan.weaponLevel);
  }
}
