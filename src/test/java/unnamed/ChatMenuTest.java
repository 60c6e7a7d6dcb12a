/*
 * Steps through the chat list's tabs, forwards past the last one and then backwards past the
 * first, and checks that each change clears the selection and scroll left on the old tab and ends
 * on tab 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The chat list's tabs. */
public class ChatMenuTest {

  @Test
  public void changingTabsEvenRoundTheEndDropsTheSelectionOfTheTabLeft() {
    ChatMenu menu = new ChatMenu(null);
    int tabs = ChatMenu.tabNames.length;
    // Each pass starts from a fresh selection and a scroll of 3, so every one of the 2 × tabs
    // steps is checked on its own.
    for (int k = 0; k < 2 * tabs; k++) {
      menu.selectedItem = new ChatMessage(-1, "a line of the tab left");
      menu.scrollOffset = 3;
      if (k < tabs) {
        menu.nextTab();
      } else {
        menu.previousTab();
      }
      assertNull("selection after " + k, menu.selectedItem);
      assertEquals("scrolled after " + k, 0, menu.scrollOffset);
    }
    assertEquals(0, ChatMenu.tabIndex);
  }
}
