/*
 * Runs a queue of modal screen tasks: speech, hints, choice dialogs, prompts, quest screens and
 * map moves. Only the head of the shared static queue is advanced by processQueue and drawn by
 * paintQueue. The show and schedule methods build a task, fill its params, texts and data slots
 * (whose meaning depends on the type) and pass it to enqueue, which orders tasks by a per-type
 * priority and drops lower ones. Each processQueue pass reads keys and elapsed time from Game,
 * updates the head task's counters and removes it through removeTask when it ends; removeTask also
 * clears the open-dialog mark left by entry dialogs. Several types hand off to another task or to
 * Game.sendMessage: a gather prompt queues a progress task, and a same-map move queues a short
 * countdown.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * One queued screen item; its type picks both the processQueue branch and the paint branch, and
 * its priority and flags come from TYPE_FLAGS at construction.
 */
public class ScreenTask {
	/**
	 * Indexes TYPE_FLAGS when below 1000; values of 1000 or more keep priority and flags at 0.
	 */
	private int type;
	/**
	 * Set in this class only on the gather progress task, to the value Game.sendMessage returned
	 * for its request.
	 */
	public int requestId;
	/**
	 * Per-type counters and arguments, e.g. remaining milliseconds for hints, page start for
	 * dialogs, the cursor for the quest list.
	 */
	public int[] params;
	public String[] texts;
	/**
	 * Per-type payload: wrapped lines for hints and choice dialogs, portrait plus lines for
	 * speech, reward entries for type 4.
	 */
	public Object[] data;
	/**
	 * Higher values evict queued tasks of lower priority in enqueue.
	 */
	private byte priority = 0;
	/**
	 * Returned from processQueue; 0 turns on the area check that drops a task once the player
	 * leaves its bounds, and 3 makes paint show only a waiting box.
	 */
	private byte flags = 0;
	/**
	 * x, y, width, height of the area tied to the task, or null for no area check.
	 */
	private int[] bounds = null;
	// per task type: priority in the high byte, flags in the low nibble
	private static final int[] TYPE_FLAGS = {2561, 2, 2, 258, 0, 1537, 512, 512, 2561, 1281, 1281, 1281, 1281, 513, 1793, 1793, 2, 2};
	/**
	 * Shared by all tasks; element 0 is the only one processed and painted.
	 */
	public static Vector queue = new Vector();
	/**
	 * Set when a quest is taken from an offer (from Game.questSlot and the quest's actorId) or a
	 * completed quest is picked from a list; while they match a listed actor, that actor's list
	 * shows only a waiting box.
	 */
	public static int selectedId = -1;
	public static int selectedSlot = -1;
	/**
	 * Indexed by a gather prompt's params[3], which showGatherPrompt keeps within 0 to 4.
	 */
	private static int[] LEVEL_COLORS = {16711680, 16740864, 16776960, 65280, 8421504};

	/**
	 * Arrays are created only for positive counts, so params or texts stay null when 0 is passed;
	 * callers such as showEntryDialog assign texts or data themselves.
	 */
	public ScreenTask(int type, int paramCount, int textCount) {
		this.type = type;
		this.initFromType();
		if(paramCount > 0) {
			this.params = new int[paramCount];
		}

		if(textCount > 0) {
			this.texts = new String[textCount];
		}

	}

