/*
 * Keeps parallel arrays of int keys and flag words. Each flag word packs a 4-bit type in its low
 * bits and a mark bit. indexOfKey finds an entry by binary search over the first count keys, so
 * those keys must be in ascending order. The flag methods then test or change the type and mark of
 * that index. No method here adds entries.
 */
package unnamed;

public final class FlaggedIntList {
	public static class NodeList {
		public int keys[] = new int[0];

		public int flags[] = new int[0];

		public int count = 0;
	}

	// Flags: bits 0-3 hold the type, bit 24 marks an entry.
	public NodeList nodes = new NodeList();

	/**
	 * Arrays longer than 100 are replaced by zeroed 50-slot arrays so a large list does not keep
	 * its size after a reset; smaller arrays are kept and only count is reset.
	 */
	public final void reset() {
		if (nodes.keys.length > 100) {
			nodes.keys = new int[50];
			nodes.flags = new int[50];
		}
		nodes.count = 0;
	}

	/**
	 * Keeps only bits 4 and 5 (mask 48) of each flag word and ORs in value, so both the type and
	 * the mark bit are replaced; for example, flags 0x1000031 with value 2 becomes 0x32.
	 */
	public final void setLowBits(int value) {
		for (int index = 0; index < nodes.count; index++) {
			int kept = nodes.flags[index] & 48;
			nodes.flags[index] = kept | value;
		}
	}

	/**
	 * Zero is never found, and a negative key is searched as its absolute value; for example, keys
	 * {3,7,9} and key -7 give middle 1 on the first step and return 1.
	 */
	public final int indexOfKey(int key) {
		if (key == 0)
			return -1;
		if (key < 0)
			key = -key;
		boolean found = false;
		int low = 0;
		int middle = -1;
		int high = nodes.count;
		while (!found && high > low) {
			middle = low + high >> 1;
			int current = nodes.keys[middle];
			if (key < current) {
				high = middle;
			} else {
				if (key > current) {
					low = middle + 1;
				} else
					found = true;
			}
		}
		return found ? middle : -1;
	}

	/**
	 * Returns -1 when the key is absent, when the entry is marked (16777216 is bit 24), or when
	 * its low four bits differ from type.
	 */
	public final int findIndexOfType(int key, int type) {
		int index = indexOfKey(key);
		if (index >= 0) {
			int flags = nodes.flags[index];
			if ((flags & 16777216) != 0 || (flags & 15) != type)
				index = -1;
		}
		return index;
	}

	/**
	 * Linear scan from start; a start at or past count returns -1.
	 */
	public final int findUnmarkedOfType(int start, int type) {
		int result = -1;
		for (int index = start; index < nodes.count; index++) {
			int flags = nodes.flags[index];
			if ((flags & 15) == type && (flags & 16777216) == 0) {
				result = index;
				break;
			}
		}
		return result;
	}

	/**
	 * Out-of-range indexes are ignored; -16777217 is the complement of bit 24, so clearing leaves
	 * every other bit unchanged.
	 */
	public final void setFlag(int index, boolean marked) {
		if (index >= 0 && index < nodes.count)
			if (marked) {
				nodes.flags[index] |= 16777216;
			} else {
				nodes.flags[index] &= -16777217;
			}
	}

	/**
	 * Only the low four bits of type are stored; for example, type 18 stores 2.
	 */
	public final void setType(int index, int type) {
		if (index >= 0 && index < nodes.count) {
			int kept = nodes.flags[index] & -16;
			nodes.flags[index] = kept | type & 15;
		}
	}
}
