/*
 * Exercises Game's static loaders and packet handlers: a checksummed stage package whose quest
 * scripts settle task priorities, a run-length tile map, the position packet that adds, moves and
 * removes other players, and packet 230, which moves tasks between actors. The tests change Game's
 * statics directly or through reflection. restoreStatics puts back the values captured when each
 * test instance was built and empties the tables the tests fill, so one test's map, player and
 * actors do not carry into the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class GameTest {

  private static Object field(String name) throws Exception {
    Field field = Game.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  /**
   * JUnit 4 builds a new instance for each test method, so these fields hold the statics as they
   * were just before that test.
   */
  private final short mapId = Game.mapId;
  private final short chapter = Game.stageId;
  private final short tileWidth = Game.tileWidth;
  private final short tileHeight = Game.tileHeight;
  private final Avatar player = Game.player;
  private final Util questState = Game.questState;

  @After
  public void restoreStatics() throws Exception {
    Game.clearPackage();
    Game.mapId = mapId;
    Game.stageId = chapter;
    Game.tileWidth = tileWidth;
    Game.tileHeight = tileHeight;
    Game.player = player;
    Game.questState = questState;
    // These collections are emptied rather than restored, because the tests add players, sprites,
    // tasks and actors to them.
    Game.entryMap.clear();
    Game.activeSprites.removeAllElements();
    Game.activeTasks.removeAllElements();
    ((Hashtable) field("actorsById")).clear();
    // Loading the stage package sets maxQuestId to 6, so it is reset here.
    Util.maxQuestId = 0;
  }

  /** XOR of big-endian pairs, an odd last byte as a low byte: what the server puts in bytes 10-11. */
  private static int checksum(byte[] bytes, int from, int to, int sum) {
    // A pair is used while a second byte remains; otherwise the lone byte counts as a low byte.
    // For example, 12 34 56 gives 0x1234 ^ 0x0056 = 0x1262.
    for (int k = from; k < to; k += 2) {
      sum ^= k + 1 < to ? (bytes[k] & 255) << 8 | bytes[k + 1] & 255 : bytes[k] & 255;
    }
    return sum & 0xffff;
  }

  /** A stage package of chapter 2, music 3, holding one quest file with scripts 4 (gives 1) and 5 (gives 0). */
  private static byte[] stagePackage() throws IOException {
    ByteArrayOutputStream etf = new ByteArrayOutputStream();
    DataOutputStream e = new DataOutputStream(etf);
    byte[] done = UtilTest.returning(1);
    byte[] open = UtilTest.returning(0);
    e.writeInt(0x45544600);
    e.write(new byte[18]);
    e.writeShort(0x4354);
    e.writeShort(2);
    // The entry area's size is a 4-byte key and a 2-byte length per entry, 6 twice, plus both
    // scripts' lengths.
    e.writeShort(12 + done.length + open.length);
    e.writeInt(4);
    e.writeShort(done.length);
    e.write(done);
    e.writeInt(5);
    e.writeShort(open.length);
    e.write(open);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(body);
    // The first record carries what the test later reads back as chapter 2, map 2 << 4 | 3 and a
    // maxQuestId of 6. The second names the quest file and gives its length and bytes.
    d.writeShort(10);
    d.writeShort(2);
    d.writeUTF("St");
    d.write(new byte[] { 0, 3, 5, 6 });
    d.writeShort(13);
    d.writeShort(1);
    d.writeUTF("quest.etf");
    d.writeShort(etf.size());
    etf.writeTo(d);
    // 12 header bytes come before the body: "RPG" at 0-2, the total length big-endian at 6-7, the
    // checksum at 10-11, and zeros elsewhere.
    byte[] pkg = new byte[12 + body.size()];
    System.arraycopy(body.toByteArray(), 0, pkg, 12, body.size());
    pkg[0] = 'R';
    pkg[1] = 'P';
    pkg[2] = 'G';
    pkg[6] = (byte) (pkg.length >> 8);
    pkg[7] = (byte) pkg.length;
    // The sum covers bytes 0-9 and then 12 to the end, skipping its own slot at 10-11, so writing
    // it afterwards does not change what it covers.
    int sum = checksum(pkg, 12, pkg.length, checksum(pkg, 0, 10, 0));
    pkg[10] = (byte) (sum >> 8);
    pkg[11] = (byte) sum;
    return pkg;
  }

  private static void loadPackage(byte[] pkg) throws Exception {
    Method load = Game.class.getDeclaredMethod("loadPackage", InputStream.class);
    load.setAccessible(true);
    try {
      load.invoke(null, new ByteArrayInputStream(pkg));
    } catch (InvocationTargetException e) {
      // loadPackage is private and is called by reflection, so the IOException it throws arrives
      // wrapped and is unwrapped here for the tests to catch.
      throw (Exception) e.getCause();
    }
  }

  @Test
  public void stagePackageIsCheckedThenItsScriptsDecideWhichTasksAreDone() throws Exception {
    // Game.checksum takes the starting sum as its second argument. The second case starts from
    // 0x0f0f and XORs both pairs into it.
    assertEquals(0x1262, Game.checksum(new byte[] { 0x12, 0x34, 0x56 }, (short) 0, 0, 3));
    assertEquals(0x1234 ^ 0x5678 ^ 0x0f0f, Game.checksum(new byte[] { 0x12, 0x34, 0x56, 0x78 }, (short) 0x0f0f, 0, 4));
    Game.questState = new Util();
    byte[] pkg = stagePackage();
    // There are three damaged copies: a flipped last byte breaks the sum, a flipped checksum byte
    // breaks the comparison, and 'Q' in place of 'P' breaks the signature. Each must be refused
    // with the same message.
    byte[][] broken = { pkg.clone(), pkg.clone(), pkg.clone() };
    broken[0][pkg.length - 1] ^= 1;
    broken[1][11] ^= 1;
    broken[2][1] = 'Q';
    for (int i = 0; i < broken.length; i++) {
      try {
        loadPackage(broken[i]);
        fail("package " + i);
      } catch (IOException e) {
        assertEquals("Invalid Package File", e.getMessage());
      }
    }
    // None of the refused packages may leave quests in the quest state.
    assertEquals(0, Game.questState.ids.length);
    // A leftover 9 must be replaced by the package's 6, not kept as the larger value.
    Util.maxQuestId = 9; // from the package of another chapter
    Game.loadDataSet(new byte[0]);
    loadPackage(pkg);
    assertEquals(2, Game.stageId);
    assertEquals(2 << 4 | 3, Game.mapId);
    assertEquals(6, Util.maxQuestId);
    PendingItem done = new PendingItem(0, (short) 4, (byte) 0, "");
    PendingItem open = new PendingItem(0, (short) 5, (byte) 0, "");
    Game.activeTasks.addElement(done);
    Game.activeTasks.addElement(open);
    // refresh runs each pending task's script. Script 4 returns 1 and raises its task's priority
    // to 3, while script 5 returns 0 and leaves priority 0.
    Game.questState.refresh();
    assertEquals(3, done.priority);
    assertEquals(0, open.priority);
  }

  @Test
  public void runLengthMapRepeatsTheNextByteForCountsFrom208() throws Exception {
    // Tile size comes from the first frame of the sprite stored under "stage.p", and 16 << 16 | 24
    // is read as width 16 and height 24.
    Sprite stage = new Sprite();
    stage.frameRects = new long[] { 16 << 16 | 24 };
    ((Hashtable) field("packageFiles")).put("stage.p", stage);
    // Bytes below 208 are single tiles, while a byte from 208 up repeats the next byte (byte −
    // 205) times. So 208,9 gives three 9s, 255,1 gives fifty 1s, 209,230 gives four 230s, and
    // 1+1+3+50+4+1 = 60 tiles fill the 10 by 6 map.
    byte[] tiles = { 5, (byte) 207, (byte) 208, 9, (byte) 255, 1, (byte) 209, (byte) 230, 0 };
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(1);
    out.writeInt(77);
    // Columns 10 and rows 6 come next, then a name and the tile data's byte length.
    out.writeByte(10);
    out.writeByte(6);
    out.writeUTF("map");
    out.writeShort(tiles.length);
    out.write(tiles);
    Game.readStageHeader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(16, Game.tileWidth);
    assertEquals(24, Game.tileHeight);
    byte[][] map = (byte[][]) field("tileData");
    assertEquals(6, map.length);
    assertEquals(10, map[0].length);
    byte[] expected = new byte[60];
    expected[0] = 5;
    expected[1] = (byte) 207;
    for (int i = 2; i < 59; i++) {
      expected[i] = (byte) (i < 5 ? 9 : i < 55 ? 1 : 230);
    }
    for (int i = 0; i < 60; i++) {
      assertEquals("tile " + i, expected[i], map[i / 10][i % 10]);
    }
  }

  /** S->C 12 the way the server writes it; full adds name, variant, health, flags, title, action. */
  private static PacketBuffer position(int id, int map, int x, int y, boolean full) throws IOException {
    PacketBuffer packet = new PacketBuffer((short) 12);
    packet.writeInt(id);
    packet.writeByte((byte) 1);
    // The high half marks a full record and the low half carries the map. A map of −1 is sent as
    // 0xffff and leaves out the two bytes below.
    packet.writeInt((full ? 1 << 16 : 0) | map & 0xffff);
    // x and y are packed as 16-bit halves, so x = 40000 fits only if the reader takes the half as
    // unsigned.
    packet.writeInt(x << 16 | y & 0xffff);
    packet.writeBoolean(false);
    if (map >= 0) {
      packet.writeByte((byte) 2);
      packet.writeByte((byte) 0);
    }
    if (full) {
      packet.writeString("Боб");
      packet.writeByte((byte) 1);
      packet.writeShort((short) 100);
      packet.writeByte((byte) 0);
      packet.writeString("");
      packet.writeByte((byte) 0);
      packet.writeByte((byte) 0);
    }
    packet.finish();
    return packet;
  }

  @Test
  public void otherPlayersAppearWalkToThePixelSentAndLeave() throws Exception {
    Game.mapId = 35;
    Game.player = new Avatar(null, (short) 0, (short) 0);
    Game.player.charId = 1;
    // A record for the player's own id adds no entry.
    Game.handlePacket(position(1, 35, 50, 60, true));
    assertTrue(Game.entryMap.isEmpty());

    // The assertion on posX 40000 shows the x half is read unsigned, not as the negative short it
    // would be otherwise.
    Game.handlePacket(position(7, 35, 40000, 200, true));
    Actor bob = Game.findActor(7);
    assertEquals("Боб", bob.name);
    assertEquals(1, bob.variant);
    assertEquals(100, bob.health);
    assertEquals(40000, bob.posX);
    assertEquals(200, bob.posY);
    assertTrue(Game.activeSprites.contains(bob));

    // A short record for a known id keeps its name and queues a path from the old pixel to the new
    // one, each entry packed as x << 16 | y.
    Game.handlePacket(position(7, 35, 328, 96, false));
    assertEquals("Боб", Game.findActor(7).name);
    Vector path = bob.path;
    assertEquals(40000 << 16 | 200, ((Integer) path.elementAt(0)).intValue());
    assertEquals(328 << 16 | 96, ((Integer) path.lastElement()).intValue());

    // An id never seen, sent without a name, still gets an actor, named "Неизвестно".
    Game.handlePacket(position(8, 35, 16, 32, false));
    assertEquals("Неизвестно", Game.findActor(8).name);
    assertEquals(16, Game.findActor(8).posX);

    // Map 36 is not the current 35, and map −1 follows; both records remove their actors, and
    // Bob's sprite with his.
    Game.handlePacket(position(7, 36, 328, 96, false));
    Game.handlePacket(position(8, -1, 0, 0, false));
    assertNull(Game.findActor(7));
    assertNull(Game.findActor(8));
    assertFalse(Game.activeSprites.contains(bob));
  }

  /** A packet of the fields, each written by its type (PacketBuffer's writers). */
  private static PacketBuffer packet(int command, Object... fields) throws IOException {
    PacketBuffer packet = new PacketBuffer((short) command);
    // Any field that is not an Integer, Short, Byte or Boolean is cast to String, so any other
    // type would throw ClassCastException.
    for (Object f : fields) {
      if (f instanceof Integer) {
        packet.writeInt((Integer) f);
      } else if (f instanceof Short) {
        packet.writeShort((Short) f);
      } else if (f instanceof Byte) {
        packet.writeByte((Byte) f);
      } else if (f instanceof Boolean) {
        packet.writeBoolean((Boolean) f);
      } else {
        packet.writeString((String) f);
      }
    }
    packet.finish();
    return packet;
  }

  /** S->C 230: task, from, to, a boolean, action, level 5, no lines. */
  private static PacketBuffer handOver(int task, int from, int to, int action) throws IOException {
    return packet(230, (short) task, from, to, false, (byte) action, (short) 5, (byte) 0);
  }

  @Test
  public void handOverMovesATaskBetweenHoldersAndPassesOneThatIsNotThere() throws Exception {
    Actor giver = new Actor((byte) 2);
    giver.typeCode = 4;
    Actor holder = new Actor((byte) 2);
    holder.typeCode = 1;
    Hashtable actors = (Hashtable) field("actorsById");
    // actorsById is keyed by the ids the packets name, 4 for the giver and 1 for the holder.
    actors.put(new Integer(4), giver);
    actors.put(new Integer(1), holder);
    PendingItem task = giver.createItem((short) 7, (byte) 2, "Т");

    // Action 1 moves task 7 from 4 to 1 as the same object, setting actorId to 1, priority to the
    // action and flags to the level 5.
    Game.handlePacket(handOver(7, 4, 1, 1));
    assertNull(giver.findItem((short) 7));
    assertTrue(holder.findItem((short) 7) == task);
    assertEquals(1, task.actorId);
    assertEquals(1, task.priority);
    assertEquals(5, task.flags);

    // Action 2 with the same from and to sends the task back to its giver.
    Game.handlePacket(handOver(7, 4, 1, 2));
    assertNull(holder.findItem((short) 7));
    assertTrue(giver.findItem((short) 7) == task);
    assertEquals("back at its giver", 4, task.actorId);
    assertEquals(2, task.priority);

    // Task 8 is on neither actor, so action 1 changes nothing. With action 2, a packet that
    // carries a title after the action byte creates the task at the giver.
    Game.handlePacket(handOver(8, 4, 1, 1));
    assertNull(holder.findItem((short) 8));
    Game.handlePacket(packet(230, (short) 8, 4, 1, false, (byte) 2, "Новая", (short) 5, (byte) 0));
    assertEquals("Новая", giver.findItem((short) 8).title);
    // Action 3, with giver 4 on both sides, takes task 7 off the giver.
    Game.handlePacket(handOver(7, 4, 4, 3));
    assertNull(giver.findItem((short) 7));
  }
}
