package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;

import unnamed.Actor;
import unnamed.Game;
import unnamed.PacketBuffer;
import unnamed.PendingItem;

/**
 * Tasks end to end: the task list, a task's text, giving a task up, the flags after a new login; a
 * task handed in, whose marker a door of the chapter does not bring back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskPlayTest {
  static DisplayAccess access;

  @BeforeClass
  public static void start() throws Exception {
    Play.startServer();
    access = Play.startClient();
  }

  /** Enters the world as a new character, after leaving it ("Выйти из игры") if a test was there. */
  static void enter(String name) throws Exception {
    if (Game.active) {
      MenuPlayTest.access = access;
      MenuPlayTest.chooseFromTheEnd(1);
    }
    Play.enterWorld(access, name, "pw");
  }

  @Test
  public void listsShowsGivesUpAndKeepsFlags() throws Exception {
    enter("tasker");

    // The task list shows the task that a new character has, done by its condition script.
    await("the task of the list", () -> Game.findTask((short) 2, false) != null);
    Play.pressKey(access, -6); // the in-world menu
    Play.awaitPainted("Задачи");
    Play.pressKey(access, '6'); // its sixth entry
    Play.awaitPainted("Знакомство (Дополнено)");

    // Choosing it shows its text, which the server sent for the 88 that the list asked.
    PendingItem task = Game.findTask((short) 2, false);
    await("the task's text", () -> task.description != null && task.description.startsWith("Стражник"));
    Play.press(access, Canvas.FIRE);
    Play.awaitPainted("Стражник ждёт");

    // Giving it up takes it off the list, clears its flag and tells the server (55).
    Play.press(access, Canvas.UP);
    Play.press(access, Canvas.FIRE);
    await("the task given up", () -> Game.findTask((short) 2, true) == null || Game.tasks.isEmpty());
    assertTrue(Game.questState.checkFlag(2, false));
    Play.awaitSent("the flags", p -> p.command == 55 && given(p));

    // A new login gets the flags back with the map (11 sub-type 1's config), the task no more listed.
    Play.RawClient again = Play.RawClient.connect();
    again.send(Play.login("tasker", "pw"));
    again.await("the welcome", p -> p.command == 8);
    PacketBuffer enter = new PacketBuffer((short) 11);
    enter.writeString("Nokia3250");
    enter.writeShort((short) -1);
    enter.writeShort((short) 1);
    enter.writeShort((short) 1);
    again.send(enter);
    PacketBuffer stage = again.await("the stage", p -> p.command == 11);
    stage.readShort();
    stage.readShort();
    stage.readBytes();
    stage.readBoolean();
    DataInputStream config = new DataInputStream(new ByteArrayInputStream(stage.readBytes()));
    boolean[] seen = new boolean[2];
    for (int n = config.readShort(); n > 0; n--) {
      short id = config.readShort();
      boolean value = config.readBoolean();
      seen[0] |= id == 2 && !value;
      seen[1] |= id == 102 && value;
    }
    assertTrue("the task's flag, cleared", seen[0]);
    assertTrue("the flag of its condition", seen[1]);
    stage.readBytes();
    stage.readShorts();
    assertEquals("no task listed", 0, stage.readShorts().length);
  }

  @Test
  public void aTaskHandedInLeavesNoMarkerAfterADoorOfTheChapter() throws Exception {
    enter("handing");
    Actor guard = Game.getEntry(2);
    await("the guard's marker of a task done", () -> guard.weaponLevel == 3);
    GatherPlayTest.talk(access, Canvas.DOWN); // the guard, below the start
    Play.awaitPainted("Получено");
    GatherPlayTest.close(access);
    assertNull(guard.findItem((short) 2));

    // From the doors' row, to the forest and back, a map of the chapter loaded without a stage:
    // the herbalist keeps the marker of her task, the guard gets none.
    DoorPlayTest.walkTo(access, Canvas.LEFT, 1 << 4 | 1, 20, 16);
    DoorPlayTest.walkTo(access, Canvas.RIGHT, 1 << 4, 14, 17);
    Actor herbalist = Game.getEntry(4);
    Actor guardAgain = Game.getEntry(2);
    await("the markers", () -> herbalist.weaponLevel == 2 && guardAgain.weaponLevel == -1);
    assertNull(guardAgain.findItem((short) 2));
  }

  /** A 55 whose flags give task 2 up. */
  static boolean given(PacketBuffer p) {
    p.readShort();
    p.readShort();
    p.readShort();
    byte[] state = p.readBytes();
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
      for (int n = in.readShort(); n > 0; n--) {
        short id = in.readShort();
        if (!in.readBoolean() && id == 2) {
          return true;
        }
      }
    } catch (java.io.IOException e) {
    }
    return false;
  }
}
