/*
 * A plain stand-in for the game's server, for trying the client locally; not the real server.
 * It speaks the client's socket protocol ("UWAP2" frames of tagged-field packets) and answers
 * only what the client's jobs need: login (9 -> 8, or -1 on a wrong password), the map request
 * (11 sub 1 -> 11 sub-type 1 with an "RPG" package of the chapter, built from the files of the
 * data folder and of its chapter's folder data/<chapter>), images (11 sub 3, 4, 5, 8 -> the
 * placeholder images/<sub>.pip beside the data folder), positions (12, passed on to the other
 * players on the same map), state (55, kept), the scripts it holds in the ui folder beside the
 * data folder (11 sub-code 12 -> 11 sub-type 12, or -1) and the settings (141, kept and put into
 * the profile at the next login); tasks and gathering (11 sub 2, 23, 88, 95, 97, 101) are
 * answered by Tasks; talking to an NPC with no task (23 -> 226 naming the talk script with the
 * NPC's words from words.properties beside the data folder, or -1); guarded doors (81
 * "checkdoor" -> 226 naming the door script, or an 82 refusal, by the player's level); items and
 * equipment (33 -> 94, 38 -> 38, items kept per account), the menu's rest (81 "property rest" ->
 * 3001) and descriptions of items and skills (101 -> 102); chat (72, relayed by channel), friends
 * and blacklist (87, 134) and teams (40, 41, 44 -> 39 to 44).
 * Other commands, and the packets that the client sends back, are ignored.
 * Settings (system properties): standin.port (7070), standin.accounts
 * (stubs/standin/accounts.properties, lines name=password), standin.data (stubs/standin/data),
 * standin.tasks (stubs/standin/tasks.properties).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GameServer implements Runnable {
  static final byte[] MAGIC = {'U', 'W', 'A', 'P', '2'};
  static final int CHAPTER = 1; // the chapter a new character starts in; maps are chapter<<4|sub

  static final Properties passwords = new Properties();
  static final Properties words = new Properties(); // what an NPC says, by type code
  static final Map<String, Player> players = new HashMap<String, Player>();
  static final List<GameServer> sessions = new ArrayList<GameServer>();
  static File data;
  static int nextId = 1001;

  /** A character, held per account for as long as the stand-in runs. */
  static class Player {
    int id;
    String name;
    short mapId;
    int x, y;
    int level = 1;
    byte[] state = new byte[0];
    int hp = Battles.MAX_HP, mp = Battles.MAX_MP;
    byte[] settings = new byte[20 * 2]; // Game.settings, 20 shorts, as the client last sent them (141)
    GameServer session;
    final List<Item> items = carried(); // what it carries and wears
    final Map<Integer, String> friends = new LinkedHashMap<Integer, String>(); // id -> name
    final Map<Integer, String> blacklist = new LinkedHashMap<Integer, String>();
    List<Player> team; // shared by its members, the leader first
    boolean following; // a member following its leader (44)
    Player invitation; // who last invited this player (40)
  }

  final Socket socket;
  DataOutputStream out;
  Player player;
  short mapId = -1; // the map this connection is shown on, from its last 12
  byte icon = -1;
  final Set<Integer> known = new HashSet<Integer>(); // players sent in full to this connection
  Battles.Fight fight, challenge; // the battle or duel fought, the duel offered to this player

  GameServer(Socket socket) {
    this.socket = socket;
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(System.getProperty("standin.port", "7070"));
    File accounts = new File(System.getProperty("standin.accounts", "stubs/standin/accounts.properties"));
    data = new File(System.getProperty("standin.data", "stubs/standin/data"));
    InputStream in = new FileInputStream(accounts);
    passwords.load(in);
    in.close();
    in = new FileInputStream(new File(data.getParentFile(), "words.properties"));
    words.load(new InputStreamReader(in, "UTF-8"));
    in.close();
    Tasks.load(new File(System.getProperty("standin.tasks", "stubs/standin/tasks.properties")));
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    System.out.println("stand-in server on socket://127.0.0.1:" + port + ", accounts " + passwords.keySet());
    while (true) {
      Socket socket = server.accept();
      GameServer session = new GameServer(socket);
      synchronized (sessions) {
        sessions.add(session);
      }
      new Thread(session).start();
    }
  }

  public void run() {
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
      byte[] head = new byte[19];
      in.readFully(head, 0, 5);
      if (!Arrays.equals(Arrays.copyOf(head, 5), MAGIC)) {
        in.readByte(); // the 6-byte session preamble of a "#hex" address, then a frame
        in.readFully(head, 0, 5);
      }
      while (true) {
        in.readFully(head, 5, 14);
        DataInputStream h = new DataInputStream(new java.io.ByteArrayInputStream(head, 9, 10));
        int requestId = h.readInt();
        byte[] payload = new byte[h.readInt() - 19];
        int count = h.readUnsignedShort();
        in.readFully(payload);
        in.readByte(); // checksum, not checked (the client does not check it either)
        DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        for (int i = 0; i < count; i++) {
          short command = p.readShort();
          byte[] packet = new byte[p.readInt() - 6];
          p.readFully(packet);
          synchronized (sessions) {
            try {
              handle(command, fields(packet), requestId);
            } catch (RuntimeException e) {
              // not in the layout the client sends for this command (e.g. an echoed reply): ignored
            }
          }
        }
        in.readFully(head, 0, 5);
        if (!Arrays.equals(Arrays.copyOf(head, 5), MAGIC)) {
          throw new IOException("Wrong protocol");
        }
      }
    } catch (IOException e) {
      // connection closed
    }
    synchronized (sessions) {
      sessions.remove(this);
      try {
        leave();
      } catch (IOException e) {
      }
    }
    close();
  }

  void handle(short command, List<Object> f, int requestId) throws IOException {
    switch (command) {
      case 9: { // login: S user, S password, S role, S model, S version, b 0
        String name = (String) f.get(0);
        String password = (String) f.get(1);
        if (passwords.getProperty(name) == null) {
          passwords.setProperty(name, password); // an unknown name is a new user
        }
        if (!passwords.getProperty(name).equals(password)) {
          send(new Packet(-1).putShort(9).putString("Неверный пароль!"), requestId);
          return;
        }
        leave();
        Player p = players.get(name);
        if (p == null) {
          p = new Player();
          p.id = nextId++;
          p.name = name;
          byte[] map = read(CHAPTER + "/map_0.m");
          int tile = read("stage.s")[2];
          p.mapId = (short) (CHAPTER << 4);
          p.x = map[5] / 2 * tile;
          p.y = map[6] / 2 * tile;
          players.put(name, p);
        }
        if (p.session != null) {
          p.session.close(); // the account's older connection
        }
        p.session = this;
        player = p;
        System.out.println(name + " logs in as " + p.id);
        send(new Packet(8).putInt(p.id).putString(p.name).putInt(0).putShort(p.mapId)
            .putShort(p.x).putShort(p.y).putBytes(profile()).putInt(p.id).putInt(0), requestId);
        online(true);
        return;
      }
      case 11: { // S model, s -1, s sub, s id [, b flag]
        String model = (String) f.get(0);
        short code = (Short) f.get(2);
        short chapter = (Short) f.get(3);
        if ((Short) f.get(2) == 12) { // ..., s 0, S name: a script
          script((String) f.get(4), requestId);
          return;
        }
        if ((Short) f.get(2) == 2 && player != null) { // a quest (Game.requestValue)
          Tasks.of(player).quest(this, chapter, requestId);
        }
        if ((code == 3 || code == 4 || code == 5 || code == 8) && player != null) { // a monster's (map, battle), object's, player's image: one for all
          byte[] image = Files.readAllBytes(new File(data.getParentFile(), "images/" + code + ".pip").toPath());
          send(new Packet(11).putShort(chapter).putShort(code).putBytes(image), requestId);
          return;
        }
        if ((Short) f.get(2) != 1 || player == null) {
          return;
        }
        if (!new File(data, String.valueOf(chapter)).isDirectory()) {
          send(new Packet(-1).putShort(11).putString("No map " + chapter), requestId);
          return;
        }
        int sub = player.mapId >> 4 == chapter ? player.mapId & 15 : 0;
        System.out.println(player.name + " (" + model + ") enters map " + (chapter << 4 | sub));
        Packet stage = new Packet(11).putShort(chapter).putShort(1).putBytes(stage(chapter, sub)).putBoolean(false);
        Tasks.of(player).stage(stage, chapter << 4 | sub);
        send(stage.putString("Stand-in").putByte(0), requestId);
        Battles.rules(this);
        Tasks.of(player).enter(this, chapter << 4 | sub);
        return;
      }
      case 12: { // s mapId, i x, i y, z true, b scene mode
        short map = (Short) f.get(0);
        int x = (Integer) f.get(1);
        int y = (Integer) f.get(2);
        byte scene = (Byte) f.get(4);
        if (player == null) {
          return;
        }
        short previous = mapId;
        mapId = map;
        icon = scene;
        if (map >= 0) {
          player.mapId = map;
          player.x = x;
          player.y = y;
        }
        if (map != previous && previous >= 0 && map >> 4 == previous >> 4) { // a door of the chapter: its boards (80)
          Tasks.of(player).enter(this, map);
        }
        for (GameServer other : sessions) {
          if (other != this && other.player != null) {
            other.show(this);
            if (mapId != previous) {
              show(other);
            }
          }
        }
        return;
      }
      case 81: { // S "checkdoor <check> <map> <x> <y>" (the check is the level a player needs), or the rest
        String[] parts = ((String) f.get(0)).split(" ");
        if (player == null || !parts[0].equals("checkdoor")) {
          rest((String) f.get(0), requestId); // or "property rest ..."
          return;
        }
        if (player.level < Integer.parseInt(parts[1])) {
          send(new Packet(82).putString("Пройти можно с уровня " + parts[1] + ".").putByte(0), requestId);
          return;
        }
        send(new Packet(226).putString("ui_door").putString(parts[2] + " " + parts[3] + " " + parts[4]), requestId);
        return;
      }
      case 141: { // s[20] settings
        if (player != null) {
          player.settings = (byte[]) f.get(0);
        }
        return;
      }
      case 55: { // s mapId, s x, s y, B state, z leaving
        short map = (Short) f.get(0);
        short x = (Short) f.get(1);
        short y = (Short) f.get(2);
        byte[] state = (byte[]) f.get(3);
        if (player != null && map >= 0) {
          player.mapId = map;
          player.x = x;
          player.y = y;
          Tasks.of(player).save(this, state);
          player.state = Tasks.of(player).state();
        }
        return;
      }
      case 33: // item action (Item.toMessage): b action, b kind, i id (kind 1: S name), i count (kind 3: variant), i -
        itemAction((Byte) f.get(0), (Byte) f.get(1), f.get(2), (Integer) f.get(3), requestId);
        return;
      case 38: // another player's equipment (ui_viewequip): i character id
        showEquipment((Integer) f.get(0), requestId);
        return;
      case 23: // i NPC: its task, else its words (the talk script), else nothing to say
        if (player == null || Tasks.of(player).talk(this, (Integer) f.get(0), player.mapId, requestId)) {
          return;
        }
        if (words.getProperty(String.valueOf(f.get(0))) != null) {
          send(new Packet(226).putString("ui_talk").putString(words.getProperty(String.valueOf(f.get(0)))), requestId);
          return;
        }
        send(new Packet(-1).putShort(23).putString("Мне нечего тебе сказать."), requestId);
        return;
      case 88: // s task
        Tasks.text(this, (Short) f.get(0), requestId);
        return;
      case 95: // i board
        if (player != null) {
          Tasks.of(player).gather(this, (Integer) f.get(0), player.mapId, requestId);
        }
        return;
      case 97: // i board, i 500
        if (player != null) {
          Tasks.of(player).gathered(this, (Integer) f.get(0), player.level, requestId); // the level profile() gives
        }
        return;
      case 101: // a description: b kind (3 item, 4/5 a progress line's name, 6 skill), i id, i level, b 2
        if ((Byte) f.get(0) == 4 || (Byte) f.get(0) == 5) {
          Tasks.name(this, (Byte) f.get(0), (Integer) f.get(1), requestId);
        }
        describe((Byte) f.get(0), (Integer) f.get(1), requestId);
        return;
      case 40: case 41: case 44: case 72: case 87: // teams, chat, friends and blacklist
        social(command, f, requestId);
        return;
      case 34: case 45: case 47: case 51: case 60: case 63: case 64: case 66:
        Battles.handle(this, command, f, requestId);
        return;
      default:
        return;
    }
  }

  /** Tells this connection where another one's player is (S->C 12, Actor.loadFromReader). */
  void show(GameServer other) throws IOException {
    Integer id = other.player.id;
    boolean here = mapId >= 0 && other.mapId == mapId;
    if (!here && !known.remove(id)) {
      return; // not shown here and never was
    }
    boolean full = here && known.add(id);
    Packet p = new Packet(12).putInt(id).putByte(1).putInt((full ? 1 << 16 : 0) | other.mapId & 0xffff)
        .putInt(other.player.x << 16 | other.player.y & 0xffff).putBoolean(false);
    if (other.mapId >= 0) {
      p.putByte(other.icon).putByte(-1); // facing -1: the client asks for the image (11 sub 8)
    }
    if (full) {
      p.putString(other.player.name).putByte(0).putShort(100).putByte(0).putString("").putByte(0).putByte(0);
    }
    send(p, 0);
  }

  /** Takes this connection's player out of the others' view (a map id other than theirs). */
  void leave() throws IOException {
    if (player != null && player.session == this) {
      online(false);
      player.session = null;
      mapId = -1;
      for (GameServer other : sessions) {
        if (other != this && other.player != null) {
          other.show(this);
        }
      }
      System.out.println(player.name + " leaves");
    }
    player = null;
    mapId = -1;
    known.clear();
  }

  static final int LEVEL = 1; // every character's level, as the profile gives it

  /** Chat, friends and blacklist, and teams; the stand-in's own packets sent back are ignored. */
  void social(short command, List<Object> f, int requestId) throws IOException {
    if (player == null) {
      return;
    }
    switch (command) {
      case 72: // i 0, S "", i channel, S text (where the stand-in's 72 has the sender)
        if ((Integer) f.get(0) == 0 && "".equals(f.get(1)) && f.size() == 4) {
          chat((Integer) f.get(2), (String) f.get(3), requestId);
        }
        return;
      case 87: // b list (1 friends, 2 blacklist), S name, b 1 (add)
        befriend((Byte) f.get(0), (String) f.get(1), requestId);
        return;
      case 40: // i own id, i 0, S "", i target id (where the stand-in's 40 has the inviter)
        if ((Integer) f.get(1) == 0) {
          invite((Integer) f.get(3), requestId);
        }
        return;
      case 41: // i leader id, b answer (0 accepts), S note
        answer((Byte) f.get(1), (String) f.get(2), requestId);
        return;
      case 44: // i leader id, i 0, b action (0 stop, 1 follow, 2 leave) (the stand-in's has the member)
        if ((Integer) f.get(1) == 0) {
          teamAction((Byte) f.get(2));
        }
        return;
      default:
        return;
    }
  }

  /**
   * Relays a line (72) by channel: -1 the world, -2 this map, -5 the team, -8 "/name text" to the
   * named player with the sender's copy (the channel is the other party's id). No one has a guild
   * (-3) here. Where no one can be reached: -1 {s 72, S text}.
   */
  void chat(int channel, String text, int requestId) throws IOException {
    if (channel == -8) {
      int space = text.indexOf(' ');
      Player to = text.startsWith("/") && space > 1 ? players.get(text.substring(1, space)) : null;
      if (to != null && to.session != null) {
        text = text.substring(space + 1);
        to.session.send(new Packet(72).putInt(player.id).putString(player.name).putInt(player.id)
            .putString(text), 0);
        send(new Packet(72).putInt(player.id).putString(player.name).putInt(to.id).putString(text)
            .putString(to.name), requestId);
        return;
      }
    }
    List<GameServer> to = new ArrayList<GameServer>();
    for (GameServer other : sessions) {
      Player p = other.player;
      if (p != null && p.session == other && (channel == -1 || channel == -2 && other.mapId == mapId
          || channel == -5 && player.team != null && player.team.contains(p))) {
        to.add(other);
      }
    }
    if (to.isEmpty()) {
      send(new Packet(-1).putShort(72).putString(channel == -5 ? "Вы не в команде"
          : channel == -3 ? "Вы не в банде" : "Игрок не в сети"), requestId);
    }
    for (GameServer other : to) {
      other.send(new Packet(72).putInt(player.id).putString(player.name).putInt(channel).putString(text),
          other == this ? requestId : 0);
    }
  }

  /** Adds a friend or a blacklisted name (87): the answer, then the friend status list. */
  void befriend(byte list, String name, int requestId) throws IOException {
    Player other = players.get(name);
    if (other == null || other == player) {
      send(new Packet(-1).putShort(87).putString("Нет такого игрока"), requestId);
      return;
    }
    (list == 1 ? player.friends : player.blacklist).put(other.id, other.name);
    Packet p = new Packet(87).putInt(other.id).putByte(list).putString(other.name).putByte(1);
    if (list == 1) {
      p.putBoolean(other.session != null).putShort(0);
      if (other.session != null) {
        p.putShort(LEVEL);
      }
    }
    send(statuses(p), requestId);
  }

  /** The friend status list: b n, n x {i id, z online, s level}. */
  Packet statuses(Packet p) throws IOException {
    p.putByte(player.friends.size());
    for (Integer id : player.friends.keySet()) {
      Player friend = players.get(player.friends.get(id));
      p.putInt(id).putBoolean(friend.session != null).putShort(LEVEL);
    }
    return p;
  }

  /** The profile's friends (b n, n x {i id, UTF name, s level}) and blacklist (b n, n x {i id, UTF}). */
  void contacts(DataOutputStream d) throws IOException {
    d.writeByte(player.friends.size());
    for (Map.Entry<Integer, String> e : player.friends.entrySet()) {
      d.writeInt(e.getKey());
      d.writeUTF(e.getValue());
      d.writeShort(LEVEL);
    }
    d.writeByte(player.blacklist.size());
    for (Map.Entry<Integer, String> e : player.blacklist.entrySet()) {
      d.writeInt(e.getKey());
      d.writeUTF(e.getValue());
    }
  }

  /**
   * A login or logout: 134 to the players online who have this one as a friend, and at login the
   * player's own friend statuses. Either way the player leaves its team.
   */
  void online(boolean on) throws IOException {
    leaveTeam();
    for (Player p : players.values()) {
      if (p != player && p.session != null && p.friends.containsKey(player.id)) {
        p.session.send(new Packet(134).putByte(1).putInt(player.id).putBoolean(on).putShort(LEVEL), 0);
      }
    }
    if (on) {
      send(statuses(new Packet(134)), 0);
    }
  }

  /** Invites a player (40 to the target), from a leader or from a player with no team. */
  void invite(int targetId, int requestId) throws IOException {
    Player target = null;
    for (Player p : players.values()) {
      if (p.id == targetId && p.session != null && p != player) {
        target = p;
      }
    }
    List<Player> team = player.team;
    String error = target == null ? "Игрок не в сети" : target.team != null ? "Игрок уже в команде"
        : team != null && team.get(0) != player ? "Приглашать может только лидер" : null;
    if (error != null) {
      send(new Packet(-1).putShort(40).putString(error), requestId);
      return;
    }
    target.invitation = player;
    target.session.send(new Packet(40).putInt(team == null ? player.id : team.get(0).id).putInt(player.id)
        .putString(player.name).putInt(0), 0);
  }

  /**
   * The answer to an invitation (41): a refusal goes to the inviter; an acceptance makes a team
   * (39 to its new leader) or joins the inviter's, and 42 lists it to every member; 43 when the
   * team is full (5) or the inviter no longer leads.
   */
  void answer(byte answer, String note, int requestId) throws IOException {
    Player inviter = player.invitation;
    player.invitation = null;
    if (inviter == null || inviter.session == null) {
      return;
    }
    if (answer != 0) {
      inviter.session.send(new Packet(41).putInt(player.id).putByte(answer).putString(note), 0);
      return;
    }
    List<Player> team = inviter.team;
    if (player.team != null || team != null && (team.get(0) != inviter || team.size() >= 5)) {
      send(new Packet(43), requestId);
      return;
    }
    if (team == null) {
      team = inviter.team = new ArrayList<Player>();
      team.add(inviter);
      inviter.following = false;
      inviter.session.send(new Packet(39).putInt(inviter.id), 0);
    }
    team.add(player);
    player.team = team;
    player.following = false;
    Packet list = new Packet(42).putInt(inviter.id).putByte(team.size());
    for (Player m : team) {
      list.putInt(m.id).putByte(m.following ? 1 : 0).putString(m.name);
    }
    for (Player m : team) {
      m.session.send(list, 0);
    }
  }

  /** A member follows (1), stops (0) or leaves (2): 44 to every member. */
  void teamAction(byte action) throws IOException {
    List<Player> team = player.team;
    if (team == null) {
      return;
    }
    if (action == 2) {
      leaveTeam();
      return;
    }
    player.following = action == 1;
    for (Player m : team) {
      m.session.send(new Packet(44).putInt(team.get(0).id).putInt(player.id).putByte(action), 0);
    }
  }

  /**
   * Takes the player out of its team: 44 (action 2) to every member. The leader leaving, or a
   * team left with one member, is dissolved: then the leader is the one who leaves.
   */
  void leaveTeam() throws IOException {
    List<Player> team = player.team;
    if (team == null) {
      return;
    }
    Player leader = team.get(0);
    Player gone = leader == player || team.size() <= 2 ? leader : player;
    for (Player m : team) {
      if (m.session != null) {
        m.session.send(new Packet(44).putInt(leader.id).putInt(gone.id).putByte(2), 0);
      }
      if (gone == leader) {
        m.team = null;
      }
    }
    team.remove(player);
    player.team = null;
  }

  /** The profile that Avatar.load reads: a character with its hp, mp, skills and items. */
  byte[] profile() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(0); // gender
    d.writeShort(0); // flags
    d.writeByte(0); // weight
    d.writeShort(player.level); // level
    d.writeInt(10); // strength
    d.writeInt(10); // agility
    d.writeLong(0); // gold
    d.writeInt(0); // experience
    for (int i = 0; i < 5; i++) {
      d.writeShort(10); // stats 1, 3, 2, 4, 5
    }
    d.writeLong(0); // rank bonus
    d.writeInt(player.hp); // hp
    d.writeInt(player.mp); // mp
    d.writeShort(0); // bag capacity
    d.writeShort(0); // fame
    d.writeByte(0); // class (0-2)
    Battles.skills(d); // skills
    d.writeShort(0); // life skill points: gathering
    d.writeShort(0); // life skill points: crafting
    items(d);
    contacts(d); // friends and blacklist
    d.write(player.settings); // settings (Game.settings: 20 shorts)
    d.write(new byte[10]); // options (10 bytes)
    d.write(new byte[16]); // key map
    d.writeUTF(""); // rank text
    d.writeUTF(""); // tag
    d.writeByte(0); // tier
    d.writeUTF(player.name); // nickname
    d.writeInt(0); // health pool
    d.writeByte(0); // skill points
    for (int i = 0; i < 5; i++) {
      d.writeInt(0); // attributes
    }
    return b.toByteArray();
  }

  // Items, equipment and the descriptions of items and skills: the profile's parts and commands 33, 38, 81, 101.

  /** A consumable's template (the profile's templates): it restores hp (stat 23) or mp. */
  static class Template {
    final int id, price, hp, mp;
    final String label;
    final boolean battle; // with an effect entry (Descriptor.flags 9): usable in a battle too

    Template(int id, String label, int price, int hp, int mp, boolean battle) {
      this.id = id;
      this.label = label;
      this.price = price;
      this.hp = hp;
      this.mp = mp;
      this.battle = battle;
    }
  }

  /** An item an account holds, as Avatar.readSlot reads its kind (0 consumable, 1 quest, 2 other, 3 equipment). */
  static class Item {
    final int kind, id; // kind 0: its template's id
    final String name;
    int count = 1;
    int variant, slot, bind; // equipment: the piece, its slot (0-11), 1 if it binds when worn
    boolean worn, bound;
    int[] bonuses = {}; // equipment: type, value, type, value...

    Item(int kind, int id, String name) {
      this.kind = kind;
      this.id = id;
      this.name = name;
    }

    Item wear(int variant, int slot, boolean worn, int... bonuses) {
      this.variant = variant;
      this.slot = slot;
      this.worn = worn;
      this.bonuses = bonuses;
      return this;
    }
  }

  static final Template[] TEMPLATES = {
    new Template(1, "Лечебное зелье", 20, 50, 0, true),
    new Template(2, "Эликсир маны", 30, 0, 40, false),
  };
  static final Map<Integer, String> TEXTS = new HashMap<Integer, String>(); // descriptions by item or skill id

  static {
    TEXTS.put(1, "Восстанавливает 50 здоровья. Годится и в бою.");
    TEXTS.put(2, "Восстанавливает 40 маны.");
    TEXTS.put(301, "Свиток, что возвращает в город.");
    TEXTS.put(Battles.SKILL, "Мощный удар: удар на 50% сильнее. Мана: 10.");
    TEXTS.put(Battles.HEALING, "Исцеление: восстанавливает здоровье. Мана: 10.");
  }

  /** What a new character carries and wears: bonus types 120 defence, 121/122 and 125/126 attack, 124/127 armour and weapon type. */
  static List<Item> carried() {
    List<Item> items = new ArrayList<Item>();
    Item potion = new Item(0, 1, TEMPLATES[0].label);
    potion.count = 3;
    items.add(potion);
    Item mana = new Item(0, 2, TEMPLATES[1].label);
    mana.count = 2;
    items.add(mana);
    items.add(new Item(2, 301, "Свиток возврата"));
    items.add(new Item(1, 401, "Письмо старосты"));
    items.add(new Item(3, 501, "Кожаная куртка").wear(1, 1, true, 124, 0, 120, 5));
    items.add(new Item(3, 502, "Меч новичка").wear(2, 7, true, 127, 0, 122, 4, 121, 6, 126, 2, 125, 3));
    Item helmet = new Item(3, 503, "Стальной шлем").wear(3, 0, false, 124, 0, 120, 8);
    helmet.bind = 1;
    items.add(helmet);
    items.add(new Item(3, 504, "Железный меч").wear(4, 7, false, 127, 0, 122, 9, 121, 13, 126, 4, 125, 6));
    return items;
  }

  /** The profile's templates, equipment and item lists (kinds 0, 2, 1, 3). */
  void items(DataOutputStream d) throws IOException {
    d.writeByte(TEMPLATES.length);
    for (Template t : TEMPLATES) {
      d.writeByte(t.id);
      d.writeUTF(t.label);
      d.writeInt(t.price);
      d.writeByte(1); // level
      d.writeByte(t.battle ? 2 : 1);
      d.writeByte(1); // restores a stat: 23 hp, 24 mp
      d.writeByte(t.hp > 0 ? 23 : 24);
      d.writeInt(t.hp > 0 ? t.hp : t.mp);
      if (t.battle) {
        d.writeByte(9); // an effect entry: effect 0, which needs no skill and never fires (target 0)
        d.writeInt(0);
        d.writeShort(0);
        d.write(new byte[9]);
      }
    }
    for (int list = -1; list < 4; list++) {
      List<byte[]> slots = new ArrayList<byte[]>();
      for (Item item : player.items) {
        if (list == -1 ? item.worn : item.kind == new int[] {0, 2, 1, 3}[list] && !item.worn) {
          slots.add(slot(item, item.count));
        }
      }
      d.writeShort(slots.size());
      for (byte[] slot : slots) {
        d.write(slot);
      }
    }
  }

  /** An item's record (Avatar.readSlot), with count as its uses. */
  static byte[] slot(Item item, int count) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    if (item.kind == 0) {
      d.write(new byte[] {0, 0, (byte) item.id, 0}); // no cooldown groups, link, template, days
    } else if (item.kind != 3) {
      d.writeInt(item.id);
      if (item.kind == 2) {
        d.writeInt(50); // price
      }
      d.writeUTF(item.name);
      d.write(item.kind == 2 ? new byte[] {0, 1, 0} : new byte[] {0}); // kind 2: flags, rarity; days
    } else {
      d.writeInt(item.id);
      d.writeInt(item.variant);
      d.writeUTF(item.name);
      d.write(new byte[] {0, 1, 1, (byte) item.slot}); // -, level, rarity, slot
      d.writeShort(50); // durability of 50
      d.writeShort(50);
      d.writeInt(40); // price
      d.writeByte(item.bind | (item.bound ? 128 : 0));
      d.writeByte(0);
      d.writeByte(item.bonuses.length / 2);
      for (int k = 0; k < item.bonuses.length; k += 2) {
        d.writeByte(item.bonuses[k]);
        d.writeShort(item.bonuses[k + 1]);
      }
      d.writeInt(0);
      d.writeUTF("");
      d.writeByte(0); // days
      return b.toByteArray();
    }
    d.writeShort(count);
    return b.toByteArray();
  }

  /**
   * 33: action 1 uses a consumable, 2 puts on and 3 takes off a piece of equipment. Answers 94 with
   * what changed: the hp and mp events and the item's count falling by one, or the piece bound.
   */
  void itemAction(byte action, byte kind, Object key, int n, int requestId) throws IOException {
    if (player == null) {
      return;
    }
    Item item = null;
    for (Item i : player.items) {
      if (i.kind == kind && (kind == 1 ? i.name.equals(key) : i.id == (Integer) key) && (kind != 3 || i.variant == n)) {
        item = i;
      }
    }
    boolean use = action == 1 && kind == 0;
    List<byte[]> blocks = new ArrayList<byte[]>();
    if (item == null || !use && (kind != 3 || action != 2 && action != 3)) {
      send(new Packet(-1).putShort(33).putString("Нельзя"), requestId); // nothing held to do that with
      return;
    } else if (use) {
      Template t = consume(item.id);
      player.hp = Math.min(Battles.MAX_HP, player.hp + t.hp);
      player.mp = Math.min(Battles.MAX_MP, player.mp + t.mp);
      if (icon == 18) {
        return; // in a battle the client has applied it itself (Item.applyEffects)
      }
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeByte(1); // events: 17 hp, 18 mp
      d.writeByte(1);
      d.writeByte(t.hp > 0 ? 17 : 18);
      d.writeInt(t.hp > 0 ? t.hp : t.mp);
      blocks.add(b.toByteArray());
      b = new ByteArrayOutputStream();
      b.write(new byte[] {2, 1}); // consumables: one record, one fewer
      b.write(slot(item, -1));
      blocks.add(b.toByteArray());
    } else if (action == 2) {
      for (Item i : player.items) {
        i.worn &= i.kind != 3 || i.slot != item.slot;
      }
      item.worn = true;
      if (item.bind == 1 && !item.bound) {
        item.bound = true;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(9); // bound: id, variant
        d.writeByte(1);
        d.writeInt(item.id);
        d.writeInt(item.variant);
        blocks.add(b.toByteArray());
      }
    } else {
      item.worn = false; // taken off (3)
    }
    Packet p = new Packet(94).putByte(0).putByte(blocks.size());
    for (byte[] block : blocks) {
      p.putBytes(block);
    }
    send(p, requestId);
  }

  /** Uses up one of the consumables of template id that the account holds: the template, or null when it holds none. */
  Template consume(int id) {
    for (Item item : player.items) {
      if (item.kind == 0 && item.id == id) {
        if (--item.count == 0) {
          player.items.remove(item);
        }
        for (Template t : TEMPLATES) {
          if (t.id == id) {
            return t;
          }
        }
      }
    }
    return null;
  }

  /** 38: the equipment another character wears, or -1 when no character has that id. */
  void showEquipment(int id, int requestId) throws IOException {
    for (Player p : players.values()) {
      if (p.id == id) {
        List<byte[]> worn = new ArrayList<byte[]>();
        for (Item item : p.items) {
          if (item.worn) {
            worn.add(slot(item, 1));
          }
        }
        Packet answer = new Packet(38).putString(p.name).putByte(worn.size());
        for (byte[] slot : worn) {
          answer.putBytes(slot);
        }
        send(answer, requestId);
        return;
      }
    }
    send(new Packet(-1).putShort(38).putString("Игрок не найден"), requestId);
  }

  /** 81 "property rest normal <hp> <mp>" (the menu's rest): 3001 restores what is missing. */
  void rest(String command, int requestId) throws IOException {
    String[] words = command.split(" ");
    if (player == null || words.length != 5 || !command.startsWith("property rest normal ")) {
      return;
    }
    int hp = Math.max(0, Battles.MAX_HP - Integer.parseInt(words[3]));
    int mp = Math.max(0, Battles.MAX_MP - Integer.parseInt(words[4]));
    player.hp = Battles.MAX_HP;
    player.mp = Battles.MAX_MP;
    send(new Packet(3001).putInts(hp, mp), requestId);
  }

  /** 101: 102 with the text held for the item (kind 3) or skill (kind 6), "" when there is none. */
  void describe(byte kind, int id, int requestId) throws IOException {
    if (kind == 3 || kind == 6) {
      String text = TEXTS.get(id);
      send(new Packet(102).putByte(kind).putString(text == null ? "" : text), requestId);
    }
  }

  /**
   * Answers a script request (11 sub-code 12) with 11 sub-type 12 (Game.handlePacket): z ok, b its
   * record key in the client's RMS (its place among the files of the ui folder), S name, B the
   * script, s its version (from its bytes; 0 or more, so the client keeps it); -1 if it holds none.
   */
  void script(String name, int requestId) throws IOException {
    File ui = new File(data.getParentFile(), "ui");
    String[] names = ui.list();
    Arrays.sort(names);
    int key = Arrays.asList(names).indexOf(name);
    if (key < 0) {
      send(new Packet(-1).putShort(11).putString("Нет интерфейса " + name), requestId);
      return;
    }
    byte[] bytes = Files.readAllBytes(new File(ui, name).toPath());
    System.out.println("script " + name + " sent");
    send(new Packet(11).putShort(0).putShort(12).putBoolean(true).putByte(key + 1).putString(name)
        .putBytes(bytes).putShort(Arrays.hashCode(bytes) & 0x7fff), requestId);
  }

  /** The "RPG" package of Game.loadPackage with the files of the data folder and of data/<chapter>. */
  static byte[] stage(int chapter, int sub) throws IOException {
    List<File> files = new ArrayList<File>();
    for (File folder : new File[] {data, new File(data, String.valueOf(chapter))}) {
      File[] list = folder.listFiles();
      Arrays.sort(list);
      for (File file : list) {
        if (file.isFile()) {
          files.add(file);
        }
      }
    }
    byte[] map = read(chapter + "/map_" + sub + ".m");
    int tile = read("stage.s")[2];
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    ByteArrayOutputStream info = new ByteArrayOutputStream();
    DataOutputStream i = new DataOutputStream(info);
    i.writeShort(chapter);
    i.writeUTF("Stand-in");
    i.writeByte(0);
    i.writeByte(sub);
    i.writeByte(map[5] / 2); // default tile, used to relocate a stuck player
    i.writeByte(map[6] / 2);
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    DataOutputStream t = new DataOutputStream(table);
    t.writeShort(files.size());
    for (File file : files) {
      t.writeUTF(file.getName());
    }
    d.writeShort(info.size());
    info.writeTo(d);
    d.writeShort(table.size());
    table.writeTo(d);
    for (File file : files) {
      byte[] bytes = Files.readAllBytes(file.toPath());
      d.writeShort(bytes.length);
      d.write(bytes);
    }
    byte[] body = b.toByteArray();
    byte[] pkg = new byte[12 + body.length];
    pkg[0] = 'R';
    pkg[1] = 'P';
    pkg[2] = 'G';
    int length = pkg.length;
    for (int k = 0; k < 4; k++) {
      pkg[4 + k] = (byte) (length >> (24 - 8 * k));
    }
    System.arraycopy(body, 0, pkg, 12, body.length);
    int sum = checksum(body, checksum(Arrays.copyOf(pkg, 10), 0));
    pkg[10] = (byte) (sum >> 8);
    pkg[11] = (byte) sum;
    return pkg;
  }

  /** XOR of big-endian byte pairs; an odd last byte counts as a low byte (Game.checksum). */
  static int checksum(byte[] bytes, int sum) {
    for (int k = 0; k < bytes.length; k += 2) {
      sum ^= k + 1 < bytes.length ? (bytes[k] & 255) << 8 | bytes[k + 1] & 255 : bytes[k] & 255;
    }
    return sum & 0xffff;
  }

  static byte[] read(String name) throws IOException {
    return Files.readAllBytes(new File(data, name).toPath());
  }

  /** The tagged fields of a packet (PacketBuffer's writers), after its 7-byte header. */
  static List<Object> fields(byte[] packet) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(packet));
    List<Object> f = new ArrayList<Object>();
    int count = in.readUnsignedByte();
    for (int k = 0; k < count; k++) {
      int tag = in.readByte();
      switch (tag) {
        case 1: f.add(in.readBoolean()); break;
        case 2: f.add(in.readByte()); break;
        case 3: f.add(in.readChar()); break;
        case 4: f.add(in.readInt()); break;
        case 5: f.add(in.readLong()); break;
        case 6: f.add(in.readShort()); break;
        case 7: f.add(in.readUTF()); break;
        case 18: {
          byte[] bytes = new byte[in.readUnsignedShort()];
          in.readFully(bytes);
          f.add(bytes);
          break;
        }
        default: { // other arrays: kept as their raw element bytes
          int n = in.readUnsignedShort();
          byte[] bytes = new byte[tag == 23 ? 0 : n * new int[] {1, 1, 2, 4, 8, 2}[tag - 17]];
          in.readFully(bytes);
          for (int s = 0; tag == 23 && s < n; s++) {
            in.readUTF();
          }
          f.add(bytes);
        }
      }
    }
    return f;
  }

  /** Writes one packet as a frame carrying the request id it answers (0 for pushes). */
  void send(Packet p, int requestId) throws IOException {
    byte[] packet = p.finish();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.write(MAGIC);
    d.writeInt(0);
    d.writeInt(requestId);
    d.writeInt(19 + packet.length);
    d.writeShort(1);
    d.write(packet);
    byte sum = 0;
    for (byte x : b.toByteArray()) {
      sum ^= x;
    }
    d.writeByte(sum);
    try {
      out.write(b.toByteArray());
      out.flush();
    } catch (IOException e) {
      close(); // its reader ends and takes the player out
    }
  }

  void close() {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  /** A packet of tagged fields: u16 command, u32 length, u8 field count, fields (PacketBuffer). */
  static class Packet {
    final ByteArrayOutputStream b = new ByteArrayOutputStream();
    final DataOutputStream d = new DataOutputStream(b);
    final int command;
    int count;

    Packet(int command) {
      this.command = command;
    }

    Packet tag(int tag) throws IOException {
      d.writeByte(tag);
      count++;
      return this;
    }

    Packet putBoolean(boolean v) throws IOException { tag(1).d.writeBoolean(v); return this; }
    Packet putByte(int v) throws IOException { tag(2).d.writeByte(v); return this; }
    Packet putInt(int v) throws IOException { tag(4).d.writeInt(v); return this; }
    Packet putShort(int v) throws IOException { tag(6).d.writeShort(v); return this; }
    Packet putString(String v) throws IOException { tag(7).d.writeUTF(v); return this; }
    Packet putBytes(byte[] v) throws IOException { tag(18).d.writeShort(v.length); d.write(v); return this; }

    Packet putShorts(short[] v) throws IOException {
      tag(22).d.writeShort(v.length);
      for (short x : v) {
        d.writeShort(x);
      }
      return this;
    }

    Packet putStrings(String[] v) throws IOException {
      tag(23).d.writeShort(v.length);
      for (String x : v) {
        d.writeUTF(x);
      }
      return this;
    }

    Packet putInts(int... v) throws IOException {
      tag(20).d.writeShort(v.length);
      for (int x : v) {
        d.writeInt(x);
      }
      return this;
    }

    byte[] finish() throws IOException {
      ByteArrayOutputStream p = new ByteArrayOutputStream();
      DataOutputStream h = new DataOutputStream(p);
      h.writeShort(command);
      h.writeInt(7 + b.size());
      h.writeByte(count);
      b.writeTo(h);
      return p.toByteArray();
    }
  }
}
