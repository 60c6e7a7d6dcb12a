package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game
        extends FullCanvas implements Runnable {

    public long lastTick;
    public static int loadingProgress = 0;
    private static short labelingDistance;
    public static long animationTimestamp;
    public static Avatar player;
    public static int selectedIndex = -1;
    //index of the tileset used by the map
    private static byte cursorIndex;
    //map size in tiles
    private static short mapWidth, mapHeight;
    public static short tileWidth, tileHeight,
            cameraX, cameraY,
            screenWidth, screenHeight,
            maxScrollX, maxScrollY;
    public static Vector activeEntries = new Vector();
    private static byte[][] tileData, overlayTiles;
    public static byte[] buffer = new byte[10];
    private static int flagsMask = -1610612736,
            borderWidth = 0;
    //tile groups read from a generated map
    private static short[][] cells;
    //seed for the tile variations
    private static int randomSeed;
    //size of the tile window kept in memory
    private static int colCount, rowCount;
    //margin (in tiles) around the camera
    private static int timeoutMs = 1000;
    //origin of the tile window
    private static int hitCount, missCount;
    private static byte[] packetBuffer;
    public static String lastCommand = "";
    private static byte renderMode = 0;
    private static int mapSerial;
    private static short[][] mapLayers = null;
    private static Actor[] effectList = null;
    public static Actor[] dialogs = null;
    public static Hashtable entryById = new Hashtable();
    private static Hashtable actorsById = new Hashtable();
    private static short[][] collisionMap = null;
    private static String[] labels = null;
    public static int[][] boardCoords = null;
    public static String[] itemNames = null;
    public static PipImage[] animations = null;
    private static short[] events2 = null;
    private static int eventCount = 0;
    //edge mask -> tile group index
    private static byte[] keyMap = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
    public static boolean running = true;
    private static boolean needsRedraw = true;
    public static Image backgroundImage;
    private static Graphics backGraphics;
    private static int bottomY;
    private static int pathLength, mapLayer, backBufferWidth, backBufferHeight;
    private static Sprite[] animations2 = null;
    public static boolean dirty2 = false;
    public boolean canvasActive;
    public static boolean debugMode = false;

    //reads the map header
    public static void readStageHeader(DataInputStream din)
            throws IOException {
        renderMode = din.readByte();
        mapSerial = din.readInt(); //map serial
        // Only modes 0 and 1 read the map size and tiles. Any other mode leaves the previous
        // values.
        switch (renderMode) {
            case 0: //map generated from tile groups
            {
                //read map width and height (in tiles)
                mapWidth = (short) din.readByte();
                mapHeight = (short) din.readByte();
                lastCommand = din.readUTF();

                //unused value
                din.readShort();
                final int count1 = din.readInt();
                cursorIndex = din.readByte();
                final short count2 = din.readShort();

                //Determine tile size from tileset
                final Sprite sprite = getSprite("l".concat(Integer.toString(cursorIndex).concat(".p")));
                // Frame sizes are kept to 0..255.
                tileWidth = (short) (sprite.getFrameWidth(0) & 255);
                tileHeight = (short) (sprite.getFrameHeight(0) & 255);

                // The window is the screen in tiles plus the margin on both sides. A 176-px screen
                // with 16-px tiles and margin 1000 gives 11+2000 columns, which the clamp below
                // cuts to the map width.
                colCount = ((int) screenWidth / tileWidth) + (timeoutMs << 1);
                rowCount = ((int) screenHeight / tileHeight) + (timeoutMs << 1);
                //don't keep more tiles than the map has
                if (colCount > mapWidth) {
                    colCount = mapWidth;
                }
                if (rowCount > mapHeight) {
                    rowCount = mapHeight;
                }

                final short[][] ng = new short[count2][6];

                //read all group-infos
                for (int i = 0; i < count2; i++) {
                    // Rows from 1000 on keep all-zero values.
                    if (i < 1000) {
                        //else ignore supernumerary data
                        ng[i][0] = (short) (din.readByte() & 255); //type
                        ng[i][1] = (short) (din.readByte() & 255); //index
                        ng[i][2] = (short) (din.readByte() & 255); //x
                        ng[i][3] = (short) (din.readByte() & 255); //y
                        ng[i][4] = (short) (din.readByte() & 255); //width
                        ng[i][5] = (short) (din.readByte() & 255); //height
                    }
                }
                //set actual field
                cells = ng;
                // Seeds the variation draws in buildViewport.
                randomSeed = count1;

                break;
            }
            case 1: //run-length encoded tile data
            {

                //get used tileset for calculations
                final Sprite sprite = getSprite("stage.p");
                tileWidth = (short) sprite.getFrameWidth(0);
                tileHeight = (short) sprite.getFrameHeight(0);
                mapWidth = (short) din.readByte();
                mapHeight = (short) din.readByte();
                lastCommand = din.readUTF();
                tileData = new byte[mapHeight][mapWidth];
                final byte[] x = new byte[din.readShort()];
                din.readFully(x);

                boolean[] info = new boolean[256];
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                for (int i = 0; i < x.length; i++) {
                    int count = x[i] & 255;
                    // Bytes 0..207 are literal tile values. Bytes 208..255 repeat the next byte
                    // (value-205) times, so 208 gives 3 copies and 255 gives 50.
                    if (count < 208) {
                        bytearrayoutputstream.write(count);
                        info[count & 255] = true;
                    } else {
                        count -= 205;
                        byte byte0 = x[++i];
                        info[byte0 & 255] = true;
                        for (int j = 0; j < count; j++) {
                            bytearrayoutputstream.write(byte0);
                        }

                    }
                }

                byte[] abyte0 = bytearrayoutputstream.toByteArray();
                // The decoded stream is row-major and must hold at least mapWidth*mapHeight bytes,
                // or an array index exception ends loading. Extra bytes are ignored.
                for (int j = 0; j < mapHeight; j++) {
                    for (int k = 0; k < mapWidth; k++) {
                        tileData[j][k] = abyte0[j * mapWidth + k];
                    }
                }

                break;
            }
        }
    }

    //load an entire map including all objects
    public static void loadMap(final int paramInt, final short paramShort1, final short paramShort2,
            final boolean paramBoolean1, final boolean paramBoolean2)
            throws IOException {
        //clean map data
        clearMapData();

        //open map file
        final DataInputStream din = new DataInputStream(openStream("map_".concat(String.valueOf(paramInt)).concat(".m")));
        //read header
        readStageHeader(din);

        //fill map layers
        final short len = din.readShort();
        mapLayers = new short[len][3];
        for (int i = 0; i < len; i++) {
            mapLayers[i][0] = (short) (din.readByte() & 255);
            mapLayers[i][1] = (short) (din.readByte() & 255);
            mapLayers[i][2] = (short) (din.readByte() & 255);
        }

        final short dialogCount = din.readShort();
        dialogs = new Actor[dialogCount];
        for (int i = 0; i < dialogCount; i++) {
            final Actor actor = new Actor((byte) 0);
            actor.load(din);
            actor.setSprite(findImage((short) 3, actor.variant));
            actor.weaponLevel = i;
            dialogs[i] = actor;
        }

        if (entryById == null) {
            entryById = new Hashtable();
        }
        final short effectCount = din.readShort();
        effectList = new Actor[effectCount];
        actorsById = new Hashtable();
        for (int i = 0; i < effectCount; i++) {

            Actor actor = new Actor((byte) 2);

            //basics
            actor.typeCode = din.readInt();
            actor.faction = din.readShort();
            actor.name = din.readUTF();
            actor.posX = din.readByte();
            actor.posY = din.readByte();
            actor.health = din.readShort();
            actor.actionType = din.readByte();
            actor.flags = din.readByte();
            actor.resetFlags();
            if (actor.actionType == 6) {
                actor.sprite = findImage((short) 4, actor.faction);
            } else {
                actor.sprite = findImage(actor.unpackCode()[1], actor.faction);
            }
            //extra description
            final int j = actor.name.indexOf("&");
            if (j >= 0) {
                actor.extraText = actor.name.substring(j + 1);
                actor.name = actor.name.substring(0, j);
            }
            // Every pending item whose id equals typeCode is attached, so several items can match.
            if (paramBoolean2) {

                for (int k = 0; k < activeEntries.size(); k++) {

                    final PendingItem item = (PendingItem) activeEntries.elementAt(k);

                    if (item.id == actor.typeCode) {

                        actor.addItem(item);
                    }
                }
            }
            effectList[i] = actor;
            // actorsById keeps one actor per typeCode. A later duplicate replaces the earlier one
            // in the table, but both stay in effectList.
            Integer key = new Integer(actor.typeCode);
            actorsById.put(key, effectList[i]);
        }

        //boards
        final short boardCount = din.readShort();
        boardCoords = new int[boardCount][12];
        itemNames = new String[boardCount];
        animations = new PipImage[boardCount];
        for (int i = 0; i < boardCount; i++) {
            boardCoords[i][0] = din.readInt();

            boardCoords[i][1] = din.readByte() & 255;
            boardCoords[i][2] = din.readByte() & 255;
            boardCoords[i][3] = din.readByte() & 255;

            boardCoords[i][4] = din.readByte() & 255;
            // From the flags byte, bit 4 goes to column 5, bit 7 goes to column 6, and the low
            // four bits stay in column 4.
            boardCoords[i][5] = (boardCoords[i][4] & (1 << 4)) == 0 ? 0 : 1;
            boardCoords[i][6] = (boardCoords[i][4] & (1 << 7)) == 0 ? 0 : 1;
            boardCoords[i][4] = boardCoords[i][4] & 0xf;

            boardCoords[i][7] = din.readByte() & 255;

            boardCoords[i][6] = 0;
            din.skip(2);
        }

        final int count = din.readByte() & 255;
        if (count > 0) {

            collisionMap = new short[count][9];
            labels = new String[count];
            for (int i = 0; i < count; i++) {
                collisionMap[i][0] = (short) (din.readByte() & 255);
                collisionMap[i][1] = (short) (din.readByte() & 255);
                collisionMap[i][2] = din.readShort();
                collisionMap[i][3] = (short) (din.readByte() & 255);
                collisionMap[i][4] = (short) (din.readByte() & 255);
                // Pixel position comes from tile position, so this needs the tile size set by the
                // header read above. Tile (3,5) with 16-px tiles gives (48,80).
                collisionMap[i][5] = (short) (collisionMap[i][0] * tileWidth);
                collisionMap[i][6] = (short) (collisionMap[i][1] * tileHeight);
                collisionMap[i][7] = (short) 1;
                labels[i] = din.readUTF();
                collisionMap[i][8] = din.readShort();
            }
        } else {

            collisionMap = new short[0][0];
        }

        //map data
        switch (renderMode) {
            case 0: {

                // If the tileset list can't be read, positions 0 to 10 map to themselves.
                try {
                    packetBuffer = new byte[din.readByte()];

                    din.read(packetBuffer);
                } catch (Exception e) {
                    packetBuffer = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                }

                buildViewport(0, 0);
                break;
            }
        }


        refreshTiles();

        //additional board data
        int entryCount = 0;
        // A stream that ends before this count means no extra entries.
        try {
            entryCount = din.readByte() & 255;
        } catch (Exception e) {
        }

        for (int k = 0; k < entryCount; k++) {
            {
                //entry index
                final short index = din.readShort();
                final int x = din.readShort() & 0xffff;
                final int y = din.readInt();
                //some description
                final String s = din.readUTF();
                final short num = din.readShort();
                final int type = din.readShort() & 0xffff;
                //find this index
                for (int i = boardCoords.length - 1; i >= 0; i--) {
                    // An entry matches a board by the low 13 bits of the board's id. Because the
                    // search runs from the end, the last matching board gets the data. Unmatched
                    // entries are read and dropped.
                    if ((boardCoords[i][0] & 0x1fff) == (index & 0xffff)) {
                        //found. add further information
                        boardCoords[i][7] = y & 0x3fffffff;
                        boardCoords[i][8] = x;
                        boardCoords[i][9] = num;
                        boardCoords[i][10] = type;
                        boardCoords[i][11] = (y & 0x80000000) == 0 ? 0 : 1;
                        itemNames[i] = s;
                        animations[i] = findImage((short) 4, (short) type);
                        break;
                    }
                }
            }
        }

        backgroundImage = null;
        events2 = null;
        eventCount = 0;
        ScreenTask.queue.removeAllElements(); //delete all tasks

        //set final field
        maxScrollX = (short) ((tileWidth * mapWidth) - screenWidth & 0xFFFF);
        maxScrollY = (short) ((tileHeight * mapHeight) - screenHeight & 0xFFFF);

        //set player draw coordinates
        if (paramBoolean1) {
            player.posX2 = (short) (paramShort1 * tileWidth);
            player.posY2 = (short) (paramShort2 * tileHeight);
        } else {
            player.posX2 = paramShort1;
            player.posY2 = paramShort2;
        }

        updateCamera();
        resetView();

        labelingDistance = 10001;

        player.actionTimer = 3000;

        GameTask.stopped = true;

        // Each layer, actor, dialog, board and collision entry takes four slots, plus 4*54 fixed
        // slots. Counts 3, 2, 1, 4 and 0 give 4*64 = 256.
        Game.eventCount = 4 * (2 + mapLayers.length + effectList.length + dialogs.length + boardCoords.length
                + collisionMap.length + 46 + 6);
        events2 = new short[eventCount];

        // A nonzero loadingProgress is sent once with the player's position and then cleared.
        if (loadingProgress != 0) {

            sendState();
            final PacketBuffer packetbuffer = new PacketBuffer((short) 258);
            packetbuffer.writeInt(loadingProgress);
            packetbuffer.writeShort(player.posX2);
            packetbuffer.writeShort(player.posY2);
            packetbuffer.finish();
            GameTask.sendPacket(packetbuffer);
            loadingProgress = 0;
        }
    }

    //calls the garbage-collector
    public static void collectGarbage() {
        System.gc();
    }

    //adds a new actor
    public static void addActor(final Actor paramActor) {

        paramActor.active = true;
        //set paramActor image
        paramActor.sprite = findImage((short) 0, paramActor.faction);

        //append to the list
        final Actor[] newList = new Actor[effectList.length + 1];
        System.arraycopy(effectList, 0, newList, 0, effectList.length);
        newList[effectList.length] = paramActor;

        final int j = paramActor.name.indexOf("&");
        if (j >= 0) {
            paramActor.extraText = paramActor.name.substring(j + 1);
            paramActor.name = paramActor.name.substring(0, j);
        }
        effectList = newList;
        actorsById.put(new Integer(paramActor.typeCode), paramActor);
        if (paramActor.actionType == 80) {

            paramActor.startTime = animationTimestamp + 5L;
            // Only a color of -1 is replaced. Each term sets one of the three low bytes to 0xFF,
            // so remainders 1 and 2 give 0xFFFF00, and equal remainders set a single byte.
            if (paramActor.color == -1) {

                paramActor.color = (255 << (int) (8L * (animationTimestamp % 3L)))
                        | (255 << (int) (8L * (System.currentTimeMillis() % 3L)));
            }
        }
    }

    //creates the back buffer covering the screen in whole tiles
    public static void createBackBuffer() {

        if (!running) {

            return;
        }

        System.gc();
        // The buffer is the screen in whole tiles plus one, plus one more when the screen size
        // isn't a multiple of the tile size. 176 px with 20-px tiles gives 8+1+1 = 10 columns, or
        // 200 px.
        pathLength = screenWidth / tileWidth + 1;
        mapLayer = screenHeight / tileHeight + 1;

        if (screenHeight % tileHeight != 0) {

            mapLayer++;
        }
        if (screenWidth % tileWidth != 0) {

            pathLength++;
        }

        backBufferWidth = pathLength * tileWidth;
        backBufferHeight = mapLayer * tileHeight;
        backgroundImage = Image.createImage(backBufferWidth, backBufferHeight);
        backGraphics = backgroundImage.getGraphics();
        needsRedraw = true;
    }

    //moves the tile window when the camera gets near its border
    private void updateViewport() {

        int newScrollX = hitCount;
        int newScrollY = missCount;

        //camera position in tile coordinates
        final int j = cameraX / tileWidth;
        final int k = cameraY / tileHeight;

        // The window moves when the camera tile comes within one tile of either window edge. The
        // new origin puts the camera margin tiles inside, clamped at 0. With margin 2 and origin
        // 5, camera tile 5 gives 0 < 1 and the origin becomes 3.
        if (j - hitCount >= timeoutMs * 2 - 1 || j - hitCount < 1) {

            newScrollX = j - timeoutMs;
        }
        if (k - missCount >= timeoutMs * 2 - 1 || k - missCount < 1) {

            newScrollY = k - timeoutMs;
        }

        //allowed range
        if (newScrollX < 0) {

            newScrollX = 0;
        }
        if (newScrollY < 0) {

            newScrollY = 0;
        }

        //don't rebuild if not moved in viewport
        if (newScrollX != hitCount || newScrollY != missCount) {

            int i;
            int l;

            i = j - timeoutMs;
            l = k - timeoutMs;

            if (i < 0) {

                i = 0;
            }
            if (l < 0) {

                l = 0;
            }

            buildViewport(i, l);
            refreshTiles();
        }
    }

    //position of a tileset in the map's list, -1 from the fifth on
    private static short findTileIndex(final int paramInt) {

        for (int i = 0; i < packetBuffer.length; i++) {

            if (packetBuffer[i] == paramInt) {

                if (i >= 5) {

                    i = -1;
                }

                return (short) i;
            }
        }

        return 0;
    }

    private static void buildViewport(final int column, final int row) {

        // Every build restarts the generator from the same seed, so rebuilding the same window
        // repeats the same draws. Adding, removing or reordering nextInt calls shifts every
        // variation after it.
        final SeededRandom rng = new SeededRandom(randomSeed);

        hitCount = column;
        missCount = row;
        tileData = new byte[rowCount][colCount];

        if (animations2[cursorIndex].hasGroups()) {

            overlayTiles = new byte[rowCount][colCount];
            final Sprite sprite = animations2[cursorIndex];
            for (int k = 0; k < rowCount; k++) {

                for (int i1 = 0; i1 < colCount; i1++) {

                    if (sprite.groups[0] == null || rng.nextInt(9) >= 2) {

                        continue;
                    }

                    int j1;
                    if (sprite.groups[0].length == 1) {

                        j1 = 0;
                    } else {

                        j1 = rng.nextInt(sprite.groups[0].length - 1);
                    }

                    overlayTiles[k][i1] = sprite.groups[0][j1];
                }

            }

        } else {

            overlayTiles = null;
        }
        final int[] ai = new int[4];
        final int[] ai1 = new int[4];
        final int[] ai2 = new int[4];

        for (int i = 0; i < cells.length; i++) {

            final short word1 = cells[i][0];
            final short index = findTileIndex(cells[i][1]);
            final short word3 = cells[i][2];
            final short word4 = cells[i][3];
            final short word5 = cells[i][4];
            final short word6 = cells[i][5];

            if (index == -1) {

                continue;
            }

            if (!rectsOverlap(word3, word4, word5, word6, hitCount, missCount, colCount, rowCount)) {

                continue;
            }

            // A type 0 group spans from the centre of tile (x, y) to the centre of tile (x+w,
            // y+h), so it touches w+1 by h+1 tiles and each corner tile gets one quarter. With
            // 16-px tiles and x=2, y=3, w=h=1 the span is 40..56 by 56..72, so tile (2,3) gets
            // mask 1 and tile (3,4) gets mask 8.
            if (word1 == 0) {

                ai[0] = word3 * tileWidth + tileWidth / 2;
                ai[1] = word4 * tileHeight + tileHeight / 2;
                ai[2] = ai[0] + word5 * tileWidth;
                ai[3] = ai[1] + word6 * tileHeight;

                for (int y = word4; y <= word4 + word6; y++) {

                    for (int x = word3; x <= word3 + word5; x++) {

                        ai1[0] = x * tileWidth;
                        ai1[1] = y * tileHeight;
                        ai1[2] = ai1[0] + tileWidth;
                        ai1[3] = ai1[1] + tileHeight;

                        for (int l2 = 0; l2 < 4; l2++) {

                            ai2[l2] = ai1[l2];

                            if ((l2 < 2 && ai2[l2] < ai[l2])
                                    || (l2 > 1 && ai2[l2] > ai[l2])) {

                                ai2[l2] = ai[l2];
                            }
                        }

                        setTile(x, y, x, y, (short) (index << 8 | edgeMask(ai1, ai2)));
                    }
                }

            } else if (word1 == 1) {

                // In the upper half, row l has 2*(l+1) tiles, with inner tiles full (15).
                for (int l = 0; l < (word6 + 1) / 2; l++) {

                    int k1 = word3 + ((word5 + 1) / 2 - (l + 1));

                    for (int j2 = 0; j2 < (l + 1) * 2; j2++) {

                        int j = 0;
                        // The first and last tiles are tested before the second and second-last
                        // ones. A two-tile row therefore gets only masks 1 and 2.
                        if (j2 == 0) {

                            j = 1;
                        } else if (j2 == (l + 1) * 2 - 1) {

                            j = 2;
                        } else if (j2 == 1) {

                            j = 7;
                        } else if (j2 == (l + 1) * 2 - 2) {

                            j = 11;
                        } else {

                            j = 15;
                        }

                        setTile(k1, word4 + l, k1, word4 + l, (short) (index << 8 | j));
                        k1++;
                    }

                }

                // The lower half runs from row h back up to row (h+1)/2. Its bottom row has two
                // tiles, and it widens by two tiles per row upward, with outer masks 4 and 8.
                for (int i2 = word6; i2 >= (word6 + 1) / 2; i2--) {

                    int i1 = word3 + i2 - (word6 + 1) / 2;

                    for (int k2 = 0; k2 < (word6 - i2 + 1) * 2; k2++) {

                        int k = 0;
                        if (k2 == 0) {

                            k = 4;
                        } else if (k2 == (word6 - i2 + 1) * 2 - 1) {

                            k = 8;
                        } else if (k2 == 1) {

                            k = 13;
                        } else if (k2 == (word6 - i2 + 1) * 2 - 2) {

                            k = 14;
                        } else {

                            k = 15;
                        }
                        setTile(i1, word4 + i2, i1, word4 + i2, (short) (index << 8 | k));
                        i1++;
                    }
                }

            }
        }

        for (int k = 0; k < tileData.length; k++) {

            for (int i1 = 0; i1 < tileData[k].length; i1++) {

                try {

                    if ((tileData[k][i1] & 0xf) == 0) {

                        continue;
                    }

                    int i = ((tileData[k][i1] & 0xff) >> 6) & 3;
                    int j = ((tileData[k][i1] & 0xff) >> 4) & 3;

                    if (i >= animations2.length) {

                        i = 0;
                    }
                    if (j >= animations2.length) {

                        j = 0;
                    }

                    // Layer field n selects tileset packetBuffer[n+1], matching the minus-one
                    // stored by mergeTile.
                    final Sprite sprite1 = animations2[packetBuffer[i + 1]];
                    final Sprite sprite2 = animations2[packetBuffer[j + 1]];
                    final int l = tileData[k][i1] & 0xf;
                    byte byte1 = 0;

                    if (l > 0) {

                        // These are map coordinates, not window coordinates, so the border rules
                        // in pickTileVariant test the real map edges.
                        byte1 = pickTileVariant(i + 1, l, i1 + hitCount, k + missCount, rng, sprite1);
                    }

                    //if sth. added to other layer
                    if (j != i) {

                        byte1 = pickTileVariant(j + 1, l, i1 + hitCount, k + missCount, rng, sprite2);
                    }

                    // From here the low nibble holds the variant plus one, capped at 15, instead
                    // of the quarter mask. A keyMap result of -1 gives 0.
                    int variant = byte1 + 1;
                    if (variant > 15) {

                        variant = 15;
                    }

                    tileData[k][i1] = (byte) ((i << 6) | (j << 4) | variant & 15);

                } catch (Throwable e) {
                }
            }

        }

        cells = null;
    }

    /**
     * A tile byte holds the base layer in bits 7-6, the top layer in bits 5-4 and a quarter mask
     * in bits 3-0. A layer field stores the tileset position from the high byte of paramShort
     * minus one. The low byte of paramShort is the new mask.
     */
    private static byte mergeTile(byte paramByte, final short paramShort) {
        int i = ((int) paramByte & 0xFF) >> 6 & 0x3;
        final int j = ((int) paramByte & 0xFF) >> 4 & 0x3;
        final int k = paramByte & 0xF;
        final int l = paramShort >> 8;
        int j1 = paramShort & 0xFF;

        // An empty tile takes the new layer as its base. A layer equal to the current top layer
        // ORs its mask in. Any other layer makes the old top the base and replaces the mask. The
        // new layer always becomes the top, so merging 0 with (2<<8|5) gives 0x55, and then
        // (2<<8|10) gives 0x5F.
        if (k == 0) {
            i = l - 1;
        } else if (i == j) {
            if (l - 1 == i) {
                j1 |= k;
            }
        } else if (l - 1 == j) {
            j1 |= k;
        } else {
            i = j;
        }
        paramByte = (byte) (i << 6 | l - 1 << 4 | j1 & 0xF);
        return paramByte;
    }

    /**
     * Sets which quarters of a tile a group covers: 8 top-left, 4 top-right, 2 bottom-left, 1
     * bottom-right. Each side where the clipped rectangle differs from the full tile drops the two
     * quarters on that side. A tile clipped on the left and the top keeps only 1.
     */
    private static byte edgeMask(final int ai[], final int ai1[]) {
        byte byte0 = 15;
        final int i = ai1[0] - ai[0];
        final int j = ai1[1] - ai[1];
        final int k = ai1[2] - ai[2];
        final int l = ai1[3] - ai[3];
        if (i != 0) {
            byte0 &= 5;
        }
        if (j != 0) {
            byte0 &= 3;
        }
        if (k != 0) {
            byte0 &= 10;
        }
        if (l != 0) {
            byte0 &= 12;
        }
        return byte0;
    }

    private static void setTile(final int sx, final int sy, final int dx, final int dy, final short paramShort) {
        // A tile is written only when both points lie inside the current window. Group tiles
        // outside it are dropped.
        final boolean flag = sx >= hitCount && sx < hitCount + colCount && sy >= missCount && sy < missCount + rowCount;
        final boolean flag1 = dx >= hitCount && dx < hitCount + colCount && dy >= missCount && dy < missCount + rowCount;
        if (flag && flag1) {
            tileData[sy - missCount][sx - hitCount] = mergeTile(
                    tileData[dy - missCount][dx - hitCount], paramShort);
        }
    }

    private static byte pickTileVariant(int paramInt, int paramInt1, int paramInt2, int paramInt3,
            SeededRandom paramRandom, Sprite sprite) {
        int i = 0;
        int j = paramInt1;

        if (j != 0) {
            // At the map border, quarters are mirrored outward. On the left edge, a top-right
            // quarter also sets top-left and a bottom-right quarter also sets bottom-left. The
            // other three edges work the same way.
            if (paramInt2 == 0) {
                if ((j & 4) != 0) {
                    i |= 8;
                }
                if ((j & 1) != 0) {
                    i |= 2;
                }
            }
            if (paramInt2 == mapWidth - 1) {
                if ((j & 8) != 0) {
                    i |= 4;
                }
                if ((j & 2) != 0) {
                    i |= 1;
                }
            }
            if (paramInt3 == 0) {
                if ((j & 2) != 0) {
                    i |= 8;
                }
                if ((j & 1) != 0) {
                    i |= 4;
                }
            }
            if (paramInt3 == mapHeight - 1) {
                if ((j & 8) != 0) {
                    i |= 2;
                }
                if ((j & 4) != 0) {
                    i |= 1;
                }
            }
            j |= i;
        }

        // Masks 0, 6 and 9 map to -1 and are returned without a group lookup.
        byte k = keyMap[j];
        if (k >= 0) {
            try {
                if (k < sprite.groups.length && sprite.groups[k] != null
                        && paramRandom.nextInt(9) < 2) {
                    if (sprite.groups[k].length == 1) {
                        // From here paramInt2 holds the pick index, not x.
                        paramInt2 = 0;
                    } else {
                        paramInt2 = paramRandom.nextInt(sprite.groups[k].length - 1);
                    }
                    k = sprite.groups[k][paramInt2];
                }
            } catch (Exception e) {
            }
        }
        return k;
    }
}
