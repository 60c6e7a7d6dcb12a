package pip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.AssetLoader;
import unnamed.Game;
import unnamed.NetConnection;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;
import unnamed.TextScroller;

/** What the world drawing shows: boxes with their text, players in a menu, and no packet echoed. */
public class DrawingPlayTest {

  @Test
  public void drawsBoxesAndPlayersAndEchoesNothing() throws Exception {
    Play.startServer();
    Play.RawClient other = Play.RawClient.connect().enter("other", "pw");
    DisplayAccess access = Play.startClient();
    Play.enterWorld(access, "walker", "pw");

    // Another player next to this one opens a menu (scene mode 10): it is drawn with its
    // bubble, and the drawing goes on to the map label of the HUD.
    PacketBuffer inMenu = new PacketBuffer((short) 12);
    inMenu.writeShort(other.map);
    inMenu.writeInt(other.x + 8);
    inMenu.writeInt(other.y);
    inMenu.writeBoolean(true);
    inMenu.writeByte((byte) 10);
    other.send(inMenu);
    await("the other player in its menu", () -> Game.findActor(other.id) != null
        && Game.findActor(other.id).iconIndex == 10);
    String world = Play.awaitPainted("other"); // the render list may be a frame behind
    assertTrue("the other player's name: " + world, world.contains("other"));
    assertTrue("the map label after the players: " + world, world.contains(Game.mapName + "("));

    // Pausing and resuming the MIDlet queues the pause box, which paints with its text.
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    String paused = Play.paintedText();
    assertTrue("the pause box: " + paused, paused.contains("Нажмите"));

    // A request that times out gets the error answer that the client builds itself, which reaches
    // the handlers (no layer consumed it): a failed gathering shows it as a hint box.
    while (!ScreenTask.queue.isEmpty()) {
      access.keyPressed(Game.instance.getKeyCode(Canvas.FIRE));
      access.keyReleased(Game.instance.getKeyCode(Canvas.FIRE));
      Thread.sleep(100);
    }

    // Words whose speaker is not on the map are shown without its name, and a key closes them.
    ScreenTask.showSpeech(999999, "Ничьи слова", 0);
    Play.awaitPainted("Ничьи слова");
    Play.press(access, Canvas.FIRE);
    await("the words closed", () -> ScreenTask.queue.isEmpty());

    // A text box that is read and scrolled stays open past its idle time counted from the opening.
    TextScroller box = new TextScroller("Длинный текст");
    Field lastInput = TextScroller.class.getDeclaredField("lastInput");
    lastInput.setAccessible(true);
    lastInput.setLong(box, System.currentTimeMillis() - 64500);
    AssetLoader.waitDialog = box;
    Play.press(access, Canvas.DOWN);
    Thread.sleep(1000);
    assertSame("the box in use", box, AssetLoader.waitDialog);
    AssetLoader.waitDialog = null;

    NetConnection.sendTimeout(97, 5);
    await("the hint", () -> !ScreenTask.queue.isEmpty());
    String hint = Play.paintedText();
    assertTrue("the hint box: " + hint, hint.contains("Тайм-аут"));

    // Nothing that the stand-in sent comes back to it (8 is the login answer, only ever received).
    Thread.sleep(500);
    synchronized (Play.sent) {
      for (PacketBuffer p : Play.sent) {
        assertFalse("the client echoed the login answer", p.command == 8);
      }
    }
  }
}
