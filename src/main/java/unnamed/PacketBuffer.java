/*
 * Builds and parses binary game packets made of a 7-byte header and a run of tagged fields. An
 * outgoing packet is created with its command and filled by write calls. Each call emits a
 * one-byte type tag and the value in big-endian order, then bumps fieldCount. finish then turns
 * the stream into data and patches the header. An incoming packet is built from received bytes,
 * LZW-decoded first when flagged, and read back field by field from readPos 7. The read calls do
 * not check tags, so they must follow the writer's order exactly. openConnection opens the HTTP
 * connection, optionally through a gateway.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class PacketBuffer {
  /**
   * Only equals looks at this; two packets with the same key compare equal whatever their
   * contents.
   */
  public long key = 0L;
  public short command = -1;
  public byte fieldCount = 0;
  public int requestId;
  public int submitTime;
  /**
   * Seven zero bytes written first so that fields start at offset 7; finish overwrites them.
   */
  public byte[] header = { 0, 0, 0, 0, 0, 0, 0 };
  public ByteArrayOutputStream buffer = null;
  public DataOutputStream out = null;
  public boolean consumed;
  public boolean open = true;
  public boolean closed = false;
  public byte[] data;
  /**
   * Read cursor into data; 7 skips the header.
   */
  public int readPos = 7;

  public static HttpConnection openConnection(String url, boolean useProxy)
      throws IOException {
    String host = null;
    String target = null;
    String proxy = null;
    if (useProxy) {
      proxy = "10.0.0.172:80";
    }
    target = url;
    host = null;
    // route through the gateway and pass the original host in a header
    if (proxy != null) {
      // 47 is '/'; starting at index 7 skips the slashes of a seven-character scheme prefix, so
      // the result marks where the path begins.
      int pathStart = url.indexOf(47, 7);
      if (pathStart >= 0) {
        target = new StringBuffer().append(url.substring(0, 7)).append(proxy)
            .append(url.substring(pathStart)).toString();
        host = url.substring(7, pathStart);
      }
    }
    HttpConnection conn = (HttpConnection) Connector.open(target);
    if (host != null) {
      conn.setRequestProperty("X-Online-Host", host);
    }
    return conn;
  }

  public PacketBuffer() {
    try {
      // Starts the stream with the 7-byte placeholder header; an IOException here is ignored.
      this.buffer = new ByteArrayOutputStream(10);
      this.out = new DataOutputStream(this.buffer);
      this.out.write(this.header);
    } catch (IOException ioe) {
    }
    return;
  }

  public PacketBuffer(short command) {
    this();
    this.command = command;
    return;
  }

  /**
   * The low 24 bits of length give the byte count copied from src, e.g. 0x01000020 copies 32 bytes
   * and takes the compressed path.
   */
  public PacketBuffer(byte[] src, int offset, int length) throws IOException {
    // the top byte of length flags a compressed packet
    boolean compressed = false;
    if (length >>> 24 != 0) {
      compressed = true;
    }
    int packetSize = length & 0x00ffffff;
    this.data = new byte[packetSize];
    System.arraycopy(src, offset, this.data, 0, packetSize);
    this.command = (short) readNumber(this.data, 0, 2);
    if (compressed) {
      ByteArrayInputStream in = new ByteArrayInputStream(this.data);
      ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(outBuffer);
      try {
        // Bytes 0 to 5 (command and length) are not compressed, so decoding starts at byte 6. The
        // output gets a fresh 6-byte prefix, which puts the first decoded byte at offset 6, where
        // the field count is read.
        in.skip(6L);
        out.writeShort(this.command);
        out.writeInt(0);
        new LzwDecoder(in, outBuffer).decode();
        this.data = outBuffer.toByteArray();
      } catch (IOException ex) {
        throw ex;
      } finally {
        try {
          out.close();
        } catch (IOException ioe) {
        }
        try {
          in.close();
        } catch (IOException ioe) {
        }
      }
      this.data[0] = (byte) (this.command >> 8);
      this.data[1] = (byte) this.command;
      // The length field is set to the decoded size, header included, matching what finish would
      // write.
      writeNumber(this.data.length, this.data, 2, 4);
    }
    this.fieldCount = this.data[6];
    return;
  }

  /**
   * Each writer emits its tag and then the value high byte first; fieldCount is a byte, so past
   * 127 fields it goes negative and wraps.
   */
  public void writeBoolean(boolean value) throws IOException {
    this.out.writeByte(1);
    this.out.writeByte(value ? 1 : 0);
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeByte(byte value) throws IOException {
    this.out.writeByte(2);
    this.out.writeByte(value);
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeChar(char value) throws IOException {
    this.out.writeByte(3);
    this.out.writeByte((byte) (value >> 8));
    this.out.writeByte((byte) value);
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeInt(int value) throws IOException {
    this.out.writeByte(4);
    this.out.writeByte((byte) (value >> 24));
    this.out.writeByte((byte) (value >> 16));
    this.out.writeByte((byte) (value >> 8));
    this.out.writeByte((byte) value);
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeShort(short value) throws IOException {
    // Shorts use tag 6 and longs tag 5, so tags do not follow value size.
    this.out.writeByte(6);
    this.out.writeByte((byte) (value >> 8));
    this.out.writeByte((byte) value);
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeLong(long value) throws IOException {
    this.out.writeByte(5);
    this.out.writeByte((byte) (value >> 56));
    this.out.writeByte((byte) (value >> 48));
    this.out.writeByte((byte) (value >> 40));
    this.out.writeByte((byte) (value >> 32));
    this.out.writeByte((byte) (value >> 24));
    this.out.writeByte((byte) (value >> 16));
    this.out.writeByte((byte) (value >> 8));
    this.out.writeByte((byte) value);
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  /**
   * null is sent as the empty string; writeUTF adds its own 2-byte length before the modified
   * UTF-8 bytes, which readTagged relies on.
   */
  public void writeString(String value) throws IOException {
    this.out.writeByte(7);
    if (value == null) {
      value = "";
    }
    this.out.writeUTF(value);
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  /**
   * Array writers put the tag, a 2-byte element count and then the elements; a null array is
   * written as count 0 and reads back as an empty array. Only the low 16 bits of the length are
   * written, so 65536 elements would be sent as a count of 0.
   */
  public void writeBooleans(boolean[] values) throws IOException {
    this.out.writeByte(17);
    if (values == null) {
      this.out.writeByte(0);
      this.out.writeByte(0);
    } else {
      this.out.writeByte((byte) (values.length >> 8));
      this.out.writeByte((byte) values.length);
      for (int idx = 0; idx < values.length; idx = idx + 1) {
        this.out.writeByte(values[idx] ? 1 : 0);
      }
    }
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeBytes(byte[] values) throws IOException {
    this.out.writeByte(18);
    if (values == null) {
      this.out.writeByte(0);
      this.out.writeByte(0);
    } else {
      this.out.writeByte((byte) (values.length >> 8));
      this.out.writeByte((byte) values.length);
      for (int idx = 0; idx < values.length; idx = idx + 1) {
        this.out.writeByte(values[idx]);
      }
    }
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeChars(char[] values) throws IOException {
    this.out.writeByte(19);
    if (values == null) {
      this.out.writeByte(0);
      this.out.writeByte(0);
    } else {
      this.out.writeByte((byte) (values.length >> 8));
      this.out.writeByte((byte) values.length);
      for (int idx = 0; idx < values.length; idx = idx + 1) {
        this.out.writeByte((byte) (values[idx] >> 8));
        this.out.writeByte((byte) values[idx]);
      }
    }
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeInts(int[] values) throws IOException {
    this.out.writeByte(20);
    if (values == null) {
      this.out.writeByte(0);
      this.out.writeByte(0);
    } else {
      this.out.writeByte((byte) (values.length >> 8));
      this.out.writeByte((byte) values.length);
      for (int idx = 0; idx < values.length; idx = idx + 1) {
        this.out.writeByte((byte) (values[idx] >> 24));
        this.out.writeByte((byte) (values[idx] >> 16));
        this.out.writeByte((byte) (values[idx] >> 8));
        this.out.writeByte((byte) values[idx]);
      }
    }
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeLongs(long[] values) throws IOException {
    this.out.writeByte(21);
    if (values == null) {
      this.out.writeByte(0);
      this.out.writeByte(0);
    } else {
      this.out.writeByte((byte) (values.length >> 8));
      this.out.writeByte((byte) values.length);
      for (int idx = 0; idx < values.length; idx = idx + 1) {
        this.out.writeByte((byte) (values[idx] >> 56));
        this.out.writeByte((byte) (values[idx] >> 48));
        this.out.writeByte((byte) (values[idx] >> 40));
        this.out.writeByte((byte) (values[idx] >> 32));
        this.out.writeByte((byte) (values[idx] >> 24));
        this.out.writeByte((byte) (values[idx] >> 16));
        this.out.writeByte((byte) (values[idx] >> 8));
        this.out.writeByte((byte) values[idx]);
      }
    }
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  public void writeShorts(short[] values) throws IOException {
    this.out.writeByte(22);
    if (values == null) {
      this.out.writeByte(0);
      this.out.writeByte(0);
    } else {
      this.out.writeByte((byte) (values.length >> 8));
      this.out.writeByte((byte) values.length);
      for (int idx = 0; idx < values.length; idx = idx + 1) {
        this.out.writeByte((byte) (values[idx] >> 8));
        this.out.writeByte((byte) values[idx]);
      }
    }
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  /**
   * null elements are sent as empty strings; the array tag 23 is 16 above the string tag 7, which
   * readStrings uses.
   */
  public void writeStrings(String[] values) throws IOException {
    this.out.writeByte(23);
    if (values == null) {
      this.out.writeByte(0);
      this.out.writeByte(0);
    } else {
      this.out.writeByte((byte) (values.length >> 8));
      this.out.writeByte((byte) values.length);
      for (int idx = 0; idx < values.length; idx = idx + 1) {
        String value = values[idx];
        if (value == null) {
          value = "";
        }
        this.out.writeUTF(value);
      }
    }
    this.fieldCount = (byte) (this.fieldCount + 1);
    return;
  }

  /**
   * Must follow the last write: it nulls out, so later writes throw NullPointerException, and the
   * closed flag makes repeat calls return at once.
   */
  public void finish() {
    if (this.closed) {
      return;
    }
    this.closed = true;
    try {
      this.out.flush();
    } catch (Exception ex) {
    }
    this.data = this.buffer.toByteArray();
    try {
      this.out.close();
    } catch (IOException ioe) {
    }
    this.buffer = null;
    this.out = null;
    // header: command (2 bytes), total length (4 bytes), field count (1 byte)
    this.data[0] = (byte) (this.command >> 8);
    this.data[1] = (byte) this.command;
    this.data[6] = this.fieldCount;
    // Total length includes the header; e.g. one writeInt gives 7 + 5 = 12, stored as bytes 0, 0,
    // 0, 12 at offsets 2 to 5.
    writeNumber(this.data.length, this.data, 2, 4);
    return;
  }

  /**
   * Moves the cursor back to the first field so the packet can be read again from the start.
   */
  public void rewind() {
    this.readPos = 7;
    return;
  }

  /**
   * Skips the tag byte and reads the value byte after it, so readPos ends just past the field.
   */
  public boolean readBoolean() {
    this.readPos = this.readPos + 2;
    return (this.data[this.readPos - 1] & 1) == 1;
  }

  public byte readByte() {
    this.readPos = this.readPos + 2;
    return this.data[this.readPos - 1];
  }

  /**
   * Advances over the tag plus four value bytes, then decodes the four bytes before the new
   * position.
   */
  public int readInt() {
    this.readPos = this.readPos + 5;
    return (int) readNumber(this.data, this.readPos - 4, 4);
  }

  public short readShort() {
    this.readPos = this.readPos + 3;
    return (short) readNumber(this.data, this.readPos - 2, 2);
  }

  public String readString() {
    byte type = this.data[this.readPos];
    this.readPos = this.readPos + 1;
    return readTagged(type);
  }

  /**
   * The 2-byte prefix plus 2 gives the field span from readPos; for "ab" in modified UTF-8 the
   * prefix is 2, length is 4, and readUTF reads exactly those four bytes. Any exception returns
   * the empty string, though readPos may already have moved.
   */
  public String readTagged(byte type) {
    try {
      int length = (int) readNumber(this.data, this.readPos, 2) + 2;
      int start = this.readPos;
      this.readPos = this.readPos + length;
      if (type == 7) {
        return new DataInputStream(new ByteArrayInputStream(this.data, start,
            length)).readUTF();
      }
      // otherwise little-endian UTF-16 characters
      this.readPos = this.readPos + 2;
      int count = (length - 4) / 2;
      if (count == 0) {
        return "";
      }
      char[] chars = new char[count];
      for (int idx = 0, pos = start + 4; idx < count; idx = idx + 1, pos = pos + 2) {
        chars[idx] = (char) ((this.data[pos] & 255) + ((this.data[pos + 1] & 255) << 8));
      }
      return new String(chars);
    } catch (Exception ex) {
    }
    return "";
  }

  /**
   * Array readers skip the tag, read the 2-byte count, then consume count elements, leaving
   * readPos after the last one.
   */
  public boolean[] readBooleans() {
    this.readPos = this.readPos + 1;
    int count = (int) readNumber(this.data, this.readPos, 2);
    this.readPos = this.readPos + 2;
    boolean[] values = new boolean[count];
    for (int idx = 0; idx < count; idx = idx + 1) {
      values[idx] = (this.data[this.readPos++] & 1) == 1;
    }
    return values;
  }

  public byte[] readBytes() {
    this.readPos = this.readPos + 1;
    int count = (int) readNumber(this.data, this.readPos, 2);
    this.readPos = this.readPos + 2;
    byte[] values = new byte[count];
    System.arraycopy(this.data, this.readPos, values, 0, count);
    this.readPos = this.readPos + count;
    return values;
  }

  public int[] readInts() {
    this.readPos = this.readPos + 1;
    int count = (int) readNumber(this.data, this.readPos, 2);
    this.readPos = this.readPos + 2;
    int[] values = new int[count];
    for (int idx = 0; idx < count; idx = idx + 1, this.readPos = this.readPos + 4) {
      values[idx] = ((this.data[this.readPos] & 255) << 24)
          + ((this.data[this.readPos + 1] & 255) << 16)
          + ((this.data[this.readPos + 2] & 255) << 8)
          + (this.data[this.readPos + 3] & 255);
    }
    return values;
  }

  public short[] readShorts() {
    this.readPos = this.readPos + 1;
    int count = (int) readNumber(this.data, this.readPos, 2);
    this.readPos = this.readPos + 2;
    short[] values = new short[count];
    for (int idx = 0; idx < count; idx = idx + 1, this.readPos = this.readPos + 2) {
      values[idx] = (short) (((this.data[this.readPos] & 255) << 8) + (this.data[this.readPos + 1] & 255));
    }
    return values;
  }

  public String[] readStrings() {
    // Subtracting 16 turns the array tag into its element tag, e.g. 23 into 7, so readTagged reads
    // each element as a UTF string.
    byte type = (byte) (this.data[this.readPos] - 16);
    this.readPos = this.readPos + 1;
    int count = (int) readNumber(this.data, this.readPos, 2);
    this.readPos = this.readPos + 2;
    String[] values = new String[count];
    for (int idx = 0; idx < count; idx = idx + 1) {
      values[idx] = readTagged(type);
    }
    return values;
  }

  /**
   * Reads width bytes as an unsigned big-endian number; e.g. bytes 0x01, 0x02 with width 2 give
   * 258.
   */
  public static long readNumber(byte[] buffer, int offset, int width) {
    long value = 0L;
    for (int idx = 0; idx < width; idx = idx + 1) {
      value = (value << 8) | (buffer[offset + idx] & 255);
    }
    return value;
  }

  /**
   * Writes the low width bytes of value in big-endian order, filling from the last byte backward;
   * higher bytes are dropped, e.g. 258 with width 1 stores 2.
   */
  public static void writeNumber(int value, byte[] buffer, int offset, int width) {
    for (int idx = width - 1; idx >= 0; idx = idx - 1) {
      buffer[offset + idx] = (byte) (value & 255);
      value >>= 8;
    }
    return;
  }

  public boolean equals(Object other) {
    if (other != null && other instanceof PacketBuffer) {
      return ((PacketBuffer) other).key == this.key;
    }
    return false;
  }
}
