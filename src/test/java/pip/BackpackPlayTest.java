/*
 * Drives the running client by key presses against a server started once for the class, with one
 * player who entered the world, and checks menus, painted text and player state. The helpers poll
 * a script's layer until its menu shows the wanted title, then pick rows by number key. All tests
 * share that one session, so items used, pieces worn and stats carry over from test to test.
 * Checks are therefore relative: a potion count read before use, attack read before wearing. Added
 * items are removed again.
 */
package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pip.Play.await;
import static pip.Play.layer;
import static pip.Play.awaitPainted;
import static pip.Play.pressKey;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;

import unnamed.Animation;
import unnamed.Avatar;
import unnamed.ChatMenu;
import unnamed.EtfLayer;
import unnamed.Game;
import unnamed.Item;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;

/** Plays the backpack, equipment, another player's equipment and an item's description end to end. */
public class BackpackPlayTest {
  static final int CANCEL = -7; // the right soft key
  /**
   * Set once in enterWorld and used by every key press of the helpers and tests.
   */
  static DisplayAccess access;

  /**
   * Runs once per class, so the server, the client and the logged-in player "carrier" are shared
   * by all tests in whatever order they run.
   */
  @BeforeClass
  public static void enterWorld() throws Exception {
    Play.startServer();
    access = Play.startClient();
    Play.enterWorld(access, "carrier", "pw");
  }

