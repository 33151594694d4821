public final class Buddy {
	public String name; // Username

	public byte status = -1; // Status code
	public int index = 0;
	public int count = 0;
	public String[] aliases;

	public Buddy(String name) {
		this.name = name;
		index = 0;
	}

	public final boolean equals(Object o) {
		if (o instanceof Buddy) {
			Buddy b = (Buddy) o;
			return name.equals(b.name);
		}
		return false;
	}
}
