/*
 * Holds chat history and formats messages for display. A negative type code maps to category
 * -type-1 through categoryOf, while a non-negative code is kept as targetId and gets category 7.
 * post sends category 8 (type -9) only to the notices queue, which nextNotice reads. Any other
 * message joins the pending queue, which sendPending drains one at a time into sent after wrapping
 * it, and is also filed newest-first in one of five lists chosen by listIndex. Each list has an
 * unread counter: a post sets it to 16, decayUnread lowers it toward 1, and listFor, resetUnread
 * or setMode(1) zero it.
 */
package unnamed;

import java.util.Vector;

public class ChatMessage {
  /**
   * Indexed by category; getReplyChoice returns 0 for categories 5 and above, which fall outside
   * these five entries.
   */
  public static final byte[] replyChoices = { 3, 0, 1, 2, 3 };
  /**
   * One pair per category 0 to 9, returned by getColors; typeLabels below is indexed the same way.
   */
  public static final int[][] colors = {
      { 4013645, 16777215 },
      { 5187601, 13999484 },
      { 214784, 65298 },
      { 8669952, 16187136 },
      { 8654592, 16749568 },
      { 0, 0 },
      { 4849696, 16713984 },
      { 5570637, 16711794 },
      { 13440021, 16710036 },
      { 8669952, 16187136 }
  };
  private static int mode = 0;
  public static ChatMessage current;
  public static final String[] typeLabels = {
      "[\u041c\u0438\u0440]", "[\u041b\u043e\u043a\u0430\u0446\u0438\u044f]",
      "[\u041f\u043e\u043c\u043e\u0449\u044c]", "[\u041c\u0438\u0441\u0441\u0438\u044f] ",
      "[\u041a\u043e\u043c\u0430\u043d\u0434\u044b] ", "[]", "[\u0414\u0435\u043f\u0430\u0440\u0442\u0430\u043c\u0435\u043d\u0442] ",
      "[\u041f\u0440\u0438\u0432\u0430\u0442]", "", "[\u0417\u043d\u0430\u043a\u043e\u043c\u0441\u0442\u0432\u0430] "
  };
  public static Vector[] lists = {
      new Vector(), new Vector(), new Vector(), new Vector(), new Vector()
  };
  public static int[] unread = new int[lists.length];
  public static Vector sent = new Vector();
  /**
   * Holds posted messages awaiting sendPending, capped at 30 by dropping the oldest.
   */
  public static Vector pending = new Vector();
  public static Vector notices = new Vector();
  public int sender;
  public int targetId;
  public String author;
  public String target;
  public int category;
  public String text;
  public String[] lines;
  public byte rendered;
  public int priority = 0;

  public static void postNotice(String text) {
    post(new ChatMessage(-9, text));
    return;
  }

  /**
   * The category list gets the message at index 0 and loses its last, oldest entry once it passes
   * 30, so lists read newest first.
   */
  public static void post(ChatMessage message) {
    if (message.category == categoryOf(-9)) {
      notices.addElement(message);
      return;
    }
    pending.addElement(message);
    if (pending.size() > 30) {
      pending.removeElementAt(0);
    }
    Vector list = listFor(message.category, false);
    list.insertElementAt(message, 0);
    if (list.size() > 30) {
      list.removeElementAt(list.size() - 1);
    }
    setUnread(message.category, true);
    return;
  }

  public static void clearAll() {
    int idx = lists.length;
    while (idx-- > 0) {
      lists[idx].setSize(0);
    }
    pending.setSize(0);
    notices.setSize(0);
    return;
  }

  public static void resetUnread() {
    int idx = unread.length;
    while (idx-- > 0) {
      unread[idx] = 0;
    }
    return;
  }

  public static void decayUnread() {
    int idx = unread.length;
    while (idx-- > 0) {
      if (unread[idx] > 1) {
        unread[idx] = unread[idx] - 1;
      }
    }
    return;
  }

  /**
   * A negative type is first converted with categoryOf, and a non-negative one is taken as a
   * category; e.g. setUnread(-7, true) gives category 6, list 4, and sets unread[4] to 16.
   */
  public static void setUnread(int type, boolean enabled) {
    int category = type;
    if (type < 0) {
      category = categoryOf(type);
    }
    unread[listIndex(category)] = enabled ? 16 : 0;
    return;
  }

