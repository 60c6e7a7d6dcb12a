/*
 * Battle rules checked on a battle built in memory. Before each test a fresh player (charId 7) and
 * monster (charId 8) are placed on a mode 18 GameTask made Game.scene. The tests call rule methods
 * directly, or feed hand-built packets through the packet handlers. The client starts with its
 * game loop stopped, so only these calls move the battle. restore resets the static Game fields
 * touched here and removes the status records that status() registered under ids 9001 to 9003 in
 * the shared MapData.recordsById.
 */
package pip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Avatar;
import unnamed.AvatarSprite;
import unnamed.Combatant;
import unnamed.Game;
import unnamed.GameTask;
import unnamed.MapData;
import unnamed.PacketBuffer;
import unnamed.SkillMenu;

/**
 * The battle's rules that the end-to-end tests pass through once: results, turn order, kept
 * snapshots, replies to a battle request. They run in the MIDlet's classes with its game loop
 * stopped, so that nothing else moves the battle.
 */
public class BattleRulesTest {
  /**
   * Rebuilt before each test by battle(), so no test sees another's units or states.
   */
  private GameTask screen;
  private SkillMenu menu;
  private AvatarSprite monster;

  @BeforeClass
  public static void stopTheGameLoop() throws Exception {
    Play.startClientStopped();
  }

  @Before
  public void battle() {
    // A new Avatar each time, so flags, stats and slots set by one test do not carry into the
    // next.
    Game.player = new Avatar(null, (short) 0, (short) 0);
    Game.player.skillGrid = new short[0][];
    // Id 7 is the one the turn-order packet in theTurnOrderEndsTheWaitForTheServer names; the
    // monster's 8 is not named there.
    Game.player.charId = 7;
    screen = new GameTask((byte) 18, null);
    menu = screen.getBattleScene();
    monster = new AvatarSprite();
    monster.charId = 8;
    menu.allyUnits.addElement(Game.player);
    menu.enemyUnits.addElement(monster);
    // The units in order: player first, then monster.
    menu.allUnits = new Combatant[] {Game.player, monster};
    // The packet handlers called below reach the battle only through Game.scene.
    Game.scene = screen;
  }

  @After
  public void restore() {
    Game.scene = null;
    Game.battleStatus = null;
    Game.pageBase = 0;
    for (int id = 9001; id <= 9003; id++) {
      MapData.recordsById.remove(new Integer(id));
    }
  }

  /** A status (record type 5) of one level with one row {code, stat or kind, value, op, target}. */
  private static MapData status(int id, int... row) {
    // A single status row: rangeBytes holds one level's entry bytes, and slotItems holds one row
    // of ten shorts that the tests set, such as index 6 for the delay and 7 for the turns held.
    MapData r = new MapData();
    r.recordId = id;
    r.type = 5;
    r.rowCount = 1;
    r.rangeBytes = new byte[5];
    r.slotItems = new short[1][10];
    // The row's five values are interned as one quint, and its reference is stored as the record's
    // only page entry.
    r.pageRefs = new short[][] {{MapData.internOtherQuint((short) row[0], (short) row[1], (short) row[2], (short) row[3], (short) row[4])}};
    MapData.recordsById.put(new Integer(id), r);
    return r;
  }

  @Test
  public void statusesPutOnAndTakeOffTheirStacksAndAMaximumThatEndsClampsTheCurrentValue() {
    // Status 9001 adds 4 to stat 10, the armour that getStat(10) reads below.
    MapData armour = status(9001, 0, 10, 4, 0, 0);
    armour.rangeBytes[1] = 5; // the entry's group byte: up to 5 stacks
    armour.slotItems[0][6] = 1; // due after a turn's delay
    armour.slotItems[0][7] = 2; // then held 2 turns
    monster.addSkillSlot(9001, 1, false, -1, -2, new Vector(), 0);
    // Each clearSkillsAt call ends one turn. After two calls the delayed stack is due and armour
    // is 4. After the third it is taken off again and armour is back to 0.
    monster.clearSkillsAt(-1, -1, new Vector());
    monster.clearSkillsAt(-1, -1, new Vector());
    assertEquals("one stack of armour, once due", 4, monster.getStat(10));
    monster.clearSkillsAt(-1, -1, new Vector());
    assertEquals("taken off as it was put on", 0, monster.getStat(10));

    // A one-turn status raising MAX_HP by 50 on a base of 100.
    status(9002, 0, Combatant.MAX_HP, 50, 0, 0).slotItems[0][7] = 1;
    monster.curStats[Combatant.MAX_HP] = 100;
    monster.addSkillSlot(9002, 1, false, -1, -2, new Vector(), 0);
    // With the status on, adding 150 hp goes above the base maximum. When the status ends at the
    // next turn end, hp is cut back to 100.
    monster.addHp(150);
    monster.clearSkillsAt(-1, -1, new Vector());
    assertEquals("hp back within the maximum", 100, monster.getStat(Combatant.CUR_HP));

    monster.curStats[Combatant.MAX_HP] = 240;
    monster.curStats[Combatant.MAX_MP] = 240;
    // A 20 percent bonus on current hp and mp must not lift them over their maximum. Adding 1000
    // leaves 240, not 240 × 120 / 100 = 288.
    monster.pctStats[Combatant.CUR_HP] = 20;
    monster.pctStats[Combatant.CUR_MP] = 20;
    monster.addHp(1000);
    monster.addMp(1000);
    assertEquals("hp under a percent bonus stops at the maximum", 240, monster.getStat(Combatant.CUR_HP));
    assertEquals("so does mp", 240, monster.getStat(Combatant.CUR_MP));
  }

