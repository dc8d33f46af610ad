class PageBuffer {

	private int length = 8;
	
	// slot 0 holds the flag bits, slots 1-7 hold the int fields
	private int[] data;
		
	private final int firstIndex = 1;
	private final int secondIndex = 2;
	private final int thirdIndex = 3;
	private final int fourthIndex = 4;
	private final int fifthIndex = 5;
	private final int sixthIndex = 6;
	private final int seventhIndex = 7;
	private final int zeroIndex = 0;
	/**
	 * These act as bit masks in slot 0, not indices: 1 dirty, 2 locked, 4 hidden, 8 closed.
	 */
	private final int oneIndex = 1;
	private final int twoIndex = 2;
	private final int fourIndex = 4;
	private final int eightIndex = 8;

	private GameView store;

	public PageBuffer(GameView store) {
		this.store = store;
	}

	/**
	 * Every other accessor throws NullPointerException until allocate has run.
	 */
	public boolean isAllocated() {
		return data != null;
	}

	public boolean isDirty() {
		return (data[zeroIndex] & oneIndex) == oneIndex;
	}
	
	public void setDirty(boolean flag) {
		if (flag) {
			data[zeroIndex] |= oneIndex;
		}
		else {
			data[zeroIndex] &= ~oneIndex;
		}
	}

	public boolean isLocked() {
		return (data[zeroIndex] & twoIndex) == twoIndex;
	}
	
	public void setLocked(boolean flag) {
		if (flag) {
			data[zeroIndex] |= twoIndex;
		}
		else {
			data[zeroIndex] &= ~twoIndex;
		}
	}

	public int getCount() {
		return data[thirdIndex];
	}

	public void setCount(int value) {
		data[thirdIndex] = value;
	}

	public int getLimit() {
		return data[fourthIndex];
	}

	public void setLimit(int value) {
		data[fourthIndex] = value;
	}

	public int getOffset() {
		return data[fifthIndex];
	}

	public void setOffset(int value) {
		data[fifthIndex] = value;
	}

	public int getPosition() {
		return data[sixthIndex];
	}

	public int getMaxValue() {
		return data[seventhIndex];
	}

	public void setPosition(int value) {
		data[sixthIndex] = value;
	}

	public int getHead() {
		return data[firstIndex];
	}

	public void setHead(int value) {
		data[firstIndex] = value;
	}

	public int getTail() {
		return data[secondIndex];
	}

	public void setTail(int value) {
		data[secondIndex] = value;
	}
	
	public void setMaxValue(int value) {
		data[seventhIndex] = value;
	}

	public boolean isHidden() {
		return (data[zeroIndex] & fourIndex) == fourIndex;
	}

	public void setHidden(boolean flag) {
		if (flag) {
			data[zeroIndex] |= fourIndex;
		}
		else {
			data[zeroIndex] &= ~fourIndex;
		}
	}

	public boolean isClosed() {
		return (data[zeroIndex] & eightIndex) == eightIndex;
	}

	public void setClosed(boolean flag) {
		if (flag) {
			data[zeroIndex] |= eightIndex;
		}
		else {
			data[zeroIndex] &= ~eightIndex;
		}
	}

	/**
	 * On a failed load, a fresh zeroed array with max value -1 is used instead, so the buffer is
	 * still usable; false tells the caller nothing was loaded.
	 */
	public boolean allocate() {
		data = TextCache.loadIntArray(0, length, false, store);
		if (data == null) {
			data = new int[length];
			data[seventhIndex] = -1;
			return false;
		}
		return true;
	}

	/**
	 * Writes all eight slots back under key 0 and returns the store's result.
	 */
	public boolean isValid() {
		return TextCache.storeIntArray(0, data, store);
	}

	/**
	 * Only the flag bits, count and limit change; head, tail, offset, position and max value are
	 * kept. Starting from slot 0 = 0, slot 0 becomes 6.
	 */
	public void reset() {
		setDirty(false);
		setLocked(true);
		setCount(0);
		setLimit(0);
		setClosed(false);
		setHidden(true);
	}
}
