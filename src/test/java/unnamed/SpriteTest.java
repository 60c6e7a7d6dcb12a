/*
 * Loads a one-frame sprite of format 2 from metadata alone, with a null image, and checks that
 * getColor then gives 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class SpriteTest {

  @Test
  public void framesOfFormatTwoHaveNoColour() throws IOException {
    // one 16x16 frame at 0,0 with flag 0 and no overlay
    byte[] meta = { 2, 1, 0, 0, 16, 16, 0, 0 };
    // The null first argument works here because only the metadata is read.
    Sprite sprite = Sprite.load(null, new DataInputStream(new ByteArrayInputStream(meta)));
    assertEquals(0, sprite.getColor(0));
  }
}
