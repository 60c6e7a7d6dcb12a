package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pip.WuLin2MIDLet;

public class Game extends FullCanvas implements Runnable
{
   public long lastTick;
   public static boolean doubleTapRun = false;
   public static Game instance;
   public static Display display;
   public static GameTask scene;
   public static GameTask secondScene;
   public static GameTask alert = null;
   public static boolean active = false;
   private static boolean initialized;
   public static long elapsedTime;
   private static short syncTimer;
   public static long animTick;
   public static Util battleController;
   public static Avatar player;
   public static int stateIndex = -1;
   private static byte cursorIndex;
   private static short mapHeight;
   public static short tileWidth;
   public static short tileHeight;
   public static short screenWidth;
   public static Hashtable imageCache = new Hashtable<>();
   public static Vector chatLines = new Vector<>();
   public static int frameAction = -1;
   public static boolean hasUpdate = false;
   public static Vector onlineUsers = new Vector<>();
   public static boolean dirty = false;
   public static Graphics graphics;
   public static boolean hasFocus = false;
   public static boolean loaded;
   private static byte[][] tileData;
   public static boolean busy = false;
   public static short frameDelay = 0;
   public static short[] slotValues = new short[20];
   private static int cellWidth = 32;
   private static int cellHeight = 32;
   private static int fillColor = 16777215;
   private static short[][] cells;
   public static short noneId = -1;
   public static short currentChapter = -1;
   private static byte pendingState = -1;
   private static byte stateStep = 0;
   private static short[][] mapLayers = (short[][]) null;
   private static Actor[] effectList = null;
   public static Actor[] dialogs = null;
   public static Hashtable entryById = new Hashtable<>();
   private static Hashtable actorsById = new Hashtable<>();
   private static short[][] collisionMap = (short[][]) null;
   public static int nextSceneId = -1;
   public static int currentSceneId = -1;
   public static boolean optionFlag = false;
   private static int loadedCount = 0;
   public static boolean blinkOn = false;
   public static boolean chatSubmitPending = false;
   public static int[][] boardCoords = (int[][]) null;
   public static String[] itemNames = null;
   public static SpriteSet[] animations = null;
   private static short[] scratchBuffer = null;
   private static int eventCount = 0;
   public static boolean running = true;
   public static Image backgroundImage;
   private static int bottomY;
   private static int mapLayer;
   private static Hashtable soundCache = new Hashtable<>();
   private static Hashtable animCache = new Hashtable<>();
   private static Sprite[] animations2 = null;
   public static SpriteSet[] defaultNpcSets = new SpriteSet[6];
   public static SpriteSet statusIcons;
   public static SpriteSet[] genderSets = new SpriteSet[2];
   public static boolean displayOn = true;
   public static Sprite penSprite;
   public static SpriteSet arrowSet;
   public static SpriteSet numberSet;
   public static Sprite mapUiSprite;
   public static Sprite poundSprite;
   public static SpriteSet battleUiSet;
   public static Image levelImage;
   public static Sprite alertSprite;
   public static Hashtable entryMap = new Hashtable<>();
   public static Vector activeSprites = new Vector<>();
   public static Hashtable npcTable = new Hashtable<>();
   public static Hashtable itemTable = new Hashtable<>();
   public static boolean hasPendingSound = false;
   public static SpriteSet resImage;
   public static Sprite doorSprite = null;
   public static Image[] iconImages = null;
   public static byte[] flags = new byte[3];
   public static short[] iconWidths = new short[3];
   /**
    * Written by the key callbacks; keyHeldBits is the copy taken at the start of each frame, and
    * all checks read that copy.
    */
   public static long keyDownBits;
   public static long keyHeldBits;
   public static boolean autoPath = false;
   public static boolean autoPathBlocked = false;
   public static byte commandRole = 2;
   public static int commandId = -1;
   public static int lastHover = -1;
   public static Vector entryQueue = new Vector<>();
   public static int lastKeyCode = -999;
   public long lastInputTime = 0L;
   public boolean lightsOn = false;
   public static byte lastSceneMode = -1;
   private static long keepAliveTime;
   public boolean suspended;
   private static short[] pendingSlots;
   public static boolean debugMode = false;
   public static boolean effectsOn = false;
   public static boolean forceRedraw;

   /**
    * Reads in 64-byte chunks until end of stream; the stream is left open for the caller.
    */
   public static byte[] readAll(InputStream stream) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int count = 0;
      int total = 0;
      byte[] chunk = new byte[64];

