package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Map actors moved by the server (80): the tiles that the render list culls by follow the move. */
public class MapActorsTest {

  private final short tileWidth = Game.tileWidth;
  private final short tileHeight = Game.tileHeight;
  private final Actor[] monsters = Game.monsters;

  @After
  public void restoreStatics() {
    Game.tileWidth = tileWidth;
    Game.tileHeight = tileHeight;
    Game.monsters = monsters;
  }

  @Test
  public void aMonsterMovedInPixelsIsCulledAtItsNewTile() throws Exception {
    Game.tileWidth = 16;
    Game.tileHeight = 16;
    Actor monster = new Actor((byte) 0);
    monster.typeCode = 1 << 13 | 5; // kind 1 of the 80 codes: the map's monsters
    monster.tileX = 2;
    monster.tileY = 3;
    monster.posX = 2 * 16;
    monster.posY = 4 * 16;
    Game.monsters = new Actor[] {monster};
    PacketBuffer move = new PacketBuffer((short) 80);
    move.writeShort((short) 1);
    move.writeByte((byte) 1);
    move.writeInt(monster.typeCode);
    move.writeInt(160 << 16 | 96);
    move.finish();
    Game.handlePacket(move);
    assertEquals(160, monster.posX);
    assertEquals(96, monster.posY);
    assertEquals(10, monster.tileX);
    assertEquals(6, monster.tileY);
  }
}
