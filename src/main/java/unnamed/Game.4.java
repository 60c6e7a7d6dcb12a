package unnamed;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends FullCanvas implements Runnable {
   public long lastTick;
   public static GameTask deviceInfo;
   public static boolean active = false;
   private static short buttonWidth;
   public static long animTick = 0L;
   public static Util battleController;
   public static Hashtable packageCache = new Hashtable();
   public static Avatar player;
   private static byte cursorIndex;
   private static short mapWidth = 0;
   private static short mapHeight = 0;
   public static short tileWidth;
   public static short tileHeight;
   public static short cameraX;
   public static short cameraY;
   public static short screenWidth;
   public static short screenHeight;
   public static short maxScrollX;
   public static short maxScrollY;
   private static byte[][] tileData;
   private static byte[][] overlayTiles;
   public static short cooldown = 0;
   public static byte[] buffer = new byte[10];
   private static int cellWidth = 32;
   private static int cellHeight = 32;
   private static int[] miniColors = new int[]{'\u0000', 16777215};
   private static int miniBgColor = 0xFFFFFF;
   private static int flagsMask = -1610612736;
   private static int borderWidth = 0;
   private static int colorPeriod = 4;
   private static int alignFlags = 0;
   private static short[][] cells = null;
   private static int hitCount = 0;
   private static int missCount = 0;
   private static byte[] packetBuffer;
   public static short noneId = -1;
   public static short currentChapter = -1;
   private static byte musicState = -1;
   public static byte facingDir = -1;
   public static byte lastDirection = -1;
   public static byte lastAction = -1;
   private static byte renderMode = 0;
   private static short[][] mapLayers = null;
   private static Actor[] effectList = null;
   public static Actor[] dialogs = null;
   private static Hashtable actorsById = new Hashtable();
   private static short[][] collisionMap = null;
   private static String[] labels = null;
   public static int[][] boardCoords = (int[][])null;
   public static String[] itemNames = null;
   public static PipImage[] animations = null;
   private static short[] scratchBuffer = null;
   private static short[] overlayList = null;
   private static int eventCount = 0;
   public static Image backgroundImage;
   private static int mapLayer;
   private static Hashtable soundCache = new Hashtable();
   private static Hashtable animCache = new Hashtable();
   private static Sprite[] animations2 = null;
   public static boolean active2 = true;
   public static Vector activeSprites = new Vector();
   public static PipImage damageDigits;
   public static Sprite cursorSprite2 = null;
   public static Vector entryQueue = new Vector();
   public static boolean dirty2 = false;
   public boolean inited = false;
   public static byte activeDoor = -1;
   private static int bonusTimer;
   private static int menuCursor;
   private static short[] minimapPixels;

   private static void loadPackage(InputStream input) throws IOException {
      clearDefaultScene();
      DataInputStream data = null;
      int tileSetCount = 0;
      byte[] header = new byte[12];
      Object placeholder = null;
      // package magic "RPG"
      byte[] magic = new byte[]{82, 80, 71};
      try {
         data = new DataInputStream(input);
         data.readFully(header);

         for (int i = 0; i < magic.length; ++i) {
            if (header[i] != magic[i]) {
               throw new IOException("Invalid Package File");
            }
         }

         if (header[3] != 0) {
            throw new IOException("Error Return Code");
         }

         int packageLength = (int)readLong(header, 4, 4);
         if (packageLength < 12) {
            throw new IOException("Invalid Package File");
         }

         short expectedChecksum = (short)((header[10] & 255) << 8 | header[11] & 255);
         byte[] body = new byte[packageLength - 12];
         data.readFully(body);
         data.close();
         // a checksum mismatch rejects the package
         if (checksum(body, checksum(header, (short)0, 0, 10), 0, body.length) != expectedChecksum) {
            throw new IOException("Invalid Package File");
         }

         data = new DataInputStream(new ByteArrayInputStream(body));
         short dataOffset = (short)(12 + (data.readShort() + 2));
         currentChapter = data.readShort();
         data.readUTF();
         data.readByte();
         byte musicByte = data.readByte();
         facingDir = musicState = musicByte;
         noneId = (short)(currentChapter << 4 | musicState & 15);
         lastDirection = data.readByte();
         lastAction = data.readByte();
         short fileTableOffset = (short)(dataOffset + (data.readShort() + 2));
         short fileCount = data.readShort();
         String[] fileNames = new String[fileCount];
         Object etfPlaceholder = null;

         for (int i = 0; i < fileCount; ++i) {
            fileNames[i] = data.readUTF();
            if (fileNames[i].endsWith(".etf")) {
            }
         }

         soundCache.clear();
         animCache.clear();

         for (int i = 0; i < fileCount; ++i) {
            short entryLength = data.readShort();
            byte[] entryBytes = new byte[entryLength];
            data.readFully(entryBytes);
            soundCache.put(fileNames[i], entryBytes);
         }

         data.close();
         animations2 = new Sprite[fileCount];

         for (int i = 0; i < fileCount; ++i) {
            String fileName = fileNames[i];
            if (fileName.endsWith(".p")) {
               String baseName = fileName.substring(0, fileName.indexOf(".p"));
               String sheetName = baseName + ".s";
               byte[] imageBytes = (byte[])((byte[])soundCache.get(fileName));
               byte[] sheetBytes = (byte[])((byte[])soundCache.get(sheetName));
               DataInputStream sheetStream = new DataInputStream(new ByteArrayInputStream(sheetBytes));

               try {
                  Sprite sprite = Sprite.read(Image.createImage(imageBytes, 0, imageBytes.length), sheetStream);
                  soundCache.remove(fileName);
                  soundCache.remove(sheetName);
                  soundCache.put(fileName, sprite);
                  if (fileName.startsWith("l")) {
                     int tileSetIndex = Integer.parseInt(fileName.substring(0, fileName.indexOf(".p")).substring(1));
                     animations2[tileSetIndex] = sprite;
                     ++tileSetCount;
                  }
               } catch (Throwable ignored) {
               } finally {
                  if (sheetStream != null) {
                     try {
                        sheetStream.close();
                     } catch (Exception ignored) {
                     }
                  }

               }
            } else if (fileName.endsWith(".etf")) {
               byte[] etfBytes = (byte[])((byte[])soundCache.get(fileName));
               EtfFile etf = EtfFile.read(new ByteArrayInputStream(etfBytes));
               battleController.register(etf);
            }
         }

         animations2[tileSetCount] = getSprite("stage.p");
         ++tileSetCount;
         if (tileSetCount > 0) {
            Sprite[] trimmed = new Sprite[tileSetCount];
            System.arraycopy(animations2, 0, trimmed, 0, trimmed.length);
            animations2 = trimmed;
         } else {
            animations2 = null;
         }

      } catch (IOException e) {
         throw e;
      } finally {
         if (data != null) {
            try {
               data.close();
            } catch (IOException ignored) {
            }
         }

      }
   }

   public static void clearMapData() {
      animCache.clear();
      tileData = (byte[][])null;
      overlayTiles = (byte[][])null;
      cells = (short[][])null;
      mapLayers = (short[][])null;
      effectList = null;
      dialogs = null;
      actorsById.clear();
      collisionMap = (short[][])null;
      boardCoords = (int[][])null;
      itemNames = null;
      animations = null;
      scratchBuffer = null;
      eventCount = 0;
   }

   public static void clearDefaultScene() {
      clearMapData();
      soundCache.clear();
      animCache.clear();
      animations2 = null;
   }

   public static void loadMap(int mapId) throws IOException {
      DataInputStream stream = new DataInputStream(openStream("map_" + mapId + ".m"));
      readAll(stream);
      stream.skip((long)(stream.readShort() * 3));
      short count = stream.readShort();

      int i;
      for(i = 0; i < count; ++i) {
         Actor actor = new Actor((byte)0);
         actor.load((Object)stream);
         actor.setSprite(findImage((short)3, actor.variant));
      }

      count = stream.readShort();

      for(i = 0; i < count; ++i) {
         stream.skip(6L);
         stream.readUTF();
         stream.skip(6L);
      }

      count = stream.readShort();
      stream.skip((long)(count * 11));
      int labelCount = stream.readByte() & 255;
      if (labelCount > 0) {
         for(i = 0; i < labelCount; ++i) {
            stream.skip(6L);
            stream.readUTF();
         }
      }

      if (renderMode == 0) {
         try {
            packetBuffer = new byte[stream.readByte()];
            stream.read(packetBuffer);
         } catch (Exception e) {
            packetBuffer = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
         }

         buildViewport(0, 0);
      }

      resetViewport();
      backgroundImage = null;
      scratchBuffer = null;
      eventCount = 0;
      ScreenTask.queue.removeAllElements();
      maxScrollX = (short)(tileWidth * mapWidth - screenWidth & '\uffff');
      maxScrollY = (short)(tileHeight * mapHeight - screenHeight & '\uffff');
      updateCamera();
      clearKeyBits();
      buttonWidth = 10001;
      player.targetId = 3000;
      GameTask.stopped = true;
      int slotCount = 2 + mapLayers.length + effectList.length + dialogs.length + boardCoords.length + collisionMap.length + 46 + 6;
      eventCount = 4 * slotCount;
      scratchBuffer = new short[eventCount];
   }

   private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow, int offsetX, int offsetY) {
      Sprite stage = null;
      if (renderMode == 0) {
         updateViewport();
      } else if (renderMode == 1) {
         stage = getSprite("stage.p");
      }

      for(int row = startRow; row < endRow; ++row) {
         for(int col = startCol; col < endCol; ++col) {
            if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
               int x = col * tileWidth - offsetX;
               int y = row * tileHeight - offsetY;
               if (renderMode == 0) {
                  drawTile(g, x, y, col, row);
               } else if (renderMode == 1) {
                  stage.draw(g, tileData[row][col] & 255, x, y, 20);
               }
            }
         }
      }

   }

   private void drawTile(Graphics g, int x, int y, int col, int row) {
      byte tile = tileData[row - missCount][col - hitCount];
      int firstLayer = ((tile & 255) >> 6) + 1;
      int secondLayer = ((tile & 255) >> 4 & 3) + 1;
      int frame = (tile & 15) - 1;
      Sprite base = animations2[cursorIndex];
      byte baseFrame = 0;
      if (overlayTiles != null) {
         baseFrame = overlayTiles[row - missCount][col - hitCount];
      }

      if (frame < 0) {
         base.draw(g, baseFrame, x, y, 20);
      } else {
         byte firstSet = packetBuffer[firstLayer];
         byte secondSet = packetBuffer[secondLayer];
         Sprite firstSprite = animations2[firstSet];
         Sprite secondSprite = animations2[secondSet];

         try {
            if (firstSet == secondSet) {
               if (frame != 0) {
                  base.draw(g, baseFrame, x, y, 20);
               }

               firstSprite.draw(g, frame, x, y, 20);
            } else {
               if (frame != 0) {
                  firstSprite.draw(g, 0, x, y, 20);
               }

               secondSprite.draw(g, frame, x, y, 20);
            }
         } catch (Throwable ignored) {
         }

      }
   }

   public void drawObjects(Graphics g) {
      if (scratchBuffer != null || overlayList != null && overlayList.length != 0) {
         short[] entries = new short[eventCount + overlayList.length];
         System.arraycopy(scratchBuffer, 0, entries, 0, eventCount);
         System.arraycopy(overlayList, 0, entries, eventCount, overlayList.length);
         Sprite npcSprite = getSprite("npc.p");

         // each entry is four shorts: kind, index, ...
         for(int i = 0; i < entries.length; i += 4) {
            short kind = entries[i];
            short index = entries[i + 1];
            switch(kind) {
            case 0:
               if (getActiveScene() == null) {
                  player.draw(g, cameraX, cameraY);
               }
               break;
            case 1:
               if (index < mapLayers.length) {
                  this.drawSprite(g, mapLayers[index][0] * tileWidth - cameraX, mapLayers[index][1] * tileHeight - cameraY, npcSprite, mapLayers[index][2]);
               }
               break;
            case 2:
               if (getActiveScene() == null && index < effectList.length) {
                  effectList[index].draw(g);
               }
               break;
            case 3:
               if (getActiveScene() == null && index < dialogs.length) {
                  dialogs[index].draw(g);
               }
               break;
            case 4:
               if (getActiveScene() == null && index < boardCoords.length) {
                  int[] board = boardCoords[index];
                  int drawX = board[1] * tileWidth - cameraX + tileWidth / 2;
                  int drawY = (board[2] + 1) * tileHeight - cameraY;
                  if (animations[index] == null) {
                     int idleFrame = (int)(animTick / 5L % 3L);
                     damageDigits.drawFrame(g, mapCategory(board[4]) + idleFrame, drawX, drawY, 33);
                     break;
                  }

                  int frame = (int)(animTick / 5L % (long)animations[index].getFrameCount());
                  animations[index].drawFrame(g, frame, drawX, drawY, 33);
                  if (board[4] == 2) {
                     int flagId = board[8];
                     int itemId = board[7];
                     int itemUses = board[9];
                     Item item = new Item((byte)1);
                     item.id = itemId;
                     item.uses = (short)itemUses;
                     if (battleController.checkFlag(flagId, true) && player.findMatch(item) == null) {
                        int hintFrame = (int)(animTick / 5L % 3L);
                        damageDigits.drawFrame(g, mapCategory(board[4]) + hintFrame, drawX, drawY, 33);
                     }
                  }
               }
               break;
            case 5:
               if (getActiveScene() == null && !AssetLoader.hasWork() && index < collisionMap.length) {
                  int markerX = collisionMap[index][0] * tileWidth - cameraX - (cursorSprite2.getFrameWidth(0) - tileWidth) / 2;
                  int markerY = collisionMap[index][1] * tileHeight - cameraY - (cursorSprite2.getFrameHeight(0) - tileHeight) / 2;
                  cursorSprite2.draw(g, (int)(animTick / 2L % 4L), markerX, markerY, 20);
                  if (collisionMap[index][7] == 1 && labels[index] != null && labels[index].length() > 0) {
                     int labelColor = 47872;
                     if (collisionMap[index][2] >> 4 != currentChapter) {
                        if (index != activeDoor) {
                           labelColor = 39423;
                        } else {
                           labelColor = 16729156;
                        }
                     }

                     int labelWidth = GameTask.fontHeightFont.stringWidth(labels[index]);
                     int labelY = markerY - (GameTask.lineStep + 10);
                     if (labelY < 10) {
                        labelY = 10;
                     }

                     int labelX = markerX + cursorSprite2.getFrameWidth(0) / 2 - labelWidth / 2;
                     if (labelX < 0) {
                        labelX = 0;
                     }

                     if (labelX + labelWidth + 8 > screenWidth) {
                        labelX = screenWidth - labelWidth - 8;
                     }

                     g.setFont(GameTask.fontHeightFont);
                     GameTask.drawPanel(g, labelX - 4, labelY, labelWidth + 8, GameTask.lineStep + 2, false);
                     drawText(g, labels[index], labelX, labelY + (GameTask.lineStep + 2) / 2 - GameTask.fontHeight / 2, 20, labelColor);
                  }
               }
               break;
            case 6:
               if (getActiveScene() == null && cooldown >= 0 && index < activeSprites.size()) {
                  ((Actor)activeSprites.elementAt(index)).draw(g);
               }
               break;
            case 7:
               if (getActiveScene() == null && index < entryQueue.size()) {
                  Actor actor = (Actor)entryQueue.elementAt(index);
                  if (actor != null) {
                     actor.draw(g);
                  }
               }
            }
         }

         if (getActiveScene() == null) {
            player.drawWithOffset(g, cameraX, cameraY, true);
         }

      }
   }

   public void drawSprite(Graphics g, int x, int y, Sprite sprite, int frame) {
      sprite.draw(g, frame, x, y + tileHeight, 36);
   }

   private void drawMinimap(Graphics g) {
      g.setColor(miniBgColor);
      int playerX = player.getTileX() + cellWidth;
      int playerY = player.getTileY() + cellHeight;
      int tileX = player.getTileX();
      short tileY = player.getTileY();
      if (tileWidth > tileHeight) {
         playerX = player.getTileX() * 2 + cellWidth;
         tileX = player.getTileX() * 2;
      }

      int viewX = tileX - 32;
      int viewY = tileY - 32;
      if (tileX + 32 > bonusTimer) {
         viewX = bonusTimer - 64;
      }

      if (tileY + 32 > menuCursor) {
         viewY = menuCursor - 64;
      }

      if (viewX < 0) {
         viewX = 0;
      }

      if (viewY < 0) {
         viewY = 0;
      }

      int viewW = bonusTimer > 64 ? 64 : bonusTimer;
      int viewH = menuCursor > 64 ? 64 : menuCursor;
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      g.drawRect(cellWidth - 1, cellHeight - 1, viewW + 1, viewH + 1);
      directGraphics.drawPixels(minimapPixels, true, viewX + viewY * bonusTimer, bonusTimer, cellWidth, cellHeight, viewW, viewH, 0, 4444);
      g.setClip(cellWidth, cellHeight, viewW, viewH);
      ++alignFlags;
      if (alignFlags % colorPeriod == 0) {
         ++borderWidth;
         if (borderWidth >= miniColors.length) {
            borderWidth = 0;
         }
      }

      g.setColor(miniColors[borderWidth]);
      if (renderMode == 0) {
         g.fillRect(playerX - hitCount - viewX, playerY - missCount - viewY, 3, 3);
      } else if (renderMode == 1) {
         g.fillRect(playerX - viewX - 1, playerY - viewY - 2, 3, 3);
      }

      for(int i = 0; i < entryQueue.size(); ++i) {
         Actor actor = (Actor)entryQueue.elementAt(i);
         if (actor.spare == 2 && actor.faction == noneId && actor.typeCode != player.avatarKind) {
            int markX = (actor.posX + player.sprite.getWidth(9) / 2) / tileWidth + cellWidth;
            int markY = actor.posY / tileHeight + cellHeight;
            g.setColor(16711680);
            if (tileWidth > tileHeight) {
               markX = (actor.posX + player.sprite.getWidth(9) / 2) / tileWidth * 2 + cellWidth;
            }

            if (renderMode == 0) {
               g.fillRect(markX - hitCount - viewX, markY - missCount - viewY, 3, 3);
            } else if (renderMode == 1) {
               g.fillRect(markX - viewX - 1, markY - viewY - 2, 3, 3);
            }
         }
      }

      for(int i = 0; i < effectList.length; ++i) {
         Actor actor = effectList[i];
         if (actor.active && actor.actionType != 11 && actor.actionType != 12) {
            int markX = actor.posX + cellWidth;
            int markY = actor.posY + cellHeight;
            switch(actor.weaponLevel) {
            case -1:
               g.setColor(255);
               break;
            case 0:
               g.setColor(65280);
               break;
            case 1:
               g.setColor(8421504);
               break;
            case 2:
               g.setColor(16750848);
               break;
            case 3:
               g.setColor(16776960);
            }

            if (tileWidth > tileHeight) {
               markX = actor.posX * 2 + cellWidth;
            }

            int dotX = markX - viewX;
            int dotY = markY - viewY;
            if (actor.actionType == 'X') {
               long blink = animTick % 10L;
               if (blink < 5L) {
                  g.setColor('\uff00');
                  if (renderMode == 0) {
                     g.fillRect(dotX - hitCount, dotY - missCount, 3, 3);
                  } else if (renderMode == 1) {
                     g.fillRect(dotX - 2, dotY - 2, 3, 3);
                  }
               } else {
                  g.setColor(16711680);
                  if (renderMode == 0) {
                     g.fillRect(dotX - hitCount, dotY - missCount, 3, 3);
                  } else if (renderMode == 1) {
                     g.fillRect(dotX - 2, dotY - 2, 3, 3);
                  }
               }
            } else if (renderMode == 0) {
               g.fillRect(dotX - hitCount, dotY - missCount, 3, 3);
            } else if (renderMode == 1) {
               g.fillRect(dotX - 2, dotY - 2, 3, 3);
            }
         }
      }

      for(int i = 0; i < collisionMap.length; ++i) {
         int markX = collisionMap[i][0] + cellWidth;
         int markY = collisionMap[i][1] + cellHeight;
         if (tileWidth > tileHeight) {
            markX = collisionMap[i][0] * 2 + cellWidth;
         }

         int dotX = markX - viewX;
         int dotY = markY - viewY;
         long blink = animTick % 10L;
         if (blink < 5L) {
            g.setColor('\uff00');
            if (renderMode == 0) {
               g.fillRect(dotX - hitCount, dotY - missCount, 3, 3);
            } else if (renderMode == 1) {
               g.fillRect(dotX - 1, dotY - 1, 3, 3);
            }
         } else {
            g.setColor(16711680);
            if (renderMode == 0) {
               g.fillRect(dotX - hitCount, dotY - missCount, 3, 3);
            } else if (renderMode == 1) {
               g.fillRect(dotX - 1, dotY - 1, 3, 3);
            }
         }
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   private void checkDoors() {
      if (player.path == null || player.waitTicks != 0) {
         for(byte door = 0; door < collisionMap.length; ++door) {
            if (activeDoor != door) {
               short targetMap = collisionMap[door][2];
               short targetX = collisionMap[door][3];
               short targetY = collisionMap[door][4];
               int centerX = player.getX() + player.getPartWidth() / 2;
               player.getY();
               int[] bounds = player.getBounds(0);
               if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], collisionMap[door][5], collisionMap[door][6], tileWidth, tileHeight)) {
                  activeDoor = -1;
                  if (collisionMap[door][8] == 0) {
                     ScreenTask.scheduleMove(targetMap, targetX, targetY, true);
                  } else {
                     clearKeyBits();
                     player.changeState((byte)0);
                     sendMessage((short)81, new Object[]{"checkdoor " + collisionMap[door][8] + " " + targetMap + " " + targetX + " " + targetY}, false, false);
                     activeDoor = door;
                  }
               }
            }
         }

      }
   }

   public static void updateCamera() {
      cameraX = (short)(player.posX2 - screenWidth / 2);
      cameraY = (short)(player.posY2 - screenHeight / 2);
      if (cameraX < 0) {
         cameraX = 0;
      }

      if (cameraY < 0) {
         cameraY = 0;
      }

      if (maxScrollX < 0 || maxScrollY < 0) {
         maxScrollX = (short)(tileWidth * mapWidth - screenWidth & '\uffff');
         maxScrollY = (short)(tileHeight * mapHeight - screenHeight & '\uffff');
      }

      if (cameraX > maxScrollX) {
         cameraX = maxScrollX;
      }

      if (cameraY > maxScrollY) {
         cameraY = maxScrollY;
      }

      // map smaller than the screen: center it
      if (maxScrollX < 0) {
         cameraX = (short)(maxScrollX / 2);
      }

      if (maxScrollY < 0) {
         cameraY = (short)(maxScrollY / 2);
      }

   }

   public short toTileX(short value) {
      return (short)(value / tileWidth);
   }

   public short toTileY(short value) {
      return (short)(value / tileHeight);
   }
}
