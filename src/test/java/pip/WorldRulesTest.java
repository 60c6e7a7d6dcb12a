package pip;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Actor;
import unnamed.Game;
import unnamed.ScreenTask;
import unnamed.Sprite;

/**
 * The world's rules under walking and drawing (clipping a move, the "unstuck" search, the render
 * list, menus), with a map of their own. They run in the MIDlet's classes (at its login form, with
 * no server) with its game loop stopped, so that nothing else moves the map.
 */
public class WorldRulesTest {

  @BeforeClass
  public static void stopTheGameLoop() throws Exception {
    Play.startClientStopped();
    Game.startGame(); // the player and the images of the world, as entering it loads them
  }

  private static Field field(String name) throws Exception {
    Field field = Game.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static void set(String name, Object value) throws Exception {
    field(name).set(null, value);
  }

  private static Graphics graphics() {
    return Image.createImage(Game.screenWidth, Game.screenHeight).getGraphics();
  }

  /** A map of 16-pixel tiles drawn from tilesets (render mode 0, or 1 with one set): '#' solid, '.' free. */
  private static void map(String... rows) throws Exception {
    byte[][] tiles = new byte[rows.length][rows[0].length()];
    for (int j = 0; j < rows.length; j++) {
      for (int i = 0; i < rows[j].length(); i++) {
        tiles[j][i] = (byte) (rows[j].charAt(i) == '#' ? 1 : 0); // no frame: the base set; frame 0 of set 1
      }
    }
    Sprite base = new Sprite();
    base.flags = new byte[] {(byte) 0x80}; // passable
    Sprite wall = new Sprite();
    wall.flags = new byte[1];
    Sprite stage = new Sprite();
    stage.flags = new byte[] {(byte) 0x80, 0}; // render mode 1: the last set, by tile value
    set("renderMode", (byte) 0);
    set("tileData", tiles);
    set("mapWidth", (short) rows[0].length());
    set("mapHeight", (short) rows.length);
    Game.tileWidth = 16;
    Game.tileHeight = 16;
    set("tilesets", new Sprite[] {base, wall, stage});
    set("baseTileset", (byte) 0);
    set("tilesetIds", new byte[] {0, 1, 1, 1, 1});
    set("eventCount", 0);
  }

  @Test
  public void aMoveStopsAtTheNearestWallByTheMoversOwnHeight() throws Exception {
    map("..", "..", "##", "##");
    // 8 pixels tall at y 20, 5 down: the wall's top at 32 is 4 below its feet
    assertEquals(4, Game.instance.clipMovement(0, 25, 16, 8, 1, 5, 0, 20));
    // 16 tall at y 0, 40 down over both rows of wall: the nearer one, 16 below
    assertEquals(16, Game.instance.clipMovement(0, 40, 16, 16, 1, 40, 0, 0));
    set("renderMode", (byte) 1);
    assertEquals(16, Game.instance.clipMovement(0, 40, 16, 16, 1, 40, 0, 0));
  }

  @Test
  public void theUnstuckSearchFindsAFreeTileOnTheEdgeOfARing() throws Exception {
    map("##########", "##########", "##########", "##########", "######...#",
        "##########", "##########", "##########", "##########", "##########");
    Game.mapId = 17;
    Game.player.worldX = (short) (88 - Game.player.getPartWidth() / 2);
    Game.player.worldY = 88; // tile 5,5, in the wall
    ScreenTask.queue.removeAllElements();
    Game.requestUnstuck();
    ScreenTask move = (ScreenTask) ScreenTask.queue.lastElement();
    assertEquals(17, move.params[1]);
    assertEquals("beside the player, where the free row starts", 6, move.params[2]);
    assertEquals(5, move.params[3]);
  }

  @Test
  public void overlaysAreDrawnInDepthOrderAndNotBeforeTheFirstList() throws Exception {
    Sprite npc = new Sprite();
    npc.frameRects = new long[] {16 << 16 | 16};
    npc.flags = new byte[] {(byte) 0x80}; // always an overlay
    ((Hashtable) field("packageFiles").get(null)).put("npc.p", npc);
    map("..", "..", "..", "..", "..", "..");
    set("mapLayers", new short[][] {{0, 5, 0}, {1, 2, 0}});
    set("effectList", new Actor[0]);
    set("scratchBuffer", new short[64]);
    set("overlayList", null);
    Game.instance.drawObjects(graphics()); // a map loaded, its render list not built yet
    Game.currentBattleId = 0;
    Method build = Game.class.getDeclaredMethod("buildRenderList");
    build.setAccessible(true);
    build.invoke(Game.instance);
    Game.currentBattleId = -1;
    short[] overlays = (short[]) field("overlayList").get(null);
    assertEquals("the layer on row 2 first", 1, overlays[1]);
    assertEquals(0, overlays[5]);
  }

  @Test
  public void aShortMenuAfterALongOneDrawsOnlyItsRows() {
    Game.menuTopRow = 5; // left by a longer menu
    Game.drawMenu(graphics(), new Object[] {"a", "b", "c"}, null, -1, -1, 2, 0, (byte) 3, (byte) 0, 0, null, false, 0);
    assertEquals(2, Game.menuTopRow);
  }
}
