package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Actor;
import unnamed.ChatMessage;
import unnamed.Game;
import unnamed.GameTask;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;

/**
 * What the server may push at any time shows when it comes: a countdown banner (260), the mail
 * icon (29), a failed task (153), a quest marker of priority 0 (11 sub-type 6).
 */
public class NoticePlayTest {

  /** Puts a packet in the client's queue, as its connection does with what it reads. */
  static void receive(PacketBuffer p) {
    p.finish();
    GameTask.queueIncoming(p);
  }

  static boolean noticed(String text) {
    if (ChatMessage.current != null && ChatMessage.current.getText().startsWith(text)) {
      return true;
    }
    for (Object notice : ChatMessage.notices.toArray()) {
      if (((ChatMessage) notice).getText().startsWith(text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void showsBannersIconsFailedTasksAndMarkers() throws Exception {
    Play.startServer();
    DisplayAccess access = Play.startClient();
    Play.enterWorld(access, "notified", "pw");
    // the quest record the client asks for with the task list, lest it bring the task back late
    await("the task's quest record", () -> Game.questState.hasQuest(2, true));

    PacketBuffer banner = new PacketBuffer((short) 260);
    banner.writeInt(125);
    banner.writeString("До заката");
    receive(banner);
    assertTrue(Play.awaitPainted("До заката").contains("2:0"));

    PacketBuffer mail = new PacketBuffer((short) 29);
    mail.writeBoolean(true);
    receive(mail);
    await("the mail icon", () -> Game.iconStates[0] != 0);

    PacketBuffer failed = new PacketBuffer((short) 153);
    failed.writeShort((short) 2);
    receive(failed);
    await("the task failed", () -> Game.tasks.isEmpty() && noticed("Миссия провалена:Знакомство"));

    ByteArrayOutputStream entries = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(entries);
    d.writeByte(1);
    d.writeInt(1); // the old man
    d.writeShort(9);
    d.writeBoolean(false);
    d.writeByte(0);
    d.writeUTF("Ноль");
    d.writeShort(1);
    d.writeByte(0);
    PacketBuffer entry = new PacketBuffer((short) 11);
    entry.writeShort((short) 0);
    entry.writeShort((short) 6);
    entry.writeBoolean(false);
    entry.writeBytes(entries.toByteArray());
    receive(entry);
    Actor oldMan = Game.getEntry(1);
    await("the marker of priority 0", () -> oldMan.weaponLevel == 0);
    // and the world goes on: walking to an NPC still opens its dialog box
    Play.hold(access, Canvas.LEFT, "the herbalist's dialog box", () -> ScreenTask.findTaskByType(6) != null);
    assertEquals(0, oldMan.weaponLevel);
  }
}