  @Test
  public void skillsTakeTheLivingFoesTheirBonusesAndTheirAfterEffects() {
    AvatarSprite fallen = new AvatarSprite();
    fallen.addFlag(Combatant.FLAG_DEAD);
    Vector foes = new Vector();
    foes.addElement(fallen);
    foes.addElement(monster);
    // The dead foe is left out; only the living monster is returned.
    assertArrayEquals("all foes but the fallen one", new Combatant[] {monster},
        Combatant.resolveTargets(menu.allyUnits, foes, Game.player, null, 5, true));

    status(9001, 1, 0, 2, 15, 0); // 15 more for skills of action type 2
    // The status is packed into the monster's slot row 1 with a count of 1, so the monster carries
    // the bonus when bonuses are counted.
    monster.slotEntries[1][0] = monster.packSlotEntry(9001, 0, 1);
    monster.slotCount[1] = 1;
    MapData dispel = new MapData();
    dispel.recordId = 9003;
    MapData.recordsById.put(new Integer(9003), dispel);
    // The first extra byte is the skill's action type; 2 matches the status's type, so its 15
    // counts.
    dispel.extraBytes = new byte[] {2, 0, 0, 0, 0, 0, 0, 0};
    assertArrayEquals("the bonus for the skill's type", new int[] {15, 0}, Game.player.countBonuses(monster, dispel));

    status(9002, 0, 10, 4, 0, 0).slotItems[0][7] = 2; // armour after the hit
    // The dispel's filter names status 9002. buildActions gives its user the armour status as an
    // after-effect, so the monster ends with armour 4.
    dispel.extraBytes[0] = 3; // a dispel of its user (target 0)
    dispel.slotItems = new short[1][10];
    dispel.slotFilters = new short[][] {{MapData.internQuint((short) 9002, (short) 1, (short) 100, (short) 1, (short) 0)}};
    monster.buildActions(dispel, 1, menu.enemyUnits, menu.allyUnits, null, false, false, 0);
    assertEquals("the dispel's after-effect", 4, monster.getStat(10));
  }

  @Test
  public void aKeyForARowBeyondTheSkillListsEndIsIgnored() {
    menu.skillNames = new String[] {"Удар", "Исцеление"};
    menu.actionIndex = 0;
    menu.setState(6);
    Game.pageBase = 2; // the page after both rows
    // Holds the bits 3L << 26 for the page's first row; with pageBase 2 that row would be index 2,
    // past the two skills, so handleGlobalKeys leaves state 6 unchanged.
    Game.keyHeldBits = 3L << (13 << 1); // the page's first row
    menu.handleGlobalKeys();
    assertEquals("still on the list", 6, menu.state);
  }

  @Test
  public void resultsOfALocalBattle() {
    // The flags build up from step to step, since nothing removes them. Each check adds one flag
    // and shows which result wins: flag 0x2000 alone is no escape, flag 2 gives 3, death gives 2,
    // and the last enemy down gives 1 over the player's death.
    assertEquals("going on", 0, menu.computeBattleResult());
    Game.player.addFlag(0x2000);
    assertEquals("invulnerable is no escape", 0, menu.computeBattleResult());
    Game.player.addFlag(2);
    assertEquals("escaped", 3, menu.computeBattleResult());
    Game.player.addFlag(Combatant.FLAG_DEAD);
    assertEquals("dead", 2, menu.computeBattleResult());
    monster.addFlag(Combatant.FLAG_DEAD);
    assertEquals("the last enemy down outranks the player's death", 1, menu.computeBattleResult());
  }

