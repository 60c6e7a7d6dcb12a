package unnamed;

import java.util.Vector;

public class Descriptor {
	public byte kind;
	public String label;
	public int width;
	public short index;
	public byte flags;
	public int offset;
	public int length;
	public Vector entries = new Vector();

	/**
	 * Adds an entry.
	 */
	public void addEntry(int id, short code, byte x, byte y, int length, byte r, byte g, byte b) {
		// Entry layout is int[8]: id, code, x, y, length, r, g, b. The byte values are
		// sign-extended.
		entries.addElement(new int[] { id, code, x, y, length, r, g, b });
	}
}
