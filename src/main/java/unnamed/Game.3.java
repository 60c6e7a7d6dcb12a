package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the map state in static fields. It clips movement against tiles and objects, builds the
 * depth-sorted render list, and paints the map through a wrapping back buffer.
 */
public class Game extends FullCanvas implements Runnable {

    public long lastTick;
    public static long animTick;
    public static Player player;
    private static byte cursorIndex;
    private static short mapWidth;
    private static short mapHeight;
    public static short tileWidth;
    public static short tileHeight;
    public static short cameraX;
    public static short cameraY;
    public static short screenWidth;
    public static short screenHeight;
    private static byte[][] tileData;
    public static boolean eventsDisabled = false;
    public static boolean peacefulMode = false;
    public static byte[] buffer = new byte[10];
    public static byte maxSprites = 20;
    private static int cellHeight = 32;
    private static int flagsMask = 0xA0000000; // bits 29 and 31 are set
    private static int hitCount;
    private static int missCount;
    private static byte[] packetBuffer;
    /**
     * Actors are listed for rendering only when their faction equals this value.
     */
    public static short noneId = -1;
    private static byte renderMode = 0;
    private static short[][] mapLayers = null;
    private static Actor[] effectList = null;
    public static Actor[] dialogs = null;
    private static short[][] collisionMap = null;
    public static int[][] boardCoords = null;
    public static PipImage[] animations = null;
    /**
     * Main render list, four shorts per entry; eventCount is its used length in shorts.
     */
    private static short[] scratchBuffer = null;
    private static short[] overlayList = null;
    private static int eventCount = 0;
    public static boolean active = true;
    /**
     * When set, the next paintWrapped clears and refills the whole back buffer.
     */
    private static boolean needsRedraw = true;
    public static Image backgroundImage;
    private static Graphics backGraphics;
    // tile range currently drawn into the offscreen buffer
    private static int bottomY;
    /**
     * First cached row; bottomY is the first cached column.
     */
    private static int lastMoveY;
    /**
     * Tile columns the back buffer holds before wrapping.
     */
    private static int pathLength;
    /**
     * Tile rows the back buffer holds before wrapping.
     */
    private static int mapLayer;
    private static int backBufferWidth;
    private static int backBufferHeight;
    /**
     * Last cached column, inclusive.
     */
    private static int goalX;
    /**
     * Last cached row, inclusive.
     */
    private static int goalY;
    private static int drawOffsetX;
    private static int drawOffsetY;
    private static Sprite[] animations2 = null;
    public static PipImage[] defaultNpcSets = new PipImage[6];
    public static Vector activeSprites = new Vector();
    public static PipImage emotionImage;
    public static Vector entryQueue = new Vector();
    public static int activeDialog = -1;

