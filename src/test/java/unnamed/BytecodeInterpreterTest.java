package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BytecodeInterpreterTest {

  @Test
  public void dupCopiesTheTopAndDropsTheCopyOnAFullStack() {
    // no registers and a stack of 2: push 5, dup, add, return
    assertEquals(10, BytecodeInterpreter.execute(null, null, new byte[] { 0, 2, 1, 5, 13, 18, 17 }, null));
    // a stack of 1 has no room for the copy, so 5 is left
    assertEquals(5, BytecodeInterpreter.execute(null, null, new byte[] { 0, 1, 1, 5, 13, 17 }, null));
  }
}
