/*
 * Holds an item keyed by key whose description is fetched on demand. load sends message 0x58
 * carrying the key and files the item in the shared pending table under the returned request id.
 * removeById takes the item back out when that id is answered.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class PendingItem {
	public int actorId;
	public short key;
	public byte priority;
	public String title;
	public String description;
	public short flags;
	public boolean endless = false;
	public Vector children = new Vector();
	public String[] tags;
	public boolean visible = true;
	public static Hashtable pending = new Hashtable();

	public PendingItem() {
	}

	public PendingItem(int id, short key, byte priority, String title) {
		this.actorId = id;
		this.key = key;
		this.priority = priority;
		this.title = title;
	}

	public void load() {
		// Hashtable.contains checks values using equals, which compares key only, so an item whose
		// key is already pending is not requested again.
		if (!pending.contains(this)) {
			int requestId;
			requestId = Game.sendMessage((short) 0x58, new Object[] { new Short(key) }, false, false);
			// A return of -1 means nothing was sent; the item is not registered and its
			// description is unchanged.
			if (requestId != -1) {
				description = "Загрузка ...";
				pending.put(new Integer(requestId), this);
			}
		}
	}

	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof PendingItem) {
			result = ((PendingItem) obj).key == key;
		}
		return result;
	}

	/**
	 * Priority 2 sorts first, then higher priorities sort before lower ones, and ties fall back to
	 * ascending key. Example: this item has priority 1 and the other has priority 3, giving 3-1=2,
	 * so this item sorts after the other.
	 */
	public int comparePriority(Object obj) {
		if (obj instanceof PendingItem) {
			PendingItem other = (PendingItem) obj;
			if (priority == 2) {
				if (other.priority == 2) {
					return key - other.key;
				} else {
					return -1;
				}
			} else if (other.priority == 2) {
				return 1;
			} else if (priority == other.priority) {
				return key - other.key;
			} else {
				return other.priority - priority;
			}
		} else {
			return -1;
		}
	}

	public static PendingItem removeById(int id) {
		return (PendingItem) pending.remove(new Integer(id));
	}
}
