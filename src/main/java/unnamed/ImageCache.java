/*
 * Caches images keyed by page and image id in 20 most-recently-used slots, with slot 0 the newest.
 * Only the first 3 slots keep decoded images and only the first 10 keep raw bytes; every slot
 * keeps the id of a record in the "image_cache" RecordStore. The keys and record ids persist in a
 * separate 160-byte index record, loaded lazily by the first getImage or saveImage call. Callers
 * queue saves with queueSave; a background thread started in the static initializer drains the
 * queue into the synchronized saveImage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class ImageCache extends Thread {
  private static boolean loaded = false;
  private static int[] cacheKeys = new int[20]; // high bits = page, low bits = id
  /**
   * Indexed by the same slot numbers as cacheKeys. Only slots 0–2 have an image and only slots 0–9
   * have bytes.
   */
  private static PipImage[] cachedImages = new PipImage[3];
  private static byte[][] cachedBytes = new byte[10][];
  private static int[] cacheRecordIds = new int[20];
  private static Vector pendingSaves = new Vector();
  /**
   * Cleared after one slow write; from then on nothing more is written to the record store.
   */
  private static boolean fastStore;

  static {
    // Creating the class starts the single thread that performs the queued saves.
    new ImageCache().start();
    fastStore = true;
  }

  private static void loadIndex() {
    if (loaded) {
      return;
    }
    byte[] index = Game.readRecord("image_cache_index", (byte) 0);
    // 160 bytes is 20 entries of a 4-byte key plus a 4-byte record id. An index of any other
    // length is ignored, and every slot stays empty.
    if (index != null && index.length == 160) {
      int offset = 0;
      for (int i = 0; i < 20; i++) {
        cacheKeys[i] = TextUtil.readIntAt(index, offset);
        offset += 4;
        cacheRecordIds[i] = TextUtil.readIntAt(index, offset);
        offset += 4;
      }
    }
    // Bytes are preloaded for every key that is set; an empty key, such as a failed write leaves
    // before later entries, is skipped.
    for (int i = 0; i < 10; i++) {
      if (cacheKeys[i] != 0) {
        cachedBytes[i] = readRecord(cacheRecordIds[i]);
      } else {
        continue;
      }
    }
    // Slots whose bytes fail to decode keep a null image.
    for (int i = 0; i < 3; i++) {
      if (cacheKeys[i] != 0) {
        try {
          cachedImages[i] = new PipImage(new ByteArrayInputStream(cachedBytes[i]));
        } catch (Exception ex) {
        }
      } else {
        continue;
      }
    }
    loaded = true;
  }

  public static synchronized PipImage getImage(int page, int imageId) {
    loadIndex();
    // Example: page 2, image 5 gives (2 << 16) | 5 = 131077. Key 0 marks an empty slot, so page 0,
    // image 0 can never be cached.
    int key = (page << 16) | imageId;
    if (key == 0) {
      return null;
    }
    for (int i = 0; i < 20; i++) {
      if (cacheKeys[i] == key) {
        byte[] bytes;
        if (i < 10) {
          bytes = cachedBytes[i];
        } else {
          // Slots 10 and up keep no bytes in memory, so they are read back from the record store;
          // such a slot without a positive record id cannot be served.
          if (cacheRecordIds[i] > 0) {
            bytes = readRecord(cacheRecordIds[i]);
          } else {
            return null;
          }
        }
        PipImage image;
        if (i < 3) {
          image = cachedImages[i];
        } else {
          try {
            // Slots 3 and up keep no decoded image, so it is decoded again. A null or corrupt byte
            // array yields null.
            image = new PipImage(new ByteArrayInputStream(bytes));
          } catch (Exception ex) {
            image = null;
          }
        }
        // A hit moves to the front: slots 0 to i-1 shift down by one, and the image and byte
        // arrays shift only within their own sizes. Example: a hit at slot 4 moves slots 0–3 to
        // 1–4 and drops the image that was in slot 2.
        if (i > 0) {
          int recordId = cacheRecordIds[i];
          for (int j = i - 1; j >= 0; j--) {
            cacheKeys[j + 1] = cacheKeys[j];
            if (j < 2) {
              cachedImages[j + 1] = cachedImages[j];
            }
            if (j < 9) {
              cachedBytes[j + 1] = cachedBytes[j];
            }
            cacheRecordIds[j + 1] = cacheRecordIds[j];
          }
          cacheKeys[0] = key;
          cachedImages[0] = image;
          cachedBytes[0] = bytes;
          cacheRecordIds[0] = recordId;
        }
        return image;
      }
    }
    return null;
  }

  /**
   * Only appends to the queue; the write happens later on the cache thread, so a following
   * getImage may still miss.
   */
  public static void queueSave(int page, int imageId, byte[] bytes, PipImage image) {
    Object[] save = new Object[4];
    save[0] = new Integer(page);
    save[1] = new Integer(imageId);
    save[2] = bytes;
    save[3] = image;
    pendingSaves.addElement(save);
  }

  private static synchronized void saveImage(int page, int imageId, byte[] bytes, PipImage image) {
    loadIndex();
    int key = (page << 16) | imageId;
    if (key == 0) {
      return;
    }
    // A key that is already cached is not saved again.
    for (int i = 0; i < 20; i++) {
      if (cacheKeys[i] == key) {
        return;
      }
    }
    int recordId = -1;
    long start = System.currentTimeMillis();
    if (fastStore) {
      // When slot 19 is occupied, its entry is about to be evicted, so its record is overwritten
      // instead of adding a new one. A failed write yields -1.
      if (cacheKeys[19] != 0) {
        recordId = writeRecord(cacheRecordIds[19], bytes);
      } else {
        recordId = writeRecord(-1, bytes);
      }
    }
    long elapsed = System.currentTimeMillis() - start;
    // A write taking over 1.5 seconds disables further writes. Later images then live only in
    // memory slots with record id -1.
    if (elapsed > 1500) {
      fastStore = false;
    }
    // Every entry shifts down one slot and slot 19 falls off, making room at slot 0.
    for (int i = 18; i >= 0; i--) {
      cacheKeys[i + 1] = cacheKeys[i];
      if (i < 2) {
        cachedImages[i + 1] = cachedImages[i];
      }
      if (i < 9) {
        cachedBytes[i + 1] = cachedBytes[i];
      }
      cacheRecordIds[i + 1] = cacheRecordIds[i];
    }
    cacheKeys[0] = key;
    cachedImages[0] = image;
    cachedBytes[0] = bytes;
    cacheRecordIds[0] = recordId;
    // The index is rewritten only after a successful write. Slots without a positive record id are
    // stored as zero pairs, so they count as empty after a reload.
    if (recordId != -1) {
      byte[] index = new byte[160];
      int offset = 0;
      for (int i = 0; i < 20; i++) {
        if (cacheRecordIds[i] > 0) {
          TextUtil.writeInt(index, offset, cacheKeys[i]);
          offset += 4;
          TextUtil.writeInt(index, offset, cacheRecordIds[i]);
          offset += 4;
        } else {
          TextUtil.writeInt(index, offset, 0);
          offset += 4;
          TextUtil.writeInt(index, offset, 0);
          offset += 4;
        }
      }
      Game.writeRecord("image_cache_index", index, (byte) 0);
    }
  }

  /**
   * recordId -1 adds a new record; any other id overwrites that record. The store is opened and
   * closed on every call.
   */
  private static int writeRecord(int recordId, byte[] bytes) {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("image_cache", true);
      if (recordId == -1) {
        recordId = recordStore.addRecord(bytes, 0, bytes.length);
      } else {
        recordStore.setRecord(recordId, bytes, 0, bytes.length);
      }
      return recordId;
    } catch (Exception ex) {
      return -1;
    } finally {
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (Exception ex1) {
        }
      }
    }
  }

  private static byte[] readRecord(int recordId) {
    RecordStore recordStore = null;
    try {
      // The store is not created here, so reading before anything was written returns null.
      recordStore = RecordStore.openRecordStore("image_cache", false);
      return recordStore.getRecord(recordId);
    } catch (Exception ex) {
      return null;
    } finally {
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (Exception ex1) {
        }
      }
    }
  }

  /**
   * Drains every queued save, then sleeps 100 ms. An exception abandons the current drain, and the
   * loop tries again after the sleep.
   */
  public void run() {
    while (true) {
      try {
        Object[] save;
        for (; ; ) {
          save = null;
          synchronized (pendingSaves) {
            if (pendingSaves.size() > 0) {
              save = (Object[]) pendingSaves.elementAt(0);
              pendingSaves.removeElementAt(0);
            }
          }
          if (save != null) {
            saveImage((Integer) save[0], (Integer) save[1], (byte[]) save[2], (PipImage) save[3]);
          } else {
            break;
          }
        }
      } catch (Exception ex) {
      }
      try {
        Thread.sleep(100);
      } catch (Exception ex) {
      }
    }
  }
}
