package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;
import static pip.Play.awaitForm;
import static pip.Play.awaitSent;
import static pip.Play.press;
import static pip.Play.pressKey;
import static pip.Play.submit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.device.ui.CommandUI;

import unnamed.AssetLoader;
import unnamed.Game;
import unnamed.GameTask;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;

/**
 * The in-world menu (ui_mainmenu) and what its labels do, with another player near; leaving the world
 * (quit, change of role, a lost connection) and logging in again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPlayTest {
  static final String PLAYERS = "ui_players_Midp2Small.etf.gz";
  static DisplayAccess access;
  static Play.RawClient other;

  @BeforeClass
  public static void enter() throws Exception {
    Play.startServer();
    other = Play.RawClient.connect().enter("other", "pw");
    // two tiles right and two down: near, but not the one in focus (whose name always shows)
    other.send(Play.position(other.map, other.x + 2 * 16, other.y + 2 * 16));
    access = Play.startClient();
    Play.enterWorld(access, "walker", "pw");
    await("the other player", () -> Game.findActor(other.id) != null);
  }

  @Before
  public void inTheWorld() throws Exception {
    if (!Game.active || access.getCurrent() != Game.instance) {
      Play.enterWorld(access, "walker", "pw");
    }
  }

  /** Opens the menu with the left soft key and presses a key in it. */
  static void choose(int keyCode) throws Exception {
    pressKey(access, -6);
    await("the menu", () -> painted().contains("Рюкзак"));
    pressKey(access, keyCode);
  }

  /** The text of one paint of the screen. */
  static String painted() {
    try {
      return Play.paintedText();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static int sentCount(int command) {
    synchronized (Play.sent) {
      return (int) Play.sent.stream().filter(p -> p.command == command).count();
    }
  }

  /** The last entries of the menu: up from the first wraps to the last. */
  static void chooseFromTheEnd(int ups) throws Exception {
    pressKey(access, -6);
    await("the menu", () -> painted().contains("Рюкзак"));
    for (int i = 0; i < ups; i++) {
      press(access, Canvas.UP);
    }
    pressKey(access, -6);
  }

  /** At the front screen, nothing of the world is left; logging in again enters it afresh. */
  static void backAtTheFrontScreenThenInTheWorld() throws Exception {
    awaitForm(null);
    assertFalse("world stopped", Game.active || GameTask.stopped);
    assertTrue("no other players", Game.activeSprites.isEmpty() && Game.entryMap.isEmpty());
    Play.enterWorld(access, "walker", "pw");
    await("the other player", () -> Game.findActor(other.id) != null);
    Thread.sleep(300);
    assertEquals("the other player, once", 1, Game.activeSprites.size());
  }

  @Test
  public void leftSoftKeyOpensTheMenuAndRightOneClosesIt() throws Exception {
    pressKey(access, -6);
    await("the menu", () -> AssetLoader.isPending("ui_mainmenu") && painted().contains("Смена ролей"));
    String menu = Play.paintedText();
    for (String label : new String[] {"Рюкзак", "Вокруг игрока", "Чаты", "Остаток", "Оставлять"}) {
      assertTrue(label + " in " + menu, menu.contains(label));
    }
    pressKey(access, -7);
    await("the world again", () -> !AssetLoader.hasWork() && painted().contains("other"));
  }

  @Test
  public void restSendsTheRestCommand() throws Exception {
    pressKey(access, '5'); // the hotkey of "Остаток"
    awaitSent("rest", p -> p.command == 81 && p.readString().startsWith("property rest normal "));
  }

  @Test
  public void nameSwitchChangesTheNameLabels() throws Exception {
    assertTrue(Play.paintedText().contains("other"));
    pressKey(access, '9'); // "Изменение названия": only the focused actor's name
    await("the other player's name hidden", () -> !AssetLoader.hasWork() && !painted().contains("other"));
    choose('9'); // again, from the menu: all names, after the others are hidden for a moment
    await("the other player's name again", () -> !AssetLoader.hasWork() && painted().contains("other"));
  }

  @Test
  public void chatOpensTheChatForm() throws Exception {
    pressKey(access, '0'); // "Инициирована чат"
    Form[] form = new Form[1];
    await("the chat form", () -> {
      Displayable current = access.getCurrent();
      form[0] = current instanceof Form ? (Form) current : null;
      return form[0] != null && "Инициирована чат".equals(form[0].getTitle());
    });
    for (Object ui : access.getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      if (command.getCommandType() == Command.BACK) {
        access.commandAction(command, form[0]);
      }
    }
    await("the world again", () -> access.getCurrent() == Game.instance && !Game.chatOpen);
  }

  @Test
  public void chatsOpenTheChatList() throws Exception {
    pressKey(access, '*'); // "Чаты"
    await("the chat list", () -> Game.scene != null && Game.scene.mode == 11);
    pressKey(access, -7);
    await("the world again", () -> Game.scene == null);
  }

  @Test
  public void leaveSendsTheTeamLeave() throws Exception {
    int before = sentCount(44);
    choose('0'); // "Оставлять"
    await("44", () -> sentCount(44) > before);
    await("the hint", () -> painted().contains("покинуть команду"));
    while (!ScreenTask.queue.isEmpty()) {
      press(access, Canvas.FIRE);
      Thread.sleep(100);
    }
  }

  @Test
  public void stuckMovesThePlayerToAFreeSpot() throws Exception {
    // The old man's tile (16, 12) in stubs/standin/maps.py: he is solid, so standing there is being
    // stuck (the player's box is the tile row above its feet).
    int x = 16 * Game.tileWidth;
    Game.player.setPosition((short) x, (short) (13 * Game.tileHeight));
    assertFalse("stuck", Game.isFreeSpot(Game.player.worldX, Game.player.worldY));
    chooseFromTheEnd(3); // "Карты из мертвых"
    Thread.sleep(4000); // it tells the player to wait, then moves it
    await("the player moved to a free spot", () -> Game.isFreeSpot(Game.player.worldX, Game.player.worldY)
        && Game.player.worldX != x);
  }

  @Test
  public void playersAroundAreListedByAScriptDownloadedOnce() throws Exception {
    pressKey(access, '3'); // "Вокруг игрока", the stand-in's script
    await("the list of the players around", () -> painted().contains("Вокруг игрока")
        && painted().contains("other"));
    pressKey(access, -7);
    await("the world again", () -> !AssetLoader.hasWork());
    choose('2'); // again, from the menu
    await("the list again", () -> painted().contains("Вокруг игрока") && painted().contains("other"));
    pressKey(access, -7);
    await("the world again", () -> !AssetLoader.hasWork());
    int asked = 0;
    synchronized (Play.sent) {
      for (PacketBuffer p : Play.sent) {
        p.rewind();
        if (p.command == 11 && p.readString() != null && p.readShort() == -1 && p.readShort() == 12) {
          p.readShort();
          asked += PLAYERS.equals(p.readString()) ? 1 : 0;
        }
      }
    }
    assertEquals("asked of the stand-in once", 1, asked);
    // Kept in RMS: the index that the next start reads, and the script under its record key.
    int index = Game.resourceNames.indexOf(PLAYERS);
    assertTrue("listed, with a version", index >= 0 && (Short) Game.resourceVersions.elementAt(index) >= 0);
    assertTrue(new String(Game.readRecord("taskversion", (byte) 0), "UTF-8").contains(PLAYERS));
    byte[] kept = Game.readRecord("taskUI", (Byte) Game.resourceRecordKeys.elementAt(index));
    assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/standin/ui", PLAYERS)), kept));
  }

  @Test
  public void settingsFromTheServerActAtOnce() throws Exception {
    short map = (short) (1 - Game.settings[1]); // the map switch the other way
    PacketBuffer settings = new PacketBuffer((short) 141);
    for (int i = 0; i < 20; i++) {
      settings.writeShort(i == 1 ? map : 0);
    }
    settings.finish();
    GameTask.queueIncoming(settings);
    await("141 applied", () -> Game.eventsDisabled == (map == 1));

    ByteArrayOutputStream block = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(block);
    d.writeByte(12); // the settings block of 94, the map switch back
    d.writeByte(20);
    for (int i = 0; i < 20; i++) {
      d.writeShort(i == 1 ? 1 - map : 0);
    }
    PacketBuffer update = new PacketBuffer((short) 94);
    update.writeByte((byte) 0);
    update.writeByte((byte) 1);
    update.writeBytes(block.toByteArray());
    update.finish();
    GameTask.queueIncoming(update);
    await("94 applied", () -> Game.eventsDisabled == (map == 0));
  }

  @Test
  public void quitReturnsToTheFrontScreenAndTheMapSwitchIsKept() throws Exception {
    int map = 1 - Game.settings[1];
    int sent = sentCount(141);
    pressKey(access, '7'); // "Переключатель карты"
    await("141", () -> sentCount(141) > sent);
    PacketBuffer last;
    synchronized (Play.sent) {
      last = Play.sent.stream().filter(p -> p.command == 141).reduce((a, b) -> b).get();
    }
    last.rewind();
    assertEquals("the map switch sent", map, last.readShorts()[1]);
    assertEquals(map == 1, Game.eventsDisabled);
    chooseFromTheEnd(1); // "Выйти из игры"
    awaitSent("the state, leaving", p -> {
      if (p.command != 55) {
        return false;
      }
      p.readShort(); // map, x, y, state
      p.readShort();
      p.readShort();
      p.readBytes();
      return p.readBoolean();
    });
    backAtTheFrontScreenThenInTheWorld();
    assertEquals("the map switch, kept by the stand-in", map, Game.settings[1]);
    assertEquals(map == 1, Game.eventsDisabled);
  }

  @Test
  public void changeOfRoleReturnsToTheFrontScreen() throws Exception {
    chooseFromTheEnd(2); // "Смена ролей"
    backAtTheFrontScreenThenInTheWorld();
  }

  @Test
  public void lostConnectionShowsTheFrontScreenWithTheReason() throws Exception {
    Play.cutConnections();
    awaitForm("Не удалось подключиться!");
    // A refused password, then the right one.
    submit(access, awaitForm(null), "walker", "wrong");
    awaitForm("Неверный пароль!");
    backAtTheFrontScreenThenInTheWorld();
    assertEquals("one connection for both tries", 1, Play.connections.size());
  }
}