    public int clipMovement(int curX, int curY, int width, int height, int moveDirec, int curD, int posX, int posY) {
        int distance = curD;

        // if the character/camera is out of the map we must bring it back to be presented inside the map again
        if (curX < 0 || curY < 0 || curX + width > mapWidth * tileWidth || curY + height > mapHeight * tileHeight) {
            distance = 0;
            switch (moveDirec) {
                case 0: // up
                    if (curY < 0) {
                        distance = posY - (curD + curY);
                    }
                break;
                case 1: // down
                    if (curY + height > mapHeight * tileHeight) {
                        distance = posY + (curD - curY);
                    }
                break;
                case 2: // left
                    if (curX < 0) {
                        distance = posX - (curD + curX);
                    }
                break;
                case 3: // right
                    if (curX + width > mapWidth * tileWidth) {
                        distance = posX + (curD - curX);
                    }
                break;
                default:
                break;
            }
            if (distance < 0) {
                distance = 0;
            }
            return distance;
        }

        int objX = 0;
        int objY = 0;
        int objW = 0;
        int objH = 0;

        // check for collision between the mover and the map tiles
        short secX = toTileX((short) curX);
        short secY = toTileY((short) curY);
        int secX2 = toTileX((short) (curX + width)) + ((curX + width) % tileWidth == 0 ? 0 : 1);
        int secY2 = toTileY((short) (curY + height)) + ((curY + height) % tileHeight == 0 ? 0 : 1);

        if (secX2 >= mapWidth) {
            secX2 = mapWidth - 1;
        }
        if (secY2 >= mapHeight) {
            secY2 = mapHeight - 1;
        }

        for (int j = secY; j <= secY2; j++) {
            for (int i = secX; i <= secX2; i++) {
                objX = i * tileWidth;
                objY = j * tileHeight;
                objW = tileWidth;
                objH = tileHeight;
                if (rectsOverlap(objX, objY, objW, objH, curX, curY, width, height)) {
                    if (renderMode == 0) {
                        // tileData is read relative to hitCount and missCount, so it must cover
                        // the map window starting at those tile offsets. The blocking box is built
                        // from the same shifted tile position.
                        int adjtX = i - hitCount;
                        int adjtY = j - missCount;

                        // each tile packs two layer indices and a frame number
                        byte offset = tileData[adjtY][adjtX];
                        // Each tile byte packs two 2-bit layer slots and a 4-bit frame. Bits 7-6
                        // give H as 1..4 and bits 5-4 give V as 1..4. The low nibble minus one is
                        // the frame, so a low nibble of 0 means no frame. Example: 0x5A gives H 2,
                        // V 2 and frame 9.
                        int H = ((offset & 0xFF) >> 6) + 1;
                        int V = ((offset & 0xFF) >> 4 & 0x03) + 1;
                        int frame = (offset & 0x0F) - 1;

                        if (frame >= 0) {
                            // With a frame present, H and V are replaced by packetBuffer entries;
                            // the index is at most 4, inside the 10-byte buffer.
                            H = packetBuffer[H];
                            V = packetBuffer[V];
                        }

                        // check to see if the tile is blocking the direction we are moving to
                        boolean solid = false;
                        // A frameless tile is tested with cursorIndex and frame 0. Otherwise V
                        // decides when the two slots differ, and H decides only when they match.
                        if (frame < 0) {
                            if (!isWalkable(cursorIndex, 0)) {
                                solid = true;
                            }
                        } else if (V != H) {
                            if (!isWalkable((byte) V, (byte) frame)) {
                                solid = true;
                            }
                        } else if (!isWalkable((byte) H, (byte) frame)) {
                            solid = true;
                        }

                        if (solid) {
                            distance = getBlockedDistance(adjtX * tileWidth, adjtY * tileHeight, tileWidth, tileHeight, posX, posY, width, tileHeight, moveDirec);
                        }
                    } else if (!isWalkable((byte) (animations2.length - 1), tileData[j][i] & 0xFF)) {
                        distance = getBlockedDistance(objX, objY, objW, objH, posX, posY, width, height, moveDirec);
                    }
                }
            }
        }
        Sprite solidTile = getSprite("npc.p");

        // Render-list entries are four shorts (type, source index, depth key, 0) and eventCount
        // counts shorts, hence the stride of 4. Only types 1, 2 and 4 can block.
        for (int i = 0; i < eventCount; i += 4) {
            int distanceTemp = distance;
            boolean solid = false;
            short index = scratchBuffer[i + 1];
            switch (scratchBuffer[i]) {
                case 1: {
                    // only keep the frame of the animation
                    short it2 = mapLayers[index][2];
                    // The long holds x, y, width and height as 16-bit fields, from high to low. A
                    // zero value means the frame has no collision box.
                    long coords = solidTile.overlayRects[it2];
                    if (coords != 0L) {
                        objX = mapLayers[index][0] * tileWidth + (int) (coords >> 48 & 0xFFFFL);
                        // The frame's bottom rests on the bottom edge of its tile row, so its top
                        // is row + 1 tiles down minus the frame height.
                        objY = (mapLayers[index][1] + 1) * tileHeight - solidTile.getFrameHeight(it2) + (int) (coords >> 32 & 0xFFFFL);
                        objW = (int) (coords >> 16 & 0xFFFFL);
                        objH = (int) (coords & 0xFFFFL);
                    } else {
                        objH = 0;
                        objW = 0;
                        objY = 0;
                        objX = 0;
                    }
                    if (rectsOverlap(objX, objY, objW, objH, curX, curY, width, height)) {
                        solid = true;
                    }
                    break;
                }
                case 2: {  // bomb
                    // Effects with action type 11 or 12, or a negative type code, never block.
                    if (effectList[index].actionType != 11 && effectList[index].actionType != 12 && effectList[index].typeCode >= 0) {
                        int[] rect = effectList[index].getDrawRect();
                        objX = rect[0];
                        objY = rect[1];
                        objW = rect[2];
                        objH = rect[3];
                        if (rectsOverlap(objX, objY, objW, objH, curX, curY, width, height)) {
                            solid = true;
                        }
                    } else {
                        solid = false;
                    }
                    break;
                }
                case 4: {  // social action
                    int[] coords = boardCoords[index];
                    // The frame alternates every 5 ticks: animTick 12 gives 12 / 5 % 2 = 0, and
                    // animTick 17 gives 1. The extras and the height must use the same frame.
                    short[] rect = emotionImage.getFrameExtras(mapCategory(coords[4]) + (int) (animTick / 5L % 2L));
                    objX = coords[1] * tileWidth + rect[0];
                    objY = (coords[2] + 1) * tileHeight - emotionImage.getHeight(mapCategory(coords[4]) + (int) (animTick / 5L % 2L)) + rect[1];
                    objW = rect[2];
                    objH = rect[3];
                    if (rectsOverlap(objX, objY, objW, objH, curX, curY, width, height)) {
                        solid = true;
                    }
                    break;
                }
                default:
                    break;
            }
            if (solid) {
                distanceTemp = getBlockedDistance(objX, objY, objW, objH, posX, posY, width, height, moveDirec);
            }

            // An obstacle can only shorten the distance found so far, never lengthen it.
            distance = Math.min(distance, distanceTemp);
        }
        return distance;
    }

