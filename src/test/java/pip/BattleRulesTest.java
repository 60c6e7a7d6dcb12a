package pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Avatar;
import unnamed.AvatarSprite;
import unnamed.Combatant;
import unnamed.Game;
import unnamed.GameTask;
import unnamed.PacketBuffer;
import unnamed.SkillMenu;

/**
 * The battle's rules that the end-to-end tests pass through once: results, turn order, kept
 * snapshots, replies to a battle request. They run in the MIDlet's classes with its game loop
 * stopped, so that nothing else moves the battle.
 */
public class BattleRulesTest {
  private GameTask screen;
  private SkillMenu menu;
  private AvatarSprite monster;

  @BeforeClass
  public static void stopTheGameLoop() throws Exception {
    Play.startClient();
    WuLin2MIDLet.instance.started = false;
    Thread.sleep(500);
  }

  @Before
  public void battle() {
    Game.player = new Avatar(null, (short) 0, (short) 0);
    Game.player.skillGrid = new short[0][];
    Game.player.charId = 7;
    screen = new GameTask((byte) 18, null);
    menu = screen.getExtraState();
    monster = new AvatarSprite();
    monster.charId = 8;
    menu.allyUnits.addElement(Game.player);
    menu.enemyUnits.addElement(monster);
    menu.allUnits = new Combatant[] {Game.player, monster};
    Game.scene = screen;
  }

  @After
  public void restore() {
    Game.scene = null;
    Game.battleStatus = null;
  }

  @Test
  public void resultsOfALocalBattle() {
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
    menu.setState(SkillMenu.STATE_SHORT_WAIT);
    menu.update(false);
    assertEquals("still waiting", SkillMenu.STATE_SHORT_WAIT, menu.state);
    PacketBuffer order = new PacketBuffer((short) 4000);
    order.writeByte((byte) 1);
    order.writeInt(7);
    order.writeByte((byte) 1);
    order.finish();
    GameTask.handleServerPacket(order);
    assertEquals("the player has acted", 1, Game.player.turnOrder);
    assertEquals("the monster has not", 0, monster.turnOrder);
    menu.update(false);
    assertEquals("back to the menu", SkillMenu.STATE_IDLE, menu.state);
    assertEquals("on the view button", 1, menu.menuSelection);
  }

  @Test
  public void aRoundForTheServerWaitsForTheChoiceWhileThePlayerIsReady() {
    Game.player.primaryItems = new java.util.Vector();
    menu.battleRound = 3;
    Game.ready = true;
    menu.update(false);
    menu.update(false);
    assertEquals("the menu waits for a key", SkillMenu.STATE_VIEW_TARGET, menu.state);
    Game.ready = false;
    menu.update(false);
    assertEquals("not ready, without items to use: a blow", SkillMenu.STATE_RUN_ACTION, menu.state);
    assertEquals(1, menu.actionIndex);
  }

  @Test
  public void aPartialSnapshotWaitsForTheRoundsResults() throws Exception {
    PacketBuffer partial = new PacketBuffer((short) 52);
    partial.writeByte((byte) 1);
    partial.writeInt(3);
    partial.writeShort((short) 5);
    for (int ref : new int[] {1, -1}) { // the player (exp 0), the monster (exp 0)
      partial.writeByte((byte) ref);
      partial.writeInt(0); // flags
      partial.writeInt(0); // last skill
      partial.writeInt(ref > 0 ? 40 : 9); // hp
      partial.writeInt(10); // mp
      partial.writeInt(100); // max hp
      partial.writeInt(50); // max mp
      partial.writeByte((byte) 0);
      partial.writeBoolean(false);
      partial.writeInt(0);
    }
    partial.finish();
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
    GameTask loader = new GameTask((byte) 2, null);
    loader.requestId = 5;
    Game.scene = loader;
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
    p.size = requestId;
    return p;
  }
}
