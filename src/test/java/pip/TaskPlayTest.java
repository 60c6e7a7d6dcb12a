package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Game;
import unnamed.PacketBuffer;
import unnamed.PendingItem;

/** Tasks end to end: the task list, a task's text, giving a task up, the flags after a new login. */
public class TaskPlayTest {

  @Test
  public void listsShowsGivesUpAndKeepsFlags() throws Exception {
    Play.startServer();
    DisplayAccess access = Play.startClient();
    Play.enterWorld(access, "tasker", "pw");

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
