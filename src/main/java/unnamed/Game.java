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

public class Game extends FullCanvas implements Runnable {
	public static long lastTickTime = 0L;
	public long tickTime;
	public static boolean running = false;
	public static int frameCounter = 0;
	public static Game game;
	public static Display display;
	public static GameTask task;
	public static GameTask previousTask;
	public static GameTask nextTask = null;
	public static boolean taskSwitching = false;
	private static boolean initialized;
	public static long connectTime;
	private static short pingCount;
	public static long lastPingTime;
	public static DataSet dataSet;
	public static Hashtable resourceCache = new Hashtable<>();
	public static Hero player;
	public static int selectedIndex = -1;
	public static int selectedId = -1;
	public static String inputText = "";
	public static boolean inputActive = false;
	private static byte inputMode;
	private static short cursorX;
	private static short cursorY;
	public static short viewX;
	public static short viewY;
	public static short viewOffsetX;
	public static short viewOffsetY;
	public static short width;
	public static short height;
	public static short mapWidth;
	public static short mapHeight;
	public static Hashtable imageCache = new Hashtable<>();
	public static Vector messages = new Vector<>();
	public static int messageIndex = -1;
	public static boolean messageShown = false;
	public static Vector chatLines = new Vector<>();
	public static Vector privateLines = new Vector<>();
	public static int chatScroll;
	public static boolean chatOpen;
	public static boolean chatDirty;
	public static boolean showChat = true;
	public static boolean fullRedraw = false;
	public static Graphics graphics;
	public static boolean repaintPending = false;
	public static long creationTime = System.currentTimeMillis();
	public static Vector resourceNames = new Vector<>();
	public static Vector resourceSizes = new Vector<>();
	public static Vector resourceCounts = new Vector<>();
	public static Vector resourceFlags = new Vector<>();
	public static boolean keysLocked;
	private static byte[][] recordCache;
	private static byte[][] recordBuffers;
	public static boolean setting1Enabled = false;
	public static boolean setting2Enabled = false;
	public static boolean setting2EnabledB = false;
	public static boolean setting2EnabledC = false;
	public static short setting4Value = 0;
	public static short setting5Value = 0;
	public static byte settingsVersion = 0;
	public static short[] settings = new short[20];
	public static int settingsLength = 20;
	public static byte[] options = new byte[10];
	public static int optionsLength = 10;
	public static byte settingLevel = 1;
	public static byte settingStep = 20;
	private static int tileWidth = 32;
	private static int tileHeight = 32;
	private static int[] textColors = {0, 16777215};
	private static int foregroundColor = 16777215;
	private static int shadeColor = -1610612736;
	private static int backgroundColor = 0;
	private static int margin = 4;
	private static int scrollOffset = 0;
	private static short[][] tileLayers;
	private static int tileColumns;
	private static int tileRows;
	private static int tileCount;
	private static int animationPeriod = 1000;
	private static int animationStart;
	private static int animationFrame;
	private static byte[] tileFlags;
	public static short mapId = -1;
	public static String mapName = "";
	public static short previousMapId = -1;
	private static byte pendingMapType = -1;
	public static byte mapType = -1;
	public static byte mapWeather = -1;
	public static byte mapMusic = -1;
	private static byte loadStage = 0;
	private static int loadProgress;
	private static short[][] npcPositions = null;
	private static Actor[] npcActors = null;
	public static Actor[] visibleActors = null;
	public static Hashtable npcTable = new Hashtable<>();
	private static Hashtable itemTable = new Hashtable<>();
	private static short[][] exitPositions = null;
	private static String[] exitNames = null;
	public static int targetId = -1;
	public static int targetIndex = -1;
	public static boolean targetLocked = false;
	private static int blinkCounter = 0;
	public static boolean menuOpen = false;
	public static boolean submenuOpen = false;
	public static String statusText = null;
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
	public static int[][] menuLayout = null;
	public static String[] menuItems = null;
	public static SpriteData[] menuIcons = null;
	private static short[] skillIds = null;
	private static short[] skillLevels = null;
	private static int skillIndex = 0;
	private static byte[] keyMap = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
	private static int[] experienceTable = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
			1035711, 2330349};
	public static boolean showNames = true;
	private static boolean showHud = true;
	public static Image mapBuffer;
	private static Graphics mapGraphics;
	private static int bufferX;
	private static int bufferY;
	private static int bufferWidth;
	private static int bufferHeight;
	private static int bufferTileX;
	private static int bufferTileY;
	private static int bufferColumns;
	private static int bufferRows;
	private static int scrollX;
	private static int scrollY;
	private static Hashtable spriteCache = new Hashtable<>();
	private static Hashtable effectCache = new Hashtable<>();
	private static Hashtable soundCache = new Hashtable<>();
	private static Effect[] effects = null;
	public static Image shadowImage = null;
	public static SpriteData[] bodySprites = new SpriteData[6];
	public static SpriteData cursorSprite;
	public static SpriteData[] heroSprites = new SpriteData[2];
	public static SpriteData[] preloadedSprites = new SpriteData[2];
	public static boolean usePreloadedSprites = true;
	public static Effect selectEffect;
	public static SpriteData arrowSprite;
	public static SpriteData markerSprite;
	public static Image markerImage;
	public static SpriteData flagSprite;
	public static Effect lightEffect;
	public static Effect[] hitEffects = new Effect[2];
	public static Effect levelUpEffect;
	public static Effect healEffect;
	public static SpriteData iconSprite;
	public static Image iconImage;
	public static Image[] buttonImages = new Image[2];
	public static int[] buttonWidths = new int[2];
	public static SpriteData timerSprite;
	public static Effect castEffect;
	public static Hashtable actors = new Hashtable<>();
	public static Vector actorList = new Vector<>();
	public static Hashtable actorNames = new Hashtable<>();
	public static Hashtable actorTitles = new Hashtable<>();
	public static boolean actorsChanged = false;
	public static Effect dieEffect = null;
	public static SpriteData shadowSprite;
	public static Effect spawnEffect = null;
	public static Image[] faceImages = null;
	public static byte[] buffTypes = new byte[3];
	public static short[] buffValues = new short[3];
	public static long[] buffStartTimes = new long[3];
	public static long[] buffDurations = new long[3];
	public static byte[] chatChannelTypes = {1, 1, 1, 2, 2, 2, 2, 2};
	public static byte[] chatChannelColors = {3, 7, 8, 5, 15, 13, 4, 9};
	public static boolean[] chatChannelEnabled = {true, true, true, true, true, true, false, true};
	public static Vector friendList = new Vector<>();
	public static Vector blockList = new Vector<>();
	public static String[] playerNames = null;
	public static int[] playerIds = null;
	public static boolean listLoaded = false;
	public static int listIndex;
	public static Vector recentChats = new Vector<>(5);
	public static final String[] chatFilterLabels = {"\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
			"\u041e\u0431\u044b\u0447\u043d\u044b\u0435",
			"\u041e\u0447\u0435\u0440\u0435\u0434\u043d\u043e\u0441\u0442\u044c"};
	public static int menuWidth;
	public static long lastSendTime;
	public static long lastReceiveTime;
	public static boolean waitingReply = false;
	public static boolean canSend = true;
	public static RandomGen random = new RandomGen(System.currentTimeMillis());
	public static boolean autoMove = false;
	public static boolean playerLeadsTeam = false;
	public static byte teamMode = 2;
	public static int teamLeaderId = -1;
	public static int teamInviteId = -1;
	public static Vector teamMembers = new Vector<>();
	public static UiPanel teamPanel;
	public static int teamCount = 0;
	public static boolean gameReady = false;
	public static int pendingCommand = -999;
	public long lastKeyTime = 0L;
	public static int keyRepeat = 0;
	public boolean keyHeld = false;
	public static byte lastKey = -1;
	private static long lastRepaint;
	public long pressTime;
	public boolean pointerDown;
	public int pointerX;
	public int pointerY;
	public int pointerStartX;
	public int pointerStartY;
	public int dragX;
	public int dragY;
	public static short questCount = 0;
	public static byte[][] panelMetrics = {{12, 3, 16, 2}, {12, 3, 16, 2}, {12, 3, 16, 2}, {12, 3, 16, 2}, {12, 3, 16, 2}};
	public static final int[] titleColors = {11075840, 15335430, 16741303, 16724055, 11075840, 3214857};
	public static final int[] titleShadeColors = {19690, 35583, 4182527, 3973375, 19690, 3214857};
	public static String serverName;
	public static long serverTime;
	public int repaintCount = 0;
	public static byte dialogType = -1;
	private static int dialogX;
	private static int dialogY;
	private static short[] dialogOptions;
	private static Actor placeholderActor = new Actor((byte) 1);
	public static short layoutMode = -1;
	public static short barHeight = 26;
	public static short headerHeight = 36;
	public static short lineSpacing = 8;
	public static short iconSize = 12;
	public static short lineHeight;
	public static short footerHeight = 28;
	public static final byte[] leftSoftKeys = {5, 6};
	public static final byte[] rightSoftKeys = {8, 9};
	public static int touchedItem = -1;
	public static int touchCount = 0;
	public static int[] touchX;
	public static int[] touchY;
	public static int[] touchWidth;
	public static int[] touchHeight;
	public static int[] touchKey;
	public static boolean[] touchEnabled;
	public static int[] hotspotX;
	public static int[] hotspotY;
	public static int[] hotspotSize;
	public static byte[] hotspotKeys;
	public static boolean touchMode = false;
	public static boolean touchHandled = false;
	public static boolean touchPending = false;
	public static byte battleState;
	public static short battleTurn = 0;
	public static byte battleAction = 0;
	public static byte battleTarget = 0;
	public static byte battleSkill = 0;
	public static byte battleItem = 0;
	public static byte battleResult = 0;
	public static byte battleRound = 0;
	public static short battleTimer = 0;
	public static UiPanel battlePanel;
	public static boolean inBattle;
	public static int battleSelection = 0;
	public static int battleColumns = 4;
	public static byte battlePage = 0;
	public static boolean battleAuto = false;
	public static byte rewardType = 0;
	public static byte rewardCount = 0;
	public static int rewardValue = 0;
	public static int rewardX;
	public static int rewardY;
	public static String[] rewardNames;
	public static short[] rewardIds;
	public static int effectTimer = 0;
	public static int effectFrame = 0;
	public static int effectDuration = 30;
	public static int effectType;
	public static int effectIndex = 0;
	public static boolean effectActive;
	public static int effectColor;
	public Vector pendingEvents = new Vector<>();

	// 从设置数组读取各项选项
	public static void applySettings() {
		setting1Enabled = settings[1] == 1;
		setting2Enabled = settings[2] == 1;
		setting2EnabledB = settings[2] == 1;
		setting2EnabledC = settings[2] == 1;
		setting4Value = settings[4];
		setting5Value = settings[5];
		if (settings[6] == 0) {
			settingLevel = 1;
		} else {
			settingLevel = (byte) settings[6];
		}
		if (settings[7] == 0) {
			settingStep = 20;
		} else {
			// Codes 1 to 4 give a step of 5 times the code. Any other nonzero code leaves
			// settingStep at its previous value.
			switch (settings[7]) {
				case 1:
					settingStep = 5;
					break;
				case 2:
					settingStep = 10;
					break;
				case 3:
					settingStep = 15;
					break;
				case 4:
					settingStep = 20;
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
			if (member.id == id) {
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
		Actor existing = findTeamMember(member.id);
		if (existing != null) {
			existing.teamState = member.teamState;
			existing.following = member.following;
			existing.teamData = member.teamData;
			existing.teamInfo = member.teamInfo;
			existing.teamStatus = member.teamStatus;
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
			Actor actor = findActor(member.id);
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
		if (member.mapId != mapId) {
			leaveTeam(member.id);
		} else {
			actor.teamState = 0;
			actor.following = false;
			actor.x = member.x;
			actor.y = member.y;
			actor.targetX = member.targetX;
			actor.targetY = member.targetY;
			actor.mapId = member.mapId;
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
		actor.mapId = targetMapId;
		actor.x = x;
		actor.y = y;
		actor.targetX = -1;
		actor.targetY = -1;
		actor.path = null;
		actor.moveState = state;
	}

	public static void rebuildActors() {
		// The actors are collected before the tables are cleared, because findActor reads the same
		// table. The player is left out. A member with no loaded actor is added as its team copy.
		Vector vector = new Vector<>();
		for (int i = 0; i < teamMembers.size(); i++) {
			Actor member = (Actor) teamMembers.elementAt(i);
			Actor actor = findActor(member.id);
			if (member.id != player.id) {
				if (actor != null) {
					vector.addElement(actor);
				} else {
					vector.addElement(member);
				}
			}
		}
		actors.clear();
		actorList.removeAllElements();
		for (int i = 0; i < vector.size(); i++) {
			addActor((Actor) vector.elementAt(i), true);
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
		if (playerLeadsTeam) {
			leader.x = player.x;
			leader.y = player.y;
		} else if (leader.mapId != mapId) {
			return;
		}
		for (int i = 1; i < teamMembers.size(); i++) {
			Actor member = (Actor) teamMembers.elementAt(i);
			if (member.following) {
				member.path = null;
				if (member.mapId == leader.mapId && leader.mapId != -1) {
					Object found = null;
					int foundIndex = -1;
					int[] point;
					byte direction;
					// When the leader is the player, the follow point and facing come from the
					// live Hero rather than from the team copy.
					if (leader.id == player.id) {
						point = player.followPoint();
						direction = player.direction;
					} else {
						point = leader.followPoint();
						direction = leader.direction;
					}
					if (point != null) {
						if (member.id == player.id) {
							int stepX = 0;
							int stepY = 0;
							int dx = player.x - point[0];
							int dxSquared = dx * dx;
							int dy = player.y - point[1];
							// 距离超过半屏宽时直接移到跟随点
							if (dxSquared + dy * dy > width / 2 * (width / 2)) {
								player.x = (short) point[0];
								player.y = (short) point[1];
								player.direction = direction;
								if (player.animation != Hero.walkAnimations[direction]) {
									player.animation = Hero.walkAnimations[direction];
								}
								player.path = null;
								// The view jumps rather than scrolls, so the old map buffer is
								// dropped before it is rebuilt.
								mapBuffer = null;
								rebuildMapBuffer();
							} else if (player.moveToward(point[0], point[1])) {
								if (player.animation != Hero.walkAnimations[player.direction]) {
									player.animation = Hero.walkAnimations[player.direction];
								}
							} else if (player.animation != Hero.standAnimations[player.direction]) {
								player.animation = Hero.standAnimations[player.direction];
							}
						} else if (member.moveToward(point[0], point[1])) {
							if (member.animation != Hero.walkAnimations) {
								member.setAnimation(Hero.walkAnimations);
							}
						} else if (member.animation != Hero.standAnimations) {
							member.setAnimation(Hero.standAnimations);
						}
					}
					// The chain only moves on through members on the leader's map. A member on
					// another map is placed at the leader's position and does not become the next
					// leader.
					leader = member;
				} else if (leader.mapId != -1) {
					// Placing a member is skipped while the leader's map is unknown (-1).
					placeActor(member, leader.mapId, leader.x, leader.y, leader.moveState);
				}
			}
		}
	}

	public static Actor findActor(int id) {
		// The table is keyed by boxed Integer ids.
		return (Actor) actors.get(new Integer(id));
	}

	/**
	 * Returns -1 when the id is not visible. visibleActors must be non-null.
	 */
	public static int indexOfVisibleActor(int id) {
		for (int i = 0; i < visibleActors.length; i++) {
			if (visibleActors[i].id == id) {
				return i;
			}
		}
		return -1;
	}

	public Game() {
		Game.game = this;
		width = (short) getWidth();
		height = (short) getHeight();

		// 屏幕高度适配
		if (width == 320) {  // 大屏幕
			if (height < 220) height = 240;
		} else if (width == 240) {  // 中屏幕
			if (height < 300) height = 320;
		} else if (width == 176) {  // 小屏幕
			if (height < 200) height = 208;
		}

		// The menu takes 90% of the width, for example 240 -> 216 and 176 -> 158.
		int mw = width * 9 / 10;
		Game.menuWidth = mw;
		mapWidth = mapHeight = -1;

		// 加载资源列表（taskversion）
		byte[] taskVersion = readRecord("taskversion", (byte) 0);
		if (taskVersion != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(taskVersion);
			DataInputStream dis = new DataInputStream(bais);
			try {
				int count = dis.readByte();

				for (int i = 0; i < count; ++i) {
					String filename = dis.readUTF();
					Short filesize = new Short(dis.readShort());
					Short loadcount = new Short(dis.readShort());
					Byte recordId = new Byte(dis.readByte());

					// All four vectors are appended together for each entry, so they share
					// indexes. getResource depends on this. An IOException partway through leaves
					// only whole entries behind.
					resourceNames.addElement(filename);
					resourceSizes.addElement(filesize);
					resourceCounts.addElement(loadcount);
					resourceFlags.addElement(recordId);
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
	 * gameReady becomes true only if both steps finish without an exception. finishInit runs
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
		GameTask.finishInit();
	}

	public static void createPlayer(int x, int y) {
		// The coordinates are cast to short, so values outside -32768..32767 wrap.
		player = new Hero(heroSprites[0], (short) x, (short) y);
	}

	public static void loadDataSet(byte[] data) {
		dataSet = new DataSet();
		dataSet.load(data);
	}

	/**
	 * The preloaded gender sprites are used only when both are present. An exception in this block
	 * skips the light effect and the timer sprite, but finishLoading still runs.
	 */
	public static void loadEffects() {
		dieEffect = loadEffect("die", true);
		try {
			if (usePreloadedSprites && preloadedSprites[0] != null && preloadedSprites[1] != null) {
				Hero.genderSprites[0] = preloadedSprites[0];
				Hero.genderSprites[1] = preloadedSprites[1];
			} else {
				Hero.genderSprites[0] = new SpriteData("da_male");
				Hero.genderSprites[1] = new SpriteData("da_female");
			}
			lightEffect = loadEffect("light", true);
			timerSprite = new SpriteData("timer");
		} catch (Exception e) {
		}
		finishLoading();
	}

	// 读取资源：先查缓存，资源列表中的从记录读取，否则从 jar 读取
	public static byte[] getResource(String name, boolean remove) {
		int index = resourceNames.indexOf(name);
		if (index >= 0) {
			// A negative size marks a listed resource as unavailable. It returns null here, before
			// the use counter is bumped.
			if (((Short) resourceSizes.elementAt(index)).shortValue() < 0) {
				return null;
			}
			Short count = (Short) resourceCounts.elementAt(index);
			// The use counter is bumped on every lookup, including cache hits. The short cast
			// wraps it, so 32767 + 1 becomes -32768.
			resourceCounts.setElementAt(new Short((short) (count.shortValue() + 1)), index);
		}
		byte[] data = (byte[]) resourceCache.get(name);
		if (data != null) {
			// With remove set, a cached entry is handed out once and then dropped. The next call
			// has to read it again from storage.
			if (remove) {
				resourceCache.remove(name);
			}
			return data;
		}
		try {
			if (index >= 0) {
				data = readRecord("taskUI", ((Byte) resourceFlags.elementAt(index)).byteValue());
			} else {
				// Jar lookups use an absolute path, so "ui_gamemenu" is read as "/ui_gamemenu".
				InputStream in = game.getClass()
						.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
				if (in != null) {
					data = readStream(in);
					in.close();
				}
			}
		} catch (Exception e) {
		}
		return data;
	}
}