	public int getType() {
		return this.type;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	/**
	 * Worked example: 2561 gives 2561 >> 8 = 10 as priority and 2561 & 15 = 1 as flags; 1281 gives
	 * priority 5, flags 1; 2 gives priority 0, flags 2.
	 */
	private void initFromType() {
		if(this.type < 1000) {
			int typeFlags = TYPE_FLAGS[this.type];
			this.priority = (byte)(typeFlags >> 8);
			this.flags = (byte)(typeFlags & 15);
		}

	}

	/**
	 * Undoes the dialogOpen mark that showEntryDialog sets, using the typeCode stored in
	 * params[1]; no other type needs this cleanup.
	 */
	public static void resetPending(ScreenTask task) {
		if(6 == task.getType()) {
			Actor actor = Game.getEntry(task.params[1]);
			if(actor != null) {
				actor.dialogOpen = false;
			}
		}

	}

	public byte getPriority() {
		return this.priority;
	}

	public byte getFlags() {
		return this.flags;
	}

	public int[] getBounds() {
		return this.bounds;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.bounds = new int[]{x, y, width, height};
	}

	/**
	 * Called once per frame. Returns the head task's flags after its branch runs, even if it was
	 * removed; returns 0 when nothing ran, when the head was dropped for leaving its area, or
	 * while an unconfirmed gather waits.
	 */
	public static byte processQueue(boolean unused) {
		// Only the head task advances, and nothing advances while Game.blockingRequest is 0 or
		// more.
		if(queue.size() != 0 && Game.blockingRequest <= -1) {

			ScreenTask task = (ScreenTask)queue.elementAt(0);

			// A flags-0 task with an area is dropped as soon as the player's bounds stop
			// overlapping it, e.g. an entry or gather prompt after the player walks away.
			if(task.getFlags() == 0) {
				int[] taskRect = task.getBounds();
				if(taskRect != null) {
					int[] playerRect = Game.player.getBounds(0);
					if(!Game.rectsOverlap(taskRect[0], taskRect[1], taskRect[2], taskRect[3], playerRect[0], playerRect[1], playerRect[2], playerRect[3])) {
						removeTask(task);
						return 0;
					}
				}
			}

			switch(task.getType()) {
			// Map move from scheduleMove: params are map id, x, y and a flipped flag.
			case 0: {
				GameTask moveTask = new GameTask((byte)2, null);
				moveTask.sourceMapId = Game.mapId;
				moveTask.packedPosition = (short)task.params[0];
				// A move inside the current map does not reload the scene; it queues a type 8
				// countdown of 10 that relocates the player halfway through.
				if(moveTask.sourceMapId == moveTask.packedPosition) {
					ScreenTask stateTask = new ScreenTask(8, 3, 0);
					stateTask.params[0] = task.params[1];
					stateTask.params[1] = task.params[2];
					stateTask.params[2] = 10;
					enqueue(stateTask);
					Game.pendingMapId = -1;
				} else {
					// Both coordinates negative mean no target position, passed on as -1.
					if(task.params[1] < 0 && task.params[2] < 0) {
						moveTask.posX = -1;
						moveTask.posY = -1;
					} else {
						moveTask.posX = (short)task.params[1];
						moveTask.posY = (short)task.params[2];
						moveTask.flipped = task.params[3] == 1;
					}

					// The old position and quest snapshot are sent before the scene switches, and
					// the short sleep and garbage collection run before the new scene is set.
					byte[] mapData = Game.questState.snapshot();
					GameTask.loggingOut = false;
					Game.sendMessage((short)55, new Object[]{new Short(Game.mapId), new Short(Game.player.worldX), new Short(Game.player.worldY), mapData, new Boolean(false)}, false, false);

					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}

					Game.collectGarbage();
					GameTask.stopped = false;
					Game.setScene(moveTask);
					Game.display.setCurrent(Game.instance);
				}

				// Runs after both branches, so a player at 0 HP arrives with 1.
				if(Game.player.getStat(Combatant.CUR_HP) == 0) {
					Game.player.addHp(1);
				}

				removeTask(task);
				break;
			}
			// Speech pages hold three lines from params[0]; e.g. 7 lines give pages at 0, 3 and 6,
			// and the next press (9 >= 7) closes it.
			case 1:
				if(Game.checkKey(4, true) || Game.checkKey(9, true)) {
					int nextLine;
					if((nextLine = task.params[0] + 3) >= ((String[])task.data[1]).length) {
						removeTask(task);
						Game.clearKeyBits();
					} else {
						task.params[0] = nextLine;
					}
				}
				break;
			// Hint: params[0] counts down remaining milliseconds by at least 75 per frame; a
			// confirm key or an expired count advances params[1] by the page length in params[2].
			case 2:
				if(!Game.checkKey(9, true) && !Game.checkKey(4, true) && task.params[0] >= 0) {
					task.params[0] -= Game.elapsedTime > 75L ? Game.elapsedTime : 75L;
				} else {
					task.params[1] += task.params[2];

					// Once the new page start passes the last line the hint ends; otherwise the
					// page length is recomputed for the new start.
					if(task.params[1] >= task.data.length) {
						removeTask(task);
						Game.clearKeyBits();
					} else {
						task.params[2] = visibleLineCount(task);
					}
				}
				break;
			case 3: {
				int choice;
				if((choice = task.pollKeyChoice()) != -1) {
					// Stored 1-based; pollKeyChoice returns 0 for the first choice.
					Game.dialogChoice = choice + 1;
					Game.dialogCursor = -1;
					removeTask(task);
				}
				break;
			}
			case 4:
				// Pending chat entries are flushed first, then the reward box times out like a
				// hint.
				if(Game.chatQueue.size() > 0) {
					GameTask.addEntries(new Object[0]);
					Game.chatQueue.removeAllElements();
					Game.chatPending = false;
				}
				if(!Game.checkKey(4, true) && !Game.checkKey(9, true) && task.params[0] >= 0) {
					task.params[0] -= Game.elapsedTime > 75L ? Game.elapsedTime : 75L;
					break;
				} else {
					removeTask(task);
					Game.clearKeyBits();
					break;
				}
			case 5: {
				GameTask battleTask = new GameTask((byte)2, null);
				// A loaded monster, a team that the player leads (role not 0), or game mode 1 goes straight
				// to stage 52, unless the monster is not enterable, which drops the request.
				// Otherwise stage 50 runs first.
				if(Game.monsters[task.params[0]].invulnerable || Game.inTeam && Game.commandRole != 0 && Game.leadsTeam || Game.gameMode == 1) {
					if(!Game.monsters[task.params[0]].active) {
						removeTask(task);
						break;
					}

					battleTask.stage = 52;
				} else {
					battleTask.stage = 50;
					// Only the stage 50 path revives the player to 1 HP.
					if(Game.player.getStat(Combatant.CUR_HP) == 0) {
						Game.player.addHp(1);
					}
				}
				// The index is the slot startBattle checked for null when queuing.
				battleTask.monsterIndex = task.params[0];

				Game.setScene(battleTask);
				removeTask(task);
				break;
			}
			// Entry dialog from showEntryDialog: keys 4 or 9 answer 0, key 10 answers 1; any other
			// frame keeps waiting.
			case 6: {
				int answer = -1;
				if(Game.checkKey(4, true) || Game.checkKey(9, true)) {
					answer = 0;
				} else if(Game.checkKey(10, true)) {
					answer = 1;
				}

				// removeTask runs first and clears the actor's dialogOpen mark; only then are the
				// building id and the optional pending command 23 set.
				if(answer == 0) {
					removeTask(task);
					Game.clearKeyBits();
					Game.currentBuildingId = task.params[1];
					if(Game.getEntry(Game.currentBuildingId).solid) {
						GameTask.beginPendingCommand(task.params[1], (short)23);
					}
				} else if(answer == 1) {
					removeTask(task);
					Game.clearKeyBits();
				}
				break;
			}
			// Gather prompt from showGatherPrompt: params are resource id, needs-game flag,
			// template key and level.
			case 7:
				if(Game.checkKey(4, true) || Game.checkKey(9, true)) {
					removeTask(task);
					Game.clearKeyBits();
					// Level 0 closes the prompt without starting a gather.
					if(task.params[3] == 0) {
						break;
					}

					// The progress task copies the prompt's area and starts at 0 ms with params[1]
					// set to 0.
					ScreenTask waitTask = new ScreenTask(9, 2, 0);
					waitTask.params[0] = 0;
					waitTask.params[1] = 0;
					waitTask.texts = new String[]{"\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0441\u043e\u0431\u0440\u0430\u043d\u043e ......", ""};
					int[] rect = task.getBounds();
					waitTask.setBounds(rect[0], rect[1], rect[2], rect[3]);
					enqueue(waitTask);
					Game.gatherResourceId = task.params[0];
					Game.gatherNeedsGame = task.params[1] == 1;
					// Case 9 starts counting only after Game.gatherConfirmed turns true.
					waitTask.requestId = Game.sendMessage((short)95, new Object[]{new Integer(task.params[0])}, false, false);
					Game.gatherConfirmed = false;
				} else if(Game.checkKey(10, true)) {
					removeTask(task);
					Game.clearKeyBits();
				}
				break;
			// Countdown in params[2]: at 5 the path is cleared and the player placed at tile
			// params[0], params[1] scaled by tile size. Removal comes when it drops below 0, so a
			// count of 10 lasts 11 frames.
			case 8:
				if(task.params[2] == 5) {
					Game.pathTargetX = -1;
					Game.pathTargetY = -1;
					Game.currentPath = null;
					Game.player.worldX = (short)(task.params[0] * Game.tileWidth);
					Game.player.worldY = (short)(task.params[1] * Game.tileHeight);
					Game.updateCamera();
				}

				--task.params[2];
				if(task.params[2] < 0) {
					removeTask(task);
				}
				break;
			case 9:
				if(Game.gatherConfirmed) {
					task.params[0] += Game.elapsedTime > 75L ? Game.elapsedTime : 75L;
					// Progress is measured over 5000 ms: 2600 ms gives 2600 * 100 / 5000 = 52%,
					// and any overshoot is capped at 100.
					int percent = task.params[0] * 100 / 5000;
					if(percent > 100) {
						percent = 100;
					}

					task.texts[1] = (new StringBuffer()).append("").append(percent).append("%").toString();

					// On completion it reports the resource with 500, then zeroes column 6 of
					// every board row holding this resource id.
					if(task.params[0] > 5000) {
						Game.sendMessage((short)97, new Object[]{new Integer(Game.gatherResourceId), new Integer(500)}, false, false);

						for(int i = 0; i < Game.boardCoords.length; ++i) {
							if(Game.boardCoords[i][0] == Game.gatherResourceId) {
								Game.boardCoords[i][6] = 0;
							}
						}

						removeTask(task);
						Game.clearKeyBits();
					}
				} else {
					// While unconfirmed, a task whose params[1] is not 1 returns 0 instead of its
					// flags; with 1, any key abandons it.
					if(task.params[1] != 1) {
						return 0;
					}

					if(Game.hasKeyPressed()) {
						removeTask(task);
						Game.clearKeyBits();
					}
				}
				break;
			// params[4] is the other side's id and params[5] a timeout in milliseconds, cut by at
			// least 75 per frame.
			case 10: {
				if(Game.elapsedTime < 75L) {
					task.params[5] -= 75;
				} else {
					task.params[5] -= Game.elapsedTime;
				}

				int answer = -1;
				if(Game.checkKey(18, true)) {
					answer = 0;
				} else {
					// Key 20 and a timeout both decline, sending message 63 with params[4].
					if(Game.checkKey(20, true) || task.params[5] < 0) {
						answer = 1;
					}

				}

				if(answer == 0) {
					Game.sendMessage((short)64, new Object[]{new Integer(task.params[4]), new Short(Game.player.baseLevel)}, false, false);
					Game.duelId = task.params[4];
					removeTask(task);
					Game.clearKeyBits();
				} else if(answer == 1) {
					removeTask(task);
					Game.clearKeyBits();
					Game.sendMessage((short)63, new Object[]{new Byte((byte)0), "\u041e\u0442\u043a\u0430\u0437\u0430\u043b\u0441\u044f \u0434\u0443\u044d\u043b\u0438", new Integer(task.params[4])}, false, false);
				}
				break;
			}
			// Invitation with a timeout in params[0] and a cursor in params[1]; timing out sends
			// the refusal byte 1 with a text.
			case 11:
				if(Game.elapsedTime < 75L) {
					task.params[0] -= 75;
				} else {
					task.params[0] -= Game.elapsedTime;
				}

				if(task.params[0] < 0) {
					Game.sendMessage((short)41, new Object[]{new Integer(Game.teamId), new Byte((byte)1), "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f"}, false, false);
					removeTask(task);
					Game.clearKeyBits();
				} else {
					int answer = -1;
					if(Game.checkKey(12, true)) {
						answer = 0;
					} else if(Game.checkKey(13, true)) {
						answer = 1;
					} else if(!Game.checkKey(2, true) && !Game.checkKey(3, true)) {
						if(Game.checkKey(4, true)) {
							answer = task.params[1];
						}
					} else {
						task.params[1] = 1 - task.params[1];
					}

					if(answer == 0) {
						Game.sendMessage((short)41, new Object[]{new Integer(Game.teamId), new Byte((byte)0), ""}, false, false);
						Game.acceptInvitation();
						removeTask(task);
						Game.clearKeyBits();
					} else if(answer == 1) {
						Game.sendMessage((short)41, new Object[]{new Integer(Game.teamId), new Byte((byte)1), ""}, false, false);
						removeTask(task);
						Game.clearKeyBits();
					}
				}
				break;
			case 12:
				// The form is built only once. Later frames wait for Game.inputFinished.
				if(task.params[0] == 0) {
					task.params[0] = 1;
					// inputActive is cleared before the form is shown, so the task stays until
					// other code sets it true again.
					Game.inputActive = false;
					GameTask inputTask = new GameTask((byte)12, null);
					GameTask.chatTitle = task.texts[0];
					inputTask.chatForm = new Form(GameTask.chatTitle);
					inputTask.chatForm.append(new TextField("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0432\u0432\u0435\u0434\u0438\u0442\u0435:", null, 200, TextField.ANY));
					inputTask.chatForm.addCommand(new Command("\u0414\u043e\u0441\u0442\u0438\u0433\u0430\u0442\u044c", Command.ITEM, 0));
					inputTask.chatForm.addCommand(new Command("\u0427\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f", Command.BACK, 0));
					inputTask.chatForm.setCommandListener(inputTask);
					Game.inputText = "";
					Game.display.setCurrent(inputTask.chatForm);
				} else if(Game.inputActive) {
					removeTask(task);
				}
				break;
			case 13: {
				PendingItem quest;
				if((quest = Game.findTask((short)task.params[0], false)) == null) {
					removeTask(task);
				} else {
					// Descriptions load lazily; the literal string "null" counts as not loaded.
					if(quest.description == null || quest.description.equals("null")) {
						quest.load();
					}

					// params[1] is the creation time in seconds, so acceptance opens just over a
					// second later: created at 1000 s, it opens once the clock passes 1001000 ms.
					boolean canAccept = System.currentTimeMillis() > task.params[1] * 1000L + 1000L;
					String text = (new StringBuffer()).append("<cff0000>").append(quest.title).append("</c>\n").append(quest.description).toString();
					// Each page shows pageSize - 1 text lines. Example: screenHeight 180 and
					// lineStep 16 give 160 / 16 - 1 = 9, so 8 lines per page.
					int pageSize = (Game.screenHeight - 20) / GameTask.lineStep - 1;
					String[] lines = TextUtil.wrapText(text, Game.screenWidth - 8 - 10, GameTask.smallFont);
					int lineCount = lines.length;
					// Up moves back by pageSize and stops at 0. Down moves by pageSize - 1 only
					// while lines remain and clamps to lineCount - pageSize + 1. With 9 and 20
					// lines: 0, then 8, then 16 clamps to 12.
					if(Game.checkKey(0, true)) {
						if(task.params[2] > 0) {
							task.params[2] -= pageSize;
							if(task.params[2] < 0) {
								task.params[2] = 0;
							}
						}
					} else if(Game.checkKey(1, true) && task.params[2] + pageSize - 1 < lineCount) {
						task.params[2] += pageSize - 1;
						if(task.params[2] + pageSize - 1 > lineCount) {
							task.params[2] = lineCount - pageSize + 1;
						}
					}

					// Last scroll start; paint compares it with params[2] to decide on the down
					// arrow.
					task.params[3] = lineCount - pageSize + 1;
					// The visible text is rebuilt every frame from the scroll start, so paint only
					// wraps texts[0].
					task.texts[0] = "";

					for(int line = task.params[2]; line < task.params[2] + pageSize - 1 && line < lineCount; ++line) {
						if(task.texts[0].length() > 0) {
							task.texts[0] = (new StringBuffer()).append(task.texts[0]).append("\n").toString();
						}

						task.texts[0] = (new StringBuffer()).append(task.texts[0]).append(lines[line]).toString();
					}

					if(canAccept) {
						task.texts[0] = (new StringBuffer()).append(task.texts[0]).append("\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u043a\u0432\u0435\u0441\u0442?").toString();
					}

					if(System.currentTimeMillis() > task.params[1] * 1000L + 1000L && Game.checkKey(9, true)) {
						// A false result leaves the quest untaken and shows a five-second hint
						// instead.
						if(Game.addOption(task.params[0], null, true)) {
							Game.addOption(task.params[0], null, true);

							// These make the actor's quest list show a waiting box until they
							// change.
							selectedSlot = Game.questSlot((short)task.params[0]);
							selectedId = quest.actorId;
							Game.clearKeyBits();
							removeTask(task);
						} else {
							removeTask(task);
							showHint("\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0431\u043e\u043b\u0435\u0435 20 \u043c\u043e\u0436\u0435\u0442 \u0432\u0437\u044f\u0442\u044c \u043d\u0430 \u0441\u0435\u0431\u044f \u0437\u0430\u0434\u0430\u0447\u0443.", (byte)5);
						}
					}

					if(Game.checkKey(10, true)) {
						Game.clearKeyBits();
						removeTask(task);
					}
				}
				break;
			}
			case 14:
				if(Game.hasKeyPressed()) {
					removeTask(task);
				}
				break;
			// Delayed move from scheduleDelayedMove: params[0] is the delay in ms, params[1] to
			// params[3] map and position, params[4] a send count.
			case 15:
				task.params[0] -= Game.elapsedTime > 75L ? Game.elapsedTime : 75L;
				// An expired count moves on only if the player leads its group, the player is not in a
				// group, or the role is not 1. Until then the count keeps falling.
				if(task.params[0] < 0 && (Game.leadsTeam || !Game.inTeam || Game.commandRole != 1)) {
					removeTask(task);
					Game.clearKeyBits();
					Game.player.changeState((byte)0);
					scheduleMove((short)task.params[1], (short)task.params[2], (short)task.params[3], true);
				} else if(task.params[4] >= 2) {
					Game.instance.leaveCommand();
				} else {
					if(task.params[0] < -4000) {
						Game.sendMessage((short)44, new Object[]{new Integer(Game.teamId), new Integer(0), new Byte((byte)0)}, false, false);
						task.params[0] = -1;
						++task.params[4];
					}

				}
				break;
			// Quest list for the actor with id params[0]; params[1] is the cursor into
			// getSortedItems.
			case 16: {
				Actor actor = Game.findActor(task.params[0]);
				// While a quest just taken from this actor is pending, only key 10 closes the
				// list.
				if(selectedId == actor.typeCode && selectedSlot != -1) {
					if(Game.checkKey(10, true)) {
						removeTask(task);
						Game.questListOpen = false;
					}

					Game.clearKeyBits();
					break;
				}

				if(Game.checkKey(10, true)) {
					removeTask(task);
					Game.questListOpen = false;
				} else if(Game.checkKey(0, true)) {
					if(task.params[1] > 0) {
						--task.params[1];
					}
				} else if(Game.checkKey(1, true)) {
					if(task.params[1] < actor.getSortedItems().length - 1) {
						++task.params[1];
					}
				} else if(Game.checkKey(4, true) || Game.checkKey(9, true)) {
					Game.clearKeyBits();
					PendingItem[] quests = actor.getSortedItems();

					// An empty list just closes.
					if(quests.length == 0) {
						removeTask(task);
						break;
					}

					// Priority 1 or 3 selects the quest and 3 also marks the actor; 2 opens an
					// offer; any other value leaves the list open.
					switch(quests[task.params[1]].priority) {
					case 1:
					case 3:
						removeTask(task);
						Game.selectedQuestId = quests[task.params[1]].key;
						if(quests[task.params[1]].priority == 3) {
							selectedId = actor.typeCode;
						}
						break;
					case 2:
						// Enqueueing the offer (priority 2) already drops this list (priority 0),
						// so the removeTask that follows finds nothing left.
						showQuestOffer(quests[task.params[1]].key);
						removeTask(task);
						break;
					default:
						break;
					}
				}

				Game.clearKeyBits();
				break;
			}
			// params[0] is the creation time truncated to int; int subtraction still yields
			// elapsed milliseconds across wraparound. Requests older than 120 s are dropped
			// without opening.
			case 17:
				if((int) System.currentTimeMillis() - task.params[0] > 120000) {
					removeTask(task);
				} else {
					if(task.texts[1] != null) {
						Registry.put("ui_parameter", task.texts[1]);
					}

					AssetLoader.enqueue(task.texts[0], true);
					removeTask(task);
				}
				break;
			default:
				break;
			}

			return task.getFlags();
		} else {
			return 0;
		}
	}

