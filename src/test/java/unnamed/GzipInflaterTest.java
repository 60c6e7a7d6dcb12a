/*
 * Checks GzipInflater.decompress on data gzipped by java.util.zip at several levels, on a header
 * with every optional field set, on a hand-built dynamic block whose repeated code lengths run
 * from the literal lengths into the distance lengths, and on input that is not gzip.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GzipInflaterTest {

  private static byte[] gzip(byte[] data, final int level) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    GZIPOutputStream out = new GZIPOutputStream(bytes) {
      {
        // GZIPOutputStream takes no level argument, so the subclass's initializer sets it on the
        // protected Deflater.
        def.setLevel(level);
      }
    };
    out.write(data);
    out.close();
    return bytes.toByteArray();
  }

  @Test
  public void inflatesStoredFixedAndDynamicBlocks() throws IOException {
    StringBuffer text = new StringBuffer();
    Random random = new Random(7);
    // 3000 words drawn from 50 kinds give about 20 KB of repetitive text, enough for many
    // back-references.
    for (int i = 0; i < 3000; i++) {
      text.append("word").append(random.nextInt(50)).append(' ');
    }
    byte[] large = text.toString().getBytes("UTF-8");
    byte[] small = "abcabcabcabc".getBytes("UTF-8");
    // The three calls aim at stored, fixed and dynamic blocks in turn.
    assertArrayEquals(large, GzipInflater.decompress(gzip(large, Deflater.NO_COMPRESSION)));
    assertArrayEquals(small, GzipInflater.decompress(gzip(small, Deflater.BEST_COMPRESSION)));
    assertArrayEquals(large, GzipInflater.decompress(gzip(large, Deflater.BEST_COMPRESSION)));
  }

  @Test
  public void skipsTheOptionalHeaderFields() throws IOException {
    byte[] data = "header fields".getBytes("UTF-8");
    byte[] plain = gzip(data, Deflater.DEFAULT_COMPRESSION);
    ByteArrayOutputStream withFields = new ByteArrayOutputStream();
    withFields.write(plain, 0, 3);
    // The flag byte at offset 3 sets the extra field (0x04), name (0x08), comment (0x10) and
    // header CRC (0x02).
    withFields.write(0x04 | 0x08 | 0x10 | 0x02);
    // Bytes 4-9 are copied unchanged from the plain header.
    withFields.write(plain, 4, 6);
    // The extra field is a little-endian length of 2 and two bytes. Then come the name and
    // comment, each zero-terminated, and a two-byte header CRC of zeros.
    withFields.write(new byte[] { 2, 0, 'x', 'y' });
    withFields.write(new byte[] { 'n', 0, 'c', 0, 0, 0 });
    withFields.write(plain, 10, plain.length - 10);
    assertArrayEquals(data, GzipInflater.decompress(withFields.toByteArray()));
  }

  @Test
  public void codeLengthRepeatsRunFromTheLiteralIntoTheDistanceLengths() throws IOException {
    byte[] data = "aaaa".getBytes("UTF-8");
    byte[] plain = gzip(data, Deflater.NO_COMPRESSION);
    ByteArrayOutputStream crossing = new ByteArrayOutputStream();
    // Only the 10-byte header is kept from the real stream, and the block below replaces its body.
    crossing.write(plain, 0, 10);
    // One dynamic block of 259 literal and 4 distance lengths: 'a', 256, 257 and 258 and the four
    // distances have length 2, sent as 2 for 256 then 16 repeating it 6 times (257 to distance 3);
    // then 'a' and 257 at distance 1, which is "aaaa", and 256.
    crossing.write(new byte[] { 0x15, (byte) 0x83, (byte) 0x85, 0, 0, 0, 0, (byte) 0x80, 0x58, (byte) 0xf3,
        (byte) 0x97, (byte) 0xe8, 0x09, 0x01 });
    // The original 8-byte trailer still matches, because the block decodes to the same "aaaa".
    crossing.write(plain, plain.length - 8, 8);
    assertArrayEquals(data, GzipInflater.decompress(crossing.toByteArray()));
  }

  @Test
  public void refusesWhatIsNotGzip() {
    try {
      // The first bytes are not the gzip magic, so the stream is refused before any field is read.
      GzipInflater.decompress(new byte[] { 'E', 'G', 'L', 0, 0, 0, 0, 0, 0, 0, 0, 0 });
      fail();
    } catch (IOException e) {
      assertEquals("Invalid GZIP format", e.getMessage());
    }
  }
}
