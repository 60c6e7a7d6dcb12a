/*
 * Draws and drives a tabbed list of chat messages. paint draws a header, a strip of five category
 * tabs and the current tab's messages with the selection highlighted, then any open popup.
 * handleInput maps keys to moving the selection, switching tabs and opening actions. buildActions
 * makes a popup of actions for the selected message and tab, and a confirmed choice goes to
 * executeAction. The list code shares selectedIndex, scrollOffset and selectedItem: input moves
 * the index, paint clamps it, scrolls and sets selectedItem, and the action methods read
 * selectedItem and title.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ChatMenu {
   public int selectedIndex;
   public ChatMessage selectedItem = null;
   public String title = "Меню";
   private GameTask screen;
   public static final String[] tabNames = new String[]{
      "Полностью",
      "Частные",
      "Команда",
      "Помощь",
      "Департамент"
   };
   /**
    * Matches tabNames by position, so tabCodes[tabIndex] is the category code of the tab on
    * screen. Code 0 ("Полностью") is handled specially by clearUnread and buildActions.
    */
   public static final int[] tabCodes = new int[]{0, -8, -5, -3, -7};
   public int scrollOffset;
   /**
    * Static, so every instance shares it and it is kept between menus. The instance methods still
    * write it through this.
    */
   public static int tabIndex = 0;
   private Animation popupMenu;
   /**
    * Set by buildActions and copied into Game.chatSelection when "Ответ в мир" is chosen.
    */
   public int replyChoice = 0;

   /**
    * Code 0 clears the unread flags for -1 and -2 instead of its own code. Every other code clears
    * only its own flag.
    */
   private static void clearUnread(int code) {
      switch (code) {
         case 0:
            ChatMessage.setUnread(-1, false);
            ChatMessage.setUnread(-2, false);
            break;
         default:
            ChatMessage.setUnread(code, false);
      }
   }

   public ChatMenu(GameTask screen) {
      this.screen = screen;
   }

   public void paint(Graphics graphics) {
      TextUtil.drawLabeledTab(graphics, 0, 0, Game.screenWidth, 11, false, "");
      graphics.setColor(0);
      graphics.drawString(
         "Показать новости",
         (Game.screenWidth - GameTask.smallFont.stringWidth("Показать новости")) / 2,
         (Game.uiSprite.getFrameHeight(0x2) - GameTask.fontHeight) / 2,
         20
      );
      graphics.setColor(6371111);
      graphics.fillRect(
         0,
         Game.uiSprite.getFrameHeight(0x2),
         Game.screenWidth,
         Game.screenHeight - Game.uiSprite.getFrameHeight(0x2)
      );
      // The caller's clip is saved here and put back at the end of paint, so the full-screen clips
      // set below don't leak out.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      int paddingLeft = 0x5;
      int tabY = GameTask.titleHeight - 3;
      // Each tab takes tabWidth plus a 2-pixel gap. For example, with a screen width of 176, (174
      // / 5) - 2 = 32.
      int tabWidth = (Game.screenWidth - 0x2) / tabNames.length - 0x2;
      int stripX = 0x1;
      // When the selected tab's right edge plus a 7-pixel margin would pass the screen edge, the
      // negative remainder shifts the whole strip left so that tab stays visible.
      int overflowWidth = Game.screenWidth - (tabIndex + 0x1) * tabWidth - 0x7;
      if (overflowWidth < 0) {
         stripX += overflowWidth;
      }

      // Runs on every frame, so the tab being viewed never keeps an unread mark.
      clearUnread(tabCodes[tabIndex]);
      int tabTextHeight = Game.uiSprite.getFrameHeight(0x48);

      for (int tab = 0; tab < tabNames.length; tab++) {
         // The unread count is looked up by tab position. The selected tab never blinks.
         if (tab != tabIndex && ChatMessage.getUnread(tab) > 0) {
            // Tabs with unread messages blink
            if (Game.animTick / 0x5L % 0x2L == 0L) {
               TextUtil.drawFramedBox(graphics, tab * (tabWidth + 0x2) + stripX, tabY, tabWidth, false, 0xffffff);
            } else {
               TextUtil.drawTabBackground(graphics, tab * (tabWidth + 0x2) + stripX, tabY, tabWidth, tab == tabIndex);
            }
         } else {
            TextUtil.drawTabBackground(graphics, tab * (tabWidth + 0x2) + stripX, tabY, tabWidth, tab == tabIndex);
         }

         graphics.setColor(0);
         if (tab == tabIndex) {
            Game.drawText(
               graphics,
               tabNames[tab],
               tab * (tabWidth + 0x2) + stripX + tabWidth / 0x2 - GameTask.cjkCharWidth / 0x2,
               tabY + (tabTextHeight - GameTask.fontHeight) / 0x2,
               20,
               16640638
            );
         } else {
            graphics.drawString(
               tabNames[tab],
               tab * (tabWidth + 0x2) + stripX + tabWidth / 0x2 - GameTask.cjkCharWidth / 0x2,
               tabY + (tabTextHeight - GameTask.fontHeight) / 0x2,
               20
            );
         }
      }

      int y = tabY + Game.uiSprite.getFrameHeight(0x2) + 0x5;
      int contentTop = y;
      Vector messages = null;
      boolean hasMore = false;
      // The list is fetched again on every paint, so a new message shows on the next frame without
      // any extra call.
      messages = ChatMessage.listFor(ChatMessage.categoryOf(tabCodes[tabIndex]), true);
      int messageCount = messages.size();
      // Clamps a selection that input moved past the end or that a shrinking list left behind. An
      // empty list leaves selectedIndex unchanged.
      if (this.selectedIndex >= messageCount && messageCount > 0) {
         this.selectedIndex = messageCount - 0x1;
      }

      // Limits the drawing of messages to the band between the tabs and the bottom bar (frame
      // 0x24).
      graphics.setClip(
         0, contentTop, Game.screenWidth, Game.screenHeight - Game.uiSprite.getFrameHeight(0x24) - y
      );
      int contentBottom = Game.screenHeight - Game.uiSprite.getFrameHeight(0x24);

      for (int index = this.scrollOffset; index < messageCount; index++) {
         ChatMessage message = (ChatMessage)messages.elementAt(index);
         String displayText = message.toString();
         // Text is wrapped to the screen width minus 20 pixels: 10 for the left and right padding
         // and 10 more margin.
         String[] lines = TextUtil.wrapText(displayText, Game.screenWidth - paddingLeft * 0x2 - 0xa, GameTask.smallFont);
         // selectedItem is set only here, while painting, so the action methods see the message
         // highlighted on the last frame.
         if (this.selectedIndex == index) {
            this.selectedItem = message;
            graphics.setColor(10827299);
            graphics.fillRect(paddingLeft, y, Game.screenWidth - paddingLeft * 0x2, GameTask.lineStep * lines.length);
         }

         graphics.setColor(message.getColors()[1]);
         int linesDrawn = 0;
         int blockTop = y;

         // Stops as soon as y reaches contentBottom, so a long message can be drawn only partly.
         for (int line = 0; y < contentBottom && line < lines.length; line++) {
            graphics.drawString(
               lines[line], 0x9, y + (GameTask.lineStep - GameTask.fontHeight) / 0x2, 20
            );
            y += GameTask.lineStep;
            linesDrawn++;
         }

         // Message did not fit: show the "more" arrow and scroll if the selection is below
         if (y > contentBottom) {
            hasMore = true;
            if (this.selectedIndex >= index) {
               this.scrollOffset++;
            }
            break;
         }
      }

      graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      int arrowWidth = Game.uiSprite.getFrameWidth(65);
      int arrowHeight = Game.uiSprite.getFrameHeight(65);
      // Frame 65 is drawn above the list when earlier messages are scrolled off. Frame 64 is drawn
      // near the bottom when a message was cut off.
      if (this.scrollOffset != 0) {
         int arrowX = paddingLeft + Game.screenWidth / 0x2 - arrowWidth / 0x2;
         int arrowY = contentTop - arrowHeight - 0x1;
         Game.uiSprite.draw(graphics, 65, arrowX, arrowY, 20);
      }

      if (hasMore) {
         int arrowX = paddingLeft + Game.screenWidth / 0x2 - arrowWidth / 0x2;
         int arrowY = Game.screenHeight - arrowHeight - 0x6;
         Game.uiSprite.draw(graphics, 64, arrowX, arrowY, 20);
      }

      TextUtil.drawScrollArrows(graphics, true, true);
      if (this.popupMenu != null) {
         this.popupMenu.paint(graphics);
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * The popup is updated first and, once done, cleared before any confirmed choice runs. The list
    * key checks below still run in the same call, and the else-if chain allows at most one of
    * them.
    */
   public void handleInput() {
      if (this.popupMenu != null) {
         this.popupMenu.handleInput();
         if (this.popupMenu.isDone()) {
            String selection = null;
            if (this.popupMenu.confirmed) {
               selection = (String)this.popupMenu.items[this.popupMenu.getSelected()];
            }

            this.popupMenu = null;
            if (selection != null) {
               this.executeAction(selection);
            }
         }
      }

      // This has no upper bound; paint pulls an index that is past the end back to the last
      // message.
      if (Game.checkKey(0x1, true)) {
         this.selectedIndex++;
      } else if (Game.checkKey(0x2, true)) {
         this.previousTab();
      } else if (Game.checkKey(0x3, true)) {
         this.nextTab();
      } else if (Game.checkKey(0, true)) {
         this.moveSelectionUp();
      } else if (Game.checkKey(0x4, true) || Game.checkKey(0x9, true)) {
         this.buildActions();
      } else if (Game.checkKey(0xa, true)) {
         this.goToMainMenu();
      } else if (Game.checkKey(0xb, true)) {
         this.openMessageScreen();
      } else if (Game.checkKey(0x16, true)) {
         this.closeMenu();
      }
   }

   /**
    * Wraps to the last tab, then resets the selection, scroll and selectedItem so the new list
    * starts at its top.
    */
   public boolean previousTab() {
      this.tabIndex--;
      this.selectedIndex = 0;
      if (this.tabIndex < 0) {
         this.tabIndex = tabNames.length - 0x1;
      }
      this.scrollOffset = 0;
      this.selectedItem = null;

      return true;
   }

   /**
    * Game.chatOpen prevents the chat screen from opening again while it is already open, and
    * previousTask records where to return.
    */
   public boolean openMessageScreen() {
      if (!Game.chatOpen) {
         Game.previousTask = this.screen;
         this.screen.openChat(false);
         Game.chatOpen = true;
      }

      return true;
   }

   public boolean nextTab() {
      this.tabIndex++;
      this.selectedIndex = 0;
      if (this.tabIndex >= tabNames.length) {
         this.tabIndex = 0;
      }
      this.scrollOffset = 0;
      this.selectedItem = null;

      return true;
   }

   /**
    * goToMainMenu and closeMenu perform the same three steps: reset chat state, set mode 0 and
    * clear the scene.
    */
   public boolean goToMainMenu() {
      Game.resetChatState();
      ChatMessage.setMode(0);
      Game.setScene(null);
      return true;
   }

   public boolean closeMenu() {
      Game.resetChatState();
      ChatMessage.setMode(0);
      Game.setScene(null);
      return true;
   }

   /**
    * Pulls scrollOffset back to the selection so that moving up past the top of the visible list
    * scrolls it.
    */
   public boolean moveSelectionUp() {
      if (this.selectedIndex > 0) {
         this.selectedIndex--;
      }

      if (this.selectedIndex < this.scrollOffset && this.selectedIndex >= 0) {
         this.scrollOffset = this.selectedIndex;
      }

      return true;
   }

   /**
    * Each branch matches one of the labels added in buildActions, so a label must be changed in
    * both places. title holds the other party's name set by buildActions.
    */
   public void executeAction(String action) {
      if (action.equals("Написать")) {
         Game.previousTask = this.screen;
         this.screen.buildChatForm(true, this.title);
         Game.chatOpen = true;
      } else if (action.equals("Ответ в мир")) {
         Game.previousTask = this.screen;
         Game.chatSelection = this.replyChoice;
         this.screen.openChat(false);
         Game.chatOpen = true;
      } else if (action.equals("Добавить в друзья")) {
         // Request 87 uses a first byte of 1 here and 2 for "Ответ в приват", with the other
         // party's name as the second field.
         Game.sendMessage((short)87, new Object[]{new Byte((byte)1), this.title, new Byte((byte)0x1)}, false, false);
         ChatMessage.postNotice("Отправлено!");
      } else if (action.equals("Ответ в приват")) {
         Game.sendMessage((short)87, new Object[]{new Byte((byte)0x2), this.title, new Byte((byte)0x1)}, false, false);
         ChatMessage.postNotice("Запрос был выпущен щит игроков");
      } else if (action.equals("Инфо")) {
         // Only offered when selectedItem was non-null in buildActions. Own messages or messages
         // with a negative sender map to targetId, the same way buildActions does.
         int senderId = this.selectedItem.sender;
         if (senderId == Game.player.charId || senderId < 0) {
            senderId = this.selectedItem.targetId;
         }

         Registry.put("ui_parameter", String.valueOf(senderId));
         AssetLoader.enqueue("ui_viewequip", true);
      } else if (action.equals("Приглашенный в команду")) {
         int senderId = this.selectedItem.sender;
         if (senderId == Game.player.charId || senderId < 0) {
            senderId = this.selectedItem.targetId;
         }

         // Request 40 carries the player's own id, 0, an empty string and the other party's id.
         Game.sendMessage(
            (short)40, new Object[]{new Integer(Game.player.charId), new Integer(0), "", new Integer(senderId)}, false, false
         );
         ChatMessage.postNotice("Доставлено!");
      }
   }

   /**
    * title is cleared first and then taken from the author, or from the target for the player's
    * own messages. It falls back to "Меню" when neither applies.
    */
   public void buildActions() {
      Vector<String> actions = new Vector<String>();
      this.title = null;

      if (this.selectedItem != null) {
         int senderId = this.selectedItem.sender;
         this.title = this.selectedItem.author;
         // Own messages refer to the other party
         if (senderId == Game.player.charId || senderId < 0) {
            senderId = this.selectedItem.targetId;
            this.title = this.selectedItem.target;
         }

         // The per-person actions are offered only for a positive id that is not the player's own.
         // A zero or negative id still allows the tab-based reply below.
         if (senderId != Game.player.charId && senderId > 0) {
            actions.addElement("Написать");
            if (Game.friends.get(new Integer(senderId)) == null) {
               actions.addElement("Добавить в друзья");
            }

            if (Game.blacklist.get(new Integer(senderId)) == null) {
               actions.addElement("Ответ в приват");
            }

            actions.addElement("Инфо");
            if (Game.allowWorldReply && Game.allowTeamInvite) {
               actions.addElement("Приглашенный в команду");
            }
         }
      }

      // Decides whether "Ответ в мир" is offered and which mode it passes to Game.chatSelection.
      // The team tab uses 2, the help tab uses 1 when the player has a guild, and "Полностью" uses
      // the message's reply choice. Other tabs leave replyChoice as it was.
      switch (tabCodes[tabIndex]) {
         case -5:
            if (Game.allowWorldReply) {
               actions.addElement("Ответ в мир");
               this.replyChoice = 2;
            }
            break;
         case -3:
            // An empty tag means the player has no guild, so no help reply is offered.
            if (!Game.player.tag.equals("")) {
               actions.addElement("Ответ в мир");
               this.replyChoice = 1;
            }
            break;
         case 0:
            actions.addElement("Ответ в мир");
            if (this.selectedItem != null) {
               this.replyChoice = this.selectedItem.getReplyChoice();
            } else {
               this.replyChoice = 0;
            }
            break;
         default:
            break;
      }

      if (this.title == null) {
         this.title = "Меню";
      }

      String[] options = new String[actions.size()];
      actions.copyInto(options);
      // No popup is built when the list is empty. For example, on "Частные" with nothing selected,
      // no actions are added and the key does nothing.
      if (options.length > 0) {
         this.popupMenu = new Animation(
            this.title, options, null, -1, -1, 0, (byte)1, (byte)1, 1, true, 0
         );
         Game.invalidate();
      }
   }
}