	/**
	 * Keys 12 to 20 pick choices 0 to 8 and key 11 picks choice 9, each only if params[0] offers
	 * that many. Example: with 3 choices, key 13 returns 1 (stored by case 3 as 2) and key 16 is
	 * ignored. Without a pick, confirm keys page forward while lines remain.
	 */
	public int pollKeyChoice() {
		for(int key = 11; key < 21; ++key) {
			if(Game.checkKey(key, true)) {
				if(key > 11) {
					if(this.params[0] >= key - 11) {
						return key - 12;
					}
				} else if(this.params[0] >= 10) {
					return 9;
				}
			}
		}

		if((Game.checkKey(9, true) || Game.checkKey(4, true)) && this.params[1] + this.params[2] < this.data.length) {
			this.params[1] += this.params[2];
			this.params[2] = visibleLineCount(this);
		}

		// Key bits are cleared only on the no-choice path.
		Game.clearKeyBits();
		return -1;
	}

	/**
	 * The clip is reset to the full screen before the head task draws.
	 */
	public static void paintQueue(Graphics g) {
		if(queue.size() > 0) {
			ScreenTask task = (ScreenTask)queue.elementAt(0);
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			task.paint(g);
		}

	}

	/**
	 * Draws the same head task that processQueue handles; the type picks the layout and the last
	 * drawBox argument.
	 */
	public void paint(Graphics g) {
		int taskType = this.getType();
		g.setFont(GameTask.smallFont);
		if(this.getFlags() == 3) {
			TextUtil.drawBox(g, -1, -1, new String[]{"\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 ..."}, null, null, 0);
			return;
		}

		if(taskType == 1) {
			PipImage portrait = (PipImage)this.data[0];
			String[] lines = (String[])this.data[1];
			// At most three lines from params[0], matching case 1's paging.
			int count = lines.length - this.params[0];
			if(count > 3) {
				count = 3;
			}

			String[] page = new String[count];
			System.arraycopy(lines, this.params[0], page, 0, count);
			TextUtil.drawBox(g, -2, -1, page, null, portrait, 4);
		} else if(taskType == 16) {
			// Waiting box while a quest from this actor is pending.
			if(this.params[0] == selectedId && selectedSlot != -1) {
				TextUtil.drawBox(g, -1, -1, new String[]{"\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 ..."}, null, null, 0);
				return;
			}

			PendingItem[] quests = Game.findActor(this.params[0]).getSortedItems();
			String newQuests = "\u041d\u043e\u0432\u044b\u0435 \u0437\u0430\u0434\u0430\u0447\u0438: \n";
			String currentQuests = "\u0421\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0438\u0435 \u0437\u0430\u0434\u0430\u0447\u0438: \n";
			boolean hasNew = false;
			boolean hasCurrent = false;

			// Each item goes to the new section (priority 2) or the current one (1 or 3); the item
			// at the cursor gets the highlight prefix instead of its section color.
			for(int i = 0; i < quests.length; ++i) {
				String prefix = null;
				if(i == this.params[1]) {
					prefix = "&  <cdf0025>";
				}

				String suffix = quests[i].endless ? "(\u0431\u0435\u0441\u043a\u043e\u043d\u0435\u0447\u043d\u044b\u0439)" : "";

				if(quests[i].priority == 2) {
					if(prefix == null) {
						prefix = "|  <c009600>";
					}

					newQuests = (new StringBuffer()).append(newQuests).append(prefix).append("! ").append(quests[i].title).append(suffix).append("</c>\n").toString();
					hasNew = true;
				}

				if(quests[i].priority == 3) {
					if(prefix == null) {
						prefix = "|  <c4C80CE>";
					}

					currentQuests = (new StringBuffer()).append(currentQuests).append(prefix).append("? ").append(quests[i].title).append(suffix).append("(\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)</c>\n").toString();
					hasCurrent = true;
				}

				if(quests[i].priority == 1) {
					if(prefix == null) {
						prefix = "|  <c888888>";
					}

					currentQuests = (new StringBuffer()).append(currentQuests).append(prefix).append("? ").append(quests[i].title).append(suffix).append("</c>\n").toString();
					hasCurrent = true;
				}
			}

			String text = (new StringBuffer()).append(this.texts[0]).append("\n").append(hasNew ? newQuests : "").append(hasCurrent ? currentQuests : "").toString();
			PipImage portrait = (PipImage)this.data[0];
			// The wrap width leaves room for the portrait in data[0], which this type needs set.
			TextUtil.drawBox(g, -1, -1, TextUtil.wrapText(text, Game.screenWidth - 8 - portrait.getWidth(0) - 4 - 10, GameTask.smallFont), null, portrait, 3);
		} else if(taskType != 2 && taskType != 3) {
			if(taskType == 4) {
				g.setFont(GameTask.smallFont);
				Vector lines = new Vector();
				boolean hasItems = false;
				boolean showBlood = false;

				// Int-array entries with codes 15 to 27 become labeled lines and other codes are
				// skipped; String arrays add their first element, and any other object is added as
				// it is.
				for(int i = 0; i < this.data.length; ++i) {
					if(this.data[i] instanceof int[]) {
						int[] entry = (int[])this.data[i];
						if(entry[0] >= 15 && entry[0] <= 27) {
							String line;
							switch(entry[0]) {
							case 15:
								line = "\u0412\u044b \u0434\u043e\u0441\u0442\u0438\u0433\u043b\u0438 " + Game.player.baseLevel + "\u043b\u0432\u043b!";
								// The line gets a color tag on alternating runs of five
								// Game.menuTopRow values, so it blinks as that value advances.
								if(Game.menuTopRow / 5L % 2L != 0L) {
									lines.addElement("<cff0000>" + line + "</c>");
								} else {
									lines.addElement(line);
								}
								break;
							case 16:
								// The value's digit count follows the "$": 1500 gives ":$4 1500"
								// after the label.
								lines.addElement(Avatar.labels[entry[0]] + ":$" + String.valueOf(entry[1]).length() + " " + entry[1]);
								hasItems = true;
								break;
							case 26:
								line = Avatar.labels[entry[0]];
								if(Game.menuTopRow / 5L % 2L != 0L) {
									lines.addElement("<cff0000>" + line + "</c>");
								} else {
									lines.addElement(line);
								}
								break;
							// Falls through to default, so code 21 adds its labeled line and also
							// the remaining-pool line at the end.
							case 21:
								showBlood = true;
							default:
								hasItems = true;
								lines.addElement((new StringBuffer()).append(Avatar.labels[entry[0]]).append(":").append(entry[1]).toString());
							}
						}
					} else if(this.data[i] instanceof String[]) {
						hasItems = true;
						lines.addElement(((String[])this.data[i])[0]);
					} else {
						hasItems = true;
						lines.addElement(this.data[i]);
					}
				}

				// The header is added only if at least one item line was; level-up and code 26
				// lines alone get none.
				if(hasItems) {
					lines.insertElementAt("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u043e:", 0);
				}

				if(showBlood) {
					lines.addElement((new StringBuffer()).append("\u041e\u0441\u0442\u0430\u0442\u043e\u043a \u043a\u0440\u043e\u0432\u0438:").append(Game.player.healthPool).toString());
				}

				if(lines.size() > 0) {
					Object[] items = new Object[lines.size()];
					lines.copyInto(items);
					TextUtil.drawBox(g, -1, 10, items, null, null, 4);
				}
			} else if(taskType == 15) {
				TextUtil.drawBox(g, -1, -1, TextUtil.wrapText(this.texts[0], Game.screenWidth - 8 - 10, GameTask.smallFont), null, null, 0);
			} else if(taskType == 6) {
				TextUtil.drawBox(g, -1, -1, this.texts, null, null, 3);
			} else if(taskType == 13) {
				// Same one-second rule as case 13; the last drawBox argument changes from 2 to 3
				// once acceptance opens.
				boolean canAccept = System.currentTimeMillis() > this.params[1] * 1000L + 1000L;

				int buttons = 2;
				if(canAccept) {
					buttons = 3;
				}

				int boxHeight = TextUtil.drawBox(g, -1, -1, TextUtil.wrapText(this.texts[0], Game.screenWidth - 8 - 10, GameTask.smallFont), null, null, buttons);
				// arrowBottom is screenHeight minus half the height left over beside the box,
				// minus 3. The down arrow ends there, and the up arrow sits one arrow height plus
				// 1 above it.
				int arrowBottom = Game.screenHeight - (Game.screenHeight - boxHeight) / 2 - 3;
				int arrowX = Game.screenWidth / 2 - Game.uiSprite.getFrameWidth(65);
				int arrowHeight = Game.uiSprite.getFrameHeight(65);
				// scroll arrows above the text box
				if(this.params[2] > 0) {
					Game.uiSprite.draw(g, 65, arrowX, arrowBottom - arrowHeight * 2 - 1, 20);
				}

				if(this.params[2] < this.params[3]) {
					Game.uiSprite.draw(g, 64, arrowX, arrowBottom - arrowHeight, 20);
				}
			} else if(taskType == 7) {
				// All lines get the level's entry from LEVEL_COLORS; level 0 passes 2 as the last
				// drawBox argument, others 3.
				Hashtable colors = new Hashtable();

				for(int i = 0; i < this.texts.length; ++i) {
					colors.put(new Integer(i), new Integer(LEVEL_COLORS[this.params[3]]));
				}

				TextUtil.drawBox(g, -1, -1, this.texts, colors, null, this.params[3] == 0 ? 2 : 3);
			} else if(taskType == 9) {
				int buttons = 0;
				// Passes 4 only when params[1] is 1, the case in which case 9 lets a key abandon
				// the task.
				if(this.params[1] == 1) {
					buttons = 4;
				}

				TextUtil.drawBox(g, -1, -1, this.texts, null, null, buttons);
			} else if(taskType == 8) {
				String text = "\u0422\u0440\u0430\u043d\u0441\u043c\u0438\u0441\u0441\u0438\u044f";

				for(int i = 0; i < Game.menuTopRow / 5L % 5L; ++i) {
					text = (new StringBuffer()).append(text).append("").toString();
				}

				TextUtil.drawBox(g, -1, -1, new String[]{text}, null, null, 0);
			} else if(taskType == 10) {
				TextUtil.drawChoiceDialog(g, this.texts, null, Game.screenWidth - 50, -1, "7. \u042f\u0432\u043b\u044f\u0435\u0442\u0441\u044f", "9. \u041b\u0438");
			} else if(taskType == 11) {
				TextUtil.drawChoiceDialog(g, this.texts, null, Game.screenWidth - 50, this.params[1], "1. \u042f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u043b\u0438", "2. \u041d\u0435\u0442");
			} else if(taskType == 14) {
				String text = "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043b\u044e\u0431\u0443\u044e \u043a\u043b\u0430\u0432\u0438\u0448\u0443, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c";

				for(int i = 0; i < Game.menuTopRow / 6L % 4L; ++i) {
					text = (new StringBuffer()).append(text).append("").toString();
				}

				TextUtil.drawBox(g, -1, -1, new String[]{text}, null, null, 4);
			}
		} else {
			// Hints and choice dialogs show params[2] lines starting at params[1], the window that
			// visibleLineCount sets.
			Object[] lines = this.data;
			Object[] page = new Object[this.params[2]];
			System.arraycopy(lines, this.params[1], page, 0, this.params[2]);
			int buttons = 4;
			// A choice dialog switches to buttons 0 on its last page.
			if(taskType == 3 && this.params[1] + this.params[2] >= lines.length) {
				buttons = 0;
			}

			TextUtil.drawBox(g, -1, -1, page, null, null, buttons);
		}
	}

