/*
 * Sends queued network requests one at a time on a single worker thread. The first setListener
 * call creates that thread, and it runs while the MIDlet's started flag is set. enqueue adds
 * PacketBuffers to pending. About every 50 ms the worker hands the oldest one to the listener,
 * stamps its submitTime and moves it to active. Active entries leave through removeFromActive, or
 * through expireOld once older than 60 seconds; expiry runs only on rounds that submit nothing.
 */
package unnamed;

import java.util.Vector;

import pip.WuLin2MIDLet;

public class RequestQueue implements Runnable {
  public static RequestQueue instance;
  private static Vector pending = new Vector(); // of PacketBuffer
  private static Listener listener = null;
  private static Vector active = new Vector(); // of PacketBuffer

  /**
   * The listener can be replaced at any time, but only one worker thread is ever created.
   */
  public static void setListener(Listener newListener) {
    listener = newListener;
    if (instance == null) {
      instance = new RequestQueue();
    }
  }

  public static void enqueue(PacketBuffer buffer) {
    if (GameTask.connection == null) {
      return;
    }
    // Duplicates are detected with equals across both lists, so an identical buffer is never
    // queued twice.
    if (active.contains(buffer) || pending.contains(buffer)) {
      return;
    }
    pending.addElement(buffer);
  }

  public static void removeFromActive(PacketBuffer buffer) {
    for (int i = 0; i < active.size(); i++) {
      // Matches by the requestId field, not identity, and removes only the first match.
      if (((PacketBuffer) active.elementAt(i)).requestId == buffer.requestId) {
        active.removeElementAt(i);
        return;
      }
    }
  }

  private PacketBuffer dequeue() {
    if (pending.size() == 0) {
      return null;
    }
    PacketBuffer packet = (PacketBuffer) pending.firstElement();
    pending.removeElement(packet);
    return packet;
  }

  private RequestQueue() {
    new Thread(this).start();
  }

  /**
   * The millisecond clock is truncated to int. Differences between two values still come out right
   * through wraparound for spans under about 24 days.
   */
  public static int now() {
    return (int) System.currentTimeMillis();
  }

  private void addActive(PacketBuffer buffer) {
    active.addElement(buffer);
  }

  private void expireOld() {
    Vector expired = new Vector();
    int now = now();
    for (int i = 0; i < active.size(); i++) {
      PacketBuffer buffer = (PacketBuffer) active.elementAt(i);
      if (now - buffer.submitTime > 60000) {
        expired.addElement(buffer);
      }
    }
    for (int i = 0; i < expired.size(); i++) {
      PacketBuffer buffer = (PacketBuffer) expired.elementAt(i);
      active.removeElement(buffer);
    }
  }

  /**
   * Places first in bits 32–47, second in bits 16–31 and third in bits 0–15. Example for
   * non-negative values: (1, 2, 3) gives 0x100020003.
   */
  public static long packKey(short first, short second, short third) {
    return ((long) first << (16 + 16)) | ((long) second << 16) | (long) third;
  }

  public void run() {
    while (WuLin2MIDLet.instance.started) {
      try {
        if (listener != null) {
          PacketBuffer buffer = dequeue();
          if (buffer != null) {
            listener.submit(buffer);
            buffer.submitTime = now();
            addActive(buffer);
          } else {
            expireOld();
          }
        } else {
          expireOld();
        }
      } catch (Throwable t) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        continue;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
      }
    }
  }
}
