/*
 * Checks the client's rules for items, equipment and skill data by writing byte streams in the
 * server's layout and feeding them to the client's readers and packet handler. The MIDlet is
 * started once at its login form, with no server; tests then replace or fill shared statics (the
 * player, item templates, notices, pending text requests, cooldowns), and the after-hook restores
 * them so one test cannot leak into the next. Server packets are built with PacketBuffer,
 * finished, and rewrapped as received ones with a chosen request id before
 * GameTask.handleServerPacket takes them.
 */
package pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Avatar;
import unnamed.ChatMessage;
import unnamed.Descriptor;
import unnamed.Game;
import unnamed.GameTask;
import unnamed.Item;
import unnamed.MapData;
import unnamed.PacketBuffer;
import unnamed.SkillMenu;

/**
 * The rules that items, equipment and skill descriptions rest on, in the MIDlet (at its login form,
 * with no server) as the client's classes need it.
 */
public class InventoryRulesTest {

  /**
   * Runs once for the class: the client's classes read statics such as Game.player, which exist
   * only once the MIDlet has started.
   */
  @BeforeClass
  public static void startClient() throws Exception {
    Play.startClient();
  }

  /**
   * The started client's player, kept so the after-hook can put it back after tests swap in bare
   * Avatars.
   */
  private final Avatar player = Game.player;

  @After
  public void restoreStatics() {
    Game.player = player;
    Item.itemTemplates.clear();
    ChatMessage.notices.removeAllElements();
    MapData.pendingRequests.clear();
    MapData.infoRequested = false;
    SkillMenu.cooldowns = null;
  }

  /** A piece of equipment as the server sends it (Avatar.readSlot kind 3) with a bonus type 120 (armour). */
  private static void piece(DataOutputStream d, int id, int variant, int slot, int durability, int armour)
      throws IOException {
    // The writes must follow readSlot's kind 3 order exactly, or every later slot in the stream is
    // misread.
    d.writeInt(id);
    d.writeInt(variant);
    d.writeUTF("piece" + variant);
    d.write(new byte[] {0, 1, 1, (byte) slot});
    // The maximum durability is always 50; the current one, passed in, follows it.
    d.writeShort(50);
    d.writeShort(durability);
    d.writeInt(40);
    d.writeShort(0);
    d.writeByte(1);
    d.writeByte(120);
    d.writeShort(armour);
    d.writeInt(0);
    d.writeUTF("");
    d.writeByte(0);
  }

  /** A consumable (kind 0) of template id with uses. */
  private static void consumable(DataOutputStream d, int id, int uses) throws IOException {
    // The third byte is the template id, looked up as a Byte key in Item.itemTemplates; the uses
    // short follows.
    d.write(new byte[] {0, 0, (byte) id, 0});
    d.writeShort(uses);
  }