  /** The rows of the menu that the script shows under that title, once it shows. */
  static List<Object> menu(String script, String title) throws Exception {
    // A one-element array, because the lambda cannot assign a captured local; it keeps the
    // animation found by the latest poll for the return below.
    Animation[] shown = new Animation[1];
    await("the menu " + title + " of " + script, () -> {
      // layer throws a checked exception that the condition's lambda cannot pass on, so it is
      // rethrown as an AssertionError that fails the test.
      try {
        EtfLayer layer = layer(script);
        shown[0] = layer == null ? null : layer.animation;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      // The title must match as well, because one script layer such as ui_backpack shows several
      // menus in turn; checking only that a layer exists would return the rows of the menu shown
      // before.
      return shown[0] != null && title.equals(shown[0].text);
    });
    // The rows are the animation's items: Item objects in the equipment list, strings such as
    // "Эликсир маны x 2" in the things list.
    return Arrays.asList(shown[0].items);
  }

  /** Chooses a row of the menu shown, by its number key. */
  static void choose(List<Object> rows, Object row) throws Exception {
    // Number keys '1' to '9' reach only the first nine rows, and a missing row gives index -1;
    // both fail here rather than pressing a wrong key. Example: a row at index 2 is chosen with
    // key '3'.
    assertTrue(row + " in " + rows, rows.indexOf(row) >= 0 && rows.indexOf(row) < 9);
    pressKey(access, '1' + rows.indexOf(row));
  }

  static Item named(List<Object> rows, String name) {
    for (Object row : rows) {
      if (row instanceof Item && name.equals(((Item) row).name)) {
        return (Item) row;
      }
    }
    throw new AssertionError(name + " in " + rows);
  }

  /**
   * Matching on name plus " x " keeps the row's count out of the name. Example: "Эликсир маны"
   * finds "Эликсир маны x 2".
   */
  static String counted(List<Object> rows, String name) {
    for (Object row : rows) {
      if (row.toString().startsWith(name + " x ")) {
        return (String) row;
      }
    }
    throw new AssertionError(name + " in " + rows);
  }

  /** Whether the list marks the piece as worn (Game.drawMenuBody, layout 2). */
  static boolean marked(Item piece) {
    // The worn piece sits in the player's slot at the piece's slot index. Kind -1 there means
    // nothing is worn, so nothing is marked.
    Item worn = Game.player.slots[piece.slot];
    return worn.kind != -1 && worn.variant == piece.variant;
  }

  /** Opens the backpack from the in-world menu (the left soft key). */
  static List<Object> openBackpack() throws Exception {
    pressKey(access, -6);
    choose(menu("ui_mainmenu", "Меню"), "Рюкзак");
    return menu("ui_backpack", "Рюкзак");
  }

  /**
   * Each cancel backs out one menu level, so the loop leaves the backpack from any depth it was
   * left at.
   */
  static void closeBackpack() throws Exception {
    while (layer("ui_backpack") != null) {
      pressKey(access, CANCEL);
    }
  }

  @Test
  public void theBackpackListsTheItems() throws Exception {
    choose(openBackpack(), "Снаряжение");
    List<Object> equipment = menu("ui_backpack", "");
    for (String piece : new String[] {"Кожаная куртка", "Меч новичка", "Стальной шлем", "Железный меч"}) {
      named(equipment, piece);
    }
    // Checks that the first three rows are actually drawn, not only held in the menu.
    awaitPainted(((Item) equipment.get(0)).name);
    awaitPainted(((Item) equipment.get(1)).name);
    awaitPainted(((Item) equipment.get(2)).name);
    pressKey(access, CANCEL);
    choose(menu("ui_backpack", "Рюкзак"), "Вещи");
    menu("ui_backpack", "Вещи");
    // The potion's count is left open because the potion test may already have used one.
    awaitPainted("Лечебное зелье x ");
    awaitPainted("Эликсир маны x 2");
    awaitPainted("Свиток возврата x 1");
    awaitPainted("Письмо старосты x 1");
    closeBackpack();
  }

  @Test
  public void fiveKindsOfThingsOrMoreAreAllListed() throws Exception {
    // Three more items make the list seven rows long: the four items the player starts with plus
    // these three, with ids 302 to 304.
    Item[] more = new Item[3]; // beside the potion, the elixir and the scroll: six rows of one list
    for (int k = 0; k < more.length; k++) {
      more[k] = new Item((byte) 2);
      more[k].id = 302 + k;
      more[k].name = "Свиток " + k;
      more[k].uses = 1;
      Game.player.primaryItems.addElement(more[k]);
    }
    choose(openBackpack(), "Вещи");
    List<Object> things = menu("ui_backpack", "Вещи");
    // The items are removed before the assertions, so a failing assertion still leaves the shared
    // player's item list as it was.
    closeBackpack();
    for (Item item : more) {
      Game.player.primaryItems.removeElement(item);
    }
    assertEquals(things.toString(), 7, things.size());
    for (String name : new String[] {"Лечебное зелье", "Эликсир маны", "Свиток возврата", "Свиток 0", "Свиток 1", "Свиток 2",
        "Письмо старосты"}) {
      counted(things, name);
    }
  }

  @Test
  public void aPotionRaisesHpItsCountFallsAndRestFillsUp() throws Exception {
    Avatar player = Game.player;
    // With 60 hp and 50 mp lost, a potion's 50 hp is not cut off at the maximum, and the rest
    // below has something to restore.
    player.addHp(-60); // wounds, as a battle leaves them
    player.addMp(-50);
    int hp = player.getStat(23);
    choose(openBackpack(), "Вещи");
    String potion = counted(menu("ui_backpack", "Вещи"), "Лечебное зелье");
    // The count is the number after the last space. Example: "Лечебное зелье x 3" gives 3, so the
    // list should then show "x 2".
    int count = Integer.parseInt(potion.substring(potion.lastIndexOf(' ') + 1));
    choose(menu("ui_backpack", "Вещи"), potion);
    choose(menu("ui_backpack", "Лечебное зелье"), "Использовать");
    awaitPainted("Лечебное зелье x " + (count - 1));
    awaitPainted("Здоровье: " + (hp + 50) + "/");
    closeBackpack();
    assertFalse("the world drawn after the items changed", awaitPainted("Лечебное зелье-1").contains("Подождите"));
    // Each FIRE press dismisses one queued box, until ScreenTask.queue is empty and the world
    // takes keys again.
    while (!ScreenTask.queue.isEmpty()) {
      Play.press(access, Canvas.FIRE); // the box of what changed
    }

    pressKey(access, -6); // the menu's rest
    choose(menu("ui_mainmenu", "Меню"), "Остаток");
    // The rest fills stat 23 up to stat 13 and stat 24 up to stat 14, the maximums they are
    // compared with.
    await("hp and mp restored", () -> player.getStat(23) == player.getStat(13) && player.getStat(24) == player.getStat(14));
  }

  @Test
  public void wearingAPieceMovesTheMarkAndChangesTheStats() throws Exception {
    // Stat 6 is painted as the low end of "Атака: low-high"; the iron sword should raise it by 5.
    int attack = Game.player.getStat(6);
    choose(openBackpack(), "Снаряжение");
    List<Object> equipment = menu("ui_backpack", "");
    Item novice = named(equipment, "Меч новичка");
    Item iron = named(equipment, "Железный меч");
    assertTrue(marked(novice));
    assertFalse(marked(iron));
    choose(equipment, iron);
    choose(menu("ui_backpack", "Железный меч"), "Надеть");
    // The list is read again because wearing rebuilds the menu; the same Item objects are expected
    // in it.
    equipment = menu("ui_backpack", "");
    assertTrue("the iron sword is worn", marked(iron));
    assertFalse(marked(novice));
    assertTrue("the novice sword back in the bag", equipment.contains(novice));
    assertEquals("attack with the iron sword", attack + 5, Game.player.getStat(6));
    awaitPainted("Атака: " + (attack + 5) + "-");
    closeBackpack();
  }

  @Test
  public void anotherPlayersEquipmentOpensFromTheChatListsInfo() throws Exception {
    // A second, raw connection as the player "other", whose chat line the client will show.
    Play.RawClient other = Play.RawClient.connect().enter("other", "pw");
    PacketBuffer line = new PacketBuffer((short) 72);
    line.writeInt(0);
    line.writeString("");
    // The comment marks -1 as the world channel; the int 0 and the empty string before it are sent
    // as given.
    line.writeInt(-1); // the world
    line.writeString("look at me");
    other.send(line);
    // Holding '*' opens the chat list, which is scene mode 11.
    Play.holdKey(access, '*', "the chat list", () -> Game.scene != null && Game.scene.mode == 11);
    ChatMenu list = Game.scene.chatScreen;
    await("the line selected", () -> list.selectedItem != null && "look at me".equals(list.selectedItem.text));
    pressKey(access, Game.instance.getKeyCode(Canvas.FIRE));
    pressKey(access, '4'); // "Инфо", after "Написать", "Добавить в друзья" and "Ответ в приват"
    // The view of other's equipment has two rows, and the two pieces a new player wears are
    // painted.
    assertEquals(2, menu("ui_viewequip", "other").size());
    awaitPainted("other");
    awaitPainted("Кожаная куртка");
    awaitPainted("Меч новичка");
    pressKey(access, CANCEL);
    // Cancel closes the equipment view and returns to the same ChatMenu object that was open
    // before.
    await("the chat list again", () -> {
      try {
        return layer("ui_viewequip") == null && Game.scene != null && Game.scene.chatScreen == list;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    pressKey(access, '*');
    await("the world", () -> Game.scene == null);
  }

  @Test
  public void anItemsDescriptionShowsItsText() throws Exception {
    choose(openBackpack(), "Вещи");
    List<Object> things = menu("ui_backpack", "Вещи");
    choose(things, counted(things, "Эликсир маны"));
    choose(menu("ui_backpack", "Эликсир маны"), "Описание");
    awaitPainted("Эликсир маны");
    awaitPainted("Восстанавливает 40 маны.");
    awaitPainted("Назад");
    closeBackpack();
  }
}