	/**
	 * Every removal in this class goes through here, so an entry dialog closed by a key, by
	 * eviction in enqueue or by the area check also clears its actor's mark.
	 */
	public static void removeTask(ScreenTask task) {
		queue.removeElement(task);
		resetPending(task);
	}

	/**
	 * Returns the first queued task of the type, or null.
	 */
	public static ScreenTask findTaskByType(int type) {
		for(int i = 0; i < queue.size(); ++i) {
			ScreenTask task = (ScreenTask)queue.elementAt(i);
			if(task.getType() == type) {
				return task;
			}
		}

		return null;
	}

	/**
	 * dialogChoice stays -2 while the dialog is open; case 3 replaces it with the 1-based choice.
	 */
	public static void showDialog(String text, int choiceCount) {
		Game.player.changeState((byte)0);
		Game.dialogChoice = -2;
		enqueue(createDialog(text, choiceCount));
	}

	/**
	 * params: 0 is the choice count, 1 the page start, 2 the number of lines on the current page.
	 */
	public static ScreenTask createDialog(String text, int choiceCount) {
		ScreenTask task = new ScreenTask(3, 3, 0);
		task.params[0] = choiceCount;
		task.params[1] = 0;
		String[] lines = TextUtil.wrapText(text, Game.menuWidth - 8, GameTask.smallFont);
		int choice = 1;

		// numbered choice lines start with "|", following lines are highlighted too
		for(int i = 0; i < lines.length; ++i) {
			// A line opens the next choice when it has at least 3 characters and starts with the
			// next number; e.g. "1. Go" is marked and the search moves on to "2".
			if(lines[i].length() >= 3 && lines[i].startsWith((new StringBuffer()).append(choice).append("").toString())) {
				lines[i] = (new StringBuffer()).append("|<c009600>").append(lines[i]).append("</c>").toString();
				++choice;
			} else if(choice > 1) {
				lines[i] = (new StringBuffer()).append("<c009600>").append(lines[i]).append("</c>").toString();
			}
		}

		task.data = lines;
		task.params[2] = visibleLineCount(task);
		return task;
	}

