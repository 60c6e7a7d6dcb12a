package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A quest the server hands over with message 11, subtype 2: a short id and a UTF name.
 */
public class Quest {
   public short id;
   public String name;

   public static Quest read(InputStream in) throws IOException {
      DataInputStream data = new DataInputStream(in);
      Quest quest = new Quest();
      quest.id = data.readShort();
      quest.name = data.readUTF();
      return quest;
   }
}
