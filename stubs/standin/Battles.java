/*
 * The stand-in's part in battles and duels (not the real server), for GameServer. It sends the
 * attack rules (atk.fml, built by battle.py) after each stage, answers a battle the client fought itself
 * (34) with a reward (94), fights the battles of monsters flagged for the server or met by a team's
 * leader (45 -> 46, or 48 with no monster, or the player's own battle's 46 again while it still fights
 * in it; the team's members who follow on its map get 46 unasked; each 47 -> 49 to the players; each
 * 51 -> 4000, and once every player still fighting has chosen, 52 to each) and duels (a challenge 60 is
 * passed on as 60, 64 -> 61 and 65 to both, 63 goes back to the challenger, each pair of 66 -> 67 to
 * both, 221 with the winner). A round is computed from both sides' actions and values: a blow takes the
 * attacker's attack (50% more with the profile's skill, for its MP) less half the target's armour (at
 * least 1); a monster's values are those of its template in m.d, a player's attack is twice its
 * strength and its armour its agility (the profile's values); an item (action 4) restores what its
 * template gives to its user, one fewer held, and the profile's healing skill HEALING_HP, for its MP
 * (the user's healing value, stat 12, is 0); escape from monsters succeeds when random(100) < 50 + 5 x
 * (the player's level - the highest monster's), from a duel at once, which the other side wins; each
 * monster strikes a standing player, the players in turn; a player at 0 hp or escaped leaves, a side
 * all gone loses. Each round leaves a living player free to choose the next action (the record's
 * "ready", Game.ready). A player who falls, here or in its own battle (34), no longer follows, as its
 * client stops following on its way back.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class Battles {
  static final int MAX_HP = 115, MAX_MP = 99; // a level-1 knight's maxima (TextUtil.calcAttack, calcDefense)
  static final int LEVEL = 1, STRENGTH = 10, AGILITY = 10; // as GameServer.profile gives them
  static final Random random = new Random();
  static int nextId = 1;

  /** One side's fighter: a player's character or a monster of m.d. */
  static class Unit {
    GameServer session; // null for a monster
    int id, image, level, hp, mp, maxHp, maxMp, attack, armour, ref; // ref: a monster's -(place + 1)
    String name;
    boolean escaped;
    int[] action; // the action chosen for the coming round, its target (-(place + 1) of a monster) and item
    int item; // the item it used up in the round, as the record carries it (id << 16 | 1), or 0
  }

  /** A battle against monsters or a duel, with the actions chosen for the coming round. */
  static class Fight {
    final int id = nextId++;
    final List<Unit> units = new ArrayList<Unit>(); // the players first, then the monsters
    int monster; // the map record's id; 0 in a duel
  }

  /** The attack rules, which the client reads before its first blow (11 sub-type 13), after the stage. */
  static void rules(GameServer s) throws IOException {
    File file = new File("stubs/standin/atk.fml");
    s.send(new GameServer.Packet(11).putShort(0).putShort(13).putBytes(Files.readAllBytes(file.toPath())), 0);
  }

  static void handle(GameServer s, short command, List<Object> f, int requestId) throws IOException {
    GameServer.Player p = s.player;
    if (p == null) {
      return;
    }
    switch (command) {
      case 34: { // b result, i hp (-1 dead), i mp, i, i, i monster, b n, n x {i template, b state}, ...
        byte result = (Byte) f.get(0);
        p.hp = Math.max((Integer) f.get(1), 1); // a player who fell comes back with 1 hp (ScreenTask type 0)
        p.mp = (Integer) f.get(2);
        p.following &= result != 2; // one who fell stops following on its way back (ScreenTask type 15)
        if (result == 1) {
          int level = 0;
          for (int k = 0; k < (Byte) f.get(6); k++) {
            if ((Byte) f.get(8 + 2 * k) == 1) {
              level += monster((Integer) f.get(7 + 2 * k)).level;
            }
          }
          reward(s, level);
        }
        return;
      }
      case 45: { // i team (its leader's id, or -1), i monster
        // A player still fighting (a repeated meeting) joins its fight again; one who fell or escaped,
        // or whose monsters are down, has left it (round).
        if (s.fight != null && s.fight.monster != 0 && alive(s.fight, 0) != null) {
          s.send(opening(s.fight), requestId);
          return;
        }
        int[] templates = triggers(p.mapId, (Integer) f.get(1));
        if (templates.length == 0) {
          s.send(new GameServer.Packet(48).putByte(1).putString("Здесь не с кем сражаться"), requestId);
          return;
        }
        Fight fight = new Fight();
        fight.monster = (Integer) f.get(1);
        fight.units.add(player(s));
        List<GameServer> members = new ArrayList<GameServer>(); // those who follow, beside the sender
        if (p.team != null && p.team.get(0).id == (Integer) f.get(0)) {
          for (GameServer.Player m : p.team) {
            if (m.following && m != p && m.session != null && m.session.mapId == s.mapId && m.session.fight == null) {
              members.add(m.session);
            }
          }
        }
        for (int k = 0; k < templates.length; k++) {
          Unit m = monster(templates[k]);
          m.ref = -(k + 1);
          fight.units.add(m);
        }
        GameServer.Packet reply = opening(fight);
        s.fight = fight;
        s.send(reply, requestId);
        for (GameServer m : members) { // each member's client joins with its 47
          m.fight = fight;
          m.send(reply, 0);
        }
        return;
      }
      case 47: { // i battle, i team, i own id: the screen is up; 49 lists the players fighting to each of them
        Fight fight = s.fight;
        if (fight == null || fight.id != (Integer) f.get(0)) {
          return;
        }
        if (unit(fight, s) == null) {
          fight.units.add(players(fight).size(), player(s));
        }
        List<Unit> players = players(fight);
        GameServer.Packet allies = new GameServer.Packet(49).putInt(fight.id).putInt((Integer) f.get(1))
            .putByte(players.size());
        for (int k = 0; k < players.size(); k++) { // its place is its reference (Avatar.unitId)
          Unit u = players.get(k);
          allies.putInt(u.id).putString(u.name).putByte(0).putByte(0).putInt(u.hp).putInt(u.mp).putInt(u.maxHp)
              .putInt(u.maxMp).putByte(k).putShort(u.level);
        }
        for (Unit u : players) {
          u.session.send(allies, 0);
        }
        return;
      }
      case 51: // i battle, s turn, i action, i target, i item
      case 66: {
        Fight fight = s.fight;
        Unit u = fight == null || fight.id != (Integer) f.get(0) ? null : unit(fight, s);
        if (u == null) {
          return;
        }
        u.action = new int[] {(Integer) f.get(2), (Integer) f.get(3), (Integer) f.get(4)};
        for (Unit other : players(fight)) {
          if (other.session.fight == fight) { // not to those who left
            other.session.send(new GameServer.Packet(4000).putByte(1).putInt(p.id).putByte(1), 0);
          }
        }
        for (Unit other : players(fight)) {
          if (other.action == null && other.hp > 0 && !other.escaped) {
            return; // the round waits for every player still fighting
          }
        }
        round(fight, (Short) f.get(1), command == 51 ? requestId : 0, s);
        return;
      }
      case 60: { // the challenge: i target
        GameServer target = session((Integer) f.get(0));
        if (target == null || target == s || s.fight != null) {
          return;
        }
        Fight duel = new Fight();
        duel.units.add(player(s));
        duel.units.add(player(target));
        target.challenge = duel;
        target.send(new GameServer.Packet(60).putInt(p.id).putString(p.name).putInt(0).putShort(LEVEL).putInt(0)
            .putInt(duel.id).putBoolean(false).putBoolean(true), 0);
        return;
      }
      case 63: { // refused: b, S reason, i challenge
        Fight duel = s.challenge;
        if (duel != null && duel.id == (Integer) f.get(2)) {
          s.challenge = null;
          duel.units.get(0).session.send(new GameServer.Packet(63).putByte(0).putString((String) f.get(1))
              .putInt(duel.id), 0);
        }
        return;
      }
      case 64: { // accepted: i challenge, s level
        Fight duel = s.challenge;
        s.challenge = null;
        if (duel == null || duel.id != (Integer) f.get(0) || duel.units.get(0).session.player == null) {
          return;
        }
        for (Unit u : duel.units) {
          u.session.fight = duel;
          u.session.send(new GameServer.Packet(61).putInt(duel.id), 0);
        }
        GameServer.Packet start = new GameServer.Packet(65).putInt(duel.id).putByte(1).putInt(duel.units.get(0).id);
        for (Unit u : duel.units) {
          start.putByte(1).putInt(u.id).putString(u.name).putShort(u.level).putInt(u.hp).putInt(u.mp)
              .putInt(u.maxHp).putInt(u.maxMp).putByte(0).putByte(0).putByte(0);
        }
        start.putShort(1);
        for (Unit u : duel.units) {
          u.session.send(start, 0);
        }
        return;
      }
      default:
        return;
    }
  }

  /** A battle's opening (46): its id, its monster's map record, and its monsters as they stand. */
  static GameServer.Packet opening(Fight fight) throws IOException {
    List<Unit> monsters = fight.units.subList(players(fight).size(), fight.units.size());
    GameServer.Packet reply = new GameServer.Packet(46).putInt(fight.id).putInt(0).putInt(fight.monster)
        .putShort(1).putByte(monsters.size());
    for (Unit m : monsters) {
      reply.putInt(m.hp).putInt(m.mp).putInt(m.maxHp).putInt(m.maxMp).putInt(m.image).putString(m.name)
          .putShort(m.level).putByte(-m.ref - 1);
    }
    return reply;
  }

  /** The player of a session as a fighter, with the values the stand-in holds. */
  static Unit player(GameServer s) {
    Unit u = new Unit();
    u.session = s;
    u.id = s.player.id;
    u.name = s.player.name;
    u.level = LEVEL;
    u.hp = Math.max(s.player.hp, 1); // a player left at 0 hp (a lost duel) enters with 1, as ScreenTask type 5 gives it
    u.mp = s.player.mp;
    u.maxHp = MAX_HP;
    u.maxMp = MAX_MP;
    u.attack = 2 * STRENGTH;
    u.armour = AGILITY;
    return u;
  }

  /** Template number k of m.d, valued as AvatarSprite.readFrom and Combatant.resetStats value it (class 0). */
  static Unit monster(int k) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameServer.read("m.d")));
    in.readByte();
    Unit m = new Unit();
    for (int i = 0; i <= k; i++) {
      m.image = in.readShort();
      m.name = in.readUTF();
      in.readByte();
      m.level = in.readShort();
      int vitality = in.readShort();
      in.skip(6); // stats 1, 4, 3
      int stat5 = in.readShort();
      int base = m.level < 5 ? 20 + m.level * 5 : m.level * 5 + (int) Math.sqrt(m.level * 500 - 1800);
      m.attack = base + in.readShort();
      in.skip(6); // magic attack, stats 8 and 9
      m.armour = in.readShort();
      in.skip(12); // stats 18-22 and 12
      m.maxHp = (20 + m.level * 5) * m.level / 9 + vitality * 7 - 11 + in.readInt();
      m.maxMp = 24 + m.level * m.level / 3 + stat5 * 6 + m.level * 15 + in.readInt();
      in.skip(7);
      in.skip(in.readByte() * 3);
    }
    m.hp = m.maxHp;
    m.mp = m.maxMp;
    return m;
  }

  /** The templates that monster record id of the map stands for (its trigger records). */
  static int[] triggers(int mapId, int id) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameServer.read((mapId >> 4) + "/map_" + (mapId & 15) + ".m")));
    in.skip(7); // mode 1, serial, width, height
    in.readUTF();
    in.skip(in.readShort()); // the tiles
    in.skip(in.readShort() * 3); // layers
    for (int n = in.readShort(); n > 0; n--) {
      int record = in.readInt();
      in.skip(3);
      in.readUTF();
      in.skip(11); // facing, hp, place, action, size, bounds
      in.skip(in.readByte() * 2); // the path
      int[] templates = new int[in.readByte()];
      for (int k = 0; k < templates.length; k++) {
        templates[k] = in.readByte();
        in.readShort();
      }
      if (record == id) {
        return templates;
      }
    }
    return new int[0];
  }

  /** The players of a fight, in their places. */
  static List<Unit> players(Fight fight) {
    List<Unit> players = new ArrayList<Unit>();
    for (Unit u : fight.units) {
      if (u.session != null) {
        players.add(u);
      }
    }
    return players;
  }

  /** The fighter of a session in a fight, or null. */
  static Unit unit(Fight fight, GameServer s) {
    for (Unit u : fight.units) {
      if (u.session == s) {
        return u;
      }
    }
    return null;
  }

  /** The session of a character in the world. */
  static GameServer session(int id) {
    for (GameServer other : GameServer.sessions) {
      if (other.player != null && other.player.id == id) {
        return other;
      }
    }
    return null;
  }

  /**
   * Plays one round: each player's chosen action, then each living monster's blow at a living
   * player (the players in turn); then tells each player still fighting what happened (52 or 67,
   * in its own references). A player who falls or escapes leaves the fight, which ends when one
   * side is down.
   */
  static void round(Fight fight, short turn, int requestId, GameServer from) throws IOException {
    List<Unit[]> blows = new ArrayList<Unit[]>(); // attacker, target
    List<int[]> values = new ArrayList<int[]>(); // the target's hp and mp gained, the attacker's mp added
    boolean duel = fight.monster == 0;
    List<Unit> players = players(fight);
    for (Unit u : players) {
      int[] action = u.action;
      u.item = 0;
      if (action == null || u.hp <= 0 || u.escaped) {
        continue;
      }
      if (action[0] == 4 || action[0] == HEALING) { // on its user: an item it holds, or the healing for its MP
        GameServer.Template t = action[0] == 4 ? u.session.consume(action[2]) : null;
        int[] gained = t != null ? new int[] {t.hp, t.mp, 0}
            : action[0] == HEALING && u.mp >= SKILL_MP ? new int[] {HEALING_HP, 0, -SKILL_MP} : new int[3];
        u.hp = Math.min(u.hp + gained[0], u.maxHp);
        u.mp = Math.min(u.mp + gained[1], u.maxMp) + gained[2];
        u.item = t == null ? 0 : t.id << 16 | 1;
        blows.add(new Unit[] {u, u});
        values.add(gained);
        continue;
      }
      if (action[0] == 3) {
        int level = 0;
        for (Unit m : fight.units) {
          level = Math.max(level, m.session == null ? m.level : 0);
        }
        u.escaped = duel || random.nextInt(100) < 50 + 5 * (u.level - level);
        continue;
      }
      int bonus = action[0] == SKILL && u.mp >= SKILL_MP ? SKILL_BONUS : 0;
      u.mp -= bonus > 0 ? SKILL_MP : 0;
      Unit target = duel ? players.get(1 - players.indexOf(u)) : alive(fight, action[1] < 0 ? -action[1] - 1 : 0);
      if (target != null && target.hp > 0) {
        blows.add(new Unit[] {u, target});
        values.add(new int[] {-blow(u, target, bonus), 0, 0});
      }
    }
    for (int k = players.size(); !duel && k < fight.units.size(); k++) {
      Unit m = fight.units.get(k);
      List<Unit> standing = new ArrayList<Unit>();
      for (Unit u : players) {
        if (u.hp > 0 && !u.escaped) {
          standing.add(u);
        }
      }
      if (m.hp > 0 && !standing.isEmpty()) {
        Unit target = standing.get((turn + k) % standing.size());
        blows.add(new Unit[] {m, target});
        values.add(new int[] {-blow(m, target, 0), 0, 0});
      }
    }
    for (Unit u : players) {
      u.action = null;
      if (u.session.fight != fight) {
        continue; // fell or escaped before
      }
      byte result = result(fight, u);
      GameServer.Packet p = new GameServer.Packet(duel ? 67 : 52).putByte(0).putInt(fight.id).putShort(turn)
          .putByte(blows.size());
      for (int b = 0; b < blows.size(); b++) {
        p.putBytes(attack(fight, u, blows.get(b)[0], blows.get(b)[1], values.get(b)));
      }
      for (Unit unit : fight.units) { // b reference (+/- unitId + 1), i flags (1 dead, 2 escaped), ..., z ready, i item
        int code = code(fight, u, unit);
        p.putByte(code < 10 ? code + 1 : 9 - code).putInt(unit.hp <= 0 ? 1 : unit.escaped ? 2 : 0)
            .putInt(0).putInt(unit.hp).putInt(unit.mp).putInt(unit.maxHp).putInt(unit.maxMp).putByte(0)
            .putBoolean(unit.session != null && unit.hp > 0).putInt(unit.item);
      }
      p.putByte(result);
      u.session.player.hp = u.hp;
      u.session.player.mp = u.mp;
      u.session.send(p, u.session == from ? requestId : 0);
      if (result != 0) {
        u.session.fight = null; // it leaves; the fight is over once every player has
        u.session.player.following &= result != 2;
      }
      if (duel && result == 1) {
        for (Unit other : players) {
          other.session.send(new GameServer.Packet(221).putString(u.name + " побеждает в дуэли"), 0);
        }
      }
      if (!duel && result == 1) {
        int level = 0;
        for (Unit m : fight.units) {
          level += m.session == null ? m.level : 0;
        }
        reward(u.session, level);
      }
    }
  }

  /** The first living monster from its place i on, else from the first. */
  static Unit alive(Fight fight, int i) {
    List<Unit> monsters = fight.units.subList(players(fight).size(), fight.units.size());
    for (int k = i; k < monsters.size(); k++) {
      if (monsters.get(k).hp > 0) {
        return monsters.get(k);
      }
    }
    return i > 0 ? alive(fight, 0) : null;
  }

  static int blow(Unit attacker, Unit target, int bonus) {
    int damage = Math.max(attacker.attack * (100 + bonus) / 100 - target.armour / 2, 1);
    target.hp = Math.max(target.hp - damage, 0);
    return damage;
  }

  /** 1 won, 2 lost, 3 escaped, 0 the fight goes on, for the side of u. */
  static byte result(Fight fight, Unit u) {
    boolean foes = false;
    for (Unit other : fight.units) {
      foes |= (fight.monster == 0 ? other != u : other.session == null) && other.hp > 0 && !other.escaped;
    }
    return (byte) (u.hp <= 0 ? 2 : u.escaped ? 3 : foes ? 0 : 1);
  }

  /**
   * How the player `to` refers to a unit in an AttackResult: a player by its place (Avatar.unitId, from
   * 49), a monster by 10 + its place; in a duel, itself by 0 and the other by 10 (65).
   */
  static int code(Fight fight, Unit to, Unit u) {
    if (fight.monster == 0) {
      return u == to ? 0 : 10;
    }
    return u.session != null ? fight.units.indexOf(u) : 9 - u.ref;
  }

  /**
   * An AttackResult (AttackResult.load) of one blow, or of a heal or an item on its user, in the
   * references of the player `to`: values are the target's hp and mp gained and the attacker's mp added.
   */
  static byte[] attack(Fight fight, Unit to, Unit attacker, Unit target, int[] values) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(code(fight, to, attacker));
    d.writeByte(1);
    d.writeByte(code(fight, to, target));
    d.writeInt(0); // no skill record
    d.writeInt(0); // effect
    d.write(new byte[] {1, 1, 1, 0}); // outcome: hit; subtype 0
    d.writeByte(1);
    d.writeInt(values[0]); // the numbers shown and added: hp, mp
    d.writeByte(1);
    d.writeInt(values[1]);
    d.writeByte(1);
    d.writeInt(Math.abs(values[0]));
    d.writeByte(1);
    d.writeInt(0);
    d.writeInt(0); // hit effect
    d.writeInt(values[2]); // block effect: the attacker's mp added
    d.write(values[0] < 0 ? new byte[] {1, 2, 0} : new byte[3]); // a blow runs to the target and back; status 0
    return b.toByteArray();
  }

  /**
   * The profile's skills (Avatar.readSkills): a table of two skill records (MapData.loadRecords) and
   * the skills learnt. SKILL is a physical blow at a chosen enemy (extra bytes: type 1, target 4) of
   * tier 1, whose row gives cfg 0 (+50% damage) and, in column 5, its cost in mp; HEALING heals its
   * user (type 2, target 0) by the healing value plus cfg 0, for the same mp.
   */
  static final int SKILL = 1001, SKILL_BONUS = 50, SKILL_MP = 10;
  static final int HEALING = 1002, HEALING_HP = 30;

  static void skills(DataOutputStream d) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream r = new DataOutputStream(b);
    r.writeShort(2); // records
    for (int skill : new int[] {SKILL, HEALING}) {
      boolean blow = skill == SKILL;
      r.writeShort(0); // the record's length, not read
      r.writeInt(skill);
      r.writeUTF(blow ? "Мощный удар" : "Исцеление");
      r.writeUTF(blow ? "Удар на 50% сильнее за 10 MP" : "Лечение за 10 MP");
      r.write(new byte[] {1, 1, 1, 0}); // tiers, columns, kind 1 (kind 0 is the player's sealed kind), type 0
      r.writeUTF("");
      r.writeByte(10); // the tier's row
      for (int c = 0; c < 10; c++) {
        r.writeShort(c == 0 ? (blow ? SKILL_BONUS : HEALING_HP) : c == 5 ? SKILL_MP : 0);
      }
      r.writeByte(0); // no effects
      for (int part = 0; part < 4; part++) {
        r.write(new byte[] {(byte) part, 0}); // no pictures
      }
      r.write(new byte[] {(byte) (blow ? 1 : 2), (byte) (blow ? 4 : 0), 0, 0, 0, 0, 0, 0}); // extra bytes
      r.writeByte(0); // no cooldown groups
    }
    d.writeBoolean(true);
    d.writeByte(1); // table version
    d.writeInt(0); // cooldown groups
    d.writeInt(b.size());
    b.writeTo(d);
    d.writeShort(0); // no learned skills
    d.writeByte(2); // the skills: id, tier, level, 0 (listed)
    for (int skill : new int[] {SKILL, HEALING}) {
      d.writeShort(skill);
      d.write(new byte[] {1, 1, 0});
    }
  }

  /** The reward notice (94, events: experience 22 and money 16) for beating monsters of these levels. */
  static void reward(GameServer s, int levels) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.write(new byte[] {1, 2, 22});
    d.writeInt(10 * levels);
    d.writeByte(16);
    d.writeInt(5 * levels);
    s.send(new GameServer.Packet(94).putByte(0).putByte(1).putBytes(b.toByteArray()), 0);
  }
}
