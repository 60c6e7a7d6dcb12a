package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Game extends FullCanvas implements Runnable{
	public static Game instance;
	public static Display display;
	public static GameTask deviceInfo;
	public static  boolean lastTick = false;
	private static  boolean initialized;
	public static  long elapsedTime = 0;

	public static  Avatar player;
	private static  short mapWidth;
	private static  short mapHeight;
	public static  short tileWidth;
	public static  short tileHeight;

	public static  short noneId = -1;
	public static  short currentChapter = -1;
	public static  byte facingDir = -1;
	public static  byte lastDirection= -1;
	public static  byte lastAction = -1;

	public static Actor[] dialogs = null;
	public static  boolean chatSubmitPending = false;
	public static  String chatText = null;
	public static PipImage[] animations = null;

	private static boolean needsRedraw = true;
	public static  Image backgroundImage;

	private static int mapLayer;
	public static int chatSelection;
	public boolean canvasActive;
	public static int activeDialog = -1;
	public static int keyRepeat2 = 0;

	public static boolean debugMode = false;

	public static boolean connectionOpen = false;

	public static byte rankIndex;
	public static short energy = 0;
	public static byte ammoCount = 0;
	public static byte coinCount = 0;
	public static short hpPoints = 0;
	public static boolean ready;
	public static int currentTurn = 0;
	public static String[] itemNames2;
	public static short[] cellData;
	public static int frameCount;

	public GameTask openScreen(int targetIndex) {
		collectGarbage();
		collectGarbage();
		try {
			loadMap(15);
			backgroundImage = null;
			connectionOpen = true;
		} catch (Exception e) {
			connectionOpen = false;
		}

		collectGarbage();

		player.initState((byte) 2);
		player.setScreenSlot((byte) 1);
		rankIndex = 1;
		coinCount = 0;
		energy =0;
		ammoCount = 0;
		activeDialog = targetIndex;
		debugMode = false;
		hpPoints = 1;

		ready = true;
		// currentTurn starts equal to hpPoints, so it is 1 here.
		currentTurn = hpPoints;

		// drop a pending type-12 task at the head of the queue
		if (ScreenTask.queue.size() > 0) {
			final ScreenTask st = (ScreenTask) ScreenTask.queue.elementAt(0);
			if (st.getType() == 12)
				ScreenTask.removeTask(st);
		}

		if (dialogs != null) {
			for (int i = 0; i < dialogs.length; i++) {

				dialogs[i].update(elapsedTime, this);
			}
		}

		final GameTask gt = new GameTask((byte) 18, null);
		gt.getExtraState().targetIndex = targetIndex;
		return gt;
	}


	public void readChatForm() {
		if (!chatSubmitPending)
			return;

		final Displayable cur = display.getCurrent();
		if (cur instanceof Form) {
			final Form form = (Form) cur;
			if (GameTask.chatTitle != null && (GameTask.chatTitle.equals("Инициирована чат")
					|| GameTask.chatTitle.equals("Ответ в приват"))) {
				// The form must hold a TextField at index 0 and a ChoiceGroup at index 1.
				final String rtext = ((TextField) form.get(0)).getString().trim();
				final int rchoice = ((ChoiceGroup) form.get(1)).getSelectedIndex();
				chatText = rtext;
				chatSelection = rchoice;
			}
		}
		// The flag is cleared even when the form does not match, so each submit is read at most
		// once.
		chatSubmitPending = false;

	}

	public void leaveGame() {
		// The scene is read before setScene(null) clears it, so its extra state can still be
		// checked.
		final GameTask frameScene = activeScene();

		activeDialog = -1;

		backgroundImage = null;

		// The map is reloaded only if openScreen's load succeeded. A failed reload is ignored, and
		// the flag is cleared either way.
		if (connectionOpen) {
			try {

				// With noneId at -1 this is -1 & 15 = 15, the same map openScreen loads.
				loadMap(noneId & 15);
			} catch (IOException e) {
			}
		}

		connectionOpen= false;
		Globals.pauseFlag = false;
		if (frameScene != null && frameScene.getExtraState() != null) {
			frameScene.getExtraState();
			if (Globals.needsResync) {
				player.needsSync = true;
			}
		}

		Game.cellData = null;
		Game.itemNames2 = null;
		Game.keyRepeat2 = 0;
		if (player != null)
			player.restartAnim();
		clearDefaultScene();
		setScene((GameTask) null);
		Globals.currentScreen = null;
		loadCommonResources();
	}

	public void hideNotify() {
	}

	public void showNotify() {
		// While a dialog is open, only the first queued type-14 task is removed.
		if (activeDialog > -1) {
			for (int i = 0; i < ScreenTask.queue.size(); ++i) {
				final ScreenTask st = (ScreenTask) ScreenTask.queue.elementAt(i);
				if (st.getType() == 14) {
					ScreenTask.removeTask(st);
					break;
				}
			}
		}
	}

	public static void sendLocationOrder() {
		if (player == null || noneId<=0) {
			return;
		}

		final String defaultMsg = "Место рассчитано, пожалуйста ......";

		if (player.getTileX() > mapWidth || player.getTileY() > mapHeight || player.posX2 < 0
				|| player.posY2 < 0) {
			// The status code packs chapter and facing into one short, and & binds tighter than |.
			// For example, chapter 3 and facing 2 give 3 << 4 | 2 = 50. Only the low 4 bits of
			// facingDir are kept.
			ScreenTask.showStatus(4000, (short) (currentChapter << 4 | facingDir & 15), lastDirection,
					lastAction, defaultMsg);
			return;
		}

		if (!isFreeSpot(player.posX2, player.posY2)) {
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
						// Only cells at least radius tiles away on both axes are tried, up to 4
						// tiles out. After the labelled break, freeX and freeY hold the hit cell;
						// they are read only when found is true.
						if (Math.abs(freeX - tileX) >= radius && Math.abs(freeY - tileY) >= radius
								&& isFreeSpot(freeX * tileWidth, freeY * tileHeight)) {
							found = true;
							break search;
						}
					}
				}
			}
			if (found) {
				ScreenTask.showStatus(4000, noneId, freeX, freeY, defaultMsg);
				return;
			}
			ScreenTask.showStatus(4000, (short) (currentChapter << 4 | facingDir & 15), lastDirection,
					lastAction, defaultMsg);
		} else {
			if (player.path != null) {
				ScreenTask.showStatus(4000, noneId, player.getTileX(), player.getTileY(), defaultMsg);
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
			case 1: {
				dx = 0;
				dy = -5;
				break;
			}
			case 2: {
				dx = -5;
				dy = 0;
				break;
			}
			case 5: {
				dx = 5;
				dy = 0;
				break;
			}
			case 6: {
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
}
