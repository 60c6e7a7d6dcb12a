package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the in-game screen. Game state lives in statics; the instance fields hold only the
 * layout rows and the scroll state of the chat area and notice ticker.
 */
public class GameMain extends FullCanvas implements Runnable {

    public long deltaTime;
    public static Fonts deviceInfo;
    public static Fonts alert = null;
    public static boolean active = false;
    public static long elapsedTime;
    private static short buttonWidth;
    public static long animTick;
    public static Session battleController;
    public static ImageCache player;
    public static int hoverIndex = -1;
    private static byte cursorIndex;
    private static short mapWidth;
    public static short screenWidth;
    public static short screenHeight;
    public static boolean hintShown = false;
    private static int cellWidth = 32;
    public static String lastCommand = "";
    private static byte musicState = -1;
    private static byte renderMode = 0;
    private static Actor[] effectList = null;
    public static int commandTargetId = -1;
    public static int currentSceneId = -1;
    private static int loadedCount = 0;
    public static boolean blinkOn = false;
    public static boolean running = true;
    private static int bottomY;
    private static int mapLayer;
    public static boolean active2 = true;
    public static SpriteSheet attackAnim;
    public static Hashtable entryMap = new Hashtable();
    public static Hashtable npcTable = new Hashtable();
    public static Hashtable itemTable = new Hashtable();
    public static Image[] iconImages = null;
    public static byte[] flags = new byte[3];
    public static short[] iconWidths = new short[3];
    public static long[] iconTimers = new long[3];
    public static long[] iconLastTimers = new long[3];
    public static Vector messageQueue = new Vector();
    public static Vector historyList = new Vector();
    public static String[] messageTexts = null;
    public static int[] messageIds = null;
    public static boolean isMultiplayer = false;
    public static boolean autoPath = false;
    public static boolean autoPathBlocked = false;
    public static byte commandRole = 2;
    public static int commandId = -1;
    public static Vector entryQueue = new Vector();
    public long timerB;
    public boolean scrolling;
    public int scrollOffset;
    public int drawY;
    public int drawHeight;
    public int drawWidth;
    public int drawOffsetX2;
    public int drawOffsetY2;
    public static final int[] colorsA = { 11075840, 15335430, 16741303,
            16724055, 11075840, 3214857 };
    public static final int[] colorsB = { 19690, 35583, 4182527, 4182527 - 209152,
            19690, 3214857 };
    public static String playerName;
    public static long lastUpdate;

    public static int activeDialog = -1;

