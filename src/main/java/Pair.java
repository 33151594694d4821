/**
 * A simple key & value pair
 */
final class Pair {
	public String key;
	public String value;

	/**
	 * 键与值之间以 0x02 字符分隔，没有时以 0x03 字符分隔
	 */
	public Pair(String raw) {
		// Calculate the key and value from the string
		int index = raw.indexOf(2);
		// With no 0x02, falls back to 0x03; with neither, index is -1 and substring throws.
		if (index == -1)
			index = raw.indexOf(3);
		key = raw.substring(0, index);

		value = raw.substring(index + 1);
	}

	/**
	 * Pairs are equal when their keys are equal
	 */
	public final boolean equals(Object o) {
		if (o instanceof Pair) {
			Pair p = (Pair) o;
			// Values are ignored; only keys decide equality.
			return p.key.equals(key);
		}
		return false;
	}

	public final String toString() {
		return new StringBuffer().append('[').append(key).append(',').append(value).append(']')
			.toString();
	}
}