  public static int getUnread(int index) {
    if (index < 0 || index >= unread.length) {
      return 0;
    }
    return unread[index];
  }

  /**
   * Categories 2, 4, 6 and 7 each have their own list; every other category shares list 0.
   */
  public static int listIndex(int category) {
    switch (category) {
      case 2:
        return 3;
      case 4:
        return 2;
      case 6:
        return 4;
      case 7:
        return 1;
      default:
        return 0;
    }
  }

  public static Vector listFor(int category, boolean clearUnread) {
    int index = listIndex(category);
    if (clearUnread) {
      unread[index] = 0;
    }
    return lists[index];
  }

  public static int getMode() {
    return mode;
  }

  public static void setMode(int value) {
    mode = value;
    if (mode == 1) {
      resetUnread();
    }
    return;
  }

  // maps a negative type code to its category index
  public static int categoryOf(int type) {
    return type * -1 - 1;
  }

  public static boolean sendPending(int width) {
    if (pending.size() > 0) {
      ChatMessage message = (ChatMessage) pending.elementAt(0);
      pending.removeElementAt(0);
      message.wrapLines(width);
      sent.addElement(message);
      return true;
    }
    return false;
  }

  public static ChatMessage nextNotice() {
    if (notices.size() == 0) {
      return null;
    }
    ChatMessage message = (ChatMessage) notices.elementAt(0);
    notices.removeElementAt(0);
    return message;
  }

  /**
   * For example type -1 gives category 0, type -7 gives 6, and type 5 gives targetId 5 with
   * category 7.
   */
  public ChatMessage(int type, String text) {
    this.rendered = 0;
    if (type >= 0) {
      this.targetId = type;
      this.category = categoryOf(-8);
    } else {
      this.category = categoryOf(type);
    }
    this.text = text;
  }

  public int getReplyChoice() {
    if (this.category >= replyChoices.length) {
      return 0;
    }
    return replyChoices[this.category];
  }

  public void setSource(int sender, String author) {
    this.sender = sender;
    this.author = author;
    return;
  }

  public void setTarget(String target) {
    this.target = target;
    return;
  }

  public String getText() {
    return this.text;
  }

  public void wrapLines(int width) {
    this.lines = TextUtil.wrapText(toString(), width, GameTask.smallFont);
    return;
  }

  public int[] getColors() {
    return colors[this.category];
  }

  public String toString() {
    // Output is the prefix, a colon, then the text; a nonzero rendered value yields an empty
    // string instead.
    if (this.rendered == 0) {
      String prefix = typeLabels[this.category];
      // A negative sender moves the message to category 6 after its label was already chosen, so
      // the label keeps the original category while later getColors and getReplyChoice calls see
      // 6. author must be non-null on this path and on the received private-message path.
      if (this.sender < 0) {
        this.category = categoryOf(-7);
        if (!this.author.equals("\u0421\u0438\u0441\u0442\u0435\u043c\u0430")) {
          prefix = new StringBuffer().append(prefix).append(this.author).toString();
        }
      } else if (this.category == categoryOf(-8)) {
        // Private messages the local player sent show the target name; received ones show the
        // author, plus a suffix unless the author equals the fixed name also checked for negative
        // senders.
        if (this.sender == Game.player.charId) {
          prefix = new StringBuffer().append(prefix).append("\u041f\u0438\u0441\u044c\u043c\u043e \u0434\u043b\u044f ").append(this.target).append(" . \u0422\u0435\u043a\u0441\u0442").toString();
        } else {
          prefix = new StringBuffer().append(prefix).append(this.author).toString();
          if (!this.author.equals("\u0421\u0438\u0441\u0442\u0435\u043c\u0430")) {
            prefix = new StringBuffer().append(prefix).append("\u043d\u0430\u043f\u0438\u0441\u0430\u043b \u0432\u0430\u043c").toString();
          }
        }
      } else {
        prefix = new StringBuffer().append(prefix).append(this.author).append(this.target == null ? "" : this.target).toString();
      }
      return new StringBuffer().append(prefix).append(":").append(this.text).toString();
    }
    return "";
  }
}
