/*
 * Tracks one progress entry, either a named item or a numeric target, and formats it as a status
 * string. start sends a request for the target and parks the item in the shared static pending
 * table under the returned request id. A later reply can then claim it with takeById.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A progress entry. Type 0 is matched by name. Other types are matched by targetId.
 */
public class ProgressItem {
   public byte type;
   public String name;
   public int targetId;
   public boolean complete;
   public int total;
   public int done;
   /**
    * Shared by all instances; maps request ids to items that are waiting for a reply.
    */
   public static Hashtable pending = new Hashtable();

   public ProgressItem(String name) {
      this.type = 0;
      this.name = name;
   }

   public ProgressItem(byte type, int requestId) {
      this.type = type;
      this.targetId = requestId;
   }

   public void start() {
      // Type 1 targets use request kind 5, and every other type uses kind 4.
      byte requestKind = 4;
      if (this.type == 1) {
         requestKind = 5;
      }

      int id = Game.sendMessage((short) 101, new Object[]{new Byte(requestKind), new Integer(this.targetId), new Integer(0), new Byte((byte) 2)}, false, false);
      // An id of -1 means nothing was sent, so the item is not registered and keeps its name.
      if (id != -1) {
         this.name = "Загрузка ...";
         pending.put(new Integer(id), this);
      }

   }

   public String toString() {
      String text = "";
      if (this.type == 2) {
         // For type 2, the done count is refreshed from the player's inventory on every call.
         this.done = Game.player.countItem(this.targetId);
      }

      if (this.type == 0) {
         text = this.name;
         if (this.complete) {
            text = text + "(Дополнено)";
         }
      } else if (this.complete) {
         text = this.name + "(" + this.done + "/" + this.total + " Завершено)";
      } else {
         text = this.name + "(" + this.done + "/" + this.total + ")";
      }

      return text;
   }

   public static ProgressItem takeById(int id) {
      // Removing the entry lets each reply claim its item only once; an unknown id returns null.
      return (ProgressItem)pending.remove(new Integer(id));
   }

   public boolean equals(Object o) {
      if (o instanceof ProgressItem) {
         ProgressItem other = (ProgressItem)o;
         if (this.type == 0) {
            return other.name.equals(this.name);
         }

         return other.targetId == this.targetId;
      }

      return false;
   }
}
