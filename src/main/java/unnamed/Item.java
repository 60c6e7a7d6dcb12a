/*
 * Represents one inventory entry whose kind field selects its behavior: kinds 0 to 3 are items,
 * kind 99 carries only a value, and kind -1 is a placeholder that holds just a slot. Items are
 * built from byte records by fromBytes and turned into outgoing packets by toMessage. They are
 * shown either as a one-line name (buildName, getColor, drawName) or as a color-tagged text block
 * that buildDescription or appendDetails produce and drawDescription wraps and draws. Descriptions
 * for kinds 0 and 2 are requested through Game.sendMessage, and the item waits in the static
 * pendingItems table until takePending returns it. Kind 0 items read a shared Descriptor from
 * itemTemplates, which applyEffects and consume use to restore hp and mp and to trigger skills,
 * and most display and use logic reads the global Game.player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Item {
	public byte kind;
	public int id;
	public int variant;
	public String name;
	public int value;
	public short uses;
	public boolean equipped;
	public byte flags;
	/**
	 * Zero means no time limit, a positive value counts remaining days, and -1 gets the expired
	 * text from getTimeLeftText.
	 */
	public byte daysLeft;
	public short levelReq;
	/**
	 * Used as an index into qualityColors, so it must stay within 0..5.
	 */
	public short rarity;
	/**
	 * Used as an index into slotNames, the equip sprite frames and Game.player.slots, so it must
	 * be valid for all three.
	 */
	public byte slot;
	public short maxDurability;
	public short durability;
	public short spare;
	public boolean bonusActive;
	public byte linkState;
	public String description;
	public String bonusText;
	public int counter = 0;
	public boolean pending = false;
	public byte[] rawData;
	public byte[] extraData;
	/**
	 * Rows of {type, amount}; types below 120 are stat bonuses listed by name, while types 120 to
	 * 127 hold the values appendDetails shows on their own lines.
	 */
	public short[][] bonuses;
	public static final String[] weaponTypes = { "\u041c\u0435\u0447", "\u041d\u043e\u0436",
			"\u041a\u0438\u043d\u0436\u0430\u043b", "\u041f\u043e\u0441\u043e\u0445" };
	public static final String[] qualityNames = { "\u041d\u0438\u0436\u043d\u0435\u0433\u043e",
			"\u041e\u0431\u0449\u0435\u0435", "\u041f\u0440\u0435\u043a\u0440\u0430\u0441\u043d\u044b\u0439",
			"\u0420\u0435\u0434\u043a\u0438\u0439",
			"\u041d\u0435\u0441\u0440\u0430\u0432\u043d\u0435\u043d\u043d\u044b\u0439",
			"\u041b\u0435\u0433\u0435\u043d\u0434\u0430\u0440\u043d\u044b\u0439" };
	public static final String[] slotNames = { "\u0428\u043b\u0435\u043c",
			"\u041d\u0430\u0433\u0440\u0443\u0434\u043d\u0438\u043a",
			"\u041d\u0430\u043a\u043e\u043b\u0435\u043d\u043d\u0438\u043a\u0438", "\u0428\u0430\u043b\u044c",
			"\u0428\u0442\u0430\u043d\u044b", "\u041f\u0435\u0440\u0447\u0430\u0442\u043a\u0438",
			"\u0417\u0430\u043c\u0435\u0441\u0442\u0438\u0442\u0435\u043b\u044c",
			"\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u0445\u0430\u0440-\u043a\u0438",
			"\u041e\u0431\u0443\u0432\u044c", "\u041f\u043b\u0430\u0449",
			"\u042e\u0432\u0435\u043b\u0438\u0440\u043d\u044b\u0435 \u0438\u0437\u0434\u0435\u043b\u0438\u044f",
			"\u041c\u0430\u0433\u0438\u044f \u043e\u0440\u0443\u0436\u0438\u044f" };
	public static final String[] armorTypeNames = { "\u0422\u043a\u0430\u043d\u044c", "\u0428\u0435\u043b\u043a",
			"\u0421\u043a\u043b\u0435\u0440\u043e\u0434\u0435\u0440\u043c\u0438\u044f" };
	/**
	 * Shared Descriptor table for kind 0 items, keyed by the id narrowed to a Byte.
	 */
	public static Hashtable itemTemplates = new Hashtable();
	/**
	 * RGB values indexed by rarity, one for each entry of qualityNames.
	 */
	public static final int[] qualityColors = { 12632256, 16777215, 47872, 39423, 13058047, 16754688 };
	/**
	 * Set once a request has been sent, so each item sends at most one description request.
	 */
	public boolean descLoaded = false;
	public Descriptor template;
	public static Sprite equipSprites;
	/**
	 * Items waiting for a description reply, keyed by the Integer handle that Game.sendMessage
	 * returned.
	 */
	public static Hashtable pendingItems = new Hashtable();

	public Item(final byte kind) {
		this.kind = kind;
	}

	/**
	 * Orders first by kind, then kind 3 by slot and rarity, and every other kind by id; the result
	 * is a plain difference, so for example kind 0 against kind 3 gives -3.
	 */
	public int compareTo(final Item item) {
		if (item.kind != this.kind) {
			return this.kind - item.kind;
		}
		if (item.kind == 3 && this.kind == 3) {
			if (item.slot != this.slot) {
				return this.slot - item.slot;
			}
			return this.rarity - item.rarity;
		} else if (item.kind == this.kind) {
			return this.id - item.id;
		}
		return 0;
	}

	private void loadDescription() {
		if (this.descLoaded) {
			return;
		}
		// The request carries the fixed byte 3, the item id, a zero and the byte 2; a handle of -1
		// means it was not sent.
		final int handle = Game.sendMessage((short) 101,
				new Object[] { new Byte((byte) 3), new Integer(this.id), new Integer(0), new Byte((byte) 2) }, false,
				false);
		if (handle != -1) {
			// Placeholder text that stays in place until the reply for this handle arrives.
			this.description = "\u042d\u043b\u0435\u043c\u0435\u043d\u0442\u044b \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438, \u0432 \u043d\u0430\u0441\u0442\u043e\u044f\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u043c \u043e\u0431\u0440\u0430\u0437\u043e\u043c ...";
			Item.pendingItems.put(new Integer(handle), this);
			// Only set on success, so after a failed send description stays null, getDescription
			// returns null, and the next call tries again.
			this.descLoaded = true;
		}
	}

	public String getDescription() {
		// The lookup narrows id to a byte, so an id of 200 looks up key -56.
		if (this.kind == 0 && this.template == null) {
			this.template = (Descriptor) Item.itemTemplates.get(new Byte((byte) this.id));
		}
		// Only kinds 0 and 2 have fetched descriptions; every other kind gets an empty string, and
		// no request is sent.
		if (this.kind != 0 && this.kind != 2) {
			return "";
		}
		if (this.description == null) {
			this.loadDescription();
		}
		return this.description;
	}

	public String buildName(final boolean withCount, final int maxWidth) {
		String text = null;
		if (this.kind == 0) {
			if (this.template == null) {
				text = "\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u0442\u043e\u0432\u0430\u0440\u044b" + this.id;
			} else {
				text = this.template.label;
			}
		} else {
			// Kinds -1 and 99 return at once, so they never get the count suffix or truncation.
			if (this.kind == -1) {
				return "\u041d\u0438\u0447\u0435\u0433\u043e";
			}
			if (this.kind == 99) {
				return "\u0414\u0435\u043d\u044c\u0433\u0438: " + '$' + "   " + this.value;
			}
			text = this.name;
		}
		if (withCount) {
			// For kind 3 nothing is appended; a positive uses value is added after a plus sign,
			// and any other value is appended directly with no separator.
			if (this.kind == 3) {
				text = text + "";
			} else if (this.uses > 0) {
				text = text + " + " + this.uses;
			} else {
				text = text + this.uses;
			}
		}
		if (maxWidth != -1) {
			text = TextUtil.truncateText(text, maxWidth);
		}
		return text;
	}

	public int getColor(final boolean greyed) {
		int color = 0;
		if (greyed) {
			color = 6383191;
		} else if (this.kind == 3) {
			// An equip item that does not fit the player but matches the variant in the player's
			// own slot gets the fixed highlight color instead of its quality color; appendDetails
			// uses the same test.
			if (!TextUtil.isEquipable(Game.player.classId, Game.player.baseLevel, this)
					&& Game.player.slots[this.slot].variant == this.variant) {
				color = 16711680;
			} else {
				color = Item.qualityColors[this.rarity];
			}
		} else {
			color = Item.qualityColors[this.rarity];
		}
		return color;
	}

	public void drawName(final Graphics graphics, int x, int y, final boolean withCount, final boolean withIcon, int maxWidth,
			final boolean selected, final int markKind) {
		graphics.setFont(GameTask.smallFont);
		final int color = this.getColor(false);
		if (withIcon) {
			// The icon layout takes 5 px of padding, the slot frame, another 5 px and the opening
			// bracket plus 1 px; the same widths, along with the closing bracket, are taken off
			// maxWidth so the name fits in what remains.
			x += 5;
			getEquipSprites().draw(graphics, this.slot, x, y + 1, 20);
			x += getEquipSprites().getFrameWidth(this.slot) + 5;
			graphics.setColor(16777215);
			graphics.drawString("[", x, y, 20);
			x += GameTask.smallFont.stringWidth("[") + 1;
			if (maxWidth != -1) {
				maxWidth -= getEquipSprites().getFrameWidth(this.slot) + 10 + GameTask.smallFont.stringWidth("[")
						+ GameTask.smallFont.stringWidth("]") + 1;
			}
		}
		String text = this.buildName(withCount, maxWidth);
		// With no limit, the name is clipped only at the screen's right edge.
		if (maxWidth == -1) {
			maxWidth = Game.screenWidth - x;
		}
		// Marker text is appended after buildName has truncated, so it can run past maxWidth and
		// is cut only by the clip below.
		if (markKind == 1 && !this.bonusActive && this.linkState == 1) {
			text += "[\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e \u0441\u0432\u044f\u0437\u0430\u043b\u0438]";
		}
		if (markKind == 2 && this.linkState == 2) {
			text += "[\u0412\u0441\u0442\u0440\u0435\u0447\u0430]";
		}
		if (selected) {
			TextUtil.drawClippedText(graphics, text, x, y, maxWidth, GameTask.lineStep, true, false, color, true);
		} else {
			graphics.setClip(x, y, maxWidth, GameTask.lineStep);
			Game.drawText(graphics, text, x, y, 20, color);
			// The clip is restored to the full screen so later drawing is not confined to this
			// row.
			graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		}
		if (withIcon) {
			// The closing bracket is placed after the full text width, not the clipped width.
			x += GameTask.smallFont.stringWidth(text) + 2;
			graphics.setColor(16777215);
			graphics.drawString("]", x, y, 20);
		}
	}

	/**
	 * Builds text with inline <cRRGGBB>...</c> color tags, which TextUtil.wrapMarkup reads when it
	 * splits the text into lines.
	 */
	private String buildDescription(final boolean showPrice) {
		final StringBuffer sb = new StringBuffer();
		switch (this.kind) {
		case 0:
		case 1:
		case 2: {
			sb.append("<c" + Integer.toHexString(this.getColor(false)) + ">");
			sb.append(this.buildName(false, -1));
			sb.append("</c>");
			if (this.kind == 2) {
				sb.append(this.bonusActive ? "\n\u0411\u044b\u043b\u0438 \u0441\u0432\u044f\u0437\u0430\u043d\u044b"
						: "\n\u041d\u0435 \u0434\u0430\u044e\u0442 \u0431\u043e\u043d\u0443\u0441 \u0445\u0430\u0440-\u043a\u0438");
			}
			// Kind 1 has no fetched description, so the request and placeholder are skipped for
			// it.
			if (this.kind != 1) {
				sb.append("\n" + this.getDescription());
			}
			if (this.kind == 2) {
				if (showPrice) {
					sb.append("\n\u0426\u0435\u043d\u0430:" + TextUtil.formatPrice(this.value));
				}
				if (this.bonusText != null && !this.bonusText.equals("")) {
					sb.append("\n<c" + Integer.toHexString(16729156) + ">");
					sb.append(this.bonusText);
					sb.append("</c>");
				}
			}
			// Remaining days use one fixed color and an expired or other nonpositive value uses
			// another, as in appendDetails.
			if (this.hasTimeLimit()) {
				if (this.daysLeft > 0) {
					sb.append("\n<c" + Integer.toHexString(47872) + ">");
				} else {
					sb.append("\n<c" + Integer.toHexString(16711680) + ">");
				}
				sb.append(this.getTimeLeftText());
				sb.append("</c>");
			}
			break;
		}
		case 3: {
			this.appendDetails(sb, showPrice);
			break;
		}
		case 99: {
			sb.append("\u0414\u0435\u043d\u044c\u0433\u0438:" + TextUtil.formatPrice(this.value));
			break;
		}
		}
		return sb.toString();
	}

	public void drawDescription(final Graphics graphics, final int x, final int y, final boolean b, final boolean showPrice,
			final boolean centered) {
		// Wraps to nine tenths of the screen width, for example 216 px on a 240 px screen.
		final Vector lines = TextUtil.wrapMarkup(this.buildDescription(showPrice), Game.screenWidth * 9 / 10,
				GameTask.smallFont);
		final Object[] rows = new Object[lines.size()];
		lines.copyInto(rows);
		int boxX;
		int boxY;
		if (centered) {
			// Passing -1 for both coordinates asks drawBox to center the box.
			boxX = -1;
			boxY = -1;
		} else {
			boxX = x;
			boxY = y;
		}
		TextUtil.drawBox(graphics, boxX, boxY, rows, null, null, 0);
	}

	// Stores the bonus table sorted ascending by bonus type.
	public void setBonuses(final short[][] bonuses) {
		this.bonuses = bonuses;
		for (int i = 0; i < this.bonuses.length; ++i) {
			for (int j = 0; j < this.bonuses.length; ++j) {
				if (this.bonuses[j][0] > this.bonuses[i][0]) {
					final short[] row = this.bonuses[j];
					this.bonuses[j] = this.bonuses[i];
					this.bonuses[i] = row;
				}
			}
		}
	}

	/**
	 * Linear search that returns the first matching row; a missing type and a null table both give
	 * 0, the same as a stored zero.
	 */
	public short getBonus(final byte type) {
		if (this.bonuses == null) {
			return 0;
		}
		for (int i = 0; i < this.bonuses.length; ++i) {
			if (this.bonuses[i][0] == type) {
				return this.bonuses[i][1];
			}
		}
		return 0;
	}

	/**
	 * Adds to an existing row of the same type, or appends a new row at the end, so rows added
	 * here are not kept in the order that setBonuses sets up.
	 */
	public void addBonus(final byte type, final int amount) {
		if (this.bonuses == null) {
			this.bonuses = new short[1][2];
			this.bonuses[0][0] = type;
			// Amounts are narrowed to short, so 40000 is stored as -25536.
			this.bonuses[0][1] = (short) amount;
		} else {
			for (int i = 0; i < this.bonuses.length; ++i) {
				if (this.bonuses[i][0] == type) {
					this.bonuses[i][1] += amount;
					return;
				}
			}
			final short[][] grown = new short[this.bonuses.length + 1][2];
			for (int j = 0; j < this.bonuses.length; ++j) {
				grown[j] = this.bonuses[j];
			}
			grown[this.bonuses.length][0] = type;
			grown[this.bonuses.length][1] = (short) amount;
			this.bonuses = grown;
		}
	}

	/**
	 * The placeholder kind -1 makes buildName return its fixed text, and equals never matches it.
	 */
	public static Item createBySlot(final byte slot) {
		final Item item = new Item((byte) (-1));
		item.slot = slot;
		return item;
	}

	/**
	 * Identity depends on kind: id for kinds 0 and 2, name for kind 1, id plus variant for kind 3,
	 * and no match at all for other kinds, not even the item itself; Vector.removeElement in
	 * consume relies on these rules.
	 */
	public boolean equals(final Object other) {
		if (other != null && other instanceof Item) {
			final Item item = (Item) other;
			if (item.kind != this.kind) {
				return false;
			}
			switch (item.kind) {
			case 0: {
				return item.id == this.id;
			}
			case 1: {
				// Kind 1 items must have a non-null name, or this comparison throws.
				return item.name.equals(this.name);
			}
			case 2: {
				return item.id == this.id;
			}
			case 3: {
				return item.id == this.id && item.variant == this.variant;
			}
			}
		}
		return false;
	}

	/**
	 * Loads the shared sprite sheet on first use and reuses it afterwards.
	 */
	public static Sprite getEquipSprites() {
		if (Item.equipSprites == null) {
			Item.equipSprites = Game.loadSprite("equips", false);
		}
		return Item.equipSprites;
	}

	/**
	 * Packet 33 holds the action byte, then the kind byte, then the item key (id or name) and the
	 * count.
	 */
	public PacketBuffer toMessage(final byte action, final int count) throws IOException {
		final PacketBuffer message = new PacketBuffer((short) 33);
		message.writeByte(action);
		switch (this.kind) {
		case 0: {
			message.writeByte((byte) 0);
			message.writeInt(this.id);
			message.writeInt(count);
			break;
		}
		case 1: {
			message.writeByte((byte) 1);
			message.writeString(this.name);
			message.writeInt(count);
			break;
		}
		case 2: {
			message.writeByte((byte) 2);
			message.writeInt(this.id);
			message.writeInt(count);
			break;
		}
		case 3: {
			// For kind 3, the variant is sent in place of count, so count is ignored. Unknown kinds write
			// only the leading byte.
			message.writeByte((byte) 3);
			message.writeInt(this.id);
			message.writeInt(this.variant);
			break;
		}
		}
		return message;
	}

	// Record type 1 is money; types 2..5 are item kinds 0..3, the first three followed by a description.
	public static Item fromBytes(final byte[] data) {
		final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
		Item item = null;
		try {
			// The second header byte is read and discarded.
			final int recordType = dataInputStream.readByte();
			dataInputStream.readByte();
			switch (recordType) {
			case 2: {
				item = Avatar.readSlot(dataInputStream, (byte) 0);
				// A description that cannot be read is ignored, so the item is still returned
				// without one.
				try {
					item.description = dataInputStream.readUTF();
					if (item.description.equals("")) {
						// An empty description is replaced with fixed fallback text; kinds 0 to 2
						// use the same handling.
						item.description = "\u041d\u0435\u0442 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438";
					}
					break;
				} catch (final Exception e) {
					break;
				}
			}
			case 3: {
				item = Avatar.readSlot(dataInputStream, (byte) 1);
				try {
					item.description = dataInputStream.readUTF();
					if (item.description.equals("")) {
						item.description = "\u041d\u0435\u0442 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438";
					}
					break;
				} catch (final Exception e) {
					break;
				}
			}
			case 4: {
				item = Avatar.readSlot(dataInputStream, (byte) 2);
				try {
					item.description = dataInputStream.readUTF();
					if (item.description.equals("")) {
						item.description = "\u041d\u0435\u0442 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438";
					}
					break;
				} catch (final Exception e) {
					break;
				}
			}
			case 5: {
				item = Avatar.readSlot(dataInputStream, (byte) 3);
				break;
			}
			case 1: {
				// Money records have one more byte before the int value, and that byte is skipped.
				dataInputStream.readByte();
				item = new Item((byte) 99);
				item.value = dataInputStream.readInt();
				break;
			}
			}
		} catch (final Exception e) {
		} finally {
			try {
				dataInputStream.close();
			} catch (final Exception e) {}
		}
		return item;
	}

	/**
	 * Both routes need bit 0 of flags; the second route applies only to kind 0 items whose
	 * template is loaded and whose level requirement the player meets.
	 */
	public boolean canUse() {
		return (this.equipped && (this.flags & 0x1) != 0x0)
				|| (this.kind == 0 && Game.player.baseLevel >= this.levelReq && this.template != null
						&& (this.flags & 0x1) != 0x0);
	}

	public boolean applyEffects(final Combatant user, final Combatant[] targets, final Vector friends,
			final Vector foes, final Vector results) {
		// This request is sent for every kind, before the kind check.
		Game.requestFromConnection(this, (byte) 1, 1, -1);
		if (this.kind == 0) {
			boolean used = true;
			if (Game.scene.mode == 18) {
				// Each template entry is an int array whose slots 3 to 6 hold the battleOnly flag,
				// skill record id, skill level and chance.
				for (int i = 0; i < this.template.entries.size(); ++i) {
					final int[] entry = (int[]) this.template.entries.elementAt(i);
					final byte battleOnly = (byte) entry[3];
					final int skillRecordId = entry[4];
					final byte skillLevel = (byte) entry[5];
					final byte chance = (byte) entry[6];
					// chance is the percent chance that the effect triggers
					if (battleOnly == 1 && new SeededRandom().nextInt(100) < chance) {
						for (int j = 0; j < targets.length; ++j) {
							// The flag tells addSkillSlot whether the target is the player.
							targets[j].addSkillSlot(skillRecordId, skillLevel, targets[j] == Game.player, -1, -2, results, 0);
						}
						final MapData record = MapData.getRecord(skillRecordId);
						results.addElement(MapData.createEntry(Game.player, record, 0, 0, 0, 0, 0, null, new byte[] { 0 },
								new byte[] { 0 }, new int[] { 0 }, new int[] { 0 }, new int[] { 0 }, new int[] { 0 }, 1));
					}
				}
			}
			if (used) {
				// For kind 0 the template must be set, because consume and the result entry below
				// read its restore values.
				this.consume();
				if (Game.scene.mode == 18) {
					results.addElement(MapData.createEntry(user, null, 0, 0, 0, 0, 0, targets,
							new byte[] { 1 }, new byte[] { 0 }, new int[] { this.template.hpRestore },
							new int[] { this.template.mpRestore }, new int[] { 0 }, new int[] { 0 }, 0));
				}
			}
			// Kind 0 always returns true here; all other kinds return false and consume nothing.
			return used;
		}
		return false;
	}

	public static Item takePending(final int handle) {
		return (Item) Item.pendingItems.remove(new Integer(handle));
	}

	public void appendDetails(final StringBuffer sb, final boolean showPrice) {
		// True when the item does not fit the player but matches the variant in the player's slot;
		// its name, type line and the last line then use the fixed highlight color.
		final boolean wornUnfit = !TextUtil.isEquipable(Game.player.classId, Game.player.baseLevel, this)
				&& Game.player.slots[this.slot].variant == this.variant;
		if (wornUnfit) {
			sb.append("<c" + Integer.toHexString(16711680) + ">");
		} else {
			sb.append("<c" + Integer.toHexString(this.getColor(false)) + ">");
		}
		sb.append(this.buildName(true, -1));
		sb.append("</c>");
		sb.append("\n" + Item.slotNames[this.slot]);
		sb.append(this.bonusActive ? "     \u0434\u0430\u0435\u0442 \u0431\u043e\u043d\u0443\u0441(\u044b)"
				: "     \u043e\u0431\u044b\u0447\u043d\u044b\u0439");
		// Slot 7 reads bonus 127 as an index into weaponTypes, and any other slot reads bonus 124
		// as an index into armorTypeNames, so those bonuses must stay within 0..3 and 0..2.
		final String typeText = (this.slot != 7)
				? ("\u0422\u0438\u043f \u0434\u043e\u0441\u043f\u0435\u0445\u0430:"
						+ Item.armorTypeNames[this.getBonus((byte) 124)])
				: ("\u0422\u0438\u043f \u043e\u0440\u0443\u0436\u0438\u044f:"
						+ Item.weaponTypes[this.getBonus((byte) 127)]);
		if (wornUnfit) {
			sb.append("\n<c" + Integer.toHexString(16711680) + ">");
		} else {
			sb.append("\n");
		}
		sb.append(typeText);
		if (wornUnfit) {
			sb.append("</c>");
		}
		// The durability line appears only when a maximum is set, and it is colored once
		// durability reaches zero.
		if (this.maxDurability > 0) {
			if (this.durability <= 0) {
				sb.append("\n<c" + Integer.toHexString(16711680) + ">");
			} else {
				sb.append("\n");
			}
			sb.append("\u041f\u0440\u043e\u0447\u043d\u043e\u0441\u0442\u044c:" + this.durability + "/"
					+ this.maxDurability);
			if (this.durability <= 0) {
				sb.append("</c>");
			}
		}
		if (this.slot == 7) {
			// Each pair is shown as a range only when its first value is positive.
			if (this.getBonus((byte) 122) > 0) {
				sb.append("\n?\u0411\u043e\u043d\u0443\u0441 \u043a \u0441\u043a\u0438\u043b\u043b\u0430\u043c:"
						+ this.getBonus((byte) 122) + "-" + this.getBonus((byte) 121));
			}
			if (this.getBonus((byte) 126) > 0) {
				sb.append("\n\u0424\u0438\u0437. \u0443\u0440\u043e\u043d:" + this.getBonus((byte) 126) + "-"
						+ this.getBonus((byte) 125));
			}
		} else if (this.getBonus((byte) 120) > 0) {
			sb.append("\n\u0417\u0430\u0449\u0438\u0442\u0430:" + this.getBonus((byte) 120));
		}
		if (this.bonuses != null) {
			// Stat bonuses (types below 120) are listed two per line
			int shown = 0;
			for (int i = 0; i < this.bonuses.length; ++i) {
				// With three stat bonuses the first line holds two entries and closes its tag, the
				// third opens a new line, and the check after the loop closes that odd tag.
				if (this.bonuses[i][0] < 120) {
					if (shown % 2 == 0) {
						sb.append("\n<c" + Integer.toHexString(47872) + ">");
					} else {
						sb.append(" ");
					}
					sb.append(Combatant.STAT_NAMES[this.bonuses[i][0]]);
					// Negative values already carry their minus sign, so only values of zero or
					// more get a plus sign.
					if (this.bonuses[i][1] >= 0) {
						sb.append("+" + this.bonuses[i][1]);
					} else if (this.bonuses[i][1] < 0) {
						sb.append(String.valueOf(this.bonuses[i][1]));
					}
					if (shown % 2 == 0) {
						sb.append(" ");
					} else {
						sb.append("</c>");
					}
					++shown;
				}
			}
			if (shown % 2 != 0) {
				sb.append("</c>");
			}
		}
		// The requirement line is colored when the item's level exceeds the player's base level.
		if (this.levelReq > Game.player.baseLevel) {
			sb.append("\n<c" + Integer.toHexString(16711680) + ">");
		} else {
			sb.append("\n");
		}
		sb.append("\u041d\u0443\u0436\u0435\u043d \u0443\u0440\u043e\u0432\u0435\u043d\u044c:" + this.levelReq);
		if (this.levelReq > Game.player.baseLevel) {
			sb.append("</c>");
		}
		if (this.hasTimeLimit()) {
			if (this.daysLeft > 0) {
				sb.append("\n<c" + Integer.toHexString(47872) + ">");
			} else {
				sb.append("\n<c" + Integer.toHexString(16711680) + ">");
			}
			sb.append(this.getTimeLeftText());
			sb.append("</c>");
		}
		if (showPrice) {
			sb.append("\n\u0426\u0435\u043d\u0430:" + TextUtil.formatPrice(this.value));
		}
		if (!TextUtil.isEquipable(Game.player.classId, Game.player.baseLevel, this)) {
			if (Game.player.slots[this.slot].variant == this.variant) {
				sb.append("\n<c" + Integer.toHexString(16711680) + ">\u0415\u0441\u043b\u0438</c>");
			} else {
				sb.append("\n<c" + Integer.toHexString(16711680)
						+ ">\u041d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442 \u043a\u043b\u0430\u0441\u0441/\u0443\u0440\u043e\u0432\u0435\u043d\u044c</c>");
			}
		}
	}

	public boolean hasTimeLimit() {
		return this.daysLeft != 0;
	}

	public String getTimeLeftText() {
		if (this.daysLeft > 0) {
			return "\u041e\u0441\u0442\u0430\u043b\u043e\u0441\u044c \u0432\u0440\u0435\u043c\u0435\u043d\u0438:"
					+ this.daysLeft + "\u0414\u043d\u0438";
		}
		if (this.daysLeft == -1) {
			return "\u0418\u0441\u0442\u0435\u043a";
		}
		// Negative values other than -1 return null.
		return null;
	}

	public void consume() {
		// Only kind 0 has any effect, and its template must be set.
		if (this.kind == 0) {
			if (this.template.hpRestore != 0) {
				int hp = this.template.hpRestore;
				// Stat 36 scales the restored amount
				if (Game.player.getStat(36) > 0) {
					// Integer division truncates; for example, hp 200 with stat 36 at 50 gives
					// 100 before calcStat trims it further.
					hp = hp * Game.player.getStat(36) / 100;
					// The amount is corrected by the difference calcStat reports for the scaled
					// value.
					hp -= Game.player.calcStat(36, hp) - hp;
				}
				Game.player.addHp(hp);
			}
			if (this.template.mpRestore != 0) {
				Game.player.addMp(this.template.mpRestore);
			}
			// Once uses reaches zero or below, the item leaves the player's list for its kind and
			// the player's pending list; removeElement uses equals, so the first entry with the
			// same id goes.
			--this.uses;
			if (this.uses <= 0) {
				Game.player.listForType(this.kind).removeElement(this);
				Game.player.pendingItems.removeElement(this);
			}
		}
	}
}
