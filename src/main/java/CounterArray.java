/**
 * Holds 21 int counters, all zero at construction, that callers set, read, step up or down, or add
 * to by index; clear zeroes every slot again.
 */
class CounterArray {

	private int size = 21;
	private int[] values;

	public CounterArray() {
		this.values = new int[size];
	}

	public void setValue(int index, int value) {
		values[index] = value;
	}

	public void clear() {
		for (int i = 0; i < size; ++i) {
			values[i] = 0;
		}
	}

	public int getValue(int index) {
		return values[index];
	}

	public void increment(int index) {
		++values[index];
	}

	public void decrement(int index) {
		--values[index];
	}

	public void add(int index, int amount) {
		values[index] += amount;
	}
}
