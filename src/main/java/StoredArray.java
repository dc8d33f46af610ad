/**
 * Keeps five ints that readTokens loads through TextCache and writeTokens stores back, both
 * passing 2 and the store; call readTokens before any accessor, and it returns true whatever the
 * load yields.
 */
class StoredArray {

	final int size = 5;
	private int[] values;
	private GameView store;

	public StoredArray(GameView store) {
		this.store = store;
	}

	public void setValue(int index, int value) {
		values[index] = value;
	}

	public int getValue(int index) {
		return values[index];
	}

	public void increment(int index) {
		++values[index];
	}

	public void add(int index, int amount) {
		values[index] += amount;
	}

	public boolean readTokens() {
		values = TextCache.loadIntArray(2, size, true, store);
		return true;
	}

	public boolean writeTokens() {
		return TextCache.storeIntArray(2, values, store);
	}
}
