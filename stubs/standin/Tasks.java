/*
 * The stand-in's tasks and gathering (not the real server's): what GameServer answers about them,
 * computed from what the client sends and from tasks.properties, which lists the tasks (the map
 * and the NPCs that hold each, its level, the flag its condition script tests, the item and how
 * many of it the task asks for, its title and text), the boards of the maps and the item that a
 * board of each kind gives.
 * Per player it keeps the flags of the state blob (message 55, Util.snapshot), the tasks done, the
 * items gathered and the gathering points. A task is offered by its giver (priority 2) until the
 * player takes it by talking to the giver; then its reporter holds it (priority 1) and its quest
 * record (11 sub-type 2) puts it in the task list. Gathering what it asks for sets its flag (108),
 * which its condition script in the stage package (quest.etf) tests; the reporter then takes it
 * back as done. A task given up (its flag cleared in a 55) goes back to its giver.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

class Tasks {
  static final Properties data = new Properties();
  static final Map<GameServer.Player, Tasks> players = new HashMap<GameServer.Player, Tasks>();

  final Map<Integer, Boolean> flags = new TreeMap<Integer, Boolean>();
  final TreeSet<Integer> done = new TreeSet<Integer>();
  final Map<Integer, Integer> items = new HashMap<Integer, Integer>(); // gathered, by item id
  int points; // gathering points (the client's player.lifeSkillPoints[0], event 23 of 94)
  int board = -1; // the board being gathered, from its 95

  /** A task of tasks.properties: task.<id>=map|giver|reporter|level|flag|item|count|title|text. */
  static class Task {
    int id, map, giver, reporter, level, flag, item, count;
    String title, text;
  }

  static void load(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    data.load(new InputStreamReader(in, "UTF-8"));
    in.close();
  }

  /** A new character has taken the tasks of giver 0. */
  static Tasks of(GameServer.Player player) {
    Tasks t = players.get(player);
    if (t == null) {
      t = new Tasks();
      players.put(player, t);
      for (Task task : tasks()) {
        if (task.giver == 0) {
          t.flags.put(task.id, true);
          t.flags.put(task.flag, task.count == 0);
        }
      }
    }
    return t;
  }

  static List<Task> tasks() {
    List<Task> list = new ArrayList<Task>();
    for (String key : new TreeSet<String>(data.stringPropertyNames())) {
      if (key.startsWith("task.")) {
        String[] v = data.getProperty(key).split("\\|", 9);
        Task t = new Task();
        t.id = Integer.parseInt(key.substring(5));
        t.map = Integer.parseInt(v[0]);
        t.giver = Integer.parseInt(v[1]);
        t.reporter = Integer.parseInt(v[2]);
        t.level = Integer.parseInt(v[3]);
        t.flag = Integer.parseInt(v[4]);
        t.item = Integer.parseInt(v[5]);
        t.count = Integer.parseInt(v[6]);
        t.title = v[7];
        t.text = v[8];
        list.add(t);
      }
    }
    return list;
  }

  static Task task(int id) {
    for (Task t : tasks()) {
      if (t.id == id) {
        return t;
      }
    }
    return null;
  }

  /** board.<id>=map|kind|level; item.<kind>=id|name. */
  static String[] get(String kind, int id) {
    String v = data.getProperty(kind + "." + id);
    return v == null ? null : v.split("\\|");
  }

  boolean taken(Task t) {
    return !done.contains(t.id) && Boolean.TRUE.equals(flags.get(t.id));
  }

  /** The flags of a state blob: short count, then count x {short id, boolean} (Util.snapshot). */
  void read(byte[] state) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
    for (int n = state.length < 2 ? 0 : in.readShort(); n > 0; n--) {
      flags.put((int) in.readShort(), in.readBoolean());
    }
  }

  byte[] state() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(flags.size());
    for (Map.Entry<Integer, Boolean> e : flags.entrySet()) {
      d.writeShort(e.getKey());
      d.writeBoolean(e.getValue());
    }
    return b.toByteArray();
  }

  /**
   * The task entries of the NPCs of every map of the chapter, which the client keeps for a map it
   * loads later (Game.readEntries: b n, n x {i holder, s id, z, b priority, UTF title, s level, ub 0}).
   */
  byte[] entries(int map) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    List<Task> here = new ArrayList<Task>();
    for (Task t : tasks()) {
      if (t.map >> 4 == map >> 4 && !done.contains(t.id) && (taken(t) || t.giver != 0)) {
        here.add(t);
      }
    }
    d.writeByte(here.size());
    for (Task t : here) {
      d.writeInt(taken(t) ? t.reporter : t.giver);
      d.writeShort(t.id);
      d.writeBoolean(false);
      d.writeByte(taken(t) ? 1 : 2);
      d.writeUTF(t.title);
      d.writeShort(t.level);
      d.writeByte(0);
    }
    return b.toByteArray();
  }

  /**
   * The task fields of 11 sub-type 1 after the images: the config (the stored flags), the task
   * entries (entries), the done tasks and the task list (ids, titles).
   */
  void stage(GameServer.Packet p, int map) throws IOException {
    List<Task> list = new ArrayList<Task>();
    for (Task t : tasks()) {
      if (taken(t)) {
        list.add(t);
      }
    }
    short[] ids = new short[list.size()];
    String[] titles = new String[list.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = (short) list.get(i).id;
      titles[i] = list.get(i).title;
    }
    short[] finished = new short[done.size()];
    int k = 0;
    for (int id : done) {
      finished[k++] = (short) id;
    }
    p.putBytes(state()).putBytes(entries(map)).putShorts(finished).putShorts(ids).putStrings(titles);
  }

  /** After the stage: 80 shows the boards of the map (kind 2 in bits 13-15 of their ids). */
  void enter(GameServer s, int map) throws IOException {
    List<Integer> boards = new ArrayList<Integer>();
    for (String key : data.stringPropertyNames()) {
      if (key.startsWith("board.") && Integer.parseInt(get("board", Integer.parseInt(key.substring(6)))[0]) == map) {
        boards.add(Integer.parseInt(key.substring(6)));
      }
    }
    GameServer.Packet p = new GameServer.Packet(80).putShort(boards.size());
    for (int id : boards) {
      p.putByte(1).putInt(id).putInt(0);
    }
    s.send(p, 0);
  }

  /** 11 sub-code 2 (Game.requestValue): the quest record of a task taken, or -1. */
  void quest(GameServer s, int id, int requestId) throws IOException {
    Task t = task(id);
    if (t == null || !taken(t)) {
      s.send(new GameServer.Packet(-1).putShort(11).putString("Нет такой задачи."), requestId);
      return;
    }
    s.send(new GameServer.Packet(11).putShort(id).putShort(2).putBytes(record(t)), requestId);
  }

  /** Quest.read: s id, UTF title, b lines, the item counted (type 2: i item, s count). */
  static byte[] record(Task t) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeShort(t.id);
    d.writeUTF(t.title);
    d.writeByte(t.count > 0 ? 1 : 0);
    if (t.count > 0) {
      d.writeByte(2);
      d.writeInt(t.item);
      d.writeShort(t.count);
    }
    return b.toByteArray();
  }

  /** 88 s id: the task's text. */
  static void text(GameServer s, int id, int requestId) throws IOException {
    Task t = task(id);
    if (t == null) {
      s.send(new GameServer.Packet(-1).putShort(88).putString("Нет такой задачи."), requestId);
      return;
    }
    s.send(new GameServer.Packet(88).putShort(id).putString(t.text), requestId);
  }

  /** 101 kinds 4 and 5 (ProgressItem.start): the name of what a progress line counts. */
  static void name(GameServer s, byte kind, int id, int requestId) throws IOException {
    String[] item = null;
    for (String key : data.stringPropertyNames()) {
      String[] v = data.getProperty(key).split("\\|");
      if (key.startsWith("item.") && Integer.parseInt(v[0]) == id) {
        item = v;
      }
    }
    s.send(new GameServer.Packet(102).putByte(kind).putString(item == null ? "?" : item[1]), requestId);
  }

  /**
   * 23 to an NPC holding a task on the player's map: its giver hands it over (230 action 1, the
   * quest record, the task's text as a hint); its reporter takes it back as done when its flag is
   * set (230 action 3, the chapter's entries afresh in 11 sub-type 6 and a reward, 94), else says
   * what is missing (an 82 refusal). Returns false for an NPC that holds no task.
   */
  boolean talk(GameServer s, int npc, int map, int requestId) throws IOException {
    for (Task t : tasks()) {
      if (t.map != map || done.contains(t.id)) {
        continue;
      }
      if (!taken(t) && t.giver == npc) {
        flags.put(t.id, true);
        s.send(new GameServer.Packet(230).putShort(t.id).putInt(t.giver).putInt(t.reporter).putBoolean(false)
            .putByte(1).putShort(t.level).putByte(0), 0);
        s.send(new GameServer.Packet(11).putShort(t.id).putShort(2).putBytes(record(t)), 0);
        check(s, t);
        s.send(new GameServer.Packet(82).putString(t.text).putByte(0), requestId);
        return true;
      }
      if (taken(t) && t.reporter == npc) {
        if (!Boolean.TRUE.equals(flags.get(t.flag))) {
          s.send(new GameServer.Packet(82).putString("Задача «" + t.title + "» ещё не выполнена.").putByte(0), requestId);
          return true;
        }
        done.add(t.id);
        s.send(new GameServer.Packet(230).putShort(t.id).putInt(t.giver).putInt(t.reporter).putBoolean(false)
            .putByte(3), 0);
        s.send(new GameServer.Packet(11).putShort(0).putShort(6).putBoolean(true).putBytes(entries(map)), 0);
        s.send(new GameServer.Packet(94).putByte(0).putByte(1).putBytes(new byte[] {1, 1, 16, 0, 0, 0, 100}), requestId);
        return true;
      }
    }
    return false;
  }

  /** A task taken whose items are all gathered (or that asks for none) gets its flag (108, pushed). */
  void check(GameServer s, Task t) throws IOException {
    Integer have = items.get(t.item);
    if (taken(t) && (t.count == 0 || have != null && have >= t.count) && !Boolean.TRUE.equals(flags.get(t.flag))) {
      flags.put(t.flag, true);
      s.send(new GameServer.Packet(108).putShort(t.flag).putShort(0).putBoolean(true), 0);
    }
  }

  /** 55: the flags it carries; a task whose flag turned false was given up and goes back to its giver (230 action 2). */
  void save(GameServer s, byte[] state) throws IOException {
    List<Task> taken = new ArrayList<Task>();
    for (Task t : tasks()) {
      if (taken(t)) {
        taken.add(t);
      }
    }
    read(state);
    for (Task t : taken) {
      if (!taken(t)) {
        s.send(new GameServer.Packet(230).putShort(t.id).putInt(t.giver).putInt(t.reporter).putBoolean(false)
            .putByte(2).putShort(t.level).putByte(0), 0);
      }
    }
  }

  /** 95 i board: a board of the player's map may be gathered (108 with the request id), else -1. */
  void gather(GameServer s, int id, int map, int requestId) throws IOException {
    String[] b = get("board", id);
    if (b == null || Integer.parseInt(b[0]) != map) {
      s.send(new GameServer.Packet(-1).putShort(95).putString("Здесь нечего собирать."), requestId);
      return;
    }
    board = id;
    s.send(new GameServer.Packet(108).putShort(-1).putShort(0).putBoolean(true), requestId);
  }

  /**
   * 97 i board, i 500: the board gathered gives the item of its kind and gathering points, more
   * for a board above the player's level (94: items of kind 1, then event 23, the points now);
   * a task asking for that item may be done by it.
   */
  void gathered(GameServer s, int id, int level, int requestId) throws IOException {
    String[] b = get("board", id);
    String[] item = b == null ? null : get("item", Integer.parseInt(b[1]));
    if (id != board || item == null) {
      s.send(new GameServer.Packet(-1).putShort(97).putString("Сбор не удался."), requestId);
      return;
    }
    board = -1;
    int itemId = Integer.parseInt(item[0]);
    Integer have = items.get(itemId);
    items.put(itemId, have == null ? 1 : have + 1);
    points += Math.max(1, 10 * Integer.parseInt(b[2]) / Math.max(1, level));
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(got);
    d.writeByte(4);
    d.writeByte(1);
    d.writeInt(itemId);
    d.writeUTF(item[1]);
    d.writeByte(0);
    d.writeShort(1);
    byte[] event = {1, 1, 23, (byte) (points >> 24), (byte) (points >> 16), (byte) (points >> 8), (byte) points};
    s.send(new GameServer.Packet(94).putByte(0).putByte(2).putBytes(got.toByteArray()).putBytes(event), requestId);
    for (Task t : tasks()) {
      if (t.item == itemId) {
        check(s, t);
      }
    }
  }
}