  @Test
  public void slotsReadTheVariantTheDurabilityAndTheTemplate() throws Exception {
    Descriptor potion = new Descriptor();
    potion.label = "Зелье";
    potion.price = 20;
    potion.levelReq = 2;
    potion.flags = 9;
    // Only id 1 has a template, so the slot of id 9 below reads without one and the slot of id 1
    // takes label, price, level and flags from it.
    Item.itemTemplates.put(new Byte((byte) 1), potion);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    piece(d, 7, 42, 1, 0, 5);
    consumable(d, 9, 3);
    consumable(d, 1, 2);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));

    // All three slots come from the same stream in order, so a slot that reads too few or too many
    // bytes shifts every slot after it.
    Item piece = Avatar.readSlot(in, (byte) 3);
    assertEquals("the second int is the piece's variant", 42, piece.variant);
    assertEquals("the short after the maximum is the durability", 0, piece.durability);
    assertEquals(50, piece.maxDurability);
    Item stray = Avatar.readSlot(in, (byte) 0);
    assertNull("no template for id 9", stray.template);
    assertEquals(3, stray.uses);
    Item known = Avatar.readSlot(in, (byte) 0);
    assertEquals("the stream stays aligned after an item without a template", "Зелье", known.name);
    assertEquals(2, known.uses);
    assertEquals("value, level and flags from the template", 20, known.value);
    assertEquals(2, known.levelReq);
    assertEquals(9, known.flags);
  }

  /** A profile (Avatar.load) cut after the item lists: one piece worn, one carried, same id. */
  private static byte[] profile() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    d.write(new byte[] {0, 0, 0, 0, 0, 1});
    d.write(new byte[4 + 4 + 8 + 4 + 10 + 8]);
    d.writeInt(100);
    d.writeInt(100);
    d.write(new byte[2 + 2 + 1]);
    d.write(new byte[] {0, 0, 0, 0}); // no skill table, levels or skills
    d.write(new byte[2 + 2 + 1]); // offsets, no templates
    // The worn list: one piece, id 7, variant 1, armour 5.
    d.writeShort(1);
    piece(d, 7, 1, 1, 50, 5);
    // Six zero bytes, then the carried list: one piece with the same id 7 but variant 2 and armour
    // 8.
    d.write(new byte[2 + 2 + 2]);
    d.writeShort(1);
    piece(d, 7, 2, 1, 50, 8);
    return bytes.toByteArray();
  }

  private static PacketBuffer received(PacketBuffer sent, int requestId) throws IOException {
    sent.finish();
    // Rewrapping the finished bytes makes the packet readable from its start; the request id is
    // set by hand, as no connection assigns one.
    PacketBuffer p = new PacketBuffer(sent.data, 0, sent.data.length);
    p.requestId = requestId;
    return p;
  }

  @Test
  public void aWornPieceThatBreaksIsFoundByItsVariantAndNoticed() throws Exception {
    Game.player = new Avatar(null, (short) 0, (short) 0);
    Game.player.load("player", profile(), true);
    Item worn = Game.player.slots[1];
    Item carried = (Item) Game.player.worldItems.elementAt(0);
    // Stats are summed from the worn pieces, so the armour read next includes the worn piece's 5.
    Game.player.refreshStats();
    int armour = Game.player.getStat(10);

    ByteArrayOutputStream block = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(block);
    // The entry names id 7 and variant 1 with durability 0; only the variant tells the worn piece
    // from the carried one of the same id.
    d.write(new byte[] {8, 1}); // durability: one piece
    d.writeInt(7);
    d.writeInt(1);
    d.writeShort(0);
    PacketBuffer update = new PacketBuffer((short) 94);
    update.writeByte((byte) 0);
    update.writeByte((byte) 1);
    update.writeBytes(block.toByteArray());
    GameTask.handleServerPacket(received(update, 0));

    assertEquals("the worn piece broke", 0, worn.durability);
    assertEquals("the carried one of the same id did not", 50, carried.durability);
    // With the worn piece at durability 0 its 5 armour drops out, while the carried piece never
    // counted.
    assertEquals("a broken piece gives no armour", armour - 5, Game.player.getStat(10));
    assertEquals("the notice", 1, ChatMessage.notices.size());
  }

  @Test
  public void aNameWithNoWidthLimitIsDrawn() {
    Item letter = new Item((byte) 1);
    letter.name = "Письмо";
    Image image = Image.createImage(100, 30);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 100, 30);
    // A width limit of -1 means none, the case checked here.
    letter.drawName(g, 0, 0, false, false, -1, false, 0);
    int[] pixels = new int[100 * 30];
    image.getRGB(pixels, 0, 100, 0, 0, 100, 30);
    // The image was filled black, so any pixel with a nonzero colour shows some of the name was
    // drawn.
    assertTrue("some of the name on the black", java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) != 0));
  }

  private static PacketBuffer skillText(String text, int requestId) throws IOException {
    PacketBuffer answer = new PacketBuffer((short) 102);
    answer.writeByte((byte) 6);
    answer.writeString(text);
    return received(answer, requestId);
  }

  @Test
  public void skillTextsAreAnsweredOneAfterAnotherAndAStrayAnswerIsDropped() throws Exception {
    // With no connection the request goes out under id 0, so an answer with id 0 matches it and
    // one with id 5 matches nothing.
    String waiting = MapData.getText(1001, 1); // no connection: the request's id is 0
    GameTask.handleServerPacket(skillText("stray", 5));
    assertEquals("an answer to no request changes nothing", waiting, MapData.getText(1001, 1));
    GameTask.handleServerPacket(skillText("first", 0));
    assertEquals("first", MapData.getText(1001, 1));

    // The second text is asked for only once the first is answered, so until its own answer the
    // placeholder comes back.
    assertEquals("the second skill is asked for", waiting, MapData.getText(1002, 1));
    GameTask.handleServerPacket(skillText("second", 0));
    assertEquals("second", MapData.getText(1002, 1));
    assertTrue(MapData.pendingRequests.isEmpty());
  }

  @Test
  public void aNewSkillTableSizesTheBattlesCooldownsAgain() throws Exception {
    ByteArrayOutputStream record = new ByteArrayOutputStream();
    DataOutputStream r = new DataOutputStream(record);
    r.writeUTF("Удар");
    r.writeUTF("");
    r.write(new byte[] {1, 0, 1, 0}); // one level, kind 1, type 0
    r.writeUTF("");
    r.write(new byte[] {0, 0, 0, 0, 1, 0, 2, 0, 3, 0}); // no values or filters, no links
    r.write(new byte[8]);
    r.write(new byte[] {1, 3, 0}); // cooldown group 3
    ByteArrayOutputStream skills = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(skills);
    d.writeBoolean(true);
    d.writeByte(1);
    // The table declares 4 cooldown groups; that count, not the old array, must size
    // SkillMenu.cooldowns.
    d.writeInt(4); // cooldown groups
    // The block length counts the 2-byte count, the 2-byte record size, the 4-byte skill id and
    // the record itself.
    d.writeInt(2 + 2 + 4 + record.size());
    d.writeShort(1);
    d.writeShort(record.size());
    d.writeInt(1001);
    record.writeTo(d);
    d.writeShort(0);
    d.writeByte(1);
    d.writeShort(1001);
    d.write(new byte[] {1, 1, 0});
    PacketBuffer update = new PacketBuffer((short) 144);
    update.writeBoolean(true);
    update.writeBytes(skills.toByteArray());
    Game.player = new Avatar(null, (short) 0, (short) 0);
    // Sized for a one-group table, so a length of 4 afterwards proves the new table resized it.
    SkillMenu.cooldowns = new short[1]; // sized for the table before

    GameTask.handleServerPacket(received(update, 0));
    SkillMenu battle = new SkillMenu();
    assertTrue(battle.loadSkillList(false));
    // The skill's name is shown with its level count appended, from the record's one level.
    assertArrayEquals(new String[] {"Удар(1Level)"}, battle.skillNames);
    assertEquals(4, SkillMenu.cooldowns.length);
  }
}
