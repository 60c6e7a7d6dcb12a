/*
 * Parses a binary ETF container from a stream into a populated EtfFile, and throws IOException
 * whenever the structure does not match. read checks a fixed leading int, then reads a fixed
 * header of shorts, an int and two strings. It then walks tagged sections: an optional string
 * table, followed by a required table of int keys, each paired with a byte blob. Each table
 * declares an entry count and a byte budget, and parsing succeeds only when both are used up
 * exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EtfFile {
   public byte state = 0;
   public short majorVersion;
   public short minorVersion;
   public int fileSize;
   public short columns;
   public short rows;
   public short cellSize;
   public String title;
   public String description = "";
   public String[] strings;
   public int[] keys;
   public Object[] blobs;

   public static EtfFile read(InputStream in) throws IOException {
      return read(new DataInputStream(in));
   }

   public static EtfFile read(DataInputStream in) throws IOException {
      EtfFile file = new EtfFile();
      if (in.readInt() != 1163150848) {
         throw new IOException("Invalid ETF file!");
      }

      file.majorVersion = in.readShort();
      file.minorVersion = in.readShort();
      file.fileSize = in.readInt();
      file.columns = in.readShort();
      file.rows = in.readShort();
      file.cellSize = in.readShort();
      file.title = TextUtil.readString(in);
      file.description = TextUtil.readString(in);
      // A header short that is read and discarded.
      in.readShort();
      // Section tag; if it is not the string-table tag, it is checked again below as the
      // keyed-section tag.
      short section = in.readShort();
      // optional string table section
      if (section == 21332) {
         short count = in.readShort();
         if (count <= 0) {
            throw new IOException("Invalid ETF file!");
         }

         file.strings = new String[count];
         // Byte budget for the string entries; the loop below runs until it reaches zero or goes
         // below it.
         short remaining = in.readShort();
         short index = 0;
         while (remaining > 0) {
            if (index >= file.strings.length) {
               throw new IOException("Invalid ETF file!");
            }

            String str = TextUtil.readString(in);
            // length prefix takes one byte below 128 characters, two otherwise
            if (str.length() < 128) {
               remaining -= 1 + 2 * str.length();
            } else {
               remaining -= 2 + 2 * str.length();
            }
            file.strings[index++] = str;
         }

         // Overshooting the budget, or reading fewer strings than the declared count, rejects the
         // file.
         if (remaining != 0 || index != file.strings.length) {
            throw new IOException("Invalid ETF file!");
         }

         section = in.readShort();
      } else {
         // Without a string table, strings is an empty array rather than null.
         file.strings = new String[0];
      }

      // keyed data blocks section
      if (section == 17236) {
         short count = in.readShort();
         if (count <= 0) {
            throw new IOException("Invalid ETF file!");
         }

         file.keys = new int[count];
         file.blobs = new Object[count];
         short remaining = in.readShort();
         short index = 0;
         while (remaining > 0) {
            if (index >= file.keys.length) {
               throw new IOException("Invalid ETF file!");
            }

            file.keys[index] = in.readInt();
            short afterKey = (short)(remaining - 4);
            short length = in.readShort();
            if (length < 0) {
               throw new IOException("Invalid ETF file!");
            }

            // Each entry consumes 4 key bytes, 2 length bytes and the data, so a 10-byte blob
            // costs 16.
            remaining = (short)(afterKey - (2 + length));
            byte[] data = new byte[length];
            in.readFully(data);
            file.blobs[index++] = data;
         }

         // As with strings, the budget must land on exactly zero with every slot filled.
         if (remaining == 0 && index == file.keys.length) {
            return file;
         }

         throw new IOException("Invalid ETF file!");
      }

      throw new IOException("Invalid ETF file!");
   }
}
