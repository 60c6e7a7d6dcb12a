/*
 * Loads a script of six empty sections, sets a two-entry string table, and checks that builtin 16
 * given 0x80000001 yields a value resolving to "second".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EtfVmTest {

  @Test
  public void aConstantStringMovedIntoASlotStaysThatString() throws Exception {
    EtfVm vm = new EtfVm(null);
    vm.load(UtilTest.script(new byte[6][0]));
    vm.strings = new String[] { "first", "second" };
    assertEquals("second", vm.resolveValue(vm.callBuiltin((short) 16, new int[] { 0x80000001 })));
  }
}
