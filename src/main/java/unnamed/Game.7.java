package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends FullCanvas implements Runnable {
   public long lastTick;
   public static Game instance;
   public static GameTask deviceInfo;
   public static GameTask alert = null;
   public static long elapsedTime;
   private static short buttonWidth;
   public static long animTick;
   public static Util battleController;
   public static Avatar player;
   public static int selectedIndex = -1;
   public static int hoverIndex = -1;
   public static String statusText = "";
   public static boolean isLoading = false;
   public static short tileWidth;
   public static short tileHeight;
   public static short screenWidth;
   public static Vector chatLines = new Vector();
   public static Vector activeEntries = new Vector();
   public static Graphics graphics;
   public static byte difficulty = 0;
   public static short noneId = -1;
   private static Actor[] effectList = null;
   public static Actor[] dialogs = null;
   private static Hashtable actorsById = new Hashtable();
   public static int commandTargetId = -1;
   public static boolean exitRequested = false;
   public static boolean chatSubmitPending = false;
   public static int[][] boardCoords = (int[][])null;
   private static short[] scratchBuffer = null;
   private static int eventCount = 0;
   private static int bottomY;
   private static int mapLayer;
   public static boolean active2 = true;
   public static Hashtable entryMap = new Hashtable();
   public static Vector activeSprites = new Vector();
   public static PipImage damageDigits;
   public static boolean autoPath = false;
   public static byte commandRole = 2;
   public static boolean dirty2 = false;
   public static int[] coordX;
   public static int[] coordY;
   public static int[] coordFlags;
   public static int[] coordWidths;
   public static int[] coordHeights;
   public static boolean[] coordVisible;
   public static int[] coordIds;
   public static int[] coordTypes;
   public static int[] coordLevels;
   public static byte[] pendingType;
   public static boolean isHidden = false;
   public static boolean connectionOpen = false;
   public static short hpPoints = 0;
   public static boolean ready;
   public static int currentTurn = 0;
   public static int maxPhase = 4;
   public static int goldCount;
   public static int pendingCount;

   /**
    * The data is a signed count byte, then for each entry an actor id, key, loading flag,
    * priority, UTF url, flags and an unsigned tag count followed by that many UTF tags. A count
    * above 127 reads as negative, so nothing is parsed.
    */
   private static void readEntries(byte[] data, short[] keys, String[] urls, boolean clear) throws IOException {
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
      if (clear) {
         activeEntries.removeAllElements();
      }

      byte count = stream.readByte();

      for (int i = 0; i < count; i++) {
         int actorId = stream.readInt();
         short key = stream.readShort();
         boolean loading = stream.readBoolean();
         byte priority = stream.readByte();
         String url = stream.readUTF();
         short flags = stream.readShort();
         // read() yields 0 to 255, or -1 at end of stream, in which case tags stay null.
         int tagCount = stream.read();
         String[] tags = null;
         if (tagCount > 0) {
            tags = new String[tagCount];

            for (int j = 0; j < tagCount; j++) {
               tags[j] = stream.readUTF();
            }
         }

         // An item already in chatLines with the same key is reused, so it keeps its identity
         // across updates.
         PendingItem item = findEntryById(key);
         Actor actor = getEntry(actorId);
         if (item != null) {
            item.key = key;
            item.loading = loading;
            item.priority = priority;
            item.url = url;
            item.flags = flags;
            if (actor != null) {
               actor.addItem(item);
            }
         }

         // Items for a known actor come from that actor or are attached to it. Otherwise a
         // standalone item is filled in.
         if (actor != null) {
            if (item == null) {
               item = actor.createItem(key, priority, url);
            }

            activeEntries.addElement(item);
            item.loading = loading;
            item.flags = flags;
         } else {
            if (item == null) {
               item = new PendingItem();
            }

            item.key = key;
            item.loading = loading;
            item.priority = priority;
            item.url = url;
            item.flags = flags;
            activeEntries.addElement(item);
         }

         item.tags = tags;
      }

      // keys and urls are paired by index, so urls must be at least as long as keys. The chat list
      // is rebuilt only when keys is non-empty.
      if (keys != null && keys.length != 0) {
         chatLines.removeAllElements();

         for (int i = 0; i < keys.length; i++) {
            PendingItem line = findPendingItem(keys[i], false);
            if (line == null) {
               line = new PendingItem();
               line.key = keys[i];
               line.url = urls[i];
            }

            chatLines.addElement(line);
         }
      }

      refreshState();
   }

   public static PendingItem findEntryById(short entryId) {
      for (int i = 0; i < chatLines.size(); i++) {
         PendingItem item = (PendingItem)chatLines.elementAt(i);
         if (item.key == entryId) {
            return item;
         }
      }

      return null;
   }

   public static void applySnapshot(PacketBuffer buffer, boolean partial) {
      GameTask scene = getActiveScene();
      scene.getExtraState().sessionId = buffer.readShort();
      if (!partial) {
         byte count = buffer.readByte();
         scene.getExtraState().entries = new Vector(count);

         for (int i = 0; i < count; i++) {
            byte[] bytes = buffer.readBytes();
            AttackResult result = new AttackResult();
            result.load(bytes, scene.getExtraState().playerUnits, scene.getExtraState().enemyUnits);
            scene.getExtraState().entries.addElement(result);
         }
      }

      // One record follows for each unit in both lists, so both lists must already hold this
      // snapshot's units before their sizes are taken.
      int total = scene.getExtraState().playerUnits.size() + scene.getExtraState().enemyUnits.size();
      coordX = new int[total];
      coordY = new int[total];
      coordFlags = new int[total];
      coordTypes = new int[total];
      coordLevels = new int[total];
      pendingType = new byte[total];
      coordWidths = new int[total];
      coordHeights = new int[total];
      coordVisible = new boolean[total];
      coordIds = new int[total];

      // The order of these reads is the per-unit wire layout and must match the sender. coordX
      // holds a signed byte that refers to a unit, not a coordinate.
      for (int i = 0; i < total; i++) {
         coordX[i] = buffer.readByte();
         coordWidths[i] = buffer.readInt();
         coordHeights[i] = buffer.readInt();
         coordY[i] = buffer.readInt();
         coordFlags[i] = buffer.readInt();
         coordTypes[i] = buffer.readInt();
         coordLevels[i] = buffer.readInt();
         pendingType[i] = buffer.readByte();
         coordVisible[i] = buffer.readBoolean();
         coordIds[i] = buffer.readInt();
      }

      // The extra value byte is present only in full snapshots.
      if (!partial) {
         GameTask current = getActiveScene();
         if (current != null) {
            current.getExtraState().extraValue = buffer.readByte();
            current.getExtraState().setState(5);
         }
      }

      applyPending(partial);
      // pendingCount is read only when goldCount is 1 and auto battle is off, so these flags must
      // agree with the sender or nothing after it lines up.
      if (!partial && goldCount == 1) {
         scene.getExtraState();
         if (!SkillMenu.autoBattle) {
            pendingCount = buffer.readInt();
         }
      }

      // The player's pending move state is cleared after every snapshot, partial or full.
      player.pendingFrame = null;
      player.pendingTarget = -1;
      player.pendingStep = 0;
      player.pendingFlags = 0;
   }

   public static Combatant findObjectById(Vector vector, int id) {
      for (int i = 0; i < vector.size(); i++) {
         Combatant combatant = (Combatant)vector.elementAt(i);
         if (combatant.unitId == id) {
            return combatant;
         }
      }

      return null;
   }

   public static void applyPending(boolean partial) {
      if (coordX != null) {
         GameTask scene = getActiveScene();

         for (int i = 0; i < coordX.length; i++) {
            Combatant combatant = null;
            // A positive reference r selects the player unit with id r - 1, and a negative one the
            // enemy unit with id -r - 1. For example, 3 is player unit 2 and -1 is enemy unit 0.
            int ref = coordX[i];
            if (ref > 0) {
               combatant = findObjectById(scene.getExtraState().playerUnits, ref - 1);
            } else if (ref < 0) {
               combatant = findObjectById(scene.getExtraState().enemyUnits, -ref - 1);
            }

            combatant.curStats[23] = coordY[i];
            combatant.curStats[24] = coordFlags[i];
            combatant.curStats[13] = coordTypes[i];
            combatant.curStats[14] = coordLevels[i];
            combatant.rageLevel = pendingType[i];
            combatant.flags = coordWidths[i];
            combatant.lastSkill = coordHeights[i];
            if (combatant == player) {
               if (coordIds[i] != 0) {
                  // upper 16 bits hold the item id, lower 16 bits the amount
                  int itemId = coordIds[i] >> 16;
                  short amount = (short)(coordIds[i] & 65535);
                  // For example, 0x00050003 gives item 5 and amount 3, which is applied as uses
                  // -3.
                  Item item = new Item((byte)0);
                  item.id = itemId;
                  item.uses = (short)(-amount);
                  player.applyItem(item, 1, false);
                  currentTurn = hpPoints + maxPhase;
               }

               ready = coordVisible[i];
               if (deviceInfo != null && deviceInfo.getExtraState() != null) {
                  int playerFlags = player.flags;
                  Avatar avatar = player;
                  // When the first flag bit is set, the menu is forced to phase 4 with flags 14.
                  // Otherwise its flags are cleared.
                  if ((playerFlags & Avatar.flagBits[0]) != 0) {
                     deviceInfo.getExtraState().phase = 4;
                     deviceInfo.getExtraState().menuFlags = 14;
                  } else {
                     deviceInfo.getExtraState().menuFlags = 0;
                  }

                  deviceInfo.getExtraState();
                  SkillMenu.decayCooldowns();
               }
            }
         }

         // Clearing coordX makes the pending values apply once. Later calls do nothing until the
         // next snapshot.
         coordX = (int[])null;
      }

   }

   public static void removeEntry(int typeCode) {
      Actor removed = (Actor)entryMap.remove(new Integer(typeCode));
      activeSprites.removeElement(removed);
   }

   /**
    * Merges an actor update into the local entries and skips the player's own entry. copyFrom
    * failures are ignored.
    */
   public static void syncEntry(Actor src) {
      if (src.typeCode != player.entryId) {
         Actor existing = lookupEntry(src.typeCode);
         Actor tracked = null;
         if (autoPath) {
            tracked = findEntry(src.typeCode);
         }

         if (tracked != null) {
            if (existing != null) {
               if (src.placeholder) {
                  try {
                     existing.copyFrom(src, true);
                  } catch (IOException e) {
                  }
               } else {
                  existing.faction = src.faction;
                  existing.tileX = src.tileX;
                  existing.tileY = src.tileY;
                  existing.path = null;
                  existing.iconIndex = src.iconIndex;
                  tracked.iconIndex = src.iconIndex;
                  existing.setFacing(src.facing);
               }
            }

            if (src.placeholder) {
               try {
                  tracked.copyFrom(src, false);
               } catch (IOException e) {
               }
            }

            if (existing == null) {
               addEntry(tracked, true);
            }

            // A faction equal to noneId adds the tile as a path point. Any other faction sets the
            // state directly, or removes the entry when it is untracked.
            if (src.faction == noneId) {
               if (tracked.faction != noneId) {
                  setEntryState(tracked, src.faction, src.tileX, src.tileY, src.iconIndex);
               }

               if (tracked.spare == 2 || !tracked.dirty) {
                  tracked.addPathPoint((short)src.tileX, (short)src.tileY, false);
               }
            } else {
               // Only in command role 1 with spare 2 does this also clear the path and schedule a
               // move to the new tile.
               if (src.faction != -1 && commandRole == 1 && tracked.spare == 2) {
                  tracked.path = null;
                  setActiveState(src.faction, src.tileX, src.tileY, src.iconIndex);
                  ScreenTask.scheduleMove(src.faction, (short)src.tileX, (short)src.tileY, false);
                  instance.readChatForm();
               }

               setEntryState(tracked, src.faction, src.tileX, src.tileY, src.iconIndex);
            }
         } else if (src.faction == noneId) {
            if (existing != null) {
               if (src.placeholder) {
                  try {
                     existing.copyFrom(src, false);
                  } catch (IOException e) {
                  }
               }

               existing.iconIndex = src.iconIndex;
               existing.setFacing(src.facing);
               existing.addPathPoint((short)src.tileX, (short)src.tileY, false);
            } else if (entryMap.size() < 23) {
               addEntry(src, false);
            }
         } else {
            removeEntry(src.typeCode);
         }

      }
   }

   /**
    * Stores a copy keyed by typeCode in both entryMap and activeSprites. removeEntry takes it out
    * of both.
    */
   public static void addEntry(Actor src, boolean copyState) {
      Actor copy = new Actor((byte)1);

      try {
         copy.copyFrom(src, true);
      } catch (IOException e) {
      }

      if (copyState) {
         copy.spare = src.spare;
         copy.dirty = src.dirty;
      }

      entryMap.put(new Integer(src.typeCode), copy);
      activeSprites.addElement(copy);
   }

   /**
    * Sends a type 11 packet headed by the device model and -1, with sub-code 2. Returns the packet
    * size, or -1 if writing fails.
    */
   public static int requestValue(short value) {
      PacketBuffer packet = new PacketBuffer((short)11);

      try {
         packet.writeString(GameTask.getDeviceModel());
         packet.writeShort((short)-1);
         packet.writeShort((short)2);
         packet.writeShort(value);
         packet.finish();
         GameTask.sendPacket(packet);
         return packet.size;
      } catch (IOException e) {
         return -1;
      }
   }

   /**
    * Uses the same header as requestValue, with sub-code 12, a zero short and the name. Failures
    * are silent.
    */
   public static void sendName(String name) {
      PacketBuffer packet = new PacketBuffer((short)11);

      try {
         packet.writeString(GameTask.getDeviceModel());
         packet.writeShort((short)-1);
         packet.writeShort((short)12);
         packet.writeShort((short)0);
         packet.writeString(name);
         packet.finish();
         GameTask.sendPacket(packet);
      } catch (IOException e) {
      }

   }

   public static int sendState() {
      buttonWidth = 0;
      player.speedX = player.posX2;
      player.speedY = player.posY2;
      player.speedZ = noneId;
      PacketBuffer packet = new PacketBuffer((short)12);

      try {
         packet.writeShort(noneId);
         packet.writeInt(player.getX());
         packet.writeInt(player.getY());
         packet.writeBoolean(true);
         // While assets are still loading, the mode byte is 10 instead of the command mode. -1
         // means there is no device task.
         if (AssetLoader.hasWork()) {
            packet.writeByte((byte)10);
         } else {
            packet.writeByte(deviceInfo == null ? (byte)-1 : deviceInfo.getCommandMode());
         }

         packet.finish();
         packet.open = false;
         GameTask.sendPacket(packet);
         return packet.size;
      } catch (IOException e) {
         return -1;
      }
   }

   /**
    * dialogIndex must index into dialogs. The sprite count is written as one byte, so it must stay
    * within 127.
    */
   public static int sendBattle(byte mode, int dialogIndex, Vector sprites) {
      PacketBuffer packet = new PacketBuffer((short)34);

      try {
         packet.writeByte(mode);
         // An inactive player sends -1 in place of stat 23.
         if (player.isInactive()) {
            packet.writeInt(-1);
         } else {
            packet.writeInt(player.getStat(23));
         }

         packet.writeInt(player.getStat(24));
         packet.writeInt(0);
         packet.writeInt(0);
         packet.writeInt(dialogs[dialogIndex].typeCode);
         packet.writeByte((byte)sprites.size());

         for (int i = 0; i < sprites.size(); i++) {
            AvatarSprite sprite = (AvatarSprite)sprites.elementAt(i);
            packet.writeInt(sprite.facing2);
            if (sprite.isInactive()) {
               packet.writeByte((byte)1);
            } else if (sprite.isDisabled()) {
               packet.writeByte((byte)2);
            } else {
               packet.writeByte((byte)2);
            }
         }

         packet.writeInt(player.getStat(1));
         packet.writeInt(player.getStat(2));
         packet.writeInt(player.getStat(3));
         packet.writeInt(player.getStat(4));
         packet.writeInt(player.getStat(5));
         packet.writeInt(player.commandSlot);
         packet.finish();
         packet.open = false;
         GameTask.sendPacket(packet);
         return packet.size;
      } catch (IOException e) {
         return -1;
      }
   }

   // XORs the bytes, read as big-endian pairs, into the seed
   public static short checksum(byte[] data, short seed, int offset, int length) {
      short sum = seed;
      if (data != null) {
         int pos;
         // The loop stops short of the final two bytes, so the tail is handled below as either a
         // full pair or one odd byte. Length is expected to be at least one, because a byte at
         // offset is always read after the loop.
         for (pos = offset; pos < offset + length - 2; pos += 2) {
            sum = (short)(sum ^ (short)((data[pos] & 255) << 8 | data[pos + 1] & 255));
         }

         short last;
         if (pos == offset + length - 2) {
            last = (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
         } else {
            // An odd trailing byte counts as the low half of a pair. For bytes 0x12 0x34 0x56 with
            // seed 0 the result is 0x1234 ^ 0x0056 = 0x1262.
            last = (short)(0 | data[pos] & 255);
         }

         sum = (short)(sum ^ last);
      }

      return sum;
   }

   /**
    * Reads n bytes big-endian: bytes 0x01 0x02 with n = 2 give 258. With n above 8, the leading
    * bytes are shifted out.
    */
   public static long readLong(byte[] data, int off, int n) {
      long value = 0L;

      for (int i = 0; i < n; i++) {
         value = (value << 8) + (long)(data[off + i] & 255);
      }

      return value;
   }

   // records are told apart by their first byte
   public static boolean writeRecord(String recordName, byte[] data, byte key) {
      RecordStore store = null;

      try {
         // The store is created if missing. The first record whose leading byte equals key is
         // replaced; otherwise a new one is added.
         store = RecordStore.openRecordStore(recordName, true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         int recordId = -1;

         while (enumeration.hasNextElement()) {
            int nextId = enumeration.nextRecordId();
            byte[] record = store.getRecord(nextId);
            if (record.length > 0 && record[0] == key) {
               recordId = nextId;
               break;
            }
         }

         enumeration.destroy();
         // Each record is the key byte followed by the data, so n data bytes take n + 1.
         byte[] stored = new byte[data.length + 1];
         System.arraycopy(data, 0, stored, 1, data.length);
         stored[0] = key;
         if (recordId == -1) {
            store.addRecord(stored, 0, stored.length);
         } else {
            store.setRecord(recordId, stored, 0, stored.length);
         }

         return true;
      } catch (Exception e) {
         // Any failure returns false. The store is closed in every case.
         return false;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }
   }

   public static byte[] readRecord(String recordName, byte key) {
      RecordStore store = null;
      byte[] result = null;

      try {
         // The store is opened without creating it, so a missing store returns null just like a
         // missing key.
         store = RecordStore.openRecordStore(recordName, false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

         while (enumeration.hasNextElement()) {
            byte[] record = enumeration.nextRecord();
            if (record.length > 0 && record[0] == key) {
               result = record;
               break;
            }
         }

         enumeration.destroy();
         if (result != null) {
            // The leading key byte is stripped before returning.
            byte[] payload = new byte[result.length - 1];
            System.arraycopy(result, 1, payload, 0, result.length - 1);
            result = payload;
         }

         return result;
      } catch (Exception e) {
         return null;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }
   }

   /**
    * Creates the store if absent, and also returns true when no record matches.
    */
   public static boolean deleteRecord(String recordName, byte key) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(recordName, true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         int recordId = -1;

         while (enumeration.hasNextElement()) {
            int nextId = enumeration.nextRecordId();
            byte[] record = store.getRecord(nextId);
            if (record.length > 0 && record[0] == key) {
               recordId = nextId;
               break;
            }
         }

         enumeration.destroy();
         if (recordId != -1) {
            store.deleteRecord(recordId);
         }

         return true;
      } catch (Exception e) {
         return false;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }
   }

   /**
    * Returns null when no actor is registered under id.
    */
   public static Actor getEntry(int id) {
      Actor actor = (Actor)actorsById.get(new Integer(id));
      if (actor != null) {
         return actor;
      } else {
         return null;
      }
   }

   /**
    * Grows the bounds by 5 on each side, so (20, 30, 16, 16) becomes (15, 25, 26, 26).
    */
   public static int[] expandBounds(Actor actor) {
      int[] bounds = actor.getBounds();
      int margin = 5;
      bounds[0] -= margin;
      bounds[1] -= margin;
      bounds[2] += margin * 2;
      bounds[3] += margin * 2;
      return bounds;
   }

   public static void upgradeEntryWeapon(int id, byte state) {
      Actor actor = getEntry(id);
      if (actor != null) {
         actor.upgradeWeapon(state);
      }

   }

   public static boolean isHovered(int id) {
      return commandTargetId == id;
   }

   /**
    * Bit 1 is set when the widened actor bounds overlap the player's outer bounds, and bit 2 for
    * the inner bounds. Inactive actors and variant 0 give 0.
    */
   public static int getHitFlags(int id) {
      Actor actor = getEntry(id);
      if (actor == null || !actor.active || actor.variant == 0) {
         return 0;
      } else {
         int hitFlags = 0;
         int[] bounds = expandBounds(actor);
         int[] outer = player.getBounds(1);
         int x = bounds[0];
         int y = bounds[1];
         int width = bounds[2];
         int height = bounds[3];
         if (rectsOverlap(x, y, width, height, outer[0], outer[1], outer[2], outer[3])) {
            hitFlags |= 1;
         }

         int[] inner = player.getBounds(0);
         if (rectsOverlap(x, y, width, height, inner[0], inner[1], inner[2], inner[3])) {
            hitFlags |= 2;
         }

         return hitFlags;
      }
   }

   public static void processSelect() {
      if (scratchBuffer != null) {
         // The buffer holds records of four shorts, with the event type first and then a slot.
         // eventCount counts shorts, not records.
         for (int i = 0; i < eventCount; i += 4) {
            switch (scratchBuffer[i]) {
               case 2:
                  // Selection is ignored while the screen queue has work.
                  if (ScreenTask.queue.size() == 0) {
                     short slot = scratchBuffer[i + 1];
                     Actor actor = effectList[slot];
                     switch (getHitFlags(actor.typeCode)) {
                        // Overlapping only the inner bounds opens the dialog. Overlapping both
                        // first sets the command target, and once exitRequested is set, a battle
                        // is requested.
                        case 2:
                           ScreenTask.showEntryDialog(actor, new StringBuffer().append("И").append(actor.name).append("Диалог?").toString());
                           exitRequested = false;
                           break;
                        case 3:
                           if (exitRequested) {
                              if (actor.hasSpecialItem() && !AssetLoader.hasWork()) {
                                 battleController.requestBattle(actor.typeCode);
                              }
                           } else {
                              commandTargetId = actor.typeCode;
                           }
                           break;
                        default:
                     }
                  }
            }
         }

      }
   }

   public static void processClick() {
      if (scratchBuffer != null) {
         for (int i = 0; i < eventCount; i += 4) {
            switch (scratchBuffer[i]) {
               case 4:
                  short slot = scratchBuffer[i + 1];
                  // Only the first blocked slot is handled.
                  if (isBlocked(slot)) {
                     ScreenTask.showRecruit(slot);
                     return;
                  }
            }
         }

      }
   }

   /**
    * Types 3 and 7 map to frame group 2, and all others to 0.
    */
   public static int mapCategory(int type) {
      switch (type) {
         case 3:
            return 2;
         case 4:
            return 0;
         case 5:
            return 0;
         case 6:
         default:
            return 0;
         case 7:
            return 2;
      }
   }

   /**
    * Rows of boardCoords hold tile x and y at 1 and 2 and a type at 4. For type 2 they also hold
    * an item id, battle id and amount at 7, 8 and 9.
    */
   public static int[] computeRect(int index) {
      int[] coords = boardCoords[index];
      int[] rect = new int[4];
      Avatar avatar = player;
      int margin = 5;
      if (coords[4] == 2) {
         int battleId = coords[8];
         int itemId = coords[7];
         int amount = coords[9];
         Item item = new Item((byte)1);
         item.id = itemId;
         item.uses = (short)amount;
         // Type 2 yields an empty rect at (-1, -1) when the battle is unavailable or the player
         // already holds the item.
         if (!battleController.checkAvailable(battleId, true) || player.findMatch(item) != null) {
            return new int[]{-1, -1, 0, 0};
         }
      }

      if (coords[4] == 7) {
         margin *= 3;
      }

      // The frame cycles through three images, advancing every 5 ticks, so animTick 12 gives
      // offset 2.
      short[] frame = damageDigits.getFrameExtras(mapCategory(coords[4]) + (int)(animTick / 5L % 3L));
      rect[0] = coords[1] * tileWidth + frame[0];
      rect[1] = coords[2] * tileHeight + frame[1];
      rect[2] = frame[2];
      rect[3] = frame[3];
      // The rect grows by twice the margin on each side. With margin 5, a frame at x 40 with width
      // 16 becomes x 30 with width 36.
      rect[0] -= margin * 2;
      rect[1] -= margin * 2;
      rect[2] += margin * 4;
      rect[3] += margin * 4;
      return rect;
   }

   /**
    * True only when the rect overlaps the inner bounds without overlapping the outer ones.
    */
   public static boolean isBlocked(int index) {
      int[] rect = computeRect(index);
      int[] outer = player.getBounds(1);
      int x = rect[0];
      int y = rect[1];
      int width = rect[2];
      int height = rect[3];
      if (rectsOverlap(x, y, width, height, outer[0], outer[1], outer[2], outer[3])) {
         return false;
      } else {
         int[] inner = player.getBounds(0);
         if (rectsOverlap(x, y, width, height, inner[0], inner[1], inner[2], inner[3])) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The list is capped at 20 lines. An item already in the list is replaced in place, and a new
    * one is appended only when append is set, yet true is returned either way.
    */
   public static boolean addOption(int key, String url, boolean append) {
      if (chatLines.size() >= 20) {
         return false;
      } else {
         PendingItem item = findPendingItem((short)key, true);
         if (item == null) {
            item = new PendingItem();
            item.key = (short)key;
            item.url = url;
         }

         item.priority = 1;
         int index = chatLines.indexOf(item);
         if (index != -1) {
            chatLines.setElementAt(item, index);
         } else if (append) {
            chatLines.addElement(item);
         }

         return true;
      }
   }
}
