/*
 * Decodes a binary table of records into MapData objects kept in the static recordsById table.
 * Repeated two-short and five-short tuples are stored once in shared static vectors, and each
 * record keeps only their indices. loadRecords reads each record's header with readHeader, then
 * the record's type selects readParams, readRows or readPageRefs for the body, and
 * getFilteredSlots and getPageRefs turn stored indices back into tuples. Texts keyed by two ints
 * are cached in a five-slot ring buffer; getText falls back to requestInfo, which sends one server
 * request and remembers its id in pendingRequests. getItemState and createEntry build combat state
 * from records and combatants.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class MapData
{
  public int recordId;
  public String name;
  public String description;
  public byte rowCount;
  public byte colCount;
  public byte kind;
  public byte type;
  public String title;
  /**
   * One row per rowCount, all of the same width read from the stream; getItemState compares index
   * 5 of a row against the combatant's mpSnapshot, so rows used there need at least six entries.
   */
  public short[][] slotItems;
  /**
   * Per row, indices into shortQuints rather than the tuples themselves; getFilteredSlots resolves
   * them.
   */
  public short[][] slotFilters;
  public byte[] paramsB;
  public byte[] paramsA;
  public byte[] extraBytes;
  public short[][] rowValues;
  /**
   * Indices into shortPairs, one array per row, filled only for type 1 and 2 records.
   */
  public short[][] rowLinks;
  public byte[] rangeBytes;
  public int rangeLimit;
  /**
   * Indices into extraShortQuints, one array per row, filled only for type 5 records.
   */
  public short[][] pageRefs;
  /**
   * linkFlags, linkA, linkB, dataA and dataB are four-slot arrays indexed by the slot byte read in
   * readHeader, not by the order entries appear in the stream.
   */
  public byte[] linkFlags;
  public int[] linkA;
  public int[] linkB;
  public byte[][] dataA;
  public byte[][] dataB;
  public static Hashtable sessionCache = new Hashtable();
  public static Hashtable textCache = new Hashtable();
  public static Hashtable imageCache = new Hashtable();
  public static Hashtable soundCache = new Hashtable();
  public static Hashtable fontCache = new Hashtable();
  public static String messageText;
  public static boolean infoRequested = false;
  public static byte[] pendingData = null;
  /**
   * Filled by loadRecords and keyed by Integer record id.
   */
  public static Hashtable recordsById = new Hashtable();
  /**
   * Intern tables: a tuple's position never changes once added, and loadRecords does not clear
   * them, so indices held by records stay valid across reloads.
   */
  public static Vector shortPairs = new Vector();
  public static Vector shortQuints = new Vector();
  public static Vector extraShortQuints = new Vector();
  /**
   * Ring buffer: historyKeys[i] holds the (p1, p2) pair for historyValues[i], and historyIndex
   * marks the slot most recently stored or hit.
   */
  public static int historySize = 5;
  public static int[][] historyKeys = new int[historySize][2];
  public static String[] historyValues = new String[historySize];
  public static final int[] slotOrder = {0, 2, 3, 1};
  public static int historyIndex = 0;
  private boolean simulateBroken = false;
  /**
   * Maps a sent request id to (p1 << 8) + p2 as stored by requestInfo; for example p1 = 2 and p2 =
   * 3 give 515.
   */
  public static Hashtable pendingRequests = new Hashtable();
  public static Hashtable reservedTable = new Hashtable();

  /**
   * Подготовить данные о состоянии экипировки игрока.
   */
  public static int[] getItemState(Combatant victim, int slot, int board) {
    // Result is four ints: state[0] is always 0, state[1] becomes 1 only when the combatant's
    // mpSnapshot is below the record threshold, and state[2] and state[3] stay 0 unless a branch
    // sets them. For example slot 1 yields {0, 0, 4, 0}.
    int[] state = new int[4];
    state[0] = 0;
    state[1] = 0;
    if (slot == 1) {
      state[2] = 4;
    } else if (slot == 3) {
      state[2] = 7;
    } else if (slot == 4) {
      // Slot 4 reads index 7 of the first skill template entry: values 4 and 1 go to state[2]; any
      // other value goes to state[3] with state[2] set to 7; an empty template gives state[2] = 1.
      if (Game.player.skillSource.template.entries.size() == 0) {
        state[2] = 1;
      } else {
        int[] weaponData = (int[]) Game.player.skillSource.template.entries.elementAt(0);
        if ((weaponData[7] == 4) ||
                (weaponData[7] == 1)) {
          state[2] = weaponData[7];
        } else {
          state[2] = 7;
          state[3] = weaponData[7];
        }
      }
    } else if (slot >= 1000) {
      // Slots from 1000 upward are record ids, and board is 1-based, so board 1 reads
      // slotItems[0]; getRecord must find the id or the next line fails on null.
      MapData item = MapData.getRecord(slot);
      short[] slots = item.slotItems[board - 1];
      state[2] = 7;
      state[3] = 7;
      if (victim.mpSnapshot < slots[5]) {
        state[1] = 1;
      } else if (item.extraBytes != null) {
        int idx = item.extraBytes[1];
        switch (idx) {
          case 0:
          case 2:
          case 5:
          case 6:

            state[3] = idx;
            break;
          case 1:
          case 3:
          case 4:

            state[2] = idx;
            break;
        }
      }
    }

    return state;
  }

  /**
   * Создать результат атаки и добавить в него записи по каждой цели.
   */
  public static AttackResult createEntry(Combatant attacker,
                                     MapData skill, int effect, int hitEffect, int blockEffect, int attackMode, int actionMode, Combatant[] targets,
                                     byte[] outcomes, byte[] subtypes, int[] hitDigits, int[] critDigits,
                                     int[] counts, int[] extras, int status) {
    // A null skill is recorded with id -1.
    AttackResult attack = new AttackResult();
    attack.init(attacker, skill != null ? skill.recordId : -1,
                    effect,
                    hitEffect,blockEffect,attackMode,actionMode,status);
    // outcomes, subtypes, hitDigits, critDigits, counts and extras run parallel to targets and
    // must each hold at least targets.length entries.
    if (targets != null) {
      for (int i=0; i<targets.length; i++) {
        attack.addTarget(targets[i], outcomes[i], subtypes[i], hitDigits[i],
                              critDigits[i], counts[i], extras[i]);
      }
    }

    return attack;
  }

  public static MapData getRecord(int index) {
    // Returns null when no record with that id has been loaded.
    return (MapData)recordsById.get(new Integer(index));
  }

  /**
   * Вернуть индекс пары в общем списке, добавив её при отсутствии.
   */
  public static short internPair(short s1, short s2) {
    // Linear search; the result is the tuple's position. Starting empty, internPair(3, 7) returns
    // 0, repeating it returns 0 without adding, and internPair(3, 8) then returns 1.
    short result = 0;

    boolean found = false;
    for (short i = 0; i < shortPairs.size(); i++) {
      short[] pair = (short[])shortPairs.elementAt(i);
      if (pair[0] == s1 && pair[1] == s2) {
        result = i;
        found = true;
        break;
      }
    }
    if (!found) {
      // Positions are cast to short, so they stay meaningful only while the vector holds at most
      // 32767 entries.
      result = (short)shortPairs.size();
      shortPairs.addElement(new short[] {s1, s2});
    }

    return result;
  }

  /**
   * Same dedup scheme as internPair, over shortQuints, which holds the five-short filter tuples
   * read in readHeader.
   */
  public static short internQuint(short q1, short q2, short q3, short q4, short q5) {
    short result = 0;

    boolean found = false;
    for (short i = 0; i < shortQuints.size(); i++) {
      short[] quint = (short[])shortQuints.elementAt(i);
      if (quint[0] == q1 && quint[1] == q2 && quint[2] == q3 && quint[3] == q4
          && quint[4] == q5) {
        result = i;
        found = true;
        break;
      }
    }
    if (!found) {
      result = (short)shortQuints.size();
      shortQuints.addElement(new short[] {q1, q2, q3, q4, q5});
    }

    return result;
  }

  /**
   * Same scheme again, kept in its own table extraShortQuints for page references, so its indices
   * never mix with those of shortQuints.
   */
  public static short internOtherQuint(short q1, short q2, short q3, short q4, short q5) {
    short result = 0;

    boolean found = false;
    for (short i = 0; i < extraShortQuints.size(); i++) {
      short[] quint = (short[])extraShortQuints.elementAt(i);
      if (quint[0] == q1 && quint[1] == q2 && quint[2] == q3 && quint[3] == q4
          && quint[4] == q5) {
        result = i;
        found = true;
        break;
      }
    }
    if (!found) {
      result = (short)extraShortQuints.size();
      extraShortQuints.addElement(new short[] {q1, q2, q3, q4, q5});
    }

    return result;
  }

  /**
   * Stream layout: a short record count, then per record a short length, an int id, the header and
   * a type-specific body; parsing relies on each reader consuming exactly its own fields.
   */
  public static void loadRecords(byte[] bytes) {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    try {
      short count = in.readShort();
      // Cleared before parsing, so an IOException part way through leaves only the records read
      // before the failure.
      recordsById.clear();
      for (int i = 0; i < count; i++) {
        short len = in.readShort();
        int recordId = in.readInt();
        MapData record = new MapData();
        record.readHeader(in, recordId);
        // Only types 0, 1, 2 and 5 carry a body; any other type is header-only, and the next
        // record starts right after it.
        switch (record.type) {
          case 0:
            record.readParams(in);
            break;
          case 1:
          case 2:
            record.readRows(in);
            break;
          case 5:
            record.readPageRefs(in);
            break;
        }
        recordsById.put(new Integer(recordId), record);
      }
    } catch (IOException ioex) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioex2) {
        }
        in = null;
        // Runs whether parsing finished or failed.
        Game.collectGarbage();
      }
    }
  }

  public static short[][] getPageRefs(MapData data, int pageId) {
    // pageId is 1-based; the returned arrays are the shared instances from extraShortQuints, so
    // changing one changes it for every record that references it.
    short[] pageItems = data.pageRefs[pageId-1];
    short[][] result = new short[pageItems.length][];
    for (int i = 0; i < pageItems.length; i++) {
      result[i] = (short[])extraShortQuints.elementAt(pageItems[i]);
    }

    return result;
  }

  public void readHeader(DataInputStream in, int recordId) throws IOException {
    // An id of -1 makes the reader take the id from the stream; loadRecords always passes the id
    // it has already read.
    if (recordId == -1) {
      this.recordId = in.readInt();
    } else {
      this.recordId = recordId;
    }
    name = in.readUTF();
    description = in.readUTF();
    rowCount = in.readByte();
    colCount = in.readByte();
    kind = in.readByte();
    type = in.readByte();
    title = in.readUTF();

    byte itemsPerRow = in.readByte();
    // Every row gets the same width, itemsPerRow, read once per record.
    slotItems = new short[rowCount][itemsPerRow];
    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < itemsPerRow; j++) {
        slotItems[i][j] = in.readShort();
      }
    }

    slotFilters = new short[rowCount][];
    for (int i = 0; i < rowCount; i++) {
      byte count = in.readByte();
      short[] filters = new short[count];
      for (int j = 0; j < count; j++) {
        short effectId = in.readShort();
        short min = in.readShort();
        short chance = in.readShort();
        short tag = in.readShort();
        short inv = in.readShort();

        // Identical tuples in different records share one index in shortQuints.
        filters[j] = internQuint(effectId, min, chance, tag, inv);
      }
      slotFilters[i] = filters;
    }

    linkFlags = new byte[4];
    linkA = new int[4];
    linkB = new int[4];
    dataA = new byte[4][];
    dataB = new byte[4][];
    // Exactly four link entries follow, each naming its own slot; a slot byte outside 0 to 3
    // throws ArrayIndexOutOfBoundsException, which loadRecords does not catch because it is not an
    // IOException.
    for (int i = 0; i < 4; i++) {
      byte slot = in.readByte();
      boolean exists = (in.readByte()) != 0;
      // An absent entry reads no further bytes and leaves that slot's dataA and dataB null and its
      // flag and link values 0.
      if (!exists) {
        dataA[slot] = null;
        continue;
      }

      // Present entry layout: flag byte, linkA byte, length-prefixed dataA, linkB byte,
      // length-prefixed dataB, with lengths as signed bytes.
      linkFlags[slot] = in.readByte();
      linkA[slot] = in.readByte();
      byte len = in.readByte();
      byte[] data = new byte[len];
      in.readFully(data);
      dataA[slot] = data;
      linkB[slot] = in.readByte();
      len = in.readByte();
      data = new byte[len];
      in.readFully(data);
      dataB[slot] = data;
    }
  }

  public void readParams(DataInputStream in) throws IOException {
    // Exactly eight bytes are read for every type 0 record.
    extraBytes = new byte[8];
    in.readFully(extraBytes);
    byte count = in.readByte();
    // A zero or negative count leaves paramsA and paramsB null, so callers must test them;
    // otherwise both get count entries.
    if (count > 0) {
      paramsA = new byte[count];
      paramsB = new byte[count];
      in.read(paramsA);
      in.read(paramsB);
    }
  }

  public void readRows(DataInputStream in) throws IOException {
    // Each row is five fixed shorts followed by a byte-counted list of (byte, short) links
    // interned into shortPairs.
    rowValues = new short[rowCount][5];
    rowLinks = new short[rowCount][];
    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < 5; j++) {
        rowValues[i][j] = in.readShort();
      }
      byte count = in.readByte();
      short[] links = new short[count];
      for (int j = 0; j < count; j++) {
        byte a = in.readByte();
        short b = in.readShort();
        links[j] = internPair(a, b);
      }
      rowLinks[i] = links;
    }
  }

  public void readPageRefs(DataInputStream in) throws IOException {
    // Body layout: five fixed bytes, an int limit, then per row a byte-counted list of five-short
    // tuples interned into extraShortQuints.
    rangeBytes = new byte[5];

    in.readFully(rangeBytes);
    rangeLimit = in.readInt();
    pageRefs = new short[rowCount][];
    for (int i = 0; i < rowCount; i++) {
      byte count = in.readByte();
      short[] refs = new short[count];
      for (int k = 0; k < count; k++) {
        short a = in.readShort();
        short b = in.readShort();
        short c = in.readShort();
        short d = in.readShort();
        short e = in.readShort();
        refs[k] = internOtherQuint(a, b, c, d, e);
      }
      pageRefs[i] = refs;
    }
  }

  public static Vector getFilteredSlots(MapData data, int row, int type) {
    // row is 1-based; a type of -1 returns every filter of the row, otherwise only those whose
    // fourth value, the tag read in readHeader, equals type.
    short[] filterIds = data.slotFilters[row-1];
    Vector result = new Vector();
    for (int i = 0; i < filterIds.length; i++) {
      short[] filter = (short[])shortQuints.elementAt(filterIds[i]);
      if (filter[3] == type || type == -1) {
        result.addElement(filter);
      }
    }

    return result;
  }

  public static boolean rollAtMost(int limit, int min, int max) {
    // True when the value from Game.randomRange(min, max) is not above limit.
    int roll = Game.randomRange(min, max);

    return (roll <= limit);
  }

  public static void appendAll(Vector dest, Vector source) {
    // Appends in source order; dest keeps its existing elements and duplicates are not removed.
    for (int i = 0; i < source.size(); i++) {
      dest.addElement(source.elementAt(i));
    }
  }

  /**
   * Returns -1 for an id that no request is waiting on.
   */
  public static int removePendingRequest(int requestId) {
    // The entry is removed by this lookup, so a second call with the same id returns -1.
    Integer key = new Integer(requestId);
    Integer value = (Integer)pendingRequests.remove(key);
    return value == null ? -1 : value.intValue();
  }

  /**
   * Найти текст в кольцевом кэше последних ответов.
   */
  public static String lookupText(int p1, int p2) {
    String result;
    // Checks the latest slot first, then scans all slots; a hit moves historyIndex there, so the
    // next storeText writes into the slot after it. Before any store, keys are 0 and values null,
    // so lookupText(0, 0) returns null.
    if (p1 == historyKeys[historyIndex][0]
        && p2 == historyKeys[historyIndex][1]) {

      result = historyValues[historyIndex];
    } else {
      result = null;
      for (int i = 0; i < MapData.historySize; i++) {
        if (p1 == historyKeys[i][0] && p2 == historyKeys[i][1]) {
          result = historyValues[i];
          historyIndex = i;
          break;
        }
      }
    }

    return result;
  }

  public static void storeText(int p1, int p2, String text) {
    // Advances before writing and wraps at historySize; with size 5 the first store lands in slot
    // 1 and the sixth overwrites slot 1.
    historyIndex++;
    if (historyIndex == MapData.historySize) {
      historyIndex = 0;
    }

    historyKeys[historyIndex][0] = p1;
    historyKeys[historyIndex][1] = p2;
    historyValues[historyIndex] = text;
  }

  public static String getText(int p1, int p2) {
    String result = lookupText(p1, p2);

    // On a miss the caller gets messageText: the placeholder set by requestInfo when a request
    // went out, or whatever it held before.
    if (result == null) {
      requestInfo(p1, p2);
      result = messageText;
    }

    return result;
  }

  public static void requestInfo(int p1, int p2) {
    // After a request is sent, later calls do nothing until infoRequested is cleared, so at most
    // one info request is outstanding.
    if (infoRequested) return;
    Game.mapLoaded = false;
    Object[] data = {new Byte((byte)6), new Integer(p1),
                     new Integer(p2), new Byte((byte)2)};

    int requestId = Game.sendMessage((short)101, data, false, false);
    // A -1 id means nothing was sent; the flag and placeholder then stay unchanged so a later call
    // can try again.
    if (requestId != -1) {
      messageText = "Навыки чтения информации ...";
      pendingRequests.put(new Integer(requestId),
                       new Integer((p1 << 8) + p2));

      infoRequested = true;
    }
  }
}
