/*
 * Runs the client's scene objects and its network message plumbing. Instances act as screens
 * driven by Game through tick and render, with mode selecting loading (2), reconnect (5), chat
 * list (11) or battle (18) behaviour, while a worker thread started from run does the slow loading
 * steps. The static half owns the connection: connect creates the Listener, sendPacket submits to
 * it, queueIncoming appends replies to incomingPackets, and processQueue drains them through
 * AssetLoader into handleServerPacket, which updates Game state and switches scenes. Shared static
 * state such as reconnectCount, retryState and the server time bases ties these paths together, so
 * connect must run before any send has an effect.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import pip.WuLin2MIDLet;

public class GameTask implements Runnable, CommandListener {

	/**
	 * Font.getFont(0, 0, 8) is the MIDP system face, plain style, small size; every size constant
	 * below is measured from this one font.
	 */
	public static final Font smallFont = Font.getFont(0, 0, 8);

	public static final int fontHeight = smallFont.getHeight();

	/**
	 * Vertical distance between wrapped lines, one font height plus 4 pixels; drawInfo steps by it
	 * and updateLayout divides the screen height by it.
	 */
	public static final int lineStep = fontHeight + 4;

	public static int retryAttempts = 0;

	public static final int cjkCharWidth = smallFont.charWidth('\u767d');

	public static final int charHeight = smallFont.getHeight();

	public static final int bottomMargin = charHeight + 2;

	public static final int questionMarkWidth = smallFont.stringWidth("?");

	public static final int titleHeight = fontHeight + 2 + 6;

	/**
	 * First-in, first-out queue of PacketBuffer objects waiting to be handled; queueIncoming and
	 * returnToGameMenu append, and only processQueue removes.
	 */
	public static Vector incomingPackets = new Vector();

	/**
	 * Counts reconnect screens in a row. retryConnect gives up once it passes 3. returnToGameMenu and
	 * a successful re-login reset it.
	 */
	public static int reconnectCount = 0;

	/**
	 * Set by a successful re-login (command 10) and cleared by returnToGameMenu and resumeSession;
	 * retryConnect reads it to decide whether a failed connect opens another reconnect screen or
	 * gives up.
	 */
	public static boolean reconnecting = false;

	/**
	 * Per-screen latch for retryConnect, so each reconnect screen makes at most one connect
	 * attempt; once set, the 65 second timer for opening the next reconnect screen starts
	 * counting.
	 */
	public boolean reconnectScheduled = false;

	/**
	 * Millisecond timestamp used as the origin for timeouts: the reconnect delays in retryConnect
	 * and the 60 second reply wait in runSequence.
	 */
	public long startTime;

	/**
	 * Selects behaviour in tick, render, run, commandAction and getCommandMode: 2 loads, 5
	 * reconnects, 11 shows the chat list, 12 handles a text input form, 18 shows a battle.
	 */
	public byte mode;

	public String statusText = "";

	/**
	 * For mode 2, picks the work run performs: 50 enterBattle, 51 finishBattle, 52 runSequence,
	 * anything else resumeSession; 49 marks a failed resume.
	 */
	public int stage;

	/**
	 * Worker thread for this screen; startLoading creates it once, and the null check there keeps
	 * later ticks from starting a second one.
	 */
	public Thread task;

	/**
	 * The LCDUI form being shown for input; commandAction does nothing while it is null, and the
	 * handlers set it back to null once a command is handled.
	 */
	public Form chatForm;

	/**
	 * Static, so the form's owner and commandAction agree on which kind of chat form is open;
	 * commandAction compares it against the two titles buildChatForm assigns.
	 */
	public static String chatTitle;

	public boolean dirty = false;

	public boolean finished = false;

	public static String extraInfo = "";

	/**
	 * Written by the probe thread that connect starts: true when its socket opened, false when
	 * opening threw.
	 */
	public static boolean serverReachable = false;

	/**
	 * Ensures connect launches the probe thread only once for the life of the class, however many
	 * reconnects follow.
	 */
	public static boolean probeStarted = false;

	/**
	 * Makes run perform only the socket probe, skipping all loading work.
	 */
	public boolean probeOnly = false;

	/**
	 * The active Listener; null until connect succeeds, and sendPacket silently drops packets
	 * while it is null.
	 */
	public static Listener connection = null;

	/**
	 * Character id read from the login reply (commands 8 and 10), stored next to lastSlot.
	 */
	public static int lastCharId = -1;

	/**
	 * Server time in seconds at the moment localTimeBase was taken; current server time is
	 * serverTimeBase + (now - localTimeBase) / 1000, so with base 3600 and 2500 ms elapsed it is
	 * 3602. Command 90 resets both values together.
	 */
	public static long serverTimeBase = System.currentTimeMillis() / 1000L;

	public static long localTimeBase = System.currentTimeMillis();

	/**
	 * Id returned by the last Game.sendMessage this screen made; replies to commands 46 and 48 are
	 * matched against it.
	 */
	public int requestId;

	public static int lastSlot;

	public static boolean loggingOut = false;

	public static boolean stopped = false;

	/**
	 * Packed map reference from the login reply: bits 4 to 15 hold the chapter and the low 4 bits
	 * the sub-map index; -1 means no saved position.
	 */
	public short sourceMapId = -1;

	public short packedPosition = -1;

	public short posX = -1;

	public short posY = -1;

	public boolean flipped = true;

	public static boolean uiDirty = true;

	public int pageIndex;

	/**
	 * Read from the MIDlet-Version application property, with a fixed fallback when the property
	 * is absent; it forms part of the login version field.
	 */
	public static final String appVersion = WuLin2MIDLet.instance.getAppProperty("MIDlet-Version") == null ? "2.0"
			: WuLin2MIDLet.instance.getAppProperty("MIDlet-Version");

	/**
	 * Prefixes that mark a resource key as belonging to the game menu; isGameMenuKey tests each
	 * entry with startsWith.
	 */
	public static final String[] gameMenuKeys = {"ui_gamemenu"};

	public static final String[] mainMenuKeys = {"ui_mainmenu"};

	/**
	 * A slash followed by the microedition.platform system property; appended to the device model
	 * string in the login message.
	 */
	public static final String platformPath = new StringBuffer().append("/").append(System.getProperty("microedition.platform"))
			.toString();

	/**
	 * Lazily loaded by getButtonRenderer and kept for all later draws; stays null if the load
	 * throws.
	 */
	private static Sprite buttonRenderer = null;

	/**
	 * Number of text lines that fit on screen, recomputed by updateLayout.
	 */
	public static int visibleLines = 8;

	/**
	 * Chat channel code for each of the four ChoiceGroup entries built by buildChatForm, indexed
	 * by the selected position; a fifth appended target instead uses the private code -8 in
	 * commandAction.
	 */
	public static final int[] channelCodes = {-2, -3, -5, -1};

	public int monsterIndex;

	/**
	 * When set, drawFrame style 3 draws a currentPage/totalPages counter in the frame's bottom
	 * right; every constructor resets both page values to 1.
	 */
	public static boolean busy = false;

	public static int currentPage = 1;

	public static int totalPages = 1;

	/**
	 * Pending command record from beginPendingCommand: [0] request id, [1] token, [2] a 60000
	 * timeout; null means nothing pending, and error replies, commands 82, 94, 226 and script
	 * command 8 clear it.
	 */
	public static int[] retryState = null;

	public static final int[] barColors = {0, 12776958, 5531747, 6002903, 7573119, 12905907};

	public static final int[] levelColors = {0, 11887501, 14261956, 14998771, 16068107, 5185575, 0};

	public static final int[] statusColors = {0, 7381160, 11063504, 14741728, 3166416, 3160136, 0};

	public ChatMenu chatScreen;

	/**
	 * Reward lists produced during an active battle round; applyInventoryUpdate parks them here
	 * and finishBattle shows them in arrival order.
	 */
	public static Vector deferredEntries = new Vector();

	/**
	 * The quest list handed to scripts (builtin 12318). Game.openMenu rebuilds it, and a new quest
	 * clears it.
	 */
	public static Object questMenu[];

	/**
	 * Current state of runSequence; handleServerPacket advances it from the network thread side
	 * when replies 46 and 48 arrive.
	 */
	public int phase;

	/**
	 * Battle id and target read from command 46; runSequence passes battleId to openBattle and to
	 * the command 47 join message.
	 */
	public int battleId;

	public int targetIndex;

	/**
	 * Created on first use by getBattleScene, so a screen that never shows a battle never
	 * allocates one.
	 */
	public SkillMenu battleScene;

	public static int tickCounter = 0;

	/**
	 * Pixels of the loading bar revealed so far; starts at -1 for mode 2 so the first drawInfo
	 * call shows 0, then grows by one per frame.
	 */
	private int loadingProgress;

	private int progressStep;

	public static boolean debugMode = false;

	/**
	 * One-pixel-high images of screen width, cached per colour by fillRowImage so each colour is
	 * built only once.
	 */
	private static Image rowImage = null;

	private static Hashtable rowImageCache = new Hashtable();

	/**
	 * Returns true when key starts with any entry of gameMenuKeys; command 19 uses it to decide
	 * which changed resources are requested by name.
	 */
	public static boolean isGameMenuKey(String key) {
		for (int i = 0; i < gameMenuKeys.length; i++)
			if (key.startsWith(gameMenuKeys[i]))
				return true;

		return false;
	}

	public static boolean isMainMenuKey(String key) {
		for (int i = 0; i < mainMenuKeys.length; i++)
			if (key.startsWith(mainMenuKeys[i]))
				return true;

		return false;
	}

	/**
	 * Script hook: only group 99 does anything. fields holds fieldCount values, each terminated by
	 * '#'. Any exception, including a malformed field list, is swallowed, and uiDirty is set
	 * afterwards in every case so the screen repaints.
	 */
	public static void runCommand(byte group, byte command, int fieldCount, String fields) {
		try {
			switch (group) {
				case 99:
					switch (command) {
						case 8:
							// Command 8 drops the pending command record, stopping any retry tied
							// to it.
							retryState = null;
							break;

						case 15:
							{
								// Command 15 moves the player: fields "12#34#" give
								// setPosition(12, 34); a value outside the short range throws and
								// is swallowed.
								String list[] = splitFields(fieldCount, fields);
								short x = Short.parseShort(list[0]);
								short y = Short.parseShort(list[1]);
								Game.player.setPosition(x, y);
							}
							break;

						case 90:
							{
								String url = splitFields(fieldCount, fields)[0];
								// With the httpproxy setting at 2 the URL gets a "p" prefix before
								// the request starts; the RequestTask runs on its own thread so
								// the caller does not wait for it.
								if (Registry.getInt("httpproxy") == 2)
									url = (new StringBuffer()).append("p").append(url).toString();
								RequestTask request = new RequestTask(url, 0, null);
								(new Thread(request)).start();
							}
							break;

						case 91:
							{
								String list[] = splitFields(fieldCount, fields);
								// Command 91 opens a UI screen from the first two fields.
								ScreenTask.openUiScreen(list[0], list[1]);
							}
							break;

						case 99:
							splitFields(fieldCount, fields);
							break;

						default:
							break;
					}
					break;

				default:
					break;
			}
		} catch (Throwable throwable) {
		}
		uiDirty = true;
	}

	/**
	 * Script hook for numeric state; returns -1 for any group other than 99 and for any unlisted
	 * query.
	 */
	public static int queryInt(byte group, byte query, int argument) {
		int value = -1;
		switch (group) {
			case 99:
				switch (query) {
					case -56:
						value = Game.player.currentSlot;
						break;

					case 0:
						value = Game.player.baseLevel;
						break;

					case 1:
						value = Game.player.strength;
						break;

					case 2:
						// Query 2 is a test rather than a value: 1 when gold is at least argument,
						// else 0.
						value = Game.player.gold >= argument ? 1 : 0;
						break;

					case 3:
						value = Game.player.gender;
						break;

					case 4:
						value = Game.player.curStats[Combatant.CUR_HP];
						break;

					case 5:
						value = Game.player.curStats[Combatant.CUR_MP];
						break;

					case 6:
						value = Game.player.getStat(Combatant.MAX_HP);
						break;

					case 7:
						value = Game.player.getStat(Combatant.MAX_MP);
						break;

					case 10:
						value = Game.player.tier;
						break;

					case 13:
						// Hour of the server day with no time zone offset applied: server seconds
						// 90000 gives 90000 % 86400 = 3600, and 3600 / 3600 = hour 1.
						value = (int) ((serverTimeBase + (System.currentTimeMillis() - localTimeBase) / 1000L) % 86400L / 3600L);
						break;

					case 100:
						{
							// Weekday in the GMT+8 zone: field 7 is Calendar.DAY_OF_WEEK, from 1
							// for Sunday to 7 for Saturday.
							Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
							calendar.setTime(new Date(serverTimeBase * 1000L + System.currentTimeMillis() - localTimeBase));
							value = calendar.get(7);
							break;
						}

					default:
						break;
				}
				break;

			default:
				break;
		}
		return value;
	}

	/**
	 * Script hook for text state; returns null for unknown groups and queries.
	 */
	public static String queryString(byte group, byte query, int argument) {
		String value = null;
		switch (group) {
			case 99:
				switch (query) {
					case -44:
						value = Long.toString(Game.player.gold);
						return value;

					case 9:
						value = Game.player.tag;
						return value;

					case 11:
						value = Avatar.nameForCode(argument);
						return value;

					default:
						return value;
				}

			default:
				break;
		}
		return value;
	}

	/**
	 * Each field must end with '#': count 2 and "ab#c#" give {"ab", "c"}, and text after the last
	 * counted field is ignored. With fewer separators than count, indexOf returns -1 and substring
	 * throws.
	 */
	public static String[] splitFields(int count, String text) {
		String list[] = new String[count];
		for (int i = 0; i < count; i++) {
			int separator = text.indexOf("#");
			list[i] = text.substring(0, separator);
			text = text.substring(separator + 1);
		}

		return list;
	}

	public GameTask(byte mode, Object args[]) {
		this.mode = mode;
		Game.keysLocked = false;
		// Every new scene starts its page counter at 1 of 1, so a stale counter never carries over
		// to drawFrame.
		currentPage = 1;
		totalPages = 1;
		switch (mode) {
			case 2:
				statusText = "\u0418\u0434\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445 ...";
				if (stage >= 50)
					requestId = 0;
				// Mode 2 gives Game two fresh overlay slots; the -1 starting values make the first
				// drawn frame begin at zero progress.
				Game.bodyOverlays = new PipImage[2];
				loadingProgress = -1;
				progressStep = -1;
				break;

			case 5:
				// The attempt number shown in the status text is the incremented count, so the
				// first reconnect screen reads 1.
				reconnectCount++;
				statusText = (new StringBuffer()).append("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0432\u044f\u0437\u0438! \u041f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441 ......").append(reconnectCount).append("\u0412\u0441\u0442\u0440\u0435\u0447\u0430").toString();
				reconnectScheduled = false;
				startTime = System.currentTimeMillis();
				dirty = true;
				uiDirty = true;
				// Reconnecting discards all asset work and every queued dialog, resetting each one
				// first, so no dialog waits on a reply from the dropped connection.
				AssetLoader.unwindTo(null, 0);
				for (int i = 0; i < ScreenTask.queue.size(); i++)
					ScreenTask.resetPending((ScreenTask) ScreenTask.queue.elementAt(i));

				ScreenTask.queue.removeAllElements();
				break;

			case 11:
				// The chat list screen gets its own ChatMenu, and the unread marker is cleared
				// because the list is now being read.
				chatScreen = new ChatMenu(this);
				ChatMessage.resetUnread();
				break;

			case 18:
				{
					// The battle screen builds its scene at once, so the first tick and render
					// find it ready, and starts with the first selection position.
					getBattleScene();
					dirty = true;
					SkillMenu.selectedPos = 0;
					Game.resetReveal();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Blocks the caller for at least 500 ms. The message goes out as a command -2 packet through
	 * incomingPackets on the next processQueue.
	 */
	public static void returnToGameMenu(String message) {
		// The quit flag is cleared both at entry and exit, so a command 96 arriving during the
		// wait does not survive the return.
		Game.quitRequested = false;
		// loggingOut is true only while this runs. Command 56 and the exit flow check it.
		loggingOut = true;
		reconnecting = false;
		// Closing the connection before the 500 ms wait lets its threads wind down before
		// Game.resetGame clears the state they write to.
		TextUtil.closeConnection();
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
		}
		Game.resetGame();
		Game.setScene(null);
		// The game menu is requested only when not already pending, so repeated calls do not stack
		// duplicate menu loads.
		if (!AssetLoader.isPending("ui_gamemenu")) {
			AssetLoader.unwindTo(null, 0);
			AssetLoader.enqueue("ui_gamemenu", true);
		}
		if (message != null) {
			// The message travels as a local packet with command -2 so it is handled in order with
			// real server packets; if writing it fails, the empty packet is still queued.
			PacketBuffer buffer = new PacketBuffer((short) -2);
			try {
				buffer.writeString(message);
			} catch (Exception exception) {
			}
			buffer.finish();
			incomingPackets.addElement(buffer);
		}
		Registry.remove("worldMap");
		loggingOut = false;
		// A fresh menu starts with zero reconnect attempts, so the next connection loss gets the
		// full set of retries.
		reconnectCount = 0;
		Game.quitRequested = false;
	}

	/**
	 * Called once per frame by Game on the current scene; only modes 2, 5, 11 and 18 do work.
	 */
	public void tick() {
		switch (mode) {
			case 2:
				startLoading();
				break;

			case 5:
				retryConnect();
				break;

			case 11:
				uiDirty = true;
				chatScreen.handleInput();
				break;

			case 18:
				getBattleScene().update(true);
				break;

			default:
				break;
		}
	}

	/**
	 * Timeline per reconnect screen: after 5 seconds one login attempt is made; if the scene is
	 * still this one 65 seconds after creation, a new reconnect screen replaces it and raises the
	 * count. On the fourth screen, reconnectCount is 4, so the first tick gives up instead.
	 */
	private void retryConnect() {
		// After more than 3 attempts, stop and return to the game menu.
		if (!reconnectScheduled && reconnectCount > 3) {
			reconnectScheduled = true;
			returnToGameMenu("\u0415\u0441\u043b\u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c");
			return;
		}
		if (reconnectScheduled && System.currentTimeMillis() - startTime > 65000L) {
			TextUtil.closeConnection();
			Game.setScene(new GameTask((byte) 5, null));
		}
		if (!reconnectScheduled && System.currentTimeMillis() - startTime > 5000L) {
			reconnectScheduled = true;
			try {
				connect(Registry.getString("serverURL"));
				// Login message 9 carries user name, password and role name from Registry, the
				// device model with platformPath, a version field joining appVersion, a fixed tag
				// and the client serial with dashes, and a final zero byte.
				Game.sendMessage((short) 9, new Object[] {
					Registry.getString("userName"), Registry.getString("password"), Registry.getString("roleName"), (new StringBuffer()).append(getDeviceModel()).append(platformPath).toString(), (new StringBuffer()).append(appVersion).append("-").append("CCCCCPiP").append("-").append(Registry.getString("varClientSerial")).toString(), new Byte((byte) 0)
				}, false, false);
				// The new connection is registered with RequestQueue again after the login is
				// sent.
				RequestQueue.setListener(connection);
			} catch (Exception exception) {
				// After an earlier successful re-login, a failure retries. Otherwise it gives up
				// to the game menu.
				if (reconnecting)
					Game.setScene(new GameTask((byte) 5, null));
				else
					returnToGameMenu("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f!");
			} finally {
				try {
					// A short pause follows every attempt, successful or not.
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			}
		}
	}

	private void startLoading() {
		// Stage 49 means resume failed: no thread is started, and a key press returns to the game
		// menu.
		if (stage != 49) {
			if (task == null) {
				task = new Thread(this);
				task.start();
				// Battle stages 50 and 52 show a battle loading message; every other stage shows a
				// map loading message.
				if (stage == 50 || stage == 52)
					statusText = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0431\u043e\u044f ...";
				else
					statusText = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u043a\u0430\u0440\u0442\u044b ...";
			}
		} else if (Game.hasKeyPressed())
			returnToGameMenu(null);
	}

	/**
	 * Keeps at most 5 contacts, newest last. A repeat moves to the end. The player's own name, the
	 * system sender and negative sender ids are skipped.
	 */
	public static void addRecentContact(String contact, int senderId) {
		if (contact.equals(Game.player.name) || contact.equals("\u0421\u0438\u0441\u0442\u0435\u043c\u0430"))
			return;
		if (senderId < 0)
			return;
		// A repeated contact is removed and re-added so it moves to the end; with five contacts
		// already stored, the oldest at index 0 drops out before the new one is added.
		if (Game.recentChats.contains(contact))
			Game.recentChats.removeElement(contact);
		else
		if (Game.recentChats.size() == 5)
			Game.recentChats.removeElementAt(0);
		Game.recentChats.addElement(contact);
	}

	/**
	 * Sends command 81 as text: with mode "battle", 120 HP and 40 MP the line is "property rest
	 * battle 120 40".
	 */
	public static void sendProperty(String restMode) {
		Game.sendMessage((short) 81, new Object[] {
			(new StringBuffer()).append("property rest ").append(restMode).append(" ").append(Game.player.getStat(Combatant.CUR_HP)).append(" ").append(Game.player.getStat(Combatant.CUR_MP)).toString()
		}, false, false);
	}

	/**
	 * Stores the command for later unless it is null or the label that only opens the menu; either
	 * way the main menu is requested and the event log emptied.
	 */
	public static void onHotkeyCommand(String command) {
		if (command != null && !command.equals("\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043c\u0435\u043d\u044e"))
			Registry.put("hotkeyCommand", command);
		AssetLoader.enqueue("ui_mainmenu", true);
		Game.eventLog.removeAllElements();
	}

	public static void handleMenuAction(String action) {
		// Remembers the scene the action came from, so the chat forms opened here can return to
		// it.
		Game.previousTask = Game.scene;
		if (action.equals("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f")) {
			// This action steps frameDelay up by one and wraps it from 2 straight to -30, so the
			// values run ..., 0, 1, -30, -29, ...
			Game.frameDelay++;
			if (Game.frameDelay == 2)
				Game.frameDelay = -30;
		} else
		if (action.equals("\u041e\u0441\u0442\u0430\u0442\u043e\u043a"))
			sendProperty("normal");
		else
		if (action.equals("\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044c \u043a\u0430\u0440\u0442\u044b")) {
			// This action toggles settings[1] between 0 and 1, mirrors it into eventsDisabled, and
			// sends the whole settings array as command 141.
			PacketBuffer buffer = new PacketBuffer((short) 141);
			short settings[] = Game.settings;
			settings[1]++;
			if (settings[1] > 1)
				settings[1] = 0;
			Game.eventsDisabled = settings[1] == 1;
			try {
				buffer.writeShorts(settings);
			} catch (Exception exception) {
			}
			// The buffer is marked closed before finish, then submitted directly rather than
			// through Game.sendMessage.
			buffer.open = false;
			buffer.finish();
			sendPacket(buffer);
		} else
		if (action.equals("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b")) {
			// Leaving the game saves position and quest state with command 55, waits a second so
			// the message can go out, then returns to the game menu; loggingOut lets a command 56
			// reply do the same.
			byte data[] = Game.questState.snapshot();
			ChatMessage.current = null;
			loggingOut = true;
			Game.sendMessage((short) 55, new Object[] {
				new Short(Game.mapId), new Short(Game.player.worldX), new Short(Game.player.worldY), data, new Boolean(true)
			}, false, false);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			returnToGameMenu(null);
		} else
		if (action.equals("\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442")) {
			// A throwaway mode 2 screen owns the chat form and receives its commands; chatOpen
			// stops a second form from opening over the first.
			if (!Game.chatOpen) {
				(new GameTask((byte) 2, null)).openChat(false);
				Game.chatOpen = true;
			}
		} else
		if (action.equals("\u041e\u0442\u0432\u0435\u0442 \u0432 \u043f\u0440\u0438\u0432\u0430\u0442")) {
			if (!Game.chatOpen) {
				(new GameTask((byte) 2, null)).openChat(true);
				Game.chatOpen = true;
			}
		} else
		if (action.equals("\u0427\u0430\u0442\u044b"))
			Game.setScene(new GameTask((byte) 11, null));
		else
		if (action.equals("\u041e\u0441\u0442\u0430\u0432\u043b\u044f\u0442\u044c")) {
			// Leaving a team: the hint shown depends on whether the player led it, command 44 with
			// action 2 announces the departure, and local team state is reset before the scene
			// closes.
			String hint = "\u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u043f\u043e\u043a\u0438\u043d\u0443\u0442\u044c \u043a\u043e\u043c\u0430\u043d\u0434\u0443";
			if (Game.leadsTeam)
				hint = "\u0412\u0430\u0448\u0430 \u043a\u043e\u043c\u0430\u043d\u0434\u0430 \u0431\u044b\u043b\u0430 \u0440\u0430\u0441\u043f\u0443\u0449\u0435\u043d\u0430";
			Game.sendMessage((short) 44, new Object[] {
				new Integer(Game.teamId), new Integer(0), new Byte((byte) 2)
			}, false, false);
			Game.resetState();
			ScreenTask.showHint(hint, (byte) 0);
			Game.setScene(null);
		} else
		if (action.equals("\u041a\u0430\u0440\u0442\u044b \u0438\u0437 \u043c\u0435\u0440\u0442\u0432\u044b\u0445")) {
			// Closes the current scene and asks Game to move the player out of a stuck position.
			Game.setScene(null);
			Game.requestUnstuck();
		} else
		if (action.equals("\u0421\u043c\u0435\u043d\u0430 \u0440\u043e\u043b\u0435\u0439")) {
			// Switching roles saves state like leaving the game, then sets enterRoleList so the
			// menu that loads next goes to role selection.
			byte stateCopy[] = Game.questState.snapshot();
			loggingOut = true;
			Game.sendMessage((short) 55, new Object[] {
				new Short(Game.mapId), new Short(Game.player.worldX), new Short(Game.player.worldY), stateCopy, new Boolean(true)
			}, false, false);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			Registry.putInt("enterRoleList", 1);
			returnToGameMenu(null);
		}
	}

	/**
	 * Draws a style 3 frame and its text inset 4 pixels from the top-left corner; anchor 20 is TOP
	 * | LEFT.
	 */
	public static void drawLabel(Graphics graphics, int x, int y, int width, int height, String text) {
		drawFrame(graphics, 0, x, y, width, height, true, barColors[4], (byte) 3);
		graphics.setColor(0);
		graphics.drawString(text, x + 3 + 1, y + 3 + 1, 20);
	}

	private void drawStatus(Graphics graphics) {
		// Wraps the status to the screen width minus 28 pixels and draws it in a box at the
		// default position.
		String lines[] = TextUtil.wrapText(statusText, Game.screenWidth - 8 - 20, smallFont);
		TextUtil.drawBox(graphics, -1, -1, lines, null, null, 0);
	}

	/**
	 * Worker thread body; all exceptions are swallowed, so a failure ends the thread without
	 * reaching the caller.
	 */
	public void run() {
		if (probeOnly) {
			try {
				// The probe only records whether a socket connection could be opened, then closes
				// it.
				Connection probe = Connector.open("socket://127.0.0.1:135");
				serverReachable = true;
				try {
					probe.close();
				} catch (Exception e) {
				}
			} catch (Exception e) {
				serverReachable = false;
			}
		} else {
			try {
				switch (mode) {
					case 2:
						Game.eventLog.removeAllElements();
						switch (stage) {
							case 50:
								enterBattle();
								break;

							case 51:
								finishBattle();
								break;

							case 52:
								runSequence();
								break;

							default:
								resumeSession();
								break;
						}
						break;

					default:
						break;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Decodes packedPosition: 0x0123 (291) gives chapter 0x012 (18) and sub-map 3. Only when the
	 * chapter is already the current stage is the map loaded locally; otherwise command 11 asks
	 * the server.
	 */
	public void resumeSession() {
		try {
			short chapter = -1;
			if (packedPosition != -1)
				chapter = (short) (packedPosition >> 4 & 0xfff);
			if (packedPosition != -1 && chapter == Game.stageId) {
				Game.stageId = chapter;
				Game.mapId = packedPosition;
				// The low 4 bits select the sub-map; posX, posY and flipped come from the login
				// reply.
				Game.loadMap(packedPosition & 0xf, posX, posY, flipped, true);
				Game.setScene(null);
				// A team leader places its followers on the new map; a member whose recorded map
				// differs from the current one is moved here.
				if (Game.leadsTeam) {
					Game.placeFollowers(Game.mapId, Game.player.worldX, Game.player.worldY, (byte) -1);
					return;
				}
				if (Game.inTeam) {
					Actor self = Game.findTeamMember(Game.player.charId);
					if (self.faction != Game.mapId) {
						Game.placeActor(self, Game.mapId, Game.player.worldX, Game.player.worldY, (byte) -1);
						return;
					}
				}
				return;
			}
			// Otherwise the server is asked for the room. chapter is -1 when no position was saved.
			reconnecting = false;
			// Room request 11 carries the device model, -1, 1 and the chapter.
			Game.sendMessage((short) 11, new Object[] {
				getDeviceModel(), new Short((short) -1), new Short((short) 1), new Short(chapter)
			}, false, false);
			Game.player.path = null;
			Game.player.setState((byte) 0, true);
			// extraInfo is appended on its own line under the current status.
			statusText = (new StringBuffer()).append(statusText).append("\n").append(extraInfo).toString();
		} catch (IOException e) {
			// Stage 49 marks a failed resume. startLoading then waits for Game.canStart() and
			// falls back to the game menu.
			statusText = e.getMessage();
			// The exception's message becomes the status text shown to the player.
			stage = 49;
		}
	}

	public void enterBattle() {
		Game game = Game.instance;
		try {
			GameTask battle = game.openBattle(0);
			// In auto mode the bonus is baseLevel + 1, which alone is enough to send the refill
			// request even with an empty pool.
			int bonus = 0;
			if (Game.player.autoMode)
				bonus = Game.player.baseLevel + 1;
			int hp = 0;
			int mp = 0;
			int spareHp = 0;
			int spareMp = 0;
			// With settings[8] at 1 missing HP and MP are refilled from healthPool before the
			// fight; a notice is posted when the pool and bonus are both empty.
			if (Game.settings[8] == 1) {
				int pool = Game.player.healthPool;
				hp = Game.player.getStat(Combatant.MAX_HP) - Game.player.getStat(Combatant.CUR_HP);
				mp = Game.player.getStat(Combatant.MAX_MP) - Game.player.getStat(Combatant.CUR_MP);
				if (hp > 0 || mp > 0 || bonus > 0) {
					if (pool <= 0 && bonus <= 0)
						ChatMessage.postNotice("\u041a\u0440\u043e\u0432\u044c \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0430\u0441\u044c!");
					else
						sendProperty("battle");
				}
				if (pool < 0)
					pool = 0;
				// Pool cost scales down with level: level 20 and 240 missing HP cost 240 * 100 /
				// 120 = 200. With a pool of 150, HP is capped to 150 * 120 / 100 = 180 and nothing
				// is left for MP.
				int hpCost = hp * 100 / (100 + Game.player.baseLevel);
				int left;
				if (hpCost <= pool) {
					left = pool - hpCost;
				} else {
					hp = pool * (100 + Game.player.baseLevel) / 100;
					left = 0;
				}
				// MP is paid from what HP left over and capped the same way when that runs short.
				int mpCost = mp * 100 / (100 + Game.player.baseLevel);
				if (mpCost <= left) {
					int remaining = left - mpCost;
				} else {
					mp = left * (100 + Game.player.baseLevel) / 100;
				}
			} else
			if (bonus > 0)
				sendProperty("auto");
			// Enemies are generated locally from the chosen monster slot rather than read from the
			// server.
			Vector enemies = game.rollEnemies(monsterIndex);
			battle.getBattleScene().actorSlot = monsterIndex;
			battle.getBattleScene().enemyUnits = enemies;
			battle.getBattleScene().allyUnits.addElement(Game.player);
			Game.setScene(battle);
			// Healing is applied after the battle scene is set, and only when something was
			// refilled.
			if (hp != 0 || mp != 0) {
				Game.player.addHp(hp);
				Game.player.addMp(mp);
			}
		} catch (Throwable e) {
			// Any failure while setting up the battle clears the battle id, leaves the battle,
			// shows a hint and gives the player a 3000 grace timer.
			Game.currentBattleId = -1;
			Game.setScene(null);
			Game.instance.leaveBattle();
			ScreenTask.showHint("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442\u0441\u044f \u0431\u043e\u0440\u044c\u0431\u044b \u0441 \u0430\u043d\u043e\u043c\u0430\u043b\u044c\u043d\u043e\u0439", (byte) 10);
			Game.player.graceTimer = 3000;
		}
	}

	/**
	 * Creates the scene on first call and binds it to this screen; every later call returns the
	 * same instance.
	 */
	public SkillMenu getBattleScene() {
		if (battleScene == null) {
			battleScene = new SkillMenu();
			battleScene.init(this);
		}
		return battleScene;
	}

	/**
	 * Phase state machine run on the worker thread. -1 waits, and handleServerPacket moves it on:
	 * command 46 sets 2, command 48 sets 3 or 4. Phase 0 sends the request, 2 hands the battle to
	 * the battle screen, 3 ends, and 4 waits for Game.canStart() and then finishes the battle. The
	 * loop ends at phase 5.
	 */
	public void runSequence() {
		while (phase != 5) {
			switch (phase) {
				case -1:
					try {
						Thread.sleep(50L);
						// Waiting longer than 60 seconds for a reply moves to phase 4 with a
						// connection error message.
						if (System.currentTimeMillis() - startTime > 60000L) {
							statusText = "\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u044b \u0441\u043e \u0441\u0432\u044f\u0437\u044c\u044e! \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443!";
							phase = 4;
						}
						continue;
					} catch (Exception e) {
						continue;
					}

				case 0:
					// Phase 0 sends request 45 with team id and the monster's type code and keeps
					// its id in requestId so the command 46 reply can be matched.
					requestId = Game.sendMessage((short) 45, new Object[] {
						new Integer(Game.teamId), new Integer(Game.monsters[monsterIndex].typeCode)
					}, false, false);
					startTime = System.currentTimeMillis();
					phase = -1;
					statusText = "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430";
					continue;

				case 2:
					{
						// Copies this screen's battle state onto the battle screen before showing
						// it. Anything not copied here starts fresh.
						GameTask battle = Game.instance.openBattle(battleId);
						battle.getBattleScene().actorSlot = monsterIndex;
						battle.getBattleScene().enemyUnits = getBattleScene().enemyUnits;
						battle.getBattleScene().allyUnits = getBattleScene().allyUnits;
						battle.getBattleScene().turnCounter = getBattleScene().turnCounter;
						Game.setScene(battle);
						requestId = Game.sendMessage((short) 47, new Object[] {
							new Integer(battleId), new Integer(Game.teamId), new Integer(Game.player.charId)
						}, false, false);
						phase = 3;
						continue;
					}

				case 3:
					phase = 5;
					return;

				case 4:
					// The monster is deactivated, and the loop spins until a key press finishes
					// the battle.
					Game.monsters[monsterIndex].active = false;
					if (Game.hasKeyPressed()) {
						finishBattle();
						return;
					}
					continue;

				default:
					continue;
			}
		}
	}

	public void finishBattle() {
		// leaveBattle reloads the map, which empties the ScreenTask queue: it runs before the respawn.
		Game.instance.leaveBattle();
		if (Game.player.isDead() && !SkillMenu.autoBattle) {
			// A dead player outside auto battle is moved after 4000 ms to the packed value stageId
			// << 4 | facingDir & 0xf: stage 5 facing 2 gives 82.
			ScreenTask.scheduleDelayedMove(4000, (short) (Game.stageId << 4 | Game.facingDir & 0xf), Game.lastDirection, Game.lastAction, "\u0421\u043c\u044b\u0441\u043b \u0432 \u0442\u043e\u043c, \u0447\u0442\u043e\u0431\u044b \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043e\u0431\u0440\u0430\u0442\u043d\u043e \u0436\u0438\u0442\u044c ...");
		}
		// Player state and flags return to normal before the scene closes, so the map resumes with
		// a clean player.
		Game.player.state = 0;
		Game.player.resetFlags();
		Game.setScene(null);
		// Reward lists held back during the battle are shown now, oldest first.
		if (deferredEntries != null)
			while (deferredEntries.size() > 0) {
				addEntries((Object[]) deferredEntries.elementAt(0));
				deferredEntries.removeElementAt(0);
			}
	}

	/**
	 * Called by LCDUI for the forms built in buildChatForm and for mode 12 input forms; item 0 is
	 * always a TextField and item 1, in chat forms, a ChoiceGroup.
	 */
	public void commandAction(Command command, Displayable displayable) {
		Form form = (Form) displayable;
		if (chatForm == null)
			return;
		String title = chatTitle;
		String label = command.getLabel();
		if (mode == 12) {
			// In mode 12 one label discards input, emptying inputText and dropping the form, and
			// the other copies the field's text; both set inputActive and show the game canvas
			// again.
			if (label.equals("\u0427\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f")) {
				chatForm = null;
				Game.inputActive = true;
				Game.inputText = "";
				Game.display.setCurrent(Game.instance);
			} else
			if (label.equals("\u0414\u043e\u0441\u0442\u0438\u0433\u0430\u0442\u044c")) {
				Game.inputText = ((TextField) form.get(0)).getString();
				Game.inputActive = true;
				Game.display.setCurrent(Game.instance);
			}
			return;
		}
		if (title.equals("\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442")) {
			chatForm = null;
			// The text is trimmed once, and draft keeps it without any private-message prefix.
			String text = ((TextField) form.get(0)).getString().trim();
			String draft = text;
			int selection = ((ChoiceGroup) form.get(1)).getSelectedIndex();
			if (label.equals("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c")) {
				Game.chatText = null;
				int channel;
				// Index 4 exists only when buildChatForm appended a target after the four
				// channels; it sends as private channel -8 with the text prefixed, so target T and
				// text "hi" become "/T hi".
				if (selection == 4) {
					String target = ((ChoiceGroup) form.get(1)).getString(selection);
					channel = -8;
					text = (new StringBuffer()).append("/").append(target).append(" ").append(text).toString();
				} else {
					// Sending on a regular channel remembers it as the default for the next form.
					Game.chatSelection = selection;
					channel = channelCodes[selection];
				}
				// An empty trimmed message is not sent, although the form still closes.
				if (draft.length() > 0)
					Game.sendMessage((short) 72, new Object[] {
						new Integer(0), "", new Integer(channel), text
					}, false, false);
			} else {
				// The other command keeps the draft and channel, so the next form opens with them.
				Game.chatText = draft;
				Game.chatSelection = selection;
			}
			// A form opened from the chat list returns to that list; otherwise the map scene
			// resumes.
			if (Game.previousTask != null && Game.previousTask.mode == 11) {
				Game.setScene(Game.previousTask);
				Game.chatOpen = false;
				return;
			}
			Game.chatOpen = false;
			chatForm = null;
			Game.setScene(null);
			Game.display.setCurrent(Game.instance);
		} else
		if (title.equals("\u041e\u0442\u0432\u0435\u0442 \u0432 \u043f\u0440\u0438\u0432\u0430\u0442")) {
			chatForm = null;
			// In reply forms the ChoiceGroup holds recent contacts, and the selected one receives
			// the text as a private message.
			String text = ((TextField) form.get(0)).getString().trim();
			ChoiceGroup choice = (ChoiceGroup) form.get(1);
			String target = choice.getString(choice.getSelectedIndex());
			if (label.equals("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c")) {
				Game.chatText = null;
				String message = (new StringBuffer()).append("/").append(target).append(" ").append(text).toString();
				if (text.length() > 0)
					Game.sendMessage((short) 72, new Object[] {
						new Integer(0), "", new Integer(-8), message
					}, false, false);
			} else {
				Game.chatText = text;
			}
			Game.chatOpen = false;
			chatForm = null;
			if (Game.previousTask != null && Game.previousTask.mode == 11)
				Game.setScene(Game.previousTask);
			else
				Game.setScene(null);
			Game.display.setCurrent(Game.instance);
		}
	}

	/**
	 * Sets the small font first so every mode draws with it.
	 */
	public void render(Graphics graphics) {
		graphics.setFont(smallFont);
		switch (mode) {
			case 2:
				drawInfo(graphics);
				break;

			case 5:
				drawStatus(graphics);
				break;

			case 11:
				chatScreen.paint(graphics);
				break;

			case 18:
				getBattleScene().paint(graphics);
				break;

			default:
				break;
		}
	}

	/**
	 * Draws an outer box, an inner track one pixel narrower each side, a proportional fill and
	 * segment dividers; no fill is drawn when max or value is zero or below, which also avoids
	 * dividing by zero.
	 */
	public static void drawProgressBar(Graphics graphics, int x, int y, int width, int segments, int max, int value, int height) {
		graphics.setColor(6037760);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(11029504);
		x++;
		height--;
		graphics.fillRect(x, y, width - 2, height);
		int bottom = height + (y - 1);
		if (max > 0 && value > 0) {
			// Fill width is the inner width scaled: width 50, value 30, max 120 gives 48 * 30 /
			// 120 = 12 pixels.
			int filled = (width - 2) * value / max;
			graphics.setColor(16774400);
			graphics.fillRect(x, y, filled, bottom - y);
			graphics.setColor(14590792);
			graphics.drawLine(x, bottom, filled + x - 1, bottom);
		}
		graphics.setColor(6037760);
		// Dividers sit at x + width * i / segments: width 50 and 4 segments give offsets 12, 25
		// and 37.
		for (int i = 1; i < segments; i++)
			graphics.drawLine(x + width * i / segments, y, x + width * i / segments, bottom);

	}

	public static void updateLayout() {
		Game.menuWidth = Game.screenWidth;
		// Three lines are kept free: a 208 pixel screen with lineStep 16 gives 13 - 3 = 10 lines.
		visibleLines = Game.screenHeight / lineStep - 3;
	}

	/**
	 * Same as drawTextWithFont with colour -1, which keeps the glyphs' own colours.
	 */
	public static void drawText(String text, Graphics graphics, int x, int y, int style, int anchor) {
		drawTextWithFont(text, graphics, x, y, style, anchor, -1);
	}

	/**
	 * Style 2 uses TextUtil; styles 1, 3 and 4 draw each digit d as a sprite frame base + d,
	 * advancing by that frame's width. A colour other than -1 replaces white (0xFFFFFF) in the
	 * battle glyphs.
	 */
	public static void drawTextWithFont(String text, Graphics graphics, int x, int y, int style, int anchor, int color) {
		int offset = 0;
		if (style == 1) {
			for (int i = 0; i < text.length(); i++) {
				String ch = text.substring(i, i + 1);
				if (ch.equals(" ")) {
					// Style 1 uses base frame 14 for digits and frame 24 for '/', so "12/3" draws
					// frames 15, 16, 24, 17; a space advances by the width of frame 14.
					offset += Game.uiSprite.getFrameWidth(14);
				} else {
					int frame;
					if (ch.equals("/")) {
						frame = 24;
					} else {
						try {
							frame = Integer.parseInt(ch) + 14;
						} catch (NumberFormatException e) {
							// Characters with no glyph are skipped but still advance by frame 1's
							// width.
							offset += Game.uiSprite.getFrameWidth(1);
							continue;
						}
					}
					Game.uiSprite.draw(graphics, frame, x + offset, y, anchor);
					offset += Game.uiSprite.getFrameWidth(frame) + 1;
				}
			}
		} else if (style == 2) {
			TextUtil.drawNumericText(text, graphics, x, y, anchor);
		} else if (style == 3) {
			// Style 3 uses base 33 with '+' at 43 and '-' at 44, and centres each glyph on the pen
			// position by shifting it left half its width.
			for (int i = 0; i < text.length(); i++) {
				String ch = text.substring(i, i + 1);
				if (ch.equals(" ")) {
					offset += Game.battleUiSet.getWidth(33);
				} else {
					int frame;
					if (ch.equals("+")) {
						frame = 43;
					} else if (ch.equals("-")) {
						frame = 44;
					} else {
						try {
							frame = Integer.parseInt(ch) + 33;
						} catch (NumberFormatException e) {
							offset += Game.battleUiSet.getWidth(33);
							continue;
						}
					}
					if (color != -1)
						Game.battleUiSet.setReplaceColor(16777215, color);
					Game.battleUiSet.drawFrame(graphics, frame, x + offset - Game.battleUiSet.getWidth(frame) / 2, y, anchor);
					offset += Game.battleUiSet.getWidth(frame);
				}
			}
		} else if (style == 4) {
			// Style 4 uses base 21 with '+' at 31 and '-' at 32, centred the same way.
			for (int i = 0; i < text.length(); i++) {
				String ch = text.substring(i, i + 1);
				if (ch.equals(" ")) {
					offset += Game.uiSprite.getFrameWidth(21);
				} else {
					int frame;
					if (ch.equals("+")) {
						frame = 31;
					} else if (ch.equals("-")) {
						frame = 32;
					} else {
						try {
							frame = Integer.parseInt(ch) + 21;
						} catch (NumberFormatException e) {
							offset += Game.battleUiSet.getWidth(21);
							continue;
						}
					}
					if (color != -1)
						Game.battleUiSet.setReplaceColor(16777215, color);
					Game.battleUiSet.drawFrame(graphics, frame, x + offset - Game.battleUiSet.getWidth(frame) / 2, y, anchor);
					offset += Game.battleUiSet.getWidth(frame);
				}
			}
		}
	}

	/**
	 * Loading screen: black background, wrapped status text at 10 pixels from the left, then the
	 * logo above a bar that fills one pixel per frame.
	 */
	private void drawInfo(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		graphics.setColor(16777215);
		String lines[] = TextUtil.wrapToStrings((new StringBuffer()).append("\u0418\u043d\u0444\u043e: ").append(statusText).toString(), Game.menuWidth, smallFont);
		int y = 10;
		for (int i = 0; i < lines.length; i++) {
			Game.drawText(graphics, lines[i], 10, y, 20, 16777142);
			y += lineStep;
		}

		// Bar and logo images are loaded on first draw and kept in Game; load errors are ignored.
		if (Game.loadingBar == null)
			try {
				Game.loadingBar = new PipImage("loading");
			} catch (Exception e) {
			}
		if (Game.logoImage == null)
			try {
				Game.logoImage = Image.createImage("/wulin2.png");
			} catch (IOException e) {
			}
		// The bar is centred horizontally, and its top sits two text lines, two bar heights and a
		// 4 pixel margin above the bottom.
		int logoX = (Game.screenWidth - Game.loadingBar.getWidth(0)) / 2;
		int logoY = Game.screenHeight - 4 - lineStep * 2 - Game.loadingBar.getHeight(0) * 2;
		// Anchor 36 is BOTTOM | LEFT, so the logo's lower edge rests 3 pixels above the bar.
		graphics.drawImage(Game.logoImage, logoX, logoY - 3, 36);
		loadingProgress++;
		if (loadingProgress > Game.loadingBar.getWidth(0))
			loadingProgress = Game.loadingBar.getWidth(0);
		Game.loadingBar.drawFrame(graphics, 0, logoX, logoY, 20);
		// Frame 0 is the empty bar; clipping frame 1 to loadingProgress pixels reveals the filled
		// part.
		graphics.setClip(logoX, logoY, loadingProgress, Game.loadingBar.getHeight(0));
		Game.loadingBar.drawFrame(graphics, 1, logoX, logoY, 20);
		Game.flushDraw();
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		// Anchor 40 is BOTTOM | RIGHT, placing the footer one wide glyph in from the right edge.
		Game.drawText(graphics, "502.game.example", Game.screenWidth - cjkCharWidth, Game.screenHeight - lineStep * 2, 40, 16777142);
	}

	/**
	 * Starts the probe thread on first use, then picks a socket Listener for URLs starting with
	 * "socket" and a request-based one for anything else; start and RequestQueue registration
	 * follow in that order.
	 */
	public static void connect(String url) throws Exception {
		if (!probeStarted) {
			GameTask probe = new GameTask((byte) 2, null);
			probe.probeOnly = true;
			(new Thread(probe)).start();
			probeStarted = true;
		}
		if (url.startsWith("socket"))
			connection = new NetConnection(url);
		else
			connection = new RequestManager(url);
		connection.start();
		RequestQueue.setListener(connection);
	}

	/**
	 * Appends a received packet; processQueue later handles it on the thread that calls
	 * processQueue.
	 */
	public static void queueIncoming(PacketBuffer buffer) {
		incomingPackets.addElement(buffer);
	}

	/**
	 * When no connection exists, the packet is dropped. The requestId is returned either way.
	 */
	public static int sendPacket(PacketBuffer buffer) {
		if (connection != null)
			connection.submit(buffer);
		return buffer.requestId;
	}

	/**
	 * Records a pending command: the request id of the message sent, the token, and a 60000
	 * timeout.
	 */
	public static void beginPendingCommand(int token, short type) {
		retryState = new int[3];
		retryState[0] = Game.sendMessage(type, new Object[] {
			new Integer(token)
		}, false, false);
		retryState[1] = token;
		retryState[2] = 60000;
	}

	/**
	 * Drains incomingPackets first in, first out. Each packet goes to RequestQueue, then to
	 * AssetLoader, then to handleServerPacket unless a layer marked it consumed (builtin 138).
	 */
	public static void processQueue() {
		// Each packet is taken off the head before handling, so a packet that throws is not
		// handled again.
		while (incomingPackets.size() > 0) {
			PacketBuffer buffer = (PacketBuffer) incomingPackets.elementAt(0);
			incomingPackets.removeElementAt(0);
			Game.currentPacket = buffer;
			// The packet is removed from RequestQueue's active set before any handler runs.
			RequestQueue.removeFromActive(buffer);
			try {
				AssetLoader.visitAll(buffer);
				if (!buffer.consumed) {
					// AssetLoader's visitors may already have read the packet, so reading restarts
					// from the start of the payload.
					buffer.rewind();
					handleServerPacket(buffer);
				}
			} finally {
				// Game.currentPacket is cleared even when a handler throws. The exception still
				// propagates and leaves the rest of the queue for the next call.
				Game.currentPacket = null;
			}
			if (serverReachable) {
			}
		}
	}

	/**
	 * Dispatches one server packet by command. Most cases return; the ones that break (87 and 134)
	 * fall through to the friend status list read after the switch.
	 */
	public static void handleServerPacket(PacketBuffer buffer) {
		GameTask current = Game.scene;
		// A reply to the dialog's selected request clears that selection.
		if (buffer.requestId == ScreenTask.selectedId) {
			ScreenTask.selectedSlot = -1;
			ScreenTask.selectedId = -1;
		}
		switch (buffer.command) {
			case -1:
				{
					// Command -1 is an error reply: the failed command and a message. Waiting type
					// 9 dialogs for the same request get the message as their second text and flag
					// 1.
					short wireCommand = buffer.readShort();
					String payload = buffer.readString();
					for (int i = 0; i < ScreenTask.queue.size(); i++) {
						ScreenTask dialog = (ScreenTask) ScreenTask.queue.elementAt(i);
						if (dialog.requestId == buffer.requestId) {
							switch (dialog.getType()) {
								case 9:
									dialog.texts[1] = payload;
									dialog.params[1] = 1;
									break;

								default:
									break;
							}
						}
					}
					String text = payload;
					// Command 87 prefixes its message, then falls into the notice case; 97 shows a
					// hint; other commands only update dialogs.
					switch (wireCommand) {
						case 87:
							text = (new StringBuffer()).append("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043d\u0435\u0443\u0434\u0430\u0447\u0438:").append(payload).toString();
						// falls through
						case 23:
						case 38:
						case 40:
						case 72:
						case 132:
						case 2000:
							ChatMessage.postNotice(text);
							break;

						case 97:
							ScreenTask.showHint(text, (byte) 0);
							break;

						default:
							break;
					}
					// The failure is stored in quest state under key -1 with value false for this
					// request id.
					if (Game.questState != null)
						Game.questState.put(-1, buffer.requestId, false);
					retryState = null;
					return;
				}

			case 8:
				{
					// Login success: a mode 2 loading screen receives the saved position, the
					// player is created there, and its profile is loaded before the scene is
					// switched, so the new screen's run resumes the session.
					GameTask loader = new GameTask((byte) 2, null);
					int charId = buffer.readInt();
					String name = buffer.readString();
					buffer.readInt();
					loader.packedPosition = buffer.readShort();
					loader.flipped = false;
					loader.posX = buffer.readShort();
					loader.posY = buffer.readShort();
					Game.createPlayer(loader.posX, loader.posY);
					byte profile[] = buffer.readBytes();
					Game.player.load(name, profile, false);
					lastCharId = buffer.readInt();
					lastSlot = buffer.readInt();
					Game.player.charId = charId;
					loader.statusText = "\u0420\u043e\u043b\u044c \u0432 \u0443\u0441\u043f\u0435\u0445\u0435 \u0440\u0435\u0435\u0441\u0442\u0440\u0430";
					Game.setScene(loader);
					return;
				}

			case 10:
				// Re-login reply: byte 0 means success. The existing player is reloaded, the retry
				// count cleared, actors rebuilt, the team left with command 44 and any active
				// battle finished before loading resumes.
				if (buffer.readByte() == 0) {
					GameTask loader = new GameTask((byte) 2, null);
					int charId = buffer.readInt();
					String name = buffer.readString();
					buffer.readInt();
					loader.packedPosition = buffer.readShort();
					loader.flipped = false;
					loader.posX = buffer.readShort();
					loader.posY = buffer.readShort();
					byte profile[] = buffer.readBytes();
					Game.player.load(name, profile, true);
					lastCharId = buffer.readInt();
					lastSlot = buffer.readInt();
					Game.player.charId = charId;
					loader.statusText = "\u0414\u0430\u0436\u0435 \u0443\u0441\u043f\u0435\u0445 \u0432\u043d\u043e\u0432\u044c --";
					reconnectCount = 0;
					reconnecting = true;
					Game.rebuildActors();
					Game.sendMessage((short) 44, new Object[] {
						new Integer(Game.teamId), new Integer(0), new Byte((byte) 2)
					}, false, false);
					Game.resetState();
					try {
						if (Game.currentBattleId >= 0)
							loader.finishBattle();
					} catch (Exception e) {
					}
					Game.setScene(loader);
					return;
				}
				// Any other result byte closes the connection and opens a new reconnect screen.
				TextUtil.closeConnection();
				Game.setScene(new GameTask((byte) 5, null));
				return;

			case 11:
			case 12:
			case 20:
			case 50:
			case 52:
			case 67:
			case 80:
			case 230:
			case 3000:
				// These commands are handled by Game itself.
				Game.handlePacket(buffer);
				return;

			case 19:
				{
					// Resource version list: each entry is a flag byte, a name and a version.
					byte count = buffer.readByte();
					for (int i = 0; i < count; i++) {
						byte flag = buffer.readByte();
						String resource = buffer.readString();
						short version = buffer.readShort();
						// Names ending in ".etf.gz" get the render profile inserted: "map.etf.gz"
						// becomes "map_<profile>.etf.gz".
						if (resource.endsWith(".etf.gz")) {
							resource = (new StringBuffer()).append(resource.substring(0, resource.length() - 7)).append("_").append(getRenderProfile()).append(".etf.gz").toString();
						}
						int index = Game.resourceNames.indexOf(resource);
						if (index >= 0) {
							// A known resource with a different version is requested by name if it
							// belongs to the game menu; otherwise its version is set to -1 and its
							// flag stored so it is treated as stale.
							if (((Short) Game.resourceVersions.elementAt(index)).shortValue() != version) {
								if (isGameMenuKey(resource)) {
									Game.sendName(resource);
								} else {
									Game.resourceVersions.setElementAt(new Short((short) -1), index);
									Game.resourceRecordKeys.setElementAt(new Byte(flag), index);
								}
							}
						} else if (isGameMenuKey(resource) && version != 1) {
							// An unknown game menu resource is requested unless the server reports
							// version 1.
							Game.sendName(resource);
						}
					}
					return;
				}

			case 29:
				// Command 29 toggles icon 0 on or off.
				if (buffer.readBoolean()) {
					Game.activateIcon((byte) 0);
					return;
				}
				Game.deactivateIcon((byte) 0);
				return;

			case 39:
				{
					// Command 39: the player has created a team and leads it; the leader entry is
					// built from the player, and spare 2 marks the leader as in the roster command
					// below.
					Game.teamId = buffer.readInt();
					Game.inTeam = true;
					Game.leadsTeam = true;
					Game.commandRole = 1;
					Game.teamLeaderId = Game.player.charId;
					Actor leader = new Actor((byte) 1);
					leader.typeCode = Game.teamLeaderId;
					leader.following = true;
					leader.spare = 2;
					leader.faction = Game.mapId;
					leader.posX = Game.player.worldX;
					leader.posY = Game.player.worldY;
					leader.name = Game.player.name;
					leader.sprite = Game.player.sprite;
					leader.variant = Game.player.gender;
					Game.updateTeamMember(leader);
					return;
				}

			case 40:
				{
					Game.teamId = buffer.readInt();
					Game.teamLeaderId = buffer.readInt();
					String name = buffer.readString();
					buffer.readInt();
					// A team invitation dialog with a 60000 timeout and its text wrapped to the
					// screen width minus 50.
					ScreenTask invite = new ScreenTask(11, 2, 1);
					invite.texts[0] = (new StringBuffer()).append(name).append("\u041f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u0435\u043c \u0432\u0430\u0441 \u043f\u0440\u0438\u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f \u043a \u043a\u043e\u043c\u0430\u043d\u0434\u0435.").toString();
					invite.params[0] = 60000;
					invite.params[1] = 0;
					invite.texts = TextUtil.wrapText(invite.texts[0], Game.screenWidth - 50, smallFont);
					// During a battle, if a higher priority dialog is in the way, the invite is
					// declined at once with command 41 and answer 1.
					if (Game.currentBattleId >= 0 && ScreenTask.hasHigherPriority(invite)) {
						Game.sendMessage((short) 41, new Object[] {
							new Integer(Game.teamId), new Byte((byte) 1), ""
						}, false, false);
						return;
					}
					ScreenTask.enqueue(invite);
					return;
				}

			case 41:
				{
					buffer.readInt();
					byte answer = buffer.readByte();
					String notice = buffer.readString();
					// Answer 0 needs no notice; any other answer posts a notice with the server's
					// text appended.
					if (answer == 0)
						return;
					ChatMessage.postNotice((new StringBuffer()).append("\u0413\u0440\u0443\u043f\u043f\u0430 \u043f\u0440\u0435\u0434\u043b\u043e\u0436\u0438\u043b\u0430 \u0431\u0443\u0434\u0435\u0442 \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0430.").append(notice).toString());
					return;
				}

			case 42:
				{
					// Team roster: the first member listed is the leader (spare 2), the rest get
					// spare 1; ready 0 means not following.
					Game.teamId = buffer.readInt();
					byte count = buffer.readByte();
					for (int i = 0; i < count; i++) {
						int memberId = buffer.readInt();
						byte ready = buffer.readByte();
						String name = buffer.readString();
						Actor source = Game.findActor(memberId);
						Actor member = new Actor((byte) 1);
						// While the player leads, its own entry is skipped; it was added when the
						// team was created.
						if (memberId != Game.player.charId || !Game.leadsTeam) {
							// A member already known as an actor is copied; otherwise a
							// placeholder is built, with the player's own data for the player and
							// default sprite, map -1 and position 0, 0 for others.
							if (source != null) {
								try {
									member.copyFrom(source, true);
								} catch (Exception ignored) {
								}
							} else {
								member.typeCode = memberId;
								if (memberId == Game.player.charId) {
									member.faction = Game.mapId;
									member.posX = Game.player.worldX;
									member.posY = Game.player.worldY;
									member.sprite = Game.player.sprite;
									member.variant = Game.player.gender;
								} else {
									member.faction = -1;
									member.posX = 0;
									member.posY = 0;
									member.sprite = Game.defaultNpcSets[0];
									member.variant = 0;
								}
							}
							if (i == 0) {
								Game.teamLeaderId = memberId;
								member.spare = 2;
							} else {
								member.spare = 1;
							}
							if (ready == 0)
								member.following = false;
							else
								member.following = true;
							member.name = name;
							Game.updateTeamMember(member);
							// New members other than the player become world entries; existing
							// actors only get the new rank and following flags.
							if (source == null) {
								if (memberId != Game.player.charId)
									Game.addEntry(member, true);
							} else {
								source.spare = member.spare;
								source.following = member.following;
							}
						}
					}
					Game.reorderTeam();
					// Receiving a roster while not in a team means joining as a member.
					if (!Game.inTeam) {
						Game.inTeam = true;
						Game.leadsTeam = false;
						Game.commandRole = 0;
					}
					return;
				}

			case 43:
				ScreenTask.showHint("\u0427\u0442\u043e\u0431\u044b \u0432\u0441\u0442\u0443\u043f\u0438\u0442\u044c \u0432 \u0440\u044f\u0434\u044b \u043f\u0440\u043e\u0432\u0430\u043b", (byte) 0);
				return;

			case 44:
				{
					buffer.readInt();
					int charId = buffer.readInt();
					byte action = buffer.readByte();
					// Action 2 is leaving. A leaving leader dissolves the team, and the player is
					// moved to the leader's spot if they share a map and the player is following;
					// a leaving player resets its own state; anyone else is just removed.
					if (action == 2) {
						Actor member = Game.findTeamMember(charId);
						if (member != null) {
							String hint = (new StringBuffer()).append("").append(member.typeCode == Game.player.charId ? "\u0412\u044b" : member.name).append("\u041f\u043e\u043a\u0438\u043d\u0443\u043b \u0433\u0440\u0443\u043f\u043f\u0443").toString();
							if (member.typeCode == Game.teamLeaderId) {
								hint = (new StringBuffer()).append(hint).append("\u0412\u0430\u0448\u0430 \u043a\u043e\u043c\u0430\u043d\u0434\u0430 \u0431\u044b\u043b\u0430 \u0440\u0430\u0441\u043f\u0443\u0449\u0435\u043d\u0430").toString();
								if (member.faction == Game.mapId && Game.commandRole == 1)
									Game.player.setPosition((short) member.posX, (short) member.posY);
								Game.resetState();
							} else
							if (member.typeCode == Game.player.charId) {
								Game.resetState();
							} else {
								Game.removeTeamMember(member.typeCode);
							}
							ScreenTask.showHint(hint, (byte) 0);
						}
					} else {
						Actor member = Game.findTeamMember(charId);
						if (member != null) {
							// Action 1 starts following and drops the member's current path; other
							// actions stop following and, for the player, snap to the leader's
							// position when on the same map.
							if (action == 1) {
								member.following = true;
								member.path = null;
							} else {
								member.following = false;
								Actor leader = Game.findActor(Game.teamLeaderId);
								if (leader != null && leader.faction == Game.mapId && charId == Game.player.charId) {
									Game.player.path = null;
									Game.player.setPosition((short) leader.posX, (short) leader.posY);
								}
							}
							// The player's commandRole mirrors its following state.
							if (charId == Game.player.charId) {
								if (action == 1) {
									Game.commandRole = 1;
									Game.player.changeState((byte) 5);
								} else {
									Game.commandRole = 0;
								}
							}
						}
					}
					Game.reorderTeam();
					return;
				}

			case 46:
				{
					// Command 46 starts a battle. The chat list screen counts as no screen.
					if (current != null && current.mode == 11)
						current = null;
					// Replies are matched on buffer.requestId against requestId. A mismatch is ignored
					// unless a battle screen is showing.
					if (current != null && buffer.requestId != current.requestId && current.mode != 18)
						return;
					// On a battle screen an idle scene ignores the packet; otherwise the player is
					// reset and a new loading screen takes over.
					if (current != null && current.mode == 18) {
						SkillMenu scene = current.getBattleScene();
						if (scene == null || scene.state == SkillMenu.STATE_IDLE)
							return;
						Game.player.reset(true);
						current = null;
					}
					Game.instance.leaveBattle();
					// Without a matching screen, a stage 52 screen is created in phase -1 so
					// runSequence has a target; its requestId is taken from this packet.
					if (current == null) {
						current = new GameTask((byte) 2, null);
						current.stage = 52;
						current.phase = -1;
						current.requestId = buffer.requestId;
						Game.setScene(current);
					}
					current.battleId = buffer.readInt();
					current.targetIndex = buffer.readInt();
					// The monster index is updated only when the sender is a visible actor;
					// otherwise the previous value stays.
					int monsterIndex = Game.indexOfVisibleActor(buffer.readInt());
					if (monsterIndex != -1)
						current.monsterIndex = monsterIndex;
					current.getBattleScene().turnCounter = buffer.readShort();
					byte count = buffer.readByte();
					Vector enemies = new Vector(count);
					current.getBattleScene().enemyUnits = enemies;
					for (int i = 0; i < count; i++) {
						int hp = buffer.readInt();
						int mp = buffer.readInt();
						int maxHp = buffer.readInt();
						int maxMp = buffer.readInt();
						int typeId = buffer.readInt();
						String name = buffer.readString();
						short level = buffer.readShort();
						byte templateIndex = buffer.readByte();
						AvatarSprite enemy = new AvatarSprite(hp, mp, (short) typeId, name);
						// A single enemy takes quadrant 2; several enemies take quadrants 1, 2, 3
						// in order.
						enemy.setQuadrant(count == 1 ? (byte) 2 : (byte) (i + 1));
						enemy.enemyIndex = (byte) i;
						enemy.baseLevel = level;
						enemy.curStats[Combatant.MAX_HP] = maxHp;
						enemy.curStats[Combatant.MAX_MP] = maxMp;
						enemy.unitId = i;
						// The + binds tighter than |, so this is (currentRoom << 4) | (templateIndex +
						// 1). For room 5 and templateIndex 2 that gives 80 | 3 = 83.
						enemy.spriteId = (short) (Game.stageId << 4 | templateIndex + 1);
						enemies.addElement(enemy);
					}
					// The player is always added as an ally; phase 2 then tells runSequence to
					// open the battle.
					if (current.getBattleScene().allyUnits == null)
						current.getBattleScene().allyUnits = new Vector();
					current.getBattleScene().allyUnits.addElement(Game.player);
					current.phase = 2;
					return;
				}

			case 48:
				// current must be non-null here. buffer.requestId carries the request id this reply
				// answers.
				if (buffer.requestId == current.requestId) {
					// Result 0 ends the sequence and closes the screen; any other result moves to
					// phase 4 and shows the server's reply as status.
					byte result = buffer.readByte();
					String reply = buffer.readString();
					if (result == 0) {
						current.phase = 3;
						Game.setScene(null);
						return;
					}
					current.phase = 4;
					current.statusText = reply;
					Game.setScene(current);
				}
				return;

			case 49:
				{
					// Command 49 adds allies to the running battle; with no active scene the rest
					// of the packet is left unread.
					buffer.readInt();
					buffer.readInt();
					GameTask battle = Game.getActiveScene();
					if (battle == null)
						return;
					byte count = buffer.readByte();
					int memberIds[] = new int[count];
					// Allies are built in a copy of the current list, which replaces the original
					// only after every entry is read.
					Vector allies = new Vector(battle.getBattleScene().allyUnits.size());
					for (int i = 0; i < battle.getBattleScene().allyUnits.size(); i++)
						allies.addElement(battle.getBattleScene().allyUnits.elementAt(i));

					// Screen slots go 2, 1, 3, 4, 5 for entries 0 to 4, so the first member is
					// centred and the second placed to its left.
					byte slotCounter = 1;
					for (int i = 0; i < count; i++) {
						memberIds[i] = buffer.readInt();
						Avatar unit = null;
						for (int j = 0; j < battle.getBattleScene().allyUnits.size(); j++) {
							Avatar match = (Avatar) battle.getBattleScene().allyUnits.elementAt(j);
							if (match.charId == memberIds[i]) {
								unit = match;
								break;
							}
						}

						// Even when the member is already an ally, the name, gender and rank are
						// read and thrown away. Each entry is read in wire order, so skipping
						// these reads would misalign every later field.
						if (unit == null) {
							unit = new Avatar(null, (short) 0, (short) 0);
							unit.charId = memberIds[i];
							unit.name = buffer.readString();
							unit.gender = buffer.readByte();
							unit.rankRaw = buffer.readByte();
						} else {
							buffer.readString();
							buffer.readByte();
							buffer.readByte();
						}
						unit.initState((byte) 2);
						if (i == 0)
							unit.setScreenSlot((byte) 2);
						else
						if (slotCounter == 2)
							unit.setScreenSlot((byte) 1);
						else
							unit.setScreenSlot(slotCounter);
						slotCounter++;
						// For the player, bonus, percent and fixed HP and MP modifiers are zeroed
						// so the maxima read next are used as sent.
						if (unit.charId == Game.player.charId) {
							unit.bonusStats[Combatant.MAX_HP] = 0;
							unit.bonusStats[Combatant.MAX_MP] = 0;
							unit.pctStats[Combatant.MAX_HP] = 0;
							unit.pctStats[Combatant.MAX_MP] = 0;
							unit.fixedStats[Combatant.MAX_HP] = 0;
							unit.fixedStats[Combatant.MAX_MP] = 0;
						}
						// Current HP and MP are stored both in the stats and in the snapshots.
						unit.curStats[Combatant.CUR_HP] = unit.hpSnapshot = buffer.readInt();
						unit.curStats[Combatant.CUR_MP] = unit.mpSnapshot = buffer.readInt();
						unit.curStats[Combatant.MAX_HP] = buffer.readInt();
						unit.curStats[Combatant.MAX_MP] = buffer.readInt();
						unit.unitId = buffer.readByte();
						unit.baseLevel = buffer.readShort();
						unit.state = 1;
						// Units not already in the list are appended; existing ones were updated
						// in place.
						int found = 0;
						for (int j = 0; j < allies.size(); j++)
							if (((Avatar) allies.elementAt(j)).charId == memberIds[i]) {
								found = 1;
								break;
							}

						if (found == 0)
							allies.addElement(unit);
					}

					battle.getBattleScene().allyUnits = allies;
					Game.dirtyCount = 0;
					return;
				}

			case 56:
				// Only acted on while logging out, where it completes the return to the game menu.
				if (loggingOut)
					returnToGameMenu(null);
				return;

			case 60:
				{
					// Duel challenge: challenger id, name, a second id, level, stake and duel id,
					// with a 60000 timeout.
					ScreenTask challenge = new ScreenTask(10, 6, 1);
					challenge.params[0] = buffer.readInt();
					challenge.texts[0] = buffer.readString();
					challenge.params[1] = buffer.readInt();
					challenge.params[2] = buffer.readShort();
					challenge.params[3] = buffer.readInt();
					challenge.params[4] = buffer.readInt();
					challenge.params[5] = 60000;
					// First flag selects the ring wording; the second flag asks for a prompt,
					// while false means the challenge is accepted at once when possible.
					boolean ringMatch = buffer.readBoolean();
					if (buffer.readBoolean()) {
						// Challenges are possible only outside battle, with no higher priority
						// dialog, when not a follower and with no asset work running; otherwise
						// command 63 declines with a fixed busy message.
						if (Game.currentBattleId < 0 && !ScreenTask.hasHigherPriority(challenge) && (Game.commandRole != 1 || Game.leadsTeam) && !AssetLoader.hasWork()) {
							if (ringMatch) {
								challenge.texts[0] = (new StringBuffer()).append(challenge.texts[0]).append(" ").append(challenge.params[2]).append("\u041e\u0441\u043f\u043e\u0440\u0438\u0442\u044c \u0432\u0430\u0448 \u043a\u043b\u0430\u0441\u0441 \u043a\u043e\u043b\u044c\u0446\u043e!").toString();
							} else {
								challenge.texts[0] = (new StringBuffer()).append(challenge.texts[0]).append(" ").append(challenge.params[2]).append("\u043b\u0432\u043b \u043f\u0440\u0435\u0434\u043b\u0430\u0433\u0430\u0435\u0442 \u0432\u0430\u043c \u0414\u0443\u044d\u043b\u044c").toString();
								// A positive stake adds a formatted price to the question.
								if (challenge.params[3] > 0) {
									challenge.texts[0] = (new StringBuffer()).append(challenge.texts[0]).append(", \u0441\u0442\u0430\u0432\u043a\u0430!").append(TextUtil.formatPrice(challenge.params[3])).append("?").toString();
								}
							}
							challenge.texts = TextUtil.wrapText(challenge.texts[0], Game.screenWidth - 50, smallFont);
							ScreenTask.enqueue(challenge);
							return;
						}
						Game.sendMessage((short) 63, new Object[] {
							new Byte((byte) 0), "\u042f \u0431\u044b\u043b \u0437\u0430\u043d\u044f\u0442, \u0438 \u0442\u0430\u043a \u0431\u0443\u0434\u0435\u0442 \u0438\u0433\u0440\u0430\u0442\u044c", new Integer(challenge.params[4])
						}, false, false);
						return;
					}
					// Auto-accept sends command 64 with the player's level and records the duel
					// id.
					if (Game.currentBattleId < 0 && !ScreenTask.hasHigherPriority(challenge) && (Game.commandRole != 1 || Game.leadsTeam) && !AssetLoader.hasWork()) {
						AssetLoader.unwindTo(null, 0);
						Game.sendMessage((short) 64, new Object[] {
							new Integer(challenge.params[4]), new Short(Game.player.baseLevel)
						}, false, false);
						Game.duelId = challenge.params[4];
						return;
					}
					Game.sendMessage((short) 63, new Object[] {
						new Byte((byte) 0), "\u042f \u0431\u044b\u043b \u0437\u0430\u043d\u044f\u0442, \u0438 \u0442\u0430\u043a \u0431\u0443\u0434\u0435\u0442 \u0438\u0433\u0440\u0430\u0442\u044c", new Integer(challenge.params[4])
					}, false, false);
					return;
				}

			case 61:
				// Command 61 leaves any battle in progress and records the duel id.
				if (Game.currentBattleId >= 0)
					Game.instance.leaveBattle();
				Game.duelId = buffer.readInt();
				return;

			case 63:
				{
					buffer.readByte();
					String reason = buffer.readString();
					buffer.readInt();
					ChatMessage.postNotice((new StringBuffer()).append("\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d:").append(reason).toString());
					return;
				}

			case 65:
				{
					// Duel start: duel id, then the ids of one side, then both sides' full
					// entries.
					Game.duelId = buffer.readInt();
					byte count = buffer.readByte();
					int sideIds[] = new int[count];
					// isLocal is true when the player is in the first id list; it flips after each
					// side, so whichever side holds the player fills allies and the other fills
					// enemies.
					boolean isLocal = false;
					for (int i = 0; i < count; i++) {
						sideIds[i] = buffer.readInt();
						if (sideIds[i] == Game.player.charId)
							isLocal = true;
					}
					int localIds[] = null;
					Avatar allies[] = new Avatar[5];
					AvatarSprite enemies[] = new AvatarSprite[5];
					for (int side = 0; side < 2; side++) {
						byte members = buffer.readByte();
						if (isLocal)
							localIds = new int[members];
						for (int i = 0; i < members; i++) {
							int charId = buffer.readInt();
							if (isLocal)
								localIds[i] = charId;
							readCharacterEntry(buffer, isLocal, charId, allies, enemies);
						}
						isLocal = !isLocal;
					}
					short turnCounter = buffer.readShort();
					Vector allyList = new Vector();
					Vector enemyList = new Vector();
					// Allies are ordered by the local side's ids; enemies keep their slot order.
					for (int i = 0; i < localIds.length; i++) {
						for (int j = 0; j < 5; j++) {
							if (allies[j] != null && allies[j].charId == localIds[i])
								allyList.addElement(allies[j]);
						}
					}
					for (int i = 0; i < enemies.length; i++) {
						if (enemies[i] != null)
							enemyList.addElement(enemies[i]);
					}
					AssetLoader.unwindTo(null, 0);
					GameTask duel = Game.instance.openBattle(Game.duelId);
					duel.getBattleScene();
					// Duels always run in auto battle.
					SkillMenu.autoBattle = true;
					duel.getBattleScene().allyUnits = allyList;
					duel.getBattleScene().enemyUnits = enemyList;
					duel.getBattleScene().turnCounter = turnCounter;
					Game.setScene(duel);
					// A follower stops here; anyone else turns off auto mode and notifies the
					// server with command 221.
					if (Game.inTeam && !Game.leadsTeam)
						return;
					Game.player.autoMode = false;
					Game.sendMessage((short) 221, new Object[] {
						new Byte((byte) 0)
					}, false, false);
					return;
				}

			case 72:
				{
					// Chat message: sender id, sender name, channel and text, plus an optional
					// target string.
					ScreenTask chat = new ScreenTask(1000, 5, 4);
					chat.params[0] = buffer.readInt();
					chat.texts[0] = buffer.readString();
					chat.params[1] = buffer.readInt();
					chat.texts[1] = buffer.readString();
					// A sender for whom Game.hasName is true is dropped before the rest is read.
					if (Game.hasName(chat.params[0]))
						return;
					// The target may be absent; a failed read leaves it null.
					try {
						chat.texts[2] = buffer.readString();
					} catch (Exception e) {
					}
					ChatMessage message = new ChatMessage(chat.params[1], chat.texts[1]);
					message.setSource(chat.params[0], chat.texts[0]);
					message.setTarget(chat.texts[2]);
					ChatMessage.post(message);
					// Messages in the private category add their sender to recent contacts.
					if (message.category == ChatMessage.categoryOf(-8))
						addRecentContact(chat.texts[0], message.sender);
					return;
				}

			case 82:
				// Hint text and hint type, then the pending command record is cleared.
				ScreenTask.showHint(buffer.readString(), buffer.readByte());
				retryState = null;
				return;

			case 87:
				{
					// Friend or blacklist change: list type 1 is friends and 2 the blacklist;
					// change 1 adds and 2 removes.
					Integer playerId = new Integer(buffer.readInt());
					byte listType = buffer.readByte();
					String name = buffer.readString();
					byte change = buffer.readByte();
					if (listType == 1) {
						if (change == 1) {
							boolean online = buffer.readBoolean();
							buffer.readShort();
							short level = -1;
							// The level is sent only for friends online; offline friends are
							// stored with level -1.
							if (online)
								level = buffer.readShort();
							String entry[] = {
								name, online ? "\u041e\u043d\u043b\u0430\u0439\u043d" : "Offline", String.valueOf(level)
							};
							Game.friends.put(playerId, entry);
							break;
						}
						if (change == 2)
							Game.friends.remove(playerId);
						break;
					}
					if (listType == 2) {
						if (change == 1) {
							Game.blacklist.put(playerId, name);
							break;
						}
						if (change == 2)
							Game.blacklist.remove(playerId);
					}
					// Every path of this case breaks into the friend status list read after the
					// switch.
					break;
				}

			case 88:
				{
					short id = buffer.readShort();
					String path = buffer.readString();
					// The pending job is taken by request id, but updated only when its key matches
					// the one sent back.
					PendingItem job = PendingItem.removeById(buffer.requestId);
					if (job != null && job.key == id)
						job.description = path;
					return;
				}

			case 90:
				// Time sync: serverTimeBase is reset, and the local timestamp taken with it.
				serverTimeBase = buffer.readInt();
				localTimeBase = System.currentTimeMillis();
				return;

			case 94:
				applyInventoryUpdate(buffer);
				retryState = null;
				return;

			case 96:
				// Command 96 sets the quit flag; returnToGameMenu clears it again.
				Game.quitRequested = true;
				return;

			case 102:
				// Command 102 carries descriptions keyed by request id; the subtype byte picks the
				// receiver.
				switch (buffer.readByte()) {
					case 4:
					case 5:
						{
							String info = buffer.readString();
							ProgressItem item = ProgressItem.takeById(buffer.requestId);
							if (item != null)
								item.name = info;
							return;
						}

					case 6:
						{
							// Subtype 6 is map text, accepted only while the map is not loaded
							// yet.
							if (!Game.mapLoaded) {
								String content = buffer.readString();
								int packed = MapData.removePendingRequest(buffer.requestId);
								// An answer to no waiting request is dropped.
								if (packed == -1)
									return;
								// removePendingRequest's result carries one key in the upper 24 bits and
								// another in the low 8 bits.
								MapData.storeText(packed >> 8 & 0xffffff, packed & 0xff, content);
								MapData.infoRequested = false;
								Game.mapLoaded = true;
							}
							return;
						}

					case 7:
						return;

					default:
						{
							String content = buffer.readString();
							// The default subtype fills an item's description, with a fixed text
							// when empty, and marks it pending.
							Item item = Item.takePending(buffer.requestId);
							if (item != null) {
								item.description = content;
								if (content.equals(""))
									item.description = "\u041d\u0435\u0442 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f";
								item.pending = true;
							}
							buffer.rewind();
							return;
						}
				}

			case 108:
				{
					short key = buffer.readShort();
					buffer.readShort();
					boolean value = buffer.readBoolean();
					// Stores a quest flag under its key and this packet's request id.
					Game.questState.put(key, buffer.requestId, value);
					return;
				}

			case 130:
				{
					// Guild created: tag and tier are set, the cost is taken from gold and a hint
					// shows the name and price.
					String guild = buffer.readString();
					byte tier = buffer.readByte();
					int cost = buffer.readInt();
					Game.player.tag = guild;
					Game.player.tier = tier;
					Game.player.gold -= (long) cost;
					ScreenTask.showHint((new StringBuffer()).append("\u0423\u0441\u043f\u0435\u0445 \u0432 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0438 \u0431\u0430\u043d\u0434\u044b:").append(guild).append(" , ").append("\u0417\u0430\u0442\u0440\u0430\u0442\u044b").append(TextUtil.formatPrice(cost)).toString(), (byte) 0);
					return;
				}

			case 132:
				{
					int charId = buffer.readInt();
					String guild = buffer.readString();
					byte tier = buffer.readByte();
					// Guild updates for other characters are ignored.
					if (charId == Game.player.charId) {
						Game.player.tag = guild;
						Game.player.tier = tier;
					}
					return;
				}

			case 134:
				break;

			case 141:
				// Settings arrive as shorts in array order, then Game.applySettings applies them.
				for (int i = 0; i < Game.settings.length; i++)
					Game.settings[i] = buffer.readShort();
				Game.applySettings();

				// settings[0] at 1 clears world entries and active sprites, resetting team state
				// first when in a team.
				if (Game.settings[0] == 1) {
					if (Game.inTeam)
						Game.resetState();
					Game.entryMap.clear();
					Game.activeSprites.removeAllElements();
				}
				return;

			case 144:
				{
					// A true flag carries a skills blob; false carries six fields that are read
					// and discarded.
					if (buffer.readBoolean()) {
						byte data[] = buffer.readBytes();
						try {
							ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
							DataInputStream in = new DataInputStream(byteStream);
							Game.player.readSkills(in);
							Game.player.refreshStats();
							return;
						} catch (Exception e) {
							return;
						}
					}
					buffer.readByte();
					buffer.readInt();
					buffer.readInt();
					buffer.readByte();
					buffer.readInt();
					buffer.readInt();
					return;
				}

			case 153:
				Game.finishTask(buffer.readShort(), (byte) 1);
				return;

			case 221:
				Game.player.autoMode = false;
				ChatMessage.postNotice(buffer.readString());
				return;

			case 222:
				{
					// Same skills blob as command 144, without the flag.
					byte data[] = buffer.readBytes();
					try {
						ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
						DataInputStream in = new DataInputStream(byteStream);
						Game.player.readSkills(in);
						Game.player.refreshStats();
						return;
					} catch (Exception e) {
						return;
					}
				}

			case 226:
				ScreenTask.openUiScreen(buffer.readString(), buffer.readString());
				retryState = null;
				return;

			case 260:
				// lastUpdate is now plus the given seconds: 30 gives now + 30000 ms.
				Game.lastUpdate = System.currentTimeMillis() + buffer.readInt() * 1000L;
				Game.playerName = buffer.readString();
				return;

			case 1000:
				{
					byte count = buffer.readByte();
					for (int i = 0; i < count; i++) {
						int ownerId = buffer.readInt();
						// Positions come as tile coordinates or as pixels to convert.
						boolean tileCoords = buffer.readBoolean();
						byte tileX;
						byte tileY;
						if (tileCoords) {
							tileX = buffer.readByte();
							tileY = buffer.readByte();
						} else {
							short pixelX = buffer.readShort();
							short pixelY = buffer.readShort();
							// With 16 pixel tiles, pixel (40, 64) becomes tile (40 / 16 + 1, 64 /
							// 16 - 1) = (3, 3).
							tileX = (byte) (pixelX / Game.tileWidth + 1);
							tileY = (byte) (pixelY / Game.tileHeight - 1);
						}
						byte actionType = buffer.readByte();
						short delay = buffer.readShort();
						String name = buffer.readString();
						Actor actor = new Actor((byte) 2);
						actor.posX = tileX;
						actor.posY = tileY;
						actor.actionType = actionType;
						actor.name = name;
						actor.typeCode = ownerId;
						// The delay arrives in seconds and is stored in milliseconds.
						actor.startTime = delay * 1000;
						actor.solid = buffer.readBoolean();
						actor.faction = buffer.readShort();
						// Action type 80 carries rows of particle shorts and an optional colour; a
						// missing colour leaves -1.
						if (actionType == 80) {
							actor.color = -1;
							byte rows = buffer.readByte();
							actor.particleMap = new short[rows][];
							for (int j = 0; j < rows; j++)
								actor.particleMap[j] = buffer.readShorts();

							try {
								actor.color = buffer.readInt();
							} catch (Exception e) {
							}
						}
						Game.addActor(actor);
					}
					return;
				}

			case 3001:
				// HP and MP restores are applied only outside battle.
				if (Game.currentBattleId < 0) {
					int restore[] = buffer.readInts();
					Game.player.addHp(restore[0]);
					Game.player.addMp(restore[1]);
				}
				return;

			case 4000:
				{
					byte count = buffer.readByte();
					for (int i = 0; i < count; i++) {
						int charId = buffer.readInt();
						byte order = buffer.readByte();
						// Each listed character's turn order is written to the matching unit of
						// the active battle.
						for (int j = 0; j < Game.getActiveScene().battleScene.allUnits.length; j++) {
							if (charId == Game.getActiveScene().battleScene.allUnits[j].charId) {
								Game.getActiveScene().battleScene.allUnits[j].turnDone = order;
								break;
							}
						}
					}
					return;
				}

			default:
				return;
		}
		// friend status list, also reached after a friend/blacklist change
		byte count = buffer.readByte();
		for (int i = 0; i < count; i++) {
			Integer friendId = new Integer(buffer.readInt());
			boolean online = buffer.readBoolean();
			short level = buffer.readShort();
			String entry[] = (String[]) Game.friends.get(friendId);
			if (entry != null) {
				entry[1] = online ? "\u041e\u043d\u043b\u0430\u0439\u043d" : "Offline";
				entry[2] = String.valueOf(level);
			}
			// Notices appear only once friendNotices is set, and it is set after this loop, so the
			// first list received after it was false updates entries silently.
			if (Game.friendNotices && entry != null) {
				String notice;
				if (online)
					notice = (new StringBuffer()).append(entry[0]).append("\u0432\u043e\u0448\u0435\u043b \u0432 \u0438\u0433\u0440\u0443").toString();
				else
					notice = (new StringBuffer()).append(entry[0]).append("\u0432\u044b\u0448\u0435\u043b \u0438\u0437 \u0438\u0433\u0440\u044b").toString();
				ScreenTask.showHint(notice, (byte) 3);
			}
		}
		Game.friendNotices = true;
	}

	/**
	 * Reads one duel participant in fixed wire order and places it in a slot of localUnits or
	 * remoteUnits.
	 */
	public static void readCharacterEntry(PacketBuffer buffer, boolean isLocal, int characterId, Combatant[] localUnits, Combatant[] remoteUnits) {
		int slot = 0;
		String name = buffer.readString();
		short level = buffer.readShort();
		int hp = buffer.readInt();
		int mp = buffer.readInt();
		int maxHp = buffer.readInt();
		int maxMp = buffer.readInt();
		byte kind = buffer.readByte();
		byte unitId = buffer.readByte();
		byte rank = buffer.readByte();
		if (isLocal) {
			Avatar unit;
			// The player always takes local slot 0, with its HP and MP modifiers zeroed so the
			// maxima read apply as sent.
			if (characterId == Game.player.charId) {
				unit = Game.player;
				slot = 0;
				unit.bonusStats[Combatant.MAX_HP] = 0;
				unit.bonusStats[Combatant.MAX_MP] = 0;
				unit.pctStats[Combatant.MAX_HP] = 0;
				unit.pctStats[Combatant.MAX_MP] = 0;
				unit.fixedStats[Combatant.MAX_HP] = 0;
				unit.fixedStats[Combatant.MAX_MP] = 0;
			} else {
				unit = new Avatar(null, (short) 0, (short) 0);
				// Other local units take the first empty slot of 1 to 4; when all four are taken
				// the slot stays 0.
				if (localUnits[1] == null)
					slot = 1;
				else
				if (localUnits[2] == null)
					slot = 2;
				else
				if (localUnits[3] == null)
					slot = 3;
				else
				if (localUnits[4] == null)
					slot = 4;
				unit.baseLevel = level;
			}
			// The player's own name and gender are kept.
			if (unit != Game.player) {
				unit.name = name;
				unit.gender = kind;
			}
			unit.charId = characterId;
			unit.state = 1;
			unit.hpSnapshot = hp;
			unit.curStats[Combatant.CUR_HP] = hp;
			unit.mpSnapshot = mp;
			unit.curStats[Combatant.CUR_MP] = mp;
			unit.curStats[Combatant.MAX_HP] = maxHp;
			unit.curStats[Combatant.MAX_MP] = maxMp;
			unit.unitId = unitId;
			unit.setRank(rank);
			localUnits[slot] = unit;
			unit.initState((byte) 2);
			// Slots map to screen positions 0→2, 1→1, 2→3, 3→4, 4→5, so slot 0 is centred.
			if (slot == 0)
				unit.setScreenSlot((byte) 2);
			else
			if (slot == 1)
				unit.setScreenSlot((byte) 1);
			else
			if (slot == 2)
				unit.setScreenSlot((byte) 3);
			else
			if (slot == 3)
				unit.setScreenSlot((byte) 4);
			else
			if (slot == 4)
				unit.setScreenSlot((byte) 5);
			// A player entering with no HP has its stats reset.
			if (unit == Game.player && unit.curStats[Combatant.CUR_HP] <= 0)
				unit.resetStats();
		} else {
			// Remote units take the first empty slot of 0 to 4, and their quadrants follow the
			// same mapping as local screen slots.
			if (remoteUnits[0] == null)
				slot = 0;
			else
			if (remoteUnits[1] == null)
				slot = 1;
			else
			if (remoteUnits[2] == null)
				slot = 2;
			else
			if (remoteUnits[3] == null)
				slot = 3;
			else
			if (remoteUnits[4] == null)
				slot = 4;
			AvatarSprite enemy = new AvatarSprite(hp, mp, maxHp, maxMp, kind, name);
			enemy.charId = characterId;
			enemy.facing = 0;
			enemy.unitId = unitId;
			enemy.setRank(rank);
			enemy.baseLevel = level;
			enemy.state = 1;
			remoteUnits[slot] = enemy;
			if (slot == 0)
				enemy.setQuadrant((byte) 2);
			else
			if (slot == 1)
				enemy.setQuadrant((byte) 1);
			else
			if (slot == 2)
				enemy.setQuadrant((byte) 3);
			else
			if (slot == 3)
				enemy.setQuadrant((byte) 4);
			else
			if (slot == 4)
				enemy.setQuadrant((byte) 5);
		}
	}

	/**
	 * Fixed device model string, sent in the login message and the room request.
	 */
	public static String getDeviceModel() {
		return "Nokia3250";
	}

	/**
	 * Fixed profile string inserted into ".etf.gz" resource names by command 19.
	 */
	public static String getRenderProfile() {
		return "Midp2Small";
	}

	/**
	 * Draws one button frame with anchor 20, TOP | LEFT, loading the sprite if needed.
	 */
	public static void drawButton(Graphics graphics, byte buttonIndex, int x, int y) {
		buttonRenderer = getButtonRenderer();
		buttonRenderer.draw(graphics, buttonIndex, x, y, 20);
	}

	public static Sprite getButtonRenderer() {
		if (buttonRenderer == null)
			try {
				buttonRenderer = Game.loadSprite("btn", false);
			} catch (Exception e) {
			}
		return buttonRenderer;
	}

	/**
	 * Style 1 or 2 draws an ornate frame clipped to its rectangle. Style 3 draws a two-pixel
	 * border, optionally filled, plus the page counter when busy, and leaves the clip at the whole
	 * screen minus its last row. Other styles end with the caller's saved clip.
	 */
	public static void drawFrame(Graphics graphics, int unused, int x, int y, int width, int height, boolean filled, int color, byte style) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (style == 2 || style == 1) {
			graphics.setClip(x, y, width, height);
			TextUtil.drawOrnateFrame(graphics, x, y, width, height);
		}
		if (style == 3) {
			graphics.setClip(x, y, width, height);
			if (filled) {
				graphics.setColor(16770204);
				graphics.fillRect(x, y, width, height);
			}
			graphics.setColor(0);
			graphics.drawRect(x, y, width - 1, height - 1);
			graphics.setColor(15253329);
			graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
			if (busy) {
				drawRightAligned(graphics, x + width - 2, y + height - 11, (new StringBuffer()).append(String.valueOf(currentPage)).append("/").append(String.valueOf(totalPages)).toString());
			}
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight - 1);
			return;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void drawRightAligned(Graphics graphics, int x, int y, String text) {
		// The timer icon alternates between frames 0 and 1 every two animation ticks, since
		// animTick % 4 below 2 picks frame 0.
		Game.timerSprite.drawFrame(graphics, Game.animTick % 4L < 2L ? 0 : 1, x - text.length() * Game.timerSprite.getWidth(0), y, 24);
		// Text starts text.length() glyph widths left of x, so it ends near x.
		drawText(text, graphics, x - text.length() * Game.timerSprite.getWidth(1), y, 2, 20);
	}

	/**
	 * The row image is built with alpha processing, so a colour with an alpha byte draws
	 * translucent; each row of the area repeats the one-pixel image under a clip.
	 */
	public static void fillRowImage(Graphics graphics, int color, int x, int y, int width, int height) {
		rowImage = (Image) rowImageCache.get(new Integer(color));
		if (rowImage == null) {
			int pixels[] = new int[Game.screenWidth];
			for (int i = 0; i < Game.screenWidth; i++) {
				pixels[i] = color;
			}
			rowImage = Image.createRGBImage(pixels, Game.screenWidth, 1, true);
			rowImageCache.put(new Integer(color), rowImage);
		}
		graphics.setClip(x, y, width, height);
		for (int i = 0; i < height; i++) {
			graphics.drawImage(rowImage, x, y + i, 20);
		}
		// The clip is reset to the whole screen, not to the caller's previous clip.
		graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * Outlines a width by height box and fills inside it; highlight adds a divider a button height
	 * plus 3 pixels above the bottom.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean highlight) {
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(16777185);
		graphics.setColor(16777142);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		if (highlight) {
			graphics.setColor(8947848);
			graphics.drawLine(x + 1, y + height - getButtonRenderer().getFrameHeight(0) - 3, x + width - 1, y + height - getButtonRenderer().getFrameHeight(0) - 3);
		}
	}

	/**
	 * Only the battle screen passes its page index to ChatMessage.setMode.
	 */
	public void refresh() {
		if (mode == 18)
			ChatMessage.setMode(pageIndex);
	}

	public byte getCommandMode() {
		// While assets are loading, mode 10 takes precedence over the screen's own mode.
		if (AssetLoader.hasWork())
			return 10;
		switch (mode) {
			case 11:
				return 11;

			case 18:
				return 18;

			default:
				return -2;
		}
	}

	/**
	 * Maps a command mode to a pair of indices: 10 gives {4, 5}, 11 {2, 3}, 18 {0, 1}, others
	 * null.
	 */
	public static int[] getChoiceIndices(byte commandMode) {
		switch (commandMode) {
			case 10:
				return new int[] {
					4, 5
				};

			case 11:
				return new int[] {
					2, 3
				};

			case 18:
				return new int[] {
					0, 1
				};

			default:
				return null;
		}
	}

	public void openChat(boolean reply) {
		buildChatForm(reply, null);
	}

	/**
	 * Builds and shows a chat form with this screen as listener; chatTitle, not the Form's own
	 * title, decides how commandAction treats it.
	 */
	public void buildChatForm(boolean reply, String target) {
		chatTitle = "\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442";
		chatForm = new Form(chatTitle);
		String chatContent = Game.chatText;
		if (reply && Game.recentChats.size() != 0) {
			chatTitle = "\u041e\u0442\u0432\u0435\u0442 \u0432 \u043f\u0440\u0438\u0432\u0430\u0442";
		}
		// Text field limited to 200 characters, constraint 0 (ANY), prefilled with the saved
		// draft.
		chatForm.append(new TextField("\u0421\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u0435: (\u043c\u0435\u043d\u0435\u0435 30 \u0441\u043b\u043e\u0432)", chatContent, 200, 0));
		ChoiceGroup channelSelect;
		if (reply && Game.recentChats.size() != 0) {
			channelSelect = new ChoiceGroup("\u041d\u0435\u0434\u0430\u0432\u043d\u0438\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b", 1);
			// Recent contacts are listed newest first, leaving out target so it is not shown
			// twice.
			for (int i = Game.recentChats.size() - 1; i >= 0; i--) {
				if (!Game.recentChats.elementAt(i).equals(target)) {
					channelSelect.append((String) Game.recentChats.elementAt(i), null);
				}
			}
		} else {
			channelSelect = new ChoiceGroup("\u041a\u0430\u043d\u0430\u043b", 1);
			channelSelect.append("\u0420\u0435\u0433\u0438\u043e\u043d", null);
			channelSelect.append("\u0411\u0430\u043d\u0434\u044b", null);
			channelSelect.append("\u0415\u0434\u0438\u043d\u0438\u0446\u0430", null);
			channelSelect.append("\u041c\u0438\u0440", null);
			// A saved selection beyond the four channels falls back to the first.
			if (Game.chatSelection >= channelSelect.size())
				Game.chatSelection = 0;
			channelSelect.setSelectedIndex(Game.chatSelection, true);
		}
		// A non-empty target is appended last and selected.
		if (target != null && !target.equals("")) {
			channelSelect.append(target, null);
			channelSelect.setSelectedIndex(channelSelect.size() - 1, true);
		}
		chatForm.append(channelSelect);
		// Command types 8 (ITEM) and 2 (BACK); commandAction tells them apart by label.
		chatForm.addCommand(new Command("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c", 8, 0));
		chatForm.addCommand(new Command("\u0427\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f", 2, 0));
		chatForm.setCommandListener(this);
		Game.display.setCurrent(chatForm);
	}

	/**
	 * Inventory update: a skipped byte, a block count, then blocks, each a byte array whose first
	 * byte selects its type. Types 1 to 5 produce display entries; the rest change items, skills
	 * or settings in place.
	 */
	public static void applyInventoryUpdate(PacketBuffer buffer) {
		buffer.readByte();
		byte blockCount = buffer.readByte();
		Vector entries = new Vector();
		try {
			for (int i = 0; i < blockCount; i++) {
				byte data[] = buffer.readBytes();
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				switch (stream.readByte()) {
					case 1:
						entries = TextUtil.appendAll(entries, Game.player.readEvents(stream));
						break;

					case 2:
						entries = TextUtil.appendAll(entries, Game.player.readPrimaryItems(stream, true, 2));
						break;

					case 3:
						entries = TextUtil.appendAll(entries, Game.player.readSecondaryItems(stream, true, 2));
						break;

					case 4:
						entries = TextUtil.appendAll(entries, Game.player.readTertiaryItems(stream, true, 2));
						break;

					case 5:
						entries = TextUtil.appendAll(entries, Game.player.readQuestItems(stream, true, 2));
						break;

					// Type 7 removes items matching id and variant from the pending and world
					// lists; a match found earlier can be removed again on later entries.
					case 7:
						{
							byte count = stream.readByte();
							Item item = null;
							for (int j = 0; j < count; j++) {
								int id = stream.readInt();
								int variant = stream.readInt();
								for (int k = 0; k < Game.player.pendingItems.size(); k++) {
									Item current = (Item) Game.player.pendingItems.elementAt(k);
									if (current.id == id && current.variant == variant) {
										item = current;
										break;
									}
								}
								if (item != null) {
									Game.player.pendingItems.removeElement(item);
									Game.player.worldItems.removeElement(item);
								}
							}
							break;
						}

					case 8:
						{
							byte count = stream.readByte();
							for (int j = 0; j < count; j++) {
								Item update = new Item((byte) 3);
								update.id = stream.readInt();
								update.variant = stream.readInt();
								update.durability = stream.readShort();
								// Type 8 updates durability; a drop from positive to zero or less
								// refreshes stats and, unless settings[10] is set, posts a notice.
								Item item = Game.player.findMatchFlagged(update, false, false);
								if (item != null) {
									if (item.durability > 0 && update.durability <= 0) {
										item.durability = update.durability;
										Game.player.refreshStats();
										if (Game.settings[10] == 0) {
											ChatMessage.postNotice((new StringBuffer()).append(item.name).append("\u0420\u0435\u043c\u043e\u043d\u0442/\u0437\u0430\u0442\u043e\u0447\u043a\u0430 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c!").toString());
										}
									} else {
										item.durability = update.durability;
									}
									item.counter = 0;
								}
							}
							break;
						}

					case 9:
						{
							// Type 9 flags matching pending items and non-empty slots as having
							// their bonus active.
							byte count = stream.readByte();
							for (int j = 0; j < count; j++) {
								int id = stream.readInt();
								int variant = stream.readInt();
								for (int k = 0; k < Game.player.pendingItems.size(); k++) {
									Item item = (Item) Game.player.pendingItems.elementAt(k);
									if (item != null && item.id == id && item.variant == variant) {
										item.bonusActive = true;
									}
								}
								for (int k = 0; k < Game.player.slots.length; k++) {
									if (Game.player.slots[k] != null && Game.player.slots[k].kind != -1
											&& Game.player.slots[k].id == id && Game.player.slots[k].variant == variant) {
										Game.player.slots[k].bonusActive = true;
									}
								}
							}
							break;
						}

					case 10:
						{
							byte count = stream.readByte();
							for (int j = 0; j < count; j++) {
								int attribute = stream.readInt();
								// Skill values arrive as a single byte each.
								short value = stream.readByte();
								Game.player.addSkill((short) attribute, value);
							}
							break;
						}

					case 11:
						{
							short count = stream.readShort();
							for (int j = 0; j < count; j++) {
								// Type 11 reads whole items and applies each, then sorts the event
								// list once.
								Item item = Avatar.readSlot(stream, stream.readByte());
								Game.player.applyItem(item, 1, true);
							}
							Game.player.sortItems(Game.player.events);
							break;
						}

					case 12:
						{
							byte count = stream.readByte();
							for (int j = 0; j < count; j++) {
								short setting = stream.readShort();
								// Settings beyond the local array length are ignored.
								if (j < Game.settings.length)
									Game.settings[j] = setting;
							}
							Game.applySettings();
							break;
						}

					default:
						break;
				}
			}
			Game.deadCardsReady = true;
			if (entries.size() != 0 && 1 != 0) {
				Object list[] = new Object[entries.size()];
				entries.copyInto(list);
				// int[] entries first, items ordered by kind
				for (int j = 0; j < list.length; j++) {
					// Pairwise swaps move every int[] entry ahead of the others and order items by
					// ascending kind.
					for (int k = j + 1; k < list.length; k++) {
						if (list[k] instanceof int[] && !(list[j] instanceof int[])) {
							Object tmp = list[j];
							list[j] = list[k];
							list[k] = tmp;
						} else if (list[k] instanceof Item && list[j] instanceof Item) {
							Item first = (Item) list[j];
							if (((Item) list[k]).kind < first.kind) {
								Object tmp = list[j];
								list[j] = list[k];
								list[k] = tmp;
							}
						}
					}
				}
				// During an active battle round (mode 18, battleRound > 0) the list waits in
				// deferredEntries until finishBattle flushes it.
				if (Game.scene != null && Game.scene.mode == 18 && Game.scene.getBattleScene().battleRound > 0)
					deferredEntries.addElement(list);
				else
					addEntries(list);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Shows rewards in a type 4 dialog lasting 10000. If one is already queued, entries merge into
	 * it and its timer restarts.
	 */
	public static void addEntries(Object[] entries) {
		ScreenTask task = new ScreenTask(4, 1, 0);
		task.params[0] = 10000;
		task.data = entries;
		ScreenTask queued = ScreenTask.findTaskByType(4);
		if (queued == null)
			ScreenTask.enqueue(task);
		else {
			queued.params[0] = 10000;
			for (int i = 0; i < entries.length; i++) {
				int merged = 0;
				for (int j = 0; j < queued.data.length; j++) {
					// Items with the same id add their uses together.
					if (entries[i] instanceof Item) {
						Item added = (Item) entries[i];
						if (queued.data[j] instanceof Item) {
							Item existing = (Item) queued.data[j];
							if (added.id == existing.id) {
								existing.uses += added.uses;
								merged = 1;
								break;
							}
						}
					} else if (entries[i] instanceof String[]) {
						// String pairs with the same key in [1] take the newer text in [0].
						String added[] = (String[]) entries[i];
						if (queued.data[j] instanceof String[]) {
							String existing[] = (String[]) queued.data[j];
							if (existing[1].equals(added[1])) {
								existing[0] = added[0];
								merged = 1;
								break;
							}
						}
					} else if (entries[i] instanceof int[]) {
						int added[] = (int[]) entries[i];
						if (queued.data[j] instanceof int[]) {
							int existing[] = (int[]) queued.data[j];
							if (added[0] == existing[0]) {
								// Counters with the same code: 15, 20, 26 and 27 take the new
								// value; 16, 19 and 21 to 25 add it; other codes keep the existing
								// value.
								switch (added[0]) {
									case 15:
									case 20:
									case 26:
									case 27:
										existing[1] = added[1];
										break;

									case 16:
									case 19:
									case 21:
									case 22:
									case 23:
									case 24:
									case 25:
										existing[1] += added[1];
										break;

									default:
										break;
								}
								merged = 1;
								break;
							}
						}
					}
				}
				// Unmerged counters go to the front and other entries to the end, growing the
				// array by one each time.
				if (merged == 0) {
					Object snapshot[] = queued.data;
					queued.data = new Object[queued.data.length + 1];
					if (entries[i] instanceof int[]) {
						System.arraycopy(snapshot, 0, queued.data, 1, snapshot.length);
						queued.data[0] = entries[i];
					} else {
						System.arraycopy(snapshot, 0, queued.data, 0, snapshot.length);
						queued.data[queued.data.length - 1] = entries[i];
					}
				}
			}
			// Event log entries merge into matching strings: {"A", "B", "C", "3", "10"} has key
			// "AB" and text "C(3/10)"; unmatched ones are appended, and the log is emptied.
			if (Game.eventLog.size() > 0) {
				Vector extras = new Vector();
				for (int i = 0; i < Game.eventLog.size(); i++) {
					String entry[] = (String[]) Game.eventLog.elementAt(i);
					int merged = 0;
					for (int j = 0; j < queued.data.length; j++)
						if (queued.data[j] instanceof String[]) {
							String existing[] = (String[]) queued.data[j];
							if (existing[1].equals((new StringBuffer()).append(entry[0]).append(entry[1]).toString())) {
								existing[0] = (new StringBuffer()).append(entry[2]).append("(").append(entry[3]).append("/").append(entry[4]).append(")").toString();
								merged = 1;
								break;
							}
						}

					if (merged == 0) {
						extras.addElement(new String[] {
							(new StringBuffer()).append(entry[2]).append("(").append(entry[3]).append("/").append(entry[4]).append(")").toString(), (new StringBuffer()).append(entry[0]).append(entry[1]).toString()
						});
					}
				}

				Object snapshot[] = queued.data;
				queued.data = new Object[queued.data.length + extras.size()];
				System.arraycopy(snapshot, 0, queued.data, 0, snapshot.length);
				for (int i = 0; i < extras.size(); i++)
					queued.data[snapshot.length + i] = extras.elementAt(i);

				Game.eventLog.removeAllElements();
			}
		}
	}
}