	/**
	 * Returns how many lines from params[1] fill the page of GameTask.visibleLines. If the rest
	 * fits, it returns the rest. If no choice line appears at or before the start, the page stops
	 * before the first choice line, so choices start a new page; otherwise it returns a full page.
	 * Example, 4 per page and 6 lines with the first choice at 2: start 0 gives 2, start 2 gives
	 * 4.
	 */
	public static int visibleLineCount(ScreenTask task) {
		int start = task.params[1];
		String[] lines = (String[])task.data;
		int pageSize = GameTask.visibleLines;
		int count;

		if(start + pageSize >= lines.length) {
			return lines.length - start;
		} else {
			boolean hasChoices = false;

			for(count = 0; count <= start; ++count) {
				if(lines[count].startsWith("|")) {
					hasChoices = true;
					break;
				}
			}

			int result;
			if(!hasChoices) {
				for(count = 0; count < pageSize && count + start < lines.length && !lines[count + start].startsWith("|"); ++count) {
					;
				}

				result = count;
			} else {
				result = pageSize;
			}

			return result;
		}
	}

	/**
	 * A seconds value of 0 falls back to 3; the hint lasts seconds * 1000 ms unless a key skips
	 * it.
	 */
	public static void showHint(String text, byte seconds) {
		ScreenTask task = new ScreenTask(2, 3, 0);
		if(seconds == 0) {
			seconds = 3;
		}

		task.params[0] = seconds * 1000;
		task.params[1] = 0;
		task.data = TextUtil.wrapText(text, Game.menuWidth - 8, GameTask.smallFont);
		task.params[2] = visibleLineCount(task);
		enqueue(task);
	}

