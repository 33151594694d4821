/**
 * Holds one buddy request text with reply-handling flags, a result code, detail strings and an id;
 * two instances are equal when their request texts match.
 */
public final class Buddy {
	public String request; // 请求内容

	public byte followUp = -1; // 收到回复后的处理：个位 0 允许、1 拒绝；十位 1 好友已满时不再处理
	public int requestId = 0;
	public int resultCode = 0;
	public String[] details;

	public Buddy(String request) {
		this.request = request;
		requestId = 0;
	}

	public final boolean equals(Object o) {
		if (o instanceof Buddy) {
			Buddy b = (Buddy) o;
			return request.equals(b.request);
		}
		return false;
	}
}
