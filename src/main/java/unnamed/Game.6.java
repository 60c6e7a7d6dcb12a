package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Game extends FullCanvas implements Runnable {
	public long lastTick;
	public static Game instance;
	public static GameTask deviceInfo;
	public static GameTask alert = null;
	public static boolean active = false;
	public static Util battleController;
	public static Hashtable packageCache = new Hashtable();
	public static Avatar player;
	public static int hoverIndex = -1;
	private static byte defaultTile;
	private static short tilesWide;
	private static short tilesHigh;

	public static short tileWidth;
	public static short tileHeight;
	public static short screenWidth;
	public static Hashtable imageCache = new Hashtable();
	public static Vector chatLines = new Vector();
	public static boolean hasUpdate = false;
	public static Vector activeEntries = new Vector();
	public static Vector resourceNames = new Vector();
	public static Vector resourceSizes = new Vector();
	public static Vector resourceCounts = new Vector();
	public static Vector resourceFlags = new Vector();
	public static boolean loaded;

	private static byte[][] tileData;
	public static byte difficulty = 0;
	public static byte[] buffer = new byte[10];
	private static int cellWidth = 32;
	private static int cellHeight = 32;
	private static int flagsMask = -1610612736;
	private static int borderWidth = 0;
	private static int rowCount;
	private static int colCount;
	private static byte[] packetBuffer;
	public static short noneId = -1;
	private static byte musicState = -1;
	private static byte renderMode = 0;
	public static Actor[] dialogs = (Actor[]) null;
	public static Hashtable actorStates = new Hashtable();
	public static boolean chatSubmitPending = false;
	public static int[][] mapObjects = (int[][]) null;
	private static int scrollX;
	private static int scrollY;
	private static Sprite[] animations2 = null;
	public static PipImage[] bodyImages = new PipImage[2];
	public static PipImage[] bodyOverlays = new PipImage[2];
	public static boolean serverImages = true;
	public static boolean relocatePlayer = false;
	public static boolean suspended = false;


	/**
	 * Mode 0 clips the minimap to the visible rows and columns. Mode 1 uses the full map, doubling
	 * the width when tiles are wider than tall.
	 */
	private static void buildMinimapPixels() {
		if(renderMode == 0) {
			menuCursor = Math.min(tilesWide, rowCount);
			bonusTimer = Math.min(tilesHigh, colCount);
		}
		else {
			menuCursor = tilesWide;
			bonusTimer = tilesHigh;
			if(tileWidth > tileHeight) {
				menuCursor = tilesWide * 2;
			}
		}
		int[] is = new int[menuCursor * bonusTimer];
		Object placeholder = null;
		for(int row = 0; row < bonusTimer; ++row) {
			for(int col = 0; col < menuCursor; ++col) {
				if(renderMode == 0) {
					// A bad index or a null sprite leaves this pixel at 0 instead of aborting the
					// whole minimap.
					try {                                        
						byte tile = Game.tileData[row][col];
						// The tile byte packs two 2-bit selectors and a 4-bit variant. For 0x9B, A
						// = (0x9B>>6)+1 = 3, B = ((0x9B>>4)&3)+1 = 2, and variant = 0xB-1 = 10. A
						// low nibble of 0 gives variant -1, which selects defaultTile.
						int tileA = ((tile&0xff)>>6) + 1;
						int tileB = (((tile&0xff)>>4)&3) + 1;
						int variant = (tile&15) - 1;
						if(variant >= 0) {
							// The selectors are remapped through packetBuffer to sprite indices,
							// and only when a variant exists. Where A and B differ after
							// remapping, B's sprite is drawn.
							tileA = Game.packetBuffer[tileA];
							tileB = Game.packetBuffer[tileB];
						}
						if(variant < 0) {
							Sprite sprite = Game.animations2[Game.defaultTile];
							is[row * menuCursor + col] = sprite.getColor(0) | flagsMask;
						}
						else {
							if(tileA == tileB) {
								Sprite sprite = Game.animations2[tileA];
								is[row * menuCursor + col] = sprite.getColor(variant) | flagsMask;
							}
							else {
								Sprite sprite = Game.animations2[tileB];
								is[row * menuCursor + col] = sprite.getColor(variant) | flagsMask;
							}
						}
					}
					catch(RuntimeException ex) {
					}
				}
				else if(renderMode == 1) {
					Sprite sprite = getSprite("stage.p");
					if(tileWidth > tileHeight) { 
						is[row * menuCursor + col] = sprite.getColor(tileData[row][col / 2] & 0xff) | flagsMask;
						// Each source byte fills two adjacent columns. Incrementing col here makes
						// the loop advance two columns per step. When tileWidth <= tileHeight
						// nothing is written and the pixels stay 0.
						is[row * menuCursor + (col += 1)] = sprite.getColor(tileData[row][col / 2] & 0xff) | flagsMask;
					}
				}
			}
		}
		// The minimap is laid out at most 64 pixels wide from the right screen edge.
		int count = menuCursor > 64 ? 64 : menuCursor;
		Game.cellWidth = Game.screenWidth - count - 1;
		Game.cellHeight = 1;
			short[] array = new short[is.length]; 
			Game.minimapPixels = array;
			// pack each ARGB8888 pixel into ARGB4444
			for(int index = 0; index < is.length; ++index) {
					// The bytes are signed, but >>4 & 15 still keeps the top nibble. ARGB
					// 0xA0FF8040 packs to 0xAF84.
					byte alpha = (byte)(is[index] >> 24 & 255); byte red = (byte)(is[index] >> 16 & 255); byte green = (byte)(is[index] >> 8 & 255); byte blue = (byte)(is[index] & 255);
					array[index] = (short)(((byte)(alpha >> 4 & 15) << 12 | (byte)(red >> 4 & 15) << 8 | (byte)(green >> 4 & 15) << 4 | (byte)(blue >> 4 & 15)) & '\uffff');
			} 
	}


	/**
	 * payloads is parallel to ids. A result of 1 marks the matching task priority 3.
	 */
	public static void completeTasks() {
		for(int index = 0; index < Game.battleController.ids.length; ++index) {
			short id = Game.battleController.ids[index];
			boolean complete = ((Integer)Game.battleController.evaluate((byte[])Game.battleController.payloads[index], (String[])null, 0, 0)).intValue() == 1;
			PendingItem task = findTask(id, true);
			if(task != null && complete) {
				task.priority = 3;
			}
		}
	}

	/**
	 * Returns "(uses/total)", such as "(3/5)", for the first type-2 child matching the item id.
	 * Returns an empty string when nothing matches or the player holds no such item.
	 */
	public static String buildTaskHint(Item item) {
		for(int index = 0; index < Game.chatLines.size(); ++index) {
			PendingItem pending = (PendingItem)Game.chatLines.elementAt(index);
			for(int childIndex = 0; childIndex < pending.children.size(); ++childIndex) {
				ProgressItem progress = (ProgressItem)pending.children.elementAt(childIndex);
				if(progress.type == 2 && progress.requestId == item.id) {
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
	 * Active entries are searched before chatLines, and the first id match wins.
	 */
	public static PendingItem findTask(short id, boolean includeCompleted) { 
		for(int index = 0; index < Game.activeEntries.size(); ++index) {
			PendingItem task = (PendingItem)Game.activeEntries.elementAt(index);
			if(task.id == id) {
				return task;
			}
		}
		if(includeCompleted) {
			for(int index = 0; index < Game.chatLines.size(); ++index) {
				PendingItem task = (PendingItem)Game.chatLines.elementAt(index);
				if(task.id == id) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * The id must resolve to a task. The task is removed from chatLines, its children are cleared,
	 * a notice is posted for outcome 0 or 1, and the quest is deactivated. Always returns true.
	 */
	public static boolean finishTask(short id, byte outcome) {
		PendingItem task = findTask(id, true);
		if(task != null) {
			Game.chatLines.removeElement(task);
		}
		task.children.removeAllElements();
		switch(outcome) {
		case 0:
			ChatMessage.postNotice((new StringBuffer()).append("Give Up \u0437\u0430\u0434\u0430\u0447\u0438:").append(task.url).toString());
			break;
		case 1:
			ChatMessage.postNotice((new StringBuffer()).append("\u041c\u0438\u0441\u0441\u0438\u044f \u043f\u0440\u043e\u0432\u0430\u043b\u0435\u043d\u0430:").append(task.url).toString());
			break;
		default:
			break;
		}
		Game.battleController.setQuestActive(id, false);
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
				setScene((GameTask)null);
				subType &= ~0x80;
			}
			Object placeholder = null;
			try {
				switch(subType) {
				// Order matters here. loadStage fills the deviceInfo map fields that setupMap
				// reads, entries are read into the map just set up, and relocation needs the
				// player's entry.
				case 1: {
					byte[] stageData = packet.readBytes();
					serverImages = packet.readBoolean();
					if(serverImages) {
						byte[] maleData = packet.readBytes();
						byte[] femaleData = packet.readBytes();
						byte[] maleOverlayData = packet.readBytes();
						byte[] femaleOverlayData = packet.readBytes();
						PipImage maleImage = new PipImage(new ByteArrayInputStream(maleData));
						bodyImages[0] = maleImage;
						PipImage femaleImage = new PipImage(new ByteArrayInputStream(femaleData));
						bodyImages[1] = femaleImage;
						PipImage maleOverlay = new PipImage(new ByteArrayInputStream(maleOverlayData));
						bodyOverlays[0] = maleOverlay;
						PipImage femaleOverlay = new PipImage(new ByteArrayInputStream(femaleOverlayData));
						bodyOverlays[1] = femaleOverlay;
					}
					else {
						bodyImages[0] = new PipImage("_male");
						bodyImages[1] = new PipImage("_female");
						bodyOverlays = new PipImage[2];
					}
					if(player.gender == 0) {
						player.bodyImage = bodyImages[0];
					}
					else {
						player.bodyImage = bodyImages[1];
					}
					loadConfig(packet.readBytes());
					byte[] entryData = packet.readBytes();
					short[] knownIds = packet.readShortArray();
					short[] entryIds = packet.readShortArray();
					String[] labels = packet.readStringArray();
					GameTask.title = packet.readString();
					difficulty = packet.readByte();
					for(int index = 0; index < knownIds.length; ++index) {
						Integer key = new Integer(knownIds[index]);
						imageCache.put(key, key);
					}
					stream = new ByteArrayInputStream(stageData);
					loadStage(stream);
					// The low four bits of mapId choose the musicState passed to setupMap.
					musicState = (byte)(deviceInfo.mapId & 0xf);
					noneId = deviceInfo.mapId;
					setupMap(musicState, deviceInfo.mapX, deviceInfo.mapY, deviceInfo.mapMode, false);
					readEntries(entryData, entryIds, labels);
					if(relocatePlayer) {
						Actor actor = findEntry(player.actorId);
						if(actor.mapId != noneId) {
							setEntryState(actor, noneId, player.tileX, player.tileY, player.mode);
						}
					}
					setScene((GameTask)null);
					battleController.refresh();
					GameTask.ready = true;
					GameTask.loading = false;
					hasUpdate = true;
					active = true;
					activeDoor = -1;
					break;
				}
				case 2: {
					byte[] data = packet.readBytes();
					stream = new ByteArrayInputStream(data);
					Quest quest = Quest.read(stream);
					if(!battleController.hasQuest((int)quest.id, true)) {
						battleController.addQuest(quest);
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
							updateActorImage(targetId, image, data);
						}
						break;
					}
					updateCharacterImage(targetId, image, data);
					break;
				}
				case 5:
					try {
						byte[] data = packet.readBytes();
						DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
						PipImage image = new PipImage(input);
						// The image is stored only while a scene layer with objects exists.
						if(deviceInfo != null && deviceInfo.currentLayer().objects != null) {
							for(int index = 0; index < deviceInfo.currentLayer().objects.size(); ++index) {
								MapObject object = (MapObject)deviceInfo.currentLayer().objects.elementAt(index);
								if(object.id == targetId) {
									object.image = image;
								}
							}
							ImageStore.store(1, targetId, data, image);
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
					updateImageLayers(targetId, image, layers);
					break;
				}
				case 11:
				case 12: {
					if(packet.readBoolean()) {
						byte flag = packet.readByte();
						String name = packet.readString();
						byte[] data = packet.readBytes();
						Object spare = null;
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
							for(int index = 0; index < resourceCounts.size(); ++index) {
								String candidate = (String)resourceNames.elementAt(index);
								if(!GameTask.isOpen(candidate) && !GameTask.isLocked(candidate)) {
									Short uses = (Short)resourceCounts.elementAt(index);
									if(uses.shortValue() < fewest) {
										fewest = uses;
										evictIndex = index;
									}
								}
							}
							String evicted = (String)resourceNames.elementAt(evictIndex);
							deleteRecord("taskUI", (Byte)resourceFlags.elementAt(evictIndex));
							resourceNames.removeElementAt(evictIndex);
							resourceSizes.removeElementAt(evictIndex);
							resourceCounts.removeElementAt(evictIndex);
							resourceFlags.removeElementAt(evictIndex);
							packageCache.remove(evicted);
						}
						int indexOf = resourceNames.indexOf(name);
						if(indexOf >= 0) {
							resourceSizes.setElementAt(new Short(version), indexOf);
							Short uses = (Short)resourceCounts.elementAt(indexOf);
							resourceCounts.setElementAt(new Short((short)(uses.shortValue() + 1)), indexOf);
							resourceFlags.setElementAt(new Byte(flag), indexOf);
						}
						else {
							resourceNames.addElement(name);
							resourceSizes.addElement(new Short(version));
							resourceCounts.addElement(new Short((short)1));
							resourceFlags.addElement(new Byte(flag));
						}
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						DataOutputStream output = new DataOutputStream(bytes);
						// The table layout is a count byte, then for each entry a UTF name, a
						// short version, a short use count and a byte flag. It is rewritten in
						// full on every store.
						byte entryCount = 0;
						for(int index = 0; index < resourceNames.size(); ++index) {
							String entryName = (String)resourceNames.elementAt(index);
							Short size = (Short)resourceSizes.elementAt(index);
							Short uses = (Short)resourceCounts.elementAt(index);
							Byte entryFlag = (Byte)resourceFlags.elementAt(index);
							++entryCount;
							output.writeUTF((String)resourceNames.elementAt(index));
							output.writeShort(size.shortValue());
							output.writeShort(uses.shortValue());
							output.write(entryFlag.byteValue());
						}
						byte[] body = bytes.toByteArray();
						byte[] table = new byte[body.length + 1];
						table[0] = entryCount;
						System.arraycopy(body, 0, table, 1, body.length);
						output.close();
						bytes.close();
						saveRecord("taskversion", table, (byte)0);
						saveRecord("taskUI", data, flag);
						break;
					}
					MessageBox.show("\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 \u043e\u0448\u0438\u0431\u043a\u0430!", (byte)10);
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
				// spare and dirty are reset after loading. syncEntry runs even when loading
				// throws.
				defaultEntry.spare = (byte)0;
				defaultEntry.dirty = false;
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
				player.addWaypoint(pathX, pathY);
			}
			else {
				if(pathX != player.tileX || pathY != player.tileY) {
					break;
				}
				for(int index = 1; index < count; ++index) {
					short nextX = packet.readShort();
					short nextY = packet.readShort();
					player.addWaypoint(nextX, nextY);
				}
			}
			player.setMode((byte)5);
			break;
		}
		case 50:
			if(deviceInfo != null && deviceInfo.kind == 18) {
				String message = packet.readString();
				if(message.equals("")) {
					message = "\u0411\u043e\u0440\u044c\u0431\u0430 \u0441 \u043d\u0435\u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e\u0439 ......";
				}
				setScene((GameTask)null);
				instance.exitScene();
				MessageBox.show(message, (byte)0);
			}
			break;
		case 52:
		case 67:            
			if(Game.chatSubmitPending) {
				instance.readChatForm();
				setScene((GameTask)null);
			}
			// Flag 1 skips an int and keeps the packet itself for later reading. Otherwise the
			// snapshot applies only if its id matches activeDialog.
			if(packet.readByte() == 1) {
				packet.readInt();
				statusPanel = packet;
			}
			else if(Game.activeDialog == packet.readInt()) {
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
					Actor actor = findActorByCode(code);
					if(actor != null) {
						actor.visible = visible;
						// A zero coordinate means the position is left unchanged.
						if(posX > 0 && posY > 0) {
							actor.x = posX / tileWidth;
							actor.y = posY / tileHeight;
						}
					}
					break;
				}
				case 1: {
					Actor actor = null;
					for(int i = 0; i < dialogs.length; ++i) {
						if(dialogs[i].typeCode == code) {
							actor = dialogs[i];
							break;
						}
					}
					if(posX > 0 && posY > 0 && actor != null) {
						actor.x = posX;
						actor.y = posY;
					}
					if(actor != null && actor.loaded) {
						actor.visible = visible;
						break;
					}
					if(actor != null && visible) {
						// -2 marks a dialog actor that became visible before it was loaded.
						actorStates.put(new Integer(actor.typeCode), new Integer(-2));
					}
					break;
				}
				case 2:
					for(int i = 0; i < mapObjects.length; ++i) {
						if(mapObjects[i][0] == code) {
							mapObjects[i][6] = visible ? 1 : 0;
							if(posX > 0 && posY > 0) {
								mapObjects[i][1] = posX / tileWidth;
								mapObjects[i][2] = posY / tileHeight;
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
				source = findActorByCode(fromId);
				target = findActorByCode(toId);
				break;
			case 2:
				source = findActorByCode(toId);
				target = findActorByCode(fromId);
				break;
			case 3:
				source = findActorByCode(toId);
				if(source != null) {
					source.dropTask(taskId);
					source = null;
				}
				break;
			default:
				break;
			}
			if(source != null) {
				task = source.getTask(taskId);
				task.ownerId = toId;
				task.priority = action;
				if(toId != fromId) {
					source.tasks.removeElement(task);
					if(target != null) {
						target.addTask(task);
					}
				}
			}
			else if(action == 2 && target != null) {
				// With no source, action 2 creates the task on the target and reads its title,
				// which comes before the progress fields.
				task = target.createTask(taskId, action, packet.readString());
				activeEntries.addElement(task);
			}
			// Progress and lines are read only when a task was resolved; otherwise they stay
			// unread. A lineCount of zero or less keeps the previous lines.
			if(task != null) {
				task.progress = packet.readShort();
				byte lineCount = packet.readByte();
				if(lineCount > 0) {
					String[] lines = new String[lineCount];
					for(int index = 0; index < lineCount; ++index) {
						lines[index] = packet.readString();
					}
					task.lines = lines;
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
		byte readByte = stream.readByte();
		PipImage image = (PipImage)PipImage.sharedCache.get(new Byte(id));
		// Palettes for an id with no shared image are ignored, and the rest of the data is not
		// read.
		if(image == null) {
			return;
		}
		for(int i = 0; i < readByte; ++i) {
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
	private static void readEntries(byte[] data, short[] ids, String[] labels) throws IOException {
		readEntries(data, ids, labels, true);
	}

	public static byte activeDoor = -1;
	private static int bonusTimer;
	private static int menuCursor;
	private static short[] minimapPixels;
        private static Actor defaultEntry = new Actor((byte) 1);
	public static int activeDialog = -1;
	public static boolean isHidden = false;
	public static PacketBuffer statusPanel;

}
