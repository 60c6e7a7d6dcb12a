/*
 * Round-trips a PacketBuffer through its three read paths: fields written and finished, then read
 * back from a framed copy and from an LZW-compressed copy whose header must be rebuilt. The third
 * test drives LzwDecoder on its own. The helper codes packs integers into the 12-bit stream the
 * decoder reads, so literal codes below 256 reproduce the original bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PacketBufferTest {

  /**
   * Command 9 and nine writes, which assertFields expects as fieldCount; finish comes after the
   * last write and before any test reads data.
   */
  private static PacketBuffer written() throws Exception {
    PacketBuffer out = new PacketBuffer((short) 9);
    out.writeBoolean(true);
    out.writeByte((byte) -3);
    out.writeInt(0x12345678);
    out.writeShort((short) -2);
    out.writeString("имя");
    out.writeBytes(new byte[] { 1, 2, 3 });
    out.writeInts(new int[] { -1, 70000 });
    out.writeShorts(new short[] { 5, -6 });
    // The null element comes back as an empty string, as assertFields checks.
    out.writeStrings(new String[] { "a", null });
    out.finish();
    return out;
  }

  private static void assertFields(PacketBuffer in) {
    assertEquals(9, in.command);
    assertEquals(9, in.fieldCount);
    assertEquals(true, in.readBoolean());
    assertEquals(-3, in.readByte());
    assertEquals(0x12345678, in.readInt());
    assertEquals(-2, in.readShort());
    assertEquals("имя", in.readString());
    assertArrayEquals(new byte[] { 1, 2, 3 }, in.readBytes());
    assertArrayEquals(new int[] { -1, 70000 }, in.readInts());
    assertArrayEquals(new short[] { 5, -6 }, in.readShorts());
    assertArrayEquals(new String[] { "a", "" }, in.readStrings());
  }

  @Test
  public void fieldsWrittenByOneSideReadBackOnTheOther() throws Exception {
    PacketBuffer out = written();
    // Bytes 2 to 5 of the header hold the packet's whole length.
    assertEquals(out.data.length, PacketBuffer.readNumber(out.data, 2, 4));
    // Placing data 4 bytes into a larger array checks that the constructor honours its offset
    // argument.
    byte[] frame = new byte[out.data.length + 4];
    System.arraycopy(out.data, 0, frame, 4, out.data.length);
    assertFields(new PacketBuffer(frame, 4, out.data.length));
  }

  /** 12-bit codes, most significant bit first, ended by 4095. */
  private static byte[] codes(int[] codes) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    long bits = 0;
    int count = 0;
    for (int i = 0; i <= codes.length; i++) {
      // After the last code the end marker 4095 is appended. Older bits shifted off the long no
      // longer matter, since only the count bits still waiting are written. For example, five
      // codes make 60 bits: seven whole bytes, with 4 bits padded into an eighth.
      bits = (bits << 12) | (i < codes.length ? codes[i] : 4095);
      count += 12;
      while (count >= 8) {
        bytes.write((int) (bits >> (count - 8)));
        count -= 8;
      }
    }
    if (count > 0) {
      bytes.write((int) (bits << (8 - count)));
    }
    bytes.write(0);
    bytes.write(0);
    return bytes.toByteArray();
  }

  @Test
  public void compressedPacketIsInflatedWithItsHeaderRebuilt() throws Exception {
    PacketBuffer out = written();
    // Every byte after the 6-byte header becomes one literal code, so inflating yields the body
    // unchanged.
    int[] literal = new int[out.data.length - 6];
    for (int i = 0; i < literal.length; i++) {
      literal[i] = out.data[6 + i] & 255;
    }
    byte[] body = codes(literal);
    byte[] packet = new byte[6 + body.length];
    packet[1] = 9;
    System.arraycopy(body, 0, packet, 6, body.length);
    // The high byte 1 in the length argument marks the packet compressed. Its header holds only
    // command 9 and a zero length, which the next assertions show is rebuilt to the inflated size.
    PacketBuffer in = new PacketBuffer(packet, 0, 0x01000000 | packet.length);
    assertEquals(out.data.length, in.data.length);
    assertEquals(out.data.length, PacketBuffer.readNumber(in.data, 2, 4));
    assertFields(in);
  }

  @Test
  public void lzwCodesReferToEarlierStringsIncludingTheOneBeingBuilt() throws Exception {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // 256 = "ab"; 258 is not in the table yet, so it is "ab" plus its own first byte
    new LzwDecoder(new java.io.ByteArrayInputStream(codes(new int[] { 'a', 'b', 256, 258 })), text)
        .decode();
    assertEquals("abababa", text.toString("ISO-8859-1"));
  }
}