    /**
     * Returns the free gap between the mover's leading edge and the obstacle's facing edge,
     * clamped at zero. Example, moving up: an obstacle at y 32 with height 16 ends at 48, so a
     * mover at Y 60 may move 12. An unknown direction gives 0.
     */
    public int getBlockedDistance(int curX, int curY, int curW, int curH, int X, int Y, int W, int H, int direction) {
        int distance = 0;
        switch (direction) {
            case 0: // up
                distance = Y - (curY + curH);
            break;
            case 1: // down
                distance = curY - (Y + H);
            break;
            case 2: // left
                distance = X - (curX + curW);
            break;
            case 3: // right
                distance = curX - (X + W);
            break;
            default:
            break;
        }
        // if the distance is negative we are already colliding
        if (distance < 0) {
            distance = 0;
        }

        return distance;
    }

    /**
     * Rebuilds scratchBuffer and overlayList on each call. Each entry is four shorts: type, index
     * into its source list, depth key, 0. Nothing here checks scratchBuffer's length, so it must
     * hold every visible entry. The visible tile range is clamped to 0 below and to the map size
     * above, with the upper bound exclusive.
     */
    private void buildRenderList() {
        int screenMinCol = toTileX(cameraX) > 0 ? toTileX(cameraX) : 0;
        int screenMinRow = toTileY(cameraY) > 0 ? toTileY(cameraY) : 0;
        int screenMaxCol = mapWidth < (toTileX((short) (cameraX + screenWidth)) + 1) ? mapWidth : (toTileX((short) (cameraX + screenWidth)) + 1);
        int screenMaxRow = mapHeight < (toTileY((short) (cameraY + screenHeight)) + 1) ? mapHeight : (toTileY((short) (cameraY + screenHeight)) + 1);

        int entryIdx = 0;  // entry counters
        int mapEntryCount = 0;

        final int EVENT_TYPE_MAINCHAR = 0x00;
        final int EVENT_TYPE_POKEMON = 0x01;
        final int EVENT_TYPE_BOMB = 0x02;
        final int EVENT_TYPE_DIALOG = 0x03;
        final int EVENT_TYPE_SOCIAL_ACT = 0x04;
        final int EVENT_TYPE_COLLISIONMAP = 0x05;
        final int EVENT_TYPE_PLAYER = 0x06;
        final int EVENT_TYPE_MISSILE = 0x07;

        if (activeDialog < 0) {
            scratchBuffer[entryIdx++] = EVENT_TYPE_MAINCHAR;
            scratchBuffer[entryIdx++] = 0;
            scratchBuffer[entryIdx++] = player.posY2;
            scratchBuffer[entryIdx++] = 0;
        } else { // on modal dialog, main character and other characters don't exist in the rendering list
            mapEntryCount = -1;
        }

        Sprite npcSprite = getSprite("npc.p");

        // Only layers and effects can become overlays, so four shorts for each is the most that
        // can be needed.
        overlayList = new short[mapLayers.length * 4 + effectList.length * 4];
        int overlayIdx = 0;
        int entryOverlays = 0;
        for (int i = 0; i < mapLayers.length; i++) {
            int objX = mapLayers[i][0] * tileWidth;
            int objY = 0;
            try {
                // If the frame height lookup throws, objY stays 0 for the visibility test.
                objY = (mapLayers[i][1] + 1) * tileHeight - npcSprite.getFrameHeight(mapLayers[i][2]);
            } catch (Exception e) {
                // keep the default position when the frame is not available
            }
            int objW = npcSprite.getFrameWidth(mapLayers[i][2]);
            int objH = npcSprite.getFrameHeight(mapLayers[i][2]);
            // Flagged frames always go to the overlay list, whether they are on screen or not.
            if (npcSprite.isFlagged(mapLayers[i][2])) {
                overlayList[overlayIdx++] = EVENT_TYPE_POKEMON;
                overlayList[overlayIdx++] = (short) i;
                overlayList[overlayIdx++] = (short) ((mapLayers[i][1] + 1) * tileHeight);
                overlayList[overlayIdx++] = 0;
                entryOverlays++;
            } else if (rectsOverlap(objX, objY, objW, objH, cameraX, cameraY, screenWidth, screenHeight)) {
                mapEntryCount++;
                scratchBuffer[entryIdx++] = EVENT_TYPE_POKEMON;
                scratchBuffer[entryIdx++] = (short) i;
                scratchBuffer[entryIdx++] = (short) ((mapLayers[i][1] + 1) * tileHeight);
                scratchBuffer[entryIdx++] = 0;
            }
        }
        int x2, y2W;
        if (activeDialog < 0) {

            for (int j = 0; j < boardCoords.length; j++) {
                x2 = boardCoords[j][1];
                y2W = boardCoords[j][2];
                // When field 11 is not 1 the entry gets depth key -100, which is below any key
                // built from a row.
                boolean coordRect = boardCoords[j][11] == 1;
                if (x2 >= screenMinCol && x2 < screenMaxCol && y2W >= screenMinRow && y2W < screenMaxRow
                        && boardCoords[j][6] != 0) {
                    mapEntryCount++;
                    scratchBuffer[entryIdx++] = EVENT_TYPE_SOCIAL_ACT;
                    scratchBuffer[entryIdx++] = (short) j;
                    if (coordRect) {
                        scratchBuffer[entryIdx++] = (short) ((boardCoords[j][2] + 1) * tileHeight);
                    } else {
                        scratchBuffer[entryIdx++] = -100;
                    }
                    scratchBuffer[entryIdx++] = 0;
                    if (boardCoords[j][4] == 2
                            && boardCoords[j][10] != 0
                            && (animations[j] == null || animations[j] == defaultNpcSets[4])
                            && !peacefulMode) {
                        sendRequest((short) 11, new Object[]{
                                            GameTask.getDeviceModel(),
                                            new Short((short) -1),
                                            new Short((short) 4),
                                            new Short((short) boardCoords[j][10]),
                                            new Byte((byte) 1)
                                        }, true, RequestQueue.packKey((short) 11, (short) 4, (short) boardCoords[j][10]), false);
                    }
                }
            }

            for (int k = 0; k < effectList.length; k++) {
                Actor effObj = effectList[k];
                // variant is reset on every pass and set to 1 only while the effect is in the main
                // list.
                effObj.variant = 0;
                x2 = effObj.posX;
                y2W = effObj.posY;
                // Effect posX and posY are tile coordinates here, compared against the column and
                // row range.
                if (x2 < screenMinCol || x2 >= screenMaxCol || y2W < screenMinRow || y2W >= screenMaxRow || !effObj.active) {
                    continue;
                }

                // Action types 11, 12 and 80 go to the overlay list instead of the main list.
                if (effObj.actionType != 12 && effObj.actionType != 80 && effObj.actionType != 11) {
                    mapEntryCount++;
                    scratchBuffer[entryIdx++] = EVENT_TYPE_BOMB;
                    scratchBuffer[entryIdx++] = (short) k;
                    scratchBuffer[entryIdx++] = (short) ((effObj.posY + 1) * tileHeight);
                    scratchBuffer[entryIdx++] = 0;

                    effObj.variant = 1;  // effect is on screen
                } else {  // drawn as an overlay
                    overlayList[overlayIdx++] = EVENT_TYPE_BOMB;
                    overlayList[overlayIdx++] = (short) k;
                    overlayList[overlayIdx++] = (short) ((effObj.posY + 1) * tileHeight);
                    overlayList[overlayIdx++] = 0;
                    entryOverlays++;
                }
                if (effObj.actionType != 11
                        && effObj.actionType != 80
                        && (effObj.sprite.equals(defaultNpcSets[0]) || effObj.sprite.equals(defaultNpcSets[4]))
                        && (!peacefulMode || effObj.actionType == 12) && !effObj.isLocked()) {
                    sendRequest((short) 11, new Object[]{
                                        GameTask.getDeviceModel(),
                                        new Short((short) -1),
                                        new Short((short) 4),
                                        new Short(effObj.faction),
                                        new Byte((byte) 1)
                                    }, true, RequestQueue.packKey((short) 11, (short) 4, effObj.faction), false);
                }
            }

            for (int k = 0; k < dialogs.length; k++) {  // open dialog list
                Actor dialog = dialogs[k];
                x2 = dialog.tileX;
                y2W = dialog.tileY;
                if (x2 < screenMinCol || x2 >= screenMaxCol || y2W < screenMinRow || y2W >= screenMaxRow || !dialog.active) {
                    continue;
                }
                mapEntryCount++;
                scratchBuffer[entryIdx++] = EVENT_TYPE_DIALOG;
                scratchBuffer[entryIdx++] = (short) k;
                scratchBuffer[entryIdx++] = (short) ((dialog.tileY + 1) * tileHeight);
                scratchBuffer[entryIdx++] = 0;

                if (dialog.sprite.equals(defaultNpcSets[3]) && !eventsDisabled) {
                    sendRequest((short) 11, new Object[]{
                                        GameTask.getDeviceModel(),
                                        new Short((short) -1),
                                        new Short((short) 3),
                                        new Short(dialog.variant),
                                        new Byte((byte) 1)
                                    }, true, RequestQueue.packKey((short) 11, (short) 5, dialog.variant), false);
                }
            }

            for (int k = 0; k < collisionMap.length; k++) {
                x2 = collisionMap[k][0];
                y2W = collisionMap[k][1];
                if (x2 < screenMinCol || x2 >= screenMaxCol || y2W < screenMinRow || y2W >= screenMaxRow) {
                    continue;
                }
                mapEntryCount++;
                scratchBuffer[entryIdx++] = EVENT_TYPE_COLLISIONMAP;
                scratchBuffer[entryIdx++] = (short) k;
                scratchBuffer[entryIdx++] = (short) ((y2W + 1) * tileHeight);
                scratchBuffer[entryIdx++] = 0;
            }

            // players and missiles
            int proximity = 50;
            int playerCount = 0;
            Actor.focusId = -1;
            for (int i = 0; i < activeSprites.size(); i++) {
                Actor worldEffect = (Actor) activeSprites.elementAt(i);

                if (worldEffect.kind == 1 || worldEffect.kind == 3) {
                    int absX = (player.posX2 - worldEffect.posX > 0
                                ? player.posX2 - worldEffect.posX
                                : worldEffect.posX - player.posX2);
                    int absY = (player.posY2 - worldEffect.posY > 0
                                ? player.posY2 - worldEffect.posY
                                : worldEffect.posY - player.posY2);

                    if (absX <= 60 && absY <= 60) {
                        worldEffect.awake = true;
                        if (absX + absY < proximity) {
                            proximity = absX + absY;
                            Actor.focusId = worldEffect.typeCode;
                        }
                    } else {
                        worldEffect.awake = false;
                    }
                }
                if (worldEffect.spare == 0) {
                    x2 = worldEffect.tileX;
                    y2W = worldEffect.tileY;
                    if (worldEffect.faction == noneId && x2 >= screenMinCol && x2 < screenMaxCol && y2W >= screenMinRow && y2W < screenMaxRow) {
                        mapEntryCount++;
                        playerCount++;
                        // The count is raised before the cap test. The break ends the whole loop,
                        // so later actors get no awake, focus or request handling on this pass.
                        if (playerCount > maxSprites) {
                            break;
                        }
                        scratchBuffer[entryIdx++] = EVENT_TYPE_PLAYER;
                        scratchBuffer[entryIdx++] = (short) i;
                        // Players and missiles use their pixel posY as depth key; other types use
                        // the bottom pixel row of their tile.
                        scratchBuffer[entryIdx++] = (short) worldEffect.posY;
                        scratchBuffer[entryIdx++] = 0;
                    }

                    if (worldEffect.facing == -1) {
                        if (worldEffect.sprite.equals(defaultNpcSets[4])) {
                            sendRequest((short) 11, new Object[]{
                                                GameTask.getDeviceModel(),
                                                new Short((short) -1),
                                                new Short((short) 8),
                                                new Short(worldEffect.variant),
                                                new Byte((byte) 1)
                                            }, true, RequestQueue.packKey((short) 11, (short) 5, worldEffect.variant), false);
                        } else if (worldEffect.sprite.equals(defaultNpcSets[5]) && worldEffect.variant != 0) {
                            sendRequest((short) 11, new Object[]{
                                                GameTask.getDeviceModel(),
                                                new Short((short) -1),
                                                new Short((short) 9),
                                                new Short(worldEffect.variant),
                                                new Byte((byte) 3)
                                            }, true, RequestQueue.packKey((short) 11, (short) 9, worldEffect.variant), false);
                        }
                    }
                }
            }

            for (int i = 0; i < entryQueue.size(); i++) {
                Actor worldEffect = (Actor) entryQueue.elementAt(i);
                if (worldEffect != null && worldEffect.typeCode != player.id) {
                    worldEffect.awake = true;
                    // Missing tile coordinates are derived once, from the horizontal centre and
                    // the top edge, and stored on the actor.
                    if (worldEffect.tileX == -1) {
                        worldEffect.tileX = (byte) ((worldEffect.posX + worldEffect.getWidth() / 2) / tileWidth);
                    }
                    if (worldEffect.tileY == -1) {
                        worldEffect.tileY = (byte) (worldEffect.posY / tileHeight);
                    }
                    x2 = worldEffect.tileX;
                    y2W = worldEffect.tileY;
                    if (worldEffect.faction == noneId && x2 >= screenMinCol && x2 < screenMaxCol && y2W >= screenMinRow && y2W < screenMaxRow) {
                        mapEntryCount++;
                        scratchBuffer[entryIdx++] = EVENT_TYPE_MISSILE;
                        scratchBuffer[entryIdx++] = (short) i;
                        scratchBuffer[entryIdx++] = (short) worldEffect.posY;
                        scratchBuffer[entryIdx++] = 0;
                    }
                }
            }

        }

        // Overlays are sorted, then copied into an array of exactly four shorts per entry, so
        // readers can rely on its length.
        if (entryOverlays != 0) {
            sortEntries(overlayList, entryOverlays);
            short[] shrottenOverlays = new short[entryOverlays * 4];
            System.arraycopy(overlayList, 0, shrottenOverlays, 0, entryOverlays * 4);
            overlayList = shrottenOverlays;
        } else {
            overlayList = new short[0];
        }

        // mapEntryCount is still -1 only when a dialog is open and no layer entry was added. In
        // that case the list is emptied rather than sorted.
        if (mapEntryCount == -1) {
            eventCount = 0;
        } else {
            eventCount = entryIdx;
            sortEntries(scratchBuffer, eventCount);
        }
    }

