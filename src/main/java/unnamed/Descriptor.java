package unnamed;

import java.util.Vector;

public class Descriptor {
	public byte id;
	public String label;
	public int price;
	public short levelReq;
	public byte flags;
	public int hpRestore;
	public int mpRestore;
	public Vector entries = new Vector();

	/**
	 * Adds an entry.
	 */
	public void addEntry(int requiredSkill, short requiredLevel, byte effectType, byte battleOnly, int skillRecordId, byte skillLevel, byte chance, byte targetMode) {
		// Entry layout is int[8]: requiredSkill, requiredLevel, effectType, battleOnly, skillRecordId, skillLevel, chance, targetMode. The byte values are
		// sign-extended.
		entries.addElement(new int[] { requiredSkill, requiredLevel, effectType, battleOnly, skillRecordId, skillLevel, chance, targetMode });
	}
}
