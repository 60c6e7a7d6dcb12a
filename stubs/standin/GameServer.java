/*
 * A plain stand-in for the game's server, for trying the client locally; not the real server.
 * It speaks the client's socket protocol ("UWAP2" frames of tagged-field packets) and answers
 * only what the client's jobs need: login (9 -> 8, or -1 on a wrong password), the map request
 * (11 sub 1 -> 11 sub-type 1 with an "RPG" package of the chapter, built from the files of the
 * data folder and of its chapter's folder data/<chapter>), images (11 sub 3, 4, 8 -> the
 * placeholder images/<sub>.pip), positions (12, passed on to the other players on the same map),
 * talking to an NPC (23 -> 226 naming the talk script with the NPC's words from
 * words.properties, or -1), guarded doors (81 "checkdoor" -> 226 naming the door script, or an 82
 * refusal, by the player's level) and state (55, kept). Other commands are ignored.
 * Settings (system properties): standin.port (7070), standin.accounts
 * (stubs/standin/accounts.properties, lines name=password), standin.data (stubs/standin/data).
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GameServer implements Runnable {
  static final byte[] MAGIC = {'U', 'W', 'A', 'P', '2'};
  static final int CHAPTER = 1; // the chapter a new character starts in; maps are chapter<<4|sub

  static final Properties passwords = new Properties();
  static final Properties words = new Properties(); // what an NPC says, by type code
  static final File IMAGES = new File("stubs/standin/images");
  static final File UI = new File("stubs/standin/ui"); // the scripts it serves, with their sources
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
    GameServer session;
  }

  final Socket socket;
  DataOutputStream out;
  Player player;
  short mapId = -1; // the map this connection is shown on, from its last 12
  byte icon = -1;
  final Set<Integer> known = new HashSet<Integer>(); // players sent in full to this connection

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
    in = new FileInputStream("stubs/standin/words.properties");
    words.load(new InputStreamReader(in, "UTF-8"));
    in.close();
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
        return;
      }
      case 11: { // S model, s -1, s sub, s id [, b flag]
        String model = (String) f.get(0);
        short code = (Short) f.get(2);
        short chapter = (Short) f.get(3);
        if (player == null) {
          return;
        }
        if (code == 3 || code == 4 || code == 8) { // the image of a monster, an object, a player: one for all
          send(new Packet(11).putShort(chapter).putShort(code)
              .putBytes(Files.readAllBytes(new File(IMAGES, code + ".pip").toPath())), requestId);
          return;
        }
        if (code == 12) { // a script: s 0, S name; its record key is its place among the scripts
          String name = (String) f.get(4);
          List<String> scripts = Arrays.asList(UI.list());
          Collections.sort(scripts);
          if (!name.endsWith(".etf.gz") || !scripts.contains(name)) {
            send(new Packet(-1).putShort(11).putString("No script " + name), requestId);
            return;
          }
          send(new Packet(11).putShort(0).putShort(12).putBoolean(true).putByte(scripts.indexOf(name) + 1)
              .putString(name).putBytes(Files.readAllBytes(new File(UI, name).toPath())).putShort(0), requestId);
          return;
        }
        if (code != 1) {
          return;
        }
        if (!new File(data, String.valueOf(chapter)).isDirectory()) {
          send(new Packet(-1).putShort(11).putString("No map " + chapter), requestId);
          return;
        }
        int sub = player.mapId >> 4 == chapter ? player.mapId & 15 : 0;
        System.out.println(player.name + " (" + model + ") enters map " + (chapter << 4 | sub));
        send(new Packet(11).putShort(chapter).putShort(1).putBytes(stage(chapter, sub)).putBoolean(false)
            .putBytes(new byte[0]).putBytes(new byte[1]).putEmpty(22).putEmpty(22).putEmpty(23)
            .putString("Stand-in").putByte(0), requestId);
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
      case 23: { // i the NPC's type code
        String text = words.getProperty(String.valueOf(f.get(0)));
        if (player == null) {
          return;
        }
        if (text == null) {
          send(new Packet(-1).putShort(23).putString("Мне нечего тебе сказать."), requestId);
          return;
        }
        send(new Packet(226).putString("ui_talk").putString(text), requestId);
        return;
      }
      case 81: { // S "checkdoor <check> <map> <x> <y>": the check is the level a player needs
        String[] parts = ((String) f.get(0)).split(" ");
        if (player == null || !parts[0].equals("checkdoor")) {
          return;
        }
        if (player.level < Integer.parseInt(parts[1])) {
          send(new Packet(82).putString("Пройти можно с уровня " + parts[1] + ".").putByte(0), requestId);
          return;
        }
        send(new Packet(226).putString("ui_door").putString(parts[2] + " " + parts[3] + " " + parts[4]), requestId);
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
          player.state = state;
        }
        return;
      }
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

  /** The profile that Avatar.load reads: a new character with nothing learnt or carried. */
  byte[] profile() throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(0); // kind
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
    d.writeInt(100); // hp
    d.writeInt(100); // mp
    d.writeShort(0); // luck
    d.writeShort(0); // fame
    d.writeByte(0); // class (0-2)
    d.writeBoolean(false); // skills: no skill table,
    d.writeShort(0); // no stat entries,
    d.writeByte(0); // no skills
    d.writeShort(0); // offset x
    d.writeShort(0); // offset y
    d.writeByte(0); // item templates
    d.writeShort(0); // equipment
    for (int i = 0; i < 4; i++) {
      d.writeShort(0); // item lists (kinds 0, 2, 1, 3)
    }
    d.writeByte(0); // locations
    d.writeByte(0); // named events
    d.write(new byte[20 * 2 + 10]); // settings (Game.settings: 20 shorts), options (10 bytes)
    d.write(new byte[16]); // key map
    d.writeUTF(""); // rank text
    d.writeUTF(""); // tag
    d.writeByte(0); // tier
    d.writeUTF(player.name); // nickname
    d.writeInt(0); // damage dealt
    d.writeByte(0); // skill points
    for (int i = 0; i < 5; i++) {
      d.writeInt(0); // attributes
    }
    return b.toByteArray();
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
    Packet putEmpty(int tag) throws IOException { tag(tag).d.writeShort(0); return this; } // an empty array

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