    /**
     * Orders entries by depth key and breaks ties with getSortKey.
     */
    private int compareByDepth(short[] o1, short[] o2) {
        if (o1[2] == o2[2]) {
            return getSortKey(o1) - getSortKey(o2);
        }
        return o1[2] - o2[2];
    }

    /**
     * The tie-break key is the x pixel of the main character, layer or effect. Every other type
     * gives 0, so ties among those types compare equal.
     */
    private int getSortKey(short[] o1) {
        short sortKey = 0;
        short type = o1[0];
        short typeIndex = o1[1];
        switch (type) {
            case 0: // main character
                sortKey = player.posX2;
                break;
            case 1:
                sortKey = (short) (mapLayers[typeIndex][0] * tileWidth);
                break;
            case 2: // bomb
                sortKey = (short) (effectList[typeIndex].posX * tileWidth);
                break;
            default:
                break;
        }
        return sortKey;
    }

    /**
     * Draws the map through backgroundImage, which caches pathLength columns by mapLayer rows of
     * tiles and wraps: tile (x, y) sits in slot (x % pathLength, y % mapLayer). When the canvas is
     * inactive or has no image, tiles are drawn straight to the screen.
     */
    public void paintWrapped(Graphics g) {
        if (active == false || backgroundImage == null) {
            paintMap(g);
            return;
        }

        int mapOffsetX = cameraX / tileWidth;
        int mapOffsetY = cameraY / tileHeight;
        // These locals shadow the map size fields and hold the last visible column and row.
        int mapWidth = mapOffsetX + pathLength - 1;
        int mapHeight = mapOffsetY + mapLayer - 1;

        // A full refill records the cached range; later calls only draw tiles that scrolled in.
        if (needsRedraw) {
            needsRedraw = false;
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, backBufferWidth, backBufferHeight);
            drawTileRegion(mapOffsetX, mapOffsetY, mapWidth, mapHeight);
            bottomY = mapOffsetX;
            goalX = mapWidth;
            lastMoveY = mapOffsetY;
            goalY = mapHeight;
        }

