/*
 * Builds a small table file by hand with two keyed blobs and reads it through a stream that hands
 * over at most two bytes per read call. Each blob must still arrive whole with its key.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class EtfFileTest {

  @Test
  public void blobsAreReadWholeFromAStreamThatGivesAFewBytesAtATime() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0x45544600);
    // Zeroing these 18 bytes makes every count in them zero and both strings empty, so only the
    // entry area below matters.
    out.write(new byte[18]); // versions, size, columns, rows, cell, empty title and description, a short
    out.writeShort(0x4354);
    // Two entries follow in an area of 18 bytes: each is a 4-byte key, a 2-byte length and 3 bytes
    // of data, 4 + 2 + 3 = 9, twice.
    out.writeShort(2);
    out.writeShort(18);
    out.writeInt(7);
    out.writeShort(3);
    out.write(new byte[] { 1, 2, 3 });
    out.writeInt(9);
    out.writeShort(3);
    out.write(new byte[] { 4, 5, 6 });
    EtfFile file = EtfFile.read(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
      // Capping each read at 2 bytes means a reader that relied on one read call to fill a 3-byte
      // blob would get only 2 of its bytes.
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 2));
      }
    });
    assertArrayEquals(new int[] { 7, 9 }, file.keys);
    assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) file.blobs[0]);
    assertArrayEquals(new byte[] { 4, 5, 6 }, (byte[]) file.blobs[1]);
  }
}
