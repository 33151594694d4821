/**
 * 与服务器交换数据用的包
 */
public final class Packet {
	public byte type = (byte) 0x0;
	byte[] data = null;
	int delay = 0;

	Packet(byte[] data) {
		this.data = data;
		// data needs at least four bytes, since the type comes from index 3 and getPayload copies
		// from index 4.
		type = this.data[3]; // 第四个字节为包类型
	}

	/**
	 * 获取去掉四字节包头后的数据
	 */
	public final byte[] getPayload() {
		byte[] raw = new byte[data.length - 4];
		System.arraycopy(data, 4, raw, 0, raw.length);
		return raw;
	}
}
