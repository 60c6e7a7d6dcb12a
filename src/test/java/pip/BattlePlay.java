package pip;

import static org.junit.Assert.assertTrue;
import static pip.Play.await;
import static pip.Play.press;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;

import unnamed.Actor;
import unnamed.Combatant;
import unnamed.Game;
import unnamed.GameTask;
import unnamed.PacketBuffer;
import unnamed.ScreenTask;
import unnamed.SkillMenu;

/** What the battle tests share: the battle screen, its command menu, rounds and the attack rules. */
public class BattlePlay {
  static DisplayAccess access;
  static GameTask screen;
  static SkillMenu menu;

  /** The menu's buttons (SkillMenu.menuSelection): fight in the centre, then view, escape, skill, item. */
  static final int FIGHT = 0, ESCAPE = 2, SKILL = 3, ITEM = 4;
  static final int[] TOWARD = {0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
  static final int[] BACK = {0, Canvas.DOWN, Canvas.UP, Canvas.RIGHT, Canvas.LEFT};

  /** The stand-in, the MIDlet and a new player in the mountains, where the monsters are, who may be chased. */
  static void start(String name) throws Exception {
    Play.startServer();
    access = Play.startClient();
    Play.enterWorld(access, name, "pw");
    Play.hold(access, Canvas.DOWN, "the doors' row", () -> Game.player.worldY >= 17 * Game.tileHeight);
    Play.hold(access, Canvas.RIGHT, "the mountains' door", () -> Game.mapId == 2 << 4 && Game.scene == null);
    await("the end of the grace after entering", () -> Game.player.graceTimer == -1);
  }

  static Actor monster(int typeCode) {
    for (int i = 0; i < Game.monsters.length; i++) {
      if (Game.monsters[i].typeCode == typeCode) {
        return Game.monsters[i];
      }
    }
    throw new AssertionError("no monster " + typeCode);
  }

  /** The monster meets the player again as its battle opens (Actor, chasing it): the client asks anew (45). */
  static void meetAgain(int typeCode) throws Exception {
    GameTask before = screen;
    ScreenTask.startBattle(Arrays.asList(Game.monsters).indexOf(monster(typeCode)));
    await("the battle screen anew", () -> battle() && screen != before);
  }

  /** Whether the battle screen shows, waiting for the player's choice. */
  static boolean battle() {
    if (Game.scene == null || Game.scene.mode != 18) {
      return false;
    }
    screen = Game.scene;
    menu = screen.getBattleScene();
    return menu.state == 1 && Game.player.turnDone == 0;
  }

  /** Moves the menu's cursor to a button by way of the centre and presses it. */
  static void choose(int button) throws Exception {
    if (menu.menuSelection != FIGHT) {
      press(access, BACK[menu.menuSelection]);
    }
    if (button != FIGHT) {
      press(access, TOWARD[button]);
    }
    press(access, Canvas.FIRE);
  }

  /** Fights the first enemy. */
  static void fight() throws Exception {
    choose(FIGHT);
    press(access, Canvas.FIRE); // the enemy
  }

  /** Drinks the first item that a battle allows, the potion, on the player itself. */
  static void drink() throws Exception {
    choose(ITEM);
    press(access, Canvas.FIRE);
  }

  interface Keys {
    void press() throws Exception;
  }

  /** Plays one round; returns the player's and the first enemy's hp before it. */
  static int[] round(Keys keys) throws Exception {
    int[] hp = {Game.player.getStat(23), enemy().getStat(23)};
    short turn = menu.turnCounter;
    keys.press();
    await("the round's end", 2 * Play.WAIT, () -> Game.scene != screen || menu.turnCounter != turn && battle());
    return hp;
  }

  /** A raw player's battle screen up: 47 {battle, team (its leader's id), own id}. */
  static PacketBuffer joined(int battle, int team, int id) throws Exception {
    PacketBuffer p = new PacketBuffer((short) 47);
    p.writeInt(battle);
    p.writeInt(team);
    p.writeInt(id);
    return p;
  }

  /** A raw player's blow at the first enemy: 51 or 66 {battle, turn, fight, -1, no item}. */
  static PacketBuffer blow(int command, int battle, short turn) throws Exception {
    PacketBuffer p = new PacketBuffer((short) command);
    p.writeInt(battle);
    p.writeShort(turn);
    p.writeInt(1);
    p.writeInt(-1);
    p.writeInt(-1);
    return p;
  }

  /** A round (52 or 67) as a raw player gets it: the hp of each unit's record in turn, then the result. */
  static int[] records(PacketBuffer round, int units) {
    round.readByte();
    round.readInt();
    round.readShort();
    for (int n = round.readByte(); n > 0; n--) {
      round.readBytes();
    }
    int[] hp = new int[units + 1];
    for (int unit = 0; unit < units; unit++) {
      round.readByte();
      round.readInt();
      round.readInt();
      hp[unit] = round.readInt();
      round.readInt();
      round.readInt();
      round.readInt();
      round.readByte();
      round.readBoolean();
      round.readInt();
    }
    hp[units] = round.readByte();
    return hp;
  }

  static Combatant enemy() {
    return (Combatant) menu.enemyUnits.elementAt(0);
  }

  /**
   * The attack rules: a miss takes nothing; a hit random(least..most attack) * (100 + bonus) / 100
   * less half the target's armour, at least 1, doubled when critical; a last blow may take less.
   */
  static void assertBlow(String what, int before, int after, Combatant attacker, Combatant target, int bonus) {
    int least = Math.max(attacker.getStat(6) * (100 + bonus) / 100 - target.getStat(10) / 2, 1);
    int most = Math.max(attacker.getStat(27) * (100 + bonus) / 100 - target.getStat(10) / 2, 1);
    int taken = before - after;
    assertTrue(what + " took " + taken + " of " + before + ", rules " + least + ".." + most, taken == 0
        || taken >= least && taken <= most || taken >= 2 * least && taken <= 2 * most || after == 0 && taken <= 2 * most);
  }
}
