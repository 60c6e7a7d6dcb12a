/*
 * Runs one modal menu or choice prompt: the constructor sets up behavior from kind, handleInput is
 * polled to move the selection or finish, and paint draws the current state. Kinds 1, 2 and 6 are
 * lists drawn by Game.drawMenu, kinds 3 and 4 are two-option dialogs, and kind 5 hands both input
 * and drawing to a ScreenTask dialog. finish records the outcome and notifies an optional EtfVm
 * listener, so callers can either poll isDone and getSelected or rely on the listener. The
 * constructor also resets the global Game counters menuTopRow and revealHeight.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Animation {
    private Font font;
    public String text;
    public Object[] items;
    public int[] colors;
    public int x;
    public int y;
    public byte style;
    public byte reveal;
    public int kind;
    public boolean numbered;
    public int numberOffset;
    /**
     * Index into items of the highlighted entry; number keys set it directly, and for kind 5 the
     * dialog's key choice does.
     */
    public int selected;
    /**
     * Set only by finish and never cleared, so one instance handles a single choice.
     */
    private boolean done;
    public boolean confirmed;
    /**
     * Created only for kind 5; handleInput and paint use it only when kind is 5, and other kinds
     * leave it null.
     */
    private ScreenTask scroller;
    private EtfVm listener;

    public Animation(String text, Object[] items, int[] colors, int x, int y, int selected, byte style, byte reveal, int kind, boolean numbered, int numberOffset) {
        this.font = GameTask.smallFont;
        this.text = text;
        this.items = items;
        this.colors = colors;
        this.x = x;
        this.y = y;
        this.style = style;
        this.reveal = reveal;
        this.kind = kind;
        this.numbered = numbered;
        this.numberOffset = numberOffset;
        this.selected = selected;
        // Resets global counters. menuTopRow also shifts the number-key mapping in handleInput.
        Game.menuTopRow = 0;
        Game.revealHeight = 0;
        // Kind 5 joins the prompt and each item into one newline-separated text, e.g. text "Go?"
        // with items A and B gives "Go?\nA\nB", and passes the item count along.
        if (kind == 5) {
            String dialogText = text;

            for(int index = 0; index < items.length; ++index) {
                dialogText = dialogText + "\n";
                dialogText = dialogText + items[index];
            }

            this.scroller = ScreenTask.createDialog(dialogText, items.length);
        } else if (kind == 6) {
            // Kind 6 is drawn like a list but ignores the caller's numbering settings.
            this.numbered = false;
            this.numberOffset = 0;
        }

    }

    public int getSelected() {
        return this.selected;
    }

    public void handleInput() {
        int keyCode;
        if (this.kind == 5) {
            // -1 means no choice yet; any other value becomes the selection and confirms at once.
            keyCode = this.scroller.pollKeyChoice();
            if (keyCode != -1) {
                this.selected = keyCode;
                this.finish(true);
            }

        } else {
            if (Game.hasKeyPressed()) {
                // Keys 2 and 3 jump four entries and stop at the ends; keys 0 and 1 step one entry
                // and wrap. With 6 items, key 0 at index 0 goes to 5, and key 3 at index 4 goes to
                // 5.
                if (Game.consumeKey(2, true)) {
                    this.selected -= 4;
                    if (this.selected < 0) {
                        this.selected = 0;
                    }
                } else if (Game.consumeKey(0, true)) {
                    --this.selected;
                    if (this.selected < 0) {
                        this.selected = this.items.length - 1;
                    }
                } else if (Game.consumeKey(3, true)) {
                    this.selected += 4;
                    if (this.selected >= this.items.length) {
                        this.selected = this.items.length - 1;
                    }
                } else if (Game.consumeKey(1, true)) {
                    ++this.selected;
                    if (this.selected >= this.items.length) {
                        this.selected = 0;
                    }
                } else if (!Game.consumeKey(4, true) && !Game.consumeKey(9, true)) {
                    if (Game.consumeKey(10, true) && (this.kind == 1 || this.kind == 2 || this.kind == 6)) {
                        this.finish(false);
                    }
                } else if (this.kind == 1 || this.kind == 2 || this.kind == 3 || this.kind == 6) {
                    this.finish(true);
                }

                // Number keys are still scanned after a move or a confirm in the same pass. Kind 4
                // instead maps key 18 to its first option and key 20 to its second.
                if (this.kind != 4) {
                    // The first item's key is 12 + numberOffset - menuTopRow. With both at 0, items
                    // 1 to 9 use keys 12 to 20 and item 10 uses key 11.
                    keyCode = 11;
                    keyCode += 1 + this.numberOffset - Game.menuTopRow;

                    // Number keys select an item directly, wrapping from key 20 back to 11
                    for(int itemIndex = 0; itemIndex < this.items.length && itemIndex < 10; ) {
                        if (Game.consumeKey(keyCode, true)) {
                            this.selected = itemIndex;
                            this.finish(true);
                            break;
                        }

                        ++itemIndex;
                        if (++keyCode > 20) {
                            keyCode = 11;
                        }
                    }
                } else if (Game.consumeKey(18, true)) {
                    this.selected = 0;
                    this.finish(true);
                } else if (Game.consumeKey(20, true)) {
                    this.selected = 1;
                    this.finish(true);
                }
            }

            // Pending key bits are cleared on every poll, even with no key press, so keys not
            // handled above are dropped.
            Game.clearKeyBits();
        }
    }

    public void paint(Graphics graphics) {
        // Kinds 3 and 4 need at least two items, both Strings; kind 4 is drawn with no highlight
        // (-1). Kinds outside 1 to 6 draw nothing.
        if (this.kind != 1 && this.kind != 2 && this.kind != 6) {
            if (this.kind == 3 || this.kind == 4) {
                int maxWidth = Game.screenWidth - 50;
                String[] lines = TextUtil.wrapToStrings(this.text, maxWidth, this.font);
                final String firstOption = (String)this.items[0];
                String secondOption = (String)this.items[1];
                final int highlight = this.kind == 4 ? -1 : this.selected;
                TextUtil.drawChoiceDialog(graphics, lines, null, maxWidth, highlight, firstOption, secondOption);
            } else if (this.kind == 5) {
                this.scroller.paint(graphics);
            }
        } else {
            Game.drawMenu(graphics, this.items, this.colors, this.x, this.y, this.selected, 1, this.style, this.reveal, this.kind, this.text, this.numbered, this.numberOffset);
        }

    }

    public void setListener(EtfVm listener) {
        this.listener = listener;
    }

    /**
     * Does not check done, so a second call in the same poll notifies the listener again.
     */
    private void finish(boolean confirmed) {
        this.done = true;
        this.confirmed = confirmed;
        // The listener receives 1 for confirm and 0 for cancel. Its nested listener gets selected
        // only after resume returns.
        if (this.listener != null) {
            this.listener.resume(confirmed ? 1 : 0);
        }

        if (confirmed && this.listener != null) {
            this.listener.host.result = this.selected;
        }

    }

    /**
     * True once a confirm or a cancel has happened.
     */
    public boolean isDone() {
        return this.done;
    }
}
