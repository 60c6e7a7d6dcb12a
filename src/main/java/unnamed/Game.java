package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import pip.WuLin2MIDLet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class Game extends FullCanvas implements Runnable {

	public static long lastTickTime = 0L;

	public long lastTick;
	public static boolean doubleTapRun = false;
	public static int pendingTarget = 0;
	public static Game instance;
	public static Display display;
	public static GameTask scene;
	public static GameTask previousTask;
	public static GameTask alert = null;
	public static boolean active = false;
	private static boolean repaintDue;
	public static long elapsedTime;
	private static short syncTimer;
	public static long animTick;
	public static Util questState = new Util();
	public static Hashtable packageCache = new Hashtable();
	public static Avatar player;
	public static int selectedIndex = -1;
	public static int hoverIndex = -1;
	public static String inputText = "";
	public static boolean inputActive = false;
	private static byte baseTileset;
	private static short mapWidth;
	private static short mapHeight;
	public static short tileWidth;
	public static short tileHeight;
	public static short cameraX;
	public static short cameraY;
	public static short screenWidth;
	public static short screenHeight;
	public static boolean hintShown = false;
	public static short maxScrollX;
	public static short maxScrollY;
	public static Hashtable doneTaskIds = new Hashtable<>();
	public static Vector tasks = new Vector<>();
	public static int frameAction = -1;
	public static boolean hasUpdate = false;
	public static Vector activeTasks = new Vector();
	public static Vector onlineUsers = new Vector<>();
	public static boolean dirty = false;
	public static int chatScroll;
	public static boolean chatOpen;
	public static boolean chatDirty;
	public static boolean showChat = true;
	public static boolean fullRedraw = false;
	public static Graphics graphics;
	public static boolean quitRequested = false;
	public static long creationTime = System.currentTimeMillis();
	public static Vector resourceNames = new Vector<>();
	public static Vector resourceVersions = new Vector<>();
	public static Vector resourceUses = new Vector<>();
	public static Vector resourceRecordKeys = new Vector<>();
	public static boolean keysLocked;
	private static byte[][] tileData;
	private static byte[][] overlayTiles;
	public static boolean eventsDisabled = false;
	public static boolean peacefulMode = false;
	public static boolean setting2EnabledB = false;
	public static boolean setting2EnabledC = false;
	public static short frameDelay = 0;
	public static short setting5Value = 0;
	public static byte difficulty = 0;
	public static short[] settings = new short[20];
	public static int settingsLength = 20;
	public static byte[] buffer = new byte[10];
	public static int optionsLength = 10;
	public static byte speedLevel = 1;
	public static byte maxShownPlayers = 20;
	private static int minimapX = 32;
	private static int minimapY = 32;
	private static int[] miniColors = new int[]{'\u0000', 16777215};
	private static int miniBgColor = 0xFFFFFF;
	private static int flagsMask = 0xA0000000; // bits 29 and 31 are set
	private static int minimapColorIndex = 0;
	private static int colorPeriod = 4;
	private static int minimapTick = 0;
	private static short[][] tileGroups;
	//seed for the tile variations
	private static int randomSeed;
	//size of the tile window kept in memory
	private static int colCount, rowCount;
	//margin (in tiles) around the camera
	private static int tileMargin = 1000;
	private static int windowFirstCol;
	private static int windowFirstRow;
	private static byte[] tilesetIds;
	public static short mapId = -1;
	public static String mapName = "";
	public static short stageId = -1;
	private static byte mapNumber = -1;
	public static byte facingDir = -1;
	public static byte lastDirection = -1;
	public static byte lastAction = -1;
	private static byte renderMode = 0;
	private static int mapSerial;
	private static short[][] mapLayers = null;
	private static Actor[] effectList = null;
	public static Actor[] monsters = null;
	public static Hashtable respawnTimers = new Hashtable<>();
	private static Hashtable actorsById = new Hashtable<>();
	private static short[][] doors = null;
	private static String[] labels = null;
	public static int commandTargetId = -1;
	public static int currentSceneId = -1;
	public static boolean exitRequested = false;
	private static int blinkCounter = 0;
	public static boolean blinkOn = false;
	public static boolean chatSubmitPending = false;
	public static  String chatText = null;
	public static final String[] menuLabels = {"\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442",
			"\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043c\u0435\u043d\u044e", "",
			"\u0412\u043e\u043a\u0440\u0443\u0433 \u0438\u0433\u0440\u043e\u043a\u0430", "",
			"\u041e\u0441\u0442\u0430\u0442\u043e\u043a", "",
			"\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044c \u043a\u0430\u0440\u0442\u044b",
			"",
			"\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f",
			"\u041e\u0442\u0432\u0435\u0442 \u0432 \u043f\u0440\u0438\u0432\u0430\u0442", "\u0427\u0430\u0442\u044b"};
	public static final String[] menuLabelsAlt = {"\u0418\u043d\u0438\u0446\u0438\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0447\u0430\u0442",
			"\u0420\u044e\u043a\u0437\u0430\u043a", "", "", "", "", "",
			"\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0442\u0435\u043b\u044c \u043a\u0430\u0440\u0442\u044b",
			"",
			"\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f",
			"\u041e\u0442\u0432\u0435\u0442 \u0432 \u043f\u0440\u0438\u0432\u0430\u0442", "\u0427\u0430\u0442\u044b"};
	public static int[][] boardCoords = null;
	public static String[] itemNames = null;
	public static PipImage[] animations = null;
	private static short[] scratchBuffer = null;
	private static short[] overlayList = null;
	private static int eventCount = 0;
	private static byte[] keyMap = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
	// gap sequence for shellSort
	private static int[] shellSortGaps = { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
			1035711, 2330349 };
	public static boolean running = true;
	/**
	 * When set, the next paintWrapped clears and refills the whole back buffer.
	 */
	private static boolean needsRedraw = true;
	public static Image backgroundImage;
	private static Graphics backGraphics;
	private static int firstCachedCol;
	/**
	 * First cached row; firstCachedCol is the first cached column.
	 */
	private static int firstCachedRow;
	/**
	 * Tile columns the back buffer holds before wrapping.
	 */
	private static int bufferCols;
	private static int bufferRows;
	private static int backBufferWidth;
	private static int backBufferHeight;
	/**
	 * Last cached column, inclusive.
	 */
	private static int lastCachedCol;
	/**
	 * Last cached row, inclusive.
	 */
	private static int lastCachedRow;
	private static int drawOffsetX;
	private static int drawOffsetY;
	private static Hashtable spriteCache = new Hashtable();
	private static Hashtable packageFiles = new Hashtable<>();
	private static Hashtable animCache = new Hashtable<>();
	private static Sprite[] tilesets = null;
	public static Image shadowImage = null;
	public static PipImage[] defaultNpcSets = new PipImage[6];
	public static PipImage statusIcons;
	public static PipImage[] genderSets = new PipImage[2];
	public static PipImage[] bodyOverlays = new PipImage[2];
	public static boolean active2 = true;
	public static boolean relocatePlayer = false;
	public static boolean suspended = false;
	public static Sprite penSprite;
	public static PipImage arrowSet;
	public static PipImage numberSet;
	public static Sprite uiSprite;
	public static Sprite poundSprite;
	public static Image markerImage;
	public static PipImage flagSprite;
	public static Sprite lightEffect;
	public static Sprite[] hitEffects = new Sprite[2];
	public static Sprite levelUpEffect;
	public static Sprite healEffect;
	public static PipImage battleUiSet;
	public static Image levelImage;
	public static Sprite alertSprite;
	public static Image[] buttonImages = new Image[2];
	public static int[] buttonWidths = new int[2];
	public static PipImage timerSprite;
	public static Sprite castEffect;
	public static Hashtable entryMap = new Hashtable<>();
	public static Vector activeSprites = new Vector<>();
	public static PipImage damageDigits;
	public static Hashtable friends = new Hashtable<>();
	public static Hashtable blacklist = new Hashtable<>();
	public static boolean hasPendingSound = false;
	public static Sprite dieEffect = null;
	public static PipImage resImage;
	public static Sprite doorSprite = null;
	public static Image[] iconImages = null;
	public static byte[] iconStates = new byte[3];
	public static short[] iconWidths = new short[3];
	public static long[] iconTimers = new long[3];
	public static long[] iconLastTimers = new long[3];
	public static byte[] chatChannelTypes = {1, 1, 1, 2, 2, 2, 2, 2};
	public static byte[] chatChannelColors = {3, 7, 8, 5, 15, 13, 4, 9};
	public static boolean[] chatChannelEnabled = {true, true, true, true, true, true, false, true};
	public static Vector messageQueue = new Vector();
	public static Vector historyList = new Vector();
	public static String[] messageTexts = null;
	public static int[] messageIds = null;
	public static boolean isMultiplayer = false;
	public static int chatSelection;
	public static Vector recentChats = new Vector<>(5);
	public static final String[] chatFilterLabels = {"\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
			"\u041e\u0431\u044b\u0447\u043d\u044b\u0435",
			"\u041e\u0447\u0435\u0440\u0435\u0434\u043d\u043e\u0441\u0442\u044c"};
	public static int menuWidth;
	/**
	 * Written by the key callbacks; keyHeldBits is the copy taken at the start of each frame, and
	 * all checks read that copy.
	 */
	public static long keyDownBits;
	public static long keyHeldBits;
	public static boolean waitingReply = false;
	public static boolean canSend = true;
	public static SeededRandom random = new SeededRandom(System.currentTimeMillis());
	private static int menuCursor;
	public static boolean inTeam = false;
	public static boolean leadsTeam = false;
	public static byte commandRole = 2;
	public static int teamId = -1;
	public static int teamLeaderId = -1;
	public static Vector teamMembers = new Vector<>();
	public static UiPanel teamPanel;
	public static int teamCount = 0;
	public static boolean gameReady = false;
	public static int lastKeyCode = -999;
	public long lastInputTime = 0L;
	public static int keyRepeat = 0;
	public boolean lightsOn = false;
	public static byte lastSceneMode = -1;
	public static long keepAliveTime;
	public long scrollResumeTime;
	public boolean scrolling;
	public int scrollOffset;
	public int tickerX;
	public int coordLabelTop;
	public int tickerTop;
	public int messageTop;
	public int messageBottom;
	public static short questCount = 0;
	public static byte[][] panelMetrics = {{12, 3, 16, 2}, {12, 3, 16, 2}, {12, 3, 16, 2}, {12, 3, 16, 2}, {12, 3, 16, 2}};
	public static final int[] colorsA = { 11075840, 15335430, 16741303,
			16724055, 11075840, 3214857 };
	public static final int[] colorsB = { 19690, 35583, 4182527, 4182527 - 209152,
			19690, 3214857 };
	public static String playerName;
	public static long lastUpdate;
	public int repaintCount = 0;
	public static byte activeDoor = -1;
	private static int minimapWidth;
	private static int minimapHeight;
	private static short[] minimapPixels;
        private static Actor defaultEntry = new Actor((byte) 1);
	public static short layoutMode = -1;
	public static short barHeight = 26;
	public static short headerHeight = 36;
	public static short lineSpacing = 8;
	public static short iconSize = 12;
	public static short lineHeight;
	public static short footerHeight = 28;
	public static final byte[] leftSoftKeys = {5, 6};
	public static final byte[] rightSoftKeys = {8, 9};
	public static int currentBattleId = -1;
	public static int keyRepeat2 = 0;
	public static int[] unitRefs;
	public static int[] pendingHp;
	public static int[] pendingMp;
	public static int[] pendingFlags;
	public static int[] pendingSealedSkill;
	public static boolean[] pendingReady;
	public static int[] pendingItemUse;
	public static int[] pendingMaxHp;
	public static int[] pendingMaxMp;
	public static byte[] pendingRage;
	public static boolean isHidden = false;
	public static PacketBuffer currentPacket;
	public static PacketBuffer battleStatus;
	public static boolean battleMapLoaded = false;
	public static boolean forceRedraw;

	public static byte rankIndex;
	public static short textScrollX = 0;
	public static byte ammoCount = 0;
	public static byte coinCount = 0;
	public static byte battleSkill = 0;
	public static byte battleItem = 0;
	public static byte battleResult = 0;
	public static byte battleRound = 0;
	public static short hpPoints = 0;
	public static UiPanel battlePanel;
	public static boolean ready;
	public static int currentTurn = 0;
	public static int maxPhase = 4;
	public static byte battlePage = 0;
	public static byte rewardType = 0;
	public static byte rewardCount = 0;
	public static int rewardValue = 0;
	public static int goldCount;
	public static int pendingCount;
	public static String[] itemNames2;
	public static short[] cellData;
	public static int effectTimer = 0;
	public static int effectFrame = 0;
	public static int effectDuration = 30;
	/**
	 * Index of the top visible row of whichever menu is drawn. It is one static shared by every
	 * menu, and a selection of 0 resets it.
	 */
	public static int menuTopRow;
	/**
	 * Pixel height revealed so far by a menu's opening animation. resetReveal sets it back to 0.
	 */
	public static int revealHeight = 0;
	public static boolean blinking;
	public static int blinkTimer;
	public Vector pendingEvents = new Vector<>();

	// 从设置数组读取各项选项
	public static void applySettings() {
		eventsDisabled = settings[1] == 1;
		peacefulMode = settings[2] == 1;
		setting2EnabledB = settings[2] == 1;
		setting2EnabledC = settings[2] == 1;
		frameDelay = settings[4];
		setting5Value = settings[5];
		if (settings[6] == 0) {
			speedLevel = 1;
		} else {
			speedLevel = (byte) settings[6];
		}
		if (settings[7] == 0) {
			maxShownPlayers = 20;
		} else {
			// Codes 1 to 4 give a step of 5 times the code. Any other nonzero code leaves
			// maxShownPlayers at its previous value.
			switch (settings[7]) {
				case 1:
					maxShownPlayers = 5;
					break;
				case 2:
					maxShownPlayers = 10;
					break;
				case 3:
					maxShownPlayers = 15;
					break;
				case 4:
					maxShownPlayers = 20;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns the first member whose id matches, or null if there is none.
	 */
	public static Actor findTeamMember(int id) {
		Actor found = null;
		for (int i = 0; i < teamMembers.size(); i++) {
			Actor member = (Actor) teamMembers.elementAt(i);
			if (member.typeCode == id) {
				found = member;
				break;
			}
		}
		return found;
	}

	/**
	 * For a known member, only the team fields are copied onto the existing instance, so
	 * references already held to it stay valid. An unknown member is appended.
	 */
	public static void updateTeamMember(Actor member) {
		Actor existing = findTeamMember(member.typeCode);
		if (existing != null) {
			existing.spare = member.spare;
			existing.following = member.following;
			existing.sprite = member.sprite;
			existing.name = member.name;
			existing.variant = member.variant;
		} else {
			teamMembers.addElement(member);
		}
	}

	/**
	 * The live actor is restored from the team copy before the member is removed. An actor that is
	 * not loaded is simply dropped from the team.
	 */
	public static void removeTeamMember(int id) {
		Actor member = findTeamMember(id);
		if (member != null) {
			Actor actor = findActor(id);
			if (actor != null) {
				restoreActor(actor, member);
			}
			teamMembers.removeElement(member);
		}
	}

	/**
	 * Every loaded actor is restored before the list is cleared, so none is left in a team state.
	 */
	public static void clearTeam() {
		for (int i = 0; i < teamMembers.size(); i++) {
			Actor member = (Actor) teamMembers.elementAt(i);
			Actor actor = findActor(member.typeCode);
			if (actor != null) {
				restoreActor(actor, member);
			}
		}
		teamMembers.removeAllElements();
	}

	/**
	 * A member recorded on another map leaves the team. Otherwise, the live actor takes the
	 * member's position and target, loses its path, and goes back to team state 0.
	 */
	public static void restoreActor(Actor actor, Actor member) {
		if (member.faction != mapId) {
			removeEntry(member.typeCode);
		} else {
			actor.spare = 0;
			actor.following = false;
			actor.posX = member.posX;
			actor.posY = member.posY;
			actor.targetX = member.targetX;
			actor.targetY = member.targetY;
			actor.faction = member.faction;
			actor.path = null;
		}
	}

	/**
	 * Runs only when there are five or more members. It swaps the second and third when only the
	 * third is following.
	 */
	public static void reorderTeam() {
		if (teamMembers.size() >= 5) {
			Actor first = (Actor) teamMembers.elementAt(0);
			Actor second = (Actor) teamMembers.elementAt(1);
			Actor third = (Actor) teamMembers.elementAt(2);
			Actor fourth = (Actor) teamMembers.elementAt(3);
			Actor fifth = (Actor) teamMembers.elementAt(4);
			if (!second.following && third.following) {
				teamMembers.removeAllElements();
				teamMembers.addElement(first);
				teamMembers.addElement(third);
				teamMembers.addElement(second);
				teamMembers.addElement(fourth);
				teamMembers.addElement(fifth);
			}
		}
	}

	/**
	 * A target of -1,-1 together with a null path cancels any move in progress.
	 */
	public static void placeActor(Actor actor, short targetMapId, int x, int y, byte state) {
		actor.faction = targetMapId;
		actor.posX = x;
		actor.posY = y;
		actor.targetX = -1;
		actor.targetY = -1;
		actor.path = null;
		actor.iconIndex = state;
	}

	public static void rebuildActors() {
		// The actors are collected before the tables are cleared, because findActor reads the same
		// table. The player is left out. A member with no loaded actor is added as its team copy.
		Vector actors = new Vector<>();
		for (int i = 0; i < teamMembers.size(); i++) {
			Actor member = (Actor) teamMembers.elementAt(i);
			Actor actor = findActor(member.typeCode);
			if (member.typeCode != player.charId) {
				if (actor != null) {
					actors.addElement(actor);
				} else {
					actors.addElement(member);
				}
			}
		}
		entryMap.clear();
		activeSprites.removeAllElements();
		for (int i = 0; i < actors.size(); i++) {
			addEntry((Actor) actors.elementAt(i), true);
		}
	}

	/**
	 * Only following members are moved, and all of them go to the same point.
	 */
	public static void placeFollowers(short targetMapId, int x, int y, byte state) {
		for (int i = 0; i < teamMembers.size(); i++) {
			Actor member = (Actor) teamMembers.elementAt(i);
			if (member.following) {
				placeActor(member, targetMapId, x, y, state);
			}
		}
	}

	// 队员依次跟随前一个队员移动
	public static void updateFollowers() {
		Actor leader = (Actor) teamMembers.elementAt(0);
		// When the player leads, the team copy of the leader takes the player's position.
		// Otherwise, a leader on another map stops the whole update.
		if (leadsTeam) {
			leader.posX = player.worldX;
			leader.posY = player.worldY;
		} else if (leader.faction != mapId) {
			return;
		}
		for (int i = 1; i < teamMembers.size(); i++) {
			Actor member = (Actor) teamMembers.elementAt(i);
			if (member.following) {
				member.path = null;
				if (member.faction == leader.faction && leader.faction != -1) {
					int[] point;
					byte direction;
					// When the leader is the player, the follow point and facing come from the
					// live Hero rather than from the team copy.
					if (leader.typeCode == player.charId) {
						point = player.getCenterPoint();
						direction = player.direction;
					} else {
						point = leader.getAttachPoint();
						direction = leader.direction;
					}
					if (point != null) {
						if (member.typeCode == player.charId) {
							int stepX = 0;
							int stepY = 0;
							int dx = player.worldX - point[0];
							int dxSquared = dx * dx;
							int dy = player.worldY - point[1];
							// 距离超过半屏宽时直接移到跟随点
							if (dxSquared + dy * dy > screenWidth / 2 * (screenWidth / 2)) {
								player.worldX = (short) point[0];
								player.worldY = (short) point[1];
								player.direction = direction;
								if (player.frameData != Avatar.moveFrames[direction]) {
									player.frameData = Avatar.moveFrames[direction];
								}
								player.path = null;
								// The view jumps rather than scrolls, so the old map buffer is
								// dropped before it is rebuilt.
								backgroundImage = null;
								createBackBuffer();
							} else if (player.moveToward(point[0], point[1])) {
								if (player.frameData != Avatar.moveFrames[player.direction]) {
									player.frameData = Avatar.moveFrames[player.direction];
								}
							} else if (player.frameData != Avatar.restFrames[player.direction]) {
								player.frameData = Avatar.restFrames[player.direction];
							}
						} else if (member.moveToward(point[0], point[1])) {
							if (member.animTable != Avatar.moveFrames) {
								member.setAnimTable(Avatar.moveFrames);
							}
						} else if (member.animTable != Avatar.restFrames) {
							member.setAnimTable(Avatar.restFrames);
						}
					}
					// The chain only moves on through members on the leader's map. A member on
					// another map is placed at the leader's position and does not become the next
					// leader.
					leader = member;
				} else if (leader.faction != -1) {
					// Placing a member is skipped while the leader's map is unknown (-1).
					placeActor(member, leader.faction, leader.posX, leader.posY, leader.iconIndex);
				}
			}
		}
	}

	public static Actor findActor(int id) {
		// The table is keyed by boxed Integer ids.
		return (Actor) entryMap.get(new Integer(id));
	}

	/**
	 * Returns -1 when the id is not visible. monsters must be non-null.
	 */
	public static int indexOfVisibleActor(int id) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].typeCode == id) {
				return i;
			}
		}
		return -1;
	}

	public Game() {
		Game.instance = this;
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();

		// 屏幕高度适配
		if (screenWidth == 320) {  // 大屏幕
			if (screenHeight < 220) screenHeight = 240;
		} else if (screenWidth == 240) {  // 中屏幕
			if (screenHeight < 300) screenHeight = 320;
		} else if (screenWidth == 176) {  // 小屏幕
			if (screenHeight < 200) screenHeight = 208;
		}

		// The menu takes 90% of the width, for example 240 -> 216 and 176 -> 158.
		Game.menuWidth = screenWidth * 9 / 10;
		maxScrollX = maxScrollY = -1;

		// 加载资源列表（taskversion）
		byte[] taskVersion = readRecord("taskversion", (byte) 0);
		if (taskVersion != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(taskVersion);
			DataInputStream dis = new DataInputStream(bais);
			try {
				int count = dis.readByte();

				for (int i = 0; i < count; ++i) {
					String filename = dis.readUTF();
					Short version = new Short(dis.readShort());
					Short uses = new Short(dis.readShort());
					Byte recordKey = new Byte(dis.readByte());

					// All four vectors are appended together for each entry, so they share
					// indexes. getResource depends on this. An IOException partway through leaves
					// only whole entries behind.
					resourceNames.addElement(filename);
					resourceVersions.addElement(version);
					resourceUses.addElement(uses);
					resourceRecordKeys.addElement(recordKey);
				}

				dis.close();
				bais.close();
			} catch (IOException e) {
			}
		}

		Registry.put("varModel", GameTask.getDeviceModel());
		Registry.put("varVersion", GameTask.appVersion);
		Registry.put("varUIModel", GameTask.getRenderProfile());
		Registry.put("varChannelCode", "CCCCCPiP");
		Registry.put("varClientSerial", "                    ");
		Registry.put("varJVMCode", GameTask.platformPath);

		AssetLoader.enqueue("ui_gamemenu", true);
	}

	/**
	 * gameReady becomes true only if both steps finish without an exception. GameTask.updateLayout runs
	 * either way.
	 */
	public static void startGame() {
		try {
			gameReady = false;
			loadResources();
			createPlayer(100, 100);
			gameReady = true;
		} catch (Exception e) {
		}
		GameTask.updateLayout();
	}

	public static void createPlayer(int x, int y) {
		// The coordinates are cast to short, so values outside -32768..32767 wrap.
		player = new Avatar(genderSets[0], (short) x, (short) y);
	}

	public static void loadDataSet(byte[] data) {
		questState.clear();
		questState.load(data);
	}

	/**
	 * The preloaded gender sprites are used only when both are present. An exception in this block
	 * skips the light effect and the timer sprite, but collectGarbage still runs.
	 */
	public static void loadEffects() {
		dieEffect = loadSprite("die", true);
		try {
			if (active2 && bodyOverlays[0] != null && bodyOverlays[1] != null) {
				Avatar.avatarCache[0] = bodyOverlays[0];
				Avatar.avatarCache[1] = bodyOverlays[1];
			} else {
				Avatar.avatarCache[0] = new PipImage("da_male");
				Avatar.avatarCache[1] = new PipImage("da_female");
			}
			lightEffect = loadSprite("light", true);
			timerSprite = new PipImage("timer");
		} catch (Exception e) {
		}
		collectGarbage();
	}

	// 读取资源：先查缓存，资源列表中的从记录读取，否则从 jar 读取
	public static byte[] getResource(String name, boolean remove) {
		int index = resourceNames.indexOf(name);
		if (index >= 0) {
			// A negative version marks a listed resource as unavailable. It returns null here, before
			// the use counter is bumped.
			if (((Short) resourceVersions.elementAt(index)).shortValue() < 0) {
				return null;
			}
			Short count = (Short) resourceUses.elementAt(index);
			// The use counter is bumped on every lookup, including cache hits. The short cast
			// wraps it, so 32767 + 1 becomes -32768.
			resourceUses.setElementAt(new Short((short) (count.shortValue() + 1)), index);
		}
		byte[] data = (byte[]) packageCache.get(name);
		if (data != null) {
			// With remove set, a cached entry is handed out once and then dropped. The next call
			// has to read it again from storage.
			if (remove) {
				packageCache.remove(name);
			}
			return data;
		}
		try {
			if (index >= 0) {
				data = readRecord("taskUI", ((Byte) resourceRecordKeys.elementAt(index)).byteValue());
			} else {
				// Jar lookups use an absolute path, so "ui_gamemenu" is read as "/ui_gamemenu".
				InputStream in = instance.getClass()
						.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
				if (in != null) {
					data = readAll(in);
					in.close();
				}
			}
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Reads in 64-byte chunks until end of stream; the stream is left open for the caller.
	 */
	public static byte[] readAll(InputStream stream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[64];

		int read;
		while ((read = stream.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}

		byte[] result = buffer.toByteArray();
		buffer.close();
		return result;
	}

	public static void loadResources() {
		// Any failure skips the rest of this block, but loadCommonResources and loadEffects still
		// run.
		try {
			genderSets[0] = new PipImage("_male");
			genderSets[1] = new PipImage("_female");
			defaultNpcSets[0] = new PipImage("defaultNpc");
			defaultNpcSets[1] = new PipImage("defaultArmy");
			defaultNpcSets[3] = new PipImage("defaultMonster");
			defaultNpcSets[4] = new PipImage("defaultItemNpc");
			defaultNpcSets[5] = new PipImage("defaultCart");
			doorSprite = loadSprite("door.p", false);
			statusIcons = new PipImage("staticon");
			arrowSet = new PipImage("arrows");
			penSprite = loadSprite("pen", false);
			uiSprite = loadSprite("hw_map_ui", false);
			Registry.put("hw_map_ui", uiSprite);
			poundSprite = loadSprite("pound", false);
			numberSet = new PipImage("num");
			battleUiSet = new PipImage("battleUI");
			iconImages = new Image[3];
			levelImage = Image.createImage("/level.png");
			iconImages[0] = Image.createImage("/mail.png");
			iconImages[1] = Image.createImage("/message.png");
			iconImages[2] = Image.createImage("/bag.png");
			iconWidths[0] = (short)iconImages[0].getWidth();
			iconWidths[1] = (short)iconImages[1].getWidth();
			iconWidths[2] = (short)iconImages[2].getWidth();
		} catch (Exception ex) {
		}

		loadCommonResources();
		loadEffects();
	}

	public static void loadCommonResources() {
		// Loads only what is still null, so repeat calls reuse earlier results and a failed load is
		// tried again next time.
		if (resImage == null) {
			try {
				resImage = new PipImage("res");
			} catch (Exception ex) {
			}
		}
		defaultNpcSets[2] = resImage;

		if (alertSprite == null) {
			alertSprite = loadSprite("!", false);
		}

	}

	public static void resetGame() {
		GameTask.stopped = false;
		active = false;
		instance.leaveBattle();
		ScreenTask.queue.removeAllElements();
		player = null;
		packageFiles.clear();
		animCache.clear();
		tileData = null;
		doors = null;
		tilesets = null;
		mapLayers = null;
		stageId = -1;
		mapId = -1;
		scratchBuffer = null;
		eventCount = 0;
		effectList = null;
		tileGroups = null;
		actorsById.clear();
		boardCoords = null;
		itemNames = null;
		animations = null;
		doneTaskIds.clear();
		tasks.removeAllElements();
		// Runs before entryMap.clear(), so clearTeam still sees the entries.
		resetState();
		entryMap.clear();
		activeSprites.removeAllElements();
		friends.clear();
		hasPendingSound = false;
		blacklist.clear();
		minimapPixels = null;
		blinkCounter = 0;
		blinkOn = false;
		chatSubmitPending = false;
		resetLists();
		ChatMessage.clearAll();
		GameTask.retryState = null;
		if (questState != null) {
			questState.clear();
		}

		clearIcons();
		collectGarbage();

		try {
			// Blocks the calling thread for one second after the reset.
			Thread.sleep(1000L);
		} catch (InterruptedException ex) {
		}

	}

	public static void resetState() {
		if (player != null) {
			// Read before commandRole and leadsTeam are reset below. resetGame nulls player
			// first, so this is skipped there.
			player.pendingAction = commandRole == 1 && !leadsTeam;
		}

		chatSubmitPending = false;
		inTeam = false;
		leadsTeam = false;
		commandRole = 2;
		teamId = -1;
		teamLeaderId = -1;
		clearTeam();
	}

	public static void clearKeyBits() {
		keyHeldBits = 0L;
		keyDownBits = 0L;
	}

	/**
	 * Slots 0 to 3 are up, down, left and right, which keyPressed relies on for double-tap running;
	 * 4 is fire and 5 to 8 are GAME_A to GAME_D. The soft keys -6 and -7 get -1 here, so they take
	 * slots 9 and 10 only through keyCodeToSlot.
	 */
	public static int gameActionToSlot(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			int gameAction = instance.getGameAction(keyCode);
			if (gameAction == 1) {
				return 0;
			} else if (gameAction == 6) {
				return 1;
			} else if (gameAction == 2) {
				return 2;
			} else if (gameAction == 5) {
				return 3;
			} else if (gameAction == 8) {
				return 4;
			} else if (gameAction == 9) {
				return 5;
			} else if (gameAction == 10) {
				return 6;
			} else if (gameAction == 11) {
				return 7;
			} else {
				return gameAction == 12 ? 8 : -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Digits '0' to '9' take 11 to 20, '#' 21 and '*' 22; for example '7' (55) gives 11 + 7 = 18,
	 * bits 36 and 37.
	 */
	public static int keyCodeToSlot(int keyCode) {
		switch (keyCode) {
			case -7:
				return 10;
			case -6:
				return 9;
			case 35:
				return 21;
			case 42:
				return 22;
			default:
				if (keyCode >= 48 && keyCode <= 57) {
					return 11 + (keyCode - 48);
				} else {
					return -1;
				}
		}
	}

	public void keyPressed(int keyCode) {
		this.lastInputTime = System.currentTimeMillis();

		try {
			int slot = gameActionToSlot(keyCode);
			if (slot >= 0 && slot <= 3 && scene == null && active) {
				if (player.mode == 1 || player.mode == 0) {
					// pressing the same direction twice within a second toggles running
					if (doubleTapRun) {
						// While running, another direction stops it, and lastKeyCode goes back to -999
						// so the next tap starts a fresh pair.
						if (lastKeyCode != keyCode) {
							doubleTapRun = false;
							if (player.mode == 1) {
								player.changeState((byte)0);
							}

							lastKeyCode = -999;
						}
					} else {
						if (lastKeyCode == keyCode && this.lastInputTime - this.lastTick < 1000L) {
							doubleTapRun = true;
						}

						lastKeyCode = keyCode;
					}

					this.lastTick = this.lastInputTime;
				}
			}

			// each slot owns two bits: the low one marks a new press, the high one a held key
			if (slot >= 0) {
				keyDownBits |= 3L << (slot << 1);
			}

			// A key with both a game action and its own code, such as a digit, sets both slots.
			int keySlot = keyCodeToSlot(keyCode);
			if (keySlot >= 0) {
				keyDownBits |= 3L << (keySlot << 1);
			}
		} catch (Exception ex) {
		}

	}

	public void keyReleased(int keyCode) {
		try {
			int slot = gameActionToSlot(keyCode);
			if (slot >= 0) {
				// Only the held bit is cleared, so a key released before the next frame still reaches
				// keyHeldBits once through its low bit.
				keyDownBits &= ~(2L << (slot << 1));
			}

			int keySlot = keyCodeToSlot(keyCode);
			if (keySlot >= 0) {
				keyDownBits &= ~(2L << (keySlot << 1));
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads this frame's copy but clears only keyDownBits, so later checks in the same frame still
	 * see the key; checkKey below clears both.
	 */
	public static final boolean consumeKey(int slot, boolean consume) {
		long mask = 3L << (slot << 1);
		boolean wasDown = (keyHeldBits & mask) != 0L;
		if (consume && wasDown) {
			keyDownBits &= ~mask;
		}
		return wasDown;
	}

	/**
	 * The argument is a slot from gameActionToSlot or keyCodeToSlot, 0 to 22, so every bit pair
	 * fits in the 64-bit masks.
	 */
	public static final boolean checkKey(int slot, boolean consume) {
		// 999 is not a slot; it drops all key state and reports false.
		if (slot == 999) {
			clearKeyBits();
			return false;
		}
		long mask = 3L << (slot << 1);
		boolean wasDown = (keyHeldBits & mask) != 0L;
		if (consume && wasDown) {
			keyDownBits &= ~mask;
			keyHeldBits &= ~mask;
		}
		return wasDown;
	}

	public static final boolean hasKeyPressed() {
		return keyHeldBits != 0L;
	}

	public void paint(Graphics g) {
		// Lights go back to level 20 within 15 seconds of the last key press, and drop to 0 after
		// that only when player.dimmed is set; lightsOn records that they were turned off.
		if (System.currentTimeMillis() - this.lastInputTime < 15000L) {
			if (this.lightsOn) {
				DeviceControl.setLights(0, 20);
				this.lightsOn = false;
			}
		} else if (player != null && player.active) {
			DeviceControl.setLights(0, 0);
			this.lightsOn = true;
		}

		try {
			try {
				graphics = g;
				g.setFont(GameTask.smallFont);
				// The screen is drawn only while the loader is idle; the loader's pending drawing and
				// the top bar are drawn either way.
				if (AssetLoader.isIdle()) {
					paintScreen(g);
				}

				AssetLoader.drawPending(g);
				drawTopBar(g);
				if (GameTask.stopped || GameTask.reconnecting) {
					drawMessages(g);
					drawIcons(g);
				}

				if (dirty) {
					TextUtil.drawBox(g, -1, -1, new String[]{"Подождите ..."}, null, null, 4);
				}
			} catch (Throwable ex) {
			}

		} catch (Throwable ex) {
			throw ex;
		}
	}

	public static int scaleByFrame(int index, long frameTime) {
		// Frames shorter than 75 ms count as 75: index 10, elapsedTime 50, frameTime 150 gives 10 *
		// 75 / 150 = 5.
		return (int)(index * Math.max(elapsedTime, 75L) / frameTime);
	}

	public void run() {
		System.currentTimeMillis();

		while(WuLin2MIDLet.instance.started) {
			if (quitRequested) {
				WuLin2MIDLet.instance.quit();
				return;
			}

			try {
				keyHeldBits = keyDownBits;
				// drop the new-press bits, held keys keep their bit until released
				keyDownBits &= -6148914691236517206L;
				long frameStart = System.currentTimeMillis();
				// When a scene is showing, updateFrame replaces this with GameTask.uiDirty, which
				// can skip painting for the frame.
				repaintDue = true;
				// Cleared before the update so only a request raised in this frame sends message 55.
				Util.syncPending = false;
				updateFrame();
				if (Util.syncPending) {
					byte[] snapshot = questState.snapshot();
					GameTask.loggingOut = false;
					sendMessage((short)55, new Object[]{new Short(mapId), new Short(player.worldX), new Short(player.worldY), snapshot, new Boolean(false)}, false, false);

					try {
						Thread.sleep(50L);
					} catch (InterruptedException ex) {
					}
				}

				if (repaintDue) {
					if ((scene == null || scene.dirty) && active && AssetLoader.isIdle()) {
						buildRenderList();
					}

					if (running && backgroundImage == null && GameTask.stopped && AssetLoader.isIdle()) {
						createBackBuffer();
					}

					repaint();
					serviceRepaints();
				}

				++animTick;
				// Measured after repaint and serviceRepaints, so the 75 ms budget includes painting.
				// If the frame throws before this line, the finally block pads using the previous
				// frame's value.
				elapsedTime = System.currentTimeMillis() - frameStart;
				// graceTimer counts down by at least 75 per frame and -1 marks it idle; 200 becomes 125,
				// then 50, then -1 on the third frame.
				if (player != null && player.graceTimer != -1) {
					if (elapsedTime < 75L) {
						player.graceTimer -= 75;
					} else {
						player.graceTimer = (int)(player.graceTimer - elapsedTime);
					}

					if (player.graceTimer <= 0) {
						player.graceTimer = -1;
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				if (running && backgroundImage == null && GameTask.stopped) {
					createBackBuffer();
				}

				repaint();
			} finally {
				// keep at least 75 ms per frame
				if (elapsedTime < 75L) {
					try {
						Thread.sleep(75L - elapsedTime);
					} catch (InterruptedException ex) {
					}
				} else {
					// Past 75 ms the loop still sleeps 1 ms; for 30 ms of work the branch above sleeps
					// 45 ms.
					try {
						Thread.sleep(1L);
					} catch (InterruptedException ex) {
					}
				}

			}
		}

	}

	public static int getFrameTime() {
		return elapsedTime < 75L ? 75 : (int)elapsedTime;
	}

	public static void setScene(GameTask next) {
		if (instance != null && !instance.isShown()) {
			display.setCurrent(instance);
		}

		if (scene != null) {
			scene.refresh();
		}

		if (next == null) {
			scene = alert;
		} else {
			if (next.mode == 18) {
				AssetLoader.unwindTo(null, 0);
			}

			scene = next;
		}

		// Screen slot 2 is kept for the player, or for the teamLeaderId avatar when inTeam is on; the
		// others take 1, 3, 4 and so on. With four avatars and the player third: 1, 3, 2, 4.
		byte slot = 1;
		if (next != null && next.mode == 18) {
			for(int i = 0; i < next.getBattleScene().allyUnits.size(); ++i) {
				Avatar avatar = (Avatar)next.getBattleScene().allyUnits.elementAt(i);
				avatar.initState((byte)2);
				if (inTeam) {
					if (avatar.charId == teamLeaderId && inTeam || !inTeam && avatar == player) {
						avatar.setScreenSlot((byte)2);
					} else {
						avatar.setScreenSlot(slot++);
						if (slot == 2) {
							++slot;
						}
					}
				} else if (avatar == player) {
					avatar.setScreenSlot((byte)2);
				} else {
					avatar.setScreenSlot(slot++);
					if (slot == 2) {
						++slot;
					}
				}
			}

			// The mode-18 scene is kept in alert, so a null next falls back to it and getActiveScene
			// still finds it under another scene.
			alert = next;
		}

		collectGarbage();
	}

	public static void clearDefaultScene() {
		alert = null;
	}

	/**
	 * Returns null whenever no scene is set, even if alert holds a mode-18 scene.
	 */
	public static GameTask getActiveScene() {
		if (scene == null) {
			return null;
		} else if (scene.mode == 18) {
			return scene;
		} else {
			return alert != null && alert.mode == 18 ? alert : null;
		}
	}

	public void updateFrame() {
		// A negative frameDelay counts up one per frame and stops at 0.
		if (frameDelay < 0) {
			++frameDelay;
		}

		try {
			frame: {
				if (GameTask.connection != null) {
					GameTask.connection.purge();
				}

				// A scene requested by id takes effect once, at the start of the next frame.
				if (commandTargetId != -1) {
					currentSceneId = commandTargetId;
					commandTargetId = -1;
				}

				GameTask.processQueue();
				updateIcons();
				// Icon 2 is raised when player.totalItemCount() equals a non-zero player.bagCapacity; the
				// iconStates[2] check keeps it from being raised again every frame.
				if (player != null && player.bagCapacity != 0 && player.totalItemCount() == player.bagCapacity) {
					if (iconStates[2] == 0) {
						activateIcon((byte)2);
					}
				} else {
					deactivateIcon((byte)2);
				}

				AssetLoader.update();
				// While a scene is showing, the world below is not updated.
				if (scene != null) {
					ScreenTask.processQueue(true);
					if (scene != null) {
						scene.tick();
					}

					if (alert != null && alert.mode == 18 && scene.mode != 18) {
						alert.getBattleScene().update(false);
					}

					repaintDue = GameTask.uiDirty;
					// Every early exit still runs the finally block, so timers, sync and keep-alive go
					// on while the world is paused.
					break frame;
				}

				if (!active) {
					break frame;
				}

				if (chatSubmitPending) {
					break frame;
				}

				byte state = ScreenTask.processQueue(false);
				if (state == 1 || state == 3) {
					break frame;
				}

				if (AssetLoader.hasWork()) {
					break frame;
				}

				if (state != 2) {
					handleActionKey();
				}

				if (inTeam && !leadsTeam && commandRole != 0) {
					questState.setAuto(true);
				} else {
					questState.setAuto(false);
				}

				// One waiting entry is dropped per frame.
				if (onlineUsers.size() > 0) {
					onlineUsers.removeElementAt(0);
				}

				hasUpdate = false;
				player.update(elapsedTime, this);
				int i;
				if (effectList != null) {
					for(i = 0; i < effectList.length; ++i) {
						effectList[i].update(elapsedTime, this);
					}
				}

				if (monsters != null) {
					for(i = 0; i < monsters.length; ++i) {
						monsters[i].update(elapsedTime, this);
					}
				}

				Enumeration enumeration = entryMap.elements();

				while(enumeration.hasMoreElements()) {
					Actor actor = (Actor)enumeration.nextElement();
					// Entries with a non-zero spare are skipped.
					if (actor.spare == 0) {
						actor.update(elapsedTime, this);
					}
				}

				if (inTeam) {
					updateFollowers();
				}

				for(i = 0; i < teamMembers.size(); ++i) {
					((Actor)teamMembers.elementAt(i)).update(elapsedTime, this);
				}

				updateCamera();
				// Doors, selection and clicks are handled only while the player steers by hand.
				if (!inTeam || leadsTeam || commandRole == 0) {
					checkDoors();
					processSelect();
					processClick();
				}
			}
		} catch (Exception ex) {
		} finally {
			updateTimers();
			sendPeriodicSync();
			computeLayout();
			scrollTopBar();
			updateScroll();
			sendKeepAlive();
			// frameAction holds for a single frame.
			frameAction = -1;
		}

	}

	public static void sendPeriodicSync() {
		if (GameTask.stopped) {
			boolean changed = false;
			// Adds at least 75 per frame; above 10000, after 134 frames at the floor, a send is
			// forced.
			syncTimer = (short) (syncTimer + (elapsedTime < 75L ? 75L : elapsedTime));
			if (syncTimer > 10000) {
				changed = true;
			} else {
				int range = 50;
				// A send is also due when either axis differs by more than 50, or sentMapId differs from
				// mapId.
				if (Math.abs(player.sentX - player.worldX) > range || Math.abs(player.sentY - player.worldY) > range || player.sentMapId != mapId) {
					changed = true;
				}
			}

			byte mode = scene == null ? -1 : scene.getCommandMode();
			if (AssetLoader.hasWork()) {
				// While the loader has work, mode 10 is reported in place of the scene's own.
				mode = 10;
			}

			// The last mode is stored, so each change sends only once.
			if (mode != lastSceneMode) {
				changed = true;
				lastSceneMode = mode;
			}

			if (changed) {
				sendState();
			}

		}
	}

	public static void sendKeepAlive() {
		if (active) {
			// The first call only starts the clock; after that a send goes out every 360000 ms with
			// the same message 55 payload as in run.
			if (keepAliveTime == 0L) {
				keepAliveTime = System.currentTimeMillis();
			} else {
				if (System.currentTimeMillis() - keepAliveTime > 360000L) {
					keepAliveTime = System.currentTimeMillis();
					byte[] snapshot = questState.snapshot();
					sendMessage((short)55, new Object[]{new Short(mapId), new Short(player.worldX), new Short(player.worldY), snapshot, new Boolean(false)}, false, false);
				}

			}
		}
	}

	public static void updateTimers() {
		if (respawnTimers != null) {
			Enumeration enumeration = respawnTimers.keys();

			while(enumeration.hasMoreElements()) {
				Integer key = (Integer)enumeration.nextElement();
				int remaining = (Integer)respawnTimers.get(key);
				// Only positive countdowns decrease, by at least 75 per frame; zero and negative
				// values are left for the loop below.
				if (remaining > 0) {
					long step = elapsedTime < 75L ? 75L : elapsedTime;
					respawnTimers.put(key, new Integer((int)(remaining - step)));
				}
			}

			// actors whose timer ran out are reset to the start of their path
			for(int i = 0; monsters != null && i < monsters.length; ++i) {
				Actor actor = monsters[i];
				if (actor != null) {
					Integer timer = (Integer)respawnTimers.get(new Integer(actor.typeCode));
					if (timer != null) {
						int remaining = timer;
						if (remaining <= 0) {
							actor.active = true;
							actor.pathPos = 1;
							actor.pathStep = 1;
							if (actor.path != null) {
								// -2 keeps the actor where it is; any other expired value moves it to the
								// first path point.
								if (remaining != -2) {
									int packed = (Integer)actor.path.elementAt(0);
									// x sits in the high 16 bits and y in the low 16: (80 << 16) | 48 =
									// 5242928 gives 80 and 48.
									actor.posX = packed >> 16;
									actor.posY = packed & '\uffff';
								}

								// Skipped while tileWidth is 0, so there is no division by zero before a
								// map is set.
								if (tileWidth != 0) {
									actor.tileX = (byte)(actor.posX / tileWidth);
									actor.tileY = (byte)(actor.posY / tileHeight);
								}
							}

							// Removing the entry makes the reset happen once.
							respawnTimers.remove(new Integer(actor.typeCode));
						}
					}
				}
			}

		}
	}

	/**
	 * Returns the packet's requestId, or -1 if writing throws IOException; value2 follows what
	 * item.toMessage wrote.
	 */
	public static int requestFromConnection(Item item, byte kind, int value1, int value2) {
		int result = -1;

		try {
			PacketBuffer request = item.toMessage(kind, value1);
			request.writeInt(value2);
			request.finish();
			request.open = false;
			GameTask.sendPacket(request);
			result = request.requestId;
		} catch (IOException ex) {
		}

		return result;
	}

	public static int sendMessage(short command, Object[] args, boolean unused, boolean open) {
		return sendPacket(command, args, false, 0L, open);
	}

	public int clipMovement(int nextX, int nextY, int width, int height, int direction, int step, int posX, int posY) {
		int distance = step;

		// if the character/camera is out of the map we must bring it back to be presented inside the map again
		if (nextX < 0 || nextY < 0 || nextX + width > mapWidth * tileWidth || nextY + height > mapHeight * tileHeight) {
			distance = 0;
			switch (direction) {
				case 0: // up
					if (nextY < 0) {
						distance = posY - (step + nextY);
					}
				break;
				case 1: // down
					if (nextY + height > mapHeight * tileHeight) {
						distance = posY + (step - nextY);
					}
				break;
				case 2: // left
					if (nextX < 0) {
						distance = posX - (step + nextX);
					}
				break;
				case 3: // right
					if (nextX + width > mapWidth * tileWidth) {
						distance = posX + (step - nextX);
					}
				break;
				default:
				break;
			}
			if (distance < 0) {
				distance = 0;
			}
			return distance;
		}

		int objX = 0;
		int objY = 0;
		int objW = 0;
		int objH = 0;

		// check for collision between the mover and the map tiles
		short firstCol = toTileX((short) nextX);
		short firstRow = toTileY((short) nextY);
		int lastCol = toTileX((short) (nextX + width)) + ((nextX + width) % tileWidth == 0 ? 0 : 1);
		int lastRow = toTileY((short) (nextY + height)) + ((nextY + height) % tileHeight == 0 ? 0 : 1);

		if (lastCol >= mapWidth) {
			lastCol = mapWidth - 1;
		}
		if (lastRow >= mapHeight) {
			lastRow = mapHeight - 1;
		}

		for (int j = firstRow; j <= lastRow; j++) {
			for (int i = firstCol; i <= lastCol; i++) {
				objX = i * tileWidth;
				objY = j * tileHeight;
				objW = tileWidth;
				objH = tileHeight;
				if (rectsOverlap(objX, objY, objW, objH, nextX, nextY, width, height)) {
					if (renderMode == 0) {
						// tileData is read relative to windowFirstCol and windowFirstRow, so it must cover
						// the map window starting at those tile offsets. The blocking box is built
						// from the same shifted tile position.
						int windowCol = i - windowFirstCol;
						int windowRow = j - windowFirstRow;

						// each tile packs two layer indices and a frame number
						byte tile = tileData[windowRow][windowCol];
						// Each tile byte packs two 2-bit layer slots and a 4-bit frame. Bits 7-6
						// give H as 1..4 and bits 5-4 give V as 1..4. The low nibble minus one is
						// the frame, so a low nibble of 0 means no frame. Example: 0x5A gives H 2,
						// V 2 and frame 9.
						int H = ((tile & 0xFF) >> 6) + 1;
						int V = ((tile & 0xFF) >> 4 & 0x03) + 1;
						int frame = (tile & 0x0F) - 1;

						if (frame >= 0) {
							// With a frame present, H and V are replaced by tilesetIds entries;
							// the index is at most 4, inside the 10-byte buffer.
							H = tilesetIds[H];
							V = tilesetIds[V];
						}

						// check to see if the tile is blocking the direction we are moving to
						boolean solid = false;
						// A frameless tile is tested with baseTileset and frame 0. Otherwise V
						// decides when the two slots differ, and H decides only when they match.
						if (frame < 0) {
							if (isSolid(baseTileset, 0)) {
								solid = true;
							}
						} else if (V != H) {
							if (isSolid((byte) V, (byte) frame)) {
								solid = true;
							}
						} else if (isSolid((byte) H, (byte) frame)) {
							solid = true;
						}

						if (solid) {
							distance = Math.min(distance, getBlockedDistance(windowCol * tileWidth, windowRow * tileHeight, tileWidth, tileHeight, posX, posY, width, height, direction));
						}
					} else if (isSolid((byte) (tilesets.length - 1), tileData[j][i] & 0xFF)) {
						distance = Math.min(distance, getBlockedDistance(objX, objY, objW, objH, posX, posY, width, height, direction));
					}
				}
			}
		}
		Sprite npcSprite = getSprite("npc.p");

		// Render-list entries are four shorts (type, source index, depth key, 0) and eventCount
		// counts shorts, hence the stride of 4. Only types 1, 2 and 4 can block.
		for (int i = 0; i < eventCount; i += 4) {
			int distanceTemp = distance;
			boolean solid = false;
			short index = scratchBuffer[i + 1];
			switch (scratchBuffer[i]) {
				case 1: {
					// only keep the frame of the animation
					short frame = mapLayers[index][2];
					// The long holds x, y, width and height as 16-bit fields, from high to low. A
					// zero value means the frame has no collision box.
					long coords = npcSprite.overlayRects[frame];
					if (coords != 0L) {
						objX = mapLayers[index][0] * tileWidth + (int) (coords >> 48 & 0xFFFFL);
						// The frame's bottom rests on the bottom edge of its tile row, so its top
						// is row + 1 tiles down minus the frame height.
						objY = (mapLayers[index][1] + 1) * tileHeight - npcSprite.getFrameHeight(frame) + (int) (coords >> 32 & 0xFFFFL);
						objW = (int) (coords >> 16 & 0xFFFFL);
						objH = (int) (coords & 0xFFFFL);
					} else {
						objH = 0;
						objW = 0;
						objY = 0;
						objX = 0;
					}
					if (rectsOverlap(objX, objY, objW, objH, nextX, nextY, width, height)) {
						solid = true;
					}
					break;
				}
				case 2: {  // effect
					// Effects with action type 11 or 12, or a negative type code, never block.
					if (effectList[index].actionType != 11 && effectList[index].actionType != 12 && effectList[index].typeCode >= 0) {
						int[] rect = effectList[index].getDrawRect();
						objX = rect[0];
						objY = rect[1];
						objW = rect[2];
						objH = rect[3];
						if (rectsOverlap(objX, objY, objW, objH, nextX, nextY, width, height)) {
							solid = true;
						}
					} else {
						solid = false;
					}
					break;
				}
				case 4: {  // board
					int[] coords = boardCoords[index];
					// The frame alternates every 5 ticks: animTick 12 gives 12 / 5 % 2 = 0, and
					// animTick 17 gives 1. The extras and the height must use the same frame.
					short[] rect = resImage.getFrameExtras(mapCategory(coords[4]) + (int) (animTick / 5L % 2L));
					objX = coords[1] * tileWidth + rect[0];
					objY = (coords[2] + 1) * tileHeight - resImage.getHeight(mapCategory(coords[4]) + (int) (animTick / 5L % 2L)) + rect[1];
					objW = rect[2];
					objH = rect[3];
					if (rectsOverlap(objX, objY, objW, objH, nextX, nextY, width, height)) {
						solid = true;
					}
					break;
				}
				default:
					break;
			}
			if (solid) {
				distanceTemp = getBlockedDistance(objX, objY, objW, objH, posX, posY, width, height, direction);
			}

			// An obstacle can only shorten the distance found so far, never lengthen it.
			distance = Math.min(distance, distanceTemp);
		}
		return distance;
	}

	/**
	 * Returns the free gap between the mover's leading edge and the obstacle's facing edge,
	 * clamped at zero. Example, moving up: an obstacle at y 32 with height 16 ends at 48, so a
	 * mover at Y 60 may move 12. An unknown direction gives 0.
	 */
	public int getBlockedDistance(int obstacleX, int obstacleY, int obstacleW, int obstacleH, int moverX, int moverY, int moverW, int moverH, int direction) {
		int distance = 0;
		switch (direction) {
			case 0: // up
				distance = moverY - (obstacleY + obstacleH);
			break;
			case 1: // down
				distance = obstacleY - (moverY + moverH);
			break;
			case 2: // left
				distance = moverX - (obstacleX + obstacleW);
			break;
			case 3: // right
				distance = obstacleX - (moverX + moverW);
			break;
			default:
			break;
		}
		// if the distance is negative we are already colliding
		if (distance < 0) {
			distance = 0;
		}

		return distance;
	}

	/**
	 * Rebuilds scratchBuffer and overlayList on each call. Each entry is four shorts: type, index
	 * into its source list, depth key, 0. Nothing here checks scratchBuffer's length, so it must
	 * hold every visible entry. The visible tile range is clamped to 0 below and to the map size
	 * above, with the upper bound exclusive.
	 */
	private void buildRenderList() {
		int screenMinCol = toTileX(cameraX) > 0 ? toTileX(cameraX) : 0;
		int screenMinRow = toTileY(cameraY) > 0 ? toTileY(cameraY) : 0;
		int screenMaxCol = mapWidth < (toTileX((short) (cameraX + screenWidth)) + 1) ? mapWidth : (toTileX((short) (cameraX + screenWidth)) + 1);
		int screenMaxRow = mapHeight < (toTileY((short) (cameraY + screenHeight)) + 1) ? mapHeight : (toTileY((short) (cameraY + screenHeight)) + 1);

		int entryIdx = 0;  // entry counters
		int mapEntryCount = 0;

		final int EVENT_TYPE_MAINCHAR = 0x00;
		final int EVENT_TYPE_LAYER = 0x01;
		final int EVENT_TYPE_EFFECT = 0x02;
		final int EVENT_TYPE_MONSTER = 0x03;
		final int EVENT_TYPE_BOARD = 0x04;
		final int EVENT_TYPE_DOOR = 0x05;
		final int EVENT_TYPE_PLAYER = 0x06;
		final int EVENT_TYPE_TEAM_MEMBER = 0x07;

		if (currentBattleId < 0) {
			scratchBuffer[entryIdx++] = EVENT_TYPE_MAINCHAR;
			scratchBuffer[entryIdx++] = 0;
			scratchBuffer[entryIdx++] = player.worldY;
			scratchBuffer[entryIdx++] = 0;
		} else { // on modal dialog, main character and other characters don't exist in the rendering list
			mapEntryCount = -1;
		}

		Sprite npcSprite = getSprite("npc.p");

		// Only layers and effects can become overlays, so four shorts for each is the most that
		// can be needed.
		overlayList = new short[mapLayers.length * 4 + effectList.length * 4];
		int overlayIdx = 0;
		int overlayCount = 0;
		for (int i = 0; i < mapLayers.length; i++) {
			int objX = mapLayers[i][0] * tileWidth;
			int objY = 0;
			try {
				// If the frame height lookup throws, objY stays 0 for the visibility test.
				objY = (mapLayers[i][1] + 1) * tileHeight - npcSprite.getFrameHeight(mapLayers[i][2]);
			} catch (Exception e) {
				// keep the default position when the frame is not available
			}
			int objW = npcSprite.getFrameWidth(mapLayers[i][2]);
			int objH = npcSprite.getFrameHeight(mapLayers[i][2]);
			// Flagged frames always go to the overlay list, whether they are on screen or not.
			if (npcSprite.isFlagged(mapLayers[i][2])) {
				overlayList[overlayIdx++] = EVENT_TYPE_LAYER;
				overlayList[overlayIdx++] = (short) i;
				overlayList[overlayIdx++] = (short) ((mapLayers[i][1] + 1) * tileHeight);
				overlayList[overlayIdx++] = 0;
				overlayCount++;
			} else if (rectsOverlap(objX, objY, objW, objH, cameraX, cameraY, screenWidth, screenHeight)) {
				mapEntryCount++;
				scratchBuffer[entryIdx++] = EVENT_TYPE_LAYER;
				scratchBuffer[entryIdx++] = (short) i;
				scratchBuffer[entryIdx++] = (short) ((mapLayers[i][1] + 1) * tileHeight);
				scratchBuffer[entryIdx++] = 0;
			}
		}
		int col, row;
		if (currentBattleId < 0) {

			for (int j = 0; j < boardCoords.length; j++) {
				col = boardCoords[j][1];
				row = boardCoords[j][2];
				// When field 11 is not 1 the entry gets depth key -100, which is below any key
				// built from a row.
				boolean rowDepth = boardCoords[j][11] == 1;
				if (col >= screenMinCol && col < screenMaxCol && row >= screenMinRow && row < screenMaxRow
						&& boardCoords[j][6] != 0) {
					mapEntryCount++;
					scratchBuffer[entryIdx++] = EVENT_TYPE_BOARD;
					scratchBuffer[entryIdx++] = (short) j;
					if (rowDepth) {
						scratchBuffer[entryIdx++] = (short) ((boardCoords[j][2] + 1) * tileHeight);
					} else {
						scratchBuffer[entryIdx++] = -100;
					}
					scratchBuffer[entryIdx++] = 0;
					if (boardCoords[j][4] == 2
							&& boardCoords[j][10] != 0
							&& (animations[j] == null || animations[j] == defaultNpcSets[4])
							&& !peacefulMode) {
						sendPacket((short) 11, new Object[]{
											GameTask.getDeviceModel(),
											new Short((short) -1),
											new Short((short) 4),
											new Short((short) boardCoords[j][10]),
											new Byte((byte) 1)
										}, true, RequestQueue.packKey((short) 11, (short) 4, (short) boardCoords[j][10]), false);
					}
				}
			}

			for (int k = 0; k < effectList.length; k++) {
				Actor effObj = effectList[k];
				// variant is reset on every pass and set to 1 only while the effect is in the main
				// list.
				effObj.variant = 0;
				col = effObj.posX;
				row = effObj.posY;
				// Effect posX and posY are tile coordinates here, compared against the column and
				// row range.
				if (col < screenMinCol || col >= screenMaxCol || row < screenMinRow || row >= screenMaxRow || !effObj.active) {
					continue;
				}

				// Action types 11, 12 and 80 go to the overlay list instead of the main list.
				if (effObj.actionType != 12 && effObj.actionType != 80 && effObj.actionType != 11) {
					mapEntryCount++;
					scratchBuffer[entryIdx++] = EVENT_TYPE_EFFECT;
					scratchBuffer[entryIdx++] = (short) k;
					scratchBuffer[entryIdx++] = (short) ((effObj.posY + 1) * tileHeight);
					scratchBuffer[entryIdx++] = 0;

					effObj.variant = 1;  // effect is on screen
				} else {  // drawn as an overlay
					overlayList[overlayIdx++] = EVENT_TYPE_EFFECT;
					overlayList[overlayIdx++] = (short) k;
					overlayList[overlayIdx++] = (short) ((effObj.posY + 1) * tileHeight);
					overlayList[overlayIdx++] = 0;
					overlayCount++;
				}
				if (effObj.actionType != 11
						&& effObj.actionType != 80
						&& (effObj.sprite.equals(defaultNpcSets[0]) || effObj.sprite.equals(defaultNpcSets[4]))
						&& (!peacefulMode || effObj.actionType == 12) && !effObj.isLocked()) {
					sendPacket((short) 11, new Object[]{
										GameTask.getDeviceModel(),
										new Short((short) -1),
										new Short((short) 4),
										new Short(effObj.faction),
										new Byte((byte) 1)
									}, true, RequestQueue.packKey((short) 11, (short) 4, effObj.faction), false);
				}
			}

			for (int k = 0; k < monsters.length; k++) {  // open monster list
				Actor monster = monsters[k];
				col = monster.tileX;
				row = monster.tileY;
				if (col < screenMinCol || col >= screenMaxCol || row < screenMinRow || row >= screenMaxRow || !monster.active) {
					continue;
				}
				mapEntryCount++;
				scratchBuffer[entryIdx++] = EVENT_TYPE_MONSTER;
				scratchBuffer[entryIdx++] = (short) k;
				scratchBuffer[entryIdx++] = (short) ((monster.tileY + 1) * tileHeight);
				scratchBuffer[entryIdx++] = 0;

				if (monster.sprite.equals(defaultNpcSets[3]) && !eventsDisabled) {
					sendPacket((short) 11, new Object[]{
										GameTask.getDeviceModel(),
										new Short((short) -1),
										new Short((short) 3),
										new Short(monster.variant),
										new Byte((byte) 1)
									}, true, RequestQueue.packKey((short) 11, (short) 3, monster.variant), false);
				}
			}

			for (int k = 0; k < doors.length; k++) {
				col = doors[k][0];
				row = doors[k][1];
				if (col < screenMinCol || col >= screenMaxCol || row < screenMinRow || row >= screenMaxRow) {
					continue;
				}
				mapEntryCount++;
				scratchBuffer[entryIdx++] = EVENT_TYPE_DOOR;
				scratchBuffer[entryIdx++] = (short) k;
				scratchBuffer[entryIdx++] = (short) ((row + 1) * tileHeight);
				scratchBuffer[entryIdx++] = 0;
			}

			// players and team members
			int nearest = 50;
			int playerCount = 0;
			Actor.focusId = -1;
			for (int i = 0; i < activeSprites.size(); i++) {
				Actor actor = (Actor) activeSprites.elementAt(i);

				if (actor.kind == 1 || actor.kind == 3) {
					int absX = (player.worldX - actor.posX > 0
								? player.worldX - actor.posX
								: actor.posX - player.worldX);
					int absY = (player.worldY - actor.posY > 0
								? player.worldY - actor.posY
								: actor.posY - player.worldY);

					if (absX <= 60 && absY <= 60) {
						actor.awake = true;
						if (absX + absY < nearest) {
							nearest = absX + absY;
							Actor.focusId = actor.typeCode;
						}
					} else {
						actor.awake = false;
					}
				}
				if (actor.spare == 0) {
					col = actor.tileX;
					row = actor.tileY;
					if (actor.faction == mapId && col >= screenMinCol && col < screenMaxCol && row >= screenMinRow && row < screenMaxRow) {
						mapEntryCount++;
						playerCount++;
						// The count is raised before the cap test. The break ends the whole loop,
						// so later actors get no awake, focus or request handling on this pass.
						if (playerCount > maxShownPlayers) {
							break;
						}
						scratchBuffer[entryIdx++] = EVENT_TYPE_PLAYER;
						scratchBuffer[entryIdx++] = (short) i;
						// Players and team members use their pixel posY as depth key; other types use
						// the bottom pixel row of their tile.
						scratchBuffer[entryIdx++] = (short) actor.posY;
						scratchBuffer[entryIdx++] = 0;
					}

					if (actor.facing == -1) {
						if (actor.sprite.equals(defaultNpcSets[4])) {
							sendPacket((short) 11, new Object[]{
												GameTask.getDeviceModel(),
												new Short((short) -1),
												new Short((short) 8),
												new Short(actor.variant),
												new Byte((byte) 1)
											}, true, RequestQueue.packKey((short) 11, (short) 8, actor.variant), false);
						} else if (actor.sprite.equals(defaultNpcSets[5]) && actor.variant != 0) {
							sendPacket((short) 11, new Object[]{
												GameTask.getDeviceModel(),
												new Short((short) -1),
												new Short((short) 9),
												new Short(actor.variant),
												new Byte((byte) 3)
											}, true, RequestQueue.packKey((short) 11, (short) 9, actor.variant), false);
						}
					}
				}
			}

			for (int i = 0; i < teamMembers.size(); i++) {
				Actor member = (Actor) teamMembers.elementAt(i);
				if (member != null && member.typeCode != player.charId) {
					member.awake = true;
					// Missing tile coordinates are derived once, from the horizontal centre and
					// the top edge, and stored on the actor.
					if (member.tileX == -1) {
						member.tileX = (byte) ((member.posX + member.getWidth() / 2) / tileWidth);
					}
					if (member.tileY == -1) {
						member.tileY = (byte) (member.posY / tileHeight);
					}
					col = member.tileX;
					row = member.tileY;
					if (member.faction == mapId && col >= screenMinCol && col < screenMaxCol && row >= screenMinRow && row < screenMaxRow) {
						mapEntryCount++;
						scratchBuffer[entryIdx++] = EVENT_TYPE_TEAM_MEMBER;
						scratchBuffer[entryIdx++] = (short) i;
						scratchBuffer[entryIdx++] = (short) member.posY;
						scratchBuffer[entryIdx++] = 0;
					}
				}
			}

		}

		// Overlays are sorted, then copied into an array of exactly four shorts per entry, so
		// readers can rely on its length.
		if (overlayCount != 0) {
			shellSort(overlayList, overlayCount * 4);
			short[] trimmed = new short[overlayCount * 4];
			System.arraycopy(overlayList, 0, trimmed, 0, overlayCount * 4);
			overlayList = trimmed;
		} else {
			overlayList = new short[0];
		}

		// mapEntryCount is still -1 only when a dialog is open and no layer entry was added. In
		// that case the list is emptied rather than sorted.
		if (mapEntryCount == -1) {
			eventCount = 0;
		} else {
			eventCount = entryIdx;
			shellSort(scratchBuffer, eventCount);
		}
	}

	/**
	 * Orders entries by depth key and breaks ties with getSortKey.
	 */
	private int compareByDepth(short[] o1, short[] o2) {
		if (o1[2] == o2[2]) {
			return getSortKey(o1) - getSortKey(o2);
		}
		return o1[2] - o2[2];
	}

	/**
	 * The tie-break key is the x pixel of the main character, layer or effect. Every other type
	 * gives 0, so ties among those types compare equal.
	 */
	private int getSortKey(short[] entry) {
		short sortKey = 0;
		short type = entry[0];
		short index = entry[1];
		switch (type) {
			case 0: // main character
				sortKey = player.worldX;
				break;
			case 1:
				sortKey = (short) (mapLayers[index][0] * tileWidth);
				break;
			case 2: // effect
				sortKey = (short) (effectList[index].posX * tileWidth);
				break;
			default:
				break;
		}
		return sortKey;
	}

	/**
	 * Draws the map through backgroundImage, which caches bufferCols columns by bufferRows rows of
	 * tiles and wraps: tile (x, y) sits in slot (x % bufferCols, y % bufferRows). When the canvas is
	 * inactive or has no image, tiles are drawn straight to the screen.
	 */
	public void paintWrapped(Graphics g) {
		if (running == false || backgroundImage == null) {
			paintMap(g);
			return;
		}

		int mapOffsetX = cameraX / tileWidth;
		int mapOffsetY = cameraY / tileHeight;
		// These hold the last visible column and row.
		int lastVisibleCol = mapOffsetX + bufferCols - 1;
		int lastVisibleRow = mapOffsetY + bufferRows - 1;

		// A full refill records the cached range; later calls only draw tiles that scrolled in.
		if (needsRedraw) {
			needsRedraw = false;
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, backBufferWidth, backBufferHeight);
			drawTileRegion(mapOffsetX, mapOffsetY, lastVisibleCol, lastVisibleRow);
			firstCachedCol = mapOffsetX;
			lastCachedCol = lastVisibleCol;
			firstCachedRow = mapOffsetY;
			lastCachedRow = lastVisibleRow;
		}

		int firstCol, lastCol;

		// Columns are brought up to date first, over the old rows. Rows follow, over the new
		// columns, so a diagonal scroll fills the corner once. Example: with columns 10..19 cached
		// and the camera at column 12, columns 20..21 are drawn into the slots of 10..11.
		if (firstCachedCol != mapOffsetX) { // x axis movement
			if (mapOffsetX < firstCachedCol) { // left
				firstCol = mapOffsetX;
				lastCol = firstCachedCol - 1;
				if (lastCol > lastVisibleCol) {
					lastCol = lastVisibleCol;
				}
			} else { // right
				firstCol = lastCachedCol + 1;
				lastCol = lastVisibleCol;
				// A jump wider than the cache is clamped to the new range, which is then redrawn
				// whole.
				if (firstCol < mapOffsetX) {
					firstCol = mapOffsetX;
				}
			}
			drawTileRegion(firstCol, firstCachedRow, lastCol, lastCachedRow);
			firstCachedCol = mapOffsetX;
			lastCachedCol = lastVisibleCol;
		}

		int firstRow, lastRow;

		if (firstCachedRow != mapOffsetY) { // y axis movement
			if (mapOffsetY < firstCachedRow) { // up
				firstRow = mapOffsetY;
				lastRow = firstCachedRow - 1;
				if (lastRow > lastVisibleRow) {
					lastRow = lastVisibleRow;
				}
			} else { // down
				firstRow = lastCachedRow + 1;
				lastRow = lastVisibleRow;
				if (firstRow < mapOffsetY) {
					firstRow = mapOffsetY;
				}
			}
			drawTileRegion(firstCachedCol, firstRow, lastCachedCol, lastRow);
			firstCachedRow = mapOffsetY;
			lastCachedRow = lastVisibleRow;
		}

		// These are the screen's origin and far edge in buffer coordinates. When a limit is not
		// above its index, the view wraps and the image is drawn in two or four clipped pieces.
		// Example: buffer width 192, cameraX 150 and screen width 128 give index 150 and limit 86,
		// so the pieces are 42 and 86 wide.
		int screenBackIndexX = cameraX % backBufferWidth;
		int screenBackLimitX = (cameraX + screenWidth) % backBufferWidth;
		int screenBackIndexY = cameraY % backBufferHeight;
		int screenBackLimitY = (cameraY + screenHeight) % backBufferHeight;

		if ((screenBackLimitX) > (screenBackIndexX)) { // not crossing x borders
			if ((screenBackLimitY) > (screenBackIndexY)) { // not crossing y borders
				g.drawImage(backgroundImage,
						(-1) * screenBackIndexX + drawOffsetX,
						(-1) * screenBackIndexY + drawOffsetY,
						0);
			} else // crossing y borders
			{
				g.setClip(drawOffsetX,
						drawOffsetY,
						screenWidth, // clip as a rectangle
						backBufferHeight - screenBackIndexY);
				g.drawImage(backgroundImage,
						(-1) * screenBackIndexX + drawOffsetX,
						(-1) * screenBackIndexY + drawOffsetY,
						0);
				g.setClip(drawOffsetX,
						((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
						screenWidth,
						screenBackLimitY);
				g.drawImage(backgroundImage,
						(-1) * screenBackIndexX + drawOffsetX,
						((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
						0);
			}
		} else { // crossing x borders
			if ((screenBackLimitY) > (screenBackIndexY)) { // not crossing y borders
				g.setClip(drawOffsetX,
						drawOffsetY,
						(backBufferWidth - screenBackIndexX),
						screenHeight);
				g.drawImage(backgroundImage,
						(-1) * screenBackIndexX + drawOffsetX,
						(-1) * screenBackIndexY + drawOffsetY,
						0);
				g.setClip(((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
						drawOffsetY,
						screenBackLimitX,
						screenHeight);
				g.drawImage(backgroundImage,
						((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
						(-1) * screenBackIndexY + drawOffsetY,
						0);
			} else { // crossing y borders
				g.setClip(drawOffsetX,
						drawOffsetY,
						(backBufferWidth - screenBackIndexX),
						(backBufferHeight - screenBackIndexY));
				g.drawImage(backgroundImage,
						(-1) * screenBackIndexX + drawOffsetX,
						(-1) * screenBackIndexY + drawOffsetY,
						0);
				g.setClip(((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
						drawOffsetY,
						screenBackLimitX,
						(backBufferHeight - screenBackIndexY));
				g.drawImage(backgroundImage,
						((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
						(-1) * screenBackIndexY + drawOffsetY,
						0);
				g.setClip(drawOffsetX,
						((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
						(backBufferWidth - screenBackIndexX),
						screenBackLimitY);
				g.drawImage(backgroundImage,
						(-1) * screenBackIndexX + drawOffsetX,
						(((backBufferHeight) - (screenBackIndexY)) + drawOffsetY),
						0);
				g.setClip(((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
						((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
						screenBackLimitX,
						screenBackLimitY);
				g.drawImage(backgroundImage,
						((backBufferWidth) - (screenBackIndexX)) + drawOffsetX,
						((backBufferHeight) - (screenBackIndexY)) + drawOffsetY,
						0);
			}
		}
		// restore clipping to the entire screen
		g.setClip(0, 0, screenWidth, screenHeight); // clip as a rectangle
	}

	/**
	 * Unbuffered path: the first tile is clamped to 0 and the end tile to the map size.
	 */
	public void paintMap(Graphics g) {
		int firstCol = toTileX(cameraX);
		int firstRow = toTileY(cameraY);

		if (firstCol < 0) {
			firstCol = 0;
		}
		if (firstRow < 0) {
			firstRow = 0;
		}

		drawTiles(g,
				firstCol,
				firstRow,
				Math.min(mapWidth, toTileX((short) (cameraX + screenWidth)) + 1),
				Math.min(mapHeight, toTileY((short) (cameraY + screenHeight)) + 1),
				cameraX, cameraY);
	}

	/**
	 * Bounds are inclusive. Tiles outside the map are skipped, so callers may pass unclamped
	 * ranges. Each tile lands in its wrapped slot of the back buffer. Render modes other than 0
	 * and 1 draw nothing.
	 */
	public void drawTileRegion(int minCol, int minRow, int maxCol, int maxRow) {
		int pixelX, pixelY;
		Sprite stageSprite = null;

		if (renderMode == 0) {
			updateViewport();
		} else if (renderMode == 1) {
			stageSprite = getSprite("stage.p");
		}

		for (int x = minCol; x <= maxCol; x++) {
			if (x < 0 || x >= mapWidth) {
				continue;
			}
			pixelX = x % bufferCols * tileWidth;
			for (int y = minRow; y <= maxRow; y++) {
				if (y < 0 || y >= mapHeight) {
					continue;
				}
				pixelY = y % bufferRows * tileHeight;
				if (renderMode == 0) {
					drawTile(backGraphics, pixelX, pixelY, x, y);
				} else if (renderMode == 1) {
					/* this is only a bitmap to draw */
					stageSprite.draw(backGraphics, tileData[y][x] & 0xFF, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private static void loadPackage(InputStream input) throws IOException {
		clearPackage();
		DataInputStream data = null;
		int tileSetCount = 0;
		byte[] header = new byte[12];
		// package magic "RPG"
		byte[] magic = new byte[]{82, 80, 71};
		try {
			data = new DataInputStream(input);
			data.readFully(header);

			for (int i = 0; i < magic.length; ++i) {
				if (header[i] != magic[i]) {
					throw new IOException("Invalid Package File");
				}
			}

			if (header[3] != 0) {
				throw new IOException("Error Return Code");
			}

			int packageLength = (int)readLong(header, 4, 4);
			if (packageLength < 12) {
				throw new IOException("Invalid Package File");
			}

			short expectedChecksum = (short)((header[10] & 255) << 8 | header[11] & 255);
			byte[] body = new byte[packageLength - 12];
			data.readFully(body);
			data.close();
			// a checksum mismatch rejects the package
			if (checksum(body, checksum(header, (short)0, 0, 10), 0, body.length) != expectedChecksum) {
				throw new IOException("Invalid Package File");
			}

			data = new DataInputStream(new ByteArrayInputStream(body));
			short dataOffset = (short)(12 + (data.readShort() + 2));
			stageId = data.readShort();
			data.readUTF();
			data.readByte();
			byte musicByte = data.readByte();
			facingDir = mapNumber = musicByte;
			mapId = (short)(stageId << 4 | mapNumber & 15);
			lastDirection = data.readByte();
			lastAction = data.readByte();
			short fileTableOffset = (short)(dataOffset + (data.readShort() + 2));
			short fileCount = data.readShort();
			String[] fileNames = new String[fileCount];

			for (int i = 0; i < fileCount; ++i) {
				fileNames[i] = data.readUTF();
				if (fileNames[i].endsWith(".etf")) {
				}
			}

			packageFiles.clear();
			animCache.clear();

			for (int i = 0; i < fileCount; ++i) {
				short entryLength = data.readShort();
				byte[] entryBytes = new byte[entryLength];
				data.readFully(entryBytes);
				packageFiles.put(fileNames[i], entryBytes);
			}

			data.close();
			tilesets = new Sprite[fileCount];

			for (int i = 0; i < fileCount; ++i) {
				String fileName = fileNames[i];
				if (fileName.endsWith(".p")) {
					String baseName = fileName.substring(0, fileName.indexOf(".p"));
					String sheetName = baseName + ".s";
					byte[] imageBytes = (byte[])packageFiles.get(fileName);
					byte[] sheetBytes = (byte[])packageFiles.get(sheetName);
					DataInputStream sheetStream = new DataInputStream(new ByteArrayInputStream(sheetBytes));

					try {
						Sprite sprite = Sprite.load(Image.createImage(imageBytes, 0, imageBytes.length), sheetStream);
						packageFiles.remove(fileName);
						packageFiles.remove(sheetName);
						packageFiles.put(fileName, sprite);
						if (fileName.startsWith("l")) {
							int tileSetIndex = Integer.parseInt(fileName.substring(0, fileName.indexOf(".p")).substring(1));
							tilesets[tileSetIndex] = sprite;
							++tileSetCount;
						}
					} catch (Throwable ignored) {
					} finally {
						if (sheetStream != null) {
							try {
								sheetStream.close();
							} catch (Exception ignored) {
							}
						}

					}
				} else if (fileName.endsWith(".etf")) {
					byte[] etfBytes = (byte[])packageFiles.get(fileName);
					EtfFile etf = EtfFile.read(new ByteArrayInputStream(etfBytes));
					questState.register(etf);
				}
			}

			tilesets[tileSetCount] = getSprite("stage.p");
			++tileSetCount;
			if (tileSetCount > 0) {
				Sprite[] trimmed = new Sprite[tileSetCount];
				System.arraycopy(tilesets, 0, trimmed, 0, trimmed.length);
				tilesets = trimmed;
			} else {
				tilesets = null;
			}

		} catch (IOException e) {
			throw e;
		} finally {
			if (data != null) {
				try {
					data.close();
				} catch (IOException ignored) {
				}
			}

		}
	}

	public static void clearMapData() {
		animCache.clear();
		tileData = null;
		overlayTiles = null;
		tileGroups = null;
		mapLayers = null;
		effectList = null;
		monsters = null;
		actorsById.clear();
		doors = null;
		boardCoords = null;
		itemNames = null;
		animations = null;
		scratchBuffer = null;
		eventCount = 0;
	}

	public static void clearPackage() {
		clearMapData();
		packageFiles.clear();
		animCache.clear();
		tilesets = null;
	}

	public static void loadMap(int mapId) throws IOException {
		DataInputStream stream = new DataInputStream(openStream("map_" + mapId + ".m"));
		readStageHeader(stream);
		stream.skip(stream.readShort() * 3);
		short count = stream.readShort();

		int i;
		for(i = 0; i < count; ++i) {
			Actor actor = new Actor((byte)0);
			actor.load(stream);
			actor.setSprite(findImage((short)3, actor.variant));
		}

		count = stream.readShort();

		for(i = 0; i < count; ++i) {
			stream.skip(6L);
			stream.readUTF();
			stream.skip(6L);
		}

		count = stream.readShort();
		stream.skip(count * 11);
		int labelCount = stream.readByte() & 255;
		if (labelCount > 0) {
			for(i = 0; i < labelCount; ++i) {
				stream.skip(6L);
				stream.readUTF();
				stream.skip(2L);
			}
		}

		if (renderMode == 0) {
			try {
				tilesetIds = new byte[stream.readByte()];
				stream.read(tilesetIds);
			} catch (Exception e) {
				tilesetIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
			}

			buildViewport(0, 0);
		}

		buildMinimap();
		backgroundImage = null;
		scratchBuffer = null;
		eventCount = 0;
		ScreenTask.queue.removeAllElements();
		maxScrollX = (short)(tileWidth * mapWidth - screenWidth & '\uffff');
		maxScrollY = (short)(tileHeight * mapHeight - screenHeight & '\uffff');
		updateCamera();
		clearKeyBits();
		syncTimer = 10001;
		player.graceTimer = 3000;
		GameTask.stopped = true;
		int slotCount = 2 + mapLayers.length + effectList.length + monsters.length + boardCoords.length + doors.length + 46 + 6;
		eventCount = 4 * slotCount;
		scratchBuffer = new short[eventCount];
	}

	private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow, int offsetX, int offsetY) {
		Sprite stage = null;
		if (renderMode == 0) {
			updateViewport();
		} else if (renderMode == 1) {
			stage = getSprite("stage.p");
		}

		for(int row = startRow; row < endRow; ++row) {
			for(int col = startCol; col < endCol; ++col) {
				if (col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
					int x = col * tileWidth - offsetX;
					int y = row * tileHeight - offsetY;
					if (renderMode == 0) {
						drawTile(g, x, y, col, row);
					} else if (renderMode == 1) {
						stage.draw(g, tileData[row][col] & 255, x, y, 20);
					}
				}
			}
		}

	}

	private void drawTile(Graphics g, int x, int y, int col, int row) {
		byte tile = tileData[row - windowFirstRow][col - windowFirstCol];
		int firstLayer = ((tile & 255) >> 6) + 1;
		int secondLayer = ((tile & 255) >> 4 & 3) + 1;
		int frame = (tile & 15) - 1;
		Sprite base = tilesets[baseTileset];
		byte baseFrame = 0;
		if (overlayTiles != null) {
			baseFrame = overlayTiles[row - windowFirstRow][col - windowFirstCol];
		}

		if (frame < 0) {
			base.draw(g, baseFrame, x, y, 20);
		} else {
			byte firstSet = tilesetIds[firstLayer];
			byte secondSet = tilesetIds[secondLayer];
			Sprite firstSprite = tilesets[firstSet];
			Sprite secondSprite = tilesets[secondSet];

			try {
				if (firstSet == secondSet) {
					if (frame != 0) {
						base.draw(g, baseFrame, x, y, 20);
					}

					firstSprite.draw(g, frame, x, y, 20);
				} else {
					if (frame != 0) {
						firstSprite.draw(g, 0, x, y, 20);
					}

					secondSprite.draw(g, frame, x, y, 20);
				}
			} catch (Throwable ignored) {
			}

		}
	}

	public void drawObjects(Graphics g) {
		if (scratchBuffer != null && overlayList != null) {
			short[] entries = new short[eventCount + overlayList.length];
			System.arraycopy(scratchBuffer, 0, entries, 0, eventCount);
			System.arraycopy(overlayList, 0, entries, eventCount, overlayList.length);
			Sprite npcSprite = getSprite("npc.p");

			// each entry is four shorts: kind, index, ...
			for(int i = 0; i < entries.length; i += 4) {
				short kind = entries[i];
				short index = entries[i + 1];
				switch(kind) {
				case 0:
					if (getActiveScene() == null) {
						player.draw(g, cameraX, cameraY);
					}
					break;
				case 1:
					if (index < mapLayers.length) {
						this.drawSprite(g, mapLayers[index][0] * tileWidth - cameraX, mapLayers[index][1] * tileHeight - cameraY, npcSprite, mapLayers[index][2]);
					}
					break;
				case 2:
					if (getActiveScene() == null && index < effectList.length) {
						effectList[index].draw(g);
					}
					break;
				case 3:
					if (getActiveScene() == null && index < monsters.length) {
						monsters[index].draw(g);
					}
					break;
				case 4:
					if (getActiveScene() == null && index < boardCoords.length) {
						int[] board = boardCoords[index];
						int drawX = board[1] * tileWidth - cameraX + tileWidth / 2;
						int drawY = (board[2] + 1) * tileHeight - cameraY;
						if (animations[index] == null) {
							int idleFrame = (int)(animTick / 5L % 3L);
							resImage.drawFrame(g, mapCategory(board[4]) + idleFrame, drawX, drawY, 33);
							break;
						}

						int frame = (int)(animTick / 5L % animations[index].getFrameCount());
						animations[index].drawFrame(g, frame, drawX, drawY, 33);
						if (board[4] == 2) {
							int flagId = board[8];
							int itemId = board[7];
							int itemUses = board[9];
							Item item = new Item((byte)1);
							item.id = itemId;
							item.uses = (short)itemUses;
							if (questState.checkFlag(flagId, true) && player.findMatch(item) == null) {
								int hintFrame = (int)(animTick / 5L % 3L);
								resImage.drawFrame(g, mapCategory(board[4]) + hintFrame, drawX, drawY, 33);
							}
						}
					}
					break;
				case 5:
					if (getActiveScene() == null && !AssetLoader.hasWork() && index < doors.length) {
						int markerX = doors[index][0] * tileWidth - cameraX - (doorSprite.getFrameWidth(0) - tileWidth) / 2;
						int markerY = doors[index][1] * tileHeight - cameraY - (doorSprite.getFrameHeight(0) - tileHeight) / 2;
						doorSprite.draw(g, (int)(animTick / 2L % 4L), markerX, markerY, 20);
						if (doors[index][7] == 1 && labels[index] != null && labels[index].length() > 0) {
							int labelColor = 47872;
							if (doors[index][2] >> 4 != stageId) {
								if (index != activeDoor) {
									labelColor = 39423;
								} else {
									labelColor = 16729156;
								}
							}

							int labelWidth = GameTask.smallFont.stringWidth(labels[index]);
							int labelY = markerY - (GameTask.lineStep + 10);
							if (labelY < 10) {
								labelY = 10;
							}

							int labelX = markerX + doorSprite.getFrameWidth(0) / 2 - labelWidth / 2;
							if (labelX < 0) {
								labelX = 0;
							}

							if (labelX + labelWidth + 8 > screenWidth) {
								labelX = screenWidth - labelWidth - 8;
							}

							g.setFont(GameTask.smallFont);
							GameTask.drawPanel(g, labelX - 4, labelY, labelWidth + 8, GameTask.lineStep + 2, false);
							drawText(g, labels[index], labelX, labelY + (GameTask.lineStep + 2) / 2 - GameTask.fontHeight / 2, 20, labelColor);
						}
					}
					break;
				case 6:
					if (getActiveScene() == null && frameDelay >= 0 && index < activeSprites.size()) {
						((Actor)activeSprites.elementAt(index)).draw(g);
					}
					break;
				case 7:
					if (getActiveScene() == null && index < teamMembers.size()) {
						Actor actor = (Actor)teamMembers.elementAt(index);
						if (actor != null) {
							actor.draw(g);
						}
					}
				}
			}

			if (getActiveScene() == null) {
				player.drawWithOffset(g, cameraX, cameraY, true);
			}

		}
	}

	public void drawSprite(Graphics g, int x, int y, Sprite sprite, int frame) {
		sprite.draw(g, frame, x, y + tileHeight, 36);
	}

	private void drawMinimap(Graphics g) {
		g.setColor(miniBgColor);
		int playerX = player.getTileX() + minimapX;
		int playerY = player.getTileY() + minimapY;
		int tileX = player.getTileX();
		short tileY = player.getTileY();
		if (tileWidth > tileHeight) {
			playerX = player.getTileX() * 2 + minimapX;
			tileX = player.getTileX() * 2;
		}

		int viewX = tileX - 32;
		int viewY = tileY - 32;
		if (tileX + 32 > minimapWidth) {
			viewX = minimapWidth - 64;
		}

		if (tileY + 32 > minimapHeight) {
			viewY = minimapHeight - 64;
		}

		if (viewX < 0) {
			viewX = 0;
		}

		if (viewY < 0) {
			viewY = 0;
		}

		int viewW = minimapWidth > 64 ? 64 : minimapWidth;
		int viewH = minimapHeight > 64 ? 64 : minimapHeight;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		g.drawRect(minimapX - 1, minimapY - 1, viewW + 1, viewH + 1);
		directGraphics.drawPixels(minimapPixels, true, viewX + viewY * minimapWidth, minimapWidth, minimapX, minimapY, viewW, viewH, 0, 4444);
		g.setClip(minimapX, minimapY, viewW, viewH);
		++minimapTick;
		if (minimapTick % colorPeriod == 0) {
			++minimapColorIndex;
			if (minimapColorIndex >= miniColors.length) {
				minimapColorIndex = 0;
			}
		}

		g.setColor(miniColors[minimapColorIndex]);
		if (renderMode == 0) {
			g.fillRect(playerX - windowFirstCol - viewX, playerY - windowFirstRow - viewY, 3, 3);
		} else if (renderMode == 1) {
			g.fillRect(playerX - viewX - 1, playerY - viewY - 2, 3, 3);
		}

		for(int i = 0; i < teamMembers.size(); ++i) {
			Actor actor = (Actor)teamMembers.elementAt(i);
			if (actor.spare == 2 && actor.faction == mapId && actor.typeCode != player.charId) {
				int markX = (actor.posX + player.sprite.getWidth(9) / 2) / tileWidth + minimapX;
				int markY = actor.posY / tileHeight + minimapY;
				g.setColor(16711680);
				if (tileWidth > tileHeight) {
					markX = (actor.posX + player.sprite.getWidth(9) / 2) / tileWidth * 2 + minimapX;
				}

				if (renderMode == 0) {
					g.fillRect(markX - windowFirstCol - viewX, markY - windowFirstRow - viewY, 3, 3);
				} else if (renderMode == 1) {
					g.fillRect(markX - viewX - 1, markY - viewY - 2, 3, 3);
				}
			}
		}

		for(int i = 0; i < effectList.length; ++i) {
			Actor actor = effectList[i];
			if (actor.active && actor.actionType != 11 && actor.actionType != 12) {
				int markX = actor.posX + minimapX;
				int markY = actor.posY + minimapY;
				switch(actor.weaponLevel) {
				case -1:
					g.setColor(255);
					break;
				case 0:
					g.setColor(65280);
					break;
				case 1:
					g.setColor(8421504);
					break;
				case 2:
					g.setColor(16750848);
					break;
				case 3:
					g.setColor(16776960);
				}

				if (tileWidth > tileHeight) {
					markX = actor.posX * 2 + minimapX;
				}

				int dotX = markX - viewX;
				int dotY = markY - viewY;
				if (actor.actionType == 'X') {
					long blink = animTick % 10L;
					if (blink < 5L) {
						g.setColor('\uff00');
						if (renderMode == 0) {
							g.fillRect(dotX - windowFirstCol, dotY - windowFirstRow, 3, 3);
						} else if (renderMode == 1) {
							g.fillRect(dotX - 2, dotY - 2, 3, 3);
						}
					} else {
						g.setColor(16711680);
						if (renderMode == 0) {
							g.fillRect(dotX - windowFirstCol, dotY - windowFirstRow, 3, 3);
						} else if (renderMode == 1) {
							g.fillRect(dotX - 2, dotY - 2, 3, 3);
						}
					}
				} else if (renderMode == 0) {
					g.fillRect(dotX - windowFirstCol, dotY - windowFirstRow, 3, 3);
				} else if (renderMode == 1) {
					g.fillRect(dotX - 2, dotY - 2, 3, 3);
				}
			}
		}

		for(int i = 0; i < doors.length; ++i) {
			int markX = doors[i][0] + minimapX;
			int markY = doors[i][1] + minimapY;
			if (tileWidth > tileHeight) {
				markX = doors[i][0] * 2 + minimapX;
			}

			int dotX = markX - viewX;
			int dotY = markY - viewY;
			long blink = animTick % 10L;
			if (blink < 5L) {
				g.setColor('\uff00');
				if (renderMode == 0) {
					g.fillRect(dotX - windowFirstCol, dotY - windowFirstRow, 3, 3);
				} else if (renderMode == 1) {
					g.fillRect(dotX - 1, dotY - 1, 3, 3);
				}
			} else {
				g.setColor(16711680);
				if (renderMode == 0) {
					g.fillRect(dotX - windowFirstCol, dotY - windowFirstRow, 3, 3);
				} else if (renderMode == 1) {
					g.fillRect(dotX - 1, dotY - 1, 3, 3);
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void checkDoors() {
		if (player.path == null || player.waitTicks != 0) {
			// The door asked about (after a refusal or a move to another map) is asked again once
			// the player is off it.
			int[] standing = player.getBounds(0);
			if (activeDoor >= doors.length || activeDoor >= 0 && !rectsOverlap(standing[0], standing[1], standing[2], standing[3], doors[activeDoor][5], doors[activeDoor][6], tileWidth, tileHeight)) {
				activeDoor = -1;
			}
			for(byte door = 0; door < doors.length; ++door) {
				if (activeDoor != door) {
					short targetMap = doors[door][2];
					short targetX = doors[door][3];
					short targetY = doors[door][4];
					int centerX = player.getX() + player.getPartWidth() / 2;
					player.getY();
					int[] bounds = player.getBounds(0);
					if (rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], doors[door][5], doors[door][6], tileWidth, tileHeight)) {
						activeDoor = -1;
						if (doors[door][8] == 0) {
							ScreenTask.scheduleMove(targetMap, targetX, targetY, true);
						} else {
							clearKeyBits();
							player.changeState((byte)0);
							sendMessage((short)81, new Object[]{"checkdoor " + doors[door][8] + " " + targetMap + " " + targetX + " " + targetY}, false, false);
							activeDoor = door;
						}
					}
				}
			}

		}
	}

	public static void updateCamera() {
		cameraX = (short)(player.worldX - screenWidth / 2);
		cameraY = (short)(player.worldY - screenHeight / 2);
		if (cameraX < 0) {
			cameraX = 0;
		}

		if (cameraY < 0) {
			cameraY = 0;
		}

		if (maxScrollX < 0 || maxScrollY < 0) {
			maxScrollX = (short)(tileWidth * mapWidth - screenWidth & '\uffff');
			maxScrollY = (short)(tileHeight * mapHeight - screenHeight & '\uffff');
		}

		if (cameraX > maxScrollX) {
			cameraX = maxScrollX;
		}

		if (cameraY > maxScrollY) {
			cameraY = maxScrollY;
		}

		// map smaller than the screen: center it
		if (maxScrollX < 0) {
			cameraX = (short)(maxScrollX / 2);
		}

		if (maxScrollY < 0) {
			cameraY = (short)(maxScrollY / 2);
		}

	}

	public short toTileX(short value) {
		return (short)(value / tileWidth);
	}

	public short toTileY(short value) {
		return (short)(value / tileHeight);
	}

	//reads the map header
	public static void readStageHeader(DataInputStream din)
			throws IOException {
		renderMode = din.readByte();
		mapSerial = din.readInt(); //map serial
		// Only modes 0 and 1 read the map size and tiles. Any other mode leaves the previous
		// values.
		switch (renderMode) {
			case 0: //map generated from tile groups
			{
				//read map width and height (in tiles)
				mapWidth = din.readByte();
				mapHeight = din.readByte();
				mapName = din.readUTF();

				//unused value
				din.readShort();
				final int seed = din.readInt();
				baseTileset = din.readByte();
				final short groupCount = din.readShort();

				//Determine tile size from tileset
				final Sprite sprite = getSprite("l".concat(Integer.toString(baseTileset).concat(".p")));
				// Frame sizes are kept to 0..255.
				tileWidth = (short) (sprite.getFrameWidth(0) & 255);
				tileHeight = (short) (sprite.getFrameHeight(0) & 255);

				// The window is the screen in tiles plus the margin on both sides. A 176-px screen
				// with 16-px tiles and margin 1000 gives 11+2000 columns, which the clamp below
				// cuts to the map width.
				colCount = (screenWidth / tileWidth) + (tileMargin << 1);
				rowCount = (screenHeight / tileHeight) + (tileMargin << 1);
				//don't keep more tiles than the map has
				if (colCount > mapWidth) {
					colCount = mapWidth;
				}
				if (rowCount > mapHeight) {
					rowCount = mapHeight;
				}

				final short[][] groups = new short[groupCount][6];

				//read all group-infos
				for (int i = 0; i < groupCount; i++) {
					// Rows from 1000 on keep all-zero values.
					if (i < 1000) {
						//else ignore supernumerary data
						groups[i][0] = (short) (din.readByte() & 255); //type
						groups[i][1] = (short) (din.readByte() & 255); //index
						groups[i][2] = (short) (din.readByte() & 255); //x
						groups[i][3] = (short) (din.readByte() & 255); //y
						groups[i][4] = (short) (din.readByte() & 255); //width
						groups[i][5] = (short) (din.readByte() & 255); //height
					}
				}
				//set actual field
				tileGroups = groups;
				// Seeds the variation draws in buildViewport.
				randomSeed = seed;

				break;
			}
			case 1: //run-length encoded tile data
			{

				//get used tileset for calculations
				final Sprite sprite = getSprite("stage.p");
				tileWidth = (short) sprite.getFrameWidth(0);
				tileHeight = (short) sprite.getFrameHeight(0);
				mapWidth = din.readByte();
				mapHeight = din.readByte();
				mapName = din.readUTF();
				tileData = new byte[mapHeight][mapWidth];
				final byte[] encoded = new byte[din.readShort()];
				din.readFully(encoded);

				ByteArrayOutputStream decoded = new ByteArrayOutputStream();
				for (int i = 0; i < encoded.length; i++) {
					int count = encoded[i] & 255;
					// Bytes 0..207 are literal tile values. Bytes 208..255 repeat the next byte
					// (value-205) times, so 208 gives 3 copies and 255 gives 50.
					if (count < 208) {
						decoded.write(count);
					} else {
						count -= 205;
						byte value = encoded[++i];
						for (int j = 0; j < count; j++) {
							decoded.write(value);
						}

					}
				}

				byte[] tiles = decoded.toByteArray();
				// The decoded stream is row-major and must hold at least mapWidth*mapHeight bytes,
				// or an array index exception ends loading. Extra bytes are ignored.
				for (int j = 0; j < mapHeight; j++) {
					for (int k = 0; k < mapWidth; k++) {
						tileData[j][k] = tiles[j * mapWidth + k];
					}
				}

				break;
			}
		}
	}

	//load an entire map including all objects
	public static void loadMap(final int mapId, final short x, final short y,
			final boolean inTiles, final boolean attachItems)
			throws IOException {
		//clean map data
		clearMapData();

		//open map file
		final DataInputStream din = new DataInputStream(openStream("map_".concat(String.valueOf(mapId)).concat(".m")));
		//read header
		readStageHeader(din);

		//fill map layers
		final short layerCount = din.readShort();
		mapLayers = new short[layerCount][3];
		for (int i = 0; i < layerCount; i++) {
			mapLayers[i][0] = (short) (din.readByte() & 255);
			mapLayers[i][1] = (short) (din.readByte() & 255);
			mapLayers[i][2] = (short) (din.readByte() & 255);
		}

		final short dialogCount = din.readShort();
		monsters = new Actor[dialogCount];
		for (int i = 0; i < dialogCount; i++) {
			final Actor actor = new Actor((byte) 0);
			actor.load(din);
			actor.setSprite(findImage((short) 3, actor.variant));
			actor.weaponLevel = i;
			monsters[i] = actor;
		}

		if (respawnTimers == null) {
			respawnTimers = new Hashtable();
		}
		final short effectCount = din.readShort();
		effectList = new Actor[effectCount];
		actorsById = new Hashtable();
		for (int i = 0; i < effectCount; i++) {

			Actor actor = new Actor((byte) 2);

			//basics
			actor.typeCode = din.readInt();
			actor.faction = din.readShort();
			actor.name = din.readUTF();
			actor.posX = din.readByte();
			actor.posY = din.readByte();
			actor.health = din.readShort();
			actor.actionType = din.readByte();
			actor.flags = din.readByte();
			actor.resetFlags();
			if (actor.actionType == 6) {
				actor.sprite = findImage((short) 4, actor.faction);
			} else {
				actor.sprite = findImage(actor.unpackCode()[1], actor.faction);
			}
			//extra description
			final int split = actor.name.indexOf("&");
			if (split >= 0) {
				actor.caption = actor.name.substring(split + 1);
				actor.name = actor.name.substring(0, split);
			}
			// Every pending item whose actorId equals typeCode is attached, so several items can match.
			if (attachItems) {

				for (int k = 0; k < activeTasks.size(); k++) {

					final PendingItem item = (PendingItem) activeTasks.elementAt(k);

					if (item.actorId == actor.typeCode) {

						actor.addItem(item);
					}
				}
			}
			effectList[i] = actor;
			// actorsById keeps one actor per typeCode. A later duplicate replaces the earlier one
			// in the table, but both stay in effectList.
			Integer key = new Integer(actor.typeCode);
			actorsById.put(key, effectList[i]);
		}

		//boards
		final short boardCount = din.readShort();
		boardCoords = new int[boardCount][12];
		itemNames = new String[boardCount];
		animations = new PipImage[boardCount];
		for (int i = 0; i < boardCount; i++) {
			boardCoords[i][0] = din.readInt();

			boardCoords[i][1] = din.readByte() & 255;
			boardCoords[i][2] = din.readByte() & 255;
			boardCoords[i][3] = din.readByte() & 255;

			boardCoords[i][4] = din.readByte() & 255;
			// From the flags byte, bit 4 goes to column 5, bit 7 goes to column 6, and the low
			// four bits stay in column 4.
			boardCoords[i][5] = (boardCoords[i][4] & (1 << 4)) == 0 ? 0 : 1;
			boardCoords[i][6] = (boardCoords[i][4] & (1 << 7)) == 0 ? 0 : 1;
			boardCoords[i][4] = boardCoords[i][4] & 0xf;

			boardCoords[i][7] = din.readByte() & 255;

			din.skip(2);
		}

		final int doorCount = din.readByte() & 255;
		if (doorCount > 0) {

			doors = new short[doorCount][9];
			labels = new String[doorCount];
			for (int i = 0; i < doorCount; i++) {
				doors[i][0] = (short) (din.readByte() & 255);
				doors[i][1] = (short) (din.readByte() & 255);
				doors[i][2] = din.readShort();
				doors[i][3] = (short) (din.readByte() & 255);
				doors[i][4] = (short) (din.readByte() & 255);
				// Pixel position comes from tile position, so this needs the tile size set by the
				// header read above. Tile (3,5) with 16-px tiles gives (48,80).
				doors[i][5] = (short) (doors[i][0] * tileWidth);
				doors[i][6] = (short) (doors[i][1] * tileHeight);
				doors[i][7] = (short) 1;
				labels[i] = din.readUTF();
				doors[i][8] = din.readShort();
			}
		} else {

			doors = new short[0][0];
		}

		//map data
		switch (renderMode) {
			case 0: {

				// If the tileset list can't be read, positions 0 to 10 map to themselves.
				try {
					tilesetIds = new byte[din.readByte()];

					din.read(tilesetIds);
				} catch (Exception e) {
					tilesetIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
				}

				buildViewport(0, 0);
				break;
			}
		}


		buildMinimap();

		//additional board data
		int entryCount = 0;
		// A stream that ends before this count means no extra entries.
		try {
			entryCount = din.readByte() & 255;
		} catch (Exception e) {
		}

		for (int k = 0; k < entryCount; k++) {
			{
				//entry index
				final short boardId = din.readShort();
				final int flagId = din.readShort() & 0xffff;
				final int itemBits = din.readInt();
				//some description
				final String itemName = din.readUTF();
				final short uses = din.readShort();
				final int imageId = din.readShort() & 0xffff;
				//find this index
				for (int i = boardCoords.length - 1; i >= 0; i--) {
					// An entry matches a board by the low 13 bits of the board's id. Because the
					// search runs from the end, the last matching board gets the data. Unmatched
					// entries are read and dropped.
					if ((boardCoords[i][0] & 0x1fff) == (boardId & 0xffff)) {
						//found. add further information
						boardCoords[i][7] = itemBits & 0x3fffffff;
						boardCoords[i][8] = flagId;
						boardCoords[i][9] = uses;
						boardCoords[i][10] = imageId;
						boardCoords[i][11] = (itemBits & 0x80000000) == 0 ? 0 : 1;
						itemNames[i] = itemName;
						animations[i] = findImage((short) 4, (short) imageId);
						break;
					}
				}
			}
		}

		backgroundImage = null;
		scratchBuffer = null;
		eventCount = 0;
		ScreenTask.queue.removeAllElements(); //delete all tasks

		//set final field
		maxScrollX = (short) ((tileWidth * mapWidth) - screenWidth & 0xFFFF);
		maxScrollY = (short) ((tileHeight * mapHeight) - screenHeight & 0xFFFF);

		//set player draw coordinates
		if (inTiles) {
			player.worldX = (short) (x * tileWidth);
			player.worldY = (short) (y * tileHeight);
		} else {
			player.worldX = x;
			player.worldY = y;
		}

		updateCamera();
		clearKeyBits();

		syncTimer = 10001;

		player.graceTimer = 3000;

		GameTask.stopped = true;

		// Each layer, actor, monster, board and door entry takes four slots, plus 4*54 fixed
		// slots. Counts 3, 2, 1, 4 and 0 give 4*64 = 256.
		Game.eventCount = 4 * (2 + mapLayers.length + effectList.length + monsters.length + boardCoords.length
				+ doors.length + 46 + 6);
		scratchBuffer = new short[eventCount];

		// A nonzero pendingTarget is sent once with the player's position and then cleared.
		if (pendingTarget != 0) {

			sendState();
			final PacketBuffer packet = new PacketBuffer((short) 258);
			packet.writeInt(pendingTarget);
			packet.writeShort(player.worldX);
			packet.writeShort(player.worldY);
			packet.finish();
			GameTask.sendPacket(packet);
			pendingTarget = 0;
		}
	}

	//calls the garbage-collector
	public static void collectGarbage() {
		System.gc();
	}

	//adds a new actor
	public static void addActor(final Actor actor) {

		actor.active = true;
		//set actor image
		actor.sprite = findImage((short) 0, actor.faction);

		//append to the list
		final Actor[] newList = new Actor[effectList.length + 1];
		System.arraycopy(effectList, 0, newList, 0, effectList.length);
		newList[effectList.length] = actor;

		final int split = actor.name.indexOf("&");
		if (split >= 0) {
			actor.caption = actor.name.substring(split + 1);
			actor.name = actor.name.substring(0, split);
		}
		effectList = newList;
		actorsById.put(new Integer(actor.typeCode), actor);
		if (actor.actionType == 80) {

			actor.startTime = animTick + 5L;
			// Only a color of -1 is replaced. Each term sets one of the three low bytes to 0xFF,
			// so remainders 1 and 2 give 0xFFFF00, and equal remainders set a single byte.
			if (actor.color == -1) {

				actor.color = (255 << (int) (8L * (animTick % 3L)))
						| (255 << (int) (8L * (System.currentTimeMillis() % 3L)));
			}
		}
	}

	//creates the back buffer covering the screen in whole tiles
	public static void createBackBuffer() {

		if (!running) {

			return;
		}

		System.gc();
		// The buffer is the screen in whole tiles plus one, plus one more when the screen size
		// isn't a multiple of the tile size. 176 px with 20-px tiles gives 8+1+1 = 10 columns, or
		// 200 px.
		bufferCols = screenWidth / tileWidth + 1;
		bufferRows = screenHeight / tileHeight + 1;

		if (screenHeight % tileHeight != 0) {

			bufferRows++;
		}
		if (screenWidth % tileWidth != 0) {

			bufferCols++;
		}

		backBufferWidth = bufferCols * tileWidth;
		backBufferHeight = bufferRows * tileHeight;
		backgroundImage = Image.createImage(backBufferWidth, backBufferHeight);
		backGraphics = backgroundImage.getGraphics();
		needsRedraw = true;
	}

	//moves the tile window when the camera gets near its border
	private void updateViewport() {

		int newScrollX = windowFirstCol;
		int newScrollY = windowFirstRow;

		//camera position in tile coordinates
		final int cameraCol = cameraX / tileWidth;
		final int cameraRow = cameraY / tileHeight;

		// The window moves when the camera tile comes within one tile of either window edge. The
		// new origin puts the camera margin tiles inside, clamped at 0. With margin 2 and origin
		// 5, camera tile 5 gives 0 < 1 and the origin becomes 3.
		if (cameraCol - windowFirstCol >= tileMargin * 2 - 1 || cameraCol - windowFirstCol < 1) {

			newScrollX = cameraCol - tileMargin;
		}
		if (cameraRow - windowFirstRow >= tileMargin * 2 - 1 || cameraRow - windowFirstRow < 1) {

			newScrollY = cameraRow - tileMargin;
		}

		//allowed range
		if (newScrollX < 0) {

			newScrollX = 0;
		}
		if (newScrollY < 0) {

			newScrollY = 0;
		}

		//don't rebuild if not moved in viewport
		if (newScrollX != windowFirstCol || newScrollY != windowFirstRow) {

			int originCol;
			int originRow;

			originCol = cameraCol - tileMargin;
			originRow = cameraRow - tileMargin;

			if (originCol < 0) {

				originCol = 0;
			}
			if (originRow < 0) {

				originRow = 0;
			}

			buildViewport(originCol, originRow);
			buildMinimap();
		}
	}

	//position of a tileset in the map's list, -1 from the fifth on
	private static short findTileIndex(final int tilesetId) {

		for (int i = 0; i < tilesetIds.length; i++) {

			if (tilesetIds[i] == tilesetId) {

				if (i >= 5) {

					i = -1;
				}

				return (short) i;
			}
		}

		return 0;
	}

	private static void buildViewport(final int column, final int row) {

		// Every build restarts the generator from the same seed, so rebuilding the same window
		// repeats the same draws. Adding, removing or reordering nextInt calls shifts every
		// variation after it.
		final SeededRandom rng = new SeededRandom(randomSeed);

		windowFirstCol = column;
		windowFirstRow = row;
		tileData = new byte[rowCount][colCount];

		if (tilesets[baseTileset].hasGroups()) {

			overlayTiles = new byte[rowCount][colCount];
			final Sprite sprite = tilesets[baseTileset];
			for (int y = 0; y < rowCount; y++) {

				for (int x = 0; x < colCount; x++) {

					if (sprite.groups[0] == null || rng.nextInt(9) >= 2) {

						continue;
					}

					int pick;
					if (sprite.groups[0].length == 1) {

						pick = 0;
					} else {

						pick = rng.nextInt(sprite.groups[0].length - 1);
					}

					overlayTiles[y][x] = sprite.groups[0][pick];
				}

			}

		} else {

			overlayTiles = null;
		}
		final int[] span = new int[4];
		final int[] tileRect = new int[4];
		final int[] clipped = new int[4];

		for (int i = 0; i < tileGroups.length; i++) {

			final short shape = tileGroups[i][0];
			final short index = findTileIndex(tileGroups[i][1]);
			final short groupX = tileGroups[i][2];
			final short groupY = tileGroups[i][3];
			final short groupWidth = tileGroups[i][4];
			final short groupHeight = tileGroups[i][5];

			if (index == -1) {

				continue;
			}

			if (!rectsOverlap(groupX, groupY, groupWidth, groupHeight, windowFirstCol, windowFirstRow, colCount, rowCount)) {

				continue;
			}

			// A type 0 group spans from the centre of tile (x, y) to the centre of tile (x+w,
			// y+h), so it touches w+1 by h+1 tiles and each corner tile gets one quarter. With
			// 16-px tiles and x=2, y=3, w=h=1 the span is 40..56 by 56..72, so tile (2,3) gets
			// mask 1 and tile (3,4) gets mask 8.
			if (shape == 0) {

				span[0] = groupX * tileWidth + tileWidth / 2;
				span[1] = groupY * tileHeight + tileHeight / 2;
				span[2] = span[0] + groupWidth * tileWidth;
				span[3] = span[1] + groupHeight * tileHeight;

				for (int y = groupY; y <= groupY + groupHeight; y++) {

					for (int x = groupX; x <= groupX + groupWidth; x++) {

						tileRect[0] = x * tileWidth;
						tileRect[1] = y * tileHeight;
						tileRect[2] = tileRect[0] + tileWidth;
						tileRect[3] = tileRect[1] + tileHeight;

						for (int edge = 0; edge < 4; edge++) {

							clipped[edge] = tileRect[edge];

							if ((edge < 2 && clipped[edge] < span[edge])
									|| (edge > 1 && clipped[edge] > span[edge])) {

								clipped[edge] = span[edge];
							}
						}

						setTile(x, y, x, y, (short) (index << 8 | edgeMask(tileRect, clipped)));
					}
				}

			} else if (shape == 1) {

				// In the upper half, row dy has 2*(dy+1) tiles, with inner tiles full (15).
				for (int dy = 0; dy < (groupHeight + 1) / 2; dy++) {

					int tx = groupX + ((groupWidth + 1) / 2 - (dy + 1));

					for (int step = 0; step < (dy + 1) * 2; step++) {

						int mask = 0;
						// The first and last tiles are tested before the second and second-last
						// ones. A two-tile row therefore gets only masks 1 and 2.
						if (step == 0) {

							mask = 1;
						} else if (step == (dy + 1) * 2 - 1) {

							mask = 2;
						} else if (step == 1) {

							mask = 7;
						} else if (step == (dy + 1) * 2 - 2) {

							mask = 11;
						} else {

							mask = 15;
						}

						setTile(tx, groupY + dy, tx, groupY + dy, (short) (index << 8 | mask));
						tx++;
					}

				}

				// The lower half runs from row h back up to row (h+1)/2. Its bottom row has two
				// tiles, and it widens by two tiles per row upward, with outer masks 4 and 8.
				for (int dy = groupHeight; dy >= (groupHeight + 1) / 2; dy--) {

					int tx = groupX + dy - (groupHeight + 1) / 2;

					for (int step = 0; step < (groupHeight - dy + 1) * 2; step++) {

						int mask = 0;
						if (step == 0) {

							mask = 4;
						} else if (step == (groupHeight - dy + 1) * 2 - 1) {

							mask = 8;
						} else if (step == 1) {

							mask = 13;
						} else if (step == (groupHeight - dy + 1) * 2 - 2) {

							mask = 14;
						} else {

							mask = 15;
						}
						setTile(tx, groupY + dy, tx, groupY + dy, (short) (index << 8 | mask));
						tx++;
					}
				}

			}
		}

		for (int y = 0; y < tileData.length; y++) {

			for (int x = 0; x < tileData[y].length; x++) {

				try {

					if ((tileData[y][x] & 0xf) == 0) {

						continue;
					}

					int base = ((tileData[y][x] & 0xff) >> 6) & 3;
					int top = ((tileData[y][x] & 0xff) >> 4) & 3;

					if (base >= tilesets.length) {

						base = 0;
					}
					if (top >= tilesets.length) {

						top = 0;
					}

					// Layer field n selects tileset tilesetIds[n+1], matching the minus-one
					// stored by mergeTile.
					final Sprite baseSprite = tilesets[tilesetIds[base + 1]];
					final Sprite topSprite = tilesets[tilesetIds[top + 1]];
					final int mask = tileData[y][x] & 0xf;
					byte picked = 0;

					if (mask > 0) {

						// These are map coordinates, not window coordinates, so the border rules
						// in pickTileVariant test the real map edges.
						picked = pickTileVariant(base + 1, mask, x + windowFirstCol, y + windowFirstRow, rng, baseSprite);
					}

					//if sth. added to other layer
					if (top != base) {

						picked = pickTileVariant(top + 1, mask, x + windowFirstCol, y + windowFirstRow, rng, topSprite);
					}

					// From here the low nibble holds the variant plus one, capped at 15, instead
					// of the quarter mask. A keyMap result of -1 gives 0.
					int variant = picked + 1;
					if (variant > 15) {

						variant = 15;
					}

					tileData[y][x] = (byte) ((base << 6) | (top << 4) | variant & 15);

				} catch (Throwable e) {
				}
			}

		}

		tileGroups = null;
	}

	/**
	 * A tile byte holds the base layer in bits 7-6, the top layer in bits 5-4 and a quarter mask
	 * in bits 3-0. A layer field stores the tileset position from the high byte of packed
	 * minus one. The low byte of packed is the new mask.
	 */
	private static byte mergeTile(byte tile, final short packed) {
		int base = (tile & 0xFF) >> 6 & 0x3;
		final int top = (tile & 0xFF) >> 4 & 0x3;
		final int mask = tile & 0xF;
		final int layer = packed >> 8;
		int newMask = packed & 0xFF;

		// An empty tile takes the new layer as its base. A layer equal to the current top layer
		// ORs its mask in. Any other layer makes the old top the base and replaces the mask. The
		// new layer always becomes the top, so merging 0 with (2<<8|5) gives 0x55, and then
		// (2<<8|10) gives 0x5F.
		if (mask == 0) {
			base = layer - 1;
		} else if (base == top) {
			if (layer - 1 == base) {
				newMask |= mask;
			}
		} else if (layer - 1 == top) {
			newMask |= mask;
		} else {
			base = top;
		}
		tile = (byte) (base << 6 | layer - 1 << 4 | newMask & 0xF);
		return tile;
	}

	/**
	 * Sets which quarters of a tile a group covers: 8 top-left, 4 top-right, 2 bottom-left, 1
	 * bottom-right. Each side where the clipped rectangle differs from the full tile drops the two
	 * quarters on that side. A tile clipped on the left and the top keeps only 1.
	 */
	private static byte edgeMask(final int full[], final int clipped[]) {
		byte mask = 15;
		final int left = clipped[0] - full[0];
		final int top = clipped[1] - full[1];
		final int right = clipped[2] - full[2];
		final int bottom = clipped[3] - full[3];
		if (left != 0) {
			mask &= 5;
		}
		if (top != 0) {
			mask &= 3;
		}
		if (right != 0) {
			mask &= 10;
		}
		if (bottom != 0) {
			mask &= 12;
		}
		return mask;
	}

	private static void setTile(final int sx, final int sy, final int dx, final int dy, final short packed) {
		// A tile is written only when both points lie inside the current window. Group tiles
		// outside it are dropped.
		final boolean sourceInside = sx >= windowFirstCol && sx < windowFirstCol + colCount && sy >= windowFirstRow && sy < windowFirstRow + rowCount;
		final boolean destInside = dx >= windowFirstCol && dx < windowFirstCol + colCount && dy >= windowFirstRow && dy < windowFirstRow + rowCount;
		if (sourceInside && destInside) {
			tileData[sy - windowFirstRow][sx - windowFirstCol] = mergeTile(
					tileData[dy - windowFirstRow][dx - windowFirstCol], packed);
		}
	}

	private static byte pickTileVariant(int layer, int quarters, int tileX, int tileY,
			SeededRandom rng, Sprite sprite) {
		int mirrored = 0;
		int mask = quarters;

		if (mask != 0) {
			// At the map border, quarters are mirrored outward. On the left edge, a top-right
			// quarter also sets top-left and a bottom-right quarter also sets bottom-left. The
			// other three edges work the same way.
			if (tileX == 0) {
				if ((mask & 4) != 0) {
					mirrored |= 8;
				}
				if ((mask & 1) != 0) {
					mirrored |= 2;
				}
			}
			if (tileX == mapWidth - 1) {
				if ((mask & 8) != 0) {
					mirrored |= 4;
				}
				if ((mask & 2) != 0) {
					mirrored |= 1;
				}
			}
			if (tileY == 0) {
				if ((mask & 2) != 0) {
					mirrored |= 8;
				}
				if ((mask & 1) != 0) {
					mirrored |= 4;
				}
			}
			if (tileY == mapHeight - 1) {
				if ((mask & 8) != 0) {
					mirrored |= 2;
				}
				if ((mask & 4) != 0) {
					mirrored |= 1;
				}
			}
			mask |= mirrored;
		}

		// Masks 0, 6 and 9 map to -1 and are returned without a group lookup.
		byte variant = keyMap[mask];
		if (variant >= 0) {
			try {
				if (variant < sprite.groups.length && sprite.groups[variant] != null
						&& rng.nextInt(9) < 2) {
					if (sprite.groups[variant].length == 1) {
						// From here tileX holds the pick index, not x.
						tileX = 0;
					} else {
						tileX = rng.nextInt(sprite.groups[variant].length - 1);
					}
					variant = sprite.groups[variant][tileX];
				}
			} catch (Exception e) {
			}
		}
		return variant;
	}


	/**
	 * Mode 0 clips the minimap to the visible rows and columns. Mode 1 uses the full map, doubling
	 * the width when tiles are wider than tall.
	 */
	private static void buildMinimap() {
		if(renderMode == 0) {
			minimapWidth = Math.min(mapWidth, colCount);
			minimapHeight = Math.min(mapHeight, rowCount);
		}
		else {
			minimapWidth = mapWidth;
			minimapHeight = mapHeight;
			if(tileWidth > tileHeight) {
				minimapWidth = mapWidth * 2;
			}
		}
		int[] pixels = new int[minimapWidth * minimapHeight];
		for(int row = 0; row < minimapHeight; ++row) {
			for(int col = 0; col < minimapWidth; ++col) {
				if(renderMode == 0) {
					// A bad index or a null sprite leaves this pixel at 0 instead of aborting the
					// whole minimap.
					try {                                        
						byte tile = Game.tileData[row][col];
						// The tile byte packs two 2-bit selectors and a 4-bit variant. For 0x9B, A
						// = (0x9B>>6)+1 = 3, B = ((0x9B>>4)&3)+1 = 2, and variant = 0xB-1 = 10. A
						// low nibble of 0 gives variant -1, which selects baseTileset.
						int tileA = ((tile&0xff)>>6) + 1;
						int tileB = (((tile&0xff)>>4)&3) + 1;
						int variant = (tile&15) - 1;
						if(variant >= 0) {
							// The selectors are remapped through tilesetIds to sprite indices,
							// and only when a variant exists. Where A and B differ after
							// remapping, B's sprite is drawn.
							tileA = Game.tilesetIds[tileA];
							tileB = Game.tilesetIds[tileB];
						}
						if(variant < 0) {
							Sprite sprite = Game.tilesets[Game.baseTileset];
							pixels[row * minimapWidth + col] = sprite.getColor(0) | flagsMask;
						}
						else {
							if(tileA == tileB) {
								Sprite sprite = Game.tilesets[tileA];
								pixels[row * minimapWidth + col] = sprite.getColor(variant) | flagsMask;
							}
							else {
								Sprite sprite = Game.tilesets[tileB];
								pixels[row * minimapWidth + col] = sprite.getColor(variant) | flagsMask;
							}
						}
					}
					catch(RuntimeException ex) {
					}
				}
				else if(renderMode == 1) {
					Sprite sprite = getSprite("stage.p");
					if(tileWidth > tileHeight) { 
						pixels[row * minimapWidth + col] = sprite.getColor(tileData[row][col / 2] & 0xff) | flagsMask;
						// Each source byte fills two adjacent columns. Incrementing col here makes
						// the loop advance two columns per step. When tileWidth <= tileHeight
						// nothing is written and the pixels stay 0.
						pixels[row * minimapWidth + (col += 1)] = sprite.getColor(tileData[row][col / 2] & 0xff) | flagsMask;
					}
				}
			}
		}
		// The minimap is laid out at most 64 pixels wide from the right screen edge.
		int shownWidth = minimapWidth > 64 ? 64 : minimapWidth;
		Game.minimapX = Game.screenWidth - shownWidth - 1;
		Game.minimapY = 1;
			short[] packed = new short[pixels.length]; 
			Game.minimapPixels = packed;
			// pack each ARGB8888 pixel into ARGB4444
			for(int index = 0; index < pixels.length; ++index) {
					// The bytes are signed, but >>4 & 15 still keeps the top nibble. ARGB
					// 0xA0FF8040 packs to 0xAF84.
					byte alpha = (byte)(pixels[index] >> 24 & 255); byte red = (byte)(pixels[index] >> 16 & 255); byte green = (byte)(pixels[index] >> 8 & 255); byte blue = (byte)(pixels[index] & 255);
					packed[index] = (short)(((byte)(alpha >> 4 & 15) << 12 | (byte)(red >> 4 & 15) << 8 | (byte)(green >> 4 & 15) << 4 | (byte)(blue >> 4 & 15)) & '\uffff');
			} 
	}


	/**
	 * payloads is parallel to ids. A result of 1 marks the matching task priority 3, and so does
	 * the server's list of done tasks (doneTaskIds, from message 11, subtype 1).
	 */
	public static void completeTasks() {
		for(int index = 0; index < Game.questState.ids.length; ++index) {
			short id = Game.questState.ids[index];
			boolean complete = ((Integer)Game.questState.evaluate((byte[])Game.questState.payloads[index], null, 0, 0)).intValue() == 1;
			PendingItem task = findTask(id, true);
			if(task != null && complete) {
				task.priority = 3;
			}
		}
		for(Enumeration done = doneTaskIds.keys(); done.hasMoreElements(); ) {
			PendingItem task = findTask(((Integer)done.nextElement()).shortValue(), true);
			if(task != null) {
				task.priority = 3;
			}
		}
	}

	/**
	 * Returns "(uses/total)", such as "(3/5)", for the first type-2 child matching the item id.
	 * Returns an empty string when nothing matches or the player holds no such item.
	 */
	public static String buildTaskHint(Item item) {
		for(int index = 0; index < Game.tasks.size(); ++index) {
			PendingItem pending = (PendingItem)Game.tasks.elementAt(index);
			for(int childIndex = 0; childIndex < pending.children.size(); ++childIndex) {
				ProgressItem progress = (ProgressItem)pending.children.elementAt(childIndex);
				if(progress.type == 2 && progress.targetId == item.id) {
					Item found = player.findMatchFlagged(item, false, false);
					if(found != null) {
						return new StringBuffer().append("(").append(found.uses).append("/").append(progress.total).append(")").toString();
					}
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * Active entries are searched before tasks, and the first key match wins.
	 */
	public static PendingItem findTask(short id, boolean includeCompleted) { 
		for(int index = 0; index < Game.activeTasks.size(); ++index) {
			PendingItem task = (PendingItem)Game.activeTasks.elementAt(index);
			if(task.key == id) {
				return task;
			}
		}
		if(includeCompleted) {
			for(int index = 0; index < Game.tasks.size(); ++index) {
				PendingItem task = (PendingItem)Game.tasks.elementAt(index);
				if(task.key == id) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * The id must resolve to a task. The task is removed from tasks, its children are cleared,
	 * a notice is posted for outcome 0 or 1, and the quest is deactivated. Always returns true.
	 */
	public static boolean finishTask(short id, byte outcome) {
		PendingItem task = findTask(id, true);
		if(task != null) {
			Game.tasks.removeElement(task);
		}
		task.children.removeAllElements();
		switch(outcome) {
		case 0:
			ChatMessage.postNotice((new StringBuffer()).append("Give Up \u0437\u0430\u0434\u0430\u0447\u0438:").append(task.title).toString());
			break;
		case 1:
			ChatMessage.postNotice((new StringBuffer()).append("\u041c\u0438\u0441\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430:").append(task.title).toString());
			break;
		default:
			break;
		}
		Game.questState.setQuestActive(id, false);
		return true;
	}

	public static void handlePacket(PacketBuffer packet) {
		switch(packet.command) {
		case 11: {
			ByteArrayInputStream stream = null;
			short targetId = packet.readShort();
			short subType = packet.readShort();
			// A subType above 128 first clears the scene, then drops the high bit to select the
			// handler.
			if(subType > 128) {
				setScene(null);
				subType &= ~0x80;
			}
			try {
				switch(subType) {
				// Order matters here. loadPackage fills the scene map fields that loadMap
				// reads, entries are read into the map just set up, and relocation needs the
				// player's entry.
				case 1: {
					byte[] stageData = packet.readBytes();
					active2 = packet.readBoolean();
					if(active2) {
						byte[] maleData = packet.readBytes();
						byte[] femaleData = packet.readBytes();
						byte[] maleOverlayData = packet.readBytes();
						byte[] femaleOverlayData = packet.readBytes();
						PipImage maleImage = new PipImage(new ByteArrayInputStream(maleData));
						genderSets[0] = maleImage;
						PipImage femaleImage = new PipImage(new ByteArrayInputStream(femaleData));
						genderSets[1] = femaleImage;
						PipImage maleOverlay = new PipImage(new ByteArrayInputStream(maleOverlayData));
						bodyOverlays[0] = maleOverlay;
						PipImage femaleOverlay = new PipImage(new ByteArrayInputStream(femaleOverlayData));
						bodyOverlays[1] = femaleOverlay;
					}
					else {
						genderSets[0] = new PipImage("_male");
						genderSets[1] = new PipImage("_female");
						bodyOverlays = new PipImage[2];
					}
					if(player.gender == 0) {
						player.sprite = genderSets[0];
					}
					else {
						player.sprite = genderSets[1];
					}
					loadDataSet(packet.readBytes());
					byte[] entryData = packet.readBytes();
					short[] knownIds = packet.readShorts();
					short[] entryIds = packet.readShorts();
					String[] entryTitles = packet.readStrings();
					GameTask.extraInfo = packet.readString();
					difficulty = packet.readByte();
					for(int index = 0; index < knownIds.length; ++index) {
						Integer key = new Integer(knownIds[index]);
						doneTaskIds.put(key, key);
					}
					stream = new ByteArrayInputStream(stageData);
					loadPackage(stream);
					// The low four bits of packedPosition choose the mapNumber passed to loadMap.
					mapNumber = (byte)(scene.packedPosition & 0xf);
					mapId = scene.packedPosition;
					loadMap(mapNumber, scene.posX, scene.posY, scene.flipped, false);
					readEntries(entryData, entryIds, entryTitles);
					if(inTeam) {
						Actor actor = findTeamMember(player.charId);
						if(actor.faction != mapId) {
							placeActor(actor, mapId, player.worldX, player.worldY, player.mode);
						}
					}
					setScene(null);
					questState.refresh();
					GameTask.stopped = true;
					GameTask.loggingOut = false;
					hasUpdate = true;
					active = true;
					activeDoor = -1;
					break;
				}
				case 2: {
					byte[] data = packet.readBytes();
					stream = new ByteArrayInputStream(data);
					Quest quest = Quest.read(stream);
					if(!questState.hasQuest((int)quest.id, true)) {
						questState.addQuest(quest);
					}
					if(quest.id < Util.maxQuestId) {
						ChatMessage.postNotice((new StringBuffer()).append("\u041a\u0432\u0435\u0441\u0442 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d:").append(quest.name).toString());
						hasUpdate = true;
					}
					GameTask.questMenu = null;
					break;
				}
				case 3:
				case 4:
				case 8: {
					byte[] data = packet.readBytes();
					DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
					PipImage image = new PipImage(input);
					// Subtypes 3 and 8 update character images, and 4 updates actor images.
					if(subType != 3 && subType != 8) {
						if(subType == 4) {
							setItemImage(targetId, image, data);
						}
						break;
					}
					setDialogImage(targetId, image, data);
					break;
				}
				case 5:
					try {
						byte[] data = packet.readBytes();
						DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
						PipImage image = new PipImage(input);
						// The image is stored only while the scene has a battle state.
						if(scene != null && scene.battleScene != null) {
							for(int index = 0; index < scene.battleScene.enemyUnits.size(); ++index) {
								AvatarSprite enemy = (AvatarSprite)scene.battleScene.enemyUnits.elementAt(index);
								if(enemy.itemId == targetId) {
									enemy.sprite = image;
								}
							}
							ImageCache.queueSave(1, targetId, data, image);
						}
						break;
					}
					catch(IOException ex) {
						break;
					}
				case 6: {
					boolean delta = packet.readBoolean();
					readEntries(packet.readBytes(), null, null, delta);
					break;
				}
				case 7:
					applyPalettes(packet.readBytes(), (byte)targetId);
					break;
				case 9: {
					byte[] data = packet.readBytes();
					DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
					PipImage image = new PipImage(input);
					byte[][] layers = new byte[4][];
					for(int index = 0; index < 4; ++index) {
						layers[index] = packet.readBytes();
					}
					setFrameData(targetId, image, layers);
					break;
				}
				case 11:
				case 12: {
					if(packet.readBoolean()) {
						byte recordKey = packet.readByte();
						String name = packet.readString();
						byte[] data = packet.readBytes();
						short version = packet.readShort();
						// A negative version keeps the data in memory only, with no bookkeeping
						// and no saved record.
						if(version < 0) {
							packageCache.put(name, data);
							break;
						}
						// evict the least used resource that is neither open nor locked
						if(resourceNames.size() >= 12 && resourceNames.indexOf(name) == -1) {
							short fewest = 30000;
							int evictIndex = 0;
							for(int index = 0; index < resourceUses.size(); ++index) {
								String candidate = (String)resourceNames.elementAt(index);
								if(!GameTask.isGameMenuKey(candidate) && !GameTask.isMainMenuKey(candidate)) {
									Short uses = (Short)resourceUses.elementAt(index);
									if(uses.shortValue() < fewest) {
										fewest = uses;
										evictIndex = index;
									}
								}
							}
							String evicted = (String)resourceNames.elementAt(evictIndex);
							deleteRecord("taskUI", (Byte)resourceRecordKeys.elementAt(evictIndex));
							resourceNames.removeElementAt(evictIndex);
							resourceVersions.removeElementAt(evictIndex);
							resourceUses.removeElementAt(evictIndex);
							resourceRecordKeys.removeElementAt(evictIndex);
							packageCache.remove(evicted);
						}
						int existing = resourceNames.indexOf(name);
						if(existing >= 0) {
							resourceVersions.setElementAt(new Short(version), existing);
							Short uses = (Short)resourceUses.elementAt(existing);
							resourceUses.setElementAt(new Short((short)(uses.shortValue() + 1)), existing);
							resourceRecordKeys.setElementAt(new Byte(recordKey), existing);
						}
						else {
							resourceNames.addElement(name);
							resourceVersions.addElement(new Short(version));
							resourceUses.addElement(new Short((short)1));
							resourceRecordKeys.addElement(new Byte(recordKey));
						}
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream output = new DataOutputStream(bytes);
						// The table layout is a count byte, then for each entry a UTF name, a
						// short version, a short use count and a byte flag. It is rewritten in
						// full on every store.
						byte entryCount = 0;
						for(int index = 0; index < resourceNames.size(); ++index) {
							Short entryVersion = (Short)resourceVersions.elementAt(index);
							Short uses = (Short)resourceUses.elementAt(index);
							Byte entryKey = (Byte)resourceRecordKeys.elementAt(index);
							++entryCount;
							output.writeUTF((String)resourceNames.elementAt(index));
							output.writeShort(entryVersion.shortValue());
							output.writeShort(uses.shortValue());
							output.write(entryKey.byteValue());
						}
						byte[] body = bytes.toByteArray();
						byte[] table = new byte[body.length + 1];
						table[0] = entryCount;
						System.arraycopy(body, 0, table, 1, body.length);
						output.close();
						bytes.close();
						writeRecord("taskversion", table, (byte)0);
						writeRecord("taskUI", data, recordKey);
						break;
					}
					ScreenTask.showHint("\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 \u043e\u0448\u0438\u0431\u043a\u0430!", (byte)10);
					break;
				}
				case 13: {
					byte[] data = packet.readBytes();
					packageCache.put("atk.fml", data);
					break;
				}
				default:
					break;
				}
			}
			catch(Throwable ex) {
			}
			finally {
				if(stream != null) {
					try {
						stream.close();
					}
					catch(Exception ex) {
					}
				}
			}
			break;
		}
		case 12:
			try {
				defaultEntry.loadFromReader(packet);
				// spare and following are reset after loading. syncEntry runs even when loading
				// throws.
				defaultEntry.spare = (byte)0;
				defaultEntry.following = false;
			}
			catch(IOException ex) {
			}
			
			syncEntry(defaultEntry);
			break;
		case 20: {
			// The count is read unsigned (0 to 255). The first point is always present and is also
			// the start check.
			int count = packet.readByte() & 0xff;
			short pathX = packet.readShort();
			short pathY = packet.readShort();
			// In mode 5 only the first point is appended and the remaining count-1 points stay
			// unread. Otherwise the path must start at the player's tile, or it is ignored without
			// changing mode.
			if(player.mode == 5) {
				player.addPathPoint(pathX, pathY);
			}
			else {
				if(pathX != player.worldX || pathY != player.worldY) {
					break;
				}
				for(int index = 1; index < count; ++index) {
					short nextX = packet.readShort();
					short nextY = packet.readShort();
					player.addPathPoint(nextX, nextY);
				}
			}
			player.changeState((byte)5);
			break;
		}
		case 50:
			if(scene != null && scene.mode == 18) {
				String message = packet.readString();
				if(message.equals("")) {
					message = "\u0411\u043e\u0440\u044c\u0431\u0430 \u0441 \u043d\u0435\u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e\u0439 ......";
				}
				setScene(null);
				instance.leaveBattle();
				ScreenTask.showHint(message, (byte)0);
			}
			break;
		case 52:
		case 67:            
			if(Game.chatSubmitPending) {
				instance.readChatForm();
				setScene(null);
			}
			// Flag 1 skips an int and keeps the packet itself for later reading. Otherwise the
			// snapshot applies only if its id matches currentBattleId.
			if(packet.readByte() == 1) {
				packet.readInt();
				battleStatus = packet;
			}
			else if(Game.currentBattleId == packet.readInt()) {
				applySnapshot(packet, false);
			}
			break;
		case 80: {
			short count = packet.readShort();
			for(int index = 0; index < count; ++index) {
				boolean visible = packet.readByte() == 1;
				int code = packet.readInt();
				// Bits 13 to 15 of code give the kind. Position packs x in the high 16 bits and y
				// in the low 16. 0x00400080 gives x 64 and y 128, which with 16-pixel tiles is
				// tile 4,8 for kinds 0 and 2. Kind 1 keeps pixel coordinates.
				byte kind = (byte)(code >> 13 & 7);
				int position = packet.readInt();
				int posX = position >> 16 & 0xffff;
				int posY = position & 0xffff;
				switch(kind) {
				case 0: {
					Actor actor = getEntry(code);
					if(actor != null) {
						actor.active = visible;
						// A zero coordinate means the position is left unchanged.
						if(posX > 0 && posY > 0) {
							actor.posX = posX / tileWidth;
							actor.posY = posY / tileHeight;
						}
					}
					break;
				}
				case 1: {
					Actor actor = null;
					for(int i = 0; i < monsters.length; ++i) {
						if(monsters[i].typeCode == code) {
							actor = monsters[i];
							break;
						}
					}
					if(posX > 0 && posY > 0 && actor != null) {
						actor.moveBy(posX - actor.posX, posY - actor.posY);
					}
					if(actor != null && actor.active) {
						actor.active = visible;
						break;
					}
					if(actor != null && visible) {
						// -2 marks a dialog actor that became visible before it was loaded.
						respawnTimers.put(new Integer(actor.typeCode), new Integer(-2));
					}
					break;
				}
				case 2:
					for(int i = 0; i < boardCoords.length; ++i) {
						if(boardCoords[i][0] == code) {
							boardCoords[i][6] = visible ? 1 : 0;
							if(posX > 0 && posY > 0) {
								boardCoords[i][1] = posX / tileWidth;
								boardCoords[i][2] = posY / tileHeight;
							}
						}
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		case 230: {
			short taskId = packet.readShort();
			int fromId = packet.readInt();
			int toId = packet.readInt();
			packet.readBoolean();
			byte action = packet.readByte();
			Actor source = null;
			Actor target = null;
			PendingItem task = null;
			// Action 1 moves the task from fromId to toId, and 2 moves it the other way. Action 3
			// drops it from the toId holder and leaves source null.
			switch(action) {
			case 1:
				source = getEntry(fromId);
				target = getEntry(toId);
				break;
			case 2:
				source = getEntry(toId);
				target = getEntry(fromId);
				break;
			case 3:
				source = getEntry(toId);
				if(source != null) {
					source.removeItem(taskId);
					source = null;
				}
				break;
			default:
				break;
			}
			if(source != null) {
				task = source.findItem(taskId);
			}
			if(task != null) {
				task.actorId = action == 2 ? fromId : toId;
				task.priority = action;
				if(toId != fromId) {
					source.items.removeElement(task);
					if(target != null) {
						target.addItem(task);
					}
				}
			}
			else if(action == 2 && target != null) {
				// With no source, action 2 creates the task on the target and reads its title,
				// which comes before the progress fields.
				task = target.createItem(taskId, action, packet.readString());
				activeTasks.addElement(task);
			}
			// Progress and lines are read only when a task was resolved; otherwise they stay
			// unread. A lineCount of zero or less keeps the previous lines.
			if(task != null) {
				task.flags = packet.readShort();
				byte lineCount = packet.readByte();
				if(lineCount > 0) {
					String[] lines = new String[lineCount];
					for(int index = 0; index < lineCount; ++index) {
						lines[index] = packet.readString();
					}
					task.tags = lines;
				}
			}
			break;
		}
		default:
			break;            
		}
	}

	private static void applyPalettes(byte[] data, byte id) throws IOException {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		byte paletteCount = stream.readByte();
		PipImage image = (PipImage)PipImage.awaitingPalette.get(new Byte(id));
		// Palettes for an id with no image in awaitingPalette are ignored, and the rest of the data is not
		// read.
		if(image == null) {
			return;
		}
		for(int i = 0; i < paletteCount; ++i) {
			int paletteSize = stream.readInt();
			// This bounds the allocation by the bytes left: each entry is a 4-byte int.
			if(paletteSize < 0 || paletteSize > stream.available() / 4) {
				throw new IOException();
			}
			int[] palette = new int[paletteSize];
			// Four bytes between the size and the entries are skipped.
			stream.read(new byte[4]);
			for(int j = 0; j < palette.length; ++j) {
				palette[j] = stream.readInt();
			}
			image.registerPalette(id, palette);
		}
	}

	/**
	 * Without a delta flag, entries are read as a delta.
	 */
	private static void readEntries(byte[] data, short[] keys, String[] titles) throws IOException {
		readEntries(data, keys, titles, true);
	}

	/**
	 * The data is a signed count byte, then for each entry an actor id, key, endless flag,
	 * priority, UTF title, flags and an unsigned tag count followed by that many UTF tags. A count
	 * above 127 reads as negative, so nothing is parsed.
	 */
	private static void readEntries(byte[] data, short[] keys, String[] titles, boolean clear) throws IOException {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		if (clear) {
			activeTasks.removeAllElements();
		}

		byte count = stream.readByte();

		for (int i = 0; i < count; i++) {
			int actorId = stream.readInt();
			short key = stream.readShort();
			boolean loading = stream.readBoolean();
			byte priority = stream.readByte();
			String title = stream.readUTF();
			short entryFlags = stream.readShort();
			// read() yields 0 to 255, or -1 at end of stream, in which case tags stay null.
			int tagCount = stream.read();
			String[] tags = null;
			if (tagCount > 0) {
				tags = new String[tagCount];

				for (int j = 0; j < tagCount; j++) {
					tags[j] = stream.readUTF();
				}
			}

			// An item already in tasks with the same key is reused, so it keeps its identity
			// across updates.
			PendingItem item = findEntryById(key);
			Actor actor = getEntry(actorId);
			if (item != null) {
				item.key = key;
				item.endless = loading;
				item.priority = priority;
				item.title = title;
				item.flags = entryFlags;
				if (actor != null) {
					actor.addItem(item);
				}
			}

			// Items for a known actor come from that actor or are attached to it. Otherwise a
			// standalone item is filled in.
			if (actor != null) {
				if (item == null) {
					item = actor.createItem(key, priority, title);
				}

				activeTasks.addElement(item);
				item.endless = loading;
				item.flags = entryFlags;
			} else {
				if (item == null) {
					item = new PendingItem();
				}

				item.actorId = actorId;
				item.key = key;
				item.endless = loading;
				item.priority = priority;
				item.title = title;
				item.flags = entryFlags;
				activeTasks.addElement(item);
			}

			item.tags = tags;
		}

		// keys and titles are paired by index, so titles must be at least as long as keys. The task list
		// is rebuilt only when keys is non-empty.
		if (keys != null && keys.length != 0) {
			tasks.removeAllElements();

			for (int i = 0; i < keys.length; i++) {
				PendingItem line = findTask(keys[i], false);
				if (line == null) {
					line = new PendingItem();
					line.key = keys[i];
					line.title = titles[i];
				}

				tasks.addElement(line);
			}
		}

		completeTasks();
	}

	public static PendingItem findEntryById(short entryId) {
		for (int i = 0; i < tasks.size(); i++) {
			PendingItem item = (PendingItem)tasks.elementAt(i);
			if (item.key == entryId) {
				return item;
			}
		}

		return null;
	}

	public static void applySnapshot(PacketBuffer packet, boolean partial) {
		GameTask activeScene = getActiveScene();
		activeScene.getBattleScene().turnCounter = packet.readShort();
		if (!partial) {
			byte count = packet.readByte();
			activeScene.getBattleScene().resultQueue = new Vector(count);

			for (int i = 0; i < count; i++) {
				byte[] bytes = packet.readBytes();
				AttackResult result = new AttackResult();
				result.load(bytes, activeScene.getBattleScene().allyUnits, activeScene.getBattleScene().enemyUnits);
				activeScene.getBattleScene().resultQueue.addElement(result);
			}
		}

		// One record follows for each unit in both lists, so both lists must already hold this
		// snapshot's units before their sizes are taken.
		int total = activeScene.getBattleScene().allyUnits.size() + activeScene.getBattleScene().enemyUnits.size();
		unitRefs = new int[total];
		pendingHp = new int[total];
		pendingMp = new int[total];
		pendingMaxHp = new int[total];
		pendingMaxMp = new int[total];
		pendingRage = new byte[total];
		pendingFlags = new int[total];
		pendingSealedSkill = new int[total];
		pendingReady = new boolean[total];
		pendingItemUse = new int[total];

		// The order of these reads is the per-unit wire layout and must match the sender. unitRefs
		// holds a signed byte that refers to a unit, not a coordinate.
		for (int i = 0; i < total; i++) {
			unitRefs[i] = packet.readByte();
			pendingFlags[i] = packet.readInt();
			pendingSealedSkill[i] = packet.readInt();
			pendingHp[i] = packet.readInt();
			pendingMp[i] = packet.readInt();
			pendingMaxHp[i] = packet.readInt();
			pendingMaxMp[i] = packet.readInt();
			pendingRage[i] = packet.readByte();
			pendingReady[i] = packet.readBoolean();
			pendingItemUse[i] = packet.readInt();
		}

		// The extra value byte is present only in full snapshots.
		if (!partial) {
			GameTask current = getActiveScene();
			if (current != null) {
				current.getBattleScene().battleResult = packet.readByte();
				current.getBattleScene().setState(SkillMenu.STATE_NEXT_RESULT);
			}
		}

		applyPending(partial);
		// pendingCount is read only when goldCount is 1 and auto battle is off, so these flags must
		// agree with the sender or nothing after it lines up.
		if (!partial && goldCount == 1) {
			activeScene.getBattleScene();
			if (!SkillMenu.autoBattle) {
				pendingCount = packet.readInt();
			}
		}

		// The player's pending move state is cleared after every snapshot, partial or full.
		player.actionTarget = null;
		player.actionTargetPos = -1;
		player.actionTargetKind = 0;
		player.action = 0;
	}

	public static Combatant findObjectById(Vector vector, int id) {
		for (int i = 0; i < vector.size(); i++) {
			Combatant combatant = (Combatant)vector.elementAt(i);
			if (combatant.unitId == id) {
				return combatant;
			}
		}

		return null;
	}

	public static void applyPending(boolean partial) {
		if (unitRefs != null) {
			GameTask activeScene = getActiveScene();

			for (int i = 0; i < unitRefs.length; i++) {
				Combatant combatant = null;
				// A positive reference r selects the player unit with id r - 1, and a negative one the
				// enemy unit with id -r - 1. For example, 3 is player unit 2 and -1 is enemy unit 0.
				int ref = unitRefs[i];
				if (ref > 0) {
					combatant = findObjectById(activeScene.getBattleScene().allyUnits, ref - 1);
				} else if (ref < 0) {
					combatant = findObjectById(activeScene.getBattleScene().enemyUnits, -ref - 1);
				}

				combatant.curStats[Combatant.CUR_HP] = pendingHp[i];
				combatant.curStats[Combatant.CUR_MP] = pendingMp[i];
				combatant.curStats[Combatant.MAX_HP] = pendingMaxHp[i];
				combatant.curStats[Combatant.MAX_MP] = pendingMaxMp[i];
				combatant.rageLevel = pendingRage[i];
				combatant.flags = pendingFlags[i];
				combatant.sealedSkillKind = pendingSealedSkill[i];
				if (combatant == player) {
					if (pendingItemUse[i] != 0) {
						// upper 16 bits hold the item id, lower 16 bits the amount
						int itemId = pendingItemUse[i] >> 16;
						short amount = (short)(pendingItemUse[i] & 65535);
						// For example, 0x00050003 gives item 5 and amount 3, which is applied as uses
						// -3.
						Item item = new Item((byte)0);
						item.id = itemId;
						item.uses = (short)(-amount);
						player.applyItem(item, 1, false);
						currentTurn = hpPoints + maxPhase;
					}

					ready = pendingReady[i];
					if (Game.scene != null && Game.scene.getBattleScene() != null) {
						int playerFlags = player.flags;
						// When the first flag bit is set, the menu is forced to phase 4 with flags 14.
						// Otherwise its flags are cleared.
						if ((playerFlags & Avatar.FLAG_BITS[0]) != 0) {
							Game.scene.getBattleScene().menuSelection = 4;
							Game.scene.getBattleScene().menuFlags = 14;
						} else {
							Game.scene.getBattleScene().menuFlags = 0;
						}

						Game.scene.getBattleScene();
						SkillMenu.decayCooldowns();
					}
				}
			}

			// Clearing unitRefs makes the pending values apply once. Later calls do nothing until the
			// next snapshot.
			unitRefs = null;
		}

	}

	public static void removeEntry(int typeCode) {
		Actor removed = (Actor)entryMap.remove(new Integer(typeCode));
		activeSprites.removeElement(removed);
	}

	/**
	 * Merges an actor update into the local entries and skips the player's own entry. copyFrom
	 * failures are ignored.
	 */
	public static void syncEntry(Actor src) {
		if (src.typeCode != player.charId) {
			Actor existing = findActor(src.typeCode);
			Actor tracked = null;
			if (inTeam) {
				tracked = findTeamMember(src.typeCode);
			}

			if (tracked != null) {
				if (existing != null) {
					if (src.hasRecord) {
						try {
							existing.copyFrom(src, true);
						} catch (IOException e) {
						}
					} else {
						existing.faction = src.faction;
						existing.posX = src.posX;
						existing.posY = src.posY;
						existing.path = null;
						existing.iconIndex = src.iconIndex;
						tracked.iconIndex = src.iconIndex;
						existing.setFacing(src.facing);
					}
				}

				if (src.hasRecord) {
					try {
						tracked.copyFrom(src, false);
					} catch (IOException e) {
					}
				}

				if (existing == null) {
					addEntry(tracked, true);
				}

				// A faction equal to mapId adds the tile as a path point. Any other faction sets the
				// state directly, or removes the entry when it is untracked.
				if (src.faction == mapId) {
					if (tracked.faction != mapId) {
						placeActor(tracked, src.faction, src.posX, src.posY, src.iconIndex);
					}

					if (tracked.spare == 2 || !tracked.following) {
						tracked.addPathPoint((short)src.posX, (short)src.posY, false);
					}
				} else {
					// Only in command role 1 with spare 2 does this also clear the path and schedule a
					// move to the new tile.
					if (src.faction != -1 && commandRole == 1 && tracked.spare == 2) {
						tracked.path = null;
						placeFollowers(src.faction, src.posX, src.posY, src.iconIndex);
						ScreenTask.scheduleMove(src.faction, (short)src.posX, (short)src.posY, false);
						instance.readChatForm();
					}

					placeActor(tracked, src.faction, src.posX, src.posY, src.iconIndex);
				}
			} else if (src.faction == mapId) {
				if (existing != null) {
					if (src.hasRecord) {
						try {
							existing.copyFrom(src, false);
						} catch (IOException e) {
						}
					}

					existing.iconIndex = src.iconIndex;
					existing.setFacing(src.facing);
					existing.addPathPoint((short)src.posX, (short)src.posY, false);
				} else if (entryMap.size() < 23) {
					addEntry(src, false);
				}
			} else {
				removeEntry(src.typeCode);
			}

		}
	}

	/**
	 * Stores a copy keyed by typeCode in both entryMap and activeSprites. removeEntry takes it out
	 * of both.
	 */
	public static void addEntry(Actor src, boolean copyState) {
		Actor copy = new Actor((byte)1);

		try {
			copy.copyFrom(src, true);
		} catch (IOException e) {
		}

		if (copyState) {
			copy.spare = src.spare;
			copy.following = src.following;
		}

		entryMap.put(new Integer(src.typeCode), copy);
		activeSprites.addElement(copy);
	}

	/**
	 * Sends a type 11 packet headed by the device model and -1, with sub-code 2. Returns the packet's
	 * requestId, or -1 if writing fails.
	 */
	public static int requestValue(short value) {
		PacketBuffer packet = new PacketBuffer((short)11);

		try {
			packet.writeString(GameTask.getDeviceModel());
			packet.writeShort((short)-1);
			packet.writeShort((short)2);
			packet.writeShort(value);
			packet.finish();
			GameTask.sendPacket(packet);
			return packet.requestId;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Uses the same header as requestValue, with sub-code 12, a zero short and the name. Failures
	 * are silent.
	 */
	public static void sendName(String name) {
		PacketBuffer packet = new PacketBuffer((short)11);

		try {
			packet.writeString(GameTask.getDeviceModel());
			packet.writeShort((short)-1);
			packet.writeShort((short)12);
			packet.writeShort((short)0);
			packet.writeString(name);
			packet.finish();
			GameTask.sendPacket(packet);
		} catch (IOException e) {
		}

	}

	public static int sendState() {
		syncTimer = 0;
		player.sentX = player.worldX;
		player.sentY = player.worldY;
		player.sentMapId = mapId;
		PacketBuffer packet = new PacketBuffer((short)12);

		try {
			packet.writeShort(mapId);
			packet.writeInt(player.getX());
			packet.writeInt(player.getY());
			packet.writeBoolean(true);
			// While assets are still loading, the mode byte is 10 instead of the command mode. -1
			// means there is no device task.
			if (AssetLoader.hasWork()) {
				packet.writeByte((byte)10);
			} else {
				packet.writeByte(Game.scene == null ? (byte)-1 : Game.scene.getCommandMode());
			}

			packet.finish();
			packet.open = false;
			GameTask.sendPacket(packet);
			return packet.requestId;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * dialogIndex must index into monsters. The sprite count is written as one byte, so it must stay
	 * within 127.
	 */
	public static int sendBattle(byte mode, int dialogIndex, Vector sprites) {
		PacketBuffer packet = new PacketBuffer((short)34);

		try {
			packet.writeByte(mode);
			// An inactive player sends -1 in place of stat 23.
			if (player.isDead()) {
				packet.writeInt(-1);
			} else {
				packet.writeInt(player.getStat(Combatant.CUR_HP));
			}

			packet.writeInt(player.getStat(Combatant.CUR_MP));
			packet.writeInt(0);
			packet.writeInt(0);
			packet.writeInt(monsters[dialogIndex].typeCode);
			packet.writeByte((byte)sprites.size());

			for (int i = 0; i < sprites.size(); i++) {
				AvatarSprite sprite = (AvatarSprite)sprites.elementAt(i);
				packet.writeInt(sprite.enemyIndex);
				if (sprite.isDead()) {
					packet.writeByte((byte)1);
				} else if (sprite.isEscaped()) {
					packet.writeByte((byte)2);
				} else {
					packet.writeByte((byte)2);
				}
			}

			packet.writeInt(player.getStat(1));
			packet.writeInt(player.getStat(2));
			packet.writeInt(player.getStat(3));
			packet.writeInt(player.getStat(4));
			packet.writeInt(player.getStat(5));
			packet.writeInt(player.stepCount);
			packet.finish();
			packet.open = false;
			GameTask.sendPacket(packet);
			return packet.requestId;
		} catch (IOException e) {
			return -1;
		}
	}

	// XORs the bytes, read as big-endian pairs, into the seed
	public static short checksum(byte[] data, short seed, int offset, int length) {
		short sum = seed;
		if (data != null) {
			int pos;
			// The loop stops short of the final two bytes, so the tail is handled below as either a
			// full pair or one odd byte. Length is expected to be at least one, because a byte at
			// offset is always read after the loop.
			for (pos = offset; pos < offset + length - 2; pos += 2) {
				sum = (short)(sum ^ (short)((data[pos] & 255) << 8 | data[pos + 1] & 255));
			}

			short last;
			if (pos == offset + length - 2) {
				last = (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
			} else {
				// An odd trailing byte counts as the low half of a pair. For bytes 0x12 0x34 0x56 with
				// seed 0 the result is 0x1234 ^ 0x0056 = 0x1262.
				last = (short)(0 | data[pos] & 255);
			}

			sum = (short)(sum ^ last);
		}

		return sum;
	}

	/**
	 * Reads n bytes big-endian: bytes 0x01 0x02 with n = 2 give 258. With n above 8, the leading
	 * bytes are shifted out.
	 */
	public static long readLong(byte[] data, int off, int n) {
		long value = 0L;

		for (int i = 0; i < n; i++) {
			value = (value << 8) + (long)(data[off + i] & 255);
		}

		return value;
	}

	// records are told apart by their first byte
	public static boolean writeRecord(String recordName, byte[] data, byte key) {
		RecordStore store = null;

		try {
			// The store is created if missing. The first record whose leading byte equals key is
			// replaced; otherwise a new one is added.
			store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			int recordId = -1;

			while (enumeration.hasNextElement()) {
				int nextId = enumeration.nextRecordId();
				byte[] record = store.getRecord(nextId);
				if (record.length > 0 && record[0] == key) {
					recordId = nextId;
					break;
				}
			}

			enumeration.destroy();
			// Each record is the key byte followed by the data, so n data bytes take n + 1.
			byte[] stored = new byte[data.length + 1];
			System.arraycopy(data, 0, stored, 1, data.length);
			stored[0] = key;
			if (recordId == -1) {
				store.addRecord(stored, 0, stored.length);
			} else {
				store.setRecord(recordId, stored, 0, stored.length);
			}

			return true;
		} catch (Exception e) {
			// Any failure returns false. The store is closed in every case.
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}

		}
	}

	public static byte[] readRecord(String recordName, byte key) {
		RecordStore store = null;
		byte[] result = null;

		try {
			// The store is opened without creating it, so a missing store returns null just like a
			// missing key.
			store = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

			while (enumeration.hasNextElement()) {
				byte[] record = enumeration.nextRecord();
				if (record.length > 0 && record[0] == key) {
					result = record;
					break;
				}
			}

			enumeration.destroy();
			if (result != null) {
				// The leading key byte is stripped before returning.
				byte[] payload = new byte[result.length - 1];
				System.arraycopy(result, 1, payload, 0, result.length - 1);
				result = payload;
			}

			return result;
		} catch (Exception e) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Creates the store if absent, and also returns true when no record matches.
	 */
	public static boolean deleteRecord(String recordName, byte key) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			int recordId = -1;

			while (enumeration.hasNextElement()) {
				int nextId = enumeration.nextRecordId();
				byte[] record = store.getRecord(nextId);
				if (record.length > 0 && record[0] == key) {
					recordId = nextId;
					break;
				}
			}

			enumeration.destroy();
			if (recordId != -1) {
				store.deleteRecord(recordId);
			}

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Returns null when no actor is registered under id.
	 */
	public static Actor getEntry(int id) {
		Actor actor = (Actor)actorsById.get(new Integer(id));
		if (actor != null) {
			return actor;
		} else {
			return null;
		}
	}

	/**
	 * Grows the bounds by 5 on each side, so (20, 30, 16, 16) becomes (15, 25, 26, 26).
	 */
	public static int[] expandBounds(Actor actor) {
		int[] bounds = actor.getDrawRect();
		int margin = 5;
		bounds[0] -= margin;
		bounds[1] -= margin;
		bounds[2] += margin * 2;
		bounds[3] += margin * 2;
		return bounds;
	}

	public static void raiseEntryMarker(int id, byte level) {
		Actor actor = getEntry(id);
		if (actor != null) {
			actor.raiseMarker(level);
		}

	}

	public static boolean isHovered(int id) {
		return commandTargetId == id;
	}

	/**
	 * Bit 1 is set when the widened actor bounds overlap the player's outer bounds, and bit 2 for
	 * the inner bounds. Inactive actors and variant 0 give 0.
	 */
	public static int getHitFlags(int id) {
		Actor actor = getEntry(id);
		if (actor == null || !actor.active || actor.variant == 0) {
			return 0;
		} else {
			int hitFlags = 0;
			int[] bounds = expandBounds(actor);
			int[] outer = player.getBounds(1);
			int x = bounds[0];
			int y = bounds[1];
			int width = bounds[2];
			int height = bounds[3];
			if (rectsOverlap(x, y, width, height, outer[0], outer[1], outer[2], outer[3])) {
				hitFlags |= 1;
			}

			int[] inner = player.getBounds(0);
			if (rectsOverlap(x, y, width, height, inner[0], inner[1], inner[2], inner[3])) {
				hitFlags |= 2;
			}

			return hitFlags;
		}
	}

	public static void processSelect() {
		if (scratchBuffer != null) {
			// The buffer holds records of four shorts, with the event type first and then a slot.
			// eventCount counts shorts, not records.
			for (int i = 0; i < eventCount; i += 4) {
				switch (scratchBuffer[i]) {
					case 2:
						// Selection is ignored while the screen queue has work.
						if (ScreenTask.queue.size() == 0) {
							short slot = scratchBuffer[i + 1];
							Actor actor = effectList[slot];
							switch (getHitFlags(actor.typeCode)) {
								// Overlapping only the inner bounds opens the dialog. Overlapping both
								// first sets the command target, and once exitRequested is set, a battle
								// is requested.
								case 2:
									ScreenTask.showEntryDialog(actor, new StringBuffer().append("И").append(actor.name).append("Диалог?").toString());
									exitRequested = false;
									break;
								case 3:
									if (exitRequested) {
										if (actor.hasSpecialItem() && !AssetLoader.hasWork()) {
											questState.requestBattle(actor.typeCode);
										}
									} else {
										commandTargetId = actor.typeCode;
									}
									break;
								default:
							}
						}
				}
			}

		}
	}

	public static void processClick() {
		if (scratchBuffer != null) {
			for (int i = 0; i < eventCount; i += 4) {
				switch (scratchBuffer[i]) {
					case 4:
						short slot = scratchBuffer[i + 1];
						// Only the first blocked slot is handled.
						if (isBlocked(slot)) {
							ScreenTask.showGatherPrompt(slot);
							return;
						}
				}
			}

		}
	}

	/**
	 * Types 3 and 7 map to frame group 2, and all others to 0.
	 */
	public static int mapCategory(int type) {
		switch (type) {
			case 3:
				return 2;
			case 4:
				return 0;
			case 5:
				return 0;
			case 6:
			default:
				return 0;
			case 7:
				return 2;
		}
	}

	/**
	 * Rows of boardCoords hold tile x and y at 1 and 2 and a type at 4. For type 2 they also hold
	 * an item id, battle id and amount at 7, 8 and 9.
	 */
	public static int[] computeRect(int index) {
		int[] coords = boardCoords[index];
		int[] rect = new int[4];
		int margin = 5;
		if (coords[4] == 2) {
			int battleId = coords[8];
			int itemId = coords[7];
			int amount = coords[9];
			Item item = new Item((byte)1);
			item.id = itemId;
			item.uses = (short)amount;
			// Type 2 yields an empty rect at (-1, -1) when the battle is unavailable or the player
			// already holds the item.
			if (!questState.checkAvailable(battleId, true) || player.findMatch(item) != null) {
				return new int[]{-1, -1, 0, 0};
			}
		}

		if (coords[4] == 7) {
			margin *= 3;
		}

		// The frame cycles through three images, advancing every 5 ticks, so animTick 12 gives
		// offset 2.
		short[] frame = resImage.getFrameExtras(mapCategory(coords[4]) + (int)(animTick / 5L % 3L));
		rect[0] = coords[1] * tileWidth + frame[0];
		rect[1] = coords[2] * tileHeight + frame[1];
		rect[2] = frame[2];
		rect[3] = frame[3];
		// The rect grows by twice the margin on each side. With margin 5, a frame at x 40 with width
		// 16 becomes x 30 with width 36.
		rect[0] -= margin * 2;
		rect[1] -= margin * 2;
		rect[2] += margin * 4;
		rect[3] += margin * 4;
		return rect;
	}

	/**
	 * True only when the rect overlaps the inner bounds without overlapping the outer ones.
	 */
	public static boolean isBlocked(int index) {
		int[] rect = computeRect(index);
		int[] outer = player.getBounds(1);
		int x = rect[0];
		int y = rect[1];
		int width = rect[2];
		int height = rect[3];
		if (rectsOverlap(x, y, width, height, outer[0], outer[1], outer[2], outer[3])) {
			return false;
		} else {
			int[] inner = player.getBounds(0);
			if (rectsOverlap(x, y, width, height, inner[0], inner[1], inner[2], inner[3])) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * The list is capped at 20 lines. An item already in the list is replaced in place, and a new
	 * one is appended only when append is set, yet true is returned either way.
	 */
	public static boolean addOption(int key, String title, boolean append) {
		if (tasks.size() >= 20) {
			return false;
		} else {
			PendingItem item = findTask((short)key, true);
			if (item == null) {
				item = new PendingItem();
				item.key = (short)key;
				item.title = title;
			}

			item.priority = 1;
			int index = tasks.indexOf(item);
			if (index != -1) {
				tasks.setElementAt(item, index);
			} else if (append) {
				tasks.addElement(item);
			}

			return true;
		}
	}

	/**
	 * A name ending in ".p" is cut back to its base, so "x" and "x.p" both load x.p with x.s. The
	 * cache is keyed by the image name, so both spellings share one entry.
	 */
	public static Sprite loadSprite(String name, boolean useCache)
	{
		String dataName;
		String imageName;
		if (name.endsWith(".p"))
		{
			String baseName = name.substring(0, name.indexOf(".p"));
			dataName = new StringBuffer().append(baseName).append(".s").toString();
			imageName = new StringBuffer().append(baseName).append(".p").toString();
		}
		else
		{
			imageName = new StringBuffer().append(name).append(".p").toString();
			dataName = new StringBuffer().append(name).append(".s").toString();
		}
		Sprite sprite = null;
		if (useCache)
		{
			sprite = (Sprite)spriteCache.get(imageName);
			if (sprite != null)
				return sprite;
		}
		DataInputStream in = null;
		try
		{
			Image image = Image.createImage(new StringBuffer().append("/").append(imageName).toString());
			in = new DataInputStream(WuLin2MIDLet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(dataName).toString()));
			sprite = Sprite.load(image, in);
			if (useCache)
				spriteCache.put(imageName, sprite);
		}
		catch (Exception e)
		{
			// a resource that fails to load leaves the sprite as it was
		}
		finally
		{
			// Closing is best-effort. Any failure here is swallowed, so the method still returns
			// whatever sprite was built, or null.
			try
			{
				in.close();
			}
			catch (Exception e)
			{
			}
		}
		return sprite;
	}

	public static Sprite getSprite(String key)
	{
		return (Sprite)packageFiles.get(key);
	}

	private static InputStream openStream(String key)
	{
		byte[] data = (byte[])packageFiles.get(key);
		return new ByteArrayInputStream(data);
	}

	public static void setItemImage(short id, PipImage image, byte[] data)
	{
		// Objects of action type 6 are saved under set 4, all others under set 0. Board entries are always
		// saved under set 4.
		for (int i = 0; i < effectList.length; i++)
			if (effectList[i].faction == id)
			{
				effectList[i].sprite = image;
				if (effectList[i].actionType == 6)
					ImageCache.queueSave(4, id, data, image);
				else
					ImageCache.queueSave(0, id, data, image);
			}
		// animations is indexed in step with boardCoords. Only rows whose column 4 is 2 and column 10
		// matches the id take the image.
		for (int i = 0; i < boardCoords.length; i++)
			if ((boardCoords[i][4] == 2) && (boardCoords[i][10] == id))
			{
				animations[i] = image;
				ImageCache.queueSave(4, id, data, image);
			}
	}

	public static void setDialogImage(short id, PipImage image, byte[] data)
	{
		int found = 0;
		for (int i = 0; i < monsters.length; i++)
			if (monsters[i].variant == id)
			{
				monsters[i].sprite = image;
				found = 1;
				ImageCache.queueSave(3, id, data, image);
			}
		// This runs only when no dialog matched. Images assigned here are not queued for saving.
		if (found == 0)
		{
			for (int i = 0; i < activeSprites.size(); i++)
			{
				Actor actor = (Actor)activeSprites.elementAt(i);
				if ((actor.facing == -1) && (actor.variant == id))
				{
					actor.sprite = image;
					break;
				}
			}
			return;
		}
	}

	public static void setFrameData(short id, PipImage image, byte[][] frames)
	{
		// Only the first actor with facing -1 and a matching variant is updated.
		for (int i = 0; i < activeSprites.size(); i++)
		{
			Actor actor = (Actor)activeSprites.elementAt(i);
			if ((actor.facing == -1) && (actor.variant == id))
			{
				actor.sprite = image;
				actor.setAnimTable(frames);
				break;
			}
		}
	}

	/**
	 * The cached image wins. Otherwise a default set is used when the index is in range; anything
	 * else gives null.
	 */
	public static PipImage findImage(short set, short id)
	{
		PipImage image = ImageCache.getImage(set, id);
		if (image != null)
			return image;
		if ((set >= 0) && (set < defaultNpcSets.length))
			return defaultNpcSets[set];
		return null;
	}

	/**
	 * Uses strict comparisons, so rectangles that merely touch do not overlap. For example x1=0,
	 * w1=10, x2=10 gives left=10 and right=10, which returns false.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		int top = y1 > y2 ? y1 : y2;
		int bottom = y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2;
		if (top < bottom)
		{
			int left = x1 > x2 ? x1 : x2;
			int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
			if (left < right)
				return true;
		}
		return false;
	}

	// entries are four shorts wide; the first three of each are compared and moved
	private void shellSort(short[] data, int length)
	{
		// length counts shorts; each entry is four of them.
		int count = length >> 2;
		int gapIndex;
		// start from the largest gap not above a ninth of the entry count
		for (gapIndex = 7; (gapIndex < 17) && (shellSortGaps[gapIndex] <= count / 9); gapIndex++);
		// The search starts at index 7, so no run starts above gap 701 unless count/9 reaches it. Gaps
		// of count or more do nothing, because the inner loop needs i < count. For count=100 the first
		// gap that moves anything is 57.
		for (; gapIndex >= 0; gapIndex--)
		{
			int gap = shellSortGaps[gapIndex];
			for (int i = gap; i < count; i++)
			{
				int offset = i << 2;
				short[] entry = { data[offset], data[(offset + 1)], data[(offset + 2)] };
				int j = i - gap;
				// Strict > keeps equal entries in their existing order.
				while ((j >= 0) && (compareByDepth(new short[] { data[(j << 2)], data[((j << 2) + 1)], data[((j << 2) + 2)] }, entry) > 0))
				{
					// In "j + gap << 2" addition binds first, giving (j+gap)*4, the first short of the
					// target entry.
					data[((j + gap << 2))] = data[(j << 2)];
					data[((j + gap << 2) + 1)] = data[((j << 2) + 1)];
					data[((j + gap << 2) + 2)] = data[((j << 2) + 2)];
					j -= gap;
				}
				data[((j + gap << 2))] = entry[0];
				data[((j + gap << 2) + 1)] = entry[1];
				data[((j + gap << 2) + 2)] = entry[2];
			}
		}
	}

	private static boolean isSolid(byte layer, int tile)
	{
		// A negative tile counts as solid. Flag bit 0x80 in the layer's tile flags marks a tile as
		// passable.
		if (tile < 0)
			return true;
		if ((tilesets[layer].flags[tile] & 0x80) != 0)
			return false;
		return true;
	}

	public static void drawText(Graphics graphics, String text, int x, int y, int anchor, int color)
	{
		drawTextShadowed(graphics, text, x, y, anchor, color, 0);
	}

	/**
	 * Level 2 draws a one-pixel drop shadow and level 3 plain text. Every other level draws a
	 * four-way outline with the text at x+1, one pixel right of the requested x.
	 */
	public static void drawTextShadowed(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor)
	{
		if (speedLevel == 2)
		{
			graphics.setColor(0);
			graphics.drawString(text, x + 1, y + 1, anchor);
			graphics.setColor(color);
			graphics.drawString(text, x, y, anchor);
		}
		else if (speedLevel == 3)
		{
			graphics.setColor(color);
			graphics.drawString(text, x, y, anchor);
		}
		else
		{
			graphics.setColor(outlineColor);
			graphics.drawString(text, x, y, anchor);
			graphics.drawString(text, x + 2, y, anchor);
			graphics.drawString(text, x + 1, y - 1, anchor);
			graphics.drawString(text, x + 1, y + 1, anchor);
			graphics.setColor(color);
			graphics.drawString(text, x + 1, y, anchor);
		}
	}

	/**
	 * Swapping reversed bounds keeps max - min + 1 at least 1. randomRange(5, 2) behaves like
	 * randomRange(2, 5).
	 */
	public static int randomRange(int min, int max)
	{
		if (min > max)
		{
			int tmp = min;
			min = max;
			max = tmp;
		}
		return random.nextInt(max - min + 1) + min;
	}

	public static int[] drawMenu(Graphics graphics, Object[] items, int[] colors, int x, int y, int selected, int extra, byte style, byte reveal, int layout, String title, boolean numbered, int numberOffset)
	{
		// Style 3 always ignores the caller's reveal and layout, using no reveal and layout 1.
		if (style == 3)
			return drawMenuPanel(graphics, items, colors, x, y, selected, extra, false, (byte)3, (byte)0, 1, title, numbered, numberOffset);
		return drawMenuPanel(graphics, items, colors, x, y, selected, extra, false, style, reveal, layout, title, numbered, numberOffset);
	}

	public static void resetReveal()
	{
		revealHeight = 0;
	}

	public static int maxItemWidth(Object[] items, boolean detailed)
	{
		int maxWidth = 0;
		int itemWidth = 0;
		for (int i = 0; i < items.length; i++)
		{
			if ((items[i] instanceof String))
				itemWidth = GameTask.smallFont.stringWidth((String)items[i]);
			else if ((items[i] instanceof Item))
				itemWidth = GameTask.smallFont.stringWidth(((Item)items[i]).buildName(detailed, -1));
			else if ((items[i] instanceof MapData))
				itemWidth = GameTask.smallFont.stringWidth(((MapData)items[i]).name);
			if (maxWidth < itemWidth)
				maxWidth = itemWidth;
		}
		return maxWidth;
	}

	/**
	 * Returns the final top-left corner after auto-centering and clamping.
	 */
	public static int[] drawMenuPanel(Graphics graphics, Object[] items, int[] colors, int x, int y, int selected, int extra, boolean detailed, byte style, byte reveal, int layout, String title, boolean numbered, int numberOffset)
	{
		// When y is -1 the panel is placed automatically. It is re-centered if it later has to shrink.
		int autoY = 0;
		int visibleRows = -1;
		int width = maxItemWidth(items, detailed);
		if (items.length == 0)
			width = GameTask.smallFont.stringWidth("Это то, что");
		if (style == 1)
			width += 30;
		else if (style == 2)
			width += 20;
		else if ((style == 3) || (style == 4))
			width += 10;
		if (numbered)
			width += GameTask.cjkCharWidth;
		int lineHeight = GameTask.lineStep - 1;
		int height = 0;
		// Style 2 shows at most four rows and scrolls the rest. A title takes one extra row, and 6
		// pixels pad the frame.
		if ((items.length > 4) && (style == 2))
			height = 4 * lineHeight + 6;
		else if ((title != null) && (title.length() > 0))
			height = (items.length + 1) * lineHeight + 6;
		else
			height = items.length * lineHeight + 6;
		if (y == -1)
		{
			autoY = 1;
			if (style == 2)
				y = screenHeight - height - 30;
			else
				y = (screenHeight - height) / 2;
		}
		if (y < 0)
			y = 0;
		int autoX = 0;
		if (x == -1)
		{
			autoX = 1;
			x = (screenWidth - width) / 2;
		}
		if (x < 0)
			x = 0;
		if (x + width > screenWidth)
			width = screenWidth - x;
		// shrink to whole rows when the panel would run off the screen
		if (y + height > screenHeight - 10)
		{
			// For example, screenHeight 208, y 150 and lineHeight 15 give 48/15*15 = 45, so three rows
			// and a height of 51 after padding.
			height = (screenHeight - y - 10) / lineHeight * lineHeight;
			if (height > screenHeight - 10)
				height = (screenHeight - 10) / lineHeight * lineHeight;
			visibleRows = height / lineHeight;
			if ((title != null) && (title.length() > 0))
				visibleRows--;
			if (visibleRows > items.length)
				visibleRows = items.length;
			height += 6;
			if (y + height > screenHeight)
				y = screenHeight - height;
			if (autoY != 0)
				y = (screenHeight - height) / 2;
		}
		// An empty list always sits 35 pixels above the bottom.
		if (items.length == 0)
			y = screenHeight - 35;
		if (visibleRows == -1)
			if ((items.length > 4) && (style == 2))
			{
				visibleRows = 4;
			}
			else
			{
				int fitRows;
				if ((title != null) && (title.length() > 0))
					fitRows = (height - 6) / lineHeight - 1;
				else
					fitRows = (height - 6) / lineHeight;
				visibleRows = items.length;
				if (visibleRows > fitRows)
					visibleRows = fitRows;
			}
		// Layout 2 replaces the computed geometry with a fixed three-row strip above the bottom edge.
		if (layout == 2)
		{
			x = 20;
			y = screenHeight - (lineHeight * 3 + uiSprite.getFrameHeight(7) * 2) + 4;
			width = screenWidth - 40;
			height = lineHeight * 3 + 3;
			visibleRows = 3;
		}
		if (items.length <= 0)
			selected = 0;
		// scroll so that the selected row stays visible
		if (selected == 0)
			menuTopRow = 0;
		else if (selected >= menuTopRow + visibleRows)
			menuTopRow = selected - visibleRows + 1;
		else if (selected < menuTopRow)
			menuTopRow = selected;
		int upArrowY = -1;
		int downArrowY = -1;
		if (menuTopRow > 0)
		{
			// (animTick / 5) % 2 * 5 alternates between 0 and 5 every five ticks, which bobs the arrow.
			upArrowY = y + 4 + (int)(animTick / 5L) % 2 * 5;
			if (autoX != 0)
				x = (screenWidth - width) / 2;
		}
		if (menuTopRow + visibleRows < items.length)
		{
			downArrowY = y + height - 4 - (int)(animTick / 5L) % 2 * 5;
			if ((upArrowY == -1) && (autoX != 0))
				x = (screenWidth - width) / 2;
		}
		// reveal 1 grows the panel downwards, reveal 2 upwards
		if (reveal == 1)
			if (revealHeight >= height)
			{
				drawMenuBody(graphics, items, colors, x, y, width, height, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
			}
			else
			{
				drawMenuBody(graphics, items, colors, x, y, width, revealHeight, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
				// Grows the revealed height each frame until it reaches the full height. Later frames then
				// draw the whole panel.
				revealHeight += scaleByFrame(height, 400L);
			}
		else if (reveal == 2)
			if (revealHeight >= height)
			{
				drawMenuBody(graphics, items, colors, x, y, width, height, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
			}
			else
			{
				drawMenuBody(graphics, items, colors, x, y + height - revealHeight, width, revealHeight, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
				revealHeight += scaleByFrame(height, 400L);
			}
		else
			drawMenuBody(graphics, items, colors, x, y, width, height, lineHeight, visibleRows, upArrowY, downArrowY, selected, extra, detailed, style, layout, title, numbered, numberOffset);
		return new int[] { x, y };
	}

	public static void drawMenuBody(Graphics graphics, Object[] items, int[] colors, int x, int y, int width, int height, int lineHeight, int visibleRows, int upArrowY, int downArrowY, int selected, int extra, boolean detailed, byte style, int layout, String title, boolean numbered, int numberOffset)
	{
		// Styles other than 1, 2 and 3 draw nothing.
		if ((style != 1) && (style != 2))
		{
			if (style == 3)
			{
				graphics.setColor(16777155);
				graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
				graphics.setFont(GameTask.smallFont);
				graphics.setClip(x, y, width, height);
				for (int i = menuTopRow; (i < menuTopRow + visibleRows) && (i < items.length); i++)
				{
					int rowY = y + lineHeight * (i - menuTopRow) + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
					if ((items[i] instanceof String))
					{
						graphics.setColor(0);
						graphics.drawString(items[i].toString(), x + 19, rowY, 20);
					}
					else if ((items[i] instanceof Item))
					{
						((Item)items[i]).drawName(graphics, x + 19, rowY, detailed, false, width - 6, false, 0);
					}
				}
				// The clip is widened 16 pixels above and below so the arrows and frame border are not cut
				// off.
				graphics.setClip(x, y - 16, width, height + 32);
				if (upArrowY != -1)
					uiSprite.draw(graphics, 65, x + width / 2, y - 3, 17);
				if (downArrowY != -1)
					uiSprite.draw(graphics, 64, x + width / 2, y + height + 3, 33);
				GameTask.drawFrame(graphics, 0, x - 21, y - 16, width + 42, height + 17 + 16 - 2, false, 0, (byte)3);
			}
		}
		else
		{
			graphics.setClip(x, y - 15, width + 20, height + 20);
			int frameWidth = width + uiSprite.getFrameWidth(7) * 2;
			int frameHeight = height + uiSprite.getFrameHeight(7) * 2;
			GameTask.drawFrame(graphics, 0, x - uiSprite.getFrameWidth(7), y - uiSprite.getFrameHeight(7) + 1, frameWidth, frameHeight, true, 0, (byte)1);
			int rowY = y + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
			if ((title != null) && (title.length() > 0))
			{
				int maxTitleWidth = width - uiSprite.getFrameWidth(57) * 2;
				int titleWidth = GameTask.smallFont.stringWidth(title);
				int shownWidth = titleWidth > maxTitleWidth ? maxTitleWidth : titleWidth;
				TextUtil.drawCenteredLabel(graphics, title, x + width / 2 - shownWidth / 2 - uiSprite.getFrameWidth(57), rowY, shownWidth + uiSprite.getFrameWidth(57) * 2, true, 4005888, false);
			}
			graphics.setFont(GameTask.smallFont);
			int textWidth = 0;
			// Stops before a row that would not fit a full line above the bottom edge.
			for (int i = menuTopRow; (i < menuTopRow + visibleRows) && (i < items.length) && (rowY < y + height - lineHeight); i++)
			{
				// rows move down by one when a title is shown
				if ((title == null) || (title.length() == 0))
					rowY = y + lineHeight * (i - menuTopRow) + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
				else
					rowY = y + lineHeight * (i - menuTopRow + 1) + 3 + (GameTask.lineStep - GameTask.fontHeight) / 2;
				int textX = x + width / 2 - GameTask.smallFont.stringWidth(items[i].toString()) / 2;
				if (i == selected)
				{
					graphics.setColor(14587473);
					graphics.fillRoundRect(x + 2, rowY, width - 4, GameTask.fontHeight, 4, 4);
				}
				if (colors != null)
					graphics.setColor(colors[i]);
				else
					graphics.setColor(0);
				int textOffsetY = (lineHeight - GameTask.fontHeight) / 2;
				if ((items[i] instanceof String))
				{
					int badgeFrame = i == selected ? 69 : 68;
					// Numbered badges cover only the first ten positions on screen, counted from
					// numberOffset. Later rows show plain text.
					if ((!numbered) || (i + numberOffset - menuTopRow > 9))
					{
						if (layout == 2)
							graphics.drawString(items[i].toString(), x + 8 + uiSprite.getFrameWidth(59), rowY + textOffsetY, 20);
						else
							graphics.drawString(items[i].toString(), textX, rowY + textOffsetY, 20);
					}
					else
					{
						// number badge; frame 26 shows the tenth entry, frames 27 on the first nine
						uiSprite.draw(graphics, badgeFrame, x + 10, rowY + (GameTask.fontHeight - 8) / 2 - 2, 20);
						// Position 9 uses frame 26, and positions 0 to 8 map to frames 27 to 35.
						int digitFrame = i + numberOffset - menuTopRow == 9 ? 26 : i + numberOffset - menuTopRow + 27;
						uiSprite.draw(graphics, digitFrame, x + 12, rowY + (GameTask.fontHeight - 8) / 2, 20);
						graphics.drawString(items[i].toString(), textX + GameTask.cjkCharWidth / 2, rowY + textOffsetY, 20);
					}
					textWidth = GameTask.smallFont.stringWidth(items[i].toString());
				}
				else if ((items[i] instanceof Item))
				{
					Item item = (Item)items[i];
					textX = x + 8 + uiSprite.getFrameWidth(59);
					if (layout == 2)
					{
						// In layout 2, frame 59 marks the item already in its slot. Frame 71 marks one that is
						// not equipable and not equipped.
						if ((Game.player.slots[item.slot].variant == item.variant) && (Game.player.slots[item.slot].kind != -1))
							uiSprite.draw(graphics, 59, x + 8, rowY + (lineHeight - uiSprite.getFrameWidth(59)) / 2, 20);
						if ((!TextUtil.isEquipable(Game.player.classId, Game.player.baseLevel, item)) && (Game.player.slots[item.slot].variant != item.variant))
							uiSprite.draw(graphics, 71, x + 8, rowY + (lineHeight - uiSprite.getFrameWidth(59)) / 2, 20);
					}
					item.drawName(graphics, textX, rowY + textOffsetY, detailed, false, width - uiSprite.getFrameWidth(7) * 2, i == selected, 1);
					textWidth = GameTask.smallFont.stringWidth(item.name);
					if ((!item.bonusActive) && (item.linkState == 1))
					{
						textWidth += GameTask.smallFont.stringWidth("[Загружено связали]");
						// Caps the width used to place the pulse icon so it stays inside the frame.
						if (textWidth > width - uiSprite.getFrameWidth(7) * 2)
							textWidth = width - uiSprite.getFrameWidth(7) * 2;
					}
				}
				else if ((items[i] instanceof MapData))
				{
					MapData map = (MapData)items[i];
					textX = x + width / 2 - GameTask.smallFont.stringWidth(map.name) / 2;
					graphics.drawString(map.name, textX, rowY + textOffsetY, 20);
					textWidth = GameTask.smallFont.stringWidth(map.name);
				}
				if (i == selected)
				{
					TextUtil.drawPulseIcon(graphics, textX + textWidth + 5, rowY + GameTask.fontHeight / 2 - uiSprite.getFrameHeight(4), 20);
					if (blinking)
					{
						uiSprite.draw(graphics, 5, x + 14, y + lineHeight * (i - menuTopRow) + (GameTask.lineStep - GameTask.fontHeight) / 2 + GameTask.lineStep / 2, 6);
						if (blinkTimer % 1 > 0)
							blinkTimer += 1;
						else
						{
							blinking = false;
							resetReveal();
						}
					}
				}
			}
			if (upArrowY != -1)
				if ((title != null) && (title.length() > 0))
					uiSprite.draw(graphics, 65, x + width / 2, y + lineHeight, 17);
				else
					uiSprite.draw(graphics, 65, x + width / 2, y, 17);
			if (downArrowY != -1)
				uiSprite.draw(graphics, 64, x + width / 2, y + height + 3, 33);
			// The clip is restored so later drawing is not confined to the panel.
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	public Vector rollEnemies(int index)
		throws IOException
	{
		Vector result = new Vector();
		Actor actor = monsters[index];
		// roll each trigger against its percent chance
		int[] picks = new int[actor.triggers.length];
		for (int i = 0; i < actor.triggers.length; i++)
			if (randomRange(1, 100) <= actor.triggers[i][1])
				picks[i] = actor.triggers[i][0];
			else
				picks[i] = -1;
		ByteArrayInputStream bytes = new ByteArrayInputStream((byte[])packageFiles.get("m.d"));
		DataInputStream in = new DataInputStream(bytes);
		// The count is a signed byte, so the data may hold at most 127 templates.
		byte count = in.readByte();
		AvatarSprite[] templates = new AvatarSprite[count];
		for (int i = 0; i < count; i++)
		{
			templates[i] = new AvatarSprite();
			templates[i].readFrom(in);
			// The chapter goes above the low four bits and the template number (1-based) goes in them.
			// Chapter 3 and i=0 give 3<<4|1 = 49; a template number of 16 or more would spill into the
			// chapter bits.
			templates[i].spriteId = ((short)(stageId << 4 | i + 1));
		}
		for (int i = 0; i < picks.length; i++)
			if (picks[i] >= 0)
			{
				templates[picks[i]].reloadSprite();
				AvatarSprite sprite = new AvatarSprite(templates[picks[i]]);
				sprite.enemyIndex = ((byte)picks[i]);
				// The quadrant follows the trigger's position, not the pick's order, so skipped triggers
				// leave gaps.
				sprite.setQuadrant((byte)(i + 1));
				result.addElement(sprite);
			}
		// A lone result is always moved to quadrant 2.
		if (result.size() == 1)
			((AvatarSprite)result.elementAt(0)).setQuadrant((byte)2);
		return result;
	}

	public GameTask openBattle(int targetIndex) {
		collectGarbage();
		collectGarbage();
		try {
			loadMap(15);
			backgroundImage = null;
			battleMapLoaded = true;
		} catch (Exception e) {
			battleMapLoaded = false;
		}

		collectGarbage();

		player.initState((byte) 2);
		player.setScreenSlot((byte) 1);
		rankIndex = 1;
		coinCount = 0;
		textScrollX =0;
		ammoCount = 0;
		currentBattleId = targetIndex;
		battleStatus = null;
		isHidden = false;
		hpPoints = 1;

		ready = true;
		// currentTurn starts equal to hpPoints, so it is 1 here.
		currentTurn = hpPoints;

		// drop a pending type-12 task at the head of the queue
		if (ScreenTask.queue.size() > 0) {
			final ScreenTask task = (ScreenTask) ScreenTask.queue.elementAt(0);
			if (task.getType() == 12)
				ScreenTask.removeTask(task);
		}

		if (monsters != null) {
			for (int i = 0; i < monsters.length; i++) {

				monsters[i].update(elapsedTime, this);
			}
		}

		final GameTask screen = new GameTask((byte) 18, null);
		screen.getBattleScene().battleRound = targetIndex;
		return screen;
	}


	public void readChatForm() {
		if (!chatSubmitPending)
			return;

		final Displayable current = display.getCurrent();
		if (current instanceof Form) {
			final Form form = (Form) current;
			if (GameTask.chatTitle != null && (GameTask.chatTitle.equals("Инициирована чат")
					|| GameTask.chatTitle.equals("Ответ в приват"))) {
				// The form must hold a TextField at index 0 and a ChoiceGroup at index 1.
				final String text = ((TextField) form.get(0)).getString().trim();
				final int choice = ((ChoiceGroup) form.get(1)).getSelectedIndex();
				chatText = text;
				chatSelection = choice;
			}
		}
		// The flag is cleared even when the form does not match, so each submit is read at most
		// once.
		chatSubmitPending = false;

	}

	public void leaveBattle() {
		// The scene is read before setScene(null) clears it, so its battle scene can still be
		// checked.
		final GameTask frameScene = getActiveScene();

		currentBattleId = -1;

		backgroundImage = null;

		// The map is reloaded only if openBattle's load succeeded. A failed reload is ignored, and
		// the flag is cleared either way.
		if (battleMapLoaded) {
			try {

				// With mapId at -1 this is -1 & 15 = 15, the same map openBattle loads.
				loadMap(mapId & 15);
			} catch (IOException e) {
			}
		}

		battleMapLoaded= false;
		paused = false;
		if (frameScene != null && frameScene.getBattleScene() != null) {
			frameScene.getBattleScene();
			if (SkillMenu.unitsDirty) {
				player.needsSync = true;
			}
		}

		Game.cellData = null;
		Game.itemNames2 = null;
		Game.keyRepeat2 = 0;
		if (player != null)
			player.restartAnim();
		clearDefaultScene();
		setScene(null);
		previousTask = null;
		loadCommonResources();
	}

	public void hideNotify() {
	}

	public void showNotify() {
		// While a dialog is open, only the first queued type-14 task is removed.
		if (currentBattleId > -1) {
			for (int i = 0; i < ScreenTask.queue.size(); ++i) {
				final ScreenTask task = (ScreenTask) ScreenTask.queue.elementAt(i);
				if (task.getType() == 14) {
					ScreenTask.removeTask(task);
					break;
				}
			}
		}
	}

	public static void requestUnstuck() {
		if (player == null || mapId<=0) {
			return;
		}

		final String defaultMsg = "Место рассчитано, пожалуйста ......";

		if (player.getTileX() > mapWidth || player.getTileY() > mapHeight || player.worldX < 0
				|| player.worldY < 0) {
			// The status code packs chapter and facing into one short, and & binds tighter than |.
			// For example, chapter 3 and facing 2 give 3 << 4 | 2 = 50. Only the low 4 bits of
			// facingDir are kept.
			ScreenTask.scheduleDelayedMove(4000, (short) (stageId << 4 | facingDir & 15), lastDirection,
					lastAction, defaultMsg);
			return;
		}

		if (!isFreeSpot(player.worldX, player.worldY)) {
			// look for a free tile on growing rings around the player
			boolean found = false;
			final short tileX = player.getTileX();
			final short tileY = player.getTileY();
			int freeX = tileX;
			int freeY = tileY;
			search:
			for (int radius = 1; radius < 5; radius++) {
				for (freeX = tileX - radius; freeX <= tileX + radius; freeX++) {
					for (freeY = tileY - radius; freeY <= tileY + radius; freeY++) {
						// Only cells at least radius tiles away on one axis (the ring) are tried, up
						// to 4 tiles out. After the labelled break, freeX and freeY hold the hit cell;
						// they are read only when found is true.
						if ((Math.abs(freeX - tileX) >= radius || Math.abs(freeY - tileY) >= radius)
								&& isFreeSpot(freeX * tileWidth, freeY * tileHeight)) {
							found = true;
							break search;
						}
					}
				}
			}
			if (found) {
				ScreenTask.scheduleDelayedMove(4000, mapId, freeX, freeY, defaultMsg);
				return;
			}
			ScreenTask.scheduleDelayedMove(4000, (short) (stageId << 4 | facingDir & 15), lastDirection,
					lastAction, defaultMsg);
		} else {
			if (player.path != null) {
				ScreenTask.scheduleDelayedMove(4000, mapId, player.getTileX(), player.getTileY(), defaultMsg);
			} else {
				ScreenTask.showHint("Вы не застряли", (byte) 1);
			}
		}
	}

	public static boolean isFreeSpot(int x, int y) {
		boolean free = false;
		for (int direction = 0; direction <= 3; direction++) {
			int dx = 0;
			int dy = 0;
			switch (direction) {
			case 0: {
				dx = 0;
				dy = -5;
				break;
			}
			case 2: {
				dx = -5;
				dy = 0;
				break;
			}
			case 3: {
				dx = 5;
				dy = 0;
				break;
			}
			case 1: {
				dx = 0;
				dy = 5;
				break;
			}
			default: {
				break;
			}
			}
			// The probe box starts one tile above y and is shifted 5 pixels for the chosen
			// direction. Any result above 1 counts as free and stops the loop.
			final int result = instance.clipMovement(dx + x, dy + y - tileHeight,
					player.getPartWidth(), tileHeight, direction, 5, x, y - tileHeight);
			if (result > 1) {
				free = true;
				break;
			}
		}
		return free;
	}

	// Serializes the parameters into a packet; deferred packets are queued under the given key,
	// the others are sent at once.
	public static int sendPacket(short command, Object[] params, boolean deferred,
								 long key, boolean open) {
		PacketBuffer packet = new PacketBuffer(command);
		packet.open = open;

		try {

			// Parameters are written in array order, each with the writer for its boxed or array
			// type. A null or any other type matches no branch and writes nothing.
			for (int i = 0; i < params.length; ++i) {
				Object param = params[i];

				if (param instanceof Long) {
					packet.writeLong(((Long) param).longValue());
				} else if (param instanceof long[]) {
					packet.writeLongs((long[]) param);
				} else if (param instanceof Integer) {
					packet.writeInt(((Integer) param).intValue());
				} else if (param instanceof int[]) {
					packet.writeInts((int[]) param);
				} else if (param instanceof Short) {
					packet.writeShort(((Short) param).shortValue());
				} else if (param instanceof short[]) {
					packet.writeShorts((short[]) param);
				} else if (param instanceof Byte) {
					packet.writeByte(((Byte) param).byteValue());
				} else if (param instanceof byte[]) {
					packet.writeBytes((byte[]) param);
				} else if (param instanceof Boolean) {
					packet.writeBoolean(((Boolean) param).booleanValue());
				} else if (param instanceof boolean[]) {
					packet.writeBooleans((boolean[]) param);
				} else if (param instanceof Character) {
					packet.writeChar(((Character) param).charValue());
				} else if (param instanceof char[]) {
					packet.writeChars((char[]) param);
				} else if (param instanceof String) {
					packet.writeString((String) param);
				} else if (param instanceof String[]) {
					packet.writeStrings((String[]) param);
				}
			}
			packet.finish();

			// A deferred packet returns -1, the same value as a failed write, so the result cannot
			// tell the two apart. Only the direct send returns the packet's requestId.
			if (deferred) {
				packet.key = key;
				RequestQueue.enqueue(packet);
				return -1;
			} else {
				GameTask.sendPacket(packet);
				return packet.requestId;
			}
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Stacks the bottom rows upward from the screen edge. Example: height 208, no scene,
	 * lineStep 14, mode 0 with queued messages and a notice gives messageBottom 205, messageTop
	 * 177, tickerTop 164 and coordLabelTop 149.
	 */
	public void computeLayout() {
		int base = screenHeight;
		// The 3 px gap holds the bar that drawHud draws at screenHeight - 3.
		messageBottom = (scene == null) ? (base - 3) : base;
		base = messageBottom;

		// Mode 1 keeps only the 2 px unread strip drawn at messageTop. Otherwise two text lines
		// are kept while messages are shown.
		if (ChatMessage.getMode() == 1) {
			base -= 2;
		} else if (ChatMessage.sent.size() > 0) {
			base -= (GameTask.lineStep << 1);
		}
		messageTop = base;

		// The notice ticker row sits above the message area.
		if (ChatMessage.current != null) {
			base -= (GameTask.lineStep - 1);
		}
		tickerTop = base;
		// One line plus 1 px above the ticker holds the command and coordinates label drawn in
		// paintScreen.
		coordLabelTop = tickerTop - GameTask.lineStep - 1;

	}
	public void updateScroll() {
		// Runs only while GameTask.stopped or GameTask.reconnecting is set.
		if (!GameTask.stopped && !GameTask.reconnecting) {
			return;
		}
		ChatMessage.decayUnread();
		if (ChatMessage.sent.size() == 0) {
			// When a pending message is taken in, the offset restarts at 0 and scrolling waits 1
			// s.
			if (ChatMessage.sendPending(screenWidth - 20)) {
				scrolling = false;
				scrollResumeTime = System.currentTimeMillis() + 1000L;
				scrollOffset = 0;
			}
		} else if (!scrolling && System.currentTimeMillis() > scrollResumeTime) {
			scrolling = true;
			scrollOffset += 2;
		}
	}
	public void scrollTopBar() {
		if (ChatMessage.current == null) {
			tickerX = screenWidth;
			ChatMessage.current = ChatMessage.nextNotice();
		} else {
			// Moves the ticker 4 px left per call.
			tickerX -= 4;
			int textWidth = GameTask.smallFont.stringWidth(ChatMessage.current.getText());
			// Once the text's end has passed x = lineStep, it is hidden behind the "!" square. The
			// next notice then starts at the right edge. That notice may be null, which hides the
			// bar.
			if (tickerX <= -textWidth + GameTask.lineStep) {
				tickerX = screenWidth;
				ChatMessage.current = ChatMessage.nextNotice();
			}
		}
	}
	public static void addOfflineFriend(Integer member, short number, String label) {
		// Stored as { label, "Offline", number as text }.
		String[] details = new String[3];
		details[0] = label;
		details[1] = "Offline";
		details[2] = String.valueOf(number);
		friends.put(member, details);
	}
	public static void addMemberName(Integer member, String memberName) {
		blacklist.put(member, memberName);
	}
	public static boolean hasName(int member) {
		if ((String) blacklist.get(new Integer(member)) != null) {
			return true;
		}
		return false;
	}

	/**
	 * id must be 0 to 2 and iconImages must be loaded. The icon lives 300000 ms (5 min) of
	 * countdown.
	 */
	public static void activateIcon(byte id) {
		iconStates[id] = 1;
		iconTimers[id] = 300000L;
		iconLastTimers[id] = 300000L;
		iconWidths[id] = (short) iconImages[id].getWidth();
	}

	public static void deactivateIcon(byte id) {
		iconStates[id] = 0;
		iconTimers[id] = 0L;
		iconLastTimers[id] = 0L;
		iconWidths[id] = 0;
	}

	public static void updateIcons() {
		for (int i = 0; i < iconStates.length; ++i) {
			if (iconStates[i] != 0) {

				// Each call takes at least 75 ms off, so an icon lasts at most 4000 calls even
				// when frames are fast.
				iconTimers[i] -= (elapsedTime > 75L) ? elapsedTime : 75L;
				if (iconTimers[i] <= 0L) {
					deactivateIcon((byte) i);
				} else if (iconLastTimers[i] - iconTimers[i] >= 500L) {
					if (iconStates[i] == 1) {
						iconStates[i] = 2;
					} else {
						iconStates[i] = 1;
					}
					iconLastTimers[i] = iconTimers[i];
				}
			}
		}
		// blinkOn is true for one call in six. The counter runs 0 to 5, and on the sixth increment
		// it resets and sets blinkOn. The next call sees 0 and clears it again.
		if (blinkCounter == 0) {
			blinkOn = false;
		}
		++blinkCounter;

		if (blinkCounter > 5) {
			blinkCounter = 0;
			blinkOn = true;
			if (effectList == null) {
				return;
			}

			for (int i = 0; i < effectList.length; ++i) {
				Actor effect = effectList[i];
				if (effect != null) {
					effect.clearMarker();
				}
			}
		}
	}

	public static void drawIcons(Graphics gc) {
		int width = 0;

		for (int i = 0; i < iconStates.length; ++i) {
			if (iconStates[i] != 0) {
				// Hidden icons still add their width, so the visible icons keep their places.
				// Anchor 20 is TOP | LEFT.
				width += iconWidths[i] + 2;
				if (iconStates[i] == 1) {
					gc.drawImage(iconImages[i], screenWidth - width, 0, 20);
				}
			}
		}
	}

	public static void clearIcons() {
		for (int i = 0; i < iconStates.length; ++i) {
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
		if (ChatMessage.current == null) {
			return;
		}
		// The clip is narrowed twice below, so the caller's clip is saved here and restored at the
		// end.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int[] colorSet = ChatMessage.colors[8];
		// Centres "!" in the lineStep-wide square at the left.
		int offsetX = (GameTask.lineStep - GameTask.smallFont.stringWidth("!")) / 2;
		int height = tickerTop;

		g.setColor(colorSet[0]);
		g.setClip(0, height, screenWidth, GameTask.lineStep + 1);
		g.fillRect(0, height, GameTask.lineStep, GameTask.lineStep);
		g.drawLine(0, height, screenWidth, height);
		g.drawLine(0, height + GameTask.lineStep, screenWidth, height + GameTask.lineStep);

		g.setColor(colorSet[1]);
		g.drawString("!", offsetX, height + (GameTask.lineStep - GameTask.fontHeight) / 2, 20);

		// The top byte 0xB0 is the alpha of the ARGB row fill.
		GameTask.fillRowImage(g, (0xB0 << 24) | colorSet[1], GameTask.lineStep, height + 1,
				screenWidth - GameTask.lineStep, GameTask.lineStep - 1);

		g.setColor(colorSet[0]);
		g.setClip(GameTask.lineStep, height, screenWidth - GameTask.lineStep, GameTask.lineStep);
		g.drawString(ChatMessage.current.getText(), tickerX, height
				+ (GameTask.lineStep - GameTask.fontHeight) / 2, 20);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws queued chat lines from messageTop - scrollOffset down to messageBottom, then the
	 * unread tab strip in mode 1.
	 */
	public void drawMessages(Graphics g) {
		int textY = messageTop - scrollOffset;
		if (ChatMessage.sent.size() > 0) {
			if (ChatMessage.getMode() == 0) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				GameTask.fillRowImage(g, 0x90000000, 0, messageTop, screenWidth, messageBottom
						- messageTop);
				g.setClip(0, messageTop, screenWidth, messageBottom - messageTop);
				g.setFont(GameTask.smallFont);

				for (int i = 0; (textY <= messageBottom) && (i < ChatMessage.sent.size()); ++i) {
					ChatMessage msg = (ChatMessage) ChatMessage.sent.elementAt(i);
					int[] colors = msg.getColors();

					for (int j = 0; (textY <= messageBottom) && (j < msg.lines.length); ++j) {

						// A line still partly inside the top of the area is drawn. Lines wholly
						// above it are skipped.
						if (textY > messageTop - GameTask.lineStep) {
							drawTextShadowed(g, msg.lines[j], 9, textY, 20, colors[1],
									colors[0]);
						}
						textY += GameTask.lineStep;
					}

					// A message whose last line is above the area is dropped. textY only grows, so
					// this can only happen while i is 0, and element 0 is msg. Subtracting its
					// height keeps the remaining lines in place. The --i makes the next pass read
					// the new first element.
					if (textY <= messageTop) {
						--i;
						ChatMessage.sent.removeElementAt(0);
						scrollOffset -= msg.lines.length * GameTask.lineStep;
						msg.lines = null;
					}

					// Space is left below, so the next pending message is pulled in with the same
					// width as in updateScroll.
					if (textY <= messageBottom) {
						ChatMessage.sendPending(screenWidth - 20);
					}
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (scrolling && textY > messageTop) {
				// Scrolling stops within 2 px of a line boundary. The tolerance lets the 2 px step
				// land on an odd lineStep: with 13, it goes 12 to 14, and 14 % 13 = 1.
				if (scrollOffset % GameTask.lineStep < 2) {
					scrolling = false;
					scrollResumeTime = System.currentTimeMillis();
					// An offset of 0 means a whole message just left. The pause is 1 s if lines
					// remain below the area, or 3 s if everything fits. Otherwise there is 600 ms
					// between lines.
					if (scrollOffset == 0) {
						if (textY > messageBottom) {
							scrollResumeTime += 1000L;
						} else {
							scrollResumeTime += 3000L;
						}
					} else {
						scrollResumeTime += 600L;
					}
				} else {
					scrollOffset += 2;
				}
			}
		}
		if (ChatMessage.getMode() == 1) {
			g.setColor(3355443);
			g.fillRect(0, messageTop, screenWidth, 2);
			// The width is split into five slots. Example: width 176 gives slot 34, so tab i is at
			// x = 1 + 34i and is 33 px wide.
			int slot = (screenWidth - 2) / 5;
			for (int i = 0; i < ChatMenu.tabNames.length; ++i) {
				int unread = ChatMessage.getUnread(i);
				if (unread > 0) {
					// The colour alternates with the parity of the unread value.
					g.setColor(ChatMessage.colors[i][unread & 1]);
					g.fillRect(1 + slot * i, messageTop, slot - 1, 2);
				}
			}
		}
	}

	private void handleActionKey() {
		// Key 10 is consumed before pendingAction is tested, and the method returns even when
		// leadsTeam is set. Role 1 sends byte 0 and role 0 sends byte 1; other roles send
		// nothing.
		if (inTeam && GameTask.stopped && consumeKey(10, true) && !player.pendingAction) {
			if (!leadsTeam) {
				if (commandRole == 1) {
					sendMessage((short) 44, new Object[] { new Integer(teamId), new Integer(0), new Byte((byte) 0) },
							false, false);
				} else if (commandRole == 0) {
					sendMessage((short) 44, new Object[] { new Integer(teamId), new Integer(0), new Byte((byte) 1) },
							false, false);
				}
			}
			return;
		}

		if (inTeam && !leadsTeam && commandRole != 0) {
			for (int i = 0; i < menuLabelsAlt.length; ++i) {
				if (consumeKey(11 + i, true)) {
					String cmd = menuLabelsAlt[i];
					// An empty hotkey string means unassigned, but the key is still consumed and
					// ends the handling.
					if (!cmd.equals("")) {
						GameTask.onHotkeyCommand(cmd);
					}
					return;
				}
			}
			if (consumeKey(9, true)) {
				// In this branch key 9 runs the same command as key 12.
				String cmd = menuLabelsAlt[1];
				if (!cmd.equals("")) {
					GameTask.onHotkeyCommand(cmd);
				}
				return;
			}
		} else {
			for (int i = 0; i < menuLabels.length; ++i) {
				if (consumeKey(11 + i, true)) {
					String cmd = menuLabels[i];
					if (!cmd.equals("")) {
						GameTask.onHotkeyCommand(cmd);
					}
					return;
				}
			}

			if (consumeKey(4, true)) {
				// The player's own actor is keyed by charId | 0x40000000 and is left out of the
				// quick menu.
				if (Actor.focusId > 0 && Actor.focusId != (player.charId | 0x40000000)) {
					Actor target = (Actor) entryMap.get(new Integer(Actor.focusId));
					Registry.putInt("qmTargetID", Actor.focusId);
					Registry.put("qmTargetName", target.name);
					Registry.putInt("qmTargetType", target.kind);
					AssetLoader.enqueue("ui_quickmenu", true);
					return;
				}
				if (currentSceneId != -1 && GameTask.retryState == null && getHitFlags(currentSceneId) == 3) {
					clearKeyBits();
					commandTargetId = currentSceneId;
					if (getEntry(commandTargetId).solid) {
						GameTask.beginPendingCommand(currentSceneId, (short) 23);
					}
				}
			}
			// player.handleInput runs only when key 9 was not consumed.
			if (consumeKey(9, true)) {
				GameTask.onHotkeyCommand(null);
			} else if (player != null) {
				player.handleInput();
			}
		}
	}

	public void leaveCommand() {
		// The second text is appended with no separator.
		String text = "Вы должны покинуть команду";
		if (leadsTeam) {
			text = text + "Ваша команда была распущена";
		} else {
			// Set only when the team was not dissolved. It blocks the key 10 action in
			// handleActionKey.
			player.pendingAction = true;
		}
		sendMessage((short) 44, new Object[] { new Integer(teamId), new Integer(0), new Byte((byte) 2) }, false,
				false);
		resetState();
		commandRole = 2;
		ScreenTask.showHint(text, (byte) 0);
	}

	public void paintScreen(Graphics g) {
		// The whole screen is cleared first, so any branch that returns early leaves a black
		// frame.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Any Throwable from drawing is swallowed, and the frame stays as far as it got.
		try {
			if (active && (scene == null || scene.dirty)) {
				if (player == null) {
					TextUtil.drawBox(
							g,
							-1,
							-1,
							(new String[] { "Подождите ..." }), null, null, 0);
					return;
				}
				paintWrapped(g);
				drawObjects(g);
				drawHud(g);
				// The minimap is hidden while a hint or dialog is up, or while scene has not
				// finished.
				if (!hintShown && currentBattleId < 0 && (scene == null || scene.finished)) {
					drawMinimap(g);
				}
				if (scene == null) {
					StringBuffer labelBuffer = new StringBuffer();
					labelBuffer.append(mapName);
					labelBuffer.append("(");
					labelBuffer.append(toTileX(player.worldX));
					labelBuffer.append(" , ");
					labelBuffer.append(toTileY(player.worldY));
					labelBuffer.append(")");
					String label = labelBuffer.toString();
					int[] colorSet = ChatMessage.colors[8];
					int pad = 6;
					int w = GameTask.smallFont.stringWidth(label) + pad;
					int y = coordLabelTop;
					GameTask.fillRowImage(g, (0xB0 << 24) | colorSet[1], 0, y, w, GameTask.lineStep);
					g.setColor(colorSet[0]);
					g.drawRect(0, y, w, GameTask.lineStep);
					g.drawString(label, pad >> 1, y + (GameTask.lineStep - GameTask.fontHeight) / 2 + 2, 20);
				}
			}
			if (scene != null) {
				if (alert != null && alert.mode == 18 && scene.mode != 18) {
				}
				scene.render(g);
				// Returning here skips the team list and the message queue while scene is
				// shown.
				return;
			} else {
				if (inTeam && currentBattleId < 0) {
					int w = GameTask.cjkCharWidth * 4 + 10;
					int h = GameTask.fontHeight + 10;
					int x = screenWidth - w;
					int y = messageTop - h;
					int rowY = 40;
					for (int i = 0; i < teamMembers.size(); ++i) {
						Actor member = (Actor) teamMembers.elementAt(i);
						// The player's own entry is not listed.
						if (member.typeCode != player.charId) {
							int color;
							switch (member.spare) {
							case 1:
								if (member.following) {
									color = 39423;
								} else {
									color = 47872;
								}
								break;
							case 2:
								color = 16729156;
								break;
							default:
								if (member.following) {
									color = 39423;
								} else {
									color = 47872;
								}
								break;
							}
							drawText(g, member.name, 4, rowY, 20, color);
							rowY += GameTask.lineStep;
						}
					}

					if (!leadsTeam) {
						if (commandRole == 1) {
							GameTask.drawLabel(g, x, y, w, h,
									"Действовать самостоятельно");
						} else if (commandRole == 0) {
							GameTask.drawLabel(g, x, y, w, h,
									"Следуй за лидером");
						}
					}
				}

				if (currentBattleId < 0) {
					ScreenTask.paintQueue(g);
				}
			}
		} catch (Throwable th) {
		}
	}
	public void drawHud(Graphics g) {
		if (scene != null) {
			return;
		}
		// The top stat panel is drawn only while player.worldY is below a third of the screen
		// height. It is also skipped on 128 px wide screens.
		if (player.worldY > screenHeight / 3) {
			int y = 0;
			if (screenWidth != 128) {
				TextUtil.drawStatBars(g, uiSprite.getFrameWidth(0), y + 2, 51, 5,
						player.getStat(Combatant.CUR_HP), player.getStat(Combatant.MAX_HP), colorsA);
				TextUtil.drawStatBars(g, uiSprite.getFrameWidth(0), y + 9, 51, 5,
						player.getStat(Combatant.CUR_MP), player.getStat(Combatant.MAX_MP), colorsB);

				uiSprite.draw(g, player.gender == 1 ? 76 : 75, 4, y, 20);
				uiSprite.draw(g, 0, 0, y, 20);
				uiSprite.draw(g, 74, 0, y + 20, 20);
				uiSprite.draw(g, 77, uiSprite.getFrameWidth(74), y + 19, 20);
				uiSprite.draw(g, 1, uiSprite.getFrameWidth(0) + 53, y, 20);
				// The level text starts 3 px left of x 16 per digit. Example: level 25 gives x 10.
				GameTask.drawText(String.valueOf(player.baseLevel), g,
						16 - String.valueOf(player.baseLevel).length() * 3, y + 24, 1,
						20);
				g.setColor(16770164);
				g.fillRect(uiSprite.getFrameWidth(0), y, 52, 2);
				g.fillRect(uiSprite.getFrameWidth(0), y + 7, 52, 2);
				g.fillRect(uiSprite.getFrameWidth(0), y + 14, 52, 2);
				g.drawLine(uiSprite.getFrameWidth(0) + 52, y, uiSprite.getFrameWidth(0) + 52, y + 15);
				g.setColor(10112019);
				g.drawLine(uiSprite.getFrameWidth(0), y + 16, uiSprite.getFrameWidth(0) + 52, y + 16);
				g.setColor(0);
				g.drawLine(uiSprite.getFrameWidth(0), y + 17, uiSprite.getFrameWidth(0) + 52, y + 17);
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
						g.drawString(text, uiSprite.getFrameWidth(0) + 1, y + 19, 20);
						g.setColor(16777215);
						g.drawString(text, uiSprite.getFrameWidth(0), y + 18, 20);
					}
				}
			}
		}

		// Always drawn, inside the 3 px that computeLayout keeps when scene is null.
		GameTask.drawProgressBar(g, 0, screenHeight - 3, screenWidth, 10,
				player.agility, player.strength, 4);
	}

	public static boolean paused = false;
	public static int blockingRequest = -1;
	public static boolean soundEnabled = true;
	public static boolean hasPointer = false;
	public static int duelId;
	public static boolean deadCardsReady = false;
	public static int dirtyCount = 0;
	public static Vector eventLog = new Vector();
	public static boolean friendNotices = false;
	public static boolean mapLoaded = false;
	public static PipImage loadingBar;
	public static Image logoImage;
	public static Vector chatQueue = new Vector();
	public static boolean chatPending = false;
	public static int currentBuildingId;
	public static Vector currentPath;
	public static int pathTargetX = -1;
	public static int pathTargetY = -1;
	public static int pendingMapId = -1;
	public static int dialogChoice = -1;
	public static int dialogCursor = -1;
	public static int gatherResourceId;
	public static boolean gatherNeedsGame = false;
	public static boolean gatherConfirmed = false;
	public static boolean questListOpen = false;
	public static int selectedQuestId = -1;
	public static int gameMode = 0;
	public static boolean gameModeReady = false;
	public static boolean groupReady = false;
	public static Object currentDialog;
	public static Object pendingDialog;
	public static Object pendingSelection;
	public static int nameMode = 0;
	public static boolean showCursor = false;
	public static boolean textFlag = false;
	public static int protocolVersion;
	public static byte[] keyCodes = new byte[8];
	public static byte[] keyAliases = new byte[8];
	public static int turnCounter;
	public static boolean allowTeamInvite = true;
	public static boolean allowWorldReply = true;
	public static Vector dropIds = new Vector();
	public static boolean dirtyFlag = false;
	public static Vector effectQueue = new Vector();
	public static boolean redrawRequested = false;
	public static int pageBase = 0;
	public static GameTask nextScreen;
	public static Vector eventList = new Vector();
	public static PipImage[] pipImages;
	public static PipImage badgeSprite;

	public static boolean testFlag(int id, boolean value) {
		return questState.checkFlag(id, value);
	}

	/**
	 * Builtins 12307, 12308 and 12315 hand these to scripts; no Java code fills them.
	 */
	public static Object mapData;
	public static Object mapTiles;
	public static String uiState;

	/**
	 * Builtin 12319: the quest list for scripts is rebuilt from the current tasks.
	 */
	public static void openMenu() {
		Object[] menu = new Object[tasks.size()];
		tasks.copyInto(menu);
		GameTask.questMenu = menu;
	}

	public static boolean isOnline() {
		return GameTask.connection != null;
	}

	public static void invalidate() {
		instance.repaint();
	}

	// Called from paint (the loading screen, whose bar grows a pixel a paint): it asks for the next
	// paint; waiting for it there (serviceRepaints) stopped the emulator's display for good.
	public static void flushDraw() {
		instance.repaint();
	}

	public static void acceptInvitation() {
		leadsTeam = false;
	}

	public static int questSlot(short id) {
		for (int i = 0; i < activeTasks.size(); ++i) {
			if (((PendingItem) activeTasks.elementAt(i)).key == id) {
				return i;
			}
		}
		return -1;
	}

	public static void resetChatState() {
		previousTask = null;
	}
}