	/**
	 * A new task evicts each queued task of strictly lower priority through removeTask, so cleanup
	 * runs; a second type 5 task is refused. Type 4 jumps to the head so it is processed and
	 * painted next; other types join the tail.
	 */
	public static void enqueue(ScreenTask task) {
		if(queue.size() > 0) {
			byte newPriority = task.getPriority();

			for(int i = 0; i < queue.size(); ++i) {
				ScreenTask queued = (ScreenTask)queue.elementAt(i);
				if(queued.getType() == 5 && task.getType() == 5) {
					return;
				}

				if(queued.getPriority() < newPriority) {
					removeTask(queued);
					// Steps back so the element that shifted into slot i is not skipped.
					--i;
				}
			}
		}

		if(task.getType() == 4) {
			queue.insertElementAt(task, 0);
		} else {
			queue.addElement(task);
		}
	}

	/**
	 * True if any queued task has priority equal to or above the given task's, so that task would
	 * survive an enqueue of the given one.
	 */
	public static boolean hasHigherPriority(ScreenTask task) {
		if(queue.size() > 0) {
			byte taskPriority = task.getPriority();

			for(int i = 0; i < queue.size(); ++i) {
				if(((ScreenTask)queue.elementAt(i)).getPriority() >= taskPriority) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Type 0 has priority 10, so queuing it evicts every queued task below that.
	 */
	public static void scheduleMove(short mapId, short x, short y, boolean flipped) {
		ScreenTask task = new ScreenTask(0, 4, 0);
		task.params[0] = mapId;
		task.params[1] = x;
		task.params[2] = y;
		task.params[3] = flipped ? 1 : 0;
		enqueue(task);
	}

	public static void showInputForm(String text, byte mode, boolean flag) {
		ScreenTask task = new ScreenTask(12, 1, 1);
		task.params[0] = 0;
		task.texts[0] = text;
		enqueue(task);
	}

	/**
	 * actorId 0 uses the player's sprite with frame 9. A found actor adds its portrait, frame,
	 * name header and an area from Game.expandBounds; an unknown actor gets no portrait and no
	 * area. The wrap width subtracts the portrait width plus 4.
	 */
	public static void showSpeech(int actorId, String text, int flags) {
		Game.player.changeState((byte)0);

		ScreenTask task = new ScreenTask(1, 2, 0);
		// Flags come from the caller instead of the table: 0 makes the speech close once the
		// player leaves the actor's area, and 3 draws only a waiting box.
		task.setFlags((byte)flags);
		task.params[0] = 0;
		task.data = new Object[2];
		if(actorId == 0) {
			task.data[0] = Game.player.sprite;
			task.params[1] = 9;
		} else {
			Actor actor = Game.findActor(actorId);
			if(actor != null) {
				task.data[0] = actor.sprite;
				task.params[1] = actor.animFrame;
				text = (new StringBuffer()).append(actor.name).append(" : \n").append(text).toString();
				int[] rect = Game.expandBounds(actor);
				task.setBounds(rect[0], rect[1], rect[2], rect[3]);
			} else {
				task.data[0] = null;
			}
		}

		task.data[1] = TextUtil.wrapText(text, Game.menuWidth - 8 - (task.data[0] == null ? 0 : ((PipImage)task.data[0]).getWidth(0)) - 4, GameTask.smallFont);
		enqueue(task);
	}

	public static void showQuestOffer(short questId) {
		Game.player.changeState((byte)0);
		ScreenTask task = new ScreenTask(13, 4, 1);
		task.params[0] = questId;
		task.params[1] = (int)(System.currentTimeMillis() / 1000L);
		task.texts[0] = "";
		enqueue(task);
	}

	/**
	 * Does nothing while GameTask.retryState is set; otherwise the actor stays marked dialogOpen
	 * until the task is removed.
	 */
	public static void showEntryDialog(Actor actor, String text) {
		if(GameTask.retryState != null) {
			return;
		}

		Game.player.changeState((byte)0);
		ScreenTask task = new ScreenTask(6, 2, 0);
		task.params[0] = actor.kind;
		task.params[1] = actor.typeCode;
		actor.dialogOpen = true;
		int[] rect = Game.expandBounds(actor);
		task.setBounds(rect[0], rect[1], rect[2], rect[3]);
		String message = text;
		if(actor.caption != null) {
			message = actor.caption;
		}

		task.texts = TextUtil.wrapText(message, Game.menuWidth - 8, GameTask.smallFont);
		switch(actor.kind) {
		case 2:
		case 3:
			// Kinds 2 and 3 add a line built from the first two characters of the name, so such
			// names need at least two characters or substring throws.
			task.data = new String[1];
			task.data[0] = (new StringBuffer()).append(actor.name.substring(0, 2)).append("\u041d\u0430\u0432\u044b\u043a\u0438 \u043e\u0431\u0443\u0447\u0435\u043d\u0438\u044f").toString();
			break;
		default:
			break;
		}

		enqueue(task);
	}

	/**
	 * The player is stopped and its path cleared, so it stands still while case 15 counts down the
	 * delay.
	 */
	public static void scheduleDelayedMove(int delay, int mapId, int x, int y, String text) {
		Game.player.setState((byte)0, true);
		Game.player.path = null;
		ScreenTask task = new ScreenTask(15, 5, 1);
		task.params[0] = delay;
		task.params[1] = mapId;
		task.params[2] = x;
		task.params[3] = y;
		task.params[4] = 0;
		task.texts[0] = text;
		enqueue(task);
	}

	/**
	 * Reads row index of Game.boardCoords: column 0 resource id, 5 needs-game flag, 7 template
	 * key, 4 kind, and column 3, which is subtracted from the player's life-skill level.
	 */
	public static void showGatherPrompt(int index) {
		Game.player.changeState((byte)0);
		ScreenTask task = new ScreenTask(7, 4, 0);
		task.params[0] = Game.boardCoords[index][0];
		task.params[1] = Game.boardCoords[index][5];
		task.params[2] = Game.boardCoords[index][7];
		int kind = Game.boardCoords[index][4];
		if(kind == 2) {
			task.params[3] = 2;
		} else {
			// Example: level 5 against 5 gives 1; level 3 against 5 gives -1, clamped to 0; level
			// 9 against 2 gives 8, clamped to 4.
			int level = Avatar.levelForExp(Game.player.lifeSkillPoints[0]) - Game.boardCoords[index][3] + 1;
			if(level < 0) {
				level = 0;
			}

			if(level > 4) {
				level = 4;
			}

			task.params[3] = level;
		}

		int[] rect = Game.computeRect(index);
		task.setBounds(rect[0], rect[1], rect[2], rect[3]);
		String text;
		if(kind == 2) {
			text = (new StringBuffer()).append("\u0412\u043e\u0437\u044c\u043c\u0438\u0442\u0435").append(Game.itemNames[index]).append("?").toString();
		} else {
			// The template key is cast to byte, so only its low 8 bits pick the descriptor; a
			// missing descriptor leaves the label empty.
			Descriptor descriptor = (Descriptor)Item.itemTemplates.get(new Byte((byte)task.params[2]));
			String label = "";
			if(descriptor != null) {
				label = descriptor.label;
			}

			text = (new StringBuffer())
					.append(task.params[3] == 0 ? "\u0420\u0435\u0441\u0443\u0440\u0441\u044b"
							: "\u041f\u0440\u0438\u043e\u0431\u0440\u0435\u0442\u0435\u043d\u0438\u0435 \u0440\u0435\u0441\u0443\u0440\u0441\u043e\u0432")
					.append(label).append(task.params[3] == 0 ? "" : "?")
					.append(task.params[1] == 0 ? ""
							: "(\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e\u0441\u0442\u044c \u0438\u0433\u0440\u0430\u0442\u044c \u0432 \u0438\u0433\u0440\u044b)")
					.append(task.params[3] == 0
							? "\n \u041d\u0430\u0432\u044b\u043a\u043e\u0432 \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043a\u043b\u0430\u0441\u0441\u043e\u0432"
							: "").toString();
		}

		task.texts = TextUtil.wrapText(text, Game.menuWidth - 8, GameTask.smallFont);
		enqueue(task);
	}

	public static void startBattle(int index) throws IOException {
		// Nothing is queued for an empty monster slot, and enqueue refuses a second type 5.
		if (Game.monsters[index] != null) {

			ScreenTask task = new ScreenTask(5, 1, 0);
			task.params[0] = index;

			enqueue(task);
		}
	}

	/**
	 * The creation time lets case 17 drop requests older than 120 s; a null parameter leaves the
	 * registry untouched.
	 */
	public static void openUiScreen(String uiName, String parameter) {

		ScreenTask task = new ScreenTask(17, 1, 2);
		task.texts[0] = uiName;
		task.texts[1] = parameter;
		task.params[0] = (int) System.currentTimeMillis();
		enqueue(task);
	}
}