        int firstCol, lastCol;

        // Columns are brought up to date first, over the old rows. Rows follow, over the new
        // columns, so a diagonal scroll fills the corner once. Example: with columns 10..19 cached
        // and the camera at column 12, columns 20..21 are drawn into the slots of 10..11.
        if (bottomY != mapOffsetX) { // x axis movement
            if (mapOffsetX < bottomY) { // left
                firstCol = mapOffsetX;
                lastCol = bottomY - 1;
                if (lastCol > mapWidth) {
                    lastCol = mapWidth;
                }
            } else { // right
                firstCol = goalX + 1;
                lastCol = mapWidth;
                // A jump wider than the cache is clamped to the new range, which is then redrawn
                // whole.
                if (firstCol < mapOffsetX) {
                    firstCol = mapOffsetX;
                }
            }
            drawTileRegion(firstCol, lastMoveY, lastCol, goalY);
            bottomY = mapOffsetX;
            goalX = mapWidth;
        }

        int firstRow, lastRow;

        if (lastMoveY != mapOffsetY) { // y axis movement
            if (mapOffsetY < lastMoveY) { // up
                firstRow = mapOffsetY;
                lastRow = lastMoveY - 1;
                if (lastRow > mapHeight) {
                    lastRow = mapHeight;
                }
            } else { // down
                firstRow = goalY + 1;
                lastRow = mapHeight;
                if (firstRow < mapOffsetY) {
                    firstRow = mapOffsetY;
                }
            }
            drawTileRegion(bottomY, firstRow, goalX, lastRow);
            lastMoveY = mapOffsetY;
            goalY = mapHeight;
        }

