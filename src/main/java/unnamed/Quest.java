package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A quest the server hands over with message 11, subtype 2: a short id, a UTF name and its
 * progress lines, a count byte then for each a type byte and, for type 0, a UTF name, for other
 * types an int id (an item's for type 2, which counts the player's items) and a short total.
 */
public class Quest {
   public short id;
   public String name;
   public Vector progress = new Vector();

   public static Quest read(InputStream in) throws IOException {
      DataInputStream data = new DataInputStream(in);
      Quest quest = new Quest();
      quest.id = data.readShort();
      quest.name = data.readUTF();
      byte count = data.readByte();
      for (int i = 0; i < count; ++i) {
         byte type = data.readByte();
         ProgressItem line;
         if (type == 0) {
            line = new ProgressItem(data.readUTF());
         } else {
            line = new ProgressItem(type, data.readInt());
            line.total = data.readShort();
         }

         quest.progress.addElement(line);
      }

      return quest;
   }
}