    // Serializes the parameters into a packet; deferred packets are queued under the given key,
    // the others are sent at once.
    public static int sendPacket(short commandId, Object[] params, boolean deferred,
                                 long key, boolean open) {
        Connections connections = new Connections(commandId);
        connections.open = open;

        try {

            // Parameters are written in array order, each with the writer for its boxed or array
            // type. A null or any other type matches no branch and writes nothing.
            for (int i = 0; i < params.length; ++i) {
                Object param = params[i];

                if (param instanceof Long) {
                    connections.writeLong(((Long) param).longValue());
                } else if (param instanceof long[]) {
                    connections.writeLongs((long[]) param);
                } else if (param instanceof Integer) {
                    connections.writeInt(((Integer) param).intValue());
                } else if (param instanceof int[]) {
                    connections.writeInts((int[]) param);
                } else if (param instanceof Short) {
                    connections.writeShort(((Short) param).shortValue());
                } else if (param instanceof short[]) {
                    connections.writeShorts((short[]) param);
                } else if (param instanceof Byte) {
                    connections.writeByte(((Byte) param).byteValue());
                } else if (param instanceof byte[]) {
                    connections.writeBytes((byte[]) param);
                } else if (param instanceof Boolean) {
                    connections.writeBoolean(((Boolean) param).booleanValue());
                } else if (param instanceof boolean[]) {
                    connections.writeBooleans((boolean[]) param);
                } else if (param instanceof Character) {
                    connections.writeChar(((Character) param).charValue());
                } else if (param instanceof char[]) {
                    connections.writeChars((char[]) param);
                } else if (param instanceof String) {
                    connections.writeString((String) param);
                } else if (param instanceof String[]) {
                    connections.writeStrings((String[]) param);
                }
            }
            connections.finish();

            // A deferred packet returns -1, the same value as a failed write, so the result cannot
            // tell the two apart. Only the direct send returns the packet size.
            if (deferred) {
                connections.key = key;
                MessageFactory.enqueue(connections);
                return -1;
            } else {
                Fonts.sendPacket(connections);
                return connections.size;
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Stacks the bottom rows upward from the screen edge. Example: height 208, no deviceInfo,
     * lineStep 14, mode 0 with queued messages and a notice gives drawOffsetY2 205, drawOffsetX2
     * 177, drawWidth 164 and drawHeight 149.
     */
    public void computeLayout() {
        int base = screenHeight;
        // The 3 px gap holds the bar that drawHud draws at screenHeight - 3.
        drawOffsetY2 = (deviceInfo == null) ? (base - 3) : base;
        base = drawOffsetY2;

        // Mode 1 keeps only the 2 px unread strip drawn at drawOffsetX2. Otherwise two text lines
        // are kept while messages are shown.
        if (ChatChannel.getMode() == 1) {
            base -= 2;
        } else if (ChatChannel.sent.size() > 0) {
            base -= (Fonts.lineStep << 1);
        }
        drawOffsetX2 = base;

        // The notice ticker row sits above the message area.
        if (ChatChannel.current != null) {
            base -= (Fonts.lineStep - 1);
        }
        drawWidth = base;
        // One line plus 1 px above the ticker holds the command and coordinates label drawn in
        // paintScreen.
        drawHeight = drawWidth - Fonts.lineStep - 1;

    }
    public void updateScroll() {
        // Runs only while Fonts.stopped or Fonts.chatActive is set.
        if (!Fonts.stopped && !Fonts.chatActive) {
            return;
        }
        ChatChannel.decayUnread();
        if (ChatChannel.sent.size() == 0) {
            // When a pending message is taken in, the offset restarts at 0 and scrolling waits 1
            // s.
            if (ChatChannel.sendPending(screenWidth - 20)) {
                scrolling = false;
                timerB = System.currentTimeMillis() + 1000L;
                scrollOffset = 0;
            }
        } else if (!scrolling && System.currentTimeMillis() > timerB) {
            scrolling = true;
            scrollOffset += 2;
        }
    }
    public void scrollTopBar() {
        if (ChatChannel.current == null) {
            drawY = screenWidth;
            ChatChannel.current = ChatChannel.nextNotice();
        } else {
            // Moves the ticker 4 px left per call.
            drawY -= 4;
            int textWidth = Fonts.fontHeightFont.stringWidth(ChatChannel.current.getText());
            // Once the text's end has passed x = lineStep, it is hidden behind the "!" square. The
            // next notice then starts at the right edge. That notice may be null, which hides the
            // bar.
            if (drawY <= -textWidth + Fonts.lineStep) {
                drawY = screenWidth;
                ChatChannel.current = ChatChannel.nextNotice();
            }
        }
    }
    public static void addOfflineMember(Integer member, short number, String label) {
        // Stored as { label, "Offline", number as text }.
        String[] details = new String[3];
        details[0] = label;
        details[1] = "Offline";
        details[2] = String.valueOf(number);
        npcTable.put(member, details);
    }
    public static void addMemberName(Integer member, String memberName) {
        itemTable.put(member, memberName);
    }
    public static boolean hasName(int member) {
        if ((String) itemTable.get(new Integer(member)) != null) {
            return true;
        }
        return false;
    }

    /**
     * id must be 0 to 2 and iconImages must be loaded. The icon lives 300000 ms (5 min) of
     * countdown.
     */
    public static void activateIcon(byte id) {
        flags[id] = 1;
        iconTimers[id] = 300000L;
        iconLastTimers[id] = 300000L;
        iconWidths[id] = (short) iconImages[id].getWidth();
    }

    public static void deactivateIcon(byte id) {
        flags[id] = 0;
        iconTimers[id] = 0L;
        iconLastTimers[id] = 0L;
        iconWidths[id] = 0;
    }

    public static void updateIcons() {
        for (int i = 0; i < flags.length; ++i) {
            if (flags[i] != 0) {

                // Each call takes at least 75 ms off, so an icon lasts at most 4000 calls even
                // when frames are fast.
                iconTimers[i] -= (elapsedTime > 75L) ? elapsedTime : 75L;
                if (iconTimers[i] <= 0L) {
                    deactivateIcon((byte) i);
                } else if (iconLastTimers[i] - iconTimers[i] >= 500L) {
                    if (flags[i] == 1) {
                        flags[i] = 2;
                    } else {
                        flags[i] = 1;
                    }
                    iconLastTimers[i] = iconTimers[i];
                }
            }
        }
        // blinkOn is true for one call in six. The counter runs 0 to 5, and on the sixth increment
        // it resets and sets blinkOn. The next call sees 0 and clears it again.
        if (loadedCount == 0) {
            blinkOn = false;
        }
        ++loadedCount;

        if (loadedCount > 5) {
            loadedCount = 0;
            blinkOn = true;
            if (effectList == null) {
                return;
            }

            for (int i = 0; i < effectList.length; ++i) {
                Actor object = effectList[i];
                if (object != null) {
                    object.resetWeapon();
                }
            }
        }
    }

    public static void drawIcons(Graphics gc) {
        int width = 0;

        for (int i = 0; i < flags.length; ++i) {
            if (flags[i] != 0) {
                // Hidden icons still add their width, so the visible icons keep their places.
                // Anchor 20 is TOP | LEFT.
                width += iconWidths[i] + 2;
                if (flags[i] == 1) {
                    gc.drawImage(iconImages[i], screenWidth - width, 0, 20);
                }
            }
        }
    }

    public static void clearIcons() {
        for (int i = 0; i < flags.length; ++i) {
            deactivateIcon((byte) i);
        }
    }

    public static void resetLists() {
        messageQueue.removeAllElements();
        historyList.removeAllElements();
        messageTexts = null;
        messageIds = null;
        isMultiplayer = false;
    }

    public void drawTopBar(Graphics g) {
        if (ChatChannel.current == null) {
            return;
        }
        // The clip is narrowed twice below, so the caller's clip is saved here and restored at the
        // end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int[] colorSet = ChatChannel.colors[8];
        // Centres "!" in the lineStep-wide square at the left.
        int offsetX = (Fonts.lineStep - Fonts.fontHeightFont.stringWidth("!")) / 2;
        int height = drawWidth;

        g.setColor(colorSet[0]);
        g.setClip(0, height, screenWidth, Fonts.lineStep + 1);
        g.fillRect(0, height, Fonts.lineStep, Fonts.lineStep);
        g.drawLine(0, height, screenWidth, height);
        g.drawLine(0, height + Fonts.lineStep, screenWidth, height + Fonts.lineStep);

        g.setColor(colorSet[1]);
        g.drawString("!", offsetX, height + (Fonts.lineStep - Fonts.fontHeight) / 2, 20);

        // The top byte 0xB0 is the alpha of the ARGB row fill.
        Fonts.fillRowImage(g, (0xB0 << 24) | colorSet[1], Fonts.lineStep, height + 1,
                screenWidth - Fonts.lineStep, Fonts.lineStep - 1);

        g.setColor(colorSet[0]);
        g.setClip(Fonts.lineStep, height, screenWidth - Fonts.lineStep, Fonts.lineStep);
        g.drawString(ChatChannel.current.getText(), drawY, height
                + (Fonts.lineStep - Fonts.fontHeight) / 2, 20);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws queued chat lines from drawOffsetX2 - scrollOffset down to drawOffsetY2, then the
     * unread tab strip in mode 1.
     */
    public void drawMessages(Graphics g) {
        int textY = drawOffsetX2 - scrollOffset;
        if (ChatChannel.sent.size() > 0) {
            if (ChatChannel.getMode() == 0) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                Fonts.fillRowImage(g, 0x90000000, 0, drawOffsetX2, screenWidth, drawOffsetY2
                        - drawOffsetX2);
                g.setClip(0, drawOffsetX2, screenWidth, drawOffsetY2 - drawOffsetX2);
                g.setFont(Fonts.fontHeightFont);

                for (int i = 0; (textY <= drawOffsetY2) && (i < ChatChannel.sent.size()); ++i) {
                    ChatChannel msg = (ChatChannel) ChatChannel.sent.elementAt(i);
                    int[] colors = msg.getColors();

                    for (int j = 0; (textY <= drawOffsetY2) && (j < msg.lines.length); ++j) {

                        // A line still partly inside the top of the area is drawn. Lines wholly
                        // above it are skipped.
                        if (textY > drawOffsetX2 - Fonts.lineStep) {
                            drawTextShadowed(g, msg.lines[j], 9, textY, 20, colors[1],
                                    colors[0]);
                        }
                        textY += Fonts.lineStep;
                    }

                    // A message whose last line is above the area is dropped. textY only grows, so
                    // this can only happen while i is 0, and element 0 is msg. Subtracting its
                    // height keeps the remaining lines in place. The --i makes the next pass read
                    // the new first element.
                    if (textY <= drawOffsetX2) {
                        --i;
                        ChatChannel.sent.removeElementAt(0);
                        scrollOffset -= msg.lines.length * Fonts.lineStep;
                        msg.lines = null;
                    }

                    // Space is left below, so the next pending message is pulled in with the same
                    // width as in updateScroll.
                    if (textY <= drawOffsetY2) {
                        ChatChannel.sendPending(screenWidth - 20);
                    }
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            if (scrolling && textY > drawOffsetX2) {
                // Scrolling stops within 2 px of a line boundary. The tolerance lets the 2 px step
                // land on an odd lineStep: with 13, it goes 12 to 14, and 14 % 13 = 1.
                if (scrollOffset % Fonts.lineStep < 2) {
                    scrolling = false;
                    timerB = System.currentTimeMillis();
                    // An offset of 0 means a whole message just left. The pause is 1 s if lines
                    // remain below the area, or 3 s if everything fits. Otherwise there is 600 ms
                    // between lines.
                    if (scrollOffset == 0) {
                        if (textY > drawOffsetY2) {
                            timerB += 1000L;
                        } else {
                            timerB += 3000L;
                        }
                    } else {
                        timerB += 600L;
                    }
                } else {
                    scrollOffset += 2;
                }
            }
        }
        if (ChatChannel.getMode() == 1) {
            g.setColor(3355443);
            g.fillRect(0, drawOffsetX2, screenWidth, 2);
            // The width is split into five slots. Example: width 176 gives slot 34, so tab i is at
            // x = 1 + 34i and is 33 px wide.
            int slot = (screenWidth - 2) / 5;
            for (int i = 0; i < TeamSlots.tabNames.length; ++i) {
                int ug = ChatChannel.getUnread(i);
                if (ug > 0) {
                    // The colour alternates with the parity of the unread value.
                    g.setColor(ChatChannel.colors[i][ug & 1]);
                    g.fillRect(1 + slot * i, drawOffsetX2, slot - 1, 2);
                }
            }
        }
    }

    private void handleActionKey() {
        // Key 10 is consumed before pendingAction is tested, and the method returns even when
        // autoPathBlocked is set. Role 1 sends byte 0 and role 0 sends byte 1; other roles send
        // nothing.
        if (autoPath && Fonts.stopped && consumeKey(10, true) && !player.pendingAction) {
            if (!autoPathBlocked) {
                if (commandRole == 1) {
                    sendMessage((short) 44, new Object[] { new Integer(commandId), new Integer(0), new Byte((byte) 0) },
                            false, false);
                } else if (commandRole == 0) {
                    sendMessage((short) 44, new Object[] { new Integer(commandId), new Integer(0), new Byte((byte) 1) },
                            false, false);
                }
            }
            return;
        }

        if (autoPath && !autoPathBlocked && commandRole != 0) {
            for (int i = 0; i < uiStringsAlt.length; ++i) {
                if (consumeKey(11 + i, true)) {
                    String cmd = uiStringsAlt[i];
                    // An empty hotkey string means unassigned, but the key is still consumed and
                    // ends the handling.
                    if (!cmd.equals("")) {
                        Fonts.onHotkeyCommand(cmd);
                    }
                    return;
                }
            }
            if (consumeKey(9, true)) {
                // In this branch key 9 runs the same command as key 12.
                String cmd = uiStringsAlt[1];
                if (!cmd.equals("")) {
                    Fonts.onHotkeyCommand(cmd);
                }
                return;
            }
        } else {
            for (int i = 0; i < uiStringsMain.length; ++i) {
                if (consumeKey(11 + i, true)) {
                    String cmd = uiStringsMain[i];
                    if (!cmd.equals("")) {
                        Fonts.onHotkeyCommand(cmd);
                    }
                    return;
                }
            }

            if (consumeKey(4, true)) {
                // The player's own actor is keyed by playerId | 0x40000000 and is left out of the
                // quick menu.
                if (Actor.focusId > 0 && Actor.focusId != (player.playerId | 0x40000000)) {
                    Actor object = (Actor) entryMap.get(new Integer(Actor.focusId));
                    Prefs.putInt("qmTargetID", Actor.focusId);
                    Prefs.put("qmTargetName", object.name);
                    Prefs.putInt("qmTargetType", object.kind);
                    Config.enqueue("ui_quickmenu", true);
                    return;
                }
                if (currentSceneId != -1 && Fonts.retryState == null && getHitFlags(currentSceneId) == 3) {
                    clearKeyBits();
                    commandTargetId = currentSceneId;
                    if (getEntry(commandTargetId).solid) {
                        Fonts.beginPendingCommand(currentSceneId, (short) 23);
                    }
                }
            }
            // player.handleInput runs only when key 9 was not consumed.
            if (consumeKey(9, true)) {
                Fonts.onHotkeyCommand((String) null);
            } else if (player != null) {
                player.handleInput();
            }
        }
    }

    public void leaveCommand() {
        // The second text is appended with no separator.
        String text = "Вы должны покинуть команду";
        if (autoPathBlocked) {
            text = text + "Ваша команда была распущена";
        } else {
            // Set only when the team was not dissolved. It blocks the key 10 action in
            // handleActionKey.
            player.pendingAction = true;
        }
        sendMessage((short) 44, new Object[] { new Integer(commandId), new Integer(0), new Byte((byte) 2) }, false,
                false);
        resetState();
        commandRole = 2;
        MessageQueue.showHint(text, (byte) 0);
    }

    public void paintScreen(Graphics g) {
        // The whole screen is cleared first, so any branch that returns early leaves a black
        // frame.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Any Throwable from drawing is swallowed, and the frame stays as far as it got.
        try {
            if (active && (deviceInfo == null || deviceInfo.dirty)) {
                if (player == null) {
                    TextUtil.drawMessageBox(
                            g,
                            -1,
                            -1,
                            (new String[] { "Подождите ..." }), null, null, 0);
                    return;
                }
                paintWrapped(g);
                drawObjects(g);
                drawHud(g);
                // The minimap is hidden while a hint or dialog is up, or while deviceInfo has not
                // finished.
                if (!hintShown && activeDialog < 0 && (deviceInfo == null || deviceInfo.finished)) {
                    drawMinimap(g);
                }
                if (deviceInfo == null) {
                    StringBuffer stringA = new StringBuffer();
                    stringA.append(lastCommand);
                    stringA.append("(");
                    stringA.append(toTileX(player.posX2));
                    stringA.append(" , ");
                    stringA.append(toTileY(player.posY2));
                    stringA.append(")");
                    String label = stringA.toString();
                    int[] colorSet = ChatChannel.colors[8];
                    int pad = 6;
                    int w = Fonts.fontHeightFont.stringWidth(label) + pad;
                    int y = drawHeight;
                    Fonts.fillRowImage(g, (0xB0 << 24) | colorSet[1], 0, y, w, Fonts.lineStep);
                    g.setColor(colorSet[0]);
                    g.drawRect(0, y, w, Fonts.lineStep);
                    g.drawString(label, pad >> 1, y + (Fonts.lineStep - Fonts.fontHeight) / 2 + 2, 20);
                }
            }
            if (deviceInfo != null) {
                if (alert != null && alert.mode == 18 && deviceInfo.mode != 18) {
                }
                deviceInfo.render(g);
                // Returning here skips the team list and the message queue while deviceInfo is
                // shown.
                return;
            } else {
                if (autoPath && activeDialog < 0) {
                    int w = Fonts.cjkCharWidth * 4 + 10;
                    int h = Fonts.fontHeight + 10;
                    int x = screenWidth - w;
                    int y = drawOffsetX2 - h;
                    int rowY = 40;
                    for (int i = 0; i < entryQueue.size(); ++i) {
                        Actor object = (Actor) entryQueue.elementAt(i);
                        // The player's own entry is not listed.
                        if (object.typeCode != player.playerId) {
                            int color;
                            switch (object.spare) {
                            case 1:
                                if (object.dirty) {
                                    color = 39423;
                                } else {
                                    color = 47872;
                                }
                                break;
                            case 2:
                                color = 16729156;
                                break;
                            default:
                                if (object.dirty) {
                                    color = 39423;
                                } else {
                                    color = 47872;
                                }
                                break;
                            }
                            drawText(g, object.name, 4, rowY, 20, color);
                            rowY += Fonts.lineStep;
                        }
                    }

                    if (!autoPathBlocked) {
                        if (commandRole == 1) {
                            Fonts.drawLabel(g, x, y, w, h,
                                    "Действовать самостоятельно");
                        } else if (commandRole == 0) {
                            Fonts.drawLabel(g, x, y, w, h,
                                    "Следуй за лидером");
                        }
                    }
                }

                if (activeDialog < 0) {
                    MessageQueue.paintQueue(g);
                }
            }
        } catch (Throwable th) {
        }
    }
    public void drawHud(Graphics g) {
        if (deviceInfo != null) {
            return;
        }
        // The top stat panel is drawn only while player.posY2 is below a third of the screen
        // height. It is also skipped on 128 px wide screens.
        if (player.posY2 > screenHeight / 3) {
            int y = 0;
            if (screenWidth != 128) {
                TextUtil.drawStatBars(g, attackAnim.getFrameWidth(0), y + 2, 51, 5,
                        player.getStat(23), player.getStat(13), colorsA);
                TextUtil.drawStatBars(g, attackAnim.getFrameWidth(0), y + 9, 51, 5,
                        player.getStat(24), player.getStat(14), colorsB);

                attackAnim.draw(g, player.kind == 1 ? 76 : 75, 4, y, 20);
                attackAnim.draw(g, 0, 0, y, 20);
                attackAnim.draw(g, 74, 0, y + 20, 20);
                attackAnim.draw(g, 77, attackAnim.getFrameWidth(74), y + 19, 20);
                attackAnim.draw(g, 1, attackAnim.getFrameWidth(0) + 53, y, 20);
                // The level text starts 3 px left of x 16 per digit. Example: level 25 gives x 10.
                Fonts.drawText(String.valueOf(player.level), g,
                        16 - String.valueOf(player.level).length() * 3, y + 24, 1,
                        20);
                g.setColor(16770164);
                g.fillRect(attackAnim.getFrameWidth(0), y, 52, 2);
                g.fillRect(attackAnim.getFrameWidth(0), y + 7, 52, 2);
                g.fillRect(attackAnim.getFrameWidth(0), y + 14, 52, 2);
                g.drawLine(attackAnim.getFrameWidth(0) + 52, y, attackAnim.getFrameWidth(0) + 52, y + 15);
                g.setColor(10112019);
                g.drawLine(attackAnim.getFrameWidth(0), y + 16, attackAnim.getFrameWidth(0) + 52, y + 16);
                g.setColor(0);
                g.drawLine(attackAnim.getFrameWidth(0), y + 17, attackAnim.getFrameWidth(0) + 52, y + 17);
            }

            if (playerName != null && lastUpdate > 0L) {
                long ms = lastUpdate - System.currentTimeMillis();
                if (ms > 0L) {
                    long s = ms / 1000L;
                    // The countdown is shown only under one hour, as m:ss. Example: 125000 ms left
                    // shows "2:05 " and the name. A black copy 1 px lower and right gives a
                    // shadow.
                    if (s < 3600L) {
                        String text = new StringBuffer().append(s / 60L).append(":").toString();
                        s %= 60L;
                        text = new StringBuffer().append(text).append(s > 9L ? new StringBuffer().append("").append(s).toString() :
                                (new StringBuffer().append("0").append(s).toString())).append(" ").append(playerName).toString();
                        g.setColor(0);
                        g.drawString(text, attackAnim.getFrameWidth(0) + 1, y + 19, 20);
                        g.setColor(16777215);
                        g.drawString(text, attackAnim.getFrameWidth(0), y + 18, 20);
                    }
                }
            }
        }

        // Always drawn, inside the 3 px that computeLayout keeps when deviceInfo is null.
        Fonts.drawBar(g, 0, screenHeight - 3, screenWidth, 10,
                player.scratchBuffer, player.strength, 4);
    }

}