        // These are the screen's origin and far edge in buffer coordinates. When a limit is not
        // above its index, the view wraps and the image is drawn in two or four clipped pieces.
        // Example: buffer width 192, cameraX 150 and screen width 128 give index 150 and limit 86,
        // so the pieces are 42 and 86 wide.
        int screenBackIndexX = cameraX % backBufferWidth;
        int screenBackLimitX = (cameraX + screenWidth) % backBufferWidth;
        int screenBackIndexY = cameraY % backBufferHeight;
        int screenBackLimitY = (cameraY + screenHeight) % backBufferHeight;

        if ((screenBackLimitX) > (screenBackIndexX)) { // not crossing x borders
            if ((screenBackLimitY) > (screenBackIndexY)) { // not crossing y borders
                g.drawImage(backgroundImage,
                        (-1) * screenBackIndexX + drawOffsetX,
                        (-1) * screenBackIndexY + drawOffsetY,
                        0);
            } else // crossing y borders
            {
                g.setClip(drawOffsetX,
                        drawOffsetY,
                        screenWidth, // clip as a rectangle
                        backBufferHeight - screenBackIndexY);
                g.drawImage(backgroundImage,
                        (-1) * screenBackIndexX + drawOffsetX,
                        (-1) * screenBackIndexY + drawOffsetY,
                        0);
                g.setClip(drawOffsetX,
                        ((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
                        screenWidth,
                        screenBackLimitY);
                g.drawImage(backgroundImage,
                        (-1) * screenBackIndexX + drawOffsetX,
                        ((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
                        0);
            }
        } else { // crossing x borders
            if ((screenBackLimitY) > (screenBackIndexY)) { // not crossing y borders
                g.setClip(drawOffsetX,
                        drawOffsetY,
                        (backBufferWidth - screenBackIndexX),
                        screenHeight);
                g.drawImage(backgroundImage,
                        (-1) * screenBackIndexX + drawOffsetX,
                        (-1) * screenBackIndexY + drawOffsetY,
                        0);
                g.setClip(((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
                        drawOffsetY,
                        screenBackLimitX,
                        screenHeight);
                g.drawImage(backgroundImage,
                        ((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
                        (-1) * screenBackIndexY + drawOffsetY,
                        0);
            } else { // crossing y borders
                g.setClip(drawOffsetX,
                        drawOffsetY,
                        (backBufferWidth - screenBackIndexX),
                        (backBufferHeight - screenBackIndexY));
                g.drawImage(backgroundImage,
                        (-1) * screenBackIndexX + drawOffsetX,
                        (-1) * screenBackIndexY + drawOffsetY,
                        0);
                g.setClip(((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
                        drawOffsetY,
                        screenBackLimitX,
                        (backBufferHeight - screenBackIndexY));
                g.drawImage(backgroundImage,
                        ((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
                        (-1) * screenBackIndexY + drawOffsetY,
                        0);
                g.setClip(drawOffsetX,
                        ((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
                        (backBufferWidth - screenBackIndexX),
                        screenBackLimitY);
                g.drawImage(backgroundImage,
                        (-1) * screenBackIndexX + drawOffsetX,
                        (((backBufferHeight) - (screenBackIndexY)) + drawOffsetY),
                        0);
                g.setClip(((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
                        ((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
                        screenBackLimitX,
                        screenBackLimitY);
                g.drawImage(backgroundImage,
                        ((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
                        ((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
                        0);
            }
        }
        // restore clipping to the entire screen
        g.setClip(0, 0, screenWidth, screenHeight); // clip as a rectangle
    }

    /**
     * Unbuffered path: the first tile is clamped to 0 and the end tile to the map size.
     */
    public void paintMap(Graphics g) {
        int minX = (int) toTileX(cameraX);
        int minY = (int) toTileY(cameraY);

        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }

        drawTiles(g,
                minX,
                minY,
                Math.min(mapWidth, toTileX((short) (cameraX + screenWidth)) + 1),
                Math.min(mapHeight, toTileY((short) (cameraY + screenHeight)) + 1),
                cameraX, cameraY);
    }

    /**
     * Bounds are inclusive. Tiles outside the map are skipped, so callers may pass unclamped
     * ranges. Each tile lands in its wrapped slot of the back buffer. Render modes other than 0
     * and 1 draw nothing.
     */
    public void drawTileRegion(int minCol, int minRow, int maxCol, int maxRow) {
        int pixelX, pixelY;
        Sprite stageSprite = null;

        if (renderMode == 0) {
            updateViewport();
        } else if (renderMode == 1) {
            stageSprite = getSprite("stage.p");
        }

        for (int x = minCol; x <= maxCol; x++) {
            if (x < 0 || x >= mapWidth) {
                continue;
            }
            pixelX = x % pathLength * tileWidth;
            for (int y = minRow; y <= maxRow; y++) {
                if (y < 0 || y >= mapHeight) {
                    continue;
                }
                pixelY = y % mapLayer * tileHeight;
                if (renderMode == 0) {
                    drawTile(backGraphics, pixelX, pixelY, x, y);
                } else if (renderMode == 1) {
                    /* this is only a bitmap to draw */
                    stageSprite.drawFrame(backGraphics, tileData[y][x] & 0xFF, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

}