  @Test
  public void theTurnOrderEndsTheWaitForTheServer() throws Exception {
    // While waiting, an update without the turn order leaves the state as it is.
    menu.setState(SkillMenu.STATE_SHORT_WAIT);
    menu.update(false);
    assertEquals("still waiting", SkillMenu.STATE_SHORT_WAIT, menu.state);
    // Packet 4000 carries a byte 1, the id 7 and a byte 1. Only the player has id 7, so only the
    // player is marked as having acted.
    PacketBuffer order = new PacketBuffer((short) 4000);
    order.writeByte((byte) 1);
    order.writeInt(7);
    order.writeByte((byte) 1);
    order.finish();
    GameTask.handleServerPacket(order);
    assertEquals("the player has acted", 1, Game.player.turnDone);
    assertEquals("the monster has not", 0, monster.turnDone);
    menu.update(false);
    assertEquals("back to the menu", SkillMenu.STATE_IDLE, menu.state);
    assertEquals("on the view button", 1, menu.menuSelection);
  }

  @Test
  public void aRoundForTheServerWaitsForTheChoiceWhileThePlayerIsReady() {
    // No items to use, round 3 and a ready player: two updates bring the command menu and wait for
    // a key. Once not ready, one update runs a blow, action index 1.
    Game.player.primaryItems = new java.util.Vector();
    menu.battleRound = 3;
    Game.ready = true;
    menu.update(false);
    menu.update(false);
    assertEquals("the menu waits for a key", SkillMenu.STATE_COMMAND_MENU, menu.state);
    Game.ready = false;
    menu.update(false);
    assertEquals("not ready, without items to use: a blow", SkillMenu.STATE_RUN_ACTION, menu.state);
    assertEquals(1, menu.actionIndex);
  }

  @Test
  public void aPartialSnapshotWaitsForTheRoundsResults() throws Exception {
    // A round snapshot, packet 52: byte 1, int 3, then turn 5, then one record per unit.
    PacketBuffer partial = new PacketBuffer((short) 52);
    partial.writeByte((byte) 1);
    partial.writeInt(3);
    partial.writeShort((short) 5);
    for (int ref : new int[] {1, -1}) { // the player (unitId 0), the monster (unitId 0)
      partial.writeByte((byte) ref);
      partial.writeInt(0); // flags
      partial.writeInt(0); // sealed skill kind
      partial.writeInt(ref > 0 ? 40 : 9); // hp
      partial.writeInt(10); // mp
      partial.writeInt(100); // max hp
      partial.writeInt(50); // max mp
      partial.writeByte((byte) 0);
      partial.writeBoolean(false);
      partial.writeInt(0);
    }
    partial.finish();
    // The snapshot is kept in Game.battleStatus while the round animates. Only in the short wait
    // is it applied and cleared, setting the turn and both units' hp.
    Game.handlePacket(partial);
    menu.setState(SkillMenu.STATE_ANIMATE);
    menu.update(false);
    assertSame("kept while the round is shown", partial, Game.battleStatus);
    menu.setState(SkillMenu.STATE_SHORT_WAIT);
    menu.update(false);
    assertNull(Game.battleStatus);
    assertEquals("the turn", 5, menu.turnCounter);
    assertEquals("the player's hp", 40, Game.player.curStats[23]);
    assertEquals("the monster's hp", 9, monster.curStats[23]);
  }

  @Test
  public void aRefusalShowsItsTextAndADoneReplyLeavesTheLoader() throws Exception {
    // A loader scene (mode 2) that sent request 5; replies with the same request id reach it.
    GameTask loader = new GameTask((byte) 2, null);
    loader.requestId = 5;
    Game.scene = loader;
    // Result 2 puts the loader into phase 4 with the reply's text; result 0 then brings phase 3
    // and clears Game.scene.
    GameTask.handleServerPacket(reply(5, 2, "Занят"));
    assertEquals("a refusal waits for a key", 4, loader.phase);
    assertEquals("Занят", loader.statusText);
    GameTask.handleServerPacket(reply(5, 0, ""));
    assertEquals(3, loader.phase);
    assertNull("back to the world", Game.scene);
  }

  /** S->C 48, the reply to 45 with this request id. */
  private static PacketBuffer reply(int requestId, int result, String text) throws Exception {
    PacketBuffer p = new PacketBuffer((short) 48);
    p.writeByte((byte) result);
    p.writeString(text);
    p.finish();
    // The request id is set on the buffer after finish rather than written into its bytes; the
    // handler compares it with the loader's.
    p.requestId = requestId;
    return p;
  }
}