      int read;
      while ((read = stream.read(chunk)) != -1) {
         total += read;
         buffer.write(chunk, 0, read);
      }

      byte[] result = buffer.toByteArray();
      buffer.close();
      return result;
   }

   public static void loadResources() {
      // Any failure skips the rest of this block, but loadCommonResources and loadSprites still
      // run.
      try {
         genderSets[0] = new SpriteSet("_male");
         genderSets[1] = new SpriteSet("_female");
         defaultNpcSets[0] = new SpriteSet("defaultNpc");
         defaultNpcSets[1] = new SpriteSet("defaultArmy");
         defaultNpcSets[3] = new SpriteSet("defaultMonster");
         defaultNpcSets[4] = new SpriteSet("defaultItemNpc");
         defaultNpcSets[5] = new SpriteSet("defaultCart");
         doorSprite = loadSprite("door.p", false);
         statusIcons = new SpriteSet("staticon");
         arrowSet = new SpriteSet("arrows");
         penSprite = loadSprite("pen", false);
         mapUiSprite = loadSprite("hw_map_ui", false);
         Registry.put("hw_map_ui", mapUiSprite);
         poundSprite = loadSprite("pound", false);
         numberSet = new SpriteSet("num");
         battleUiSet = new SpriteSet("battleUI");
         iconImages = new Image[3];
         levelImage = Image.createImage("/level.png");
         iconImages[0] = Image.createImage("/mail.png");
         iconImages[1] = Image.createImage("/message.png");
         iconImages[2] = Image.createImage("/bag.png");
         iconWidths[0] = (short)iconImages[0].getWidth();
         iconWidths[1] = (short)iconImages[1].getWidth();
         iconWidths[2] = (short)iconImages[2].getWidth();
      } catch (Exception ex) {
      }

      loadCommonResources();
      loadSprites();
   }

   public static void loadCommonResources() {
      // Loads only what is still null, so repeat calls reuse earlier results and a failed load is
      // tried again next time.
      if (resImage == null) {
         try {
            resImage = new SpriteSet("res");
         } catch (Exception ex) {
         }
      }

      if (alertSprite == null) {
         alertSprite = loadSprite("!", false);
      }

   }

   public static void resetGame() {
      GameTask.stopped = false;
      instance.leaveGame();
      ScreenTask.queue.removeAllElements();
      player = null;
      soundCache.clear();
      animCache.clear();
      tileData = (byte[][])((byte[][])null);
      collisionMap = (short[][])((short[][])null);
      animations2 = null;
      mapLayers = (short[][])((short[][])null);
      currentChapter = -1;
      noneId = -1;
      scratchBuffer = null;
      eventCount = 0;
      effectList = null;
      cells = (short[][])((short[][])null);
      actorsById.clear();
      boardCoords = (int[][])((int[][])null);
      itemNames = null;
      animations = null;
      imageCache.clear();
      chatLines.removeAllElements();
      // Runs before entryMap.clear(), so commitEntries still sees the entries.
      resetState();
      entryMap.clear();
      activeSprites.removeAllElements();
      npcTable.clear();
      hasPendingSound = false;
      itemTable.clear();
      pendingSlots = null;
      loadedCount = 0;
      blinkOn = false;
      chatSubmitPending = false;
      resetLists();
      ChatMessage.clearAll();
      GameTask.retryState = null;
      if (battleController != null) {
         battleController.clear();
      }

      clearIcons();
      collectGarbage();

      try {
         // Blocks the calling thread for one second after the reset.
         Thread.sleep(1000L);
      } catch (InterruptedException ex) {
      }

   }

   public static void resetState() {
      if (player != null) {
         // Read before commandRole and autoPathBlocked are reset below. resetGame nulls player
         // first, so this is skipped there.
         player.pendingAction = commandRole == 1 && !autoPathBlocked;
      }

      chatSubmitPending = false;
      autoPath = false;
      autoPathBlocked = false;
      commandRole = 2;
      commandId = -1;
      lastHover = -1;
      commitEntries();
   }

   public static void clearKeyBits() {
      keyHeldBits = 0L;
      keyDownBits = 0L;
   }

   /**
    * Slots 0 to 3 are up, down, left and right, which keyPressed relies on for double-tap running;
    * 4 is fire and 5 to 8 are GAME_A to GAME_D. The soft keys -6 and -7 get -1 here, so they take
    * slots 9 and 10 only through keyCodeToSlot.
    */
   public static int gameActionToSlot(int keyCode) {
      if (keyCode != -6 && keyCode != -7) {
         int gameAction = instance.getGameAction(keyCode);
         if (gameAction == 1) {
            return 0;
         } else if (gameAction == 6) {
            return 1;
         } else if (gameAction == 2) {
            return 2;
         } else if (gameAction == 5) {
            return 3;
         } else if (gameAction == 8) {
            return 4;
         } else if (gameAction == 9) {
            return 5;
         } else if (gameAction == 10) {
            return 6;
         } else if (gameAction == 11) {
            return 7;
         } else {
            return gameAction == 12 ? 8 : -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Digits '0' to '9' take 11 to 20, '#' 21 and '*' 22; for example '7' (55) gives 11 + 7 = 18,
    * bits 36 and 37.
    */
   public static int keyCodeToSlot(int keyCode) {
      switch (keyCode) {
         case -7:
            return 10;
         case -6:
            return 9;
         case 35:
            return 21;
         case 42:
            return 22;
         default:
            if (keyCode >= 48 && keyCode <= 57) {
               return 11 + (keyCode - 48);
            } else {
               return -1;
            }
      }
   }

   public void keyPressed(int keyCode) {
      this.lastInputTime = System.currentTimeMillis();

      try {
         int slot = gameActionToSlot(keyCode);
         if (slot >= 0 && slot <= 3 && scene == null && active) {
            if (player.mode == 1 || player.mode == 0) {
               // pressing the same direction twice within a second toggles running
               if (doubleTapRun) {
                  // While running, another direction stops it, and lastKeyCode goes back to -999
                  // so the next tap starts a fresh pair.
                  if (lastKeyCode != keyCode) {
                     doubleTapRun = false;
                     if (player.mode == 1) {
                        player.changeState((byte)0);
                     }

                     lastKeyCode = -999;
                  }
               } else {
                  if (lastKeyCode == keyCode && this.lastInputTime - this.lastTick < 1000L) {
                     doubleTapRun = true;
                  }

                  lastKeyCode = keyCode;
               }

               this.lastTick = this.lastInputTime;
            }
         }

         // each slot owns two bits: the low one marks a new press, the high one a held key
         if (slot >= 0) {
            keyDownBits |= 3L << (slot << 1);
         }

         // A key with both a game action and its own code, such as a digit, sets both slots.
         int keySlot = keyCodeToSlot(keyCode);
         if (keySlot >= 0) {
            keyDownBits |= 3L << (keySlot << 1);
         }
      } catch (Exception ex) {
      }

   }

   public void keyReleased(int keyCode) {
      try {
         int slot = gameActionToSlot(keyCode);
         if (slot >= 0) {
            // Only the held bit is cleared, so a key released before the next frame still reaches
            // keyHeldBits once through its low bit.
            keyDownBits &= ~(2L << (slot << 1));
         }

         int keySlot = keyCodeToSlot(keyCode);
         if (keySlot >= 0) {
            keyDownBits &= ~(2L << (keySlot << 1));
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Reads this frame's copy but clears only keyDownBits, so later checks in the same frame still
    * see the key; checkKey below clears both.
    */
   public static final boolean consumeKey(int keyCode, boolean consume) {
      long mask = 3L << (keyCode << 1);
      boolean wasDown = (keyHeldBits & mask) != 0L;
      if (consume && wasDown) {
         keyDownBits &= ~mask;
      }
      return wasDown;
   }

   /**
    * The argument is a slot from gameActionToSlot or keyCodeToSlot, 0 to 22, so every bit pair
    * fits in the 64-bit masks.
    */
   public static final boolean checkKey(int keyCode, boolean consume) {
      // 999 is not a slot; it drops all key state and reports false.
      if (keyCode == 999) {
         clearKeyBits();
         return false;
      }
      long mask = 3L << (keyCode << 1);
      boolean wasDown = (keyHeldBits & mask) != 0L;
      if (consume && wasDown) {
         keyDownBits &= ~mask;
         keyHeldBits &= ~mask;
      }
      return wasDown;
   }

   public static final boolean hasKeyPressed() {
      return keyHeldBits != 0L;
   }

   public void paint(Graphics g) {
      // Lights go back to level 20 within 15 seconds of the last key press, and drop to 0 after
      // that only when player.dimmed is set; lightsOn records that they were turned off.
      if (System.currentTimeMillis() - this.lastInputTime < 15000L) {
         if (this.lightsOn) {
            DeviceControl.setLights(0, 20);
            this.lightsOn = false;
         }
      } else if (player != null && player.dimmed) {
         DeviceControl.setLights(0, 0);
         this.lightsOn = true;
      }

      try {
         try {
            graphics = g;
            g.setFont(GameTask.fontHeightFont);
            // The screen is drawn only while the loader is idle; the loader's pending drawing and
            // the top bar are drawn either way.
            if (AssetLoader.isIdle()) {
               paintScreen(g);
            }

            AssetLoader.drawPending(g);
            drawTopBar(g);
            if (GameTask.stopped || GameTask.reconnecting) {
               drawMessages(g);
               drawIcons(g);
            }

            if (dirty) {
               TextUtil.drawPopupMenu(g, -1, -1, new String[]{"Подождите ..."}, null, null, 4);
            }
         } catch (Throwable ex) {
         }

      } catch (Throwable ex) {
         throw ex;
      }
   }

   public static int scaleByFrame(int index, long frameTime) {
      // Frames shorter than 75 ms count as 75: index 10, elapsedTime 50, frameTime 150 gives 10 *
      // 75 / 150 = 5.
      return (int)(index * Math.max(elapsedTime, 75L) / frameTime);
   }

   public void run() {
      System.currentTimeMillis();

      while(WuLin2MIDLet.instance.started) {
         if (hasFocus) {
            WuLin2MIDLet.instance.quit();
            return;
         }

         try {
            keyHeldBits = keyDownBits;
            // drop the new-press bits, held keys keep their bit until released
            keyDownBits &= -6148914691236517206L;
            long frameStart = System.currentTimeMillis();
            // When a scene is showing, updateFrame replaces this with GameTask.needsRepaint, which
            // can skip painting for the frame.
            initialized = true;
            // Cleared before the update so only a request raised in this frame sends message 55.
            Util.syncPending = false;
            updateFrame();
            if (Util.syncPending) {
               byte[] snapshot = battleController.snapshot();
               GameTask.loadingMap = false;
               sendMessage((short)55, new Object[]{new Short(noneId), new Short(player.posX2), new Short(player.posY2), snapshot, new Boolean(false)}, false, false);

               try {
                  Thread.sleep(50L);
               } catch (InterruptedException ex) {
               }
            }

            if (initialized) {
               if ((scene == null || scene.dirty) && active && AssetLoader.isIdle()) {
                  buildRenderList();
               }

               if (running && backgroundImage == null && GameTask.stopped && AssetLoader.isIdle()) {
                  createBackBuffer();
               }

               repaint();
               serviceRepaints();
            }

            ++animTick;
            // Measured after repaint and serviceRepaints, so the 75 ms budget includes painting.
            // If the frame throws before this line, the finally block pads using the previous
            // frame's value.
            elapsedTime = System.currentTimeMillis() - frameStart;
            // targetId counts down by at least 75 per frame and -1 marks it idle; 200 becomes 125,
            // then 50, then -1 on the third frame.
            if (player != null && player.targetId != -1) {
               if (elapsedTime < 75L) {
                  player.targetId -= 75;
               } else {
                  player.targetId = (int)((long)player.targetId - elapsedTime);
               }

               if (player.targetId <= 0) {
                  player.targetId = -1;
               }
            }
         } catch (Throwable ex) {
            ex.printStackTrace();
            if (running && backgroundImage == null && GameTask.stopped) {
               createBackBuffer();
            }

            repaint();
         } finally {
            // keep at least 75 ms per frame
            if (elapsedTime < 75L) {
               try {
                  Thread.sleep(75L - elapsedTime);
               } catch (InterruptedException ex) {
               }
            } else {
               // Past 75 ms the loop still sleeps 1 ms; for 30 ms of work the branch above sleeps
               // 45 ms.
               try {
                  Thread.sleep(1L);
               } catch (InterruptedException ex) {
               }
            }

         }
      }

   }

   public static int getFrameTime() {
      return elapsedTime < 75L ? 75 : (int)elapsedTime;
   }

   public static void setScene(GameTask next) {
      if (instance != null && !instance.isShown()) {
         display.setCurrent(instance);
      }

      if (scene != null) {
         scene.refresh();
      }

      if (next == null) {
         scene = alert;
      } else {
         if (next.mode == 18) {
            AssetLoader.unwindTo(null, 0);
         }

         scene = next;
      }

      // Screen slot 2 is kept for the player, or for the lastHover avatar when autoPath is on; the
      // others take 1, 3, 4 and so on. With four avatars and the player third: 1, 3, 2, 4.
      byte slot = 1;
      if (next != null && next.mode == 18) {
         for(int i = 0; i < next.getExtraState().extraInfo.size(); ++i) {
            Avatar avatar = (Avatar)next.getExtraState().extraInfo.elementAt(i);
            avatar.initState((byte)2);
            if (autoPath) {
               if (avatar.avatarId == lastHover && autoPath || !autoPath && avatar == player) {
                  avatar.setScreenSlot((byte)2);
               } else {
                  byte current = slot;
                  ++slot;
                  avatar.setScreenSlot(current);
                  if (slot == 2) {
                     ++slot;
                  }
               }
            } else if (avatar == player) {
               avatar.setScreenSlot((byte)2);
            } else {
               byte current = slot;
               ++slot;
               avatar.setScreenSlot(current);
               if (slot == 2) {
                  ++slot;
               }
            }
         }

         // The mode-18 scene is kept in alert, so a null next falls back to it and getActiveScene
         // still finds it under another scene.
         alert = next;
      }

      collectGarbage();
   }

   public static void clearDefaultScene() {
      alert = null;
   }

   /**
    * Returns null whenever no scene is set, even if alert holds a mode-18 scene.
    */
   public static GameTask getActiveScene() {
      if (scene == null) {
         return null;
      } else if (scene.mode == 18) {
         return scene;
      } else {
         return alert != null && alert.mode == 18 ? alert : null;
      }
   }

   public void updateFrame() {
      // A negative frameDelay counts up one per frame and stops at 0.
      if (frameDelay < 0) {
         ++frameDelay;
      }

      try {
         frame: {
            if (GameTask.connection != null) {
               GameTask.connection.rewind();
            }

            // A scene requested by id takes effect once, at the start of the next frame.
            if (nextSceneId != -1) {
               currentSceneId = nextSceneId;
               nextSceneId = -1;
            }

            GameTask.processQueue();
            updateIcons();
            // Icon 2 is raised when player.totalItemCount() equals a non-zero player.luck; the
            // flags[2] check keeps it from being raised again every frame.
            if (player != null && player.luck != 0 && player.totalItemCount() == player.luck) {
               if (flags[2] == 0) {
                  activateIcon((byte)2);
               }
            } else {
               deactivateIcon((byte)2);
            }

            AssetLoader.update();
            // While a scene is showing, the world below is not updated.
            if (scene != null) {
               ScreenTask.processQueue(true);
               if (scene != null) {
                  scene.tick();
               }

               if (alert != null && alert.mode == 18 && scene.mode != 18) {
                  alert.getExtraState().openChat(false);
               }

               initialized = GameTask.needsRepaint;
               // Every early exit still runs the finally block, so timers, sync and keep-alive go
               // on while the world is paused.
               break frame;
            }

            if (!active) {
               break frame;
            }

            if (chatSubmitPending) {
               break frame;
            }

            byte state = ScreenTask.processQueue(false);
            if (state == 1 || state == 3) {
               break frame;
            }

            if (AssetLoader.hasWork()) {
               break frame;
            }

            if (state != 2) {
               handleActionKey();
            }

            if (autoPath && !autoPathBlocked && commandRole != 0) {
               battleController.setAuto(true);
            } else {
               battleController.setAuto(false);
            }

            // One waiting entry is dropped per frame.
            if (onlineUsers.size() > 0) {
               onlineUsers.removeElementAt(0);
            }

            hasUpdate = false;
            player.update(elapsedTime, this);
            int i;
            if (effectList != null) {
               for(i = 0; i < effectList.length; ++i) {
                  effectList[i].update(elapsedTime, this);
               }
            }

            if (dialogs != null) {
               for(i = 0; i < dialogs.length; ++i) {
                  dialogs[i].update(elapsedTime, this);
               }
            }

            Enumeration enumeration = entryMap.elements();

            while(enumeration.hasMoreElements()) {
               Actor actor = (Actor)enumeration.nextElement();
               // Entries with a non-zero spare are skipped.
               if (actor.spare == 0) {
                  actor.update(elapsedTime, this);
               }
            }

            if (autoPath) {
               followAutoPath();
            }

            for(i = 0; i < entryQueue.size(); ++i) {
               ((Actor)entryQueue.elementAt(i)).update(elapsedTime, this);
            }

            updateCamera();
            // Doors, selection and clicks are handled only while the player steers by hand.
            if (!autoPath || autoPathBlocked || commandRole == 0) {
               checkDoors();
               processSelect();
               processClick();
            }
         }
      } catch (Exception ex) {
      } finally {
         updateTimers();
         sendPeriodicSync();
         computeLayout();
         scrollTopBar();
         updateScroll();
         sendKeepAlive();
         // frameAction holds for a single frame.
         frameAction = -1;
      }

   }

   public static void sendPeriodicSync() {
      if (GameTask.stopped) {
         boolean changed = false;
         // Adds at least 75 per frame; above 10000, after 134 frames at the floor, a send is
         // forced.
         syncTimer = (short) (syncTimer + (elapsedTime < 75L ? 75L : elapsedTime));
         if (syncTimer > 10000) {
            changed = true;
         } else {
            int range = 50;
            // A send is also due when either axis differs by more than 50, or speedZ differs from
            // noneId.
            if (Math.abs(player.speedX - player.posX2) > range || Math.abs(player.speedY - player.posY2) > range || player.speedZ != noneId) {
               changed = true;
            }
         }

         byte mode = scene == null ? -1 : scene.getCommandMode();
         if (AssetLoader.hasWork()) {
            // While the loader has work, mode 10 is reported in place of the scene's own.
            mode = 10;
         }

         // The last mode is stored, so each change sends only once.
         if (mode != lastSceneMode) {
            changed = true;
            lastSceneMode = mode;
         }

         if (changed) {
            sendState();
         }

      }
   }

   public static void sendKeepAlive() {
      if (active) {
         // The first call only starts the clock; after that a send goes out every 360000 ms with
         // the same message 55 payload as in run.
         if (keepAliveTime == 0L) {
            keepAliveTime = System.currentTimeMillis();
         } else {
            if (System.currentTimeMillis() - keepAliveTime > 360000L) {
               keepAliveTime = System.currentTimeMillis();
               byte[] snapshot = battleController.snapshot();
               sendMessage((short)55, new Object[]{new Short(noneId), new Short(player.posX2), new Short(player.posY2), snapshot, new Boolean(false)}, false, false);
            }

         }
      }
   }

   public static void updateTimers() {
      if (entryById != null) {
         Enumeration enumeration = entryById.keys();

         while(enumeration.hasMoreElements()) {
            Integer key = (Integer)enumeration.nextElement();
            int remaining = (Integer)entryById.get(key);
            // Only positive countdowns decrease, by at least 75 per frame; zero and negative
            // values are left for the loop below.
            if (remaining > 0) {
               long step = elapsedTime < 75L ? 75L : elapsedTime;
               entryById.put(key, new Integer((int)((long)remaining - step)));
            }
         }

         // actors whose timer ran out are reset to the start of their path
         for(int i = 0; dialogs != null && i < dialogs.length; ++i) {
            Actor actor = dialogs[i];
            if (actor != null) {
               Integer timer = (Integer)entryById.get(new Integer(actor.typeCode));
               if (timer != null) {
                  int remaining2 = timer;
                  if (remaining2 <= 0) {
                     actor.active = true;
                     actor.pathPos = 1;
                     actor.pathStep = 1;
                     if (actor.path != null) {
                        // -2 keeps the actor where it is; any other expired value moves it to the
                        // first path point.
                        if (remaining2 != -2) {
                           int packed = (Integer)((Integer)actor.path.elementAt(0));
                           // x sits in the high 16 bits and y in the low 16: (80 << 16) | 48 =
                           // 5242928 gives 80 and 48.
                           actor.posX = packed >> 16;
                           actor.posY = packed & '\uffff';
                        }

                        // Skipped while tileWidth is 0, so there is no division by zero before a
                        // map is set.
                        if (tileWidth != 0) {
                           actor.tileX = (byte)(actor.posX / tileWidth);
                           actor.tileY = (byte)(actor.posY / tileHeight);
                        }
                     }

                     // Removing the entry makes the reset happen once.
                     entryById.remove(new Integer(actor.typeCode));
                  }
               }
            }
         }

      }
   }

   /**
    * Returns the packet size, or -1 if writing throws IOException; value2 follows what
    * item.toMessage wrote.
    */
   public static int requestFromConnection(Item item, byte kind, int value1, int value2) {
      int result = -1;

      try {
         PacketBuffer request = item.toMessage(kind, value1);
         request.writeInt(value2);
         request.finish();
         request.open = false;
         GameTask.sendPacket(request);
         result = request.size;
      } catch (IOException ex) {
      }

      return result;
   }

   public static int sendMessage(short command, Object[] args, boolean flag1, boolean flag2) {
      return sendPacket(command, args, false, 0L, flag2);
   }
}
