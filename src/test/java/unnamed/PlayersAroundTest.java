/*
 * Checks that builtin 12302 yields a PacketBuffer with the number of actors of kind 1 in
 * Game.activeSprites, then each one's typeCode and name, passing over an actor of another kind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Builtin 12302, the players around as scripts read them (ui_players). */
public class PlayersAroundTest {

  @After
  public void clear() {
    // activeSprites is static, so each test leaves it empty.
    Game.activeSprites.removeAllElements();
  }

  @Test
  public void announcesThePlayersAndWritesEachOfThemPastOtherActors() throws Exception {
    Actor cart = new Actor((byte) 2);
    cart.name = "cart";
    Actor player = new Actor((byte) 1);
    player.typeCode = 7;
    player.name = "other";
    Game.activeSprites.addElement(cart); // an actor of another kind first
    Game.activeSprites.addElement(player);
    EtfVm vm = new EtfVm(null);
    vm.heap = new Object[128];
    PacketBuffer players = (PacketBuffer) vm.resolveValue(vm.callBuiltin((short) 12302, new int[0]));
    assertEquals("count", 1, players.readInt());
    assertEquals("id", 7, players.readInt());
    assertEquals("name", "other", players.readString());
  }
}
