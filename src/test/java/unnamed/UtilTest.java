/*
 * Tests Util's quest flags and scripts, Quest parsing, EtfVm loading and TextUtil number
 * formatting. script assembles an ETF program byte by byte, and returning builds one whose result
 * evaluate must give back. Flags travel as a count, then id and boolean pairs. Answers are matched
 * to requests through Util.requests and the static ScreenTask queue. Static state is reset after
 * each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class UtilTest {

  /** An EGL program whose functions have no name and no locals; 6 empty ones give 72 bytes. */
  static byte[] script(byte[][] functions) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The header is the magic int, 8 zero bytes, shorts 1 and 16, two zero bytes, an int 0 and the
    // short 0x4354, then the function count and the total size of the function blocks: 30 bytes
    // before the first function.
    out.writeInt(0x45474C00);
    out.write(new byte[8]);
    out.writeShort(1);
    out.writeShort(16);
    out.write(new byte[] { 0, 0 });
    out.writeInt(0);
    out.writeShort(0x4354);
    out.writeShort(functions.length);
    // Each function takes a 7-byte head (byte, short, int length) plus its code. Six empty ones
    // give 42, which with the header makes 72; the loader rejects a total that doesn't match.
    int total = 0;
    for (int i = 0; i < functions.length; i++) {
      total += 7 + functions[i].length;
    }
    out.writeInt(total);
    for (int i = 0; i < functions.length; i++) {
      out.write(0);
      out.writeShort(0);
      out.writeInt(functions[i].length);
      out.write(functions[i]);
    }
    return bytes.toByteArray();
  }

  /** Function 0 pushes 5, then calls function 6, which pushes value and returns it with opcode 38. */
  static byte[] returning(int value) throws IOException {
    byte[] none = new byte[0];
    // Function 0's call names function 6, so functions 1 to 5 are empty. value is cast to byte, so
    // -4 travels as one signed byte.
    return script(new byte[][] { { 53, 5, 36, 0, 0, 6, 38 }, none, none, none, none, none, { 53, (byte) value, 38 } });
  }

  @After
  public void resetStatics() {
    // Both are static and would otherwise carry over between tests.
    Util.maxQuestId = 0;
    Util.syncPending = false;
  }

  @Test
  public void registerReplacesScriptOfSameIdAndRaisesMaxQuestId() {
    Util util = new Util();
    EtfFile first = new EtfFile();
    first.keys = new int[] { 7, 3 };
    first.blobs = new Object[] { new byte[] { 1 }, new byte[] { 2 } };
    util.register(first);
    // maxQuestId becomes the highest key plus one: keys 7 and 3 give 8.
    assertEquals(8, Util.maxQuestId);
    EtfFile second = new EtfFile();
    second.keys = new int[] { 3, 5 };
    second.blobs = new Object[] { new byte[] { 9 }, new byte[] { 4 } };
    // Key 3 already present is overwritten in place at index 1, and key 5 is appended; 5 + 1 is
    // below 8, so maxQuestId stays 8.
    util.register(second);
    assertArrayEquals(new short[] { 7, 3, 5 }, util.ids);
    assertArrayEquals(new byte[] { 9 }, (byte[]) util.payloads[1]);
    assertArrayEquals(new byte[] { 4 }, (byte[]) util.payloads[2]);
    assertEquals(8, Util.maxQuestId);
  }

  @Test
  public void flagsTravelAsCountThenIdValuePairsAndComeBackIntact() throws IOException {
    Util util = new Util();
    util.setQuestActive((short) 5, true);
    util.put(300, 1, false);
    util.put(-2, 1, true);
    Util back = new Util();
    back.load(util.snapshot());
    assertEquals(util.flags, back.flags);
    // the config that comes back with the map, written the way the server stores it
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Count 2, then a short id and a boolean for each: 2 + 2 × 3 = 8 bytes, the length snapshot
    // later produces.
    out.writeShort(2);
    out.writeShort(12);
    out.writeBoolean(true);
    out.writeShort(13);
    out.writeBoolean(false);
    Util fromServer = new Util();
    fromServer.load(bytes.toByteArray());
    assertTrue(fromServer.checkFlag(12, true));
    assertTrue(fromServer.checkFlag(13, false));
    assertEquals(2, fromServer.flags.size());
    assertEquals(8, fromServer.snapshot().length);
  }

  @Test
  public void neverSetFlagCountsAsFalseAndQuestNeedsBothEntryAndFlag() throws IOException {
    Util util = new Util();
    // An id never set reads as false: checkFlag(42, false) holds and checkFlag(42, true) fails.
    assertTrue(util.checkFlag(42, false));
    assertFalse(util.checkFlag(42, true));
    util.put(42, 1, true);
    // The flag alone doesn't satisfy hasQuest; the quest must also have been added.
    assertFalse(util.hasQuest(42, true));
    // Short id 42, UTF name "q" of length 1, then a zero count of progress lines.
    util.addQuest(Quest.read(new ByteArrayInputStream(new byte[] { 0, 42, 0, 1, 'q', 0 })));
    assertTrue(util.hasQuest(42, true));
    util.setQuestActive((short) 42, false);
    assertFalse(util.hasQuest(42, true));
    assertTrue(util.hasQuest(42, false));
  }

  @Test
  public void changingAQuestFlagAsksForASync() {
    Util util = new Util();
    util.put(1, 1, true);
    // put on its own leaves syncPending false, while setQuestActive and addQuest set it; addQuest
    // also sets the quest's flag to true.
    assertFalse(Util.syncPending);
    util.setQuestActive((short) 1, false);
    assertTrue(Util.syncPending);
    Util.syncPending = false;
    Quest quest = new Quest();
    quest.id = 2;
    util.addQuest(quest);
    assertTrue(Util.syncPending);
    assertTrue(util.checkFlag(2, true));
  }

  @Test
  public void answersAreMatchedToTheirRequests() {
    Util util = new Util();
    util.requests.put(new Integer(5), new Integer(42));
    // With id -1 the second argument is a request id. Request 5 maps to quest 42, so this refusal
    // records false for 42; request 6 maps to nothing and adds no flag.
    util.put(-1, 5, false);
    assertEquals("the quest asked for, refused", Boolean.FALSE, util.flags.get(new Integer(42)));
    util.put(-1, 6, false);
    assertEquals("no flag for an error that answers no quest", 1, util.flags.size());
    ScreenTask wait = new ScreenTask(9, 2, 2);
    wait.requestId = 7;
    // A waiting ScreenTask with requestId 7 is on the static queue. Only an answer to 7 sets
    // Game.gatherConfirmed, and a false answer clears it again.
    ScreenTask.queue.addElement(wait);
    try {
      util.put(-1, 8, true);
      assertFalse(Game.gatherConfirmed);
      util.put(-1, 7, true);
      assertTrue("the gathering confirmed", Game.gatherConfirmed);
      util.put(-1, 7, false);
      assertFalse(Game.gatherConfirmed);
    } finally {
      // The queue is static, so it is emptied even when an assertion fails.
      ScreenTask.queue.removeAllElements();
    }
  }

  @Test
  public void evaluateReturnsWhatTheScriptLeavesOrTheFallback() throws IOException {
    Util util = new Util();
    // With 0 as the third argument the script's return value comes back (1, or -4 as a signed
    // byte). With 1, or with bytes that are not a whole program, the fallback 9 comes back.
    assertEquals(new Integer(1), util.evaluate(returning(1), null, 0, 9));
    assertEquals(new Integer(-4), util.evaluate(returning(-4), null, 0, 9));
    assertEquals(new Integer(9), util.evaluate(returning(1), null, 1, 9));
    assertEquals(new Integer(9), util.evaluate(new byte[] { 'E', 'T', 'F', 0 }, null, 0, 9));
  }

  @Test
  public void questIsAShortIdAUtfNameThenItsProgressLines() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Id -300 checks that the id is read as a signed short.
    out.writeShort(-300);
    out.writeUTF("Квест");
    // Two progress lines follow: type 0 with a UTF name, and type 2 with an int target and a short
    // total.
    out.writeByte(2);
    out.writeByte(0);
    out.writeUTF("Поговорить");
    out.writeByte(2);
    out.writeInt(1001);
    out.writeShort(3);
    // The trailing 77 must still be unread afterwards, proving read consumes exactly one quest.
    out.writeByte(77);
    ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
    Quest quest = Quest.read(in);
    assertEquals(-300, quest.id);
    assertEquals("Квест", quest.name);
    assertEquals(77, in.read());
    ProgressItem named = (ProgressItem) quest.progress.elementAt(0);
    ProgressItem counted = (ProgressItem) quest.progress.elementAt(1);
    assertEquals("Поговорить", named.name);
    assertEquals(2, counted.type);
    assertEquals(1001, counted.targetId);
    assertEquals(3, counted.total);
  }

  @Test
  public void scriptFileLoadsOnlyWhenItsLayoutAddsUp() throws IOException {
    byte[][] empty = new byte[6][0];
    byte[] minimal = script(empty);
    assertEquals(72, minimal.length);
    EtfVm vm = new EtfVm(null);
    vm.load(minimal);
    // vm.functions holds three entries per function.
    assertEquals(6 * 3, vm.functions.length);
    byte[] badMagic = minimal.clone();
    badMagic[0] = 'X';
    byte[] badTotal = minimal.clone();
    // Byte 29 is the low byte of the total field (bytes 26 to 29), so the declared total no longer
    // matches the 42 bytes that follow.
    badTotal[29]++;
    // A program with zero functions is rejected even though its total of 0 adds up.
    byte[] noFunctions = script(new byte[0][]);
    byte[][] invalid = { badMagic, badTotal, noFunctions };
    for (int i = 0; i < invalid.length; i++) {
      try {
        new EtfVm(null).load(invalid[i]);
        fail("file " + i);
      } catch (IOException e) {
        // All three malformed files fail with the same message.
        assertEquals("Invalid ETF file!", e.getMessage());
      }
    }
  }

  @Test
  public void aLongNumberIsCutAtWholeUnitNames() {
    assertEquals("1.2Миллион", TextUtil.formatNumber(12345, 10));
    assertEquals("1Миллиард", TextUtil.formatNumber(123456789, -1));
  }
}
