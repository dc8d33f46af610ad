class PageBuffer {

	private int length = 8;
	
	// slot 0 holds the flag bits, slots 1-7 hold the int fields
	private int[] data;
		
	private final int currentStageSlot = 1;
	private final int currentLevelSlot = 2;
	private final int startStageSlot = 3;
	private final int startLevelSlot = 4;
	private final int maxStageSlot = 5;
	private final int maxLevelSlot = 6;
	private final int languageSlot = 7;
	private final int flagsSlot = 0;
	/**
	 * These act as bit masks in slot 0, not indices: 1 easy, 2 arcade mode, 4 sound on, 8 vibration on.
	 */
	private final int easyBit = 1;
	private final int arcadeBit = 2;
	private final int soundBit = 4;
	private final int vibrationBit = 8;

	private GameView store;

	public PageBuffer(GameView store) {
		this.store = store;
	}

	/**
	 * Every other accessor throws NullPointerException until readSettings has run.
	 */
	public boolean isAllocated() {
		return data != null;
	}

	public boolean isEasy() {
		return (data[flagsSlot] & easyBit) == easyBit;
	}
	
	public void setEasy(boolean flag) {
		if (flag) {
			data[flagsSlot] |= easyBit;
		}
		else {
			data[flagsSlot] &= ~easyBit;
		}
	}

	public boolean isArcade() {
		return (data[flagsSlot] & arcadeBit) == arcadeBit;
	}
	
	public void setArcade(boolean flag) {
		if (flag) {
			data[flagsSlot] |= arcadeBit;
		}
		else {
			data[flagsSlot] &= ~arcadeBit;
		}
	}

	public int getStartStage() {
		return data[startStageSlot];
	}

	public void setStartStage(int value) {
		data[startStageSlot] = value;
	}

	public int getStartLevel() {
		return data[startLevelSlot];
	}

	public void setStartLevel(int value) {
		data[startLevelSlot] = value;
	}

	public int getMaxStage() {
		return data[maxStageSlot];
	}

	public void setMaxStage(int value) {
		data[maxStageSlot] = value;
	}

	public int getMaxLevel() {
		return data[maxLevelSlot];
	}

	public int getLanguage() {
		return data[languageSlot];
	}

	public void setMaxLevel(int value) {
		data[maxLevelSlot] = value;
	}

	public int getCurrentStage() {
		return data[currentStageSlot];
	}

	public void setCurrentStage(int value) {
		data[currentStageSlot] = value;
	}

	public int getCurrentLevel() {
		return data[currentLevelSlot];
	}

	public void setCurrentLevel(int value) {
		data[currentLevelSlot] = value;
	}
	
	public void setLanguage(int value) {
		data[languageSlot] = value;
	}

	public boolean isSoundOn() {
		return (data[flagsSlot] & soundBit) == soundBit;
	}

	public void setSoundOn(boolean flag) {
		if (flag) {
			data[flagsSlot] |= soundBit;
		}
		else {
			data[flagsSlot] &= ~soundBit;
		}
	}

	public boolean isVibrationOn() {
		return (data[flagsSlot] & vibrationBit) == vibrationBit;
	}

	public void setVibrationOn(boolean flag) {
		if (flag) {
			data[flagsSlot] |= vibrationBit;
		}
		else {
			data[flagsSlot] &= ~vibrationBit;
		}
	}

	/**
	 * On a failed load, a fresh zeroed array with language -1 is used instead, so the buffer is
	 * still usable; false tells the caller nothing was loaded.
	 */
	public boolean readSettings() {
		data = TextCache.loadIntArray(0, length, false, store);
		if (data == null) {
			data = new int[length];
			data[languageSlot] = -1;
			return false;
		}
		return true;
	}

	/**
	 * Writes all eight slots back under key 0 and returns the store's result.
	 */
	public boolean writeSettings() {
		return TextCache.storeIntArray(0, data, store);
	}

	/**
	 * Only the flag bits, start stage and start level change; current stage and level, max stage
	 * and level and the language are kept. Starting from slot 0 = 0, slot 0 becomes 6.
	 */
	public void reset() {
		setEasy(false);
		setArcade(true);
		setStartStage(0);
		setStartLevel(0);
		setVibrationOn(false);
		setSoundOn(true);
	}
}
